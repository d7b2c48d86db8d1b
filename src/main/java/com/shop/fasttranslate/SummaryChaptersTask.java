/*
 * Defers one chapter render: the constructor captures the controller, archive, meeting, array and
 * flag, and run passes them unchanged to renderSummaryChapters, so the render can be queued as a
 * Runnable and executed later.
 */
package com.shop.fasttranslate;

import org.json.JSONArray;

final class SummaryChaptersTask implements Runnable {
    private final HistoryMeetingController controller;
    private final ConversationHistoryStore.SummaryArchive archive;
    private final ConversationHistoryStore.Meeting meeting;
    private final JSONArray array;
    private final boolean flag;

    SummaryChaptersTask(
            HistoryMeetingController controller,
            ConversationHistoryStore.SummaryArchive archive,
            ConversationHistoryStore.Meeting meeting,
            JSONArray array,
            boolean flag) {
        this.controller = controller;
        this.archive = archive;
        this.meeting = meeting;
        this.array = array;
        this.flag = flag;
    }

    /**
     * Uses the same JSONArray instance given to the constructor, so changes made to it before run
     * are seen by the render.
     */
    @Override
    public void run() {
        controller.renderSummaryChapters(
                archive, meeting, array, flag);
    }
}
