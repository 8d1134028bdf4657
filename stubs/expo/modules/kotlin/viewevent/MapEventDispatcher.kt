// Stand-in for the Expo modules framework's event dispatcher: `val onRead by MapEventDispatcher()`
// sends the event named after the property to the host, when the view's definition declares it.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class MapEventDispatcher {
  private lateinit var view: ExpoView
  private lateinit var name: String

  operator fun getValue(thisRef: ExpoView, property: KProperty<*>): MapEventDispatcher {
    view = thisRef
    name = property.name
    return this
  }

  operator fun invoke(body: Map<String, Any?>) {
    if (name in view.declaredEvents) view.appContext.onEvent(view, name, body)
  }
}
