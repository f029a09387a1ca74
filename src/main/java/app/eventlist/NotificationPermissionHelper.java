/*
 * Reports whether the system lets this app post notifications. It reads the AppOpsManager constant
 * OP_POST_NOTIFICATION and calls checkOpNoThrow through reflection, passing the app's uid and
 * package name; any reflection failure yields false.
 */
package app.eventlist;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NotificationPermissionHelper {

    public static  boolean isPostNotificationAllowed(Context context){
        boolean result = false;
        AppOpsManager appOps = (AppOpsManager) context
                .getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        Class appOpsClass = null;
        try {
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow",
                    Integer.TYPE, Integer.TYPE, String.class);


            Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
            // The field is static, so the object passed to get is ignored.
            int value = (int) opPostNotificationValue.get(Integer.class);
            // Only MODE_ALLOWED counts as permitted; every other mode returns false.
            result = ((int) checkOpNoThrowMethod.invoke(appOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
        } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException
                | InvocationTargetException | IllegalAccessException e) {
            // Failures are swallowed and printed only when AppLog.debugEnabled is set, so result
            // stays false.
            if(AppLog.debugEnabled){
                e.printStackTrace();
            }
        }
        return result;
    }
}
