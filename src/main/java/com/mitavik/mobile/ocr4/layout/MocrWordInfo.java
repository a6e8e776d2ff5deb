/*
 * Holds a word's attribute value and its variants, and can be serialized or cloned.
 */
package com.mitavik.mobile.ocr4.layout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The variants of one word of a text line.
 */
public final class MocrWordInfo implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private int _attributes;
    private ArrayList<MocrWordVariant> _wordVariants = new ArrayList<MocrWordVariant>();

    public int getAttributes() {
        return _attributes;
    }

    public Collection<MocrWordVariant> getWordVariants() {
        return _wordVariants;
    }

    /**
     * The copy gets its own variant list, but the variant objects are shared, so editing a variant
     * changes both copies. CloneNotSupportedException cannot occur because the class implements
     * Cloneable.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object clone() {
        try {
            MocrWordInfo copy = (MocrWordInfo) super.clone();
            copy._wordVariants = (ArrayList<MocrWordVariant>) _wordVariants.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
