/*
 * Drives a USB ID-card reader through ESTUsbDeviceLib and reports results to listener callbacks.
 * The constructor, reached only through Builder, registers receivers for the permission broadcast
 * and for USB attach and detach. create finds the reader by vendor and product ID, then either
 * opens it or asks for permission. collect starts a background task that polls until one card is
 * read. destroy stops polling, unregisters the receivers and closes the library. collect needs a
 * successful create first, and estUsbDeviceLib doubles as the lock shared by the poll thread and
 * destroy.
 */
package cn.ixlaren.lib.idcard;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.util.Log;

import com.tellaza.usbdevice.ESTUsbDeviceLib;

import java.util.HashMap;

public class EST100IDCardDevice implements IDCardDevice {
    /**
     * 设备厂商ID
     */
    private static final int VID = 1742;
    /**
     * 设备ID
     */
    private static final int PID = 57407;
    /**
     * log tag
     */
    private static final String TAG = EST100IDCardDevice.class.getSimpleName();
    /**
     * 通过intent action 授权
     */
    private static final String ACTION_USB_PERMISSION = "cn.ixlaren.EST100IDCardDevice.USB_PERMISSION";

    private boolean debug;
    private Context context;
    /**
     * Milliseconds the poll loop sleeps after each attempt that yields no card; Builder defaults
     * it to 100.
     */
    private int interval;
    /**
     * Only the beep after a successful read depends on this; create beeps after every successful
     * open.
     */
    private boolean beep;
    /**
     * Set by create and null before it, so until then attach and detach broadcasts are ignored and
     * destroy skips onClose.
     */
    private DeviceListener deviceListener;
    private ESTUsbDeviceLib estUsbDeviceLib;
    /**
     * Null until create finds a matching device, and reset by destroy; collect refuses to start
     * while it is null.
     */
    private UsbDevice usbDevice;
    /**
     * 是否正在采集
     */
    private volatile boolean collecting;
    /**
     * 当前的采集任务
     */
    private AsyncTask<Void, Void, IDCardInfo> task;

