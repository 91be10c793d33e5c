/*
 * Keeps a cash amount as a money string and records every earlier value on a stack, so undo steps
 * back one change at a time. Edits made outside the class are adopted through sync and discard the
 * history. The JSON snapshot can be passed to restore to rebuild both the value and the stack.
 */
package com.evratix.line;

import java.util.ArrayDeque;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Bounded cash amount entry with undo history. */
public final class CashEntry {
    private String value = "";
    private final ArrayDeque<String> history = new ArrayDeque<>();

    /** Adopts an externally edited value and drops the undo history when it differs. */
    public void sync(String field) {
        if (!field.equals(value)) {
            value = field;
            history.clear();
        }
    }

    /**
     * Accepts 0 to 999,999,999, which matches the 9,999,999.99 in the message, so amounts are in
     * hundredths. An amount that formats to the current value adds no undo step.
     */
    private String set(long amount) {
        if (amount < 0 || amount > 999_999_999L)
            throw new IllegalArgumentException("ยอดรับเงินเกิน 9,999,999.99 บาท");
        String next = Money.raw(amount);
        if (!next.equals(value)) {
            history.push(value);
            value = next;
        }
        return value;
    }

    public String add(long amount) {
        if (amount <= 0 || amount > 999_999_999L) throw new IllegalArgumentException("");
        // An empty value counts as zero, so add(500) on a fresh entry calls set(500). Both
        // operands are at most 999,999,999, so the sum cannot overflow a long, and set rejects
        // anything over the limit.
        return set((value.isEmpty() ? 0 : Money.parse(value)) + amount);
    }

    public String exact(long amount) { return set(amount); }

    public String clear() {
        value = "";
        history.clear();
        return value;
    }

    public String undo() {
        if (!history.isEmpty()) value = history.pop();
        return value;
    }

    /** Serializes the current amount and its undo history. */
    public String snapshot() {
        try {
            // ArrayDeque iterates from the head, so the newest entry comes first. restore appends
            // in that same order, so pop still returns the newest entry.
            return new JSONObject().put("value", value).put("history", new JSONArray(history)).toString();
        } catch (JSONException ignored) {
            return "";
        }
    }

    public void restore(String saved) {
        clear();
        if (saved.isEmpty()) return;
        try {
            JSONObject state = new JSONObject(saved);
            // The current value is taken as stored and not parsed.
            value = state.getString("value");
            JSONArray previous = state.getJSONArray("history");
            for (int i = 0; i < previous.length(); i++) {
                String entry = previous.getString(i);
                // Money.parse is called only to validate an entry; if it throws, the catch clears
                // everything. Empty entries are allowed because the first change pushes the
                // initial empty value.
                if (!entry.isEmpty()) Money.parse(entry);
                history.addLast(entry);
            }
        } catch (Exception ignored) {
            clear();
        }
    }
}
