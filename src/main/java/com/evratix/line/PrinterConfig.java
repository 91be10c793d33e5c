/*
 * Loads and saves thermal printer settings in the "thermal_printer" preferences. General choices
 * sit under fixed keys, while a per-printer profile stores the feed adjustment keyed by address
 * and paper width, and the cut flag keyed by address alone. load fills address and paper first,
 * then calls profile, whose keys depend on them; save checks the ranges before writing everything.
 */
package com.evratix.line;

import android.content.Context;
import android.content.SharedPreferences;

final class PrinterConfig {
    String address = "";
    int paper = 58, adjust = 0;
    boolean cut = false, automatic = false, drawer = false;
    static PrinterConfig load(Context c) {
        SharedPreferences s = c.getSharedPreferences("thermal_printer", 0);
        PrinterConfig config = new PrinterConfig();
        config.address = s.getString("address", "");
        config.paper = s.getInt("paper", 58);
        config.automatic = s.getBoolean("automatic", false);
        config.drawer = s.getBoolean("drawer", false);
        config.profile(c);
        return config;
    }
    /**
     * Prefix for width-specific settings: for example, address "AA" with 80 mm paper gives
     * "AA:80:", so the adjustment is stored under "AA:80:adjust".
     */
    String key() { return address + ":" + paper + ":"; }
    void profile(Context c) {
        SharedPreferences s = c.getSharedPreferences("thermal_printer", 0);
        adjust = s.getInt(key() + "adjust", 0); cut = s.getBoolean(address + ":cut", false);
    }
    void save(Context c) {
        if (paper != 58 && paper != 80) throw new IllegalArgumentException("เลือกขนาดกระดาษ");
        if (adjust < -50 || adjust > 50) throw new IllegalArgumentException("ปรับระยะได้ −50 ถึง 50 มม.");
        c.getSharedPreferences("thermal_printer", 0).edit()
            .putString("address", address).putInt("paper", paper)
            .putBoolean("automatic", automatic).putBoolean("drawer", drawer)
            .putInt(key() + "adjust", adjust).putBoolean(address + ":cut", cut).apply();
    }
    int pixels() { return paper == 80 ? 576 : 384; }
    int tail() { return EscPos.tailMm(paper, adjust); }
}
