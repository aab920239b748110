/*
 * Models one tank on a map of 20-pixel tiles, driven either by player keys and touches or by a
 * simple AI, with stats taken from per-type tables. update() runs one tick: it refills ammo,
 * counts down the shield, sets the box to the current heading, steers by a path, a selection or
 * act(), checks terrain hazards and mines, then moves through slideAround. Input handlers and AI
 * routines only set direction, pendingDirection and state; update() turns those into movement, and
 * draw() turns them into sprite frames and overlays. Paths come from PathFinder and are walked
 * cell by cell in followPath. The pulse rings and the cached seek target are static and shared by
 * every instance.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Direction codes are 0, 3, 5 and 6, used both for movement and as the drawRegion transform of the
 * MIDP Sprite constants. 0 is no transform and moves up (posY falls), 3 rotates 180 and moves
 * down, 5 rotates 90 and moves right, and 6 rotates 270 and moves left. Positions are world
 * pixels, so a tile index is a coordinate divided by 20.
 */
public final class Creature {
    /**
     * Top-left corner of the bounding box in world pixels; draw() subtracts the camera origin by
     * translating the Graphics.
     */
    public int posX;
    public int posY;
    /**
     * Size of one animation frame. The image is a vertical strip of three frames, so spriteHeight
     * is a third of the image height.
     */
    public int spriteWidth;
    public int spriteHeight;
    /**
     * Bounding box used for collision, touch and path math. update() swaps it to spriteHeight by
     * spriteWidth while facing 5 or 6, since the sprite is then drawn turned a quarter.
     */
    public int width;
    public int height;
    public byte type;
    /**
     * Taken from instanceCount when constructed, so each creature built gets the next number
     * counting from 0; setType keeps it.
     */
    public int serial;
    public static int instanceCount;
    /**
     * Pixels moved per slideAround step; overwritten from moveSpeeds by the constructor and
     * setType.
     */
    public int speed = 5;
    /**
     * Row of the sprite strip to draw. advanceFrame alternates 0 and 1 while moving, attack sets
     * 2, and draw() puts it back to 0 after one firing frame.
     */
    private int frame;
    /**
     * -1 is idle, 0 is moving and 1 follows a shot. update() only moves, checks hazards and
     * triggers mines in states 0 and 1.
     */
    public int state = -1;
    public byte direction = 0;
    public boolean isPlayer = true;
    /**
     * Heading that slideAround moves in while not trapped. -1 means no movement, since slideAround
     * ignores codes other than 0, 3, 5 and 6. A key release clears it only when the released key
     * matches.
     */
    public byte pendingDirection = -1;
    /**
     * Set by checkHazard on ground code 40. While true, update() slides along direction whatever
     * pendingDirection holds, and key and touch input can't turn the creature.
     */
    public boolean trapped = false;
    /**
     * Update ticks left on the shield overlay; players start with 100. update() counts it down and
     * draw() shows the overlay while it is positive.
     */
    public int shieldTime = 0;
    private int shieldFrame = 0;
    /**
     * Draw calls left for the pulse rings; players start with 70 and draw() counts it down.
     */
    public short pulseTime = 0;
    /**
     * Ring state is static, so every creature drawing its pulse advances the same three rings; two
     * pulsing creatures step them twice per frame.
     */
    private static byte pulseIndex = 0;
    private static short[] pulseRadii = new short[3];
    public int maxHealth;
    public int health;
    /**
     * draw() shows the health bar only while this is positive, counting it down once per draw.
     */
    public byte hitFlashTime;
    /**
     * Per-type base tables, indexed by type 0 to 17 and filled in the static block.
     */
    private static byte[] baseDefense;
    private static final int[] baseAttack;
    private static final int[] baseHealth;
    public static final byte[] moveSpeeds;
    /**
     * Added to enemy attack and defense when an enemy is built or retyped; creatures already in
     * play keep their old values.
     */
    public static int upgradeAttack;
    public static int upgradeDefense;
    /**
     * Upgrade amounts copied at build time, set only for enemies; they feed extra max health and
     * the star count in drawStars.
     */
    public int attackBonus;
    public int defenseBonus;
    public int defense;
    public int attackPower;
    /**
     * draw() shows the poison overlay while poisonTime is positive and cycles poisonFrame through
     * 0 to 3.
     */
    public byte poisonTime;
    public byte poisonDamage;
    public byte poisonFrame;
    /**
     * Frame 0 to 2 of the track arrows; the arrow size is static and rewritten by each constructor
     * from image 161.
     */
    public byte arrowFrame;
    public static byte arrowWidth;
    public static byte arrowHeight;
    /**
     * While set, update() steers to the touched cell and finishPath places a tower at the end; any
     * move key drops it through cancelSelection.
     */
    public boolean selected = false;
    /**
     * Shots available, 0 to 8. attack() spends one and update() adds one back every sixth tick
     * while below 8.
     */
    private byte ammo = 8;
    /**
     * Counts from 5 down to 0 between ammo refills.
     */
    private byte regenTimer;
    /**
     * Stays -1 until slideAround, in game mode 1, stops an enemy at object code 94 or 95 and sets
     * it to 0.
     */
    public byte contactKind = -1;
    /**
     * Set by a touch on a placeable spot away from the creature; makes update() steer toward the
     * touched cell instead of running act().
     */
    public boolean following = false;
    /**
     * Countdown used by wander(), running from 10 to 0.
     */
    private int thinkTimer = 0;
    /**
     * AI routine chosen by act(): 0 wander, 1 seekCachedTarget, 2 fireAt(300), 3
     * chaseAndFire(200). Players keep -1, which act() ignores.
     */
    public byte aiMode = -1;
    /**
     * Cells as {row, col} pairs from PathFinder.solve(), or null when none is planned; pathDone
     * forces a new plan on the next followPath call.
     */
    public int[][] path = null;
    public boolean pathDone = false;
    private int pathIndex = 0;
    /**
     * Goal cell for fireAt and chaseAndFire, used only while hasTarget is true.
     */
    public int targetRow;
    public int targetCol;
    /**
     * Ticks until the next range check, counted from 10 to 0 in fireAt and chaseAndFire.
     */
    private int fireCooldown;
    public boolean hasTarget;
    /**
     * Shared by all creatures in AI mode 1: any seeker without a path searches the object layer
     * and stores the cell here, and every seeker then heads for it. -1 until a search runs.
     */
    private static int cachedTargetRow;
    private static int cachedTargetCol;

