/*
 * Lets the user switch multi-factor sign-in on or off and, when switching it on, enter a phone
 * number with a country dial code. onCreate reads the bundled country list, registers this
 * activity with the shared MainActivity instance, binds the views and asks MainActivity to fetch
 * the current status; the replies come back through the MfaResponseListener methods below. The
 * save button validates the number, asks the user to confirm it when enabling, and then passes
 * mfaStatus and the number to MainActivity. A successful enable continues to the VerifyOTP screen,
 * and its result comes back through onActivityResult, as does the country picker's choice. The
 * switch, the picker, the validation and the save request all share the mfaStatus and countryCode
 * fields.
 */
package com.soltetix.contour

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.SwitchCompat
import com.soltetix.contour.hk.R
import com.bumptech.glide.Glide
import app.entry.CountryList
import app.entry.MfaResponseListener
import com.google.gson.Gson
import app.network.NetworkUtility
import java.io.IOException
import java.io.InputStream
import org.json.JSONObject

class EnableMFA : AppCompatActivity(), MfaResponseListener {

    companion object {
        /**
         * Request code for the country picker; onActivityResult reads the picked dial code and
         * flag file name from the result under this code.
         */
        const val COUNTRY_FLAG: Int = 8789

        /**
         * Request code for the one-time code check after MFA is switched on.
         */
        const val VERIFY_OTP: Int = 8790
    }

    private lateinit var saveButton: AppCompatButton
    private var mainActivity: MainActivity? = null
    private val mfaService: NetworkUtility? = null
    /**
     * Dial code without the leading plus, since setCountryCode strips it. The save button adds the
     * plus back only for the number shown in the confirmation dialog.
     */
    private var countryCode: String = "34"
    private var countryList: CountryList? = null
    /**
     * Raw JSON text of the country list, passed unchanged to the picker as the MasterData extra;
     * it is null if the resource could not be read.
     */
    private var countryListJson: String? = null
    private lateinit var pickerMasterContainer: LinearLayout
    private lateinit var progressBarContainer: LinearLayout
    private lateinit var codeText: TextView
    private lateinit var flagImage: ImageView
    private lateinit var pickerContainer: RelativeLayout
    private lateinit var mfaSwitch: SwitchCompat
    private lateinit var progressBar: ProgressBar
    private lateinit var backArrowButton: ImageView
    private lateinit var titleText: TextView
    private lateinit var mfaNotForSkuText: TextView
    private lateinit var screenContainer: LinearLayout
    private lateinit var phoneNumberInput: AppCompatEditText


    @SuppressLint("MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_enable_mfa)

        // Runs before bindViews, so countryListJson is already set before the picker row can be
        // tapped.
        loadCountryList()

        // MainActivity.mainActivity must already be set when this screen starts, or the !! below
        // throws. Registration happens before fetchMfaStatus, so it is in place before the first
        // request starts.
        mainActivity = MainActivity.mainActivity
        mainActivity!!.setEnableInterface(this)

        mfaService?.httpClient = MainActivity.mainActivity

        // bindViews must run before fetchMfaStatus, because that call shows the progress
        // container, a lateinit view that would throw if it were not yet bound.
        bindViews()
        fetchMfaStatus()
    }

