import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

public final class GameCanvas extends FullCanvas implements Runnable {
   private static int[] pairBuf = new int[2];
   private static long frameStamp;
   private static int comboMultiplier;
   static int bonusIndex;
   public static int sfxCounter;
   public static boolean bonusEnabled;
   private static int cooldownTicks;
   private static int cameraX;
   private static int cameraY;
   public static int[] levelData;
   private static int[] auxBuffer;
   public static int energy;
   public static int score;
   private static final byte[] animFrames = new byte[]{0, 1, 2, 3, 4, 3, 2, 1};
   private static int candidateCount;
   private static short[][] candidates = new short[50][4];
   private static byte[] buttonBuffer = new byte[5];
   private static byte bossKills;
   private static final short[] angleSteps = new short[]{3840, 2560, 1280, 0};
   private static int frameCount;
   private static int currentTrigger;
   private static int animFrame;
   private static int menuScroll;
   private static byte cursorDir = 0;
   private static byte[] eventTypes = new byte[8];
   private static short[] eventArgs = new short[8];
   private static int eventCount;
   private static int[] posX = new int[100];
   private static int[] posY = new int[100];
   private static int[] offsetY = new int[100];
   private static short[] velX = new short[100];
   private static short[] velY = new short[100];
   private static short[] accel = new short[100];
   private static byte[] kind = new byte[100];
   private static byte[] actorFrame = new byte[100];
   private static byte[] nextLink = new byte[100];
   private static short[] actorDirection = new short[100];
   private static byte[] actorState = new byte[100];
   private static byte[] actorTimer = new byte[100];
   private static short[] actorCounter = new short[100];
   private static byte[] flags = new byte[100];
   private static short[] actorTargetDir = new short[100];
   private static short[] actorTileX = new short[100];
   private static short[] actorTileY = new short[100];
   private static byte[] buttonStates = new byte[16];
   private static byte actorListHead;
   private static int activeEvent;
   private static int eventTableBase;
   private static int[] eventOffsets;
   private static int seed;
   private static int dataOffset;
   private static boolean[] active;
   private static byte[] tileFlags = new byte[256];
   static int worldIndex;
   static int subStage;
   private static int cameraDelay;
   private static int actionTimer;
   private static int minY;
   public static short[][] tileMap = (short[][])null;
   private boolean initialized = false;
   private static boolean altMode;
   private static int frameIndex;
   private static int playerX;
   private static int playerY;
   private static int cameraTile;
   private static int mapTileOriginX;
   private static int mapTileOriginY;
   private static int mapWidth2;
   private static int mapHeight;
   private static byte[][] occupancyGrid;
   private static int activeEntity;
   private static short delay;
   private static int heldItem;
   private static boolean gameOver;
   private static boolean altMode2;
   private static boolean[] eventFlags;
   private static boolean exitReached;
   private static int bannerIndex;
   private static int lastPickup;
   private static int endingTimer;

