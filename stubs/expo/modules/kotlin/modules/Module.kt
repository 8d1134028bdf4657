// Stand-in for the Expo modules framework's Module and its definition DSL: the host loads a module,
// calls its async functions by name and hands it activity results, its views and its lifecycle.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KClass
import kotlin.reflect.typeOf

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

/** One async function. A body that takes a Promise settles it; otherwise its value resolves it. */
class AsyncFunction(private val takesPromise: Boolean, private val body: (List<Any?>) -> Any?) {
  private var queue: Queues? = null

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }

  fun call(args: List<Any?>, promise: Promise) {
    val run = Runnable {
      try {
        val value = body(if (takesPromise) args + promise else args)
        if (!takesPromise) promise.resolve(value.takeUnless { it == Unit })
      } catch (error: Exception) {
        promise.reject("ERR_FUNCTION_CALL", error.message, error)
      }
    }
    // Without runOnQueue(Queues.MAIN), this stub runs the body at once on the caller's thread,
    // whereas Expo runs async functions on its own background queue.
    if (queue == Queues.MAIN) Handler(Looper.getMainLooper()).post(run) else run.run()
  }
}

class ViewDefinition<T : ExpoView>(private val viewClass: KClass<T>) {
  private val events = mutableSetOf<String>()
  private val props = mutableMapOf<String, (T, Any?) -> Unit>()
  private var onViewDestroys: (T) -> Unit = {}

  fun Events(vararg names: String) {
    events += names
  }

  @Suppress("UNCHECKED_CAST")
  fun <V> Prop(name: String, body: (view: T, value: V) -> Unit) {
    props[name] = { view, value -> body(view, value as V) }
  }

  fun OnViewDestroys(body: (view: T) -> Unit) {
    onViewDestroys = body
  }

  fun createView(context: Context, appContext: AppContext): T =
    viewClass.java.getConstructor(Context::class.java, AppContext::class.java)
      .newInstance(context, appContext)
      .also { it.declaredEvents = events }

  // The host knows its views only as ExpoView; each is one that this definition created.
  @Suppress("UNCHECKED_CAST")
  fun setProp(view: ExpoView, name: String, value: Any?) = props.getValue(name)(view as T, value)

  @Suppress("UNCHECKED_CAST")
  fun destroyView(view: ExpoView) = onViewDestroys(view as T)
}

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, AsyncFunction>,
  val onActivityResult: ((Activity, OnActivityResultPayload) -> Unit)?,
  val onActivityDestroys: (() -> Unit)?,
  val onDestroy: (() -> Unit)?,
  val view: ViewDefinition<*>?
) {
  fun call(function: String, args: List<Any?>, promise: Promise) =
    functions.getValue(function).call(args, promise)
}

class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = mutableMapOf<String, AsyncFunction>()
  private var onActivityResult: ((Activity, OnActivityResultPayload) -> Unit)? = null
  private var onActivityDestroys: (() -> Unit)? = null
  private var onDestroy: (() -> Unit)? = null
  private var view: ViewDefinition<*>? = null

  fun Name(name: String) {
    this.name = name
  }

  @PublishedApi
  internal fun add(name: String, takesPromise: Boolean, body: (List<Any?>) -> Any?) =
    AsyncFunction(takesPromise, body).also { functions[name] = it }

  @PublishedApi
  internal inline fun <reified P> isPromise() = typeOf<P>().classifier == Promise::class

  // Not generic, so that a body that declares no parameter resolves to this one.
  fun AsyncFunction(name: String, body: () -> Any?) = add(name, false) { body() }

  inline fun <reified P0, R> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(name, isPromise<P0>()) { body(it[0] as P0) }

  inline fun <reified P0, reified P1, R> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(name, isPromise<P1>()) { body(it[0] as P0, it[1] as P1) }

  fun OnActivityResult(body: (activity: Activity, payload: OnActivityResultPayload) -> Unit) {
    onActivityResult = body
  }

  fun OnActivityDestroys(body: () -> Unit) {
    onActivityDestroys = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun <T : ExpoView> View(viewClass: KClass<T>, body: ViewDefinition<T>.() -> Unit) {
    view = ViewDefinition(viewClass).apply(body)
  }

  fun build() = ModuleDefinitionData(name, functions, onActivityResult, onActivityDestroys, onDestroy, view)
}

@Suppress("FunctionName")
fun ModuleDefinition(body: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(body).build()
