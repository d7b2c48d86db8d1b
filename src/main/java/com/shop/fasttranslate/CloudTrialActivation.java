/*
 * Shows a dialog for entering a trial key, checks the key against the translation service, and
 * hands back a CloudEndpointConfig built from it. load first tries the stored key and reports it
 * at once when it is non-empty. Otherwise it opens a Prompt, whose verify method sends an empty
 * JSON POST with the key as a Bearer token. The OkHttp callback classifies the reply and then
 * returns to the UI thread, where the key is saved and the prompt closes. The pending and closed
 * fields are shared by every exit path, so each exit tears down once and the prompt calls the
 * listener at most once.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.Reader;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/** Presents in-app trial-key entry and returns a verified endpoint config. */
public final class CloudTrialActivation {
    /**
     * load may call either method synchronously before it returns; the prompt calls them later on
     * the UI thread, and disposal after the owning activity is destroyed calls neither.
     */
    public interface Listener {
        void onCancel();
        void onReady(CloudEndpointConfig config);
    }

    private CloudTrialActivation() {}

    /**
     * Defaults the language to "zh"; load only checks for "ru", so any other value also selects
     * the Chinese strings.
     */
    public static void load(Activity activity, String baseUrl, Listener listener) {
        load(activity, baseUrl, "zh", listener);
    }

    public static void load(
            Activity activity, String baseUrl, String language, Listener listener) {
        if (activity == null || listener == null) {
            throw new IllegalArgumentException("Missing activation owner");
        }
        // A finishing or destroyed activity cannot host a dialog, so the caller gets onCancel
        // without any prompt.
        if (activity.isFinishing() || activity.isDestroyed()) {
            listener.onCancel();
            return;
        }
        SecretStore store = SecretStore.forRelayToken(activity);
        String loadError = "";
        try {
            String existing = store.getKey();
            // An empty stored key means nothing was saved; a non-empty one is returned without
            // being checked against the service again.
            if (!existing.isEmpty()) {
                listener.onReady(new CloudEndpointConfig(baseUrl, existing));
                return;
            }
        } catch (Exception ignored) {
            // A read failure is not fatal: the prompt still opens and shows this text in its error
            // line instead of a blank one.
            loadError = "ru".equals(language)
                    ? "Не удалось прочитать сохранённый тестовый ключ. Введите его снова."
                    : "无法读取已保存的测试口令，请重新输入。";
        }
        new Prompt(activity, baseUrl, store, listener, "ru".equals(language)).show(loadError);
    }

