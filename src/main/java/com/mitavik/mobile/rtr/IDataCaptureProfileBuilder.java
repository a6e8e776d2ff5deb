/*
 * Describes a fluent builder for a custom data capture profile. The profile holds schemes made by
 * addScheme, each scheme holds fields made by addField, and checkAndApply validates the whole
 * tree.
 */
package com.mitavik.mobile.rtr;

/**
 * Builds a custom data capture profile: schemes of fields matched by regular expressions.
 */
public interface IDataCaptureProfileBuilder {
    IDataCaptureProfileBuilder setRecognitionLanguage(Language... languages);

    ISchemeBuilder addScheme(String id);

    /**
     * Checks the profile and makes the service use it.
     */
    void checkAndApply() throws ProfileCheckException;

    interface ISchemeBuilder {
        ISchemeBuilder setName(String name);

        IFieldBuilder addField(String id);
    }

    interface IFieldBuilder {
        IFieldBuilder setName(String name);

        IFieldBuilder setRegEx(String regEx);

        /**
         * Takes this interface's own Predicate, which has only a test method.
         */
        IFieldBuilder setOnValidate(Predicate<String> onValidate);
    }

    interface Predicate<T> {
        boolean test(T value);
    }
}
