package com.dradatro.optimizer.lite

import android.util.Log

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

/**
 * Binder implementation of IOptimizerService. Commands run with the identity of the process that
 * hosts this object.
 */
class OptimizerServiceImpl : IOptimizerService.Stub() {

    companion object {
        private const val TAG = "DRADATROLiteServiceImpl"
    }

    override fun executeCommand(command: String): String {
        return try {
            val process = ProcessBuilder("sh", "-c", command).redirectError(File("/dev/null")).start()
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            val sb = StringBuilder()
            var line: String? = null
            // Only stdout is read. stderr goes to /dev/null, and the exit code is ignored.
            while (reader.readLine().also { line = it } != null) {
                sb.append(line!!).append('\n')
            }
            process.waitFor()
            // This closes the finished process's streams.
            process.destroy()
            sb.toString()
        } catch (e: Exception) {
            // Errors come back as "Error: …" text instead of an exception across the binder.
            // listPackages then finds no "package:" lines and returns an empty array.
            Log.e(TAG, "Command failed: $command", e)
            "Error: ${e.message}"
        }
    }

    override fun listPackages(): Array<String> {
        // -3 limits the list to third-party packages.
        return executeCommand("pm list packages -3")
            .lines()
            .filter { it.startsWith("package:") }
            .map { it.removePrefix("package:").trim() }
            .toTypedArray()
    }

    override fun forceStopPackage(packageName: String): Boolean {
        return try {
            // Arguments are passed directly, without a shell, so the package name cannot inject commands
            val process = Runtime.getRuntime().exec(arrayOf("am", "force-stop", packageName))
            // This returns true only when the command exits with code 0.
            process.waitFor() == 0
        } catch (_: Exception) {
            false
        }
    }

    override fun trimCaches(): Boolean {
        return try {
            // Requesting a huge amount of free space makes the system trim as much cache as it can
            val process = Runtime.getRuntime().exec(arrayOf("sh", "-c", "pm trim-caches 999999999999999"))
            process.waitFor() == 0
        } catch (_: Exception) {
            false
        }
    }
}
