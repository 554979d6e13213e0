import com.nokia.mid.ui.FullCanvas;

public final class GameCanvas extends FullCanvas implements Runnable
{
	private static long cooldownUntil[] = new long[2];
	private static int pairBuf[] = new int[2];
	private static int frameBase = 0;
	private static int repeatCount = 0;
	public static int levelData[];
  public static int energy;
  public static int score;
	private static final byte animFrames[] = { 0, 1, 2, 3, 4, 3, 2, 1 };
	private static short randomTiles[] = { 155, 138, 139, 236 };
	private static final short spawnTable[][][] = { 
		{{126, 143, 128, 155, 235}}, 
		{{249, 505, 250, 506}, {153, 27}, {153, 150, 27}, {153, 150, 27}}, 
		{{217, 48, 16}},
		{{}}, 
		{{155}}, 
		{{249, 505, 250, 506}}, 
		{{27}},
		{{}}, 
		{{}}
	};
	private static int candidateCount;
	private static short candidates[][] = new short[50][4];
	private static int animFrame;
	private static int activeShots;
	private static int activeEnemies;
	private static int hitCount;
	private static int posX[] = new int[100];
	private static int posY[] = new int[100];
	private static int offsetY[] = new int[100];
	private static short velX[] = new short[100];
	private static short velY[] = new short[100];
	private static short accel[] = new short[100];
	private static byte kind[] = new byte[100];
	private static byte actorFrame[] = new byte[100];
	private static short actorDirection[] = new short[100];
	private static byte actorState[] = new byte[100];
	private static byte actorTimer[] = new byte[100];
	private static short actorCounter[] = new short[100];
	private static byte flags[] = new byte[100];
	private static short actorTargetDir[] = new short[100];
	private static short actorTileX[] = new short[100];
	private static short actorTileY[] = new short[100];
	private static int distance;
	private static int eventTableBase;
	private static int eventOffsets[];
	private static int eventStart;
	private static int eventEnd;
	private static int seed;
	private static int entryCount;
	private static byte speedFlags[] = new byte[256];
	static int worldIndex;
	static int subStage;
	private static int cameraX2;
	private static int cameraY2;
	private static int mapWidth;
	private static int layerStep;
	private static int minX;
	private static int maxX;
	private static int minY;
	private static int maxY;
	public static short tileMap[][] = (short[][]) null;
	public static long frameTime;
	private static int playerX;
	private static int playerY;
	private static int targetHeight;
	private static int cameraTile;
	private static int mapMaxX;
	private static int fixedBaseY;
	private static int mapMaxY;
	static int animPhase;
	private static boolean easyMode;