    /**
     * Stats come from the per-type tables, indices 0 to 17. Enemies also take the static upgrades
     * at construction time, so later changes to upgradeAttack or upgradeDefense don't reach
     * existing creatures.
     */
    public Creature(int typeIndex, boolean player) {
        this.following = false;
        this.type = (byte) typeIndex;
        this.isPlayer = player;
        // Stats start from the tables. Upgrades are added below only for enemies, so a player's
        // values are the bare table entries.
        this.defense = baseDefense[typeIndex];
        this.attackPower = baseAttack[typeIndex];
        this.speed = moveSpeeds[typeIndex];
        // Only players get the spawn shield and pulse rings; enemies pick an AI mode instead, and
        // mode 1 is never chosen here.
        if (this.isPlayer) {
            this.shieldTime = 100;
            this.pulseTime = 70;
        } else {
            // Type 17 always uses fireAt. Other types use wander when the draw is above 40,
            // otherwise chaseAndFire.
            if (typeIndex == 17) {
                this.aiMode = 2;
            } else if (GameUtil.randomInt(0, 100) > 40) {
                this.aiMode = 0;
            } else {
                this.aiMode = 3;
            }
            this.defense += upgradeDefense;
            this.attackPower += upgradeAttack;
            this.attackBonus = upgradeAttack;
            this.defenseBonus = upgradeDefense;
        }
        this.serial = instanceCount++;
        // Example: a type 0 enemy with upgradeAttack 10 and upgradeDefense 5 gets
        // 100 + (10 + 5) * 2 = 130.
        this.maxHealth = baseHealth[typeIndex] + ((this.attackBonus + this.defenseBonus) * 2);
        this.health = this.maxHealth;
        // Both branches set the same sizes, but only types below 12 call getImage first so their
        // image is loaded before its size is read.
        if (typeIndex >= 12) {
            this.spriteWidth = GameResources.imageWidths[GameResources.tankImageIds[typeIndex]];
            this.spriteHeight = GameResources.imageHeights[GameResources.tankImageIds[typeIndex]] / 3;
        } else {
            GameResources.getImage(GameResources.tankImageIds[typeIndex]);
            this.spriteWidth = GameResources.imageWidths[GameResources.tankImageIds[typeIndex]];
            this.spriteHeight = GameResources.imageHeights[GameResources.tankImageIds[typeIndex]] / 3;
        }
        this.width = this.spriteWidth;
        this.height = this.spriteHeight;
        // Arrow sizes are static and reloaded from image 161 by every construction; that image
        // also holds three frames stacked vertically.
        arrowWidth = (byte) GameResources.imageWidths[161];
        arrowHeight = (byte) (GameResources.imageHeights[161] / 3);
    }

    /**
     * Retypes the creature in place with the same steps as the constructor: stats, AI mode,
     * upgrades and sizes are reset and health refills to the new maximum. serial, position and the
     * arrow sizes are left as they were. For enemies a draw above 30 picks wander.
     */
    public final void setType(int typeIndex) {
        this.type = (byte) typeIndex;
        this.defense = baseDefense[typeIndex];
        this.attackPower = baseAttack[typeIndex];
        this.speed = moveSpeeds[typeIndex];
        if (this.isPlayer) {
            this.shieldTime = 100;
            this.pulseTime = 70;
        } else {
            if (typeIndex == 17) {
                this.aiMode = 2;
            } else if (GameUtil.randomInt(0, 100) > 30) {
                this.aiMode = 0;
            } else {
                this.aiMode = 3;
            }
            this.defense += upgradeDefense;
            this.attackPower += upgradeAttack;
            this.attackBonus = upgradeAttack;
            this.defenseBonus = upgradeDefense;
        }
        this.maxHealth = baseHealth[typeIndex] + ((this.attackBonus + this.defenseBonus) * 2);
        this.health = this.maxHealth;
        if (typeIndex >= 12) {
            this.spriteWidth = GameResources.imageWidths[GameResources.tankImageIds[typeIndex]];
            this.spriteHeight = GameResources.imageHeights[GameResources.tankImageIds[typeIndex]] / 3;
        } else {
            GameResources.getImage(GameResources.tankImageIds[typeIndex]);
            this.spriteWidth = GameResources.imageWidths[GameResources.tankImageIds[typeIndex]];
            this.spriteHeight = GameResources.imageHeights[GameResources.tankImageIds[typeIndex]] / 3;
        }
        this.width = this.spriteWidth;
        this.height = this.spriteHeight;
    }

    public final void draw(Graphics graphics, int originX, int originY) {
        // Translating by the negative camera origin lets everything below draw at world
        // coordinates; a clip at that same origin covers the 240 by 320 screen. The last translate
        // undoes the shift.
        graphics.translate(-originX, -originY);
        graphics.setClip(originX, originY, 240, 320);
        if (this.type < 12) {
            // Types below 12 reload an image that is null on demand and refresh the frame size
            // from it; types 12 and up skip this check and get no shield or pulse.
            if (GameResources.images[GameResources.tankImageIds[this.type]] == null) {
                GameResources.getImage(GameResources.tankImageIds[this.type]);
                this.spriteWidth = GameResources.imageWidths[GameResources.tankImageIds[this.type]];
                this.spriteHeight = GameResources.imageHeights[GameResources.tankImageIds[this.type]] / 3;
            }
            // The source row is frame times spriteHeight and the direction code is the transform,
            // so one upright strip serves all four headings.
            graphics.drawRegion(GameResources.images[GameResources.tankImageIds[this.type]], 0, this.frame * this.spriteHeight, this.spriteWidth, this.spriteHeight, this.direction, this.posX, this.posY, 0);
            if (this.shieldTime > 0) {
                // The shield image holds four frames side by side, so one frame is a quarter of
                // its width. It is centred on the bounding box, and the negative offset shifts
                // frame shieldFrame into view. Example: an 80-pixel image gives 20-pixel frames,
                // and frame 2 is drawn shifted left by 40.
                int shieldSize = GameResources.imageWidths[143] >> 2;
                GameUtil.drawClipped(graphics, GameResources.images[143], this.posX + (this.width - shieldSize >> 1), this.posY + (this.height - GameResources.imageHeights[143] >> 1), shieldSize, GameResources.imageHeights[143], -this.shieldFrame * shieldSize, 0);
                // Pre-increment then wrap, so the frame runs 0, 1, 2, 3, 0 with one step per draw.
                this.shieldFrame = ++this.shieldFrame > 3 ? 0 : this.shieldFrame;
            }
            if (this.pulseTime > 0) {
                graphics.setClip(originX, originY, 240, 320);
                // Rings are brought in one at a time and then shrink. From radii 150, 150, 150 and
                // index 0, the first draw shows ring 0 at 150, cuts it to 120 and moves the index
                // to 1. The next shows ring 0 at 120 (then 110) and ring 1 at 150 (then 120, index
                // 2). From then on each ring shrinks by 10 per draw and restarts at 150 once it
                // reaches 0 or below.
                for (int idx = 0; idx <= pulseIndex; idx++) {
                    graphics.setColor(GameUtil.randomInt(0, 16777215));
                    // Each ring is a circle of radius pulseRadii[idx] centred on the bounding box,
                    // in a fresh random colour every draw.
                    graphics.drawArc((this.posX - pulseRadii[idx]) + (this.width / 2), (this.posY - pulseRadii[idx]) + (this.height / 2), pulseRadii[idx] << 1, pulseRadii[idx] << 1, 0, 360);
                    if (idx == pulseIndex && pulseIndex < pulseRadii.length - 1) {
                        pulseRadii[pulseIndex] = (short) (pulseRadii[pulseIndex] - 30);
                        pulseIndex = (byte) (pulseIndex + 1);
                        break;
                    } else if (pulseRadii[idx] > 0) {
                        pulseRadii[idx] = (short) (pulseRadii[idx] - 10);
                        if (pulseRadii[idx] <= 0) {
                            pulseRadii[idx] = 150;
                        }
                    } else {
                        pulseRadii[idx] = 150;
                    }
                }
                this.pulseTime--;
            }
        } else {
            // Types 12 and up draw only the sprite here.
            graphics.drawRegion(GameResources.images[GameResources.tankImageIds[this.type]], 0, this.frame * this.spriteHeight, this.spriteWidth, this.spriteHeight, this.direction, this.posX, this.posY, 0);
        }
        // While moving, two arrows are drawn just past the trailing edge, 2 pixels in from each
        // side: below the sprite when heading 0, above it for 3, left of it for 5 and right of it
        // for 6. The arrow's height is used as its depth in the sideways cases because the
        // transform turns it a quarter.
        if (this.state == 0) {
            graphics.setClip(originX, originY, 240, 320);
            switch (this.direction) {
                case 0:
                    graphics.drawRegion(GameResources.images[161], 0, this.arrowFrame * arrowHeight, arrowWidth, arrowHeight, this.direction, this.posX + 2, this.posY + this.spriteHeight, 0);
                    graphics.drawRegion(GameResources.images[161], 0, this.arrowFrame * arrowHeight, arrowWidth, arrowHeight, this.direction, (this.posX + this.spriteWidth) - 2 - arrowWidth, this.posY + this.spriteHeight, 0);
                    break;
                case 3:
                    graphics.drawRegion(GameResources.images[161], 0, this.arrowFrame * arrowHeight, arrowWidth, arrowHeight, this.direction, this.posX + 2, this.posY - arrowHeight, 0);
                    graphics.drawRegion(GameResources.images[161], 0, this.arrowFrame * arrowHeight, arrowWidth, arrowHeight, this.direction, (this.posX + this.spriteWidth) - 2 - arrowWidth, this.posY - arrowHeight, 0);
                    break;
                case 5:
                    graphics.drawRegion(GameResources.images[161], 0, this.arrowFrame * arrowHeight, arrowWidth, arrowHeight, this.direction, this.posX - arrowHeight, this.posY + 2, 0);
                    graphics.drawRegion(GameResources.images[161], 0, this.arrowFrame * arrowHeight, arrowWidth, arrowHeight, this.direction, this.posX - arrowHeight, (this.posY + this.spriteWidth) - 2 - arrowWidth, 0);
                    break;
                case 6:
                    graphics.drawRegion(GameResources.images[161], 0, this.arrowFrame * arrowHeight, arrowWidth, arrowHeight, this.direction, this.posX + this.spriteHeight, this.posY + 2, 0);
                    graphics.drawRegion(GameResources.images[161], 0, this.arrowFrame * arrowHeight, arrowWidth, arrowHeight, this.direction, this.posX + this.spriteHeight, (this.posY + this.spriteWidth) - 2 - arrowWidth, 0);
                    break;
            }
        }
        // Advances on every draw, moving or not, cycling through 0 to 2.
        this.arrowFrame = ++this.arrowFrame > 2 ? (byte) 0 : this.arrowFrame;
        if (this.poisonTime > 0) {
            // Same four-frame, centred layout as the shield overlay.
            int poisonFrameWidth = GameResources.imageWidths[156] >> 2;
            GameUtil.drawClipped(graphics, GameResources.images[156], this.posX + (this.width - poisonFrameWidth >> 1), this.posY + (this.height - GameResources.imageHeights[156] >> 1), poisonFrameWidth, GameResources.imageHeights[156], -this.poisonFrame * poisonFrameWidth, 0);
            this.poisonFrame = ++this.poisonFrame > 3 ? (byte) 0 : this.poisonFrame;
        }
        // State 1 comes from attack(), which set frame 2. Resetting after the draw keeps the
        // firing frame on screen for one draw.
        if (this.state == 1) {
            this.frame = 0;
        }
        // Bar and stars are drawn while the world translation is still in effect.
        drawHealthBar(graphics);
        drawStars(graphics);
        graphics.translate(originX, originY);
    }