    /**
     * Binds the views and sets up their listeners, then shows the default country.
     */
    private fun bindViews() {
        pickerMasterContainer = findViewById(R.id.llayout_phonenumber)
        codeText = findViewById(R.id.textView_selectedCountry)
        flagImage = findViewById(R.id.image_flag)
        pickerContainer = findViewById(R.id.rlClickConsumer)

        progressBarContainer = findViewById(R.id.progressbarcontainer)
        progressBar = findViewById(R.id.progressBar)

        mfaNotForSkuText = findViewById(R.id.text_not_for_country)
        mfaSwitch = findViewById(R.id.switchMFAOnOff)

        screenContainer = findViewById(R.id.linearLayoutBody)

        backArrowButton = findViewById(R.id.backArrow)
        backArrowButton.setOnClickListener { finish() }

        titleText = findViewById(R.id.title)
        saveButton = findViewById(R.id.buttonSave)

        // Validation toasts come first, and only a valid entry goes further. Switching on asks the
        // user to confirm the number in a dialog before anything is sent. Switching off saves at
        // once, because isPhoneNumberValid returns true whenever mfaStatus is 0.
        saveButton.setOnClickListener {
            validatePhoneNumber()
            if (isPhoneNumberValid()) {
                hideKeyboard(phoneNumberInput, phoneNumberInput)
                // Example: countryCode "34" and the input " 612345678 " give "+34612345678". This
                // string is used only in the confirmation text.
                val fullPhoneNumber = "+" + countryCode + phoneNumberInput.text.toString().trim()
                if(mfaStatus == 1) {
                    showVerificationDialog(fullPhoneNumber)
                } else  {
                    saveMfaStatus()
                }
            }
        }

        // Bound after the save listener is set, which works because that listener only runs on a
        // later tap.
        phoneNumberInput = findViewById(R.id.edit_phone_number)
        // Returning false lets the Enter key still reach the field after the keyboard has been
        // hidden.
        phoneNumberInput.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN) {
                hideKeyboard(phoneNumberInput, phoneNumberInput)
            }
            false
        }

        pickerContainer.setOnClickListener {
            startActivityForResult(Intent(this, CountryCodePicker::class.java).putExtra("MasterData", countryListJson), COUNTRY_FLAG)
        }

        // The only place mfaStatus is written. Turning the switch off also clears the number, so a
        // later save sends an empty number (see saveMfaStatus).
        mfaSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                mfaStatus = 1;
                pickerMasterContainer.visibility = View.VISIBLE
            } else {
                mfaStatus = 0;
                pickerMasterContainer.visibility = View.GONE
                hideKeyboard(phoneNumberInput, phoneNumberInput)
                phoneNumberInput.setText("")
            }
        }

        // These defaults match the initial countryCode of "34". setCountryCode stores the code
        // without the plus and shows it with the plus.
        loadFlagImage("flag_es.png")
        setCountryCode("+34")

    }

    // Basic validation check for phone number
    private fun isPhoneNumberValid(): Boolean {
        var isValid = true
        if (mfaStatus == 1) {
            val isCountryCodeValid = !countryCode.isNullOrEmpty()
            val isPhoneNumberEntered = phoneNumberInput.text.toString().trim().isNotEmpty()
            val isPhoneNumberLengthValid =
                phoneNumberInput.text.toString().trim().length >= 9
            isValid = isCountryCodeValid && isPhoneNumberEntered && isPhoneNumberLengthValid
        }
        return isValid
    }

    /**
     * Shows a toast for the first failing check only, in the order country code, empty field,
     * length. It returns nothing, so the caller asks isPhoneNumberValid for the verdict.
     */
    private fun validatePhoneNumber() {
        if (mfaStatus == 1) {
            val isCountryCodeValid = !countryCode.isNullOrEmpty()
            val isPhoneNumberEntered = phoneNumberInput.text.toString().trim().isNotEmpty()
            val isPhoneNumberLengthValid =
                phoneNumberInput.text.toString().trim().length >= 9
            if (!isCountryCodeValid) {
                Toast.makeText(this, getString(R.string.comm_validate_country_code), Toast.LENGTH_SHORT).show()
            } else if(!isPhoneNumberEntered) {
                Toast.makeText(this, getString(R.string.comm_validate_empty_phone_number), Toast.LENGTH_SHORT).show()
            } else if(!isPhoneNumberLengthValid) {
                Toast.makeText(this, getString(R.string.comm_validate_valid_phone_number), Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun processFinishedForGetMFADetails(responce: String?) {
        try {
            // The spinner is hidden before parsing, so it goes away on every outcome, including
            // the catch.
            setProgressVisible(false)
            Log.d("Get MFA status response", responce.toString())
            val obj = JSONObject(responce.toString());
            // All four fields are read before StatusCode is checked. A response lacking any of
            // them ends in the catch, whose error alert closes the screen, as a refused one does.
            val statusCode = obj.getInt("StatusCode")
            val serviceData = obj.getJSONObject("ServiceData")
            val MFAEnabled = serviceData.getInt("IsMFAEnabled");
            val SKUMFAEnabled = serviceData.getInt("IsSKUMFAEnabled");
            // Example: StatusCode 0 with IsSKUMFAEnabled 1 and IsMFAEnabled 1 turns the switch on;
            // its listener then sets mfaStatus to 1 and shows the number row. Any IsSKUMFAEnabled
            // value other than 1 locks the screen instead.
            if (statusCode ==  0) {
                if (SKUMFAEnabled == 1) {
                    setSwitchState(MFAEnabled);
                } else {
                    showNotForSkuState();
                }
            } else {
                // These codes get no handling of their own
                when(statusCode) {
                    -4024 -> {}
                    15700 -> {}
                    else -> {}
                }
                // Any non-zero code shows the error dialog whose OK button closes the screen.
                showSaveErrorDialog(statusCode)
            }
        } catch (e: Exception) {
            Log.d("Exception setting", e.toString())
            setProgressVisible(false)
            showSaveErrorDialog(null)
        }
    }
    private fun setSwitchState(state: Int?) {
        // setChecked runs the switch listener only when the checked state actually changes, so a
        // reply that matches the current state leaves mfaStatus and the number row untouched. A
        // null state counts as off.
        mfaSwitch.setChecked(state==1);
    }

    override fun processFinishedForSendOTP(responce: String?) {
        TODO("Not yet implemented")
    }

    override fun processFinishedForVerifyOTP(responce: String?) {
        TODO("Not yet implemented")
    }
    private var mfaStatus = 0  // 1 when MFA is switched on, 0 otherwise
    override fun processFinishedForSaveMFAUserStatus(responce: String?) {
        try {
            setProgressVisible(false)
            Log.d("Save MFA response", responce.toString())
            val obj: JSONObject = JSONObject(responce.toString())
            val statusCode = obj.getInt("StatusCode")
            val serviceData = obj.getJSONObject("ServiceData")
            // The value is discarded; reading it only makes a reply without OnyxUserId end in the
            // catch.
            serviceData.getInt("OnyxUserId")
            if (statusCode == 0) {
                // This message is shown only when disabling. Enabling goes on to VerifyOTP, and
                // the enable success text is shown later from onActivityResult.
                val successMessage = if (mfaStatus == 1) {
                    getString(R.string.comm_mfa_enable_success_alert)
                } else {
                    getString(R.string.comm_mfa_disable_success_alert)
                }
                // A number switched on is confirmed with a one-time code first.
                if (mfaStatus == 1) {
                    // onActivityResult shows the enable success only for RESULT_OK; any other
                    // result leaves this screen open with no message.
                    startActivityForResult(Intent(this, VerifyOTP::class.java), VERIFY_OTP)
                } else {
                    showSaveSuccessDialog(successMessage)
                }
            } else {
                // These codes get no handling of their own
                when(statusCode) {
                    -4024 -> {}
                    15700 -> {}
                    else -> {}
                }
                // Unlike a refused status fetch, a refused save keeps the screen open, because
                // this alert's OK only closes the dialog.
                showSaveErrorAlert(statusCode)
            }
        } catch (e: Exception) {
            // A parse failure here only logs and hides the spinner; no dialog appears and the
            // screen stays as it was.
            Log.d("Exception setting", e.toString())
            setProgressVisible(false)
        }
    }

    /**
     * With MFA off and the field cleared, the number sent is empty. Otherwise it is the code and
     * digits with no plus, e.g. "34" and "612345678" give "34612345678". The spinner stays visible
     * until one of the listener callbacks hides it.
     */
    private fun saveMfaStatus() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            setProgressVisible(true)
            var onyxMobileNumber = ""
            if (phoneNumberInput.text.toString().trim().isNotEmpty()) {
                onyxMobileNumber = countryCode + phoneNumberInput.text.toString().trim()
            }
            mainActivity?.saveUserMFAStatusData(mfaStatus, onyxMobileNumber)
        } else {
            showNetworkErrorDialog()
        }
    }

    override fun getNetworkError(responce: String?) {
        Log.d("Enable MFA network-Err", responce.toString())
        // Views are touched only inside runOnUiThread, so this callback may be called from any
        // thread.
        runOnUiThread {
            setProgressVisible(false)
            showNetworkErrorDialog()
        }
    }

    override fun noNetworkAvailable() {
        Log.d("Enable MFA network-Err", "No Network")
        runOnUiThread {
            setProgressVisible(false)
            showNetworkErrorDialog()
        }
    }

    /**
     * Locks the screen when the reply says the feature is not offered: save, the number field and
     * the switch are disabled, the explanation text is shown and the body is dimmed to 20%
     * opacity.
     */
    private fun showNotForSkuState() {
        saveButton.setEnabled(false)
        phoneNumberInput.setEnabled(false)
        mfaSwitch.setEnabled(false)
        mfaNotForSkuText.visibility = View.VISIBLE
        screenContainer.isClickable = false
        screenContainer.alpha = 0.2f
    }

    /**
     * When offline, the retry dialog offers another attempt through this same method or closes the
     * screen.
     */
    private fun fetchMfaStatus() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            setProgressVisible(true)
            mainActivity?.mfaSettingDataFetchStart()
        } else {
            showConnectionRetryDialog()
        }
    }

    private fun hideKeyboard(
        edtTxt: View, v: View
    ) {
        // Only v's window token is used; flags of 0 add no condition to hiding the keyboard.
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v.windowToken, 0)
    }


    private fun setCountryCode(countryCode: String?) {
        // Example: "+34" is stored as "34", while the label keeps showing "+34".
        this.countryCode = countryCode?.replace("+", "").toString()
        codeText.text = countryCode

    }

    private fun loadFlagImage(flagImagePath: String?) {
        // The file name is appended to the asset folder path, so "flag_es.png" loads from the Flag
        // folder under WebContent/images.
        Glide.with(this).load("file:///android_asset/WebContent/images/Flag/" + flagImagePath).into(flagImage)
    }

    private fun loadCountryList() {
        // The raw text is kept for the picker; the parsed CountryList is built only when the read
        // succeeded.
        val countryListJsonString = readRawResource(this, R.raw.countrylist)
        countryListJson = countryListJsonString

        if (countryListJsonString != null) {
            val converter = Gson()
            countryList = converter.fromJson(countryListJsonString, CountryList::class.java)
            println(countryList)
        }
        Log.d("countries", countryListJson.toString())
    }

    private fun readRawResource(context: Context, resId: Int): String? {
        // Reads the resource into a single buffer sized by available() and decodes it as UTF-8. An
        // IOException yields null, which loadCountryList checks for.
        return try {
            val inputStream: InputStream = context.getResources().openRawResource(resId)
            val buffer = ByteArray(inputStream.available())
            inputStream.read(buffer)
            inputStream.close()
            String(buffer, Charsets.UTF_8)
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    private fun setProgressVisible(visible: Boolean) {
        if (visible) {
            progressBarContainer.visibility = View.VISIBLE
        } else {
            progressBarContainer.visibility = View.GONE
        }
    }

    /**
     * A null code is shown as 0. The code is inserted into the format string, and the result is
     * parsed as HTML.
     */
    private fun showSaveErrorAlert(statusCode: Int?) {
        val errorCode = statusCode ?: 0
        val message = String.format(resources.getString(R.string.comm_contourdifficulty), errorCode)
        val alertTitle = resources.getString(R.string.comm_applicationtxt)
        val clickLabel = getString(R.string.comm_okbtn)
        val builder = AlertDialog.Builder(this)
        builder.setMessage(Html.fromHtml(message))
            .setTitle(alertTitle)
            .setCancelable(true)
            .setPositiveButton(clickLabel) { _, _ -> }
        val dialog = builder.create()
        dialog.show()
        // Called after show, this overrides the builder's setCancelable(true), so only the button
        // can close the dialog; every dialog here ends up non-cancelable the same way.
        dialog.setCancelable(false)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).isAllCaps = false
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isAllCaps = false
    }

    /**
     * OK only closes the dialog, so the user stays on the screen and can try to save again.
     */
    private fun showNetworkErrorDialog() {
        val clickLabel = getString(R.string.comm_okbtn)
        val alertTitle = getString(R.string.comm_onyxbtn)
        val alertMessage = getString(R.string.comm_unableconnectinternet)
        val builder = AlertDialog.Builder(this)
        builder.setMessage(alertMessage)
            .setTitle(alertTitle)
            .setCancelable(false)
            .setPositiveButton(clickLabel) { _, _ -> }
        val dialog = builder.create()
        dialog.show()
        dialog.setCancelable(false)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).isAllCaps = false
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isAllCaps = false
    }

    /**
     * Retry calls fetchMfaStatus again, which shows this dialog again if the device is still
     * offline. Close finishes the screen.
     */
    private fun showConnectionRetryDialog() {
        val retryLabel = getString(R.string.comm_retry)
        val alertTitle = getString(R.string.comm_onyxbtn)
        val alertMessage = getString(R.string.comm_unableconnectinternet)
        val builder = AlertDialog.Builder(this)
        builder.setMessage(alertMessage)
            .setTitle(alertTitle)
            .setCancelable(false)
            .setPositiveButton(retryLabel) { _, _ -> fetchMfaStatus() }
            .setNegativeButton(R.string.comm_closebtn) { _, _ -> finish() }
        val dialog = builder.create()
        dialog.show()
        dialog.setCancelable(false)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).isAllCaps = false
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isAllCaps = false
    }

    /**
     * OK sends the save. The edit button only closes the dialog, so the number can be changed
     * before save is tapped again. The message wraps the full number, e.g. "+34612345678", between
     * two text resources.
     */
    private fun showVerificationDialog(fullPhoneNumber: String) {
        val message = getString(R.string.comm_verification_text1) + fullPhoneNumber + getString(R.string.comm_verification_text2)
        val title = getString(R.string.comm_confirmation_header)
        val okButtonText = getString(R.string.comm_okbtn)

        val builder = AlertDialog.Builder(this)
            .setMessage(message)
            .setTitle(title)
            .setPositiveButton(okButtonText) { _, _ ->
                saveMfaStatus()
            }
            .setNegativeButton(R.string.comm_edit_number) { _, _ ->
            }
        val dialog = builder.create()
        dialog.show()
        dialog.setCancelable(false)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).isAllCaps = false
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isAllCaps = false
    }

    /**
     * OK finishes the screen. This dialog is used after a disable save and after a successful
     * VerifyOTP.
     */
    private fun showSaveSuccessDialog(successMessage: String) {
        val successTitle = getString(R.string.comm_onyxbtn)
        val successOkButtonText = getString(R.string.comm_okbtn)

        val builder = AlertDialog.Builder(this)
            .setMessage(successMessage)
            .setTitle(successTitle)
            .setCancelable(false)
            .setPositiveButton(successOkButtonText) { _, _ ->
                finish()
            }
        val dialog = builder.create()
        dialog.show()
        dialog.setCancelable(false)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).isAllCaps = false
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isAllCaps = false
    }

    /**
     * Shows the same message as showSaveErrorAlert, but OK closes the screen. It is used when
     * loading the status fails or is refused.
     */
    private fun showSaveErrorDialog(statusCode: Int?) {
        val errorCode = statusCode ?: 0
        val message = String.format(resources.getString(R.string.comm_contourdifficulty), errorCode)
        val alertTitle = resources.getString(R.string.comm_applicationtxt)
        val okButtonText = getString(R.string.comm_okbtn)

        val builder = AlertDialog.Builder(this)
            .setMessage(Html.fromHtml(message)).setTitle(alertTitle)
            .setCancelable(true)
            .setPositiveButton(okButtonText) { _, _ ->
                finish()
            }
        val dialog = builder.create()
        dialog.show()
        dialog.setCancelable(false)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).isAllCaps = false
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isAllCaps = false
    }

    /**
     * The two request codes differ, so at most one branch runs for each result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == VERIFY_OTP && resultCode == RESULT_OK) {
            showSaveSuccessDialog(getString(R.string.comm_mfa_enable_success_alert))
        }
        // The picked code goes through setCountryCode, which removes any plus before storing it in
        // countryCode.
        if (requestCode == COUNTRY_FLAG && resultCode == RESULT_OK) {
            val countryCode = data?.getStringExtra("selectCountryCode")
            val flagImagePath = data?.getStringExtra("selectCountryFlag")
            loadFlagImage(flagImagePath)
            setCountryCode(countryCode)
        }
    }
}
