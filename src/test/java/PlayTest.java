/*
 * Plays the four modes through the emulator. The tests have no fixed order and share one game, so
 * each test starts its own mode with play(). play returns any running game to the main menu, walks
 * the list to the mode's entry and pays for it. It then passes role select and, for story and
 * tutorial, the dialog. Tests change the static game state inside atomically, holding GameCanvas's
 * private lock, and poll with until for the loop to react.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Play in the four modes. Each test starts its mode from the main menu as a player
 * does; keys go through the emulator, and what a test sets itself it sets between two ticks.
 */
public class PlayTest {
    private static Object lock;

    /** From the main menu into play: entry 0 story, 1 tower defence, 2 survival, 8 tutorial. */
    static void play(int mode) throws Exception {
        lock = GameHarness.get(GameCanvas.class, "lock");
        // Only when a game is already running: it waits out any load in progress, then queues
        // canvas state 1 and menu state -1 with the resource loader, so that toMenu lands on the
        // main list.
        if (GameCanvas.canvas != null) {
            GameHarness.waitUntil(() -> GameResources.state == -100, "no loading");
            atomically(() -> {
                GameResources.clear();
                GameResources.setState((byte) 0);
                GameResources.addPendingBuffer(GameCanvas.canvasState, (byte) 1);
                GameResources.addPendingBuffer(MainMenu.state, (byte) -1);
            });
        }
        GameHarness.toMenu();
        // Answer 9 pays for the mode. finishProgress 1 marks the tutorial done for every mode but
        // the tutorial itself, so those modes are not stopped by the tutorial prompt.
        atomically(() -> {
            PayService.answer = 9;
            MainMenu.finishProgress = (byte) (mode == 8 ? 0 : 1);
        });
        // Nine steps up reach entry 0 from any entry up to 9, because the list stops at its first
        // entry. The mode's count of steps down then reaches its entry.
        for (int i = 0; i < 9; i++) {
            GameHarness.press(-1);
        }
        for (int i = 0; i < mode; i++) {
            GameHarness.press(-2);
        }
        GameHarness.press(53);
        // Either a save prompt or a loading screen follows. On the save prompt, -22 declines the
        // save so that a new game starts.
        GameHarness.waitUntil(() -> MainMenu.hasSavedGame || GameCanvas.getState() == 3, "role select");
        if (MainMenu.hasSavedGame) {
            GameHarness.press(-22);
        }
        GameHarness.pass(1);
        GameHarness.press(53);
        // Story and tutorial open on a dialog, which key 0 leaves before play loads.
        if (mode == 0 || mode == 8) {
            GameHarness.pass(1);
            GameHarness.press(48);
        }
        GameHarness.pass(2);
        // From here on, purchases are refused unless a test pays again.
        atomically(() -> PayService.answer = 10);
    }

    /** Runs r between two ticks of the game loop. */
    static void atomically(Runnable r) {
        synchronized (lock) {
            r.run();
        }
    }

    static void until(java.util.function.BooleanSupplier c, String what) {
        GameHarness.waitUntil(c, what);
    }

