/*
 * Nests ConfigRequestBuilder's output under a "command" key, so applying this to a JsonBuilder
 * yields {"command": {...}}.
 */
package analytics

import android.content.Context

class ConfigBuilder(private val context: Context,
                    private val name: String?,
                    private val id: String?
) : (JsonBuilder) -> Unit {

    override fun invoke(json: JsonBuilder) {
        json.putObject("command", ConfigRequestBuilder(context, name, id))
    }
}
