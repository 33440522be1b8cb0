package com.sytalor.autowifi;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.DataOutputStream;

/**
 * Reads the Wi-Fi state from WifiManager, and switches Wi-Fi through a root shell, which the
 * periodic receivers also use for their own commands.
 */
class WifiConnManager
{
    static boolean isWifiDisabled(Context context)
    {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return !wifiManager.isWifiEnabled();
    }

    static void enableWifi()
    {
        runAsRoot("svc wifi enable\n");
    }

    static void disableWifi()
    {
        runAsRoot("svc wifi disable\n");
    }

    static void runAsRoot(String command)
    {
        try {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());

            os.writeBytes(command);
            os.flush();

            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
            process.destroy();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
