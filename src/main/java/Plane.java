import javax.microedition.lcdui.Graphics;

/**
 * One plane of an airstrike, in screen coordinates. It starts one screen up and left of its cell,
 * flies down-right, bombs its cell once on arrival (units there take TankCanvas.damageUnitsInRect)
 * and is done (state 1) once it has left the screen.
 */
public final class Plane {
    // updates from the start to the cell: 240 / 16 and 320 / 16 px per update
    private static final int STEPS = 16;
    public int posX;
    public int posY;
    public int state = 0;
    private int step = 0;

    public Plane(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public final void update() {
        this.posX += 240 / STEPS;
        this.posY += 320 / STEPS;
        if (++this.step == STEPS) {
            int w = GameResources.imageWidths[176];
            int h = GameResources.imageHeights[176];
            TankCanvas.damageUnitsInRect(TankCanvas.cameraX + this.posX, TankCanvas.cameraY + this.posY, w, h);
            Explosion blast = new Explosion(0);
            blast.setSize(w, h);
            blast.setPosition(TankCanvas.cameraX + this.posX, TankCanvas.cameraY + this.posY);
            TankCanvas.addEffect(blast);
        }
        if (this.posX >= 240 || this.posY >= 320) {
            this.state = 1;
        }
    }

    public final void draw(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.drawImage(GameResources.images[176], this.posX, this.posY, 0);
    }
}
