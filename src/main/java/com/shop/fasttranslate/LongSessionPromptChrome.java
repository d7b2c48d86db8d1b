/*
 * Builds a non-cancelable, centered AlertDialog for a long-session prompt from a title, a
 * caller-supplied message TextView and two buttons wired to the given callbacks. The content is
 * one rounded white Card holding the title, a scrollable message and an Actions row. Once the
 * dialog shows, the window and each parent up to its decor view are made transparent so only the
 * card paints. Card caps the message height to the room left on the host screen, Actions stacks
 * the buttons when their labels don't fit side by side, and a listener on the host's decor view
 * refits the dialog width while it shows.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class LongSessionPromptChrome {

    private LongSessionPromptChrome() {
    }

    /**
     * Returns the dialog unshown; window styling and the resize listener wait for the show
     * listener, when the card is attached and its parent chain exists.
     */
    static AlertDialog create(
            Activity host,
            String titleText,
            TextView message,
            String continueText,
            String endText,
            Runnable continueAction,
            Runnable endAction
    ) {
        Card card = new Card(host);
        card.setOrientation(LinearLayout.VERTICAL);
        int padding = PreviewDialogStyle.dp(host, 22);
        card.setPadding(padding, padding, padding, padding);
        card.setTag("long-session-card");

        TextView title = new TextView(host);
        title.setText(titleText);
        title.setTextSize(18);
        title.setTypeface(PreviewDialogStyle.medium());
        title.setTextColor(0xFF171717);
        title.setTag("long-session-title");
        card.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        // The caller's TextView is restyled in place and then added to the ScrollView, so it must
        // not already have a parent or addView throws.
        message.setPadding(0, 0, 0, 0);
        message.setTextSize(15);
        message.setTypeface(PreviewDialogStyle.regular());
        message.setTextColor(0xFF171717);
        message.setLineSpacing(PreviewDialogStyle.dp(host, 3), 1.0f);
        ScrollView scrollView = new ScrollView(host);
        // The edge glow appears only when the message is long enough to scroll.
        scrollView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        scrollView.addView(message, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        messageParams.topMargin = PreviewDialogStyle.dp(host, 12);
        // Card.onMeasure reads children by index, so the order title, ScrollView, actions must
        // hold.
        card.addView(scrollView, messageParams);

        Button stop = PreviewDialogStyle.action(host, endText, false);
        Button resume = PreviewDialogStyle.action(host, continueText, true);
        stop.setTag("long-session-pause");
        resume.setTag("long-session-continue");
        // Clicks run the callbacks directly; nothing here dismisses the dialog.
        stop.setOnClickListener(view -> endAction.run());
        resume.setOnClickListener(view -> continueAction.run());

        Actions actions = new Actions(host, stop, resume);
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        actionsParams.topMargin = PreviewDialogStyle.dp(host, 20);
        card.addView(actions, actionsParams);

        // Keep the dialog's single white surface on the immediate Card.
        card.setTag("long-session-surface");
        // Clipping to the rounded outline keeps child content inside the 24-corner background.
        card.setBackground(PreviewDialogStyle.round(host, Color.WHITE, 24));
        card.setClipToOutline(true);

        AlertDialog dialog = new AlertDialog.Builder(host)
                .setCancelable(false)
                .create();
        // Zero view spacing leaves the card's own 22dp padding as the only inset.
        dialog.setView(card, 0, 0, 0, 0);
        // Back presses and taps outside the card don't cancel the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(ignored -> {
            Window window = dialog.getWindow();
            if (window == null) {
                return;
            }
            // The default window background would paint a rectangle behind the rounded card.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.28f);
            window.setGravity(Gravity.CENTER);
            window.getDecorView().setPadding(0, 0, 0, 0);
            // Walks up from the card to the decor view clearing each frame's background, so no
            // square surface shows around the card's corners.
            ViewParent shell = card.getParent();
            while (shell instanceof View) {
                View shellView = (View) shell;
                shellView.setBackgroundColor(Color.TRANSPARENT);
                if (shellView == window.getDecorView()) {
                    break;
                }
                shell = shellView.getParent();
            }
            Runnable fitWidth = () -> {
                // Width is the smaller of 440dp and the host width minus 32dp; at density 2 on a
                // 720px host that is min(880, 656) = 656px.
                int wanted = Math.min(
                        PreviewDialogStyle.dp(host, 440),
                        width(host) - PreviewDialogStyle.dp(host, 32)
                );
                // Floors at 1 so a tiny or zero host width never yields a zero or negative layout
                // width.
                wanted = Math.max(1, wanted);
                // Calling setLayout only on a change avoids a needless relayout on every host
                // layout pass.
                if (window.getAttributes().width != wanted) {
                    window.setLayout(wanted, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            };
            fitWidth.run();
            View decorView = host.getWindow().getDecorView();
            // Refits on rotation or other host resizes, and requests a card layout so Card
            // recomputes the message height.
            View.OnLayoutChangeListener hostResizeListener = (view, left, top, right,
                                                               bottom, oldLeft, oldTop,
                                                               oldRight,
                                                               oldBottom) -> {
                if (dialog.isShowing()) {
                    fitWidth.run();
                    card.requestLayout();
                }
            };
            decorView.addOnLayoutChangeListener(hostResizeListener);
            card.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    // Unregisters on detach so the host decor view stops holding the dialog's card
                    // and window after it closes.
                    decorView.removeOnLayoutChangeListener(hostResizeListener);
                    view.removeOnAttachStateChangeListener(this);
                }
            });
        });
        return dialog;
    }

    /**
     * The decor view reports 0 before its first layout, so the display width is the fallback.
     */
    private static int width(Activity host) {
        int width = host.getWindow().getDecorView().getWidth();
        return width > 0 ? width : host.getResources().getDisplayMetrics().widthPixels;
    }

    private static int height(Activity host) {
        int height = host.getWindow().getDecorView().getHeight();
        return height > 0 ? height : host.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Card keeps the title and buttons visible by letting only the message shrink and scroll.
     */
    private static final class Card extends LinearLayout {
        final Activity host;

        Card(Activity host) {
            super(host);
            this.host = host;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Only with all three children present can the cast and index reads below hold.
            if (getChildCount() == 3) {
                int width = Math.max(1,
                        MeasureSpec.getSize(widthMeasureSpec)
                                - getPaddingLeft()
                                - getPaddingRight());
                int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                View header = getChildAt(0);
                View actions = getChildAt(2);
                header.measure(childWidth, unspecified);
                actions.measure(childWidth, unspecified);

                ScrollView scrollView = (ScrollView) getChildAt(1);
                View bodyContent = scrollView.getChildAt(0);
                bodyContent.measure(childWidth, unspecified);

                LinearLayout.LayoutParams scrollParams =
                        (LinearLayout.LayoutParams) scrollView.getLayoutParams();
                LinearLayout.LayoutParams actionsParams =
                        (LinearLayout.LayoutParams) actions.getLayoutParams();
                // Everything but the message body: padding, title, buttons and both top margins.
                int stableChrome = getPaddingTop()
                        + getPaddingBottom()
                        + header.getMeasuredHeight()
                        + actions.getMeasuredHeight()
                        + scrollParams.topMargin
                        + actionsParams.topMargin;
                // Example: host height 800px at density 2 leaves 800 - 64 - 300 chrome = 436px; a
                // 600px body gets a 436px ScrollView and scrolls, a 200px body gets 200px.
                int roomForBody = Math.max(
                        0,
                        height(host) - PreviewDialogStyle.dp(host, 32) - stableChrome
                );
                scrollParams.height = Math.min(roomForBody,
                        bodyContent.getMeasuredHeight());
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private static final class Actions extends LinearLayout {
        final Button stop;
        final Button resume;
        /**
         * Starts at -1 so the first measure always installs layout params.
         */
        int axis = -1;

        Actions(Activity host, Button stop, Button resume) {
            super(host);
            this.stop = stop;
            this.resume = resume;
            setBaselineAligned(false);
            addView(stop);
            addView(resume);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int available = MeasureSpec.getSize(widthMeasureSpec);
            int gap = PreviewDialogStyle.dp(getContext(), 10);
            // Estimates the side-by-side width from the label text widths, both buttons'
            // horizontal padding and the gap.
            float required = stop.getPaint().measureText(stop.getText().toString())
                    + resume.getPaint().measureText(resume.getText().toString())
                    + stop.getPaddingLeft()
                    + stop.getPaddingRight()
                    + resume.getPaddingLeft()
                    + resume.getPaddingRight()
                    + gap;
            // Example: labels of 120 and 150px, 96px padding and a 20px gap need 406px; with 380px
            // available the buttons stack.
            int nextAxis = required > available ? VERTICAL : HORIZONTAL;
            // Params are replaced only when the axis flips, since setLayoutParams requests another
            // layout and would otherwise repeat on every measure.
            if (axis != nextAxis) {
                axis = nextAxis;
                setOrientation(nextAxis);
                stop.setLayoutParams(new LinearLayout.LayoutParams(
                        nextAxis == VERTICAL ? ViewGroup.LayoutParams.MATCH_PARENT :
                                0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        nextAxis == VERTICAL ? 0f : 1f
                ));
                LinearLayout.LayoutParams resumeParams = new LinearLayout.LayoutParams(
                        nextAxis == VERTICAL ? ViewGroup.LayoutParams.MATCH_PARENT : 0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        nextAxis == VERTICAL ? 0f : 1f
                );
                if (nextAxis == VERTICAL) {
                    resumeParams.topMargin = gap;
                } else {
                    resumeParams.leftMargin = gap;
                }
                resume.setLayoutParams(resumeParams);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
