/*
 * Aggregates sale records into report totals. Each record signs its amounts by kind: "sale" adds
 * and any other kind subtracts. Its item lines feed the cost, profit and per-product totals. The
 * label and note methods read the flags left by that pass, and best ranks the products.
 */
package com.evratix.line;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReportData {
  public final Map<String, long[]> products = new HashMap<>();
  public long gross, cancelled, returned, net, cash, merchant, promptpay, other, unknown, profit, cost,
      missingCostLines;
  public boolean hasEstimatedCost;

  public ReportData(List<JSONObject> saleRecords) {
    for (JSONObject sale : saleRecords) {
      String kind = sale.optString("kind");
      // gross, cancelled and returned keep positive totals while net takes the signed one; a 500
      // sale followed by a 500 void gives gross 500, cancelled 500, net 0.
      long sign = kind.equals("sale") ? 1 : -1, total = sale.optLong("total");
      net += sign * total;
      if (sign == 1) gross += total;
      else if (kind.equals("void")) cancelled += total;
      else returned += total;
      cash += sale.optLong("cash") * sign;
      other += sale.optLong("other") * sign;
      if (sale.optString("channel").contains("แม่มณี")) merchant += sale.optLong("transfer") * sign;
      else promptpay += sale.optLong("transfer") * sign;
      JSONArray items = Store.items(sale);
      for (int j = 0; j < items.length(); j++) {
        JSONObject item = items.optJSONObject(j);
        // Quantity carries the sign, so returned or voided lines lower sales, cost and profit; a
        // line without cost stays out of profit and is counted in missingCostLines.
        long quantity = item.optLong("qty") * sign, sales = item.optLong("price") * quantity;
        if (item.has("cost") && !item.isNull("cost")) {
          if (item.optBoolean("estimatedCost")) hasEstimatedCost = true;
          long lineCost = item.optLong("cost") * quantity;
          cost += lineCost;
          profit += sales - lineCost;
        } else missingCostLines++;
        String name = item.optString("name").trim();
        if (name.isEmpty()) unknown += sales;
        else {
          long[] totals = products.get(name);
          // Each entry holds {sales, quantity} summed across all records for that trimmed name.
          if (totals == null) products.put(name, totals = new long[2]);
          totals[0] += sales;
          totals[1] += quantity;
        }
      }
    }
  }

  public String profitLabel() { return missingCostLines > 0 ? "กำไรขั้นต้น (เฉพาะที่ระบุต้นทุน)" : "กำไรขั้นต้น"; }

  public String costNote() {
    String detail = hasEstimatedCost ? "รวมต้นทุนประมาณการของรายการไม่ระบุสินค้า · " : "";
    detail += missingCostLines > 0 ? "กำไรยังไม่ครบ: มีรายการไม่ระบุต้นทุนในช่วงนี้ · ไม่รวมค่าใช้จ่ายอื่น"
        : "กำไรขั้นต้นยังไม่หักค่าเช่า ค่าแรง และค่าใช้จ่ายอื่น";
    return detail;
  }

  public List<Map.Entry<String, long[]>> best() {
    List<Map.Entry<String, long[]>> list = new ArrayList<>();
    // Products whose signed sales net to zero or less are dropped; the rest sort by sales
    // descending, with ties by name.
    for (Map.Entry<String, long[]> entry : products.entrySet()) if (entry.getValue()[0] > 0) list.add(entry);
    Collections.sort(list, (a, b) -> {
      int order = Long.compare(b.getValue()[0], a.getValue()[0]);
      return order == 0 ? a.getKey().compareTo(b.getKey()) : order;
    });
    return list;
  }
}
