/*
 * Runs the hotspot trigger system and paints the HUD during play. Hotspots are built from the
 * map's hotspot trigger layer. Entering one deactivates its group and releases its trigger, and
 * hotspotTriggerRelease then dispatches on the trigger type. Many types end in
 * hotspotTriggerFinalize, which activates one group, releases the next trigger by id (so triggers
 * can chain) and recomputes which hotspot the player stands in. The paint methods convert 10-bit
 * fixed-point map positions to screen pixels using the camera and tile size, and the message and
 * blood effects are advanced by per-frame update calls with a time delta.
 */
package Game;

import TorbeRix.Anim;
import TorbeRix.C;
import TorbeRix.Txt;

import ZenvoRa.Camera;
import ZenvoRa.Trigger;

import WelbeLia.Mat;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Mafia implements Game_2 {

	private static Anim hudAnimation;

	/**
	 * The trigger most recently released; the parameterless finalize reads its continuation ids
	 * from it, and it stays set after trigger types that return without finalizing.
	 */
	private Trigger hotSpotTriggerActive;

	/**
	 * HotSpot objects, scanned from the last element to the first by every loop here, so when
	 * hotspots overlap the one added last wins the containment search.
	 */
	private Vector hotSpots;

	private static Camera camera;

	private static int animationGlobalCounter;

	private static byte hudMessagetType;

	private static byte levelCurrent;

	/**
	 * Group and trigger ids stored by a question trigger before its message is shown, kept for
	 * handling a negative answer.
	 */
	private static byte messageQuestionNegativeAnswerActivateId;
	private static byte messageQuestionNegativeAnswerReleaseId;

	public Txt txt;
	private Txt txtConversationsAndQuests;

	private static Player2 player;

	private CarType[] carTypes;

	private static byte inGameState;

	/**
	 * Sprite culling bounds in the same 10-bit fixed-point map units as marker positions, compared
	 * directly without conversion.
	 */
	private static int spritesDisplayBorderLeftF;
	private static int spritesDisplayBorderRightF;
	private static int spritesDisplayBorderTopF;
	private static int spritesDisplayBorderBottomF;

	private static int crimeLevelInt;

	private static boolean hudMessageIsVisible;
	private static int hudMessageDissplayTime;
	private static int hudMessageUpperPosX;
	private static int hudMessageLowerPosX;
	private static int hudMessageUpperCenterPosX;
	private static int hudMessageLowerCenterPosX;

	/**
	 * Shared scratch buffer for the cash text, which needs room for up to five characters: the
	 * prefix plus four digits.
	 */
	private static char[] hudTxtBuffer;

	private static int hudBloodTimeLeft = 0;

	/**
	 * Scans the hotspot trigger layer until getTrigger returns null. Only triggers whose params[1]
	 * is non-negative become hotspots, and any previously active trigger is forgotten.
	 */
	private void hotspotsInit() {
		hotSpotTriggerActive = null;
		hotSpots = new Vector();
		{
			Trigger trigger;

			for (int ti = 0; (trigger = Map.layerTriggersHotSpots.getTrigger(ti)) != null; ++ti) {
				if (trigger.params[1] >= 0)
					hotSpots.addElement(new HotSpot(trigger));
			}
		}
	}

	/**
	 * Trigger types 1, 2 and 13 act only when inGameState is 1, and types 24 to 26 only when it is
	 * 2 with a matching car type. Every other type always acts. Acting means recording the hotspot
	 * as blocked, deactivating its params[0] group and releasing its trigger; a type whose state
	 * condition fails is entered with no effect.
	 */
	private void hotspotEnter(HotSpot hotSpot) {
		boolean done = false;
		switch (hotSpot.trigger.type) {
		// triggers handled only while on foot
		case 1:
		case 2:
		case 13:
			if (inGameState == 1) {
				player.hotSpotBlocked = hotSpot;
				hotspotDeactivate((byte) hotSpot.trigger.params[0]);
				hotspotTriggerRelease(hotSpot.trigger);
			}
			done = true;
			break;
		// triggers handled only while in a car
		case 24:
		case 25:
		case 26:
			if (inGameState == 2) {
				// A negative params[8] accepts any car; otherwise params[8] indexes carTypes and
				// the car type must be that exact instance.
				if (hotSpot.trigger.params[8] < 0 || player.car.carType == carTypes[hotSpot.trigger.params[8]]) {
					player.hotSpotBlocked = hotSpot;
					hotspotDeactivate((byte) hotSpot.trigger.params[0]);
					hotspotTriggerRelease(hotSpot.trigger);
				}
			}
			done = true;
			break;
		}

		if (!done) {
			player.hotSpotBlocked = hotSpot;
			hotspotDeactivate((byte) hotSpot.trigger.params[0]);
			hotspotTriggerRelease(hotSpot.trigger);
		}
	}

	/**
	 * params[0] acts as a group id: every hotspot whose id matches, after the byte cast, is
	 * switched on, and a negative id does nothing.
	 */
	private void hotspotActivate(byte id) {
		if (id < 0)
			return;

		for (int i = hotSpots.size() - 1; i >= 0; --i) {
			HotSpot hotspot = (HotSpot) hotSpots.elementAt(i);
			if ((byte) hotspot.trigger.params[0] == id)
				hotspot.isActive = true;
		}
	}

	/**
	 * Mirror of hotspotActivate; switches off every hotspot in the group, so entering one hotspot
	 * disables all hotspots that share its id.
	 */
	private void hotspotDeactivate(byte id) {
		if (id < 0)
			return;

		for (int i = hotSpots.size() - 1; i >= 0; --i) {
			HotSpot hotspot = (HotSpot) hotSpots.elementAt(i);
			if ((byte) hotspot.trigger.params[0] == id)
				hotspot.isActive = false;
		}
	}

	/**
	 * Activation runs before the release, so a chained trigger already sees the newly active
	 * group. After the chain returns, blocked is reset to an active hotspot whose tile rectangle
	 * contains the player's position, or to null. With positionXf 5632, the player is at tile 5.
	 */
	private void hotspotTriggerFinalize(byte activateId, byte releaseId) {
		hotspotActivate(activateId);
		hotspotTriggerRelease(releaseId);

		boolean done = false;
		int playerPositionX = player.positionXf >> 10;
		int playerPositionY = player.positionYf >> 10;

		for (int i = hotSpots.size() - 1; i >= 0; --i) {
			HotSpot hotspot = (HotSpot) hotSpots.elementAt(i);
			if (hotspot.positionLeft <= playerPositionX && hotspot.positionRight >= playerPositionX
					&& hotspot.positionUp <= playerPositionY && hotspot.positionDown >= playerPositionY && hotspot.isActive) {
				player.hotSpotBlocked = hotspot;
				done = true;
				break;
			}
		}
		if (!done)
			player.hotSpotBlocked = null;
	}

	/**
	 * Uses params[5] and params[6] of the current trigger as its default continuation; does
	 * nothing when no trigger has been released yet.
	 */
	private void hotspotTriggerFinalize() {
		if (hotSpotTriggerActive != null)
			hotspotTriggerFinalize((byte) hotSpotTriggerActive.params[5], (byte) hotSpotTriggerActive.params[6]);
	}

	/**
	 * Finds the first trigger in the layer whose params[0] equals id and releases only that one. A
	 * negative id or no match ends the chain.
	 */
	private void hotspotTriggerRelease(byte id) {
		if (id < 0)
			return;

		Trigger trigger;
		for (int i = 0; (trigger = Map.layerTriggersHotSpots.getTrigger(i)) != null; ++i) {
			if (trigger.params[0] == id) {
				hotspotTriggerRelease(trigger);
				break;
			}
		}
	}

	/**
	 * Types that call a finalize continue the chain at once. Conversation, shop, message,
	 * question, level-ending, camera and sniper types return without finalizing, leaving
	 * hotSpotTriggerActive set and its continuation not run here. Unlisted types do nothing.
	 */
	private void hotspotTriggerRelease(Trigger trigger) {
		hotSpotTriggerActive = trigger;

		switch (hotSpotTriggerActive.type) {
		// enemies activation
		case 0:
			enemiesActivate(hotSpotTriggerActive.params[8]);
			hotspotTriggerFinalize();
			break;
		// conversation
		case 1:
			conversationInit(hotSpotTriggerActive.params[8], inGameState);
			break;
		// shops
		case 2:
			shopInit(hotSpotTriggerActive.params[8]);
			break;
		// dummy visibility
		case 3:
			dummyVisibilityToggle((byte) hotSpotTriggerActive.params[8], hotSpotTriggerActive.params[9] > 0);
			hotspotTriggerFinalize();
			break;
		// (text) message
		case 4:
			messageInit(txtConversationsAndQuests.getText(hotSpotTriggerActive.params[8]), txtConversationsAndQuests, false, true, false, -1, -1);
			break;
		// question
		case 5:
			messageQuestionNegativeAnswerActivateId = (byte) hotSpotTriggerActive.params[9];
			messageQuestionNegativeAnswerReleaseId = (byte) hotSpotTriggerActive.params[10];
			messageInit(txtConversationsAndQuests.getText(hotSpotTriggerActive.params[8]), txtConversationsAndQuests, false, true, true, 0, 1);
			break;
		// tutorial
		case 6:
			tutorialLaunch((byte) hotSpotTriggerActive.params[8]);
			hotspotTriggerFinalize();
			break;
		// hotspot deactivation
		case 7:
			hotspotDeactivate((byte) hotSpotTriggerActive.params[8]);
			hotspotTriggerFinalize();
			break;
		// level ending
		case 8:
			if (hotSpotTriggerActive.params[8] != 0)
				levelEndingConfirm();
			else
				levelEndingSummary(true);
			break;
		// in-game state change
		case 9:
			hotspotTriggerFinalize();
			// The finalize runs before the state change, so the chain completes under the current
			// state.
			inGameSetState((byte) 12);
			break;
		// scene start
		case 10:
			scenarioEventStart((byte) hotSpotTriggerActive.params[8]);
			hotspotTriggerFinalize();
			break;
		// timer
		case 11:
			timerAdd(hotSpotTriggerActive.params[8], hotSpotTriggerActive.params[9], hotSpotTriggerActive.params[10] == 1, (byte) hotSpotTriggerActive.params[11], (byte) hotSpotTriggerActive.params[12]);
			hotspotTriggerFinalize();
			break;
		// start camera event
		case 12:
			cameraEventLaunch(hotSpotTriggerActive.params[8], hotSpotTriggerActive.params[10], (byte) hotSpotTriggerActive.params[5], (byte) hotSpotTriggerActive.params[6]);
			break;
		// roller
		case 13:
			player.stateChange((byte) 1);
			hotspotTriggerFinalize();
			rollerInit((byte) 8, true);
			break;
		// statistic compare
		case 14:
			// Branching check: if it passes, the default ids params[5] and params[6] continue the
			// chain; if it fails, params[10] and params[11] are used instead.
			if (player.getStatistic((byte) hotSpotTriggerActive.params[8]) >= hotSpotTriggerActive.params[9]) {
				hotspotTriggerFinalize();
				break;
			}

			hotspotTriggerFinalize((byte) hotSpotTriggerActive.params[10], (byte) hotSpotTriggerActive.params[11]);
			break;
		// statistic add
		case 15:
			player.statisticValueAdd(hotSpotTriggerActive.params[8], hotSpotTriggerActive.params[9]);
			hotspotTriggerFinalize();
			break;
		// statistic set
		case 16:
			player.setStatistic(hotSpotTriggerActive.params[8], hotSpotTriggerActive.params[9]);
			hotspotTriggerFinalize();
			break;
		// inventory check for selected item
		case 17:
			if (player.inventoryGetAmount((byte) hotSpotTriggerActive.params[8]) >= hotSpotTriggerActive.params[9]) {
				hotspotTriggerFinalize();
				break;
			}

			hotspotTriggerFinalize((byte) hotSpotTriggerActive.params[10], (byte) hotSpotTriggerActive.params[11]);
			break;
		// inventory item add
		case 18:
			player.inventoryAdd((byte) hotSpotTriggerActive.params[8], hotSpotTriggerActive.params[9]);
			hotspotTriggerFinalize();
			break;
		// inventory item set
		case 19:
			player.inventorySet((byte) hotSpotTriggerActive.params[8], hotSpotTriggerActive.params[9]);
			hotspotTriggerFinalize();
			break;
		// crime level inequality
		case 20:
			if (crimeLevelInt <= hotSpotTriggerActive.params[8]) {
				hotspotTriggerFinalize();
				break;
			}

			hotspotTriggerFinalize((byte) hotSpotTriggerActive.params[9], (byte) hotSpotTriggerActive.params[10]);
			break;
		// crime level increment
		case 21:
			// The sum is cast to byte, so it is truncated to 8 bits before crimeLevelSet sees it.
			crimeLevelSet((byte) (crimeLevelInt + hotSpotTriggerActive.params[8]));
			hotspotTriggerFinalize();
			break;
		// crime level set
		case 22:
			crimeLevelSet((byte) hotSpotTriggerActive.params[8]);
			hotspotTriggerFinalize();
			break;
		// spawn waiting cars
		case 23:
			carsSpawnWaiting(hotSpotTriggerActive.params[8]);
			hotspotTriggerFinalize();
			break;
		// finalize only
		case 24:
			hotspotTriggerFinalize();
			break;
		// car exit
		case 25: {
			// The car is read before playerCarExit so that it can still be given state -2
			// afterwards.
			Car toDelete = player.car;
			playerCarExit();
			if (toDelete != null)
				toDelete.stateChange((byte) -2);
		}
			hotspotTriggerFinalize();
			break;
		// car health compare
		case 26:
			if (player.car.energyPoints >= hotSpotTriggerActive.params[9]) {
				hotspotTriggerFinalize();
				break;
			}

			hotspotTriggerFinalize((byte) hotSpotTriggerActive.params[10], (byte) hotSpotTriggerActive.params[11]);
			break;
		// remove timer
		case 27:
			timerRemove(hotSpotTriggerActive.params[8]);
			hotspotTriggerFinalize();
			break;
		// finalize only
		case 28:
			hotspotTriggerFinalize();
			break;
		// sniper
		case 29:
			sniperInit(hotSpotTriggerActive.params[8], hotSpotTriggerActive.params[9], hotSpotTriggerActive.params[10], hotSpotTriggerActive.params[11]);
			break;
		}
	}

	/**
	 * Markers are culled in fixed-point map units before conversion. With tileWidth 16, a marker
	 * at 10752 (10.5 tiles) and a camera at 8192 give (2560*16+512)>>10 = 40 pixels.
	 */
	private void hotspotsMarkersPaint(Graphics g) {
		for (int i = hotSpots.size() - 1; i >= 0; --i) {
			HotSpot hotspot = (HotSpot) hotSpots.elementAt(i);
			if (hotspot.isActive && hotspot.markerType != -1
					&& hotspot.markerPositionXf >= spritesDisplayBorderLeftF && hotspot.markerPositionXf <= spritesDisplayBorderRightF
					&& hotspot.markerPositionYf >= spritesDisplayBorderTopF && hotspot.markerPositionYf <= spritesDisplayBorderBottomF) {
				// fixed-point (10 bits) map position to rounded screen pixels
				hudAnimation.drawFrame(g, hotspot.getSequenceId(), animationGlobalCounter, (hotspot.markerPositionXf - camera.posXf) * Map.tileWidth + 512 >> 10,
						(hotspot.markerPositionYf - camera.posYf) * Map.tileHeight + 512 >> 10, 0);
			}
		}
	}

	/**
	 * Starts the damage flash, counted down in the same units as the update delta.
	 */
	private void hudBloodInit() {
		hudBloodTimeLeft = 200;
	}

	/**
	 * Clamps at zero, so the paint check for exactly zero ends the effect; a large delta cannot
	 * leave a negative remainder.
	 */
	private void hudBloodUpdate(int delta) {
		if (hudBloodTimeLeft > 0) {
			hudBloodTimeLeft -= delta;
			if (hudBloodTimeLeft < 0)
				hudBloodTimeLeft = 0;
		}
	}

	/**
	 * Draws a red border and four corner sprites. Frame 1 is used while 100 or more remains and
	 * frame 0 for the last 100, so with a delta of 20 each phase lasts five updates.
	 */
	private void hudBloodPaint(Graphics g) {
		if (hudBloodTimeLeft == 0)
			return;

		g.setColor(0xa00000);
		g.drawRect(0, 0, C.getScreenWidth() - 1, C.getScreenHeight() - 1);

		int animationFrame = 0;
		if (hudBloodTimeLeft >= 100)
			animationFrame = 1;

		// left up
		hudAnimation.drawFrame(g, 44, animationFrame, 0, 0, 0);
		// right up
		hudAnimation.drawFrame(g, 45, animationFrame, C.getScreenWidth() - 1, 0, 0);
		// left down
		hudAnimation.drawFrame(g, 46, animationFrame, 0, C.getScreenHeight() - 1, 0);
		// right down
		hudAnimation.drawFrame(g, 47, animationFrame, C.getScreenWidth() - 1, C.getScreenHeight() - 1, 0);
	}

	/**
	 * Only hotspots with arrowType other than -1 get arrows. A marker already on screen vertically
	 * and horizontally leaves arrowIndex at -1, so nothing is drawn for it.
	 */
	private void hudHotspotsArrowsPaint(Graphics g) {
		for (int i = hotSpots.size() - 1; i >= 0; --i) {
			HotSpot hotspot = (HotSpot) hotSpots.elementAt(i);
			if (hotspot.isActive && hotspot.arrowType != -1) {
				int arrowIndex = -1;

				int markerPositionX = (hotspot.markerPositionXf - camera.posXf) * Map.tileWidth + 512 >> 10;
				int markerPositionY = (hotspot.markerPositionYf - camera.posYf) * Map.tileHeight + 512 >> 10;

				// markers off screen get an arrow pinned to the screen edge
				if (markerPositionX < 0) {
					// XOR with itself sets the x coordinate to 0, pinning the arrow to the left
					// edge.
					markerPositionX ^= markerPositionX;

					// The y coordinate is clamped into 24 to screen height minus 24, and clamping
					// at either end selects a separate corner sequence.
					if (markerPositionY < 24) {
						arrowIndex = 14;
						markerPositionY = 24;
					} else if (markerPositionY > C.getScreenHeight() - 24) {
						arrowIndex = 16;
						markerPositionY = C.getScreenHeight() - 24;
					} else
						arrowIndex = 10;
				} else if (markerPositionX >= C.getScreenWidth()) {
					markerPositionX = C.getScreenWidth() - 1;

					if (markerPositionY < 24) {
						arrowIndex = 15;
						markerPositionY = 24;
					} else if (markerPositionY > C.getScreenHeight() - 24) {
						arrowIndex = 17;
						markerPositionY = C.getScreenHeight() - 24;
					} else
						arrowIndex = 11;
				} else {
					if (markerPositionY < 24) {
						arrowIndex = 12;
						markerPositionY = 24;
					} else if (markerPositionY > C.getScreenHeight() - 24) {
						arrowIndex = 13;
						markerPositionY = C.getScreenHeight() - 24;
					}
				}

				if (arrowIndex >= 0) {
					if (hotspot.arrowType == 1) {
						// arrowType 1 selects the alternate set of sequences, offset by 20 from
						// the default ones.
						arrowIndex += 20;
					}
					hudAnimation.drawFrame(g, arrowIndex, animationGlobalCounter, markerPositionX, markerPositionY, 0);
				}
			}
		}
	}

	/**
	 * Both message types build uppercase copies of two texts, converting only ASCII a to z, and
	 * use them to measure widths. The upper line starts fully off-screen left at minus its width,
	 * and the lower line starts at the right edge. Unknown types leave the current message
	 * unchanged.
	 */
	private void hudMessageInit(byte messageType) {
		switch (messageType) {
		case 0: {
			hudMessagetType = messageType;

			hudMessageDissplayTime = 0;
			hudMessageIsVisible = true;

			char[] upperText = new char[txt.getText(0 + levelCurrent).length];
			for (int i = upperText.length - 1; i >= 0; --i) {
				upperText[i] = txt.getText(0 + levelCurrent)[i];
				if (upperText[i] >= 'a' && upperText[i] <= 'z')
					upperText[i] -= 'a' - 'A';
			}
			hudMessageUpperPosX = -txt.getTextWidth(upperText);
			// Adding half of the negative width centers the line. With a screen 240 wide and text
			// 100 wide: 120 - 50 = 70.
			hudMessageUpperCenterPosX = (C.getScreenWidth() >> 1) + (hudMessageUpperPosX >> 1);

			char[] lowerText = new char[txt.getText(18 + levelCurrent).length];
			for (int i = lowerText.length - 1; i >= 0; --i) {
				lowerText[i] = txt.getText(18 + levelCurrent)[i];
				if (lowerText[i] >= 'a' && lowerText[i] <= 'z')
					lowerText[i] -= 'a' - 'A';
			}
			hudMessageLowerPosX = C.getScreenWidth();
			hudMessageLowerCenterPosX = (C.getScreenWidth() - txt.getTextWidth(lowerText)) >> 1;
			break;
		}

		case 1: {
			hudMessagetType = messageType;

			hudMessageDissplayTime = 0;
			hudMessageIsVisible = true;
			char[] upperText = new char[txt.getText(72).length];
			for (int i = upperText.length - 1; i >= 0; --i) {
				upperText[i] = txt.getText(72)[i];
				if (upperText[i] >= 'a' && upperText[i] <= 'z')
					upperText[i] -= 'a' - 'A';
			}
			hudMessageUpperPosX = -txt.getTextWidth(upperText);
			hudMessageUpperCenterPosX = (C.getScreenWidth() >> 1) - (txt.getTextWidth(upperText) >> 1);

			char[] lowerText = new char[txt.getText(73).length];
			for (int i = lowerText.length - 1; i >= 0; --i) {
				lowerText[i] = txt.getText(73)[i];
				if (lowerText[i] >= 'a' && lowerText[i] <= 'z')
					lowerText[i] -= 'a' - 'A';
			}
			hudMessageLowerPosX = C.getScreenWidth();
			hudMessageLowerCenterPosX = (C.getScreenWidth() - txt.getTextWidth(lowerText)) >> 1;
			break;
		}
		}
	}

	/**
	 * Sliding moves (delta*200)>>10 pixels per call; a delta of 50 gives 10000>>10 = 9. Up to 3000
	 * both lines stop at their centers, until 5000 they keep moving outward, and after that the
	 * message is hidden.
	 */
	private void hudMessageUpdate(int delta) {
		hudMessageDissplayTime += delta;
		if (hudMessageDissplayTime > 5000) {
			hudMessageIsVisible = false;
			return;
		}

		// slide in towards the center, then slide out past it
		if (hudMessageDissplayTime <= 3000) {
			hudMessageUpperPosX += (delta * 200) >> 10;
			if (hudMessageUpperPosX > hudMessageUpperCenterPosX)
				hudMessageUpperPosX = hudMessageUpperCenterPosX;

			hudMessageLowerPosX -= (delta * 200) >> 10;
			if (hudMessageLowerPosX < hudMessageLowerCenterPosX)
				hudMessageLowerPosX = hudMessageLowerCenterPosX;
		} else {
			hudMessageUpperPosX += (delta * 200) >> 10;
			hudMessageLowerPosX -= (delta * 200) >> 10;
		}
	}

	/**
	 * Draws the full energy bar sprite through a clip sized to the remaining energy. With 50 of
	 * 100 points, the width is 50*79/100 = 39 pixels. The clip is then reset to the full screen so
	 * later drawing is not cut.
	 */
	private void hudDrivePaint(Graphics g) {
		// car energy bar
		hudAnimation.drawFrame(g, 28, 0, 26, 10, 0);
		g.setClip(26, 0, (player.car.energyPoints * 79) / player.car.carType.energyPointsMax, C.getScreenHeight());
		hudAnimation.drawFrame(g, 29, 0, 26, 10, 0);
		g.setClip(0, 0, C.getScreenWidth(), C.getScreenHeight());

		// speedometer
		hudAnimation.drawFrame(g, 25, 0, Cfg.HUD_SPEEDOMETER_POS_X, Cfg.HUD_SPEEDOMETER_POS_Y, 0);
		// Speed maps linearly to needle angle: speed 6 gives 90 degrees and speed 12 gives 180.
		// Direction is ignored through the absolute value.
		int angleDegrees = Mat.abs(player.car.driveSpeed) * 180 / 12;

		// Needle quad in 10-bit fixed point, 18 pixels long behind the pivot and 2 wide, rotated
		// and then filled as two triangles.
		Vect needleV0 = new Vect(-18 * 1024, -1 * 1024);
		Vect needleV1 = new Vect(-18 * 1024, +1 * 1024);
		Vect needleV2 = new Vect(+1 * 1024, -1 * 1024);
		Vect needleV3 = new Vect(+1 * 1024, +1 * 1024);

		Vect needleV0Rotated = new Vect();
		needleV0Rotated.rotate(needleV0, angleDegrees);
		Vect needleV1Rotated = new Vect();
		needleV1Rotated.rotate(needleV1, angleDegrees);
		Vect needleV2Rotated = new Vect();
		needleV2Rotated.rotate(needleV2, angleDegrees);
		Vect needleV3Rotated = new Vect();
		needleV3Rotated.rotate(needleV3, angleDegrees);

		int needleX0 = Cfg.HUD_SPEEDOMETER_POS_X + 1;
		int needleY0 = Cfg.HUD_SPEEDOMETER_POS_Y - 2;

		int needleX0v0 = needleX0 + (needleV0Rotated.x >> 10);
		int needleX0v1 = needleX0 + (needleV1Rotated.x >> 10);
		int needleX0v2 = needleX0 + (needleV2Rotated.x >> 10);
		int needleX0v3 = needleX0 + (needleV3Rotated.x >> 10);

		int needleY0v0 = needleY0 + (needleV0Rotated.y >> 10);
		int needleY0v1 = needleY0 + (needleV1Rotated.y >> 10);
		int needleY0v2 = needleY0 + (needleV2Rotated.y >> 10);
		int needleY0v3 = needleY0 + (needleV3Rotated.y >> 10);

		g.setColor(0xb00000);
		g.fillTriangle(needleX0v0, needleY0v0, needleX0v2, needleY0v2, needleX0v1, needleY0v1);
		g.fillTriangle(needleX0v1, needleY0v1, needleX0v2, needleY0v2, needleX0v3, needleY0v3);
	}

	/**
	 * Formats cash as 'x' followed by at most four digits, clamped to 9999 and with leading zeros
	 * skipped. For example, 305 gives d = 0 (skipped), then 3, 0, 5, so "x305"; zero or negative
	 * cash gives "x0".
	 */
	private void hudCashPaint(Graphics g) {
		int cash = player.getStatistic((byte) 3);
		int txtIndex = 0;
		hudTxtBuffer[txtIndex++] = 'x';
		if (cash > 0) {
			if (cash > 9999)
				cash = 9999;

			int div = 1000;
			boolean zero = true;
			for (; div > 0; div /= 10) {
				int d = cash / div;
				cash -= d * div;

				// skip leading zeros
				if (d != 0 || !zero) {
					hudTxtBuffer[txtIndex++] = (char) ('0' + d);
					zero = false;
				}
			}
		} else
			hudTxtBuffer[txtIndex++] = '0';

		txt.drawText(g, hudTxtBuffer, txtIndex, Cfg.HUD_POINTS_TEXT_POSITION_X, 12, 6);
		hudAnimation.drawFrame(g, 19, 0, Cfg.HUD_POINTS_ICON_POSITION_X, 12, 0);
	}

	/**
	 * Same cash formatting as hudCashPaint, but drawn at a caller-given position with the text 10
	 * pixels right of the icon.
	 */
	private void hudCashInInventoryPaint(Graphics g, int x, int y) {
		int cash = player.getStatistic((byte) 3);
		int txtIndex = 0;
		hudTxtBuffer[txtIndex++] = 'x';
		if (cash > 0) {
			if (cash > 9999)
				cash = 9999;

			int div = 1000;
			boolean zero = true;
			for (; div > 0; div /= 10) {
				int d = cash / div;
				cash -= d * div;

				// skip leading zeros
				if (d != 0 || !zero) {
					hudTxtBuffer[txtIndex++] = (char) ('0' + d);
					zero = false;
				}
			}
		} else
			hudTxtBuffer[txtIndex++] = '0';

		txt.drawText(g, hudTxtBuffer, txtIndex, x + 10, y, 6);
		hudAnimation.drawFrame(g, 19, 0, x, y, 0);
	}
}
