/*
 * Fixed-length text entry on a 240 by 320 screen. The constructor turns each starting character
 * into a glyph index of the given font; handleKeyInput steps a slot's index up or down when a tap
 * lands in its column. paint draws the buttons and the current glyphs, and getText turns the
 * indices back into characters. The screen is split into equal columns, one per slot, and each
 * method finds a column's range from 240 divided by the slot count.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Text input where each slot cycles through a set of characters.
 */
public final class MultiTapInput {
    /**
     * Font whose glyph count bounds every slot index.
     */
    private Font charsetIndex;
    private int[] digitValues;

    private SpriteSheet listener;

    /** Button faces selecting the next and previous characters. */
    private static byte defaultCharset = 0;
    /**
     * Both are frame indices passed to drawFrame for the button images.
     */
    private static byte labelIndex = 1;

    static {
        // Not referenced.
        String[] keypadLetters = {".1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6",
                "PQRS7", "TUV8", "WXYZ9", " 0", "*@", "#_-"};
    }

    public MultiTapInput(char[] chars, Font atlas, SpriteSheet sprites) {
        // The slot count equals chars.length; with an empty array the loops never run, so nothing
        // divides by zero.
        digitValues = new int[chars.length];

        listener = sprites;
        charsetIndex = atlas;

        // Convert the characters to glyph indices.
        for (int i = 0; i < digitValues.length; i++) {
            digitValues[i] = atlas.getCharIndex(chars[i]);
        }
    }

    /** Handles taps on the up and down buttons; always returns false. */
    public final boolean handleKeyInput() {
        if (GameCanvas.wasPressed()) {
            // Taps with y from 100 to 140 hit the up buttons and from 180 to 220 the down buttons;
            // any other tap only clears the press.
            if (GameCanvas.pointerY >= 100 && GameCanvas.pointerY <= 140) {
                // Up button.
                for (int i = 0; i < digitValues.length; i++) {
                    // With 4 slots each column is 60 pixels wide, so a tap at x 130 picks slot 2.
                    // Integer division can leave the rightmost pixels unmatched: 7 slots of 34
                    // cover only x 0 to 237.
                    if (GameCanvas.pointerX >= 240 / digitValues.length * i && GameCanvas.pointerX < 240 / digitValues.length * (i + 1)) {
                        digitValues[i]++;
                        // Indices wrap at both ends, so stepping up from the last glyph gives 0
                        // and stepping down from 0 gives the last.
                        if (digitValues[i] >= charsetIndex.getCount()) {
                            digitValues[i] = 0;
                        }
                    }
                }
            } else if (GameCanvas.pointerY >= 180 && GameCanvas.pointerY <= 220) {
                // Down button.
                for (int i = 0; i < digitValues.length; i++) {
                    if (GameCanvas.pointerX >= 240 / digitValues.length * i && GameCanvas.pointerX < 240 / digitValues.length * (i + 1)) {
                        digitValues[i]--;
                        if (digitValues[i] < 0) {
                            digitValues[i] = charsetIndex.getCount() - 1;
                        }
                    }
                }
            }
        }

        // The press is cleared on every call, so one press changes at most one slot by one step.
        GameCanvas.clearPressed();
        return false;
    }

    public final void paint(Graphics graphics) {
        // The whole screen is cleared to black before drawing.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);

        // Up button
        for (int i = 0;
             i < digitValues.length; i++) {
            // Buttons are centred in their columns at y 120 and 200, the middles of the tap bands,
            // with the glyphs at y 160 between them.
            listener.drawFrame(graphics, defaultCharset, 0,
                    i * (240 / digitValues.length) + (240 / digitValues.length >> 1), 120,
                    0);

            // Down button
            listener.drawFrame(graphics, labelIndex, 0,
                    i * (240 / digitValues.length) + (240 / digitValues.length >> 1), 200,
                    0);
        }

        for (int i = 0;
             i < digitValues.length; i++) {
            if (charsetIndex != null) {
                charsetIndex.drawChar(graphics, digitValues[i],
                        i * (240 / digitValues.length) + (240 / digitValues.length >> 1),
                        160,
                        0);
            }
        }
    }

    public final String getText() {
        String name = "";
        for (int i = 0; i < digitValues.length; i++) {
            // Builds the text from each slot's character in slot order.
            name = name + charsetIndex.getCharAt(digitValues[i]);
        }
        return name;
    }
}
