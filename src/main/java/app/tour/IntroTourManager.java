/*
 * Shows the intro dialog at most once. startTour returns early when the setting says it was shown
 * or a dialog is already up. The setting is written before the dialog appears, so a dialog
 * dismissed without a choice still counts as shown. The edit button forwards to the listener,
 * which is read on click and may therefore be set after the tour starts.
 */
package app.tour;

import android.app.AlertDialog;
import android.content.Context;

import com.soltetix.contour.AppContext;
import com.soltetix.contour.hk.R;

import app.eventlist.MyReadingPortView;

/**
 * The intro tour of the readings screen, shown once: a dialog that explains the screen, whose
 * edit step hands over to the listener (the edit view). "IntroTourShown" in the settings is "1"
 * once it has been shown.
 */
public class IntroTourManager {
    private final Context context;
    private TourListener tourListener;
    private AlertDialog dialog;

    public interface TourListener {
        void onEditRequested();
    }

    public IntroTourManager(Context context, MyReadingPortView view) {
        this.context = context;
    }

    public void startTour() {
        if (getStatus() || isShowing())
            return;
        // Recorded before show so that a second startTour, even from another screen, does nothing.
        AppContext.getInstance().getServiceCallbacks().setAppSetting("IntroTourShown", "1");
        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.comm_introtourtitle)
                .setMessage(R.string.comm_introtourtxt)
                .setPositiveButton(R.string.comm_editbtn, (d, which) -> {
                    if (tourListener != null)
                        tourListener.onEditRequested();
                })
                .setNegativeButton(R.string.comm_closebtn, null)
                .show();
    }

    public boolean isShowing() {
        // False before the first tour and after the dialog is dismissed.
        return dialog != null && dialog.isShowing();
    }

    /** Whether the tour has been shown. */
    public boolean getStatus() {
        return AppContext.getInstance().getServiceCallbacks().getAppSetting("IntroTourShown");
    }

    public void setTourListener(TourListener listener) {
        tourListener = listener;
    }
}