	private static void updateScripts()
	{
		if(entryCount <= 0)
			return;
		int lastActive = -1;
		// the cursor wraps from the last event back to the first one
		for(int i = 0; i < entryCount; i++, seed = seed == eventEnd ? eventStart : seed + 1)
		{
			if(eventOffsets[seed] < 0)
				continue;
			int curAddr = eventTableBase + seed * 5;
			int cmd = levelData[eventOffsets[seed]];
			if(cmd == '\004')
			{
				easyMode = true;
				releaseLevel();
				advanceScript(seed);
				lastActive = seed;
				continue;
			}
			if(cmd == '\003')
			{
				drawSpecial(0, 8);
				drawSpecial(16 + 4, 8);
				hitCount += 2;
				advanceScript(seed);
				continue;
			}
			// Commands 3 and 4 are handled above, so only command 2 may spawn past the cap of
			// four.
			if(activeShots >= 4 && cmd != '\002')
				continue;
			lastActive = seed;
			byte slot = allocSlot();
			posX[slot] = levelData[curAddr];
			// a negative column means the actor starts half a tile further left
			if(posX[slot] < 0)
			{
				// Example: column -3 becomes 3 << 12 minus 0x800, which is 2.5 tiles in 12-bit
				// fixed point.
				posX[slot] <<= 12;
				posX[slot] = -posX[slot];
				posX[slot] -= 0x800;
			} else
			{
				posX[slot] <<= 12;
			}
			posY[slot] = levelData[curAddr + 1];
			posY[slot] <<= 12;
			actorDirection[slot] = (short)levelData[curAddr + 2];
			actorTileX[slot] = (short)seed;
			if(cmd == '\002')
			{
				actorCounter[slot] = 10;
				actorFrame[slot] = 0;
				kind[slot] = 74;
				actorState[slot] = 10;
				// Keeps only bit 1, so the direction is 0 or 2. State 10 tracks on the vertical
				// axis for 0 and on the horizontal axis otherwise.
				actorDirection[slot] &= 2;
				actorTargetDir[slot] = 4;
				activeEnemies++;
				// Negating the offset parks this entry so the loop skips it while the actor lives;
				// the landing code in updateSprite negates it back and steps one past the command.
				eventOffsets[seed] = -eventOffsets[seed];
			} else
			if(cmd == '\005')
			{
				kind[slot] = 77;
				actorTargetDir[slot] = 5;
				posX[slot] = playerX;
				posY[slot] = playerY;
				offsetY[slot] = -15 << 12;
				releaseLevel();
				advanceScript(seed);
			} else
			if(cmd == '\006')
			{
				repeatCount = levelData[curAddr + 4];
				hitCount += repeatCount - 1;
				advanceScript(seed);
				kind[slot] = 76;
				actorState[slot] = 10;
				// mapWidth << 11 is half the map width in fixed point. The actor enters 5 tiles
				// beyond the nearer edge.
				if(posX[slot] > mapWidth << 11)
				{
					posX[slot] = (mapWidth + 5) << 12;
					flags[slot] |= 1;
				} else
				{
					posX[slot] = -5 << 12;
				}
				actorTileY[slot] = -1;
				pickSpriteMove(slot);
			} else
			{
				activeShots++;
				actorTargetDir[slot] = -1;
				kind[slot] = 72;
				actorState[slot] = 14;
				actorCounter[slot] = 16;
				eventOffsets[seed] = -eventOffsets[seed];
				if(cmd == '\001')
					flags[slot] |= 8;
			}
			if(cmd != '\006')
			{
				switch(levelData[curAddr + 4])
				{
				case 0:
					drawTileBlock(40, 68, levelData[curAddr] - 1, levelData[curAddr + 1], 2, 2);
					break;

				case 1:
					drawTileBlock(15, 84, levelData[curAddr] - 1, levelData[curAddr + 1], 2, 2);
					break;

				case 2:
					posX[slot] += 2048;
					drawTileBlock(34, 83, levelData[curAddr] - 1, levelData[curAddr + 1], 3, 3);
					break;

				case 3:
					drawTileBlock(41, 78, levelData[curAddr] - 1, levelData[curAddr + 1], 2, 2);
					break;

				case 4:
					drawTileBlock(25, 105, levelData[curAddr] - 1, levelData[curAddr + 1], 2, 2);
					break;

				case 5:
				{
					int dest = posX[slot];
					int destXB;
					// 8192 is two tiles: right of the actor for direction 2, left otherwise.
					if(levelData[curAddr + 2] == 2)
						destXB = dest + 8192;
					else
						destXB = dest - 0x2000;
					spawnEntities(destXB, posY[slot] - 3072, 16, 24, 4, false, false);
					spawnSparks(destXB, posY[slot], 10, (levelData[curAddr + 2] & 7) << 6, 256, 12);
					break;
				}

				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
					posX[slot] += 1024;
					int destX = posX[slot] -= 3072;
					spawnEntities(destX, posY[slot] + 4096, 24, 16, 4, false, false);
					spawnSparks(destX, posY[slot], 10, (levelData[curAddr + 2] & 7) << 6, 256, 12);
					// Each variant 6 to 11 uses a block six entries after the previous one.
					// Example: 8 gives 4370.
					int tileBase = 4358 + (levelData[curAddr + 4] - 6) * 6;
					copyTileBlock(tileBase - 4, true);
					break;

				case 20:
					drawTileBlock(20, 8, levelData[curAddr] - 1, levelData[curAddr + 1], 2, 2);
					break;

				case 21:
					posX[slot] += 2048;
					drawTileBlock(20, 3, levelData[curAddr] - 1, levelData[curAddr + 1], 3, 3);
					break;

				case 22:
					drawTileBlock(0, 20, levelData[curAddr] - 1, levelData[curAddr + 1], 2, 2);
					break;
				}
			}
		}

		// The next call resumes just after the last entry that acted, so entries take turns when
		// the shot cap skips some of them.
		if(lastActive == eventEnd)
			seed = eventStart;
		else
		if(lastActive != -1)
			seed = lastActive + 1;
	}

