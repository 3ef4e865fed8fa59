/*
 * Wraps the Shizuku client library for this app: it checks that Shizuku is installed, running and
 * permitted, then binds a user service that hosts OptimizerServiceImpl in a separate privileged
 * process. Callers must have permission granted before calling bindService, which otherwise
 * returns null without asking for it. bindService suspends until Shizuku connects, then caches the
 * IOptimizerService proxy. The connection callbacks and cancellation share activeService and
 * activeConnection: they set them on connect and clear them on disconnect or cancel. getService
 * reads the cached proxy without binding.
 */
package com.dradatro.optimizer.lite

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder
import android.util.Log
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import rikka.shizuku.Shizuku

object ShizukuManager {

    private const val SHIZUKU_PKG = "moe.shizuku.privileged.api"
    private const val PERMISSION_REQUEST_CODE = 100
    private const val TAG = "DRADATROLite"

    /**
     * Set by bindService and its connection callbacks, and cleared when the service disconnects, a
     * liveness probe fails or a bind is cancelled.
     */
    private var activeConnection: ServiceConnection? = null
    private var activeService: IOptimizerService? = null

    fun isShizukuInstalled(context: Context): Boolean = try {
        // Only shows the package is present; getPackageInfo throws NameNotFoundException when it
        // is absent.
        context.packageManager.getPackageInfo(SHIZUKU_PKG, 0)
        true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }

    /**
     * Any exception from the binder ping counts as not running.
     */
    fun isShizukuRunning(): Boolean = try {
        Shizuku.pingBinder()
    } catch (_: Exception) {
        false
    }

    fun hasPermission(): Boolean = try {
        // The running check comes first, so checkSelfPermission is never called while there is no
        // binder.
        isShizukuRunning() && Shizuku.checkSelfPermission() ==
                PackageManager.PERMISSION_GRANTED
    } catch (_: Exception) {
        false
    }

    /**
     * Does nothing if Shizuku is down; the grant or denial arrives only through a listener added
     * with addPermissionResultListener.
     */
    fun requestPermission() {
        try {
            if (isShizukuRunning()) {
                Shizuku.requestPermission(PERMISSION_REQUEST_CODE)
            }
        } catch (_: Exception) {
        }
    }

    fun addPermissionResultListener(listener: (Int, Int) -> Unit) {
        // Each call registers one more listener, and none is removed here.
        Shizuku.addRequestPermissionResultListener(
            object : Shizuku.OnRequestPermissionResultListener {
                override fun onRequestPermissionResult(requestCode: Int, grantResult: Int) {
                    listener(requestCode, grantResult)
                }
            }
        )
    }

    fun addBinderListeners(onReceived: () -> Unit, onDead: () -> Unit) {
        Shizuku.addBinderReceivedListener { onReceived() }
        Shizuku.addBinderDeadListener { onDead() }
    }

    suspend fun bindService(context: Context): IOptimizerService? {
        // Probes the cached proxy with a real remote call; if that throws, the cache is cleared
        // and a fresh bind follows.
        activeService?.let {
            try {
                it.listPackages()
                return it
            } catch (_: Exception) {
                activeService = null
                activeConnection = null
            }
        }
        if (!isShizukuRunning()) return null
        if (!hasPermission()) return null

        return suspendCancellableCoroutine { cont ->
            val componentName = ComponentName(context, OptimizerServiceImpl::class.java)

            val args = Shizuku.UserServiceArgs(componentName)
                .processNameSuffix("dradatro_lite")
                .debuggable(false)
                .version(1)

            val conn = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                    service?.let {
                        val svc = IOptimizerService.Stub.asInterface(it)
                        activeService = svc
                        activeConnection = this
                        // The isActive check stops a second resume if the callback fires again
                        // after a rebind or after cancellation, since resuming twice would throw.
                        if (cont.isActive) cont.resume(svc)
                    } ?: run {
                        // A null binder reaches the caller as null, the same result as Shizuku not
                        // running.
                        if (cont.isActive) cont.resume(null)
                    }
                }

                // Only clears the cache; the continuation was already resumed on connect.
                override fun onServiceDisconnected(name: ComponentName?) {
                    activeService = null
                    activeConnection = null
                }
            }

            Shizuku.bindUserService(args, conn)
            activeConnection = conn

            cont.invokeOnCancellation {
                try {
                    // Passing true also asks Shizuku to remove the user service, not just drop
                    // this connection.
                    Shizuku.unbindUserService(args, conn, true)
                } catch (_: Exception) {
                }
                activeService = null
                activeConnection = null
            }
        }
    }

    fun launchShizukuApp(context: Context) {
        try {
            val intent = context.packageManager
                .getLaunchIntentForPackage(SHIZUKU_PKG)
            if (intent != null) {
                // NEW_TASK lets a non-Activity context start the launcher activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to launch Shizuku", e)
        }
    }

    /**
     * Not checked for liveness, and null until a bind has connected.
     */
    fun getService(): IOptimizerService? = activeService
}
