/*
 * Runs a conversation-assistant dialog and a live caption share for a host screen. Each assistant
 * mode snapshots conversation entries from the Host, posts them to the conversation-assist
 * endpoint, checks the JSON reply against what was sent, and renders the answer with tappable
 * source quotes. Live sharing creates a remote share, then keeps two loops on the main Handler:
 * publishing entries and polling the viewer count. Shared counters invalidate callbacks that
 * arrive after the user has moved on: generation for dialogs and liveEpoch for shares. Call
 * setConfig before open; close ends everything.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds at most one dialog at a time in the dialog field. Every network result is posted to the
 * main looper, so all fields are read and written on the UI thread except PendingGate, which is
 * synchronized.
 */
final class ConversationContextPanel implements AutoCloseable {
    /**
     * Source of conversation data and the receiver of navigation and share actions; the panel
     * queries it at open time and again each time a request is sent.
     */
    interface Host {
        long revision();

        String sessionId();

        String language();

        boolean hasSelection();

        boolean allowPaidAction();

        List<ConversationContextEntry> snapshot(boolean selected);

        /**
         * Merges the whole and the selected snapshots, keeping only the given ids. A LinkedHashMap
         * keeps the position of an id's first insertion, while a later put with the same id
         * replaces the value. For example, with ids {a,b}, whole snapshot [a,b] and selected [b'],
         * the result is [a,b'].
         */
        default List<ConversationContextEntry> snapshotByIds(
                java.util.Set<String> ids) {
            LinkedHashMap<String, ConversationContextEntry> selected =
                    new LinkedHashMap<>();
            for (ConversationContextEntry entry : snapshot(false)) {
                if (ids.contains(entry.id)) selected.put(entry.id, entry);
            }
            for (ConversationContextEntry entry : snapshot(true)) {
                if (ids.contains(entry.id)) selected.put(entry.id, entry);
            }
            return new ArrayList<>(selected.values());
        }

        /**
         * Defaults the scope to the session id; the static contextScope(Host) below also falls
         * back to the session id when this returns null or empty.
         */
        default String contextScope() {
            return sessionId();
        }

        void showEvidence(String entryId);

        void shareLive(String url);
    }

    private final Activity activity;
    private final Host host;
    /**
     * OkHttp callbacks run on its own threads and are re-posted here, so every Reply method,
     * heartbeat and viewerPulse runs on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A connect timeout of 8 s, a read timeout of 25 s, and 30 s for the whole call, including the
     * response body.
     */
    private final OkHttpClient calls = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .build();
    /**
     * Lets at most one assist request be in flight; a request owns the gate by object identity,
     * and only that owner can release it.
     */
    private final PendingGate requestGate = new PendingGate();
    private CloudEndpointConfig config;
    private AssistThread thread;
    private Dialog dialog;
    private Call pending;
    private boolean closed;
    /**
     * Incremented by open and by hide; a panel's callbacks compare their captured value to this so
     * results from an older panel are dropped.
     */
    private long generation;
    /**
     * An empty liveId means no share is active; liveShareActive requires both liveId and watchUrl
     * to be set.
     */
    private String liveId = "";
    private String liveSession = "";
    private String publishToken = "";
    private String watchUrl = "";
    /**
     * Kept as fields so removeCallbacks can cancel exactly these scheduled runs before
     * rescheduling, leaving at most one pending of each.
     */
    private final Runnable viewerPulse = this::pollViewerCount;
    private final Runnable heartbeat = this::publish;
    private final CaptionLiveSnapshot liveSnapshot =
            new CaptionLiveSnapshot();
    /**
     * liveRevision starts at Long.MIN_VALUE so that the first publish is never treated as
     * unchanged.
     */
    private long liveEpoch, liveStartedAt, liveSequence, liveRevision =
            Long.MIN_VALUE, lastPublishAt;
    private int liveViewers;
    private ViewerCountListener viewerCountListener;

    interface ViewerCountListener {
        void changed(int count);
    }

    /**
     * Reports the current count at once, so a newly attached listener does not wait for the next
     * poll.
     */
    void setViewerCountListener(ViewerCountListener listener) {
        viewerCountListener = listener;
        if (listener != null) listener.changed(liveViewers);
    }

    int liveViewerCount() {
        return liveViewers;
    }

    /**
     * Clamps negative server counts to 0, notifies the listener, and refreshes the status text
     * only while a share is active and the live dialog is showing.
     */
    private void setViewerCount(int count) {
        liveViewers = Math.max(0, count);
        if (viewerCountListener != null) {
            viewerCountListener.changed(liveViewers);
        }
        if (liveStatus != null && !liveId.isEmpty()) {
            liveStatus.setText(sharingLabel());
        }
    }

    private String sharingLabel() {
        return tr("正在分享 · ", "Трансляция · ")
                + tr("观看人数：", "Зрители: ") + liveViewers;
    }
    /**
     * Reuses the follow-up history only when session, scope and config all match, with config
     * compared by identity; otherwise it starts a fresh, empty thread and drops the old turns.
     */
    private AssistThread threadFor(String session, String scope,
            CloudEndpointConfig endpoint) {
        if (thread == null || !thread.owns(session, scope, endpoint)) {
            thread = new AssistThread(session, scope, endpoint);
        }
        return thread;
    }

    private boolean liveBusy;
    private boolean livePublishPending;
    private TextView liveStatus;
    private Button liveEnd;
    private Call viewerCountCall;

    ConversationContextPanel(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
    }

    /**
     * Compared by identity, so a new config object ends the live share, closes the dialog and
     * discards history, even if its contents are equal.
     */
    void setConfig(CloudEndpointConfig value) {
        if (config == value) return;
        stopLive();
        hide();
        thread = null;
        config = value;
    }

    private boolean russian() {
        return "ru".equals(host.language());
    }

    private String tr(String zh, String ru) {
        return russian() ? ru : zh;
    }

    private int dp(float value) {
        return PreviewDialogStyle.dp(activity, value);
    }

    /**
     * Used everywhere a scope is compared, so a null or empty host scope is treated as the session
     * id.
     */
    static String contextScope(Host host) {
        String scope = host.contextScope();
        return scope == null || scope.isEmpty() ? host.sessionId() : scope;
    }

