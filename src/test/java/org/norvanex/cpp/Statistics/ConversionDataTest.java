package org.norvanex.cpp.Statistics;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class ConversionDataTest {

    @Test
    public void toJsonQuotesEveryValueAndMakesNullEmpty() {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("af_status", "Non-organic");
        payload.put("is_fb", false);
        payload.put("campaign", null);
        ConversionData data = new ConversionData();
        data.initialize(payload);

        assertEquals("{\"af_status\":\"Non-organic\",\"is_fb\":\"false\",\"campaign\":\"\"}", data.toJson());
        assertEquals("Non-organic", data.getAfStatus());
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
