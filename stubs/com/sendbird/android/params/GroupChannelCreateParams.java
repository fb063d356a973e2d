// Stands in for the Sendbird chat SDK's GroupChannelCreateParams.
package com.sendbird.android.params;

import java.util.List;

public class GroupChannelCreateParams {
    private boolean isPublic;
    private boolean isEphemeral;
    private boolean isDistinct;
    private boolean isSuper;
    private List<String> operatorUserIds;
    private List<String> userIds;
    private String name;
    private String customType;

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    /**
     * Ephemeral and super are stored with no getter, so nothing outside this class reads them; in
     * Sendbird they change how the channel keeps messages and members.
     */
    public void setEphemeral(boolean isEphemeral) {
        this.isEphemeral = isEphemeral;
    }

    public boolean isDistinct() {
        return isDistinct;
    }

    public void setDistinct(boolean isDistinct) {
        this.isDistinct = isDistinct;
    }

    public void setSuper(boolean isSuper) {
        this.isSuper = isSuper;
    }

    public List<String> getOperatorUserIds() {
        return operatorUserIds;
    }

    public void setOperatorUserIds(List<String> operatorUserIds) {
        this.operatorUserIds = operatorUserIds;
    }

    public List<String> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<String> userIds) {
        this.userIds = userIds;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCustomType() {
        return customType;
    }

    public void setCustomType(String customType) {
        this.customType = customType;
    }
}
