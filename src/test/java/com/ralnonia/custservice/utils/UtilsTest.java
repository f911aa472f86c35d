/*
 * Fixes the conversion rules of the small helpers. These are SharePreferenceUtil over a named
 * preferences file, DateUtil's parsing of compact digit strings, the app's MapUtil, the platform
 * MapUtil.setJson, and SizeUtil's size text. Where it can, each test reads results back through
 * plain Android or JSON calls, so the stored form is checked and not only the helper's own reading
 * of it.
 */
package com.ralnonia.custservice.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platform.ryx.mars.util.SizeUtil;

/** Rules: SharePreferenceUtil, DateUtil, both MapUtils and SizeUtil. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void sharePreferences() {
        Context c = RuntimeEnvironment.getApplication();
        // The util writes to the file named here, and the test opens that same file directly below
        // to see the stored types.
        SharePreferenceUtil util = new SharePreferenceUtil(c, "user_config");
        util.saveSharedPreferences("token", "tk1");
        util.saveSharedPreferences("count", 3);
        Map<String, Object> m = new HashMap<>();
        m.put("login_name", "13800000001");
        m.put("level", 2);
        m.put("empty", null);
        // Saving a map stores every value as a string, e.g. level 2 as "2" and null as "". The
        // single-value int call keeps count as an int.
        util.saveSharedPreferences(m);
        SharedPreferences file = c.getSharedPreferences("user_config", Context.MODE_PRIVATE);
        assertEquals("tk1", file.getString("token", null));
        assertEquals(3, file.getInt("count", 0));
        assertEquals("2", file.getString("level", null));
        assertEquals("", file.getString("empty", null));
        assertEquals("13800000001", util.loadStringSharedPreference("login_name"));
        assertEquals(3, util.loadIntSharedPreference("count"));
        // Absent keys read as an empty string or 0, not null.
        assertEquals("", util.loadStringSharedPreference("absent"));
        assertEquals(0, util.loadIntSharedPreference("absent"));

        // removeKey drops only the named key, while removeAllKey empties the whole file.
        util.removeKey("token");
        assertFalse(file.contains("token"));
        assertTrue(file.contains("count"));
        util.removeAllKey();
        assertTrue(file.getAll().isEmpty());
    }

    @Test
    public void dates() throws Exception {
        assertEquals("2016-02-29", DateUtil.getDateToString("20160229", "yyyy-MM-dd"));
        assertEquals("09:05:59", DateUtil.getTimeToString("090559", "HH:mm:ss"));
        // Each input must throw ParseException: null, a seven-digit date, 29 February 2015 (not a
        // leap year) and a non-digit. So parsing rejects dates that do not exist instead of
        // rolling them over.
        for (String bad : new String[] {null, "2016022", "20150229", "2016022x"}) {
            try {
                DateUtil.getDateToString(bad, "yyyy-MM-dd");
                fail(bad);
            } catch (ParseException expected) {
            }
        }
    }

    @Test
    public void maps() throws Exception {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", "鑫源");
        m.put("n", 7);
        m.put("text", " 12 ");
        m.put("word", "x");
        m.put("none", null);
        // sub copies m as it stands at this point, so it holds the five earlier entries but
        // neither sub nor list.
        m.put("sub", new HashMap<>(m));
        m.put("list", Arrays.asList("a", 1));
        assertEquals("鑫源", MapUtil.getString(m, "name"));
        assertEquals("7", MapUtil.getString(m, "n"));
        // getString turns null into "" and a number into its text. The three-argument form returns
        // the default when the map itself is null.
        assertEquals("", MapUtil.getString(m, "none"));
        assertEquals("d", MapUtil.getString(null, "name", "d"));
        assertSame(m.get("sub"), MapUtil.get(m, "sub", null));
        assertEquals("d", MapUtil.get(m, "absent", "d"));
        assertEquals(7, MapUtil.getInt(m, "n"));
        // getInt trims before parsing, so " 12 " gives 12, while non-numeric text and absent keys
        // give 0.
        assertEquals(12, MapUtil.getInt(m, "text"));
        assertEquals(0, MapUtil.getInt(m, "word"));
        assertEquals(0, MapUtil.getInt(m, "absent"));

        // setJson keeps numbers as numbers and null as JSON null, and turns nested maps and lists
        // into objects and arrays. A null map gives an empty object.
        JSONObject json = platform.ryx.mars.util.MapUtil.setJson(m);
        assertEquals("鑫源", json.getString("name"));
        assertEquals(7, json.getInt("n"));
        assertTrue(json.isNull("none"));
        assertEquals(" 12 ", json.getJSONObject("sub").getString("text"));
        assertEquals(1, json.getJSONArray("list").getInt(1));
        assertEquals(0, platform.ryx.mars.util.MapUtil.setJson(null).length());
    }

    @Test
    public void sizes() {
        // Sizes below 1024 print as whole bytes, and from 1024 up they scale by 1024 with two
        // decimals. For example, 3 << 19 = 1572864 bytes gives 1.50MB, and 9L << 28 = 2415919104
        // bytes gives 2.25GB.
        assertEquals("1023B", SizeUtil.convertSizeToString(1023));
        assertEquals("1.00KB", SizeUtil.convertSizeToString(1024));
        assertEquals("1.50MB", SizeUtil.convertSizeToString(3 << 19));
        assertEquals("2.25GB", SizeUtil.convertSizeToString(9L << 28));
    }
}
