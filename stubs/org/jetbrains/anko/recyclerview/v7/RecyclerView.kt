// Stand-in for Anko's RecyclerView builder: makes an androidx RecyclerView, applies init, returns it unattached.
package org.jetbrains.anko.recyclerview.v7

import android.content.Context
import androidx.recyclerview.widget.RecyclerView

fun Context.recyclerView(init: RecyclerView.() -> Unit): RecyclerView = RecyclerView(this).apply(init)
