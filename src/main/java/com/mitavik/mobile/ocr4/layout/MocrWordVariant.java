/*
 * Pairs a word's text with whether it is the original spelling or its primary form; the fixed
 * serialVersionUID keeps serialized variants readable while the fields stay compatible.
 */
package com.mitavik.mobile.ocr4.layout;

import java.io.Serializable;

/**
 * One form of a word: as written, or its primary form.
 */
public final class MocrWordVariant implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum WordVariantType {
        ORIGINAL,
        PRIMARY_FORM
    }

    private String _word;
    private WordVariantType _type;

    public String getWord() {
        return _word;
    }

    public WordVariantType getWordVariantType() {
        return _type;
    }
}
