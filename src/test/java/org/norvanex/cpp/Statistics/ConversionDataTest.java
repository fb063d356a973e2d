/*
 * Checks how ConversionData turns an AppsFlyer payload into a JSON object whose values are all
 * strings, and that repeated string-map initialisations add to one map.
 */
package org.norvanex.cpp.Statistics;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class ConversionDataTest {

    @Test
    public void toJsonQuotesEveryValueAndMakesNullEmpty() {
        // A LinkedHashMap keeps insertion order, so the exact string comparison below holds. The
        // Map.of test further down parses its output instead.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("af_status", "Non-organic");
        payload.put("is_fb", false);
        // null becomes "" and the boolean false becomes "false", both quoted.
        payload.put("campaign", null);
        ConversionData data = new ConversionData();
        data.initialize(payload);

        assertEquals("{\"af_status\":\"Non-organic\",\"is_fb\":\"false\",\"campaign\":\"\"}", data.toJson());
        assertEquals("Non-organic", data.getAfStatus());
    }

    @Test
    public void toJsonKeepsQuotesBackslashesAndNewlinesInsideTheirStrings() throws Exception {
        ConversionData data = new ConversionData();
        // The quotes, backslash and newline must be escaped by toJson, or JSONObject would not
        // parse the text back to the same two values.
        data.initializeWithStringString(Map.of("campaign", "Spring \"Mega\" Sale", "af_sub1", "C:\\promo\nline 2"));

        JSONObject json = new JSONObject(data.toJson());
        assertEquals(2, json.length());
        assertEquals("Spring \"Mega\" Sale", json.getString("campaign"));
        assertEquals("C:\\promo\nline 2", json.getString("af_sub1"));
    }

    @Test
    public void stringPayloadsMergeIntoOneMap() {
        ConversionData data = new ConversionData();
        data.initializeWithStringString(Map.of("media_source", "ads"));
        data.initializeWithStringString(Map.of("campaign", "spring"));

        assertEquals("ads", data.getMediaSource());
        assertEquals("spring", data.getCampaign());
    }
}
