/*
 * Runs the MIDP lifecycle: the constructor keeps the single instance and its Display in static
 * fields and creates the C object. startApp launches and shows it only while C.app_isRunning is
 * false, then on every start marks the app active and calls C.resume; pauseApp calls C.pause;
 * destroyApp clears C.app_isRunning.
 */
import TorbeRix.C;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet
{
   private static Midlet  midlet;
   private static Display display;
   private static C        canvas  = null;
   public static final String EMPTY_STRING = "";
   
   public Midlet()
   {
      midlet = this;
      display = Display.getDisplay(this);
      canvas = new C(this);
   }
   
   public static Midlet getMidlet()
   {
      return midlet;
   }
   
   public static Display getDisplay()
   {
      return display;
   }
   
   //-----------------------------------------------------------------------
   public void startApp()
   {
      // The platform calls startApp again after a pause, so launching is skipped while
      // C.app_isRunning is true.
      if(C.app_isRunning == false)
      {
         canvas.launch( display );  // Game launch
         display.setCurrent( canvas );
      }
      C.out(EMPTY_STRING,"startApp");
      C.app_isActive  = true;
      C.resume();
   }

   //-----------------------------------------------------------------------
   public void pauseApp()
   {
      C.out(EMPTY_STRING,"pauseApp");
      C.pause();
   }

   //-----------------------------------------------------------------------
   public void destroyApp(boolean unconditional)
   {
      C.app_isRunning = false;  // to stop the main game thread to return
   }
}
