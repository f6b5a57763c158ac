package com.velneren.chat.ui.home

import android.view.Gravity
import androidx.transition.Fade
import androidx.transition.SidePropagation

/**
 * Fades list items in one after another, from top to bottom.
 */
class Stagger : Fade(Fade.IN) {
    init {
        propagation = SidePropagation().apply { setSide(Gravity.BOTTOM) }
    }
}
