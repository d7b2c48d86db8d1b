/*
 * Draws a circular assistant avatar: a tinted disk, a full-figure bitmap clipped to the disk's
 * lower half plus a band above it, and state-specific overlays (expression sprites, a coloured rim
 * with a badge, or three thinking dots). A self-rescheduling tick runnable drives blinks and timed
 * entrance motions. It runs only while the view is attached, host-active, visible and shown, and
 * while system animators are enabled. All instances share one sprite set: the front image is
 * decoded in the first constructor, while the detail overlays are cut from their PNGs on a
 * background thread started from the first full draw, and waiting views are refreshed when it
 * ends. Tapping opens a dialog with a non-interactive preview avatar and one button per state that
 * replays that state's motion.
 */
package com.shop.fasttranslate;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;

/** 万俄大翻译的小人物，由已抠图的 PNG 合成唯一表情和三档口型。 */
public final class AssistantAvatarView extends View {
    /**
     * The chooser makes one button per value in declaration order, so adding or reordering values
     * changes its grid; IDLE is the preselected button.
     */
    public enum State {
        IDLE, LISTENING, THINKING, QUESTION, ALERT, DONE, SPEAKING
    }

    private static final int BLUE = Color.rgb(217, 231, 255);
    private static final int INK = Color.rgb(81, 87, 142);
    /**
     * Process-wide cache created lazily under the class lock in loadSprites; the first
     * constructing context supplies the assets, and later views reuse it whatever their context.
     */
    private static Sprites sharedSprites;

    private final Sprites sprites;
    /**
     * Its alpha is changed for each sprite draw and put back to 255 afterwards, so other draws
     * start opaque.
     */
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared by the disk, rim, badge, dots and text; each method sets its own colour, and those
     * that change style or alpha reset them.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF disk = new RectF();
    /**
     * Set in onDraw before any sprite is drawn; drawSprite stretches every bitmap into this
     * rectangle, so overlays line up with the front image.
     */
    private final RectF figure = new RectF();
    private final RectF badgeIcon = new RectF();
    private final Path neckline = new Path();
    private final Random random = new Random();
    private State state = State.IDLE;
    private boolean hostActive = true;
    private boolean attached;
    private long stateStarted = SystemClock.uptimeMillis();
    /**
     * The first blink is due 2.2 s after construction; later ones are scheduled by tick.
     */
    private long nextBlink = stateStarted + 2200L;
    /**
     * Starts far in the past so the initial blink age (at least 1000 ms) lies outside every blink
     * window.
     */
    private long blinkStarted = -1000L;
    /**
     * Clamped to 0..1; amplitudeAt records when it was last set, and drawSpeech treats values
     * older than 220 ms as silence.
     */
    private float speechAmplitude;
    private long amplitudeAt;
    /**
     * Set only on the chooser's preview, where a sine wave replaces real amplitude.
     */
    private boolean demoSpeech;
    private boolean headerCircle;
    private boolean russianUi;
    /**
     * Non-null while the chooser is showing; blocks a second dialog and is cleared by the dismiss
     * listener.
     */
    private Dialog expressionDialog;

    public AssistantAvatarView(Context context) {
        super(context);
        // Icons are initialised before any badge can be drawn; the first construction also decodes
        // front.png on the calling thread.
        UiIcons.init(context);
        sprites = loadSprites(context);
        setClickable(true);
        setFocusable(true);
        setOnClickListener(v -> showExpressionChooser());
        updateDescription();
    }

    public State getState() { return state; }

    public void setUiLanguage(String language) {
        // Only "ru" selects Russian text; any other value, including null, selects Chinese.
        boolean next = "ru".equals(language);
        if (russianUi == next) return;
        russianUi = next;
        updateDescription();
        invalidate();
    }

    private String ui(String zh, String ru) { return russianUi ? ru : zh; }

    public void setState(State next) {
        // Ignoring an unchanged state keeps repeated calls from restarting the entrance timing;
        // the chooser uses restartState directly to replay.
        if (next == null || state == next) return;
        restartState(next);
    }

