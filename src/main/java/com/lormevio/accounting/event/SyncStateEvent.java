package com.lormevio.accounting.event;

import com.lormevio.accounting.db.User;

/**
 * The state of the user's sync; success is set when a sync has finished well.
 */
public class SyncStateEvent {
    public final User user;
    public final boolean success;

    public SyncStateEvent(User user) {
        this(user, false);
    }

    public SyncStateEvent(User user, boolean success) {
        this.user = user;
        this.success = success;
    }
}
