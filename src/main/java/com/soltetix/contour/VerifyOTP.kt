/*
 * Runs a six-box one-time-code screen that asks MainActivity to send a code, lets the user type
 * one character per box, and asks MainActivity to check the result. Replies come back through the
 * MfaResponseListener callbacks, which this activity registers for in onCreate. Each server
 * request shows the progress overlay first, and each callback or error handler hides it again. The
 * isResending flag links the two send paths to processFinishedForSendOTP and decides whether a
 * success dialog follows a send. A verification status of 0 sets RESULT_OK and finishes; other
 * outcomes show a toast or one of several modal dialogs.
 */
package com.soltetix.contour

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import app.entry.MfaResponseListener
import com.soltetix.contour.hk.R
import app.network.NetworkUtility
import org.json.JSONObject

class VerifyOTP : AppCompatActivity(), MfaResponseListener {
    /**
     * Set from MainActivity.mainActivity in onCreate, and every server request goes through it;
     * because it is called with ?., a null here makes those requests do nothing.
     */
    private var mainActivity: MainActivity? = null
    /**
     * The six boxes are used in order: focus moves forward on input and back on delete between
     * neighbours, and getEnteredCode joins them from box 1 to box 6.
     */
    private lateinit var inputCode1: AppCompatEditText
    private lateinit var inputCode2: AppCompatEditText
    private lateinit var inputCode3: AppCompatEditText
    private lateinit var inputCode4: AppCompatEditText
    private lateinit var inputCode5: AppCompatEditText
    private lateinit var inputCode6: AppCompatEditText
    private lateinit var textEmail: TextView
    private lateinit var buttonVerify: Button
    private lateinit var resendOTP: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var progressBarContainer: LinearLayout
    private var apiRequest: NetworkUtility? = null

    /**
     * The body is empty and there is no super call, so the system back key does not close this
     * screen. A successful verification leaves it through finish().
     */
    @Suppress("DEPRECATION")
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {

    }

    /**
     * This must run after setContentView, because findViewById searches the inflated layout. It
     * must also run before bindInputWatchers, which reads these lateinit fields.
     */
    private fun initViews() {
        progressBarContainer = findViewById(R.id.progressBarContainerOTP)
        progressBar = findViewById(R.id.progressBarOTP)
        inputCode1 = findViewById(R.id.inputCode1)
        inputCode2 = findViewById(R.id.inputCode2)
        inputCode3 = findViewById(R.id.inputCode3)
        inputCode4 = findViewById(R.id.inputCode4)
        inputCode5 = findViewById(R.id.inputCode5)
        inputCode6 = findViewById(R.id.inputCode6)

        textEmail = findViewById(R.id.textEmail)
        buttonVerify = findViewById(R.id.buttonVerify)
        resendOTP = findViewById(R.id.textResendOTP)

        buttonVerify.setOnClickListener { onVerifyClicked(it) }
        resendOTP.setOnClickListener { onResendClicked(it) }
    }

    /**
     * Chains the boxes together: a non-blank change in box N moves focus to box N+1, and a delete
     * press in box N moves focus to box N-1. Box 1 has no key listener and box 6 has no text
     * watcher, so focus stays put at each end of the chain.
     */
    private fun bindInputWatchers() {
        inputCode1.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The trim with it <= ' ' drops spaces and control characters, so a lone space
                // does not advance focus. Clearing a box to "" also leaves focus where it is,
                // which clearCodeInputs relies on.
                if (s.toString().trim { it <= ' ' }.isNotEmpty()) {
                    inputCode2.requestFocus()
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })

        inputCode2.setOnKeyListener { v, keyCode, event -> onDigit2KeyBack(v, keyCode, event) }

