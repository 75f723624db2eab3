/*
 * Small Android helpers for the store page, screen size, back-key handling, picking and reading a
 * text document, string resources, batching and layout inflation. The intent from
 * getDocumentProviderIntent lets the user pick a document, and readTextFile reads a document from
 * its Uri.
 */
package com.vallavio.android.flashcards.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Point
import android.net.Uri
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import java.io.BufferedReader
import java.io.InputStreamReader
import org.jetbrains.anko.browse

fun openPlayMarketPage(context: Context) {
    try {
        // Both the market link and the web link use the application package name as the id.
        context.browse("market://details?id=${context.applicationContext.packageName}")
    } catch (anfe: ActivityNotFoundException) {
        context.browse("https://play.google.com/store/apps/details?id=${context.applicationContext.packageName}")
    }
}

/**
 * Uses the system Resources, so the size is the display's in pixels and is not tied to any
 * context.
 */
fun getDisplayMetricsSize(): Point {
    return Point(
        Resources.getSystem().displayMetrics.widthPixels,
        Resources.getSystem().displayMetrics.heightPixels
    )
}

fun <T> bindFragmentBackListener(view: View, onBackListener: () -> T) {
    // The view must be focusable and focused to receive key events at all.
    view.isFocusableInTouchMode = true
    view.requestFocus()
    view.setOnKeyListener { _, keyCode, event ->
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_UP) {
                // Runs on key release only, so one press calls the callback once.
                onBackListener()
            }
        }
        // Returning false leaves the event unconsumed for other handlers.
        false
    }
}

fun getDocumentProviderIntent() = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
    // CATEGORY_OPENABLE limits the choice to documents that can be opened as streams.
    addCategory(Intent.CATEGORY_OPENABLE)
    type = "text/*"
}

/**
 * Any failure, including a null context, is printed and swallowed, so result is never called then.
 * The reader, and with it the stream, is closed also when reading or result throws.
 */
fun readTextFile(context: Context?, uri: Uri, result: (String) -> Unit) {
    try {
        val stream = context?.contentResolver?.openInputStream(uri) ?: throw NullPointerException()
        val reader = BufferedReader(InputStreamReader(stream))
        // readText loads the whole file into one string with the default charset.
        reader.use { result(it.readText()) }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}


/**
 * Gives null when context is null.
 */
fun Int.getStringResource(context: Context?) = context?.resources?.getString(this)


/**
 * An n of zero or less gives an empty sequence.
 */
fun <T> Sequence<T>.batch(n: Int): Sequence<List<T>> {
    return BatchingSequence(this, n)
}

fun ViewGroup.inflate(
    @LayoutRes
    layoutRes: Int
): View {
    // Passing the parent supplies layout params, while false leaves the view unattached.
    return LayoutInflater.from(context).inflate(layoutRes, this, false)
}
