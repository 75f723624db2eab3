/*
 * Sets up a full-screen coloring screen that opens one image, named by the launching intent.
 * onCreate applies the layout and the fullscreen flag, builds the ColoringViewModel for that image
 * name, and then adds the coloring fragment only if one is not already attached. onResume applies
 * the immersive system UI flags again each time the screen comes back to the foreground.
 */
package com.vallavio.android.flashcards.coloring

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.ViewModelProviders
import com.vallavio.android.flashcards.R
import com.vallavio.android.flashcards.util.EXTRA_COLORING_IMAGE_NAME
import org.jetbrains.anko.AnkoLogger

class ColoringActivity : VectorResourcesActivity(), AnkoLogger {

    private lateinit var model: ColoringViewModel
    /**
     * Lazy, so a fragment is only built when insertFragment actually adds one.
     */
    private val fragment: ColoringFragment by lazy { ColoringFragment() }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coloring)
        window.apply {
            setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        initViewModel()
        insertFragment()
    }

    override fun onResume() {
        super.onResume()
        // Applied on every resume rather than once, because the hidden bars can be shown again
        // while the activity is away.
        hideSystemUI()
    }

    private fun hideSystemUI() {
        val decorView = window.decorView
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                or View.SYSTEM_UI_FLAG_IMMERSIVE)
    }

    private fun initViewModel() {
        // The screen cannot run without an image name, so a missing extra throws here.
        val imageName = getImageName()!!
        val factory = ColoringViewModel.Factory(imageName)
        // ViewModelProviders keeps the instance across configuration changes, so the factory only
        // runs the first time.
        model = ViewModelProviders.of(this, factory).get(ColoringViewModel::class.java)
    }

    private fun insertFragment() {
        // After recreation, the fragment manager restores the tagged fragment, and this check
        // keeps it from being replaced by a new one.
        if (supportFragmentManager.findFragmentByTag("fragment") == null) {
            supportFragmentManager.beginTransaction().replace(R.id.container, fragment, "fragment").commit()
        }
    }

    fun getImageName(): String? = intent?.extras?.getString(EXTRA_COLORING_IMAGE_NAME)
}
