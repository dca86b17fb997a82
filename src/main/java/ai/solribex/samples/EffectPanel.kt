/*
 * Builds a vertical effect-editing panel: a slider row, a horizontally scrolling row of choice
 * chips, and a bottom bar with five tabs plus a face-settings button. `group` picks the active tab
 * and `selected` holds one chip index per tab. `render()` rebuilds the chips and syncs the slider
 * from `state`. Every user edit replaces `state` through an EffectState method and then hands the
 * new value to `changed`. `saveUi` and `restoreUi` keep only tab, chip indices, scroll offset and
 * preset gender in a Bundle, so `state` itself must be supplied by the caller.
 */
package ai.solribex.samples

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * `effectResources` supplies the style and filter lists and the gender presets, and `changed`
 * receives each new `state` right after it is replaced.
 */
internal class EffectPanel(
    context: Context,
    initial: EffectState,
    private val effectResources: EffectResources,
    private val changed: (EffectState) -> Unit
) : LinearLayout(context) {
    /**
     * Readable from outside but only replaced inside the panel, by slider moves, chip clicks,
     * restore, preset, reset or the face-settings dialog.
     */
    var state = initial
        private set
    /**
     * Chooses which preset `currentDefaults` returns, so it decides what counts as adjusted and
     * what the restore action writes back.
     */
    var malePreset = false
        private set
    /**
     * Active tab, 0 to 4, used to index `selected`, `choices()` and `parameterKey()`.
     */
    private var group = 0
    // Selected choice per tab: skin, shape, style, filter, lipstick (0 = none)
    private val selected = intArrayOf(0, 0, 0, 0, 0)
    private val tabs = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
    private val options = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
    private val scroll = HorizontalScrollView(context).apply {
        isHorizontalScrollBarEnabled = false
        addView(options)
    }
    private val label = TextView(context); private val amount = TextView(context)
    private val slider = SeekBar(context); private val restore = TextView(context); private val sliderRow = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
    private val bottomBar = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
    private val settings = Button(context)
    /**
     * Set only while `render()` writes the slider progress, so the listener does not echo that
     * write back into `state`.
     */
    private var updating = false
    /**
     * When false, `render()` hides all three rows, dims the tabs and disables the slider.
     */
    private var available = true

    init {
        orientation = VERTICAL
        // indexOfFirst gives -1 when the state's style is not in the list, and coerceAtLeast(0)
        // then falls back to the first entry.
        selected[2] = effectResources.styles.indexOfFirst { it.key == state.style }.coerceAtLeast(0)
        selected[3] = effectResources.filters.indexOfFirst { it.key == state.filter }.coerceAtLeast(0)
        label.setTextColor(TEXT); label.textSize = 11f; label.maxLines = 1
        sliderRow.addView(label, LayoutParams(LayoutParams.WRAP_CONTENT, dp(28)).apply { rightMargin = dp(4) })
        slider.max = 100; slider.progressTintList = ColorStateList.valueOf(ACCENT); slider.thumbTintList = ColorStateList.valueOf(ACCENT); slider.setPadding(dp(8), 0, dp(8), 0)
        slider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seek: SeekBar, value: Int, fromUser: Boolean) {
                if (!updating && fromUser) {
                    // Progress 0..100 maps to a 0..1 value, e.g. 73 becomes 0.73 for the current
                    // parameter.
                    state = state.withValue(parameterKey(), value / 100f)
                    amount.text = display(value)
                    changed(state)
                }
            }
            override fun onStartTrackingTouch(seek: SeekBar) = Unit
            // Re-rendering after the drag ends refreshes chip outlines and restore visibility
            // without losing the chip row's scroll position.
            override fun onStopTrackingTouch(seek: SeekBar) = keepScroll()
        })
        sliderRow.addView(slider, LayoutParams(0, dp(30), 1f))
        amount.setTextColor(ACCENT); amount.textSize = 12f; amount.typeface = Typeface.MONOSPACE; amount.gravity = Gravity.CENTER_VERTICAL or Gravity.END
        sliderRow.addView(amount, LayoutParams(dp(30), dp(28)))
        restore.text = "恢复默认"; restore.textSize = 10f; restore.setTextColor(MUTED); restore.gravity = Gravity.CENTER; restore.setPadding(dp(6), 0, dp(2), 0)
        restore.setOnClickListener {
            // Writes back the active gender preset's default for just the current parameter.
            val key = parameterKey(); state = state.withValue(key, currentDefaults().value(key)); changed(state); keepScroll()
        }
        sliderRow.addView(restore, LayoutParams(LayoutParams.WRAP_CONTENT, dp(28)))
        addView(sliderRow, LayoutParams(LayoutParams.MATCH_PARENT, dp(32)))
        addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, dp(36)))
        listOf("美肤", "美型", "妆容", "滤镜", "口红").forEachIndexed { index, tabName ->
            val tab = text(tabName, 13).apply { gravity = Gravity.CENTER; setOnClickListener { if (group != index) { group = index; render(); revealSelected(false) } } }
            tabs.addView(tab, LayoutParams(0, dp(32), 1f))
        }
        bottomBar.addView(tabs, LayoutParams(0, dp(32), 1f))
        settings.text = "人脸设置"; settings.textSize = 10f; settings.isAllCaps = false; settings.setTextColor(ACCENT); settings.setPadding(dp(8), 0, dp(8), 0)
        // Minimum sizes are zeroed so the button can shrink to its 24dp layout height.
        settings.minWidth = 0; settings.minimumWidth = 0; settings.minHeight = 0; settings.minimumHeight = 0; settings.background = rounded(0x802B332D.toInt())
        settings.contentDescription = "多人脸与处理预算设置"
        settings.setOnClickListener { trackingSettings() }
        bottomBar.addView(settings, LayoutParams(LayoutParams.WRAP_CONTENT, dp(24)).apply { leftMargin = dp(6) })
        addView(bottomBar, LayoutParams(LayoutParams.MATCH_PARENT, dp(34)))
        render()
    }

    private fun currentDefaults() = effectResources.preset(malePreset)

    fun setAvailable(value: Boolean) { available = value; render() }

    fun applyGenderPreset(male: Boolean) {
        malePreset = male
        // Takes every effect value from the preset but carries over the face count and frame
        // budget from the old state.
        state = effectResources.preset(male).withTracking(state.maxFaces, state.frameBudgetMs)
        selected[2] = effectResources.styles.indexOfFirst { it.key == state.style }.coerceAtLeast(0)
        selected[3] = effectResources.filters.indexOfFirst { it.key == state.filter }.coerceAtLeast(0)
        // Tab 4 lists a none entry first, so lipstick indices are shifted by one; a lipstick not
        // found gives -1 + 1 = 0, the none entry.
        selected[4] = EffectCatalog.lipsticks.indexOfFirst { it.key == state.lipstick } + 1
        changed(state); render(); revealSelected(false)
    }

    fun reset() {
        state = currentDefaults()
        // Skin and shape chips go back to their first entries, and the other tabs are re-derived
        // from the preset below.
        selected.fill(0)
        selected[2] = effectResources.styles.indexOfFirst { it.key == state.style }.coerceAtLeast(0)
        selected[3] = effectResources.filters.indexOfFirst { it.key == state.filter }.coerceAtLeast(0)
        selected[4] = EffectCatalog.lipsticks.indexOfFirst { it.key == state.lipstick } + 1
        changed(state)
        render()
        revealSelected(false)
    }

    fun saveUi(out: Bundle) {
        out.putInt("effectTab", group)
        out.putIntArray("effectSelected", selected)
        out.putInt("effectScroll", scroll.scrollX)
        out.putBoolean("effectMalePreset", malePreset)
    }

    fun restoreUi(saved: Bundle?) {
        malePreset = saved?.getBoolean("effectMalePreset", false) ?: false
        group = saved?.getInt("effectTab", 0)?.coerceIn(0, 4) ?: 0
        // Arrays of 4 or 5 entries are copied from the start of `selected`, so a 4-entry array
        // leaves the lipstick index as it was.
        saved?.getIntArray("effectSelected")
            ?.takeIf { it.size == 4 || it.size == 5 }
            ?.copyInto(selected)
        // Restored indices are clamped to the current catalog sizes so the lookups in parameterKey
        // cannot go out of range.
        selected[0] = selected[0].coerceIn(0, EffectCatalog.skin.lastIndex)
        selected[1] = selected[1].coerceIn(0, EffectCatalog.shape.lastIndex)
        // Style and filter indices come from `state`, not from the bundle.
        selected[2] = effectResources.styles.indexOfFirst { it.key == state.style }.coerceAtLeast(0)
        selected[3] = effectResources.filters.indexOfFirst { it.key == state.filter }.coerceAtLeast(0)
        render()
        // Posted so the offset is applied after the rebuilt chips have been laid out and have
        // widths.
        scroll.post { scroll.scrollTo(saved?.getInt("effectScroll", 0) ?: 0, 0) }
    }

    private fun keepScroll() {
        // render() removes and re-adds every chip, so the offset is saved first and reapplied
        // after layout.
        val value = scroll.scrollX; render(); scroll.post { scroll.scrollTo(value, 0) }
    }

    /**
     * Returns whether the post was queued. The scroll target centres the chip: left 200, width 60
     * and viewport 300 give 200 + 30 - 150 = 80, and negative values are clamped to 0.
     */
    private fun revealSelected(smooth: Boolean): Boolean = scroll.post {
        val item = options.getChildAt(selected[group]) ?: return@post
        val x = (item.left + item.width / 2 - scroll.width / 2).coerceAtLeast(0)
        if (smooth) scroll.smoothScrollTo(x, 0) else scroll.scrollTo(x, 0)
    }

    /**
     * The 0.005 tolerance is half of one slider step of 0.01.
     */
    private fun adjusted(key: String?): Boolean = key != null &&
        abs(state.value(key) - currentDefaults().value(key)) > 0.005f

    /**
     * Parameters whose neutral value is 0.5 are shown as a signed offset from the middle.
     */
    private fun bidirectional(key: String?): Boolean = EffectCatalog.parameters
        .firstOrNull { it.key == key }?.neutral == 0.5f

    /**
     * With a signed parameter, progress 62 shows "+12", 50 shows "0" and 30 shows "-20".
     */
    private fun display(value: Int) = if (bidirectional(parameterKey())) {
        (value - 50).let { if (it > 0) "+$it" else it.toString() }
    } else {
        value.toString()
    }

    private fun choices(): List<EffectChoice> = when (group) {
        0 -> EffectCatalog.skin.map { EffectChoice(it.key, it.name) }
        1 -> EffectCatalog.shape.map { EffectChoice(it.key, it.name) }
        2 -> effectResources.styles
        3 -> effectResources.filters
        else -> listOf(EffectChoice(null, "无")) +
            EffectCatalog.lipsticks.map { EffectChoice(it.key, it.name) }
    }

    /**
     * The lipstick key embeds the current lipstick key, with an empty suffix when none is chosen.
     */
    private fun parameterKey() = when (group) {
        0 -> EffectCatalog.skin[selected[0]].key
        1 -> EffectCatalog.shape[selected[1]].key
        2 -> "makeup"
        3 -> "filterIntensity"
        else -> "lipstick:${state.lipstick ?: ""}"
    }

    private fun render() {
        // Filter and lipstick indices are always re-derived from `state`, while the style index
        // keeps whatever was last set.
        selected[3] = effectResources.filters.indexOfFirst { it.key == state.filter }.coerceAtLeast(0)
        selected[4] = EffectCatalog.lipsticks.indexOfFirst { it.key == state.lipstick } + 1
        for (index in 0 until tabs.childCount) {
            val item = tabs.getChildAt(index) as TextView
            item.setTextColor(if (group == index) ACCENT else MUTED)
            item.setTypeface(null, if (group == index) Typeface.BOLD else Typeface.NORMAL)
            item.alpha = if (available) 1f else 0.4f
        }
        options.removeAllViews()
        val items = choices()
        items.forEachIndexed { index, item ->
            val active = index == selected[group]
            // Outlines and the adjusted description apply only to skin and shape chips, the tabs
            // that have per-item parameters.
            val modified = group < 2 && adjusted(item.key)
            val view = text(item.name, 11).apply {
                gravity = Gravity.CENTER
                minWidth = dp(48)
                setPadding(dp(11), 0, dp(11), 0)
                setTextColor(if (active) BACKGROUND else TEXT)
                background = rounded(if (active) ACCENT else 0x7A262D28)
                if (modified && !active) {
                    (background as GradientDrawable).setStroke(dp(1), ACCENT)
                }
                contentDescription = if (modified) item.name + "，已调整" else item.name
                setOnClickListener {
                    // Re-clicking the active skin or shape chip is ignored, but on tabs 2 to 4 it
                    // reapplies the choice and calls `changed` again.
                    if (index == selected[group] && group < 2) return@setOnClickListener
                    selected[group] = index
                    if (group == 2) { state = state.selectStyle(item); changed(state) }
                    if (group == 3) { state = state.withFilter(item.key); changed(state) }
                    if (group == 4) { state = state.withLipstick(item.key); changed(state) }
                    keepScroll(); revealSelected(true)
                }
            }
            options.addView(view, LayoutParams(LayoutParams.WRAP_CONTENT, dp(28)).apply { setMargins(dp(2), 0, dp(2), 0) })
        }
        val key = parameterKey()
        label.text = when (group) {
            2 -> "妆容浓度"
            3 -> "滤镜"
            4 -> "口红"
            else -> items[selected[group]].name
        }
        slider.contentDescription = "${label.text}强度"
        // Brackets the programmatic progress write, which fires onProgressChanged with fromUser
        // false.
        updating = true
        // A stored value of 0.37 becomes progress 37.
        slider.progress = (state.value(key) * 100).roundToInt()
        updating = false
        amount.text = display(slider.progress)
        // On tabs 2 to 4 the slider is disabled when the selected choice has a null key, such as
        // the none lipstick.
        slider.isEnabled = available && (group < 2 || items.getOrNull(selected[group])?.key != null)
        scroll.visibility = if (available) VISIBLE else GONE
        sliderRow.visibility = scroll.visibility
        bottomBar.visibility = scroll.visibility
        // The restore action shows only for skin or shape when the value differs from the preset
        // by more than the tolerance.
        restore.visibility = if (available && group < 2 && adjusted(key)) VISIBLE else GONE
        restore.contentDescription = "${label.text}恢复默认"
    }

    private fun trackingSettings() {
        val body = LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(dp(22), dp(8), dp(22), 0)
        }
        body.addView(text("最多处理人脸", 13))
        val faces = Spinner(context)
        faces.adapter = ArrayAdapter(faces.context, android.R.layout.simple_spinner_dropdown_item, arrayOf("1 人", "2 人", "3 人", "4 人"))
        // maxFaces 1 to 4 maps to spinner positions 0 to 3.
        faces.setSelection(state.maxFaces - 1)
        body.addView(faces)
        body.addView(text("多人脸处理预算", 13))
        val budgets = floatArrayOf(16.67f, 33.33f, 66.67f, 0f)
        val budget = Spinner(context)
        budget.adapter = ArrayAdapter(budget.context, android.R.layout.simple_spinner_dropdown_item, arrayOf("16.7 ms", "33.3 ms", "66.7 ms", "不限制"))
        // Picks the nearest listed budget, e.g. 30 ms selects 33.33 at index 1, and 0 selects the
        // last, unlimited entry.
        budget.setSelection(budgets.indices.minBy { abs(budgets[it] - state.frameBudgetMs) })
        body.addView(budget)
        AlertDialog.Builder(context)
            .setTitle("人脸设置")
            .setView(body)
            .setPositiveButton("应用") { _, _ ->
                state = state.withTracking(faces.selectedItemPosition + 1, budgets[budget.selectedItemPosition])
                changed(state); render()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun text(value: String, size: Int) = TextView(context).apply { text = value; textSize = size.toFloat(); setTextColor(TEXT) }

    /**
     * Converts dp to pixels, e.g. 28dp at density 2.75 rounds 77.0 to 77 px.
     */
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).roundToInt()

    /**
     * Chip and button background filled with the given colour and a fixed 18dp corner radius.
     */
    private fun rounded(color: Int) = GradientDrawable().apply { setColor(color); cornerRadius = dp(18).toFloat() }
}
