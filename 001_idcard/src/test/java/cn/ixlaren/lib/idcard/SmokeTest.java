package cn.ixlaren.lib.idcard;

import static org.junit.Assert.*;

import android.hardware.usb.UsbDevice;
import cn.ixlaren.stubs.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void smoke() throws Exception {
        ShadowUsbHost.plugIn(ShadowUsbHost.reader(), true);
        EST100IDCardDevice d = new EST100IDCardDevice.Builder().with(RuntimeEnvironment.getApplication()).build();
        final String[] r = new String[1];
        d.create(new IDCardDevice.DeviceListener() {
            public void onNotExist(int vid, int pid) { r[0] = "notexist"; }
            public void onCreateSuccess(UsbDevice device) { r[0] = "ok"; }
            public void onCreateError(int code, String message) { r[0] = "err"; }
        });
        assertEquals("ok", r[0]);
        assertEquals(1, ShadowCardReader.beeps);
    }
}
