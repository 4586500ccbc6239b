/*
 * Context extensions that the code-built screens use to turn dp into pixels, make rounded colour
 * backgrounds and styled text views, together with a palette interface whose colour getters all
 * switch on one isDarkTheme flag.
 */
package `in`.co.selvonex.app.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.widget.TextView

// The view builders that the screens made in code share.

internal fun Context.dp(v: Int) = (v * resources.displayMetrics.density).toInt()

/**
 * Colours go through Color.parseColor, so a malformed hex string throws IllegalArgumentException;
 * a border is drawn only when strokeHex is given.
 */
internal fun Context.box(bgHex: String, radiusDp: Int = 12, strokeHex: String? = null, strokeWidthDp: Int = 1): GradientDrawable {
    val gd = GradientDrawable()
    gd.cornerRadius = dp(radiusDp).toFloat()
    gd.setColor(Color.parseColor(bgHex))
    if (strokeHex != null) gd.setStroke(dp(strokeWidthDp), Color.parseColor(strokeHex))
    return gd
}

internal fun Context.text(s: String, size: Float, colorHex: String, bold: Boolean = false) = TextView(this).apply {
    text = s
    // The textSize setter takes scaled pixels, so size is in sp.
    textSize = size
    setTextColor(Color.parseColor(colorHex))
    if (bold) setTypeface(null, Typeface.BOLD)
}

/** ProfileSetupActivity's dark/light palette, for the screens that take it from EXTRA_IS_DARK_THEME or the is_dark_theme pref. */
interface ThemePalette {
    /**
     * Implementers supply only this flag, and each colour below is a getter, so it changes as soon
     * as the flag does.
     */
    val isDarkTheme: Boolean
    val colorBg get() = if (isDarkTheme) "#090D16" else "#F8FAFC"
    val colorSurface get() = if (isDarkTheme) "#0F172A" else "#FFFFFF"
    val colorCard get() = if (isDarkTheme) "#111827" else "#FFFFFF"
    val colorCardElevated get() = if (isDarkTheme) "#1E293B" else "#F1F5F9"
    val colorBorder get() = if (isDarkTheme) "#1E293B" else "#E2E8F0"
    val colorTextPrimary get() = if (isDarkTheme) "#FFFFFF" else "#0F172A"
    val colorTextSecondary get() = if (isDarkTheme) "#94A3B8" else "#64748B"
}
