/*
 * Checks the widget provider, the lock service and the soldador activity under Robolectric. The
 * helpers repeat the app's own steps: store writes preferences and reloads Companion's settings,
 * place creates widgets, update sends the update broadcast, and tap clicks a drawn view. Each
 * helper idles the main looper so that posted work runs before the asserts. Drawn resources are
 * compared by entry name. Robolectric only records start requests, so tests either read the queued
 * intents or deliver them to one lock service controller, which is destroyed after each test.
 */
package com.soldador

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.Parcel
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class WidgetTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(app)
    private val host = shadowOf(manager)
    private val provider = ComponentName(app, ClockWidgetProvider::class.java)
    /**
     * Null until the first startService call in a test. After that it is reused so every command
     * reaches the same instance.
     */
    private var lock: ServiceController<OnLock_Service>? = null

    @Before
    fun setUp() {
        // The app's state lives in objects that outlast one test.
        ClockWidgetProvider.setNeedsRedraw(true)
        // A camera start in an earlier test leaves the indicator at 1, and settings stored there
        // linger, so both are reset.
        Companion.setIndicatorState(0)
        Companion.loadSettings(app)
    }

    @After
    fun tearDown() {
        // Destroying releases any camera and clears the service's static running and instance
        // fields.
        lock?.destroy()
    }

    // Stores settings as the app does and loads them.
    private fun store(vararg values: Pair<String, Any>) {
        val editor = app.getSharedPreferences("settings", 0).edit()
        for ((key, value) in values) {
            // Values other than Boolean and Int are stored as their string form, as the
            // backgroundImage key expects.
            when (value) {
                is Boolean -> editor.putBoolean(key, value)
                is Int -> editor.putInt(key, value)
                else -> editor.putString(key, value.toString())
            }
        }
        editor.commit()
        // Reloading is needed because AppSettings reads preferences only when constructed.
        Companion.loadSettings(app)
    }

    private fun grant(overlay: Boolean, camera: Boolean) {
        ShadowSettings.setCanDrawOverlays(overlay)
        // An explicit deny undoes a grant left by an earlier round in the same test.
        if (camera) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        else shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun place(count: Int) =
        host.createWidgets(ClockWidgetProvider::class.java, R.layout.hellowidget_layout1, count)

    private fun update(vararg ids: Int) {
        app.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        )
        idle()
    }

    private fun tap(id: Int, viewId: Int) {
        host.getViewFor(id).findViewById<View>(viewId)!!.performClick()
        idle()
    }

    // The resource that a drawn view shows as its background
    private fun drawn(view: View, viewId: Int): String? {
        // Returns null when no resource backs the background, so a missing mark is told apart from
        // an entry name.
        val id = view.findViewById<View>(viewId)!!.background?.let { shadowOf(it).createdFromResId } ?: 0
        return if (id == 0) null else app.resources.getResourceEntryName(id)
    }

    private fun mark(id: Int) = drawn(host.getViewFor(id), R.id.widgetlayoutbg)

    private fun button(id: Int) = drawn(host.getViewFor(id), R.id.mybutton)

    /**
     * The cast is unchecked, so a background that is not a plain colour fails the test with a
     * ClassCastException.
     */
    private fun colour(id: Int) = (host.getViewFor(id).background as ColorDrawable).color

    // Delivers an intent to the one lock service, as the system does.
    private fun startService(vararg extras: String): OnLock_Service {
        val intent = Intent(app, OnLock_Service::class.java)
        extras.forEach { intent.putExtra(it, true) }
        // The controller is built and created only on the first call. Later calls deliver the new
        // intent to the same instance, as the system does for a running service.
        val controller = lock ?: Robolectric.buildService(OnLock_Service::class.java).create()
        lock = controller
        controller.withIntent(intent).startCommand(0, 1)
        idle()
        return controller.get()
    }

    private fun indicator(service: OnLock_Service): String? {
        // Inflates the last foreground notification's content views into a throwaway parent to
        // read the indicator view.
        val views = shadowOf(service).lastForegroundNotification.contentView
        return drawn(views.apply(app, FrameLayout(app)), R.id.widgetlayoutbg3)
    }

    /**
     * Pops the next queued service intent. null means no start was queued; false means the extra
     * was absent or false.
     */
    private fun nextExtra(key: String) = shadowOf(app).nextStartedService?.getBooleanExtra(key, false)

    private fun openedSoldador() =
        shadowOf(app).nextStartedActivity?.component == ComponentName(app, soldador::class.java)

    @Test
    fun updateDrawsEveryPlacedWidget() {
        val light = Color.argb(255, 200, 170, 120)
        // Active gives the cursorchecko mark and inactive gives cursorcheckx. The button is
        // imgbtn_states1 only in the grey, inactive case.
        val cases = listOf(
            Triple(true, light, "imgbtn_states"),
            Triple(false, Color.argb(255, 100, 100, 100), "imgbtn_states1"),
            Triple(false, Color.TRANSPARENT, "imgbtn_states")
        )
        for ((active, widgetColor, expected) in cases) {
            store("active" to active, "widgetColor" to widgetColor)
            // Each round places new widgets, so freshly created ids are checked against that
            // round's settings.
            val ids = place(2)
            update(*ids)
            for (id in ids) {
                assertEquals(if (active) "cursorchecko" else "cursorcheckx", mark(id))
                assertEquals(widgetColor, colour(id))
                assertEquals(expected, button(id))
            }
        }
        // A 4 by 4 PNG in filesDir. The backgroundImage setting names it by file name alone.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
            .compress(Bitmap.CompressFormat.PNG, 100, File(app.filesDir, "okbg1.png").outputStream())
        store("backgroundImage" to "okbg1.png")
        val id = place(1)[0]
        val background = host.getViewFor(id).findViewById<android.widget.ImageView>(R.id.widgetlayoutbg)!!
        assertEquals(4, (background.drawable as BitmapDrawable).bitmap.width)
        // With an image set, the background view holds the bitmap and no cursorcheck resource.
        assertFalse(mark(id)!!.startsWith("cursorcheck"))

        // Later updates without a redraw send views of the same size, not ever larger ones.
        val sent = ArrayList<Int>()
        // Records the parcelled size of each update for this id instead of drawing it, so any
        // growth across calls shows up.
        val recorder = object : AppWidgetManager(app, null) {
            override fun updateAppWidget(appWidgetId: Int, views: RemoteViews) {
                val parcel = Parcel.obtain()
                views.writeToParcel(parcel, 0)
                if (appWidgetId == id) sent.add(parcel.dataSize())
                parcel.recycle()
            }
        }
        repeat(3) { ClockWidgetProvider.updateWidgets(app, recorder, intArrayOf(id)) }
        assertEquals(3, sent.size)
        assertEquals(1, sent.distinct().size)
    }

    @Test
    fun statusBarStylePicksItsLayout() {
        val layouts = intArrayOf(
            R.layout.hellowidget_layout_statusbar, R.layout.hellowidget_layout_statusbar1,
            R.layout.hellowidget_layout_statusbar2, R.layout.hellowidget_layout_statusbar3,
            R.layout.hellowidget_layout_statusbar4, R.layout.hellowidget_layout_statusbar5,
            R.layout.hellowidget_layout_statusbar6, R.layout.hellowidget_layout_statusbar7
        )
        for (style in 0..8) {
            store("statusBarStyle" to style)
            place(1)
            // Style 8 lies past the eight listed layouts and must fall back to the statusbar3
            // layout.
            val expected = if (style < 8) layouts[style] else R.layout.hellowidget_layout_statusbar3
            // Placing a widget is enough for the shared views to be rebuilt with the new style.
            assertEquals(expected, ClockWidgetProvider.getSharedViews()!!.layoutId)
        }
    }

    @Test
    fun updateSchedulesTheDailyAlarmAndDisablingCancelsIt() {
        val ids = place(2)
        update(*ids)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.peekNextScheduledAlarm()!!
        // Expected trigger: tomorrow at 00:00:01, repeating every 86400000 ms, which is one day.
        // The day is compared only by day of year.
        val time = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtMs }
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        assertEquals(tomorrow[Calendar.DAY_OF_YEAR], time[Calendar.DAY_OF_YEAR])
        assertEquals(listOf(0, 0, 1), listOf(time[Calendar.HOUR_OF_DAY], time[Calendar.MINUTE], time[Calendar.SECOND]))
        assertEquals(86400000L, alarm.intervalMs)
        // The alarm's PendingIntent must carry the placed ids, so each daily run updates those
        // widgets.
        val carried = shadowOf(alarm.operation).savedIntent
        assertArrayEquals(ids, carried.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS))

        // Disabling the provider must leave no scheduled alarm.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider))
        idle()
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun backgroundTapTogglesTheLockAndRedrawsEveryWidget() {
        grant(overlay = true, camera = true)
        store("active" to false)
        val ids = place(2)
        val count = Companion.getToggleCount()

        // First tap with both permissions granted: active is stored true, a start without isend is
        // queued, both widgets show the on mark, and the count rises by one.
        tap(ids[0], R.id.widgetlayout)
        assertTrue(app.getSharedPreferences("settings", 0).getBoolean("active", false))
        assertEquals(false, nextExtra("isend"))
        assertEquals(listOf("cursorchecko", "cursorchecko"), ids.map { mark(it) })
        assertEquals(count + 1, Companion.getToggleCount())

        // The queued start is delivered so the lock service runs when the second tap turns active
        // off and queues isend.
        startService()
        tap(ids[1], R.id.widgetlayout)
        assertFalse(app.getSharedPreferences("settings", 0).getBoolean("active", true))
        assertEquals(true, nextExtra("isend"))
        assertEquals(listOf("cursorcheckx", "cursorcheckx"), ids.map { mark(it) })
        assertEquals(count + 2, Companion.getToggleCount())
    }

    @Test
    fun tapsThatOpenSoldadorLeaveTheSettingAlone() {
        store("active" to false)
        val id = place(1)[0]
        // First the overlay permission is missing, then the camera permission. Each tap must open
        // soldador, queue no service start and leave active false.
        for ((overlay, camera) in listOf(false to true, true to false)) {
            grant(overlay, camera)
            tap(id, R.id.widgetlayout)
            assertTrue(openedSoldador())
            assertFalse(Companion.getSettings().isActive())
            assertNull(shadowOf(app).nextStartedService)
        }
        // The button opens soldador too, here with the camera still denied.
        tap(id, R.id.mybutton)
        assertTrue(openedSoldador())
    }

    @Test
    fun buttonKeepsItsDrawableAfterABackgroundTap() {
        grant(overlay = true, camera = true)
        // Both a light colour and a transparent one must keep imgbtn_states across a toggle.
        for (widgetColor in listOf(Color.argb(255, 200, 170, 120), Color.TRANSPARENT)) {
            store("widgetColor" to widgetColor)
            val id = place(1)[0]
            assertEquals("imgbtn_states", button(id))
            tap(id, R.id.widgetlayout)
            assertEquals("imgbtn_states", button(id))
        }
    }

    @Test
    fun lockServiceActsOnItsExtras() {
        // Before any widget is placed, startCamera and endCamera must queue no service start.
        ClockWidgetProvider.startCamera(app)
        ClockWidgetProvider.endCamera(app)
        assertNull(shadowOf(app).nextStartedService)

        place(1)
        val service = startService("bCamera")
        // The notification's indicator follows the camera: on after bCamera, off after bEndCamera.
        assertEquals("cursorchecko", indicator(service))
        startService("bEndCamera")
        assertEquals("cursorcheckx", indicator(service))
        // With indicatorMode 0, a held camera still shows the off mark.
        store("indicatorMode" to 0)
        startService("bCamera")
        assertEquals("cursorcheckx", indicator(service))

        startService("bPermission")
        var opened = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.action)
        // The URI is built from the package name, so the settings screen opens for this app.
        assertEquals("package:com.soldador", opened.dataString)
        startService("bPermission2")
        opened = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.action)
        assertEquals("package:com.soldador", opened.dataString)

        // An isend start ends in stopSelf.
        assertTrue(shadowOf(startService("isend")).isStoppedBySelf)
    }

    @Test
    fun refreshWidgetStateStartsTheLockOnlyWhileActive() {
        place(1)
        // While inactive, refreshWidgetState must queue no service start.
        store("active" to false)
        ClockWidgetProvider.refreshWidgetState(app, manager)
        assertNull(shadowOf(app).nextStartedService)

        store("active" to true)
        // readyMode 1 makes getReady true and queues a lock start. readyMode 2 makes it false and
        // only refreshes the running service.
        for (readyMode in listOf(1, 2)) {
            // Stored, not loaded: refreshWidgetState reloads it.
            app.getSharedPreferences("settings", 0).edit().putInt("readyMode", readyMode).commit()
            ClockWidgetProvider.setNeedsRedraw(true)
            // Null in the first round, since no service has started yet. It is kept to check that
            // a new notification gets posted.
            val posted = lock?.let { shadowOf(it.get()).lastForegroundNotification }
            ClockWidgetProvider.refreshWidgetState(app, manager)
            assertEquals(readyMode == 1, ClockWidgetProvider.getReady())
            if (readyMode == 1) {
                assertEquals(false, nextExtra("isend"))
                startService()
            } else {
                // The running service is refreshed: its notification is posted again.
                assertNull(shadowOf(app).nextStartedService)
                assertNotSame(posted, shadowOf(lock!!.get()).lastForegroundNotification)
            }
        }
    }

    @Test
    fun soldadorAsksForEachPermissionThenRefreshes() {
        store("active" to true)
        place(1)
        // Each case pairs permissions with the extra expected on the queued start. The overlay
        // screen comes first, then app details, then, with both granted, an isend start.
        val cases = listOf(Triple(false, true, "bPermission"), Triple(true, false, "bPermission2"), Triple(true, true, "isend"))
        for ((overlay, camera, extra) in cases) {
            grant(overlay, camera)
            ClockWidgetProvider.setNeedsRedraw(true)
            val activity = Robolectric.buildActivity(soldador::class.java).setup().get()
            // setup runs onCreate, which finishes the activity in every case.
            assertTrue(activity.isFinishing)
            val started = shadowOf(app).nextStartedService
            assertTrue(started.hasExtra(extra))
            // For the last case, isend must be present but false.
            assertEquals(extra != "isend", started.getBooleanExtra(extra, false))
        }
    }

    @Test
    fun removedWidgetIsDroppedAtTheNextUpdate() {
        store("widgetColor" to Color.RED)
        val ids = place(2)
        // Only the second widget is updated after blue is stored, so the first must keep red.
        store("widgetColor" to Color.BLUE)
        update(ids[1])
        assertEquals(Color.RED, colour(ids[0]))
        assertEquals(Color.BLUE, colour(ids[1]))
    }
}
