package com.soldador

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.provider.Settings

/** The main activity that the widget opens: it asks for what is missing, else refreshes the widgets. */
class soldador : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!Companion.isLoaded()) {
            Companion.loadSettings(this)
        }
        if (!Settings.canDrawOverlays(this)) {
            ClockWidgetProvider.requestPermission(this, true)
        } else if (!Companion.hasPermission(this)) {
            ClockWidgetProvider.requestSecondPermission(this, true)
        } else {
            ClockWidgetProvider.refreshWidgetState(this, AppWidgetManager.getInstance(this))
        }
        finish()
    }
}
