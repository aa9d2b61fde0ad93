/*
 * Runs the crime level, conversation cutscenes, dummy props, end-of-game phases and enemy loading
 * for a level. Settings loaders read .sse resources that begin with a 9-byte header. Spawn methods
 * then walk Map.layerTriggersSpawn and build objects from the loaded settings. enemiesSettingsLoad
 * needs crimeEnemyId and the spawn triggers in place, because it loads only the types those
 * triggers use, and enemiesSpawn needs enemiesInit and the loaded enemyTypes first. A conversation
 * runs conversationSettingsLoad, then conversationInit, then conversationUpdate and
 * conversationPaint every frame, sharing the static Conversation counters.
 */
package Game;

import DorriZo.Application;

import TorbeRix.Anim;
import TorbeRix.C;
import TorbeRix.Txt;
import ZenvoRa.Trigger;
import TALTEDEX.TextBox;
import WelbeLia.Util;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Mixes static and instance fields; the static ones, such as the crime and conversation state, are
 * shared by every Mafia object.
 */
public final class Mafia implements Game_2 {

	/**
	 * Used here only to open bundled resources through getClass().getResourceAsStream.
	 */
	private static MIDlet midlet;

	private static Player2 player;

	/**
	 * Its frames are indexed by the portraitId entries of a conversation.
	 */
	private static Anim portraitsAnimation;
	
	public Txt txt;
	
	/**
	 * Source of conversation texts; each textId of a Conversation is looked up here.
	 */
	private Txt txtConversationsAndQuests;
	
	/**
	 * Replaced by conversationInit for each conversation; conversationPaint skips it while it is
	 * null.
	 */
	public static TextBox	textBox;

	/**
	 * Fixed point with 10 fractional bits; conversationInit sets X to 0 and Y to -1024, one whole
	 * unit up.
	 */
	private static int cameraOffsetDestXf;
	private static int cameraOffsetDestYf;

	/**
	 * Filled by conversationSettingsLoad and indexed by conversationIndex.
	 */
	private Conversation[] conversation;

	private static byte		conversationState;
	/**
	 * In-game state restored through inGameSetState once the closing animation ends.
	 */
	private static byte		conversationBackInGameState;
	private static int		conversationIndex;
    private static boolean crimeLevelIsEnabled;
    private static byte crimeEnemyId;

	/**
	 * Fixed point with 10 fractional bits, capped at 4096, so crimeLevelInt = crimeLevelF >> 10
	 * stays in 0..4.
	 */
	private static int crimeLevelF;
	private static int crimeLevelInt;
	/**
	 * Countdown to the next one-level drop; every increase resets it to crimeLevelTime.
	 */
	private static int crimeLevelTimeLeft;
	/**
	 * Skips one decay tick; crimeLevelUpdate clears it every frame, so it must be set again each
	 * frame to keep the level frozen.
	 */
	private boolean	crimeLevelIsBlocked;
	/**
	 * Blink time in ms; the frame counter is this divided by 100 and blinking stops at 2000 ms,
	 * about 20 frames.
	 */
	private static int crimeLevelIndicatorBlinkingTime;
	private static int crimeLevelIndicatorFrameCounter;
	private static boolean crimeLevelIndicatorIsBlinking;
	private int		crimeLevelTime;
	/**
	 * Cops spawned at citizen triggers when the level reaches 2; the radius count and radius below
	 * are used at level 4.
	 */
	private byte	crimeLevelIncomingCopsAtTriggersNumber;
	private byte	crimeLevelIncomingCopsOnRadiusNumber;
	private int		crimeLevelIncomingCopsArivvalRadius;
	
	/**
	 * One sprite id per dummy of the current level, filled by dummiesSettingsLoad.
	 */
	private byte[] dummiesSpriteID;
	private Dummy[]	dummies;

	private static int	effectFlashTimeMs;
	private static int	effectFlashColor;

