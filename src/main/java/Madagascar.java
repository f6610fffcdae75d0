/*
 * MIDlet lifecycle entry: it builds one MainCanvas, shows and starts it in startApp, marks it
 * paused in pauseApp, and calls MainCanvas.shutdown in destroyApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Madagascar extends MIDlet {
	private MainCanvas canvas;

	public Madagascar() {
		System.gc();
		this.canvas = new MainCanvas(this);
	}

	public void startApp() {
		// startApp runs again after each resume from pause, so setCurrent and start repeat each
		// time.
		if (this.canvas != null) {
			Display.getDisplay(this).setCurrent(this.canvas);
			this.canvas.start();
		}
	}

	public void pauseApp() {
		if (this.canvas != null) {
			this.canvas.paused = true;
			if (MainCanvas.currentMenu != null) {
				MainCanvas.currentMenu.redrawFlag = 10;
			}
		}
	}

	public void destroyApp(boolean unconditional) {
		MainCanvas.shutdown();
	}

}
