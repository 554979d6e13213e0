import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

public final class GameCanvas extends FullCanvas implements Runnable {

    static boolean hardMode;
    private static byte layerMode;
    private static int mapWidth;
    private static int layerStep;
    /**
     * Rows 0 to layerStep - 1 hold the first layer. The second layer sits layerStep rows further
     * down, and both checkCollision and updateState index it that way.
     */
    public static short[][] tileMap = (short[][]) null;

    public static int energy;
    public static int[] levelData;
    private static int dataOffset;
    private static boolean[] active;
    private static int distance;
    static int worldIndex;

    public static long frameTime;
    public static DirectGraphics directGraphics;

    private static int animState;
    private static int spriteIndex;
    static int subStage;
    private static int comboMultiplier;
    private static boolean altMode;

    /**
     * Number of 12-int contact records per world (row) and sub-stage (column). handleContacts
     * reads levelTable[worldIndex][subStage], so a subStage above 0 is valid only for world 1.
     */
    private static final int[][] levelTable = new int[][]{
            {63},
            {26, 15, 16, 17},
            {45},
            {26},
            {4},
            {9},
            {8},
            {0},
            {0},
    };

    private static long savedTime;
    private static int killCount;
    private static int nextState;
    private static byte[] buttonBuffer = new byte[5];
    private static byte bossKills;
    /**
     * Lift offsets for carry frames 4..7, in 1/256 pixels: -10, -19, -28 and -26 pixels.
     */
    private static final short[] colorPairs = {-2560, -4864, -7168, -6656};
    /**
     * Forward offsets for the same frames: 15, 10, 5 and 0 pixels.
     */
    private static final short[] angleSteps = {3840, 2560, 1280, 0};
    private static int frameCount;
    private static int currentTrigger;
    private static int animFrame;
    private static byte[] eventTypes = new byte[8];
    private static short[] eventArgs = new short[8];
    private static int playerIndex;
    private static int eventCount;
    /**
     * Positions are fixed point: >> 8 gives pixels and >> 12 gives 16-pixel tile indices. For
     * example, 0x5380 is pixel 83 in tile 5. Slot 0 is the player, because drawSprites copies
     * playerX and playerY into it.
     */
    private static int[] posX = new int[100];
    private static int[] posY = new int[100];
    private static int[] offsetY = new int[100];
    private static short[] velX = new short[100];
    private static short[] velY = new short[100];
    private static byte[] kind = new byte[100];
    private static byte[] actorFrame = new byte[100];
    /**
     * Actors form a singly linked list that starts at actorListHead and ends at -1. Links and
     * indices are bytes, so a slot number must fit in a byte.
     */
    private static byte[] nextLink = new byte[100];
    private static short[] actorDirection = new short[100];
    private static byte[] actorState = new byte[100];
    private static byte[] actorTimer = new byte[100];
    private static short[] actorCounter = new short[100];
    private static byte[] flags = new byte[100];
    private static short[] actorTargetDir = new short[100];
    private static short[] actorTileX = new short[100];
    private static byte modeFlag;
    private static byte actorListHead;
    private static int activeEvent;
    private static int counter;
    private static byte[] tileFlags = new byte[256];
    private static int actionTimer;
    private static final short[] spriteIds = {78, 78, 79, 79, 80, 81, 82, 83, 84, 85, 86};
    /**
     * Base walk frames per facing column. Row 0 is normal, row 1 is altMode empty-handed, and row
     * 2 is altMode while carrying.
     */
    private static final short[][] frameTable = {{0, 8, 16, 8}, {9, 13, 21, 13}, {86, 90, 98, 90}};
    private static int minX;
    private static int maxX;
    private static int minY;
    private static int maxY;
    private static boolean jumping;
    private static boolean facingLeft;
    private static boolean mirrored;
    private static int playerX;
    private static int playerY;
    private static int blockMode;
    private static int selection;
    private static int activeEntity;
    private static short delay;
    private static boolean gameOver;
    private static boolean coverFlag;
    private static int spawnTimer;
    private static int bannerIndex;

    private static int cameraX2;
    private static int cameraY2;
    private static boolean inWater;

