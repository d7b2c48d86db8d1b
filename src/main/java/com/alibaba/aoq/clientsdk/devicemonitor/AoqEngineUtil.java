/*
 * Static helpers that read device facts from Android system services and from /proc: this
 * process's PSS and total RAM via ActivityManager, display size via WindowManager, the network
 * kind via ConnectivityManager and TelephonyManager, and the CPU hardware name from /proc/cpuinfo.
 * The class holds no state. The only call between methods is getNetWorkStatus passing mobile
 * connections to getNetWorkClass. Most methods turn a null context, a missing service or a caught
 * exception into a neutral result (0 or "UNKNOWN") and log it through AlivcLog; the two
 * window-size methods check for null but have no try block.
 */
package com.alibaba.aoq.clientsdk.devicemonitor;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Debug;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import org.webrtc.aoq.utils.AlivcLog;

/**
 * 设备信息实用工具类。
 * 包含获取内存、CPU、网络等系统信息的静态方法。
 */
public class AoqEngineUtil {

    private static final String TAG = "AoqEngineUtil";

    // 网络类型常量
    public static final int NETWORK_CLASS_UNKNOWN = 0;
    public static final int NETWORK_CLASS_2_G = 2;
    public static final int NETWORK_CLASS_3_G = 3;
    public static final int NETWORK_CLASS_4_G = 4;
    /**
     * Value 1 equals ConnectivityManager.TYPE_WIFI, which is why getNetWorkStatus can compare
     * NetworkInfo.getType() with it directly.
     */
    public static final int NETWORK_WIFI = 1;

    private AoqEngineUtil() {
        // 工具类不可实例化
    }

