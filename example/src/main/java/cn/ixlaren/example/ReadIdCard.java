/*
 * Loads one card description, then drives EST100IDCardDevice through a full read against
 * ShadowCardReader and ShadowUsbHost. main passes the file path to read through the example.card
 * system property, because JUnitCore creates the test class itself and takes no arguments for it.
 * read fills ShadowCardReader's static card fields, plugs in the reader with permission already
 * held, creates the device and starts collecting. The card arrives through a callback, so the test
 * polls the main looper until the result slot is filled or about five seconds pass, then prints
 * the card and destroys the device.
 */
package cn.ixlaren.example;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import cn.ixlaren.lib.idcard.EST100IDCardDevice;
import cn.ixlaren.lib.idcard.IDCardDevice;
import cn.ixlaren.lib.idcard.IDCardInfo;
import cn.ixlaren.stubs.ShadowCardReader;
import cn.ixlaren.stubs.ShadowUsbHost;

/**
 * Reads the ID card of a card file (UTF-8 properties: name, sex and nation codes, birth, address,
 * idNo, department, effectDate, expireDate, photo) from the stand-in reader, as an app does.
 * Robolectric runs code only through its runner, so main starts this class with JUnitCore.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadIdCard {

    public static void main(String[] args) {
        // With no argument, args[0] throws ArrayIndexOutOfBoundsException before any test runs.
        System.setProperty("example.card", args[0]);
        Result result = JUnitCore.runClasses(ReadIdCard.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // The exit status is 0 only when every test passed, and 1 for any failure JUnit recorded.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void read() throws Exception {
        // If the property is unset, for example when another runner starts this class, new
        // File(null) throws NullPointerException.
        File cardFile = new File(System.getProperty("example.card"));
        Properties card = new Properties();
        // A UTF-8 reader is used because Properties.load on a raw stream assumes ISO-8859-1, which
        // would garble names and addresses in Chinese.
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(cardFile),
                StandardCharsets.UTF_8)) {
            card.load(in);
        }
        // Every key must be present: a missing one gives null, which residentText's padding cannot
        // take. Longer values are cut to their fixed field widths, for example the name to 15
        // characters.
        ShadowCardReader.idText = ShadowCardReader.residentText(card.getProperty("name"),
                card.getProperty("sex"), card.getProperty("nation"), card.getProperty("birth"),
                card.getProperty("address"), card.getProperty("idNo"),
                card.getProperty("department"), card.getProperty("effectDate"),
                card.getProperty("expireDate"));
        // The photo name is resolved against the card file's folder. A bare card file name has no
        // parent, and then the photo is looked up in the working directory.
        ShadowCardReader.idPhoto = Files.readAllBytes(
                new File(cardFile.getParentFile(), card.getProperty("photo")).toPath());
        // Plugging in with permission true means no permission request has to be granted before
        // create.
        ShadowUsbHost.plugIn(ShadowUsbHost.reader(), true);

        EST100IDCardDevice device = new EST100IDCardDevice.Builder()
                .with(RuntimeEnvironment.getApplication())
                .build();
        device.create(new IDCardDevice.DeviceListener() {
            @Override
            public void onNotExist(int vid, int pid) {
                throw new IllegalStateException("no reader " + vid + "/" + pid);
            }

            @Override
            public void onCreateSuccess(UsbDevice usbDevice) {
                System.out.println("reader opened: " + usbDevice.getDeviceName());
            }

            @Override
            public void onCreateError(int code, String message) {
                throw new IllegalStateException(code + " " + message);
            }
        });
        // A one-element array lets the anonymous listener hand back its result, since it can only
        // capture effectively final locals.
        IDCardInfo[] read = new IDCardInfo[1];
        device.collect(new IDCardDevice.CollectListener() {
            @Override
            public void onSucceed(IDCardInfo idCardInfo) {
                read[0] = idCardInfo;
            }

            @Override
            public void onFailed(int code, String message) {
                throw new IllegalStateException(code + " " + message);
            }
        });
        // 100 passes of 50 ms give about 5 seconds. Each pass idles the main looper so that
        // callbacks posted to it can run and fill read[0].
        for (int wait = 0; read[0] == null && wait < 100; wait++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (read[0] == null) {
            throw new IllegalStateException("no card read");
        }
        System.out.println(read[0]);
        System.out.println("avatar: " + read[0].avatar.getWidth() + "x" + read[0].avatar.getHeight());
        device.destroy();
    }
}
