/*
 * Runs a coloring screen: it loads a vector picture into the coloring view, lets the user switch
 * between three coloring modes, and shows a paged strip of pencils when palette mode is on.
 * onCreate gets the ColoringViewModel; onViewCreated then wires the mode and close buttons and
 * calls observeViewModel. That method splits the colors into screen-width pages, builds the pager,
 * restores the saved page, image and color, and observes the mode, which drives button highlight,
 * image mode and palette slide. A pencil tap goes through colorClickedListener into both the model
 * and the image. Colors painted on the image are saved to model.colorList and put back after a
 * reload.
 */
package com.vallavio.android.flashcards.coloring

import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnticipateOvershootInterpolator
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager
import androidx.viewpager.widget.PagerAdapter
import com.github.jinatonic.confetti.CommonConfetti
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.vallavio.android.flashcards.R
import com.vallavio.android.flashcards.util.ColoringMode
import com.vallavio.android.flashcards.util.Utils
import com.vallavio.android.flashcards.util.inflate
import com.vallavio.android.flashcards.util.set
import kotlinx.android.synthetic.main.fragment_coloring.*
import kotlinx.android.synthetic.main.item_pencil.view.*
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.dip
import org.jetbrains.anko.info
import org.jetbrains.anko.recyclerview.v7.recyclerView

class ColoringFragment : Fragment(), AnkoLogger {

    lateinit var model: ColoringViewModel
    private val pencilWidth by lazy { resources.getDimensionPixelSize(R.dimen.pencil_width) }
    private val pencilSpacing by lazy { resources.getDimensionPixelSize(R.dimen.pencil_spacing) }
    /**
     * The pencil view that is currently raised, so it can be lowered when another pencil is
     * picked.
     */
    private var selectedColorView: View? = null

