/*
 * Caches native data arrays that recognition contexts point at, so each pattern, dictionary and
 * keyword set is read once through Engine.getInstance() and shared. Each load method works out
 * which sets the configuration needs, frees cached sets it does not need, loads the missing ones,
 * and then hands the native pointers to the given context. A false answer from the context becomes
 * an OutOfMemoryError. The load methods and destroy synchronize on this object, so changes to the
 * cache never interleave.
 */
package com.mitavik.mobile.ocr4;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The data files (patterns, dictionaries, keywords) that the engine's recognition contexts share.
 * Each set is read through {@link Engine} once and kept until no configuration needs it.
 */
public final class RecognitionData {
    private final Map<Engine.RecognitionPatterns, DataArray> _patternsData = new EnumMap<>(Engine.RecognitionPatterns.class);
    /**
     * Keyed by pattern file name; entries are removed only by destroy.
     */
    private final Map<String, DataArray> _userPatternsData = new HashMap<>();
    private DataArray _findTextPatternsData;
    /**
     * Keyed by built-in and user languages alike, so it is a HashMap and its iteration order is
     * unspecified.
     */
    private final Map<IRecognitionLanguage, DataArray> _dictionariesData = new HashMap<>();
    private final Map<RecognitionLanguage, DataArray> _keywordsData = new EnumMap<>(RecognitionLanguage.class);

    public synchronized void loadPatterns(RecognitionContext context, RecognitionConfiguration configuration) throws IOException {
        // Every set starts as not needed and is switched on by any language that asks for it, so
        // the result is the union over all the configured languages.
        Map<Engine.RecognitionPatterns, Boolean> needPatterns = new EnumMap<>(Engine.RecognitionPatterns.class);
        for (Engine.RecognitionPatterns patterns : Engine.RecognitionPatterns.values())
            needPatterns.put(patterns, false);
        for (RecognitionLanguage language : configuration.getRecognitionLanguagesInternal()) {
            needPatterns.put(Engine.RecognitionPatterns.EUROPEAN, needPatterns.get(Engine.RecognitionPatterns.EUROPEAN) | language.needEuropeanPatterns());
            needPatterns.put(Engine.RecognitionPatterns.CJK, needPatterns.get(Engine.RecognitionPatterns.CJK) | language.needCjkPatterns());
            needPatterns.put(Engine.RecognitionPatterns.KOREAN_SPECIFIC, needPatterns.get(Engine.RecognitionPatterns.KOREAN_SPECIFIC) | language.needKoreanSpecificPatterns());
            needPatterns.put(Engine.RecognitionPatterns.KOREAN_HANJA, needPatterns.get(Engine.RecognitionPatterns.KOREAN_HANJA) | language.needKoreanHanjaPatterns());
            needPatterns.put(Engine.RecognitionPatterns.MRZ, needPatterns.get(Engine.RecognitionPatterns.MRZ) | language.needMRZPatterns());
            needPatterns.put(Engine.RecognitionPatterns.PASSPORT_RU, needPatterns.get(Engine.RecognitionPatterns.PASSPORT_RU) | language.needPassportRuPatterns());
        }
        // Korean Hanja patterns are part of the CJK patterns
        if (needPatterns.get(Engine.RecognitionPatterns.CJK))
            needPatterns.put(Engine.RecognitionPatterns.KOREAN_HANJA, false);

        // Brings the cache in line with the needs: a needed set that is not cached is loaded, a
        // cached set that is not needed is freed and dropped, and the others are left alone. For
        // example, if the cache holds EUROPEAN and this configuration needs only CJK, EUROPEAN is
        // freed and CJK is loaded.
        for (Engine.RecognitionPatterns patterns : Engine.RecognitionPatterns.values()) {
            DataArray data = _patternsData.get(patterns);
            if (needPatterns.get(patterns) && data == null) {
                _patternsData.put(patterns, Engine.getInstance().getPatternsData(patterns));
            } else if (!needPatterns.get(patterns) && data != null) {
                data.free();
                _patternsData.remove(patterns);
            }
        }

        // The fifth set holds the user (or MICR) patterns, else the special-document patterns
        long specialPatterns = 0;
        String userPatternsFileName = configuration.getUserPatternsDataFileNameInternal();
        // User patterns are chosen only when the configuration has user languages and names a
        // pattern file. Otherwise MRZ is used if cached, then PASSPORT_RU, and else 0 is passed.
        if (!configuration.getUserRecognitionLanguagesInternal().isEmpty() && userPatternsFileName != null) {
            DataArray data = _userPatternsData.get(userPatternsFileName);
            if (data == null) {
                data = Engine.getInstance().getPatternsData(userPatternsFileName);
                _userPatternsData.put(userPatternsFileName, data);
            }
            specialPatterns = data.getPointerToNativeArray();
        } else if (_patternsData.containsKey(Engine.RecognitionPatterns.MRZ)) {
            specialPatterns = pointer(Engine.RecognitionPatterns.MRZ);
        } else if (_patternsData.containsKey(Engine.RecognitionPatterns.PASSPORT_RU)) {
            specialPatterns = pointer(Engine.RecognitionPatterns.PASSPORT_RU);
        }

        // Sets that are not cached are passed as pointer 0; the special set goes in the fifth
        // argument.
        if (!context.nativeSetPatterns(pointer(Engine.RecognitionPatterns.EUROPEAN), pointer(Engine.RecognitionPatterns.CJK),
                pointer(Engine.RecognitionPatterns.KOREAN_SPECIFIC), pointer(Engine.RecognitionPatterns.KOREAN_HANJA), specialPatterns))
            throw new OutOfMemoryError();
    }

