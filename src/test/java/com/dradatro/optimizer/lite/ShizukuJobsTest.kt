/*
 * Runs the Stop All and Clear Caches jobs from MainActivity against ShizukuServer, and checks how
 * the status line follows the server. It also checks each job's effect on the app folders that
 * standInApps creates. WithShizuku keeps the last server started and stops it after each test.
 * connectedMain starts a server that grants the first request, then waits for Connected. press
 * clicks a button and waits until result_text is filled, which marks the job's end.
 */
package com.dradatro.optimizer.lite

import android.appwidget.AppWidgetManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ShizukuServer
import stubs.idleUntil

@RunWith(RobolectricTestRunner::class)
class ShizukuJobsTest : WithShizuku() {

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun connectedMain(): MainActivity {
        startShizuku(true)
        return launchMain().also { main -> idleUntil { main.text(R.id.shizuku_status_text) == "Shizuku: Connected" } }
    }

    private fun MainActivity.press(id: Int) {
        findViewById<View>(id).performClick()
        idleUntil { text(R.id.result_text).isNotEmpty() }
    }

    @Test
    fun statusFollowsShizuku() {
        ShizukuServer.install(app)
        val activity = launchMain()
        // The package is installed but no server has sent its binder, so the status reads Not
        // Running and the screen opens the Shizuku app on its own. The null read that follows
        // shows it did so only once.
        assertEquals("Shizuku: Not Running", activity.text(R.id.shizuku_status_text))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_open_shizuku).visibility)
        assertEquals(ShizukuServer.PACKAGE, shadowOf(activity).nextStartedActivity.component!!.packageName)
        assertNull(shadowOf(activity).nextStartedActivity)

        // With a null answer the server never replies, so the app stays at Permission Needed.
        // requests shows the app did ask.
        val unanswered = startShizuku(null)
        idleUntil { activity.text(R.id.shizuku_status_text) == "Shizuku: Permission Needed" }
        assertTrue(unanswered.requests > 0)
        unanswered.stop()
        idleUntil { activity.text(R.id.shizuku_status_text) == "Shizuku: Not Running" }

        // A new server counts requests from zero and grants the first one, so the app reconnects
        // and enables both job buttons.
        startShizuku(true)
        idleUntil { activity.text(R.id.shizuku_status_text) == "Shizuku: Connected" }
        assertTrue(activity.findViewById<View>(R.id.btn_stop).isEnabled && activity.findViewById<View>(R.id.btn_clear).isEnabled)
        server!!.stop()
        idleUntil { activity.text(R.id.shizuku_status_text) == "Shizuku: Not Running" }
    }

    @Test
    fun openShizukuLaunchesTheApp() {
        ShizukuServer.install(app)
        val activity = launchMain()
        // Drains the launch-time start of the Shizuku app, so the next read sees only the click.
        shadowOf(activity).nextStartedActivity
        activity.findViewById<View>(R.id.btn_open_shizuku).performClick()
        assertEquals(app.packageManager.getLaunchIntentForPackage(ShizukuServer.PACKAGE)!!.component,
            shadowOf(activity).nextStartedActivity.component)
    }

    @Test
    fun stopAllForceStopsAllButTheExcludedApps() {
        // com.android.settings is expected to keep running, so only three of the four folders get
        // stopped.
        val apps = standInApps("com.example.a", "com.example.b", "com.example.c", "com.android.settings")
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widget = widgets.createWidget(DRADATROWidgetProvider::class.java, R.layout.widget_dradatro)
        // Setting the widget to old first shows that the job rewrote the widget's RAM text.
        DRADATROWidgetProvider.updateWidget(app, AppWidgetManager.getInstance(app), widget, "old", "old")
        val activity = connectedMain()
        val progress = ArrayList<String>()
        // Each step overwrites the current-op text, so a watcher records every value. Stopping
        // com.example.c (3/3) shows the count ran over the three apps.
        activity.findViewById<TextView>(R.id.current_op_text).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) { progress += s.toString() }
        })

        activity.press(R.id.btn_stop)

        assertEquals(listOf("com.example.a", "com.example.b", "com.example.c"), stoppedApps(apps))
        assertTrue(progress.contains("Stopping com.example.c (3/3)"))
        // The pattern allows a minus sign, so a freed figure below zero still passes.
        assertTrue(activity.text(R.id.result_text).matches(Regex("3 apps stopped · -?\\d+MB RAM freed")))
        val widgetRam = widgets.getViewFor(widget).findViewById<TextView>(R.id.widget_ram_text)
        assertTrue(widgetRam.text.matches(Regex("\\d+/\\d+ MB")))
    }

    @Test
    fun clearCachesEmptiesTheCaches() {
        val apps = standInApps("com.example.a", "com.example.b")
        val activity = connectedMain()
        activity.press(R.id.btn_clear)
        // Each cache folder stays in place but must list no files.
        assertEquals(listOf<String>(), apps.list()!!.flatMap { File(apps, "$it/cache").list()!!.toList() })
        assertEquals("Complete", activity.text(R.id.status_text))
        assertTrue(activity.text(R.id.result_text).matches(Regex("Cache cleared · \\d+\\.\\dGB freed")))
    }

    @Test
    fun operationsWithoutShizukuReportNothingDone() {
        // No server exists here: Stop All ends with zero counts, while Clear Caches reports
        // failure.
        val activity = launchMain()
        activity.press(R.id.btn_stop)
        assertEquals("0 apps stopped · 0MB RAM freed", activity.text(R.id.result_text))
        activity.press(R.id.btn_clear)
        assertEquals("Failed", activity.text(R.id.status_text))
        assertEquals("Clear failed — is Shizuku running?", activity.text(R.id.result_text))
    }
}
