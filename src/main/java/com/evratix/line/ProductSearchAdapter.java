/*
 * A dropdown adapter for product search that keeps a fixed copy of the product names and a
 * filtered view of them, matching the typed text against each name or its code without regard to
 * case. Rows show price and code from the caller's maps, which are held by reference; a tap or
 * long press passes the name to the hosting MainActivity to choose or edit that product.
 */
package com.evratix.line;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

final class ProductSearchAdapter extends ArrayAdapter<String> {
    final java.util.List<String> all; java.util.List<String> visible;
    final java.util.Map<String, String> codes; final java.util.Map<String, Long> prices;
    ProductSearchAdapter(Context c, java.util.List<String> items, java.util.Map<String, String> codes, java.util.Map<String, Long> prices) {
        super(c, android.R.layout.simple_dropdown_item_1line);
        all = new java.util.ArrayList<>(items); visible = new java.util.ArrayList<>(items);
        this.codes = codes; this.prices = prices;
    }
    /**
     * Counts and items come from visible rather than ArrayAdapter's own list, which stays empty
     * because the super constructor receives no items.
     */
    @Override public int getCount() { return visible.size(); }
    @Override public String getItem(int position) { return visible.get(position); }
    @Override public View getView(int position, View view, android.view.ViewGroup parent) {
        TextView row = (TextView) super.getView(position, view, parent); String item = getItem(position);
        row.setSingleLine(false);
        // Every shown name needs an entry in both codes and prices; a price of zero or less shows
        // the not-yet-priced text instead.
        row.setText(item + " · " + (prices.get(item) > 0 ? Money.format(prices.get(item)) + " บาท" : "ยังไม่ระบุราคา")
            + "\n" + codes.get(item));
        row.setTextSize(16); row.setPadding(16, 12, 16, 12);
        row.setOnClickListener(v -> { if (getContext() instanceof MainActivity) ((MainActivity) getContext()).chooseSearchProduct(item); });
        row.setOnLongClickListener(v -> {
            if (getContext() instanceof MainActivity) {
                ((MainActivity) getContext()).editProduct(item);
                return true;
            }
            return false;
        });
        return row;
    }
    @Override public Filter getFilter() {
        return new Filter() {
            @Override public CharSequence convertResultToString(Object value) { return (String) value; }
            @Override protected FilterResults performFiltering(CharSequence text) {
                // An empty or null keyword matches every item, since every string contains the
                // empty string.
                String keyword = text == null ? "" : text.toString().trim().toLowerCase(java.util.Locale.ROOT);
                java.util.List<String> matches = new java.util.ArrayList<>();
                for (String item : all) if (item.toLowerCase(java.util.Locale.ROOT).contains(keyword)
                    || codes.get(item).toLowerCase(java.util.Locale.ROOT).contains(keyword)) matches.add(item);
                FilterResults result = new FilterResults(); result.values = matches; result.count = matches.size();
                return result;
            }
            @Override protected void publishResults(CharSequence text, FilterResults result) {
                visible = (java.util.List<String>) result.values; notifyDataSetChanged();
            }
        };
    }
}
