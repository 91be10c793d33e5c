/*
 * Tests the printer settings screen against a simulated bonded Bluetooth printer. The static
 * printer() sets up the adapter, device and socket and copies every byte the app writes into a
 * shared buffer. drain() then collects each job once the printer has gone quiet. MainActivityTest
 * reuses both helpers, so their setup has to stand on its own without this class's fields.
 */
package com.evratix.line;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PrinterActivityTest {
    static final String ADDRESS = "00:11:22:33:44:55";
    BluetoothAdapter adapter;
    final ByteArrayOutputStream received = new ByteArrayOutputStream();

    /** A bonded printer and Bluetooth on; what the app writes to its socket is collected. */
    static BluetoothSocket printer(ByteArrayOutputStream received) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // The printer singleton is cleared so each test opens its own connection instead of
        // reusing one from an earlier test.
        ReflectionHelpers.setStaticField(BluetoothPrinter.class, "instance", null);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("PT-210");
        shadowOf(adapter).setBondedDevices(Set.of(device));
        // Bytes the app writes to this socket's output stream come back out of
        // getOutputStreamSink, so reading the sink shows exactly what was sent.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothPrinter.SPP);
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // The sink read blocks, so it runs on its own daemon thread that never stops the JVM from
        // exiting. Writes are done under the buffer's lock because drain() reads and resets the
        // buffer from the test thread.
        Thread reader = new Thread(() -> {
            try { for (int b; (b = sink.read()) != -1; ) synchronized (received) { received.write(b); } } catch (IOException ignored) {}
        });
        reader.setDaemon(true);
        reader.start();
        return socket;
    }

    /**
     * First waits for at least atLeast bytes, then takes a new size every 250 ms until two
     * readings match. The bytes are returned and the buffer is cleared, so the next job's bytes
     * are read on their own.
     */
    static byte[] drain(ByteArrayOutputStream received, int atLeast) {
        Ui.await(() -> { synchronized (received) { return received.size() >= atLeast; } });
        // then until the printer goes quiet
        for (int size = -1; size != received.size(); ) {
            synchronized (received) { size = received.size(); }
            try { Thread.sleep(250); } catch (InterruptedException ignored) {}
        }
        synchronized (received) { byte[] bytes = received.toByteArray(); received.reset(); return bytes; }
    }

    @Before public void setUp() throws IOException {
        printer(received);
        adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    void confirm() {
        // Hardware tests ask for confirmation first. Clicking the positive button and idling lets
        // the job be sent before the bytes are drained.
        Ui.await(() -> Ui.dialog() != null && Ui.dialog().isShowing());
        Ui.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
    }

    @Test public void choosesConnectsAndSendsTestJobs() {
        PrinterActivity screen = Robolectric.buildActivity(PrinterActivity.class).setup().get();
        Spinner devices = Ui.all(screen, Spinner.class).get(0);
        // Item 0 of the device list is not a device, so the bonded printer is item 1, shown as
        // name · address. Selecting it saves the address at once.
        assertEquals("PT-210 · " + ADDRESS, devices.getAdapter().getItem(1));
        devices.setSelection(1);
        Ui.idle();
        assertEquals(ADDRESS, PrinterConfig.load(screen).address);

        Ui.tap(screen, "เชื่อมต่อและจำเครื่อง");
        assertEquals("เชื่อมต่อแล้ว", Ui.message());
        assertTrue(screen.printer.connected(ADDRESS));

        Ui.tap(screen, "ทดสอบตัดกระดาษ");
        confirm();
        assertEquals("ส่งคำสั่งแล้ว กรุณาตรวจผลที่เครื่องพิมพ์", Ui.message());
        assertArrayEquals(new byte[] {0x1B, 'J', (byte) 192, 0x1D, 'V', 1}, drain(received, 6));

        Ui.tap(screen, "ทดสอบเปิดลิ้นชัก");
        confirm();
        Ui.message();
        assertArrayEquals(new byte[] {0x1B, 'p', 0, 25, (byte) 250}, drain(received, 5));

        Ui.tap(screen, "ทดสอบพิมพ์ภาษาไทย");
        Ui.message();
        byte[] page = drain(received, 1000);
        // The Thai test page is checked by its first 13 bytes. The loop then counts non-zero bytes
        // in the 48 × 128 bytes that follow, needing more than 50 so that the first band is not
        // blank.
        assertArrayEquals(new byte[] {27, 64, 27, 97, 0, 0x1D, 'v', '0', 0, 48, 0, (byte) 128, 0}, Arrays.copyOf(page, 13));
        int ink = 0;
        for (int i = 13; i < 13 + 48 * 128; i++) ink += page[i] == 0 ? 0 : 1;
        assertTrue("the first band has text", ink > 50);
        // 58 mm paper: a 20 mm tail, no cut
        assertArrayEquals(new byte[] {0x1B, 'J', (byte) 160}, Arrays.copyOfRange(page, page.length - 3, page.length));

        Ui.tap(screen, "ตัดการเชื่อมต่อ");
        assertFalse(screen.printer.connected(ADDRESS));
        assertNotNull(Ui.text(screen, "ตัดการเชื่อมต่อแล้ว · หยุดใช้งานเครื่องพิมพ์"));
    }

    @Test public void keepsTrimPerPrinterAndPaper() {
        PrinterActivity screen = Robolectric.buildActivity(PrinterActivity.class).setup().get();
        Ui.all(screen, Spinner.class).get(0).setSelection(1);
        Ui.idle();
        EditText trim = Ui.all(screen, EditText.class).get(0);
        trim.setText("5");
        // Switching the second spinner to its other paper width loads that width's own trim, 0,
        // into the field. The saved config then reports 80, and loading the 58 profile for the
        // same printer still gives the 5 typed before.
        Ui.all(screen, Spinner.class).get(1).setSelection(1);
        Ui.idle();
        assertEquals("0", trim.getText().toString());
        PrinterConfig saved = PrinterConfig.load(screen);
        assertEquals(80, saved.paper);
        saved.paper = 58;
        saved.profile(screen);
        assertEquals(5, saved.adjust);

        trim.setText("60");
        // 60 lies outside the range of −50 to 50, so saving is refused.
        Ui.tap(screen, "บันทึกเครื่องพิมพ์");
        assertEquals("กรอกระยะท้ายบิลเป็นจำนวนเต็ม −50 ถึง 50 มม.", Ui.message());
    }

    @Test public void asksForPermissionOrBluetooth() {
        // The permission and adapter states are set before each new screen is built, because the
        // screen decides what to show while it is being set up.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        PrinterActivity screen = Robolectric.buildActivity(PrinterActivity.class).setup().get();
        assertNotNull(Ui.text(screen, "อนุญาต Bluetooth"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter).setEnabled(false);
        screen = Robolectric.buildActivity(PrinterActivity.class).setup().get();
        assertNotNull(Ui.text(screen, "Bluetooth ปิดอยู่"));
    }
}
