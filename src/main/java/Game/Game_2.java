package Game;

import javax.microedition.lcdui.Graphics;

/**
 * Implementers receive elapsed time in update and draw separately in paint.
 */
public interface Game_2 {
    public void update(int updateTime);
    public void paint(Graphics g);
}
