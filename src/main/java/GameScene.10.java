/*
 * Runs one game scene, and executeCommand is the core: it turns a map tile's kind into a single
 * scripted action, with the arguments taken from tile.params[8] onward. After acting, most
 * commands call refreshActiveZone. The conditional commands instead branch to updateCurrentZone
 * when their test fails. Several commands look up a kind-6 map object by id and turn its tile
 * position into world units (tile times 1024 plus 512), then use that point as an effect or
 * camera-pan target. layoutTitle positions an upper-cased title and subtitle across a width of
 * 240. drawScore writes a clamped item count into the shared nameBuffer. setState resets the state
 * timer and runs setup for the new state.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Static and instance fields are mixed here, so the static ones are shared by every instance of
 * the class, while fields such as actors, doors and cellBuckets belong to one instance.
 */
public final class GameScene {
    private static MIDlet midlet;
    private static Player player;
    private static GameMap level;
    private static AnimatedBar config;
    private static Image background;
    private TextSheet uiText;
    private TextSheet conversationFile;
    private static Quota activeShop;
    private ObjectRegistry entities;
    private static byte gameMode;

    // Screen state flow
    private static byte state;
    /**
     * Holds whatever state was current just before the most recent setState call.
     */
    private static byte previousState;
    /**
     * setState sets this back to zero on every state change, including a change to the same state.
     */
    private static long stateTime;

    // Scripted camera pans
    private static byte cameraMode;
    private static int cameraOffsetX;
    private static int cameraOffsetY;
    /**
     * panX and panY are cleared when entering state 2 and in level 17's boarding steps, and are
     * loaded from panTargetX/panTargetY by level 12 action 1.
     */
    private static int panX;
    private static int panY;
    private static int cameraX;
    private static int cameraY;
    private static int panSpeed;
    /**
     * An offset from the player to a marker, not an absolute position: a marker at tile (5,3) is
     * at (5632, 3584), and with the player at (2048, 2048) the stored target is (3584, 1536).
     */
    private static int panTargetX;
    private static int panTargetY;
    /**
     * panHold and panFollowUp come from tile.params[5] and params[6] in tile kind 12, and are
     * forced to -1 and 18 by level 12 action 1.
     */
    private static byte panHold;
    private static byte panFollowUp;

    private int viewWidth;
    private int viewHeight;
    private UnitType[] unitTypes;
    /**
     * Holds Blocker objects only, since every read casts to Blocker; tile kind 23 appends new
     * ones.
     */
    private Vector activeUnits;
    private boolean paused = false;
    private short cheatTimer;
    private int scrollX;
    private int scrollY;
    private static int score;
    private static int scoreBonus;
    private static int rank;
    private int cursor;
    private Trap[] doors;
    private Enemy[] npcs;
    /**
     * Every element is cast to EnemyUnit when read, so anything else placed here throws
     * ClassCastException in tile kinds 0 and level 12.
     */
    private Vector actors;
    /**
     * Advanced only by level 17's action 0, 1 and 3 commands, one step each.
     */
    private static byte scriptStep;
    private Escort escort;
    private Blocker scriptedUnit;
    private Tile activeZone;
    private static SpriteSheet icons;

    // Title-splash layout
    private static byte loadMode;
    private static boolean bonusActive;
    private static int bonusTimer;
    private static int bonusX;
    private static int titleY;
    private static int bonusMaxX;
    private static int bonusMinY;

    /**
     * drawScore writes at most five characters here, 'x' plus up to four digits, so the array
     * needs at least that length.
     */
    private static char[] nameBuffer;
    private static byte currentLevel;
    private static byte idleTimer;
    /**
     * State that was current when tile kind 8 switched the scene to state 9.
     */
    private byte returnState;

    // Dialog option routing
    private static byte optionB;
    /**
     * Copied from tile.params[9] and params[10] by tile kind 5 just before its two-choice dialog
     * opens.
     */
    private static byte optionA;