	private static int	endGameState;			// match ending


	/**
	 * Indexed by type id; entries stay null for types no spawn trigger uses unless one is
	 * crimeEnemyId.
	 */
	private EnemyType[] enemyTypes;
	private Vector enemies;
	
    private static byte levelCurrent;
    
	/**
	 * Passed to inGamePaint while the end-game transition plays.
	 */
	private byte transitionStateVisible; 	// transition

	/**
	 * Any increase resets the decay timer, but cop spawns and the scenario hook fire only when a
	 * whole level is crossed. Example: 1800 + 400 = 2200, 2200 >> 10 = 2 > 1, so the level becomes
	 * 2 and crimeLevelF is cut to 2048.
	 */
	private void crimeLevelIncrease(int increment, boolean fromScript)
	{
		if (crimeLevelIsEnabled) {
			crimeLevelF += increment;
			if(crimeLevelF > 4096) crimeLevelF = 4096;

			crimeLevelTimeLeft = crimeLevelTime;

			// A jump over a level, such as 1024 + 2048 giving level 3, lands past case 2, so that
			// level's spawn does not happen.
			if (crimeLevelInt < crimeLevelF >> 10) {
				tutorialLaunch((byte) 10);
				player.statisticValueAdd(7, 1);
				// Clearing the low ten bits restarts progress at the base of the new level.
				crimeLevelF &= 0x7ffffc00;
				crimeLevelInt = crimeLevelF >> 10;
				crimeLevelIndicatorFrameCounter = 0;
				crimeLevelIndicatorBlinkingTime = 0;
				crimeLevelIndicatorIsBlinking = true;

				switch (crimeLevelInt) {
					case 2:
					enemiesCopsSpawnOnCitizenTriggers(crimeLevelIncomingCopsAtTriggersNumber);
					break;

					case 4:
					enemiesCopsSpawnByRadius(crimeLevelIncomingCopsOnRadiusNumber, crimeLevelIncomingCopsArivvalRadius);
					break;
				}

				scenarioProcessCrimeLevelIncreased();
			}
		}
	}

	/**
	 * Drops one whole level and discards fractional progress, e.g. crimeLevelF 2500 at level 2
	 * becomes level 1 with crimeLevelF 1024; level 0 stays at 0.
	 */
	private void crimeLevelDecrease()
	{
		if (crimeLevelIsEnabled) {
			if (--crimeLevelInt < 0)
				crimeLevelInt = 0;

			crimeLevelF = (crimeLevelInt << 10);

			scenarioProcessCrimeLevelDecrased();
		}
	}
	
	/**
	 * Called each frame with elapsed ms. Example: with crimeLevelTime 5000 and 50 ms frames, one
	 * level is lost about every 100 unblocked frames.
	 */
	private void crimeLevelUpdate(int timeDelta)
	{
		if (crimeLevelIsEnabled) {
			if (crimeLevelIndicatorIsBlinking) {
				crimeLevelIndicatorBlinkingTime += timeDelta;
				crimeLevelIndicatorFrameCounter = crimeLevelIndicatorBlinkingTime / 100;

				if (crimeLevelIndicatorBlinkingTime >= 2000)
					crimeLevelIndicatorIsBlinking = false;
			}
			// Decay runs only while some crime is pending; at zero the timer is left untouched.
			if (crimeLevelF > 0) {
				if (!crimeLevelIsBlocked) {
					crimeLevelTimeLeft -= timeDelta;
					if (crimeLevelTimeLeft <= 0) {
						crimeLevelTimeLeft = crimeLevelTime;
						crimeLevelDecrease();
					}
				}
				crimeLevelIsBlocked = false;
			}
		}
	}

