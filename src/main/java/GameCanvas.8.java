import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

public final class GameCanvas extends FullCanvas implements Runnable
{
  private static int[] pairBuf = new int[2];
  static boolean hardMode;
  public static int sfxCounter;
  private static int cooldownTicks;
  private static int cameraX;
  private static int cameraY;
  private static int[] auxBuffer;
  public static int energy;
  public static int score;
  private static final byte[] animFrames = {0, 1, 2, 3, 4, 3, 2, 1};
  private static int[][] directionVectors;
  private static byte[] buttonBuffer = new byte[5];
  private static final short[] angleSteps = {3840, 2560, 1280, 0};
  private static int frameCount;
  private static int animFrame;
  private static int activeShots;
  private static int hitCount;
  private static int playerIndex;
  /**
   * Parallel per-actor arrays indexed by a byte slot, so 100 slots fit in the byte range; nextLink
   * chains slots in draw order, with -1 ending the list.
   */
  private static int posX[] = new int[100];
  private static int posY[] = new int[100];
  private static int offsetY[] = new int[100];
  private static short velX[] = new short[100];
  private static short velY[] = new short[100];
  private static short accel[] = new short[100];
  private static byte kind[] = new byte[100];
  private static byte actorFrame[] = new byte[100];
  private static byte nextLink[] = new byte[100];
  private static short actorDirection[] = new short[100];
  private static byte actorState[] = new byte[100];
  private static byte actorTimer[] = new byte[100];
  private static short actorCounter[] = new short[100];
  private static byte flags[] = new byte[100];
  private static short actorTargetDir[] = new short[100];
  private static short actorTileX[] = new short[100];
  private static short actorTileY[] = new short[100];
  private static byte cursorA;
  private static int[] sparkX = new int[16];
  private static int[] sparkY = new int[16];
  private static short[] sparkVx = new short[16];
  private static short[] sparkVy = new short[16];
  private static byte[] sparkFrame = new byte[16];
  private static byte[] sparkLife = new byte[16];
  private static byte actorListHead;
  private static int distance;
  private static int seed;
  private static byte[] tileFlags = new byte[256];
  static int worldIndex;
  private static int cameraX2;
  private static int cameraY2;
  private static int minY;
  public static short[][] tileMap = (short[][])null;
  public static DirectGraphics directGraphics;
  private static int frameIndex;
  private static int playerX;
  private static int playerY;
  private static int cameraTile;
  private static int mapMaxX;
  private static int fixedBaseY;
  private static int mapMaxY;
  private static int mapTileOriginX;
  private static int mapTileOriginY;
  private static int mapWidth2;
  private static int mapHeight;
  private static byte[][] occupancyGrid;
  private static int eventType;
  private static int eventParam;
  private static boolean altMode2;
  private static boolean flagU;
  private static int lastPickup;
  
