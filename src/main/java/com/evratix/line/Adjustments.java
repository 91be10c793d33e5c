/*
 * Replays a bill's adjustment history (returns and at most one closing void) against its original
 * item list to work out how many of each line are still held. Any quantity, price, name, cost or
 * payment total that disagrees with the bill is rejected. remaining does the replay, and balance
 * prices what it leaves. status turns the outcome into a display label. selected builds the item
 * lines for a new return or void from what remaining leaves. history gives an empty array when the
 * bill has none, so the other methods need no null check.
 */
package com.evratix.line;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Adjustments {
  public static JSONArray history(JSONObject bill) {
    JSONArray adjustments = bill.optJSONArray("adjustments");
    return adjustments == null ? new JSONArray() : adjustments;
  }
  /**
   * Starts from each item's qty and subtracts each adjustment's quantities in history order, so
   * the result is index-aligned with Store.items; e.g. qty [3, 2] with a return of 1 at index 0
   * and then 2 at index 1 gives [2, 0].
   */
  public static int[] remaining(JSONObject bill) throws JSONException {
    JSONArray source = Store.items(bill);
    int[] left = new int[source.length()];
    for (int i = 0; i < left.length; i++) left[i] = source.getJSONObject(i).getInt("qty");
    boolean voided = false;
    JSONArray history = history(bill);
    for (int h = 0; h < history.length(); h++) {
      JSONObject adjustment = history.getJSONObject(h);
      // Checked at the start of the next adjustment, so a void may only be the last entry.
      if (voided) throw new JSONException("มีรายการหลังยกเลิกบิล");
      // The items field holds a JSON string, not a nested array, so it is parsed here.
      JSONArray returned = new JSONArray(adjustment.getString("items"));
      // seen is fresh for each adjustment: one adjustment may name an index once, but later
      // adjustments may return more of it.
      boolean[] seen = new boolean[left.length];
      long expected = 0L;
      for (int i = 0; i < returned.length(); i++) {
        JSONObject item = returned.getJSONObject(i);
        int index = item.getInt("index");
        int quantity = item.getInt("qty");
        // quantity is compared with what earlier adjustments left, so the returns together can
        // never exceed the original qty.
        if (index < 0 || index >= left.length || seen[index] || quantity <= 0 || quantity > left[index])
          throw new JSONException("จำนวนคืนหรือยกเลิกไม่ถูกต้อง");
        JSONObject original = source.getJSONObject(index);
        if (item.getLong("price") != original.getLong("price") ||
            !item.getString("name").equals(original.getString("name")))
          throw new JSONException("ราคาคืนไม่ตรงกับบิลเดิม");
        // cost must be present on both or absent on both, and equal when present.
        if (item.has("cost") != original.has("cost") ||
            (item.has("cost") && item.getLong("cost") != original.getLong("cost")))
          throw new JSONException("ต้นทุนคืนไม่ตรงกับบิลเดิม");
        seen[index] = true;
        left[index] -= quantity;
        // e.g. 2 units at price 50 and 1 at 30 give 130, which total must equal and cash +
        // transfer + other must add up to; a missing other counts as 0.
        expected += quantity * item.getLong("price");
      }
      if (expected <= 0 || expected != adjustment.getLong("total") ||
          adjustment.getLong("cash") < 0 || adjustment.getLong("transfer") < 0 ||
          adjustment.optLong("other") < 0 ||
          adjustment.getLong("cash") + adjustment.getLong("transfer") + adjustment.optLong("other") != expected)
        throw new JSONException("ยอดปรับปรุงบิลไม่ถูกต้อง");
      String kind = adjustment.getString("kind");
      // A void must clear every remaining quantity and carry the bill's own ts as effective_ts; a
      // return must have effective_ts equal to its own ts; any other kind fails.
      if (kind.equals("void")) {
        for (int stock : left) if (stock != 0) throw new JSONException("ยกเลิกบิลต้องตัดยอดคงเหลือทั้งหมด");
        if (adjustment.getLong("effective_ts") != bill.getLong("ts"))
          throw new JSONException("วันที่ยกเลิกไม่ตรงบิล");
        voided = true;
      } else if (!kind.equals("return") ||
          adjustment.getLong("effective_ts") != adjustment.getLong("ts")) {
        throw new JSONException("ประเภทรายการไม่ถูกต้อง");
      }
    }
    return left;
  }
  /**
   * Only scans kinds without validating, which is why status calls remaining after it.
   */
  public static boolean voided(JSONObject bill) {
    JSONArray history = history(bill);
    for (int h = 0; h < history.length(); h++) if (history.optJSONObject(h).optString("kind").equals("void")) return true;
    return false;
  }
  /**
   * e.g. left [2, 0] with prices [50, 30] gives 100.
   */
  public static long balance(JSONObject bill) throws JSONException {
    int[] left = remaining(bill);
    JSONArray source = Store.items(bill);
    long total = 0;
    for (int i = 0; i < left.length; i++) total += left[i] * source.getJSONObject(i).getLong("price");
    return total;
  }
  public static String status(JSONObject bill) {
    try {
      if (voided(bill)) { remaining(bill); return "ยกเลิกแล้ว"; }
      if (history(bill).length() == 0) return "ชำระแล้ว";
      return balance(bill) == 0 ? "คืนทั้งหมด" : "คืนบางส่วน";
    } catch (Exception unused) { return "ตรวจสอบข้อมูลบิล"; }
  }
  /**
   * With voidAll every remaining quantity is taken; otherwise requested needs one entry per item,
   * each from 0 to what is left. Zero entries are skipped and an all-zero request throws. Lines
   * carry index, name and price in the shape remaining later checks.
   */
  public static JSONArray selected(JSONObject bill, int[] requested, boolean voidAll) throws JSONException {
    if (voided(bill)) throw new JSONException("บิลนี้ยกเลิกแล้ว");
    JSONArray source = Store.items(bill), selected = new JSONArray();
    int[] left = remaining(bill);
    if (!voidAll && (requested == null || requested.length != left.length)) throw new JSONException("รายการสินค้าไม่ครบ");
    for (int i = 0; i < left.length; i++) {
      int quantity = voidAll ? left[i] : requested[i];
      if (quantity < 0 || quantity > left[i]) throw new JSONException("คืนเกินจำนวนคงเหลือ");
      if (quantity == 0) continue;
      JSONObject item = source.getJSONObject(i), line = new JSONObject();
      line.put("index", i);
      line.put("name", item.getString("name"));
      line.put("price", item.getLong("price"));
      line.put("qty", quantity);
      if (item.has("code")) line.put("code", item.getString("code"));
      if (item.has("cost")) line.put("cost", item.getLong("cost"));
      if (item.optBoolean("estimatedCost")) {
        line.put("estimatedCost", true);
        line.put("costPercent", item.optString("costPercent"));
      }
      selected.put(line);
    }
    if (selected.length() == 0) throw new JSONException("เลือกรายการและจำนวนที่ต้องการคืน");
    return selected;
  }
  /**
   * Sums price times qty over the lines, the figure remaining expects as the adjustment total.
   */
  public static long amount(JSONArray items) throws JSONException {
    long total = 0;
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.getJSONObject(i);
      total += item.getLong("price") * item.getInt("qty");
    }
    return total;
  }
}
