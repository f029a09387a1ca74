/*
 * Tests the in-app web planner opened from the sliding menu. setUp grants notification access,
 * starts MainActivity, picks menu item 3, and then takes the WebView and the client and chrome
 * client that were set on it, through its shadow. Each test calls those callbacks by hand, as the
 * WebView would. It then checks the loading overlay, the buttons, the child popups, the error
 * handling and the file chooser that the activity drives from them.
 */
package app.whisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soltetix.contour.MainActivity;
import com.soltetix.contour.hk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WhiskPageTest {
    private static final String HOME = "file:///android_asset/whisk/contourauth/index.html";
    private MainActivity main;
    private WebView page;
    private WebViewClient client;
    private WebChromeClient chrome;

    @Before
    public void openFromTheMenu() {
        // notifications were allowed before: no prompt at start holds the planner's own requests
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.openSlidingMenu();
        // Item 3 of the menu dialog opens the planner; idling lets the fragment transaction finish
        // before the WebView is looked up.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        ShadowLooper.idleMainLooper();
        page = main.findViewById(R.id.whiskpage);
        client = shadowOf(page).getWebViewClient();
        chrome = shadowOf(page).getWebChromeClient();
    }

    @Test
    public void theHomePageLoadsBehindTheOverlayAndHomeComesBackFromOutside() {
        assertEquals(HOME, shadowOf(page).getLastLoadedUrl());
        View loading = main.findViewById(R.id.loading);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // The overlay stays up through the redirect and hides only when the page finishes, after
        // which the web content is shown.
        client.onPageStarted(page, HOME, null);
        // the home URL redirects once, as an auth URL does, and then finishes
        client.shouldOverrideUrlLoading(page, HOME + "#signed-in");
        client.onPageFinished(page, HOME + "#signed-in");
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.webpage).getVisibility());

        View home = main.findViewById(R.id.home_button);
        // The home button is hidden on the home page and appears once a page outside it starts
        // loading; pressing it reloads HOME and brings the overlay back.
        assertEquals(View.GONE, home.getVisibility());
        page.loadUrl("https://www.example.org/");
        client.onPageStarted(page, "https://www.example.org/", null);
        assertEquals(View.VISIBLE, home.getVisibility());
        home.performClick();
        assertEquals(HOME, shadowOf(page).getLastLoadedUrl());
        assertEquals(View.VISIBLE, loading.getVisibility());

        // The back button opens the menu dialog, recognised by its title.
        main.findViewById(R.id.back_button).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(menu.isShowing());
        assertEquals(main.getString(R.string.comm_menu), shadowOf(menu).getTitle().toString());
    }

    @Test
    public void theMenuOpensOnePlannerAndItsReadingsEntryClosesIt() {
        main.findViewById(R.id.back_button).performClick();
        // Choosing the planner again while it is open still leaves two children in the content
        // view, so a second planner is not stacked on top.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        ShadowLooper.idleMainLooper();
        ViewGroup content = main.findViewById(android.R.id.content);
        assertEquals(2, content.getChildCount());

        main.openSlidingMenu();
        // Item 5 goes back to the readings: the planner's frame and fragment are gone and
        // parentLayout is visible again.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        ShadowLooper.idleMainLooper();
        assertEquals(1, content.getChildCount());
        assertNull(main.getFragmentManager().findFragmentById(R.id.submenu_frame));
        assertEquals(View.VISIBLE, main.findViewById(R.id.parentLayout).getVisibility());
    }

    /** The device Back key as the page's key listener gets it (the WebView has no size to take focus here). */
    private static void backKey(WebView view) {
        // Gets the private key listener out of the view's listener info by reflection and calls it
        // directly with a Back key down.
        Object listeners = ReflectionHelpers.callInstanceMethod(view, "getListenerInfo");
        View.OnKeyListener keys = ReflectionHelpers.getField(listeners, "mOnKeyListener");
        keys.onKey(view, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void aPopupIsAChildWebViewThatCloseAndBackRemove() {
        // Runs twice, closing with onCloseWindow the first time and with Back the second, so a
        // popup can still be opened after either way of closing.
        for (int i = 0; i < 2; i++) {
            Message open = Message.obtain(new Handler(Looper.getMainLooper()));
            // The chrome client hands the new WebView over through the transport in the message's
            // obj; a true return means the popup was accepted.
            open.obj = page.new WebViewTransport();
            assertTrue(chrome.onCreateWindow(page, false, true, open));
            assertEquals(1, page.getChildCount());
            if (i == 0)
                chrome.onCloseWindow((WebView) page.getChildAt(0));
            else
                backKey(page);
            assertEquals(0, page.getChildCount());
        }
    }

    @Test
    public void aPopupThatClosesItselfLeavesTheOneItOpened() {
        Message open = Message.obtain(new Handler(Looper.getMainLooper()));
        open.obj = page.new WebViewTransport();
        chrome.onCreateWindow(page, false, true, open);
        WebView first = (WebView) page.getChildAt(0);
        open = Message.obtain(new Handler(Looper.getMainLooper()));
        open.obj = first.new WebViewTransport();
        // The second popup is opened from the first, yet it becomes a second child of the main
        // page.
        shadowOf(first).getWebChromeClient().onCreateWindow(first, false, true, open);
        WebView second = (WebView) page.getChildAt(1);
        // Closing the first removes only that one, so the second moves to index 0.
        shadowOf(first).getWebChromeClient().onCloseWindow(first);
        assertEquals(1, page.getChildCount());
        assertEquals(second, page.getChildAt(0));
    }

    @Test
    public void aLoadErrorLeavesThePlannerAndLogsItsId() {
        ShadowLog.clear();
        client.onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "no host", HOME);
        ShadowLooper.idleMainLooper();
        // The logged message begins with a fixed id prefix, and the planner's frame and fragment
        // are removed.
        assertTrue(ShadowLog.getLogsForTag("ANDROID").get(0).msg.startsWith("2/687: "));
        assertNull(main.findViewById(R.id.submenu_frame));
        assertNull(main.getFragmentManager().findFragmentById(R.id.submenu_frame));
    }

    @Test
    public void theFileInputOpensThePhotoChoiceAndTheGalleryAnswersThePage() {
        Uri[][] answer = new Uri[1][];
        // The callback keeps whatever the page is answered with, so the test can read the chosen
        // Uri.
        ValueCallback<Uri[]> input = value -> answer[0] = value;
        chrome.onShowFileChooser(page, input, null);
        // without storage access it is asked for first
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 2 with a granted result goes on to the photo choice dialog.
        main.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});

        Dialog photo = ShadowDialog.getLatestDialog();
        assertTrue(photo.isShowing());
        photo.findViewById(R.id.accessGallery).performClick();
        Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The gallery result comes back through the activity and reaches the page's callback as a
        // one-element array.
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, answer[0][0]);
    }
}
