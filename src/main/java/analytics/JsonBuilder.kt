/*
 * A JSONObject whose putObject builds a fresh nested builder from a receiver lambda and stores it
 * under the key.
 */
package analytics

import org.json.JSONObject

class JsonBuilder : JSONObject() {

    fun putObject(key: String, json: JsonBuilder.() -> Unit) {
        put(key, JsonBuilder().apply(json))
    }
}
