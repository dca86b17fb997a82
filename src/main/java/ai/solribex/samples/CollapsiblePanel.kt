package ai.solribex.samples

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.transition.TransitionManager
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import kotlin.math.roundToInt

/**
 * The bottom sheet under the preview: a grab handle above [content]. Collapsing hides the content
 * and keeps the handle; [onToggle] runs whenever the state changes.
 */
class CollapsiblePanel(context: Context, private val onToggle: () -> Unit) : LinearLayout(context) {
    /** Where the sheet's views go. */
    val content = LinearLayout(context).apply { orientation = VERTICAL }

    var collapsed = false
        private set

    init {
        orientation = VERTICAL
        setPadding(dp(12), dp(6), dp(12), dp(8))
        background = GradientDrawable().apply {
            setColor(0xE6101311.toInt())
            cornerRadii = FloatArray(8) { if (it < 4) dp(18).toFloat() else 0f }
        }
        addView(View(context).apply {
            background = GradientDrawable().apply { setColor(MUTED); cornerRadius = dp(2).toFloat() }
        }, LayoutParams(dp(36), dp(4)).apply { gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = dp(6) })
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun collapse(collapsed: Boolean, animate: Boolean = true) {
        if (collapsed == this.collapsed) return
        this.collapsed = collapsed
        if (animate) TransitionManager.beginDelayedTransition(this)
        content.visibility = if (collapsed) GONE else VISIBLE
        onToggle()
    }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()
}
