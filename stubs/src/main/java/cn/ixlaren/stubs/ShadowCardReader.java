/*
 * Stand-in for the USB HID card reader (VID 0x06CE, PID 0xE03F), a device that can't be had here.
 * A Robolectric shadow of UsbDeviceConnection: it takes the reader's commands from the HID feature
 * reports that ESTUsbDeviceLib sends (controlTransfer 0x21/9), also over several frames, and
 * answers them in the reports that it reads back (controlTransfer 0xA1/1), with the cards that a
 * test or the example puts on it. Each field below is optional: null means no such card.
 */
package cn.ixlaren.stubs;

import android.hardware.usb.UsbDeviceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

@Implements(UsbDeviceConnection.class)
public class ShadowCardReader extends ShadowUsbDeviceConnection {
    /** The status byte of every command that the reader refuses. */
    public static final int FAIL = 1;
    private static final int BUSY = 0x16;

    /** ID card: its 256 text bytes as the chip holds them, 1024-byte photo, fingerprint, UID. */
    public static byte[] idText, idPhoto, idFingerprint, idUid;
    /** Contactless card: 'A' or 'B', UID, power-on answer, M1 blocks, a key per sector, APDUs. */
    public static char piccType;
    public static byte[] piccUid, piccAnswer;
    public static final Map<Integer, byte[]> m1Blocks = new HashMap<>(), m1Keys = new HashMap<>();
    public static Function<byte[], byte[]> piccApdu;
    /** Waiting-time extensions (S(WTX) requests) that the contactless card asks for before its answer. */
    public static int piccWtx;
    /** ISO 15693 tag: UID, 4-byte blocks, AFI, DSFID and what is locked. */
    public static byte[] tagUid;
    public static final Map<Integer, byte[]> tagBlocks = new HashMap<>();
    public static final Set<Integer> tagLocked = new HashSet<>();
    public static byte tagAfi, tagDsfid;
    public static boolean tagAfiLocked, tagDsfidLocked;
    /** Contact cards by the slot code the reader gets (0x0C user slot, 0x0D.. PSAM): ATR, APDUs. */
    public static final Map<Integer, byte[]> contactAtr = new HashMap<>();
    public static final Map<Integer, Function<byte[], byte[]>> contactApdu = new HashMap<>();
    /** Tracks 1 to 3 of a swiped magnetic card, or null; reading track 4 gives 2 and 3, 5 all. */
    public static volatile String[] magTracks;
    /** The number of the bank card on the reader, read through the native library. */
    public static String bankCardNo;
    public static int beeps;

    private static final ArrayDeque<byte[]> replies = new ArrayDeque<>();
    private static ByteArrayOutputStream incoming;
    private static int incomingLength;
    private static int m1Sector = -1;
    private static int magTrack;
    private static byte[] piccPending;
    private static boolean magWaiting;

    /** A resident ID card's text, as its chip stores it: UTF-16LE fields padded with spaces. */
    public static byte[] residentText(String name, String sexCode, String nationCode, String birth,
            String address, String idNo, String department, String effectDate, String expireDate) {
        String text = pad(name, 15) + pad(sexCode, 1) + pad(nationCode, 2) + pad(birth, 8)
                + pad(address, 35) + pad(idNo, 18) + pad(department, 15) + pad(effectDate, 8)
                + pad(expireDate, 8);
        return Arrays.copyOf(pad(text, 128).getBytes(StandardCharsets.UTF_16LE), 256);
    }

    private static String pad(String field, int chars) {
        StringBuilder padded = new StringBuilder(field);
        while (padded.length() < chars) {
            padded.append(' ');
        }
        return padded.substring(0, chars);
    }

