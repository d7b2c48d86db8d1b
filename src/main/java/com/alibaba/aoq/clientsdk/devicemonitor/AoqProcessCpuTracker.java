/*
 * Keeps CPU usage percentages for the system and the current process in two volatile fields that
 * the getters read. updateCpuUsages picks one of two sources. On API 24 and above with a context,
 * it runs top once and takes this process's CPU column. Otherwise it reads /proc/stat and the stat
 * file named by mPidStatFile through a reflected readProcFile method, and turns the jiffy counters
 * into percentages of the time since the previous reading. The base fields carry counters from one
 * reading to the next.
 */
package com.alibaba.aoq.clientsdk.devicemonitor;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.concurrent.ScheduledExecutorService;

import org.webrtc.aoq.utils.AlivcLog;

/**
 * CPU 采集组件。
 */
class AoqProcessCpuTracker implements Serializable {

    private static final String TAG = "AoqProcessCpuTracker";
    private static final int DEFAULT_SAMPLE_PERIOD_MS = 2000;

    // /proc 文件解析格式标志
    private static final int PROC_SPACE_TERM = 32;
    private static final int PROC_COMBINE = 256;
    private static final int PROC_PARENS = 512;
    private static final int PROC_OUT_LONG = 8192;

    /**
     * Only the six PROC_OUT_LONG entries produce output, in order, filling mStatsData with minflt,
     * majflt, utime, stime, num_threads and starttime at indices 0 to 5.
     */
    private static final int[] PROCESS_STATS_FORMAT = new int[]{
            PROC_SPACE_TERM,      // 0: pid
            PROC_SPACE_TERM | PROC_PARENS, // 1: name
            PROC_SPACE_TERM,      // 2: S (state)
            PROC_SPACE_TERM,      // 3: ppid
            PROC_SPACE_TERM,      // 4: pgrp
            PROC_SPACE_TERM,      // 5: session
            PROC_SPACE_TERM,      // 6: tty_nr (major:minor)
            PROC_SPACE_TERM,      // 7: tpgid
            PROC_SPACE_TERM,      // 8: flags
            PROC_SPACE_TERM | PROC_OUT_LONG, // 9: minflt
            PROC_SPACE_TERM,      // 10: cminflt
            PROC_SPACE_TERM | PROC_OUT_LONG, // 11: majflt
            PROC_SPACE_TERM,      // 12: cmajflt
            PROC_SPACE_TERM | PROC_OUT_LONG, // 13: utime（用户态 jiffies）
            PROC_SPACE_TERM | PROC_OUT_LONG, // 14: stime（内核态 jiffies）
            PROC_SPACE_TERM,      // 15: cutime
            PROC_SPACE_TERM,      // 16: cstime
            PROC_SPACE_TERM,      // 17: priority
            PROC_SPACE_TERM,      // 18: nice
            PROC_SPACE_TERM | PROC_OUT_LONG, // 19: num_threads
            PROC_SPACE_TERM,      // 20: itrealvalue
            PROC_SPACE_TERM | PROC_OUT_LONG, // 21: starttime
            PROC_SPACE_TERM,      // 22: vsize
    };

    /**
     * These index mStatsData, not stat field numbers: utime is the third out-long entry, so 2, and
     * stime is 3.
     */
    private static final int PROCESS_STAT_UTIME = 2;
    private static final int PROCESS_STAT_STIME = 3;

    // 系统 CPU 行解析
    private static final int[] SYSTEM_CPU_FORMAT = new int[]{
            PROC_SPACE_TERM | PROC_COMBINE,
            PROC_SPACE_TERM | PROC_OUT_LONG,
            PROC_SPACE_TERM | PROC_OUT_LONG,
            PROC_SPACE_TERM | PROC_OUT_LONG,
            PROC_SPACE_TERM | PROC_OUT_LONG,
            PROC_SPACE_TERM | PROC_OUT_LONG,
            PROC_SPACE_TERM | PROC_OUT_LONG,
            PROC_SPACE_TERM | PROC_OUT_LONG,
    };