    /**
     * Builds a fresh dialog for one mode. The checks run in order: closed or finishing, live,
     * login, explain without a selection, then the paid-action permission. Only after all of them
     * pass is the old panel hidden and a new generation taken.
     */
    void open(String requestedMode) {
        if (closed || activity.isFinishing()) return;
        // Live mode skips the paid-action check and does its own login check in openLive.
        if ("live".equals(requestedMode)) {
            openLive();
            return;
        }
        if (config == null) {
            AppNotice.show(activity, tr("请先登录", "Сначала войдите в аккаунт"));
            return;
        }
        if ("explain".equals(requestedMode) && !host.hasSelection()) {
            hide();
            AppNotice.show(activity,
                    tr("先点选一段对话，再点“没听懂”，我会帮你解释。",
                            "Сначала выберите реплику, затем нажмите «Объяснить»."));
            return;
        }
        // Returns without any notice here when the host refuses the paid action.
        if (!host.allowPaidAction()) return;

        final String openingMode = requestedMode;
        // Follow-up is sent to the server as mode "question" but keeps the thread history. The
        // question flag is true for both question and follow-up, which drives the input field and
        // the non-empty text rule.
        final boolean followUp = "followup".equals(requestedMode);
        final boolean reply = "reply".equals(requestedMode);
        final boolean question = "question".equals(requestedMode) || followUp;
        final String submitMode = followUp ? "question" : requestedMode;
        hide();
        // hide() has already incremented generation, and this increments it again; the captured
        // value ties every callback below to this panel.
        final long ownerGeneration = ++generation;
        final String ownerSession = host.sessionId();
        final CloudEndpointConfig ownerConfig = config;
        final long now = System.currentTimeMillis();
        List<ConversationContextEntry> selectedSnapshot =
                host.snapshot(true);
        List<ConversationContextEntry> allSnapshot = host.snapshot(false);
        // Explain analyses only the selected entries with a window of 0, which means no time
        // filter. The other modes reaching this point use 600000 ms, ten minutes of the whole
        // conversation.
        final boolean explain = "explain".equals(requestedMode)
                && host.hasSelection();
        final long window = explain ? 0L
                : "explain".equals(requestedMode)
                ? 120_000L : 600_000L;
        // This first bounded list only decides the empty-state text and whether to submit at once;
        // the entries actually sent are captured again at submit time.
        List<ConversationContextEntry> initial = bounded(
                explain ? selectedSnapshot : allSnapshot, now, window);
        // Records the session, the scope and, for explain, the selected ids, so each later capture
        // can detect that the conversation or the selection has changed.
        final SnapshotState snapshotState =
                new SnapshotState(host, explain, selectedSnapshot, initial);
        AssistThread modeThread = threadFor(ownerSession,
                contextScope(host), ownerConfig);

        LinearLayout root = column();
        root.setPadding(dp(18), dp(14), dp(18), dp(16));
        final Dialog panel = PreviewDialogStyle.createTall(activity, root);
        dialog = panel;
        // Clears state only if this panel is still the current one. hide() nulls dialog before
        // dismissing, so a dismissal it causes, or one of an older panel, does not cancel a newer
        // request.
        panel.setOnDismissListener(value -> {
            if (dialog == panel) {
                dialog = null;
                cancelPending();
            }
        });
        String title = "explain".equals(requestedMode)
                ? tr("没听懂这段", "Объяснить фрагмент")
                : "actions".equals(requestedMode)
                ? tr("要我干什么", "Что от меня требуется?")
                : reply ? tr("帮我回答", "Помоги ответить")
                : followUp ? tr("连续追问", "Диалог об этом разговоре")
                : tr("问这段对话", "Спросить об этом разговоре");
        root.addView(PreviewDialogStyle.header(activity, title, panel::dismiss));
        root.addView(text(explain
                ? tr("正在分析所选对话；想换内容，请关闭后重新点选。",
                        "Анализ выбранной реплики. Для другой реплики закройте окно и выберите её.")
                : "explain".equals(requestedMode)
                ? tr("最近 2 分钟 · 继续收音中", "Последние 2 минуты · запись продолжается")
                : tr("最近 10 分钟 · 继续收音中", "Последние 10 минут · запись продолжается"),
                12, 0xff626262), space(-1, -2, 7));
        // Question also covers follow-up, so the mode grid appears for question, actions,
        // follow-up and reply, and not for explain.
        if (question || reply || "actions".equals(requestedMode)) {
            navigation(root, requestedMode);
        }

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        LinearLayout answers = column();
        answers.setPadding(0, dp(14), 0, dp(10));
        scroll.addView(answers);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // Follow-up and reply show the earlier turns of the matching thread above the new answer.
        if (followUp || reply) {
            for (AssistTurn oldTurn : modeThread.snapshot()) {
                renderTurn(answers, oldTurn, panel);
            }
        }
        if (initial.isEmpty()) {
            answers.addView(text(tr("还没有听到可解释的内容，先说几句话吧",
                    "Пока нет реплик для объяснения. Сначала немного поговорите."),
                    15, 0xff626262));
        } else if (question && (!followUp || modeThread.snapshot().isEmpty())) {
            bubble(answers, tr(followUp
                    ? "可以接着问上一条回答，我会同时核对最新原话。"
                    : "我会结合刚才的原话和译文回答，你想了解什么？",
                    followUp
                    ? "Продолжайте предыдущий вопрос. Я сверю ответ с новыми репликами."
                    : "Я отвечу по исходным репликам и переводу. Что хотите узнать?"), false);
        } else if (reply) {
            bubble(answers, tr("告诉我你想怎么回应，也可留空，先给你一个不替你做决定的回复。",
                    "Напишите, как хотите ответить, или оставьте поле пустым — я предложу нейтральный ответ."), false);
        }

        final EditText input = new EditText(activity);
        input.setTextSize(15);
        input.setMinLines(2);
        input.setMaxLines(4);
        input.setPadding(dp(12), dp(10), dp(12), dp(10));
        input.setBackground(PreviewDialogStyle.round(activity, 0xfff5f5f5, 15));
        input.setHint(tr(reply
                ? "想同意、婉拒，还是先问清楚？可不填"
                : followUp ? "接着问，或让我换个说法" : "你想了解这段对话的什么？",
                reply
                ? "Согласиться, отказать или уточнить? Можно не заполнять"
                : followUp ? "Задайте уточнение или попросите перефразировать"
                : "Что вы хотите узнать об этом разговоре?"));
        // The input is only attached in question and reply modes; in the other modes
        // customQuestion stays empty.
        if (question || reply) root.addView(input, space(-1, -2, 8));

        final Button submit = button(reply
                ? tr("帮我回答", "Помоги ответить")
                : followUp ? tr("继续追问", "Продолжить")
                : question ? tr("问一下AI", "Спросить ИИ")
                : tr("重新分析", "Повторить анализ"), true);
        submit.setTag("conversation-assist-submit");
        root.addView(submit, space(-1, dp(42), 7));

        // Used when the captured context no longer matches the host. It turns the submit button
        // into a reopen of the same requested mode instead of letting a retry send mismatched
        // data.
        Runnable staleExit = () -> {
            bubble(answers, tr("对话或所选原话已变化，请重新打开分析",
                    "Разговор или выбранные реплики изменились. Откройте анализ заново."), false);
            submit.setEnabled(true);
            submit.setText(tr("重新打开", "Открыть заново"));
            submit.setOnClickListener(value -> open(openingMode));
        };

        // Sends one request. It gates on busy state and ownership, validates the text, captures
        // fresh context, re-checks ownership, takes the gate, and draws the pending UI. The same
        // ownership and gate checks are repeated in every callback before the UI is touched.
        Runnable submitRequest = () -> {
            if (requestGate.busy()
                    || !owns(panel, ownerGeneration, ownerSession)
                    || config != ownerConfig) return;
            final String customQuestion = question || reply
                    ? input.getText().toString().trim() : "";
            // Question modes need text; reply may be empty and then shows a default visible
            // question.
            if (question && customQuestion.isEmpty()) return;
            // Counts code points, so a surrogate pair counts once: 1500 emoji pass, 1501 do not.
            if (customQuestion.codePointCount(0, customQuestion.length())
                    > 1500) {
                AppNotice.show(activity, tr("问题太长，请缩短",
                        "Сократите вопрос"));
                return;
            }
            final CapturedContext askedContext;
            // capture throws IllegalStateException when the session, scope or selection has
            // changed, and returns null when the window holds no entries.
            try {
                askedContext = snapshotState.capture(host,
                        System.currentTimeMillis(), window);
            } catch (IllegalStateException stale) {
                staleExit.run();
                return;
            }
            if (askedContext == null) {
                AppNotice.show(activity, tr("还没有可分析的原话，继续说几句后再点",
                        "Пока нет реплик для анализа. Поговорите ещё и повторите."));
                return;
            }
            // Checked again because capture called back into the host, which may have changed the
            // session.
            if (!owns(panel, ownerGeneration, ownerSession)
                    || config != ownerConfig) return;
            // The thread is keyed by the captured session and scope, so the history that is sent
            // belongs to the context being sent.
            final AssistThread requestThread =
                    threadFor(askedContext.session, askedContext.scope,
                    ownerConfig);
            // A fresh object per request; cancelPending clears the gate, so callbacks of a
            // cancelled request fail release and return early.
            final Object requestOwner = new Object();
            if (!requestGate.acquire(requestOwner)) return;
            final String visibleQuestion = customQuestion.isEmpty() && reply
                    ? tr("帮我回答这段对话", "Помоги ответить на этот разговор")
                    : customQuestion;
            // Redraws from scratch: history for follow-up and reply, then the question, a spinner
            // and a status line.
            answers.removeAllViews();
            if (followUp || reply) {
                for (AssistTurn oldTurn : requestThread.snapshot()) {
                    renderTurn(answers, oldTurn, panel);
                }
            }
            if (!visibleQuestion.isEmpty()) bubble(answers, visibleQuestion, true);
            ProgressBar progress = new ProgressBar(activity);
            progress.setIndeterminateTintList(
                    ColorStateList.valueOf(0xff555555));
            answers.addView(progress, new LinearLayout.LayoutParams(
                    dp(28), dp(28)));
            TextView status = text(reply
                    ? tr("正在整理中俄双语回复…",
                            "Готовлю ответ на китайском и русском…")
                    : tr("正在结合双方原话整理…",
                            "Анализирую исходные реплики…"), 13, 0xff626262);
            answers.addView(status);
            submit.setEnabled(false);

            try {
                // The request carries the captured revision and session, which the reply must echo
                // back to be accepted.
                JSONArray turns = json(askedContext.entries);
                JSONObject request = new JSONObject()
                        .put("version", 1)
                        .put("sessionId", askedContext.session)
                        .put("contextRevision", askedContext.revision)
                        .put("mode", submitMode)
                        .put("language", host.language())
                        .put("question", customQuestion)
                        .put("capturedAt", askedContext.capturedAt)
                        .put("windowMs", window)
                        .put("entries", turns);
                // History goes only with follow-up and reply, matching where the turns are
                // replayed on screen.
                if (followUp || reply) {
                    request.put("history", requestThread.json());
                }
                pending = request("/v1/conversation-assist", request,
                        new Reply() {
                    @Override
                    public void success(JSONObject object) {
                        // A false result means the gate was cleared by hide or cancel, or is held
                        // by another request; the response is dropped without touching the UI.
                        if (!requestGate.release(requestOwner)) return;
                        pending = null;
                        if (!owns(panel, ownerGeneration, ownerSession)
                                || config != ownerConfig) return;
                        answers.removeView(progress);
                        answers.removeView(status);
                        submit.setEnabled(true);
                        // If the host session or scope moved during the call, the answer is
                        // discarded and the reopen path is offered.
                        if (!askedContext.owns(host)) {
                            staleExit.run();
                            return;
                        }
                        try {
                            // A reply for a different session or revision is rejected by the same
                            // catch that handles malformed JSON, showing the retry bubble.
                            if (!askedContext.session.equals(
                                    object.getString("sessionId"))
                                    || askedContext.revision
                                    != object.getLong("contextRevision")) {
                                throw new JSONException("scope");
                            }
                            AssistTurn turn = readTurn(visibleQuestion,
                                    object, askedContext, reply);
                            renderTurnAnswer(answers, turn, panel);
                            // Only question, follow-up and reply turns enter the history; actions
                            // and explain results do not. Follow-up and reply clear the input
                            // afterwards, while plain question keeps the text.
                            if (question || reply) {
                                requestThread.add(turn);
                                if (followUp || reply) {
                                    input.setText("");
                                }
                            }
                            // Posted so the scroll runs after the new views are laid out.
                            scroll.post(() -> scroll.fullScroll(ScrollView.FOCUS_DOWN));
                        } catch (Exception e) {
                            bubble(answers, tr("这次没有得到可核对的回答，请重试",
                                    "Не удалось получить проверяемый ответ. Попробуйте ещё раз."), false);
                        }
                    }

                    @Override
                    public void failure(int code) {
                        if (!requestGate.release(requestOwner)) return;
                        pending = null;
                        if (!owns(panel, ownerGeneration, ownerSession)
                                || config != ownerConfig) return;
                        answers.removeView(progress);
                        answers.removeView(status);
                        submit.setEnabled(true);
                        if (!askedContext.owns(host)) {
                            staleExit.run();
                            return;
                        }
                        bubble(answers, error(code), false);
                    }
                });
            } catch (Exception e) {
                if (!requestGate.release(requestOwner)) return;
                pending = null;
                if (!owns(panel, ownerGeneration, ownerSession)
                        || config != ownerConfig) return;
                answers.removeView(progress);
                answers.removeView(status);
                submit.setEnabled(true);
                bubble(answers, error(0), false);
            }
        };
        submit.setOnClickListener(value -> submitRequest.run());

        // The dialog is shown before tallBody sizes its body. Explain and actions with at least
        // one entry submit immediately, without a tap.
        PreviewDialogStyle.showTall(panel);
        PreviewDialogStyle.tallBody(panel, root);
        if (!question && !reply && !initial.isEmpty()) {
            submitRequest.run();
        }
    }

