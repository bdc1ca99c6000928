/*
 * Descriptors here come from a counter, not from opening any device node.
 */
package org.belteren;

import android.hardware.usb.UsbDeviceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Stand-in for the board's device node: each opened connection holds its own file descriptor,
 * numbered from 3 up as a process hands them out, and close() gives it back, so that the
 * connection then has none (-1), as on a device. Registered in robolectric.properties.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowBoardConnection extends ShadowUsbDeviceConnection {
    private static int next_descriptor = 3;
    private int descriptor = next_descriptor++;

    @Implementation
    protected int getFileDescriptor() {
        return descriptor;
    }

    @Implementation
    protected void close() {
        descriptor = -1;
    }
}
