/*
 * An event carrying a user and whether a mobile was bound, with a from-login flag that can be set
 * after construction. The one-argument constructor leaves mobileBound false.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.User;

public class UserChangedEvent2 {
    public final User user;
    public final boolean mobileBound;
    private boolean fromLogin;

    public UserChangedEvent2(User user) {
        this(user, false);
    }

    public UserChangedEvent2(User user, boolean mobileBound) {
        this.user = user;
        this.mobileBound = mobileBound;
    }

    public void setFromLogin(boolean fromLogin) {
        this.fromLogin = fromLogin;
    }
}
