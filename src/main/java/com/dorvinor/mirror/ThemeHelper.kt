/*
 * Holds a shared palette and factories that build themed Android views in code. Buttons, text
 * fields, labels, cards, dots and headings all draw on the color constants and the dp converter.
 * rounded supplies the GradientDrawable backgrounds most factories use, and label is the base that
 * sectionTitle and textLink extend. CenteredColumnLayout caps a column's width while measuring,
 * and styleDialog restyles AlertDialog buttons after the dialog has its buttons. Host helpers
 * derive an address string from a fixed URL.
 */
package com.dorvinor.mirror

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.text.InputType
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorvinor.youtubesync.mirror.SystemInsets

object ThemeHelper {
    /**
     * Colors are ARGB ints written as negative hex literals so they fit in Int. GOOD has the same
     * value as ACCENT.
     */
    const val GROUND = -0xefedea
    const val PANEL = -0xe9e6e1
    const val BORDER = -0xd4d2cf
    const val TEXT = -0xb0d14
    const val MUTED = -0x5d616b
    const val SOFT = -0x2d313b
    const val ACCENT = -0x4ddc
    const val GOOD = -0x4ddc
    const val ALERT = -0x78e8f

    /**
     * Parses a fixed URL and returns its host, adding ":port" only for a non-default port. A port
     * of -1 (absent), 80 or 443 is dropped, while 8443 gives "host:8443". If parsing throws or
     * yields no host, the fixed fallback host string is returned.
     */
    fun getServerHost(): String {
        return try {
            val uri = Uri.parse("https://vendor.example")
            val h = uri.host ?: "vendor.example"
            val p = uri.port
            if (p == -1 || p == 80 || p == 443) h else "$h:$p"
        } catch (t: Throwable) {
            "vendor.example"
        }
    }

    /**
     * When the server host is the default fallback host, a fixed car host is returned instead; any
     * other host passes through unchanged.
     */
    fun getCarAddress(): String {
        val host = getServerHost()
        return if (host == "vendor.example") "car.vendor.example" else host
    }

    // True for screens whose smallest width is at least 600dp.
    fun isLargeScreen(context: Context): Boolean =
        context.resources.configuration.smallestScreenWidthDp >= 600

    // Applies the system bar insets to the view on the given sides via SystemInsets.
    fun applyInsets(view: View, sides: Int = 7) {
        SystemInsets.apply(view, sides)
    }

