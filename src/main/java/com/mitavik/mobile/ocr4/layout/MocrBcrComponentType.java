/*
 * Enumerates the part kinds a business card field can split into, from Undefined through names,
 * titles, phone pieces, address pieces and job details.
 */
package com.mitavik.mobile.ocr4.layout;

/**
 * Types of the parts of a business card field.
 */
public enum MocrBcrComponentType {
    Undefined,
    FirstName,
    MiddleName,
    LastName,
    ExtraName,
    Title,
    Degree,
    PhonePrefix,
    PhoneCountryCode,
    PhoneCode,
    PhoneBody,
    PhoneExtension,
    ZipCode,
    Country,
    City,
    StreetAddress,
    Region,
    JobPosition,
    JobDepartment
}
