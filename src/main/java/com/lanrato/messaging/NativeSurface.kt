/*
 * Builds native Android views and drawables in code, converting dp sizes with the display density.
 * rounded supplies a filled rounded shape, and label supplies a styled text view. action assembles
 * a shadowless button whose text, fill and stroke colors change with the enabled and focused
 * states. Its background is wrapped in a ripple and a vertical inset.
 */
package com.lanrato.messaging

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.widget.Button
import android.widget.TextView
import kotlin.math.roundToInt

object NativeSurface {
    /**
     * For example, 48 dp at density 2.75 gives 132 px after rounding.
     */
    fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density).roundToInt()

    fun rounded(context: Context, color: Int, radius: Int, stroke: Int? = null) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(context, radius).toFloat()
        // The stroke width is always 1 dp; the stroke argument only supplies its color and decides
        // whether it is drawn.
        if (stroke != null) setStroke(dp(context, 1), stroke)
    }

    fun label(context: Context, size: Float, color: Int, weight: Int = Typeface.NORMAL) = TextView(context).apply {
        textSize = size
        typeface = Typeface.create("sans-serif", weight)
        setTextColor(color)
    }

    fun action(context: Context, label: Int) = Button(context).apply {
        isAllCaps = false
        setText(label)
        textSize = 14f
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        gravity = Gravity.CENTER
        minimumHeight = dp(context, 48)
        minHeight = dp(context, 48)
        minimumWidth = 0
        minWidth = 0
        stateListAnimator = null
        setPaddingRelative(dp(context, 14), dp(context, 8), dp(context, 14), dp(context, 8))
        val focused = intArrayOf(android.R.attr.state_focused)
        val none = intArrayOf()
        val rest = context.getColor(R.color.native_accent)
        val content = context.getColor(R.color.native_accent_ink)
        // A ColorStateList uses its first matching entry, so the disabled entry must come before
        // focused and the empty catch-all must come last.
        setTextColor(ColorStateList(
            arrayOf(intArrayOf(-android.R.attr.state_enabled), focused, none),
            intArrayOf(context.getColor(R.color.native_muted), content, content)
        )
        )
        // Clearing the tint keeps the theme from recoloring the custom background.
        backgroundTintList = null
        val ripple = ColorStateList.valueOf(Color.argb(42, Color.red(content), Color.green(content), Color.blue(content)))
        val surface = rounded(context, rest, 10).apply {
            setColor(ColorStateList(
                arrayOf(intArrayOf(-android.R.attr.state_enabled), focused, none),
                intArrayOf(context.getColor(R.color.native_tint), context.getColor(R.color.native_accent_focused), rest)
            ))
            setStroke(dp(context, 1), ColorStateList(
                arrayOf(intArrayOf(-android.R.attr.state_enabled), focused, none),
                intArrayOf(context.getColor(R.color.native_border), context.getColor(R.color.native_ink), rest)
            ))
        }
        // The 4 dp top and bottom insets keep the 48 dp minimum touch height while the visible
        // shape is drawn 8 dp shorter.
        background = InsetDrawable(RippleDrawable(ripple, surface, null), 0, dp(context, 4), 0, dp(context, 4))
    }
}
