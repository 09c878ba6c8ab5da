/*
 * Holds the shared settings for the update code. The server address, version-file path, image path
 * and package names start empty and are plain mutable statics, so they must be assigned before
 * SoftwareUpdate joins them into request URLs or package lookups. GAMEID, the statistics URLs,
 * STORE_NAME and the int codes are fixed constants.
 */
package com.privaria.project.flashgame4.updateUtil;

public class Constant {
	public static String updatefilename;

	public final static String GAMEID = "10004";

	/** 服务器端Url */
	public static String UPDATE_SERVER = "";

	/**
	 * Appended straight after UPDATE_SERVER by canUpdate to fetch the JSON array of versions.
	 */
	public static String UPDATE_VERSION_JSON = "";

	public static String PACKAGE_NAME2 = "";

	/**
	 * Package searched case-insensitively by isGameAppExist, and read for version info when the
	 * game is marked installed.
	 */
	public static String PACKAGE_NAME = "";

	public static String MAIN_ACTIVITY_NAME = "";

	public static String FLASHSHELL_NAME = "";

	public static String ADVERTISEMENT_URL = "";

	/**
	 * Placed between UPDATE_SERVER and the image name by returnBitMap, which then adds ".png".
	 */
	public static String ADVERTISEMENT_IMAGE_PATH = "";

	public static String ADVERTISEMENT_IMAGE_NAME = "";

	public static String ADOBPLAYERAPK = "";

    public final static String INSTALLCOUNT = "http://203.0.113.10/userstat/installcount.php";

	public final static String STARTCOUNT = "http://203.0.113.10/userstat/startcount.php";


	public static String ADOBFLASHPLAYER = "com.adobe.flashplayer";//adobe 播放器的包名

	public static final int TCP_CONNECTED = 10000;
	public static final int TCP_UNCONNECTED = 10001;
	public static final int CMD_GET_MOBILE_INFO = 100;
	public static final int CMD_SET_UDP_PORT = 101;
	public static final int CMD_START_CONFIG_UI = 102;
	public static final int CMD_STOP_CONFIG_UI = 103;
	public static final int CMD_SEND_UI_FILE = 104;
	public static final int CMD_EXIT = 105;

	public static final String STORE_NAME = "com.privaria.project.flashgame4.GUILD_FLAG";
}
