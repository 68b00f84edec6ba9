/*
 * Tests ESTUsbDeviceLib under Robolectric. ShadowUsbHost provides plugging, permission and
 * opening; ShadowCardReader provides card data, APDU handlers, contactless and tag state, and a
 * beep counter. Before each test both shadows are reset, a photo pattern is filled in, and the
 * reader is plugged in with permission and opened, so every test starts with an open reader and no
 * card. Tests place card contents in shadow fields, call the library's command methods, and check
 * return codes and output buffers. The shared codes are -12 for a reader that is not open, -2 when
 * no ID card answers, -20 when a contactless or contact card can't run a command, and the shadow's
 * FAIL.
 */
package com.tellaza.usbdevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import cn.ixlaren.stubs.ShadowCardReader;
import cn.ixlaren.stubs.ShadowUsbHost;

@RunWith(RobolectricTestRunner.class)
public class ESTUsbDeviceLibTest {
    /**
     * Taken from the shadow, so expectations follow whatever failure code it reports.
     */
    private static final int FAIL = ShadowCardReader.FAIL;
    private final UsbDevice reader = ShadowUsbHost.reader();
    private final byte[] photo = new byte[1024];
    private ESTUsbDeviceLib lib;

    @Before
    public void openReader() {
        ShadowCardReader.reset();
        ShadowUsbHost.reset();
        for (int i = 0; i < photo.length; i++) {
            // Consecutive bytes differ, so a shifted or reversed copy shows up. For example, i=0
            // gives 1, i=1 gives 8, and i=37 gives 260, which wraps to 4.
            photo[i] = (byte) (i * 7 + 1);
        }
        ShadowUsbHost.plugIn(reader, true);
        lib = new ESTUsbDeviceLib(RuntimeEnvironment.getApplication());
        // Succeeds without a permission prompt because the reader was plugged in with permission
        // granted.
        assertTrue(lib.openDevice());
    }

    private void placeResidentCard() {
        ShadowCardReader.idText = ShadowCardReader.residentText("张三", "1", "01", "19900307",
                "北京市东城区景山前街4号", "110101199003070018", "北京市公安局东城分局", "20150101",
                "20350101");
        ShadowCardReader.idPhoto = photo;
    }

