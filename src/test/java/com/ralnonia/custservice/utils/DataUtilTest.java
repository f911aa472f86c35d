/*
 * Pins down how server answers become ResData. DataUtil.changeToObject parses JSON text, the map
 * constructor reads a map, and ResData must survive a Parcel round trip. JSONUtil.JSONObject2Map
 * is checked too. The rule running through all of them is that nested values become maps, lists or
 * strings, with numbers turned into text.
 */
package com.ralnonia.custservice.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.ralnonia.custservice.model.ResData;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules: DataUtil.changeToObject, ResData (map, parcel) and JSONUtil.JSONObject2Map. */
@RunWith(RobolectricTestRunner.class)
public class DataUtilTest {
    @Test
    public void changeToObject() {
        // A leading byte order mark is tolerated, and numbers at any depth come back as strings.
        // For example, term_id 2 reads as "2", tags ["a",1] becomes ["a","1"], and pageparams
        // lands in pager.
        ResData d = DataUtil.changeToObject("\ufeff{\"code\":\"0000\",\"msg\":\"ok\",\"result\":{\"shop\":{\"id\":\"M001\"},"
                + "\"terms\":[{\"term_id\":\"T1\"},{\"term_id\":2}],\"tags\":[\"a\",1]},\"pageparams\":{\"page\":1}}");
        assertTrue(d.isSuccess());
        // On success the server's msg is replaced by a fixed success text, so "ok" is not kept.
        assertEquals("获取数据成功", d.msg);
        Map result = d.getMapResult();
        assertEquals("M001", ((Map) result.get("shop")).get("id"));
        List terms = (List) result.get("terms");
        assertEquals("T1", ((Map) terms.get(0)).get("term_id"));
        assertEquals("2", ((Map) terms.get(1)).get("term_id"));
        assertEquals(Arrays.asList("a", "1"), result.get("tags"));
        assertEquals("1", d.pager.get("page"));

        // Codes 00 and 000 also count as success, and the code is kept as sent.
        for (String code : new String[] {"00", "000"}) {
            ResData ok = DataUtil.changeToObject("{\"code\":\"" + code + "\",\"msg\":\"x\",\"result\":\"7\"}");
            assertEquals(code, ok.code);
            assertEquals("获取数据成功", ok.msg);
            assertEquals("7", ok.getStringResult());
        }
        ResData refused = DataUtil.changeToObject("{\"code\":\"1003\",\"msg\":\"用户名或密码错误\",\"result\":\"\"}");
        assertFalse(refused.isSuccess());
        // On failure msg is rebuilt from the code, e.g. 1003 gives the failure text ending in
        // 1003. pager stays null when pageparams is absent.
        assertEquals("获取数据失败，服务器端返回代码：1003", refused.msg);
        assertNull(refused.pager);

        // Empty or null input gives code 2002, while text that is not JSON gives 2001 with no
        // result.
        assertEquals("2002", DataUtil.changeToObject("").code);
        assertEquals("2002", DataUtil.changeToObject(null).code);
        ResData bad = DataUtil.changeToObject("<html>502</html>");
        assertEquals("2001", bad.code);
        assertNull(bad.result);
    }

    @Test
    public void resDataFromMapAndParcel() {
        Map<String, Object> m = new HashMap<>();
        m.put("msg", "m");
        m.put("result", Arrays.asList("a"));
        ResData fromMap = new ResData(m);
        // Without a code key the map constructor falls back to CODE_DATAERROR. A list result is
        // readable as a list but not as a map.
        assertEquals(DataUtil.CODE_DATAERROR, fromMap.code);
        assertEquals(Arrays.asList("a"), fromMap.getListResult());
        assertNull(fromMap.getMapResult());
        m.put("code", "0000");
        // The map constructor takes the pager from the key pager, whereas changeToObject reads
        // pageparams.
        m.put("pager", new HashMap<>(m));
        ResData full = new ResData(m);
        assertTrue(full.isSuccess());
        assertEquals("m", full.pager.get("msg"));

        Map<String, Object> map = new HashMap<>();
        map.put("merch_id", "M001");
        // The results cover each kind a parcel must carry: a map, a list mixing a map and a
        // string, a string, a number and null. A null result is paired with a null pager.
        Object[] results = {map, Arrays.asList(map, "x"), "text", 42, null};
        for (Object r : results) {
            ResData back = roundTrip(new ResData("0000", "ok", r, r == null ? null : map));
            assertEquals("0000", back.code);
            assertEquals("ok", back.msg);
            assertEquals(r == null ? null : map, back.pager);
            // An Integer comes back as the string "42", and every other kind comes back unchanged.
            assertEquals(r instanceof Integer ? "42" : r, back.result);
        }
    }

    @Test
    public void jsonObjectToMap() throws Exception {
        Map<String, String> m = JSONUtil.JSONObject2Map(new JSONObject("{\"a\":1,\"b\":{\"c\":\"d\"},\"e\":null,\"f\":\"g\"}"));
        assertEquals(4, m.size());
        assertEquals("1", m.get("a"));
        // Nested objects become their JSON text and JSON null becomes the string "null", so no key
        // is dropped: four keys in, four out.
        assertEquals("{\"c\":\"d\"}", m.get("b"));
        assertEquals("null", m.get("e"));
        assertEquals("g", m.get("f"));
    }

    private static ResData roundTrip(ResData d) {
        Parcel p = Parcel.obtain();
        try {
            d.writeToParcel(p, 0);
            // The position is rewound to 0, otherwise reading would start after the written data.
            p.setDataPosition(0);
            return ResData.CREATOR.createFromParcel(p);
        } finally {
            // Recycling sits in finally so the parcel is released even when reading throws.
            p.recycle();
        }
    }
}
