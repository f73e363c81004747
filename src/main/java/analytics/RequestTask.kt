/*
 * Runs one HTTP exchange for a RequestBuilder on a worker thread. It opens and configures the
 * connection, writes the body, then reads the whole response and reports it through deliverResult.
 * An IOException while opening or reading reaches the callback as an error. readResponse
 * disconnects the connection in every case once it finishes.
 */
package analytics

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap
import java.util.TreeMap

class RequestTask(private val request: RequestBuilder) : Runnable {

    override fun run() {
        try {
            // readResponse catches and delivers its own exceptions, so only failures from
            // openConnection reach the catch below.
            readResponse(openConnection())
        } catch (e: IOException) {
            request.deliverResult(null, e)
            e.printStackTrace()
        }
    }

    fun openConnection(): HttpURLConnection {
        val url = URL(request.url + request.buildQueryString())
        val conn = url.openConnection() as HttpURLConnection

        val method = request.method
        conn.requestMethod = method
        // Only a 30-second connect timeout is set; no read timeout is configured here.
        conn.connectTimeout = 30000

        conn.doInput = true
        val body = request.body

        if (request.debug) {
            ConfigFlags.logDebug("Http : URL : $url")
            ConfigFlags.logDebug("Http : Method : $method")
            ConfigFlags.logDebug("Http : Headers : ${request.headers}")

            if (body != null) {
                ConfigFlags.logDebug("Http : Request Body : ${ByteArrayUtils.bytesToString(body)}")
            }
        }

        // Headers must be applied before the body is written, because writing opens the
        // connection.
        for ((key, value) in request.headers) {
            conn.setRequestProperty(key, value)
        }

        if (body != null) {
            // doOutput must be true before outputStream is requested, or HttpURLConnection refuses
            // to provide it.
            conn.doOutput = true
            conn.outputStream.write(body)
        }

        conn.connect()

        return conn
    }

    fun readResponse(conn: HttpURLConnection) {
        try {
            val bos = ByteArrayOutputStream()
            var bytesRead: Int
            val buffer = ByteArray(4096)

            // Reading the status code sends the request and waits for the status line.
            val responseCode = conn.responseCode

            if (request.debug) {
                // Codes 200 through 300 are logged as debug, and anything else as an error.
                if (responseCode in 200..300) {
                    ConfigFlags.logDebug("Http : Response Status Code : $responseCode")
                } else {
                    ConfigFlags.logError("Http : Response Status Code : $responseCode")
                }
            }

            val responseMessage = conn.responseMessage
            val headers = TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER)

            // The copy drops the null key that HttpURLConnection uses for the status line, because
            // a TreeMap ordered by CASE_INSENSITIVE_ORDER cannot hold a null key. Header lookups
            // then match any letter case.
            val headerMap = HashMap(conn.headerFields)
            headerMap.remove(null)
            headers.putAll(headerMap)

            // Codes 200 to 399 read the normal stream; any other code reads the error stream
            // instead, which is null when the body is empty.
            val isSuccess = responseCode in 200..399
            val stream = if (isSuccess) conn.inputStream else conn.errorStream
            val total = if (headers.containsKey("Content-Length")) Integer.parseInt(headers["Content-Length"]!![0]) else -1

            // Reads 4096-byte chunks until read returns -1, collecting the entire body in memory.
            while (run {
                    bytesRead = stream?.read(buffer) ?: -1
                    bytesRead
                } != -1) {

                bos.write(buffer, 0, bytesRead)
            }

            val respArray = bos.toByteArray()
            val response = HttpResponse(respArray, responseMessage, headers)

            if (request.debug) {
                // Only bodies of unsuccessful responses are logged.
                if (!isSuccess) {
                    ConfigFlags.logDebug("Http : Response Body : ${response.bodyString()}")
                }
            }

            // Successful and unsuccessful statuses alike are delivered as a response, never as an
            // error.
            request.deliverResult(response, null)

        } catch (e: Exception) {
            // Exceptions during reading reach the callback as an error.
            e.printStackTrace()
            request.deliverResult(null, e as? IOException ?: IOException(e))
        } finally {
            conn.disconnect()
        }
    }
}
