/*
 * Shows a web page in a WebView inside a fragment. setHomeUrl stores the start address and its
 * prefix, initViews wires the WebView clients and buttons, and loadHomePage starts the load behind
 * a loading overlay that onPageFinished hides. Pages opened by script become child WebViews
 * stacked inside the main one, with childWebView tracking the top one for the back key, the home
 * button and close callbacks. Redirect counters abort runaway navigation chains, and load errors
 * clear cache and cookies. A page file input opens a camera-or-gallery dialog, and static fields
 * hold the chooser callback so the static camera, gallery and delivery methods can answer it.
 */
package app.whisk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;

import com.soltetix.contour.AppContext;
import com.soltetix.contour.BondingCallback;
import com.soltetix.contour.MainActivity;
import com.soltetix.contour.OnyxTextView;
import com.soltetix.contour.hk.R;

import app.analytics.AnalyticsTracker;
import app.eventlist.AppLog;
import app.eventlist.PermissionHelper;
import app.entry.ServiceCallbacks;

import java.io.File;
import java.io.IOException;

public class WhiskPageFragment extends Fragment implements BondingCallback {
    /**
     * Static so the static launchCamera, deliverFileResult and deliverCapturedPhoto can answer the
     * page's file input; it is set in onShowFileChooser and nulled by cancelFileChooser and
     * onDetach.
     */
    private static ValueCallback<Uri[]> pendingFileCallback;
    /**
     * Content URI of the temp file the camera writes to; launchCamera sets it and
     * deliverCapturedPhoto hands it to the page.
     */
    private static Uri pendingCaptureUri;
    private View rootView;
    private OnyxTextView backButton;
    private RelativeLayout loadingLayout;
    private LinearLayout webPageLayout;
    private WebView whiskWebView;
    private OnyxTextView homeButton;
    private String homeUrl = null;
    /**
     * Part of homeUrl before "/contourauth"; a page whose URL starts with it hides the home
     * button, and any other page shows it.
     */
    private String baseUrl = null;
    private int urlSerial;
    private final String authPathSuffix = "/contourauth";
    /**
     * Assigned in loadHomePage, so popups, the photo dialog and analytics calls made after the
     * first load all use this activity.
     */
    private Context hostActivity;
    private LinearLayout takePhotoView;
    private OnyxTextView accessGalleryView;
    private Dialog photoDialog;
    private ServiceCallbacks whiskController;
    /**
     * Top popup WebView added inside whiskWebView, or null when no popup is tracked; the back key
     * and the home button remove it with removeViewAt on the last child.
     */
    private WebView childWebView;
    private final String closeScriptMessage = "Scripts may close only the windows that were opened by it.";
    /**
     * One-shot flag: the next onPageFinished wipes the main history and resets it, so back cannot
     * return past a home reload or a menu exit.
     */
    private boolean clearHistoryOnLoad = false;
    private final String redirectErrorMessage = "The page redirected too many times";
    /**
     * Kept apart for the String and the WebResourceRequest overloads of shouldOverrideUrlLoading;
     * onPageFinished zeroes both, so only navigations with no finished page between them add up.
     */
    private int urlRedirectCount = 0, resourceRedirectCount = 0;
    /**
     * True while a counted navigation has not yet finished a page.
     */
    private boolean redirectPending = false;

    // Aborts loading once the redirect count reaches the threshold; true when it did.
    private boolean checkRedirects(int redirectCount) {
        // Example: nineteen counted navigations with no page finish in between bring a counter to
        // 19, so the nineteenth is cancelled and reported.
        if (redirectCount >= 19) {
            urlRedirectCount = resourceRedirectCount = 0;
            // -9 is WebViewClient.ERROR_REDIRECT_LOOP, so errorCodeToStringId picks that code's
            // message id.
            reportLoadError(-9, redirectErrorMessage);
            return true;
        }
        return false;
    }

