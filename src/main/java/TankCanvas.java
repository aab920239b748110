/*
 * Runs a tile-map battle game with towers: it loads a map and spawn settings for the chosen mode
 * and level, spawns enemy units from spawn tiles, and on each tick moves the player, units, shots,
 * towers and airstrike planes. It also resolves hits, kills, drops, wins and defeats, and paints
 * the map, status bar and modal panels. Nearly all state is static and shared, so resetSession
 * must run first to build the vectors, map and player before updateGame, updateScreen, handleTouch
 * or paintGame are called. screenState picks which key, touch and paint handler applies, and
 * subState and overlayState refine the build and pause screens. Progress is saved to and loaded
 * from one record store per mode. The instance side shows a logo for a fixed time from a packed
 * resource that it decrypts and checks with RC4 and SHA-1, then counts an activation that opens
 * resource loading and timing calls.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class TankCanvas extends Canvas implements Runnable {
    /**
     * mapRows is the number of map rows and mapCols the number of columns. Both are read as
     * signed bytes from the map file, so each is at most 127.
     */
    public static short mapRows;
    public static short mapCols;
    // background tile layer
    public static byte[][] groundLayer;
    // object tile layer: walls, towers, spawn points, base and player start
    public static byte[][] objectLayer;
    /**
     * Selects the map file, the config row in drama and tutorial modes, the tower defense config
     * file and its start gold entry. updateGame adds one on every win, so it already names the
     * next level when the stats screen saves.
     */
    public static byte levelIndex = 0;
    /**
     * The highest level reached. Each win that moves levelIndex past it raises it by one, and it
     * is saved with the rest of the progress record.
     */
    public static byte unlockedLevel = 0;
    /**
     * Scratch position shared by several draw methods (offscreen arrows, upgrade buttons, pause
     * menu). Each method sets it right before use, so no value carries meaning between calls.
     */
    public static int drawX = 0;
    public static int drawY = 0;
    /**
     * Explosion effects in map pixels. drawEffects draws each one and drops it once it has
     * expired, and resetSession replaces the vector for every session.
     */
    public static Vector effects = null;
    /**
     * Shots from both sides. updateProjectiles moves them, applies hits and removes those in state
     * 2.
     */
    public static Vector missiles = null;
    /**
     * Enemy creatures. Loops that may remove the current element walk from the last index down, so
     * a removal by index never shifts an element that has yet to be visited.
     */
    public static Vector units = null;
    /**
     * Airstrike planes added by spawnAirstrike and removed by updatePlanes once their state is 1.
     */
    public static Vector planes = null;
    /**
     * One entry per spawn tile: {x in pixels, y in pixels, tile code 47..50}. The code sets a new
     * unit's starting direction: 47 gives 6, 48 gives 5, 49 gives 3 and 50 gives 0.
     */
    private static int[][] spawnPoints = null;
    /**
     * Ticks to wait between two spawns. It is copied into spawnCooldown after each unit appears.
     */
    private static int spawnInterval;
    /**
     * Units to spawn for the level, or for the current wave in modes 1 and 2. In modes 0 and 8, a
     * killCount at or above it wins the level.
     */
    private static int spawnLimit;
    /**
     * Most units alive at once for the spawners of modes 0 and 2. The mode 1 spawner does not read
     * it.
     */
    private static int maxUnits;
    /**
     * minUnitType and maxUnitType are the two bounds passed to GameUtil.randomInt to pick each
     * spawned unit's type.
     */
    private static byte minUnitType;
    private static byte maxUnitType;
    /**
     * Counts down by one per tick. A spawner acts only when it is zero or below.
     */
    private static int spawnCooldown;
    /**
     * Units spawned so far in the level or current wave. Both wave loaders reset it to zero.
     */
    private static int spawnedUnits;
    /**
     * Counts removed units: kills, units that reach the base or touch the player, and exploding
     * enemy type 17 units all add one. Mode 1 compares it with waveTotal, and modes 0 and 8 with
     * spawnLimit.
     */
    private static int killCount;
    /**
     * The hero. Its type is heroClass + heroTier * 4, and each mode's init creates it anew.
     */
    public static Creature player = null;
    /**
     * Spare lives. A death with lives above zero starts a respawn that spends one life when it
     * ends. A death at zero ends the mission.
     */
    public static int lives = 3;
    /**
     * Ticks left before respawn. While it is not zero, the player is not updated or drawn, ignores
     * keys, touch steering and shots, and collideWith reports no contact at all.
     */
    private static int respawnTimer = 0;
    public static Vector towers = null;
    /**
     * The base to defend. It is null when the map has no tile 94 or 95, or after damageBase
     * destroys it; drawDefeatDialog reads the null to choose the base-lost text.
     */
    public static Base base = null;
    /**
     * At most one drop on the map. Each kill that rolls a drop replaces the previous one, and
     * checkPickup clears it when it is collected.
     */
    public static Drop pickup = null;
    /**
     * Ticks of the slow effect from drop kind 3. While it is not zero, updateSlowedUnits runs in
     * place of updateUnits, so units neither move nor spawn.
     */
    private static int slowTimer = 0;
    /**
     * Experience since the last hero level-up, compared with experienceThresholds[heroClass].
     */
    private static int experience = 0;
    // experience needed for each hero level-up
    private static short[] experienceThresholds = {50, 100, 170, 300};
    /**
     * Indexes experienceThresholds and, together with heroTier, sets the player type. rewardKill
     * raises it by one on each level-up.
     */
    public static byte heroClass;
    public static byte heroTier = 0;
    /**
     * Gold spent on towers and upgrades. Kills and tower sales add to it.
     */
    public static int gold = 0;
    /**
     * Values 0, 1, 2 and 8 select the drama_map, td_map, exist_map and pdg_map folders, their
     * config files, spawners and win rules. The value is also part of the record store name.
     */
    public static byte gameMode = 0;
    /**
     * Charges spent by callAirstrike outside mode 8. It is saved with progress.
     */
    public static short airstrikeCharges = 5;
    /**
     * Selects the key, touch and paint handlers: -1 play, 0 pause menu, 1 defeat, 2 win, 3 build,
     * 4 stats, 5 mission text, 6 free camera, 7 build key hint. Of the listed states, only -1 and
     * 6 let updateGame run the simulation.
     */
    public static byte screenState = -1;
    /**
     * Centre of the free camera view in map pixels. It is set to the screen centre when state 6
     * opens and moved in cursorStep steps.
     */
    private static int cursorX;
    private static int cursorY;
    private static byte cursorStep = 20;
    /**
     * Build screen stage: -1 choosing a tile, 0 choosing a tower type, 1 choosing upgrade or
     * removal. onPlayerDeath resets it to -1.
     */
    private static byte subState = -1;
    /**
     * selectedRow holds the tile row (y / 20) and selectedCol the tile column (x / 20). Every
     * lookup uses objectLayer[selectedRow][selectedCol].
     */
    public static int selectedRow;
    public static int selectedCol;
    /**
     * Top-left of the blinking tile marker. paintGame centres it on the selected tile and
     * drawBuildScreen draws it.
     */
    private static int markerX;
    private static int markerY;
    /**
     * Tower type 0..4 in the build menu. Types 0..3 build towers; type 4 places object tile 96
     * without a Tower.
     */
    public static byte towerType = 0;
    /**
     * 0 means upgrade and 1 means remove; no other value occurs.
     */
    public static byte upgradeChoice = 0;
    /**
     * Tower family 0..3, taken from the tile range canBuildHere finds. It is used only to pick the
     * upgrade text file.
     */
    public static byte upgradeTowerType = 0;
    /**
     * Pause overlay page: -1 the menu list, 0 settings, 1 help. Values 2 and 3 make drawPauseMenu
     * leave for the main menu or quit.
     */
    public static byte overlayState = -1;
    /**
     * Hint image chosen in drawClueHint, -1 for none. messageTimer counts the frames it has left.
     */
    public static byte messageIndex = -1;
    public static byte messageTimer;
    /**
     * Score. During play, kills add to it only in mode 2; the stats screen adds the level tally at
     * the end.
     */
    public static int score = 0;
    /**
     * Stats screen animation: statRows counts revealed rows 0..6, and statIndex is the row being
     * counted up.
     */
    private static byte statRows = 0;
    private static byte statIndex = 0;
    /**
     * One row per kill class (type % 6). Column 0 holds this level's kills and column 1 the count
     * shown so far on the stats screen.
     */
    private static int[][] statTable = new int[6][2];
    /**
     * Set by endMission when score beats the lowest ranked score for this mode. It chooses name
     * entry over the ranking list.
     */
    public static boolean newHighScore = false;
    /**
     * Start request read by the mode inits: 0 retry after defeat, 1 new game, -1 keep the current
     * values. Each init resets it to -1.
     */
    public static byte nextAction = -1;
    /**
     * Wrapped lines for the mission text screen.
     */
    public static String[] dialogText = null;
    /**
     * Number of waves in the wave config. waveIndex never advances past waveCount - 1.
     */
    public static byte waveCount = 0;
    public static byte waveIndex = 0;
    /**
     * Ticks before the current wave starts spawning. drawTimer shows it in mode 1.
     */
    public static int waveDelay = 0;
    /**
     * Sum of the spawn counts of all waves. The mode 1 win needs killCount at or above it while on
     * the last wave.
     */
    public static int waveTotal = 0;
    /**
     * Ticks since survival started, shown as the timer in mode 2.
     */
    public static int elapsedTicks = 0;
    /**
     * Tutorial stage 0..5. Each completeTutorialStepN moves it from N to N+1, and only while
     * tutorialActive is set.
     */
    private static byte tutorialStep = 0;
    public static boolean tutorialActive = false;
    /**
     * Per step: {countdown before the dialog shows, value the countdown is refilled with after the
     * dialog closes}.
     */
    private static short[][] tutorialDelays = new short[6][];
    /**
     * One flag per direction key and the fire key. Step 0 completes when all five are set.
     */
    private static byte[] tutorialKeys = new byte[5];
    /**
     * Tile of the first tap on the map, -1 when none. updateGame clears it every tenth frame,
     * which bounds the window for a second tap.
     */
    public static int pendingTouchRow = -1;
    public static int pendingTouchCol = -1;
    /**
     * Arrow flags: 0 up, 1 down, 2 left, 3 right. drawUnits and flagOffscreenUnit write them and
     * drawOffscreenArrows reads them.
     */
    private static boolean[] offscreenFlags = new boolean[4];
    /**
     * Points per kill by type % 6, used by the stats tally and by the mode 2 score.
     */
    private static final short[] killScores = {100, 130, 170, 250, 310, 500};
    /**
     * True once the stats tally has finished, whether by animation or by the skip key. The confirm
     * keys wait for it.
     */
    private static boolean statsDone = false;
    /**
     * Built once by createPauseMenu and kept across sessions.
     */
    private static MenuList pauseMenu = null;
    /**
     * Top-left of the view in map pixels, clamped by setCamera.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Visible tile bounds computed by setCamera. Bottom and right are exclusive limits in the
     * drawMap loops but inclusive in the culling of units and shots.
     */
    public static int viewTopRow;
    public static int viewLeftCol;
    public static int viewBottomRow;
    public static int viewRightCol;
    /**
     * Twenty entries, filled from the first 80 bytes of the unpacked data. paint then passes each
     * one through decodeString, one per logo frame, and the verifyEntry methods hash them.
     */
    private static String[] checkStrings = new String[20];
    /**
     * Holds the packed resource read by the static initializer. loadResources replaces it with the
     * unpacked bytes and then sets it to null.
     */
    private static byte[] packedData = new byte[585];
    /**
     * Next checkStrings entry for paint to transform; it stops at 20.
     */
    private int decodeIndex = 0;
    /**
     * Target milliseconds per logo frame, and also the amount elapsedTime grows by for each shown
     * frame.
     */
    private int frameDelay;
    private long runDuration;
    /**
     * Logo time counted in frameDelay steps. run stops at runDuration, and the verifyEntry methods
     * subtract this value from their hash.
     */
    private static long elapsedTime;
    private static MIDlet midlet;
    private Image logoImage;
    /**
     * The value the first packed byte must have.
     */
    private byte formatVersion = 2;
    // RC4 state
    private final byte[] cipherState = new byte[256];
    /**
     * RC4 indices kept between cipherCrypt calls so the keystream continues from where it stopped.
     */
    private int cipherI;
    private int cipherJ;
    // SHA-1 state
    private int hash0;
    /**
     * hash0..hash4 are the five SHA-1 chaining words. hashBitCount counts the bits of whole hashed
     * blocks, hashBuffer holds up to 63 pending bytes with bufferLength giving how many, and
     * hashWords is the 80-word schedule.
     */
    private int hash1;
    private int hash2;
    private int hash3;
    private int hash4;
    private long hashBitCount;
    private int bufferLength;
    private byte[] hashBuffer;
    private int[] hashWords;
    /**
     * Zero until the logo loop ends. While it is zero, openResource returns null, nowIfActive
     * returns 0 and currentDisplayable returns null.
     */
    private static int activationCount = 0;
    /**
     * Constants compared by the verifyEntry methods; verifyEntryN uses checkValueN.
     */
    private static int checkValue0 = -1256792633;
    private static long checkValue1 = -126577053;
    private static int checkValue2 = -500986963;
    private static long checkValue3 = 19526;
    private static int checkValue4 = -1757983097;
    private static long checkValue5 = 337966546;
    private static int checkValue6 = -2125584492;
    private static long checkValue7 = 987902690;
    private static int checkValue8 = -72193853;
    private static long checkValue9 = -282501177;
    private static int checkValue10 = -531976851;
    private static long checkValue11 = 19526;
    private static int checkValue12 = -2125584492;
    private static long checkValue13 = 19526;
    private static int checkValue14 = -1867857405;
    private static long checkValue15 = 285017570;
    private static int checkValue16 = -1597112596;
    private static long checkValue17 = -93731927;
    private static int checkValue18 = 456141970;
    private static long checkValue19 = -93731927;

    static {
        Object _unused = null;
        byte[] _zeroFill = new byte[585];
        // A single read call fills packedData as far as that call goes. Any failure, including a
        // missing resource, is swallowed and leaves the buffer as it was.
        try {
            InputStream is = "".getClass().getResourceAsStream("/_bb");
            is.read(packedData);
            is.close();
        } catch (Exception e) {
        }
    }

    public TankCanvas() {
    }

    /**
     * Starts a session for the mode selected in the main menu. The vectors are built before the
     * mode init because buildSpawnList adds units to them. createTowers and placePlayer come after
     * the init because they scan the map it loaded, and placePlayer needs the player it created. A
     * mode outside 0, 1, 2 and 8 skips the init and keeps the old map and player.
     */
    public static final void resetSession() {
        GameUtil.log("Initialization Body");
        gameMode = (byte) MainMenu.menu.selectedIndex;
        planes = null;
        missiles = null;
        units = null;
        spawnPoints = null;
        spawnCooldown = 0;
        spawnedUnits = 0;
        killCount = 0;
        effects = null;
        towers = null;
        towers = new Vector();
        effects = new Vector();
        missiles = new Vector();
        units = new Vector(20);
        planes = new Vector();
        pickup = null;
        respawnTimer = 0;
        slowTimer = 0;
        // Kill tallies start empty each session, so the stats screen counts only this level.
        statTable = new int[6][2];
        statRows = 0;
        statIndex = 0;
        screenState = -1;
        dialogText = null;
        statsDone = false;
        waveTotal = 0;
        messageIndex = -1;
        switch (gameMode) {
            case 0:
                initDramaMode();
                break;
            case 1:
                initTowerDefenseMode();
                break;
            case 2:
                initSurvivalMode();
                break;
            case 8:
                initTutorialMode();
                break;
        }
        createTowers();
        // While pulseTime is not zero, shots and blasts do not hurt the player. A new session
        // starts with 100 ticks of it and full health.
        player.pulseTime = 100;
        player.health = player.maxHealth;
        placePlayer();
    }

    /**
     * Step 0's dialog appears after 20 ticks. After each dismissal, handleMissionKey refills the
     * countdown from the second value, so an unfinished step repeats its dialog every 150 ticks;
     * step 5 waits 20000.
     */
    private static final void initTutorialSteps() {
        tutorialStep = 0;
        tutorialActive = false;
        tutorialDelays[0] = new short[]{20, 150};
        tutorialDelays[1] = new short[]{50, 150};
        tutorialDelays[2] = new short[]{0, 150};
        tutorialDelays[3] = new short[]{0, 150};
        tutorialDelays[4] = new short[]{40, 150};
        tutorialDelays[5] = new short[]{50, 20000};
        tutorialKeys = new byte[5];
    }

    public static final void updateTutorial() {
        // Runs once per tick from updateGame in mode 8. While the countdown is above zero it only
        // decrements. At zero the dialog opens in state 5, which makes updateGame return before
        // this call until the dialog is closed.
        if (tutorialDelays[tutorialStep][0] == 0) {
            tutorialActive = true;
            loadDialogText();
            screenState = 5;
            // Step 5 returns after clearing build progress; the other steps just end here.
            if (tutorialStep == 5) {
                // Step 5 clears every tower's build progress each time its dialog opens.
                for (int i = towers.size() - 1; i >= 0; i--) {
                    ((Tower) towers.elementAt(i)).buildProgress = 0;
                }
                return;
            }
        } else {
            tutorialDelays[tutorialStep][0]--;
        }
    }

    private static final void loadDialogText() {
        // Clears the text renderer's scroll state before the step's file /pdg_dialog/pdgN.txt is
        // wrapped to 156 pixels.
        TextRenderer.clearText();
        dialogText = GameUtil.wrapText(GameUtil.readText("/pdg_dialog/pdg" + tutorialStep + ".txt", "UTF-8"), 156, GameUtil.font);
    }

    private static final void checkTutorialKeys() {
        // Only step 0 collects keys, and only after its dialog has been shown once.
        if (tutorialStep != 0 || !tutorialActive) {
            return;
        }
        // Each direction or fire key counts from either the soft keys (-1..-5) or the number pad
        // (2, 4, 6, 8, 5). The order of presses does not matter.
        switch (GameCanvas.keyCode) {
            case -5:
            case 53:
                tutorialKeys[4] = 1;
                break;
            case -4:
            case 54:
                tutorialKeys[0] = 1;
                break;
            case -3:
            case 52:
                tutorialKeys[1] = 1;
                break;
            case -2:
            case 56:
                tutorialKeys[3] = 1;
                break;
            case -1:
            case 50:
                tutorialKeys[2] = 1;
                break;
        }
        // Any flag still unset leaves the step where it is.
        for (int i = 0; i < tutorialKeys.length; i++) {
            if (tutorialKeys[i] != 1) {
                return;
            }
        }
        tutorialStep++;
    }

    /**
     * Called by placeTowerAt, so step 1 ends with the first tower or tile placed.
     */
    public static final void completeTutorialStep1() {
        if (tutorialStep != 1 || !tutorialActive) {
            return;
        }
        tutorialStep++;
    }

    /**
     * Called by applyUpgradeChoice after an upgrade is paid or a tower is marked for removal.
     */
    public static final void completeTutorialStep2() {
        if (tutorialStep != 2 || !tutorialActive) {
            return;
        }
        tutorialStep++;
    }

    /**
     * Called when # opens the free camera view.
     */
    public static final void completeTutorialStep3() {
        if (tutorialStep != 3 || !tutorialActive) {
            return;
        }
        tutorialStep++;
    }

    /**
     * Called when * calls an airstrike. Finishing step 4 also fills spawnPoints and puts the first
     * units on the map. From step 5 on, updateUnits runs the mode 0 spawner.
     */
    public static final void completeTutorialStep4() {
        if (tutorialStep != 4 || !tutorialActive) {
            return;
        }
        tutorialStep++;
        buildSpawnList();
    }

    private static final void initTutorialMode() {
        // Fixed tutorial start: hero class 3, 1000 gold, 10 lives, level 0.
        setupHardStart();
        player = null;
        // Type is heroClass + heroTier * 4, so class 3 with tier 1 gives type 7.
        player = new Creature(heroClass + heroTier * 4, true);
        nextAction = -1;
        int[] c;
        // The row is chosen by levelIndex, which setupHardStart has just set to 0. Fields: spawn
        // interval, spawn limit, unit cap on the map, upgradeAttack, upgradeDefense, and the two
        // bounds passed to randomInt for each unit's type.
        spawnInterval = (c = GameUtil.loadConfig("/pdg_map/pdg_set.i", levelIndex))[0];
        spawnLimit = c[1];
        maxUnits = c[2];
        Creature.upgradeAttack = c[3];
        Creature.upgradeDefense = c[4];
        minUnitType = (byte) c[5];
        maxUnitType = (byte) c[6];
        // gameMode 8 makes loadMap read from pdg_map. No spawn list is built here; spawnPoints
        // stays null until completeTutorialStep4.
        loadMap(levelIndex);
        setupBase();
        initTutorialSteps();
    }

    public static final void setupHardStart() {
        heroClass = 3;
        gold = 1000;
        score = 0;
        lives = 10;
        experience = 0;
        levelIndex = 0;
        unlockedLevel = 0;
    }

    /**
     * Start values for a new drama game.
     */
    public static final void setupEasyStart() {
        heroClass = 0;
        gold = 500;
        score = 0;
        lives = 3;
        experience = 0;
        levelIndex = 0;
        unlockedLevel = 0;
    }

    private static final void initDramaMode() {
        // Retry keeps gold, score and level but resets the hero to class 0 with 2 lives. A new
        // game takes the easy start. -1 keeps whatever loadGame or the previous level left.
        switch (nextAction) {
            case 0:
                heroClass = 0;
                experience = 0;
                lives = 2;
                break;
            case 1:
                setupEasyStart();
                break;
        }
        player = null;
        player = new Creature(heroClass + heroTier * 4, true);
        nextAction = -1;
        int[] c;
        // Same seven-field row layout as the tutorial config, with one row per level.
        spawnInterval = (c = GameUtil.loadConfig("/drama_set/drama_set.i", levelIndex))[0];
        spawnLimit = c[1];
        maxUnits = c[2];
        Creature.upgradeAttack = c[3];
        Creature.upgradeDefense = c[4];
        minUnitType = (byte) c[5];
        maxUnitType = (byte) c[6];
        loadMap(levelIndex);
        // Places one unit on each spawn tile at once; these count toward spawnLimit.
        buildSpawnList();
        setupBase();
    }

    private static final void loadTdSetInfo() {
        int[] c;
        // Wave rows have seven fields and no unit cap: interval, count, attack, defense, the two
        // type bounds and the delay before the wave. maxUnits keeps its previous value.
        spawnInterval = (c = GameUtil.loadConfig("/td_map/td_set" + levelIndex + ".i", waveIndex))[0];
        spawnLimit = c[1];
        // Each new wave counts its own spawns from zero.
        spawnedUnits = 0;
        Creature.upgradeAttack = c[2];
        Creature.upgradeDefense = c[3];
        minUnitType = (byte) c[4];
        maxUnitType = (byte) c[5];
        waveDelay = c[6];
    }

    private static final void initTowerDefenseMode() {
        // Tower defense opens on the mission briefing.
        screenState = 5;
        switch (nextAction) {
            case 0:
                heroClass = 0;
                experience = 0;
                lives = 2;
                break;
            case 1:
                gold = 0;
                heroClass = 0;
                score = 0;
                lives = 3;
                experience = 0;
                levelIndex = 0;
                unlockedLevel = 0;
                break;
        }
        player = null;
        player = new Creature(heroClass + heroTier * 4, true);
        nextAction = -1;
        // Added to the current gold by level, so levelIndex 2 adds 600. The table has five
        // entries, for levels 0..4.
        int[] startGold = {800, 700, 600, 500, 400};
        gold += startGold[levelIndex];
        // The wave count is the number of lines wrapText returns for the whole file at a width of
        // 1000000 pixels; the loop below reads that many rows.
        waveCount = (byte) GameUtil.wrapText(GameUtil.readText("/td_map/td_set" + levelIndex + ".i", "UTF-8"), 1000000, GameUtil.font).length;
        int total = 0;
        // waveTotal sums field 1 of every row: with counts 10, 12 and 15 it is 37.
        for (int i = 0; i < waveCount; i++) {
            total += GameUtil.loadConfig("/td_map/td_set" + levelIndex + ".i", i)[1];
        }
        waveTotal = total;
        waveIndex = 0;
        loadTdSetInfo();
        dialogText = GameUtil.wrapText(GameUtil.readText("/td_map/mission" + levelIndex + ".txt", "UTF-8"), 156, GameUtil.font);
        TextRenderer.clearText();
        loadMap(levelIndex);
        buildSpawnListPlain();
        setupBase();
    }

    private static final void initSurvivalMode() {
        screenState = 5;
        // nextAction is set to 1 just before the switch, so every survival start takes the fresh
        // values: class 3, 5000 gold, 3 lives.
        nextAction = 1;
        switch (nextAction) {
            case 0:
            case 1:
                heroClass = 3;
                // Unlike the other mode inits, the player is created here, inside the switch.
                player = new Creature(heroClass + heroTier * 4, true);
                gold = 5000;
                score = 0;
                lives = 3;
                experience = 0;
                levelIndex = 0;
                unlockedLevel = 0;
                break;
        }
        nextAction = -1;
        elapsedTicks = 0;
        // Counts waves the same way as tower defense, from the single survival config file.
        waveCount = (byte) GameUtil.wrapText(GameUtil.readText("/exist_map/exist_set.i", "UTF-8"), 1000000, GameUtil.font).length;
        int total = 0;
        for (int i = 0; i < waveCount; i++) {
            total += GameUtil.loadConfig("/exist_map/exist_set.i", i)[1];
        }
        waveTotal = total;
        waveIndex = 0;
        loadExistSetInfo();
        dialogText = GameUtil.wrapText(GameUtil.readText("/exist_map/mission.txt", "UTF-8"), 140, GameUtil.font);
        TextRenderer.clearText();
        loadMap(levelIndex);
        buildSpawnListPlain();
        setupBase();
        // The survival base gets 5000 health after setupBase creates it.
        base.maxHealth = 5000;
        base.health = base.maxHealth;
    }

    private static final void loadExistSetInfo() {
        int[] c;
        // Survival rows have eight fields: interval, count, unit cap, attack, defense, the two
        // type bounds and the wave delay.
        spawnInterval = (c = GameUtil.loadConfig("/exist_map/exist_set.i", waveIndex))[0];
        spawnLimit = c[1];
        spawnedUnits = 0;
        maxUnits = c[2];
        Creature.upgradeAttack = c[3];
        Creature.upgradeDefense = c[4];
        minUnitType = (byte) c[5];
        maxUnitType = (byte) c[6];
        waveDelay = c[7];
    }

    public static final void paintGame(Graphics g) {
        // The camera follows the build marker while a tile is being chosen, the free camera cursor
        // in state 6, and the player otherwise.
        switch (screenState) {
            case 3:
                if (subState != -1) {
                    break;
                }
                // Image 162 holds two frames stacked vertically, so a frame is half its height.
                // The marker is centred in the 20-pixel tile: column 3 with a 16-pixel-wide image
                // gives x = 60 + 2 = 62.
                markerX = selectedCol * 20 + (20 - GameResources.imageWidths[162] >> 1);
                markerY = selectedRow * 20 + (20 - (GameResources.imageHeights[162] >> 1) >> 1);
                // Centres the view on the marker: half the image width across, and a quarter of
                // the image height (half a frame) down.
                setCamera(markerX + (GameResources.imageWidths[162] >> 1), markerY + (GameResources.imageHeights[162] >> 2));
                break;
            case 6:
                setCamera(cursorX, cursorY);
                break;
            default:
                setCamera(player.posX, player.posY);
                break;
        }
        // The drawing order sets the layering: map with units and shots, effects, status bar (only
        // in play), towers, planes, arrows, then gold, timer and hint, and last the modal panel
        // for the state.
        drawMap(g);
        drawEffects(g);
        if (screenState == -1) {
            drawMapHud(g);
        }
        drawTowers(g);
        drawPlanes(g);
        drawOffscreenArrows(g);
        if (screenState == 6) {
            drawFrameBorder(g);
        }
        drawGold(g);
        // Tower defense shows the countdown to the next wave; survival shows the time survived.
        switch (gameMode) {
            case 1:
                drawTimer(g, waveDelay);
                break;
            case 2:
                drawTimer(g, elapsedTicks);
                break;
        }
        drawClueHint(g);
        switch (screenState) {
            case 0:
                drawPauseMenu(g);
                return;
            case 1:
                drawDefeatDialog(g);
                return;
            case 2:
                drawDialogButtons(g, "恭喜你:任务完成!", null, null, "按0键");
                return;
            case 3:
                drawBuildScreen(g);
                return;
            case 4:
                drawStatsScreen(g);
                return;
            case 5:
                drawMissionScreen(g);
                break;
            case 7:
                drawDialogButtons(g, "建塔键:1-3-7-9", "开启", "取消", null);
                return;
        }
    }

    public static final void updateScreen() {
        // Dispatches a key press by state. State 7 closes on either the confirm keys or the cancel
        // keys.
        switch (screenState) {
            case -1:
                handleMapKey();
                return;
            case 0:
                handleOverlayKey();
                return;
            case 1:
                handleDefeatKey();
                return;
            case 2:
                handleWinKey();
                return;
            case 3:
                handleBuildKey();
                return;
            case 4:
                handleStatsKey();
                return;
            case 5:
                handleMissionKey();
                return;
            case 6:
                handleScoutKey(false);
                return;
            case 7:
                switch (GameCanvas.keyCode) {
                    case -22:
                    case 35:
                        screenState = -1;
                        return;
                    case -21:
                    case -5:
                    case 42:
                    case 53:
                        screenState = -1;
                        return;
                    default:
                        return;
                }
        }
    }

    private static final void handleMissionKey() {
        // Up and down scroll the text before the close keys are checked.
        TextRenderer.handleKey(GameCanvas.keyCode);
        switch (GameCanvas.keyCode) {
            case -22:
            case 35:
                switch (gameMode) {
                    case 1:
                        // levelIndex reaches 5 only after the last tower defense level, when
                        // handleStatsKey showed the closing text; closing it returns to the main
                        // menu.
                        if (levelIndex >= 5) {
                            GameResources.clear();
                            GameResources.setState((byte) 0);
                            GameResources.addPendingBuffer(GameCanvas.canvasState, (byte) 1);
                            GameResources.addPendingBuffer(MainMenu.state, (byte) -1);
                            return;
                        }
                        screenState = -1;
                        dialogText = null;
                        return;
                    case 2:
                        screenState = -1;
                        dialogText = null;
                        return;
                    case 8:
                        screenState = -1;
                        // Refills the step countdown, so the same dialog returns later if the step
                        // is not done.
                        tutorialDelays[tutorialStep][0] = tutorialDelays[tutorialStep][1];
                        return;
                    default:
                        return;
                }
        }
    }

    private static final void handleStatsKey() {
        // The 0 key and the soft keys confirm once the tally is done; fire or 5 skips the tally.
        switch (GameCanvas.keyCode) {
            case -22:
            case -21:
            case 48:
                if (!statsDone) {
                    return;
                }
                // Drama saves and goes to resource state 2. Tower defense saves and, after the
                // last level, shows the all-win text instead of moving on. Survival returns to the
                // main menu without saving. The tutorial records its completion.
                switch (gameMode) {
                    case 0:
                        saveGame();
                        GameResources.clear();
                        GameResources.setState((byte) 2);
                        GameResources.addPendingBuffer(GameCanvas.canvasState, (byte) 1);
                        return;
                    case 1:
                        saveGame();
                        if (levelIndex >= 5) {
                            screenState = 5;
                            dialogText = GameUtil.wrapText(GameUtil.readText("/td_map/td_all_win.txt", "UTF-8"), 140, GameUtil.font);
                            TextRenderer.clearText();
                            return;
                        }
                        GameResources.clear();
                        GameResources.setState((byte) 1);
                        GameResources.addPendingBuffer(GameCanvas.canvasState, (byte) 2);
                        return;
                    case 2:
                        GameResources.clear();
                        GameResources.setState((byte) 0);
                        GameResources.addPendingBuffer(GameCanvas.canvasState, (byte) 1);
                        GameResources.addPendingBuffer(MainMenu.state, (byte) -1);
                        return;
                    case 8:
                        MainMenu.finishProgress = 1;
                        MainMenu.saveFinishProgress();
                        GameResources.clear();
                        GameResources.setState((byte) 8);
                        GameResources.addPendingBuffer(GameCanvas.canvasState, (byte) 1);
                        return;
                    default:
                        return;
                }
            case -5:
            case 53:
                if (!statsDone) {
                    // Skip path: adds every row's kills times its points at once, so 4 kills in
                    // row 2 add 4 * 170 = 680. Setting statIndex to 6 keeps drawStatsScreen from
                    // adding the total a second time.
                    for (int i = 0; i < statTable.length; i++) {
                        score += statTable[i][0] * killScores[i];
                        statTable[i][1] = statTable[i][0];
                    }
                    statRows = (byte) statTable.length;
                    statIndex = (byte) statTable.length;
                    statsDone = true;
                    return;
                }
                break;
        }
    }

    private static final void handleWinKey() {
        switch (GameCanvas.keyCode) {
            // Only the 0 key leaves the win banner.
            case 48:
                screenState = 4;
                break;
        }
    }

    private static final void handleDefeatKey() {
        switch (GameCanvas.keyCode) {
            // # shows rankings in modes 0..2, or records completion and returns to the main menu
            // in the tutorial.
            case -22:
            case 35:
                switch (gameMode) {
                    case 0:
                    case 1:
                    case 2:
                        showRankingScreen(Display.getDisplay(MainMIDlet.instance));
                        return;
                    case 8:
                        MainMenu.finishProgress = 1;
                        MainMenu.saveFinishProgress();
                        GameResources.clear();
                        GameResources.setState((byte) 0);
                        GameResources.addPendingBuffer(GameCanvas.canvasState, (byte) 1);
                        GameResources.addPendingBuffer(MainMenu.state, (byte) -1);
                        return;
                    default:
                        return;
                }
            // Retry reloads the game state with nextAction 0, so the mode init resets the hero but
            // keeps gold and level.
            case -21:
            case 42:
                nextAction = 0;
                GameResources.clear();
                GameResources.setState((byte) 1);
                GameResources.addPendingBuffer(GameCanvas.canvasState, (byte) 2);
                return;
        }
    }

    private static final void showRankingScreen(Display display) {
        // A new high score asks for a name first; otherwise the ranking list opens directly.
        if (newHighScore) {
            display.setCurrent(new NameInputForm());
            return;
        }
        display.setCurrent(new ScoreForm());
    }

    private static final void callAirstrike() {
        // The tutorial never consumes airstrike charges. Outside it, with no charges left, prompt 1
        // is shown instead.
        if (gameMode == 8) {
            spawnAirstrike();
            return;
        }
        if (airstrikeCharges > 0) {
            spawnAirstrike();
            airstrikeCharges--;
            return;
        }
        Prompt.show(1);
    }

    private static final void openBuildCursor() {
        // No build cursor opens while the player is following.
        if (player.following) {
            return;
        }
        screenState = 3;
        // Picks the tile 10 pixels past the sprite edge the player faces. Facing 5 at posX 35 with
        // spriteWidth 20 gives column (35 + 20 + 10) / 20 = 3. Directions other than 0, 3, 5 and 6
        // keep the previous selection.
        switch (player.direction) {
            case 0:
                selectedCol = (player.posX + player.spriteWidth / 2) / 20;
                selectedRow = (player.posY - 10) / 20;
                break;
            case 3:
                selectedCol = (player.posX + player.spriteWidth / 2) / 20;
                selectedRow = (player.posY + player.spriteHeight + 10) / 20;
                break;
            case 5:
                selectedCol = (player.posX + player.spriteWidth + 10) / 20;
                selectedRow = (player.posY + player.spriteHeight / 2) / 20;
                break;
            case 6:
                selectedCol = (player.posX - 10) / 20;
                selectedRow = (player.posY + player.spriteHeight / 2) / 20;
                break;
        }
        // A tile off the map falls back to the tile under the screen centre.
        if (selectedRow < 0 || (selectedCol < 0 | selectedRow >= mapRows) || selectedCol >= mapCols) {
            selectedCol = (cameraX + 120) / 20;
            selectedRow = (cameraY + 160) / 20;
        }
    }

    private static final void handleMapKey() {
        // Movement keys reach the player only when not respawning, and the tutorial key check runs
        // with them.
        if (respawnTimer == 0) {
            player.handleKeyPress();
            checkTutorialKeys();
        }
        switch (GameCanvas.keyCode) {
            case -22:
                createPauseMenu();
                screenState = 0;
                return;
            case 35:
                // The free camera starts at the current view centre, so opening it does not make
                // the view jump.
                cursorX = cameraX + 120;
                cursorY = cameraY + 160;
                screenState = 6;
                completeTutorialStep3();
                break;
            case 42:
                callAirstrike();
                completeTutorialStep4();
                return;
            case 48:
                openBuildCursor();
                return;
            // Number keys 1, 3, 7 and 9 open the build key hint dialog.
            case 49:
            case 51:
            case 55:
            case 57:
                screenState = 7;
                return;
        }
    }

    private static final void handleBuildKey() {
        switch (subState) {
            case -1:
                handleChoiceKey(false);
                return;
            case 0:
                handleTowerSelectKey();
                return;
            case 1:
                handleUpgradeKey();
                break;
        }
    }

    private static final void handleChoiceKey(boolean isMove) {
        // Move mode is called by updateGame on each tick while a key is held. It wraps at the map
        // edges: moving right from column mapCols - 1 lands on column 0.
        if (isMove) {
            switch (GameCanvas.keyCode) {
                case -4:
                case 54:
                    selectedCol++;
                    if (selectedCol > mapCols - 1) {
                        selectedCol = 0;
                    }
                    return;
                case -3:
                case 52:
                    selectedCol--;
                    if (selectedCol < 0) {
                        selectedCol = mapCols - 1;
                    }
                    return;
                case -2:
                case 56:
                    selectedRow++;
                    if (selectedRow > mapRows - 1) {
                        selectedRow = 0;
                    }
                    return;
                case -1:
                case 50:
                    selectedRow--;
                    if (selectedRow < 0) {
                        selectedRow = mapRows - 1;
                    }
                    return;
            }
            return;
        }
        switch (GameCanvas.keyCode) {
            case -22:
            case 48:
                subState = -1;
                screenState = -1;
                break;
            case -21:
            case -5:
            case 42:
            case 53:
                // canBuildHere switches to the upgrade stage itself when a tower stands on the
                // tile. It returns false then, so the type menu does not open over it.
                if (canBuildHere()) {
                    subState = 0;
                    loadBuildText();
                    return;
                }
                break;
        }
    }

    private static final void handleTowerSelectKey() {
        switch (GameCanvas.keyCode) {
            case -22:
            case 35:
                subState = -1;
                break;
            case -21:
            case -5:
            case 42:
            case 53:
                tryBuildSelected();
                return;
            case -4:
            case 54:
                // The five types wrap both ways: right from 4 goes to 0, and left from 0 goes to
                // 4.
                towerType++;
                if (towerType > 4) {
                    towerType = 0;
                }
                loadBuildText();
                return;
            case -3:
            case 52:
                towerType--;
                if (towerType < 0) {
                    towerType = 4;
                }
                loadBuildText();
                return;
            case -2:
            case -1:
            case 50:
            case 56:
                // Up and down scroll the description text.
                TextRenderer.handleKey(GameCanvas.keyCode);
                return;
        }
    }

    /**
     * Tower.buildCosts is read at towerType 0..4.
     */
    public static final boolean tryBuildSelected() {
        // Building is not done here. player.selected is set for the player to act on, and the menu
        // closes whether or not gold suffices.
        if (gold >= Tower.buildCosts[towerType]) {
            player.selected = true;
            subState = -1;
            screenState = -1;
            return true;
        }
        messageIndex = 12;
        messageTimer = 20;
        subState = -1;
        screenState = -1;
        if (gameMode != 8) {
            // The tutorial shows only the hint image, not the prompt.
            Prompt.show(2);
        }
        return false;
    }

    private static final void handleUpgradeKey() {
        switch (GameCanvas.keyCode) {
            case -22:
            case 35:
                subState = -1;
                break;
            case -21:
            case -5:
            case 42:
            case 53:
                applyUpgradeChoice();
                return;
            case -4:
            case 54:
                // The two choices wrap: right from 1 gives 0, and left from 0 gives 1.
                upgradeChoice++;
                if (upgradeChoice > 1) {
                    upgradeChoice = 0;
                }
                loadUpgradeText();
                return;
            case -3:
            case 52:
                upgradeChoice--;
                if (upgradeChoice < 0) {
                    upgradeChoice = 1;
                }
                loadUpgradeText();
                return;
            case -2:
            case -1:
            case 50:
            case 56:
                TextRenderer.handleKey(GameCanvas.keyCode);
                return;
        }
    }

    private static final void applyUpgradeChoice() {
        // Every tower whose covers() matches the selected tile is handled; the loop does not stop
        // at the first match.
        for (int i = towers.size() - 1; i >= 0; i--) {
            Tower tower;
            if ((tower = (Tower) towers.elementAt(i)).covers(selectedRow, selectedCol)) {
                if (upgradeChoice == 0) {
                    // A negative tower level closes the menu without any action.
                    if (tower.level < 0) {
                        subState = -1;
                        screenState = -1;
                    } else {
                        // A level equal to the number of upgrade prices means the tower cannot be
                        // upgraded further. Message 11 shows and the screen returns to tile
                        // choice.
                        if (tower.level == Tower.upgradeCosts[tower.type].length) {
                            messageIndex = 11;
                            messageTimer = 20;
                            subState = -1;
                            screenState = 3;
                            return;
                        }
                        if (gold >= tower.upgradeCost()) {
                            // The upgrade is charged and buildProgress reset only when
                            // buildProgress equals 200. Otherwise the menu closes and nothing is
                            // spent.
                            if (tower.buildProgress == 200) {
                                tower.buildProgress = 0;
                                subState = -1;
                                screenState = -1;
                                gold -= tower.upgradeCost();
                                completeTutorialStep2();
                                return;
                            }
                            subState = -1;
                            screenState = -1;
                            return;
                        }
                        messageIndex = 12;
                        messageTimer = 20;
                        subState = -1;
                        screenState = -1;
                        if (gameMode != 8) {
                            Prompt.show(2);
                        }
                    }
                } else if (upgradeChoice == 1) {
                    // Marking only flags the tower. updateTowers pays out and clears the tile once
                    // marked becomes 2.
                    tower.marked = 1;
                    subState = -1;
                    screenState = -1;
                    completeTutorialStep2();
                }
            }
        }
    }

    public static final boolean canBuildHere() {
        // Codes 47..50 are spawn tiles and 100 is the player start; none of them may be built on.
        switch (objectLayer[selectedRow][selectedCol]) {
            case 47:
            case 48:
            case 49:
            case 50:
            case 100:
                messageIndex = 0;
                messageTimer = 20;
                return false;
            // Tower tiles 65..93, in four ranges, open the upgrade stage for their family and
            // return false.
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
                subState = 1;
                upgradeTowerType = 0;
                loadUpgradeText();
                screenState = 3;
                return false;
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
                subState = 1;
                upgradeTowerType = 1;
                loadUpgradeText();
                screenState = 3;
                return false;
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
                subState = 1;
                upgradeTowerType = 2;
                loadUpgradeText();
                screenState = 3;
                return false;
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
            case 93:
                subState = 1;
                upgradeTowerType = 3;
                loadUpgradeText();
                screenState = 3;
                return false;
            default:
                // getTileCode returns -2 for tiles that do not block. The player must be able to
                // path to the tile, and in tower defense at least one spawn point must still reach
                // the base once the tile is blocked.
                if (getTileCode(selectedCol * 20, selectedRow * 20) == -2) {
                    if (!player.findPath(selectedRow, selectedCol)) {
                        messageIndex = 1;
                        messageTimer = 20;
                        return false;
                    }
                    if (gameMode == 1 && !hasPathAfterBlock(selectedRow, selectedCol, base.posY / 20, base.posX / 20)) {
                        messageIndex = 0;
                        messageTimer = 20;
                        return false;
                    }
                    return true;
                }
                messageIndex = 0;
                messageTimer = 20;
                return false;
        }
    }

    /**
     * Works like canBuildHere but allows spawn and player start tiles, skips the tower defense
     * route check, and reports a blocked or unreachable tile with message 1.
     */
    public static final boolean canPlaceHere() {
        switch (objectLayer[selectedRow][selectedCol]) {
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
                subState = 1;
                upgradeTowerType = 0;
                loadUpgradeText();
                screenState = 3;
                return false;
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
                subState = 1;
                upgradeTowerType = 1;
                loadUpgradeText();
                screenState = 3;
                return false;
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
                subState = 1;
                upgradeTowerType = 2;
                loadUpgradeText();
                screenState = 3;
                return false;
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
            case 93:
                subState = 1;
                upgradeTowerType = 3;
                loadUpgradeText();
                screenState = 3;
                return false;
            default:
                if (getTileCode(selectedCol * 20, selectedRow * 20) == -2) {
                    if (!player.findPath(selectedRow, selectedCol)) {
                        messageIndex = 1;
                        messageTimer = 20;
                        return false;
                    }
                    return true;
                }
                messageIndex = 1;
                messageTimer = 20;
                return false;
        }
    }

    public static final void handleKeyRelease() {
        // Releases are ignored while respawning, as presses are in handleMapKey.
        if (respawnTimer == 0) {
            player.handleKeyRelease();
        }
    }

    private static final void touchStats(int x, int y) {
        // Touch handlers turn a tap into a key code and reuse the key handler. The box x 48..189,
        // y 211..232 is fire (skip the tally); the band x 81..158 with y greater than 284 is the 0
        // key.
        if (x > 47 && y > 210 && x < 190 && y < 233) {
            GameCanvas.keyCode = -5;
        } else if (x > 80 && y > 284 && x < 159) {
            GameCanvas.keyCode = 48;
        } else {
            return;
        }
        handleStatsKey();
    }

    private static final void touchDefeat(int x, int y) {
        // The bottom-left corner retries; the bottom-right corner shows rankings or leaves.
        if (x < 72 && y > 284) {
            GameCanvas.keyCode = -21;
        } else if (x > 168 && y > 284) {
            GameCanvas.keyCode = -22;
        } else {
            return;
        }
        handleDefeatKey();
    }

    private static final void touchWin(int x, int y) {
        if (x > 92 && y > 284 && x < 148) {
            GameCanvas.keyCode = 48;
            handleWinKey();
        }
    }

    private static final void touchMap(int x, int y) {
        // A strip at the right edge holds five 16-pixel buttons starting at y 124. (y - 123) / 16
        // maps y 160 to 2, which is the 0 key and opens the build cursor.
        if (x > 219 && y > 123 && y < 203) {
            boolean handled = true;
            switch ((y - 123) / 16) {
                case 0:
                    GameCanvas.keyCode = -5;
                    break;
                case 1:
                    GameCanvas.keyCode = 42;
                    break;
                case 2:
                    GameCanvas.keyCode = 48;
                    break;
                case 3:
                    GameCanvas.keyCode = 35;
                    break;
                case 4:
                    GameCanvas.keyCode = -22;
                    break;
                default:
                    handled = false;
                    break;
            }
            if (handled) {
                handleMapKey();
                return;
            }
        }
        // a second tap on the same tile opens the build menu; otherwise the tap steers the player
        boolean steer = true;
        if (pendingTouchRow != -1 && pendingTouchCol != -1) {
            // A second tap counts only on the very tile of the first one. On any other tile the
            // pending tile stays and the tap steers.
            int row = (cameraY + y) / 20;
            int col = (cameraX + x) / 20;
            if (row == pendingTouchRow && col == pendingTouchCol) {
                selectedRow = row;
                selectedCol = col;
                // canBuildHere may open the upgrade stage instead, in which case the type menu is
                // skipped.
                if (canBuildHere()) {
                    subState = 0;
                    screenState = 3;
                    loadBuildText();
                }
                pendingTouchRow = -1;
                pendingTouchCol = -1;
                steer = false;
            }
        } else {
            pendingTouchRow = (cameraY + y) / 20;
            pendingTouchCol = (cameraX + x) / 20;
        }
        if (steer && respawnTimer == 0) {
            player.handleTouch(x, y);
        }
    }

    private static final void touchMission(int x, int y) {
        // The bottom-right corner closes; taps above y 160 scroll up and the rest scroll down.
        if (x > 192 && y > 284) {
            GameCanvas.keyCode = -22;
        } else if (y < 160) {
            GameCanvas.keyCode = -1;
        } else {
            if (y < 160) {
                return;
            }
            GameCanvas.keyCode = -2;
        }
        handleMissionKey();
    }

    private static final void handleScoutTouch(int x, int y, boolean isMove) {
        // The screen edges act as directions: top and bottom bands between x 60 and 180, left and
        // right bands between y 60 and 260. Any other tap, centre or corner, leaves the view.
        if (x > 60 && y < 60 && x < 180) {
            GameCanvas.keyCode = -1;
        } else if (x > 60 && y > 260 && x < 180) {
            GameCanvas.keyCode = -2;
        } else if (y > 60 && x < 60 && y < 260) {
            GameCanvas.keyCode = -3;
        } else if (y > 60 && x > 180 && y < 260) {
            GameCanvas.keyCode = -4;
        } else {
            GameCanvas.keyCode = -22;
            handleScoutKey(false);
            return;
        }
        handleScoutKey(isMove);
    }

    private static final void touchOverlay(int x, int y) {
        // The settings and help pages take touch through MainMenu and close when it leaves -22 in
        // the key code.
        switch (overlayState) {
            case 0:
                MainMenu.pointerSettings(x, y);
                if (GameCanvas.keyCode == -22) {
                    overlayState = -1;
                }
                return;
            case 1:
                MainMenu.pointerHelp(x, y);
                if (GameCanvas.keyCode == -22) {
                    overlayState = -1;
                }
                return;
            default:
                // In the pause list, the upper box moves up, the lower box moves down and the
                // narrow middle band selects; a tap anywhere else goes back.
                if (x > 89 && y > 88 && x < 151 && y < 151) {
                    GameCanvas.keyCode = -1;
                } else if (x > 89 && y > 168 && x < 151 && y < 231) {
                    GameCanvas.keyCode = -2;
                } else if (x > 89 && y > 151 && x < 151 && y < 168) {
                    GameCanvas.keyCode = -5;
                } else {
                    GameCanvas.keyCode = -22;
                }
                handleOverlayKey();
                return;
        }
    }

    private static final void touchBuild(int x, int y) {
        switch (subState) {
            case -1: {
                // Tile stage: strip button 2 closes, tapping the selected tile again tries to
                // build, and any other tap moves the selection there.
                if (x > 219 && y > 123 && y < 203) {
                    switch ((y - 123) / 16) {
                        case 2:
                            GameCanvas.keyCode = 48;
                            subState = -1;
                            screenState = -1;
                            return;
                    }
                }
                int row = (cameraY + y) / 20;
                int col = (cameraX + x) / 20;
                if (row == selectedRow && col == selectedCol) {
                    if (canBuildHere()) {
                        subState = 0;
                        loadBuildText();
                        return;
                    }
                    break;
                }
                selectedCol = col;
                selectedRow = row;
                return;
            }
            case 0:
                if (x > 52 && y > 81 && x < 188 && y < 111) {
                    // Icons are 27 px wide from x = 53 to 187. For example, x = 100 gives 47 / 27
                    // = 1. Tapping the highlighted icon again builds it.
                    int type = (x - 53) / 27;
                    if (towerType == type) {
                        tryBuildSelected();
                        return;
                    }
                    towerType = (byte) type;
                    if (type != -1) {
                        loadBuildText();
                        return;
                    }
                    break;
                }
                // Strip button 2 closes the menu; other strip taps do nothing.
                if (x > 219 && y > 123 && y < 203) {
                    switch ((y - 123) / 16) {
                        case 2:
                            GameCanvas.keyCode = 48;
                            subState = -1;
                            screenState = -1;
                            break;
                    }
                    return;
                }
                // The upper half of the text panel scrolls up and the lower half scrolls down;
                // taps outside every region close the menu.
                if (x > 45 && y > 119 && x < 195 && y < 183) {
                    GameCanvas.keyCode = -1;
                    TextRenderer.handleKey(GameCanvas.keyCode);
                    return;
                }
                if (x > 45 && y > 183 && x < 195 && y < 248) {
                    GameCanvas.keyCode = -2;
                    TextRenderer.handleKey(GameCanvas.keyCode);
                    return;
                }
                GameCanvas.keyCode = 48;
                subState = -1;
                screenState = -1;
                return;
            case 1:
                // The left button upgrades and the right button removes. The first tap selects a
                // button, and a second tap on it applies the choice.
                if (x > 45 && y > 72 && x < 120 && y < 119) {
                    if (upgradeChoice != 0) {
                        upgradeChoice = 0;
                        loadUpgradeText();
                        return;
                    }
                    applyUpgradeChoice();
                    return;
                }
                if (x > 120 && y > 72 && x < 195 && y < 119) {
                    if (upgradeChoice != 1) {
                        upgradeChoice = 1;
                        loadUpgradeText();
                        return;
                    }
                    applyUpgradeChoice();
                    return;
                }
                if (x > 219 && y > 123 && y < 203) {
                    switch ((y - 123) / 16) {
                        case 2:
                            GameCanvas.keyCode = 48;
                            subState = -1;
                            screenState = -1;
                            break;
                    }
                    return;
                }
                if (x > 45 && y > 119 && x < 195 && y < 183) {
                    GameCanvas.keyCode = -1;
                    TextRenderer.handleKey(GameCanvas.keyCode);
                    return;
                }
                if (x > 45 && y > 183 && x < 195 && y < 248) {
                    GameCanvas.keyCode = -2;
                    TextRenderer.handleKey(GameCanvas.keyCode);
                    return;
                }
                GameCanvas.keyCode = 48;
                subState = -1;
                screenState = -1;
                break;
        }
    }

    public static final void handleTouch(int x, int y) {
        // Touch counterpart of updateScreen; state 7 ignores taps.
        switch (screenState) {
            case -1:
                touchMap(x, y);
                return;
            case 0:
                touchOverlay(x, y);
                return;
            case 1:
                touchDefeat(x, y);
                return;
            case 2:
                touchWin(x, y);
                return;
            case 3:
                touchBuild(x, y);
                return;
            case 4:
                touchStats(x, y);
                return;
            case 5:
                touchMission(x, y);
                return;
            case 6:
                handleScoutTouch(x, y, false);
                break;
        }
    }

    /**
     * One simulation tick, run in this order: player (or respawn countdown), units (or slow
     * effect), shots, towers, planes, then the mode's win check.
     */
    public static final void updateGame() {
        try {
            // A first map tap is forgotten every tenth frame.
            if (GameCanvas.frameCount % 10 == 0) {
                pendingTouchRow = -1;
                pendingTouchCol = -1;
            }
            // Modal states freeze the simulation. The build screen moves only its tile cursor
            // while a key is held; the free camera view moves its cursor but lets play continue.
            switch (screenState) {
                case 0:
                case 1:
                case 2:
                case 4:
                case 5:
                case 7:
                    return;
                case 3:
                    if (subState == -1 && GameCanvas.keyState == 10000) {
                        handleChoiceKey(true);
                    }
                    return;
                case 6:
                    if (GameCanvas.keyState == 10000) {
                        // A pointer position other than zero means a held touch drives the camera
                        // instead of the keys.
                        if (GameCanvas.pointerX != 0 && GameCanvas.pointerY != 0) {
                            handleScoutTouch(GameCanvas.pointerX, GameCanvas.pointerY, true);
                            break;
                        }
                        handleScoutKey(true);
                    }
                    break;
            }
            if (respawnTimer == 0) {
                player.update();
                if (pickup != null) {
                    checkPickup();
                }
            } else {
                respawnTimer--;
                // When the timer runs out, the player reappears on the start tile with full health
                // and 70 ticks of pulseTime (the second assignment replaces the first), and one
                // life is spent. At zero lives nothing happens here, because endMission has
                // already run.
                if (respawnTimer == 0 && lives > 0) {
                    placePlayer();
                    player.pulseTime = 100;
                    player.pulseTime = 70;
                    player.health = player.maxHealth;
                    player.state = -1;
                    player.pendingDirection = -1;
                    lives--;
                }
            }
            // During the slow effect, units only take poison damage; their own update and the
            // spawners do not run.
            if (slowTimer == 0) {
                updateUnits();
            } else {
                updateSlowedUnits();
                slowTimer--;
            }
            updateProjectiles();
            updateTowers();
            updatePlanes();
            // Drama and the tutorial win when killCount reaches spawnLimit; tower defense needs
            // the last wave and waveTotal kills; survival only counts time. The win state makes
            // later ticks return early, so a level is counted only once.
            switch (gameMode) {
                case 0:
                    if (killCount >= spawnLimit) {
                        screenState = 2;
                        levelIndex++;
                        if (levelIndex > unlockedLevel) {
                            unlockedLevel++;
                            return;
                        }
                    }
                    break;
                case 1:
                    if (waveIndex == waveCount - 1 && killCount >= waveTotal) {
                        screenState = 2;
                        levelIndex++;
                        if (levelIndex > unlockedLevel) {
                            unlockedLevel++;
                            return;
                        }
                    }
                    break;
                case 2:
                    elapsedTicks++;
                    return;
                case 8:
                    updateTutorial();
                    if (killCount >= spawnLimit) {
                        screenState = 2;
                        levelIndex++;
                        if (levelIndex > unlockedLevel) {
                            unlockedLevel++;
                            return;
                        }
                    }
                    break;
                default:
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final void drawDefeatDialog(Graphics g) {
        switch (gameMode) {
            case 0:
            case 1:
            case 2:
                // A null base means the base was destroyed, so the base-lost text is shown.
                if (base == null) {
                    drawDialogButtons(g, "基地失守,任务失败!", "重玩本关", "查看排行", null);
                    return;
                }
                drawDialogButtons(g, "角色死亡,任务失败!", "重玩本关", "查看排行", null);
                return;
            case 8:
                if (base == null) {
                    drawDialogButtons(g, "基地失守,任务失败!", "重玩本关", "回主菜单", null);
                    return;
                }
                drawDialogButtons(g, "角色死亡,任务失败!", "重玩本关", "回主菜单", null);
                break;
        }
    }

    private static final void drawTimer(Graphics g, int current) {
        // Ticks are shown at ten per second: 1234 ticks is 123 seconds, drawn as 02:03.
        int minutes = current / 10 / 60;
        int seconds = current / 10 % 60;
        GameUtil.drawNumberAligned(g, minutes < 10 ? "0" + minutes : "" + minutes, 212, 5, GameResources.imageWidths[148] / 10, GameResources.imageHeights[148], 0, GameResources.images[148]);
        // The part of image 148 past its ten digit cells is drawn between minutes and seconds,
        // visible for 5 frames out of every 10.
        if (GameCanvas.frameCount % 10 < 5) {
            GameUtil.drawClipped(g, GameResources.images[148], 212, 5, GameResources.imageWidths[148] - GameResources.imageWidths[148] / 10 * 10, GameResources.imageHeights[148], -GameResources.imageWidths[148] / 10 * 10, 0);
        }
        GameUtil.drawNumber(g, seconds < 10 ? "0" + seconds : "" + seconds, 217, 5, GameResources.imageWidths[148] / 10, GameResources.imageHeights[148], 0, GameResources.images[148]);
    }

    private static final void drawFrameBorder(Graphics g) {
        // Draws image 171 centred on each screen edge, using the MIDP Sprite transforms 0 (none),
        // 3 (rotate 180), 6 (rotate 270) and 5 (rotate 90) for top, bottom, left and right.
        g.setClip(0, 0, 240, 320);
        g.drawRegion(GameResources.images[171], 0, 0, GameResources.imageWidths[171], GameResources.imageHeights[171], 0, 240 - GameResources.imageWidths[171] >> 1, 0, 0);
        g.drawRegion(GameResources.images[171], 0, 0, GameResources.imageWidths[171], GameResources.imageHeights[171], 3, 240 - GameResources.imageWidths[171] >> 1, 320 - GameResources.imageHeights[171], 0);
        g.drawRegion(GameResources.images[171], 0, 0, GameResources.imageWidths[171], GameResources.imageHeights[171], 6, 0, 320 - GameResources.imageWidths[171] >> 1, 0);
        g.drawRegion(GameResources.images[171], 0, 0, GameResources.imageWidths[171], GameResources.imageHeights[171], 5, 240 - GameResources.imageHeights[171], 320 - GameResources.imageWidths[171] >> 1, 0);
    }

    private static final void handleScoutKey(boolean isMove) {
        // A step is taken only while the view centre is more than half a screen from that edge. On
        // a 600-pixel-wide map the cursor moves right until cursorX is 480, where the camera sits
        // at 360, the right edge; setCamera clamps any overshoot.
        if (isMove) {
            switch (GameCanvas.keyCode) {
                case -4:
                case 54:
                    if (cursorX + 120 < mapCols * 20) {
                        cursorX += cursorStep;
                    }
                    return;
                case -3:
                case 52:
                    if (cursorX - 120 > 0) {
                        cursorX -= cursorStep;
                    }
                    return;
                case -2:
                case 56:
                    if (cursorY + 160 < mapRows * 20) {
                        cursorY += cursorStep;
                    }
                    return;
                case -1:
                case 50:
                    if (cursorY - 160 > 0) {
                        cursorY -= cursorStep;
                    }
                    return;
            }
            return;
        }
        // Outside move mode, keys only close the view.
        switch (GameCanvas.keyCode) {
            case -22:
            case 35:
                screenState = -1;
                break;
        }
    }

    private static final void spawnAirstrike() {
        // Divides the 240 x 320 screen into cells the size of image 176. With 40 x 40 cells there
        // are 8 rows and 6 columns, 48 cells in all, so count is drawn between 24 and 29; the
        // upper bound is capped at all cells but 5.
        int rows = 320 / GameResources.imageHeights[176];
        int cols = 240 / GameResources.imageWidths[176];
        byte[][] used = new byte[rows][cols];
        int minCount = rows * cols / 2;
        int maxCount;
        if ((maxCount = rows * cols / 2 + 5) > rows * cols - 5) {
            maxCount = rows * cols - 5;
        }
        int count = GameUtil.randomInt(minCount, maxCount);
        for (int i = count - 1; i >= 0; i--) {
            int row = GameUtil.randomInt(0, rows - 1);
            int col = GameUtil.randomInt(0, cols - 1);
            // Repeated cells are skipped, so fewer planes than count may be created.
            if (used[row][col] == 0) {
                used[row][col] = 1;
                // Each plane starts 240 pixels left of and 320 pixels above its cell's offset.
                int px = col * GameResources.imageWidths[176] - 240;
                int py = row * GameResources.imageHeights[176] - 320;
                planes.addElement(new Plane(px, py));
            }
        }
    }

    private static final void drawPlanes(Graphics g) {
        if (planes != null) {
            for (int i = 0; i < planes.size(); i++) {
                ((Plane) planes.elementAt(i)).draw(g);
            }
        }
    }

    private static final void updatePlanes() {
        if (planes != null) {
            for (int i = planes.size() - 1; i >= 0; i--) {
                Plane plane;
                (plane = (Plane) planes.elementAt(i)).update();
                // Planes whose state reaches 1 are dropped; walking backwards keeps the indices
                // still to be visited valid.
                if (plane.state == 1) {
                    planes.removeElementAt(i);
                }
            }
        }
    }

    public static final void damageUnitsInRect(int x, int y, int w, int h) {
        // Damage is 100 minus defense with a floor of 50: defense 70 gives 50 and defense 20 gives
        // 80. unitDeath removes the unit by index if it dies.
        for (int i = units.size() - 1; i >= 0; i--) {
            Creature unit;
            if (boxOverlap((unit = (Creature) units.elementAt(i)).posX, unit.posY, unit.width, unit.height, x, y, w, h, 0) != null) {
                int damage;
                if ((damage = 100 - unit.defense) < 50) {
                    damage = 50;
                }
                unit.health -= damage;
                unitDeath(unit, i);
            }
        }
    }

    private static final void drawMissionScreen(Graphics g) {
        // The panel height fits every wrapped line plus 20, and the panel is centred vertically.
        TextRenderer.lines = dialogText;
        TextRenderer.configure(15263976, 3487029, 6, 200, true, false);
        int[] colors = {1315860, 7895160, 4539717, 4539717, 3487029, 5592406, 4539717};
        int panelHeight = TextRenderer.lineCount * TextRenderer.lineHeight + 20;
        g.setClip(0, 0, 240, 320);
        GameUtil.drawPanel(g, GameResources.images[154], 27, 320 - panelHeight >> 1, 186, panelHeight, 10, 4539717, colors);
        TextRenderer.draw(g, 120, 160, 1, 1);
        // Mode 0 draws no button here.
        switch (gameMode) {
            case 1:
            case 2:
                drawDialogButtons(g, null, null, "关闭", null);
                return;
            case 8:
                drawDialogButtons(g, null, null, "进行", null);
                break;
        }
    }

    private static final void drawOffscreenArrows(Graphics g) {
        // The arrows blink for 4 frames out of 8. Image 169 holds four frames side by side, one
        // per flag index, drawn at top centre, bottom centre, left middle and right middle.
        if (GameCanvas.frameCount % 8 < 4) {
            for (byte i = 3; i >= 0; i--) {
                if (offscreenFlags[i]) {
                    switch (i) {
                        case 0:
                            drawX = 240 - (GameResources.imageWidths[169] >> 2) >> 1;
                            drawY = 0;
                            break;
                        case 1:
                            drawX = 240 - (GameResources.imageWidths[169] >> 2) >> 1;
                            drawY = 320 - GameResources.imageHeights[169];
                            break;
                        case 2:
                            drawX = 0;
                            drawY = 320 - GameResources.imageHeights[169] >> 1;
                            break;
                        case 3:
                            drawX = 240 - (GameResources.imageWidths[169] >> 2);
                            drawY = 320 - GameResources.imageHeights[169] >> 1;
                            break;
                    }
                    GameUtil.drawClipped(g, GameResources.images[169], drawX, drawY, GameResources.imageWidths[169] >> 2, GameResources.imageHeights[169], -i * (GameResources.imageWidths[169] >> 2), 0);
                }
            }
        }
    }

    private static final void flagOffscreenUnit(Creature a) {
        // Only one arrow shows. The axis with the larger distance from the player wins, and ties
        // go to the vertical axis; a unit at the player's exact position sets none.
        offscreenFlags[3] = false;
        offscreenFlags[2] = false;
        offscreenFlags[1] = false;
        offscreenFlags[0] = false;
        if (Math.abs(a.posY - player.posY) >= Math.abs(a.posX - player.posX)) {
            if (a.posY < player.posY) {
                offscreenFlags[0] = true;
                return;
            }
            if (a.posY > player.posY) {
                offscreenFlags[1] = true;
                return;
            }
            offscreenFlags[0] = false;
            offscreenFlags[1] = false;
            return;
        }
        if (a.posX < player.posX) {
            offscreenFlags[2] = true;
            return;
        }
        if (a.posX > player.posX) {
            offscreenFlags[3] = true;
            return;
        }
        offscreenFlags[2] = false;
        offscreenFlags[3] = false;
    }

    private static final void drawStatsScreen(Graphics g) {
        // The panel is drawn 32, 56 from the screen corner, and the translate is undone before the
        // button is drawn.
        g.translate(32, 56);
        g.setClip(0, 0, 240, 320);
        g.drawImage(GameResources.getImage(167), 0, 0, 0);
        int charW = GameResources.imageWidths[150] / 10;
        // Rows appear one per 5 frames. Once all 6 show, each row's count climbs by one per frame
        // to its kill number; 3 kills in row 1 end at 3 and 390.
        for (int i = 0; i < statRows; i++) {
            GameUtil.drawNumber(g, "" + killScores[i], 73, 13 + i * 24, charW, 20, 0, GameResources.images[150]);
        }
        int total = 0;
        if (statRows == 6) {
            for (int i = 0; i < statIndex + 1 && i < 6; i++) {
                GameUtil.drawNumber(g, "" + statTable[i][1], 130, 13 + i * 24, charW, 20, 0, GameResources.images[150]);
                GameUtil.drawNumber(g, "" + statTable[i][1] * killScores[i], 102, 24 + i * 24, charW, 20, 0, GameResources.images[150]);
                total += statTable[i][1] * killScores[i];
            }
        }
        int totalCharW = GameResources.imageWidths[149] / 10;
        GameUtil.drawNumber(g, "" + total, 116, 162, totalCharW, 20, 0, GameResources.images[149]);
        int scoreCharW = GameResources.imageWidths[148] / 10;
        GameUtil.drawNumber(g, "" + score, 88, 187, scoreCharW, 20, 0, GameResources.images[148]);
        // count the tally up one step per frame
        if (statRows < 6) {
            if (GameCanvas.frameCount % 5 == 0) {
                statRows++;
            }
        } else if (statIndex < 6) {
            // When the last row finishes, the sum is added to score once and confirm becomes
            // possible.
            if (statTable[statIndex][1] == statTable[statIndex][0]) {
                statIndex++;
                if (statIndex == 6) {
                    score += total;
                    statsDone = true;
                }
            } else {
                statTable[statIndex][1]++;
            }
        }
        g.translate(-32, -56);
        if (statsDone) {
            drawDialogButtons(g, null, null, null, "按0键确定");
        }
    }

    private static final void drawBuildScreen(Graphics g) {
        switch (subState) {
            case -1:
                g.translate(-cameraX, -cameraY);
                // The marker swaps between its two frames every frame.
                GameUtil.drawClipped(g, GameResources.images[162], markerX, markerY, GameResources.imageWidths[162], GameResources.imageHeights[162] >> 1, 0, -GameCanvas.frameCount % 2 * (GameResources.imageHeights[162] >> 1));
                g.translate(cameraX, cameraY);
                return;
            case 0: {
                int[] colors = {1315860, 7895160, 4539717, 4539717, 3487029, 5592406, 2368548, 3487029};
                g.setClip(0, 0, 240, 320);
                GameUtil.drawPanel(g, GameResources.images[153], 43, 72, 153, 47, 10, 4539717, colors);
                g.setClip(0, 0, 240, 320);
                g.setColor(10658209);
                // Five icon boxes, 27 pixels apart, starting at x 52. The selection frame, image
                // 163, moves with towerType.
                for (int i = 0; i < 5; i++) {
                    g.drawRect(52 + i * 27, 81, 27, 29);
                }
                // drawMap shows object code c with image 5 + c - 1. These entries therefore draw
                // codes 65, 73, 78 and 86, the first tile of each tower range, and tile 96.
                short[] towerTiles = {64, 72, 77, 85, 95};
                for (int i = 0; i < towerTiles.length; i++) {
                    GameUtil.drawClipped(g, GameResources.images[5 + towerTiles[i]], 56 + i * 27, 86, 20, 20, 0, 0);
                }
                int[] textColors = {1315860, 7895160, 4539717, 4539717, 3487029, 5592406, 4539717};
                g.setClip(0, 0, 240, 320);
                GameUtil.drawPanel(g, GameResources.images[154], 45, 119, 150, 129, 10, 4539717, textColors);
                GameUtil.drawClipped(g, GameResources.images[163], 50 + towerType * 27, 79, GameResources.imageWidths[163], GameResources.imageHeights[163] >> 1, 0, -GameCanvas.frameCount % 2 * (GameResources.imageHeights[163] >> 1));
                g.setClip(0, 0, 240, 320);
                // A page holds 115 / lineHeight lines, and the text is centred vertically in the
                // 115-pixel area.
                TextRenderer.configure(13618637, -2, 115 / TextRenderer.lineHeight, 183, true, false);
                TextRenderer.draw(g, 53, 126 + (115 - TextRenderer.textHeight() >> 1), 0, 0);
                return;
            }
            case 1: {
                int[] colors = {1315860, 7895160, 4539717, 4539717, 3487029, 5592406, 2368548, 3487029};
                g.setClip(0, 0, 240, 320);
                drawX = 45;
                drawY = 72;
                GameUtil.drawPanel(g, GameResources.images[153], drawX, drawY, 75, 47, 10, 4539717, colors);
                String upgradeLabel = "升级";
                drawX = 45 + (75 - GameUtil.stringWidth(upgradeLabel, GameUtil.font) >> 1);
                g.setClip(0, 0, 240, 320);
                drawY = 72 + (47 - GameUtil.fontHeight(GameUtil.font) >> 1);
                GameUtil.drawText(g, upgradeLabel, drawX, drawY, 7759205, 15263976, 0);
                drawX = 120;
                drawY = 72;
                g.setClip(0, 0, 240, 320);
                GameUtil.drawPanel(g, GameResources.images[153], drawX, drawY, 75, 47, 10, 4539717, colors);
                String removeLabel = "拆除";
                drawX = 120 + (75 - GameUtil.stringWidth(removeLabel, GameUtil.font) >> 1);
                g.setClip(0, 0, 240, 320);
                drawY = 72 + (47 - GameUtil.fontHeight(GameUtil.font) >> 1);
                GameUtil.drawText(g, removeLabel, drawX, drawY, 7759205, 15263976, 0);
                int[] textColors = {1315860, 7895160, 4539717, 4539717, 3487029, 5592406, 4539717};
                g.setClip(0, 0, 240, 320);
                GameUtil.drawPanel(g, GameResources.images[154], 45, 119, 150, 129, 10, 4539717, textColors);
                g.setClip(0, 0, 240, 320);
                g.setColor(65535);
                // The highlight box sits over the left button for choice 0 and 75 pixels to the
                // right for choice 1.
                drawX = 52 + 75 * upgradeChoice;
                drawY = 79;
                g.drawRect(drawX, drawY, 61, 33);
                g.setClip(0, 0, 240, 320);
                TextRenderer.configure(13618637, -2, 115 / TextRenderer.lineHeight, 183, true, false);
                TextRenderer.draw(g, 53, 126 + (115 - TextRenderer.textHeight() >> 1), 0, 0);
                break;
            }
        }
    }

    public static final void drawDialogButtons(Graphics g, String l, String dl, String dr, String c) {
        // Any null label is skipped. The message panel is centred at y 142. The three buttons
        // share the bottom row at font height plus 18: left, right and centre, with the centre
        // label blinking.
        int btnH = GameUtil.fontHeight(GameUtil.font) + 18;
        int[] colors = new int[]{1315860, 7895160, 4539717, 4539717, 3487029, 5592406, 4539717};
        if (l != null) {
            int msgW = GameUtil.stringWidth(l, GameUtil.font);
            g.setClip(0, 0, 240, 320);
            GameUtil.drawPanel(g, GameResources.images[154], 240 - msgW - 30 >> 1, 142, msgW + 30, 35, 10, 4539717, colors);
            g.setClip(0, 0, 240, 320);
            GameUtil.drawText(g, l, 240 - GameUtil.stringWidth(l, GameUtil.font) >> 1, 320 - GameUtil.fontHeight(GameUtil.font) >> 1, 7759205, 15263976, 0);
        }
        if (dl != null) {
            int dlW = GameUtil.stringWidth(dl, GameUtil.font) + 24;
            g.setClip(0, 0, 240, 320);
            GameUtil.drawPanel(g, GameResources.images[154], 0, 320 - btnH, dlW, btnH, 10, 4539717, colors);
            g.setClip(0, 0, 240, 320);
            GameUtil.drawText(g, dl, 12, 320 - btnH + 9, 7759205, 15263976, 0);
        }
        if (dr != null) {
            int drW = GameUtil.stringWidth(dr, GameUtil.font) + 24;
            g.setClip(0, 0, 240, 320);
            GameUtil.drawPanel(g, GameResources.images[154], 240 - drW, 320 - btnH, drW, btnH, 10, 4539717, colors);
            g.setClip(0, 0, 240, 320);
            GameUtil.drawText(g, dr, 240 - drW + 12, 320 - btnH + 9, 7759205, 15263976, 0);
        }
        if (c != null) {
            int cW = GameUtil.stringWidth(c, GameUtil.font) + 24;
            g.setClip(0, 0, 240, 320);
            GameUtil.drawPanel(g, GameResources.images[154], 240 - cW >> 1, 320 - btnH, cW, btnH, 10, 4539717, colors);
            if (GameCanvas.frameCount % 10 < 5) {
                g.setClip(0, 0, 240, 320);
                GameUtil.drawText(g, c, (240 - cW >> 1) + 12, 320 - btnH + 9, 7759205, 15263976, 0);
            }
        }
    }

    private static final void drawClueHint(Graphics g) {
        if (messageIndex == -1) {
            return;
        }
        // Each message index maps to one image name; indices outside 0..12 keep the empty name.
        String file = "";
        switch (messageIndex) {
            case 0:
                file = "clue4";
                break;
            case 1:
                file = "clue5";
                break;
            case 2:
                file = "clue3";
                break;
            case 3:
                file = "clue13";
                break;
            case 4:
                file = "clue8";
                break;
            case 5:
                file = "clue2";
                break;
            case 6:
                file = "clue1";
                break;
            case 7:
                file = "clue9";
                break;
            case 8:
                file = "clue10";
                break;
            case 9:
                file = "clue11";
                break;
            case 10:
                file = "clue12";
                break;
            case 11:
                file = "clue6";
                break;
            case 12:
                file = "clue7";
                break;
        }
        // Slot 164 holds the last hint image. When the stored name is not the same String object,
        // the slot is released and reloaded under the new name.
        if (GameResources.imageNames[164] != file) {
            GameResources.releaseImage(164);
        }
        if (GameCanvas.frameCount % 5 < 3) {
            g.setClip(0, 0, 240, 320);
            g.drawImage(GameResources.getImageNamed(164, file), 120, 160, 3);
        }
        // messageTimer counts paint calls, so 20 keeps the hint up for 20 frames. A timer already
        // at 0 leaves the hint up until another message replaces it.
        if (messageTimer > 0 && --messageTimer == 0) {
            messageIndex = -1;
        }
    }

    private static final void loadBuildText() {
        TextRenderer.clearText();
        // Description text for the chosen type, wrapped to 130 pixels.
        TextRenderer.lines = GameUtil.wrapText(GameUtil.readText("/text/build" + towerType + ".txt", "UTF-8"), 130, GameUtil.font);
    }

    private static final void loadUpgradeText() {
        TextRenderer.clearText();
        String text;
        // upgradeChoice is 0 in this branch, so the file name always ends in upgrade0; removal
        // uses one shared text.
        if (upgradeChoice == 0) {
            text = GameUtil.readText("/text/type" + upgradeTowerType + "upgrade" + upgradeChoice + ".txt", "UTF-8");
        } else {
            text = GameUtil.readText("/text/typebackout.txt", "UTF-8");
        }
        TextRenderer.lines = GameUtil.wrapText(text, 130, GameUtil.font);
    }

    private static final void rewardKill(int unitType) {
        // Only types 12..17 pay experience and gold.
        switch (unitType) {
            case 12:
                experience += 2;
                gold += 13;
                break;
            case 13:
                experience += 3;
                gold += 15;
                break;
            case 14:
                experience += 6;
                gold += 18;
                break;
            case 15:
                experience += 8;
                gold += 22;
                break;
            case 16:
                experience += 12;
                gold += 25;
                break;
            case 17:
                experience += 20;
                gold += 30;
                break;
        }
        // A level-up moves heroClass and the player type up by one and clears experience. The
        // check that type % 4 is below 3 stops it at the fourth class of a tier. heroClass 0 needs
        // 50, so three type 17 kills (60 experience) trigger it.
        if (experience >= experienceThresholds[heroClass] && player.type % 4 < 3) {
            heroClass++;
            experience = 0;
            player.setType(player.type + 1);
            messageIndex = 5;
            messageTimer = 20;
        }
        // In survival, types below 12 score (type % 4 + 1) * 130; type 6 gives 390. Other types
        // use killScores: type 14 gives 14 % 6 = 2, which is 170.
        if (gameMode == 2) {
            if (unitType < 12) {
                score += (unitType % 4 + 1) * 130;
                return;
            }
            score += killScores[unitType % 6];
        }
    }

    public static final int[] findCellMatching(byte[][] grid, byte[] targets) {
        // Scans row by row and returns {row, column} of the first cell equal to any target, or
        // null if none matches.
        int[] result = new int[2];
        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[i].length; j++) {
                for (int k = 0; k < targets.length; k++) {
                    if (grid[i][j] == targets[k]) {
                        result[0] = i;
                        result[1] = j;
                        return result;
                    }
                }
            }
        }
        return null;
    }

    public static final void explodeMine(int row, int col, int delay) {
        // Player types 8..11 reach 2, 3, 4 and 6 tiles per arm; any other type reaches 2.
        int[] armLengths = new int[]{2, 3, 4, 6};
        int armIndex = 0;
        if (player.type >= 8 && player.type <= 11) {
            armIndex = player.type - 8;
        }
        byte[] north = new byte[armLengths[armIndex]];
        byte[] east = new byte[armLengths[armIndex]];
        byte[] south = new byte[armLengths[armIndex]];
        byte[] west = new byte[armLengths[armIndex]];
        // The centre cell gets the base delay and arm step k gets delay + k. The arrays only keep
        // blastCell results: 0 lets the arm go on, -1 means off the map and -3 a blocking tile.
        blastCell(row, col, delay);
        for (int i = 0; i < armLengths[armIndex]; i++) {
            // Each arm stops at the first blocked or off-map tile, and each step outward passes a
            // longer delay to its effect.
            north[i] = blastCell(row - (i + 1), col, delay + (i + 1));
            if (north[i] != 0) {
                break;
            }
        }
        for (int i = 0; i < armLengths[armIndex]; i++) {
            east[i] = blastCell(row, col + (i + 1), delay + (i + 1));
            if (east[i] != 0) {
                break;
            }
        }
        for (int i = 0; i < armLengths[armIndex]; i++) {
            south[i] = blastCell(row + (i + 1), col, delay + (i + 1));
            if (south[i] != 0) {
                break;
            }
        }
        for (int i = 0; i < armLengths[armIndex]; i++) {
            west[i] = blastCell(row, col - (i + 1), delay + (i + 1));
            if (west[i] != 0) {
                return;
            }
        }
    }

    public static final void damageTile(int x, int y) {
        // x is the row and y the column. Damage by player type 8..11 is 30, 50, 80 and 120, minus
        // the target's defense.
        int[] damageTable = new int[]{30, 50, 80, 120};
        // Player type 9 deals 50, so a unit with defense 25 takes 25.
        int damageIdx = 0;
        if (player.type >= 8 && player.type <= 11) {
            damageIdx = player.type - 8;
        }
        for (int i = units.size() - 1; i >= 0; i--) {
            Creature unit;
            if (unitOverlapsTile(unit = (Creature) units.elementAt(i), x, y)) {
                int damage;
                if ((damage = damageTable[damageIdx] - unit.defense) <= 10) {
                    damage = 10;
                }
                unit.health -= damage;
                unitDeath(unit, i);
            }
        }
        if (unitOverlapsTile(player, x, y) && player.pulseTime == 0) {
            int damage;
            // The player takes 30 less, and only while pulseTime is 0, with a floor of 10. For
            // example, 50 with defense 5 gives 15.
            if ((damage = damageTable[damageIdx] - player.defense - 30) <= 10) {
                damage = 10;
            }
            player.health -= damage;
            onPlayerDeath();
        }
        // The object codes listed here are cleared to 0 when hit; other tiles are left as they
        // are.
        switch (objectLayer[x][y]) {
            case 38:
            case 39:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 96:
            case 97:
            case 98:
            case 99:
                objectLayer[x][y] = 0;
                break;
        }
    }

    public static final byte blastCell(int row, int col, int delay) {
        // Off the map it returns -1 and adds no effect. On the map the effect is added even when
        // the tile blocks.
        if (row >= 0 && row < mapRows && col >= 0 && col < mapCols) {
            Explosion effect;
            (effect = new Explosion(2)).setPosition(col * 20, row * 20);
            effect.setSize(20, 20);
            effect.delay = delay;
            addEffect(effect);
            // Tile 100 does not stop an arm. Any code from 54 up does, after getting its own
            // explosion.
            if (objectLayer[row][col] == 100) {
                return 0;
            }
            if (objectLayer[row][col] >= 54) {
                return -3;
            }
            return 0;
        }
        return -1;
    }

    public static final boolean unitOverlapsTile(Creature a, int x, int y) {
        // Tests the creature's four corner pixels against the tile; x is the row and y the column.
        // A 10 x 10 creature at (35, 18) covers columns 1..2 and rows 0..1.
        int l = a.posX / 20;
        int r = a.posY / 20;
        if (r == x && l == y) return true;
        l = (a.posX + a.width - 1) / 20;
        r = a.posY / 20;
        if (r == x && l == y) return true;
        l = a.posX / 20;
        r = (a.posY + a.height - 1) / 20;
        if (r == x && l == y) return true;
        l = (a.posX + a.width - 1) / 20;
        r = (a.posY + a.height - 1) / 20;
        if (r == x && l == y) return true;
        return false;
    }

    private static final void createPauseMenu() {
        // The menu is built on the first pause and reused after that.
        if (pauseMenu != null) {
            return;
        }
        pauseMenu = new MenuList(false);
        // The items hold values 0..3. handleOverlayKey treats selectedIndex 0..3 as settings,
        // help, main menu and quit.
        byte[] items = new byte[4];
        items[1] = 1;
        items[2] = 2;
        items[3] = 3;
        pauseMenu.setItems(items, 0, 3);
        pauseMenu.setItemSize(GameResources.imageWidths[4] >> 1, GameResources.imageHeights[4] / 4);
        pauseMenu.select(0);
    }

    private static final void drawPauseMenu(Graphics g) {
        switch (overlayState) {
            case 0:
                MainMenu.drawSettings(g);
                return;
            case 1:
                MainMenu.drawHelp(g);
                return;
            case 2:
                // Overlay 2 leaves for the main menu and overlay 3 quits, both during paint.
                GameResources.clear();
                GameResources.setState((byte) 0);
                GameResources.addPendingBuffer(GameCanvas.canvasState, (byte) 1);
                return;
            case 3:
                MainMIDlet.quit();
                return;
            default: {
                short pw = GameResources.imageWidths[171];
                short ph = GameResources.imageHeights[171];
                g.setClip(0, 0, 240, 320);
                // The two arrows move apart with MainMenu.arrowOffset, above and below image 152.
                g.drawRegion(GameResources.images[171], 0, 0, pw, ph, 0, 240 - pw >> 1, (320 - GameResources.imageHeights[152] >> 1) - ph - 10 - MainMenu.arrowOffset, 0);
                g.setClip(0, 0, 240, 320);
                g.drawRegion(GameResources.images[171], 0, 0, pw, ph, 3, 240 - pw >> 1, (320 + GameResources.imageHeights[152] >> 1) + 10 + MainMenu.arrowOffset, 0);
                g.drawImage(GameResources.images[152], 120, 160, 3);
                // The list is centred vertically.
                drawY = 320 - pauseMenu.getHeight() >> 1;
                pauseMenu.draw(g, 240 - pauseMenu.width >> 1, drawY, GameResources.images[4]);
                MainMenu.updateArrowOffset();
                return;
            }
        }
    }

    private static final void handleOverlayKey() {
        // In the list, keys move the selection; back resumes play; confirm opens settings or help,
        // or saves (except in survival) before leaving or quitting.
        if (overlayState == -1) {
            pauseMenu.handleKey(GameCanvas.keyCode);
            switch (GameCanvas.keyCode) {
                case -22:
                    screenState = -1;
                    break;
                case -21:
                case -5:
                case 53:
                    switch (pauseMenu.selectedIndex) {
                        case 0:
                            overlayState = 0;
                            return;
                        case 1:
                            TextRenderer.clearText();
                            TextRenderer.lines = GameUtil.wrapText(GameUtil.readText("/text/help.txt", "UTF-8"), 220, GameUtil.font);
                            overlayState = 1;
                            return;
                        case 2:
                            if (gameMode != 2) {
                                saveGame();
                            }
                            GameResources.clear();
                            GameResources.setState((byte) 0);
                            GameResources.addPendingBuffer(GameCanvas.canvasState, (byte) 1);
                            GameResources.addPendingBuffer(MainMenu.state, (byte) -1);
                            return;
                        case 3:
                            if (gameMode != 2) {
                                saveGame();
                            }
                            MainMIDlet.quit();
                            break;
                    }
                    return;
            }
            return;
        }
        switch (overlayState) {
            case 0:
                MainMenu.handleSettingsKey();
                break;
            case 1:
                MainMenu.handleHelpKey();
                break;
        }
        // Back leaves settings or help and returns to the list.
        if (GameCanvas.keyCode == -22) {
            overlayState = -1;
        }
    }

    private static final void checkPickup() {
        // A distance of -1 demands more than one pixel of overlap on each axis.
        if (boxOverlap(player.posX, player.posY, player.width, player.height, pickup.posX, pickup.posY, 20, 20, -1) != null) {
            // Kind 0 adds a life, kind 1 gives 100 ticks of pulseTime, kind 2 calls a free
            // airstrike and kind 3 starts 100 ticks of slow.
            switch (pickup.kind) {
                case 0:
                    lives++;
                    messageIndex = 7;
                    messageTimer = 20;
                    break;
                case 1:
                    player.pulseTime = 100;
                    messageIndex = 8;
                    messageTimer = 20;
                    break;
                case 2:
                    messageIndex = 9;
                    messageTimer = 20;
                    spawnAirstrike();
                    break;
                case 3:
                    slowTimer = 100;
                    messageIndex = 10;
                    messageTimer = 20;
                    break;
            }
            pickup = null;
        }
    }

    public static final byte resolveUnitCollision(Creature a) {
        // In mode 1 units never block each other. Touching the player only sets contactKind to
        // 1, and updateUnits then applies the hit.
        if (gameMode == 1) {
            if (collideWith(a, player) != -1) {
                a.contactKind = 1;
            }
            return -1;
        }
        // In other modes, the first unit that blocks a's step decides the result; the player is
        // tested last.
        for (int i = units.size() - 1; i >= 0; i--) {
            byte dir;
            if ((dir = collideWith(a, (Creature) units.elementAt(i))) != -1) {
                return dir;
            }
        }
        return collideWith(a, player);
    }

    private static final byte collideWith(Creature a, Creature b) {
        // While the player is respawning, no contact is reported between any creatures.
        if (respawnTimer != 0) {
            return -1;
        }
        // A creature never collides with itself.
        if (a.serial != b.serial) {
            switch (a.pendingDirection) {
                case 0: {
                    int[] overlap;
                    // The box is tested one speed step ahead. On contact, a takes the step and is
                    // pushed back by the overlap so it ends up touching b. Moving up from posY 50
                    // at speed 4 with height 20, against b at posY 28 with height 20, the overlap
                    // is 2 and a ends at 48, b's bottom edge. A type 17 blast gives -1 instead of
                    // a blocked direction.
                    if ((overlap = boxOverlap(b.posX, b.posY, b.width, b.height, a.posX, a.posY - a.speed, a.width, a.height, 0)) != null) {
                        a.posY -= a.speed;
                        a.posY += overlap[1];
                        if (!handleCollisionDamage(a, b)) {
                            return a.pendingDirection;
                        }
                    }
                    break;
                }
                case 3: {
                    int[] overlap;
                    if ((overlap = boxOverlap(b.posX, b.posY, b.width, b.height, a.posX, a.posY + a.speed, a.width, a.height, 0)) != null) {
                        a.posY += a.speed;
                        a.posY -= overlap[1];
                        if (!handleCollisionDamage(a, b)) {
                            return a.pendingDirection;
                        }
                    }
                    break;
                }
                case 5: {
                    int[] overlap;
                    if ((overlap = boxOverlap(b.posX, b.posY, b.width, b.height, a.posX + a.speed, a.posY, a.width, a.height, 0)) != null) {
                        a.posX += a.speed;
                        a.posX -= overlap[0];
                        if (!handleCollisionDamage(a, b)) {
                            return a.pendingDirection;
                        }
                    }
                    break;
                }
                case 6: {
                    int[] overlap;
                    if ((overlap = boxOverlap(b.posX, b.posY, b.width, b.height, a.posX - a.speed, a.posY, a.width, a.height, 0)) != null) {
                        a.posX -= a.speed;
                        a.posX += overlap[0];
                        if (!handleCollisionDamage(a, b)) {
                            return a.pendingDirection;
                        }
                    }
                    break;
                }
            }
        }
        return -1;
    }

    // type 17 units explode on contact with the opposing side
    private static final boolean handleCollisionDamage(Creature a, Creature b) {
        // Applies only between opposite sides. Damage is attackPower minus the target's defense,
        // with a floor of 1. A player-side type 17 destroys itself and always hits. An enemy type
        // 17 is removed only if its target is alive, and deals damage only while the target's
        // pulseTime is 0.
        if (a.isPlayer ^ b.isPlayer) {
            if (a.type == 17) {
                if (a.isPlayer) {
                    spawnEffectAt(a, 0);
                    a.health = 0;
                    int damage;
                    if ((damage = a.attackPower - b.defense) <= 0) {
                        damage = 1;
                    }
                    b.health -= damage;
                    onPlayerDeath();
                    return true;
                }
                if (b.health > 0) {
                    spawnEffectAt(a, 0);
                    units.removeElement(a);
                    int damage;
                    if ((damage = a.attackPower - b.defense) <= 0) {
                        damage = 1;
                    }
                    if (b.pulseTime == 0) {
                        b.health -= damage;
                    }
                    // The removed unit is counted here because it does not pass through unitDeath.
                    killCount++;
                    onPlayerDeath();
                    return true;
                }
            } else if (b.type == 17) {
                if (b.isPlayer) {
                    spawnEffectAt(b, 0);
                    b.health = 0;
                    int damage;
                    if ((damage = b.attackPower - a.defense) <= 0) {
                        damage = 1;
                    }
                    a.health -= damage;
                    onPlayerDeath();
                    return true;
                }
                if (a.health > 0) {
                    spawnEffectAt(b, 0);
                    units.removeElement(b);
                    int damage;
                    if ((damage = b.attackPower - a.defense) <= 0) {
                        damage = 1;
                    }
                    if (a.pulseTime == 0) {
                        a.health -= damage;
                    }
                    killCount++;
                    onPlayerDeath();
                    return true;
                }
            }
        }
        return false;
    }

    public static final boolean isOutOfBounds(int x, int y) {
        // Edges count as inside: x equal to 20 * mapCols is still in bounds.
        if (x >= 0 && y >= 0 && x <= 20 * mapCols && y <= 20 * mapRows) {
            return false;
        }
        return true;
    }

    private static final void drawUnits(Graphics g) {
        for (int i = 0; i < units.size(); i++) {
            Creature a;
            // Units that overlap the visible tile range are drawn. A drawn unit clears every arrow
            // and an unseen one sets one, so the flags follow the last unit in the list.
            if (((a = (Creature) units.elementAt(i)).posY + a.height) / 20 >= viewTopRow && (a.posX + a.width) / 20 >= viewLeftCol && a.posY / 20 <= viewBottomRow && a.posX / 20 <= viewRightCol) {
                a.draw(g, cameraX, cameraY);
                offscreenFlags[3] = false;
                offscreenFlags[2] = false;
                offscreenFlags[1] = false;
                offscreenFlags[0] = false;
            } else {
                flagOffscreenUnit(a);
            }
        }
    }

    private static final void updateSlowedUnits() {
        for (int i = units.size() - 1; i >= 0; i--) {
            Creature b;
            // While poisonTime is positive, speed is 2 below the type's base and health drops by
            // poisonDamage each tick unless pulseTime is set.
            if ((b = (Creature) units.elementAt(i)).poisonTime > 0) {
                b.speed = Creature.moveSpeeds[b.type] - 2;
                b.poisonTime--;
                if (b.pulseTime == 0) {
                    b.health -= b.poisonDamage;
                    unitDeath(b, i);
                }
            } else {
                // Once poison wears off, speed returns to the type's base. The unit's own update
                // is not called here, so it stays in place.
                b.speed = Creature.moveSpeeds[b.type];
            }
        }
    }

    private static final void updateUnits() {
        for (int i = units.size() - 1; i >= 0; i--) {
            Creature a;
            (a = (Creature) units.elementAt(i)).update();
            if (a.poisonTime > 0) {
                a.speed = Creature.moveSpeeds[a.type] - 2;
                a.poisonTime--;
                if (a.pulseTime == 0) {
                    a.health -= a.poisonDamage;
                    unitDeath(a, i);
                    // unitDeath has already removed a unit at zero health, so the loop moves to
                    // the next index.
                    if (a.health <= 0) {
                        continue;
                    }
                }
            } else {
                a.speed = Creature.moveSpeeds[a.type];
            }
            // A unit whose centre leaves the map is killed and counted like any other kill.
            if (isOutOfBounds(a.posX + a.width / 2, a.posY + a.height / 2)) {
                a.health = 0;
                unitDeath(a, i);
                continue;
            }
            // contactKind 0 means the unit reached the base and deals it 10 damage; kind 1 means
            // it touched the player and deals 50. Either way the unit explodes, is removed and
            // counts toward killCount.
            switch (a.contactKind) {
                case 0:
                    damageBase(base.posY / 20, base.posX / 20, 10);
                    spawnEffectAt(a, 0);
                    units.removeElementAt(i);
                    killCount++;
                    break;
                case 1:
                    player.health -= 50;
                    spawnEffectAt(a, 0);
                    units.removeElementAt(i);
                    onPlayerDeath();
                    killCount++;
                    break;
            }
        }
        // Each mode spawns after units have moved; the tutorial spawns only from step 5 on.
        switch (gameMode) {
            case 0:
                spawnUnitMode0();
                return;
            case 1:
                spawnUnitMode1();
                return;
            case 2:
                spawnUnitMode2();
                return;
            case 8:
                if (tutorialStep >= 5) {
                    spawnUnitMode0();
                }
                break;
        }
    }

    private static final void buildSpawnList() {
        // The first pass counts spawn tiles to size the array. The second fills it row by row and
        // puts one unit on each tile, stopping once spawnLimit units exist.
        int count = 0;
        for (int i = 0; i < mapRows; i++) {
            for (int j = 0; j < mapCols; j++) {
                if (objectLayer[i][j] >= 47 && objectLayer[i][j] <= 50) {
                    count++;
                }
            }
        }
        spawnPoints = null;
        spawnPoints = new int[count][];
        int index = 0;
        for (short i = 0; i < mapRows; i++) {
            for (short j = 0; j < mapCols; j++) {
                if (objectLayer[i][j] >= 47 && objectLayer[i][j] <= 50) {
                    spawnPoints[index] = new int[]{j * 20, i * 20, objectLayer[i][j]};
                    index++;
                    Creature unit;
                    (unit = new Creature(GameUtil.randomInt(minUnitType, maxUnitType), false)).setPosition(j * 20, i * 20);
                    switch (objectLayer[i][j]) {
                        case 47:
                            unit.direction = 6;
                            break;
                        case 48:
                            unit.direction = 5;
                            break;
                        case 49:
                            unit.direction = 3;
                            break;
                        case 50:
                            unit.direction = 0;
                            break;
                    }
                    units.addElement(unit);
                    spawnedUnits++;
                    if (spawnedUnits >= spawnLimit) {
                        return;
                    }
                }
            }
        }
    }

    private static final void spawnUnitMode0() {
        // Spawns one unit per call once the cooldown has run out and both caps allow it; with
        // interval 30, a unit appears every 31 ticks.
        if (spawnCooldown <= 0) {
            if (spawnedUnits < spawnLimit && units.size() < maxUnits) {
                int rand = GameUtil.randomInt(0, spawnPoints.length - 1);
                Creature unit;
                (unit = new Creature(GameUtil.randomInt(minUnitType, maxUnitType), false)).setPosition(spawnPoints[rand][0], spawnPoints[rand][1]);
                switch (spawnPoints[rand][2]) {
                    case 47:
                        unit.direction = 6;
                        break;
                    case 48:
                        unit.direction = 5;
                        break;
                    case 49:
                        unit.direction = 3;
                        break;
                    case 50:
                        unit.direction = 0;
                        break;
                }
                units.addElement(unit);
                spawnedUnits++;
                spawnCooldown = spawnInterval;
            }
        } else {
            spawnCooldown--;
        }
    }

    private static final void buildSpawnListPlain() {
        // Same scan as buildSpawnList, but no units are placed.
        int count = 0;
        for (int i = 0; i < mapRows; i++) {
            for (int j = 0; j < mapCols; j++) {
                if (objectLayer[i][j] >= 47 && objectLayer[i][j] <= 50) {
                    count++;
                }
            }
        }
        spawnPoints = null;
        spawnPoints = new int[count][];
        int index = 0;
        for (short i = 0; i < mapRows; i++) {
            for (short j = 0; j < mapCols; j++) {
                if (objectLayer[i][j] >= 47 && objectLayer[i][j] <= 50) {
                    spawnPoints[index] = new int[]{j * 20, i * 20, objectLayer[i][j]};
                    index++;
                    if (index >= spawnPoints.length) {
                        return;
                    }
                }
            }
        }
    }

    private static final void spawnUnitMode1() {
        // The wave delay runs out first; then units appear at the interval with no cap on live
        // units. Once the wave's count is spawned, the next row is loaded, which resets
        // spawnedUnits and sets a new delay. The last wave stays loaded.
        if (waveDelay == 0) {
            if (spawnCooldown > 0) {
                spawnCooldown--;
                return;
            }
            if (spawnedUnits < spawnLimit) {
                int rand = GameUtil.randomInt(0, spawnPoints.length - 1);
                Creature unit;
                (unit = new Creature(GameUtil.randomInt(minUnitType, maxUnitType), false)).setPosition(spawnPoints[rand][0], spawnPoints[rand][1]);
                // aiMode 1 is used only for tower defense units.
                unit.aiMode = 1;
                switch (spawnPoints[rand][2]) {
                    case 47:
                        unit.direction = 6;
                        break;
                    case 48:
                        unit.direction = 5;
                        break;
                    case 49:
                        unit.direction = 3;
                        break;
                    case 50:
                        unit.direction = 0;
                        break;
                }
                units.addElement(unit);
                spawnedUnits++;
                spawnCooldown = spawnInterval;
                return;
            }
            if (waveIndex < waveCount - 1) {
                waveIndex++;
                loadTdSetInfo();
            }
        } else {
            waveDelay--;
        }
    }

    private static final void spawnUnitMode2() {
        // Works like mode 1, except a unit spawns only while fewer than maxUnits are alive.
        if (waveDelay == 0) {
            if (spawnCooldown > 0) {
                spawnCooldown--;
                return;
            }
            if (spawnedUnits < spawnLimit) {
                if (units.size() < maxUnits) {
                    int rand = GameUtil.randomInt(0, spawnPoints.length - 1);
                    Creature unit;
                    (unit = new Creature(GameUtil.randomInt(minUnitType, maxUnitType), false)).setPosition(spawnPoints[rand][0], spawnPoints[rand][1]);
                    switch (spawnPoints[rand][2]) {
                        case 47:
                            unit.direction = 6;
                            break;
                        case 48:
                            unit.direction = 5;
                            break;
                        case 49:
                            unit.direction = 3;
                            break;
                        case 50:
                            unit.direction = 0;
                            break;
                    }
                    units.addElement(unit);
                    spawnedUnits++;
                    spawnCooldown = spawnInterval;
                }
            } else if (waveIndex < waveCount - 1) {
                waveIndex++;
                loadExistSetInfo();
            }
        } else {
            waveDelay--;
        }
    }

    public static final void checkAttackRange(Creature unit, int range) {
        // Compares centre distances on each axis, so the range is a square: with range 60, dx 50
        // and dy 70 is out of range.
        int ux = unit.posX + unit.width / 2;
        int uy = unit.posY + unit.height / 2;
        int px = player.posX + player.width / 2;
        int py = player.posY + player.height / 2;
        int dx = Math.abs(px - ux);
        int dy = Math.abs(py - uy);
        if (dx <= range && dy <= range) {
            // A target is kept only if a path to it exists.
            unit.targetRow = py / 20;
            unit.targetCol = px / 20;
            if (unit.findPath(unit.targetRow, unit.targetCol)) {
                unit.hasTarget = true;
                return;
            }
            unit.hasTarget = false;
            return;
        }
        unit.hasTarget = false;
    }

    public static final void setupBase() {
        base = null;
        // Takes the first tile 94 or 95 in row order. drawMap swaps these two codes on every paint
        // to animate the base.
        for (short i = 0; i < mapRows; i++) {
            for (short j = 0; j < mapCols; j++) {
                if (objectLayer[i][j] == 94 || objectLayer[i][j] == 95) {
                    base = new Base(j * 20, i * 20);
                    return;
                }
            }
        }
    }

    public static final void damageBase(int i, int j, int damage) {
        // i is the row and j the column of the base tile. Each hit flashes the base and shows hint
        // 6 for 25 frames.
        base.health -= damage;
        base.hitFlash = 100;
        messageIndex = 6;
        messageTimer = 25;
        // A destroyed base clears its tile and ends the mission; the hint is cleared after
        // endMission.
        if (base.health <= 0) {
            Explosion effect;
            (effect = new Explosion(1)).setPosition(j * 20, i * 20);
            addEffect(effect);
            objectLayer[i][j] = 0;
            base = null;
            endMission();
            messageIndex = -1;
        }
    }

    private static final void drawGold(Graphics g) {
        // The coin icon cycles through five side-by-side frames of image 166, and gold is drawn
        // with image 147's digits.
        GameUtil.drawClipped(g, GameResources.images[166], 5, 5, GameResources.imageWidths[166] / 5, GameResources.imageHeights[166], -GameCanvas.frameCount % 5 * GameResources.imageWidths[166] / 5, 0);
        GameUtil.drawNumber(g, String.valueOf(gold), 16, 6, GameResources.imageWidths[147] / 10, GameResources.imageHeights[147], 0, GameResources.images[147]);
    }

    private static final void drawMapHud(Graphics g) {
        if (base != null) {
            g.translate(-cameraX, -cameraY);
            base.draw(g);
            g.translate(cameraX, cameraY);
        }
        // The status bar is drawn only while the view is not at the bottom of the map.
        if (cameraY < mapRows * 20 - 320) {
            g.setClip(0, 0, 240, 320);
            g.drawImage(GameResources.images[144], 240 - GameResources.imageWidths[144] >> 1, 320 - GameResources.imageHeights[144], 0);
            g.translate(0, 0);
            g.setColor(8882055);
            // darken the unfilled part of each gauge
            int fill = 48 * player.health / player.maxHealth;
            // Each gauge is drawn full in the bar image and its empty part is covered in grey.
            // Health 30 of 120 gives fill 12, so a 36-pixel rectangle is drawn from x 95.
            g.fillRect(83 + fill, 308, 48 - fill, 5);
            if (base != null) {
                fill = 18 * base.health / base.maxHealth;
            }
            // The base gauge is 18 pixels tall and fills from the bottom up.
            g.fillRect(160, 295, 5, 18 - fill);
            // The experience bar is 29 pixels wide: 25 of 50 fills 14 of them.
            int expFill = 29 * experience / experienceThresholds[heroClass];
            g.fillRect(100 + expFill, 295, 29 - expFill, 5);
            GameUtil.drawClipped(g, GameResources.images[GameResources.tankImageIds[player.type]], 46, 294, player.spriteWidth, player.spriteHeight, 0, 0);
            GameUtil.drawNumber(g, "" + lives, 145, 300, GameResources.imageWidths[146] / 10, GameResources.imageHeights[146], 0, GameResources.images[146]);
            g.translate(0, 0);
        }
    }

    public static final void addEffect(Explosion e) {
        effects.addElement(e);
    }

    private static final void spawnEffectAt(Creature a, int kind) {
        Explosion effect;
        (effect = new Explosion(kind)).setSize(a.width, a.height);
        effect.setPosition(a.posX, a.posY);
        addEffect(effect);
    }

    private static final void drawEffects(Graphics g) {
        g.translate(-cameraX, -cameraY);
        // i steps back after a removal so the element that slides into that index is drawn too.
        for (int i = 0; i < effects.size(); i++) {
            Explosion b;
            (b = (Explosion) effects.elementAt(i)).draw(g);
            if (b.expired) {
                effects.removeElementAt(i);
                i--;
            }
        }
        g.translate(cameraX, cameraY);
    }

    private static final void createTowers() {
        // Each tower tile gets a Tower at its centre pixel. Range 65..72 gives type 0, 73..77 type
        // 1, 78..85 type 2 and 86..93 type 3.
        for (int i = 0; i < mapRows; i++) {
            for (int j = 0; j < mapCols; j++) {
                if (objectLayer[i][j] >= 65 && objectLayer[i][j] <= 72) {
                    towers.addElement(new Tower(j * 20 + 10, i * 20 + 10, 0));
                } else if (objectLayer[i][j] >= 73 && objectLayer[i][j] <= 77) {
                    towers.addElement(new Tower(j * 20 + 10, i * 20 + 10, 1));
                } else if (objectLayer[i][j] >= 78 && objectLayer[i][j] <= 85) {
                    towers.addElement(new Tower(j * 20 + 10, i * 20 + 10, 2));
                } else if (objectLayer[i][j] >= 86 && objectLayer[i][j] <= 93) {
                    towers.addElement(new Tower(j * 20 + 10, i * 20 + 10, 3));
                }
            }
        }
    }

    public static final void placeTowerAt(int i, int j) {
        // Types 0..3 write the first tile of their range and add a Tower with no build progress;
        // type 4 only writes tile 96.
        if (towerType <= 3) {
            switch (towerType) {
                case 0:
                    objectLayer[i][j] = 65;
                    break;
                case 1:
                    objectLayer[i][j] = 73;
                    break;
                case 2:
                    objectLayer[i][j] = 78;
                    break;
                case 3:
                    objectLayer[i][j] = 86;
                    break;
            }
            Tower tower;
            (tower = new Tower(j * 20 + 10, i * 20 + 10, towerType)).buildProgress = 0;
            towers.addElement(tower);
        } else {
            objectLayer[i][j] = 96;
        }
        completeTutorialStep1();
        if (gameMode == 1) {
            // units whose path crosses the new tower must re-route
            for (int m = units.size() - 1; m >= 0; m--) {
                Creature unit;
                if ((unit = (Creature) units.elementAt(m)).path != null) {
                    for (int k = 0; k < unit.path.length; k++) {
                        // Path entries hold {row, column}.
                        if (unit.path[k][0] == i && unit.path[k][1] == j) {
                            unit.pathDone = true;
                            break;
                        }
                    }
                }
            }
        }
    }

    // checks whether some spawn point still reaches the target once tile (i, j) is blocked
    public static final boolean hasPathAfterBlock(int i, int j, int ti, int tj) {
        byte tmp = objectLayer[i][j];
        // Writes 54, the lowest blocking code, for the search and restores the old code before
        // either return. PathFinder takes the grid, the spawn's row and column, and the target row
        // and column.
        objectLayer[i][j] = 54;
        for (int k = 0; k < spawnPoints.length; k++) {
            if (new PathFinder(objectLayer, spawnPoints[k][1] / 20, spawnPoints[k][0] / 20, ti, tj).findPath() != null) {
                objectLayer[i][j] = tmp;
                return true;
            }
        }
        objectLayer[i][j] = tmp;
        return false;
    }

    private static final void drawTowers(Graphics g) {
        for (int i = towers.size() - 1; i >= 0; i--) {
            Tower tower = (Tower) towers.elementAt(i);
            // Towers use map coordinates, so each one is drawn with the camera offset applied and
            // then removed.
            g.translate(-cameraX, -cameraY);
            tower.draw(g);
            g.translate(cameraX, cameraY);
        }
    }

    private static final void updateTowers() {
        for (int i = towers.size() - 1; i >= 0; i--) {
            Tower tower;
            (tower = (Tower) towers.elementAt(i)).update();
            // A tower is selected while the player's centre tile is one step up, down, left or
            // right of the tower's tile.
            int xx = (player.posX + player.width / 2) / 20;
            int yy = (player.posY + player.height / 2) / 20;
            int tx = tower.posX / 20;
            int ty = tower.posY / 20;
            if (yy - 1 == ty && xx == tx || yy + 1 == ty && xx == tx || yy == ty && xx - 1 == tx || yy == ty && xx + 1 == tx) {
                tower.selected = true;
            } else {
                tower.selected = false;
            }
            if (tower.marked == 2) {
                // A sale pays (level + 1) * (sellValue() - 10): level 1 with sellValue 60 pays
                // 100.
                gold += (tower.level + 1) * (tower.sellValue() - 10);
                objectLayer[ty][tx] = 0;
                towers.removeElementAt(i);
            }
        }
    }

    public static final void damageTowerAt(int i, int j, int damage) {
        // Only the first covering tower takes damage. At zero hp its tile is cleared with an
        // explosion.
        for (int k = towers.size() - 1; k >= 0; k--) {
            Tower tower;
            if ((tower = (Tower) towers.elementAt(k)).covers(i, j)) {
                tower.hp -= damage;
                tower.flashTimer = 20;
                if (tower.hp <= 0) {
                    objectLayer[i][j] = 0;
                    Explosion effect;
                    (effect = new Explosion(1)).setPosition(j * 20, i * 20);
                    addEffect(effect);
                    towers.removeElementAt(k);
                }
                return;
            }
        }
    }

    private static final void placePlayer() {
        // Takes the first tile 100 in row order; with none, the player stays where it was.
        for (int i = 0; i < mapRows; i++) {
            for (int j = 0; j < mapCols; j++) {
                if (objectLayer[i][j] == 100) {
                    player.setPosition(j * 20, i * 20);
                    return;
                }
            }
        }
    }

    public static final void addProjectile(Shot p) {
        missiles.addElement(p);
    }

    private static final void updateProjectiles() {
        for (int i = missiles.size() - 1; i >= 0; i--) {
            Shot p;
            (p = (Shot) missiles.elementAt(i)).update();
            // Only states 0 and 3 can hit. Player shots test units; enemy shots test the player
            // unless the player is respawning.
            switch (p.state) {
                case 0:
                case 3:
                    if (p.fromPlayer) {
                        projectileHitsUnit(p);
                        break;
                    }
                    if (respawnTimer == 0) {
                        projectileHitsPlayer(p);
                    }
                    break;
            }
            if (p.state == 2) {
                missiles.removeElementAt(i);
            }
        }
        // opposing shots cancel each other out
        int size = missiles.size();
        for (int i = 0; i < size; i++) {
            for (int j = i + 1; j < size; j++) {
                Shot first = (Shot) missiles.elementAt(i);
                Shot second = (Shot) missiles.elementAt(j);
                // Both shots must be in state 0 and neither may be of kind 2.
                if (first.fromPlayer ^ second.fromPlayer && first.state == 0 && second.state == 0 && first.kind != 2 && second.kind != 2
                        && boxOverlap(first.posX, first.posY, first.hitWidth, first.hitHeight, second.posX, second.posY, second.hitWidth, second.hitHeight, 0) != null) {
                    first.onHit();
                    second.onHit();
                }
            }
        }
    }

    private static final void projectileHitsPlayer(Shot p) {
        // The shot is spent even while pulseTime blocks the damage. Damage has a floor of 1.
        if (boxOverlap(p.posX, p.posY, p.width, p.height, player.posX, player.posY, player.width, player.height, 0) != null) {
            if (player.pulseTime <= 0) {
                int damage;
                if ((damage = p.damage - player.defense) <= 0) {
                    damage = 1;
                }
                player.health -= damage;
            }
            p.onHit();
            onPlayerDeath();
        }
    }

    private static final void onPlayerDeath() {
        // Called after every hit on the player, so the flash restarts each time. Death is handled
        // only once because respawnTimer is set.
        player.hitFlashTime = 10;
        if (player.health <= 0 && respawnTimer == 0) {
            spawnEffectAt(player, 0);
            player.health = 0;
            if (lives > 0) {
                // Either way any build screen closes and the selected, following and trapped flags
                // are cleared; with no lives left, the mission ends as well.
                respawnTimer = 20;
                subState = -1;
                screenState = -1;
                player.selected = false;
                player.following = false;
                player.trapped = false;
                return;
            }
            respawnTimer = 20;
            subState = -1;
            screenState = -1;
            player.selected = false;
            player.following = false;
            player.trapped = false;
            endMission();
        }
    }

    private static final void endMission() {
        // The tutorial shows no prompt.
        if (gameMode != 8) {
            Prompt.show(3);
        }
        screenState = 1;
        // Compares with the lowest stored score in this mode's ranking.
        newHighScore = score > RankStore.getLowestScore(String.valueOf(gameMode));
    }

    private static final void drawPlayer(Graphics g) {
        if (respawnTimer == 0) {
            player.draw(g, cameraX, cameraY);
        }
    }

    private static final void projectileHitsUnit(Shot p) {
        // Only the first overlapping unit is hit, and the shot is spent on it.
        for (int i = units.size() - 1; i >= 0; i--) {
            Creature a = (Creature) units.elementAt(i);
            if (boxOverlap(p.posX, p.posY, p.width, p.height, a.posX, a.posY, a.width, a.height, 0) != null) {
                int damage;
                if ((damage = p.damage - a.defense) <= 0) {
                    damage = 1;
                }
                a.health -= damage;
                p.onHit();
                unitDeath(a, i);
                return;
            }
        }
    }

    private static final void unitDeath(Creature a, int index) {
        // A death adds to tally row type % 6, pays the reward and removes the unit. When
        // randomInt(0, 100) returns 20 or less, a new drop replaces the old one.
        a.hitFlashTime = 10;
        if (a.health <= 0) {
            statTable[a.type % 6][0]++;
            rewardKill(a.type);
            spawnEffectAt(a, 0);
            units.removeElementAt(index);
            if (GameUtil.randomInt(0, 100) <= 20) {
                pickup = new Drop();
            }
            killCount++;
        }
    }

    private static final void drawProjectiles(Graphics g) {
        for (int i = 0; i < missiles.size(); i++) {
            Shot shot;
            // Shots outside the visible tiles are skipped.
            if (((shot = (Shot) missiles.elementAt(i)).posY + shot.height) / 20 >= viewTopRow && (shot.posX + shot.width) / 20 >= viewLeftCol && shot.posY / 20 <= viewBottomRow && shot.posX / 20 <= viewRightCol) {
                shot.draw(g, cameraX, cameraY);
            }
        }
    }

    public static final byte getTileCode(int x, int y) {
        // Takes pixel coordinates: (45, 62) is column 2, row 3. Off the map it returns -1; the
        // start tile and codes below 54 return -2; blocking codes return themselves.
        int col = x / 20;
        int row = y / 20;
        if (x >= 0 && y >= 0) {
            if (col >= 0 && row >= 0 && col < mapCols && row < mapRows) {
                byte code;
                if ((code = objectLayer[row][col]) == 100) {
                    return -2;
                }
                if (code >= 54) {
                    return code;
                }
                return -2;
            }
            return -1;
        }
        return -1;
    }

    private static final void setCamera(int dx, int dy) {
        // Centres the view on the point and clamps it to the map. On a 600-pixel-wide map, dx 580
        // gives 460, which is clamped to 360.
        cameraX = dx - 120;
        cameraX = cameraX <= 0 ? 0 : cameraX;
        cameraX = cameraX > mapCols * 20 - 240 ? mapCols * 20 - 240 : cameraX;
        cameraY = dy - 160;
        cameraY = cameraY < 0 ? 0 : cameraY;
        cameraY = cameraY > mapRows * 20 - 320 ? mapRows * 20 - 320 : cameraY;
        viewLeftCol = cameraX / 20;
        viewTopRow = cameraY / 20;
        // 12 columns and 16 rows fill the screen; 2 more cover partly shown tiles, capped at the
        // map size.
        viewRightCol = viewLeftCol + 12 + 2;
        viewRightCol = viewRightCol > mapCols ? mapCols : viewRightCol;
        viewBottomRow = viewTopRow + 16 + 2;
        viewBottomRow = viewBottomRow > mapRows ? mapRows : viewBottomRow;
    }

    private static final void drawMap(Graphics g) {
        for (int r = viewTopRow; r < viewBottomRow; r++) {
            for (int c = viewLeftCol; c < viewRightCol; c++) {
                int startx = c * 20 - cameraX;
                int starty = r * 20 - cameraY;
                int ground;
                // Layer codes are 1-based: 0 is empty, and code c draws image 5 + c - 1.
                if ((ground = groundLayer[r][c] - 1) >= 0) {
                    g.drawImage(GameResources.images[5 + ground], startx, starty, 0);
                }
                int tile;
                if ((tile = objectLayer[r][c] - 1) >= 0) {
                    g.drawImage(GameResources.images[5 + tile], startx, starty, 0);
                    // advance animated tiles to their next frame
                    switch (tile + 1) {
                        // Frames advance once per paint of a visible tile: 51, 52, 53 cycle;
                        // 73..77 cycle; 94 and 95 swap; 69..72 and 90..93 step back by 4 to 65..68
                        // and 86..89. The object layer itself holds the frame, so every frame
                        // stays inside the code ranges other methods test.
                        case 51:
                            objectLayer[r][c] = 52;
                            break;
                        case 52:
                            objectLayer[r][c] = 53;
                            break;
                        case 53:
                            objectLayer[r][c] = 51;
                            break;
                        case 69:
                        case 70:
                        case 71:
                        case 72:
                            objectLayer[r][c] -= 4;
                            break;
                        case 73:
                            objectLayer[r][c]++;
                            break;
                        case 74:
                            objectLayer[r][c]++;
                            break;
                        case 75:
                            objectLayer[r][c]++;
                            break;
                        case 76:
                            objectLayer[r][c]++;
                            break;
                        case 77:
                            objectLayer[r][c] = 73;
                            break;
                        case 90:
                        case 91:
                        case 92:
                        case 93:
                            objectLayer[r][c] -= 4;
                            break;
                        case 94:
                            objectLayer[r][c] = 95;
                            break;
                        case 95:
                            objectLayer[r][c] = 94;
                            break;
                    }
                }
            }
        }
        if (pickup != null) {
            pickup.draw(g, cameraX, cameraY);
        }
        drawUnits(g);
        drawPlayer(g);
        g.setClip(0, 0, 240, 320);
        // tiles 38 and 39 are drawn again over the units
        for (int r = viewTopRow; r < viewBottomRow; r++) {
            for (int c = viewLeftCol; c < viewRightCol; c++) {
                int startx = c * 20 - cameraX;
                int starty = r * 20 - cameraY;
                int tile;
                switch ((tile = objectLayer[r][c] - 1) + 1) {
                    case 38:
                    case 39:
                        g.drawImage(GameResources.images[5 + tile], startx, starty, 0);
                        break;
                }
            }
        }
        drawProjectiles(g);
    }

    private static final void loadMap(int levelNo) {
        // The ground file holds a byte for rows, a byte for columns, then rows * columns tile
        // bytes; the object file holds rows * columns bytes. Before activation openResource
        // returns null, and a missing object file leaves an empty object layer.
        try {
            String prefix = "";
            switch (gameMode) {
                case 0:
                    prefix = "drama_map";
                    break;
                case 1:
                    prefix = "td_map";
                    break;
                case 2:
                    prefix = "exist_map";
                    break;
                case 8:
                    prefix = "pdg_map";
                    break;
            }
            groundLayer = null;
            objectLayer = null;
            InputStream is = openResource("".getClass(), "/" + prefix + "/map" + levelNo + "_map0.txt");
            DataInputStream in = null;
            if (is != null) {
                in = new DataInputStream(is);
                mapRows = in.readByte();
                mapCols = in.readByte();
                groundLayer = new byte[mapRows][mapCols];
                for (int i = 0; i < mapRows; i++) {
                    for (int j = 0; j < mapCols; j++) {
                        groundLayer[i][j] = in.readByte();
                    }
                }
                is.close();
            }
            InputStream objectStream = openResource("".getClass(), "/" + prefix + "/map" + levelNo + "_map1.txt");
            objectLayer = new byte[mapRows][mapCols];
            if (objectStream != null) {
                in = new DataInputStream(objectStream);
                for (int i = 0; i < mapRows; i++) {
                    for (int j = 0; j < mapCols; j++) {
                        objectLayer[i][j] = in.readByte();
                    }
                }
            }
            if (objectStream != null) {
                objectStream.close();
            }
            if (in != null) {
                in.close();
            }
            System.gc();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // returns the overlap on each axis of two boxes, or null when they do not overlap
    public static final int[] boxOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2, int distance) {
        int[] overlap = new int[2];
        // The overlap on each axis is half the summed sizes plus distance, minus the gap between
        // centres. Two 20-wide boxes with centres 10 apart overlap by 10. A positive distance
        // widens the test and a negative one narrows it.
        overlap[0] = (w1 + w2 >> 1) + distance - Math.abs(x1 + (w1 >> 1) - (x2 + (w2 >> 1)));
        if (overlap[0] > 0) {
            overlap[1] = (h1 + h2 >> 1) + distance - Math.abs(y1 + (h1 >> 1) - (y2 + (h2 >> 1)));
            if (overlap[1] > 0) {
                return overlap;
            }
        }
        return null;
    }

    public static final void saveGame() {
        // Record layout, 22 bytes: gold, score and lives (int each), heroClass (byte), experience
        // (int), levelIndex, unlockedLevel and heroTier (byte each), airstrikeCharges (short).
        // loadGame reads the same order.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        byte[] record = null;
        try {
            dos.writeInt(gold);
            dos.writeInt(score);
            dos.writeInt(lives);
            dos.writeByte(heroClass);
            dos.writeInt(experience);
            dos.writeByte(levelIndex);
            dos.writeByte(unlockedLevel);
            dos.writeByte(heroTier);
            dos.writeShort(airstrikeCharges);
            record = baos.toByteArray();
            dos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The bytes go to the store named "Tank" plus the mode, so each mode keeps its own save.
        saveRecord(record);
    }

    public static final void saveRecord(byte[] data) {
        RmsStore.write("Tank" + gameMode, data);
    }

    public static final boolean loadGame() {
        try {
            RecordStore recordStore;
            // The store is created if it is missing, and an empty store means no save. Record 1 is
            // read in the same order saveGame writes it.
            if ((recordStore = RecordStore.openRecordStore("Tank" + gameMode, true)) == null) {
                return false;
            }
            if (recordStore.getNumRecords() < 1) {
                recordStore.closeRecordStore();
                return false;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(1));
            DataInputStream dis;
            gold = (dis = new DataInputStream(bais)).readInt();
            score = dis.readInt();
            lives = dis.readInt();
            heroClass = dis.readByte();
            experience = dis.readInt();
            levelIndex = dis.readByte();
            unlockedLevel = dis.readByte();
            heroTier = dis.readByte();
            airstrikeCharges = dis.readShort();
            recordStore.closeRecordStore();
        } catch (Exception e) {
            // Fields read before the failure keep their new values.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static final boolean hasSave(int mode) {
        try {
            RecordStore record;
            // This also creates an empty store when none exists.
            if ((record = RecordStore.openRecordStore("Tank" + mode, true)) == null) {
                return false;
            }
            int count = record.getNumRecords();
            record.closeRecordStore();
            if (count >= 1) {
                return true;
            }
            return false;
        } catch (Exception e) {
            // A failure opening the store is reported as no save.
            e.printStackTrace();
            return false;
        }
    }

    // RC4 key schedule
    private void initCipher(byte[] bytes) {
        // Key bytes repeat: a 20-byte key supplies bytes 0..19, then byte 0 again at i = 20.
        for (int i = 0; i < 256; i++) {
            this.cipherState[i] = (byte) i;
        }
        int k1R = 0;
        for (int i = 0; i < 256; i++) {
            k1R = k1R + this.cipherState[i] + bytes[i % bytes.length] & 255;
            byte tmp = this.cipherState[i];
            this.cipherState[i] = this.cipherState[k1R];
            this.cipherState[k1R] = tmp;
        }
        this.cipherI = 0;
        this.cipherJ = 0;
    }

    private static final int hashString(String str) {
        // Uses the platform default encoding and mixes bytes from last to first as seed * 147 ^ b.
        // For the one-byte string "A" (65): 147 * 147 = 21609, and 21609 ^ 65 = 21544.
        byte[] bytes = str.getBytes();
        int seed = 147;
        try {
            int i = bytes.length;
            while (i > 0) {
                i--;
                seed = seed * 147 ^ bytes[i];
            }
            return seed;
        } catch (Exception e) {
            return seed;
        }
    }

    public static long nowIfActive() {
        // Before activation, the time returned is 0.
        if (activationCount >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    public static InputStream openResource(Class cls, String resourceName) {
        // Before activation, every resource request yields null. With no class given, a leading
        // slash is added so the name is absolute.
        if (activationCount >= 1) {
            if (cls != null) {
                return cls.getResourceAsStream(resourceName);
            }
            if (!resourceName.startsWith("/")) {
                resourceName = new StringBuffer().append("/").append(resourceName).toString();
            }
            return "".getClass().getResourceAsStream(resourceName);
        }
        return null;
    }

    private String decodeString(String encoded) {
        // Each char is reduced by 1 and then XORed with its index: code 100 at index 2 becomes 99
        // ^ 2 = 97.
        char[] chs = new char[encoded.length()];
        encoded.getChars(0, encoded.length(), chs, 0);
        int key = 0;
        for (int i = 0; i < chs.length; i++) {
            chs[i] = (char) (chs[i] - 1 ^ key++);
        }
        return new String(chs);
    }

    private void cipherCrypt(byte[] src, int srcPos, byte[] dest, int destPos, int length) {
        // The keystream resumes from the saved i and j, so successive calls continue one stream.
        int i = this.cipherI;
        int j = this.cipherJ;
        for (int idx = 0; idx < length; idx++) {
            i = i + 1 & 255;
            j = j + this.cipherState[i] & 255;
            byte tmp = this.cipherState[i];
            this.cipherState[i] = this.cipherState[j];
            this.cipherState[j] = tmp;
            dest[destPos + idx] = (byte) (src[srcPos + idx] ^ this.cipherState[this.cipherState[i] + this.cipherState[j] & 255]);
        }
        this.cipherI = i;
        this.cipherJ = j;
    }

    // SHA-1 initial state
    private final void resetHash() {
        // The buffers are allocated again because finishHash drops them, so each digest needs a
        // reset first.
        this.hash0 = 1732584193;
        this.hash1 = -271733879;
        this.hash2 = -1732584194;
        this.hash3 = 271733878;
        this.hash4 = 0;
        this.hashBitCount = 0L;
        this.bufferLength = 0;
        this.hash4 = -1009589776;
        this.hashBuffer = new byte[64];
        this.hashWords = new int[80];
    }

    private static void writeBigEndianInt(byte[] b, int off, int value) {
        // Writes the value big-endian, high byte first.
        b[off] = (byte) (value >>> 24);
        b[off + 1] = (byte) (value >>> 16);
        b[off + 2] = (byte) (value >>> 8);
        b[off + 3] = (byte) value;
    }

    private void hashBlock(byte[] data, int off) {
        // Loads 16 big-endian words and expands them to 80 with a one-bit rotate, then runs four
        // rounds of 20 steps with the SHA-1 functions and constants. Each call adds 512 bits to
        // the count.
        int[] w = this.hashWords;
        int i = 0;
        while (i < 16) {
            w[i] = data[off] << 24 | (data[off + 1] & 0xff) << 16 | (data[off + 2] & 0xff) << 8 | data[off + 3] & 0xff;
            i++;
            off += 4;
        }
        for (int i2 = 16; i2 < 80; i2++) {
            int t = w[i2 - 3] ^ w[i2 - 8] ^ w[i2 - 14] ^ w[i2 - 16];
            w[i2] = t << 1 | t >>> 31;
        }
        int a = this.hash0;
        int b = this.hash1;
        int c = this.hash2;
        int d = this.hash3;
        int e = this.hash4;
        int i3 = 0;
        while (i3 < 20) {
            int t2 = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[i3] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t2;
            i3++;
        }
        while (i3 < 40) {
            int t3 = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i3] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t3;
            i3++;
        }
        while (i3 < 60) {
            int t4 = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[i3] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t4;
            i3++;
        }
        while (i3 < 80) {
            int t5 = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i3] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t5;
            i3++;
        }
        this.hash0 += a;
        this.hash1 += b;
        this.hash2 += c;
        this.hash3 += d;
        this.hash4 += e;
        this.hashBitCount += 512L;
    }

    private final void finishHash(byte[] out, int outOff) {
        byte[] buf = this.hashBuffer;
        if (buf != null) {
            // Pads with 0x80, then zeros up to byte 56, then the 64-bit bit length. If the pad
            // byte leaves the buffer past 56 bytes (for example with 60 bytes buffered), that
            // block is finished with zeros and the length goes into an extra block. A later call
            // skips padding and writes the same words again.
            int pos = this.bufferLength;
            long bits = this.hashBitCount + (pos << 3);
            buf[pos++] = (byte) -128;
            if (pos > 56) {
                while (pos < 64) {
                    buf[pos++] = 0;
                }
                hashBlock(buf, 0);
                pos = 0;
            }
            while (pos < 56) {
                buf[pos++] = 0;
            }
            writeBigEndianInt(buf, 56, (int) (bits >> 32));
            writeBigEndianInt(buf, 60, (int) bits);
            hashBlock(buf, 0);
            this.hashBuffer = null;
            this.hashWords = null;
        }
        writeBigEndianInt(out, outOff, this.hash0);
        writeBigEndianInt(out, outOff + 4, this.hash1);
        writeBigEndianInt(out, outOff + 8, this.hash2);
        writeBigEndianInt(out, outOff + 12, this.hash3);
        writeBigEndianInt(out, outOff + 16, this.hash4);
    }

    private final byte[] digest() {
        byte[] out = new byte[20];
        finishHash(out, 0);
        return out;
    }

    private final void updateHash(byte[] data, int off, int len) {
        // Tops up a partly filled buffer first, hashes whole blocks straight from the input, then
        // keeps the remainder for later.
        if (this.bufferLength > 0) {
            int avail = 64 - this.bufferLength;
            if (len >= avail) {
                System.arraycopy(data, off, this.hashBuffer, this.bufferLength, avail);
                hashBlock(this.hashBuffer, 0);
                this.bufferLength = 0;
                off += avail;
                len -= avail;
            }
        }
        while (len >= 64) {
            hashBlock(data, off);
            off += 64;
            len -= 64;
        }
        System.arraycopy(data, off, this.hashBuffer, this.bufferLength, len);
        this.bufferLength += len;
    }

    public static Displayable currentDisplayable() {
        // Returns null before activation or when nothing is being shown.
        return Display.getDisplay(midlet).getCurrent() == null ? null : activationCount < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    private void incrementActivation() {
        activationCount++;
    }

    private static int readBigEndianInt(byte[] b, int off) {
        // Reads big-endian, with each byte masked to unsigned.
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | b[off + 3] & 0xff;
    }

    // decrypts the packed resource and verifies its SHA-1 checksum
    private byte[] unpackData(byte[] key, byte[] packed) {
        // Layout: a version byte, 7 bytes mixed into the key, then ciphertext. The RC4 key is the
        // SHA-1 of those 7 bytes followed by the given key. The last 20 plaintext bytes must equal
        // the SHA-1 of the 8 header bytes plus the plaintext before them, or an exception is
        // thrown. The plaintext starts with the payload length and a marker that must be -1. 36 is
        // 8 header bytes, 8 bytes of length and marker, and 20 digest bytes. For 585 packed bytes,
        // 577 are decrypted and 549 payload bytes are copied.
        int packedLen = packed.length;
        if (packedLen >= 36 && packed[0] == this.formatVersion) {
            resetHash();
            updateHash(packed, 1, 7);
            updateHash(key, 0, key.length);
            initCipher(digest());
            byte[] temp = new byte[packedLen - 8];
            cipherCrypt(packed, 8, temp, 0, packedLen - 8);
            resetHash();
            updateHash(packed, 0, 8);
            updateHash(temp, 0, packedLen - 28);
            byte[] digest = digest();
            for (int i = 0; i < 20; i++) {
                if (digest[i] != temp[packedLen - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }
            int dataLen = readBigEndianInt(temp, 0);
            int trailer = readBigEndianInt(temp, 4);
            byte[] result = new byte[dataLen];
            if (trailer == -1) {
                System.arraycopy(temp, 8, result, 0, packedLen - 36);
                return result;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    private byte[] loadPackedData() {
        try {
            // The 16-byte key is built from two 8-byte halves; any failure returns null.
            byte[] key = new byte[16];
            System.arraycopy(decodeString("g3gfc8cb").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString(":dh;78a6").getBytes(), 0, key, 8, 8);
            return unpackData(key, packedData);
        } catch (Exception e) {
            return null;
        }
    }

    private void loadResources() {
        try {
            // A null from loadPackedData throws on first use and is caught below. The first 80
            // bytes become 20 decimal strings, one big-endian int each (bytes 0, 0, 1, 2 give
            // "258"); the rest is the logo image.
            packedData = loadPackedData();
            int pos = 0;
            for (int i = 0; i < checkStrings.length; i++) {
                checkStrings[i] = "" + ((packedData[pos] & 255) << 24 | (packedData[pos + 1] & 255) << 16 | (packedData[pos + 2] & 255) << 8 | packedData[pos + 3] & 255);
                pos += 4;
            }
            this.logoImage = Image.createImage(packedData, 80, packedData.length - 80);
            packedData = null;
            if (this.logoImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            packedData = null;
            midlet.notifyDestroyed();
        }
    }

    private static final void drawOutlinedText(Graphics g, String text, int x, int y) {
        // Draws the text in black one pixel up, left, right and down, then in white on top. Anchor
        // 20 is TOP | LEFT.
        g.setColor(0);
        g.drawString(text, x, y - 1, 20);
        g.drawString(text, x - 1, y, 20);
        g.drawString(text, x + 1, y, 20);
        g.drawString(text, x, y + 1, 20);
        g.setColor(16777215);
        g.drawString(text, x, y, 20);
    }

    /**
     * Hands control to MainMIDlet by calling onPauseApp and then restart.
     */
    public void startGame() throws Exception {
        ((MainMIDlet) midlet).onPauseApp();
        ((MainMIDlet) midlet).restart();
    }

    private void tick() {
    }

    public TankCanvas(MIDlet mlet) {
        // 64 ms per logo frame for 2048 ms, which is 32 shown frames. Resources load before the
        // canvas becomes current, so the first paint already has the logo.
        this.frameDelay = 64;
        this.runDuration = 2048L;
        elapsedTime = 0L;
        midlet = mlet;
        loadResources();
        Display.getDisplay(midlet).setCurrent(this);
    }

    // shows the logo for a fixed time, then hands control to the game
    public void run() {
        // Time counts only while the canvas is shown. Each frame adds frameDelay whether or not it
        // slept, so elapsedTime ends at exactly 2048.
        while (elapsedTime < this.runDuration) {
            if (((Displayable) this).isShown()) {
                long start = System.currentTimeMillis();
                tick();
                ((Canvas) this).repaint();
                ((Canvas) this).serviceRepaints();
                int spent = (int) (System.currentTimeMillis() - start);
                if (spent < this.frameDelay) {
                    try {
                        Thread.sleep(this.frameDelay - spent);
                    } catch (Exception e) {
                    }
                    elapsedTime += (long) this.frameDelay;
                    continue;
                }
                elapsedTime += (long) this.frameDelay;
            }
        }
        // Activation opens resource loading before the game starts.
        incrementActivation();
        try {
            startGame();
        } catch (Exception ex2) {
        }
    }

    public void startThread() {
        new Thread(this).start();
    }

    public void paint(Graphics g) {
        // Until activation, each paint transforms one more checkStrings entry, so all 20 are done
        // after 20 paints. It then clears to black and centres the logo.
        if (activationCount < 1) {
            if (this.decodeIndex < 20) {
                checkStrings[this.decodeIndex] = decodeString(checkStrings[this.decodeIndex]);
                this.decodeIndex++;
            }
            g.setColor(0);
            g.fillRect(0, 0, ((Canvas) this).getWidth(), ((Canvas) this).getHeight());
            g.setColor(16777215);
            if (this.logoImage != null) {
                g.drawImage(this.logoImage, ((Canvas) this).getWidth() / 2, ((Canvas) this).getHeight() / 2, 3);
            }
        }
    }

    public static boolean verifyEntry3() {
        // Returns true when the stored constant differs from the hash of the entry minus
        // elapsedTime.
        return checkValue3 != (long) hashString(checkStrings[3]) - elapsedTime;
    }

    public static boolean verifyEntry1() {
        return checkValue1 != (long) hashString(checkStrings[1]) - elapsedTime;
    }

    public static boolean verifyEntry18() {
        return checkValue18 != (long) hashString(checkStrings[18]) - elapsedTime;
    }
}
