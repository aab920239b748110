/*
 * Keeps the game's image table, loads each screen's images by reference count, and draws the
 * loading screen with a progress bar and a tip. A transition calls clear(), then setState() with a
 * screen code, then addPendingBuffer() for each byte array whose first byte must change;
 * addPendingBuffer switches GameCanvas to state 3. updateState() then runs that screen's loader.
 * Each loader drops one reference from every image, adds references for what it needs, frees
 * zero-count images and loads missing ones while advancing loadProgress. drawLoading() paints the
 * bar, and resetLoadState() on the continue key writes the queued flags and restores the saved
 * canvas state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameResources {
    /**
     * Each queued array gets the matching pendingFlags value in element 0 once loading is
     * confirmed; both arrays hold two entries, so at most two writes can be queued between clear()
     * calls.
     */
    public static byte[][] pendingBuffers = new byte[2][];
    public static byte[]   pendingFlags   = new byte[2];
    public static byte     pendingCount   = 0;

    /**
     * Screen code read by updateState(); -100 means no load is pending, and updateState() sets it
     * back to -100 after every load.
     */
    public static byte state = -100;

    public static final short[] tankImageIds = new short[18];

    // 默认纹理集
    public static Image[] images    = new Image[178];
    /**
     * Parallel tables indexed by image slot: resource name, loaded image, reference count and
     * cached size. Slots 5 to 104 get no name and are filled by slicing the element sheet in
     * loadGameScreen.
     */
    public static String[] imageNames = new String[178];
    public static byte  []imageRefs = new byte[178];
    public static short []imageWidths = new short[178];
    public static short []imageHeights = new short[178];
    private static String[] tips = null;
    /**
     * -100 means no tip is chosen yet; ensureTips() then picks a random one.
     */
    private static int tipIndex = -100;

    /**
     * Canvas state to return to when loading ends.
     */
    private static byte savedState = -100;

    private static int bgColor = 0;
    private static int barColor = 0x353535;
    private static int textColor = 0xffffff;

    private static int barX;
    private static int barY;
    public static int loadProgress;
    private static int barWidth = 240;

    static {
        imageNames[0] = "any";
        imageNames[1] = "intro";
        imageNames[3] = "word";
        imageNames[4] = "word2";
        imageNames[107] = "element";
        for (byte i = 0; i < tankImageIds.length; i++) {
            // For i from 0 to 17 this gives slots 108 to 125, named tank1 to tank18.
            tankImageIds[i] = (byte) (107 + i + 1);
            imageNames[tankImageIds[i]] = new StringBuffer("tank").append(i + 1).toString();
        }
        imageNames[126] = "bullet1";
        imageNames[127] = "bullet2";
        imageNames[128] = "bullet3";
        imageNames[129] = "bullet4";
        imageNames[130] = "bullet5";
        imageNames[131] = "bullet6";
        imageNames[132] = "bullet7";
        imageNames[133] = "bullet8";
        imageNames[134] = "bullet9";
        imageNames[135] = "bullet10";
        imageNames[136] = "bullet11";
        imageNames[137] = "explode1";
        imageNames[138] = "explode2";
        imageNames[139] = "explode3";
        imageNames[140] = "explode4";
        imageNames[141] = "explode5";
        imageNames[142] = "explode6";
        imageNames[143] = "shield";
        imageNames[144] = "control";
        imageNames[145] = "props";
        imageNames[146] = "number1";
        imageNames[147] = "number2";
        imageNames[148] = "number3";
        imageNames[149] = "number4";
        imageNames[150] = "number5";
        imageNames[151] = "number6";
        imageNames[152] = "rect";
        imageNames[153] = "rect2";
        imageNames[154] = "rect3";
        imageNames[2] = "intro2";
        imageNames[155] = "electric1";
        imageNames[156] = "electric2";
        imageNames[157] = "role0";
        imageNames[158] = "role1";
        imageNames[159] = "role2";
        imageNames[160] = "role3";
        imageNames[161] = "dirt";
        imageNames[162] = "cursor";
        imageNames[163] = "cursor2";
        imageNames[165] = "star";
        imageNames[166] = "gold";
        imageNames[167] = "score";
        imageNames[168] = "arrow1";
        imageNames[169] = "arrow2";
        imageNames[170] = "arrow3";
        imageNames[171] = "arrow4";
        imageNames[172] = "sel_role";
        imageNames[173] = "rim1";
        imageNames[174] = "rim2";
        imageNames[175] = "rim3";
        imageNames[176] = "plane";
        imageNames[177] = "sign";
        // (240 - 240) >> 1 is 0, which centres a full-width bar on the 240-pixel screen.
        barX = (240 - barWidth) >> 1;
        barY = 290;
    }

    public static final void setState(byte state) {
        GameResources.state = state;
    }

    // starts a transition: drops queued writes and restarts the bar
    public static final void clear() {
        // Only the queued arrays are dropped; old flags stay and are overwritten by the next
        // addPendingBuffer.
        for (int i = 0; i < pendingBuffers.length; i++) {
            pendingBuffers[i] = null;
        }
        pendingCount = 0;
        loadProgress = 0;
    }

    // the first load: the title, then the menu layer
    public static final void loadAll() {
        clear();
        setState((byte) 0);
        // The title load queues one write: canvasState[0] becomes 1 when the player continues.
        addPendingBuffer(GameCanvas.canvasState, (byte) 1);
    }

    // after an interruption the music of the layer starts again
    public static final void resume() {
        Sound.open(GameCanvas.getState() == 2 ? "bg1" : "title", -1);
    }

    public static final void addPendingBuffer(byte[] buffer, byte flag) {
        // The state is saved only when not already loading, so a second queued buffer keeps the
        // state from before the load instead of 3.
        if (GameCanvas.getState() != 3) {
            savedState = GameCanvas.getState();
        }
        GameCanvas.setState((byte) 3);
        pendingBuffers[pendingCount] = buffer;
        pendingFlags[pendingCount] = flag;
        pendingCount++;
    }

    public static final void updateState() {
        // Canvas updating is switched off while a loader runs and back on afterwards.
        GameCanvas.updating = false;
        ensureTips();
        switch (state) {
        case 0:
            loadTitleScreen();
            break;
        case 8:
            loadDialogScreen();
            break;
        case 2:
            loadDramaScreen();
            break;
        case 1:
            loadGameScreen();
            break;
        case 5:
            loadRoleSelectScreen();
            break;
        case 4:
            loadShopScreen();
            break;
        case 6:
            loadStageSelectScreen();
            break;
        case 7:
            loadRankingScreen();
            break;
        }
        GameCanvas.updating = true;
        state = -100;
    }

    private static final void loadTitleScreen() {
        reduceAllImageRefs();

        addImageRef(0);
        addImageRef(1);
        addImageRef(3);
        addImageRef(168);
        addImageRef(153);
        addImageRef(154);

        flushImages();

        // Image loading fills the bar only to barWidth - 10 (230 of 240); the last ten pixels
        // stand for menu setup.
        loadPendingImages(barWidth - 10);

        MainMenu.initMenu();

        setProgress(barWidth);

        Sound.open("title", -1);

        Session.start(MainMIDlet.instance);
    }

    private static final void loadDialogScreen() {
        reduceAllImageRefs();

        addImageRef(2);
        addImageRef(157);
        addImageRef(158);
        addImageRef(159);
        addImageRef(160);

        flushImages();

        loadPendingImages(barWidth - 10);

        ScriptDialog.initDialog(new StringBuffer("/pdg_dialog/dialog").append(TankCanvas.levelIndex).append(".txt").toString());

        setProgress(barWidth);
    }

    private static final void loadDramaScreen() {
        reduceAllImageRefs();

        addImageRef(2);
        addImageRef(157);
        addImageRef(158);
        addImageRef(159);
        addImageRef(160);

        flushImages();

        loadPendingImages(barWidth - 10);

        ScriptDialog.initDialog(new StringBuffer("/drama_dialog/dialog").append(TankCanvas.levelIndex).append(".txt").toString());

        setProgress(barWidth);
    }

    private static final void loadGameScreen() {
        // The sheet is loaded before references are reduced. If this call loaded it, its count
        // goes 1 then 0, and flushImages releases it after slicing.
        getImage(107);

        reduceAllImageRefs();

        // Cuts 100 tiles of 20x20, ten per row, into slots 5 to 104, filling the bar up to 239.
        loadImageSlices(images[107], images, 5, 10, 100, 20, 20, barWidth - 1);

        // Ids 12 to 17 are slots 120 to 125, named tank13 to tank18.
        for (byte i = 12; i < tankImageIds.length; i++)
            addImageRef(tankImageIds[i]);

        addImageRef(126);
        addImageRef(127);
        addImageRef(128);
        addImageRef(129);
        addImageRef(130);
        addImageRef(131);
        addImageRef(132);
        addImageRef(133);
        addImageRef(134);
        addImageRef(135);
        addImageRef(136);
        addImageRef(137);
        addImageRef(138);
        addImageRef(139);
        addImageRef(140);
        addImageRef(141);
        addImageRef(142);
        addImageRef(143);
        addImageRef(144);
        addImageRef(145);
        addImageRef(146);
        addImageRef(147);
        addImageRef(148);
        addImageRef(149);
        addImageRef(150);
        addImageRef(4);
        addImageRef(152);
        addImageRef(153);
        addImageRef(154);
        addImageRef(155);
        addImageRef(156);
        addImageRef(161);
        addImageRef(162);
        addImageRef(163);
        addImageRef(165);
        addImageRef(166);
        addImageRef(169);
        addImageRef(171);
        addImageRef(176);

        flushImages();

        loadPendingImages(barWidth - 10);

        TankCanvas.resetSession();

        setProgress(barWidth);

        Sound.open("bg1", -1);
    }

    private static final void loadRoleSelectScreen() {
        reduceAllImageRefs();

        addImageRef(172);
        // Tank ids 3, 7 and 11 are slots 111, 115 and 119.
        addImageRef(tankImageIds[3]);
        addImageRef(tankImageIds[7]);
        addImageRef(tankImageIds[11]);

        flushImages();

        // Loads straight to the full bar; no later step needs reserved space.
        loadPendingImages(barWidth);
    }

    private static final void loadStageSelectScreen() {
        reduceAllImageRefs();

        addImageRef(173);
        addImageRef(174);
        addImageRef(175);
        addImageRef(151);
        addImageRef(170);

        // Called before flushImages, while the freed images are still held.
        TankCanvas.loadGame();

        flushImages();

        loadPendingImages(barWidth);
    }

    private static final void loadShopScreen() {
        reduceAllImageRefs();

        flushImages();

        loadPendingImages(barWidth - 10);

        Sound.open("shop", -1);

        setProgress(barWidth);
    }

    public static final void loadRankingScreen() {
        reduceAllImageRefs();

        addImageRef(173);
        addImageRef(174);
        addImageRef(175);
        addImageRef(170);

        RankStore.saveRanks();

        flushImages();

        loadPendingImages(barWidth);
    }

    public static final void loadImageSlices(Image source, Image[] slices,
                                             int startIndex, int columns,
                                             int count, int slicewidth,
                                             int sliceheight, int barLen) {
        // Integer step: with barLen 239 and count 100 the step is 2, so the loop ends at 200 and
        // the last assignment jumps to barLen. Tiles already present are only referenced, not cut
        // again.
        int step = barLen / count;
        int[] pixels = new int[slicewidth * sliceheight];
        for (int i = 0; i < count; i++) {
            if (slices[startIndex + i] == null) {
                // Tile position from its index: i = 23 is column 3, row 2, so the tile is taken at
                // (60, 40).
                int px = i % columns * slicewidth;
                int py = i / columns * sliceheight;
                source.getRGB(pixels, 0, slicewidth, px, py, slicewidth, sliceheight);
                slices[startIndex + i] = Image.createRGBImage(pixels, slicewidth, sliceheight, true);
            }
            imageRefs[startIndex + i]++;
            loadProgress += step;
            GameCanvas.requestRepaint();
        }
        System.gc();
        loadProgress = barLen;
        GameCanvas.requestRepaint();
    }

    public static final Image getImage(int index) {
        // Loads on first use and counts one reference only then; later calls add none.
        if (images[index] == null) {
            images[index] = GameUtil.loadImage(imageNames[index]);
            imageWidths[index] = (short) images[index].getWidth();
            imageHeights[index] = (short) images[index].getHeight();
            imageRefs[index]++;
            GameUtil.log("loadImage(int index) value = " + imageRefs[index]);
        }
        return images[index];
    }

    public static final Image getImageNamed(int index, String name) {
        // The given name is stored only when the slot is empty; a loaded slot keeps its image and
        // name.
        if (images[index] == null) {
            imageNames[index] = name;
            images[index] = GameUtil.loadImage(imageNames[index]);
            imageWidths[index] = (short) images[index].getWidth();
            imageHeights[index] = (short) images[index].getHeight();
            imageRefs[index]++;
            GameUtil.log("loadImage(int index) value = " + imageRefs[index]);
        }
        return images[index];
    }

    public static final void loadPendingImages(int barLen) {
        // Missing images are counted first so the bar step can be fixed before loading. Loading
        // never changes the counts.
        int count = 0;
        for (int i = 0; i < 178; i++) {
            if (imageRefs[i] > 0 && images[i] == null) {
                count++;
            }
        }
        int step;
        if (count == 0) {
            loadProgress = barLen;
            GameCanvas.requestRepaint();
        } else {
            step = barLen / count;
            GameUtil.log("loadImage() len = " + step);

            loadProgress = 0;
            for (int i = 0; i < 178; i++) {
                if (imageRefs[i] > 0 && images[i] == null) {
                    images[i] = GameUtil.loadImage(imageNames[i]);
                    imageWidths[i] = (short) images[i].getWidth();
                    imageHeights[i] = (short) images[i].getHeight();
                    loadProgress += step;
                    GameCanvas.requestRepaint();
                    GameUtil.log("loadAllImage() value = " + imageRefs[i] + "," + imageNames[i]);
                }
            }
            // Holds whenever the loop loaded count images; it closes the rounding gap. With barLen
            // 230 and 7 images the step is 32, the loop reaches 224, and this sets 230.
            if (loadProgress == count * step) {
                loadProgress = barLen;
                GameCanvas.requestRepaint();
            }
        }
    }

    public static final void addImageRef(int index) {
        // Out-of-range indexes are logged and ignored.
        if (index >= 0 && index < imageRefs.length) {
            imageRefs[index]++;
            GameUtil.log("augmentImageRef(int index) value = " + imageRefs[index] + "," + (imageNames[index]));
        } else {
            GameUtil.log("unloadImage mImageRef 数组越界：" + index);
        }
    }

    public static final void releaseImage(int index) {
        if (index >= 0 && index < imageRefs.length) {
            // The count drops only when the image is loaded; an empty slot stays unchanged.
            if (images[index] != null) {
                images[index] = null;
                imageRefs[index]--;
                GameUtil.log("unloadImage value = " + imageRefs[index]);
            }
        } else {
            GameUtil.log("unloadImage mImageRef 数组越界：" + index);
        }
    }

    public static final void reduceAllImageRefs() {
        // One reference per call. An image needed by two screens in a row survives: slot 153 is
        // left at 1 by the title, drops to 0 here, then goes back to 1 before flushImages runs.
        for (int i = 0; i < 178; i++) {
            if (imageRefs[i] > 0) {
                imageRefs[i]--;
            }
        }
        GameUtil.log("reduceAllImageRef");
    }

    public static final void flushImages() {
        int index = 0;
        for (int i = 0; i < 178; i++) {
            // Every slot at zero is freed. The log reports the number of slots whose count is not
            // zero.
            if (imageRefs[i] == 0) {
                images[i] = null;
                index++;
            }
        }
        System.gc();
        GameUtil.log("flushImages()释放后还剩余" + (images.length - index) + "个有效资源图片对象!");
    }

    public static final void setProgress(int progress) {
        loadProgress = progress;
        GameCanvas.requestRepaint();
    }

    // 首次使用时读取提示文本，并在需要时随机选一条
    private static final void ensureTips() {
        if (tips == null) {
            // The tips text is read and split once, on the first load.
            tips = GameUtil.wrapText(GameUtil.readText("/text/tips.txt", "UTF-8"), 100000, GameUtil.font);
        }
        // A new tip is chosen after resetLoadState sets the index to -100, so each loading screen
        // shows a fresh tip.
        if (tipIndex == -100) {
            loadTip(-1);
        }
    }

    public static final void loadTip(int index) {
        // -1 asks for a random tip from GameUtil.randomInt(0, tips.length - 1); any other value is
        // used as the index.
        if (index == -1) {
            tipIndex = GameUtil.randomInt(0, tips.length - 1);
        } else {
            tipIndex = index;
        }
        TextRenderer.clearText();
        // The chosen tip replaces TextRenderer's lines, wrapped to 210 pixels.
        TextRenderer.lines = GameUtil.wrapText(tips[tipIndex], 210, GameUtil.font);
    }

    public static final void drawTip(Graphics g) {
        if (TextRenderer.lines == null) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        TextRenderer.configure(textColor, barColor, 10, 0, false, true);

        TextRenderer.draw(g, 120, 142, 1, 1);
    }

    public static final void drawLoading(Graphics g) {
        // Progress is capped at the bar width, so the bar and the percentage never go past the
        // end.
        loadProgress = loadProgress > barWidth ? barWidth : loadProgress;

        g.setColor(bgColor);
        g.fillRect(0, 0, 240, 320);

        drawTip(g);

        g.setClip(0, 0, 240, 320);
        g.setColor(barColor);
        // Two border lines at barY - 1 and barY - 3; the progress line is drawn between them at
        // barY - 2.
        g.drawLine(barX, barY - 1, barX + barWidth, barY - 1);
        g.drawLine(barX, barY - 3, barX + barWidth, barY - 3);
        g.setColor(textColor);
        g.drawLine(barX, barY - 2, barX + loadProgress, barY - 2);
        // Percentage of the bar: 120 of 240 gives 50.
        int percent = loadProgress * 100 / barWidth;

        String text = percent < 100 ? "加载数据：" + percent + "%" : "按5键继续游戏!";

        // 加载完成后提示文字闪烁
        if (percent < 100 || GameCanvas.frameCount % 10 < 5) {
            // Centres the text: subtraction binds before the shift, so text 100 pixels wide starts
            // at (240 - 100) >> 1 = 70.
            GameUtil.drawText(g, text, 240 - GameUtil.font.stringWidth(text) >> 1, barY + 5, barColor, textColor, 0);
        }
    }

    public static final void resetLoadState(boolean isResume) {
        // Only keyCode -5 or 53 confirms, and only after the bar is full; the prompt asks for key
        // 5.
        if (GameCanvas.keyCode == -5 || GameCanvas.keyCode == 53) {
            if (loadProgress >= barWidth) {
                for (int i = 0; i < pendingBuffers.length; i++) {
                    if (pendingBuffers[i] != null) {
                        // Element 0 of each queued array gets its flag, e.g. canvasState[0] = 1
                        // after loadAll.
                        pendingBuffers[i][0] = pendingFlags[i];
                        pendingBuffers[i] = null;
                    }
                }
                pendingCount = 0;
                loadProgress = 0;
                // The saved state comes back only if the canvas is still in loading state 3.
                if (GameCanvas.getState() == 3)
                    GameCanvas.setState(savedState);
                if (isResume)
                    GameResources.resume();
                GameResources.tipIndex = -100;
            }
        }
    }
}
