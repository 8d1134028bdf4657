// Stand-in for the Expo modules framework's queues (see stubs/expo/modules/kotlin/AppContext.kt).
package expo.modules.kotlin.functions

enum class Queues {
  MAIN
}
