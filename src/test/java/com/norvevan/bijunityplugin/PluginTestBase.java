package com.norvevan.bijunityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.norvevan.bijunityplugin.social.InstagramPlugin;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Starts MainActivity in a fresh process state (no singletons, no cached FileProvider paths) and sets the plugin up as the game does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // one sandbox for all: the JNI library loads into one class loader only
public abstract class PluginTestBase {

	protected ActivityController<MainActivity> game;
	protected MainActivity activity;
	protected Application app;
	protected BIJUnity plugin;

	@Before
	public void startGame() throws Exception {
		for (Class<?> singleton : new Class<?>[] { BIJUnity.class, InstagramPlugin.class, PluginDefaults.class }) {
			Field instance = singleton.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		Field paths = FileProvider.class.getDeclaredField("sCache");
		paths.setAccessible(true);
		((Map<?, ?>) paths.get(null)).clear();
		game = Robolectric.buildActivity(MainActivity.class).setup();
		activity = game.get();
		app = RuntimeEnvironment.getApplication();
		plugin = BIJUnity.getInstance(activity);
		plugin.setup("Game", "OnReady", false);
	}

	/** The messages that the game object received so far, as "object.method(message)". */
	protected static String unityMessages() {
		StringBuilder sb = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			sb.append(item.msg.substring("UnitySendMessage ".length())).append('\n');
		}
		return sb.toString();
	}

	/** Writes a PNG image of that size, filled with one colour. */
	protected static File writePng(File file, int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.ORANGE);
		g.fillRect(0, 0, width, height);
		file.getParentFile().mkdirs();
		ImageIO.write(image, "png", file);
		return file;
	}

	/** Serves a 400x300 PNG image on this machine's loopback and returns its URL. */
	protected static String serveImage() throws Exception {
		final byte[] png = Files.readAllBytes(writePng(File.createTempFile("served", ".png"), 400, 300).toPath());
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/banner.png";
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to five seconds for another thread to make the condition true. */
	protected static boolean eventually(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			if (condition.call()) {
				return true;
			}
			Thread.sleep(10);
		}
		return false;
	}
}
