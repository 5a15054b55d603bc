package calvivio.tictactoe;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.zaltavan.clay.ZaltaVan;

import java.io.FileOutputStream;

import apistub.ZaltaVanApiServer;
import flockstub.FlockServer;
import hoststub.ZaltaVanApp;
import rtmpstub.MessageBridgeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs the app in Robolectric against the stand-in servers,
 * writes a screenshot of the screen it shows to target/screen.png and prints that screen's visible
 * text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	/**
	 * NATIVE graphics mode makes draw() produce real pixels for the screenshot.
	 */
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.prepare(app);
		ZaltaVanApiServer api = new ZaltaVanApiServer(443);
		api.start();
		MessageBridgeServer bridge = new MessageBridgeServer(0);
		bridge.start();
		FlockServer flock = new FlockServer(bridge);
		flock.start();
		flock.startEndpoint(80);
		// Must run before launch so the app starts with this setup.
		ZaltaVanApp.install(app, true);
		Activity screen = Host.launch(app);
		// Captures only after the app settings have arrived, then lets pending work settle.
		Host.await(app, () -> ZaltaVan.getInstance().hasAppSettings());
		Host.settle(app);
		// The stubs are no longer needed once the screen has settled; drawing works offline.
		api.stop();
		flock.stop();
		bridge.stop();
		View root = screen.getWindow().getDecorView().getRootView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Black fill keeps transparent areas from coming out transparent in the PNG.
		bitmap.eraseColor(Color.BLACK);
		root.draw(new Canvas(bitmap));
		// FileOutputStream does not create directories, so target/ must already exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless; the quality of 100 has no effect on it.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		StringBuilder text = new StringBuilder();
		Host.visibleText(root, text);
		System.out.println("Screen: " + screen.getClass().getSimpleName() + " (target/screen.png)\n" + text);
	}
}
