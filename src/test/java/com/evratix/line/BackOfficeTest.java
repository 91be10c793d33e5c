/*
 * Drives the back-office screens of MainActivity end to end under Robolectric, checking each
 * action against the Store it writes to. Each test opens a fresh Store on the application context
 * and closes it afterwards, then starts the activity with office() and navigates by tapping
 * visible labels through Ui. The helpers fake the Android plumbing: confirm() accepts a pending
 * dialog, pick() answers a content picker with chosen bytes, and sell() records sales directly in
 * the Store so that history and reports have data.
 */
package com.evratix.line;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.ReleaseServer;

@RunWith(RobolectricTestRunner.class)
public class BackOfficeTest {
    /**
     * Opened before each test and closed after it, so every test reads and writes through its own
     * handle.
     */
    Store store;
    MainActivity main;

    @Before public void open() { store = new Store(RuntimeEnvironment.getApplication()); }

    @After public void close() { store.close(); }

    /**
     * Starts MainActivity through MainActivityTest and taps the labelled entry into the
     * back-office screens; every test calls this before any tap.
     */
    void office() { main = MainActivityTest.start(); Ui.tap(main, "หลังบ้าน"); }

    /**
     * Re-queried on every call because each screen rebuilds its inputs, so indices refer to the
     * order of EditText views on the screen showing now.
     */
    List<EditText> fields() { return Ui.all(main, EditText.class); }

    void confirm() {
        // Waits until the dialog is actually showing, since clicking the button of a dialog that
        // has not appeared yet would be lost.
        Ui.await(() -> Ui.dialog() != null && Ui.dialog().isShowing());
        Ui.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so whatever the positive button starts has finished before the
        // caller asserts.
        Ui.idle();
    }

    void pick(String uri, byte[] content) {
        Uri picked = Uri.parse(uri);
        // Registers the bytes with the shadow content resolver so that opening this URI returns
        // them.
        shadowOf(main.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(content));
        // Answers the most recently started activity, so it must follow the tap that launched the
        // picker; otherwise a different intent would receive the result.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
    }

    String sell(String name, long price, int qty) throws Exception {
        JSONArray items = new JSONArray();
        // Adds one unit per loop pass through QuickCart.add, so qty 2 yields two additions of the
        // same line; qty 0 leaves the array empty.
        for (int i = 0; i < qty; i++) items = QuickCart.add(items, name, price);
        String id = UUID.randomUUID().toString();
        // Records the whole total as cash, so 5000 × 2 saves a total of 10000 with 10000 in cash
        // and zero in the other two amounts.
        store.saveSplit(id, name, price * qty, "cash", price * qty, 0, 0, items);
        return id;
    }

    @Test public void addsRenamesWithScannedCodeAndDeletesProduct() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        office();
        Ui.tap(main, "เพิ่มสินค้าใหม่");
        // A new product form arrives with a generated code already filled into the fourth field.
        assertEquals("NP000002", fields().get(3).getText().toString());
        // The null entry leaves that generated code untouched while the other fields are typed in.
        String[] values = {"โอเลี้ยง", "20", "8", null, "5", "3"};
        for (int i = 0; i < values.length; i++) if (values[i] != null) fields().get(i).setText(values[i]);
        Ui.tap(main, "บันทึกสินค้า");
        JSONObject item = store.product("โอเลี้ยง");
        // Money is stored in hundredths, so typing "20" saves 2000.
        assertEquals(2000, item.getLong("price"));
        assertEquals(800, item.getLong("cost"));
        assertEquals(8, item.getLong("stock"));