    private val confettiColors = intArrayOf(Color.BLACK, Color.RED, Color.YELLOW, Color.CYAN)
    /**
     * Kept as a Lazy object apart from the delegate so onDestroy can test isInitialized and avoid
     * creating a player only to release it.
     */
    private val tapSoundLazy = lazy { MediaPlayer.create(activity, R.raw.colouring) }
    private val tapSound by tapSoundLazy
    val colorClickedListener: (Int, View) -> Unit = { pencilColor: Int, view: View ->
        if (!view.isTranslated()) {
            view.applySelectAnimation(true)
            // The old pencil is lowered only after the new one is raised; the guard above ensures
            // the two are never the same view.
            selectedColorView?.applySelectAnimation(false)
            selectedColorView = view
            model.selectedColor = pencilColor
            val coloringImageView =
                this@ColoringFragment.view!!.findViewById<LoupeView>(R.id.coloringImageView)
            coloringImageView.setPaletteColor(pencilColor)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViewModel()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_coloring, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupModesGroup()
        setupCloseButton()
        observeViewModel()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the shared tap player only if a color change ever created it.
        if (tapSoundLazy.isInitialized()) tapSound.release()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        cleanColoring()
    }

    private fun cleanColoring() {
        val coloringImageView =
            view!!.findViewById<LoupeView>(R.id.coloringImageView)
        coloringImageView.cleanup()
    }

    private fun setupCloseButton() {
        val button = view!!.findViewById<FloatingActionButton>(R.id.btnClose)
        button.setOnClickListener {
            activity?.finish()
        }
    }

    private fun setupModesGroup() {
        btnMagicColorMode.setOnClickListener {
            info { "btnMagicColorMode" }
            model.selectedColoringMode set ColoringMode.MagicColor
        }
        btnPaletteMode.setOnClickListener {
            info { "btnPaletteMode" }
            model.selectedColoringMode set ColoringMode.Palette
        }
        btnRepeatMode.setOnClickListener {
            info { "btnRepeatMode" }
            model.selectedColoringMode set ColoringMode.RepeatColor
        }
    }

    private val screenWidth: Int
        get() {
            val displayMetrics = context!!.resources.displayMetrics
            return displayMetrics.widthPixels
        }

    private fun calculatePencilsCountForScreenSize(): Int {
        // How many pencils fit side by side. For example, with a 1000 px screen, a 100 px pencil
        // and 20 px spacing, 1000 / 120 gives 8.
        return screenWidth / (pencilWidth + pencilSpacing)
    }

    /**
     * Widens each pencil so that the whole count fills the screen. Continuing the example, 1000 /
     * 8 gives 125 px, which takes up the spacing and the 40 px that was left over.
     */
    fun calculateNeededPencilWidth() = screenWidth / calculatePencilsCountForScreenSize()

    private fun observeViewModel() {
        with(model) {
            // The per-screen pencil count is handed to the model before colorPages is read for the
            // pager.
            refreshColorPages(calculatePencilsCountForScreenSize())
            setupViewPager(colorPages)
            // false jumps straight to the saved page without a scroll animation.
            palettePager.setCurrentItem(selectedPageIndex, false)
            setupColoring(imageName)
            val coloringImageView =
                view!!.findViewById<LoupeView>(R.id.coloringImageView)
            // Restores the saved pencil color into the image, so painting uses it before any
            // pencil is tapped.
            coloringImageView.setPaletteColor(selectedColor)

            // All three buttons are cleared first, so only the branch that matches ends up
            // highlighted. A null mode matches no branch and leaves all of them cleared.
            model.selectedColoringMode.observe(this@ColoringFragment, Observer { mode ->
                info { "COloring mode: ${mode?.name}" }
                view!!.findViewById<AppCompatImageView>(R.id.btnRepeatMode).isSelected =
                    false
                view!!.findViewById<AppCompatImageView>(R.id.btnPaletteMode).isSelected =
                    false
                view!!.findViewById<AppCompatImageView>(R.id.btnMagicColorMode).isSelected =
                    false
                when (mode) {
                    ColoringMode.MagicColor -> {
                        view!!.findViewById<AppCompatImageView>(R.id.btnMagicColorMode).isSelected = true
                        setColoringMode(ColoringImageView.MAGIC_COLOR_MODE)
                        // Only palette mode slides the pencil strip into view; the other two modes
                        // hide it.
                        showPalette(false)
                    }
                    ColoringMode.Palette -> {
                        view!!.findViewById<AppCompatImageView>(R.id.btnPaletteMode).isSelected = true
                        setColoringMode(ColoringImageView.PALETTE_MODE)
                        showPalette(true)
                    }
                    ColoringMode.RepeatColor -> {
                        view!!.findViewById<AppCompatImageView>(R.id.btnRepeatMode).isSelected = true
                        setColoringMode(ColoringImageView.REPEAT_COLOR_MODE)
                        showPalette(false)
                    }
                }
            })
        }
    }

    private fun setColoringMode(mode: Int) {
        val coloringImageView =
            view!!.findViewById<LoupeView>(R.id.coloringImageView)
        coloringImageView.mode = mode
    }

    private fun setupColoring(imageName: String) {

        coloringImageView.setRadius(65)
        // With ?. a missing descriptor passes null instead of calling createInputStream.
        coloringImageView.loadInputStream(Utils.getColoringImageDescriptor(imageName)?.createInputStream())
        coloringImageView.setOnAllColorsSelectedListener(object :
            VectorImageView.OnAllMagicColorsSelected {
            override fun onAllSelected() {
                // Fires when every magic color has been chosen.
                showConfettiEffect()
            }
        })
        coloringImageView.setOnImageLoadedListener(object :
            ColoringImageView.OnImageLoadedListener {
            override fun onLoaded() {
                // The progress indicator is hidden only once the picture has finished loading.
                progress?.visibility = View.INVISIBLE
                // Saved sector colors are applied before updatePicture, so the redraw shows the
                // earlier coloring.
                model.colorList?.let {
                    val coloringImageView =
                        view!!.findViewById<LoupeView>(R.id.coloringImageView)
                    coloringImageView?.setSectorsColors(it)
                }
                val coloringImageView =
                    view!!.findViewById<LoupeView>(R.id.coloringImageView)
                coloringImageView?.updatePicture()
            }

        })
        coloringImageView.setOnVectorColorsChangedListener(object :
            VectorImageView.OnVectorColorsChangedListener {
            override fun onVectorColorsChanged(colors: ArrayList<Int>) {
                // A sound that is already playing is paused and then started, which resumes it
                // from where it stopped rather than playing two sounds over each other.
                if (tapSound.isPlaying) tapSound.pause()
                tapSound.start()
                // Each change replaces the saved list, which onLoaded uses to recolor the picture
                // after a reload.
                model.colorList = colors
            }
        })
    }

    private fun showConfettiEffect() {
        // A new player is created for each win, unlike the shared tap sound, and released when
        // it has played.
        MediaPlayer.create(activity, R.raw.win).apply { setOnCompletionListener { it.release() } }.start()
        // The explosion starts at the center of the confetti container and plays once.
        CommonConfetti.explosion(
            confettiContainer,
            confettiContainer.width / 2,
            confettiContainer.height / 2,
            confettiColors
        ).oneShot()

    }

    // Anchors the palette to the parent's bottom edge when opened, or just below it when closed
    private fun getPaletteConstraintSet(opened: Boolean): ConstraintSet {
        val set = ConstraintSet()
        set.clone(view!!.findViewById<ConstraintLayout>(R.id.layout))
        val id = R.id.palettePager
        // The edge that the new connection does not use is cleared first, so the old and new
        // anchors never pull on the palette at the same time.
        set.clear(id, if (opened) ConstraintSet.TOP else ConstraintSet.BOTTOM)
        set.connect(
            id,
            if (opened) ConstraintSet.BOTTOM else ConstraintSet.TOP,
            ConstraintSet.PARENT_ID,
            ConstraintSet.BOTTOM
        )
        return set
    }

    private fun showPalette(show: Boolean) {
        ConstraintSet().clone(view!!.findViewById<ConstraintLayout>(R.id.layout))
        // Starting the delayed transition before applyTo makes the constraint change animate as a
        // slide instead of a jump.
        TransitionManager.beginDelayedTransition(
            view!!.findViewById<ConstraintLayout>(R.id.layout)
        )
        getPaletteConstraintSet(
            show
        ).applyTo(
            view!!.findViewById<ConstraintLayout>(R.id.layout)
        )
    }

    private fun setupViewPager(colorPages: List<List<Int>>) {
        val adapter = PalettePagerAdapter(context!!, colorPages)
        palettePager.adapter = adapter
    }

    // Falls back to a fragment-scoped model built from the host activity's image name
    private fun initViewModel() {
        // If the host cannot be cast to AppCompatActivity, or the provider throws anything else,
        // the catch builds the model from the image name.
        try {
            val activity = activity as AppCompatActivity
            model = ViewModelProviders.of(activity).get(ColoringViewModel::class.java)
        } catch (e: Exception) {
            val activity = activity as ColoringActivity
            // !! throws if the activity has no image name, since the factory needs one.
            val imageName = activity.getImageName()!!
            val factory =
                ColoringViewModel.Factory(imageName)
            model = ViewModelProviders.of(this, factory).get(
                ColoringViewModel::class.java
            )
        }
    }

    /**
     * Each pager page is a horizontal RecyclerView of pencils for one color list, created when the
     * pager asks for that page.
     */
    inner class PalettePagerAdapter(
        private val context: Context,
        private val colorLists: List<List<Int>>
    ) :
        PagerAdapter() {
        private fun createPageRecycler(position: Int): RecyclerView {
            return context.recyclerView {
                setHasFixedSize(true)
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                adapter =
                    PaletteAdapter(
                        colorLists[position],
                        colorClickedListener
                    )
            }
        }

        override fun instantiateItem(collection: ViewGroup, position: Int): RecyclerView {
            // The page view is added to the pager and also returned as the page key, which is why
            // isViewFromObject can compare by identity.
            return createPageRecycler(position)
                .apply { collection.addView(this) }
        }

        override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
            // Removing the view is enough to drop the page, since the view itself is the key.
            collection.removeView(view as View)
        }

        override fun getCount(): Int {
            return colorLists.size
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

        override fun getPageTitle(position: Int): String {
            // The title is just the page index as text.
            return position.toString()
        }
    }

    /**
     * Binds one page's colors to pencil rows, passing each row the fragment's shared tap listener.
     */
    inner class PaletteAdapter(
        private val items: List<Int>,
        private val listener: (Int, View) -> Unit
    ) :
        RecyclerView.Adapter<PencilViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            PencilViewHolder(parent.inflate(R.layout.item_pencil))

        override fun onBindViewHolder(holder: PencilViewHolder, position: Int) {
            holder.bind(items[position], listener)

        }

        override fun getItemCount() = items.size

    }

