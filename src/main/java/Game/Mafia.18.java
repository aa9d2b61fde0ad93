/*
 * Holds the game's level-scripted events, the shop and inventory screens, and the camera, epilog
 * and HUD state they share, mostly as static fields. Scripted events switch first on the current
 * level and then on the event id, and move the camera, the player, cars or enemies, or start flash
 * and shake effects. Shops are built in two steps: shopsDetermineAppearance marks which shops the
 * map's hotspot triggers use, and shopsSettingsLoad fills those shops from the packed resource.
 * shopInit then sets the layout and the selection, shopUpdate handles keys each frame, and
 * shopPaint draws the screen from that same state. Shop index 0 is the player's inventory, where
 * owned items are used rather than bought.
 */
package Game;

import DorriZo.Application;

import TorbeRix.Anim;
import TorbeRix.C;
import TorbeRix.Txt;
import ZenvoRa.Trigger;
import TALTEDEX.TextBox;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class Mafia implements Game_2
{
    // Public
    public Txt         txt;               // Text labels storage
    /**
     * Set to null by shopInit when a shop screen opens.
     */
    public static  TextBox     textBox;           // Text box

    // Private - application
    private static MIDlet      midlet;

    // Private - animation
    private static int         animationGlobalCounter;    // Used to animate shop

    // Private - game
    private static Player2   player;            // Player object

    // Private - camera data
    private static byte        cameraMode;
    /**
     * Camera fields ending in Xf or Yf use the same scale as the player and car
     * positionXf/positionYf values they are copied from or compared with.
     */
    private static int         cameraOffsetCurrentXf;     // Current camera offset from main
                                                          // object, [x]
    private static int         cameraOffsetCurrentYf;     // Current camera offset from main
                                                          // object, [y]
    private static int         cameraOffsetDestXf;
    /**
     * Destination offsets: the scripted events set these to 0 to settle on a target, or to the
     * look-at offsets to pan away from it.
     */
    private static int         cameraOffsetDestYf;
    private static int         cameraCurrentPositionXf;
    private static int         cameraCurrentPositionYf;
    /**
     * Given 4000 in the level 12 pan, together with camera mode 4.
     */
    private static int         cameraLookAtTime;
    private static int         cameraLookAtOffsetXf;
    private static int         cameraLookAtOffsetYf;
    /**
     * Trigger ids kept for when a look-at finishes; the level 12 pan stores -1 for activate and 18
     * for release.
     */
    private static byte        camerTriggerFinalizeActivateId;
    private static byte        cameraTriggerFinalizeReleaseId;

    // Private - cars
    private CarType[]          carTypes;
    /**
     * Car objects of the level, scanned by carType reference in the scripted events.
     */
    private Vector             cars;

    // Private - epilog
    private static byte        epilogState;
    private Car                epilogCar;
    private Citizen            epilogCitizen;

    // Private - HUD and text rendering
    private static Anim        hudAnimation;
    private static Anim        portraitsAnimation;
    /**
     * The shop list writes up to two prefix characters plus four digits here, so it needs room for
     * at least six chars.
     */
    private static char[]      hudTxtBuffer;              // Text buffer for hud texts

    // Private - Level
    private static byte        levelCurrent;
    /**
     * Set to 1 by the level 14 hotspot release.
     */
    private byte               scenarioProgressCounter;

    // Private - Shops
    private Shop[] shops;
    /**
     * Index into shops; 0 means the inventory view, and several branches test for that value.
     */
    private static int shopActiveId;

    // Private - sniper
    private static int sniperState;

    // Private - sprites
    private Anim[]             sprites;

    // Scenario - event start
    private void scenarioEventStart(byte eventId)
    {
        // Events that no level or event case matches are ignored without any effect.
        switch(levelCurrent)
        {
            case 17:
                switch(eventId)
                {
                    case 0:
                        // Citizen reaction - turnaround
                        epilogCitizen.setDirection((byte) 3);
                        epilogCitizen.stateChange((byte) 5);
                        epilogState++;
                        break;

                    case 1:
                        // Show epilog car
                        player.car = epilogCar;
                        player.car.isVisible = true;
                        epilogState++;

                        // Camera -> car
                        cameraModeSet((byte) 3);
                        cameraOffsetDestXf = 0;
                        // The current offset takes the gap from the old camera point, so position
                        // plus offset still equals where the camera was. Setting the destination
                        // to 0 makes the view move toward the car, not jump there.
                        cameraOffsetCurrentXf = cameraCurrentPositionXf - player.car.positionXf;
                        cameraCurrentPositionXf = player.car.positionXf;
                        cameraOffsetDestYf = 0;
                        cameraOffsetCurrentYf = cameraCurrentPositionYf - player.car.positionYf;
                        cameraCurrentPositionYf = player.car.positionYf;
                        break;

                    case 3:
                        // Camera - > player
                        cameraOffsetDestXf = 0;
                        // Same handoff as the car case, but aimed at the player, returning the
                        // camera after the car sequence.
                        cameraOffsetCurrentXf = cameraCurrentPositionXf - player.positionXf;
                        cameraCurrentPositionXf = player.positionXf;
                        cameraOffsetDestYf = 0;
                        cameraOffsetCurrentYf = cameraCurrentPositionYf - player.positionYf;
                        cameraCurrentPositionYf = player.positionYf;

                        epilogState++;
                        break;
                }
                break;

            case 14:
                switch(eventId)
                {
                    case 0:
                        // Release hotspot
                        scenarioProgressCounter = 1;
                        // Releases hotspot trigger 18 once the progress counter is set.
                        hotspotTriggerRelease((byte) 18);
                        break;
                }
                break;

            case 13:
                switch(eventId)
                {
                    case 0:
                        // Change weapon and block weapon change
                        player.weaponNext = 0;
                        // The weapon is forced to slot 0, and the change-state used depends on
                        // state 6. Weapon changes are then blocked, so the player cannot switch
                        // back.
                        if (player.getState() == 6)
                            player.stateChange((byte) 8);
                        else
                            player.stateChange((byte) 9);
                        player.weaponChangeBlocked = true;
                        break;
                }
                break;

            case 12:
                switch(eventId)
                {
                    case 0:
                        // Change enemies state
                        enemiesStateChange((byte) 5, (byte) 11);
                        break;


                    case 1:
                        // Move camera
                        cameraOffsetDestXf = cameraLookAtOffsetXf;
                        cameraOffsetDestYf = cameraLookAtOffsetYf;
                        cameraMode = 4;
                        cameraLookAtTime = 4000;
                        camerTriggerFinalizeActivateId = -1;
                        cameraTriggerFinalizeReleaseId = 18;

                        // Effect
                        effectFlashInit(0xffffff);
                        cameraShakeInit(1000);
                        break;
                }
                break;

            case 11:
                switch(eventId)
                {
                    case 0:
                        // Explosion effect
                        effectFlashInit(0xffffff);
                        cameraShakeInit(1500);
                        break;

                    case 1:
                        // Damage player
                        playerDamageTake(1000);
                        break;
                }
                break;

            case 7:
                switch(eventId)
                {
                    case 0:
                        // Player gets in the first car of type 3
                        int i = 0;
                        // Only the first car whose type is carTypes[3] is entered. If no such car
                        // exists, nothing happens.
                        for (; i < cars.size(); i++)
                            if (((Car) cars.elementAt(i)).carType == carTypes[3])
                            {
                                player.car = (Car) cars.elementAt(i);
                                playerCarEnter(true);
                                break;
                            }
                        break;
                }
                break;

            case 4:
                switch(eventId)
                {
                    case 0:
                        // Explosion at the spawn trigger
                        Trigger t = null;
                        int i = 0;
                        // Walks the spawn triggers of type 6 by index until one has params[0]
                        // equal to 1, or until getTriggerByType returns null.
                        do
                        {
                            t = Map.layerTriggersSpawn.getTriggerByType(6, i++);
                        }while (t != null && t.params[0] != 1);

                        int x, y;
                        if (t != null)
                        {
                            // The trigger grid position is shifted left by 10 and then offset by
                            // half of that step, 512, which gives the middle of its cell. Without
                            // a matching trigger, the explosion is placed at the player.
                            x = (t.posX << 10) + 512;
                            y = (t.posY << 10) + 512;
                        }
                        else
                        {
                            x = player.positionXf;
                            y = player.positionYf;
                        }

                        effectFlashInit(0xffffff);
                        cameraShakeInit(500);

                        // 3072*3072 >> 10 equals 9216; the player takes 1000 damage when getRangeQ
                        // returns at most that value.
                        if (3072 * 3072 >> 10 >= getRangeQ(player.positionXf, player.positionYf, x, y))
                            playerDamageTake(1000);

                        break;

                    case 1:
                        // Change state of the last car of type 4
                        CarType carType = carTypes[4];
                        // Scans from the end, so the most recently added car of carTypes[4] gets
                        // state -2.
                        for (i = cars.size() - 1; i >= 0; i--)
                        {
                            Car c = (Car) cars.elementAt(i);
                            if (c.carType == carType)
                            {
                                c.stateChange((byte) -2);
                                break;
                            }
                        }
                        break;
                }
                break;

            case 3:
                switch(eventId)
                {
                    case 0:
                        // Block car exit
                        player.carExitIsBlocked = true;
                        break;
                }
                break;
        }
    }

    // Shops - load settings
    private void shopsSettingsLoad(boolean[] active)
    {
        // `active` must have at least 10 entries and at least as many as the count of
        // inventory-overlap records in the file. Any exception is caught, leaving the shops loaded
        // up to the failing read.
        int i, j, k;

        // Init shops
        shops = new Shop[10];
        // Shops that are not active stay null, and every later loop skips them.
        for (i = 0; i < shops.length; i++)
            if (active[i] == true)
                shops[i] = new Shop();
            else
                shops[i] = null;

        // Load
        DataInputStream in = null;
        try
        {
            in = new DataInputStream(midlet.getClass().getResourceAsStream("Shops.sse"));
            // The header's three chars and three bytes are read and discarded, only to reach the
            // three counts.
            in.readChar();
            in.readChar();
            in.readChar();
            in.readByte();
            in.readByte();
            in.readByte();
            short shopSettingsNumber = in.readShort();
            short shopSetNumber = in.readShort();
            // The first count gives the number of inventory sets to read, the second the per-shop
            // record size in shorts, and the third the number of per-shop records.
            short inventoryOverlapNumber = in.readShort();

            // Shop settings
            for (i = 0; i < inventoryOverlapNumber; i++)
                if (active[i] == true)
                {
                    // Each field is stored as a short in the file and narrowed to a byte here,
                    // except upperTextId.
                    shops[i].inferiorGraphicsId = (byte) in.readShort();
                    shops[i].portraitId = (byte) in.readShort();
                    shops[i].upperTextId = in.readShort();
                    shops[i].colourSchemeId = (byte) in.readShort();
                    shops[i].inventoryOverlapId = (byte) in.readShort();
                }
                else
                    in.skipBytes(shopSetNumber << 1);

            // Shop sets binding, skip first empty, player inventory
            for (i = 1; i < shopSettingsNumber; i++)
            {
                in.readShort(); // Skip id

                // Load shop
                short numberItems = in.readShort();
                byte[] itemId = new byte[numberItems];
                short[] textId = new short[numberItems];
                short[] price = new short[numberItems];
                for (j = 0; j < numberItems; j++)
                {
                    itemId[j] = (byte) in.readShort();
                    textId[j] = in.readShort();
                    price[j] = in.readShort();
                }

                // Bind shops
                for (j = 0; j < shops.length; j++)
                    if (shops[j] != null && shops[j].inventoryOverlapId == i)
                    {
                        // Init
                        shops[j].itemId = new byte[numberItems];
                        shops[j].textId = new short[numberItems];
                        shops[j].price = new short[numberItems];

                        // Copy
                        for (k = 0; k < numberItems; k++)
                        {
                            shops[j].itemId[k] = itemId[k];
                            shops[j].textId[k] = textId[k];
                            shops[j].price[k] = price[k];
                        }
                    }
            }

            // Close
            in.close();
        }
        catch(Exception e)
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch(IOException e2)
                {}
            }
        }
    }

    // Shops - determine appearence
    private boolean[] shopsDetermineAppearance()
    {
        boolean[] active = new boolean[10];

        // getTrigger returns null past the last hotspot, and the loop stops there.
        for (int i = 0;; i++)
        {
            Trigger t = Map.layerTriggersHotSpots.getTrigger(i);
            if (t == null)
                break;

            // A type 2 hotspot names its shop in params[8], which must be below 10.
            if (t.type == 2)
                active[t.params[8]] = true;
        }
        // Shop 0, the inventory, is always loaded.
        active[0] = true;

        return active;
    }

    // Init shop
    private void shopInit(int shop)
    {
        // Reset player state
        player.stateChange((byte) 0);

        // Portrait
        shopActiveId = shop;
        // Header height example: with a font height of 16, text gives 36. A portrait 50 pixels
        // tall raises it to 52. Inferior graphics always set it to 66.
        textBox = null;
        Shop.upperLabelHeight = 0;
        if (shops[shopActiveId].upperTextId >= 0)
            Shop.upperLabelHeight = (short) (Application.font.getFontHeight() + 20);
        if (shops[shopActiveId].portraitId >= 0)
            if (portraitsAnimation.getFrameHeight(shops[shopActiveId].portraitId, 0) + 2 >
                Shop.upperLabelHeight)
            {
                Shop.upperLabelHeight = (short) portraitsAnimation.getFrameHeight(	shops[shopActiveId].portraitId,
                    0);
                Shop.upperLabelHeight += 2;
            }
        if (shops[shopActiveId].inferiorGraphicsId >= 0)
            if (64 + Shop.upperLabelHeight + 2 > Shop.upperLabelHeight)
            {
                Shop.upperLabelHeight = 64;
                Shop.upperLabelHeight += 2;
            }

        // Items selection
        Shop.itemSelected = 0;
        Shop.itemFirstVisible = 0;
        // In the inventory, the first row may hold an item the player has none of, so the
        // selection moves to the first owned item, or to -1 if none is owned.
        if (shop == 0)
            if (player.inventoryGetAmount(shops[shopActiveId].itemId[Shop.itemSelected]) <= 0)
                shopSelectNextItem(shops[shopActiveId]);

        // Arrows
        Shop.isArrowVisible = shopCheckArrowsVisibility(shops[shopActiveId]);

        // Animate transition
        transitionStart((byte) 7, false);
    }

    // Check if arrows are neccessary
    private boolean shopCheckArrowsVisibility(Shop shop)
    {
        // Rows are 40 pixels tall, placed between the header plus 6 and the screen height minus
        // 28. Example: with a screen height of 320 and a header of 66, rows run from 72 to 292.
        // Six rows reach 312 and show the arrows; five reach 272 and do not.
        int y = Shop.upperLabelHeight + 6 + 0;
        int yDest = C.getScreenHeight() - 20 - 8 - 0;
        int itemCount = 0;
        int yEnd = y + 40;
        for (int i = 0; i < shop.itemId.length; i++)
            if (shopActiveId == 0 && player.inventoryGetAmount(shop.itemId[i]) <= 0)
            {}
            else
            {
                yEnd += 40;
                // Counting stops once rows overflow, but only at rows before the selection.
                if (yEnd > yDest && i < Shop.itemSelected)
                    break;
                itemCount++;
            }

        if (y + itemCount * 40 > yDest)
            return true;
        else
            return false;
    }

    // Shop - buy item
    private void shopBuyItem(byte itemId)
    {
        // The itemId parameter is used as a row index into this shop's price and itemId arrays.
        // Statistic 3 is the money that gets compared with the price and reduced by it.
        if (player.getStatistic((byte) 3) >= shops[shopActiveId].price[itemId])
        {
            int addAmmo = 1;
            int capacity = -1;
            switch(shops[shopActiveId].itemId[itemId])
            {
                // Items 13 and 14 can be held only once. Items 9 to 12 add weaponInfo[n][1] units
                // per purchase. They are refused once the held amount reaches that value plus
                // weaponInfo[n][3]. Example: 8 and 24 give 8 units per buy, refused at 32 or more.
                case 13:
                case 14:
                    capacity = 1;
                    break;

                case 9:
                    addAmmo = player.weaponInfo[1][1];
                    capacity = addAmmo + player.weaponInfo[1][3];
                    break;

                case 10:
                    addAmmo = player.weaponInfo[2][1];
                    capacity = addAmmo + player.weaponInfo[2][3];
                    break;

                case 11:
                    addAmmo = player.weaponInfo[3][1];
                    capacity = addAmmo + player.weaponInfo[3][3];
                    break;

                case 12:
                    addAmmo = player.weaponInfo[4][1];
                    capacity = addAmmo + player.weaponInfo[4][3];
                    break;
            }

            if (capacity != -1 &&
                player.inventoryGetAmount(shops[shopActiveId].itemId[itemId]) >= capacity)
                messageInit(txt.getText(87), txt, false, false, false, -1, -1);
            else
            {
                player.inventoryAdd(shops[shopActiveId].itemId[itemId], addAmmo);
                player.statisticValueAdd(3, -shops[shopActiveId].price[itemId]);
            }
        }
        else
            messageInit(txt.getText(39), txt, false, false, false, -1, -1);
        // Rechecked after every attempt, because a purchase changes amounts in the inventory view.
        Shop.isArrowVisible = shopCheckArrowsVisibility(shops[shopActiveId]);
    }

    // Shops - logic
    private void shopUpdate(int iCounter)
    {
        // Action 1024 closes only the inventory.
        if (C.getAction(1024))
        {
            C.keyClear();
            if (shopActiveId == 0)
                transitionStart((byte) 1, false);
        }

        // Action 128 closes any shop screen. A real shop also finalizes the hotspot trigger that
        // opened it.
        if (C.getAction(128))
        {
            C.keyClear();
            if (shopActiveId != 0)
                hotspotTriggerFinalize();
            transitionStart((byte) 1, false);
        }
        else if (C.getAction(2))
        {
            shopSelectNextItem(shops[shopActiveId]);
            C.keyClear();
        }
        else if (C.getAction(1))
        {
            shopSelectPrevItem(shops[shopActiveId]);
            C.keyClear();
        }
        else if (C.getAction(16) || C.getAction(64))
            if (Shop.itemSelected >= 0)
            {
                C.keyClear();
                if (shopActiveId != 0)
                    shopBuyItem(Shop.itemSelected);
                else
                    playerItemInInverntoryUse(shops[shopActiveId].itemId[Shop.itemSelected]);
            }
    }

    // Shop - select prev item
    private void shopSelectPrevItem(Shop shop)
    {
        if (shopActiveId == 0)
        {
            // Picks the closest owned row above the selection. If none is owned above, the
            // downward scan ends on the lowest owned row, which keeps the current one when it is
            // owned, and -1 when nothing is owned.
            int sel = -1;
            for (int i = shop.itemId.length - 1; i >= 0; i--)
                if (player.inventoryGetAmount(shop.itemId[i]) > 0)
                {
                    sel = i;
                    if (i < Shop.itemSelected)
                        break;
                }
            Shop.itemSelected = (byte) sel;
        }
        else
        {
            // In a real shop the selection simply stops at row 0.
            if (--Shop.itemSelected < 0)
                Shop.itemSelected++;
        }
    }

    // Shop - select next item
    private void shopSelectNextItem(Shop shop)
    {
        if (shopActiveId == 0)
        {
            // Mirror of the previous-item scan: it takes the first owned row after the selection,
            // or else the last owned row at or before it, or -1.
            int sel = -1;
            for (int i = 0; i < shop.itemId.length; i++)
                if (player.inventoryGetAmount(shop.itemId[i]) > 0)
                {
                    sel = i;
                    if (i > Shop.itemSelected)
                        break;
                }
            Shop.itemSelected = (byte) sel;
        }
        else
        {
            // Stops at the last row, with no wrap-around.
            if (++Shop.itemSelected >= shop.itemId.length)
                Shop.itemSelected--;
        }
    }

    // Shops - paint
    private void shopPaint(Graphics g)
    {
        int i, j, k, xs, ys;
        Shop shop = shops[shopActiveId];

        // Clean
        g.setColor(0);
        // Clears the whole screen to black before drawing.
        g.fillRect(0, 0, C.getScreenWidth(), C.getScreenHeight());

        // Portrait/Upper notification
        // Portrait
        if (shop.portraitId >= 0)
            portraitsAnimation.drawFrame(g, shop.portraitId, 0, 2, 2, 0);

        // Notification
        if (shop.upperTextId >= 0)
            if (shop.portraitId >= 0)
                txt.drawText(	g, shop.upperTextId,
                    portraitsAnimation.getFrameWidth(shop.portraitId, 0) + 10,
                    Shop.upperLabelHeight - 10, Graphics.BOTTOM | Graphics.LEFT);
            else
                txt.drawText(g, shop.upperTextId, C.getScreenWidth() >> 1, Shop.upperLabelHeight - 10,
                    Graphics.BOTTOM | Graphics.HCENTER);

        // Background
        g.setColor(Cfg.SHOP_COLOUR_SCHEMES[shop.colourSchemeId][0]);
        // The panel lies 6 pixels inside the sides and below the header. Its bottom edge is 28
        // pixels above the screen bottom, the same limit the row loops use.
        g.fillRect(	6, Shop.upperLabelHeight + 6,
            C.getScreenWidth() - (6 << 1), C.getScreenHeight() -
                Shop.upperLabelHeight -
                6 - 20 - 8);

        // Frame
        int borderSize = hudAnimation.getFrameWidth(3, 0);
        // HUD frames 4 and 5 are tiled along the top and bottom edges, and 6 and 7 down the sides.
        // Frames 0 to 3 then cap the corners.
        for (i = 6 + borderSize; i < C.getScreenWidth() - borderSize; i += borderSize)
        {
            hudAnimation.drawFrame(g, 4, 0, i, Shop.upperLabelHeight + 6, 0);
            hudAnimation.drawFrame(g, 5, 0, i, C.getScreenHeight() - 20 - 8, 0);
        }
        borderSize = hudAnimation.getFrameHeight(3, 0);
        for (i = Shop.upperLabelHeight + 6 + borderSize; i < C.getScreenHeight() - 20 - 8; i += borderSize)
        {
            hudAnimation.drawFrame(g, 6, 0, 6, i, 0);
            hudAnimation.drawFrame(g, 7, 0, C.getScreenWidth() - 6, i,
                0);
        }
        hudAnimation.drawFrame(g, 0, 0, 6, Shop.upperLabelHeight +
            6, 0);
        hudAnimation.drawFrame(g, 1, 0, C.getScreenWidth() - 6,
            Shop.upperLabelHeight + 6, 0);
        hudAnimation.drawFrame(g, 2, 0, 6, C.getScreenHeight() - 20 - 8, 0);
        hudAnimation.drawFrame(g, 3, 0, C.getScreenWidth() - 6,
            C.getScreenHeight() - 20 - 8, 0);

        // Items
        ys = Shop.upperLabelHeight + 6 + 0;
        int yDest = C.getScreenHeight() - 20 - 8 - 0;
        j = 0;

        // Scroll so the selected item stays visible
        if (Shop.itemSelected >= 0)
        {
            if (Shop.itemSelected < Shop.itemFirstVisible)
                Shop.itemFirstVisible = Shop.itemSelected;
            k = ys + 40;
            for (i = Shop.itemFirstVisible; i < shop.itemId.length; i++)
            {
                if (shopActiveId == 0 && player.inventoryGetAmount(shop.itemId[i]) <= 0)
                {}
                else
                {
                    k += 40;
                    if (k > yDest && i < Shop.itemSelected)
                    {
                        Shop.itemFirstVisible = (byte) (Shop.itemSelected - j);
                        break;
                    }
                }
                j++;
            }
        }

        for (i = Shop.itemFirstVisible; i < shop.itemId.length; i++)
        {
            // Skip not available items
            if (shopActiveId == 0 && player.inventoryGetAmount(shop.itemId[i]) <= 0)
            {}
            else
            {
                // Rows that would pass the bottom limit are skipped, so only whole rows are drawn.
                if (ys + 40 <= yDest)
                {
                    if (Shop.itemSelected == i)
                    {
                        // The selected row gets colour 1 of the shop's scheme as a background, and
                        // only its icon animates with animationGlobalCounter.
                        g.setColor(Cfg.SHOP_COLOUR_SCHEMES[shop.colourSchemeId][1]);
                        g.fillRect(6, ys, C.getScreenWidth() -
                            (6 << 1), 40);
                    }
                    sprites[1].drawFrame(g, 0, animationGlobalCounter, 32, ys + 20, 0);
                    if (Shop.itemSelected == i)
                        sprites[1].drawFrame(	g, Item.getItemSequence(shop.itemId[i]),
                            animationGlobalCounter, 32, ys + 20,
                            0);
                    else
                        sprites[1].drawFrame(	g, Item.getItemSequence(shop.itemId[i]), 0, 32, ys + 20,
                            0);
                    txt.drawText(	g, shop.textId[i], 60, ys + 20,
                        Graphics.VCENTER | Graphics.LEFT);

                    // Amount/Cost
                    xs = 0;
                    // The inventory shows "x " and the owned amount; a shop shows "$ " and the
                    // price.
                    if (shopActiveId == 0)
                    {
                        // Cross
                        hudTxtBuffer[xs++] = 'x';
                        hudTxtBuffer[xs++] = ' ';

                        // Amount
                        j = player.inventoryGetAmount(shop.itemId[i]);
                    }
                    else
                    {
                        // Dollar
                        hudTxtBuffer[xs++] = '$';
                        hudTxtBuffer[xs++] = ' ';

                        // Price
                        j = shop.price[i];
                    }

                    // Finish, leading zeros are skipped
                    boolean write = false;
                    // Values are capped at 9999, and digits are written from thousands down,
                    // starting at the first nonzero digit. Example: 305 gives 0, then 3, 0 and 5,
                    // which is written as "305".
                    if (j > 9999)
                        j = 9999;
                    for (k = 1000; k > 0; k /= 10)
                    {
                        borderSize = j / k;
                        j -= borderSize * k;
                        if (borderSize != 0 || write)
                        {
                            hudTxtBuffer[xs++] = (char) ('0' + borderSize);
                            write = true;
                        }
                    }
                    txt.drawText(g, hudTxtBuffer, xs, C.getScreenWidth() - 20, ys + 20,
                        Graphics.RIGHT | Graphics.VCENTER);

                    ys += 40;
                }
            }
        }

        // Status bar and cash
        if (shopActiveId == 0)
        {
            // The bar's fill width is statistic 0 times 79 divided by statistic 1, set through the
            // clip. Example: 50 of 100 gives a width of 39.
            xs = 10 +
                portraitsAnimation.getFrameWidth(shop.portraitId, 0) + 10;
            ys = 18;
            hudAnimation.drawFrame(g, 26, 0, xs, ys, 0);
            g.setClip(xs, 0,
                (player.getStatistic((byte) 0) * 79) / player.getStatistic((byte) 1),
                C.getScreenHeight());
            hudAnimation.drawFrame(g, 27, 0, xs, ys, 0);
            // The clip is reset to the full screen so the later drawing is not cut off.
            g.setClip(0, 0, C.getScreenWidth(), C.getScreenHeight());

            // Cash
            hudCashInInventoryPaint(g, 10 +
                portraitsAnimation.getFrameWidth(shop.portraitId, 0) + 4, 10 + 5 + 30);
        }
        else
            hudCashPaint(g);

        // Arrow
        if (Shop.isArrowVisible)
            hudAnimation.drawFrame(	g, 48, animationGlobalCounter,
                C.getScreenWidth() >> 1, C.getScreenHeight() -
                    (Application.getSingleton().softs.getFrameHeight(0, 0) >> 1) - 2,
                0);

        // Soft keys
        Application.getSingleton().softs_Paint(g, 0, 1);
    }

    // Sniper - set state
    private void sniperSetState(byte sniperId)
    {
        // Stores the id as given; no check is made on its value.
        sniperState = sniperId;
    }


}