        Ui.tap(main, "โอเลี้ยง · 20.00 บาท · สต๊อก 8");
        fields().get(0).setText("โอเลี้ยงเย็น");
        Ui.tap(main, "สแกนบาร์โค้ดเป็นรหัส");
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertTrue(scan.getBooleanExtra("editCode", false));
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("barcode", "8851234"));
        Ui.tap(main, "บันทึกสินค้า");
        assertEquals("โอเลี้ยงเย็น", store.nameForCode("8851234"));
        // Renaming keeps the old record, marked deleted, and moves its stock of 8 to the new name.
        assertTrue(store.product("โอเลี้ยง").getBoolean("deleted"));
        assertEquals(8, store.product("โอเลี้ยงเย็น").getLong("stock"));

        Ui.tap(main, "เพิ่มสินค้าใหม่");
        fields().get(0).setText("โอเลี้ยงเย็น");
        fields().get(1).setText("25");
        Ui.tap(main, "บันทึกสินค้า");
        // A new product reusing an existing name is refused with a message, and nothing is saved.
        assertEquals("มีชื่อสินค้านี้แล้ว กรุณาใช้ชื่ออื่น", Ui.message());
        Ui.tap(main, "‹ กลับ");
        Ui.tap(main, "โอเลี้ยงเย็น");
        Ui.tap(main, "ลบสินค้า");
        confirm();
        assertTrue(store.product("โอเลี้ยงเย็น").getBoolean("deleted"));
    }

    @Test public void returnsVoidsAndReportsAgree() throws Exception {
        // Seeds a product priced 5000 with cost 2000 and stock 10; the two sales of 2 and 1 units
        // bring the stock to 7.
        store.editProduct(null, "กาแฟ", 5000, 2000L, "", 10L, 0);
        String first = sell("กาแฟ", 5000, 2);
        String second = sell("กาแฟ", 5000, 1);
        office();
        Ui.tap(main, "ประวัติการขาย");
        // Counts the history buttons whose label ends with the paid status; both seeded sales must
        // appear.
        assertEquals(2, Ui.all(main, Button.class).stream().filter(b -> b.getText().toString().endsWith("ชำระแล้ว")).count());
        Ui.tap(main, store.sale(first).getString("number"));
        Ui.tap(main, "คืนสินค้า");
        fields().get(0).setText("1");
        fields().get(1).setText("แก้วแตก");
        Ui.tap(main, "ยืนยันคืนสินค้า");
        // Returning 1 of the 2 units from the first bill leaves 100.00 − 50.00 = 50.00
        // outstanding.
        assertNotNull(Ui.text(main, "คืนบางส่วน · คงเหลือ 50.00 บาท"));
        Ui.tap(main, "แนบสลิปโอน");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        pick("content://picked/slip.png", png.toByteArray());
        assertEquals("แนบหลักฐานแล้ว", ShadowToast.getTextOfLatestToast());
        // The attached image is stored under a key built from the sale id and the transfer method.
        assertFalse(store.get("slip:" + first + ":transfer").isEmpty());
        // The returned unit goes back to stock: 10 − 3 + 1 = 8.
        assertEquals(8, store.product("กาแฟ").getLong("stock"));
        Ui.tap(main, "‹ กลับ");
        Ui.tap(main, store.sale(second).getString("number"));
        Ui.tap(main, "ยกเลิกบิล");
        confirm();
        assertNotNull(Ui.text(main, "ยกเลิกแล้ว · คงเหลือ 0.00 บาท"));

        Ui.tap(main, "‹ กลับ");
        Ui.tap(main, "‹ กลับ");
        Ui.tap(main, "รายงานยอดขาย");
        // Gross 150.00 minus the 50.00 return and the 50.00 voided bill leaves 50.00 net, from one
        // remaining bill.
        assertNotNull(Ui.text(main, "ยอดขายสุทธิ 50.00 บาท · 1 บิล"));
        assertNotNull(Ui.text(main, "ยอดขายก่อนหัก 150.00\nคืนสินค้า 1 ครั้ง 50.00\nยกเลิกบิล 50.00"));
        assertNotNull(Ui.text(main, "เงินสด 50.00"));
        // One unit at cost 20.00 against 50.00 of sales gives a gross profit of 30.00.
        assertNotNull(Ui.text(main, "ต้นทุนสินค้า 20.00\nกำไรขั้นต้น 30.00"));
        assertNotNull(Ui.text(main, "1. กาแฟ · 1 ชิ้น · 50.00 บาท"));
        Ui.tap(main, "บันทึกและเปิด PDF");
        Intent preview = shadowOf(main).getNextStartedActivity();
        File pdf = new File(main.getFilesDir(), "exports/" + preview.getStringExtra("file"));
        // The file named by the preview intent is read as Latin-1 text just to check the PDF
        // header.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
    }

    @Test public void backupRestoresDataAndRefusesOtherFiles() throws Exception {
        store.editProduct(null, "กาแฟ", 5000, null, "", null, 0);
        office();
        Ui.tap(main, "สำรองและกู้คืนข้อมูล");
        Ui.tap(main, "สำรองตอนนี้และแชร์");
        // Sharing goes through a chooser, so the actual send intent is nested in EXTRA_INTENT and
        // carries the backup's URI.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String name = ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment();
        byte[] backup = Files.readAllBytes(new File(main.getFilesDir(), "exports/" + name).toPath());
        // Deleting the product after the backup is what proves the restore brings it back.
        store.deleteProduct("กาแฟ");

        Ui.tap(main, "กู้คืนจากไฟล์สำรอง");
        pick("content://picked/backup.json", backup);
        confirm();
        assertEquals("กู้คืนข้อมูลแล้ว", Ui.message());
        assertEquals(5000, store.product("กาแฟ").getLong("price"));

        Ui.tap(main, "สำรองและกู้คืนข้อมูล");
        Ui.tap(main, "กู้คืนจากไฟล์สำรอง");
        // A JSON file declaring a different format must be rejected, even though it parses.
        pick("content://picked/other.json", "{\"format\":\"OtherPos\",\"schema\":1}".getBytes("UTF-8"));
        confirm();
        assertEquals("ไฟล์สำรองไม่ตรงกับแอป", Ui.message());

        JobScheduler jobs = main.getSystemService(JobScheduler.class);
        // Cancels every job first, so the pending job found below can only come from the boot
        // broadcast.
        jobs.cancelAll();
        new BackupReceiver().onReceive(main, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(BackupJob.class.getName(), jobs.getPendingJob(AutoBackup.JOB_ID).getService().getClassName());
    }

    @Test public void shopSettingsShowOnNextReceipt() throws Exception {
        office();
        Ui.tap(main, "ตั้งค่าร้าน");
        // The last value is not a number, so the first save is refused and nothing is marked done
        // until the estimated cost reads 40.
        String[] values = {"ร้านลุงมี", "มีชัย", "0899999999", "ตลาดเช้า", "1234567890123", "0812345678", "abc"};
        for (int i = 0; i < values.length; i++) fields().get(i).setText(values[i]);
        Ui.tap(main, "บันทึกตั้งค่าร้าน");
        assertEquals("ต้นทุนประมาณการต้องเป็น 0–999.99% หรือเว้นว่างเพื่อปิด", Ui.message());
        fields().get(6).setText("40");
        Ui.tap(main, "บันทึกตั้งค่าร้าน");
        assertEquals("1", store.get("shopSetupDone"));

        Bitmap square = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        square.eraseColor(0xFFCC2222);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        square.compress(Bitmap.CompressFormat.PNG, 100, png);
        Ui.tap(main, "เลือกรูปโลโก้");
        pick("content://picked/logo.png", png.toByteArray());

        // Builds a merchant payment payload with PaymentQr and draws it onto a bitmap with a 20 px
        // white border, so the app must find the code inside a larger image.
        String merchant = PaymentQr.finish("000201010211" + PaymentQr.tlv("29", PaymentQr.tlv("00", "A000000677010111") + PaymentQr.tlv("03", "004999000123456")) + "5802TH5303764");
        BitMatrix m = new QRCodeWriter().encode(merchant, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap code = Bitmap.createBitmap(340, 340, Bitmap.Config.ARGB_8888);
        code.eraseColor(0xFFFFFFFF);
        for (int y = 0; y < 300; y++) for (int x = 0; x < 300; x++) if (m.get(x, y)) code.setPixel(x + 20, y + 20, 0xFF000000);
        png.reset();
        code.compress(Bitmap.CompressFormat.PNG, 100, png);
        Ui.tap(main, "เลือก QR ร้านค้าจากรูป");
        pick("content://picked/qr.png", png.toByteArray());
        // Reading that image switches the shop's QR mode to merchant.
        assertEquals("merchant", store.get("qrMode"));

        // Rings up an unnamed 100 sale paid fully by transfer, so the receipt shows the shop
        // details, the logo and the merchant channel.
        main.sell();
        main.name.setText("");
        main.price.setText("100");
        main.transfer.setText("100");
        Ui.tap(main, "ชำระเงิน");
        JSONObject bill = MainActivityTest.bills(store).get(0);
        assertEquals("ร้านลุงมี", bill.getString("shop"));
        assertEquals("0899999999", bill.getString("phone"));
        assertEquals("QR ร้านค้า / แม่มณี", bill.getString("channel"));
        assertTrue(store.logo(bill.getString("logo")).length() > 100);
        // an unnamed line takes the estimated cost
        assertEquals(4000, Store.items(bill).getJSONObject(0).getLong("cost"));
    }

    /**
     * A code in the wrong shape is refused before any activation attempt.
     */
    @Test public void licenceCodeRefusedAndPlayStaysUnpaid() {
        office();
        Ui.tap(main, "License");
        fields().get(0).setText("ABCD-EFGH-1234");
        Ui.tap(main, "เปิดใช้งานด้วยรหัส");
        assertEquals("กรอกรหัส License ให้ครบและถูกต้อง", Ui.message());
        // Waits until billing has stopped connecting; the buy button must stay disabled and the
        // app must stay unlicensed.
        Ui.await(() -> !main.billing.status().startsWith("กำลังเชื่อมต่อ"));
        assertFalse(Ui.text(main.getWindow().getDecorView(), Button.class, "ซื้อ").isEnabled());
        assertFalse(LicenseManager.allowed(main));
    }

    @Test public void updateCheckFindsNewerReleaseAndPrinterOpens() throws Exception {
        office();
        Ui.tap(main, "เครื่องพิมพ์ Bluetooth");
        assertEquals(PrinterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Ui.tap(main, "อัปเดตแอป");
        Ui.tap(main, "ตรวจสอบรุ่นใหม่");
        // With no release server running, the check fails and says so.
        assertEquals("ตรวจสอบรุ่นไม่สำเร็จ กรุณาลองอีกครั้ง", Ui.message());
        try (ReleaseServer server = ReleaseServer.start()) {
            Ui.tap(main, "ตรวจสอบรุ่นใหม่");
            Ui.await(() -> Ui.text(main, "มีรุ่นใหม่ 1.049") != null);
            Ui.tap(main, "ตรวจสอบรุ่นใหม่");
            Ui.tap(main, "‹ กลับ");
            // After leaving the screen mid-check, waits for the check thread to end, then verifies
            // its late result did not write a message onto the screen now showing.
            Ui.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("lite-update-check")));
            Ui.idle();
            assertNull(Ui.text(main, "มีรุ่นใหม่"));
            Ui.tap(main, "อัปเดตแอป");
        }
        // The found release stays offered after the server stops, and its button opens the APK
        // address as a view intent.
        Ui.tap(main, "ดาวน์โหลดรุ่น 1.049");
        assertEquals("https://pos-lite.example/lite/EvraTix-Lite-1.049.apk", shadowOf(main).getNextStartedActivity().getDataString());
        JSONObject[] play = new JSONObject[1];
        // The callback is read right after the call returns, so this depends on checkPlay
        // reporting before it returns; version code 48 is the expected store release.
        AppUpdates.checkPlay(main, (release, error) -> play[0] = release);
        assertEquals(48, play[0].getLong("versionCode"));
    }
}