    /**
     * Counters from the previous reading; they start at 0, so the first reading measures from
     * boot.
     */
    private long mBaseUserTime;
    private long mBaseSystemTime;
    private long mBaseIdleTime;
    private long mBaseIoWaitTime;
    private long mBaseIrqTime;
    private long mBaseSoftIrqTime;
    private long mProcessBaseUserTime;
    private long mProcessBaseSystemTime;

    private Method mReadProcFile;
    private String mPidStatFile;
    /**
     * Sized to the out-long counts of SYSTEM_CPU_FORMAT (7) and PROCESS_STATS_FORMAT (6), and
     * reused on every reading.
     */
    private final long[] mSysCpu = new long[7];
    private final long[] mStatsData = new long[6];

    private ScheduledExecutorService mScheduler;

    private volatile float mTotalSysPercent = 0f; // 系统总 CPU 使用率 %
    private volatile float mMyPidPercent = 0f; // 当前进程 CPU 使用率 %

    /**
     * 启动 CPU 采样。
     *
     * @param context          上下文
     * @param updateIntervalMs 采样间隔（毫秒）
     */
    void start(Context context, int updateIntervalMs) {
        // A non-positive interval becomes 2000 ms, e.g. 0 gives 2000.
        int interval = updateIntervalMs > 0 ? updateIntervalMs : DEFAULT_SAMPLE_PERIOD_MS;
        AlivcLog.i(TAG, "start, interval=" + interval);
    }

    /**
     * 停止 CPU 采样。
     */
    void stop() {
        if (mScheduler != null) {
            mScheduler.shutdownNow();
            mScheduler = null;
        }
    }

    /**
     * 获取当前进程 CPU 使用率（%）。
     *
     * @return 进程 CPU 使用率（0~100）
     */
    float getMyPidCpuPercent() {
        return mMyPidPercent;
    }

    /**
     * 获取系统总 CPU 使用率（%）。
     *
     * @return 系统 CPU 使用率（0~100）
     */
    float getTotalSysCpuPercent() {
        return mTotalSysPercent;
    }

    private void updateCpuUsages(Context context) {
        // Android 7.0+ 使用 top 命令方案
        if (Build.VERSION.SDK_INT >= 24 && context != null) {
            getCpuDataViaTop(context.getApplicationContext());
            return;
        }

        if (mReadProcFile == null || mPidStatFile == null) {
            return;
        }

        try {
            // readProcFile is static, so the receiver is null; only the long output array is
            // passed, and a false result skips this reading without moving the bases.
            boolean readOk = (boolean) mReadProcFile.invoke(
                    null, "/proc/stat", SYSTEM_CPU_FORMAT, null, mSysCpu, null);
            if (!readOk) {
                return;
            }

            readOk = (boolean) mReadProcFile.invoke(
                    null, mPidStatFile, PROCESS_STATS_FORMAT, null, mStatsData, null);
            if (!readOk) {
                return;
            }

            long processUserTime = mStatsData[PROCESS_STAT_UTIME];
            long processSystemTime = mStatsData[PROCESS_STAT_STIME];
            // Deltas since the last reading, clamped at 0 so a counter below its base gives 0
            // rather than a negative value.
            int processRelUser = (int) Math.max(0, processUserTime - mProcessBaseUserTime);
            int processRelSystem = (int) Math.max(0, processSystemTime - mProcessBaseSystemTime);

            // Nice time is added to user time, so niced work counts as busy.
            long usertime = mSysCpu[0] + mSysCpu[1];
            long systemtime = mSysCpu[2];
            long idletime = mSysCpu[3];
            long iowaittime = mSysCpu[4];
            long irqtime = mSysCpu[5];
            long softirqtime = mSysCpu[6];

            int relUser = (int) Math.max(0, usertime - mBaseUserTime);
            int relSystem = (int) Math.max(0, systemtime - mBaseSystemTime);
            int relIdle = (int) Math.max(0, idletime - mBaseIdleTime);
            int relIoWait = (int) Math.max(0, iowaittime - mBaseIoWaitTime);
            int relIrq = (int) Math.max(0, irqtime - mBaseIrqTime);
            int relSoftIrq = (int) Math.max(0, softirqtime - mBaseSoftIrqTime);

            long totalTime = relUser + relSystem + relIdle + relIoWait + relIrq + relSoftIrq;

            // Requiring more than 1 jiffy avoids division by zero on back-to-back calls; otherwise
            // the previous percentages stay.
            if (totalTime > 1) {
                // E.g. user 100, system 50 and idle 850 give 150 * 100 / 1000 = 15%; a process
                // delta of 30 gives 3%, capped at the system figure.
                mTotalSysPercent = Math.min(100, Math.abs((relUser + relSystem) * 100f / totalTime));
                mMyPidPercent = Math.min(mTotalSysPercent, Math.abs((processRelUser + processRelSystem) * 100f / totalTime));
            }

            // Bases advance even when totalTime was too small, so the next delta starts from this
            // reading.
            mProcessBaseUserTime = processUserTime;
            mProcessBaseSystemTime = processSystemTime;
            mBaseUserTime = usertime;
            mBaseSystemTime = systemtime;
            mBaseIdleTime = idletime;
            mBaseIoWaitTime = iowaittime;
            mBaseIrqTime = irqtime;
            mBaseSoftIrqTime = softirqtime;
        } catch (Exception ignored) {
            // 忽略解析异常
        }
    }

