/*
 * Runs a full-screen tile-and-sprite action game on a MIDP canvas, using the platform's
 * DirectGraphics to draw mirrored images. Each repaint calls updateGame, which dispatches on
 * gameMode. During play a frame reads keys, steps every actor, tests arena and trigger areas,
 * moves the camera, animates tiles, scrolls a wrapping 192x224 map buffer and draws the sprites
 * and HUD. Nearly all state is static: a 100-slot actor pool in parallel arrays linked into lists,
 * a two-layer tile map read from a map resource, and level tables read into levelData and
 * auxBuffer. Scripts from scriptTable open dialog boxes and camera pans, and these hold player
 * input until cameraStep and dialogBox are back to 0.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Script id that the cheat key starts. While debugSkip is set, triggerScript stores the id
     * after each one it finds, so repeated presses step through the script list.
     */
    private static int debugScriptId = 0;
    /**
     * Set only by the cheat key. While it is set, script camera pans are skipped and a finished
     * script chains straight into debugScriptId.
     */
    private static boolean debugSkip = false;
    /**
     * Times in milliseconds, compared with frameTime, before the tile runs of id 48 (index 0) and
     * id 16 (index 1) may toggle again.
     */
    private static long[] cooldownUntil = new long[2];
    /**
     * Quick toggles left in the current burst for each tile-run group. At 0, updateTiles schedules
     * a long pause followed by a new burst.
     */
    private static int[] togglesLeft = new int[2];
    /**
     * Indexed by the quadrant computed in tryGrab. It yields a facing direction 0, 2, 4 or
     * 6.
     */
    private static final int[] quadrantDirections = {4, 6, 0, 2};
    /**
     * In bonus mode this is set on each frame outside play and when a pause opens. The gap since
     * it is added to GameMenu.resumeTime, so time spent outside play is not counted.
     */
    private static long frameStamp;
    /**
     * Score for each further soldier that a thrown soldier knocks over. It is set to 50 on a throw
     * and tripled after each hit, so the hits give 50, 150, 450 and so on.
     */
    private static int comboMultiplier;
    /**
     * Kind 6 turrets placed by loadWorld, less those destroyed in spawnExplosion. The bonus round
     * can only finish when this is 0.
     */
    private static int turretsLeft;
    static boolean bonusMode;
    /**
     * Picks the bonus map resource sm_N.map, where N = bonusIndex + 1. Index 4 also gets 30 extra
     * seconds in showResults.
     */
    static int bonusIndex;
    private static final int[] directionOffsets = {0, -1, 1, 0, 0, 1, -1, 0};
    /**
     * Number of the checkpoint record to resume from, where 0 means the stage start. Type 22
     * triggers raise it.
     */
    public static int checkpoint;
    /**
     * Form the player had when the checkpoint was saved. When resuming from a checkpoint,
     * loadWorld restores it together with radius 12.
     */
    public static boolean savedStrongForm;
    /**
     * levelData offsets of each world and sub-stage's checkpoint records, each ended by -1.
     * Checkpoint n is found by skipping n - 1 records from here.
     */
    private static final int[][] checkpointTableOffsets = {{3562}, {3623, 3641, 3641, 3659}, {3668}, {3690}};
    /**
     * Eight waypoint reservations for boss ships, so that two ships do not head for the same
     * waypoint at once. initStage clears them.
     */
    private static boolean[] waypointTaken = new boolean[8];
    /**
     * levelData offset of the current helicopter's four target x and y tile pairs. Each helicopter
     * that leaves moves it on by 8 ints, to the next set.
     */
    private static int helicopterTable;
    /**
     * Soldiers the current helicopter still has to drop. After the last drop it becomes -1, which
     * marks the helicopter as leaving the map.
     */
    private static int spawnsLeft;
    /**
     * Whether the entry banner has been shown for the current arena; enterArena clears it.
     */
    private static boolean areaEntered;
    private static int bannerText;
    private static int bannerSlide;
    private static int bannerPhase;
    private static int hazardFacing;
    /**
     * 5508 signed values read from char.bin. They hold most level tables: actor placements, arena,
     * trigger and event records, checkpoints, animation frame lists and tile-block sources, each
     * reached through fixed offsets in this class.
     */
    public static int[] levelData;
    /**
     * 3428 signed 16-bit values read from short.bin. They hold the six-int sprite frame records
     * that drawSprite reads at fixed table offsets, and the 128-entry table that sine reads from
     * 3084.
     */
    private static int[] auxBuffer;
    /**
     * Index in scriptTable of the command that runScriptCommand will run next.
     */
    private static int scriptPos;
    /**
     * Frames left to show the bottom hint strip, where 100 starts it; hintText is the index of the
     * string shown.
     */
    private static int hintTimer;
    private static int hintText;
    /**
     * Energy value shown by the bar. drawHud moves it a quarter of the way towards energy each
     * frame, so changes slide instead of jumping.
     */
    private static int shownEnergy;
    /**
     * Player energy in bar pixels times 256. 44032 is 172 << 8, the full 172-pixel bar, and 0
     * means out of energy.
     */
    public static int energy;
    public static int score;
    /**
     * Animation frame for each of 8 heading steps. Steps 1 to 3 reuse frames 1 to 3, which
     * facingFrame marks as mirrored with flags bit 0, so only frames 0 to 4 are used.
     */
    private static final byte[] animFrames = {0, 1, 2, 3, 4, 3, 2, 1};
    /**
     * Eight offsets of length 15360 (60 pixels) at headings i * 64, built by initDirectionTable.
     * pickDirection uses them as a ring of spots around the player.
     */
    private static int[][] directionVectors;
    /**
     * Tile ids that updateTiles swaps a tile of id 155 between at random each frame.
     */
    private static short[] randomTiles = {155, 138, 139, 236};
    /**
     * Tile ids to animate, per world and sub-stage. collectAnimatedTiles records each matching map
     * cell, in both layers, as a candidate.
     */
    private static final short[][][] animatedTiles = {{{126, 143, 128, 155, 235}},
            {{249, 505, 250, 506}, {153, 27}, {153, 150, 27}, {153, 150, 27}}, {{217, 48, 16}}, {new short[0]}, {{155}},
            {{249, 505, 250, 506}}, {{27}}, {new short[0]}, {new short[0]}};
    private static int candidateCount;
    /**
     * Up to 50 animated tile cells, each stored as {column, row, layer offset (0 or layerStep),
     * tile id}. The first candidateCount entries are in use.
     */
    private static short[][] candidates = new short[50][4];
    /**
     * Actor slots of the kind 10 and 11 actors in placement order, so that trigger records and
     * kind 9 kills can reach a given beam by number.
     */
    private static byte[] beamSlots = new byte[5];
    /**
     * Number of the lever that must be pulled next, starting at 1. Reaching 5 finishes the chain,
     * and a wrong lever resets it to 1 through resetLeverChain.
     */
    private static byte leverStep;
    /**
     * Byte counter shared by several sequences. It seeds kind 9 frames in loadWorld, counts kind 9
     * kills in punchActor, counts boss ship kills and counts barrel hits on type 4 contacts.
     */
    private static byte bossKills;
    /**
     * Start tile {column, row} per world and sub-stage. A negative column starts the player at the
     * left edge of that tile instead of its centre.
     */
    private static final byte[][][] startPositions = {{{2, 8}}, {{22, 76}, {50, 3}, {53, 47}, {58, 3}}, {{5, 22}}, {{24, 101}},
            {{-10, 11}}, {{-10, 14}}, {{-10, 11}}, {{-10, 11}}, {{-10, 11}}};
    /**
     * posZ of a carried actor during lift frames 4 to 7. The last entry is the height it keeps
     * while held overhead.
     */
    private static final short[] liftHeights = {-2560, -4864, -7168, -6656};
    /**
     * How far ahead of the player, in the facing direction, the lifted actor sits during the same
     * frames. It ends directly over the player.
     */
    private static final short[] liftReach = {3840, 2560, 1280, 0};
    /**
     * Pixel offsets {x, y} of the carried actor for each of eight animation frames. Row 0 is for
     * facing up, row 1 for sideways and row 2 for facing down.
     */
    private static final byte[][] frameAnchorOffsets = {{0, 27, 1, 29, 0, 25, 0, 24, 0, 28, 0, 28, 0, 26, 0, 24},
            {-2, 30, -3, 28, -4, 25, -4, 28, -3, 31, -4, 28, -5, 25, -5, 27},
            {-1, 28, 0, 29, 0, 25, 0, 22, 0, 27, 0, 28, 0, 28, 0, 24}};
    /**
     * Current player action, changed by setState and animated by updateState. setState ignores
     * every change while this is the dying state 2; only loadWorld sets it back directly.
     */
    private static int playerState;
    /**
     * Facing code: 0 up, 2 right, 4 down or 6 left.
     */
    private static int playerFacing;
    /**
     * Ticks since the current state began. setState sets it to -1 and updateState adds 1 before
     * using it, so the first tick is 0.
     */
    private static int animFrame;
    /**
     * Soldiers alive. runArenaEvents spawns new ones only while this is below 4, and helicopters
     * stop dropping at 4.
     */
    private static int activeSoldiers;
    private static int activeTanks;
    /**
     * Enemies the current arena still needs beaten; foeDown ends the arena when this reaches 0.
     */
    private static int foesLeft;
    /**
     * Playable area per world and sub-stage, as tiles {minX, minY, maxX, maxY}.
     */
    private static final short[][][] stageBounds = {{{0, 0, 80, 68}},
            {{0, 0, 29, 80}, {29, 0, 57, 44}, {29, 44, 80, 80}, {56, 0, 80, 44}}, {{0, 0, 80, 61}}, {{0, 0, 50, 105}}};
    /**
     * State of the open dialog box. The low 4 bits are the style from the script command, with bit
     * 8 meaning a plain centred box; 0x40 is set while it slides open and 0x80 while it slides
     * closed; 0 means no box.
     */
    private static int dialogBox = 0;
    /**
     * Slide progress from 0 to 128, used as a sine angle to place the box and the portrait.
     */
    private static int dialogSlide;
    /**
     * First wrapped line shown; advanceDialog moves it on by 3 per page.
     */
    private static int dialogLine;
    /**
     * Script entries laid out as id, commands, -1, with one more -1 ending the table. Each command
     * is a word and a string index, followed by a tile x and y to pan to when the word has bit
     * 0x20. The low 4 bits of the word pick the box style. For example, entry 0 shows string 62 in
     * box 1, then pans to tile 20, 31 and shows string 63 in box 1.
     */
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
    /**
     * Hits landed on breakable or bomb targets since the last break. The third hit breaks the
     * target being hit.
     */
    private static byte blockHits = 0;
    /**
     * Actors within the player's reach this frame, filled by addNearby and cleared at the start of
     * updateActors. Only the strong form adds entries.
     */
    private static byte[] nearbyActors = new byte[8];
    /**
     * Reach for each entry of nearbyActors, in position units.
     */
    private static short[] nearbyRanges = new short[8];
    /**
     * Slot of the actor the player is carrying, or -1.
     */
    private static int heldActor;
    private static int nearbyCount;
    /**
     * Parallel per-entity arrays share one index, with 100 slots. actorFrame[0] is read when
     * choosing the player's sliding sprite.
     * Parallel per-actor arrays indexed by a byte slot, so 100 slots fit in the byte range;
     * nextLink chains slots in draw order, with -1 ending the list.
     * Actor and player positions are fixed point with 4096 per 16-pixel tile, so 256 per pixel.
     * For example, tile 5 plus half a tile is 5 * 4096 + 2048 = 22528, which `>> 8` turns into
     * pixel 88.
     * Slot 0 is the player, because drawSprites copies playerX and playerY into it.
     */
    private static int[] posX = new int[100];
    private static int[] posY = new int[100];
    /**
     * Height above the ground. drawSprites adds posZ >> 8 to the screen y, so -4096 is drawn 16
     * pixels higher, and many kinds count as landed once it is 0 or more.
     */
    private static int[] posZ = new int[100];
    private static short[] velX = new short[100];
    private static short[] velY = new short[100];
    private static short[] velZ = new short[100];
    /**
     * Actor kind. Negative kinds are short-lived effects, which sortActorList moves after every
     * non-negative kind in the list so they are drawn last. Kind 70 is the player and kind 67 the
     * spark burst.
     */
    private static byte[] kind = new byte[100];
    /**
     * Animation frame. For some kinds it also serves as a count, for example the negative start
     * delays of explosion puffs.
     */
    private static byte[] actorFrame = new byte[100];
    /**
     * One link array serves both the active list (from actorListHead) and the free list (from
     * freeHead), and -1 ends either list. A slot is on exactly one of them while in use.
     * Links and indices are bytes, so a slot number must fit in a byte.
     */
    private static byte[] nextLink = new byte[100];
    /**
     * Either a heading from 0 to 511, for turning actors, or a facing code 0, 2, 4 or 6, for
     * entering soldiers and for the axis a tank moves on.
     */
    private static short[] actorDirection = new short[100];
    /**
     * Per-kind state code; allocSlot starts each slot at 6.
     */
    private static byte[] actorState = new byte[100];
    private static byte[] actorTimer = new byte[100];
    /**
     * Per-actor countdown or counter whose meaning depends on the kind, for example a barrel's
     * return delay or a turret's fire timer.
     */
    private static short[] actorCounter = new short[100];
    /**
     * Per-actor bits. 1 draws mirrored; 2 draws this frame, set at the start of each update and
     * cleared to hide or flicker; 4 lets a shot pass over tiles with tileFlags bit 2; 8 marks the
     * armed soldier type.
     */
    private static byte[] flags = new byte[100];
    /**
     * Per-kind parameter, such as hits left, the home tile column, the target column or the loop
     * flag of a segment column.
     */
    private static short[] actorParam = new short[100];
    /**
     * Second per-kind parameter, such as the home tile row, the event index, or a target or
     * waypoint index.
     */
    private static short[] actorParam2 = new short[100];
    /**
     * Third per-kind parameter, such as a target y or a helicopter's last move.
     */
    private static short[] actorParam3 = new short[100];
    /**
     * Slot of the single kind 67 actor that owns the spark arrays, or -1 when no burst is live.
     */
    private static byte sparkSlot;
    /**
     * State of that one burst: position in position units, velocity, frame and remaining life in
     * frames, for up to 16 sparks.
     */
    private static int[] sparkX = new int[16];
    private static int[] sparkY = new int[16];
    private static short[] sparkVx = new short[16];
    private static short[] sparkVy = new short[16];
    private static byte[] sparkFrame = new byte[16];
    private static byte[] sparkLife = new byte[16];
    /**
     * Head of the active actor list, kept in draw order; -1 when the list is empty.
     */
    private static byte actorListHead;
    /**
     * Head of the list of freed slots, which allocSlot reuses before handing out fresh ones.
     */
    private static byte freeHead;
    /**
     * Lowest slot not handed out since resetSlots.
     */
    private static byte nextNewSlot;
    /**
     * Approximate distance left by computeHeading as a side result. Callers read it straight after
     * the call, before any other call can change it.
     */
    private static int distance;
    /**
     * Target of the current camera pan. It is either a levelData record whose block is copied when
     * the camera arrives, -1 for a script pan, or a negated actor slot to blow up.
     */
    private static int activeEvent;
    /**
     * Sprite data offsets use the same group and variant layout as actorRowLengths. In the first
     * six entries each offset is the previous one plus its length, for example 3726 + 94 = 3820.
     */
    private static final int[][] actorRowOffsets = {{3726}, {3820, 3854, 3920, 3968}, {3996}, {4108}, {4780}, {5022}, {5232}, {5356},
            {5490}};
    /**
     * Length in ints of each placement row that starts at actorRowOffsets.
     */
    private static final int[][] actorRowLengths = {{94}, {34, 66, 48, 28}, {112}, {78}, {14}, {16}, {16}, {24}, {18}};
    /**
     * levelData offset of the world's 5-int spawn event records: x, y, direction, command list
     * number and door type.
     */
    private static int eventTableBase;
    /**
     * For each event record, the levelData position of its next spawn command. It is negative
     * while a spawned tank or soldier is still on its way, and -1 once its list is used up.
     */
    private static int[] eventOffsets;
    /**
     * First and last event index of the current arena, and the index runArenaEvents visits next.
     */
    private static int eventStart;
    private static int eventEnd;
    private static int eventCursor;
    /**
     * Number of events in the current arena; runArenaEvents does nothing while it is 0 or less.
     */
    private static int entryCount;
    /**
     * levelData offsets of each world and sub-stage's 12-int arena records; enterArena is also
     * called with some offsets directly.
     */
    private static final int[][] arenaRowOffsets = {{430}, {550, 670, 670, 778}, {838}, {910}, {4648}, {4854}, {5088}, {5308},
            {5430}};
    /**
     * Arena records per world and sub-stage, used by loadWorld to find arenaEnd.
     */
    private static final int[][] arenaCounts = {{10}, {10, 0, 9, 5}, {6}, {13}, {7}, {5}, {4}, {4}, {5}};
    /**
     * levelData offsets of the 12-int trigger records read by runTriggers and handleContacts.
     */
    private static final int[][] triggerRowOffsets = {{1066}, {1822, 2134, 2314, 2506}, {2710}, {3250}, {4732}, {4914}, {5136}, {5356},
            {5490}};
    /**
     * Number of 12-int contact records per world (row) and sub-stage (column). handleContacts
     * reads triggerCounts[worldIndex][subStage], so a subStage above 0 is valid only for world 1.
     */
    private static final int[][] triggerCounts = {{63}, {26, 15, 16, 17}, {45}, {26}, {4}, {9}, {8}, {0}, {0}};
    /**
     * Base of each world's event records in levelData, copied into eventTableBase.
     */
    private static final int[] eventRowOffsets = {0, 85, 275, 325, 4588, 4794, 5038, 5248, 5380};
    /**
     * Event records per world; initStage sizes eventOffsets from it.
     */
    private static final int[] eventCounts = {17, 38, 10, 21, 12, 12, 10, 12, 10};
    /**
     * Next arena record to test for entry. Each entry moves it on by 12 ints until it reaches
     * arenaEnd.
     */
    private static int arenaOffset;
    private static int arenaEnd;
    /**
     * levelData offset of trigger record 0 for the current stage.
     */
    private static int triggerBase;
    /**
     * One flag per trigger record; runTriggers and handleContacts skip a record whose flag is
     * cleared.
     */
    private static boolean[] triggerActive;
    /**
     * Behaviour bits per tile id, read from the map resource. 1 is solid, 2 upper level, 4 and 8
     * force or forbid drawing the tile over sprites, 16 climbable, 32 changes form, 64 hazard. Bit
     * 128 is read by checkShockFloor, checkCollision, traceDirection and the boss ship shadow.
     */
    private static byte[] tileFlags = new byte[256];
    /**
     * Off-screen copy of the map, one tile wider and taller than the 176x208 view. Map pixel (x,
     * y) lives at (x mod 192, y mod 224), so scrolling only has to repaint the new edge.
     */
    private static Image mapBuffer;
    private static Graphics mapGraphics;
    private static DirectGraphics mapDirectGraphics;
    /**
     * Level number from 0 to 8, indexing the per-world tables. Outside bonus mode, loadLevel loads
     * level_(worldIndex + 1).map.
     */
    static int worldIndex;
    /**
     * Part of the current world; only world 1 has more than one part.
     */
    static int subStage;
    /**
     * 256 random values, filled once in showNotify and read in turn by nextRandom.
     */
    static short[] randomTable = new short[256];
    static int randomIndex;
    /**
     * Top-left of the view, in map pixels.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * Camera pan target and current position in 1/256 pixel, set by centerCamera and stepped by
     * updateCamera.
     */
    static int targetX;
    static int targetY;
    static int cameraXFix;
    static int cameraYFix;
    /**
     * Frames to wait before a pan starts moving.
     */
    private static int cameraDelay;
    /**
     * Camera pan step: 3 while heading to the target, 2 while holding there, 1 while heading back
     * to the player, 0 for no pan. Player input is held while it is nonzero.
     */
    private static int cameraStep;
    /**
     * Map row or column last painted at each view edge. A value of -1 forces the next move in that
     * direction to paint again.
     */
    private static int bottomRowIndex;
    private static int topRowIndex;
    private static int leftColIndex;
    private static int rightColIndex;
    private static final short[] climbFrames = {78, 78, 79, 79, 80, 81, 82, 83, 84, 85, 86};
    /**
     * Base walk frames per facing column. Row 0 is normal, row 1 is strongForm empty-handed, and row
     * 2 is strongForm while carrying.
     */
    private static final short[][] walkFrames = {{0, 8, 16, 8}, {9, 13, 21, 13}, {86, 90, 98, 90}};
    /**
     * Map width in tiles, from the first byte of the map resource.
     */
    private static int mapWidth;
    /**
     * Rows per map layer; the second layer starts at this row of tileMap.
     */
    private static int layerStep;
    /**
     * Bounds of the current play area in map pixels. The camera and shots are kept inside them.
     */
    private static int minX;
    private static int maxX;
    private static int minY;
    private static int maxY;
    /**
     * Time the last frame wait ended, in milliseconds.
     */
    public static long tickStart = 0L;
    /**
     * Two map layers stacked in 214 rows of 80 columns. Each cell holds the tile id + 1, with 0
     * for empty and bit 0x100 for a mirrored tile.
     */
    public static short[][] tileMap = null;
    /**
     * Key bit masks: 16 left, 32 right, 64 up, 128 down, 256 pause, 512 fire or select, 1024 and
     * 4096 the cheat keys, 2048 the left soft key during play. keysHeld tracks keys that are down;
     * keysPressed keeps presses until they are consumed.
     */
    public static int keysHeld;
    private static int keysPressed;
    /**
     * Game mode: 0 on the first frame, 1 for the menu, 2 for a popup over the paused scene, 3 for
     * play.
     */
    public static int gameMode;
    /**
     * Start time of the current frame, read by all timing within it.
     */
    public static long frameTime;
    /**
     * Time a camera pan reached its target, used for the 1500 ms hold.
     */
    public static long lastTime;
    /**
     * Time the current pause started.
     */
    private static long pauseTime;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    /**
     * Set on the first showNotify once tables and resources are loaded; paint does nothing before
     * that.
     */
    private boolean initialized = false;
    /**
     * Used only to fill randomTable, then dropped.
     */
    private static Random random;
    /**
     * View position at the last scrollMap, used to see which way the view moved.
     */
    private static int lastCamX;
    private static int lastCamY;
    /**
     * The player is on a climbable wall, and sideways movement is off.
     */
    private static boolean climbing;
    /**
     * The player stands on the upper level. Tiles with flag 2 can be walked on only while this is
     * true, and tiles without it only while it is false.
     */
    private static boolean upperLevel;
    /**
     * The strong form: larger radius, can grab, throw, punch and climb, and takes a quarter of the
     * human form's damage.
     */
    private static boolean strongForm;
    /**
     * Draw the player sprite mirrored.
     */
    private static boolean mirrored;
    /**
     * Player movement for this frame in position units; walking uses 1024, which is 4 pixels.
     */
    private static int moveX;
    private static int moveY;
    /**
     * Vertical speed for jumps and knock-backs, added to playerHeight each frame.
     */
    private static int fallSpeed;
    private static int playerX;
    private static int playerY;
    /**
     * Height of the player above the ground, negative while in the air. runTriggers ignores
     * triggers while it is nonzero.
     */
    private static int playerHeight;
    /**
     * Half width in pixels: 7 in the human form and 12 in the strong form.
     */
    private static int playerRadius;
    /**
     * Frame index in the current player sprite sheet.
     */
    private static int playerSprite;
    private static long stateStartTime;
    /**
     * Count of collected kind 4 items, spent by trigger types 0, 13 and 20.
     */
    private static byte ammo;
    /**
     * Current arena area in position units, stopping one pixel short at the high end.
     */
    private static int arenaMinX;
    private static int arenaMaxX;
    private static int arenaMinY;
    private static int arenaMaxY;
    /**
     * Current arena origin and size in tiles, matching occupancyGrid.
     */
    private static int arenaTileX;
    private static int arenaTileY;
    private static int arenaWidth;
    private static int arenaHeight;
    /**
     * Per arena tile: bit 1 is solid and bit 2 is reserved as a soldier's target. It is null while
     * no arena is active.
     */
    private static byte[][] occupancyGrid;
    /**
     * Tile where the arena's last soldier leaves a pickup; dropTileX 0 means none.
     */
    private static int dropTileX;
    private static int dropTileY;
    /**
     * Trigger record to copy when blockTimer runs out, and the frames left until then.
     */
    private static int blockIndex;
    private static short blockTimer;
    /**
     * Spark frame to show when the delayed block is copied, or -1 for none.
     */
    private static int pendingSparks;
    /**
     * Set when the stage goal is met; updateGame moves on once no dialog is open.
     */
    private static boolean levelComplete;
    /**
     * An arena fight is running. enterArena sets it and foeDown clears it.
     */
    private static boolean arenaActive;
    /**
     * One flag per script id, so triggerScript starts each script only once.
     */
    private static boolean[] eventFlags;
    /**
     * A script camera pan is under way, so advanceDialog waits before running the next command.
     */
    private static boolean scriptPanning;
    /**
     * Set by checkCollision when the tiles in front have flag 128.
     */
    private static boolean hitCover;
    /**
     * Cheat mode that moves the player a whole tile per frame without collision tests.
     */
    private boolean freeMode = false;
    /**
     * Counts every painted frame; its low bits time the blinking.
     */
    static int animPhase;
    /**
     * Screen shake frames left; the shake amplitude shrinks as it counts down.
     */
    private static int shakeTimer;
    /**
     * Script to start when the next camera pan ends, or -1 for none.
     */
    private static int queuedScript;
    /**
     * Draw the shadow sprite under the player.
     */
    private static boolean shadowShown;
    /**
     * levelData offset of the hazard tile list currently placed in the map, or -1 for none.
     */
    private static int electricTiles;
    /**
     * Frames until the final boss ships appear, where 0 means the countdown is not running.
     */
    private static int endingTimer;
    /**
     * Last script id started; id 90 ends in the main menu.
     */
    private static int currentScript;
    /**
     * Turrets open only while this is set. Bonus rounds start with it off until an arena event
     * turns it on.
     */
    private static boolean robotsActive;

    /**
     * Requests a repaint of the whole screen, then waits so that frames start about 67 ms apart.
     */
    public void run() {
        repaint(0, 0, Hulk.gameScreen.getWidth(), Hulk.gameScreen.getHeight());
        throttleFrame(67L);
    }

    /**
     * On the first show, fills the random table, loads resources and the direction table, and
     * creates eventFlags. Later shows only reset the frame clock and the keys.
     */
    protected final void showNotify() {
        tickStart = System.currentTimeMillis();
        if (!initialized) {
            initialized = true;
            gameMode = 0;
            random = new Random(System.currentTimeMillis());
            // Pre-generate the table of random values used during play
            for (int i = 0; i < randomTable.length; i++) {
                randomTable[i] = (short) (random.nextInt() & 0xffff);
            }
            randomIndex = 0;
            // Everything later draws from randomTable, so the Random object is released.
            random = null;
            loadResources();
            initDirectionTable();
            eventFlags = new boolean[91];
        }
        if (gameMode == 1) {
            GameMenu.screenTime = tickStart;
        }
        // Clearing the keys stops a key that was down when the screen was hidden from staying
        // held.
        clearKeys();
        Hulk.canvasVisible = true;
    }

    /**
     * When the screen is hidden during play, the pause menu opens. From a menu screen, the music
     * stops and the sound prompt is shown again.
     */
    protected final void hideNotify() {
        if (gameMode == 3) {
            showPauseMenu(true);
        } else if (gameMode == 1 && GameMenu.curScreen != 0) {
            GameMenu.stopTheme();
            GameMenu.totalRuntime = pauseTime = System.currentTimeMillis();
            GameMenu.showSoundPrompt();
        }
    }

    /**
     * Runs one game frame per paint once initialized. An exception is printed and that frame
     * dropped, so the next repaint still runs.
     */
    public final void paint(Graphics graphics1) {
        if (initialized) {
            try {
                updateGame(graphics1);
            } catch (Exception ex) {
                System.out.println(new StringBuffer().append("General error:").append(ex.toString()).toString());
            }
        }
    }

    /**
     * Advances and draws one frame. In play the order matters: logic first (input, actors, areas
     * and triggers), then delayed tile blocks and tile animation, then scrolling, player
     * animation, sprites and HUD, so each frame shows its own updates.
     */
    private void updateGame(Graphics graphics1) {
        // Other classes draw through these shared Graphics references during this frame.
        graphics = graphics1;
        GameMenu.g = graphics;
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        // MIDP takes a null font as the default one, but MicroEmulator throws, and the fonts are
        // made only by GameMenu.init on the first frame.
        graphics.setFont(GameMenu.fontText != null ? GameMenu.fontText : Font.getDefaultFont());
        // Read once, so every timer in this frame uses the same time.
        frameTime = System.currentTimeMillis();
        if (bonusMode && gameMode != 3) {
            // Time spent outside of play does not count towards the level time
            GameMenu.resumeTime += frameTime - frameStamp;
            frameStamp = frameTime;
        }
        switch (gameMode) {
            case 0:
                GameMenu.init();
                gameMode = 1;
                break;
            case 1:
                GameMenu.paintMenu();
                break;
            case 2:
                // During a menu transition, the scene is drawn under the menu only while
                // GameMenu.menuContext is below 20.
                if (GameMenu.menuContext < 20) {
                    scrollMap();
                    drawSprites();
                    drawHud();
                }
                GameMenu.paintPopup(graphics1);
                break;
            case 3:
                if (bonusMode) {
                    // The bonus round is won when no arena is running, every arena record has been
                    // used and no turrets are left. The elapsed seconds are stored once and 1000
                    // points added, and the next frame opens the results.
                    if (!arenaActive && GameMenu.stoppedTime == 0L && arenaOffset >= arenaEnd && turretsLeft == 0) {
                        GameMenu.stoppedTime = (frameTime - GameMenu.resumeTime) / 1000L;
                        score += 1000;
                    } else if (GameMenu.stoppedTime != 0L) {
                        showResults(36);
                    }
                }
                // No input is read while cameraStep is set, but enemies or the scroll step
                // still advance.
                if (cameraStep != 0) {
                    updateCamera();
                    if (dialogBox != 0) {
                        advanceDialog();
                    } else {
                        updateActors();
                    }
                } else if (dialogBox != 0) {
                    advanceDialog();
                } else {
                    handleInput();
                    updateActors();
                    checkArenaEntry();
                    if (arenaActive) {
                        // The zone bounds are half-open. Outside strongForm, toggleForm runs on
                        // every frame the player stands inside.
                        if (playerState != 3 && playerX >= arenaMinX && playerX < arenaMaxX && playerY >= arenaMinY && playerY < arenaMaxY) {
                            if (!strongForm) {
                                toggleForm();
                            }
                            if (!areaEntered && !bonusMode) {
                                bannerText = 38;
                                bannerSlide = 0;
                                bannerPhase = 0;
                                areaEntered = true;
                            }
                        }
                        runArenaEvents();
                    }
                    if (energy > 0) {
                        runTriggers();
                    }
                    // In the strong form with empty hands, a soft action press that handleInput
                    // left unused starts the grab state 20 while standing or walking, even when
                    // nothing is in reach.
                    if (strongForm && consumeKey(2048) && heldActor == -1 && (playerState == 7 || playerState == 6 || playerState == 13)) {
                        setState(20, playerFacing);
                        moveX = 0;
                        moveY = 0;
                    }
                    clampCamera();
                }
                // A delayed break from hitBreakable or a type 4 contact copies the block when the
                // countdown ends and sends sparks from the block's centre. (tile << 12) + (size <<
                // 11) is the tile position plus half the block, so a block at tile 10 that is 2
                // wide centres at 40960 + 4096 = 45056.
                if (blockTimer > 0) {
                    blockTimer--;
                    if (blockTimer == 0) {
                        copyTileBlock(blockIndex, true);
                        if (pendingSparks != -1) {
                            spawnSparks((levelData[blockIndex + 0] << 12) + (levelData[blockIndex + 2] << 11), (levelData[blockIndex + 1] << 12) + (levelData[blockIndex + 3] << 11), 12,
                                    playerFacing << 6, 512, pendingSparks);
                            pendingSparks = -1;
                        }
                    }
                }
                // Tile animation paints straight into the map buffer, so it runs before scrollMap
                // copies the buffer to the screen.
                updateTiles();
                scrollMap();
                // While a dialog is open the player animation is frozen.
                if (dialogBox == 0) {
                    updateState();
                }
                drawSprites();
                drawHud();
                // When the countdown started by the last kind 9 kill ends, three boss ships appear
                // and script 89 runs.
                if (endingTimer > 0) {
                    endingTimer--;
                    if (endingTimer == 0) {
                        triggerScript(89);
                        spawnBossShip(36, 5);
                        spawnBossShip(12, 5);
                        spawnBossShip(24, 0);
                        bossKills = 0;
                        bannerText = 38;
                        bannerSlide = 0;
                        bannerPhase = 0;
                    }
                }
                if (levelComplete && dialogBox == 0) {
                    if (worldIndex == 3) {
                        GameMenu.unlockedArenas = 5;
                        GameMenu.writeSave();
                        GameMenu.showMainMenu(0);
                        break;
                    }
                    // worldIndex 3 ends the game. Any other level advances with subStage 0,
                    // checkpoint and GameMenu.savedCheckpoint cleared, and energy reset.
                    worldIndex++;
                    checkpoint = 0;
                    GameMenu.savedCheckpoint = 0;
                    subStage = 0;
                    energy = 44032;
                    saveCheckpoint();
                    GameMenu.startLoading();
                }
                break;
            default:
                break;
        }
        // Counts frames for blinking even while paused or in menus.
        animPhase++;
        // The pause key is read after the frame, so the pause menu is drawn over a finished scene.
        if (gameMode == 3 && consumeKey(256)) {
            showPauseMenu(true);
        }
    }

    /**
     * Turns keys into player movement for one frame and applies it unless isBlocked refuses the
     * target position. Free mode, climbing, the state 19 knock-back slide, jumps and walking are
     * handled in turn, and states that move the player themselves skip the collision step at the
     * end.
     */
    private void handleInput() {
        if (freeMode) {
            if (consumeKey(4096)) {
                freeMode = false;
                // Leaving free mode recomputes upperLevel from the first-layer tile under the
                // player. & 0xff drops the mirror bit to index the 256-entry tileFlags.
                int column = playerX >> 12;
                int row = playerY >> 12;
                upperLevel = (tileFlags[tileMap[row][column] & 0xff] & 2) != 0;
            } else {
                // Free mode moves a whole tile per frame, with no collision test.
                if (isKeyHeld(16)) {
                    playerX -= 4096;
                } else if (isKeyHeld(32)) {
                    playerX += 4096;
                } else if (isKeyHeld(64)) {
                    playerY -= 4096;
                } else if (isKeyHeld(128)) {
                    playerY += 4096;
                } else if (consumeKey(512)) {
                    toggleForm();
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
                // Only state 9 moves along the wall; other climbing states move the player
                // themselves.
                if (playerState == 9) {
                    if (isKeyHeld(64)) {
                        moveY = -512;
                    } else if (isKeyHeld(128)) {
                        moveY = 512;
                    }
                }
            } else {
                // State 19 is the knock-back slide started by hazards and hits. It moves the
                // player 597 units a frame with no collision test and returns early.
                if (playerState == 19) {
                    // Slide in the facing direction until the height is back to zero
                    switch (playerFacing) {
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
                    // Carrying in the strong form maps side 1 to 65, up 0 to 57 and down 2 to 73,
                    // the same frames state 6 uses while holding. Otherwise the slide frames start
                    // at 151 or at 39, with 42 on alternate frames after a shock.
                    if (strongForm) {
                        if (heldActor != -1) {
                            playerSprite = (playerSprite << 3) + 50 + 7;
                        } else {
                            playerSprite += 151;
                        }
                    } else if (actorFrame[0] == 42 && (animPhase & 1) == 0) {
                        playerSprite += 42;
                    } else {
                        playerSprite += 39;
                    }
                    // The slide is a small hop: fallSpeed starts negative and gains 384 a frame
                    // until the player is back on the ground.
                    playerHeight += fallSpeed;
                    if (playerHeight >= 0) {
                        playerHeight = 0;
                        setState(6, playerFacing);
                        if (worldIndex == 3) {
                            triggerScript(84);
                        }
                    } else {
                        fallSpeed += 384;
                    }
                    return;
                }
                // Jump or drop with gravity of 208 per frame; on landing the player stops and a
                // sound plays.
                if (playerState == 8) {
                    playerHeight += fallSpeed;
                    fallSpeed += 208;
                    if (playerHeight > 0) {
                        setState(6, playerFacing);
                        GameMenu.playSound(0);
                        playerHeight = 0;
                        moveX = 0;
                        moveY = 0;
                    }
                } else if (playerState == 7 || playerState == 6 || playerState == 13) {
                    moveX = 0;
                    moveY = 0;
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
                        setState(6, playerFacing);
                        if (strongForm) {
                            // Remember which action keys are down, so an unused press can be put
                            // back.
                            int actionKeys = keysHeld & 0xa00;
                            // The else branch runs when the soft action key was pressed, or fire
                            // while carrying; it throws what is carried or tries a grab. Fire with
                            // empty hands punches instead (state 10), starting one tick further
                            // along when something is in reach.
                            if (!consumeKey(2048) && (heldActor == -1 || !consumeKey(512))) {
                                if (consumeKey(512) && heldActor == -1) {
                                    setState(10, playerFacing);
                                    if (nearbyCount > 0) {
                                        animFrame++;
                                    }
                                }
                            } else {
                                if (heldActor != -1) {
                                    setState(15, playerFacing);
                                } else if (nearbyCount > 0) {
                                    tryGrab();
                                }
                                // A press that grabbed nothing is restored, so runTriggers can
                                // still use it later in this frame.
                                if (heldActor == -1) {
                                    keysPressed |= actionKeys;
                                    keysHeld |= actionKeys;
                                }
                            }
                        }
                    }
                }
            }
            // States 8, 11, 12 and 15 skip collision. When blocked the player does not move, and a
            // downward move snaps y to 3072 into its current tile; for example 0x5800 becomes
            // 0x5C00.
            if (playerState != 8 && playerState != 12 && playerState != 15 && playerState != 11 && isBlocked(playerX + moveX, playerY + moveY)) {
                if (moveY > 0) {
                    playerY = (playerY & 0xffff000) + 3072;
                }
                if (playerState != 13 && playerState != 19) {
                    setState(6, playerFacing);
                }
            } else {
                playerX += moveX;
                playerY += moveY;
            }
        }
    }

    /**
     * Tries the nearby actors in order and takes the first grabbable one in reach, switching to
     * the lift state 12. Kinds 74, 78 and 9 cannot be grabbed.
     */
    private static void tryGrab() {
        for (int i = 0; i < nearbyCount && heldActor == -1; i++) {
            byte enemy = nearbyActors[i];
            if (kind[enemy] != 74 && kind[enemy] != 78 && kind[enemy] != 9) {
                short angle = computeHeading(posX[enemy], posY[enemy], playerX, playerY);
                // ((angle + 320) & 0x1ff) >> 6 picks an eighth of the 512-unit circle, and & 6 >>
                // 1 folds pairs of eighths into an index 0..3. For angle 0: 320 >> 6 = 5, & 6 = 4,
                // >> 1 = 2, giving direction 0. The enemy is taken only inside nearbyRanges[i],
                // and only when that direction differs from the facing or distance is under
                // 3072. distance is read right after computeHeading for this enemy.
                if (distance < nearbyRanges[i] && (quadrantDirections[((angle + 320 & 0x1ff) >> 6 & 6) >> 1] != playerFacing || distance < 3072)) {
                    heldActor = enemy;
                    setState(12, playerFacing);
                }
            }
        }
    }

    /**
     * Applies screen shake, paints any map column or row the view has just reached into the
     * wrapping buffer, then copies the buffer to the screen.
     */
    private void scrollMap() {
        if (shakeTimer > 1) {
            // The offset is about half of shakeTimer, so the shake fades as the timer counts down;
            // the view is then kept inside the area bounds.
            cameraX += nextRandom() % (shakeTimer >> 1) - (shakeTimer >> 2);
            cameraY += nextRandom() % (shakeTimer >> 1) - (shakeTimer >> 2);
            if (cameraX < minX) {
                cameraX = minX;
            } else if (cameraX > maxX - 176) {
                cameraX = maxX - 176;
            }
            if (cameraY < minY) {
                cameraY = minY;
            } else if (cameraY > maxY - 208) {
                cameraY = maxY - 208;
            }
            shakeTimer--;
        } else {
            shakeTimer = 0;
        }
        // Moving left paints the column at the new left edge. Moving right paints the column 11
        // tiles over, at cameraX + 176. The opposite edge index is set to -1, so a change of
        // direction paints again.
        if (lastCamX > cameraX) {
            lastCamX = cameraX;
            int column = cameraX >> 4;
            if (leftColIndex != column) {
                leftColIndex = column;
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
        // Rows work the same way: the row at cameraY + 208 is painted when moving down, and the
        // row at cameraY when moving up.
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
        // firstWidth and firstHeight are the parts before the buffer wraps. With cameraX 30,
        // offsetX is 30 and firstWidth 162, so a second piece 14 pixels wide comes from buffer x
        // 0.
        int firstWidth = 192 - offsetX;
        int firstHeight = 224 - offsetY;
        // Each piece is clipped to its own screen rectangle, so drawing the whole buffer shows
        // only that piece.
        clipToScreen(graphics, 0, 0, firstWidth, firstHeight);
        graphics.drawImage(mapBuffer, -offsetX, -offsetY, Graphics.TOP | Graphics.LEFT);
        if (firstWidth < 176) {
            clipToScreen(graphics, firstWidth, 0, 176 - firstWidth, firstHeight);
            graphics.drawImage(mapBuffer, firstWidth, -offsetY, Graphics.TOP | Graphics.LEFT);
        }
        if (firstHeight < 208) {
            clipToScreen(graphics, 0, firstHeight, firstWidth, 208 - firstHeight);
            graphics.drawImage(mapBuffer, -offsetX, firstHeight, Graphics.TOP | Graphics.LEFT);
            if (firstWidth < 176) {
                clipToScreen(graphics, firstWidth, firstHeight, 176 - firstWidth, 208 - firstHeight);
                graphics.drawImage(mapBuffer, firstWidth, firstHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Sets the edge indexes for the current view and paints all 12 columns, each 14 rows tall, so
     * the whole buffer matches the map before scrolling starts.
     */
    private static void initCamera() {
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
        Image tileset = GameMenu.imgs[6];
        // Buffer positions wrap: the tile-aligned world x is taken modulo 192 here, and y modulo
        // 224 below.
        int bufferX = (worldX & 0xfff0) % 192;
        int column = worldX >> 4;
        if (column < mapWidth) {
            // tileMap stacks two layers vertically, with the second starting at row layerStep.
            // This loop runs for offsets 0 and layerStep, so the second layer is painted over the
            // first.
            for (int layerOffset = 0; layerOffset <= layerStep; layerOffset += layerStep) {
                int bufferY = (cameraY & 0xfff0) % 224;
                int row = cameraY >> 4;
                for (int step = 0; step < 14 && row < layerStep; step++) {
                    // Cells hold the tile id + 1. After subtracting 1, bits 0 to 3 give the sheet
                    // column and bits 4 to 7 give the sheet row already multiplied by 16, so tile
                    // 0x25 comes from sheet x 80, y 32.
                    int tile = tileMap[row + layerOffset][column];
                    if (tile != 0) {
                        tile--;
                        int srcY = tile & 0xf0;
                        if ((tile & 0x100) != 0) {
                            // Mirrored tile
                            int srcX = 240 - ((tile & 0xf) << 4);
                            // The sheet is drawn flipped, so the source column is counted from the
                            // sheet's right edge as 240 - column * 16.
                            mapGraphics.setClip(bufferX, bufferY, 16, 16);
                            mapGraphics.clipRect(bufferX, bufferY, 16, 16);
                            mapDirectGraphics.drawImage(tileset, bufferX - srcX, bufferY - srcY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                        } else {
                            int srcX = (tile & 0xf) << 4;
                            mapGraphics.setClip(bufferX, bufferY, 16, 16);
                            mapGraphics.drawImage(tileset, bufferX - srcX, bufferY - srcY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    row++;
                    bufferY = (bufferY + 16) % 224;
                }
            }
        }
    }

    /**
     * Paints one map row, in both layers, across the 12 columns of the view into the wrapping
     * buffer, the same way drawMapColumn paints a column. Rows past the first layer's height are
     * not painted.
     */
    private static void drawMapRow(int y) {
        Image image = GameMenu.imgs[6]; //background tiles sheet
        int posY = (y & 0xfff0) % 224;
        int h = y >> 4;
        if(h < layerStep) {
            for(int p = 0; p <= layerStep; p += layerStep) {
                int posX = (cameraX & 0xfff0) % 192;
                int tx = cameraX >> 4;
                for(int t = 0; t < 12 && tx < mapWidth; t++) {
                    int tile = tileMap[h + p][tx];
                    if(tile != 0) {
                        tile--;
                        int srcy = tile & 0xf0;
                        if((tile & 0x100) != 0) {
                            int srcx = 240 - ((tile & 0xf) << 4);
                            mapGraphics.setClip(posX, posY, 16, 16);
                            mapGraphics.clipRect(posX, posY, 16, 16);
                            mapDirectGraphics.drawImage(image, posX - srcx, posY - srcy, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                        } else {
                            int srcx = (tile & 0xf) << 4;
                            mapGraphics.setClip(posX, posY, 16, 16);
                            mapGraphics.drawImage(image, posX - srcx, posY - srcy, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    tx++;
                    posX = (posX + 16) % 192;
                }
            }
        }
    }

    public static void showPauseMenu(boolean newPause) {
        // The pause menu is built only when dialogBox is 0; newPause also records when the pause
        // started.
        if(dialogBox == 0) {
            GameMenu.openPopup((byte)0);
            GameMenu.addPopupItem(LanguageStrings.localizedStrings[24], false);
            GameMenu.addPopupItem(LanguageStrings.localizedStrings[25], true);
            if(GameMenu.sound)
                GameMenu.addPopupItem(LanguageStrings.localizedStrings[30], true);
            else
                GameMenu.addPopupItem(LanguageStrings.localizedStrings[31], true);
            GameMenu.addPopupItem(LanguageStrings.localizedStrings[14], true);
            GameMenu.addPopupItem(LanguageStrings.localizedStrings[26], true);
            // The hint strip shows string 0 for 100 frames with the pause menu.
            hintTimer = 100;
            hintText = 0;
            if(newPause)
                pauseTime = frameTime;
            // Restarting frameStamp here makes bonus timing skip the paused time.
            frameStamp = frameTime;
        }
    }

    /**
     * Hides the hint strip and drops keys pressed in the menu, so they do not act in play.
     */
    public static void resumeGame() {
        hintTimer = 0;
        clearKeys();
    }

    public static void clearKeys() {
        GameCanvas.keysHeld = 0;
        GameCanvas.keysPressed = 0;
    }

    /**
     * Returns whether any bit of keyMask was pressed since it was last consumed, and clears only
     * those bits from keysPressed; keysHeld is left alone. Mask 2560 accepts either fire or the
     * soft action key.
     */
    public static boolean consumeKey(int keyMask) {
        if((keysPressed & keyMask) != 0) {
            // Mask 15 clears the whole low nibble.
            if(keyMask == 15) {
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

    /**
     * Maps a key code to one mask bit and sets it in both keysHeld and keysPressed. Codes -6 and
     * -7 are the platform's left and right soft keys; other keys go through keyToAction.
     */
    public void keyPressed(int keyCode) {
        int keyMask = 0;
        if(keyCode == -7) {
            keyMask = 256;
        } else if(keyCode == -6) {
            // The left soft key acts as the grab and throw key during play and as select
            // elsewhere.
            if(gameMode == 3) {
                keyMask = 2048;
            } else {
                keyMask = 512;
            }
        } else if(keyCode == -8) {
            keyMask = 1024;
        } else if(keyCode == KEY_POUND) {
            keyMask = 4096;
        }
        if(keyMask == 0) {
            int gameAction = keyToAction(keyCode);
            if(gameAction != 0) {
                if(gameAction == FIRE) {
                    keyMask = 512;
                } else if(gameAction == UP) {
                    keyMask = 64;
                } else if(gameAction == DOWN) {
                    keyMask = 128;
                } else if(gameAction == LEFT) {
                    keyMask = 16;
                } else if(gameAction == RIGHT) {
                    keyMask = 32;
                }
            }
        }
        keysHeld |= keyMask;
        keysPressed |= keyMask;
    }

    /**
     * Each mask is the 16-bit complement of the bit keyPressed sets, for example 65279 = 0xFEFF
     * for 256. Releasing also clears the bit from keysPressed, so consumeKey sees a press only
     * while the key is still down.
     */
    public void keyReleased(int keyCode) {
        int keyMask = 0;
        if(keyCode == -7) {
            keyMask = 65279;
        } else if(keyCode == -6) {
            if(gameMode == 3) {
                keyMask = 63487;
            } else {
                keyMask = 65023;
            }
        } else if(keyCode == -8) {
            keyMask = 64511;
        } else if(keyCode == KEY_POUND) {
            keyMask = 61439;
        }
        if(keyMask == 0) {
            int gameAction = keyToAction(keyCode);
            if(gameAction == UP) {
                keyMask = 65471;
            } else if(gameAction == DOWN) {
                keyMask = 65407;
            } else if(gameAction == LEFT) {
                keyMask = 65519;
            } else if(gameAction == RIGHT) {
                keyMask = 65503;
            } else if(gameAction == FIRE) {
                keyMask = 65023;
            }
        }
        keysHeld &= keyMask;
        keysPressed &= keyMask;
    }

    /**
     * Key 5 counts as fire; other keys use the canvas's game action mapping.
     */
    public int keyToAction(int keyCode) {
        if(keyCode == KEY_NUM5) {
            return FIRE;
        } else {
            return getGameAction(keyCode);
        }
    }

    /**
     * Sine over a 512-step circle, built from the 128-entry quarter table at auxBuffer 3084, which
     * is read forwards or backwards and negated for each quarter. Callers treat results as
     * fractions of 1024, multiplying and shifting right by 10.
     */
    public static int sine(int angle) {
        if(angle < 128) {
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

    /**
     * Sine a quarter turn (128 steps) earlier; & 0x1ff wraps negative angles.
     */
    private static int cosine(int angle) {
        return sine(angle - 128 & 0x1ff);
    }

    /**
     * Restores the clip to the full 176x208 screen before HUD drawing.
     */
    public static void resetClip() {
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);
    }

    /**
     * Sleeps for what is left of sleepTime since tickStart, 10 ms when the frame already ran over,
     * and never more than sleepTime. A frame that took 20 ms of 67 sleeps 47 ms.
     */
    private static void throttleFrame(long sleepTime) {
        long delay = sleepTime - (System.currentTimeMillis() - tickStart);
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
        tickStart = System.currentTimeMillis();
    }

    /**
     * Draws frame index of a frame table in auxBuffer, from sprite sheet imageId, with its anchor
     * at screen (x, y), mirrored when flipped. For an actor slot it then redraws the map tiles in
     * front of the sprite; -1 skips that.
     */
    static void drawSprite(int tableOffset, int x, int y, int index, int imageId, boolean flipped, int actor) {
        Image image = GameMenu.imgs[imageId];//sprite sheets
        // Going by how the values are used, entries 0 and 1 are the sheet point placed at (x, y),
        // 2 and 3 the frame size, and 4 and 5 the frame's top-left in the sheet. The sheet is
        // drawn at (x - entry 0, y - entry 1) and clipped to the frame box.
        int dataOffset = tableOffset + index * 6;
        int sheetX = auxBuffer[dataOffset];
        int sheetY = auxBuffer[dataOffset + 1];
        int ww = auxBuffer[dataOffset + 2];
        int hh = auxBuffer[dataOffset + 3];
        int hotX = auxBuffer[dataOffset + 4];
        int hotY = auxBuffer[dataOffset + 5];
        if(flipped) {
            // The sheet is drawn mirrored, so the frame's
            // source x and the anchor are measured from the sheet's right edge.
            int flipX = image.getWidth() - (hotX + ww);
            int drawX = image.getWidth() - sheetX - flipX;
            int drawY = sheetY - hotY;
            int screenX = x - drawX;
            int screenY = y - drawY;
            // Sprites entirely off screen are skipped.
            if(screenX + ww >= 0 && screenX < 176 && screenY + hh >= 0 && screenY < 208) {
                clipToScreen(graphics, screenX, screenY, ww, hh);
                directGraphics.drawImage(image, screenX - flipX, screenY - hotY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                if(actor != -1) {
                    // State 21 actors are falling behind scenery, so first-layer tiles are drawn
                    // over them as well.
                    if(actorState[actor] == 21) {
                        drawMapTiles(screenX, screenY, ww, hh, actor, 0);
                    }
                    drawMapTiles(screenX, screenY, ww, hh, actor, layerStep);
                }
            }
        } else {
            int screenX = x - (sheetX - hotX);
            int screenY = y - (sheetY - hotY);
            if(screenX + ww >= 0 && screenX < 176 && screenY + hh >= 0 && screenY < 208) {
                clipToScreen(graphics, screenX, screenY, ww, hh);
                graphics.drawImage(image, screenX - hotX, screenY - hotY, Graphics.TOP | Graphics.LEFT);
                if(actor != -1) {
                    if(actorState[actor] == 21) {
                        drawMapTiles(screenX, screenY, ww, hh, actor, 0);
                    }
                    drawMapTiles(screenX, screenY, ww, hh, actor, layerStep);
                }
            }
        }
    }

    /**
     * Reads the map resource for the current world, or the bonus map, into tileMap and tileFlags.
     * The file holds the width, the rows per layer, one byte per cell for both layers, 256 tile
     * flag bytes and then the mirror bits. Errors are caught, and it returns true either way.
     */
    public static boolean loadLevel() {
        InputStream inputstream;
        if(bonusMode) {
            inputstream = Hulk.gameScreen.getClass().getResourceAsStream((new StringBuffer()).append("/sm_").append(bonusIndex + 1).append(".map").toString());
        } else {
            inputstream = Hulk.gameScreen.getClass().getResourceAsStream((new StringBuffer()).append("/level_").append(worldIndex + 1).append(".map").toString());
        }
        try {
            mapWidth = inputstream.read();
            layerStep = inputstream.read();
            // The map array is made once at its largest size and cleared before each load.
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
            // read may return fewer bytes than asked for, so it repeats until all 256 flags are
            // in.
            for(offset = 0; offset < tileFlags.length; offset += inputstream.read(tileFlags, offset, tileFlags.length - offset)) {
            }
            // one bit per tile marks a horizontally mirrored tile
            int mask[] = {
                128, 64, 32, 16, 8, 4, 2, 1
            };
            int bits = 0;
            for(int row = 0; row < 2 * layerStep; row++) {
                for(int col = 0; col < mapWidth; col++) {
                    // Each row starts a new byte, with eight columns per byte and the leftmost in
                    // the top bit; an 80-column row uses 10 bytes.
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

    /**
     * Returns true when the player may not move to (x, y) with the current moveX and moveY.
     * Besides the test, it changes the player's state for climbing, ledges, drops, form tiles,
     * hazards and shock floors, and may nudge the player sideways round a corner.
     */
    private static boolean isBlocked(int x, int y) {
        boolean hit = false;
        boolean bigActor = heldActor != -1 && kind[heldActor] == 7;
        int leftEdge, rightEdge;
        if(bigActor) {
            leftEdge = x - 8192;
            rightEdge = x + 8192;
        } else {
            leftEdge = x - (playerRadius << 8);
            rightEdge = x + (playerRadius << 8);
        }
        // Positions are fixed point with 4096 units per 16-pixel tile (256 per pixel), so >> 12
        // gives a tile index and playerRadius << 8 turns pixels into units. Kind 7 actors use a
        // fixed half-width of 8192, which is two tiles.
        int leftTile = leftEdge >> 12;
        int rightTile = rightEdge >> 12;
        int centerTileX = x >> 12;
        int centerTileY = y >> 12;
        if(leftTile < 0 || rightTile >= mapWidth || centerTileY < 0 || centerTileY >= layerStep) {
            return true;
        }

        byte leftFlags, rightFlags;
        // The sign of moveX picks the tested edge: negative tests only the left edge,
        // positive only the right, zero tests both.
        if(moveX < 0) {
            rightFlags = leftFlags = tileFlags[tileMap[centerTileY][leftTile] & 255];
        } else if(moveX > 0) {
            rightFlags = leftFlags = tileFlags[tileMap[centerTileY][rightTile] & 255];
        } else {
            leftFlags = tileFlags[tileMap[centerTileY][leftTile] & 255];
            rightFlags = tileFlags[tileMap[centerTileY][rightTile] & 255];
        }

        if(moveY != 0) {
            // While moveY is non-zero, the tiles strictly between the two edges are also scanned,
            // from right to left.
            int n = rightTile - leftTile;
            while(n > 1 && !hit) {
                n--;
                byte between = tileFlags[tileMap[centerTileY][leftTile + n] & 255];
                // A tile between the edges blocks only when it is solid and on the player's level;
                // a shock floor there is handled instead.
                if((between & 1) != 0 && (((between & 2) != 0) == upperLevel)) {
                    if(checkShockFloor(leftTile, rightTile, centerTileY)) {
                        return false;
                    }
                    hit = true;
                }
            }
        }

        if(!hit) {
            // On a wall only state 9 moves. Leaving the climbable tiles ends climbing on that
            // tile's level, and the true return stops handleInput from moving again after playerY
            // was changed here.
            if(climbing) {
                if(playerState == 9) {
                    if((leftFlags & 16) == 0) {
                        upperLevel = (leftFlags & 2) != 0;
                        playerY += moveY;
                        setState(6, playerFacing);
                        climbing = false;
                        return true;
                    }
                    // Climbing up with no climbable tile two rows higher starts the climb-over
                    // state 11, at the bottom of the next row up.
                    if(moveY < 0 && (tileFlags[tileMap[centerTileY - 2][centerTileX] & 255] & 16) == 0) {
                        playerY = centerTileY + 1 << 12;
                        setState(11, 0);
                        GameMenu.playSound(2);
                        shadowShown = false;
                        moveY = 0;
                    }
                }
                return false;
            }

            if((leftFlags & 16) == 0 && (rightFlags & 16) == 0) {
                // Stepping from the upper level onto lower tiles: the human form is simply
                // blocked.
                if(upperLevel && (leftFlags & 2) == 0 && (rightFlags & 2) == 0) {
                    if(!strongForm) {
                        return true;
                    }
                    // Moving sideways, the strong form looks for two upper-level tiles three tiles
                    // to the left or two to the right, and jumps there with fallSpeed -1408.
                    // Inside an arena it shows script 81 instead.
                    if(moveX != 0) {
                        // look ahead for a ledge to climb onto
                        int edgeTile;
                        if(moveX < 0) {
                            edgeTile = leftTile - 3;
                        } else {
                            edgeTile = rightTile + 2;
                        }
                        if(edgeTile >= 0 && edgeTile < mapWidth - 1
                                && (tileFlags[tileMap[centerTileY][edgeTile] & 255] & 2) != 0
                                && (tileFlags[tileMap[centerTileY][edgeTile + 1] & 255] & 2) != 0) {
                            if(arenaActive) {
                                triggerScript(81);
                                return true;
                            }
                            setState(8, playerFacing);
                            GameMenu.playSound(2);
                            fallSpeed = -1408;
                            return false;
                        }
                        return true;
                    }
                    // Moving down with no solid tile two rows below on either edge drops the
                    // player to the lower level with a short hop.
                    if(moveY > 0) {
                        int belowRow = centerTileY + 2;
                        if(belowRow < layerStep) {
                            byte belowLeft = tileFlags[tileMap[belowRow][leftTile] & 255];
                            byte belowRight = tileFlags[tileMap[belowRow][rightTile] & 255];
                            if((belowLeft & 1) == 0 && (belowRight & 1) == 0) {
                                GameMenu.playSound(2);
                                setState(8, 4);
                                fallSpeed = -1024;
                                upperLevel = ((belowLeft | belowRight) & 2) != 0;
                                return false;
                            }
                        }
                    }
                    return true;
                }
            } else {
                // A climbable tile at an edge blocks inside an arena or while carrying. The strong
                // form inside an arena is told so with script 81.
                if(arenaActive && strongForm) {
                    triggerScript(81);
                    return true;
                }
                if(arenaActive || heldActor != -1) {
                    return true;
                }
                hit = true;
                // Both edges are climbable. Sideways movement is blocked, and the human form gets
                // script 78. The strong form starts climbing: upwards into state 9, or straight to
                // climbing over when the wall is one tile high, and downwards through state 18
                // from the top of the tile.
                if((leftFlags & 16) != 0 && (rightFlags & 16) != 0) {
                    if(moveX != 0) {
                        return true;
                    }
                    if(!strongForm) {
                        triggerScript(78);
                        return true;
                    }
                    climbing = true;
                    if(moveY < 0) {
                        shadowShown = false;
                        if((tileFlags[tileMap[centerTileY - 2][centerTileX] & 255] & 16) == 0) {
                            moveY = 0;
                            playerY = centerTileY + 1 << 12;
                            setState(11, 0);
                            GameMenu.playSound(2);
                        } else {
                            setState(9, 0);
                        }
                    } else {
                        moveY = 0;
                        playerY = centerTileY << 12;
                        setState(18, 4);
                        shadowShown = false;
                        GameMenu.playSound(2);
                    }
                    return false;
                }
            }
        }

        // Only in state 7 without strongForm: a tile with flag 32 under the player toggles its form
        // and stops all motion.
        if(!strongForm && playerState == 7 && (tileFlags[tileMap[playerY >> 12][playerX >> 12] & 255] & 32) != 0) {
            toggleForm();
            moveX = 0;
            moveY = 0;
            return false;
        }

        if(!hit) {
            // The move is free only when both edges lack flag 1 and have flag 2 set exactly when
            // upperLevel is true.
            if(((leftFlags & 1) == 0) && (((leftFlags & 2) == 0) != upperLevel)) {
                hit = ((rightFlags & 1) != 0) || (((rightFlags & 2) == 0) == upperLevel);
            } else {
                hit = true;
            }
        }

        // A blocked move checks the tile under the current position for hazards; a free move
        // checks the tile at the target.
        int tx, ty;
        if(hit) {
            ty = playerY >> 12;
            tx = playerX >> 12;
        } else {
            tx = centerTileX;
            ty = centerTileY;
        }

        byte midFlags = tileFlags[tileMap[ty][tx] & 255];
        if(playerState != 12 && (midFlags & 64) != 0) {
            // hazardFacing keeps the facing value from the first frame on a flag-64 tile. It is reset
            // to -1 only by an unblocked move onto a tile without flag 64.
            if(hazardFacing == -1) {
                hazardFacing = playerFacing;
            }
            int tile = tileMap[ty][tx] & 255;
            // Tiles 150 to 153 are among the ids updateTiles cycles for animated tiles. They throw
            // the player back in state 19 in the direction kept in hazardFacing, with 1024 damage.
            if(tile >= 150 && tile < 154) {
                setState(19, hazardFacing);
                if(strongForm) {
                    GameMenu.playSound(2);
                } else {
                    GameMenu.playSound(7);
                }
                fallSpeed = -832;
                actorFrame[0] = 39;
                damagePlayer(1024);
                return true;
            }
        }

        // When blocked while moving vertically, and not carrying a kind 7 actor, the player slides
        // 512 units (2 pixels) towards a side whose edge tile is free and on the same level. x is
        // first snapped to a multiple of 512, so 0x5A34 becomes 0x5A00 - 512 = 0x5800.
        if(hit && !bigActor) {
            if(checkShockFloor(leftTile, rightTile, centerTileY)) {
                return false;
            }
            byte footFlags = tileFlags[tileMap[centerTileY][playerX >> 12] & 255];
            if(moveY != 0) {
                // slide sideways around a corner when moving vertically
                int nudge = 0;
                if(strongForm && ((footFlags & 16) != 0)) {
                    if((leftFlags & 16) != 0) {
                        nudge = -512;
                    } else {
                        nudge = 0x200;
                    }
                } else if(((leftFlags & 17) == 0) && (((leftFlags & 2) != 0) == upperLevel)) {
                    if(!strongForm) {
                        nudge = -512;
                    } else if(rightTile - leftTile > 1) {
                        if(((footFlags & 1) == 0) && (((footFlags & 2) != 0) == upperLevel)) {
                            nudge = -512;
                        }
                    } else {
                        nudge = -512;
                    }
                } else if(((rightFlags & 17) == 0) && (((rightFlags & 2) != 0) == upperLevel)) {
                    if(!strongForm) {
                        nudge = 0x200;
                    } else if(rightTile - leftTile > 1) {
                        if(((footFlags & 1) == 0) && (((footFlags & 2) != 0) == upperLevel)) {
                            nudge = 0x200;
                        }
                    } else {
                        nudge = 0x200;
                    }
                }
                if(nudge != 0) {
                    int newX = (playerX & 0xfffe00) + nudge;
                    int checkX;
                    if(nudge < 0) {
                        checkX = newX - (playerRadius << 8);
                    } else {
                        checkX = newX + (playerRadius << 8);
                    }
                    byte targetFlags = tileFlags[tileMap[playerY >> 12][checkX >> 12] & 255];
                    if((targetFlags & 1) != 0 || (((targetFlags & 2) != 0) != upperLevel)) {
                        return true;
                    }
                    playerX = newX;
                    // If up or down is still held, the press is queued again and state 13 keeps
                    // the walk going, so the player rounds the corner without letting go.
                    if(isKeyHeld(192)) {
                        if(moveY > 0) {
                            keysPressed |= 128;
                        } else {
                            keysPressed |= 64;
                        }
                        setState(13, playerFacing);
                    }
                }
            }
        } else if((midFlags & 64) == 0) {
            hazardFacing = -1;
        }
        return hit;
    }

    /**
     * In worlds 0 and 4, reports a shock when the row has flag 128 in both layers under the player
     * and at the moving edge, or at both edges when not moving sideways. It then damages the
     * player and throws them back with shock frame 42, returning true so the caller treats the
     * move as handled.
     */
    private static boolean checkShockFloor(int leftTile, int rightTile, int centerTileY) {
        if(worldIndex == 0 || worldIndex == 4) {
            if(moveX > 0) {
                leftTile = rightTile;
            } else if(moveX < 0) {
                rightTile = leftTile;
            }
            if(((tileFlags[tileMap[centerTileY][playerX >> 12] & 255] | tileFlags[tileMap[centerTileY][leftTile] & 255] | tileFlags[tileMap[centerTileY][rightTile] & 255]) & 128) != 0 && ((tileFlags[tileMap[centerTileY + layerStep][playerX >> 12] & 255] | tileFlags[tileMap[centerTileY + layerStep][leftTile] & 255] | tileFlags[tileMap[centerTileY + layerStep][rightTile] & 255]) & 128) != 0) {
                damagePlayer(512);
                moveX = 0;
                moveY = 0;
                setState(19, playerFacing);
                fallSpeed = -832;
                actorFrame[0] = 42;
                GameMenu.playSound(8);
                return true;
            }
        }
        return false;
    }

    /**
     * Switches the player to state and facing. setState ignores every change while the player is
     * in the dying state 2, and with no energy it accepts only states 2 and 4. Other states
     * restart the animation and run updateState at once, so the first frame is set now.
     */
    private static void setState(int state, int facing) {
        if(playerState == 2) {
            return;
        }
        if(energy <= 0 && state != 2 && state != 4) {
            return;
        }
        playerFacing = facing;
        // States 7 and 13 switch playerState without restarting the animation timer or calling
        // updateState.
        if(state == 7 || state == 13) {
            playerState = state;
            return;
        }
        // Entering state 6 or 2 stops all motion and sets shadowShown.
        if(state == 6 || state == 2) {
            moveX = 0;
            moveY = 0;
            playerHeight = 0;
            shadowShown = true;
        }
        stateStartTime = frameTime;
        animFrame = -1;
        playerState = state;
        updateState();
    }

    // Redraws the map tiles of one layer that cover the given screen area in front of an actor
    private static void drawMapTiles(int x, int y, int w, int h, int actor, int layer) {
        Image image = GameMenu.imgs[6];
        // Nothing is drawn for an area fully off screen; otherwise the area is first cut down to
        // the screen.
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

        // The first row and column may start part way into a tile. Example: cameraY 100 and y 5
        // give world row 6, fineY 9 and a first strip 7 pixels high.
        int worldY = cameraY + y;
        int row = worldY >> 4;
        int actorRow = posY[actor] >> 12;
        int fineY = worldY & 0xf;
        int rowHeight = 16 - fineY;
        int startX = cameraX + x;
        int startW = w;
        do {
            int col = startX >> 4;
            int fineX = startX & 0xf;
            int colWidth = 16 - fineX;
            do {
                int tile = tileMap[row + layer][col];
                if(tile != 0) {
                    byte flags = tileFlags[tile & 255];
                    // In state 21 the tile flags are replaced: tiles without flag 128 on rows
                    // after actorParam are always drawn (4), all others never (8).
                    if(actorState[actor] == 21) {
                        if((flags & 128) == 0 && actorParam[actor] < row) {
                            flags = 4;
                        } else {
                            flags = 8;
                        }
                    }
                    // A tile is drawn over the sprite unless flag 8 forbids it. Flag 4 forces it;
                    // otherwise only tiles on the actor's row or below it, which stand in front of
                    // the actor, are drawn.
                    if((flags & 8) == 0 && ((flags & 4) != 0 || row >= actorRow)) {
                        tile--;
                        if((tile & 256) != 0) {
                            // srcx and fineY offset into the tile, so a partial first column or
                            // row shows the matching part of the tile.
                            int srcx = fineX + (240 - ((tile & 0xf) << 4));
                            graphics.setClip(x, y, colWidth, rowHeight);
                            graphics.clipRect(x, y, colWidth, rowHeight);
                            directGraphics.drawImage(image, x - srcx, y - fineY - (tile & 0xf0), Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                        } else {
                            int srcx = fineX + ((tile & 0xf) << 4);
                            graphics.setClip(x, y, colWidth, rowHeight);
                            graphics.drawImage(image, x - srcx, y - fineY - (tile & 0xf0), Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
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
            // Each new row starts again at the left of the area with the full width.
            x = startX - cameraX;
            w = startW;
            fineY = 0;
            row++;
            y += rowHeight;
            h -= rowHeight;
            if(h > 16) {
                rowHeight = 16;
            } else {
                rowHeight = h;
            }
        } while(row < layerStep && h > 0);
    }

    /**
     * Bonus mode always starts with fixed energy at checkpoint 0 of the first sub-stage. Otherwise
     * energy and checkpoint come from GameMenu. The eventFlags array must already exist.
     */
    public static void initStage() {
        if (bonusMode) {
            energy = 44032;
            checkpoint = 0;
            subStage = 0;
        } else {
            // savedEnergy holds energy >> 9, so it is shifted back; 86 gives 44032, the full bar.
            energy = GameMenu.savedEnergy << 9;
            checkpoint = GameMenu.savedCheckpoint;
        }
        
        // Reset various state flags and counters.
        for (int i = 0; i < waypointTaken.length; i++) {
            waypointTaken[i] = false;
        }

        // Full energy if starting a new game.
        if (checkpoint == 0) {
            energy = 44032;
        }
        
        shownEnergy = energy;
        score = 0;
        
        if (bonusMode) {
            // Bonus mode reads its helicopter targets from a different table.
            helicopterTable = 4458;
        } else {
            helicopterTable = 4426;
        }
        
        for (int i = 0; i < eventFlags.length; i++) {
            eventFlags[i] = false;
        }
        
        climbing = false;
        
        // Load the current stage and its actors.
        loadWorld();
        
        // Event bases for this world. eventOffsets starts empty and is filled per arena by
        // indexEvent.
        eventTableBase = eventRowOffsets[worldIndex];
        eventOffsets = new int[eventCounts[worldIndex]];
        
        // Initialize the off-screen backbuffer for double buffering.
        if (mapBuffer == null) {
            // The buffer is made once and reused for every stage.
            mapBuffer = Image.createImage(192, 224);
        }
        mapGraphics = mapBuffer.getGraphics();
        mapDirectGraphics = DirectUtils.getDirectGraphics(mapGraphics);
        
        gameMode = 3;
        playerHeight = 0;
        fallSpeed = 0;
        
        // loadWorld has set cameraX and cameraY, so the buffer can now be painted for the starting
        // view.
        initCamera();
    }
    
    /**
     * Builds the current sub-stage. It resets player and stage state, sets up the actor pool with
     * the player in slot 0, applies any checkpoint record, places actors from their placement
     * rows, and puts the player and camera at the start.
     */
    private static void loadWorld() {
        int beamIndex = 0;
        byte firstAntennaFrame = 0;
        entryCount = 0;
        robotsActive = !bonusMode;
        endingTimer = 0;
        bannerText = -1;
        electricTiles = -1;
        levelComplete = false;
        scriptPanning = false;
        cameraDelay = 0;
        shakeTimer = 0;
        hazardFacing = -1;
        hintTimer = 0;
        dialogBox = 0;
        dialogSlide = 0;
        cameraStep = 0;
        arenaActive = false;
        blockTimer = 0;
        pendingSparks = -1;
        strongForm = false;
        playerRadius = 7;
        bossKills = 0;
        sparkSlot = -1;
        leverStep = 1;
        collectAnimatedTiles();
        loadStageBounds();
        // playerState is set directly first because setState ignores calls while the player is in
        // the dying state 2.
        playerState = 6;
        setState(6, 4);
        clearKeys();
        ammo = 0;
        blockHits = 0;
        activeSoldiers = 0;
        activeTanks = 0;
        foesLeft = 0;
        nearbyCount = 0;
        heldActor = -1;
        queuedScript = -1;
        // All slots are released, so the next allocSlot returns slot 0, which becomes the player.
        resetSlots();
        // For each actor kind, how many placements to skip because a checkpoint has already used
        // them up.
        int[] counts = new int[12];
        for (int i = 0; i < 12; i++) {
            counts[i] = 0;
        }
        // Set up actor pool.
        arenaOffset = arenaRowOffsets[worldIndex][subStage];  
        arenaEnd = arenaOffset + (arenaCounts[worldIndex][subStage] * 12);
        triggerBase = triggerRowOffsets[worldIndex][subStage];
        // One flag per trigger record, all on at first. Checkpoint data may switch some off
        // through restoreTriggers.
        triggerActive = new boolean[triggerCounts[worldIndex][subStage]];
        for (int i = 0; i < triggerActive.length; i++) {
            triggerActive[i] = true;
        }
        // Checkpoint record layout: arenas already passed, start tile x and y, facing, then (id,
        // value) pairs ended by -1.
        if (checkpoint > 0) {
            // From checkpoint 2 of world 3, the next helicopter table is used and script 84 counts
            // as seen.
            if (worldIndex == 3 && checkpoint > 1) {
                helicopterTable += 16;
                eventFlags[84] = true;
            }
            if (savedStrongForm) {
                strongForm = true;
                playerRadius = 12;
            }
            // Skip to the -1 terminated record of the current checkpoint.
            int recordsToSkip = checkpoint - 1;
            int pos = checkpointTableOffsets[worldIndex][subStage];
            while (recordsToSkip > 0) {
                while (levelData[pos] != -1) {
                    pos++;
                }
                pos++;
                recordsToSkip--;
            }
            // Arenas already finished at this checkpoint are skipped.
            arenaOffset += (levelData[pos] * 12);
            
            playerX = levelData[pos + 1];
            playerY = levelData[pos + 2];
            setState(6, levelData[pos + 3]);
            pos += 4;
            while (levelData[pos] != -1) {
                int id = levelData[pos];
                int value = levelData[pos + 1];
                pos += 2;
                // Ids below 12 set how many placements of that actor kind to skip below. Kinds 10
                // and 11 also set where beamSlots filling starts, and kind 9 sets the first
                // layer frame. Ids of 12 and up are handed to restoreTriggers.
                if (id < 12) {
                    counts[id] = value;
                    if (id == 11 || id == 10) {
                        beamIndex = value;
                    } else if (id == 9) {
                        firstAntennaFrame = bossKills = (byte) value;
                    } else {
                        continue;
                    }
                } else {
                    restoreTriggers(value);
                }
            }
        } else {
            playerX = startPositions[worldIndex][subStage][0];
            playerY = startPositions[worldIndex][subStage][1];
        }
        // Slot 0, the player.
        int cur = allocSlot();
        kind[cur] = 70;
        int rowPos = actorRowOffsets[worldIndex][subStage];
        int rowEnd = actorRowLengths[worldIndex][subStage] + rowPos;
        turretsLeft = 0;
        int actorKind = 0;
        // A placement row is a run of groups laid out as kind, (x, y) tile pairs, -1. rowPos skips
        // the kind and the pairs a checkpoint already used up, and the loop's own rowPos++ steps
        // over each -1.
        for (; rowPos < rowEnd; rowPos++) {
            actorKind = levelData[rowPos];
            rowPos += counts[actorKind] * 2 + 1;
            while (levelData[rowPos] != -1) {
                int j = allocSlot();
                int temp = levelData[rowPos];
                // The signed tile column and row are kept so a kind 5 actor can return to this
                // spot later.
                actorParam[j] = (short) (byte) temp;
                rowPos++;
                if (temp < 0) {
                    posX[j] = -temp << 12;
                } else {
                    posX[j] = (temp << 12) + 2048;
                }
                actorParam2[j] = (short) (byte) levelData[rowPos];
                // y sits 3840 units (15 pixels) into the tile, so row 3 gives 12288 + 3840 =
                // 16128.
                posY[j] = (levelData[rowPos] << 12) + 3840;
                rowPos++;
                kind[j] = (byte) actorKind;
                switch (actorKind) {
                    case 4:
                        // Pickups: velX is a random bob phase and velY the base frame drawn under
                        // the item.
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
                        actorParam[j] = 0;
                        actorFrame[j] = 0;
                        actorDirection[j] = 0;
                        turretsLeft++;
                        break;
                    case 7:
                        // The parity of the data position picks frame 0 or 1, and actorParam 4 is
                        // the number of hits it takes.
                        actorFrame[j] = (byte) ((rowPos & 2) >> 1);
                        posY[j] -= 1536;
                        actorParam[j] = 4;
                        break;
                    case 8:
                        actorFrame[j] = 0;
                        break;
                    case 10:
                        // beamSlots holds 5 ids, so the kind 10 and 11 placements together,
                        // counting the checkpoint start, must stay below 5.
                        beamSlots[beamIndex] = (byte) j;
                        beamIndex++;
                        posY[j] -= 2048;
                        break;
                    case 9:
                        posY[j] += 2048;
                        actorParam[j] = 3;
                        // Frames run from 0 to 4 and then restart from the checkpoint's first
                        // frame.
                        actorFrame[j] = bossKills;
                        if (bossKills < 4) {
                            bossKills++;
                        } else {
                            bossKills = firstAntennaFrame;
                        }
                        break;
                    case 11:
                        beamSlots[beamIndex] = (byte) j;
                        beamIndex++;
                        // Data position parity decides mirroring, and actorParam 1 keeps the
                        // segments looping.
                        if ((rowPos & 1) == 0) {
                            flags[j] = (byte) (flags[j] | 1);
                        }
                        actorParam[j] = 1;
                        break;
                    default:
                        // Kinds 1 to 3 are pickups drawn with frame kind - 1.
                        actorFrame[j] = (byte) (actorKind - 1);
                        velX[j] = (short) nextRandom();
                        velY[j] = 4;
                        break;
                }
            }
        }
        int addHalfTile = playerX >= 0 ? 1 : 0;
        if (addHalfTile == 0) {
            playerX = -playerX;
        }
        // Bit 2 of the tile's layer flags sets the starting level. This lookup needs tile
        // coordinates, so it must come before the shift.
        int tile = tileFlags[tileMap[playerY][playerX] & 255] & 255;
        if ((tile & 2) != 0) {
            upperLevel = true;
        } else {
            upperLevel = false;
        }
        playerX = (playerX << 12);
        playerY = (playerY << 12);    
        if (addHalfTile != 0) {
            playerX += 2048;
        }
        playerY += 2048;
        // The camera starts centred on the player, then the whole actor list is sorted by y.
        clampCamera();
        sortActorList(2000);
    }
    
    /**
     * Centres the view on the player, 88 and 104 pixels being half the 176x208 screen, and keeps
     * it inside the area bounds. A player at pixel x 300 gives cameraX 212 unless maxX is below
     * 388.
     */
    private static void clampCamera() {
        cameraX = (playerX >> 8) - 88;        
        if (cameraX < minX) {
            cameraX = minX;
        } else if (cameraX > maxX - 176) {
            cameraX = maxX - 176;
        }        
        cameraY = (playerY >> 8) - 104;      
        if (cameraY < minY) {
            cameraY = minY;
        } else if (cameraY > maxY - 208) {
            cameraY = maxY - 208;
        }
    }   

    /**
     * Sets the clip to the part of the rectangle that lies on the 176x208 screen and returns true.
     * It returns false only for rectangles that start right of or below the screen.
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
    

    /**
     * Returns to the game mode held in GameMenu.prevGameMode.
     */
    public static void continueGame() {
        gameMode = GameMenu.prevGameMode;
    }   
    
    /**
     * Arena records are taken in order: only the next unused one is tested, and entering it moves
     * on to the following record. In bonus mode nothing new is entered while an arena runs.
     */
    private static void checkArenaEntry() {
        if (bonusMode && arenaActive) {
            return;
        }
        if (arenaOffset < arenaEnd) {
            // Record ints 0 to 3 give the entry area as tile x, y, width and height.
            if (levelData[arenaOffset + 0] <= (playerX >> 12)
                    && levelData[arenaOffset + 1] <= (playerY >> 12)
                    && (playerX >> 12) - levelData[arenaOffset + 0] < levelData[arenaOffset + 2]
                    && (playerY >> 12) - levelData[arenaOffset + 1] < levelData[arenaOffset + 3]) {
                enterArena(arenaOffset);
                arenaOffset += 12;
            }
        }
    }
    
    /**
     * Switches form when the hands are empty and energy remains. The strong form starts the
     * change-back state 4. The human form becomes strong at once and plays the change as state 3
     * inside an arena or state 16 elsewhere.
     */
    private static void toggleForm() {
        if (heldActor == -1 && energy > 0) {
            if (strongForm) {
                setState(4, 4);
            } else {
                strongForm = true;
                if (arenaActive) {
                    setState(3, 4);
                } else {
                    setState(16, 4);
                }
            }
            moveX = 0;
            moveY = 0;
        }
    }
    
    /**
     * Tests every active trigger record against the player's tile and acts on the type in
     * levelData[base + 10]. Cases that end in break pan the camera to the record through
     * centerCamera, and updateCamera copies the record's tile block when the pan arrives.
     */
    private static void runTriggers() {
        if (playerHeight != 0) {
            return;
        }
        for (int idx = 0; idx < triggerCounts[worldIndex][subStage]; idx++) {
            if (triggerActive[idx]) {
                // Trigger records are 12 ints: area at +0..+3, type at +10, argument at +11.
                int base = triggerBase + (idx * 12);
                if (levelData[base + 0] <= (playerX >> 12) && levelData[base + 1] <= (playerY >> 12)
                        && (playerX >> 12) - levelData[base + 0] < levelData[base + 2]
                        && (playerY >> 12) - levelData[base + 1] < levelData[base + 3]) {
                    int type = levelData[base + 10];
                    switch (type) {
                        // Type 0 is a switch: the action key starts state 1. The strong form is
                        // refused with script 77. A record with argument 0 costs one ammo, and is
                        // refused with script 80 when there is none.
                        case 0:
                            if (consumeKey(2560)) {
                                if (strongForm) {
                                    triggerScript(77);
                                } else if (ammo <= 0 && levelData[base + 11] == 0) {
                                    triggerScript(80);
                                } else {
                                    triggerActive[idx] = false;
                                    moveX = 0;
                                    moveY = 0;
                                    activeEvent = base;
                                    setState(1, 0);
                                    if (levelData[base + 11] == 0) {
                                        ammo--;
                                    }
                                }
                            }
                            continue;
                        // Type 1 is a breakable, hit on tick 4 of a punch.
                        case 1:
                            if (playerState == 10 && animFrame == 4) {
                                spawnEffect(playerX, playerY - 5120, 0);
                                hitBreakable(base, idx, false);
                            }
                            continue;
                        // Type 2: facing the direction in the argument drops a kind 77 bomb from
                        // 61440 above the given tile, or above the player where the record holds
                        // -1.
                        case 2:
                            if (playerFacing == levelData[base + 11]) {
                                triggerActive[idx] = false;
                                int i = allocSlot();
                                kind[i] = 'M';
                                actorParam[i] = 0;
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
                                posZ[i] = -61440;
                            }
                            continue;
                        // Type 5 is a bomb spot, hit on tick 4 of a punch.
                        case 5:
                            if (playerState == 10 && animFrame == 4) {
                                spawnEffect(playerX, playerY - 5120, 0);
                                hitBombSpot(base, idx, false, (short) playerFacing);
                            }
                            continue;
                        // Type 10 queues script 19 for after the pan, then acts like type 6.
                        case 10:
                            queuedScript = 19;
                        case 6:
                            {
                                // Types 6 and 10 need the strong form. They set tile 220 one to
                                // the right and fall into types 7 and 11, which set tile 220 at
                                // the record's tile, repaint both and pan the camera.
                                if (!strongForm) {
                                    triggerScript(20);
                                    // Without strongForm the record stays active and can fire again.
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
                        // Type 8 leads to the next sub-stage. triggerScript returns true once the
                        // script has already run, so the first visit shows the script, and a later
                        // frame with the dialog closed loads the next part with checkpoint 0.
                        case 8:
                            {
                                boolean ok = false;
                                if (subStage == 0) {
                                    if (strongForm) {
                                        ok = triggerScript(23);
                                    } else {
                                        ok = triggerScript(22);
                                    }
                                } else if (subStage == 1) {
                                    if (strongForm) {
                                        ok = triggerScript(32);
                                    } else {
                                        ok = triggerScript(31);
                                    }
                                } else if (subStage == 2) {
                                    ok = triggerScript(44);
                                }
                                // loadWorld rebuilds the triggerActive array, so the loop must stop here
                                // rather than keep indexing with the old bounds.
                                if (ok && dialogBox == 0) {
                                    subStage++;
                                    checkpoint = 0;
                                    loadWorld();
                                    saveCheckpoint();
                                    initCamera();
                                    return;
                                }
                            }
                            continue;
                        // Type 9: the action key marks scripts 34 and 35 as seen and pans the
                        // camera.
                        case 9:
                            if (consumeKey(2560)) {
                                eventFlags[34] = true;
                                eventFlags[35] = true;
                                activeEvent = base;
                                centerCamera(0, 0, activeEvent);
                                triggerActive[idx] = false;
                                setState(6, playerFacing);
                            }
                            continue;
                        // Types 12, 13 and 20 move the player to another area. The strong form is
                        // turned back with scripts 58, 59 or 55, and type 13 with no ammo shows
                        // script 54. Types 13 and 20 need the action key and spend all ammo.
                        case 12:
                        case 13:
                        case 20:
                            if (strongForm) {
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
                                if (!consumeKey(2560) || ammo < 1) {
                                    continue;
                                }
                                ammo = 0;
                            }
                            setState(6, playerFacing);
                            // Record ints 8 and 9 are the destination tile, and ints 4 to 7 the
                            // new area's bounds in tiles.
                            playerX = (levelData[base + 8] << 12) + 2048;
                            playerY = (levelData[base + 9] << 12) + 2048;
                            minX = levelData[base + 4] << 4;
                            minY = levelData[base + 5] << 4;
                            maxX = minX + (levelData[base + 6] << 4);
                            maxY = minY + (levelData[base + 7] << 4);
                            clampCamera();
                            initCamera();
                            upperLevel = (tileFlags[tileMap[levelData[base + 9]][levelData[base + 8]] & 255] & 2) != 0;
                            // Any kind 7 actor on the arrival spot is pushed away from the player.
                            pushCarsOffPlayer();
                            continue;
                        // Types 14 and 18 only pan the camera.
                        case 14:
                        case 18:
                            break;
                        case 15:
                        case 16:
                        case 17:
                        case 19:
                            // Types 15 to 17 and 19 start the script named in the argument once
                            // the dialog is closed; type 19 in the strong form starts the next id
                            // instead.
                            if (dialogBox == 0) {
                                // Type 15 runs only without strongForm, type 16 only with it, and
                                // types 17 and 19 always run.
                                if ((!strongForm || type != 15) && (strongForm || type != 16)) {
                                    setState(6, playerFacing);
                                    triggerActive[idx] = false;
                                    if (type == 19 && strongForm) {
                                        triggerScript(levelData[base + 11] + 1);
                                    } else {
                                        triggerScript(levelData[base + 11]);
                                    }
                                }
                                // Arguments 76 and 15 finish the stage even when the form test
                                // skipped the script.
                                if (levelData[base + 11] == 76
                                        || levelData[base + 11] == 15) {
                                    levelComplete = true;
                                }
                            }
                            continue;
                        // Type 21 copies its tile block at once, without a pan.
                        case 21:
                            triggerActive[idx] = false;
                            copyTileBlock(base, true);
                            continue;
                        // Type 22 saves a checkpoint when its number is higher than the current
                        // one.
                        case 22:
                            if (checkpoint < levelData[base + 11]) {
                                checkpoint = levelData[base + 11];
                                triggerActive[idx] = false;
                                saveCheckpoint();
                            }
                            continue;
                        default:
                            continue;
                    }
                    activeEvent = base;
                    centerCamera(0, 0, activeEvent);
                    triggerActive[idx] = false;
                    setState(6, playerFacing);
                }
            }
        }
    }
    
    /**
     * Returns the scriptTable index of the first command of the entry with this id, or -1 when the
     * id has no entry. Entries are not in id order, so it skips entry by entry up to the final -1.
     */
    private static int findEntry(int value) {
        int pos = 0;
        while (scriptTable[pos] != value) {
            if (scriptTable[pos] == -1) {
                return -1;
            }
            while (scriptTable[pos++] != -1) {}
        }
        return pos + 1;
    }

    
    /**
     * Copies the tile block described by a record: source tile x, y, width and height at ints 4 to
     * 7, destination x and y at 8 and 9, in both layers. A negative source x means there is no
     * block. Candidates in the destination are dropped and arena occupancy is refreshed. Without
     * redraw only tileMap changes, for set-up before the buffer is painted.
     */
    private static void copyTileBlock(int entry, boolean redraw) {
        if (levelData[entry + 4] >= 0) {
            int x1 = levelData[entry + 4];
            int y1 = levelData[entry + 5];
            int w = levelData[entry + 6];
            int h = levelData[entry + 7];
            int i = levelData[entry + 8];
            int j = levelData[entry + 9];
            removeCandidatesIn(i, j, w, h);
            if (redraw) {
                drawTileBlock(x1, y1, i, j, w, h);
            } else {
                for (int m = 0; m < h; m++) {
                    for (int n = 0; n < w; n++) {
                        tileMap[j + m][i + n] = tileMap[y1 + m][x1 + n];
                        tileMap[j + m + layerStep][i + n] = tileMap[y1 + m + layerStep][x1 + n];
                    }
                }
            }
            updateOccupancy();
        }
    }   
    
    /**
     * Copies a block of tiles in both layers from (srcX, srcY) to (destX, destY) and paints the
     * destination into the map buffer; srcX -1 only repaints. Only cells in or just beside the
     * view are painted, because the rest are painted when the view scrolls to them.
     */
    private static void drawTileBlock(int srcX, int srcY, int destX, int destY, int blockW, int blockH) {
        if (srcX != -1) {
            for (int m = 0; m < blockH; ++m) {
                for (int n = 0; n < blockW; ++n) {
                    tileMap[destY + m][destX + n] = tileMap[srcY + m][srcX + n];
                    tileMap[destY + m + layerStep][destX + n] = tileMap[srcY + m + layerStep][srcX + n];
                }
            }
        }
        Image img = GameMenu.imgs[6];
        for (int layer = 0; layer <= layerStep; layer += layerStep) {
            int screenY = (destY << 4) - cameraY;
            int bufferY = (destY << 4) % 224;
            for (int m = 0; m < blockH && screenY < 224; ++m) {
                if (screenY > -16) {
                    int screenX = (destX << 4) - cameraX;
                    int bufferX = (destX << 4) % 192;
                    for (int n = 0; n < blockW && screenX < 192; ++n) {
                        if (screenX > -16) {
                            int tid = tileMap[m + destY + layer][n + destX];
                            if (tid != 0) {
                                tid--;
                                int imgY = tid & 240;
                                if ((tid & 256) != 0) {
                                    int imgX = 240 - ((tid & 15) << 4);
                                    mapGraphics.setClip(bufferX, bufferY, 16, 16);
                                    mapGraphics.clipRect(bufferX, bufferY, 16, 16);
                                    mapDirectGraphics.drawImage(img, bufferX - imgX, bufferY - imgY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                                } else {
                                    int imgX = (tid & 15) << 4;
                                    mapGraphics.setClip(bufferX, bufferY, 16, 16);
                                    mapGraphics.drawImage(img, bufferX - imgX, bufferY - imgY, Graphics.TOP | Graphics.LEFT);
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
     * Takes a slot from the free list, or else a fresh one, and links it at the head of the active
     * list. It clears velX, velY, posZ, flags, actorCounter and actorTimer and sets state 6;
     * position, kind, frame and parameters are left for the caller to set.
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
        posZ[id] = 0;
        flags[id] = 0;
        actorCounter[id] = 0;
        actorTimer[id] = 0;
        actorState[id] = 6;
        return id;
    }
    
    /**
     * Before unlinking, this also drops the slot from nearbyActors by shifting the later entries down
     * one place. The slot must be on the active list, because the walk below stops only when it
     * finds it.
     */
    private static void freeSlot(byte i) {
        for (int j = 0; j < nearbyCount; j++) {
            if (nearbyActors[j] == i) {
                nearbyCount--;
                // The inner loop moves the later entries down and also ends the outer loop, so the
                // slot is removed once.
                for (; j < nearbyCount; j++) {
                    nearbyActors[j] = nearbyActors[j + 1];
                    nearbyRanges[j] = nearbyRanges[j + 1];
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
        nextLink[i] = freeHead;
        freeHead = i;
    }
    
    private static void resetSlots() {
        actorListHead = -1;
        freeHead = -1;
        nextNewSlot = 0;
    }

    private static void updateActors() {
        byte actor = actorListHead;
        nearbyCount = 0;
        int psx = (playerX >> 8) - cameraX;
        int psy = (playerY >> 8) - cameraY;
        while (actor != -1) {
            byte nextActor = nextLink[actor];
            int sx = (posX[actor] >> 8) - cameraX;
            int sy = (posY[actor] >> 8) - cameraY;
            flags[actor] = (byte) (flags[actor] | 2);
            byte type = kind[actor];
            switch (type) {
                case -11:
                    // actorFrame can start negative; until it passes 0 the actor counts up with
                    // bit 0x2 cleared. After 16 frames it either rerolls its velocities or frees
                    // itself.
                    if (actorFrame[actor] < 16) {
                        actorFrame[actor]++;
                        if (actorFrame[actor] < 0) {
                            flags[actor] = (byte) (flags[actor] & 0xFFFFFFFD);
                        }
                        break;
                    }
                    if (actorParam[actor] > 0) {
                        actorParam[actor]--;
                        // actorParam2 and actorParam3 must be nonzero, or the modulo throws
                        // ArithmeticException. The operand is 0..127, so each result runs from 0
                        // up to the divisor minus one.
                        velX[actor] = (short) ((nextRandom() & 0x7F) % actorParam2[actor]);
                        velY[actor] = (short) ((nextRandom() & 0x7F) % actorParam3[actor]);
                        actorFrame[actor] = 0;
                    } else {
                        freeSlot(actor);
                    }
                    break;
                case -10:
                    velX[actor] = (short) ((nextRandom() & 7) - 3);
                    velY[actor] = (short) ((nextRandom() & 3) - 2);
                    actorCounter[actor]++;
                    if (actorCounter[actor] > 15) {
                        freeSlot(actor);
                    }
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                    if (actorCounter[actor] == 0) {
                        int sdx = psx - sx;
                        // The pickup box, in screen pixels, is within playerRadius horizontally
                        // and -8 < dy < 12 vertically.
                        if (sdx > -playerRadius && sdx < playerRadius) {
                            int sdy = psy - sy;
                            if (sdy > -8 && sdy < 12) {
                                if (type == 2) {
                                    if (!strongForm) {
                                        actorCounter[actor] = 75;
                                        toggleForm();
                                        // break leaves the switch and skips the velX step.
                                        // Type 2 in strongForm, or type 1 when its conditions
                                        // fail, goes on to that step instead.
                                        break;
                                    }
                                } else if (type == 1) {
                                    if (strongForm && heldActor == -1 && !arenaActive) {
                                        GameMenu.playSound(5);
                                        actorCounter[actor] = 75;
                                        toggleForm();
                                        break;
                                    }
                                } else if (type == 3) {
                                    GameMenu.playSound(5);
                                    energy += 11008;
                                    if (energy > 172 << 8) energy = 172 << 8;
                                    freeSlot(actor);
                                } else if (!climbing) {
                                    GameMenu.playSound(5);
                                    if (type == 4) {
                                        ammo++;
                                        if (worldIndex == 1) {
                                            if (ammo == 1) {
                                                if (strongForm) {
                                                    triggerScript(28);
                                                } else {
                                                    triggerScript(27);
                                                }
                                            } else if (ammo == 6) {
                                                activeEvent = 4186;
                                                centerCamera(0, 0, activeEvent);
                                                setState(6, playerFacing);
                                                queuedScript = (strongForm ? 30 : 29);
                                            }
                                        }
                                    }
                                    freeSlot(actor);
                                    break;
                                }
                            }
                        }
                        velX[actor]++;
                    } else {
                        actorCounter[actor]--;
                        if (actorCounter[actor] > 0) flags[actor] = (byte) (flags[actor] & 0xFFFFFFFD);
                    }
                    break;
                case 9:
                    actorTimer[actor]++;
                    if (!checkPlayerHit(actor, 16, 16)) {
                        // The range is cast to short, which holds only while playerRadius is at
                        // most 95: (95 + 32) << 8 = 32512.
                        addNearby(actor, (short) ((playerRadius + 32) << 8));
                    }
                    break;
                case 10:
                    actorTimer[actor]++;
                    velX[actor]++;
                    int lsx = psx - sx;
                    // The hit zone runs from -playerRadius to 44 + playerRadius pixels
                    // horizontally and from 0 to 21 vertically.
                    if (lsx > -playerRadius && lsx <= 44 + playerRadius) {
                        int lsy = psy - sy;
                        if (lsy >= 0 && lsy < 22) {
                            setState(19, playerFacing);
                            fallSpeed = -832;
                            damagePlayer(512);
                            actorFrame[0] = 42;
                            GameMenu.playSound(8);
                        }
                    }
                    break;
                case 11:
                    int vsx = psx - sx;
                    if (vsx < 4 + playerRadius && vsx > 4 - playerRadius) {
                        int vsy = psy - sy;
                        if (vsy > 0 && vsy < 48) {
                            setState(19, 6);
                            if (strongForm) {
                                GameMenu.playSound(2);
                            } else {
                                GameMenu.playSound(7);
                            }
                            fallSpeed = -832;
                            damagePlayer(2048);
                            actorFrame[0] = 39;
                        }
                    }
                    // velY serves as a phase counter here, stepping by 3 and wrapping at 48.
                    // When actorParam is 0, the actor is freed instead of wrapping.
                    velY[actor] = (short) (velY[actor] + 3);
                    if (velY[actor] >= 48 && actorParam[actor] == 0) {
                        freeSlot(actor);
                        break;
                    }
                    velY[actor] = (short) (velY[actor] % 48);
                    break;
                case 67:
                    updateSparks(actor);
                    break;
                default:
                    break;
            }
            // While cameraStep is nonzero only the first switch runs, so movement and
            // collisions below are held.
            if (cameraStep == 0) {
                int range;
                switch (type) {
                    case 5:
                        // For example, playerRadius 8 gives (8 + 12) << 8 = 5120.
                        range = ((playerRadius + 7) + 5) << 8;
                        if (actor == heldActor) {
                            if (playerState != 12) {
                                if ((playerFacing & 0x2) != 0) actorFrame[actor] = 1;
                                else actorFrame[actor] = 2;
                                posX[actor] = playerX;
                                posY[actor] = playerY + 1;
                            }
                        } else if (actorCounter[actor] == 0) {
                            if (actorState[actor] == 15) {
                                posZ[actor] += velZ[actor];
                                if (posZ[actor] >= 0 || checkCollision(actor)) {
                                    explodeBarrel(actor);
                                } else {
                                    posX[actor] += velX[actor];
                                    posY[actor] += velY[actor];
                                    velZ[actor] += 384;
                                }
                            } else {
                                if (playerHeight == 0) {
                                    checkPlayerHit(actor, 7, 7);
                                    if (approxDistanceTo(posX[actor], posY[actor], playerX, playerY) < range) {
                                        addNearby(actor, (short) range);
                                    }
                                }
                            }
                        } else {
                            // A nonzero timer is a hidden countdown, which explodeBarrel starts at
                            // 45. When it reaches 0 the actor is placed back at its home tile.
                            actorCounter[actor]--;
                            if (actorCounter[actor] == 0) {
                                velX[actor] = 0;
                                velY[actor] = 0;
                                short param = actorParam[actor];
                                if (param < 0) {
                                    // The sign of actorParam picks the spot within the tile, at
                                    // 4096 per tile. Negative gives the tile's left edge; positive
                                    // adds 2048, half a tile, so 3 gives 14336. Y always sits 2304
                                    // into its tile.
                                    posX[actor] = (-param << 12);
                                } else {
                                    posX[actor] = (param << 12) + 2048;
                                }
                                posY[actor] = (actorParam2[actor] << 12) + 2304;
                                if (approxDistanceTo(posX[actor], posY[actor], playerX, playerY) < range) {
                                    actorCounter[actor] = 1;
                                    flags[actor] = (byte) (flags[actor] & 0xFFFFFFFD);
                                }
                            } else {
                                flags[actor] = (byte) (flags[actor] & 0xFFFFFFFD);
                                actorFrame[actor] = 0;
                                actorState[actor] = 6;
                            }
                        }
                        break;
                    case 8:
                        updateMine(actor);
                        break;
                    case 6:
                        checkPlayerHit(actor, 14, 14);
                        switch (actorParam[actor]) {
                            case 0:
                                if (robotsActive) {
                                    // 17920 is 70 << 8, and bonus mode skips the distance test. The
                                    // actor opens over 3 frames, then starts aiming with the timer
                                    // at 34, one step short of firing.
                                    if (bonusMode || approxDistance(posX[actor], posY[actor]) < 17920) {
                                        actorFrame[actor]++;
                                        if (actorFrame[actor] == 3) {
                                            actorParam[actor] = 1;
                                            actorCounter[actor] = 34;
                                        }
                                    } else if (actorFrame[actor] > 0) {
                                        actorFrame[actor]--;
                                    }
                                }
                                break;
                            case 1:
                                short desiredRotation = computeHeading(posX[actor], posY[actor], playerX, playerY);
                                int currentRotation = actorDirection[actor];
                                int delta = (desiredRotation - 16) & 511;
                                delta = 511 - delta - currentRotation & 511;
                                if (delta > 255) delta -= 512;
                                if (delta > 64) delta = 64;
                                else if (delta < -64) delta = -64;
                                actorDirection[actor] += delta >> 1;
                                actorDirection[actor] = (short) (actorDirection[actor] & 511);
                                if (!bonusMode && approxDistance(posX[actor], posY[actor]) >= 17920) {
                                    actorParam[actor] = 0;
                                } else if (actorCounter[actor] == 35) {
                                    if ((delta >> 1) < 16 && (delta >> 1) > -16) {
                                        actorCounter[actor] = 0;
                                        byte freeActor = allocSlot();
                                        kind[freeActor] = 71;
                                        velX[freeActor] = (short) sine(desiredRotation);
                                        velY[freeActor] = (short) cosine(desiredRotation);
                                        posX[freeActor] = posX[actor] + velX[freeActor] * 3;
                                        posY[freeActor] = posY[actor] + velY[freeActor] * 3;
                                        posZ[freeActor] = -1024;
                                    }
                                } else {
                                    actorCounter[actor]++;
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
                        range = ((playerRadius + 30) + 5) << 8;
                        if (actor == heldActor) {
                            if (playerState != 12) {
                                posX[actor] = playerX;
                                posY[actor] = playerY + 1;
                            }
                            break;
                        }
                        if (actorState[actor] == 15) {
                            posX[actor] += velX[actor];
                            posY[actor] += velY[actor];
                            velZ[actor] += 384;
                            posZ[actor] += velZ[actor];
                            if (checkCollision(actor)) {
                                posX[actor] -= velX[actor];
                                posY[actor] -= velY[actor];
                                velX[actor] = 0;
                                velY[actor] = 0;
                                if (velZ[actor] < 0) {
                                    velZ[actor] = 0;
                                }
                                // Frame 2 guards spawnExplosion so the burst happens only once.
                                // actorParam is capped at 2 on the first wall hit.
                                if (actorFrame[actor] != 2) {
                                    spawnExplosion(posX[actor], posY[actor], 64, 20, 4, true, true);
                                    actorFrame[actor] = 2;
                                    if (actorParam[actor] > 2) {
                                        actorParam[actor] = 2;
                                    }
                                }
                            }
                            bumpNearbyEntities(actor, 8192);
                            if (posZ[actor] >= 0) {
                                if (actorFrame[actor] != 2) {
                                    spawnExplosion(posX[actor], posY[actor], 64, 20, 4, true, true);
                                    actorFrame[actor] = 2;
                                }
                                actorCounter[actor] = 90;
                                posZ[actor] = 0;
                                velX[actor] >>= 1;
                                velY[actor] >>= 1;
                                velZ[actor] = (short) -(velZ[actor] >> 1);
                                if (velZ[actor] > -128) {
                                    if (checkPlayerHit(actor, 22, 10)) {
                                        energy -= 12288;
                                        removeEntity(actor);
                                        break;
                                    }
                                    actorState[actor] = 6;
                                }
                            }
                            break;
                        }
                        if (actorFrame[actor] == 2) {
                            actorCounter[actor]--;
                            if (actorCounter[actor] <= 0) {
                                removeEntity(actor);
                            }
                        }
                        if (playerHeight == 0) {
                            checkPlayerHit(actor, 30, 10);
                            if (approxDistanceTo(posX[actor], posY[actor], playerX, playerY) < range) {
                                addNearby(actor, (short) range);
                            }
                        }
                        break;
                    case 78:
                        updateBossShip(actor);
                        break;
                    case 75:
                    case 71:
                        posX[actor] += velX[actor];
                        posY[actor] += velY[actor];
                        int bx = posX[actor];
                        int by = posY[actor];
                        actorTimer[actor]++;
                        // A shot hits the player when within playerRadius pixels. Otherwise it
                        // is freed outside the level bounds, or on a tile whose flags match the
                        // mask.
                        if (approxDistance(bx, by) < playerRadius << 8) {
                            damagePlayer(5120);
                            spawnExplosion(posX[actor], posY[actor] + posZ[actor], 8, 8, 2, false, true);
                            freeSlot(actor);
                        } else {
                            int gridX = bx >> 8;
                            int gridY = by >> 8;
                            if (gridX >= minX && gridX < maxX && gridY >= minY && gridY < maxY) {
                                int bit = 1;
                                if ((flags[actor] & 0x4) == 0) bit |= 2;
                                if ((tileFlags[tileMap[gridY >> 4][gridX >> 4] & 0xFF] & bit) != 0) {
                                    spawnExplosion(posX[actor], posY[actor] + posZ[actor], 8, 8, 2, false, true);
                                    freeSlot(actor);
                                }
                            } else freeSlot(actor);
                        }
                        break;
                    case 72:
                        updateSoldier(actor);
                        break;
                    case 74:
                        updateTank(actor);
                        break;
                    case 76:
                        updateHelicopter(actor);
                        break;
                    case 77:
                        // The actor falls 3584 per frame, so from -61440 it takes 18 frames to
                        // reach the ground. Each remaining count in actorParam drops it again
                        // above the player.
                        posZ[actor] += 3584;
                        if (posZ[actor] >= 0) {
                            spawnExplosion(posX[actor], posY[actor], 20, 20, 6, true, true);
                            handleContacts(actor);
                            if (actorParam[actor] > 0) {
                                posX[actor] = playerX;
                                posY[actor] = playerY;
                                posZ[actor] = -61440;
                                actorParam[actor]--;
                            } else {
                                freeSlot(actor);
                            }
                        } else {
                            actorTimer[actor]++;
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
        actorFrame[actor] = (byte) facingFrame(actor);
        switch (actorState[actor]) {
            case 19:
                posX[actor] += velX[actor];
                posY[actor] += velY[actor];
                velX[actor] -= velX[actor] >> 2;
                velY[actor] -= velY[actor] >> 2;
                posZ[actor] += (-9216 - posZ[actor]) >> 3;
                actorFrame[actor] += 5;
                actorCounter[actor]--;
                if (actorCounter[actor] > 0) {
                    if ((actorCounter[actor] & 0x1) != 0) {
                        flags[actor] = (byte) (flags[actor] & 0xFFFFFFFD);
                    }
                } else if (actorParam[actor] > 0) {
                    actorState[actor] = 22;
                } else {
                    score += 500;
                    spawnExplosion(posX[actor], posY[actor] + posZ[actor] - 4096, 32, 40, 8, false, true);
                    spawnSparks(posX[actor], posY[actor] + posZ[actor] - 4096, 12, 0, 512, 0);
                    freeSlot(actor);
                    if (bonusMode) {
                        foeDown();
                    } else {
                        bossKills++;
                        // The third boss kill while energy is above 0 ends the sequence.
                        // bossKills is a byte.
                        if (bossKills >= 3 && energy > 0) {
                            triggerScript(90);
                            levelComplete = true;
                        }
                    }
                }
                return;
            case 7: {
                actorTimer[actor]++;
                // waypoints start at 4394 in the level data; the alternate set follows 16 entries later
                int baseIndex = actorParam2[actor] << 1;
                if (bonusMode) baseIndex += 16;
                actorDirection[actor] = computeHeading(posX[actor], posY[actor], levelData[4394 + baseIndex] << 12, levelData[4394 + baseIndex + 1] << 12);
                if (distance < 512) actorState[actor] = 10;
                break;
            }
            case 10:
                actorDirection[actor] = computeHeading(posX[actor], posY[actor], playerX, playerY);
                posZ[actor] += (-512 - posZ[actor]) >> 3;
                if (posZ[actor] > -768) {
                    byte freeActor = allocSlot();
                    kind[freeActor] = 71;
                    velX[freeActor] = (short) (sine(actorDirection[actor]) << 1);
                    velY[freeActor] = (short) (cosine(actorDirection[actor]) << 1);
                    posX[freeActor] = posX[actor] + velX[freeActor];
                    posY[freeActor] = posY[actor] + (velY[freeActor] >> 2);
                    posZ[freeActor] = posZ[actor] - 4608;
                    actorState[actor] = 22;
                    flags[freeActor] = (byte) (flags[freeActor] | 0x4);
                }
                break;
            case 22:
                posZ[actor] += (-9216 - posZ[actor]) >> 3;
                if (posZ[actor] < -9088) {
                    short previous = actorParam2[actor];
                    int waypoint;
                    // This picks one of the 8 waypoints by retrying, so at least one entry must be
                    // free or the loop never ends. The ship's previous waypoint stays marked until
                    // after the pick, so it never gets the same one twice in a row. A value of -1
                    // in actorParam2 means no waypoint is held.
                    do {
                        waypoint = nextRandom() & 0x7;
                    } while (waypointTaken[waypoint]);
                    waypointTaken[waypoint] = true;
                    actorParam2[actor] = (short) waypoint;
                    actorState[actor] = 7;
                    if (previous != -1) waypointTaken[previous] = false;
                }
                break;
            default:
                break;
        }
        int baseIndex = actorParam2[actor] << 1;
        if (bonusMode) baseIndex += 16;
        int dx = ((levelData[4394 + baseIndex] << 12) - posX[actor]) >> 2;
        if (dx < -1536) posX[actor] -= 1536;
        else if (dx > 1536) posX[actor] += 1536;
        else posX[actor] += dx;
        int dy = ((levelData[4394 + baseIndex + 1] << 12) - posY[actor]) >> 2;
        if (dy < -1536) posY[actor] -= 1536;
        else if (dy > 1536) posY[actor] += 1536;
        else posY[actor] += dy;
        if (posZ[actor] <= -5120) {
            return;
        }
        int range = (playerRadius + 20) << 8;
        if (approxDistanceTo(posX[actor], posY[actor], playerX, playerY) >= range) {
            return;
        }
        addNearby(actor, (short) range);
        if (checkPlayerHit(actor, 12, 12) && playerState != 19) {
            // >> binds before <=, and playerX >> 11 counts half-tiles of 8 pixels. So this is true
            // on the left half of a map mapWidth tiles wide: pose 6 is chosen there and pose 2
            // on the right half.
            int targetPose = playerX >> 11 <= mapWidth ? 6 : 2;
            setState(19, targetPose);
            fallSpeed = -832;
            actorFrame[0] = 39;
            damagePlayer(256);
            actorState[actor] = 22;
            GameMenu.playSound(8);
        }
    }

    private static void updateHelicopter(byte actor) {
        actorTimer[actor]++;
        int targetX = actorParam[actor] << 12;
        int targetY = actorParam2[actor] << 12;
        int dx = targetX - posX[actor];
        if (dx > 1280) {
            dx = 1280;
        } else if (dx < -1280) {
            dx = -1280;
        }
        int dy = targetY - posY[actor];
        if (dy > 1280) {
            dy = 1280;
        } else if (dy < -1280) {
            dy = -1280;
        }
        velX[actor] += (dx - velX[actor]) >> 2;
        velY[actor] += (dy - velY[actor]) >> 2;
        posX[actor] += velX[actor];
        posY[actor] += velY[actor];
        if (actorState[actor] == 10) {
            if (dx < 64 && dx > -64 && dy < 64 && dy > -64 && activeSoldiers < 4) {
                byte spawned = allocSlot();
                actorParam[spawned] = -1;
                kind[spawned] = 72;
                if ((flags[actor] & 0x1) != 0) {
                    flags[spawned] = (byte) (flags[spawned] | 0x1);
                    posX[spawned] = posX[actor] + 12288;
                    actorDirection[spawned] = 2;
                    velX[spawned] = 256;
                } else {
                    posX[spawned] = posX[actor] - 12288;
                    actorDirection[spawned] = 6;
                    velX[spawned] = -256;
                }
                posY[spawned] = posY[actor];
                posZ[spawned] = -6144;
                actorState[spawned] = 8;
                // spawnsLeft is the shared quota, and activeSoldiers caps this wave at 4.
                spawnsLeft--;
                activeSoldiers++;
                if (activeSoldiers < 4 && spawnsLeft > 0) {
                    pickHelicopterMove(actor);
                } else {
                    actorState[actor] = 6;
                }
            }
        } else if (spawnsLeft < 0) {
            // This reads as (mapWidth + 4) << 12. The actor is freed once it is more than 4
            // tiles past either edge, since -16384 is -4 tiles.
            if (posX[actor] > mapWidth + 4 << 12 || posX[actor] < -16384) {
                freeSlot(actor);
                helicopterTable += 8;
            }
        } else if (activeSoldiers < 4 && spawnsLeft > 0) {
            pickHelicopterMove(actor);
            actorState[actor] = 10;
        } else {
            if ((flags[actor] & 0x1) != 0) {
                actorParam[actor] = (short) (mapWidth + 5);
            } else {
                actorParam[actor] = -5;
            }
            if (spawnsLeft == 0) {
                spawnsLeft--;
            }
        }
    }

    /**
     * Human-form damage is quadrupled, so 512 costs 2048. A hit that takes energy below 0 clamps it
     * to 0 and ends the player's run of the current mode.
     */
    private static void damagePlayer(int amount) {
        if (!strongForm) {
            amount <<= 2;
        }
        energy -= amount;
        if (energy < 0) {
            energy = 0;
            if (strongForm) {
                if (heldActor != -1) {
                    spawnExplosion(posX[heldActor], posY[heldActor], 20, 20, 4, false, true);
                    freeSlot((byte) heldActor);
                    heldActor = -1;
                }
                if (playerState != 4) {
                    setState(4, 4);
                    moveX = 0;
                    moveY = 0;
                }
            } else {
                setState(2, 4);
                moveX = 0;
                moveY = 0;
                playerHeight = 0;
            }
        }
    }

    /**
     * This is a box test in whole pixels, strict on both sides: x within rangeX + playerRadius
     * and y within rangeY. Every hit also calls pushPlayerBack, so callers that ignore the result
     * still depend on that side effect.
     */
    private static boolean checkPlayerHit(byte actor, int rangeX, int rangeY) {
        int offsetX = playerX - posX[actor];
        int limitX = rangeX + playerRadius;
        if (((offsetX >> 8) < limitX) && ((offsetX >> 8) > -limitX)) {
            // The shift binds after the subtraction, giving the pixel offset (playerY - posY)
            // >> 8.
            int offsetY = playerY - posY[actor] >> 8;
            if ((offsetY < rangeY) && (offsetY > -rangeY)) {
                pushPlayerBack();
                return true;
            }
        }
        return false;
    }

    private static void explodeBarrel(byte actor) {
        // This starts the 45-frame countdown that case 5 in updateActors runs before returning
        // the actor to its home tile.
        actorCounter[actor] = 45;
        flags[actor] = (byte) (flags[actor] & 0xFFFFFFFD);
        handleContacts(actor);
        posY[actor] += posZ[actor];
        spawnSparks(posX[actor], posY[actor], 4, 0, 512, 12);
        spawnExplosion(posX[actor], posY[actor], 20, 20, 4, true, true);
        posZ[actor] = 0;
    }

    /**
     * Advances the player by one tick. playerState selects the action, animFrame counts ticks
     * within it, and halfFrame steps most animations every second tick. playerFacing is the
     * facing as 0, 2, 4 or 6, and facing 2 is drawn mirrored.
     */
    private static void updateState() {
        int tileX;
        int tileY;
        mirrored = playerFacing == 2;
        animFrame++;
        int halfFrame = animFrame >> 1;
        switch (playerState) {
            case 1: {

                tileX = levelData[activeEvent + 0];
                if (halfFrame < 22) {
                    playerSprite = levelData[4312 + halfFrame] + 33;
                    // A record field 11 of zero changes the tile two rows above the record to 110
                    // from half-tick 10, while cameraStep is 0.
                    if (levelData[activeEvent + 11] == 0 && halfFrame >= 10 && cameraStep == 0) {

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
                            levelComplete = true;
                        } else if (leverStep == levelData[activeEvent + 11]) {
                            tileY = levelData[activeEvent + 1] - 3;
                            tileMap[tileY + layerStep][tileX] = 114;
                            drawTileBlock(-1, -1, tileX, tileY, 1, 1);

                            ++leverStep;
                            if (leverStep == 5) {
                                activeEvent = 4234;
                                centerCamera(0, 0, activeEvent);
                                setState(6, playerFacing);
                            }
                        } else {
                            resetLeverChain();
                            triggerScript(48);
                            enterArena(802);
                        }
                    }
                }
                break;
            }
            case 2: {

                if (halfFrame > 2) {
                    if (halfFrame > 15) {
                        if (bonusMode) {
                            showResults(184);
                        } else {
                            showGameOver();
                        }
                    }

                    halfFrame = 2;
                }

                playerSprite = halfFrame + 24;

                break;
            }
            case 3: {
                if (animFrame < 34) {
                    playerSprite = levelData[4246 + animFrame] + 120;
                    if (shakeTimer == 0 && playerSprite == 139) {

                        spawnEffect(playerX, playerY, 0);

                        // Sprite 139 spawns only while shakeTimer is 0, and this sets it to 20.
                        shakeTimer = 20;
                        GameMenu.playSound(0);
                    } else if (animFrame == 13) {

                        spawnEffect(playerX, playerY - 12 * 896, 6);
                        GameMenu.playSound(6);
                    }

                } else {

                    playerRadius = 12;

                    setState(6, 4);
                    hintTimer = 100;
                    hintText = 3;
                }

                break;
            }
            case 4: {
                if (animFrame < 17) {
                    playerSprite = levelData[animFrame + 4334] + 120;
                } else {
                    strongForm = false;

                    playerRadius = 7;

                    if (energy <= 0) {
                        setState(2, 4);
                    } else {
                        setState(6, 4);
                        hintTimer = 100;
                        hintText = 2;
                    }
                }

                break;
            }
            case 6: {
                if (strongForm) {

                    if (heldActor != -1) {

                        if (playerFacing == 0) {
                            playerSprite = 57;
                        } else if (playerFacing == 4) {
                            playerSprite = 73;
                        } else {
                            playerSprite = 65;
                        }
                    } else {
                        playerSprite = (int) (frameTime >> 8 & 3);
                        if (playerSprite == 3) {
                            playerSprite = 1;
                        }

                        if (playerFacing == 4) {
                            playerSprite += 6;
                        } else if (playerFacing != 0) {
                            playerSprite += 3;
                        }
                    }
                } else {

                    playerSprite = (int) (frameTime >> 10 & 1);

                    if (playerFacing == 4) {
                        playerSprite += 31;
                    } else if (playerFacing == 0) {
                        playerSprite += 27;
                    } else {
                        playerSprite += 29;
                    }
                }

                break;
            }
            case 13: {
                if (!isKeyHeld(192)) {
                    setState(6, playerFacing);
                    break;
                }
            }
            // falls through while the key is held
            case 7: {

                // Eight walk frames. In strongForm, facings 0 and 4 show frames 4..7 as mirrored
                // 0..3. playerFacing >> 1 picks walkFrames column 0..3.
                playerSprite = animFrame & 7;
                if (strongForm) {
                    if (playerSprite > 3 && (playerFacing & 2) == 0) {
                        mirrored = true;
                        playerSprite &= 3;
                    }

                    if (heldActor != -1) {
                        playerSprite += walkFrames[2][playerFacing >> 1];
                    } else {
                        playerSprite += walkFrames[1][playerFacing >> 1];
                    }
                } else {
                    playerSprite += walkFrames[0][playerFacing >> 1];
                }

                break;
            }
            case 8: {
                if (playerFacing == 4) {
                    if (halfFrame > 6) {
                        halfFrame = 6;
                    }
                    playerSprite = halfFrame + 34;
                } else {
                    if (halfFrame > 8) {
                        halfFrame = 8;
                    }
                    playerSprite = halfFrame + 25;
                    // Tests the first-layer tile under the player. Flag bit 2 sets shadowShown, and
                    // drawSprites then draws sprite 95 under the player.
                    shadowShown = (tileFlags[tileMap[playerY >> 12][playerX >> 12] & 255] & 2) != 0;
                }
                break;
            }
            case 9: {
                playerSprite = playerY >> 9 & 7;
                mirrored = playerSprite > 3;
                playerSprite &= 3;
                playerSprite += 74;

                break;
            }
            case 10: {
                if (animFrame == 6) {
                    setState(6, playerFacing);
                } else {
                    if (animFrame == 4) {

                        if (nearbyCount > 0) {

                            for (int i = 0; i < nearbyCount; ++i) {

                                byte actorIdx = nearbyActors[i];

                                // Headings wrap at 512 (the & 511). Adding 320, shifting by 6 and
                                // masking with 6 folds a heading into the even codes 0, 2, 4, 6
                                // that playerFacing uses. For example, heading 0 gives 320 >> 6
                                // = 5, which masks to 4. The reach is nearbyRanges[i] plus 12 * 256,
                                // which is 12 more pixels.
                                short heading = computeHeading(posX[actorIdx], posY[actorIdx], playerX, playerY);

                                // only actors close enough and in the facing direction are hit
                                if (distance < nearbyRanges[i] + 12 * 256 && ((heading + 320 & 511) >> 6 & 6) == playerFacing) {

                                    punchActor(actorIdx);
                                }

                            }
                        }
                    }

                    if (playerFacing == 0) {
                        playerSprite = halfFrame + 41;
                    } else if (playerFacing == 4) {
                        playerSprite = halfFrame + 47;
                    } else {
                        playerSprite = halfFrame + 44;
                    }
                }

                break;
            }
            case 11: {
                // climbFrames has 11 entries, so this action lasts 11 ticks. Each of the 7 frames
                // above 79 lifts the player 5 pixels, 35 pixels in all.
                if (animFrame >= climbFrames.length) {

                    setState(6, 0);
                    playerSprite = 0;
                    climbing = false;
                    upperLevel = true;
                    break;
                }

                playerSprite = climbFrames[animFrame];
                if (playerSprite > 79) {
                    playerY -= 5 * 256;
                }
                break;
            }
            case 12: {

                if (animFrame > 7) {
                    setState(6, playerFacing);
                    posX[heldActor] = playerX;
                    posY[heldActor] = playerY + 1;
                    posZ[heldActor] = liftHeights[3];
                    break;
                }

                if (playerFacing == 0) {
                    playerSprite = animFrame + 50;
                } else if (playerFacing == 4) {
                    playerSprite = animFrame + 66;
                } else {
                    playerSprite = animFrame + 58;
                }

                if (animFrame > 3) {

                    posX[heldActor] = playerX;
                    posY[heldActor] = playerY;

                    int idx = animFrame - 4;

                    posZ[heldActor] = liftHeights[idx];

                    switch (playerFacing) {
                        case 0: {
                            posY[heldActor] -= liftReach[idx];
                            break;
                        }
                        case 2: {
                            posX[heldActor] += liftReach[idx];
                            break;
                        }
                        case 4: {
                            posY[heldActor] += liftReach[idx];
                            break;
                        }
                        case 6: {
                            posX[heldActor] -= liftReach[idx];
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
                    // heldActor is -1.
                    setEntityVelocity(heldActor, (short) 2048, (short) -448, playerFacing);
                    if (kind[heldActor] == 72) {

                        actorParam2[heldActor] = 1;
                        comboMultiplier = 50;
                    }

                    heldActor = -1;
                }
                if (animFrame == 6) {
                    setState(6, playerFacing);
                } else if (playerFacing == 0) {
                    playerSprite = animFrame + 102;
                } else if (playerFacing == 4) {
                    playerSprite = animFrame + 114;
                } else {
                    playerSprite = animFrame + 108;
                }

                break;
            }
            case 16: {
                if (animFrame < 23) {

                    playerSprite = levelData[4280 + animFrame] + 120;
                    if (animFrame == 13) {

                        spawnEffect(playerX, playerY - 12 * 896, 6);
                        GameMenu.playSound(6);
                    }
                } else {

                    playerRadius = 12;

                    setState(6, 4);
                    hintTimer = 100;
                    hintText = 3;
                }

                break;
            }
            case 18: {
                if (animFrame > 9) {

                    tileX = playerX >> 12;
                    tileY = playerY >> 12;
                    if ((tileFlags[tileMap[tileY][tileX] & 255] & 16) == 0) {

                        setState(6, 0);
                        climbing = false;

                        upperLevel = (tileFlags[tileMap[tileY][tileX] & 255] & 2) != 0;
                    } else {
                        setState(9, 0);
                        shadowShown = false;
                    }

                } else {

                    playerY += 896;
                    playerSprite = 141 + animFrame;
                }

                break;
            }
            case 20: {
                tryGrab();

                if (heldActor != -1) {
                    playerState = 12;
                } else {
                    if (animFrame < 3) {
                        if (playerFacing == 0) {
                            playerSprite = animFrame + 50;
                        } else if (playerFacing == 4) {
                            playerSprite = animFrame + 66;
                        } else {
                            playerSprite = animFrame + 58;
                        }
                    } else {
                        setState(6, playerFacing);
                    }
                }

                break;
            }
        }


    }

    /**
     * Returns true when a tile under the actor's leading edge has a blocking flag, and sets
     * hitCover as a side effect. An actor outside minX..maxX or minY..maxY, in pixels, never
     * collides and leaves hitCover unchanged.
     */
    private static boolean checkCollision(byte actorIdx) {

        int pixelX = (posX[actorIdx] >> 8);
        int pixelY = (posY[actorIdx] >> 8);

        int halfWidth;
        if (kind[actorIdx] == 7) {
            halfWidth = 32;
        } else if (velX[actorIdx] != 0) {
            halfWidth = 8;
        } else {
            halfWidth = 0;
        }

        int leftBound = pixelX - halfWidth;
        int rightBound = pixelX + halfWidth;

        if (leftBound < minX || rightBound >= maxX || pixelY < minY || pixelY >= maxY) {
            return false;
        }

        // only the leading edge is tested while moving
        if (velX[actorIdx] > 0) {
            leftBound = rightBound;
        } else if (velX[actorIdx] < 0) {
            rightBound = leftBound;
        }

        int leftTileX = leftBound >> 4;
        int rightTileX = rightBound >> 4;
        int tileY = pixelY >> 4;

        // the second layer is stored layerStep rows below the first
        byte baseFlags = (byte) (tileFlags[tileMap[tileY][leftTileX] & 255] | tileFlags[tileMap[tileY][rightTileX] & 255]);
        byte frontFlags = (byte) (tileFlags[tileMap[tileY + layerStep][leftTileX] & 255] | tileFlags[tileMap[tileY + layerStep][rightTileX] & 255]);

        if (worldIndex != 0 && worldIndex != 4) {
            frontFlags = (byte) (frontFlags | baseFlags);
        }

        hitCover = (frontFlags & 128) != 0;

        if ((worldIndex == 3) || (worldIndex == 8)) {
            return (baseFlags & 17) != 0;
        } else {
            return (baseFlags & 19) != 0;
        }

    }

    private static void handleContacts(byte actorIdx) {

        int x = posX[actorIdx] >> 12;
        int y = posY[actorIdx] >> 12;

        for (int i = 0; i < triggerCounts[worldIndex][subStage]; ++i) {

            int base;
            if (triggerActive[i]) {

                // Each record is 12 ints: 0 and 1 are tile x and y, 2 and 3 are width and height
                // in tiles, 10 is the contact type and 11 is a parameter. Record 3 starts at
                // triggerBase + 36.
                base = triggerBase + i * 12;

                int relX = x - levelData[base + 0];
                if (relX >= 0 && relX < levelData[base + 2]) {
                    int relY = y - levelData[base + 1];
                    if (relY >= 0 && relY < levelData[base + 3]) {

                        switch (levelData[base + 10]) {

                            case 1:
                            {
                                hitBreakable(base, i, kind[actorIdx] == 5 || kind[actorIdx] == 77);
                                break;
                            }
                            case 4:
                            {

                                if (kind[actorIdx] == 5) {
                                    triggerActive[i] = false;

                                    if (subStage == 2) {

                                        activeEvent = 4198;
                                        centerCamera(0, 0, activeEvent);
                                        setState(6, playerFacing);
                                        spawnExplosion(levelData[base + 0] << 12, levelData[base + 1] << 12, 16, 32, 16, false, false);

                                        blockTimer = 10;
                                        blockIndex = base;
                                        queuedScript = 43;
                                    } else {
                                        spawnExplosion(levelData[base + 0] << 12, levelData[base + 1] << 12, 16, 32, 16, false, false);

                                        blockTimer = 2;
                                        blockIndex = base;

                                        bossKills++;
                                        if (bossKills == 6) {
                                            activeEvent = 4210;
                                            centerCamera(0, 0, activeEvent);

                                            setState(6, playerFacing);
                                        } else {
                                            int stageId = (778 + 12 * (3 + levelData[base + 11]));
                                            enterArena(stageId);
                                            electrifyTiles(4504);
                                            copyTileBlock(4222, true);
                                        }

                                    }
                                }

                                break;
                            }

                            case 5:
                            {
                                hitBombSpot(base, i, kind[actorIdx] == 5, actorDirection[actorIdx]);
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
     * refreshed from the player's position first. Screen coordinates are pixels minus cameraX and
     * cameraY.
     */
    private static void drawSprites() {
        posX[0] = playerX;
        posY[0] = playerY;
        sortActorList(3);

        byte actorIdx = actorListHead;

        while (actorIdx != -1) {
            if ((flags[actorIdx] & 2) != 0) {
                int screenX = (posX[actorIdx] >> 8) - cameraX;
                int screenY = (posY[actorIdx] >> 8) - cameraY;

                // the carried actor follows the current animation frame
                if (actorIdx == heldActor) {
                    int anchorRow = 1;

                    int anchorIndex = (playerState == 6) ? 0 : (animFrame << 1 & 0xE);

                    if (playerFacing == 2) {
                        screenX -= frameAnchorOffsets[anchorRow][anchorIndex];

                    } else {
                        if (playerFacing == 0) {
                            anchorRow = 0;
                        } else if (playerFacing == 4) {
                            anchorRow = 2;

                        }
                        screenX += frameAnchorOffsets[anchorRow][anchorIndex];

                    }
                    screenY -= frameAnchorOffsets[anchorRow][anchorIndex + 1] - 28;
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
                        drawSprite(2424, screenX, screenY + (posZ[actorIdx] >> 8), 0xe + (actorTimer[actorIdx] & 3), 16, false, actorIdx);
                        break;

                    case 5:
                    {
                        if(posZ[actorIdx] != 0) {
                            if(actorIdx != heldActor) {
                                drawSprite(0, screenX, screenY, 95, 9, false, actorIdx);
                            }

                            drawSprite(1002, screenX, (screenY + (posZ[actorIdx] >> 8)), actorFrame[actorIdx], 19, false, actorIdx);
                        } else {
                            int restFrame = 3;
                            if(worldIndex != 0) {
                                restFrame++;
                            }
                            drawSprite(1002, screenX, screenY, restFrame, 19, false, -1);
                            drawSprite(1002, screenX, screenY, actorFrame[actorIdx], 19, false, -1);
                        }

                        break;
                    }

                    case 6:
                    {
                        byte openFrame = actorFrame[actorIdx];
                        drawSprite(2424, screenX, screenY, worldIndex == 0 ? 19 : 20, 16, false, -1);

                        if (openFrame == 0) {
                            drawSprite(2424, screenX, screenY, 0, 16, false, -1);
                        } else {
                            drawSprite(2424, screenX, screenY, 3, 16, false, -1);

                            if (openFrame < 3) {
                                drawSprite(2424, screenX, screenY, 0 + openFrame, 16, false, -1);
                                drawSprite(2424, screenX, screenY, 0 + openFrame, 16, true, -1);
                            }
                        }

                        if (actorParam[actorIdx] == 1) {

                            if ((actorCounter[actorIdx] & 2) != 0) {
                                drawSprite(2424, screenX, screenY, 13, 16, false, -1);
                            }
                        }

                        if (openFrame == 3) {

                            int step = actorDirection[actorIdx] >> 5;
                            if (step < 9) {
                                drawSprite(2424, screenX, screenY, step + 4, 16, false, -1);
                            } else {
                                drawSprite(2424, screenX, screenY, 20 - step, 16, true, -1);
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

                        int segmentFrame = actorTimer[actorIdx];

                        for (int i = 0; i < 4; ++i) {
                            segmentFrame = segmentFrame - 1 & 7;
                            drawSprite(3224, screenX, screenY, segmentFrame, 25, false, -1);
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

                        if (posZ[actorIdx] < 0) {
                            drawSprite(0, screenX, screenY, 95, 9, false, actorIdx);
                            actor2 = -1;
                            screenY += posZ[actorIdx] >> 8;
                        }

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
                        if (actorIdx != heldActor && actorState[actorIdx] != 0x15) {
                            drawSprite(0, screenX, screenY, 95, 9, false, actorIdx);
                        }

                        int bodyY = screenY + (posZ[actorIdx] >> 8);
                        drawSprite(0, screenX, bodyY, actorFrame[actorIdx], 9, (flags[actorIdx] & 1) != 0, actorIdx);

                        if ((flags[actorIdx] & 8) != 0) {

                            if (actorFrame[actorIdx] < 40) {
                                drawSprite(582, screenX, bodyY, actorFrame[actorIdx], 15, (flags[actorIdx] & 1) != 0, actorIdx);
                            } else if (actorFrame[actorIdx] >= 80 && actorFrame[actorIdx] < 90) {
                                int overlayFrame = actorFrame[actorIdx] - 80 >> 1;
                                overlayFrame += 40;
                                drawSprite(582, screenX, bodyY, overlayFrame, 15, (flags[actorIdx] & 1) != 0, actorIdx);
                            }
                        }
                        break;
                    }

                    case 75:
                        drawSprite(2424, screenX, screenY, 18, 16, false, actorIdx);

                        drawSprite(852, screenX, screenY + (posZ[actorIdx] >> 8), actorFrame[actorIdx] + (actorTimer[actorIdx] & 1), 15, (flags[actorIdx] & 1) != 0, actorIdx);

                        break;

                    case 7:
                    {
                        if (actorIdx == heldActor) {
                            drawSprite(2550, screenX, screenY, 3, 17, false, actorIdx);
                        } else {
                            drawSprite(2550, screenX, screenY + 12, 3, 17, false, actorIdx);
                        }

                        drawSprite(2550, screenX, screenY + (posZ[actorIdx] >> 8), actorFrame[actorIdx], 17, false, (actorIdx == heldActor) ? -1 : actorIdx);
                        break;
                    }
                    case 76: {

                        boolean mirror;

                        drawSprite(2550, screenX - 18, screenY, 3, 17, true, actorIdx);
                        drawSprite(2550, screenX + 18, screenY, 3, 17, true, actorIdx);

                        screenY -= 32;
                        mirror = (flags[actorIdx] & 1) != 0;

                        drawSprite(3386, screenX, screenY, 0, 26, mirror, -1);
                        int frame = (actorTimer[actorIdx] & 127) % 3;
                        drawSprite(3386, screenX, screenY, frame + 1, 26, mirror, -1);
                        drawSprite(3386, screenX, screenY, frame + 4, 26, mirror, -1);
                        break;
                    }

                    case 77: {
                        drawSprite(3278, screenX, screenY, 1 + (actorTimer[actorIdx] >> 1 & 1), 27, false, -1);
                        drawSprite(3278, screenX, screenY + (posZ[actorIdx] >> 8), 0, 27, false, -1);
                        break;
                    }

                    case 78:
                    {
                        int tileX = posX[actorIdx] >> 12;
                        int tileY = posY[actorIdx] >> 12;

                        if (tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < layerStep && (tileFlags[tileMap[tileY][tileX] & 255] & 128) == 0) {
                            drawSprite(0, screenX, screenY, 95, 9, false, actorIdx);
                        }

                        screenY += (posZ[actorIdx] >> 8) + (sine((actorTimer[actorIdx] & 15) << 5) >> 9);
                        drawSprite(3326, screenX, screenY, actorFrame[actorIdx], 28, (flags[actorIdx] & 1) != 0, -1);
                        break;
                    }

                    case 70: {
                        screenY -= 1;

                        if (shadowShown) {
                            drawSprite(0, screenX, screenY, 95, 9, false, actorIdx);
                        }

                        screenY += (playerHeight >> 8);
                        if (strongForm) {
                            drawSprite(1440, screenX, screenY - 2, playerSprite, 13, mirrored, actorIdx);
                            break;
                        }
                        drawSprite(2676, screenX, screenY, playerSprite, 4, mirrored, actorIdx);
                        break;
                    }
                    case 11:
                    {
                        boolean mirror = (flags[actorIdx] & 1) != 0;
                        int length = 4;
                        int segmentY = velY[actorIdx];
                        // Segments sit 10 pixels apart and wrap at 48. When actorParam is 0,
                        // the chain stops at the first wrap.
                        for (int i = 0; i < length; ++i) {
                            drawSprite(960, screenX, screenY + segmentY, segmentY / 7, 10, mirror, -1);
                            segmentY += 10;

                            if (segmentY >= 6 * 8) {
                                segmentY -= 6 * 8;
                                if (actorParam[actorIdx] == 0) break;
                            }
                        }


                        break;
                    }
                    case -10: {
                        drawSprite(3036, screenX + velX[actorIdx], screenY + velY[actorIdx], actorFrame[actorIdx], 20, false, -1);
                        break;
                    }
                    case -11: {
                        drawSprite(2574, screenX + velX[actorIdx], screenY + velY[actorIdx], actorFrame[actorIdx], 18, false, -1);
                        break;
                    }
                } // switch()
            }
            actorIdx = nextLink[actorIdx];
        }
    }

    public static void showGameOver() {
        GameMenu.openPopup((byte) 3);

        GameMenu.addPopupItem(LanguageStrings.localizedStrings[184], false);
        GameMenu.addPopupItem(LanguageStrings.localizedStrings[185], true);
        GameMenu.addPopupItem(LanguageStrings.localizedStrings[27], true);
    }

	private static void centerCamera(int x, int y, int record)
	{
		if (record >= 0)
		{
			cameraStep = 3;
			x = ((levelData[record + 8] << 4) + (levelData[record + 6] << 3));
			y = ((levelData[record + 9] << 4) + (levelData[record + 7] << 3));
		}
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
		cameraXFix = cameraX << 8;
		cameraYFix = cameraY << 8;
	}

	static void updateCamera()
	{
		int distX = 0;
		int distY = 0;
		if (cameraDelay > 0)
			cameraDelay--;
		else
		{
			distX = targetX - cameraXFix >> 2;
			if (distX > 4095)
				cameraXFix += 4095;
			else if (distX < -4095)
				cameraXFix -= 4095;
			else
				cameraXFix += distX;
			cameraX = cameraXFix >> 8;
			distY = targetY - cameraYFix >> 2;
			if (distY > 4095)
				cameraYFix += 4095;
			else if (distY < -4095)
				cameraYFix -= 4095;
			else
				cameraYFix += distY;
			cameraY = cameraYFix >> 8;
			// The camera counts as settled once each step is under 256, i.e. under one pixel. Only
			// then does the cameraStep sequence advance: 3 runs the event, 2 waits 1500 ms, 1
			// clears the timer and shows any pending banner.
			if (distX < 256 && distX > -256 && distY < 256 && distY > -256)
			{
				if (cameraStep == 3)
				{
					if (activeEvent == -1)
					{
						scriptPanning = false;
						if (dialogBox == 0)
						{
							centerCamera(playerX >> 8, playerY >> 8, -1);
							cameraStep = 1;
						}
					} else if (activeEvent < -1)
					{
						byte idx = (byte) -activeEvent;
						spawnExplosion(posX[idx], posY[idx], 56, 16, 4, false, false);
						freeSlot(idx);
						cameraStep--;
						lastTime = frameTime;
					} else
					{
						copyTileBlock(activeEvent, true);
						if (levelData[activeEvent + 10] == 9)
						{
							byte idx2 = beamSlots[levelData[activeEvent + 11]];
							actorParam[idx2] = 0;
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
								shakeTimer = 30;
							} else
							{
								particleCount = 8;
								particleSpeed = 12;
								shakeTimer = 12;
							}
							spawnSparks((levelData[activeEvent + 8] << 12) + (levelData[activeEvent + 6] << 11), (levelData[activeEvent + 9] << 12) + (levelData[activeEvent + 7] << 11), 16, 0, 512, particleSpeed);
							spawnExplosion(levelData[activeEvent + 8] << 12, levelData[activeEvent + 9] << 12, levelData[activeEvent + 6] << 4, levelData[activeEvent + 7] << 4, particleCount, levelData[activeEvent + 10] != 14, false);
						} else if (levelData[activeEvent + 10] == 18)
						{
							int scriptBase;
							if (ammo > 0)
								scriptBase = 71;
							else
								scriptBase = 64;
							if (strongForm)
								scriptBase = scriptBase + 1;
							triggerScript(scriptBase);
						}
						cameraStep--;
						lastTime = frameTime;
					}
				} else if (cameraStep == 2)
				{
					if (frameTime - lastTime > 1500)
					{
						centerCamera(playerX >> 8, playerY >> 8, -1);
						cameraStep--;
					}
				} else
				{
					cameraStep = 0;
					if (queuedScript != -1)
					{
						triggerScript(queuedScript);
						queuedScript = -1;
					}
				}
			}
		}
	}

	public static int nextRandom()
	{
		randomIndex = randomIndex + 1 & 255;
		return randomTable[randomIndex];
	}

	private static void pushPlayerBack()
	{
		if (moveX != 0 || moveY != 0)
		{
			playerX -= moveX;
			playerY -= moveY;
			setState(6, playerFacing);
		}
	}

	private static void spawnExplosion(int x, int y, int w, int h, int count, boolean burst, boolean hit)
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
		for (int i = 0; i < 8 && i < count; i++)
		{
			slot = allocSlot();
			kind[slot] = -11;
			posX[slot] = x;
			posY[slot] = y;
			velX[slot] = (short) ((nextRandom() & 32767) % w);
			velY[slot] = (short) ((nextRandom() & 32767) % h);
			actorFrame[slot] = (byte) (-(i << 1));
			actorParam[slot] = (short) (byte) ((count - i) / 8);
			actorParam2[slot] = (short) (byte) w;
			actorParam3[slot] = (short) (byte) h;
			if (i == 0)
				flags[slot] = (byte) (flags[slot] | 2);
		}
		if ((nextRandom() & 3) == 0)
			spawnEffect(x + (w << 7), y + (h << 7), 7);
		if (burst)
		{
			xb = x - 3072;
			yb = y - 3072;
			w += 24;
			h += 24;
			wb = w << 8;
			hb = h << 8;
			for (actor = actorListHead; actor != -1; actor = next)
			{
				next = nextLink[actor];
				if (actor != heldActor)
					switch (kind[actor])
					{
					case 6:
						if (actorFrame[actor] == 3 && overlapsEntity(xb, yb, wb, hb, 4096, actor))
						{
							spawnSparks(posX[actor], posY[actor], 8, 0, 512, 36);
							actorParam[actor] = 4;
							score += 200;
							turretsLeft--;
						}
						break;
					case 70:
						if (overlapsEntity(xb, yb, wb, hb, playerRadius << 8, actor))
							damagePlayer(2560);
						break;
					case 72:
						if (actorState[actor] != 2)
						{
							if (overlapsEntity(xb, yb, wb, hb, 2048, actor))
							{
								setEntityVelocity(actor, computeHeading(posX[actor], posY[actor], xb + (wb >> 1), yb + (hb >> 1)), (short) -448, -1);
								actorParam2[actor] = 0;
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
			// scriptId is post-incremented, so debugScriptId gets the id after the one found. Only
			// the requested id is marked as used; 80 is never marked and can repeat.
			do
				scriptPos = findEntry(scriptId++);
			while (scriptPos == -1 && scriptId < eventFlags.length);
			if (debugSkip)
				debugScriptId = scriptId;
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
		boolean hasCamera = false;
		short cmd = scriptTable[scriptPos];
		setState(6, playerFacing);
		if (cmd == -1)
			cmd = 0;
		hasCamera = (cmd & 0x20) != 0;
		cmd = (short) (cmd & 0xF);
		// If a different box is already open, the low bits are kept and 0x80 starts the closing
		// slide. drawHud calls runScriptCommand again once dialogSlide reaches 0, so the new
		// command runs after the old box has closed.
		if (dialogBox != 0 && dialogBox != cmd)
			dialogBox = dialogBox & 0xF | 0x80;
		else if (cmd != 0)
		{
			if (dialogBox != cmd)
				dialogBox = cmd | 0x40;
			GameMenu.wrapText(LanguageStrings.localizedStrings[scriptTable[scriptPos + 1]], 98, GameMenu.fontText);
			dialogLine = 0;
			if (hasCamera)
			{
				if (!debugSkip)
				{
					activeEvent = -1;
					cameraStep = 3;
					scriptPanning = true;
					centerCamera(scriptTable[scriptPos + 2] << 4, scriptTable[scriptPos + 3] << 4, -1);
				}
				cmd = (short) (cmd ^ 0x20);
				scriptPos += 4;
			} else
				scriptPos += 2;
		} else if (debugSkip)
			triggerScript(debugScriptId);
		else if (currentScript == 90)
			GameMenu.showMainMenu(0);
	}

	private static void drawHud()
	{
		int i, element, iconX, iconY, k;
		int temp;
		if ((dialogBox & 7) != 0)
		{
			element = dialogBox & 3;
			iconX = auxBuffer[2364 + element * 6 + 2];
			if ((dialogBox & 0xC0) != 0)
				iconX = iconX * sine(dialogSlide) >> 10;
			drawSprite(2364, iconX, 208, element, 11, false, -1);
		}
		resetClip();
		graphics.setColor(0);
		graphics.drawRect(4, 17, 5, 173);
		graphics.setColor(16777215);
		graphics.drawRect(3, 16, 5, 173);
		if (shownEnergy > 0)
		{
			shownEnergy = shownEnergy - (shownEnergy - energy >> 2);
			temp = shownEnergy >> 8;
			graphics.setClip(4, 17 + (172 - temp), 4, temp);
			graphics.drawImage(GameMenu.imgs[21], 4, 17, Graphics.TOP | Graphics.LEFT);
		}
		if (dialogBox != 0)
		{
			// At most three lines are shown from dialogLine. The extra arrow means further lines
			// remain.
			int lineCount = GameMenu.ml.size() - dialogLine;
			if (lineCount > 3)
				lineCount = 3;
			int boxWidth = 0;
			for (i = 0; i < lineCount; i++)
			{
				k = GameMenu.fontText.stringWidth((String) GameMenu.ml.elementAt(i + dialogLine));
				if (k > boxWidth)
					boxWidth = k;
			}
			boxWidth += 12;
			int boxX = 48;
			if ((dialogBox & 192) != 0)
				boxX = boxX + 176 - (sine(dialogSlide) * 176 >> 10);
			int boxHeight = lineCount * GameMenu.fxh + 8;
			if (boxHeight < 21)
				boxHeight = 21;
			int boxY = 188 - boxHeight;
			int textX;
			if ((dialogBox & 8) == 8)
			{
				boxWidth = boxWidth + 14;
				boxX = 176 - boxWidth >> 1;
				if ((dialogBox & 192) != 0)
					boxY = 208 - (sine(dialogSlide) * (20 + boxHeight) >> 10);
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
			k = boxY + (boxHeight - lineCount * GameMenu.fxh >> 1);
			graphics.setFont(GameMenu.fontText);
			graphics.setColor(0);
			for (i = 0; i < lineCount; i++)
			{
				graphics.drawString((String) GameMenu.ml.elementAt(i + dialogLine), textX, k, Graphics.TOP | Graphics.HCENTER);
				k = k + GameMenu.fxh;
			}
			int arrowX = boxX + (boxWidth + 3);
			int arrowY = boxY + (boxHeight - 5);
			if (dialogLine + 3 < GameMenu.ml.size())
			{
				drawSprite(2364, arrowX, arrowY, 9, 11, false, -1);
				arrowY = arrowY - 8;
			}
			drawSprite(2364, arrowX, arrowY, (animPhase & 4) == 0 ? 7 : 8, 11, false, -1);
			// The closing (0x80) and opening (0x40) slides step dialogSlide by 16 between 0 and
			// 128, so each takes 8 frames.
			if ((dialogBox & 128) != 0)
			{
				dialogSlide = dialogSlide - 16;
				if (dialogSlide < 0)
				{
					dialogSlide = 0;
					dialogBox = 0;
					runScriptCommand();
				}
			} else if ((dialogBox & 64) != 0)
			{
				dialogSlide = dialogSlide + 16;
				if (dialogSlide > 128)
				{
					dialogSlide = 128;
					dialogBox = dialogBox & 15;
				}
			}
		}

		if (bonusMode)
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

		// hintTimer works as a countdown from 100. The banner height grows over the first
		// GameMenu.fxh frames and shrinks over the last ones.
		if (hintTimer > 0)
		{
			iconX = 0;
			if (hintTimer < GameMenu.fxh)
				iconX = hintTimer;
			else if (hintTimer > 100 - GameMenu.fxh)
				iconX = 100 - hintTimer;
			else
				iconX = GameMenu.fxh;
			iconY = 208 - iconX;
			iconX = iconX + 1;
			graphics.setFont(GameMenu.fontText);
			resetClip();
			temp = GameMenu.fontText.stringWidth(LanguageStrings.localizedStrings[hintText]) + 4;
			graphics.setColor(15790224);
			graphics.fillRect(0, iconY - 1, temp, iconX);
			graphics.setColor(0);
			graphics.fillRect(0, iconY - 2, temp + 1, 1);
			graphics.fillRect(temp, iconY - 1, 1, iconX);
			if (gameMode == 3)
			{
				k = GameMenu.fontText.stringWidth(LanguageStrings.localizedStrings[56]) + 4;
				graphics.setColor(15790224);
				graphics.fillRect(176 - k, iconY - 1, k, iconX);
				graphics.setColor(0);
				graphics.fillRect(176 - k - 1, iconY - 2, k + 1, 1);
				graphics.fillRect(176 - k - 1, iconY - 1, 1, iconX);
			}
			graphics.setColor(0);
			graphics.drawString(LanguageStrings.localizedStrings[hintText], 2, iconY, Graphics.TOP | Graphics.LEFT);
			if (gameMode == 3)
				graphics.drawString(LanguageStrings.localizedStrings[56], 175, iconY, Graphics.TOP | Graphics.RIGHT);
			hintTimer--;
		}
		// bannerText holds a string index, and -1 means no banner. bannerPhase is the phase (0
		// slides in, 1 holds, 2 slides out) and bannerSlide runs from 0 to 128 in steps of 8. The
		// phases only advance while gameMode is 3.
		if (bannerText != -1)
		{
			iconX = 13;

			if (bannerPhase == 0)
				iconX += (1023 - sine(bannerSlide)) * 176 >> 10;
			else if (bannerPhase == 2)
				iconX -= 176 - (sine(bannerSlide + 128) * 176 >> 10);

			iconY = 30;

			if (bonusMode)
				iconY += 30;

			drawSprite(2364, iconX, iconY, 3, 11, false, -1);
			graphics.setColor(0);
			graphics.setFont(GameMenu.fontText);
			graphics.drawString(LanguageStrings.localizedStrings[bannerText], 75 + iconX, iconY - (GameMenu.fxh >> 1), Graphics.TOP | Graphics.HCENTER);
			if (gameMode == 3)
			{
				bannerSlide += 8;
				if (bannerSlide > 128)
				{
					if (bannerPhase == 2)
						bannerText = -1;
					else
					{
						bannerPhase++;
						bannerSlide = 0;
					}

				}
			}
		}
	}

	private static void loadStageBounds()
	{
		// In bonus mode the bounds are a fixed 320x320 pixels. Otherwise they come from stageBounds
		// in tiles, multiplied by 16.
		if (bonusMode)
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

	private static void resetLeverChain()
	{
		// Reads four records of 12 ints from triggerBase. Each marks one tile with 35 at a row
		// shifted by -3 plus layerStep.
		for (int i = 0; i < 4; i++)
		{
			int tx = levelData[triggerBase + i * 12 + 0];
			int ty = levelData[triggerBase + i * 12 + 1] - 3;
			tileMap[ty + layerStep][tx] = 35;
			drawTileBlock(-1, -1, tx, ty, 1, 1);
			triggerActive[i] = true;
		}
		leverStep = 1;
	}

	private static void enterArena(int stage)
	{
		int startEvent = 0;
		int i = 0;
		if (stage == 730)
			electricTiles = 4466;
		else if (stage == 742)
			electricTiles = 4485;
		else if (stage == 766)
			electricTiles = 4513;

		if (levelData[stage + 10 + 1] == -1 && arenaActive)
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
			// freed. foesLeft is reset before indexEvent adds to it.
			if (arenaActive && !bonusMode)
			{
				if (heldActor != -1 && kind[heldActor] == 72)
					activeSoldiers = 1;
				else
					activeSoldiers = 0;

				byte next;
				for (byte actor = actorListHead; actor != -1; actor = next)
				{
					next = nextLink[actor];

					if (kind[actor] == 76 || (kind[actor] == 72 && heldActor != actor))
						freeSlot(actor);

				}
				foesLeft = activeSoldiers + activeTanks;
			}

			arenaActive = true;
			// Map origin and size for the new stage
			arenaTileX = levelData[stage + 6];
			arenaTileY = levelData[stage + 7];
			arenaWidth = levelData[stage + 8];
			arenaHeight = levelData[stage + 9];
			arenaMinX = arenaTileX << 12;
			arenaMaxX = arenaMinX + (arenaWidth << 12);
			arenaMaxX -= 256;

			arenaMinY = arenaTileY << 12;
			arenaMaxY = arenaMinY + (arenaHeight << 12);
			arenaMaxY -= 256;
			occupancyGrid = new byte[arenaHeight][arenaWidth];
			updateOccupancy();
			areaEntered = false;
			eventStart = levelData[stage + 4];
			eventCursor = eventStart;
			eventEnd = levelData[stage + 5];

			for (i = eventStart; i <= eventEnd; i++)
				indexEvent(i);

			dropTileX = levelData[stage + 10];
			if (dropTileX != 0)
				dropTileY = levelData[stage + 10 + 1];

		}
		entryCount = (byte) (eventEnd - eventStart + 1);
	}

	private static void indexEvent(int eventIdx)
	{
		// The list area starts at 4524 and holds -1-terminated lists. This skips num of them, then
		// counts the entries of the chosen list that are not 3 into foesLeft.
		int num = levelData[eventTableBase + eventIdx * 5 + 3];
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
				foesLeft++;
	}

	private static void runArenaEvents()
	{
		if(entryCount <= 0)
			return;
		int lastActive = -1;
		// the cursor wraps from the last event back to the first one
		for(int i = 0; i < entryCount; i++, eventCursor = eventCursor == eventEnd ? eventStart : eventCursor + 1)
		{
			if(eventOffsets[eventCursor] < 0)
				continue;
			int entry = eventTableBase + eventCursor * 5;
			int cmd = levelData[eventOffsets[eventCursor]];
			if(cmd == '\004')
			{
				robotsActive = true;
				foeDown();
				nextEventCommand(eventCursor);
				lastActive = eventCursor;
				continue;
			}
			if(cmd == '\003')
			{
				spawnBossShip(0, 8);
				spawnBossShip(16 + 4, 8);
				foesLeft += 2;
				nextEventCommand(eventCursor);
				continue;
			}
			if(activeSoldiers >= 4 && cmd != '\002')
				continue;
			lastActive = eventCursor;
			byte slot = allocSlot();
			posX[slot] = levelData[entry];
			// a negative column means the actor starts half a tile further left
			if(posX[slot] < 0)
			{
				posX[slot] <<= 12;
				posX[slot] = -posX[slot];
				posX[slot] -= 0x800;
			} else
			{
				posX[slot] <<= 12;
			}
			posY[slot] = levelData[entry + 1];
			posY[slot] <<= 12;
			actorDirection[slot] = (short)levelData[entry + 2];
			actorParam2[slot] = (short)eventCursor;
			if(cmd == '\002')
			{
				actorCounter[slot] = 10;
				actorFrame[slot] = 0;
				kind[slot] = 74;
				actorState[slot] = 10;
				actorDirection[slot] &= 2;
				actorParam[slot] = 4;
				activeTanks++;
				// Negating the offset parks this entry so the loop skips it while the actor lives;
				// the landing code in updateTank negates it back and steps one past the command.
				eventOffsets[eventCursor] = -eventOffsets[eventCursor];
			} else
			if(cmd == '\005')
			{
				kind[slot] = 77;
				actorParam[slot] = 5;
				posX[slot] = playerX;
				posY[slot] = playerY;
				posZ[slot] = -15 << 12;
				foeDown();
				nextEventCommand(eventCursor);
			} else
			if(cmd == '\006')
			{
				spawnsLeft = levelData[entry + 4];
				foesLeft += spawnsLeft - 1;
				nextEventCommand(eventCursor);
				kind[slot] = 76;
				actorState[slot] = 10;
				if(posX[slot] > mapWidth << 11)
				{
					posX[slot] = (mapWidth + 5) << 12;
					flags[slot] |= 1;
				} else
				{
					posX[slot] = -5 << 12;
				}
				actorParam3[slot] = -1;
				pickHelicopterMove(slot);
			} else
			{
				activeSoldiers++;
				actorParam[slot] = -1;
				kind[slot] = 72;
				actorState[slot] = 14;
				actorCounter[slot] = 16;
				eventOffsets[eventCursor] = -eventOffsets[eventCursor];
				if(cmd == '\001')
					flags[slot] |= 8;
			}
			if(cmd != '\006')
			{
				switch(levelData[entry + 4])
				{
				case 0:
					drawTileBlock(40, 68, levelData[entry] - 1, levelData[entry + 1], 2, 2);
					break;

				case 1:
					drawTileBlock(15, 84, levelData[entry] - 1, levelData[entry + 1], 2, 2);
					break;

				case 2:
					posX[slot] += 2048;
					drawTileBlock(34, 83, levelData[entry] - 1, levelData[entry + 1], 3, 3);
					break;

				case 3:
					drawTileBlock(41, 78, levelData[entry] - 1, levelData[entry + 1], 2, 2);
					break;

				case 4:
					drawTileBlock(25, 105, levelData[entry] - 1, levelData[entry + 1], 2, 2);
					break;

				case 5:
				{
					int dest = posX[slot];
					int destXB;
					if(levelData[entry + 2] == 2)
						destXB = dest + 8192;
					else
						destXB = dest - 0x2000;
					spawnExplosion(destXB, posY[slot] - 3072, 16, 24, 4, false, false);
					spawnSparks(destXB, posY[slot], 10, (levelData[entry + 2] & 7) << 6, 256, 12);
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
					spawnExplosion(destX, posY[slot] + 4096, 24, 16, 4, false, false);
					spawnSparks(destX, posY[slot], 10, (levelData[entry + 2] & 7) << 6, 256, 12);
					int tileBase = 4358 + (levelData[entry + 4] - 6) * 6;
					copyTileBlock(tileBase - 4, true);
					break;

				case 20:
					drawTileBlock(20, 8, levelData[entry] - 1, levelData[entry + 1], 2, 2);
					break;

				case 21:
					posX[slot] += 2048;
					drawTileBlock(20, 3, levelData[entry] - 1, levelData[entry + 1], 3, 3);
					break;

				case 22:
					drawTileBlock(0, 20, levelData[entry] - 1, levelData[entry + 1], 2, 2);
					break;
				}
			}
		}

		if(lastActive == eventEnd)
			eventCursor = eventStart;
		else
		if(lastActive != -1)
			eventCursor = lastActive + 1;
	}

	private static void nextEventCommand(int slot)
	{
		eventOffsets[slot]++;
		if(levelData[eventOffsets[slot]] == -1)
			eventOffsets[slot] = -1;
	}

	private static void pickHelicopterMove(byte slot)
	{
		short newMove;
		do
			newMove = (short)(nextRandom() & 6);
		while(newMove == actorParam3[slot]);
		actorParam3[slot] = newMove;
		actorParam2[slot] = (short)levelData[helicopterTable + newMove + 1];
		if((flags[slot] & 1) != 0)
			actorParam[slot] = (short)(levelData[helicopterTable + newMove] - 3);
		else
			actorParam[slot] = (short)(levelData[helicopterTable + newMove] + 3);
	}

	private static void collectAnimatedTiles()
	{
		cooldownUntil[0] = 0L;
		cooldownUntil[1] = 0L;
		togglesLeft[0] = 0;
		togglesLeft[1] = 0;
		candidateCount = 0;
		int startCol = minX >> 4;
		int endCol = maxX >> 4;
		int startRow = minY >> 4;
		int endRow = maxY >> 4;
		short targets[] = animatedTiles[worldIndex][subStage];
		for(int t = 0; t < targets.length; t++)
		{
			for(int row = startRow; row < endRow; row++)
			{
				for(int col = startCol; col < endCol; col++)
				{
					for(int layer = 0; layer <= layerStep; layer += layerStep)
					{
						if(tileMap[row + layer][col] != targets[t] || candidateCount >= candidates.length)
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
		int camCol = cameraX >> 4;
		int camRow = cameraY >> 4;
		int phase = (int)(frameTime >> 7);
		for(int i = 0; i < candidateCount; i++)
		{
			short col = candidates[i][0];
			int dx = col - camCol;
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

		for(int i = 0; i < 2; i++)
		{
			if(frameTime <= cooldownUntil[i])
				continue;
			if(togglesLeft[i] == 0)
			{
				cooldownUntil[i] = frameTime + 2000L + (nextRandom() & 0xfff);
				togglesLeft[i] = 2 + (nextRandom() & 0x1e);
			} else
			{
				cooldownUntil[i] = frameTime + 50L + (nextRandom() & 0x3f);
			}
			togglesLeft[i]--;
		}

	}

	private static void replaceTileRun(int x, int y, int drawRow, short runA, short runB, short altA, short altB)
	{
		int count = 0;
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
		// drawRow is the row without the layer offset, matching the other redraw calls.
		drawTileBlock(-1, -1, x - count, drawRow, count, 1);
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
				for(int k = 0; k < candidates[write].length; k++)
					candidates[write][k] = candidates[read][k];

				write++;
			}

			candidateCount--;
			i--;
		}

	}

	private static int facingFrame(byte slot)
	{
		int step = actorDirection[slot] + 32 & 0x1ff;
		step >>= 6;
		if(step > 0 && step < 4)
			flags[slot] |= 1;
		else
			flags[slot] &= -2;
		return animFrames[step];
	}

	private static void updateTank(byte slot)
	{
		switch(actorState[slot])
		{
		case 15:
			posX[slot] += velX[slot];
			posY[slot] += velY[slot];
			posZ[slot] += velZ[slot];
			actorFrame[slot] = (byte)(actorFrame[slot] + 1 & 0xf);
			// Gravity is 208 per update, with the fall speed capped at 512. A positive posZ
			// means the actor has reached the ground.
			velZ[slot] += 208;
			if(velZ[slot] > 512)
				velZ[slot] = 512;
			if(posZ[slot] > 0)
			{
				activeTanks--;
				foeDown();
				short source = actorParam2[slot];
				eventOffsets[source] = -eventOffsets[source] + 1;
				if(levelData[eventOffsets[source]] == -1)
					eventOffsets[source] = -1;
				spawnExplosion(posX[slot], posY[slot], 48, 48, 6, false, true);
				freeSlot(slot);
			}
			break;

		case 10:
		{
			// actorParam serves as remaining hits here; at zero or below, the actor is
			// launched into the falling state.
			if(actorParam[slot] <= 0)
			{
				posZ[slot] = -14 << 8;
				score += 350;
				setEntityVelocity(slot, (short)(nextRandom() & 0x1ff), (short)(-56 << 3), -1);
				spawnExplosion(posX[slot], posY[slot], 32, 32, 8, false, true);
				spawnSparks(posX[slot], posY[slot], 8, 0, 512, 12);
				break;
			}
			// Shift binds after the addition. Example: playerRadius 4 gives 32 << 8 = 8192, two
			// tiles.
			int limitY = playerRadius + 28 << 8;
			if(approxDistanceTo(posX[slot], posY[slot], playerX, playerY) < limitY)
				addNearby(slot, (short)(limitY + 0x400));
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
					if(goalY > arenaMaxY - 4096)
						goalY = arenaMaxY - 4096;
					else
					if(goalY < arenaMinY + 4096)
						goalY = arenaMinY + 4096;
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
					if(goalX > arenaMaxX - 4096)
						goalX = arenaMaxX - 4096;
					else
					if(goalX < arenaMinX + 4096)
						goalX = arenaMinX + 4096;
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
				int heading = 16 - actorFrame[slot] << 5 & 0x1ff;
				actorCounter[slot] = 60;
				fireRocket(slot, heading);
			}
			break;
		}
		}
	}

	private static void fireRocket(byte owner, int heading)
	{
		byte slot = allocSlot();
		velX[slot] = (short)sine(heading);
		velY[slot] = (short)cosine(heading);
		if(kind[owner] == 74)
		{
			posX[slot] = posX[owner] + (velX[slot] << 1);
			posY[slot] = posY[owner] + (velY[slot] << 1);
			posZ[slot] = -4096;
		} else
		{
			posX[slot] = posX[owner] + velX[slot];
			posY[slot] = posY[owner] + velY[slot];
			posZ[slot] = -14 << 8;
		}
		actorFrame[slot] = (byte)((528 - heading & 0x1ff) >> 5);
		if(actorFrame[slot] > 8)
		{
			actorFrame[slot] = (byte)(16 - actorFrame[slot]);
			flags[slot] |= 1;
		}
		actorFrame[slot] <<= 1;
		kind[slot] = 75;
		// The tile under the new shot is looked up by its low byte, and bit 2 of its tileFlags
		// entry sets flag 4.
		if((tileFlags[tileMap[posY[slot] >> 12][posX[slot] >> 12] & 0xff] & 2) != 0)
			flags[slot] |= 4;
	}

  private static void updateSoldier(byte actor)
  {
    if (actor == heldActor)
    {
      actorFrame[actor] = 93;
      actorTimer[actor]++;
      if ((actorTimer[actor] & 0x4) == 0) {
        actorFrame[actor] += 1;
      }
      if (playerState != 12)
      {
        posX[actor] = playerX;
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
            flags[actor] = ((byte)(flags[actor] & 0xFFFFFFFD));
            return;
          }
          timer = 2;
        }
        actorFrame[actor] = ((byte)(timer + 90));
        return;
      }
      // After 21 ticks the actor ends; activeSoldiers and foesLeft drop together.
      activeSoldiers--;
      foeDown();
      if ((foesLeft != 0) || (dropTileX == 0))
      {
        freeSlot(actor);
        return;
      }
      // Reuses the slot at tile (dropTileX, dropTileY), offset half a tile across and 15/16 of a
      // tile down.
      posX[actor] = (2048 + (dropTileX << 12));
      posY[actor] = (3840 + (dropTileY << 12));
      kind[actor] = 4;
      actorFrame[actor] = 3;
      actorCounter[actor] = 0;
      velX[actor] = 0;
      velY[actor] = ((short)(3 + actorFrame[actor]));
      if (checkpoint == 0) {
        triggerScript(11);
      }
      return;
    case 23: 
    case 7: 
      int dist1 = approxDistance(posX[actor], posY[actor]);
      if (dist1 < 8192) {
        addNearby(actor, (short)5632);
      }
      int tx = actorParam2[actor] << 8;
      int ty = actorParam3[actor] << 8;
      int dist2 = approxDistance(tx, ty);
      if ((dist2 > 20480) || (dist2 < 10240))
      {
        pickDirection(actor);
        tx = actorParam2[actor] << 8;
        ty = actorParam3[actor] << 8;
      }
      if (actorParam[actor] == -1)
      {
        chaseTarget(actor);
        return;
      }
      actorDirection[actor] = computeHeading(posX[actor], posY[actor], tx, ty);
      actorTimer[actor] = ((byte)(actorTimer[actor] + 1));
      int facing = facingFrame(actor) << 3;
      actorFrame[actor] = ((byte)(facing + (actorTimer[actor] & 0x7) + 0));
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
      if (nx < arenaMinX) {
        nx = arenaMinX;
      } else if (nx > arenaMaxX) {
        nx = arenaMaxX;
      }
      int tileX = (nx >> 12) - arenaTileX;
      int tileY = (posY[actor] >> 12) - arenaTileY;
      if ((occupancyGrid[tileY][tileX] & 0x1) == 0) {
        posX[actor] = nx;
      } else {
        tileX = (posX[actor] >> 12) - arenaTileX;
      }
      int ny = posY[actor] + (cosine(actorDirection[actor]) * speed >> 10);
      if (ny < arenaMinY) {
        ny = arenaMinY;
      } else if (ny > arenaMaxY) {
        ny = arenaMaxY;
      }
      int tileY2 = (ny >> 12) - arenaTileY;
      if ((occupancyGrid[tileY2][tileX] & 0x1) == 0) {
        posY[actor] = ny;
      }
      return;
    case 8: 
      velZ[actor] = ((short)(velZ[actor] + 384));
      posX[actor] += velX[actor];
      posY[actor] += velY[actor];
      posZ[actor] += velZ[actor];
      actorFrame[actor] = 23;
      if (posZ[actor] > 0)
      {
        pickDirection(actor);
        actorState[actor] = 7;
      }
      return;
    case 10: 
      chaseTarget(actor);
      return;
    case 14: 
      stepActor(actor, 640);
      actorTimer[actor] = ((byte)(actorTimer[actor] + 1 & 0x7));
      int dirFrame = animFrames[actorDirection[actor]] << 3;
      actorFrame[actor] = ((byte)(dirFrame + actorTimer[actor] + 0));
      if ((actorDirection[actor] > 0) && (actorDirection[actor] < 4)) {
        flags[actor] = ((byte)(flags[actor] | 0x1));
      } else {
        flags[actor] = ((byte)(flags[actor] & 0xFFFFFFFE));
      }
      // After the countdown the actor waits until it is inside the area, then opens its spawn door
      // and starts seeking.
      if (actorCounter[actor] == 0)
      {
        if (isInsideArea(actor))
        {
          openSpawnDoor(actorParam2[actor]);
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
      posZ[actor] += velZ[actor];
      velZ[actor] = ((short)(velZ[actor] + 384));
      if (actorParam2[actor] == 1) {
        handleContacts(actor);
      }
      if (checkCollision(actor)) {
        switch (worldIndex)
        {
        case 0:
        case 4: 
          if (hitCover)
          {
            score += 100;
            actorState[actor] = 17;
            actorCounter[actor] = 6;
            velZ[actor] = 0;
            actorFrame[actor] = 96;
            GameMenu.playSound(8);
          }
          reverseVelocity(actor);
          break;
        case 2: 
          if (!hitCover) {
            reverseVelocity(actor);
          }
          break;
        case 3: 
          // posZ is height with negative meaning up; -2048 is at least 8 pixels off the ground.
          if (((hitCover) || (velY[actor] > 0)) && (posZ[actor] <= -2048))
          {
            GameMenu.playSound(4);
            actorState[actor] = 21;
            posY[actor] -= 3584;
            actorFrame[actor] = 93;
            if (velY[actor] > 0) {
              actorParam[actor] = 500;
            } else {
              actorParam[actor] = ((short)((posY[actor] >> 12) - 1));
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
      // In this state actorParam2 is used as a switch, not as a target.
      if ((actorParam2[actor] == 1) && (posZ[actor] < 2048)) {
        bumpNearbyEntities(actor, 4096);
      }
      if (posZ[actor] > 0)
      {
        // Bounce on landing, losing speed each time
        posZ[actor] = 0;
        if (actorState[actor] != 17)
        {
          velZ[actor] = ((short)(-velZ[actor] >> 2));
          velX[actor] = ((short)(velX[actor] - velX[actor] / 3));
          velY[actor] = ((short)(velY[actor] - velY[actor] / 3));
          // In this state actorParam counts the bounces left; at zero the actor goes to state
          // 2 from tick 12.
          actorParam[actor] = ((short)(actorParam[actor] - 1));
          if (actorParam[actor] == 0)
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
      posZ[actor] += velZ[actor];
      if (posZ[actor] > 0) {
        posZ[actor] = 0;
      } else {
        velZ[actor] = ((short)(velZ[actor] + 192));
      }
      if (actorCounter[actor] > 0)
      {
        actorCounter[actor] = ((short)(actorCounter[actor] - 1));
      }
      else
      {
        actorState[actor] = 2;
        actorTimer[actor] = 21;
      }
      return;
    case 21: 
      actorTimer[actor] = ((byte)(actorTimer[actor] + 1 & 0x3));
      actorFrame[actor] = ((byte)(93 + (actorTimer[actor] >> 1)));
      posX[actor] += velX[actor];
      posY[actor] += velY[actor];
      if (velY[actor] < 0) {
        velY[actor] = ((short)(velY[actor] + 128));
      } else if (velY[actor] > 0) {
        velY[actor] = ((short)(velY[actor] - 128));
      }
      if (velX[actor] < 0) {
        velX[actor] = ((short)(velX[actor] + 128));
      } else if (velX[actor] > 0) {
        velX[actor] = ((short)(velX[actor] - 128));
      }
      posZ[actor] += velZ[actor];
      velZ[actor] = ((short)(velZ[actor] + 384));
      if (velZ[actor] > 2560) {
        velZ[actor] = 2560;
      }
      int screenY = posY[actor] + posZ[actor] >> 8;
      if (screenY - cameraY > 240)
      {
        activeSoldiers--;
        foeDown();
        freeSlot(actor);
      }
      else if (actorDirection[actor] == 0)
      {
        int row = screenY >> 4;
        if (row < actorParam[actor]) {
          actorParam[actor] = ((short)row);
        }
      }
      break;
    }
  }
  
  private static void foeDown()
  {
    foesLeft -= 1;
    if (foesLeft == 0)
    {
      arenaActive = false;
      occupancyGrid = null;
      if (!bonusMode)
      {
        bannerText = 36;
        bannerSlide = 0;
        bannerPhase = 0;
      }
      if (electricTiles != -1) {
        clearElectricTiles(electricTiles);
      }
    }
  }
  
  private static void reverseVelocity(byte actor)
  {
    if (velX[actor] < 0) {
      posX[actor] = ((posX[actor] & 0xFFF000) + 4096);
    } else if (velX[actor] > 0) {
      posX[actor] = ((posX[actor] & 0xFFF000) - 256);
    }
    if (velY[actor] < 0) {
      posY[actor] = ((posY[actor] & 0xFFF000) + 4096);
    } else if (velY[actor] > 0) {
      posY[actor] = ((posY[actor] & 0xFFF000) - 256);
    }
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
      if (actorParam[actor] != -1)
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
          fireRocket(actor, actorDirection[actor]);
          actorCounter[actor] = 45;
        }
      }
    }
    else if (actorState[actor] == 10)
    {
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
    int heading = (computeHeading(posX[actor], posY[actor], playerX, playerY) + 288 & 0x1FF) >> 6;
    byte dir = (byte)heading;
    if (actorParam[actor] != -1)
    {
      // Release the tiles reserved around the previous target
      int originX = (actorParam2[actor] >> 4) - arenaTileX;
      int originY = (actorParam3[actor] >> 4) - arenaTileY;
      for (int dy = -1; dy < 2; dy++)
      {
        int ty = dy + originY;
        if ((ty >= 0) && (ty < arenaHeight)) {
          for (int dx = -1; dx < 2; dx++)
          {
            int tx = dx + originX;
            if ((tx >= 0) && (tx < arenaWidth)) {
              occupancyGrid[ty][tx] = ((byte)(occupancyGrid[ty][tx] & 0xFD));
            }
          }
        }
      }
    }
    int step = nextRandom() & 0x1;
    if (step == 0) {
      step--;
    }
    do
    {
      int nx = directionVectors[dir][0] + playerX;
      if ((nx > arenaMinX) && (nx < arenaMaxX))
      {
        int tileX = nx >> 12;
        int ny = directionVectors[dir][1] + playerY;
        if ((ny > arenaMinY) && (ny < arenaMaxY))
        {
          int tileY = ny >> 12;
          int gx = tileX - arenaTileX;
          int gy = tileY - arenaTileY;
          if (occupancyGrid[gy][gx] == 0)
          {
            int cx = (tileX << 4) + 8;
            int cy = (tileY << 4) + 8;
            int dist = approxDistanceTo(cx << 8, cy << 8, playerX, playerY);
            if ((dist < 20480) && (dist > 10240) && (traceDirection(cx << 8, cy << 8) != -1))
            {
              actorDirection[actor] = computeHeading(posX[actor], posY[actor], playerX, playerY);
              actorParam2[actor] = ((short)cx);
              actorParam3[actor] = ((short)cy);
              // Reserve the tiles around the new target
              for (int dy = -1; dy < 2; dy++)
              {
                int ny2 = dy + gy;
                if ((ny2 >= 0) && (ny2 < arenaHeight)) {
                  for (int dx = -1; dx < 2; dx++)
                  {
                    int nx2 = dx + gx;
                    if ((nx2 >= 0) && (nx2 < arenaWidth)) {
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
    actorParam[actor] = ((short)dir);
    return dir;
  }
  
  private static void stepActor(byte actor, int amount)
  {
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
   * The minimum bounds are inclusive; arenaMaxX is inclusive and arenaMaxY exclusive.
   */
  private static boolean isInsideArea(byte actor)
  {
    if (posX[actor] < arenaMinX) {
      return false;
    }
    if (posX[actor] > arenaMaxX) {
      return false;
    }
    if (posY[actor] < arenaMinY) {
      return false;
    }
    return posY[actor] < arenaMaxY;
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
    if (dx > dy) {
      distance = (dx + (dy >> 2));
    } else {
      distance = (dy + (dx >> 2));
    }
    return (short)((ratio + (dir << 8) >> 2) + 128 & 0x1FF);
  }
  
  private static void spawnSparks(int x, int y, int count, int baseAngle, int spread, int frame)
  {
    if (sparkSlot == -1) {
      sparkSlot = allocSlot();
    }
    kind[sparkSlot] = 67;
    actorFrame[sparkSlot] = ((byte)frame);
    actorParam[sparkSlot] = ((short)(byte)count);
    int half = spread >> 1;
    for (int i = 0; i < count; i++)
    {
      int angle = nextRandom() % half + baseAngle & 0x1FF;
      sparkFrame[i] = ((byte)((nextRandom() & 0xFF) % 12));
      int vx = sine(angle) * ((nextRandom() & 0xFF) + 100) >> 7;
      sparkX[i] = (x + vx);
      sparkVx[i] = ((short)vx);
      int vy = cosine(angle) * ((nextRandom() & 0xFF) + 100) >> 7;
      sparkY[i] = (y + vy);
      sparkVy[i] = ((short)vy);
      sparkLife[i] = ((byte)((nextRandom() & 0x7) + 8));
    }
  }
  
  private static void updateSparks(byte actor)
  {
    int alive = 0;
    for (int i = 0; i < actorParam[actor]; i++) {
      if (sparkLife[i] > 0)
      {
        alive = 1;
        sparkLife[i] = ((byte)(sparkLife[i] - 1));
        sparkX[i] += sparkVx[i];
        sparkY[i] += sparkVy[i];
        if ((sparkFrame[i] & 0x3) == 3) {
          sparkFrame[i] = ((byte)(sparkFrame[i] & 0xFC));
        } else {
          sparkFrame[i] = ((byte)(sparkFrame[i] + 1));
        }
      }
    }
    // Once every spark has died, sparkSlot is reset so the next burst allocates a new slot.
    if (alive == 0)
    {
      sparkSlot = -1;
      freeSlot(actor);
    }
  }
  
  private static void drawSparks(byte actor)
  {
    byte frame = actorFrame[actor];
    for (int i = 0; i < actorParam[actor]; i++) {
      if (sparkLife[i] > 0)
      {
        drawSprite(1152, (sparkX[i] >> 8) - cameraX, (sparkY[i] >> 8) - cameraY, frame + sparkFrame[i], 14, false, -1);
      }
    }
  }
  
  private static void initDirectionTable()
  {
    directionVectors = new int[8][2];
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
            prev = next;
          }
        }
      } while (next != -1);
      pass++;
    } while ((swapped != 0) && (pass < maxPasses));
  }
  
   private static void punchActor(byte slot) {
      int halfDx = posX[slot] - playerX >> 1;
      int halfDy = posY[slot] - playerY >> 1;
      spawnEffect(halfDx + playerX, halfDy + playerY - 4096, 0);
      switch(kind[slot]) {
      case 5:
         explodeBarrel(slot);
         return;
      case 7:
         GameMenu.playSound(0);
         actorParam[slot]--;
         if (actorParam[slot] == 2 && actorFrame[slot] != 2) {
            spawnExplosion(posX[slot], posY[slot], 64, 20, 4, true, true);
            actorFrame[slot] = 2;
            actorCounter[slot] = 90;
            return;
         }

         if (actorParam[slot] > 0) {
            return;
         }

         removeEntity(slot);
         return;
      case 9:
         --actorParam[slot];
         if (actorParam[slot] > 0) {
            GameMenu.playSound(0);
            return;
         }

         // earlier kills fall through to the camera focus of case 3
         switch(bossKills) {
         case 0:
            eventFlags[84] = true;
         case 1:
            queuedScript = 86 + bossKills;
         case 3:
            int other = beamSlots[bossKills == 3 ? 2 : bossKills];
            activeEvent = -other;
            centerCamera((posX[other] >> 8) + 32, posY[other] >> 8, -1);
            cameraStep = 3;
            cameraDelay = 20;
            break;
         case 4:
            endingTimer = 40;
            arenaActive = true;
            break;
         default:
            break;
         }

         spawnExplosion(posX[slot], posY[slot], 32, 40, 6, false, true);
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
         setEntityVelocity(slot, (short)1280, (short)-768, playerFacing);
         actorParam2[slot] = 0;
         GameMenu.playSound(7);
         return;
      case 74:
         if (actorParam[slot] > 0) {
            actorParam[slot]--;
         }

         GameMenu.playSound(0);
         return;
      case 78:
         actorParam[slot]--;
         setEntityVelocity(slot, (short)1280, (short)-768, playerFacing);
         spawnExplosion(posX[slot], posY[slot] + posZ[slot] - 4096, 8, 8, 1, false, true);
         actorState[slot] = 19;
         actorCounter[slot] = 20;
         GameMenu.playSound(7);
      }
   }

   private static void removeEntity(byte slot) {
      spawnExplosion(posX[slot], posY[slot], 64, 20, 4, true, true);
      freeSlot(slot);
      spawnSparks(posX[slot], posY[slot], 4, 0, 512, 12);
   }

   private static void setEntityVelocity(int slot, short angle, short zSpeed, int mode) {
      if (mode == -1) {
         short dirAngle = (short)(angle + 256 & 511);
         velX[slot] = (short)sine(dirAngle);
         velY[slot] = (short)cosine(dirAngle);
      } else {
         velX[slot] = velY[slot] = 0;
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

      velZ[slot] = zSpeed;
      if (kind[slot] == 72) {
         if (actorState[slot] == 14) {
            openSpawnDoor(actorParam2[slot]);
         }

         actorTimer[slot] = 0;
         actorFrame[slot] = 90;
         actorParam[slot] = 3;
         actorParam3[slot] = 0;
         if (mode != -1) {
            actorDirection[slot] = (short)mode;
         }

         // Bit 0 follows the global playerFacing, not the mode argument.
         if (playerFacing > 2) {
            flags[slot] = (byte)(flags[slot] | 1);
         } else {
            flags[slot] &= -2;
         }
      }

      actorState[slot] = 15;
   }

   private static void addNearby(byte actor, short range) {
      // Only recorded in strongForm; once all 8 entries are used, later events are dropped.
      if (strongForm && nearbyCount < nearbyActors.length) {
         nearbyActors[nearbyCount] = actor;
         nearbyRanges[nearbyCount] = range;
         nearbyCount++;
      }

   }

   private static boolean bumpNearbyEntities(byte slot, int radius) {
      for(byte other = actorListHead; other != -1; other = nextLink[other]) {
         if (other != slot && approxDistanceTo(posX[other], posY[other], posX[slot], posY[slot]) < radius) {
            switch(kind[other]) {
            case 5:
               if (actorCounter[other] == 0) {
                  explodeBarrel(other);
                  if (kind[slot] == 74 && actorParam[slot] > 0) {
                     actorParam[slot] -= 2;
                  }
               }
               break;
            case 7:
               removeEntity(other);
               break;
            case 72:
               if (actorState[other] == 7 || actorState[other] == 10) {
                  setEntityVelocity(other, (short)256, (short)-112, actorDirection[slot]);
                  actorParam2[other] = 0;
                  GameMenu.playSound(0);
                  if (kind[slot] == 72) {
                     score += comboMultiplier;
                     comboMultiplier *= 3;
                  }
               }
               break;
            case 74:
               if (kind[slot] == 7) {
                  if (actorParam[other] > 0) {
                     actorParam[other] -= 2;
                  }

                  removeEntity(slot);
                  break;
               }

               if (kind[slot] != 74) {
                  --actorParam[other];
                  if (kind[slot] == 72) {
                     actorParam2[slot] = 0;
                  } else {
                     velX[slot] = (short)(-velX[slot] >> 1);
                     velY[slot] = (short)(-velY[slot] >> 1);
                  }
               }
            }
         }
      }

      return false;
   }

   private static void hitBombSpot(int dataIndex, int activeIndex, boolean force, short direction) {
      int worldX = (levelData[dataIndex + 0] << 12) + (levelData[dataIndex + 2] << 11);
      int worldY = (levelData[dataIndex + 1] << 12) + (levelData[dataIndex + 3] << 11);
      int angle = direction << 6;
      // blockHits is shared with hitBreakable, so hits on either kind of target count toward the
      // same third hit.
      ++blockHits;
      if (blockHits >= 3 || levelData[dataIndex + 11] == 24 || force) {
         blockHits = 0;
         copyTileBlock(dataIndex, true);
         triggerActive[activeIndex] = false;
         spawnSparks(worldX, worldY, 12, angle, 240, levelData[dataIndex + 11]);
         GameMenu.playSound(1);
      } else {
         GameMenu.playSound(3);
         spawnSparks(worldX, worldY, 6, angle, 200, levelData[dataIndex + 11]);
      }

   }

   private static void hitBreakable(int entryBase, int index, boolean force) {
      int worldX = (levelData[entryBase + 0] << 12) + (levelData[entryBase + 2] << 11);
      int worldY = (levelData[entryBase + 1] << 12) + (levelData[entryBase + 3] << 11);
      ++blockHits;
      if (blockHits >= 3 || force) {
         blockHits = 0;
         spawnExplosion(levelData[entryBase + 0] << 12, levelData[entryBase + 1] << 12, 32, 32, 10, true, false);
         blockTimer = 10;
         blockIndex = entryBase;
         triggerActive[index] = false;
         pendingSparks = levelData[entryBase + 11];
         score += 250;
      } else {
         spawnSparks(worldX, worldY, 6, playerFacing << 6, 200, levelData[entryBase + 11]);
         GameMenu.playSound(3);
      }

   }

   private static void openSpawnDoor(short id) {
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

      eventOffsets[id] = -eventOffsets[id] + 1;
      if (levelData[eventOffsets[id]] == -1) {
         eventOffsets[id] = -1;
      }

   }

   private static void advanceDialog() {
      if (consumeKey(512)) {
         if (dialogLine + 3 >= GameMenu.ml.size()) {
            if (!scriptPanning) {
               runScriptCommand();
            }
         } else {
            dialogLine += 3;
         }
      }

   }

   private static boolean loadResources() {
      InputStream resourceAsStream = Hulk.gameScreen.getClass().getResourceAsStream("/char.bin");

      try {
         levelData = new int[5508];

         for(int i = 0; i < levelData.length; ++i) {
            // stored as signed bytes
            int read = resourceAsStream.read();
            if (read > 127) {
               read -= 256;
            }

            levelData[i] = read;
         }
      } catch (Exception ignored) {
      } finally {
         try { resourceAsStream.close(); } catch (Exception e) { }
      }

      resourceAsStream = Hulk.gameScreen.getClass().getResourceAsStream("/short.bin");

      try {
         auxBuffer = new int[3428];

         for(int i = 0; i < auxBuffer.length; ++i) {
            // big-endian signed 16-bit values
            int read = resourceAsStream.read();
            int low = resourceAsStream.read() & 255;
            if ((read & 128) != 0) {
               auxBuffer[i] = low | -65536 | read << 8;
            } else {
               auxBuffer[i] = low | read << 8;
            }
         }
      } catch (Exception ignored) {
      } finally {
         try { resourceAsStream.close(); } catch (Exception e) { }
      }

      return true;
   }

   private static final void spawnEffect(int x, int y, int frame) {
      byte slot = allocSlot();
      kind[slot] = -10;
      if (frame == 0) {
         actorFrame[slot] = (byte)((nextRandom() & 127) % 6);
      } else {
         actorFrame[slot] = (byte)frame;
      }

      posX[slot] = x;
      posY[slot] = y;
   }

   private static final void pushCarsOffPlayer() {
      byte next;
      for(byte cur = actorListHead; cur != -1; cur = next) {
         next = nextLink[cur];
         if (kind[cur] == 7) {
            while(checkPlayerHit(cur, 32, 12)) {
               posY[cur] += 4096;
            }
         }
      }

   }

   private static void updateMine(byte slot) {
      if (actorState[slot] == 6) {
         if (approxDistance(posX[slot], posY[slot]) < 8192) {
            actorState[slot] = 10;
            actorCounter[slot] = 0;
         }
      } else if (actorCounter[slot] >= 10) {
         spawnSparks(posX[slot], posY[slot], 6, 0, 512, 12);
         spawnExplosion(posX[slot], posY[slot], 32, 32, 4, true, true);
         freeSlot(slot);
      } else {
         actorFrame[slot] = (byte)levelData[4351 + actorCounter[slot] % 7];
         actorCounter[slot]++;
      }

   }

   private static void electrifyTiles(int start) {
      // This runs only while no tile list is registered. clearElectricTiles resets electricTiles to -1,
      // which allows the next one.
      if (electricTiles == -1) {
         electricTiles = start;

         while(true) {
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

   private static void clearElectricTiles(int pos) {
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

         electricTiles = -1;
         return;
      }
   }

   private static void spawnBossShip(int x, int y) {
      byte slot = allocSlot();
      kind[slot] = 78;
      posX[slot] = x << 12;
      posY[slot] = y << 12;
      posZ[slot] = -9216;
      actorFrame[slot] = 0;
      actorParam2[slot] = -1;
      actorTimer[slot] = (byte)nextRandom();
      actorState[slot] = 22;
      actorDirection[slot] = 0;
      actorParam[slot] = 3;
   }

   static void saveCheckpoint() {
      GameMenu.savedCheckpoint = (byte)checkpoint;
      savedStrongForm = strongForm;
      bannerText = 37;
      bannerSlide = bannerPhase = 0;
      if (energy < 22016) {
         energy = 22016;
      }

      GameMenu.savedEnergy = (byte)(energy >> 9);
      if (worldIndex == 0) {
         GameMenu.savedLevel = 0;
      } else if (worldIndex == 1) {
         GameMenu.savedLevel = (byte)(1 + subStage);
      } else {
         GameMenu.savedLevel = (byte)(worldIndex + 3);
      }

      GameMenu.writeSave();
   }

   private static void restoreTriggers(int count) {
      for(int i = 0; i < count; ++i) {
         if (triggerActive[i]) {
            triggerActive[i] = false;
            int base = triggerBase + i * 12;
            switch(levelData[base + 10]) {
            case 0:
               int x = levelData[base + 0];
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
      GameMenu.openPopup((byte)4);
      GameMenu.addPopupItem(LanguageStrings.localizedStrings[level], false);
      GameMenu.addPopupItem(LanguageStrings.localizedStrings[17] + " " + score, false);
      // A time bonus is added only when GameMenu.stoppedTime is nonzero. Example: limit 120 and
      // time 100 give 20 * 250 = 5000. Out of energy gives no bonus.
      if (GameMenu.stoppedTime != 0L) {
         int limit = 120;
         if (bonusIndex == 4) {
            limit += 30;
         }

         int remaining = limit - (int)GameMenu.stoppedTime;
         if (remaining < 0 || energy == 0) {
            remaining = 0;
         }

         int bonus = remaining * 250;
         GameMenu.addPopupItem(LanguageStrings.localizedStrings[186] + " " + bonus, false);
         score += bonus;
         GameMenu.addPopupItem(LanguageStrings.localizedStrings[187] + " " + score, false);
      }

      GameMenu.addPopupItem(LanguageStrings.localizedStrings[22], true);
   }

   private static void updateOccupancy() {
      if (occupancyGrid != null) {
         int mask = 17;
         if (worldIndex != 3 && worldIndex != 8) {
            mask |= 2;
         }

         for(int row = 0; row < arenaHeight; ++row) {
            for(int col = 0; col < arenaWidth; ++col) {
               if ((tileFlags[tileMap[row + arenaTileY][col + arenaTileX] & 255] & mask) != 0) {
                  occupancyGrid[row][col] = (byte)(occupancyGrid[row][col] | 1);
               } else {
                  occupancyGrid[row][col] = (byte)(occupancyGrid[row][col] & -2);
               }
            }
         }
      }

   }
}