	/**
	 * Resets every shared Conversation counter to its hidden position, so conversationUpdate
	 * slides the frame, text and portrait in from scratch.
	 */
	private void conversationInit(int conversationIndex, byte backInGameState)
	{
		cameraOffsetDestXf ^= cameraOffsetDestXf; // clears to zero
		cameraOffsetDestYf = -(1 << 10);

		textBox = null;

		player.stateChange((byte) 0);

		Mafia.conversationIndex = conversationIndex;
		inGameSetState((byte) 3);

		conversationState = 0;
		conversationBackInGameState = backInGameState;
		Conversation.mainCounter = 0;
		// Start positions; conversationUpdate moves textCounter toward screen height - 61 and
		// portraitCounter toward 0.
		Conversation.textCounter = Cfg.CONVERSATION_TEXT_COUNTER_MAX;
		Conversation.portraitCounter = 46;

		Conversation.idCurrent = 0;

		Conversation.direcionOfTextAndPortrait = 2;

		// creating text box
		textBox = new TextBox();

		textBox.init(txtConversationsAndQuests);

		textBox.setPositionX(10);
		// The box stays 6 pixels below textCounter; conversationUpdate repeats this every frame.
		textBox.setPositionY(Conversation.textCounter + 6);

		textBox.setWidth(C.getScreenWidth() - 20 - 10);
		textBox.setHeight(55-Application.getSingleton().softs.getFrameHeight(2, 0) - 2);

		textBox.setTextAlignment(Graphics.LEFT);
		// scroll bar
		textBox.setScrollBarVisibility(true);
		textBox.setScrollBarSize(10, 49-Application.softs.getFrameHeight(2, 0));
		textBox.setScrollBarParameters(2, 1, 1, 0xFFFFFF, 0);

		// Guards conversations with no texts; the box is then left without text.
		if (Conversation.idCurrent < conversation[Mafia.conversationIndex].textId.length)
			textBox.setText(txtConversationsAndQuests.getText(conversation[Mafia.conversationIndex].textId[Conversation.idCurrent]));

		textBox.calculateSlideSize();
	}

	/**
	 * Each record is a skipped short and a text count, then three shorts per text: text id,
	 * portrait id, and a side flag where nonzero means true. Ids are cut to byte.
	 */
	private void conversationSettingsLoad()
	{
		DataInputStream dis = null;
		
		try
		{
			// The file name embeds Conversation.fileConversationId formatted by
			// Util.numberToString with 2.
			dis = new DataInputStream(midlet.getClass().getResourceAsStream("Conversation" +
					Util.numberToString(Conversation.fileConversationId, 2) + ".sse"));

			// header
			dis.readChar();
			dis.readChar();
			dis.readChar();
			dis.readByte();
			dis.readByte();
			dis.readByte();

			// conversation count
			short count = dis.readShort();

			conversation = new Conversation[count];

			for (int i = 0; i < count; i++) {
				dis.readShort();
				short textCount = dis.readShort();

				conversation[i] = new Conversation();
				conversation[i].textId = new byte[textCount];
				conversation[i].portraitId = new byte[textCount];
				conversation[i].portraitDirection = new boolean[textCount];

				for (int j = 0; j < textCount; j++) {
					conversation[i].textId[j] = (byte)dis.readShort();
					conversation[i].portraitId[j] = (byte)dis.readShort();
					
					int readed = dis.readShort();
					if(readed == 0) conversation[i].portraitDirection[j] = false;
					else conversation[i].portraitDirection[j] = true;
				}

			}

			dis.close();
		}
		catch (Exception e)
		{
			if (dis != null)
				try { dis.close(); } catch (IOException ioe) { }
		}
	}

