/*
 * Tests EST100IDCardDevice under Robolectric, with ShadowUsbHost standing in for USB plugging,
 * permission and opening, and ShadowCardReader for card contents and the beep counter. Both
 * shadows keep static state, so each test starts by resetting them. Every listener callback is
 * recorded as a short string in events or collected, so each test checks a whole callback sequence
 * with one list comparison. A device must be created before it can collect, and collect delivers
 * on the main looper, so tests run that looper until a result comes.
 */
package cn.ixlaren.lib.idcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.ixlaren.stubs.ShadowCardReader;
import cn.ixlaren.stubs.ShadowUsbHost;

@RunWith(RobolectricTestRunner.class)
public class EST100IDCardDeviceTest {
    /**
     * The shadow host treats this device as the card reader; plugIn and unplug act on it.
     */
    private final UsbDevice reader = ShadowUsbHost.reader();
    /**
     * Unrelated vendor 0x1234 and product 0x5678 (4660/22136 in decimal); create must not take it
     * for the reader.
     */
    private final UsbDevice otherDevice = ShadowUsbHost.device("/dev/bus/usb/001/009", 0x1234, 0x5678);
    /**
     * Each DeviceListener callback appends a tag here, and onNotExist and onCreateError also
     * append their arguments, so the order of callbacks can be asserted exactly.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Holds an IDCardInfo for each success, or a "failed code message" string for each failure.
     */
    private final List<Object> collected = new ArrayList<>();

    private final IDCardDevice.DeviceListener deviceListener = new IDCardDevice.DeviceListener() {
        @Override
        public void onInsert(UsbDevice device) {
            events.add("insert");
        }

        @Override
        public void onUnplug() {
            events.add("unplug");
        }

        @Override
        public void onNotExist(int vid, int pid) {
            events.add("notExist " + vid + "/" + pid);
        }

        @Override
        public void onCreateSuccess(UsbDevice device) {
            events.add("success");
        }

        @Override
        public void onCreateError(int code, String message) {
            events.add("error " + code + " " + message);
        }

        @Override
        public void onClose() {
            events.add("close");
        }

        @Override
        public void onHasPermission(UsbDevice device) {
            events.add("permission");
        }

        @Override
        public void onUnauthorized(UsbDevice device) {
            events.add("unauthorized");
        }
    };

    private final IDCardDevice.CollectListener collectListener = new IDCardDevice.CollectListener() {
        @Override
        public void onSucceed(IDCardInfo idCardInfo) {
            collected.add(idCardInfo);
        }

        @Override
        public void onFailed(int code, String message) {
            collected.add("failed " + code + " " + message);
        }
    };

    @Before
    public void resetReader() {
        // Shadow fields are static, so plugged devices, card data, beep counts and openFails would
        // otherwise carry over from the previous test.
        ShadowCardReader.reset();
        ShadowUsbHost.reset();
    }

    /**
     * No beep(...) call, so beeps keep their default: created() already counts one beep.
     */
    private static EST100IDCardDevice build() {
        return new EST100IDCardDevice.Builder().with(RuntimeEnvironment.getApplication())
                .interval(10).build();
    }

    /**
     * Sex "1" and nation "01" are raw codes; collectsAResidentCardAndBeeps expects them back as 男
     * and 汉.
     */
    private static void placeResidentCard() {
        ShadowCardReader.idText = ShadowCardReader.residentText("张三", "1", "01", "19900307",
                "北京市东城区景山前街4号", "110101199003070018", "北京市公安局东城分局", "20150101",
                "20350101");
        // A 1024-byte photo, which the reader's decoding turns into the 102x126 avatar.
        ShadowCardReader.idPhoto = new byte[1024];
        Arrays.fill(ShadowCardReader.idPhoto, (byte) 0x42);
    }

