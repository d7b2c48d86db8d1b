/*
 * Runs a full-height market dialog with these screens: search and browse posts, compose a draft
 * with up to three photos, an AI-prepared bilingual preview, paid publishing, post detail with
 * paid contact unlock, owner close or delete, reports, and a zoomable photo viewer. Every screen
 * is rebuilt inside one content frame by screen(), which stops voice capture, bumps generation,
 * cancels the single in-flight request in active, dismisses child dialogs and recycles the
 * previous screen's bitmaps. Each async reply captures a generation token and drops itself through
 * current() once the user has moved on or the dialog has closed. Owner state changes are guarded
 * separately by statePending and stateSequence, so they can outlive screen switches and even
 * dismissal. Every dismissal ends in finish(), which runs once.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.widget.ImageView;
import org.json.JSONArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Base64;
import java.util.UUID;
import org.json.JSONException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.ViewGroup;
import java.util.LinkedHashSet;
import java.util.Set;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;

/**
 * AutoCloseable so callers can use try-with-resources or close(); close() goes through the
 * dialog's dismissal when it is showing, so the teardown in finish() always runs on exactly one
 * path.
 */
final class MarketDialog implements AutoCloseable {
    /**
     * Parallel to ZH and RU, index for index. Each key is also the category value sent to search,
     * the suffix of the "market_" icon name and the suffix of each chip's tag.
     */
    private static final String[] KEYS = {"transport", "jobs", "trade", "secondhand", "life"};
    private static final String[] ZH = {"运输出行", "招聘求职", "买卖货源", "二手闲置", "生活交友"};
    private static final String[] RU = {"Транспорт", "Работа", "Торговля", "С рук", "Общение и быт"};

    private final Activity host;
    private final MarketClient client;
    private final boolean russian;
    private final Runnable balanceChanged;
    private final MarketPhoto photos;
    private final MarketVoice voice;
    private final Dialog dialog;
    private final FrameLayout content;
    private final LinearLayout root;
    private final TitleFace titleFace;
    /**
     * Raw image bytes of the current draft, in the order picked. The compose screen caps this at
     * three entries. It is cleared by a fresh compose, a successful publish and finish().
     */
    private final List<byte[]> draftImages = new ArrayList<>();
    /**
     * Every bitmap decoded for the screen now on display. releaseImages() recycles all of them on
     * each screen switch and in finish(), so no view from an earlier screen may keep drawing one.
     */
    private final List<Bitmap> bitmaps = new ArrayList<>();
    /**
     * Secondary dialogs such as confirms, reports, rules and the photo viewer. Each removes itself
     * on dismiss, and screen() and finish() dismiss any that remain.
     */
    private final List<Dialog> children = new ArrayList<>();
    /**
     * One idempotency key per post id, created on the first unlock and reused for every later
     * unlock of that post while this dialog lives. A retried or repeated unlock therefore carries
     * the same key to the server.
     */
    private final Map<String, String> unlockKeys = new HashMap<>();
    /**
     * Post states that the server has confirmed after an owner change. postState() prefers these
     * over the state in a post's JSON, so a stale list or detail payload still shows the closed or
     * deleted state.
     */
    private final Map<String, String> confirmedStates = new HashMap<>();

    private LinearLayout list;
    private LinearLayout footer;
    private LinearLayout composeForm;
    private EditText search;
    private TextView status;
    private TextView reviewFeedback;
    private EditText textInput;
    private Button voiceButton;
    /**
     * The one request owned by the current screen. A screen switch, a new search or a state change
     * cancels it and clears it; each reply clears it once it is handled.
     */
    private MarketClient.Handle active;
    /**
     * Handle of the pending state-change request, or of the verification request that follows it.
     * finish() keeps this one alive while statePending is set.
     */
    private MarketClient.Handle stateRequest;
    private String page = "list";
    private String category = "all";
    private String query = "";
    private String draftText = "";
    private String publishKey = "";
    private String detailPostId = "";
    /**
     * The last prepare reply that the server approved. publish() does nothing while this is null,
     * and requiresNoContactConfirmation() reads its preview.
     */
    private JSONObject preparation;
    /**
     * Monotonic screen token. screen(), runSearch(), changeState(), stateConfirmed() and finish()
     * each increment it, and current(owner) compares a reply's captured value against it.
     */
    private int generation;
    private int offset;
    /**
     * Sequence number for state-change operations, kept apart from generation so that screen
     * switches do not orphan an owner close or delete while it is in flight.
     */
    private int stateSequence;
    /**
     * Default fees shown until the config reply arrives. positive() clamps any server value to
     * 1..1000000 and otherwise keeps the previous value.
     */
    private int publishCredits = 3000;
    private int contactCredits = 500;
    private boolean aiSearch;
    private boolean recording;
    private boolean mine;
    /**
     * Set once the config request succeeds. prepare() refuses to start before then, so a failed
     * config request keeps preparation blocked until showPost runs again.
     */
    private boolean configured;
    /**
     * Becomes true only after the user accepts the no-contacts confirmation for the current
     * preparation. It is reset by a fresh compose, a new approval and the contact-confirmation
     * error codes.
     */
    private boolean contactsConfirmedAbsent;
    private boolean statePending;
    private boolean closed;
    private Runnable dismissed;

    /**
     * Convenience constructor that builds its own MarketClient from the endpoint config and the
     * account key, and passes the same config on as the voice endpoint.
     */
    MarketDialog(Activity activity, CloudEndpointConfig config, String accountKey, boolean russianUi,
                 Runnable onBalanceChanged, PreviewVoice.CaptureReady captureReady) {
        this(activity, new MarketClient(config, accountKey), config, russianUi, onBalanceChanged, captureReady);
    }