    /**
     * Holds the front and rear marker objects of a vehicle, which tile kind 25 removes when the
     * vehicle goes.
     */
    private Vector entities2;
    private int exitX;
    private static int selectedIndex;
    private byte menuSource;

    // Area rect (tile coordinates)
    private static int areaX;
    /**
     * Together with areaX, these four values are in tile coordinates and are set only by tile kind
     * 29.
     */
    private static int areaY;
    private static int areaWidth;
    private static int areaHeight;

    /**
     * animState is reset to zero by tile kind 29; anchorX/anchorY hold the world-unit centre of
     * the area rect.
     */
    private static int animState;
    private static int anchorX;
    private static int anchorY;

    // Outro cinematic
    private static byte savedState;
    /**
     * Tile kind 29 sets cutsceneFrame, cityHeight and cutsceneIndex to zero before phase 2 starts.
     */
    private static int cutsceneFrame;
    private static int cityHeight;
    private static int cutsceneIndex;

    /**
     * Spatial grid indexed [cellX][cellY]; an entity is added to the bucket of the cell stored on
     * it.
     */
    private Vector[][] cellBuckets;
    /**
     * Holds Pulse objects: tile kind 11 appends one and kind 27 removes every pulse with a given
     * id.
     */
    private Vector effects2;

    /**
     * Stores the tile as activeZone and then dispatches on tile.kind. The unconditional commands
     * act and, except kinds 1, 2, 4, 5, 8, 12 and 29, call refreshActiveZone. Kinds 14, 17, 20 and
     * 26 compare a value with a threshold: they refresh when it passes and otherwise call
     * updateCurrentZone with the next two params. Unknown kinds do nothing.
     */
    private void executeCommand(Tile tile) {
        activeZone = tile;
        switch (tile.kind) {
            case 0: {
                // Every actor whose kind is the npcs entry named by params[8] is marked alerted
                // and triggered, not just the first match.
                short npcIndex = tile.params[8];
                // Walking from the end means the index stays valid even if the list shrinks during
                // the loop.
                for (int index = actors.size() - 1; index >= 0; index--) {
                    EnemyUnit unit = (EnemyUnit) actors.elementAt(index);
                    if (unit.kind == npcs[npcIndex]) {
                        unit.alerted = true;
                        unit.triggered = true;
                    }
                }
                refreshActiveZone();
                return;
            }
            // Passes the current state along with params[8], and returns without refreshing the
            // zone.
            case 1:
                startPhase(tile.params[8], state);
                return;
            case 2:
                enterShop(tile.params[8]);
                return;
            // Doors are matched by group id; any params[9] above zero enables them, and zero or a
            // negative value disables them.
            case 3: {
                byte group = (byte) tile.params[8];
                boolean enabled = tile.params[9] > 0;
                for (int index = 0; index < doors.length; index++) {
                    if (doors[index].group == group) {
                        doors[index].enabled = enabled;
                    }
                }
                refreshActiveZone();
                return;
            }
            case 4:
                openDialog(conversationFile.getText(tile.params[8]), conversationFile, false, true, false, -1, -1);
                return;
            // The dialog is opened with its choice flag set and option indices 0 and 1, which are
            // routed through optionA/optionB.
            case 5:
                optionA = (byte) tile.params[9];
                optionB = (byte) tile.params[10];
                openDialog(conversationFile.getText(tile.params[8]), conversationFile, false, true, true, 0, 1);
                return;
            case 6:
                spawnSprite((byte) tile.params[8]);
                refreshActiveZone();
                return;
            case 7:
                disableZones((byte) tile.params[8]);
                refreshActiveZone();
                return;
            case 8:
                // A nonzero params[8] saves the current state in returnState, switches to state 9
                // and shows uiText entry 74; zero ends the level right away through
                // finishLevel(true).
                if (tile.params[8] != 0) {
                    returnState = state;
                    setState((byte) 9);
                    openDialog(uiText.getText(74), uiText, false, false, false, 0, 1);
                    return;
                }
                finishLevel(true);
                return;
            case 9:
                refreshActiveZone();
                setState((byte) 12);
                return;
            // params[8] selects an action inside a per-level table keyed by currentLevel. Levels
            // or actions missing from the table fall through with no effect, and the zone is still
            // refreshed afterwards.
            case 10: {
                byte action = (byte) tile.params[8];
                switch (currentLevel) {
                    case 3:
                        switch (action) {
                            case 0:
                                player.tutorialFlag = true;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        switch (action) {
                            case 0: {
                                int index = 0;
                                Tile marker;
                                // Scans the kind-6 objects in order until one has params[0] equal
                                // to 1. When none matches, find returns null and the player's own
                                // position is used instead.
                                do {
                                    marker = GameMap.objects.find(6, index);
                                    index++;
                                } while (marker != null && marker.params[0] != 1);
                                int targetX;
                                int targetY;
                                if (marker != null) {
                                    // A tile index shifted left by 10 and plus 512 is the middle
                                    // of that tile in world units: tile 7 gives 7680.
                                    targetX = (marker.tileX << 10) + 512;
                                    targetY = (marker.tileY << 10) + 512;
                                } else {
                                    targetX = player.posX;
                                    targetY = player.posY;
                                }
                                spawnEffect(targetX, targetY, (byte) 10);
                                spawnEffect(targetX, targetY, (byte) 2);
                                flashScreen(16777215);
                                startShake(500);
                                playSoundEffect((byte) 12);
                                // The blast applies only when the player is within 9216 world
                                // units of the target, which at 1024 units per tile is nine tiles.
                                if (9216 >= distance(player.posX, player.posY, targetX, targetY)) {
                                    applyBlast(1000);
                                }
                                break;
                            }
                            case 1: {
                                UnitType type = unitTypes[4];
                                // Only the last matching Blocker in the list gets state -2,
                                // because the loop breaks after the first hit from the end.
                                for (int index = activeUnits.size() - 1; index >= 0; index--) {
                                    Blocker unit = (Blocker) activeUnits.elementAt(index);
                                    if (unit.type == type) {
                                        unit.setState((byte) -2);
                                        break;
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    case 7:
                        switch (action) {
                            case 0:
                                // The first Blocker of unitTypes[3] becomes the player's vehicle
                                // and the shop is turned on; if none exists, nothing changes.
                                for (int index = 0; index < activeUnits.size(); index++) {
                                    if (((Blocker) activeUnits.elementAt(index)).type == unitTypes[3]) {
                                        player.vehicle = (Blocker) activeUnits.elementAt(index);
                                        setShopActive(true);
                                        break;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 11:
                        switch (action) {
                            case 0: {
                                // The burst centre is the camera position plus its offset, and
                                // twelve effects scatter up to 8000 units horizontally and 10000
                                // vertically around it.
                                int centerX = cameraX + cameraOffsetX;
                                int centerY = cameraY + cameraOffsetY;
                                for (int count = 0; count < 12; count++) {
                                    spawnEffect(centerX + MathUtil.random(-8000, 8000), centerY + MathUtil.random(-10000, 10000), (byte) 10);
                                }
                                spawnEffect(centerX, centerY, (byte) 8);
                                flashScreen(16777215);
                                startShake(1500);
                                playSoundEffect((byte) 12);
                                break;
                            }
                            case 1:
                                applyBlast(1000);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 12:
                        switch (action) {
                            case 0:
                                for (int index = 0; index < actors.size(); index++) {
                                    if (((EnemyUnit) actors.elementAt(index)).kind.type == 5) {
                                        ((EnemyUnit) actors.elementAt(index)).setState((byte) 11);
                                    }
                                }
                                break;
                            case 1: {
                                // Starts the pan back: panX/panY jump to the stored target offset,
                                // and cameraMode 4 moves at a fixed speed of 4000 with hold -1 and
                                // follow-up 18.
                                panX = panTargetX;
                                panY = panTargetY;
                                cameraMode = 4;
                                panSpeed = 4000;
                                panHold = -1;
                                panFollowUp = 18;
                                int index = 0;
                                Tile marker;
                                // Uses the same marker search as level 4, including the fallback
                                // to the player's position.
                                do {
                                    marker = GameMap.objects.find(6, index);
                                    index++;
                                } while (marker != null && marker.params[0] != 1);
                                int targetX;
                                int targetY;
                                if (marker != null) {
                                    targetX = (marker.tileX << 10) + 512;
                                    targetY = (marker.tileY << 10) + 512;
                                } else {
                                    targetX = player.posX;
                                    targetY = player.posY;
                                }
                                spawnEffect(targetX, targetY, (byte) 10);
                                spawnEffect(targetX + MathUtil.random(-3000, 3000), targetY + MathUtil.random(-3000, 3000), (byte) 10);
                                spawnEffect(targetX + MathUtil.random(-3000, 3000), targetY + MathUtil.random(-3000, 3000), (byte) 10);
                                spawnEffect(targetX + MathUtil.random(-3000, 3000), targetY + MathUtil.random(-3000, 3000), (byte) 10);
                                spawnEffect(targetX + MathUtil.random(-3000, 3000), targetY + MathUtil.random(-3000, 3000), (byte) 10);
                                spawnEffect(targetX, targetY, (byte) 9);
                                flashScreen(16777215);
                                startShake(1000);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    case 13:
                        switch (action) {
                            case 0:
                                // Speed is zeroed first; a player in state 6 goes to state 8 and
                                // any other state goes to 9, and stateChanged is then raised.
                                player.speed = 0;
                                if (player.getState() == 6) {
                                    player.setState((byte) 8);
                                } else {
                                    player.setState((byte) 9);
                                }
                                player.stateChanged = true;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 14:
                        switch (action) {
                            case 0:
                                // menuSource must be set before openMenu(18) so the menu knows it
                                // was opened from this command.
                                menuSource = 1;
                                openMenu((byte) 18);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 17:
                        switch (action) {
                            case 0:
                                // Level 17 advances scriptStep once for each of actions 0, 1 and
                                // 3; action 2 falls to default and does nothing.
                                escort.setMode((byte) 3);
                                escort.setState((byte) 5);
                                scriptStep++;
                                break;
                            case 1:
                                player.vehicle = scriptedUnit;
                                player.vehicle.boarded = true;
                                scriptStep++;
                                setPhase((byte) 3);
                                panX = 0;
                                // Re-anchors the camera on the vehicle while leaving cameraX +
                                // cameraOffsetX equal to the old cameraX: cameraX 5000 with the
                                // vehicle at 4000 gives an offset of 1000 and a new cameraX of
                                // 4000.
                                cameraOffsetX = cameraX - player.vehicle.posX;
                                cameraX = player.vehicle.posX;
                                panY = 0;
                                cameraOffsetY = cameraY - player.vehicle.posY;
                                cameraY = player.vehicle.posY;
                                break;
                            case 3:
                                // Same re-anchoring as action 1, but onto the player's position.
                                panX = 0;
                                cameraOffsetX = cameraX - player.posX;
                                cameraX = player.posX;
                                panY = 0;
                                cameraOffsetY = cameraY - player.posY;
                                cameraY = player.posY;
                                scriptStep++;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                refreshActiveZone();
                return;
            }
            case 11: {
                // The pulse takes its id, span, flag, type and size from params[8] through
                // params[12].
                short pulseId = tile.params[8];
                short pulseSpan = tile.params[9];
                boolean pulseFlag = tile.params[10] == 1;
                byte pulseType = (byte) tile.params[11];
                byte pulseSize = (byte) tile.params[12];
                // The span is shifted left by 10 to turn tiles into world units, so a span of 3
                // becomes 3072.
                effects2.addElement(new Pulse(pulseId, pulseSpan << 10, pulseFlag, pulseType, pulseSize));
                refreshActiveZone();
                return;
            }
            case 12: {
                // Sets up a camera pan toward the kind-6 marker whose params[0] equals params[8],
                // moving at speed params[10]; the zone is not refreshed here.
                short markerId = tile.params[8];
                short speed = tile.params[10];
                byte hold = (byte) tile.params[5];
                byte followUp = (byte) tile.params[6];
                panHold = hold;
                panFollowUp = followUp;
                int index = 0;
                Tile marker;
                do {
                    marker = GameMap.objects.find(6, index);
                    index++;
                } while (marker != null && marker.params[0] != markerId);
                int targetX;
                int targetY;
                if (marker != null) {
                    targetX = (marker.tileX << 10) + 512;
                    targetY = (marker.tileY << 10) + 512;
                } else {
                    targetX = player.posX;
                    targetY = player.posY;
                }
                panSpeed = speed;
                // Stored relative to the player, as the field comment above describes, so the
                // target position is computed before the phase change.
                panTargetX = targetX - player.posX;
                panTargetY = targetY - player.posY;
                setPhase((byte) 4);
                return;
            }
            case 13:
                player.setState((byte) 1);
                refreshActiveZone();
                startFade((byte) 8, true);
                return;
            case 14: {
                byte item = (byte) tile.params[8];
                // Passes when the inventory count for item params[8] reaches params[9]: with 2
                // held and 3 required, the zone update runs instead.
                if (Player.inventory[item] >= tile.params[9]) {
                    refreshActiveZone();
                    return;
                }
                updateCurrentZone((byte) tile.params[10], (byte) tile.params[11]);
                return;
            }
            case 15:
                player.addItem(tile.params[8], tile.params[9]);
                refreshActiveZone();
                return;
            case 16:
                Player.setItem(tile.params[8], tile.params[9]);
                refreshActiveZone();
                return;
            case 17:
                // Same pattern as kind 14, with the test made on a player stat rather than an
                // inventory count.
                if (player.getStat((byte) tile.params[8]) >= tile.params[9]) {
                    refreshActiveZone();
                    return;
                }
                updateCurrentZone((byte) tile.params[10], (byte) tile.params[11]);
                return;
            case 18:
                player.setStat((byte) tile.params[8], tile.params[9]);
                refreshActiveZone();
                return;
            case 19:
                player.addStat((byte) tile.params[8], tile.params[9]);
                refreshActiveZone();
                return;
            case 20:
                // Passes when rank is at most params[8], which is the reverse of the at-least
                // tests in kinds 14 and 17.
                if (rank <= tile.params[8]) {
                    refreshActiveZone();
                    return;
                }
                updateCurrentZone((byte) tile.params[9], (byte) tile.params[10]);
                return;
            case 21:
                // The sum is cast to byte, so it wraps past 127: rank 120 plus 10 gives -126.
                setRank((byte) (rank + tile.params[8]));
                refreshActiveZone();
                return;
            case 22:
                setRank((byte) tile.params[8]);
                refreshActiveZone();
                return;
            case 23: {
                short typeId = tile.params[8];
                Tile spawn;
                // Creates a Blocker for every kind-4 map object whose params[0] equals params[8]
                // and whose params[3] is 2, centred on its tile.
                for (int index = 0; (spawn = GameMap.objects.find(4, index)) != null; index++) {
                    if (spawn.params[0] == typeId && spawn.params[3] == 2) {
                        Blocker blocker = new Blocker();
                        blocker.init(unitTypes[spawn.params[0]], (spawn.tileX << 10) + 512, (spawn.tileY << 10) + 512, spawn.params[1], (byte) 0);
                        activeUnits.addElement(blocker);
                        // cellX and cellY are read only after updateCell has run, so the call has
                        // to come before the bucket lookup.
                        blocker.updateCell();
                        cellBuckets[blocker.cellX][blocker.cellY].addElement(blocker);
                    }
                }
                refreshActiveZone();
                return;
            }
            case 24:
                refreshActiveZone();
                return;
            case 25: {
                // clearSelection runs before the vehicle is taken down; without a vehicle, only
                // the zone refresh happens.
                Blocker vehicle = player.vehicle;
                clearSelection();
                if (vehicle != null) {
                    vehicle.setState((byte) -2);
                    if (vehicle.rearMarker != null && vehicle.frontMarker != null) {
                        // Both marker objects are removed only when both are set; walking backward
                        // lets removeElementAt run without skipping the next element.
                        for (int index = entities2.size() - 1; index >= 0; index--) {
                            if (vehicle.frontMarker == entities2.elementAt(index)) {
                                entities2.removeElementAt(index);
                            } else if (vehicle.rearMarker == entities2.elementAt(index)) {
                                entities2.removeElementAt(index);
                            }
                        }
                    }
                }
                refreshActiveZone();
                return;
            }
            case 26:
                // Reads player.vehicle without a null test, so this command expects a vehicle to
                // be assigned.
                if (player.vehicle.health >= tile.params[9]) {
                    refreshActiveZone();
                    return;
                }
                updateCurrentZone((byte) tile.params[10], (byte) tile.params[11]);
                return;
            case 27: {
                short pulseId = tile.params[8];
                // Removes every pulse with the given id, walking backward so each removal leaves
                // the remaining indices valid.
                for (int index = effects2.size() - 1; index >= 0; index--) {
                    if (((Pulse) effects2.elementAt(index)).id == pulseId) {
                        effects2.removeElementAt(index);
                    }
                }
                refreshActiveZone();
                return;
            }
            case 28:
                playSoundEffect((byte) tile.params[8]);
                refreshActiveZone();
                return;
            case 29: {
                // Enters state 5 with the area rect taken from params[8] through params[11]; the
                // zone is not refreshed.
                short left = tile.params[8];
                short top = tile.params[9];
                short width = tile.params[10];
                short height = tile.params[11];
                setState((byte) 5);
                animState = 0;
                // The player's current slot is saved in savedState before slot 4 is forced, and
                // slot 4's first config entry is set to 5.
                savedState = player.slot;
                player.slot = 4;
                player.slotConfig[player.slot][0] = 5;
                cutsceneFrame = 0;
                cityHeight = 0;
                cutsceneIndex = 0;
                areaX = left;
                areaY = top;
                areaWidth = width;
                areaHeight = height;
                // centre of the area in fixed-point world coordinates
                anchorX = (areaX + (areaWidth >> 1) << 10) + 512;
                // Addition binds tighter than the shift: areaX 10 with width 6 gives (10+3)<<10
                // plus 512, which is 13824.
                anchorY = (areaY + (areaHeight >> 1) << 10) + 512;
                setPhase((byte) 2);
                return;
            }
            default:
                return;
        }
    }

    /**
     * Mode 0 uses the level's name (entry currentLevel) and entry 18+currentLevel; mode 1 uses
     * entries 72 and 73. Any other mode returns with loadMode unchanged.
     */
    private void layoutTitle(byte mode) {
        switch (mode) {
            case 0: {
                loadMode = mode;
                bonusTimer = 0;
                bonusActive = true;
                // Copies the text, upper-casing only the ASCII letters a to z by subtracting 32;
                // every other character is kept as it is.
                char[] title = new char[uiText.getText(0 + currentLevel).length];
                for (int index = title.length - 1; index >= 0; index--) {
                    title[index] = uiText.getText(0 + currentLevel)[index];
                    if (title[index] >= 'a' && title[index] <= 'z') {
                        title[index] -= 32;
                    }
                }
                // The title starts fully off-screen to the left, at minus its own width.
                bonusX = -uiText.getWidth(title);
                // bonusMaxX is 120 minus half the width, which centres the title in 240: a width
                // of 80 gives bonusX -80 and bonusMaxX 80.
                bonusMaxX = 120 + (bonusX >> 1);
                char[] subtitle = new char[uiText.getText(18 + currentLevel).length];
                for (int index = subtitle.length - 1; index >= 0; index--) {
                    subtitle[index] = uiText.getText(18 + currentLevel)[index];
                    if (subtitle[index] >= 'a' && subtitle[index] <= 'z') {
                        subtitle[index] -= 32;
                    }
                }
                titleY = 240;
                // Subtraction binds tighter than the shift, so this is (240 - width) / 2: a
                // subtitle 100 wide gives 70.
                bonusMinY = 240 - uiText.getWidth(subtitle) >> 1;
                return;
            }
            case 1: {
                loadMode = mode;
                bonusTimer = 0;
                bonusActive = true;
                char[] title = new char[uiText.getText(72).length];
                for (int index = title.length - 1; index >= 0; index--) {
                    title[index] = uiText.getText(72)[index];
                    if (title[index] >= 'a' && title[index] <= 'z') {
                        title[index] -= 32;
                    }
                }
                bonusX = -uiText.getWidth(title);
                // Computes the same centred stop position as mode 0, but from the width directly.
                bonusMaxX = 120 - (uiText.getWidth(title) >> 1);
                char[] subtitle = new char[uiText.getText(73).length];
                for (int index = subtitle.length - 1; index >= 0; index--) {
                    subtitle[index] = uiText.getText(73)[index];
                    if (subtitle[index] >= 'a' && subtitle[index] <= 'z') {
                        subtitle[index] -= 32;
                    }
                }
                titleY = 240;
                bonusMinY = 240 - uiText.getWidth(subtitle) >> 1;
                return;
            }
            default:
                return;
        }
    }

    /**
     * Draws 'x' followed by the count held in inventory slot 3 and then the icon frame; nameBuffer
     * is reused, so it holds no value between calls.
     */
    private void drawScore(Graphics graphics) {
        int count = Player.inventory[3];
        int length = 0;
        nameBuffer[length++] = 'x';
        if (count > 0) {
            // Counts above 9999 are clamped so that at most four digits are written.
            if (count > 9999) {
                count = 9999;
            }
            boolean leading = true;
            // Takes digits from the thousands place down: 305 gives 0 (skipped as a leading zero),
            // 3, 0 (kept because a digit has already appeared) and 5, producing "x305".
            for (int divisor = 1000; divisor > 0; divisor /= 10) {
                int digit = count / divisor;
                count -= digit * divisor;
                // skip leading zeros
                if (!(digit == 0 && leading)) {
                    nameBuffer[length++] = (char) (digit + '0');
                    leading = false;
                }
            }
        } else {
            // A count of zero or a negative count is shown as "x0".
            nameBuffer[length++] = '0';
        }
        // Only the first length characters are drawn, so leftover characters from earlier calls
        // never show.
        uiText.drawChars(graphics, nameBuffer, length, Assets.counterX, 12, 6);
        icons.drawFrame(graphics, 19, 0, Assets.iconX, 12, 0);
    }

    /**
     * Resets stateTime and saves the old state in previousState before assigning the new one, then
     * runs setup for the new state.
     */
    private void setState(byte newState) {
        stateTime = 0L;
        previousState = state;
        state = newState;
        // State 0 clears idleTimer, state 1 enters phase 0, state 2 enters phase 1 and zeroes the
        // pan, and state 12 lays out the title in mode 1; other states need no setup.
        switch (newState) {
            case 0:
                idleTimer = 0;
                return;
            case 1:
                setPhase((byte) 0);
                break;
            case 2:
                setPhase((byte) 1);
                panX = 0;
                panY = 0;
                return;
            case 12:
                layoutTitle((byte) 1);
                return;
            default:
                break;
        }
    }
}
