/*
 * Adapts RoomInviteDialog's callbacks to MainActivity: start enters room chat, reconnect asks an
 * existing room client to reconnect, end finishes the session with an owner-ended reason, and
 * dismissal clears the activity's dialog reference and hides the system bars.
 */
package com.shop.fasttranslate;

final class MainActivityRoomInviteActions implements RoomInviteDialog.Actions {
    private final MainActivity activity;

    MainActivityRoomInviteActions(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void start() {
        activity.enterRoomChat();
    }

    @Override public void reconnect() {
        if (activity.roomClient != null) {
            activity.roomClient.reconnect();
        }
    }

    @Override public void end() {
        activity.finishRoomSession("owner_ended");
    }

    @Override public void dismissed() {
        activity.roomInviteDialog = null;
        activity.hideSystemBars();
    }
}
