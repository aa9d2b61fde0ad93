import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Test harness: runs the MIDlet in MicroEmulator inside the test JVM, the way
 * org.microemu.app.Headless does. Each start loads the emulator and the game in a class loader of
 * its own, so a restart begins with fresh statics; the record stores are carried over by value.
 */
public final class Emulator
{
    public static final int SOFT1 = -6, SOFT2 = -7, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5;

    /** The resources the program opened, in order. */
    public final List<String> resourcesOpened = java.util.Collections.synchronizedList(new ArrayList<String>());

    private final ClassLoader loader;
    private final Object manager;
    private final Object displayComponent;

    private Emulator(Map<String, List<byte[]>> records) throws Exception
    {
        List<URL> urls = new ArrayList<URL>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
        {
            if (entry.contains("microemu") || entry.endsWith("classes") && !entry.endsWith("test-classes"))
            {
                urls.add(new File(entry).toURI().toURL());
            }
        }
        loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())
        {
            public java.io.InputStream getResourceAsStream(String name)
            {
                resourcesOpened.add(name);
                return super.getResourceAsStream(name);
            }
        };
        displayComponent = newInstance("org.microemu.app.ui.noui.NoUiDisplayComponent");
        final Object inputMethod = newInstance("org.microemu.device.j2se.J2SEInputMethod");
        final Object fontManager = newInstance("org.microemu.device.j2se.J2SEFontManager");
        final Class<?> contextType = cls("org.microemu.EmulatorContext");
        final Object[] deviceDisplay = new Object[1];
        InvocationHandler handler = new InvocationHandler()
        {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
            {
                String name = method.getName();
                if (name.equals("getDisplayComponent")) return displayComponent;
                if (name.equals("getDeviceInputMethod")) return inputMethod;
                if (name.equals("getDeviceDisplay")) return deviceDisplay[0];
                if (name.equals("getDeviceFontManager")) return fontManager;
                if (name.equals("getResourceAsStream"))
                {
                    return call("org.microemu.MIDletBridge", "getCurrentMIDlet").getClass().getResourceAsStream((String) args[0]);
                }
                if (name.equals("platformRequest")) return Boolean.FALSE;
                return method.invoke(this, args);
            }
        };
        Object context = Proxy.newProxyInstance(loader, new Class<?>[] { contextType }, handler);
        deviceDisplay[0] = cls("org.microemu.device.j2se.J2SEDeviceDisplay").getConstructor(contextType).newInstance(context);
        Object common = cls("org.microemu.app.Common").getConstructor(contextType).newInstance(context);
        manager = newInstance("org.microemu.util.MemoryRecordStoreManager");
        invoke(common, "setRecordStoreManager", manager);
        List<String> args = new ArrayList<String>();
        for (String a : new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320", "Midlet", "--propertiesjad", "Midlet.jad" }) args.add(a);
        Class<?> entryType = cls("org.microemu.app.util.DeviceEntry");
        Object device = entryType.getConstructor(String.class, String.class, String.class, boolean.class, boolean.class)
            .newInstance("Default device", null, "org/microemu/device/default/device.xml", true, false);
        common.getClass().getMethod("initParams", List.class, entryType, Class.class)
            .invoke(common, args, device, cls("org.microemu.device.j2se.J2SEDevice"));
        for (Map.Entry<String, List<byte[]>> store : records.entrySet())
        {
            Object rs = invoke(manager, "openRecordStore", store.getKey(), Boolean.TRUE);
            for (byte[] r : store.getValue()) invoke(rs, "addRecord", r, 0, r.length);
            invoke(rs, "closeRecordStore");
        }
        invoke(common, "initMIDlet", Boolean.TRUE);
    }

    /** Starts the MIDlet with an empty record store. */
    public static Emulator start() throws Exception
    {
        return start(new LinkedHashMap<String, List<byte[]>>());
    }

