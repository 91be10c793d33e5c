/*
 * Exercises BluetoothPrinter against the fake printer socket from PrinterActivityTest, along with
 * the raw bytes EscPos writes. run() submits work and blocks until the error callback fires,
 * returning null on success or the message shown to the user. The tests cover a paused printer
 * refusing work until reconnect, a closed socket reported as a failure with the busy flag cleared,
 * Bluetooth being off, and the exact feed, cut and drawer sequences.
 */
package com.evratix.line;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPrinterTest {
    /**
     * Holds the last callback's error message; null means the work succeeded.
     */
    final String[] result = new String[1];
    boolean told;

    String run(BluetoothPrinter printer, BluetoothPrinter.Work work) {
        // Cleared before each submit so the wait below only ends on this call's callback.
        told = false;
        printer.submit(PrinterActivityTest.ADDRESS, work, error -> { result[0] = error; told = true; });
        Ui.await(() -> told);
        return result[0];
    }

    @Test public void pauseRefusesWorkUntilReconnect() throws IOException {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        PrinterActivityTest.printer(received);
        BluetoothPrinter printer = BluetoothPrinter.get(RuntimeEnvironment.getApplication());
        printer.pause();
        // While paused, work is refused with a message and no connection is opened.
        assertTrue(run(printer, EscPos::drawer).startsWith("ตัดการเชื่อมต่อเครื่องพิมพ์อยู่"));
        assertFalse(printer.connected(PrinterActivityTest.ADDRESS));

        told = false;
        printer.reconnect(PrinterActivityTest.ADDRESS, error -> { result[0] = error; told = true; });
        Ui.await(() -> told);
        assertNull(result[0]);
        assertTrue(printer.connected(PrinterActivityTest.ADDRESS));
        assertFalse(printer.connected("AA:BB:CC:DD:EE:FF"));
        assertNull(run(printer, EscPos::drawer));
        // The drawer command is exactly 5 bytes, which is what arrives at the fake printer.
        assertEquals(5, PrinterActivityTest.drain(received, 5).length);
        printer.disconnect();
    }

    @Test public void failedConnectionIsReported() throws IOException {
        BluetoothSocket socket = PrinterActivityTest.printer(new ByteArrayOutputStream());
        // Closing the fake socket before use makes the connection fail.
        socket.close();
        BluetoothPrinter printer = BluetoothPrinter.get(RuntimeEnvironment.getApplication());
        assertTrue(run(printer, EscPos::drawer).startsWith("เชื่อมต่อหรือพิมพ์ไม่สำเร็จ"));
        assertFalse(printer.connected(PrinterActivityTest.ADDRESS));
        // A failed job must still clear the busy flag, or later work would be blocked.
        assertFalse(printer.busy.get());
    }

    @Test public void bluetoothOffIsExplained() throws IOException {
        PrinterActivityTest.printer(new ByteArrayOutputStream());
        BluetoothPrinter printer = BluetoothPrinter.get(RuntimeEnvironment.getApplication());
        shadowOf(printer.adapter()).setEnabled(false);
        try { printer.paired(); throw new AssertionError(); }
        catch (IllegalStateException e) { assertEquals("Bluetooth ปิดอยู่ กรุณาเปิด Bluetooth ก่อน", e.getMessage()); }
    }

    @Test public void escPosCutAndDrawerBytes() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        EscPos.finish(out, 10, false);
        // A feed of 10 gives 10 × 8 = 80 dots in one ESC J command.
        assertArrayEquals(new byte[] {0x1B, 'J', 80}, out.toByteArray());
        out.reset();
        EscPos.finish(out, 40, true);
        // A feed of 40 gives 320 dots, split as 255 + 65 because one ESC J command holds at most
        // 255, then GS V 1 cuts.
        assertArrayEquals(new byte[] {0x1B, 'J', (byte) 255, 0x1B, 'J', 65, 0x1D, 'V', 1}, out.toByteArray());
        out.reset();
        EscPos.drawer(out);
        assertArrayEquals(new byte[] {0x1B, 'p', 0, 25, (byte) 250}, out.toByteArray());
    }
}
