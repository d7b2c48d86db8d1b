/*
 * Shows an online-research panel under a meeting summary. It loads any saved research result for
 * that summary, draws it with claims, open points and tappable sources, and offers a button that
 * opens a dialog for confirming up to three search queries. Confirmed queries and a size-limited
 * extract of the summary go to the research client, and the reply is saved to the history store
 * before it is shown. The shown target, the single pending search, and the last failure with its
 * message together decide what render draws, and callbacks check them so that late replies for a
 * replaced or closed panel are dropped.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Once closed, attach and confirmQueries do nothing and late callbacks return early, so the
 * instance cannot be reused.
 */
final class ConversationResearchPanel implements AutoCloseable {
    private final Activity host;
    private final ConversationHistoryStore store;
    private final HistoryMeetingController.PaidAccess paidAccess;
    private ConversationResearchClient client;
    /**
     * Callbacks compare this field by identity, so even re-attaching the same meeting makes
     * earlier load callbacks stale.
     */
    private Target shown;
    /**
     * At most one search runs at a time across all meetings, and it survives detach so the button
     * shows it again when the same summary is re-attached.
     */
    private Target pending;
    /**
     * Paired with error, which is drawn only while the shown target matches this one by id and
     * fingerprint.
     */
    private Target failed;
    /**
     * Research for the shown target only; detach clears it so another meeting never inherits it.
     */
    private JSONObject result;
    private String error = "";
    private LinearLayout view;
    /**
     * Non-null while the query dialog is open, which stops a second dialog from being stacked on
     * it.
     */
    private Dialog queryDialog;
    private boolean closed;

    ConversationResearchPanel(Activity host, ConversationHistoryStore store,
            HistoryMeetingController.PaidAccess paidAccess) {
        this.host = host;
        this.store = store;
        this.paidAccess = paidAccess;
    }

    /**
     * Swapping the client turns a running search into a failure, and clearing pending makes any
     * late reply through the old listener fail its pending check.
     */
    void setCloudConfig(CloudEndpointConfig config) {
        if (client != null) client.close();
        if (pending != null) {
            failed = pending;
            error = tr(pending, "服务连接已更新，请重新联网分析", "Подключение обновилось. Повторите поиск.");
            pending = null;
        }
        client = config == null ? null : new ConversationResearchClient(config);
        render();
    }

    /**
     * The fingerprint comes from the stored summary JSON, while the parsed summary object passed
     * in supplies the query suggestions and research context.
     */
    void attach(LinearLayout parent, ConversationHistoryStore.Meeting meeting, JSONObject summary) {
        // Drops the previous view, dialog and result first, so no stale research is drawn for the
        // new meeting.
        detach();
        if (closed) return;
        Target target = new Target(meeting.id,
                ConversationHistoryStore.summaryFingerprint(meeting.summaryJson), meeting.language,
                summary);
        shown = target;
        view = new LinearLayout(host);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setPadding(0, dp(10), 0, dp(6));
        parent.addView(view);
        render();
        store.loadResearch(target.id, target.fingerprint, new ConversationHistoryStore.Callback<JSONObject>() {
            @Override public void onResult(JSONObject value) {
                // Ignores loads that finish after another attach or a detach replaced the target.
                if (shown != target) return;
                result = value;
                render();
            }
        });
    }

    void detach() {
        if (queryDialog != null) queryDialog.dismiss();
        queryDialog = null;
        shown = null;
        view = null;
        result = null;
    }

    /**
     * Matches by meeting id alone, so a search on an older fingerprint of the same meeting still
     * counts.
     */
    boolean isSearching(String meetingId) { return pending != null && pending.id.equals(meetingId); }

