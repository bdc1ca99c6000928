/*
 * No native code runs here; each call only records a line.
 */
package org.belteren;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the app's C++ side: the native methods that USB_Connection calls. Each one records
 * what it received, in order, and prints it. Registered for every Robolectric run in
 * robolectric.properties.
 */
@Implements(USB_Connection.class)
public class ShadowUSB_Connection {
    public static final List<String> received = new ArrayList<>();

    private static void receive(String line) {
        received.add(line);
        System.out.println("C++ side <- " + line);
    }

    @Implementation
    protected static void transmit_to_cpp(String message) {
        receive(message);
    }

    @Implementation
    protected static void set_readEndpoint(int ep) {
        receive("read endpoint " + ep);
    }

    @Implementation
    protected static void set_writeEndpoint(int ep) {
        receive("write endpoint " + ep);
    }

    @Implementation
    protected static void set_file_descriptor(int fd) {
        receive("file descriptor " + fd);
    }

    @Implementation
    protected static void notifyDeviceDetached(int file_descriptor) {
        receive("device detached, descriptor " + file_descriptor);
    }
}