    /**
     * 获取当前应用进程的物理内存使用量（kB）。
     *
     * @param context 上下文对象
     * @return 物理内存使用量（kB），失败时返回 0
     */
    public static float getRunningAppProcessInfo(Context context) {
        if (context == null) {
            return 0;
        }
        float memorySize = 0;
        try {
            // "activity" is the value of Context.ACTIVITY_SERVICE; the same literal-name lookup is
            // used for "window", "connectivity" and "phone" below.
            ActivityManager am = (ActivityManager) context.getSystemService("activity");
            if (am == null) return 0;
            List<ActivityManager.RunningAppProcessInfo> processList = am.getRunningAppProcesses();
            if (processList == null) return 0;
            for (ActivityManager.RunningAppProcessInfo info : processList) {
                // Only this process's entry is used, and the loop stops at the first pid match, so
                // getProcessMemoryInfo runs at most once.
                if (info.pid == android.os.Process.myPid()) {
                    // 只返回物理内存（仅 getTotalPss）
                    Debug.MemoryInfo[] memInfo = am.getProcessMemoryInfo(new int[]{info.pid});
                    if (memInfo != null && memInfo.length > 0) {
                        // getTotalPss reports kilobytes, so this result is in kB, while
                        // getTotalPhysicalMemory returns bytes; divide that one by 1024 before
                        // comparing the two.
                        memorySize = (float) memInfo[0].getTotalPss();
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // Any caught failure falls through to return memorySize, which is still 0 unless the
            // PSS read already succeeded.
            AlivcLog.e(TAG, "getRunningAppProcessInfo error: " + e);
        }
        return memorySize;
    }

    /**
     * 获取系统总物理内存（字节）。
     *
     * @param context 上下文对象
     * @return 物理内存大小（字节）
     */
    public static long getTotalPhysicalMemory(Context context) {
        if (context == null) {
            return 0;
        }
        try {
            ActivityManager am = (ActivityManager) context.getSystemService("activity");
            if (am == null) return 0;
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            // totalMem is in bytes, e.g. a 4 GiB device yields 4294967296.
            return info.totalMem;
        } catch (Exception e) {
            AlivcLog.e(TAG, "getTotalPhysicalMemory error: " + e);
            return 0;
        }
    }

    /**
     * 获取窗口宽度（像素）。
     *
     * @param context 上下文对象
     * @return 窗口宽度（像素）
     */
    public static int getWindowWidth(Context context) {
        if (context == null) return 0;
        // These two size methods have no try block, so an exception from getDefaultDisplay or
        // getMetrics reaches the caller.
        WindowManager wm = (WindowManager) context.getSystemService("window");
        if (wm == null) return 0;
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * 获取窗口高度（像素）。
     *
     * @param context 上下文对象
     * @return 窗口高度（像素）
     */
    public static int getWindowHeight(Context context) {
        if (context == null) return 0;
        WindowManager wm = (WindowManager) context.getSystemService("window");
        if (wm == null) return 0;
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * 获取当前网络状态字符串（WiFi / 2G / 3G / 4G / UNKNOWN）。
     *
     * @param context 上下文对象
     * @return 网络类型描述字符串
     */
    public static String getNetWorkStatus(Context context) {
        if (context == null) return "UNKNOWN";
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");
            if (cm == null) return "UNKNOWN";
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // A network that exists but is not connected gives "UNKNOWN", the same as having no
            // active network.
            if (networkInfo != null && networkInfo.isConnected()) {
                // 可能是 WiFi
                int type = networkInfo.getType();
                if (type == NETWORK_WIFI) {
                    return "WiFi";
                }
                // 可能是移动网络
                if (type == 0) {
                    return getNetWorkClass(context);
                }
            }
        } catch (Exception e) {
            AlivcLog.e(TAG, "getNetWorkStatus error: " + e);
        }
        return "UNKNOWN";
    }

    /**
     * 根据 TelephonyManager 返回网络类型字符串（2G / 3G / 4G / UNKNOWN）。
     *
     * @param context 上下文对象
     * @return "2G" / "3G" / "4G" / "UNKNOWN"
     */
    public static String getNetWorkClass(Context context) {
        if (context == null) return "UNKNOWN";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService("phone");
            if (tm == null) return "UNKNOWN";
            // Maps the radio technology to a generation, e.g. NETWORK_TYPE_HSPAP gives "3G";
            // unlisted types, including newer ones such as NR, reach the default "UNKNOWN", and a
            // SecurityException from getNetworkType is caught below with the same result.
            switch (tm.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "4G";
                default:
                    return "UNKNOWN";
            }
        } catch (Exception e) {
            AlivcLog.e(TAG, "getNetWorkClass error: " + e);
        }
        return "UNKNOWN";
    }

    /**
     * 获取运营商信息，始终返回 UNKNOWN。
     *
     * @param context 上下文对象
     * @return 运营商字符串
     */
    public static String getOperators(Context context) {
        // Ignores its context and queries no service.
        return "UNKNOWN";
    }

    /**
     * 获取 CPU 型号信息。
     *
     * @return CPU 型号字符串
     */
    public static String getCpuName() {
        String result = "";
        FileReader fr = null;
        try {
            fr = new FileReader("/proc/cpuinfo");
            BufferedReader br = new BufferedReader(fr);
            String text;
            // Stops at the first line containing "Hardware"; e.g. "Hardware : foo" splits on ':'
            // into "Hardware " and " foo", giving "foo", and text after a second colon would be
            // cut off.
            while ((text = br.readLine()) != null) {
                if (text.contains("Hardware")) {
                    String[] parts = text.split(":");
                    if (parts.length > 1) {
                        result = parts[1].trim();
                    }
                    // A Hardware line with no colon still ends the scan, leaving result empty so
                    // the fallback below applies.
                    break;
                }
            }
        } catch (Exception e) {
            AlivcLog.e(TAG, "getCpuName error: " + e);
        } finally {
            // The BufferedReader wraps fr, so closing fr releases the file; a close error is
            // ignored because result is already set.
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException ignored) {
                }
            }
        }
        // When /proc/cpuinfo cannot be read or has no usable Hardware line, Build.HARDWARE
        // supplies the name.
        if (TextUtils.isEmpty(result)) {
            result = Build.HARDWARE;
        }
        return result;
    }
}