    /**
     * Advances the player by one tick. frameCount selects the action, animFrame counts ticks
     * within it, and halfFrame steps most animations every second tick. currentTrigger is the
     * facing as 0, 2, 4 or 6, and facing 2 is drawn mirrored.
     */
    private static void updateState() {
        int tileX;
        int tileY;
        mirrored = currentTrigger == 2;
        animFrame++;
        int halfFrame = animFrame >> 1;
        switch (frameCount) {
            case 1: {

                tileX = levelData[activeEvent + 0];
                if (halfFrame < 22) {
                    // Frames are read from levelData 4312..4333, one per half-tick for 22
                    // half-ticks.
                    spriteIndex = levelData[4312 + halfFrame] + 33;
                    // A record field 11 of zero changes the tile two rows above the record to 110
                    // from half-tick 10, while actionTimer is 0.
                    if (levelData[activeEvent + 11] == 0 && halfFrame >= 10 && actionTimer == 0) {

                        tileY = levelData[activeEvent + 1] - 2;

                        tileMap[tileY][tileX] = 110;

                        removeCandidatesIn(tileX, tileY, 1, 1);
                        drawTileBlock(-1, -1, tileX, tileY, 1, 1);
                        centerCamera(0, 0, activeEvent);
                    }
                } else {

                    setState(6, 0);
                    if (levelData[activeEvent + 11] > 0) {

                        if (levelData[activeEvent + 11] == 5) {
                            triggerScript(51);
                            gameOver = true;
                        } else if (layerMode == levelData[activeEvent + 11]) {
                            tileY = levelData[activeEvent + 1] - 3;
                            // Writes into the second layer (layerStep rows down), one row above
                            // the tile changed earlier.
                            tileMap[tileY + layerStep][tileX] = 114;
                            drawTileBlock(-1, -1, tileX, tileY, 1, 1);

                            ++layerMode;
                            if (layerMode == 5) {
                                activeEvent = 4234;
                                centerCamera(0, 0, activeEvent);
                                setState(6, currentTrigger);
                            }
                        } else {
                            placeSpecialTiles();
                            triggerScript(48);
                            loadStage(802);
                        }
                    }
                }
                break;
            }
            case 2: {

                // After half-tick 2 the frame stays at 2 (sprite 26). Past half-tick 15, the
                // results or end screen is opened.
                if (halfFrame > 2) {
                    if (halfFrame > 15) {
                        if (hardMode) {
                            showResults(184);
                        } else {
                            showEndScreen();
                        }
                    }

                    halfFrame = 2;
                }

                spriteIndex = halfFrame + 24;

                break;
            }
            case 3: {
                // Sprites are read from levelData 4246..4279 over 34 ticks. 12 * 896 places the
                // spawned effect 42 pixels above the player.
                if (animFrame < 34) {
                    spriteIndex = levelData[4246 + animFrame] + 120;
                    if (spawnTimer == 0 && spriteIndex == 139) {

                        spawnEntity(playerX, playerY, 0);

                        // Sprite 139 spawns only while spawnTimer is 0, and this sets it to 20.
                        spawnTimer = 20;
                        GameMenu.playSound(0);
                    } else if (animFrame == 13) {

                        spawnEntity(playerX, playerY - 12 * 896, 6);
                        GameMenu.playSound(6);
                    }

                } else {

                    animState = 12;

                    setState(6, 4);
                    killCount = 100;
                    nextState = 3;
                }

                break;
            }
            case 4: {
                if (animFrame < 17) {
                    spriteIndex = levelData[animFrame + 4334] + 120;
                } else {
                    altMode = false;

                    animState = 7;

                    if (energy <= 0) {
                        setState(2, 4);
                    } else {
                        setState(6, 4);
                        killCount = 100;
                        nextState = 2;
                    }
                }

                break;
            }
            case 6: {
                if (altMode) {

                    if (playerIndex != -1) {

                        if (currentTrigger == 0) {
                            spriteIndex = 57;
                        } else if (currentTrigger == 4) {
                            spriteIndex = 73;
                        } else {
                            spriteIndex = 65;
                        }
                    } else {
                        // Bits 8 and 9 of frameTime give 0, 1, 2, 3. Mapping 3 to 1 gives the
                        // ping-pong 0, 1, 2, 1. Facing 4 adds 6 and the sides add 3.
                        spriteIndex = (int) (frameTime >> 8 & 3);
                        if (spriteIndex == 3) {
                            spriteIndex = 1;
                        }

                        if (currentTrigger == 4) {
                            spriteIndex += 6;
                        } else if (currentTrigger != 0) {
                            spriteIndex += 3;
                        }
                    }
                } else {

                    // Switches between two idle frames every 1024 time units, with a separate pair
                    // per facing.
                    spriteIndex = (int) (frameTime >> 10 & 1);

                    if (currentTrigger == 4) {
                        spriteIndex += 31;
                    } else if (currentTrigger == 0) {
                        spriteIndex += 27;
                    } else {
                        spriteIndex += 29;
                    }
                }

                break;
            }
            case 13: {
                // Key mask 192 must be held. On release, the player returns to idle and the walk
                // frames below are skipped.
                if (!isKeyHeld(192)) {
                    setState(6, currentTrigger);
                    break;
                }
            }
            // falls through while the key is held
            case 7: {

                // Eight walk frames. In altMode, facings 0 and 4 show frames 4..7 as mirrored
                // 0..3. currentTrigger >> 1 picks frameTable column 0..3.
                spriteIndex = animFrame & 7;
                if (altMode) {
                    if (spriteIndex > 3 && (currentTrigger & 2) == 0) {
                        mirrored = true;
                        spriteIndex &= 3;
                    }

                    if (playerIndex != -1) {
                        spriteIndex += frameTable[2][currentTrigger >> 1];
                    } else {
                        spriteIndex += frameTable[1][currentTrigger >> 1];
                    }
                } else {
                    spriteIndex += frameTable[0][currentTrigger >> 1];
                }

                break;
            }
            case 8: {
                if (currentTrigger == 4) {
                    if (halfFrame > 6) {
                        halfFrame = 6;
                    }
                    spriteIndex = halfFrame + 34;
                } else {
                    if (halfFrame > 8) {
                        halfFrame = 8;
                    }
                    spriteIndex = halfFrame + 25;
                    // Tests the first-layer tile under the player. Flag bit 2 sets inWater, and
                    // drawSprites then draws sprite 95 under the player.
                    inWater = (tileFlags[tileMap[playerY >> 12][playerX >> 12] & 255] & 2) != 0;
                }
                break;
            }
            case 9: {
                // The frame follows vertical position and changes every 512 units (2 pixels). The
                // upper four of the eight steps reuse the first four mirrored, giving sprites
                // 74..77.
                spriteIndex = playerY >> 9 & 7;
                mirrored = spriteIndex > 3;
                spriteIndex &= 3;
                spriteIndex += 74;

                break;
            }
            case 10: {
                if (animFrame == 6) {
                    setState(6, currentTrigger);
                } else {
                    if (animFrame == 4) {

                        if (eventCount > 0) {

                            for (int i = 0; i < eventCount; ++i) {

                                byte actorIdx = eventTypes[i];

                                // Headings wrap at 512 (the & 511). Adding 320, shifting by 6 and
                                // masking with 6 folds a heading into the even codes 0, 2, 4, 6
                                // that currentTrigger uses. For example, heading 0 gives 320 >> 6
                                // = 5, which masks to 4. The reach is eventArgs[i] plus 12 * 256,
                                // which is 12 more pixels.
                                short aS2 = computeHeading(posX[actorIdx], posY[actorIdx], playerX, playerY);

                                // only actors close enough and in the facing direction are hit
                                if (distance < eventArgs[i] + 12 * 256 && ((aS2 + 320 & 511) >> 6 & 6) == currentTrigger) {

                                    tickEntity(actorIdx);
                                }

                            }
                        }
                    }

                    if (currentTrigger == 0) {
                        spriteIndex = halfFrame + 41;
                    } else if (currentTrigger == 4) {
                        spriteIndex = halfFrame + 47;
                    } else {
                        spriteIndex = halfFrame + 44;
                    }
                }

                break;
            }
            case 11: {
                // spriteIds has 11 entries, so this action lasts 11 ticks. Each of the 7 frames
                // above 79 lifts the player 5 pixels, 35 pixels in all.
                if (animFrame >= spriteIds.length) {

                    setState(6, 0);
                    spriteIndex = 0;
                    jumping = false;
                    facingLeft = true;
                    break;
                }

                spriteIndex = spriteIds[animFrame];
                if (spriteIndex > 79) {
                    playerY -= 5 * 256;
                }
                break;
            }
            case 12: {

                if (animFrame > 7) {
                    setState(6, currentTrigger);
                    // After frame 7, the carried actor rests on the player one unit lower, using
                    // the last lift offset.
                    posX[playerIndex] = playerX;
                    posY[playerIndex] = playerY + 1;
                    offsetY[playerIndex] = colorPairs[3];
                    break;
                }

                if (currentTrigger == 0) {
                    spriteIndex = animFrame + 50;
                } else if (currentTrigger == 4) {
                    spriteIndex = animFrame + 66;
                } else {
                    spriteIndex = animFrame + 58;
                }

                // Frames 4..7 use idx 0..3. The carried actor rises 10, 19, 28, then 26 pixels
                // while its forward offset shrinks 15, 10, 5, 0 pixels.
                if (animFrame > 3) {

                    posX[playerIndex] = playerX;
                    posY[playerIndex] = playerY;

                    int idx = animFrame - 4;

                    offsetY[playerIndex] = colorPairs[idx];

                    switch (currentTrigger) {
                        case 0: {
                            posY[playerIndex] -= angleSteps[idx];
                            break;
                        }
                        case 2: {
                            posX[playerIndex] += angleSteps[idx];
                            break;
                        }
                        case 4: {
                            posY[playerIndex] += angleSteps[idx];
                            break;
                        }
                        case 6: {
                            posX[playerIndex] -= angleSteps[idx];
                        }
                    }

                    break;
                }

                if (animFrame == 3) {
                    GameMenu.playSound(2);
                }

                break;
            }
            case 15: {
                if (animFrame == 2) {

                    // On tick 2 the carried actor is given its velocity and released. From here on
                    // playerIndex is -1.
                    setEntityVelocity(playerIndex, (short) 2048, (short) -448, currentTrigger);
                    if (kind[playerIndex] == 72) {

                        actorTileX[playerIndex] = 1;
                        comboMultiplier = 50;
                    }

                    playerIndex = -1;
                }
                if (animFrame == 6) {
                    setState(6, currentTrigger);
                } else if (currentTrigger == 0) {
                    spriteIndex = animFrame + 102;
                } else if (currentTrigger == 4) {
                    spriteIndex = animFrame + 114;
                } else {
                    spriteIndex = animFrame + 108;
                }

                break;
            }
            case 16: {
                if (animFrame < 23) {

                    spriteIndex = levelData[4280 + animFrame] + 120;
                    if (animFrame == 13) {

                        spawnEntity(playerX, playerY - 12 * 896, 6);
                        GameMenu.playSound(6);
                    }
                } else {

                    animState = 12;

                    setState(6, 4);
                    killCount = 100;
                    nextState = 3;
                }

                break;
            }
            case 18: {
                if (animFrame > 9) {

                    tileX = playerX >> 12;
                    tileY = playerY >> 12;
                    if ((tileFlags[tileMap[tileY][tileX] & 255] & 16) == 0) {

                        setState(6, 0);
                        jumping = false;

                        facingLeft = (tileFlags[tileMap[tileY][tileX] & 255] & 2) != 0;
                    } else {
                        setState(9, 0);
                        inWater = false;
                    }

                } else {

                    // While animFrame is at most 9, the player drops 896 units (3.5 pixels) per
                    // tick. Afterwards, tile flag 16 under the player chooses between standing and
                    // action 9.
                    playerY += 896;
                    spriteIndex = 141 + animFrame;
                }

                break;
            }
            case 20: {
                acquireTarget();

                if (playerIndex != -1) {
                    // Switches straight to action 12 for the next tick without calling setState.
                    frameCount = 12;
                } else {
                    if (animFrame < 3) {
                        if (currentTrigger == 0) {
                            spriteIndex = animFrame + 50;
                        } else if (currentTrigger == 4) {
                            spriteIndex = animFrame + 66;
                        } else {
                            spriteIndex = animFrame + 58;
                        }
                    } else {
                        setState(6, currentTrigger);
                    }
                }

                break;
            }
        }


    }

