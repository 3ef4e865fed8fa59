/*
 * Draws a home-screen widget showing RAM and storage use, and forwards its two buttons to
 * OptimizerService. Each redraw, whether from onUpdate or from an UPDATE_WIDGET broadcast, reads
 * fresh figures and rebuilds the whole RemoteViews, including both click intents. A button tap
 * comes back to this same receiver as a broadcast. onReceive then starts the service in the
 * foreground with the unchanged action string, which the service's own constants match.
 */
package com.dradatro.optimizer.lite

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import androidx.core.content.ContextCompat

import java.io.BufferedReader
import java.io.InputStreamReader

class DRADATROWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) {
        // The RAM and storage strings are read again for every widget id, so each one runs its own
        // /proc/meminfo read.
        for (id in ids) updateWidget(context, mgr, id, getRamString(context), getStorageString(context))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The super call comes first so the standard widget broadcasts still reach onUpdate; the
        // custom actions are handled after it.
        super.onReceive(context, intent)
        when (intent.action) {
            // The service has to be started as a foreground service because this runs from a
            // broadcast, and OptimizerService calls startForeground in onCreate.
            ACTION_WIDGET_STOP -> { ContextCompat.startForegroundService(context, Intent(context, OptimizerService::class.java).apply { action = ACTION_WIDGET_STOP }) }
            ACTION_WIDGET_CLEAR -> { ContextCompat.startForegroundService(context, Intent(context, OptimizerService::class.java).apply { action = ACTION_WIDGET_CLEAR }) }
            ACTION_UPDATE_WIDGET -> { updateAllWidgets(context) }
        }
    }

    companion object {
        const val ACTION_WIDGET_STOP = "com.dradatro.optimizer.lite.WIDGET_STOP"
        const val ACTION_WIDGET_CLEAR = "com.dradatro.optimizer.lite.WIDGET_CLEAR"
        const val ACTION_UPDATE_WIDGET = "com.dradatro.optimizer.lite.UPDATE_WIDGET"

        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, ramText: String, storageText: String, resultText: String = "") {
            val views = RemoteViews(context.packageName, R.layout.widget_dradatro)
            views.setTextViewText(R.id.widget_ram_text, ramText)
            views.setTextViewText(R.id.widget_storage_text, storageText)
            // An empty resultText still writes "" to the result view, so each redraw without a
            // result wipes any earlier one.
            if (resultText.isNotEmpty()) views.setTextViewText(R.id.widget_result_text, resultText)
            else views.setTextViewText(R.id.widget_result_text, "")

            // A per-widget data URI keeps the pending intents of different widgets apart
            val stopIntent = Intent(context, DRADATROWidgetProvider::class.java).apply {
                action = ACTION_WIDGET_STOP
                data = android.net.Uri.parse("widget://$appWidgetId/stop")
            }
            // FLAG_UPDATE_CURRENT replaces an existing matching PendingIntent instead of keeping
            // the old one, and FLAG_IMMUTABLE stops the receiver of the tap from altering it.
            val stopPending = PendingIntent.getBroadcast(context, appWidgetId, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            views.setOnClickPendingIntent(R.id.widget_btn_stop, stopPending)

            val clearIntent = Intent(context, DRADATROWidgetProvider::class.java).apply {
                action = ACTION_WIDGET_CLEAR
                data = android.net.Uri.parse("widget://$appWidgetId/clear")
            }
            // The request code is the widget id plus one, so it can equal another widget's stop
            // code; the differing action and data URI still keep the two intents separate.
            val clearPending = PendingIntent.getBroadcast(context, appWidgetId + 1, clearIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            views.setOnClickPendingIntent(R.id.widget_btn_clear, clearPending)

            // The views are rebuilt whole each time, so every widget gets its text and both click
            // intents again in one update.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        fun updateAllWidgets(context: Context) {
            val mgr = AppWidgetManager.getInstance(context)
            val ids = mgr.getAppWidgetIds(android.content.ComponentName(context, DRADATROWidgetProvider::class.java))
            for (id in ids) updateWidget(context, mgr, id, getRamString(context), getStorageString(context))
        }

        private fun getRamString(context: Context): String {
            return try {
                val p = Runtime.getRuntime().exec(arrayOf("sh", "-c", "cat /proc/meminfo"))
                val r = BufferedReader(InputStreamReader(p.inputStream))
                var total = 0L
                var avail = 0L
                var line: String?
                while (r.readLine().also { line = it } != null) {
                    val current = line!!
                    if (current.startsWith("MemTotal:")) total = Regex("\\s+").split(current, 0)[1].toLong()
                    else if (current.startsWith("MemAvailable:")) avail = Regex("\\s+").split(current, 0)[1].toLong()
                }
                r.close()
                p.destroy()
                "${(total - avail) / 1024}/${total / 1024} MB"
            } catch (_: Exception) { "RAM: N/A" }
        }

        private fun getStorageString(context: Context): String {
            return try {
                val stat = android.os.StatFs(android.os.Environment.getDataDirectory().path)
                val total = stat.totalBytes.toDouble()
                val free = stat.availableBytes.toDouble()
                "${String.format(java.util.Locale.US, "%.1f", free / (1024 * 1024 * 1024))} / ${String.format(java.util.Locale.US, "%.1f", total / (1024 * 1024 * 1024))} GB"
            } catch (_: Exception) { "Storage: N/A" }
        }
    }
}
