/*
 * Builds the room settings dialog as a vertical panel inside a styled dialog: header, status line,
 * action buttons, an optional member list, then a note. The language code picks Russian text when
 * it is "ru" and Chinese text otherwise. Whether the room is persistent decides which status,
 * buttons and note appear. Every button dismisses the dialog before running its callback, so
 * callbacks run with the dialog already closed.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class RoomSettingsDialog {

    /**
     * Callback for the per-member remove button; it receives the member id read from the
     * participant JSON.
     */
    interface MemberAction {
        void remove(String participantId);
    }

    private RoomSettingsDialog() {}

    /**
     * Shorter form for rooms without details: with a null room the dialog is non-persistent, so
     * the records button and member list never show and the last button ends the temporary room.
     */
    static Dialog create(
        Activity activity,
        String language,
        boolean disconnected,
        Runnable invite,
        Runnable reconnect,
        Runnable end) {
        return create(
            activity,
            language,
            null,
            new JSONArray(),
            disconnected,
            invite,
            reconnect,
            null,
            end,
            null);
    }

    /**
     * Any callback may be null: a button with a null callback just closes the dialog, and a null
     * memberAction hides every remove button.
     */
    static Dialog create(
        Activity activity,
        String language,
        RoomSessionClient.Room room,
        JSONArray participants,
        boolean disconnected,
        Runnable invite,
        Runnable reconnect,
        Runnable records,
        Runnable end,
        MemberAction memberAction) {
        boolean russian = "ru".equals(language);
        // A null room counts as temporary, which turns off every persistent branch below.
        boolean persistent = room != null && room.persistent;
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        int horizontal = PreviewDialogStyle.dp(activity, 20);
        panel.setPadding(horizontal, PreviewDialogStyle.dp(activity, 12), horizontal, horizontal);
        Dialog dialog = PreviewDialogStyle.create(activity, panel);
        LinearLayout header = PreviewDialogStyle.header(activity,
            russian ? "Настройки чата" : "聊天设置", dialog::dismiss);
        // The last header child is the close button.
        header.getChildAt(header.getChildCount() - 1).setContentDescription(
            russian ? "Закрыть" : "关闭");
        panel.addView(header);
        TextView status = new TextView(activity);
        // Four status texts come from two flags: disconnected and persistent says it is
        // reconnecting with the mic off; disconnected alone asks the user to reconnect; connected
        // and persistent shows the fixed QR code with a ten-member limit; connected and temporary
        // says long-term storage is not enabled.
        status.setText(disconnected
            ? (persistent
                ? (russian
                    ? "Связь прервана. Подключаемся снова, микрофон выключен."
                    : "连接已断开，正在重连，麦克风保持关闭。")
                : (russian
                    ? "Связь прервана. Нажмите «Подключиться заново»."
                    : "连接已断开，请点重新连接。"))
            : (persistent
                ? (russian ? "Постоянный QR-код · до 10 участников" : "固定二维码 · 最多10人")
                : (russian
                    ? "Временная комната: постоянное хранение пока не включено."
                    : "当前为临时房间，尚未启用长期保存。")));
        status.setTextColor(0xFF626262);
        status.setTextSize(14);
        status.setTypeface(PreviewDialogStyle.regular());
        add(activity, panel, status, 8);
        addAction(activity, panel, dialog,
            russian ? "QR-код приглашения" : "邀请二维码", false, invite);
        // The reconnect button is the only primary-styled action, and it appears only while
        // disconnected.
        if (disconnected) {
            addAction(activity, panel, dialog,
                russian ? "Подключиться заново" : "重新连接", true, reconnect);
        }
        if (persistent && records != null) {
            addAction(activity, panel, dialog,
                russian ? "Сообщения комнаты" : "房间记录", false, records);
        }
        // The member list needs both a persistent room and a non-null array; an empty array still
        // shows the heading with no rows.
        if (persistent && participants != null) {
            add(activity, panel,
                label(activity, russian ? "Участники" : "房间成员", 13), 18);
            // Only the first ten indices are read, and non-object entries are skipped without
            // freeing a slot: twelve entries with a null at index 3 give nine rows.
            for (int index = 0; index < participants.length() && index < 10; index++) {
                JSONObject member = participants.optJSONObject(index);
                if (member == null) continue;
                String memberId = member.optString("id", "");
                // Owner rows get a suffix marking them as the current user and never get a remove
                // button; a missing name falls back to a guest label. Members with an empty id get
                // no button either.
                boolean owner = member.optBoolean("owner", false);
                LinearLayout row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER_VERTICAL);
                TextView name = label(activity,
                    member.optString("name", russian ? "Гость" : "访客")
                        + (owner ? (russian ? " · вы" : " · 你") : ""), 14);
                name.setMaxLines(2);
                name.setEllipsize(TextUtils.TruncateAt.END);
                row.addView(name, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                if (!owner && memberAction != null && !memberId.isEmpty()) {
                    Button remove = PreviewDialogStyle.action(
                        activity, russian ? "Удалить" : "移除", false);
                    remove.setTextSize(13);
                    remove.setOnClickListener(ignored -> {
                        dialog.dismiss();
                        memberAction.remove(memberId);
                    });
                    LinearLayout.LayoutParams action = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, PreviewDialogStyle.dp(activity, 44));
                    action.leftMargin = PreviewDialogStyle.dp(activity, 8);
                    row.addView(remove, action);
                }
                add(activity, panel, row, 8);
            }
        }
        // The closing button depends on the room kind: persistent rooms return to the translation
        // screen, while temporary rooms are ended.
        addAction(activity, panel, dialog, persistent
            ? (russian ? "Вернуться к переводу" : "返回翻译主页")
            : (russian ? "Завершить комнату" : "结束临时房间"), false, end);
        TextView note = new TextView(activity);
        // The note explains what is kept after leaving a persistent room, or that ending a
        // temporary room removes everyone.
        note.setText(persistent
            ? (russian
                ? "QR-код и история сохранятся. Неактивные гости не занимают места. Гостям видны только сообщения после их входа. Удалённый участник теряет текущий доступ, но может заново отсканировать QR-код."
                : "返回主页后二维码和记录仍保留，离线访客不占在线名额。访客只能看加入后的消息；移除会撤销当前访问，对方仍可重新扫码。")
            : (russian
                ? "После завершения временной комнаты участники покинут чат."
                : "结束临时房间后，所有成员都会离开。"));
        note.setTextColor(0xFF626262);
        note.setTextSize(12);
        note.setTypeface(PreviewDialogStyle.regular());
        add(activity, panel, note, 8);
        return dialog;
    }

    private static TextView label(Activity activity, String value, int size) {
        TextView text = new TextView(activity);
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(0xFF626262);
        text.setTypeface(PreviewDialogStyle.regular());
        return text;
    }

    /**
     * Labels may wrap to two lines instead of one, and each button gets a 10 dp top margin.
     */
    private static void addAction(
        Activity activity, LinearLayout panel, Dialog dialog,
        String text, boolean primary, Runnable action) {
        Button view = PreviewDialogStyle.action(activity, text, primary);
        view.setSingleLine(false);
        view.setMaxLines(2);
        view.setOnClickListener(ignored -> {
            dialog.dismiss();
            if (action != null) action.run();
        });
        add(activity, panel, view, 10);
    }

    /**
     * Width fills the panel and height wraps the content; topDp is converted to pixels through the
     * dialog style helper.
     */
    private static void add(Activity activity, LinearLayout panel, View view, int topDp) {
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parameters.topMargin = PreviewDialogStyle.dp(activity, topDp);
        panel.addView(view, parameters);
    }
}