    private static final class Prompt implements Application.ActivityLifecycleCallbacks {
        /**
         * With no redirects or retries, a 3xx reply is judged by its own status and falls to the
         * generic retry message, and the 15 s call timeout bounds each attempt.
         */
        private final OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(10L, TimeUnit.SECONDS)
                .callTimeout(15L, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .retryOnConnectionFailure(false)
                .build();
        private final Activity activity;
        private final String baseUrl;
        private final SecretStore store;
        private final Listener listener;
        private final boolean russian;

        private AlertDialog dialog;
        private EditText input;
        private TextView issue;
        /**
         * Non-null while a verification request is in flight; verify refuses to start another
         * until retry or the UI-thread result clears it.
         */
        private Call pending;
        private boolean registered;
        /**
         * Set once by a successful save or by dispose and never cleared; every later callback
         * checks it through alive() or cancel().
         */
        private boolean closed;

        Prompt(Activity activity, String baseUrl, SecretStore store, Listener listener, boolean russian) {
            this.activity = activity;
            this.baseUrl = baseUrl;
            this.store = store;
            this.listener = listener;
            this.russian = russian;
        }

        private String text(String zh, String ru) {
            return russian ? ru : zh;
        }

        /**
         * Builds the layout, dialog and listeners, registers for lifecycle events, then shows;
         * message seeds the error line and may be empty.
         */
        void show(String message) {
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(dp(24), dp(4), dp(24), dp(8));
            layout.setBackgroundColor(Color.WHITE);
            // WHY: a secret paste field must not cross into Autofill.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layout.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
            }

            input = new EditText(activity);
            input.setHint(text("粘贴测试口令", "Вставьте тестовый ключ"));
            input.setSingleLine(true);
            input
                    .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            input.setTransformationMethod(PasswordTransformationMethod.getInstance());
            input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(512) });
            // Keeping the pasted key out of saved view state means a recreated activity never gets
            // it back.
            input.setSaveEnabled(false);
            input.setSaveFromParentEnabled(false);
            input.setFreezesText(false);
            input.setLongClickable(true);
            input.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                    | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
            // WHY: keep this specific secret field opaque to autofill.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            }
            layout.addView(input, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            issue = new TextView(activity);
            issue.setTextColor(Color.rgb(160, 45, 40));
            issue.setTextSize(14);
            issue.setText(message);
            issue.setPadding(0, dp(8), 0, 0);
            layout.addView(issue, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            dialog = new AlertDialog.Builder(activity)
                    .setTitle(text("连接翻译测试服务", "Тестовый сервис перевода"))
                    .setMessage(text("粘贴测试口令，只需输入一次。", "Вставьте тестовый ключ. Его достаточно ввести один раз."))
                    .setView(layout)
                    .setPositiveButton(text("连接", "Подключить"), null)
                    .setNegativeButton(text("取消", "Отмена"), (d, which) -> cancel())
                    .create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(d -> cancel());
            // Covers dismissals that are neither a cancel nor success; the closed check keeps a
            // dispose or success path from turning into an onCancel.
            dialog.setOnDismissListener(d -> {
                if (!closed) cancel();
            });
            Window window = dialog.getWindow();
            if (window != null) {
                // WHY: the activation credential must not appear in screenshots or Recents.
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
            dialog.setOnShowListener(d -> {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> verify());
                input.requestFocus();
            });
            // The keyboard Done action runs the same verify path as the button.
            input.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    verify();
                    return true;
                }
                return false;
            });

            // Lets onActivityDestroyed dispose the prompt; the registered flag makes release
            // unregister exactly once.
            activity.getApplication().registerActivityLifecycleCallbacks(this);
            registered = true;
            dialog.show();
        }

        private void verify() {
            // Ignoring calls while a request is pending means a double tap plus Done sends one
            // request.
            if (!alive() || pending != null) return;
            CloudEndpointConfig candidate;
            try {
                candidate = new CloudEndpointConfig(baseUrl, input.getText().toString());
            } catch (IllegalArgumentException invalidInput) {
                issue.setText(text(
                        "请粘贴完整的测试口令，至少32位英文字母或数字。",
                        "Вставьте ключ целиком, не менее 32 латинских букв или цифр."));
                return;
            }

            issue.setText("");
            // Input and button stay disabled until retry re-enables them or the dialog closes.
            input.setEnabled(false);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(text("正在验证…", "Проверяем…"));

            Request request = new Request.Builder()
                    .url(candidate.translateUrl())
                    .header("Authorization", "Bearer " + candidate.token)
                    .post(RequestBody.create("{}", MediaType.get("application/json; charset=utf-8")))
                    .build();
            pending = client.newCall(request);
            // OkHttp runs these callbacks off the main thread, so every view change is posted with
            // runOnUiThread.
            pending.enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException exception) {
                    activity.runOnUiThread(() -> retry(text(
                            "连接失败，请检查网络后重试。",
                            "Нет соединения. Проверьте интернет и повторите.")));
                }

                // A 401 gives the wrong-key text and a 429 the busy text. A 400 body of
                // {"error":{"code":"INVALID_INPUT"}} sets verified. A 200, a 500, or a 400 with
                // any other code stays unverified with the generic text.
                @Override public void onResponse(Call call, Response response) {
                    String retryMessage = text(
                            "服务校验未通过，请稍后重试。",
                            "Не удалось проверить ключ. Попробуйте позже.");
                    boolean verified = false;
                    // The resource statement closes the response on every branch, including when
                    // parsing throws.
                    try (response) {
                        if (response.code() == 401 || response.code() == 403) {
                            retryMessage = text("测试口令不正确，请重新粘贴。", "Неверный ключ. Вставьте его ещё раз.");
                        } else if (response.code() == 429) {
                            retryMessage = text("服务暂时繁忙，请稍后重试。", "Сервис занят. Попробуйте позже.");
                        } else if (response.code() == 400 && response.body() != null) {
                            // WHY: an INVALID_INPUT rejection of the empty body means the
                            // token passed authorization; any other outcome never saves.
                            String body = readBounded(response.body().charStream());
                            JSONObject error = new JSONObject(body).optJSONObject("error");
                            verified = error != null && "INVALID_INPUT".equals(error.optString("code"));
                        }
                    } catch (Exception verifyFailure) {
                        // An unreadable or malformed body leaves the key unverified.
                    }
                    // Copied into effectively final locals so the UI-thread lambda can capture
                    // them.
                    boolean accepted = verified;
                    String failureMessage = retryMessage;
                    activity.runOnUiThread(() -> {
                        // If the activity has gone or the prompt closed meanwhile, it tears down
                        // without calling the listener.
                        if (!alive()) { dispose(); return; }
                        pending = null;
                        if (!accepted) { retry(failureMessage); return; }
                        try {
                            // The key is saved before the dialog closes. If saving fails, the
                            // dialog stays open with its message so the user can press Connect
                            // again.
                            store.setKey(candidate.token);
                        } catch (Exception saveFailure) {
                            retry(text("口令已验证，但保存失败，请重试。", "Ключ верный, но его не удалось сохранить. Повторите попытку."));
                            return;
                        }
                        // closed is set before dismiss so the dismiss listener does not treat this
                        // exit as a cancel.
                        closed = true;
                        input.setText("");
                        dialog.dismiss();
                        release();
                        listener.onReady(candidate);
                    });
                }
            });
        }

        /**
         * Clears pending and restores the enabled button label; if the prompt is no longer alive
         * it disposes instead.
         */
        private void retry(String message) {
            if (!alive()) { dispose(); return; }
            pending = null;
            issue.setText(message);
            input.setEnabled(true);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(text("连接", "Подключить"));
        }

        private boolean alive() {
            return !closed && !activity.isFinishing() && !activity.isDestroyed();
        }

        /**
         * Fires onCancel only on the first exit; dispose afterwards makes repeats no-ops.
         */
        private void cancel() {
            if (closed) return;
            dispose();
            listener.onCancel();
        }

        /**
         * This path is idempotent through closed and clears the field before dismissing, so the
         * key text does not linger in the view.
         */
        private void dispose() {
            if (closed) return;
            closed = true;
            if (input != null) input.setText("");
            if (dialog != null) dialog.dismiss();
            release();
        }

        private void release() {
            if (registered) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                registered = false;
            }
            // pending is cleared before being handed to NetworkCleanup, so verify never sees a
            // stale call.
            Call call = pending;
            pending = null;
            NetworkCleanup.close(client, call);
        }

        private int dp(int value) {
            // Converts dp to pixels; at density 2.75, dp(24) is round(66.0) = 66.
            return Math.round(value * activity.getResources().getDisplayMetrics().density);
        }

        /**
         * Reads at most 2048 chars. With 1920 already read and 256 more returned, 2176 > 2048
         * throws; onResponse catches that and leaves the key unverified.
         */
        private static String readBounded(Reader reader) throws IOException {
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[256];
            while (true) {
                int count = reader.read(buffer);
                if (count == -1) return builder.toString();
                if (builder.length() + count > 2048) {
                    throw new IOException("Activation response too large");
                }
                builder.append(buffer, 0, count);
            }
        }

        @Override public void onActivityCreated(Activity owner, Bundle state) {}
        @Override public void onActivityStarted(Activity owner) {}
        @Override public void onActivityResumed(Activity owner) {}
        @Override public void onActivityPaused(Activity owner) {}
        @Override public void onActivityStopped(Activity owner) {}
        @Override public void onActivitySaveInstanceState(Activity owner, Bundle state) {}
        @Override public void onActivityDestroyed(Activity owner) {
            // Destruction of other activities in the app is ignored; only the owner ends the
            // prompt.
            if (owner == activity) dispose();
        }
    }
}