  private static void updateActor(byte actor)
  {
    if (actor == playerIndex)
    {
      actorFrame[actor] = 93;
      actorTimer[actor]++;
      // Alternates frames 93 and 94 every 4 ticks.
      if ((actorTimer[actor] & 0x4) == 0) {
        actorFrame[actor] += 1;
      }
      if (frameCount != 12)
      {
        posX[actor] = playerX;
        // One unit below playerY, so the Y sort places it after anything at playerY.
        posY[actor] = (playerY + 1);
      }
      return;
    }
    switch (actorState[actor])
    {
    case 2: 
      byte timer = actorTimer[actor];
      actorTimer[actor] = (byte)(actorTimer[actor] + 1);
      if (timer < 21)
      {
        if (timer > 2)
        {
          if ((timer > 12) && ((timer & 0x1) != 0))
          {
            // On odd ticks 13-20 flag bit 0x2 is cleared and the frame is left as it is; ticks 0-2
            // show frames 90-92, and later ticks hold 92.
            flags[actor] = ((byte)(flags[actor] & 0xFFFFFFFD));
            return;
          }
          timer = 2;
        }
        actorFrame[actor] = ((byte)(timer + 90));
        return;
      }
      // After 21 ticks the actor ends; activeShots and hitCount drop together.
      activeShots--;
      releaseLevel();
      if ((hitCount != 0) || (eventType == 0))
      {
        freeSlot(actor);
        return;
      }
      // Reuses the slot at tile (eventType, eventParam), offset half a tile across and 15/16 of a
      // tile down.
      posX[actor] = (2048 + (eventType << 12));
      posY[actor] = (3840 + (eventParam << 12));
      kind[actor] = 4;
      actorFrame[actor] = 3;
      actorCounter[actor] = 0;
      velX[actor] = 0;
      // Reads the frame set just above, so velY is 6; keep the order.
      velY[actor] = ((short)(3 + actorFrame[actor]));
      if (sfxCounter == 0) {
        triggerScript(11);
      }
      return;
    case 23: 
    case 7: 
      int dist1 = approxDistance(posX[actor], posY[actor]);
      if (dist1 < 8192) {
        recordEvent(actor, (short)5632);
      }
      // Target tiles are stored in pixels; <<8 returns them to the 8-bit fractional position units
      // (12 bits per tile).
      int tx = actorTileX[actor] << 8;
      int ty = actorTileY[actor] << 8;
      int dist2 = approxDistance(tx, ty);
      // Uses the same distance window as pickDirection, so a target the player has moved away from
      // is replaced.
      if ((dist2 > 20480) || (dist2 < 10240))
      {
        pickDirection(actor);
        tx = actorTileX[actor] << 8;
        ty = actorTileY[actor] << 8;
      }
      // -1 means no free target was found, so the actor heads straight for the player instead.
      if (actorTargetDir[actor] == -1)
      {
        chaseTarget(actor);
        return;
      }
      actorDirection[actor] = computeHeading(posX[actor], posY[actor], tx, ty);
      actorTimer[actor] = ((byte)(actorTimer[actor] + 1));
      int facing = facingFrame(actor) << 3;
      actorFrame[actor] = ((byte)(facing + (actorTimer[actor] & 0x7) + 0));
      // distance was just set by computeHeading to the target; 1280 is 5 pixels.
      if (distance < 1280)
      {
        actorTimer[actor] = 0;
        actorState[actor] = 10;
        actorCounter[actor] = 10;
        return;
      }
      int speed;
      if (actorState[actor] == 23)
      {
        actorCounter[actor] = ((short)(actorCounter[actor] - 1));
        if ((actorCounter[actor] == 0) || (dist1 > 12800)) {
          actorState[actor] = 7;
        }
        if ((flags[actor] & 0x8) == 0)
        {
          actorFrame[actor] = ((byte)(facing + ((actorTimer[actor] & 0xF) >> 1) + 40));
          flags[actor] = ((byte)(flags[actor] ^ 0x1));
          speed = 384;
        }
        else
        {
          speed = 512;
        }
      }
      else
      {
        speed = 640;
      }
      // Move each axis separately so a blocked tile only stops that axis
      int nx = posX[actor] + (sine(actorDirection[actor]) * speed >> 10);
      if (nx < cameraTile) {
        nx = cameraTile;
      } else if (nx > mapMaxX) {
        nx = mapMaxX;
      }
      int tileX = (nx >> 12) - mapTileOriginX;
      int tileY = (posY[actor] >> 12) - mapTileOriginY;
      // Occupancy bit 0x1 blocks movement; bit 0x2 only marks reserved targets and is ignored
      // here.
      if ((occupancyGrid[tileY][tileX] & 0x1) == 0) {
        posX[actor] = nx;
      } else {
        // If X was blocked, the Y test uses the column the actor is still in.
        tileX = (posX[actor] >> 12) - mapTileOriginX;
      }
      int ny = posY[actor] + (cosine(actorDirection[actor]) * speed >> 10);
      if (ny < fixedBaseY) {
        ny = fixedBaseY;
      } else if (ny > mapMaxY) {
        ny = mapMaxY;
      }
      int tileY2 = (ny >> 12) - mapTileOriginY;
      if ((occupancyGrid[tileY2][tileX] & 0x1) == 0) {
        posY[actor] = ny;
      }
      return;
    case 8: 
      // Gravity of 384 per tick on height; landing is when height goes above 0.
      accel[actor] = ((short)(accel[actor] + 384));
      posX[actor] += velX[actor];
      posY[actor] += velY[actor];
      offsetY[actor] += accel[actor];
      actorFrame[actor] = 23;
      if (offsetY[actor] > 0)
      {
        pickDirection(actor);
        actorState[actor] = 7;
      }
      return;
    case 10: 
      chaseTarget(actor);
      return;
    case 14: 
      // stepActor moves only for directions 0, 2, 4 and 6.
      stepActor(actor, 640);
      actorTimer[actor] = ((byte)(actorTimer[actor] + 1 & 0x7));
      int dirFrame = animFrames[actorDirection[actor]] << 3;
      actorFrame[actor] = ((byte)(dirFrame + actorTimer[actor] + 0));
      if ((actorDirection[actor] > 0) && (actorDirection[actor] < 4)) {
        flags[actor] = ((byte)(flags[actor] | 0x1));
      } else {
        flags[actor] = ((byte)(flags[actor] & 0xFFFFFFFE));
      }
      // After the countdown the actor waits until it is inside the area, then loads a stage and
      // starts seeking.
      if (actorCounter[actor] == 0)
      {
        if (isInsideArea(actor))
        {
          loadStage(actorTileX[actor]);
          pickDirection(actor);
          actorState[actor] = 7;
        }
        return;
      }
      actorCounter[actor] = ((short)(actorCounter[actor] - 1));
      return;
    case 15: 
      int frm = actorTimer[actor] >> 2;
      if (frm > 2) {
        frm = 2;
      }
      actorFrame[actor] = ((byte)(90 + frm));
      posX[actor] += velX[actor];
      posY[actor] += velY[actor];
      offsetY[actor] += accel[actor];
      accel[actor] = ((short)(accel[actor] + 384));
      if (actorTileX[actor] == 1) {
        handleContacts(actor);
      }
      if (checkCollision(actor)) {
        switch (worldIndex)
        {
        case 0:
        case 4: 
          if (flagU)
          {
            score += 100;
            actorState[actor] = 17;
            actorCounter[actor] = 6;
            accel[actor] = 0;
            actorFrame[actor] = 96;
            GameMenu.playSound(8);
          }
          reverseVelocity(actor);
          break;
        case 2: 
          if (!flagU) {
            reverseVelocity(actor);
          }
          break;
        case 3: 
          // offsetY is height with negative meaning up; -2048 is at least 8 pixels off the ground.
          if (((flagU) || (velY[actor] > 0)) && (offsetY[actor] <= -2048))
          {
            GameMenu.playSound(4);
            actorState[actor] = 21;
            posY[actor] -= 3584;
            actorFrame[actor] = 93;
            if (velY[actor] > 0) {
              actorTargetDir[actor] = 500;
            } else {
              actorTargetDir[actor] = ((short)((posY[actor] >> 12) - 1));
            }
          }
          else
          {
            reverseVelocity(actor);
          }
          
          break;
        default: 
          reverseVelocity(actor);
        }
      }
      // In this state actorTileX is used as a switch, not as a target.
      if ((actorTileX[actor] == 1) && (offsetY[actor] < 2048)) {
        bumpNearbyEntities(actor, 4096);
      }
      if (offsetY[actor] > 0)
      {
        // Bounce on landing, losing speed each time
        offsetY[actor] = 0;
        if (actorState[actor] != 17)
        {
          // Each landing reverses the fall speed at a quarter, e.g. 2048 becomes -512, and cuts
          // ground speed by a third, e.g. 300 becomes 200.
          accel[actor] = ((short)(-accel[actor] >> 2));
          velX[actor] = ((short)(velX[actor] - velX[actor] / 3));
          velY[actor] = ((short)(velY[actor] - velY[actor] / 3));
          // In this state actorTargetDir counts the bounces left; at zero the actor goes to state
          // 2 from tick 12.
          actorTargetDir[actor] = ((short)(actorTargetDir[actor] - 1));
          if (actorTargetDir[actor] == 0)
          {
            if ((flags[actor] & 0x8) != 0) {
              score += 100;
            } else {
              score += 50;
            }
            actorState[actor] = 2;
            actorTimer[actor] = 12;
          }
        }
      }
      actorTimer[actor] = ((byte)(actorTimer[actor] + 1));
      return;
    case 17: 
      if ((actorCounter[actor] & 0x1) == 0) {
        actorFrame[actor] = 96;
      } else {
        actorFrame[actor] = 92;
      }
      offsetY[actor] += accel[actor];
      if (offsetY[actor] > 0) {
        offsetY[actor] = 0;
      } else {
        accel[actor] = ((short)(accel[actor] + 192));
      }
      if (actorCounter[actor] > 0)
      {
        actorCounter[actor] = ((short)(actorCounter[actor] - 1));
      }
      else
      {
        actorState[actor] = 2;
        // Timer 21 makes the next state-2 update expire the actor at once.
        actorTimer[actor] = 21;
      }
      return;
    case 21: 
      actorTimer[actor] = ((byte)(actorTimer[actor] + 1 & 0x3));
      actorFrame[actor] = ((byte)(93 + (actorTimer[actor] >> 1)));
      posX[actor] += velX[actor];
      posY[actor] += velY[actor];
      if (velY[actor] < 0) {
        // Friction of 128 per tick towards zero on each axis; the fall speed is capped at 2560.
        velY[actor] = ((short)(velY[actor] + 128));
      } else if (velY[actor] > 0) {
        velY[actor] = ((short)(velY[actor] - 128));
      }
      if (velX[actor] < 0) {
        velX[actor] = ((short)(velX[actor] + 128));
      } else if (velX[actor] > 0) {
        velX[actor] = ((short)(velX[actor] - 128));
      }
      offsetY[actor] += accel[actor];
      accel[actor] = ((short)(accel[actor] + 384));
      if (accel[actor] > 2560) {
        accel[actor] = 2560;
      }
      int screenY = posY[actor] + offsetY[actor] >> 8;
      // More than 240 pixels below the camera the actor is freed; otherwise, for direction 0, the
      // smallest tile row reached is kept.
      if (screenY - cameraY2 > 240)
      {
        activeShots--;
        releaseLevel();
        freeSlot(actor);
      }
      else if (actorDirection[actor] == 0)
      {
        int row = screenY >> 4;
        if (row < actorTargetDir[actor]) {
          actorTargetDir[actor] = ((short)row);
        }
      }
      break;
    }
  }
  
