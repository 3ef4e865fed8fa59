/*
 * Runs the main screen of the optimizer: it shows RAM and storage usage, tracks the state of the
 * Shizuku service and runs two privileged actions, stopping apps and clearing caches. onCreate
 * binds the views and registers Shizuku listeners, each of which re-runs checkShizukuStatus, so
 * the Stop and Clear buttons are enabled only while Shizuku is connected and permission is
 * granted. A main-thread Handler re-posts updateRunnable every three seconds while the activity is
 * resumed. Each operation disables both buttons, does its work on Dispatchers.IO through a
 * SystemOptimizer built from the bound service, then restores the UI and refreshes widgets. The
 * remaining public methods open store, donation and support links.
 */
package com.dradatro.optimizer.lite

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * DRADATRO Lite — Main Activity
 *
 * Flow: App opens → checks Shizuku → updates system info
 *       → user hits Stop All or Clear Caches
 */
class MainActivity : AppCompatActivity() {

    // ─────────────────────────────────────────────────────────────
    // UI REFERENCES
    // ─────────────────────────────────────────────────────────────
    private lateinit var ramBar: ProgressBar
    /**
     * Like every view field here, this is lateinit and set in onCreate, so reading it before
     * setContentView and binding have run throws UninitializedPropertyAccessException.
     */
    private lateinit var ramText: TextView
    private lateinit var storageBar: ProgressBar
    private lateinit var storageText: TextView
    private lateinit var btnStop: Button
    private lateinit var btnClear: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var statusText: TextView
    private lateinit var currentOpText: TextView
    private lateinit var resultText: TextView
    private lateinit var shizukuStatusDot: View
    private lateinit var shizukuStatusText: TextView
    private lateinit var btnOpenShizuku: Button

    // ─────────────────────────────────────────────────────────────
    // SYSTEM TELEMETRY
    // ─────────────────────────────────────────────────────────────
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Bound to the main looper, so this runnable and the view updates it triggers run on the UI
     * thread. Each run re-posts itself, so polling continues until onPause or onResume removes it.
     */
    private val updateRunnable = object : Runnable {
        override fun run() {
            updateSystemInfo()
            handler.postDelayed(this, 3000) // Update every 3 seconds
        }
    }

    // ─────────────────────────────────────────────────────────────
    // LIFECYCLE
    // ─────────────────────────────────────────────────────────────
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        title = "DRADATRO Lite"

        // Bind all views
        ramBar = findViewById(R.id.ram_bar)
        ramText = findViewById(R.id.ram_text)
        storageBar = findViewById(R.id.storage_bar)
        storageText = findViewById(R.id.storage_text)
        btnStop = findViewById(R.id.btn_stop)
        btnClear = findViewById(R.id.btn_clear)
        progressBar = findViewById(R.id.progress_bar)
        statusText = findViewById(R.id.status_text)
        currentOpText = findViewById(R.id.current_op_text)
        resultText = findViewById(R.id.result_text)
        shizukuStatusDot = findViewById(R.id.shizuku_status_dot)
        shizukuStatusText = findViewById(R.id.shizuku_status_text)
        btnOpenShizuku = findViewById(R.id.btn_open_shizuku)

        // Listeners (registered once)
        ShizukuManager.addPermissionResultListener { _, _ ->
            lifecycleScope.launch(Dispatchers.Main) { checkShizukuStatus() }
        }
        // These callbacks can arrive off the main thread, so they hop to Dispatchers.Main before
        // touching views. They are tied to lifecycleScope, so none of them run once the activity
        // is destroyed.
        ShizukuManager.addBinderListeners(
            onReceived = { lifecycleScope.launch(Dispatchers.Main) { checkShizukuStatus() } },
            onDead = { lifecycleScope.launch(Dispatchers.Main) { checkShizukuStatus() } }
        )

        // Open Shizuku app
        btnOpenShizuku.setOnClickListener {
            ShizukuManager.launchShizukuApp(this)
        }

