/*
 * Asks the user to tap three of five numbered balloons in an order spelled out in words, and runs
 * a shared action only when the order matches. A random pin of three distinct numbers from 1 to 5
 * is shown as words. Each accepted tap records its number and lifts that balloon by the vertical
 * gap between the first balloon and the title. After the third tap the entries are compared in
 * order with the pin, and the dialog closes 800 ms later either way. The pin, the entries and the
 * lift distance are saved across recreation, and the view is rebuilt to match them.
 */
package com.vallavio.android.flashcards.parent_gate

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.card.MaterialCardView
import com.vallavio.android.flashcards.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ParentGateDialog() : DialogFragment() {

    companion object {
        private const val GENERATED_PIN = "GENERATED_PIN"
        private const val ENTERED_PIN = "ENTERED_PIN"
        private const val TRANSITION_DISTANCE = "TRANSITION_DISTANCE"

        /**
         * This is shared by every instance. The most recent constructor call decides which action
         * runs on success. In a new process the recreated dialog has none, and success only
         * closes it.
         */
        var successAction: (() -> Unit)? = null
    }

    /**
     * Spells each pin number in the order text; getValue there relies on every pin number being 1
     * to 5.
     */
    private val numbersMap = mapOf(
        1 to R.string.parent_gate_one,
        2 to R.string.parent_gate_two,
        3 to R.string.parent_gate_three,
        4 to R.string.parent_gate_four,
        5 to R.string.parent_gate_five
    )
    /**
     * The numbers the user must tap, in order. It is set either from saved state in onCreate or by
     * generatePin in onViewCreated.
     */
    private lateinit var pin: List<Int>
    /**
     * Rejected by generatePin, compared as numbers joined with no separator, so [1, 2, 3] becomes
     * "123".
     */
    private val excludedPins = listOf("123", "543")
    /**
     * Each lookup runs on first access and its result is kept for the fragment's lifetime.
     */
    private val title by lazy { view?.findViewById<TextView>(R.id.title) }
    private val order by lazy { view?.findViewById<TextView>(R.id.order) }
    private val balloon1 by lazy { view?.findViewById<ImageView>(R.id.balloon1) }
    private val balloon2 by lazy { view?.findViewById<ImageView>(R.id.balloon2) }
    private val balloon3 by lazy { view?.findViewById<ImageView>(R.id.balloon3) }
    private val balloon4 by lazy { view?.findViewById<ImageView>(R.id.balloon4) }
    private val balloon5 by lazy { view?.findViewById<ImageView>(R.id.balloon5) }
    private val dialogLayout by lazy { view?.findViewById<MaterialCardView>(R.id.dialogLayout) }
    private val failIcon by lazy { view?.findViewById<ImageView>(R.id.failIcon) }
    /**
     * Numbers tapped so far, in tap order, with no repeats and at most three.
     */
    private val userEnteredPin = mutableListOf<Int>()
    /**
     * Upward lift in pixels for a tapped balloon, measured after the first layout pass.
     */
    private var transitionDistance = 0F

    constructor(action: () -> Unit) : this() {
        successAction = action
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // onSaveInstanceState always writes the pin, so a restored bundle carries it.
            pin = savedInstanceState.getIntegerArrayList(GENERATED_PIN)?.toList()!!
            // The entries key is written only when something was tapped, so otherwise the list
            // stays empty.
            savedInstanceState.getIntegerArrayList(ENTERED_PIN)?.let { userEnteredPin.addAll(it) }
            transitionDistance = savedInstanceState.getFloat(TRANSITION_DISTANCE)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.attributes?.windowAnimations = R.style.DialogAnimation
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putIntegerArrayList(GENERATED_PIN, ArrayList(pin))
        if (userEnteredPin.isNotEmpty()) {
            outState.putIntegerArrayList(ENTERED_PIN, ArrayList(userEnteredPin))
        }
        outState.putFloat(TRANSITION_DISTANCE, transitionDistance)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The title feature is requested before the view is inflated, and the window background is
        // made transparent.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return inflater.inflate(R.layout.parent_control_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new pin is drawn only when none was restored, so a recreated dialog asks for the same
        // order.
        if (!::pin.isInitialized || pin.isEmpty()) generatePin()
        // For example, pin [3, 1, 5] shows the words for three, one and five joined by the
        // separator string.
        order?.text = pin.joinToString(getString(R.string.parent_gate_separator)) {
            getString(numbersMap.getValue(it))
        }

        balloon1?.setOnClickListener { enterPinNumber(it, 1) }
        balloon2?.setOnClickListener { enterPinNumber(it, 2) }
        balloon3?.setOnClickListener { enterPinNumber(it, 3) }
        balloon4?.setOnClickListener { enterPinNumber(it, 4) }
        balloon5?.setOnClickListener { enterPinNumber(it, 5) }
        // A restore after the third tap checks the pin again, since no further tap is taken.
        if (userEnteredPin.size == 3) checkPin()
        // View positions are known only after layout, so the lift is measured in a one-shot
        // listener that removes itself at the end.
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Example: balloon1 at y 600 and title at y 100 give a lift of 500 px.
                transitionDistance =
                    balloon1!!.y - title!!.y
                // Lift again the balloons that were already entered before a restore
                if (userEnteredPin.isNotEmpty()) {
                    userEnteredPin.forEach {
                        when (it) {
                            1 -> animateBalloon(balloon1!!)
                            2 -> animateBalloon(balloon2!!)
                            3 -> animateBalloon(balloon3!!)
                            4 -> animateBalloon(balloon4!!)
                            5 -> animateBalloon(balloon5!!)
                        }
                    }
                }
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    private fun generatePin() {
        var shouldRepeat = true
        while (shouldRepeat) {
            // Shuffling 1..5 and taking three gives distinct numbers in any order.
            pin = (1..5).shuffled().take(3)

            // Draws again while the joined pin is excluded, so [5, 4, 3] as "543" is redrawn.
            shouldRepeat =
                excludedPins.contains(pin.joinToString(""))
        }
    }

    private fun enterPinNumber(view: View, number: Int) {
        // Taps after the third entry, or on a number already entered, are ignored, so each balloon
        // lifts at most once.
        if (userEnteredPin.size < 3 && !userEnteredPin.contains(number)) {
            userEnteredPin.add(number)
            animateBalloon(view)

            if (userEnteredPin.size == 3) {
                checkPin()
            }
        }
    }

    /**
     * translationYBy is relative to the current translation, and each call moves the balloon up by
     * transitionDistance over 800 ms.
     */
    private fun animateBalloon(balloon: View) {
        balloon
            .animate()
            .setInterpolator(AccelerateDecelerateInterpolator())
            .translationYBy(-transitionDistance)
            .setDuration(800L)
    }

    private fun checkPin() {
        // List equality also checks order, so pin [3, 1, 5] fails against taps [1, 3, 5].
        if (userEnteredPin == pin) {
            dialogLayout?.strokeColor = ContextCompat.getColor(requireContext(), R.color.parent_gate_success_stroke)
            dialogLayout?.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.parent_gate_success_bg))
            // These coroutines run in the view lifecycle scope, so the delayed action and
            // dismissal are cancelled if the view is destroyed first.
            viewLifecycleOwner.lifecycleScope.launch {
                delay(800L)
                successAction?.invoke()
                dismiss()
            }
        } else {
            dialogLayout?.strokeColor = ContextCompat.getColor(requireContext(), R.color.parent_gate_fail_stroke)
            dialogLayout?.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.parent_gate_fail_bg))
            failIcon?.visibility = View.VISIBLE
            // A failed attempt only closes the dialog and never invokes successAction.
            viewLifecycleOwner.lifecycleScope.launch {
                delay(800)
                dismiss()
            }
        }
    }
}
