/*
 * Holds the settings of one POST request and hands it to a worker thread chosen by priority.
 * Callers set url, headers, query parameters and the body (through withJsonBody), then call send.
 * send stores the callback and posts a RequestTask to a HandlerThread's looper. The task later
 * calls deliverResult on that thread, which logs the time since send and passes either the parsed
 * JSON body or the IOException to the callback; a body that is not JSON reaches it as an
 * IOException.
 */
package analytics

import android.os.Handler
import android.os.HandlerThread
import org.json.JSONException
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.Charset

class RequestBuilder {
    val method = "POST"
    val queryParams = hashMapOf<String, String>()
    val headers = hashMapOf<String, String>()

    var url = "https://stats.example/stats"
    var callback: ResponseCallback? = null
    var body: ByteArray? = null

    var debug = false
    /**
     * Its priority decides which HandlerThread send posts to. All builders share one set of
     * threads.
     */
    val threadConfig = sharedThreads.reset()

    fun withJsonBody(json: JsonBuilder): RequestBuilder {
        val jsonString = json.toString()

        if (jsonString == null) {
            this.body = null
        } else {
            val contentType = "text/plain"
            headers.put("Content-Type", contentType)

            try {
                // The body is the UTF-8 bytes of the JSON text.
                this.body = jsonString.toByteArray(Charset.forName("UTF-8"))
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
        }

        // The final Content-Type is application/json, because this put replaces the text/plain
        // value set above.
        val contentType = "application/json"
        headers.put("Content-Type", contentType)

        return this
    }

    fun send(callback: ResponseCallback): RequestBuilder {
        // Written here and read in deliverResult to log the round-trip time.
        ResponseParser.lastRequestTimestamp = System.currentTimeMillis()
        this.callback = callback
        val task = RequestTask(this)
        // Pick the worker thread that matches the configured priority
        val thread: HandlerThread? = when (threadConfig.priority) {
            -2 -> threadConfig.criticalThread
            -1 -> threadConfig.urgentThread
            0 -> threadConfig.defaultThread
            else -> null
        }
        // For any priority other than -2, -1 or 0, no thread is chosen: the task is never posted
        // and the callback never runs.
        if (thread != null) {
            Handler(thread.looper).post(task)
        }
        return this
    }

    fun deliverResult(response: HttpResponse?, e: IOException?) {
        ConfigFlags.logDebug("TIME TAKEN FOR API CALL(MILLIS) : ${System.currentTimeMillis()-ResponseParser.lastRequestTimestamp}")
        val callback = this.callback
        if (callback != null) {
            try {
                if (e != null) {
                    callback.onFailure(e)
                } else {
                    val resp = try { response?.toJson() } catch (ex: JSONException) { callback.onFailure(IOException(ex)); return }
                    callback.onResponse(resp)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                e?.printStackTrace()
            }
        } else {
            e?.printStackTrace()
        }
    }

    fun buildQueryString(): String {
        if (queryParams.isEmpty()) {
            return ""
        }

        // For example, {"q" -> "a b"} gives "?q=a+b". Because the builder already holds "?", a
        // length above 1 means a pair has been written and "&" is needed. Pair order follows
        // HashMap iteration and is not fixed.
        val sb = StringBuilder("?")

        val iter = this.queryParams.entries.iterator()
        while (iter.hasNext()) {
            val (key, value) = iter.next()
            try {
                if (sb.length > 1) {
                    sb.append("&")
                }
                sb.append(URLEncoder.encode(key, "UTF-8"))
                sb.append("=").append(URLEncoder.encode(value, "UTF-8"))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return sb.toString()
    }

    companion object {
        private val sharedThreads = PriorityThreads()
    }
}
