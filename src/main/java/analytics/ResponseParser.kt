/*
 * Reads server JSON replies to config and stats requests and copies their values into StatsUtils
 * preferences. Both parsers check a numeric "ret" code. When it is zero the entries are stored;
 * any other code is stored alone under a last_ret_value_* key. The object also holds a request
 * timestamp and two flags as shared singleton state, with reset methods for the flags.
 */
package analytics

import android.content.Context
import android.util.Log
import app.stats.dispatch.StatsUtils
import org.json.JSONObject

object ResponseParser {

    @JvmField
    var lastRequestTimestamp = 0L
    var configFlag = false
    var statsFlag = false

    fun getLastRequestTimestamp(): Long {
        return lastRequestTimestamp
    }

    fun resetConfigFlag() {
        configFlag = false
    }

    fun resetStatsFlag() {
        statsFlag = false
    }

    fun parseConfigResponse(context: Context, response: JSONObject) {
        val command: String = "command"
        val config: String = "config"
        val ret: String = "ret"

        // Only a reply shaped {"command":{"config":{"ret":...}}} is parsed; anything else is just
        // logged and leaves every preference unchanged.
        if (response.has(command) && response.getJSONObject(command)
                .has(config) && response.getJSONObject(command).getJSONObject(config)
                .has(ret)
        ) {
            val configResponse: JSONObject = response.getJSONObject(command).getJSONObject(config)

            // The org.json getInt call throws JSONException if ret cannot be read as a number.
            val responseCode = configResponse.getInt(ret)
            if (responseCode == 0) {
                if (configResponse.has("config-params")) {
                    // Each config-params entry is stored: "cgid" goes to the dedicated cgid
                    // preference, a nested "ret" goes to last_ret_value_config, and every other
                    // key is stored under its own name.
                    val configMap = JsonMapper.toMap(configResponse.getJSONObject("config-params"))
                    configMap.entries.iterator().forEach {
                        Log.d("Http", "parseConfigResponse: config param: ${it.key}=${it.value}")
                        when (it.key) {
                            "cgid" -> {
                                StatsUtils.initLocalPrefs(context).cgid = it.value.toString()
                            }
                            ret -> {
                                StatsUtils.initLocalPrefs(context).putPreference(
                                    "last_ret_value_config",
                                    it.value
                                )
                            }
                            else -> {
                                StatsUtils.initLocalPrefs(context).putPreference(it.key, it.value)
                            }
                        }
                    }
                } else {
                    Log.d("Http", "parseConfigResponse: no config params")
                }
            } else {
                Log.e(
                    "Http",
                    "parseConfigResponse: config response failed with code $responseCode"
                )
                // On failure only the code is stored, and any config-params are ignored.
                StatsUtils.initLocalPrefs(context).putPreference("last_ret_value_config", responseCode)
            }
        } else {
            Log.e(
                "Http",
                "parseConfigResponse: not a valid config response"
            )
        }

    }

    /**
     * Returns true only when the top-level ret is 0; a nonzero or missing ret returns false.
     */
    fun parseStatsResponse(context: Context, response: JSONObject): Boolean {
        val ret: String = "ret"

        if (response.has(ret)) {
            val responseCode = response.getInt(ret)

            if (responseCode == 0) {
                // On success every top-level entry is stored, including ret itself, so
                // {"ret":0,"x":5} writes last_ret_value_stats=0 and x=5.
                JsonMapper.toMap(response).entries.iterator().forEach {
                    Log.d("Http", "parseStatsResponse: stat param: ${it.key}=${it.value}")
                    when (it.key) {
                        ret -> StatsUtils.initLocalPrefs(context)
                            .putPreference("last_ret_value_stats", it.value)
                        else -> {
                            StatsUtils.initLocalPrefs(context).putPreference(it.key, it.value)
                        }
                    }
                }
                return true
            } else {
                Log.e(
                    "Http",
                    "parseStatsResponse: stat response failed with code $responseCode"
                )
                StatsUtils.initLocalPrefs(context)
                    .putPreference("last_ret_value_stats", responseCode)
            }
        } else {
            Log.e(
                "Http",
                "parseStatsResponse: stat response parsing failed with no response code"
            )
        }
        return false
    }
}
