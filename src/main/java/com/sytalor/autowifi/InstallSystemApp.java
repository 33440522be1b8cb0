/*
 * Copies the running app's own APK into the system privileged-app folder through a root shell,
 * then reboots so the app comes back as a system app. installWithRoot sets the shared log tag and
 * hands off to getPackageLocation. That method looks up the installed APK path and passes it to
 * copyFileToPrivAppSu, which feeds one su process a fixed sequence of shell commands. The
 * first_run and system_app preferences are written just before the reboot command is sent.
 */
package com.sytalor.autowifi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.DataOutputStream;

class InstallSystemApp {

    /**
     * Filled by installWithRoot before any logging, so the other methods must be reached only
     * through it.
     */
    private static String LOG_TAG;

    static void installWithRoot(Context context) {
        LOG_TAG = context.getResources().getString(R.string.log_tag);
        getPackageLocation(context);
    }

    private static void getPackageLocation(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            // sourceDir is the path of the installed APK file; flags 0 is enough because only
            // applicationInfo is read.
            applicationInfo = packageManager.getPackageInfo(context.getPackageName(), 0).applicationInfo;
            Log.d(LOG_TAG, "InstallSystemApp -->> getPackageInfo: " + applicationInfo.sourceDir);
            copyFileToPrivAppSu(context, applicationInfo.sourceDir);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private static void copyFileToPrivAppSu(Context context, String path)
    {
        try
        {
            // All commands go to this one su shell, so the remount and cd carry over to later
            // lines; each command ends in a newline and is flushed so the shell runs them in
            // order.
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());

            os.writeBytes("mount -o remount,rw /system \n");
            os.flush();
            Log.d(LOG_TAG, "InstallSystemApp -->> /system mounted");

            os.writeBytes("cd /system/priv-app \n");
            os.flush();
            Log.d(LOG_TAG, "InstallSystemApp -->> changed to dir /system/priv-app");

            os.writeBytes("mkdir AutoWifi \n");
            os.flush();
            Log.d(LOG_TAG, "InstallSystemApp -->> created dir: /AutoWifi");

            os.writeBytes("cd /system/priv-app \n");
            os.flush();
            Log.d(LOG_TAG, "InstallSystemApp -->> changed to dir /");

            // If the move fails the shell ends here, so the old APK is kept and no reboot follows.
            os.writeBytes("mv " + path + " /system/priv-app/AutoWifi/AutoWifi.apk || exit 1 \n");
            os.flush();
            Log.d(LOG_TAG, "InstallSystemApp -->> " + path + " moved to " + "/system/priv-app/AutoWifi/AutoWifi.apk");

            // Cutting the /base.apk suffix deletes the whole install folder, e.g. <dir>/base.apk
            // becomes rm -r <dir>.
            os.writeBytes("rm -r " + path.replace("/base.apk", "") + " \n");
            os.flush();
            Log.d(LOG_TAG, "InstallSystemApp -->> old APK removed");

            // Saved before the reboot command, which ends the app's process.
            PrefsManager.setBooleanPreference(context, "first_run", false);
            PrefsManager.setBooleanPreference(context, "system_app", true);

            Log.d(LOG_TAG, "InstallSystemApp -->> rebooting");
            os.writeBytes("reboot \n");
            os.flush();

            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();

        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
