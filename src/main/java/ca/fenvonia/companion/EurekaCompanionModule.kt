/*
 * Links a Bluetooth LE kit to the app through Android's CompanionDeviceManager, and exposes
 * association, lookup, removal and cancellation to JavaScript as promises. associateAsync checks
 * the device state, creates one Pending request and asks the manager to scan. The manager callback
 * opens the system chooser. The chosen device comes back through onAssociationCreated on API 33+,
 * or through OnActivityResult on older versions. Both paths meet in complete, while reject, the
 * timeout and the lifecycle hooks end the request; pending holds at most one request, and the
 * async functions, timeout and manager callbacks all run on the main looper.
 */
package ca.fenvonia.companion

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.companion.AssociationInfo
import android.companion.AssociationRequest
import android.companion.BluetoothLeDeviceFilter
import android.companion.CompanionDeviceManager
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern

/**
 * Android companion-device association for EurekaSTEM kits.
 */
class EurekaCompanionModule : Module() {
  /**
   * Main-looper handler used for the timeout, the manager callbacks, lifecycle cleanup and expiry
   * of cancelledPickers.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * The single open association request, or null when none is in flight; only clear sets it back
   * to null.
   */
  private var pending: Pending? = null
  /**
   * Next chooser request code; it cycles through 24064..28159 (4096 values) so a late result can
   * be matched to its request.
   */
  private var nextRequestCode = 24064
  /**
   * Ended legacy requests whose chooser was already open, keyed by request code, so a result
   * arriving afterwards can still reach complete and its new association can be removed.
   */
  private val cancelledPickers = linkedMapOf<Int, Pending>()

  /**
   * State of one associateAsync call, including the association set captured before the chooser
   * opened, which decides what may be removed on a late or wrong result.
   */
  class Pending(
    val promise: Promise,
    val activity: Activity,
    val requestCode: Int,
    val expectedAddress: String?,
    val previouslyAssociated: Set<String>,
    val manager: CompanionDeviceManager
  ) {
    // Lets launch open the chooser only once, and tells reject whether there is a chooser to
    // close.
    var pickerLaunched = false
    // Normalized address of a successful result, so a repeated result for the same device is
    // ignored.
    var completedAddress: String? = null
    // Kept so clear can remove the pending timeout from the handler.
    var timeout: Runnable? = null
  }

  override fun definition() = ModuleDefinition {
    Name("EurekaCompanion")

    // Resolves with a map of id (the uppercase MAC) and name, or rejects with an E_COMPANION_
    // code.
    AsyncFunction("associateAsync") { expectedAddress: String?, promise: Promise ->
      associate(expectedAddress, promise)
    }.runOnQueue(Queues.MAIN)

    // A malformed address throws instead of returning false; "aa:bb:cc:dd:ee:0f" and
    // "AA:BB:CC:DD:EE:0F" match the same association.
    AsyncFunction("isAssociatedAsync") { address: String ->
      associations(manager()).contains(normalize(address))
    }.runOnQueue(Queues.MAIN)

    // Succeeds without removing anything when the address has no association.
    AsyncFunction("disassociateAsync") { address: String ->
      disassociate(manager(), normalize(address))
    }.runOnQueue(Queues.MAIN)

    // Resolves even when nothing is pending; it is the open request's promise that gets rejected.
    AsyncFunction("cancelAsync") {
      pending?.let { reject(it, "E_COMPANION_CANCELLED", "Kit selection cancelled.") }
    }.runOnQueue(Queues.MAIN)

    // Prefers the live request, otherwise takes an ended legacy request with the same code out of
    // the map, so each late result is handled once.
    OnActivityResult { _, payload ->
      val request = pending?.takeIf { it.requestCode == payload.requestCode }
        ?: cancelledPickers.remove(payload.requestCode)
      request?.let {
        // For an ended request this is a no-op, because reject ignores requests that are no longer
        // pending.
        if (payload.resultCode != Activity.RESULT_OK) {
          reject(it, "E_COMPANION_CANCELLED", "No kit selected. Try again when your kit is nearby.")
          return@let
        }
        // From API 33 the selection arrives through onAssociationCreated, so a successful result
        // is left to that callback.
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return@let
        // With a BLE filter the legacy chooser returns a ScanResult; a null advertised name makes
        // complete use "Selected kit".
        val result = payload.data?.getParcelableExtra<ScanResult>(
          CompanionDeviceManager.EXTRA_DEVICE
        )
        if (result == null) {
          reject(it, "E_COMPANION_RESULT", "Android did not return the selected kit. Try again.")
        } else {
          complete(it, result.device.address, result.scanRecord?.deviceName)
        }
      }
    }

    // Posted so the rejection runs on the main looper after the destroy callback returns.
    OnActivityDestroys {
      handler.post {
        pending?.let {
          reject(it, "E_COMPANION_CANCELLED", "Kit selection closed. Try again.")
        }
      }
    }

    OnDestroy {
      handler.post {
        pending?.let { reject(it, "E_COMPANION_CANCELLED", "Kit selection closed.") }
      }
    }
  }

