/*
 * An activity that shows the EULA or privacy dialog chosen by the "eulaPPcode" extra and stores
 * that code in AppContext. A progress spinner can be closed in two ways: by a result for request
 * 500, which also enables the accept button and marks the EULA ready, or by a local
 * "finishspinner" broadcast. The receiver is registered only between onResume and onPause.
 */
package com.soltetix.contour;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.dialog.EulaPPDialogBuilder;
import app.eventlist.AppLog;

import com.soltetix.contour.hk.R;

public class EulaPPActivity extends Activity {

	private ProgressDialog progressDialog;
	private EulaPPDialogBuilder dialogHelper;

	/**
	 * Stays -1 when the extras lack "eulaPPcode".
	 */
	int eulaCode = -1;
	private void showEulaDialog(int eulaCode) {
		// just show this as a dialog

		dialogHelper = new EulaPPDialogBuilder(this);
		Dialog eulaDialog = dialogHelper.createDialog(eulaCode);
		// The code is stored even when createDialog returns null and nothing is shown.
		AppContext.getInstance().setEulaPPCode(eulaCode);
		if (eulaDialog != null)
			eulaDialog.show();
	}

	public void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public void showProgress() {
		// Empty title and message; the content is then replaced by a bare ProgressBar.
		progressDialog = ProgressDialog.show(
                this, "", "");
		progressDialog.setContentView(new ProgressBar(AppContext
				.getInstance().getContext()));
		
	}

	/**
	 * Does nothing unless showEulaDialog has built the dialog helper.
	 */
	public void enableAcceptButton() {
		if (dialogHelper != null) {
			dialogHelper.setButtonEnabled(true);
			dialogHelper.setButtonColor(getResources().getColor(
					R.color.eulapp_button_ready_color));
			AppContext.getInstance().setEulaPPReady(true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code for request 500 ends the spinner and enables acceptance.
		if (requestCode == 500) {
			dismissProgress();
			enableAcceptButton();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Saved state means the activity is being recreated. The stored code is reset to -1 and
		// the activity closes instead of rebuilding the dialog; passing null to super skips
		// restoring saved state.
		if (null != savedInstanceState) {
			AppContext.getInstance().setEulaPPCode(-1);
			super.onCreate(null);
			finish();
			return;
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_eulapp);

		// Below API 26 the screen is locked to portrait.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		if (getIntent().getExtras() != null) {
			eulaCode = getIntent().getExtras().getInt("eulaPPcode", eulaCode);
			showEulaDialog(eulaCode);
		} else {
			AppLog.log("EULAPP", "Bundle extras are null");
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// A broadcast sent while the activity is paused is missed, so the spinner stays up until a
		// later one arrives.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver,
                new IntentFilter("finishspinner"));
	}
	
	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			dismissProgress();
		}
	};
}
