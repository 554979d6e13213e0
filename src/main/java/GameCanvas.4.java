import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

public final class GameCanvas extends FullCanvas implements Runnable {
    private static int[] s_pairValues = new int[2];
    static boolean s_demoMode;
    private static boolean[] s_waypointTaken = new boolean[8];
    private static int s_escapedCount;
    private static int s_spawnsLeft;
    public static int[] s_levelData;
    private static int[] s_extraTable;
    public static int s_energy;
    public static int s_score;
    private static final byte[] s_pingPongFrames = {0, 1, 2, 3, 4, 3, 2, 1};
    private static byte s_bossKills;
    private static final short[] s_fadeSteps = {3840, 2560, 1280, 0};
    private static int s_playerState;
    private static int s_playerDir;
    private static int s_auxValue;
    private static int s_spawnedCount;
    private static int s_playerShip;
    private static int s_roundKills;
    private static int[] s_posX = new int[100];
    private static int[] s_posY = new int[100];
    private static int[] s_posZ = new int[100];
    private static short[] s_velocityX = new short[100];
    private static short[] s_velocityY = new short[100];
    private static short[] s_velocityZ = new short[100];
    private static byte[] s_actorType = new byte[100];
    private static byte[] s_actFrame = new byte[100];
    private static byte[] s_nextActor = new byte[100];
    private static short[] s_heading = new short[100];
    private static byte[] s_actorState = new byte[100];
    private static byte[] s_actTimer = new byte[100];
    private static short[] s_actorTimer = new short[100];
    private static byte[] s_actorFlags = new byte[100];
    private static short[] s_actorParam = new short[100];
    private static short[] s_actorParam2 = new short[100];
    private static short[] s_actorParam3 = new short[100];
    private static byte s_firstActor;
    private static int s_triggerLevel;
    private static int s_eventValue;
    private static int s_auxCounter;
    private static byte[] s_tileFlags = new byte[256];
    static int s_stageIndex;
    private static int s_camX;
    private static int s_camY;
    private static int s_pauseFrames;
    private static int s_mapWidth;
    private static int s_boundLeft;
    private static int s_boundRight;
    private static int s_boundTop;
    private static int s_boundBottom;
    public static short[][] s_tileMap = null;
    public static DirectGraphics s_directGraphics;
    private static boolean s_pickupBlocked;
    private static boolean s_mounted;
    private static int s_turnPhase;
    private static int s_deltaX;
    private static int s_animSeq;
    private static int s_playerX;
    private static int s_playerY;
    private static int s_freezeTimer;
    private static int s_playerRadius;
    private static byte s_collected;
    private static int s_auxFlags;
    private static boolean s_bossesDone;
    private static boolean s_pickupLocked;
    private static int s_nextMessage;
    private static boolean s_robotsActive;