    /**
     * Rebuilds the panel from scratch on each call, so every state change only needs to update
     * fields and call this.
     */
    private void render() {
        if (view == null || shown == null) return;
        Target target = shown;
        view.removeAllViews();
        if (result != null) showResult(target, result);
        if (target.matches(failed) && !error.isEmpty()) addText(view, error, 14, 0xff9a4c3b, false);
        boolean searching = target.matches(pending);
        Button action = PreviewDialogStyle.action(host, searching
                ? tr(target, "正在查询公开资料…", "Поиск открытых источников…")
                : tr(target, "联网分析", "Поиск и анализ"), false);
        // Disabled while any search is pending, even for another meeting; the label reads as
        // searching only when the pending search matches this target.
        action.setEnabled(pending == null);
        action.setOnClickListener(value -> confirmQueries(target));
        action.setSingleLine(false);
        action.setMaxLines(2);
        action.setGravity(Gravity.CENTER);
        view.addView(action, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Paid access is checked here and again on start, because it may change while the dialog stays
     * open.
     */
    private void confirmQueries(Target target) {
        if (closed || shown != target || queryDialog != null) return;
        if (!paidAccess.allow()) return;
        if (client == null) {
            fail(target, tr(target, "请先激活在线翻译服务", "Сначала подключите сервис перевода."));
            return;
        }
        LinearLayout content = new LinearLayout(host);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(16), dp(20), dp(20));
        Dialog dialog = PreviewDialogStyle.create(host, content);
        LinearLayout header = PreviewDialogStyle.header(host, tr(target, "联网分析",
                "Поиск и анализ"), dialog::dismiss);
        // Gives an accessible label to the header's last child, which is the view built with the
        // dismiss action.
        header.getChildAt(header.getChildCount() - 1).setContentDescription(tr(target, "关闭",
                "Закрыть"));
        content.addView(header);
        addText(content, tr(target, "确认要查的公开信息。每行一条，最多三条。搜索只使用下方检索词。",
                "Проверьте запросы для поиска открытых данных. До трёх строк, один запрос на строку."),
                14, 0xff626262, false);
        EditText input = new EditText(host);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setHint(tr(target, "输入公开问题或关键词",
                "Открытые вопросы или ключевые слова"));
        input.setTypeface(PreviewDialogStyle.regular());
        input.setTextSize(16);
        input.setTextColor(0xff171717);
        input.setHintTextColor(0xff626262);
        input.setMinLines(2);
        input.setMaxLines(4);
        input.setGravity(Gravity.TOP | Gravity.START);
        input.setBackground(PreviewDialogStyle.round(host, 0xfff5f5f5, 14));
        input.setPadding(dp(12), dp(12), dp(12), dp(12));
        // Caps the total input length, while parseQueries enforces the per-line limit and the line
        // count.
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(780) });
        input.setText(suggestedQueries(target.summary));
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(-1, -2);
        inputParams.topMargin = dp(8);
        content.addView(input, inputParams);
        TextView hint = addText(content, "", 13, 0xff9a4c3b, false);
        hint.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        hint.setVisibility(View.GONE);
        Button start = PreviewDialogStyle.action(host, tr(target, "开始分析", "Начать"), true);
        LinearLayout.LayoutParams startParams = new LinearLayout.LayoutParams(-1, -2);
        startParams.topMargin = dp(12);
        content.addView(start, startParams);
        queryDialog = dialog;
        // Clears the field only if it still refers to this dialog, so a dismiss arriving late
        // cannot erase a newer dialog.
        dialog.setOnDismissListener(value -> {
            if (queryDialog == dialog) queryDialog = null;
        });
        start.setOnClickListener(value -> {
            // Validation runs first, so bad input always gets a visible hint even if the panel
            // state has since changed.
            JSONArray queries = parseQueries(input.getText().toString());
            if (queries == null) {
                hint.setText(tr(target, "请输入一至三条检索词，每条最多128个字符",
                        "Введите от одного до трёх запросов, до 128 символов каждый."));
                hint.setVisibility(View.VISIBLE);
                return;
            }
            // State may have changed while the dialog was open; returning here leaves the dialog
            // open and starts no search.
            if (shown != target || client == null || pending != null) return;
            if (!paidAccess.allow()) return;
            dialog.dismiss();
            request(target, queries);
        });
        PreviewDialogStyle.show(dialog);
    }

    /**
     * Builds the context before touching any state, so a context error is reported without
     * disturbing a search that is already pending.
     */
    private void request(Target target, JSONArray queries) {
        JSONObject context;
        try { context = researchContext(target.summary); }
        catch (JSONException ignored) {
            fail(target, tr(target, "这份总结暂时无法用于联网分析",
                    "Поиск для этих итогов недоступен."));
            return;
        }
        // Marks the search pending and clears old errors before the client call, so render shows
        // the searching label at once.
        pending = target;
        failed = null;
        error = "";
        render();
        boolean sent = client.request(target.id, target.fingerprint, target.language,
                queries, context, new ConversationResearchClient.Listener() {
            @Override public void onResult(String meetingId, String fingerprint,
                    JSONObject value) {
                // A reply is saved only while this target is still the pending search; close or a
                // client swap make it stale.
                if (pending != target || closed) return;
                store.saveResearch(meetingId, fingerprint, value,
                        new ConversationHistoryStore.Callback<Boolean>() {
                    @Override public void onResult(Boolean saved) {
                        if (pending != target || closed) return;
                        pending = null;
                        // A false save result is reported as the summary having changed, and the
                        // pending search is cleared either way.
                        if (Boolean.TRUE.equals(saved)) {
                            // The result is displayed only if the panel still shows the same
                            // meeting and fingerprint; otherwise it stays saved for later loads.
                            if (target.matches(shown)) result = value;
                            render();
                        } else fail(target, tr(target,
                                "总结已更新，请在新版总结中重新分析",
                                "Итоги изменились. Повторите поиск для новой версии."));
                    }
                    @Override public void onError(String message) {
                        // The store's message fills the Chinese text, while Russian users get a
                        // fixed sentence.
                        if (pending == target) fail(target, tr(target, message,
                                "Не удалось сохранить результаты поиска."));
                    }
                });
            }
            @Override public void onIssue(String meetingId, String fingerprint, String message,
                    String help) {
                if (pending != target || closed) return;
                fail(target, message);
            }
        });
        // If the client refused to send and nothing has already failed or cleared this search, it
        // is reported as a start failure.
        if (!sent && pending == target) fail(target, tr(target,
                "暂时无法开始联网分析，请稍后重试",
                "Не удалось начать поиск. Попробуйте ещё раз."));
    }

    /**
     * Clears pending only for its own target, so an early failure such as a missing client does
     * not cancel another meeting's search.
     */
    private void fail(Target target, String message) {
        if (pending == target) pending = null;
        failed = target;
        error = message;
        render();
    }

    private void showResult(Target target, JSONObject value) {
        LinearLayout box = new LinearLayout(host);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackground(PreviewDialogStyle.round(host, 0xfff5f5f5, 16));
        box.setPadding(dp(15), dp(12), dp(15), dp(12));
        LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(-1, -2);
        boxParams.bottomMargin = dp(10);
        view.addView(box, boxParams);
        addText(box, tr(target, "公开资料补充", "Дополнение по открытым источникам"), 17,
                0xff171717, true);
        // A missing searchedAt gives zero, which formats as the epoch start; the locale follows
        // the target language.
        String date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT,
                "ru".equals(target.language) ? new Locale("ru") : Locale.SIMPLIFIED_CHINESE)
                .format(new Date(value.optLong("searchedAt")));
        addText(box, date, 12, 0xff626262, false);
        addText(box, value.optString("overview"), 15, 0xff171717, false);
        showClaims(box, tr(target, "资料要点", "Что следует из источников"),
                value.optJSONArray("findings"));
        showClaims(box, tr(target, "AI 建议", "Рекомендации ИИ"),
                value.optJSONArray("suggestions"));
        JSONArray uncertain = value.optJSONArray("uncertainties");
        if (uncertain != null && uncertain.length() > 0) {
            addText(box, tr(target, "仍需核实", "Что нужно уточнить"), 15, 0xff171717, true);
            for (int i = 0; i < uncertain.length(); i++)
                addText(box, "• " + uncertain.optString(i), 14, 0xff626262, false);
        }
        JSONArray sources = value.optJSONArray("sources");
        if (sources == null || sources.length() == 0) return;
        addText(box, tr(target, "资料来源", "Источники"), 15, 0xff171717, true);
        for (int i = 0; i < sources.length(); i++) {
            JSONObject source = sources.optJSONObject(i);
            if (source == null) continue;
            String url = source.optString("url");
            String sourceDate = source.optString("date");
            // Source ids such as "s3" are shown as "[3]", matching the markers that showClaims
            // appends.
            String label = "[" + source.optString("id").replaceFirst("^s", "") + "] " +
                    source.optString("title");
            // Only the first ten characters of the date are shown, and only when at least ten are
            // present.
            if (sourceDate.length() >= 10) label += " · " + sourceDate.substring(0, 10);
            TextView link = addText(box, label, 14, 0xff171717, false);
            link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            link.setMinHeight(dp(40));
            link.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            link.setOnClickListener(value1 -> openSource(url));
        }
    }

    /**
     * Each claim is followed by its source markers, for example text with ids "s1" and "s4"
     * becomes "text [1] [4]"; entries that are not objects are skipped.
     */
    private void showClaims(LinearLayout parent, String title, JSONArray claims) {
        if (claims == null || claims.length() == 0) return;
            addText(parent, title, 15, 0xff171717, true);
            for (int i = 0; i < claims.length(); i++) {
                JSONObject claim = claims.optJSONObject(i);
                if (claim == null) continue;
                StringBuilder text = new StringBuilder(claim.optString("text"));
                JSONArray sourceIds = claim.optJSONArray("sourceIds");
                if (sourceIds != null) for (int j = 0; j < sourceIds.length(); j++)
                    text.append(" [").append(sourceIds.optString(j).replaceFirst("^s", ""))
                            .append(']');
                addText(parent, text.toString(), 14, 0xff171717, false).setTextIsSelectable(true);
            }
    }

    /**
     * Opens only https links with a host and no user info; anything else, or a device with no app
     * that can view the link, silently does nothing.
     */
    private void openSource(String value) {
        Uri uri = Uri.parse(value);
        String scheme = uri.getScheme();
        if (!"https".equals(scheme) || uri.getHost() == null || uri.getUserInfo() != null) return;
        try { host.startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
        catch (ActivityNotFoundException ignored) { }
    }

    /**
     * Shared text builder; callers style the returned view further, for example making it
     * selectable or clickable.
     */
    private TextView addText(LinearLayout parent, String value, int size, int color, boolean bold) {
        TextView text = new TextView(host);
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(color);
        text.setTypeface(bold ? PreviewDialogStyle.medium() : PreviewDialogStyle.regular());
        text.setIncludeFontPadding(false);
        text.setLineSpacing(dp(3), 1.0F);
        text.setPadding(0, dp(4), 0, dp(4));
        parent.addView(text);
        return text;
    }

    /**
     * Takes at most the first two topics, turns line breaks into spaces and skips any topic with
     * an at sign or a run of five or more digits. For example, topics "Budget\nplan" and "Call
     * 1234567" give just "Budget plan".
     */
    private static String suggestedQueries(JSONObject summary) {
        JSONArray topics = summary.optJSONArray("topics");
        StringBuilder value = new StringBuilder();
        for (int i = 0; topics != null && i < Math.min(2, topics.length()); i++) {
            String topic = topics.optString(i).replaceAll("[\\r\\n]+", " ").trim();
            if (topic.isEmpty() || topic.matches(".*(?:@|[0-9]{5,}).*")) continue;
            if (value.length() > 0) value.append('\n');
            value.append(clip(topic, 128));
        }
        return value.toString();
    }

    /**
     * Splits on line breaks, trims, and drops blank lines and duplicates while keeping order, so
     * "a\na\nb" gives ["a","b"]. Any line over 128 code points, no lines at all, or more than
     * three unique lines returns null.
     */
    private static JSONArray parseQueries(String value) {
        Set<String> unique = new LinkedHashSet<>();
        for (String line : value.split("[\\r\\n]+")) {
            String query = line.trim();
            if (query.isEmpty()) continue;
            if (query.codePointCount(0, query.length()) > 128) return null;
            unique.add(query);
        }
        return unique.isEmpty() || unique.size() > 3
                ? null : new JSONArray(unique);
    }

    /**
     * Starts from a 6000 code point budget, minus the clipped title and overview, and shares it
     * across topics, openQuestions and decisions in that order. Each list takes up to twelve
     * items, and each item is clipped to the smaller of 400 and the remaining budget. For example,
     * a 100-point title and a 2400-point overview leave 3500: eight 400-point topics use 3200, the
     * ninth is clipped to 300, and the last two lists come out empty.
     */
    private static JSONObject researchContext(JSONObject summary) throws JSONException {
        String title = clip(summary.optString("title"), 160);
        String overview = clip(summary.optString("overview"), 2400);
        JSONObject result = new JSONObject().put("title", title).put("overview", overview);
        int budget = 6000 -
                title.codePointCount(0, title.length()) -
                overview.codePointCount(0, overview.length());
        for (String key : new String[] { "topics", "openQuestions", "decisions" }) {
            JSONArray source = summary.optJSONArray(key);
            JSONArray values = new JSONArray();
            for (int i = 0; source != null && i < Math.min(12, source.length()) && budget > 0;
                    i++) {
                String value = clip(source.optString(i), Math.min(400, budget));
                // Empty items are skipped without spending budget or taking a slot in the output.
                if (value.isEmpty()) continue;
                values.put(value);
                budget -= value.codePointCount(0, value.length());
            }
            result.put(key, values);
        }
        return result;
    }

    /**
     * Counts code points rather than chars, so a cut never splits a surrogate pair.
     */
    private static String clip(String value, int maximum) {
        return value.codePointCount(0, value.length()) <= maximum ? value
                : value.substring(0, value.offsetByCodePoints(0, maximum));
    }

    private int dp(float value) { return PreviewDialogStyle.dp(host, value); }
    /**
     * Any language other than "ru" falls back to the Chinese text.
     */
    private static String tr(Target target, String zh, String ru) {
        return "ru".equals(target.language) ? ru : zh;
    }

    @Override public void close() {
        // Set first, so callbacks that fire during the teardown already see the panel as closed.
        closed = true;
        detach();
        pending = null;
        if (client != null) client.close();
    }

    /**
     * Instances are compared by identity to detect stale callbacks, while matches treats two
     * instances with the same id and fingerprint as the same summary.
     */
    private static final class Target {
        final String id;
        final String fingerprint;
        final String language;
        final JSONObject summary;
        Target(String id, String fingerprint, String language, JSONObject summary) {
            this.id = id;
            this.fingerprint = fingerprint;
            this.language = language;
            this.summary = summary;
        }
        boolean matches(Target value) {
            return value != null && id.equals(value.id) && fingerprint.equals(value.fingerprint);
        }
    }
}
