package ca.fenvonia

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.companion.CompanionDeviceManager
import android.content.Intent
import android.os.Looper
import androidx.core.app.ComponentActivity
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start: plays the part of the app's host, which cannot run here. It loads the modules that
 * expo-module.config.json lists, calls them as the app's JavaScript would and prints every promise
 * result and event that it receives. Robolectric is the phone. Run: mvn -B -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner::class)
class Example {
  private val app = RuntimeEnvironment.getApplication()

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  @Test
  fun run() {
    // The phone: permissions granted, Bluetooth on, a back camera.
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA)
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    addBackCamera()

    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    val host = AppContext(app, activity)
    host.onEvent = { view, name, body -> println("${view.javaClass.simpleName} event $name $body") }
    val listed = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
    val modules = (0 until listed.length())
      .map { host.load(Class.forName(listed.getString(it)).getDeclaredConstructor().newInstance() as Module) }
      .associateBy { it.name }
    println("Loaded ${modules.keys}")

    val companion = modules.getValue("EurekaCompanion")
    fun call(function: String, vararg args: Any?) {
      println("$function(${args.joinToString()})")
      companion.call(function, args.toList(), object : Promise {
        override fun resolve(value: Any?) = println("  resolved $value")

        override fun reject(code: String, message: String?, cause: Throwable?) = println("  rejected $code: $message")
      })
      idle()
    }

    val kit = "AA:BB:CC:DD:EE:FF"
    call("isAssociatedAsync", kit)
    call("associateAsync", null)
    // The user picks the kit in Android's chooser; its result comes back through the host.
    val manager = app.getSystemService(CompanionDeviceManager::class.java)!!
    val chooser = shadowOf(manager).lastAssociationCallback
    chooser.onAssociationPending(PendingIntent.getActivity(app, 0, Intent(), PendingIntent.FLAG_IMMUTABLE).intentSender)
    idle()
    val request = shadowOf(activity).nextStartedActivityForResult
    println("  chooser opened, request code ${request.requestCode}; the user picks $kit")
    shadowOf(manager).addAssociation(kit)
    host.onActivityResult(activity, request.requestCode, Activity.RESULT_OK, null)
    chooser.onAssociationCreated(manager.myAssociations.single())
    idle()
    call("isAssociatedAsync", kit)
    call("disassociateAsync", kit)
    call("isAssociatedAsync", kit)

    val qr = modules.getValue("EurekaQr").view!!
    val view = qr.createView(activity, host)
    qr.setProp(view, "active", true)
    activity.setContentView(view)
    println("EurekaQrView created and active")
    repeat(50) {
      Thread.sleep(20)
      idle()
    }
    qr.destroyView(view)
  }
}
