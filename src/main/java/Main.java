/*
 * Starts the game: the constructor sets the backlight to full, stores the display and the MIDlet
 * in static fields, shows a MissionCanvas and runs it on its own thread. startApp shows that
 * canvas again on resume.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
{
    public static Display display;    
    MissionCanvas gameCanvas;
    public static Main instance;
    
    public Main() throws Exception
    {
        DeviceControl.setLights(0, 100);
        display = Display.getDisplay(this);
        instance = this;
        gameCanvas = new MissionCanvas();
        display.setCurrent(gameCanvas);
        Thread t = new Thread(gameCanvas);
        t.start();
    }
    
    public static void logError(Exception e){
        e.toString();
    }

   public final void destroyApp(boolean unconditional)
   {
       try{
           this.notifyDestroyed();
       } catch (Exception e) {
           return;
       }
   }

   protected final void pauseApp()
   {
   }

   protected final void startApp()
   {
       display.setCurrent(gameCanvas);
   }
}
