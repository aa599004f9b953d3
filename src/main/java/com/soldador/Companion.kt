package com.soldador

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/** The app's shared state: its settings, the lock service's camera indicator and the toggle count. */
object Companion {

    private var settings = AppSettings(null)
    private var loaded = false
    private var indicatorState = 0
    private var toggleCount = 0

    fun getSettings(): AppSettings {
        return settings
    }

    fun isLoaded(): Boolean {
        return loaded
    }

    fun loadSettings(context: Context) {
        settings = AppSettings(context.getSharedPreferences("settings", Context.MODE_PRIVATE))
        loaded = true
    }

    // 1 while the lock service holds the camera, else 0
    fun getIndicatorState(): Int {
        return indicatorState
    }

    fun setIndicatorState(value: Int) {
        indicatorState = value
    }

    // The app's own permission
    fun hasPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
    }

    fun getToggleCount(): Int {
        return toggleCount
    }

    fun setToggleCount(value: Int) {
        toggleCount = value
    }
}
