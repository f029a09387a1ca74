/*
 * One callback per MFA request kind, each given the raw response text, plus getNetworkError with
 * an error message and noNetworkAvailable, which carries no data.
 */
package app.entry;

/**
 * Gets the MFA server's answers (JSON) that MainActivity fetches for the screen in front.
 */
public interface MfaResponseListener {
    void processFinishedForGetMFADetails(String response);

    void processFinishedForSendOTP(String response);

    void processFinishedForVerifyOTP(String response);

    void processFinishedForSaveMFAUserStatus(String response);

    void getNetworkError(String error);

    void noNetworkAvailable();
}
