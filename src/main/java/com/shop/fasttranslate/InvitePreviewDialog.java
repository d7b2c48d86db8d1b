/*
 * Builds a picker for invitation posters: a grid of thumbnails that switches to an enlarged single
 * poster with previous and next navigation, swipe, and a save button, shown in its own dialog or
 * embedded in a host view. A Content instance owns every view, two background executors, a bitmap
 * cache and the invitation state. Each background result is posted back to the UI thread and
 * checked against the closed flag and a generation counter before it is used. With an account
 * client, posters are composed with the user's referral code, so images wait for a valid code from
 * a snapshot or the invites request. Without one, plain asset images are decoded. dispose runs
 * once, on detach of the body view or on Embedded.close, and cancels requests, stops the executors
 * and recycles bitmaps.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Invitation poster picker, shown as a dialog or embedded in another view. */
final class InvitePreviewDialog {
    static final String PAYLOAD = "https://translator.example/";
    private InvitePreviewDialog() {}

    /**
     * The language is normalised through InvitePosterCatalog.language. With no account client and
     * no return action, Content builds its own dialog, and that dialog is returned. Posters are
     * decoded straight from assets, without a referral code.
     */
    static Dialog create(Activity activity, String language) throws Exception {
        return new Content(activity,
                InvitePosterCatalog.language(language)).dialog;
    }

    /**
     * Same as the plain variant, but the account client makes Content fetch the invitation, show
     * its details and compose every poster with the referral code.
     */
    static Dialog create(Activity activity, String language,
            AccountPortalClient accountClient) throws Exception {
        return new Content(activity,
                InvitePosterCatalog.language(language), accountClient).dialog;
    }

    /**
     * A non-null returnToAccount stops Content from creating a dialog, shows the back button in
     * the gallery, and drops the body's side padding. With null, a dialog would still be built
     * even though only the view is handed out.
     */
    static Embedded createEmbedded(Activity activity, String language,
            AccountPortalClient accountClient, Runnable returnToAccount) {
        return new Embedded(new Content(activity,
                InvitePosterCatalog.language(language),
                accountClient, returnToAccount));
    }

    /** Poster page hosted inside another view; closing it releases its resources. */
    static final class Embedded implements AutoCloseable {
        /**
         * The wrapped Content. Embedded only exposes its body and its disposal.
         */
        private final Content c;
        Embedded(Content content) { c = content; }
        /**
         * The host attaches this view itself. Detaching it from the window also triggers dispose
         * through the listener set up in the Content constructor.
         */
        View view() { return c.body; }
        /**
         * Safe to call after a detach has already disposed, because dispose returns early once the
         * closed flag is set.
         */
        @Override public void close() { c.dispose(); }
    }

    /**
     * Holds all state for one picker. Everything runs on the UI thread except the executor tasks.
     * Those tasks call decodePersonal, which reads accountClient and referralCode from the worker
     * thread.
     */
    private static final class Content {
        final Activity activity;
        final AccountPortalClient accountClient;
        /**
         * Non-null means embedded mode. It decides dialog creation, side padding, back-button
         * visibility in the gallery, and where back from the gallery leads.
         */
        final Runnable returnToChat;
        /**
         * Fixed at construction and used only to pick interface text. The poster collection, held
         * in collection, can change afterwards.
         */
        final boolean russian;
        /**
         * Set exactly once by dispose. Every UI callback and posted result checks it, so work
         * finishing after disposal is dropped and its bitmap recycled.
         */
        final AtomicBoolean closed = new AtomicBoolean();
        /**
         * Two daemon threads decode grid thumbnails in parallel. Being daemons, they never keep
         * the process alive.
         */
        final ExecutorService thumbnails = Executors.newFixedThreadPool(
                2, r -> {
                    Thread t = new Thread(r, "invite-poster-thumbnail");
                    t.setDaemon(true);
                    return t;
                });
        /**
         * One worker with a queue of one and DiscardOldestPolicy. While one preview decodes, only
         * the newest waiting request survives. Rapid taps from poster 1 to 4 while 1 decodes leave
         * only 4 queued, because 2 and then 3 are pushed out of the queue.
         */
        final ExecutorService previews = new ThreadPoolExecutor(1, 1,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(1),
                r -> {
                    Thread t = new Thread(r, "invite-poster-preview");
                    t.setDaemon(true);
                    return t;
                }, new ThreadPoolExecutor.DiscardOldestPolicy());
        /**
         * The budget is counted in bytes through getByteCount. A 384 by 256 bitmap at 4 bytes per
         * pixel takes 393,216 bytes, so about 16 such thumbnails fit in 6,291,456 bytes before the
         * least recently used is evicted.
         */
        final LruCache<String, Bitmap> cache =
                new LruCache<String, Bitmap>(6 * 1024 * 1024) {
                    @Override protected int sizeOf(String key,
                            Bitmap value) { return value.getByteCount(); }
                };
        /**
         * Maps an asset name to the views waiting for its in-flight decode. Several cards asking
         * for one asset share a single decode. Weak references keep dropped card views from being
         * held alive.
         */
        final Map<String,List<WeakReference<ImageView>>> pending =
                new HashMap<>();
        /**
         * Current poster language, compared against "zh" and "ru" by refresh. It selects the asset
         * for each index and is passed to the saver.
         */
        String collection;

        final LinearLayout body;
        final Dialog dialog;
        final LinearLayout header;
        final Button back;
        final TextView heading;
        Button invitationDetailsButton;
        final LinearLayout languages;
        final Button chinese;
        final Button russianTab;
        final TextView hint;
        final FrameLayout stage;
        final GridView grid;
        final GridAdapter adapter;
        final LinearLayout preview;
        final FrameLayout canvas;
        final ImageView image;
        final TextView placeholder;
        final LinearLayout controls;
        final View controlSpacer;
        final LinearLayout navigation;
        final Button previous;
        final Button next;
        final TextView position;
        final Button save;
        final InvitePosterSave saver;

