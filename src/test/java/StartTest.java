import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Started as its users start it, with no /_bb shipped, the MIDlet ends at the splash. */
public class StartTest {
    @Test
    public void startEndsAtTheSplash() throws Exception {
        GameHarness.launch();
        Thread.sleep(3000);
        assertEquals(0, GameHarness.get(TankCanvas.class, "activationCount"));
        assertNull("the game's canvas never starts", GameCanvas.canvas);
        assertNull(MainMIDlet.instance);
    }
}
