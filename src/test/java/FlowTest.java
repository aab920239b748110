/*
 * Walks the menu flows through the emulator and checks the state they leave. JUnit runs these
 * tests in name order on one shared game, so each test starts where the one before it stopped.
 * Choosing an entry or pressing a key can start a purchase. PayService.answer decides the
 * purchase: as the assertions show, 9 pays and 10 refuses. waitPurchase holds the test until
 * PaymentHandler clears its pending action.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * From the menu into the modes: the activation purchase, the tutorial prompt, role and stage
 * select, the story dialog, saving and continuing, the name form and the purchases in play.
 * Only these tests set the billing stand-in to paid.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlowTest {
    /**
     * The sync lets the display handle whatever the purchase result queued, before the caller
     * asserts.
     */
    private static void waitPurchase() {
        GameHarness.waitUntil(() -> PaymentHandler.pendingAction == -1, "the purchase handled");
        GameHarness.sync();
    }

    /**
     * onPlayerDeath is private, so it is reached by reflection. Health goes to 0 first so that the
     * handler finds the player dead.
     */
    private static void playerDies() throws Exception {
        Method death = TankCanvas.class.getDeclaredMethod("onPlayerDeath");
        death.setAccessible(true);
        TankCanvas.player.health = 0;
        death.invoke(null);
    }

    /**
     * No paid answer has been set yet, so entry 0 is refused. The main list (-1) stays, with no
     * prompt and no save.
     */
    @Test
    public void a_unpaidActivationStartsNothing() throws Exception {
        GameHarness.toMenu();
        GameHarness.choose(0);
        waitPurchase();
        assertEquals(1, GameCanvas.getState());
        assertEquals(-1, MainMenu.state[0]);
        assertFalse(MainMenu.tutorialPrompt);
        assertFalse(MainMenu.hasSavedGame);
    }

    /**
     * Once paid, entry 1 raises the tutorial prompt. A touch at the lower right dismisses it, and
     * the prompt comes back on the next try while the tutorial is unfinished. -21 accepts it,
     * which selects entry 8 and loads role select (9).
     */
    @Test
    public void b_tutorialPromptUntilTutorialDone() throws Exception {
        GameHarness.toMenu();
        PayService.answer = 9;
        GameHarness.choose(1);
        waitPurchase();
        assertTrue(MainMenu.tutorialPrompt);
        GameHarness.paint();
        GameHarness.touch(200, 300);
        assertFalse(MainMenu.tutorialPrompt);
        GameHarness.choose(1);
        waitPurchase();
        GameHarness.press(-21);
        assertEquals("the prompt leads into the tutorial", 8, MainMenu.menu.selectedIndex);
        GameHarness.pass(1);
        assertEquals(9, MainMenu.state[0]);
        GameHarness.press(-22);
        GameHarness.pass(1);

        // The value is zeroed in memory after saving, so only the stored value can make the load
        // return 1.
        MainMenu.finishProgress = 1;
        MainMenu.saveFinishProgress();
        MainMenu.finishProgress = 0;
        assertEquals("the tutorial's end is stored", 1, MainMenu.loadFinishProgress());
    }

    /**
     * At role select, -4 and a touch each step the role up by one, and key 6 from role 2 wraps to
     * 0. -5 confirms the role and leads into the story dialog.
     */
    @Test
    public void c_roleSelectAndStoryDialogLeadIntoPlay() throws Exception {
        GameHarness.toMenu();
        GameHarness.choose(0);
        waitPurchase();
        GameHarness.pass(1);
        assertEquals(9, MainMenu.state[0]);
        GameHarness.paint();
        GameHarness.press(-4);
        assertEquals(1, MainMenu.roleIndex);
        GameHarness.touch(190, 90);
        assertEquals(2, MainMenu.roleIndex);
        GameHarness.press(54);
        assertEquals(0, MainMenu.roleIndex);
        GameHarness.press(-5);
        GameHarness.pass(1);
        assertEquals(0, MainMenu.state[0]);
        assertTrue(ScriptDialog.dialogTitles.length > 0);
        // The loop stops after 50 presses, so a dialog that never ends fails on the wait that
        // follows.
        for (int i = 0; i < 50 && GameCanvas.getState() == 1; i++) {
            GameHarness.paint();
            GameHarness.press(53);
        }
        GameHarness.pass(2);
        assertEquals(0, TankCanvas.gameMode);
        GameHarness.paint();
    }

    @Test
    public void d_pauseMenuSavesAndContinueOpensStageSelect() throws Exception {
        // This test starts in play, left there by c. Gold is zeroed after saving through the pause
        // menu's third entry, so 1234 after continuing can only come from the save.
        TankCanvas.gold = 1234;
        GameHarness.press(-22);
        assertEquals(0, TankCanvas.screenState);
        GameHarness.press(-2);
        GameHarness.press(-2);
        GameHarness.press(53);
        GameHarness.pass(1);
        TankCanvas.gold = 0;
        GameHarness.choose(0);
        waitPurchase();
        assertTrue(MainMenu.hasSavedGame);
        GameHarness.paint();
        GameHarness.press(-21);
        GameHarness.pass(1);
        assertEquals(10, MainMenu.state[0]);
        assertEquals("the saved game is loaded", 1234, TankCanvas.gold);
        GameHarness.paint();
        GameHarness.press(-4);
        assertEquals("stages wrap within those reached", 0, MainMenu.stageIndex);
        GameHarness.touch(120, 160);
        GameHarness.pass(1);
        assertEquals(0, MainMenu.state[0]);
        // Key # and the loading screen after it bring the canvas back to state 1, where the main
        // list is used again.
        GameHarness.press(35);
        GameHarness.pass(1);

        GameHarness.choose(0);
        waitPurchase();
        // -22 declines the save, which clears hasSavedGame.
        GameHarness.press(-22);
        assertFalse(MainMenu.hasSavedGame);
        GameHarness.pass(1);
        assertEquals("a new game starts at role select", 9, MainMenu.state[0]);
    }

    /**
     * The test goes from the role select that d left into play. Answer 9 is still set, so key *
     * buys 100 airstrike charges and a death with no lives buys 10 lives.
     */
    @Test
    public void e_purchasesInPlayGrantWhenPaid() throws Exception {
        GameHarness.press(-5);
        GameHarness.pass(1);
        for (int i = 0; i < 50 && GameCanvas.getState() == 1; i++) {
            GameHarness.press(53);
        }
        GameHarness.pass(2);
        TankCanvas.airstrikeCharges = 0;
        GameHarness.press(42);
        waitPurchase();
        assertEquals(100, TankCanvas.airstrikeCharges);

        TankCanvas.lives = 0;
        playerDies();
        waitPurchase();
        assertEquals(10, TankCanvas.lives);
        assertEquals(-1, TankCanvas.screenState);
        assertEquals(3, TankCanvas.heroClass);
    }

    @Test
    public void f_unpaidDefeatAsksNameForABoardScore() throws Exception {
        // Answer 10 now refuses, so the next death without lives ends in defeat.
        PayService.answer = 10;
        TankCanvas.airstrikeCharges = 0;
        GameHarness.press(42);
        waitPurchase();
        assertEquals("unpaid, no planes", 0, TankCanvas.airstrikeCharges);

        TankCanvas.score = 5000;
        TankCanvas.lives = 0;
        // Waits for the respawn that follows the revival in e before the next death.
        GameHarness.waitUntil(() -> (Integer) invoke("respawnTimer") == 0, "respawned");
        playerDies();
        waitPurchase();
        assertEquals("defeat", 1, TankCanvas.screenState);
        assertTrue(TankCanvas.newHighScore);
        GameHarness.paint();
        // A score of 5000 is a new high score, so -22 opens NameInputForm. OK writes the name and
        // 5000 to the top of the board.
        GameHarness.press(-22);
        GameHarness.waitUntil(() -> GameHarness.display().getCurrent() instanceof NameInputForm, "the name form");
        Displayable form = GameHarness.display().getCurrent();
        ((NameInputForm) form).nameField.setString("abc");
        GameHarness.display().commandAction(((NameInputForm) form).okCommand, form);
        GameHarness.pass(1);
        assertEquals(3, MainMenu.state[0]);
        assertEquals("the board shows the name", "abc", RankStore.rankNames[0]);
        assertEquals(5000, RankStore.rankScores[0]);
    }

    /**
     * The test returns to play by d's continue and stage route. A death at score 0 is no high
     * score, so # opens ScoreForm, and its OK shows the ranking without writing to it.
     */
    @Test
    public void g_lowScoreViewsBoardWithoutWriting() throws Exception {
        int[] board = RankStore.rankScores.clone();
        GameHarness.press(-22);
        GameHarness.pass(1);
        PayService.answer = 9;
        GameHarness.choose(0);
        waitPurchase();
        GameHarness.press(-21);
        GameHarness.pass(1);
        GameHarness.touch(120, 160);
        GameHarness.pass(1);
        for (int i = 0; i < 50 && GameCanvas.getState() == 1; i++) {
            GameHarness.press(53);
        }
        GameHarness.pass(2);
        PayService.answer = 10;
        TankCanvas.score = 0;
        TankCanvas.lives = 0;
        playerDies();
        waitPurchase();
        assertFalse(TankCanvas.newHighScore);
        GameHarness.press(35);
        GameHarness.waitUntil(() -> GameHarness.display().getCurrent() instanceof ScoreForm, "the score form");
        ScoreForm form = (ScoreForm) GameHarness.display().getCurrent();
        GameHarness.display().commandAction(form.okCommand, form);
        GameHarness.pass(1);
        assertEquals(3, MainMenu.state[0]);
        assertArrayEquals("nothing written", board, RankStore.rankScores);
    }

    /**
     * Checked exceptions become AssertionError so that this method can run inside a
     * BooleanSupplier lambda.
     */
    private static Object invoke(String field) {
        try {
            return GameHarness.get(TankCanvas.class, field);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
