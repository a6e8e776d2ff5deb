package com.mitavik.mobile.ocr4;

/**
 * <p>Represents a recognition language.</p>
 */
public class UserRecognitionLanguage implements IRecognitionLanguage
{
    /**
     * Set only by the constructors and never changed afterwards.
     */
    private final int id;
    private final String dictionaryName;
    private final boolean isAvailableInFastMode;
    private final boolean isAvailableInAccurateMode;
    private final String internalName;

    /**
     * Creates language available in both fast and accurate modes
     * @param id language id
     * @param dictionaryName dictionary file name, or null if there is no dictionary
     */
    public UserRecognitionLanguage(int id, String dictionaryName) {
        this.id = id;
        this.dictionaryName = dictionaryName;
        // The two-argument form makes the language usable in both modes and leaves the internal
        // name null.
        this.isAvailableInAccurateMode = true;
        this.isAvailableInFastMode = true;
        this.internalName = null;
    }

    /**
     * Creates language with the specified properties
     * @param id language id
     * @param dictionaryName dictionary file name, or null if there is no dictionary
     */
    public UserRecognitionLanguage(int id, String dictionaryName, boolean isAvailableInFastMode, boolean isAvailableInAccurateMode, String internalName) {
        this.id = id;
        this.dictionaryName = dictionaryName;
        this.isAvailableInFastMode = isAvailableInFastMode;
        this.isAvailableInAccurateMode = isAvailableInAccurateMode;
        this.internalName = internalName;
    }

    /**
     * Retrieves language identifier
     * @return Language identifier
     */
    public int getLanguageId() {
        return id;
    }

    /**
     * Retrieves the name of the file to be used as dictionary
     * @return Dictionary file name
     */
    public String getFileName() {
        return dictionaryName;
    }

    /**
     * Check if this language has dictionary
     * @return true if this language has dictionary, false otherwise
     */
    public boolean hasDictionary(){
        // Only null means "no dictionary"; any non-null name, including an empty one, counts as a
        // dictionary.
        return dictionaryName != null;
    }

    @Override
    public boolean isLanguagesGroup() {
        return false;
    }

    @Override
    public boolean isAvailableInFastMode()
    {
        return isAvailableInFastMode;
    }

    @Override
    public boolean isAvailableInAccurateMode()
    {
        return isAvailableInAccurateMode;
    }

    @Override
    public String getInternalName()
    {
        return internalName;
    }

    @Override
    public boolean hasKeywords()
    {
        return false;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(!(obj instanceof UserRecognitionLanguage)) {
            return false;
        }

        final UserRecognitionLanguage second = (UserRecognitionLanguage)obj;
        // Equality compares the id and the dictionary name only. Mode flags and internal name are
        // ignored, so languages differing only there are equal. Two null dictionary names match
        // each other.
        return second.id == this.id &&
               ((this.dictionaryName == null && second.dictionaryName == null) ||
                (this.dictionaryName != null && this.dictionaryName.equals(second.dictionaryName)));
    }

    @Override
    public int hashCode()
    {
        // Uses the id alone, which agrees with equals because equal languages always share an id.
        return id;
    }
}