   private static void tickEntity(byte slot) {
      // The new entity goes halfway between this actor and the player, one tile (4096) higher.
      int screenX = posX[slot] - playerX >> 1;
      int screenY = posY[slot] - playerY >> 1;
      spawnEntity(screenX + playerX, screenY + playerY - 4096, 0);
      switch(kind[slot]) {
      case 5:
         explodeSprite(slot);
         return;
      case 7:
         Engine.playSound(0);
         actorTargetDir[slot]--;
         // The frame check keeps the burst from repeating. The actor is removed once the counter
         // reaches zero or below.
         if (actorTargetDir[slot] == 2 && actorFrame[slot] != 2) {
            spawnEntities(posX[slot], posY[slot], 64, 20, 4, true, true);
            actorFrame[slot] = 2;
            actorCounter[slot] = 90;
            return;
         }

         if (actorTargetDir[slot] > 0) {
            return;
         }

         removeEntity(slot);
         return;
      case 9:
         --actorTargetDir[slot];
         if (actorTargetDir[slot] > 0) {
            Engine.playSound(0);
            return;
         }

         // earlier kills fall through to the camera focus of case 3
         switch(bossKills) {
         case 0:
            eventFlags[84] = true;
         case 1:
            bannerIndex = 86 + bossKills;
         case 3:
            // Kill 3 reuses the button slot of kill 2; kills 0 and 1 use their own. The slot
            // number is stored negated in activeEvent.
            int other = buttonBuffer[bossKills == 3 ? 2 : bossKills];
            activeEvent = -other;
            centerCamera((posX[other] >> 8) + 32, posY[other] >> 8, -1);
            actionTimer = 3;
            cameraDelay = 20;
            break;
         case 4:
            endingTimer = 40;
            altMode2 = true;
            break;
         default:
            break;
         }

         spawnEntities(posX[slot], posY[slot], 32, 40, 6, false, true);
         // This tests the count before the increment below, so the second and third kills turn the
         // actor into kind 1 instead of freeing it.
         if (bossKills != 2 && bossKills != 3) {
            freeSlot(slot);
         } else {
            kind[slot] = 1;
            actorFrame[slot] = 0;
            velX[slot] = (short)nextRandom();
            velY[slot] = 4;
         }

         ++bossKills;
         return;
      case 72:
         setEntityVelocity(slot, (short)1280, (short)-768, currentTrigger);
         actorTileX[slot] = 0;
         Engine.playSound(7);
         return;
      case 74:
         if (actorTargetDir[slot] > 0) {
            actorTargetDir[slot]--;
         }

         Engine.playSound(0);
         return;
      case 78:
         actorTargetDir[slot]--;
         setEntityVelocity(slot, (short)1280, (short)-768, currentTrigger);
         spawnEntities(posX[slot], posY[slot] + offsetY[slot] - 4096, 8, 8, 1, false, true);
         actorState[slot] = 19;
         actorCounter[slot] = 20;
         Engine.playSound(7);
      }
   }

   private static void removeEntity(byte slot) {
      spawnEntities(posX[slot], posY[slot], 64, 20, 4, true, true);
      freeSlot(slot);
      spawnSparks(posX[slot], posY[slot], 4, 0, 512, 12);
   }

   private static void setEntityVelocity(int slot, short angle, short accelValue, int mode) {
      if (mode == -1) {
         // Angles wrap at 512, so adding 256 and masking keeps 0..511: 1280 + 256 = 1536 becomes
         // 0.
         short dirAngle = (short)(angle + 256 & 511);
         velX[slot] = (short)sine(dirAngle);
         velY[slot] = (short)cosine(dirAngle);
      } else {
         velX[slot] = velY[slot] = 0;
         // Modes 0, 2 and 4 pick up, right and down; any other non-negative mode moves left.
         if (mode == 0) {
            velY[slot] = (short)(-angle);
         } else if (mode == 2) {
            velX[slot] = angle;
         } else if (mode == 4) {
            velY[slot] = angle;
         } else {
            velX[slot] = (short)(-angle);
         }
      }

      accel[slot] = accelValue;
      // The state 14 check has to run before actorState is overwritten with 15 at the end.
      if (kind[slot] == 72) {
         if (actorState[slot] == 14) {
            drawSprite(actorTileX[slot]);
         }

         actorTimer[slot] = 0;
         actorFrame[slot] = 90;
         actorTargetDir[slot] = 3;
         actorTileY[slot] = 0;
         if (mode != -1) {
            actorDirection[slot] = (short)mode;
         }

         // Bit 0 follows the global currentTrigger, not the mode argument.
         if (currentTrigger > 2) {
            flags[slot] = (byte)(flags[slot] | 1);
         } else {
            flags[slot] &= -2;
         }
      }

      actorState[slot] = 15;
   }

   private static void recordEvent(byte type, short arg) {
      // Only recorded in altMode; once all 8 entries are used, later events are dropped.
      if (altMode && eventCount < eventTypes.length) {
         eventTypes[eventCount] = type;
         eventArgs[eventCount] = arg;
         eventCount++;
      }

   }

