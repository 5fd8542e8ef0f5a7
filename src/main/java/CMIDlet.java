/*
 * Boots the game under MicroEmulator: the first startApp records the single instance, builds a
 * splash canvas and queues splash.startThread through callSerially so it runs after the display's
 * pending events. initGame later builds the game canvas, and startGame shows it and starts its
 * thread, so initGame must run first.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** MicroEmulator 启动的 MIDlet：先显示闪屏画布，闪屏结束后创建并显示游戏画布 */
public final class CMIDlet extends MIDlet {
    static CMIDlet instance;
    GameCanvas gameCanvas;

    protected void startApp() {
        // A later startApp call, as after a pause, skips this block, so no second splash is built.
        if (instance == null) {
            instance = this;
            final GameCanvas splash = new GameCanvas(this);
            // setCurrent takes effect on the event thread: start the splash once it is shown
            Display.getDisplay(this).callSerially(new Runnable() {
                public void run() {
                    splash.startThread();
                }
            });
        }
    }

    final void initGame() {
        gameCanvas = new GameCanvas();
    }

    final void startGame() {
        Display.getDisplay(this).setCurrent(gameCanvas);
        gameCanvas.startThread();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
