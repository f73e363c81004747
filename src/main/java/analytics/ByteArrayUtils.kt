/*
 * Turns a byte array into UTF-8 text, giving an empty string for null or empty input.
 */
package analytics

object ByteArrayUtils {

    @JvmStatic
    fun bytesToString(bytes: ByteArray?): String {
        return if (bytes == null || bytes.isEmpty()) "" else String(bytes, Charsets.UTF_8)
    }
}
