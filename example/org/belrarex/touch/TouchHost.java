/*
 * Runs the app's storage check and USB connection in the order a host would: storage access
 * refused, which opens the settings screen, then the board plugged in, access allowed and the
 * board unplugged. Each step first changes shadow state, then calls the app or sends a broadcast,
 * then idles the main looper so the app's receivers run before the next step.
 */
package org.belrarex.touch;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Process;

import org.belteren.Stm32Board;
import org.belteren.USB_Connection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.talrivel.android_permissions;

/**
 * The example: plays the C++ host under Robolectric. Run it with `mvn -q test -Dtest=TouchHost`.
 */
@RunWith(RobolectricTestRunner.class)
public class TouchHost {
    @Test
    public void run() {
        Application application = RuntimeEnvironment.getApplication();
        UsbManager usbManager = application.getSystemService(UsbManager.class);
        UsbDevice board = Stm32Board.create();

        System.out.println("Host: android_permissions.get_manage_external_storage_perm, access not granted");
        ShadowEnvironment.addExternalDir("sdcard");
        // MODE_IGNORED makes access count as refused; without it no activity starts, and reading
        // the screen's action below throws a NullPointerException.
        shadowOf(application.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), application.getPackageName(), AppOpsManager.MODE_IGNORED);
        android_permissions.get_manage_external_storage_perm(application, "");
        Intent screen = shadowOf(application).getNextStartedActivity();
        System.out.println("Host: screen opened: " + screen.getAction() + " " + screen.getData());

        System.out.println("Host: board plugged in, USB_Connection.connect");
        // false adds the board without permission, so connect can only ask for it.
        shadowOf(usbManager).addOrUpdateUsbDevice(board, false);
        USB_Connection.connect(application, "");
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Host: the user allows access");
        usbManager.grantPermission(board);
        // Sent after grantPermission, so the receiver finds access already granted.
        application.sendBroadcast(new Intent("com.android.example.USB_PERMISSION"));
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Host: board unplugged");
        shadowOf(usbManager).removeUsbDevice(board);
        application.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, board));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