    /**
     * Receivers are registered once per instance here, not in create, and only destroy unregisters
     * them.
     */
    private EST100IDCardDevice(Builder builder) {
        context = builder.context;
        interval = builder.interval;
        beep = builder.beep;
        debug = builder.debug;
        estUsbDeviceLib = new ESTUsbDeviceLib(context);
        context.registerReceiver(permissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
        IntentFilter usbIntentFilter = new IntentFilter();
        usbIntentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbIntentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(usbReceiver, usbIntentFilter);
    }

    @Override
    public void create(DeviceListener listener) {
        deviceListener = listener;
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        // Takes the first device whose vendor and product IDs both match.
        for (UsbDevice device : deviceList.values()) {
            if (device.getVendorId() == VID && device.getProductId() == PID) {
                usbDevice = device;
                break;
            }
        }
        if (usbDevice == null) {
            listener.onNotExist(VID, PID);
            return;
        }
        if (usbManager.hasPermission(usbDevice)) {
            listener.onHasPermission(usbDevice);
            // Closing first lets a repeated create, such as the one an attach broadcast triggers,
            // reopen the device instead of reusing a handle that is still open.
            if (estUsbDeviceLib.isOpen()) {
                estUsbDeviceLib.closeDevice();
            }
            boolean openResult = estUsbDeviceLib.openDevice();
            if (openResult) {
                estUsbDeviceLib.demoBeepOn();
                listener.onCreateSuccess(usbDevice);
            } else {
                listener.onCreateError(-2, "打开设备失败");
            }
        } else {
            // Without permission the device is not opened: permissionReceiver only records the
            // granted device, so create has to run again to open it.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    0,
                    new Intent(ACTION_USB_PERMISSION),
                    0);
            usbManager.requestPermission(usbDevice, pendingIntent);
            listener.onUnauthorized(usbDevice);
        }
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void collect(CollectListener listener) {
        // Both a found device and an open library are required; otherwise the listener gets code
        // -1 at once.
        if (usbDevice == null || !estUsbDeviceLib.isOpen()) {
            log("设备未打开, 请先调用 create 方法打开设备！");
            listener.onFailed(-1, "请先打开设备！");
            return;
        }
        // A second call while a task is running is dropped without calling its listener.
        if (collecting) {
            log("采集中，请不要重复调用采集！");
            return;
        }
        task = new AsyncTask<Void, Void, IDCardInfo>() {
            @Override
            protected void onPreExecute() {
                collecting = true;
            }

            @Override
            protected IDCardInfo doInBackground(Void... voids) {
                // Polls until a card is read or stopCollect cancels this task. A non-zero result or
                // a card type other than 0 is not reported; it simply retries. Each read holds
                // estUsbDeviceLib, so destroy can't close the device in the middle of it.
                while (collecting && !isCancelled()) {
                    int ret;
                    synchronized (estUsbDeviceLib) {
                        ret = estUsbDeviceLib.PICC_ReadIDCardMsg(context.getPackageName());
                    }
                    if (ret == 0) {
                        IDCardInfo idCardInfo = new IDCardInfo();
                        // The type is read only after a read returns 0; types other than 0 fall
                        // through to the sleep and are polled again.
                        idCardInfo.type = estUsbDeviceLib.GetCardType();
                        // 居民身份证
                        if (idCardInfo.type == 0) {
                            idCardInfo.avatar = estUsbDeviceLib.getBitmap();
                            idCardInfo.name = estUsbDeviceLib.getName();
                            idCardInfo.sex = estUsbDeviceLib.getSex();
                            idCardInfo.nation = estUsbDeviceLib.getNation();
                            idCardInfo.birth = estUsbDeviceLib.getBirth();
                            idCardInfo.address = estUsbDeviceLib.getAddress();
                            idCardInfo.idNo = estUsbDeviceLib.getIDNo();
                            idCardInfo.department = estUsbDeviceLib.getDepartment();
                            idCardInfo.effectDate = estUsbDeviceLib.getEffectDate();
                            if (beep) {
                                synchronized (estUsbDeviceLib) {
                                    estUsbDeviceLib.demoBeepOn();
                                }
                            }
                            return idCardInfo;
                        }
                    }
                    try {
                        // An interrupt only prints its stack trace, and the loop goes on while
                        // collecting holds.
                        Thread.sleep(interval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(IDCardInfo idCardInfo) {
                // Once stopCollect has run, the result is dropped and neither listener method is
                // called.
                if (!collecting) {
                    return;
                }
                if (idCardInfo == null) {
                    listener.onFailed(-2, "采集失败");
                } else {
                    listener.onSucceed(idCardInfo);
                }
                // Each collect delivers at most one card; clearing collecting lets the next
                // collect start a new task.
                stopCollect();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void stopCollect() {
        collecting = false;
        // A cancelled task neither polls again nor delivers, even when collect starts another.
        if (task != null) {
            // false lets a read already in progress finish instead of interrupting it.
            task.cancel(false);
        }
    }

    @Override
    public void destroy() {
        stopCollect();
        usbDevice = null;
        // A second destroy, for example detach after a manual destroy, unregisters receivers that
        // are no longer registered. That throws, and the exception is caught here. closeDevice
        // unregisters ESTUsbDeviceLib's own receiver, which a second create already did.
        try {
            context.unregisterReceiver(permissionReceiver);
            context.unregisterReceiver(usbReceiver);
            if (estUsbDeviceLib != null) {
                // Waits for a read that the poll loop is making.
                synchronized (estUsbDeviceLib) {
                    estUsbDeviceLib.closeDevice();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without create there is no listener to tell.
        if (deviceListener != null) {
            deviceListener.onClose();
        }
    }

    /**
     * Handles only its own action, and on a grant it records the device without opening it or
     * calling the listener.
     */
    private BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (!permission) {
                    // 授权未通过
                    return;
                }
                usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            }
        }
    };

    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both attach and detach broadcasts carry the device, which is filtered by the same
            // IDs as in create.
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device.getVendorId() != VID || device.getProductId() != PID) {
                return;
            }
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                if (deviceListener != null) {
                    deviceListener.onInsert(device);
                    // create scans the device list again instead of using this device object.
                    EST100IDCardDevice.this.create(deviceListener);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                if (deviceListener != null) {
                    deviceListener.onUnplug();
                    // destroy unregisters both receivers, so no later attach reaches this
                    // instance.
                    EST100IDCardDevice.this.destroy();
                }
            }
        }
    };

    public static class Builder {
        private Context context;
        /**
         * 读卡间隔，默认 100 毫秒
         */
        private int interval = 100;
        /**
         * 读取卡片信息后是否发出提示音，默认 true
         */
        private boolean beep = true;
        /**
         * 是否打印 log，默认 false
         */
        private boolean debug = false;

        /**
         * 设置 Context，必须设置。
         *
         * @param context
         */
        public Builder with(Context context) {
            this.context = context;
            return this;
        }

        public Builder interval(int interval) {
            this.interval = interval;
            return this;
        }

        public Builder beep(boolean beep) {
            this.beep = beep;
            return this;
        }

        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        /**
         * Context is the only required setting; the constructor registers receivers at once, so
         * every built instance needs destroy to release them.
         */
        public EST100IDCardDevice build() {
            if (context == null) {
                throw new RuntimeException("必须设置Context");
            }
            return new EST100IDCardDevice(this);
        }
    }

    /**
     * Writes only when the builder's debug flag was set.
     */
    private void log(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }
}
