/*
 * Callbacks through which entry code reaches its host. They cover syncing and database writes,
 * logging and error messages, app settings, the settings, location and meter screens, pairing
 * results, deletes and meal marks, and user details.
 */
package app.entry;

public interface ServiceCallbacks {
    public void exitWhiskView();

    public void startSync();

    public void addNewItemToDB(String calltype, String content);

    public void getMasterLists();

    public void logMessage(int level, String class_name, int error_level, String message);

    public int showErrorHandlingMessage(int MSG_Type, int error_code, String message);

    public void getFileNameForPrivacyPolicyEULA(int languagCode);

    public void setPrivacyPolicyEULAAcceptStatus(int result);

    public void openAppSettingsScreen(int status, String callfor);

    public String getTranslatedStringFromMW(String content);

    public void openLocationSettingsScreen(int screenType);

    public void openSlidingMenu();

    public void writeToFramework(String action, String content);

    public void setOrientation(int orientation);

    public void setAppSetting(String key, String value);

    /**
     * Reads an app setting by key as a boolean. GetAppSetting below takes the same kind of key but
     * returns a string, and the two names differ only in letter case.
     */
    public boolean getAppSetting(String mKey);

    public String GetAppSetting(String mKey);

    public void writeNotifyCriticalLowHighTimer(String state);

    public void openMeterSettingsPage();

    /**
     * Unlike most callbacks here, this returns an int status to the caller.
     */
    public int notifyBleBondingResult(String deviceAddress, int deviceType, int status);

    public void sendPairingPermissionServiceStatus(int status);

    public void sendDeleteToMiddleware(int epoch, String category, int isFrom);

    public boolean writeMealMark(int profileId, int epoch, int isRemoveMark);

    public void setInfoDialogShownStatus(boolean status);

    public void deleteSmartReminderIfExhausted();

    public String getIMBPatternDetectedData(String patternString);

    public String GetCloudUserId();

    public boolean isUserMajor();
}