    /**
     * LinearLayout whose width is clamped to maxWidthDp during measuring; it can be set before or
     * after creation and applies on the next measure.
     */
    class CenteredColumnLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
        var maxWidthDp: Int = 480

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val maxPx = dp(context, maxWidthDp)
            val totalWidth = View.MeasureSpec.getSize(widthMeasureSpec)
            // The cap applies only when the parent offers more than it. At density 2.0 the default
            // 480dp is 960px: offered 1200px, the column is measured at exactly 960; offered
            // 800px, the spec passes unchanged. A maxWidthDp of 0 or less disables the cap.
            val newWidthSpec = if (totalWidth > maxPx && maxPx > 0) {
                View.MeasureSpec.makeMeasureSpec(maxPx, View.MeasureSpec.EXACTLY)
            } else {
                widthMeasureSpec
            }
            super.onMeasure(newWidthSpec, heightMeasureSpec)
        }
    }

    // Vertical column that fills its parent, centered horizontally, with its width capped at maxWidthDp.
    fun centeredColumn(context: Context, maxWidthDp: Int = 480): CenteredColumnLayout {
        return CenteredColumnLayout(context).apply {
            this.maxWidthDp = maxWidthDp
            orientation = LinearLayout.VERTICAL
            // These are FrameLayout params, so the horizontal centering takes effect only when the
            // column is added to a FrameLayout.
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER_HORIZONTAL
            )
        }
    }

    /**
     * Converts dp to pixels for the display density and truncates toward zero. Example: 1dp at
     * density 1.5 gives 1.5, which becomes 1px.
     */
    fun dp(context: Context, value: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat(),
            context.resources.displayMetrics
        ).toInt()
    }

    /**
     * Radius and stroke width are in dp; a border is drawn only when strokeColor is given.
     */
    fun rounded(context: Context, fill: Int, radiusDp: Int = 12, strokeColor: Int? = null, strokeWidthDp: Int = 1): GradientDrawable {
        return GradientDrawable().apply {
            cornerRadius = dp(context, radiusDp).toFloat()
            setColor(fill)
            if (strokeColor != null) {
                setStroke(dp(context, strokeWidthDp), strokeColor)
            }
        }
    }

    /**
     * accent takes precedence over primary. Either gives a filled background with GROUND text;
     * otherwise the button is outlined and transparent with TEXT.
     */
    fun button(
        context: Context,
        text: String,
        primary: Boolean = true,
        accent: Boolean = false,
        onClick: () -> Unit
    ): Button {
        return Button(context).apply {
            this.text = text
            isAllCaps = false
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
            // Removing the state list animator drops the default press elevation animation.
            stateListAnimator = null
            // Both TextView.minHeight and View.minimumHeight are set, because either one can hold
            // the height below 48dp.
            minHeight = dp(context, 48)
            minimumHeight = dp(context, 48)
            setTextColor(if (accent || primary) GROUND else TEXT)
            val bg = when {
                accent -> rounded(context, ACCENT, 8)
                primary -> rounded(context, TEXT, 8)
                else -> rounded(context, Color.TRANSPARENT, 8, strokeColor = BORDER, strokeWidthDp = 1)
            }
            // The ripple is a dark overlay on filled buttons and a light one on outlined buttons.
            // The mask is null, so the ripple is clipped by the rounded content drawable.
            background = RippleDrawable(
                ColorStateList.valueOf(if (primary || accent) 0x33000000 else 0x22FFFFFF),
                bg,
                null
            )
            setOnClickListener { onClick() }
        }
    }

    fun field(context: Context, hintText: String, type: Int = InputType.TYPE_CLASS_TEXT): EditText {
        return EditText(context).apply {
            hint = hintText
            setHintTextColor(MUTED)
            setTextColor(TEXT)
            textSize = 15f
            inputType = type
            setSingleLine()
            // Translucent white fill with a BORDER outline, matching the outlined button style.
            background = rounded(context, 0x0CFFFFFF, 8, strokeColor = BORDER, strokeWidthDp = 1)
            setPadding(dp(context, 14), 0, dp(context, 14), 0)
            minHeight = dp(context, 48)
            minimumHeight = dp(context, 48)
        }
    }

    fun label(
        context: Context,
        text: String,
        sizeSp: Float = 15f,
        color: Int = TEXT,
        bold: Boolean = false
    ): TextView {
        return TextView(context).apply {
            this.text = text
            textSize = sizeSp
            setTextColor(color)
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }
    }

    fun card(context: Context): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = rounded(context, PANEL, 14, strokeColor = BORDER, strokeWidthDp = 1)
            // Large screens get slightly less padding: 14dp versus 16dp.
            val pad = dp(context, if (isLargeScreen(context)) 14 else 16)
            setPadding(pad, pad, pad, pad)
        }
    }

    fun dot(context: Context, color: Int, sizeDp: Int = 10): View {
        return View(context).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(color)
            }
            // The params are LinearLayout ones with vertical centering and a 12dp right gap, for
            // use at the start of a horizontal row.
            layoutParams = LinearLayout.LayoutParams(dp(context, sizeDp), dp(context, sizeDp)).apply {
                gravity = Gravity.CENTER_VERTICAL
                rightMargin = dp(context, 12)
            }
        }
    }

    // Small bold uppercase caption used as a section heading.
    fun sectionTitle(context: Context, title: String): TextView {
        // Builds on label with 12sp, MUTED, bold text and wider letter spacing; the top padding is
        // larger than the bottom to separate sections.
        return label(context, title.uppercase(), 12f, MUTED, true).apply {
            letterSpacing = 0.08f
            setPadding(dp(context, 4), dp(context, 16), 0, dp(context, 8))
        }
    }

    // Clickable text styled as a link (no border, no fill) with a 48dp minimum touch height.
    fun textLink(
        context: Context,
        text: String,
        color: Int = ACCENT,
        sizeSp: Float = 14f,
        bold: Boolean = true,
        onClick: () -> Unit
    ): TextView {
        // Reuses label, then adds centering, padding and a click listener. The 12dp vertical
        // padding plus the minimum height keep the touch target at 48dp or more.
        return label(context, text, sizeSp, color, bold).apply {
            gravity = Gravity.CENTER
            minHeight = dp(context, 48)
            minimumHeight = dp(context, 48)
            setPadding(dp(context, 8), dp(context, 12), dp(context, 8), dp(context, 12))
            setOnClickListener { onClick() }
        }
    }

    // Apply a plain readable style to the stock AlertDialog buttons.
    fun styleDialog(dialog: androidx.appcompat.app.AlertDialog, destructive: Boolean = false) {
        val ctx = dialog.context
        // getButton returns null until the dialog has been shown, so this must run after show().
        // The safe calls skip any button the dialog does not have.
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE)?.apply {
            setTextColor(if (destructive) ALERT else ACCENT)
            minHeight = dp(ctx, 48)
            minimumHeight = dp(ctx, 48)
        }
        // Negative and neutral buttons share the same soft color and 48dp minimum height; only the
        // positive button changes color with destructive.
        for (which in intArrayOf(
            androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE,
            androidx.appcompat.app.AlertDialog.BUTTON_NEUTRAL
        )) {
            dialog.getButton(which)?.apply {
                setTextColor(SOFT)
                minHeight = dp(ctx, 48)
                minimumHeight = dp(ctx, 48)
            }
        }
    }
}
