import javax.microedition.lcdui.Graphics;

/**
 * A bonus lying on a random empty tile until the player drives over it (TankCanvas.checkPickup):
 * kind 0 life, 1 shield, 2 airstrike, 3 slow. Drawn from props (image 145), one cell per kind.
 */
public final class Drop {
    public int posX;
    public int posY;
    public int kind;

    public Drop() {
        this.kind = GameUtil.randomInt(0, 3);
        int row;
        int col;
        int tries = 0;
        do {
            row = GameUtil.randomInt(0, TankCanvas.mapRows - 1);
            col = GameUtil.randomInt(0, TankCanvas.mapCols - 1);
        } while (TankCanvas.objectLayer[row][col] != 0 && ++tries < 100);
        this.posX = col * 20;
        this.posY = row * 20;
    }

    public final void draw(Graphics g, int cameraX, int cameraY) {
        int w = GameResources.imageWidths[145] >> 2;
        int h = GameResources.imageHeights[145];
        GameUtil.drawClipped(g, GameResources.images[145], this.posX - cameraX + (20 - w >> 1), this.posY - cameraY + (20 - h >> 1), w, h, -this.kind * w, 0);
    }
}