        /**
         * True while the single-poster preview is shown instead of the grid. Back, swipe, save and
         * the placeholder tap all act only in this state.
         */
        boolean enlarged;
        /**
         * The layout last applied by applyPreviewLayout. The views are only rebuilt when the
         * computed value differs from this.
         */
        boolean compactPreview;
        /**
         * Driven by the saver's callback. While true, language tabs, back, navigation, view
         * switching and another save are blocked.
         */
        boolean saving;
        int selected;
        /**
         * Incremented by each loadPreview and showGallery. A preview decode whose captured value
         * no longer matches is recycled instead of shown.
         */
        int previewGeneration;
        /**
         * Incremented per invites request and by dispose. Callbacks and delayed retries carrying
         * an older value do nothing.
         */
        int invitationGeneration;
        Dialog invitationDetailsDialog;
        boolean invitationLoading;
        /**
         * The delayed retry posted on body, kept so a new load or dispose can remove it before it
         * fires.
         */
        Runnable invitationRetry;
        AccountPortalClient.Handle accountRequest;
        String referralCode;
        JSONObject invitationDetails;
        /**
         * The enlarged bitmap owned by this Content. clearPreview recycles it whenever the preview
         * is replaced or closed.
         */
        Bitmap bitmap;

        Content(Activity activity, String language) {
            this(activity, language, null);
        }

        Content(Activity activity, String language,
                AccountPortalClient accountClient) {
            this(activity, language, accountClient, null);
        }