  private static void releaseLevel()
  {
    hitCount -= 1;
    // The shared state resets only when the last counted actor ends.
    if (hitCount == 0)
    {
      altMode2 = false;
      occupancyGrid = (byte[][])null;
      if (!hardMode)
      {
        cooldownTicks = 36;
        cameraX = 0;
        cameraY = 0;
      }
      if (lastPickup != -1) {
        clearTiles(lastPickup);
      }
    }
  }
  
  private static void reverseVelocity(byte actor)
  {
    if (velX[actor] < 0) {
      // Moving left snaps to the start of the next tile; moving right snaps one pixel short of the
      // current tile. The mask assumes positions are non-negative and below 2^24.
      posX[actor] = ((posX[actor] & 0xFFF000) + 4096);
    } else if (velX[actor] > 0) {
      posX[actor] = ((posX[actor] & 0xFFF000) - 256);
    }
    if (velY[actor] < 0) {
      posY[actor] = ((posY[actor] & 0xFFF000) + 4096);
    } else if (velY[actor] > 0) {
      posY[actor] = ((posY[actor] & 0xFFF000) - 256);
    }
    // Halves and then reverses, e.g. 300 becomes -150.
    velX[actor] = ((short)(velX[actor] >> 1));
    velY[actor] = ((short)(velY[actor] >> 1));
    velX[actor] = ((short)-velX[actor]);
    velY[actor] = ((short)-velY[actor]);
  }
  
