/*
 * A started, never bound service that stays in the foreground with a notification whose content
 * view is the widget's shared status bar views. Each start command first records the instance in
 * the companion's static fields. It then either builds the shared views and posts the
 * notification, or re-posts it. Finally it acts on the first set extra of five, checked in a fixed
 * order: stop, open the camera, release it, or open one of two settings screens. Camera steps set
 * the shared indicator state and force a redraw so the notification shows it. The static refresh
 * and applyChanges redraw through whichever instance is running.
 */
package com.soldador

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.hardware.Camera
import android.net.Uri
import android.os.IBinder
import android.provider.Settings

/**
 * The lock service. It shows the widget's status bar views as its foreground notification, holds
 * the camera on request and opens the permission screens.
 */
@Suppress("DEPRECATION")
class OnLock_Service : Service() {

    companion object {

        /**
         * Static, so these outlive any instance. service is non-null only between a start command
         * and onDestroy.
         */
        private var running = false
        private var changed = false
        private var paused = false
        private var service: OnLock_Service? = null

        fun isRunning(): Boolean {
            return running
        }

        fun setChanged(value: Boolean) {
            changed = value
        }

        fun setPaused(value: Boolean) {
            paused = value
        }

        // Redraws this provider's widgets and the status bar views, then re-posts the notification.
        fun refresh(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            ClockWidgetProvider.updateWidgets(
                context,
                manager,
                manager.getAppWidgetIds(ComponentName(context, ClockWidgetProvider::class.java))
            )
            service?.showNotification()
        }

        /**
         * changed is cleared even when no instance runs, so that pending change then causes no
         * refresh.
         */
        fun applyChanges() {
            if (changed) {
                changed = false
                service?.let { refresh(it) }
            }
        }
    }

    private var camera: Camera? = null

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        service = this
        running = true
        // When the shared views are null, refresh builds them and then posts the notification.
        // Otherwise the existing views are re-posted, so startForeground runs on every start.
        if (ClockWidgetProvider.getSharedViews() == null) refresh(this) else showNotification()
        // A start with no extras only keeps the notification. START_STICKY asks the system to
        // recreate the service after it is killed.
        val extras = intent?.extras ?: return START_STICKY
        if (extras.getBoolean("isend")) {
            stopSelf()
        } else if (extras.getBoolean("bCamera")) {
            // The camera is opened only once. A repeated bCamera start keeps the held camera and
            // just redraws.
            if (camera == null) camera = Camera.open()
            com.soldador.Companion.setIndicatorState(1)
            redraw()
        } else if (extras.getBoolean("bEndCamera")) {
            releaseCamera()
            redraw()
        } else if (extras.getBoolean("bPermission")) {
            openScreen(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
        } else if (extras.getBoolean("bPermission2")) {
            openScreen(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        }
        return START_STICKY
    }

    override fun onDestroy() {
        releaseCamera()
        running = false
        service = null
        super.onDestroy()
    }

    private fun showNotification() {
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel("lock", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, "lock")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setCustomContentView(ClockWidgetProvider.getSharedViews())
            .build()
        // Each call uses id 1, so each call replaces the previous notification.
        startForeground(1, notification)
    }

    private fun redraw() {
        ClockWidgetProvider.setNeedsRedraw(true)
        refresh(this)
    }

    private fun releaseCamera() {
        camera?.release()
        camera = null
        // Resetting here means both onDestroy and bEndCamera leave the indicator at 0.
        com.soldador.Companion.setIndicatorState(0)
    }

    /**
     * The package: URI points the settings screen at this app. NEW_TASK is required to start an
     * activity from a service context.
     */
    private fun openScreen(action: String) {
        startActivity(
            Intent(action, Uri.parse("package:$packageName")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
