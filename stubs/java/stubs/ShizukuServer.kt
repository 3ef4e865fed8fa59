/*
 * Stand-in for the Shizuku app and its privileged server, a host that can't run here. It lives in
 * the app's own process: installed in Robolectric's package manager, it hands its binder to the
 * app through the app's ShizukuProvider as the real server does, answers the permission request
 * with the user's answer given to it (null: the user leaves the dialog open), and hosts user
 * services by creating the class that the arguments name. The real Shizuku client library in the
 * app talks to it unchanged.
 */
package stubs

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import moe.shizuku.api.BinderContainer
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import org.robolectric.Shadows.shadowOf
import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuApiConstants

class ShizukuServer(private val context: Context, private val answer: Boolean?) : IShizukuService.Stub() {

    companion object {
        const val PACKAGE = "moe.shizuku.privileged.api"

        /** Installs the Shizuku app (or another), with its launcher activity, in Robolectric's package manager. */
        fun install(context: Context, pkg: String = PACKAGE) {
            val pm = shadowOf(context.packageManager)
            pm.installPackage(PackageInfo().apply { packageName = pkg })
            val launcher = ComponentName(pkg, "$pkg.MainActivity")
            pm.addActivityIfNotPresent(launcher)
            pm.addIntentFilterForActivity(launcher,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    /** The permission requests that reached the server */
    var requests = 0
    private var application: IShizukuApplication? = null
    private var granted = false
    private val services = HashMap<String, IBinder>()
    private val connections = HashMap<IBinder, IShizukuServiceConnection>()

    /** Starts the server: its binder reaches the app through a sendBinder call on its ShizukuProvider. */
    fun start() {
        val extras = Bundle()
        extras.putParcelable("moe.shizuku.privileged.api.intent.extra.BINDER", BinderContainer(this))
        context.contentResolver.call(Uri.parse("content://${context.packageName}.shizuku"), "sendBinder", null, extras)
    }

    /** Stops the server as when it dies: its user services die with it and the app loses the binder. */
    fun stop() {
        connections.values.forEach { it.died() }
        connections.clear()
        services.clear()
        Shizuku.onBinderReceived(null, context.packageName)
    }

    override fun attachApplication(application: IShizukuApplication, args: Bundle) {
        this.application = application
        application.bindApplication(Bundle().apply {
            putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, granted)
            putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, 13)
            putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, 2000)
        })
    }

    override fun checkSelfPermission(): Boolean = granted

    /** The user answers the first request; later ones stay open, as a dialog the user leaves. */
    override fun requestPermission(requestCode: Int) {
        granted = answer.takeIf { requests++ == 0 } ?: return
        application!!.dispatchRequestPermissionResult(requestCode,
            Bundle().apply { putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, granted) })
    }

    override fun addUserService(conn: IShizukuServiceConnection, args: Bundle): Int {
        val component = args.getParcelable<ComponentName>(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT)!!
        val service = services.getOrPut(component.className) {
            Class.forName(component.className).getDeclaredConstructor().newInstance() as IBinder
        }
        connections[conn.asBinder()] = conn
        conn.connected(service)
        return 0
    }

    override fun removeUserService(conn: IShizukuServiceConnection, args: Bundle): Int {
        connections.remove(conn.asBinder())
        services.remove(args.getParcelable<ComponentName>(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT)!!.className)
        return 0
    }

    override fun getVersion(): Int = throw UnsupportedOperationException()
    override fun getUid(): Int = throw UnsupportedOperationException()
    override fun checkPermission(permission: String?): Int = throw UnsupportedOperationException()
    override fun newProcess(cmd: Array<String>?, env: Array<String>?, dir: String?): IRemoteProcess =
        throw UnsupportedOperationException()
    override fun getSELinuxContext(): String = throw UnsupportedOperationException()
    override fun getSystemProperty(name: String?, defaultValue: String?): String = throw UnsupportedOperationException()
    override fun setSystemProperty(name: String?, value: String?) = throw UnsupportedOperationException()
    override fun shouldShowRequestPermissionRationale(): Boolean = throw UnsupportedOperationException()
    override fun exit() = throw UnsupportedOperationException()
    override fun attachUserService(binder: IBinder?, options: Bundle?) = throw UnsupportedOperationException()
    override fun dispatchPackageChanged(intent: Intent?) = throw UnsupportedOperationException()
    override fun isHidden(uid: Int): Boolean = throw UnsupportedOperationException()
    override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?) =
        throw UnsupportedOperationException()
    override fun getFlagsForUid(uid: Int, mask: Int): Int = throw UnsupportedOperationException()
    override fun updateFlagsForUid(uid: Int, mask: Int, value: Int) = throw UnsupportedOperationException()
}