   private static boolean bumpNearbyEntities(byte slot, int radius) {
      // Walks the actor list through nextLink until -1. The result is always false.
      for(byte other = actorListHead; other != -1; other = nextLink[other]) {
         if (other != slot && approxDistanceTo(posX[other], posY[other], posX[slot], posY[slot]) < radius) {
            switch(kind[other]) {
            case 5:
               if (actorCounter[other] == 0) {
                  explodeSprite(other);
                  if (kind[slot] == 74 && actorTargetDir[slot] > 0) {
                     actorTargetDir[slot] -= 2;
                  }
               }
               break;
            case 7:
               removeEntity(other);
               break;
            case 72:
               if (actorState[other] == 7 || actorState[other] == 10) {
                  setEntityVelocity(other, (short)256, (short)-112, actorDirection[slot]);
                  actorTileX[other] = 0;
                  Engine.playSound(0);
                  if (kind[slot] == 72) {
                     // The score gain grows threefold per hit by a kind 72 actor: multiplier 1
                     // adds 1, then 3, then 9.
                     score += comboMultiplier;
                     comboMultiplier *= 3;
                  }
               }
               break;
            case 74:
               if (kind[slot] == 7) {
                  if (actorTargetDir[other] > 0) {
                     actorTargetDir[other] -= 2;
                  }

                  removeEntity(slot);
                  break;
               }

               if (kind[slot] != 74) {
                  --actorTargetDir[other];
                  if (kind[slot] == 72) {
                     actorTileX[slot] = 0;
                  } else {
                     // This reverses and halves the velocity. The arithmetic shift rounds down:
                     // 300 becomes -150 and -301 becomes 150, while 301 becomes -151.
                     velX[slot] = (short)(-velX[slot] >> 1);
                     velY[slot] = (short)(-velY[slot] >> 1);
                  }
               }
            }
         }
      }

      return false;
   }

   private static void placeBomb(int dataIndex, int activeIndex, boolean force, short strength) {
      // One tile is 4096 units, so field 2 adds half a tile: tile 5 with offset 1 gives 20480 +
      // 2048 = 22528.
      int worldX = (levelData[dataIndex + 0] << 12) + (levelData[dataIndex + 2] << 11);
      int worldY = (levelData[dataIndex + 1] << 12) + (levelData[dataIndex + 3] << 11);
      int power = strength << 6;
      // cursorDir is shared with stepEntity, so hits on either kind of target count toward the
      // same third hit.
      ++cursorDir;
      if (cursorDir >= 3 || levelData[dataIndex + 11] == 24 || force) {
         cursorDir = 0;
         copyTileBlock(dataIndex, true);
         active[activeIndex] = false;
         spawnSparks(worldX, worldY, 12, power, 240, levelData[dataIndex + 11]);
         Engine.playSound(1);
      } else {
         Engine.playSound(3);
         spawnSparks(worldX, worldY, 6, power, 200, levelData[dataIndex + 11]);
      }

   }

   private static void stepEntity(int entryBase, int index, boolean force) {
      int worldX = (levelData[entryBase + 0] << 12) + (levelData[entryBase + 2] << 11);
      int worldY = (levelData[entryBase + 1] << 12) + (levelData[entryBase + 3] << 11);
      ++cursorDir;
      if (cursorDir >= 3 || force) {
         cursorDir = 0;
         spawnEntities(levelData[entryBase + 0] << 12, levelData[entryBase + 1] << 12, 32, 32, 10, true, false);
         delay = 10;
         activeEntity = entryBase;
         active[index] = false;
         heldItem = levelData[entryBase + 11];
         score += 250;
      } else {
         spawnSparks(worldX, worldY, 6, currentTrigger << 6, 200, levelData[entryBase + 11]);
         Engine.playSound(3);
      }

   }

   private static void drawSprite(short id) {
      int entry = eventTableBase + id * 5;
      switch(levelData[entry + 4]) {
      case 0:
         drawTileBlock(20, 30, levelData[entry] - 1, levelData[entry + 1], 2, 2);
         break;
      case 1:
         drawTileBlock(21, 78, levelData[entry] - 1, levelData[entry + 1], 2, 2);
         break;
      case 2:
         drawTileBlock(45, 80, levelData[entry] - 1, levelData[entry + 1], 3, 3);
         break;
      case 3:
         drawTileBlock(43, 78, levelData[entry] - 1, levelData[entry + 1], 2, 2);
         break;
      case 4:
         drawTileBlock(23, 105, levelData[entry] - 1, levelData[entry + 1], 2, 2);
         break;
      case 20:
         drawTileBlock(20, 10, levelData[entry] - 1, levelData[entry + 1], 2, 2);
         break;
      case 21:
         drawTileBlock(20, 0, levelData[entry] - 1, levelData[entry + 1], 3, 3);
         break;
      case 22:
         drawTileBlock(2, 20, levelData[entry] - 1, levelData[entry + 1], 2, 2);
      }

      // The stored offset must be zero or negative: -100 becomes 101, the next index, and an end
      // marker (-1) at that index parks the entry at -1.
      eventOffsets[id] = -eventOffsets[id] + 1;
      if (levelData[eventOffsets[id]] == -1) {
         eventOffsets[id] = -1;
      }

   }

