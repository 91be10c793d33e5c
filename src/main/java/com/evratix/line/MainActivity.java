package com.evratix.line;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** The sell screen (jobs 1–10) and the back office (jobs 11–18), built in code. */
public class MainActivity extends Activity {
    static final int SCAN_CART = 1, SCAN_CODE = 2, SCAN_QR = 3, PICK_LOGO = 4, PICK_QR = 5, PICK_BACKUP = 6, PICK_SLIP = 7;
    static final String[] CHANNELS = {"เงินสด", "พร้อมเพย์", "QR ร้านค้า / แม่มณี", "อื่น ๆ / ออนไลน์"};
    static final int TEXT = InputType.TYPE_CLASS_TEXT, DECIMAL = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, NUMBER = InputType.TYPE_CLASS_NUMBER;
    interface Job { void run() throws Exception; }

    Store store;
    BluetoothPrinter printer;
    JSONArray cart = new JSONArray();
    final CashEntry cash = new CashEntry();
    final HardwareBarcode scanner = new HardwareBarcode();
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable scannerIdle = () -> { String code = scanner.idle(); if (!code.isEmpty()) barcode(code); };
    LinearLayout body, sections;
    Runnable back;
    boolean selling, backedUp;
    final Map<String, ProductButton> productButtons = new LinkedHashMap<>();
    AutoCompleteTextView search;
    LinearLayout cartBox;
    TextView status, totalLabel, paymentLabel;
    ImageView qr;
    EditText name, price, received, transfer, other, codeField;
    Intent pendingScan;
    int pendingRequest, historyOffset;
    long historyDay;
    JSONObject slipSale;
    String slipType;
    PlayBilling billing;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        store = new Store(this);
        printer = BluetoothPrinter.get(this);
        sell();
        // The day's backup runs off the UI thread; the reminder is shown once it is done.
        AutoBackup.launch(this, () -> runOnUiThread(() -> { backedUp = true; if (selling && !isDestroyed()) status(); }));
    }

    @Override protected void onDestroy() {
        if (billing != null) billing.close();
        store.close();
        super.onDestroy();
    }

    @Override public void onBackPressed() { if (back != null) back.run(); else super.onBackPressed(); }

    // ---- building blocks, in PrinterActivity's style ----

    int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    GradientDrawable box(int fill) {
        GradientDrawable g = new GradientDrawable(); g.setColor(fill); g.setCornerRadius(dp(16)); g.setStroke(dp(1), 0xFFD7E5F2); return g;
    }

    /** Adds a view to the current body: a full-width line, or an equal share of a row. */
    <T extends View> T add(T view) {
        LinearLayout.LayoutParams p = body.getOrientation() == LinearLayout.HORIZONTAL ? new LinearLayout.LayoutParams(0, -2, 1) : new LinearLayout.LayoutParams(-1, -2);
        p.setMargins(dp(2), dp(3), dp(2), dp(3)); body.addView(view, p); return view;
    }

    TextView label(String text, int sp) {
        TextView t = new TextView(this); t.setText(text); t.setTextSize(sp); t.setTextColor(0xFF18334C); t.setPadding(0, dp(4), 0, dp(4)); return add(t);
    }

    Button button(String s, Runnable r) {
        Button b = new Button(this);
        boolean primary = s.equals("ชำระเงิน") || s.equals("บันทึกสินค้า") || s.equals("บันทึกตั้งค่าร้าน");
        b.setAllCaps(false); b.setText(s); b.setTextSize(16); b.setTypeface(null, Typeface.BOLD);
        b.setTextColor(primary ? 0xFFFFFFFF : s.startsWith("ลบ") || s.startsWith("ยกเลิกบิล") ? 0xFFC83232 : 0xFF0644A4);
        b.setBackground(box(primary ? 0xFF087BFA : 0xFFFFFFFF)); b.setPadding(dp(6), dp(6), dp(6), dp(6)); b.setMinHeight(dp(48)); b.setMinimumWidth(0); b.setMinWidth(0);
        b.setOnClickListener(v -> r.run()); return add(b);
    }

    EditText field(String hint, String text, int type) {
        EditText e = new EditText(this); e.setHint(hint); e.setText(text); e.setInputType(type); e.setSingleLine(true); e.setTextSize(17);
        e.setBackground(box(0xFFF1F7FD)); e.setPadding(dp(12), dp(8), dp(12), dp(8)); e.setMinHeight(dp(48)); return add(e);
    }

    /** Runs fill with a new horizontal row as the body. */
    void row(Runnable fill) {
        LinearLayout saved = body, r = new LinearLayout(this); saved.addView(r, new LinearLayout.LayoutParams(-1, -2));
        body = r; try { fill.run(); } finally { body = saved; }
    }

    void section(String title) {
        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(14), dp(8), dp(14), dp(12)); body.setBackground(box(0xFFFFFFFF));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.setMargins(0, dp(6), 0, dp(6)); sections.addView(body, p);
        if (!title.isEmpty()) label(title, 19).setTypeface(null, Typeface.BOLD);
    }

    /** A new screen: title, an optional way back, and a scrolling column of sections. */
    TextView page(String title, Runnable back) {
        if (billing != null) { billing.close(); billing = null; }
        this.back = back; selling = false; codeField = null;
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFFF1F7FD); root.setPadding(dp(12), dp(6), dp(12), dp(6));
        // Focus rests on the root, so a hardware scanner's keys are not typed into a field.
        root.setFocusableInTouchMode(true); setContentView(root); root.requestFocus();
        root.setOnApplyWindowInsetsListener((v, w) -> {
            v.setPadding(dp(12) + w.getSystemWindowInsetLeft(), dp(6) + w.getSystemWindowInsetTop(), dp(12) + w.getSystemWindowInsetRight(), dp(6) + w.getSystemWindowInsetBottom());
            return w.consumeSystemWindowInsets(); });
        root.requestApplyInsets();
        body = root;
        if (back != null) button("‹ กลับ", back);
        TextView heading = label(title, 23); heading.setTypeface(null, Typeface.BOLD);
        ScrollView scroll = new ScrollView(this); sections = new LinearLayout(this); sections.setOrientation(LinearLayout.VERTICAL); sections.setPadding(0, 0, 0, dp(12));
        scroll.addView(sections); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        return heading;
    }

    void message(String s) { new AlertDialog.Builder(this).setMessage(s).setPositiveButton("ตกลง", null).show(); }

    void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    /** Runs a job and shows what went wrong in a dialog. */
    void attempt(Job job) {
        try { job.run(); }
        catch (Exception e) { message(e.getMessage() == null || e.getMessage().isEmpty() ? "ทำรายการไม่สำเร็จ" : e.getMessage()); }
    }

    void watch(EditText e, Runnable r) {
        e.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { r.run(); }
        });
    }

    static String text(EditText e) { return e.getText().toString().trim(); }

    /** A blank field is zero baht. */
    static long money(EditText e) { return text(e).isEmpty() ? 0 : Money.parse(text(e)); }

    File exports() { File dir = new File(getFilesDir(), "exports"); dir.mkdirs(); return dir; }

    /** Shares a file of files/exports through ShareProvider. */
    void share(String file, String type) {
        Uri uri = Uri.parse("content://com.evratix.line.files/" + file);
        Intent intent = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setClipData(ClipData.newRawUri(file, uri));
        startActivity(Intent.createChooser(intent, "แชร์"));
    }

    /** Opens the camera scanner, asking for the camera first when needed. */
    void scan(int request, Intent intent) {
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) { startActivityForResult(intent, request); return; }
        pendingScan = intent; pendingRequest = request;
        requestPermissions(new String[]{Manifest.permission.CAMERA}, request);
    }

    @Override public void onRequestPermissionsResult(int r, String[] p, int[] g) {
        super.onRequestPermissionsResult(r, p, g);
        if (pendingScan == null) return;
        if (g.length > 0 && g[0] == PackageManager.PERMISSION_GRANTED) startActivityForResult(pendingScan, pendingRequest);
        else message("อนุญาตกล้องเพื่อสแกน หรือพิมพ์รหัสเอง");
        pendingScan = null;
    }

    void pick(int request, String type) {
        try { startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType(type).addCategory(Intent.CATEGORY_OPENABLE), request); }
        catch (Exception e) { message("ไม่พบแอปสำหรับเลือกไฟล์"); }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (result != RESULT_OK || data == null) return;
        attempt(() -> {
            if (request == SCAN_CART) barcode(data.getStringExtra("barcode"));
            else if (request == SCAN_CODE) { if (codeField != null) codeField.setText(data.getStringExtra("barcode")); }
            else if (request == SCAN_QR) merchantQr(data.getStringExtra("qr"));
            else if (request == PICK_BACKUP) restore(data.getData());
            else {
                Bitmap image;
                try (InputStream in = getContentResolver().openInputStream(data.getData())) { image = BitmapFactory.decodeStream(in); }
                if (image == null) throw new IllegalArgumentException("อ่านรูปไม่ได้");
                if (request == PICK_LOGO) logo(image);
                else if (request == PICK_QR) merchantQr(qrIn(image));
                else if (request == PICK_SLIP) { ReceiptAlbum.saveSlip(this, store, slipSale, image, slipType); toast("แนบหลักฐานแล้ว"); }
            }
        });
    }

    // ---- the sell screen ----

    void sell() {
        TextView heading = page("EvraTix Lite", null); selling = true;
        Drawable logo = getDrawable(R.drawable.logo); logo.setBounds(0, 0, dp(28), dp(28));
        heading.setCompoundDrawables(logo, null, null, null); heading.setCompoundDrawablePadding(dp(8));
        section("");
        row(() -> { status = label("", 15); button("หลังบ้าน ›", this::office); });
        status();
        try { cart = new JSONArray(store.get("draftCart").isEmpty() ? "[]" : store.get("draftCart")); } catch (Exception e) { cart = new JSONArray(); }
        cash.restore(store.get("draftCash"));

        section("สินค้า");
        List<String> names = store.rankedNames();
        Map<String, String> codes = new HashMap<>(); Map<String, Long> prices = new HashMap<>();
        attempt(() -> { store.ensureProductCodes(); ProductCodes known = new ProductCodes(store.get("productCodes")); for (String n : names) { codes.put(n, known.code(n)); prices.put(n, store.lastPrice(n)); } });
        search = add(new AutoCompleteTextView(this)); search.setHint("ค้นหาชื่อหรือรหัสสินค้า"); search.setSingleLine(true); search.setThreshold(1);
        search.setAdapter(new ProductSearchAdapter(this, names, codes, prices));
        Button camera = button("สแกนบาร์โค้ด", () -> scan(SCAN_CART, new Intent(this, ScanActivity.class).putExtra("product", true)));
        Drawable icon = getDrawable(R.drawable.ic_camera); icon.setBounds(0, 0, dp(24), dp(24)); camera.setCompoundDrawables(icon, null, null, null);
        productButtons.clear();
        for (int i = 0; i < names.size(); i += 3) {
            List<String> three = names.subList(i, Math.min(i + 3, names.size()));
            row(() -> { for (String n : three) {
                ProductButton b = add(new ProductButton(this, n));
                b.setOnClickListener(v -> add(n, store.lastPrice(n)));
                b.setOnLongClickListener(v -> { editProduct(n); return true; });
                productButtons.put(n, b);
            } });
        }

        section("พิมพ์รายการเอง");
        name = field("ชื่อสินค้า (ขายรายการเดียวเว้นว่างได้)", store.get("draftName"), TEXT);
        price = field("ราคา (บาท)", store.get("draftPrice"), DECIMAL);
        button("เพิ่มรายการ", () -> attempt(() -> { add(text(name), Money.parse(text(price))); name.setText(""); price.setText(""); }));

        section("ตะกร้า");
        cartBox = new LinearLayout(this); cartBox.setOrientation(LinearLayout.VERTICAL); body.addView(cartBox);
        totalLabel = label("", 20); totalLabel.setTypeface(null, Typeface.BOLD);
        button("ล้างตะกร้า", () -> { cart = new JSONArray(); received.setText(cash.clear()); cartChanged(); });

        section("ชำระเงิน");
        received = field("รับเงินสด (บาท)", store.get("draftReceived"), DECIMAL);
        row(() -> { for (int note : new int[]{20, 50, 100, 500, 1000}) button(String.valueOf(note), () -> attempt(() -> received.setText(cash.add(note * 100L)))); });
        row(() -> {
            button("พอดี", () -> attempt(() -> received.setText(cash.exact(amounts().cash))));
            button("ล้าง", () -> received.setText(cash.clear()));
            button("ย้อน", () -> received.setText(cash.undo()));
        });
        transfer = field("โอน / พร้อมเพย์ (บาท)", store.get("draftTransfer"), DECIMAL);
        other = field("อื่น ๆ / ออนไลน์ (บาท)", store.get("draftOther"), DECIMAL);
        paymentLabel = label("", 18);
        qr = new ImageView(this); body.addView(qr, new LinearLayout.LayoutParams(dp(220), dp(220)));
        button("ชำระเงิน", this::pay);

        watch(name, () -> store.set("draftName", name.getText().toString()));
        watch(price, () -> { store.set("draftPrice", price.getText().toString()); payment(); });
        // Typing in the cash field is adopted by CashEntry, which then drops its undo history.
        watch(received, () -> { cash.sync(received.getText().toString()); store.set("draftReceived", received.getText().toString()); store.set("draftCash", cash.snapshot()); payment(); });
        watch(transfer, () -> { store.set("draftTransfer", transfer.getText().toString()); payment(); });
        watch(other, () -> { store.set("draftOther", other.getText().toString()); payment(); });
        cartChanged();
    }

    void status() {
        SharedPreferences backups = AutoBackup.prefs(this);
        status.setText((LicenseManager.allowed(this) ? "เปิดใช้งานแล้ว" : trial())
            + (backedUp && LitePolicy.due(System.currentTimeMillis(), backups.getLong("sharedAt", 0)) ? "\nถึงเวลาสำรองข้อมูลออกนอกเครื่อง (หลังบ้าน › สำรองข้อมูล)" : ""));
    }

    String trial() { return "ทดลองใช้ เหลือ " + store.trialRemaining() + " จาก " + Store.TRIAL_BILLS + " บิล"; }

    /** Called by ProductSearchAdapter when a row is tapped. */
    public void chooseSearchProduct(String product) {
        search.setText(""); search.dismissDropDown();
        add(product, store.lastPrice(product));
    }

    /** Adds one of a product to the cart and tells when the cart now holds all of its stock. */
    void add(String product, long unitPrice) {
        attempt(() -> {
            JSONArray next = QuickCart.add(cart, product.trim(), unitPrice);
            JSONArray reached = StockRules.reached(store.catalog(), cart, next);
            cart = next; cartChanged();
            for (int i = 0; i < reached.length(); i++) toast(reached.getJSONObject(i).getString("name") + " ครบจำนวนสต๊อกแล้ว (" + reached.getJSONObject(i).getLong("stock") + ")");
        });
    }

    void cartChanged() {
        store.set("draftCart", cart.length() == 0 ? "" : cart.toString());
        if (!selling) return;
        cartBox.removeAllViews();
        LinearLayout saved = body; body = cartBox;
        for (int i = 0; i < cart.length(); i++) {
            JSONObject line = cart.optJSONObject(i); int index = i;
            row(() -> {
                label(line.optString("name") + " × " + line.optLong("qty") + " = " + Money.format(line.optLong("price") * line.optLong("qty")), 17);
                button("ลบ", () -> { cart.remove(index); cartChanged(); }).setLayoutParams(new LinearLayout.LayoutParams(dp(64), dp(48)));
            });
        }
        body = saved;
        long total = 0; try { if (cart.length() > 0) total = Store.itemTotal(cart); } catch (Exception ignored) {}
        totalLabel.setText("รวม " + Money.format(total) + " บาท");
        for (Map.Entry<String, ProductButton> b : productButtons.entrySet()) b.getValue().setQuantity(QuickCart.quantity(cart, b.getKey()));
        payment();
    }

    /** The cart, or with an empty cart the typed name and price as one line (the name may be blank). */
    JSONArray items() { return cart.length() > 0 ? cart : Store.single(text(name), money(price)); }

    PaymentAmounts amounts() throws Exception {
        return PaymentAmounts.calculate(Store.itemTotal(items()), money(received), money(transfer), money(other));
    }

    void payment() {
        qr.setImageBitmap(null); qr.setVisibility(View.GONE);
        if (cart.length() == 0 && text(price).isEmpty()) { paymentLabel.setText("ยังไม่มีรายการในตะกร้า"); return; }
        PaymentAmounts a;
        try { a = amounts(); } catch (Exception e) { paymentLabel.setText(e.getMessage()); return; }
        paymentLabel.setText("ยอด " + Money.format(a.total) + " · เงินสด " + Money.format(a.cash) + (a.shortfall > 0 ? " · ขาด " + Money.format(a.shortfall) : " · ทอน " + Money.format(a.change)) + " บาท");
        if (a.transfer <= 0) return;
        try {
            String payload = store.get("qrMode").equals("merchant") ? PaymentQr.imported(store.get("qrRaw"), a.transfer) : PaymentQr.promptpay(store.get("promptpay"), a.transfer);
            BitMatrix m = new QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 400, 400);
            int[] pixels = new int[m.getWidth() * m.getHeight()];
            for (int y = 0; y < m.getHeight(); y++) for (int x = 0; x < m.getWidth(); x++) pixels[y * m.getWidth() + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
            qr.setImageBitmap(Bitmap.createBitmap(pixels, m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888)); qr.setVisibility(View.VISIBLE);
        } catch (Exception e) { paymentLabel.append("\nQR: " + e.getMessage()); }
    }

    void pay() {
        attempt(() -> {
            JSONArray items = items(); PaymentAmounts a = amounts(); a.requireComplete();
            JSONArray shortages = store.stockShortages(items);
            if (shortages.length() == 0) { checkout(items, a, ""); return; }
            StringBuilder text = new StringBuilder("สต๊อกไม่พอ\n");
            for (int i = 0; i < shortages.length(); i++) { JSONObject s = shortages.getJSONObject(i); text.append(s.getString("name")).append(": มี ").append(s.getLong("stock")).append(" ขาย ").append(s.getLong("qty")).append('\n'); }
            new AlertDialog.Builder(this).setMessage(text + "ขายต่อหรือไม่?").setNegativeButton("ยกเลิก", null)
                .setPositiveButton("ขายต่อ", (d, w) -> attempt(() -> checkout(items, a, store.stockApproval(items)))).show();
        });
    }

    /** Saves the bill under the draft's id, so a repeated tap finds it saved and saves nothing more. */
    void checkout(JSONArray items, PaymentAmounts a, String approval) throws Exception {
        store.setTrialLimited(!LicenseManager.allowed(this));
        String id = store.get("draftId");
        if (id.isEmpty()) { id = UUID.randomUUID().toString(); store.set("draftId", id); }
        String mode = a.cash == a.total ? "cash" : a.cash == 0 ? "transfer" : "mixed";
        store.saveSplit(id, items.getJSONObject(0).optString("name"), a.total, mode, a.received, a.transfer, a.other, items, approval);
        cart = new JSONArray(); cash.clear();
        JSONObject sale = store.sale(id);
        PrinterConfig c = PrinterConfig.load(this);
        boolean drawer = EscPos.openForSale(c.drawer, true, sale.optLong("cash"));
        ThermalReceipt r = receipt(sale, false);
        if (c.automatic) print(r, drawer);
        else if (drawer && !c.address.isEmpty()) print(null, true);
    }

    /** Shows a bill's receipt with print, album and share; returns it for printing. */
    ThermalReceipt receipt(JSONObject sale, boolean copy) throws Exception {
        if (!copy) page("ชำระเงินแล้ว", this::sell);
        String number = sale.optString("number");
        ThermalReceipt r = ThermalReceipt.sale(sale, PrinterConfig.load(this).pixels(), copy, store.logo(sale.optString("logo")));
        Bitmap bitmap = Bitmap.createBitmap(r.width, r.y + 12, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap); canvas.drawColor(Color.WHITE); canvas.drawPicture(r.picture);
        section("ใบเสร็จ " + number);
        ImageView image = new ImageView(this); image.setImageBitmap(bitmap); image.setAdjustViewBounds(true); body.addView(image);
        button(copy ? "พิมพ์ซ้ำ" : "พิมพ์ใบเสร็จ", () -> print(r, false));
        button("บันทึกรูปลงอัลบั้ม", () -> attempt(() -> { ReceiptAlbum.save(this, store, sale, bitmap, "receipt-" + number + ".png"); toast("บันทึกรูปใบเสร็จแล้ว"); }));
        button("แชร์ใบเสร็จ", () -> attempt(() -> {
            try (OutputStream out = new FileOutputStream(new File(exports(), "receipt-" + number + ".png"))) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
            share("receipt-" + number + ".png", "image/png");
        }));
        if (!copy) button("ขายบิลถัดไป", this::sell);
        return r;
    }

    /** Prints a receipt (or nothing) and then, when asked, pulses the cash drawer. */
    void print(ThermalReceipt r, boolean drawer) {
        PrinterConfig c = PrinterConfig.load(this);
        if (c.address.isEmpty()) { message("กรุณาเลือกเครื่องพิมพ์ก่อน (หลังบ้าน › เครื่องพิมพ์)"); return; }
        printer.submit(c.address, o -> {
            if (r != null) { r.write(o); EscPos.finish(o, c.tail(), c.cut); }
            if (drawer) EscPos.drawer(o);
        }, error -> { if (isDestroyed()) return; if (error == null) toast("ส่งพิมพ์แล้ว"); else message(error); });
    }

    /** A scanned code goes into the cart; an unknown one opens the product editor with it. */
    void barcode(String code) {
        attempt(() -> {
            String product = store.nameForCode(code.trim());
            if (product == null) { editProduct(null, code.trim()); toast("ยังไม่มีสินค้ารหัสนี้ กรุณาเพิ่มสินค้า"); }
            else if (product.isEmpty()) message("รหัสนี้สงวนไว้สำหรับรายการไม่ระบุสินค้า");
            else { if (!selling) sell(); add(product, store.lastPrice(product)); }
        });
    }

    /** A hardware scanner types its code as a fast burst of keys, usually ending with Enter. */
    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        if (!selling || e.getDeviceId() == KeyCharacterMap.VIRTUAL_KEYBOARD || getCurrentFocus() instanceof EditText || e.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(e);
        if (e.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            handler.removeCallbacks(scannerIdle);
            String code = scanner.finish();
            if (!code.isEmpty()) { barcode(code); return true; }
        } else if (e.getUnicodeChar() > 0) {
            scanner.append(e.getUnicodeChar(), e.getEventTime(), e.getDeviceId());
            handler.removeCallbacks(scannerIdle); handler.postDelayed(scannerIdle, HardwareBarcode.IDLE_MS);
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    // ---- the back office ----

    void office() {
        page("หลังบ้าน", this::sell);
        section("สินค้า");
        button("เพิ่มสินค้าใหม่", () -> editProduct(null, null));
        JSONObject catalog = store.catalog();
        for (Iterator<String> i = catalog.keys(); i.hasNext(); ) {
            String n = i.next(); JSONObject item = catalog.optJSONObject(n);
            if (item == null || item.optBoolean("deleted")) continue;
            button(n + " · " + Money.format(item.optLong("price")) + " บาท" + (item.has("stock") ? " · สต๊อก " + item.optLong("stock") : ""), () -> editProduct(n));
        }
        section("การขาย");
        button("ประวัติการขาย / คืน / ยกเลิกบิล", () -> { historyDay = SalesDateRange.dayStart(System.currentTimeMillis()); historyOffset = 0; history(); });
        button("รายงานยอดขาย", () -> report(System.currentTimeMillis(), System.currentTimeMillis()));
        section("ร้านและระบบ");
        button("ตั้งค่าร้าน", this::settings);
        button("สำรองและกู้คืนข้อมูล", this::backup);
        button("License", this::licence);
        button("อัปเดตแอป", () -> updates(null));
        button("เครื่องพิมพ์ Bluetooth", () -> startActivity(new Intent(this, PrinterActivity.class)));
    }

    /** Called by ProductSearchAdapter on a long press; null adds a new product. */
    public void editProduct(String product) { editProduct(product, null); }

    void editProduct(String old, String scanned) {
        attempt(() -> {
            JSONObject item = old == null ? null : store.product(old);
            String code = scanned != null ? scanned : old == null ? store.nextProductCode() : store.productCode(old);
            page(old == null ? "เพิ่มสินค้า" : "แก้ไขสินค้า", this::office);
            section("");
            EditText n = field("ชื่อสินค้า", old == null ? "" : old, TEXT);
            EditText p = field("ราคาขาย (บาท)", item != null ? Money.raw(item.optLong("price")) : old == null || store.lastPrice(old) <= 0 ? "" : Money.raw(store.lastPrice(old)), DECIMAL);
            EditText c = field("ต้นทุน (บาท) เว้นว่างได้", item != null && item.has("cost") ? Money.raw(item.optLong("cost")) : "", DECIMAL);
            EditText codeInput = codeField = field("รหัสสินค้า / บาร์โค้ด", code, TEXT);
            button("สแกนบาร์โค้ดเป็นรหัส", () -> scan(SCAN_CODE, new Intent(this, ScanActivity.class).putExtra("product", true).putExtra("editCode", true)));
            EditText s = field("สต๊อกคงเหลือ (เว้นว่าง = ไม่นับสต๊อก)", item != null && item.has("stock") ? String.valueOf(item.optLong("stock")) : "", NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            EditText in = field("รับสินค้าเข้า (ชิ้น)", "", NUMBER);
            button("บันทึกสินค้า", () -> attempt(() -> {
                store.editProduct(old, text(n), Money.parse(text(p)), text(c).isEmpty() ? null : Long.valueOf(Money.parse(text(c))), text(codeInput), StockRules.parse(text(s)), text(in).isEmpty() ? 0 : Long.parseLong(text(in)));
                toast("บันทึกสินค้าแล้ว"); office();
            }));
            if (old != null) button("ลบสินค้า", () -> new AlertDialog.Builder(this).setMessage("ลบสินค้า " + old + "?").setNegativeButton("ยกเลิก", null)
                .setPositiveButton("ลบ", (d, w) -> attempt(() -> { store.deleteProduct(old); toast("ลบสินค้าแล้ว"); office(); })).show());
        });
    }

    void history() {
        page("ประวัติการขาย", this::office);
        SalesDateRange day = SalesDateRange.of(historyDay, historyDay);
        section(new SimpleDateFormat("EEEE d MMMM yyyy", new Locale("th", "TH")).format(historyDay));
        row(() -> {
            button("‹ วันก่อน", () -> { historyDay = SalesDateRange.dayStart(historyDay - 1); historyOffset = 0; history(); });
            button("วันถัดไป ›", () -> { historyDay = day.to; historyOffset = 0; history(); });
        });
        List<JSONObject> bills = store.sales(day.from, day.to, 21, historyOffset);
        if (bills.isEmpty()) label("ไม่มีบิลในวันนี้", 16);
        for (JSONObject bill : bills.subList(0, Math.min(20, bills.size())))
            button(bill.optString("number") + " · " + new SimpleDateFormat("HH:mm", Locale.US).format(bill.optLong("ts")) + " · " + Money.format(bill.optLong("total")) + " บาท · " + Adjustments.status(bill), () -> bill(bill.optString("id")));
        if (historyOffset > 0) button("‹ 20 บิลก่อนหน้า", () -> { historyOffset -= 20; history(); });
        if (bills.size() > 20) button("20 บิลถัดไป ›", () -> { historyOffset += 20; history(); });
    }

    void bill(String id) {
        attempt(() -> {
            JSONObject sale = store.sale(id);
            page("บิล " + sale.optString("number"), this::history);
            section("");
            label(Adjustments.status(sale) + " · คงเหลือ " + Money.format(Adjustments.balance(sale)) + " บาท", 18);
            if (!Adjustments.voided(sale)) row(() -> { button("คืนสินค้า", () -> returns(sale)); button("ยกเลิกบิล", () -> cancel(sale)); });
            row(() -> {
                button("แนบสลิปโอน", () -> { slipSale = sale; slipType = "transfer"; pick(PICK_SLIP, "image/*"); });
                button("แนบหลักฐานอื่น", () -> { slipSale = sale; slipType = "other"; pick(PICK_SLIP, "image/*"); });
            });
            receipt(sale, true);
        });
    }

    /** Returns chosen quantities; the id is fixed while the form is open, so a second tap refunds nothing more. */
    void returns(JSONObject sale) {
        attempt(() -> {
            String id = sale.optString("id"), adjustment = UUID.randomUUID().toString();
            int[] left = Adjustments.remaining(sale); JSONArray lines = Store.items(sale);
            page("คืนสินค้า " + sale.optString("number"), () -> bill(id));
            section("จำนวนที่คืน");
            EditText[] quantities = new EditText[left.length];
            for (int i = 0; i < left.length; i++) {
                int index = i;
                row(() -> { label((lines.optJSONObject(index).optString("name").isEmpty() ? "ไม่ระบุสินค้า" : lines.optJSONObject(index).optString("name")) + " (เหลือ " + left[index] + ")", 16); quantities[index] = field("0", "", NUMBER); });
            }
            section("คืนเงินทาง");
            Spinner channel = add(new Spinner(this)); channel.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, CHANNELS));
            EditText reason = field("เหตุผล", "", TEXT);
            button("ยืนยันคืนสินค้า", () -> attempt(() -> {
                int[] chosen = new int[left.length];
                for (int i = 0; i < chosen.length; i++) chosen[i] = text(quantities[i]).isEmpty() ? 0 : Integer.parseInt(text(quantities[i]));
                store.adjust(adjustment, id, false, chosen, CHANNELS[channel.getSelectedItemPosition()], text(reason));
                toast("คืนสินค้าแล้ว"); bill(id);
            }));
        });
    }

    /** Voids what is left of a bill; the money goes back the way it came. */
    void cancel(JSONObject sale) {
        String id = sale.optString("id"), adjustment = UUID.randomUUID().toString();
        EditText reason = new EditText(this); reason.setHint("เหตุผลที่ยกเลิก");
        new AlertDialog.Builder(this).setMessage("ยกเลิกบิล " + sale.optString("number") + " ทั้งบิล?").setView(reason).setNegativeButton("ไม่ยกเลิก", null)
            .setPositiveButton("ยกเลิกบิล", (d, w) -> attempt(() -> { store.adjust(adjustment, id, true, null, "", text(reason)); toast("ยกเลิกบิลแล้ว"); bill(id); })).show();
    }

    static long date(EditText e) {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.US); format.setLenient(false);
        try { return format.parse(text(e)).getTime(); } catch (Exception error) { throw new IllegalArgumentException("กรอกวันที่เป็น วว/ดด/ปปปป เช่น 31/12/2026"); }
    }

    void report(long fromTs, long toTs) {
        attempt(() -> {
            SalesDateRange range = SalesDateRange.of(fromTs, toTs);
            page("รายงานยอดขาย", this::office);
            section("ช่วงวันที่");
            SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            EditText from = field("ตั้งแต่ วว/ดด/ปปปป", day.format(fromTs), TEXT), to = field("ถึง วว/ดด/ปปปป", day.format(toTs), TEXT);
            button("แสดงรายงาน", () -> attempt(() -> report(date(from), date(to))));
            List<JSONObject> ledger = store.ledger(range.from, range.to);
            ReportData data = new ReportData(ledger); long[] summary = store.summary(range.from, range.to);
            section("สรุป");
            label("ยอดขายสุทธิ " + Money.format(data.net) + " บาท · " + summary[0] + " บิล", 19).setTypeface(null, Typeface.BOLD);
            label("ยอดขายก่อนหัก " + Money.format(data.gross) + "\nคืนสินค้า " + summary[7] + " ครั้ง " + Money.format(data.returned) + "\nยกเลิกบิล " + Money.format(data.cancelled), 16);
            label("เงินสด " + Money.format(data.cash) + "\nเงินโอน / พร้อมเพย์ " + Money.format(data.promptpay) + "\nQR ร้านค้า / แม่มณี " + Money.format(data.merchant) + "\nอื่น ๆ / ออนไลน์ " + Money.format(data.other), 16);
            label("ต้นทุนสินค้า " + Money.format(data.cost) + "\n" + data.profitLabel() + " " + Money.format(data.profit), 16);
            label(data.costNote(), 13);
            section("สินค้าขายดี");
            List<Map.Entry<String, long[]>> best = data.best();
            if (best.isEmpty()) label("ยังไม่มียอดขาย", 15);
            for (int i = 0; i < Math.min(10, best.size()); i++) label((i + 1) + ". " + best.get(i).getKey() + " · " + best.get(i).getValue()[1] + " ชิ้น · " + Money.format(best.get(i).getValue()[0]) + " บาท", 16);
            ReportSeries series = new ReportSeries(ledger, range.from, range.to);
            section(series.title);
            ImageView chart = new ImageView(this); chart.setImageBitmap(chart(series)); chart.setAdjustViewBounds(true); body.addView(chart);
            button("บันทึกและเปิด PDF", () -> attempt(() -> {
                SimpleDateFormat stamp = new SimpleDateFormat("yyyyMMdd", Locale.US);
                String file = "sales-" + stamp.format(range.from) + "-" + stamp.format(range.to - 1) + ".pdf";
                SalesReportPdf.write(new File(exports(), file), store, range.from, range.to, logoBitmap());
                startActivity(new Intent(this, PdfPreviewActivity.class).putExtra("file", file));
            }));
        });
    }

    /** Bars of each bucket's net sales, a label under every few. */
    static Bitmap chart(ReportSeries series) {
        int width = 720, height = 300, n = series.amounts.size();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); Canvas c = new Canvas(bitmap); c.drawColor(Color.WHITE);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setTextSize(16);
        long max = 1; for (long amount : series.amounts) max = Math.max(max, amount);
        float slot = (width - 20f) / Math.max(1, n);
        for (int i = 0; i < n; i++) {
            float left = 10 + i * slot, top = 260 - 240f * Math.max(0, series.amounts.get(i)) / max;
            p.setColor(0xFF087BFA); c.drawRect(left + slot * .15f, top, left + slot * .85f, 260, p);
            if (i % Math.max(1, (n + 7) / 8) == 0) { p.setColor(0xFF18334C); c.drawText(series.labels.get(i), left, 288, p); }
        }
        return bitmap;
    }

    Bitmap logoBitmap() {
        if (store.get("logo").isEmpty()) return null;
        byte[] bytes = Base64.decode(store.get("logo"), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    void backup() {
        page("สำรองข้อมูล", this::office);
        SharedPreferences state = AutoBackup.prefs(this); File latest = AutoBackup.latest(this);
        section("");
        label(latest == null ? "ยังไม่มีไฟล์สำรอง" : "ไฟล์สำรองล่าสุด " + latest.getName(), 16);
        if (!state.getString("error", "").isEmpty()) label("สำรองอัตโนมัติไม่สำเร็จ: " + state.getString("error", ""), 15).setTextColor(0xFFC83232);
        if (LitePolicy.due(System.currentTimeMillis(), state.getLong("sharedAt", 0))) label("ถึงเวลาสำรองข้อมูลออกนอกเครื่อง ไฟล์ในเครื่องจะหายถ้าเครื่องเสียหรือลบแอป", 15).setTextColor(0xFFA46B17);
        button("สำรองตอนนี้และแชร์", () -> attempt(() -> {
            File file = AutoBackup.create(this, true);
            Files.copy(file.toPath(), new File(exports(), file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            state.edit().putLong("sharedAt", System.currentTimeMillis()).apply();
            share(file.getName(), "application/json");
        }));
        button("กู้คืนจากไฟล์สำรอง", () -> pick(PICK_BACKUP, "*/*"));
    }

    void restore(Uri uri) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            byte[] chunk = new byte[8192];
            for (int read; (read = in.read(chunk)) != -1; ) { if (bytes.size() > 64 << 20) throw new IllegalArgumentException("ไฟล์ใหญ่เกินไป"); bytes.write(chunk, 0, read); }
        }
        JSONObject backup;
        try { backup = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)); } catch (Exception e) { throw new IllegalArgumentException("ไฟล์สำรองไม่ตรงกับแอป"); }
        new AlertDialog.Builder(this).setMessage("ข้อมูลในเครื่องจะถูกแทนที่ด้วยไฟล์สำรองนี้").setNegativeButton("ยกเลิก", null)
            .setPositiveButton("กู้คืน", (d, w) -> attempt(() -> { store.restore(backup); message("กู้คืนข้อมูลแล้ว"); office(); })).show();
    }

    void settings() {
        page("ตั้งค่าร้าน", this::office);
        section("ข้อมูลบนใบเสร็จ");
        String[] keys = {"shop", "owner", "phone", "address", "tax"}, hints = {"ชื่อร้าน", "ชื่อเจ้าของ", "โทรศัพท์", "ที่อยู่", "เลขผู้เสียภาษี"};
        EditText[] fields = new EditText[keys.length];
        for (int i = 0; i < keys.length; i++) fields[i] = field(hints[i], store.get(keys[i]), TEXT);
        EditText promptpay = field("เบอร์หรือเลขพร้อมเพย์", store.get("promptpay"), InputType.TYPE_CLASS_PHONE);
        EditText percent = field("ต้นทุนประมาณการ % ของรายการไม่ระบุสินค้า (เว้นว่างเพื่อปิด)", store.get("unnamedCostPercent"), DECIMAL);
        button("บันทึกตั้งค่าร้าน", () -> attempt(() -> {
            if (!text(promptpay).isEmpty()) PaymentQr.promptpay(text(promptpay), 100);
            LitePolicy.rate(text(percent));
            for (int i = 0; i < keys.length; i++) store.set(keys[i], text(fields[i]));
            store.set("promptpay", text(promptpay)); store.set("unnamedCostPercent", text(percent)); store.set("shopSetupDone", "1");
            toast("บันทึกตั้งค่าร้านแล้ว");
        }));
        section("โลโก้ใบเสร็จ");
        label(store.get("logo").isEmpty() ? "ยังไม่มีโลโก้" : "มีโลโก้แล้ว", 15);
        button("เลือกรูปโลโก้", () -> pick(PICK_LOGO, "image/*"));
        if (!store.get("logo").isEmpty()) button("ลบโลโก้", () -> { store.set("logo", ""); settings(); });
        section("QR รับเงินโอน");
        boolean merchant = store.get("qrMode").equals("merchant");
        label(merchant ? "ใช้ QR ร้านค้าที่นำเข้า" : "ใช้พร้อมเพย์จากเบอร์ด้านบน", 15);
        button("สแกน QR ร้านค้า", () -> scan(SCAN_QR, new Intent(this, ScanActivity.class)));
        button("เลือก QR ร้านค้าจากรูป", () -> pick(PICK_QR, "image/*"));
        if (merchant) button("กลับไปใช้พร้อมเพย์", () -> { store.set("qrMode", ""); settings(); });
    }

    /** The image shrunk, if needed, so that its longer side is at most max pixels. */
    static Bitmap fit(Bitmap image, float max) {
        float scale = Math.min(1f, max / Math.max(image.getWidth(), image.getHeight()));
        return Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * scale)), Math.max(1, Math.round(image.getHeight() * scale)), true);
    }

    void logo(Bitmap image) {
        Bitmap small = fit(image, 384);
        ByteArrayOutputStream png = new ByteArrayOutputStream(); small.compress(Bitmap.CompressFormat.PNG, 100, png);
        String encoded = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        if (encoded.length() > 400000) throw new IllegalArgumentException("โลโก้ใหญ่เกินไป");
        store.set("logo", encoded); toast("บันทึกโลโก้แล้ว"); settings();
    }

    /** Reads a QR code from a picture. */
    static String qrIn(Bitmap image) {
        Bitmap small = fit(image, 1200);
        int w = small.getWidth(), h = small.getHeight(); int[] pixels = new int[w * h]; small.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] luminance = new byte[w * h];
        for (int i = 0; i < pixels.length; i++) luminance[i] = (byte) (((pixels[i] >> 16 & 255) * 299 + (pixels[i] >> 8 & 255) * 587 + (pixels[i] & 255) * 114) / 1000);
        String found = BarcodeDecoder.decode(luminance, w, h, false);
        if (found == null) throw new IllegalArgumentException("ไม่พบ QR ในรูป");
        return found;
    }

    /** Keeps the shop's own static QR when PaymentQr can put an amount into it. */
    void merchantQr(String raw) {
        attempt(() -> { PaymentQr.imported(raw, 100); store.set("qrRaw", raw.trim()); store.set("qrMode", "merchant"); toast("ใช้ QR ร้านค้าแล้ว"); settings(); });
    }

    void licence() {
        page("License", this::office);
        section("สิทธิ์การใช้งาน");
        label(LicenseManager.valid(this) ? "เปิดใช้งานแล้ว · ขายได้ไม่จำกัดบิล" : trial(), 18);
        EditText code = field("รหัส License", "", TEXT);
        button("เปิดใช้งานด้วยรหัส", () -> {
            String value = text(code);
            new Thread(() -> {
                String error = null;
                try { LicenseManager.activate(this, value); }
                catch (Exception e) { error = e.getMessage() == null || e.getMessage().isEmpty() ? "เปิดใช้งานไม่สำเร็จ" : e.getMessage(); }
                String result = error;
                runOnUiThread(() -> { if (!isDestroyed()) message(result == null ? "เปิดใช้งานแล้ว" : result); });
            }, "lite-activate").start();
        });
        section("ซื้อผ่าน Google Play");
        TextView play = label("", 15);
        Button buy = button("ซื้อผ่าน Google Play", () -> billing.buy());
        button("กู้คืนการซื้อ", () -> billing.restore());
        billing = new PlayBilling(this, () -> { play.setText(billing.status()); buy.setText(billing.buyLabel()); buy.setEnabled(billing.canBuy()); });
        play.setText(billing.status()); buy.setEnabled(false);
        billing.refresh();
    }

    /** The installed version, and the checked release (fresh, or the cached one). */
    void updates(JSONObject fresh) {
        TextView shown = page("อัปเดตแอป", this::office);
        section("");
        label("รุ่นที่ติดตั้ง " + AppUpdates.installedName(this), 17);
        JSONObject release = fresh;
        if (release == null) try { release = AppUpdates.cached(this, AppUpdates.prefs(this).getString("release", "")); } catch (Exception ignored) {}
        long installed = 0; try { installed = AppUpdates.installedCode(this); } catch (Exception ignored) {}
        if (release != null) {
            String url = release.optString("downloadUrl");
            boolean newer = release.optLong("versionCode") > installed;
            label(newer ? "มีรุ่นใหม่ " + release.optString("versionName") : "ใช้รุ่นล่าสุดแล้ว (ตรวจพบ " + release.optString("versionName") + ")", 17);
            if (newer && !url.isEmpty()) button("ดาวน์โหลดรุ่น " + release.optString("versionName"), () -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
        }
        // A late answer is dropped once this screen is left; only AppUpdates' own plain IOException texts are shown as they are.
        AppUpdates.Callback done = (r, e) -> { if (isDestroyed() || !shown.isAttachedToWindow()) return;
            if (e != null) message(e.getClass() == IOException.class ? e.getMessage() : "ตรวจสอบรุ่นไม่สำเร็จ กรุณาลองอีกครั้ง"); else updates(r); };
        button("ตรวจสอบรุ่นใหม่", () -> { if (BuildConfig.PLAY_UPDATES) AppUpdates.checkPlay(this, done); else AppUpdates.check(this, done); });
    }
}
