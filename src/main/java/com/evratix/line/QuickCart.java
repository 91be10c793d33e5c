/*
 * Reads and builds cart lines held in a JSON array of objects with name, price and qty.
 */
package com.evratix.line;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QuickCart {
    /**
     * Sums qty over every line with this name, whatever its price: lines Tea at 20 with qty 2 and
     * Tea at 25 with qty 1 give 3.
     */
    public static long quantity(JSONArray items, String name) {
        long total = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && name.equals(item.optString("name"))) total += item.optLong("qty");
        }
        return total;
    }
    public static JSONArray add(JSONArray current, String name, long price) throws JSONException {
        if (name.trim().isEmpty() || price <= 0) throw new IllegalArgumentException("กรอกชื่อและราคาก่อนเพิ่มรายการ");
        // Round-trips the array through text so the caller's array stays unchanged and the
        // returned copy can be edited.
        JSONArray next = new JSONArray(current.toString());
        boolean merged = false;
        for (int i = 0; i < next.length(); i++) {
            JSONObject item = next.getJSONObject(i);
            if (name.equals(item.optString("name")) && price == item.optLong("price")) {
                item.put("qty", item.optLong("qty") + 1); merged = true; break;
            }
        }
        // No line with the same name and price: append a new one
        if (!merged) next.put(Store.single(name, price).getJSONObject(0));
        Store.itemTotal(next); return next;
    }
}
