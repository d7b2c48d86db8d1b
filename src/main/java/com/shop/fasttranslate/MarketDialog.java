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

final class MarketDialog implements AutoCloseable {
    /**
     * KEYS, ZH and RU are parallel arrays and must keep the same length and order.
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
    private final List<byte[]> draftImages = new ArrayList<>();
    private final List<Bitmap> bitmaps = new ArrayList<>();
    private final List<Dialog> children = new ArrayList<>();
    private final Map<String, String> unlockKeys = new HashMap<>();
    private final Map<String, String> confirmedStates = new HashMap<>();

    private LinearLayout list;
    private LinearLayout footer;
    private LinearLayout composeForm;
    private EditText search;
    private TextView status;
    private TextView reviewFeedback;
    private EditText textInput;
    private Button voiceButton;
    private MarketClient.Handle active;
    private MarketClient.Handle stateRequest;
    private String page = "list";
    private String category = "all";
    private String query = "";
    private String draftText = "";
    private String publishKey = "";
    private String detailPostId = "";
    private JSONObject preparation;
    private int generation;
    private int offset;
    private int stateSequence;
    /**
     * Defaults used until the config reply arrives; the reply accepts values from 1 to 1000000.
     */
    private int publishCredits = 3000;
    private int contactCredits = 500;
    private boolean aiSearch;
    private boolean recording;
    private boolean mine;
    private boolean configured;
    private boolean contactsConfirmedAbsent;
    private boolean statePending;
    private boolean closed;
    private Runnable dismissed;

    MarketDialog(Activity activity, CloudEndpointConfig config, String accountKey, boolean russianUi,
                 Runnable onBalanceChanged, PreviewVoice.CaptureReady captureReady) {
        this(activity, new MarketClient(config, accountKey), config, russianUi, onBalanceChanged, captureReady);
    }