  private static void chaseTarget(byte actor)
  {
    int dir = traceDirection(posX[actor], posY[actor]);
    if (dir != -1) {
      actorDirection[actor] = ((short)dir);
    }
    int facing = facingFrame(actor) << 1;
    actorFrame[actor] = ((byte)(facing + 80 + 1));
    if (dir == -1)
    {
      pickDirection(actor);
      if (actorTargetDir[actor] != -1)
      {
        actorState[actor] = 7;
        actorTimer[actor] = 0;
      }
    }
    else if ((distance < 22528) && (distance > 8192))
    {
      if ((flags[actor] & 0x8) == 0)
      {
        actorTimer[actor] = ((byte)(actorTimer[actor] + 1));
        if ((actorTimer[actor] & 0x1) == 0)
        {
          actorFrame[actor] = ((byte)(actorFrame[actor] - 1));
          damagePlayer(20);
        }
      }
      else
      {
        actorCounter[actor] = ((short)(actorCounter[actor] - 1));
        if (actorCounter[actor] == 0)
        {
          spawnSprite(actor, actorDirection[actor]);
          actorCounter[actor] = 45;
        }
      }
    }
    else if (actorState[actor] == 10)
    {
      // Too close (10240, 40 pixels) starts state 23 for 20 ticks; otherwise the actor goes back
      // to seeking.
      if (distance <= 10240)
      {
        actorState[actor] = 23;
        actorCounter[actor] = 20;
      }
      else
      {
        actorState[actor] = 7;
        actorTimer[actor] = 0;
        pickDirection(actor);
      }
    }
  }
  
