import javax.microedition.lcdui.Graphics;

/**
 * A bullet. kind picks its image (bullet1..11, images 126..136) and speed: 0..7 are fired by tanks,
 * 8..10 by towers. state: 0 flying, 1 impact, 2 done (TankCanvas removes it), 3 flying but not
 * cancelled by opposing shots (tower shots). An enemy shot that runs into a tower or the base
 * damages it; unit and player hits are tested by TankCanvas.
 */
public final class Shot {
    private static final byte[] speeds = {10, 10, 12, 12, 12, 14, 14, 16, 14, 14, 16};
    public int posX;
    public int posY;
    public int width;
    public int height;
    public int hitWidth;
    public int hitHeight;
    public int damage;
    public int kind;
    public int state = 0;
    public boolean fromPlayer;
    private byte direction;
    private int impactTime;

    public Shot(int damage) {
        this.damage = damage;
    }

    /**
     * dir is a Creature direction (0 up, 3 down, 5 right, 6 left). Sideways shots are drawn
     * rotated, so their box is swapped at once.
     */
    public final void configure(int kind, byte dir) {
        this.kind = kind;
        this.direction = dir;
        int w = GameResources.imageWidths[126 + kind];
        int h = GameResources.imageHeights[126 + kind];
        this.width = dir == 5 || dir == 6 ? h : w;
        this.height = dir == 5 || dir == 6 ? w : h;
        this.hitWidth = this.width;
        this.hitHeight = this.height;
        if (kind >= 8) {
            this.state = 3;
        }
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public final void onHit() {
        this.state = 1;
        this.impactTime = 3;
    }

    public final void update() {
        if (this.state == 1 && --this.impactTime <= 0) {
            this.state = 2;
        }
        if (this.state == 1 || this.state == 2) {
            return;
        }
        int speed = speeds[this.kind];
        switch (this.direction) {
            case 0:
                this.posY -= speed;
                break;
            case 3:
                this.posY += speed;
                break;
            case 5:
                this.posX += speed;
                break;
            case 6:
                this.posX -= speed;
                break;
        }
        int x = this.posX + this.width / 2;
        int y = this.posY + this.height / 2;
        byte code = TankCanvas.getTileCode(x, y);
        if (code == -1) {
            // left the map
            this.state = 2;
            return;
        }
        if (code == -2) {
            return;
        }
        if (!this.fromPlayer) {
            if (code >= 65 && code <= 93) {
                TankCanvas.damageTowerAt(y / 20, x / 20, this.damage);
            } else if ((code == 94 || code == 95) && TankCanvas.base != null) {
                TankCanvas.damageBase(y / 20, x / 20, this.damage);
            }
        }
        onHit();
    }

    public final void draw(Graphics g, int cameraX, int cameraY) {
        g.translate(-cameraX, -cameraY);
        g.setClip(cameraX, cameraY, 240, 320);
        if (this.state == 1) {
            g.drawImage(GameResources.images[137], this.posX + this.width / 2, this.posY + this.height / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            int image = 126 + this.kind;
            g.drawRegion(GameResources.images[image], 0, 0, GameResources.imageWidths[image], GameResources.imageHeights[image], this.direction, this.posX, this.posY, 0);
        }
        g.translate(cameraX, cameraY);
    }
}