        Content(Activity activity, String language,
                AccountPortalClient accountClient, Runnable returnToChat) {
            // The stored client is what invitationChannel returns. Every later snapshot, request
            // and the close in dispose go through that value, not through the one passed in.
            this.accountClient = accountClient == null ? null
                    : accountClient.invitationChannel();
            this.returnToChat = returnToChat;
            this.activity = activity;
            russian = "ru".equals(language);
            collection = language;

            body = new LinearLayout(this.activity);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(returnToChat == null ? dp(12) : 0,
                    dp(8), returnToChat == null ? dp(12) : 0, dp(12));
            body.setFocusableInTouchMode(true);
            body.requestFocus();

            // Only the standalone mode gets its own dialog.
            Dialog created = null;
            if (returnToChat == null) {
                created = PreviewDialogStyle.createTall(this.activity, body);
            }
            dialog = created;

            header = new LinearLayout(this.activity);
            header.setGravity(Gravity.CENTER_VERTICAL);
            // In the preview, back returns to the grid. In the grid it runs the return action if
            // one exists. In standalone mode the button is hidden in the grid, so only the first
            // branch matters there.
            back = PreviewDialogStyle.backButton(this.activity, () -> {
                if (enlarged) showGallery();
                else if (this.returnToChat != null) {
                    this.returnToChat.run();
                }
            });
            back.setTag("invite-preview-back");
            back.setContentDescription(localize("返回账户", "Назад к аккаунту"));
            // Standalone mode starts with back hidden, because its header gets a close button
            // instead.
            back.setVisibility(returnToChat == null
                    ? View.GONE : View.VISIBLE);
            header.addView(back, new LinearLayout.LayoutParams(dp(40), dp(44)));

            heading = new TextView(this.activity);
            heading.setText(localize("邀请朋友", "Пригласить"));
            heading.setTextSize(18);
            heading.setTextColor(0xFF171717);
            heading.setTypeface(PreviewDialogStyle.medium());
            heading.setMaxLines(1);
            heading.setEllipsize(TextUtils.TruncateAt.END);
            header.addView(heading, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            invitationDetailsButton = button(
                    localize("加载中…", "…"), false);
            invitationDetailsButton.setTextSize(11);
            invitationDetailsButton.setSingleLine(true);
            invitationDetailsButton.setPadding(dp(7), 0, dp(7), 0);
            invitationDetailsButton.setMinWidth(dp(36));
            invitationDetailsButton.setTag("invite-account-details");
            invitationDetailsButton.setContentDescription(localize(
                    "正在加载有效邀请，点击重试",
                    "Загрузка приглашений. Нажмите, чтобы повторить"));
            LinearLayout.LayoutParams invitationLp =
                    new LinearLayout.LayoutParams(-2, dp(36));
            invitationLp.leftMargin = dp(4);
            invitationLp.rightMargin = dp(4);
            header.addView(invitationDetailsButton, invitationLp);
            // With details loaded, it opens at most one details dialog at a time; the dismiss
            // listener clears the field so a later tap opens a fresh one. Without details, the tap
            // starts a new load unless one is already running.
            invitationDetailsButton.setOnClickListener(v -> {
                if (invitationDetails != null) {
                    if (invitationDetailsDialog == null) {
                        invitationDetailsDialog =
                                InviteReferralDetails.show(
                                        this.activity, russian,
                                        invitationDetails);
                        invitationDetailsDialog.setOnDismissListener(
                                ignored -> invitationDetailsDialog = null);
                    }
                } else if (!invitationLoading) {
                    loadInvitation();
                }
            });

            // A close button exists only in standalone mode, because only there is a dialog to
            // dismiss.
            if (dialog != null) {
                Button close = PreviewDialogStyle.closeButton(
                        this.activity, dialog::dismiss);
                close.setContentDescription(localize("关闭", "Закрыть"));
                header.addView(close, new LinearLayout.LayoutParams(
                        dp(44), dp(44)));
            }
            body.addView(header, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, -2));

            languages = new LinearLayout(this.activity);
            languages.setGravity(Gravity.CENTER_VERTICAL);
            chinese = button("中文", false);
            russianTab = button("Русский", false);
            chinese.setTag("invite-language-zh");
            russianTab.setTag("invite-language-ru");
            chinese.setContentDescription(localize(
                    "中文海报", "Постеры на китайском"));
            russianTab.setContentDescription(localize(
                    "俄文海报", "Постеры на русском"));
            LinearLayout.LayoutParams zh = new LinearLayout.LayoutParams(
                    0, dp(40), 1);
            zh.rightMargin = dp(6);
            languages.addView(chinese, zh);
            languages.addView(russianTab, new LinearLayout.LayoutParams(
                    0, dp(40), 1));
            LinearLayout.LayoutParams languagesLp =
                    new LinearLayout.LayoutParams(-1, -2);
            languagesLp.topMargin = dp(6);
            body.addView(languages, languagesLp);
            chinese.setOnClickListener(v -> chooseLanguage("zh"));
            russianTab.setOnClickListener(v -> chooseLanguage("ru"));

            hint = new TextView(this.activity);
            hint.setText(localize("选择海报，点开放大保存",
                    "Выберите постер, чтобы открыть и сохранить"));
            hint.setTextSize(12);
            hint.setTextColor(0xFF626262);
            hint.setTypeface(PreviewDialogStyle.regular());
            hint.setPadding(dp(2), dp(9), 0, dp(8));
            body.addView(hint, new LinearLayout.LayoutParams(-1, -2));

            stage = new FrameLayout(this.activity);
            // The column count is recomputed from the width as (width + spacing) / slot, clamped
            // to 2 to 5. At density 2, slot is 360 and spacing 20: a width of 1000 gives 1020 /
            // 360 = 2 columns, and 1500 gives 4. The cached count avoids calling setNumColumns
            // when nothing changed.
            grid = new GridView(this.activity) {
                private int columns = 2;
                @Override protected void onSizeChanged(int width, int height, int oldw, int oldh) {
                    super.onSizeChanged(width, height, oldw, oldh);
                    int slot = dp(180);
                    int spacing = dp(10);
                    int next = Math.max(2, Math.min(5, (width + spacing) / slot));
                    if (columns != next) {
                        columns = next;
                        setNumColumns(next);
                    }
                }
            };
            grid.setTag("invite-gallery-scroll");
            // The initial count matches the subclass field, so the first size change only calls
            // setNumColumns if the width calls for more than two.
            grid.setNumColumns(2);
            grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            grid.setHorizontalSpacing(dp(10));
            grid.setVerticalSpacing(dp(12));
            grid.setPadding(0, 0, 0, dp(4));
            grid.setClipToPadding(false);
            grid.setSelector(android.R.color.transparent);
            grid.setVerticalScrollBarEnabled(false);
            grid.setOverScrollMode(GridView.OVER_SCROLL_IF_CONTENT_SCROLLS);
            adapter = new GridAdapter();
            grid.setAdapter(adapter);
            // Both this and the per-card click listener set in getView lead to showPreview for the
            // same index.
            grid.setOnItemClickListener((parent, view, position, id) ->
                    showPreview(position));
            stage.addView(grid, new FrameLayout.LayoutParams(-1, -1));

            preview = new LinearLayout(this.activity);
            preview.setOrientation(LinearLayout.VERTICAL);
            preview.setVisibility(View.GONE);
            canvas = new FrameLayout(this.activity);
            image = new RoundedPosterImageView(this.activity, 14);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setTag("invite-preview-image");
            canvas.addView(image, new FrameLayout.LayoutParams(-1, -1));
            placeholder = new TextView(this.activity);
            placeholder.setTextSize(13);
            placeholder.setGravity(Gravity.CENTER);
            placeholder.setTextColor(0xFF626262);
            placeholder.setTypeface(PreviewDialogStyle.regular());
            canvas.addView(placeholder, new FrameLayout.LayoutParams(-1, -1));
            // Only in the preview, and only before disposal. With a valid code, a tap retries the
            // poster decode. Otherwise it reloads the invitation, unless a load is already
            // running.
            placeholder.setOnClickListener(v -> {
                if (!enlarged || closed.get()) return;
                if (InvitePosterCatalog.validCode(referralCode)) {
                    loadPreview();
                } else if (!invitationLoading) {
                    loadInvitation();
                }
            });
            preview.addView(canvas, new LinearLayout.LayoutParams(
                    -1, 0, 1));

            controls = new LinearLayout(this.activity);
            controls.setOrientation(LinearLayout.VERTICAL);
            // Visible only in the compact side-by-side layout. There its weight fills the space
            // between the moved header and the navigation, pushing navigation and save to the
            // bottom of the side column.
            controlSpacer = new View(this.activity);
            controlSpacer.setVisibility(View.GONE);
            controls.addView(controlSpacer, new LinearLayout.LayoutParams(
                    -1, 0, 1));
            navigation = new LinearLayout(this.activity);
            navigation.setGravity(Gravity.CENTER_VERTICAL);
            previous = button("‹", false);
            previous.setTag("invite-preview-previous");
            previous.setTextSize(24);
            previous.setContentDescription(localize("上一张", "Предыдущий постер"));
            next = button("›", false);
            next.setTag("invite-preview-next");
            next.setTextSize(24);
            next.setContentDescription(localize("下一张", "Следующий постер"));
            position = new TextView(this.activity);
            position.setGravity(Gravity.CENTER);
            position.setTextSize(12);
            position.setTextColor(0xFF626262);
            position.setTypeface(PreviewDialogStyle.regular());
            position.setTag("invite-preview-position");
            navigation.addView(previous, new LinearLayout.LayoutParams(
                    dp(42), dp(38)));
            navigation.addView(position, new LinearLayout.LayoutParams(
                    0, -2, 1));
            navigation.addView(next, new LinearLayout.LayoutParams(
                    dp(42), dp(38)));
            LinearLayout.LayoutParams navigationLp =
                    new LinearLayout.LayoutParams(-1, -2);
            navigationLp.topMargin = dp(5);
            navigationLp.bottomMargin = dp(7);
            controls.addView(navigation, navigationLp);
            previous.setOnClickListener(v -> move(-1));
            next.setOnClickListener(v -> move(1));
            // Consumes every touch. On release, a horizontal move longer than 54dp and more than
            // 1.3 times the vertical move changes poster, and any other release counts as a click.
            // At density 2, dx of -200 and dy of 100 pass, since 200 > 108 and 200 > 130, so a
            // left swipe moves to the next poster.
            image.setOnTouchListener(new View.OnTouchListener() {
                private float startX;
                private float startY;
                @Override public boolean onTouch(View view, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        startX = event.getX(); startY = event.getY();
                        return true;
                    }
                    if (event.getActionMasked() != MotionEvent.ACTION_UP) return true;
                    float dx = event.getX() - startX;
                    float dy = event.getY() - startY;
                    if (Math.abs(dx) > dp(54)
                            && Math.abs(dx) > Math.abs(dy) * 1.3f) {
                        move(dx < 0 ? 1 : -1);
                    } else view.performClick();
                    return true;
                }
            });
            save = button(localize("保存到相册", "Сохранить в галерею"), true);
            save.setTag("invite-preview-save");
            int controlHeight;
            // The height grows with the font scale but never drops below 44dp. A font scale of 1.5
            // gives round(34dp times 1.5) = 51dp.
            controlHeight = Math.max(dp(44), Math.round(
                    dp(34) * activity.getResources().getConfiguration()
                            .fontScale));
            controls.addView(save, new LinearLayout.LayoutParams(
                    -1, controlHeight));
            preview.addView(controls, new LinearLayout.LayoutParams(
                    -1, -2));
            // The saver reports start and end of a save. Each report updates saving and refreshes
            // the enabled states.
            saver = new InvitePosterSave(this.activity, russian,
                    active -> { saving = active; refresh(); });
            save.setOnClickListener(v -> {
                // Saving needs the preview to be open with a decoded bitmap. The saver gets only
                // the index and collection, plus the code set earlier through setReferralCode.
                if (enlarged && bitmap != null) saver.save(selected, collection);
            });
            stage.addView(preview, new FrameLayout.LayoutParams(-1, -1));
            body.addView(stage, new LinearLayout.LayoutParams(
                    -1, 0, 1));

