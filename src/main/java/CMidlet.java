/*
 * Starts the game when the host calls startApp. The first call creates a full-screen GameCanvas,
 * shows it and runs it on its own thread. destroyApp clears GameCanvas.running before notifying
 * the host.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// 程序入口：宿主调用的 MIDlet。
public final class CMidlet extends MIDlet
{
    static CMidlet instance;
    private GameCanvas canvas;

    public CMidlet() {
        CMidlet.instance = this;
    }

    protected final void startApp() {
        // The null check keeps a resume after pause from building a second canvas and thread.
        if (this.canvas == null) {
            this.canvas = new GameCanvas();
            this.canvas.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(this.canvas);
            new Thread(this.canvas).start();
        }
    }

    protected final void pauseApp() {
    }

    public final void destroyApp(final boolean unconditional) {
        GameCanvas.running = false;
        this.notifyDestroyed();
    }
}
