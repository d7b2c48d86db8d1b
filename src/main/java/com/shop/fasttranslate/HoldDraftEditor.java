/*
 * Builds and shows a dialog in which already recognized speech text can be reviewed and edited
 * before it is sent, with the whole setup done in the constructor. Every text change reruns one
 * refresh step that enables the send button through HoldGesturePolicy.sendable and rewrites the
 * counter line. The sent flag is shared by the send click, close() and the dismiss listener, so
 * listener.cancel runs only when the dialog goes away without an accepted send or a call to
 * close().
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 松手后的本地草稿编辑层；只处理已经获得的语音文本。 */
final class HoldDraftEditor {
    /**
     * send returns whether the text was accepted; only true closes the dialog, and in that case
     * cancel is not called.
     */
    interface Listener {
        boolean send(String text);
        void cancel();
    }

    private final Dialog dialog;
    /**
     * Set before each programmatic dismiss so the dismiss listener can tell a send or close()
     * apart from a user abandoning the draft.
     */
    private boolean sent;

    HoldDraftEditor(Activity activity, String initialText, boolean ru, Listener listener) {
        int pad = PreviewDialogStyle.dp(activity, 16);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(pad, pad, pad, pad);
        dialog = PreviewDialogStyle.create(activity, panel);
        panel.addView(PreviewDialogStyle.header(
                activity, ru ? "Проверить текст" : "编辑识别稿", dialog::dismiss));

        // 主题按资源名在运行时查找，找不到时为 0。
        int cursorStyleId = activity.getResources().getIdentifier(
                "HoldDraftBlackTheme", "style", activity.getPackageName());
        EditText editText = new EditText(new ContextThemeWrapper(activity, cursorStyleId));
        editText.setTextColor(0xFF171717);
        editText.setHintTextColor(0xFF626262);
        editText.setHighlightColor(0xFFCCCCCC);
        editText.setTypeface(PreviewDialogStyle.regular());
        editText.setTextSize(17);
        editText.setMinLines(3);
        editText.setMaxLines(8);
        editText.setGravity(Gravity.TOP | Gravity.START);
        editText.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editText.setPadding(pad, pad, pad, pad);
        editText.setBackground(PreviewDialogStyle.round(activity, 0xFFF2F2F2, 18));
        // setTextCursorDrawable is only available from API 29, so older devices keep the themed
        // default cursor.
        if (Build.VERSION.SDK_INT >= 29) {
            GradientDrawable cursor = new GradientDrawable();
            cursor.setColor(0xFF000000);
            cursor.setSize(PreviewDialogStyle.dp(activity, 2), PreviewDialogStyle.dp(activity, 22));
            editText.setTextCursorDrawable(cursor);
        }
        editText.setText(initialText);
        // Puts the caret after the last character of the initial text so typing continues the
        // recognized sentence.
        editText.setSelection(editText.length());
        LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(-1, -2);
        editParams.topMargin = pad;
        panel.addView(editText, editParams);

        TextView counter = new TextView(activity);
        counter.setTextColor(0xFF626262);
        counter.setTypeface(PreviewDialogStyle.regular());
        counter.setTextSize(12);
        counter.setPadding(0, pad / 2, 0, pad / 2);
        panel.addView(counter);

        Button send = PreviewDialogStyle.action(
                activity, ru ? "Отправить" : "发送", true);
        panel.addView(send, new LinearLayout.LayoutParams(-1, -2));

        // Above MAX_TEXT_UNITS the counter shows a shorten message instead of the count, e.g. 2001
        // characters gives the warning and a disabled button, while 2000 shows "2000 / 2000"; the
        // limit is also written into these strings, so changing the constant means editing them
        // too.
        Runnable refresh = () -> {
            String current = editText.getText().toString();
            int length = current.length();
            // Blank text or a broken surrogate pair also disables sending while the counter still
            // shows a normal count.
            boolean valid = HoldGesturePolicy.sendable(current);
            send.setEnabled(valid);
            counter.setText(length > HoldGesturePolicy.MAX_TEXT_UNITS
                    ? (ru ? "Сократите до 2000 символов" : "请缩短到2000字符以内")
                    : ((ru ? "Перевод и сохранение — после отправки" : "发送后才翻译并保存")
                    + " · " + length + " / 2000"));
        };
        editText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { refresh.run(); }
        });
        // Runs once up front so the button and counter match the initial text before any edit
        // happens.
        refresh.run();

        send.setOnClickListener(v -> {
            // The listener decides; when it returns false the dialog stays open with the text kept
            // for another try.
            if (listener.send(editText.getText().toString())) {
                sent = true;
                dialog.dismiss();
            }
        });
        // Covers every dismissal that did not come through a successful send or close(), including
        // the header's close action.
        dialog.setOnDismissListener(d -> {
            if (!sent) listener.cancel();
        });
        // getWindow can return null, so the keyboard mode is only set when a window exists.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        PreviewDialogStyle.show(dialog);
        // Focus is requested after showing, together with the always-visible soft input mode, so
        // the keyboard opens over the draft.
        editText.requestFocus();
    }

    /**
     * Closes the dialog from code without reporting a cancel to the listener.
     */
    void close() {
        sent = true;
        dialog.dismiss();
    }
}
