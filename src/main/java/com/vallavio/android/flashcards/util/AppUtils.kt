package com.vallavio.android.flashcards.util

import android.graphics.Color
import androidx.lifecycle.MutableLiveData

/**
 * Colour order is the index order callers pick from, so inserting or removing an entry shifts
 * every later index.
 */
val palette = listOf(
    // Yellow
    Color.argb(255, 248, 215, 85),
    Color.argb(255, 170, 35, 23),
    Color.argb(255, 145, 60, 149),
    Color.argb(255, 84, 184, 176),
    // blue
    Color.argb(255, 130, 206, 244),
    // Light Green
    Color.argb(255, 153, 197, 85),
    // Brown
    Color.argb(255, 135, 74, 76),
    // White
    Color.argb(255, 250, 249, 250),
    // Grey
    Color.argb(255, 180, 181, 185),
    // Black
    Color.argb(255, 1, 1, 1),

    // Light Red
    Color.argb(255, 239, 83, 80),
    // Red
    Color.argb(255, 244, 67, 54),
    // Darker Red
    Color.argb(255, 211, 47, 47),
    // Deep Red
    Color.argb(255, 183, 28, 28),

    // Light pink
    Color.argb(255, 240, 98, 146),
    // Pink
    Color.argb(255, 233, 30, 99),
    // Darker pink
    Color.argb(255, 194, 24, 91),
    // Deep pink
    Color.argb(255, 136, 14, 79),

    Color.argb(255, 186, 104, 200),
    // Purple
    Color.argb(255, 156, 39, 176),
    // Darker Purple
    Color.argb(255, 123, 31, 162),
    // Deep Purple
    Color.argb(255, 74, 20, 140),

    // Light Purple
    Color.argb(255, 119, 74, 198),
    // Purple
    Color.argb(255, 94, 53, 177),
    // Darker Purple
    Color.argb(255, 69, 39, 160),
    // Deep Purple
    Color.argb(255, 49, 27, 146),

    // Light indigo
    Color.argb(255, 92, 107, 192),
    // indigo
    Color.argb(255, 63, 81, 181),
    // Darker indigo
    Color.argb(255, 48, 63, 159),
    // Deep indigo
    Color.argb(255, 26, 35, 126),

    // Blue
    Color.argb(255, 66, 165, 245),
    // Darker Blue
    Color.argb(255, 30, 136, 229),
    // Blue
    Color.argb(255, 21, 101, 192),
    // Darker Blue
    Color.argb(255, 13, 71, 161),

    // Light Blue
    Color.argb(255, 41, 182, 246),
    // Light Blue
    Color.argb(255, 3, 155, 229),
    // Even Darker Light Blue
    Color.argb(255, 2, 119, 189),
    // Darker Light Blue
    Color.argb(255, 1, 87, 155),

    // Fresh Blue
    Color.argb(255, 38, 198, 218),
    // Aqua
    Color.argb(255, 0, 172, 193),
    // Even Darker Aqua
    Color.argb(255, 0, 131, 143),
    // Darker Aqua
    Color.argb(255, 0, 96, 100),

    // Greenish blue
    Color.argb(255, 77, 182, 172),
    // Green blue
    Color.argb(255, 0, 150, 136),
    // Even Darker Aqua
    Color.argb(255, 0, 121, 107),
    // Darker Aqua
    Color.argb(255, 0, 77, 64),

    // Soft Green
    Color.argb(255, 102, 187, 106),
    // Greenish
    Color.argb(255, 67, 160, 71),
    Color.argb(255, 56, 142, 60),
    Color.argb(255, 46, 125, 50),

    // Mild Green
    Color.argb(255, 156, 204, 101),
    // Grass?
    Color.argb(255, 124, 179, 66),
    Color.argb(255, 104, 159, 56),
    Color.argb(255, 85, 139, 47),

    // green yellow
    Color.argb(255, 255, 235, 59),
    // Yellow
    Color.argb(255, 255, 160, 0),
    // Darker yellow
    Color.argb(255, 245, 127, 23),
    // Deep yellow
    Color.argb(255, 239, 108, 0),

    Color.argb(255, 141, 110, 99),
    // Orange brown
    Color.argb(255, 109, 76, 65),
    // Deeper brown
    Color.argb(255, 78, 52, 46),
    // Grey
    Color.argb(255, 117, 117, 117),
    Color.argb(255, 66, 66, 66)
)

/**
 * Sets value directly, so this must run on the main thread.
 */
fun <T> newMutableLiveData(data: T): MutableLiveData<T> {
    val result = MutableLiveData<T>()
    // setValue rather than postValue, so the value is already there when the method returns.
    result.value = data
    return result
}
/**
 * Same main-thread rule as newMutableLiveData; value replaces the current one and notifies
 * observers.
 */
fun <T> selectSavedValue(liveData: MutableLiveData<T>, value: T) {
    // Same as the set infix below; the LiveData that apply returns is discarded.
    liveData.apply {this.value = value}
}


/**
 * Infix form for "liveData set value"; it must run on the main thread too.
 */
infix fun <T> MutableLiveData<T>.set(value: T) {
    this.value = value
}

/**
 * Wraps any receiver, null included, when T is nullable.
 */
fun <T> T.asMutableLiveData(): MutableLiveData<T>{
    return newMutableLiveData(this)
}