	private static void advanceScript(int slot)
	{
		eventOffsets[slot]++;
		if(levelData[eventOffsets[slot]] == -1)
			eventOffsets[slot] = -1;
	}

	private static void pickSpriteMove(byte slot)
	{
		short newMove;
		do
			newMove = (short)(nextRandom() & 6);
		while(newMove == actorTileY[slot]);
		actorTileY[slot] = newMove;
		actorTileX[slot] = (short)levelData[frameBase + newMove + 1];
		if((flags[slot] & 1) != 0)
			actorTargetDir[slot] = (short)(levelData[frameBase + newMove] - 3);
		else
			actorTargetDir[slot] = (short)(levelData[frameBase + newMove] + 3);
	}

	private static void collectTiles()
	{
		cooldownUntil[0] = 0L;
		cooldownUntil[1] = 0L;
		pairBuf[0] = 0;
		pairBuf[1] = 0;
		candidateCount = 0;
		int startCol = minX >> 4;
		int endCol = maxX >> 4;
		int startRow = minY >> 4;
		int endRow = maxY >> 4;
		short targets[] = spawnTable[worldIndex][subStage];
		for(int t = 0; t < targets.length; t++)
		{
			for(int row = startRow; row < endRow; row++)
			{
				for(int col = startCol; col < endCol; col++)
				{
					// Visits layer offset 0 and then layerStep, so each column is checked on both
					// layers.
					for(int layer = 0; layer <= layerStep; layer += layerStep)
					{
						// If the list is full, later matches are dropped without notice.
						if(tileMap[row + layer][col] != targets[t] || candidateCount >= 50)
							continue;
						candidates[candidateCount][0] = (short)col;
						candidates[candidateCount][1] = (short)row;
						candidates[candidateCount][2] = (short)layer;
						candidates[candidateCount][3] = targets[t];
						candidateCount++;
					}

				}

			}

		}

	}