            if (dialog != null) {
                // Back is consumed on both key down and key up while in the preview, but acts only
                // on up and not while saving. In the grid it returns false, so the dialog's normal
                // back handling applies.
                dialog.setOnKeyListener((d, keyCode, event) -> {
                    if (keyCode != KeyEvent.KEYCODE_BACK || !enlarged) return false;
                    if (event.getAction() == KeyEvent.ACTION_UP && !saving) {
                        showGallery();
                    }
                    return true;
                });
            }
            // Dismissing the dialog or removing the embedded view from an attached parent detaches
            // body and so reaches dispose without the host calling close.
            body.addOnAttachStateChangeListener(
                    new View.OnAttachStateChangeListener() {
                        @Override public void onViewAttachedToWindow(
                                View v) { }
                        @Override public void onViewDetachedFromWindow(
                                View v) { dispose(); }
                    });
            // Every layout pass re-checks the compact layout. A real size change also invalidates
            // the grid views, because each card's height depends on body's height through
            // shortWideWindow.
            body.addOnLayoutChangeListener((v, left, top, right, bottom,
                    oldLeft, oldTop, oldRight, oldBottom) -> {
                if (closed.get()) return;
                applyPreviewLayout();
                if (right - left != oldRight - oldLeft
                        || bottom - top != oldBottom - oldTop) {
                    grid.invalidateViews();
                }
            });
            // The interface is styled before any invitation data exists. A remembered snapshot
            // then fills the code at once, with network false for the hint text, and the live
            // request follows.
            refresh();
            if (this.accountClient != null) {
                JSONObject snapshot =
                        this.accountClient.invitationSnapshot();
                if (snapshot != null) acceptInvitation(snapshot, false);
            }
            loadInvitation();
        }

        /**
         * Entry point for the constructor and button taps. It allows one automatic retry.
         */
        void loadInvitation() { loadInvitation(true); }

