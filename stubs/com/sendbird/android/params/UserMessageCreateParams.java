// Stands in for the Sendbird chat SDK's UserMessageCreateParams.
package com.sendbird.android.params;

import com.sendbird.android.message.MentionType;
import com.sendbird.android.message.PushNotificationDeliveryOption;

import java.util.List;

public class UserMessageCreateParams {
    private String message;
    private String customType;
    private String data;
    private MentionType mentionType = MentionType.USERS;
    private List<String> mentionedUserIds;
    private PushNotificationDeliveryOption pushNotificationDeliveryOption;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCustomType() {
        return customType;
    }

    public void setCustomType(String customType) {
        this.customType = customType;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * Mention type and push option have no getter, so nothing outside this class reads either of
     * them.
     */
    public void setMentionType(MentionType mentionType) {
        this.mentionType = mentionType;
    }

    public List<String> getMentionedUserIds() {
        return mentionedUserIds;
    }

    public void setMentionedUserIds(List<String> mentionedUserIds) {
        this.mentionedUserIds = mentionedUserIds;
    }

    public void setPushNotificationDeliveryOption(PushNotificationDeliveryOption option) {
        this.pushNotificationDeliveryOption = option;
    }
}