    inner class PencilViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        fun bind(color: Int, listener: (Int, View) -> Unit) {
            with(itemView) {
                // Passes pencilContainer rather than the whole row, so the container is the view
                // that is raised and remembered.
                val select = {
                    listener(color, pencilContainer)
                }
                val width = calculateNeededPencilWidth()
                pencilImage.apply {
                    layoutParams.width = width
                    requestLayout()
                    setColorFilter(color)
                }
                pencilShadowImage.apply {
                    layoutParams.width = width
                    requestLayout()
                }
                // A pencil whose color matches the saved color selects itself when bound, so the
                // raised pencil comes back after the page or view is rebuilt.
                if (color == model.selectedColor) select()
                setOnClickListener { select() }
            }
        }
    }
}

internal fun View.applySelectAnimation(selected: Boolean) {
    // Raises the view 12 dp when selected and returns it to 0 otherwise, over 300 ms, overshooting
    // slightly past the target before settling.
    animate().translationY(context!!.dip(if (selected) -12f else 0f).toFloat())
            .setInterpolator(AnticipateOvershootInterpolator())
            .setDuration(300)
            .start()
}

/**
 * Any nonzero offset counts, so this is also true while the view is still moving.
 */
internal fun View.isTranslated(): Boolean = translationY != 0f
