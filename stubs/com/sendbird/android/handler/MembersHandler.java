// Stands in for the Sendbird chat SDK's MembersHandler callback.
package com.sendbird.android.handler;

import com.sendbird.android.exception.SendbirdException;
import com.sendbird.android.user.Member;

import java.util.List;

public interface MembersHandler {
    void onResult(List<Member> members, SendbirdException e);
}
