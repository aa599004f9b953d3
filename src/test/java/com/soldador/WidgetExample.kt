/*
 * Runs the widget flow end to end under Robolectric and prints the outcome instead of asserting
 * it. Two widgets are placed with the overlay and camera permissions granted, and an update
 * broadcast is sent. Robolectric only records start requests, so every service and activity the
 * app asks for is then started by hand. A tap on the first widget's background follows, drained
 * the same way. Last, it prints each widget's mark, colour and button drawable, the active flag,
 * whether the lock service runs, and the status bar layout.
 */
package com.soldador

import android.Manifest
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** The launcher's part: places two widgets, updates them, and taps one. Run: mvn -B test -Dtest=WidgetExample */
@RunWith(RobolectricTestRunner::class)
class WidgetExample {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val host = shadowOf(AppWidgetManager.getInstance(app))

    // Starts the services and activities that the app asked for.
    private fun startRequested() {
        // Both queues are drained together, and the loop ends only when both are empty, since
        // starting one can queue the other.
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val service = shadowOf(app).nextStartedService
            val activity = shadowOf(app).nextStartedActivity
            if (service == null && activity == null) return
            // Each started intent gets a new controller, so onCreate runs again for every start.
            if (service != null) Robolectric.buildService(OnLock_Service::class.java, service).create().startCommand(0, 1)
            // Only intents with a component are started, and always as soldador. Action-only
            // intents, such as settings screens, are skipped.
            if (activity?.component != null) Robolectric.buildActivity(soldador::class.java, activity).setup()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun name(view: View?): String {
        // Reads the resource the background was inflated from. A value of 0 means no background,
        // or one not built from a resource.
        val id = view?.background?.let { shadowOf(it).createdFromResId } ?: 0
        return if (id == 0) "none" else app.resources.getResourceEntryName(id)
    }

    @Test
    fun run() {
        val ids = host.createWidgets(ClockWidgetProvider::class.java, R.layout.hellowidget_layout1, 2)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        app.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(ComponentName(app, ClockWidgetProvider::class.java))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        )
        startRequested()
        host.getViewFor(ids[0]).findViewById<View>(R.id.widgetlayout)!!.performClick()
        startRequested()
        for (id in ids) {
            val view = host.getViewFor(id)
            // Prints 0 when the background is not a plain colour.
            val colour = (view.background as? ColorDrawable)?.color ?: 0
            println(
                "widget $id: mark ${name(view.findViewById(R.id.widgetlayoutbg))}, colour #%08X, button %s"
                    .format(colour, name(view.findViewById(R.id.mybutton)))
            )
        }
        println("active: ${Companion.getSettings().isActive()}, lock service running: ${OnLock_Service.isRunning()}")
        val status = ClockWidgetProvider.getSharedViews()
        println("status bar: ${status?.let { app.resources.getResourceEntryName(it.layoutId) }}")
    }
}
