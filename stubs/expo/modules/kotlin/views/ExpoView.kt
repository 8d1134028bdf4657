// Stand-in for the Expo modules framework's ExpoView: a ViewGroup that the host creates with the
// AppContext through a module's View definition.
package expo.modules.kotlin.views

import android.content.Context
import android.view.ViewGroup
import expo.modules.kotlin.AppContext

abstract class ExpoView(context: Context, val appContext: AppContext) : ViewGroup(context) {
  /** The events that the view's definition declares; only these reach the host. */
  internal var declaredEvents: Set<String> = emptySet()
}
