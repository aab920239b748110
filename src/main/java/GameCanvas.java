import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas and loop thread. canvasState[0] picks the layer that paints, ticks and takes
 * input: 1 the menus (MainMenu), 2 play (TankCanvas), 3 loading (GameResources).
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas canvas = null;
    public static boolean running = false;
    // false while GameResources loads; the loop and input then leave the game alone
    public static boolean updating = true;
    public static int frameCount = 0;
    public static int keyCode = 0;
    public static int keyReleased = 0;
    // 10000 while a key or the pointer is held
    public static int keyState = 0;
    public static int pointerX = 0;
    public static int pointerY = 0;
    public static byte[] canvasState = {3};
    // set when hideNotify sent the game to the "press 5" screen
    private static boolean resumed = false;
    private static final Object lock = new Object();

    public static final byte getState() {
        return canvasState[0];
    }

    public static final void setState(byte state) {
        canvasState[0] = state;
    }

    public static final void setDisplay(Display display) {
        canvas = new GameCanvas();
        canvas.setFullScreenMode(true);
        display.setCurrent(canvas);
        running = true;
        new Thread(canvas).start();
    }

    public static final void requestRepaint() {
        canvas.repaint();
    }

    /**
     * Settings hand the back key to the menu only in the menu layer; in play the pause menu
     * closes its own overlay.
     */
    public static final int leaveSettings() {
        return getState() == 1 ? 1 : 0;
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            synchronized (lock) {
                if (updating) {
                    switch (getState()) {
                        case 2:
                            TankCanvas.updateGame();
                            break;
                        case 3:
                            if (GameResources.state != -100) {
                                GameResources.updateState();
                            }
                            break;
                    }
                }
                PaymentHandler.processPending();
                frameCount++;
            }
            repaint();
            long spent = System.currentTimeMillis() - start;
            if (spent < 60) {
                try {
                    Thread.sleep(60 - spent);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    // drawing moves animations on, so it takes the same lock as the loop and the input
    public void paint(Graphics g) {
        synchronized (lock) {
            switch (getState()) {
                case 1:
                    MainMenu.paint(g);
                    break;
                case 2:
                    TankCanvas.paintGame(g);
                    break;
                case 3:
                    GameResources.drawLoading(g);
                    break;
            }
        }
    }

    protected void keyPressed(int code) {
        synchronized (lock) {
            keyCode = code;
            keyState = 10000;
            if (updating) {
                dispatchKey();
            }
        }
    }

    protected void keyReleased(int code) {
        synchronized (lock) {
            keyReleased = code;
            keyState = 0;
            if (updating && getState() == 2) {
                TankCanvas.handleKeyRelease();
            }
        }
    }

    protected void pointerPressed(int x, int y) {
        synchronized (lock) {
            pointerX = x;
            pointerY = y;
            keyState = 10000;
            if (updating) {
                switch (getState()) {
                    case 1:
                        MainMenu.pointerPressed(x, y);
                        break;
                    case 2:
                        TankCanvas.handleTouch(x, y);
                        break;
                    case 3:
                        keyCode = 53;
                        dispatchKey();
                        break;
                }
            }
        }
    }

    protected void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    protected void pointerReleased(int x, int y) {
        pointerX = 0;
        pointerY = 0;
        keyState = 0;
    }

    private static void dispatchKey() {
        switch (getState()) {
            case 1:
                MainMenu.keyPressed();
                break;
            case 2:
                TankCanvas.updateScreen();
                break;
            case 3:
                GameResources.resetLoadState(resumed);
                if (getState() != 3) {
                    resumed = false;
                }
                break;
        }
    }

    /**
     * An interruption leaves the game on the "press 5" screen; that key brings back the layer it
     * left and, through GameResources.resume, its music.
     */
    public void hideNotify() {
        synchronized (lock) {
            if (getState() != 3) {
                GameResources.clear();
                GameResources.addPendingBuffer(canvasState, getState());
                GameResources.setProgress(240);
                resumed = true;
            }
        }
    }

    // public, as MainMIDlet calls it when the MIDlet resumes
    public void showNotify() {
        setFullScreenMode(true);
    }
}
