/*
 * Holds one AppsFlyer attribution payload as a key-value map and turns it into a JSON string for
 * native. The map either comes by reference from initialize or is copied into a new map by
 * initializeWithStringString. The getters read fixed keys, and toJson writes out every entry,
 * whatever keys are present.
 */
package org.norvanex.cpp.Statistics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ConversionData {
    /**
     * Null until one of the initialize methods runs. After initialize it is the caller's own map
     * object, so the caller's later changes show up here.
     */
    Map<String, Object> data;

    private static final String AF_STATUS = "af_status";
    private static final String AF_MESSAGE = "af_message";
    private static final String MEDIA_SOURCE = "media_source";
    private static final String CAMPAIGN = "campaign";
    private static final String CLICKID = "clickid";
    private static final String AF_SITEID = "af_siteid";
    private static final String AF_SUB1 = "af_sub1";
    private static final String AF_SUB2 = "af_sub2";
    private static final String AF_SUB3 = "af_sub3";
    private static final String AF_SUB4 = "af_sub4";
    private static final String AF_SUB5 = "af_sub5";
    private static final String AF_KEYWORDS = "af_keywords";
    private static final String CLICK_TIME = "click_time";
    private static final String INSTALL_TIME = "install_time";
    private static final String AGENCY = "agency";
    private static final String IS_FB = "is_fb";
    private static final String CAMPAIGN_ID = "campaign_id";
    private static final String AD = "ad";
    private static final String AD_ID = "ad_id";
    private static final String ADSET = "adset";
    private static final String ADSET_ID = "adset_id";

    public ConversionData() {

    }

    /**
     * Keeps the entries already present and overwrites equal keys, so two calls merge both maps.
     * After initialize it writes into the caller's map.
     */
    public void initializeWithStringString(Map<String, String> data) {
        if (this.data == null) {
            this.data = new HashMap<>();
        }
        this.data.putAll(data);
    }
    /**
     * Replaces the map outright and drops earlier entries.
     */
    public void initialize(Map<String, Object> data) {
        this.data = data;
    }

    /**
     * Each getter calls toString on the stored value, so it needs a prior initialize and a
     * present, non-null key, or it throws NullPointerException. Values of any type come back as
     * text, so a Boolean false reads as "false".
     */
    public String getAfStatus()         { return data.get(AF_STATUS).toString(); }
    public String getAfMessage()        { return data.get(AF_MESSAGE).toString(); }

    public String getMediaSource()      { return data.get(MEDIA_SOURCE).toString(); }
    public String getCampaign()         { return data.get(CAMPAIGN).toString(); }
    public String getClickId()          { return data.get(CLICKID).toString(); }
    public String getAfSiteId()         { return data.get(AF_SITEID).toString(); }
    public String getAfSub1()           { return data.get(AF_SUB1).toString(); }
    public String getAfSub2()           { return data.get(AF_SUB2).toString(); }
    public String getAfSub3()           { return data.get(AF_SUB3).toString(); }
    public String getAfSub4()           { return data.get(AF_SUB4).toString(); }
    public String getAfSub5()           { return data.get(AF_SUB5).toString(); }
    public String getAfKeywords()       { return data.get(AF_KEYWORDS).toString(); }
    public String getClickTime()       { return data.get(CLICK_TIME).toString(); }
    public String getInstallTime()     { return data.get(INSTALL_TIME).toString(); }

    public String getAgency()     { return data.get(AGENCY).toString(); }

    public String getIsFb()     { return data.get(IS_FB).toString(); }
    public String getAd()       { return data.get(AD).toString(); }
    public String getAdId()     { return data.get(AD_ID).toString(); }

    public String getCampaignId()     { return data.get(CAMPAIGN_ID).toString(); }

    public String getAdset()     { return data.get(ADSET).toString(); }
    public String getAdsetId()   { return data.get(ADSET_ID).toString(); }


    /**
     * Requires a prior initialize call, or data is null. Produces a flat object in which every
     * value becomes a quoted string and null becomes "". Keys and values are escaped as JSON
     * strings. For example, af_status=Organic, is_fb=false gives
     * {"af_status":"Organic","is_fb":"false"}, in map iteration order.
     */
    public String toJson()
    {
        String json = "{";

        // Counts the entries written so far; a comma follows each entry until the count reaches
        // the map size, so the last entry has none. With three entries, commas follow only the
        // first and second.
        Integer i = 0;

        for (Map.Entry<String, Object> entry : data.entrySet())
        {
            String value = "";

            if (entry.getValue() != null)
            {
                value = entry.getValue().toString();
            }

            // JSONObject.quote wraps its text in quotes and escapes characters such as quotes and
            // backslashes.
            json += JSONObject.quote(entry.getKey()) + ":" + JSONObject.quote(value);

            ++i;

            if (i < data.size())
            {
                json += ",";
            }
        }

        json += "}";

        return json;
    }
}