	private static void updateTiles()
	{
		int camCol = cameraX2 >> 4;
		int camRow = cameraY2 >> 4;
		int phase = (int)(frameTime >> 7);
		for(int i = 0; i < candidateCount; i++)
		{
			short col = candidates[i][0];
			int dx = col - camCol;
			// Only tiles within the window around the camera (-16 to 10 columns, -16 to 12 rows)
			// are animated.
			if(dx < -16 || dx >= 11)
				continue;
			short row = candidates[i][1];
			int dy = row - camRow;
			if(dy < -16 || dy >= 13)
				continue;
			int layerRow = row + candidates[i][2];
			switch(candidates[i][3])
			{

			case 27:
				if(tileMap[layerRow][col] == 27)
				{
					tileMap[layerRow][col] = 77;
					tileMap[layerRow + 1][col] = 93;
					tileMap[layerRow][col + 1] = 333;
					tileMap[layerRow + 1][col + 1] = 349;
				} else
				{
					tileMap[layerRow][col] = 27;
					tileMap[layerRow + 1][col] = 14;
					tileMap[layerRow][col + 1] = 283;
					tileMap[layerRow + 1][col + 1] = 270;
				}
				drawTileBlock(-1, -1, col, row, 2, 2);
				break;

			case 48:
				if(frameTime > cooldownUntil[0])
					replaceTileRun(col, layerRow, row, (short)48, (short)64, (short)110, (short)111);
				break;

			case 16:
				if(frameTime > cooldownUntil[1])
					replaceTileRun(col, layerRow, row, (short)16, (short)32, (short)27, (short)28);
				break;

			case 126: 
			case 128: 
			case 143: 
				if((animPhase & 1) == 0)
				{
					if(tileMap[layerRow][col] == 126)
						tileMap[layerRow][col] = 143;
					else
					if(tileMap[layerRow][col] == 143)
						tileMap[layerRow][col] = 128;
					else
						tileMap[layerRow][col] = 126;
					drawTileBlock(-1, -1, col, row, 1, 1);
				}
				break;

			case 153: 
			{
				// For phase & 31: 0 to 11 gives step 0, 12 to 15 gives 0 to 3, 16 to 28 alternates
				// 4 and 3, and 29 to 31 gives 3 to 1. Example: 14 gives tile 152.
				int phaseStep = phase & 0x1f;
				if(phaseStep < 12)
					phaseStep = 0;
				else
				if(phaseStep < 16)
					phaseStep -= 12;
				else
				if(phaseStep > 28)
					phaseStep = 32 - phaseStep;
				else
					phaseStep = 4 - (phaseStep & 1);
				tileMap[layerRow][col] = (short)(154 - phaseStep);
				drawTileBlock(-1, -1, col, row, 1, 1);
				break;
			}
			case 150: 
				tileMap[layerRow][col] = (short)(150 + (phase & 1));
				drawTileBlock(-1, -1, col, row, 1, 1);
				break;

			case 155: 
				tileMap[layerRow][col] = randomTiles[nextRandom() & 3];
				drawTileBlock(-1, -1, col, row, 1, 1);
				break;

			case 217: 
			{
				int tile = 150;
				if((phase & 8) == 0)
					tile = 217;
				tileMap[layerRow][col] = (short)tile;
				tileMap[layerRow][col + 1] = (short)(tile | 0x100);
				drawTileBlock(-1, -1, col, row, 2, 1);
				break;
			}
			case 235: 
				if((frameTime & 512L) != 0L)
					tileMap[layerRow][col] = 109;
				else
					tileMap[layerRow][col] = 235;
				drawTileBlock(-1, -1, col, row, 1, 1);
				break;

			case 249: 
			case 505: 
			{
				short flip = (short)(candidates[i][3] & 0x100);
				if((phase & 2) == 0)
					tileMap[layerRow][col] = (short)(249 | flip);
				else
					tileMap[layerRow][col] = (short)(43 | flip);
				drawTileBlock(-1, -1, col, row, 1, 1);
				break;
			}
			case 250: 
			case 506: 
			{
				short flip = (short)(candidates[i][3] & 0x100);
				if((phase & 2) == 0)
					tileMap[layerRow][col] = (short)(250 | flip);
				else
					tileMap[layerRow][col] = (short)(59 | flip);
				drawTileBlock(-1, -1, col, row, 1, 1);
				break;
			}
			}
		}

		// A burst toggles the run N times (N is even, 2 to 32), so the run ends as it began.
		// Bursts are spaced 2000 to 6095 time units apart, and toggles within a burst 50 to 113
		// apart.
		for(int i = 0; i < 2; i++)
		{
			if(frameTime <= cooldownUntil[i])
				continue;
			if(pairBuf[i] == 0)
			{
				cooldownUntil[i] = frameTime + 2000L + (long)(nextRandom() & 0xfff);
				pairBuf[i] = 2 + (nextRandom() & 0x1e);
			} else
			{
				cooldownUntil[i] = frameTime + 50L + (long)(nextRandom() & 0x3f);
			}
			pairBuf[i]--;
		}

	}