        /**
         * Does nothing after disposal, on a destroyed activity, or while a load is running. Any
         * pending retry is cancelled first. Without a client it only shows a sign-in label. A
         * failed retryable load schedules one retry with automaticRetry false, so each initial or
         * manual load retries at most once.
         */
        void loadInvitation(boolean automaticRetry) {
            if (closed.get() || activity.isDestroyed() || invitationLoading) {
                return;
            }
            if (invitationRetry != null) {
                body.removeCallbacks(invitationRetry);
                invitationRetry = null;
            }
            if (accountClient == null) {
                invitationDetailsButton.setText(localize("登录", "Вход"));
                invitationDetailsButton.setContentDescription(localize(
                        "登录后生成个人邀请海报",
                        "Войдите, чтобы создать личный постер"));
                return;
            }
            invitationLoading = true;
            // The generation captured here lets both callbacks ignore responses that arrive after
            // a newer load or dispose.
            int generation = ++invitationGeneration;
            if (invitationDetails == null) {
                invitationDetailsButton.setText(localize("加载中…", "…"));
            }
            accountRequest = accountClient.request("GET",
                    "/v1/account/invites", null,
                    new AccountPortalClient.Callback() {
                        @Override public void success(JSONObject result) {
                            if (closed.get() || activity.isDestroyed()
                                    || generation != invitationGeneration) return;
                            // A response without a valid code goes through the failure path as
                            // REFERRAL_INVALID_RESPONSE. That reason is not retryable, so no
                            // automatic retry follows.
                            if (!InvitePosterCatalog.validCode(result.optString(
                                    "code", ""))) {
                                failure("REFERRAL_INVALID_RESPONSE");
                                return;
                            }
                            invitationLoading = false;
                            accountRequest = null;
                            // The live result is handed back to the client before being applied,
                            // so a later Content can start from invitationSnapshot.
                            accountClient.rememberInvitation(result);
                            acceptInvitation(result, true);
                        }
                        @Override public void failure(String reason) {
                            if (closed.get() || activity.isDestroyed()
                                    || generation != invitationGeneration) return;
                            invitationLoading = false;
                            accountRequest = null;
                            // If no details exist yet, the button becomes a retry button and the
                            // hint explains the failure, with its own text for reasons containing
                            // UNAUTHORIZED. If details already exist from a snapshot or an earlier
                            // load, only the hint changes and the old code stays usable.
                            if (invitationDetails == null) {
                                invitationDetailsButton.setText(
                                        localize("重试", "Ещё раз"));
                                invitationDetailsButton.setContentDescription(
                                        localize("邀请信息暂未加载，点击重试",
                                                "Приглашение не загружено. Нажмите, чтобы повторить"));
                                hint.setText(reason.contains("UNAUTHORIZED")
                                        ? localize("登录状态已过期，请重新登录后邀请好友",
                                        "Войдите заново, чтобы пригласить друзей")
                                        : localize("邀请信息暂未加载，点击右上角重试",
                                        "Приглашение не загружено. Нажмите «Ещё раз»"));
                            } else {
                                hint.setText(localize("暂未刷新，显示上次邀请信息，个人海报仍可保存",
                                        "Не удалось обновить данные. Личный постер по-прежнему можно сохранить"));
                            }
                            if (automaticRetry && retryableInvitation(reason)) {
                                // The runnable clears its own field and re-checks the generation,
                                // so a newer load or dispose in the 700ms gap turns it into a
                                // no-op.
                                invitationRetry = () -> {
                                    invitationRetry = null;
                                    if (!closed.get()
                                            && generation == invitationGeneration) {
                                        loadInvitation(false);
                                    }
                                };
                                body.postDelayed(invitationRetry, 700L);
                            }
                        }
                    });
        }

        /**
         * Only network errors, timeouts and HTTP 429, 502, 503 and 504 count as transient. Every
         * other reason, including unauthorized and invalid-response, waits for a tap.
         */
        static boolean retryableInvitation(String reason) {
            return "ACCOUNT_NETWORK_ERROR".equals(reason)
                    || "ACCOUNT_TIMEOUT".equals(reason)
                    || "ACCOUNT_HTTP_429".equals(reason)
                    || "ACCOUNT_HTTP_502".equals(reason)
                    || "ACCOUNT_HTTP_503".equals(reason)
                    || "ACCOUNT_HTTP_504".equals(reason);
        }

        /**
         * Invalid codes are ignored, leaving earlier details in place. When the code changes, for
         * example from snapshot code A to live code B, every cached thumbnail and the open preview
         * are regenerated, because they contain the code. A live result with the same code A only
         * updates the text.
         */
        void acceptInvitation(JSONObject result, boolean network) {
            String code = result.optString("code", "");
            if (!InvitePosterCatalog.validCode(code)) return;
            boolean codeChanged = !code.equals(referralCode);
            invitationDetails = result;
            referralCode = code;
            saver.setReferralCode(code);
            JSONObject summary = result.optJSONObject("summary");
            // A missing summary or count shows 0 rather than failing.
            int rewarded = summary == null ? 0
                    : summary.optInt("rewardedCount");
            invitationDetailsButton.setText(localize(
                    "有效邀请 " + rewarded, String.valueOf(rewarded)));
            invitationDetailsButton.setContentDescription(localize(
                    "有效邀请 " + rewarded + " 人，查看邀请详情",
                    "Успешных приглашений: " + rewarded + ". Открыть подробности"));
            // network is true only for a live response. A snapshot gets the hint that says the
            // data is still being refreshed.
            hint.setText(network
                    ? localize("朋友首次成功翻译后，双方各得500额度，北京时间当天24点到期",
                    "После первого успешного перевода друга вы оба получите по500 единиц до24:00 по Пекину")
                    : localize("正在刷新邀请信息，个人海报可直接保存",
                    "Обновляем приглашения. Личный постер уже можно сохранить"));
            invitationDetailsButton.setEnabled(true);
            if (codeChanged) {
                cache.evictAll();
                adapter.notifyDataSetChanged();
                if (enlarged) loadPreview();
            }
            refresh();
        }

        int dp(float value) { return PreviewDialogStyle.dp(activity, value); }
        /**
         * Chooses by the fixed interface language, not by the selected poster collection.
         */
        String localize(String zh, String ru) { return russian ? ru : zh; }

        /**
         * Default minimum sizes, elevation animation and tint are cleared, so the rounded
         * background and explicit padding alone decide the button's look and size.
         */
        Button button(String text, boolean primary) {
            Button result = new Button(activity);
            result.setText(text);
            result.setAllCaps(false);
            result.setTextSize(13);
            result.setGravity(Gravity.CENTER);
            result.setTypeface(PreviewDialogStyle.medium());
            result.setIncludeFontPadding(false);
            result.setMinWidth(0);
            result.setMinimumWidth(0);
            result.setMinHeight(0);
            result.setMinimumHeight(0);
            result.setStateListAnimator(null);
            result.setBackgroundTintList(null);
            result.setMaxLines(2);
            result.setPadding(dp(10), 0, dp(10), 0);
            result.setTextColor(primary ? 0xFFFFFFFF : 0xFF171717);
            result.setBackground(PreviewDialogStyle.round(activity,
                    primary ? 0xFF171717 : 0xFFF5F5F5, 20));
            return result;
        }

