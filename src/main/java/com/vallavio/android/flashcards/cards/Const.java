/*
 * Shared integer codes for card set types and string keys for intent extras; CardsActivity
 * compares its set type with FIRST and LANGUAGES and passes PAGE_NUMBER and CARDSETS between
 * screens.
 */
package com.vallavio.android.flashcards.cards;

public interface Const {
    int FIRST = 0;
    int SECOND = 1;
    int LANGUAGES = 2;
    int GAME = 3;
    int WORD_GAME = 4;
    int PUZZLE = 5;
    int SLIDESHOW = 6;

    String CARD_INDEX = "card_index";
    String PAGE_NUMBER = "page_number";
    String CARDSETS = "cardsets";
    String CARDSETS_RANGE = "cardsets_range";
    String SELECTED_GAME_SETS = "selected_game_sets";
    String RAWS_COUNT = "raw";
    String COLUMNS_COUNT = "column";
    String STARRED = "STARRED";
}