    /**
     * One star per 10 points of combined bonus, at most four, stacked downward beside the sprite's
     * top-right corner. Example: attack bonus 15 and defense bonus 10 give 25 / 10 = 2 stars, at
     * the first and second star heights. Only enemies get bonuses in the constructor and setType,
     * so players built here show none.
     */
    private final void drawStars(Graphics graphics) {
        int count = (this.defenseBonus + this.attackBonus) / 10;
        if (count != 0) {
            if (count > 4) {
                count = 4;
            }
            while (count > 0) {
                // Each star sets its own clip, replacing the screen clip set in draw().
                graphics.setClip(this.posX + this.spriteWidth, this.posY + (GameResources.imageHeights[165] * (count - 1)), GameResources.imageWidths[165], GameResources.imageHeights[165]);
                graphics.drawImage(GameResources.images[165], this.posX + this.spriteWidth, this.posY + (GameResources.imageHeights[165] * (count - 1)), 0);
                count--;
            }
        }
    }

    /**
     * Drawn only while hitFlashTime is positive and TankCanvas.verifyEntry1() returns false; each
     * such draw spends one tick of hitFlashTime.
     */
    private final void drawHealthBar(Graphics graphics) {
        Object placeholder = null;
        if (!TankCanvas.verifyEntry1()) {
            if (this.hitFlashTime > 0) {
                // The bar is 30 pixels wide, centred over the box 5 pixels above it. The clip is
                // 31 wide because drawRect with width 30 covers 31 pixel columns.
                graphics.setClip(this.posX + ((this.width - 30) >> 1), this.posY - 5, 31, 5);
                graphics.setColor(14882326);
                // Fill length scales health to 30 pixels with integer division. Example: health 65
                // of 130 gives 30 * 65 / 130 = 15 pixels.
                graphics.fillRect(this.posX + ((this.width - 30) >> 1), this.posY - 5, (30 * this.health) / this.maxHealth, 4);
                graphics.setColor(13436116);
                graphics.drawRect(this.posX + ((this.width - 30) >> 1), this.posY - 5, 30, 4);
                this.hitFlashTime--;
            }
        }
    }

    public final void update() {
        // With regenTimer at 0 one shot is added (up to 8) and the timer is set to 5. Five ticks
        // then count it down, so a refill comes every sixth tick.
        if (this.regenTimer > 0) {
            this.regenTimer = (byte) (this.regenTimer - 1);
        } else {
            if (this.ammo < 8) {
                this.ammo = (byte) (this.ammo + 1);
            }
            this.regenTimer = 5;
        }
        if (this.shieldTime > 0) {
            this.shieldTime--;
        }
        // The box is set before steering and collision so both use the rotated size for the
        // current heading.
        switch (this.direction) {
            case 0:
            case 3:
                this.width = this.spriteWidth;
                this.height = this.spriteHeight;
                break;
            case 5:
            case 6:
                this.width = this.spriteHeight;
                this.height = this.spriteWidth;
                break;
        }
        // A touch-move or a selection steers toward the touched cell; otherwise act() runs the AI,
        // which does nothing for players.
        if (this.following) {
            followPath(TankCanvas.selectedRow, TankCanvas.selectedCol);
        } else {
            if (this.selected) {
                followPath(TankCanvas.selectedRow, TankCanvas.selectedCol);
            } else {
                act();
            }
        }
        // Hazard and mine checks run only while moving or just after firing. The hazard is read at
        // the box centre and mines at its corners.
        switch (this.state) {
            case 0:
            case 1:
                checkHazard(this.posX + (this.width / 2), this.posY + (this.height / 2));
                triggerMines();
                break;
        }
        // A free creature moves along pendingDirection in states 0 and 1; a trapped one keeps
        // sliding along direction in every state.
        if (!this.trapped) {
            switch (this.state) {
                case 0:
                case 1:
                    advanceFrame();
                    slideAround(this.pendingDirection);
                    break;
            }
        } else {
            slideAround(this.direction);
        }
    }

