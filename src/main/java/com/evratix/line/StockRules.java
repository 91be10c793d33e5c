/*
 * Checks the quantities in a cart against recorded stock counts, held in a JSON object keyed by
 * product name. parse and validate keep stock counts within plus or minus MAX. shortages sums the
 * cart per name and reports any name whose total exceeds its stock. reached reports names whose
 * cart quantity has just risen to exactly equal stock. approval packs shortage results into a
 * compact JSON string. Both checks skip any stock entry that is marked deleted or has no "stock"
 * field.
 */
package com.evratix.line;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StockRules {
    public static final long MAX = 999999999L;
    public static class Shortage extends IllegalArgumentException {
        public Shortage() { super("สต๊อกไม่พอ กรุณาเลือกขายต่อหรือเติมสินค้า"); }
    }
    /**
     * Blank input returns null, meaning no stock count; otherwise the text must be an optional
     * minus sign and 1 to 9 digits, so "-12" gives -12 and "1234567890" fails the pattern check. A
     * null argument fails at trim.
     */
    public static Long parse(String s) throws JSONException {
        s=s.trim();
        if(s.isEmpty())return null;
        if(!s.matches("-?[0-9]{1,9}"))throw new JSONException("จำนวนสต๊อกต้องเป็นจำนวนเต็ม ไม่เกิน 999,999,999");
        long v=Long.parseLong(s); validate(v); return v;
    }
    /**
     * A null count passes, so entries without stock stay valid.
     */
    public static void validate(Long s) throws JSONException {
        if(s!=null&&(s<-MAX||s>MAX))throw new JSONException("จำนวนสต๊อกเกินช่วงที่รองรับ");
    }
    /**
     * Rows with the same trimmed name are added together before comparing: rows "Tea" with qty 3
     * and qty 4 need 7, and with stock 5 give {name Tea, stock 5, qty 7}. The TreeMap sorts the
     * output by name, and names missing from stocks are never reported.
     */
    public static JSONArray shortages(JSONObject stocks,JSONArray cart) throws JSONException {
        Map<String,Long> needed=new TreeMap<>();
        for(int i=0;i<cart.length();i++){
            JSONObject r=cart.getJSONObject(i); String n=r.optString("name").trim();long q=r.getLong("qty");
            // Each row must hold 1 to 9999 units, which also keeps the per-name sums far from
            // overflowing.
            if(q<=0||q>9999)throw new JSONException("จำนวนขายไม่ถูกต้อง");
            long had=needed.containsKey(n)?needed.get(n):0; needed.put(n,had+q);
        }
        JSONArray out=new JSONArray();
        for(Map.Entry<String,Long> e:needed.entrySet()){
            JSONObject s=stocks.optJSONObject(e.getKey()); if(s==null||s.optBoolean("deleted")||!s.has("stock"))continue;
            long have=s.getLong("stock");
            if(e.getValue()>have)out.put(new JSONObject().put("name",e.getKey()).put("stockId",s.optString("stockId")).put("stock",have).put("qty",e.getValue()));
        }
        return out;
    }
    /**
     * A name is reported only when this change crosses the limit: with stock 3, going from 2 to 3
     * reports it, while going from 3 to 3 or from 2 to 4 does not. Stock of zero or less is never
     * reported.
     */
    public static JSONArray reached(JSONObject stocks,JSONArray before,JSONArray after) throws JSONException {
        JSONArray out=new JSONArray();
        for(Iterator<String> it=stocks.keys();it.hasNext();){
            String n=it.next(); JSONObject s=stocks.getJSONObject(n);
            if(s.optBoolean("deleted")||!s.has("stock"))continue;
            long have=s.getLong("stock");
            if(have>0&&QuickCart.quantity(before,n)<have&&QuickCart.quantity(after,n)==have)out.put(new JSONObject().put("name",n).put("stock",have));
        }
        return out;
    }
    /**
     * Each shortage becomes [name, stockId, stock, qty], and a missing stockId becomes an empty
     * string.
     */
    public static String approval(JSONArray shortages) throws JSONException {
        JSONArray a=new JSONArray();
        for(int i=0;i<shortages.length();i++){
            JSONObject s=shortages.getJSONObject(i);
            a.put(new JSONArray().put(s.getString("name")).put(s.optString("stockId")).put(s.getLong("stock")).put(s.getLong("qty")));
        }
        return a.toString();
    }
}
