/*
 * Fire-and-forget reporting. report returns at once and builds and sends the request on a
 * TaskExecutor thread, so callers never wait for it or see its errors. Each exception, from an
 * unparseable URL to a non-200 answer, is only logged, and the event is not retried.
 */
package unnamed;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Sends ad events to the ad server: a GET of the ad's tracking URL with the event, the package
 * name and each extra value as query parameters.
 */
public class EventReporter {
    private static final EventReporter instance = new EventReporter();

    public static EventReporter getInstance() {
        return instance;
    }

    public void report(String packageName, String trackingData, AdEvent event, Map<EventKey, Object> values) {
        TaskExecutor.getInstance().execute(() -> {
            HttpURLConnection connection = null;
            try {
                Uri.Builder builder = Uri.parse(trackingData).buildUpon()
                        .appendQueryParameter("event", event.name())
                        .appendQueryParameter("package_name", packageName);
                for (Map.Entry<EventKey, Object> entry : values.entrySet()) {
                    // Each value is turned into text with String.valueOf. A SHAKE click therefore
                    // gives
                    // ...?event=AD_EVENT_CLICK&package_name=com.example.shake&KEY_INTERACTION_TYPE=SHAKE,
                    // which ShakeAdTest waits for.
                    builder.appendQueryParameter(entry.getKey().name(), String.valueOf(entry.getValue()));
                }
                connection = (HttpURLConnection) new URL(builder.build().toString()).openConnection();
                // getResponseCode sends the GET and waits for the status line; the response body
                // is never read.
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code);
                }
            } catch (Exception e) {
                LogUtils.error("ssp_report", "report " + event + " to " + trackingData + " failed", e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }
}