    /**
     * Returns true when a tile under the actor's leading edge has a blocking flag, and sets
     * coverFlag as a side effect. An actor outside minX..maxX or minY..maxY, in pixels, never
     * collides and leaves coverFlag unchanged.
     */
    private static boolean checkCollision(byte actorIdx) {

        int playerScreenX = (posX[actorIdx] >> 8);
        int playerScreenY = (posY[actorIdx] >> 8);

        // Kind 7 is tested 32 pixels to each side, a moving actor 8 pixels, and a still actor only
        // at its centre.
        int halfWidth;
        if (kind[actorIdx] == 7) {
            halfWidth = 32;
        } else if (velX[actorIdx] != 0) {
            halfWidth = 8;
        } else {
            halfWidth = 0;
        }

        int leftBound = playerScreenX - halfWidth;
        int rightBound = playerScreenX + halfWidth;

        if (leftBound < minX || rightBound >= maxX || playerScreenY < minY || playerScreenY >= maxY) {
            return false;
        }

        // only the leading edge is tested while moving
        if (velX[actorIdx] > 0) {
            leftBound = rightBound;
        } else if (velX[actorIdx] < 0) {
            rightBound = leftBound;
        }

        // >> 4 turns pixels into 16-pixel tile columns, so pixel 83 is column 5.
        int leftTileX = leftBound >> 4;
        int rightTileX = rightBound >> 4;
        int tileY = playerScreenY >> 4;

        // the second layer is stored layerStep rows below the first
        byte tile0 = (byte) (tileFlags[tileMap[tileY][leftTileX] & 255] | tileFlags[tileMap[tileY][rightTileX] & 255]);
        byte tile1 = (byte) (tileFlags[tileMap[tileY + layerStep][leftTileX] & 255] | tileFlags[tileMap[tileY + layerStep][rightTileX] & 255]);

        // Outside worlds 0 and 4, the first layer's flags also count toward cover (bit 128).
        if (worldIndex != 0 && worldIndex != 4) {
            tile1 = (byte) (tile1 | tile0);
        }

        coverFlag = (tile1 & 128) != 0;

        // Worlds 3 and 8 block only on bits 1 and 16 (17). Elsewhere, bit 2 blocks as well (19).
        if ((worldIndex == 3) || (worldIndex == 8)) {
            return (tile0 & 17) != 0;
        } else {
            return (tile0 & 19) != 0;
        }

    }

