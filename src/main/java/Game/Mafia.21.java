/*
 * Implements Game_2 with a shared camera that projects vector positions onto the screen.
 */
package Game;

import ZenvoRa.Camera;

import javax.microedition.lcdui.Graphics;

public final class Mafia implements Game_2 {
    
    /**
     * Must be assigned before painting, since auxPaintVect dereferences it.
     */
    private static Camera camera;
    
    
    // Draws a white dot at the vector's position, converted from fixed-point world
    // coordinates to rounded screen pixels relative to the camera.
    private void auxPaintVect(Graphics g,Vect v){
            // Adding 512 before shifting by 10 rounds to the nearest pixel; with tileWidth 1, an
            // offset of 1536 gives 2.
            int x;x = ((((v.x - (camera.posXf)) * Map.tileWidth) + (512)) >> 10);
            int y;y  = ((((v.y - (camera.posYf)) * Map.tileWidth) + (512)) >> 10);
            g.setColor(0xffffff);g.drawRect(x, y, 1, 1);
        }
}