    /** Runs the main looper, where collect delivers, until a result comes or 2 seconds pass. */
    private void idle(boolean untilCollected) throws InterruptedException {
        // At most 100 rounds of 20 ms each. With untilCollected false the loop never ends early,
        // so it always waits the full time, long enough for any stray callback to arrive.
        for (int wait = 0; wait < 100 && !(untilCollected && !collected.isEmpty()); wait++) {
            Thread.sleep(20);
            // Runs the callbacks that collect posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private EST100IDCardDevice created() {
        // Plugged in with permission granted, so create gives "permission" then "success".
        ShadowUsbHost.plugIn(reader, true);
        EST100IDCardDevice device = build();
        device.create(deviceListener);
        return device;
    }

    @Test
    public void buildsOnlyWithAContext() {
        // Builder.build() without with(...) throws a RuntimeException; its message says a Context
        // must be set.
        RuntimeException missing = assertThrows(RuntimeException.class,
                () -> new EST100IDCardDevice.Builder().interval(10).beep(false).build());
        assertEquals("必须设置Context", missing.getMessage());

        new EST100IDCardDevice.Builder().with(RuntimeEnvironment.getApplication()).interval(10)
                .beep(false).debug(true).build();
        // its own permission and USB receivers, and those of ESTUsbDeviceLib
        assertEquals(4, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }

    @Test
    public void createOpensThePermittedReaderAndBeeps() {
        created();
        assertEquals(Arrays.asList("permission", "success"), events);
        // Opening the reader beeps once, because beeps are on by default.
        assertEquals(1, ShadowCardReader.beeps);
    }

    @Test
    public void createReportsAMissingReaderAnUnopenableOneAndAsksForPermission() throws Exception {
        ShadowUsbHost.plugIn(otherDevice, true);
        EST100IDCardDevice device = build();
        device.create(deviceListener);
        // The ids reported are not otherDevice's 4660/22136 but a fixed pair. This shows that
        // create found no matching reader.
        assertEquals(Arrays.asList("notExist 1742/57407"), events);

        events.clear();
        // After a failed create the device still watches USB events, so plugging in the reader
        // later starts a new attempt; here opening fails with code -2.
        ShadowUsbHost.openFails = true;
        ShadowUsbHost.plugIn(reader, true);
        assertEquals(Arrays.asList("insert", "permission", "error -2 打开设备失败"), events);

        events.clear();
        ShadowUsbHost.openFails = false;
        // Without permission the insert ends in onUnauthorized. A second create after the request
        // is granted then opens the reader.
        ShadowUsbHost.plugIn(reader, false);
        assertEquals(Arrays.asList("insert", "unauthorized"), events);
        ShadowUsbHost.grantPendingRequests();
        device.create(deviceListener);
        assertEquals(Arrays.asList("insert", "unauthorized", "permission", "success"), events);
    }

    @Test
    public void collectsAResidentCardAndBeeps() throws Exception {
        EST100IDCardDevice device = created();
        placeResidentCard();
        // collect returns at once and polls in the background; the result arrives on the main
        // looper.
        device.collect(collectListener);
        idle(true);

        IDCardInfo info = (IDCardInfo) collected.get(0);
        // Type 0 marks a resident card. Sex and nation come back as text, not as the raw codes.
        assertEquals(0, info.type);
        assertEquals("张三", info.name);
        assertEquals("男", info.sex);
        assertEquals("汉", info.nation);
        assertEquals("19900307", info.birth);
        assertEquals("北京市东城区景山前街4号", info.address);
        assertEquals("110101199003070018", info.idNo);
        assertEquals("北京市公安局东城分局", info.department);
        assertEquals("20150101", info.effectDate);
        assertEquals(102, info.avatar.getWidth());
        assertEquals(126, info.avatar.getHeight());
        // Two beeps: one on create and one on the successful read.
        assertEquals(2, ShadowCardReader.beeps);
    }

    @Test
    public void collectFollowsItsRules() throws Exception {
        EST100IDCardDevice device = build();
        device.collect(collectListener);
        // Asserted without idling, so collect before create fails synchronously, with -1 and a
        // message asking to open the device first.
        assertEquals(Arrays.asList("failed -1 请先打开设备！"), collected);

        collected.clear();
        ShadowUsbHost.plugIn(reader, true);
        EST100IDCardDevice quiet = new EST100IDCardDevice.Builder()
                .with(RuntimeEnvironment.getApplication()).interval(10).beep(false).build();
        quiet.create(deviceListener);
        List<Object> second = new ArrayList<>();
        // A second collect while the first is still polling is ignored: its listener gets neither
        // a result nor a failure.
        quiet.collect(collectListener);
        quiet.collect(new IDCardDevice.CollectListener() {
            @Override
            public void onSucceed(IDCardInfo idCardInfo) {
                second.add(idCardInfo);
            }

            @Override
            public void onFailed(int code, String message) {
                second.add(code);
            }
        });
        // Byte 248 is the low byte of character 124 in the foreign-card layout used in
        // ESTUsbDeviceLibTest (60+1+15+3+15+8+8+8+6 = 124 characters, 2 bytes each). An empty card
        // of that kind gives no callback while polling continues.
        ShadowCardReader.idText = ShadowCardReader.residentText("", "1", "", "", "", "", "", "",
                "");
        ShadowCardReader.idText[248] = 'I';
        idle(false);
        assertTrue(collected.isEmpty());

        placeResidentCard();
        // Polling goes on after the unaccepted card, so placing a resident card now yields exactly
        // one result.
        idle(true);
        assertEquals(1, collected.size());
        assertTrue(second.isEmpty());
        // A default device beeps twice for create plus a read; beep(false) leaves one of those
        // two.
        assertEquals(1, ShadowCardReader.beeps);
    }

    @Test
    public void stopCollectEndsThePollWithoutACallback() throws Exception {
        EST100IDCardDevice device = created();
        device.collect(collectListener);
        // Lets the poll start before it is stopped.
        Thread.sleep(50);
        device.stopCollect();
        placeResidentCard();
        idle(false);
        // After stopCollect even a readable card produces no success and no failure.
        assertTrue(collected.isEmpty());
    }

    @Test
    public void destroyClosesTheReaderAndStopsListening() throws Exception {
        EST100IDCardDevice device = created();
        device.destroy();
        // After destroy a new plug-in adds no events, and collect fails as if the device were
        // never opened.
        ShadowUsbHost.plugIn(reader, true);
        device.collect(collectListener);
        assertEquals(Arrays.asList("permission", "success", "close"), events);
        assertEquals(Arrays.asList("failed -1 请先打开设备！"), collected);
    }

    @Test
    public void followsTheReaderBeingPluggedInAndOut() {
        // otherDevice coming and going after create adds nothing. Unplugging the reader gives
        // "unplug" followed by "close".
        EST100IDCardDevice device = build();
        // Before create there is no listener to tell: both events are ignored.
        ShadowUsbHost.plugIn(reader, true);
        ShadowUsbHost.unplug(reader);
        device.create(deviceListener);
        ShadowUsbHost.plugIn(otherDevice, true);
        ShadowUsbHost.unplug(otherDevice);
        ShadowUsbHost.plugIn(reader, true);
        ShadowUsbHost.unplug(reader);
        assertEquals(Arrays.asList("notExist 1742/57407", "insert", "permission", "success",
                "unplug", "close"), events);
    }

    @Test
    public void destroyCopesWithoutCreateTwiceAndAfterAnotherCreate() {
        // destroy on a device never created adds no event.
        build().destroy();

        ShadowUsbHost.plugIn(reader, true);
        EST100IDCardDevice unplugged = build();
        unplugged.create(deviceListener);
        // The unplug already gives "unplug" and "close", yet each of the two destroy calls adds
        // another "close".
        ShadowUsbHost.unplug(reader);
        unplugged.destroy();
        unplugged.destroy();

        ShadowUsbHost.plugIn(reader, true);
        EST100IDCardDevice reopened = build();
        reopened.create(deviceListener);
        // Each create on an already open reader reports "permission" and "success" again; the
        // single destroy then closes once.
        reopened.create(deviceListener);
        reopened.destroy();
        assertEquals(Arrays.asList("permission", "success", "unplug", "close", "close", "close",
                "permission", "success", "permission", "success", "close"), events);
    }

    @Test
    public void toStringListsTheFieldsButNotTheAvatar() {
        // type is never set and stays 0. toString prints the text fields in declaration order and
        // leaves out avatar.
        IDCardInfo info = new IDCardInfo();
        info.name = "张三";
        info.sex = "男";
        info.nation = "汉";
        info.birth = "19900307";
        info.address = "北京市";
        info.idNo = "110101199003070018";
        info.department = "北京市公安局";
        info.effectDate = "20150101";
        assertEquals("IDCardInfo{type=0, name='张三', sex='男', nation='汉', birth='19900307'"
                + ", address='北京市', idNo='110101199003070018', department='北京市公安局'"
                + ", effectDate='20150101'}", info.toString());
    }
}