  // Walks the tile map towards the player; returns the heading, or -1 if a blocking tile is in the way
  private static int traceDirection(int x, int y)
  {
    int hit = 0;
    short heading = computeHeading(x, y, playerX, playerY);
    int dx = Math.abs(x - playerX) >> 12;
    int dy = Math.abs(y - playerY) >> 12;
    int steps;
    if (dx > dy) {
      steps = dx;
    } else {
      steps = dy;
    }
    int stepX = sine(heading) << 2;
    int stepY = cosine(heading) << 2;
    do
    {
      x += stepX;
      y += stepY;
      byte flag = tileFlags[(tileMap[(y >> 12)][(x >> 12)] & 0xFF)];
      // Tiles with bit 0x80 are passed over; bits 0x11 stop the trace.
      if ((flag & 0x80) == 0) {
        hit = (flag & 0x11) != 0 ? 1 : 0;
      }
      steps--;
    } while ((hit == 0) && (steps > 0));
    if (hit != 0) {
      return -1;
    }
    return heading;
  }
  
  // Approximate distance to the player (larger axis plus a quarter of the smaller)
  private static int approxDistance(int x, int y)
  {
    int dx = playerX - x;
    if (dx < 0) {
      dx = -dx;
    }
    int dy = playerY - y;
    if (dy < 0) {
      dy = -dy;
    }
    if (dy > dx) {
      return dy + (dx >> 2);
    }
    return dx + (dy >> 2);
  }
  
  /**
   * Same approximation as approxDistance, between any two points.
   */
  private static int approxDistanceTo(int x1, int y1, int x2, int y2)
  {
    int dx = x1 - x2;
    if (dx < 0) {
      dx = -dx;
    }
    int dy = y1 - y2;
    if (dy < 0) {
      dy = -dy;
    }
    if (dy > dx) {
      return dy + (dx >> 2);
    }
    return dx + (dy >> 2);
  }
  
  private static byte pickDirection(byte actor)
  {
    // Turns the 9-bit heading into an octant 0-7, e.g. heading 128 gives (128+288)&511 = 416, and
    // 416>>6 = 6.
    int heading = (computeHeading(posX[actor], posY[actor], playerX, playerY) + 288 & 0x1FF) >> 6;
    byte dir = (byte)heading;
    if (actorTargetDir[actor] != -1)
    {
      // Release the tiles reserved around the previous target
      int originX = (actorTileX[actor] >> 4) - mapTileOriginX;
      int originY = (actorTileY[actor] >> 4) - mapTileOriginY;
      for (int dy = -1; dy < 2; dy++)
      {
        int ty = dy + originY;
        if ((ty >= 0) && (ty < mapHeight)) {
          for (int dx = -1; dx < 2; dx++)
          {
            int tx = dx + originX;
            if ((tx >= 0) && (tx < mapWidth2)) {
              occupancyGrid[ty][tx] = ((byte)(occupancyGrid[ty][tx] & 0xFD));
            }
          }
        }
      }
    }
    // Searches octants clockwise or anticlockwise at random; wrapping back to the starting octant
    // ends the loop with -1.
    int step = nextRandom() & 0x1;
    if (step == 0) {
      step--;
    }
    do
    {
      int nx = directionVectors[dir][0] + playerX;
      if ((nx > cameraTile) && (nx < mapMaxX))
      {
        int tileX = nx >> 12;
        int ny = directionVectors[dir][1] + playerY;
        if ((ny > fixedBaseY) && (ny < mapMaxY))
        {
          int tileY = ny >> 12;
          int gx = tileX - mapTileOriginX;
          int gy = tileY - mapTileOriginY;
          if (occupancyGrid[gy][gx] == 0)
          {
            int cx = (tileX << 4) + 8;
            int cy = (tileY << 4) + 8;
            int dist = approxDistanceTo(cx << 8, cy << 8, playerX, playerY);
            // A target tile must be free, 10240-20480 (40-80 pixels) from the player, and in line
            // of sight of the player.
            if ((dist < 20480) && (dist > 10240) && (traceDirection(cx << 8, cy << 8) != -1))
            {
              actorDirection[actor] = computeHeading(posX[actor], posY[actor], playerX, playerY);
              actorTileX[actor] = ((short)cx);
              actorTileY[actor] = ((short)cy);
              // Reserve the tiles around the new target
              for (int dy = -1; dy < 2; dy++)
              {
                int ny2 = dy + gy;
                if ((ny2 >= 0) && (ny2 < mapHeight)) {
                  for (int dx = -1; dx < 2; dx++)
                  {
                    int nx2 = dx + gx;
                    if ((nx2 > 0) && (nx2 < mapWidth2)) {
                      occupancyGrid[ny2][nx2] = ((byte)(occupancyGrid[ny2][nx2] | 0x2));
                    }
                  }
                }
              }
              break;
            }
          }
        }
      }
      dir = (byte)(dir + step & 0x7);
      if (dir == heading) {
        dir = -1;
      }
    } while (dir != -1);
    actorTargetDir[actor] = ((short)dir);
    return dir;
  }
  
