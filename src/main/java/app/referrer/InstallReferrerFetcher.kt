/*
 * Starts the install referrer connection, giving a listener the same client, context and callback
 * so the setup result reaches the caller through that callback.
 */
package app.referrer

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient

class InstallReferrerFetcher(
    private val referrerClient: InstallReferrerClient,
    private val context: Context,
    private val callback: (String?) -> Unit
) {

    fun connect() {
        referrerClient.startConnection(
            InstallReferrerListener(
                referrerClient,
                context,
                callback
            )
        )
    }
}