    /**
     * Android's UsbDeviceConnection.controlTransfer returns the number of bytes moved, or a
     * negative value on error or timeout. This one always returns length and never fails. It
     * ignores request, value, index and timeout, and decides only by requestType: 0x21 takes a
     * command frame and any other value reads the next reply.
     */
    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index,
            byte[] buffer, int length, int timeout) {
        synchronized (replies) {
            if (requestType == 0x21) {
                receive(buffer, length);
            } else {
                // A read fills at most 32 bytes of buffer, yet the return still reports length
                // bytes, where Android would count only what was actually transferred.
                System.arraycopy(next(), 0, buffer, 0, Math.min(length, 32));
            }
            return length;
        }
    }

    /** Frames: [marker][08][00][len lo][len hi][cmd][params…][xor]; marker 0x82 while more follow. */
    private static void receive(byte[] frame, int length) {
        if (incoming == null) {
            incoming = new ByteArrayOutputStream();
            incomingLength = (frame[3] & 0xff) | (frame[4] & 0xff) << 8;
            incoming.write(frame, 5, length - 5);
        } else {
            incoming.write(frame, 1, length - 1);
        }
        if (frame[0] == 0x02) {
            byte[] command = Arrays.copyOf(incoming.toByteArray(), incomingLength);
            incoming = null;
            replies.clear();
            magWaiting = false;
            execute(command);
        }
    }

    private static byte[] next() {
        if (replies.isEmpty() && magWaiting) {
            String[] tracks = magTracks;
            if (tracks == null) {
                return status(BUSY);
            }
            magTracks = null;
            magWaiting = false;
            String data = magTrack <= 3 ? tracks[magTrack - 1]
                    : (magTrack == 5 ? tracks[0] : "") + tracks[1] + tracks[2];
            replyLong(data.getBytes(StandardCharsets.US_ASCII), 5);
        }
        return replies.isEmpty() ? new byte[32] : replies.poll();
    }

    private static void execute(byte[] p) {
        int arg = p.length > 1 ? p[1] & 0xff : 0;
        byte[] apdu = p.length > 3 ? Arrays.copyOfRange(p, 3, p.length) : new byte[0];
        switch (p[0] & 0xff) {
            case 0xB2: // beep
                beeps++;
                replies.add(status(0));
                break;
            case 0xB0: // ID request
            case 0xB1: // ID select
                replies.add(status(idText == null ? FAIL : 0));
                break;
            case 0xB4: // ID text and photo
            case 0xB5: // with the fingerprint, after 2 leading bytes
                if (idText == null) {
                    replies.add(status(FAIL));
                    break;
                }
                ByteArrayOutputStream card = new ByteArrayOutputStream();
                if (p[0] == (byte) 0xB5) {
                    card.write(0);
                    card.write(0);
                }
                card.writeBytes(idText);
                card.writeBytes(idPhoto == null ? new byte[1024] : idPhoto);
                if (p[0] == (byte) 0xB5 && idFingerprint != null) {
                    card.writeBytes(idFingerprint);
                }
                replyLong(card.toByteArray(), 5);
                break;
            case 0x12: // ID card UID
                reply(idText == null || idUid == null ? null : idUid, 5);
                break;
            case 0x74: // contact slot power on: ATR
                reply(contactAtr.get(arg), 4);
                break;
            case 0x72: // contact APDU (or PPS request), answered by the card
                Function<byte[], byte[]> contact = contactApdu.get(arg);
                if (contact == null) {
                    replies.add(status(FAIL));
                } else {
                    replyLong(contact.apply(apdu), 5);
                }
                break;
            case 0x7A: // set ETU: no reply
                break;
            case 0x73: // contact power off
            case 0x87: // set type A or B
            case 0x4E: // RF control
            case 0xB3: // time-out (like every command, it ends a magnetic read: see receive)
                replies.add(status(0));
                break;
            case 0x30: // magnetic read of a track, answered when a card is swiped
                magTrack = arg;
                magWaiting = true;
                break;
            case 0x41: // request
            case 0x43: // select type A
            case 0x8A: // select type B
                replies.add(status(piccUid == null ? FAIL : 0));
                break;
            case 0x42: // anticollision: UID
                reply(piccUid, 4);
                break;
            case 0x85: // power on type A
            case 0x88: // power on type B
                reply(piccType == (p[0] == (byte) 0x85 ? 'A' : 'B') ? piccAnswer : null, 4);
                break;
            case 0x86: // contactless APDU, or the answer to the card's S(WTX) request: F2, WTXM
                if (piccUid == null || piccApdu == null) {
                    replies.add(status(FAIL));
                    break;
                }
                if ((p[2] & 0xF0) != 0xF0) {
                    piccPending = piccApdu.apply(apdu);
                }
                if (piccWtx > 0) {
                    piccWtx--;
                    reply(new byte[] {(byte) 0xF2, 1}, 6);
                } else {
                    replyLong(piccPending, 7);
                }
                break;
            case 0x44: // M1 verify: mode, sector, key
                byte[] key = m1Keys.get((int) p[2]);
                boolean verified = piccUid != null && key != null
                        && Arrays.equals(key, Arrays.copyOfRange(p, 3, 9));
                m1Sector = verified ? p[2] : -1;
                replies.add(status(verified ? 0 : FAIL));
                break;
            case 0x46: // M1 read of a block in the verified sector
                reply(arg / 4 == m1Sector ? m1Blocks.getOrDefault(arg, new byte[16]) : null, 4);
                break;
            case 0x47: // M1 write
                if (arg / 4 == m1Sector) {
                    m1Blocks.put(arg, Arrays.copyOfRange(p, 2, 18));
                }
                replies.add(status(arg / 4 == m1Sector ? 0 : FAIL));
                break;
            case 0x90: // 15693 inventory: UID
                reply(tagUid, 4);
                break;
            case 0x91: // 15693 read block
                reply(tagUid == null ? null : tagBlocks.get(arg), 4);
                break;
            case 0x92: // 15693 write block
                boolean writable = tagUid != null && tagBlocks.containsKey(arg)
                        && !tagLocked.contains(arg);
                if (writable) {
                    tagBlocks.put(arg, Arrays.copyOfRange(p, 2, 6));
                }
                replies.add(status(writable ? 0 : FAIL));
                break;
            case 0x93: // 15693 AFI: flag 0 writes it, another locks it
                boolean afi = tagUid != null && !tagAfiLocked;
                if (afi && arg == 0) {
                    tagAfi = p[2];
                } else if (afi) {
                    tagAfiLocked = true;
                }
                replies.add(status(afi ? 0 : FAIL));
                break;
            case 0x94: // 15693 DSFID: flag 0 writes it, another locks it
                boolean dsfid = tagUid != null && !tagDsfidLocked;
                if (dsfid && arg == 0) {
                    tagDsfid = p[2];
                } else if (dsfid) {
                    tagDsfidLocked = true;
                }
                replies.add(status(dsfid ? 0 : FAIL));
                break;
            case 0x95: // 15693 lock block
                boolean lockable = tagUid != null && tagBlocks.containsKey(arg);
                if (lockable) {
                    tagLocked.add(arg);
                }
                replies.add(status(lockable ? 0 : FAIL));
                break;
            case 0x96: // 15693 system information: flags, UID, DSFID, AFI, blocks - 1, size - 1
                byte[] info = null;
                if (tagUid != null) {
                    info = new byte[14];
                    info[0] = 0x0F;
                    System.arraycopy(tagUid, 0, info, 1, 8);
                    info[9] = tagDsfid;
                    info[10] = tagAfi;
                    info[11] = (byte) (tagBlocks.size() - 1);
                    info[12] = 3;
                }
                reply(info, 4);
                break;
            default:
                replies.add(status(FAIL));
        }
    }

    private static byte[] status(int status) {
        byte[] report = new byte[32];
        report[0] = 0x02;
        report[1] = 0x02;
        report[2] = (byte) status;
        return report;
    }

    /** One report: the length, then the data from report[at]; FAIL when there is no data. */
    private static void reply(byte[] data, int at) {
        byte[] report = status(data == null ? FAIL : 0);
        if (data != null) {
            report[3] = (byte) data.length;
            System.arraycopy(data, 0, report, at, data.length);
        }
        replies.add(report);
    }

    /** A length of two bytes and data from report[at]; past one report, 31 bytes in each next. */
    private static void replyLong(byte[] data, int at) {
        byte[] report = status(0);
        report[3] = (byte) data.length;
        report[4] = (byte) (data.length >> 8);
        int sent = Math.min(data.length, 32 - at);
        System.arraycopy(data, 0, report, at, sent);
        if (sent < data.length) {
            report[0] = (byte) 0x82;
        }
        replies.add(report);
        while (sent < data.length) {
            byte[] more = new byte[32];
            int count = Math.min(31, data.length - sent);
            more[0] = (byte) (sent + count < data.length ? 0x82 : 0x02);
            System.arraycopy(data, sent, more, 1, count);
            replies.add(more);
            sent += count;
        }
    }

    /** Takes every card off and forgets what was sent: call it before each test. */
    public static void reset() {
        idText = idPhoto = idFingerprint = idUid = piccUid = piccAnswer = tagUid = null;
        piccType = 0;
        piccApdu = null;
        piccWtx = 0;
        m1Blocks.clear();
        m1Keys.clear();
        tagBlocks.clear();
        tagLocked.clear();
        tagAfi = tagDsfid = 0;
        tagAfiLocked = tagDsfidLocked = false;
        contactAtr.clear();
        contactApdu.clear();
        magTracks = null;
        bankCardNo = null;
        beeps = 0;
        replies.clear();
        incoming = null;
        m1Sector = -1;
        magWaiting = false;
    }
}
