/*
 * Starts the emulator and checks, by class and field names, that the canvas becomes current and
 * that its main thread starts running with an Application.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Job 1 begins here: the MIDlet starts its canvas, whose main thread runs the Application. */
public class StartTest
{
    @Test
    public void midletShowsTheCanvasAndRunsTheApplication() throws Exception
    {
        final Emulator emu = Emulator.start();
        Emulator.waitFor("the canvas to be current", 10000, () -> emu.current() != null);
        assertEquals("TorbeRix.C", emu.current().getClass().getName());
        // Boolean.TRUE.equals treats a null flag as not yet running, so the wait keeps polling
        // instead of failing.
        Emulator.waitFor("the main thread", 10000, () -> Boolean.TRUE.equals(emu.get("TorbeRix.C", "app_isRunning")));
        Object app = emu.get("TorbeRix.C", "app");
        assertNotNull(app);
        assertEquals("DorriZo.Application", app.getClass().getName());
        emu.stop();
    }
}
