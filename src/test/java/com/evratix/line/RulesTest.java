/*
 * Checks the small rule classes directly, one call per rule, outside any screen. Refused inputs
 * are checked through their exact messages.
 */
package com.evratix.line;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on, each with the branch that would break a job. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    static void refused(String message, Runnable call) {
        // fail throws an AssertionError, which is not a RuntimeException, so an accepted call
        // escapes the catch and fails the test.
        try { call.run(); fail("accepted"); } catch (RuntimeException e) { assertEquals(message, e.getMessage()); }
    }

    @Test public void hardwareScannerTakesFastBurstsOnly() {
        HardwareBarcode scanner = new HardwareBarcode();
        // Six keys 10 ms apart from device 3 come back as one code. The same keys 300 ms apart
        // give nothing.
        for (int i = 0; i < 6; i++) scanner.append('1' + i, 1000 + i * 10, 3);
        assertEquals("123456", scanner.idle());
        for (int i = 0; i < 6; i++) scanner.append('1' + i, 1000 + i * 300, 3);
        assertEquals("", scanner.idle());
        // A key from device 4 after one from device 3 keeps only "8", so a change of device drops
        // what came before it.
        scanner.append('9', 5000, 3);
        scanner.append('8', 5010, 4);
        assertEquals("8", scanner.finish());
    }

    @Test public void moneyAndPaymentSplits() {
        assertEquals(1250, Money.parse("12.5"));
        // Three decimal places are refused, while 12.5 becomes 1250 hundredths.
        refused("กรอกจำนวนเงินไม่เกิน 9,999,999.99 บาท (ทศนิยม 2 ตำแหน่ง)", () -> Money.parse("1.005"));
        // 10000 due minus 3000 and 1000 from other channels leaves 6000 in cash; 5000 was handed
        // over, so 1000 is short.
        PaymentAmounts paid = PaymentAmounts.calculate(10000, 5000, 3000, 1000);
        assertEquals(6000, paid.cash);
        assertEquals(1000, paid.shortfall);
        refused("ยอดโอนและอื่น ๆ รวมกันเกินยอดขาย", () -> PaymentAmounts.calculate(100, 0, 80, 30));
        // 100 is split in the ratio of three shares of 100 each out of 300; rounding down gives 33
        // each, and the 1 left over lands on the last share.
        assertArrayEquals(new long[] {33, 33, 34}, PaymentAmounts.cancelSplit(100, 300, 100, 100, 100));
        assertTrue(LitePolicy.due(System.currentTimeMillis(), 0));
        assertFalse(LitePolicy.due(LitePolicy.DAYS15, 1));
    }

    @Test public void productCodesKeepReservedAndUniqueCodes() throws JSONException {
        ProductCodes codes = new ProductCodes("");
        assertEquals("NP000002", codes.code("ชา"));
        assertEquals(ProductCodes.UNNAMED, codes.code(" "));
        // Codes are matched without regard to case: np000002 collides with the NP000002 just
        // handed out.
        try { codes.assign(null, "กาแฟ", "np000002"); fail(); } catch (JSONException e) { assertEquals("มีสินค้าใช้รหัสนี้แล้ว กรุณาใช้รหัสอื่น", e.getMessage()); }
        try { codes.assign(null, "กาแฟ", "NP000001"); fail(); } catch (JSONException e) { assertTrue(e.getMessage().startsWith("NP000001")); }
        assertEquals("", codes.find("np000001"));
        assertNull(codes.find("X1"));
    }

    @Test public void savingIsIdempotentAndVoidsOnce() throws Exception {
        Store store = new Store(RuntimeEnvironment.getApplication());
        JSONArray items = QuickCart.add(new JSONArray(), "ชา", 2500);
        String id = UUID.randomUUID().toString();
        store.saveSplit(id, "ชา", 2500, "cash", 2500, 0, 0, items);
        // Saving the same id twice counts as one trial bill.
        store.saveSplit(id, "ชา", 2500, "cash", 2500, 0, 0, items);
        assertEquals(1, store.trialUsed());
        refused("ยอดรวมไม่ตรงกับรายการ", () -> store.saveSplit(UUID.randomUUID().toString(), "ชา", 2000, "cash", 2500, 0, 0, items));
        store.adjust(UUID.randomUUID().toString(), id, true, null, "", "");
        // A second void of the same bill is refused.
        try { store.adjust(UUID.randomUUID().toString(), id, true, null, "", ""); fail(); } catch (JSONException e) { assertEquals("บิลนี้ยกเลิกแล้ว", e.getMessage()); }
        assertEquals(0, store.summary(0, Long.MAX_VALUE)[1]);
        store.close();
    }

    @Test public void qrAndDateRangesRefuseBadInput() {
        String qr = PaymentQr.promptpay("081-234-5678", 100);
        assertTrue(qr.contains("0113" + "0066812345678"));
        // Changing only the last character of an otherwise valid payload must be refused with
        // PaymentQr.bad's message.
        refused(PaymentQr.bad().getMessage(), () -> PaymentQr.imported(qr.substring(0, qr.length() - 1) + (qr.endsWith("0") ? "1" : "0"), 100));
        refused("วันสิ้นสุดต้องไม่ก่อนวันเริ่มต้น", () -> SalesDateRange.of(2 * 86400000L, 0));
    }
}