    /**
     * Key codes come in pairs: each negative code does the same as one of the number-key codes 50,
     * 52, 53, 54 and 56 (keys 2, 4, 5, 6 and 8). 5 fires, 6 heads right (5), 4 left (6), 8 down
     * (3) and 2 up (0). A turn sets both direction and pendingDirection and starts moving. Turns
     * are refused while trapped, but firing is not.
     */
    public final void handleKeyPress() {
        // A move key cancels an active selection before it is handled; cancelSelection ignores the
        // fire keys.
        if (this.selected) {
            cancelSelection();
        }
        switch (GameCanvas.keyCode) {
            case -5:
            case 53:
                attack();
                return;
            case -4:
            case 54:
                if (this.trapped) {
                    return;
                }
                this.direction = (byte) 5;
                this.pendingDirection = 5;
                this.state = (byte) 0;
                return;
            case -3:
            case 52:
                if (this.trapped) {
                    return;
                }
                this.direction = (byte) 6;
                this.pendingDirection = 6;
                this.state = (byte) 0;
                return;
            case -2:
            case 56:
                if (this.trapped) {
                    return;
                }
                this.direction = (byte) 3;
                this.pendingDirection = 3;
                this.state = (byte) 0;
                return;
            case -1:
            case 50:
                if (this.trapped) {
                    return;
                }
                this.direction = (byte) 0;
                this.pendingDirection = 0;
                this.state = (byte) 0;
                return;
            default:
                return;
        }
    }

    /**
     * Releasing fire goes idle, or back to state 0 when trapped so update() keeps calling
     * checkHazard, which clears trapped once the tile is left. A released move key stops the
     * creature only if it is still the pending heading, so letting go of an older key after
     * pressing a new one keeps it moving.
     */
    public final void handleKeyRelease() {
        switch (GameCanvas.keyReleased) {
            case -5:
            case 53:
                if (this.trapped) {
                    this.state = (byte) 0;
                    return;
                }
                this.state = (byte) -1;
                return;
            case -4:
            case 54:
                if (this.trapped) {
                    return;
                }
                if (this.pendingDirection == 5) {
                    this.pendingDirection = -1;
                    this.state = (byte) -1;
                    return;
                }
                return;
            case -3:
            case 52:
                if (this.trapped) {
                    return;
                }
                if (this.pendingDirection == 6) {
                    this.pendingDirection = -1;
                    this.state = (byte) -1;
                    return;
                }
                return;
            case -2:
            case 56:
                if (this.trapped) {
                    return;
                }
                if (this.pendingDirection == 3) {
                    this.pendingDirection = -1;
                    this.state = (byte) -1;
                    return;
                }
                return;
            case -1:
            case 50:
                if (this.trapped) {
                    return;
                }
                if (this.pendingDirection == 0) {
                    this.pendingDirection = -1;
                    this.state = (byte) -1;
                    return;
                }
                return;
            default:
                return;
        }
    }

    public final void handleTouch(int touchX, int touchY) {
        // selectedRow receives the tile row under the touch and selectedCol the tile column.
        // update() passes them to followPath in that order, as (row, col). Both are set on every
        // touch, even ones that only turn or fire.
        TankCanvas.selectedRow = ((touchY + TankCanvas.cameraY) / 20);
        TankCanvas.selectedCol = ((touchX + TankCanvas.cameraX) / 20);
        // Touches on the creature work by zone. A 5-pixel band inside each edge turns to face that
        // edge without moving, the 5-pixel corners fall through, and everything else fires. A
        // trapped creature fires from anywhere on itself. Example: a 30 by 30 box at screen (100,
        // 100) turns to 0 for a touch at (110, 102) and fires for (115, 115).
        if (touchX >= this.posX - TankCanvas.cameraX && touchY >= this.posY - TankCanvas.cameraY && touchX <= (this.posX - TankCanvas.cameraX) + this.width && touchY <= (this.posY - TankCanvas.cameraY) + this.height) {
            if (this.trapped) {
                TankCanvas.pendingTouchRow = -1;
                TankCanvas.pendingTouchCol = -1;
                attack();
                return;
            } else if (touchX >= (this.posX - TankCanvas.cameraX) + 5 && touchY >= this.posY - TankCanvas.cameraY && touchX <= ((this.posX - TankCanvas.cameraX) + this.width) - 5 && touchY <= (this.posY - TankCanvas.cameraY) + 5) {
                this.direction = 0;
                return;
            } else if (touchX >= (this.posX - TankCanvas.cameraX) + 5 && touchY >= ((this.posY - TankCanvas.cameraY) + this.height) - 5 && touchX <= ((this.posX - TankCanvas.cameraX) + this.width) - 5 && touchY <= (this.posY - TankCanvas.cameraY) + this.height) {
                this.direction = (byte) 3;
                return;
            } else if (touchX >= this.posX - TankCanvas.cameraX && touchY >= (this.posY - TankCanvas.cameraY) + 5 && touchX <= (this.posX - TankCanvas.cameraX) + 5 && touchY <= ((this.posY - TankCanvas.cameraY) + this.height) - 5) {
                this.direction = (byte) 6;
                return;
            } else if (touchX >= ((this.posX - TankCanvas.cameraX) + this.width) - 5 && touchY >= (this.posY - TankCanvas.cameraY) + 5 && touchX <= (this.posX - TankCanvas.cameraX) + this.width && touchY <= ((this.posY - TankCanvas.cameraY) + this.height) - 5) {
                this.direction = (byte) 5;
                return;
            } else {
                attack();
                TankCanvas.pendingTouchRow = -1;
                TankCanvas.pendingTouchCol = -1;
                return;
            }
        } else if (this.selected) {
            GameCanvas.keyCode = 50;
            cancelSelection();
            return;
        } else if (!this.trapped && TankCanvas.canPlaceHere()) {
            this.following = true;
        }
    }

    public final void setPosition(int newX, int newY) {
        this.posX = newX;
        this.posY = newY;
    }

