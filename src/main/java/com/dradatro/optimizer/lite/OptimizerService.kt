/*
 * Runs force-stop and cache-trim jobs in the background behind a foreground notification. onCreate
 * makes the channel and enters the foreground before any start command is handled. Each start
 * command launches one coroutine job and counts it in running. A job binds through ShizukuManager
 * and measures with SystemOptimizer before and after its work. It then reports on the notification
 * and through a RESULT broadcast, waits three seconds and calls finishJob. The job that brings the
 * count to zero stops the service, and onDestroy cancels whatever is still running.
 */
package com.dradatro.optimizer.lite

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import java.util.concurrent.atomic.AtomicInteger

/**
 * A foreground service that runs stop-all and cache-clear jobs on the IO dispatcher and stops itself
 * once the last of them is done.
 */
class OptimizerService : Service() {

    companion object {
        const val ACTION_STOP_ALL = "com.dradatro.optimizer.lite.STOP_ALL"
        const val ACTION_CLEAR_CACHES = "com.dradatro.optimizer.lite.CLEAR_CACHES"
        /**
         * These two strings equal the widget provider's constants, so the actions it forwards land
         * in the same branches as the in-app ones.
         */
        const val ACTION_WIDGET_STOP = "com.dradatro.optimizer.lite.WIDGET_STOP"
        const val ACTION_WIDGET_CLEAR = "com.dradatro.optimizer.lite.WIDGET_CLEAR"
        const val CHANNEL_ID = "dradatro_lite_service"
        const val NOTIF_ID = 1001
    }

    /**
     * SupervisorJob keeps one failing job from cancelling the others. The IO dispatcher takes the
     * blocking bind and package calls off the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** Jobs started and not yet done; the last one to finish stops the service. */
    private val running = AtomicInteger()

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        // Calling this in onCreate meets the foreground requirement that comes with
        // startForegroundService from the widget, before any job begins.
        startForeground(NOTIF_ID, createNotification("DRADATRO Lite Ready"))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP_ALL, ACTION_WIDGET_STOP -> performStopAll()
            ACTION_CLEAR_CACHES, ACTION_WIDGET_CLEAR -> performClearCaches()
        }
        // START_NOT_STICKY means a service killed by the system is not recreated to rerun a job.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun performStopAll() {
        // The count goes up before the coroutine is launched, so a job that ends quickly can't
        // drop it to zero while this job is still pending.
        running.incrementAndGet()
        scope.launch {
            updateNotification("Stopping all apps...")
            // If binding yields null, the job ends as a finished one does.
            val service = ShizukuManager.bindService(this@OptimizerService) ?: return@launch finishJob()
            val optimizer = SystemOptimizer(service)
            val ramBefore = optimizer.getRamInfo()

            val packages = service.listPackages()
            // Packages that must never be force-stopped
            val exclude = setOf(
                "com.dradatro.optimizer.lite",
                "moe.shizuku.privileged.api",
                "android", "com.android.systemui", "com.android.phone",
                "com.android.settings", "com.android.launcher3",
                "com.google.android.inputmethod",
                "com.motorola.launcher3"
            )
            var stopped = 0
            // Progress appears every 10 stops, out of the packages that are not excluded.
            val total = packages.count { it !in exclude }
            for (pkg in packages) {
                if (pkg !in exclude) {
                    service.forceStopPackage(pkg)
                    stopped++
                    if (stopped % 10 == 0) updateNotification("Stopped $stopped / $total apps")
                }
            }

            val ramAfter = optimizer.getRamInfo()
            // This is not clamped, so if RAM use rose during the run the reported figure is
            // negative.
            val freed = ramBefore.usedMb - ramAfter.usedMb
            updateNotification("Done: $stopped apps stopped, ${freed}MB RAM freed")
            sendResultBroadcast("STOP", stopped, freed.toInt())
            // The pause keeps the "Done" text up for three seconds before the job counts as
            // finished and may stop the service.
            delay(3000)
            finishJob()
        }
    }

    private fun performClearCaches() {
        running.incrementAndGet()
        scope.launch {
            updateNotification("Clearing caches...")
            val service = ShizukuManager.bindService(this@OptimizerService) ?: return@launch finishJob()
            val optimizer = SystemOptimizer(service)
            val storageBefore = optimizer.getStorageInfo()
            service.trimCaches()
            val storageAfter = optimizer.getStorageInfo()
            // A fall in free space is shown as 0. For example, 30.2 GB before and 30.7 GB after
            // gives 0.5, which is broadcast as 512 MB.
            val freedGb = (storageAfter.freeGb - storageBefore.freeGb).coerceAtLeast(0.0)
            updateNotification("Done: ${String.format(java.util.Locale.US, "%.1f", freedGb)}GB storage freed")
            // Cache clearing has no count, so 0 is sent. The GB figure times 1024 is cut down to
            // whole MB.
            sendResultBroadcast("CLEAR", 0, (freedGb * 1024).toInt())
            delay(3000)
            finishJob()
        }
    }

    private fun finishJob() {
        // The atomic decrement means exactly one job, the one that reaches zero, calls stopSelf.
        if (running.decrementAndGet() == 0) stopSelf()
    }

    private fun sendResultBroadcast(type: String, count: Int, freedMb: Int) {
        // The extras are type ("STOP" or "CLEAR"), count and freed_mb.
        val intent = Intent("com.dradatro.optimizer.lite.RESULT")
        intent.putExtra("type", type)
        intent.putExtra("count", count)
        intent.putExtra("freed_mb", freedMb)
        sendBroadcast(intent)
    }

    private fun updateNotification(text: String) {
        val nm = getSystemService(NotificationManager::class.java)
        // Reusing NOTIF_ID replaces the foreground notification in place instead of adding a new
        // one.
        nm.notify(NOTIF_ID, createNotification(text))
    }

    private fun createNotification(text: String): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("DRADATRO Lite")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_menu_manage)
            .setOngoing(true)
            .build()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(CHANNEL_ID, "DRADATRO Lite Service",
            NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    override fun onDestroy() {
        // Cancelling the scope stops jobs in flight, so their finishJob and result broadcast are
        // not reached.
        scope.cancel()
        super.onDestroy()
    }
}
