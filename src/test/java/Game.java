import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in headless MicroEmulator and drives it with keys, as a player would. */
public abstract class Game {

	static GameCanvas canvas;

	@BeforeClass
	public static void start() throws Exception {
		// The MIDlet starts once per JVM; the canvas is polled for up to 10 seconds (200 times 50
		// ms) and stays null if it never shows.
		if (canvas == null) {
			Headless.main(new String[] { "--usesystemclassloader", "Mi" });
			for (int i = 0; i < 200 && canvas == null; i++) {
				Thread.sleep(50);
				if (Mi.instance != null && Display.getDisplay(Mi.instance).getCurrent() instanceof GameCanvas) {
					canvas = (GameCanvas) Display.getDisplay(Mi.instance).getCurrent();
				}
			}
		}
	}

	/** Presses and releases a key, then lets two frames pass. */
	static void press(int code) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(code);
		display.keyReleased(code);
		frames(2);
	}

	static void frames(int n) throws Exception {
		// Waits for n more paints, giving up after about 2 seconds.
		for (int end = canvas.frame + n, i = 0; canvas.frame < end && i < 200; i++) {
			Thread.sleep(10);
		}
	}

	static void waitState(int state) throws Exception {
		// About 10 seconds, then the assertion reports the screen reached.
		for (int i = 0; i < 400 && canvas.state != state; i++) {
			Thread.sleep(25);
		}
		assertEquals("screen", state, canvas.state);
	}

	/** Runs r on the thread that paints and takes keys, between two frames. */
	static void onGameThread(Runnable r) throws Exception {
		final boolean[] done = { false };
		Display.getDisplay(Mi.instance).callSerially(() -> {
			r.run();
			done[0] = true;
		});
		// done is an array so the lambda can set it; this polls until the event thread has run r.
		while (!done[0]) {
			Thread.sleep(10);
		}
	}

	static void toScreen(int state) throws Exception {
		onGameThread(() -> canvas.pushState(state, false));
		waitState(state);
	}
}
