/*
 * Keeps a shop's sales ledger in SQLite: sales with their line items, returns and voids stored as
 * adjustments against a sale, receipt logos stored once under a SHA-256 reference, and a key-value
 * settings table that also holds the product catalog and product codes as JSON text. Saving a sale
 * checks totals, copies current costs and codes onto the lines, deducts catalog stock and assigns
 * a per-day bill number, all in one transaction. Adjustments later give stock back through the
 * stockId each sold line recorded. Reports combine sales and adjustments by effective time. Backup
 * and restore cover all four tables, and restore checks the whole file before deleting anything.
 */
package com.evratix.line;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Store extends SQLiteOpenHelper {
    public static final int TRIAL_BILLS = 30;
    /**
     * Starts false, so saves are unlimited until setTrialLimited(true) is called.
     */
    private boolean trialLimited = false;
    /**
     * Version 4 is the current schema; a database opened at a lower version runs onUpgrade with
     * its old number.
     */
    public Store(Context c) { super(c, "evratix-line.db", null, 4); }
    public void setTrialLimited(boolean limited) { trialLimited = limited; }
    /**
     * Takes the larger of the stored counter and the real number of sales rows, so clearing the
     * setting does not lower usage. A missing or unparsable counter counts as 0. Example: counter
     * "12" with 15 rows gives 15.
     */
    public long trialUsed() { long stored = 0; try { stored = Long.parseLong(get("trialBillsUsed")); } catch (Exception ignored) {}
        try (Cursor count = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM sales", null)) { if (count.moveToFirst()) stored = Math.max(stored, count.getLong(0)); }
        return stored;
    }
    /**
     * Clamped at zero, so 35 bills used gives 0, not -5.
     */
    public long trialRemaining() { return Math.max(0, TRIAL_BILLS - trialUsed()); }
    /**
     * Builds the version-4 schema directly. It uses the shared adjustments helper and then adds
     * the same other column that upgrade step 4 adds, so fresh and upgraded databases end up with
     * identical columns. Money columns are integers; the 999999999 limit is shown to users as
     * 9,999,999.99, so amounts are hundredths of a baht.
     */
    @Override public void onCreate(SQLiteDatabase d) { createAdjustments(d); d.execSQL("ALTER TABLE adjustments ADD COLUMN other INTEGER NOT NULL DEFAULT 0"); d.execSQL("CREATE TABLE receipt_logos (k TEXT PRIMARY KEY,v TEXT NOT NULL)"); d.execSQL("CREATE TABLE settings (k TEXT PRIMARY KEY,v TEXT NOT NULL)");
        d.execSQL("CREATE TABLE sales (id TEXT PRIMARY KEY,ts INTEGER NOT NULL,name TEXT NOT NULL,total INTEGER NOT NULL,cash INTEGER NOT NULL,transfer INTEGER NOT NULL,other INTEGER NOT NULL DEFAULT 0,received INTEGER NOT NULL,mode TEXT NOT NULL,channel TEXT NOT NULL,shop TEXT NOT NULL,owner TEXT NOT NULL,phone TEXT NOT NULL,address TEXT NOT NULL,tax TEXT NOT NULL,items TEXT NOT NULL DEFAULT '[]',number TEXT NOT NULL DEFAULT '',logo TEXT NOT NULL DEFAULT '')");
        // The number index is partial, so many rows may have an empty number, but an assigned bill
        // number can appear only once.
        d.execSQL("CREATE INDEX sale_time ON sales(ts)"); d.execSQL("CREATE UNIQUE INDEX sale_number ON sales(number) WHERE number<>''");
    }
    /**
     * The steps are cumulative: a version-1 database runs all three blocks in order.
     */
    @Override public void onUpgrade(SQLiteDatabase d, int old, int version) {
        if (old < 2) { d.execSQL("CREATE TABLE receipt_logos (k TEXT PRIMARY KEY,v TEXT NOT NULL)");
            d.execSQL("ALTER TABLE sales ADD COLUMN items TEXT NOT NULL DEFAULT '[]'"); d.execSQL("ALTER TABLE sales ADD COLUMN number TEXT NOT NULL DEFAULT ''"); d.execSQL("ALTER TABLE sales ADD COLUMN logo TEXT NOT NULL DEFAULT ''");
            // Walks old sales oldest first, so nextNumber, which reads the numbers already written
            // through d, hands out each day's sequence in time order. Each old sale's name and
            // total become a one-line item list.
            try (Cursor oldSales = d.rawQuery("SELECT id,ts,name,total FROM sales ORDER BY ts,id", null)) { while (oldSales.moveToNext()) { ContentValues values = new ContentValues(); values.put("number", nextNumber(d, oldSales.getLong(1))); values.put("items", single(oldSales.getString(2), oldSales.getLong(3)).toString()); d.update("sales", values, "id=?", new String[]{oldSales.getString(0)}); } }
            // Created only after the backfill, so the empty default numbers never clash while the
            // loop runs.
            d.execSQL("CREATE UNIQUE INDEX sale_number ON sales(number) WHERE number<>''");
        }
        if (old < 3) createAdjustments(d);
        // A version-3 database already has adjustments without the other column; this adds it to
        // both tables with 0 for existing rows.
        if (old < 4) { d.execSQL("ALTER TABLE sales ADD COLUMN other INTEGER NOT NULL DEFAULT 0"); d.execSQL("ALTER TABLE adjustments ADD COLUMN other INTEGER NOT NULL DEFAULT 0"); }
    }
    /**
     * The partial unique index allows at most one void per sale, while returns are unlimited. The
     * sale_id index serves history lookups and the effective_ts index serves period reports.
     */
    static void createAdjustments(SQLiteDatabase d) { d.execSQL("CREATE TABLE adjustments (id TEXT PRIMARY KEY,sale_id TEXT NOT NULL,ts INTEGER NOT NULL,effective_ts INTEGER NOT NULL,kind TEXT NOT NULL,items TEXT NOT NULL,total INTEGER NOT NULL,cash INTEGER NOT NULL,transfer INTEGER NOT NULL,channel TEXT NOT NULL,reason TEXT NOT NULL)");
        d.execSQL("CREATE INDEX adjustment_sale ON adjustments(sale_id)"); d.execSQL("CREATE INDEX adjustment_date ON adjustments(effective_ts)"); d.execSQL("CREATE UNIQUE INDEX one_void_per_sale ON adjustments(sale_id) WHERE kind='void'"); }

    /**
     * Lists a sale's adjustments in insertion order, each row converted by row().
     */
    public JSONArray adjustments(String saleId) { JSONArray list = new JSONArray();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM adjustments WHERE sale_id=? ORDER BY rowid", new String[]{saleId})) { while (c.moveToNext()) list.put(row(c)); }
        return list;
    }
    /**
     * A null sale passes through unchanged. A JSONException from put is rethrown unchecked, so
     * callers don't declare it.
     */
    JSONObject withHistory(JSONObject sale) { try { if (sale != null) sale.put("adjustments", adjustments(sale.optString("id"))); return sale; } catch (JSONException error) { throw new IllegalStateException(error); } }
    /**
     * Idempotent by adjustment id: if the id already exists, the method commits and returns it
     * without inserting again or returning stock twice. Everything below runs in one transaction.
     */
    public String adjust(String id, String saleId, boolean voidSale, int[] selections, String channel, String reason) throws JSONException { SQLiteDatabase d = getWritableDatabase(); d.beginTransaction(); try {
        try (Cursor existing = d.rawQuery("SELECT id FROM adjustments WHERE id=?", new String[]{id})) { if (existing.moveToFirst()) { d.setTransactionSuccessful(); return id; } }
        // A missing sale throws. changed holds the lines Adjustments.selected picks from the sale
        // for these selections, and total is their amount.
        JSONObject sale = sale(saleId); if (sale == null) throw new JSONException("ไม่พบบิล"); JSONArray changed = Adjustments.selected(sale, selections, voidSale); long total = Adjustments.amount(changed); long cash; long transfer; long other;
        // A void splits its refund with PaymentAmounts.cancelSplit from the sale's own cash,
        // transfer and other, and reuses the sale's channel. A return must name one of four
        // labels. The first label puts the whole total in cash, the fourth puts it in other, and
        // the two QR labels leave it in transfer. Example: 5000 refunded by PromptPay gives cash
        // 0, other 0, transfer 5000.
        if (voidSale) { long[] split = PaymentAmounts.cancelSplit(total, sale.optLong("total"), sale.optLong("cash"), sale.optLong("transfer"), sale.optLong("other")); cash = split[0]; transfer = split[1]; other = split[2]; channel = sale.optString("channel"); }
        else { List<String> valid = Arrays.asList("เงินสด", "พร้อมเพย์", "QR ร้านค้า / แม่มณี", "อื่น ๆ / ออนไลน์"); if (!valid.contains(channel)) throw new JSONException("เลือกช่องทางคืนเงิน"); cash = channel.equals("เงินสด") ? total : 0; other = channel.equals("อื่น ๆ / ออนไลน์") ? total : 0; transfer = total - cash - other; }
        // A void takes the sale's own ts as its effective time, so it cancels the sale in the
        // sale's period; a return takes the current time. The channel is kept only when money goes
        // back by transfer. A second void for the same sale fails the unique index in
        // insertOrThrow. If that insert or returnStock throws, the whole adjustment rolls back.
        long now = System.currentTimeMillis(); ContentValues values = new ContentValues(); values.put("id", id); values.put("sale_id", saleId); values.put("ts", now); values.put("effective_ts", voidSale ? sale.optLong("ts") : now); values.put("kind", voidSale ? "void" : "return"); values.put("items", changed.toString()); values.put("total", total); values.put("cash", cash); values.put("transfer", transfer); values.put("other", other); values.put("channel", transfer > 0 ? channel : ""); values.put("reason", reason.trim()); d.insertOrThrow("adjustments", null, values); returnStock(sale, changed); d.setTransactionSuccessful();
    } finally { d.endTransaction(); } return id; }

    /**
     * A live catalog entry's price wins. Otherwise the method scans non-voided sales newest first
     * and returns the first line whose trimmed name matches. A blank name or no match gives 0.
     */
    public long lastPrice(String name) { JSONObject item = product(name); if (item != null && !item.optBoolean("deleted")) return item.optLong("price"); if (name.trim().isEmpty()) return 0;
        try (Cursor c = getReadableDatabase().rawQuery("SELECT items,name,total FROM sales WHERE NOT EXISTS(SELECT 1 FROM adjustments a WHERE a.sale_id=sales.id AND a.kind='void') ORDER BY ts DESC,rowid DESC", null)) { while (c.moveToNext()) { JSONArray lines = items(row(c));
            // Lines are read from last to first, so a repeated name in one bill returns its later
            // price.
            for (int i = lines.length() - 1; i >= 0; i--) { JSONObject line = lines.optJSONObject(i); if (name.trim().equals(line.optString("name").trim())) return line.optLong("price"); } }
        } return 0;
    }

    /**
     * Combines sales and adjustments whose effective time falls in [start, end). Sales alias ts as
     * effective_ts and set kind 'sale', so both row shapes share keys. Adjustments carry their
     * sale's number through the join. Collections.sort is stable, so on equal times sales stay
     * ahead of adjustments.
     */
    public List<JSONObject> ledger(long start, long end) { List<JSONObject> list = new ArrayList<>(); String[] bounds = {"" + start, "" + end};
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id,ts,ts AS effective_ts,number,items,name,total,cash,transfer,other,channel,'sale' AS kind FROM sales WHERE ts>=? AND ts<?", bounds)) { while (c.moveToNext()) list.add(row(c)); }
        try (Cursor c = getReadableDatabase().rawQuery("SELECT a.*,s.number FROM adjustments a JOIN sales s ON s.id=a.sale_id WHERE a.effective_ts>=? AND a.effective_ts<?", bounds)) { while (c.moveToNext()) list.add(row(c)); }
        Collections.sort(list, (a, b) -> Long.compare(a.optLong("effective_ts"), b.optLong("effective_ts"))); return list;
    }
    /**
     * Wraps a name and total as one line with qty 1. Sales stored without items are read in this
     * shape.
     */
    static JSONArray single(String name, long total) { JSONArray result = new JSONArray(); try { JSONObject item = new JSONObject(); item.put("name", name); item.put("price", total); item.put("qty", 1); result.put(item); } catch (JSONException error) { throw new RuntimeException(error); } return result; }
    /**
     * Always returns at least one line: an empty or unparsable items column falls back to a single
     * line built from the sale's name and total.
     */
    public static JSONArray items(JSONObject sale) { try { JSONArray result = new JSONArray(sale.optString("items", "[]")); return result.length() > 0 ? result : single(sale.optString("name"), sale.optLong("total")); } catch (JSONException error) { return single(sale.optString("name"), sale.optLong("total")); } }
    /**
     * Requires 1 to 100 lines. Each line needs price 1..999999999, qty 1..9999, a name of at most
     * 120 characters and, if present, cost 0..999999999. The running total is checked after every
     * line, so it cannot overflow. Example: price 250000 with qty 5000 gives 1,250,000,000 and
     * throws.
     */
    static long itemTotal(JSONArray lines) throws JSONException { if (lines.length() == 0 || lines.length() > 100) throw new JSONException("บิลต้องมี 1–100 รายการ"); long total = 0;
        for (int i = 0; i < lines.length(); i++) { JSONObject line = lines.getJSONObject(i); long price = line.getLong("price"); long qty = line.getLong("qty"); if (line.has("cost") && (line.getLong("cost") < 0 || line.getLong("cost") > 999999999)) throw new JSONException("ต้นทุนไม่ถูกต้อง"); if (price <= 0 || price > 999999999 || qty < 1 || qty > 9999 || line.getString("name").length() > 120) throw new JSONException("รายการสินค้าไม่ถูกต้อง"); total += price * qty; if (total > 999999999) throw new JSONException("ยอดรวมเกิน 9,999,999.99 บาท"); } return total; }
    /**
     * The prefix uses the timestamp's date in the device's default time zone. The largest numeric
     * suffix under that prefix is found, and the result is that value plus one, zero-padded to
     * three digits. A day whose highest is -007 gets -008, and after -999 comes -1000. Suffixes
     * that don't parse are skipped.
     */
    String nextNumber(SQLiteDatabase d, long timestamp) { String prefix = "NPL-" + new SimpleDateFormat("ddMMyyyy", Locale.US).format(new Date(timestamp)) + "-"; long latest = 0;
        try (Cursor c = d.rawQuery("SELECT number FROM sales WHERE number LIKE ?", new String[]{prefix + "%"})) { while (c.moveToNext()) try { latest = Math.max(latest, Long.parseLong(c.getString(0).substring(prefix.length()))); } catch (Exception ignored) {} }
        return prefix + String.format(Locale.US, "%03d", latest + 1);
    }
    /**
     * A value starting with sha256: is a reference looked up in receipt_logos, and a missing row
     * gives "". Any other value is an inline logo or empty and is returned unchanged.
     */
    public String logo(String saved) { if (!saved.startsWith("sha256:")) return saved; try (Cursor c = getReadableDatabase().rawQuery("SELECT v FROM receipt_logos WHERE k=?", new String[]{saved})) { return c.moveToFirst() ? c.getString(0) : ""; } }
    /**
     * Content-addressed: the key is sha256: followed by the lowercase hex digest of the UTF-8
     * bytes. CONFLICT_IGNORE stores an identical logo only once, and many sales then share it. An
     * empty logo stores nothing and returns "".
     */
    String saveLogo(String logo) { if (logo.isEmpty()) return ""; try { byte[] digest = MessageDigest.getInstance("SHA-256").digest(logo.getBytes("UTF-8")); StringBuilder reference = new StringBuilder("sha256:"); for (byte value : digest) reference.append(String.format(Locale.US, "%02x", value & 255));
        ContentValues values = new ContentValues(); values.put("k", reference.toString()); values.put("v", logo); getWritableDatabase().insertWithOnConflict("receipt_logos", null, values, SQLiteDatabase.CONFLICT_IGNORE); return reference.toString(); } catch (Exception error) { throw new IllegalArgumentException("เก็บโลโก้ไม่ได้", error); } }

    /**
     * Returns "" for a missing key, so callers test with isEmpty rather than for null.
     */
    public String get(String key) { try (Cursor c = getReadableDatabase().rawQuery("SELECT v FROM settings WHERE k=?",
        new String[]{key})) { return c.moveToFirst() ? c.getString(0) : ""; } }
    /**
     * An upsert: CONFLICT_REPLACE overwrites any existing value for the key.
     */
    public void set(String key, String value) { ContentValues v = new ContentValues();
        v.put("k", key); v.put("v", value); getWritableDatabase().insertWithOnConflict("settings", null, v, SQLiteDatabase.CONFLICT_REPLACE); }

    /**
     * Live catalog names come first. Then come names from up to 1000 of the newest non-voided
     * sales, read until the set holds 100; the check runs per sale, so one bill can push the count
     * past 100. The LinkedHashSet drops duplicates and keeps first positions. Names tombstoned in
     * the catalog are left out, while names never in the catalog are allowed from history.
     */
    public List<String> names() { LinkedHashSet<String> list = new LinkedHashSet<>(); JSONObject catalog = catalog();
        for (Iterator<String> i = catalog.keys(); i.hasNext();) { String name = i.next(); if (!catalog.optJSONObject(name).optBoolean("deleted")) list.add(name); } try (Cursor c = getReadableDatabase().rawQuery("SELECT items,name,total FROM sales WHERE NOT EXISTS(SELECT 1 FROM adjustments a WHERE a.sale_id=sales.id AND a.kind='void') ORDER BY ts DESC,rowid DESC LIMIT 1000", null)) { while (c.moveToNext() && list.size() < 100) { JSONArray lines = items(row(c));
            for (int i = 0; i < lines.length(); i++) { String name = lines.optJSONObject(i).optString("name"); if (!name.isEmpty() && (!catalog.has(name) || !catalog.optJSONObject(name).optBoolean("deleted"))) list.add(name); } } } return new ArrayList<>(list); }
    /**
     * Sorts names() by how many non-voided sales contain each one, counting a product at most once
     * per bill. Lines with a code are matched through namesByCode, so a renamed product keeps its
     * count, and lines without a code match by name.
     */
    public List<String> rankedNames() { List<String> names = names(); Map<String, Long> counts = new HashMap<>(); Map<String, String> codesByName = new HashMap<>();
        try {
            // These codes are only used to build the name/code maps and are never written back
            // here.
            ProductCodes codes = new ProductCodes(get("productCodes"));
            for (String name : names) codesByName.put(name, codes.code(name));
        } catch (JSONException error) { throw new IllegalStateException(error); }
        Map<String, String> namesByCode = new HashMap<>();
        for (String name : names) namesByCode.put(ProductCodes.key(codesByName.get(name)), name);
        try (Cursor c = getReadableDatabase().rawQuery("SELECT items,name,total FROM sales WHERE NOT EXISTS(SELECT 1 FROM adjustments a WHERE a.sale_id=sales.id AND a.kind='void') ORDER BY ts DESC,rowid DESC", null)) { while (c.moveToNext()) { Set<String> distinct = new HashSet<>(); JSONArray lines = items(row(c));
            for (int i = 0; i < lines.length(); i++) {
                // A code not in namesByCode gives a null key, and a name outside names() fails
                // containsKey, so both lines are ignored.
                JSONObject line = lines.optJSONObject(i); if (line == null) continue; String code = line.optString("code"); String key = code.isEmpty() ? line.optString("name") : namesByCode.get(ProductCodes.key(code)); if (key != null && codesByName.containsKey(key)) distinct.add(key);
            }
            // Adding each distinct name once per bill means three lines of the same product in one
            // sale add 1, not 3.
            for (String name : distinct) counts.put(name, (counts.containsKey(name) ? counts.get(name) : 0) + 1); } }
        // Descending by count, with absent names counted as 0. The stable sort keeps names() order
        // among ties.
        Collections.sort(names, (left, right) -> Long.compare(counts.containsKey(right) ? counts.get(right) : 0, counts.containsKey(left) ? counts.get(left) : 0)); return names;
    }
    /**
     * Parses the setting on every call, so each caller gets its own object, and changes persist
     * only after set("productCatalog", ...). Malformed JSON becomes an IllegalStateException.
     */
    public JSONObject catalog() { try { return new JSONObject(get("productCatalog").isEmpty() ? "{}" : get("productCatalog")); } catch (JSONException e) { throw new IllegalStateException("ข้อมูลสินค้าไม่ถูกต้อง", e); } }
    /**
     * Trims the name. The result can be a tombstone holding only deleted=true, so callers check
     * that flag.
     */
    public JSONObject product(String name) { return catalog().optJSONObject(name.trim()); }
    /**
     * Calls code() for every name names() returns. The caller decides whether to store the result
     * with json().
     */
    private ProductCodes codesForKnownProducts() throws JSONException { ProductCodes codes = new ProductCodes(get("productCodes")); for (String product : names()) codes.code(product); return codes; }
    /**
     * Stores the refreshed codes inside a transaction. The three lookups below run it first and
     * then read the stored codes again.
     */
    public void ensureProductCodes() throws JSONException { SQLiteDatabase d = getWritableDatabase(); d.beginTransaction(); try { set("productCodes", codesForKnownProducts().json()); d.setTransactionSuccessful(); } finally { d.endTransaction(); } }
    public String productCode(String name) throws JSONException { ensureProductCodes(); return new ProductCodes(get("productCodes")).code(name); }
    public String nextProductCode() throws JSONException { ensureProductCodes(); return new ProductCodes(get("productCodes")).peek(); }
    public String nameForCode(String code) throws JSONException { ensureProductCodes(); return new ProductCodes(get("productCodes")).find(code); }
    public void editProduct(String oldName, String name, long price, Long cost) throws JSONException { editProduct(oldName, name, price, cost, ""); }
    /**
     * Keeps the product's current stock when no stock is given. A new name, or an old name not in
     * the catalog, gets null stock and is not stock-tracked.
     */
    public void editProduct(String oldName, String name, long price, Long cost, String suggestedCode) throws JSONException { JSONObject old = oldName == null ? null : product(oldName); editProduct(oldName, name, price, cost, suggestedCode, old != null && old.has("stock") ? Long.valueOf(old.getLong("stock")) : null, 0); }
    /**
     * addedStock must be 0..MAX and may only be added to a tracked stock. The sum is validated
     * again because two values that each pass can exceed the limit together.
     */
    public void editProduct(String oldName, String name, long price, Long cost, String suggestedCode, Long stock, long addedStock) throws JSONException { StockRules.validate(stock);
        if (addedStock < 0 || addedStock > StockRules.MAX) throw new JSONException("จำนวนรับเข้าต้องเป็นจำนวนเต็มตั้งแต่ 0 ถึง 999999999"); if (stock == null && addedStock > 0) throw new JSONException("ระบุจำนวนสต๊อกคงเหลือก่อนรับเข้า เช่น 0"); Long updated = stock == null ? null : stock + addedStock; StockRules.validate(updated); name = name.trim();
        // The name is checked after trimming: 1 to 120 characters, price 1..999999999, and cost
        // either absent or 0..999999999.
        if (name.isEmpty() || name.length() > 120 || price <= 0 || price > 999999999 || (cost != null && (cost < 0 || cost > 999999999))) throw new JSONException("ตรวจสอบชื่อ ราคา และต้นทุนสินค้า");
        // The duplicate check uses names(), so a new name also may not match a live product or a
        // name seen only in past bills. The new entry replaces the old one completely. It keeps
        // the previous stockId when the old entry was tracked and had one; otherwise it gets a
        // fresh UUID. Null stock drops tracking.
        SQLiteDatabase d = getWritableDatabase(); d.beginTransaction(); try { JSONObject catalog = catalog(); if ((oldName == null || !oldName.equals(name)) && names().contains(name)) throw new JSONException("มีชื่อสินค้านี้แล้ว กรุณาใช้ชื่ออื่น"); ProductCodes codes = codesForKnownProducts(); codes.assign(oldName, name, suggestedCode); JSONObject previous = oldName == null ? null : catalog.optJSONObject(oldName); JSONObject item = new JSONObject(); item.put("price", price); if (cost != null) item.put("cost", cost); if (updated != null) { item.put("stock", updated); item.put("stockId", previous != null && previous.has("stock") && !previous.optString("stockId").isEmpty() ? previous.getString("stockId") : UUID.randomUUID().toString()); } catalog.put(name, item);
            // A rename leaves a tombstone under the old name, so names() and lastPrice stop
            // offering it.
            if (oldName != null && !oldName.equals(name)) { JSONObject tombstone = new JSONObject(); tombstone.put("deleted", true); catalog.put(oldName, tombstone); }
            set("productCatalog", catalog.toString()); set("productCodes", codes.json()); d.setTransactionSuccessful(); } finally { d.endTransaction(); } }
    public JSONArray stockShortages(JSONArray lines) throws JSONException { return StockRules.shortages(catalog(), lines); }
    /**
     * Builds a token from the current shortages. deductStock recomputes it at save time, so short
     * stock is accepted only when that token equals the one the caller passes in.
     */
    public String stockApproval(JSONArray lines) throws JSONException { return StockRules.approval(stockShortages(lines)); }
    /**
     * Runs inside saveSplit's transaction and changes the lines in place. Any incoming stockId is
     * removed first. For each live, tracked product found by trimmed name, it assigns a stockId if
     * missing, subtracts qty, validates the result and stamps that stockId on the line. Untracked
     * lines are left as they are, and the catalog is written once at the end.
     */
    void deductStock(JSONArray lines, String approval) throws JSONException { JSONObject catalog = catalog(); JSONArray shortages = StockRules.shortages(catalog, lines); if (shortages.length() > 0 && !StockRules.approval(shortages).equals(approval)) throw new StockRules.Shortage(); for (int i = 0; i < lines.length(); i++) { JSONObject line = lines.getJSONObject(i); line.remove("stockId"); JSONObject item = catalog.optJSONObject(line.optString("name").trim()); if (item == null || item.optBoolean("deleted") || !item.has("stock")) continue; if (item.optString("stockId").isEmpty()) item.put("stockId", UUID.randomUUID().toString()); long next = item.getLong("stock") - line.getLong("qty"); StockRules.validate(next); item.put("stock", next); line.put("stockId", item.getString("stockId")); } set("productCatalog", catalog.toString()); }
    /**
     * Maps each live, tracked product's stockId to its entry. Each adjusted line's index points
     * into the sale's stored items, whose stockId was stamped at sale time, and qty is added back.
     * Example: the sold line at index 2 has stockId X and the return has qty 1, so X gains 1 even
     * if the product was renamed. Deleted, untracked or re-created products are skipped.
     */
    void returnStock(JSONObject sale, JSONArray lines) throws JSONException { JSONObject catalog = catalog(); JSONArray saleItems = items(sale); Map<String, JSONObject> byStockId = new HashMap<>();
        for (Iterator<String> keys = catalog.keys(); keys.hasNext();) { JSONObject item = catalog.getJSONObject(keys.next()); if (!item.optBoolean("deleted") && item.has("stock") && !item.optString("stockId").isEmpty()) byStockId.put(item.getString("stockId"), item); }
        for (int i = 0; i < lines.length(); i++) { JSONObject line = lines.getJSONObject(i); JSONObject item = byStockId.get(saleItems.getJSONObject(line.getInt("index")).optString("stockId")); if (item != null) { long next = item.getLong("stock") + line.getLong("qty"); StockRules.validate(next); item.put("stock", next); } }
        set("productCatalog", catalog.toString()); }
    /**
     * Removes the code and leaves a tombstone in one transaction. names() skips tombstones, so
     * editProduct will accept the same name again later.
     */
    public void deleteProduct(String name) throws JSONException { SQLiteDatabase d = getWritableDatabase(); d.beginTransaction(); try { ProductCodes codes = codesForKnownProducts(); codes.remove(name); JSONObject catalog = catalog(); JSONObject tombstone = new JSONObject(); tombstone.put("deleted", true); catalog.put(name, tombstone); set("productCatalog", catalog.toString()); set("productCodes", codes.json()); d.setTransactionSuccessful(); } finally { d.endTransaction(); } }
    /**
     * Works on a deep copy made through a JSON round-trip, so the caller's array is not changed.
     * Each line gets its code. Any cost fields sent in are discarded. A live product with a cost
     * gives that cost. A blank-named line gets LitePolicy.estimated from unnamedCostPercent, kept
     * only when it is zero or more and marked estimatedCost with the percent used.
     */
    JSONArray snapshotCosts(JSONArray lines) throws JSONException { ProductCodes codes = codesForKnownProducts(); JSONArray result = new JSONArray(lines.toString()); for (int i = 0; i < result.length(); i++) { JSONObject line = result.getJSONObject(i); line.put("code", codes.code(line.optString("name"))); line.remove("cost"); line.remove("estimatedCost"); line.remove("costPercent"); JSONObject item = product(line.optString("name")); if (item != null && !item.optBoolean("deleted") && item.has("cost")) line.put("cost", item.getLong("cost")); else if (line.optString("name").trim().isEmpty()) { String percent = get("unnamedCostPercent"); long estimated = LitePolicy.estimated(line.getLong("price"), percent); if (estimated >= 0) { line.put("cost", estimated); line.put("estimatedCost", true); line.put("costPercent", percent); } } } set("productCodes", codes.json()); return result; }
    /**
     * Checks a catalog before restore. Names must be non-blank and at most 120 characters, and
     * live items need a price in range. Stock must pass StockRules.parse. Its stockId must be a
     * lowercase UUID and unique across the catalog. Cost, when present, must be 0..999999999.
     * Tombstones skip the price check only.
     */
    static void validateCatalog(String raw) throws JSONException { HashSet<String> stockIds = new HashSet<>(); JSONObject catalog = new JSONObject(raw.isEmpty() ? "{}" : raw);
        for (Iterator<String> i = catalog.keys(); i.hasNext();) { String name = i.next(); JSONObject item = catalog.getJSONObject(name); if (name.trim().isEmpty() || name.length() > 120) throw new JSONException("ชื่อสินค้าไม่ถูกต้อง"); if (!item.optBoolean("deleted") && (item.getLong("price") <= 0 || item.getLong("price") > 999999999)) throw new JSONException("ราคาสินค้าไม่ถูกต้อง"); if (item.has("stock")) { if (StockRules.parse(item.get("stock").toString()) == null) throw new JSONException("จำนวนสต๊อกไม่ถูกต้อง"); if (!item.optString("stockId").matches("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}") || !stockIds.add(item.optString("stockId"))) throw new JSONException("ข้อมูลรหัสสต๊อกไม่ถูกต้อง"); } if (item.has("cost") && (item.getLong("cost") < 0 || item.getLong("cost") > 999999999)) throw new JSONException("ต้นทุนสินค้าไม่ถูกต้อง"); } }

    /**
     * Returns the sale with its adjustments attached, or null when the id is absent.
     */
    public JSONObject sale(String id) { try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM sales WHERE id=?",
        new String[]{id})) { return c.moveToFirst() ? withHistory(row(c)) : null; } }

    /**
     * Keys come from column names, including aliases such as effective_ts and kind. Integer
     * columns become longs and all others become strings.
     */
    static JSONObject row(Cursor c) { JSONObject o = new JSONObject(); try { for (int i = 0; i < c.getColumnCount(); i++)
        o.put(c.getColumnName(i), c.getType(i) == Cursor.FIELD_TYPE_INTEGER
            ? c.getLong(i) : c.getString(i)); } catch (JSONException e) { throw new RuntimeException(e); } return o; }

    /**
     * Pages newest first. id DESC breaks equal timestamps so the order stays fixed across pages.
     */
    public List<JSONObject> sales(long start, long end, int limit, int offset) {
        List<JSONObject> r = new ArrayList<>(); try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT * FROM sales WHERE ts>=? AND ts<? ORDER BY ts DESC,id DESC LIMIT ? OFFSET ?",
                new String[]{"" + start, "" + end, "" + limit, "" + offset}))
        {
            while (c.moveToNext()) r.add(withHistory(row(c))); } return r;
    }

    /**
     * Slots: 0 bill count minus voids, 1 net total, 2 net cash, 3 net transfer, 4 gross sales
     * before adjustments, 5 returned amount, 6 voided amount, 7 return count, 8 net other.
     * Example: sales of 1000 and 500 with a 200 return and a void of the 500 bill gives 1, 800,
     * 1500 gross, 200, 500 and 1 return.
     */
    public long[] summary(long start, long end) { long[] r = new long[9]; String[] p = {"" + start, "" + end};
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*),COALESCE(SUM(total),0),COALESCE(SUM(cash),0),COALESCE(SUM(transfer),0),COALESCE(SUM(other),0) FROM sales WHERE ts>=? AND ts<?", p))
        { c.moveToFirst(); for (int i = 0; i < 4; i++) r[i] = c.getLong(i); r[4] = r[1]; r[8] = c.getLong(4); }
        // Adjustments are grouped by kind and taken off the net slots. Voids carry their sale's
        // time, so subtracting the void count matches the sales counted in this same period.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT kind,COUNT(*),COALESCE(SUM(total),0),COALESCE(SUM(cash),0),COALESCE(SUM(transfer),0),COALESCE(SUM(other),0) FROM adjustments WHERE effective_ts>=? AND effective_ts<? GROUP BY kind", p))
        { while (c.moveToNext()) { long amount = c.getLong(2); r[1] -= amount; r[2] -= c.getLong(3); r[3] -= c.getLong(4); r[8] -= c.getLong(5); if (c.getString(0).equals("return")) { r[5] += amount; r[7] += c.getLong(1); } else { r[6] += amount; r[0] -= c.getLong(1); } } } return r; }

    /**
     * Money.payment decides the applied amounts for the mode. Received counts only when applied
     * cash is positive, applied[1] becomes the transfer, and other is 0.
     */
    public String save(String id, String name, long total, String mode, long received, long mixedCash, JSONArray items) { long[] applied = Money.payment(total, mode, received, mixedCash);
        return saveSplit(id, name, total, mode, applied[0] > 0 ? received : 0, applied[1], 0, items); }
    public String saveSplit(String id, String name, long total, String mode, long received, long transfer, long other, JSONArray items) { return saveSplit(id, name, total, mode, received, transfer, other, items, ""); }
    /**
     * The total must equal the sum of the lines. Validation messages are rethrown as
     * IllegalArgumentException.
     */
    public String saveSplit(String id, String name, long total, String mode, long received, long transfer, long other, JSONArray items, String stockApproval) { try { if (itemTotal(items) != total) throw new IllegalArgumentException("ยอดรวมไม่ตรงกับรายการ"); }
    catch (JSONException error) { throw new IllegalArgumentException(error.getMessage()); }
        // The payment split is checked before any transaction opens.
        PaymentAmounts amounts = PaymentAmounts.calculate(total, received, transfer, other); amounts.requireComplete(); SQLiteDatabase d = getWritableDatabase(); d.beginTransaction();
        // Idempotent by sale id: an existing sale commits and returns at once. The trial limit is
        // checked inside the transaction with the same count that is stored afterward.
        try { if (sale(id) != null) { d.setTransactionSuccessful(); return id; } long used = trialUsed(); if (trialLimited && used >= TRIAL_BILLS) throw new IllegalStateException("ทดลองครบ 30 บิลแล้ว กรุณาใส่ License เพื่อขายต่อ"); ContentValues v = new ContentValues(); v.put("id", id);
            // One timestamp feeds both ts and the bill number. snapshotCosts runs before
            // deductStock, because deductStock stamps stockIds onto that copy, which is then
            // stored. The sale keeps a logo reference instead of the image.
            v.put("ts", System.currentTimeMillis()); v.put("name", name.trim()); items = snapshotCosts(items); deductStock(items, stockApproval); v.put("items", items.toString()); v.put("number", nextNumber(d, v.getAsLong("ts"))); v.put("logo", saveLogo(get("logo"))); v.put("total", total); v.put("cash", amounts.cash); v.put("transfer", amounts.transfer); v.put("other", amounts.other); v.put("received", received);
            // The channel label follows the qrMode setting when any transfer is present. Shop
            // details are copied onto the bill so receipts keep them as they were at sale time.
            // After the insert, the trial counter goes up and draft keys are cleared.
            v.put("mode", mode); v.put("channel", amounts.transfer > 0 ? (get("qrMode").equals("merchant") ? "QR ร้านค้า / แม่มณี" : "พร้อมเพย์") : ""); for (String k : new String[]{"shop", "owner", "phone", "address", "tax"}) v.put(k, get(k)); d.insertOrThrow("sales", null, v);
            set("trialBillsUsed", String.valueOf(used + 1)); for (String k : new String[]{"draftAutoPrice", "draftCart", "draftName", "draftPrice", "draftId", "draftMode", "draftReceived", "draftCash", "draftTransfer", "draftOther"}) set(k, ""); set("lastReceipt", id);
            // endTransaction rolls back everything above, stock and counters included, unless
            // setTransactionSuccessful was reached.
            d.setTransactionSuccessful(); } catch (JSONException error) { throw new IllegalArgumentException(error.getMessage(), error); } finally { d.endTransaction(); } return id; }

    /**
     * Uses a write transaction because the snapshot first stores refreshed product codes, and the
     * reads then see that state.
     */
    public JSONObject backup() throws JSONException { SQLiteDatabase d = getWritableDatabase(); d.beginTransaction(); try { JSONObject snapshot = backupSnapshot(); d.setTransactionSuccessful(); return snapshot; } finally { d.endTransaction(); } }
    /**
     * Settings keys starting with draft, edit:, album or peer: are left out. Sales are ordered by
     * time, adjustments by insertion, and logos are keyed by their hash reference.
     */
    private JSONObject backupSnapshot() throws JSONException { set("productCodes", codesForKnownProducts().json()); JSONObject r = new JSONObject(); r.put("format", "EvraTixLine"); r.put("schema", 7); JSONObject settings = new JSONObject(); try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM settings WHERE k NOT LIKE 'draft%' AND k NOT LIKE 'edit:%'", null)) { while (c.moveToNext()) if (!c.getString(0).startsWith("album") && !c.getString(0).startsWith("peer:")) settings.put(c.getString(0), c.getString(1)); } r.put("settings", settings); JSONArray sales = new JSONArray(); try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM sales ORDER BY ts", null)) { while (c.moveToNext()) sales.put(row(c)); } r.put("sales", sales); JSONObject logos = new JSONObject(); try (Cursor c = getReadableDatabase().rawQuery("SELECT k,v FROM receipt_logos", null)) { while (c.moveToNext()) logos.put(c.getString(0), c.getString(1)); } r.put("logos", logos); JSONArray adjustments = new JSONArray(); try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM adjustments ORDER BY rowid", null)) { while (c.moveToNext()) adjustments.put(row(c)); } r.put("adjustments", adjustments); return r; }

    /**
     * Accepts the EvraTixLine format, schema 1 to 7. Every check below runs before any delete, so
     * a rejected file leaves current data untouched.
     */
    public void restore(JSONObject backup) throws JSONException { if (!backup.optString("format").equals("EvraTixLine") || backup.optInt("schema") < 1 || backup.optInt("schema") > 7) throw new JSONException("ไฟล์สำรองไม่ตรงกับแอป");
        JSONArray sales = backup.getJSONArray("sales"); JSONObject settings = backup.getJSONObject("settings"); validateCatalog(settings.optString("productCatalog"));
        // Their results are discarded; parsing here, before the wipe, raises any exception they
        // throw. Logos are limited to 400000 characters.
        new ProductCodes(settings.optString("productCodes")); LitePolicy.rate(settings.optString("unnamedCostPercent")); JSONObject logos = backup.optJSONObject("logos") == null ? new JSONObject() : backup.optJSONObject("logos"); if (settings.optString("logo").length() > 400000) throw new JSONException("โลโก้ใหญ่เกินไป");
        // Logo keys must be sha256: followed by 64 lowercase hex digits.
        for (Iterator<String> keys = logos.keys(); keys.hasNext();) { String key = keys.next(); if (!key.matches("sha256:[a-f0-9]{64}") || logos.getString(key).length() > 400000) throw new JSONException("โลโก้ไม่ถูกต้อง"); }
        HashSet<String> numbers = new HashSet<>(); Map<String, JSONObject> backupSales = new HashMap<>();
        // For each sale: a unique id of the required shape, cash+transfer+other equal to the
        // total, received at least cash, lines summing to the total, a well-formed and unique
        // number, and any logo reference present. Copies drop the exported adjustments so history
        // isn't counted twice. Example: total 1000 with cash 600 and transfer 400 passes, but
        // received 500 fails.
        for (int i = 0; i < sales.length(); i++) { JSONObject s = sales.getJSONObject(i); if (backupSales.put(s.getString("id"), new JSONObject(s.toString())) != null) throw new JSONException("รหัสบิลซ้ำ"); backupSales.get(s.getString("id")).remove("adjustments"); if (!s.getString("id").matches("[a-f0-9-]{36}") || s.getLong("ts") < 0) throw new JSONException("ข้อมูลบิลไม่ถูกต้อง"); long total = s.getLong("total"), cash = s.getLong("cash"), transfer = s.getLong("transfer"), received = s.getLong("received"), other = s.optLong("other"); if (total <= 0 || total > 999999999 || cash < 0 || transfer < 0 || other < 0 || cash + transfer + other != total || received < cash || received > 999999999) throw new JSONException("ยอดเงินในไฟล์ไม่ถูกต้อง"); if (itemTotal(items(s)) != total) throw new JSONException("ยอดสินค้าไม่ตรงกับบิล"); String number = s.optString("number"); if (!number.isEmpty() && (!number.matches("NPL-[0-9]{8}-[0-9]{3,}") || !numbers.add(number))) throw new JSONException("เลขบิลไม่ถูกต้องหรือซ้ำ"); if (s.optString("logo").startsWith("sha256:") && !logos.has(s.optString("logo"))) throw new JSONException("โลโก้ของบิลไม่ครบ"); if (s.optString("logo").length() > 400000) throw new JSONException("โลโก้ใหญ่เกินไป"); for (String k : new String[]{"name", "mode", "channel", "shop", "owner", "phone", "address", "tax"}) if (s.getString(k).length() > 2000) throw new JSONException("ข้อมูลยาวเกินไป"); }
        // Each adjustment must point at a sale in the file. It is appended to that sale's copy and
        // Adjustments.remaining runs after every addition, so each check sees the history so far.
        // Transfer refunds need one of the two QR labels.
        JSONArray adjustments = backup.optJSONArray("adjustments") == null ? new JSONArray() : backup.optJSONArray("adjustments"); HashSet<String> adjustmentIds = new HashSet<>(); for (int i = 0; i < adjustments.length(); i++) { JSONObject a = adjustments.getJSONObject(i); if (!a.getString("id").matches("[a-f0-9-]{36}") || !adjustmentIds.add(a.getString("id")) || a.getLong("ts") < 0 || a.getLong("effective_ts") < 0 || a.getString("reason").length() > 250) throw new JSONException("ข้อมูลคืน/ยกเลิกบิลไม่ถูกต้อง"); JSONObject sale = backupSales.get(a.getString("sale_id")); if (sale == null) throw new JSONException("ไม่พบบิลของรายการคืน"); JSONArray existing = sale.optJSONArray("adjustments"); if (existing == null) { existing = new JSONArray(); sale.put("adjustments", existing); } existing.put(a); Adjustments.remaining(sale); if (a.getLong("transfer") > 0 && !Arrays.asList("พร้อมเพย์", "QR ร้านค้า / แม่มณี").contains(a.getString("channel"))) throw new JSONException("ช่องทางคืนเงินไม่ถูกต้อง"); }
        // Trial usage is read before the wipe so the restore cannot lower it. All four tables are
        // cleared inside the transaction.
        SQLiteDatabase d = getWritableDatabase(); d.beginTransaction(); try { long used = trialUsed(); d.delete("adjustments", null, null); d.delete("sales", null, null); d.delete("settings", null, null); d.delete("receipt_logos", null, null); for (Iterator<String> keys = logos.keys(); keys.hasNext();) { String key = keys.next(); ContentValues v = new ContentValues(); v.put("k", key); v.put("v", logos.getString(key)); d.insertOrThrow("receipt_logos", null, v); }
            // Only these settings keys are restored, so drafts and other keys are not carried
            // over.
            for (String k : new String[]{"shop", "owner", "phone", "address", "tax", "promptpay", "qrMode", "qrRaw", "logo", "productCatalog", "productCodes", "unnamedCostPercent", "shopSetupDone"}) set(k, settings.optString(k));
            // A sale without a number gets one from nextNumber, which reads rows already inserted
            // in this loop. Inline logos are hashed into receipt_logos.
            for (int i = 0; i < sales.length(); i++) { JSONObject s = sales.getJSONObject(i); ContentValues v = new ContentValues(); for (String k : new String[]{"id", "name", "mode", "channel", "shop", "owner", "phone", "address", "tax"}) v.put(k, s.getString(k)); for (String k : new String[]{"ts", "total", "cash", "transfer", "received"}) v.put(k, s.getLong(k)); v.put("other", s.optLong("other")); v.put("items", items(s).toString()); v.put("number", s.optString("number").isEmpty() ? nextNumber(d, s.getLong("ts")) : s.optString("number")); v.put("logo", s.optString("logo").startsWith("sha256:") ? s.optString("logo") : saveLogo(s.optString("logo"))); d.insertOrThrow("sales", null, v); }
            // A second void for one sale fails the unique index here and rolls the whole restore
            // back. After the loop, trialBillsUsed is set to the largest of earlier usage, the
            // file's counter (at least 0) and the number of restored sales.
            for (int i = 0; i < adjustments.length(); i++) { JSONObject a = adjustments.getJSONObject(i); ContentValues v = new ContentValues(); for (String k : new String[]{"id", "sale_id", "kind", "items", "channel", "reason"}) v.put(k, a.getString(k)); for (String k : new String[]{"ts", "effective_ts", "total", "cash", "transfer"}) v.put(k, a.getLong(k)); v.put("other", a.optLong("other")); d.insertOrThrow("adjustments", null, v); }
            set("trialBillsUsed", String.valueOf(Math.max(used, Math.max(Math.max(0, settings.optLong("trialBillsUsed", 0)), sales.length())))); d.setTransactionSuccessful(); } finally { d.endTransaction(); } } }
