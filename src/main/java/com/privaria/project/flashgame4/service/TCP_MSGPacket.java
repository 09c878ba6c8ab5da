/*
 * Builds the reply frames that SocketService writes back to its TCP client: the "17WE" marker, a
 * length, the command being answered and optional parameter bytes.
 */
package com.privaria.project.flashgame4.service;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.privaria.project.flashgame4.updateUtil.Constant;

public class TCP_MSGPacket extends MSGPacket {

	byte[] params;
	int length, command;

	/**
	 * length is the command's 4 bytes plus params: 4 + 56 = 60 for device info, 4 + 4 = 8 for a
	 * saved file, and 4 with no params for other commands.
	 */
	public TCP_MSGPacket(int command , Context context) {

		this.command = command;

		if (Constant.CMD_GET_MOBILE_INFO == command) {
			length = 60;
			params = new byte[56];
			for (int i = 0; i < 56; i++)
				params[i] = 0;

			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String imei =tm.getDeviceId();
			System.out.println("imei =" + imei);

			String model = Build.MODEL;
			System.out.println("model = "+ model);
			
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager mWM = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			mWM.getDefaultDisplay().getMetrics(dm);
			
			// Params layout: model from byte 0 and IMEI from byte 32, each char stored as its low
			// byte, then width at 48-51 and height at 52-55; a null IMEI leaves bytes 32-47 zero.
			model.getBytes(0, model.length(), params, 0);
			if (imei != null)
				imei.getBytes(0, imei.length(), params, 32);
			int width = dm.widthPixels;
			
			// Width goes low byte first, the order byte2int decodes; 1080 = 0x0438 gives 0x38,
			// 0x04, 0, 0.
			params[48] = (byte) ((width) & 0xFF);
			params[49] = (byte) ((width >> 8) & 0xFF);
			params[50] = (byte) ((width >> 16) & 0xFF);
			params[51] = (byte) (width >>> 24);
			
			int height = dm.heightPixels;
			
			params[52] = (byte) ((height) & 0xFF);
			params[53] = (byte) ((height >> 8) & 0xFF);
			params[54] = (byte) ((height >> 16) & 0xFF);
			params[55] = (byte) (height >>> 24);

		} else {
			if (Constant.CMD_SEND_UI_FILE == command) {
				length = 8;
				params = new byte[4];
				params[0] = 0;
				params[1] = 0;
				params[2] = 0;
				params[3] = 0;

			} else {
				length = 4;
			}
		}

	}

	@Override
	protected void computeByteArray(OSCJavaToByteArrayConverter stream) {
		stream.write('1');
		stream.write('7');
		stream.write('W');
		stream.write('E');
		stream.write(length);
		stream.write(command);

		if (params != null)
			stream.write(params);
		byteArray = stream.toByteArray();
	}
}
