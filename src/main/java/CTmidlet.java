import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CTmidlet extends MIDlet {

	GameCanvas canvas;
	CTmidlet midlet;

	public final void startApp() {
		// The first start creates the canvas; a resume after pauseApp shows it again.
		if (midlet == null) {
			midlet = this;
		}
		if (canvas == null) {
			canvas = new GameCanvas(this);
		} else {
			// MicroEmulator hides a displayable that is set current again, after these notifications.
			if (Display.getDisplay(midlet).getCurrent() != canvas) {
				Display.getDisplay(midlet).setCurrent(canvas);
			}
			canvas.setFullScreenMode(true);

			if (canvas != null) {
				GameCanvas.instance.hideNotify();
			}
			if (canvas != null) {
				GameCanvas.instance.showNotify();
			}
		}
	}

	public final void pauseApp() {
	}

	final void quit() {
		if (canvas != null) {
			GameCanvas.instance.hideNotify();
		}
		canvas = null;
		notifyDestroyed();
	}

	public final void destroyApp(boolean unconditional) {
		if (canvas != null) {
			quit();
			// Goes through the static instance because quit() has already set canvas to null.
			GameCanvas.instance.quitRequested = true;
		}
	}
}
