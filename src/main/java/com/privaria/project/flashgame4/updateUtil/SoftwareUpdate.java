/*
 * Checks a server for newer releases of the game app, downloads an APK to external storage and
 * hands it to the system installer. One lazily created shared instance keeps state between calls.
 * isGameAppExist sets the installed flag, and that flag decides whether getVerCode and getVerName
 * read the installed package or the archive at path. canUpdate fetches the JSON version array over
 * HTTP, and parseServerVer then compares each entry with the current code and builds the text
 * returned by getMessage. Download saves a response body under the external storage root, and
 * Update opens that same file name with the package-archive MIME type.
 */
package com.privaria.project.flashgame4.updateUtil;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.privaria.project.flashgame4.R;
import com.privaria.project.flashgame4.http.Response;
import com.privaria.project.flashgame4.http.ResponseException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SoftwareUpdate {

	/**
	 * Single shared instance, created by the first getInstance call and reused by both background
	 * tasks.
	 */
	private static SoftwareUpdate mSoftwareUpdate = null;
	private final static String TAG = "[SoftwareUpdate]";
	/**
	 * APK path whose archive info supplies the version when the game is not marked installed. If
	 * it is null or unreadable, the version stays unknown.
	 */
	private String path;
	/**
	 * Set by getServerVer and read by parseServerVer, so a successful fetch must come first.
	 */
	private JSONArray mVersionJSONArray = null;
	/**
	 * Built by parseServerVer. It keeps its previous value when parsing fails or the current
	 * version is unknown.
	 */
	private String mMessage = "";
	private boolean mHaveNewVersion = false;
	private boolean isExist = false;

	/**
	 * 根据图片名称从服务器获得一个BitMap
	 * 
	 * @param imageName
	 *            图片名称(不含扩展名)
	 * @return bitMap类型
	 */
	public Bitmap returnBitMap(String imageName) {
		URL myFileUrl = null;
		Bitmap bitmap = null;
		// Server S, path P and name n give the URL S + P + n + ".png". Nothing is inserted between
		// the parts, so S and P must carry their own slashes.
		String imageUrl = Constant.UPDATE_SERVER + Constant.ADVERTISEMENT_IMAGE_PATH + imageName + ".png";
		try {
			myFileUrl = new URL(imageUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			// decodeStream yields null for bytes that are not a decodable image, and bitmap also
			// stays null on an IO failure.
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public static SoftwareUpdate getInstance() {

		if (mSoftwareUpdate == null) {
			mSoftwareUpdate = new SoftwareUpdate();
		}

		return mSoftwareUpdate;

	}

	/**
	 * 判断游戏是否安装
	 * 
	 * @return 是否安装
	 */
	public boolean isExist() {
		return isExist;
	}

	/**
	 * 设置游戏是否安装标签
	 * 
	 * @param isExist
	 *            是否安装
	 */
	public void setExist(boolean isExist) {
		this.isExist = isExist;
	}

	/**
	 * 获取安装包路径
	 * 
	 * @return 安装包路径
	 */
	public String getPath() {
		return path;
	}

	/**
	 * 设置安装包路径
	 * 
	 * @param path
	 *            安装包路径
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * 返回提示字符串
	 * 
	 * @return 提示字符串
	 */
	public String getMessage() {
		return mMessage;
	}

	/**
	 * 获取指定游戏的版本号
	 * 
	 * @param context
	 *            应用上下文
	 * @return 版本号
	 */
	public int getVerCode(Context context) {
		// -1 marks an unknown version. parseServerVer treats any negative code as failure.
		int verCode = -1;
		try {
			// The installed flag picks the source: the installed PACKAGE_NAME, or otherwise the
			// archive at path.
			if (isExist()) {
				verCode = context.getPackageManager().getPackageInfo(Constant.PACKAGE_NAME, 0).versionCode;
			} else {
				// no archive at path (or no path): the version stays unknown
				PackageInfo info = path == null ? null : context.getPackageManager().getPackageArchiveInfo(path, PackageManager.GET_META_DATA);
				if (info != null)
					verCode = info.versionCode;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// A package that is not found leaves verCode at -1.
			Log.e(TAG, e.getMessage());
		}
		return verCode;
	}

	/**
	 * 获取指定游戏的版本名称
	 * 
	 * @param context
	 *            应用上下文
	 * @return 版本名称
	 */
	public String getVerName(Context context) {
		// Chooses its source the same way as getVerCode, and stays empty when nothing is found.
		String verName = "";
		try {
			if (isExist()) {
				verName = context.getPackageManager().getPackageInfo(Constant.PACKAGE_NAME, 0).versionName;
			} else {
				PackageInfo info = path == null ? null : context.getPackageManager().getPackageArchiveInfo(path, PackageManager.GET_META_DATA);
				if (info != null)
					verName = info.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}
		return verName;
	}

	/**
	 * 获得程序名称
	 * 
	 * @param context
	 *            上下文
	 * @return 游戏名
	 */
	public String getAppName(Context context) {
		String appName = "";
		try {
			// Reads the label from this app's own resources, not from the game package.
			appName = context.getResources().getText(R.string.app_name).toString();
		} catch (Resources.NotFoundException e) {
			Log.e(TAG, e.getMessage());
		}

		return appName;
	}

	/**
	 * 获取服务器端的版本信息
	 * 
	 * @param url
	 *            服务器路径
	 * @return 是否获取成功
	 */
	private boolean getServerVer(String url) {
		System.out.println("getServerVer");

		// Succeeds only on HTTP 200 with a body that parses as a JSON array.
		Response response = httpGetResponse(url);
		if (response == null) {
			System.out.println("getServerVer response == null");
			return false;
		} else {
			try {
				mVersionJSONArray = response.asJSONArray();
				if (mVersionJSONArray != null) {
					return true;
				} else {
					return false;
				}
			} catch (ResponseException e) {
				Log.e(TAG, e.getMessage());
				return false;
			}
		}
	}

	/**
	 * 解析获取的response数据包
	 * 
	 * @param context
	 *            上下文
	 * @return 是否解析成功
	 */
	private boolean parseServerVer(Context context) {

		int newVerCode = -1;
		mHaveNewVersion = false;
		// A negative current code makes the method return false without touching mMessage.
		int currentVerCode = getVerCode(context);
		System.out.println("currentVerCode  = " + currentVerCode);

		if (currentVerCode >= 0) {

			// The message starts with the current version name, followed by one block per newer
			// entry in server order.
			StringBuffer stringbuffer = new StringBuffer();
			int length = mVersionJSONArray.length();
			stringbuffer.append(context.getResources().getText(R.string.current_version_name_header));
			stringbuffer.append(getVerName(context));
			stringbuffer.append("\n\n");

			for (int i = 0; i < length; ++i) {
				try {
					JSONObject jsonObject = mVersionJSONArray.getJSONObject(i);
					if (jsonObject != null) {
						// A missing verCode, verName or descriptionArray throws JSONException.
						// That aborts the whole parse with false and discards the blocks already
						// built.
						newVerCode = jsonObject.getInt("verCode");
						System.out.println("newVerCode = " + newVerCode);
						// With current code 3 and server codes 2, 4, 5, only 4 and 5 are listed
						// and the result is true.
						if (newVerCode > currentVerCode) {
							if (!mHaveNewVersion) {
								mHaveNewVersion = true;
							}
							String verName = jsonObject.getString("verName");
							JSONArray jsonArray = jsonObject.getJSONArray("descriptionArray");
							StringBuffer desStringBuffer = new StringBuffer();

							if (jsonArray != null) {
								for (int j = 0; j < jsonArray.length(); ++j) {
									// Descriptions are numbered from 1, so entries a and b become
									// "1 a" and "2 b", each on its own line.
									desStringBuffer.append(j + 1);
									desStringBuffer.append(" ");
									desStringBuffer.append(jsonArray.getJSONObject(j).getString("description"));
									desStringBuffer.append("\n");
								}
							}

							stringbuffer.append(context.getResources().getText(R.string.new_version_name_header));
							stringbuffer.append(verName);
							stringbuffer.append("\n");
							stringbuffer.append(desStringBuffer);
						} else {
							// not newer than the installed one: only the newer ones are listed
							continue;
						}
					} else {
						return false;
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
					return false;
				}
			}
			// Assigned even when nothing is newer, so the message then holds only the
			// current-version header while the return value is false.
			mMessage = stringbuffer.toString();
			System.out.println(mMessage);

		} else {
			return false;
		}

		return mHaveNewVersion;
	}

	/**
	 * 判断程序是否需要更新
	 * 
	 * @param context
	 *            上下文
	 * @return 是否需要
	 */
	public boolean canUpdate(Context context) {
		String url = Constant.UPDATE_SERVER + Constant.UPDATE_VERSION_JSON;
		Log.d("++++++++++++++++", url);
		if (getServerVer(url)) {
			System.out.println(mVersionJSONArray.toString());
			Log.i(TAG, mVersionJSONArray.toString());
			// Relies on mVersionJSONArray having been filled by the getServerVer call just above.
			if (parseServerVer(context)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null on any non-200 status or transport error. On 200 it returns a Response wrapping
	 * the live reply, whose body the caller reads.
	 */
	private Response httpGetResponse(String url) {

		Response response = null;
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		HttpResponse getResponse;
		try {
			getResponse = client.execute(get);
			Log.i(TAG, "status = " + getResponse.getStatusLine().getStatusCode());
			System.out.println("status = " + getResponse.getStatusLine().getStatusCode());
			if (getResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				response = new Response(getResponse);
			} else {
				// no body to read: release the connection
				client.getConnectionManager().shutdown();
			}
		} catch (ClientProtocolException e1) {
			Log.e(TAG, e1.getMessage());
		} catch (IOException e1) {
			Log.e(TAG, e1.getMessage());
		}
		return response;

	}

	/**
	 * 下载方法
	 * 
	 * @param url
	 *            服务器路径
	 * @param filename
	 *            文件存储名称
	 * @return 是否下载成功
	 */
	public boolean Download(String url, String filename) {

		// Uses the same GET helper, so a non-200 status returns false before any file is created.
		Response response = httpGetResponse(url);
		InputStream inputStream;
		if (response == null) {
			return false;
		} else {
			try {
				inputStream = response.asStream();
			} catch (ResponseException e1) {

				e1.printStackTrace();
				return false;
			}
		}

		// Saved directly under the external storage root. Update later opens the file by name, so
		// both calls must pass the same filename.
		File file = new File(Environment.getExternalStorageDirectory(), filename);
		FileOutputStream fileOutputStream;
		try {
			// An existing file with this name is overwritten.
			fileOutputStream = new FileOutputStream(file);
		} catch (FileNotFoundException e1) {

			e1.printStackTrace();
			return false;
		}

		// Copies in 1024-byte chunks and writes only the bytes read each time, so a final read of
		// 300 bytes writes 300.
		byte[] buf = new byte[1024];
		int ch = -1;
		int count = 0;

		try {
			while ((ch = inputStream.read(buf)) != -1) {
				fileOutputStream.write(buf, 0, ch);
				count += ch;
			}
			fileOutputStream.flush();
			fileOutputStream.close();

			return true;
		} catch (IOException e) {

			e.printStackTrace();
			return false;
		} finally {
			// Runs on every exit path, so both streams are closed even when copying fails.
			try {
				fileOutputStream.close();
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 安装程序
	 * 
	 * @param context
	 *            上下文
	 * @param filename
	 *            文件名
	 */
	public void Update(Context context, String filename) {
		// Opens the downloaded APK with the package-archive MIME type so the system installer
		// handles it. Download must already have written the file.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		File sdCardDir = Environment.getExternalStorageDirectory();// 获取SDcard目录
		File file = new File(sdCardDir, filename);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");

		context.startActivity(intent);

	}

	/**
	 * 是否安装目标程序
	 * 
	 * @param mContext
	 *            应用上下文
	 * @return 是否安装
	 */
	public boolean isGameAppExist(Context mContext) {
		PackageManager manager = mContext.getPackageManager();
		List<PackageInfo> pkgList = manager.getInstalledPackages(0);
		// Compares every installed package with PACKAGE_NAME, ignoring case. The outcome is also
		// stored in the installed flag that the version getters read.
		for (int i = 0; i < pkgList.size(); i++) {
			PackageInfo packageInfo = pkgList.get(i);
			if (packageInfo.packageName.equalsIgnoreCase(Constant.PACKAGE_NAME)) {

				setExist(true);

				return true;
			}
		}

		setExist(false);
		return false;
	}

	/**
	 * 是否安装Adob播放器 用以安装游戏
	 * 
	 * @param mContext
	 *            应用上下文
	 * @return 是否安装
	 */
	public boolean isAdobPlayerExist(Context mContext) {
		PackageManager manager = mContext.getPackageManager();
		List<PackageInfo> pkgList = manager.getInstalledPackages(0);
		// Runs the same scan for ADOBFLASHPLAYER, but stores nothing.
		for (int i = 0; i < pkgList.size(); i++) {
			PackageInfo packageInfo = pkgList.get(i);
			if (packageInfo.packageName.equalsIgnoreCase(Constant.ADOBFLASHPLAYER)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 命令行执行chmod命令
	 * 
	 * @param permission
	 *            权限等级
	 * @param path
	 *            目标文件路径
	 */
	public void chmod(String permission, String path) {

		try {
			// Passed as an array, so a path containing spaces stays one argument. exec neither
			// waits for the process nor checks its exit status.
			String[] command = { "chmod", permission, path };
			Runtime runtime = Runtime.getRuntime();
			runtime.exec(command);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
