// Stand-in for Expo's module definition DSL (expo-modules-core): Name, Events, Function and
// AsyncFunction with typed arguments and an optional trailing Promise, and the lifecycle hooks.
// JavaScript's values arrive as Kotlin values (numbers as Double, objects as Map) and are
// converted to the declared argument types, as Expo does.
package expo.modules.kotlin.modules

import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import kotlin.reflect.KClass
import kotlin.reflect.typeOf

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).let { ModuleDefinitionData(it.name, it.functions, it.hooks) }

class ModuleDefinitionData internal constructor(
  val name: String,
  val functions: Map<String, FunctionComponent>,
  internal val hooks: Map<String, List<() -> Unit>>,
)

@PublishedApi
internal class ArgType(val type: Class<*>, val nullable: Boolean)

@PublishedApi
internal inline fun <reified T> argType() =
  typeOf<T>().let { ArgType((it.classifier as KClass<*>).javaObjectType, it.isMarkedNullable) }

class FunctionComponent @PublishedApi internal constructor(
  private val name: String,
  private val argTypes: List<ArgType>,
  private val body: (List<Any?>) -> Any?,
) {
  private var queue = Queues.DEFAULT

  fun runOnQueue(queue: Queues): FunctionComponent = apply { this.queue = queue }

  fun call(args: List<Any?>, promise: Promise) {
    val run = Runnable {
      try {
        val takesPromise = argTypes.lastOrNull()?.type == Promise::class.java
        val expected = if (takesPromise) argTypes.size - 1 else argTypes.size
        // The argument count must match exactly here, while Expo lets a call leave out trailing
        // nullable arguments, which then arrive as null.
        require(args.size == expected) { "$name takes $expected arguments, got ${args.size}" }
        val values = args.mapIndexed { i, value -> convert(i, value, argTypes[i]) }
        if (takesPromise) body(values + promise) else promise.resolve(body(values).takeUnless { it == Unit })
      } catch (e: Exception) {
        promise.reject("ERR_FUNCTION_CALL", e.message ?: e.toString(), e)
      }
    }
    if (queue == Queues.MAIN && Looper.myLooper() != Looper.getMainLooper()) {
      Handler(Looper.getMainLooper()).post(run)
    } else {
      run.run()
    }
  }

  /**
   * Only Int and Double are made from JavaScript numbers here; Expo also converts to types such as
   * Long, Float, records and enums, which this stub rejects unless the value already has that
   * type.
   */
  private fun convert(index: Int, value: Any?, arg: ArgType): Any? = when {
    value == null -> if (arg.nullable) null else throw IllegalArgumentException("Argument $index of $name cannot be null")
    arg.type == Int::class.javaObjectType && value is Number -> value.toInt()
    arg.type == Double::class.javaObjectType && value is Number -> value.toDouble()
    arg.type.isInstance(value) -> value
    else -> throw IllegalArgumentException("Argument $index of $name is not a ${arg.type.simpleName}")
  }
}

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
  internal var name = ""
  @PublishedApi internal val functions = HashMap<String, FunctionComponent>()
  internal val hooks = HashMap<String, MutableList<() -> Unit>>()

  fun Name(name: String) {
    this.name = name
  }

  // JavaScript subscribes to events by name; there is nothing to keep for them here.
  fun Events(vararg names: String) {}

  @PublishedApi
  internal fun define(name: String, args: List<ArgType>, body: (List<Any?>) -> Any?) =
    FunctionComponent(name, args, body).also { functions[name] = it }

  /**
   * Expo's Function hands its result back to JavaScript synchronously; here it too settles through
   * the promise passed to call.
   */
  inline fun <R> Function(name: String, crossinline body: () -> R) =
    define(name, emptyList()) { body() }

  // Asynchronous functions settle through the same promise here; only their queue may differ.
  inline fun <R> AsyncFunction(name: String, crossinline body: () -> R) = Function(name, body)

  // With arguments: member extensions rank below the members, so a lambda without parameters takes
  // the overloads above.
  inline fun <R, reified P0> ModuleDefinitionBuilder.Function(name: String, crossinline body: (P0) -> R) =
    define(name, listOf(argType<P0>())) { body(it[0] as P0) }

  inline fun <R, reified P0, reified P1> ModuleDefinitionBuilder.Function(name: String, crossinline body: (P0, P1) -> R) =
    define(name, listOf(argType<P0>(), argType<P1>())) { body(it[0] as P0, it[1] as P1) }

  inline fun <R, reified P0, reified P1, reified P2> ModuleDefinitionBuilder.Function(name: String, crossinline body: (P0, P1, P2) -> R) =
    define(name, listOf(argType<P0>(), argType<P1>(), argType<P2>())) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  inline fun <R, reified P0> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0) -> R) =
    Function(name, body)

  inline fun <R, reified P0, reified P1> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    Function(name, body)

  inline fun <R, reified P0, reified P1, reified P2> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
    Function(name, body)

  fun OnActivityEntersForeground(body: () -> Unit) = hook(FOREGROUND, body)

  fun OnActivityEntersBackground(body: () -> Unit) = hook(BACKGROUND, body)

  fun OnDestroy(body: () -> Unit) = hook(DESTROY, body)

  private fun hook(event: String, body: () -> Unit) {
    hooks.getOrPut(event) { ArrayList() }.add(body)
  }

  internal companion object {
    const val FOREGROUND = "foreground"
    const val BACKGROUND = "background"
    const val DESTROY = "destroy"
  }
}
