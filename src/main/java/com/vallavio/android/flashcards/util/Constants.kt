/*
 * A shared key string whose value is its own name.
 */
package com.vallavio.android.flashcards.util

val EXTRA_COLORING_IMAGE_NAME = "EXTRA_COLORING_IMAGE_NAME"