    /**
     * The context serves only as a null guard; CookieManager is one instance for the whole app, so
     * cookies of every WebView are removed, and flush writes the removal to storage.
     */
    private void clearCookies(Context context) {
        if (context != null) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        }
    }

    /**
     * Stops the page and clears the cache including disk files and all cookies, so a later visit
     * starts with no session left; then, only if a controller exists, logs the code and its
     * message id and leaves the web view.
     */
    private void reportLoadError(int errorCode, String desc) {
        whiskWebView.stopLoading();
        whiskWebView.clearCache(true);
        clearCookies(hostActivity);
        if (whiskController != null) {
            whiskController.logMessage(2, "ANDROID", errorCodeToStringId(errorCode), "Whisk page load error " + errorCode + ": " + desc);
            whiskController.exitWhiskView();
        }
    }

    /**
     * Without a home URL it just keeps the overlay up; the page appears only after setHomeUrl and
     * a later reloadHome.
     */
    private void loadHomePage() {
        if (homeUrl == null)
            showLoading();
        else
            whiskWebView.loadUrl(homeUrl);
        // Set after loadUrl, but WebView callbacks arrive later on the UI thread, so they already
        // see it.
        hostActivity = getActivity();
    }

    /**
     * Needs onShowFileChooser to have stored the callback and launchCamera to have set the URI; it
     * passes a one-element array with the photo file's URI.
     */
    public static void deliverCapturedPhoto() {
        pendingFileCallback.onReceiveValue(new Uri[]{pendingCaptureUri});
    }

    /**
     * Called from onCreateView once rootView exists; finds the views, configures the WebView and
     * its clients, sets key and button listeners, then shows the overlay and starts the home load.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initViews() {
        whiskController = AppContext.getInstance().getServiceCallbacks();
        loadingLayout = (RelativeLayout) rootView.findViewById(R.id.loading);
        webPageLayout = (LinearLayout) rootView.findViewById(R.id.webpage);
        whiskWebView = (WebView) rootView.findViewById(R.id.whiskpage);
        homeButton = (OnyxTextView) rootView.findViewById(R.id.home_button);
        backButton = (OnyxTextView) rootView.findViewById(R.id.back_button);
        // A new view starts with no redirect history from an earlier one.
        urlRedirectCount = resourceRedirectCount = 0;
        homeButton.setVisibility(View.GONE);
        if (whiskWebView != null) {
            WebSettings webViewSettings = whiskWebView.getSettings();
            if (webViewSettings != null) {
                webViewSettings.setJavaScriptEnabled(true);
                webViewSettings.setSupportZoom(false);
                webViewSettings.setAllowFileAccess(true);
                webViewSettings.setAllowContentAccess(true);
                webViewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                // Multiple-window support makes window.open and target links reach onCreateWindow
                // instead of loading in this view.
                webViewSettings.setSupportMultipleWindows(true);
                webViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            }
            whiskWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                }

                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    String message = consoleMessage.message();
                    AppLog.debug("Whisk Web Log ", message + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
                    // When the page logs the browser's refusal to close a window it did not open,
                    // the main view goes back to the home URL.
                    if (message.contains(closeScriptMessage)) {
                        whiskWebView.loadUrl(homeUrl);
                    }
                    // Returning true marks the message handled, so WebView does not log it again
                    // itself.
                    return true;
                }

                @Override
                public void onCloseWindow(WebView window) {
                    // Called with the popup being closed; the home button is hidden, and any other
                    // popup left over becomes the tracked one.
                    homeButton.setVisibility(View.GONE);
                    whiskWebView.removeView(window);
                    // the popup still open on top, if any, stays the tracked one
                    childWebView = whiskWebView.getChildCount() > 0
                            ? (WebView) whiskWebView.getChildAt(whiskWebView.getChildCount() - 1) : null;
                }

                @Override
                public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                    // Each popup gets a new WebView, sized to fill its parent and added as a child
                    // of the main view, so several can stack with the newest on top.
                    childWebView = new WebView(hostActivity);
                    WebSettings childWebViewSettings = childWebView.getSettings();
                    childWebViewSettings.setJavaScriptEnabled(true);
                    // The same chrome client is reused, so popups opened from the popup also land
                    // here and stack.
                    childWebView.setWebChromeClient(this);
                    // The child is placed at the main view's origin, so scrolling to the top first
                    // puts it over the visible area.
                    whiskWebView.scrollTo(0, 0);
                    childWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            super.onPageStarted(view, url, favicon);
                            // Same rule as the main view: a URL outside baseUrl shows the home
                            // button.
                            if (url.startsWith(baseUrl))
                                homeButton.setVisibility(View.GONE);
                            else
                                homeButton.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                            // When the base client wants to override, the URL is loaded into the
                            // child itself, so it stays in the popup; otherwise the child loads it
                            // as usual.
                            boolean childWebViewRedirect = super.shouldOverrideUrlLoading(view, request);
                            if (childWebViewRedirect) {
                                childWebView.loadUrl(request.getUrl().toString());
                                return true;
                            }
                            return false;
                        }
                    });
                    childWebView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT));
                    // Back steps through the popup's own history; at its start the popup is
                    // removed and the tracked reference cleared.
                    childWebView.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View view, int keyCode, KeyEvent event) {
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    if (childWebView != null) {
                                        if (childWebView.canGoBack()) {
                                            childWebView.goBack();
                                        } else {
                                            childWebView.clearHistory();
                                            childWebView = null;
                                            whiskWebView.removeViewAt(whiskWebView.getChildCount() - 1);
                                            homeButton.setVisibility(View.GONE);
                                        }
                                    }
                                    // Back is consumed even when no popup is tracked, so it never
                                    // reaches other handlers from here.
                                    return true;
                                }
                            }
                            return false;
                        }
                    });
                    whiskWebView.addView(childWebView);
                    // The transport in resultMsg is how WebView learns which view serves the new
                    // window; sending the message completes window.open with the child.
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(childWebView);
                    resultMsg.sendToTarget();
                    return true;
                }

                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    // Stored statically so the activity-level camera and gallery paths can answer
                    // it after the dialog or permission prompt.
                    pendingFileCallback = filePathCallback;
                    AnalyticsTracker.trackEvent(hostActivity, "MyMealPlanner", "Add Recipe", "Add Photo");
                    PermissionHelper permissionHelper = PermissionHelper.getInstance(((MainActivity) hostActivity));
                    // Without storage permission only the request (code 2) is made; the dialog is
                    // not shown from here.
                    if (permissionHelper.hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        showPhotoDialog();
                    else
                        permissionHelper.requestPermission(((MainActivity) hostActivity),
                                2, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    // Returning true tells WebView this code will call the callback, with null
                    // counting as cancel.
                    return true;
                }
            });
            whiskWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    if (url.startsWith(baseUrl))
                        homeButton.setVisibility(View.GONE);
                    else
                        homeButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // A finish ends the load and the redirects that led to it: the counters are
                    // zeroed first, so the overlay hides and a pending redirect is cleared.
                    urlRedirectCount = resourceRedirectCount = 0;
                    // After the zeroing both tests pass whenever a page finishes, so the overlay
                    // is hidden and redirectPending ends false.
                    if (redirectPending == false) {
                        hideLoading();
                    }
                    if (redirectPending == true && urlRedirectCount == 0 && resourceRedirectCount == 0) {
                        redirectPending = false;
                        hideLoading();
                    }
                    if (webPageLayout != null)
                        webPageLayout.setVisibility(View.VISIBLE);
                    // Runs on the finish after the home button or the menu back button, so the new
                    // page becomes the first history entry.
                    if (clearHistoryOnLoad) {
                        whiskWebView.clearHistory();
                        clearHistoryOnLoad = false;
                    }
                    AnalyticsTracker.trackEvent(hostActivity, "MyMealPlanner", "WhiskHomePage", "PageLoaded");
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Older callback, also reached for main-frame errors through the newer one;
                    // each error leaves the view.
                    reportLoadError(errorCode, description);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // Newer callback. It also fires for failed subresources, so one failing image
                    // or script exits the view too. For the main frame the base method reports
                    // through the older callback above.
                    super.onReceivedError(view, request, error);
                    if (!request.isForMainFrame())
                        reportLoadError(error.getErrorCode(), error.getDescription().toString());
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Counts a navigation whenever the base client does not override it, and
                    // resets on an override.
                    boolean webViewUrlRedirect = super.shouldOverrideUrlLoading(view, url);
                    if (webViewUrlRedirect == false) {
                        urlRedirectCount += 1;
                        redirectPending = true;
                    } else {
                        urlRedirectCount = 0;
                        redirectPending = false;
                    }
                    // On the threshold returns true, cancelling the navigation after
                    // reportLoadError; otherwise the base client's answer is returned.
                    return checkRedirects(urlRedirectCount) || super.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Same scheme as the String overload, with its own counter.
                    boolean webViewResourceRedirect = super.shouldOverrideUrlLoading(view, request);
                    if (webViewResourceRedirect == false) {
                        resourceRedirectCount += 1;
                        redirectPending = true;
                    } else {
                        resourceRedirectCount = 0;
                        redirectPending = false;
                    }
                    return checkRedirects(resourceRedirectCount) || super.shouldOverrideUrlLoading(view, request);
                }
            });
        }
        whiskWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // A tracked popup takes back first: it goes back or is removed; only with
                        // none does the main view go back.
                        if (whiskWebView.getChildCount() > 0 && childWebView != null) {
                            if (childWebView.canGoBack()) {
                                childWebView.goBack();
                            } else {
                                childWebView.clearHistory();
                                childWebView = null;
                                whiskWebView.removeViewAt(whiskWebView.getChildCount() - 1);
                                homeButton.setVisibility(View.GONE);
                            }
                        } else {
                            if (whiskWebView.canGoBack()) {
                                whiskWebView.goBack();
                            } else {
                                // At the first page the history is cleared and nothing else
                                // happens.
                                whiskWebView.clearHistory();
                            }
                        }
                        // Every back press is consumed here, so this view never passes back on to
                        // the activity.
                        return true;
                    }
                }
                return false;
            }
        });
        // The page stays hidden under the overlay until onPageFinished shows it.
        showLoading();
        if (webPageLayout != null)
            webPageLayout.setVisibility(View.GONE);
        loadHomePage();
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (whiskController != null) {
                        AnalyticsTracker.trackEvent(hostActivity, "MyMealPlanner", "WhiskHomePage", "Back");
                        // Opens the sliding menu and flags the history to be wiped on the next
                        // finished page.
                        whiskController.openSlidingMenu();
                        clearHistoryOnLoad = true;
                    }
                }
            });
        }
        if (homeButton != null) {
            homeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (homeUrl != null) {
                        // Drops the top popup only, then reloads home behind the overlay; any
                        // deeper popups remain children of the main view.
                        if (whiskWebView.getChildCount() > 0 && childWebView != null) {
                            childWebView.clearHistory();
                            childWebView = null;
                            whiskWebView.removeViewAt(whiskWebView.getChildCount() - 1);
                        }
                        AnalyticsTracker.trackEvent(hostActivity, "MyMealPlanner", "WhiskHomePage", "BackToWhiskHomePage");
                        showLoading();
                        whiskWebView.loadUrl(homeUrl);
                        clearHistoryOnLoad = true;
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must exist before initViews looks up its views.
        rootView = inflater.inflate(R.layout.submenu_mealplan, container, false);
        initViews();
        return rootView;
    }

    private void showLoading() {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoading() {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    // Maps a WebView error code to the id of its log message.
    private int errorCodeToStringId(int errorCode) {
        int stringId;
        switch (errorCode) {
            case WebViewClient.ERROR_UNSAFE_RESOURCE:
                stringId = 694;
                break;

            case WebViewClient.ERROR_TOO_MANY_REQUESTS:
                stringId = 692;
                break;

            case WebViewClient.ERROR_FILE_NOT_FOUND:
                stringId = 686;
                break;

            case WebViewClient.ERROR_FILE:
                stringId = 685;
                break;

            case WebViewClient.ERROR_BAD_URL:
                stringId = 682;
                break;

            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                stringId = 684;
                break;

            case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
                stringId = 696;
                break;

            case WebViewClient.ERROR_REDIRECT_LOOP:
                stringId = 690;
                break;

            case WebViewClient.ERROR_TIMEOUT:
                stringId = 691;
                break;

            case WebViewClient.ERROR_IO:
                stringId = 688;
                break;

            case WebViewClient.ERROR_CONNECT:
                stringId = 683;
                break;

            case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                stringId = 689;
                break;

            case WebViewClient.ERROR_AUTHENTICATION:
                stringId = 681;
                break;

            case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
                stringId = 695;
                break;

            case WebViewClient.ERROR_HOST_LOOKUP:
                stringId = 687;
                break;

            // Codes not listed, such as ERROR_UNKNOWN, all share this fallback id.
            default:
                stringId = 693;
                break;
        }
        return stringId;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach a reattached fragment needs setHomeUrl again, and a new chooser callback,
        // before loading or answering a file input.
        homeUrl = null;
        baseUrl = null;
        photoDialog = null;
        pendingFileCallback = null;
        pendingCaptureUri = null;
    }

    public static void launchCamera(Context context) {
        // Writes the photo to a new temp file in the app's external Downloads folder, creating the
        // folder if needed.
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File targetFile = null;
        File targetFileDir = context
                .getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (!targetFileDir.exists()) {
            targetFileDir.mkdirs();
        }
        try {
            // createTempFile inserts a unique number between "capture" and ".jpg", so each photo
            // gets its own file.
            targetFile = File.createTempFile("capture", ".jpg", targetFileDir);
        } catch (IOException ex) {
            AppLog.error("Whisk Web Log ", ex.getMessage());
            // no file to take the photo: the page's file input is answered as cancelled
            deliverFileResult(null);
            return;
        }
        // A FileProvider content URI under the app's provider authority lets the camera app write
        // into the private folder.
        pendingCaptureUri = FileProvider.getUriForFile(context,
                "com.soltetix.contour.hk.provider", targetFile);
        // Result arrives in the host activity under request code 1000.
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, pendingCaptureUri);
        ((MainActivity) context).startActivityForResult(takePhotoIntent, 1000);
    }

    public static void openGallery(Context context) {
        // Picks an image from the shared media store; the result comes back under request code
        // 1001.
        Intent getPhotoIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ((MainActivity) context).startActivityForResult(getPhotoIntent, 1001);
    }

    /**
     * Passes the array straight to the page; null means the chooser was cancelled.
     */
    public static void deliverFileResult(Uri[] results) {
        pendingFileCallback.onReceiveValue(results);
    }

    public void cancelFileChooser() {
        // Answers null, which the page sees as a cancel, then drops the callback and closes the
        // dialog if one exists.
        pendingFileCallback.onReceiveValue(null);
        pendingFileCallback = null;
        if (photoDialog != null)
            photoDialog.dismiss();
    }

    /**
     * Hides the page behind the overlay, removes the top popup when the page layout exists, and
     * loads home again.
     */
    public void reloadHome() {
        showLoading();
        if (webPageLayout != null) {
            webPageLayout.setVisibility(View.GONE);
            if (whiskWebView.getChildCount() > 0 && childWebView != null) {
                childWebView.clearHistory();
                childWebView = null;
                whiskWebView.removeViewAt(whiskWebView.getChildCount() - 1);
            }
        }
        loadHomePage();
    }

    public void setHomeUrl(String url) {
        homeUrl = url;
        if (homeUrl != null) {
            baseUrl = url.split(authPathSuffix)[0];
        }
        urlSerial = 0;
    }

    public void showPhotoDialog() {
        // Built once and reused until onDetach drops it.
        if (photoDialog == null) {
            photoDialog = new Dialog(hostActivity);
            photoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            photoDialog.setContentView(R.layout.submenu_mealplan_addphotodialog);
            photoDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
            photoDialog.setCancelable(true);
            photoDialog.setCanceledOnTouchOutside(true);
            // Back or a touch outside cancels the dialog, which answers the page's file input with
            // null.
            photoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelFileChooser();
                }
            });
            takePhotoView = (LinearLayout) photoDialog.findViewById(R.id.takePhoto);
            accessGalleryView = (OnyxTextView) photoDialog.findViewById(R.id.accessGallery);
            takePhotoView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AnalyticsTracker.trackEvent(hostActivity, "MyMealPlanner", "Add Recipe", "Add Photo > TakePhoto");
                    // On devices without a camera the chooser is answered as cancelled.
                    if (hostActivity.getPackageManager().hasSystemFeature(
                            PackageManager.FEATURE_CAMERA)) {
                        // Without camera permission only the request (code 1) is made and the
                        // chooser stays pending.
                        PermissionHelper permissionHelper = PermissionHelper.getInstance(((MainActivity) hostActivity));
                        if (permissionHelper.hasPermission(android.Manifest.permission.CAMERA))
                            launchCamera(hostActivity);
                        else
                            permissionHelper.requestPermission(((MainActivity) hostActivity),
                                    1, android.Manifest.permission.CAMERA);
                    } else
                        cancelFileChooser();
                    // dismiss does not fire the cancel listener, so the callback stays open for
                    // the camera or permission result.
                    photoDialog.dismiss();
                }
            });
            accessGalleryView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AnalyticsTracker.trackEvent(hostActivity, "MyMealPlanner", "Add Recipe", "Photo > Library");
                    PermissionHelper permissionHelper = PermissionHelper.getInstance((MainActivity) hostActivity);
                    // Same permission check and request code as the file-chooser entry.
                    if (permissionHelper.hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        openGallery(hostActivity);
                    else
                        permissionHelper.requestPermission(((MainActivity) hostActivity),
                                2, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    photoDialog.dismiss();
                }
            });
        }
        // Shows the cached dialog, or the one just built.
        photoDialog.show();
    }
}
