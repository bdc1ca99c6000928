/*
 * Checks USB_Connection through the strings its native calls leave in
 * ShadowUSB_Connection.received, with Stm32Board as the device and ShadowBoardConnection handing
 * out descriptors. Each test changes the shadow UsbManager, calls connect or sends a broadcast,
 * then idles the main looper so receivers run before the assertions. The state involved is static,
 * so resetStatics restores it before every test; otherwise the expected descriptors and message
 * lists would depend on which tests ran first.
 */
package org.belteren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class USB_ConnectionTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = application.getSystemService(UsbManager.class);
    private final UsbDevice board = Stm32Board.create();

    @Before
    public void resetStatics() {
        // ReflectionHelpers throws at run time if these private field names no longer match
        // USB_Connection.
        ReflectionHelpers.setStaticField(USB_Connection.class, "filters_setted", false);
        ReflectionHelpers.setStaticField(USB_Connection.class, "connection", null);
        // 3 is the descriptor the assertions expect for the first connection opened in a test.
        ReflectionHelpers.setStaticField(ShadowBoardConnection.class, "next_descriptor", 3);
        ShadowUSB_Connection.received.clear();
    }

    /**
     * A null intent only idles the looper, flushing what connect posted.
     */
    private void broadcastAndRun(Intent intent) {
        if (intent != null)
            application.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void asksPermissionThenHandsEndpointsAndDescriptorToNative() {
        shadowOf(usbManager).addOrUpdateUsbDevice(board, false);
        USB_Connection.connect(application, "");
        // A single found message and nothing more: the board is seen but, lacking permission, not
        // opened.
        broadcastAndRun(null);
        assertEquals(List.of("Device Founded on USB"), ShadowUSB_Connection.received);

        usbManager.grantPermission(board);
        broadcastAndRun(new Intent("com.android.example.USB_PERMISSION"));
        // The second found message shows the permission reply triggers a new scan; 129 and 1 are
        // the data interface's endpoint addresses 0x81 and 0x01 from Stm32Board.
        assertEquals(List.of("Device Founded on USB", "Device Founded on USB", "Detected USB Interface Count : 2",
                "CDC Interface Endpoint Count : 2", "read endpoint 129", "write endpoint 1", "file descriptor 3",
                "run success 1"), ShadowUSB_Connection.received);
    }

    @Test
    public void noDeviceIsReported() {
        USB_Connection.connect(application, "");
        broadcastAndRun(null);
        assertEquals(List.of("No Device Connected on USB"), ShadowUSB_Connection.received);
    }

    @Test
    public void attachRescansAndConnects() {
        USB_Connection.connect(application, "");
        broadcastAndRun(null);
        // true adds the board with permission, so the attach broadcast alone leads to a
        // connection.
        shadowOf(usbManager).addOrUpdateUsbDevice(board, true);
        broadcastAndRun(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, board));
        List<String> received = ShadowUSB_Connection.received;
        assertEquals("Device Attached", received.get(1));
        assertEquals(List.of("file descriptor 3", "run success 2"), received.subList(received.size() - 2, received.size()));

        UsbDeviceConnection first = ReflectionHelpers.getStaticField(USB_Connection.class, "connection");
        // An attach intent without a device still reconnects: the first connection is closed, so
        // its shadow descriptor is -1, and the new one gets 4.
        broadcastAndRun(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        assertEquals(-1, first.getFileDescriptor());
        assertEquals("file descriptor 4", received.get(received.size() - 2));
    }

    @Test
    public void detachNotifiesNative() {
        shadowOf(usbManager).addOrUpdateUsbDevice(board, true);
        USB_Connection.connect(application, "");
        broadcastAndRun(null);
        List<String> received = ShadowUSB_Connection.received;
        UsbDevice keyboard = new UsbDevice.Builder("/dev/bus/usb/001/003", 0x046d, 0xc31c, 0, 0, 0, null, null, "1.00",
                new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        // A device other than the board still reaches the native side, but with -1 instead of the
        // open connection's descriptor 3.
        broadcastAndRun(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, keyboard));
        assertEquals(List.of("Device Detached", "device detached, descriptor -1"),
                received.subList(received.size() - 2, received.size()));

        shadowOf(usbManager).removeUsbDevice(board);
        broadcastAndRun(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, board));
        assertEquals(List.of("Device Detached", "device detached, descriptor 3"),
                received.subList(received.size() - 2, received.size()));
    }
}
