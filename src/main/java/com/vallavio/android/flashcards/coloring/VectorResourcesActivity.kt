package com.vallavio.android.flashcards.coloring

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

/**
 * Base activity that lets resources use vector drawables on every API level.
 */
open class VectorResourcesActivity : AppCompatActivity() {

    companion object {
        init {
            // Runs once, when this class is first used and before subclasses inflate resources;
            // the setting applies to the whole process.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }
}
