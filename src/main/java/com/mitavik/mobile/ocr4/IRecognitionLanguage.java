/*
 * Declares what callers ask of a language: its id, which data it has, the modes it works in, and
 * its file and internal names.
 */
package com.mitavik.mobile.ocr4;

/**
 * A recognition language, built in ({@link RecognitionLanguage}) or user-defined ({@link UserRecognitionLanguage}).
 */
public interface IRecognitionLanguage {
    int getLanguageId();

    boolean hasDictionary();

    boolean hasKeywords();

    boolean isLanguagesGroup();

    boolean isAvailableInFastMode();

    boolean isAvailableInAccurateMode();

    String getFileName();

    String getInternalName();
}
