import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable
{
	private static int resumeStage = 0;

	private static boolean resumeFlag = false;

	private static int[] savedPoint = new int[2];

	private static int enemyCount;

	static boolean hardMode;

	private static boolean stageStarted;

	private static int cooldownTicks;

	private static int cameraX;

	private static int cameraY;

	public static int[] levelData;

	private static int[] spriteData;

	private static int scriptPos;

	private static int killCount;

	private static int nextState;

	private static int colorBase;

	public static int energy;

	public static int score;

	/**
	 * Ping-pong frame order 0..4..1, looping every 8 ticks.
	 */
	private static final byte[] animFrames = { 0, 1, 2, 3, 4, 3, 2, 1 };

	private static byte[] linkedSlots = new byte[5];

	private static byte layerMode;

	private static byte bossKills;

	private static final short[] fadeSteps =
	{ 3840, 2560, 1280, 0 };

	private static int hud;

	private static int currentTrigger;

	private static int activeShots;

	private static int activeEnemies;

	private static int hitCount;

	private static final short[][][] stageBounds =
	{
	{
	{ 0, 0, 80, 68 } },
	{
	{ 0, 0, 29, 80 },
	{ 29, 0, 57, 44 },
	{ 29, 44, 80, 80 },
	{ 56, 0, 80, 44 } },
	{
	{ 0, 0, 80, 61 } },
	{
	{ 0, 0, 50, 105 } } };

	private static int menuState = 0;

	private static int dialogState;

	private static int menuScroll;

	private static int playerIndex;

	private static int[] posX = new int[100];

	private static int[] posY = new int[100];

	private static short[] velX = new short[100];

	private static short[] velY = new short[100];

	private static byte[] kind = new byte[100];

	private static byte[] actorFrame = new byte[100];

	/**
	 * Actor slots form a linked list through nextLink, with -1 as the end. Indices are bytes, so
	 * they stay at or below 127.
	 */
	private static byte[] nextLink = new byte[100];

	private static byte[] actorState = new byte[100];

	private static byte[] flags = new byte[100];

	private static short[] actorTargetDir = new short[100];

	private static short[] actorTileX = new short[100];

	private static short[] actorTileY = new short[100];

	private static byte freeSlotHead;

	private static byte actorListHead;

	private static int activeEvent;

	private static int eventTableOffset;

	private static int[] eventOffsets;

	private static int eventStart;

	private static int eventEnd;

	private static int seed;

	private static int entryCount;

	private static int dataOffset;

	private static boolean[] active;

	static int worldIndex;

	static int subStage;

	static short[] randomTable = new short[256];

	static int randomIndex;

	private static int cameraX2;

	private static int cameraY2;

	static int targetX;

	static int targetY;

	static int cameraXFix;

	static int cameraYFix;

	private static int cameraDelay;

	private static int actionTimer;

	private static int layerStep;

	private static int minX;

	private static int minY;

	private static int maxX;

	private static int maxY;

	public static short[][] tileMap = null;

	public static int gameMode;

	public static long frameTime;

	public static long lastTime;

	public static Graphics graphics;

	public static DirectGraphics directGraphics;

	private static boolean altMode;

	private static int comboCount;

	private static int dragY;

	private static int frameIndex;

	private static int playerX;

	private static int playerY;

	private static int hazardRange;

	private static long lastTick;

	private static byte ammo;

	private static int mapMinX;

	private static int mapMaxX;

	private static int mapMinY;

	private static int mapMaxY;

	private static int mapTileOriginX;

	private static int mapTileOriginY;

	private static int mapWidth;

	private static int mapHeight;

	private static byte[][] occupancyGrid;

	private static int eventType;

	private static int eventParam;

	private static boolean altMode2;

	private static boolean[] eventFlags;

	private static boolean exitReached;

	private static boolean flagU;

	static int animPhase;

	private static int attackRange;

	private static int bannerIndex;

	private static int lastPickup;

	private static int currentScript;

	private static void centerCamera(int x, int y, int mode)
	{
		if (mode >= 0)
		{
			actionTimer = 3;
			x = ((levelData[mode + 8] << 4) + (levelData[mode + 6] << 3));
			y = ((levelData[mode + 9] << 4) + (levelData[mode + 7] << 3));
		}
		// Offsets of 88 and 104 centre a 176x208 view. The clamp keeps the view inside the stage
		// bounds, and the result is stored in 8.8 fixed point.
		targetX = x - 88;
		if (targetX < minX)
			targetX = minX;
		else if (targetX > maxX - 176)
			targetX = maxX - 176;
		targetY = y - 104;
		if (targetY < minY)
			targetY = minY;
		else if (targetY > maxY - 208)
			targetY = maxY - 208;
		targetX = targetX << 8;
		targetY = targetY << 8;
		// The eased position restarts from the whole-pixel camera, which drops any leftover
		// fraction.
		cameraXFix = cameraX2 << 8;
		cameraYFix = cameraY2 << 8;
	}

	static void updateCamera()
	{
		int distX = 0;
		int distY = 0;
		if (cameraDelay > 0)
			cameraDelay--;
		else
		{
			// The gap is shifted before the cap, so the camera closes a quarter of the remaining
			// distance per tick, with at most 4095 (just under 16 pixels in 8.8 fixed point) per
			// axis.
			distX = targetX - cameraXFix >> 2;
			if (distX > 4095)
				cameraXFix += 4095;
			else if (distX < -4095)
				cameraXFix -= 4095;
			else
				cameraXFix += distX;
			cameraX2 = cameraXFix >> 8;
			distY = targetY - cameraYFix >> 2;
			if (distY > 4095)
				cameraYFix += 4095;
			else if (distY < -4095)
				cameraYFix -= 4095;
			else
				cameraYFix += distY;
			cameraY2 = cameraYFix >> 8;
			// The camera counts as settled once each step is under 256, i.e. under one pixel. Only
			// then does the actionTimer sequence advance: 3 runs the event, 2 waits 1500 ms, 1
			// clears the timer and shows any pending banner.
			if (distX < 256 && distX > -256 && distY < 256 && distY > -256)
			{
				if (actionTimer == 3)
				{
					if (activeEvent == -1)
					{
						exitReached = false;
						if (menuState == 0)
						{
							centerCamera((int) playerX >> 8, (int) playerY >> 8, -1);
							actionTimer = 1;
						}
					} else if (activeEvent < -1)
					{
						// Values below -1 carry an actor slot as a negated index; -1 itself means
						// "return to the player".
						byte idx = (byte) -activeEvent;
						spawnEntities(posX[idx], posY[idx], 56, 16, 4, false, false);
						freeSlot(idx);
						actionTimer--;
						lastTime = frameTime;
					} else
					{
						copyTileBlock(activeEvent, true);
						if (levelData[activeEvent + 10] == 9)
						{
							byte idx2 = linkedSlots[levelData[activeEvent + 11]];
							actorTargetDir[idx2] = 0;
							velY[idx2] %= 10;
						} else if (levelData[activeEvent + 10]
								== 11 || levelData[activeEvent + 10] == 10 || levelData[activeEvent + 10] == 14)
						{
							int particleCount;
							int particleSpeed;
							if (levelData[activeEvent + 10] == 14)
							{
								particleCount = 20;
								particleSpeed = 36;
								attackRange = 30;
							} else
							{
								particleCount = 8;
								particleSpeed = 12;
								attackRange = 12;
							}
							spawnSparks((int) (levelData[activeEvent + 8] << 12) + (levelData[activeEvent + 6] << 11), (int) (levelData[activeEvent + 9] << 12) + (levelData[activeEvent + 7] << 11), 16, 0, 512, particleSpeed);
							spawnEntities((int) levelData[activeEvent + 8] << 12, (int) levelData[activeEvent + 9] << 12, (int) levelData[activeEvent + 6] << 4, (int) levelData[activeEvent + 7] << 4, particleCount, levelData[activeEvent + 10] != 14, false);
						} else if (levelData[activeEvent + 10] == 18)
						{
							int scriptBase;
							if (ammo > 0)
								scriptBase = 71;
							else
								scriptBase = 64;
							if (altMode)
								scriptBase = scriptBase + 1;
							triggerScript(scriptBase);
						}
						actionTimer--;
						lastTime = frameTime;
					}
				} else if (actionTimer == 2)
				{
					if (frameTime - lastTime > 1500)
					{
						centerCamera((int) playerX >> 8, (int) playerY >> 8, -1);
						actionTimer--;
					}
				} else
				{
					actionTimer = 0;
					if (bannerIndex != -1)
					{
						triggerScript(bannerIndex);
						bannerIndex = -1;
					}
				}
			}
		}
	}

	public static int nextRandom()
	{
		// Walks the 256-entry table and wraps at 255.
		randomIndex = randomIndex + 1 & 255;
		return randomTable[randomIndex];
	}

	private static void scrollPlayer()
	{
		if (comboCount != 0 || dragY != 0)
		{
			playerX -= comboCount;
			playerY -= dragY;
			setState(6, currentTrigger);
		}
	}

	private static void spawnEntities(int x, int y, int w, int h, int count, boolean burst, boolean hit)
	{
		byte slot;
		int xb, yb, wb, hb;
		byte actor;
		byte next;
		GameMenu.playSound(1);
		if (hit)
		{
			x -= w << 7;
			y -= h << 7;
		}
		// No more than 8 particles are spawned whatever count is. The & 32767 makes the random
		// value non-negative before the modulo; a zero w or h would throw ArithmeticException.
		for (int i = 0; i < 8 && i < count; i++)
		{
			slot = allocSlot();
			kind[slot] = -11;
			posX[slot] = x;
			posY[slot] = y;
			velX[slot] = (short) ((nextRandom() & 32767) % w);
			velY[slot] = (short) ((nextRandom() & 32767) % h);
			// Negative frames stagger the start of each particle by 2 ticks.
			actorFrame[slot] = (byte) (-(i << 1));
			actorTargetDir[slot] = (short) (byte) ((count - i) / 8);
			actorTileX[slot] = (short) (byte) w;
			actorTileY[slot] = (short) (byte) h;
			if (i == 0)
				flags[slot] = (byte) (flags[slot] | 2);
		}
		if ((nextRandom() & 3) == 0)
			spawnEntity(x + (w << 7), y + (h << 7), 7);
		if (burst)
		{
			xb = x - 3072;
			yb = y - 3072;
			w += 24;
			yb += 24;
			wb = w << 8;
			hb = h << 8;
			// The next link is read before the body runs, so the walk goes on even if the current
			// actor is changed.
			for (actor = actorListHead; actor != -1; actor = next)
			{
				next = nextLink[actor];
				if (actor != playerIndex)
					switch (kind[actor])
					{
					case 6:
						if (actorFrame[actor] == 3 && overlapsEntity(xb, yb, wb, hb, 4096, actor))
						{
							spawnSparks(posX[actor], posY[actor], 8, 0, 512, 36);
							actorTargetDir[actor] = 4;
							score += 200;
							enemyCount--;
						}
						break;
					case 70:
						if (overlapsEntity(xb, yb, wb, hb, hazardRange << 8, actor))
							damagePlayer(2560);
						break;
					case 72:
						if (actorState[actor] != 2)
						{
							if (overlapsEntity(xb, yb, wb, hb, 2048, actor))
							{
								setEntityVelocity(actor, computeHeading(posX[actor], posY[actor], xb + (wb >> 1), yb + (wb >> 1)), (short) -448, -1);
								actorTileX[actor] = 0;
								if ((flags[actor] & 8) != 0)
									score += 200;
								else
									score += 100;
							}
						}
						break;
					default:
						break;
					}
			}
		}
	}

	private static boolean overlapsEntity(int sx, int sy, int sw, int sh, int depth, byte slot)
	{
		// The x window is open at both ends and widened by depth. The y window starts 512 (2
		// pixels) above and reaches twice depth below.
		int xa = posX[slot] - sx;
		if (xa > -depth && xa < sw + depth)
		{
			xa = posY[slot] - sy;
			if (xa >= -512 && xa < sh + (depth << 1))
				return true;
		}
		return false;
	}

	private static boolean triggerScript(int scriptId)
	{
		if (!eventFlags[scriptId])
		{
			currentScript = scriptId;
			if (scriptId != 80)
				eventFlags[scriptId] = true;
			// Searches forward from the requested id up to 90 for the first id that has an entry.
			// scriptId is post-incremented, so resumeStage gets the id after the one found. Only
			// the requested id is marked as used; 80 is never marked and can repeat.
			do
				scriptPos = findEntry(scriptId++);
			while (scriptPos == -1 && scriptId < 91);
			if (resumeFlag)
				resumeStage = scriptId;
			if (scriptPos != -1)
				runScriptCommand();
			else
				return true;
			return false;
		}
		return true;
	}

	private static void runScriptCommand()
	{
		boolean isLoop = false;
		short cmd = scriptData[scriptPos];
		setState(6, currentTrigger);
		if (cmd == -1)
			cmd = 0;
		// Bit 0x20 marks a four-word entry that also carries camera coordinates in tiles; plain
		// entries are two words. A -1 terminator is read as command 0, the end of the script.
		isLoop = (cmd & 0x20) != 0;
		cmd = (short) (cmd & 0xF);
		// If a different box is already open, the low bits are kept and 0x80 starts the closing
		// slide. drawHud calls runScriptCommand again once dialogState reaches 0, so the new
		// command runs after the old box has closed.
		if (menuState != 0 && menuState != cmd)
			menuState = menuState & 0xF | 0x80;
		else if (cmd != 0)
		{
			if (menuState != cmd)
				menuState = cmd | 0x40;
			GameMenu.wrapText(LanguageStrings.localizedStrings[scriptData[scriptPos + 1]], 98, GameMenu.fontMedium);
			menuScroll = 0;
			if (isLoop)
			{
				if (!resumeFlag)
				{
					activeEvent = -1;
					actionTimer = 3;
					exitReached = true;
					centerCamera(scriptData[scriptPos + 2] << 4, scriptData[scriptPos + 3] << 4, -1);
				}
				cmd = (short) (cmd ^ 0x20);
				scriptPos += 4;
			} else
				scriptPos += 2;
		} else if (resumeFlag)
			triggerScript(resumeStage);
		else if (currentScript == 90)
			GameMenu.openLevelSelect(0);
	}

	private static void drawHud()
	{
		int i, element, iconX, iconY, k;
		int temp;
		if ((menuState & 7) != 0)
		{
			element = menuState & 3;
			iconX = spriteData[2364 + element * 6 + 2];
			if ((menuState & 0xC0) != 0)
				iconX = iconX * sine(dialogState) >> 10;
			drawSprite(2364, iconX, 208, element, 11, false, -1);
		}
		resetClip();
		graphics.setColor(0);
		graphics.drawRect(4, 17, 5, 173);
		graphics.setColor(16777215);
		graphics.drawRect(3, 16, 5, 173);
		if (colorBase > 0)
		{
			// The shown level eases toward energy by a quarter of the gap each frame. The bar is
			// clipped from the bottom, so it fills upward over a height of up to 172 pixels.
			colorBase = colorBase - (colorBase - energy >> 2);
			temp = colorBase >> 8;
			graphics.setClip(4, 17 + (172 - temp), 4, temp);
			graphics.drawImage(GameMenu.images[21], 4, 17, 20);
		}
		if (menuState != 0)
		{
			// At most three lines are shown from menuScroll. The extra arrow means further lines
			// remain.
			int lineCount = GameMenu.textLines.size() - menuScroll;
			if (lineCount > 3)
				lineCount = 3;
			int boxWidth = 0;
			for (i = 0; i < lineCount; i++)
			{
				k = GameMenu.fontMedium.stringWidth((String) GameMenu.textLines.elementAt(i + menuScroll));
				if (k > boxWidth)
					boxWidth = k;
			}
			boxWidth += 12;
			int boxX = 48;
			if ((menuState & 192) != 0)
				boxX = boxX + 176 - (sine(dialogState) * 176 >> 10);
			int boxHeight = lineCount * GameMenu.lineHeightMedium + 8;
			if (boxHeight < 21)
				boxHeight = 21;
			int boxY = 188 - boxHeight;
			int textX;
			if ((menuState & 8) == 8)
			{
				boxWidth = boxWidth + 14;
				boxX = 176 - boxWidth >> 1;
				if ((menuState & 192) != 0)
					boxY = 208 - (sine(dialogState) * (20 + boxHeight) >> 10);
				resetClip();
				graphics.setColor(15790224);
				graphics.fillRect(boxX + 1, boxY + 1, boxWidth - 1, boxHeight - 1);
				graphics.setColor(0);
				graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
				textX = 88;
				boxWidth = boxWidth - 14;
			} else
			{
				drawSprite(2364, boxX, boxY, 4, 11, false, -1);
				drawSprite(2364, boxX + boxWidth + 14, boxY, 4, 11, true, -1);
				drawSprite(2364, boxX, boxY + boxHeight - 7, 5, 11, false, -1);
				drawSprite(2364, boxX + boxWidth + 14, boxY + boxHeight - 7, 5, 11, true, -1);
				resetClip();
				graphics.setColor(15790320);
				graphics.fillRect(boxX + 7, boxY + 1, boxWidth, boxHeight - 2);
				graphics.fillRect(boxX + 1, boxY + 7, 6, boxHeight - 2 * 7);
				graphics.fillRect(boxX + 7 + boxWidth, boxY + 7, 6, boxHeight - 2 * 7);
				graphics.setColor(0);
				graphics.fillRect(boxX + 7, boxY, boxWidth, 1);
				graphics.fillRect(boxX + 7, boxY + boxHeight - 1, boxWidth, 1);
				graphics.fillRect(boxX, boxY + 7, 1, boxHeight - 2 * 7);
				graphics.fillRect(boxX + boxWidth + 14 - 1, boxY + 7, 1, boxHeight - 2 * 7);
				drawSprite(2364, boxX, boxY + boxHeight - 7, 6, 11, false, -1);
				textX = boxX + (14 + boxWidth >> 1);
			}
			resetClip();
			k = boxY + (boxHeight - lineCount * GameMenu.lineHeightMedium >> 1);
			graphics.setFont(GameMenu.fontMedium);
			graphics.setColor(0);
			for (i = 0; i < lineCount; i++)
			{
				graphics.drawString((String) GameMenu.textLines.elementAt(i + menuScroll), textX, k, 17); // Centered
				k = k + GameMenu.lineHeightMedium;
			}
			int arrowX = boxX + (boxWidth + 3);
			int arrowY = boxY + (boxHeight - 5);
			if (menuScroll + 3 < GameMenu.textLines.size())
			{
				drawSprite(2364, arrowX, arrowY, 9, 11, false, -1);
				arrowY = arrowY - 8;
			}
			drawSprite(2364, arrowX, arrowY, (animPhase & 4) == 0 ? 7 : 8, 11, false, -1);
			// The closing (0x80) and opening (0x40) slides step dialogState by 16 between 0 and
			// 128, so each takes 8 frames.
			if ((menuState & 128) != 0)
			{
				dialogState = dialogState - 16;
				if (dialogState < 0)
				{
					dialogState = 0;
					menuState = 0;
					runScriptCommand();
				}
			} else if ((menuState & 64) != 0)
			{
				dialogState = dialogState + 16;
				if (dialogState > 128)
				{
					dialogState = 128;
					menuState = menuState & 15;
				}
			}
		}

		if (hardMode)
		{
			resetClip();
			GameMenu.drawHud(score);
		}

		switch (worldIndex)
		{
		case 0:
			if (ammo > 0)
				drawSprite(1056, 152, 4, 7, 12, false, -1);
			break;
		case 1:
			if (subStage == 1)
			{
				i = 0;
				iconY = 15;
				for (; i < ammo; i++)
				{
					drawSprite(1056, 164 - (2 - (i & 1) * 2), iconY, 11, 12, false, -1);
					iconY = iconY + 16;
				}
				for (; i < 6; i++)
				{
					drawSprite(1056, 165 - (2 - (i & 1) * 2), iconY + 1, 12, 12, false, -1);
					iconY = iconY + 16;
				}
			}
			break;
		case 2:
			if (ammo > 0)
				drawSprite(1056, 152, 18, 8, 12, false, -1);
			break;
		case 3:
			if (!eventFlags[89])
			{
				i = 0;
				iconY = 15;
				for (; i < bossKills; i++)
				{
					drawSprite(1056, 164 - (2 - (i & 1) * 2), iconY, 13, 12, false, -1);
					iconY = iconY + 16;
				}
				for (; i < 5; i++)
				{
					drawSprite(1056, 165 - (2 - (i & 1) * 2), iconY + 1, 14, 12, false, -1);
					iconY = iconY + 16;
				}
			}
			break;
		}

		// killCount works as a countdown from 100. The banner height grows over the first
		// lineHeightMedium frames and shrinks over the last ones.
		if (killCount > 0)
		{
			iconX = 0;
			if (killCount < GameMenu.lineHeightMedium)
				iconX = killCount;
			else if (killCount > 100 - GameMenu.lineHeightMedium)
				iconX = 100 - killCount;
			else
				iconX = GameMenu.lineHeightMedium;
			iconY = 208 - iconX;
			iconX = iconX + 1;
			graphics.setFont(GameMenu.fontMedium);
			resetClip();
			temp = GameMenu.fontMedium.stringWidth(LanguageStrings.localizedStrings[nextState]) + 4;
			graphics.setColor(15790224);
			graphics.fillRect(0, iconY - 1, temp, iconX);
			graphics.setColor(0);
			graphics.fillRect(0, iconY - 2, temp + 1, 1);
			graphics.fillRect(temp, iconY - 1, 1, iconX);
			if (gameMode == 3)
			{
				k = GameMenu.fontMedium.stringWidth(LanguageStrings.localizedStrings[56]) + 4;
				graphics.setColor(15790224);
				graphics.fillRect(176 - k, iconY - 1, k, iconX);
				graphics.setColor(0);
				graphics.fillRect(176 - k - 1, iconY - 2, k + 1, 1);
				graphics.fillRect(176 - k - 1, iconY - 1, 1, iconX);
			}
			graphics.setColor(0);
			graphics.drawString(LanguageStrings.localizedStrings[nextState], 2, iconY, 20); // Top left
			if (gameMode == 3)
				graphics.drawString(LanguageStrings.localizedStrings[56], 175, iconY, 24); // Top right
			killCount--;
		}
		// cooldownTicks holds a string index, and -1 means no banner. cameraY is the phase (0
		// slides in, 1 holds, 2 slides out) and cameraX runs from 0 to 128 in steps of 8. The
		// phases only advance while gameMode is 3.
		if (cooldownTicks != -1)
		{
			iconX = 13;

			if (cameraY == 0)
				iconX += (1023 - sine(cameraX)) * 176 >> 10;
			else if (cameraY == 2)
				iconX -= 176 - (sine(cameraX + 128) * 176 >> 10);

			iconY = 30;

			if (hardMode)
				iconY += 30;

			drawSprite(2364, iconX, iconY, 3, 11, false, -1);
			graphics.setColor(0);
			graphics.setFont(GameMenu.fontMedium);
			graphics.drawString(LanguageStrings.localizedStrings[cooldownTicks], 75 + iconX, iconY - (GameMenu.lineHeightMedium >> 1), 17);
			if (gameMode == 3)
			{
				cameraX += 8;
				if (cameraX > 128)
				{
					if (cameraY == 2)
						cooldownTicks = -1;
					else
					{
						cameraY++;
						cameraX = 0;
					}

				}
			}
		}
	}

	private static void loadStageBounds()
	{
		// In hard mode the bounds are a fixed 320x320 pixels. Otherwise they come from stageBounds
		// in tiles, multiplied by 16.
		if (hardMode)
		{
			minX = 0;
			minY = 0;
			maxX = 320;
			maxY = 320;
		} else
		{
			minX = stageBounds[worldIndex][subStage][0] << 4;
			minY = stageBounds[worldIndex][subStage][1] << 4;
			maxX = stageBounds[worldIndex][subStage][2] << 4;
			maxY = stageBounds[worldIndex][subStage][3] << 4;
		}
	}

	private static void placeSpecialTiles()
	{
		// Reads four records of 12 ints from dataOffset. Each marks one tile with 35 at a row
		// shifted by -3 plus layerStep.
		for (int i = 0; i < 4; i++)
		{
			int tx = levelData[dataOffset + i * 12 + 0];
			int ty = levelData[dataOffset + i * 12 + 1] - 3;
			tileMap[ty + layerStep][tx] = 35;
			drawTileBlock(-1, -1, tx, ty, 1, 1);
			active[i] = true;
		}
		layerMode = 1;
	}

	private static void loadStage(int stage)
	{
		int startEvent = 0;
		int i = 0;
		if (stage == 730)
			lastPickup = 4466;
		else if (stage == 742)
			lastPickup = 4485;
		else if (stage == 766)
			lastPickup = 4513;

		if (levelData[stage + 10 + 1] == -1 && altMode2)
		{
			if (levelData[stage + 10 + 1] == -1)
			{
				startEvent = levelData[stage + 4];
				eventEnd = levelData[stage + 5];
				for (i = startEvent; i <= eventEnd; i++)
					indexEvent(i);
			}
		} else
		{
			// On a normal stage change, actors of kind 76 and non-player actors of kind 72 are
			// freed. hitCount is reset before indexEvent adds to it.
			if (altMode2 && !hardMode)
			{
				if (playerIndex != -1 && kind[playerIndex] == 72)
					activeShots = 1;
				else
					activeShots = 0;

				byte next;
				for (byte actor = actorListHead; actor != -1; actor = next)
				{
					next = nextLink[actor];

					if (kind[actor] == 76 || (kind[actor] == 72 && playerIndex != actor))
						freeSlot(actor);

				}
				hitCount = activeShots + activeEnemies;
			}

			altMode2 = true;
			// Map origin and size for the new stage
			mapTileOriginX = levelData[stage + 6];
			mapTileOriginY = levelData[stage + 7];
			mapWidth = levelData[stage + 8];
			mapHeight = levelData[stage + 9];
			// Tile units are converted to 8.8 fixed-point pixels (tile << 12). The maximum is
			// pulled in by one pixel. For example, origin 2 and width 10 give 8192 to 48896.
			mapMinX = mapTileOriginX << 12;
			mapMaxX = (int) mapMinX + (mapWidth << 12);
			mapMaxX -= 256;

			mapMinY = (int) mapTileOriginY << 12;
			mapMaxY = (int) mapMinY + (mapHeight << 12);
			mapMaxY -= 256;
			occupancyGrid = new byte[mapHeight][mapWidth];
			updateVisibility();
			stageStarted = false;
			eventStart = levelData[stage + 4];
			seed = eventStart;
			eventEnd = levelData[stage + 5];

			for (i = (int) eventStart; i <= eventEnd; i++)
				indexEvent(i);

			eventType = levelData[stage + 10];
			if (eventType != 0)
				eventParam = levelData[stage + 10 + 1];

		}
		// The cast to byte wraps if more than 127 events are indexed.
		entryCount = (byte) (eventEnd - eventStart + 1);
	}

	private static void indexEvent(int eventIdx)
	{
		// The list area starts at 4524 and holds -1-terminated lists. This skips num of them, then
		// counts the entries of the chosen list that are not 3 into hitCount.
		int num = levelData[eventTableOffset + eventIdx * 5 + 3];
		int offset = 4524;

		// Skip num entries, each terminated by -1
		for (; num > 0; num--)
		{
			do
				offset++;
			while (levelData[offset] != -1);
			offset++;
		}

		eventOffsets[eventIdx] = offset;

		for (; levelData[offset] != -1; offset++)
			if (levelData[offset] != 3)
				hitCount++;
	}
}