        // Wire buttons
        btnStop.setOnClickListener { performStopAll() }
        btnClear.setOnClickListener { performClearCaches() }

        // Initial state
        checkShizukuStatus()
        updateSystemInfo()
        handler.post(updateRunnable)
    }

    // ─────────────────────────────────────────────────────────────
    // SHIZUKU STATUS
    // ─────────────────────────────────────────────────────────────
    private var autoLaunchedShizuku = false

    /**
     * The checks run in order: installed, then running, then permission. A later branch can
     * therefore assume the earlier conditions passed, and permission is requested only when the
     * service is reachable.
     */
    private fun checkShizukuStatus() {
        when {
            !ShizukuManager.isShizukuInstalled(this) -> {
                shizukuStatusDot.setBackgroundColor(Color.parseColor("#FF2A2A"))
                shizukuStatusText.text = "Shizuku: Not Installed"
                shizukuStatusText.setTextColor(Color.parseColor("#FF2A2A"))
                btnOpenShizuku.visibility = View.GONE
                btnStop.isEnabled = false
                btnClear.isEnabled = false
            }
            !ShizukuManager.isShizukuRunning() -> {
                shizukuStatusDot.setBackgroundColor(Color.parseColor("#FFAA00"))
                shizukuStatusText.text = "Shizuku: Not Running"
                shizukuStatusText.setTextColor(Color.parseColor("#FFAA00"))
                btnOpenShizuku.visibility = View.VISIBLE
                btnStop.isEnabled = false
                btnClear.isEnabled = false
                // Auto-launch Shizuku once so user can start it
                if (!autoLaunchedShizuku) {
                    autoLaunchedShizuku = true
                    ShizukuManager.launchShizukuApp(this)
                }
            }
            // This is the only branch that enables the buttons; every other state leaves them
            // disabled.
            ShizukuManager.hasPermission() -> {
                shizukuStatusDot.setBackgroundColor(Color.parseColor("#00FF66"))
                shizukuStatusText.text = "Shizuku: Connected"
                shizukuStatusText.setTextColor(Color.parseColor("#00FF66"))
                btnOpenShizuku.visibility = View.GONE
                btnStop.isEnabled = true
                btnClear.isEnabled = true
            }
            else -> {
                shizukuStatusDot.setBackgroundColor(Color.parseColor("#FFAA00"))
                shizukuStatusText.text = "Shizuku: Permission Needed"
                shizukuStatusText.setTextColor(Color.parseColor("#FFAA00"))
                btnOpenShizuku.visibility = View.GONE
                btnStop.isEnabled = false
                btnClear.isEnabled = false
                // The result comes back through the permission listener registered in onCreate,
                // which calls this method again to redraw the new state.
                ShizukuManager.requestPermission()
            }
        }
    }

    // ─────────────────────────────────────────────────────────────
    // SYSTEM TELEMETRY
    // ─────────────────────────────────────────────────────────────
    private fun updateSystemInfo() {
        // Each call launches a new coroutine. The blocking reads happen on IO and only the view
        // updates run on Main.
        lifecycleScope.launch(Dispatchers.Main) {
            val (ramInfo, storageInfo) = withContext(Dispatchers.IO) {
                try {
                    // RAM — read /proc/meminfo
                    val process = Runtime.getRuntime()
                        .exec(arrayOf("sh", "-c", "cat /proc/meminfo"))
                    val reader = BufferedReader(InputStreamReader(process.inputStream))
                    var total = 0L; var available = 0L
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        when {
                            line!!.startsWith("MemTotal:") ->
                                total = line!!.split("\\s+".toRegex())[1].toLong()
                            line!!.startsWith("MemAvailable:") ->
                                available = line!!.split("\\s+".toRegex())[1].toLong()
                        }
                    }
                    reader.close()
                    process.destroy()

                    // Dividing kB by 1024 gives MB. For total 8000000 and available 5000000 kB:
                    // total 7812 MB, available 4882 MB, used 2929 MB.
                    val ramTotal = total / 1024
                    val ramAvail = available / 1024
                    val ramUsed = (total - available) / 1024

                    // Storage — local StatFs
                    val stat = StatFs(Environment.getDataDirectory().path)
                    val storTotal = stat.totalBytes
                    val storFree = stat.availableBytes
                    val storUsed = storTotal - storFree

                    Pair(
                        Triple(ramTotal, ramAvail, ramUsed),
                        Triple(storTotal, storFree, storUsed)
                    )
                } catch (e: Exception) {
                    // Any failure, such as a parse error or exec error, collapses both triples to
                    // zeros, which the UI then shows as 0/0 MB and 0%.
                    Pair(Triple(0L, 0L, 0L), Triple(0L, 0L, 0L))
                }
            }

            val (ramTotal, ramAvail, ramUsed) = ramInfo
            // The zero check avoids dividing by zero after a failed read. With 2929 used of 7812,
            // 0.3749 × 100 truncates to 37.
            val ramPercent = if (ramTotal > 0) ((ramUsed.toFloat() / ramTotal) * 100).toInt() else 0
            ramBar.progress = ramPercent
            ramText.text = "RAM: $ramUsed/$ramTotal MB ($ramPercent%)"

            val (storTotal, storFree, storUsed) = storageInfo
            // Bytes are divided by 1024³ to get GiB. Formatting with Locale.US keeps a dot as the
            // decimal mark on every device locale.
            val storTotalGb = storTotal / (1024.0 * 1024.0 * 1024.0)
            val storFreeGb = storFree / (1024.0 * 1024.0 * 1024.0)
            val storPercent = if (storTotal > 0) ((storUsed.toFloat() / storTotal) * 100).toInt() else 0
            storageBar.progress = storPercent
            storageText.text = "Storage: ${"%.1f".format(Locale.US, storFreeGb)} / ${"%.1f".format(Locale.US, storTotalGb)} GB (${storPercent}%)"
        }
    }

    // ─────────────────────────────────────────────────────────────
    // OPERATIONS
    // ─────────────────────────────────────────────────────────────

    private fun performStopAll() {
        // Both buttons stay disabled until the coroutine finishes, which prevents a second
        // operation from starting while one is running.
        btnStop.isEnabled = false
        btnClear.isEnabled = false
        progressBar.visibility = View.VISIBLE
        statusText.text = "Stopping all apps..."
        resultText.text = ""

        lifecycleScope.launch(Dispatchers.Main) {
            val (stopped, freed) = withContext(Dispatchers.IO) {
                try {
                    // When no service binding is returned, the run ends early with a zero count
                    // and zero freed. The UI reports this as a completed run with 0 apps.
                    val service = ShizukuManager.bindService(this@MainActivity)
                        ?: return@withContext Pair(0, 0L)

                    val optimizer = SystemOptimizer(service)
                    val beforeRam = optimizer.getRamInfo()

                    // The progress callback runs on the IO thread, so view changes go through
                    // runOnUiThread. With 3 of 12 done, the bar shows 3 × 100 / 12 = 25.
                    val count = optimizer.stopAllApps { completed, total, currentApp ->
                        runOnUiThread {
                            currentOpText.text = "Stopping $currentApp ($completed/$total)"
                            progressBar.progress = if (total > 0) (completed * 100 / total) else 0
                        }
                    }

                    val afterRam = optimizer.getRamInfo()
                    // The freed amount is the change in used MB measured by the optimizer before
                    // and after stopping. It depends on how quickly the system reclaims memory
                    // between the two reads.
                    Pair(count, beforeRam.usedMb - afterRam.usedMb)
                } catch (e: Exception) {
                    // A count of -1 marks a failed run.
                    Pair(-1, 0L)
                }
            }

            // Done
            progressBar.visibility = View.GONE
            // The sentinel count of −1 set in the catch block is the only case that shows Failed.
            // Any count of zero or more counts as a success.
            statusText.text = if (stopped >= 0) "Complete" else "Failed"
            currentOpText.text = ""
            resultText.text = if (stopped >= 0) "$stopped apps stopped · ${freed}MB RAM freed" else "Stop failed — is Shizuku running?"
            btnStop.isEnabled = true
            btnClear.isEnabled = true

            // Refresh widgets
            DRADATROWidgetProvider.updateAllWidgets(this@MainActivity)
        }
    }

    /**
     * Follows the same disable, run on IO, then restore pattern as performStopAll. Here, however,
     * a missing service binding is reported as a failure rather than as zero results.
     */
    private fun performClearCaches() {
        btnStop.isEnabled = false
        btnClear.isEnabled = false
        progressBar.visibility = View.VISIBLE
        statusText.text = "Clearing caches..."
        resultText.text = ""

        lifecycleScope.launch(Dispatchers.Main) {
            val (success, freedGb) = withContext(Dispatchers.IO) {
                try {
                    val service = ShizukuManager.bindService(this@MainActivity)
                        ?: return@withContext Pair(false, 0.0)

                    val optimizer = SystemOptimizer(service)
                    val beforeStorage = optimizer.getStorageInfo()

                    runOnUiThread { currentOpText.text = "Running pm trim-caches..." }

                    val cleared = optimizer.clearAllCaches()

                    val afterStorage = optimizer.getStorageInfo()
                    // Freed space is the rise in free GB. It is clamped at zero so that other apps
                    // writing during the trim never produce a negative value.
                    val freed = (afterStorage.freeGb - beforeStorage.freeGb).coerceAtLeast(0.0)
                    Pair(cleared, freed)
                } catch (e: Exception) {
                    Pair(false, 0.0)
                }
            }

            progressBar.visibility = View.GONE
            statusText.text = if (success) "Complete" else "Failed"
            currentOpText.text = ""
            // The freed amount is shown with one decimal, so anything under 0.05 GB appears as
            // 0.0GB even on success.
            resultText.text = if (success) {
                "Cache cleared · ${"%.1f".format(Locale.US, freedGb)}GB freed"
            } else {
                "Clear failed — is Shizuku running?"
            }
            btnStop.isEnabled = true
            btnClear.isEnabled = true

            // Refresh widgets
            DRADATROWidgetProvider.updateAllWidgets(this@MainActivity)
        }
    }

    // ─────────────────────────────────────────────────────────────
    // LIFECYCLE CALLBACKS
    // ─────────────────────────────────────────────────────────────
    override fun onResume() {
        super.onResume()
        // The Shizuku state may change while the user is in another app, for example after
        // starting the service there, so it is re-checked on every return.
        checkShizukuStatus()
        // Avoid a second update loop when onCreate already started one
        handler.removeCallbacks(updateRunnable)
        handler.post(updateRunnable)
    }

    override fun onPause() {
        super.onPause()
        // Removing the callback stops polling while the screen is not in the foreground. onResume
        // posts it again.
        handler.removeCallbacks(updateRunnable)
    }

    // ─────────────────────────────────────────────────────────────
    // BUY / LINK HELPERS
    // ─────────────────────────────────────────────────────────────

    /** Open the installed app, or the PayPal checkout when it is missing */
    private fun launchOrBuy(pkg: String, itemName: String, itemNumber: String, amount: String, returnItem: String) {
        // This returns null when the package is not installed or has no launcher activity, and in
        // either case checkout opens instead.
        val intent = packageManager.getLaunchIntentForPackage(pkg)
        if (intent != null) {
            startActivity(intent)
        } else {
            openPayPalCheckout(itemName, itemNumber, amount, returnItem)
        }
    }

    /**
     * Like the other public View-taking methods below, it has the signature used for layout
     * onClick handlers, and the View argument is not read.
     */
    fun openCashApp(view: View) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://cash.app/\$samplecash")))
    }
    
    fun openWebsite(view: View) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/thank-you.html")))
    }

    fun storePro(view: View) {
        // Arguments are the package to launch, then the checkout item name, item number, price
        // string in USD and the tag added to the return page.
        launchOrBuy("com.dradatro.optimizer", "DRADATRO Pro v3.0 — Full 10-Tab Toolkit", "DRADATRO-PRO-V3", "2.99", "pro")
    }

    fun storeProPlus(view: View) {
        launchOrBuy("com.dradatro.optimizer.proplus", "DRADATRO Pro+ v4.0 — AI Terminal Edition", "DRADATRO-PROPLUS-V4", "4.99", "proplus")
    }

    fun storeNetGuard(view: View) {
        launchOrBuy("com.dradatro.netguard", "DRADATRO NetGuard — Network & Security Scanner", "DRADATRO-NETGUARD", "1.99", "netguard")
    }

    fun storeHelper(view: View) {
        // Here the launch check uses the Shizuku package itself. When it is installed, this button
        // opens that app instead of the checkout.
        launchOrBuy("moe.shizuku.privileged.api", "DRADATRO Tunnel v1.0 — Shizuku shell engine", "DRADATRO-TUNNEL", "1.49", "tunnel")
    }

    fun storeNetOps(view: View) {
        launchOrBuy("com.dradatro.netops", "DRADATRO NetOps — Radio Control & Integrity Suite", "DRADATRO-NETOPS", "6.99", "netops")
    }

    fun storeOs(view: View) {
        launchOrBuy("com.dradatro.os", "DRADATRO OS — Premium Desktop Experience", "DRADATRO-OS", "9.99", "os")
    }

    fun storeManager(view: View) {
        launchOrBuy("com.dradatro.manager", "DRADATRO Manager v1.0 — Suite Command Center", "DRADATRO-MANAGER", "1.29", "manager")
    }

    fun buyBundle(view: View) {
        // This always goes to checkout because there is no single package whose installation could
        // be checked.
        openPayPalCheckout("DRADATRO Complete Bundle — Pro+ + NetGuard + Source", "DRADATRO-BUNDLE", "4.99", "bundle")
    }

    fun openPayPalDonate(view: View) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paypal.com/donate/?business=payee@mail.example&currency_code=USD")))
    }

    fun openChime(view: View) {
        // Chime has no public payment-link URLs, so we can't deep-link.
        // Show the handle so donors can send directly.
        AlertDialog.Builder(this)
            .setTitle("DRADATRO — Chime")
            .setMessage("Send any amount to \$samplecash on Chime.\n\nChime has no public payment links, so the app cannot open it directly — thank you for supporting DRADATRO!")
            .setPositiveButton("OK", null)
            .show()
    }

    fun emailSupport(view: View) {
        // ACTION_SENDTO with a mailto URI limits the chooser to email apps. The subject is already
        // percent-encoded in the URI.
        startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example?subject=DRADATRO%20Support")))
    }

    /**
     * appendQueryParameter encodes each value, so item names with spaces, dashes or the + sign are
     * sent intact. A null returnItem gives a return page with no item parameter.
     */
    private fun openPayPalCheckout(itemName: String, itemNumber: String, amount: String, returnItem: String? = null) {
        val baseUri = Uri.parse("https://www.paypal.com/cgi-bin/webscr").buildUpon()
            .appendQueryParameter("cmd", "_xclick")
            .appendQueryParameter("business", "payee@mail.example")
            .appendQueryParameter("item_name", itemName)
            .appendQueryParameter("item_number", itemNumber)
            .appendQueryParameter("amount", amount)
            .appendQueryParameter("currency_code", "USD")
            .appendQueryParameter(
                "return",
                if (returnItem != null) "https://shop.example/thank-you.html?item=$returnItem"
                else "https://shop.example/thank-you.html"
            )
            .appendQueryParameter("cancel_return", "https://shop.example")
            .build()
        // An ACTION_VIEW intent hands the built checkout URL to whichever app handles web links,
        // usually a browser.
        startActivity(Intent(Intent.ACTION_VIEW, baseUri))
    }
}
