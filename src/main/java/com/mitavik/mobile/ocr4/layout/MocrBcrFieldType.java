/*
 * Enumerates the kinds of field found on a business card.
 */
package com.mitavik.mobile.ocr4.layout;

/**
 * Types of business card fields.
 */
public enum MocrBcrFieldType {
    Text,
    Phone,
    Fax,
    Mobile,
    Email,
    Web,
    Address,
    Name,
    Company,
    Job
}