        inputCode2.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.toString().trim { it <= ' ' }.isNotEmpty()) {
                    inputCode3.requestFocus()
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })

        inputCode3.setOnKeyListener { v, keyCode, event -> onDigit3KeyBack(v, keyCode, event) }

        inputCode3.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.toString().trim { it <= ' ' }.isNotEmpty()) {
                    inputCode4.requestFocus()
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })

        inputCode4.setOnKeyListener { v, keyCode, event -> onDigit4KeyBack(v, keyCode, event) }

        inputCode4.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.toString().trim { it <= ' ' }.isNotEmpty()) {
                    inputCode5.requestFocus()
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })

        inputCode5.setOnKeyListener { v, keyCode, event -> onDigit5KeyBack(v, keyCode, event) }

        inputCode5.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.toString().trim { it <= ' ' }.isNotEmpty()) {
                    inputCode6.requestFocus()
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })

        inputCode6.setOnKeyListener { v, keyCode, event -> onDigit6KeyBack(v, keyCode, event) }
    }

    /**
     * Reacts only to ACTION_DOWN, so one press moves focus once instead of on both down and up. It
     * returns false, so the event is not consumed and the platform's own key handling still runs;
     * boxes 3 to 6 follow the same pattern.
     */
    private fun onDigit2KeyBack(view: View, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN) {
            inputCode1.requestFocus()
        }
        return false
    }

    private fun onDigit3KeyBack(view: View, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN) {
            inputCode2.requestFocus()
        }
        return false
    }

    private fun onDigit4KeyBack(view: View, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN) {
            inputCode3.requestFocus()
        }
        return false
    }

    private fun onDigit5KeyBack(view: View, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN) {
            inputCode4.requestFocus()
        }
        return false
    }

    private fun onDigit6KeyBack(view: View, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN) {
            inputCode5.requestFocus()
        }
        return false
    }

    /**
     * Any value other than 1 hides the overlay.
     */
    private fun setProgressVisible(state: Int) {
        val visibility = if (state == 1) View.VISIBLE else View.GONE
        progressBarContainer.visibility = visibility
    }

    /**
     * Joins the boxes in order without trimming; for example, boxes holding 1, 2, 3, 4, 5, 6 give
     * "123456". Call it only after isCodeValid, so that no box is empty.
     */
    private fun getEnteredCode(): String {
        return inputCode1.text.toString() +
                inputCode2.text.toString() +
                inputCode3.text.toString() +
                inputCode4.text.toString() +
                inputCode5.text.toString() +
                inputCode6.text.toString()
    }

    /**
     * True only when every box holds at least one non-blank character. It does not check that the
     * characters are digits.
     */
    private fun isCodeValid(): Boolean {
        return inputCode1.text.toString().trim { it <= ' ' }.isNotEmpty() &&
                inputCode2.text.toString().trim { it <= ' ' }.isNotEmpty() &&
                inputCode3.text.toString().trim { it <= ' ' }.isNotEmpty() &&
                inputCode4.text.toString().trim { it <= ' ' }.isNotEmpty() &&
                inputCode5.text.toString().trim { it <= ' ' }.isNotEmpty() &&
                inputCode6.text.toString().trim { it <= ' ' }.isNotEmpty()
    }

    // The MFA server checks the entered code; processFinishedForVerifyOTP gets its answer.
    private fun onVerifyClicked(v: View) {
        // An incomplete code never reaches the server. The toast shown here is the same one shown
        // when the server rejects a code.
        if (isCodeValid()) {
            setProgressVisible(1)
            mainActivity?.verifyUserOTP(getEnteredCode())
        } else {
            showInvalidCodeToast()
        }
    }

    private fun showInvalidCodeToast() {
        Toast.makeText(
            this,
            getString(R.string.comm_please_enter_valid_verification_code),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * False after a user-triggered resend, so processFinishedForSendOTP shows the success dialog.
     * True after the automatic or Retry request from requestOtpIfOnline, which suppresses that
     * dialog.
     */
    private var isResending = false

    private fun onResendClicked(v: View) {
        onResendOtp()
    }

    /**
     * The boxes are cleared before a new code is requested, so digits from the earlier attempt are
     * not left in place.
     */
    private fun onResendOtp() {
        isResending = false
        if (NetworkUtils.isNetworkAvailable(this)) {
            clearCodeInputs()
            requestOtpFromServer()
        } else {
            showNoNetworkDialog()
        }
    }

    /**
     * The reply arrives in processFinishedForSendOTP. On failure it arrives in getNetworkError or
     * noNetworkAvailable instead, and both of those also hide the overlay.
     */
    private fun requestOtpFromServer() {
        setProgressVisible(1)
        mainActivity?.getUserOTPForVerification()
    }


    @SuppressLint("SetTextI18n")
    private fun showPhoneNumber(phone: String?) {
        // For example, a Phonenumber of "12345678" becomes "****5678" and is shown as "(+ ****5678
        // )" in textEmail.
        val maskedPhone = maskPhone(phone)
        textEmail.text = "(+ $maskedPhone )"
    }

    /**
     * Replaces every character except the last visibleDigits characters with an asterisk, keeping
     * the original length.
     */
    private fun maskPhone(phone: String?, visibleDigits: Int = 4): String {
        val maskedPart = phone?.length?.minus(visibleDigits)?.let { "*".repeat(it) }
        val visiblePart = phone?.substring(phone.length - visibleDigits, phone.length)
        return maskedPart.plus(visiblePart)
    }

    override fun processFinishedForGetMFADetails(result: String?) {
        TODO("Not yet implemented")
    }

    override fun processFinishedForSendOTP(result: String?) {
        try {
            setProgressVisible(0)
            Log.d("Resend OTP response", result.toString())

            // A missing key or an unparsable body throws and lands in the catch, which shows the
            // difficulty dialog with code 0. ServiceData and Phonenumber are read before
            // StatusCode is tested, so a reply must carry both to reach any status branch.
            val jsonResponse = JSONObject(result.toString())
            val errorNumber: Int = jsonResponse.getInt("StatusCode")
            val serviceData = jsonResponse.getJSONObject("ServiceData")

            val phoneNumber: String? = serviceData.getString("Phonenumber")

            // On success, the masked number is refreshed only when the server sent a non-empty
            // one.
            if (errorNumber == 0) {
                if (!phoneNumber.isNullOrEmpty()) {
                    showPhoneNumber(phoneNumber)
                }

                if (!isResending) {
                    val successMsg = getString(R.string.comm_resend_OTP_success)
                    showInfoDialog(successMsg)
                }
            } else if (
                errorNumber == 15800 ||
                errorNumber == 15700 ||
                errorNumber == 2003 ||
                errorNumber == 15400 ||
                errorNumber == 15705
            ) {
                // These listed codes and any other non-zero code not listed all show the same
                // difficulty dialog with the code number; only 15704 gets its own message.
                showDifficultyDialog(errorNumber)
            } else if (errorNumber == 15704) {
                val msg = getString(R.string.comm_max_attempt_alert)
                showMessageDialog(msg)
            } else {
                showDifficultyDialog(errorNumber)
            }
        } catch (e: Exception) {
            Log.d("Exception setting", e.stackTraceToString())
            setProgressVisible(0)
            showDifficultyDialog(null)
        }
    }

    /**
     * The overlay is hidden first, so it is gone on every path. StatusCode 0 returns RESULT_OK to
     * the caller and closes the screen. Any other code shows the invalid-code toast and leaves the
     * digits in place for editing.
     */
    override fun processFinishedForVerifyOTP(result: String?) {
        try {
            setProgressVisible(0)
            if (JSONObject(result.toString()).getInt("StatusCode") == 0) {
                setResult(RESULT_OK)
                finish()
            } else {
                showInvalidCodeToast()
            }
        } catch (e: Exception) {
            // A malformed reply shows the difficulty dialog with 0 as its number.
            Log.d("Exception setting", e.stackTraceToString())
            showDifficultyDialog(null)
        }
    }

    override fun processFinishedForSaveMFAUserStatus(result: String?) {
        TODO("Not yet implemented")
    }


    /**
     * Builds a dialog that cannot be cancelled. Its OK button only dismisses it, because
     * onAttemptDialogOk has an empty body.
     */
    private fun showMessageDialog(msg: String) {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setMessage(msg)
            .setTitle(getString(R.string.comm_onyxbtn))
            .setCancelable(false)
            .setPositiveButton(
                getString(R.string.comm_okbtn)
            ) { _: DialogInterface?, _: Int -> onAttemptDialogOk() }

        // getButton works only after the dialog has been shown, so the setAllCaps calls must
        // follow show(). setAllCaps(false) keeps the button labels in the case the string
        // resources use.
        val dialog = alertDialog.create()
        dialog.show()
        dialog.setCancelable(false)

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false)
    }

    private fun onAttemptDialogOk() {

    }

    /**
     * Setting each box to "" fires its watcher with blank text, so focus does not hop forward
     * while the boxes are cleared. Focus is then dropped, and the keyboard is hidden through box
     * 6's window token.
     */
    private fun clearCodeInputs() {
        inputCode1.setText("")
        inputCode2.setText("")
        inputCode3.setText("")
        inputCode4.setText("")
        inputCode5.setText("")
        inputCode6.setText("")
        inputCode6.clearFocus()
        hideKeyboard(inputCode6, inputCode6)
    }

    private fun hideKeyboard(activity: View, v: View?) {
        val imm: InputMethodManager =
            getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v?.windowToken, 0)
    }

    /**
     * Used for the first request from onCreate and for Retry taps. When offline, it shows a Retry
     * dialog whose button calls back here, so the user keeps getting that dialog until the network
     * is available.
     */
    private fun requestOtpIfOnline() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            isResending = true
            requestOtpFromServer()
        } else {
            showNoInternetRetryDialogWithOtp()
        }
    }


    /**
     * Matches showNoInternetRetryDialog except for the handler name. Both retry through
     * requestOtpIfOnline.
     */
    private fun showNoInternetRetryDialogWithOtp() {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setMessage(getString(R.string.comm_unableconnectinternet))
            .setCancelable(false)
            .setTitle(getString(R.string.comm_onyxbtn))
            .setPositiveButton(getString(R.string.comm_retry)) { _: DialogInterface?, _: Int ->
                onRetryConnectionClick()
            }

        val dialog = alertDialog.create()
        dialog.show()
        dialog.setCancelable(false)

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false)
    }

    private fun onRetryConnectionClick() {
        requestOtpIfOnline()
    }

    /**
     * Shown when a user-requested resend finds no network. OK only dismisses it, and no retry
     * follows.
     */
    private fun showNoNetworkDialog() {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setMessage(getString(R.string.comm_unableconnectinternet))
            .setTitle(getString(R.string.comm_onyxbtn))
            .setCancelable(false)
            .setPositiveButton(
                getString(R.string.comm_okbtn)
            ) { _: DialogInterface?, _: Int -> onNoNetworkOk() }

        val dialog = alertDialog.create()
        dialog.show()
        dialog.setCancelable(false)

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false)
    }

    private fun onNoNetworkOk() {

    }

    /**
     * Shown after a user-requested resend succeeds. OK only dismisses it, because onInfoDialogOk
     * is empty.
     */
    private fun showInfoDialog(msg: String) {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setMessage(msg).setTitle(getString(R.string.comm_onyxbtn))
            .setCancelable(false)
            .setPositiveButton(
                getString(R.string.comm_okbtn)
            ) { _: DialogInterface?, _: Int -> onInfoDialogOk() }
        val dialog = alertDialog.create()
        dialog.show()
        dialog.setCancelable(false)

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false)
    }

    private fun onInfoDialogOk() {

    }

    /**
     * Formats the difficulty string with the error number, or 0 when none is known, and renders
     * the result as HTML. The builder's setCancelable(true) is overridden by setCancelable(false)
     * after show, so the dialog closes only through OK.
     */
    private fun showDifficultyDialog(errorNumber: Int?) {
        val contourDiff = resources.getString(R.string.comm_contourdifficulty)
        val contourMsg = String.format(contourDiff, errorNumber ?: 0)
        val cancelMsg = resources.getString(R.string.comm_applicationtxt)
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setMessage(Html.fromHtml(contourMsg)).setTitle(cancelMsg)
            .setCancelable(true).setPositiveButton(
                getString(R.string.comm_okbtn)
            ) { _: DialogInterface?, _: Int -> onDifficultyDialogOk() }
        val dialog = alertDialog.create()
        dialog.show()
        dialog.setCancelable(false)

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false)
    }

    private fun onDifficultyDialogOk() {

    }

    private fun showNoInternetRetryDialog() {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setMessage(getString(R.string.comm_unableconnectinternet))
            .setCancelable(false)
            .setTitle(getString(R.string.comm_onyxbtn))
            .setPositiveButton(
                getString(R.string.comm_retry)
            ) { _: DialogInterface?, _: Int -> onNoInternetRetryClick() }
        val dialog = alertDialog.create()
        dialog.show()
        dialog.setCancelable(false)

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false)
    }

    private fun onNoInternetRetryClick() {
        requestOtpIfOnline()
    }

    /**
     * runOnUiThread lets these callbacks touch views no matter which thread calls them. Both paths
     * hide the overlay and offer a Retry that reruns requestOtpIfOnline.
     */
    override fun getNetworkError(error: String?) {
        Log.d("OTP Verify N-Error", error.toString())
        runOnUiThread {
            onNetworkErrorUi()
        }
    }

    override fun noNetworkAvailable() {
        Log.d("OTP Verify N-Error", "No Network")
        runOnUiThread {
            onNoNetworkUi()
        }
    }

    private fun onNetworkErrorUi() {
        setProgressVisible(0)
        showNoInternetRetryDialog()
    }

    private fun onNoNetworkUi() {
        setProgressVisible(0)
        showNoInternetRetryDialog()
    }

    /**
     * MainActivity.mainActivity must be set before this screen opens, or the !! throws.
     * Registering with setEnableInterface before requestOtpIfOnline lets the send reply reach
     * processFinishedForSendOTP. The first request goes through requestOtpIfOnline, which sets
     * isResending to true, so no success dialog appears for it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_verify_otp)
        mainActivity = MainActivity.mainActivity!!
        mainActivity?.setEnableInterface(this)
        apiRequest?.httpClient = MainActivity.mainActivity!!
        initViews()
        bindInputWatchers()

        requestOtpIfOnline()
    }
}
