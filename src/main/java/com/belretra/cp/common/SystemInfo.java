/*
 * Provides app and device information through one lazily created instance: the build target and
 * version, read by reflection from the app's BuildConfig class, the Android ID, and a device name.
 * Each value is cached in a static field after a successful read, and a failed read leaves the
 * field null so it is tried again. The lookups go through CommonContext, so CommonContext.init
 * must run first.
 */
package com.belretra.cp.common;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import util.LogUtil;

/**
 *  <pre>
 *  システム情報の取得
 *  </pre>
 */
public class SystemInfo {

    // -----------------------------------------------------------------
    // static
    //

    private static final String TAG = "[" + SystemInfo.class.getSimpleName() + "]";

    private static SystemInfo instance;

    /**
     * Singletonの取得
     *
     * @return SystemInfo
     */
    public static synchronized SystemInfo getInstance() {
        // Lazy creation; because the method is synchronized, concurrent first calls still produce
        // a single instance.
        if (instance == null) {
            instance = new SystemInfo();
        }
        return instance;
    }

    // -----------------------------------------------------------------
    // Constructor
    //

    private SystemInfo() {
    }

    /**
     * 課金チェックをするかチェックします。
     * @return 課金チェックするならtrue
     */
    public boolean isCheckSubscription() {
    	// Fixed at false, so callers always skip the subscription check.
    	boolean isCheckSubscription = false;
        LogUtil.d(TAG, "isCheckSubscription = " + isCheckSubscription);
        return isCheckSubscription;
    }

    /* 納品先の特定のための値（Target）をbuild.gradleから取る */
    public String getTarget() {
        // A cached target is returned at once; after a failed lookup the field stays null, so the
        // next call tries again.
        if (target != null) {
            return target;
        } else {
            try {
                // Loads <package>.BuildConfig by the application's package name and reads its
                // TARGET field; get(null) works because the field is static.
                Class BuildConfig = Class.forName(CommonContext.getApplicationContext().getPackageName() + ".BuildConfig");
                target = BuildConfig.getField("TARGET").get(null).toString();
                LogUtil.d(TAG, "getTarget = " + target);
                return target;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

            // 例外発生時は 空文字を返す
            LogUtil.d(TAG, "getTarget = " + null);
            return "";
        }
    }

    private static String target = null;

    /* アプリケーションバージョンを返す */
    private String makeVersionInfo() {
        String result;
        // Builds the string from whichever parts are cached: both give "2.0 (b5)", only the
        // version gives "2.0", only the build date gives "b5", and neither gives "".
        if (version != null && buildDate != null) {
            result = version + " (" + buildDate + ")";
        } else if (buildDate != null) {
            result = buildDate;
        } else if (version != null) {
            result = version;
        } else {
            result = "";
        }
        return result;
    }

    /**
     * アプリケーションのバージョンを BuildConfig.java から取得する。尚一度取得に成功した際はそこから取得する。
     * @return android:versionName (BUILD_DATE)
     */
    public String getAppVersion() {
        // The cache counts only when both parts are set; if just one was read before, the
        // reflective lookup runs again.
        if (version != null && buildDate != null) {
            return makeVersionInfo();
        } else {
            try {
                Class BuildConfig = Class.forName(CommonContext.getApplicationContext().getPackageName() + ".BuildConfig");
                version = BuildConfig.getField("VERSION_NAME").get(null).toString();
                // VERSION_NAME is stored before BUILD_DATE is read, so if BUILD_DATE is missing
                // the version stays cached and the fallback below returns just "2.0".
                buildDate = BuildConfig.getField("BUILD_DATE").get(null).toString();
                LogUtil.d(TAG, "getAppVersion = " + version + ", " + buildDate);
                return version + " (" + buildDate + ")";
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        // 例外発生時は 取得済みの値から組み立てる
        return makeVersionInfo();
    }

    private static String version = null;
    private static String deviceID = null;

    /* デバイスIDを取得する */
    public String getDeviceUID() {
        // ANDROID_ID is read from secure settings once and then cached; a null result is not
        // cached, so it is queried again on the next call.
        if (deviceID != null) {
            return deviceID;
        } else {
            deviceID = Settings.Secure.getString(
                    CommonContext.getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            LogUtil.d(TAG, "device uid = " + deviceID);

            return deviceID;
        }
    }

    private static String deviceName = null;

    /* デバイス名を取得する */
    public String getDeviceName() {
        if (deviceName != null) {
            return deviceName;
        } else {
            // Prefers the Bluetooth adapter's name, and falls back to Build.MODEL when there is no
            // adapter or it reports null.
            BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
            if (myDevice != null) {
                deviceName = myDevice.getName();
            }
            if (deviceName != null) {
                return deviceName;
            } else {
                deviceName = Build.MODEL;
                if (deviceName == null) {
                    // Last resort: a fixed prefix joined with the Android ID, so the name still
                    // carries something device-specific.
                    deviceName = "unKnown_Device_Name" + "-" + getDeviceUID();
                }
                return deviceName;
            }
        }
    }

    private static String buildDate = null;

    /**
     * Calling getTarget and getAppVersion here also fills their caches; the remaining fields come
     * straight from android.os.Build.
     */
    public void logApplicationVerionInfo(String playerInfo, String libInfo) {
        LogUtil.d(TAG, "target : " + getTarget() + ", deviceId : " + getDeviceUID());
        LogUtil.d(TAG, "application : " + getAppVersion());
        LogUtil.d(TAG, "player : " + playerInfo);
        LogUtil.d(TAG, "lib : \n" + libInfo);
        LogUtil.d(TAG, "SDK_VERSION:" + Build.VERSION.SDK_INT);
        LogUtil.d(TAG, "MODEL: " + Build.MODEL + "\n" +
                "DEVICE: " + Build.DEVICE + "\n" +
                "BRAND: " + Build.BRAND + "\n" +
                "DISPLAY: " + Build.DISPLAY + "\n" +
                "BOARD: " + Build.BOARD + "\n" +
                "HOST: " + Build.HOST + "\n" +
                "MANUFACTURER: " + Build.MANUFACTURER + "\n" +
                "PRODUCT: " + Build.PRODUCT);
    }

    public void printLocalIpAddress() {
        String strIP = null;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                // The break leaves only this inner loop, so the outer loop keeps going and strIP
                // ends as the first non-loopback IPv4 address of the last interface that has one.
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() &&
                            inetAddress instanceof Inet4Address) {
                        strIP = inetAddress.getHostAddress();
                        break;
                    }
                }
            }
        } catch (SocketException exp) {
        }
        // Logged at error level through android.util.Log rather than LogUtil; it prints null when
        // no address was found or enumeration threw SocketException.
        Log.e(TAG, "Local IP = [" + strIP + "]");
    }

    public String getFriendlyServerName() {
        // Returns a fixed name whatever the device.
        String result = "Dialog TV";
        LogUtil.d(TAG, "getFriendlyServerName = " + result);
        return result;
    }
}
