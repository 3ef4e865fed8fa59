/*
 * The start: runs the app in Robolectric, its host here, with the stand-ins for the Shizuku server
 * and the device's pm and am. Kept out of the default test run; README shows the command:
 *   mvn test -Dtest=StartApp [-Dallow=true|false] [-Dapps=FOLDER] [-Dpress="Stop All,Clear Caches"]
 * allow is the user's answer to Shizuku's first permission request (unset: no answer), apps the
 * folder of stand-in installed apps, press the labels of the buttons to press, one after another.
 */
package stubs

import android.app.Activity
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.dradatro.optimizer.lite.MainActivity
import com.dradatro.optimizer.lite.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowStatFs

/** Runs the main looper's tasks until done() holds, for at most 20 s. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    val looper = shadowOf(Looper.getMainLooper())
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
    }
}

/** The enabled or disabled button of the screen that reads label, if any. */
fun findButton(activity: Activity, label: String): Button? {
    val found = ArrayList<View>()
    activity.window.decorView.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT)
    return found.filterIsInstance<Button>().firstOrNull { it.text == label }
}

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val apps = File(System.getenv("DRADATRO_APPS")).apply { mkdirs() }
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (apps.totalSpace / ShadowStatFs.BLOCK_SIZE).toInt(),
            (apps.freeSpace / ShadowStatFs.BLOCK_SIZE).toInt(), (apps.usableSpace / ShadowStatFs.BLOCK_SIZE).toInt())
        ShizukuServer.install(app)
        val server = ShizukuServer(app, System.getProperty("allow")?.toBoolean())
        server.start()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val text = { id: Int -> activity.findViewById<TextView>(id).text }
        val show = {
            idleUntil { text(R.id.ram_text).isNotEmpty() && activity.findViewById<View>(R.id.progress_bar).visibility == View.GONE }
            println("${activity.title}\n${text(R.id.shizuku_status_text)}\n${text(R.id.ram_text)}\n${text(R.id.storage_text)}")
            println("Status: ${text(R.id.status_text)}\nResult: ${text(R.id.result_text)}")
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("Opened: ${it.dataString ?: it.component}") }
            ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { println("Dialog: ${shadowOf(it).message}"); it.dismiss() }
        }
        show()
        for (label in System.getProperty("press", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            val button = findButton(activity, label)
            println("\n> $label")
            when {
                button == null -> println("No button \"$label\"")
                !button.isEnabled -> println("\"$label\" is disabled")
                else -> { button.performClick(); show() }
            }
        }
        server.stop()
    }
}
