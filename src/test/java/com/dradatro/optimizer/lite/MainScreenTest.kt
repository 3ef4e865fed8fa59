/*
 * Drives MainActivity through Robolectric and checks what the screen shows and opens: the Shizuku
 * status and system figures at launch, that the generated view bindings inflate their layouts, and
 * which intent or dialog each store, donation and support button produces. Each test launches
 * through launchMain, so the activity gets the manifest's launcher intent. Clicks are read back
 * from the activity shadow's queue of started activities, which nextStartedActivity drains one
 * entry at a time.
 */
package com.dradatro.optimizer.lite

import android.graphics.Color
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.TextView
import com.dradatro.optimizer.lite.databinding.ActivityMainBinding
import com.dradatro.optimizer.lite.databinding.WidgetDradatroBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.ShizukuServer
import stubs.findButton
import stubs.idleUntil

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Test
    fun opensWithShizukuStatusAndSystemInfo() {
        // The stats are registered before launch so the screen reads 32 GiB free of 128 GiB. That
        // leaves 96 of 128 used, the 75% checked below.
        registerStorage()
        val activity = launchMain()
        val ram = activity.findViewById<TextView>(R.id.ram_text)
        // The RAM text fills in after launch, so the asserts wait for it first.
        idleUntil { ram.text.isNotEmpty() }

        assertEquals("DRADATRO Lite", activity.title)
        val status = activity.findViewById<TextView>(R.id.shizuku_status_text)
        // No Shizuku package is installed in this test, hence Not Installed in red and both job
        // buttons disabled.
        assertEquals("Shizuku: Not Installed", status.text)
        assertEquals(Color.parseColor("#FF2A2A"), status.currentTextColor)
        assertFalse(activity.findViewById<TextView>(R.id.btn_stop).isEnabled)
        assertFalse(activity.findViewById<TextView>(R.id.btn_clear).isEnabled)
        // Used RAM depends on the host, so only the total from memTotalMb is fixed. The captured
        // percent must match the bar.
        val percent = Regex("RAM: \\d+/${memTotalMb()} MB \\((\\d+)%\\)").matchEntire(ram.text)!!.groupValues[1]
        assertEquals(percent.toInt(), activity.findViewById<ProgressBar>(R.id.ram_bar).progress)
        assertEquals("Storage: 32.0 / 128.0 GB (75%)", activity.findViewById<TextView>(R.id.storage_text).text)
        assertEquals(75, activity.findViewById<ProgressBar>(R.id.storage_bar).progress)
    }

    @Test
    fun bindingsInflateTheirLayouts() {
        val inflater = LayoutInflater.from(app)
        assertEquals(R.id.progress_section, ActivityMainBinding.inflate(inflater).progressSection.id)
        assertEquals(R.id.widget_storage_text, WidgetDradatroBinding.inflate(inflater).widgetStorageText.id)
    }

    @Test
    fun storeButtonsOpenTheInstalledAppOrTheCheckout() {
        // ShizukuServer.install can put any package with a launcher activity into the package
        // manager, so the Pro button finds an installed app and opens it instead of a checkout.
        ShizukuServer.install(app, "com.dradatro.optimizer")
        val activity = launchMain()
        val opened = { label: String -> findButton(activity, label)!!.performClick(); shadowOf(activity).nextStartedActivity }

        assertEquals("com.dradatro.optimizer", opened("DRADATRO Pro").component!!.packageName)
        val checkout = opened("DRADATRO NetGuard").data!!
        // Dropping the query compares only the checkout's base address. The item fields are then
        // checked one by one.
        assertEquals("https://www.paypal.com/cgi-bin/webscr", checkout.buildUpon().clearQuery().toString())
        assertEquals("DRADATRO NetGuard — Network & Security Scanner", checkout.getQueryParameter("item_name"))
        assertEquals("DRADATRO-NETGUARD", checkout.getQueryParameter("item_number"))
        assertEquals("1.99", checkout.getQueryParameter("amount"))
        assertEquals("DRADATRO-BUNDLE", opened("Complete Bundle").data!!.getQueryParameter("item_number"))
    }

    @Test
    fun donationAndSupportButtons() {
        val activity = launchMain()
        for ((label, uri) in listOf(
            "Cash App" to "https://cash.app/\$samplecash",
            "PayPal Donate" to "https://www.paypal.com/donate/?business=payee@mail.example&currency_code=USD",
            "Website" to "https://shop.example/thank-you.html",
            "Email Support" to "mailto:support@mail.example?subject=DRADATRO%20Support"
        )) {
            findButton(activity, label)!!.performClick()
            assertEquals(uri, shadowOf(activity).nextStartedActivity.dataString)
        }
        // This button opens no URI and shows a dialog instead.
        findButton(activity, "Chime")!!.performClick()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }
}
