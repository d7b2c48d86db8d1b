/*
 * Runs an in-app update flow for one Activity. A single background thread fetches a small JSON
 * release description, which AppUpdatePolicy turns into a policy; the accepted JSON is cached in
 * shared preferences, and the outcome is posted back to the main thread. There the manager chooses
 * which dialog to show: offer, download progress, failure, permission or ready-to-install.
 * Downloads are built by AppUpdatePreparation and checked by AppUpdatePackageVerifier before the
 * file goes to the system installer through a content URI. The host must forward onResume and
 * onPause and call close at the end; start does nothing unless manifest metadata enables updates
 * on the expected channel.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.json.JSONTokener;

final class AppUpdateManager implements AutoCloseable {
    /**
     * Callbacks the host activity supplies. safeToRequireUpdate falls back to safeToOffer.
     * onRequiredUpdateRequired fires at most once until the release policy changes, and only while
     * the manager is active.
     */
    interface Host {
        boolean russian();
        boolean safeToOffer();
        default boolean safeToRequireUpdate() { return safeToOffer(); }
        default void onRequiredUpdateRequired() {}
        default void onRequiredUpdateCleared() {}
    }

    private static final String PREFERENCES = "wan-app-updates";
    private static final String VERIFIED_RELEASE = "verified-release-json";
    /**
     * Recheck delay after a successful check when no required update is pending: 30 minutes.
     */
    private static final long SUCCESS_RECHECK_MS = 30 * 60 * 1000L;
    /**
     * Recheck delay after a failed check, and also while a required update is active: 1 minute.
     */
    private static final long FAILURE_RECHECK_MS = 60 * 1000L;
    private final Activity activity;
    private final Host host;
    private final Call.Factory calls;
    /**
     * Non-null only when this instance built its own client, so close releases only a client it
     * created.
     */
    private final OkHttpClient owned;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single daemon worker, so update checks and downloads run one at a time in the order they
     * were submitted.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "app-update");
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean closed;
    private boolean active;
    private boolean checking;
    private boolean cacheLoaded;
    private boolean downloading;
    private boolean offered;
    private boolean waitingForPermission;
    private boolean awaitingInstaller;
    /**
     * Set by downloadFull and consumed by the next download call, so only one attempt is forced to
     * fetch the full package.
     */
    private boolean forceFullOnce;
    private boolean requiredNotified;
    /**
     * -1 means no check has finished yet, so the first start checks right away instead of waiting
     * out an interval.
     */
    private long checkCompletedAt = -1L;
    private boolean lastCheckSucceeded;
    private AppUpdatePolicy release;
    private File readyFile;
    private String failure;
    /**
     * The network call in flight, from either the check or the preparation. close and the pause
     * button cancel it through this field.
     */
    private volatile Call current;
    private volatile boolean cancelled;
    private Dialog dialog;
    private TextView progressText;
    private ProgressBar progressBar;
    /**
     * Kept so that a progress dialog reopened mid-download shows the current stage instead of
     * starting over at the full-download text.
     */
    private volatile String preparationStage = "full-download";
    private long downloadedBytes;
    private long downloadTotal;
    private long progressPostedAt;

    AppUpdateManager(Activity activity, Host host) {
        // Redirects and retries are off. The 5-minute call timeout bounds downloads, and the
        // release check lowers its own call to 8 seconds.
        this(activity, host, new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .callTimeout(5, TimeUnit.MINUTES)
                .followRedirects(false)
                .followSslRedirects(false)
                .retryOnConnectionFailure(false)
                .build(), true);
    }

    AppUpdateManager(Activity activity, Host host, Call.Factory calls) {
        this(activity, host, calls, false);
    }

    private AppUpdateManager(Activity activity, Host host, Call.Factory calls, boolean owned) {
        this.activity = activity;
        this.host = host;
        this.calls = calls;
        // The cast holds because only the no-factory constructor passes true, and it always passes
        // an OkHttpClient.
        this.owned = owned ? (OkHttpClient) calls : null;
    }

    /**
     * True only when the manifest metadata flag is true and the channel string is exactly
     * "internal-test". Any lookup exception counts as disabled.
     */
    static boolean enabled(Activity activity) {
        try {
            ApplicationInfo app = activity.getPackageManager().getApplicationInfo(
                    activity.getPackageName(), PackageManager.GET_META_DATA);
            return app.metaData != null
                    && app.metaData.getBoolean("wan.updates.enabled", false)
                    && "internal-test".equals(app.metaData.getString("wan.updates.channel", ""));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Loads the cache once, then returns if a check, download, permission trip or installer round
     * trip is in progress. Otherwise it throttles: if the last check succeeded 10 minutes ago with
     * no required update, the interval is 30 minutes, so a recheck is scheduled in 20 minutes and
     * no request is made.
     */
    void start() {
        if (closed || !enabled(activity)) return;
        loadCachedRelease();
        notifyRequiredBoundary();
        if (checking || downloading || waitingForPermission || awaitingInstaller) return;
        long interval = lastCheckSucceeded && !requiredUpdateActive()
                ? SUCCESS_RECHECK_MS : FAILURE_RECHECK_MS;
        long elapsed = SystemClock.elapsedRealtime() - checkCompletedAt;
        if (checkCompletedAt >= 0 && elapsed < interval) {
            scheduleRecheck(interval - elapsed);
            return;
        }
        // Set before the task is queued so that repeated start calls cannot queue duplicate checks
        // behind it.
        checking = true;
        main.removeCallbacks(recheck);
        ioExecutor.execute(() -> {
            boolean succeeded = false;
            String verifiedBody = "";
            AppUpdatePolicy verified = null;
            Call request = null;
            Error fatal = null;
            try {
                PackageInfo local = activity.getPackageManager().getPackageInfo(
                        activity.getPackageName(), 0);
                Request httpRequest = new Request.Builder()
                        .url("https://updates.example/v1/app/update")
                        .header("Accept", "application/json")
                        .header("Cache-Control", "no-cache")
                        .build();
                request = calls.newCall(httpRequest);
                // Published so that close can cancel this request while it blocks.
                current = request;
                request.timeout().timeout(8, TimeUnit.SECONDS);
                try (Response response = request.execute()) {
                    // Only a 200 response with a JSON content type is read, and nothing is read
                    // once the manager has closed.
                    if (!closed && response.code() == 200 && response.body() != null
                            && response.header("Content-Type", "")
                            .toLowerCase(Locale.ROOT).startsWith("application/json")) {
                        long contentLength = response.body().contentLength();
                        // An unknown length reports -1 and passes this test, so the read loop
                        // enforces the 16 KB cap too. For example, 15,000 bytes already read plus
                        // a 2,048-byte chunk exceeds 16,384, and the body is rejected.
                        if (contentLength <= 16 * 1024L) {
                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            boolean accepted = true;
                            try (InputStream source = response.body().byteStream()) {
                                byte[] buffer = new byte[2048];
                                int count;
                                while ((count = source.read(buffer)) != -1) {
                                    if (closed || output.size() + count > 16 * 1024) {
                                        accepted = false; break;
                                    }
                                    output.write(buffer, 0, count);
                                }
                            }
                            if (accepted) {
                                JSONTokener tokener = new JSONTokener(new String(
                                        output.toByteArray(), StandardCharsets.UTF_8));
                                Object value = tokener.nextValue();
                                // nextClean returns 0 only at end of input, so any trailing
                                // content after the object makes the whole response count as a
                                // failed check.
                                if (value instanceof JSONObject && tokener.nextClean() == 0) {
                                    verified = AppUpdatePolicy.parse((JSONObject) value,
                                            activity.getPackageName(),
                                            AppUpdatePackageVerifier.version(local));
                                    // A null policy still counts as success: it means no update
                                    // applies, and the empty body then overwrites the cache.
                                    if (verified != null) verifiedBody = value.toString();
                                    succeeded = true;
                                }
                            }
                        }
                    }
                } finally { current = null; }
            } catch (Exception ignored) {
                // Reported below as an unsuccessful check.
            } catch (Error error) {
                // Errors are held until the main-thread completion is posted, so checking is still
                // cleared before the error is rethrown on the worker.
                fatal = error;
            }
            final boolean finalSucceeded = succeeded;
            final String finalVerifiedBody = verifiedBody;
            final AppUpdatePolicy finalVerified = verified;
            main.post(() -> {
                // Cleared before the closed test so that the flag never stays stuck.
                checking = false;
                if (closed) return;
                checkCompletedAt = SystemClock.elapsedRealtime();
                lastCheckSucceeded = finalSucceeded;
                // After a failure, or while a download, permission trip or installer is in
                // progress, the current release is left alone and only a recheck is scheduled.
                if (!finalSucceeded || downloading || waitingForPermission || awaitingInstaller) {
                    scheduleRecheck(finalSucceeded && !requiredUpdateActive()
                            ? SUCCESS_RECHECK_MS : FAILURE_RECHECK_MS);
                    return;
                }
                boolean wasRequired = requiredUpdateActive();
                // The cache always mirrors the latest successful check. An empty string means the
                // next fresh instance loads no cached release.
                activity.getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE).edit()
                        .putString(VERIFIED_RELEASE, finalVerifiedBody).apply();
                // policyChanged resets the dialog, the failure text and the required notification.
                // sameFile separately decides whether a prepared file still matches. For example,
                // the same versionCode with a new sha256 keeps the policy but deletes readyFile.
                boolean policyChanged = release == null || finalVerified == null
                        || release.versionCode != finalVerified.versionCode
                        || release.minimumSupportedVersionCode
                        != finalVerified.minimumSupportedVersionCode;
                boolean sameFile = release != null && finalVerified != null
                        && release.versionCode == finalVerified.versionCode
                        && release.sizeBytes == finalVerified.sizeBytes
                        && release.sha256.equals(finalVerified.sha256)
                        && release.downloadUrl.equals(finalVerified.downloadUrl);
                if (!sameFile && readyFile != null) {
                    readyFile.delete(); readyFile = null;
                }
                if (policyChanged) {
                    dismiss(); failure = null; requiredNotified = false;
                }
                release = finalVerified;
                if (wasRequired && !requiredUpdateActive()) host.onRequiredUpdateCleared();
                // When a new optional release's versionCode is at or below the stored dismissed
                // version, it counts as already offered. A required release always starts as not
                // offered.
                if (release == null) { offered = false; main.removeCallbacks(offer); }
                else if (policyChanged) offered = !release.required && release.versionCode
                        <= activity.getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE)
                        .getLong("dismissed-version", 0L);
                notifyRequiredBoundary();
                maybeOffer();
                scheduleRecheck(finalSucceeded && !requiredUpdateActive()
                        ? SUCCESS_RECHECK_MS : FAILURE_RECHECK_MS);
            });
            if (fatal != null) throw fatal;
        });
    }

    /**
     * Runs once per instance. It re-parses the cached JSON against the installed version, so a
     * cached policy can drop away after the update has been installed.
     */
    private void loadCachedRelease() {
        if (cacheLoaded) return;
        cacheLoaded = true;
        try {
            String cached = activity.getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE)
                    .getString(VERIFIED_RELEASE, "");
            if (cached.isEmpty() || cached.length() > 16 * 1024) return;
            JSONTokener tokener = new JSONTokener(cached);
            Object value = tokener.nextValue();
            if (!(value instanceof JSONObject) || tokener.nextClean() != 0) return;
            PackageInfo local = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            release = AppUpdatePolicy.parse((JSONObject) value,
                    activity.getPackageName(), AppUpdatePackageVerifier.version(local));
            JSONObject parsed = (JSONObject) value;
            // A missing versionCode defaults to Long.MAX_VALUE and never triggers this. When the
            // cached versionCode is at or below the installed one, the cached sha256 is passed to
            // AppUpdatePreparation.completed.
            if (parsed.optLong("versionCode", Long.MAX_VALUE)
                    <= AppUpdatePackageVerifier.version(local)) {
                AppUpdatePreparation.completed(new File(activity.getCacheDir(), "app-updates"),
                        parsed.optString("sha256", ""));
            }
            // Uses the same rule as a fresh check: a required release is never pre-marked as
            // offered, and an optional one is marked only if its version was dismissed.
            if (release != null) offered = !(release.required || release.versionCode
                    > activity.getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE)
                    .getLong("dismissed-version", 0L));
        } catch (Exception ignored) {}
    }

    boolean requiredUpdateActive() {
        return !closed && release != null && release.required;
    }

    /**
     * Returns true when a required update should block the host. It also makes sure the host was
     * notified and the blocking dialog is back on screen.
     */
    boolean guardRequiredUpdate() {
        if (!requiredUpdateActive()) return false;
        notifyRequiredBoundary();
        resumeRequiredUpdate();
        return true;
    }

    void resumeRequiredUpdate() {
        if (!requiredUpdateActive()) return;
        // offered is reset only when no dialog is visible, so an open dialog is not replaced by a
        // new one.
        if (dialog == null) offered = false;
        maybeOffer();
    }

    private void notifyRequiredBoundary() {
        // Needs active so that the host hears of the required update only while resumed.
        // requiredNotified limits this to one call per policy.
        if (requiredUpdateActive() && active && !requiredNotified) {
            requiredNotified = true;
            host.onRequiredUpdateRequired();
        }
    }

    /**
     * Removing first keeps at most one recheck pending. The 1 ms minimum turns zero or negative
     * remainders into a prompt run.
     */
    private void scheduleRecheck(long delay) {
        main.removeCallbacks(recheck);
        if (closed || !active) return;
        main.postDelayed(recheck, Math.max(1L, delay));
    }

    private final Runnable recheck = () -> { if (active && !closed) start(); };

    /**
     * Coming back from the installer makes the release eligible to be offered again. Coming back
     * from the unknown-sources settings goes straight to install when permission is now granted
     * and a file is ready. Otherwise the dialog is offered again.
     */
    void onResume() {
        if (closed) return;
        active = true;
        notifyRequiredBoundary();
        if (awaitingInstaller) {
            awaitingInstaller = false;
            offered = false;
        }
        boolean permissionTrip = waitingForPermission;
        waitingForPermission = false;
        start();
        if (permissionTrip) {
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                    || activity.getPackageManager().canRequestPackageInstalls())
                    && readyFile != null && safe()) {
                install();
                return;
            }
            offered = false;
        }
        if (requiredUpdateActive() && dialog == null) offered = false;
        maybeOffer();
    }

    void onPause() {
        // Pausing only hides the UI and stops timers. A running check or download continues, and
        // its results are applied on the next resume.
        active = false;
        main.removeCallbacks(offer);
        main.removeCallbacks(recheck);
        dismiss();
    }

    /**
     * A required update asks the host's stricter safeToRequireUpdate hook. Any other update asks
     * safeToOffer.
     */
    private boolean safe() {
        return !closed && active && !activity.isFinishing() && !activity.isDestroyed()
                && (requiredUpdateActive() ? host.safeToRequireUpdate() : host.safeToOffer());
    }

    private final Runnable offer = this::maybeOffer;

    private void maybeOffer() {
        main.removeCallbacks(offer);
        if (closed || !active || release == null || offered || awaitingInstaller
                || waitingForPermission) return;
        // When the host is busy, the offer retries every 1.5 seconds until it becomes safe or the
        // activity pauses.
        if (!safe()) { main.postDelayed(offer, 1500L); return; }
        offered = true;
        // During a download, an optional update shows nothing when re-offered, because the user
        // chose to keep working. A required update brings the progress dialog back.
        if (downloading) {
            if (requiredUpdateActive()) showDownloading();
        } else if (failure != null) showFailure();
        else if (readyFile != null) showReady();
        else showOffer();
    }

    private String localize(String zh, String ru) { return host.russian() ? ru : zh; }

    private LinearLayout body(String title, String detail) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = PreviewDialogStyle.dp(activity, 20);
        layout.setPadding(padding, padding, padding, padding);
        TextView heading = label(title, 17);
        heading.setTypeface(PreviewDialogStyle.medium());
        layout.addView(heading);
        if (!detail.isEmpty()) add(layout, label(detail, 13), 12);
        return layout;
    }

    private TextView label(String text, int size) {
        TextView view = new TextView(activity);
        view.setText(text); view.setTextSize(size);
        view.setTextColor(0xff171717);
        view.setTypeface(PreviewDialogStyle.regular());
        view.setLineSpacing(PreviewDialogStyle.dp(activity, 2), 1.05f);
        return view;
    }

    private void add(LinearLayout layout, View view, int topMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = PreviewDialogStyle.dp(activity, topMargin);
        layout.addView(view, params);
    }

    private void button(LinearLayout layout, String text, boolean primary, Runnable action) {
        Button button = PreviewDialogStyle.action(activity, text, primary);
        button.setOnClickListener(ignored -> action.run());
        add(layout, button, 10);
    }

    private void show(LinearLayout layout) {
        show(layout, null);
    }

    private void show(LinearLayout layout, Runnable onDismiss) {
        dismiss();
        // Marked offered here as well, so direct show calls (install failures, permission prompt)
        // also block duplicate offers.
        offered = true;
        dialog = PreviewDialogStyle.create(activity, layout);
        dialog.setOwnerActivity(activity);
        // Required-update dialogs cannot be cancelled by touch or back. Instead, back finishes the
        // activity.
        dialog.setCancelable(!requiredUpdateActive());
        dialog.setCanceledOnTouchOutside(!requiredUpdateActive());
        dialog.setOnKeyListener((ignored, keyCode, event) -> {
            if (requiredUpdateActive() && keyCode == KeyEvent.KEYCODE_BACK) {
                // Acts only on an uncancelled key-up, so one back press finishes the activity
                // once, while returning true consumes both the down and up events.
                if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    activity.finish();
                }
                return true;
            }
            return false;
        });
        Dialog opened = dialog;
        opened.setOnDismissListener(ignored -> {
            // dismiss() clears dialog before dismissing, so this guard skips programmatic
            // dismissals and stale dialogs. onDismiss then runs only when the user closes the
            // current dialog.
            if (dialog != opened) return;
            dialog = null; progressText = null; progressBar = null;
            if (onDismiss != null) onDismiss.run();
        });
        PreviewDialogStyle.show(opened);
    }

    private void dismiss() {
        Dialog target = dialog;
        // The fields are cleared first so that the dismiss listener sees the dialog has already
        // been replaced.
        dialog = null; progressText = null; progressBar = null;
        if (target != null) target.dismiss();
    }

    /**
     * Closing the offer dialog by touch or back counts as skipping the release, just like the
     * Later button. The Later button's own dismiss() does not record the skip a second time.
     */
    private void showOffer() {
        String note = release.note(host.russian());
        LinearLayout layout = body(
                localize(requiredUpdateActive() ? "请更新后继续使用 " : "发现新版本 ",
                        requiredUpdateActive() ? "Обновите приложение " : "Доступна версия ")
                        + release.versionName,
                note + (note.isEmpty() ? "" : "\n\n")
                        + (requiredUpdateActive()
                        ? localize("当前版本已停止服务，请先更新。资料与历史会保留。",
                        "Эта версия больше не поддерживается. Обновите приложение, чтобы продолжить. Данные и история сохранятся.")
                        : localize("可稍后更新。安装会保留现有资料与历史。",
                        "Можно обновить позже. Данные и история сохранятся.")));
        button(layout, localize("下载更新", "Скачать обновление"), true, this::download);
        if (!requiredUpdateActive()) {
            button(layout, localize("稍后", "Позже"), false, () -> {
                skipRelease();
                dismiss();
            });
        }
        show(layout, this::skipRelease);
    }

    private void skipRelease() {
        // Only optional releases are recorded. A required release is offered again on every
        // resume.
        if (release != null && !release.required) activity.getSharedPreferences(
                PREFERENCES, Activity.MODE_PRIVATE).edit()
                .putLong("dismissed-version", release.versionCode).apply();
    }

    /**
     * Snapshots the release and the one-shot full flag, because a later check may replace release
     * mid-download. The full package is also forced when the app is installed with split APKs.
     */
    private void download() {
        if (closed || downloading || release == null) return;
        final AppUpdatePolicy selected = release;
        final boolean forceFull = forceFullOnce;
        forceFullOnce = false;
        preparationStage = "full-download";
        downloading = true; cancelled = false; failure = null; readyFile = null;
        downloadedBytes = 0L; downloadTotal = selected.sizeBytes;
        showDownloading();
        ioExecutor.execute(() -> {
            File temp = null;
            try {
                File directory = new File(activity.getCacheDir(), "app-updates");
                PackageInfo local = activity.getPackageManager().getPackageInfo(
                        activity.getPackageName(), 0);
                ApplicationInfo localApplication = activity.getApplicationInfo();
                temp = AppUpdatePreparation.prepare(selected,
                        new File(localApplication.sourceDir),
                        AppUpdatePackageVerifier.version(local),
                        forceFull || (localApplication.splitSourceDirs != null
                                && localApplication.splitSourceDirs.length > 0),
                        directory, calls, new AppUpdatePreparation.Cancellation() {
                            // Polled by the preparation so that close or the pause button stops
                            // the work between steps.
                            @Override public boolean cancelled() {
                                return closed || AppUpdateManager.this.cancelled;
                            }

                            // Records each new call so that it can be cancelled. A call that
                            // arrives after cancellation is cancelled at once, which covers a
                            // pause that raced with creating the call.
                            @Override public void active(Call call) {
                                current = call;
                                if (call != null && (closed || AppUpdateManager.this.cancelled)) {
                                    call.cancel();
                                }
                            }
                        }, AppUpdateManager.this::publishPreparation);
                publishPreparation("verifying", 0L, selected.sizeBytes);
                // The installed version is read again just before verification instead of reusing
                // the earlier value.
                PackageInfo verifyLocal = activity.getPackageManager().getPackageInfo(
                        activity.getPackageName(), 0);
                AppUpdatePackageVerifier.verify(activity, temp, selected,
                        AppUpdatePackageVerifier.version(verifyLocal));
                // A pause or close during verification still discards the result through the
                // failure path.
                if (closed || cancelled) throw new IOException();
                File finalFile = temp;
                main.post(() -> {
                    if (closed) return;
                    // offered is cleared so that maybeOffer opens the ready-to-install dialog at
                    // once if the host allows it.
                    downloading = false; dismiss(); readyFile = finalFile; offered = false;
                    maybeOffer();
                });
            } catch (Exception ignored) {
                // The prepared file is deleted only on a real failure. A pause or close leaves it
                // in the cache directory.
                if (temp != null && !closed && !cancelled) temp.delete();
                main.post(() -> {
                    downloading = false;
                    // Pausing an optional download ends quietly. A required update shows the
                    // failure dialog even after cancellation, so the user can retry.
                    if (closed || (cancelled && !requiredUpdateActive())) return;
                    dismiss();
                    failure = localize(
                            "更新尚未完成，已下载的有效部分会保留。请重试继续，或改下完整包。",
                            "Обновление не завершено. Сохранённую загрузку можно продолжить или скачать полный файл.");
                    offered = false;
                    maybeOffer();
                });
            } finally { current = null; }
        });
    }

    private void showDownloading() {
        LinearLayout layout = body(localize("正在下载更新", "Скачиваем обновление"),
                requiredUpdateActive()
                ? localize("下载完成后，请按系统提示确认安装。",
                "После загрузки подтвердите установку в системном окне.")
                : localize("可以继续使用，下载完成后再确认安装。",
                "Можно продолжить работу и подтвердить установку после загрузки."));
        ProgressBar bar = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setProgressTintList(android.content.res.ColorStateList.valueOf(0xff171717));
        bar.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(0xff171717));
        bar.setSecondaryProgressTintList(android.content.res.ColorStateList.valueOf(0xff777777));
        bar.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(0xffe8e8e8));
        add(layout, bar, 14);
        TextView status = label("0%", 13);
        add(layout, status, 8);
        if (!requiredUpdateActive()) {
            button(layout, localize("继续使用", "Продолжить работу"), false, this::dismiss);
            button(layout, localize("暂停下载", "Приостановить"), false, () -> {
                cancelled = true;
                Call target = current;
                if (target != null) target.cancel();
                dismiss();
            });
        }
        // The progress views are assigned after show, because show calls dismiss, which clears
        // them. The last known progress is then repainted into them.
        show(layout);
        progressBar = bar;
        progressText = status;
        publishPreparation(preparationStage, downloadedBytes, downloadTotal);
    }

    /**
     * Called from both the worker and the main thread. Repaints are throttled to one per 150 ms,
     * except on a stage change, an unknown total or completion. For example, with 5 MB of 10 MB
     * done and 100 ms since the last post, only the fields are updated.
     */
    private void publishPreparation(String stage, long done, long total) {
        boolean stageChanged = !stage.equals(preparationStage);
        preparationStage = stage;
        downloadedBytes = done;
        downloadTotal = total;
        long now = SystemClock.elapsedRealtime();
        if (!stageChanged && total > 0L && done < total && now - progressPostedAt < 150L) {
            return;
        }
        progressPostedAt = now;
        main.post(() -> {
            // The views are null when no progress dialog is visible, so the values are recorded
            // but nothing is drawn.
            if (closed || progressBar == null || progressText == null) return;
            boolean preparing = "preparing".equals(stage);
            boolean indeterminate = total <= 0L
                    || "checking-base".equals(stage)
                    || "verifying".equals(stage);
            progressBar.setIndeterminate(indeterminate);
            String phase = "delta-download".equals(stage)
                    ? localize("正在下载小包更新", "Скачиваем небольшое обновление")
                    : preparing
                    ? localize("正在准备更新", "Подготовка обновления")
                    : "checking-base".equals(stage)
                    ? localize("正在检查当前版本", "Проверяем текущую версию")
                    : "verifying".equals(stage)
                    ? localize("正在验证更新", "Проверяем обновление")
                    : "fallback".equals(stage)
                    ? localize("已切换为完整包更新", "Переходим к полному обновлению")
                    : localize("正在下载完整更新", "Скачиваем полный файл");
            // For example, 3,145,728 bytes done of 10,485,760 gives 30% and "3.0 / 10.0 MB". The
            // min keeps an overshoot at 100.
            int percent = total > 0L ? (int) Math.min(100L, done * 100L / total) : 0;
            if (!indeterminate) progressBar.setProgress(percent);
            progressText.setText(phase + (indeterminate ? "" : "\n" + percent + "%")
                    + (indeterminate || preparing
                    ? ""
                    : "  ·  " + String.format(Locale.ROOT, "%.1f / %.1f MB",
                    done / 1_048_576.0, total / 1_048_576.0)));
        });
    }

    private void showReady() {
        LinearLayout layout = body(localize("更新已准备好", "Обновление готово"),
                localize("安装包已通过校验。接下来由系统确认安装，无需卸载原应用。",
                "Файл проверен. Установку подтвердит система. Удалять приложение не нужно."));
        button(layout, localize("安装更新", "Установить обновление"), true, this::install);
        if (!requiredUpdateActive()) {
            button(layout, localize("稍后", "Позже"), false, this::dismiss);
        }
        show(layout);
    }

    private void showFailure() {
        LinearLayout layout = body(localize("更新未完成", "Обновление не завершено"), failure);
        // Continue reuses the normal path. The full-package button sets forceFullOnce first, so
        // only that retry skips the smaller path.
        button(layout, localize("继续下载", "Продолжить загрузку"), true, this::download);
        button(layout, localize("下载完整包", "Скачать полный файл"),
                false, this::downloadFull);
        if (!requiredUpdateActive()) button(layout, localize("稍后", "Позже"), false, this::dismiss);
        show(layout);
    }

    private void downloadFull() {
        if (closed || downloading || release == null) return;
        forceFullOnce = true;
        download();
    }

    private void install() {
        // A vanished file for a required update becomes a failure dialog that asks for a new
        // download. For an optional update, nothing happens.
        if (closed || readyFile == null || !readyFile.isFile()) {
            if (!closed && requiredUpdateActive()) {
                readyFile = null;
                failure = localize("安装文件已失效，请重新下载。",
                        "Файл установки недоступен. Скачайте его ещё раз.");
                offered = false;
                maybeOffer();
            }
            return;
        }
        // From Android O on, installing needs the per-app unknown-sources permission.
        // waitingForPermission lets onResume resume the install after the settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            LinearLayout layout = body(localize("允许安装更新", "Разрешение на обновление"),
                    localize("请仅为万俄大翻译允许安装应用，返回后继续。不会关闭系统安全防护。",
                            "Разрешите установку только для 万俄大翻译 и вернитесь. Защита устройства останется включённой."));
            button(layout, localize("打开系统设置", "Открыть настройки"), true, () -> {
                try {
                    waitingForPermission = true;
                    dismiss();
                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName())));
                } catch (RuntimeException ignored) {
                    waitingForPermission = false;
                    offered = false;
                    showFailureForInstall(localize("无法打开安装权限设置，请重试。",
                            "Не удалось открыть настройки. Попробуйте ещё раз."));
                }
            });
            if (!requiredUpdateActive()) button(layout, localize("稍后", "Позже"), false, this::dismiss);
            show(layout);
            return;
        }
        try {
            // The installer reads the file through a content URI under the package's ".updates"
            // authority. The URI is also set as ClipData so that the read grant applies to it.
            Uri uri = Uri.parse("content://" + activity.getPackageName() + ".updates/"
                    + readyFile.getName());
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri("update", uri));
            // Set before launching so that onResume after the installer makes the release eligible
            // to be offered again. A launch failure resets it below.
            awaitingInstaller = true;
            dismiss();
            activity.startActivity(intent);
        } catch (RuntimeException ignored) {
            awaitingInstaller = false;
            offered = false;
            showFailureForInstall(localize("无法打开系统安装器，请重试。",
                    "Не удалось открыть установщик. Попробуйте ещё раз."));
        }
    }

    private void showFailureForInstall(String detail) {
        LinearLayout layout = body(localize("更新未完成", "Обновление не завершено"), detail);
        button(layout, localize("重试安装", "Повторить установку"), true, this::install);
        if (!requiredUpdateActive()) button(layout, localize("稍后", "Позже"), false, this::dismiss);
        show(layout);
    }

    /**
     * closed is set first so that worker loops and callbacks stop. Then timers, the dialog and the
     * in-flight call are cancelled, the worker is interrupted, and a self-created client is
     * released.
     */
    @Override public void close() {
        closed = true;
        main.removeCallbacks(offer);
        main.removeCallbacks(recheck);
        dismiss();
        Call target = current;
        if (target != null) target.cancel();
        ioExecutor.shutdownNow();
        if (owned != null) NetworkCleanup.close(owned, null);
    }
}
