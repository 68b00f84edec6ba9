/*
 * Drives a USB HID card reader from Android: it finds the device by vendor and product id, gets
 * permission, claims a HID interface and then talks to the reader only through HID feature-report
 * control transfers. Each reader command is a small parameter block that formatSend frames with a
 * header, a little-endian length and an XOR checksum. HidD_SetFeature sends the frame, and
 * HidD_GetFeature or one of the HDRead_ helpers reads the reply, joining several 32-byte reports
 * when byte 1 of a report is 0x82. The ID-card read methods fill the shared buffers g_chmsg,
 * g_pucPHMsg and g_pucFPMsg and set g_cardType, which the getters later slice into UTF-16LE text,
 * so a successful read must come before any getter. openDevice must succeed before any command,
 * and closeDevice ends the session.
 */
package com.tellaza.usbdevice;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;

/**
 * One instance holds one connection and one receiver registration. The link flag, the permission
 * flag and the PendingIntent are static, so every instance reads and overwrites the same values.
 */
public class ESTUsbDeviceLib {

	private static final String TAG = "com.tellaza.usbdevice.UsbDeviceLib";
	/**
	 * The same action string is used for the PendingIntent built in the constructor and for the
	 * receiver filter, so the permission answer only reaches mUsbReceiver while the two match.
	 */
	private static final String ACTION_USB_PERMISSION = "com.tellaza.usbdevice.UsbDeviceLib.USB_PERMISSION";

	/**
	 * openDevice fills these four handles, and the permission callback can also fill the
	 * connection. isOpen needs all four to be non-null, so every command is refused until they are
	 * set.
	 */
	private UsbManager myUsbManager;
	private UsbDevice myUsbDevice;
	private UsbInterface myInterface;
	private UsbDeviceConnection myDeviceConnection;

	/**
	 * Rebuilt by each constructor call. openDevice passes it to requestPermission, so the answer
	 * comes back as an ACTION_USB_PERMISSION broadcast.
	 */
	private static PendingIntent mPendingIntent;
	/**
	 * Set to 1 after a successful open, a granted permission or an attach broadcast, and to 0
	 * after a failed open, a denial or a detach. It is only reported through usbLinkerState and
	 * does not gate any command.
	 */
	private static int usblinkState = 0;
	/**
	 * Set to 1 once permission is seen as granted, and to 0 when openDevice finds none or the user
	 * denies it; usbPerState reports it.
	 */
	private static int usbPermissionState = 0;

	private Context context;

	/**
	 * Scratch buffers for demoBeepOn and powernOnPSAM. RecvBuffer also receives the reply bytes
	 * that ICC_Reader_pre_PowerOn copies during powernOnPSAM.
	 */
	byte[] RecvBuffer = new byte[32];
	byte[] SendBuffer = new byte[32];
	/**
	 * One-element arrays used as mutable length holders, the same out-parameter style the HDRead_
	 * helpers use for getLen.
	 */
	int[] SendLength = new int[1];
	int[] RecvLength = new int[1];

	/**
	 * Success code expected from the native iReadBankCardNo; readBankCardNo compares against it.
	 */
	public final int IFD_OK = 0;

	/*
	 * parameters used for usb device
	 */
	private static final int VendorID = 0x06CE;
	/**
	 * openDevice only accepts a device whose ids equal both VendorID and ProductID.
	 */
	private static final int ProductID = 0xE03F;

	/*
	 * parameters used for cmd
	 */
	private static final byte SLOT_USER = 1;
	/**
	 * Every ICC_ method maps slot numbers the same way: 1 becomes 0x0C, 2 becomes 0x11, and any
	 * other value becomes 0x0C + (slot - 0x10). So PSAM_USER 17 is sent as 0x0D and SLOT_USER 1 as
	 * 0x0C.
	 */
	private static final byte PSAM_USER = 17;
	private static final byte CardCommandT1 = 2;
	@SuppressWarnings("unused")
	private static final byte CardCommandT3 = 8;
	@SuppressWarnings("unused")
	private static final byte CardCommandT4 = 2;
	private static final byte Reader_Application = 0x72;

	/**
	 * Marker in byte 1 of a report (0x82 after the byte cast) meaning more reports of the same
	 * frame follow. A value of 2 there marks a frame that fits in one report, or the last report
	 * of a split frame.
	 */
	private static final byte CPUOVERFLOWTITLE1 = (byte) 130;

	/**
	 * Returned by the HDRead_ helpers when a feature transfer reports zero or fewer bytes, or when
	 * the caller's buffer is shorter than the announced reply.
	 */
	private static final int IFD_CheckSumError = -15;
	/**
	 * Command codes go into param[0] of the block handed to formatSend. Reader_SetTypeA and
	 * Reader_SetTypeB are not commands of their own; they are the second byte sent after
	 * Reader_SetType.
	 */
	private static final byte Reader_SetType = (byte) 135;
	private static final byte Reader_SetTypeA = 65;
	private static final byte Reader_Request = 65; // 0x41
	private static final byte Reader_anticoll = 66; // 0x42
	private static final byte PowerOnTypeA = (byte) 133;
	private static final byte Reader_SetTypeB = 66;
	private static final byte PowerOnTypeB = (byte) 136;
	private static final int IFD_ICC_NoExist = -2; // 卡片不存在
	private static final int IFD_ICC_NoResponse = -4; // 卡需要预热
	private static final byte ID_READ = (byte) 180;
	private static final byte ID_READ_UID = 18; // 18
	private static final byte Reader_Mag = 48; // 0x30
	private static final byte GetTimeOut = (byte) 179;
	private static final int IFD_UnConnected = -12;
	private static final byte Reader_PICC_Application = (byte) 0x86;

	private static final byte Reader_RFControl = 78;
	private static final byte Reader_pre_PowerOn = 116;
	private static final byte SetCpuETU = 122; // Set CPU ETU, CPU保护通道等信息
	private static final int IFD_ICC_TypeError = -1; // 卡片类型错误
	private static final byte Reader_PowerOff = 115;
	private static final byte M1_Verify = 68;
	private static final byte M1_Read = 70;
	private static final byte M1_Write = 71;
	private static final byte Reader_Inventory = (byte) 144; // 0x90,15693标签盘存
	private static final byte Reader_15693_Read = (byte) 145; // 15693读块
	private static final byte Reader_15693_Write = (byte) 146; // 15693写块
	private static final byte Reader_AFI = (byte) 147; // 0x93, 15693设置AFI, DSFID
	private static final byte Reader_DSFID = (byte) 148; // 0x94,15693设置AFI, DSFID
	private static final byte Reader_LockDataBlock = (byte) 149; // 0x95,15693锁定数据块状态
	private static final byte Reader_SystemInfor = (byte) 150; // 0x96, 15693读系统信息
	/**
	 * When true, ICC_Reader_pre_PowerOn parses the returned answer-to-reset and may send a PPS
	 * request and an ETU setting. Nothing in the class assigns it again.
	 */
	private static boolean _bpps = true;
	@SuppressWarnings("unused")
	private byte[] g_Name = new byte[100];
	@SuppressWarnings("unused")
	private byte[] g_Sex = new byte[100];
	@SuppressWarnings("unused")
	private byte[] g_Nation = new byte[100];
	@SuppressWarnings("unused")
	private byte[] g_Birth = new byte[100];
	@SuppressWarnings("unused")
	private byte[] g_Address = new byte[100];
	@SuppressWarnings("unused")
	private byte[] g_IDNo = new byte[100];
	@SuppressWarnings("unused")
	private byte[] g_Department = new byte[100];
	@SuppressWarnings("unused")
	private byte[] g_EffectDate = new byte[100];
	@SuppressWarnings("unused")
	private byte[] g_ExpireDate = new byte[100];
	/**
	 * 102 * 3 * 126 = 38556 bytes, which the flip code treats as 126 rows of 306 bytes.
	 * getBmpfileData leaves the decoded photo here.
	 */
	private byte[] g_BmpfileData = new byte[102 * 3 * 126];
	/**
	 * Card text block. The read methods keep 256 bytes of UTF-16LE fields at the front.
	 * PICC_Reader_ReadID and PICC_Reader_ReadIDFp read the whole reply straight into it, so it is
	 * 2560 bytes rather than 256.
	 */
	private byte[] g_chmsg = new byte[2560];
	/**
	 * 1024-byte photo block copied out of the reply. getWlt and getBitmap hand this buffer out
	 * directly.
	 */
	private byte[] g_pucPHMsg = new byte[1024];
	/**
	 * 1024-byte fingerprint block. Only the fingerprint read variants fill it; PICC_ReadIDCardMsg
	 * zeroes it.
	 */
	private byte[] g_pucFPMsg = new byte[1024];
	/**
	 * 1024 after PICC_ReadIDCardMsgFp succeeds, 0 after PICC_ReadIDCardMsg or a failed read of
	 * either; IsFingerExist returns this number.
	 */
	private int g_fpLen = 0;
	private int g_isFingerExist = 0;
	/**
	 * -1 until an ID read method sets it. It becomes 0 for the default layout, 1 when byte 248 of
	 * the text block is 'I' (0x49), and 2 when it is 'J' (0x4A). Getters use it to pick field
	 * offsets and return null for types they do not handle.
	 */
	private int g_cardType = -1;
	/**
	 * Indexed by the two-digit code read from the card, so index 1 matches code "01". The
	 * ReadIDMsg methods only index 1 to 56 and leave the nation output untouched for any other
	 * code.
	 */
	private static String[] g_nation = { "", "汉", "蒙古", "回", "藏", "维吾尔", "苗",
			"彝", "壮", "布依", "朝鲜", "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克",
			"傣", "黎", "傈僳", "佤", "畲", "高山", "拉祜", "水", "东乡", "纳西", "景颇",
			"柯尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯",
			"阿昌", "普米", "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安",
			"裕固", "京", "塔塔尔", "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺", "其他", "" };

	@SuppressWarnings("unused")
	private int _cardtype = 0;
	/**
	 * XORed with 1 on every PICC_Reader_Application call, so it alternates 1, 0, 1 and so on. Both
	 * branches there write 0 into byte 7 of the frame.
	 */
	private byte _FLAG = 0;
	/**
	 * HDRead_PICCReader sets this to 1 when byte 7 of a reply has 0xF in its high nibble. The next
	 * PICC_Reader_Application call then sends longtimedata instead of an APDU and clears the flag.
	 * It is static, so all instances share it.
	 */
	private static int flagLong = 0;
	/**
	 * Bytes 7 and 8 of the reply that set flagLong; the follow-up frame echoes them back in its
	 * bytes 8 and 9.
	 */
	private byte[] longtimedata = new byte[3];
	/**
	 * Slot used by powernOnPSAM. Under the slot mapping, 0x12 is sent as 0x0C + 2 = 0x0E.
	 */
	byte slotNo = 0x12;

	/**
	 * PICC_Reader_Select records one of these in _cardtype: AN_style when the caller passes 0x41,
	 * CN_style for any other value.
	 */
	private final int AN_style = 1;
	private final int CN_style = 2;
	@SuppressWarnings("unused")
	private final int B_style = 3;

	@SuppressWarnings("unused")
	private final int RK_DDF1 = 0;
	@SuppressWarnings("unused")
	private final int RK_DF01 = 1;
	@SuppressWarnings("unused")
	private final int RK_DF02 = 2;
	@SuppressWarnings("unused")
	private final int RK_DF03 = 3;

	private byte[] cardNo = new byte[8];
	private byte[] cityCode = new byte[8];

	/**
	 * These native entry points come from the IdentityCard library loaded below. Callers treat a
	 * return of 1 from HdosIdUnpackRelease as success and then read 38556 bytes of image data from
	 * bmp. The third argument receives a package name or a library path built from one.
	 */
	public native int HdosIdUnpackRelease(byte[] wlt, byte[] bmp, String sTest);

	public native int iReadSiCard(byte[] outA, byte[] outB, byte[] outC,
			byte[] outD);

	/**
	 * readBankCardNo treats IFD_OK (0) as success and then decodes the whole 60-byte cardNo
	 * buffer.
	 */
	protected native int iReadBankCardNo(byte iType, byte[] cardNo);

	static {
		// Runs once, when the class is initialised. If the library cannot be loaded, class
		// initialisation fails and no instance can be created.
		System.loadLibrary("IdentityCard");
	}