    MarketDialog(Activity activity, MarketClient marketClient, CloudEndpointConfig endpoint, boolean russianUi,
                 Runnable onBalanceChanged, PreviewVoice.CaptureReady captureReady) {
        host = activity;
        client = marketClient;
        russian = russianUi;
        // A null callback becomes a no-op, so later balanceChanged.run() calls need no null
        // checks.
        balanceChanged = onBalanceChanged == null ? () -> {} : onBalanceChanged;
        UiIcons.init(activity);
        photos = new MarketPhoto(activity);

        root = column(); root.setTag("market-sheet"); root.setPadding(dp(20), dp(12), dp(20), dp(12));
        LinearLayout head = PreviewDialogStyle.header(activity, t("中俄大市场", "Рынок"), this::close);
        TextView label = (TextView) head.getChildAt(0); label.setTag("market-title"); label.setSingleLine(true);
        titleFace = new TitleFace(activity); titleFace.setTag("market-title-face");
        LinearLayout.LayoutParams icon = new LinearLayout.LayoutParams(dp(42), dp(32)); icon.rightMargin = dp(8);
        // The title face is inserted at index 0, ahead of the header's own views. The last child
        // of the header then gets the close description.
        head.addView(titleFace, 0, icon); head.getChildAt(head.getChildCount() - 1).setContentDescription(t("关闭", "Закрыть"));
        root.addView(head);
        content = new FrameLayout(activity); root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        // Every way the dialog can go away (back on the list, the header close button, close())
        // passes through this listener, so finish() is the single teardown point.
        dialog = PreviewDialogStyle.createTall(activity, root); dialog.setOnDismissListener(value -> finish());
        // Back is handled only on key-up and only off the list page. Returning false on the list
        // lets the dialog's default back behaviour dismiss it. Preview goes back to compose
        // without resetting the draft; every other page goes to the list.
        dialog.setOnKeyListener((value, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP || "list".equals(page)) {
                return false;
            }
            if ("preview".equals(page)) compose(false); else showList();
            return true;
        });
        // Voice results only take effect while the list page is showing. Partial transcripts are
        // mirrored into the search box, and the final transcript becomes the query and runs a
        // fresh search with aiSearch on. The recording flag flips the hold-to-talk label.
        voice = new MarketVoice(activity, endpoint, photos, russianUi, captureReady, new MarketVoice.Listener() {
                    @Override public void partial(String text) {
                        if (!closed && "list".equals(page) && search != null) search.setText(text);
                    }
                    @Override public void result(String text) {
                        if (!closed && "list".equals(page)) { query = text; if (search != null) search.setText(text); aiSearch = true; runSearch(true); }
                    }
                    @Override public void issue(String message) { if (!closed) AppNotice.show(activity, message); }
                    @Override public void recording(boolean active) {
                        recording = active;
                        if (voiceButton != null) voiceButton.setText(active
                                ? t("松手搜索", "Отпустите")
                                : t("按住AI搜索", "ИИ-поиск"));
                    }
                });
    }

    /**
     * The callback is taken and cleared by finish(), so it fires at most once.
     */
    void setOnDismiss(Runnable value) { dismissed = value; }
    boolean isShowing() { return !closed && dialog.isShowing(); }
    boolean captureReleased() { return voice.captureReleased(); }
    void show() { showPost(""); }

    /**
     * Shows the dialog and opens a post directly when the id is valid. The config request is sent
     * on every call; on success it sets the fees and the configured flag, on failure it shows an
     * error and configured stays false.
     */
    void showPost(String postId) {
        if (closed || host.isFinishing()) return;
        PreviewDialogStyle.showTall(dialog); PreviewDialogStyle.tallBody(dialog, root);
        // The id must be 1 to 100 letters, digits, underscores or hyphens. For example "a_1-B"
        // opens its detail page, while "", null or "a/b" fall back to the list.
        if (postId == null || !postId.matches("[A-Za-z0-9_-]{1,100}")) showList(); else detail(postId);
        client.request("GET", "/v1/market/config", null, new MarketClient.Reply() {
            @Override public void ready(JSONObject value) {
                if (closed) return;
                // For example, a missing or zero publishCredits gives 3000, 2000000 gives 3000,
                // and 1500 stays 1500.
                publishCredits = positive(value.optInt("publishCredits", 3000), 3000);
                contactCredits = positive(value.optInt("contactCredits", 500), 500); configured = true;
            }
            @Override public void failed(String message) { if (!closed) error(message); }
        });
    }

    void pause() { if (!closed) voice.cancel(); }

    private String t(String zh, String ru) { return russian ? ru : zh; }
    private int dp(float value) { return PreviewDialogStyle.dp(host, value); }
    /**
     * Keeps values in 1..1000000 and substitutes the fallback outside that range. For example
     * positive(-5, 500) is 500 and positive(750, 500) is 750.
     */
    private static int positive(int value, int fallback) { return value <= 0 ? fallback : value > 1000000 ? fallback : value; }

    private LinearLayout column() { LinearLayout layout = new LinearLayout(host); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    private LinearLayout row() { LinearLayout layout = new LinearLayout(host); layout.setGravity(Gravity.CENTER_VERTICAL); return layout; }
    private TextView label(String text, int size, boolean medium) {
        TextView view = new TextView(host); view.setText(text); view.setTextSize(size); view.setTextColor(0xFF171717);
        view.setTypeface(medium ? PreviewDialogStyle.medium() : PreviewDialogStyle.regular()); view.setLineSpacing(dp(3), 1f); return view;
    }
    private Button button(String text, boolean primary) {
        Button button = new Button(host); button.setText(text); button.setAllCaps(false); button.setTextSize(14); button.setTextColor(primary ? -1 : 0xFF171717);
        button.setTypeface(PreviewDialogStyle.medium()); button.setMinHeight(0); button.setMinimumHeight(dp(44));
        button.setMinWidth(0); button.setMinimumWidth(0); button.setPadding(dp(14), dp(8), dp(14), dp(8)); button.setStateListAnimator(null);
        button.setBackgroundTintList(null);
        button.setBackground(PreviewDialogStyle.round(host, primary ? 0xFF171717 : 0xFFF5F5F5, 22)); return button;
    }
    /**
     * The length limit is enforced by an InputFilter while typing. Multiline fields add the
     * multi-line and sentence-capitalisation flags to plain text input; single-line fields are
     * forced onto one line.
     */
    private EditText input(String hint, int maxLength, boolean multiline) {
        EditText view = new EditText(host); view.setHint(hint); view.setTextSize(15); view.setTextColor(0xFF171717); view.setHintTextColor(0xFF626262);
        view.setPadding(dp(14), dp(12), dp(14), dp(12)); view.setBackground(PreviewDialogStyle.round(host, 0xFFF5F5F5, 17));
        view.setInputType((multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES : 0)
                | InputType.TYPE_CLASS_TEXT);
        view.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)}); view.setGravity(Gravity.START | Gravity.TOP);
        if (!multiline) view.setSingleLine(true); return view;
    }
    private LinearLayout.LayoutParams spaced(int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = dp(top); return params;
    }
    private void muted(LinearLayout parent, String text, int top) {
        TextView value = label(text, 12, false); value.setTextColor(0xFF626262); parent.addView(value, spaced(top));
    }

    /**
     * Tears down the current screen before the next one is built. Bumping generation first makes
     * every pending reply stale, and only then is the active request cancelled.
     */
    private LinearLayout screen(String next) {
        // detailPostId is kept only when the next screen is detail, so stateConfirmed() can tell
        // whether the post that changed is still on screen.
        pause(); generation++; if (active != null) active.cancel(); active = null; page = next; if (!"detail".equals(next)) detailPostId = "";
        // The loop runs over a copy because each child's dismiss listener removes it from children
        // during the iteration.
        for (Dialog child : new ArrayList<>(children)) child.dismiss();
        // Bitmaps are recycled only after their views are removed. The search, footer and voice
        // button references are nulled, so voice callbacks arriving off the list page find nothing
        // to update.
        children.clear(); content.removeAllViews(); releaseImages(); footer = null; voiceButton = null; search = null;
        LinearLayout layout = column(); content.addView(layout, new FrameLayout.LayoutParams(-1, -1)); return layout;
    }
    /**
     * Wraps a new vertical column in a ScrollView that takes the remaining height of the parent
     * (weight 1). Content is added to the returned inner column, not to the parent.
     */
    private LinearLayout scroll(LinearLayout parent) {
        ScrollView view = new ScrollView(host); view.setClipToPadding(false); view.setPadding(0, dp(12), 0, dp(12));
        view.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS); LinearLayout inner = column(); view.addView(inner);
        parent.addView(view, new LinearLayout.LayoutParams(-1, 0, 1)); return inner;
    }
    /**
     * Header row with a fixed 40dp back button and a title that takes the remaining width.
     */
    private void back(LinearLayout parent, String text, Runnable action) {
        LinearLayout head = row(); Button back = PreviewDialogStyle.backButton(host, action);
        back.setContentDescription(t("返回", "Назад")); head.addView(back, new LinearLayout.LayoutParams(dp(40), dp(40)));
        TextView value = label(text, 17, true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1); params.leftMargin = dp(6); head.addView(value, params);
        parent.addView(head, spaced(8));
    }

    /**
     * Rebuilds the whole list screen from query, category and mine, then starts a fresh search.
     * The chip and filter buttons work by changing that state and calling this method again.
     */
    private void showList() {
        if (closed) return; LinearLayout layout = screen("list");
        LinearLayout head = row(); search = input(t("搜索中俄市场帖子", "Поиск объявлений"), 300, false); search.setTag("market-search");
        search.setText(query); search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        head.addView(search, new LinearLayout.LayoutParams(0, -2, 1));
        Button searchButton = button(t("搜索", "Найти"), true); searchButton.setTag("market-search-submit");
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(-2, -2); searchParams.leftMargin = dp(8);
        head.addView(searchButton, searchParams); searchButton.setOnClickListener(buttonView -> {
            // A typed search always turns AI mode off; only a voice result turns it on.
            query = search.getText().toString().trim(); aiSearch = false; hideKeyboard(); runSearch(true);
        });
        search.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { searchButton.performClick(); return true; }
            return false;
        });
        layout.addView(head, spaced(12));
        HorizontalScrollView chips = new HorizontalScrollView(host); chips.setHorizontalScrollBarEnabled(false);
        LinearLayout chipRow = row(); chips.addView(chipRow); categoryChip(chipRow, "all", t("全部", "Все"));
        for (int i = 0; i < KEYS.length; i++) categoryChip(chipRow, KEYS[i], russian ? RU[i] : ZH[i]);
        layout.addView(chips, spaced(10)); status = label("", 12, false); status.setTextColor(0xFF626262);
        status.setTag("market-search-status"); layout.addView(status, spaced(10));
        list = scroll(layout); list.setTag("market-list");
        footer = row(); footer.setTag("market-footer");
        Button post = footerButton(t("发帖", "Создать"), true); post.setTag("market-compose"); post.setOnClickListener(buttonView -> compose(true));
        Button filter = footerButton(t("我的", "Мои"), mine); filter.setTag("market-mine"); filter.setSelected(mine);
        filter.setContentDescription(t(mine ? "我的帖子，再点返回全部" : "我的帖子",
                mine ? "Мои объявления. Нажмите ещё раз, чтобы показать все." : "Мои объявления"));
        // The typed text is copied into query first, because showList() rebuilds the search box
        // from query.
        filter.setOnClickListener(buttonView -> { query = search.getText().toString().trim(); mine = !mine; showList(); });
        // 长文案自适应而非省略：留白均分后按两侧文本所需宽度设宽，必要时缩为 60dp 下限。
        int available = host.getResources().getDisplayMetrics().widthPixels - dp(40);
        // Worked example at density 3 on a 1080px screen: available is 1080 - 120 = 960, and the
        // half share is (960 - 318) / 2 = 321. If the wider label measures 150px, postWidth is
        // 198, so side = max(180, min(198, max(180, 321))) = 198px.
        int postWidth = (int) Math.ceil(Math.max(post.getPaint().measureText(post.getText().toString()),
                filter.getPaint().measureText(filter.getText().toString()))) + dp(16);
        // The outer max keeps each side button at least 60dp even when the label is wider than
        // half of the free space would allow.
        int side = Math.max(dp(60), Math.min(postWidth, Math.max(dp(60), (available - dp(106)) / 2)));
        footer.addView(post, new LinearLayout.LayoutParams(side, dp(48)));
        voiceButton = footerButton(t("按住AI搜索", "ИИ-поиск"), false); voiceButton.setTag("market-voice");
        voiceButton.setContentDescription(t("按住说话，松手后在市场里AI搜索",
                "Удерживайте, говорите и отпустите для ИИ-поиска по рынку"));
        LinearLayout.LayoutParams voiceParams = new LinearLayout.LayoutParams(0, dp(48), 1);
        voiceParams.leftMargin = dp(8); voiceParams.rightMargin = dp(8); footer.addView(voiceButton, voiceParams);
        footer.addView(filter, new LinearLayout.LayoutParams(side, dp(48)));
        // Hold-to-talk: press starts capture, release stops it and sends the audio, and a
        // cancelled gesture discards it. Every touch event is consumed, so the button never sees
        // ordinary click handling.
        voiceButton.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { hideKeyboard(); voice.press(); return true; }
            // performClick on release keeps accessibility click semantics even though the touch
            // stream is consumed here.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) { voice.release(); view.performClick(); return true; }
            if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) voice.cancel(); return true;
        });
        // A no-op click target for the performClick call made from the touch handler.
        voiceButton.setOnClickListener(buttonView -> {});
        layout.addView(footer, spaced(8)); runSearch(true);
    }
    /**
     * On API 26 and newer, labels shrink from 13sp down to 9sp in 1sp steps to fit one line
     * instead of being cut off.
     */
    private Button footerButton(String text, boolean primary) {
        Button button = button(text, primary); button.setTextSize(13); button.setSingleLine(true);
        button.setPadding(dp(8), dp(6), dp(8), dp(6));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            button.setAutoSizeTextTypeUniformWithConfiguration(9, 13, 1, TypedValue.COMPLEX_UNIT_SP);
        return button;
    }
    /**
     * The chip for the current category is drawn as the primary (dark) button. Category chips
     * other than "all" get an icon when UiIcons can supply one.
     */
    private void categoryChip(LinearLayout parent, String key, String text) {
        Button chip = button(text, key.equals(category)); chip.setTextSize(12); chip.setTag("market-category-" + key);
        if (!"all".equals(key)) {
            Drawable icon = UiIcons.drawable("market_" + key, 0xFF171717);
            if (icon != null) {
                icon.setBounds(0, 0, dp(19), dp(19)); chip.setCompoundDrawables(icon, null, null, null);
                chip.setCompoundDrawablePadding(dp(4));
            }
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2); params.rightMargin = dp(6);
        parent.addView(chip, params); chip.setOnClickListener(buttonView -> { query = search.getText().toString().trim(); category = key; showList(); });
    }

    /**
     * Runs a search page. With replace, paging restarts at offset 0 and the list is cleared;
     * otherwise the page is appended. owner is taken from a fresh ++generation, so replies to any
     * earlier search or screen request are ignored.
     */
    private void runSearch(boolean replace) {
        if (closed || !"list".equals(page)) return;
        if (active != null) active.cancel();
        // When replace is false, the existing cards stay and the next page is appended after them.
        if (replace) { offset = 0; list.removeAllViews(); }
        final int owner = ++generation;
        status.setText(t("正在找帖子…", "Ищем объявления…"));
        JSONObject body = json("q", query, "category", category, "mine", mine,
                "ai", aiSearch, "limit", 20, "offset", offset);
        active = client.request("POST", "/v1/market/search", body, new MarketClient.Reply() {
            public void ready(JSONObject reply) {
                // Replies from a superseded search or a closed dialog are dropped here, before any
                // view is touched.
                if (!current(owner)) return; active = null;
                JSONArray items = reply.optJSONArray("items");
                int count = items == null ? 0 : items.length();
                String mode = reply.optString("searchMode", "keyword");
                status.setText("ai-expanded".equals(mode) ? t("AI站内检索", "ИИ-поиск по объявлениям")
                        : ("keyword-fallback".equals(mode) ? t("AI暂不可用，已按关键词搜索", "ИИ недоступен: поиск по словам")
                        : t("站内关键词检索", "Поиск по словам")));
                int shown = 0;
                for (int i = 0; i < count; i++) {
                    JSONObject post = items.optJSONObject(i); if (post == null) continue;
                    // The public list shows only published posts, which includes posts closed
                    // locally through confirmedStates. The "mine" list shows every state.
                    if (!mine && !"published".equals(postState(post))) continue;
                    postCard(post, owner); shown++;
                }
                // The empty message appears only for the first page, so a later page in which
                // every post is filtered out adds nothing.
                if (shown == 0 && offset == 0) muted(list, mine ? t("你还没有帖子，点击下方发帖", "У вас ещё нет объявлений")
                        : t("暂时没有找到帖子，可以换个说法试试", "Ничего не найдено. Попробуйте другой запрос.")
                        , 20);
                // offset counts every item the server returned, including ones filtered out above,
                // so the next page continues where this page ended on the server.
                offset += count;
                // Worked example with total 45: pages of 20, 20 and 5 move offset to 20, 40 and
                // 45, and "more" appears after the first two pages only. If total is missing it
                // defaults to offset, and no "more" button is shown.
                int total = reply.optInt("total", offset);
                // Requiring count > 0 stops an endless "more" button when the server returns an
                // empty page but still reports a larger total.
                if (offset < total && count > 0) {
                    Button more = button(t("查看更多", "Показать ещё"), false);
                    more.setTag("market-more"); list.addView(more, spaced(10));
                    // The button removes itself before requesting the next page, so each page gets
                    // at most one "more" button at its end.
                    more.setOnClickListener(v -> { list.removeView(more); runSearch(false); });
                }
            }
            public void failed(String message) {
                if (!current(owner)) return; active = null;
                status.setText(t("暂时无法读取帖子", "Не удалось загрузить объявления"));
                error(message);
                // The retry button is appended after any cards already shown and restarts from the
                // first page.
                Button retry = button(t("重试", "Повторить"), false); list.addView(retry, spaced(15));
                retry.setOnClickListener(v -> runSearch(true));
            }
        });
    }

    /**
     * Builds one list card. Its cover image loads with the search's owner token, so a cover that
     * arrives after another search or a screen change is discarded.
     */
    private void postCard(JSONObject post, int owner) {
        LinearLayout card = column(); card.setPadding(dp(14), dp(14), dp(14), dp(14));
        card.setBackground(PreviewDialogStyle.round(host, 0xfff5f5f5, 18));
        card.setTag("market-post-" + post.optString("id"));
        card.addView(authorLine(post), new LinearLayout.LayoutParams(-1, -2));
        LinearLayout head = row();
        head.addView(categoryIcon(post.optString("category")), new LinearLayout.LayoutParams(dp(23), dp(23)));
        TextView title = label(localized(post, "title"), 16, true);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1); tp.leftMargin = dp(7);
        head.addView(title, tp); card.addView(head, spaced(12));
        TextView body = label(localized(post, "body"), 14, false); body.setMaxLines(4);
        body.setEllipsize(TextUtils.TruncateAt.END); card.addView(body, spaced(8));
        // Non-published posts show their state label. A closed post owned by the viewer also gets
        // a note that it has left the public list.
        if (!"published".equals(postState(post)))
            muted(card, stateLabel(postState(post)) + ("closed".equals(postState(post)) && post.optBoolean("owner") ? t(" · 已退出公开列表", " · скрыто из общего списка") : ""), 5);
        if (!post.optString("expiresAt").isEmpty()) muted(card, t("有效至 ", "До ") + dateOnly(post.optString("expiresAt")), 4);

        // Only the first image becomes the cover, decoded with a 256px limit on its longest side.
        JSONArray images = post.optJSONArray("images");
        if (images != null && images.length() > 0) {
            ImageView cover = thumbnail(); cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(-1, dp(120)); np.topMargin = dp(8);
            card.addView(cover, np);
            JSONObject first = images.optJSONObject(0);
            if (first != null) loadImage(cover, first.optString("url"), owner, 256);
        }
        card.setOnClickListener(v -> detail(post.optString("id")));
        list.addView(card, spaced(10));
    }

    private ImageView categoryIcon(String slug) {
        ImageView icon = new ImageView(host);
        icon.setImageDrawable(UiIcons.drawable("market_" + slug, 0xff171717));
        icon.setContentDescription(categoryName(slug));
        return icon;
    }

    private String categoryName(String slug) {
        for (int i = 0; i < KEYS.length; i++) if (KEYS[i].equals(slug))
            return russian ? RU[i] : ZH[i];
        return t("市场", "Рынок");
    }

    /**
     * Reads the language pair object stored under field and returns its text for the UI language.
     * A missing object or a missing language gives "".
     */
    private String localized(JSONObject object, String field) {
        JSONObject data = object.optJSONObject(field);
        return data == null ? "" : data.optString(russian ? "ru" : "zh", "");
    }

    /** Flag or initial + nickname + cumulative translation audio minutes. */
    private LinearLayout authorLine(JSONObject post) {
        // Builds the author row: a flag for a zh or ru original, otherwise a letter badge, then
        // the name and the usage minutes. A blank name is replaced by a generic user label before
        // it is used.
        JSONObject author = post.optJSONObject("author");
        String name = author == null ? "" : author.optString("name", "").trim();
        if (name.isEmpty()) name = t("用户", "Пользователь");
        LinearLayout line = row(); line.setTag("market-author");
        String language = post.optString("originalLanguage", "unknown");
        // Any originalLanguage other than "zh" or "ru", including a missing value, counts as
        // unknown.
        boolean known = "zh".equals(language) || "ru".equals(language);
        View identity;
        if (known) {
            ImageView flag = new ImageView(host); flag.setScaleType(ImageView.ScaleType.FIT_CENTER);
            flag.setImageResource("ru".equals(language) ? R.drawable.flag_ru : R.drawable.flag_cn);
            flag.setContentDescription("ru".equals(language)
                    ? t("发帖原文：俄文", "Язык оригинала: русский")
                    : t("发帖原文：中文", "Язык оригинала: китайский"));
            identity = flag;
        } else {
            // name is never empty here, so taking its first code point works even when that
            // character is a surrogate pair.
            TextView generated = label(name.substring(0, name.offsetByCodePoints(0, 1)), 15, true);
            generated.setGravity(Gravity.CENTER); generated.setBackground(PreviewDialogStyle.round(host, 0xffe3e3e3, 18));
            generated.setContentDescription(t("发帖原文语言暂无记录", "Язык оригинала не указан"));
            identity = generated;
        }
        identity.setTag("market-author-avatar"); line.addView(identity, new LinearLayout.LayoutParams(dp(36), dp(36)));
        LinearLayout meta = column(); TextView who = label(name, 17, true); who.setTag("market-author-name");
        who.setTypeface(PreviewDialogStyle.regular(), Typeface.BOLD); who.setSingleLine(true);
        who.setEllipsize(TextUtils.TruncateAt.END); meta.addView(who);
        // A missing author, a null usageMinutes or a non-number value all yield NaN. NaN, infinity
        // and negative values show the "not recorded" text; otherwise minutes are rounded half up,
        // so 12.5 shows as 13.
        double minutes = author == null || author.isNull("usageMinutes") ? Double.NaN : author.optDouble("usageMinutes", Double.NaN);
        String usage = Double.isNaN(minutes) || Double.isInfinite(minutes) || minutes < 0
                ? t("翻译音频时长暂无记录", "Время аудиоперевода пока не указано")
                : t("累计翻译音频时长 · ", "Всего аудиоперевода · ") + Math.max(0L, Math.round(minutes))
                + t("分钟", " мин");
        TextView speech = label(usage, 12, true); speech.setTag("market-author-duration");
        speech.setTextColor(0xff626262); meta.addView(speech, spaced(2));
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(0, -2, 1); mp.leftMargin = dp(10);
        line.addView(meta, mp);
        return line;
    }

    /**
     * Every state not handled here, including unknown ones, shows the pending-review label.
     * Callers treat "published" separately.
     */
    private String stateLabel(String state) {
        return t("closed".equals(state) ? "已解决" : "deleted".equals(state) ? "已删除"
                : "expired".equals(state) ? "已到期" : "审核处理中",
                "closed".equals(state) ? "Решено" : "deleted".equals(state) ? "Удалено"
                : "expired".equals(state) ? "Срок истёк" : "На проверке");
    }
    /**
     * A locally confirmed state for the post's id wins over the state field in the JSON.
     */
    private String postState(JSONObject post) {
        String confirmed = confirmedStates.get(post.optString("id"));
        return confirmed != null ? confirmed : post.optString("state");
    }
    /**
     * Keeps only the first ten characters when the value starts with four digits, a hyphen, two
     * digits, a hyphen and two digits; any other value gives "".
     */
    private String dateOnly(String value) { return value.matches("\\d{4}-\\d{2}-\\d{2}.*") ? value.substring(0, 10) : ""; }


    /**
     * Builds the compose screen. fresh clears the draft, preparation and keys; compose(false),
     * used when coming back from preview, rebuilds the form from draftText and draftImages.
     */
    private void compose(boolean fresh) {
        if (closed)
            return;
        // Clearing publishKey means a new draft can never reuse the idempotency key of an earlier
        // publication.
        if (fresh) {
            draftText = "";
            draftImages.clear();
            preparation = null;
            publishKey = "";
            contactsConfirmedAbsent = false;
        }
        // This local root shadows the dialog's root field; it is the freshly built screen column.
        LinearLayout root = screen("compose");
        back(root, t("发布信息", "Новое объявление"), this::showList);
        LinearLayout form = scroll(root);
        composeForm = form;
        muted(form, t("写下需求、服务和联系方式，AI会整理、翻译并提取电话、微信、WhatsApp、Telegram、MAX、VK或邮箱。照片可不加。",
                "Опишите запрос, услугу и контакты. ИИ подготовит перевод и выделит телефон, WeChat, WhatsApp, Telegram, MAX, VK или email. Фото необязательны."), 3);
        textInput = input(t("想发布什么？联系方式也写在这里，无需填写标题",
                "Что хотите разместить? Контакты напишите здесь; заголовок создаст ИИ"), 4000, true);
        textInput.setMinLines(6);
        textInput.setText(draftText);
        textInput.setTag("market-compose-text");
        form.addView(textInput, spaced(12));
        LinearLayout images = row();
        images.setTag("market-compose-images");
        form.addView(images, spaced(10));
        renderDraftImages(images);
        Button addPhoto = button(t("添加照片（最多3张）", "Добавить фото (до 3)"), false);
        addPhoto.setTag("market-add-photos");
        form.addView(addPhoto, spaced(10));
        // The 3-photo limit is checked before opening the picker. Typed text is saved first, so it
        // survives if the screen is rebuilt from draftText.
        addPhoto.setOnClickListener(button -> {
            // Copies the current text into draftText so that a later rebuild of the form restores
            // it.
            saveDraft();
            if (draftImages.size() >= 3) {
                notice(t("最多添加3张照片，可先移除一张", "Можно добавить до 3 фото. Сначала удалите одно."));
                return;
            }
            photos.select(new MarketPhoto.Result() {
                @Override
                public void ready(List<byte[]> selected) {
                    // Results that arrive after the dialog closed or the user left compose are
                    // dropped.
                    if (closed || !"compose".equals(page))
                        return;
                    // Selections beyond three are discarded silently. For example, with two photos
                    // already in the draft only the first selected image is added.
                    for (byte[] image : selected) {
                        if (draftImages.size() < 3)
                            draftImages.add(image);
                    }
                    renderDraftImages(images);
                }

                @Override
                public void failed() {
                    if (!closed)
                        notice(t("照片无法读取，请选择其他图片", "Не удалось прочитать фото. Выберите другое."));
                }
            });
        });
        reviewFeedback = label("", 13, false);
        reviewFeedback.setTag("market-review-feedback");
        reviewFeedback.setVisibility(View.GONE);
        form.addView(reviewFeedback, spaced(12));
        muted(form, t("为减少垃圾信息，发布需",
                        "Чтобы сократить спам, публикация стоит ")
                + publishCredits
                + t("点翻译额度。AI整理审核后由你确认发布；取消或未通过不扣费，有效期30天。",
                " баллов перевода. После подготовки и проверки ИИ вы подтверждаете публикацию. При отмене или отказе плата не списывается. Срок — 30 дней."),
                14);
        communityRules(form, "market-compose-rules", false);
        Button preview = button(t("AI整理并预览", "Подготовить предпросмотр"), true);
        preview.setTag("market-prepare");
        root.addView(preview, spaced(10));
        preview.setOnClickListener(button -> prepare(preview));
    }

    /**
     * Copies the trimmed text out of the form. textInput survives screen switches, so this reads
     * the last compose field that was built.
     */
    private void saveDraft() {
        if (textInput != null)
            draftText = textInput.getText().toString().trim();
    }

    /**
     * Rebuilds the photo strip from draftImages. Each slot holds a thumbnail scaled to fit, a
     * position badge and a remove button overlapping the top-right corner. Decoded bitmaps go into
     * bitmaps so the next screen switch recycles them.
     */
    private void renderDraftImages(LinearLayout images) {
        images.removeAllViews();
        images.setGravity(Gravity.TOP | Gravity.START);
        images.setClipChildren(false);
        images.setClipToPadding(false);
        int width = host.getResources().getDisplayMetrics().widthPixels;
        // Example at density 3 on a 1080px screen: (1080 - 168) / 3 - 48 = 256px, which lies
        // between dp(40) = 120 and dp(96) = 288, so each thumbnail is 256px wide.
        int maxWidth = Math.max(dp(40), Math.min(dp(96), (width - dp(56)) / 3 - dp(16)));
        for (int index = 0; index < draftImages.size(); index++) {
            byte[] bytes = draftImages.get(index);
            FrameLayout slot = new FrameLayout(host);
            slot.setTag("market-photo-" + index);
            ImageView preview = thumbnail();
            preview.setTag("market-photo-image-" + index);
            preview.setContentDescription(t("第", "Фото ") + (index + 1)
                    + t("张待发布照片", " перед публикацией"));
            Bitmap bitmap = decode(bytes, 240);
            int itemWidth = maxWidth;
            int itemHeight = dp(88);
            if (bitmap != null) {
                bitmaps.add(bitmap);
                preview.setImageBitmap(bitmap);
                // Height follows the aspect ratio at the chosen width, with a 36dp minimum. For
                // example a 240x180 decode at 256px wide gets 192px.
                itemHeight = Math.max(dp(36), Math.round(bitmap.getHeight() * itemWidth
                        / (float) bitmap.getWidth()));
                // Tall images are capped at 120dp high and narrowed instead. For example a 135x240
                // decode would be 455px high, so it becomes 360px high and round(135 * 360 / 240)
                // = 203px wide.
                if (itemHeight > dp(120)) {
                    itemHeight = dp(120);
                    itemWidth = Math.max(dp(32), Math.round(bitmap.getWidth() * itemHeight
                            / (float) bitmap.getHeight()));
                }
            }
            FrameLayout.LayoutParams imageSize = new FrameLayout.LayoutParams(itemWidth, itemHeight);
            imageSize.topMargin = dp(16);
            slot.addView(preview, imageSize);
            preview.setOnClickListener(button -> showPhoto("", bytes));
            TextView badge = label(String.valueOf(index + 1), 11, true);
            badge.setTag("market-photo-number-" + index);
            badge.setTextColor(Color.WHITE);
            badge.setGravity(Gravity.CENTER);
            badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            badge.setBackground(PreviewDialogStyle.round(host, 0xff171717, 9));
            FrameLayout.LayoutParams number = new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.BOTTOM | Gravity.LEFT);
            number.leftMargin = dp(4);
            number.bottomMargin = dp(4);
            slot.addView(badge, number);
            // The slot is 16dp larger than the image, the image has a 16dp top margin, and the
            // remove button's left margin is the image width minus 16dp, so the 32dp button sits
            // centred on the image's top-right corner.
            PhotoRemoveButton remove = new PhotoRemoveButton(host);
            remove.setOnClickListener(button -> {
                // List.remove(Object) on byte arrays matches by identity, so only this exact entry
                // is removed even when two photos have identical bytes. The page check stops a
                // stale strip from editing the draft.
                if (button.isEnabled() && !closed && "compose".equals(page)
                        && draftImages.remove(bytes)) {
                    renderDraftImages(images);
                }
            });
            remove.setTag("market-remove-photo-" + index);
            remove.setContentDescription(t("移除第", "Удалить фото ")
                    + (index + 1) + t("张照片", ""));
            FrameLayout.LayoutParams removeSize = new FrameLayout.LayoutParams(dp(32), dp(32));
            // Anchors the remove button 16dp left of the image's right edge so it straddles the
            // corner; clipChildren is off so the overhang stays visible.
            removeSize.leftMargin = itemWidth - dp(16);
            slot.addView(remove, removeSize);
            slot.setClipChildren(false);
            // Slots after the first get an 8dp gap on the left.
            LinearLayout.LayoutParams slotSize = new LinearLayout.LayoutParams(itemWidth + dp(16),
                    itemHeight + dp(16));
            if (index > 0)
                slotSize.leftMargin = dp(8);
            images.addView(slot, slotSize);
        }
    }

    /**
     * Sends the draft for AI preparation and review. The guards run in order: photos still
     * processing, config not loaded, and nothing to send. The whole form and the button stay
     * disabled until the reply arrives.
     */
    private void prepare(Button button) {
        if (photos.busy()) {
            notice(t("照片正在处理，请稍候再预览", "Фото ещё обрабатываются. Подождите перед предпросмотром."));
            return;
        }
        // configured is set only by the config reply in showPost; until then fees may still be the
        // defaults, so preparation waits.
        if (!configured) {
            notice(t("市场正在连接，请稍后重试", "Рынок подключается. Попробуйте позже."));
            return;
        }
        saveDraft();
        // A draft needs text or at least one photo; either alone is enough.
        if (draftText.isEmpty() && draftImages.isEmpty()) {
            notice(t("请填写内容或添加照片", "Введите текст или добавьте фото"));
            return;
        }
        hideKeyboard();
        if (reviewFeedback != null)
            reviewFeedback.setVisibility(View.GONE);
        enableFields(composeForm, false);
        button.setEnabled(false);
        button.setText(t("AI正在整理审核…",
                "ИИ готовит и проверяет…"));
        // Each photo is sent as Base64 without line breaks, in draft order, so the server's image
        // indexes match positions in draftImages.
        JSONArray images = new JSONArray();
        for (byte[] image : draftImages)
            images.put(json("jpegBase64", Base64.encodeToString(image, Base64.NO_WRAP)));
        // owner is the current generation without incrementing it, so leaving compose or closing
        // the dialog makes this reply stale.
        int owner = generation;
        // A new random requestId is sent on every attempt, and the category is always sent as
        // "all".
        active = client.request("POST", "/v1/market/prepare", json(
                "requestId", UUID.randomUUID().toString(), "text", draftText,
                "category", "all", "images", images), new MarketClient.Reply() {
            @Override
            public void ready(JSONObject value) {
                if (!current(owner))
                    return;
                active = null;
                enableFields(composeForm, true);
                button.setEnabled(true);
                button.setText(t("AI整理并预览", "Подготовить предпросмотр"));
                // The reply counts as approved only when status is "approved" and it carries a
                // non-empty previewToken and a preview object; anything else shows the review
                // reason and stays on compose.
                if (!"approved".equals(value.optString("status")) || value.optString("previewToken", "").isEmpty()
                        || value.optJSONObject("preview") == null) {
                    String reason = reviewReason(value);
                    if (reviewFeedback != null) {
                        reviewFeedback.setText(reason);
                        reviewFeedback.setVisibility(View.VISIBLE);
                        // Scrolling runs after layout so the newly shown feedback has its real
                        // size when it is brought into view.
                        reviewFeedback.post(() -> {
                            if (current(owner) && reviewFeedback != null) {
                                reviewFeedback.requestRectangleOnScreen(new Rect(0, 0,
                                        reviewFeedback.getWidth(), reviewFeedback.getHeight()), false);
                            }
                        });
                    }
                    notice(t("请查看审核原因与修改建议，未扣发布费。",
                            "Посмотрите причины проверки и рекомендации. Плата не списана."));
                    return;
                }
                // A newly approved preparation resets contact confirmation, because its contact
                // list may differ from the one confirmed before.
                preparation = value;
                contactsConfirmedAbsent = false;
                publishCredits = positive(value.optInt("publishCredits", publishCredits), publishCredits);
                // A new idempotency key per approved preparation: retries of publishing this
                // preview share the key, and a new preview gets a new one.
                publishKey = UUID.randomUUID().toString();
                preview();
            }

            @Override
            public void failed(String message) {
                if (!current(owner))
                    return;
                active = null;
                enableFields(composeForm, true);
                button.setEnabled(true);
                button.setText(t("AI整理并预览", "Подготовить предпросмотр"));
                error(message);
            }
        });
    }

    /**
     * Publishes the approved preview. The button's enabled state doubles as a re-entry guard. When
     * the preview has no contacts, the user must confirm once before the request is sent.
     */
    private void publish(Button publish) {
        if (preparation == null || !publish.isEnabled()) return;
        // The confirm dialog calls publish() again only after the user accepts, with the flag now
        // set.
        if (requiresNoContactConfirmation() && !contactsConfirmedAbsent) {
            // Captures the preparation being confirmed, so an acceptance made after a newer
            // preparation replaced it is ignored.
            JSONObject confirmedPreparation = preparation;
            confirm(t("未识别到联系方式，仍要发布？", "Разместить без контактов?"),
                    t("其他人将无法通过帖子联系你。确认仍发布后扣",
                            "Другие не смогут связаться с вами через объявление. После подтверждения спишется ")
                            + publishCredits + t("点。也可取消返回补充。",
                            " баллов. Можно вернуться и дополнить текст."),
                    t("仍然发布", "Всё равно разместить"), () -> {
                        // Identity comparison: the acceptance applies only to the exact JSONObject
                        // the dialog was shown for.
                        if (preparation != confirmedPreparation || closed) return;
                        contactsConfirmedAbsent = true;
                        publish(publish);
                    });
            return;
        }
        // Disabled until the reply; it is re-enabled only on failure, because success moves to
        // another screen.
        publish.setEnabled(false);
        // The token is taken without incrementing generation, so navigating away makes this reply
        // stale.
        int token = generation;
        JSONObject body = json("previewToken", preparation.optString("previewToken"),
                "idempotencyKey", publishKey);
        // The flag is added to the body whenever the preview needs no-contact confirmation; by
        // this point the user has given it.
        if (requiresNoContactConfirmation()) {
            try {
                body.put("contactsConfirmedAbsent", true);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        active = client.request("POST", "/v1/market/publish", body,
                new MarketClient.Reply() {
                    @Override
                    public void ready(JSONObject value) {
                        if (!current(token)) return;
                        active = null;
                        // The balance is refreshed before any view work, because the charge has
                        // been applied once the server replies with success.
                        balanceChanged.run();
                        JSONObject created = value.optJSONObject("post");
                        // The draft is discarded so that reopening compose cannot republish the
                        // same content.
                        preparation = null;
                        draftImages.clear();
                        draftText = "";
                        // A returned post whose effective state is not published gets a different
                        // notice, and its detail page is still opened.
                        notice(created != null
                                && !"published".equals(postState(created))
                                ? MarketDialog.this.t("这条帖子已结束，未重新发布",
                                "Объявление уже закрыто и не размещено заново")
                                : MarketDialog.this.t("已发布", "Опубликовано"));
                        // Opens the new post's detail page; with no post in the reply, the list
                        // switches to "mine" instead.
                        if (created != null) detail(created.optString("id"));
                        else {
                            mine = true;
                            showList();
                        }
                    }

                    @Override
                    public void failed(String code) {
                        if (!current(token)) return;
                        active = null;
                        // Re-enabling allows a retry that reuses publishKey, so repeating a
                        // timed-out publication sends the same idempotency key.
                        publish.setEnabled(true);
                        if ("MARKET_TIMEOUT".equals(code)
                                || "MARKET_NETWORK_ERROR".equals(code)) {
                            // Publication may have gone through; a retry reuses
                            // the same idempotency key.
                            notice(MarketDialog.this.t(
                                    "发布结果暂未确认，可重试确认或先查看我的帖子，避免重复编辑发布。",
                                    "Результат пока не подтверждён. Повторите подтверждение "
                                            + "или проверьте свои объявления."));
                            return;
                        }
                        error(code);
                    }
                });
    }

    /**
     * Shows both language versions of the approved preview, the detected contacts, the draft
     * photos and the confirm button. Its back paths return to compose without clearing the draft.
     */
    private void preview() {
        if (closed || preparation == null) return;
        LinearLayout root = screen("preview");
        back(root, t("确认双语内容", "Проверьте обе версии"),
                () -> compose(false));
        LinearLayout body = scroll(root);
        JSONObject value = preparation.optJSONObject("preview");
        // Without a preview object, the screen keeps only its header and an empty scroll area.
        if (value == null) return;
        LinearLayout category = row();
        category.setTag("market-preview-category");
        category.addView(categoryIcon(value.optString("category")),
                new LinearLayout.LayoutParams(dp(25), dp(25)));
        category.addView(label(categoryName(value.optString("category")),
                15, true));
        body.addView(category, spaced(8));
        bilingual(body, value, "title", 18, true);
        bilingual(body, value, "body", 15, false);
        JSONArray types = value.optJSONArray("contactTypes");
        // The photo count prefers the server's imagesCount and falls back to the local draft size;
        // contact types are listed, or a "not found" text when there are none.
        muted(body, t("照片：", "Фото: ") + value.optInt(
                "imagesCount", draftImages.size()) + " · "
                + t("联系方式：", "Контакты: ")
                + (types == null || types.length() == 0
                ? t("未识别到", "не найдены") : contactTypes(types)), 14);
        JSONArray contacts = value.optJSONArray("contacts");
        // Contacts are selectable so the user can check them. Entries that are not objects are
        // skipped.
        if (contacts != null) {
            for (int i = 0; i < contacts.length(); i++) {
                JSONObject contact = contacts.optJSONObject(i);
                if (contact == null) continue;
                TextView contactText = label(contactType(contact.optString("type"))
                        + "  " + contact.optString("value"), 15, true);
                contactText.setTextIsSelectable(true);
                body.addView(contactText, spaced(7));
            }
        }
        // Thumbnails share the row width equally (weight 1 each) and are decoded at 180px; tapping
        // one opens the full viewer from the draft bytes.
        if (!draftImages.isEmpty()) {
            LinearLayout images = row();
            for (byte[] image : draftImages) {
                ImageView view = thumbnail();
                Bitmap bitmap = decode(image, 180);
                if (bitmap != null) {
                    bitmaps.add(bitmap);
                    view.setImageBitmap(bitmap);
                }
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(0, dp(88), 1);
                params.rightMargin = dp(5);
                images.addView(view, params);
                view.setOnClickListener(ignored -> showPhoto("", image));
            }
            body.addView(images, spaced(12));
        }
        // The note reflects requiresNoContactConfirmation(), which is the same test that publish()
        // uses.
        muted(body, requiresNoContactConfirmation()
                ? t("未识别到联系方式。仍可发布，确认前请留意其他人将无法通过这条帖子联系你。",
                "Контакты не найдены. Объявление можно разместить, но другие не смогут "
                        + "связаться с вами через него.")
                : t("联系方式不会出现在公开正文中，解锁后才可查看。",
                "Контакты доступны только после открытия и не публикуются в общем тексте."), 8);
        communityRules(root, "market-preview-rules", true);
        // The button label includes the current fee, which may have been updated by the prepare
        // reply.
        Button confirm = button(t("确认发布 · ", "Опубликовать · ")
                + publishCredits + t("点", " баллов"), true);
        confirm.setTag("market-confirm-publish");
        root.addView(confirm, spaced(8));
        confirm.setOnClickListener(ignored -> publish(confirm));
        Button modify = button(t("返回修改", "Изменить"), false);
        root.addView(modify, spaced(8));
        modify.setOnClickListener(ignored -> compose(false));
    }

    /**
     * Maps each type code to its label and joins them with the Chinese enumeration comma, whatever
     * the UI language.
     */
    private String contactTypes(JSONArray values) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < values.length(); i++) {
            result.add(contactType(values.optString(i)));
        }
        return TextUtils.join("、", result);
    }

    /**
     * Shows the UI language's version first and the other language below, each under its own
     * caption and selectable. A missing pair adds nothing.
     */
    private void bilingual(
            LinearLayout body,
            JSONObject value,
            String field,
            int size,
            boolean bold
    ) {
        JSONObject pair = value.optJSONObject(field);
        if (pair == null) return;
        String first = russian ? "ru" : "zh";
        String second = russian ? "zh" : "ru";
        muted(body, russian ? "Русский" : "中文", 15);
        TextView primary = label(pair.optString(first), size, bold);
        primary.setTextIsSelectable(true);
        body.addView(primary, spaced(5));
        muted(body, russian ? "中文" : "Русский", 12);
        TextView secondary = label(pair.optString(second), size, bold);
        secondary.setTextIsSelectable(true);
        body.addView(secondary, spaced(5));
    }
    /**
     * True when the top-level preparation or its preview sets contactsConfirmationRequired, or
     * when the preview carries a contacts array that is empty. A missing contacts array alone
     * gives false.
     */
    private boolean requiresNoContactConfirmation() {
        if (preparation == null) return false;
        JSONObject value = preparation.optJSONObject("preview");
        if (preparation.optBoolean("contactsConfirmationRequired")
                || (value != null && value.optBoolean("contactsConfirmationRequired"))) return true;
        JSONArray contacts = value == null ? null : value.optJSONArray("contacts");
        return contacts != null && contacts.length() == 0;
    }
    /**
     * Opens a post's detail page after validating the id with the same pattern as showPost.
     * Invalid ids are ignored, and the current screen stays as it is.
     */
    private void detail(String postId) {
        if (closed || postId == null || !postId.matches("[A-Za-z0-9_-]{1,100}")) return;
        LinearLayout root = screen("detail");
        detailPostId = postId;
        back(root, t("帖子详情", "Объявление"), this::showList);
        LinearLayout body = scroll(root);
        muted(body, t("正在读取…", "Загрузка…"), 15);
        // The token is captured after screen() has bumped generation, so only this detail visit
        // can fill the body.
        int token = generation;
        active = client.request("GET", "/v1/market/posts/" + postId, null, new MarketClient.Reply() {
            @Override
            public void ready(JSONObject value) {
                if (!current(token)) return;
                active = null;
                JSONObject post = value.optJSONObject("post");
                body.removeAllViews();
                if (post == null) {
                    muted(body, t("帖子暂不可用", "Объявление недоступно"), 10);
                    return;
                }
                renderDetail(body, root, post, token);
            }

            @Override
            public void failed(String code) {
                if (!current(token)) return;
                active = null;
                body.removeAllViews();
                muted(body, t("帖子暂不可用", "Объявление недоступно"), 10);
                error(code);
            }
        });
    }

    /**
     * Fills the detail page. The footer parameter is the screen root, so the unlock button lands
     * below the scroll area and stays visible. Images and contact results are tied to the owner
     * token of this visit.
     */
    private void renderDetail(LinearLayout detail, LinearLayout footer, final JSONObject post, final int owner) {
        detail.addView(authorLine(post), spaced(6));
        final String id = post.optString("id");
        LinearLayout category = row();
        ImageView icon = categoryIcon(post.optString("category"));
        category.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));
        category.addView(label(categoryName(post.optString("category")), 14, true));
        detail.addView(category, spaced(3));
        detail.addView(label(localized(post, "title"), 20, true), spaced(12));
        TextView body = label(localized(post, "body"), 16, false);
        body.setTextIsSelectable(true);
        detail.addView(body, spaced(12));
        muted(detail, t("用户发布，AI整理与翻译；不代表平台立场或交易担保。",
                "Опубликовано пользователем, подготовлено и переведено ИИ. Это не позиция платформы и не гарантия сделки."), 7);
        final Button other = button(t("查看俄文", "Показать китайский"), false);
        other.setTag("market-other-language");
        detail.addView(other, spaced(10));
        // A one-element array so the click lambda can toggle it. The other-language text is built
        // lazily on the first open and then only shown or hidden.
        final boolean[] open = new boolean[] {false};
        final LinearLayout translation = column();
        translation.setVisibility(View.GONE);
        detail.addView(translation, spaced(4));
        // Each click toggles visibility; the text views are added only when the container is still
        // empty.
        other.setOnClickListener(v -> {
            open[0] = !open[0];
            translation.setVisibility(open[0] ? View.VISIBLE : View.GONE);
            if (translation.getChildCount() == 0) {
                JSONObject title = post.optJSONObject("title");
                JSONObject content = post.optJSONObject("body");
                translation.addView(label(title == null ? "" : title.optString(russian ? "zh" : "ru"), 18, true));
                translation.addView(label(content == null ? "" : content.optString(russian ? "zh" : "ru"), 15, false), spaced(8));
            }
        });
        // Uses the confirmed local state when there is one, so a post the owner just closed no
        // longer shows as published.
        String state = postState(post);
        muted(detail, "published".equals(state) ? t("已发布", "Опубликовано") : stateLabel(state), 10);
        if (!post.optString("expiresAt").isEmpty()) {
            muted(detail, t("有效至 ", "Действует до ") + dateOnly(post.optString("expiresAt")), 4);
        }
        JSONObject status = post.optJSONObject("reportStatus");
        // Report status is shown only to the owner, and only when count is positive; hidden posts
        // get the stronger message.
        if (post.optBoolean("owner") && status != null && status.optInt("count") > 0) {
            String text = status.optBoolean("hidden")
                    ? t("收到多次举报，已暂时隐藏等待复核", "Временно скрыто после жалоб, ожидает проверки")
                    : t("收到举报，平台将复核内容", "Получена жалоба. Содержание будет проверено.");
            muted(detail, text, 6);
        }
        // Each image is loaded at up to 700px for the page; tapping it opens the full viewer,
        // which fetches the same url again at up to 2000px.
        JSONArray images = post.optJSONArray("images");
        if (images != null) {
            for (int i = 0; i < images.length(); i++) {
                JSONObject image = images.optJSONObject(i);
                if (image == null) {
                    continue;
                }
                ImageView view = thumbnail();
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(190));
                params.topMargin = dp(10);
                detail.addView(view, params);
                String url = image.optString("url");
                loadImage(view, url, owner, 700);
                view.setOnClickListener(v -> enlarge(url));
            }
        }
        // Contact results are rebuilt only inside this generation-guarded result container.
        final LinearLayout contacts = column();
        contacts.setTag("market-contact-result");
        detail.addView(contacts, spaced(12));
        // The unlock button appears only when the server reports contacts; otherwise the contact
        // container stays empty.
        if (post.optBoolean("contactsAvailable")) {
            // Owners and users who have already unlocked the post skip the paid confirmation and
            // fetch the contacts directly.
            final boolean viewing = post.optBoolean("contactsUnlocked") || post.optBoolean("owner");
            final Button unlock = button(viewing
                    ? t("查看联系方式", "Показать контакты")
                    : t("查看联系方式 · ", "Открыть контакты · ") + contactCredits
                    + t("点", " баллов"), true);
            unlock.setTag("market-unlock");
            footer.addView(unlock, spaced(8));
            // For a paid unlock the confirm dialog states the fee and then calls unlock(), which
            // reuses the post's idempotency key.
            unlock.setOnClickListener(v -> {
                if (viewing) {
                    unlock(id, unlock, contacts);
                } else {
                    confirm(t("解锁联系方式 · ", "Открыть контакты · ") + contactCredits
                                    + t("点", " баллов"),
                            t("为减少骚扰，解锁需",
                                    "Для защиты от нежелательных обращений открытие контактов стоит ")
                                    + contactCredits
                                    + t("点翻译额度。同账号同帖只扣一次，之后查看不重复扣费。",
                                    " баллов перевода. Для одного аккаунта и объявления списание однократное; повторный просмотр бесплатный."),
                            t("确认解锁", "Открыть"), () -> unlock(id, unlock, contacts));
                }
            });
        }
        // Owners get close and delete. Close is offered only while the effective state is
        // published, and delete is always offered. Non-owners get only the report button.
        if (post.optBoolean("owner")) {
            LinearLayout ownerButtons = row();
            if ("published".equals(postState(post))) {
                Button resolve = button(t("已解决", "Решено"), false);
                resolve.setTag("market-resolve");
                ownerButtons.addView(resolve, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                resolve.setOnClickListener(v -> confirm(t("标为已解决？", "Отметить решённым?"), "",
                        t("确认", "Подтвердить"), () -> changeState(id, "closed")));
            }
            Button delete = button(t("删除帖子", "Удалить"), false);
            delete.setTag("market-delete");
            LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            deleteParams.leftMargin = dp(8);
            ownerButtons.addView(delete, deleteParams);
            detail.addView(ownerButtons, spaced(15));
            delete.setOnClickListener(v -> confirm(t("删除这条帖子？", "Удалить объявление?"), "",
                    t("删除", "Удалить"), () -> changeState(id, "deleted")));
        } else {
            Button report = button(t("举报", "Пожаловаться"), false);
            report.setTag("market-report");
            detail.addView(report, spaced(15));
            report.setOnClickListener(v -> report(id));
        }
    }

    /**
     * Fetches a post's contacts and replaces the result container with them, each with a copy
     * button. The disabled button serves as the guard against a second request while one is
     * pending.
     */
    private void unlock(String id, Button button, LinearLayout contacts) {
        // A tap that arrives while a request is already pending does nothing.
        if (!button.isEnabled()) {
            return;
        }
        button.setEnabled(false);
        final int owner = generation;
        // The key stays in unlockKeys after success or failure, so every later unlock of this post
        // sends the same idempotency key.
        String key = unlockKeys.get(id);
        if (key == null) {
            key = UUID.randomUUID().toString();
            unlockKeys.put(id, key);
        }
        // The token is the current generation without incrementing it, so leaving the detail page
        // or closing the dialog drops the reply.
        active = client.request("POST", "/v1/market/posts/" + id + "/contacts",
                json("idempotencyKey", key), new MarketClient.Reply() {
                    @Override
                    public void ready(JSONObject data) {
                        if (!current(owner)) {
                            return;
                        }
                        active = null;
                        balanceChanged.run();
                        button.setEnabled(true);
                        button.setText(t("已解锁 · 查看联系方式", "Открыто · Показать контакты"));
                        // After a successful unlock, further taps call unlock() directly and skip
                        // the confirm dialog.
                        button.setOnClickListener(v -> unlock(id, button, contacts));
                        contacts.removeAllViews();
                        JSONArray values = data.optJSONArray("contacts");
                        // A missing or empty contacts array gives a muted message instead of rows.
                        if (values == null || values.length() == 0) {
                            muted(contacts, t("暂时没有联系方式", "Контакты недоступны"), 8);
                            return;
                        }
                        for (int i = 0; i < values.length(); i++) {
                            JSONObject contact = values.optJSONObject(i);
                            if (contact == null) {
                                continue;
                            }
                            String value = contact.optString("value");
                            TextView item = label(contactType(contact.optString("type")) + "  " + value, 16, true);
                            item.setTextIsSelectable(true);
                            contacts.addView(item, spaced(9));
                            Button copy = button(t("复制", "Копировать"), false);
                            contacts.addView(copy, spaced(5));
                            // Copies the raw value as plain text; the notice is shown even when no
                            // clipboard service is available.
                            copy.setOnClickListener(v -> {
                                ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Activity.CLIPBOARD_SERVICE);
                                if (clipboard != null) {
                                    clipboard.setPrimaryClip(ClipData.newPlainText(t("联系方式", "Контакты"), value));
                                }
                                notice(t("已复制", "Скопировано"));
                            });
                        }
                    }

                    @Override
                    public void failed(String message) {
                        if (!current(owner)) {
                            return;
                        }
                        active = null;
                        button.setEnabled(true);
                        error(message);
                    }
                });
    }

    /**
     * Known codes map to a localized phone label or to fixed product names; any other code,
     * including "", gets a generic contact label.
     */
    private String contactType(String value) {
        if ("phone".equals(value)) {
            return t("电话", "Телефон");
        }
        if ("wechat".equals(value)) {
            return "WeChat";
        }
        if ("telegram".equals(value)) {
            return "Telegram";
        }
        if ("whatsapp".equals(value)) {
            return "WhatsApp";
        }
        if ("email".equals(value)) {
            return "Email";
        }
        if ("max".equals(value)) {
            return "MAX";
        }
        if ("vk".equals(value)) {
            return "VK";
        }
        return t("联系", "Контакт");
    }

    /**
     * Adds the rules disclaimer and an underlined, tappable rules link. publish selects the
     * wording for the preview screen over the compose wording, and testId becomes the link's tag.
     */
    private void communityRules(LinearLayout root, String testId, boolean publish) {
        muted(root, publish
                ? t("发布即表示已阅读并同意社区规则。内容由你负责，不代表平台立场，平台依法管理。",
                "Публикуя, вы принимаете правила. За материал отвечает автор; он не выражает позицию платформы. Платформа управляет содержанием по закону.")
                : t("发布前请阅读社区规则。内容由发布者负责，不代表平台立场，平台依法管理。",
                "Перед публикацией прочитайте правила. За материал отвечает автор; он не выражает позицию платформы. Платформа управляет содержанием по закону."), 10);
        TextView link = label(t("社区发布规则", "Правила публикации"), 13, true);
        link.setTag(testId);
        link.setPaintFlags(link.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        link.setMinHeight(dp(40));
        link.setGravity(Gravity.CENTER_VERTICAL);
        link.setClickable(true);
        // A rules dialog that opens is tracked in children, so screen switches and finish()
        // dismiss it.
        link.setOnClickListener(v -> {
            Dialog rules = AppLegalContent.showCommunityRules(host, russian);
            if (rules != null) {
                children.add(rules);
                rules.setOnDismissListener(d -> children.remove(rules));
            }
        });
        root.addView(link, spaced(0));
    }

    /**
     * Builds the rejection text shown on compose. Structured issues win; otherwise the code is
     * read from reviewReason.code, falling back to the top-level reasonCode, and image codes are
     * prefixed with the photo numbers from reviewImages().
     */
    private String reviewReason(JSONObject preview) {
        JSONObject reason = preview.optJSONObject("reviewReason");
        if (reason == null && preview.optJSONObject("preview") != null) {
            reason = preview.optJSONObject("preview").optJSONObject("reviewReason");
        }
        // The nested preview.reviewReason is consulted only when there is no top-level
        // reviewReason.
        String issueReason = reviewIssues(reason);
        if (!issueReason.isEmpty()) return issueReason;
        String code = "";
        if (reason == null) {
            code = preview.optString("reasonCode");
        } else {
            code = reason.optString("code", preview.optString("reasonCode"));
        }
        // reviewImages accepts null and then returns a generic photo label.
        String imageStatus = reviewImages(reason);
        if ("AI_SAFETY_REVIEW".equals(code) || "UNSAFE".equals(code)) {
            return t(
                    "AI尚未确认这条内容的安全性，未提供具体类别，可能存在误判。请核对图文并调整后重新审核；未扣发布费。",
                    "ИИ пока не подтвердил безопасность и не указал конкретную категорию. Возможна ошибка. Проверьте текст и фото и отправьте заново. Плата не списана.");
        }
        if ("IMAGE_SAFETY_REVIEW".equals(code)) {
            return imageStatus + t(
                    "的安全性尚未被AI确认，未提供具体类别。请核对或更换图片后重新审核；未扣发布费。",
                    ": ИИ пока не подтвердил безопасность и не указал конкретную категорию. Проверьте или замените фото. Плата не списана.");
        }
        if ("IMAGE_CONTACT".equals(code)) {
            return imageStatus + t("被AI识别为疑似含联系方式。",
                    ": ИИ предположил наличие контактных данных. ")
                    + reviewAdvice("CONTACT_INFO", true)
                    + reviewFeeNotice();
        }
        if ("IMAGE_QR".equals(code)) {
            return imageStatus + t("被AI识别为疑似含二维码。",
                    ": ИИ предположил наличие QR-кода. ")
                    + reviewAdvice("QR", true)
                    + reviewFeeNotice();
        }
        if ("IMAGE_UNCERTAIN".equals(code)) {
            return imageStatus + t(
                    "暂时无法清楚判断，请换用清晰图片后重试。未扣发布费。",
                    " пока не удалось проверить. Используйте более чёткие изображения. Плата не списана.");
        }
        if ("NUMBER_GROUNDING".equals(code)) {
            return t(
                    "AI译文中的数字与原文未能对应，请核对数量、价格等数字后重试。未扣发布费。",
                    "Числа в переводе не удалось сопоставить с оригиналом. Проверьте количество и цены. Плата не списана.");
        }
        if ("AI_UNCERTAIN".equals(code)) {
            return t(
                    "AI暂不能确认这条内容，请补充明确的信息后重试。未扣发布费。",
                    "ИИ пока не может проверить это объявление. Уточните информацию и повторите. Плата не списана.");
        }
        // Codes not handled above go on to the string overload, which has its own default text.
        return reviewReason(code);
    }

    /**
     * Turns up to 48 issue objects into numbered, deduplicated paragraphs. Issues with an unknown
     * category, a non-integer imageIndex or an index outside the draft are skipped and flagged,
     * and the flag adds a note asking the user to check the whole post.
     */
    private String reviewIssues(JSONObject reason) {
        JSONArray issues = reason == null ? null : reason.optJSONArray("issues");
        if (issues == null || issues.length() == 0) return "";
        StringBuilder builder = new StringBuilder();
        Set<String> seen = new LinkedHashSet<>();
        // More than 48 issues counts as incomplete even if every listed issue is valid, because
        // the rest are never read.
        boolean invalid = issues.length() > 48;
        for (int index = 0; index < Math.min(48, issues.length()); index++) {
            JSONObject issue = issues.optJSONObject(index);
            if (issue == null) {
                invalid = true;
                continue;
            }
            String category = issue.optString("category", "");
            String issueText = reviewCategory(category);
            Object imageValue = issue.opt("imageIndex");
            // imageIndex must be a JSON integer or an explicit null. A missing key makes opt
            // return Java null, which is neither, so the issue is flagged as invalid.
            boolean hasImage = imageValue instanceof Integer || imageValue instanceof Long;
            // An unknown category maps to "", so it is treated as invalid here.
            if (issueText.isEmpty() || (!hasImage && imageValue != JSONObject.NULL)) {
                invalid = true;
                continue;
            }
            // Example with two draft photos: imageIndex 1 is shown as photo 2, while imageIndex 2
            // or -1 is rejected below; the check also rejects any index of 3 or more.
            long imageIndex = hasImage ? ((Number) imageValue).longValue() : -1;
            // Only the first three draft photos can be referenced
            if (hasImage && (imageIndex < 0 || imageIndex >= draftImages.size()
                    || imageIndex >= 3)) {
                invalid = true;
                continue;
            }
            // Text issues have no image position, so location "whole" reads as the whole text
            // instead of the whole photo.
            String location = reviewLocation(issue.optString("location", "unknown"), hasImage);
            String target = hasImage
                    ? t("第", "Фото ") + (imageIndex + 1)
                    + t("张照片", "")
                    : t("正文", "Текст");
            String action = reviewAction(issue.optString("actionCode", "review"));
            String advice = reviewAdvice(category, hasImage);
            String item = target + " · " + location + "\n"
                    + t("AI检测：", "Оценка ИИ: ") + issueText + "\n"
                    + action + advice;
            // Identical rendered items are shown once, and LinkedHashSet keeps them in first-seen
            // order.
            if (seen.add(item)) {
                if (builder.length() > 0) builder.append("\n\n");
                builder.append(item);
            }
        }
        // When every issue was rejected, a generic incomplete-result message is returned instead
        // of an empty list.
        if (builder.length() == 0) {
            return t("AI返回的检测信息不完整，暂不能确认具体原因。请核对图文后重新审核。",
                    "Результат проверки ИИ неполный; конкретная причина не подтверждена. "
                            + "Проверьте материал и отправьте заново.")
                    + "\n\n" + reviewFeeNotice();
        }
        // The incomplete-data note is appended after the valid items whenever any issue was
        // skipped or the list was truncated.
        if (invalid) {
            builder.append("\n\n").append(t(
                    "部分检测信息不完整，请同时核对整条图文。",
                    "Часть результатов неполная. Проверьте также весь текст и все фото."));
        }
        return t("AI检测到以下需要处理或复核的内容，可能存在误判：\n\n",
                "ИИ отметил следующие моменты. Возможна ошибка, нужна проверка:\n\n") + builder
                + "\n\n" + reviewFeeNotice();
    }

    /**
     * Returns the localized label for a known category; any other category returns "", which
     * reviewIssues treats as invalid.
     */
    private String reviewCategory(String category) {
        if ("QR".equals(category)) {
            return t("疑似二维码", "возможный QR-код");
        }
        if ("CONTACT_INFO".equals(category)) {
            return t("疑似联系方式", "возможные контактные данные");
        }
        if ("SEXUAL".equals(category)) {
            return t("疑似色情或性暗示内容", "возможный сексуальный контент");
        }
        if ("POLITICAL_SENSITIVE".equals(category)) {
            return t(
                    "疑似政治敏感内容，需复核",
                    "возможно политически чувствительный материал; нужна проверка");
        }
        if ("GRAPHIC_VIOLENCE".equals(category)) {
            return t(
                    "疑似血腥或严重暴力画面",
                    "возможные сцены жестокости или тяжёлого насилия");
        }
        if ("VIOLENT_EXTREMISM".equals(category)) {
            return t(
                    "疑似暴力极端主义内容",
                    "возможный материал о насильственном экстремизме");
        }
        if ("HATE".equals(category)) {
            return t(
                    "疑似针对群体的仇恨内容",
                    "возможные высказывания ненависти к группе людей");
        }
        if ("ILLEGAL_TRADE".equals(category)) {
            return t(
                    "疑似受限制的交易信息",
                    "возможное предложение запрещённых или ограниченных товаров");
        }
        if ("FRAUD".equals(category)) {
            return t(
                    "疑似误导或欺诈风险",
                    "возможный риск обмана или вводящей в заблуждение информации");
        }
        if ("PRIVACY".equals(category)) {
            return t(
                    "疑似涉及他人隐私",
                    "возможные чужие личные данные");
        }
        if ("UNCERTAIN".equals(category) || "OTHER".equals(category)) {
            return t(
                    "AI暂不能确认具体问题，需复核",
                    "ИИ пока не может уточнить причину; нужна проверка");
        }
        return "";
    }

    /*
     * Builds localized review messages for an image or text position, an action, and a review category.
     */
    private String reviewLocation(String location,boolean image){
        // Unknown positions, including the "unknown" default passed in by reviewIssues, fall
        // through to the "position not determined" text.
        if("top_left".equals(location))return t("左上角","слева вверху");
        if("top_right".equals(location))return t("右上角","справа вверху");
        if("bottom_left".equals(location))return t("左下角","слева внизу");
        if("bottom_right".equals(location))return t("右下角","справа внизу");
        if("center".equals(location))return t("中间","в центре");
        // image decides whether "whole" refers to the whole photo or the whole text.
        if("whole".equals(location))return t(image?"整张图片":"全文",image?"всё фото":"весь текст");
        return t("具体位置未确定","точное место не определено");
    }

    /**
     * Only "edit" and "remove" have their own prefixes; every other action code gets the review
     * prefix.
     */
    private String reviewAction(String action){
        if("edit".equals(action))return t("修改建议：","Как исправить: ");
        if("remove".equals(action))return t("移除建议：","Что убрать: ");
        return t("复核建议：","Что проверить: ");
    }

    /**
     * The image flag matters only for the QR, contact and sexual categories; the others have one
     * text for both, and unknown categories get the generic advice.
     */
    private String reviewAdvice(String category,boolean image){
        if("QR".equals(category)||"CONTACT_INFO".equals(category))return image
                ? t("请移除或遮挡图中的二维码、网址和私号；需要保留的联系方式请写在正文，由AI单独提取并在预览中核对。","Уберите или закройте на фото QR-коды, ссылки и личные контакты. Нужные контакты напишите в тексте: ИИ выделит их отдельно, а вы проверите в предпросмотре.")
                : t("请把真实联系方式在正文中写清楚，去掉无关的引流信息；AI会单独提取，请在预览中核对。","Чётко укажите реальные контакты в тексте и уберите посторонние перенаправления. ИИ выделит контакты отдельно; проверьте их в предпросмотре.");
        if("SEXUAL".equals(category))return image
                ? t("请移除或更换疑似含裸露、性暗示等内容的图片，再提交审核。","Уберите или замените фото с возможной наготой или сексуальными намёками и отправьте заново.")
                : t("请移除露骨或性暗示描述，保留正常商品或服务信息后重新审核。","Уберите откровенные описания или сексуальные намёки. Оставьте обычное описание товара или услуги.");
        if("POLITICAL_SENSITIVE".equals(category))return t("请核对并去掉无关的政治宣传、煽动或敏感标识，保留与需求或商品直接相关的图文后重新审核。","Проверьте и уберите постороннюю политическую агитацию, призывы или чувствительную символику. Оставьте материал о товаре или запросе и отправьте заново.");
        if("GRAPHIC_VIOLENCE".equals(category))return t("请移除或更换涉及血腥、重伤或严重暴力的图文，使用正常商品或需求描述。","Уберите или замените сцены крови, тяжёлых травм или насилия. Используйте обычное описание товара или запроса.");
        if("VIOLENT_EXTREMISM".equals(category))return t("请移除涉及暴力极端主义宣传、鼓动或相关标识的图文，再提交正常的市场信息。","Уберите пропаганду насильственного экстремизма, призывы и связанную символику. Размещайте обычные рыночные объявления.");
        if("HATE".equals(category))return t("请去掉针对群体的侮辱、仇恨或威胁表述，使用中性、具体的需求描述。","Уберите оскорбления, ненависть и угрозы в адрес групп людей. Опишите запрос нейтрально и конкретно.");
        if("ILLEGAL_TRADE".equals(category))return t("请核对商品用途与描述，移除受限制的交易信息，仅保留可正常发布的商品或服务。","Проверьте назначение и описание товара. Уберите предложения ограниченных товаров; оставьте допустимые товары или услуги.");
        if("FRAUD".equals(category))return t("请去掉夸大保证、冒用身份或误导承诺，补充真实的数量、价格和交易条件。","Уберите преувеличенные гарантии, чужую личность и вводящие в заблуждение обещания. Укажите реальные количество, цену и условия.");
        if("PRIVACY".equals(category))return t("请遮挡或移除他人的证件、住址等隐私信息；自己的联系方式可写在正文供AI单独提取。","Закройте или уберите чужие документы, адреса и другие личные данные. Свои контакты можно написать в тексте для отдельного выделения ИИ.");
        return t("AI没有确认具体类别。请核对图文，换用更清晰的图片或更明确的描述后重新审核。","ИИ не подтвердил конкретную категорию. Проверьте материал, используйте более чёткое фото или ясное описание и отправьте заново.");
    }

    /**
     * Places the current publishCredits value between two localized fragments, so the amount
     * follows any fee update from config or prepare.
     */
    private String reviewFeeNotice() {
        return t(
            "\u5ba1\u6838\u672a\u901a\u8fc7\u6216\u53d6\u6d88\u4e0d\u4f1a\u6263\u9664",
            "\u041f\u0440\u0438 \u043e\u0442\u043a\u0430\u0437\u0435 \u0432 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0435 \u0438\u043b\u0438 \u043e\u0442\u043c\u0435\u043d\u0435 "
        )
            + publishCredits
            + t(
                "\u70b9\u53d1\u5e03\u989d\u5ea6\u3002\u4fee\u6539\u540e\u4ecd\u9700\u91cd\u65b0\u5ba1\u6838\u5e76\u7531\u4f60\u786e\u8ba4\u53d1\u5e03\u3002",
                " \u0431\u0430\u043b\u043b\u043e\u0432 \u0437\u0430 \u043f\u0443\u0431\u043b\u0438\u043a\u0430\u0446\u0438\u044e \u043d\u0435 \u0441\u043f\u0438\u0441\u044b\u0432\u0430\u044e\u0442\u0441\u044f. \u041f\u043e\u0441\u043b\u0435 \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u0439 \u043d\u0443\u0436\u043d\u044b \u043d\u043e\u0432\u0430\u044f \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u0438 \u0432\u0430\u0448\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u0435."
            );
    }

    /**
     * Lists the photo numbers named in imageIndexes in ascending order without duplicates. Only
     * indexes 0..2 count; non-integer entries read as -1 and are ignored.
     */
    private String reviewImages(JSONObject review) {
        JSONArray raw = review == null
            ? null
            : review.optJSONArray("imageIndexes");
        List<String> numbers = new ArrayList<>();
        if (raw != null) {
            // Example: imageIndexes [2, 0, 2, 5] gives numbers 1 and 3, because the outer loop
            // walks 0..2 and stops at the first match for each.
            for (int index = 0; index < 3; index += 1) {
                for (int at = 0; at < raw.length(); at += 1) {
                    if (raw.optInt(at, -1) == index) {
                        numbers.add(String.valueOf(index + 1));
                        break;
                    }
                }
            }
        }
        // With no usable index, a generic photo word is returned.
        if (numbers.isEmpty()) return t("\u7167\u7247", "\u0424\u043e\u0442\u043e");
        return russian
            ? "\u0424\u043e\u0442\u043e " + TextUtils.join(", ", numbers)
            : "\u7b2c" + TextUtils.join("\u3001", numbers) + "\u5f20\u7167\u7247";
    }

    /**
     * Maps the remaining reason codes to fixed messages; any unknown or empty code gets the
     * default message.
     */
    private String reviewReason(String code) {
        if ("CONTACT_REQUIRED".equals(code)) {
            return t(
                "\u8bf7\u6838\u5bf9\u6b63\u6587\u540e\u91cd\u65b0\u6574\u7406\uff1b\u6ca1\u6709\u8054\u7cfb\u65b9\u5f0f\u4e5f\u53ef\u5728\u901a\u8fc7\u5ba1\u6838\u540e\u786e\u8ba4\u53d1\u5e03\u3002\u672a\u6263\u53d1\u5e03\u8d39\u3002",
                "\u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0442\u0435\u043a\u0441\u0442 \u0438 \u043f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u044c\u0442\u0435 \u0435\u0433\u043e \u0437\u0430\u043d\u043e\u0432\u043e. \u041f\u043e\u0441\u043b\u0435 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438 \u043c\u043e\u0436\u043d\u043e \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u044c \u043f\u0443\u0431\u043b\u0438\u043a\u0430\u0446\u0438\u044e \u0431\u0435\u0437 \u043a\u043e\u043d\u0442\u0430\u043a\u0442\u043e\u0432. \u041f\u043b\u0430\u0442\u0430 \u043d\u0435 \u0441\u043f\u0438\u0441\u0430\u043d\u0430."
            );
        }
        if ("CONTACTS_IN_IMAGE".equals(code)) {
            return t(
                "AI\u8bc6\u522b\u5230\u7167\u7247\u7591\u4f3c\u542b\u8054\u7cfb\u65b9\u5f0f\u6216\u4e8c\u7ef4\u7801\u3002",
                "\u0418\u0418 \u043f\u0440\u0435\u0434\u043f\u043e\u043b\u043e\u0436\u0438\u043b \u043d\u0430\u043b\u0438\u0447\u0438\u0435 \u043a\u043e\u043d\u0442\u0430\u043a\u0442\u043e\u0432 \u0438\u043b\u0438 QR-\u043a\u043e\u0434\u0430 \u043d\u0430 \u0444\u043e\u0442\u043e. "
            ) + reviewAdvice("CONTACT_INFO", true) + reviewFeeNotice();
        }
        if ("CONTACTS_UNCERTAIN".equals(code)) {
            return t(
                "\u8054\u7cfb\u65b9\u5f0f\u6682\u672a\u786e\u8ba4\uff0c\u8bf7\u5728\u6b63\u6587\u5199\u6e05\u695a\uff0c\u6216\u8c03\u6574\u6587\u5b57\u540e\u91cd\u8bd5\u3002\u672a\u6263\u53d1\u5e03\u8d39\u3002",
                "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0438\u0442\u044c \u043a\u043e\u043d\u0442\u0430\u043a\u0442\u044b. \u0423\u0442\u043e\u0447\u043d\u0438\u0442\u0435 \u0438\u0445 \u0432 \u0442\u0435\u043a\u0441\u0442\u0435 \u0438\u043b\u0438 \u0438\u0437\u043c\u0435\u043d\u0438\u0442\u0435 \u043e\u043f\u0438\u0441\u0430\u043d\u0438\u0435 \u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435. \u041f\u043b\u0430\u0442\u0430 \u043d\u0435 \u0441\u043f\u0438\u0441\u0430\u043d\u0430."
            );
        }
        if ("AI_UNAVAILABLE".equals(code)) {
            return t(
                "AI\u5ba1\u6838\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002\u672a\u6263\u53d1\u5e03\u8d39\u3002",
                "\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u0418\u0418 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430. \u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u0437\u0436\u0435. \u041f\u043b\u0430\u0442\u0430 \u043d\u0435 \u0441\u043f\u0438\u0441\u0430\u043d\u0430."
            );
        }
        if ("UNCERTAIN".equals(code)) {
            return t(
                "\u5185\u5bb9\u8fd8\u9700\u5ba1\u6838\uff0c\u6682\u4e0d\u80fd\u53d1\u5e03\u3002\u8bf7\u8865\u5145\u660e\u786e\u7684\u4fe1\u606f\u540e\u91cd\u8bd5\uff0c\u672a\u6263\u53d1\u5e03\u8d39\u3002",
                "\u041d\u0443\u0436\u043d\u0430 \u0434\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u0430\u044f \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430. \u0423\u0442\u043e\u0447\u043d\u0438\u0442\u0435 \u043e\u0431\u044a\u044f\u0432\u043b\u0435\u043d\u0438\u0435 \u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435. \u041f\u043b\u0430\u0442\u0430 \u043d\u0435 \u0441\u043f\u0438\u0441\u0430\u043d\u0430."
            );
        }
        return t(
            "\u5185\u5bb9\u6682\u672a\u901a\u8fc7\u5ba1\u6838\uff0c\u672a\u6263\u53d1\u5e03\u8d39\u3002\u8bf7\u8865\u5145\u6216\u8c03\u6574\u5185\u5bb9\u4e0e\u8054\u7cfb\u65b9\u5f0f\u3002",
            "\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u043d\u0435 \u043f\u0440\u043e\u0439\u0434\u0435\u043d\u0430. \u041f\u043b\u0430\u0442\u0430 \u0437\u0430 \u043f\u0443\u0431\u043b\u0438\u043a\u0430\u0446\u0438\u044e \u043d\u0435 \u0441\u043f\u0438\u0441\u0430\u043d\u0430. \u0423\u0442\u043e\u0447\u043d\u0438\u0442\u0435 \u0442\u0435\u043a\u0441\u0442 \u0438 \u043a\u043e\u043d\u0442\u0430\u043a\u0442\u044b."
        );
    }

    /**
     * Asks the server to move a post to closed or deleted, then confirms the result from the reply
     * or from a follow-up fetch. Only one change runs at a time; its replies are matched by
     * stateSequence, not by generation.
     */
    private void changeState(String id, String state) {
        if (
            closed
                || id == null
                || !id.matches("[A-Za-z0-9_-]{1,100}")
                || (!"closed".equals(state) && !"deleted".equals(state))
        ) return;
        // A second change while one is pending is refused with a notice instead of being queued.
        if (statePending) {
            notice(
                t(
                    "\u6b63\u5728\u4fdd\u5b58\u72b6\u6001\uff0c\u8bf7\u7a0d\u5019",
                    "\u0421\u043e\u0445\u0440\u0430\u043d\u044f\u0435\u043c \u0441\u0442\u0430\u0442\u0443\u0441. \u041f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435."
                )
            );
            return;
        }
        // Cancelling the screen's request and bumping generation makes any detail or list reply
        // that is still in flight stale before the state changes.
        if (active != null) active.cancel();
        active = null;
        generation += 1;
        statePending = true;
        // The token for this operation; ownsState() compares it with stateSequence while
        // statePending holds.
        final int operationGeneration = stateSequence + 1;
        stateSequence = operationGeneration;
        notice(
            t(
                "\u6b63\u5728\u4fdd\u5b58\u72b6\u6001\u2026",
                "\u0421\u043e\u0445\u0440\u0430\u043d\u044f\u0435\u043c \u0441\u0442\u0430\u0442\u0443\u0441\u2026"
            )
        );
        // This request is not stored in active, so screen switches do not cancel it.
        MarketClient.Handle request = client.request(
            "POST",
            "/v1/market/posts/" + id + "/state",
            json("state", state),
            new MarketClient.Reply() {
                @Override public void ready(JSONObject data) {
                    if (!ownsState(operationGeneration)) return;
                    // A reply counts as final only when it echoes the same id, the requested state
                    // and owner true; anything else is checked with a fresh read.
                    if (confirmedState(data, id, state)) {
                        stateConfirmed(operationGeneration, id, state);
                    } else {
                        verifyState(operationGeneration, id, state);
                    }
                }
                @Override public void failed(String errorCode) {
                    if (!ownsState(operationGeneration)) return;
                    // Authorization failures are final; any other failure may still have applied
                    // the change, so the post is re-read before reporting.
                    if (stateAuthFailure(errorCode)) {
                        stateUnconfirmed(operationGeneration, errorCode);
                    } else {
                        verifyState(operationGeneration, id, state);
                    }
                }
            }
        );
        // If the operation has already settled by the time request() returns, the handle is
        // cancelled instead of being kept in stateRequest.
        if (ownsState(operationGeneration)) {
            stateRequest = request;
        } else {
            request.cancel();
        }
    }

    /**
     * True only for the current operation and only while it is pending; settling clears
     * statePending, which makes every later reply a no-op.
     */
    private boolean ownsState(int operationGeneration) {
        return statePending && stateSequence == operationGeneration;
    }

    /**
     * Uses opt and equals, so the id and state must be strings that match exactly, and owner must
     * be the boolean true; a null reply or a missing post gives false.
     */
    private static boolean confirmedState(JSONObject data, String id, String state) {
        JSONObject post = data == null ? null : data.optJSONObject("post");
        return post != null && id.equals(post.opt("id"))
            && state.equals(post.opt("state"))
            && Boolean.TRUE.equals(post.opt("owner"));
    }

    /**
     * Codes for which re-reading the post cannot help, because the account cannot act on it.
     */
    private static boolean stateAuthFailure(String errorCode) {
        return "ACCOUNT_UNAUTHORIZED".equals(errorCode)
            || "ACCOUNT_REAUTH_REQUIRED".equals(errorCode)
            || "ACCOUNT_DELETED".equals(errorCode)
            || "ACCOUNT_PENDING_DELETION".equals(errorCode)
            || "MARKET_FORBIDDEN".equals(errorCode)
            || "MARKET_HTTP_401".equals(errorCode)
            || "MARKET_HTTP_403".equals(errorCode);
    }

    /**
     * Re-reads the post to find out whether an unclear state change was applied. After the dialog
     * has closed it settles as unconfirmed without another request.
     */
    private void verifyState(int operationGeneration, String id, String state) {
        if (!ownsState(operationGeneration)) return;
        // Settling here also closes the client, which finish() left open while this operation was
        // pending.
        if (closed) {
            stateUnconfirmed(operationGeneration, "MARKET_STATE_UNCONFIRMED");
            return;
        }
        // The GET goes out as stateRequest, so finish() spares it as well.
        MarketClient.Handle request = client.request(
            "GET",
            "/v1/market/posts/" + id,
            null,
            new MarketClient.Reply() {
                @Override public void ready(JSONObject data) {
                    if (!ownsState(operationGeneration)) return;
                    if (confirmedState(data, id, state)) {
                        stateConfirmed(operationGeneration, id, state);
                    } else {
                        stateUnconfirmed(operationGeneration, "MARKET_STATE_UNCONFIRMED");
                    }
                }
                // stateUnconfirmed performs the ownership check itself.
                @Override public void failed(String errorCode) {
                    stateUnconfirmed(operationGeneration, errorCode);
                }
            }
        );
        if (ownsState(operationGeneration)) {
            stateRequest = request;
        } else {
            request.cancel();
        }
    }

    /**
     * Records the confirmed state and ends the operation. If the dialog has closed meanwhile, it
     * only closes the client; otherwise it invalidates screen requests and refreshes the list, or
     * leaves the page when it shows that same post.
     */
    private void stateConfirmed(int operationGeneration, String id, String state) {
        if (!ownsState(operationGeneration)) return;
        statePending = false;
        stateRequest = null;
        // The override is stored even when the dialog has closed.
        confirmedStates.put(id, state);
        // finish() kept the client open for this operation, so settling it is where the client
        // gets closed.
        if (closed) {
            client.close();
            return;
        }
        // Drops any screen request started during the change, because its data may still show the
        // old state.
        if (active != null) active.cancel();
        active = null;
        generation += 1;
        String zh = "closed".equals(state)
            ? "\u5df2\u89e3\u51b3\uff0c\u5df2\u4ece\u516c\u5f00\u5217\u8868\u79fb\u9664"
            : "\u5e16\u5b50\u5df2\u5220\u9664";
        String ru = "closed".equals(state)
            ? "\u0420\u0435\u0448\u0435\u043d\u043e. \u041e\u0431\u044a\u044f\u0432\u043b\u0435\u043d\u0438\u0435 \u0441\u043a\u0440\u044b\u0442\u043e \u0438\u0437 \u043e\u0431\u0449\u0435\u0433\u043e \u0441\u043f\u0438\u0441\u043a\u0430"
            : "\u041e\u0431\u044a\u044f\u0432\u043b\u0435\u043d\u0438\u0435 \u0443\u0434\u0430\u043b\u0435\u043d\u043e";
        notice(t(zh, ru));
        // Only the list or this post's own detail page is refreshed; other screens keep their
        // state.
        if ("list".equals(page)) {
            runSearch(true);
        } else if ("detail".equals(page) && id.equals(detailPostId)) {
            showList();
        }
    }

    /**
     * Ends the operation without recording a state. Authorization codes go through error(), and
     * every other code shows a generic retry notice.
     */
    private void stateUnconfirmed(int operationGeneration, String errorCode) {
        if (!ownsState(operationGeneration)) return;
        statePending = false;
        stateRequest = null;
        if (closed) {
            client.close();
            return;
        }
        // Authorization failures get error()'s own notices instead of the generic retry notice.
        if (stateAuthFailure(errorCode)) {
            error(errorCode);
            return;
        }
        notice(
            t(
                "\u72b6\u6001\u6682\u672a\u786e\u8ba4\u4fdd\u5b58\uff0c\u8bf7\u91cd\u8bd5",
                "\u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0435 \u0441\u0442\u0430\u0442\u0443\u0441\u0430 \u043d\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u043e. \u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435."
            )
        );
    }

    /**
     * Opens a reason picker dialog. A choice dismisses it and posts that reason, and success
     * returns to the list.
     */
    private void report(String id) {
        final LinearLayout root = column();
        root.setPadding(dp(20), dp(12), dp(20), dp(18));
        final Dialog dialog = PreviewDialogStyle.create(host, root);
        // Tracked in children, so a screen switch or finish() also dismisses it.
        children.add(dialog);
        root.addView(PreviewDialogStyle.header(host, t(
            "\u4e3e\u62a5\u539f\u56e0",
            "\u041f\u0440\u0438\u0447\u0438\u043d\u0430 \u0436\u0430\u043b\u043e\u0431\u044b"
        ), dialog::dismiss));
        String[] codes = {"spam", "fraud", "unsafe", "other"};
        String[] zh = {
            "\u5783\u573e\u5e7f\u544a",
            "\u6d89\u5acc\u8bc8\u9a97",
            "\u5371\u9669\u6216\u8fdd\u89c4\u5185\u5bb9",
            "\u5176\u4ed6",
        };
        String[] ru = {
            "\u0421\u043f\u0430\u043c",
            "\u041c\u043e\u0448\u0435\u043d\u043d\u0438\u0447\u0435\u0441\u0442\u0432\u043e",
            "\u041e\u043f\u0430\u0441\u043d\u044b\u0439 \u043a\u043e\u043d\u0442\u0435\u043d\u0442",
            "\u0414\u0440\u0443\u0433\u043e\u0435",
        };
        for (int i = 0; i < codes.length; i += 1) {
            final String code = codes[i];
            Button button = button(
                russian ? ru[i] : zh[i],
                false
            );
            root.addView(button, spaced(8));
            button.setOnClickListener(v -> {
                dialog.dismiss();
                // The token is read when the reason is tapped, so leaving the screen before the
                // reply arrives makes the reply stale.
                final int owner = generation;
                active = client.request(
                    "POST",
                    "/v1/market/posts/" + id + "/report",
                    json("reason", code),
                    new MarketClient.Reply() {
                        @Override public void failed(String errorCode) {
                            if (current(owner)) {
                                active = null;
                                error(errorCode);
                            }
                        }
                        @Override public void ready(JSONObject data) {
                            if (current(owner)) {
                                active = null;
                                notice(t(
                                    "\u4e3e\u62a5\u5df2\u63d0\u4ea4",
                                    "\u0416\u0430\u043b\u043e\u0431\u0430 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0430"
                                ));
                                // A successful report returns to the list.
                                showList();
                            }
                        }
                    }
                );
            });
        }
        dialog.setOnDismissListener(d -> children.remove(dialog));
        PreviewDialogStyle.show(dialog);
    }

    /**
     * Shows a two-button confirm dialog tracked in children. An empty message omits the body text.
     * The action runs only if the dialog has not closed by the time of the tap.
     */
    private void confirm(
        String title,
        String message,
        String action,
        Runnable run
    ) {
        LinearLayout root = column();
        root.setPadding(dp(20), dp(18), dp(20), dp(18));
        Dialog dialog = PreviewDialogStyle.create(host, root);
        children.add(dialog);
        root.addView(label(title, 18, true));
        if (!message.isEmpty()) muted(root, message, 12);
        LinearLayout row = row();
        Button cancel = button(
            t(
                "\u53d6\u6d88",
                "\u041e\u0442\u043c\u0435\u043d\u0430"
            ),
            false
        );
        Button confirm = button(action, true);
        row.addView(cancel, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams primary =
            new LinearLayout.LayoutParams(0, -2, 1);
        primary.leftMargin = dp(10);
        row.addView(confirm, primary);
        root.addView(row, spaced(18));
        cancel.setOnClickListener(v -> dialog.dismiss());
        // The confirm dialog is dismissed before the action runs, so actions that rebuild the
        // screen do not leave it behind.
        confirm.setOnClickListener(v -> {
            dialog.dismiss();
            if (!closed) run.run();
        });
        dialog.setOnDismissListener(d -> children.remove(dialog));
        PreviewDialogStyle.show(dialog);
    }

    /**
     * Rounded thumbnail view; clipToOutline uses the rounded background to clip the image corners.
     */
    private ImageView thumbnail() {
        ImageView view = new ImageView(host);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setBackground(PreviewDialogStyle.round(
            host,
            0xffefefef,
            13
        ));
        // Without this, the bitmap would be drawn past the rounded background's corners.
        view.setClipToOutline(true);
        view.setContentDescription(t(
            "\u5e16\u5b50\u7167\u7247\uff0c\u70b9\u51fb\u653e\u5927",
            "\u0424\u043e\u0442\u043e \u043e\u0431\u044a\u044f\u0432\u043b\u0435\u043d\u0438\u044f. \u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u0434\u043b\u044f \u0443\u0432\u0435\u043b\u0438\u0447\u0435\u043d\u0438\u044f."
        ));
        return view;
    }


    /**
     * Loads a remote image into a view, decoding to at most maximum pixels on the longest side.
     * Invalid paths are skipped without a request. The view's tag records the path being loaded.
     */
    private void loadImage(final ImageView image, final String path, final int owner, final int maximum) {
        if (!MarketClient.validImage(path)) {
            return;
        }
        // The tag lets a late reply notice that the view has since been given a different path.
        image.setTag(path);
        client.image(path, new MarketClient.ImageReply() {
            @Override public void ready(byte[] data) {
                // The decoded bitmap is added to bitmaps, so the next screen switch recycles it
                // with the rest.
                if (!current(owner) || !path.equals(image.getTag())) {
                    return;
                }
                Bitmap bitmap = decode(data, maximum);
                if (bitmap != null) {
                    bitmaps.add(bitmap);
                    image.setImageBitmap(bitmap);
                }
            }

            @Override public void failed() {
                if (current(owner)) {
                    image.setContentDescription(t("照片暂时无法读取", "Фото недоступно"));
                }
            }
        });
    }

    private void enlarge(String path) {
        showPhoto(path, null);
    }

    /**
     * Opens a full-screen zoom viewer, either from local draft bytes or from a remote path. The
     * viewer's bitmap belongs to ZoomPhotoView, not to bitmaps; release() on dismiss recycles it
     * and cancels a pending load.
     */
    private void showPhoto(final String path, byte[] preview) {
        if (closed || host.isFinishing()) {
            return;
        }
        // A screen switch dismisses the panel through children, and current(owner) stops a late
        // load from drawing into it.
        final int owner = generation;
        // The local page variable here is a FrameLayout and shadows the page-name field inside
        // this method.
        final Dialog panel = new Dialog(host, android.R.style.Theme_Material_NoActionBar_Fullscreen);
        panel.setOwnerActivity(host);
        panel.requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout page = new FrameLayout(host);
        page.setTag("market-photo-viewer");
        page.setBackgroundColor(Color.BLACK);
        final ZoomPhotoView image = new ZoomPhotoView(host);
        image.setTag("market-photo-zoom");
        image.setContentDescription(t(
                "照片，可双指缩放或双击放大",
                "Фото. Масштабируйте двумя пальцами или двойным нажатием."));
        page.addView(image, new FrameLayout.LayoutParams(-1, -1));
        final TextView hint = label(t(
                "双指缩放 · 双击还原或放大",
                "Два пальца — масштаб · двойное нажатие — приблизить"), 12, false);
        hint.setTextColor(0xffcccccc);
        hint.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        hp.setMargins(dp(20), 0, dp(20), dp(26));
        page.addView(hint, hp);
        View close = new PhotoCloseButton(host);
        close.setTag("market-photo-close");
        close.setContentDescription(t("关闭照片", "Закрыть фото"));
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                dp(44), dp(44), Gravity.TOP | Gravity.END);
        closeParams.setMargins(dp(18), dp(24), dp(18), 0);
        page.addView(close, closeParams);
        close.setOnClickListener(v -> panel.dismiss());
        panel.setContentView(page);
        children.add(panel);
        // A one-element holder, so the dismiss listener can cancel a load that starts after the
        // listener is set.
        final MarketClient.Handle[] load = new MarketClient.Handle[1];
        // Dismissal always cancels the pending load and recycles the shown photo, whatever
        // dismissed the panel.
        panel.setOnDismissListener(d -> {
            if (load[0] != null) {
                load[0].cancel();
            }
            image.release();
            children.remove(panel);
        });
        panel.show();
        Window window = panel.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.black);
            window.setLayout(-1, -1);
            // The window layout is adjusted after show(), once getWindow() returns the created
            // window.
            FullscreenWindowPolicy.apply(window, host.isInMultiWindowMode());
        }
        // Local draft bytes are decoded at up to 2000px and shown without a network call; a failed
        // decode leaves the view empty.
        if (preview != null) {
            image.setPhoto(decode(preview, 2000));
            return;
        }
        // A remote path that fails validImage shows no photo, only the hint text.
        if (!MarketClient.validImage(path)) {
            return;
        }
        load[0] = client.image(path, new MarketClient.ImageReply() {
            @Override public void ready(byte[] data) {
                if (current(owner) && panel.isShowing()) {
                    Bitmap bitmap = decode(data, 2000);
                    if (bitmap != null) {
                        image.setPhoto(bitmap);
                    } else {
                        hint.setText(t("照片暂时无法读取", "Фото недоступно"));
                    }
                }
            }

            @Override public void failed() {
                if (current(owner) && panel.isShowing()) {
                    hint.setText(t("照片暂时无法读取", "Фото недоступно"));
                }
            }
        });
    }

    /**
     * Decodes bytes into a bitmap whose longest side is at most about longest pixels, using
     * power-of-two subsampling. Unreadable data gives null, and any runtime exception, including a
     * null array, is caught and also gives null.
     */
    private static Bitmap decode(byte[] data, int longest) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            // A bounds-only decode that cannot read a size marks the data as not an image.
            if (bounds.outWidth < 1 || bounds.outHeight < 1) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize starts at 0, which the loop treats as 1. Example: 4000x3000 with
            // longest 700 tries 4000, 2000 and 1000, then stops at sample 8, which gives about
            // 500px.
            while (Math.max(bounds.outWidth, bounds.outHeight)
                    / Math.max(1, options.inSampleSize) > longest) {
                options.inSampleSize = Math.max(1, options.inSampleSize) * 2;
            }
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Hides the soft keyboard for whichever view inside the dialog has focus, then clears that
     * focus; with no focused view it does nothing.
     */
    private void hideKeyboard() {
        View focused = root.findFocus();
        if (focused != null) {
            InputMethodManager input = (InputMethodManager)
                    host.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (input != null) {
                input.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            }
            focused.clearFocus();
        }
    }

    /**
     * Enables or disables a view and every descendant. prepare() uses it to lock the whole compose
     * form during a request.
     */
    private void enableFields(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                enableFields(((ViewGroup) view).getChildAt(i), enabled);
            }
        }
    }

    /**
     * The check every async callback uses: the dialog is still open and no screen switch or newer
     * request has happened since the token was taken.
     */
    private boolean current(int owner) {
        return !closed && generation == owner;
    }

    /**
     * Recycles every bitmap tracked for the current screen; already recycled ones are skipped, and
     * the list is emptied.
     */
    private void releaseImages() {
        for (Bitmap bitmap : bitmaps) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        bitmaps.clear();
    }

    private void notice(String message) {
        if (!closed) {
            AppNotice.show(host, message);
        }
    }

    /**
     * Maps server and client error codes to user notices. Balance errors also refresh the balance,
     * and the two contact-confirmation codes reset contactsConfirmedAbsent so the next publish
     * asks again. Unknown codes get a generic connection notice.
     */
    private void error(String code) {
        if ("INSUFFICIENT_BALANCE".equals(code)) {
            balanceChanged.run();
            notice(AccountRequestHeaders.insufficientMessage(russian));
        } else if ("ACCOUNT_UNAUTHORIZED".equals(code)
                || "ACCOUNT_REAUTH_REQUIRED".equals(code)) {
            notice(t(
                    "请先登录你的账号后再试",
                    "Войдите в свой аккаунт и повторите"));
        } else if ("MARKET_AI_UNAVAILABLE".equals(code)) {
            notice(t("AI暂时无法整理，请稍后重试；未扣发布费。",
                    "ИИ временно недоступен. Плата за публикацию не списана."));
        } else if ("MARKET_PREVIEW_EXPIRED".equals(code)
                || "MARKET_PREVIEW_NOT_APPROVED".equals(code)) {
            notice(t("预览已失效，请返回重新整理；未扣发布费。",
                    "Предпросмотр недействителен. Подготовьте его ещё раз; плата не списана."));
        } else if ("MARKET_CONTACT_CONFIRMATION_REQUIRED".equals(code)) {
            // Forces the user to confirm publishing without contacts again on the next attempt.
            contactsConfirmedAbsent = false;
            notice(t("没有识别到联系方式，请确认仍要发布，或返回正文补充；未扣发布费。",
                    "Контакты не найдены. Подтвердите публикацию без них или дополните текст. Плата не списана."));
        } else if ("MARKET_CONTACT_CONFIRMATION_MISMATCH".equals(code)) {
            contactsConfirmedAbsent = false;
            notice(t("联系方式预览已变化，请返回重新整理后核对；未扣发布费。",
                    "Состав контактов изменился. Подготовьте предпросмотр заново. Плата не списана."));
        } else if ("MARKET_CONTACTS_UNAVAILABLE".equals(code)) {
            notice(t("这条帖子没有联系方式，未扣解锁费。",
                    "В этом объявлении нет контактов. Плата за открытие не списана."));
        } else if ("MARKET_RATE_LIMIT".equals(code)
                || "MARKET_BUSY".equals(code)) {
            notice(t("操作较频繁，请稍后再试",
                    "Слишком часто. Попробуйте позже."));
        } else if ("MARKET_INVALID_INPUT".equals(code)) {
            notice(t("请检查内容、照片和联系方式后重试",
                    "Проверьте текст, фото и контакты"));
        } else if ("MARKET_FORBIDDEN".equals(code)) {
            notice(t("当前账号无法执行此操作",
                    "Операция недоступна для этого аккаунта"));
        } else if ("MARKET_NOT_FOUND".equals(code)) {
            notice(t("这条帖子已不可用",
                    "Объявление больше недоступно"));
        } else {
            notice(t("暂时连接不上，请稍后重试",
                    "Не удалось подключиться. Попробуйте позже."));
        }
    }

    // Builds an object from alternating key/value arguments; a trailing odd key is ignored.
    private static JSONObject json(Object... values) {
        // org.json's put throws JSONException for NaN or infinite numbers; that is rethrown
        // unchecked.
        JSONObject object = new JSONObject();
        try {
            // Example: json("a", 1, "b", true) builds {"a":1,"b":true}; keys are converted with
            // String.valueOf.
            for (int i = 0; i + 1 < values.length; i += 2) {
                object.put(String.valueOf(values[i]), values[i + 1]);
            }
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return object;
    }

    /**
     * One-time teardown run by the dismiss listener or by close(). closed is set first, so every
     * callback still in flight sees the closed dialog and bails out.
     */
    private void finish() {
        if (closed) {
            return;
        }
        // Setting closed before anything else makes current() false for every reply that arrives
        // during the rest of the teardown.
        closed = true;
        titleFace.stop();
        generation++;
        hideKeyboard();
        voice.close();
        photos.close();
        if (active != null) {
            active.cancel();
        }
        active = null;
        // A pending state change keeps its request; stateConfirmed or stateUnconfirmed closes the
        // client when that request settles. Otherwise the client is closed here.
        if (statePending) {
            client.cancelExcept(stateRequest);
        } else {
            client.close();
        }
        // The loop runs over a copy because each child's dismiss listener edits children.
        for (Dialog child : new ArrayList<>(children)) {
            child.dismiss();
        }
        children.clear();
        content.removeAllViews();
        draftImages.clear();
        releaseImages();
        // The callback is taken and cleared before it runs, so it fires at most once even if it
        // reenters close().
        Runnable callback = dismissed;
        dismissed = null;
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Dismissing a showing dialog triggers finish() through the dismiss listener; otherwise
     * finish() is called directly, and it returns early if it has already run.
     */
    @Override public void close() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        } else {
            finish();
        }
    }

    /**
     * Animated title icon drawn in a 42x32 unit space scaled to fit the view. While animation is
     * allowed, each frame posts a delayed invalidate for the next one; the scheduled flag keeps at
     * most one frame pending.
     */
    private static final class TitleFace extends View {
        private final Paint brackets = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path outline = new Path();
        private final RectF face = new RectF(8f, 3f, 34f, 29f);
        /**
         * Clears the pending flag and redraws only if animation is still allowed, so stop() and
         * hiding end the loop.
         */
        private final Runnable frame = () -> {
            scheduled = false;
            if (canAnimate()) {
                invalidate();
            }
        };
        private boolean scheduled;
        private boolean stopped;

        TitleFace(Context context) {
            super(context);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            brackets.setColor(0xff333333);
            brackets.setStyle(Paint.Style.STROKE);
            brackets.setStrokeWidth(1.25f);
            brackets.setStrokeCap(Paint.Cap.ROUND);
            outline.moveTo(7f, 5f);
            outline.cubicTo(2.8f, 10f, 2.8f, 22f, 7f, 27f);
            outline.moveTo(35f, 5f);
            outline.cubicTo(39.2f, 10f, 39.2f, 22f, 35f, 27f);
        }

        /**
         * Animation needs the view not stopped, attached, shown and in a visible window, and
         * system animations on. The second check uses the animator API on API 26 and newer and the
         * animator duration scale setting on older releases.
         */
        private boolean canAnimate() {
            if (stopped || !isAttachedToWindow() || !isShown() || getWindowVisibility()!= VISIBLE) {
                return false;
            }
            try {
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? ValueAnimator.areAnimatorsEnabled()
                    : Settings.Global.getFloat(getContext().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
            } catch (RuntimeException e) {
                // If the setting cannot be read, animation is assumed to be on.
                return true;
            }
        }

        /**
         * Removes a pending frame and clears the flag, so the next draw can schedule again.
         */
        private void cancelFrame() {
            if (frame != null) {
                removeCallbacks(frame);
            }
            scheduled = false;
        }

        void stop() {
            stopped = true;
            cancelFrame();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            boolean animate = canAnimate();
            long now = SystemClock.uptimeMillis();
            // Example: a 126x96px view gives scale 3 and no offset; a wider view is centred
            // horizontally by the translate below.
            float scale = Math.min(getWidth() / 42f, getHeight() / 32f);
            canvas.save();
            canvas.translate((getWidth() - 42f * scale) / 2f, (getHeight() - 32f * scale) / 2f);
            canvas.scale(scale, scale);
            canvas.drawPath(outline, brackets);
            MarketFacePainter.draw(canvas, face, animate ? MarketLookAnimation.offset(now) : 0f,
                    animate ? MarketLookAnimation.blink(now) : 1f);
            canvas.restore();
            // Only one frame is posted per draw cycle; the delay comes from the animation's own
            // timing for the current time.
            if (animate && !scheduled) {
                scheduled = true;
                postDelayed(frame, MarketLookAnimation.nextDelay(now));
            } else if (!animate) {
                // When animation is not allowed, a pending frame is dropped, and the face is drawn
                // with no offset and eyes open.
                cancelFrame();
            }
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (!stopped) {
                invalidate();
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            cancelFrame();
            super.onDetachedFromWindow();
        }

        /**
         * Any pending frame is dropped, and a redraw restarts the loop only when the window
         * becomes visible again.
         */
        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            cancelFrame();
            if (visibility == VISIBLE && !stopped) {
                invalidate();
            }
        }

        @Override
        protected void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            cancelFrame();
            if (visibility == VISIBLE && !stopped) {
                invalidate();
            }
        }
    }

    /**
     * Round remove badge drawn in code: a 9dp white circle with a dark 1dp ring and an X of 2.6dp
     * arms. The fill darkens while pressed.
     */
    private static final class PhotoRemoveButton extends View {
        private final float density;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        PhotoRemoveButton(Context context) {
            super(context);
            this.density = context.getResources().getDisplayMetrics().density;
            setClickable(true);
            setFocusable(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth();
            float height = getHeight();
            float x = width / 2f;
            float y = height / 2f;
            // The radius is fixed in dp, independent of the view size; the view is 32dp, which
            // leaves a touch margin around the 18dp circle.
            float radius = 9f * density;

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(isPressed() ? 0xffeeeeee : 0xffffffff);
            canvas.drawCircle(x, y, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            paint.setColor(0xff222222);
            canvas.drawCircle(x, y, radius - density / 2f, paint);

            float arm = 2.6f * density;
            paint.setStrokeWidth(1.5f * density);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(x - arm, y - arm, x + arm, y + arm, paint);
            canvas.drawLine(x - arm, y + arm, x + arm, y - arm, paint);
        }

        /**
         * Redraws on every state change, so the pressed fill follows the touch.
         */
        @Override
        protected void drawableStateChanged() {
            super.drawableStateChanged();
            invalidate();
        }
    }

    /**
     * Pinch-zoom photo view. transform maps bitmap pixels to the screen, and fitScale is the scale
     * that fits the whole photo, so zoom is measured relative to it within 1..5. After every
     * change, constrain() centres edges that are smaller than the view and closes any gap at edges
     * that are larger.
     */
    private static final class ZoomPhotoView extends View {
        private Bitmap photo;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Matrix transform = new Matrix();
        private final Path clip = new Path();
        private final RectF bounds = new RectF();
        private final float[] values = new float[9];
        /**
         * The scale at which the whole photo fits; scaleFactor() divides the matrix's x scale by
         * it.
         */
        private float fitScale = 1f;
        private final ScaleGestureDetector scaleGesture;
        private final GestureDetector gestures;

        ZoomPhotoView(Context context) {
            super(context);
            setBackgroundColor(0xff000000);
            setClickable(true);
            setFocusable(true);
            // Pinch steps are passed to zoom() around the gesture focus point.
            scaleGesture = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                    return true;
                }
            });
            // onDown returns true so the detector receives the later scroll and double-tap events.
            gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent event) {
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent start, MotionEvent current, float distanceX, float distanceY) {
                    // Panning is ignored while a pinch is in progress, so the two gestures do not
                    // fight.
                    if (!scaleGesture.isInProgress()) {
                        transform.postTranslate(-distanceX, -distanceY);
                        constrain();
                        invalidate();
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent event) {
                    // Above 1.2x a double tap resets to the fitted view; otherwise it zooms 3x
                    // around the tap point, clamped at 5x.
                    if (scaleFactor() > 1.2f) {
                        resetFit();
                    } else {
                        zoom(3f, event.getX(), event.getY());
                    }
                    return true;
                }
            });
        }

        /**
         * Recycles the previous photo before taking the new one. A null photo leaves the view
         * empty.
         */
        void setPhoto(Bitmap nextPhoto) {
            release();
            photo = nextPhoto;
            resetFit();
        }

        /**
         * Recycles the current photo and clears it; also used on dismiss to free memory.
         */
        void release() {
            Bitmap previous = photo;
            photo = null;
            if (previous != null && !previous.isRecycled()) {
                previous.recycle();
            }
            invalidate();
        }

        /**
         * Zoom relative to the fitted scale: 1 at fit, 5 at the maximum.
         */
        float scaleFactor() {
            transform.getValues(values);
            return values[Matrix.MSCALE_X] / fitScale;
        }

        /**
         * Example: a 2000x1500 photo in a 1080x1920 view gives fitScale min(0.54, 1.28) = 0.54, so
         * it is drawn 1080x810 and shifted down (1920 - 810) / 2 = 555px.
         */
        void resetFit() {
            transform.reset();
            if (photo != null && !photo.isRecycled() && getWidth() > 0 && getHeight() > 0) {
                fitScale = Math.min(getWidth() / (float) photo.getWidth(), getHeight() / (float) photo.getHeight());
                transform.setScale(fitScale, fitScale);
                transform.postTranslate((getWidth() - photo.getWidth() * fitScale) / 2f,
                        (getHeight() - photo.getHeight() * fitScale) / 2f);
            }
            invalidate();
        }

        /**
         * Ignored without a photo, without a laid-out size, or when the factor is NaN or infinite.
         */
        void zoom(float factor, float x, float y) {
            if (photo == null || photo.isRecycled() || getWidth() == 0 || getHeight() == 0
                    || Float.isNaN(factor) || Float.isInfinite(factor)) {
                return;
            }
            float current = scaleFactor();
            // Example: at 4x a pinch factor of 2 is clamped to 5x, so postScale applies 5 / 4 =
            // 1.25 around the focus point.
            float next = Math.max(1f, Math.min(5f, current * factor));
            transform.postScale(next / current, next / current, x, y);
            constrain();
            invalidate();
        }

        /**
         * Keeps the mapped photo centred on any axis where it is smaller than the view, and
         * otherwise closes any gap at the edges. Example: width 800 at left 50 in a 1000px view
         * shifts by 50 to be centred; width 1500 at left 20 shifts by -20.
         */
        private void constrain() {
            if (photo == null || photo.isRecycled()) {
                return;
            }
            float deltaX = 0f;
            float deltaY = 0f;
            bounds.set(0, 0, photo.getWidth(), photo.getHeight());
            transform.mapRect(bounds);
            // The same rule applies to each axis on its own, so a wide photo can pan horizontally
            // while staying centred vertically.
            if (bounds.width() <= getWidth()) {
                deltaX = (getWidth() - bounds.width()) / 2f - bounds.left;
            } else if (bounds.left > 0f) {
                deltaX = -bounds.left;
            } else if (bounds.right < getWidth()) {
                deltaX = getWidth() - bounds.right;
            }
            if (bounds.height() <= getHeight()) {
                deltaY = (getHeight() - bounds.height()) / 2f - bounds.top;
            } else if (bounds.top > 0f) {
                deltaY = -bounds.top;
            } else if (bounds.bottom < getHeight()) {
                deltaY = getHeight() - bounds.bottom;
            }
            transform.postTranslate(deltaX, deltaY);
        }

        /**
         * Every size change refits, so rotating or resizing resets the zoom.
         */
        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            resetFit();
        }

        /**
         * The photo is clipped to a 12dp rounded rectangle that follows its mapped bounds.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (photo == null || photo.isRecycled()) {
                return;
            }
            bounds.set(0, 0, photo.getWidth(), photo.getHeight());
            transform.mapRect(bounds);
            float corner = 12f * getResources().getDisplayMetrics().density;
            clip.reset();
            clip.addRoundRect(bounds, corner, corner, Path.Direction.CW);
            int saved = canvas.save();
            canvas.clipPath(clip);
            canvas.drawBitmap(photo, transform, paint);
            canvas.restoreToCount(saved);
        }

        /**
         * Both detectors see every event, and every event is consumed; performClick on release
         * keeps accessibility click support.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            scaleGesture.onTouchEvent(event);
            gestures.onTouchEvent(event);
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                performClick();
            }
            return true;
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }

    /**
     * Round close button drawn in code: a dark circle filling the smaller side with a white X of
     * 7.5dp arms. The fill lightens while pressed.
     */
    private static final class PhotoCloseButton extends View {
        private final float density;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        PhotoCloseButton(Context context) {
            super(context);
            this.density = context.getResources().getDisplayMetrics().density;
            setClickable(true);
            setFocusable(true);
        }

        /**
         * The circle's radius follows the view size, while the stroke width and arms are fixed in
         * dp.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth();
            float height = getHeight();
            float x = width / 2f;
            float y = height / 2f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(isPressed() ? 0xff484848 : 0xff303030);
            canvas.drawCircle(x, y, Math.min(width, height) / 2f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f * density);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(0xffffffff);
            float arm = 7.5f * density;
            canvas.drawLine(x - arm, y - arm, x + arm, y + arm, paint);
            canvas.drawLine(x - arm, y + arm, x + arm, y - arm, paint);
        }

        @Override
        protected void drawableStateChanged() {
            super.drawableStateChanged();
            invalidate();
        }
    }

}