    /**
     * Moves one step of speed pixels in the given heading unless the unit check or the terrain
     * blocks it. If TankCanvas.resolveUnitCollision(this) returns the same heading, the step is
     * skipped. The two corners of the leading edge are probed speed pixels ahead, and the move
     * happens only when getTileCode gives -2 for both. Otherwise the creature snaps flush against
     * the blocking tile, trapped is cleared, and it shifts 1 pixel sideways where both probes on
     * that side give -2, so repeated blocked steps can ease it around a corner.
     */
    public final void slideAround(int dir) {
        switch (dir) {
            case 0: {
                if (TankCanvas.resolveUnitCollision(this) == 0) {
                    return;
                }
                int probeY = this.posY - this.speed;
                byte tileCode;
                // The || chain leaves tileCode holding the first corner's code when that corner
                // blocks, and the second corner's code otherwise; the mode-1 check below reads
                // that value.
                if ((tileCode = TankCanvas.getTileCode(this.posX, probeY)) != -2 || (tileCode = TankCanvas.getTileCode((this.posX + this.width) - 1, probeY)) != -2) {
                    // In game mode 1, an enemy meeting code 94 or 95 only sets contactKind and
                    // stays where it is, without snapping. These are the same codes
                    // seekCachedTarget looks for.
                    if (TankCanvas.gameMode == 1 && !this.isPlayer) {
                        switch (tileCode) {
                            case 94:
                            case 95:
                                this.contactKind = 0;
                                return;
                        }
                    }
                    // Division truncates toward zero, so a probe above the map is clamped to 0
                    // directly. Otherwise posY moves to the row below the blocking one. Example:
                    // posY 42 with speed 5 probes 37, which is row 1, so posY becomes 40.
                    if (probeY < 0) {
                        this.posY = 0;
                    } else {
                        this.posY = ((probeY / 20) * 20) + 20;
                    }
                    this.trapped = false;
                    // Tries a 1-pixel nudge left when the tile ahead of the left corner and the
                    // tile just left of the box are both free, then a nudge right with the
                    // matching checks on the right side.
                    if (TankCanvas.getTileCode(this.posX, this.posY - this.speed) == -2 && TankCanvas.getTileCode(this.posX - 1, this.posY) == -2) {
                        this.posX--;
                        return;
                    } else if (TankCanvas.getTileCode(this.posX + this.width, this.posY - this.speed) == -2 && TankCanvas.getTileCode(this.posX + this.width, this.posY) == -2) {
                        this.posX++;
                        return;
                    } else {
                        return;
                    }
                } else {
                    this.posY -= this.speed;
                    return;
                }
            }
            case 3: {
                if (TankCanvas.resolveUnitCollision(this) == 3) {
                    return;
                }
                // The leading edge for heading 3 is the bottom, so the probe starts from posY +
                // height.
                int probeY = this.posY + this.height + this.speed;
                byte tileCode;
                if ((tileCode = TankCanvas.getTileCode(this.posX, probeY)) != -2 || (tileCode = TankCanvas.getTileCode((this.posX + this.width) - 1, probeY)) != -2) {
                    if (TankCanvas.gameMode == 1 && !this.isPlayer) {
                        switch (tileCode) {
                            case 94:
                            case 95:
                                this.contactKind = 0;
                                return;
                        }
                    }
                    // Snaps upward from the blocking row. Example: height 20, posY 33 and speed 5
                    // probe 58, which is row 2, so posY becomes 20 and the bottom edge sits at 40,
                    // the top of that row.
                    this.posY = ((probeY / 20) * 20) - 20;
                    this.trapped = false;
                    if (TankCanvas.getTileCode(this.posX, (this.posY + this.height) + this.speed) == -2 && TankCanvas.getTileCode(this.posX - 1, this.posY + this.height) == -2) {
                        this.posX--;
                        return;
                    } else if (TankCanvas.getTileCode(this.posX + this.width, (this.posY + this.height) + this.speed) == -2 && TankCanvas.getTileCode(this.posX + this.width, (this.posY + this.height) - this.speed) == -2) {
                        this.posX++;
                        return;
                    } else {
                        return;
                    }
                } else {
                    this.posY += this.speed;
                    return;
                }
            }
            case 5: {
                if (TankCanvas.resolveUnitCollision(this) == 5) {
                    return;
                }
                // Heading 5 probes past the right edge and snaps posX the same way heading 3 snaps
                // posY; its sideways nudges move posY.
                int probeX = this.posX + this.width + this.speed;
                byte tileCode;
                if ((tileCode = TankCanvas.getTileCode(probeX, this.posY)) != -2 || (tileCode = TankCanvas.getTileCode(probeX, (this.posY + this.height) - 1)) != -2) {
                    if (TankCanvas.gameMode == 1 && !this.isPlayer) {
                        switch (tileCode) {
                            case 94:
                            case 95:
                                this.contactKind = 0;
                                return;
                        }
                    }
                    this.posX = ((probeX / 20) * 20) - 20;
                    this.trapped = false;
                    if (TankCanvas.getTileCode(this.posX + this.width + this.speed, this.posY) == -2 && TankCanvas.getTileCode(this.posX + this.width, this.posY - 1) == -2) {
                        this.posY--;
                        return;
                    } else if (TankCanvas.getTileCode(this.posX + this.width + this.speed, this.posY + this.height) == -2 && TankCanvas.getTileCode((this.posX + this.width) - this.speed, this.posY + this.height) == -2) {
                        this.posY++;
                        return;
                    } else {
                        return;
                    }
                } else {
                    this.posX += this.speed;
                    return;
                }
            }
            case 6: {
                if (TankCanvas.resolveUnitCollision(this) == 6) {
                    return;
                }
                int probeX = this.posX - this.speed;
                byte tileCode;
                if ((tileCode = TankCanvas.getTileCode(probeX, this.posY)) != -2 || (tileCode = TankCanvas.getTileCode(probeX, (this.posY + this.height) - 1)) != -2) {
                    if (TankCanvas.gameMode == 1 && !this.isPlayer) {
                        switch (tileCode) {
                            case 94:
                            case 95:
                                this.contactKind = 0;
                                return;
                        }
                    }
                    // As with heading 0, a probe left of the map clamps to 0 because truncating
                    // division would place it in column 0.
                    if (probeX < 0) {
                        this.posX = 0;
                    } else {
                        this.posX = ((probeX / 20) * 20) + 20;
                    }
                    this.trapped = false;
                    if (TankCanvas.getTileCode(this.posX - this.speed, this.posY) == -2 && TankCanvas.getTileCode(this.posX, this.posY - 1) == -2) {
                        this.posY--;
                        return;
                    } else if (TankCanvas.getTileCode(this.posX - this.speed, this.posY + this.height) == -2 && TankCanvas.getTileCode(this.posX, this.posY + this.height) == -2) {
                        this.posY++;
                        return;
                    } else {
                        return;
                    }
                } else {
                    this.posX -= this.speed;
                    return;
                }
            }
            default:
                return;
        }
    }

    /**
     * Alternates frames 0 and 1 while moving; a frame 2 left over from firing becomes 3 and wraps
     * to 0.
     */
    public final void advanceFrame() {
        switch (this.state) {
            case 0:
                this.frame = ++this.frame > 1 ? 0 : this.frame;
                break;
        }
    }

    /**
     * Looks at the terrain tile under (px, py); rows are bounded by TankCanvas.mapRows. Code 40
     * sets trapped, and leaving it clears trapped and stops movement. Points off the map change
     * nothing.
     */
    public final void checkHazard(int px, int py) {
        int col = px / 20;
        int row;
        // Division truncates toward zero, so a point up to 19 pixels left of or above the map
        // still lands in row or column 0 and is tested.
        if ((row = py / 20) < 0 || row >= TankCanvas.mapRows || col < 0 || col >= TankCanvas.mapCols) {
            return;
        }
        byte tile;
        switch (tile = TankCanvas.groundLayer[row][col]) {
            case 40:
                this.trapped = true;
                break;
            default:
                if (this.trapped) {
                    this.trapped = false;
                    this.pendingDirection = (byte) -1;
                    this.state = (byte) -1;
                    break;
                }
                break;
        }
    }

