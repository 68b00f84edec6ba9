/*
 * Stand-in for the WLT decoder of the vendor's native IdentityCard library that
 * com.tellaza.usbdevice.Tool binds: the same plain decoder as ShadowIdentityCard.
 */
package cn.ixlaren.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.tellaza.usbdevice.Tool")
public class ShadowTool {

    @Implementation
    protected static int HdosIdUnpackRelease(byte[] wlt, byte[] bmp, String sTest) {
        return ShadowIdentityCard.decode(wlt, bmp);
    }
}
