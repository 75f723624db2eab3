/*
 * Grid layouts a player can choose in the puzzle settings dialog.
 */
package com.vallavio.android.flashcards.puzzle;

public enum PuzzleGrid {
    TYPE_2X2, TYPE_3X3, TYPE_4X3, TYPE_4X4
}
