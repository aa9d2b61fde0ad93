/*
 * Paints one frame of the game for a state code, choosing among a start logo, the in-play HUD, a
 * dialogue scene, a shop or item list, a three-reel bonus machine, a spotlight, a gauge and
 * several world-only views. Most states first call drawWorld and then layer sprites and text on
 * top. Everything they draw comes from fields, most of them static, that other code updates
 * between frames, such as the shared animation frame, the camera and the HUD counters. World
 * positions become screen pixels by subtracting the camera position, multiplying by the Viewport
 * scale and shifting out 10 fraction bits. States 4 and 6 first redraw another state and then
 * paint over it, and the screen is treated as a fixed 240 by 320 area.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Holds the scene state in fields, most of them static, so draw reads the values that other code
 * sets between frames; draw itself writes only the scratch cmdBuffer and the shop scroll position
 * in Shop.firstVisible.
 */
public final class GameScene {
    private static MIDlet midlet;
    private static Player player;
    private static Viewport viewport;
    private static SpriteSheet portraits;
    private static FrameSet logoSheet;
    private static Image backgroundImage;
    private TextRenderer entireGame;
    private static TextList activeList;
    private static byte subState;
    /**
     * Picks the play-state HUD: 1 draws the full player HUD and 2 the target bar and compass. Any
     * other value returns before the indicators, lives, alert border, timers, message and soft
     * labels, so none of those show.
     */
    private static byte hudMode;
    /**
     * State that is redrawn under the frame in state 4; it must not be 4 itself, or draw would
     * call itself without end.
     */
    private static byte backgroundState;
    /**
     * Shared animation frame passed to every animated sprite, so they all step together.
     */
    private static int frameIndex;
    private static Camera camera;
    private static byte loadStep;
    private static int levelScore;
    private static int totalScore;
    private static int levelNumber;
    private static int tickCount;
    private static byte pendingAction;
    private static byte menuIndex;
    private Vector entities;
    private int[] speedLevels = {Platform.tile(7), Platform.tile(11), Platform.tile(11), Platform.tile(11)};
    private int[] keyHistory = {
            Platform.tile(0), Platform.tile(0), Platform.tile(0), Platform.tile(0),
            Platform.tile(0), Platform.tile(0), Platform.tile(0), Platform.tile(0),
            Platform.tile(0), Platform.tile(0), Platform.tile(0), Platform.tile(0),
    };
    private boolean paused = false;
    private byte phase;
    private short messageTimer;
    private static boolean initialized = false;
    private boolean messageFlag;
    private Layer[] layers;
    private int offsetX;
    private int offsetY;
    private Speech[] activeSpeech;
    private static int curActiveSpeech;
    private static int lives;
    private static int lifeBlinkTimer;
    private static boolean lifeBlinking;
    private Vector indicators;
    /**
     * Sheet for most HUD pieces: health bars, edge arrows, life icons, alert corners, shop border
     * tiles, the gauge and the spotlight sprite.
     */
    private static SpriteSheet fontNumberLabel;
    /**
     * 0 shows the winner's two name strings upper-cased, 1 shows the fixed strings 72 and 73, and
     * any other value draws no banner text.
     */
    private static byte celebrateMode;
    private static boolean celebrating;
    /**
     * Left x of the first banner line, with bannerX2 for the second; changing them moves the text
     * sideways.
     */
    private static int bannerX1;
    private static int bannerX2;
    /**
     * Scratch characters for HUD numbers and the bonus caption. It must be long enough for the
     * longest text built here, which is string 38 followed by six more characters: a space, up to
     * four digits and '$'.
     */
    private static char[] cmdBuffer;
    /**
     * Any non-zero value turns on the red screen border, and values of 100 or more switch the
     * corner sprites to their second frame.
     */
    private static int alertTimer = 0;
    private Vector markers;
    private static byte bonusState;
    /**
     * Symbol indices for three reels with at least six entries each; each index is added to 9 to
     * pick the machine sheet frame.
     */
    private static int[][] slotReels;
    private static SpriteSheet machineSheet;
    private static int reelBaseY;
    /**
     * Vertical scroll of each reel in 1/1024 pixel, shifted right by 10 before it is added to the
     * symbol positions.
     */
    private static int[] slotReelOffsets;
    /**
     * Amount won on the bonus machine; a positive value lights lamps and prints string 38 with the
     * amount, while zero prints string 98.
     */
    private static int bonusRound;
    /**
     * Together with bonusSlot, decides which of the three lamp frames are drawn animated.
     */
    private static int bonusPayline;
    private static int bonusSlot;
    /**
     * Offset added to string ids 0 and 18 to pick the two banner lines.
     */
    private static byte winnerIndex;
    /**
     * Logo reveal progress: values below 52 show part of the logo, 52 or more show all of it.
     */
    private static byte interval;
    private boolean flash;
    /**
     * gaugeX is a pixel position, while gaugeMarker, gaugeWidth and gaugeCenter are fractions of
     * the 142-pixel bar in which 1024 stands for the full length.
     */
    private short gaugeX;
    private short gaugeMarker;
    private short gaugeWidth;
    private short gaugeCenter;
    private static int elapsedTicks;
    private int selection;
    private Shop[] shops;
    /**
     * Index into shops; 0 lists only the items the player holds, with counts and a health bar, and
     * any other index lists every item with a price.
     */
    private static int shopIndex;
    private static SpriteSheet shopSheet;
    /**
     * Chooses the spotlight sprite: 1 uses frame 1, 0, 2 and 3 use frame 0, and any other value
     * draws no sprite, though the black mask around it is still painted.
     */
    private static int joustBeamFlashTicks;
    /**
     * Used as the world x of the spotlight centre, with joustPlayerYOffsetSpeed as its world y.
     */
    private static int joustPlayerXOffsetSpeed;
    private static int joustPlayerYOffsetSpeed;
    private static int transitionTicks;
    private SpriteSheet[] iconSheets;
    private Vector timers;
    /**
     * State redrawn under the level transition in state 6; it must not be 6 itself, or draw would
     * recurse without end.
     */
    private byte pauseReturnState;