    /**
     * Checks the object tile under each corner of the bounds and calls explodeMine for codes 51
     * to 53; 52 is the code placeMine places. A later corner is only looked at if the earlier ones
     * lay on the map. Corners sharing a tile trigger a blast each.
     */
    private final void triggerMines() {
        int col0 = this.posX / 20;
        int row0;
        if ((row0 = this.posY / 20) < 0 || col0 < 0 || row0 >= TankCanvas.mapRows || col0 >= TankCanvas.mapCols) {
            return;
        }
        byte tileA = TankCanvas.objectLayer[row0][col0];
        // A corner counts only when TankCanvas.unitOverlapsTile agrees for that cell; mine codes
        // then call explodeMine with a third argument of 0.
        if (TankCanvas.unitOverlapsTile(this, row0, col0)) {
            switch (tileA) {
                case 51:
                case 52:
                case 53:
                    TankCanvas.explodeMine(row0, col0, 0);
                    break;
            }
        }
        // Right and bottom corners use the last pixel inside the box. Example: posX 40 and width
        // 20 give (40 + 20 - 1) / 20 = 2, the same column as the left corner, so that cell is
        // tested twice.
        int col1 = (this.posX + this.width - 1) / 20;
        if ((row0 = this.posY / 20) >= 0 && col1 >= 0 && row0 < TankCanvas.mapRows && col1 < TankCanvas.mapCols) {
            byte tileB = TankCanvas.objectLayer[row0][col1];
            if (TankCanvas.unitOverlapsTile(this, row0, col1)) {
                switch (tileB) {
                    case 51:
                    case 52:
                    case 53:
                        TankCanvas.explodeMine(row0, col1, 0);
                        break;
                }
            }
            int col2 = this.posX / 20;
            if ((row0 = ((this.posY + this.height) - 1) / 20) >= 0 && col2 >= 0 && row0 < TankCanvas.mapRows && col2 < TankCanvas.mapCols) {
                byte tileC = TankCanvas.objectLayer[row0][col2];
                if (TankCanvas.unitOverlapsTile(this, row0, col2)) {
                    switch (tileC) {
                        case 51:
                        case 52:
                        case 53:
                            TankCanvas.explodeMine(row0, col2, 0);
                            break;
                    }
                }
                int col3 = ((this.posX + this.width) - 1) / 20;
                if ((row0 = ((this.posY + this.height) - 1) / 20) >= 0 && col3 >= 0 && row0 < TankCanvas.mapRows && col3 < TankCanvas.mapCols) {
                    byte tileD = TankCanvas.objectLayer[row0][col3];
                    if (TankCanvas.unitOverlapsTile(this, row0, col3)) {
                        switch (tileD) {
                            case 51:
                            case 52:
                            case 53:
                                TankCanvas.explodeMine(row0, col3, 0);
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Player types 8 to 11 first try blastFacingTile(); a successful blast costs no ammo. Otherwise
     * one ammo is spent; with none left the count stays 0 and nothing fires. Types 12, 13 and 14
     * share the patterns of 0, 1 and 4.
     */
    private final void attack() {
        if (this.isPlayer) {
            if (this.type >= 8) {
                if (this.type <= 11) {
                    if (blastFacingTile()) {
                        return;
                    }
                }
            }
        }
        // Decrement first, then clamp: at 0 ammo the count dips to -1, is put back to 0, and the
        // method returns before state or frame change.
        this.ammo = (byte) (this.ammo - 1);
        if (this.ammo < 0) {
            this.ammo = 0;
            return;
        }
        // State 1 with frame 2 shows the firing frame for one draw.
        this.state = (byte) 1;
        this.frame = 2;
        // fireShot takes a shot kind and a sideways offset, and the paired calls with -6 and 6
        // fire twin shots. Types 8 to 11 lay a mine instead; enemies of those types do so too,
        // since only players try the blast first.
        switch (this.type) {
            case 0:
            case 12:
                fireShot(0, 0);
                break;
            case 1:
            case 13:
                fireShot(0, -6);
                fireShot(0, 6);
                break;
            case 2:
                fireShot(1, 0);
                break;
            case 3:
                fireShot(1, -6);
                fireShot(1, 6);
                break;
            case 4:
            case 14:
                fireShot(4, 0);
                break;
            case 5:
                fireShot(5, 0);
                break;
            case 6:
                fireShot(6, 0);
                break;
            case 7:
                fireShot(7, 0);
                break;
            case 8:
            case 9:
            case 10:
            case 11:
                placeMine();
                break;
            case 15:
                fireShot(4, -6);
                fireShot(4, 6);
                break;
            case 16:
                fireShot(2, 0);
                break;
        }
    }

    /**
     * The aim point is 20 pixels beyond the middle of the facing edge, measured from the unrotated
     * sprite size. A mine, code 52, is written there only when getTileCode gives -2 and the object
     * cell holds none of 47 to 50 or 100; any other code, an existing mine included, is
     * overwritten. Example: a sprite 20 wide at (40, 60) facing 0 aims at (50, 40), row 2, column
     * 2.
     */
    private final void placeMine() {
        int targetX = 0;
        int targetY = 0;
        switch (this.direction) {
            case 0:
                targetX = this.posX + (this.spriteWidth / 2);
                targetY = this.posY - 20;
                break;
            case 3:
                targetX = this.posX + (this.spriteWidth / 2);
                targetY = (this.posY + this.spriteHeight) - 1 + 20;
                break;
            case 5:
                targetX = ((this.posX + this.spriteWidth) - 1) + 20;
                targetY = this.posY + (this.spriteHeight / 2);
                break;
            case 6:
                targetX = this.posX - 20;
                targetY = this.posY + (this.spriteHeight / 2);
                break;
        }
        if (TankCanvas.getTileCode(targetX, targetY) == -2) {
            int col = targetX / 20;
            int row = targetY / 20;
            switch (TankCanvas.objectLayer[row][col]) {
                case 47:
                case 48:
                case 49:
                case 50:
                case 100:
                    break;
                default:
                    TankCanvas.objectLayer[row][col] = 52;
                    break;
            }
        }
    }

    /**
     * Uses the same aim point as placeMine. Object codes 51 to 63 there are cleared and replaced
     * by an Explosion(1) at the cell's top-left. Any other code, or an aim point off the map,
     * returns false with nothing changed.
     */
    public final boolean blastFacingTile() {
        int targetX = 0;
        int targetY = 0;
        switch (this.direction) {
            case 0:
                targetX = this.posX + (this.spriteWidth / 2);
                targetY = this.posY - 20;
                break;
            case 3:
                targetX = this.posX + (this.spriteWidth / 2);
                targetY = (this.posY + this.spriteHeight) - 1 + 20;
                break;
            case 5:
                targetX = ((this.posX + this.spriteWidth) - 1) + 20;
                targetY = this.posY + (this.spriteHeight / 2);
                break;
            case 6:
                targetX = this.posX - 20;
                targetY = this.posY + (this.spriteHeight / 2);
                break;
        }
        // Only -1 from getTileCode stops the blast here; any other code goes on to the object cell
        // check.
        if (TankCanvas.getTileCode(targetX, targetY) == -1) {
            return false;
        }
        int col = targetX / 20;
        int row = targetY / 20;
        if (TankCanvas.objectLayer[row][col] < 51 || TankCanvas.objectLayer[row][col] > 63) {
            return false;
        }
        // The cell is emptied before the explosion effect is queued at its top-left pixel.
        TankCanvas.objectLayer[row][col] = 0;
        Explosion explosion;
        (explosion = new Explosion(1)).setPosition(col * 20, row * 20);
        TankCanvas.addEffect(explosion);
        return true;
    }

    /**
     * Builds a Shot carrying this creature's attackPower, configured for the kind and heading, and
     * centres it on the leading edge so half of it sticks out ahead. The offset is added before
     * halving, so 6 or -6 moves the shot 3 pixels either way across the barrel. Example: width 20
     * and shot width 6 give posX + 7 when centred, posX + 10 for offset 6 and posX + 4 for offset
     * -6.
     */
    private final void fireShot(int spread, int offset) {
        int shotX;
        int shotY;
        shotX = 0;
        shotY = 0;
        Shot shot;
        (shot = new Shot(this.attackPower)).configure(spread, this.direction);
        switch (this.direction) {
            case 0:
                shotX = this.posX + (((this.width + offset) - shot.width) >> 1);
                shotY = this.posY - (shot.height / 2);
                break;
            case 3:
                shotX = this.posX + (((this.width + offset) - shot.width) >> 1);
                shotY = (this.posY + this.height) - (shot.height / 2);
                break;
            case 5:
                shotX = (this.posX + this.width) - (shot.width / 2);
                shotY = this.posY + (((this.height + offset) - shot.height) >> 1);
                break;
            case 6:
                shotX = this.posX - (shot.width / 2);
                shotY = this.posY + (((this.height + offset) - shot.height) >> 1);
                break;
        }
        // Ownership is set before the shot is queued with addProjectile.
        shot.fromPlayer = this.isPlayer;
        shot.setPosition(shotX, shotY);
        TankCanvas.addProjectile(shot);
    }

    /**
     * Called by update() on each tick for creatures that are neither following nor selected; any
     * aiMode outside 0 to 3 does nothing.
     */
    private final void act() {
        switch (this.aiMode) {
            case 0:
                wander();
                break;
            case 1:
                seekCachedTarget();
                break;
            case 2:
                fireAt(300);
                break;
            case 3:
                chaseAndFire(200);
                break;
        }
    }

    /**
     * With a target, range is checked every 11th update, as the cooldown runs from 10 down to 0.
     * Meanwhile the creature follows the path to (targetRow, targetCol).
     * Without a target, it wanders and checks range every update.
     */
    private final void fireAt(int range) {
        if (this.hasTarget) {
            if (this.fireCooldown == 0) {
                TankCanvas.checkAttackRange(this, range);
                this.fireCooldown = 10;
            } else {
                this.fireCooldown--;
            }
            followPath(this.targetRow, this.targetCol);
            return;
        }
        wander();
        TankCanvas.checkAttackRange(this, range);
    }

    /**
     * Same cooldown and path logic as fireAt, plus direct fire once five or fewer cells of the
     * path remain. After each reset the cooldown runs 10, 9, ... 0, and only 6 and 1 pass the
     * modulo test, so when close it fires up to twice per 11 ticks, still limited by ammo. With no
     * target it wanders and checks range every tick.
     */
    private final void chaseAndFire(int range) {
        if (this.hasTarget) {
            if (this.fireCooldown == 0) {
                TankCanvas.checkAttackRange(this, range);
                this.fireCooldown = 10;
            } else {
                this.fireCooldown--;
            }
            followPath(this.targetRow, this.targetCol);
            if (this.path != null && (this.path.length - 1) - this.pathIndex <= 5 && this.fireCooldown % 5 == 1) {
                attack();
            }
            return;
        }
        wander();
        TankCanvas.checkAttackRange(this, range);
    }

    /**
     * Only a creature with no path searches the object layer for code 94 or 95, storing the
     * result, row then column, in the shared cache that every seeker then heads for. While a path
     * exists, the cached cell is reused and followPath keeps the current plan.
     */
    private final void seekCachedTarget() {
        if (this.path == null) {
            int[] found = TankCanvas.findCellMatching(TankCanvas.objectLayer, new byte[]{94, 95});
            cachedTargetRow = found[0];
            cachedTargetCol = found[1];
        }
        followPath(cachedTargetRow, cachedTargetCol);
    }

    /**
     * A new random heading is chosen when thinkTimer hits 0, which then counts 10 down to 0, so
     * the heading changes every 11 ticks. The attack check passes when the timer reads 10, 5 or 0,
     * giving three chances per cycle, each firing on a draw of 30 or less.
     */
    private final void wander() {
        if (this.thinkTimer == 0) {
            chooseRandomDirection();
            this.thinkTimer = 10;
        } else {
            this.thinkTimer--;
        }
        if (this.thinkTimer % 5 == 0 && GameUtil.randomInt(0, 100) <= 30) {
            attack();
        }
    }

    /**
     * Up is picked on a first draw of 25 or less. Down needs two fresh draws, one above 25 and one
     * at most 50; left needs two more, above 50 and at most 75; right is the fallback. A trapped
     * creature keeps its current heading and state whichever branch is reached.
     */
    private final void chooseRandomDirection() {
        if (GameUtil.randomInt(0, 100) <= 25) {
            if (this.trapped) {
                return;
            }
            this.direction = 0;
            this.pendingDirection = 0;
            this.state = 0;
            return;
        }
        if (GameUtil.randomInt(0, 100) > 25 && GameUtil.randomInt(0, 100) <= 50) {
            if (this.trapped) {
                return;
            }
            this.direction = (byte) 3;
            this.pendingDirection = 3;
            this.state = 0;
            return;
        }
        if (GameUtil.randomInt(0, 100) > 50 && GameUtil.randomInt(0, 100) <= 75) {
            if (this.trapped) {
                return;
            }
            this.direction = (byte) 6;
            this.pendingDirection = 6;
            this.state = 0;
            return;
        }
        if (this.trapped) {
            return;
        }
        this.direction = (byte) 5;
        this.pendingDirection = 5;
        this.state = 0;
    }

    /**
     * Plans from the tile under the box centre to the goal and restarts the path at index 0.
     * Returns false, with path left null, when PathFinder finds no route; pathDone is left as it
     * is.
     */
    public final boolean findPath(int goalRow, int goalCol) {
        int startRow = (this.posY + (this.height / 2)) / 20;
        int startCol = (this.posX + (this.width / 2)) / 20;
        this.path = new PathFinder(startRow, startCol, goalRow, goalCol).solve();
        this.pathIndex = 0;
        if (this.path == null) {
            return false;
        }
        return true;
    }

    /**
     * The current cell is read from a point toward the rear of the box: four fifths of the way
     * down when heading 0, one fifth when heading 3, and likewise across for 5 and 6. The creature
     * therefore counts as entering a cell only once most of it is inside. Example: height 20
     * heading up at posY 45 reads row (45 + 16) / 20 = 3, while at posY 43 it reads row 2.
     */
    private final void followPath(int goalRow, int goalCol) {
        int currentRow = 0;
        int currentCol = 0;
        switch (this.direction) {
            case 0:
                currentRow = (this.posY + ((this.height << 2) / 5)) / 20;
                currentCol = (this.posX + (this.width / 2)) / 20;
                break;
            case 3:
                currentRow = (this.posY + (this.height / 5)) / 20;
                currentCol = (this.posX + (this.width / 2)) / 20;
                break;
            case 5:
                currentRow = (this.posY + (this.height / 2)) / 20;
                currentCol = (this.posX + (this.width / 5)) / 20;
                break;
            case 6:
                currentRow = (this.posY + (this.height / 2)) / 20;
                currentCol = (this.posX + ((this.width << 2) / 5)) / 20;
                break;
        }
        // Without a plan, or after pathDone, this call only plans from the current cell, and
        // movement starts on the next call. A null result is planned again next time.
        if (this.path == null || this.pathDone) {
            this.path = new PathFinder(currentRow, currentCol, goalRow, goalCol).solve();
            this.pathIndex = 0;
            this.pathDone = false;
            return;
        }
        // Past the end nothing changes, so the last heading and state stay as they were.
        if (this.pathIndex >= this.path.length) {
            return;
        }
        // On the first cell alignToPath runs first, and while it returns true the rest is skipped
        // for this tick.
        if (this.pathIndex != 0 || !alignToPath()) {
            // Reaching the current target cell gives finishPath a chance to end a selected trip,
            // then advances to the next cell; the index never passes the last cell.
            if (currentRow == this.path[this.pathIndex][0] && currentCol == this.path[this.pathIndex][1]) {
                if (finishPath()) {
                    return;
                }
                if (this.pathIndex < this.path.length - 1) {
                    this.pathIndex++;
                }
            }
            // A row difference is steered before a column difference.
            if (currentRow > this.path[this.pathIndex][0]) {
                this.direction = 0;
                this.pendingDirection = 0;
                this.state = 0;
            } else if (currentRow < this.path[this.pathIndex][0]) {
                this.direction = (byte) 3;
                this.pendingDirection = 3;
                this.state = 0;
            } else if (currentCol > this.path[this.pathIndex][1]) {
                this.direction = (byte) 6;
                this.pendingDirection = 6;
                this.state = 0;
            } else if (currentCol < this.path[this.pathIndex][1]) {
                this.direction = (byte) 5;
                this.pendingDirection = 5;
                this.state = 0;
            } else {
                this.pendingDirection = -1;
                this.state = -1;
                if (this.aiMode == 2) {
                    this.hasTarget = false;
                }
                this.following = false;
            }
        }
    }

    /**
     * For a selected creature, reaching the next-to-last cell ends the trip. The final cell is
     * handed to TankCanvas.placeTowerAt rather than driven into, and the creature faces along that
     * last step. The cost at TankCanvas.towerType is then taken from gold. Returns true only in
     * that case.
     */
    private final boolean finishPath() {
        if (!this.selected) {
            return false;
        }
        if (this.pathIndex == this.path.length - 2) {
            this.following = false;
            this.selected = false;
            this.pendingDirection = -1;
            this.state = -1;
            TankCanvas.placeTowerAt(this.path[this.pathIndex + 1][0], this.path[this.pathIndex + 1][1]);
            if (this.path[this.pathIndex + 1][0] > this.path[this.pathIndex][0]) {
                this.direction = (byte) 3;
            } else if (this.path[this.pathIndex + 1][0] < this.path[this.pathIndex][0]) {
                this.direction = 0;
            } else if (this.path[this.pathIndex + 1][1] > this.path[this.pathIndex][1]) {
                this.direction = (byte) 5;
            } else if (this.path[this.pathIndex + 1][1] < this.path[this.pathIndex][1]) {
                this.direction = (byte) 6;
            }
            TankCanvas.gold -= Tower.buildCosts[TankCanvas.towerType];
            return true;
        }
        return false;
    }

    // Lines up with the first path cell on the axis across the path's first step before following it.
    private final boolean alignToPath() {
        // Reads path[pathIndex + 1], so the path needs two or more cells. Both row tests together
        // mean the first step keeps the same row; if the column changes the step is horizontal, so
        // posY is brought to the row's top, row * 20. If neither changes, it returns false at
        // once.
        if (this.path[this.pathIndex + 1][0] <= this.path[this.pathIndex][0] && this.path[this.pathIndex + 1][0] >= this.path[this.pathIndex][0]) {
            if (this.path[this.pathIndex + 1][1] > this.path[this.pathIndex][1] || this.path[this.pathIndex + 1][1] < this.path[this.pathIndex][1]) {
                // Returns true while the next slide of speed pixels won't overshoot, letting
                // update() move there; otherwise posY snaps onto the line and false hands control
                // to followPath. Example: row 3 (y 60), posY 50, speed 5: 50 + 5 - 1 = 54 is at
                // most 60, so true and it slides to 55. Next 59 is at most 60, true again, to 60.
                // Then posY is no longer below 60 and posY - 1 = 59 is at most 60, so false.
                if (this.posY < this.path[this.pathIndex][0] * 20) {
                    this.direction = (byte) 3;
                    this.pendingDirection = 3;
                    this.state = 0;
                    if ((this.posY + this.speed) - 1 <= this.path[this.pathIndex][0] * 20) {
                        return true;
                    }
                    this.posY = this.path[this.pathIndex][0] * 20;
                    return false;
                } else if (this.posY - 1 <= this.path[this.pathIndex][0] * 20) {
                    return false;
                } else {
                    this.direction = 0;
                    this.pendingDirection = 0;
                    this.state = 0;
                    if (this.posY - this.speed >= this.path[this.pathIndex][0] * 20) {
                        return true;
                    }
                    this.posY = this.path[this.pathIndex][0] * 20;
                    return false;
                }
            } else {
                return false;
            }
        } else if (this.posX < this.path[this.pathIndex][1] * 20) {
            this.direction = 5;
            this.pendingDirection = 5;
            this.state = 0;
            if ((this.posX + this.speed) - 1 <= this.path[this.pathIndex][1] * 20) {
                return true;
            }
            this.posX = this.path[this.pathIndex][1] * 20;
            return false;
        } else if (this.posX - 1 <= this.path[this.pathIndex][1] * 20) {
            return false;
        } else {
            this.direction = 6;
            this.pendingDirection = 6;
            this.state = 0;
            if (this.posX - this.speed >= this.path[this.pathIndex][1] * 20) {
                return true;
            }
            this.posX = this.path[this.pathIndex][1] * 20;
            return false;
        }
    }

    /**
     * Only move keys cancel: the arrow codes or number keys 2, 4, 6 and 8. The fire keys leave the
     * selection. Cancelling stops the creature and sets messageIndex 3 with messageTimer 20.
     */
    private final void cancelSelection() {
        switch (GameCanvas.keyCode) {
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                this.selected = false;
                this.pendingDirection = -1;
                this.state = -1;
                TankCanvas.messageIndex = 3;
                TankCanvas.messageTimer = 20;
                break;
        }
    }

    static {
        // All three rings start at the restart radius of 150.
        for (int idx = 0; idx < pulseRadii.length; idx++) {
            pulseRadii[idx] = 150;
        }
        // Defense is filled entry by entry into an 18-slot table; attack, health and speed below
        // use array literals of the same length.
        byte[] defenseTable = new byte[18];
        defenseTable[0] = 8;
        defenseTable[1] = 18;
        defenseTable[2] = 26;
        defenseTable[3] = 34;
        defenseTable[4] = 7;
        defenseTable[5] = 17;
        defenseTable[6] = 25;
        defenseTable[7] = 33;
        defenseTable[8] = 40;
        defenseTable[9] = 50;
        defenseTable[10] = 60;
        defenseTable[11] = 70;
        defenseTable[13] = 8;
        defenseTable[14] = 16;
        defenseTable[15] = 32;
        defenseTable[16] = 44;
        defenseTable[17] = 55;
        baseDefense = defenseTable;
        baseAttack = new int[]{13, 19, 35, 70, 14, 22, 38, 80, 40, 50, 70, 100, 10, 20, 30, 40, 50, 80};
        baseHealth = new int[]{100, 120, 140, 200, 115, 135, 155, 175, 130, 150, 180, 250, 100, 120, 130, 140, 150, 200};
        moveSpeeds = new byte[]{5, 5, 6, 6, 7, 7, 8, 8, 10, 10, 10, 10, 5, 5, 6, 6, 7, 7};
        cachedTargetRow = -1;
        cachedTargetCol = -1;
    }
}
