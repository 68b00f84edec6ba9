/*
 * Stand-in for the USB host side of the card reader, a device that can't be had here: a
 * Robolectric shadow of UsbManager that plugs the reader (or another USB device) in and out,
 * broadcasting ACTION_USB_DEVICE_ATTACHED / DETACHED as Android does, keeps the permission requests
 * that the code makes and answers them, and can let opening the device fail.
 */
package cn.ixlaren.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.LinkedHashMap;
import java.util.Map;

@Implements(UsbManager.class)
public class ShadowUsbHost extends ShadowUsbManager {
    public static final int READER_VENDOR_ID = 0x06CE, READER_PRODUCT_ID = 0xE03F;
    /** When set, opening a device gives no connection, as when another program holds it. */
    public static boolean openFails;
    private static final Map<UsbDevice, PendingIntent> permissionRequests = new LinkedHashMap<>();

    /** A USB device with one HID interface (class 3, subclass 0, protocol 0). */
    public static UsbDevice device(String name, int vendorId, int productId) {
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {
                new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_HID, 0, 0)});
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null, "1.00",
                new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    public static UsbDevice reader() {
        return device("/dev/bus/usb/001/002", READER_VENDOR_ID, READER_PRODUCT_ID);
    }

    public static void plugIn(UsbDevice device, boolean permission) {
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permission);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED), device);
    }

    public static void unplug(UsbDevice device) {
        shadowOf(usbManager()).removeUsbDevice(device);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED), device);
    }

    /** The user allows every pending request: the requester's PendingIntent is sent. */
    public static void grantPendingRequests() throws PendingIntent.CanceledException {
        Map<UsbDevice, PendingIntent> requests = new LinkedHashMap<>(permissionRequests);
        permissionRequests.clear();
        for (Map.Entry<UsbDevice, PendingIntent> request : requests.entrySet()) {
            usbManager().grantPermission(request.getKey());
            request.getValue().send(RuntimeEnvironment.getApplication(), 0, new Intent()
                    .putExtra(UsbManager.EXTRA_DEVICE, request.getKey())
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Android's UsbManager.requestPermission always answers through pi, showing a dialog only when
     * permission is not yet held. Here the request is only stored, one per device with a later one
     * replacing the earlier, and nothing is sent until grantPendingRequests. This holds even for a
     * device plugged in with permission.
     */
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        permissionRequests.put(device, pi);
    }

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        return openFails ? null : super.openDevice(device);
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    private static void broadcast(Intent intent, UsbDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent.putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Unplugs every device and forgets the requests: call it before each test. */
    public static void reset() {
        ShadowUsbManager.reset();
        openFails = false;
        permissionRequests.clear();
    }
}
