/*
 * Callback pair receiving either a parsed JSON response or an I/O failure.
 */
package analytics;

import java.io.IOException;

import org.json.JSONObject;

public interface ResponseCallback {
    void onResponse(JSONObject response);
    void onFailure(IOException ex);
}