    private static void handleContacts(byte actorIdx) {

        int x = posX[actorIdx] >> 12;
        int y = posY[actorIdx] >> 12;

        for (int i = 0; i < levelTable[worldIndex][subStage]; ++i) {

            int base;
            if (active[i]) {

                // Each record is 12 ints: 0 and 1 are tile x and y, 2 and 3 are width and height
                // in tiles, 10 is the contact type and 11 is a parameter. Record 3 starts at
                // dataOffset + 36.
                base = dataOffset + i * 12;

                // The actor's tile must lie in a half-open box, from the record's x up to x +
                // width - 1, and the same for y.
                int relX = x - levelData[base + 0];
                if (relX >= 0 && relX < levelData[base + 2]) {
                    int relY = y - levelData[base + 1];
                    if (relY >= 0 && relY < levelData[base + 3]) {

                        switch (levelData[base + 10]) {

                            case 1:
                            {
                                stepEntity(base, i, kind[actorIdx] == 5 || kind[actorIdx] == 77);
                                break;
                            }
                            case 4:
                            {

                                if (kind[actorIdx] == 5) {
                                    active[i] = false;

                                    if (subStage == 2) {

                                        activeEvent = 4198;
                                        centerCamera(0, 0, activeEvent);
                                        setState(6, currentTrigger);
                                        // << 12 turns the record's tile coordinates back into
                                        // position units.
                                        spawnEntities(levelData[base + 0] << 12, levelData[base + 1] << 12, 16, 32, 16, false, false);

                                        delay = 10;
                                        activeEntity = base;
                                        bannerIndex = 43;
                                    } else {
                                        spawnEntities(levelData[base + 0] << 12, levelData[base + 1] << 12, 16, 32, 16, false, false);

                                        delay = 2;
                                        activeEntity = base;

                                        bossKills++;
                                        // The sixth counted hit moves to event 4210. Hits before
                                        // it load the next stage record and reload tiles instead.
                                        if (bossKills == 6) {
                                            activeEvent = 4210;
                                            centerCamera(0, 0, activeEvent);

                                            setState(6, currentTrigger);
                                        } else {
                                            // A parameter of 0 selects 778 + 36 = 814, and each
                                            // step of the parameter moves 12 ints further.
                                            int stageId = (778 + 12 * (3 + levelData[base + 11]));
                                            loadStage(stageId);
                                            registerTiles(4504);
                                            copyTileBlock(4222, true);
                                        }

                                    }
                                }

                                break;
                            }

                            case 5:
                            {
                                placeBomb(base, i, (kind[actorIdx] == 5) ? true : false, actorDirection[actorIdx]);
                                break;
                            }
                        }
                    }

                }

            }

        }

    }