	/**
	 * The receiver field is initialised before this body runs, so registering it here works even
	 * though it is declared further down. It is registered twice: once for the permission action
	 * and once for the attach and detach actions. closeDevice later unregisters it.
	 */
	public ESTUsbDeviceLib(Context context) {
		this.context = context;

		// Create intent
		mPendingIntent = PendingIntent.getBroadcast(context, 0,
				new Intent(ACTION_USB_PERMISSION), 0);
		// register receiving actions
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		context.registerReceiver(mUsbReceiver, filter);

		// register receiving actions
		IntentFilter devStatefilter = new IntentFilter();
		devStatefilter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
		devStatefilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		devStatefilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		context.registerReceiver(mUsbReceiver, devStatefilter);
	}

	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// On a grant it opens myUsbDevice and claims myInterface, the device and interface
			// chosen by openDevice, not the device named in the intent. openDevice must therefore
			// have run first. Any exception while opening is logged, and the flags are still set
			// to 1 afterwards.
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice device = intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					if (intent.getBooleanExtra(
							UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (device != null) {
							UsbDeviceConnection conn = null;
							try {
								conn = myUsbManager.openDevice(myUsbDevice);
								// Passing true forces the claim, detaching any kernel driver bound
								// to the interface. The connection is only kept when the claim
								// succeeds.
								if (conn.claimInterface(myInterface, true)) {
									myDeviceConnection = conn;
								} else {
									conn.close();
								}
							} catch (Exception e) {

								Log.e("OPEN", "打开设备出现错误", e);

							}
							// demoBeepOn checks isOpen, so the beep is only sent when the claim
							// above stored a connection.
							demoBeepOn();
							Log.d(TAG,
									"permission request get VID:"
											+ device.getVendorId() + "PID:"
											+ device.getProductId());
							Log.d(TAG, "同意USB权限");
							usbPermissionState = 1;
							usblinkState = 1;
						}

					} else {
						Log.d(TAG, "permission denied for device VID:"
								+ device.getVendorId() + "PID:"
								+ device.getProductId());
						Log.d(TAG, "未同意USB权限");
						usbPermissionState = 0;
						usblinkState = 0;
					}
				}
			}
			// Attach and detach only change usblinkState; they neither open nor close the
			// connection.
			if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
				Log.d(TAG, "USB已连接");
				usblinkState = 1;

			} else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
				Log.d(TAG, "USB断开连接..");
				usblinkState = 0;
			}
		}
	};

	// 打开获取usb设备
	public boolean openDevice() {
		// The manager is stored in a field because isOpen and the permission callback use it after
		// this method returns.
		myUsbManager = (UsbManager) context
				.getSystemService(Context.USB_SERVICE);

		HashMap<String, UsbDevice> deviceList = myUsbManager.getDeviceList();

		// An empty device list returns false at once without touching either state flag.
		if (deviceList.size() <= 0) { // there is no any usb device connected
			return false;
		}
		if (!deviceList.isEmpty())// deviceList不为空
		{
			// Every device with the expected ids is examined, so the last match wins. Without
			// permission, a request is started and the method carries on. The answer arrives later
			// in mUsbReceiver, and this call ends in the no-permission branch and returns false.
			for (UsbDevice device : deviceList.values()) {
				if (device.getVendorId() == VendorID
						&& device.getProductId() == ProductID) {
					myUsbDevice = device;
					if (!myUsbManager.hasPermission(myUsbDevice)) {
						myUsbManager.requestPermission(myUsbDevice,
								mPendingIntent);
						demoBeepOn();

					}
				}
			}
		}

		// Picks the first interface that is HID class with subclass 0 and protocol 0; other
		// interfaces are only logged.
		if (myUsbDevice != null) {
			Log.d(TAG,
					"interfaceCounts : " + myUsbDevice.getInterfaceCount());

			for (int i = 0; i < myUsbDevice.getInterfaceCount(); i++) {
				UsbInterface intf = myUsbDevice.getInterface(i);
				Log.d(TAG, "interface class =" + intf.getInterfaceClass()
						+ " ;InterfaceSubclass=" + intf.getInterfaceSubclass()
						+ " ;InterfaceProtocol=" + intf.getInterfaceProtocol());

				if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_HID
						&& intf.getInterfaceSubclass() == 0
						&& intf.getInterfaceProtocol() == 0) {
					myInterface = intf;
					break;
				}
			}
		}

		if (myInterface != null) {
			UsbDeviceConnection conn = null;
			// When permission is already held, the connection is opened and claimed here
			// synchronously. A null connection or a failed claim leaves usblinkState at 0 and
			// returns false.
			if (myUsbManager.hasPermission(myUsbDevice)) {
				Log.d(TAG, "has permission");

				usbPermissionState = 1;
				conn = myUsbManager.openDevice(myUsbDevice);
				if (conn == null) {
					usblinkState = 0;
					return false;
				}

				if (conn.claimInterface(myInterface, true)) {
					myDeviceConnection = conn;
					usblinkState = 1;
				} else {
					// Releases the connection opened just above when its interface cannot be
					// claimed.
					conn.close();
					usblinkState = 0;
					return false;
				}

				usblinkState = 1;
				return true;
			} else {
				Log.d(TAG, "no permission");
				usbPermissionState = 0;
				return false;
			}
		} else {
			// Reached when no device matched, or when the matched device offers no HID interface
			// with subclass and protocol 0.
			usblinkState = 0;
			return false;
		}
	}

	// 检测是否打开USB
	public boolean isOpen() {
		// Besides checking the four handles, it asks for permission again on each call. A revoked
		// permission therefore makes every command return IFD_UnConnected (-12) without touching
		// the device.
		if (myUsbManager != null && myUsbDevice != null && myInterface != null
				&& myDeviceConnection != null) {
			if (myUsbManager.hasPermission(myUsbDevice)) {
				return true;
			}
		}
		return false;
	}

	// 获取USB权限
	public int usbPerState() {
		return usbPermissionState;
	}

	// 获取USB链接状态
	public int usbLinkerState() {
		return usblinkState;
	}

	/**
	 * Sends the fixed frame from deviceOnCmd as a HID SET_REPORT (request type 0x21, request 9)
	 * and reads one report back with GET_REPORT (0xA1, request 1). Both use value 32, index 0 and
	 * a timeout of 0, which the platform treats as waiting without limit. The transfer results are
	 * not checked, so true only means the device was open.
	 */
	public boolean demoBeepOn() {

		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return false;
		}

		SendLength[0] = deviceOnCmd(SendBuffer);
		myDeviceConnection.controlTransfer(0x21, 9, 32, 0, SendBuffer,
				SendLength[0], 0);
		myDeviceConnection.controlTransfer(0xA1, 1, 32, 0, RecvBuffer,
				RecvBuffer.length, 0);

		Log.i(TAG, "beepOn");

		return true;
	}

	/**
	 * Writes a complete frame in formatSend's layout but without its leading zero byte, because it
	 * is sent directly rather than through HidD_SetFeature. The layout is: header 02 08 00, length
	 * 2 as 02 00, two parameter bytes, then the XOR of bytes 1 to 6 (08^00^02^00^B2^14 = AC).
	 * Returns the frame length 8, or -1 when the buffer cannot hold it.
	 */
	private int deviceOnCmd(byte[] SendBuffer) {
		if (SendBuffer.length < 8) {
			return -1;
		}
		SendBuffer[0] = 0x02;
		SendBuffer[1] = 0x08;
		SendBuffer[2] = 0x00;

		SendBuffer[3] = 0x02;
		SendBuffer[4] = 0x00;
		SendBuffer[5] = (byte) 0xB2;

		SendBuffer[6] = 0x14;
		SendBuffer[7] = (byte) 0xAC;
		return 8;
	}

	/**
	 * Builds a frame of param_len + 7 bytes. Byte 0 is 0 and HidD_SetFeature drops it. Bytes 1 to
	 * 3 are the header 02 08 00, bytes 4 and 5 the little-endian parameter length, then come the
	 * parameters and one XOR checksum. A 3-byte block gives a 10-byte frame with length bytes 03
	 * 00 and the checksum at index 9. The 255-byte buffers callers pass allow at most 248
	 * parameter bytes.
	 */
	private int formatSend(byte[] param, int param_len, byte[] outputData) {
		int cmdlen = 0;
		int i = 0;
		byte xor = 0;
		outputData[0] = 0;
		outputData[1] = 0x02;
		outputData[2] = 0x08;
		outputData[3] = 0x00;
		cmdlen += 4;

		// Low byte first, so a length of 300 is written as 0x2C then 0x01.
		outputData[cmdlen] = (byte) (param_len % 256);
		outputData[cmdlen + 1] = (byte) (param_len / 256);
		cmdlen += 2;

		for (i = 0; i < param_len; i++)
			outputData[cmdlen + i] = param[i];
		cmdlen += param_len;
		// The checksum starts at index 2. It skips the zero byte and the leading 0x02 and covers
		// the rest of the header, both length bytes and every parameter byte.
		for (i = 2; i < 6 + param_len; i++) {
			xor ^= outputData[i];
		}
		outputData[cmdlen] = xor;
		cmdlen++;

		// _debug is private and only ever initialised to false, so this hex dump does not run.
		// Being an instance field, it is usable here even though it is declared below.
		if (_debug) {
			Log.d(TAG, arrayByteToString(outputData, cmdlen));

		}
		return cmdlen;
	}

	/**
	 * The native call fills a 60-byte buffer. A non-OK result gives the literal string "NULL", not
	 * null. On success all 60 bytes are decoded as GBK, so unused zero bytes at the end stay in
	 * the string as NUL characters. null is returned only if GBK is unsupported.
	 */
	public String readBankCardNo(byte iType) {
		String m_strCardNo = null;

		byte[] cardNo = new byte[30 * 2];
		int nRt = iReadBankCardNo(iType, cardNo);
		if (nRt != IFD_OK) {
			m_strCardNo = "NULL";
		} else {
			try {
				m_strCardNo = new String(cardNo, "GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return m_strCardNo;
	}

	private boolean _debug = false;

	/**
	 * Powers a contact slot, reads one reply report and copies into Response the number of bytes
	 * given in byte 4, starting at byte 5; that count is returned. When _bpps is set, the bytes
	 * are parsed as an answer-to-reset to decide on speed negotiation. Returns -12 when not open,
	 * -4 when status byte 3 is positive, and -1 when a negotiation check fails.
	 */
	public int ICC_Reader_pre_PowerOn(byte ICC_Slot_No, byte[] Response)

	{

		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		int index = 0;
		byte[] param = new byte[255];
		byte[] cmd = new byte[255];
		byte[] OutReport = new byte[255];

		param[0] = Reader_pre_PowerOn;
		if (ICC_Slot_No == 1)
			param[1] = 0x0C;
		else if (ICC_Slot_No == 2)
			param[1] = 0x11;
		else
			param[1] = (byte) (0x0C + (ICC_Slot_No - 0x10));
		param[2] = 0x13;
		formatSend(param, 3, cmd);

		HidD_SetFeature(cmd, 33);
		// There is no delay or busy polling here, unlike HDRead_Reader; the first report read is
		// taken as the answer.
		HidD_GetFeature(OutReport, 33);

		if (OutReport[3] > 0)
			return IFD_ICC_NoResponse;

		long returnlen = OutReport[4];
		for (int k = 0; k < returnlen; k++) {
			Response[index] = OutReport[5 + k];
			index++;
		}

		if (_bpps) {
			// 检查返回值中是否含有PPS协商字段，有的话进行PPS协商，没有的话，那么设置CPU ETU
			int his = OutReport[6 + 0] & 0x0f;
			if (his > 0) {
				int t = 0;
				byte n = OutReport[6 + 0];
				byte m = (byte) (n & 0x10);
				if (m == 0x10) {
					// set pps
					byte[] PPScom1 = { (byte) 0xFF, 0x10, 0x12, (byte) 0xFD };
					byte[] res = new byte[20];
					byte ta1;
					ta1 = OutReport[6 + 1];
					int s_ta1 = ta1 >> 4;
					// The PPS request is FF, 10, TA1 and a check byte that XORs the first three.
					// With TA1 = 0x13 the check byte is FF^10^13 = FC.
					PPScom1[2] = ta1;
					PPScom1[3] = (byte) (PPScom1[0] ^ PPScom1[1] ^ PPScom1[2]);

					m = (byte) (n & 0x80);
					if (m == (byte) 0x80) {
						int f = 0;

						if ((n & 0x40) == 0x40) {
							f++;
						}
						if ((n & 0x20) == 0x20) {
							f++;
						}
						// f counts TB1 and TC1, so TD1 sits at byte 8 + f; with both present that
						// is OutReport[10]. After f++, the same expression points one past TD1,
						// where TA2 would be.
						byte td1 = OutReport[8 + f];
						f++;
						if ((td1 & 0x10) == (byte) 0x10) {
							byte ta2 = OutReport[8 + f];
							// set fd;
							if (((ta2 & 0x10) != (byte) 0x10)
									&& (((ta1 & 0xf0) == 0x10) || ((ta1 & 0xf0) == 0x90))) {
								// When TD1 says TA2 is present, no PPS is sent. The ETU is set
								// only when TA2's 0x10 bit is clear and TA1's high nibble is 1 or
								// 9; otherwise nothing more is sent.
								ICC_SetCpuETU(ICC_Slot_No, (byte) 0x00, ta1);

							}
						} else {
							// 无TA2时，发送正常的pps命令

							ICC_Reader_Application(ICC_Slot_No, 4, PPScom1,
									res);
							// The PPS reply is only checked for TA1 low nibbles 2, 3, 4 and 8. The
							// check fails only when the first reply byte differs from FF and, at
							// the same time, the low nibble of the second reply byte is nonzero;
							// the request's second byte 0x10 has low nibble 0.
							if (((ta1 & 0x0f) == 0x02)
									&& ((res[0] != PPScom1[0]) && ((res[1] & 0x0f) != (PPScom1[1] & 0x0f)))) {
								return IFD_ICC_TypeError;
							}
							if (((ta1 & 0x0f) == 0x03)
									&& ((res[0] != PPScom1[0]) && ((res[1] & 0x0f) != (PPScom1[1] & 0x0f)))) {
								return IFD_ICC_TypeError;
							}
							if (((ta1 & 0x0f) == 0x04)
									&& ((res[0] != PPScom1[0]) && ((res[1] & 0x0f) != (PPScom1[1] & 0x0f)))) {
								return IFD_ICC_TypeError;
							}
							if (((ta1 & 0x0f) == 0x08)
									&& ((res[0] != PPScom1[0]) && ((res[1] & 0x0f) != (PPScom1[1] & 0x0f)))) {
								return IFD_ICC_TypeError;
							}
							// After the PPS exchange passes its checks, the ETU command carries
							// TA1 unchanged with a zero protocol byte.
							ICC_SetCpuETU(ICC_Slot_No, (byte) 0x00, ta1);

						}
					} else {
						// Without TD1, the same PPS exchange, checks and ETU update run as in the
						// branch above.
						ICC_Reader_Application(ICC_Slot_No, 4, PPScom1, res);
						if (((ta1 & 0x0f) == 0x02)
								&& ((res[0] != PPScom1[0]) && ((res[1] & 0x0f) != (PPScom1[1] & 0x0f)))) {
							return IFD_ICC_TypeError;
						}
						if (((ta1 & 0x0f) == 0x03)
								&& ((res[0] != PPScom1[0]) && ((res[1] & 0x0f) != (PPScom1[1] & 0x0f)))) {
							return IFD_ICC_TypeError;
						}
						if (((ta1 & 0x0f) == 0x04)
								&& ((res[0] != PPScom1[0]) && ((res[1] & 0x0f) != (PPScom1[1] & 0x0f)))) {
							return IFD_ICC_TypeError;
						}
						if (((ta1 & 0x0f) == 0x08)
								&& ((res[0] != PPScom1[0]) && ((res[1] & 0x0f) != (PPScom1[1] & 0x0f)))) {
							return IFD_ICC_TypeError;
						}
						ICC_SetCpuETU(ICC_Slot_No, (byte) 0x00, ta1);

					}
				}
			}
		}
		// Reached on every path that did not fail a check, so the caller gets the copied count
		// whether or not negotiation happened.
		return (int) returnlen;
	}

	/**
	 * Sends the ETU command for a mapped slot, using the same mapping as the other ICC_ methods.
	 * It always returns 0 without reading any reply.
	 */
	private int ICC_SetCpuETU(byte ICC_Slot_No, byte cpupro, byte cpuetu) {
		byte[] param = new byte[255];
		byte[] cmd = new byte[255];
		byte[] OutReport = new byte[255];

		param[0] = SetCpuETU;
		if (ICC_Slot_No == 1)
			param[1] = 0x0C;
		else if (ICC_Slot_No == 2)
			param[1] = 0x11;
		else
			param[1] = (byte) (0x0C + (ICC_Slot_No - 0x10));
		param[2] = cpupro;
		param[3] = cpuetu;
		formatSend(param, 4, cmd);
		HidD_SetFeature(cmd, 33);
		return 0;

	}

	/*
	 * ICC_Slot_No为插槽号
	 */
	public int ICC_Reader_PowerOff(int ICC_Slot_No)

	{

		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] param = new byte[255];
		byte[] cmd = new byte[255];
		byte[] OutReport = new byte[255];

		// Same slot mapping as ICC_Reader_pre_PowerOn, done here on an int, so the stored slot
		// keeps only its low byte.
		param[0] = Reader_PowerOff;
		if (ICC_Slot_No == 1)
			param[1] = 0x0C;
		else if (ICC_Slot_No == 2)
			param[1] = 0x11;
		else
			param[1] = (byte) (0x0C + (ICC_Slot_No - 0x10));
		formatSend(param, 2, cmd);
		HidD_SetFeature(cmd, 33);
		HidD_GetFeature(OutReport, 33);
		// A reply must carry 02 02 in bytes 1 and 2, otherwise -1 is returned. A positive status
		// in byte 3 is returned as the result, and 0 means the slot was powered off.
		if (OutReport[1] != 0x02 || OutReport[2] != 0x02)
			return IFD_ICC_TypeError;
		if (OutReport[3] > 0)
			return OutReport[3];
		return 0;

	}

	/**
	 * Sends one APDU to a contact slot and returns the reply length. Response_APDU receives the
	 * reply including its trailing status bytes, which is why callers read Response_APDU[re - 2]
	 * as SW1. The block is 0x72, the mapped slot, 0, then the APDU, so a 5-byte APDU makes an
	 * 8-byte block and a 15-byte frame that fits in one report.
	 */
	public int ICC_Reader_Application(byte ICC_Slot_No,
			int Length_of_Command_APDU, byte[] Command_APDU,
			byte[] Response_APDU)

	{

		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		int datalen = 0;
		byte[] param = new byte[255];
		byte[] cmd = new byte[255];
		byte[] OutReport = new byte[255];

		param[0] = Reader_Application;
		if (ICC_Slot_No == 1)
			param[1] = 0x0C;
		else if (ICC_Slot_No == 2)
			param[1] = 0x11;
		else
			param[1] = (byte) (0x0C + (ICC_Slot_No - 0x10));
		param[2] = 0x00;

		// Length_of_Command_APDU must not exceed 245: param and the frame buffer are 255 bytes,
		// and the frame adds 10 bytes around the APDU.
		for (int i = 3; i < 3 + Length_of_Command_APDU; i++)
			param[i] = Command_APDU[i - 3];

		datalen = formatSend(param, (3 + Length_of_Command_APDU), cmd);

		// A negative result means a feature transfer failed while sending, and in that case the
		// reply is not read.
		int ret = HDRead_Write(cmd, datalen);
		if (ret < 0) {
			return ret;
		}
		int[] getLen = new int[1];
		// If the wait is interrupted, the stack trace is printed and ret keeps the 0 from the
		// send. The method then returns getLen[0], which is still 0.
		try {
			ret = HDRead_Reader(Response_APDU, getLen);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (ret < 0) {
			return ret;
		}
		return getLen[0];

	}

	/**
	 * Splits a frame into 33-byte reports; only 32 bytes reach the device because HidD_SetFeature
	 * drops byte 0. A frame of up to 33 bytes goes in one report. Longer frames send their first
	 * 33 bytes with byte 1 changed to 0x82, then reports marked 0x82 carrying 31 more bytes at
	 * positions 2 to 32, and finally a report marked 2 with the rest. An 80-byte frame goes out as
	 * 33, 31 and 16 bytes. Returns 0, or -15 when any transfer reports no bytes.
	 */
	private int HDRead_Write(byte[] sendBuffer, int sendLen) {
		byte[] temp = new byte[300];
		int index = 0;
		Arrays.fill(temp, (byte) 0);
		if (sendLen > 33) {
			// This writes 0x82 into the caller's own buffer, so the caller's frame is changed by
			// the call.
			sendBuffer[1] = CPUOVERFLOWTITLE1;
			for (int k = 0; k < 33; k++) {
				temp[k] = sendBuffer[index++];
			}
			int ret = HidD_SetFeature(temp, 33);
			if (ret <= 0) {
				return IFD_CheckSumError;
			}
			// temp[0] stays 0 in every later report, since HidD_SetFeature always drops that byte.
			sendLen = sendLen - 33;

			// The test is strictly greater than 31, so a remainder of exactly 31 goes in the final
			// report marked 2; a 64-byte frame goes out as 33 then 31.
			while (sendLen > 31) {
				temp[1] = CPUOVERFLOWTITLE1;
				for (int k = 0; k < 31; k++) {
					temp[2 + k] = sendBuffer[index++];
				}
				ret = HidD_SetFeature(temp, 33);
				if (ret <= 0) {
					return IFD_CheckSumError;
				}
				sendLen = sendLen - 31;
			}

			temp[1] = 2;
			for (int k = 0; k < sendLen; k++) {
				temp[2 + k] = sendBuffer[index++];
			}
			ret = HidD_SetFeature(temp, 33);
			if (ret <= 0) {
				return IFD_CheckSumError;
			}
			return 0;
		} else {
			for (int i = 0; i < sendLen; i++) {
				temp[i] = sendBuffer[i];
			}
			int ret = HidD_SetFeature(temp, 33);
			if (ret <= 0) {
				return IFD_CheckSumError;
			}
			return 0;
		}
	}

	/**
	 * Waits 100 ms, reads one report and re-reads it every 200 ms while byte 3 is 0x16, with no
	 * time limit in this overload. A positive status then returns -20. getLen[0] gets the
	 * announced length, the data is copied into getBuffer, and 0 is returned. If byte 1 is neither
	 * 2 nor 0x82, 0 is returned with nothing copied. InterruptedException from the sleeps is
	 * passed to the caller.
	 */
	private int HDRead_Reader(byte[] getBuffer, int[] getLen)
			throws InterruptedException {

		int index = 0;
		byte[] OutReport = new byte[512];
		Arrays.fill(OutReport, (byte) 0);
		// 在获取数据之前先延时100ms
		Thread.sleep(100);
		int ret = HidD_GetFeature(OutReport, 33);

		// 一直检测读卡器是否有数据，直到缓冲区数据达到读卡器返回的长度，才退出接收循环
		while (OutReport[3] == 0x16) {
			Thread.sleep(200);
			HidD_GetFeature(OutReport, 33);
		}

		if (OutReport[3] > 0) {

			return -20;
		}
		int returnlen;

		// A single-report reply has a one-byte length in byte 4, read as 0 to 255. A split reply
		// uses bytes 4 and 5 as a little-endian 16-bit length, so 0x2C, 0x01 means 300.
		if (2 == OutReport[1]) {
			returnlen = ((OutReport[4] >= 0) ? OutReport[4]
					: (OutReport[4] + 256));
		} else
			returnlen = ((OutReport[4] >= 0) ? OutReport[4]
					: (OutReport[4] + 256))
					+ ((OutReport[5] >= 0) ? OutReport[5]
							: (OutReport[5] + 256)) * 256;
		// getLen is set before the buffer checks, so a -15 result still leaves the announced
		// length there.
		getLen[0] = returnlen;
		if (2 == OutReport[1]) {
			if (returnlen > getBuffer.length) {
				return IFD_CheckSumError;
			}
			for (int l = 0; l < returnlen; l++) {
				getBuffer[index] = OutReport[6 + l];
				index++;
			}
			return 0;
		} else if (CPUOVERFLOWTITLE1 == OutReport[1]) {
			// The first 27 bytes are always copied, even when the length is shorter, so getBuffer
			// must hold at least 27 bytes as well as the whole length.
			if (Math.max(returnlen, 27) > getBuffer.length) {
				return IFD_CheckSumError;
			}

			// The first report carries 27 data bytes at positions 6 to 32, and each later report
			// carries up to 31 at positions 2 to 32. A 100-byte reply is read as 27 + 31 + 31 +
			// 11.
			for (int l = 0; l < 27; l++) {
				getBuffer[index] = OutReport[6 + l];
				index++;
			}
			returnlen = returnlen - 27;
			while (returnlen > 31) {
				ret = HidD_GetFeature(OutReport, 33);
				for (int i = 0; i < 31; i++) {

					getBuffer[index++] = OutReport[2 + i];
				}
				returnlen = returnlen - 31;

			}

			ret = HidD_GetFeature(OutReport, 33);
			if (ret <= 0) {
				return IFD_CheckSumError;
			}
			for (int i = 0; i < returnlen; i++) {
				getBuffer[index] = OutReport[2 + i];
				index++;

			}

			return 0;
		} else
			return 0;
	}

	/**
	 * Works like the overload above, except that the busy wait has a budget of ctime seconds.
	 * After each 200 ms poll the budget drops by 200; once it is 0 or less, ICC_GetTimeOut(2) is
	 * sent and -100 returned. With ctime 3, the 3000 ms budget lasts 15 polls, so the 16th busy
	 * poll gives up about 3.3 s after the call. Interruptions are caught and printed instead of
	 * thrown.
	 */
	private int HDRead_Reader(byte[] getBuffer, int[] getLen, int ctime) {

		int index = 0;
		int returnlen;
		int UTime = ctime * 1000;
		byte[] OutReport = new byte[512];
		Arrays.fill(OutReport, (byte) 0);
		// 在获取数据之前先延时100ms
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		int ret = HidD_GetFeature(OutReport, 33);
		// 一直检测读卡器是否有数据，直到缓冲区数据达到读卡器返回的长度，才退出接收循环
		while (OutReport[3] == 0x16) {

			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			HidD_GetFeature(OutReport, 33);

			// With ctime 0, the first busy poll already gives up, after a single 200 ms wait.
			if (UTime <= 0) {
				ICC_GetTimeOut((byte) 2);
				return -100;
			}
			UTime = UTime - 200;
		}

		if (OutReport[3] > 0) {

			return -20;
		}
		if (2 == OutReport[1]) {
			returnlen = ((OutReport[4] >= 0) ? OutReport[4]
					: (OutReport[4] + 256));
		} else
			returnlen = ((OutReport[4] >= 0) ? OutReport[4]
					: (OutReport[4] + 256))
					+ ((OutReport[5] >= 0) ? OutReport[5]
							: (OutReport[5] + 256)) * 256;
		getLen[0] = returnlen;
		if (2 == OutReport[1]) {
			if (returnlen > getBuffer.length) {
				return IFD_CheckSumError;
			}
			for (int l = 0; l < returnlen; l++) {
				getBuffer[index] = OutReport[6 + l];
				index++;
			}
			return 0;
		} else if (CPUOVERFLOWTITLE1 == OutReport[1]) {
			if (Math.max(returnlen, 27) > getBuffer.length) {
				return IFD_CheckSumError;
			}

			for (int l = 0; l < 27; l++) {
				getBuffer[index] = OutReport[6 + l];
				index++;
			}
			returnlen = returnlen - 27;
			while (returnlen > 31) {
				ret = HidD_GetFeature(OutReport, 33);
				for (int i = 0; i < 31; i++) {
					getBuffer[index++] = OutReport[2 + i];
				}
				returnlen = returnlen - 31;

			}

			ret = HidD_GetFeature(OutReport, 33);
			if (ret <= 0) {
				return IFD_CheckSumError;
			}
			for (int i = 0; i < returnlen; i++) {
				getBuffer[index] = OutReport[2 + i];
				index++;

			}
			return 0;
		} else
			return 0;
	}

	/**
	 * Shared reply check for single-report commands. It returns -100 unless bytes 1 and 2 are both
	 * 2, then returns a positive status byte 3 as is, and otherwise 0.
	 */
	private int checkRet(byte[] OutReport) {
		if (OutReport[1] != 0x02 || OutReport[2] != 0x02)
			return -100;
		else
			if (OutReport[3] > 0)
            return OutReport[3];
        else
            return 0;
	}

	/**
	 * Sends GetTimeOut with the given flag and returns the checkRet result. The timed
	 * HDRead_Reader sends flag 2 when its budget runs out.
	 */
	public int ICC_GetTimeOut(byte flag) {

		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] param = new byte[255];
		byte[] cmd = new byte[255];
		byte[] OutReport = new byte[255];

		param[0] = GetTimeOut;
		param[1] = flag;
		formatSend(param, 2, cmd);
		HidD_SetFeature(cmd, 33);
		HidD_GetFeature(OutReport, 33);

		return checkRet(OutReport);

	}

	public int PICC_Reader_SetTypeA() {

		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] param = new byte[255];
		byte[] cmd = new byte[255];
		byte[] OutReport = new byte[255];

		// Two-byte block: Reader_SetType followed by the type byte. PICC_Reader_SetTypeB sends the
		// same pair with Reader_SetTypeB.
		param[0] = Reader_SetType;
		param[1] = Reader_SetTypeA;
		formatSend(param, 2, cmd);
		HidD_SetFeature(cmd, 33);
		HidD_GetFeature(OutReport, 33);
		return checkRet(OutReport);

	}

	/**
	 * This int overload and the byte overload further down send the same two-byte block. Here only
	 * the low byte of flag is kept, so 256 behaves as 0. Passing a byte argument selects the other
	 * overload.
	 */
	public int PICC_Reader_RFControl(int flag) {

		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] param = new byte[255];
		byte[] cmd = new byte[255];
		byte[] OutReport = new byte[255];

		param[0] = Reader_RFControl;
		param[1] = (byte) flag;

		formatSend(param, 2, cmd);

		HidD_SetFeature(cmd, 33);
		HidD_GetFeature(OutReport, 33);
		return checkRet(OutReport);
	}

	public int PICC_Reader_Request() {

		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] param = new byte[255];
		byte[] cmd = new byte[255];
		byte[] OutReport = new byte[255];
		param[0] = Reader_Request;
		formatSend(param, 1, cmd);
		HidD_SetFeature(cmd, 33);
		HidD_GetFeature(OutReport, 33);

		return checkRet(OutReport);
	}

	/**
	 * On success, copies into uid the number of UID bytes given in byte 4, starting at byte 5, and
	 * returns 0; uid must be large enough for that count. Failures return -100 or the positive
	 * status.
	 */
	public int PICC_Reader_anticoll(byte[] uid) {

		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] param = new byte[255];
		byte[] cmd = new byte[255];
		byte[] OutReport = new byte[255];
		param[0] = Reader_anticoll;
		formatSend(param, 1, cmd);
		HidD_SetFeature(cmd, 33);
		HidD_GetFeature(OutReport, 33);

		if (OutReport[1] != 0x02 || OutReport[2] != 0x02)
			return -100;
		else if (OutReport[3] > 0)
			return OutReport[3];
		else {
			int len = OutReport[4];
			for (int i = 0; i < len; i++)
				uid[i] = OutReport[5 + i];
			return 0;
		}

	}

	/**
	 * 0x41 sends 0x43; every other cardtype value sends 0x8A.
	 */
	public int PICC_Reader_Select(byte cardtype) {

		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] param = new byte[255];
		byte[] cmd = new byte[255];
		byte[] OutReport = new byte[255];

		if (cardtype == 0x41) {
			param[0] = 0x43;
			_cardtype = AN_style;
		} else {
			param[0] = (byte) 0x8A;
			_cardtype = CN_style;
		}
		formatSend(param, 1, cmd);
		HidD_SetFeature(cmd, 33);
		HidD_GetFeature(OutReport, 33);
		return checkRet(OutReport);

	}

	/**
	 * Returns the number of reply bytes copied from byte 5 into Response. It returns -1 when bytes
	 * 1 and 2 are not 02 02 and -20 on a positive status, unlike checkRet, which returns the
	 * status itself. PICC_Reader_PowerOnTypeB handles its reply the same way.
	 */
	public int PICC_Reader_PowerOnTypeA(byte[] Response) {

		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] param = new byte[255];
		byte[] cmd = new byte[255];
		byte[] OutReport = new byte[255];
		param[0] = PowerOnTypeA;
		formatSend(param, 1, cmd);
		HidD_SetFeature(cmd, 33);
		HidD_GetFeature(OutReport, 33);

		if (OutReport[1] != 0x02 || OutReport[2] != 0x02)
			return IFD_ICC_TypeError;
		if (OutReport[3] > 0)
			return -20;
		int len = OutReport[4];
		for (int i = 0; i < len; i++)
			Response[i] = OutReport[5 + i];
		return len;
	}

	public int PICC_Reader_SetTypeB() // 返回0成功
	{

		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] param = new byte[255];
		byte[] cmd = new byte[255];
		byte[] OutReport = new byte[255];

		param[0] = Reader_SetType;// 0x87
		param[1] = Reader_SetTypeB;// 0x42

		formatSend(param, 2, cmd);
		HidD_SetFeature(cmd, 33);
		HidD_GetFeature(OutReport, 33);

		return checkRet(OutReport);

	}

	public int PICC_Reader_PowerOnTypeB(byte[] Response) // 返回值大于0，则读取成功，反之返回失败码
	{

		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] param = new byte[255];
		byte[] cmd = new byte[255];
		byte[] OutReport = new byte[255];

		param[0] = PowerOnTypeB;
		formatSend(param, 1, cmd);
		HidD_SetFeature(cmd, 33);
		HidD_GetFeature(OutReport, 33);

		if (OutReport[1] != 0x02 || OutReport[2] != 0x02)
			return IFD_ICC_TypeError;
		if (OutReport[3] > 0)
			return -20;
		int len = OutReport[4];
		for (int i = 0; i < len; i++)
			Response[i] = OutReport[5 + i];
		return len;

	}

	/**
	 * Always copies 16 bytes from byte 5, whatever byte 4 says, so Response needs room for 16.
	 * Returns 0, -100 or the positive status.
	 */
	public int PICC_Reader_Reead(byte addr, byte[] Response) {

		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		int i = 0;
		byte[] param = new byte[255];
		byte[] cmd = new byte[255];
		byte[] OutReport = new byte[255];

		param[0] = M1_Read;
		param[1] = addr;

		formatSend(param, 2, cmd);
		HidD_SetFeature(cmd, 33);
		HidD_GetFeature(OutReport, 33);

		if (OutReport[1] != 0x02 || OutReport[2] != 0x02)
			return -100;
		if (OutReport[3] > 0)
			return OutReport[3];

		for (i = 0; i < 16; i++)
			Response[i] = OutReport[5 + i];

		return 0;
	}

	/**
	 * The block is nine bytes: command, mode, sector number and the first six bytes of Key, so Key
	 * must hold at least six.
	 */
	public int PICC_Reader_Authentication_Pass(byte mode, byte secnr, byte[] Key)

	{

		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] param = new byte[255];
		byte[] cmd = new byte[255];
		byte[] OutReport = new byte[255];

		param[0] = M1_Verify;
		param[1] = mode;
		param[2] = secnr;
		int i = 0;
		for (i = 0; i < 6; i++)
			param[3 + i] = Key[i];

		formatSend(param, 9, cmd);
		HidD_SetFeature(cmd, 33);
		HidD_GetFeature(OutReport, 33);

		return checkRet(OutReport);

	}

	/**
	 * Writes exactly 16 bytes taken from inputData. The block is 18 bytes and the frame 25, so it
	 * fits in one report.
	 */
	public int PICC_Reader_Write(byte addr, byte[] inputData)

	{

		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] param = new byte[255];
		byte[] cmd = new byte[255];
		byte[] OutReport = new byte[255];

		param[0] = M1_Write;
		param[1] = addr;
		int i = 0;
		for (i = 0; i < 16; i++)
			param[2 + i] = inputData[i];

		formatSend(param, 18, cmd);
		HidD_SetFeature(cmd, 33);
		HidD_GetFeature(OutReport, 33);

		return checkRet(OutReport);

	}

	/**
	 * Any nonzero status byte is returned directly. Otherwise that many bytes, as counted in byte
	 * 4, are copied from byte 5 and the count is returned. No 02 02 header check is made here.
	 */
	public int PICC_Reader_Inventory(byte[] Response) {

		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		int i = 0;
		byte[] param = new byte[255];
		byte[] cmd = new byte[255];
		byte[] OutReport = new byte[255];
		param[0] = Reader_Inventory;
		formatSend(param, 1, cmd);
		HidD_SetFeature(cmd, 33);
		HidD_GetFeature(OutReport, 33);

		if (OutReport[3] != 0)
			return OutReport[3];
		int rlen = OutReport[4];
		for (i = 0; i < rlen; i++)
			Response[i] = OutReport[5 + i];

		return rlen;

	}

	/**
	 * Same reply handling as PICC_Reader_Inventory, for the block given by blk_add.
	 */
	public int PICC_Reader_15693_Read(byte blk_add, byte[] Response) {

		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		int i = 0;
		byte[] param = new byte[255];
		byte[] cmd = new byte[255];
		byte[] OutReport = new byte[255];

		param[0] = Reader_15693_Read;
		param[1] = blk_add;
		formatSend(param, 2, cmd);
		HidD_SetFeature(cmd, 33);
		HidD_GetFeature(OutReport, 33);

		if (OutReport[3] != 0)
			return OutReport[3];
		int rlen = OutReport[4];
		for (i = 0; i < rlen; i++)
			Response[i] = OutReport[5 + i];

		return rlen;
	}

	public int PICC_Reader_15693_Write(byte blk_add, byte[] data) {

		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		int i = 0;
		byte[] param = new byte[255];
		byte[] cmd = new byte[255];
		byte[] OutReport = new byte[255];

		param[0] = Reader_15693_Write;
		param[1] = blk_add;
		// Exactly four data bytes are sent, so data must hold at least four.
		for (i = 0; i < 4; i++) {
			param[2 + i] = data[i];
		}

		formatSend(param, 6, cmd);
		HidD_SetFeature(cmd, 33);
		HidD_GetFeature(OutReport, 33);

		return checkRet(OutReport);

	}

	/**
	 * With flag 0, the data byte is appended and the block is three bytes; any other flag sends
	 * only the command and the flag. PICC_Reader_DSFID follows the same rule.
	 */
	public int PICC_Reader_AFI(byte flag, byte data) {

		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] param = new byte[255];
		byte[] cmd = new byte[255];
		byte[] OutReport = new byte[255];

		param[0] = Reader_AFI;
		param[1] = flag;

		if (flag == 0) {
			param[2] = data;
			formatSend(param, 3, cmd);
		} else
			formatSend(param, 2, cmd);

		HidD_SetFeature(cmd, 33);
		HidD_GetFeature(OutReport, 33);

		return checkRet(OutReport);
	}

	public int PICC_Reader_DSFID(byte flag, byte data) {

		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] param = new byte[255];
		byte[] cmd = new byte[255];
		byte[] OutReport = new byte[255];

		param[0] = Reader_DSFID;
		param[1] = flag;

		if (flag == 0) {
			param[2] = data;
			formatSend(param, 3, cmd);
		} else
			formatSend(param, 2, cmd);

		HidD_SetFeature(cmd, 33);
		HidD_GetFeature(OutReport, 33);

		return checkRet(OutReport);

	}

	public int PICC_Reader_LockDataBlock(byte blk_add) {

		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] param = new byte[255];
		byte[] cmd = new byte[255];
		byte[] OutReport = new byte[255];

		param[0] = Reader_LockDataBlock;
		param[1] = blk_add;
		formatSend(param, 2, cmd);
		HidD_SetFeature(cmd, 33);
		HidD_GetFeature(OutReport, 33);

		return checkRet(OutReport);
	}

	/**
	 * Same reply handling as PICC_Reader_Inventory: a nonzero status is returned, otherwise the
	 * byte count copied from byte 5.
	 */
	public int PICC_Reader_SystemInfor(byte[] Response) {

		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		int i = 0;
		byte[] param = new byte[255];
		byte[] cmd = new byte[255];
		byte[] OutReport = new byte[255];

		param[0] = Reader_SystemInfor;

		formatSend(param, 1, cmd);
		HidD_SetFeature(cmd, 33);
		HidD_GetFeature(OutReport, 33);

		if (OutReport[3] != 0)
			return OutReport[3];
		int rlen = OutReport[4];

		for (i = 0; i < rlen; i++)
			Response[i] = OutReport[5 + i];
		return rlen;

	}

	public int PICC_Reader_RFControl(byte flag) {

		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] param = new byte[255];
		byte[] cmd = new byte[255];
		byte[] OutReport = new byte[255];

		param[0] = Reader_RFControl;
		param[1] = flag;
		formatSend(param, 2, cmd);
		HidD_SetFeature(cmd, 33);
		HidD_GetFeature(OutReport, 33);

		return checkRet(OutReport);
	}

	/**
	 * Reads a magnetic stripe track: rlen[0] receives the announced length and getdata the track
	 * data. The result is 0 or a negative code: -12 not open, -4 track out of range, -20 reader
	 * status, -15 buffer or transfer problem, -100 timeout.
	 */
	public int Rcard(int ctime, int track, int[] rlen, byte[] getdata)
			throws InterruptedException

	{

		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}

		int re = Rcard2(ctime, track, rlen, getdata);
		if (re < 0) {
			return re;

		}

		return 0;
	}

	int Rcard2(int ctime, int track, int[] rlen, byte[] getdata) {

		// Only tracks 1 to 5 are sent; anything else returns -4 before any transfer.
		if ((track < 1) || (track > 5)) {
			return -4;
		}

		byte[] param = new byte[255];
		byte[] cmd = new byte[255];
		param[0] = Reader_Mag;
		param[1] = (byte) track;
		// ctime goes to the reader as a single byte and also serves as the local wait budget in
		// seconds, so for values above 255 the reader and the local wait see different numbers.
		param[2] = (byte) ctime;
		formatSend(param, 3, cmd);
		HidD_SetFeature(cmd, 33);
		int ret = HDRead_Reader(getdata, rlen, ctime);
		if (ret < 0) {
			return ret;
		}
		return 0;
	}

	/**
	 * Reads one pending reply without sending anything first. Returns -1 for a failed transfer, a
	 * status of 1, or a buffer too small for the length; -2 with rlen 0 for any other status; and
	 * -2 (IFD_ICC_NoExist) when byte 1 is neither 2 nor 0x82. The length is byte 4 plus byte 5
	 * times 16, so bytes 0x20 and 0x01 give 48.
	 */
	private int ICC_PassCheck1(int[] rlen, byte[] cpass) {
		int index = 0;
		byte[] temp = new byte[255];
		byte[] OutReport = new byte[255];
		OutReport[0] = 0;

		int ret = HidD_GetFeature(OutReport, 33);
		if (ret <= 0) {
			return -1;
		}

		if (OutReport[3] == 1) {
			return -1;
		}

		if (OutReport[3] != 0) {

			rlen[0] = 0;
			return -2;
		}

		if (OutReport[1] != 2 && OutReport[1] != CPUOVERFLOWTITLE1) {
			return IFD_ICC_NoExist;
		}
		rlen[0] = OutReport[4] + OutReport[5] * 0x10;
		int len = rlen[0];
		if (2 == OutReport[1]
				&& (len > cpass.length || len > OutReport.length - 6)) {
			return -1;
		}
		if (CPUOVERFLOWTITLE1 == OutReport[1]
				&& Math.max(len + 1, 28) > cpass.length) {
			return -1;
		}

		if (2 == OutReport[1]) {
			for (int l = 0; l < rlen[0]; l++) {
				cpass[index] = OutReport[6 + l];
				index++;
			}
			return 0;
		} else if (CPUOVERFLOWTITLE1 == OutReport[1]) {
			int getTime = 0;

			int iData = 0;
			// A split reply copies 28 bytes from the first report, then len - 27 further bytes
			// over (len - 27) / 31 + 1 reports. With len 100 that is 28, then 31, 31 and 11 bytes,
			// so cpass must hold len + 1 bytes and at least 28.
			for (int l = 0; l < 28; l++) {
				cpass[index] = OutReport[6 + l];
				index++;
			}
			len = len - 27;
			getTime = (len / 31) + 1;
			while (getTime >= 1) {
				if (getTime != 1) {
					ret = HidD_GetFeature(OutReport, 33);
					for (int i = 0; i < 31; i++) {
						cpass[index] = OutReport[2 + i];
						index++;
						iData++;
					}
				} else {
					int ltimelen = len - iData;
					ret = HidD_GetFeature(OutReport, 33);
					for (int i = 0; i < ltimelen; i++) {
						cpass[index] = OutReport[2 + i];
						index++;

					}
				}
				getTime--;
			}
			return 0;
		} else
			return 0;
	}

	/**
	 * Sends an APDU to a contactless card, building the frame by hand instead of with formatSend.
	 * Bytes 1 to 3 are 02 08 00, bytes 4 and 5 hold the length APDU + 3, byte 6 is the 0x86
	 * command, bytes 7 and 8 are zero, the APDU starts at byte 9, and the XOR of bytes 2 onward
	 * comes last. A 5-byte APDU gives length 8, the checksum at index 14 and a 15-byte frame.
	 * Returns the reply length minus 2, or a negative code.
	 */
	public int PICC_Reader_Application(int Length_of_Command_APDU,
			byte[] Command_APDU, byte[] Response_APDU)

	{

		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}

		byte[] temp = new byte[255];
		byte[] OutReport = new byte[255];

		Arrays.fill(temp, (byte) 0);
		OutReport[0] = 0;
		temp[1] = 2;
		temp[2] = 0x08;
		temp[3] = 0;
		temp[4] = (byte) ((Length_of_Command_APDU + 3) % 256);
		temp[5] = (byte) ((Length_of_Command_APDU + 3) / 256);
		temp[6] = Reader_PICC_Application;
		_FLAG = (byte) (_FLAG ^ 1);
		if (_FLAG == 1) {
			temp[7] = 0;
		} else if (_FLAG == 0) {
			temp[7] = 0;
		}

		// Follow-up frame after a reply asked for one. The two saved bytes fill bytes 8 and 9 and
		// the checksum goes in byte 10. The APDU is ignored and may be null. With the length 1
		// passed by HDRead_PICCReader, the length field is 4 and the frame 11 bytes.
		if (flagLong == 1) {
			temp[8] = longtimedata[0];
			temp[9] = longtimedata[1];
			byte xorbuffer = 0;
			for (int i = 2; i < 10; i++) {
				xorbuffer = (byte) (xorbuffer ^ temp[i]);
			}
			temp[10] = xorbuffer;
			flagLong = 0;
		} else {
			temp[8] = 0;
			for (int j = 9; j < 9 + Length_of_Command_APDU; j++) {
				temp[j] = Command_APDU[j - 9];
			}
			byte xorbuffer = 0;
			int j = 9 + Length_of_Command_APDU;
			for (int i = 2; i < j; i++) {
				xorbuffer = (byte) (xorbuffer ^ temp[i]);
			}
			temp[j] = xorbuffer;

		}
		// The frame length is the length field plus 7, covering header bytes 0 to 5 and the
		// trailing checksum; for a 5-byte APDU that is 8 + 7 = 15.
		int sendLen = (temp[4] & 0xff) + temp[5] * 256 + 7;
		int ret = HDRead_Write(temp, sendLen);
		if (ret < 0) {
			return ret;
		}

		int[] getLen = new int[1];
		ret = HDRead_PICCReader(Response_APDU, getLen);
		if (ret < 0) {

			return ret;
		}

		// A length read as negative is corrected by 256 before 2 is subtracted, so a 10-byte reply
		// returns 8.
		return (getLen[0] < 0 ? getLen[0] + 256 : getLen[0]) - 2;

	}

	/**
	 * Reads the contactless reply without the initial delay HDRead_Reader uses, then polls every
	 * 200 ms with no limit while byte 3 is 0x16. A positive status gives -20. Data starts at byte
	 * 8 of the first report, so a split reply carries 25 bytes there and 31 in each following
	 * report; a 60-byte reply is read as 25 + 31 + 4. Returns 0 with getLen[0] set, or -15.
	 */
	int HDRead_PICCReader(byte[] getBuffer, int[] getLen) {
		int index = 0, returnlen, len2, len1;
		byte[] OutReport = new byte[300];
		Arrays.fill(OutReport, (byte) 0);

		int ret = HidD_GetFeature(OutReport, 33);
		if (ret <= 0) {
			return IFD_CheckSumError;
		}

		while (OutReport[3] == 0x16) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			HidD_GetFeature(OutReport, 33);
		}

		printByteArrray(OutReport, ret);

		if (OutReport[3] > 0) {

			return -20;
		}

		// A 0xF high nibble in byte 7 asks for a follow-up. Bytes 7 and 8 are saved, flagLong is
		// set, and PICC_Reader_Application is called again to send them back and read the next
		// reply; this repeats as long as replies keep asking. Setting getLen to re + 2 makes the
		// outer call's minus 2 return re unchanged.
		if (((OutReport[7] & 0xff) >> 4) == 0x0f) {
			flagLong = 1;
			longtimedata[0] = OutReport[7];
			longtimedata[1] = OutReport[8];
			int re = PICC_Reader_Application(1, null, getBuffer);
			getLen[0] = re + 2;
			return re;
		}

		len1 = (OutReport[4] < 0) ? (OutReport[4] + 256) : OutReport[4];
		len2 = OutReport[5] < 0 ? OutReport[5] + 256 : OutReport[5];
		returnlen = len1 + len2 * 256;
		getLen[0] = returnlen;

		if (2 == OutReport[1]) {
			if (returnlen > getBuffer.length
					|| returnlen > OutReport.length - 8) {
				return IFD_CheckSumError;
			}
			for (int l = 0; l < returnlen; l++) {
				getBuffer[index] = OutReport[8 + l];
				index++;
			}
			return 0;
		} else if (CPUOVERFLOWTITLE1 == OutReport[1]) {
			if (Math.max(returnlen, 25) > getBuffer.length) {
				return IFD_CheckSumError;
			}
			for (int l = 0; l < 25; l++) {
				getBuffer[index] = OutReport[8 + l];
				index++;
			}
			returnlen = returnlen - 25;

			while (returnlen > 31) {
				ret = HidD_GetFeature(OutReport, 33);
				if (ret <= 0) {
					return IFD_CheckSumError;
				}

				for (int i = 0; i < 31; i++) {
					getBuffer[index] = OutReport[2 + i];
					index++;
				}
				returnlen = returnlen - 31;

			}

			ret = HidD_GetFeature(OutReport, 33);
			if (ret <= 0) {
				return IFD_CheckSumError;
			}

			for (int i = 0; i < returnlen; i++) {
				getBuffer[index] = OutReport[2 + i];
				index++;
			}
			return 0;
		} else
			return 0;
	}

	/**
	 * Drops byte 0 of sendbuffer and sends the next sendlength - 1 bytes as a HID SET_REPORT with
	 * value 32, so with the usual 33 the device gets bytes 1 to 32. The 256-byte scratch buffer
	 * limits sendlength to 257. Returns the transfer result: the byte count, or a negative value
	 * on failure.
	 */
	public int HidD_SetFeature(byte[] sendbuffer, int sendlength) {
		byte[] sendbufferoffset = new byte[256];
		Arrays.fill(sendbufferoffset, (byte) 0);
		for (int i = 0; i < sendlength - 1; i++) {
			sendbufferoffset[i] = sendbuffer[i + 1];
		}

		return myDeviceConnection.controlTransfer(0x21, 9, 32, 0,
				sendbufferoffset, sendlength - 1, 0);
	}

	/**
	 * Reads recvlength - 1 bytes with GET_REPORT and stores them from index 1, setting index 0 to
	 * 0. This lines reply indices up with the numbering used when sending, so byte 1 is the first
	 * byte from the device. On a failed transfer, the copied bytes come from the zeroed scratch
	 * buffer.
	 */
	public int HidD_GetFeature(byte[] recvbuffer, int recvlength) {
		byte[] recvbufferoffset = new byte[256];
		Arrays.fill(recvbufferoffset, (byte) 0);

		int rev = myDeviceConnection.controlTransfer(0xA1, 1, 32, 0,
				recvbufferoffset, recvlength - 1, 0);

		recvbuffer[0] = 0x0;
		for (int i = 0; i < recvlength - 1; i++) {
			recvbuffer[i + 1] = recvbufferoffset[i];
		}
		return rev;
	}

	/**
	 * Asks for an ID card. Only byte 3 of the reply is examined: a positive value returns -2,
	 * anything else 0.
	 */
	public int PICC_Reader_ID_Request()

	{

		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] param = new byte[255];
		byte[] cmd = new byte[255];
		byte[] OutReport = new byte[255];

		param[0] = (byte) 0xB0;
		formatSend(param, 1, cmd);

		HidD_SetFeature(cmd, 33);
		HidD_GetFeature(OutReport, 33);
		if (OutReport[3] > 0)
			return IFD_ICC_NoExist;
		return 0;

	}

	/**
	 * Requests the ID data block, waits a fixed 60 ms and reads the first report without polling.
	 * The length is byte 4 unsigned, plus byte 5 shifted left by 8 for a split reply. The first 27
	 * bytes come from bytes 6 to 32, and the rest arrive in ceil((length - 27) / 31) reports.
	 * Example: bytes 0x0F, 0x05 give 15 + 1280 = 1295, so 1268 more bytes come over 41 reports, 40
	 * full and a last one of 28. Returns the total length or -20.
	 */
	private long PICC_Reader_ID_Read(byte[] Response) throws InterruptedException

	{

		int index = 0;

		byte[] param = new byte[255];
		byte[] cmd = new byte[255];
		byte[] OutReport = new byte[255];

		param[0] = ID_READ;
		formatSend(param, 1, cmd);

		HidD_SetFeature(cmd, 33);
		Thread.sleep(60);
		HidD_GetFeature(OutReport, 33);

		if (OutReport[3] > 0)
			return -20;
		long returnlen = OutReport[4] & 0xff;
		long len = returnlen;

		if (2 == OutReport[1]) {
			if (returnlen > Response.length)
				return -20;

			for (int l = 0; l < returnlen; l++) {
				Response[index] = OutReport[6 + l];
				index++;
			}
			return len;
		} else if (CPUOVERFLOWTITLE1 == OutReport[1]) {
			int getTime = 0;
			int iData = 0;

			long total = OutReport[5] << 8;
			returnlen += total;
			len = returnlen;
			if (Math.max(returnlen, 27) > Response.length)
				return -20;

			for (int l = 0; l < 27; l++) {
				Response[index] = OutReport[6 + l];
				index++;
			}
			returnlen -= 27;
			if (returnlen == 0)
				getTime = 0;
			else
				getTime = (int) (((returnlen - 1) / 31) + 1);
			while (getTime >= 1) {
				if (getTime != 1) {
					HidD_GetFeature(OutReport, 33);
					for (int i = 0; i < 31; i++) {
						Response[index] = OutReport[2 + i];
						index++;
						iData++;
					}
				} else {
					int ltimelen = (int) (returnlen - iData);
					HidD_GetFeature(OutReport, 33);
					for (int i = 0; i < ltimelen; i++) {
						Response[index] = OutReport[2 + i];
						index++;

					}
				}
				getTime--;
			}
			return len;
		} else
			return len;

	}

	// 读取指纹
	private long PICC_Reader_ID_ReadFp(byte[] Response)
			throws InterruptedException

	{

		int index = 0;
		long len = 0;
		byte[] param = new byte[255];
		byte[] cmd = new byte[255];
		byte[] OutReport = new byte[255];

		// Same reply handling as PICC_Reader_ID_Read, using command 0xB5. PICC_ReadIDCardMsgFp and
		// PICC_Reader_ReadIDFp skip 2 bytes at the start of this reply.
		param[0] = (byte) 0xb5;
		formatSend(param, 1, cmd);

		HidD_SetFeature(cmd, 33);
		Thread.sleep(60);
		HidD_GetFeature(OutReport, 33);

		if (OutReport[3] > 0)
			return -20;
		long returnlen = OutReport[4] & 0xff;
		len = returnlen;

		if (2 == OutReport[1]) {
			if (returnlen > Response.length)
				return -20;

			for (int l = 0; l < returnlen; l++) {
				Response[index] = OutReport[6 + l];
				index++;
			}
			return len;
		} else if (CPUOVERFLOWTITLE1 == OutReport[1]) {
			int getTime = 0;
			int iData = 0;

			long total = OutReport[5] << 8;
			returnlen += total;
			len = returnlen;
			if (Math.max(returnlen, 27) > Response.length)
				return -20;

			for (int l = 0; l < 27; l++) {
				Response[index] = OutReport[6 + l];
				index++;
			}
			returnlen -= 27;
			if (returnlen == 0)
				getTime = 0;
			else
				getTime = (int) (((returnlen - 1) / 31) + 1);
			while (getTime >= 1) {
				if (getTime != 1) {
					HidD_GetFeature(OutReport, 33);
					for (int i = 0; i < 31; i++) {
						Response[index] = OutReport[2 + i];
						index++;
						iData++;
					}
				} else {
					int ltimelen = (int) (returnlen - iData);
					HidD_GetFeature(OutReport, 33);
					for (int i = 0; i < ltimelen; i++) {
						Response[index] = OutReport[2 + i];
						index++;

					}
				}
				getTime--;
			}
			return len;
		} else
			return len;

	}

	/**
	 * Selects the ID card: returns -2 on a positive status byte, else 0.
	 */
	public int PICC_Reader_ID_Select()

	{

		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] param = new byte[255];
		byte[] cmd = new byte[255];
		byte[] OutReport = new byte[255];
		param[0] = (byte) 0xB1;
		formatSend(param, 1, cmd);

		HidD_SetFeature(cmd, 33);
		HidD_GetFeature(OutReport, 33);
		if (OutReport[3] > 0)
			return -2;
		return 0;
	}

	/**
	 * Returns the shared buffer itself, so a later read overwrites what the caller holds.
	 */
	public byte[] getWlt() {
		return g_pucPHMsg;
	}

	/**
	 * Text getters read fixed slices of g_chmsg as UTF-16LE, two bytes per character, and return
	 * null when g_cardType is not a type they handle. For types 0 and 2 the name is the first 30
	 * bytes (15 characters); for type 1 it is 30 bytes from offset 158. Spaces are removed from
	 * the result.
	 */
	public String getName() {
		String stemp = null;
		byte[] name = new byte[30];
		if (g_cardType == 0 || g_cardType == 2) {

			System.arraycopy(g_chmsg, 0, name, 0, 30);

			try {
				stemp = new String(name, "UTF-16LE");// 小端模式
				stemp = stemp.replace(" ", "");
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}
		}
		if (g_cardType == 1) {
			// 姓名 Name
			System.arraycopy(g_chmsg, 158, name, 0, 30);
			try {
				stemp = new String(name, "UTF-16LE");// 小端模式
				stemp = stemp.replace(" ", "");
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}
		}
		return stemp;
	}

	/**
	 * Type 1 only: 120 bytes from offset 0, which is 60 characters.
	 */
	public String getEnName() {
		String stemp = null;
		byte[] name = new byte[120];
		if (g_cardType == 1) {
			System.arraycopy(g_chmsg, 0, name, 0, 120);

			try {
				stemp = new String(name, "UTF-16LE");// 小端模式
				stemp = stemp.replace(" ", "");
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}
		}
		return stemp;
	}

	/**
	 * Type 1 only: 6 bytes from offset 152, three characters, with spaces removed.
	 */
	public String getNationalityCode() {
		String stemp = null;
		byte[] name = new byte[6];
		if (g_cardType == 1) {
			// 国籍代码
			System.arraycopy(g_chmsg, 152, name, 0, 6);
			try {
				stemp = new String(name, "UTF-16LE");// 小端模式
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}
			stemp = stemp.replace(" ", "");
		}
		return stemp;
	}

	/**
	 * The two code bytes, at offset 30 for types 0 and 2 or 120 for type 1, are decoded with the
	 * platform default charset, not UTF-16LE. For a digit stored as 31 00 the first character is
	 * still '1', and that first character is all GetSexFromCode looks at.
	 */
	public String getSex() {
		String stemp = null;
		byte[] sex = new byte[2];

		String sexCode = null;
		if (g_cardType == 0 || g_cardType == 2) {
			System.arraycopy(g_chmsg, 30, sex, 0, 2);
			sexCode = new String(sex);
			stemp = GetSexFromCode(sexCode);
		}
		if (g_cardType == 1) {
			System.arraycopy(g_chmsg, 120, sex, 0, 2);
			sexCode = new String(sex);
			stemp = GetSexFromCode(sexCode);
		}
		return stemp;
	}

	/**
	 * Type 0 only: 4 bytes from offset 32 give a two-character code such as "01", which
	 * GetNationFromCode maps to a name.
	 */
	public String getNation() {
		String stemp = null;
		String nationCode = null;
		if (g_cardType == 0) {

			byte[] nation = new byte[4];

			System.arraycopy(g_chmsg, 30 + 2, nation, 0, 4);
			try {
				nationCode = new String(nation, "UTF-16LE");// 小端模式
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}

			stemp = GetNationFromCode(nationCode);
		}
		return stemp;
	}

	/**
	 * 16 bytes (eight characters) from offset 36 for types 0 and 2, or from offset 220 for type 1;
	 * no spaces are removed.
	 */
	public String getBirth() {

		String stemp = null;

		byte[] birth = new byte[16];
		if (g_cardType == 2 || g_cardType == 0) {
			// 生日 Birthday
			System.arraycopy(g_chmsg, 30 + 4 + 2, birth, 0, birth.length);
			try {
				stemp = new String(birth, "UTF-16LE");// 小端模式
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}

		}
		if (g_cardType == 1) {
			System.arraycopy(g_chmsg, 220, birth, 0, birth.length);
			try {
				stemp = new String(birth, "UTF-16LE");// 小端模式
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}
		}

		return stemp;
	}

	/**
	 * Types 0 and 2 only: 70 bytes from offset 52, 35 characters, with spaces removed.
	 */
	public String getAddress() {
		String stemp = null;
		if (g_cardType == 2 || g_cardType == 0) {
			// 住址 Address
			byte[] address = new byte[70];
			System.arraycopy(g_chmsg, 52, address, 0, address.length);

			try {
				stemp = new String(address, "UTF-16LE");

				stemp = stemp.replace(" ", "");
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}
		}
		return stemp;
	}

	/**
	 * 36 bytes (18 characters) from offset 122 for types 0 and 2, and 30 bytes (15 characters)
	 * from the same offset for type 1.
	 */
	public String getIDNo() {
		String stemp = null;
		if (g_cardType == 2 || g_cardType == 0) {
			byte[] IDNo = new byte[36];
			// 公民身份号码 ID number
			System.arraycopy(g_chmsg, 122, IDNo, 0, IDNo.length);
			try {
				stemp = new String(IDNo, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}

		}

		if (g_cardType == 1) {
			// 证件号码 Personal ID number
			byte[] IDNo = new byte[30];
			System.arraycopy(g_chmsg, 122, IDNo, 0, IDNo.length);

			try {
				stemp = new String(IDNo, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}

		}
		return stemp;
	}

	/**
	 * Types 0 and 2 only: 30 bytes from offset 158, 15 characters. For type 1 the same offset
	 * holds the name instead.
	 */
	public String getDepartment() {
		String stemp = null;
		byte[] Department = new byte[30];
		if (g_cardType == 2 || g_cardType == 0) {
			// 签发机关 Department
			System.arraycopy(g_chmsg, 158, Department, 0, Department.length);
			try {
				stemp = new String(Department, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}

			stemp = stemp.replace(" ", "");
		}
		return stemp;
	}

	/**
	 * 16 bytes (eight characters) from offset 188 for types 0, 1 and 2; getExpireDate reads the
	 * next 16 bytes, from offset 204.
	 */
	public String getEffectDate() {
		String stemp = null;
		byte[] EffectDate = new byte[16];
		if (g_cardType == 2 || g_cardType == 0 || g_cardType == 1) {
			// 有效期起始日期 Effective Data
			System.arraycopy(g_chmsg, 188, EffectDate, 0, EffectDate.length);
			try {
				stemp = new String(EffectDate, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}

		}
		return stemp;
	}

	public String getExpireDate() {
		String stemp = null;
		byte[] ExpireDate = new byte[16];
		if (g_cardType == 2 || g_cardType == 0 || g_cardType == 1) {
			// 有效期截止日期 ExpireDate
			System.arraycopy(g_chmsg, 204, ExpireDate, 0, ExpireDate.length);
			if (ExpireDate[0] >= 0x30 && ExpireDate[0] <= 0x39) { // 8个数字日期
				try {
					stemp = new String(ExpireDate, "UTF-16LE");
				} catch (UnsupportedEncodingException e) {

					e.printStackTrace();
				}

			} else {// 长期
				try {
					stemp = new String(ExpireDate, "UTF-16LE");

				} catch (UnsupportedEncodingException e) {

					e.printStackTrace();
				}

			}

		}
		return stemp;
	}

	/**
	 * Type 2 only: 18 bytes from offset 220, nine characters.
	 */
	public String getTXZHM() {
		String stemp = null;
		if (g_cardType == 2) {
			byte[] TXZHM = new byte[18];
			// 通行证号码TXZNUMBER
			System.arraycopy(g_chmsg, 220, TXZHM, 0, TXZHM.length);
			try {
				stemp = new String(TXZHM, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}

		}
		return stemp;
	}

	/**
	 * Type 2 only: 4 bytes from offset 238, two characters.
	 */
	public String getTXZQFCS() {
		String stemp = null;
		if (g_cardType == 2) {
			byte[] TXZHMQFCS = new byte[4];
			// 通行证号码签发次数QFCISHU
			System.arraycopy(g_chmsg, 238, TXZHMQFCS, 0, TXZHMQFCS.length);
			try {
				stemp = new String(TXZHMQFCS, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}

		}
		return stemp;
	}

	public Bitmap getBitmap() {
		if (g_pucPHMsg == null)
			return null;

		return Tool.getBitmap(g_pucPHMsg, "123456");
	}

	/**
	 * Builds the decoder argument from the package name as /data/data/<name>/lib/libwlt2bmp.so and
	 * passes the shared photo block to the native decoder. On success the image is flipped and
	 * copied into g_BmpfileData. On failure that buffer keeps its previous contents, which is what
	 * gets returned.
	 */
	private byte[] getBmpfileData(String pkName) {
		byte[] tupianShow = new byte[40000];

		{
			pkName = "/data/data/" + pkName + "/lib/libwlt2bmp.so";
			int ret = HdosIdUnpackRelease(g_pucPHMsg, tupianShow, pkName);

			if (ret == 1)// success
			{
				// Reversing all 38556 bytes and then reversing each 306-byte row again keeps every
				// row's bytes in order but turns the rows upside down. The byte at row r, column c
				// ends at row 125 - r, column c, so byte 0 moves to 125 * 306 = 38250. Only the
				// first 38556 of the 40000 bytes take part.
				for (int i = 0; i < 102 * 3 * 126 / 2; i += 1) {

					byte tmp = tupianShow[i];
					tupianShow[i] = tupianShow[102 * 3 * 126 - 1 - i];
					tupianShow[102 * 3 * 126 - 1 - i] = tmp;
				}
				// mirror each row
				for (int row = 0; row < 126; row++) {
					// 153 is half of 306, so the inner loop swaps each byte in the left half of a
					// row with its mirror in the right half.
					for (int col = 0; col < 153; col++) {
						byte tmp = tupianShow[col + row * 102 * 3];
						tupianShow[col + row * 102 * 3] = tupianShow[153 * 2
								- 1 - col + row * 102 * 3];
						tupianShow[153 * 2 - 1 - col + row * 102 * 3] = tmp;
					}
				}
				Arrays.fill(g_BmpfileData, (byte) 0);
				System.arraycopy(tupianShow, 0, g_BmpfileData, 0,
						102 * 3 * 126);
			}
		}
		return g_BmpfileData;
	}

	public byte[] getFingerPrint() {
		return g_pucFPMsg;
	}

	/**
	 * Returns g_fpLen: 1024 after PICC_ReadIDCardMsgFp succeeds, 0 after PICC_ReadIDCardMsg or a
	 * failed read of either.
	 */
	public int IsFingerExist() {
		return g_fpLen;
	}

	public int GetCardType() {
		return g_cardType;

	}

	/**
	 * Maps the two-character codes "01" to "56", plus "97" and "98", to names; any other code
	 * gives 未知. The code passed in must not be null.
	 */
	protected String GetNationFromCode(String strNationCode) {
		if (strNationCode.equals("01"))
			return "汉";
		if (strNationCode.equals("02"))
			return "蒙古";
		if (strNationCode.equals("03"))
			return "回";
		if (strNationCode.equals("04"))
			return "藏";
		if (strNationCode.equals("05"))
			return "维吾尔";
		if (strNationCode.equals("06"))
			return "苗";
		if (strNationCode.equals("07"))
			return "彝";
		if (strNationCode.equals("08"))
			return "壮";
		if (strNationCode.equals("09"))
			return "布依";
		if (strNationCode.equals("10"))
			return "朝鲜";
		if (strNationCode.equals("11"))
			return "满";
		if (strNationCode.equals("12"))
			return "侗";
		if (strNationCode.equals("13"))
			return "瑶";
		if (strNationCode.equals("14"))
			return "白";
		if (strNationCode.equals("15"))
			return "土家";
		if (strNationCode.equals("16"))
			return "哈尼";
		if (strNationCode.equals("17"))
			return "哈萨克";
		if (strNationCode.equals("18"))
			return "傣";
		if (strNationCode.equals("19"))
			return "黎";
		if (strNationCode.equals("20"))
			return "傈僳";
		if (strNationCode.equals("21"))
			return "佤";
		if (strNationCode.equals("22"))
			return "畲";
		if (strNationCode.equals("23"))
			return "高山";
		if (strNationCode.equals("24"))
			return "拉祜";
		if (strNationCode.equals("25"))
			return "水";
		if (strNationCode.equals("26"))
			return "东乡";
		if (strNationCode.equals("27"))
			return "纳西";
		if (strNationCode.equals("28"))
			return "景颇";
		if (strNationCode.equals("29"))
			return "柯尔克孜";
		if (strNationCode.equals("30"))
			return "土";
		if (strNationCode.equals("31"))
			return "达斡尔";
		if (strNationCode.equals("32"))
			return "仫佬";
		if (strNationCode.equals("33"))
			return "羌";
		if (strNationCode.equals("34"))
			return "布朗";
		if (strNationCode.equals("35"))
			return "撒拉";
		if (strNationCode.equals("36"))
			return "毛南";
		if (strNationCode.equals("37"))
			return "仡佬";
		if (strNationCode.equals("38"))
			return "锡伯";
		if (strNationCode.equals("39"))
			return "阿昌";
		if (strNationCode.equals("40"))
			return "普米";
		if (strNationCode.equals("41"))
			return "塔吉克";
		if (strNationCode.equals("42"))
			return "怒";
		if (strNationCode.equals("43"))
			return "乌孜别克";
		if (strNationCode.equals("44"))
			return "俄罗斯";
		if (strNationCode.equals("45"))
			return "鄂温克";
		if (strNationCode.equals("46"))
			return "德昂";
		if (strNationCode.equals("47"))
			return "保安";
		if (strNationCode.equals("48"))
			return "裕固";
		if (strNationCode.equals("49"))
			return "京";
		if (strNationCode.equals("50"))
			return "塔塔尔";
		if (strNationCode.equals("51"))
			return "独龙";
		if (strNationCode.equals("52"))
			return "鄂伦春";
		if (strNationCode.equals("53"))
			return "赫哲";
		if (strNationCode.equals("54"))
			return "门巴";
		if (strNationCode.equals("55"))
			return "珞巴";
		if (strNationCode.equals("56"))
			return "基诺";
		if (strNationCode.equals("97"))
			return "其他";
		if (strNationCode.equals("98"))
			return "外国血统中国籍人士";
		return "未知";
	}

	/**
	 * Only the first character decides: '0', '1', '2' and '9' have names, and any other gives 未定义.
	 * The string must not be empty.
	 */
	protected String GetSexFromCode(String strSexCode) {
		if ('0' == strSexCode.charAt(0))
			return "未知";

		if ('1' == strSexCode.charAt(0))
			return "男";

		if ('2' == strSexCode.charAt(0))
			return "女";

		if ('9' == strSexCode.charAt(0))
			return "未说明";

		return "未定义";
	}

	/**
	 * Same decode and vertical flip as getBmpfileData, with three differences: pkName is handed to
	 * the decoder as is, the result goes into bmp (which needs 38556 bytes), and the device must
	 * be open even though no transfer happens. Returns the decoder's result, where 1 means
	 * success.
	 */
	private int wltToBmp(String pkName, byte[] wlt, byte[] bmp) {

		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] tupianShow = new byte[40000];
		Arrays.fill(tupianShow, (byte) 0);
		int ret = HdosIdUnpackRelease(wlt, tupianShow, pkName);
		if (ret == 1)// success
		{
			for (int i = 0; i < 102 * 3 * 126 / 2; i += 1) {
				byte tmp = tupianShow[i];
				tupianShow[i] = tupianShow[102 * 3 * 126 - 1 - i];
				tupianShow[102 * 3 * 126 - 1 - i] = tmp;
			}
			// mirror each row
			for (int row = 0; row < 126; row++) {
				for (int col = 0; col < 153; col++) {
					byte tmp = tupianShow[col + row * 102 * 3];
					tupianShow[col + row * 102 * 3] = tupianShow[153 * 2 - 1
							- col + row * 102 * 3];
					tupianShow[153 * 2 - 1 - col + row * 102 * 3] = tmp;
				}
			}
			System.arraycopy(tupianShow, 0, bmp, 0, 102 * 3 * 126);
		}
		return ret;
	}

	// 读无指纹身份证信息
	public int PICC_ReadIDCardMsg(String pkName)

	{

		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		// Clears all shared card buffers and sets the type to 0 first, so after any failure the
		// getters see zeros and the default layout instead of the previous card.
		Arrays.fill(g_chmsg, (byte) 0);
		Arrays.fill(g_pucPHMsg, (byte) 0);
		Arrays.fill(g_pucFPMsg, (byte) 0);
		g_fpLen = 0;
		g_cardType = 0;

		byte[] Response1 = new byte[2500];
		// Request, select and read run in this order. A failed request returns -2 and a failed
		// select returns -4.
		int re = PICC_Reader_ID_Request();
		if (re != 0)
			return IFD_ICC_NoExist;
		re = PICC_Reader_ID_Select();
		if (re != 0) {
			return IFD_ICC_NoResponse;
		}
		// An interruption leaves re at the select's 0, which then fails the length check below.
		try {
			re = (int) PICC_Reader_ID_Read(Response1);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// The reply must hold at least the 256-byte text block plus the 1024-byte photo, 1280
		// bytes in all.
		if (re < 256 + 1024)
			return IFD_ICC_NoResponse;

		g_fpLen = 0;
		System.arraycopy(Response1, 0, g_chmsg, 0, 256);
		System.arraycopy(Response1, 256, g_pucPHMsg, 0, 1024);
		Arrays.fill(g_pucFPMsg, (byte) 0);
		g_cardType = 0;

		byte[] flagWGR = new byte[2];
		// Byte 248 of the text block selects the layout the getters use: 'I' gives type 1, 'J'
		// gives type 2, anything else leaves type 0.
		System.arraycopy(g_chmsg, 248, flagWGR, 0, 2);

		if (flagWGR[0] == 0x49) // "I"
		{
			g_cardType = 1;
		}

		if (flagWGR[0] == 0x4a) // "J" 通行证
		{
			g_cardType = 2;
		}

		return 0;
	}

	// 读有指纹身份证
	public int PICC_ReadIDCardMsgFp(String pkName)

	{

		// Fingerprint variant of PICC_ReadIDCardMsg. The reply carries 2 leading bytes, so text,
		// photo and fingerprint are read from offsets 2, 258 and 1282. The reply must be at least
		// 1282 bytes, and g_fpLen becomes 1024.
		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		Arrays.fill(g_chmsg, (byte) 0);
		Arrays.fill(g_pucPHMsg, (byte) 0);
		Arrays.fill(g_pucFPMsg, (byte) 0);
		g_fpLen = 0;
		g_cardType = 0;

		byte[] Response1 = new byte[2500];
		int re = PICC_Reader_ID_Request();
		if (re != 0)
			return IFD_ICC_NoExist;
		re = PICC_Reader_ID_Select();
		if (re != 0) {
			return IFD_ICC_NoResponse;
		}
		try {
			re = (int) PICC_Reader_ID_ReadFp(Response1);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (re < (256 + 1024 + 2))
			return IFD_ICC_NoResponse;

		g_fpLen = 1024;
		int npos = 2;
		System.arraycopy(Response1, 0 + npos, g_chmsg, 0, 256);
		System.arraycopy(Response1, 256 + npos, g_pucPHMsg, 0, 1024);
		System.arraycopy(Response1, 1280 + npos, g_pucFPMsg, 0, 1024);
		g_cardType = 0;

		byte[] flagWGR = new byte[2];
		System.arraycopy(g_chmsg, 248, flagWGR, 0, 2);

		if (flagWGR[0] == 0x49) // "I"
		{
			g_cardType = 1;
		}

		if (flagWGR[0] == 0x4a) // "J" 通行证
		{
			g_cardType = 2;
		}
		return 0;
	}

	/**
	 * Reads the whole reply straight into g_chmsg and copies the photo from offset 256, requiring
	 * at least 1279 bytes. Unlike PICC_ReadIDCardMsg, it leaves g_cardType, g_fpLen and the
	 * fingerprint buffer as they were.
	 */
	public int PICC_Reader_ReadID()

	{

		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] Response1 = new byte[1300];
		int re = PICC_Reader_ID_Request();
		if (re != 0)
			return IFD_ICC_NoExist;

		re = PICC_Reader_ID_Select();
		if (re != 0) {
			return IFD_ICC_NoResponse;
		}
		try {
			Arrays.fill(g_chmsg, (byte) 0);
			re = (int) PICC_Reader_ID_Read(g_chmsg);
		} catch (InterruptedException e) {

			e.printStackTrace();
		}

		if (re < 256 + 1024 - 1)
			return IFD_ICC_NoResponse;

		Arrays.fill(g_pucPHMsg, (byte) 0);
		System.arraycopy(g_chmsg, 256, g_pucPHMsg, 0, 1024);

		return 0;
	}

	/**
	 * Fingerprint form of PICC_Reader_ReadID: after the 2 leading bytes, the photo comes from
	 * offset 258 and the fingerprint from 1282. g_cardType and g_fpLen are left as they were.
	 */
	public int PICC_Reader_ReadIDFp()

	{

		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] Response1 = new byte[2500];
		int re = PICC_Reader_ID_Request();
		if (re != 0)
			return IFD_ICC_NoExist;
		re = PICC_Reader_ID_Select();
		if (re != 0) {
			return IFD_ICC_NoResponse;
		}

		try {
			Arrays.fill(g_chmsg, (byte) 0);
			re = (int) PICC_Reader_ID_ReadFp(g_chmsg);
		} catch (InterruptedException e) {

			e.printStackTrace();
		}

		if (re < 256 + 1024 - 1)
			return IFD_ICC_NoResponse;
        
		Arrays.fill(g_pucPHMsg, (byte) 0);
		Arrays.fill(g_pucFPMsg, (byte) 0);
		System.arraycopy(g_chmsg, 2 + 256, g_pucPHMsg, 0, 1024);
		System.arraycopy(g_chmsg, 2 + 256 + 1024, g_pucFPMsg, 0, 1024);
		return 0;
	}

	/**
	 * Reads an ID card and writes each field into its own caller buffer instead of the shared
	 * ones. Date and number fields are reduced to ASCII by keeping the first byte of each UTF-16LE
	 * pair, then re-encoded with Java's "Unicode" charset, which writes a big-endian byte-order
	 * mark and big-endian text. Name, address, nationality and department are instead copied raw
	 * after an FF FE mark. Every output buffer must be large enough for its field. Returns 0, -12,
	 * -2 or -4.
	 */
	private int PICC_Reader_ReadIDMsg(byte[] pBmpFile, byte[] pName,
			byte[] pSex, byte[] pNation, byte[] pBirth, byte[] pAddress,
			byte[] pIDNo, byte[] pDepartment, byte[] pEffectDate,
			byte[] pExpireDate, byte[] pErrMsg, String pkName)
			throws UnsupportedEncodingException, InterruptedException

	{
		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] Response1 = new byte[1300];
		int re = PICC_Reader_ID_Request();
		if (re != 0)
			return IFD_ICC_NoExist;
		re = PICC_Reader_ID_Select();
		if (re != 0)
			return IFD_ICC_NoResponse;
		// Unlike the public readers, this method lets an interruption propagate to its caller.
		int nLen = (int) PICC_Reader_ID_Read(Response1);
		if (nLen < 256 + 1024 - 1)
			return IFD_ICC_NoResponse;

		byte[] flagWGR = new byte[2];
		System.arraycopy(Response1, 248, flagWGR, 0, 2);

		// 'I' layout: the name is 120 bytes from offset 0, sex is at 120, the number is 30 bytes
		// from 122, nationality 6 bytes from 152, and birth 16 bytes from 220. The 30 bytes from
		// 158 go to pAddress, and pDepartment is not written.
		if (flagWGR[0] == 0x49) // "I"
		{
			// pErrMsg is written on this path even though the read succeeded.
			byte[] zjlxout = "WGR".getBytes("Unicode");
			System.arraycopy(zjlxout, 0, pErrMsg, 0, zjlxout.length);

			byte[] name = new byte[30 * 4 + 2];
			name[0] = (byte) 0xff;
			name[1] = (byte) 0xfe;

			// 姓名
			System.arraycopy(Response1, 0, name, 2, 30 * 4);
			System.arraycopy(name, 0, pName, 0, name.length);
			// 性别
			byte[] sex = new byte[2];
			System.arraycopy(Response1, 30 * 4, sex, 0, 2);
			byte[] sexout = null;
			// Only the first code byte is compared: 0x31 gives 男, 0x32 gives 女, anything else 未知.
			// Each is encoded as a byte-order mark followed by one or two big-endian UTF-16 units.
			if (sex[0] == 0x31) {
				sexout = "男".getBytes("Unicode");
			} else if (sex[0] == 0x32) {
				sexout = "女".getBytes("Unicode");
			} else {
				sexout = "未知".getBytes("Unicode");
			}
			System.arraycopy(sexout, 0, pSex, 0, sexout.length);
			// 公民身份号码
			byte[] IDNo = new byte[30];

			byte[] IDNoasc = new byte[15];
			byte[] IDNoout = null;
			// 身份证号码
			System.arraycopy(Response1, 122, IDNo, 0, IDNo.length);
			// Keeps bytes 0, 2, 4 and so on of the 30-byte field, which is the low byte of each
			// UTF-16LE character, giving 15 ASCII bytes. This holds only for characters below
			// 0x100.
			for (int i = 0; i < IDNoasc.length; i++) {
				IDNoasc[i] = IDNo[0 + i * 2];
			}

			IDNoout = new String(IDNoasc).getBytes("Unicode");// 证件号码
			System.arraycopy(IDNoout, 0, pIDNo, 0, IDNoout.length);

			// 国籍
			byte[] guoji = new byte[8];
			guoji[0] = (byte) 0xff;
			guoji[1] = (byte) 0xfe;

			System.arraycopy(Response1, 152, guoji, 2, 6);
			System.arraycopy(guoji, 0, pNation, 0, 8);

			// 生日 Birthday
			byte[] birth = new byte[16];
			byte[] birthasc = new byte[8];
			byte[] birthout = null;
			System.arraycopy(Response1, 220, birth, 0, birth.length);
			for (int i = 0; i < birthasc.length; i++) {
				birthasc[i] = birth[0 + i * 2];
			}
			birthout = new String(birthasc).getBytes("Unicode");// 生日
			System.arraycopy(birthout, 0, pBirth, 0, birthout.length);

			// 住址 Address
			byte[] address = new byte[32];
			address[0] = (byte) 0xff;
			address[1] = (byte) 0xfe;
			System.arraycopy(Response1, 158, address, 2,
					address.length - 2);
			System.arraycopy(address, 0, pAddress, 0, address.length);

			// 有效期起始日期 Effective Data
			byte[] EffectDate = new byte[16];
			byte[] EffectDateasc = new byte[8];
			byte[] EffectDateout = null;
			System.arraycopy(Response1, 188, EffectDate, 0, EffectDate.length);
			for (int i = 0; i < EffectDateasc.length; i++) {
				EffectDateasc[i] = EffectDate[0 + i * 2];
			}

			EffectDateout = new String(EffectDateasc).getBytes("Unicode");
			System.arraycopy(EffectDateout, 0, pEffectDate, 0,
					EffectDateout.length);

			// 有效期截止日期 ExpireDate
			byte[] ExpireDate = new byte[16];
			byte[] ExpireDateasc = new byte[8];
			byte[] ExpireDateout = null;
			System.arraycopy(Response1, 204, ExpireDate, 0, ExpireDate.length);
			for (int i = 0; i < ExpireDateasc.length; i++) {
				ExpireDateasc[i] = ExpireDate[0 + i * 2];
			}
			ExpireDateout = new String(ExpireDateasc).getBytes("Unicode");
			System.arraycopy(ExpireDateout, 0, pExpireDate, 0,
					ExpireDateout.length);
			// The 1024-byte photo sits at offset 256 of the reply. The decoded image gets the same
			// vertical flip as in getBmpfileData and is copied into pBmpFile, which must hold
			// 38556 bytes. If the decoder does not return 1, pBmpFile is left untouched.
			byte[] tupian = new byte[1024 + 1];
			byte[] tupianShow = new byte[40000];
			Arrays.fill(tupian, (byte) 0);
			Arrays.fill(tupianShow, (byte) 0);
			System.arraycopy(Response1, 256, tupian, 0, 1024);
			{
				int ret = HdosIdUnpackRelease(tupian, tupianShow, pkName);
				if (ret == 1)// success
				{
					for (int i = 0; i < 102 * 3 * 126 / 2; i += 1) {
						byte tmp = tupianShow[i];
						tupianShow[i] = tupianShow[102 * 3 * 126 - 1 - i];
						tupianShow[102 * 3 * 126 - 1 - i] = tmp;
					}
					// mirror each row
					for (int row = 0; row < 126; row++) {
						for (int col = 0; col < 153; col++) {
							byte tmp = tupianShow[col + row * 102 * 3];
							tupianShow[col + row * 102 * 3] = tupianShow[153 * 2
									- 1 - col + row * 102 * 3];
							tupianShow[153 * 2 - 1 - col + row * 102 * 3] = tmp;
						}
					}
					System.arraycopy(tupianShow, 0, pBmpFile, 0,
							102 * 3 * 126);
				}
			}

		}

		else
		{
			// Default layout: name 30 bytes from 0, sex at 30, nation code at 32, birth from 36,
			// address 70 bytes from 52, number 36 bytes from 122, department 30 bytes from 158,
			// and the two dates at 188 and 204.
			byte[] name = new byte[32];
			name[0] = (byte) 0xff;
			name[1] = (byte) 0xfe;
			System.arraycopy(Response1, 0, name, 2, 30);
			System.arraycopy(name, 0, pName, 0, name.length);

			// sex
			byte[] sex = new byte[2];

			System.arraycopy(Response1, 30, sex, 0, 2);
			byte[] sexout = null;
			if (sex[0] == 0x31) {
				sexout = "男".getBytes("Unicode");
			} else if (sex[0] == 0x32) {
				sexout = "女".getBytes("Unicode");
			} else {
				sexout = "其他".getBytes("Unicode");
			}
			System.arraycopy(sexout, 0, pSex, 0, sexout.length);

			// nation
			byte[] nation = new byte[4];
			byte[] nationasc = new byte[2];
			byte[] nationout = null;

			System.arraycopy(Response1, 32, nation, 0, nation.length);
			for (int i = 0; i < nationasc.length; i++) {
				nationasc[i] = nation[0 + i * 2];
			}
			// A code that is not two digits makes parseInt throw NumberFormatException, which
			// leaves the method. Codes outside 1 to 56 leave pNation unwritten.
			int na = Integer.parseInt(new String(nationasc), 10);
			if (na > 0 && na < 57) {
				nationout = g_nation[na].getBytes("Unicode");// 民族
				System.arraycopy(nationout, 0, pNation, 0, nationout.length);
			}

			// 生日 Birthday
			byte[] birth = new byte[16];
			byte[] birthasc = new byte[8];
			byte[] birthout = null;
			System.arraycopy(Response1, 36, birth, 0,
					birth.length);
			for (int i = 0; i < birthasc.length; i++) {
				birthasc[i] = birth[0 + i * 2];
			}
			birthout = new String(birthasc).getBytes("Unicode");// 生日
			System.arraycopy(birthout, 0, pBirth, 0, birthout.length);

			// 住址 Address
			byte[] address = new byte[72];
			address[0] = (byte) 0xff; // Unicode 文件标志
			address[1] = (byte) 0xfe; // 从address[2] 开始保存数据, 增加Unicode文件标志方便转换
			System.arraycopy(Response1, 52, address, 2,
					address.length - 2);
			System.arraycopy(address, 0, pAddress, 0, address.length);

			// 公民身份号码 ID number
			byte[] IDNo = new byte[36];
			// The 18 ASCII characters come from the low bytes of the 36-byte field.
			byte[] IDNoasc = new byte[18];
			byte[] IDNoout = null;
			System.arraycopy(Response1, 122, IDNo, 0, IDNo.length);
			for (int i = 0; i < IDNoasc.length; i++) {
				IDNoasc[i] = IDNo[0 + i * 2];
			}

			IDNoout = new String(IDNoasc).getBytes("Unicode");// 证件号码
			System.arraycopy(IDNoout, 0, pIDNo, 0, IDNoout.length);

			// 签发机关 Department
			byte[] Department = new byte[32];
			Department[0] = (byte) 0xff;
			Department[1] = (byte) 0xfe;
			System.arraycopy(Response1, 158, Department, 2,
					Department.length - 2);
			System.arraycopy(Department, 0, pDepartment, 0, Department.length);

			// 有效期起始日期 Effective Data
			byte[] EffectDate = new byte[16];
			byte[] EffectDateasc = new byte[8];
			byte[] EffectDateout = null;
			System.arraycopy(Response1, 188, EffectDate, 0, EffectDate.length);
			for (int i = 0; i < EffectDateasc.length; i++) {
				EffectDateasc[i] = EffectDate[0 + i * 2];
			}

			EffectDateout = new String(EffectDateasc).getBytes("Unicode");
			System.arraycopy(EffectDateout, 0, pEffectDate, 0,
					EffectDateout.length);

			// 有效期截止日期 ExpireDate
			byte[] ExpireDate = new byte[16];
			byte[] ExpireDateasc = new byte[8];
			byte[] ExpireDateout = null;
			System.arraycopy(Response1, 204, ExpireDate, 0, ExpireDate.length);
			for (int i = 0; i < ExpireDateasc.length; i++) {
				ExpireDateasc[i] = ExpireDate[0 + i * 2];
			}
			ExpireDateout = new String(ExpireDateasc).getBytes("Unicode");
			System.arraycopy(ExpireDateout, 0, pExpireDate, 0,
					ExpireDateout.length);

			// 图片数据
			byte[] tupian = new byte[1024 + 1];
			byte[] tupianShow = new byte[40000];
			Arrays.fill(tupian, (byte) 0);
			Arrays.fill(tupianShow, (byte) 0);
			System.arraycopy(Response1, 256, tupian, 0, 1024);
			{
				int ret = HdosIdUnpackRelease(tupian, tupianShow, pkName);
				if (ret == 1)// success
				{
					for (int i = 0; i < 102 * 3 * 126 / 2; i += 1) {
						byte tmp = tupianShow[i];
						tupianShow[i] = tupianShow[102 * 3 * 126 - 1 - i];
						tupianShow[102 * 3 * 126 - 1 - i] = tmp;
					}
					// mirror each row
					for (int row = 0; row < 126; row++) {
						for (int col = 0; col < 153; col++) {
							byte tmp = tupianShow[col + row * 102 * 3];
							tupianShow[col + row * 102 * 3] = tupianShow[153 * 2
									- 1 - col + row * 102 * 3];
							tupianShow[153 * 2 - 1 - col + row * 102 * 3] = tmp;
						}
					}
					System.arraycopy(tupianShow, 0, pBmpFile, 0,
							102 * 3 * 126);
				}
			}

		}
		return 0;
	}

	/**
	 * Produces the same output as PICC_Reader_ReadIDMsg, but reads with the fingerprint command
	 * into a 2500-byte buffer. Each early failure also writes a "Unicode"-encoded message into
	 * pErrMsg before returning.
	 */
	private int PICC_Reader_ReadIDMsgFp(byte[] pBmpFile, byte[] pFpData,
			byte[] pName, byte[] pSex, byte[] pNation, byte[] pBirth,
			byte[] pAddress, byte[] pIDNo, byte[] pDepartment,
			byte[] pEffectDate, byte[] pExpireDate, byte[] pErrMsg,
			String pkName) throws UnsupportedEncodingException,
			InterruptedException

	{
		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] Response1 = new byte[2500];
		int re = PICC_Reader_ID_Request();
		if (re != 0) {
			byte[] msg = "无卡".getBytes("Unicode");
			System.arraycopy(msg, 0, pErrMsg, 0, msg.length);
			return IFD_ICC_NoExist;

		}
		re = PICC_Reader_ID_Select();
		if (re != 0) {
			byte[] msg = "选卡失败".getBytes("Unicode");
			System.arraycopy(msg, 0, pErrMsg, 0, msg.length);
			return IFD_ICC_NoResponse;
		}
		int nLen = (int) PICC_Reader_ID_ReadFp(Response1);

		if (nLen < 256 + 1024 - 1) {

			byte[] msg = "读卡失败".getBytes("Unicode");
			System.arraycopy(msg, 0, pErrMsg, 0, msg.length);
			return IFD_ICC_NoResponse;
		}

		byte[] flagWGR = new byte[2];
		System.arraycopy(Response1, 248, flagWGR, 0, 2);

		if (flagWGR[0] == 0x49) // "I"
		{
			byte[] zjlxout = "WGR".getBytes("Unicode");
			System.arraycopy(zjlxout, 0, pErrMsg, 0, zjlxout.length);

			byte[] name = new byte[30 * 4 + 2];
			name[0] = (byte) 0xff;
			name[1] = (byte) 0xfe;

			// 姓名
			System.arraycopy(Response1, 0, name, 2, 30 * 4);
			System.arraycopy(name, 0, pName, 0, name.length);
			// 性别
			byte[] sex = new byte[2];
			System.arraycopy(Response1, 30 * 4, sex, 0, 2);
			byte[] sexout = null;
			if (sex[0] == 0x31) {
				sexout = "男".getBytes("Unicode");
			} else if (sex[0] == 0x32) {
				sexout = "女".getBytes("Unicode");
			} else {
				sexout = "未知".getBytes("Unicode");
			}
			System.arraycopy(sexout, 0, pSex, 0, sexout.length);
			// 公民身份号码
			byte[] IDNo = new byte[30];

			byte[] IDNoasc = new byte[15];
			byte[] IDNoout = null;
			// 身份证号码
			System.arraycopy(Response1, 122, IDNo, 0, IDNo.length);
			for (int i = 0; i < IDNoasc.length; i++) {
				IDNoasc[i] = IDNo[0 + i * 2];
			}

			IDNoout = new String(IDNoasc).getBytes("Unicode");// 证件号码
			System.arraycopy(IDNoout, 0, pIDNo, 0, IDNoout.length);

			// 国籍
			byte[] guoji = new byte[8];
			guoji[0] = (byte) 0xff;
			guoji[1] = (byte) 0xfe;

			System.arraycopy(Response1, 152, guoji, 2, 6);
			System.arraycopy(guoji, 0, pNation, 0, 8);

			// 生日 Birthday
			byte[] birth = new byte[16];
			byte[] birthasc = new byte[8];
			byte[] birthout = null;
			System.arraycopy(Response1, 220, birth, 0, birth.length);
			for (int i = 0; i < birthasc.length; i++) {
				birthasc[i] = birth[0 + i * 2];
			}
			birthout = new String(birthasc).getBytes("Unicode");// 生日
			System.arraycopy(birthout, 0, pBirth, 0, birthout.length);

			// 住址 Address
			byte[] address = new byte[32];
			address[0] = (byte) 0xff;
			address[1] = (byte) 0xfe;
			System.arraycopy(Response1, 158, address, 2,
					address.length - 2);
			System.arraycopy(address, 0, pAddress, 0, address.length);

			// 有效期起始日期 Effective Data
			byte[] EffectDate = new byte[16];
			byte[] EffectDateasc = new byte[8];
			byte[] EffectDateout = null;
			System.arraycopy(Response1, 188, EffectDate, 0, EffectDate.length);
			for (int i = 0; i < EffectDateasc.length; i++) {
				EffectDateasc[i] = EffectDate[0 + i * 2];
			}

			EffectDateout = new String(EffectDateasc).getBytes("Unicode");
			System.arraycopy(EffectDateout, 0, pEffectDate, 0,
					EffectDateout.length);

			// 有效期截止日期 ExpireDate
			byte[] ExpireDate = new byte[16];
			byte[] ExpireDateasc = new byte[8];
			byte[] ExpireDateout = null;
			System.arraycopy(Response1, 204, ExpireDate, 0, ExpireDate.length);
			for (int i = 0; i < ExpireDateasc.length; i++) {
				ExpireDateasc[i] = ExpireDate[0 + i * 2];
			}
			ExpireDateout = new String(ExpireDateasc).getBytes("Unicode");
			System.arraycopy(ExpireDateout, 0, pExpireDate, 0,
					ExpireDateout.length);
			byte[] tupian = new byte[1024 + 1];
			byte[] tupianShow = new byte[40000];
			Arrays.fill(tupian, (byte) 0);
			Arrays.fill(tupianShow, (byte) 0);
			System.arraycopy(Response1, 256, tupian, 0, 1024);
			{
				int ret = HdosIdUnpackRelease(tupian, tupianShow, pkName);
				if (ret == 1)// success
				{
					for (int i = 0; i < 102 * 3 * 126 / 2; i += 1) {
						byte tmp = tupianShow[i];
						tupianShow[i] = tupianShow[102 * 3 * 126 - 1 - i];
						tupianShow[102 * 3 * 126 - 1 - i] = tmp;
					}
					// mirror each row
					for (int row = 0; row < 126; row++) {
						for (int col = 0; col < 153; col++) {
							byte tmp = tupianShow[col + row * 102 * 3];
							tupianShow[col + row * 102 * 3] = tupianShow[153 * 2
									- 1 - col + row * 102 * 3];
							tupianShow[153 * 2 - 1 - col + row * 102 * 3] = tmp;
						}
					}
					System.arraycopy(tupianShow, 0, pBmpFile, 0,
							102 * 3 * 126);
				}
			}

		}

		else
		{
			byte[] name = new byte[32];
			name[0] = (byte) 0xff;
			name[1] = (byte) 0xfe;
			System.arraycopy(Response1, 0, name, 2, 30);
			System.arraycopy(name, 0, pName, 0, name.length);

			// sex
			byte[] sex = new byte[2];

			System.arraycopy(Response1, 30, sex, 0, 2);
			byte[] sexout = null;
			if (sex[0] == 0x31) {
				sexout = "男".getBytes("Unicode");
			} else if (sex[0] == 0x32) {
				sexout = "女".getBytes("Unicode");
			} else {
				sexout = "其他".getBytes("Unicode");
			}
			System.arraycopy(sexout, 0, pSex, 0, sexout.length);

			// nation
			byte[] nation = new byte[4];
			byte[] nationasc = new byte[2];
			byte[] nationout = null;

			System.arraycopy(Response1, 32, nation, 0, nation.length);
			for (int i = 0; i < nationasc.length; i++) {
				nationasc[i] = nation[0 + i * 2];
			}
			int na = Integer.parseInt(new String(nationasc), 10);
			if (na > 0 && na < 57) {
				nationout = g_nation[na].getBytes("Unicode");// 民族
				System.arraycopy(nationout, 0, pNation, 0, nationout.length);
			}

			// 生日 Birthday
			byte[] birth = new byte[16];
			byte[] birthasc = new byte[8];
			byte[] birthout = null;
			System.arraycopy(Response1, 36, birth, 0,
					birth.length);
			for (int i = 0; i < birthasc.length; i++) {
				birthasc[i] = birth[0 + i * 2];
			}
			birthout = new String(birthasc).getBytes("Unicode");// 生日
			System.arraycopy(birthout, 0, pBirth, 0, birthout.length);

			// 住址 Address
			byte[] address = new byte[72];
			address[0] = (byte) 0xff; // Unicode 文件标志
			address[1] = (byte) 0xfe; // 从address[2] 开始保存数据, 增加Unicode文件标志方便转换
			System.arraycopy(Response1, 52, address, 2,
					address.length - 2);
			System.arraycopy(address, 0, pAddress, 0, address.length);

			// 公民身份号码 ID number
			byte[] IDNo = new byte[36];
			byte[] IDNoasc = new byte[18];
			byte[] IDNoout = null;
			System.arraycopy(Response1, 122, IDNo, 0, IDNo.length);
			for (int i = 0; i < IDNoasc.length; i++) {
				IDNoasc[i] = IDNo[0 + i * 2];
			}

			IDNoout = new String(IDNoasc).getBytes("Unicode");// 证件号码
			System.arraycopy(IDNoout, 0, pIDNo, 0, IDNoout.length);

			// 签发机关 Department
			byte[] Department = new byte[32];
			Department[0] = (byte) 0xff;
			Department[1] = (byte) 0xfe;
			System.arraycopy(Response1, 158, Department, 2,
					Department.length - 2);
			System.arraycopy(Department, 0, pDepartment, 0, Department.length);

			// 有效期起始日期 Effective Data
			byte[] EffectDate = new byte[16];
			byte[] EffectDateasc = new byte[8];
			byte[] EffectDateout = null;
			System.arraycopy(Response1, 188, EffectDate, 0, EffectDate.length);
			for (int i = 0; i < EffectDateasc.length; i++) {
				EffectDateasc[i] = EffectDate[0 + i * 2];
			}

			EffectDateout = new String(EffectDateasc).getBytes("Unicode");
			System.arraycopy(EffectDateout, 0, pEffectDate, 0,
					EffectDateout.length);

			// 有效期截止日期 ExpireDate
			byte[] ExpireDate = new byte[16];
			byte[] ExpireDateasc = new byte[8];
			byte[] ExpireDateout = null;
			System.arraycopy(Response1, 204, ExpireDate, 0, ExpireDate.length);
			for (int i = 0; i < ExpireDateasc.length; i++) {
				ExpireDateasc[i] = ExpireDate[0 + i * 2];
			}
			ExpireDateout = new String(ExpireDateasc).getBytes("Unicode");
			System.arraycopy(ExpireDateout, 0, pExpireDate, 0,
					ExpireDateout.length);

			// 图片数据
			byte[] tupian = new byte[1024 + 1];
			byte[] tupianShow = new byte[40000];
			Arrays.fill(tupian, (byte) 0);
			Arrays.fill(tupianShow, (byte) 0);
			// In the default layout, the photo comes from offset 256 and the next statement copies
			// 1024 fingerprint bytes from offset 1280 into pFpData. The 'I' branch above does not
			// write pFpData.
			System.arraycopy(Response1, 256, tupian, 0, 1024);
			// 指纹数据
			System.arraycopy(Response1, 1280, pFpData, 0, 1024);
			{
				int ret = HdosIdUnpackRelease(tupian, tupianShow, pkName);
				if (ret == 1)// success
				{
					for (int i = 0; i < 102 * 3 * 126 / 2; i += 1) {
						byte tmp = tupianShow[i];
						tupianShow[i] = tupianShow[102 * 3 * 126 - 1 - i];
						tupianShow[102 * 3 * 126 - 1 - i] = tmp;
					}
					// mirror each row
					for (int row = 0; row < 126; row++) {
						for (int col = 0; col < 153; col++) {
							byte tmp = tupianShow[col + row * 102 * 3];
							tupianShow[col + row * 102 * 3] = tupianShow[153 * 2
									- 1 - col + row * 102 * 3];
							tupianShow[153 * 2 - 1 - col + row * 102 * 3] = tmp;
						}
					}
					System.arraycopy(tupianShow, 0, pBmpFile, 0,
							102 * 3 * 126);
				}
			}

		}
		return 0;
	}

	/**
	 * Returns only the ID number, as 18 ASCII characters re-encoded with "Unicode". Any read
	 * length of 0 or more is accepted.
	 */
	public int PICC_Reader_ReadIDMsg_SFZH(byte[] pIDNo, byte[] pErrMsg)
			throws UnsupportedEncodingException, InterruptedException

	{
		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] Response1 = new byte[1300];
		int re = PICC_Reader_ID_Request();
		if (re != 0) {
			byte[] msg = "无卡".getBytes("Unicode");
			System.arraycopy(msg, 0, pErrMsg, 0, msg.length);
			return IFD_ICC_NoExist;
		}
		re = PICC_Reader_ID_Select();
		if (re != 0) {
			byte[] msg = "选卡失败".getBytes("Unicode");
			System.arraycopy(msg, 0, pErrMsg, 0, msg.length);
			return IFD_ICC_NoResponse;
		}
		int nLen = (int) PICC_Reader_ID_Read(Response1);
		if (nLen < 0)
			return IFD_ICC_NoResponse;

		byte[] IDNo = new byte[36];
		byte[] IDNoasc = new byte[18];
		byte[] IDNoout = null;
		// 身份证号码
		System.arraycopy(Response1, 122, IDNo, 0, IDNo.length);
		for (int i = 0; i < IDNoasc.length; i++) {
			IDNoasc[i] = IDNo[0 + i * 2];
		}

		IDNoout = new String(IDNoasc).getBytes("Unicode");// 证件号码
		System.arraycopy(IDNoout, 0, pIDNo, 0, IDNoout.length);

		return 0;
	}

	// UID
	public int PICC_Reader_ID_ReadUID(byte[] Response)

	{
		// Sends ID_READ_UID and copies 8 bytes from byte 6 whatever the length. Returns byte 4 as
		// the length, or -100 or the status on failure.
		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;

		}
		byte[] temp = new byte[255];
		byte[] cmd = new byte[255];
		byte[] OutReport = new byte[255];

		Arrays.fill(cmd, (byte) 0);
		temp[0] = ID_READ_UID;
		formatSend(temp, 1, cmd);
		HidD_SetFeature(cmd, 33);
		HidD_GetFeature(OutReport, 33);

		if (OutReport[1] != 0x02 || OutReport[2] != 0x02)
			return -100;
		if (OutReport[3] > 0)
			return OutReport[3];
		int i = 0;
		for (i = 0; i < 8; i++)
			Response[i] = OutReport[6 + i];
		return OutReport[4];
	}

	// 外部认证
	private int ExterAuthen(byte[] cityCode, byte[] atr) {
		// Compares a PSAM computation with the user card's answer, each step being a full
		// ICC_Reader_Application round trip. It selects DF01 on the PSAM in slot 17 and takes an
		// 8-byte GET CHALLENGE from the card in slot 1. It then sends the PSAM a 37-byte command
		// built from atr, cityCode and the challenge, reads 8 bytes back, sends the challenge and
		// fixed bytes to the card, and compares the two 8-byte results. Returns 0 on a match, -105
		// on a mismatch and -1 when any step fails.
		int re = -1;
		int i = 0;
		String cmd = "";

		byte[] Response_APDU = new byte[255];
		byte[] bcmd = new byte[255];
		byte[] Random = new byte[18];

		// 选DF01
		cmd = "00A4000002DF01";
		// HexString2Bytes turns the 14 hex digits into the 7-byte SELECT APDU.
		re = ICC_Reader_Application(PSAM_USER, 7, HexString2Bytes(cmd),
				Response_APDU);
		if (re < 0)
			return -1;
		// 获随机数
		cmd = "0084000008";
		// The first 8 reply bytes are taken as the challenge; the status bytes after them are not
		// checked here.
		re = ICC_Reader_Application(SLOT_USER, 5, HexString2Bytes(cmd),
				Response_APDU);
		if (re < 0)
			return -1;

		for (i = 0; i < 8; i++)
			Random[i] = Response_APDU[i];

		// 打包生成APDU
		bcmd[0] = (byte) 0xBF;
		// atr must hold at least 8 bytes and cityCode at least 6.
		bcmd[1] = (byte) 0xDE;
		bcmd[2] = (byte) 0x67;
		bcmd[3] = (byte) 0x08;
		bcmd[4] = (byte) 0x20;
		bcmd[5] = atr[0];
		bcmd[6] = atr[1];
		bcmd[7] = atr[2];
		bcmd[8] = atr[3];
		bcmd[9] = atr[4];
		bcmd[10] = atr[5];
		bcmd[11] = atr[6];
		bcmd[12] = atr[7];
		bcmd[13] = cityCode[0];
		bcmd[14] = cityCode[1];
		bcmd[15] = cityCode[2];
		bcmd[16] = cityCode[3];
		bcmd[17] = cityCode[4];
		bcmd[18] = cityCode[5];
		bcmd[19] = (byte) 0x73;
		bcmd[20] = (byte) 0x78;
		bcmd[21] = cityCode[0];
		bcmd[22] = cityCode[1];
		bcmd[23] = (byte) 0x30;
		bcmd[24] = (byte) 0x30;
		bcmd[25] = (byte) 0x30;
		bcmd[26] = (byte) 0x30;
		bcmd[27] = (byte) 0x73;
		bcmd[28] = (byte) 0x68;
		bcmd[29] = Random[0];
		bcmd[30] = Random[1];
		bcmd[31] = Random[2];
		bcmd[32] = Random[3];
		bcmd[33] = Random[4];
		bcmd[34] = Random[5];
		bcmd[35] = Random[6];
		bcmd[36] = Random[7];

		// 执行该APDU,常规结束
		re = ICC_Reader_Application(PSAM_USER, 37, bcmd, Response_APDU);
		// SW1=0x90,常规返回
		if (re < 2 || Response_APDU[re - 2] != (byte) 0x90)
			return -1;

		// 执行该APDU,常规结束
		bcmd[0] = (byte) 0x80;
		bcmd[1] = (byte) 0xFA;
		bcmd[2] = (byte) 0x00;
		bcmd[3] = (byte) 0x00;
		bcmd[4] = (byte) 0x08;
		bcmd[5] = (byte) 0x01;
		bcmd[6] = (byte) 0x02;
		bcmd[7] = (byte) 0x03;
		bcmd[8] = (byte) 0x04;
		bcmd[9] = (byte) 0x05;
		bcmd[10] = (byte) 0x06;
		bcmd[11] = (byte) 0x07;
		bcmd[12] = (byte) 0x08;
		// re is the reply length, so Response_APDU[re - 2] is SW1. SW1 0x61 means response bytes
		// are waiting, and the GET RESPONSE with length 8 fetches them next; that 8-byte answer
		// returns 10 with SW1 at index 8.
		re = ICC_Reader_Application(PSAM_USER, 13, bcmd, Response_APDU);
		// SW1=0x61,常规返回
		if (re < 2 || Response_APDU[re - 2] != 0x61)
			return -1;

		// 执行该APDU,常规结束
		bcmd[0] = (byte) 0x00;
		bcmd[1] = (byte) 0xC0;
		bcmd[2] = (byte) 0x00;
		bcmd[3] = (byte) 0x00;
		bcmd[4] = (byte) 0x08;
		re = ICC_Reader_Application(PSAM_USER, 5, bcmd, Response_APDU);
		// SW1=0x90,常规返回
		if (re < 2 || Response_APDU[re - 2] != (byte) 0x90)
			return -1;

		// The PSAM's 8 bytes are kept to compare with the card's answer.
		byte[] result = new byte[18];
		for (i = 0; i < 8; i++)
			result[i] = Response_APDU[i];

		// 执行该APDU,常规结束
		bcmd[0] = 0x00;
		// The command sent to the card carries 16 data bytes: the challenge followed by 01 to 08.
		bcmd[1] = (byte) 0x88;
		bcmd[2] = 0x00;
		bcmd[3] = 0x00;
		bcmd[4] = 0x10;
		bcmd[5] = Random[0];
		bcmd[6] = Random[1];
		bcmd[7] = Random[2];
		bcmd[8] = Random[3];
		bcmd[9] = Random[4];
		bcmd[10] = Random[5];
		bcmd[11] = Random[6];
		bcmd[12] = Random[7];
		bcmd[13] = 0x01;
		bcmd[14] = 0x02;
		bcmd[15] = 0x03;
		bcmd[16] = 0x04;
		bcmd[17] = 0x05;
		bcmd[18] = 0x06;
		bcmd[19] = 0x07;
		bcmd[20] = 0x08;
		re = ICC_Reader_Application(SLOT_USER, 21, bcmd, Response_APDU);
		// SW1=0x61,常规返回
		if (re < 2 || Response_APDU[re - 2] != 0x61)
			return -1;
		// 执行该APDU,常规结束
		bcmd[0] = 0x00;
		bcmd[1] = (byte) 0xC0;
		bcmd[2] = 0x00;
		bcmd[3] = 0x00;
		bcmd[4] = 0x08;
		re = ICC_Reader_Application(SLOT_USER, 5, bcmd, Response_APDU);
		// SW1=0x90,常规返回
		if (re < 2 || Response_APDU[re - 2] != (byte) 0x90)
			return -1;

		// All 8 bytes must match; the first difference returns -105.
		for (i = 0; i < 8; i++) {

			if (result[i] != Response_APDU[i])
				return -105;
		}

		return 0;
	}

	/**
	 * Parses pairs of hex digits in either case, so "3C0f" gives {0x3C, 0x0F}. The string must
	 * have even length and only hex digits, or an exception is thrown.
	 */
	public static byte[] hex2byte(String hexStr) {
		byte[] ret = new byte[hexStr.length() / 2];
		int i = 0;
		for (i = 0; i < hexStr.length(); i += 2) {
			ret[i / 2] = Integer.valueOf(hexStr.substring(i, i + 2), 16)
					.byteValue();
		}
		return ret;
	}

	/**
	 * A null array gives the text "null"; otherwise every byte becomes two uppercase hex digits,
	 * so {0x0A, (byte) 0xF0} gives "0AF0".
	 */
	public static String byte2Hex(byte[] input) {
		if (input == null)
			return "null";
		return byte2Hex(input, 0, input.length);
	}

	/**
	 * Indexes ioffset to ioffset + isize - 1 must lie inside the array.
	 */
	public static String byte2Hex(byte[] input, final int ioffset,
			final int isize) {
		if (input == null)
			return "null";
		StringBuilder sb = new StringBuilder();
		for (int d = ioffset; d < ioffset + isize; d++) {
			int i = input[d];
			if (i < 0)
				i += 256;
			if (i < 16)
				sb.append("0");
			sb.append(Integer.toString(i, 16));
		}
		return sb.toString().toUpperCase();
	}

	/**
	 * Powers the card in slotNo (0x12, sent as 0x0E) through ICC_Reader_pre_PowerOn, keeping the
	 * reply in RecvBuffer. A positive length beeps and returns 1; anything else returns -1.
	 */
	public int powernOnPSAM() {

		RecvLength[0] = ICC_Reader_pre_PowerOn(slotNo, RecvBuffer);

		if (RecvLength[0] > 0) {
			demoBeepOn();
			return 1;
		} else {
			return -1;
		}

	}

	/**
	 * Copies the value found between a 2-byte prefix and 2 trailing bytes of a reply of len bytes.
	 * Coding 1 copies bytes 2 to len - 3 and stops at the first zero. Coding 2 writes the len - 4
	 * bytes as uppercase hex text, two characters each. Coding 3 copies them raw, and any other
	 * coding leaves Output unchanged. For len 10, coding 2 turns bytes 2 to 7 into 12 characters.
	 */
	public void tlvRespToOutput(int coding, int len, byte[] resp, byte[] Output) {
		int i = 0, j = 0;
		byte[] temp = new byte[500];
		switch (coding) {
		case 1:
			// 解析字符
			for (i = 2, j = 0; i < len - 2; i++, j++) {
				if (resp[i] != 0x00) {
					Output[j] = resp[i];
				} else
					break;
			}

			break;
		case 2:
			// 解析数字
			System.arraycopy(resp, 2, temp, 0, len - 4);
			String t = arrayByteToString(temp, len - 4);
			System.arraycopy(t.getBytes(), 0, Output, 0, (len - 4) * 2);

			break;
		case 3:
			// 解析二进制
			System.arraycopy(resp, 2, Output, 0, len - 4);
			break;
		default:
			break;
		}
	}

	/**
	 * This function used to combine two byte to one byte.
	 * 
	 * @param src0
	 *            high 4 bit
	 * @param src1
	 *            low 4 bit
	 * @return byte combined
	 */
	public static byte uniteBytes(byte src0, byte src1) {
		// Each source byte is read as one hex digit through Byte.decode, so '3' and 'C' give 0x30
		// ^ 0x0C = 0x3C. The XOR acts as an OR because the two nibbles do not overlap. A non-hex
		// character throws NumberFormatException.
		byte _b0 = Byte.decode("0x" + new String(new byte[] { src0 }));
		_b0 = (byte) (_b0 << 4);
		byte _b1 = Byte.decode("0x" + new String(new byte[] { src1 }));
		byte ret = (byte) (_b0 ^ _b1);
		return ret;
	}

	/**
	 * This function used to convert one hex string to a byte array. exam:
	 * String src = "3C0F5F"; byte[] ret = HexString2Bytes(src); ret =
	 * HEX[60][15][95], ret.length = 3.
	 * 
	 * @param src
	 * @return
	 */
	public static byte[] HexString2Bytes(String src) {
		// Walks length / 2 pairs, so an odd trailing digit is ignored rather than rejected as in
		// hex2byte.
		byte[] ret = new byte[src.length() / 2];
		byte[] tmp = src.getBytes();
		for (int i = 0; i < (src.length() / 2); i++) {
			ret[i] = uniteBytes(tmp[i * 2], tmp[i * 2 + 1]);
		}
		return ret;
	}

	/**
	 * Concatenates byteToString for the first val bytes, so {0x1A, 0x05} with val 2 gives "1A05".
	 */
	public static String arrayByteToString(byte[] array, int val) {
		String re = "";
		for (int i = 0; i < val; i++) {
			re = re + byteToString(array[i]);
		}
		return re;
	}

	/**
	 * b arrives sign-extended, and so does the high mask, so for (byte) 0xAB the high part is -6;
	 * findHex adds 16 to get 10, which is 'A'. The low part is 0x0B, 'B', giving "AB".
	 */
	public static String byteToString(int b) {
		byte maskHigh = (byte) 0xf0;
		byte maskLow = 0x0f;
		byte high = (byte) ((b & maskHigh) >> 4);
		byte low = (byte) (b & maskLow);

		StringBuffer buf = new StringBuffer();
		buf.append(findHex(high));
		buf.append(findHex(low));
		return buf.toString();
	}

	/**
	 * Maps 0 to 9 to '0' to '9' and 10 to 15 to 'A' to 'F'. Negative inputs are first brought into
	 * range by adding 16.
	 */
	private static char findHex(byte b) {
		int t = b;
		t = t < 0 ? t + 16 : t;

		if ((0 <= t) && (t <= 9)) {
			return (char) (t + 0x30);
		}
		return (char) (t - 10 + 0x41);
	}

	public void printByteArrray(byte[] ByteArray, int length) {
	}

	/**
	 * Logs the low byte of each of the first length elements as two lowercase hex digits followed
	 * by a space.
	 */
	public void printShortArrray(Short[] ByteArray, int length) {
		String logOut = new String();
		for (int i = 0; i < length; i++) {
			logOut += String.format("%02x ", ByteArray[i] & 0xff);
		}
		Log.i(TAG, logOut);
	}

	/**
	 * Packs each 3 bytes into one opaque ARGB int, first byte red, so {0x12, 0x34, 0x56} gives
	 * 0xFF123456. The masks strip sign extension, so (byte) 0x80 shifted by 16 still gives red
	 * 0x80. An empty array gives null.
	 */
	public static int[] convertByteToColor(byte[] data) {
		int size = data.length;
		if (size == 0) {
			return null;
		}

		// 理论上data的长度应该是3的倍数，这里做个兼容
		int arg = 0;
		// When the length is not a multiple of 3, one extra element is added and set to opaque
		// black 0xFF000000, and the 1 or 2 leftover bytes are not used. Seven bytes give three
		// colours, the last one black.
		if (size % 3 != 0) {
			arg = 1;
		}

		// 一般Alpha值是0xFF，故对多余位数组依赖赋值255

		int[] color = new int[(size / 3) + arg];

		int red, green, blue;

		if (arg == 0) {
			for (int i = 0; i < color.length; ++i) {
				red = (data[i * 3] << 16) & 0x00FF0000;
				green = (data[i * 3 + 1] << 8) & 0x0000FF00;
				blue = (data[i * 3 + 2] << 0) & 0x000000FF;

				color[i] = 0xFF000000 | red | green | blue;
			}
		} else {
			for (int i = 0; i < color.length - 1; ++i) {
				red = (data[i * 3] << 16) & 0x00FF0000;
				green = (data[i * 3 + 1] << 8) & 0x0000FF00;
				blue = (data[i * 3 + 2] << 0) & 0x000000FF;

				color[i] = 0xFF000000 | red | green | blue;
			}
			color[color.length - 1] = 0xFF000000;
		}

		return color;
	}

	/**
	 * Closing and clearing the connection makes isOpen false, so every command then returns -12.
	 * The receiver is unregistered unconditionally, and Android throws IllegalArgumentException
	 * when a receiver is no longer registered, so this should run only once per instance.
	 */
	public void closeDevice() {
		if (myDeviceConnection != null) {
			myDeviceConnection.close();
			myDeviceConnection = null;
		}
		context.unregisterReceiver(mUsbReceiver);
	}
}
