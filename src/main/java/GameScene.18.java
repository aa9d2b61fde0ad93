/*
 * Renders one frame of the game world onto a Graphics in layered passes: the map background, thick
 * line formations, in-view markers and bucketed items, then a row-by-row sweep that interleaves
 * entities with overlay tiles, then earthquake debris, particle formations and a full-screen
 * countdown fill. Camera position, view and bucket bounds, entity lists and the animation counter
 * are static or instance state set outside drawScene. Each world-to-screen conversion subtracts
 * the camera, multiplies by a tile's pixel size (GameMap.scale across, GameMap.scrollOffset down)
 * and rounds off the 10 fractional bits. The sweep walks entities3 once with a shared cursor, so
 * that list is expected in ascending y order.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScene
{
   private static MIDlet midlet;
   private static Player player;
   private static GameMap level;
   private static ImageSheet audio;

   private static Image background;

   private TextSheet viewport;
   private static byte state;
   private static int frameCounter;
   /**
    * Top-left of the view in world units; shifting right by 10 gives the tile column or row under
    * it.
    */
   private static Camera camera;
   private static byte phase2;
   private static int camX;
   private static int frameCounter2;
   private static int cellWidth;
   private static int bonusTimer2;
   private static int bonusTimer3;
   private static int anchorX2;
   private static int anchorY2;
   private static int cameraX;
   private static byte facingX;
   private boolean paused;
   private Animation[] animations;
   private CollisionTester collision;
   private int cursorX;
   private int cursorY2;
   private static int cameraX3;
   private static int frameCounter3;
   private byte[] paletteIndices;
   /**
    * While positive, the scene is covered at the end by a full-screen fill in countdownStart, used
    * there as an RGB colour.
    */
   private static int countdown;
   private static int countdownStart;
   private Vector markers;
   private static ImageSheet fontImage;
   private static ImageSheet menuBackground;
   /**
    * Indexed by a formation's typeIndex; params[4] selects how its particles are drawn and
    * params[27] the sprite used by style 1.
    */
   static UnitType[] unitTypes;
   private Vector entities2;
   private static int spawnDelay;
   private static boolean earthquake;
   /**
    * Screen-pixel positions of the 384 earthquake debris pieces, moved each frame by the camera's
    * motion; debrisLife picks how each one looks.
    */
   private int[] debrisX;
   private int[] debrisY;
   private int[] debrisLife;
   /**
    * With quakeCenterY, the camera position when debris was last drawn; its difference from the
    * current camera is how far debris shifts on screen.
    */
   private static int aimTime;
   private static int quakeCenterY;
   private static int areaHeight;
   private static int animState;
   private static int alarmTicks;
   /**
    * Items grouped by block, indexed [blockX][blockY]; only the blocks between blockMin and
    * blockMax are visited.
    */
   private Vector[][] buckets;
   /**
    * Sprite sheets indexed by ids held in tiles, structures and paletteIndices; index 0 draws the
    * player, 1 items and 28 bombs.
    */
   private ImageSheet[] actors;
   /**
    * Cursor into entities3 for the row sweep; reset per sweep and advanced past each entity drawn,
    * so none is drawn twice.
    */
   private static int entityIndex;

   private Vector entities3 = new Vector();

   /**
    * World-unit bounds used to cull markers and items before drawing.
    */
   private static int viewMinX;
   private static int viewMaxX;
   private static int viewMinY;
   private static int viewMaxY;
   /**
    * Inclusive bucket index ranges scanned for items.
    */
   private static int blockMinX;
   private static int blockMaxX;
   private static int blockMinY;
   private static int blockMaxY;

   // World coordinates carry 10 fractional bits; screen positions are rounded from them.
   private void drawScene(Graphics g) {
      // Drawn first so every later pass paints over it.
      level.drawBackground(g, camera.x, camera.y);

      // Formations of type 3 are drawn as thick polylines through their members
      for(int i = 0; i < entities2.size(); ++i) {
         Formation formation = (Formation)entities2.elementAt(i);
         if(formation.typeIndex == 3) {
            for(int j = 0; j < formation.members.size() - 1; ++j) {
               Debris from = (Debris)formation.members.elementAt(j);
               Debris to = (Debris)formation.members.elementAt(j + 1);
               g.setColor(from.color);
               // Rounds to the nearest pixel: a world offset of 1536 with scale 16 gives (24576 +
               // 512) >> 10 = 24.
               int x1 = (from.x - camera.x) * GameMap.scale + 512 >> 10;
               int y1 = (from.y - camera.y) * GameMap.scrollOffset + 512 >> 10;
               int x2 = (to.x - camera.x) * GameMap.scale + 512 >> 10;
               int y2 = (to.y - camera.y) * GameMap.scrollOffset + 512 >> 10;
               g.drawLine(x1, y1, x2, y2);
               // Four copies offset diagonally by one pixel thicken the segment around the centre
               // line.
               g.drawLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
               g.drawLine(x1 - 1, y1 - 1, x2 - 1, y2 - 1);
               g.drawLine(x1 - 1, y1 + 1, x2 - 1, y2 + 1);
               g.drawLine(x1 + 1, y1 - 1, x2 + 1, y2 - 1);
            }
         }
      }

      for(int i = markers.size() - 1; i >= 0; --i) {
         Marker marker = (Marker)markers.elementAt(i);
         // Inactive markers, kind -1 and positions outside the view bounds are skipped.
         if(marker.active && marker.kind != -1 && marker.worldX >= viewMinX && marker.worldX <= viewMaxX && marker.worldY >= viewMinY && marker.worldY <= viewMaxY) {
            int sprite;
            switch(marker.kind) {
            case 0:
               sprite = 18;
               break;
            case 1:
               sprite = 39;
               break;
            default:
               sprite = -1;
               break;
            }

            fontImage.draw(g, sprite, frameCounter, (marker.worldX - camera.x) * GameMap.scale + 512 >> 10, (marker.worldY - camera.y) * GameMap.scrollOffset + 512 >> 10, 0);
         }
      }

      for(int blockY = blockMinY; blockY <= blockMaxY; ++blockY) {
         for(int blockX = blockMinX; blockX <= blockMaxX; ++blockX) {
            for(int i = buckets[blockX][blockY].size() - 1; i >= 0; --i) {
               Item item = (Item)buckets[blockX][blockY].elementAt(i);
               if(item.worldX >= viewMinX && item.worldX <= viewMaxX && item.worldY >= viewMinY && item.worldY <= viewMaxY) {
                  // Each item is drawn twice at the same spot: frame 0 as a base, then the sprite
                  // for its kind on top.
                  actors[1].draw(g, 0, frameCounter, (item.worldX - camera.x) * GameMap.scale + 512 >> 10, (item.worldY - camera.y) * GameMap.scrollOffset + 512 >> 10, 1);
                  actors[1].draw(g, Item.spriteOf(item.kind), frameCounter, (item.worldX - camera.x) * GameMap.scale + 512 >> 10, (item.worldY - camera.y) * GameMap.scrollOffset + 512 >> 10, 1);
               }
            }
         }
      }

      // Row by row: first the entities sorted above the row's bottom edge, then the row's overlay tiles
      int startX = -((camera.x & 0x3ff) * GameMap.scale + 512) >> 10;
      // Negative pixel offsets of the partly visible first column and row; the shift floors the
      // negated value, so a fraction of 256 with scale 16 gives -(4096 + 512) >> 10 = -5.
      int rowY = -((camera.y & 0x3ff) * GameMap.scrollOffset + 512) >> 10;
      int row = camera.y >> 10;
      entityIndex = 0;
      // At most GameMap.tileCount rows are swept; rows above the map are skipped but still advance
      // rowY, and the sweep stops after the last map row.
      for(int r = 0; r < GameMap.tileCount; ++r) {
         if(row >= 0) {
            if(row >= GameMap.rows) {
               break;
            }

            // Last world y inside this row, e.g. row 3 gives 3072 + 1023 = 4095; entities at or
            // above it are drawn before this row's overlay tiles, which then paint over them.
            int rowBottom = (row << 10) + 1023;
            Angles entity;
            while(entityIndex < entities3.size() && (entity = (Angles)entities3.elementAt(entityIndex)).y <= rowBottom) {
               if(entity.kind == 0) {
                  if(player.visible) {
                     int frame = player.frame;
                     byte sprite = player.getSprite();
                     // In player states 4, 12 and 5 the frame is remapped through actors[0].sin
                     // instead of used directly.
                     if(player.getState() == 4 || player.getState() == 12 || player.getState() == 5) {
                        frame = actors[0].sin(sprite, frame - 1, 1);
                     }

                     actors[0].draw(g, sprite, frame, (player.x - camera.x) * GameMap.scale + 512 >> 10, (player.y - camera.y) * GameMap.scrollOffset + 512 >> 10, 0);
                  }
               } else if(entity.kind == 3) {
                  Projectile projectile = (Projectile)entity;
                  ImageSheet sheet = actors[projectile.tile.sprite];
                  byte sprite = projectile.getSprite();
                  sheet.draw(g, sprite, projectile.frame, (projectile.x - camera.x) * GameMap.scale + 512 >> 10, (projectile.y - camera.y) * GameMap.scale + 512 >> 10, 1);
               } else if(entity.kind == 4) {
                  Blocker blocker = (Blocker)entity;
                  actors[blocker.structure.sprite].draw(g, blocker.getFrame(), blocker.getAngle(), (blocker.x - camera.x) * GameMap.scale + 512 >> 10, (blocker.y - camera.y) * GameMap.scrollOffset + 512 >> 10, 1);
               } else if(entity.kind == 2) {
                  Trap trap = (Trap)entity;
                  actors[paletteIndices[trap.index]].draw(g, 0, 0, (trap.x - camera.x) * GameMap.scale + 512 >> 10, (trap.y - camera.y) * GameMap.scrollOffset + 512 >> 10, 1);
               } else if(entity.kind == 1) {
                  Structure structure = (Structure)entity;
                  // A dead structure draws neither sprite nor health bar.
                  if(structure.alive) {
                     int screenX = (structure.x - camera.x) * GameMap.scale + 512 >> 10;
                     int screenY = (structure.y - camera.y) * GameMap.scrollOffset + 512 >> 10;
                     // A negative spriteAlt draws no sprite, but the health bar below can still
                     // appear.
                     if(structure.tile.spriteAlt >= 0) {
                        int sprite = structure.getSprite();
                        int frame = structure.frame;
                        // Kind 11 ignores offset; kinds 7 and 11 remap their frame through sin as
                        // the player does.
                        if(structure.getKind() != 11) {
                           sprite += structure.offset;
                        }

                        if(structure.getKind() == 7 || structure.getKind() == 11) {
                           frame = actors[structure.tile.spriteAlt].sin(sprite, frame - 1, 1);
                        }

                        actors[structure.tile.spriteAlt].draw(g, sprite, frame, screenX, screenY, 1);
                     }

                     if(structure.showHealth) {
                        g.setColor(0);
                        // Black 24x4 frame centred on screenX, placed vertically by the tile's
                        // barOffset.
                        g.fillRect(screenX - 12, screenY + structure.tile.barOffset - 2, 24, 4);
                        int percent;
                        // Integer division: health under 1% of maxHealth gives 0 and leaves the
                        // frame empty.
                        if((percent = structure.health * 100 / structure.tile.maxHealth) > 0) {
                           if(percent > 66) {
                              // Green above 66%, yellow above 33%, red otherwise.
                              g.setColor(65280);
                           } else if(percent > 33) {
                              g.setColor(16776960);
                           } else {
                              g.setColor(16711680);
                           }

                           // Width is percent of 22 pixels in 10-bit fixed point (22528 = 22 <<
                           // 10), at least 1: 50% gives 11264 >> 10 = 11, 3% gives 675, so 1.
                           g.fillRect(screenX - 12 + 1, screenY + structure.tile.barOffset - 1, percent * 22528 / 100 < 1024 ? 1 : percent * 22528 / 100 >> 10, 2);
                        }
                     }
                  }
               } else if(entity.kind == 6) {
                  Bomb bomb = (Bomb)entity;
                  // Sprite index is stage * 3 + index, e.g. stage 2 and index 1 give 7.
                  actors[28].draw(g, (byte)(bomb.stage * 3 + bomb.index), 0, (bomb.x - camera.x) * GameMap.scale + 512 >> 10, (bomb.y - camera.y) * GameMap.scale + 512 >> 10, 1);
               }

               ++entityIndex;
            }

            // Overlay columns start four tiles left of the camera column, and tileX is moved four
            // tile widths left to stay aligned with them.
            int column = camera.x >> 10;
            column -= 4;
            int tileX = startX - 4 * GameMap.scale;
            for(int c = 0; c < GameMap.tileCount; ++c) {
               if(column >= 0) {
                  if(column >= GameMap.cols) {
                     break;
                  }

                  // The map is held in 8x8 chunks: column >> 3 and row >> 3 pick the chunk's type
                  // and variant, column & 7 and row & 7 the cell; a null chunk or a 0 cell draws
                  // nothing.
                  byte type = GameMap.tileTypes[column >> 3][row >> 3];
                  byte variant = GameMap.tileVariants[column >> 3][row >> 3];
                  int tile;
                  if(GameMap.tileSheet.frames[type][variant] != null && (tile = GameMap.tileSheet.frames[type][variant][column & 7][row & 7]) != 0) {
                     // Stored as an unsigned byte offset by one
                     if(tile < 0) {
                        // Unsigned value minus one: stored 1 gives tile 0, and signed -1 (unsigned
                        // 255) gives 254.
                        tile += 255;
                     } else {
                        --tile;
                     }

                     GameMap.tileImages.draw(g, tile, frameCounter, tileX, rowY, 1);
                  }
               }

               tileX += GameMap.scale;
               ++column;
            }
         }

         // Advanced even for skipped rows so pixel rows stay aligned with map rows.
         rowY += GameMap.scrollOffset;
         ++row;
      }

      if(earthquake) {
         // Debris follows the world as the camera moves
         int shiftX = (aimTime - camera.x) * GameMap.scale + 512 >> 10;
         int shiftY = (quakeCenterY - camera.y) * GameMap.scrollOffset + 512 >> 10;
         for(int i = 0; i < 384; ++i) {
            debrisX[i] += shiftX;
            debrisY[i] += shiftY;
            int x = debrisX[i];
            int y = debrisY[i];
            // Storing the current camera means the next frame shifts only by the new motion.
            aimTime = camera.x;
            quakeCenterY = camera.y;
            // Every piece is shifted, but only those inside the 240x320 screen are drawn.
            if(x >= 0 && x <= 240 && y <= 320 && y >= 0) {
               if(debrisLife[i] < 8) {
                  g.setColor(8816267);
                  // Six spokes at 60-degree steps, running from 2 to 3 times the sine and cosine
                  // after the 10-bit shift.
                  for(int angle = 0; angle < 360; angle += 60) {
                     int sin = MathUtil.sin(angle);
                     int cos = MathUtil.cos(angle);
                     g.drawLine(x + (sin << 1 >> 10), y - (cos << 1 >> 10), x + (sin * 3 >> 10), y - (cos * 3 >> 10));
                  }
               } else {
                  g.setColor(9408411);
                  g.drawLine(x, y, x + 8, y - 8);
               }

               // A one-pixel mark drawn on every visible piece whatever its life.
               g.setColor(11842756);
               g.drawLine(x, y, x + 1, y - 1);
            }
         }
      }

      // An exception here ends the particle pass quietly, so formations not yet reached are not
      // drawn this frame.
      try {
         for(int i = entities2.size() - 1; i >= 0; --i) {
            Formation formation = (Formation)entities2.elementAt(i);
            switch(unitTypes[formation.typeIndex].params[4]) {
            case 0:
               for(int j = 0; j < formation.members.size(); ++j) {
                  Debris particle;
                  // Only particles whose life has reached maxLife are drawn.
                  if((particle = (Debris)formation.members.elementAt(j)).life >= particle.maxLife) {
                     g.setColor(particle.color);
                     g.fillRect((particle.x - camera.x) * GameMap.scale + 512 >> 10, (particle.y - camera.y) * GameMap.scrollOffset + 512 >> 10, particle.width, particle.height);
                  }
               }
               break;
            case 1:
               for(int j = 0; j < formation.members.size(); ++j) {
                  Debris particle;
                  if((particle = (Debris)formation.members.elementAt(j)).life >= particle.maxLife) {
                     int sprite = unitTypes[formation.typeIndex].params[27];
                     // Animation frame is life * frameScale / frames, using integer division.
                     menuBackground.draw(g, sprite, particle.life * particle.frameScale / particle.frames, (particle.x - camera.x) * GameMap.scale + 512 >> 10, (particle.y - camera.y) * GameMap.scrollOffset + 512 >> 10, 0);
                  }
               }
               break;
            case 3:
               for(int j = 0; j < formation.members.size(); ++j) {
                  Debris particle;
                  if((particle = (Debris)formation.members.elementAt(j)).life >= particle.maxLife) {
                     g.setColor(particle.color);
                     // Style 3 draws each particle as a line from (x, y) to (x2, y2).
                     g.drawLine((particle.x - camera.x) * GameMap.scale + 512 >> 10, (particle.y - camera.y) * GameMap.scrollOffset + 512 >> 10, (particle.x2 - camera.x) * GameMap.scale + 512 >> 10, (particle.y2 - camera.y) * GameMap.scrollOffset + 512 >> 10);
                  }
               }
               break;
            default:
               break;
            }
         }
      } catch (Exception e) {
      }

      // Drawn last so the fill covers the whole scene.
      if(countdown > 0) {
         g.setColor(countdownStart);
         g.fillRect(0, 0, 240, 320);
      }
   }
}
