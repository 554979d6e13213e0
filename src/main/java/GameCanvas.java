import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    private static int debugScriptId = 0;
    private static boolean debugSkip = false;
    private static long[] timestamps = new long[2];
    private static int[] tempValues = new int[2];
    /**
     * Indexed by the quadrant computed in acquireTarget. It yields a facing direction 0, 2, 4 or
     * 6.
     */
    private static final int[] quadrantDirections = {4, 6, 0, 2};
    private static long frameStamp;
    private static int bonusCounter;
    private static int killCount;
    static boolean hardMode;
    static int selectedItem;
    /**
     * dx,dy pairs at index direction and direction + 1. 0 is up, 2 right, 4 down and 6 left,
     * matching handleInput.
     */
    private static final int[] directionOffsets = {0, -1, 1, 0, 0, 1, -1, 0};
    public static int sfxCounter;
    public static boolean settingEnabled;
    private static final int[][] animDataOffsets = {{3562}, {3623, 3641, 3641, 3659}, {3668}, {3690}};
    private static boolean[] keyFlags = new boolean[8];
    private static int inputState;
    private static int spawnTimer;
    private static boolean areaEntered;
    private static int messageId;
    private static int messageScroll;
    private static int messageTick;
    private static int stageState;
    public static int[] levelData;
    private static int[] valueTable;
    private static int effectX;
    private static int effectY;
    private static int effectTimer;
    private static int effectType;
    public static int energy;
    public static int score;
    /**
     * Eight frames that run 0 to 4 and back, so cycling the index bounces the animation.
     */
    private static final byte[] pingPongFrames = {0, 1, 2, 3, 4, 3, 2, 1};
    private static int[][] spawnTable;
    private static short[] specialTiles = {155, 138, 139, 236};
    private static final short[][][] animationSets = {{{126, 143, 128, 155, 235}},
            {{249, 505, 250, 506}, {153, 27}, {153, 150, 27}, {153, 150, 27}}, {{217, 48, 16}}, {new short[0]}, {{155}},
            {{249, 505, 250, 506}}, {{27}}, {new short[0]}, {new short[0]}};
    private static int animationTimer;
    private static short[][] triggerRects = new short[50][4];
    private static byte[] slotTypes = new byte[5];
    private static byte slotCount;
    private static byte pickupState;
    private static final byte[][][] spriteOffsets = {{{2, 8}}, {{22, 76}, {50, 3}, {53, 47}, {58, 3}}, {{5, 22}}, {{24, 101}},
            {{-10, 11}}, {{-10, 14}}, {{-10, 11}}, {{-10, 11}}, {{-10, 11}}};
    private static final short[] jumpVelocities = {-2560, -4864, -7168, -6656};
    private static final short[] heightLevels = {3840, 2560, 1280, 0};
    private static final byte[][] frameAnchorOffsets = {{0, 27, 1, 29, 0, 25, 0, 24, 0, 28, 0, 28, 0, 26, 0, 24},
            {-2, 30, -3, 28, -4, 25, -4, 28, -3, 31, -4, 28, -5, 25, -5, 27},
            {-1, 28, 0, 29, 0, 25, 0, 22, 0, 27, 0, 28, 0, 28, 0, 24}};
    private static int playerState;
    private static int playerDirection;
    private static int swingCount;
    private static int playerFrame;
    private static int playerFrameTime;
    private static int playerAnim;
    private static final short[][][] imageRegions = {{{0, 0, 80, 68}},
            {{0, 0, 29, 80}, {29, 0, 57, 44}, {29, 44, 80, 80}, {56, 0, 80, 44}}, {{0, 0, 80, 61}}, {{0, 0, 50, 105}}};
    private static int transitionStep = 0;
    private static int layerOffsetX;
    private static int layerOffsetY;
    public static final short[] scriptTable = {0, 1, 62, 33, 63, 20, 31, -1, 7, 4, 64, 1, 65, 4, 66, 1, 67, 4, 68, -1, 2, 40, 69,
            35, 8, 40, 76, 34, 13, -1, 3, 40, 70, 56, 6, 40, 71, 63, 15, 40, 82, 60, 6, -1, 5, 40, 72, 76, 19, -1, 6, 8,
            73, -1, 15, 1, 83, -1, 16, 2, 84, -1, 8, 40, 74, 59, 30, -1, 11, 40, 78, 24, 10, 40, 79, 11, 4, 40, 80, 32,
            7, 40, 77, 6, 3, -1, 14, 8, 81, -1, 17, 1, 85, -1, 18, 33, 86, 5, 63, -1, 21, 1, 89, -1, 19, 2, 87, -1, 20,
            1, 88, -1, 22, 1, 90, -1, 23, 2, 91, -1, 24, 4, 92, 1, 93, -1, 25, 1, 94, -1, 26, 2, 95, -1, 27, 1, 96, -1,
            28, 2, 97, -1, 29, 1, 98, -1, 30, 2, 99, -1, 31, 1, 100, -1, 32, 2, 101, -1, 33, 4, 102, 1, 103, 4, 104, -1,
            34, 1, 105, -1, 35, 2, 106, -1, 36, 33, 107, 70, 55, -1, 37, 1, 108, -1, 38, 2, 109, -1, 39, 33, 110, 38,
            71, -1, 40, 34, 111, 38, 71, -1, 41, 33, 112, 37, 52, -1, 42, 34, 113, 37, 52, -1, 43, 2, 114, -1, 44, 1,
            115, -1, 45, 1, 116, 4, 117, 1, 118, -1, 46, 33, 119, 62, 17, -1, 47, 34, 120, 62, 17, -1, 49, 33, 122, 68,
            32, -1, 50, 34, 123, 68, 32, -1, 48, 1, 121, -1, 51, 1, 124, -1, 52, 1, 129, 33, 130, 26, 19, 33, 131, 73,
            31, -1, 54, 1, 132, -1, 55, 2, 133, -1, 56, 33, 134, 32, 7, -1, 57, 34, 135, 32, 7, -1, 58, 2, 136, -1, 59,
            2, 137, -1, 61, 2, 138, -1, 63, 2, 139, -1, 64, 1, 140, 33, 141, 60, 45, 33, 142, 59, 16, -1, 65, 2, 143,
            34, 144, 60, 45, 34, 145, 59, 16, -1, 71, 1, 146, 33, 147, 60, 45, -1, 72, 2, 148, 34, 149, 60, 45, -1, 75,
            33, 150, 73, 29, -1, 76, 2, 151, -1, 83, 1, 158, 4, 159, 1, 160, -1, 84, 2, 161, 34, 162, 47, 66, -1, 85,
            34, 166, 18, 36, -1, 86, 2, 163, 2, 164, 4, 165, -1, 87, 2, 167, 4, 168, -1, 88, 2, 169, 4, 170, -1, 89, 4,
            171, -1, 90, 4, 172, 2, 173, 4, 174, 2, 175, -1, 77, 2, 152, -1, 78, 1, 153, -1, 79, 1, 154, -1, 80, 1, 155,
            -1, 81, 2, 156, -1, 82, 8, 157, -1, -1};
    private static byte targetCount = 0;
    private static byte[] nearbyEnemies = new byte[8];
    private static short[] nearbyRanges = new short[8];
    private static int heldEnemy;
    private static int nearbyCount;
    /**
     * Parallel per-entity arrays share one index, with 100 slots. entityAction[0] is read when
     * choosing the player's sliding sprite.
     */
    private static int[] entityX = new int[100];
    private static int[] entityY = new int[100];
    private static int[] entityZ = new int[100];
    private static short[] entityVelX = new short[100];
    private static short[] entityVelY = new short[100];
    private static short[] entityVelZ = new short[100];
    private static byte[] entityType = new byte[100];
    private static byte[] entityAction = new byte[100];
    private static byte[] entityDirection = new byte[100];
    private static short[] entityHealth = new short[100];
    private static byte[] entityTimer = new byte[100];
    private static byte[] entityFlags = new byte[100];
    private static short[] entityTarget = new short[100];
    private static byte[] entityAnim = new byte[100];
    private static short[] entityHomeX = new short[100];
    private static short[] entityHomeY = new short[100];
    private static short[] entityHomeZ = new short[100];
    private static byte entityCount;
    private static int[] projectileX = new int[16];
    private static int[] projectileY = new int[16];
    private static short[] projectileVelX = new short[16];
    private static short[] projectileVelY = new short[16];
    private static byte[] projectileType = new byte[16];
    private static byte[] projectileOwner = new byte[16];
    private static byte projectileCount;
    private static byte effectCount;
    private static byte effectIndex;
    private static int targetDistance;
    private static int lastAngle;
    /**
     * Sprite data offsets use the same group and variant layout as spriteDataLengths. In the first
     * six entries each offset is the previous one plus its length, for example 3726 + 94 = 3820.
     */
    private static final int[][] spriteDataOffsets = {{3726}, {3820, 3854, 3920, 3968}, {3996}, {4108}, {4780}, {5022}, {5232}, {5356},
            {5490}};
    private static final int[][] spriteDataLengths = {{94}, {34, 66, 48, 28}, {112}, {78}, {14}, {16}, {16}, {24}, {18}};
    private static int spriteCount;
    private static int[] spriteTable;
    private static int levelStartX;
    private static int levelStartY;
    private static int levelExitX;
    private static int levelExitY;
    private static final int[][] animTableOffsets = {{430}, {550, 670, 670, 778}, {838}, {910}, {4648}, {4854}, {5088}, {5308},
            {5430}};
    private static final int[][] animTableCounts = {{10}, {10, 0, 9, 5}, {6}, {13}, {7}, {5}, {4}, {4}, {5}};
    private static final int[][] frameTableOffsets = {{1066}, {1822, 2134, 2314, 2506}, {2710}, {3250}, {4732}, {4914}, {5136}, {5356},
            {5490}};
    private static final int[][] frameTableCounts = {{63}, {26, 15, 16, 17}, {45}, {26}, {4}, {9}, {8}, {0}, {0}};
    private static final int[] levelOffsets = {0, 85, 275, 325, 4588, 4794, 5038, 5248, 5380};
    private static final int[] levelObjectCounts = {17, 38, 10, 21, 12, 12, 10, 12, 10};
    private static int collectedCount;
    private static int collectTarget;
    private static int levelTime;
    private static boolean[] tileSolid;
    private static byte[] tileFlags = new byte[256];
    private static Image mapBuffer;
    private static Graphics mapGraphics;
    private static DirectGraphics mapDirectGraphics;
    static int levelId;
    static int checkpoint;
    static short[] randomTable = new short[256];
    static int randomIndex;
    private static int cameraX;
    private static int cameraY;
    static int viewLeft;
    static int viewTop;
    static int viewRight;
    static int viewBottom;
    private static int cameraLag;
    private static int cutsceneTimer;
    private static int bottomRowIndex;
    private static int topRowIndex;
    private static int leftColIndex;
    private static int rightColIndex;
    private static final short[] tileSequence = {78, 78, 79, 79, 80, 81, 82, 83, 84, 85, 86};
    private static final short[][] barRects = {{0, 8, 16, 8}, {9, 13, 21, 13}, {86, 90, 98, 90}};
    private static int mapWidth;
    private static int mapHeight;
    private static int cameraMinX;
    private static int cameraMaxX;
    private static int cameraMinY;
    private static int cameraMaxY;
    public static long frameTime2 = 0L;
    public static short[][] tileMap = (short[][]) null;
    public static int keysHeld;
    private static int keysPressed;
    public static int gameMode;
    public static long frameTime;
    public static long lastFrameTime;
    private static long pauseTime;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    private boolean initialized = false;
    private static Random random;
    private static int lastCamX;
    private static int lastCamY;
    private static boolean climbing;
    private static boolean inWater;
    private static boolean powerMode;
    private static boolean timerRunning;
    private static int moveX;
    private static int moveY;
    private static int fallSpeed;
    /**
     * Player position is fixed point with 4096 units per 16-pixel tile, as the >> 12 in
     * handleInput shows. That is 256 units per pixel.
     */
    private static int playerX;
    private static int playerY;
    private static int playerHeight;
    private static int shadowOffset;
    private static int playerSprite;
    private static long stateStartTime;
    private static byte flashCounter;
    private static int zoneLeft;
    private static int zoneRight;
    private static int zoneTop;
    private static int zoneBottom;
    private static int exitZoneLeft;
    private static int exitZoneRight;
    private static int exitZoneTop;
    private static int exitZoneBottom;
    private static byte[][] levelBytes;
    private static int triggerIndex;
    private static int triggerCount;
    private static int blockIndex;
    private static short blockTimer;
    private static int blockDropType;
    private static boolean levelComplete;
    private static boolean zoneActive;
    private static boolean[] eventFlags;
    private static boolean levelLoaded;
    private static boolean bossActive;
    private boolean freeMode = false;
    static int frameCounter;
    private static int shakeTimer;
    private static int bonusScore;
    private static boolean gameWon;
    private static int hitCount;
    private static int eventTimer;
    private static int bonusTimer;
    private static boolean finalStage;

    public void run() {
        ((Canvas) this).repaint(0, 0, ((Displayable) Hulk.canvas).getWidth(), ((Displayable) Hulk.canvas).getHeight());
        throttleFrame(67L);
    }

    protected final void showNotify() {
        frameTime2 = System.currentTimeMillis();
        // Setup runs only on the first show. The 256 random values are drawn here, and the Random
        // object is dropped afterwards.
        if (!initialized) {
            initialized = true;
            gameMode = 0;
            random = new Random(System.currentTimeMillis());
            // Pre-generate the table of random values used during play
            for (int i = 0; i < randomTable.length; i++) {
                randomTable[i] = (short) (random.nextInt() & 0xffff);
            }
            randomIndex = 0;
            random = null;
            loadResources();
            initDirectionTable();
            eventFlags = new boolean[91];
        }
        if (gameMode == 1) {
            GameMenu.resumeTime = frameTime2;
        }
        // Clearing keys stops a key held before hiding from staying down.
        clearKeys();
        Hulk.canvasVisible = true;
    }

    protected final void hideNotify() {
        // Leaving the screen during play pauses the game. In the menu, it opens the pause menu
        // unless screen 0 is showing.
        if (gameMode == 3) {
            pauseGame(true);
        } else if (gameMode == 1 && GameMenu.activeScreen != 0) {
            GameMenu.pause();
            GameMenu.pauseTime = pauseTime = System.currentTimeMillis();
            GameMenu.openPauseMenu();
        }
    }

    public final void paint(Graphics graphics1) {
        if (initialized) {
            try {
                updateGame(graphics1);
            } catch (Exception ex) {
                System.out.println(new StringBuffer().append("General error:").append(ex.toString()).toString());
            }
        }
    }

    private void updateGame(Graphics graphics1) {
        graphics = graphics1;
        GameMenu.graphics = graphics;
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        graphics.setFont(GameMenu.font);
        frameTime = System.currentTimeMillis();
        if (hardMode && gameMode != 3) {
            // Time spent outside of play does not count towards the level time
            GameMenu.startTime += frameTime - frameStamp;
            frameStamp = frameTime;
        }
        switch (gameMode) {
            case 0:
                GameMenu.init();
                gameMode = 1;
                break;
            case 1:
                GameMenu.update();
                break;
            case 2:
                // During a menu transition, the scene is drawn under the menu only while
                // transitionCounter is below 20.
                if (GameMenu.transitionCounter < 20) {
                    scrollMap();
                    drawEntities();
                    drawHud();
                }
                GameMenu.paint(graphics1);
                break;
            case 3:
                if (hardMode) {
                    // The completion time is in seconds. It is set once, since it is nonzero
                    // afterwards, so the 1000 bonus is added once and the results show from the
                    // next frame.
                    if (!zoneActive && GameMenu.completionTime == 0L && collectedCount >= collectTarget && killCount == 0) {
                        GameMenu.completionTime = (frameTime - GameMenu.startTime) / 1000L;
                        score += 1000;
                    } else if (GameMenu.completionTime != 0L) {
                        showResults(36);
                    }
                }
                // No input is read while cutsceneTimer is set, but enemies or the scroll step
                // still advance.
                if (cutsceneTimer != 0) {
                    updateCamera();
                    if (transitionStep != 0) {
                        advanceScroll();
                    } else {
                        updateEnemies();
                    }
                } else if (transitionStep != 0) {
                    advanceScroll();
                } else {
                    handleInput();
                    updateEnemies();
                    checkTrigger();
                    if (zoneActive) {
                        // The zone bounds are half-open. Outside powerMode, spawnPickup runs on
                        // every frame the player stands inside.
                        if (playerState != 3 && playerX >= zoneLeft && playerX < zoneRight && playerY >= zoneTop && playerY < zoneBottom) {
                            if (!powerMode) {
                                spawnPickup();
                            }
                            if (!areaEntered && !hardMode) {
                                messageId = 38;
                                messageScroll = 0;
                                messageTick = 0;
                                areaEntered = true;
                            }
                        }
                        updateScripts();
                    }
                    if (energy > 0) {
                        runTriggers();
                    }
                    // This runs after handleInput, so it also sees a 2048 press put back there
                    // when no enemy was grabbed.
                    if (powerMode && consumeKey(2048) && heldEnemy == -1 && (playerState == 7 || playerState == 6 || playerState == 13)) {
                        setState(20, playerDirection);
                        moveX = 0;
                        moveY = 0;
                    }
                    clampCamera();
                }
                // blockTimer counts frames. At zero the block is copied, and any pending drop is
                // launched once.
                if (blockTimer > 0) {
                    blockTimer--;
                    if (blockTimer == 0) {
                        copyTileBlock(blockIndex, true);
                        if (blockDropType != -1) {
                            // This is the block centre in fixed point. With levelData x = 5 and +2
                            // = 2, 5 << 12 plus 2 << 11 gives 20480 + 4096 = 24576, which is six
                            // tiles. The shift << 6 turns direction 2 into 128.
                            createProjectile((levelData[blockIndex + 0] << 12) + (levelData[blockIndex + 2] << 11), (levelData[blockIndex + 1] << 12) + (levelData[blockIndex + 3] << 11), 12,
                                    playerDirection << 6, 512, blockDropType);
                            blockDropType = -1;
                        }
                    }
                }
                updateTiles();
                scrollMap();
                if (transitionStep == 0) {
                    // State updates are skipped while a scroll step is running, so the player does
                    // not advance mid-transition.
                    updateState();
                }
                drawEntities();
                drawHud();
                if (eventTimer > 0) {
                    eventTimer--;
                    if (eventTimer == 0) {
                        triggerScript(89);
                        spawnPowerUp(36, 5);
                        spawnPowerUp(12, 5);
                        spawnPowerUp(24, 0);
                        pickupState = 0;
                        messageId = 38;
                        messageScroll = 0;
                        messageTick = 0;
                    }
                }
                if (levelComplete && transitionStep == 0) {
                    if (levelId == 3) {
                        GameMenu.nextScreen = 5;
                        GameMenu.finishGame();
                        GameMenu.setScreen(0);
                        break;
                    }
                    // levelId 3 ends the game. Any other level advances with checkpoint 0,
                    // sfxCounter and stageCounter cleared, and energy reset.
                    levelId++;
                    sfxCounter = 0;
                    GameMenu.stageCounter = 0;
                    checkpoint = 0;
                    energy = 44032;
                    startLevel();
                    GameMenu.beginStage();
                }
                break;
            default:
                break;
        }
        frameCounter++;
        // The pause key is checked only after the whole frame is drawn.
        if (gameMode == 3 && consumeKey(256)) {
            pauseGame(true);
        }
    }

    private void handleInput() {
        if (freeMode) {
            if (consumeKey(4096)) {
                freeMode = false;
                // Leaving free mode recomputes inWater from the first-layer tile under the player.
                // & 0xff drops the mirror bit to index the 256-entry tileFlags.
                int column = playerX >> 12;
                int row = playerY >> 12;
                inWater = (tileFlags[tileMap[row][column] & 0xff] & 2) != 0;
            } else {
                // Free mode moves one whole tile per frame, in one direction only, with no
                // collision test.
                if (isKeyHeld(16)) {
                    playerX -= 4096;
                } else if (isKeyHeld(32)) {
                    playerX += 4096;
                } else if (isKeyHeld(64)) {
                    playerY -= 4096;
                } else if (isKeyHeld(128)) {
                    playerY += 4096;
                } else if (consumeKey(512)) {
                    spawnPickup();
                }
                clampCamera();
            }
        } else {
            // Cheat keys
            if (Hulk.cheatsEnabled) {
                if (consumeKey(4096)) {
                    freeMode = true;
                } else if (consumeKey(1024)) {
                    debugSkip = true;
                    triggerScript(debugScriptId);
                }
            }
            if (climbing) {
                moveY = 0;
                if (playerState == 9) {
                    if (isKeyHeld(64)) {
                        moveY = -512;
                    } else if (isKeyHeld(128)) {
                        moveY = 512;
                    }
                }
            } else {
                // The slide moves 597 units per frame. Returning skips the isBlocked test at the
                // end of this method.
                if (playerState == 19) {
                    // Slide in the facing direction until the height is back to zero
                    switch (playerDirection) {
                        case 0:
                            playerY += 597;
                            playerSprite = 0;
                            break;
                        case 2:
                            playerX -= 597;
                            playerSprite = 1;
                            break;
                        case 4:
                            playerY -= 597;
                            playerSprite = 2;
                            break;
                        default:
                            playerX += 597;
                            playerSprite = 1;
                            break;
                    }
                    if (powerMode) {
                        if (heldEnemy != -1) {
                            // This selects the holding form of the sprite. For example, sprite 1
                            // becomes (1 << 3) + 57 = 65.
                            playerSprite = (playerSprite << 3) + 50 + 7;
                        } else {
                            playerSprite += 151;
                        }
                    } else if (entityAction[0] == 42 && (frameCounter & 1) == 0) {
                        playerSprite += 42;
                    } else {
                        playerSprite += 39;
                    }
                    // Height is negative while in the air, and fallSpeed grows by 384 per frame
                    // until it reaches 0.
                    playerHeight += fallSpeed;
                    if (playerHeight >= 0) {
                        playerHeight = 0;
                        setState(6, playerDirection);
                        if (levelId == 3) {
                            triggerScript(84);
                        }
                    } else {
                        fallSpeed += 384;
                    }
                    return;
                }
                // Gravity adds 208 per frame. Landing happens only once height goes above 0.
                if (playerState == 8) {
                    playerHeight += fallSpeed;
                    fallSpeed += 208;
                    if (playerHeight > 0) {
                        setState(6, playerDirection);
                        GameMenu.playSound(0);
                        playerHeight = 0;
                        moveX = 0;
                        moveY = 0;
                    }
                } else if (playerState == 7 || playerState == 6 || playerState == 13) {
                    moveX = 0;
                    moveY = 0;
                    // Walking moves 1024 units, a quarter tile, per frame. Keys are tried up,
                    // down, left, right, so there is no diagonal movement.
                    if (isKeyHeld(64)) {
                        setState(7, 0);
                        moveY = -1024;
                    } else if (isKeyHeld(128)) {
                        setState(7, 4);
                        moveY = 1024;
                    } else if (isKeyHeld(16)) {
                        setState(7, 6);
                        moveX = -1024;
                    } else if (isKeyHeld(32)) {
                        setState(7, 2);
                        moveX = 1024;
                    } else {
                        setState(6, playerDirection);
                        if (powerMode) {
                            int actionKeys = keysHeld & 0xa00;
                            // Because of short-circuiting, consumeKey(512) here runs only while an
                            // enemy is held. With nothing held, a 512 press survives for the swing
                            // test just below.
                            if (!consumeKey(2048) && (heldEnemy == -1 || !consumeKey(512))) {
                                if (consumeKey(512) && heldEnemy == -1) {
                                    setState(10, playerDirection);
                                    if (nearbyCount > 0) {
                                        swingCount++;
                                    }
                                }
                            } else {
                                if (heldEnemy != -1) {
                                    setState(15, playerDirection);
                                } else if (nearbyCount > 0) {
                                    acquireTarget();
                                }
                                if (heldEnemy == -1) {
                                    // When nothing ended up grabbed, the consumed keys are put
                                    // back. A 2048 press can then still reach the check in
                                    // updateGame that enters state 20 in this same frame.
                                    keysPressed |= actionKeys;
                                    keysHeld |= actionKeys;
                                }
                            }
                        }
                    }
                }
            }
            // States 8, 12, 15 and 11 move without this test. When blocked, the whole step is
            // dropped rather than shortened.
            if (playerState != 8 && playerState != 12 && playerState != 15 && playerState != 11 && isBlocked(playerX + moveX, playerY + moveY)) {
                if (moveY > 0) {
                    // This keeps the tile part and sets the fraction to three quarters of a tile.
                    // For example, 0x5800 becomes 0x5000 + 0xC00 = 0x5C00.
                    playerY = (playerY & 0xffff000) + 3072;
                }
                if (playerState != 13 && playerState != 19) {
                    setState(6, playerDirection);
                }
            } else {
                playerX += moveX;
                playerY += moveY;
            }
        }
    }

    private static void acquireTarget() {
        for (int i = 0; i < nearbyCount && heldEnemy == -1; i++) {
            byte enemy = nearbyEnemies[i];
            if (entityType[enemy] != 74 && entityType[enemy] != 78 && entityType[enemy] != 9) {
                short angle = angleBetween(entityX[enemy], entityY[enemy], playerX, playerY);
                // ((angle + 320) & 0x1ff) >> 6 picks an eighth of the 512-unit circle, and & 6 >>
                // 1 folds pairs of eighths into an index 0..3. For angle 0: 320 >> 6 = 5, & 6 = 4,
                // >> 1 = 2, giving direction 0. The enemy is taken only inside nearbyRanges[i],
                // and only when that direction differs from the facing or targetDistance is under
                // 3072. targetDistance is read right after angleBetween for this enemy.
                if (targetDistance < nearbyRanges[i] && (quadrantDirections[((angle + 320 & 0x1ff) >> 6 & 6) >> 1] != playerDirection || targetDistance < 3072)) {
                    heldEnemy = enemy;
                    setState(12, playerDirection);
                }
            }
        }
    }

    private void scrollMap() {
        if (shakeTimer > 1) {
            // shakeTimer > 1 keeps shakeTimer >> 1 at least 1, so % never divides by zero. With
            // shakeTimer 8, the jitter is the remainder mod 4 minus 2.
            cameraX += nextRandom() % (shakeTimer >> 1) - (shakeTimer >> 2);
            cameraY += nextRandom() % (shakeTimer >> 1) - (shakeTimer >> 2);
            if (cameraX < cameraMinX) {
                cameraX = cameraMinX;
            } else if (cameraX > cameraMaxX - 176) {
                cameraX = cameraMaxX - 176;
            }
            if (cameraY < cameraMinY) {
                cameraY = cameraMinY;
            } else if (cameraY > cameraMaxY - 208) {
                cameraY = cameraMaxY - 208;
            }
            shakeTimer--;
        } else {
            shakeTimer = 0;
        }
        if (lastCamX > cameraX) {
            lastCamX = cameraX;
            int column = cameraX >> 4;
            if (leftColIndex != column) {
                leftColIndex = column;
                // Clearing the opposite edge index makes a reversal of direction redraw the newly
                // exposed column, even if its index matches one drawn earlier.
                rightColIndex = -1;
                drawMapColumn(cameraX);
            }
        } else if (lastCamX < cameraX) {
            lastCamX = cameraX;
            int column = (cameraX >> 4) + 11;
            if (rightColIndex != column) {
                rightColIndex = column;
                leftColIndex = -1;
                drawMapColumn(cameraX + 176);
            }
        }
        if (cameraY > lastCamY) {
            lastCamY = cameraY;
            int row = cameraY + 208 >> 4;
            if (bottomRowIndex != row) {
                bottomRowIndex = row;
                topRowIndex = -1;
                drawMapRow(cameraY + 208);
            }
        } else if (cameraY < lastCamY) {
            lastCamY = cameraY;
            int row = cameraY >> 4;
            if (topRowIndex != row) {
                topRowIndex = row;
                bottomRowIndex = -1;
                drawMapRow(cameraY);
            }
        }
        // The map buffer wraps around in both directions, so it is drawn in up to four pieces
        int offsetX = cameraX % 192;
        int offsetY = cameraY % 224;
        int firstWidth = 192 - offsetX;
        int firstHeight = 224 - offsetY;
        clipToScreen(graphics, 0, 0, firstWidth, firstHeight);
        graphics.drawImage(mapBuffer, -offsetX, -offsetY, 20);
        if (firstWidth < 176) {
            clipToScreen(graphics, firstWidth, 0, 176 - firstWidth, firstHeight);
            graphics.drawImage(mapBuffer, firstWidth, -offsetY, 20);
        }
        if (firstHeight < 208) {
            clipToScreen(graphics, 0, firstHeight, firstWidth, 208 - firstHeight);
            graphics.drawImage(mapBuffer, -offsetX, firstHeight, 20);
            if (firstWidth < 176) {
                clipToScreen(graphics, firstWidth, firstHeight, 176 - firstWidth, 208 - firstHeight);
                graphics.drawImage(mapBuffer, firstWidth, firstHeight, 20);
            }
        }
    }

    private static void initCamera() {
        // These indices match what scrollMap computes for the far edges: 176 / 16 = 11 and 208 /
        // 16 = 13. Twelve columns fill the 192-pixel buffer, and each column call draws all 14
        // rows.
        leftColIndex = cameraX >> 4;
        rightColIndex = leftColIndex + 11;
        topRowIndex = cameraY >> 4;
        bottomRowIndex = topRowIndex + 13;
        lastCamX = cameraX;
        lastCamY = cameraY;
        for (int i = 0; i < 12; i++) {
            drawMapColumn(cameraX + (i << 4));
        }
    }

    // Draws both tile layers of one map column into the map buffer
    private static void drawMapColumn(int worldX) {
        Image tileset = GameMenu.images[6];
        // & 0xfff0 aligns to the tile start and % 192 wraps into the buffer. For example, worldX
        // 200 gives 192 and then buffer column 0.
        int bufferX = (worldX & 0xfff0) % 192;
        int column = worldX >> 4;
        if (column < mapWidth) {
            // tileMap stacks two layers vertically, with the second starting at row mapHeight.
            // This loop runs for offsets 0 and mapHeight, so the second layer is painted over the
            // first.
            for (int layerOffset = 0; layerOffset <= mapHeight; layerOffset += mapHeight) {
                int bufferY = (cameraY & 0xfff0) % 224;
                int row = cameraY >> 4;
                // 14 rows of 16 pixels fill the 224-pixel buffer height. bufferY wraps at 224, as
                // scrollMap expects.
                for (int step = 0; step < 14 && row < mapHeight; step++) {
                    int tile = tileMap[row + layerOffset][column];
                    // Stored values are tile index plus one, with 0 meaning empty. After the
                    // decrement, the low 4 bits select the tileset column and bits 4..7 already
                    // equal the row times 16 in pixels. Bit 0x100 selects the mirrored form.
                    if (tile != 0) {
                        tile--;
                        int srcY = tile & 0xf0;
                        if ((tile & 0x100) != 0) {
                            // Mirrored tile
                            int srcX = 240 - ((tile & 0xf) << 4);
                            mapGraphics.setClip(bufferX, bufferY, 16, 16);
                            mapGraphics.clipRect(bufferX, bufferY, 16, 16);
                            mapDirectGraphics.drawImage(tileset, bufferX - srcX, bufferY - srcY, 20, 8192);
                        } else {
                            int srcX = (tile & 0xf) << 4;
                            // The whole tileset is drawn offset, and the clip lets only the wanted
                            // 16x16 tile reach the buffer.
                            mapGraphics.setClip(bufferX, bufferY, 16, 16);
                            mapGraphics.drawImage(tileset, bufferX - srcX, bufferY - srcY, 20);
                        }
                    }
                    row++;
                    bufferY = (bufferY + 16) % 224;
                }
            }
        }
    }
}
