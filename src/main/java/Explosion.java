import javax.microedition.lcdui.Graphics;

/**
 * A short explosion in world coordinates: one image of explode1..6 (137..142) per draw, centred
 * on its box, then expired. Kind 0 is sized to a unit, kind 1 covers a tile, kind 2 is one cell
 * of a mine blast: it waits delay draws, then damages its cell through TankCanvas.damageTile.
 */
public final class Explosion {
    public int kind;
    public int posX;
    public int posY;
    public int width = 20;
    public int height = 20;
    public int delay;
    public boolean expired = false;
    private int frame = 0;

    public Explosion(int kind) {
        this.kind = kind;
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public final void setSize(int w, int h) {
        this.width = w;
        this.height = h;
    }

    public final void draw(Graphics g) {
        if (this.delay > 0) {
            this.delay--;
            return;
        }
        if (this.frame == 0 && this.kind == 2) {
            TankCanvas.damageTile(this.posY / 20, this.posX / 20);
        }
        g.setClip(-g.getTranslateX(), -g.getTranslateY(), 240, 320);
        g.drawImage(GameResources.images[137 + this.frame], this.posX + this.width / 2, this.posY + this.height / 2, Graphics.HCENTER | Graphics.VCENTER);
        if (++this.frame > 5) {
            this.expired = true;
        }
    }
}
