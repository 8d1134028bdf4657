/*
 * Exposes EurekaQrView to the host as EurekaQr: the active prop goes to setScannerActive, view
 * teardown goes to destroy, and only onRead and onError may be sent.
 */
package ca.fenvonia.qr

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Registers the kit-label scanner view with the host.
 */
class EurekaQrModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("EurekaQr")

    View(EurekaQrView::class) {
      Events("onRead", "onError")

      Prop("active") { view: EurekaQrView, active: Boolean ->
        view.setScannerActive(active)
      }

      OnViewDestroys { view: EurekaQrView ->
        view.destroy()
      }
    }
  }
}