   private static void advanceScroll() {
      if (consumeKey(512)) {
         if (menuScroll + 3 >= Engine.textLines.size()) {
            if (!exitReached) {
               runScriptCommand();
            }
         } else {
            menuScroll += 3;
         }
      }

   }

   private static boolean loadResources() {
      InputStream resourceAsStream = ((Object)Hulk.gameScreen).getClass().getResourceAsStream("/char.bin");

      try {
         levelData = new int[5508];

         for(int i = 0; i < 5508; ++i) {
            // stored as signed bytes
            int read = resourceAsStream.read();
            // Bytes above 127 wrap to negatives (200 becomes -56). At end of stream read() returns
            // -1, which passes through, so a short file pads the rest with -1.
            if (read > 127) {
               read -= 256;
            }

            levelData[i] = read;
         }
      } catch (Exception ignored) {
      }

      resourceAsStream = ((Object)Hulk.gameScreen).getClass().getResourceAsStream("/short.bin");

      try {
         auxBuffer = new int[3428];

         for(int i = 0; i < 3428; ++i) {
            // big-endian signed 16-bit values
            int read = resourceAsStream.read();
            int low = resourceAsStream.read() & 255;
            if ((read & 128) != 0) {
               // The sign is extended from the high byte: bytes 0xFF, 0x38 give -200.
               auxBuffer[i] = low | -65536 | read << 8;
            } else {
               auxBuffer[i] = low | read << 8;
            }
         }
      } catch (Exception ignored) {
      }

      return true;
   }

   private static final void spawnEntity(int x, int y, int frame) {
      byte slot = allocSlot();
      kind[slot] = -10;
      if (frame == 0) {
         // Masking with 127 keeps the value non-negative, so a frame of 0 picks a random frame
         // from 0 to 5.
         actorFrame[slot] = (byte)((nextRandom() & 127) % 6);
      } else {
         actorFrame[slot] = (byte)frame;
      }

      posX[slot] = x;
      posY[slot] = y;
   }

   private static final void pushEntities() {
      byte next;
      for(byte cur = actorListHead; cur != -1; cur = next) {
         // The next link is taken before the body runs.
         next = nextLink[cur];
         if (kind[cur] == 7) {
            while(checkPlayerHit(cur, 32, 12)) {
               // The actor moves down one whole tile at a time until it no longer touches the
               // player.
               posY[cur] += 4096;
            }
         }
      }

   }

   private static void updateCreature(byte slot) {
      if (actorState[slot] == 6) {
         // The actor waits in state 6 until it is within 8192 (two tiles), then plays 10 frames
         // from the table at 4351, cycling every 7, before it bursts and frees itself.
         if (approxDistance(posX[slot], posY[slot]) < 8192) {
            actorState[slot] = 10;
            actorCounter[slot] = 0;
         }
      } else if (actorCounter[slot] >= 10) {
         spawnSparks(posX[slot], posY[slot], 6, 0, 512, 12);
         spawnEntities(posX[slot], posY[slot], 32, 32, 4, true, true);
         freeSlot(slot);
      } else {
         actorFrame[slot] = (byte)levelData[4351 + actorCounter[slot] % 7];
         actorCounter[slot]++;
      }

   }

   private static void registerTiles(int start) {
      // This runs only while no pickup list is registered. clearTiles resets lastPickup to -1,
      // which allows the next one.
      if (lastPickup == -1) {
         lastPickup = start;

         while(true) {
            // The list holds x,y pairs and ends at -1.
            while(levelData[start] != -1) {
               int tx = levelData[start];
               ++start;
               int ty = levelData[start];
               ++start;
               tileMap[ty][tx] = 150;
               candidates[candidateCount][0] = (short)tx;
               candidates[candidateCount][1] = (short)ty;
               candidates[candidateCount][2] = 0;
               candidates[candidateCount][3] = 150;
               ++candidateCount;
            }

            return;
         }
      }

   }

   private static void clearTiles(int pos) {
      while(true) {
         while(levelData[pos] != -1) {
            int tx = levelData[pos];
            ++pos;
            int ty = levelData[pos];
            ++pos;
            tileMap[ty][tx] = 154;
            drawTileBlock(-1, -1, tx, ty, 1, 1);
            removeCandidatesIn(tx, ty, 1, 1);
         }

         lastPickup = -1;
         return;
      }
   }

