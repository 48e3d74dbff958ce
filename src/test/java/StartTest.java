import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Starting NC_MIDlet in the emulator: logo, copyright text, then loading, driven by keys. */
public class StartTest {
    @Test
    public void startShowsLogoThenCopyrightThenLoading() throws Exception {
        Emulator.start();
        assertTrue(Emulator.waitFor(5000, () -> Emulator.screen() == 16));
        assertEquals(0, Emulator.get("GameCanvas", "subIndex"));
        assertTrue(Emulator.waitFor(2000, () -> (Integer) Emulator.get("GameCanvas", "stateTime") > 3));
        // 5 reaches the game through keyPressed, mapKey and updateKeys: the logo gives way
        Emulator.key(53);
        assertTrue(Emulator.waitFor(2000, () -> (Integer) Emulator.get("GameCanvas", "subIndex") == 1));
        assertEquals(16, Emulator.screen());
        Emulator.key(-7);
        assertTrue(Emulator.waitFor(3000, () -> Emulator.screen() == 13 || Emulator.screen() == 0));
    }
}
