/*
 * Runs the phone-number MFA screens against an MfaServer started in the test, whose address is
 * written into MainActivity's MfaServerUrl setting before any screen opens. Tests set the server's
 * public fields to choose its answers and read them back to see what the app sent. EnableMFA,
 * CountryCodePicker and VerifyOTP are built by hand from the intents each one started, with
 * results passed back through receiveResult.
 */
package com.soltetix.contour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.soltetix.contour.hk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import mfaserver.MfaServer;

@RunWith(RobolectricTestRunner.class)
public class MfaTest {
    private MfaServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // start(0) is paired with port() below, so the URL always uses the port the server reports
        // rather than a fixed one.
        server = MfaServer.start(0);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.setAppSetting("MfaServerUrl", "http://127.0.0.1:" + server.port());
    }

    @After
    public void tearDown() {
        // Stops whichever server the field holds now; a test that replaced it leaves the new one
        // to be stopped here.
        server.stop();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private EnableMFA openFromMenu() throws InterruptedException {
        main.openSlidingMenu();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        EnableMFA screen = Robolectric.buildActivity(EnableMFA.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The progress container hides once the screen's first load has finished, so tests start
        // from the server's state.
        await(() -> screen.findViewById(R.id.progressbarcontainer).getVisibility() == View.GONE);
        return screen;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        // Dialogs without a message view give an empty string, so awaits comparing messages keep
        // polling instead of throwing.
        return message == null ? "" : message.getText().toString();
    }

    @Test
    public void switchingOnChoosesACountrySavesAndConfirmsTheNumberWithTheServersCode() throws Exception {
        EnableMFA screen = openFromMenu();
        SwitchCompat mfa = screen.findViewById(R.id.switchMFAOnOff);
        assertFalse(mfa.isChecked());
        mfa.setChecked(true);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llayout_phonenumber).getVisibility());
        // Switching on shows the number layout with +34 chosen first.
        assertEquals("+34", text(screen, R.id.textView_selectedCountry));

        screen.findViewById(R.id.rlClickConsumer).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        CountryCodePicker picker = Robolectric.buildActivity(CountryCodePicker.class, pick).setup().get();
        RecyclerView countries = picker.findViewById(R.id.recycler_countryDialog);
        assertEquals(66, countries.getAdapter().getItemCount());
        // A 20000-pixel-high layout gives every one of the 66 rows a child view, so the loop can
        // find Canada among the children; a RecyclerView only binds rows that fit, and canada
        // would otherwise stay null.
        countries.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        countries.layout(0, 0, 320, 20000);
        View canada = null;
        for (int i = 0; i < countries.getChildCount(); i++) {
            View row = countries.getChildAt(i);
            if (((TextView) row.findViewById(R.id.textView_countryName)).getText().toString().equals("Canada(CA)"))
                canada = row;
        }
        canada.performClick();
        assertTrue(picker.isFinishing());
        // The picker's result intent is passed back by hand, as the system would on its finish.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("+1", text(screen, R.id.textView_selectedCountry));

        TextView number = screen.findViewById(R.id.edit_phone_number);
        number.setText("41655501");
        // The eight-digit number is refused with a toast; the nine-digit one below goes on to a
        // confirm dialog.
        screen.findViewById(R.id.buttonSave).performClick();
        assertEquals(screen.getString(R.string.comm_validate_valid_phone_number), ShadowToast.getTextOfLatestToast());

        number.setText("416555012");
        screen.findViewById(R.id.buttonSave).performClick();
        // The dialog shows the country code joined to the number, +1 and 416555012.
        assertTrue(message(dialog()).contains("+1416555012"));
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> server.mfaEnabled);
        // The server stores the number without the plus sign.
        assertEquals("1416555012", server.phoneNumber);

        await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        Intent verify = shadowOf(screen).getNextStartedActivityForResult().intent;
        VerifyOTP code = Robolectric.buildActivity(VerifyOTP.class, verify).setup().get();
        await(() -> !server.lastOtp.isEmpty() && text(code, R.id.textEmail).contains("5012"));
        // Only the last four digits, 5012, are shown, behind asterisks.
        assertEquals("(+ ******5012 )", text(code, R.id.textEmail));
        int[] boxes = {R.id.inputCode1, R.id.inputCode2, R.id.inputCode3, R.id.inputCode4, R.id.inputCode5, R.id.inputCode6};
        // The wrong code is picked so it can never equal the server's current one.
        String wrong = server.lastOtp.equals("000000") ? "111111" : "000000";
        for (int i = 0; i < 6; i++)
            ((TextView) code.findViewById(boxes[i])).setText(wrong.substring(i, i + 1));
        // the server checks the code: the app's answer from it held none
        code.findViewById(R.id.buttonVerify).performClick();
        await(() -> code.getString(R.string.comm_please_enter_valid_verification_code).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(code.isFinishing());
        for (int i = 0; i < 6; i++)
            ((TextView) code.findViewById(boxes[i])).setText(server.lastOtp.substring(i, i + 1));
        code.findViewById(R.id.buttonVerify).performClick();
        await(code::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(code).getResultCode());
        // Handing RESULT_OK back makes EnableMFA show its success alert.
        shadowOf(screen).receiveResult(verify, Activity.RESULT_OK, null);
        assertEquals(screen.getString(R.string.comm_mfa_enable_success_alert), message(dialog()));
    }

    @Test
    public void switchingOffSavesWithoutACodeAndALockedSkuIsDimmed() throws Exception {
        server.mfaEnabled = true;
        server.phoneNumber = "34612345678";
        EnableMFA screen = openFromMenu();
        SwitchCompat mfa = screen.findViewById(R.id.switchMFAOnOff);
        assertTrue(mfa.isChecked());
        // Switching off and saving needs no code: the server turns off directly.
        mfa.setChecked(false);
        screen.findViewById(R.id.buttonSave).performClick();
        await(() -> !server.mfaEnabled);
        await(() -> message(dialog()).equals(screen.getString(R.string.comm_mfa_disable_success_alert)));

        // With this flag off, the reopened screen shows the country notice, disables the switch
        // and dims the body to alpha 0.2.
        server.skuMfaEnabled = false;
        EnableMFA locked = openFromMenu();
        assertEquals(View.VISIBLE, locked.findViewById(R.id.text_not_for_country).getVisibility());
        assertFalse(locked.findViewById(R.id.switchMFAOnOff).isEnabled());
        assertEquals(0.2f, locked.findViewById(R.id.linearLayoutBody).getAlpha(), 0.001f);
    }

    @Test
    public void retryAfterANetworkErrorAsksForANewCode() throws Exception {
        server.stop();
        // Built without extras, the code screen still contacts the server on start and meets the
        // stopped one.
        VerifyOTP code = Robolectric.buildActivity(VerifyOTP.class).setup().get();
        await(() -> message(dialog()).equals(code.getString(R.string.comm_unableconnectinternet)));
        server = MfaServer.start(0);
        server.mfaEnabled = true;
        server.phoneNumber = "34612345678";
        // A restarted server gets a new port, so the setting must be rewritten before retrying.
        main.setAppSetting("MfaServerUrl", "http://127.0.0.1:" + server.port());
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The retry asks for a new code and shows the stored number's last four digits.
        await(() -> !server.lastOtp.isEmpty() && text(code, R.id.textEmail).contains("5678"));
    }

    @Test
    public void withTheServerStoppedTheNetworkDialogShows() throws Exception {
        EnableMFA screen = openFromMenu();
        // Stopped only after the screen has loaded, so the failure comes from the save.
        server.stop();
        ((SwitchCompat) screen.findViewById(R.id.switchMFAOnOff)).setChecked(false);
        screen.findViewById(R.id.buttonSave).performClick();
        await(() -> message(dialog()).equals(screen.getString(R.string.comm_unableconnectinternet)));
    }
}
