/*
 * Static helpers for a watch face: reading a file's size, copying a raw resource to disk, reading
 * and scrambling a stored device id, and drawing fixed 360x360 informational images to files. Each
 * image method first checks whether its output file already exists and returns true if so.
 * Otherwise it starts a background thread that builds text and image items and hands them, with
 * the output path, to ImageRenderer. The device binding image reads the id through getDeviceId,
 * lowercases it, scrambles it with encodeDeviceId and embeds the result in a generated QR code.
 * Because drawing happens on the spawned thread, a true result means only that the file exists or
 * that its creation has begun.
 */
package cn.beldenor.android.fangcunwatchface;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class FangcunWatchfaceUtils {

	/**
	 * Read once, when the class is loaded, as the platform API level of the running device.
	 */
	public static int sdkVersion = android.os.Build.VERSION.SDK_INT;

	static private String[] serialPropKeys = new String[] {"ro.boot.serialno", "ro.serialno"};

	/**
	 * Returns 0 for a null or nonexistent file. Otherwise it opens the file and takes
	 * FileInputStream.available() as the size, so a failure to open reaches the caller as an
	 * IOException.
	 */
	public static long getFileSize(File f) throws IOException {
		if (f == null) {
			return 0;
		}
		long size = 0;
		if (f.exists()) {
			FileInputStream fis = new FileInputStream(f);
			size = fis.available();
			fis.close();
		}
		return size;
	}

	/**
	 * Returns "" when the "deviceid" key has never been stored, and createDeviceBindingQRCodeImg
	 * treats that empty value as having no id.
	 */
	public static String getDeviceId(SharedPreferences sharedPreferences){
		return sharedPreferences.getString("deviceid","");
	}

	// Each group of up to 4 characters is prefixed with a random table number (1-5)
	// and its characters are substituted through that table.
	public static String encodeDeviceId(String deviceID){
		// null and "" are handed back unchanged, so no table digit is emitted for them.
		if ( (deviceID == null) || (deviceID.equals("")) ) {
			return deviceID;
		}
		// A character's position in this source alphabet selects the replacement at the same
		// position in the chosen table. The alphabet has no uppercase letters, so callers
		// lowercase first. Any character not found gives indexOf -1, and substring(-1,0) then
		// throws StringIndexOutOfBoundsException.
		String OrgEntable = "abcdefghijklmnopqrstuvwxyz0123456789@._-*!#$%&'+/=?^`{|}";
		String ENOrgTABLE_1 = "hrLmIQCOaGo40d3BSDMeguTiKbq1vN9xjA8PfHwpzn2yEscJ75RltF6k";
		String ENOrgTABLE_2 = "5OvBsnd6pEKMDrg4taf2z83jPNHC1IQGeJ0lTwmhxS79AcuoRLFkbiyq";
		String ENOrgTABLE_3 = "Ha748j3wMBJ1IzogFhsQi5n2RyASEbkmp0LrNceC6DGPlOuxKfv9dTtq";
		String ENOrgTABLE_4 = "Ty4JKx0gbhAjpa8uro3SFsv9eGCiwPlOQ5qBkMLcmtzE7dIfRHnN1D62";
		String ENOrgTABLE_5 = "wQ35Kxe7ImjMa9CJ0FiDr1stpb8z6SElhyv4AO2NTHuBnofPdGkqcRLg";
		StringBuffer ENStringBuffer = new StringBuffer();
		String group = "";
		// A new unseeded Random is made on each call, so encoding the same id twice normally gives
		// different strings. A reader of the output must use each group's leading digit and cannot
		// expect a fixed result.
		Random rnd = new Random();
		int enWylaruTableIndex;
		int strIndex;
		// i counts groups, not characters, and the break below ends the loop at the last group.
		// Example: a 10-character id gives groups 0-3, 4-7 and the remaining 8-9, so the output is
		// 1+4+1+4+1+2 = 13 characters.
		for (int i=0; i <deviceID.length() ; i++) {
			// Once a group's end reaches or passes the length, the rest of the string is taken.
			// This is also how an id of exactly 4 characters becomes a single full group.
			if (i*4+4 >= deviceID.length()) {
				group = deviceID.substring(i*4);
			} else {
				group = deviceID.substring(i*4,i*4+4);
			}
			// nextInt(5) yields 0-4, so the digit is 1-5 and every case of the switch below can be
			// reached.
			enWylaruTableIndex = rnd.nextInt(5) + 1;
			ENStringBuffer.append(enWylaruTableIndex);
			for (int j=0; j <group.length() ; j++) {
				strIndex = OrgEntable.indexOf(group.charAt(j));
				switch (enWylaruTableIndex) {
					case 1:
					ENStringBuffer.append(ENOrgTABLE_1.substring(strIndex,strIndex+1));
					break;
					case 2:
					ENStringBuffer.append(ENOrgTABLE_2.substring(strIndex,strIndex+1));
					break;
					case 3:
					ENStringBuffer.append(ENOrgTABLE_3.substring(strIndex,strIndex+1));
					break;
					case 4:
					ENStringBuffer.append(ENOrgTABLE_4.substring(strIndex,strIndex+1));
					break;
					case 5:
					ENStringBuffer.append(ENOrgTABLE_5.substring(strIndex,strIndex+1));
					break;
				}
			}
			// Without this break, i would keep growing past the last group, and substring(i*4)
			// would throw once i*4 exceeds the length.
			if (i*4+4 >= deviceID.length()) {
				break;
			}
		}
		return ENStringBuffer.toString();
	}


	/**
	 * Returns true without copying when the destination already exists, whatever its content.
	 * Otherwise it creates the file and copies the raw resource into it, returning false if any
	 * IOException occurs.
	 */
	public static boolean copyRawResource(Context context, int resourceId, String destFilePath) {
		boolean success = true;

		System.out.println("DesFilePath =" + destFilePath);
		File destFile = new File(destFilePath);
		if (destFile.exists()) {
			System.out.println("orgFile Des releady exists ," + destFilePath);
			return success;
		}
		try {
			destFile.createNewFile();
			FileOutputStream os = new FileOutputStream(destFile);

			InputStream is = context.getResources().openRawResource(resourceId);

			int len;
			byte[] buf = new byte[1024];
			// read returns -1 at end of stream. len can be less than 1024 on the last pass, so
			// only len bytes are written.
			while ((len = is.read(buf)) != -1) {
				os.write(buf, 0, len);
			}

			os.flush();

			is.close();
			os.close();

		} catch (IOException e) {
			success = false;
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Returns true both when the image already exists and right after the drawing thread starts,
	 * so the file may not be on disk yet when this returns.
	 */
	public static boolean createWelcomePage0Image(String outputDir, String outputFileName, final Resources resources, int screen_width) {
		String filesrc = outputDir + File.separator + outputFileName;
		File fdest = new File(outputDir, outputFileName);

		// These messages appear only when the "FangcunWatchface" tag is enabled at DEBUG level.
		if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
			Log.d("FangcunWatchface", ".FangcunWatchfaceUtils, filesrc = " + filesrc);
		}

		if (	fdest.exists()) {
			if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
				Log.d("FangcunWatchface", ".FangcunWatchfaceUtils, WelcomePage0 Image already exists");
			}
			return true;
		}
		if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
			Log.d("FangcunWatchface", ".FangcunWatchfaceUtils, Create New WelcomePage0");
		}

		// Draws six lines centered on a 360x360 black canvas, where x 180 is the horizontal
		// middle. The title is drawn at size 36 and the other five lines at 33.
		Thread thr4imagecreate = new Thread(new Runnable(){
			public void run(){
				List<TextItem> textItems = new ArrayList<TextItem>();
				textItems.add(new TextItem(resources.getString(R.string.welcome_page0_line1), 180, 70, 36, Color.WHITE, Paint.Align.CENTER));
				textItems.add(new TextItem(resources.getString(R.string.welcome_page0_line2), 180, 150, 33, Color.WHITE, Paint.Align.CENTER));
				textItems.add(new TextItem(resources.getString(R.string.welcome_page0_line3), 180, 195, 33, Color.WHITE, Paint.Align.CENTER));
				textItems.add(new TextItem(resources.getString(R.string.welcome_page0_line4), 180, 240, 33, Color.WHITE, Paint.Align.CENTER));
				textItems.add(new TextItem(resources.getString(R.string.welcome_page0_line5), 180, 285, 33, Color.WHITE, Paint.Align.CENTER));
				textItems.add(new TextItem(resources.getString(R.string.welcome_page0_line6), 180, 330, 33, Color.WHITE, Paint.Align.CENTER));
				ImageRenderer.renderTextImage(360, 360, Color.BLACK, textItems, filesrc);
			}
		});
		thr4imagecreate.start();
		return true;
	}
	/**
	 * Returns false only when no device id is stored or when encoding throws. Otherwise, like the
	 * other image methods, it returns true once the file is found or the thread starts.
	 */
	public static boolean createDeviceBindingQRCodeImg(String outputDir, String outputFileName, final Resources resources, int screen_width, SharedPreferences sharedPreferences) {
		String filesrc = outputDir + File.separator + outputFileName;
		File fdest = new File(outputDir, outputFileName);

		if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
			Log.d("FangcunWatchface", ".FangcunWatchfaceUtils, createDeviceBindingQRCodeImg filesrc = " + filesrc);
		}

		if (	fdest.exists()) {
			if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
				Log.d("FangcunWatchface", ".FangcunWatchfaceUtils, createDeviceBindingQRCodeImg already exists");
			}
			return true;
		}
		if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
			Log.d("FangcunWatchface", ".FangcunWatchfaceUtils, createDeviceBindingQRCodeImg New BindingQRCodeImg");
		}

		String deviceid = FangcunWatchfaceUtils.getDeviceId(sharedPreferences);
		if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
			Log.d("FangcunWatchface", ".FangcunWatchfaceUtils, createDeviceBindingQRCodeImg New BindingQRCodeImg deviceid=" + deviceid);
		}
		if ( (deviceid == null) || (deviceid.isEmpty()) ) {
			return false;
		}
		if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
			Log.d("FangcunWatchface", ".FangcunWatchfaceUtils, createDeviceBindingQRCodeImg New BindingQRCodeImg deviceid=" + deviceid + ", len=" +deviceid.length());
		}
		// Lowercased because the encoder's source alphabet holds no uppercase letters, and an
		// uppercase character would make encoding throw.
		String orgDeviceId = deviceid.toLowerCase();
		String encodedDeviceId = "";
		// encodeDeviceId throws for characters outside its alphabet. Catching that here turns it
		// into a false result before any thread starts.
		try{
			encodedDeviceId = FangcunWatchfaceUtils.encodeDeviceId(orgDeviceId);
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
			Log.d("FangcunWatchface", ".FangcunWatchfaceUtils, createDeviceBindingQRCodeImg New BindingQRCodeImg Endeviceid=" + encodedDeviceId);
		}
		// Copied into a final so the anonymous Runnable can capture it.
		final String finalEncodedDeviceId = encodedDeviceId;
		Thread thr4imagecreate = new Thread(new Runnable(){
			public void run(){
				try {
					// The scrambled id is appended as a query parameter, and the QR code encodes
					// this whole URL.
					String DeviceIDMenuPicURL = "https://m.vendor.example/device/devicebinding.do?enDeviceID=" +  finalEncodedDeviceId;
					if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
						Log.d("FangcunWatchface", ".FangcunWatchfaceUtils, Thread to Create New BindingQRCodeImg Get Request URL=" +  DeviceIDMenuPicURL);
					}
					// The code is generated at 170x170 but placed in a 160x160 slot at (100,165).
					// That slot spans x 100-260, so it is centered on the 360-wide canvas at 180.
					Bitmap qrcodeBitmap = ImageRenderer.createQRCodeBitmap(DeviceIDMenuPicURL, 170, 170, null);

					List<ImageItem> imageItems = new ArrayList<ImageItem>();
					imageItems.add(new ImageItem(qrcodeBitmap, 100, 165, 160, 160));

					List<TextItem> textItems = new ArrayList<TextItem>();
					textItems.add(new TextItem(resources.getString(R.string.welcome_page2X_line1), 180, 70, 36, Color.WHITE, Paint.Align.CENTER));
					textItems.add(new TextItem(resources.getString(R.string.welcome_page2X_line2), 180, 115, 30, Color.WHITE, Paint.Align.CENTER));
					textItems.add(new TextItem(resources.getString(R.string.welcome_page2X_line3), 180, 155, 30, Color.WHITE, Paint.Align.CENTER));
					ImageRenderer.drawTextImage(360, 360, Color.BLACK, textItems,imageItems, filesrc);
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		thr4imagecreate.start();
		return true;

	}
	/**
	 * Follows the same flow as the binding image, but the QR code comes from a bundled drawable
	 * instead of being generated, so no device id is needed.
	 */
	public static boolean createWeixinQRCodeImg(String outputDir, String outputFileName, final Resources resources, int screen_width) {
		String filesrc = outputDir + File.separator + outputFileName;
		File fdest = new File(outputDir, outputFileName);

		if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
			Log.d("FangcunWatchface", ".FangcunWatchfaceUtils, create WeixinQRCodeImg filesrc = " + filesrc);
		}

		if (	fdest.exists()) {
			if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
				Log.d("FangcunWatchface", ".FangcunWatchfaceUtils, QRCode Image already exists");
			}
			return true;
		}
		if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
			Log.d("FangcunWatchface", ".FangcunWatchfaceUtils, Create New QRCode Image");
		}

		Thread thr4imagecreate = new Thread(new Runnable(){
			public void run(){
				List<TextItem> textItems = new ArrayList<TextItem>();
				textItems.add(new TextItem(resources.getString(R.string.welcome_page1_line1), 180, 70, 36, Color.WHITE, Paint.Align.CENTER));
				textItems.add(new TextItem(resources.getString(R.string.welcome_page1_line2), 180, 115, 30, Color.WHITE, Paint.Align.CENTER));
				textItems.add(new TextItem(resources.getString(R.string.welcome_page1_line3), 180, 155, 30, Color.WHITE, Paint.Align.CENTER));
				Bitmap qrcodeBitmap = BitmapFactory.decodeResource(resources, R.drawable.qrcode_for_fcwatch);

				List<ImageItem> imageItems = new ArrayList<ImageItem>();
				// Uses the same 160x160 slot at (100,165) as the generated binding code, so both
				// pages share one layout.
				imageItems.add(new ImageItem(qrcodeBitmap, 100, 165, 160, 160));
				ImageRenderer.drawTextImage(360, 360, Color.BLACK, textItems,imageItems, filesrc);
			}
		});
		thr4imagecreate.start();
		return true;
	}

	/**
	 * Draws a text-only page from the welcome_page2 strings. As with the other pages, it returns
	 * true as soon as the file is found or the thread starts.
	 */
	public static boolean createNoDeviceIdImg(String outputDir, String outputFileName, final Resources resources, int screen_width){
		String filesrc = outputDir + File.separator + outputFileName;
		File fdest = new File(outputDir, outputFileName);

		if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
			Log.d("FangcunWatchface", ".FangcunWatchfaceUtils, filesrc = " + filesrc);
		}

		if ( fdest.exists()) {
			if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
				Log.d("FangcunWatchface", ".FangcunWatchfaceUtils, NoDeviceID Image already exists");
			}
			return true;
		}
		if (Log.isLoggable("FangcunWatchface", Log.DEBUG)){
			Log.d("FangcunWatchface", ".FangcunWatchfaceUtils, Create New NoDeviceID Image");
		}

		// Draws four centered lines. The last one is drawn at size 30 and the other three at 36.
		Thread thr4imagecreate = new Thread(new Runnable(){
			public void run(){
				List<TextItem> textItems = new ArrayList<TextItem>();
				textItems.add(new TextItem(resources.getString(R.string.welcome_page2_line1), 180, 70, 36, Color.WHITE, Paint.Align.CENTER));
				textItems.add(new TextItem(resources.getString(R.string.welcome_page2_noDeviceID2), 180, 180, 36, Color.WHITE, Paint.Align.CENTER));
				textItems.add(new TextItem(resources.getString(R.string.welcome_page2_noDeviceID3), 180, 235, 36, Color.WHITE, Paint.Align.CENTER));
				textItems.add(new TextItem(resources.getString(R.string.welcome_page2_line6), 180, 330, 30, Color.WHITE, Paint.Align.CENTER));
				ImageRenderer.renderTextImage(360, 360, Color.BLACK, textItems, filesrc);
			}
		});
		thr4imagecreate.start();
		return true;
	}

	/**
	 * Draws five text lines spaced 50 pixels apart, from y 110 to y 310, with nothing above them
	 * as a title.
	 */
	public static boolean createWelcomePage3Image(String outputDir, String outputFileName, final Resources resources, int screen_width){
		String filesrc = outputDir + File.separator + outputFileName;
		File fdest = new File(outputDir, outputFileName);

		if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
			Log.d("FangcunWatchface", ".FangcunWatchfaceUtils, filesrc = " + filesrc);
		}

		if ( fdest.exists()) {
			if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
				Log.d("FangcunWatchface", ".FangcunWatchfaceUtils, createWelcomePage3 Image already exists");
			}
			return true;
		}
		if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
			Log.d("FangcunWatchface", ".FangcunWatchfaceUtils, createWelcomePage3 Image");
		}

		Thread thr4imagecreate = new Thread(new Runnable(){
			public void run(){
				List<TextItem> textItems = new ArrayList<TextItem>();
				textItems.add(new TextItem(resources.getString(R.string.welcome_page3_line1), 180, 110, 33, Color.WHITE, Paint.Align.CENTER));
				textItems.add(new TextItem(resources.getString(R.string.welcome_page3_line2), 180, 160, 33, Color.WHITE, Paint.Align.CENTER));
				textItems.add(new TextItem(resources.getString(R.string.welcome_page3_line3), 180, 210, 33, Color.WHITE, Paint.Align.CENTER));
				textItems.add(new TextItem(resources.getString(R.string.welcome_page3_line4), 180, 260, 33, Color.WHITE, Paint.Align.CENTER));
				textItems.add(new TextItem(resources.getString(R.string.welcome_page3_line5), 180, 310, 33, Color.WHITE, Paint.Align.CENTER));
				ImageRenderer.renderTextImage(360, 360, Color.BLACK, textItems, filesrc);
			}
		});
		thr4imagecreate.start();
		return true;
	}

	static Method getPropMethod = null;

}
