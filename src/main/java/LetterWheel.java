/*
 * Shows a row of character slots that the user changes by tapping. The constructor turns each
 * starting character into an index in the TextUtil alphabet. update steps the slot under a tap up
 * or down with wrap-around. render draws arrows and glyphs on a 360×640 screen, and getText joins
 * the current characters. The slots split the 360-pixel width evenly.
 */
import javax.microedition.lcdui.Graphics;

public final class LetterWheel {
    static {
        String[] keyLabels = new String[]{".1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9", " 0", "*@", "#_-"};
    }
    private static byte buttonIndex = 0;
    private static byte selectorIndex = 1;
    private TextUtil actions;
    private GlyphRenderer pickerCell;
    private int[] offsets;

    public LetterWheel(char[] actionNames, TextUtil actionBuilder, GlyphRenderer spriteSheet) {
        this.offsets = new int[actionNames.length];
        this.pickerCell = spriteSheet;
        this.actions = actionBuilder;
        for (int i = 0; i < this.offsets.length; i++) {
            this.offsets[i] = actionBuilder.indexOf(actionNames[i]);
        }
    }

    public final boolean update() {
        if (GameCanvas.isTapped()) {
            // A tap in y 260..300, around the arrows drawn at y 280, moves a slot forward; a tap
            // in 340..380, around y 360, moves it back. Taps elsewhere change nothing.
            if (GameCanvas.pointerY < 260 || GameCanvas.pointerY > 300) {
                if (GameCanvas.pointerY >= 340 && GameCanvas.pointerY <= 380) {
                    for (int i = 0; i < this.offsets.length; i++) {
                        // Column width is 360 / n with integer division. For n = 4 that is 90, so
                        // slot 2 covers x 180..269. For n = 7 it is 51, so x 357..359 hits no
                        // slot.
                        if (GameCanvas.pointerX >= 360 / this.offsets.length * i && GameCanvas.pointerX < 360 / this.offsets.length * (i + 1)) {
                            this.offsets[i]--;
                            if (this.offsets[i] < 0) {
                                // Stepping back from index 0 wraps to the last character.
                                this.offsets[i] = this.actions.size() - 1;
                            }
                        }
                    }
                }
            } else {
                for (int i = 0; i < this.offsets.length; i++) {
                    if (GameCanvas.pointerX >= 360 / this.offsets.length * i && GameCanvas.pointerX < 360 / this.offsets.length * (i + 1)) {
                        this.offsets[i]++;
                        if (this.offsets[i] >= this.actions.size()) {
                            this.offsets[i] = 0;
                        }
                    }
                }
            }
        }
        // Input is reset on every call, so each tap is used once. The method always returns false.
        GameCanvas.resetInput();
        return false;
    }

    public final void render(Graphics g) {
        int i;
        g.setClip(0, 0, 360, 640);
        g.setColor(0);
        g.fillRect(0, 0, 360, 640);
        for (i = 0; i < this.offsets.length; i++) {
            // Each slot is centred at half a column plus its column offset: for n = 4, x is 45,
            // 135, 225, 315. Frame 0 is drawn above and frame selectorIndex below.
            this.pickerCell.drawAt(g, 0, 0, (360 / this.offsets.length >> 1) + (360 / this.offsets.length * i), 280, 0);
            this.pickerCell.drawAt(g, selectorIndex, 0, (360 / this.offsets.length >> 1) + (360 / this.offsets.length * i), 360, 0);
        }
        for (i = 0; i < this.offsets.length; i++) {
            if (this.actions != null) {
                // The glyph sits at y 320, between the two arrow rows.
                this.actions.drawGlyph(g, this.offsets[i], (360 / this.offsets.length >> 1) + (360 / this.offsets.length * i), 320, 0);
            }
        }
    }

    public final String getText() {
        String c = "";
        for (int i = 0; i < this.offsets.length; i++) {
            // Appends each slot's character in order, so the result has one character per slot.
            c = new StringBuffer().append(c).append(this.actions.charOf(this.offsets[i])).toString();
        }
        return c;
    }
}
