/*
 * Holds a compile-time feature switch; favorites are turned off.
 */
package com.vallavio.android.flashcards.util;

public class FeatureParams {
    public static final boolean IS_FAVORITES_ENABLED = false;
}
