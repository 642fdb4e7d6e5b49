/*
 * Converts any object to a string-keyed map by round-tripping it through a Gson JSON tree,
 * returning an empty map if any exception is thrown.
 */
package brametra.com.idcontrol.common

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class Parser {
    fun dictionary(value: Any) : Map<String, Any>{
        return try {
            val gson = Gson()
            val type = object : TypeToken<Map<String, Any>>() {}.type
            val json = gson.toJsonTree(value)
            return gson.fromJson(json, type)
        } catch (e: Exception) {
            mapOf()
        }
    }
}