    private static void updateEnemies() {
        byte actor = s_firstActor;
        s_roundKills = 0;
        int psx = (s_playerX >> 8) - s_camX;
        int psy = (s_playerY >> 8) - s_camY;
        while (actor != -1) {
            // The link is saved before the body runs, so the walk continues from it even when the
            // body frees this slot.
            byte nextActor = s_nextActor[actor];
            int sx = (s_posX[actor] >> 8) - s_camX;
            int sy = (s_posY[actor] >> 8) - s_camY;
            // Every actor gets bit 0x2 at the start of its pass. The masks with 0xFFFFFFFD below
            // are the only way it ends a frame without that bit.
            s_actorFlags[actor] = (byte) (s_actorFlags[actor] | 2);
            byte type = s_actorType[actor];
            switch (type) {
                case -11:
                    // s_actFrame can start negative; until it passes 0 the actor counts up with
                    // bit 0x2 cleared. After 16 frames it either rerolls its velocities or frees
                    // itself.
                    if (s_actFrame[actor] < 16) {
                        s_actFrame[actor]++;
                        if (s_actFrame[actor] < 0) {
                            s_actorFlags[actor] = (byte) (s_actorFlags[actor] & 0xFFFFFFFD);
                        }
                        break;
                    }
                    if (s_actorParam[actor] > 0) {
                        s_actorParam[actor]--;
                        // s_actorParam2 and s_actorParam3 must be nonzero, or the modulo throws
                        // ArithmeticException. The operand is 0..127, so each result runs from 0
                        // up to the divisor minus one.
                        s_velocityX[actor] = (short) ((nextRandom() & 0x7F) % s_actorParam2[actor]);
                        s_velocityY[actor] = (short) ((nextRandom() & 0x7F) % s_actorParam3[actor]);
                        s_actFrame[actor] = 0;
                    } else {
                        freeSlot(actor);
                    }
                    break;
                case -10:
                    // Jitter runs -3..4 horizontally and -2..1 vertically. The actor is freed once
                    // its timer passes 15.
                    s_velocityX[actor] = (short) ((nextRandom() & 7) - 3);
                    s_velocityY[actor] = (short) ((nextRandom() & 3) - 2);
                    s_actorTimer[actor]++;
                    if (s_actorTimer[actor] > 15) {
                        freeSlot(actor);
                    }
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                    // A nonzero timer is a cooldown, set to 75 frames after a pickup. While it
                    // runs, bit 0x2 is cleared except on the frame the timer reaches 0.
                    if (s_actorTimer[actor] == 0) {
                        int sdx = psx - sx;
                        // The pickup box, in screen pixels, is within s_playerRadius horizontally
                        // and -8 < dy < 12 vertically.
                        if (sdx > -s_playerRadius && sdx < s_playerRadius) {
                            int sdy = psy - sy;
                            if (sdy > -8 && sdy < 12) {
                                if (type == 2) {
                                    if (!s_mounted) {
                                        s_actorTimer[actor] = 75;
                                        spawnPickup();
                                        // break leaves the switch and skips the velocityX step.
                                        // Type 2 while mounted, or type 1 when its conditions
                                        // fail, goes on to that step instead.
                                        break;
                                    }
                                } else if (type == 1) {
                                    if (s_mounted && s_playerShip == -1 && !s_pickupLocked) {
                                        GameMenu.playSound(5);
                                        s_actorTimer[actor] = 75;
                                        spawnPickup();
                                        break;
                                    }
                                } else if (type == 3) {
                                    GameMenu.playSound(5);
                                    s_energy += 11008;
                                    // 11008 is 43 << 8. Energy is capped at 172 << 8 = 44032.
                                    if (s_energy > 172 << 8) s_energy = 172 << 8;
                                    freeSlot(actor);
                                } else if (!s_pickupBlocked) {
                                    GameMenu.playSound(5);
                                    if (type == 4) {
                                        s_collected++;
                                        if (s_stageIndex == 1) {
                                            if (s_collected == 1) {
                                                if (s_mounted) {
                                                    triggerScript(28);
                                                } else {
                                                    triggerScript(27);
                                                }
                                            } else if (s_collected == 6) {
                                                s_eventValue = 4186;
                                                centerCamera(0, 0, s_eventValue);
                                                setState(6, s_playerDir);
                                                s_nextMessage = (s_mounted ? 30 : 29);
                                            }
                                        }
                                    }
                                    freeSlot(actor);
                                    break;
                                }
                            }
                        }
                        s_velocityX[actor]++;
                    } else {
                        s_actorTimer[actor]--;
                        if (s_actorTimer[actor] > 0) s_actorFlags[actor] = (byte) (s_actorFlags[actor] & 0xFFFFFFFD);
                    }
                    break;
                case 9:
                    s_actTimer[actor]++;
                    if (!checkPlayerHit(actor, 16, 16)) {
                        // The range is cast to short, which holds only while s_playerRadius is at
                        // most 95: (95 + 32) << 8 = 32512.
                        recordEvent(actor, (short) ((s_playerRadius + 32) << 8));
                    }
                    break;
                case 10:
                    s_actTimer[actor]++;
                    s_velocityX[actor]++;
                    int lsx = psx - sx;
                    // The hit zone runs from -s_playerRadius to 44 + s_playerRadius pixels
                    // horizontally and from 0 to 21 vertically.
                    if (lsx > -s_playerRadius && lsx <= 44 + s_playerRadius) {
                        int lsy = psy - sy;
                        if (lsy >= 0 && lsy < 22) {
                            setState(19, s_playerDir);
                            s_animSeq = -832;
                            damagePlayer(512);
                            s_actFrame[0] = 42;
                            GameMenu.playSound(8);
                        }
                    }
                    break;
                case 11:
                    int vsx = psx - sx;
                    if (vsx < 4 + s_playerRadius && vsx > 4 - s_playerRadius) {
                        int vsy = psy - sy;
                        if (vsy > 0 && vsy < 48) {
                            setState(19, 6);
                            if (s_mounted) {
                                GameMenu.playSound(2);
                            } else {
                                GameMenu.playSound(7);
                            }
                            s_animSeq = -832;
                            damagePlayer(2048);
                            s_actFrame[0] = 39;
                        }
                    }
                    // velocityY serves as a phase counter here, stepping by 3 and wrapping at 48.
                    // When s_actorParam is 0, the actor is freed instead of wrapping.
                    s_velocityY[actor] = (short) (s_velocityY[actor] + 3);
                    if (s_velocityY[actor] >= 48 && s_actorParam[actor] == 0) {
                        freeSlot(actor);
                        break;
                    }
                    s_velocityY[actor] = (short) (s_velocityY[actor] % 48);
                    break;
                case 67:
                    updateSparks(actor);
                    break;
                default:
                    break;
            }
            // While s_pauseFrames is nonzero only the first switch runs, so movement and
            // collisions below are held.
            if (s_pauseFrames == 0) {
                int range;
                switch (type) {
                    case 5:
                        // For example, s_playerRadius 8 gives (8 + 12) << 8 = 5120.
                        range = ((s_playerRadius + 7) + 5) << 8;
                        // A ship carried by the player tracks it one unit lower, with frame 1 or 2
                        // chosen from direction bit 0x2. This is skipped in player state 12.
                        if (actor == s_playerShip) {
                            if (s_playerState != 12) {
                                if ((s_playerDir & 0x2) != 0) s_actFrame[actor] = 1;
                                else s_actFrame[actor] = 2;
                                s_posX[actor] = s_playerX;
                                s_posY[actor] = s_playerY + 1;
                            }
                        } else if (s_actorTimer[actor] == 0) {
                            if (s_actorState[actor] == 15) {
                                // Negative posZ is height above the ground, which is at 0. This
                                // type moves Z first and tests for landing or collision before the
                                // horizontal step, then adds 384 of gravity.
                                s_posZ[actor] += s_velocityZ[actor];
                                if (s_posZ[actor] >= 0 || checkCollision(actor)) {
                                    explodeSprite(actor);
                                } else {
                                    s_posX[actor] += s_velocityX[actor];
                                    s_posY[actor] += s_velocityY[actor];
                                    s_velocityZ[actor] += 384;
                                }
                            } else {
                                if (s_freezeTimer == 0) {
                                    checkPlayerHit(actor, 7, 7);
                                    if (approxDistanceTo(s_posX[actor], s_posY[actor], s_playerX, s_playerY) < range) {
                                        recordEvent(actor, (short) range);
                                    }
                                }
                            }
                        } else {
                            // A nonzero timer is a hidden countdown, which explodeSprite starts at
                            // 45. When it reaches 0 the actor is placed back at its home tile.
                            s_actorTimer[actor]--;
                            if (s_actorTimer[actor] == 0) {
                                s_velocityX[actor] = 0;
                                s_velocityY[actor] = 0;
                                short param = s_actorParam[actor];
                                if (param < 0) {
                                    // The sign of s_actorParam picks the spot within the tile, at
                                    // 4096 per tile. Negative gives the tile's left edge; positive
                                    // adds 2048, half a tile, so 3 gives 14336. Y always sits 2304
                                    // into its tile.
                                    s_posX[actor] = (-param << 12);
                                } else {
                                    s_posX[actor] = (param << 12) + 2048;
                                }
                                s_posY[actor] = (s_actorParam2[actor] << 12) + 2304;
                                // If the player is within range at respawn, the timer is set back
                                // to 1. The actor stays hidden and retries on the next frame.
                                if (approxDistanceTo(s_posX[actor], s_posY[actor], s_playerX, s_playerY) < range) {
                                    s_actorTimer[actor] = 1;
                                    s_actorFlags[actor] = (byte) (s_actorFlags[actor] & 0xFFFFFFFD);
                                }
                            } else {
                                s_actorFlags[actor] = (byte) (s_actorFlags[actor] & 0xFFFFFFFD);
                                s_actFrame[actor] = 0;
                                s_actorState[actor] = 6;
                            }
                        }
                        break;
                    case 8:
                        updateCreature(actor);
                        break;
                    case 6:
                        checkPlayerHit(actor, 14, 14);
                        switch (s_actorParam[actor]) {
                            case 0:
                                if (s_robotsActive) {
                                    // 17920 is 70 << 8, and demo mode skips the distance test. The
                                    // actor opens over 3 frames, then starts aiming with the timer
                                    // at 34, one step short of firing.
                                    if (s_demoMode || approxDistance(s_posX[actor], s_posY[actor]) < 17920) {
                                        s_actFrame[actor]++;
                                        if (s_actFrame[actor] == 3) {
                                            s_actorParam[actor] = 1;
                                            s_actorTimer[actor] = 34;
                                        }
                                    } else if (s_actFrame[actor] > 0) {
                                        s_actFrame[actor]--;
                                    }
                                }
                                break;
                            case 1:
                                short desiredRotation = computeHeading(s_posX[actor], s_posY[actor], s_playerX, s_playerY);
                                int currentRotation = s_heading[actor];
                                // Headings run 0..511 for a full turn. The difference is folded
                                // into -256..255 so the turret turns the short way round.
                                int delta = (desiredRotation - 16) & 511;
                                // Java binds & after the subtractions, so this is (511 - delta -
                                // currentRotation) & 511. The heading converges on (527 -
                                // desiredRotation) mod 512, a mirrored frame offset by 16. For
                                // example, desired 16 with heading 0 gives 511, which is folded to
                                // -1.
                                delta = 511 - delta - currentRotation & 511;
                                if (delta > 255) delta -= 512;
                                // The turn is clamped to ±64 and halved when applied, so the
                                // heading moves at most 32 units per frame.
                                if (delta > 64) delta = 64;
                                else if (delta < -64) delta = -64;
                                s_heading[actor] += delta >> 1;
                                s_heading[actor] = (short) (s_heading[actor] & 511);
                                if (!s_demoMode && approxDistance(s_posX[actor], s_posY[actor]) >= 17920) {
                                    s_actorParam[actor] = 0;
                                } else if (s_actorTimer[actor] == 35) {
                                    // It fires only once the remaining half-step is under 16
                                    // units. Otherwise the timer stays at 35 and the check repeats
                                    // every frame. Resetting the timer to 0 gives a 35-frame gap
                                    // between shots.
                                    if ((delta >> 1) < 16 && (delta >> 1) > -16) {
                                        s_actorTimer[actor] = 0;
                                        byte freeActor = allocSlot();
                                        s_actorType[freeActor] = 71;
                                        // The shot follows desiredRotation rather than the
                                        // smoothed heading, and starts three velocity steps ahead.
                                        s_velocityX[freeActor] = (short) sine(desiredRotation);
                                        s_velocityY[freeActor] = (short) cosine(desiredRotation);
                                        s_posX[freeActor] = s_posX[actor] + s_velocityX[freeActor] * 3;
                                        s_posY[freeActor] = s_posY[actor] + s_velocityY[freeActor] * 3;
                                        s_posZ[freeActor] = -1024;
                                    }
                                } else {
                                    s_actorTimer[actor]++;
                                }
                                break;
                            case 4:
                                freeSlot(actor);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 7:
                        range = ((s_playerRadius + 30) + 5) << 8;
                        if (actor == s_playerShip) {
                            if (s_playerState != 12) {
                                s_posX[actor] = s_playerX;
                                s_posY[actor] = s_playerY + 1;
                            }
                            break;
                        }
                        if (s_actorState[actor] == 15) {
                            // Unlike type 5, this type moves horizontally and applies gravity
                            // before moving Z.
                            s_posX[actor] += s_velocityX[actor];
                            s_posY[actor] += s_velocityY[actor];
                            s_velocityZ[actor] += 384;
                            s_posZ[actor] += s_velocityZ[actor];
                            // A wall hit undoes this frame's horizontal step and stops horizontal
                            // motion. Any upward vertical speed is dropped, so the actor can only
                            // fall.
                            if (checkCollision(actor)) {
                                s_posX[actor] -= s_velocityX[actor];
                                s_posY[actor] -= s_velocityY[actor];
                                s_velocityX[actor] = 0;
                                s_velocityY[actor] = 0;
                                if (s_velocityZ[actor] < 0) {
                                    s_velocityZ[actor] = 0;
                                }
                                // Frame 2 guards spawnEntities so the burst happens only once.
                                // s_actorParam is capped at 2 on the first wall hit.
                                if (s_actFrame[actor] != 2) {
                                    spawnEntities(s_posX[actor], s_posY[actor], 64, 20, 4, true, true);
                                    s_actFrame[actor] = 2;
                                    if (s_actorParam[actor] > 2) {
                                        s_actorParam[actor] = 2;
                                    }
                                }
                            }
                            applyBlast(actor, 8192);
                            if (s_posZ[actor] >= 0) {
                                if (s_actFrame[actor] != 2) {
                                    spawnEntities(s_posX[actor], s_posY[actor], 64, 20, 4, true, true);
                                    s_actFrame[actor] = 2;
                                }
                                // On landing, the 90-frame timer is rearmed on every bounce.
                                // Horizontal speed halves and vertical speed reverses at half
                                // strength, so 1024 becomes -512.
                                s_actorTimer[actor] = 90;
                                s_posZ[actor] = 0;
                                s_velocityX[actor] >>= 1;
                                s_velocityY[actor] >>= 1;
                                s_velocityZ[actor] = (short) -(s_velocityZ[actor] >> 1);
                                // Once the rebound is weaker than 128, it stops bouncing. A player
                                // inside 22 x 10 loses 12288 energy and the actor is destroyed;
                                // otherwise it rests in state 6.
                                if (s_velocityZ[actor] > -128) {
                                    if (checkPlayerHit(actor, 22, 10)) {
                                        s_energy -= 12288;
                                        destroyActor(actor);
                                        break;
                                    }
                                    s_actorState[actor] = 6;
                                }
                            }
                            break;
                        }
                        // Frame 2 marks a burst that has already happened. From then on the
                        // 90-frame timer runs down and destroys the actor.
                        if (s_actFrame[actor] == 2) {
                            s_actorTimer[actor]--;
                            if (s_actorTimer[actor] <= 0) {
                                destroyActor(actor);
                            }
                        }
                        if (s_freezeTimer == 0) {
                            checkPlayerHit(actor, 30, 10);
                            if (approxDistanceTo(s_posX[actor], s_posY[actor], s_playerX, s_playerY) < range) {
                                recordEvent(actor, (short) range);
                            }
                        }
                        break;
                    case 78:
                        updateBossShip(actor);
                        break;
                    case 75:
                    case 71:
                        s_posX[actor] += s_velocityX[actor];
                        s_posY[actor] += s_velocityY[actor];
                        int bx = s_posX[actor];
                        int by = s_posY[actor];
                        s_actTimer[actor]++;
                        // A shot hits the player when within s_playerRadius pixels. Otherwise it
                        // is freed outside the level bounds, or on a tile whose flags match the
                        // mask.
                        if (approxDistance(bx, by) < s_playerRadius << 8) {
                            damagePlayer(5120);
                            spawnEntities(s_posX[actor], s_posY[actor] + s_posZ[actor], 8, 8, 2, false, true);
                            freeSlot(actor);
                        } else {
                            int gridX = bx >> 8;
                            int gridY = by >> 8;
                            // Bounds are checked first so the tile lookup only runs inside them.
                            // Tiles are 16 pixels wide, hence >> 4 on the pixel coordinates.
                            if (gridX >= s_boundLeft && gridX < s_boundRight && gridY >= s_boundTop && gridY < s_boundBottom) {
                                // Tile flag bit 1 always stops a shot. Bit 2 stops it only when
                                // actor flag 0x4 is clear; the boss ship sets that flag on its own
                                // shots.
                                int bit = 1;
                                if ((s_actorFlags[actor] & 0x4) == 0) bit |= 2;
                                if ((s_tileFlags[s_tileMap[gridY >> 4][gridX >> 4] & 0xFF] & bit) != 0) {
                                    spawnEntities(s_posX[actor], s_posY[actor] + s_posZ[actor], 8, 8, 2, false, true);
                                    freeSlot(actor);
                                }
                            } else freeSlot(actor);
                        }
                        break;
                    case 72:
                        updateActor(actor);
                        break;
                    case 74:
                        updateSprite(actor);
                        break;
                    case 76:
                        moveTowardTarget(actor);
                        break;
                    case 77:
                        // The actor falls 3584 per frame, so from -61440 it takes 18 frames to
                        // reach the ground. Each remaining count in s_actorParam drops it again
                        // above the player.
                        s_posZ[actor] += 3584;
                        if (s_posZ[actor] >= 0) {
                            spawnEntities(s_posX[actor], s_posY[actor], 20, 20, 6, true, true);
                            handleContacts(actor);
                            if (s_actorParam[actor] > 0) {
                                s_posX[actor] = s_playerX;
                                s_posY[actor] = s_playerY;
                                s_posZ[actor] = -61440;
                                s_actorParam[actor]--;
                            } else {
                                freeSlot(actor);
                            }
                        } else {
                            s_actTimer[actor]++;
                        }
                        break;
                    default:
                        break;
                }
            }
            actor = nextActor;
        }
    }

    private static void updateBossShip(byte actor) {
        s_actFrame[actor] = (byte) facingFrame(actor);
        switch (s_actorState[actor]) {
            case 19:
                s_posX[actor] += s_velocityX[actor];
                s_posY[actor] += s_velocityY[actor];
                // Each frame, speed loses a quarter and height eases an eighth of the way toward
                // -9216.
                s_velocityX[actor] -= s_velocityX[actor] >> 2;
                s_velocityY[actor] -= s_velocityY[actor] >> 2;
                s_posZ[actor] += (-9216 - s_posZ[actor]) >> 3;
                s_actFrame[actor] += 5;
                s_actorTimer[actor]--;
                if (s_actorTimer[actor] > 0) {
                    // The ship blinks by clearing bit 0x2 on odd timer frames.
                    if ((s_actorTimer[actor] & 0x1) != 0) {
                        s_actorFlags[actor] = (byte) (s_actorFlags[actor] & 0xFFFFFFFD);
                    }
                } else if (s_actorParam[actor] > 0) {
                    s_actorState[actor] = 22;
                } else {
                    s_score += 500;
                    spawnEntities(s_posX[actor], s_posY[actor] + s_posZ[actor] - 4096, 32, 40, 8, false, true);
                    spawnSparks(s_posX[actor], s_posY[actor] + s_posZ[actor] - 4096, 12, 0, 512, 0);
                    freeSlot(actor);
                    if (s_demoMode) {
                        releaseLevel();
                    } else {
                        s_bossKills++;
                        // The third boss kill while energy is above 0 ends the sequence.
                        // s_bossKills is a byte.
                        if (s_bossKills >= 3 && s_energy > 0) {
                            triggerScript(90);
                            s_bossesDone = true;
                        }
                    }
                }
                return;
            case 7: {
                s_actTimer[actor]++;
                // waypoints start at 4394 in the level data; the alternate set follows 16 entries later
                int baseIndex = s_actorParam2[actor] << 1;
                if (s_demoMode) baseIndex += 16;
                s_heading[actor] = computeHeading(s_posX[actor], s_posY[actor], s_levelData[4394 + baseIndex] << 12, s_levelData[4394 + baseIndex + 1] << 12);
                if (s_triggerLevel < 512) s_actorState[actor] = 10;
                break;
            }
            case 10:
                s_heading[actor] = computeHeading(s_posX[actor], s_posY[actor], s_playerX, s_playerY);
                s_posZ[actor] += (-512 - s_posZ[actor]) >> 3;
                // The ship eases down toward -512 and fires once posZ rises above -768. It fires
                // one shot at double speed with flag 0x4 set, then climbs again.
                if (s_posZ[actor] > -768) {
                    byte freeActor = allocSlot();
                    s_actorType[freeActor] = 71;
                    s_velocityX[freeActor] = (short) (sine(s_heading[actor]) << 1);
                    s_velocityY[freeActor] = (short) (cosine(s_heading[actor]) << 1);
                    s_posX[freeActor] = s_posX[actor] + s_velocityX[freeActor];
                    s_posY[freeActor] = s_posY[actor] + (s_velocityY[freeActor] >> 2);
                    s_posZ[freeActor] = s_posZ[actor] - 4608;
                    s_actorState[actor] = 22;
                    s_actorFlags[freeActor] = (byte) (s_actorFlags[freeActor] | 0x4);
                }
                break;
            case 22:
                s_posZ[actor] += (-9216 - s_posZ[actor]) >> 3;
                // Easing by an eighth only approaches -9216, so the test uses -9088, 128 short of
                // it.
                if (s_posZ[actor] < -9088) {
                    short previous = s_actorParam2[actor];
                    int waypoint;
                    // This picks one of the 8 waypoints by retrying, so at least one entry must be
                    // free or the loop never ends. The ship's previous waypoint stays marked until
                    // after the pick, so it never gets the same one twice in a row. A value of -1
                    // in s_actorParam2 means no waypoint is held.
                    do {
                        waypoint = nextRandom() & 0x7;
                    } while (s_waypointTaken[waypoint]);
                    s_waypointTaken[waypoint] = true;
                    s_actorParam2[actor] = (short) waypoint;
                    s_actorState[actor] = 7;
                    if (previous != -1) s_waypointTaken[previous] = false;
                }
                break;
            default:
                break;
        }
        // Each frame the ship moves a quarter of the way to its waypoint, at 4096 per tile, capped
        // at 1536 per axis. A gap of 8192 moves 1536; a gap of 2048 moves 512.
        int baseIndex = s_actorParam2[actor] << 1;
        if (s_demoMode) baseIndex += 16;
        int dx = ((s_levelData[4394 + baseIndex] << 12) - s_posX[actor]) >> 2;
        if (dx < -1536) s_posX[actor] -= 1536;
        else if (dx > 1536) s_posX[actor] += 1536;
        else s_posX[actor] += dx;
        int dy = ((s_levelData[4394 + baseIndex + 1] << 12) - s_posY[actor]) >> 2;
        if (dy < -1536) s_posY[actor] -= 1536;
        else if (dy > 1536) s_posY[actor] += 1536;
        else s_posY[actor] += dy;
        // The ship can touch the player only while posZ is above -5120.
        if (s_posZ[actor] <= -5120) {
            return;
        }
        int range = (s_playerRadius + 20) << 8;
        if (approxDistanceTo(s_posX[actor], s_posY[actor], s_playerX, s_playerY) >= range) {
            return;
        }
        recordEvent(actor, (short) range);
        if (checkPlayerHit(actor, 12, 12) && s_playerState != 19) {
            // >> binds before <=, and playerX >> 11 counts half-tiles of 8 pixels. So this is true
            // on the left half of a map s_mapWidth tiles wide: pose 6 is chosen there and pose 2
            // on the right half.
            int targetPose = s_playerX >> 11 <= s_mapWidth ? 6 : 2;
            setState(19, targetPose);
            s_animSeq = -832;
            s_actFrame[0] = 39;
            damagePlayer(256);
            s_actorState[actor] = 22;
            GameMenu.playSound(8);
        }
    }

    private static void moveTowardTarget(byte actor) {
        s_actTimer[actor]++;
        // Targets are in tiles (<< 12). The step is clamped to 1280 per axis, and the velocity
        // eases a quarter of the way toward it each frame.
        int targetX = s_actorParam[actor] << 12;
        int targetY = s_actorParam2[actor] << 12;
        int dx = targetX - s_posX[actor];
        if (dx > 1280) {
            dx = 1280;
        } else if (dx < -1280) {
            dx = -1280;
        }
        int dy = targetY - s_posY[actor];
        if (dy > 1280) {
            dy = 1280;
        } else if (dy < -1280) {
            dy = -1280;
        }
        s_velocityX[actor] += (dx - s_velocityX[actor]) >> 2;
        s_velocityY[actor] += (dy - s_velocityY[actor]) >> 2;
        s_posX[actor] += s_velocityX[actor];
        s_posY[actor] += s_velocityY[actor];
        if (s_actorState[actor] == 10) {
            // A child spawns only within 64 on both axes and while fewer than 4 are out. It
            // appears 12288 to the side given by flag 0x1, moving outward at 256.
            if (dx < 64 && dx > -64 && dy < 64 && dy > -64 && s_spawnedCount < 4) {
                byte spawned = allocSlot();
                s_actorParam[spawned] = -1;
                s_actorType[spawned] = 72;
                if ((s_actorFlags[actor] & 0x1) != 0) {
                    s_actorFlags[spawned] = (byte) (s_actorFlags[spawned] | 0x1);
                    s_posX[spawned] = s_posX[actor] + 12288;
                    s_heading[spawned] = 2;
                    s_velocityX[spawned] = 256;
                } else {
                    s_posX[spawned] = s_posX[actor] - 12288;
                    s_heading[spawned] = 6;
                    s_velocityX[spawned] = -256;
                }
                s_posY[spawned] = s_posY[actor];
                s_posZ[spawned] = -6144;
                s_actorState[spawned] = 8;
                // s_spawnsLeft is the shared quota, and s_spawnedCount caps this wave at 4.
                s_spawnsLeft--;
                s_spawnedCount++;
                if (s_spawnedCount < 4 && s_spawnsLeft > 0) {
                    pickSpriteMove(actor);
                } else {
                    s_actorState[actor] = 6;
                }
            }
        } else if (s_spawnsLeft < 0) {
            // This reads as (s_mapWidth + 4) << 12. The actor is freed once it is more than 4
            // tiles past either edge, since -16384 is -4 tiles.
            if (s_posX[actor] > s_mapWidth + 4 << 12 || s_posX[actor] < -16384) {
                freeSlot(actor);
                s_escapedCount += 8;
            }
        } else if (s_spawnedCount < 4 && s_spawnsLeft > 0) {
            pickSpriteMove(actor);
            s_actorState[actor] = 10;
        } else {
            if ((s_actorFlags[actor] & 0x1) != 0) {
                s_actorParam[actor] = (short) (s_mapWidth + 5);
            } else {
                s_actorParam[actor] = -5;
            }
            if (s_spawnsLeft == 0) {
                s_spawnsLeft--;
            }
        }
    }

    /**
     * Unmounted damage is quadrupled, so 512 costs 2048. A hit that takes energy below 0 clamps it
     * to 0 and ends the player's run of the current mode.
     */
    private static void damagePlayer(int amount) {
        if (!s_mounted) {
            amount <<= 2;
        }
        s_energy -= amount;
        if (s_energy < 0) {
            s_energy = 0;
            if (s_mounted) {
                if (s_playerShip != -1) {
                    spawnEntities(s_posX[s_playerShip], s_posY[s_playerShip], 20, 20, 4, false, true);
                    freeSlot((byte) s_playerShip);
                    s_playerShip = -1;
                }
                // This guard stops repeated hits at zero energy from restarting state 4.
                if (s_playerState != 4) {
                    setState(4, 4);
                    s_turnPhase = 0;
                    s_deltaX = 0;
                }
            } else {
                setState(2, 4);
                s_turnPhase = 0;
                s_deltaX = 0;
                s_freezeTimer = 0;
            }
        }
    }

    /**
     * This is a box test in whole pixels, strict on both sides: x within rangeX + s_playerRadius
     * and y within rangeY. Every hit also calls scrollPlayer, so callers that ignore the result
     * still depend on that side effect.
     */
    private static boolean checkPlayerHit(byte actor, int rangeX, int rangeY) {
        int offsetX = s_playerX - s_posX[actor];
        int limitX = rangeX + s_playerRadius;
        if (((offsetX >> 8) < limitX) && ((offsetX >> 8) > -limitX)) {
            // The shift binds after the subtraction, giving the pixel offset (s_playerY - s_posY)
            // >> 8.
            int offsetY = s_playerY - s_posY[actor] >> 8;
            if ((offsetY < rangeY) && (offsetY > -rangeY)) {
                scrollPlayer();
                return true;
            }
        }
        return false;
    }

    private static void explodeSprite(byte actor) {
        // This starts the 45-frame countdown that case 5 in updateEnemies runs before returning
        // the actor to its home tile.
        s_actorTimer[actor] = 45;
        s_actorFlags[actor] = (byte) (s_actorFlags[actor] & 0xFFFFFFFD);
        handleContacts(actor);
        // handleContacts runs while posZ still holds the height. Folding posZ into posY then
        // places the effects at the airborne point, after which the height is zeroed.
        s_posY[actor] += s_posZ[actor];
        spawnSparks(s_posX[actor], s_posY[actor], 4, 0, 512, 12);
        spawnEntities(s_posX[actor], s_posY[actor], 20, 20, 4, true, true);
        s_posZ[actor] = 0;
    }
}
