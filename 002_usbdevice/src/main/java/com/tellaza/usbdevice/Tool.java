/*
 * Decodes an ID-card photo with the native IdentityCard library into a 102x126 ARGB bitmap. It
 * reverses the decoder's row order and turns each three-byte pixel into a colour through
 * ESTUsbDeviceLib.convertByteToColor.
 */
package com.tellaza.usbdevice;

import android.graphics.Bitmap;

public class Tool {

	private static native int HdosIdUnpackRelease(byte[] wlt, byte[] bmp,
			String sTest);

	static {
		System.loadLibrary("IdentityCard");
	}

	// 身份证照片 wlt 解码为 102x126 的 Bitmap, 解码失败返回 null
	public static Bitmap getBitmap(byte[] wlt, String sTest) {
		// The decoded image needs 102 x 126 x 3 = 38556 bytes, which fits in this buffer.
		byte[] tupianShow = new byte[40000];
		int ret = HdosIdUnpackRelease(wlt, tupianShow, sTest);
		if (ret != 1)
			return null;

		// 解码结果自下而上逐行保存: 整体翻转再逐行镜像, 即把行序倒过来
		byte[] bmp = new byte[102 * 3 * 126];
		for (int row = 0; row < 126; row++) {
			System.arraycopy(tupianShow, (125 - row) * 102 * 3, bmp, row
					* 102 * 3, 102 * 3);
		}
		int[] colors = ESTUsbDeviceLib.convertByteToColor(bmp);
		return Bitmap.createBitmap(colors, 102, 126, Bitmap.Config.ARGB_8888);
	}
}