    /**
     * Draws every actor whose flags bit 2 is set, walking the list from actorListHead. Slot 0 is
     * refreshed from the player's position first. Screen coordinates are pixels minus cameraX2 and
     * cameraY2.
     */
    private static void drawSprites() {
        posX[0] = playerX;
        posY[0] = playerY;
        prepareActors(3);

        byte actorIdx = actorListHead;

        while (actorIdx != -1) {
            if ((flags[actorIdx] & 2) != 0) {
                int screenX = (posX[actorIdx] >> 8) - cameraX2;
                int screenY = (posY[actorIdx] >> 8) - cameraY2;

                // the carried actor follows the current animation frame
                if (actorIdx == playerIndex) {
                    int direction = 1;

                    // Outside idle (6), the offset pair moves with the animation. animFrame << 1 &
                    // 0xE is an even index 0..14, so frame 5 reads x at 10 and y at 11.
                    int var1 = (frameCount == 6) ? 0 : (animFrame << 1 & 0xE);

                    // Facing 2 uses row 1 with the x offset negated. Facing 0 uses row 0, 4 uses
                    // row 2, and 6 uses row 1.
                    if (currentTrigger == 2) {
                        screenX -= spriteOffsets[direction][var1];

                    } else {
                        if (currentTrigger == 0) {
                            direction = 0;
                        } else if (currentTrigger == 4) {
                            direction = 2;

                        }
                        screenX += spriteOffsets[direction][var1];

                    }
                    screenY -= spriteOffsets[direction][var1 + 1] - 28;
                }

                switch (kind[actorIdx]) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        drawSprite(1056, screenX, screenY, velY[actorIdx], 12, false, -1);

                        drawSprite(1056, screenX, (screenY - 5) - (sine((velX[actorIdx] & 0xf) << 5) >> 8), actorFrame[actorIdx], 12, false, -1);
                        break;

                    case 71:
                        drawSprite(2424, screenX, screenY, 0x12, 16, false, actorIdx);
                        drawSprite(2424, screenX, screenY + (offsetY[actorIdx] >> 8), 0xe + (actorTimer[actorIdx] & 3), 16, false, actorIdx);
                        break;

                    case 5:
                    {
                        // Sprite 95 is drawn first so the actor lands on top of it. A carried
                        // actor skips it.
                        if(offsetY[actorIdx] != 0) {
                            if(actorIdx != playerIndex) {
                                drawSprite(0, screenX, screenY, 95, 9, false, actorIdx);
                            }

                            drawSprite(1002, screenX, (screenY + (offsetY[actorIdx] >> 8)), actorFrame[actorIdx], 19, false, actorIdx);
                        } else {
                            int var = 3;
                            if(worldIndex != 0) {
                                var++;
                            }
                            drawSprite(1002, screenX, screenY, var, 19, false, -1);
                            drawSprite(1002, screenX, screenY, actorFrame[actorIdx], 19, false, -1);
                        }

                        break;
                    }

                    case 6:
                    {
                        byte shadowY = actorFrame[actorIdx];
                        drawSprite(2424, screenX, screenY, worldIndex == 0 ? 19 : 20, 16, false, -1);

                        if (shadowY == 0) {
                            drawSprite(2424, screenX, screenY, 0, 16, false, -1);
                        } else {
                            drawSprite(2424, screenX, screenY, 3, 16, false, -1);

                            if (shadowY < 3) {
                                drawSprite(2424, screenX, screenY, 0 + shadowY, 16, false, -1);
                                drawSprite(2424, screenX, screenY, 0 + shadowY, 16, true, -1);
                            }
                        }

                        if (actorTargetDir[actorIdx] == 1) {

                            if ((actorCounter[actorIdx] & 2) != 0) {
                                drawSprite(2424, screenX, screenY, 13, 16, false, -1);
                            }
                        }

                        if (shadowY == 3) {

                            // Direction >> 5 gives 32-unit steps. Steps 9 and up reuse frame 20 -
                            // step mirrored, so step 9 draws frame 11.
                            int var = actorDirection[actorIdx] >> 5;
                            if (var < 9) {
                                drawSprite(2424, screenX, screenY, var + 4, 16, false, -1);
                            } else {
                                drawSprite(2424, screenX, screenY, 20 - var, 16, true, -1);
                            }
                        }
                        break;
                    }

                    case 8: {
                        drawSprite(1032, screenX, screenY, actorFrame[actorIdx], 19, false, actorIdx);
                        break;
                    }

                    case 10:
                    {
                        drawSprite(2550, screenX + 22, screenY + 16, 3, 17, false, -1);
                        screenY += sine((velX[actorIdx] & 0x1f) << 4) >> 8;
                        drawSprite(3224, screenX, screenY, 8, 25, false, -1);

                        int shadowX = actorTimer[actorIdx];

                        // Four segments 8 pixels apart, with frames counting down modulo 8 from
                        // actorTimer.
                        for (int i = 0; i < 4; ++i) {
                            shadowX = shadowX - 1 & 7;
                            drawSprite(3224, screenX, screenY, shadowX, 25, false, -1);
                            screenX += 8;
                        }

                        drawSprite(3224, screenX + 12, screenY, 8, 25, false, -1);
                        break;
                    }

                    case 74: {
                        int direction = (actorDirection[actorIdx] & 2) != 0 ? 0 : 3;

                        if (actorState[actorIdx] == 10) {
                            drawSprite(2946, screenX, screenY, direction, 22, false, actorIdx);
                            drawSprite(2946, screenX, screenY, direction + actorTimer[actorIdx] + 1, 22, false, actorIdx);
                        }

                        int actor2 = actorIdx;

                        if (offsetY[actorIdx] < 0) {
                            drawSprite(0, screenX, screenY, 95, 9, false, actorIdx);
                            actor2 = -1;
                            screenY += offsetY[actorIdx] >> 8;
                        }

                        // Frames above 8 are drawn as 16 - frame, mirrored.
                        if (actorFrame[actorIdx] > 8) {
                            drawSprite(2982, screenX, screenY, 0x10 - actorFrame[actorIdx], 23, true, actor2);
                            break;
                        }

                        drawSprite(2982, screenX, screenY, actorFrame[actorIdx], 23, false, actor2);
                        break;
                    }

                    case 9:
                    {
                        drawSprite(3212, screenX, screenY, 0, 24, false, -1);

                        if ((actorTimer[actorIdx] & 8) != 0) {
                            drawSprite(3212, screenX, screenY, 1, 24, false, -1);
                        }
                        break;
                    }

                    case 67:
                        drawSparks(actorIdx);
                        break;

                    case 72:
                    {
                        if (actorIdx != playerIndex && actorState[actorIdx] != 0x15) {
                            drawSprite(0, screenX, screenY, 95, 9, false, actorIdx);
                        }

                        int moneyScreenY = screenY + (offsetY[actorIdx] >> 8);
                        drawSprite(0, screenX, moneyScreenY, actorFrame[actorIdx], 9, (flags[actorIdx] & 1) != 0, actorIdx);

                        if ((flags[actorIdx] & 8) != 0) {

                            if (actorFrame[actorIdx] < 40) {
                                drawSprite(582, screenX, moneyScreenY, actorFrame[actorIdx], 15, (flags[actorIdx] & 1) != 0, actorIdx);
                            } else if (actorFrame[actorIdx] >= 80 && actorFrame[actorIdx] < 90) {
                                // Frames 80..89 map two-to-one onto overlay frames 40..44.
                                int fbda = actorFrame[actorIdx] - 80 >> 1;
                                fbda += 40;
                                drawSprite(582, screenX, moneyScreenY, fbda, 15, (flags[actorIdx] & 1) != 0, actorIdx);
                            }
                        }
                        break;
                    }

                    case 75:
                        drawSprite(2424, screenX, screenY, 18, 16, false, actorIdx);

                        drawSprite(852, screenX, screenY + (offsetY[actorIdx] >> 8), actorFrame[actorIdx] + (actorTimer[actorIdx] & 1), 15, (flags[actorIdx] & 1) != 0, actorIdx);

                        break;

                    case 7:
                    {
                        if (actorIdx == playerIndex) {
                            drawSprite(2550, screenX, screenY, 3, 17, false, actorIdx);
                        } else {
                            drawSprite(2550, screenX, screenY + 12, 3, 17, false, actorIdx);
                        }

                        drawSprite(2550, screenX, screenY + (offsetY[actorIdx] >> 8), actorFrame[actorIdx], 17, false, (actorIdx == playerIndex) ? -1 : actorIdx);
                        break;
                    }
                    case 76: {

                        boolean mirror;

                        drawSprite(2550, screenX - 18, screenY, 3, 17, true, actorIdx);
                        drawSprite(2550, screenX + 18, screenY, 3, 17, true, actorIdx);

                        screenY -= 32;
                        mirror = (flags[actorIdx] & 1) != 0;

                        drawSprite(3386, screenX, screenY, 0, 26, mirror, -1);
                        // & 127 keeps the byte timer non-negative, so % 3 stays in 0..2.
                        int frame = (actorTimer[actorIdx] & 127) % 3;
                        drawSprite(3386, screenX, screenY, frame + 1, 26, mirror, -1);
                        drawSprite(3386, screenX, screenY, frame + 4, 26, mirror, -1);
                        break;
                    }

                    case 77: {
                        drawSprite(3278, screenX, screenY, 1 + (actorTimer[actorIdx] >> 1 & 1), 27, false, -1);
                        drawSprite(3278, screenX, screenY + (offsetY[actorIdx] >> 8), 0, 27, false, -1);
                        break;
                    }

                    case 78:
                    {
                        int tileX = posX[actorIdx] >> 12;
                        int tileY = posY[actorIdx] >> 12;

                        // The bounds test keeps the lookup within the first layer. Outside it,
                        // sprite 95 is not drawn.
                        if (tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < layerStep && (tileFlags[tileMap[tileY][tileX] & 255] & 128) == 0) {
                            drawSprite(0, screenX, screenY, 95, 9, false, actorIdx);
                        }

                        screenY += (offsetY[actorIdx] >> 8) + (sine((actorTimer[actorIdx] & 15) << 5) >> 9);
                        drawSprite(3326, screenX, screenY, actorFrame[actorIdx], 28, (flags[actorIdx] & 1) != 0, -1);
                        break;
                    }

                    case 70: {
                        screenY -= 1;

                        if (inWater) {
                            drawSprite(0, screenX, screenY, 95, 9, false, actorIdx);
                        }

                        screenY += (blockMode >> 8);
                        if (altMode != false) {
                            drawSprite(1440, screenX, screenY - 2, spriteIndex, 13, mirrored, actorIdx);
                            break;
                        }
                        drawSprite(2676, screenX, screenY, spriteIndex, 4, mirrored, actorIdx);
                        break;
                    }
                    case 11:
                    {
                        boolean mirror = (flags[actorIdx] & 1) != 0;
                        int length = 4;
                        int boredY = velY[actorIdx];
                        // Segments sit 10 pixels apart and wrap at 48. When actorTargetDir is 0,
                        // the chain stops at the first wrap.
                        for (int i = 0; i < length; ++i) {
                            drawSprite(960, screenX, screenY + boredY, boredY / 7, 10, mirror, -1);
                            boredY += 10;

                            if (boredY >= 6 * 8) {
                                boredY -= 6 * 8;
                                if (actorTargetDir[actorIdx] == 0) break;
                            }
                        }


                        break;
                    }
                    case -10: {
                        byte var1Tiles = actorFrame[actorIdx];
                        drawSprite(3036, screenX + velX[actorIdx], screenY + velX[actorIdx], var1Tiles, 20, false, -1);
                        break;
                    }
                    case -11: {
                        byte var1Tiles = actorFrame[actorIdx];
                        drawSprite(2574, screenX + velX[actorIdx], screenY + velY[actorIdx], var1Tiles, 18, false, -1);
                        break;
                    }
                } // switch()
            }
            actorIdx = nextLink[actorIdx];
        }
    }

    public static void showEndScreen() {
        GameMenu.beginMessageBox((byte) 3);

        GameMenu.addMenuItem(LanguageStrings.localizedStrings[184], false);
        GameMenu.addMenuItem(LanguageStrings.localizedStrings[185], true);
        GameMenu.addMenuItem(LanguageStrings.localizedStrings[27], true);
    }

}
