/*
 * Runs the MIDlet lifecycle and keeps a static handle to it. The first startApp builds a
 * TankCanvas and starts its thread. Each later start goes through showMainScreen, which either
 * re-shows the existing canvas or records instance, loads all resources and hands the display to
 * GameCanvas. pauseApp hides the canvas, and quit stops the game loop and sound before ending the
 * MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class MainMIDlet extends MIDlet implements ResultCallback {
	public void onResume() {
	}

	public void showMainScreen() throws MIDletStateChangeException {
		Display disp = Display.getDisplay(this);
		Displayable dis = disp.getCurrent();
		// A canvas is only re-shown when a screen is already current and instance is set;
		// otherwise the full setup below runs.
		if (dis != null && instance != null) {
			GameCanvas.canvas.showNotify();
			return;
		}
		instance = this;
		GameResources.loadAll();
		GameCanvas.setDisplay(Display.getDisplay(this));
	}

	public void onPauseApp() {
		onResume();
	}

	public static MainMIDlet instance = null;

	public static int startCount = 0;

	public final void startApp() throws MIDletStateChangeException {
		// startCount keeps the canvas from being built twice, so every later startApp only
		// re-shows the screen.
		if (startCount == 0) {
			TankCanvas canvas = new TankCanvas(this);
			canvas.startThread();
			startCount++;
		} else {
			showMainScreen();
		}
	}

	public void restart() throws MIDletStateChangeException {
		
		showMainScreen();
	}

	public final void pauseApp() {
		if (GameCanvas.canvas != null) {
			GameCanvas.canvas.hideNotify();
		}
	}
	
	public final void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
	}

	public static final void quit() {
		try {
			GameCanvas.running = false;
			Sound.shutdown();
			instance.notifyDestroyed();
		} catch (MIDletStateChangeException e) {
			e.printStackTrace();
		}
	}

	public static final String readAppProperty(String key) {
		return instance.getAppProperty(key);
	}

	/** 资料下载成功 */
	public void onSuccess() {
		GameUtil.log("profile downloaded");
	}

	/** 资料下载失败：游戏照常进行 */
	public void onFailure() {
		GameUtil.log("profile download failed");
	}
}