    /**
     * Lays four mode buttons in a 2×2 grid where index = row*2 + column; for example, row 1 and
     * column 0 give index 2, follow-up. The active mode's button is primary, and tapping it does
     * nothing.
     */
    private void navigation(LinearLayout root, String active) {
        String[] modes = {"question", "actions", "followup", "reply"};
        String[] labels = {tr("问AI", "Вопрос"), tr("提取待办", "Задачи"),
                tr("连续追问", "Диалог"), tr("帮我回答", "Помоги ответить")};
        for (int row = 0; row < 2; row++) {
            LinearLayout line = new LinearLayout(activity);
            line.setOrientation(LinearLayout.HORIZONTAL);
            for (int column = 0; column < 2; column++) {
                int index = row * 2 + column;
                String mode = modes[index];
                Button button = button(labels[index], mode.equals(active));
                button.setTextSize(12);
                button.setMinimumHeight(dp(36));
                button.setPadding(dp(7), dp(4), dp(7), dp(4));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0, dp(38), 1);
                if (column == 1) params.leftMargin = dp(7);
                line.addView(button, params);
                button.setOnClickListener(value -> {
                    if (!mode.equals(active)) open(mode);
                });
            }
            root.addView(line, space(-1, -2, 6));
        }
    }

    /**
     * Validates and converts a reply. The answer must be 1–16000 chars. In reply mode, both
     * trimmed zh and ru must be 1–2400 chars. Any failure throws, so the whole turn is rejected.
     */
    private AssistTurn readTurn(String question, JSONObject object,
            CapturedContext context, boolean reply) throws Exception {
        String answer = object.getString("answer");
        if (answer.isEmpty() || answer.length() > 16_000) {
            throw new JSONException("size");
        }
        String replyZh = "";
        String replyRu = "";
        if (reply) {
            JSONObject pair = object.getJSONObject("reply");
            replyZh = pair.getString("zh").trim();
            replyRu = pair.getString("ru").trim();
            if (replyZh.isEmpty() || replyRu.isEmpty()
                    || replyZh.length() > 2400 || replyRu.length() > 2400) {
                throw new JSONException("reply");
            }
        }
        // Evidence may only point at entries that were sent with this request.
        Map<String, ConversationContextEntry> byId = new LinkedHashMap<>();
        for (ConversationContextEntry entry : context.entries) {
            byId.put(entry.id, entry);
        }
        // Only quotes that literally occur in the referenced entry are kept.
        ArrayList<Evidence> evidence = new ArrayList<>();
        JSONArray evidenceItems = object.optJSONArray("evidence");
        if (evidenceItems != null) {
            // At most the first 8 items are read; an item that is not a JSON object throws and
            // rejects the turn.
            for (int i = 0; i < Math.min(8, evidenceItems.length()); i++) {
                JSONObject item = evidenceItems.getJSONObject(i);
                String entryId = item.getString("entryId");
                String quote = item.getString("quote");
                ConversationContextEntry entry = byId.get(entryId);
                if (entry != null && !quote.isEmpty()
                        && entry.original.contains(quote)) {
                    evidence.add(new Evidence(entryId, quote, entry.at));
                }
            }
        }
        ArrayList<String> actions = new ArrayList<>();
        JSONArray actionItems = object.optJSONArray("actions");
        if (actionItems != null) {
            // At most the first 8 actions are read. Numbering uses the item's index, so skipped
            // empty tasks leave gaps: if item 2 has no task, the lines read "1." and "3.".
            for (int i = 0; i < Math.min(8, actionItems.length()); i++) {
                JSONObject item = actionItems.getJSONObject(i);
                String task = item.optString("task");
                String owner = item.optString("owner");
                String deadline = item.optString("deadline");
                if (!task.isEmpty()) {
                    String line = (i + 1) + ". " + task;
                    if (!owner.isEmpty()) {
                        line = line + "\n" + tr("谁来做：", "Кто: ") + owner;
                    }
                    if (!deadline.isEmpty()) {
                        line = line + "\n" + tr("时间：", "Срок: ") + deadline;
                    }
                    actions.add(line);
                }
            }
        }
        return new AssistTurn(question, answer, replyZh, replyRu, evidence, actions);
    }

    // Keeps the newest entries, at most 60 and 24000 characters; a window of 0 disables the time filter.
    static List<ConversationContextEntry> bounded(
            List<ConversationContextEntry> source, long now, long window) {
        ArrayList<ConversationContextEntry> out = new ArrayList<>();
        int bytes = 0;
        for (int i = source.size() - 1; i >= 0 && out.size() < 60; i--) {
            ConversationContextEntry entry = source.get(i);
            if (window > 0 && entry.at < now - window) continue;
            bytes += entry.original.length() + entry.translation.length();
            if (bytes > 24_000) break;
            out.add(0, entry);
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * Serialises each entry with its own json(), in list order.
     */
    private JSONArray json(List<ConversationContextEntry> entries) throws Exception {
        JSONArray values = new JSONArray();
        for (ConversationContextEntry entry : entries) {
            values.put(entry.json());
        }
        return values;
    }

    /**
     * Reads config at call time and throws IOException when it is null. Outcomes reach reply on
     * the main thread: network failure gives 0, a non-2xx response gives its status code, and an
     * oversized or unparsable body gives 502. The returned Call can be cancelled; cancellation
     * arrives as failure(0).
     */
    private Call request(String path, JSONObject data, Reply reply) throws Exception {
        CloudEndpointConfig value = config;
        if (value == null) throw new IOException();
        Request request = new Request.Builder()
                .url(value.baseUrl + path)
                .header("Authorization", "Bearer " + value.token)
                .header("Accept", "application/json")
                .post(RequestBody.create(data.toString(),
                        MediaType.get("application/json; charset=utf-8")))
                .build();
        Call call = AccountRequestHeaders.newCall(calls, request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException fault) {
                main.post(() -> reply.failure(0));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response result = response) {
                    if (!result.isSuccessful()) {
                        int code = result.code();
                        main.post(() -> reply.failure(code));
                        return;
                    }
                    ResponseBody body = result.body();
                    // request(n) returns true when at least n bytes can be buffered. This check
                    // therefore catches bodies over 192 KiB even when contentLength is -1
                    // (unknown).
                    if (body == null || body.contentLength() > 192 * 1024
                            || body.source().request(192 * 1024 + 1L)) {
                        throw new IOException();
                    }
                    JSONObject object = new JSONObject(body.string());
                    main.post(() -> reply.success(object));
                } catch (Exception e) {
                    main.post(() -> reply.failure(502));
                }
            }
        });
        return call;
    }

    private interface Reply {
        void success(JSONObject object);
        void failure(int code);
    }

    /**
     * Maps 402 to a balance message and 429 to a busy message; every other code, including 0, gets
     * the generic retry text.
     */
    private String error(int code) {
        return tr(code == 402 ? "翻译额度不足，关闭此页后点大翻译头像充值"
                : code == 429 ? "正在处理其他请求，请稍后再试"
                : "暂时没能完成，收音仍在继续，请重试",
                code == 402 ? "Недостаточно единиц. Закройте окно и пополните баланс через аватар."
                : code == 429 ? "Обрабатывается другой запрос. Повторите позже."
                : "Не удалось завершить запрос. Запись продолжается. Повторите попытку.");
    }

    /**
     * Follow-up history for one session, scope and config. It keeps at most 6 turns, and the
     * questions plus historyAnswer texts stay within 8000 chars.
     */
    static final class AssistThread {
        final String session;
        final String scope;
        final CloudEndpointConfig owner;
        private final ArrayList<AssistTurn> turns = new ArrayList<>();

        AssistThread(String session, String scope, CloudEndpointConfig owner) {
            this.session = session;
            this.scope = scope;
            this.owner = owner;
        }

        /**
         * Config is compared by identity, matching setConfig's identity check.
         */
        boolean owns(String session, String scope, CloudEndpointConfig owner) {
            return this.session.equals(session)
                    && this.scope.equals(scope) && this.owner == owner;
        }

        void add(AssistTurn turn) {
            turns.add(turn);
            // Drops the oldest turns first: adding a 7th turn removes the 1st, and further turns
            // are removed while the total exceeds 8000 chars.
            while (turns.size() > 6 || historyChars() > 8_000) {
                turns.remove(0);
            }
        }

        private int historyChars() {
            int total = 0;
            for (AssistTurn turn : turns) {
                total += turn.question.length() + turn.historyAnswer().length();
            }
            return total;
        }

        /**
         * Returns a copy, so rendering is unaffected by later add calls.
         */
        List<AssistTurn> snapshot() {
            return Collections.unmodifiableList(new ArrayList<>(turns));
        }

        JSONArray json() throws Exception {
            JSONArray out = new JSONArray();
            for (AssistTurn turn : turns) {
                out.put(new JSONObject()
                        .put("question", turn.question)
                        .put("answer", turn.historyAnswer()));
            }
            return out;
        }
    }

    /**
     * Fixes what a panel may analyse. The session is fixed, and for explain the exact selected ids
     * are fixed. The scope is fixed too, except in one case: when a non-explain panel opened with
     * no entries and the scope equalled the session, the scope stays unbound until the first
     * capture that returns entries.
     */
    static final class SnapshotState {
        final String session;
        private String scope;
        final java.util.Set<String> selectedIds;
        private boolean unbound;

        SnapshotState(Host host, boolean selected,
                List<ConversationContextEntry> selectedEntries,
                List<ConversationContextEntry> wholeEntries) {
            session = host.sessionId();
            scope = contextScope(host);
            LinkedHashSet<String> ids = new LinkedHashSet<>();
            if (selected) {
                for (ConversationContextEntry entry : selectedEntries) {
                    ids.add(entry.id);
                }
            }
            selectedIds = selected
                    ? Collections.unmodifiableSet(ids) : null;
            // Unbound lets a panel opened before any speech adopt the scope the host reports once
            // entries appear, instead of failing the scope check.
            unbound = !selected && wholeEntries.isEmpty()
                    && scope.equals(session);
        }

        /**
         * Checks session and scope, reads entries, bounds them, reads the revision, then re-checks
         * session and scope to catch a change made while reading. An empty result returns null and
         * leaves an unbound scope unbound.
         */
        CapturedContext capture(Host host, long now, long window) {
            String currentScope = contextScope(host);
            if (!session.equals(host.sessionId())
                    || !unbound && !scope.equals(currentScope)) {
                throw new IllegalStateException("CONTEXT_CHANGED");
            }
            List<ConversationContextEntry> source = selectedIds == null
                    ? host.snapshot(false)
                    : host.snapshotByIds(selectedIds);
            if (selectedIds != null) {
                LinkedHashMap<String, ConversationContextEntry> chosen =
                        new LinkedHashMap<>();
                for (ConversationContextEntry entry : source) {
                    if (selectedIds.contains(entry.id)) {
                        chosen.put(entry.id, entry);
                    }
                }
                // Every selected id must still be present; one removed entry, or an empty
                // selection, ends the capture.
                if (chosen.size() != selectedIds.size()
                        || selectedIds.isEmpty()) {
                    throw new IllegalStateException("SELECTION_CHANGED");
                }
                ArrayList<ConversationContextEntry> ordered =
                        new ArrayList<>();
                // Reorders the entries by selection order, which is the order of the selected
                // snapshot at open time.
                for (String id : selectedIds) {
                    ordered.add(chosen.get(id));
                }
                source = ordered;
            }
            List<ConversationContextEntry> contextEntries =
                    ConversationContextPanel.bounded(source, now, window);
            long revision = host.revision();
            if (!session.equals(host.sessionId())
                    || !currentScope.equals(contextScope(host))) {
                throw new IllegalStateException("CONTEXT_CHANGED");
            }
            if (contextEntries.isEmpty()) return null;
            if (unbound) {
                scope = currentScope;
                unbound = false;
            }
            return new CapturedContext(session, currentScope, now,
                    revision, contextEntries);
        }
    }

    /**
     * One question/answer exchange as shown on screen; the evidence and actions lists are copied
     * and unmodifiable.
     */
    static final class AssistTurn {
        final String question;
        final String answer;
        final String replyZh;
        final String replyRu;
        final List<Evidence> evidence;
        final List<String> actions;

        AssistTurn(String question, String answer, String replyZh,
                String replyRu, List<Evidence> evidence, List<String> actions) {
            this.question = question;
            this.answer = answer;
            this.replyZh = replyZh;
            this.replyRu = replyRu;
            this.evidence = Collections.unmodifiableList(
                    new ArrayList<>(evidence));
            this.actions = Collections.unmodifiableList(
                    new ArrayList<>(actions));
        }

        /**
         * Joins the answer, the action lines and the bilingual reply into the text sent back as
         * history. The result is capped at 6000 chars; if char 5999 is a high surrogate, the cut
         * moves to 5999, so a pair is not split.
         */
        String historyAnswer() {
            StringBuilder text = new StringBuilder(answer);
            for (String action : actions) text.append('\n').append(action);
            if (!replyZh.isEmpty()) {
                text.append("\n中文：").append(replyZh)
                        .append("\nРусский: ").append(replyRu);
            }
            int maximum = 6_000;
            String result = text.toString();
            if (result.length() <= maximum) return result;
            int safe = Character.isHighSurrogate(
                    result.charAt(maximum - 1)) ? maximum - 1 : maximum;
            return result.substring(0, safe);
        }
    }

    /**
     * Immutable result of one capture; its session and revision are what the reply must echo.
     */
    static final class CapturedContext {
        final String session;
        final String scope;
        final long capturedAt;
        final long revision;
        final List<ConversationContextEntry> entries;

        CapturedContext(String session, String scope, long capturedAt,
                long revision, List<ConversationContextEntry> entries) {
            this.session = session;
            this.scope = scope;
            this.capturedAt = capturedAt;
            this.revision = revision;
            this.entries = entries;
        }

        /**
         * True while the host still reports the captured session and scope; the revision is not
         * compared here.
         */
        boolean owns(Host host) {
            return session.equals(host.sessionId())
                    && scope.equals(contextScope(host));
        }
    }

    /**
     * Single-slot lock keyed by owner identity. clear empties it unconditionally, so a later
     * release by the old owner returns false.
     */
    static final class PendingGate {
        private Object current;

        synchronized boolean acquire(Object owner) {
            if (current != null) return false;
            current = owner;
            return true;
        }

        synchronized boolean release(Object owner) {
            if (current != owner) return false;
            current = null;
            return true;
        }

        synchronized boolean busy() {
            return current != null;
        }

        synchronized void clear() {
            current = null;
        }
    }

    /**
     * A verified quote from one sent entry, with that entry's time for display.
     */
    static final class Evidence {
        final String id;
        final String quote;
        final long at;

        Evidence(String id, String quote, long at) {
            this.id = id;
            this.quote = quote;
            this.at = at;
        }
    }

    /**
     * The question bubble is skipped for turns with an empty question.
     */
    private void renderTurn(LinearLayout root, AssistTurn turn, Dialog panel) {
        if (!turn.question.isEmpty()) bubble(root, turn.question, true);
        renderTurnAnswer(root, turn, panel);
    }

    /**
     * Draws the answer, each action, the zh/ru reply with copy buttons, then the evidence quotes.
     * Tapping a quote closes the panel and asks the host to show that entry.
     */
    private void renderTurnAnswer(LinearLayout root, AssistTurn turn,
            Dialog panel) {
        bubble(root, turn.answer, false);
        for (String action : turn.actions) bubble(root, action, false);
        if (!turn.replyZh.isEmpty()) {
            bubble(root, "中文\n" + turn.replyZh, false);
            bubble(root, "Русский\n" + turn.replyRu, false);
            LinearLayout line = new LinearLayout(activity);
            line.setOrientation(LinearLayout.HORIZONTAL);
            Button zh = button(tr("复制中文", "Коп. китайский"), false);
            Button ru = button(tr("复制俄文", "Коп. русский"), false);
            zh.setTextSize(12);
            ru.setTextSize(12);
            line.addView(zh, new LinearLayout.LayoutParams(0,
                    dp(38), 1));
            LinearLayout.LayoutParams ruLayout =
                    new LinearLayout.LayoutParams(0, dp(38), 1);
            ruLayout.leftMargin = dp(7);
            line.addView(ru, ruLayout);
            root.addView(line, space(-1, -2, 7));
            zh.setOnClickListener(value -> copyReply(turn.replyZh));
            ru.setOnClickListener(value -> copyReply(turn.replyRu));
        }
        for (Evidence item : turn.evidence) {
            TextView quote = sourceQuote(root,
                    tr("原话 · ", "Реплика · ") + clock(item.at)
                            + "\n" + item.quote);
            quote.setTextIsSelectable(false);
            quote.setContentDescription(tr("原话，可点按定位：",
                    "Реплика. Нажмите, чтобы найти: ") + item.quote);
            quote.setOnClickListener(value -> {
                panel.dismiss();
                host.showEvidence(item.id);
            });
        }
    }

    /**
     * Replaces the primary clip with plain text and confirms with a notice.
     */
    private void copyReply(String text) {
        ClipboardManager manager = (ClipboardManager)
                activity.getSystemService(Context.CLIPBOARD_SERVICE);
        manager.setPrimaryClip(ClipData.newPlainText("万俄大翻译", text));
        AppNotice.show(activity, tr("已复制", "Скопировано"));
    }

    /**
     * A callback still owns the UI only if the panel is open, is the current dialog, belongs to
     * the current generation, and the host session is unchanged.
     */
    private boolean owns(Dialog panel, long owner, String session) {
        return !closed && dialog == panel && generation == owner
                && session.equals(host.sessionId());
    }

    /**
     * Formats in the device's default time zone; Locale.ROOT only fixes the digits and pattern
     * handling.
     */
    private String clock(long value) {
        return new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(value));
    }

    /**
     * Shows the share dialog. If a share already exists, it only redraws the QR code and count.
     * Otherwise it creates one remotely, starting a new liveEpoch and starting liveSnapshot from
     * the current entries and start time.
     */
    private void openLive() {
        if (liveBusy) {
            AppNotice.show(activity, tr("字幕链接正在生成，请稍候再打开",
                    "Ссылка создаётся. Откройте чуть позже."));
            return;
        }
        if (config == null) {
            AppNotice.show(activity, tr("请先登录", "Сначала войдите"));
            return;
        }
        hide();
        LinearLayout root = column();
        root.setPadding(dp(20), dp(14), dp(20), dp(18));
        Dialog panel = PreviewDialogStyle.create(activity, root);
        dialog = panel;
        root.addView(PreviewDialogStyle.header(activity,
                tr("直播字幕", "Прямые субтитры"), panel::dismiss));
        liveStatus = text(tr("生成只读字幕链接…",
                "Создаю ссылку на субтитры…"), 14, 0xff626262);
        root.addView(liveStatus, space(-1, -2, 10));
        ImageView qr = new ImageView(activity);
        qr.setAdjustViewBounds(true);
        qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The QR area is at most 250 dp, or a third of the screen height: a 720 dp screen gives
        // 240 dp.
        int height = Math.min(250,
                activity.getResources().getConfiguration().screenHeightDp / 3);
        root.addView(qr, space(-1, dp(height), 12));
        root.addView(text(tr("朋友扫码即可观看之后的字幕，不会打开麦克风，也不能发送消息",
                "По QR-коду можно читать новые субтитры. Микрофон не включается; отправлять сообщения нельзя."),
                13, 0xff626262), space(-1, -2, 8));
        Button shareButton = button(tr("分享给好友", "Поделиться с друзьями"), true);
        shareButton.setEnabled(liveShareActive());
        shareButton.setOnClickListener(value -> {
            if (liveShareActive()) host.shareLive(watchUrl);
        });
        root.addView(shareButton, space(-1, dp(42), 12));
        liveEnd = button(tr("结束字幕分享", "Завершить показ"), false);
        liveEnd.setOnClickListener(value -> {
            stopLive();
            panel.dismiss();
        });
        root.addView(liveEnd, space(-1, dp(42), 7));
        // Closing the dialog only drops the view references; the share keeps publishing until
        // stopLive is called.
        panel.setOnDismissListener(value -> {
            if (dialog == panel) dialog = null;
            liveStatus = null;
            liveEnd = null;
        });
        PreviewDialogStyle.show(panel);
        if (!watchUrl.isEmpty()) {
            showQr(qr, watchUrl);
            liveStatus.setText(sharingLabel());
            return;
        }
        if (liveBusy) return;
        liveBusy = true;
        String session = host.sessionId();
        long owner = ++liveEpoch;
        liveStartedAt = System.currentTimeMillis();
        liveSnapshot.begin(host.snapshot(false), liveStartedAt);
        try {
            request("/v1/caption-live/create", new JSONObject()
                    .put("version", 1).put("sessionId", session)
                    .put("language", host.language()), new Reply() {
                @Override
                public void success(JSONObject object) {
                    // A share that arrives after close, after a newer open or stop, or after a
                    // session change is stopped remotely at once rather than adopted.
                    if (closed || owner != liveEpoch
                            || !session.equals(host.sessionId())) {
                        endRemote(object.optString("id"), session,
                                object.optString("publishToken"));
                        return;
                    }
                    liveBusy = false;
                    try {
                        liveId = object.getString("id");
                        publishToken = object.getString("publishToken");
                        liveSession = session;
                        liveSequence = 0;
                        // The watch URL must pass TrialLiveLink.watchUrl; null rejects the share,
                        // and the catch below stops it.
                        String normalized = TrialLiveLink.watchUrl(object.getString("watchUrl"));
                        if (normalized == null) throw new JSONException("url");
                        watchUrl = normalized;
                        if (dialog == panel) {
                            showQr(qr, watchUrl);
                            shareButton.setEnabled(true);
                            if (liveStatus != null) {
                                liveStatus.setText(sharingLabel());
                            }
                        }
                        setViewerCount(object.optInt("viewerCount", 0));
                        // Starts both loops; each reschedules itself from its own callbacks.
                        publish();
                        pollViewerCount();
                    } catch (Exception e) {
                        // stopLive also ends the remote share when liveId was already stored.
                        stopLive();
                        if (liveStatus != null) liveStatus.setText(error(502));
                    }
                }

                @Override
                public void failure(int code) {
                    // Results from a share that stopLive or a newer open has replaced are ignored.
                    if (owner != liveEpoch) return;
                    liveBusy = false;
                    if (dialog == panel && liveStatus != null) {
                        liveStatus.setText(error(code));
                    }
                }
            });
        } catch (Exception e) {
            liveBusy = false;
            liveStatus.setText(error(0));
        }
    }

    private TextView sourceQuote(LinearLayout root, String value) {
        return message(root, value, true, true);
    }

    private void showQr(ImageView target, String value) {
        try {
            target.setImageBitmap(RoomInviteDialog.qrBitmap(value));
        } catch (Exception e) {
            if (liveStatus != null) {
                liveStatus.setText(tr("二维码暂不可用，可分享给好友",
                        "QR-код недоступен. Ссылкой можно поделиться с друзьями."));
            }
        }
    }

    /**
     * Polls every 3 s. It cancels any scheduled pulse first and skips while a poll is in flight,
     * so at most one runs. A session change stops the share.
     */
    private void pollViewerCount() {
        main.removeCallbacks(viewerPulse);
        if (closed || config == null || liveId.isEmpty()
                || viewerCountCall != null) return;
        if (!liveSession.equals(host.sessionId())) {
            stopLive();
            return;
        }
        String id = liveId;
        String session = liveSession;
        long owner = liveEpoch;
        try {
            viewerCountCall = request("/v1/caption-live/status", new JSONObject()
                    .put("version", 1)
                    .put("id", id)
                    .put("sessionId", session)
                    .put("publishToken", publishToken), new Reply() {
                @Override
                public void success(JSONObject object) {
                    if (owner != liveEpoch || !id.equals(liveId)) return;
                    viewerCountCall = null;
                    setViewerCount(object.optInt("viewerCount", 0));
                    main.postDelayed(viewerPulse, 3000);
                }

                @Override
                public void failure(int code) {
                    if (owner != liveEpoch || !id.equals(liveId)) return;
                    viewerCountCall = null;
                    // 403, 404 and 410 mean the share is gone, so it is stopped rather than
                    // retried; other failures retry after 3 s.
                    if (code == 403 || code == 404 || code == 410) {
                        stopLive();
                        if (liveStatus != null) liveStatus.setText(tr(
                                "分享已结束，请重新开启",
                                "Показ завершён. Создайте новую ссылку."));
                    } else {
                        main.postDelayed(viewerPulse, 3000);
                    }
                }
            });
        } catch (Exception e) {
            viewerCountCall = null;
            main.postDelayed(viewerPulse, 3000);
        }
    }

    /**
     * Heartbeat checked every 350 ms. It sends only when the host revision changed or 10 s have
     * passed since the last publish. For example, with the revision unchanged and the last publish
     * 4 s ago, it just reschedules. At most one publish is in flight at a time.
     */
    private void publish() {
        main.removeCallbacks(heartbeat);
        if (closed || liveId.isEmpty()) return;
        if (!liveSession.equals(host.sessionId())) {
            stopLive();
            return;
        }
        if (livePublishPending) return;
        long rev = host.revision();
        long now = System.currentTimeMillis();
        if (rev == liveRevision && now - lastPublishAt < 10_000) {
            main.postDelayed(heartbeat, 350);
            return;
        }
        String id = liveId;
        String session = liveSession;
        String token = publishToken;
        long owner = liveEpoch;
        livePublishPending = true;
        try {
            // Entries are chosen by liveSnapshot, which was started from the entries present when
            // the share opened.
            List<ConversationContextEntry> entries = liveSnapshot.select(
                    host.snapshot(false), now);
            request("/v1/caption-live/publish", new JSONObject()
                    .put("version", 1)
                    .put("id", id)
                    .put("sessionId", session)
                    .put("publishToken", token)
                    .put("sequence", ++liveSequence)
                    .put("entries", json(entries)), new Reply() {
                @Override
                public void success(JSONObject object) {
                    if (owner != liveEpoch || !id.equals(liveId)) return;
                    livePublishPending = false;
                    if (object.has("viewerCount")) {
                        setViewerCount(object.optInt("viewerCount", 0));
                    }
                    // The revision and time are recorded only on success, so a failed send is
                    // retried even if nothing changed; failures retry after 2 s.
                    liveRevision = rev;
                    lastPublishAt = System.currentTimeMillis();
                    main.postDelayed(heartbeat, 350);
                }

                @Override
                public void failure(int code) {
                    if (owner != liveEpoch || !id.equals(liveId)) return;
                    livePublishPending = false;
                    if (code == 403 || code == 404 || code == 410) {
                        stopLive();
                        if (liveStatus != null) {
                            liveStatus.setText(tr("分享已结束，请重新开启", "Показ завершён. Создайте новую ссылку."));
                        }
                    } else {
                        main.postDelayed(heartbeat, 2000);
                    }
                }
            });
        } catch (Exception e) {
            livePublishPending = false;
            main.postDelayed(heartbeat, 2000);
        }
    }

    /**
     * Fire-and-forget stop; nothing is sent without an id, a token and a config, and the reply is
     * ignored.
     */
    private void endRemote(String id, String session, String token) {
        if (id.isEmpty() || token.isEmpty() || config == null) return;
        try {
            request("/v1/caption-live/stop", new JSONObject()
                    .put("version", 1).put("id", id)
                    .put("sessionId", session)
                    .put("publishToken", token), new Reply() {
                @Override
                public void success(JSONObject object) {
                }

                @Override
                public void failure(int code) {
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Turning realtime off ends any live share; turning it on does nothing here.
     */
    void realtime(boolean active) {
        if (!active) stopLive();
    }

    boolean liveShareActive() {
        return !liveId.isEmpty() && !watchUrl.isEmpty();
    }

    /**
     * Cancels the scheduled loops, increments the epoch so in-flight replies are ignored, cancels
     * the poll call, and resets all live fields. The old id, session and token are captured before
     * clearing, so the remote stop still gets them.
     */
    void stopLive() {
        main.removeCallbacks(heartbeat);
        main.removeCallbacks(viewerPulse);
        liveEpoch++;
        if (viewerCountCall != null) {
            viewerCountCall.cancel();
            viewerCountCall = null;
        }
        setViewerCount(0);
        liveBusy = false;
        livePublishPending = false;
        String id = liveId;
        String session = liveSession;
        String token = publishToken;
        watchUrl = "";
        publishToken = "";
        liveSession = "";
        liveId = "";
        liveSequence = 0;
        liveRevision = Long.MIN_VALUE;
        lastPublishAt = 0;
        liveSnapshot.clear();
        endRemote(id, session, token);
    }

    /**
     * Increments generation so the closing panel's callbacks fail owns, cancels its request, and
     * nulls dialog before dismissing so the dismiss listener does not cancel again.
     */
    void hide() {
        generation++;
        cancelPending();
        if (dialog != null) {
            Dialog value = dialog;
            dialog = null;
            value.dismiss();
        }
    }

    /**
     * The gate is cleared before cancelling, so the cancelled call's failure(0) fails release and
     * is ignored.
     */
    private void cancelPending() {
        requestGate.clear();
        Call value = pending;
        pending = null;
        if (value != null) value.cancel();
    }

    /**
     * stopLive runs while config is still set, so the remote stop can be sent. closed then makes
     * open, publish and polling return early.
     */
    @Override
    public void close() {
        stopLive();
        closed = true;
        hide();
        thread = null;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Base text style; text is selectable by default, and evidence quotes turn that off to accept
     * taps.
     */
    private TextView text(String value, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(PreviewDialogStyle.regular());
        view.setTextIsSelectable(true);
        return view;
    }

    private Button button(String value, boolean primary) {
        Button button = PreviewDialogStyle.action(activity, value, primary);
        button.setTextSize(13);
        button.setElevation(0);
        button.setPadding(dp(10), dp(7), dp(10), dp(7));
        button.setMinimumHeight(dp(40));
        return button;
    }

    private LinearLayout.LayoutParams space(int width, int height, int top) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(width, height);
        layout.topMargin = dp(top);
        return layout;
    }

    private void bubble(LinearLayout root, String value, boolean sent) {
        message(root, value, sent, false);
    }

    /**
     * Sent bubbles are dark and wrap their content. User messages sit at the end with a left
     * inset; source quotes sit at the start with a right inset. Received bubbles are light, full
     * width, and rendered with emphasized markup. The extra 23 dp padding is on the right for user
     * messages and on the left for quotes.
     */
    private TextView message(LinearLayout root, String value, boolean sent, boolean source) {
        TextView view = text(value, 15, sent ? 0xffffffff : 0xff171717);
        if (!sent) {
            view.setText(emphasized(value));
        }
        view.setBackground(sent
                ? new ConversationBubbleDrawable(activity, 0xff171717, !source)
                : PreviewDialogStyle.round(activity, 0xfff5f5f5, 15));
        view.setPadding(dp(sent && source ? 23 : 13), dp(10),
                dp(sent && !source ? 23 : 13), dp(10));
        if (sent) view.setMinHeight(dp(40));
        view.setMaxWidth(dp(560));
        LinearLayout.LayoutParams layout =
                space(sent ? -2 : -1, -2, 8);
        layout.gravity = sent && !source
                ? Gravity.END : Gravity.START;
        if (sent) {
            int inset = dp(28);
            if (source) layout.rightMargin = inset;
            else layout.leftMargin = inset;
        }
        root.addView(view, layout);
        return view;
    }

    /**
     * Replaces each **text** run of 1–120 chars, without asterisks or newlines, by the bold text:
     * "a **b** c" becomes "a b c" with b bold. It then bolds known heading labels at line start,
     * optionally after a bullet or number, from the label through its colon. The pattern is
     * multiline and case-insensitive, including Cyrillic.
     */
    static CharSequence emphasized(String text) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        Matcher matcher = Pattern.compile("\\*\\*([^*\\n]{1,120})\\*\\*")
                .matcher(text);
        int cursor = 0;
        while (matcher.find()) {
            out.append(text, cursor, matcher.start());
            int start = out.length();
            out.append(matcher.group(1));
            out.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start,
                    out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            cursor = matcher.end();
        }
        out.append(text, cursor, text.length());
        Matcher heading = Pattern.compile(
                "(?miu)^(?:[•-]\\s*|\\d+[.)、]\\s*)?(结论|重点|建议|原因|注意|时间|谁来做|任务|负责人|截止时间|下一步|总结|解释|含义|Итог|Важно|Совет|Причина|Внимание|Время|Кто|Задача|Ответственный|Срок|Далее)[：:]")
                .matcher(out);
        while (heading.find()) {
            out.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
                    heading.start(1), heading.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return out;
    }
}
