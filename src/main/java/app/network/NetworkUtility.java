/*
 * Holds the main activity as the HTTP client for network requests; getHttpClient returns null
 * until setHttpClient has been called.
 */
package app.network;

import com.soltetix.contour.MainActivity;

/**
 * A network request of the MFA screens, made through the app's HTTP client.
 */
public class NetworkUtility {
    private MainActivity httpClient;

    public MainActivity getHttpClient() {
        return httpClient;
    }

    public void setHttpClient(MainActivity httpClient) {
        this.httpClient = httpClient;
    }
}
