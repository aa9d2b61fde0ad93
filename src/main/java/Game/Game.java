package Game;

import javax.microedition.lcdui.Graphics;

/**
 * Implementers receive elapsed time in update and draw separately in paint.
 */
public interface Game {
    /** Speeds are fixed-point units per 1024 ms, applied as (v*dt) >> 10. */
    public static final int SPEED_TO_FIXED = 1 << 10;

    public void update(int updateTime);
    public void paint(Graphics g);
}
