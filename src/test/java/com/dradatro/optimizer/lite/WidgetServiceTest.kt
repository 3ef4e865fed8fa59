/*
 * Tests DRADATROWidgetProvider and OptimizerService together. It checks the widget's RAM and
 * storage text, the service action each widget button starts, and the update broadcast refreshing
 * every widget. It also checks the service's stop and clear jobs. pressWidget clicks a button on a
 * fresh widget and takes the service intent it started. runService starts a granting
 * ShizukuServer, builds OptimizerService with that intent, and reads the final notification text
 * once the service stops itself. Each job also sends a RESULT broadcast, whose extras result()
 * reads.
 */
package com.dradatro.optimizer.lite

import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.StatFs
import android.widget.TextView
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowStatFs
import stubs.idleUntil

/** A data partition of 128 GiB that the stand-in apps' files fill, so that a clear frees space. */
@Implements(StatFs::class)
class AppsStatFs : ShadowStatFs() {
    /**
     * 128 shl 30 is 137,438,953,472 bytes, or 128 GiB.
     */
    @Implementation override fun getTotalBytes() = 128L shl 30
    /**
     * Free space is the total minus the length of every file under the apps folder. Deleting an
     * 800 MiB cache file therefore raises it by 800 MiB.
     */
    @Implementation override fun getAvailableBytes() = totalBytes - File(System.getenv("DRADATRO_APPS")).walk().sumOf { it.length() }
}

@RunWith(RobolectricTestRunner::class)
class WidgetServiceTest : WithShizuku() {

    /**
     * A getter, so each use fetches the current shadow of the manager.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))

    private fun widgetText(widget: Int, id: Int) = widgets.getViewFor(widget).findViewById<TextView>(id).text.toString()

    /** Presses a widget button and returns the intent that the provider started. */
    private fun pressWidget(id: Int): Intent {
        val widget = widgets.createWidget(DRADATROWidgetProvider::class.java, R.layout.widget_dradatro)
        widgets.getViewFor(widget).findViewById<TextView>(id).performClick()
        // The click reaches the provider, which starts the service. The test waits until a service
        // start is queued, then takes it off the queue.
        idleUntil { shadowOf(app).peekNextStartedService() != null }
        return shadowOf(app).nextStartedService
    }

    /** Runs the service as the system does, with Shizuku allowed, until it stops itself. */
    private fun runService(intent: Intent): String {
        startShizuku(true)
        // The permission is requested before the service starts, so the server's single granting
        // answer is already in place when the job runs.
        ShizukuManager.requestPermission()
        // startCommand(0, 1) passes no flags and start id 1.
        val service = Robolectric.buildService(OptimizerService::class.java, intent).create().startCommand(0, 1).get()
        // While running, the foreground notification reads Ready. The result is read later from
        // the notification posted under NOTIF_ID, after stopSelf.
        assertEquals("DRADATRO Lite Ready", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
        idleUntil { shadowOf(service).isStoppedBySelf }
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(OptimizerService.NOTIF_ID)
        return notification.extras.getString(Notification.EXTRA_TEXT)!!
    }

    /**
     * Picks the newest RESULT broadcast, so each call sees the latest job's report.
     */
    private fun result() = shadowOf(app).broadcastIntents.last { it.action == "com.dradatro.optimizer.lite.RESULT" }

    @Test
    fun widgetShowsSystemInfoAndForwardsItsButtons() {
        registerStorage()
        val widget = widgets.createWidget(DRADATROWidgetProvider::class.java, R.layout.widget_dradatro)
        assertTrue(widgetText(widget, R.id.widget_ram_text).matches(Regex("\\d+/${memTotalMb()} MB")))
        // These are the same stats that registerStorage gives the screen, but the widget shows no
        // percent.
        assertEquals("32.0 / 128.0 GB", widgetText(widget, R.id.widget_storage_text))
        assertEquals("", widgetText(widget, R.id.widget_result_text))

        for ((button, action) in listOf(R.id.widget_btn_stop to OptimizerService.ACTION_WIDGET_STOP,
                R.id.widget_btn_clear to OptimizerService.ACTION_WIDGET_CLEAR)) {
            val started = pressWidget(button)
            assertEquals(action, started.action)
            assertEquals(OptimizerService::class.java.name, started.component!!.className)
        }

        val second = widgets.createWidget(DRADATROWidgetProvider::class.java, R.layout.widget_dradatro)
        // Both widgets are set to old, so the single update broadcast must refresh each of them.
        for (id in listOf(widget, second)) DRADATROWidgetProvider.updateWidget(app, AppWidgetManager.getInstance(app), id, "old", "old")
        app.sendBroadcast(Intent(app, DRADATROWidgetProvider::class.java).setAction(DRADATROWidgetProvider.ACTION_UPDATE_WIDGET))
        idleUntil { listOf(widget, second).all { widgetText(it, R.id.widget_storage_text) == "32.0 / 128.0 GB" } }
    }

    @Test
    fun serviceStopsTheAppsAndReports() {
        // com.android.settings keeps running, so two apps stop.
        val apps = standInApps("com.example.a", "com.example.b", "com.android.settings")
        val done = runService(pressWidget(R.id.widget_btn_stop))
        assertEquals(listOf("com.example.a", "com.example.b"), stoppedApps(apps))
        assertTrue(done.matches(Regex("Done: 2 apps stopped, -?\\d+MB RAM freed")))
        assertEquals("STOP", result().getStringExtra("type"))
        assertEquals(2, result().getIntExtra("count", -1))
        // Freed RAM varies with the host, so only its presence is checked.
        assertTrue(result().hasExtra("freed_mb"))
    }

    @Test
    @Config(shadows = [AppsStatFs::class])
    fun serviceClearsTheCachesAndReports() {
        val apps = standInApps("com.example.a")
        // Grows the cache file to 800 MiB (838,860,800 bytes), which the clear must free. freed_mb
        // is then 800, and the notification shows it as 0.8GB.
        RandomAccessFile(File(apps, "com.example.a/cache/data"), "rw").use { it.setLength(800L shl 20) }
        val done = runService(pressWidget(R.id.widget_btn_clear))
        assertEquals(0, File(apps, "com.example.a/cache").list()!!.size)
        assertEquals("Done: 0.8GB storage freed", done)
        assertEquals("CLEAR", result().getStringExtra("type"))
        assertEquals(800, result().getIntExtra("freed_mb", -1))
    }

    @Test
    fun serviceStopsItselfWithoutShizuku() {
        // No server is started. The test passes once the service stops itself, and idleUntil fails
        // it after 20 s otherwise.
        val intent = Intent(app, OptimizerService::class.java).setAction(OptimizerService.ACTION_STOP_ALL)
        val service = Robolectric.buildService(OptimizerService::class.java, intent).create().startCommand(0, 1).get()
        idleUntil { shadowOf(service).isStoppedBySelf }
    }
}