    /** Starts the MIDlet with the given record stores, as a phone that keeps them between runs. */
    public static Emulator start(Map<String, List<byte[]>> records) throws Exception
    {
        return new Emulator(records);
    }

    public Class<?> cls(String name) throws ClassNotFoundException
    {
        return Class.forName(name, true, loader);
    }

    private Object newInstance(String name) throws Exception
    {
        return cls(name).getConstructor().newInstance();
    }

    private static Method method(Class<?> c, String name, int argc)
    {
        for (Class<?> k = c; k != null; k = k.getSuperclass())
        {
            for (Method m : k.getDeclaredMethods())
            {
                if (m.getName().equals(name) && m.getParameterTypes().length == argc)
                {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        for (Class<?> i : c.getInterfaces())
        {
            Method m = method(i, name, argc);
            if (m != null) return m;
        }
        return null;
    }

    /** Calls an instance method by name and argument count. */
    public static Object invoke(Object target, String name, Object... args) throws Exception
    {
        return method(target.getClass(), name, args.length).invoke(target, args);
    }

    /** Calls a static method of a game or emulator class. */
    public Object call(String className, String name, Object... args) throws Exception
    {
        return method(cls(className), name, args.length).invoke(null, args);
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException
    {
        for (Class<?> k = c; k != null; k = k.getSuperclass())
        {
            try
            {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e)
            {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Reads a static field of a game class. */
    public Object get(String className, String name) throws Exception
    {
        return field(cls(className), name).get(null);
    }

    /** Reads a field of an object of the game. */
    public static Object read(Object target, String name) throws Exception
    {
        return field(target.getClass(), name).get(target);
    }

    public int getInt(String className, String name) throws Exception
    {
        return ((Number) get(className, name)).intValue();
    }

    /** The running DorriZo.Application. */
    public Object app() throws Exception
    {
        return get("TorbeRix.C", "app");
    }

    public Object menu() throws Exception
    {
        return read(app(), "menu");
    }

    public int page() throws Exception
    {
        return ((Integer) invoke(menu(), "getCurrentPageId")).intValue();
    }

    /** Waits until the menu shows the page: in the menu state, or over the paused game for page 9. */
    public void waitForPage(final int page) throws Exception
    {
        waitFor("menu page " + page, 15000, () -> page() == page && (page == 9
            ? Boolean.TRUE.equals(read(app(), "appIsPaused")) : getInt("DorriZo.Application", "appState") == 3));
    }

    /** A first start: the first language, music on, then the main menu. */
    public static Emulator startToMainMenu() throws Exception
    {
        Emulator emu = start();
        emu.waitForPage(6);
        emu.pressUntil(FIRE, "menu page 8", () -> emu.page() == 8);
        emu.pressUntil(FIRE, "menu page 1", () -> emu.page() == 1);
        emu.waitForPage(1);
        return emu;
    }

    /** Presses the key until its effect is seen, at most three times: a press can go unseen. */
    public void pressUntil(int key, String what, Check check) throws Exception
    {
        for (int i = 0; i < 3; i++)
        {
            press(key);
            try
            {
                waitFor(what, 3000, check);
                return;
            }
            catch (AssertionError notYet)
            {
            }
        }
        waitFor(what, 1, check);
    }

    /** The game's state, a static of Game.Mafia. */
    public int game(String field) throws Exception
    {
        return getInt("Game.Mafia", field);
    }

    /** At a level's intro: FIRE, the loading stages up to 52, FIRE, until the player walks. */
    public void playFromIntro() throws Exception
    {
        waitFor("the level intro", 15000, () -> game("gameState") == 0 && game("introState") == 1);
        press(FIRE);
        waitFor("the loading to wait at stage 52", 30000, () -> game("gameState") == 1 && game("levelLoadingStage") == 52);
        press(FIRE);
        waitFor("walking", 10000, () -> game("inGameState") == 1);
    }

    /** From the main menu with New game selected: New game, into play on level 0. */
    public void newGame() throws Exception
    {
        press(FIRE);
        playFromIntro();
    }

    /** The MIDlet's display access, or null once the MIDlet has ended. */
    public Object display() throws Exception
    {
        Object access = call("org.microemu.MIDletBridge", "getMIDletAccess");
        return access == null ? null : invoke(access, "getDisplayAccess");
    }

    public Object current() throws Exception
    {
        Object display = display();
        return display == null ? null : invoke(display, "getCurrent");
    }

    /** A condition that may throw; an exception counts as not yet. */
    public interface Check
    {
        boolean test() throws Exception;
    }

    /** Waits until the condition holds; fails the test after the timeout. */
    public static void waitFor(String what, long timeoutMs, Check check) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true)
        {
            try
            {
                if (check.test()) return;
            }
            catch (Exception e)
            {
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** Sends a key event on the emulator's event thread, as the device does. */
    private void key(final String event, final int code) throws Exception
    {
        final Object displayAccess = display();
        if (displayAccess == null) return; // the MIDlet has ended: the key goes nowhere
        final Exception[] failure = new Exception[1];
        final Object lock = new Object();
        final boolean[] done = new boolean[1];
        Runnable r = () -> {
            try
            {
                invoke(displayAccess, event, code);
            }
            catch (Exception e)
            {
                failure[0] = e;
            }
            synchronized (lock)
            {
                done[0] = true;
                lock.notifyAll();
            }
        };
        invoke(invoke(displayAccess, "getDisplay"), "callSerially", r);
        synchronized (lock)
        {
            long end = System.currentTimeMillis() + 5000;
            while (!done[0] && System.currentTimeMillis() < end) lock.wait(100);
        }
        if (failure[0] != null) throw failure[0];
    }

    public void keyDown(int code) throws Exception
    {
        key("keyPressed", code);
    }

    public void keyUp(int code) throws Exception
    {
        key("keyReleased", code);
    }

    /** Presses and releases a key, holding it for a few frames of the game loop. */
    public void press(int code) throws Exception
    {
        keyDown(code);
        Thread.sleep(120);
        keyUp(code);
        Thread.sleep(120);
    }

    /** Holds a key down for the given time. */
    public void hold(int code, long ms) throws Exception
    {
        keyDown(code);
        Thread.sleep(ms);
        keyUp(code);
        Thread.sleep(60);
    }

    /** The last frame the emulator drew. */
    public BufferedImage screen() throws Exception
    {
        Object image = invoke(displayComponent, "getDisplayImage");
        java.awt.Image awt = (java.awt.Image) invoke(image, "getImage");
        BufferedImage copy = new BufferedImage(awt.getWidth(null), awt.getHeight(null), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(awt, 0, 0, null);
        return copy;
    }

    /** Every record store with its records, by the name the program gave it. */
    public Map<String, List<byte[]>> records() throws Exception
    {
        Map<String, List<byte[]>> all = new LinkedHashMap<String, List<byte[]>>();
        String[] names = (String[]) invoke(manager, "listRecordStores");
        for (String name : names == null ? new String[0] : names)
        {
            Object rs = invoke(manager, "openRecordStore", name, Boolean.FALSE);
            List<byte[]> list = new ArrayList<byte[]>();
            int next = ((Integer) invoke(rs, "getNextRecordID")).intValue();
            for (int id = 1; id < next; id++)
            {
                try
                {
                    list.add((byte[]) invoke(rs, "getRecord", id));
                }
                catch (java.lang.reflect.InvocationTargetException deleted)
                {
                }
            }
            invoke(rs, "closeRecordStore");
            all.put(name, list);
        }
        return all;
    }

    /** Ends the MIDlet's main loop, as destroyApp does, and lets it stop. */
    public void stop() throws Exception
    {
        Object midlet = call("org.microemu.MIDletBridge", "getCurrentMIDlet");
        if (midlet != null) invoke(midlet, "destroyApp", Boolean.TRUE);
        Thread.sleep(300);
    }
}
