package com.vallavio.android.flashcards;

/**
 * Russian letter groups used to colour captions. Only the first character of each entry is
 * compared with the lower-cased text.
 */
public class Constant {

    /**
     * ё is listed apart from е because lower-casing keeps them as two distinct characters.
     */
    public static final String[] VOWELS_LIST = {"а", "е", "ё", "и", "о", "у", "ы", "э", "ю", "я"};

    // Consonants that are always soft
    public static final String[] SOFT_CONSONANTS_LIST = {"й", "ч", "щ"};

    // Consonants that are always hard
    public static final String[] DARK_CONSONANTS_LIST = {"ж", "ш", "ц"};

    // Letters after which a consonant is soft
    public static final String[] NEXT_FOR_SOFT_CONSONANTS_LIST = {"е", "ё", "и", "ю", "я", "ь"};
}
