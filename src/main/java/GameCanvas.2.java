import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static int keysHeld;
    private static int keysPressed;

    private static long stateStart;
    private static long pauseTime;

    public static int gameMode;
    private static int menuState = 0;

    public static long frameTime;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    private static boolean jumping;
    private static boolean facingLeft;
    static boolean bonusMap;
    static int bonusIndex;
    private static boolean altMode;
    private static int comboCount;
    private static int dragY;
    private static int frameIndex;
    private static int playerX;
    private static int playerY;
    private static int blockMode;
    private static int hitRadius;
    private static int savedX;
    private static int[] auxBuffer;
    private static int killCount;
    private static int nextState;
    public static int energy;
    private static final byte animFrames[] = {0, 1, 2, 3, 4, 3, 2, 1};
    private static int frameCount;
    private static int currentTrigger;
    private static int animFrame;
    private static boolean altMode2;
    private static boolean inWater;
    private static int playerIndex;
    private static int[] posY = new int[100];
    private static byte[] kind = new byte[100];
    private static byte[] actorFrame = new byte[100];
    private static byte[] actorState = new byte[100];
    private static short[] actorRow = new short[100];
    private static int seed;
    private static byte[] tileFlags = new byte[256];
    private static long lastTick;
    private static Graphics backGraphics;
    private static DirectGraphics bufferDirect;
    static int worldIndex;
    static int subStage;
    private static int cameraX2;
    private static int cameraY2;
    private static int mapWidth;
    private static int layerStep;
    private static int minY;
    public static long frameTime2 = 0L;

    public static short tileMap[][] = (short[][]) null;

    private static void drawBackground(int y) {
        Image image = GameMenu.images[6]; //background tiles sheet
        // The back buffer wraps at 192x224 pixels, so tiles land at their world position modulo
        // the buffer size, snapped to the 16-pixel grid.
        int posY = (y & 0xfff0) % 224;
        int h = y >> 4;
        if(h < layerStep) {
            // Runs for p = 0 and p = layerStep: the base layer row first, then the front layer row
            // at h + layerStep drawn over it.
            for(int p = 0; p <= layerStep; p += layerStep) {
                int posX = (cameraX2 & 0xfff0) % 192;
                int tx = cameraX2 >> 4;
                for(int t = 0; t < 12 && tx < mapWidth; t++) {
                    // Tile values are sheet index + 1 (0 means empty), with 0x100 marking a
                    // mirrored tile. After the decrement, bits 0-3 pick the sheet column and bits
                    // 4-7 the row. Example: stored 0x24 gives tile 0x23, source (48, 32).
                    int tile = tileMap[h + p][tx];
                    if(tile != 0) {
                        tile--;
                        int srcy = tile & 0xf0;
                        if((tile & 0x100) != 0) {
                            // For a mirrored tile the sheet is drawn flipped, so sheet column c
                            // sits at x = 240 - 16c.
                            int srcx = 240 - ((tile & 0xf) << 4);
                            backGraphics.setClip(posX, posY, 16, 16);
                            backGraphics.clipRect(posX, posY, 16, 16);
                            bufferDirect.drawImage(image, posX - srcx, posY - srcy, 20, 8192);
                        } else {
                            int srcx = (tile & 0xf) << 4;
                            backGraphics.setClip(posX, posY, 16, 16);
                            backGraphics.drawImage(image, posX - srcx, posY - srcy, 20);
                        }
                    }
                    tx++;
                    posX = (posX + 16) % 192;
                }
            }
        }
    }

    public static void startLevel(boolean flag) {
        // The pause menu is built only when menuState is 0; flag also records when the pause
        // started.
        if(menuState == 0) {
            GameMenu.beginMessageBox((byte)0);
            GameMenu.addMenuItem(LanguageStrings.texts[24], false);
            GameMenu.addMenuItem(LanguageStrings.texts[25], true);
            if(GameMenu.soundOn)
                GameMenu.addMenuItem(LanguageStrings.texts[30], true);
            else
                GameMenu.addMenuItem(LanguageStrings.texts[31], true);
            GameMenu.addMenuItem(LanguageStrings.texts[14], true);
            GameMenu.addMenuItem(LanguageStrings.texts[26], true);
            killCount = 100;
            nextState = 0;
            if(flag)
                pauseTime = frameTime;
            stateStart = frameTime;
        }
    }

    public static void resetTimer() {
        killCount = 0;
        clearKeys();
    }

    public static void clearKeys() {
        GameCanvas.keysHeld = 0;
        GameCanvas.keysPressed = 0;
    }

    public static boolean consumeKey(int keyMask) {
        if((keysPressed & keyMask) != 0) {
            if(keyMask == 15) {
                // Mask 15 clears the whole low nibble and also every bit above 15; any other mask
                // clears only its own bits.
                keysPressed &= 0xfff0;
            } else {
                keysPressed ^= keysPressed & keyMask;
            }

            return true;
        } else {
            return false;
        }
    }

    public static boolean isKeyHeld(int keyMask) {
        return (keysHeld & keyMask) != 0;
    }

    public void keyPressed(int keyCode) {
        int keyMask = 0;
        // Soft keys and '#' map to fixed bits; -6 sets 2048 in gameMode 3 and 512 elsewhere.
        if(keyCode == -7) {
            keyMask = 256;
        } else if(keyCode == -6) {
            if(gameMode == 3) {
                keyMask = 2048;
            } else {
                keyMask = 512;
            }
        } else if(keyCode == -8) {
            keyMask = 1024;
        } else if(keyCode == 35) {
            keyMask = 4096;
        }
        if(keyMask == 0) {
            // Other keys go through game actions: fire 512, up 64, down 128, left 16, right 32.
            int gameAction = keyToAction(keyCode);
            if(gameAction != 0) {
                if(gameAction == 8) {
                    keyMask = 512;
                } else if(gameAction == 1) {
                    keyMask = 64;
                } else if(gameAction == 6) {
                    keyMask = 128;
                } else if(gameAction == 2) {
                    keyMask = 16;
                } else if(gameAction == 5) {
                    keyMask = 32;
                }
            }
        }
        keysHeld |= keyMask;
        keysPressed |= keyMask;
    }

    public void keyReleased(int keyCode) {
        int keyMask = 0;
        if(keyCode == -7) {
            // Release masks are the 16-bit complements of the press bits, e.g. 65279 is 0xFEFF and
            // clears only 256. A release that maps to no bit leaves keyMask at 0, which clears
            // every held and pressed bit.
            keyMask = 65279;
        } else if(keyCode == -6) {
            if(gameMode == 3) {
                keyMask = 63487;
            } else {
                keyMask = 65023;
            }
        } else if(keyCode == -8) {
            keyMask = 64511;
        } else if(keyCode == 35) {
            keyMask = 61439;
        }
        if(keyMask == 0) {
            int gameAction = keyToAction(keyCode);
            if(gameAction == 1) {
                keyMask = 65471;
            } else if(gameAction == 6) {
                keyMask = 65407;
            } else if(gameAction == 2) {
                keyMask = 65519;
            } else if(gameAction == 5) {
                keyMask = 65503;
            } else if(gameAction == 8) {
                keyMask = 65023;
            }
        }
        keysHeld &= keyMask;
        keysPressed &= keyMask;
    }

    public int keyToAction(int keyCode) {
        // Key code 53 ('5') is treated as fire.
        if(keyCode == 53) {
            return 8;
        } else {
            return ((Canvas) this).getGameAction(keyCode);
        }
    }

    public static int sine(int angle) {
        if(angle < 128) {
            // The angle runs 0..511 for a full turn and must stay in that range. One 128-entry
            // table at auxBuffer[3084] is mirrored into each quarter, so results lie within
            // -1023..1023.
            return 1023 - auxBuffer[3084 + (127 - angle)];
        }
        if(angle < 256) {
            return 1023 - auxBuffer[3084 + (angle - 128)];
        }
        if(angle < 384) {
            return -1023 + auxBuffer[3084 + (383 - angle)];
        } else {
            return -1023 + auxBuffer[3084 + (angle - 384)];
        }
    }

    private static int cosine(int angle) {
        // Subtraction binds before &, so this shifts by a quarter turn (128) and wraps back into
        // 0..511 before calling sine.
        return sine(angle - 128 & 0x1ff);
    }

    public static void resetClip() {
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);
    }

    private static void throttleFrame(long sleepTime) {
        // Sleeps whatever is left of sleepTime since the last frame: 10 ms when already late,
        // never more than sleepTime. Example: sleepTime 60 with 25 ms already used sleeps 35 ms.
        long delay = sleepTime - (System.currentTimeMillis() - frameTime2);
        if(delay < 0L) {
            delay = 10L;
        }
        if(delay > sleepTime) {
            delay = sleepTime;
        }
        try {
            Thread.sleep(delay);
        } catch(Exception e) {
        }
        frameTime2 = System.currentTimeMillis();
    }

    static void drawSprite(int tableOffset, int x, int y, int index, int imageId, boolean flipped, int tableIndex) {
        Image image = GameMenu.images[imageId];//sprite sheets
        // Each frame record is six ints: 0 and 1 are the anchor point in sheet coordinates, 2 and
        // 3 the frame size, 4 and 5 the frame's top-left in the sheet. The anchor lands on (x, y).
        int dataOffset = tableOffset + index * 6;
        int sheetX = auxBuffer[dataOffset];
        int sheetY = auxBuffer[dataOffset + 1];
        int ww = auxBuffer[dataOffset + 2];
        int hh = auxBuffer[dataOffset + 3];
        int hotX = auxBuffer[dataOffset + 4];
        int hotY = auxBuffer[dataOffset + 5];
        if(flipped) {
            // The sheet is drawn mirrored (8192 is DirectGraphics.FLIP_HORIZONTAL), so the frame's
            // source x and the anchor are measured from the sheet's right edge.
            int flipX = image.getWidth() - (hotX + ww);
            int drawX = image.getWidth() - sheetX - flipX;
            int drawY = sheetY - hotY;
            int screenX = x - drawX;
            int screenY = y - drawY;
            if(screenX + ww >= 0 && screenX < 176 && screenY + hh >= 0 && screenY < 208) {
                clipToScreen(graphics, screenX, screenY, ww, hh);
                directGraphics.drawImage(image, screenX - flipX, screenY - hotY, 20, 8192);
                // Actors get the front map layer redrawn over them; state 21 also redraws the base
                // layer.
                if(tableIndex != -1) {
                    if(actorState[tableIndex] == 21) {
                        drawMapTiles(screenX, screenY, ww, hh, tableIndex, 0);
                    }
                    drawMapTiles(screenX, screenY, ww, hh, tableIndex, layerStep);
                }
            }
        } else {
            int screenX = x - (sheetX - hotX);
            int screenY = y - (sheetY - hotY);
            if(screenX + ww >= 0 && screenX < 176 && screenY + hh >= 0 && screenY < 208) {
                clipToScreen(graphics, screenX, screenY, ww, hh);
                graphics.drawImage(image, screenX - hotX, screenY - hotY, 20);
                if(tableIndex != -1) {
                    if(actorState[tableIndex] == 21) {
                        drawMapTiles(screenX, screenY, ww, hh, tableIndex, 0);
                    }
                    drawMapTiles(screenX, screenY, ww, hh, tableIndex, layerStep);
                }
            }
        }
    }

    public static boolean loadLevel() {
        InputStream inputstream;
        if(bonusMap) {
            inputstream = Hulk.gameScreen.getClass().getResourceAsStream((new StringBuffer()).append("/sm_").append(bonusIndex + 1).append(".map").toString());
        } else {
            inputstream = Hulk.gameScreen.getClass().getResourceAsStream((new StringBuffer()).append("/level_").append(worldIndex + 1).append(".map").toString());
        }
        try {
            // Map file layout: width byte, layer height byte, 2 * layerStep rows of one tile byte
            // per column (base layer rows, then front layer rows), 256 tile flag bytes, then the
            // mirror bits.
            mapWidth = inputstream.read();
            layerStep = inputstream.read();
            // Allocated once at 214x80 and reused, so layerStep may be at most 107 and mapWidth at
            // most 80. It is zeroed on every load, so cells past the new map read as empty.
            if(tileMap == null) {
                tileMap = new short[214][80];
            }
            int value;
            for(int row = 0; row < tileMap.length; row++) {
                for(int col = 0; col < tileMap[0].length; col++) {
                    tileMap[row][col] = 0;
                }
            }
            for(int row = 0; row < 2 * layerStep; row++) {
                for(int col = 0; col < mapWidth; col++) {
                    value = inputstream.read();
                    if(value < 0) {
                        tileMap[row][col] = (short)(256 + value);
                    } else {
                        tileMap[row][col] = (short)value;
                    }
                }
            }
            int offset;
            // read may return fewer bytes than asked, so this keeps reading until all 256 flag
            // bytes are in.
            for(offset = 0; offset < tileFlags.length; offset += inputstream.read(tileFlags, offset, tileFlags.length - offset)) {
            }
            // one bit per tile marks a horizontally mirrored tile
            int mask[] = {
                128, 64, 32, 16, 8, 4, 2, 1
            };
            int bits = 0;
            for(int row = 0; row < 2 * layerStep; row++) {
                for(int col = 0; col < mapWidth; col++) {
                    // Each row starts a fresh byte, most significant bit first. A 20-tile row
                    // takes 3 bytes, with the last 4 bits unused.
                    if((col & 7) == 0) {
                        bits = inputstream.read();
                    }
                    if((bits & mask[col & 7]) != 0) {
                        tileMap[row][col] |= 0x100;
                    }
                }
            }
            inputstream.close();
        } catch(Exception e) {
        }
        return true;
    }

    private static boolean collideHorizontal(int x, int y) {
        boolean hit = false;
        boolean bigActor = playerIndex != -1 && kind[playerIndex] == 7;
        int leftEdge, rightEdge;
        if(bigActor) {
            leftEdge = x - 8192;
            rightEdge = x + 8192;
        } else {
            leftEdge = x - (hitRadius << 8);
            rightEdge = x + (hitRadius << 8);
        }
        // Positions are fixed point with 4096 units per 16-pixel tile (256 per pixel), so >> 12
        // gives a tile index and hitRadius << 8 turns pixels into units. Kind 7 actors use a fixed
        // half-width of 8192, which is two tiles.
        int leftTile = leftEdge >> 12;
        int rightTile = rightEdge >> 12;
        int centerTileX = x >> 12;
        int centerTileY = y >> 12;
        // Edges outside the map, or a row outside the base layer, count as blocked.
        if(leftTile < 0 || rightTile >= mapWidth || centerTileY < 0 || centerTileY >= layerStep) {
            return true;
        }

        byte leftFlags, rightFlags;
        // The sign of comboCount picks the tested edge: negative tests only the left edge,
        // positive only the right, zero tests both.
        if(comboCount < 0) {
            rightFlags = leftFlags = tileFlags[tileMap[centerTileY][leftTile] & 255];
        } else if(comboCount > 0) {
            rightFlags = leftFlags = tileFlags[tileMap[centerTileY][rightTile] & 255];
        } else {
            leftFlags = tileFlags[tileMap[centerTileY][leftTile] & 255];
            rightFlags = tileFlags[tileMap[centerTileY][rightTile] & 255];
        }

        if(dragY != 0) {
            // While dragY is non-zero, the tiles strictly between the two edges are also scanned,
            // from right to left.
            int n = rightTile - leftTile;
            while(n > 1 && !hit) {
                n--;
                byte col = tileFlags[tileMap[centerTileY][leftTile + n] & 255];
                if((col & 1) != 0 && (((col & 2) != 0) == facingLeft)) {
                    if(checkSpecialTile(leftTile, rightTile, centerTileY)) {
                        return false;
                    }
                    hit = true;
                }
            }
        }

        if(!hit) {
            if(jumping) {
                if(frameCount == 9) {
                    if((leftFlags & 16) == 0) {
                        facingLeft = (leftFlags & 2) != 0;
                        playerY += dragY;
                        setState(6, currentTrigger);
                        jumping = false;
                        return true;
                    }
                    if(dragY < 0 && (tileFlags[tileMap[centerTileY - 2][centerTileX] & 255] & 16) == 0) {
                        playerY = centerTileY + 1 << 12;
                        setState(11, 0);
                        GameMenu.playSound(2);
                        inWater = false;
                        dragY = 0;
                    }
                }
                return false;
            }

            if((leftFlags & 16) == 0 && (rightFlags & 16) == 0) {
                if(facingLeft && (leftFlags & 2) == 0 && (rightFlags & 2) == 0) {
                    if(!altMode) {
                        return true;
                    }
                    if(comboCount != 0) {
                        // look ahead for a ledge to climb onto
                        int edgeTile;
                        if(comboCount < 0) {
                            edgeTile = leftTile - 3;
                        } else {
                            edgeTile = rightTile + 2;
                        }
                        // A ledge needs two adjacent flag-2 tiles, starting three tiles left of
                        // the left edge or two tiles right of the right edge.
                        if(edgeTile >= 0 && edgeTile < mapWidth - 1
                                && (tileFlags[tileMap[centerTileY][edgeTile] & 255] & 2) != 0
                                && (tileFlags[tileMap[centerTileY][edgeTile + 1] & 255] & 2) != 0) {
                            if(altMode2) {
                                triggerScript(81);
                                return true;
                            }
                            setState(8, currentTrigger);
                            GameMenu.playSound(2);
                            frameIndex = -1408;
                            return false;
                        }
                        return true;
                    }
                    if(dragY > 0) {
                        // Moving down: if neither tile two rows below has flag 1, the player
                        // enters state 8, facing by flag 2 of those tiles.
                        int belowRow = centerTileY + 2;
                        if(belowRow < layerStep) {
                            byte belowLeft = tileFlags[tileMap[belowRow][leftTile] & 255];
                            byte belowRight = tileFlags[tileMap[belowRow][rightTile] & 255];
                            if((belowLeft & 1) == 0 && (belowRight & 1) == 0) {
                                GameMenu.playSound(2);
                                setState(8, 4);
                                frameIndex = -1024;
                                facingLeft = ((belowLeft | belowRight) & 2) != 0;
                                return false;
                            }
                        }
                    }
                    return true;
                }
            } else {
                if(altMode2 && altMode) {
                    triggerScript(81);
                    return true;
                }
                if(altMode2 || playerIndex != -1) {
                    return true;
                }
                hit = true;
                if((leftFlags & 16) != 0 && (rightFlags & 16) != 0) {
                    if(comboCount != 0) {
                        return true;
                    }
                    if(!altMode) {
                        triggerScript(78);
                        return true;
                    }
                    jumping = true;
                    if(dragY < 0) {
                        inWater = false;
                        if((tileFlags[tileMap[centerTileY - 2][centerTileX] & 255] & 16) == 0) {
                            dragY = 0;
                            playerY = centerTileY + 1 << 12;
                            setState(11, 0);
                            GameMenu.playSound(2);
                        } else {
                            setState(9, 0);
                        }
                    } else {
                        dragY = 0;
                        playerY = centerTileY << 12;
                        setState(18, 4);
                        inWater = false;
                        GameMenu.playSound(2);
                    }
                    return false;
                }
            }
        }

        // Only in state 7 without altMode: a tile with flag 32 under the player spawns a pickup
        // and stops all motion.
        if(!altMode && frameCount == 7 && (tileFlags[tileMap[playerY >> 12][playerX >> 12] & 255] & 32) != 0) {
            spawnPickup();
            comboCount = 0;
            dragY = 0;
            return false;
        }

        if(!hit) {
            // The move is free only when both edges lack flag 1 and have flag 2 set exactly when
            // facingLeft is true.
            if(((leftFlags & 1) == 0) && (((leftFlags & 2) == 0) != facingLeft)) {
                hit = ((rightFlags & 1) != 0) || (((rightFlags & 2) == 0) == facingLeft);
            } else {
                hit = true;
            }
        }

        int tx, ty;
        // A blocked move checks the tile the player stands on; a free move checks the target tile.
        if(hit) {
            ty = playerY >> 12;
            tx = playerX >> 12;
        } else {
            tx = centerTileX;
            ty = centerTileY;
        }

        byte midFlags = tileFlags[tileMap[ty][tx] & 255];
        if(frameCount != 12 && (midFlags & 64) != 0) {
            // savedX keeps the trigger value from the first frame on a flag-64 tile. It is reset
            // to -1 only by an unblocked move onto a tile without flag 64.
            if(savedX == -1) {
                savedX = currentTrigger;
            }
            int tile = tileMap[ty][tx] & 255;
            if(tile >= 150 && tile < 154) {
                setState(19, savedX);
                if(altMode) {
                    GameMenu.playSound(2);
                } else {
                    GameMenu.playSound(7);
                }
                frameIndex = -832;
                actorFrame[0] = 39;
                damagePlayer(1024);
                return true;
            }
        }

        if(hit && !bigActor) {
            if(checkSpecialTile(leftTile, rightTile, centerTileY)) {
                return false;
            }
            byte footFlags = tileFlags[tileMap[centerTileY][playerX >> 12] & 255];
            if(dragY != 0) {
                // slide sideways around a corner when moving vertically
                int nudge = 0;
                if(altMode && ((footFlags & 16) != 0)) {
                    if((leftFlags & 16) != 0) {
                        nudge = -512;
                    } else {
                        nudge = 0x200;
                    }
                } else if(((leftFlags & 17) == 0) && (((leftFlags & 2) != 0) == facingLeft)) {
                    if(!altMode) {
                        nudge = -512;
                    } else if(leftTile - rightTile > 1) {
                        if(((footFlags & 1) == 0) && (((footFlags & 2) != 0) == facingLeft)) {
                            nudge = -512;
                        }
                    } else {
                        nudge = -512;
                    }
                } else if(((rightFlags & 17) == 0) && (((rightFlags & 2) != 0) == facingLeft)) {
                    if(!altMode) {
                        nudge = 0x200;
                    } else if(leftTile - rightTile > 1) {
                        if(((footFlags & 1) == 0) && (((footFlags & 2) != 0) == facingLeft)) {
                            nudge = 0x200;
                        }
                    } else {
                        nudge = 0x200;
                    }
                }
                if(nudge != 0) {
                    // Snaps playerX down to a multiple of 512 units (2 pixels) before the nudge;
                    // the mask also drops bits above 23. Example: 0x3A7F0 becomes 0x3A600, and a
                    // nudge of -512 gives 0x3A400.
                    int newX = (playerX & 0xfffe00) + nudge;
                    int checkX;
                    if(nudge < 0) {
                        checkX = newX - (hitRadius << 8);
                    } else {
                        checkX = newX + (hitRadius << 8);
                    }
                    byte tf = tileFlags[tileMap[playerY >> 12][checkX >> 12] & 255];
                    if((tf & 1) != 0 || (((tf & 2) != 0) != facingLeft)) {
                        return true;
                    }
                    playerX = newX;
                    // With up or down held (64 | 128), the matching pressed bit is set again, so
                    // the next consumeKey call sees it.
                    if(isKeyHeld(192)) {
                        if(dragY > 0) {
                            keysPressed |= 128;
                        } else {
                            keysPressed |= 64;
                        }
                        setState(13, currentTrigger);
                    }
                }
            }
        } else if((midFlags & 64) == 0) {
            savedX = -1;
        }
        return hit;
    }

    private static boolean checkSpecialTile(int leftTile, int rightTile, int centerTileY) {
        if(worldIndex == 0 || worldIndex == 4) {
            if(comboCount > 0) {
                leftTile = rightTile;
            } else if(comboCount < 0) {
                rightTile = leftTile;
            }
            // Only in worlds 0 and 4: flag 128 must appear under the player or an edge on both the
            // base layer and the front layer.
            if(((tileFlags[tileMap[centerTileY][playerX >> 12] & 255] | tileFlags[tileMap[centerTileY][leftTile] & 255] | tileFlags[tileMap[centerTileY][rightTile] & 255]) & 128) != 0 && ((tileFlags[tileMap[centerTileY + layerStep][playerX >> 12] & 255] | tileFlags[tileMap[centerTileY + layerStep][leftTile] & 255] | tileFlags[tileMap[centerTileY + layerStep][rightTile] & 255]) & 128) != 0) {
                damagePlayer(512);
                comboCount = 0;
                dragY = 0;
                setState(19, currentTrigger);
                frameIndex = -832;
                actorFrame[0] = 42;
                GameMenu.playSound(8);
                return true;
            }
        }
        return false;
    }

    private static void setState(int state, int value) {
        // No state change is accepted while in state 2. With no energy left, only states 2 and 4
        // are accepted.
        if(frameCount == 2) {
            return;
        }
        if(energy <= 0 && state != 2 && state != 4) {
            return;
        }
        currentTrigger = value;
        // States 7 and 13 switch frameCount without restarting the animation timer or calling
        // updateState.
        if(state == 7 || state == 13) {
            frameCount = state;
            return;
        }
        // Entering state 6 or 2 stops all motion and sets inWater.
        if(state == 6 || state == 2) {
            comboCount = 0;
            dragY = 0;
            blockMode = 0;
            inWater = true;
        }
        lastTick = frameTime;
        animFrame = -1;
        frameCount = state;
        updateState();
    }

    // Redraws the map tiles of one layer that cover the given screen area in front of an actor
    private static void drawMapTiles(int x, int y, int w, int h, int table_index, int layer) {
        Image image = GameMenu.images[6];
        // The area is clipped to the 176x208 screen first; an area fully off screen draws nothing.
        if(x + w <= 0 || x >= 176 || y + h <= 0 || y >= 208) return;
        if(x < 0) {
            w += x;
            x = 0;
        } else if(x + w > 176) {
            w = 176 - x;
        }
        if(y < 0) {
            h += y;
            y = 0;
        } else if(y + h > 208) {
            h = 208 - y;
        }

        // The first row and column may start part way into a tile. Example: cameraY2 100 and y 5
        // give world row 6, fineY 9 and a first strip 7 pixels high.
        int my_y = cameraY2 + y;
        int my_y_row = my_y >> 4;
        // The actor's tile row, taken from its 12-bit fixed point y.
        int my_ty = posY[table_index] >> 12;
        int fineY = my_y & 0xf;
        int rowHeight = 16 - fineY;
        int startX = cameraX2 + x;
        int startW = w;
        do {
            int col = startX >> 4;
            int fineX = startX & 0xf;
            int colWidth = 16 - fineX;
            do {
                int tile = tileMap[my_y_row + layer][col];
                if(tile != 0) {
                    byte flags = tileFlags[tile & 255];
                    // In state 21 the tile flags are replaced: tiles without flag 128 on rows
                    // after actorRow are always drawn (4), all others never (8).
                    if(actorState[table_index] == 21) {
                        if((flags & 128) == 0 && actorRow[table_index] < my_y_row) {
                            flags = 4;
                        } else {
                            flags = 8;
                        }
                    }
                    // A tile is drawn over the actor unless flag 8 is set, and only if flag 4 is
                    // set or its row is at or after the actor's row.
                    if((flags & 8) == 0 && ((flags & 4) != 0 || my_y_row >= my_ty)) {
                        tile--;
                        if((tile & 256) != 0) {
                            int srcx = fineX + (240 - ((tile & 0xf) << 4));
                            graphics.setClip(x, y, colWidth, rowHeight);
                            graphics.clipRect(x, y, colWidth, rowHeight);
                            directGraphics.drawImage(image, x - srcx, y - fineY - (tile & 0xf0), 20, 8192);
                        } else {
                            int srcx = fineX + ((tile & 0xf) << 4);
                            graphics.setClip(x, y, colWidth, rowHeight);
                            graphics.drawImage(image, x - srcx, y - fineY - (tile & 0xf0), 20);
                        }
                    }
                }
                // After the first column, strips start on tile edges and are 16 pixels wide, or
                // whatever is left of w.
                fineX = 0;
                col++;
                x += colWidth;
                w -= colWidth;
                if(w > 16) {
                    colWidth = 16;
                } else {
                    colWidth = w;
                }
            } while(col < mapWidth && w > 0);
            // x and w are restored for each row. The loop ends at the base layer height or when
            // the area is used up.
            x = startX - cameraX2;
            w = startW;
            fineY = 0;
            my_y_row++;
            y += rowHeight;
            h -= rowHeight;
            if(h > 16) {
                rowHeight = 16;
            } else {
                rowHeight = h;
            }
        } while(my_y_row < layerStep && h > 0);
    }
}
