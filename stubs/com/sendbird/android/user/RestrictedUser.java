// Stands in for the Sendbird chat SDK's RestrictedUser: a muted or banned user, as channel events carry it.
package com.sendbird.android.user;

public class RestrictedUser extends User {
    public RestrictedUser(User user) {
        super(user);
    }
}
