/*
 * Runs the game's front-end screens on a 240x320 canvas: splash and main menu, ranking, settings,
 * help, about, script dialog, role select and stage select. paint, keyPressed and pointerPressed
 * each switch on state[0] to a draw, key or touch handler. Touch handlers turn a tapped region
 * into a code in GameCanvas.keyCode and then call the matching key handler, so both inputs share
 * one path. Most screen changes pair GameResources.setState with addPendingBuffer calls on
 * GameCanvas.canvasState and the state holder; settings, help and about switch through setState.
 * initMenu must run before the main menu is drawn or handled, because menu is dereferenced there
 * and its selectedIndex also records the chosen mode for later screens.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MainMenu {

    //state[0]是菜单的当前界面,splashActive是否显示启动画面,roleIndex是当前选择的角色,hasSavedGame是否显示存档提示,tutorialPrompt是否显示教程提示
    public static byte[] state = {-1};
    /**
     * While true, drawMainMenu shows only the background and a blinking image, and the next key or
     * pointer press clears it without being passed to any handler.
     */
    public static boolean splashActive = true;
    public static byte roleIndex = 0;
    /**
     * Set by startMode when TankCanvas.hasSave reports a save for mode 0 or 1; while true,
     * main-menu keys and touches go to the save-prompt handlers and drawMainMenu overlays that
     * dialog.
     */
    public static boolean hasSavedGame = false;
    /**
     * When true and hasSavedGame is false, main-menu input goes to handleTutorialPromptKey, and
     * both of its keys reset this flag.
     */
    public static boolean tutorialPrompt = false;

    //stageIndex是当前选择的任务阶段,scoreX是排行榜中分数文本的X坐标,currentY是当前绘制行的Y坐标
    public static byte stageIndex = 0;
    public static int scoreX = 0;
    /**
     * Scratch value written and read within each draw call, so its value between frames is not
     * meaningful.
     */
    public static int currentY = 0;

    //backgroundColor是背景颜色,borderColor是边框颜色,textColor是文本颜色
    public static int backgroundColor = 0;
    /**
     * Both colours are packed RGB ints passed to Graphics.setColor and, as border and fill, to
     * GameUtil.drawText.
     */
    public static int borderColor = 3487029;
    public static int textColor = 16777215;

    //rankLayout是排行榜布局,menuFont是菜单字体,cursorRect是角色选择框,statsRect是角色图像和属性条,textRect是角色说明区域
    public static final int[] rankLayout = GameUtil.loadConfig("/config.i", 7);
    /**
     * MIDP constants: FACE_PROPORTIONAL (64), STYLE_BOLD (1), SIZE_SMALL (8).
     */
    public static final Font menuFont = Font.getFont(64, 1, 8);
    /**
     * As used in drawRoleSelect: [0],[1] are the first box's top-left, [2],[3] its width and
     * height, [4] the gap between boxes, and [5] the outset of the drawn cursor around a box.
     */
    private static final int[] cursorRect = GameUtil.loadConfig("/config.i", 3);
    /**
     * [0],[1] centre the tank image; [2],[3] are the top-left of the first stat bar, [4] its full
     * width, [5] its height, and [6] the vertical step to the next bar.
     */
    private static final int[] statsRect = GameUtil.loadConfig("/config.i", 4);
    /**
     * Description box as x, y, width, height; the width also sets the wrap width in loadRoleText
     * and the height sets how many lines TextRenderer shows.
     */
    private static final int[] textRect = GameUtil.loadConfig("/config.i", 5);

    //roleStats是各角色的属性百分比,roleTextLines是角色说明文本的各行,menu是主菜单选项列表
    private static final short[][] roleStats = {{90, 50, 50}, {70, 40, 80}, {100, 80, 100}};
    /**
     * Stays null until loadRoleText runs; drawRoleSelect hands this array to TextRenderer each
     * frame.
     */
    private static String[] roleTextLines = null;
    /**
     * Created once by initMenu; selectedIndex is also read by the role, stage, script and
     * save-prompt handlers to decide which mode to start.
     */
    public static MenuList menu = null;

    //titleY是主菜单选项列表的Y坐标
    private static final int titleY = GameUtil.loadConfig("/config.i", 9)[0];

    //arrowOffset和arrowGrowing控制箭头的摆动,finishProgress是保存在记录中的完成进度
    public static int arrowOffset = 0;
    public static boolean arrowGrowing = true;
    /**
     * Loaded by the static block at the end of the class. That block comes after this initializer
     * in the text, so the loaded value is not reset to 0 by it.
     */
    public static byte finishProgress = 0;

    /**
     * state[0] selects the screen for paint, keyPressed and pointerPressed. -1 or any unlisted
     * value is the main menu; 0 and 8 are the script dialog; 3 is ranking, 4 settings, 5 help, 6
     * about, 9 role select and 10 stage select. States 1, 2 and 7 draw and handle nothing here.
     * The one-element array lets GameResources.addPendingBuffer receive the holder itself.
     */
    public static final void setState(final byte index) {
        MainMenu.state[0] = index;
    }

    /**
     * paint, keyPressed and pointerPressed use the same case list, so a new screen value needs a
     * case in all three switches or its input falls to the main-menu handlers.
     */
    public static final void paint(final Graphics g) {
        switch (MainMenu.state[0]) {
            case 0: {
                drawScript(g);
                return;
            }
            case 1: {
                return;
            }
            case 2: {
                return;
            }
            case 3: {
                drawRanking(g);
                return;
            }
            case 4: {
                drawSettings(g);
                return;
            }
            case 5: {
                drawHelp(g);
                return;
            }
            case 6: {
                drawAbout(g);
                return;
            }
            case 7: {
                return;
            }
            case 8: {
                drawScript(g);
                return;
            }
            case 9: {
                drawRoleSelect(g);
                return;
            }
            case 10: {
                drawStageSelect(g);
                return;
            }
            default: {
                drawMainMenu(g);
                return;
            }
        }
    }

    /**
     * Rows share the pitch p = rankLayout[1] + fontHeight: the mode name sits one pitch below the
     * title, the headers two pitches below, and entry i at three pitches plus i*p. With
     * rankLayout[0] = 20, [1] = 6 and fontHeight 14, p is 20, giving the mode at 40, the headers
     * at 60 and rows at 80, 100 and so on.
     */
    private static final void drawRanking(final Graphics g) {
        drawFrame(g, 0, 0, 240, 320, MainMenu.backgroundColor);
        // The caller's font is saved here and restored on the last line, so the switch to menuFont
        // stays local to this screen.
        final Font font = g.getFont();
        g.setFont(MainMenu.menuFont);
        final int fontHeight = GameUtil.fontHeight(MainMenu.menuFont);
        g.setClip(0, 0, 240, 320);
        g.setColor(MainMenu.textColor);
        final String s = "\u6392\u884c\u699c";
        // Subtraction binds tighter than >>, so this is (240 - width) / 2, which centres the text
        // horizontally. The same form is used for centring throughout the class.
        g.drawString(s, 240 - GameUtil.stringWidth(s, MainMenu.menuFont) >> 1, MainMenu.rankLayout[0], 0);
        final String[] array;
        // rankType indexes this three-entry array, so it has to stay in 0..2, which the wrap in
        // handleRankingKey keeps.
        final String s2 = (array = new String[]{"\u5267\u60c5\u6a21\u5f0f", "\u5854\u9632\u6a21\u5f0f", "\u751f\u5b58\u6a21\u5f0f"})[RankStore.rankType];
        MainMenu.currentY = MainMenu.rankLayout[0] + MainMenu.rankLayout[1] + fontHeight;
        g.drawString(s2, 240 - GameUtil.stringWidth(s2, MainMenu.menuFont) >> 1, MainMenu.currentY, 0);
        // Arrows are placed 5 px beyond each side of the mode name, because the gap passed in is
        // the text width plus 10.
        drawArrows(g, 120, MainMenu.currentY, GameUtil.stringWidth(s2, MainMenu.menuFont) + 10, fontHeight);
        // drawArrows draws through GameUtil.drawClipped, so the full-screen clip is set again here
        // before the header text is drawn.
        g.setClip(0, 0, 240, 320);
        final String s3 = "\u540d\u79f0";
        MainMenu.currentY = MainMenu.rankLayout[0] + (MainMenu.rankLayout[1] + fontHeight) * 2;
        g.drawString(s3, MainMenu.rankLayout[2] - GameUtil.stringWidth(s3, MainMenu.menuFont) / 2, MainMenu.currentY, 0);
        final String s4 = "\u5206\u6570";
        g.drawString(s4, 240 - MainMenu.rankLayout[2] - GameUtil.stringWidth(s4, MainMenu.menuFont) / 2, MainMenu.currentY, 0);
        MainMenu.currentY = MainMenu.currentY + MainMenu.rankLayout[1] + fontHeight;
        // Rows come from rankNames.length, and rankScores is read with the same index, so it must
        // be at least as long.
        for (int i = 0; i < RankStore.rankNames.length; ++i) {
            g.drawString(RankStore.rankNames[i], MainMenu.rankLayout[2] - GameUtil.stringWidth(RankStore.rankNames[i], MainMenu.menuFont) / 2, i * (MainMenu.rankLayout[1] + fontHeight) + MainMenu.currentY, 0);
            final String value = String.valueOf(RankStore.rankScores[i]);
            // Kept in a field for the underline below. scoreX plus half the score width is always
            // 240 - rankLayout[2], so the underline's end does not depend on how wide the score
            // is.
            MainMenu.scoreX = 240 - MainMenu.rankLayout[2] - GameUtil.stringWidth(value, MainMenu.menuFont) / 2;
            g.drawString(value, MainMenu.scoreX, MainMenu.currentY + i * (MainMenu.rankLayout[1] + fontHeight), 0);
            // With anchor 0 (TOP|LEFT), this y is 1 px under the text row. The line runs from 20
            // px left of the name centre to 20 px right of the score centre.
            final int n = i * (MainMenu.rankLayout[1] + fontHeight) + MainMenu.currentY + fontHeight + 1;
            g.drawLine(MainMenu.rankLayout[2] - 20, n, MainMenu.scoreX + GameUtil.stringWidth(value, MainMenu.menuFont) / 2 + 20, n);
        }
        g.setFont(font);
    }

    /**
     * Back (-22 or '#') leaves through a transition to the main menu, and the fire keys do
     * nothing. The right-arrow keys (-4 or '6', which highlight the right arrow in drawArrows) and
     * the left-arrow keys (-3 or '4') cycle rankType 0→1→2→0. Each step is saved through
     * RankStore.saveRanks.
     */
    private static final void handleRankingKey() {
        switch (GameCanvas.keyCode) {
            case -22:
            case 35: {
                GameResources.clear();
                GameResources.setState((byte) 0);
                GameResources.addPendingBuffer(GameCanvas.canvasState, (byte) 1);
                GameResources.addPendingBuffer(MainMenu.state, (byte) (-1));
                break;
            }
            case -21:
            case -5:
            case 53: {
                return;
            }
            case -4:
            case 54: {
                RankStore.rankType++;
                if (RankStore.rankType > 2) {
                    RankStore.rankType = 0;
                }
                RankStore.saveRanks();
                return;
            }
            case -3:
            case 52: {
                RankStore.rankType--;
                if (RankStore.rankType < 0) {
                    RankStore.rankType = 2;
                }
                RankStore.saveRanks();
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * The background is images[172]. On top of it go the blinking selection cursor, the role's
     * tank image, dark covers that shorten the three stat bars, and the wrapped description text.
     */
    private static final void drawRoleSelect(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(GameResources.images[172], 0, 0, 0);
        // The cursor colour flips on alternate frames, which makes it blink.
        if (GameCanvas.frameCount % 2 == 0) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(16388369);
        }
        // With cursorRect [0] = 20, [2] = 60, [4] = 10, [5] = 3 and roleIndex 2, the cursor's left
        // edge is 20 + 70*2 - 3 = 157 and its width is 66.
        graphics.drawRect(MainMenu.cursorRect[0] + (MainMenu.cursorRect[2] + MainMenu.cursorRect[4]) * MainMenu.roleIndex - MainMenu.cursorRect[5], MainMenu.cursorRect[1] - MainMenu.cursorRect[5], MainMenu.cursorRect[2] + MainMenu.cursorRect[5] * 2, MainMenu.cursorRect[3] + MainMenu.cursorRect[5] * 2);
        // Picks every fourth tank image id: role 0 uses entry 3, role 1 entry 7, role 2 entry 11.
        final int n = MainMenu.roleIndex * 4 + 3;
        // Shows a piece one third of the image's height with source offset 0, that is the top
        // third, centred on statsRect[0] and statsRect[1].
        GameUtil.drawClipped(graphics, GameResources.images[GameResources.tankImageIds[n]], MainMenu.statsRect[0] - GameResources.imageWidths[GameResources.tankImageIds[n]] / 2, MainMenu.statsRect[1] - GameResources.imageHeights[GameResources.tankImageIds[n]] / 3 / 2, GameResources.imageWidths[GameResources.tankImageIds[n]], GameResources.imageHeights[GameResources.tankImageIds[n]] / 3, 0, 0);
        final short n2 = MainMenu.roleStats[MainMenu.roleIndex][0];
        // n3 is the uncovered length. With a bar width of 100 and a stat of 90, the fill below
        // covers x offsets 90 to 100 and leaves the first 90 px as they were.
        final int n3 = MainMenu.statsRect[4] * n2 / 100;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(2368548);
        graphics.fillRect(MainMenu.statsRect[2] + n3, MainMenu.statsRect[3], MainMenu.statsRect[4] - n3, MainMenu.statsRect[5]);
        final short n4 = MainMenu.roleStats[MainMenu.roleIndex][1];
        final int n5 = MainMenu.statsRect[4] * n4 / 100;
        graphics.fillRect(MainMenu.statsRect[2] + n5, MainMenu.statsRect[3] + MainMenu.statsRect[6], MainMenu.statsRect[4] - n5, MainMenu.statsRect[5]);
        final short n6 = MainMenu.roleStats[MainMenu.roleIndex][2];
        final int n7 = MainMenu.statsRect[4] * n6 / 100;
        graphics.fillRect(MainMenu.statsRect[2] + n7, MainMenu.statsRect[3] + MainMenu.statsRect[6] * 2, MainMenu.statsRect[4] - n7, MainMenu.statsRect[5]);
        // TextRenderer is reconfigured every frame with the role lines. Its visible line count is
        // the box height divided by TextRenderer.lineHeight.
        TextRenderer.lines = MainMenu.roleTextLines;
        TextRenderer.configure(15263976, MainMenu.borderColor, MainMenu.textRect[3] / TextRenderer.lineHeight, MainMenu.textRect[0] + MainMenu.textRect[2] - 5, true, false);
        TextRenderer.draw(graphics, 120, MainMenu.textRect[1] + (MainMenu.textRect[3] >> 1), 1, 1);
    }

    /**
     * Builds the path /text/role0.txt, role1.txt or role2.txt from roleIndex and wraps the text 20
     * px narrower than the description box. It is called on each role change and before each entry
     * into state 9, so the first role-select frame already has text.
     */
    private static final void loadRoleText() {
        TextRenderer.clearText();
        MainMenu.roleTextLines = GameUtil.wrapText(GameUtil.readText(new StringBuffer("/text/role").append(MainMenu.roleIndex).append(".txt").toString(), "UTF-8"), MainMenu.textRect[2] - 20, GameUtil.font);
    }

    /**
     * Confirm keys copy roleIndex into TankCanvas.heroTier and then start the mode stored in
     * menu.selectedIndex. Mode 0 and mode 8 open the script dialog (states 0 and 8); modes 1 and 2
     * switch GameCanvas.canvasState to 2 with GameResources state 1. Other selections do nothing
     * on confirm.
     */
    private static final void handleRoleSelectKey() {
        // TextRenderer sees every key first, so the description scrolls even when the same key is
        // handled below.
        TextRenderer.handleKey(GameCanvas.keyCode);
        switch (GameCanvas.keyCode) {
            case -22:
            case 35: {
                GameResources.clear();
                GameResources.setState((byte) 0);
                GameResources.addPendingBuffer(GameCanvas.canvasState, (byte) 1);
                GameResources.addPendingBuffer(MainMenu.state, (byte) (-1));
                break;
            }
            case -21:
            case -5:
            case 53: {
                switch (MainMenu.menu.selectedIndex) {
                    case 0: {
                        TankCanvas.heroTier = MainMenu.roleIndex;
                        GameResources.clear();
                        GameResources.setState((byte) 2);
                        GameResources.addPendingBuffer(GameCanvas.canvasState, (byte) 1);
                        GameResources.addPendingBuffer(MainMenu.state, (byte) 0);
                        return;
                    }
                    case 1: {
                        TankCanvas.heroTier = MainMenu.roleIndex;
                        GameResources.clear();
                        GameResources.setState((byte) 1);
                        GameResources.addPendingBuffer(GameCanvas.canvasState, (byte) 2);
                        return;
                    }
                    case 2: {
                        TankCanvas.heroTier = MainMenu.roleIndex;
                        GameResources.clear();
                        GameResources.setState((byte) 1);
                        GameResources.addPendingBuffer(GameCanvas.canvasState, (byte) 2);
                        break;
                    }
                    case 8: {
                        TankCanvas.heroTier = MainMenu.roleIndex;
                        GameResources.clear();
                        GameResources.setState((byte) 8);
                        GameResources.addPendingBuffer(GameCanvas.canvasState, (byte) 1);
                        GameResources.addPendingBuffer(MainMenu.state, (byte) 8);
                        return;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case -4:
            case 54: {
                // Role index wraps 0→1→2→0 in both directions, and the description is reloaded
                // each time so the text matches the highlighted role.
                MainMenu.roleIndex++;
                if (MainMenu.roleIndex > 2) {
                    MainMenu.roleIndex = 0;
                }
                loadRoleText();
                return;
            }
            case -3:
            case 52: {
                MainMenu.roleIndex--;
                if (MainMenu.roleIndex < 0) {
                    MainMenu.roleIndex = 2;
                }
                loadRoleText();
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * images[2] is the backdrop for both script states 0 and 8, and ScriptDialog draws over it.
     */
    private static final void drawScript(final Graphics g) {
        g.drawImage(GameResources.images[2], 0, 0, 0);
        ScriptDialog.drawDialog(g);
    }

    /**
     * When ScriptDialog.handleKey returns true, the next step depends on the mode in
     * menu.selectedIndex. In mode 0, a levelIndex below 20 goes into the game; otherwise it
     * switches the selection to 1, sets nextAction 1 and sends the player to role select. In mode
     * 8, levelIndex 1 returns to the main menu and any other level goes into the game.
     */
    private static final void handleScriptKey() {
        if (ScriptDialog.handleKey(GameCanvas.keyCode)) {
            switch (MainMenu.menu.selectedIndex) {
                case 0: {
                    if (TankCanvas.levelIndex < 20) {
                        GameResources.clear();
                        GameResources.setState((byte) 1);
                        GameResources.addPendingBuffer(GameCanvas.canvasState, (byte) 2);
                        break;
                    }
                    MainMenu.menu.selectedIndex = 1;
                    TankCanvas.nextAction = 1;
                    GameResources.clear();
                    GameResources.setState((byte) 5);
                    GameResources.addPendingBuffer(GameCanvas.canvasState, (byte) 1);
                    GameResources.addPendingBuffer(MainMenu.state, (byte) 9);
                    break;
                }
                case 8: {
                    if (TankCanvas.levelIndex == 1) {
                        TankCanvas.nextAction = 1;
                        GameResources.clear();
                        GameResources.setState((byte) 0);
                        GameResources.addPendingBuffer(GameCanvas.canvasState, (byte) 1);
                        GameResources.addPendingBuffer(MainMenu.state, (byte) (-1));
                        break;
                    }
                    GameResources.clear();
                    GameResources.setState((byte) 1);
                    GameResources.addPendingBuffer(GameCanvas.canvasState, (byte) 2);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // The back-key check runs whatever ScriptDialog.handleKey returned above.
        switch (GameCanvas.keyCode) {
            case -22:
            case 35: {
                GameResources.clear();
                GameResources.setState((byte) 0);
                GameResources.addPendingBuffer(GameCanvas.canvasState, (byte) 1);
                GameResources.addPendingBuffer(MainMenu.state, (byte) (-1));
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Repeated calls do nothing once the menu exists, so the selection survives returning to the
     * main menu. Item sizes come from images[3], which is also the image the menu is drawn with.
     */
    public static final void initMenu() {
        if (MainMenu.menu != null) {
            return;
        }
        MainMenu.menu = new MenuList(false);
        MainMenu.menu.setItems(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 0 }, 0, 3);
        MainMenu.menu.setItemSize(GameResources.imageWidths[3] >> 1, GameResources.imageHeights[3] / 10);
        MainMenu.menu.select(0);
    }

    /**
     * Draws the background, then either the blinking splash image or the menu with one arrow piece
     * above and one below. The save or tutorial dialog goes on top, with the save dialog taking
     * precedence in the same order handleMainMenuKey checks them.
     */
    private static final void drawMainMenu(final Graphics g) {
        g.drawImage(GameResources.images[1], 0, 0, 0);
        if (MainMenu.splashActive) {
            // frameCount % 10 < 5 shows the splash image for 5 frames of every 10.
            if (GameCanvas.frameCount % 10 < 5) {
                g.drawImage(GameResources.images[0], 120, 270, 3);
            }
            return;
        }
        MainMenu.currentY = MainMenu.titleY;
        MainMenu.menu.draw(g, 240 - MainMenu.menu.width >> 1, MainMenu.currentY, GameResources.images[3]);
        MainMenu.currentY = MainMenu.currentY - GameResources.imageHeights[168] / 2 - 5;
        // edgeState 1 shifts the source x by half the width of images[168] and so picks its other
        // column for the top arrow; the bottom arrow makes the same choice when edgeState is 0.
        final int n = MainMenu.menu.edgeState == 1 ? -GameResources.imageWidths[168] >> 1 : 0;
        // Each arrow is a quarter of images[168] (half width, half height), centred by x = (240 -
        // w/2) / 2 and placed 5 px above the list.
        GameUtil.drawClipped(g, GameResources.images[168], 240 - GameResources.imageWidths[168] / 2 >> 1, MainMenu.currentY, GameResources.imageWidths[168] >> 1, GameResources.imageHeights[168] >> 1, n, 0);
        MainMenu.currentY = MainMenu.titleY + MainMenu.menu.getHeight() + 5;
        final int n2 = MainMenu.menu.edgeState == 0 ? -GameResources.imageWidths[168] >> 1 : 0;
        // The source y offset of minus half the height selects the lower half of images[168] for
        // the arrow below the list.
        GameUtil.drawClipped(g, GameResources.images[168], 240 - GameResources.imageWidths[168] / 2 >> 1, MainMenu.currentY, GameResources.imageWidths[168] >> 1, GameResources.imageHeights[168] >> 1, n2, -GameResources.imageHeights[168] >> 1);
        if (MainMenu.hasSavedGame) {
            TankCanvas.drawDialogButtons(g, "\u5b58\u5728\u8bb0\u5f55,\u8bf7\u9009\u62e9!", "\u7ee7\u7eed\u4e0a\u6b21", "\u65b0\u7684\u5f00\u59cb", null);
            return;
        }
        if (MainMenu.tutorialPrompt) {
            TankCanvas.drawDialogButtons(g, "\u8bf7\u5148\u5b8c\u6210\u6559\u7a0b\u4efb\u52a1!", "\u8fdb\u5165\u6559\u7a0b", "\u8fd4\u56de\u9009\u9879", null);
        }
    }

    private static final void drawStageSelect(final Graphics g) {
        final Font font = g.getFont();
        g.setFont(MainMenu.menuFont);
        drawFrame(g, 0, 0, 240, 320, MainMenu.backgroundColor);
        g.setClip(0, 0, 240, 320);
        g.drawImage(GameResources.images[173], 240 - GameResources.imageWidths[173] >> 1, 320 - GameResources.imageHeights[173] >> 1, 0);
        g.setColor(MainMenu.textColor);
        final String s = "\u8bf7\u9009\u62e9\u4efb\u52a1\u9636\u6bb5";
        // (106 - fontHeight) >> 1 centres the title in the top 106 px band; the line below adds
        // 212 to centre its text in the bottom band, which ends at 318.
        g.drawString(s, 240 - GameUtil.stringWidth(s, MainMenu.menuFont) >> 1, 106 - GameUtil.fontHeight(MainMenu.menuFont) >> 1, 0);
        final String s2 = new StringBuffer("\u5df2\u5230\u8fbe\u4efb\u52a1\u9636\u6bb5{").append(TankCanvas.unlockedLevel + 1).append("}").toString();
        g.drawString(s2, 240 - GameUtil.stringWidth(s2, MainMenu.menuFont) >> 1, (106 - GameUtil.fontHeight(MainMenu.menuFont) >> 1) + 212, 0);
        // Shown one-based with two digits: stageIndex 2 gives "03" and stageIndex 11 gives "12".
        // Digit cells are one tenth of the width of images[151].
        final int f = MainMenu.stageIndex + 1;
        GameUtil.drawImageNumber(g, f >= 10 ? new StringBuffer().append(f).toString() : new StringBuffer("0").append(f).toString(), 120, 320 - GameResources.imageHeights[151] >> 1, GameResources.imageWidths[151] / 10, GameResources.imageHeights[151], 0, GameResources.images[151]);
        // A fixed gap of 36 keeps the arrows just outside the two digit cells centred at x 120.
        drawArrows(g, 120, 320 - GameResources.imageHeights[151] >> 1, 36, GameResources.imageHeights[151]);
        g.setFont(font);
    }

    /**
     * x is the centre of the gap, y the content's top, gap its width and height its height. When
     * GameCanvas.keyState equals 10000, the key handled by the caller sets a source y offset of
     * minus half the height, which selects the other row of images[170] for the left (-3/'4') or
     * right (-4/'6') arrow. Each call advances arrowOffset once.
     */
    private static final void drawArrows(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        int n5 = 0;
        int n6 = 0;
        if (GameCanvas.keyState == 10000) {
            switch (GameCanvas.keyCode) {
                case -4:
                case 54: {
                    n5 = 0;
                    n6 = -1;
                    break;
                }
                case -3:
                case 52: {
                    n5 = -1;
                    n6 = 0;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        final int halfWidth = GameResources.imageWidths[170] >> 1;
        final int halfHeight = GameResources.imageHeights[170] >> 1;
        // The left arrow sits arrowOffset px further left of the gap and the right arrow
        // arrowOffset px further right, so the pair moves apart and back together. y -
        // ((halfHeight - height) >> 1) centres the arrow on the content height.
        GameUtil.drawClipped(graphics, GameResources.images[170], n - n3 / 2 - halfWidth - MainMenu.arrowOffset, n2 - (halfHeight - n4 >> 1), halfWidth, halfHeight, 0, n5 * halfHeight);
        GameUtil.drawClipped(graphics, GameResources.images[170], n + n3 / 2 + MainMenu.arrowOffset, n2 - (halfHeight - n4 >> 1), halfWidth, halfHeight, -halfWidth, n6 * halfHeight);
        updateArrowOffset();
    }

    // 箭头偏移在0到10之间来回摆动
    public static final void updateArrowOffset() {
        // Traced from 0 with growing true, successive calls give 2, 4, 6, 8, 10, then 10 again
        // while the flag flips, then 8, 6, 4, 2, 0, then 0 again while it flips back. One full
        // swing therefore takes 12 calls.
        if (MainMenu.arrowGrowing) {
            if (MainMenu.arrowOffset < 10) {
                MainMenu.arrowOffset += 2;
                return;
            }
            MainMenu.arrowGrowing = false;
            return;
        }
        if (MainMenu.arrowOffset > 0) {
            MainMenu.arrowOffset -= 2;
            return;
        }
        MainMenu.arrowGrowing = true;
    }

    /**
     * Draws a bordered panel. The four 57x57 corners are quarters of images[173]. Left and right
     * edges are tiled from the halves of images[174], top and bottom from the halves of
     * images[175]. Corners are drawn last, so they cover any tile that runs past the 57 px margin.
     */
    public static final void drawFrame(final Graphics graphics, final int x, final int y, final int width, final int height, final int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        // The tile count is (height - 114) / tileHeight + 1, starting 57 px down. For height 320
        // and 20 px tiles that is 11 tiles covering 57..277, and the bottom corner at 263 covers
        // the overrun.
        for (int i = (height - 114) / GameResources.imageHeights[174]; i >= 0; --i) {
            GameUtil.drawClipped(graphics, GameResources.images[174], x, y + 57 + i * GameResources.imageHeights[174], GameResources.imageWidths[174] >> 1, GameResources.imageHeights[174], 0, 0);
            GameUtil.drawClipped(graphics, GameResources.images[174], x + width - (GameResources.imageWidths[174] >> 1), y + 57 + i * GameResources.imageHeights[174], GameResources.imageWidths[174] >> 1, GameResources.imageHeights[174], -GameResources.imageWidths[174] >> 1, 0);
        }
        for (int i = (width - 114) / GameResources.imageWidths[175]; i >= 0; --i) {
            GameUtil.drawClipped(graphics, GameResources.images[175], x + 57 + i * GameResources.imageWidths[175], y, GameResources.imageWidths[175], GameResources.imageHeights[175] >> 1, 0, 0);
            GameUtil.drawClipped(graphics, GameResources.images[175], x + 57 + i * GameResources.imageWidths[175], y + height - (GameResources.imageHeights[175] >> 1), GameResources.imageWidths[175], GameResources.imageHeights[175] >> 1, 0, -GameResources.imageHeights[175] >> 1);
        }
        GameUtil.drawClipped(graphics, GameResources.images[173], x, y, 57, 57, 0, 0);
        GameUtil.drawClipped(graphics, GameResources.images[173], x + width - 57, y, 57, 57, -57, 0);
        GameUtil.drawClipped(graphics, GameResources.images[173], x, y + height - 57, 57, 57, 0, -57);
        GameUtil.drawClipped(graphics, GameResources.images[173], x + width - 57, y + height - 57, 57, 57, -57, -57);
    }

    /**
     * Confirm copies stageIndex into TankCanvas.levelIndex before the mode check. Mode 0 then
     * opens the script dialog and mode 1 enters the game; other modes only store the level.
     */
    private static final void handleStageSelectKey() {
        switch (GameCanvas.keyCode) {
            case -22:
            case 35: {
                GameResources.clear();
                GameResources.setState((byte) 0);
                GameResources.addPendingBuffer(GameCanvas.canvasState, (byte) 1);
                GameResources.addPendingBuffer(MainMenu.state, (byte) (-1));
                break;
            }
            case -21:
            case -5:
            case 53: {
                TankCanvas.levelIndex = MainMenu.stageIndex;
                switch (MainMenu.menu.selectedIndex) {
                    case 0: {
                        GameResources.clear();
                        GameResources.setState((byte) 2);
                        GameResources.addPendingBuffer(GameCanvas.canvasState, (byte) 1);
                        GameResources.addPendingBuffer(MainMenu.state, (byte) 0);
                        return;
                    }
                    case 1: {
                        GameResources.clear();
                        GameResources.setState((byte) 1);
                        GameResources.addPendingBuffer(GameCanvas.canvasState, (byte) 2);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case -4:
            case 54: {
                // stageIndex wraps over 0..unlockedLevel, so only reached stages can be picked;
                // the left-arrow branch wraps the other way.
                ++MainMenu.stageIndex;
                if (MainMenu.stageIndex > TankCanvas.unlockedLevel) {
                    MainMenu.stageIndex = 0;
                    return;
                }
                break;
            }
            case -3:
            case 52: {
                --MainMenu.stageIndex;
                if (MainMenu.stageIndex < 0) {
                    MainMenu.stageIndex = TankCanvas.unlockedLevel;
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * The menu list handles the key first and can move the selection. The confirm keys, which here
     * include '*' (42), then act on the updated selectedIndex.
     */
    private static final void handleMainMenuKey() {
        if (MainMenu.hasSavedGame) {
            handleSavePromptKey();
            return;
        }
        if (MainMenu.tutorialPrompt) {
            handleTutorialPromptKey();
            return;
        }
        MainMenu.menu.handleKey(GameCanvas.keyCode);
        switch (GameCanvas.keyCode) {
            case -21:
            case -5:
            case 42:
            case 53: {
                selectMenuItem();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Acts only while the selection is mode 0 or 1. Back starts a new run through role select with
     * setupEasyStart and clears the prompt. Confirm stores the mode in TankCanvas.gameMode, clears
     * the prompt and opens stage select (state 10).
     */
    private static final void handleSavePromptKey() {
        switch (MainMenu.menu.selectedIndex) {
            case 0:
            case 1: {
                switch (GameCanvas.keyCode) {
                    case -22:
                    case 35: {
                        GameResources.clear();
                        GameResources.setState((byte) 5);
                        GameResources.addPendingBuffer(GameCanvas.canvasState, (byte) 1);
                        GameResources.addPendingBuffer(MainMenu.state, (byte) 9);
                        loadRoleText();
                        TankCanvas.nextAction = 1;
                        TankCanvas.setupEasyStart();
                        MainMenu.hasSavedGame = false;
                        return;
                    }
                    case -21:
                    case -5:
                    case 42:
                    case 53: {
                        TankCanvas.gameMode = (byte) MainMenu.menu.selectedIndex;
                        MainMenu.hasSavedGame = false;
                        GameResources.clear();
                        GameResources.setState((byte) 6);
                        GameResources.addPendingBuffer(GameCanvas.canvasState, (byte) 1);
                        GameResources.addPendingBuffer(MainMenu.state, (byte) 10);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            default: {
                break;
            }
        }
    }

    /**
     * Back only dismisses the prompt. Confirm rebuilds the menu items as initMenu does but with 8
     * as the second argument, then opens role select with setupHardStart, the same setup
     * startMode(8) performs.
     */
    private static final void handleTutorialPromptKey() {
        switch (GameCanvas.keyCode) {
            case -22:
            case 35: {
                MainMenu.tutorialPrompt = false;
                break;
            }
            case -21:
            case -5:
            case 42:
            case 53: {
                MainMenu.menu.setItems(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 0 }, 8, 3);
                GameResources.clear();
                GameResources.setState((byte) 5);
                GameResources.addPendingBuffer(GameCanvas.canvasState, (byte) 1);
                GameResources.addPendingBuffer(MainMenu.state, (byte) 9);
                TankCanvas.setupHardStart();
                TankCanvas.nextAction = 1;
                loadRoleText();
                MainMenu.tutorialPrompt = false;
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Modes 0 and 1 check TankCanvas.hasSave first; if a save exists they set hasSavedGame and
     * stay on the main menu so the prompt appears. Otherwise, and for modes 2 and 8, they go to
     * role select (state 9) with nextAction 1. Mode 0 also calls setupEasyStart and mode 8
     * setupHardStart. Other values do nothing.
     */
    public static final void startMode(final int mode) {
        switch (mode) {
            case 0: {
                if (TankCanvas.hasSave(0)) {
                    MainMenu.hasSavedGame = true;
                    return;
                }
                GameResources.clear();
                GameResources.setState((byte) 5);
                GameResources.addPendingBuffer(GameCanvas.canvasState, (byte) 1);
                GameResources.addPendingBuffer(MainMenu.state, (byte) 9);
                loadRoleText();
                TankCanvas.nextAction = 1;
                TankCanvas.setupEasyStart();
                return;
            }
            case 1: {
                if (TankCanvas.hasSave(1)) {
                    MainMenu.hasSavedGame = true;
                    return;
                }
                GameResources.clear();
                GameResources.setState((byte) 5);
                GameResources.addPendingBuffer(GameCanvas.canvasState, (byte) 1);
                GameResources.addPendingBuffer(MainMenu.state, (byte) 9);
                loadRoleText();
                TankCanvas.nextAction = 1;
                return;
            }
            case 2: {
                GameResources.clear();
                GameResources.setState((byte) 5);
                GameResources.addPendingBuffer(GameCanvas.canvasState, (byte) 1);
                GameResources.addPendingBuffer(MainMenu.state, (byte) 9);
                loadRoleText();
                TankCanvas.nextAction = 1;
                break;
            }
            case 8: {
                GameResources.clear();
                GameResources.setState((byte) 5);
                GameResources.addPendingBuffer(GameCanvas.canvasState, (byte) 1);
                GameResources.addPendingBuffer(MainMenu.state, (byte) 9);
                TankCanvas.setupHardStart();
                TankCanvas.nextAction = 1;
                loadRoleText();
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Entries 0..2 and 8 all open Prompt.show(0). Ranking goes through a loading transition
     * (target 7), while settings, help and about switch state directly.
     */
    private static final void selectMenuItem() {
        switch (MainMenu.menu.selectedIndex) {
            case 0:
            case 1:
            case 2: {
                Prompt.show(0);
                return;
            }
            case 3: {
                GameResources.clear();
                GameResources.setState((byte) 7);
                GameResources.addPendingBuffer(GameCanvas.canvasState, (byte) 1);
                GameResources.addPendingBuffer(MainMenu.state, (byte) 3);
                return;
            }
            case 4: {
                setState((byte) 4);
                return;
            }
            case 5: {
                TextRenderer.clearText();
                // Text is loaded into TextRenderer before the state change, so the first paint
                // already has its lines. The wrap width of 220 lies inside the 235 px box used by
                // drawHelp.
                TextRenderer.lines = GameUtil.wrapText(GameUtil.readText("/text/help.txt", "UTF-8"), 220, GameUtil.font);
                setState((byte) 5);
                return;
            }
            case 6: {
                TextRenderer.clearText();
                TextRenderer.lines = GameUtil.wrapText(GameUtil.readText("/text/about.txt", "UTF-8"), 220, GameUtil.font);
                setState((byte) 6);
                return;
            }
            case 7: {
                MainMIDlet.quit();
                break;
            }
            case 8: {
                Prompt.show(0);
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * The press that dismisses the splash is consumed, so it never reaches the main-menu handler.
     */
    public static final void keyPressed() {
        if (MainMenu.splashActive) {
            MainMenu.splashActive = false;
            return;
        }
        switch (MainMenu.state[0]) {
            case 0: {
                handleScriptKey();
                return;
            }
            case 1: {
                return;
            }
            case 2: {
                return;
            }
            case 3: {
                handleRankingKey();
                return;
            }
            case 4: {
                handleSettingsKey();
                return;
            }
            case 5: {
                handleHelpKey();
                return;
            }
            case 6: {
                handleAboutKey();
                return;
            }
            case 7: {
                return;
            }
            case 8: {
                handleScriptKey();
                return;
            }
            case 9: {
                handleRoleSelectKey();
                return;
            }
            case 10: {
                handleStageSelectKey();
                return;
            }
            default: {
                handleMainMenuKey();
                return;
            }
        }
    }

    /**
     * Bottom-left corner maps to -21, bottom-right to -22, and the bottom centre (98 < x < 143) to
     * '0' (48). Two small boxes at the right edge map to -1 and -2. A tap outside these regions is
     * dropped without calling handleScriptKey.
     */
    private static final void pointerScript(final int x, final int y) {
        if (x < 33 && y > 303) {
            GameCanvas.keyCode = -21;
        } else if (x > 207 && y > 303) {
            GameCanvas.keyCode = -22;
        } else if (x > 98 && y > 303 && x < 143 && y < 320) {
            GameCanvas.keyCode = 48;
        } else if (x > 229 && y > 245 && x < 238 && y < 253) {
            GameCanvas.keyCode = -1;
        } else {
            if (x <= 229 || y <= 284 || x >= 238 || y >= 293) {
                return;
            }
            GameCanvas.keyCode = -2;
        }
        handleScriptKey();
    }

    /**
     * Three role boxes, then the small -1/-2 boxes at the right edge, then -5 at bottom-left and
     * -22 at bottom-right. Tracing the boxes: the left box sets roleIndex 1 and sends -3, giving
     * 0; the middle sets 0 and sends -4, giving 1; the right sets 1 and sends -4, giving 2.
     */
    private static final void pointerRoleSelect(final int x, final int y) {
        // 先设为相邻角色,再由左右键处理切换到被点中的角色
        if (x > 14 && y > 51 && x < 83 && y < 127) {
            MainMenu.roleIndex = 1;
            GameCanvas.keyCode = -3;
        } else if (x > 89 && y > 51 && x < 153 && y < 127) {
            MainMenu.roleIndex = 0;
            GameCanvas.keyCode = -4;
        } else if (x > 164 && y > 51 && x < 228 && y < 127) {
            MainMenu.roleIndex = 1;
            GameCanvas.keyCode = -4;
        } else if (x > 228 && y > 227 && x < 234 && y < 237) {
            GameCanvas.keyCode = -1;
        } else if (x > 228 && y > 268 && x < 234 && y < 278) {
            GameCanvas.keyCode = -2;
        } else if (x < 39 && y > 303) {
            GameCanvas.keyCode = -5;
        } else {
            if (x <= 201 || y <= 303) {
                return;
            }
            GameCanvas.keyCode = -22;
        }
        handleRoleSelectKey();
    }

    /**
     * The arrow regions left and right of the digits send -3 and -4. A tap on the digits or at
     * bottom-left confirms with -5, and bottom-right sends back. All regions use strict bounds, so
     * a tap exactly on x 108 or 130 does nothing.
     */
    private static final void pointerStageSelect(final int x, final int y) {
        if (x > 76 && y > 151 && x < 108 && y < 169) {
            GameCanvas.keyCode = -3;
        } else if (x > 130 && y > 151 && x < 165 && y < 169) {
            GameCanvas.keyCode = -4;
        } else if (x > 108 && y > 151 && x < 130 && y < 169) {
            GameCanvas.keyCode = -5;
        } else if (x < 76 && y > 219) {
            GameCanvas.keyCode = -5;
        } else {
            if (x <= 165 || y <= 219) {
                return;
            }
            GameCanvas.keyCode = -22;
        }
        handleStageSelectKey();
    }

    /**
     * Left button region (x < 72, y > 284) sends -21, taking the confirm path to stage select;
     * right region (x > 168) sends -22, starting a new run. Taps between them are ignored.
     */
    private static final void pointerSavePrompt(final int x, final int y) {
        if (x < 72 && y > 284) {
            GameCanvas.keyCode = -21;
        } else {
            if (x <= 168 || y <= 284) {
                return;
            }
            GameCanvas.keyCode = -22;
        }
        handleSavePromptKey();
    }

    /**
     * Same button regions as pointerSavePrompt: left confirms into the tutorial, right dismisses
     * the prompt.
     */
    private static final void pointerTutorialPrompt(final int x, final int y) {
        if (x < 72 && y > 284) {
            GameCanvas.keyCode = -21;
        } else {
            if (x <= 168 || y <= 284) {
                return;
            }
            GameCanvas.keyCode = -22;
        }
        handleTutorialPromptKey();
    }

    /**
     * Touch bands over the menu send -1 above it, -5 for the strip between 238 and 255, and -2
     * below it. handleMainMenuKey passes -1 and -2 to the menu list and treats -5 as a selection.
     */
    private static final void pointerMainMenu(final int x, final int y) {
        if (MainMenu.hasSavedGame) {
            pointerSavePrompt(x, y);
            return;
        }
        if (MainMenu.tutorialPrompt) {
            pointerTutorialPrompt(x, y);
            return;
        }
        if (x > 89 && y > 206 && x < 151 && y < 238) {
            GameCanvas.keyCode = -1;
        } else if (x > 89 && y > 255 && x < 151 && y < 287) {
            GameCanvas.keyCode = -2;
        } else {
            if (x <= 89 || y <= 238 || x >= 151 || y >= 255) {
                return;
            }
            GameCanvas.keyCode = -5;
        }
        handleMainMenuKey();
    }

    /**
     * The hotspots around the mode name send -3 and -4, cycling rankType, and bottom-right sends
     * back.
     */
    private static final void pointerRanking(final int x, final int y) {
        if (x > 65 && y > 48 && x < 92 && y < 66) {
            GameCanvas.keyCode = -3;
        } else if (x > 147 && y > 48 && x < 176 && y < 66) {
            GameCanvas.keyCode = -4;
        } else {
            if (x <= 176 || y <= 296) {
                return;
            }
            GameCanvas.keyCode = -22;
        }
        handleRankingKey();
    }

    /**
     * The five bar regions match drawVolumeBars' 16 px pitch from x 82. Each presets Sound.volume
     * so that the following ±1 in handleSettingsKey lands on that bar: bar 2 sets 3 then -3 gives
     * 2, bar 5 sets 4 then -4 gives 5. On bar 1 at level 1 the -3 gives 0, so tapping it again
     * switches sound off. The on/off region calls Sound.setVolume directly and returns.
     */
    public static final void pointerSettings(final int x, final int y) {
        if (x > 82 && y > 140 && x < 95 && y < 181) {
            if (Sound.volume != 1) {
                Sound.volume = 2;
                GameCanvas.keyCode = -3;
            } else {
                GameCanvas.keyCode = -3;
            }
        } else if (x > 98 && y > 140 && x < 111 && y < 181) {
            Sound.volume = 3;
            GameCanvas.keyCode = -3;
        } else if (x > 114 && y > 140 && x < 128 && y < 181) {
            Sound.volume = 4;
            GameCanvas.keyCode = -3;
        } else if (x > 130 && y > 140 && x < 143 && y < 181) {
            Sound.volume = 3;
            GameCanvas.keyCode = -4;
        } else if (x > 146 && y > 140 && x < 159 && y < 181) {
            Sound.volume = 4;
            GameCanvas.keyCode = -4;
        } else {
            if (x > 130 && y > 88 && x < 159 && y < 116) {
                if (!Sound.soundOn) {
                    Sound.setVolume(3);
                    return;
                }
                Sound.setVolume(0);
                return;
            }
            if (x <= 197 || y <= 293) {
                return;
            }
            GameCanvas.keyCode = -22;
        }
        handleSettingsKey();
    }

    /**
     * Bottom-right sends back; any other tap scrolls the text, up for the top half (y < 160) and
     * down for the rest.
     */
    public static final void pointerHelp(final int x, final int y) {
        if (x > 197 && y > 293) {
            GameCanvas.keyCode = -22;
        } else if (y < 160) {
            GameCanvas.keyCode = -1;
        } else {
            if (y < 160) {
                return;
            }
            GameCanvas.keyCode = -2;
        }
        handleHelpKey();
    }

    /**
     * Only the bottom-right back region reacts on the about screen.
     */
    private static final void pointerAbout(final int x, final int y) {
        if (x > 197 && y > 293) {
            GameCanvas.keyCode = -22;
            handleAboutKey();
        }
    }

    /**
     * The press that dismisses the splash is consumed; after that, taps go to the touch handler
     * for the current state[0].
     */
    public static final void pointerPressed(final int x, final int y) {
        if (MainMenu.splashActive) {
            MainMenu.splashActive = false;
            return;
        }
        switch (MainMenu.state[0]) {
            case 0: {
                pointerScript(x, y);
                return;
            }
            case 1: {
                return;
            }
            case 2: {
                return;
            }
            case 3: {
                pointerRanking(x, y);
                return;
            }
            case 4: {
                pointerSettings(x, y);
                return;
            }
            case 5: {
                pointerHelp(x, y);
                return;
            }
            case 6: {
                pointerAbout(x, y);
                return;
            }
            case 7: {
                return;
            }
            case 8: {
                pointerScript(x, y);
                return;
            }
            case 9: {
                pointerRoleSelect(x, y);
                return;
            }
            case 10: {
                pointerStageSelect(x, y);
                return;
            }
            default: {
                pointerMainMenu(x, y);
                return;
            }
        }
    }

    /**
     * Back leaves the screen only when GameCanvas.leaveSettings() returns 1. The arrow keys pass
     * volume ± 1 to Sound.setVolume, and the fire keys do nothing here.
     */
    public static final void handleSettingsKey() {
        switch (GameCanvas.keyCode) {
            case -22:
            case 35: {
                if (GameCanvas.leaveSettings() == 1) {
                    setState((byte) (-1));
                }
                break;
            }
            case -21:
            case -5:
            case 53: {
                return;
            }
            case -4:
            case 54: {
                Sound.setVolume(Sound.volume + 1);
                return;
            }
            case -3:
            case 52: {
                Sound.setVolume(Sound.volume - 1);
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * TextRenderer sees every key first, so the help text scrolls. Back returns to the main menu
     * through setState with no GameResources transition.
     */
    public static final void handleHelpKey() {
        TextRenderer.handleKey(GameCanvas.keyCode);
        switch (GameCanvas.keyCode) {
            case -22:
            case 35: {
                setState((byte) (-1));
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Same handling as handleHelpKey, for the about text loaded by selectMenuItem.
     */
    public static final void handleAboutKey() {
        TextRenderer.handleKey(GameCanvas.keyCode);
        switch (GameCanvas.keyCode) {
            case -22:
            case 35: {
                setState((byte) (-1));
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * The status line, a 30 px gap, the 40 px bars, another 30 px gap and the hint line are
     * centred as one block: h = (320 - (2*fontHeight + 100)) / 2. With a 16 px font, h is 94, the
     * bars span 140..180 and the hint sits at 210, matching the 140..181 touch rows in
     * pointerSettings.
     */
    public static final void drawSettings(final Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(MainMenu.backgroundColor);
        g.fillRect(0, 0, 240, 320);
        final int height = GameUtil.font.getHeight();
        drawDoubleLine(g, 0, 30, 240);
        drawDoubleLine(g, 0, 290, 240);
        final String s = "\u6e38\u620f\u8bbe\u7f6e";
        GameUtil.drawText(g, s, 240 - GameUtil.font.stringWidth(s) >> 1, 30 - height >> 1, MainMenu.borderColor, MainMenu.textColor, 0);
        final String s2 = "\u8fd4\u56de";
        GameUtil.drawText(g, s2, 240 - GameUtil.font.stringWidth(s2) - 4, 320 - height - 5, MainMenu.borderColor, MainMenu.textColor, 0);
        final String s3 = Sound.soundOn ? "\u58f0\u97f3\u72b6\u6001:{\u5f00\u542f}" : "\u58f0\u97f3\u72b6\u6001:{\u5173\u95ed}";
        final int h = 320 - (height + 30 + 40 + 30 + height) >> 1;
        GameUtil.drawText(g, s3, 240 - GameUtil.font.stringWidth(s3) >> 1, h, MainMenu.borderColor, MainMenu.textColor, 0);
        drawVolumeBars(g, 82, h + height + 30, 12, 40, Sound.volume);
        final String s4 = "\u6309\u5de6\u53f3\u8c03\u6574\u97f3\u91cf\u5927\u5c0f";
        GameUtil.drawText(g, s4, 240 - GameUtil.font.stringWidth(s4) >> 1, h + height + 30 + 40 + 30, MainMenu.borderColor, MainMenu.textColor, 0);
    }

    private static final void drawVolumeBars(final Graphics g, final int x, final int y, final int barWidth, final int barHeight, final int level) {
        g.setColor(MainMenu.borderColor);
        for (int i = 0; i < 5; ++i) {
            // Outline i is 5*i px taller and starts 5*i px higher, so all bottoms line up at y +
            // barHeight. With barHeight = 40, the heights are 20, 25, 30, 35 and 40.
            g.drawRect(x + (barWidth + 4) * i, y - 5 * i + 20, barWidth, barHeight - 20 + 5 * i);
        }
        g.setColor(MainMenu.textColor);
        // Fills the first level outlines, inset by 1 px so the border stays visible.
        for (int j = 0; j < level; ++j) {
            g.fillRect(x + (barWidth + 4) * j + 1, y - 5 * j + 1 + 20, barWidth - 1, barHeight - 20 + 5 * j - 1);
        }
    }

    /**
     * A 4 px rule: the outer rows use borderColor and the two inner rows textColor.
     */
    private static final void drawDoubleLine(final Graphics graphics, final int x1, final int y, final int x2) {
        graphics.setColor(MainMenu.borderColor);
        graphics.drawLine(x1, y, x2, y);
        graphics.drawLine(x1, y + 3, x2, y + 3);
        graphics.setColor(MainMenu.textColor);
        graphics.drawLine(x1, y + 1, x2, y + 1);
        graphics.drawLine(x1, y + 2, x2, y + 2);
    }

    /**
     * Shows 280 / lineHeight lines, 235 px wide, centred at (120, 155), above a back label in the
     * bottom-right corner where pointerHelp maps its back tap.
     */
    public static final void drawHelp(final Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(MainMenu.backgroundColor);
        g.fillRect(0, 0, 240, 320);
        TextRenderer.configure(MainMenu.textColor, MainMenu.borderColor, 280 / TextRenderer.lineHeight, 235, true, true);
        TextRenderer.draw(g, 120, 155, 1, 1);
        final String s = "\u8fd4\u56de";
        GameUtil.drawText(g, s, 240 - GameUtil.font.stringWidth(s) - 4, 320 - GameUtil.font.getHeight() - 3, MainMenu.borderColor, MainMenu.textColor, 0);
    }

    /**
     * Same layout as drawHelp, but centred at y 160 and without resetting the clip first.
     */
    public static final void drawAbout(final Graphics g) {
        g.setColor(MainMenu.backgroundColor);
        g.fillRect(0, 0, 240, 320);
        TextRenderer.configure(MainMenu.textColor, MainMenu.borderColor, 280 / TextRenderer.lineHeight, 235, true, true);
        TextRenderer.draw(g, 120, 160, 1, 1);
        final String s = "\u8fd4\u56de";
        GameUtil.drawText(g, s, 240 - GameUtil.font.stringWidth(s) - 4, 320 - GameUtil.font.getHeight() - 3, MainMenu.borderColor, MainMenu.textColor, 0);
    }

    /**
     * Writes finishProgress to the "finishPdg" record as the 4 bytes from GameUtil.intToBytes;
     * loadFinishProgress reads the same 4 bytes back.
     */
    public static final void saveFinishProgress() {
        RmsStore.write("finishPdg", GameUtil.intToBytes(MainMenu.finishProgress));
    }

    /**
     * Reads 4 bytes, converts them with GameUtil.bytesToInt and narrows the result to a byte. If
     * openInput returns null, or an exception is caught and printed, finishProgress keeps its
     * current value, which is 0 on first load.
     */
    public static final byte loadFinishProgress() {
        try {
            final DataInputStream stream = RmsStore.openInput("finishPdg");
            if (stream != null) {
                final byte[] b = new byte[4];
                stream.read(b);
                MainMenu.finishProgress = (byte) GameUtil.bytesToInt(b);
                stream.close();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("finishPdg");
        }
        return MainMenu.finishProgress;
    }

    static {
        // Runs once when the class loads, after all field initializers above, so the config arrays
        // are already read and finishProgress has its final stored value before any screen code
        // runs.
        loadFinishProgress();
    }
}
