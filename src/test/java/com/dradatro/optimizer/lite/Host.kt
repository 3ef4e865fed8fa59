package com.dradatro.optimizer.lite

import android.app.Application
import android.os.Environment
import android.os.Looper
import java.io.File
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import stubs.ShizukuServer

val app: Application get() = RuntimeEnvironment.getApplication()

/** MainActivity as the launcher starts it, from the manifest. */
fun launchMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java,
    app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()

/** The data partition: 32 GiB free of 128 GiB. */
fun registerStorage() = ShadowStatFs.registerStats(Environment.getDataDirectory(), 128 * 262144, 32 * 262144, 32 * 262144)

fun memTotalMb() = File("/proc/meminfo").readLines().first { it.startsWith("MemTotal:") }
    .split(Regex("\\s+"))[1].toLong() / 1024

/** The stand-in installed apps that stubs/bin/pm and am work on, each with a cached file. */
fun standInApps(vararg packages: String): File {
    val apps = File(System.getenv("DRADATRO_APPS")).apply { deleteRecursively() }
    for (pkg in packages) File(apps, "$pkg/cache").apply { mkdirs() }.resolve("data").writeText("cached")
    return apps
}

fun stoppedApps(apps: File) = apps.list()!!.filter { File(apps, "$it/stopped").exists() }.sorted()

/** Starts the Shizuku stand-in for a test and ends it after, since Shizuku's state outlives a test. */
abstract class WithShizuku {
    var server: ShizukuServer? = null

    fun startShizuku(answer: Boolean?) = ShizukuServer(app, answer).also {
        ShizukuServer.install(app)
        server = it
        it.start()
    }

    @After
    fun stopShizuku() {
        server?.stop()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
