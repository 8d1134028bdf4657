// Stand-in for the Expo modules framework's Promise: the host that loads these modules needs React
// Native's native runtime and cannot run here, so the caller (a test or the example) settles it.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
