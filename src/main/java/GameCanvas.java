/*
 * A full-screen canvas that holds the game's shared static state. In portrait it hands painting to
 * the current scene, and in landscape it shows a message instead. It turns pointer presses, drags
 * and releases into button and touch-zone bit flags, which other code polls through static
 * getters. It also saves and loads single-record stores whose names start with the app name.
 * startGame must run before any painting or pointer input, because it builds the zone table and
 * the engine that those paths use. showNotify and hideNotify drive resume and pause, which flip
 * running, clear input and set refreshPending; the next pointer release consumes that flag by
 * refreshing the scene.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas {

   private static GameCanvas instance;
   public static Canvas canvas;
   private static MIDlet midlet;
   private static Display display;
   private GameLoop gameLoop;
   public static Engine engine;
   public static Scene scene = null;
   public static boolean ready = false;
   public static boolean running = false;
   /**
    * Set by pause and read through wasPaused; only clearPaused resets it.
    */
   private static boolean pausedByHide = false;
   public static boolean hidden = false;
   private static boolean interrupted = false;
   private static boolean pendingHide = false;
   /**
    * Set by pause, resume or requestRefresh, and cleared by the next pointerReleased, which then
    * refreshes the scene.
    */
   private static boolean refreshPending = false;
   public static long time = 0L;
   public static int counter = 0;
   private static boolean loaded = false;
   private static boolean started = false;
   private static boolean stopped = false;
   private static String storeName = null;
   private static RecordStore recordStore;
   private String[] landscapeMessage = {"Landscape mode not supported"};
   /**
    * Bit flags for input: 1 for an upward drag, 2 downward, 4 leftward, 8 rightward, 16 on a short
    * press, and 64, 128 or 1024 from the release zones.
    */
   private static int buttonState;
   private static int heldButtons;
   private static boolean tapped;
   /**
    * Zeroed on press and by resetInput; pointerReleased treats a value of 300 or less as a tap.
    */
   public static int pressTime;
   /**
    * Holds the single bit 1, 2, 4 or 8 of the zone a drag last passed through, or 0 when there is
    * none.
    */
   private static int touchZone;
   public static int pointerX;
   public static int pointerY;
   private static int[][] zones;
   /**
    * Raised on every input change, polled with isDirty and lowered by clearDirty.
    */
   private static boolean dirty = true;
   private int lastX;
   private int lastY;
   public static boolean pointerDown;
   public static boolean pointerStill;
   public static boolean pointerActive;
   private static boolean vibrationEnabled = true;

   /**
    * Registers this object as the static instance and canvas; display stays null until startGame,
    * so showNotify does not resume before then.
    */
   public GameCanvas(MIDlet midlet) {
      instance = this;
      setFullScreenMode(true);
      canvas = this;
      GameCanvas.midlet = midlet;
      display = null;
   }

   /**
    * Resets the load flags, builds the zone table and initialises the engine with the MIDlet, then
    * starts the game loop last, so the loop begins only after zones and engine are in place.
    */
   public final void startGame(Display display) {
      GameCanvas.display = display;
      loaded = false;
      started = false;
      stopped = false;
      // touch zones as {minX, maxX, minY, maxY}
      zones = new int[7][4];
      // Zones 0 and 1 are full-width top and bottom bands, and zones 2 and 3 are left and right
      // strips; these four set touchZone while dragging.
      zones[0][0] = 0;
      zones[0][1] = 360;
      zones[0][2] = 0;
      zones[0][3] = 270;
      zones[1][0] = 0;
      zones[1][1] = 360;
      zones[1][2] = 370;
      zones[1][3] = 640;
      zones[2][0] = 0;
      zones[2][1] = 140;
      zones[2][2] = 128;
      zones[2][3] = 512;
      zones[3][0] = 220;
      zones[3][1] = 360;
      zones[3][2] = 72;
      zones[3][3] = 512;
      // Zones 4, 5 and 6 are small boxes at the bottom left, bottom right and bottom centre,
      // tested on release.
      zones[4][0] = 0;
      zones[4][1] = 80;
      zones[4][2] = 560;
      zones[4][3] = 640;
      zones[5][0] = 280;
      zones[5][1] = 360;
      zones[5][2] = 560;
      zones[5][3] = 640;
      zones[6][0] = 150;
      zones[6][1] = 210;
      zones[6][2] = 580;
      zones[6][3] = 640;
      (engine = Engine.getInstance()).init(midlet, (byte)10, (byte)1);
      gameLoop = new GameLoop(this);
      gameLoop.start();
   }

   /**
    * A canvas wider than tall counts as landscape: the engine is stopped and the message is drawn
    * in place of the scene.
    */
   public final void paint(Graphics graphics) {
      if(canvas.getWidth() > canvas.getHeight()) {
         engine.stopAll();
         if(canvas != null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            graphics.setColor(16777215);
            String[] lines = this.landscapeMessage;
            int width = canvas.getWidth();
            int height = canvas.getHeight();
            int lineOffset = 0;
            int top = 0;
            // draw the message centered, limited to the current clip
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            // Intersects the current clip with the canvas bounds so drawing stays on screen; the
            // original clip is restored after the loop.
            int left = 0 > clipX ? 0 : clipX;
            int visibleTop = 0 > clipY ? 0 : clipY;
            int visibleHeight = height < clipY + clipHeight ? height - visibleTop : clipY + clipHeight - visibleTop;
            graphics.setClip(left, visibleTop, width < clipX + clipWidth ? width - left : clipX + clipWidth - left,
                  height < clipY + clipHeight ? height - visibleTop : clipY + clipHeight - visibleTop);
            // Centres the text block vertically only when it fits, otherwise it starts at the top;
            // for example, text 40 high on a 640-high canvas starts at 300.
            if(TextUtil.getTextHeight(lines) < height) {
               top = (height - TextUtil.getTextHeight(lines)) / 2;
            }
            int centerX = width >> 1;
            for(int line = 0; line < lines.length; line++) {
               // Skips lines that lie wholly above the visible area and stops once past its
               // bottom.
               if(top + lineOffset + Font.getDefaultFont().getHeight() > visibleTop) {
                  // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so each line is centred on
                  // centerX.
                  graphics.drawString(lines[line], centerX, top + lineOffset, 17);
               }
               lineOffset += Font.getDefaultFont().getHeight();
               if(top + lineOffset > visibleTop + visibleHeight) {
                  break;
               }
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
         }
      } else {
         // Portrait drawing is clipped to the fixed 360x640 layout that the touch zones assume.
         graphics.setClip(0, 0, 360, 640);
         if(scene != null) {
            scene.paint(graphics);
         }
      }

   }

   protected final void showNotify() {
      if(display != null) {
         resume();
      }

   }

   protected final void hideNotify() {
      pause();
   }

   /**
    * Acts only while running, so repeated hide events do nothing; it flags a refresh for the next
    * pointer release and tells the scene it was hidden.
    */
   public static void pause() {
      if(running) {
         running = false;
         pausedByHide = true;
         engine.stopAll();
         refreshPending = true;
         if(scene != null) {
            scene.onHide();
         }

         resetInput();
      }
   }

   /**
    * Reports visibility through hidden; pendingHide is cleared only when the canvas is shown.
    */
   public static void checkShown() {
      if(canvas != null && canvas.isShown()) {
         hidden = false;
         pendingHide = false;
      } else {
         hidden = true;
      }

   }

   /**
    * Input is cleared on every call, even when already running; stopAll and the refresh flag
    * happen only on the switch to running.
    */
   public static void resume() {
      resetInput();
      if(!running) {
         running = true;
         engine.stopAll();
         refreshPending = true;
      }
   }

   public static boolean isDebug() {
      return false;
   }

   public static void collectGarbage() {
      System.gc();
   }

   public static MIDlet getMidlet() {
      return midlet;
   }

   public static void setStoreName(String name) {
      storeName = name;
   }

   public static String getStoreName() {
      return storeName;
   }

   public static int getButtonState() {
      return buttonState;
   }

   public static void resetButtons(int buttons) {
      buttonState = 16;
   }

   /**
    * True only when every bit of zone is set, so a zone of 0 always matches; isButtonDown and
    * isButtonHeld test the same way.
    */
   public static boolean isTouchZone(int zone) {
      return (touchZone & zone) == zone;
   }

   public static boolean isButtonDown(int button) {
      return (buttonState & button) == button;
   }

   public static boolean isButtonHeld(int button) {
      return (heldButtons & button) == button;
   }

   public static boolean isTapped() {
      return tapped;
   }

   /**
    * Starts a gesture: clears all input, then records the start point that drags measure from.
    */
   public final void pointerPressed(int x, int y) {
      resetInput();
      // XOR with itself sets pressTime to 0.
      pressTime ^= pressTime;
      tapped = false;
      touchZone = 0;
      pointerX = x;
      pointerY = y;
      this.lastX = x;
      this.lastY = y;
      pointerDown = true;
      pointerActive = true;
      pointerStill = true;
   }

   /**
    * Zones are tested in the order 2, 3, 0, 1, so a point inside both a side strip and a band gets
    * the strip's bit; a point in no zone keeps the previous touchZone.
    */
   public final void pointerDragged(int x, int y) {
      int dx = x - this.lastX;
      int dy = y - this.lastY;
      pointerStill = false;
      if(x >= zones[2][0] && x <= zones[2][1] && y >= zones[2][2] && y <= zones[2][3]) {
         touchZone = 4;
         dirty = true;
      } else if(x >= zones[3][0] && x <= zones[3][1] && y >= zones[3][2] && y <= zones[3][3]) {
         touchZone = 8;
         dirty = true;
      } else if(x >= zones[0][0] && x <= zones[0][1] && y >= zones[0][2] && y <= zones[0][3]) {
         touchZone = 1;
         dirty = true;
      } else if(x >= zones[1][0] && x <= zones[1][1] && y >= zones[1][2] && y <= zones[1][3]) {
         touchZone = 2;
         dirty = true;
      }

      // The larger axis wins and must have moved more than 16 pixels since the last step; for
      // example, dx = -20 and dy = 5 set left bit 4. Smaller moves leave the anchor in place, so
      // they add up across drag events.
      if(Math.abs(dx) > Math.abs(dy)) {
         if(Math.abs(dx) > 16) {
            if(dx < 0) {
               heldButtons = 4;
               buttonState = 4;
               dirty = true;
            } else {
               heldButtons = 8;
               buttonState = 8;
               dirty = true;
            }

            // The anchor moves only after a step, so each further move of more than 16 pixels
            // yields another step.
            this.lastX = x;
            this.lastY = y;
            pointerX = x;
            pointerY = y;
         }
      } else if(Math.abs(dy) > 16) {
         if(dy < 0) {
            heldButtons = 1;
            buttonState = 1;
            dirty = true;
         } else {
            heldButtons = 2;
            buttonState = 2;
            dirty = true;
         }

         this.lastX = x;
         this.lastY = y;
         pointerX = x;
         pointerY = y;
      }

   }

   /**
    * Short presses first record a tap and keep the release point. The zone tests for 4, 5 and 6
    * then set the final button bits, and a release outside them clears both button states while
    * tapped and the position remain.
    */
   public final void pointerReleased(int x, int y) {
      pointerDown = false;
      pointerActive = false;
      touchZone = 0;
      if(pressTime <= 300) {
         tapped = true;
         pointerX = x;
         pointerY = y;
         buttonState = 16;
      } else {
         pointerX = -1;
         pointerY = -1;
      }

      if(x >= zones[4][0] && x <= zones[4][1] && y >= zones[4][2] && y <= zones[4][3]) {
         heldButtons = 16;
         buttonState = 64;
         dirty = true;
      } else if(x >= zones[5][0] && x <= zones[5][1] && y >= zones[5][2] && y <= zones[5][3]) {
         heldButtons = 32;
         buttonState = 128;
         dirty = true;
      } else if(x >= zones[6][0] && x <= zones[6][1] && y >= zones[6][2] && y <= zones[6][3]) {
         heldButtons = 64;
         buttonState = 1024;
         dirty = true;
      } else {
         buttonState = 0;
         heldButtons = 0;
         dirty = true;
      }

      // The first release after a pause or resume refreshes the scene; the flag is cleared first
      // so the refresh runs once.
      if(refreshPending) {
         refreshPending = false;
         Scene.getInstance().refresh();
      }

   }

   /**
    * Returns every input field to idle, with -1 meaning no pointer position, and raises dirty so
    * pollers see the change.
    */
   public static void resetInput() {
      buttonState = 0;
      heldButtons = 0;
      touchZone = 0;
      tapped = false;
      pointerX = -1;
      pointerY = -1;
      pressTime ^= pressTime;
      dirty = true;
   }

   /**
    * Vibrates for 300 ms when enabled; any failure, including a display that is not yet set, is
    * ignored.
    */
   public static void vibrate() {
      int duration = 300;
      if(vibrationEnabled) {
         try {
            display.vibrate(duration);
         } catch (Exception e) {
            ;
         }
      }

   }

   public static void setVibrationEnabled(boolean enabled) {
      vibrationEnabled = enabled;
   }

   public static boolean isVibrationEnabled() {
      return vibrationEnabled;
   }

   /**
    * Keeps one record per store, named from the app name plus name. The record whose ID is
    * getNextRecordID minus 1 is deleted before the new bytes are added. Errors are ignored, and
    * the store is closed whenever it was opened.
    */
   public static void saveRecord(String name, ByteArrayOutputStream stream) {
      recordStore = null;

      try {
         recordStore = RecordStore.openRecordStore(new StringBuffer().append(getAppName()).append(name).toString(), true);
         if(recordStore.getNumRecords() > 0) {
            recordStore.deleteRecord(recordStore.getNextRecordID() - 1);
         }

         byte[] data = stream.toByteArray();
         recordStore.addRecord(data, 0, data.length);
      } catch (Exception e) {
         ;
      } finally {
         if(recordStore != null) {
            try {
               recordStore.closeRecordStore();
            } catch (Exception e) {
               ;
            }
         }

      }

   }

   /**
    * Returns the newest record as a stream, or null when the store is empty or an error occurs. On
    * success the store stays open in recordStore until closeRecordStore is called.
    */
   public static DataInputStream loadRecord(String name) {
      try {
         recordStore = RecordStore.openRecordStore(new StringBuffer().append(getAppName()).append(name).toString(), true);
         if(recordStore != null && recordStore.getNumRecords() > 0) {
            byte[] data = recordStore.getRecord(recordStore.getNextRecordID() - 1);
            ByteArrayInputStream input = new ByteArrayInputStream(data);
            return new DataInputStream(input);
         }
         recordStore.closeRecordStore();
         return null;
      } catch (Exception e) {
         return null;
      }
   }

   public static void closeRecordStore() {
      try {
         if(recordStore != null) {
            recordStore.closeRecordStore();
         }
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Reads the MIDlet-Name attribute; record store names are prefixed with it.
    */
   public static String getAppName() {
      return midlet.getAppProperty("MIDlet-Name");
   }

   public static String getAppVersion() {
      return midlet.getAppProperty("MIDlet-Version");
   }

   static MIDlet currentMidlet() {
      return midlet;
   }

   static boolean wasPaused() {
      return pausedByHide;
   }

   static boolean clearPaused(boolean value) {
      pausedByHide = false;
      return false;
   }

   static boolean isLocked() {
      return false;
   }

   static boolean isInterrupted() {
      return interrupted;
   }

   static boolean clearInterrupted(boolean value) {
      interrupted = false;
      return false;
   }

   /**
    * Sets the flag that pointerReleased consumes; the argument is not used.
    */
   static boolean requestRefresh(boolean value) {
      refreshPending = true;
      return true;
   }

   static boolean isDirty() {
      return dirty;
   }

   static boolean clearDirty(boolean value) {
      dirty = false;
      return false;
   }

   static boolean isBlocked() {
      return false;
   }

   // clears the soft key bits (64 and 128)
   static int clearSoftKeys(int value) {
      // Clears the bits in place and returns the new state; for example, 0xC4 becomes 4.
      return buttonState &= ~0xc0;
   }

}
