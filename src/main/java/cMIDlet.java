import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: the host creates this MIDlet, and startApp shows the one GameCanvas and runs its
 * game loop on a thread of its own.
 */
public class cMIDlet extends MIDlet
{

    public static cMIDlet instance;
    public GameCanvas canvas;

    public cMIDlet()
    {
        instance = this;
    }

    /**
     * The host calls this again after pauseApp; the canvas and its thread are made only once.
     */
    public void startApp()
    {
        if(canvas == null)
        {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    public void pauseApp()
    {
    }

    /**
     * GameCanvas.run calls this once the player has saved and quit.
     */
    public void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }
}
