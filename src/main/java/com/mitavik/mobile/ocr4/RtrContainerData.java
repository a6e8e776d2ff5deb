/*
 * Stores five optional strings in a fixed order through Data streams, so reading must follow the
 * same order as writing.
 */
package com.mitavik.mobile.ocr4;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The activation container as stored in the application's files: its id and the last activation
 * token with its signatures. Each value is written as a presence flag and a UTF string.
 */
final class RtrContainerData {
    String ContainerId;
    String XmlToken;
    String Signature;
    String RequestTime;
    String LicenseSignature;

    /**
     * Fields are read in the order WriteContainerData writes them; a truncated stream ends in an
     * EOFException from DataInputStream.
     */
    void ReadContainerData(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        ContainerId = readString(in);
        XmlToken = readString(in);
        Signature = readString(in);
        RequestTime = readString(in);
        LicenseSignature = readString(in);
    }

    void WriteContainerData(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        writeString(out, ContainerId);
        writeString(out, XmlToken);
        writeString(out, Signature);
        writeString(out, RequestTime);
        writeString(out, LicenseSignature);
        // Flushing pushes the DataOutputStream's bytes into the given stream, which is left open
        // for the caller.
        out.flush();
    }

    private static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        // A false flag stands for null. True is followed by writeUTF's two-byte length and
        // modified UTF-8, so a string longer than 65535 encoded bytes makes writeUTF throw
        // UTFDataFormatException.
        out.writeBoolean(value != null);
        if (value != null)
            out.writeUTF(value);
    }
}