    /** 128 UTF-16LE characters; each field is padded with spaces to its width. */
    private static byte[] text(String... fieldsAndWidths) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < fieldsAndWidths.length; i += 2) {
            text.append(String.format("%-" + fieldsAndWidths[i + 1] + "s", fieldsAndWidths[i]));
        }
        return String.format("%-128s", text).getBytes(StandardCharsets.UTF_16LE);
    }

    @Test
    public void opensInspectsAndClosesTheReader() {
        assertTrue(lib.isOpen());
        assertEquals(1, lib.usbPerState());
        // The link state is read live: it follows the unplug and the plug-in below without
        // reopening.
        assertEquals(1, lib.usbLinkerState());
        ShadowUsbHost.unplug(reader);
        assertEquals(0, lib.usbLinkerState());
        ShadowUsbHost.plugIn(reader, true);
        assertEquals(1, lib.usbLinkerState());

        lib.closeDevice();
        assertFalse(lib.isOpen());
        // Once closed, commands return -12 instead of reaching the reader.
        assertEquals(-12, lib.PICC_Reader_Request());
    }

    @Test
    public void openDeviceFailsWithoutReaderOrPermissionUntilGranted() throws Exception {
        lib.closeDevice();
        ShadowUsbHost.unplug(reader);
        ShadowUsbHost.plugIn(ShadowUsbHost.device("/dev/bus/usb/001/003", 0x1234, 0x5678), true);
        ESTUsbDeviceLib other = new ESTUsbDeviceLib(RuntimeEnvironment.getApplication());
        // Only an unrelated device is present, so opening fails.
        assertFalse(other.openDevice());
        assertFalse(other.isOpen());

        ShadowUsbHost.plugIn(reader, false);
        // The reader is there but not permitted: open fails and the permission state reads 0.
        assertFalse(other.openDevice());
        assertEquals(0, other.usbPerState());
        int beeps = ShadowCardReader.beeps;
        // Granting the pending request opens the library by itself, with no second openDevice
        // call, and that open beeps once.
        ShadowUsbHost.grantPendingRequests();
        assertTrue(other.isOpen());
        assertEquals(1, other.usbPerState());
        assertEquals(beeps + 1, ShadowCardReader.beeps);
    }

    @Test
    public void beeps() {
        assertTrue(lib.demoBeepOn());
        assertEquals(1, ShadowCardReader.beeps);
        lib.closeDevice();
        // A closed library neither beeps nor counts one.
        assertFalse(lib.demoBeepOn());
        assertEquals(1, ShadowCardReader.beeps);
    }

    @Test
    public void readsResidentIdCard() {
        placeResidentCard();
        // A return of 0 means the text and photo were read. The getters below then return fields
        // parsed from the card text, with codes "1" and "01" mapped to 男 and 汉.
        assertEquals(0, lib.PICC_ReadIDCardMsg("cn.ixlaren.test"));
        assertEquals(0, lib.GetCardType());
        assertEquals("张三", lib.getName());
        assertEquals("男", lib.getSex());
        assertEquals("汉", lib.getNation());
        assertEquals("19900307", lib.getBirth());
        assertEquals("北京市东城区景山前街4号", lib.getAddress());
        assertEquals("110101199003070018", lib.getIDNo());
        assertEquals("北京市公安局东城分局", lib.getDepartment());
        assertEquals("20150101", lib.getEffectDate());
        assertEquals("20350101", lib.getExpireDate());
        // getWlt hands back the photo bytes exactly as the card gave them.
        assertArrayEquals(photo, lib.getWlt());

        Bitmap avatar = lib.getBitmap();
        assertEquals(102, avatar.getWidth());
        assertEquals(126, avatar.getHeight());
        // The decoder's rows come bottom-up: its last row is the photo's top.
        int top = 125 * 102 * 3;
        assertEquals(0xFF000000 | (photo[top % 1024] & 0xFF) << 16
                | (photo[(top + 1) % 1024] & 0xFF) << 8 | photo[(top + 2) % 1024] & 0xFF,
                avatar.getPixel(0, 0));
    }

    @Test
    public void readsForeignResidentAndResidencePermitCards() {
        // Fields and widths of the foreign layout: English name 60, sex 1, id 15, nationality 3,
        // Chinese name 15, effect date 8, expire date 8, birth 8, a blank 6, and "I" in the 125th
        // character, which gives type 1.
        ShadowCardReader.idText = text("ZHANG SAN JOHN", "60", "2", "1", "USA110079010101", "15",
                "USA", "3", "张约翰", "15", "20200101", "8", "20300101", "8", "19790101", "8",
                "", "6", "I", "1");
        assertEquals(0, lib.PICC_ReadIDCardMsg("cn.ixlaren.test"));
        assertEquals(1, lib.GetCardType());
        // The English name comes back with its spaces removed. Sex "2" is read as 女 on this card,
        // and there is no nation, so getNation is null.
        assertEquals("ZHANGSANJOHN", lib.getEnName());
        assertEquals("张约翰", lib.getName());
        assertEquals("USA", lib.getNationalityCode());
        assertEquals("女", lib.getSex());
        assertEquals("19790101", lib.getBirth());
        assertEquals("USA110079010101", lib.getIDNo());
        assertEquals("20200101", lib.getEffectDate());
        assertEquals("20300101", lib.getExpireDate());
        assertNull(lib.getNation());

        // The layout keeps the resident order (name, sex, a blank, birth, address, id, department
        // and dates), then a 9-character and a 2-character field, a blank 3, and "J" in the 125th
        // character, which gives type 2.
        ShadowCardReader.idText = text("李四", "15", "1", "1", "", "2", "19800101", "8",
                "香港特别行政区", "35", "810000198001010012", "18", "公安部出入境管理局", "15",
                "20200101", "8", "20250101", "8", "H01234567", "9", "02", "2", "", "3", "J", "1");
        assertEquals(0, lib.PICC_ReadIDCardMsg("cn.ixlaren.test"));
        assertEquals(2, lib.GetCardType());
        assertEquals("李四", lib.getName());
        assertEquals("男", lib.getSex());
        assertEquals("香港特别行政区", lib.getAddress());
        assertEquals("810000198001010012", lib.getIDNo());
        // getTXZHM and getTXZQFCS return the 9- and 2-character fields.
        assertEquals("H01234567", lib.getTXZHM());
        assertEquals("02", lib.getTXZQFCS());
        assertEquals("20250101", lib.getExpireDate());
    }

    @Test
    public void readsIdCardWithFingerprint() {
        placeResidentCard();
        byte[] fingerprint = new byte[1024];
        Arrays.fill(fingerprint, (byte) 0x5A);
        ShadowCardReader.idFingerprint = fingerprint;
        assertEquals(0, lib.PICC_ReadIDCardMsgFp("cn.ixlaren.test"));
        assertEquals("110101199003070018", lib.getIDNo());
        assertArrayEquals(photo, lib.getWlt());
        assertArrayEquals(fingerprint, lib.getFingerPrint());
        // IsFingerExist returns the fingerprint's length in bytes, 1024 here.
        assertEquals(1024, lib.IsFingerExist());
    }

    @Test
    public void readsIdCardRaw() {
        placeResidentCard();
        byte[] fingerprint = new byte[1024];
        Arrays.fill(fingerprint, (byte) 0x5A);
        ShadowCardReader.idFingerprint = fingerprint;
        // The same read split into request, select and read steps. ReadIDFp reads the photo again
        // and adds the fingerprint.
        assertEquals(0, lib.PICC_Reader_ID_Request());
        assertEquals(0, lib.PICC_Reader_ID_Select());
        assertEquals(0, lib.PICC_Reader_ReadID());
        assertArrayEquals(photo, lib.getWlt());
        assertEquals(0, lib.PICC_Reader_ReadIDFp());
        assertArrayEquals(photo, lib.getWlt());
        assertArrayEquals(fingerprint, lib.getFingerPrint());
    }

    @Test
    public void readsIdNumberOnly() throws Exception {
        byte[] idNo = new byte[64];
        byte[] errMsg = new byte[64];
        // Java's "Unicode" charset is UTF-16 with a byte-order mark. Two characters of message
        // therefore take 6 bytes, and the 18-digit number takes 2 + 18 x 2 = 38 bytes.
        assertEquals(-2, lib.PICC_Reader_ReadIDMsg_SFZH(idNo, errMsg));
        assertEquals("无卡", new String(errMsg, 0, 6, "Unicode"));
        placeResidentCard();
        assertEquals(0, lib.PICC_Reader_ReadIDMsg_SFZH(idNo, new byte[64]));
        assertEquals("110101199003070018", new String(idNo, 0, 38, "Unicode"));
    }

    @Test
    public void readsIdCardUid() {
        placeResidentCard();
        ShadowCardReader.idUid = new byte[] {1, 2, 3, 4, 5, 6, 7, 8};
        byte[] uid = new byte[8];
        // Returns the UID length, 8, and copies the UID out.
        assertEquals(8, lib.PICC_Reader_ID_ReadUID(uid));
        assertArrayEquals(ShadowCardReader.idUid, uid);
    }

    @Test
    public void talksToContactCpuAndPsamCards() {
        List<String> apdus = new ArrayList<>();
        byte[] reply = new byte[42];
        Arrays.fill(reply, (byte) 0x33);
        reply[40] = (byte) 0x90;
        // Contact slot 1 uses the shadow's 0x0C entry and the PSAM uses 0x0E. Frames starting with
        // 0xFF are echoed back as PPS; any other command gets the 42-byte reply.
        ShadowCardReader.contactAtr.put(0x0C, ESTUsbDeviceLib.hex2byte("3B1A9600112233445566778899"));
        ShadowCardReader.contactApdu.put(0x0C, apdu -> {
            apdus.add(ESTUsbDeviceLib.byte2Hex(apdu));
            return apdu[0] == (byte) 0xFF ? apdu : reply;
        });
        byte[] atr = new byte[64];
        // Returns the ATR length, 13, copies the ATR out, and for this ATR sends exactly one PPS
        // frame first.
        assertEquals(13, lib.ICC_Reader_pre_PowerOn((byte) 1, atr));
        assertEquals("3B1A9600112233445566778899", ESTUsbDeviceLib.byte2Hex(atr, 0, 13));
        assertEquals(Arrays.asList("FF109679"), apdus);

        byte[] command = new byte[40];
        Arrays.fill(command, (byte) 0x44);
        byte[] response = new byte[256];
        // The command goes to the card unchanged, and the whole 42-byte reply, including its final
        // two bytes, is both returned as the length and copied.
        assertEquals(42, lib.ICC_Reader_Application((byte) 1, 40, command, response));
        assertEquals(ESTUsbDeviceLib.byte2Hex(command), apdus.get(1));
        assertArrayEquals(reply, Arrays.copyOf(response, 42));
        assertEquals(0, lib.ICC_Reader_PowerOff(1));
        assertEquals(0, lib.ICC_GetTimeOut((byte) 2));

        // TD1 announcing TA2 (specific mode): no PPS, only the ETU; TD1 without TA2: the PPS.
        ShadowCardReader.contactAtr.put(0x0C, ESTUsbDeviceLib.hex2byte("3B951110804A434F5033"));
        // No frame is added (the count stays at 2): this ATR makes power-on send no PPS.
        assertEquals(10, lib.ICC_Reader_pre_PowerOn((byte) 1, atr));
        assertEquals("3B951110804A434F5033", ESTUsbDeviceLib.byte2Hex(atr, 0, 10));
        assertEquals(2, apdus.size());
        ShadowCardReader.contactAtr.put(0x0C, ESTUsbDeviceLib.hex2byte("3B9596004A434F5033"));
        // This 9-byte ATR does make power-on send the PPS, so exactly one more frame appears.
        assertEquals(9, lib.ICC_Reader_pre_PowerOn((byte) 1, atr));
        assertEquals(Arrays.asList("FF109679"), apdus.subList(2, apdus.size()));

        ShadowCardReader.contactAtr.put(0x0E, ESTUsbDeviceLib.hex2byte("3B00"));
        // Unlike the other commands, PSAM power-on reports 1 on success and -1 on failure.
        assertEquals(1, lib.powernOnPSAM());
    }

    @Test
    public void talksToContactlessCpuCardsOfTypeAAndB() {
        ShadowCardReader.piccType = 'A';
        ShadowCardReader.piccUid = new byte[] {0x11, 0x22, 0x33, 0x44};
        ShadowCardReader.piccAnswer = ESTUsbDeviceLib.hex2byte("0578807002");
        byte[] reply = new byte[60];
        Arrays.fill(reply, (byte) 0x61);
        reply[58] = (byte) 0x90;
        List<String> apdus = new ArrayList<>();
        // Selects (INS 0xA4) get the 60-byte reply; every other command gets the two-byte 6D00.
        ShadowCardReader.piccApdu = apdu -> {
            apdus.add(ESTUsbDeviceLib.byte2Hex(apdu));
            return apdu[1] == (byte) 0xA4 ? reply : new byte[] {0x6D, 0};
        };
        assertEquals(0, lib.PICC_Reader_SetTypeA());
        assertEquals(0, lib.PICC_Reader_RFControl(1));
        // The int and byte overloads of RFControl both switch the field and return 0.
        assertEquals(0, lib.PICC_Reader_RFControl((byte) 1));
        assertEquals(0, lib.PICC_Reader_Request());
        byte[] uid = new byte[4];
        assertEquals(0, lib.PICC_Reader_anticoll(uid));
        assertArrayEquals(ShadowCardReader.piccUid, uid);
        assertEquals(0, lib.PICC_Reader_Select((byte) 0x41));
        byte[] answer = new byte[32];
        assertEquals(5, lib.PICC_Reader_PowerOnTypeA(answer));
        assertEquals("0578807002", ESTUsbDeviceLib.byte2Hex(answer, 0, 5));
        byte[] response = new byte[300];
        // Returns 58 although all 60 reply bytes are copied: the count leaves out the final two.
        // For the two-byte 6D00 answer the same rule gives 0.
        assertEquals(58, lib.PICC_Reader_Application(7,
                ESTUsbDeviceLib.hex2byte("00A4040002DF01"), response));
        assertArrayEquals(reply, Arrays.copyOf(response, 60));
        // The card first asks for more time: the extension is granted and its answer comes back.
        ShadowCardReader.piccWtx = 1;
        // Clearing response shows that the answer after the time extension is written again and
        // not left over from before.
        Arrays.fill(response, (byte) 0);
        assertEquals(58, lib.PICC_Reader_Application(7,
                ESTUsbDeviceLib.hex2byte("00A4040002DF01"), response));
        assertArrayEquals(reply, Arrays.copyOf(response, 60));
        // An UPDATE BINARY of 128 bytes goes out in several frames.
        byte[] update = Arrays.copyOf(ESTUsbDeviceLib.hex2byte("00D6000080"), 133);
        Arrays.fill(update, 5, 133, (byte) 0x5C);
        assertEquals(0, lib.PICC_Reader_Application(133, update, response));
        assertEquals(ESTUsbDeviceLib.byte2Hex(update), apdus.get(apdus.size() - 1));
        assertEquals("6D00", ESTUsbDeviceLib.byte2Hex(response, 0, 2));

        ShadowCardReader.piccType = 'B';
        ShadowCardReader.piccAnswer = ESTUsbDeviceLib.hex2byte("5011223344");
        assertEquals(0, lib.PICC_Reader_SetTypeB());
        assertEquals(0, lib.PICC_Reader_Select((byte) 0x42));
        // On a type B card the type A power-on fails with -20, while the type B power-on returns
        // the 5-byte answer.
        assertEquals(-20, lib.PICC_Reader_PowerOnTypeA(answer));
        assertEquals(5, lib.PICC_Reader_PowerOnTypeB(answer));
        assertEquals("5011223344", ESTUsbDeviceLib.byte2Hex(answer, 0, 5));
        assertEquals(0, lib.PICC_Reader_Application(4,
                ESTUsbDeviceLib.hex2byte("00B00000"), response));
        assertEquals("6D00", ESTUsbDeviceLib.byte2Hex(response, 0, 2));
    }

    @Test
    public void readsAndWritesM1Blocks() {
        byte[] key = ESTUsbDeviceLib.hex2byte("A0A1A2A3A4A5");
        ShadowCardReader.piccUid = new byte[] {0x11, 0x22, 0x33, 0x44};
        // The shadow accepts only this key for the number passed as the second argument to
        // authentication.
        ShadowCardReader.m1Keys.put(1, key);
        byte[] block = ESTUsbDeviceLib.hex2byte("00112233445566778899AABBCCDDEEFF");
        // A wrong key fails, and block reads and writes fail until an authentication succeeds.
        assertEquals(FAIL, lib.PICC_Reader_Authentication_Pass((byte) 0x60, (byte) 1,
                ESTUsbDeviceLib.hex2byte("FFFFFFFFFFFF")));
        byte[] read = new byte[16];
        assertEquals(FAIL, lib.PICC_Reader_Reead((byte) 4, read));
        assertEquals(FAIL, lib.PICC_Reader_Write((byte) 4, block));

        assertEquals(0, lib.PICC_Reader_Authentication_Pass((byte) 0x60, (byte) 1, key));
        assertEquals(0, lib.PICC_Reader_Write((byte) 4, block));
        assertEquals(0, lib.PICC_Reader_Reead((byte) 4, read));
        // After authentication the written block reads back unchanged.
        assertArrayEquals(block, read);
    }

    @Test
    public void usesIso15693Tags() {
        ShadowCardReader.tagUid = ESTUsbDeviceLib.hex2byte("E004010012345678");
        // The shadow tag has only blocks 0 and 1.
        ShadowCardReader.tagBlocks.put(0, new byte[4]);
        ShadowCardReader.tagBlocks.put(1, new byte[4]);
        byte[] response = new byte[32];
        // Inventory returns the UID length, 8, and copies the UID.
        assertEquals(8, lib.PICC_Reader_Inventory(response));
        assertEquals("E004010012345678", ESTUsbDeviceLib.byte2Hex(response, 0, 8));
        byte[] data = {1, 2, 3, 4};
        assertEquals(0, lib.PICC_Reader_15693_Write((byte) 1, data));
        assertEquals(4, lib.PICC_Reader_15693_Read((byte) 1, response));
        assertArrayEquals(data, Arrays.copyOf(response, 4));
        assertEquals(0, lib.PICC_Reader_AFI((byte) 0, (byte) 0x12));
        assertEquals(0, lib.PICC_Reader_DSFID((byte) 0, (byte) 0x34));
        // Returns 14 bytes. After the leading 0x0F come the UID, then the DSFID 0x34 and the AFI
        // 0x12 just set.
        assertEquals(14, lib.PICC_Reader_SystemInfor(response));
        assertEquals("0FE0040100123456783412", ESTUsbDeviceLib.byte2Hex(response, 0, 11));
        assertEquals(0, lib.PICC_Reader_LockDataBlock((byte) 1));
        // Once the block is locked, writing fails and the block keeps its earlier data.
        assertEquals(FAIL, lib.PICC_Reader_15693_Write((byte) 1, new byte[4]));
        assertEquals(4, lib.PICC_Reader_15693_Read((byte) 1, response));
        assertArrayEquals(data, Arrays.copyOf(response, 4));
    }

    @Test
    public void readsMagneticStripe() throws Exception {
        String track2 = ";6222020200112233445=49121200000000000?";
        // Only the second of the three tracks holds data.
        ShadowCardReader.magTracks = new String[] {"", track2, ""};
        int[] length = new int[1];
        byte[] data = new byte[256];
        // Returns 0 and writes the track length to length[0], so the track can be cut out of data.
        assertEquals(0, lib.Rcard(5, 2, length, data));
        assertEquals(track2, new String(data, 0, length[0], StandardCharsets.US_ASCII));

        // Tracks 0 and 6 are rejected with -4; with 1 as the first argument, track 2 gives -100.
        assertEquals(-4, lib.Rcard(5, 0, length, data));
        assertEquals(-4, lib.Rcard(5, 6, length, data));
        assertEquals(-100, lib.Rcard(1, 2, length, data));
    }

    @Test
    public void readsBankCardNumber() {
        ShadowCardReader.bankCardNo = "6222020200112233445";
        // The number can come back padded, so it is trimmed; with no number the literal "NULL" is
        // returned.
        assertEquals("6222020200112233445", lib.readBankCardNo((byte) 0).trim());
        ShadowCardReader.bankCardNo = null;
        assertEquals("NULL", lib.readBankCardNo((byte) 0));
    }

    @Test
    public void exchangesRawFeatureReports() {
        byte[] beep = ESTUsbDeviceLib.hex2byte("000208000200B214AC");
        // Setting a 33-byte report returns 32, and the beep counter shows the report reached the
        // reader.
        assertEquals(32, lib.HidD_SetFeature(Arrays.copyOf(beep, 33), 33));
        byte[] report = new byte[33];
        assertEquals(32, lib.HidD_GetFeature(report, 33));
        // Reading back returns 32 as well; only the first four bytes are checked.
        assertEquals("00020200", ESTUsbDeviceLib.byte2Hex(report, 0, 4));
        assertEquals(1, ShadowCardReader.beeps);
    }

    @Test
    public void convertsBytes() {
        // hex2byte accepts lower case, and byte2Hex writes upper case and returns "null" for null.
        assertArrayEquals(new byte[] {0x0A, (byte) 0xFF}, ESTUsbDeviceLib.hex2byte("0aFF"));
        assertEquals("0AFF", ESTUsbDeviceLib.byte2Hex(new byte[] {0x0A, (byte) 0xFF}));
        assertEquals("null", ESTUsbDeviceLib.byte2Hex(null));
        assertArrayEquals(new byte[] {0x3C, 0x0F, 0x5F}, ESTUsbDeviceLib.HexString2Bytes("3C0F5F"));
        // Combines two ASCII hex digits into one byte.
        assertEquals(0x3C, ESTUsbDeviceLib.uniteBytes((byte) '3', (byte) 'C'));
        // Converts only the first 2 bytes of the 3 given.
        assertEquals("0AFF", ESTUsbDeviceLib.arrayByteToString(new byte[] {0x0A, (byte) 0xFF, 1}, 2));
        assertEquals("AB", ESTUsbDeviceLib.byteToString(0xAB));

        // A response holding the tag 5F20, a value, and two trailing bytes.
        byte[] resp = {0x5F, 0x20, 'A', 'B', 0, 'C', (byte) 0x90, 0};
        byte[] out = new byte[8];
        // The first argument picks the output form: 1 gives the value as text, 2 as hex digits
        // ("4142"), and 3 as raw bytes.
        lib.tlvRespToOutput(1, 8, resp, out);
        assertEquals("AB", new String(out, 0, 3, StandardCharsets.US_ASCII).trim());
        out = new byte[8];
        lib.tlvRespToOutput(2, 6, resp, out);
        assertEquals("4142", new String(out, 0, 4, StandardCharsets.US_ASCII));
        out = new byte[8];
        lib.tlvRespToOutput(3, 6, resp, out);
        assertArrayEquals(new byte[] {'A', 'B'}, Arrays.copyOf(out, 2));

        // Three bytes per pixel in red, green, blue order, with alpha 0xFF.
        assertArrayEquals(new int[] {0xFF102030}, ESTUsbDeviceLib.convertByteToColor(
                new byte[] {0x10, 0x20, 0x30}));
        // Four bytes give two pixels: the second is opaque black even though 0x40 is left over.
        // Empty input gives null.
        assertArrayEquals(new int[] {0xFF102030, 0xFF000000}, ESTUsbDeviceLib.convertByteToColor(
                new byte[] {0x10, 0x20, 0x30, 0x40}));
        assertNull(ESTUsbDeviceLib.convertByteToColor(new byte[0]));

        lib.printShortArrray(new Short[] {1, 0xFF}, 2);
        // Each value is logged as two lower-case hex digits followed by a space, on the tag read
        // here.
        assertEquals("01 ff ", ShadowLog.getLogsForTag("com.tellaza.usbdevice.UsbDeviceLib")
                .get(ShadowLog.getLogsForTag("com.tellaza.usbdevice.UsbDeviceLib").size() - 1).msg);
    }

    @Test
    public void everyCommandNeedsAnOpenReader() throws Exception {
        // Never opened, so every command below must refuse before reaching the reader.
        ESTUsbDeviceLib closed = new ESTUsbDeviceLib(RuntimeEnvironment.getApplication());
        byte[] b = new byte[2600];
        List<Callable<Integer>> commands = Arrays.asList(
                () -> closed.ICC_Reader_pre_PowerOn((byte) 1, b), () -> closed.ICC_Reader_PowerOff(1),
                () -> closed.ICC_Reader_Application((byte) 1, 1, b, b),
                () -> closed.ICC_GetTimeOut((byte) 2), closed::PICC_Reader_SetTypeA,
                closed::PICC_Reader_SetTypeB, () -> closed.PICC_Reader_RFControl(1),
                () -> closed.PICC_Reader_RFControl((byte) 1), closed::PICC_Reader_Request,
                () -> closed.PICC_Reader_anticoll(b), () -> closed.PICC_Reader_Select((byte) 0x41),
                () -> closed.PICC_Reader_PowerOnTypeA(b), () -> closed.PICC_Reader_PowerOnTypeB(b),
                () -> closed.PICC_Reader_Reead((byte) 4, b),
                () -> closed.PICC_Reader_Authentication_Pass((byte) 0x60, (byte) 1, b),
                () -> closed.PICC_Reader_Write((byte) 4, b), () -> closed.PICC_Reader_Inventory(b),
                () -> closed.PICC_Reader_15693_Read((byte) 0, b),
                () -> closed.PICC_Reader_15693_Write((byte) 0, b),
                () -> closed.PICC_Reader_AFI((byte) 0, (byte) 0),
                () -> closed.PICC_Reader_DSFID((byte) 0, (byte) 0),
                () -> closed.PICC_Reader_LockDataBlock((byte) 0),
                () -> closed.PICC_Reader_SystemInfor(b), () -> closed.Rcard(1, 1, new int[1], b),
                () -> closed.PICC_Reader_Application(1, b, b), closed::PICC_Reader_ID_Request,
                closed::PICC_Reader_ID_Select, () -> closed.PICC_ReadIDCardMsg(""),
                () -> closed.PICC_ReadIDCardMsgFp(""), closed::PICC_Reader_ReadID,
                closed::PICC_Reader_ReadIDFp, () -> closed.PICC_Reader_ReadIDMsg_SFZH(b, b),
                () -> closed.PICC_Reader_ID_ReadUID(b));
        for (Callable<Integer> command : commands) {
            // All of these report -12; PSAM power-on uses its own -1.
            assertEquals(-12, (int) command.call());
        }
        assertEquals(-1, closed.powernOnPSAM());
    }

    @Test
    public void refusesWhenNoCardIsThere() throws Exception {
        // The reader is open but the shadow holds no card after reset.
        byte[] b = new byte[2600];
        assertEquals(-2, lib.PICC_ReadIDCardMsg(""));
        // A failed ID read leaves no photo to decode, so getBitmap returns null.
        assertNull(lib.getBitmap());
        assertEquals(-2, lib.PICC_ReadIDCardMsgFp(""));
        assertEquals(-2, lib.PICC_Reader_ReadID());
        assertEquals(-2, lib.PICC_Reader_ReadIDFp());
        assertEquals(-2, lib.PICC_Reader_ReadIDMsg_SFZH(b, b));
        assertEquals(-2, lib.PICC_Reader_ID_Select());
        assertEquals(FAIL, lib.PICC_Reader_ID_ReadUID(b));
        // Contact power-on with no card fails with -4, and a contact command fails with -20.
        assertEquals(-4, lib.ICC_Reader_pre_PowerOn((byte) 1, b));
        assertEquals(-20, lib.ICC_Reader_Application((byte) 1, 5, b, b));
        assertEquals(-1, lib.powernOnPSAM());
        // Contactless request, anticollision, inventory and system information pass on the
        // shadow's failure code.
        assertEquals(FAIL, lib.PICC_Reader_Request());
        assertEquals(FAIL, lib.PICC_Reader_anticoll(b));
        assertEquals(-20, lib.PICC_Reader_PowerOnTypeA(b));
        assertEquals(-20, lib.PICC_Reader_Application(5, b, b));
        assertEquals(FAIL, lib.PICC_Reader_Inventory(b));
        assertEquals(FAIL, lib.PICC_Reader_SystemInfor(b));
    }
}
