/*
 * Reads every setting once, when the object is built, from the given preferences, and falls back
 * to the default when the preferences or the key is missing. Only the active flag can change
 * afterwards. setActive updates both the field and storage. Other values stay as loaded, so edits
 * in storage appear only in a new instance, such as the one Companion.loadSettings builds.
 */
package com.soldador

import android.content.SharedPreferences
import android.graphics.Color

/**
 * The app's settings as stored in the SharedPreferences named "settings". Without preferences it
 * holds the defaults.
 */
class AppSettings(private val preferences: SharedPreferences?) {

    /**
     * A var, unlike the other fields, so that setActive can update the value kept in memory.
     */
    private var active = preferences?.getBoolean("active", false) ?: false
    private val backgroundImage = preferences?.getString("backgroundImage", "") ?: ""
    private val widgetColor = preferences?.getInt("widgetColor", Color.BLACK) ?: Color.BLACK
    private val statusBarStyle = preferences?.getInt("statusBarStyle", 0) ?: 0
    private val indicatorMode = preferences?.getInt("indicatorMode", 1) ?: 1
    private val readyMode = preferences?.getInt("readyMode", 0) ?: 0
    private val name = preferences?.getString("name", "") ?: ""
    private val folderName = preferences?.getString("folderName", "") ?: ""

    fun isActive(): Boolean {
        return active
    }

    // Stored at once, since the widget reloads the settings right after a toggle.
    fun setActive(value: Boolean) {
        active = value
        // commit writes synchronously, unlike apply. With null preferences only the field changes.
        preferences?.edit()?.putBoolean("active", value)?.commit()
    }

    fun getBackgroundImage(): String {
        return backgroundImage
    }

    // Alpha, red, green, blue
    fun getWidgetColor(): IntArray {
        // With the default Color.BLACK (0xFF000000) this gives [255, 0, 0, 0].
        return intArrayOf(
            Color.alpha(widgetColor),
            Color.red(widgetColor),
            Color.green(widgetColor),
            Color.blue(widgetColor)
        )
    }

    fun getStatusBarStyle(): Int {
        return statusBarStyle
    }

    fun getIndicatorMode(): Int {
        return indicatorMode
    }

    fun getReadyMode(): Int {
        return readyMode
    }

    fun getName(): String {
        return name
    }

    fun getFolderName(): String {
        return folderName
    }
}
