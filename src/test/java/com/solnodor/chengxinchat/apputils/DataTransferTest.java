/*
 * Checks DataTransfer's conversions: JSON text to maps and lists, a map to form name-value pairs,
 * and a map into a RosterElementEntityT. Nested objects and arrays come back as JSON text, which a
 * second call parses again.
 */
package com.solnodor.chengxinchat.apputils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solnodor.chengxinchat.entity.RosterElementEntityT;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cz.msebera.android.httpclient.NameValuePair;

@RunWith(RobolectricTestRunner.class)
public class DataTransferTest {

    @Test
    public void jsonKeepsTypesAndNestedJsonText() {
        Map<String, Object> map = DataTransfer.getMapForJson(
                "{\"code\":\"200\",\"msg\":{\"id\":\"138\",\"age\":23},\"rows\":[{\"n\":1}],\"coins\":100,\"isFriend\":true,\"x\":null}");
        assertTrue(map.get("code").equals("200"));
        // Whole JSON numbers come back as Integer, so comparing with the int 100 passes and
        // toString gives "100".
        assertEquals(100, map.get("coins"));
        assertEquals("100", map.get("coins").toString());
        assertEquals(Boolean.TRUE, map.get("isFriend"));
        assertNull(map.get("x"));
        Map<String, Object> msg = DataTransfer.getMapForJson(String.valueOf(map.get("msg")));
        assertEquals(23, msg.get("age"));
        List<Map<String, Object>> rows = DataTransfer.getListMapForJson(String.valueOf(map.get("rows")));
        assertEquals(1, rows.get(0).get("n"));

        // Empty or non-JSON text gives a null map, but empty text gives an empty list rather than
        // null. Callers must therefore check the two results differently.
        assertNull(DataTransfer.getMapForJson(""));
        assertNull(DataTransfer.getMapForJson("not json"));
        assertTrue(DataTransfer.getListMapForJson("").isEmpty());
    }

    @Test
    public void formFieldsAreTextOfMapValues() {
        Map<String, Object> values = new HashMap<>();
        values.put("amount", 5);
        // Values are turned into text, so the Integer 5 becomes "5".
        List<NameValuePair> pairs = DataTransfer.getNameValuePairForEntity(values);
        assertEquals("amount", pairs.get(0).getName());
        assertEquals("5", pairs.get(0).getValue());
    }

    @Test
    public void entityForMapFillsTheSubclassOwnFields() {
        Map<String, Object> msg = DataTransfer.getMapForJson(
                "{\"id\":\"7\",\"uid\":\"13800000001\",\"nickname\":\"小王\",\"user_sex\":\"1\",\"industy\":\"教育\","
                        + "\"region\":\"北京\",\"age\":\"23\",\"chengxinbi\":100,\"unknown\":\"x\"}");
        RosterElementEntityT user = new RosterElementEntityT();
        // Keys that differ from the getters' names (nickname, user_sex, industy) still reach nick,
        // sex and industry. The text "23" becomes the int age 23, and the unknown key is ignored
        // without an error.
        DataTransfer.getEntityForMap(user, msg);
        assertEquals("7", user.getId());
        assertEquals("13800000001", user.getUid());
        assertEquals("小王", user.getNick());
        assertEquals("1", user.getSex());
        assertEquals("教育", user.getIndustry());
        assertEquals("北京", user.getRegion());
        assertEquals(23, user.getAge());
        assertEquals(100, user.getChengxinbi());
    }
}