    private void restartState(State next) {
        state = next;
        // stateStarted is the zero point for every age-based pose in onDraw and for the entrance
        // window in scheduleNext.
        stateStarted = SystemClock.uptimeMillis();
        if (state != State.SPEAKING) speechAmplitude = 0f;
        updateDescription();
        refreshAnimation();
    }

    public void setSpeechAmplitude(float amplitude) {
        // Subtracts a small floor and triples the rest, then clamps: 0.006 gives 0, 0.1 gives
        // 0.282 (above the 0.25 open-mouth threshold), and 0.34 or more gives 1. NaN maps to 0.
        speechAmplitude = Math.max(0f, Math.min(1f, (Float.isNaN(amplitude) ? 0f : (amplitude - 0.006f) * 3f)));
        amplitudeAt = SystemClock.uptimeMillis();
        // Redraws only when the speaking mouth would actually show it.
        if (state == State.SPEAKING && canAnimate() && motionEnabled()) invalidate();
    }

    public void setHostActive(boolean active) {
        if (hostActive == active) return;
        hostActive = active;
        // A deactivated host takes the chooser dialog down; refreshAnimation then stops the tick.
        if (!active && expressionDialog != null) expressionDialog.dismiss();
        refreshAnimation();
    }

    private void updateDescription() {
        // The description carries the current state label, so it is rebuilt on both language and
        // state changes.
        setContentDescription("万俄大翻译" + ui("，", ". ") + label(state) +
                ui("，点按打开", ". Нажмите, чтобы открыть."));
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 48 dp is the preferred size; resolveSize keeps exact sizes and caps it at an at-most
        // limit.
        int px = dp(48);
        setMeasuredDimension(resolveSize(px, widthMeasureSpec), resolveSize(px, heightMeasureSpec));
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        refreshAnimation();
    }