	private static void replaceTileRun(int x, int y, int screenY, short runA, short runB, short altA, short altB)
	{
		int count = 0;
		// The low byte is the tile id and the high byte holds flag bits, which each rewrite keeps.
		// The row must end in a non-matching tile before the array ends.
		short cell = tileMap[y][x];
		short flagBits = (short)(cell & 0xff00);
		short tile = (short)(cell & 0xff);
		if(tile == runA)
		{
			do
			{
				if(tile == runA)
					tileMap[y][x] = (short)(altA | flagBits);
				else
					tileMap[y][x] = (short)(altB | flagBits);
				x++;
				count++;
				short next = tileMap[y][x];
				flagBits = (short)(next & 0xff00);
				tile = (short)(next & 0xff);
			} while(tile == runA || tile == runB);
		} else
		{
			do
			{
				if(tile == altA)
					tileMap[y][x] = (short)(runA | flagBits);
				else
					tileMap[y][x] = (short)(runB | flagBits);
				x++;
				count++;
				short next = tileMap[y][x];
				flagBits = (short)(next & 0xff00);
				tile = (short)(next & 0xff);
			} while(tile == altA || tile == altB);
		}
		// screenY is the row without the layer offset, matching the other redraw calls.
		drawTileBlock(-1, -1, x - count, screenY, count, 1);
	}

	private static void removeCandidatesIn(int left, int top, int width, int height)
	{
		for(int i = 0; i < candidateCount; i++)
		{
			int dx = candidates[i][0] - left;
			if(dx < 0 || dx >= width)
				continue;
			int dy = candidates[i][1] - top;
			if(dy < 0 || dy >= height)
				continue;
			int write = i;
			for(int read = i + 1; read < candidateCount; read++)
			{
				// Values are copied rather than row arrays assigned, so no two list entries share
				// one array.
				for(int k = 0; k < candidates[write].length; k++)
					candidates[write][k] = candidates[read][k];

				write++;
			}

			candidateCount--;
			// Re-checks index i, which now holds the entry shifted down into it.
			i--;
		}

	}

	private static int facingFrame(byte slot)
	{
		// 0x200 is a full turn. Adding 32 rounds to the nearest of eight 64-unit sectors. Sectors
		// 1 to 3 reuse the frames of 7 to 5 with flag bit 1 set. Example: 100 becomes 132 >> 6 =
		// 2.
		int step = actorDirection[slot] + 32 & 0x1ff;
		step >>= 6;
		if(step > 0 && step < 4)
			flags[slot] |= 1;
		else
			flags[slot] &= -2;
		return animFrames[step];
	}