    /**
     * Android 7.0+ 通过 top 命令获取 CPU 数据。
     */
    private void getCpuDataViaTop(Context context) {
        Process p = null;
        BufferedReader reader = null;
        try {
            // top runs a single iteration.
            p = Runtime.getRuntime().exec("top -n 1");

            reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            // Stays -1 until a header line names a CPU column, so rows seen before that are
            // ignored.
            int cpuIndex = -1;
            // Both are cleared first; only mMyPidPercent is set again below, and only when this
            // process's row is found.
            mTotalSysPercent = 0;
            mMyPidPercent = 0;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (TextUtils.isEmpty(line)) {
                    continue;
                }
                // Every non-empty line is tried as a header first, and a match updates cpuIndex
                // instead of being parsed as a row.
                int tempIndex = getCpuColumnIndex(line);
                if (tempIndex != -1) {
                    cpuIndex = tempIndex;
                    continue;
                }
                String[] param = line.split("\\s+");
                if (param[0].equals(String.valueOf(android.os.Process.myPid())) && cpuIndex != -1) {
                    if (param.length <= cpuIndex) {
                        continue;
                    }
                    String cpu = param[cpuIndex];
                    if (cpu.endsWith("%")) {
                        cpu = cpu.substring(0, cpu.lastIndexOf("%"));
                    }
                    // top's value can exceed 100 on several cores, so dividing by the core count
                    // gives a share of all CPUs, e.g. "12.5%" on 4 cores gives 3.125.
                    float rate = Float.parseFloat(cpu) / Runtime.getRuntime().availableProcessors();
                    mMyPidPercent = rate;
                }
            }
        } catch (IOException e) {
            AlivcLog.e(TAG, "getCpuDataViaTop error: " + e.getMessage());
        } finally {
            if (p != null) {
                // Ends the top process even when reading stopped on an exception.
                p.destroy();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * 返回 top 输出标题行中 CPU 列的下标，非标题行返回 -1。
     */
    private int getCpuColumnIndex(String line) {
        // E.g. the header "PID USER PR NI VIRT RES SHR S %CPU %MEM" yields 8, the first token
        // containing "CPU".
        int index = -1;
        if (line.contains("CPU")) {
            String[] titles = line.split("\\s+");
            for (int i = 0; i < titles.length; i++) {
                if (titles[i].contains("CPU")) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }
}