    @Override protected void onDetachedFromWindow() {
        attached = false;
        // Pending ticks are removed and the dialog dismissed so neither outlives the window.
        removeCallbacks(tick);
        if (expressionDialog != null) expressionDialog.dismiss();
        super.onDetachedFromWindow();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        refreshAnimation();
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        refreshAnimation();
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Returning without reposting ends the tick chain; refreshAnimation starts a new one
            // when conditions change.
            if (!canAnimate()) return;
            // With animators disabled it draws one static frame and stops, since onDraw then
            // freezes all motion.
            if (!motionEnabled()) {
                invalidate();
                return;
            }
            long now = SystemClock.uptimeMillis();
            if (now >= nextBlink) {
                blinkStarted = now;
                // The next blink comes 2700 to 5399 ms after this one, because nextInt(2700)
                // yields 0..2699.
                nextBlink = now + 2700L + random.nextInt(2700);
            }
            invalidate();
            scheduleNext(now);
        }
    };

    private boolean canAnimate() {
        return attached && hostActive && getWindowVisibility() == VISIBLE && isShown();
    }

    private static boolean motionEnabled() {
        // areAnimatorsEnabled exists only from API 26; older releases are treated as having motion
        // on.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled();
    }

    private void refreshAnimation() {
        // tick is a field initializer, so it is still null in any call that reaches here while the
        // View superclass constructor runs.
        if (tick == null) return;
        // Removing first keeps repeated refreshes from starting parallel tick chains.
        removeCallbacks(tick);
        if (!canAnimate()) return;
        invalidate();
        if (motionEnabled()) post(tick);
    }

    private void scheduleNext(long now) {
        long since = now - stateStarted;
        long blinkAge = now - blinkStarted;
        // Priority order: 40 ms while a blink runs (first 180 ms) or during the entrance, 80 ms
        // while speaking, 150 ms while thinking, else sleep until the next blink but at least 80
        // ms. Example: idle with the next blink 3000 ms away waits 3000 ms.
        long delay = blinkAge >= 0 && blinkAge < 180 ? 40 :
                since < entranceMillis() ? 40 :
                        state == State.SPEAKING ? 80 :
                                state == State.THINKING ? 150 : Math.max(80, nextBlink - now);
        postDelayed(tick, delay);
    }

    private long entranceMillis() {
        // Each window covers that state's timed motion in onDraw: QUESTION's tilt ends at 0.37 s,
        // LISTENING's bob at 0.78 s, ALERT's settle at 0.70 s, DONE's bob at 0.95 s. IDLE has no
        // entrance.
        switch (state) {
            case QUESTION: return 400;
            case LISTENING: return 800;
            case ALERT: return 740;
            case IDLE: return 0;
            default: return 1500;
        }
    }

    void setHeaderCircle(boolean enabled) {
        if (headerCircle == enabled) return;
        headerCircle = enabled;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // In header mode the disk fills 0.7727 of the shorter side, so a 132-px square view gets a
        // 102-px disk centred both ways.
        float side = headerCircle ? Math.min(getWidth(), getHeight()) * 0.77272725f
                : AvatarCircle.side(getWidth(), getHeight());
        float left = (getWidth() - side) / 2f;
        float top = headerCircle ? (getHeight() - side) / 2f : AvatarCircle.top(getHeight(), side);
        disk.set(left, top, left + side, top + side);
        paint.setColor(BLUE);
        paint.setAlpha(255);
        canvas.drawOval(disk, paint);
        // Without a front image a glyph stands in, and returning here skips prepareDetails, so
        // detail loading never starts.
        if (sprites.front == null) {
            drawSymbol(canvas, ui("译", "Я"), INK, side * 0.29f, disk.centerX(), disk.centerY());
            drawStateCue(canvas, motionEnabled() ? SystemClock.uptimeMillis() : 0L, side);
            return;
        }

        long now = SystemClock.uptimeMillis();
        boolean motion = motionEnabled();
        // Age is in seconds; with motion off it is pinned at 2 s, past every timed window, so each
        // pose shows its settled end (full tilt, pulses at zero).
        float age = motion ? (now - stateStarted) / 1000f : 2f;
        float bob = 0f;
        float tilt = 0f;
        switch (state) {
            case LISTENING:
                // Positive bob moves the figure down; the pulse peaks at 0.44 s at 5.5% of the
                // disk side, while the tilt settles at -2.8 degrees.
                bob = 0.055f * side * pulse(age, 0.10f, 0.78f);
                tilt = -2.8f * ease(age, 0.02f, 0.34f);
                break;
            case QUESTION:
                tilt = 6.5f * ease(age, 0.02f, 0.37f);
                break;
            case ALERT:
                // rise climbs to 1 by 0.11 s and falls back to 0 by 0.53 s, lifting the figure by
                // up to 5.2% of the side, then a small dip follows between 0.43 and 0.70 s.
                float rise = ease(age, 0f, 0.11f) * (1f - ease(age, 0.11f, 0.53f));
                bob = -0.052f * side * rise + 0.010f * side * pulse(age, 0.43f, 0.70f);
                break;
            case DONE:
                bob = 0.012f * side * pulse(age, 0.25f, 0.95f);
                break;
        }

        // The figure's bottom edge runs just past the disk.
        figure.set(left + side * 0.014f, top + side * 0.029f,
                left + side * 0.986f, top + side * 1.001f);
        // The clip is a rectangle from 9% of the side above the disk down to its centre, joined to
        // the disk's lower half by the arc from 0 to 180 degrees, so the head may rise past the
        // disk while the body follows its curve.
        neckline.reset();
        neckline.moveTo(disk.left, disk.top - side * 0.09f);
        neckline.lineTo(disk.right, disk.top - side * 0.09f);
        neckline.lineTo(disk.right, disk.centerY());
        neckline.arcTo(disk, 0f, 180f, false);
        neckline.close();
        // save and restore confine clip, bob and tilt to the figure; the state cue is drawn after
        // restore, so it is neither clipped nor moved.
        canvas.save();
        canvas.clipPath(neckline);
        canvas.translate(0f, bob);
        // The tilt pivots at 76% of the side below the disk top.
        canvas.rotate(tilt, disk.centerX(), disk.top + side * 0.76f);
        drawSprite(canvas, sprites.front, 1f);
        drawFaceDetails(canvas, now, age, motion);
        canvas.restore();
        drawStateCue(canvas, motion ? now : 0L, side);
        // Called after every full draw; the first call starts loading, and until details are ready
        // the overlay fields are null and drawSprite skips them.
        sprites.prepareDetails(getContext(), this);
    }

    private void drawFaceDetails(Canvas canvas, long now, float age, boolean motion) {
        switch (state) {
            case IDLE:
                break;
            case LISTENING:
                break;
            case THINKING:
                drawSprite(canvas, sprites.thinking, 1f);
                break;
            case QUESTION:
                canvas.save();
                // Draw only the left half of the brows sprite.
                canvas.clipRect(figure.left, figure.top, figure.centerX(), figure.bottom);
                // The left-half brow fades in over 0.24 s to 95% opacity.
                drawSprite(canvas, sprites.brows, ease(age, 0f, 0.24f) * 0.95f);
                canvas.restore();
                break;
            case ALERT:
                drawSprite(canvas, sprites.brows, 0.62f + 0.38f * ease(age, 0f, 0.13f));
                drawSprite(canvas, sprites.mouthRound, 1f);
                break;
            case SPEAKING:
                if (motion) drawSpeech(canvas, now, age);
                else drawSprite(canvas, sprites.mouthTeeth, 1f);
                break;
            case DONE:
                drawSprite(canvas, sprites.smile, 1f);
                break;
        }
        // Blinks need motion: the half-closed sprite shows for 0 to 35 ms and 110 to 170 ms, the
        // closed one for 35 to 110 ms, sampled by 40 ms ticks.
        if (!motion) return;
        long blinkAge = now - blinkStarted;
        if (blinkAge >= 35 && blinkAge < 110) drawSprite(canvas, sprites.blink, 1f);
        else if (blinkAge >= 0 && blinkAge < 170) drawSprite(canvas, sprites.halfBlink, 1f);
    }

    // A rim and at most one badge show the state without changing the figure itself.
    private void drawStateCue(Canvas canvas, long now, float side) {
        // States with an icon get a rim and a badge; THINKING gets dots; IDLE and SPEAKING get no
        // cue. Passing now = 0 freezes the dots.
        String icon = stateCueIcon(state);
        if (icon != null) {
            int color = stateCueColor(state);
            drawRim(canvas, color, side);
            drawBadge(canvas, icon, color, side);
        } else if (state == State.THINKING) {
            drawThinkingDots(canvas, now, side);
        }
    }

    private static String stateCueIcon(State state) {
        // These names are passed to UiIcons.draw as icon keys.
        switch (state) {
            case LISTENING: return "listening";
            case QUESTION: return "question";
            case ALERT: return "alert";
            case DONE: return "done";
            default: return null;
        }
    }

    private static int stateCueColor(State state) {
        switch (state) {
            case LISTENING: return 0xff2b8b91;
            case QUESTION: return 0xff6d63b6;
            case ALERT: return 0xffcc8630;
            case DONE: return 0xff379367;
            default: return 0xff171717;
        }
    }

    private void drawRim(Canvas canvas, int color, float side) {
        // Stroke is at least 1 px. With a side of 100 it is 2.5, and the radius is 48.75 in header
        // mode (inside the disk edge) or 51.25 otherwise (outside it).
        float stroke = Math.max(1f, side * 0.025f);
        paint.setColor(color);
        paint.setAlpha(176);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        canvas.drawCircle(disk.centerX(), disk.centerY(),
                (headerCircle ? side - stroke : side + stroke) / 2f, paint);
        // Fill style and full alpha are restored because the paint is shared.
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
    }

    private void drawSpeech(Canvas canvas, long now, float age) {
        // Stale amplitude closes the mouth if updates stop. The preview's half-wave sine peaks at
        // 0.55 and repeats about every 0.45 s.
        float amp = now - amplitudeAt > 220 ? 0f : speechAmplitude;
        if (demoSpeech) amp = (float) Math.max(0, Math.sin(age * 14f)) * 0.55f;
        // Below 0.02 no mouth overlay is drawn; up to 0.25 it alternates by 130 ms slot, round in
        // one slot of three and teeth in the other two.
        if (amp > 0.02f) {
            Bitmap mouth = amp > 0.25f ? sprites.mouthOpen :
                    (now / 130 % 3 == 0 ? sprites.mouthRound : sprites.mouthTeeth);
            drawSprite(canvas, mouth, 1f);
        }
        // The brows rise faintly, at most 35% opacity, between 0.65 and 1.15 s of each 3-second
        // cycle.
        drawSprite(canvas, sprites.brows, 0.35f * pulse(age % 3f, 0.65f, 1.15f));
    }

    private void drawSprite(Canvas canvas, Bitmap bitmap, float alpha) {
        // Null bitmaps (missing or not yet loaded) and invisible alpha are skipped; alpha above 1
        // is clamped.
        if (bitmap == null || alpha <= 0f) return;
        bitmapPaint.setAlpha(Math.round(Math.min(1f, alpha) * 255f));
        canvas.drawBitmap(bitmap, null, figure, bitmapPaint);
        bitmapPaint.setAlpha(255);
    }

    private void drawThinkingDots(Canvas canvas, long now, float side) {
        // Three dots 12% of the side apart, centred under the disk; baseY is clamped so the lowest
        // dot stays inside the view.
        float radius = Math.max(1f, side * 0.027f);
        float gap = side * 0.120f;
        float baseY = Math.min(getHeight() - radius, disk.bottom + side * 0.070f);
        paint.setColor(Color.rgb(99, 115, 177));
        for (int i = 0; i < 3; i++) {
            // Each dot lags the previous by 1.1 radians; lift runs 0..1, raising alpha from 100 to
            // 255 and height by up to 2.5% of the side.
            double phase = now / 180.0 - i * 1.1;
            float lift = (float) ((Math.sin(phase) + 1.0) / 2.0);
            paint.setAlpha(Math.round(100 + lift * 155));
            canvas.drawCircle(disk.centerX() + (i - 1) * gap, baseY - lift * side * 0.025f,
                    radius, paint);
        }
        paint.setAlpha(255);
    }

    private void drawBadge(Canvas canvas, String icon, int color, float side) {
        float base = side * 0.140f;
        // The white backing circle is slightly larger than the icon base, leaving a ring around
        // the icon.
        float radius = base + Math.max(1f, side * 0.014f);
        // The badge sits at the disk's top-right, pulled in so the whole circle stays inside the
        // view's right and top edges.
        float cx = Math.min(getWidth() - radius, disk.right - base * 0.20f);
        float cy = Math.max(radius, disk.top + base * 0.40f);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius, paint);
        float size = base * 0.96f;
        badgeIcon.set(cx - size, cy - size, cx + size, cy + size);
        UiIcons.draw(canvas, icon, badgeIcon, color, 0f);
    }

    private void drawSymbol(Canvas canvas, String text, int color, float textSize, float x, float y) {
        paint.setColor(color);
        paint.setTextSize(textSize);
        paint.setFakeBoldText(true);
        paint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative, so subtracting half of ascent plus descent centres the glyph box
        // vertically on y.
        float baseline = y - (paint.ascent() + paint.descent()) / 2f;
        canvas.drawText(text, x, baseline, paint);
        paint.setFakeBoldText(false);
    }

    public void showExpressionChooser() {
        // Only one chooser at a time, and only for an Activity that is not finishing, since the
        // dialog needs a live Activity.
        if (expressionDialog != null) return;
        Context context = getContext();
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) return;
        Configuration configuration = getResources().getConfiguration();
        // Wide, short screens put the preview beside the controls instead of above them.
        boolean compact = configuration.screenWidthDp >= 480 && configuration.screenHeightDp < 460;
        // The preview shares the sprite cache, so it shows the same overlays as this view.
        AssistantAvatarView preview = new AssistantAvatarView(context);
        preview.setUiLanguage(russianUi ? "ru" : "zh");
        // The preview is display-only; the pose buttons drive it.
        preview.setOnClickListener(null);
        preview.setClickable(false);
        preview.setFocusable(false);
        preview.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        preview.demoSpeech = true;

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(compact ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER);
        int size = dp(compact ? 126 : 196);
        LinearLayout.LayoutParams previewParams =
                new LinearLayout.LayoutParams(size, dp(compact ? 136 : 214));
        if (compact) previewParams.rightMargin = dp(16);
        body.addView(preview, previewParams);

        LinearLayout right = new LinearLayout(context);
        right.setOrientation(LinearLayout.VERTICAL);
        TextView hint = new TextView(context);
        hint.setText(ui("再次点选可重播动作，说话为无声口型预览",
                "Нажмите снова, чтобы повторить движение. Речь здесь без звука."));
        hint.setTextSize(12f);
        hint.setTextColor(0xff626262);
        hint.setTypeface(PreviewDialogStyle.regular());
        hint.setGravity(compact ? Gravity.START : Gravity.CENTER);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-1, -2);
        hintParams.bottomMargin = dp(12);
        right.addView(hint, hintParams);
        body.addView(right, compact ? new LinearLayout.LayoutParams(0, -2, 1) :
                new LinearLayout.LayoutParams(-1, -2));

        State[] states = State.values();
        ArrayList<Button> buttons = new ArrayList<>(states.length);
        // Three buttons per row for Russian labels or screens under 320 dp, else four; the seven
        // states fill 4+3 or 3+3+1 rows.
        int perRow = (russianUi || configuration.screenWidthDp < 320) ? 3 : 4;
        LinearLayout grid = null;
        for (int i = 0; i < states.length; i++) {
            if (i % perRow == 0) {
                grid = new LinearLayout(context);
                grid.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(-1, -2);
                if (i > 0) row.topMargin = dp(6);
                right.addView(grid, row);
            }
            State item = states[i];
            Button button = PreviewDialogStyle.action(context, label(item), false);
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setPadding(dp(2), 0, dp(2), 0);
            button.setTextSize(13f);
            // Clicking restarts the state even when it is already shown, replaying its motion, and
            // leaves just this button selected.
            button.setOnClickListener(v -> {
                preview.restartState(item);
                for (Button candidate : buttons) candidate.setSelected(candidate == button);
            });
            stylePoseButton(button);
            button.setSelected(item == State.IDLE);
            buttons.add(button);
            LinearLayout.LayoutParams cell = new LinearLayout.LayoutParams(0, dp(44), 1);
            if (i % perRow > 0) cell.leftMargin = dp(6);
            grid.addView(button, cell);
        }
        // Spacers pad the last row so its buttons keep the same width as the rest; with seven
        // states and three per row, two are added.
        for (int i = states.length; i % perRow != 0; i++) {
            LinearLayout.LayoutParams spacer = new LinearLayout.LayoutParams(0, 1, 1);
            spacer.leftMargin = dp(6);
            grid.addView(new View(context), spacer);
        }

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(dp(20), dp(16), dp(20), dp(20));
        Dialog dialog = PreviewDialogStyle.create(((Activity) context), container);
        LinearLayout header = PreviewDialogStyle.header(context,
                ui("人物表情试用", "Выражения лица"), dialog::dismiss);
        if (russianUi) {
            // In Russian mode the header's last child gets a Russian content description.
            header.getChildAt(header.getChildCount() - 1).setContentDescription("Закрыть");
        }
        container.addView(header);
        container.addView(body, new LinearLayout.LayoutParams(-1, -2));
        // Stored before showing; the dismiss listener stops the preview's tick and clears the
        // field so the chooser can open again.
        expressionDialog = dialog;
        dialog.setOnDismissListener(d -> {
            preview.setHostActive(false);
            expressionDialog = null;
        });
        PreviewDialogStyle.show(dialog);
    }

    /**
     * Selected buttons show a dark fill with white text, others a light fill with dark text, under
     * a grey ripple.
     */
    private void stylePoseButton(Button b) {
        int selected = 0xff171717;
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_selected},
                PreviewDialogStyle.round(getContext(), selected, 12));
        states.addState(new int[0],
                PreviewDialogStyle.round(getContext(), 0xfff5f5f5, 12));
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x2e808080), states, null));
        // Clearing the tint keeps it from recolouring the state drawables.
        b.setBackgroundTintList(null);
        b.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}},
                new int[]{Color.WHITE, selected}));
    }

    /**
     * Converts dp to pixels, rounded to the nearest whole pixel.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * A sin-squared bump: 0 outside the window and 1 at its midpoint, e.g. age 0.44 in 0.10..0.78
     * gives sin(pi/2)^2 = 1.
     */
    private static float pulse(float age, float start, float end) {
        if (age <= start || age >= end) return 0f;
        float p = (float) Math.sin(Math.PI * (age - start) / (end - start));
        return p * p;
    }

    /**
     * Clamped smoothstep from 0 to 1: a quarter of the way through gives 0.0625 * 2.5 = 0.15625,
     * and halfway gives 0.5.
     */
    private static float ease(float age, float start, float end) {
        float raw = Math.max(0f, Math.min(1f, (age - start) / (end - start)));
        return raw * raw * (3f - 2f * raw);
    }

    private String label(State value) {
        switch (value) {
            case LISTENING: return ui("倾听", "Слушает");
            case THINKING: return ui("思考", "Думает");
            case SPEAKING: return ui("说话", "Говорит");
            case QUESTION: return ui("疑问", "Вопрос");
            case ALERT: return ui("提醒", "Внимание");
            case DONE: return ui("完成", "Готово");
            default: return ui("待机", "Ожидает");
        }
    }

    /**
     * The class lock keeps concurrent first constructions from building two caches.
     */
    private static synchronized Sprites loadSprites(Context context) {
        if (sharedSprites == null) sharedSprites = new Sprites(context);
        return sharedSprites;
    }

    /**
     * front is decoded in the constructor; the overlay fields are volatile because the loader
     * thread writes them while onDraw reads them on the UI thread.
     */
    private static final class Sprites {
        final Bitmap front;
        volatile Bitmap mouthOpen;
        volatile Bitmap mouthRound;
        volatile Bitmap mouthTeeth;
        volatile Bitmap blink;
        volatile Bitmap halfBlink;
        volatile Bitmap brows;
        volatile Bitmap thinking;
        volatile Bitmap smile;

        /**
         * Views waiting for the overlays, held weakly so a pending load keeps none alive; guarded
         * by this object's lock.
         */
        private final ArrayList<WeakReference<AssistantAvatarView>> waitingViews = new ArrayList<>();
        private boolean detailsLoading;
        private volatile boolean detailsReady;

        Sprites(Context context) {
            front = read(context, "front.png");
        }

        /**
         * Registers each view at most once, pruning cleared references, and starts at most one
         * loader at a time.
         */
        synchronized void prepareDetails(Context context, AssistantAvatarView view) {
            if (detailsReady) return;
            boolean known = false;
            for (int i = waitingViews.size() - 1; i >= 0; i--) {
                AssistantAvatarView waiting = waitingViews.get(i).get();
                if (waiting == null) waitingViews.remove(i);
                else if (waiting == view) known = true;
            }
            if (!known) waitingViews.add(new WeakReference<>(view));
            if (detailsLoading) return;
            detailsLoading = true;
            Context appContext = context.getApplicationContext();
            // The application context keeps the thread from holding on to an Activity.
            final Context loadContext = appContext != null ? appContext : context;
            new Thread(() -> {
                try {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    loadDetails(loadContext);
                } catch (RuntimeException error) {
                    Log.w("AssistantAvatar", "Expression preparation unavailable", error);
                } finally {
                    ArrayList<WeakReference<AssistantAvatarView>> pending;
                    synchronized (Sprites.this) {
                        detailsReady = true;
                        detailsLoading = false;
                        pending = new ArrayList<>(waitingViews);
                        waitingViews.clear();
                    }
                    for (WeakReference<AssistantAvatarView> reference : pending) {
                        AssistantAvatarView waiting = reference.get();
                        if (waiting != null) {
                            // Each view is refreshed on its own thread via post, which restarts
                            // its tick and redraws it with the new overlays.
                            waiting.post(waiting::refreshAnimation);
                        }
                    }
                }
            }, "assistant-expressions").start();
        }

        /**
         * Each row is one ellipse: centre x and y and radii x and y as fractions of the bitmap
         * size, then the gradient stop where the fade begins.
         */
        private static final float[][] MOUTH = {{0.522f, 0.650f, 0.135f, 0.095f, 0.90f}};
        private static final float[][] EYES = {{0.401f, 0.432f, 0.091f, 0.048f, 0.78f}, {0.625f, 0.421f, 0.093f, 0.048f, 0.78f}};
        private static final float[][] BROWS = {{0.400f, 0.355f, 0.092f, 0.042f, 0.76f}, {0.625f, 0.348f, 0.096f, 0.044f, 0.76f}};

        private void loadDetails(Context context) {
            // Each overlay keeps only its masked regions; a missing asset leaves its field null.
            mouthOpen = detail(read(context, "mouth-open.png"), MOUTH);
            mouthRound = detail(read(context, "mouth-round.png"), MOUTH);
            mouthTeeth = detail(read(context, "mouth-teeth.png"), MOUTH);
            blink = detail(read(context, "blink.png"), EYES);
            halfBlink = detail(read(context, "half-blink.png"), EYES);
            brows = detail(read(context, "brows.png"), BROWS);
            thinking = detail(read(context, "thinking.png"), new float[][]{{0.510f, 0.385f, 0.219f, 0.099f, 0.86f}});
            smile = detail(read(context, "smile.png"), new float[][]{{0.520f, 0.652f, 0.155f, 0.097f, 0.90f}, {0.364f, 0.613f, 0.050f, 0.056f, 0.75f}});
        }

        private static Bitmap read(Context context, String name) {
            // A missing asset yields null instead of an exception.
            try (InputStream input = context.getAssets().open("assistant/" + name)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decode at the asset's own pixel size.
                options.inScaled = false;
                return BitmapFactory.decodeStream(input, null, options);
            } catch (IOException missing) {
                return null;
            }
        }

        // DST_IN keeps only the source pixels inside the feathered ellipses.
        private static Bitmap detail(Bitmap source, float[][] ellipses) {
            // Example for MOUTH on a 1000 x 1000 image: an ellipse centred at (522, 650) with
            // radii 135 x 95, fully opaque out to 90% of the radius and fading to clear at the
            // edge. Both the mask and the source are recycled, so callers must not use the source
            // again.
            if (source == null) return null;
            int w = source.getWidth();
            int h = source.getHeight();
            Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Bitmap alpha = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas mask = new Canvas(alpha);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            Matrix matrix = new Matrix();
            for (float[] e : ellipses) {
                RadialGradient gradient = new RadialGradient(0f, 0f, 1f,
                        new int[]{Color.BLACK, Color.BLACK, Color.TRANSPARENT},
                        new float[]{0f, e[4], 1f}, Shader.TileMode.CLAMP);
                matrix.reset();
                // The gradient is a unit circle at the origin; scaling by the radii and then
                // translating to the centre maps it onto the ellipse drawn below.
                matrix.setScale(e[2] * w, e[3] * h);
                matrix.postTranslate(e[0] * w, e[1] * h);
                gradient.setLocalMatrix(matrix);
                p.setShader(gradient);
                mask.drawOval((e[0] - e[2]) * w, (e[1] - e[3]) * h,
                        (e[0] + e[2]) * w, (e[1] + e[3]) * h, p);
            }
            Canvas out = new Canvas(result);
            // The source goes in first so that the mask, drawn with DST_IN, scales its alpha.
            out.drawBitmap(source, 0, 0, null);
            p.setShader(null);
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            out.drawBitmap(alpha, 0, 0, p);
            alpha.recycle();
            source.recycle();
            return result;
        }
    }
}