	// conversationState: 0 sliding in, 1 showing text, 2 sliding out
	// direcionOfTextAndPortrait: 1 moves text and portrait in, 0 moves them out, 2 moves the frame
	private void conversationUpdate(int timeDelta)
	{
		// Per-frame steps. Example at 50 ms: the frame grows (140*50+512)>>10 = 7 per frame, text
		// moves (300*50+512)>>10 = 15 and the portrait (226*50+512)>>10 = 11.
		if (C.getAction(128))
			pause();
		if (C.getAction(1))
			textBox.scrollUp(51200, timeDelta);
		else if (C.getAction(2))
			textBox.scrollDown(51200, timeDelta);
		// Skips to closing from any state, retracting text and portrait before the frame shrinks.
		if (C.getAction(64))
		{
			conversationState = 2;

			Conversation.direcionOfTextAndPortrait = 0;
			Conversation.textCounter = Cfg.CONVERSATION_TEXT_COUNTER_MAX;
			Conversation.portraitCounter = 46;

			C.keyClear();
		}

		// Starts retracting the current text; state 1 below then advances to the next entry or
		// begins closing.
		if (C.getAction(16) && conversationState == 1)
		{
			if(Conversation.idCurrent<=conversation[conversationIndex].textId.length-1)
			{
				Conversation.direcionOfTextAndPortrait = 0;
				C.keyClear();
			}
		}

		if (conversationState == 0)
		{
			if (Conversation.mainCounter < 60 && Conversation.direcionOfTextAndPortrait == 2)
			{
				Conversation.mainCounter =
					((Conversation.mainCounter + (140 * timeDelta + 512 >> 10)) > 60) ?
							60 :
								(Conversation.mainCounter + (140 * timeDelta + 512 >> 10));
			}
			else if (Conversation.mainCounter == 60 &&
					(Conversation.textCounter != C.getScreenHeight() - 61 ||
					Conversation.portraitCounter != 0))
			{
				Conversation.direcionOfTextAndPortrait = 1;
			}
			else if (Conversation.textCounter == C.getScreenHeight() - 61 && Conversation.portraitCounter == 0)
			{
				conversationState = 1;
			}
		}
		else if (conversationState == 1)
		{
			if (Conversation.direcionOfTextAndPortrait == 0)
			{
				// After the last text, the conversation moves to closing.
				if (Conversation.idCurrent >= conversation[conversationIndex].textId.length - 1)
				{
					conversationState = 2;
					Conversation.direcionOfTextAndPortrait = 0;
				}
				else if ((Conversation.textCounter == Cfg.CONVERSATION_TEXT_COUNTER_MAX &&
						Conversation.portraitCounter == 46) ||
						(conversation[conversationIndex].portraitId[Conversation.idCurrent] ==
							conversation[conversationIndex].portraitId[Conversation.idCurrent + 1] &&
							conversation[conversationIndex].portraitDirection[Conversation.idCurrent] ==
								conversation[conversationIndex].portraitDirection[Conversation.idCurrent + 1]))
				{
					// Reached when the current entry has fully retracted, or at once when the next
					// entry shares its portrait and side, so the text swaps without a slide.
					Conversation.idCurrent++;
					Conversation.direcionOfTextAndPortrait = 1;

					if (Conversation.idCurrent < conversation[conversationIndex].textId.length)
					{
						textBox.setText(txtConversationsAndQuests.getText(conversation[conversationIndex].textId[Conversation.idCurrent]));
						textBox.calculateSlideSize();
					}
				}
			}
		}
		else if (conversationState == 2)
		{
			// Closing order: text and portrait reach their hidden values, direction becomes 2,
			// then the frame shrinks without rounding, e.g. 50 ms removes 6.
			if (Conversation.direcionOfTextAndPortrait == 2 && Conversation.mainCounter > 0)
			{
				Conversation.mainCounter = (((Conversation.mainCounter - ((140 * timeDelta) >> 10)) < 0) ?
						0 :
							Conversation.mainCounter - (140 * timeDelta >> 10));
			}
			else if (Conversation.direcionOfTextAndPortrait == 2 && Conversation.mainCounter == 0)
			{
				// Returns to the saved state and finalizes the hotspot trigger that started the
				// conversation.
				inGameSetState(conversationBackInGameState);
				hotspotTriggerFinalize();
			}
			else if (Conversation.textCounter == Cfg.CONVERSATION_TEXT_COUNTER_MAX &&
					Conversation.portraitCounter == 46 &&
					Conversation.mainCounter > 0 &&
					Conversation.direcionOfTextAndPortrait == 0)
			{
				Conversation.direcionOfTextAndPortrait = 2;
			}
		}

		// Clamping to exact targets is required: the equality checks in states 0, 1 and 2 only
		// pass once the counters hit those values.
		if (Conversation.direcionOfTextAndPortrait == 1)
		{
			if (Conversation.textCounter != C.getScreenHeight() - 61)
			{
				Conversation.textCounter -= 300 * timeDelta + 512 >> 10;

				if (Conversation.textCounter < C.getScreenHeight() - 61)
					Conversation.textCounter = C.getScreenHeight() - 61;
			}

			if (Conversation.portraitCounter != 0)
			{
				Conversation.portraitCounter -= 226 * timeDelta + 512 >> 10;

				if (Conversation.portraitCounter < 0)
					Conversation.portraitCounter = 0;
			}
		}
		else if (Conversation.direcionOfTextAndPortrait == 0)
		{
			if (Conversation.portraitCounter != 46)
			{
				Conversation.portraitCounter += 226 * timeDelta + 512 >> 10;

				if (Conversation.portraitCounter > 46)
					Conversation.portraitCounter = 46;
			}

			if (Conversation.textCounter != Cfg.CONVERSATION_TEXT_COUNTER_MAX)
			{
				Conversation.textCounter += 300 * timeDelta + 512 >> 10;

				if (Conversation.textCounter > Cfg.CONVERSATION_TEXT_COUNTER_MAX)
					Conversation.textCounter = Cfg.CONVERSATION_TEXT_COUNTER_MAX;
			}
		}

		textBox.setPositionY(Conversation.textCounter + 6);
	}

