/*
 * Checks the title and the main menu screens by keys and touches, all from a single launch. JUnit
 * runs the tests in name order, so the y test and then the z test run last, and z ends the MIDlet
 * after every other test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title and the main menu's screens, by keys and by touch, from MainMIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * begin leaves the canvas on the loading screen (state 3) with a tip in TextRenderer. Key 5
     * opens the menu canvas behind the splash, and a touch at the centre removes the splash.
     */
    @Test
    public void a_titleLoadsThroughLoadingScreen() throws Exception {
        GameHarness.begin();
        assertEquals(3, GameCanvas.getState());
        assertNotNull("a tip on the loading screen", TextRenderer.lines);
        GameHarness.paint();
        GameHarness.press(53);
        assertEquals(1, GameCanvas.getState());
        assertEquals(-1, MainMenu.state[0]);
        assertTrue(MainMenu.splashActive);
        GameHarness.paint();
        GameHarness.touch(120, 160);
        assertFalse(MainMenu.splashActive);
        GameHarness.paint();
    }

    /**
     * Two steps down, one by -2 and one by key 8, reach entry 2 with edgeState 0. The touch at
     * (120, 220) picks entry 1 and sets edgeState 1.
     */
    @Test
    public void b_menuMovesByKeysAndTouch() throws Exception {
        GameHarness.toMenu();
        GameHarness.press(-2);
        GameHarness.press(56);
        assertEquals(2, MainMenu.menu.selectedIndex);
        assertEquals(0, MainMenu.menu.edgeState);
        GameHarness.touch(120, 220);
        assertEquals(1, MainMenu.menu.selectedIndex);
        assertEquals(1, MainMenu.menu.edgeState);
        GameHarness.press(-1);
        GameHarness.press(-1);
        assertEquals("the list stops at its first entry", 0, MainMenu.menu.selectedIndex);
        GameHarness.paint();
    }

    /**
     * -4 and key 4 move the volume one step each way. The touches turn sound off, then pick the
     * fifth bar, which turns sound back on. Seven more steps right show that 5 is the top volume.
     */
    @Test
    public void c_settingsChangeSoundAndVolume() throws Exception {
        GameHarness.toMenu();
        GameHarness.choose(4);
        assertEquals(4, MainMenu.state[0]);
        int volume = Sound.volume;
        GameHarness.press(-4);
        assertEquals(volume + 1, Sound.volume);
        GameHarness.press(52);
        assertEquals(volume, Sound.volume);
        GameHarness.touch(140, 100);
        assertFalse("sound off", Sound.soundOn);
        GameHarness.touch(150, 160);
        assertEquals("the fifth bar", 5, Sound.volume);
        assertTrue(Sound.soundOn);
        for (int i = 0; i < 7; i++) {
            GameHarness.press(-4);
        }
        assertEquals(5, Sound.volume);
        GameHarness.paint();
        GameHarness.press(-22);
        assertEquals(-1, MainMenu.state[0]);
    }

    /**
     * The help text runs past one screen. A touch low on the text scrolls down one line and -1
     * scrolls back; a touch in the bottom right corner closes the help. Entry 6 shows text that #
     * closes.
     */
    @Test
    public void d_helpScrollsAndAboutShows() throws Exception {
        GameHarness.toMenu();
        GameHarness.choose(5);
        assertEquals(5, MainMenu.state[0]);
        GameHarness.paint();
        int below = TextRenderer.pending;
        assertTrue("help runs past one screen", below > 0);
        GameHarness.touch(100, 250);
        assertEquals(below - 1, TextRenderer.pending);
        GameHarness.press(-1);
        assertEquals(below, TextRenderer.pending);
        GameHarness.touch(220, 310);
        assertEquals(-1, MainMenu.state[0]);
        GameHarness.choose(6);
        assertEquals(6, MainMenu.state[0]);
        assertTrue(TextRenderer.lines.length > 0);
        GameHarness.paint();
        GameHarness.press(35);
        assertEquals(-1, MainMenu.state[0]);
    }

    /**
     * -4 steps to board 1. The touch at (80, 55) followed by -3 is expected to end on board 2, the
     * last one, by wrapping.
     */
    @Test
    public void e_rankingShowsThreeBoards() throws Exception {
        GameHarness.toMenu();
        GameHarness.choose(3);
        GameHarness.pass(1);
        assertEquals(3, MainMenu.state[0]);
        assertEquals(RankStore.rankCount, RankStore.rankNames.length);
        GameHarness.paint();
        GameHarness.press(-4);
        assertEquals(1, RankStore.rankType);
        GameHarness.touch(80, 55);
        GameHarness.press(-3);
        assertEquals("wraps to the last board", 2, RankStore.rankType);
        GameHarness.paint();
        GameHarness.press(-22);
        GameHarness.pass(1);
        assertEquals(-1, MainMenu.state[0]);
    }

    /**
     * Pausing the MIDlet from settings puts the canvas on the loading screen. After the resume,
     * key 5 returns to settings (4).
     */
    @Test
    public void y_interruptionReturnsThroughPressFive() throws Exception {
        GameHarness.toMenu();
        GameHarness.choose(4);
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        GameHarness.sync();
        assertEquals(3, GameCanvas.getState());
        GameHarness.paint();
        org.microemu.MIDletBridge.getMIDletAccess().startApp();
        GameHarness.pass(1);
        assertEquals("back on the screen it left", 4, MainMenu.state[0]);
        GameHarness.press(-22);
    }

    /**
     * Entry 7 quits. Key 5 is only pressed here, with no release or sync after it. The test then
     * waits for the game loop to stop and for the MIDlet context to go.
     */
    @Test
    public void z_quitEndsTheMidlet() throws Exception {
        GameHarness.toMenu();
        while (MainMenu.menu.selectedIndex != 7) {
            GameHarness.press(-2);
        }
        GameHarness.display().keyPressed(53);
        GameHarness.waitUntil(() -> !GameCanvas.running, "the loop stopped");
        GameHarness.waitUntil(() -> org.microemu.MIDletBridge.getMIDletContext(MainMIDlet.instance) == null, "the MIDlet destroyed");
    }
}
