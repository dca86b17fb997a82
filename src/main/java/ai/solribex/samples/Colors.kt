package ai.solribex.samples

/** Dark panel background; also the text colour on lime pills. */
const val BACKGROUND = 0xFF101311.toInt()

/** Light text on dark panels. */
const val TEXT = 0xFFF1F4EE.toInt()

/** Grey for secondary text and idle tabs. */
const val MUTED = 0xFF8D968F.toInt()

/** Lime accent for selections, sliders and primary actions. */
const val ACCENT = 0xFFDDFF9A.toInt()