	private static void updateSprite(byte slot)
	{
		switch(actorState[slot])
		{
		case 15:
			posX[slot] += velX[slot];
			posY[slot] += velY[slot];
			offsetY[slot] += accel[slot];
			actorFrame[slot] = (byte)(actorFrame[slot] + 1 & 0xf);
			// Gravity is 208 per update, with the fall speed capped at 512. A positive offsetY
			// means the actor has reached the ground.
			accel[slot] += 208;
			if(accel[slot] > 512)
				accel[slot] = 512;
			if(offsetY[slot] > 0)
			{
				activeEnemies--;
				releaseLevel();
				short source = actorTileX[slot];
				// Undoes the negation from spawning and moves one past the spawn command; reaching
				// the -1 terminator retires the entry.
				eventOffsets[source] = -eventOffsets[source] + 1;
				if(levelData[eventOffsets[source]] == -1)
					eventOffsets[source] = -1;
				spawnEntities(posX[slot], posY[slot], 48, 48, 6, false, true);
				freeSlot(slot);
			}
			break;

		case 10:
		{
			// actorTargetDir serves as remaining hits here; at zero or below, the actor is
			// launched into the falling state.
			if(actorTargetDir[slot] <= 0)
			{
				offsetY[slot] = -14 << 8;
				score += 350;
				setEntityVelocity(slot, (short)(nextRandom() & 0x1ff), (short)(-56 << 3), -1);
				spawnEntities(posX[slot], posY[slot], 32, 32, 8, false, true);
				spawnSparks(posX[slot], posY[slot], 8, 0, 512, 12);
				break;
			}
			// Shift binds after the addition. Example: targetHeight 4 gives 32 << 8 = 8192, two
			// tiles.
			int limitY = targetHeight + 28 << 8;
			if(approxDistanceTo(posX[slot], posY[slot], playerX, playerY) < limitY)
				recordEvent(slot, (short)(limitY + 0x400));
			if(!checkPlayerHit(slot, 16, 16))
			{
				int step;
				if(actorDirection[slot] == 0)
				{
					int goalY;
					if(playerY > posY[slot])
						goalY = playerY - 12288;
					else
						goalY = playerY + 12288;
					if(goalY > mapMaxY - 4096)
						goalY = mapMaxY - 4096;
					else
					if(goalY < fixedBaseY + 4096)
						goalY = fixedBaseY + 4096;
					// Closes a quarter of the gap to a point three tiles from the player, kept one
					// tile inside the bounds, at most 384 per update.
					step = goalY - posY[slot] >> 2;
					if(step > 384)
						step = 384;
					else
					if(step < -384)
						step = -384;
					posY[slot] += step;
				} else
				{
					int goalX;
					if(playerX > posX[slot])
						goalX = playerX - 12288;
					else
						goalX = playerX + 12288;
					if(goalX > mapMaxX - 4096)
						goalX = mapMaxX - 4096;
					else
					if(goalX < cameraTile + 4096)
						goalX = cameraTile + 4096;
					step = goalX - posX[slot] >> 2;
					if(step > 384)
						step = 384;
					else
					if(step < -384)
						step = -384;
					posX[slot] += step;
				}
				if(step >= 256 || step <= -256)
				{
					actorTimer[slot] = (byte)(actorTimer[slot] + 1 & 1);
					bumpNearbyEntities(slot, 8192);
				}
			}
			// turn one of 16 headings at a time towards the player
			int facing = 15 - ((computeHeading(posX[slot], posY[slot], playerX, playerY) - 16 & 0x1ff) >> 5) - actorFrame[slot];
			if(facing < -7 || facing > 0 && facing < 8)
				actorFrame[slot]++;
			else
			if(facing != 0)
				actorFrame[slot]--;
			actorFrame[slot] &= 0xf;
			actorCounter[slot]--;
			if(actorCounter[slot] <= 0)
			{
				// Converts the 16-step frame back to a heading. Example: frame 4 gives 12 << 5 =
				// 384.
				int heading = 16 - actorFrame[slot] << 5 & 0x1ff;
				actorCounter[slot] = 60;
				spawnSprite(slot, heading);
			}
			break;
		}
		}
	}

	private static void spawnSprite(byte owner, int heading)
	{
		byte slot = allocSlot();
		velX[slot] = (short)sine(heading);
		velY[slot] = (short)cosine(heading);
		if(kind[owner] == 74)
		{
			// Kind 74 fires from two velocity steps out and from higher up than other owners.
			posX[slot] = posX[owner] + (velX[slot] << 1);
			posY[slot] = posY[owner] + (velY[slot] << 1);
			offsetY[slot] = -4096;
		} else
		{
			posX[slot] = posX[owner] + velX[slot];
			posY[slot] = posY[owner] + velY[slot];
			offsetY[slot] = -14 << 8;
		}
		// Example: heading 384 gives 144 >> 5 = 4, doubled to frame 8. Sectors past 8 are mirrored
		// with flag bit 1.
		actorFrame[slot] = (byte)((528 - heading & 0x1ff) >> 5);
		if(actorFrame[slot] > 8)
		{
			actorFrame[slot] = (byte)(16 - actorFrame[slot]);
			flags[slot] |= 1;
		}
		actorFrame[slot] <<= 1;
		kind[slot] = 75;
		// The tile under the new shot is looked up by its low byte, and bit 2 of its speedFlags
		// entry sets flag 4.
		if((speedFlags[tileMap[posY[slot] >> 12][posX[slot] >> 12] & 0xff] & 2) != 0)
			flags[slot] |= 4;
	}

}
