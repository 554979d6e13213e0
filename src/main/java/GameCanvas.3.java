import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen whose state lives almost entirely in static fields, so only one game can run at a
 * time. Actors are kept in 100-entry parallel arrays indexed by slot id.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private static int[] scratchPair = new int[2];
    private static long frameStamp;
    private static int pickCount;
    static boolean hardMode;
    public static int sfxCounter;
    public static boolean bonusEnabled;
    private static final int[][] teleportTableOffsets = {{3562}, {3623, 3641, 3641, 3659}, {3668}, {3690}};
    private static boolean[] keyFlags = new boolean[8];
    private static int frameBase;
    private static int cooldownTicks;
    private static int eventTimer;
    private static int selectedSlot;
    public static int[] levelData;
    private static int moveTicks;
    private static int colorBase;
    public static int energy;
    public static int score;
    private static final byte[] animFrames = {0, 1, 2, 3, 4, 3, 2, 1};
    private static final short[][][] spawnTable = {{{126, 143, 128, 155, 235}},
            {{249, 505, 250, 506}, {153, 27}, {153, 150, 27}, {153, 150, 27}}, {{217, 48, 16}}, {new short[0]}, {{155}},
            {{249, 505, 250, 506}}, {{27}}, {new short[0]}, {new short[0]}};
    private static byte[] pendingSlots = new byte[5];
    private static byte stepDir;
    private static byte layerMode;
    private static final byte[][][] startPositions = {{{2, 8}}, {{22, 76}, {50, 3}, {53, 47}, {58, 3}}, {{5, 22}}, {{24, 101}},
            {{-10, 11}}, {{-10, 14}}, {{-10, 11}}, {{-10, 11}}, {{-10, 11}}};
    private static final short[] speedTable = {-2560, -4864, -7168, -6656};
    private static int frameCount;
    private static int currentTrigger;
    private static int animFrame;
    private static int hitCount;
    private static int activeEnemies;
    private static int killCount;
    private static int menuState = 0;
    private static int dialogState;
    private static byte cursorDir = 0;
    private static byte[] slotList = new byte[8];
    private static int playerIndex;
    private static int eventCount;
    /**
     * Actor and player positions are fixed point with 4096 per 16-pixel tile, so 256 per pixel.
     * For example, tile 5 plus half a tile is 5 * 4096 + 2048 = 22528, which `>> 8` turns into
     * pixel 88.
     */
    private static int[] posX = new int[100];
    private static int[] posY = new int[100];
    private static int[] offsetY = new int[100];
    private static short[] velX = new short[100];
    private static short[] velY = new short[100];
    private static byte[] kind = new byte[100];
    private static byte[] actorFrame = new byte[100];
    /**
     * One link array serves both the active list (from actorListHead) and the free list (from
     * freeHead), and -1 ends either list. A slot is on exactly one of them while in use.
     */
    private static byte[] nextLink = new byte[100];
    private static short[] actorDirection = new short[100];
    private static byte[] actorState = new byte[100];
    private static byte[] actorTimer = new byte[100];
    private static short[] actorCounter = new short[100];
    private static byte[] flags = new byte[100];
    private static short[] actorTargetDir = new short[100];
    private static short[] actorTileX = new short[100];
    private static byte cursorA;
    private static byte actorListHead;
    private static byte freeHead;
    private static byte nextNewSlot;
    private static int activeEvent;
    private static final int[][] actorRowOffsets = {{3726}, {3820, 3854, 3920, 3968}, {3996}, {4108}, {4780}, {5022}, {5232}, {5356},
            {5490}};
    private static final int[][] actorRowLengths = {{94}, {34, 66, 48, 28}, {112}, {78}, {14}, {16}, {16}, {24}, {18}};
    private static int eventTableBase;
    private static int[] eventOffsets;
    private static int bonusTimer;
    private static int poolCount;
    private static final int[][] actorPoolRowOffsets = {{430}, {550, 670, 670, 778}, {838}, {910}, {4648}, {4854}, {5088}, {5308},
            {5430}};
    private static final int[][] actorPoolCounts = {{10}, {10, 0, 9, 5}, {6}, {13}, {7}, {5}, {4}, {4}, {5}};
    private static final int[][] triggerRowOffsets = {{1066}, {1822, 2134, 2314, 2506}, {2710}, {3250}, {4732}, {4914}, {5136}, {5356},
            {5490}};
    private static final int[][] eventHeights = {{63}, {26, 15, 16, 17}, {45}, {26}, {4}, {9}, {8}, {0}, {0}};
    private static final int[] eventRowOffsets = {0, 85, 275, 325, 4588, 4794, 5038, 5248, 5380};
    private static final int[] actorColumnCount = {17, 38, 10, 21, 12, 12, 10, 12, 10};
    private static int actorPoolOffset;
    private static int actorPoolEnd;
    private static int triggerBase;
    private static boolean[] active;
    private static byte[] tileLayer1 = new byte[256];
    private static Image mapImage;
    private static Graphics backGraphics;
    private static DirectGraphics bufferDirect;
    static int worldIndex;
    static int subStage;
    private static int cameraX2;
    private static int cameraY2;
    private static int actionTimer;
    private static int animTimer;
    private static int layerStep;
    private static int minX;
    private static int maxX;
    private static int minY;
    private static int maxY;
    public static short[][] tileMap = null;
    public static int transitionState;
    public static int gameMode;
    private boolean initialized = false;
    private static boolean jumping;
    private static boolean facingLeft;
    private static boolean altMode;
    private static int comboCount;
    private static int dragY;
    private static int frameIndex;
    private static int playerX;
    private static int playerY;
    private static int blockMode;
    private static int animState;
    private static byte ammo;
    private static short spawnCode;
    private static int heldItem;
    private static boolean gameOver;
    private static boolean altMode2;
    private static boolean[] eventFlags;
    private static boolean exitReached;
    private static boolean waiting;
    private static int stateTimer;
    private static int bannerIndex;
    private static int lastPickup;
    private static int endingTimer;
    private static boolean normalMode;

    /**
     * Hard mode always starts with fixed energy at checkpoint 0 of the first sub-stage. Otherwise
     * energy and checkpoint come from GameMenu. The eventFlags array must already hold at least 91
     * entries.
     */
    public static void initStage() {
        if (hardMode) {
            energy = 44032;
            sfxCounter = 0;
            subStage = 0;
        } else {
            energy = GameMenu.saveVersionTag << 9;
            sfxCounter = GameMenu.stageProgress;
        }
        
        // Reset various state flags and counters.
        for (int i = 0; i < keyFlags.length; i++) {
            keyFlags[i] = false;
        }

        // Full energy if starting a new game.
        if (sfxCounter == 0) {
            energy = 44032;
        }
        
        // Keeps the starting energy next to the live value.
        colorBase = energy;
        score = 0;
        
        if (hardMode) {
            frameBase = 4458;
        } else {
            frameBase = 4426;
        }
        
        for (int i = 0; i < 91; i++) {
            eventFlags[i] = false;
        }
        
        jumping = false;
        
        // Load the current stage and its actors.
        loadWorld();
        
        eventTableBase = eventRowOffsets[worldIndex];
        eventOffsets = new int[actorColumnCount[worldIndex]];
        
        // Initialize the off-screen backbuffer for double buffering.
        if (mapImage == null) {
            // The 192x224 back buffer is created once and reused across stages. Only its Graphics
            // wrappers are refetched.
            mapImage = Image.createImage(192, 224);
        }
        backGraphics = mapImage.getGraphics();
        bufferDirect = DirectUtils.getDirectGraphics(backGraphics);
        
        gameMode = 3;
        blockMode = 0;
        frameIndex = 0;
        
        // Must follow loadWorld, which sets the player position and camera that this relies on.
        initCamera();
    }
    
    private static void loadWorld() {
        int eventCounter = 0;
        byte killMode0 = 0;
        poolCount = 0;
        normalMode = !hardMode;
        endingTimer = 0;
        cooldownTicks = -1;
        lastPickup = -1;
        gameOver = false;
        exitReached = false;
        actionTimer = 0;
        stateTimer = 0;
        selectedSlot = -1;
        moveTicks = 0;
        menuState = 0;
        dialogState = 0;
        animTimer = 0;
        altMode2 = false;
        spawnCode = 0;
        heldItem = -1;
        altMode = false;
        animState = 7;
        layerMode = 0;
        cursorA = -1;
        stepDir = 1;
        collectTiles();
        loadStageBounds();
        frameCount = 6;
        setState(6, 4);
        clearKeys();
        ammo = 0;
        cursorDir = 0;
        hitCount = 0;
        activeEnemies = 0;
        killCount = 0;
        eventCount = 0;
        playerIndex = -1;
        bannerIndex = -1;
        resetSlots();
        int[] counts = new int[12];
        for (int i = 0; i < 12; i++) {
            counts[i] = 0;
        }
        // Set up actor pool.
        actorPoolOffset = actorPoolRowOffsets[worldIndex][subStage];  
        actorPoolEnd = actorPoolOffset + (actorPoolCounts[worldIndex][subStage] * 12);
        triggerBase = triggerRowOffsets[worldIndex][subStage];
        // One flag per trigger record, all on at first. Checkpoint data may switch some off
        // through updateActive.
        active = new boolean[eventHeights[worldIndex][subStage]];
        for (int i = 0; i < active.length; i++) {
            active[i] = true;
        }
        if (sfxCounter > 0) {
            if (worldIndex == 3 && sfxCounter > 1) {
                frameBase += 16;
                eventFlags[84] = true;
            }
            if (bonusEnabled) {
                altMode = true;
                animState = 12;
            }
            // Skip to the -1 terminated record of the current checkpoint.
            int rowPtr = sfxCounter - 1;
            int pos = teleportTableOffsets[worldIndex][subStage];
            while (rowPtr > 0) {
                while (levelData[pos] != -1) {
                    pos++;
                }
                pos++;
                rowPtr--;
            }
            // Record layout: pool records already passed, tile X, tile Y, a state value, then
            // id/value pairs up to -1. Skipped pool records are 12 ints each.
            actorPoolOffset += (levelData[pos] * 12);
            
            playerX = levelData[pos + 1];
            playerY = levelData[pos + 2];
            setState(6, levelData[pos + 3]);
            pos += 4;
            while (levelData[pos] != -1) {
                int id = levelData[pos];
                int entryHeight = levelData[pos + 1];
                pos += 2;
                // Ids below 12 set how many placements of that actor kind to skip below. Kinds 10
                // and 11 also set where pendingSlots filling starts, and kind 9 sets the first
                // layer frame. Ids of 12 and up are handed to updateActive.
                if (id < 12) {
                    counts[id] = entryHeight;
                    if (id == 11 || id == 10) {
                        eventCounter = entryHeight;
                    } else if (id == 9) {
                        killMode0 = layerMode = (byte) entryHeight;
                    } else {
                        continue;
                    }
                } else {
                    updateActive(entryHeight);
                }
            }
        } else {
            playerX = startPositions[worldIndex][subStage][0];
            playerY = startPositions[worldIndex][subStage][1];
        }
        int cur = allocSlot();
        kind[cur] = 70;
        int actorPoolPointer = actorRowOffsets[worldIndex][subStage];
        int actorPoolPointerEnd = actorRowLengths[worldIndex][subStage] + actorPoolPointer;
        pickCount = 0;
        int killRowIndex = 0;
        // Each actor row is a kind id followed by x/y tile pairs and ends with -1. The loop's own
        // increment steps past that -1.
        for (; actorPoolPointer < actorPoolPointerEnd; actorPoolPointer++) {
            killRowIndex = levelData[actorPoolPointer];
            // The +1 steps past the kind id, and the rest skips the pairs the checkpoint counted
            // for this kind. For example, a count of 3 skips 6 values.
            actorPoolPointer += counts[killRowIndex] * 2 + 1;
            while (levelData[actorPoolPointer] != -1) {
                int j = allocSlot();
                int temp = levelData[actorPoolPointer];
                actorTargetDir[j] = (short) (byte) temp;
                actorPoolPointer++;
                // A negative tile X places the actor on the tile edge with no half-tile added. For
                // example, 5 gives 22528 and -5 gives 20480.
                if (temp < 0) {
                    posX[j] = -temp << 12;
                } else {
                    posX[j] = (temp << 12) + 2048;
                }
                actorTileX[j] = (short) (byte) levelData[actorPoolPointer];
                // Adds 15/16 of a tile (3840 of 4096), which places the actor on the bottom pixel
                // row of its tile.
                posY[j] = (levelData[actorPoolPointer] << 12) + 3840;
                actorPoolPointer++;
                kind[j] = (byte) killRowIndex;
                switch (killRowIndex) {
                    case 4:
                        velX[j] = (short) nextRandom();
                        if (worldIndex == 0) {
                            actorFrame[j] = 3;
                            velY[j] = 6;
                        } else {
                            velY[j] = 10;
                            if (worldIndex == 1) {
                                actorFrame[j] = 9;
                            } else {
                                actorFrame[j] = 8;
                            }
                        }
                        break;
                    case 5:
                        posY[j] -= 1536;
                        actorFrame[j] = 0;
                        break;
                    case 6:
                        actorTargetDir[j] = 0;
                        actorFrame[j] = 0;
                        actorDirection[j] = 0;
                        pickCount++;
                        break;
                    case 7:
                        // Alternates frame 0 and 1 using bit 1 of the data index.
                        actorFrame[j] = (byte) ((actorPoolPointer & 2) >> 1);
                        posY[j] -= 1536;
                        actorTargetDir[j] = 4;
                        break;
                    case 8:
                        actorFrame[j] = 0;
                        break;
                    case 10:
                        // pendingSlots holds 5 ids, so the kind 10 and 11 placements together,
                        // counting the checkpoint start, must stay below 5.
                        pendingSlots[eventCounter] = (byte) j;
                        eventCounter++;
                        posY[j] -= 2048;
                        break;
                    case 9:
                        posY[j] += 2048;
                        actorTargetDir[j] = 3;
                        actorFrame[j] = layerMode;
                        // Frames cycle up to 4 and then restart at the checkpoint's starting
                        // value, not at 0. For example, starting at 2 gives 2, 3, 4, 2, 3 and so
                        // on.
                        if (layerMode < 4) {
                            layerMode++;
                        } else {
                            layerMode = killMode0;
                        }
                        break;
                    case 11:
                        pendingSlots[eventCounter] = (byte) j;
                        eventCounter++;
                        if ((actorPoolPointer & 1) == 0) {
                            flags[j] = (byte) (flags[j] | 1);
                        }
                        actorTargetDir[j] = 1;
                        break;
                    default:
                        actorFrame[j] = (byte) (killRowIndex - 1);
                        velX[j] = (short) nextRandom();
                        velY[j] = 4;
                        break;
                }
            }
        }
        // A negative start X means no half-tile offset in X. The sign is removed first because the
        // value is still a tileMap index here.
        int addHalfTile = playerX >= 0 ? 1 : 0;
        if (addHalfTile == 0) {
            playerX = -playerX;
        }
        // Bit 2 of the tile's layer flags sets the starting facing. This lookup needs tile
        // coordinates, so it must come before the shift.
        int tile = tileLayer1[tileMap[playerY][playerX] & 255] & 255;
        if ((tile & 2) != 0) {
            facingLeft = true;
        } else {
            facingLeft = false;
        }
        playerX = (playerX << 12);
        playerY = (playerY << 12);    
        if (addHalfTile != 0) {
            playerX += 2048;
        }
        playerY += 2048;
        clampCamera();
        sortActorList(2000);
    }
    
    private static void clampCamera() {
        // The camera is in pixels and centres the player in a 176x208 view, since 88 and 104 are
        // half of each side. When the bounds are narrower than the view, the minimum wins because
        // of the else-if.
        cameraX2 = (playerX >> 8) - 88;        
        if (cameraX2 < minX) {
            cameraX2 = minX;
        } else if (cameraX2 > maxX - 176) {
            cameraX2 = maxX - 176;
        }        
        cameraY2 = (playerY >> 8) - 104;      
        if (cameraY2 < minY) {
            cameraY2 = minY;
        } else if (cameraY2 > maxY - 208) {
            cameraY2 = maxY - 208;
        }
    }   

    /**
     * Returns false only when the area starts past the right or bottom edge. Areas that start off
     * the left or top edge are trimmed.
     */
    private static boolean clipToScreen(Graphics graphics, int x1, int y1, int w, int h) {
        if (x1 >= 176) {
            return false;
        }
        if (y1 >= 208) {
            return false;
        }
        if (x1 < 0) {
            w += x1;
            x1 = 0;
        }
        if (y1 < 0) {
            h += y1;
            y1 = 0;
        }
        if (x1 + w > 176) {
            w = 176 - x1;
        }
        if (y1 + h > 208) {
            h = 208 - y1;
        }
        graphics.setClip(x1, y1, w, h);
        graphics.clipRect(x1, y1, w, h);
        return true;
    }
    

    public static void syncScene() {
        gameMode = GameMenu.previousScreen;
    }   
    
    private static void checkTrigger() {
        if (hardMode && altMode2) {
            return;
        }
        // Pool records are checked strictly in order, one at a time. Only after the player stands
        // inside the current area (x in [x0, x0+w)) does the offset move on to the next one.
        if (actorPoolOffset < actorPoolEnd) {
            if (levelData[actorPoolOffset + 0] <= (playerX >> 12)
                    && levelData[actorPoolOffset + 1] <= (playerY >> 12)
                    && (playerX >> 12) - levelData[actorPoolOffset + 0] < levelData[actorPoolOffset + 2]
                    && (playerY >> 12) - levelData[actorPoolOffset + 1] < levelData[actorPoolOffset + 3]) {
                loadStage(actorPoolOffset);
                actorPoolOffset += 12;
            }
        }
    }
    
    private static void spawnPickup() {
        if (playerIndex == -1 && energy > 0) {
            if (altMode) {
                setState(4, 4);
            } else {
                altMode = true;
                if (altMode2) {
                    setState(3, 4);
                } else {
                    setState(16, 4);
                }
            }
            comboCount = 0;
            dragY = 0;
        }
    }
    
    /**
     * Inactive records are skipped. Cases that end in continue handle themselves. Cases that break
     * (6, 7, 10, 11, 14, 18) fall to the common tail, which centres the camera, switches the
     * record off and resets state.
     */
    private static void runTriggers() {
        if (blockMode != 0) {
            return;
        }
        for (int idx = 0; idx < eventHeights[worldIndex][subStage]; idx++) {
            if (active[idx]) {
                // Trigger records are 12 ints: area at +0..+3, type at +10, argument at +11.
                int base = triggerBase + (idx * 12);
                if (levelData[base + 0] <= (playerX >> 12) && levelData[base + 1] <= (playerY >> 12)
                        && (playerX >> 12) - levelData[base + 0] < levelData[base + 2]
                        && (playerY >> 12) - levelData[base + 1] < levelData[base + 3]) {
                    int type = levelData[base + 10];
                    switch (type) {
                        case 0:
                            if (consumeKey(2560)) {
                                if (altMode) {
                                    triggerScript(77);
                                } else if (ammo <= 0 && levelData[base + 11] == 0) {
                                    triggerScript(80);
                                } else {
                                    active[idx] = false;
                                    comboCount = 0;
                                    dragY = 0;
                                    activeEvent = base;
                                    setState(1, 0);
                                    if (levelData[base + 11] == 0) {
                                        ammo--;
                                    }
                                }
                            }
                            continue;
                        case 1:
                            if (frameCount == 10 && animFrame == 4) {
                                spawnEntity(playerX, playerY - 5120, 0);
                                stepEntity(base, idx, false);
                            }
                            continue;
                        case 2:
                            if (currentTrigger == levelData[base + 11]) {
                                active[idx] = false;
                                int i = allocSlot();
                                kind[i] = 'M';
                                actorTargetDir[i] = 0;
                                if (levelData[base + 8] == -1) {
                                    posX[i] = playerX;
                                } else {
                                    posX[i] = (levelData[base + 8] << 12);
                                }
                                if (levelData[base + 9] == -1) {
                                    posY[i] = playerY;
                                } else {
                                    posY[i] = (levelData[base + 9] << 12);
                                }
                                offsetY[i] = -61440;
                            }
                            continue;
                        case 5:
                            if (frameCount == 10 && animFrame == 4) {
                                spawnEntity(playerX, playerY - 5120, 0);
                                placeBomb(base, idx, false, (short) currentTrigger);
                            }
                            continue;
                        case 10:
                            bannerIndex = 19;
                        // Type 10 falls into 6, and 6 falls into 7/11. Together they write the
                        // right tile and then the left tile, and redraw two tiles.
                        case 6:
                            {
                                if (!altMode) {
                                    triggerScript(20);
                                    // Without altMode the record stays active and can fire again.
                                    continue;
                                }
                                int tx = levelData[base + 0];
                                int ty = levelData[base + 1];
                                tileMap[ty][tx + 1] = 220;
                            }
                        case 7:
                        case 11:
                            {
                                int tx = levelData[base + 0];
                                int ty = levelData[base + 1];
                                tileMap[ty][tx] = 220;
                                drawTileBlock(-1, -1, tx, ty, 2, 1);
                                break;
                            }
                        case 8:
                            {
                                boolean ok = false;
                                if (subStage == 0) {
                                    if (altMode) {
                                        ok = triggerScript(23);
                                    } else {
                                        ok = triggerScript(22);
                                    }
                                } else if (subStage == 1) {
                                    if (altMode) {
                                        ok = triggerScript(32);
                                    } else {
                                        ok = triggerScript(31);
                                    }
                                } else if (subStage == 2) {
                                    ok = triggerScript(44);
                                }
                                // loadWorld rebuilds the active array, so the loop must stop here
                                // rather than keep indexing with the old bounds.
                                if (ok && menuState == 0) {
                                    subStage++;
                                    sfxCounter = 0;
                                    loadWorld();
                                    applySettings();
                                    initCamera();
                                    return;
                                }
                            }
                            continue;
                        case 9:
                            if (consumeKey(2560)) {
                                eventFlags[34] = true;
                                eventFlags[35] = true;
                                activeEvent = base;
                                centerCamera(0, 0, activeEvent);
                                active[idx] = false;
                                setState(6, currentTrigger);
                            }
                            continue;
                        case 12:
                        case 13:
                        case 20:
                            if (altMode) {
                                if (type == 12) {
                                    triggerScript(58);
                                } else if (ammo > 0) {
                                    triggerScript(59);
                                } else if (type == 13) {
                                    triggerScript(55);
                                }
                                continue;
                            }
                            if (type == 13 && ammo == 0) {
                                triggerScript(54);
                                continue;
                            }
                            if (type == 13 || type == 20) {
                                // Types 13 and 20 need the key press and ammo, and use up all
                                // ammo.
                                if (!consumeKey(2560) || ammo < 1) {
                                    continue;
                                }
                                ammo = 0;
                            }
                            setState(6, currentTrigger);
                            playerX = (levelData[base + 8] << 12) + 2048;
                            playerY = (levelData[base + 9] << 12) + 2048;
                            // Room bounds are stored in tiles and turned into pixels. For example,
                            // 10 tiles becomes 160.
                            minX = levelData[base + 4] << 4;
                            minY = levelData[base + 5] << 4;
                            maxX = minX + (levelData[base + 6] << 4);
                            maxY = minY + (levelData[base + 7] << 4);
                            clampCamera();
                            initCamera();
                            // Uses the stored tile coordinates, because playerX and playerY are
                            // already fixed point here.
                            facingLeft = (tileLayer1[tileMap[levelData[base + 9]][levelData[base + 8]] & 255] & 2) != 0;
                            pushEntities();
                            continue;
                        case 14:
                        case 18:
                            break;
                        case 15:
                        case 16:
                        case 17:
                        case 19:
                            if (menuState == 0) {
                                // Type 15 runs only without altMode, type 16 only with it, and
                                // types 17 and 19 always run.
                                if ((!altMode || type != 15) && (altMode || type != 16)) {
                                    setState(6, currentTrigger);
                                    active[idx] = false;
                                    if (type == 19 && altMode) {
                                        triggerScript(levelData[base + 11] + 1);
                                    } else {
                                        triggerScript(levelData[base + 11]);
                                    }
                                }
                                // Set even when the script above was skipped.
                                if (levelData[base + 11] == 76
                                        || levelData[base + 11] == 15) {
                                    gameOver = true;
                                }
                            }
                            continue;
                        case 21:
                            active[idx] = false;
                            copyTileBlock(base, true);
                            continue;
                        case 22:
                            // The checkpoint index only moves forward. A lower or equal value
                            // leaves this record active.
                            if (sfxCounter < levelData[base + 11]) {
                                sfxCounter = levelData[base + 11];
                                active[idx] = false;
                                applySettings();
                            }
                            continue;
                        default:
                            continue;
                    }
                    activeEvent = base;
                    centerCamera(0, 0, activeEvent);
                    active[idx] = false;
                    setState(6, currentTrigger);
                }
            }
        }
    }
    
    /**
     * Rows begin with a key and end with -1. A -1 where a key is expected ends the table. Returns
     * the index just after the matching key, or -1.
     */
    private static int findEntry(int value) {
        int pos = 0;
        while (rowTable[pos] != value) {
            if (rowTable[pos] == -1) {
                return -1;
            }
            while (rowTable[pos++] != -1) {}
        }
        return pos + 1;
    }

    
    private static void copyTileBlock(int entry, boolean useBlock) {
        // A negative source X means the block is not copied or drawn. The candidate removal and
        // visibility update are skipped too.
        if (levelData[entry + 4] >= 0) {
            int x1 = levelData[entry + 4];
            int y1 = levelData[entry + 5];
            int w = levelData[entry + 6];
            int h = levelData[entry + 7];
            int i = levelData[entry + 8];
            int j = levelData[entry + 9];
            removeCandidatesIn(i, j, w, h);
            // Only the block path also repaints the back buffer. Otherwise just the map changes.
            // Both layers are copied, layerStep rows apart.
            if (useBlock) {
                drawTileBlock(x1, y1, i, j, w, h);
            } else {
                for (int m = 0; m < h; m++) {
                    for (int n = 0; n < w; n++) {
                        tileMap[j + m][i + n] = tileMap[y1 + m][x1 + n];
                        tileMap[j + m + layerStep][i + n] = tileMap[y1 + m + layerStep][x1 + n];
                    }
                }
            }
            updateVisibility();
        }
    }   
    
    /**
     * A source X of -1 skips the copy and only repaints the destination. The back buffer wraps at
     * 192x224, so buffer positions are taken modulo those sizes.
     */
    private static void drawTileBlock(int src_xs, int src_ys, int des_xs, int des_ys, int blockW, int blockH) {
        if (src_xs != -1) {
            for (int m = 0; m < blockH; ++m) {
                for (int n = 0; n < blockW; ++n) {
                    tileMap[des_ys + m][des_xs + n] = tileMap[src_ys + m][src_xs + n];
                    tileMap[des_ys + m + layerStep][des_xs + n] = tileMap[src_ys + m + layerStep][src_xs + n];
                }
            }
        }
        Image img = GameMenu.images[6];
        for (int mode = 0; mode <= layerStep; mode += layerStep) {
            int screenY = (des_ys << 4) - cameraY2;
            int bufferY = (des_ys << 4) % 224;
            for (int m = 0; m < blockH && screenY < 224; ++m) {
                if (screenY > -16) {
                    int screenX = (des_xs << 4) - cameraX2;
                    int bufferX = (des_xs << 4) % 192;
                    for (int n = 0; n < blockW && screenX < 192; ++n) {
                        if (screenX > -16) {
                            int tid = tileMap[m + des_ys + mode][n + des_xs];
                            // Tile id 0 is empty. Otherwise, after subtracting 1, bits 0-3 give
                            // the image column and bits 4-7 the row times 16 in pixels. Bit 8
                            // draws the tile mirrored.
                            if (tid != 0) {
                                tid--;
                                int imgY = tid & 240;
                                if ((tid & 256) != 0) {
                                    // A mirrored image is flipped as a whole, so the column is
                                    // counted from the right. For example, column 3 gives 240 - 48
                                    // = 192.
                                    int imgX = 240 - ((tid & 15) << 4);
                                    backGraphics.setClip(bufferX, bufferY, 16, 16);
                                    backGraphics.clipRect(bufferX, bufferY, 16, 16);
                                    // 20 is TOP|LEFT anchoring, and 8192 is DirectGraphics'
                                    // horizontal flip.
                                    bufferDirect.drawImage(img, bufferX - imgX, bufferY - imgY, 20, 8192);
                                } else {
                                    int imgX = (tid & 15) << 4;
                                    backGraphics.setClip(bufferX, bufferY, 16, 16);
                                    backGraphics.drawImage(img, bufferX - imgX, bufferY - imgY, 20);
                                }
                            }
                        }
                        screenX += 16;
                        bufferX = (bufferX + 16) % 192;
                    }
                }
                screenY += 16;
                bufferY = (bufferY + 16) % 224;
            }
        }
    }
    
    
    /**
     * Reuses the most recently freed slot first, and otherwise takes the next never-used id. Ids
     * are bytes, so the number of slots ever handed out since resetSlots must stay within the
     * 100-entry arrays.
     */
    private static byte allocSlot() {
        byte id;
        if (freeHead == -1) {
            id = nextNewSlot;
            nextNewSlot++;
        } else {
            id = freeHead;
            freeHead = nextLink[id];
        }
        // Link the new entity into the active actor list.
        nextLink[id] = actorListHead;
        actorListHead = id;
        
        // Reset the per-slot state for the new slot.
        velX[id] = 0;
        velY[id] = 0;
        velY[id] = 0;
        offsetY[id] = 0;
        flags[id] = 0;
        actorCounter[id] = 0;
        actorTimer[id] = 0;
        // Every new slot starts in state 6. Position, kind and frame are not reset here, so
        // callers must set them.
        actorState[id] = 6;
        return id;
    }
    
    /**
     * Before unlinking, this also drops the slot from slotList by shifting the later entries down
     * one place. The slot must be on the active list, because the walk below stops only when it
     * finds it.
     */
    private static void freeSlot(byte i) {
        for (int j = 0; j < eventCount; j++) {
            if (slotList[j] == i) {
                eventCount--;
                for (; j < eventCount; j++) {
                    slotList[j] = slotList[j + 1];
                }
            }
        }
        if (i == actorListHead) {
            actorListHead = nextLink[i];
        } else {
            byte k = actorListHead;
            while (nextLink[k] != i) {
                k = nextLink[k];
            }
            nextLink[k] = nextLink[i];
        }
        // The freed slot is pushed onto the free list, so the next allocSlot returns this id
        // again.
        nextLink[i] = freeHead;
        freeHead = i;
    }
    
    /**
     * Only forgets the lists. The per-slot arrays keep stale data until allocSlot resets the
     * fields it owns.
     */
    private static void resetSlots() {
        actorListHead = -1;
        freeHead = -1;
        nextNewSlot = 0;
    }
}
