package com.dorvinor.youtubesync.mirror

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

object SystemInsets {
    /**
     * Adds the system bars' size to the view's own padding on the sides whose bits are set in
     * [sides]: 1 left, 2 top, 4 right, 8 bottom.
     */
    fun apply(view: View, sides: Int) {
        val pad = intArrayOf(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom)
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val add = intArrayOf(bars.left, bars.top, bars.right, bars.bottom)
            val p = IntArray(4) { pad[it] + if (sides and (1 shl it) != 0) add[it] else 0 }
            v.setPadding(p[0], p[1], p[2], p[3])
            insets
        }
        ViewCompat.requestApplyInsets(view)
    }
}