    /** Paints the screen for the given state. */
    private void draw(Graphics g, byte state) {
        switch (state) {
            case 0:
                {
                    // start screen
                    g.setColor(0);
                    // Clears the full screen; the logo is then centred on (120, 160) by
                    // subtracting half the width and half the height of its first frame.
                    g.fillRect(0, 0, 240, 320);
                    if (logoSheet != null) {
                        // At 52 the reveal is complete and the clip no longer cuts the logo.
                        if (interval >= 52) {
                            // show the logo, and the flashing label below it
                            g.setClip(0, 0, Platform.screenWidth, Platform.screenHeight);
                            logoSheet.drawAt(g, 0, 120 - (logoSheet.frames[0][0].getWidth() >> 1),
                                    160 - (logoSheet.frames[0][0].getHeight() >> 1));
                            if (flash) {
                                // When flash is false nothing is drawn under the logo, so toggling
                                // flash makes label 37 blink; break ends the method just as return
                                // does.
                                entireGame.drawSprite(g, 37, 120, 160 + logoSheet.frames[0][0].getHeight(), 1);
                                break;
                            }
                        } else {
                            // reveal the logo from the bottom up
                            g.setClip(0,
                                    160 + (logoSheet.frames[0][0].getHeight() >> 1)
                                    - ((logoSheet.frames[0][0].getHeight() << 10) / 52 * interval >> 10), 240, 320);
                            // The clip top starts at the logo's lower edge and moves up by
                            // interval/52 of its height in 10-bit fixed point. With a height of
                            // 100 and interval 26, (102400/52 = 1969) * 26 >> 10 = 49, so the clip
                            // starts at 161 and only the lower half of the logo, drawn from 110 to
                            // 210, shows.
                            logoSheet.drawAt(g, 0, 120 - (logoSheet.frames[0][0].getWidth() >> 1),
                                    160 - (logoSheet.frames[0][0].getHeight() >> 1));
                            // Restores the full clip so the label and later drawing are not cut by
                            // the reveal window.
                            g.setClip(0, 0, Platform.screenWidth, Platform.screenHeight);
                            // During the reveal, label 36 sits where label 37 appears afterwards:
                            // the full logo height below the screen centre.
                            entireGame.drawSprite(g, 36, 120, 160 + logoSheet.frames[0][0].getHeight(), 1);
                        }
                    }
                    return;
                }
            case 1:
            case 2:
            case 12:
                {
                    // States 1, 2 and 12 share this drawing; it differs between them only through
                    // the field values.
                    drawWorld(g);
                    if (markers != null) {
                        for (int i = markers.size() - 1; i >= 0; i--) {
                            FloatingText s = (FloatingText) markers.elementAt(i);
                            // Multiplying by the Viewport scale (1024 = 1.0), adding 512 and
                            // shifting by 10 rounds to the nearest pixel. A distance of 100 at
                            // scale 1536 gives (153600 + 512) >> 10 = 150. Markers are drawn from
                            // last to first.
                            entireGame.drawSprite(g, s.textId, (s.x - camera.x) * Viewport.scaleX + 512 >> 10,
                                    (s.y - camera.y) * Viewport.scaleY + 512 >> 10, 1);
                        }
                    }
                    if (celebrating) {
                        // The banner uses the secondary font, and the primary font is set back
                        // once the banner is done.
                        entireGame.setFont(GameController.fontSecondary);
                        // added to a lowercase letter, this wraps round to its uppercase form
                        int toUpper = 65504;
                        switch (celebrateMode) {
                            case 0:
                                {
                                    // Copies the name into a new array before changing case, so
                                    // the string held by the renderer is left as it was.
                                    char[] source = entireGame.getString(0 + winnerIndex);
                                    char[] upper = new char[source.length];
                                    for (int i = upper.length - 1; i >= 0; i--) {
                                        char c = source[i];
                                        if (c >= 'a' && c <= 'z') {
                                            // 'a' is 97, and 97 + 65504 = 65601, which wraps in a
                                            // 16-bit char to 65, 'A'.
                                            c += toUpper;
                                        }
                                        upper[i] = c;
                                    }
                                    entireGame.drawText(g, upper, bannerX1, Assets.bannerY1, 0);
                                    // The second line also maps the accented lowercase letters
                                    // listed below, which the a-z offset does not reach, to their
                                    // uppercase forms.
                                    char[] source2 = entireGame.getString(18 + winnerIndex);
                                    char[] upper2 = new char[source2.length];
                                    for (int i = upper2.length - 1; i >= 0; i--) {
                                        char c = source2[i];
                                        if (c >= 'a' && c <= 'z') {
                                            c += toUpper;
                                        }
                                        if (c == '\u00fc') {
                                            c = '\u00dc';
                                        }
                                        if (c == '\u0142') {
                                            c = '\u0141';
                                        }
                                        if (c == '\u00f3') {
                                            c = '\u00d3';
                                        }
                                        if (c == '\u00e4') {
                                            c = '\u00c4';
                                        }
                                        if (c == '\u00f6') {
                                            c = '\u00d6';
                                        }
                                        if (c == '\u00e0') {
                                            c = '\u00c0';
                                        }
                                        if (c == '\u00e7') {
                                            c = '\u00c7';
                                        }
                                        if (c == '\u00e8') {
                                            c = '\u00c8';
                                        }
                                        if (c == '\u00e9') {
                                            c = '\u00c9';
                                        }
                                        if (c == '\u00f1') {
                                            c = '\u00d1';
                                        }
                                        if (c == '\u00f2') {
                                            c = '\u00d2';
                                        }
                                        if (c == '\u00ed') {
                                            c = '\u00cd';
                                        }
                                        upper2[i] = c;
                                    }
                                    entireGame.drawText(g, upper2, bannerX2, Assets.bannerY2, 0);
                                    break;
                                }
                            case 1:
                                {
                                    // Mode 1 draws the two fixed strings at the same banner
                                    // positions without case changes.
                                    entireGame.drawText(g, entireGame.getString(72), bannerX1, Assets.bannerY1, 0);
                                    entireGame.drawText(g, entireGame.getString(73), bannerX2, Assets.bannerY2, 0);
                                    break;
                                }
                            default:
                                break;
                        }
                        // Later text in this frame expects the primary font again.
                        entireGame.setFont(GameController.fontPrimary);
                    }
                    switch (hudMode) {
                        case 1:
                            {
                                // Marks the current target, if there is one, with frame 38 at its
                                // screen position.
                                if (player.target != null) {
                                    fontNumberLabel.drawFrame(g, 38, frameIndex,
                                            (player.target.x - camera.x) * Viewport.scaleX + 512 >> 10,
                                            (player.target.y - camera.y) * Viewport.scaleY + 512 >> 10, 0);
                                }
                                drawScore(g);
                                // The weapon icon and ammo count are left out while the game is
                                // paused.
                                if (!GameController.getInstance().isPaused()) {
                                    // draw the player's current weapon
                                    if (hudMode == 5) {
                                        iconSheets[1].drawFrame(g, 14, 0, 16, Assets.weaponIconY, 0);
                                    } else if (player.selectedWeapon == 0) {
                                        // Weapons 0 to 3 use icon frames 10 to 13.
                                        iconSheets[1].drawFrame(g, 10, 0, 16, Assets.weaponIconY, 0);
                                    } else if (player.selectedWeapon == 1) {
                                        iconSheets[1].drawFrame(g, 11, 0, 16, Assets.weaponIconY, 0);
                                    } else if (player.selectedWeapon == 2) {
                                        iconSheets[1].drawFrame(g, 12, 0, 16, Assets.weaponIconY, 0);
                                    } else if (player.selectedWeapon == 3) {
                                        iconSheets[1].drawFrame(g, 13, 0, 16, Assets.weaponIconY, 0);
                                    }
                                    // draw the player's ammunition
                                    if (player.selectedWeapon != 0) {
                                        int c = 0;
                                        int ammo;
                                        // Writes "ammo/capacity" and adds a tens digit only for
                                        // values of 10 or more, so 12 and 30 give "12/30" and 5
                                        // and 8 give "5/8". Only two digits are written per value,
                                        // so both must stay below 100.
                                        if ((ammo = player.ammo[player.selectedWeapon][0]) >= 10) {
                                            int m = ammo / 10;
                                            cmdBuffer[c++] = (char) (m + '0');
                                            ammo -= m * 10;
                                        }
                                        cmdBuffer[c++] = (char) (ammo + '0');
                                        cmdBuffer[c++] = '/';
                                        int capacity;
                                        if ((capacity = player.ammo[player.selectedWeapon][2]) >= 10) {
                                            int m = capacity / 10;
                                            cmdBuffer[c++] = (char) (m + '0');
                                            capacity -= m * 10;
                                        }
                                        cmdBuffer[c++] = (char) (capacity + '0');
                                        entireGame.drawChars(g, cmdBuffer, c, 30, Assets.ammoY, 4);
                                    }
                                }
                                // The jet sprite is drawn only while its offset differs from the
                                // rest offset (0, -rideHeight); frame 9 is used while boosting and
                                // 8 otherwise.
                                if (!(player.jetOffset.x == 0 && player.jetOffset.y == -player.rideHeight)) {
                                    // player jet moving
                                    fontNumberLabel.drawFrame(g, player.isBoosting() ? 9 : 8, frameIndex,
                                            (player.x + player.jetOffset.x - camera.x) * Viewport.scaleX + 512 >> 10,
                                            (player.y + player.jetOffset.y - camera.y) * Viewport.scaleY + 512 >> 10, 1);
                                }
                                // Frame 26 is drawn whole, then frame 27 through a clip 79 *
                                // stats[0] / stats[1] pixels wide, so stats of 30 and 60 show 39
                                // pixels of it. stats[1] must not be zero.
                                fontNumberLabel.drawFrame(g, 26, 0, 26, 10, 0);
                                g.setClip(26, 0, Player.stats[0] * 79 / Player.stats[1], 320);
                                fontNumberLabel.drawFrame(g, 27, 0, 26, 10, 0);
                                // Resets the clip so the drawing that follows is not cut to the
                                // bar.
                                g.setClip(0, 0, 240, 320);
                                break;
                            }
                        case 2:
                            {
                                // Same clipped bar for the target's health; unlike case 1, this
                                // case does not check player.target, so it must be set whenever
                                // hudMode is 2.
                                fontNumberLabel.drawFrame(g, 28, 0, 26, 10, 0);
                                g.setClip(26, 0, player.target.health * 79 / player.target.model.maxHealth, 320);
                                fontNumberLabel.drawFrame(g, 29, 0, 26, 10, 0);
                                g.setClip(0, 0, 240, 320);
                                fontNumberLabel.drawFrame(g, 25, 0, Assets.compassX, Assets.compassY, 0);
                                // Turns the heading into an index, with each step adding 15 to the
                                // rotation, so index 6 gives 90.
                                int ground = MathUtil.angleIndex(player.target.heading) * 180 / 12;
                                // Needle corners in 1/1024 pixel: a strip from x -18 to +1 and two
                                // pixels wide, rotated and then shifted right by 10 to give pixel
                                // offsets from the compass centre.
                                Offset tailLeft = new Offset(-18432, -1024);
                                Offset tailRight = new Offset(-18432, 1024);
                                Offset tipLeft = new Offset(1024, -1024);
                                Offset tipRight = new Offset(1024, 1024);
                                Offset tailLeftR = new Offset();
                                tailLeftR.rotate(tailLeft, ground);
                                Offset tailRightR = new Offset();
                                tailRightR.rotate(tailRight, ground);
                                Offset tipLeftR = new Offset();
                                tipLeftR.rotate(tipLeft, ground);
                                Offset tipRightR = new Offset();
                                tipRightR.rotate(tipRight, ground);
                                int centerX = Assets.compassX + 1;
                                int centerY = Assets.compassY - 2;
                                int x1 = centerX + (tailLeftR.x >> 10);
                                int x2 = centerX + (tailRightR.x >> 10);
                                int x3 = centerX + (tipLeftR.x >> 10);
                                int x4 = centerX + (tipRightR.x >> 10);
                                int y1 = centerY + (tailLeftR.y >> 10);
                                int y2 = centerY + (tailRightR.y >> 10);
                                int y3 = centerY + (tipLeftR.y >> 10);
                                int y4 = centerY + (tipRightR.y >> 10);
                                g.setColor(0xB00000);
                                // The two triangles share the edge from corner 2 to corner 3 and
                                // together fill the rotated four-sided needle.
                                g.fillTriangle(x1, y1, x3, y3, x2, y2);
                                g.fillTriangle(x2, y2, x3, y3, x4, y4);
                                break;
                            }
                        default:
                            // Any other HUD mode stops drawing here.
                            return;
                    }
                    for (int i = indicators.size() - 1; i >= 0; i--) {
                        Indicator o = (Indicator) indicators.elementAt(i);
                        // Only visible indicators with an item other than -1 get an arrow.
                        if (o.visible && o.item != -1) {
                            int lx = (o.x - camera.x) * Viewport.scaleX + 512 >> 10;
                            int ly = (o.y - camera.y) * Viewport.scaleY + 512 >> 10;
                            // compute the arrow's frame and position on the screen based on where it's pointing
                            int at;
                            // Points off screen are clamped to an edge with a 24-pixel margin at
                            // the top and bottom, and the frame is chosen by edge or corner. For
                            // example lx -30 and ly 10 become (0, 24) with frame 14, while points
                            // on screen get -1 and draw nothing.
                            if (lx < 0) {
                                lx = 0;
                                if (ly < 24) {
                                    ly = 24;
                                    at = 14;
                                } else if (ly > 296) {
                                    ly = 296;
                                    at = 16;
                                } else {
                                    at = 10;
                                }
                            } else if (lx >= 240) {
                                lx = 239;
                                if (ly < 24) {
                                    ly = 24;
                                    at = 15;
                                } else if (ly > 296) {
                                    ly = 296;
                                    at = 17;
                                } else {
                                    at = 11;
                                }
                            } else if (ly < 24) {
                                ly = 24;
                                at = 12;
                            } else if (ly > 296) {
                                ly = 296;
                                at = 13;
                            } else {
                                at = -1;
                            }
                            if (at >= 0) {
                                // Indicators for item 1 use the arrow frames 20 further on.
                                if (o.item == 1) {
                                    at += 20;
                                }
                                fontNumberLabel.drawFrame(g, at, frameIndex, lx, ly, 0);
                            }
                        }
                    }
                    // lives; the last one blinks while blinking is on
                    int lifeX = 36;
                    // Draws lives - 1 steady icons 16 pixels apart from x 36, then the last one,
                    // which may blink. With 3 lives the icons go at 36 and 52 and the last at 68;
                    // with 0 lives nothing is drawn.
                    int remaining = lives;
                    remaining--;
                    for (int i2 = 0; i2 < remaining; i2++) {
                        fontNumberLabel.drawFrame(g, 40, 0, lifeX, 16, 0);
                        lifeX += 16;
                    }
                    if (remaining >= 0) {
                        if (lifeBlinking) {
                            // animFrame turns the blink timer into a frame of sequence 40, so the
                            // last icon flashes.
                            fontNumberLabel.drawFrame(g, 40, fontNumberLabel.animFrame(40, lifeBlinkTimer, 1), lifeX, 16, 0);
                        } else {
                            fontNumberLabel.drawFrame(g, 40, 0, lifeX, 16, 0);
                        }
                    }
                    if (alertTimer != 0) {
                        g.setColor(0xA00000);
                        g.drawRect(0, 0, 239, 319);
                        // The border corners switch to their second frame once alertTimer reaches
                        // 100.
                        int frame = alertTimer >= 100 ? 1 : 0;
                        fontNumberLabel.drawFrame(g, 44, frame, 0, 0, 0);
                        fontNumberLabel.drawFrame(g, 45, frame, 239, 0, 0);
                        fontNumberLabel.drawFrame(g, 46, frame, 0, 319, 0);
                        fontNumberLabel.drawFrame(g, 47, frame, 239, 319, 0);
                    }
                    // active timers as mm:ss
                    for (int i2 = 0; i2 < timers.size(); i2++) {
                        Countdown timer = (Countdown) timers.elementAt(i2);
                        if (timer.active) {
                            char[] clock = new char[5];
                            short colon = (short) ((timer.time >> 10) / 60);
                            if (colon < 10) {
                                clock[0] = '0';
                                clock[1] = (char) (colon + '0');
                            } else {
                                // Minutes from 10 up are capped at 60 and written by the digit
                                // loop, which skips leading zeros, so they always fill exactly two
                                // places.
                                if (colon > 60) {
                                    colon = 60;
                                }
                                int i = 0;
                                boolean flag = true;
                                for (int j = 10; j > 0; j /= 10) {
                                    int k = colon / j;
                                    colon -= k * j;
                                    if (k != 0 || !flag) {
                                        clock[i++] = (char) (k + '0');
                                        flag = false;
                                    }
                                }
                            }
                            clock[2] = ':';
                            // Seconds are time modulo 60 and are padded with a leading '0' below
                            // 10.
                            short seconds = (short) ((timer.time >> 10) % 60);
                            if (seconds < 10) {
                                clock[3] = '0';
                                clock[4] = (char) (seconds + '0');
                            } else {
                                if (seconds > 60) {
                                    seconds = 60;
                                }
                                int i = 3;
                                boolean flag = true;
                                for (int j = 10; j > 0; j /= 10) {
                                    int k = seconds / j;
                                    seconds -= k * j;
                                    if (k != 0 || !flag) {
                                        clock[i++] = (char) (k + '0');
                                        flag = false;
                                    }
                                }
                            }
                            entireGame.drawText(g, clock, Assets.timerX, Assets.timerY, 1);
                        }
                    }
                    // While messageTimer is positive, message 95 or 96 is shown at the screen
                    // centre, picked by messageFlag.
                    if (messageTimer > 0) {
                        entireGame.drawSprite(g, messageFlag ? 95 : 96, 120, 160, 1);
                    }
                    // Soft labels are painted last so they sit over the HUD.
                    GameController.getInstance().paintSoftLabels(g, -1, 2);
                    return;
                }
            case 3:
                {
                    // story explanation
                    drawWorld(g);
                    // Draws the panels and portrait only while the current line exists; after the
                    // last line only the world and the labels below are drawn.
                    if (Speech.currentLine <= activeSpeech[curActiveSpeech].lines.length - 1) {
                        g.setClip(0, 0, 240, 320);
                        int x;
                        // sides picks the screen edge; slideOffset pushes the portrait outward,
                        // and at 0 it sits at x 0 or at x 194 (240 - 46).
                        if (!activeSpeech[curActiveSpeech].sides[Speech.currentLine]) {
                            x = -Speech.slideOffset;
                        } else {
                            x = Speech.slideOffset + 240 - 46;
                        }
                        g.setColor(0);
                        // The bottom panel starts 61 pixels plus barHeight above panelBottom and
                        // the top bar is barHeight tall, so raising barHeight widens both black
                        // areas at once.
                        g.drawRect(0, Assets.panelBottom - 61 - Speech.barHeight, 240, 320);
                        g.fillRect(0, Assets.panelBottom - 61 - Speech.barHeight, 240, 320);
                        g.drawRect(0, 0, 240, Speech.barHeight);
                        g.fillRect(0, 0, 240, Speech.barHeight);
                        portraits.drawFrame(g, activeSpeech[curActiveSpeech].spriteIds[Speech.currentLine], 0, x, 195, 0);
                        if (activeList != null) {
                            activeList.paint(g);
                        }
                    }
                    // Labels 100 and 101 at the bottom corners are drawn whether or not a line is
                    // showing.
                    entireGame.drawSprite(g, 100, 5, 308, 0);
                    entireGame.drawSprite(g, 101, Assets.rightLabelX, 308, 0);
                    GameController.getInstance().paintSoftLabels(g, -1, 2);
                    return;
                }
            case 4:
                // Paints the remembered state first, then the frame over it.
                draw(g, backgroundState);
                paintFrame(g);
                return;
            case 5:
                {
                    // spotlight: everything outside the sprite is blacked out
                    drawWorld(g);
                    // Converts the spotlight's world position to screen pixels the same way as
                    // other world points.
                    int s = (joustPlayerXOffsetSpeed - camera.x) * Viewport.scaleX + 512 >> 10;
                    int t = (joustPlayerYOffsetSpeed - camera.y) * Viewport.scaleY + 512 >> 10;
                    switch (joustBeamFlashTicks) {
                        case 0:
                        case 2:
                        case 3:
                            fontNumberLabel.drawFrame(g, 24, 0, s, t, 0);
                            break;
                        case 1:
                            fontNumberLabel.drawFrame(g, 24, 1, s, t, 0);
                            break;
                        default:
                            break;
                    }
                    g.setColor(0);
                    // m and n are the top-left corner of the sprite's box, taking the sprite as
                    // centred on (s, t). The four rectangles black out everything above, left of,
                    // below and right of that box.
                    int m = s - (fontNumberLabel.getWidth(24, 0) >> 1);
                    int n = t - (fontNumberLabel.getHeight(24, 0) >> 1);
                    g.fillRect(0, 0, 240, n);
                    g.fillRect(0, n, m, 320);
                    g.fillRect(0, n + fontNumberLabel.getHeight(24, 0), 240, 320);
                    g.fillRect(m + fontNumberLabel.getWidth(24, 0), 0, 240, 320);
                    return;
                }
            case 6:
                // Paints the remembered state first, then the level transition over it.
                draw(g, pauseReturnState);
                drawLevelTransition(g);
                return;
            case 7:
                {
                    // shop and inventory
                    Shop shop = shops[shopIndex];
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    // Each header part is skipped when its index is negative; the title sits to
                    // the right of the portrait when there is one and is centred at 120 otherwise.
                    if (shop.bannerFrame >= 0) {
                        shopSheet.drawFrame(g, shop.bannerFrame, 0, 237, 2, 0);
                    }
                    if (shop.portraitFrame >= 0) {
                        portraits.drawFrame(g, shop.portraitFrame, 0, 2, 2, 0);
                    }
                    if (shop.titleText >= 0) {
                        if (shop.portraitFrame >= 0) {
                            entireGame.drawSprite(g, shop.titleText, portraits.getWidth(shop.portraitFrame, 0) + 10,
                                    Shop.headerHeight - 10, 36);
                        } else {
                            entireGame.drawSprite(g, shop.titleText, 120, Shop.headerHeight - 10, 33);
                        }
                    }
                    // Row 0 of the shop's colours fills the panel, and row 1 later marks the
                    // selected row.
                    g.setColor(Assets.shopColors[shop.colorIndex][0]);
                    g.fillRect(6, Shop.headerHeight + 6, 228, 320 - Shop.headerHeight - 6 - 28);
                    // The edge tiles step by the width and height of corner frame 3, and the
                    // corners are drawn afterwards on top of the edge ends.
                    int frameWidth = fontNumberLabel.getWidth(3, 0);
                    for (int x = frameWidth + 6; x < 240 - frameWidth; x += frameWidth) {
                        fontNumberLabel.drawFrame(g, 4, 0, x, Shop.headerHeight + 6, 0);
                        fontNumberLabel.drawFrame(g, 5, 0, x, 292, 0);
                    }
                    int frameHeight = fontNumberLabel.getHeight(3, 0);
                    for (int y = Shop.headerHeight + 6 + frameHeight; y < 292; y += frameHeight) {
                        fontNumberLabel.drawFrame(g, 6, 0, 6, y, 0);
                        fontNumberLabel.drawFrame(g, 7, 0, 234, y, 0);
                    }
                    fontNumberLabel.drawFrame(g, 0, 0, 6, Shop.headerHeight + 6, 0);
                    fontNumberLabel.drawFrame(g, 1, 0, 234, Shop.headerHeight + 6, 0);
                    fontNumberLabel.drawFrame(g, 2, 0, 6, 292, 0);
                    fontNumberLabel.drawFrame(g, 3, 0, 234, 292, 0);
                    // Rows are 40 pixels tall from the top of the panel, and a row is drawn only
                    // if it ends at or above y 292.
                    int rowY = Shop.headerHeight + 6;
                    int counted = 0;
                    // scroll so that the selected row stays visible
                    if (Shop.selection >= 0) {
                        if (Shop.selection < Shop.firstVisible) {
                            Shop.firstVisible = Shop.selection;
                        }
                        int bottom = rowY + 40;
                        for (int item = Shop.firstVisible; item < shop.items.length; item++) {
                            // The first shop lists only items whose count is above zero; other
                            // shops list every item.
                            if (shopIndex != 0 || player.itemCount(shop.items[item]) > 0) {
                                bottom += 40;
                                if (bottom > 292 && item < Shop.selection) {
                                    Shop.firstVisible = (byte) (Shop.selection - counted);
                                    break;
                                }
                            }
                            counted++;
                        }
                    }
                    for (int item = Shop.firstVisible; item < shop.items.length && rowY + 40 <= 292; item++) {
                        if (shopIndex != 0 || player.itemCount(shop.items[item]) > 0) {
                            if (Shop.selection == item) {
                                g.setColor(Assets.shopColors[shop.colorIndex][1]);
                                g.fillRect(6, rowY, 228, 40);
                            }
                            // Frame 0 is drawn behind every item icon; only the selected icon
                            // animates with frameIndex, while the others stay on frame 0.
                            iconSheets[1].drawFrame(g, 0, frameIndex, 32, rowY + 20, 0);
                            if (Shop.selection == item) {
                                iconSheets[1].drawFrame(g, Items.iconFrame(shop.items[item]), frameIndex, 32, rowY + 20, 0);
                            } else {
                                iconSheets[1].drawFrame(g, Items.iconFrame(shop.items[item]), 0, 32, rowY + 20, 0);
                            }
                            entireGame.drawSprite(g, shop.names[item], 60, rowY + 20, 6);
                            int c = 0;
                            int amount;
                            if (shopIndex == 0) {
                                cmdBuffer[c++] = 'x';
                                cmdBuffer[c++] = ' ';
                                amount = player.itemCount(shop.items[item]);
                            } else {
                                cmdBuffer[c++] = '$';
                                cmdBuffer[c++] = ' ';
                                amount = shop.prices[item];
                            }
                            // Amounts are capped at 9999 and written with up to four digits,
                            // skipping leading zeros, so 250 becomes "250"; a zero amount writes
                            // no digit at all.
                            if (amount > 9999) {
                                amount = 9999;
                            }
                            boolean flag = true;
                            for (int j = 1000; j > 0; j /= 10) {
                                int k = amount / j;
                                amount -= k * j;
                                if (k != 0 || !flag) {
                                    cmdBuffer[c++] = (char) (k + '0');
                                    flag = false;
                                }
                            }
                            entireGame.drawChars(g, cmdBuffer, c, 220, rowY + 20, 10);
                            rowY += 40;
                        }
                    }
                    // The first shop shows the health bar and the count in stats[3], placed to the
                    // right of the portrait in place of the score.
                    if (shopIndex == 0) {
                        int barX = portraits.getWidth(shop.portraitFrame, 0) + 20;
                        fontNumberLabel.drawFrame(g, 26, 0, barX, 18, 0);
                        g.setClip(barX, 0, Player.stats[0] * 79 / Player.stats[1], 320);
                        fontNumberLabel.drawFrame(g, 27, 0, barX, 18, 0);
                        g.setClip(0, 0, 240, 320);
                        int countX = portraits.getWidth(shop.portraitFrame, 0) + 14;
                        int count = Player.stats[3];
                        int c = 0;
                        cmdBuffer[c++] = 'x';
                        // Zero is written directly because the digit loop writes nothing for a
                        // zero value.
                        if (count > 0) {
                            if (count > 9999) {
                                count = 9999;
                            }
                            boolean flag = true;
                            for (int j = 1000; j > 0; j /= 10) {
                                int k = count / j;
                                count -= k * j;
                                if (k != 0 || !flag) {
                                    cmdBuffer[c++] = (char) (k + '0');
                                    flag = false;
                                }
                            }
                        } else {
                            cmdBuffer[c++] = '0';
                        }
                        entireGame.drawChars(g, cmdBuffer, c, countX + 10, 45, 6);
                        fontNumberLabel.drawFrame(g, 19, 0, countX, 45, 0);
                    } else {
                        drawScore(g);
                    }
                    // The animated arrow at the bottom centre sits just above the soft-key area
                    // when Shop.showMoreArrow is set.
                    if (Shop.showMoreArrow) {
                        fontNumberLabel.drawFrame(g, 48, frameIndex, 120,
                                320 - (GameController.softkeySprites.getHeight(0, 0) >> 1) - 2, 0);
                    }
                    GameController.getInstance().paintSoftLabels(g, 0, 1);
                    return;
                }
            case 8:
                {
                    // bonus game
                    drawWorld(g);
                    drawOverlay(g);
                    // bonusState 0 adds nothing to the world; 1 and 2 show the three static lamp
                    // frames 2 to 4 with the reels; any other value shows the result.
                    if (bonusState != 0) {
                        if (bonusState != 1 && bonusState != 2) {
                            if (bonusRound > 0) {
                                // bonusSlot is how many lamps animate, starting at bonusPayline.
                                // For example slot 1 with payline 1 animates only frame 6, slot 2
                                // with payline 0 animates 5 and 6, and slot 3 animates 5, 6 and 7.
                                if (bonusSlot == 1) {
                                    if (bonusPayline == 0) {
                                        machineSheet.drawFrame(g, 5, frameIndex, 120, 160, 1);
                                        machineSheet.drawFrame(g, 3, 0, 120, 160, 1);
                                        machineSheet.drawFrame(g, 4, 0, 120, 160, 1);
                                    } else if (bonusPayline == 1) {
                                        machineSheet.drawFrame(g, 2, 0, 120, 160, 1);
                                        machineSheet.drawFrame(g, 6, frameIndex, 120, 160, 1);
                                        machineSheet.drawFrame(g, 4, 0, 120, 160, 1);
                                    } else if (bonusPayline == 2) {
                                        machineSheet.drawFrame(g, 2, 0, 120, 160, 1);
                                        machineSheet.drawFrame(g, 3, 0, 120, 160, 1);
                                        machineSheet.drawFrame(g, 7, frameIndex, 120, 160, 1);
                                    }
                                } else if (bonusSlot == 2) {
                                    if (bonusPayline == 0) {
                                        machineSheet.drawFrame(g, 5, frameIndex, 120, 160, 1);
                                        machineSheet.drawFrame(g, 6, frameIndex, 120, 160, 1);
                                        machineSheet.drawFrame(g, 4, 0, 120, 160, 1);
                                    } else if (bonusPayline == 1) {
                                        machineSheet.drawFrame(g, 2, 0, 120, 160, 1);
                                        machineSheet.drawFrame(g, 6, frameIndex, 120, 160, 1);
                                        machineSheet.drawFrame(g, 7, frameIndex, 120, 160, 1);
                                    }
                                } else if (bonusSlot == 3) {
                                    machineSheet.drawFrame(g, 5, frameIndex, 120, 160, 1);
                                    machineSheet.drawFrame(g, 6, frameIndex, 120, 160, 1);
                                    machineSheet.drawFrame(g, 7, frameIndex, 120, 160, 1);
                                }
                            } else {
                                // no bonus won
                                machineSheet.drawFrame(g, 2, 0, 120, 160, 1);
                                machineSheet.drawFrame(g, 3, 0, 120, 160, 1);
                                machineSheet.drawFrame(g, 4, 0, 120, 160, 1);
                            }
                            // The caption is string 38, a space, the amount capped at 9999 and '$'
                            // after a win, or string 98 otherwise.
                            int c = 0;
                            if (bonusRound > 0) {
                                for (int i3 = 0; i3 < entireGame.getString(38).length; i3++) {
                                    cmdBuffer[c++] = entireGame.getString(38)[i3];
                                }
                                cmdBuffer[c++] = ' ';
                                int m;
                                if ((m = bonusRound) > 0) {
                                    if (m > 9999) {
                                        m = 9999;
                                    }
                                    boolean flag = true;
                                    for (int j = 1000; j > 0; j /= 10) {
                                        int k = m / j;
                                        m -= k * j;
                                        if (k != 0 || !flag) {
                                            cmdBuffer[c++] = (char) (k + '0');
                                            flag = false;
                                        }
                                    }
                                } else {
                                    cmdBuffer[c++] = '0';
                                }
                                cmdBuffer[c++] = '$';
                            } else {
                                for (int i3 = 0; i3 < entireGame.getString(98).length; i3++) {
                                    cmdBuffer[c++] = entireGame.getString(98)[i3];
                                }
                            }
                            // The caption is anchored at x 120, y 275, below the machine.
                            entireGame.drawChars(g, cmdBuffer, c, 120, 275, 1);
                        } else {
                            machineSheet.drawFrame(g, 2, 0, 120, 160, 1);
                            machineSheet.drawFrame(g, 3, 0, 120, 160, 1);
                            machineSheet.drawFrame(g, 4, 0, 120, 160, 1);
                        }
                        // the three reels
                        g.setClip(44, 134, 36, 52);
                        // Each reel is clipped to a 36 by 52 window and draws six symbols 40
                        // pixels apart, moved by its scroll offset, at window centres 62, 120 and
                        // 178.
                        for (int z = 0; z < 6; z++) {
                            machineSheet.drawFrame(g, 9 + slotReels[0][z], 0, 62, reelBaseY + z * 40 + (slotReelOffsets[0] >> 10), 0);
                        }
                        g.setClip(102, 134, 36, 52);
                        for (int z = 0; z < 6; z++) {
                            machineSheet.drawFrame(g, 9 + slotReels[1][z], 0, 120, reelBaseY + z * 40 + (slotReelOffsets[1] >> 10), 0);
                        }
                        g.setClip(160, 134, 36, 52);
                        for (int z = 0; z < 6; z++) {
                            machineSheet.drawFrame(g, 9 + slotReels[2][z], 0, 178, reelBaseY + z * 40 + (slotReelOffsets[2] >> 10), 0);
                        }
                        g.setClip(0, 0, 240, 320);
                        // Frame 8 of the machine is drawn over the reels after the clip is reset.
                        machineSheet.drawFrame(g, 8, 0, 120, 160, 1);
                        drawScore(g);
                        GameController.getInstance().paintSoftLabels(g, 0, 1);
                    }
                    return;
                }
            // States 9 to 11 show only the world.
            case 9:
            case 10:
            case 11:
                drawWorld(g);
                return;
            case 14:
                {
                    // gauge with its highlighted range and marker
                    drawWorld(g);
                    // Frame 41 is the full bar, frame 42 is drawn only through a clip over the
                    // highlighted range, and frame 43 is the marker. With gaugeCenter 512 and
                    // gaugeWidth 256 the range starts (384 * 142 + 512) >> 10 = 53 pixels in and
                    // is (256 * 142 + 512) >> 10 = 36 pixels wide.
                    fontNumberLabel.drawFrame(g, 41, 0, gaugeX, 100, 0);
                    g.setClip(gaugeX + ((gaugeCenter - (gaugeWidth >> 1)) * 142 + 512 >> 10), 0,
                            gaugeWidth * 142 + 512 >> 10, 320);
                    fontNumberLabel.drawFrame(g, 42, 0, gaugeX, 100, 0);
                    g.setClip(0, 0, 240, 320);
                    // A marker value of 1024 places the marker 142 pixels right of gaugeX, at the
                    // end of the bar.
                    fontNumberLabel.drawFrame(g, 43, 0, gaugeX + (gaugeMarker * 142 + 512 >> 10), 100, 0);
                    drawOverlay(g);
                    return;
                }
            case 15:
                // State 15 adds the overlay to the world without any gauge.
                drawWorld(g);
                drawOverlay(g);
                return;
            // State 16 draws only the world, and any other state draws nothing.
            case 16:
                drawWorld(g);
                break;
            default:
                break;
        }
    }
}
