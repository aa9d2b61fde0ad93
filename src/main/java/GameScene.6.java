/*
 * Builds a level's runtime data from bundled .sse resource streams and from object layers of
 * GameMap.objects, and drives dialogue when the player comes near. Each loader skips a fixed
 * header, then reads big-endian shorts, narrowing many of them to bytes. loadEnemies must run
 * before loadStructures: createNpcs only creates the Enemy types that layer-0 objects reference,
 * and each Structure takes its type from that array. buildingCells is scanned by triggerNearby,
 * which can call startConversation. startConversation resets the shared static dialogue state and
 * builds a fresh text box for the chosen script in animations2.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.midlet.MIDlet;

public final class GameScene {
	// shared
	private static MIDlet midlet;
	private static Player player;

	// dialogue
	private TextSheet conversationFile;
	/**
	 * Text box for the current conversation, replaced by a new Quota on every startConversation
	 * call.
	 */
	private static Quota activeShop;

	// state machine
	private static byte scene;
	/**
	 * startConversation sets this to 0 and offsetY to -1024.
	 */
	private static int offsetX;
	private static int offsetY;
	private static int menuDelay;

	// camera
	private int cameraX;
	private int cameraX2;
	private boolean dirty;
	private int cameraY2;
	private int scrollX;
	private int scrollY;

	// conversation sequencer
	private Conversation[] animations2;
	private static byte conversationStep;
	/**
	 * State passed to startConversation and kept here for the end of the conversation.
	 */
	private static byte exitState;
	private static int dialogueNpcId;
	/**
	 * A negative value means no chaser; otherwise createNpcs always creates an Enemy at this
	 * index.
	 */
	private static byte chaserTypeIndex;
	/**
	 * triggerNearby opens the encounter conversation only while this is zero.
	 */
	private static int pendingDialogue;
	private int encounterConversation;

	// level data
	private byte[] paletteIndices;
	private Trap[] doors;

	// screen flash
	private static int flashTimer;
	private static int flashDuration;

	// enemies and grid
	private Enemy[] npcs;
	/**
	 * Every Structure created from a layer-0 map object by loadStructures.
	 */
	private Vector debris; // Vector of structures
	private static byte currentLevel;
	private static int chaseTimeLimit;
	private static int chaseTotalScore;
	/**
	 * Indexed [cellX][cellY]; triggerNearby expects a non-null Vector in every cell the player's
	 * bounds cover.
	 */
	private Vector[][] buildingCells; // structures per cell

	/**
	 * Resets camera offsets and Conversation statics, puts the player in mode 0 and the scene in
	 * state 3, then lays out a word-wrapped text box. The box height takes the soft-label height
	 * out of 55 and then subtracts 2 more, so a label height of 12 gives 41.
	 */
	private void startConversation(int plotId, byte postState) {
        offsetX = 0;
        offsetY = -1024;
        activeShop = null;
        player.setMode((byte) 0);
        dialogueNpcId = plotId;
        setState((byte) 3);
        conversationStep = 0;
        exitState = postState;
        Conversation.frame = 0;
        Conversation.boxTop = Assets.dialogTop;
        Conversation.boxHeight = 46;
        Conversation.lineIndex = 0;
        Conversation.textSpeed = 2;
        activeShop = new Quota();
        activeShop.setTextSheet(conversationFile);
        activeShop.setX(10);
        activeShop.setY(Conversation.boxTop + 6);
        activeShop.setWidth(210);
        activeShop.setHeight(55 - GameController.softLabels.getHeight(2, 0) - 2);
        activeShop.setLineSpacing(4);
        activeShop.setWordWrap(true);
        activeShop.setTextOrigin(10, 49 - GameController.softLabels.getHeight(2, 0));
        activeShop.setStyle(2, 1, 1, 16777215, 0);
        // A script with no lines leaves the box without text, but layout still runs.
        if (Conversation.lineIndex < animations2[dialogueNpcId].textIds.length) {
            activeShop.setText(conversationFile.getString(animations2[dialogueNpcId].textIds[Conversation.lineIndex]));
        }
        activeShop.layout();
    }

    private void loadConversations() {
        // Load conversation scripts via resource stream
        DataInputStream resourceAsStream = null;
        try {
            // The file name joins "Conversation", Conversation.fileNumber padded by padNumber with
            // width 2, and ".sse".
            resourceAsStream = new DataInputStream(midlet.getClass().getResourceAsStream("Conversation" + ResourceChecker.padNumber(Conversation.fileNumber, 2) + ".sse"));
            // Read file header
            resourceAsStream.readChar();
            resourceAsStream.readChar();
            resourceAsStream.readChar();

            // Read section
            resourceAsStream.readByte();
            resourceAsStream.readByte();
            resourceAsStream.readByte();

            // Read count
            short dataLen = resourceAsStream.readShort();

            // Allocate arrays
            animations2 = new Conversation[dataLen];

            for (int i = 0; i < dataLen; i++) {
                // The first short of each script record is discarded; the second one holds the
                // line count.
                short i2 = resourceAsStream.readShort();
                i2 = resourceAsStream.readShort();  // line count

                animations2[i] = new Conversation();
                animations2[i].textIds = new byte[i2];
                animations2[i].speakers = new byte[i2];
                animations2[i].speakerOnRight = new boolean[i2];

                // Each line is three shorts: text id, speaker, and a side flag where any nonzero
                // value means right. Text id and speaker are narrowed to byte, so values above 127
                // wrap to negative.
                for (int j = 0; j < i2; j++) {
                    animations2[i].textIds[j] = (byte) resourceAsStream.readShort();
                    animations2[i].speakers[j] = (byte) resourceAsStream.readShort();
                    if (resourceAsStream.readShort() == 0) {
                        animations2[i].speakerOnRight[j] = false;
                    } else {
                        animations2[i].speakerOnRight[j] = true;
                    }
                }
            }

            resourceAsStream.close();
        } catch (Exception ex) {
            try {
                if (resourceAsStream != null) {
                    resourceAsStream.close();
                }
            } catch (IOException ex2) {
            }
        }
    }

    private void loadDummies() {
        // Load the current level's dummy data from Dummies.sse
        DataInputStream resourceAsStream = null;
        try {
            resourceAsStream = new DataInputStream(midlet.getClass().getResourceAsStream("Dummies.sse"));
            // Read file header
            resourceAsStream.readChar();
            resourceAsStream.readChar();
            resourceAsStream.readChar();
            resourceAsStream.readByte();
            resourceAsStream.readByte();
            resourceAsStream.readByte();
            // The body is a run of per-level tables, and each one begins with two shorts that give
            // its dimensions.
            short levelCount = resourceAsStream.readShort();
            for (int i = 0; i < levelCount; i++) {
                if (i != currentLevel) {
                    // skip the other levels' tables
                    short i2 = resourceAsStream.readShort();
                    int i3 = resourceAsStream.readShort();
                    // A table of i2 by i3 shorts takes (i2 * i3) * 2 bytes, because * binds
                    // tighter than <<. For example, 10 by 3 skips 60 bytes.
                    resourceAsStream.skipBytes(i2 * i3 << 1);
                } else {
                    // Only the first dimension sets how many entries are read; the second is read
                    // and ignored.
                    short count = resourceAsStream.readShort();
                    resourceAsStream.readShort();
                    paletteIndices = new byte[count];
                    for (int j = 0; j < count; j++) {
                        paletteIndices[j] = (byte) resourceAsStream.readShort();
                    }
                    // Stops at the current level. If currentLevel is not below levelCount,
                    // paletteIndices keeps its earlier value.
                    break;
                }
            }
            resourceAsStream.close();
        } catch (Exception ex) {
            try {
                if (resourceAsStream != null) {
                    resourceAsStream.close();
                }
            } catch (IOException ex2) {
            }
        }
    }

    private void buildDoors() {
        int cellCount = 0;
        // The post-increment also runs on the probe that returns null, so cellCount ends one past
        // the object count. Three objects probe indices 0 to 3, leaving 4 and an array of 3.
        while (GameMap.objects.get(1, cellCount++) != null) {}
        doors = new Trap[cellCount - 1];
        // Any int XORed with itself is 0, so the fill starts at index 0.
        int i = cellCount ^ cellCount;
        while (true) {
            Tile tile = GameMap.objects.get(1, i);
            if (tile == null) {
                break;
            }
            doors[i] = new Trap();
            doors[i].state = 2;
            // Converts a cell to 10-bit fixed point and centers it in the cell, so cell 5 becomes
            // 5 * 1024 + 512 = 5632.
            doors[i].posX = (tile.cellX << 10) + 512;
            doors[i].posY = (tile.cellY << 10) + 512;
            doors[i].index = (byte) tile.params[0];
            doors[i].locked = tile.params[1] != 0;
            i++;
        }
    }

    /**
     * The timer always restarts at 100; the duration is stored apart from it.
     */
    private static void startFlash(int duration) {
        flashDuration = duration;
        flashTimer = 100;
    }

    /**
     * Creates only the enemy types that layer-0 objects name in params[0], plus the chaser. Types
     * nobody uses stay null, and loadEnemies skips their records. Each params[0] must be below
     * count.
     */
    private static Enemy[] createNpcs(int count) {
        Enemy[] npcs = new Enemy[count];
        // Clear to allow sparse assignment
        int i = 0;
        while (i < count) {
            npcs[i] = null;
            i++;
        }
        int i2 = 0;
        while (true) {
            // Find which indices are used
            Tile tile = GameMap.objects.get(0, i2++);
            if (tile == null) {
                break;
            }
            if (npcs[tile.params[0]] == null) {
                npcs[tile.params[0]] = new Enemy();
            }
        }
        // Add chaser if present
        if (chaserTypeIndex >= 0) {
            npcs[chaserTypeIndex] = new Enemy();
        }
        return npcs;
    }

    private void loadEnemies() {
        // Load enemy type data from Enemies.sse
        DataInputStream resourceAsStream = null;
        try {
            resourceAsStream = new DataInputStream(midlet.getClass().getResourceAsStream("Enemies.sse"));
            // Read file header
            resourceAsStream.readChar();
            resourceAsStream.readChar();
            resourceAsStream.readChar();
            resourceAsStream.readByte();
            resourceAsStream.readByte();
            resourceAsStream.readByte();
            resourceAsStream.readShort();
            // Size of one record in shorts, used to skip the records of unused types.
            short recordSize = resourceAsStream.readShort();  // shorts per record
            short typeCount = resourceAsStream.readShort();
            npcs = createNpcs(typeCount);
            for (int i = 0; i < typeCount; i++) {
                // A used type reads 23 shorts, so later records stay aligned only when recordSize
                // is 23.
                if (npcs[i] != null) {
                    npcs[i].id = (byte) i;
                    npcs[i].kind = (byte) resourceAsStream.readShort();
                    npcs[i].spriteId = (byte) resourceAsStream.readShort();
                    npcs[i].width = (byte) resourceAsStream.readShort();
                    npcs[i].height = (byte) resourceAsStream.readShort();
                    npcs[i].maxSpeed = resourceAsStream.readShort();
                    npcs[i].acceleration = resourceAsStream.readShort();
                    npcs[i].braking = resourceAsStream.readShort();
                    npcs[i].turnRate = resourceAsStream.readShort();
                    npcs[i].behavior = (byte) resourceAsStream.readShort();
                    npcs[i].minDelay = resourceAsStream.readShort();
                    npcs[i].maxDelay = resourceAsStream.readShort();
                    // ranges are stored squared
                    npcs[i].viewRangeSq = resourceAsStream.readShort();
                    npcs[i].viewRangeSq *= npcs[i].viewRangeSq;
                    npcs[i].viewRangeSq >>= 10;
                    npcs[i].attackRangeSq = resourceAsStream.readShort();
                    npcs[i].attackRangeSq *= npcs[i].attackRangeSq;
                    npcs[i].attackRangeSq >>= 10;
                    npcs[i].chaseRangeSq = resourceAsStream.readShort();
                    npcs[i].chaseRangeSq *= npcs[i].chaseRangeSq;
                    npcs[i].chaseRangeSq >>= 10;
                    npcs[i].triggerRangeSq = resourceAsStream.readShort();
                    npcs[i].triggerRangeSq *= npcs[i].triggerRangeSq;
                    npcs[i].triggerRangeSq >>= 10;
                    npcs[i].hitPoints = resourceAsStream.readShort();
                    npcs[i].damage = resourceAsStream.readShort();
                    npcs[i].reward = resourceAsStream.readShort();
                    // GameMap.speedScale acts as a factor with 1024 meaning 1.0. A scale of 512
                    // turns a stored 200 into 100.
                    npcs[i].speed = (short) ((resourceAsStream.readShort() * GameMap.speedScale) >> 10);
                    npcs[i].cooldown = resourceAsStream.readShort();
                    npcs[i].soundId = (byte) resourceAsStream.readShort();
                    npcs[i].effectId = (byte) resourceAsStream.readShort();
                    npcs[i].flags = (byte) resourceAsStream.readShort();
                } else {
                    resourceAsStream.skipBytes(recordSize << 1);
                }
            }
            resourceAsStream.close();
        } catch (Exception ex) {
            try {
                if (resourceAsStream != null) {
                    resourceAsStream.close();
                }
            } catch (IOException ex2) {
            }
        }
    }

    /**
     * Needs npcs from loadEnemies: each layer-0 object's params[0] selects its Enemy type, and
     * createNpcs made sure that entry exists.
     */
    private void loadStructures() {
        int i = 0;
        for (Tile tile; (tile = GameMap.objects.get(0, i)) != null; i++) {
            Structure structure = new Structure();
            structure.reset();
            structure.type = npcs[tile.params[0]];
            structure.hitPoints = structure.type.hitPoints;
            structure.posX = structure.startX = (tile.cellX << 10) + 512;
            structure.posY = structure.startY = (tile.cellY << 10) + 512;
            structure.cellX = tile.cellX;
            structure.cellY = tile.cellY;
            // params[1] to params[6] give the initial state, the trigger flags, the move mode and
            // the target cell.
            structure.state = (byte) tile.params[1];
            structure.triggerable = tile.params[2] != 0;
            structure.isTrigger = tile.params[3] != 0;
            structure.targetCellX = tile.params[5];
            structure.targetCellY = tile.params[6];
            structure.targetX = (structure.targetCellX << 10) + 512;
            structure.targetY = (structure.targetCellY << 10) + 512;
            // Runs after the target has been set, so the route uses this object's target.
            structure.updateRoute();
            // Mode 2 takes its heading from a marker object on the same cell
            if (tile.params[4] == 2) {
                Tile marker = GameMap.objects.getAt(tile.cellX, tile.cellY, 3);
                if (marker != null) {
                    structure.heading = Angles.fromDirection((byte) marker.params[0], (byte) 0);
                }
            }
            structure.moveMode = (byte) tile.params[4];
            structure.setMoveMode(structure.moveMode);
            debris.addElement(structure);
        }
    }

    /**
     * Counts the structures in debris whose type is this exact Enemy instance, compared by
     * reference. Returns 0 when debris is empty.
     */
    private int countEnemyRefs(Enemy enemy) {
        int i = 0;
        int i2 = debris.size() - 1;
        while (i2 >= 0) {
            if (((Structure) debris.elementAt(i2)).type == enemy) {
                i++;
            }
            i2--;
        }
        return i;
    }

    private void triggerNearby() {
        // Visits each cell in the player's inclusive min/max cell bounds.
        for (int cellY = player.minCellY; cellY <= player.maxCellY; cellY++) {
            for (int cellX = player.minCellX; cellX <= player.maxCellX; cellX++) {
                int size = buildingCells[cellX][cellY].size();
                size--;
                // Walks each cell's Vector from the end toward index 0.
                for (; size >= 0; size--) {
                    Structure structure = (Structure) buildingCells[cellX][cellY].elementAt(size);
                    // Fires only for structures that are triggerable, not yet in state 1, and
                    // within the squared trigger range of their type.
                    if (distanceSquared(player.posX, player.posY, structure.posX, structure.posY) <= structure.type.triggerRangeSq &&
                        structure.triggerable &&
                        structure.state != 1) {
                        // Setting state 1 stops this structure from firing again on later scans
                        // until something else changes its state.
                        structure.state = 1;
                        // Only structures whose type has kind 1 open the encounter conversation,
                        // with state 1 passed on for when it ends.
                        if (pendingDialogue == 0 && structure.type.kind == 1) {
                            startConversation(encounterConversation, (byte) 1);
                        }
                    }
                }
            }
        }
    }

}