	/**
	 * Draws the world, then the frame bars, portrait and text while a valid entry is current; the
	 * soft-button texts are always drawn.
	 */
	private void conversationPaint(Graphics g)
	{
		worldPaint(g);

		if (Conversation.idCurrent <= conversation[conversationIndex].textId.length - 1)
		{
			g.setClip(0, 0, C.getScreenWidth(), C.getScreenHeight());

			int portraitX = 0;
			int portraitY = C.getScreenHeight() - 60 - 65;

			// A false flag puts the portrait at the left, pushed left by portraitCounter; true
			// puts it at screen width - 46 pushed right, so counter 0 is fully in and 46 fully
			// out.
			if (conversation[conversationIndex].portraitDirection[Conversation.idCurrent] == false)
				portraitX = -Conversation.portraitCounter;
			else
				portraitX = Conversation.portraitCounter + C.getScreenWidth() - 46;

			// black background
			g.setColor(0x000000);
			// Bottom bar starts mainCounter pixels above CONVERSATION_TEXT_COUNTER_MAX - 61; the
			// top bar is mainCounter tall.
			g.drawRect(0, Cfg.CONVERSATION_TEXT_COUNTER_MAX - 61 - Conversation.mainCounter, C.getScreenWidth(), C.getScreenHeight());
			g.fillRect(0, Cfg.CONVERSATION_TEXT_COUNTER_MAX - 61 - Conversation.mainCounter, C.getScreenWidth(), C.getScreenHeight());
			g.drawRect(0, 0, C.getScreenWidth(), Conversation.mainCounter);
			g.fillRect(0, 0, C.getScreenWidth(), Conversation.mainCounter);

			portraitsAnimation.drawFrame(g, conversation[conversationIndex].portraitId[Conversation.idCurrent], 0,portraitX, portraitY, 0);

			if (textBox != null)
				textBox.paint(g);
		}
		// soft buttons
		txt.drawText(g, 100, 5, C.getScreenHeight() - 12, 0);
		txt.drawText(g, 101, Cfg.CONVERSATION_OK_OFFSET_X, C.getScreenHeight() - 12, 0);

		Application.getSingleton().softs_Paint(g, -1, 2);
	}