    /**
     * Gives the native address of a cached set, or 0 when the set is not cached.
     */
    private long pointer(Engine.RecognitionPatterns patterns) {
        DataArray data = _patternsData.get(patterns);
        return data != null ? data.getPointerToNativeArray() : 0;
    }

    public synchronized void loadDictionaries(RecognitionContext context, RecognitionConfiguration configuration) throws IOException {
        // The set removes duplicates, so a dictionary language reached through several groups is
        // loaded once.
        Set<IRecognitionLanguage> languages = new HashSet<>();
        for (RecognitionLanguage language : configuration.getRecognitionLanguagesInternal()) {
            // Each configured language is expanded to its group's dictionary languages, and only
            // those that have a dictionary are kept.
            for (RecognitionLanguage dictionaryLanguage : RecognitionLanguage.getDictionaryLanguagesForGroup(language))
                if (dictionaryLanguage.hasDictionary())
                    languages.add(dictionaryLanguage);
        }
        for (UserRecognitionLanguage language : configuration.getUserRecognitionLanguagesInternal())
            if (language.hasDictionary())
                languages.add(language);

        if (!context.nativeSetDictionaries(keep(_dictionariesData, languages, Engine.getInstance()::getDictionaryData)))
            throw new OutOfMemoryError();
    }

    /**
     * Not synchronized itself; the overload it calls takes the lock.
     */
    public void loadKeywords(RecognitionContext context, RecognitionConfiguration configuration) throws IOException {
        loadKeywords(context, configuration.getRecognitionLanguagesInternal());
    }

    public synchronized void loadKeywords(RecognitionContext context, Set<RecognitionLanguage> languages) throws IOException {
        // Languages without keywords are left out, so keep frees any keyword data still cached for
        // them.
        Set<RecognitionLanguage> needed = EnumSet.noneOf(RecognitionLanguage.class);
        for (RecognitionLanguage language : languages)
            if (language.hasKeywords())
                needed.add(language);

        if (!context.nativeSetKeywords(keep(_keywordsData, needed, Engine.getInstance()::getKeywordsData)))
            throw new OutOfMemoryError();
    }

    public synchronized void loadFindTextData(RecognitionContext context, RecognitionConfiguration configuration) throws IOException {
        // Loaded on first use and reused by every context until destroy; the second native
        // argument is always 0.
        if (_findTextPatternsData == null)
            _findTextPatternsData = Engine.getInstance().getPatternsData(Engine.FIND_TEXT_PATTERNS_FILE_NAME);
        if (!context.nativeSetFindTextPatterns(_findTextPatternsData.getPointerToNativeArray(), 0))
            throw new OutOfMemoryError();
    }

    /**
     * Lets keep take any Engine loader as a method reference while still allowing IOException,
     * which a plain Function could not throw.
     */
    private interface Loader<L> {
        DataArray load(L language) throws IOException;
    }

    /**
     * Keeps the loaded data of the needed languages, frees the rest, loads what is missing, and
     * gives the pointers of the data kept.
     */
    private static <L> long[] keep(Map<L, DataArray> loaded, Set<L> needed, Loader<L> loader) throws IOException {
        // Removing through the keySet view deletes the map entry; the predicate frees the array
        // first, while get can still find it.
        loaded.keySet().removeIf(language -> {
            if (needed.contains(language))
                return false;
            loaded.get(language).free();
            return true;
        });
        // If a load throws, the arrays loaded before it stay cached, but the context is not
        // updated.
        for (L language : needed)
            if (!loaded.containsKey(language))
                loaded.put(language, loader.load(language));
        // Pointers follow the map's iteration order. For example, with A and B cached and B and C
        // needed, A is freed, C is loaded, and two pointers for B and C are returned; an empty
        // needed set frees everything and returns an empty array.
        long[] pointers = new long[loaded.size()];
        int i = 0;
        for (DataArray dataArray : loaded.values())
            pointers[i++] = dataArray.getPointerToNativeArray();
        return pointers;
    }

    /**
     * Frees every data set; called when the engine is destroyed.
     */
    public synchronized void destroy() {
        // Every array is freed before the maps are cleared, so a second call finds nothing left to
        // free.
        for (DataArray data : _patternsData.values())
            data.free();
        for (DataArray data : _userPatternsData.values())
            data.free();
        for (DataArray data : _dictionariesData.values())
            data.free();
        for (DataArray data : _keywordsData.values())
            data.free();
        if (_findTextPatternsData != null)
            _findTextPatternsData.free();
        _patternsData.clear();
        _userPatternsData.clear();
        _dictionariesData.clear();
        _keywordsData.clear();
        _findTextPatternsData = null;
    }
}
