/*
 * Samples memory on a background thread and caches the results, in kB, for cheap reads. start
 * creates a single-thread scheduler that runs sampleMemory at once and then every interval. Each
 * run reads MemTotal from /proc/meminfo, available memory from ActivityManager and this process's
 * PSS, and stores them in volatile fields. The getters only read those fields, so they give 0
 * before the first sample and keep the last stored values after stop or once the weakly held
 * Context has been collected.
 */
package com.alibaba.aoq.clientsdk.devicemonitor;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.webrtc.aoq.utils.AlivcLog;

/**
 * 内存采集组件。
 * 使用 ScheduledExecutorService 实现定时采样。
 */
class AoqMemoryMonitor {

    private static final String TAG = "AoqMemoryMonitor";
    private static final int DEFAULT_SAMPLE_PERIOD_MS = 2000;

    private final WeakReference<Context> mContextRef;
    private ScheduledExecutorService mScheduler;

    /**
     * Written on the sampling thread and read by the getters on caller threads, hence volatile.
     */
    private volatile long mTotalMemoryKb;
    private volatile long mFreeMemoryKb;
    private volatile long mProcessMemoryKb;

    AoqMemoryMonitor(Context context) {
        mContextRef = new WeakReference<>(context);
    }

    /**
     * 启动内存定时采样。
     *
     * @param updateIntervalMs 采样间隔（毫秒），小于等于 0 时使用默认值 2000ms
     */
    void start(int updateIntervalMs) {
        int interval = updateIntervalMs > 0 ? updateIntervalMs : DEFAULT_SAMPLE_PERIOD_MS;
        AlivcLog.i(TAG, "start, interval=" + interval);
        // Cleared so figures from an earlier run are not reported before the first new sample
        // lands.
        mTotalMemoryKb = 0;
        mFreeMemoryKb = 0;
        mProcessMemoryKb = 0;
        // Each call creates a new executor and replaces mScheduler; stop shuts down only the one
        // held there.
        mScheduler = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Aoq-MemMonitor"));
        // With one thread and a fixed rate, a sample that overruns the interval delays the next
        // run instead of overlapping it.
        mScheduler.scheduleAtFixedRate(this::sampleMemory, 0, interval, TimeUnit.MILLISECONDS);
    }

    /**
     * 停止内存采集。
     */
    void stop() {
        if (mScheduler != null) {
            mScheduler.shutdownNow();
            mScheduler = null;
        }
    }

    /**
     * 获取系统总内存（kB）。
     *
     * @return 系统物理内存总量（kB）
     */
    long getSystemTotalMemory() {
        return mTotalMemoryKb;
    }

    /**
     * 获取系统已使用内存（kB）。
     *
     * @return 系统已用内存（kB）= 总内存 - 可用内存
     */
    long getSystemMemoryUsed() {
        // Both operands are kB, e.g. 4000000 - 1500000 = 2500000 kB used; before the first sample
        // this is 0.
        return mTotalMemoryKb - mFreeMemoryKb;
    }

    /**
     * 获取当前进程的内存使用量（kB，PSS）。
     *
     * @return 进程 PSS 内存（kB）
     */
    long getProcessMemory() {
        return mProcessMemoryKb;
    }

    private void sampleMemory() {
        final Context context = mContextRef.get();
        if (context == null) return;
        // The catch keeps exceptions inside the task, because a ScheduledExecutorService stops
        // rescheduling a periodic task whose run throws.
        try {
            // Reads run in this order, so an exception in one leaves the later fields holding the
            // previous sample.
            mTotalMemoryKb = readTotalMemory();
            mFreeMemoryKb = readFreeMemory(context);
            mProcessMemoryKb = readProcessMemory(context);
        } catch (Exception e) {
            AlivcLog.e(TAG, "sampleMemory error: " + e.getMessage());
        }
    }

    /**
     * 读取 /proc/meminfo 中的 MemTotal 字段。
     */
    private long readTotalMemory() {
        final String path = "/proc/meminfo";
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path), 8192);
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("MemTotal")) {
                    String[] parts = line.split(":");
                    if (parts.length > 1) {
                        // E.g. "MemTotal:  3900000 kB" leaves " 3900000 kB" after the colon, whose
                        // first token "3900000" is already kB.
                        String value = parts[1].trim().split("\\s+")[0];
                        // A NumberFormatException here is not an IOException, so it reaches the
                        // catch in sampleMemory.
                        return Long.parseLong(value);
                    }
                }
            }
        } catch (IOException e) {
            AlivcLog.e(TAG, "readTotalMemory error: " + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return 0;
    }

    /**
     * 获取系统可用内存（kB），通过 ActivityManager.MemoryInfo。
     */
    private long readFreeMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return 0;
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memInfo);
        // availMem is bytes; integer division gives kB, e.g. 1610612736 / 1024 = 1572864.
        return memInfo.availMem / 1024;
    }

    /**
     * 获取当前进程的 PSS 内存（kB）。
     */
    private long readProcessMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return 0;
        Debug.MemoryInfo[] memInfos =
                am.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
        if (memInfos != null && memInfos.length > 0) {
            return memInfos[0].getTotalPss();
        }
        return 0;
    }
}
