// Stand-in for the Expo modules framework's AppContext: the host side that loads modules, hands
// them the app's context and activity, and forwards the activity's result and lifecycle to them.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.modules.OnActivityResultPayload
import expo.modules.kotlin.views.ExpoView

class AppContext(val reactContext: Context?, var currentActivity: Activity?) {
  private val modules = mutableListOf<ModuleDefinitionData>()

  /** Receives every event that a view of a loaded module sends. */
  var onEvent: (view: ExpoView, name: String, body: Map<String, Any?>) -> Unit = { _, _, _ -> }

  fun load(module: Module): ModuleDefinitionData {
    module.appContext = this
    return module.definition().also { modules += it }
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    modules.forEach { it.onActivityResult?.invoke(activity, OnActivityResultPayload(requestCode, resultCode, data)) }

  fun onActivityDestroys() = modules.forEach { it.onActivityDestroys?.invoke() }

  fun onDestroy() = modules.forEach { it.onDestroy?.invoke() }
}