  private static void stepActor(byte actor, int amount)
  {
    // Direction 0 is up (Y decreasing); odd directions do not move.
    switch (actorDirection[actor])
    {
    case 0: 
      posY[actor] -= amount;
      break;
    case 2: 
      posX[actor] += amount;
      break;
    case 4: 
      posY[actor] += amount;
      break;
    case 6: 
      posX[actor] -= amount;
    }
  }
  
  /**
   * The minimum bounds are inclusive; mapMaxX is inclusive and mapMaxY exclusive.
   */
  private static boolean isInsideArea(byte actor)
  {
    if (posX[actor] < cameraTile) {
      return false;
    }
    if (posX[actor] > mapMaxX) {
      return false;
    }
    if (posY[actor] < fixedBaseY) {
      return false;
    }
    return posY[actor] < mapMaxY;
  }
  
  // Returns a 9-bit angle from (x1, y1) towards (x2, y2) and stores the approximate distance
  public static short computeHeading(int x1, int y1, int x2, int y2)
  {
    int dx = x2 - x1;
    int dy = y2 - y1;
    int dir;
    int ratio;
    try
    {
      if ((dx == 0) && (dy == 0))
      {
        dir = 0;
        ratio = 0;
      }
      else if (dx > 0)
      {
        if (dy > 0)
        {
          if (dx < dy)
          {
            dir = 1;
            ratio = 256 - dx / (dy >> 8);
          }
          else
          {
            dir = 0;
            ratio = dy / (dx >> 8);
          }
        }
        else
        {
          dy = -dy;
          if (dx < dy)
          {
            dir = 6;
            ratio = dx / (dy >> 8);
          }
          else
          {
            dir = 7;
            ratio = 256 - dy / (dx >> 8);
          }
        }
      }
      else
      {
        dx = -dx;
        if (dy > 0)
        {
          if (dx < dy)
          {
            dir = 2;
            ratio = dx / (dy >> 8);
          }
          else
          {
            dir = 3;
            ratio = 256 - dy / (dx >> 8);
          }
        }
        else
        {
          dy = -dy;
          if (dx < dy)
          {
            dir = 5;
            ratio = 256 - dx / (dy >> 8);
          }
          else
          {
            dir = 4;
            ratio = dy / (dx >> 8);
          }
        }
      }
    }
    catch (ArithmeticException ex)
    {
      ratio = 0;
      if (dx < 256)
      {
        if (y2 > y1) {
          dir = 0;
        } else {
          dir = 4;
        }
      }
      else if (x2 > y2) {
        dir = 2;
      } else {
        dir = 6;
      }
    }
    // The distance is left in the static field; callers read it right after this call, e.g.
    // chaseTarget and the arrival check at 1280.
    if (dx > dy) {
      distance = (dx + (dy >> 2));
    } else {
      distance = (dy + (dx >> 2));
    }
    // The octant (0-7) times 256 plus a ratio of 0-256 gives a 0-2047 angle, reduced by >>2 to 9
    // bits and turned a quarter by +128. For example, dx=4096, dy=0 gives octant 0, ratio 0,
    // result 128; dx=0, dy=4096 gives octant 2, result 256.
    return (short)((ratio + (dir << 8) >> 2) + 128 & 0x1FF);
  }
  