    MarketDialog(Activity activity, MarketClient marketClient, CloudEndpointConfig endpoint, boolean russianUi,
                 Runnable onBalanceChanged, PreviewVoice.CaptureReady captureReady) {
        host = activity;
        client = marketClient;
        russian = russianUi;
        // A null callback becomes a no-op, so it can be run without checks.
        balanceChanged = onBalanceChanged == null ? () -> {} : onBalanceChanged;
        UiIcons.init(activity);
        photos = new MarketPhoto(activity);

        root = column(); root.setTag("market-sheet"); root.setPadding(dp(20), dp(12), dp(20), dp(12));
        LinearLayout head = PreviewDialogStyle.header(activity, t("中俄大市场", "Рынок"), this::close);
        // Child 0 must be read before titleFace is inserted at index 0, or this cast would hit
        // titleFace.
        TextView label = (TextView) head.getChildAt(0); label.setTag("market-title"); label.setSingleLine(true);
        titleFace = new TitleFace(activity); titleFace.setTag("market-title-face");
        LinearLayout.LayoutParams icon = new LinearLayout.LayoutParams(dp(42), dp(32)); icon.rightMargin = dp(8);
        // After the insert, the header's last child is the close control, so it gets the close
        // label.
        head.addView(titleFace, 0, icon); head.getChildAt(head.getChildCount() - 1).setContentDescription(t("关闭", "Закрыть"));
        root.addView(head);
        content = new FrameLayout(activity); root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        // Dismissal by any route, including the back key on the list page, runs finish().
        dialog = PreviewDialogStyle.createTall(activity, root); dialog.setOnDismissListener(value -> finish());
        dialog.setOnKeyListener((value, keyCode, event) -> {
            // Only ACTION_UP is consumed. On the list page the key is passed on, so back closes
            // the dialog there.
            if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP || "list".equals(page)) {
                return false;
            }
            // The preview page steps back to the compose form; every other page steps back to the
            // list.
            if ("preview".equals(page)) compose(false); else showList();
            return true;
        });
        voice = new MarketVoice(activity, endpoint, photos, russianUi, captureReady, new MarketVoice.Listener() {
                    @Override public void partial(String text) {
                        // Voice callbacks can arrive after the page changed or the dialog closed.
                        // They only update the search box while the list is shown.
                        if (!closed && "list".equals(page) && search != null) search.setText(text);
                    }
                    @Override public void result(String text) {
                        // A recognised phrase becomes the query and runs as an AI search, unlike a
                        // typed search.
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

    void setOnDismiss(Runnable value) { dismissed = value; }
    boolean isShowing() { return !closed && dialog.isShowing(); }
    boolean captureReleased() { return voice.captureReleased(); }
    void show() { showPost(""); }

    void showPost(String postId) {
        // Nothing is shown once the dialog is closed or the host activity is finishing.
        if (closed || host.isFinishing()) return;
        PreviewDialogStyle.showTall(dialog); PreviewDialogStyle.tallBody(dialog, root);
        // Only ids of 1 to 100 letters, digits, '_' or '-' open a detail page. Null, empty (as
        // from show()) or anything else opens the list.
        if (postId == null || !postId.matches("[A-Za-z0-9_-]{1,100}")) showList(); else detail(postId);
        // Config is requested on every showPost. Until a reply succeeds, the 3000 and 500 defaults
        // stay in use and configured stays false.
        client.request("GET", "/v1/market/config", null, new MarketClient.Reply() {
            @Override public void ready(JSONObject value) {
                if (closed) return;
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
     * Out-of-range values fall back. With fallback 3000: 0 gives 3000, 2000000 gives 3000, and
     * 1500 stays 1500.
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

    private LinearLayout screen(String next) {
        // Bumping generation and cancelling the active request keep replies for the old page from
        // drawing into the new one. detailPostId survives only when the next page is detail.
        pause(); generation++; if (active != null) active.cancel(); active = null; page = next; if (!"detail".equals(next)) detailPostId = "";
        // A copy is iterated so that dismiss listeners which edit children cannot break the loop.
        for (Dialog child : new ArrayList<>(children)) child.dismiss();
        // search, footer and voiceButton are nulled because the voice callbacks check them for
        // null before touching views that have just been removed.
        children.clear(); content.removeAllViews(); releaseImages(); footer = null; voiceButton = null; search = null;
        LinearLayout layout = column(); content.addView(layout, new FrameLayout.LayoutParams(-1, -1)); return layout;
    }
    private LinearLayout scroll(LinearLayout parent) {
        ScrollView view = new ScrollView(host); view.setClipToPadding(false); view.setPadding(0, dp(12), 0, dp(12));
        view.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS); LinearLayout inner = column(); view.addView(inner);
        parent.addView(view, new LinearLayout.LayoutParams(-1, 0, 1)); return inner;
    }
    private void back(LinearLayout parent, String text, Runnable action) {
        LinearLayout head = row(); Button back = PreviewDialogStyle.backButton(host, action);
        back.setContentDescription(t("返回", "Назад")); head.addView(back, new LinearLayout.LayoutParams(dp(40), dp(40)));
        TextView value = label(text, 17, true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1); params.leftMargin = dp(6); head.addView(value, params);
        parent.addView(head, spaced(8));
    }

    private void showList() {
        if (closed) return; LinearLayout layout = screen("list");
        LinearLayout head = row(); search = input(t("搜索中俄市场帖子", "Поиск объявлений"), 300, false); search.setTag("market-search");
        search.setText(query); search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        head.addView(search, new LinearLayout.LayoutParams(0, -2, 1));
        Button searchButton = button(t("搜索", "Найти"), true); searchButton.setTag("market-search-submit");
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(-2, -2); searchParams.leftMargin = dp(8);
        head.addView(searchButton, searchParams); searchButton.setOnClickListener(buttonView -> {
            // Typed searches clear aiSearch; the IME search action reuses this click path, so both
            // behave the same.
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
        // The mine toggle is drawn as primary while it is on.
        Button filter = footerButton(t("我的", "Мои"), mine); filter.setTag("market-mine"); filter.setSelected(mine);
        filter.setContentDescription(t(mine ? "我的帖子，再点返回全部" : "我的帖子",
                mine ? "Мои объявления. Нажмите ещё раз, чтобы показать все." : "Мои объявления"));
        // The field's text is saved to query first, because showList rebuilds the field from
        // query. Typed but unsent text would otherwise be lost.
        filter.setOnClickListener(buttonView -> { query = search.getText().toString().trim(); mine = !mine; showList(); });
        // 长文案自适应而非省略：留白均分后按两侧文本所需宽度设宽，必要时缩为 60dp 下限。
        int available = host.getResources().getDisplayMetrics().widthPixels - dp(40);
        int postWidth = (int) Math.ceil(Math.max(post.getPaint().measureText(post.getText().toString()),
                filter.getPaint().measureText(filter.getText().toString()))) + dp(16);
        // Worked example on a 360dp-wide screen: available is 320dp and the half share is (320 −
        // 106) / 2 = 107dp. A label needing 70dp gets 70 + 16 = 86dp. A label needing 150dp is
        // capped at 107dp. The side width never drops below 60dp, even when the half share is
        // smaller.
        int side = Math.max(dp(60), Math.min(postWidth, Math.max(dp(60), (available - dp(106)) / 2)));
        footer.addView(post, new LinearLayout.LayoutParams(side, dp(48)));
        voiceButton = footerButton(t("按住AI搜索", "ИИ-поиск"), false); voiceButton.setTag("market-voice");
        voiceButton.setContentDescription(t("按住说话，松手后在市场里AI搜索",
                "Удерживайте, говорите и отпустите для ИИ-поиска по рынку"));
        LinearLayout.LayoutParams voiceParams = new LinearLayout.LayoutParams(0, dp(48), 1);
        voiceParams.leftMargin = dp(8); voiceParams.rightMargin = dp(8); footer.addView(voiceButton, voiceParams);
        footer.addView(filter, new LinearLayout.LayoutParams(side, dp(48)));
        // Every event is consumed so the button owns the whole press. DOWN starts capture and UP
        // releases it; CANCEL, as when a parent takes the gesture, abandons the recording.
        voiceButton.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { hideKeyboard(); voice.press(); return true; }
            // performClick keeps the press reported to accessibility services; the click listener
            // below does nothing.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) { voice.release(); view.performClick(); return true; }
            if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) voice.cancel(); return true;
        });
        voiceButton.setOnClickListener(buttonView -> {});
        layout.addView(footer, spaced(8)); runSearch(true);
    }
    private Button footerButton(String text, boolean primary) {
        Button button = button(text, primary); button.setTextSize(13); button.setSingleLine(true);
        button.setPadding(dp(8), dp(6), dp(8), dp(6));
        // Auto-sizing between 9 and 13sp exists only from API 26. Older devices keep the fixed
        // 13sp and rely on the width computed in showList.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            button.setAutoSizeTextTypeUniformWithConfiguration(9, 13, 1, TypedValue.COMPLEX_UNIT_SP);
        return button;
    }
    private void categoryChip(LinearLayout parent, String key, String text) {
        // The chip of the current category is drawn as primary.
        Button chip = button(text, key.equals(category)); chip.setTextSize(12); chip.setTag("market-category-" + key);
        if (!"all".equals(key)) {
            Drawable icon = UiIcons.drawable("market_" + key, 0xFF171717);
            // A missing icon leaves a text-only chip.
            if (icon != null) {
                icon.setBounds(0, 0, dp(19), dp(19)); chip.setCompoundDrawables(icon, null, null, null);
                chip.setCompoundDrawablePadding(dp(4));
            }
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2); params.rightMargin = dp(6);
        // Same as the mine toggle: query is saved before the rebuild.
        parent.addView(chip, params); chip.setOnClickListener(buttonView -> { query = search.getText().toString().trim(); category = key; showList(); });
    }

}
