/*
 * Keeps a JSON registry that maps trimmed product names to codes, a set of every code handed out,
 * and a counter for the next automatic "NP" code. The constructor rebuilds and validates that
 * state from saved text, assign and code add or rename entries, peek proposes the next free
 * automatic code, and json writes the state back. Codes compare case-insensitively through key,
 * and NP000001 is reserved for lines without a product.
 */
package com.evratix.line;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProductCodes {
    public static final String UNNAMED = "NP000001";
    final JSONObject root, names, used; long next;
    public ProductCodes(String text) throws JSONException {
        root = new JSONObject(text == null || text.isEmpty() ? "{}" : text);
        names = root.optJSONObject("names") == null ? new JSONObject() : root.getJSONObject("names");
        used = root.optJSONObject("used") == null ? new JSONObject() : root.getJSONObject("used");
        next = root.optLong("next", 2);
        // The default of 2 keeps automatic codes from starting at NP000001, which is reserved.
        if (next < 2 || next > 1_000_000_000) throw new JSONException("ลำดับรหัสสินค้าไม่ถูกต้อง");
        HashSet<String> seen = new HashSet<>();
        for (Iterator<String> it = names.keys(); it.hasNext();) {
            String name = it.next(), code = names.getString(name);
            if (name.trim().isEmpty() || name.length() > 120) throw new JSONException("ชื่อสินค้าไม่ถูกต้อง");
            validate(code); if (code.equalsIgnoreCase(UNNAMED) || !seen.add(key(code)))
                throw new JSONException("รหัสสินค้าในไฟล์ซ้ำหรือใช้รหัสที่สงวนไว้");
            remember(code);
        }
        for (Iterator<String> it = used.keys(); it.hasNext();) {
            String code = it.next(); validate(code); advance(code);
        }
    }
    public static String key(String code) { return code.trim().toUpperCase(java.util.Locale.ROOT); }
    public static void validate(String code) throws JSONException {
        if (code.isEmpty() || code.length() > 80 || !code.equals(code.trim()))
            throw new JSONException("รหัสสินค้า 1–80 ตัวอักษร");
        for (int i = 0; i < code.length(); i++)
            if (Character.isWhitespace(code.charAt(i)) || Character.isISOControl(code.charAt(i)))
                throw new JSONException("รหัสสินค้าต้องไม่มีช่องว่าง");
    }
    void advance(String code) {
        // Only codes shaped like NP plus one to nine digits move the counter; for example,
        // "np000042" sets next to at least 43, while a code such as "A12" leaves it unchanged.
        if (key(code).matches("NP[0-9]{1,9}")) next = Math.max(next, Long.parseLong(code.substring(2)) + 1);
    }
    void remember(String code) throws JSONException { used.put(key(code), true); advance(code); }
    public String peek() throws JSONException {
        // Does not change next and skips numbers already in used, so next 7 with NP000007 used
        // returns NP000008. Numbers beyond six digits print in full, as in NP1234567.
        long n = next; while (n <= 999_999_999 && used.has(String.format(java.util.Locale.US, "NP%06d", n))) n++;
        if (n > 999_999_999) throw new JSONException("รหัสอัตโนมัติเต็ม กรุณาระบุรหัสเอง");
        return String.format(java.util.Locale.US, "NP%06d", n);
    }
    public String code(String name) throws JSONException {
        if (name.trim().isEmpty()) return UNNAMED;
        String have = names.optString(name.trim());
        return have.isEmpty() ? assign(null, name.trim(), "") : have;
    }
    public String assign(String oldName, String name, String requested) throws JSONException {
        String trimmedName = name.trim(), req = requested.trim();
        // With no requested code, a rename keeps the old name's code; a new name, or an old name
        // that has no code, falls through to peek.
        String code = req.isEmpty() && oldName != null ? names.optString(oldName) : req;
        if (code.isEmpty()) code = peek(); validate(code);
        if (key(code).equals(UNNAMED)) throw new JSONException("NP000001 สงวนสำหรับรายการไม่ระบุสินค้า");
        Iterator<String> it = names.keys();
        while (it.hasNext()) {
            // Entries for the old and new name are skipped because their code is about to be
            // replaced.
            String current = it.next(); if (current.equals(oldName) || current.equals(trimmedName)) continue;
            if (key(names.getString(current)).equals(key(code)))
                throw new JSONException("มีสินค้าใช้รหัสนี้แล้ว กรุณาใช้รหัสอื่น");
        }
        if (oldName != null && !oldName.equals(trimmedName)) names.remove(oldName);
        names.put(trimmedName, code); remember(code); return code;
    }
    /**
     * The code stays in used, so peek never hands out a removed product's code again.
     */
    public void remove(String name) { names.remove(name.trim()); }
    public String find(String code) {
        if (key(code).equals(UNNAMED)) return "";
        for (Iterator<String> it = names.keys(); it.hasNext();) {
            String name = it.next();
            if (key(names.optString(name)).equals(key(code))) return name;
        }
        return null;
    }
    public String json() throws JSONException {
        return root.put("names", names).put("used", used).put("next", next).toString();
    }
}
