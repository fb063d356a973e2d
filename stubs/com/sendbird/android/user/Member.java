// Stands in for the Sendbird chat SDK's Member: a user as a member of one channel.
package com.sendbird.android.user;

import com.sendbird.android.channel.Role;

public class Member extends User {
    private final Role role;

    public Member(User user, Role role) {
        super(user);
        this.role = role;
    }

    public Role getRole() {
        return role;
    }
}
