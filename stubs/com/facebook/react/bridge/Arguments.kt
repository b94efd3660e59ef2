// Stand-in for React Native's native maps and Arguments helpers (react-android): ReadableMap,
// WritableMap and their Java-only implementation, createMap, makeNativeMap and toBundle. As in
// React Native, toBundle turns nested maps into Bundles, arrays into ArrayLists and every number
// into a Double.
package com.facebook.react.bridge

import android.os.Bundle

interface ReadableMap {
  fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
  fun putString(key: String, value: String?)

  fun putInt(key: String, value: Int)

  fun putMap(key: String, value: ReadableMap?)
}

class WritableNativeMap : WritableMap {
  internal val values = LinkedHashMap<String, Any?>()

  override fun putString(key: String, value: String?) {
    values[key] = value
  }

  /**
   * The number is kept as an Int, so `toHashMap` returns it as an Int. A React Native native map
   * holds every number as a double.
   */
  override fun putInt(key: String, value: Int) {
    values[key] = value
  }

  override fun putMap(key: String, value: ReadableMap?) {
    values[key] = value
  }

  override fun toHashMap(): HashMap<String, Any?> = HashMap(values.mapValues { plain(it.value) })

  private fun plain(value: Any?): Any? = when (value) {
    is ReadableMap -> value.toHashMap()
    is List<*> -> value.map(::plain)
    else -> value
  }
}

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = WritableNativeMap()

  @JvmStatic
  fun makeNativeMap(map: Map<String, Any?>?): WritableNativeMap =
    WritableNativeMap().apply { map?.forEach { (key, value) -> values[key] = native(value) } }

  private fun native(value: Any?): Any? = when (value) {
    is Map<*, *> -> makeNativeMap(value.entries.associate { it.key.toString() to it.value })
    is Iterable<*> -> value.map(::native)
    is Array<*> -> value.map(::native)
    is Number -> value.toDouble()
    else -> value
  }

  @JvmStatic
  fun toBundle(map: ReadableMap?): Bundle? = map?.let { bundle(it.toHashMap()) }

  private fun bundle(map: Map<*, *>): Bundle = Bundle().apply {
    map.forEach { (name, value) ->
      val key = name.toString()
      when (value) {
        null -> putString(key, null)
        is Boolean -> putBoolean(key, value)
        is Number -> putDouble(key, value.toDouble())
        is String -> putString(key, value)
        is Map<*, *> -> putBundle(key, bundle(value))
        is List<*> -> putSerializable(key, list(value))
        else -> throw IllegalArgumentException("Could not convert ${value.javaClass}")
      }
    }
  }

  private fun list(items: List<*>): ArrayList<Any?> = items.mapTo(ArrayList()) { value ->
    when (value) {
      is Number -> value.toDouble()
      is Map<*, *> -> bundle(value)
      is List<*> -> list(value)
      else -> value
    }
  }
}
