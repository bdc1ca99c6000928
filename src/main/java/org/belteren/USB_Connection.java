package org.belteren;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Keeps one static connection that every runnable from connect() shares. Native code receives the
 * endpoint addresses and the file descriptor once an interface is claimed.
 */
public class USB_Connection {
    /**
     * Static, so the three filters are registered once per process, however many times connect()
     * runs.
     */
    private static boolean filters_setted = false;
    private static UsbDeviceConnection connection;


    private static native void set_readEndpoint(int ep);
    private static native void set_writeEndpoint(int ep);
    private static native void set_file_descriptor(int fd);
    private static native void send_to_gp(int status);
    private static native void notifyDeviceDetached(int file_descriptor);
    private static native void notifyDeviceAttached(int file_descriptor);

    private static native void transmit_to_cpp(String message);


    /**
     * Each call builds a new runnable with its own manager and permission intent.
     */
    private static Runnable createRunnable(final Context my_context){
        return new Runnable() {
            private UsbManager my_usbmanager;
            private final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
            // The custom action here is the one the receiver filters on, so permission replies
            // reach onReceive.
            private PendingIntent mPermissionIntent = PendingIntent.getBroadcast(my_context, 0, new Intent(ACTION_USB_PERMISSION), 0);


            @Override
            public void run()
            {
                // We will register the BroadcastReceiver here (It will do the events to react for different occurence).
                if (USB_Connection.filters_setted == false)
                {
                    // Only the first runnable registers its receiver. Later broadcasts therefore
                    // rescan through that first runnable's run().
                    my_context.registerReceiver(usbManagerBroadcastReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
                    my_context.registerReceiver(usbManagerBroadcastReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
                    my_context.registerReceiver(usbManagerBroadcastReceiver, new IntentFilter(ACTION_USB_PERMISSION));
                    USB_Connection.filters_setted = true;
                }


                // We will initialize the USB Manager.
                my_usbmanager = (UsbManager)my_context.getSystemService(Context.USB_SERVICE);

                // Now It is the time to discover the all connected devices to the system.
                HashMap<String,UsbDevice> my_dev_list = my_usbmanager.getDeviceList();

                // An empty list reports "No Device Connected". A non-empty list with no matching
                // device reports nothing.
                if (my_dev_list.size() != 0) // If size of the hash map is not zero, then it is good news.
                {

                    // We will make a iterator for the loop
                    Iterator<UsbDevice> my_iterator = my_dev_list.values().iterator();
                    UsbDevice my_device;  // This object will hold the information of the target device.

                    // We will go through each object.
                    while (my_iterator.hasNext())
                    {
                        my_device = my_iterator.next();

                        // Only the first device matching both ids is used, and the scan ends after
                        // trying to connect to it.
                        if (my_device.getVendorId() == 0x0483 && my_device.getProductId() == 0x5740 )   // This is the our target.
                        {
                            // Here is the route to connect
                            USB_Connection.transmit_to_cpp("Device Founded on USB");
                            connectToDevice(my_device);
                            return;
                        }

                    }

                }
                else
                    USB_Connection.transmit_to_cpp("No Device Connected on USB");

            } // END of RUN

            // Returns -1 when permission is missing or the open fails, and 1 otherwise. The
            // permission request is asynchronous, and its broadcast reruns run(), which retries
            // this method.
            private int connectToDevice(final UsbDevice my_new_device)
            {
                if(my_usbmanager.hasPermission(my_new_device) == false)  // It means that, we don't have the permission to connect the device. So request the permission.
                {
                    my_usbmanager.requestPermission(my_new_device, mPermissionIntent);
                    return -1;
                }

                // So we need to open the device connection. A rescan replaces an open one, which is
                // closed first.
                if(USB_Connection.connection != null)
                    USB_Connection.connection.close();
                USB_Connection.connection = my_usbmanager.openDevice(my_new_device);
                if(USB_Connection.connection == null)
                    return -1;
                else
                {
                    // Now we will detect the every interface. If we detect the class 10, then, we register that interface as the stm32 using interface.
                    int my_interface_count = my_new_device.getInterfaceCount();
                    UsbInterface my_interface;

                    USB_Connection.transmit_to_cpp("Detected USB Interface Count : " + my_interface_count);

                    for(int index = 0; index < my_interface_count; index++)
                    {
                        my_interface = my_new_device.getInterface(index);
                        // Class 10 is the CDC data class, whose bulk endpoints carry the serial
                        // stream.
                        if(my_interface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA)
                        {
                            // This is the interface that we will use with the STM32 Device
                            int my_endpoint_count = my_interface.getEndpointCount();
                            UsbEndpoint my_endpoint;

                            USB_Connection.transmit_to_cpp("CDC Interface Endpoint Count : " + my_endpoint_count);

                            for(int ep = 0; ep < my_endpoint_count; ep++)
                            {
                                my_endpoint = my_interface.getEndpoint(ep);

                                // Only bulk endpoints are forwarded. If several share a direction,
                                // the last one found wins.
                                if(my_endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
                                {
                                    switch(my_endpoint.getDirection())
                                    {
                                        case UsbConstants.USB_DIR_OUT :
                                            USB_Connection.set_writeEndpoint( my_endpoint.getAddress() );
                                            break;
                                        case UsbConstants.USB_DIR_IN :
                                            USB_Connection.set_readEndpoint( my_endpoint.getAddress() );
                                            break;
                                        default :
                                            break;
                                    }
                                }
                            }
                            // Force is true, so a bound kernel driver is detached. Only the first
                            // class-10 interface is claimed.
                            USB_Connection.connection.claimInterface(my_interface, true);

                            // The descriptor is sent after both endpoints, so native code has the
                            // addresses by the time it gets the descriptor.
                            USB_Connection.set_file_descriptor(USB_Connection.connection.getFileDescriptor());

                            return 1;
                        }


                    }
                    return 1;   // Device didn't have usb cdc interface
                }

            }


            private final BroadcastReceiver usbManagerBroadcastReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    try
                    {

                        String action = intent.getAction();

                        // A grant and a denial both rerun the scan. After a denial, hasPermission
                        // is still false, so the scan requests permission again.
                        if (ACTION_USB_PERMISSION.equals(action))
                        {
                            synchronized (this)
                            {
                                run();
                                USB_Connection.transmit_to_cpp("run success 1");
                            }
                        }

                        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
                        {
                            USB_Connection.transmit_to_cpp("Device Attached");
                            synchronized (this)
                            {
                                run();
                                USB_Connection.transmit_to_cpp("run success 2");
                            }
                        }
                        if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
                        {
                            USB_Connection.transmit_to_cpp("Device Detached");
                            synchronized (this)
                            {
                                // When the target device is detached, each of its interfaces is released
                                // on the shared connection before it is closed. Native code gets the
                                // closed descriptor, or -1 when no connection was closed.
                                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                                int file_descriptor = -1;
                                if (connection != null && device != null && device.getVendorId() == 0x0483 && device.getProductId() == 0x5740)
                                {
                                    file_descriptor = connection.getFileDescriptor();
                                    for(int index = 0; index < device.getInterfaceCount(); index++)
                                        connection.releaseInterface(device.getInterface(index));
                                    connection.close();
                                    connection = null;
                                }
                                USB_Connection.notifyDeviceDetached(file_descriptor);
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        // Any exception in the handler reaches native code only as this fixed
                        // message.
                        USB_Connection.transmit_to_cpp("Java Error 3");
                    }

                }
            };
        };
    }


    public static void connect(Context my_context, String message)
    {
        try
        {
            // First of all, we need to create a Handler, that Handler will take the UI Thread. Then, we will assign the Run function.
            // Posting to the main looper makes the scan and the receiver registration run on the
            // UI thread, not on the caller's thread.
            new Handler(Looper.getMainLooper()).post(createRunnable(my_context));
        }
        catch(Exception e)
        {
            // Failures here are only printed. Native code is not notified.
            e.printStackTrace();
        }

    }
}
