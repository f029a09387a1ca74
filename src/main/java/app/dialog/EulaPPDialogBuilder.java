/*
 * Builds a terms dialog that cannot be cancelled, so Accept is its only way out: Accept records
 * the code with the host, dismisses the dialog and finishes the activity. The read link has the
 * host locate the document, shares that file through FileProvider as plain text to a viewer, and
 * setButtonEnabled and setButtonColor are how a later result reaches Accept. acceptButton is
 * shared state: each createDialog call replaces it, so those two methods act only on the latest
 * dialog and throw NullPointerException before the first one.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.soltetix.contour.AppContext;
import com.soltetix.contour.EulaPPActivity;
import com.soltetix.contour.hk.R;

import java.io.File;

import app.entry.ServiceCallbacks;

/**
 * The dialog of the terms screen for a document code (1 the EULA, 2 the privacy policy): its
 * title, a link that opens the document, and Accept, which stays disabled until the document has
 * been read. The host finds the document (getFileNameForPrivacyPolicyEULA) and records its path as
 * the setting "EulaPPFile"; it opens for request 500, whose result enables Accept.
 */
public class EulaPPDialogBuilder {
    private final Activity activity;
    private Button acceptButton;

    public EulaPPDialogBuilder(Activity activity) {
        this.activity = activity;
    }

    /** The dialog for the code; null for an unknown code. */
    public Dialog createDialog(final int code) {
        // Callers must handle null for any code other than 1 and 2.
        if (code != 1 && code != 2)
            return null;
        final ServiceCallbacks host = AppContext.getInstance().getServiceCallbacks();
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.eulapp_dialog);
        dialog.setCancelable(false);
        ((TextView) dialog.findViewById(R.id.eulapp_title)).setText(code == 1 ? R.string.comm_eulahdr : R.string.comm_privacypolicyhdr);
        acceptButton = dialog.findViewById(R.id.eulapp_accept);
        // Accept starts disabled and in the not-ready colour, so the document has to be opened
        // before the terms can be accepted.
        setButtonEnabled(false);
        setButtonColor(activity.getResources().getColor(R.color.eulapp_button_not_ready_color));
        dialog.findViewById(R.id.eulapp_read).setOnClickListener(v -> {
            ((EulaPPActivity) activity).showProgress();
            // Runs before the setting is read below, so the path read next belongs to the document
            // just located.
            host.getFileNameForPrivacyPolicyEULA(0);
            // The file must lie under a path that the provider with this authority shares, or
            // getUriForFile throws IllegalArgumentException.
            Uri document = FileProvider.getUriForFile(activity, "com.soltetix.contour.hk.provider",
                    new File(host.GetAppSetting("EulaPPFile")));
            // The read-permission flag lets the viewer open the content URI; the result for
            // request 500 comes back to the activity.
            activity.startActivityForResult(new Intent(Intent.ACTION_VIEW).setDataAndType(document, "text/plain")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), 500);
        });
        acceptButton.setOnClickListener(v -> {
            // The status is recorded first, then the dialog is dismissed before the activity
            // finishes, so it is not left on a finishing window.
            host.setPrivacyPolicyEULAAcceptStatus(code);
            dialog.dismiss();
            activity.finish();
        });
        return dialog;
    }

    public void setButtonEnabled(boolean enabled) {
        acceptButton.setEnabled(enabled);
    }

    public void setButtonColor(int color) {
        acceptButton.setBackgroundColor(color);
    }
}
