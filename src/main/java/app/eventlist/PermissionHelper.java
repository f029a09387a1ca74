/*
 * Thin wrapper over the support-library permission calls. getInstance returns a new helper each
 * time, and it checks permissions against the activity it holds. requestPermission asks through
 * the activity passed in, so the result is delivered to that activity.
 */
package app.eventlist;

import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.soltetix.contour.MainActivity;

/**
 * Checks and asks for runtime permissions; the answer comes back to MainActivity's
 * onRequestPermissionsResult with the request code.
 */
public class PermissionHelper {
    private final MainActivity activity;

    private PermissionHelper(MainActivity activity) {
        this.activity = activity;
    }

    public static PermissionHelper getInstance(MainActivity activity) {
        return new PermissionHelper(activity);
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(MainActivity activity, int requestCode, String... permissions) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