   private static void spawnPowerUp(int x, int y) {
      byte slot = allocSlot();
      kind[slot] = 78;
      posX[slot] = x << 12;
      posY[slot] = y << 12;
      // -9216 places the sprite 2.25 tiles above its base.
      offsetY[slot] = -9216;
      actorFrame[slot] = 0;
      actorTileX[slot] = -1;
      actorTimer[slot] = (byte)nextRandom();
      actorState[slot] = 22;
      actorDirection[slot] = 0;
      actorTargetDir[slot] = 3;
   }

   static void applySettings() {
      Engine.stageProgress = (byte)sfxCounter;
      bonusEnabled = altMode;
      cooldownTicks = 37;
      cameraX = cameraY = 0;
      // The minimum is written back to energy itself, not only to the save. Example: 22016 >> 9
      // gives a tag of 43.
      if (energy < 22016) {
         energy = 22016;
      }

      Engine.saveVersionTag = (byte)(energy >> 9);
      if (worldIndex == 0) {
         Engine.tierProgress = 0;
      } else if (worldIndex == 1) {
         Engine.tierProgress = (byte)(1 + subStage);
      } else {
         // Worlds after 1 map to world + 3, so world 2 stores 5.
         Engine.tierProgress = (byte)(worldIndex + 3);
      }

      Engine.writeSave();
   }

   private static void updateActive(int count) {
      for(int i = 0; i < count; ++i) {
         // The flag is cleared first, so each entry is handled once per activation.
         if (active[i]) {
            active[i] = false;
            // Entries are 12 ints long, and field 10 selects the handling.
            int base = dataOffset + i * 12;
            switch(levelData[base + 10]) {
            case 0:
               int x = levelData[base + 0];
               // This tile goes two rows above the entry's row.
               int y = levelData[base + 1] - 2;
               tileMap[y][x] = 110;
               removeCandidatesIn(x, y, 1, 1);
               copyTileBlock(base, false);
               break;
            case 1:
            case 5:
            case 14:
               copyTileBlock(base, false);
               break;
            case 6:
            case 10:
               x = levelData[base + 0];
               y = levelData[base + 1];
               // Types 6 and 10 fall through to also set the left tile, which covers two tiles.
               tileMap[y][x + 1] = 220;
            case 7:
            case 11:
               x = levelData[base + 0];
               y = levelData[base + 1];
               tileMap[y][x] = 220;
               copyTileBlock(base, false);
            }
         }
      }

   }

   private static void showResults(int level) {
      Engine.beginMessageBox((byte)4);
      Engine.addMenuItem(Texts.localizedStrings[level], false);
      Engine.addMenuItem(Texts.localizedStrings[17] + " " + score, false);
      // A time bonus is added only when timeOverride is nonzero. Example: limit 120 and time 100
      // give 20 * 250 = 5000. Out of energy gives no bonus.
      if (Engine.timeOverride != 0L) {
         int limit = 120;
         if (bonusIndex == 4) {
            limit += 30;
         }

         int remaining = limit - (int)Engine.timeOverride;
         if (remaining < 0 || energy == 0) {
            remaining = 0;
         }

         int bonus = remaining * 250;
         Engine.addMenuItem(Texts.localizedStrings[186] + " " + bonus, false);
         // The bonus goes into score here, so each call adds it again.
         score += bonus;
         Engine.addMenuItem(Texts.localizedStrings[187] + " " + score, false);
      }

      Engine.addMenuItem(Texts.localizedStrings[22], true);
   }

   private static void updateVisibility() {
      if (occupancyGrid != null) {
         // The mask is bits 0 and 4, plus bit 1 outside worlds 3 and 8.
         int mask = 17;
         if (worldIndex != 3 && worldIndex != 8) {
            mask |= 2;
         }

         for(int row = 0; row < mapHeight; ++row) {
            for(int col = 0; col < mapWidth2; ++col) {
               // The tile id masked to 0..255 indexes the 256-entry flag table. Only bit 0 of each
               // grid cell is changed.
               if ((tileFlags[tileMap[row + mapTileOriginY][col + mapTileOriginX] & 255] & mask) != 0) {
                  occupancyGrid[row][col] = (byte)(occupancyGrid[row][col] | 1);
               } else {
                  occupancyGrid[row][col] = (byte)(occupancyGrid[row][col] & -2);
               }
            }
         }
      }

   }
}
