/*
 * Keeps a raw response body and turns it into text or a JSONObject; the status message and headers
 * are accepted but not stored.
 */
package analytics

import org.json.JSONObject
import java.util.TreeMap

class HttpResponse(val data: ByteArray, message: String, respHeaders: TreeMap<String, List<String>>) {

    /**
     * An empty body gives an empty object, while a non-empty body that is not a JSON object makes
     * the JSONObject constructor throw JSONException.
     */
    fun toJson(): JSONObject {
        val bodyString = bodyString()
        return if (bodyString.isEmpty()) JSONObject() else JSONObject(bodyString)
    }

    fun bodyString(): String {
        return ByteArrayUtils.bytesToString(data)
    }
}
