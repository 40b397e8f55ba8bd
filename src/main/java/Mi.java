/*
 * MIDlet entry point. On first start it builds the GameCanvas, starts its paint thread and shows
 * it. Destroying the MIDlet saves prefs and clears instance, which ends that thread's loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Mi extends MIDlet {

	public static Mi instance;
	private GameCanvas canvas;

	public void startApp() {
		if (canvas == null) {
			instance = this;
			canvas = new GameCanvas();
			new Thread(canvas).start();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		canvas.saveProgress();
		instance = null;
	}

	public void stop() {
		destroyApp(true);
		notifyDestroyed();
	}
}
