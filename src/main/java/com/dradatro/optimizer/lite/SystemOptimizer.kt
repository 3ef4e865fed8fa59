/*
 * Reports RAM and data-partition storage figures and runs bulk actions through the injected
 * service: force-stopping installed packages and trimming caches. RAM figures come from
 * /proc/meminfo read through a shell process, and storage figures come from StatFs. Both readers
 * return an all-zero record if anything throws.
 */
package com.dradatro.optimizer.lite

import android.os.Environment
import android.os.StatFs
import java.io.BufferedReader
import java.io.InputStreamReader

class SystemOptimizer(private val service: IOptimizerService) {

    data class RamInfo(
        val totalMb: Long,
        val freeMb: Long,
        val usedMb: Long
    )

    data class StorageInfo(
        val totalGb: Double,
        val freeGb: Double,
        val usedGb: Double
    )

    /**
     * Packages in this set are never passed to forceStopPackage by stopAllApps.
     */
    private val excludedPackages = setOf(
        "com.dradatro.optimizer.lite",
        "moe.shizuku.privileged.api",
        "android",
        "com.android.systemui",
        "com.android.phone",
        "com.android.settings",
        "com.android.launcher3",
        "com.google.android.inputmethod",
        "com.motorola.launcher3",
        "com.motorola.systemui"
    )

    fun getRamInfo(): RamInfo {
        return try {
            val process = Runtime.getRuntime().exec(
                arrayOf("sh", "-c", "cat /proc/meminfo")
            )
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            var total = 0L
            var available = 0L

            var line: String?
            while (reader.readLine().also { line = it } != null) {
                when {
                    // Meminfo lines look like "MemTotal: 8000000 kB", so splitting on whitespace
                    // puts the kB count at index 1. If MemAvailable is absent, available stays 0.
                    line!!.startsWith("MemTotal:") ->
                        total = line!!.split("""\s+""".toRegex())[1].toLong()
                    line!!.startsWith("MemAvailable:") ->
                        available = line!!.split("""\s+""".toRegex())[1].toLong()
                }
            }
            reader.close()
            process.destroy()

            // kB divided by 1024 gives MB, so 8000000 kB becomes 7812 MB. Used is the difference
            // of the already-truncated MB values.
            RamInfo(total / 1024, available / 1024, total / 1024 - available / 1024)
        } catch (_: Exception) {
            RamInfo(0, 0, 0)
        }
    }

    fun getStorageInfo(): StorageInfo {
        return try {
            val stat = StatFs(Environment.getDataDirectory().path)
            val total = stat.totalBytes
            val available = stat.availableBytes
            // Dividing by 1024³ converts bytes to GB. Used counts every byte that is not
            // available.
            StorageInfo(
                total / (1024.0 * 1024 * 1024),
                available / (1024.0 * 1024 * 1024),
                (total - available) / (1024.0 * 1024 * 1024)
            )
        } catch (_: Exception) {
            StorageInfo(0.0, 0.0, 0.0)
        }
    }

    suspend fun stopAllApps(onProgress: (current: Int, total: Int, appName: String) -> Unit): Int {
        val packages = service.listPackages()
            .filter { it !in excludedPackages }

        // The progress count is 1-based and ends at the filtered size. An empty list makes no
        // callbacks.
        packages.forEachIndexed { index, pkg ->
            service.forceStopPackage(pkg)
            onProgress(index + 1, packages.size, pkg)
        }

        // This is the number of stop calls made, not a count of confirmed stops.
        return packages.size
    }

    suspend fun clearAllCaches(): Boolean {
        return service.trimCaches()
    }
}