    static void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            GameHarness.press(codes[i]);
        }
    }

    /**
     * Six rounds of damage over a 10000-pixel square from the origin, all inside one hold of the
     * lock.
     */
    static void killAll() {
        atomically(() -> {
            for (int i = 0; i < 6; i++) {
                TankCanvas.damageUnitsInRect(0, 0, 10000, 10000);
            }
        });
    }

    /** An enemy shot just above (x, y), flying down. */
    static Shot enemyShot(int damage, int x, int y) {
        Shot s = new Shot(damage);
        s.configure(0, (byte) 3);
        s.setPosition(x, y - 12);
        TankCanvas.addProjectile(s);
        return s;
    }

    static int kills() {
        try {
            return ((Integer) GameHarness.get(TankCanvas.class, "killCount")).intValue();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** In the tower menu: 0 upgrade, 1 sell. */
    static void choose(int choice) {
        // Key 6 switches between the two choices, so one press is enough whenever the other choice
        // is selected.
        if (TankCanvas.upgradeChoice != choice) {
            keys(54);
        }
    }

    static Tower towerAt(int row, int col, int type) {
        // placeTowerAt appends the tower, so the last element is the new one. With buildProgress
        // at 200 no build runs and level stays -1. Tower.update treats level -1 as bonus 0: base
        // damage and a reach of 60.
        TankCanvas.towerType = (byte) type;
        TankCanvas.placeTowerAt(row, col);
        Tower t = (Tower) TankCanvas.towers.lastElement();
        t.buildProgress = 200;
        return t;
    }

    static Creature unitAt(int row, int col) {
        // The unit's top left corner sits on the tile's corner; for example, row 5, column 8 gives
        // (160, 100).
        Creature u = new Creature(12, false);
        u.aiMode = -1;
        u.setPosition(col * 20, row * 20);
        TankCanvas.units.addElement(u);
        return u;
    }

    /**
     * Killing every unit wins the level (screen state 2), with levelIndex already 1. Keys 0 and 5
     * show the tally (4) with a higher score. Key 0 then leads through loading to menu state 0
     * with save slot 0 written, and from there into level 1.
     */
    @Test
    public void storyLevelToKillLimitTallyAndNextLevel() throws Exception {
        play(0);
        assertEquals(0, TankCanvas.levelIndex);
        killAll();
        until(() -> TankCanvas.screenState == 2, "level won");
        assertEquals(1, TankCanvas.levelIndex);
        int score = TankCanvas.score;
        keys(48, 53);
        assertEquals(4, TankCanvas.screenState);
        assertTrue(TankCanvas.score > score);
        keys(48);
        GameHarness.pass(1);
        assertEquals(0, MainMenu.state[0]);
        assertTrue(TankCanvas.hasSave(0));
        keys(48);
        GameHarness.pass(2);
        assertEquals(1, TankCanvas.levelIndex);
        assertEquals(-1, TankCanvas.screenState);
    }

    /**
     * Tower defence opens on a dialog (state 5), which -22 closes, and the high waveDelay holds
     * back the waves. The build spends buildCosts[0]: 800 - 100 = 700. The first upgrade spends
     * upgradeCosts[0][0]: 700 - 80 = 620. Setting buildProgress to 199 lets the next tick reach
     * 200 and raise the level by one.
     */
    @Test
    public void towerDefenceBuildUpgradeSellAndBase() throws Exception {
        play(1);
        assertEquals(5, TankCanvas.screenState);
        atomically(() -> TankCanvas.waveDelay = 10000);
        keys(-22);
        assertEquals(800, TankCanvas.gold);
        keys(48, 53);
        // the fifth icon's right edge selects the fifth tower
        GameHarness.touch(187, 95);
        assertEquals(4, TankCanvas.towerType);
        GameHarness.touch(60, 95);
        keys(53);
        until(() -> TankCanvas.towers.size() == 1, "tower built");
        Tower tower = (Tower) TankCanvas.towers.elementAt(0);
        assertTrue(tower.covers(9, 5));
        assertEquals(700, TankCanvas.gold);
        assertEquals(-1, tower.level);
        atomically(() -> tower.buildProgress = 199);
        until(() -> tower.level == 0, "tower finished");
        keys(48, 53);
        choose(0);
        keys(53);
        assertEquals(620, TankCanvas.gold);
        assertEquals(0, tower.buildProgress);
        atomically(() -> tower.buildProgress = 199);
        until(() -> tower.level == 1, "upgrade finished");
        keys(48, 53);
        choose(1);
        keys(53);
        // The sale brings gold back to 700 and clears the tower's tile at row 9, column 5.
        until(() -> TankCanvas.towers.isEmpty(), "tower sold");
        assertEquals(700, TankCanvas.gold);
        assertEquals(0, TankCanvas.objectLayer[9][5]);
        // a wave walks to the base; the player stands off every path
        atomically(() -> {
            TankCanvas.player.setPosition(220, 240);
            TankCanvas.waveDelay = 0;
        });
        until(() -> TankCanvas.base.health < TankCanvas.base.maxHealth, "a unit at the base");
        // Damage to the base is expected in steps of 10.
        assertEquals(0, (TankCanvas.base.maxHealth - TankCanvas.base.health) % 10);
    }

    /** Short of gold for a tower, gold is bought; unpaid, nothing comes. */
    @Test
    public void goldIsBoughtWhenShort() throws Exception {
        play(1);
        keys(-22);
        atomically(() -> {
            TankCanvas.waveDelay = 10000;
            TankCanvas.gold = 50;
        });
        // 50 gold is below every tower price in buildCosts, so the build asks to buy gold.
        // Refused, gold stays at 50; paid, it gains 10000. No tower appears either way.
        keys(48, 53, 53);
        until(() -> PaymentHandler.pendingAction == -1, "purchase handled");
        assertEquals("unpaid", 50, TankCanvas.gold);
        atomically(() -> PayService.answer = 9);
        keys(48, 53, 53);
        until(() -> TankCanvas.gold == 10050, "gold bought");
        assertTrue("the build waits for the next try", TankCanvas.towers.isEmpty());
        atomically(() -> PayService.answer = 10);
    }

    /**
     * Survival gives the base 5000 health and starts at score 0, and killing the first wave
     * scores. A base at 30 health hit by a 50-damage enemy shot falls: defeat follows, the base is
     * gone and its tile at row 19, column 5 is cleared.
     */
    @Test
    public void survivalUntilTheBaseFalls() throws Exception {
        play(2);
        keys(-22);
        assertEquals(5000, TankCanvas.base.maxHealth);
        assertEquals(0, TankCanvas.score);
        until(() -> !TankCanvas.units.isEmpty(), "first wave");
        killAll();
        assertTrue(TankCanvas.score > 0);
        atomically(() -> {
            TankCanvas.base.health = 30;
            enemyShot(50, TankCanvas.base.posX + 7, TankCanvas.base.posY);
        });
        until(() -> TankCanvas.screenState == 1, "defeat");
        assertNull(TankCanvas.base);
        assertEquals(0, TankCanvas.objectLayer[19][5]);
    }

    /**
     * tutorialStep is a private byte field, so reflection returns it boxed as Byte.
     */
    static int step() throws Exception {
        return ((Byte) GameHarness.get(TankCanvas.class, "tutorialStep")).intValue();
    }

    /**
     * Waits for the tutorial's dialog, checks that it belongs to step, and closes it with -22.
     */
    static void dialog(int step) throws Exception {
        until(() -> TankCanvas.screenState == 5, "dialog of step " + step);
        assertEquals(step, step());
        keys(-22);
    }

    /**
     * Each step's task brings the next dialog. The tasks in order: moving with keys 6, 4, 8 and 2
     * and firing with 5; building with 0, 5, 5; selling from the tower menu; opening screen 6 with
     * # and leaving it with #; an airstrike with *; and clearing the units.
     */
    @Test
    public void tutorialStepsAndEnd() throws Exception {
        play(8);
        dialog(0);
        keys(54, 52, 56, 50, 53);
        dialog(1);
        keys(48, 53, 53);
        until(() -> TankCanvas.towers.size() == 1, "tower built");
        dialog(2);
        keys(48, 53);
        choose(1);
        keys(53);
        dialog(3);
        keys(35);
        assertEquals(6, TankCanvas.screenState);
        keys(35);
        dialog(4);
        keys(42);
        atomically(() -> TankCanvas.planes.removeAllElements());
        dialog(5);
        killAll();
        until(() -> TankCanvas.screenState == 2, "tutorial won");
        // Through the tally and the loading screen, the tutorial is marked finished and the menu
        // returns in state 8.
        keys(48, 53, 48);
        GameHarness.pass(1);
        assertEquals(1, MainMenu.finishProgress);
        assertEquals(8, MainMenu.state[0]);
    }

    /**
     * A lone unit three tiles above the player, in the player's column, is hit after key 5. Key 6
     * is held, with no release, until the player has moved more than 10 pixels right; after the
     * release, state -1 is expected.
     */
    @Test
    public void moveAndFire() throws Exception {
        play(0);
        Creature[] unit = new Creature[1];
        Creature player = TankCanvas.player;
        atomically(() -> {
            TankCanvas.units.removeAllElements();
            unit[0] = unitAt(player.posY / 20 - 3, player.posX / 20);
        });
        keys(53);
        until(() -> unit[0].health < unit[0].maxHealth, "unit hit");
        int x = player.posX;
        GameHarness.display().keyPressed(54);
        until(() -> player.posX > x + 10, "moving right");
        GameHarness.display().keyReleased(54);
        GameHarness.sync();
        assertEquals(-1, player.state);
    }

    /**
     * A unit in state 0 standing on a tile coded 52 is expected to be hurt by the blast.
     */
    @Test
    public void minesBlastUnitsOnTheirCells() throws Exception {
        play(0);
        Creature[] unit = new Creature[1];
        atomically(() -> {
            TankCanvas.units.removeAllElements();
            unit[0] = unitAt(12, 2);
            unit[0].state = 0;
            TankCanvas.objectLayer[12][2] = 52;
        });
        until(() -> unit[0].health < unit[0].maxHealth, "mine blast");
    }

    /**
     * A fresh Drop sits on an empty tile (code 0). Each kind is placed on the player: kind 0 adds
     * a life, 1 starts the shield pulse, 2 sends planes and 3 starts slowTimer, and every other
     * effect must stay off. pulseTime is cleared first so kind 1's check sees only its own pulse.
     * The wait for the planes keeps kind 2's planes out of the later checks.
     */
    @Test
    public void pickupsGiveLifeShieldAirstrikeAndSlow() throws Exception {
        play(0);
        Drop drop = new Drop();
        assertEquals(0, TankCanvas.objectLayer[drop.posY / 20][drop.posX / 20]);
        atomically(() -> TankCanvas.units.removeAllElements());
        for (int kind = 0; kind < 4; kind++) {
            int k = kind;
            int lives = TankCanvas.lives;
            atomically(() -> {
                TankCanvas.player.pulseTime = 0;
                TankCanvas.pickup = new Drop();
                TankCanvas.pickup.kind = k;
                TankCanvas.pickup.posX = TankCanvas.player.posX;
                TankCanvas.pickup.posY = TankCanvas.player.posY;
            });
            until(() -> TankCanvas.pickup == null, "pickup " + k);
            assertEquals(lives + (k == 0 ? 1 : 0), TankCanvas.lives);
            assertEquals(k == 1, TankCanvas.player.pulseTime > 0);
            assertEquals(k == 2, !TankCanvas.planes.isEmpty());
            assertEquals(k == 3, ((Integer) GameHarness.get(TankCanvas.class, "slowTimer")).intValue() > 0);
            until(() -> TankCanvas.planes.isEmpty(), "planes gone");
        }
    }

    /**
     * Key * spends the one charge. The extra Plane starts one screen, 240 by 320, up and left of
     * the unit's screen position, and the unit is hurt once every plane is gone. With no charges
     * left and purchases refused, * sends no plane.
     */
    @Test
    public void airstrikeSpendsChargesAndBombsItsCells() throws Exception {
        play(0);
        Creature[] unit = new Creature[1];
        atomically(() -> {
            TankCanvas.airstrikeCharges = 1;
            TankCanvas.units.removeAllElements();
            unit[0] = unitAt(TankCanvas.cameraY / 20 + 2, TankCanvas.cameraX / 20 + 2);
        });
        keys(42);
        assertEquals(0, TankCanvas.airstrikeCharges);
        assertFalse(TankCanvas.planes.isEmpty());
        atomically(() -> TankCanvas.planes.addElement(new Plane(unit[0].posX - TankCanvas.cameraX - 240, unit[0].posY - TankCanvas.cameraY - 320)));
        until(() -> TankCanvas.planes.isEmpty(), "planes gone");
        assertTrue(unit[0].health < unit[0].maxHealth);
        keys(42);
        assertTrue(TankCanvas.planes.isEmpty());
        assertEquals(0, TankCanvas.airstrikeCharges);
    }

    /**
     * From the pause menu (state 0): three steps up open overlay 0, the next entry down opens
     * overlay 1, and key 1 opens screen 7. The last keys save to slot 0 and go through loading to
     * the menu.
     */
    @Test
    public void pauseMenuSettingsHelpAndSaveToMenu() throws Exception {
        play(0);
        keys(-22);
        assertEquals(0, TankCanvas.screenState);
        keys(-1, -1, -1, 53);
        assertEquals(0, TankCanvas.overlayState);
        keys(-22, -2, 53);
        assertEquals(1, TankCanvas.overlayState);
        keys(-22, -22, 49);
        assertEquals(7, TankCanvas.screenState);
        keys(53, -22, -2, 53);
        GameHarness.waitLoaded();
        assertTrue(TankCanvas.hasSave(0));
        GameHarness.press(53);
        until(() -> GameCanvas.getState() == 1, "main menu");
    }

    /**
     * With no lives, no shield and 1 health left, a 100-damage shot brings defeat. Key * retries,
     * and play resumes with 2 lives.
     */
    @Test
    public void defeatAndRetry() throws Exception {
        play(0);
        atomically(() -> {
            TankCanvas.lives = 0;
            TankCanvas.player.pulseTime = 0;
            TankCanvas.player.health = 1;
            enemyShot(100, TankCanvas.player.posX + 7, TankCanvas.player.posY);
        });
        until(() -> TankCanvas.screenState == 1, "defeat");
        keys(42);
        GameHarness.pass(2);
        assertEquals(2, TankCanvas.lives);
        assertEquals(-1, TankCanvas.screenState);
    }

    /**
     * A gun tower at row 5, column 3 takes two 40-damage shots at the same spot, but only the
     * enemy shot counts: 200 - 40 = 160 hp. The 25-damage enemy shot takes 25 off the base.
     */
    @Test
    public void shotsHitTowersAndTheBaseOnlyFromTheEnemy() throws Exception {
        play(1);
        keys(-22);
        Shot[] shots = new Shot[3];
        Tower[] tower = new Tower[1];
        int health = TankCanvas.base.health;
        atomically(() -> {
            TankCanvas.waveDelay = 10000;
            tower[0] = towerAt(5, 3, 0);
            shots[0] = enemyShot(40, 67, 100);
            shots[1] = enemyShot(40, 67, 100);
            shots[1].fromPlayer = true;
            shots[2] = enemyShot(25, TankCanvas.base.posX + 7, TankCanvas.base.posY);
        });
        until(() -> TankCanvas.missiles.indexOf(shots[0]) < 0 && TankCanvas.missiles.indexOf(shots[2]) < 0, "shots done");
        assertEquals(160, tower[0].hp);
        assertEquals(health - 25, TankCanvas.base.health);
    }

    /**
     * The gun tower fires only along its row or column, so unit 0, in its row three tiles right,
     * is hit, while unit 1 at (7, 7), diagonal to it, is not. The electric tower at row 14, column
     * 10 poisons any unit in reach, here unit 2, two rows above it.
     */
    @Test
    public void towersAttackUnitsInReach() throws Exception {
        play(1);
        keys(-22);
        Creature[] unit = new Creature[3];
        atomically(() -> {
            TankCanvas.waveDelay = 10000;
            TankCanvas.units.removeAllElements();
            towerAt(5, 5, 0);
            towerAt(14, 10, 1);
            unit[0] = unitAt(5, 8);
            unit[1] = unitAt(7, 7);
            unit[2] = unitAt(12, 10);
        });
        until(() -> unit[0].health < unit[0].maxHealth && unit[2].health < unit[2].maxHealth, "hits");
        assertEquals(unit[1].maxHealth, unit[1].health);
    }

    /** A unit that dies of poison while touching the base is removed alone and counted once. */
    @Test
    public void poisonDeathOnContactRemovesOnlyThatUnit() throws Exception {
        // Poison at 10 per tick kills the 1-health unit while contactKind is 0. The other unit
        // stays, and the kill count rises by exactly one.
        play(1);
        keys(-22);
        Creature[] unit = new Creature[2];
        int[] kills = new int[1];
        atomically(() -> {
            TankCanvas.waveDelay = 10000;
            TankCanvas.units.removeAllElements();
            unit[0] = unitAt(5, 8);
            unit[1] = unitAt(12, 10);
            unit[0].health = 1;
            unit[0].poisonTime = 5;
            unit[0].poisonDamage = 10;
            unit[0].contactKind = 0;
            kills[0] = kills();
        });
        until(() -> TankCanvas.units.indexOf(unit[0]) < 0, "poison death");
        assertTrue(TankCanvas.units.contains(unit[1]));
        assertEquals(kills[0] + 1, kills());
    }

    /** Aim and contact at the map's edge and between creatures of two sizes. */
    @Test
    public void edgeAimAndRightwardContact() throws Exception {
        // A builder at (0, 0) facing 0 has no tile in front to blast. The small unit's right edge
        // is 6 pixels short of the big unit's left edge, so a 4-pixel step right leaves a 2-pixel
        // gap, and -1 is expected.
        play(0);
        byte[] dir = new byte[1];
        boolean[] blasted = new boolean[1];
        atomically(() -> {
            Creature builder = new Creature(8, true);
            builder.setPosition(0, 0);
            builder.direction = 0;
            blasted[0] = builder.blastFacingTile();
            TankCanvas.units.removeAllElements();
            Creature big = unitAt(2, 2);
            big.width = 40;
            big.height = 40;
            Creature small = new Creature(12, false);
            small.width = 20;
            small.height = 20;
            small.setPosition(big.posX - 26, big.posY);
            small.speed = 4;
            small.pendingDirection = 5;
            dir[0] = TankCanvas.resolveUnitCollision(small);
        });
        assertFalse(blasted[0]);
        assertEquals(-1, dir[0]);
    }

    /**
     * Paths are {row, col} cells and include both ends. Codes 54 and 64 never appear on the route
     * and 100 may, so the route from (0, 0) to (3, 3) is a shortest one: 6 steps, 7 cells, each
     * one cell apart. Only the goal cell may hold another code, here 94. A start equal to the
     * goal, a fully blocked row 1 and a goal outside the 4 by 4 grid each give null.
     */
    @Test
    public void pathFinderRules() {
        byte[][] grid = new byte[4][4];
        grid[1][0] = 54;
        grid[1][1] = 64;
        grid[1][2] = 100;
        grid[3][3] = 94;
        int[][] path = new PathFinder(grid, 0, 0, 3, 3).findPath();
        assertArrayEquals(new int[] {0, 0}, path[0]);
        assertArrayEquals(new int[] {3, 3}, path[path.length - 1]);
        assertEquals(7, path.length);
        for (int i = 1; i < path.length; i++) {
            assertEquals(1, Math.abs(path[i][0] - path[i - 1][0]) + Math.abs(path[i][1] - path[i - 1][1]));
            byte code = grid[path[i][0]][path[i][1]];
            assertTrue(i == path.length - 1 || code < 54 || code == 100);
        }
        assertNull(new PathFinder(grid, 2, 2, 2, 2).findPath());
        grid[1][2] = 54;
        grid[1][3] = 55;
        assertNull(new PathFinder(grid, 0, 0, 3, 3).findPath());
        assertNull(new PathFinder(grid, 0, 0, 4, 0).findPath());
    }
}
