/*
 * Names three coloring modes; the enum has no data or behaviour of its own.
 */
package com.vallavio.android.flashcards.util

enum class ColoringMode{
    MagicColor, Palette, RepeatColor
}