        /**
         * Ignored while saving, after disposal, or when the collection is already chosen. The grid
         * rebinds with the new collection's assets and scrolls to the top. An open preview reloads
         * the same index in the new language.
         */
        void chooseLanguage(String language) {
            if (saving || closed.get() || collection.equals(language)) return;
            collection = InvitePosterCatalog.language(language);
            adapter.notifyDataSetChanged();
            grid.setSelection(0);
            if (enlarged) loadPreview();
            refresh();
        }

        /**
         * Recomputes every state-dependent label and enabled flag from saving, selected,
         * collection, bitmap and referralCode. With 8 posters and selected 7, next is disabled and
         * dimmed, and the position reads 8 / 8.
         */
        void refresh() {
            if (closed.get()) return;
            styleTab(chinese, "zh".equals(collection));
            styleTab(russianTab, "ru".equals(collection));
            chinese.setEnabled(!saving);
            russianTab.setEnabled(!saving);
            back.setEnabled(!saving);
            previous.setEnabled(!saving && selected > 0);
            next.setEnabled(!saving && selected + 1
                    < InvitePosterCatalog.size());
            previous.setAlpha(previous.isEnabled() ? 1f : .35f);
            next.setAlpha(next.isEnabled() ? 1f : .35f);
            position.setText((selected + 1) + " / "
                    + InvitePosterCatalog.size());
            save.setText(localize(saving ? "正在保存…" : "保存到相册",
                    saving ? "Сохранение…" : "Сохранить в галерею"));
            // Save needs no save in progress, a decoded preview and a valid code. Until all three
            // hold, it stays disabled at reduced opacity.
            save.setEnabled(!saving && bitmap != null
                    && InvitePosterCatalog.validCode(referralCode));
            save.setAlpha(save.isEnabled() ? 1f : .45f);
        }

        void styleTab(Button button, boolean active) {
            button.setSelected(active);
            button.setTextColor(active ? 0xFFFFFFFF : 0xFF171717);
            button.setBackground(PreviewDialogStyle.round(activity,
                    active ? 0xFF171717 : 0xFFF5F5F5, 20));
        }

        /**
         * Blocked while saving so the saved index cannot change mid-save. Switches the stage to
         * the preview, resolves the layout for the new state, then starts the decode.
         */
        void showPreview(int index) {
            if (saving || closed.get()) return;
            selected = index;
            enlarged = true;
            grid.setVisibility(View.GONE);
            preview.setVisibility(View.VISIBLE);
            back.setVisibility(View.VISIBLE);
            hint.setVisibility(View.GONE);
            back.setContentDescription(localize("返回海报列表", "К списку постеров"));
            heading.setText(InvitePosterCatalog.title(index, russian));
            applyPreviewLayout();
            loadPreview();
        }

        /**
         * Incrementing previewGeneration here makes any preview decode still in flight get
         * recycled when it returns, instead of showing over the grid.
         */
        void showGallery() {
            if (saving || closed.get()) return;
            enlarged = false;
            ++previewGeneration;
            clearPreview();
            preview.setVisibility(View.GONE);
            grid.setVisibility(View.VISIBLE);
            back.setVisibility(returnToChat != null ? View.VISIBLE : View.GONE);
            back.setContentDescription(localize(
                    "返回账户", "Назад к аккаунту"));
            hint.setVisibility(View.VISIBLE);
            heading.setText(localize("邀请朋友", "Пригласить друга"));
            applyPreviewLayout();
            refresh();
        }

        /**
         * True only after layout, because a zero height fails the first test, and only for windows
         * wider than 1.25 times their height and shorter than 520dp. At density 2, a 1600 by 700
         * body passes: 700 < 1040 and 1600 > 875.
         */
        boolean shortWideWindow() {
            return body.getHeight() > 0
                    && body.getWidth() > body.getHeight() * 1.25f
                    && body.getHeight() < dp(520);
        }

