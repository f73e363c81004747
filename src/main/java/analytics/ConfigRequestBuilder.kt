/*
 * Nests the common parameters under the "config" key by passing putObject a CommonParamsBuilder
 * built from this builder's context, referral and advertisingId.
 */
package analytics

import android.content.Context

class ConfigRequestBuilder(
    val context: Context,
    val referral: String?,
    val advertisingId: String?
) : ((JsonBuilder) -> Unit) {
    override fun invoke(configOptions: JsonBuilder) {

        //append common params
        configOptions.putObject(
            "config",
            CommonParamsBuilder(
                context,
                referral,
                advertisingId
            )
        )
    }
}
