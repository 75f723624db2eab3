// Stand-in for the Anko helpers the app uses: logging, dip conversion and opening a URL.
package org.jetbrains.anko

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

interface AnkoLogger {
    val loggerTag: String
        get() = javaClass.simpleName
}

/**
 * Logs without the Log.isLoggable check that Anko makes.
 */
fun AnkoLogger.info(message: () -> Any?) {
    Log.i(loggerTag, message().toString())
}

fun Context.dip(value: Float): Int = (value * resources.displayMetrics.density).toInt()

fun Context.browse(url: String): Boolean {
    return try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        true
    } catch (e: ActivityNotFoundException) {
        false
    }
}
