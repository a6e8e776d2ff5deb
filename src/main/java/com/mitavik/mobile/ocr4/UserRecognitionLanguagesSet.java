/*
 * A hash set of user recognition languages, in which duplicates are judged by
 * UserRecognitionLanguage.equals and hashCode (same id and same dictionary name), that can hand
 * out a separate list of copies of its members.
 */
package com.mitavik.mobile.ocr4;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

final class UserRecognitionLanguagesSet extends HashSet<UserRecognitionLanguage> {
    private static final long serialVersionUID = 2L;

    /**
     * Fill UserRecognitionLanguage collection with copies of the languages in this set.
     */
    public Collection<UserRecognitionLanguage> getUserRecognitionLanguageCollection() {
        Collection<UserRecognitionLanguage> languageCollection = new ArrayList<UserRecognitionLanguage>();

        for (IRecognitionLanguage lang : this) {
            // Each element is rebuilt from all five properties into a new ArrayList, so adding to
            // or removing from the returned list never changes this set; the list follows the
            // set's iteration order.
            languageCollection.add(new UserRecognitionLanguage(lang.getLanguageId(),
                                                               lang.getFileName(),
                                                               lang.isAvailableInFastMode(),
                                                               lang.isAvailableInAccurateMode(),
                                                               lang.getInternalName()));
        }

        return languageCollection;
    }
}
