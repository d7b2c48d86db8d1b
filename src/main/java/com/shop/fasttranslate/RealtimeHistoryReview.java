/*
 * Keeps at most one pending review ticket and moves it through a fixed order: request, queue a
 * local save, mark the save finished, begin opening, then consume or cancel. Every step after
 * request checks that the ticket is still the pending one and that the caller's owner matches, so
 * a ticket replaced by a newer request is refused. expired only compares timestamps and never
 * clears the ticket.
 */
package com.shop.fasttranslate;

/** Holds the single pending history-review request and its save/open progress. */
final class RealtimeHistoryReview {
    static final long MAX_WAIT_MS = 30_000L;

    static final class Ticket {
        final String groupId;
        final String owner;
        final long requestedAt;
        boolean localSaveQueued;
        boolean localSaved;
        boolean opening;

        Ticket(String groupId, String owner, long requestedAt) {
            this.groupId = groupId;
            this.owner = owner;
            this.requestedAt = requestedAt;
        }
    }

    private Ticket pending;

    Ticket request(String groupId, String owner, long requestedAt) {
        // Clearing first means an invalid request also drops any earlier ticket, so anyone still
        // holding that ticket fails owns afterwards.
        pending = null;
        if (groupId == null
                || !groupId.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-"
                + "[0-9a-f]{4}-[0-9a-f]{12}")
                || owner == null || owner.isEmpty()
                || requestedAt < 0) {
            return null;
        }
        pending = new Ticket(groupId, owner, requestedAt);
        return pending;
    }

    Ticket pending() {
        return pending;
    }

    boolean owns(Ticket ticket, String owner) {
        // Identity comparison, not equality: a ticket from an earlier request with the same group
        // and owner is still rejected.
        return ticket != null && pending == ticket
                && ticket.owner.equals(owner);
    }

    boolean expired(Ticket ticket, long now) {
        // A null ticket or a clock reading earlier than requestedAt counts as expired; with
        // requestedAt 1000, now 30999 is live and 31000 is expired.
        return ticket == null || now < ticket.requestedAt
                || now - ticket.requestedAt >= MAX_WAIT_MS;
    }

    boolean queueLocalSave(Ticket ticket, String owner) {
        if (!owns(ticket, owner) || ticket.localSaveQueued) return false;
        ticket.localSaveQueued = true;
        return true;
    }

    boolean localSaveFinished(Ticket ticket, String owner) {
        if (!owns(ticket, owner) || !ticket.localSaveQueued) return false;
        ticket.localSaved = true;
        return true;
    }

    boolean beginOpen(Ticket ticket, String owner) {
        if (!owns(ticket, owner) || !ticket.localSaved || ticket.opening) {
            return false;
        }
        ticket.opening = true;
        return true;
    }

    boolean consume(Ticket ticket, String owner) {
        if (!owns(ticket, owner)) return false;
        pending = null;
        return true;
    }

    void cancel() {
        pending = null;
    }
}
