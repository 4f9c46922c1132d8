/*
 * Shows a single GameCanvas when the app starts and exposes the canvas and the running MIDlet
 * through static fields, so shutdown can be called from anywhere once the constructor has set
 * instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet
{
    public static GameCanvas screen;
    public static GameMidlet instance;
    
    public GameMidlet()
    {
        screen = new GameCanvas();
	instance = this;
    }
    public void startApp()
        throws javax.microedition.midlet.MIDletStateChangeException
    {
        Display.getDisplay(this).setCurrent(screen);
    }
    public void pauseApp()
    {
    }
    public void destroyApp(boolean unconditional)
        throws javax.microedition.midlet.MIDletStateChangeException
    {
    }
    /**
     * Music is silenced before destroyApp and notifyDestroyed end the MIDlet.
     */
    public static void shutdown()
    {
	GameCanvas.silenceMusic();
	try {
	    instance.destroyApp(true);
	}
	catch (MIDletStateChangeException x) {
	    x.printStackTrace();
	}
	
	instance.notifyDestroyed();
    }
}
