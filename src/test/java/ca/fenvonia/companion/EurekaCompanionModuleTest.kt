/*
 * Drives EurekaCompanionModule through its async functions on a Robolectric phone. The test plays
 * both the user and Android's chooser through the CompanionDeviceManager shadow and through the
 * host's activity-result and lifecycle calls. Every promise outcome lands in one shared list in
 * call order: resolved values as they are, and rejections as code-to-message pairs. Each call
 * idles the main looper so that work posted there finishes before the assertions run.
 */
package ca.fenvonia.companion

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.companion.CompanionDeviceManager
import android.content.Intent
import android.os.Build
import android.os.Looper
import androidx.core.app.ComponentActivity
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EurekaCompanionModuleTest {
  /** The app's activity; it records which chooser requests the module closes. */
  class HostActivity : ComponentActivity() {
    val finished = mutableListOf<Int>()

    /**
     * Records the code and does not finish anything, so the tests can check which chooser request
     * the module closed.
     */
    override fun finishActivity(requestCode: Int) {
      finished += requestCode
    }
  }

  private val app = RuntimeEnvironment.getApplication()
  private val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
  private val host = AppContext(app, activity)
  private val module = host.load(EurekaCompanionModule())
  private val manager = app.getSystemService(CompanionDeviceManager::class.java)!!
  /**
   * An immutable sender with an empty intent. The chooser callbacks hand it over, and starting it
   * only shows up on the shadow as a started activity for result.
   */
  private val sender = PendingIntent.getActivity(app, 0, Intent(), PendingIntent.FLAG_IMMUTABLE).intentSender
  private val results = mutableListOf<Any?>()
  private val promise = object : Promise {
    override fun resolve(value: Any?) {
      results += value
    }

    override fun reject(code: String, message: String?, cause: Throwable?) {
      results += code to message
    }
  }

  @Before
  fun phone() {
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
  }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  private fun call(function: String, vararg args: Any?): List<Any?> {
    module.call(function, args.toList(), promise)
    idle()
    // Returns the same live list each time, not a snapshot, so an assertion on one call's return
    // also sees every earlier outcome of the test.
    return results
  }

  /**
   * Stays null until the module has asked the manager to associate, which the tests use to show
   * that no chooser was opened.
   */
  private fun chooser() = shadowOf(manager).lastAssociationCallback

  /** Plays the user's pick in the chooser: Android associates the kit and reports it. */
  private fun pick(address: String) {
    shadowOf(manager).addAssociation(address)
    // MacAddress prints lowercase, so the address is lowercased to find the association just
    // added.
    chooser().onAssociationCreated(manager.myAssociations.last { it.deviceMacAddress.toString() == address.lowercase() })
    idle()
  }

  private fun kit(id: String) = mapOf("id" to id, "name" to "Selected kit")

  @Test
  fun pairsAKitThroughTheChooserOpenedOnce() {
    call("associateAsync", null)
    // Two chooser callbacks arrive, but the next two assertions show a single launch, with request
    // 24064, and no second one.
    chooser().onDeviceFound(sender)
    chooser().onAssociationPending(sender)
    idle()
    assertEquals(24064, shadowOf(activity).nextStartedActivityForResult.requestCode)
    assertNull(shadowOf(activity).nextStartedActivityForResult)

    pick("AA:BB:CC:DD:EE:FF")
    assertEquals(listOf(kit("AA:BB:CC:DD:EE:FF")), results)
  }

  @Test
  fun aSavedKitIsCheckedAgainstTheChoice() {
    shadowOf(manager).addAssociation("AA:BB:CC:DD:EE:FF")
    // The argument is lowercase while the saved association is uppercase, so the match ignores
    // case and resolves at once with the name Your kit.
    assertEquals(listOf(mapOf("id" to "AA:BB:CC:DD:EE:FF", "name" to "Your kit")), call("associateAsync", "aa:bb:cc:dd:ee:ff"))
    assertNull(chooser())

    results.clear()
    call("associateAsync", "11:22:33:44:55:66")
    chooser().onAssociationPending(sender)
    pick("66:55:44:33:22:11")
    // A pick that differs from the given address is refused. The next assertion shows that the
    // association the pick created is dropped and only the earlier one is kept.
    assertEquals(listOf("E_COMPANION_IDENTITY" to "Choose the same kit as the one saved in EurekaSTEM."), results)
    assertEquals(listOf("AA:BB:CC:DD:EE:FF"), manager.myAssociations.map { it.deviceMacAddress.toString().uppercase() })
  }

  @Test
  fun aSecondCallIsBusyAndLeavesTheFirstAlone() {
    call("associateAsync", null)
    // The busy rejection arrives while the first call stays open, and results.last() below shows
    // that the first call still resolves after the pick.
    assertEquals(listOf("E_COMPANION_BUSY" to "Finish the current Android kit selection first."), call("associateAsync", null))
    pick("AA:BB:CC:DD:EE:FF")
    assertEquals(kit("AA:BB:CC:DD:EE:FF"), results.last())
  }

  @Test
  fun refusesBeforeTheChooser() {
    call("associateAsync", "AA-BB")
    shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    call("associateAsync", null)
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
    call("associateAsync", null)
    // All three refusals share E_COMPANION_FAILED and differ only in message: a malformed address,
    // a denied BLUETOOTH_CONNECT, then Bluetooth off.
    assertEquals(
      listOf(
        "The saved Bluetooth address is invalid. Remove the kit and add it again.",
        "Allow Nearby devices access in phone settings to connect your kit.",
        "Turn on Bluetooth in phone settings and try again."
      ).map { "E_COMPANION_FAILED" to it },
      results
    )
    assertNull(chooser())
  }

  @Test
  fun timesOutAfterNinetySeconds() {
    call("associateAsync", null)
    // idleFor moves the main looper's clock. At 89 s nothing has settled, and one more second
    // brings the timeout rejection.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(89))
    assertEquals(emptyList<Any?>(), results)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertEquals("E_COMPANION_TIMEOUT", (results.single() as Pair<*, *>).first)
  }

  @Test
  fun cancelsTheSelectionAndClosesTheChooser() {
    call("associateAsync", null)
    chooser().onAssociationPending(sender)
    idle()
    // cancelAsync first rejects the open associateAsync and then resolves itself with null, so the
    // rejection comes before the null in the list.
    assertEquals(listOf("E_COMPANION_CANCELLED" to "Kit selection cancelled.", null), call("cancelAsync"))
    assertEquals(listOf(24064), activity.finished)
  }

  @Test
  fun aChooserResultOrADestructionEndsTheSelection() {
    call("associateAsync", null)
    // A cancelled chooser result, an activity destruction and a module destruction each end their
    // own selection. The next call is never refused as busy.
    host.onActivityResult(activity, 24064, Activity.RESULT_CANCELED, null)
    call("associateAsync", null)
    host.onActivityDestroys()
    idle()
    call("associateAsync", null)
    host.onDestroy()
    idle()
    assertEquals(
      listOf(
        "No kit selected. Try again when your kit is nearby.",
        "Kit selection closed. Try again.",
        "Kit selection closed."
      ).map { "E_COMPANION_CANCELLED" to it },
      results
    )
  }

  private fun scanned(address: String) = Intent().putExtra(
    CompanionDeviceManager.EXTRA_DEVICE,
    ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), null, 0, 0)
  )

  @Test
  fun belowAndroid13TheChooserResultCarriesTheKit() {
    // Below Android 13 the pick comes back in the activity result's EXTRA_DEVICE. The finally
    // block puts SDK_INT back even when an assertion fails.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S_V2)
    try {
      call("associateAsync", null)
      chooser().onDeviceFound(sender)
      shadowOf(manager).addAssociation("AA:BB:CC:DD:EE:FF")
      host.onActivityResult(activity, 24064, Activity.RESULT_OK, scanned("AA:BB:CC:DD:EE:FF"))
      assertEquals(listOf(kit("AA:BB:CC:DD:EE:FF")), results)

      // A chooser that returns after its request was cancelled leaves no new association behind.
      call("associateAsync", null)
      chooser().onDeviceFound(sender)
      call("cancelAsync")
      shadowOf(manager).addAssociation("11:22:33:44:55:66")
      // A late OK result on the cancelled second request, 24065, must not keep the association it
      // carries, so only the first kit remains.
      host.onActivityResult(activity, 24065, Activity.RESULT_OK, scanned("11:22:33:44:55:66"))
      assertEquals(listOf("AA:BB:CC:DD:EE:FF"), manager.associations)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
    }
  }

  @Test
  fun checksAKit() {
    assertEquals(listOf(false), call("isAssociatedAsync", "aa:bb:cc:dd:ee:ff"))
    shadowOf(manager).addAssociation("AA:BB:CC:DD:EE:FF")
    assertEquals(true, call("isAssociatedAsync", "aa:bb:cc:dd:ee:ff").last())
    assertEquals(
      "The saved Bluetooth address is invalid. Remove the kit and add it again.",
      (call("isAssociatedAsync", "aa:bb").last() as Pair<*, *>).second
    )
  }

  @Test
  fun unpairsAKit() {
    shadowOf(manager).addAssociation("AA:BB:CC:DD:EE:FF")
    // disassociateAsync resolves with null, and afterwards the same kit reads as not associated
    // even when given in uppercase.
    call("disassociateAsync", "aa:bb:cc:dd:ee:ff")
    assertEquals(listOf(null, false), call("isAssociatedAsync", "AA:BB:CC:DD:EE:FF"))
  }
}