	/**
	 * One record per level: dummy count, words per dummy, then the data. Other levels are skipped
	 * by count * words * 2 bytes, e.g. 3 dummies of 2 words skip 12 bytes.
	 */
	private void dummiesSettingsLoad()
	{
		DataInputStream dis = null;

		try {

			dis = new DataInputStream(midlet.getClass().getResourceAsStream("Dummies.sse"));

			// header
			dis.readChar();
			dis.readChar();
			dis.readChar();
			dis.readByte();
			dis.readByte();
			dis.readByte();

			// levels count
			short records = dis.readShort();

			short	countDummy;
			int		dummyIndex;

			for (int i = 0; i < records; i++) {
				// only load dummies of the current level
				if (i != levelCurrent) {
					countDummy = dis.readShort();
					dis.skipBytes(dis.readShort() * countDummy << 1);
				} else {
					// For the current level only the first short of each dummy is read, then the
					// loop ends; if levelCurrent has no record, dummiesSpriteID is left unchanged.
					countDummy = dis.readShort();
					dis.readShort();

					dummiesSpriteID = new byte[countDummy];

					for (dummyIndex = 0; dummyIndex < countDummy; dummyIndex++)
						dummiesSpriteID[dummyIndex] = (byte) dis.readShort();

					break;
				}
			}

			dis.close();

		} catch (Exception e) {
			if (dis != null)
				try { dis.close(); } catch (IOException ioe) { }
		}
	}

	/**
	 * Two passes over type 1 triggers: count them to size the array, then fill it in the same
	 * order.
	 */
	private void dummiesSpawn()
	{
		Trigger trigger;
		int triggerIndex = 0;

		// count dummy triggers
		while (Map.layerTriggersSpawn.getTriggerByType(1, triggerIndex++) != null)
			;

		// The post-increment leaves triggerIndex one past the failed lookup, so subtracting 1
		// gives the count.
		int trigDummies = triggerIndex - 1;

		dummies = new Dummy[trigDummies];

		triggerIndex = trigDummies ^ trigDummies;

		while ((trigger = Map.layerTriggersSpawn.getTriggerByType(1, triggerIndex)) != null)
		{
			dummies[triggerIndex] = new Dummy();
			dummies[triggerIndex].init();

			// Tile coordinates are shifted into fixed point, and 512 centers the dummy on its
			// tile.
			dummies[triggerIndex].positionXf = (trigger.posX << 10) + 512;
			dummies[triggerIndex].positionYf = (trigger.posY << 10) + 512;
			dummies[triggerIndex].dummyID = (byte)trigger.params[0];

			dummies[triggerIndex].isVisible = (trigger.params[1] != 0);

			triggerIndex++;
		}
	}

	/**
	 * Changes every dummy with this id; dummiesSpawn must have run first.
	 */
	private void dummyVisibilityToggle(byte id, boolean isVisible)
	{
		for (int dummyIndex = 0; dummyIndex < dummies.length; dummyIndex++) 
			if (dummies[dummyIndex].dummyID == id)
				dummies[dummyIndex].isVisible = isVisible;
	}

	private void endGame()
	{
		Application.getSingleton().game_End(1);
	}

	/**
	 * States other than 0, 1 and 2 do nothing here, and endGamePaint draws nothing for them.
	 */
	private void endGameUpdate(int timeDelta)
	{
		switch (endGameState)
		{
			case 0:		// message
				messageUpdate(timeDelta);
				break;

			case 1:		// transition
				transitionUpdate(timeDelta);
				break;

			case 2:		// nickname
				nickNameUpdate(timeDelta);
				break;
		}
	}