  private fun context(): Context =
    appContext.reactContext ?: throw IllegalStateException("Open EurekaSTEM and try again.")

  /**
   * Every function except cancelAsync goes through here, so an unsupported phone fails with a
   * user-facing message.
   */
  private fun manager(): CompanionDeviceManager {
    val context = context()
    if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP)) {
      throw IllegalStateException("This phone does not support Android companion device setup.")
    }
    return context.getSystemService(Context.COMPANION_DEVICE_SERVICE) as? CompanionDeviceManager
      ?: throw IllegalStateException("Android companion device setup is unavailable.")
  }

  /**
   * Uppercases and then accepts only six colon-separated byte pairs: "aa:bb:cc:dd:ee:0f" becomes
   * "AA:BB:CC:DD:EE:0F", while "AABBCCDDEE0F" throws.
   */
  private fun normalize(address: String): String {
    val normalized = address.uppercase(Locale.US)
    if (!Regex("(?:[0-9A-F]{2}:){5}[0-9A-F]{2}").matches(normalized)) {
      throw IllegalArgumentException(
        "The saved Bluetooth address is invalid. Remove the kit and add it again."
      )
    }
    return normalized
  }

  /**
   * Uppercased so entries compare equal to normalize output; API 33+ associations without a MAC
   * are dropped.
   */
  @Suppress("DEPRECATION")
  private fun associations(manager: CompanionDeviceManager): Set<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      manager.myAssociations
        .mapNotNull { it.deviceMacAddress?.toString()?.uppercase(Locale.US) }
        .toSet()
    } else {
      manager.associations.map { it.uppercase(Locale.US) }.toSet()
    }

  /**
   * On API 33+ every association whose MAC matches, ignoring case, is removed by id; older
   * versions remove by address only when it is listed.
   */
  @Suppress("DEPRECATION")
  private fun disassociate(manager: CompanionDeviceManager, address: String) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      manager.myAssociations
        .filter { it.deviceMacAddress?.toString().equals(address, ignoreCase = true) }
        .forEach { manager.disassociate(it.id) }
      return
    }
    if (associations(manager).contains(address)) manager.disassociate(address)
  }

  @Suppress("DEPRECATION")
  private fun associate(expectedAddress: String?, promise: Promise) {
    // Rejects only the new promise; the open request is left untouched.
    if (pending != null) {
      promise.reject("E_COMPANION_BUSY", "Finish the current Android kit selection first.", null)
      return
    }
    var current: Pending? = null
    try {
      val context = context()
      val manager = manager()
      val expected = expectedAddress?.let(::normalize)
      // The saved kit is already associated, so no chooser is needed.
      val previouslyAssociated = associations(manager)
      // Returns before any permission, Bluetooth or location check, with a fixed name because the
      // association set holds no names.
      if (expected != null && previouslyAssociated.contains(expected)) {
        promise.resolve(mapOf("id" to expected, "name" to "Your kit"))
        return
      }
      val activity = appContext.currentActivity
        ?: throw IllegalStateException("Open EurekaSTEM to choose your kit.")
      if (activity.isFinishing || activity.isDestroyed) {
        throw IllegalStateException("Open EurekaSTEM to choose your kit.")
      }
      // BLUETOOTH_CONNECT is a runtime permission only from API 31, so older versions skip this
      // check.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) !=
        PackageManager.PERMISSION_GRANTED
      ) {
        throw IllegalStateException("Allow Nearby devices access in phone settings to connect your kit.")
      }
      val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
        ?.adapter
        ?: throw IllegalStateException("This phone does not have a Bluetooth adapter.")
      if (!adapter.isEnabled) {
        throw IllegalStateException("Turn on Bluetooth in phone settings and try again.")
      }
      // Android's kit chooser needs Location Services on; the location itself is never read.
      val locationManager =
        context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
      // Before API 28, location counts as on when either the GPS or the network provider is
      // enabled.
      val locationEnabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        locationManager?.isLocationEnabled == true
      } else {
        @Suppress("DEPRECATION")
        locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true ||
          locationManager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true
      }
      if (!locationEnabled) {
        throw IllegalStateException(
          "Turn on your phone's Location Services for Android's kit chooser. EurekaSTEM does not request or read your location."
        )
      }

      // Limits the scan to the kit's service UUID, and to the saved address when one was given.
      val scanFilter = ScanFilter.Builder()
        .setServiceUuid(ParcelUuid(UUID.fromString("4f73a000-6d7a-4f42-9b6e-8a56fbe10201")))
      if (expected != null) scanFilter.setDeviceAddress(expected)
      // The name must be the fixed prefix, an optional hyphen and six hex digits;
      // setSingleDevice(false) asks for a list instead of a single-device prompt.
      val request = AssociationRequest.Builder()
        .addDeviceFilter(
          BluetoothLeDeviceFilter.Builder()
            .setScanFilter(scanFilter.build())
            .setNamePattern(Pattern.compile("^EurekaDraw-?[0-9A-Fa-f]{6}$"))
            .build()
        )
        .setSingleDevice(false)
        .build()
      val state = Pending(
        promise, activity, nextRequestCode++, expected, previouslyAssociated, manager
      )
      // After code 28159 is used the counter reads 28160 and wraps to 24064.
      if (nextRequestCode > 28159) nextRequestCode = 24064
      // Lets the catch below tell whether pending has to be cleared through reject.
      current = state
      pending = state
      state.timeout = Runnable {
        reject(
          state,
          "E_COMPANION_TIMEOUT",
          "Kit selection timed out. Power on your kit, move closer and try again."
        )
      }
      // 90 seconds cover both the scan and the time the chooser is open; reject ignores the
      // timeout once the request has ended.
      handler.postDelayed(state.timeout!!, 90_000)

      // onDeviceFound and onAssociationPending both forward to launch, which opens the chooser
      // once even if both fire.
      val callback = object : CompanionDeviceManager.Callback() {
        override fun onDeviceFound(chooserLauncher: IntentSender) {
          launch(state, chooserLauncher)
        }

        override fun onAssociationPending(intentSender: IntentSender) {
          launch(state, intentSender)
        }

        // Fires on API 33+ after the user confirms; a missing MAC ends the request.
        override fun onAssociationCreated(associationInfo: AssociationInfo) {
          val address = associationInfo.deviceMacAddress?.toString()
          if (address == null) {
            reject(state, "E_COMPANION_RESULT", "Android did not return the kit's Bluetooth address.")
          } else {
            complete(state, address, associationInfo.displayName?.toString())
          }
        }

        // The platform's error text is dropped in favour of a fixed message.
        override fun onFailure(error: CharSequence?) {
          reject(
            state,
            "E_COMPANION_FAILED",
            "Android could not select a kit. Check its power, Bluetooth and Location Services, then try again."
          )
        }
      }
      // From API 33 the callback takes an executor, here one posting to the main handler; older
      // versions take the handler itself.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        manager.associate(request, { command -> handler.post(command) }, callback)
      } else {
        manager.associate(request, callback, handler)
      }
    } catch (error: Exception) {
      // Before pending is set, the promise is rejected directly; after that, reject also clears
      // pending and the timeout.
      if (current == null) promise.reject("E_COMPANION_FAILED", error.message ?: "Kit selection failed.", error)
      else reject(current, "E_COMPANION_FAILED", error.message ?: "Kit selection failed.")
    }
  }

  private fun launch(state: Pending, sender: IntentSender) {
    // Ignores a request that has already ended or whose chooser is already open.
    if (pending !== state || state.pickerLaunched) return
    try {
      // Set before the call, so a launch that throws is still handled by reject as an open
      // chooser.
      state.pickerLaunched = true
      state.activity.startIntentSenderForResult(sender, state.requestCode, Intent(), 0, 0, 0)
    } catch (_: Exception) {
      reject(state, "E_COMPANION_ACTIVITY", "Android's kit chooser could not open. Return to EurekaSTEM and try again.")
    }
  }

  private fun complete(state: Pending, rawAddress: String, name: String?) {
    val address = normalize(rawAddress)
    // Without this check, a second result for a resolved request would fall into the late branch
    // and remove the association just confirmed.
    if (state.completedAddress == address) return
    if (pending !== state) {
      // The chooser finished after the request ended. Remove the newly created
      // association, but keep one that existed before this request.
      if (address !in state.previouslyAssociated) runCatching { disassociate(state.manager, address) }
      return
    }
    // If AA:BB:CC:DD:EE:01 was expected but :02 was picked, :02 is removed only when this chooser
    // created it.
    if (state.expectedAddress != null && state.expectedAddress != address) {
      if (address !in state.previouslyAssociated) runCatching { disassociate(state.manager, address) }
      reject(state, "E_COMPANION_IDENTITY", "Choose the same kit as the one saved in EurekaSTEM.")
      return
    }
    // Resolves only for an association the system actually lists.
    if (!associations(state.manager).contains(address)) {
      reject(state, "E_COMPANION_RESULT", "Android did not confirm this kit's association. Try selecting it again.")
      return
    }
    state.completedAddress = address
    // Cleared first, so a new associateAsync call is accepted as soon as the promise settles.
    clear(state)
    state.promise.resolve(mapOf("id" to address, "name" to (name ?: "Selected kit")))
  }

  /**
   * Cancels the timeout, and releases pending only while it still points to this request.
   */
  private fun clear(state: Pending) {
    state.timeout?.let { handler.removeCallbacks(it) }
    if (pending === state) pending = null
  }

  private fun reject(state: Pending, code: String, message: String) {
    // The timeout, cancel, failure and lifecycle paths may all fire, but only the first one
    // settles the promise.
    if (pending !== state) return
    clear(state)
    if (state.pickerLaunched) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        // A late legacy chooser result carries the original request code;
        // keep the request for two minutes so that result can still be matched.
        cancelledPickers[state.requestCode] = state
        // Keeps at most 8 entries and drops the oldest inserted code first.
        while (cancelledPickers.size > 8) cancelledPickers.remove(cancelledPickers.keys.first())
        handler.postDelayed({ cancelledPickers.remove(state.requestCode) }, 120_000)
      }
      // Close the chooser Activity before rejecting the promise.
      runCatching { state.activity.finishActivity(state.requestCode) }
    }
    // Runs after pending is cleared, so JavaScript can start a new request at once.
    state.promise.reject(code, message, null)
  }
}
