/*
 * Ignores both arguments and reports every signature as invalid.
 */
package com.mitavik.mobile.ocr4;

/**
 * Checks the signature of an activation token. No verification key ships with the SDK sources,
 * so no signature is ever valid.
 */
final class RsaSignatureValidator {
    boolean IsValidSignature(String token, String signature) {
        return false;
    }
}
