/*
 * Drives the main sales screen end to end under Robolectric against a real Store seeded with three
 * products, so that each test starts from the same catalogue. The flows covered are tapping,
 * searching, typing and scanning items, taking cash or transfer, restarting, and the stock and
 * trial checks. Results are checked through the saved bills, stock levels, toasts, dialogs and the
 * bytes a fake Bluetooth printer receives. The static helpers launch() and bills() are shared with
 * the other tests, which run the activity the same way.
 */
package com.evratix.line;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Store store;

    /**
     * The sixth argument acts as stock, since later tests see it fall from 10 to 8 and from 1 to
     * -1. Only the tea has a barcode, 8850001, which the search and scanner tests rely on.
     */
    @Before public void products() throws Exception {
        store = new Store(RuntimeEnvironment.getApplication());
        store.editProduct(null, "กาแฟเย็น", 4500, 2000L, "", 10L, 0);
        store.editProduct(null, "ชาไทย", 2500, null, "8850001", null, 0);
        store.editProduct(null, "ขนมปัง", 1500, 900L, "", 1L, 0);
    }

    @After public void close() { store.close(); }

    /**
     * setup() alone is not enough: the activity starts an automatic backup on another thread, and
     * tests that ran before backedUp turns true could race it.
     */
    static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Ui.await(() -> controller.get().backedUp);
        return controller;
    }

    static MainActivity start() { return launch().get(); }

    /**
     * The range from 0 to Long.MAX_VALUE takes in every bill saved during the test.
     */
    static List<JSONObject> bills(Store store) { return store.sales(0, Long.MAX_VALUE, 100, 0); }

    @Test public void startShowsTrialAndBacksUp() {
        MainActivity main = start();
        assertTrue(main.status.getText().toString().startsWith("ทดลองใช้ เหลือ 30 จาก 30 บิล"));
        assertNotNull(AutoBackup.latest(main));
        // Comparing keySet order checks that the product buttons appear in the order the products
        // were added, not just that all three exist.
        assertEquals(Arrays.asList("กาแฟเย็น", "ชาไทย", "ขนมปัง"), Arrays.asList(main.productButtons.keySet().toArray()));
    }

    @Test public void sellsByTapSearchAndTypingThenPaysCashOnceAndPrints() throws Exception {
        ByteArrayOutputStream socket = new ByteArrayOutputStream();
        PrinterActivityTest.printer(socket);
        PrinterConfig config = new PrinterConfig();
        config.address = PrinterActivityTest.ADDRESS; config.automatic = true; config.drawer = true;
        config.save(RuntimeEnvironment.getApplication());
        MainActivity main = start();
        main.productButtons.get("กาแฟเย็น").performClick();
        main.productButtons.get("กาแฟเย็น").performClick();
        assertEquals("กาแฟเย็น จำนวน 2", main.productButtons.get("กาแฟเย็น").getContentDescription());
        ProductSearchAdapter search = (ProductSearchAdapter) main.search.getAdapter();
        // Filtering runs off the main thread, so the count has to be awaited before row 0 can be
        // tapped.
        search.getFilter().filter("8850001");
        Ui.await(() -> search.getCount() == 1);
        search.getView(0, null, main.cartBox).performClick();
        main.name.setText("ถุงผ้า");
        main.price.setText("10");
        Ui.tap(main, "เพิ่มรายการ");
        // Amounts are in hundredths: 2 × 4500 coffee + 2500 tea + 1000 typed item = 12500, shown
        // as 125.00.
        assertEquals("รวม 125.00 บาท", main.totalLabel.getText().toString());

        // Cash buttons add up: 100 + 50 = 150 received against 125 owed leaves 25 change. The undo
        // button then drops the last tap, leaving 100.
        Ui.tap(main, "100");
        Ui.tap(main, "50");
        assertTrue(main.paymentLabel.getText().toString().endsWith("ทอน 25.00 บาท"));
        Ui.tap(main, "ย้อน");
        assertEquals("100.00", main.received.getText().toString());
        // With 100 received against 125, paying is refused with the 25 still missing.
        Ui.tap(main, "ชำระเงิน");
        assertEquals("ยังขาด 25.00 บาท", Ui.message());
        Ui.tap(main, "50");
        android.widget.Button pay = Ui.text(main.getWindow().getDecorView(), android.widget.Button.class, "ชำระเงิน");
        // A second click on the same button must not save a second bill, and the single-bill
        // assertion below checks that.
        pay.performClick();
        pay.performClick();
        Ui.idle();

        List<JSONObject> bills = bills(store);
        assertEquals(1, bills.size());
        JSONObject bill = bills.get(0);
        assertEquals(12500, bill.getLong("cash"));
        assertEquals(15000, bill.getLong("received"));
        assertNotNull(Ui.text(main, "ใบเสร็จ " + bill.getString("number")));
        // The coffee started at 10 and two were sold.
        assertEquals(8, store.product("กาแฟเย็น").getLong("stock"));
        // automatic print, then the drawer pulse for a cash sale
        byte[] printed = PrinterActivityTest.drain(socket, 2000);
        // Only the first five bytes, which open the receipt job, and the last five, the drawer
        // pulse, are compared, so the receipt body can change without breaking this test.
        assertArrayEquals(new byte[] {27, 64, 27, 97, 0}, Arrays.copyOf(printed, 5));
        assertArrayEquals(new byte[] {0x1B, 'p', 0, 25, (byte) 250}, Arrays.copyOfRange(printed, printed.length - 5, printed.length));

        Ui.idle();
        assertEquals("ส่งพิมพ์แล้ว", ShadowToast.getTextOfLatestToast());
        Ui.tap(main, "บันทึกรูปลงอัลบั้ม");
        assertEquals("บันทึกรูปใบเสร็จแล้ว", ShadowToast.getTextOfLatestToast());
        Ui.tap(main, "แชร์ใบเสร็จ");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The share goes out as a chooser whose inner intent carries a content URI. The PNG behind
        // it has to exist in exports and be more than a trivially small file.
        assertEquals("content://com.evratix.line.files/receipt-" + bill.getString("number") + ".png", shared.toString());
        assertTrue(new File(main.getFilesDir(), "exports/receipt-" + bill.getString("number") + ".png").length() > 1000);
    }

    @Test public void transferShowsPromptPayQrWithItsAmount() throws Exception {
        store.set("promptpay", "0812345678");
        MainActivity main = start();
        main.productButtons.get("กาแฟเย็น").performClick();
        // Typing the transfer amount redraws the QR, so decoding its pixels must give the same
        // payload as PaymentQr.promptpay for 4500, that is 45.00 in hundredths.
        main.transfer.setText("45");
        Bitmap image = ((BitmapDrawable) main.qr.getDrawable()).getBitmap();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        String payload = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
        assertEquals(PaymentQr.promptpay("0812345678", 4500), payload);
        assertTrue(payload.contains("540545.00"));
        Ui.tap(main, "ชำระเงิน");
        JSONObject bill = bills(store).get(0);
        assertEquals("transfer", bill.getString("mode"));
        assertEquals("พร้อมเพย์", bill.getString("channel"));
    }

    @Test public void cartSurvivesRestartAndShortageAsksFirst() throws Exception {
        ActivityController<MainActivity> controller = launch();
        controller.get().productButtons.get("ขนมปัง").performClick();
        // The bread has a stock of 1, so the first tap already reaches the limit and warns. The
        // second tap still adds one, making the shortage that checkout later has to confirm.
        assertEquals("ขนมปัง ครบจำนวนสต๊อกแล้ว (1)", ShadowToast.getTextOfLatestToast());
        controller.get().productButtons.get("ขนมปัง").performClick();
        // Destroying the activity and starting a fresh one checks that the two breads, 2 × 1500 =
        // 30.00, are restored from storage rather than held in memory.
        controller.pause().stop().destroy();
        MainActivity main = start();
        assertEquals("รวม 30.00 บาท", main.totalLabel.getText().toString());
        Ui.tap(main, "พอดี");
        Ui.tap(main, "ชำระเงิน");
        Ui.await(() -> Ui.dialog() != null && Ui.dialog().isShowing());
        assertTrue(shadowOf(Ui.dialog()).getMessage().toString().startsWith("สต๊อกไม่พอ\nขนมปัง: มี 1 ขาย 2"));
        // No bill may exist while the shortage dialog is open. Only the positive button saves it,
        // and stock then goes to 1 - 2 = -1.
        assertEquals(0, bills(store).size());
        Ui.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertEquals(1, bills(store).size());
        assertEquals(-1, store.product("ขนมปัง").getLong("stock"));
    }

    @Test public void refusesBlankNameZeroPriceAndBillsPastTrial() {
        MainActivity main = start();
        main.price.setText("10");
        Ui.tap(main, "เพิ่มรายการ");
        assertEquals("กรอกชื่อและราคาก่อนเพิ่มรายการ", Ui.message());
        main.name.setText("น้ำแข็ง");
        main.price.setText("0");
        Ui.tap(main, "เพิ่มรายการ");
        assertEquals("กรอกชื่อและราคาก่อนเพิ่มรายการ", Ui.message());
        // Setting the used-bill count to the trial limit makes the next checkout refuse and save
        // nothing.
        store.set("trialBillsUsed", "30");
        main.productButtons.get("ชาไทย").performClick();
        Ui.tap(main, "พอดี");
        Ui.tap(main, "ชำระเงิน");
        assertEquals("ทดลองครบ 30 บิลแล้ว กรุณาใส่ License เพื่อขายต่อ", Ui.message());
        assertEquals(0, bills(store).size());
    }

    @Test public void barcodesFromCameraAndHardwareScanner() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = start();
        Ui.tap(main, "สแกนบาร์โค้ด");
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertTrue(scan.getBooleanExtra("product", false));
        // A scanned code that matches a product adds it straight to the cart (25.00 for the tea).
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("barcode", "8850001"));
        assertEquals("รวม 25.00 บาท", main.totalLabel.getText().toString());

        long time = 1000;
        // Keys 20 ms apart from device 7 imitate a hardware scanner burst ending in Enter. In each
        // event the downTime is the old time and the eventTime is 20 ms later, so the 8850001
        // burst adds a second tea (50.00).
        for (int key : new int[] {KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_ENTER})
            main.dispatchKeyEvent(new KeyEvent(time, time += 20, KeyEvent.ACTION_DOWN, key, 0, 0, 7, 0));
        assertEquals("รวม 50.00 บาท", main.totalLabel.getText().toString());

        // A code that matches no product is placed in the code field for a new product instead of
        // changing the cart.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("barcode", "8859999"));
        assertEquals("8859999", main.codeField.getText().toString());
    }
}
