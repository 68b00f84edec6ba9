/*
 * Stand-in for the vendor's native IdentityCard library, which can't be had here (its WLT photo
 * codec is proprietary): a Robolectric shadow of the natives that ESTUsbDeviceLib binds.
 * HdosIdUnpackRelease is a plain decoder, not the real codec: it writes a 102×126 picture of
 * 3 bytes a pixel, rows bottom-up, computed from the WLT bytes, and fails on an empty photo.
 * iReadBankCardNo reads the bank card number of the card on the stand-in reader.
 */
package cn.ixlaren.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;

@Implements(className = "com.tellaza.usbdevice.ESTUsbDeviceLib")
public class ShadowIdentityCard {

    @Implementation
    protected int HdosIdUnpackRelease(byte[] wlt, byte[] bmp, String sTest) {
        return decode(wlt, bmp);
    }

    @Implementation
    protected int iReadBankCardNo(byte iType, byte[] cardNo) {
        String number = ShadowCardReader.bankCardNo;
        if (number == null) {
            return -1;
        }
        byte[] digits = number.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(digits, 0, cardNo, 0, digits.length);
        return 0;
    }

    static int decode(byte[] wlt, byte[] bmp) {
        int sum = 0;
        for (byte b : wlt) {
            sum |= b;
        }
        if (sum == 0) {
            return 0;
        }
        for (int i = 0; i < 102 * 3 * 126; i++) {
            bmp[i] = wlt[i % wlt.length];
        }
        return 1;
    }
}
