/*
 * Hosts the game on a full-screen MIDP canvas that is 240 by 320 pixels. It runs the frame loop on
 * its own thread and turns raw key codes into an action bitmask. It also handles pause and resume,
 * vibration and record-store saves. The constructor must run first, because the static helpers
 * read the instance and MIDlet it stores. launch then sets the display, builds the key table,
 * optionally overrides it from a bundled text resource, starts the sound singleton and finally
 * starts the thread. That thread obtains the Application, then repeatedly updates and repaints it
 * until app_isRunning turns false, and afterwards ends the MIDlet.
 */
package TorbeRix;

import DorriZo.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class C extends Canvas {

    public static final String N = "";

    /**
     * Resource path that keyInit reads, relative to the MIDlet class, to override the default key
     * codes.
     */
    private static final String CONFIG_FILE_NAME    = "k.txt";

    /**
     * Limit checked against the last frame's duration: when auto pause is on and a frame took
     * longer than this, the loop pauses the application.
     */
    private static final int CONFIG_AUTO_PAUSE_AFTER_TIME_MS = 2000;

    /**
     * Fixed at 240 by 320 from the getters below, not read from the device; paint clips every
     * frame to this area.
     */
    public static final int SCREEN_WIDTH    = getScreenWidth();
    public static final int SCREEN_HEIGHT   = getScreenHeight();
    private static C instance = null;
    public static Canvas canvas = null;

    private static MIDlet midlet = null;

    private static Display display = null;

    private MainThread mainThread = null;

    public static Sound sound = null;

    public static Application app = null;

    public static boolean app_isRunning = false;

    public static boolean app_isActive = false;

    /**
     * Set by pause and consumed by the main loop, which calls resume once on the first pass where
     * the canvas is shown again.
     */
    private static boolean app_isFirstPassAfterResume = false;

    /**
     * Marks a pauseEnable request that arrived while the canvas was hidden; the main loop repeats
     * the call once the canvas is shown.
     */
    public static boolean app_enablePauseWhenReady = false;

    private static boolean app_isAutoPauseSuspended = false;

    private static boolean app_isPauseSuspended = false;

    /**
     * Set by resume when it stops the sound and cleared by the next key press.
     */
    private static boolean app_isSoundSuspendedAfterPause = false;

    public static long time_Elapsed = 0;

    /**
     * Milliseconds the previous frame took, measured from the end of one repaint to the end of the
     * next; 0 before the first frame completes.
     */
    public static int time_LastFrame = 0;

    private static boolean control_isSoftsClear = false;

    private static boolean control_isAutoPause = false;

    private static boolean control_isDoublePixel = false;

    private static boolean control_isKeyNumericAction = false;

    private static boolean control_isKeyNumericBias = false;

    /**
     * URL passed to platformRequest when the main loop ends, just before the MIDlet is destroyed.
     */
    private static String linkRequest = null;

    /**
     * Shared by the rms methods; rmsLoad leaves the store it opens here so that rmsClose can close
     * it later.
     */
    private static RecordStore recordStore = null;

    public int currentState = 0;

    public boolean wasLandscape = false;

    public boolean returnToInit = false;

    /**
     * Bitmask of the ACTION_ values for keys currently held: keyPressed ORs bits in and
     * keyReleased clears them.
     */
    private static int action = 0;

    /**
     * Indexed by the K_ constants; keyInitDefault fills all 22 slots and keyInit may overwrite
     * some of them.
     */
    static int[] keyCodes = null;

    /**
     * Powers of two, so several held actions can share one int, e.g. UP plus FIRE gives 17.
     */
    public static final int ACTION_NONE   = 0;
    public static final int ACTION_UP     = 1;
    public static final int ACTION_DOWN   = 2;
    public static final int ACTION_LEFT   = 4;
    public static final int ACTION_RIGHT  = 8;
    public static final int ACTION_FIRE   = 16;
    public static final int ACTION_FIRE2  = 32;
    public static final int ACTION_SOFT1  = 64;
    public static final int ACTION_SOFT2  = 128;
    public static final int ACTION_CANCEL = 256;
    public static final int ACTION_BACK   = 512;
    public static final int ACTION_POUND  = 1024;
    public static final int ACTION_STAR   = 2048;
    public static final int ACTION_0      = 4096;

    /**
     * Indexes into keyCodes, not key codes; K_CANCEL, at 21, is the last of the 22 slots.
     */
    public static final int K_NONE  = 0;
    public static final int K_LEFT  = 1;
    public static final int K_RIGHT = 2;
    public static final int K_UP    = 3;
    public static final int K_DOWN  = 4;
    public static final int K_FIRE  = 5;
    public static final int K_1     = 6;
    public static final int K_2     = 7;
    public static final int K_3     = 8;
    public static final int K_4     = 9;
    public static final int K_5     = 10;
    public static final int K_6     = 11;
    public static final int K_7     = 12;
    public static final int K_8     = 13;
    public static final int K_9     = 14;
    public static final int K_0     = 15;
    public static final int K_SOFT1 = 16;
    public static final int K_SOFT2 = 17;
    public static final int K_POUND = 18;
    public static final int K_STAR  = 19;
    public static final int K_BACK  = 20;
    public static final int K_CANCEL = 21;

    private static int keyCodeLastPressed;
    private static int keyCodeLastReleased;
    private static int action_LastPressed;
    private static int action_LastReleased;
    /**
     * Becomes true on any press, release or clear, and the main loop resets it after app.update,
     * so update sees whether input arrived since the previous frame.
     */
    private static boolean isKeyChanged = true;

    /**
     * Default vibration length of 300 ms, used by the no-argument vibrate.
     */
    private static final int VIBRA_DEFAULT_TIME_MS = 0x012c;
    private static boolean vibra_IsEnabled = true;
    private static final boolean VIBRA_IS_AVAILABLE = true;

//********************************************Methods*******************************************************

    /**
     * Constructor padrao
     * @param midlet
     */
    public C(MIDlet midlet) {
        super();
        // The instance must be stored before setFullScreen, which reaches the canvas through this
        // static field.
        instance = this;
        setFullScreen();
        canvas = this;
        // Assigns the static field; getApplicationName and the main thread read the MIDlet from
        // here.
        this.midlet = midlet;
        this.display = null;
    }

    /**
     * Cria os objetos principais do jogo
     * @param display
     */
    public void launch(Display display) {
        // The display is set before anything else so that showNotify's null check starts letting
        // resume run from now on.
        this.display = display;
        configInit();
        // Defaults must exist before keyInit, which only overwrites single entries of this array.
        keyInitDefault();
        keyInit(midlet, CONFIG_FILE_NAME);
        
        // Sound is ready before the thread starts, because pause and resume call sound.stop.
        sound = Sound.getSingleton();
        sound.init(midlet, (byte) 10, (byte) 1);
        mainThread  = new MainThread(this);
        mainThread.start();
    }

    /**
     * Inicializa as configuracoes/defines
     */
    private void configInit() {
        control_isSoftsClear = false;
        control_isAutoPause = false;
        control_isDoublePixel = false;
        control_isKeyNumericAction = true;
        control_isKeyNumericBias = true;
    }

    /**
     * Pinta a tela
     * @param graphics
     */
    public void paint(Graphics graphics)
    {
        // The clip is reset to the full fixed screen each time, so the application draws on the
        // whole area even when the platform asks for a partial repaint.
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        if(app != null)
        {
            app.paint(graphics);
        }
    }

    /**
     * Resume only after launch has set the display; a showNotify that comes earlier is ignored.
     */
    protected void showNotify()
    {
        if(display != null)
        {
            resume();
        }
    }

    protected void hideNotify()
    {
        pause();
    }

    /**
     * Habilita o método autoPause
     */
    public static void autoPauseEnable()
    {
        app_isAutoPauseSuspended = false;
    }

    /**
     * Desabilita o método autoPause
     */
    public static void autoPauseDisable()
    {
        app_isAutoPauseSuspended = true;
    }

    /**
     * Pausa a aplicacao
     */
    public static void pause()
    {
        // Does nothing when already paused or while pauseDisable is in effect, so repeated calls
        // from the main loop while hidden run the body once.
        if(app_isActive && !app_isPauseSuspended)
        {
            app_isActive = false;
            // Makes the main loop call resume on its first pass after the canvas becomes visible
            // again.
            app_isFirstPassAfterResume = true;
            sound.stop();
            if(app != null)
            {
                app.pause();
            }
            // Drops any held keys, since their release events can be missed while the canvas is
            // hidden.
            keyClear();
        }
    }

    /**
     * Habilita pausa
     */
    public static void pauseEnable()
    {
        // Suspension can only be lifted while the canvas is on screen; otherwise the request is
        // stored and the main loop repeats it when shown.
        if(canvas != null && canvas.isShown())
        {
            app_enablePauseWhenReady = false;
            app_isPauseSuspended = false;
        }
        else
        {
            app_enablePauseWhenReady = true;
        }
    }

    /**
     * Desabilita a pausa
     */
    public static void pauseDisable()
    {
        app_isPauseSuspended = true;
    }

    /**
     * Retoma a execucao
     */
    public static void resume()
    {
        // Keys are cleared even when already active, so a resume always starts with no held
        // actions.
        keyClear();
        if(app_isActive)
        {
            return;
        }
        app_isActive = true;
        // When pause is suspended the sound is left alone; otherwise it is stopped and stays
        // suspended until the next key press clears the flag.
        if(!app_isPauseSuspended)
        {
            sound.stop();
            app_isSoundSuspendedAfterPause = true;
        }
    }

    /**
     * Verifica se esta no modo de dupla pixel
     * @return control_isDoublePixel
     */
    public static boolean isDoublePixel()
    {
        return control_isDoublePixel;
    }

    /**
     * Fator de escala do pixel (sempre 1)
     * @return
     */
    public static int twiceOnDoublePix()
    {
        return 1;
    }

    /**
     * Verifica a config para habilitar o modo soft1/soft2 zerados
     * @return 
     */
    public static boolean isSoftsClear() {
        return control_isSoftsClear;
    }

    /**
     * Chama o garbage collector
     */
    public static void gc()
    {
        System.gc();
    }

    /**
     * Faz as threads dormirem
     * @param milliseconds
     */
    public static void sleep(int milliseconds)
    {
        try
        {
            Thread.sleep(milliseconds);
        }
        catch(Exception exception) { }
    }

    /**
     * Faz dormir ate o proximo frame
     * @param time
     */
    public static void sleepTo(int time)
    {
        // Sleeps for what is left of the target time. For example, a target of 33 with a last
        // frame of 20 sleeps 13 ms, and a last frame of 33 or more does not sleep.
        if(time_LastFrame < time)
        {
            try
            {
                int dif = (time - time_LastFrame);
                sleep(dif);
            }
            catch(Exception exception){}
        }
    }

    /**
     * Retorna a canvas corrente
     * @return
     */
    public static Canvas getCanvas()
    {
        return canvas;
    }

    /**
     * Retorna a midlet corrente
     * @return
     */
    public static MIDlet getMidlet()
    {
        return midlet;
    }

    /**
     * Habilita o full screen
     */
    public static void setFullScreen()
    {
        // Depends on instance already being set; called from the constructor after that
        // assignment.
        instance.setFullScreenMode(true);
    }

    /**
     * Repinta o buffer e a tela
     */
    public static void repaintScreen()
    {
        // Paints synchronously: serviceRepaints blocks until the pending paint, and so app.paint,
        // has finished.
        repaintDoubleBuffer();
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Repintura do buffer duplo (sem efeito)
     */
    private static void repaintDoubleBuffer()
    {
    }

    /**
     * Estabelece o link de requisicao de plataforma
     * @param url
     */
    public static void setLinkRequest(String url)
    {
        linkRequest = url;
    }

    /**
     * Retorna o link de requisicao de plataforma
     * @return
     */
    public static String getLinkRequest()
    {
        return linkRequest;
    }

    /**
     * Registro de erro (sem efeito)
     * @param className
     * @param msg
     */
    public static void err(String className, String msg)
    {
    }

    /**
     * Registro de erro com Exception (sem efeito)
     * @param className
     * @param msg
     * @param ex
     */
    public static void err(String className, String msg, Exception ex)
    {
    }

    /**
     * Registro de mensagem (sem efeito)
     * @param className
     * @param msg
     */
    public static void out(String className, String msg)
    {
    }

    /**
     * Registro de mensagem com Exception (sem efeito)
     * @param className
     * @param msg
     * @param ex
     */
    public static void out(String className, String msg, Exception ex)
    {
    }

    public static int getAction()
    {
        return action;
    }

    public static void setAction(int act)
    {
        action = act;
    }

    /**
     * True only when every bit of act is held. With action 17, which is UP plus FIRE,
     * getAction(17) is true but getAction(5), UP plus LEFT, is false because 17 & 5 is 1.
     */
    public static boolean getAction(int act)
    {
        return (action & act) == act;
    }

    /**
     * Faz a conversao e retorna a acao do teclado
     * @param keyCode
     * @return
     */
    public static int getActionKey(int keyCode)
    {
        // Runs on every conversion, so both key presses and releases give the application a chance
        // to restart music after a pause.
        if(app != null)
        {
            app.musicResumeAfterPause();
        }

        // Codes are compared by absolute value, so a code and its negation match the same slot.
        // Soft keys are tested first, so with the defaults code 6 becomes SOFT1 even though DOWN
        // also holds 6.
        if(Math.abs(keyCode) == Math.abs(keyCodes[K_SOFT1]))
        {
            return C.ACTION_SOFT1;
        }
        else if(Math.abs(keyCode) == Math.abs(keyCodes[K_SOFT2]))
        {
            return C.ACTION_SOFT2;
        }

        // In numeric mode, digits 5, 2, 8, 4 and 6 also act as fire and directions. The literals
        // 53, 50, 56, 52 and 54 are the character codes of those digits, the same values the
        // default table stores in their slots.
        if(control_isKeyNumericAction)
        {
            if (Math.abs(keyCode) == Math.abs(keyCodes[K_FIRE]) ||
				Math.abs(keyCode) == Math.abs(keyCodes[K_5]) ||
	                keyCode == 53)
            {
                return C.ACTION_FIRE;
            }
            else if (Math.abs(keyCode) == Math.abs(keyCodes[K_UP]) ||
	                Math.abs(keyCode) == Math.abs(keyCodes[K_2]) ||
	                keyCode == 50)
            {
                return C.ACTION_UP;
            }
            else if (Math.abs(keyCode) == Math.abs(keyCodes[K_DOWN]) ||
	                Math.abs(keyCode) == Math.abs(keyCodes[K_8]) ||
	                keyCode == 56)
            {
                return C.ACTION_DOWN;
            }
            else if (Math.abs(keyCode) == Math.abs(keyCodes[K_LEFT]) ||
	                Math.abs(keyCode) == Math.abs(keyCodes[K_4]) ||
	                keyCode == 52)
            {
                return C.ACTION_LEFT;
            }
            else if (Math.abs(keyCode) == Math.abs(keyCodes[K_RIGHT]) ||
	                Math.abs(keyCode) == Math.abs(keyCodes[K_6]) ||
	                keyCode == 54)
            {
                return C.ACTION_RIGHT;
            }
            else if (control_isKeyNumericBias)
            {
                //jogam no teclado 123, 465, ... (falta implementar)
            }

        }
        else
        {
            // Without numeric mode only the configured navigation codes give fire and directions.
            if(Math.abs(keyCode) == Math.abs(keyCodes[K_FIRE]))
            {
                return C.ACTION_FIRE;
            }
            else if(Math.abs(keyCode) == Math.abs(keyCodes[K_UP]))
            {
                return C.ACTION_UP;
            }
            else if(Math.abs(keyCode) == Math.abs(keyCodes[K_DOWN]))
            {
                return C.ACTION_DOWN;
            }
            else if(Math.abs(keyCode) == Math.abs(keyCodes[K_LEFT]))
            {
                return C.ACTION_LEFT;
            }
            else if(Math.abs(keyCode) == Math.abs(keyCodes[K_RIGHT]))
            {
                return C.ACTION_RIGHT;
            }
        }

        // Reached when no soft, fire or direction code matched. 42, 48 and 35 are the character
        // codes of '*', '0' and '#', which match even if the table was changed.
        if(Math.abs(keyCode) == Math.abs(keyCodes[K_STAR]) || keyCode == 42)
        {
            return ACTION_STAR;
        }
        else if((Math.abs(keyCode) == Math.abs(keyCodes[K_0])) || 48 == keyCode )
        {
            return ACTION_0;
        }
        else if(Math.abs(keyCode) == Math.abs(keyCodes[K_POUND]) ||
                    35 == keyCode )
        {
            return ACTION_POUND;
        }
        else if(Math.abs(keyCode) == Math.abs(keyCodes[K_CANCEL]))
        {
            return ACTION_CANCEL;
        }
        else if(Math.abs(keyCode) == Math.abs(keyCodes[K_BACK]))
        {
            return ACTION_BACK;
        }

        // Unmatched codes give no action, so pressing or releasing them leaves the bitmask
        // unchanged.
        return C.ACTION_NONE;
    }

    public static int getKey(int key)
    {
        return keyCodes[key];
    }

    /**
     * Redefinicao do metodo de pressionar da classe canvas
     * @param keyCode
     */
    public void keyPressed(int keyCode)
    {
        C.keyCodeLastPressed = keyCode;
        action_LastPressed = getActionKey(keyCode);
        // OR keeps other held keys, so pressing UP then FIRE leaves action at 17.
        action |= action_LastPressed;
        
        isKeyChanged = true;
        if(app_isSoundSuspendedAfterPause)
        {
            app_isSoundSuspendedAfterPause = false;
        }
    }

    /**
     * Redefinicao do metodo de soltar a tecla da classe canvas
     * @param keyCode
     */
    public void keyReleased(int keyCode)
    {
        C.keyCodeLastReleased = keyCode;
        action_LastReleased = getActionKey(keyCode);
        // Clears only the bits of the action this code maps to, so other held keys stay set.
        action &= ~action_LastReleased;
        isKeyChanged = true;
    }

    /**
     * Zera a variavel de acao
     */
    public static void keyClear()
    {
        // Uses the table's NONE slot, 0 by default, so keyCodes must already be filled before any
        // clear.
        keyCodeLastPressed = keyCodeLastReleased = keyCodes[K_NONE];
        action_LastReleased = action_LastPressed = action = ACTION_NONE;
        isKeyChanged = true;
    }

    public static int getLastKeyPressed()
    {
        return keyCodeLastPressed;
    }

    public static int getLastkeyReleased()
    {
        return keyCodeLastReleased;
    }

    private static void keyInitDefault()
    {
        // Entry order must follow the K_ indexes. The digit, '#' and '*' entries hold their
        // character codes, and SOFT1 shares the value 6 with DOWN.
        keyCodes = new int[] {
            0, // NONE
            2, // LEFT
            5, // RIGHT
            1, // UP
            6, // DOWN
            8, // FIRE
            '1',
            '2',
            '3',
            '4',
            '5',
            '6',
            '7',
            '8',
            '9',
            '0',
            6, // SOFT1
            7, // SOFT2
            '#',
            '*',
            0, // KEY_BACK
            -8 // KEY_CANCEL
        };
    }

    public static boolean isKeyChanged()
    {
        return isKeyChanged;
    }

    /**
     * Le o arquivo de configuracao de teclas e sobrescreve os codigos padrao
     */
    private static void keyInit(MIDlet midlet, String fileText)
    {
        Vector tokens = new Vector();
        int iter = 0;
        // i starts at 0 and is the scan position in the loaded text.
        int i=iter^iter;
        String aux = "";
        String configFile = "";
        // The resource is opened relative to the MIDlet's class, so CONFIG_FILE_NAME must be
        // packaged beside it.
        DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream(fileText));
        try
        {
            while(true)
            {
                // Each byte becomes one char, so the file is read as single-byte text until
                // EOFException ends the loop.
                configFile += (char)stream.readByte();
            }
        }
        catch(EOFException eof) {}
        catch(Exception e)
        {
            // Any failure other than end of file keeps the defaults and skips parsing.
            return;
        }
        finally
        {
            if(stream != null)
            {
                try
                {
                    stream.close();
                    stream = null;
                }
                catch (Exception e)
                {
                    return;
                }
            }
        }

        // separa o arquivo em tokens por espaco ou quebra de linha
        while(i < configFile.length())
        {
            // Carriage returns are dropped, so CRLF and LF files give the same tokens.
            if(configFile.charAt(i) == '\r')
            {
                i++;
            }
            else if(configFile.charAt(i) == '\n' || configFile.charAt(i) == ' ' )
            {
                // Runs of separators give no empty tokens. For example, "n n\r\nc  7" yields "n",
                // "n", "c" and "7".
                if(aux.length() > 0)
                {
                    tokens.addElement(aux);
                }
                aux = new String();
                i++;
            }
            else
            {
                aux += configFile.charAt(i);
                i++;
            }
        }
        if(aux.length()>0)
        {
            tokens.addElement(aux);
        }

        // j starts at 0 (a value XOR itself), so tokens are taken from the first one on.
        int j = i ^ i;
        try
        {
            // A token starting with 'n' gives SOFT1 the '*' code; otherwise the token must be a
            // decimal integer.
            if(((String)tokens.elementAt(j)).charAt(0) == 'n')
            {
                keyCodes[K_SOFT1] = '*';
            }
            else
            {
                keyCodes[K_SOFT1] = Integer.parseInt((String) tokens.elementAt(j));
            }
            // Remaining tokens are read in the fixed order SOFT2, LEFT, RIGHT, UP, DOWN, FIRE. Too
            // few tokens or a non-numeric one throws, the catch below stops parsing, and slots not
            // reached keep their defaults. With three tokens only SOFT1, SOFT2 and LEFT change.
            j++;

            if(((String)tokens.elementAt(j)).charAt(0) == 'n')
            {
                keyCodes[K_SOFT2] = '#';
            }
            else
            {
                keyCodes[K_SOFT2] = Integer.parseInt((String)tokens.elementAt(j));
            }
            j++;

            // A token starting with 'c' puts back the same value keyInitDefault gives that
            // direction or fire slot.
            if(((String)tokens.elementAt(j)).charAt(0) == 'c')
            {
                keyCodes[K_LEFT] = 2;
            }
            else
            {
                keyCodes[K_LEFT] = Integer.parseInt((String)tokens.elementAt(j));
            }
            j++;

            if(((String)tokens.elementAt(j)).charAt(0) == 'c')
            {
                keyCodes[K_RIGHT] = 5;
            }
            else
            {
                keyCodes[K_RIGHT] = Integer.parseInt((String)tokens.elementAt(j));
            }
            j++;

            if(((String)tokens.elementAt(j)).charAt(0) == 'c')
            {
                keyCodes[K_UP] = 1;
            }
            else
            {
                keyCodes[K_UP] = Integer.parseInt((String)tokens.elementAt(j));
            }
            j++;

            if(((String)tokens.elementAt(j)).charAt(0) == 'c')
            {
                keyCodes[K_DOWN] = 6;
            }
            else
            {
                keyCodes[K_DOWN] = Integer.parseInt((String)tokens.elementAt(j));
            }
            j++;

            if(((String)tokens.elementAt(j)).charAt(0) == 'c')
            {
                keyCodes[K_FIRE] = 8;
            }
            else
            {
                keyCodes[K_FIRE] = Integer.parseInt((String)tokens.elementAt(j));
            }
            j++;

            // BACK and CANCEL are optional eighth and ninth tokens; they are read only if present
            // and have no letter shortcut.
            if(tokens.size()>j)
            {
                keyCodes[K_BACK] = Integer.parseInt((String) tokens.elementAt(j));
                j++;
            }

            if(tokens.size() > j)
            {
                keyCodes[K_CANCEL] = Integer.parseInt((String) tokens.elementAt(j));
                j++;
            }
        }
        catch(Exception e) {}
    }

    /**
     * Executa a vibracao do celular com o tempo padrao
     */
    public static void vibrate()
    {
        vibrate(VIBRA_DEFAULT_TIME_MS);
    }

    /**
     * Ativa/desativa a vibracao pelo comando do usuario
     * @param state
     */
    public static void vibraToggle(boolean state)
    {
        vibra_IsEnabled = state;
    }

    /**
     * Retorna o estado em que se encontra o botao de vibra, para que o usuario
     * tenha noção e use a opção como ligado ou desligado.
     * @return
     */
    public static boolean getVibraState()
    {
        return vibra_IsEnabled;
    }

    /**
     * Verifica se o aparelho e compativel com a vibracao
     * @return
     */
    public static boolean getVibraAvailability()
    {
        return VIBRA_IS_AVAILABLE;
    }

    /**
     * Executa a vibracao durante o tempo fornecido
     * @param time_ms
     */
    public static void vibrate(int time_ms)
    {
        // The user setting is checked first; when vibration is off nothing reaches the display.
        if(!vibra_IsEnabled)
        {
            return;
        }

        // Exceptions from the device, or a display not yet set by launch, are swallowed, so
        // vibration failures never reach callers.
        try {
            display.vibrate(time_ms);
        } catch(Exception ex) { }
    }

    public static void rmsSave(String recordName, ByteArrayOutputStream dos) 
    {
        recordStore = null;
        try
        {
            // Store names are prefixed with the MIDlet-Name property, so the MIDlet must already
            // be set. The store is created if absent.
            recordStore = RecordStore.openRecordStore(getApplicationName() + recordName, true);
            if (recordStore.getNumRecords() > 0) {
                // Removes the record with the highest issued ID before adding, so when each save
                // adds one record the store holds only the latest save.
                recordStore.deleteRecord(recordStore.getNextRecordID() - 1);
            }

            byte[] buf = dos.toByteArray();
            // Any failure while opening, deleting or adding is ignored, and the store is still
            // closed by the finally block.
            recordStore.addRecord(buf, 0, buf.length);
        } catch(Exception e) {
        }
        finally
        {
            if(recordStore != null)
            {
                try
                {
                    recordStore.closeRecordStore();
                }
                catch (Exception ex) { }
            }
        }
    }

    public static DataInputStream rmsLoad(String recordStorename)
    {
        try
        {
            DataInputStream recordData = null;
            // Loading opens the store and leaves it open in the shared field when data is
            // returned; callers close it with rmsClose after reading.
            recordStore = RecordStore.openRecordStore(getApplicationName() + recordStorename, true);
            recordData = null;
            if (recordStore != null && recordStore.getNumRecords() > 0)
            {
                // Reads the record with the highest issued ID, the one rmsSave adds last.
                byte[]recordBuffer = recordStore.getRecord(recordStore.getNextRecordID() - 1);
                ByteArrayInputStream byteinput = new ByteArrayInputStream(recordBuffer);
                recordData = new DataInputStream(byteinput);
            }else{
                // An empty store is closed right away and null is returned, the same result as any
                // exception.
                recordStore.closeRecordStore();
                return null;
            }
            return recordData;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static void rmsClose()
    {
        try
        {
            if (recordStore != null)
            {
                // Exceptions are ignored, including a close of a store that rmsSave has already
                // closed.
                recordStore.closeRecordStore();
            }
        }
        catch(Exception e) {}
    }

    public static void rmsDelete(String recordStorename)
    {
        try
        {
            // Uses the same MIDlet-Name prefix as save and load; a missing store throws and is
            // ignored.
            RecordStore.deleteRecordStore(getApplicationName() + recordStorename);
        }
        catch(Exception e) {}
    }

    /**
     * Retorna a largura da tela
     * @return
     */
    public static int getScreenWidth()
    {
        return 240;
    }

    /**
     * Retorna a altura da tela
     * @return
     */
    public static int getScreenHeight()
    {
        return 320;
    }

    /**
     * Retorna o nome da aplicacao
     * @return
     */
    public static String getApplicationName()
    {
        // Needs the MIDlet stored by the constructor; the result prefixes every record store name
        // used here.
        return midlet.getAppProperty("MIDlet-Name");
    }

    /**
     * Retorna a versao da aplicacao
     * @return
     */
    public static String getApplicationVersion()
    {
        return midlet.getAppProperty("MIDlet-Version");
    }

    /**
     * Retorna o nome da build
     * @return
     */
    public static String getBuildName()
    {
        return "nokia_n71";
    }

    /**
     * Runs the frame loop on its own thread, which launch starts, and ends the MIDlet when the
     * loop stops.
     */
    private static class MainThread extends Thread
    {
        private final C owner;

        private MainThread(C owner)
        {
            this.owner = owner;
        }

        public void run()
        {
            app_isRunning       = true;
            // The Application is created on this thread, so paint skips drawing until this
            // assignment is done.
            app      = Application.getSingleton(midlet);
            app_isActive        = true;
            time_LastFrame      = 0;
            time_Elapsed  = System.currentTimeMillis();

            // Runs until other code sets app_isRunning to false. Each pass first handles
            // visibility, then either runs one frame or idles.
            while(app_isRunning)
            {
                // While hidden, pause is called every pass but acts only the first time, because
                // it checks app_isActive.
                if(!this.owner.isShown())
                {
                    pause();
                }
                else
                {
                    if(app_enablePauseWhenReady)
                    {
                        pauseEnable();
                    }

                    if(app_isFirstPassAfterResume)
                    {
                        app_isFirstPassAfterResume = false;
                        C.resume();
                    }
                }

                if(app_isActive)
                {
                    try
                    {
                        // Inside this Thread subclass the inherited Thread.sleep shadows C.sleep,
                        // which is why InterruptedException can be caught here. The 20 ms is part
                        // of every measured frame time.
                        sleep(20);
                    }
                    catch (InterruptedException ie) {}

                    if (control_isAutoPause)
                    {
                        if (!app_isAutoPauseSuspended)
                        {
                            // Pauses when the previous frame took over 2000 ms. auto pause is off
                            // after configInit, so by default this branch never runs.
                            if (time_LastFrame > CONFIG_AUTO_PAUSE_AFTER_TIME_MS && !app_isAutoPauseSuspended)
                            {
                                pause();
                            }
                        }
                        else
                        {
                            // A suspension lasts only one frame: it is consumed here and auto
                            // pause applies again on the next pass.
                            app_isAutoPauseSuspended = false;
                        }
                    }

                    // The first update gets 0, then the measured length of the previous frame in
                    // milliseconds.
                    app.update(time_LastFrame);


                    if(isKeyChanged)
                    {
                        // Reset after update, so key events during this frame's paint count toward
                        // the next frame.
                        isKeyChanged = false;
                    }

                    
		if (control_isSoftsClear) {
			// When enabled, soft key actions last only one frame even while the key is held.
			action &= ~(ACTION_SOFT1 | ACTION_SOFT2);
		}

                    repaintDoubleBuffer();
                    this.owner.repaint();
				
                    this.owner.serviceRepaints();

                    long newTime = System.currentTimeMillis();
                    // Measured after painting, so a frame whose update and paint take 13 ms plus
                    // the 20 ms sleep gives a time_LastFrame of about 33.
                    time_LastFrame = (int) (newTime - time_Elapsed);
                    time_Elapsed = newTime;
                }
				else
				{
					try
			        {
			        	// While paused the loop polls every 500 ms without updating or painting.
			        	sleep(500);
			        }
			        catch (InterruptedException ie)
			        {
			        }
				}
            }

	    // A stored link is opened through the platform before exit, and any failure is ignored so
	    // that shutdown still happens.
	    if (getLinkRequest() != null) {
		try {
			midlet.platformRequest(getLinkRequest());
		}catch (Exception exception) { }
	    }
            midlet.notifyDestroyed();
        }
    }
}
