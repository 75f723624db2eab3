/*
 * Holds the coloring screen state: the image name, the drawing mode, the selected color and the
 * palette split into pages. refreshColorPages must run before selectedColor is assigned, because
 * the observer reads the lateinit colorPages.
 */
package com.vallavio.android.flashcards.coloring

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.vallavio.android.flashcards.util.ColoringMode
import com.vallavio.android.flashcards.util.asMutableLiveData
import com.vallavio.android.flashcards.util.batch
import com.vallavio.android.flashcards.util.palette
import kotlin.properties.Delegates
import org.jetbrains.anko.AnkoLogger

class ColoringViewModel(val imageName: String) : ViewModel(), AnkoLogger {
    var selectedColorIndexOnPage: Int = 0
    var selectedPageIndex: Int = 0
    lateinit var colorPages: List<List<Int>>

    /**
     * Every change recomputes where the color sits, for example: with pages of 8, palette index 10
     * gives page 1, position 2.
     */
    var selectedColor by Delegates.observable(palette.first()) { property, oldValue, newValue ->
        findPageAndIndex(newValue, colorPages) { pageIndex, indexOnPage ->
            selectedPageIndex = pageIndex
            selectedColorIndexOnPage = indexOnPage
        }
    }
    var selectedColoringMode: MutableLiveData<ColoringMode> = ColoringMode.MagicColor.asMutableLiveData()
    var colorList: ArrayList<Int>? = null

    /**
     * The image name must reach the constructor, which the default no-argument factory cannot
     * supply.
     */
    class Factory(private val imageName: String) : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return ColoringViewModel(imageName) as T
        }
    }

    fun refreshColorPages(itemsOnScreen: Int) {
        colorPages = getColorPages(itemsOnScreen)
        // Reassigning the same value fires the observer, so the page and position are recalculated
        // for the new page size.
        selectedColor = selectedColor
    }

    fun findPageAndIndex(color: Int, colorPages: List<List<Int>>, result: (pageIndex: Int, indexOnPage: Int) -> Unit) {
        // The size of the first page is used as the page length for every page.
        val pageIndex = palette.indexOf(color) / colorPages.first().size
        val indexOnPage = palette.indexOf(color) % colorPages.first().size
        result(pageIndex, indexOnPage)
    }

    private fun getColorPages(itemsOnScreen: Int) = palette.asSequence().batch(itemsOnScreen).toList()
}
