/*
 * Each call returns a new device object built from framework classes.
 */
package org.belteren;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * Stand-in for the USB board: an STM32 virtual COM port (vendor 0x0483, product 0x5740) with a
 * CDC control interface (class 2, one interrupt IN endpoint) and a CDC data interface (class 10,
 * bulk IN 0x81 and bulk OUT 0x01), built from the framework's own USB classes.
 */
public class Stm32Board {
    public static UsbDevice create() {
        UsbInterface control = new UsbInterface(0, 0, "CDC control", 2, 2, 1);
        control.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x82, 3, 8, 16)});
        UsbInterface data = new UsbInterface(1, 0, "CDC data", 10, 0, 0);
        data.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "VCP", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {control, data});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5740, 2, 0, 0, "STMicroelectronics",
                "STM32 Virtual ComPort", "2.00", new UsbConfiguration[] {configuration}, null,
                false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }
}