	private void endGamePaint(Graphics g)
	{
		switch (endGameState)
		{
			case 0:		// message
				worldPaint(g);
				messagePaint(g);
				break;

			case 1:		// transition
				inGamePaint(g, transitionStateVisible);
				transitionPaint(g);
				break;

			case 2:		// nickname
				nickNamePaint(g);
				break;
		}
	}

	/**
	 * Flash lasts 100 ms; effectFlashPaint covers the whole screen with the color.
	 */
	private void effectFlashInit(int color)
	{
		effectFlashColor = color;
		effectFlashTimeMs = 100;
	}

	private void effectFlashPaint(Graphics g)
	{
		g.setColor(effectFlashColor);
		g.fillRect(0, 0, C.getScreenWidth(), C.getScreenHeight());
	}

	/**
	 * Must run before enemiesSpawn, which appends to this Vector.
	 */
	private void enemiesInit()
	{
		enemies = new Vector();
	}


	/**
	 * A spawn trigger type id at or above maxCount throws, and enemiesSettingsLoad's catch then
	 * ends the load. A negative crimeEnemyId adds no crime type.
	 */
	private EnemyType[] enemiesDetermineAppearance(int maxCount)
	{
		EnemyType[] types = new EnemyType[maxCount];

		for (int i = 0; i < maxCount; i++)
			types[i] = null;

		int triggerIndex = 0;
		Trigger trigger;

		// only enemy types used by spawn triggers are created
		while ((trigger = Map.layerTriggersSpawn.getTriggerByType(0, triggerIndex++)) != null) 
			if (types[trigger.params[0]] == null)
				types[trigger.params[0]] = new EnemyType();

		// the crime enemy type is always needed
		if (crimeEnemyId >= 0)
			types[crimeEnemyId] = new EnemyType();

		return types;
	}

