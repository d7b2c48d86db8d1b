/*
 * Builds two dialogs for inviting someone into a translation room, with all visible text in either
 * Chinese or Russian, picked by `tr`. The setup dialog asks for an optional name and, when no
 * default language is given, for a translation language. Its button closes the dialog and hands
 * both to a `CreateRoom` callback. A `RoomInviteDialog` instance shows a QR code of the room's
 * invite URL and a status line that callers replace through `setStatus`, and dismissing it calls
 * `Actions.start` and then `Actions.dismissed`. Both dialogs build their views with the shared
 * static helpers on top of `PreviewDialogStyle`.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Locale;

public final class RoomInviteDialog {
    private final Dialog dialog;
    private final TextView status;

    public interface Actions {
        void start();
        void end();
        void reconnect();
        void dismissed();
    }

    interface CreateRoom { void create(String name, String lang); }

    /**
     * Passing a null language shows the language picker and Chinese text, and the name field
     * starts empty.
     */
    static Dialog createSetup(Activity context, CreateRoom create) {
        return createSetup(context, null, "", create);
    }

    /**
     * A `defaultLanguage` of "ru" gives Russian text, and any other value, null included, gives
     * Chinese. A non-null value also hides the picker, so the click handler falls back to the
     * dialog's own language.
     */
    static Dialog createSetup(Activity context, String defaultLanguage, String defaultName, CreateRoom create) {
        boolean ru = "ru".equals(defaultLanguage);
        LinearLayout root = body(context);
        Dialog dialog = PreviewDialogStyle.create(context, root);
        addHeader(root, tr(ru, "邀请一起翻译", "Пригласить в чат"), ru, dialog::dismiss);
        TextView intro = text(context, tr(ru,
                "用各自的手机说话，译文会同步显示。",
                "Говорите каждый со своего телефона. Перевод появится у всех."
        ), 14, 0xFF626262);
        add(root, intro, 6);
        TextView nameLabel = label(context, tr(ru, "怎么称呼你（选填）", "Ваше имя (необязательно)"));
        add(root, nameLabel, 18);
        EditText nameInput = new EditText(context);
        nameInput.setId(View.generateViewId());
        // The generated id gives `setLabelFor` a target, so accessibility services read the label
        // as the field's name.
        nameLabel.setLabelFor(nameInput.getId());
        nameInput.setSingleLine(true);
        nameInput.setHint(tr(ru, "你的名字", "Ваше имя"));
        nameInput.setTextSize(16);
        nameInput.setTextColor(0xFF171717);
        nameInput.setHintTextColor(0xFF626262);
        nameInput.setTypeface(PreviewDialogStyle.regular());
        nameInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        // Names longer than 24 characters are cut off as they are typed or pasted.
        nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});
        nameInput.setText(defaultName == null ? "" : defaultName);
        nameInput.setMinHeight(PreviewDialogStyle.dp(context, 48));
        nameInput.setPadding(PreviewDialogStyle.dp(context, 13), PreviewDialogStyle.dp(context, 9),
                PreviewDialogStyle.dp(context, 13), PreviewDialogStyle.dp(context, 9));
        // `StateListDrawable` uses the first state set that matches, and the empty set matches
        // everything, so the plain grey fill must be added after the focused white-with-stroke
        // state.
        StateListDrawable nameBackground = new StateListDrawable();
        nameBackground.addState(new int[]{android.R.attr.state_focused},
                surface(context, Color.WHITE, 13, 0xFF999999));
        nameBackground.addState(new int[0], PreviewDialogStyle.round(context, 0xFFF5F5F5, 13));
        nameInput.setBackground(nameBackground);
        add(root, nameInput, 6);
        RadioGroup roomLanguage = defaultLanguage == null ? new RadioGroup(context) : null;
        RadioButton chinese;
        RadioButton russian;
        if (roomLanguage != null) {
            russian = language(context, "Русский");
            add(root, label(context, "你想看哪种译文？"), 14);
            roomLanguage.setOrientation(LinearLayout.HORIZONTAL);
            chinese = language(context, "中文");
            roomLanguage.addView(chinese, new RadioGroup.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            RadioGroup.LayoutParams russianParams = new RadioGroup.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            russianParams.leftMargin = PreviewDialogStyle.dp(context, 8);
            roomLanguage.addView(russian, russianParams);
            // The initial choice follows the device locale: "ru" selects Russian, and any other
            // language, such as "en", selects Chinese.
            roomLanguage.check("ru".equals(Locale.getDefault().getLanguage())
                    ? russian.getId() : chinese.getId());
            add(root, roomLanguage, 6);
        } else {
            chinese = null;
            russian = null;
        }
        TextView note = text(context, tr(ru,
                "对方扫码后用浏览器加入，无需安装。加入时不会开启麦克风。",
                "Собеседник отсканирует QR-код и войдёт через браузер. Микрофон при входе выключен."
        ), 13, 0xFF626262);
        // The appended sentence names the dialog's own language as the reader's translation
        // language, which is the value the button sends when the picker is hidden.
        if (defaultLanguage != null) {
            note.setText(note.getText() + tr(ru, "\n你的译文默认显示中文。",
                    "\nВы будете читать перевод на русском."));
        }
        fill(note);
        add(root, note, 14);
        Button createButton = PreviewDialogStyle.action(context,
                tr(ru, "生成邀请", "Создать приглашение"), true);
        RadioGroup selectedGroup = roomLanguage;
        RadioButton selectedRussian = russian;
        createButton.setOnClickListener(v -> {
            // Without the language picker, the dialog's own language is used
            boolean selectedRu = selectedGroup == null
                    ? ru
                    : selectedGroup.getCheckedRadioButtonId() == selectedRussian.getId();
            // The setup dialog closes before `create` runs. The callback gets the raw name, which
            // may be empty, and the language, which is always "ru" or "zh".
            dialog.dismiss();
            create.create(nameInput.getText().toString(), selectedRu ? "ru" : "zh");
        });
        add(root, createButton, 15);
        return dialog;
    }

    private static String tr(boolean ru, String zh, String ru2) {
        // Returns `ru2` when `ru` is true and `zh` otherwise.
        return ru ? ru2 : zh;
    }

    private static void addHeader(LinearLayout root, String title, boolean ru, Runnable close) {
        LinearLayout header = PreviewDialogStyle.header(root.getContext(), title, close);
        // In Russian, the header's last child view gets the content description "Закрыть".
        if (ru) header.getChildAt(header.getChildCount() - 1)
                .setContentDescription("Закрыть");
        root.addView(header);
    }

    private static LinearLayout body(Activity context) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int p = PreviewDialogStyle.dp(context, 20);
        root.setPadding(p, p, p, p);
        // The root takes focus while the view is built, so focus starts on it rather than on a
        // child such as the name field.
        root.setFocusableInTouchMode(true);
        root.requestFocus();
        return root;
    }

    private static RadioButton language(Context context, String value) {
        RadioButton button = new RadioButton(context);
        button.setId(View.generateViewId());
        button.setText(value);
        button.setTextColor(0xFF171717);
        button.setTypeface(PreviewDialogStyle.medium());
        button.setTextSize(14);
        button.setMinHeight(PreviewDialogStyle.dp(context, 48));
        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setPadding(PreviewDialogStyle.dp(context, 7), PreviewDialogStyle.dp(context, 4),
                PreviewDialogStyle.dp(context, 7), PreviewDialogStyle.dp(context, 4));
        // Tints the radio circle dark grey in every state.
        button.setButtonTintList(ColorStateList.valueOf(0xFF444444));
        StateListDrawable states = new StateListDrawable();
        // A checked option gets a grey fill with a dark outline, and an unchecked one a white fill
        // with a light outline. The empty state set is added last so that it only applies when the
        // option is not checked.
        states.addState(new int[]{android.R.attr.state_checked},
                surface(context, 0xFFF5F5F5, 13, 0xFF555555));
        states.addState(new int[0], surface(context, Color.WHITE, 13, 0xFFE8E8E8));
        button.setBackground(states);
        return button;
    }

    private static TextView label(Context context, String value) {
        TextView label = text(context, value, 14, 0xFF171717);
        label.setTypeface(PreviewDialogStyle.medium());
        return label;
    }

    private static TextView text(Context context, String value, int sp, int color) {
        TextView text = new TextView(context);
        text.setText(value);
        text.setTextSize(sp);
        text.setTextColor(color);
        text.setTypeface(PreviewDialogStyle.regular());
        text.setLineSpacing(PreviewDialogStyle.dp(context, 2), 1f);
        return text;
    }

    private static void fill(TextView text) {
        // Gives the text 12dp by 9dp padding on a rounded grey panel, as used for the setup note
        // and the invite status.
        Context c = text.getContext();
        text.setPadding(PreviewDialogStyle.dp(c, 12), PreviewDialogStyle.dp(c, 9),
                PreviewDialogStyle.dp(c, 12), PreviewDialogStyle.dp(c, 9));
        text.setBackground(PreviewDialogStyle.round(c, 0xFFF5F5F5, 12));
    }

    private static GradientDrawable surface(Context context, int fill, int radius, int stroke) {
        // Draws the rounded fill from `PreviewDialogStyle.round` and adds a 1dp outline in the
        // given colour.
        GradientDrawable drawable = PreviewDialogStyle.round(context, fill, radius);
        drawable.setStroke(PreviewDialogStyle.dp(context, 1), stroke);
        return drawable;
    }

    private static void add(LinearLayout root, View view, int topDp) {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each child spans the body's width and is
        // separated from the previous one by `topDp`.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = PreviewDialogStyle.dp(root.getContext(), topDp);
        root.addView(view, params);
    }

    /**
     * Throws before any view is built when `qrBitmap` rejects the invite URL. A persistent room
     * gets the "fixed QR code" title, and any other room the "temporary invite" title.
     */
    public RoomInviteDialog(Activity context, RoomSessionClient.Room room, Actions actions, String language) throws Exception {
        boolean ru = "ru".equals(language);
        Bitmap qr = qrBitmap(room.inviteUrl);
        LinearLayout root = body(context);
        dialog = PreviewDialogStyle.create(context, root);
        String title = room.persistent
                ? tr(ru, "我的固定二维码", "Мой постоянный QR-код")
                : tr(ru, "临时邀请二维码", "Временное приглашение");
        addHeader(root, title, ru, dialog::dismiss);
        TextView hint = text(context, tr(ru, "让对方扫码，用浏览器加入聊天。",
                "Пусть собеседник отсканирует код и войдёт через браузер."), 14, 0xFF626262);
        add(root, hint, 6);
        ImageView qrView = new ImageView(context);
        qrView.setImageBitmap(qr);
        // Turning off bitmap filtering keeps the module edges hard when the 512px image is scaled
        // to the view, which keeps the code easy to scan.
        if (qrView.getDrawable() instanceof BitmapDrawable) {
            ((BitmapDrawable) qrView.getDrawable()).setFilterBitmap(false);
        }
        qrView.setPadding(PreviewDialogStyle.dp(context, 5), PreviewDialogStyle.dp(context, 5),
                PreviewDialogStyle.dp(context, 5), PreviewDialogStyle.dp(context, 5));
        qrView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        qrView.setBackground(surface(context, Color.WHITE, 14, 0xFFE8E8E8));
        qrView.setContentDescription(tr(ru, "翻译房间邀请二维码", "QR-код для входа в чат с переводом"));
        int screenWidth = context.getResources().getConfiguration().screenWidthDp;
        // The side length is the screen width minus 72dp, clamped to between 96dp and 184dp. For
        // example, a 360dp screen gives 288, capped to 184, and a 150dp screen gives 78, raised to
        // 96.
        int qrSize = PreviewDialogStyle.dp(context, Math.max(96, Math.min(184, screenWidth - 72)));
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(qrSize, qrSize);
        imageParams.gravity = Gravity.CENTER_HORIZONTAL;
        imageParams.topMargin = PreviewDialogStyle.dp(context, 14);
        root.addView(qrView, imageParams);
        // With `maxMembers` of 5, this reads "等待成员加入 · 最多5人" or "Ждём участников · до 5 чел.".
        String waiting = tr(ru, "等待成员加入 · 最多", "Ждём участников · до ")
                + room.maxMembers + tr(ru, "人", " чел.");
        status = text(context, waiting, 13, 0xFF626262);
        // A polite live region lets accessibility services announce the text that `setStatus` sets
        // later, without interrupting.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        fill(status);
        add(root, status, 14);
        // Every way the dialog is dismissed, whether by the header button, `dismiss()` or
        // cancelling, runs `start` and then `dismissed`, in that order.
        dialog.setOnDismissListener(d -> {
            actions.start();
            actions.dismissed();
        });
    }

    public RoomInviteDialog(Activity context, RoomSessionClient.Room room, Actions actions) throws Exception {
        // Shows the invite dialog with Chinese text.
        this(context, room, actions, "zh");
    }

    public void show() { PreviewDialogStyle.show(dialog); }
    public void dismiss() { dialog.dismiss(); }
    /**
     * Replaces the waiting text, and the live region announces the new value.
     */
    public void setStatus(String value) { status.setText(value); }

    public static android.graphics.Bitmap qrBitmap(String value) throws Exception {
        // A null value or one longer than 2048 characters is rejected before encoding. Errors from
        // the encoder itself propagate to the caller.
        if (value == null || value.length() > 2048) throw new IllegalArgumentException("Invalid invitation");
        java.util.Map<EncodeHintType, Object> hints = new java.util.EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, 4); hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // Encodes the value as UTF-8 into a 512 by 512 matrix, keeping a quiet border 4 modules
        // wide.
        com.google.zxing.common.BitMatrix matrix = new QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, 512, 512, hints);
        int[] pixels = new int[512 * 512];
        // Pixels are stored row by row, so the module at (x, y) lands at index y*512+x. Set
        // modules become black and all others white.
        for (int y = 0; y < 512; y++) for (int x = 0; x < 512; x++)
            pixels[y * 512 + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
        return android.graphics.Bitmap.createBitmap(pixels, 512, 512, android.graphics.Bitmap.Config.ARGB_8888);
    }
}