  /**
   * All sparks share one 16-entry pool, so count must be at most 16 and only one burst exists at a
   * time. spread must be at least 2 or the modulo divides by zero.
   */
  private static void spawnSparks(int x, int y, int count, int baseAngle, int spread, int frame)
  {
    if (cursorA == -1) {
      cursorA = allocSlot();
    }
    kind[cursorA] = 67;
    actorFrame[cursorA] = ((byte)frame);
    actorTargetDir[cursorA] = ((short)(byte)count);
    int half = spread >> 1;
    for (int i = 0; i < count; i++)
    {
      int angle = nextRandom() % half + baseAngle & 0x1FF;
      sparkFrame[i] = ((byte)((nextRandom() & 0xFF) % 12));
      // The speed factor is 100-355 over 128, about 0.8-2.8 times the sine value; sparks start one
      // step out from (x, y).
      int vx = sine(angle) * ((nextRandom() & 0xFF) + 100) >> 7;
      sparkX[i] = (x + vx);
      sparkVx[i] = ((short)vx);
      int vy = cosine(angle) * ((nextRandom() & 0xFF) + 100) >> 7;
      sparkY[i] = (y + vy);
      sparkVy[i] = ((short)vy);
      // Life is 8-15 ticks.
      sparkLife[i] = ((byte)((nextRandom() & 0x7) + 8));
    }
  }
  
  private static void updateSparks(byte actor)
  {
    int alive = 0;
    for (int i = 0; i < actorTargetDir[actor]; i++) {
      if (sparkLife[i] > 0)
      {
        alive = 1;
        sparkLife[i] = ((byte)(sparkLife[i] - 1));
        int nx = sparkX[i] + sparkVx[i];
        sparkX[i] = nx;
        int ny = sparkY[i] + sparkVy[i];
        sparkY[i] = ny;
        // Cycles the low two bits 0-3 within a group of four frames.
        if ((sparkFrame[i] & 0x3) == 3) {
          sparkFrame[i] = ((byte)(sparkFrame[i] & 0xFC));
        } else {
          sparkFrame[i] = ((byte)(sparkFrame[i] + 1));
        }
      }
    }
    // Once every spark has died, cursorA is reset so the next burst allocates a new slot.
    if (alive == 0)
    {
      cursorA = -1;
      freeSlot(actor);
    }
  }
  
  private static void drawSparks(byte actor)
  {
    byte frame = actorFrame[actor];
    for (int i = 0; i < actorTargetDir[actor]; i++) {
      if (sparkLife[i] > 0)
      {
        int px = sparkX[i];
        int py = sparkY[i];
        drawSprite(1152, (px >> 8) - cameraX2, (py >> 8) - cameraY2, frame + sparkFrame[i], 14, false, -1);
      }
    }
  }
  
  private static void initDirectionTable()
  {
    directionVectors = new int[8][2];
    // 15360 is 3.75 tiles; entry i is an offset from the player at angle i<<6, one of eight
    // octants of the 512-step circle.
    int radius = 5120 + 10240;
    for (int i = 0; i < 8; i++)
    {
      directionVectors[i][0] = (sine(i << 6) * radius);
      directionVectors[i][0] >>= 10;
      directionVectors[i][1] = (cosine(i << 6) * radius);
      directionVectors[i][1] >>= 10;
    }
  }
  
  // Bubble-sorts the linked actor list by Y position, at most maxPasses passes
  private static void sortActorList(int maxPasses)
  {
    int pass = 0;
    int swapped;
    do
    {
      swapped = 0;
      byte cur = actorListHead;
      byte prev = -1;
      byte next;
      do
      {
        next = nextLink[cur];
        if (next != -1)
        {
          if (((kind[cur] >= 0) && (posY[cur] <= posY[next])) || (kind[next] < 0))
          {
            prev = cur;
            cur = next;
          }
          else
          {
            swapped = 1;
            byte tmp = nextLink[next];
            nextLink[next] = cur;
            nextLink[cur] = tmp;
            if (prev == -1) {
              actorListHead = next;
            } else {
              nextLink[prev] = next;
            }
            // After a swap, cur stays and is compared again with its new next.
            prev = next;
          }
        }
      } while (next != -1);
      pass++;
    } while ((swapped != 0) && (pass < maxPasses));
  }
  
}