        /**
         * The preview's top padding is updated on every call. The heavier rebuild, which moves the
         * header and flips orientations, runs only when the compact state actually changes.
         */
        void applyPreviewLayout() {
            boolean compact = enlarged && shortWideWindow();
            int top = enlarged && !compact ? dp(10) : 0;
            if (stage.getPaddingTop() != top) stage.setPadding(0, top, 0, 0);
            if (compactPreview == compact) return;
            compactPreview = compact;
            ((ViewGroup) header.getParent()).removeView(header);
            if (compact) {
                languages.setVisibility(View.GONE);
                heading.setTextSize(13);
                heading.setMaxLines(2);
                preview.setOrientation(LinearLayout.HORIZONTAL);
                canvas.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1));
                LinearLayout.LayoutParams controlLp =
                        new LinearLayout.LayoutParams(dp(166), -1);
                controlLp.leftMargin = dp(10);
                controls.setLayoutParams(controlLp);
                controls.addView(header, 0, new LinearLayout.LayoutParams(
                        -1, ViewGroup.LayoutParams.WRAP_CONTENT));
                controlSpacer.setVisibility(View.VISIBLE);
            } else {
                body.addView(header, 0, new LinearLayout.LayoutParams(
                        -1, ViewGroup.LayoutParams.WRAP_CONTENT));
                languages.setVisibility(View.VISIBLE);
                heading.setTextSize(21);
                heading.setMaxLines(1);
                preview.setOrientation(LinearLayout.VERTICAL);
                canvas.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));
                controlSpacer.setVisibility(View.GONE);
                controls.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            }
            // Rebinding the grid makes cards remeasure under the new layout.
            adapter.notifyDataSetChanged();
        }

        /**
         * Ignored while saving, outside the preview, or when the target index would fall outside
         * the catalog. Both buttons and swipes go through here.
         */
        void move(int direction) {
            if (!saving && enlarged
                    && selected + direction >= 0
                    && selected + direction < InvitePosterCatalog.size()) {
                showPreview(selected + direction);
            }
        }

        /**
         * Captures a fresh generation, frees the old bitmap, shows the loading placeholder, and
         * decodes on the preview worker with a 1536 limit. The result is shown only if the picker
         * is still open, still enlarged and still on that generation; otherwise it is recycled. A
         * decode that fails leaves a retryable placeholder.
         */
        void loadPreview() {
            int generation = ++previewGeneration;
            clearPreview();
            placeholder.setText(localize("正在读取海报…", "Загрузка постера…"));
            placeholder.setVisibility(View.VISIBLE);
            String asset = InvitePosterCatalog.asset(selected, collection);
            image.setContentDescription(("ru".equals(collection) ? "Русский" : "中文")
                    + " · " + (selected + 1));
            heading.setText(InvitePosterCatalog.title(selected, russian));
            refresh();
            // The worker decodes with the application context. The activity is only used to post
            // the result back to the UI thread.
            Context app = activity.getApplicationContext();
            previews.execute(() -> {
                Bitmap value = decodePersonal(app, asset, 1536);
                activity.runOnUiThread(() -> {
                    if (closed.get() || activity.isDestroyed()
                            || !enlarged
                            || generation != previewGeneration) {
                        if (value != null) value.recycle();
                        return;
                    }
                    if (value == null) {
                        placeholder.setText(localize("海报暂不可用，请重新选择",
                                "Постер недоступен. Выберите его снова."));
                    } else {
                        bitmap = value;
                        image.setImageBitmap(value);
                        placeholder.setVisibility(View.GONE);
                    }
                    refresh();
                });
            });
        }

        /**
         * The drawable is removed before recycling, so the ImageView never draws a recycled
         * bitmap.
         */
        void clearPreview() {
            image.setImageDrawable(null);
            if (bitmap != null) { bitmap.recycle(); bitmap = null; }
        }

        /**
         * The view's tag records which asset it should show, so a recycled card that has moved on
         * to another asset ignores late results. With an account but no valid code yet, the frame
         * stays blank; acceptInvitation later rebinds the grid to fill it.
         */
        void thumbnail(ImageView target, String asset) {
            target.setTag(asset);
            Bitmap cached = cache.get(asset);
            if (cached != null) { target.setImageBitmap(cached); return; }
            target.setImageDrawable(null);
            if (accountClient != null
                    && !InvitePosterCatalog.validCode(referralCode)) return;
            List<WeakReference<ImageView>> waiting = pending.get(asset);
            if (waiting != null) { waiting.add(new WeakReference<>(target)); return; }
            waiting = new ArrayList<>();
            waiting.add(new WeakReference<>(target));
            pending.put(asset, waiting);
            // The code used for this decode is captured, so a result built for an older code can
            // be recognised when it returns.
            String code = referralCode;
            Context app = activity.getApplicationContext();
            thumbnails.execute(() -> {
                Bitmap value = decodePersonal(app, asset, 384);
                activity.runOnUiThread(() -> {
                    // The waiting list is removed before any check, so a later request for this
                    // asset always starts a new decode instead of joining a finished one.
                    List<WeakReference<ImageView>> targets = pending.remove(asset);
                    if (closed.get() || activity.isDestroyed()) {
                        if (value != null) value.recycle();
                        return;
                    }
                    // A result composed for an earlier referral code is dropped and the views
                    // still showing this asset request it again with the current code.
                    if (!TextUtils.equals(code, referralCode)) {
                        if (value != null) value.recycle();
                        if (targets == null) return;
                        for (WeakReference<ImageView> ref : targets) {
                            ImageView view = ref.get();
                            if (view != null && asset.equals(view.getTag())) {
                                thumbnail(view, asset);
                            }
                        }
                        return;
                    }
                    // A failed decode is not cached. The frame stays blank until the card is bound
                    // again, which retries.
                    if (value == null) return;
                    cache.put(asset, value);
                    if (targets == null) return;
                    for (WeakReference<ImageView> ref : targets) {
                        ImageView view = ref.get();
                        if (view != null && asset.equals(view.getTag())) {
                            view.setImageBitmap(value);
                        }
                    }
                });
            });
        }

        /**
         * Runs on worker threads. Without an account, the plain asset is decoded. With one, the
         * poster is composed with the referral code read at this moment. Any exception or
         * out-of-memory error gives null, which callers show as an unavailable poster.
         */
        Bitmap decodePersonal(Context app, String asset, int max) {
            if (accountClient == null) return decode(app, asset, max);
            if (!InvitePosterCatalog.validCode(referralCode)) return null;
            try {
                return InvitePosterComposer.compose(
                        app, asset, referralCode, max);
            } catch (Exception | OutOfMemoryError failure) {
                return null;
            }
        }

        /**
         * The first pass reads only the dimensions. Images over 20,000,000 pixels or with no size
         * give null. The sample size doubles until the ceiling of the longest side divided by it
         * is at most max. For a 3000 by 2000 asset and max 384, samples 1, 2 and 4 give 3000, 1500
         * and 750, and 8 gives 375, so it decodes at 375 by 250.
         */
        static Bitmap decode(Context context, String asset, int max) {
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                try (InputStream input = context.getAssets().open(asset)) {
                    BitmapFactory.decodeStream(input, null, bounds);
                }
                // The width is widened to long before multiplying, so very large dimensions cannot
                // overflow int and slip past the pixel limit.
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                        || (long) bounds.outWidth * bounds.outHeight
                        > 20_000_000L) return null;
                int sample = 1;
                while ((Math.max(bounds.outWidth, bounds.outHeight) + sample - 1)
                        / sample > max) sample *= 2;
                bounds.inJustDecodeBounds = false;
                bounds.inSampleSize = sample;
                try (InputStream input = context.getAssets().open(asset)) {
                    return BitmapFactory.decodeStream(input, null, bounds);
                }
            } catch (Exception | OutOfMemoryError ignored) {
                return null;
            }
        }

        /**
         * compareAndSet makes every later call a no-op. Bumping invitationGeneration and clearing
         * the retry and request stop all invitation callbacks. shutdownNow interrupts the workers;
         * results they still post are recycled by the closed check. The cache and preview bitmap
         * are released last.
         */
        void dispose() {
            if (!closed.compareAndSet(false, true)) return;
            if (invitationDetailsDialog != null) {
                invitationDetailsDialog.dismiss();
            }
            ++invitationGeneration;
            invitationLoading = false;
            if (invitationRetry != null) {
                body.removeCallbacks(invitationRetry);
                invitationRetry = null;
            }
            if (accountRequest != null) accountRequest.cancel();
            if (accountClient != null) accountClient.close();
            referralCode = null;
            invitationDetails = null;
            saver.close();
            thumbnails.shutdownNow();
            previews.shutdownNow();
            pending.clear();
            grid.setAdapter(null);
            cache.evictAll();
            clearPreview();
        }

        /**
         * One card per catalog entry, with the index itself as both item and id.
         */
        final class GridAdapter extends BaseAdapter {
            @Override public int getCount() { return InvitePosterCatalog.size(); }
            @Override public Object getItem(int index) { return index; }
            @Override public long getItemId(int index) { return index; }

            @Override public View getView(int index, View recycled, ViewGroup parent) {
                LinearLayout card;
                // Only LinearLayout cards built below are reused. The bind code relies on child 0
                // being the frame and child 1 the label.
                if (recycled instanceof LinearLayout) {
                    card = (LinearLayout) recycled;
                } else {
                    card = new LinearLayout(activity);
                    card.setOrientation(LinearLayout.VERTICAL);
                    card.setPadding(dp(5), dp(5), dp(5), dp(7));
                    card.setBackground(PreviewDialogStyle.round(activity,
                            0xFFF5F5F5, 14));
                    // The frame keeps a 2:3 portrait shape, height 1.5 times width. In short, wide
                    // windows that height is capped to body's inner height minus 24dp, but never
                    // below 96dp. A 300px wide frame normally gets 450px; with 380px available it
                    // gets 380px.
                    ImageView frame = new RoundedPosterImageView(activity, 9) {
                        @Override protected void onMeasure(int widthSpec,
                                int heightSpec) {
                            int width = MeasureSpec.getSize(widthSpec);
                            int height = Math.round(width * 1.5f);
                            if (shortWideWindow()) {
                                int availableHeight = Math.max(dp(96),
                                        body.getHeight() - body.getPaddingTop()
                                        - body.getPaddingBottom() - dp(24));
                                height = Math.min(height, availableHeight);
                            }
                            super.onMeasure(
                                    MeasureSpec.makeMeasureSpec(width,
                                            MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(height,
                                            MeasureSpec.EXACTLY));
                        }
                    };
                    frame.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    card.addView(frame, new LinearLayout.LayoutParams(-1, -2));
                    TextView label = new TextView(activity);
                    label.setTextColor(0xFF171717);
                    label.setTextSize(12);
                    label.setTypeface(PreviewDialogStyle.regular());
                    label.setGravity(Gravity.CENTER);
                    label.setMinLines(2);
                    label.setMaxLines(2);
                    label.setEllipsize(TextUtils.TruncateAt.END);
                    label.setPadding(dp(2), dp(6), dp(2), 0);
                    card.addView(label, new LinearLayout.LayoutParams(-1, -2));
                }
                card.setTag("invite-card-" + index);
                card.setContentDescription((index + 1) + " · "
                        + InvitePosterCatalog.title(index, russian));
                ((TextView) card.getChildAt(1)).setText(String.format(
                        Locale.ROOT, "%02d", index + 1) + " · "
                        + InvitePosterCatalog.title(index, russian));
                thumbnail((ImageView) card.getChildAt(0),
                        InvitePosterCatalog.asset(index, collection));
                // Set on every bind, so a reused card captures its current index rather than the
                // one it was built for.
                card.setOnClickListener(view -> showPreview(index));
                return card;
            }
        }
    }

    /**
     * Clips the drawn artwork, not the whole view, to rounded corners, so FIT_CENTER letterboxing
     * does not leave square corners on the visible poster.
     */
    private static class RoundedPosterImageView extends ImageView {
        private final Path rounded = new Path();
        private final RectF artwork = new RectF();
        private final float radius;

        RoundedPosterImageView(Context context, float radiusDp) {
            super(context);
            // The radius is converted from dp to pixels once, at construction.
            radius = PreviewDialogStyle.dp(context, radiusDp);
        }

        @Override protected void onDraw(Canvas canvas) {
            Drawable drawable = getDrawable();
            if (drawable == null) {
                super.onDraw(canvas);
                return;
            }

            // Map the drawable bounds through the image matrix so the clip
            // follows the artwork as actually drawn.
            artwork.set(drawable.getBounds());
            getImageMatrix().mapRect(artwork);
            // The image matrix does not include padding, so the mapped rectangle is shifted by the
            // left and top padding to match where the image is drawn.
            artwork.offset(getPaddingLeft(), getPaddingTop());
            // With no drawable or an empty mapped rectangle, the normal drawing runs without a
            // clip.
            if (artwork.isEmpty()) {
                super.onDraw(canvas);
                return;
            }

            // The radius is clamped to half the shorter side so the rounded rectangle stays valid.
            // A 20px radius on artwork 30px tall becomes 15px.
            float clamped = Math.min(radius,
                    Math.min(artwork.width(), artwork.height()) / 2f);
            rounded.reset();
            rounded.addRoundRect(artwork, clamped, clamped,
                    Path.Direction.CW);
            // Saving and restoring the canvas keeps the clip from affecting anything drawn after
            // this view.
            int save = canvas.save();
            canvas.clipPath(rounded);
            super.onDraw(canvas);
            canvas.restoreToCount(save);
        }
    }
}
