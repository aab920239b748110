import javax.microedition.lcdui.Graphics;

/**
 * The base that enemies attack. Its tiles (94/95) are drawn by TankCanvas.drawMap; this keeps its
 * health and, for hitFlash draws after a hit, shows a health bar over its first tile.
 */
public final class Base {
    public int posX;
    public int posY;
    public int maxHealth = 500;
    public int health = 500;
    public int hitFlash;

    public Base(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public final void draw(Graphics g) {
        if (this.hitFlash > 0) {
            this.hitFlash--;
            g.setClip(this.posX, this.posY - 6, 41, 5);
            g.setColor(14882326);
            g.fillRect(this.posX, this.posY - 6, 40 * this.health / this.maxHealth, 4);
            g.setColor(13436116);
            g.drawRect(this.posX, this.posY - 6, 40, 4);
        }
    }
}
