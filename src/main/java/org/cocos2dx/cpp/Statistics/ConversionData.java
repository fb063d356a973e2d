/*
 * Holds a set of attribution values as a string-keyed map, with getters for known keys and a
 * hand-built JSON form. The map exists only after initialize, so that call must come before the
 * others, including initializeWithStringString. Each getter returns the toString of its key's
 * value, so it needs that key present with a non-null value.
 */
package org.cocos2dx.cpp.Statistics;

import java.util.Map;

public class ConversionData {

    // Conversion keys
    private final static String AF_STATUS = "af_status";
    private final static String AF_MESSAGE = "af_message";

    // Install Conversion Data Keys
    private final static String MEDIA_SOURCE = "media_source";
    private final static String CAMPAIGN = "campaign";
    private final static String CLICKID = "clickid";
    private final static String AF_SITEID = "af_siteid";
    private final static String AF_SUB1 = "af_sub1";
    private final static String AF_SUB2 = "af_sub2";
    private final static String AF_SUB3 = "af_sub3";
    private final static String AF_SUB4 = "af_sub4";
    private final static String AF_SUB5 = "af_sub5";
    private final static String AF_KEYWORDS = "af_keywords";
    private final static String CLICK_TIME = "click_time";
    private final static String INSTALL_TIME = "install_time";
    private final static String AGENCY = "agency";
    private final static String IS_FB = "is_fb";
    private final static String AD = "ad";
    private final static String AD_ID = "ad_id";
    private final static String CAMPAIGN_ID = "campaign_id";
    private final static String ADSET = "adset";
    private final static String ADSET_ID = "adset_id";

    /**
     * initialize stores the caller's map itself, so later changes the caller makes to it show up
     * here, and the reverse.
     */
    Map<String, Object> data;

    /**
     * Merges into the map set by initialize, which must already have run; keys already present are
     * overwritten by the new values.
     */
    public void initializeWithStringString(Map<String,String> values) {
        this.data.putAll(values);
    }

    public void initialize (Map<String, Object> values) {
        this.data = values;
    }

    public String getAfStatus() {
        return this.data.get(AF_STATUS).toString();
    }

    public String getAfMessage() {
        return this.data.get(AF_MESSAGE).toString();
    }

    public String getMediaSource() {
        return this.data.get(MEDIA_SOURCE).toString();
    }

    public String getCampaign() {
        return this.data.get(CAMPAIGN).toString();
    }

    public String getClickId() {
        return this.data.get(CLICKID).toString();
    }

    public String getAfSiteId() {
        return this.data.get(AF_SITEID).toString();
    }

    public String getAfSub1() {
        return this.data.get(AF_SUB1).toString();
    }

    public String getAfSub2() {
        return this.data.get(AF_SUB2).toString();
    }

    public String getAfSub3() {
        return this.data.get(AF_SUB3).toString();
    }

    public String getAfSub4() {
        return this.data.get(AF_SUB4).toString();
    }

    public String getAfSub5() {
        return this.data.get(AF_SUB5).toString();
    }

    public String getAfKeywords() {
        return this.data.get(AF_KEYWORDS).toString();
    }

    public String getClickTime() {
        return this.data.get(CLICK_TIME).toString();
    }

    public String getInstallTime() {
        return this.data.get(INSTALL_TIME).toString();
    }

    public String getAgency() {
        return this.data.get(AGENCY).toString();
    }

    public String getIsFb() {
        return this.data.get(IS_FB).toString();
    }

    public String getAd() {
        return this.data.get(AD).toString();
    }

    public String getAdId() {
        return this.data.get(AD_ID).toString();
    }

    public String getCampaignId() {
        return this.data.get(CAMPAIGN_ID).toString();
    }

    public String getAdset() {
        return this.data.get(ADSET).toString();
    }

    public String getAdsetId() {
        return this.data.get(ADSET_ID).toString();
    }

    /**
     * Every value is written as a JSON string and null becomes an empty string, so {a=1, b=null}
     * gives {"a":"1","b":""}; entries appear in the map's iteration order.
     */
    public String toJson() {
        Integer count = 0;
        String result = "{";
        for (Map.Entry<String, Object> entry: this.data.entrySet()) {
            String value;
            if (entry.getValue() != null) {
                value = entry.getValue().toString();
            } else {
                value = "";
            }
            result += "\"" + escapeJson(String.valueOf(entry.getKey())) + "\":" + "\"" + escapeJson(value) + "\"";
            count++;
            // A comma follows each entry except the last, found by comparing the running count to
            // the size; an empty map yields {}.
            if (count < this.data.size()) {
                result += ",";
            }
        }
        result += "}";
        return result;
    }

    // Escapes backslashes and quotes so values stay inside their JSON string
    private static String escapeJson(String text) {
        // Backslashes are doubled before quotes are escaped, so the backslash added in front of a
        // quote is not doubled again; a"b becomes a\"b.
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

}
