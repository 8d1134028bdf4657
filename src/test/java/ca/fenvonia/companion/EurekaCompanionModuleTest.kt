package ca.fenvonia.companion

import android.companion.CompanionDeviceManager
import android.content.Context
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class EurekaCompanionModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val module = AppContext(app, null).load(EurekaCompanionModule())
  private val results = mutableListOf<Any?>()
  private val promise = object : Promise {
    override fun resolve(value: Any?) { results += value }
    override fun reject(code: String, message: String?, cause: Throwable?) { results += code to message }
  }

  private fun call(function: String, vararg args: Any?): Any? {
    module.call(function, args.toList(), promise)
    shadowOf(Looper.getMainLooper()).idle()
    return results.removeLast()
  }

  @Test
  fun checksAKit() {
    assertEquals(false, call("isAssociatedAsync", "aa:bb:cc:dd:ee:ff"))
    shadowOf(app.getSystemService(CompanionDeviceManager::class.java)).addAssociation("AA:BB:CC:DD:EE:FF")
    assertEquals(true, call("isAssociatedAsync", "aa:bb:cc:dd:ee:ff"))
  }
}