	/**
	 * Reads a fixed 23 shorts per loaded type, so the stream stays aligned only when recordWords
	 * is 23; unused types skip recordWords * 2 bytes. The field order must match the file.
	 */
	private void enemiesSettingsLoad()
	{
		DataInputStream dis = null;
		try {

			dis = new DataInputStream(midlet.getClass().getResourceAsStream("Enemies.sse"));

			// header
			dis.readChar();
			dis.readChar();
			dis.readChar();
			dis.readByte();
			dis.readByte();
			dis.readByte();

			dis.readShort();

			// record size in words
			short recordWords = dis.readShort();

			// types count
			short types = dis.readShort();

			// determine types appearance
			enemyTypes = enemiesDetermineAppearance(types);

			for (int i = 0; i < types; i++) {
				// only load existing types
				if (enemyTypes[i] != null) {
					enemyTypes[i].typeId = (byte)i;
					enemyTypes[i].aiType = (byte)dis.readShort();
					enemyTypes[i].spriteId = (byte)dis.readShort();

					enemyTypes[i].dmgMin = (byte)dis.readShort();
					enemyTypes[i].dmgMax = (byte)dis.readShort();

					enemyTypes[i].shootDelayTimeMinMs = dis.readShort();
					enemyTypes[i].shootDelayTimeMaxMs = dis.readShort();

					enemyTypes[i].aimTimeMinMs = dis.readShort();
					enemyTypes[i].aimTimeMaxMs = dis.readShort();

					enemyTypes[i].panicChance = (byte)dis.readShort();
					enemyTypes[i].panicTimeMinMs = dis.readShort();
					enemyTypes[i].panicTimeMaxMs = dis.readShort();

					// Ranges are stored squared and shifted back by 10, e.g. 3072 becomes
					// 3072*3072 >> 10 = 9216, so they can be compared with squared distances
					// without a square root.
					enemyTypes[i].eyeRangeQf = dis.readShort();
					enemyTypes[i].eyeRangeQf *= enemyTypes[i].eyeRangeQf;
					enemyTypes[i].eyeRangeQf >>= 10;

					enemyTypes[i].shootRangeQf = dis.readShort();
					enemyTypes[i].shootRangeQf *= enemyTypes[i].shootRangeQf;
					enemyTypes[i].shootRangeQf >>= 10;

					enemyTypes[i].lostRangeQf = dis.readShort();
					enemyTypes[i].lostRangeQf *= enemyTypes[i].lostRangeQf;
					enemyTypes[i].lostRangeQf >>= 10;

					enemyTypes[i].aggroRangeQf = dis.readShort();
					enemyTypes[i].aggroRangeQf *= enemyTypes[i].aggroRangeQf;
					enemyTypes[i].aggroRangeQf >>= 10;

					enemyTypes[i].healthPointsMax = dis.readShort();

					enemyTypes[i].movementSpeedMin = dis.readShort();
					enemyTypes[i].movementSpeedMax = dis.readShort();

					// Scaled by tile width, e.g. 512 with tileWidth 16 gives 8.
					enemyTypes[i].healthBarOffsetVertical = (short)((dis.readShort() * Map.tileWidth) >> 10);
					enemyTypes[i].crosshairOffsetVerticalF = dis.readShort();

					enemyTypes[i].soundShootId = (byte)dis.readShort();
					enemyTypes[i].soundDeathId = (byte)dis.readShort();

					enemyTypes[i].bloodType = (byte)dis.readShort();
				}
				else
				{
					// skip unused types
					dis.skipBytes(recordWords << 1);
				}
			}

			dis.close();

		} catch (Exception e) {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException ioe) { }
			}
		}
	}

	/**
	 * One enemy per type 0 trigger. Params: [0] type, [1] aggro, [2] visible, [3] active, [4]
	 * spawn state, [5] and [6] patrol target tile. Each type must have been created by
	 * enemiesSettingsLoad from these same triggers.
	 */
	private void enemiesSpawn()
	{
		Trigger trigger;
		Trigger trigger2;

		int triggerIndex = 0;

		while ((trigger = Map.layerTriggersSpawn.getTriggerByType(0, triggerIndex)) != null)
		{
			Enemy e = new Enemy();
			e.init();

			e.enemyType = enemyTypes[trigger.params[0]];

			e.healthPoints = e.enemyType.healthPointsMax;

			e.positionXf = e.proposedPositionXf = (trigger.posX << 10) + 512;
			e.positionYf = e.proposedPositionYf = (trigger.posY << 10) + 512;

			e.spawnPositionX = trigger.posX;
			e.spawnPositionY = trigger.posY;

			e.aggroLevel = (byte)trigger.params[1];

			e.isVisible = trigger.params[2] != 0;
			e.isActive = trigger.params[3] != 0;

			e.spawnPatrolDestX = trigger.params[5];
			e.spawnPatrolDestY = trigger.params[6];

			e.patrolDestXf = (e.spawnPatrolDestX << 10) + 512;
			e.patrolDestYf = (e.spawnPatrolDestY << 10) + 512;

			e.speedEstablish();

			// initial direction from a direction trigger on the same tile
			if (trigger.params[4] == 2)
			{
				trigger2 = Map.layerTriggersSpawn.getTriggerByType(trigger.posX, trigger.posY, 3);

				if (trigger2 != null)
					e.direction = Sprite.directionRandomGenerate((byte)trigger2.params[0], (byte) 0);
			}

			e.spawnState = (byte)trigger.params[4];
			e.stateChange(e.spawnState);

			enemies.addElement(e);

			triggerIndex++;
		}
	}

	/**
	 * Applies the state to every enemy of the type, whether visible or active.
	 */
	private void enemiesStateChange(byte enemyTypeId, byte state)
	{
		for (int enemyIndex = 0; enemyIndex < enemies.size(); enemyIndex++)
		{
			if (((Enemy)enemies.elementAt(enemyIndex)).enemyType.typeId == enemyTypeId)
				((Enemy)enemies.elementAt(enemyIndex)).stateChange(state);
		}
	}
}
