/*
 * Builds and refreshes home-screen widgets and a separate status bar view set from the app's
 * settings, and turns taps on them into an on/off toggle or an app launch. All state lives in the
 * companion, so it survives from one broadcast to the next for as long as the process lives. An
 * update broadcast goes through onUpdate into updateWidgets, which syncs the tracked ids and
 * rebuilds the cached RemoteViews only when a redraw is flagged. It then pushes copies with the
 * current background. onReceive also keeps a daily alarm that re-sends the update broadcast, and
 * handles the per-widget click actions built by createClickIntent.
 */
package com.soldador

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.provider.Settings
import android.widget.RemoteViews
import androidx.core.content.ContextCompat

import java.io.File
import java.util.Calendar

/**
 * An AppWidgetProvider is a BroadcastReceiver whose instance lives only for one onReceive call, so
 * nothing is kept in instance fields; everything shared sits in the companion below.
 */
@Suppress("KotlinConstantConditions")
class ClockWidgetProvider : AppWidgetProvider() {

    companion object {

        /**
         * Starts true so the first updateWidgets call builds every entry; any failed build or
         * refresh sets it back to true, so the next pass tries again.
         */
        private var needsRedraw = true
        private var enabled = true
        /**
         * Set to true by refreshWidgetState on each redraw pass; within this class it is only read
         * through getReloadPending.
         */
        private var reloadPending = false
        /**
         * refreshWidgetState clears this before it reads it back.
         */
        private var clickPending = false
        /**
         * Becomes true when the settings report a ready mode of 1.
         */
        private var ready = false
        /**
         * The views built for the status bar id -2, kept here so other code can fetch them through
         * getSharedViews; they carry no click intents.
         */
        private var sharedViews: RemoteViews? = null

        /**
         * Guards updateWidgets against being entered again before it finishes; every exit path of
         * that method resets it.
         */
        private var updating = false

        /**
         * Ids already seen by updateWidgets, including -2. A new or vanished id forces a rebuild;
         * the list is recreated whenever a redraw is pending.
         */
        private var widgetIds: ArrayList<Int>? = null
        /**
         * Built views, one per id, in the same order as the ids passed to updateWidgets; each pass
         * pushes a refreshed copy of every entry.
         */
        private var widgetEntries: ArrayList<WidgetEntry>? = null
        private var bitmapCache: ArrayList<BitmapHolder>? = null

        /**
         * Kept from scheduleDailyUpdate so cancelAlarm can cancel the same PendingIntent without
         * looking it up.
         */
        private var alarmIntent: PendingIntent? = null


        /**
         * The comparison changes nothing; the flag simply ends up equal to the value.
         */
        fun setNeedsRedraw(value: Boolean) {
            if (needsRedraw != value) {
                needsRedraw = value
            }
        }

        fun setEnabled(value: Boolean) {
            enabled = value
        }

        fun setReloadPending(value: Boolean) {
            reloadPending = value
        }

        fun setClickPending(value: Boolean) {
            clickPending = value
        }

        fun setReady(value: Boolean) {
            ready = value
        }

        fun setSharedViews(value: RemoteViews?) {
            sharedViews = value
        }

        fun getNeedsRedraw(): Boolean {
            return needsRedraw
        }

        fun getEnabled(): Boolean {
            return enabled
        }

        fun getReloadPending(): Boolean {
            return reloadPending
        }

        fun getClickPending(): Boolean {
            return clickPending
        }

        fun getReady(): Boolean {
            return ready
        }

        fun getSharedViews(): RemoteViews? {
            return sharedViews
        }


        /**
         * A linear scan is enough here, since the list holds the bound widget ids plus -2.
         */
        private fun containsWidgetId(appWidgetId: Int): Boolean {
            for (i in widgetIds!!.indices) {
                val id = widgetIds!![i]
                if (id == appWidgetId) return true
            }
            return false
        }

        // True if the text has an 's' or 'S' outside of single quotes
        private fun containsUnquotedS(value: String): Boolean {
            // The count toggles the quoted state: the first quote opens a section and the second
            // closes it and resets the count. For "HH 'at' ss", the 's' inside the quotes is
            // skipped and the method returns true at the first unquoted 's'. An adjacent pair "''"
            // opens and at once closes a section.
            var quoteCount = 0
            var inQuotes = false
            for (i in value.indices) {
                if (value[i] == '\'') {
                    quoteCount++
                }
                if (quoteCount == 1) {
                    inQuotes = true
                } else if (quoteCount == 2) {
                    inQuotes = false
                    quoteCount = 0
                }
                if (inQuotes) continue
                if (value[i] == 's' || value[i] == 'S') {
                    return true
                }
            }
            return false
        }

        /**
         * Returns true only for an id not yet tracked, so the caller knows the set of widgets
         * grew.
         */
        private fun addWidgetId(appWidgetId: Int): Boolean {
            if (containsWidgetId(appWidgetId)) return false
            return widgetIds!!.add(appWidgetId)
        }

        private fun removeWidgetId(appWidgetId: Int): Boolean {
            for (i in widgetIds!!.indices) {
                val id = widgetIds!![i]
                // On an ArrayList<Int>, remove is given the element value, not an index, so this
                // drops the first entry equal to the id and returns true.
                if (id == appWidgetId) return widgetIds!!.remove(widgetIds!![i])
            }
            return false
        }


        /**
         * The list is indexed while it is scanned, so stale ids are gathered first and removed
         * afterwards. Removing them inside the loop would shift the indices and skip entries.
         * Returns true if at least one id went away.
         */
        private fun removeStaleWidgetIds(appWidgetIdList: IntArray): Boolean {
            val stale = ArrayList<Int>()

            for (i in widgetIds!!.indices) {
                var found = false

                for (appWidgetId in appWidgetIdList) {
                    val id = widgetIds!![i]
                    if (id == appWidgetId) {
                        found = true
                        break
                    }
                }

                if (!found) {
                    stale.add(widgetIds!![i])
                }
            }

            var changed = false
            for (a in stale) {
                if (removeWidgetId(a)) {
                    changed = true
                }
            }

            return changed
        }

        /**
         * Copies element by element into a primitive array; an empty list gives an empty array.
         */
        private fun toIntArray(value: List<Int>): IntArray {
            val result = IntArray(value.size)
            
            for (i in value.indices) {
                result[i] = value[i]
            }
            
            return result
        }

        /**
         * Looks a drawable up by name at run time; getIdentifier returns 0 when no resource
         * matches.
         */
        private fun getDrawableId(context: Context, name: String): Int {
            return context.resources.getIdentifier(name, "drawable", context.packageName)
        }

        /**
         * Pairs a widget id, or -2 for the status bar, with the views last built for it.
         */
        class WidgetEntry {

            var appWidgetId: Int = 0
            var views: RemoteViews? = null
        }

        /**
         * Wraps one bitmap so clearBitmapCache can drop the reference before the list is cleared.
         */
        class BitmapHolder {

            private var bitmap: Bitmap? = null
            fun setBitmap(b: Bitmap?) {
                bitmap = b
            }

        }

        /**
         * The intent carries every id currently bound to this provider, so the alarm's broadcast
         * updates all widgets at once.
         */
        private fun scheduleDailyUpdate(context: Context) {
            val update = Intent(context, ClockWidgetProvider::class.java)
            update.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            val manager = AppWidgetManager.getInstance(context)
            update.putExtra(
                AppWidgetManager.EXTRA_APPWIDGET_IDS,
                manager.getAppWidgetIds(ComponentName(context, ClockWidgetProvider::class.java))
            )

            // The alarm fires at 00:00:01. The sum below counts the seconds since midnight and is
            // 0 only at exactly 00:00:00.
            val time = Calendar.getInstance()
            val year = time[Calendar.YEAR]
            val month = time[Calendar.MONTH]
            var day = time[Calendar.DAY_OF_MONTH]
            val hour = time[Calendar.HOUR_OF_DAY]
            val minute = time[Calendar.MINUTE]
            val second = time[Calendar.SECOND]

            // At 14:30:00 the sum is 52200, so the day moves to tomorrow and the first run is
            // 00:00:01 the next day. At exactly 00:00:00 the sum is 0, so the first run is one
            // second later on the same day.
            val pastMidnight = (hour * 60 * 60) + (minute * 60) + second >= 1
            day = if (pastMidnight) day + 1 else day

            // Calendar is lenient by default, so day + 1 on the last day of a month rolls over
            // into the next month, or the next year.
            time.set(year, month, day, 0, 0, 1)

            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).apply {
                // Request code 0 with FLAG_UPDATE_CURRENT always yields the same PendingIntent,
                // with the extras refreshed. cancelAlarm matches this one by the same class,
                // action and request code.
                alarmIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    update,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
                // AlarmManager replaces any alarm set with a matching PendingIntent. Each update
                // broadcast, the alarm's own included, therefore moves the schedule rather than
                // adding a second alarm.
                setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    time.timeInMillis,
                    AlarmManager.INTERVAL_DAY,
                    alarmIntent
                )
            }
        }


        /**
         * Builds the tap intent for one view of one widget; onReceive picks it up by the action
         * prefix.
         */
        private fun createClickIntent(
            context: Context,
            viewId: Int,
            appWidgetId: Int,
            ids: IntArray,
            isButton: Boolean
        ): PendingIntent {
            val intent = Intent(context, ClockWidgetProvider::class.java)
            // A PendingIntent's identity ignores extras, so the widget id goes into the action to
            // keep each widget's intents apart.
            intent.action = "okopenthedoor$appWidgetId"
            intent.putExtra("viewId", viewId)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            intent.putExtra("bButton", isButton)
            // The view id is the request code, so the layout tap and the button tap of the same
            // widget stay two separate PendingIntents. FLAG_UPDATE_CURRENT refreshes the ids and
            // the button flag on reuse.
            return PendingIntent.getBroadcast(
                context,
                viewId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }


        /**
         * Each bitmap reference is nulled before the list is emptied.
         */
        private fun clearBitmapCache() {
            for (i in bitmapCache!!.indices) {
                bitmapCache!![i].setBitmap(null)
            }
            bitmapCache!!.clear()
        }


        /**
         * Rebuilds one real widget from scratch right after a toggle, without touching the cached
         * entries, and pushes it at once.
         */
        private fun buildWidgetViews(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            appWidgetIdList: IntArray
        ) {
            try {
                // Each of the setters below is recorded and replayed on the host. The background
                // is first reset to transparent with no bitmap, so a background from an earlier
                // state can't show through.
                val views = RemoteViews(context.packageName, R.layout.hellowidget_layout1)

                views.setInt(
                    R.id.widgetlayoutbg,
                    "setBackgroundColor",
                    Color.TRANSPARENT
                )
                views.setInt(
                    R.id.widgetlayoutbg,
                    "setBackgroundResource",
                    android.R.color.transparent
                )
                views.setImageViewBitmap(R.id.widgetlayoutbg, null)

                // An empty background-image setting selects a state drawable based on whether the
                // app is active. Any other value uses the saved file okbg1.png, and the background
                // stays blank if that file is missing.
                when (com.soldador.Companion.getSettings().getBackgroundImage()) {

                    "" -> {
                        views.setInt(
                            R.id.widgetlayoutbg,
                            "setBackgroundResource",
                            if (com.soldador.Companion.getSettings().isActive()) {
                                getDrawableId(context, "cursorchecko")
                            } else {
                                getDrawableId(context, "cursorcheckx")
                            }
                        )
                    }

                    else -> {
                        val file = File(context.filesDir.toString(), "okbg1.png")
                        if (file.exists()) {
                            views.setImageViewBitmap(
                                R.id.widgetlayoutbg,
                                BitmapFactory.decodeFile(file.absolutePath)
                            )
                        }
                    }
                }
                // The button drawable follows the same rule as the rebuild in updateWidgets.
                views.setInt(
                    R.id.widgetlayout,
                    "setBackgroundColor",
                    Color.argb(
                        com.soldador.Companion.getSettings().getWidgetColor()[0],
                        com.soldador.Companion.getSettings().getWidgetColor()[1],
                        com.soldador.Companion.getSettings().getWidgetColor()[2],
                        com.soldador.Companion.getSettings().getWidgetColor()[3]
                    )
                )
                // The color array is read as alpha, red, green, blue, as it is passed to
                // Color.argb above. A light color, summing above 480 (an average above 160), or a
                // fully transparent one gets imgbtn_states. For example (255, 200, 200, 100) sums
                // to 500 and gets imgbtn_states, while (255, 40, 40, 40) sums to 120 and gets
                // imgbtn_states1.
                if (com.soldador.Companion.getSettings().getWidgetColor()[1]
                    + com.soldador.Companion.getSettings().getWidgetColor()[2]
                    + com.soldador.Companion.getSettings().getWidgetColor()[3] > 480
                    || com.soldador.Companion.getSettings().getWidgetColor()[0] == 0
                ) {
                    views.setInt(R.id.mybutton, "setBackgroundResource", R.drawable.imgbtn_states)
                } else {
                    views.setInt(R.id.mybutton, "setBackgroundResource", R.drawable.imgbtn_states1)
                }
                // The full id list goes into both intents so the receiver gets every widget id,
                // not just the tapped one.
                views.setOnClickPendingIntent(
                    R.id.widgetlayout,
                    createClickIntent(
                        context,
                        R.id.widgetlayout,
                        appWidgetId,
                        appWidgetIdList,
                        false
                    )
                )
                views.setOnClickPendingIntent(
                    R.id.mybutton,
                    createClickIntent(context, R.id.mybutton, appWidgetId, appWidgetIdList, true)
                )
                // If any step throws, the widget keeps its old views and the redraw flag makes the
                // next updateWidgets pass rebuild the cache.
                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) {
                e.printStackTrace()
                setNeedsRedraw(true)
            }
        }

        /**
         * Called for every cached entry on each updateWidgets pass. A failure sets the redraw
         * flag, but updateWidgets clears that flag again once its loop ends.
         */
        private fun refreshWidgetEntry(
            context: Context,
            appWidgetManager: AppWidgetManager,
            entry: WidgetEntry
        ) {
            try {
                // The status bar entry is pushed as built. Only real widgets get their background
                // reapplied here, on a copy, so the cached views don't grow with every pass.
                if (entry.appWidgetId == -2) {
                    appWidgetManager.updateAppWidget(entry.appWidgetId, entry.views)
                } else {
                    // Because this copy resets the background and applies the activity-based rule,
                    // the widgets show that rule's drawable rather than the one set when the entry
                    // was built.
                    val views = entry.views!!.clone()
                    views.setInt(R.id.widgetlayoutbg, "setBackgroundColor", Color.TRANSPARENT)
                    views.setInt(R.id.widgetlayoutbg, "setBackgroundResource", android.R.color.transparent)
                    views.setImageViewBitmap(R.id.widgetlayoutbg, null)
                    when (com.soldador.Companion.getSettings().getBackgroundImage()) {
                        "" -> views.setInt(
                            R.id.widgetlayoutbg,
                            "setBackgroundResource",
                            if (com.soldador.Companion.getSettings().isActive()) getDrawableId(
                                context,
                                "cursorchecko"
                            ) else getDrawableId(context, "cursorcheckx")
                        )

                        else -> {
                            val f = File(context.filesDir.toString(), "okbg1.png")
                            if (f.exists()) views.setImageViewBitmap(
                                R.id.widgetlayoutbg,
                                BitmapFactory.decodeFile(f.absolutePath)
                            )
                        }
                    }

                    appWidgetManager.updateAppWidget(entry.appWidgetId, views)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                setNeedsRedraw(true)
            }
        }


        /**
         * Like the two methods below, this sends an extra to the lock service only while it is
         * running. ContextCompat picks startForegroundService on newer platforms and startService
         * on older ones.
         */
        fun startCamera(context: Context) {
            if (OnLock_Service.isRunning()) {
                val i = Intent(context, OnLock_Service::class.java)
                i.putExtra("bCamera", true)
                ContextCompat.startForegroundService(context, i)
            }
        }

        fun endCamera(context: Context) {
            if (OnLock_Service.isRunning()) {
                val i = Intent(context, OnLock_Service::class.java)
                i.putExtra("bEndCamera", true)
                ContextCompat.startForegroundService(context, i)
            }
        }

        fun stopLockService(context: Context) {
            if (OnLock_Service.isRunning()) {
                val i = Intent(context, OnLock_Service::class.java)
                i.putExtra("isend", true)
                ContextCompat.startForegroundService(context, i)
            }
        }

        /**
         * With settings true the service is always started, even if it is already running;
         * otherwise it is started only when it is not running.
         */
        fun updateLockService(context: Context, settings: Boolean) {
            if (settings || !OnLock_Service.isRunning()) {
                val i = Intent(context, OnLock_Service::class.java)
                i.putExtra("isend", false)
                ContextCompat.startForegroundService(context, i)
            }
        }

        /**
         * Starts the service with the permission extra whether or not it is already running.
         */
        fun requestPermission(context: Context, settings: Boolean) {
            val i = Intent(context, OnLock_Service::class.java)
            i.putExtra("bPermission", true)
            ContextCompat.startForegroundService(context, i)
        }

        fun requestSecondPermission(context: Context, settings: Boolean) {
            val i = Intent(context, OnLock_Service::class.java)
            i.putExtra("bPermission2", true)
            ContextCompat.startForegroundService(context, i)
        }

        /**
         * Does nothing while the app is inactive. When a redraw is pending, it wakes the lock
         * service and reloads the settings. In every active case it asks the service to refresh,
         * except when reloading failed.
         */
        fun refreshWidgetState(context: Context?, appWidgetManager: AppWidgetManager) {
            if (!com.soldador.Companion.getSettings().isActive()) return
            if (getNeedsRedraw()) try {
                OnLock_Service.apply {
                    // context!! throws here when a null context comes in.
                    if (!isRunning()) updateLockService(context!!, false)
                    else setPaused(false)
                }
                com.soldador.Companion.loadSettings(context!!)
                setClickPending(false)
                setReloadPending(true)
                // The ready flag follows the settings: true only when the ready mode is 1.
                setReady(com.soldador.Companion.getSettings().getReadyMode() == 1)
                val name = com.soldador.Companion.getSettings().getName()
                val folderName = com.soldador.Companion.getSettings().getFolderName()
                if (getClickPending()) {
                    if ((!containsUnquotedS(name) && !containsUnquotedS(folderName))) {
                        setClickPending(false)
                    }
                } else {
                    var cleanName = Regex("s").replace(name, "")
                    cleanName = Regex("S").replace(cleanName, "")
                    var cleanFolder = Regex("s").replace(folderName, "")
                    cleanFolder = Regex("S").replace(cleanFolder, "")
                    cleanName.trim { it <= ' ' }
                    cleanFolder.trim { it <= ' ' }
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
                setNeedsRedraw(true)
                return
            }
            // Runs whether or not a redraw was pending, so an active app refreshes the service on
            // each call.
            OnLock_Service.apply {
                refresh(context!!)
            }
            // The flag is cleared only after the refresh, so a failure above leaves it set for the
            // next call.
            setNeedsRedraw(false)
        }

        /**
         * Syncs the tracked ids with the given ones, rebuilds the cached views when something
         * changed or a redraw was requested, then pushes refreshed copies of every entry.
         */
        fun updateWidgets(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetIds: IntArray
        ) {
            // A call that arrives while another is still running returns without doing anything.
            if (updating) return
            updating = true
            // A pending redraw empties the id list, so every id counts as new below and the
            // rebuild is certain to run.
            if (widgetIds == null || getNeedsRedraw()) {
                widgetIds = ArrayList()
            }
            if (bitmapCache == null || getNeedsRedraw()) {
                bitmapCache = ArrayList()
            }
            // The entries list is created only once; a rebuild clears it in place.
            if (widgetEntries == null) {
                widgetEntries = ArrayList()
            }

            val widgetIdList = ArrayList<Int>()

            for (i in appWidgetIds) {
                widgetIdList.add(i)
            }
            // -2 stands for the status bar views
            widgetIdList.add(-2)
            // With ids 7 and 9 from the host, this array is [7, 9, -2], and that is also the order
            // of the cached entries.
            val ids = toIntArray(widgetIdList)

            // Any tracked id missing from the current list, such as a deleted widget, forces a
            // rebuild.
            if (removeStaleWidgetIds(ids)) {
                setNeedsRedraw(true)
            }

            for (id in ids) {
                if (addWidgetId(id)) {
                    setNeedsRedraw(true)
                }
            }
            // From here on, an exception anywhere in the rebuild leaves the entry list partly
            // filled and skips the push loop.
            if (getNeedsRedraw()) {
                try {
                    clearBitmapCache()
                    // Settings are loaded only if nothing has loaded them yet in this process.
                    if (!com.soldador.Companion.isLoaded()) {
                        com.soldador.Companion.loadSettings(context)
                    }
                    // All entries are rebuilt, never patched, so each one reflects the current
                    // settings.
                    widgetEntries!!.clear()
                    for (i in ids) {
                        // The status bar style picks one of eight layouts, 0 to 7; any other value
                        // falls back to the style-3 layout. Every real widget uses the same
                        // layout.
                        val views =
                            when (i) {
                                -2 -> when (com.soldador.Companion.getSettings().getStatusBarStyle()) {
                                    0 -> RemoteViews(
                                        context.packageName,
                                        R.layout.hellowidget_layout_statusbar
                                    )

                                    1 -> RemoteViews(
                                        context.packageName,
                                        R.layout.hellowidget_layout_statusbar1
                                    )

                                    2 -> RemoteViews(
                                        context.packageName,
                                        R.layout.hellowidget_layout_statusbar2
                                    )

                                    3 -> RemoteViews(
                                        context.packageName,
                                        R.layout.hellowidget_layout_statusbar3
                                    )

                                    4 -> RemoteViews(
                                        context.packageName,
                                        R.layout.hellowidget_layout_statusbar4
                                    )

                                    5 -> RemoteViews(
                                        context.packageName,
                                        R.layout.hellowidget_layout_statusbar5
                                    )

                                    6 -> RemoteViews(
                                        context.packageName,
                                        R.layout.hellowidget_layout_statusbar6
                                    )

                                    7 -> RemoteViews(
                                        context.packageName,
                                        R.layout.hellowidget_layout_statusbar7
                                    )

                                    else -> RemoteViews(
                                        context.packageName,
                                        R.layout.hellowidget_layout_statusbar3
                                    )
                                }

                                else -> RemoteViews(context.packageName, R.layout.hellowidget_layout1)
                            }
                        // The background is reset to transparent with no bitmap before the chosen
                        // one is applied.
                        views.setInt(
                            R.id.widgetlayoutbg,
                            "setBackgroundColor",
                            Color.TRANSPARENT
                        )
                        views.setInt(
                            R.id.widgetlayoutbg,
                            "setBackgroundResource",
                            android.R.color.transparent
                        )
                        views.setImageViewBitmap(R.id.widgetlayoutbg, null)
                        // For -2 only the indicator image on widgetlayoutbg3 is set, whatever the
                        // background setting: the check drawable needs both a positive indicator
                        // mode and a positive indicator state. Real widgets get the launcher icon,
                        // or the saved okbg1.png when an image is set.
                        when (com.soldador.Companion.getSettings().getBackgroundImage()) {
                            "" -> when (i) {
                                -2 -> views.setInt(
                                    R.id.widgetlayoutbg3,
                                    "setBackgroundResource",
                                    if (com.soldador.Companion.getSettings().getIndicatorMode() > 0
                                        && com.soldador.Companion.getIndicatorState() > 0
                                    ) {
                                        getDrawableId(context, "cursorchecko")
                                    } else {
                                        getDrawableId(context, "cursorcheckx")
                                    }
                                )

                                else -> views.setInt(
                                    R.id.widgetlayoutbg,
                                    "setBackgroundResource",
                                    getDrawableId(context, "mipmap/ic_launcher")
                                )
                            }

                            else -> when (i) {
                                -2 -> views.setInt(
                                    R.id.widgetlayoutbg3,
                                    "setBackgroundResource",
                                    if (com.soldador.Companion.getSettings().getIndicatorMode() > 0
                                        && com.soldador.Companion.getIndicatorState() > 0
                                    ) {
                                        getDrawableId(context, "cursorchecko")
                                    } else {
                                        getDrawableId(context, "cursorcheckx")
                                    }
                                )

                                else -> {
                                    val f = File(context.filesDir.toString(), "okbg1.png")
                                    if (f.exists()) views.setImageViewBitmap(
                                        R.id.widgetlayoutbg,
                                        BitmapFactory.decodeFile(f.absolutePath)
                                    )
                                }
                            }
                        }

                        views.setInt(
                            R.id.widgetlayout,
                            "setBackgroundColor",
                            Color.argb(
                                com.soldador.Companion.getSettings().getWidgetColor()[0],
                                com.soldador.Companion.getSettings().getWidgetColor()[1],
                                com.soldador.Companion.getSettings().getWidgetColor()[2],
                                com.soldador.Companion.getSettings().getWidgetColor()[3]
                            )
                        )
                        // Uses the same brightness and alpha rule as buildWidgetViews to choose
                        // the button drawable.
                        if ((com.soldador.Companion.getSettings().getWidgetColor()[1] +
                                    com.soldador.Companion.getSettings().getWidgetColor()[2] +
                                    com.soldador.Companion.getSettings().getWidgetColor()[3]) > 480
                            || com.soldador.Companion.getSettings().getWidgetColor()[0] == 0
                        ) {
                            views.setInt(
                                R.id.mybutton,
                                "setBackgroundResource",
                                R.drawable.imgbtn_states
                            )
                        } else {
                            views.setInt(
                                R.id.mybutton,
                                "setBackgroundResource",
                                R.drawable.imgbtn_states1
                            )
                        }
                        // Only -2 falls below -1; its views are published as the shared views and
                        // get no tap handlers, while each real widget gets both click intents.
                        if (i < -1) {
                            setSharedViews(views)
                        } else {
                            views.setOnClickPendingIntent(
                                R.id.widgetlayout,
                                createClickIntent(context, R.id.widgetlayout, i, ids, false)
                            )
                            views.setOnClickPendingIntent(
                                R.id.mybutton,
                                createClickIntent(context, R.id.mybutton, i, ids, true)
                            )
                        }
                        // Entries are appended in id order, so the push loop below visits the
                        // widgets in the order the host listed them, with the status bar last.
                        val data = WidgetEntry()
                        data.views = views
                        data.appWidgetId = i
                        widgetEntries!!.add(data)

                    }
                } catch (ex: Exception) {
                    // The redraw flag stays set, so the next call retries the full rebuild.
                    ex.printStackTrace()
                    setNeedsRedraw(true)
                    updating = false
                    return
                }
            }
            // This runs on every call, even without a rebuild, so the current background setting
            // is reapplied to copies of the cached views.
            for (entry in widgetEntries!!) {
                refreshWidgetEntry(context, appWidgetManager, entry)
            }
            // Cleared only after every entry has been pushed, so new changes made meanwhile by
            // refreshWidgetState or a tap still force the next rebuild.
            setNeedsRedraw(false)
            updating = false
        }
    }

    /**
     * Cancels both the PendingIntent and the alarm behind it.
     */
    private fun cancelAlarm(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // After a process restart the stored intent is gone, so the scheduled one is looked up.
        if (alarmIntent == null) alarmIntent = PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, ClockWidgetProvider::class.java).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE),
            PendingIntent.FLAG_NO_CREATE
        )
        // FLAG_NO_CREATE returns null when no matching intent exists, and then there is nothing to
        // cancel.
        if (alarmIntent != null) {
            alarmIntent!!.cancel()
            alarmManager.cancel(alarmIntent)
        }
    }

    /**
     * The base class first dispatches the standard widget actions to onUpdate and the other
     * callbacks, so an update broadcast both refreshes the views and reschedules the alarm.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        super.onReceive(context, intent)
        // intent!! throws on a null intent before any action is checked.
        if (intent!!.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            scheduleDailyUpdate(context)
        } else if (intent.action == AppWidgetManager.ACTION_APPWIDGET_DISABLED) {
            // When the last widget is removed, the daily alarm is cancelled, also one scheduled
            // before the process restarted.
            cancelAlarm(context)
        } else if (intent.action!!.contains("okopenthedoor")) {
            // Any tap flags a redraw, so the next updateWidgets pass rebuilds all cached views.
            val button: Boolean = intent.extras!!.getBoolean("bButton")
            setNeedsRedraw(true)
            if (button) {
                val i = Intent()
                i.setClass(context, soldador::class.java)
                i.addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
                context.startActivity(i)
            } else {
                // Overlay permission exists only from API 23 on. When it or the app's own
                // permission is missing, the app opens instead of toggling, and nothing else runs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && (!Settings.canDrawOverlays(context) || !com.soldador.Companion.hasPermission(context))
                ) {
                    val i = Intent()
                    i.setClass(context, soldador::class.java)
                    i.addFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    )
                    context.startActivity(i)
                    return
                }
                if (!com.soldador.Companion.isLoaded()) {
                    com.soldador.Companion.loadSettings(context)
                }
                // The toggle flips the active setting, then stops or restarts the lock service to
                // match the new state.
                com.soldador.Companion.getSettings().setActive(
                    !com.soldador.Companion.getSettings().isActive()
                )
                if (!com.soldador.Companion.getSettings().isActive()) stopLockService(context)
                else updateLockService(context, true)

                // setChanged has to come before applyChanges, so the service sees that something
                // changed.
                OnLock_Service.apply {
                    setChanged(true)
                    applyChanges()
                }

                val appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(
                    ComponentName(
                        context, ClockWidgetProvider::class.java
                    )
                )
                // Real widgets are redrawn at once from the new state; the status bar entry waits
                // for the next updateWidgets pass.
                for (i in appWidgetIds.indices) {
                    val widgetId = appWidgetIds[i]
                    buildWidgetViews(
                        context,
                        AppWidgetManager.getInstance(context),
                        widgetId,
                        appWidgetIds
                    )
                }
                // Counts successful toggles; taps that only opened the app are not counted.
                com.soldador.Companion.setToggleCount(
                    com.soldador.Companion.getToggleCount() + 1
                )
            }
        }
    }

    /**
     * All the real work is done in updateWidgets, whose guard ignores overlapping update
     * broadcasts.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        updateWidgets(context, appWidgetManager, appWidgetIds)
    }

    /**
     * Nothing is cleaned up here; ids of deleted widgets are dropped on the next updateWidgets
     * pass, when removeStaleWidgetIds no longer finds them.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {}

}
