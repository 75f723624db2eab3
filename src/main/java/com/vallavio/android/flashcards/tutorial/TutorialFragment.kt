/*
 * Shows a non-cancelable dialog that pages through images listed in a typed-array resource. The
 * resource id arrives in the arguments under ARRAY_ID. onCreate opens the TypedArray, which
 * supplies the pager's page count and images until onDestroy recycles it. Page selection toggles
 * the back, next and close controls, and orientation decides what the pager sits above. Dismissing
 * records through TutorialUtils that the tutorial is hidden, along with its version.
 */
package com.vallavio.android.flashcards.tutorial

import android.content.DialogInterface
import android.content.res.Configuration
import android.content.res.TypedArray
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.vallavio.android.flashcards.R
import com.vallavio.android.flashcards.util.TutorialUtils

class TutorialFragment : DialogFragment() {
    /**
     * Set only when arguments exist, which newInstance ensures; otherwise reading it later throws
     * UninitializedPropertyAccessException.
     */
    lateinit var list: TypedArray

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            list = resources.obtainTypedArray(it.getInt(ARRAY_ID))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // After recycling, neither the adapter nor the page callback may read list.
        list.recycle()
    }

    override fun getTheme(): Int {
        return R.style.TutorialTheme
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Back presses and outside taps do not dismiss the dialog; only the close control does.
        isCancelable = false
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.tutorial_dialog, container, false)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reapplies the pager anchoring for the new orientation.
        updateUI(newConfig.orientation)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ViewPager2>(R.id.viewPager).adapter = TutorialAdapter(list)
        requireView().findViewById<ViewPager2>(R.id.viewPager).orientation = ViewPager2.ORIENTATION_HORIZONTAL
        requireView().findViewById<ViewPager2>(R.id.viewPager).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // With three images, page 0 hides back; page 1 shows back and next; page 2 removes
                // next (GONE) and shows close.
                requireView().findViewById<LinearLayout>(R.id.llLeft).visibility = if (position == 0) View.INVISIBLE else View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.llRight).visibility = if (position == list.length() - 1) View.GONE else View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.llClose).visibility = if (position == list.length() - 1) View.VISIBLE else View.GONE
            }
        })
        // The tab lambda does nothing, so the mediator only keeps one indicator tab per page in
        // step with the pager.
        TabLayoutMediator(requireView().findViewById<TabLayout>(R.id.viewPagerIndicator), requireView().findViewById<ViewPager2>(R.id.viewPager)) { tab, position -> {} }.attach()

        // Back and next move one page with smooth scrolling; the controls are hidden at the ends.
        requireView().findViewById<LinearLayout>(R.id.llLeft).setOnClickListener { view: View? ->
            requireView().findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(requireView().findViewById<ViewPager2>(R.id.viewPager).currentItem - 1, true)
        }

        requireView().findViewById<LinearLayout>(R.id.llRight).setOnClickListener { view: View? ->
            requireView().findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(requireView().findViewById<ViewPager2>(R.id.viewPager).currentItem + 1, true)
        }
        requireView().findViewById<LinearLayout>(R.id.llClose).setOnClickListener { view: View? ->
            dismiss()
        }
        // Starting state before any page callback: no back control on the first page and no close
        // control.
        requireView().findViewById<LinearLayout>(R.id.llLeft).visibility = View.INVISIBLE
        requireView().findViewById<LinearLayout>(R.id.llClose).visibility = View.INVISIBLE

        // Applies anchoring for the starting orientation, since onConfigurationChanged covers only
        // later changes.
        updateUI(resources.configuration.orientation)

    }

    override fun onDismiss(dialog: DialogInterface) {
        // Records that the tutorial is hidden and saves its version before the base dismissal
        // runs.
        TutorialUtils.setTutorialVisible(activity, false)
        TutorialUtils.setTutorialVersion(activity)
        super.onDismiss(dialog)
    }

    /**
     * addRule replaces the ABOVE rule: the pager sits above the indicator in landscape and above
     * dummy in portrait. Other orientations, and parents that are not RelativeLayout (skipped by
     * as?), change nothing.
     */
    fun updateUI(orientation: Int) {
        when (orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                (requireView().findViewById<ViewPager2>(R.id.viewPager).layoutParams as? RelativeLayout.LayoutParams)?.apply {
                    addRule(RelativeLayout.ABOVE, R.id.viewPagerIndicator)
                }
            }
            Configuration.ORIENTATION_PORTRAIT -> {
                (requireView().findViewById<ViewPager2>(R.id.viewPager).layoutParams as? RelativeLayout.LayoutParams)?.apply {
                    addRule(RelativeLayout.ABOVE, R.id.dummy)
                }
            }

        }

    }

    /**
     * Page count is the typed array length. Binding in TutorialVH reads the fragment's list, which
     * is the same array passed in here.
     */
    inner class TutorialAdapter(var list: TypedArray) : RecyclerView.Adapter<TutorialVH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TutorialVH {
            return TutorialVH(parent)
        }

        override fun getItemCount(): Int {
            return list.length()
        }

        override fun onBindViewHolder(holder: TutorialVH, position: Int) {
            holder.bind(position)
        }

    }

    inner class TutorialVH : RecyclerView.ViewHolder {
        constructor(itemView: View) : super(itemView)
        /**
         * Inflates tutorial_item without attaching it to the parent, as RecyclerView requires of
         * view holders.
         */
        constructor(parent: ViewGroup) : this(LayoutInflater.from(parent.context).inflate(R.layout.tutorial_item, parent, false)) {

        }

        fun bind(position: Int) {
            // Binding is skipped while the fragment has no context; getResourceId yields -1 when
            // the entry at position is not a resource.
            context?.let {
                itemView.findViewById<AppCompatImageView>(R.id.image).setImageResource(list.getResourceId(position, -1))
            }
        }
    }

    companion object {

        const val ARRAY_ID = "arrayId"

        @JvmStatic
        fun newInstance(arrayId: Int): TutorialFragment {
            return TutorialFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARRAY_ID, arrayId)
                }
            }
        }
    }
}
