import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Build and upgrade prices, and one tower standing at the centre of its tile. Types: 0 gun, 1
 * electric (slows and poisons every unit in reach), 2 cannon, 3 heavy gun; build option 4 is a
 * barricade tile with no tower. buildProgress climbs to 200 after a build or an upgrade and level
 * rises by one when it gets there; below level 0 a tower can't be upgraded yet.
 */
public final class Tower {
    public static final int[] buildCosts = {100, 150, 200, 300, 20};
    public static final int[][] upgradeCosts = {{80, 120, 160}, {100, 150, 200}, {120, 180, 240}, {150, 220, 300}};
    // per type: shot damage (type 1: poison per tick), ticks between attacks, shot kind, first tile
    private static final int[] damages = {30, 2, 50, 80};
    private static final int[] reloads = {8, 20, 12, 16};
    private static final int[] shotKinds = {8, 0, 9, 10};
    private static final int[] firstTiles = {65, 73, 78, 86};
    public int posX;
    public int posY;
    public int type;
    public int level = -1;
    public int buildProgress = 200;
    public int hp = 200;
    public int flashTimer;
    public int marked;
    public boolean selected;
    private int reload;

    public Tower(int x, int y, int type) {
        this.posX = x;
        this.posY = y;
        this.type = type;
    }

    public final boolean covers(int row, int col) {
        return this.posY / 20 == row && this.posX / 20 == col;
    }

    public final int upgradeCost() {
        return upgradeCosts[this.type][this.level];
    }

    public final int sellValue() {
        return buildCosts[this.type] / 2;
    }

    public final void update() {
        if (this.flashTimer > 0) {
            this.flashTimer--;
        }
        if (this.marked == 1) {
            this.marked = 2;
            return;
        }
        if (this.buildProgress < 200 && ++this.buildProgress == 200 && this.level < upgradeCosts[this.type].length) {
            this.level++;
        }
        byte[] tiles = TankCanvas.objectLayer[this.posY / 20];
        // Cannon frames: 78..81 facing, 82..85 firing. drawMap turns the other firing frames back.
        if (this.type == 2 && tiles[this.posX / 20] >= 82) {
            tiles[this.posX / 20] -= 4;
        }
        if (this.reload > 0) {
            this.reload--;
            return;
        }
        int bonus = this.level < 0 ? 0 : this.level;
        int power = damages[this.type] + bonus * damages[this.type] / 2;
        int reach = 60 + bonus * 20;
        Vector units = TankCanvas.units;
        for (int i = units.size() - 1; i >= 0; i--) {
            Creature unit = (Creature) units.elementAt(i);
            int dx = unit.posX + unit.width / 2 - this.posX;
            int dy = unit.posY + unit.height / 2 - this.posY;
            if (Math.abs(dx) > reach || Math.abs(dy) > reach) {
                continue;
            }
            if (this.type == 1) {
                unit.poisonTime = 20;
                unit.poisonDamage = (byte) power;
                this.reload = reloads[1];
            } else if (Math.abs(dx) < unit.width / 2) {
                fire(power, dy < 0 ? 0 : 3);
                return;
            } else if (Math.abs(dy) < unit.height / 2) {
                fire(power, dx < 0 ? 6 : 5);
                return;
            }
        }
    }

    // Fires from the edge of the tile toward dir (0 up, 3 down, 5 right, 6 left).
    private final void fire(int power, int dir) {
        Shot shot = new Shot(power);
        shot.configure(shotKinds[this.type], (byte) dir);
        int x = this.posX - shot.width / 2;
        int y = this.posY - shot.height / 2;
        int facing = 0;
        switch (dir) {
            case 0:
                y = this.posY - 10 - shot.height;
                break;
            case 3:
                y = this.posY + 10;
                facing = 1;
                break;
            case 5:
                x = this.posX + 10;
                facing = 3;
                break;
            case 6:
                x = this.posX - 10 - shot.width;
                facing = 2;
                break;
        }
        shot.fromPlayer = true;
        shot.setPosition(x, y);
        TankCanvas.addProjectile(shot);
        TankCanvas.objectLayer[this.posY / 20][this.posX / 20] = (byte) (firstTiles[this.type] + 4 + facing);
        this.reload = reloads[this.type];
    }

    public final void draw(Graphics g) {
        int x = this.posX - 10;
        int y = this.posY - 10;
        g.setClip(-g.getTranslateX(), -g.getTranslateY(), 240, 320);
        if (this.selected) {
            g.setColor(0xFFFFFF);
            g.drawRect(x, y, 19, 19);
        }
        if (this.buildProgress < 200) {
            g.setColor(0xFFFF00);
            g.fillRect(x, y - 4, 20 * this.buildProgress / 200, 2);
        }
        if (this.flashTimer > 0) {
            g.setColor(14882326);
            g.fillRect(x, y - 7, 20 * this.hp / 200, 2);
        }
        // the electric tower's zap: electric1 holds four frames side by side
        if (this.type == 1 && this.reload > reloads[1] - 4) {
            int w = GameResources.imageWidths[155] >> 2;
            int h = GameResources.imageHeights[155];
            GameUtil.drawClipped(g, GameResources.images[155], this.posX - w / 2, this.posY - h / 2, w, h, -(this.reload & 3) * w, 0);
        }
    }
}
