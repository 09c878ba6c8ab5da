/*
 * Runs the update code against a local HttpServer whose replies come from the served map. Before
 * each test, startServer points the static Constant fields at that server, and stopServer shuts it
 * down afterwards. Installed packages are faked through Robolectric's package manager shadow. The
 * tests cover the version check, downloading and installing an archive, chmod, and loading an
 * advertisement image.
 */
package com.privaria.project.flashgame4.updateUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	/** What the update server serves, by path; anything else is 404. */
	private Map<String, byte[]> served = new HashMap<>();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when UPDATE_SERVER is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = served.get(exchange.getRequestURI().getPath());
			// A length of -1 sends headers with no body, which is how the 404 replies are made.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		// These Constant fields are static, so each test resets them to the server started for it.
		Constant.UPDATE_SERVER = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		Constant.UPDATE_VERSION_JSON = "version.json";
		Constant.ADVERTISEMENT_IMAGE_PATH = "ads/";
		Constant.PACKAGE_NAME = "com.privaria.project.game";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * versionName is "1." plus the code, so code 3 reports "1.3", as the expected message shows.
	 */
	private void install(String name, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.versionCode = versionCode;
		info.versionName = "1." + versionCode;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	private boolean checkVersion() throws Exception {
		// get blocks until the task finishes, so assertions see its finished Boolean.
		return new VersionAsyncTask().execute(app).get();
	}

	@Test
	public void versionCheck() throws Exception {
		// Two entries, verCode 2 and 4; the message below uses the verCode 4 entry's verName and
		// numbers its single description from 1.
		served.put("/version.json", ("[{\"verCode\":2},{\"verCode\":4,\"verName\":\"1.4\","
				+ "\"descriptionArray\":[{\"description\":\"faster\"}]}]").getBytes());
		assertFalse("not installed", checkVersion());
		// not installed, and no archive to read the version from
		SoftwareUpdate su = SoftwareUpdate.getInstance();
		assertEquals(-1, su.getVerCode(app));
		// Points the check at an archive that does not exist, so getVerName returns "".
		su.setPath(new File(app.getCacheDir(), "none.apk").getPath());
		assertEquals("", su.getVerName(app));
		// Clears the path so that later checks read the installed package again.
		su.setPath(null);
		install(Constant.PACKAGE_NAME, 3);
		// Installed code 3 against a served code of 4 counts as newer.
		assertTrue(checkVersion());
		assertEquals("Current version: 1.3\n\nNew version: 1.4\n1 faster\n", SoftwareUpdate.getInstance().getMessage());
		served.put("/version.json", "[{\"verCode\":3,\"verName\":\"1.3\"}]".getBytes());
		assertFalse("not newer", checkVersion());
		// With the server down, the check returns false instead of throwing.
		server.stop(0);
		assertFalse("no server", checkVersion());
	}

	@Test
	public void downloadSavesTheBody() throws Exception {
		served.put("/game.apk", new byte[] { 'P', 'K', 3, 4 });
		// The second argument is the file name, saved under external storage.
		assertTrue(new DownloadAsyncTask().execute(Constant.UPDATE_SERVER + "game.apk", "game.apk").get());
		File saved = new File(Environment.getExternalStorageDirectory(), "game.apk");
		assertArrayEquals(new byte[] { 'P', 'K', 3, 4 }, Files.readAllBytes(saved.toPath()));
		// A 404 reply makes the download report false.
		assertFalse(new DownloadAsyncTask().execute(Constant.UPDATE_SERVER + "none.apk", "none.apk").get());

		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		// Update starts an install intent for the saved archive on the given activity, as the
		// three checks below show.
		SoftwareUpdate.getInstance().Update(caller, "game.apk");
		Intent install = shadowOf(caller).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(saved.getPath(), install.getData().getPath());

		// a path with a space is one argument to chmod
		File spaced = new File(app.getCacheDir(), "my game.apk");
		Files.write(spaced.toPath(), new byte[1]);
		// 604 means owner rw-, group ---, others r--, so the expected string is "rw----r--".
		SoftwareUpdate.getInstance().chmod("604", spaced.getPath());
		// Polls up to 500 times every 10 ms, about five seconds, so a mode change that lands after
		// chmod returns still passes.
		for (int i = 0; i < 500 && !PosixFilePermissions.toString(Files.getPosixFilePermissions(spaced.toPath())).equals("rw----r--"); i++) {
			Thread.sleep(10);
		}
		assertEquals("rw----r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(spaced.toPath())));
	}

	@Test
	public void advertisementImageAndPackages() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		served.put("/ads/banner.png", png.toByteArray());
		// "banner" is fetched from "/ads/banner.png", where the test served a 30 by 20 PNG.
		Bitmap banner = SoftwareUpdate.getInstance().returnBitMap("banner");
		assertEquals(30, banner.getWidth());
		assertEquals(20, banner.getHeight());

		SoftwareUpdate su = SoftwareUpdate.getInstance();
		// Reports false until a package named Constant.ADOBFLASHPLAYER is installed.
		assertFalse(su.isAdobPlayerExist(app));
		install(Constant.ADOBFLASHPLAYER, 1);
		assertTrue(su.isAdobPlayerExist(app));
		assertEquals("flashgame4", su.getAppName(app));
	}
}
