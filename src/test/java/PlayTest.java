/*
 * Drives the game end to end with simulated key presses, from the main menu through New Game,
 * Continue, the pause popup, game over, the world and sub-stage changes and the level select. Each
 * test checks the screens it passes, the static state of GameMenu and GameCanvas, and the bytes
 * written to the save record. The record store and those statics carry over between tests, so
 * methods run in ascending name order. Most tests end by quitting back to the menu.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The play jobs, each from the main menu through the running game, driven with keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends Play {
    @Test
    public void a1NewGameGoesThroughTheStoryAndLoadingToWorld0AtItsStartTile() throws Exception {
        // Wipes the save first, so New Game goes straight to screen 17 with no saved checkpoint,
        // and a second LEFT_SOFT passes screen 50 into play.
        freshSave();
        playMenu();
        press(Emu.LEFT_SOFT);
        shown(17);
        assertEquals(0, GameMenu.savedCheckpoint);
        press(Emu.LEFT_SOFT);
        shown(50);
        inPlay();
        assertArrayEquals(new int[] {0, 0, 0, 44032}, new int[] {GameCanvas.worldIndex, GameCanvas.subStage, GameCanvas.checkpoint, GameCanvas.energy});
        // The expected start tile is startPositions[world][subStage], here [0][0].
        byte[] start = ((byte[][][]) Emu.get(GameCanvas.class, "startPositions"))[0][0];
        assertArrayEquals(new int[] {start[0], start[1]}, new int[] {tileX(), tileY()});
        // The map begins with a width byte and a height byte, then 2 * h rows of w tile bytes;
        // tileMap is masked with 0xff so tiles of 128 and up compare as unsigned.
        java.io.InputStream in = PlayTest.class.getResourceAsStream("/level_1.map");
        int w = in.read(), h = in.read();
        assertArrayEquals(new int[] {w, h}, new int[] {gc("mapWidth"), gc("layerStep")});
        for (int r = 0; r < 2 * h; r++)
            for (int c = 0; c < w; c++)
                assertEquals(r + "," + c, in.read(), GameCanvas.tileMap[r][c] & 0xff);
        quitToMenu();
    }

    @Test
    public void a2TheCheckpointReachedInPlayIsSavedContinueStartsThereAndNewGameAsksAndClearsIt() throws Exception {
        newGame();
        // k is the checkpoint that flying into trigger cp must store, as the wait on
        // savedCheckpoint shows.
        int cp = trigger(22), k = ld(cp + 11);
        flyInto(cp);
        Emu.waitFor("checkpoint save", 3000, () -> GameMenu.savedCheckpoint == k);
        assertEquals(k, GameCanvas.checkpoint);
        // Record bytes 2 and 3 hold the saved level, still 0 in world 0, and the checkpoint k.
        assertArrayEquals(new byte[] {0, (byte) k}, java.util.Arrays.copyOfRange(record(), 2, 4));
        quitToMenu();
        playMenu();
        press(Emu.LEFT_SOFT);
        Emu.onScreen(15);
        // Once a checkpoint is saved, the menu opens with item 1 selected rather than item 0.
        assertEquals("Continue is the default", 1, selected());
        press(Emu.LEFT_SOFT);
        inPlay();
        assertEquals(0, GameCanvas.worldIndex);
        assertEquals(k, GameCanvas.checkpoint);
        assertAt(checkpoint(0, 0, k));
        quitToMenu();
        playMenu();
        press(Emu.LEFT_SOFT);
        Emu.onScreen(15);
        // UP moves from Continue to New Game, which asks first on screen 18; the save stays
        // untouched while the question is open.
        presses(Emu.UP, Emu.LEFT_SOFT);
        Emu.onScreen(18);
        assertEquals("No is the default", 1, selected());
        assertEquals(k, GameMenu.savedCheckpoint);
        // Only choosing Yes clears the checkpoint, both in memory and in record byte 3.
        presses(Emu.UP, Emu.LEFT_SOFT);
        shown(17);
        assertEquals(0, GameMenu.savedCheckpoint);
        assertEquals(0, record()[3]);
    }

    @Test
    public void a3ThePausePopupTogglesSoundOpensHelpResumesAndQuitsOnYesOnlyAndHideNotifyPauses() throws Exception {
        newGame();
        settle();
        press(Emu.RIGHT_SOFT);
        popup(0);
        press(Emu.DOWN);
        for (int round = 0; round < 2; round++) {
            boolean before = GameMenu.sound;
            assertEquals(1, selected());
            press(Emu.LEFT_SOFT);
            Emu.waitFor("sound toggled", 3000, () -> GameMenu.sound != before);
            assertEquals(text(GameMenu.sound ? 30 : 31), lines().get(2));
            assertEquals(GameMenu.sound ? 1 : 0, record()[1]);
            assertEquals(0, GameMenu.menuContext);
        }
        // Item 2 opens help on screen 6; RIGHT_SOFT returns to the pause popup with item 0
        // selected, and item 0 resumes play in mode 3.
        presses(Emu.DOWN, Emu.LEFT_SOFT);
        popup(20);
        assertEquals(6, GameMenu.curScreen);
        press(Emu.RIGHT_SOFT);
        popup(0);
        assertEquals(0, selected());
        press(Emu.LEFT_SOFT);
        frames(3);
        assertEquals("resumed", 3, GameCanvas.gameMode);

        // Runs between frames so that hideNotify does not race the game loop. It must open the
        // same pause popup, where UP from item 0 wraps round to item 3.
        Emu.between(() -> { Hulk.gameScreen.hideNotify(); return null; });
        popup(0);
        press(Emu.UP);
        assertEquals(3, selected());
        press(Emu.LEFT_SOFT);
        // The quit question defaults to No, and choosing No does not quit. The helper then quits,
        // which leaves gameMode at 1.
        popup(1);
        assertEquals("No is the default", 1, selected());
        press(Emu.LEFT_SOFT);
        quitFromPause();
        assertEquals(1, GameCanvas.gameMode);
    }

    /** The checkpoint is taken with under half the energy, which it saves as exactly half. */
    @Test
    public void a4GameOverOffersTryAgainFromTheCheckpointWithHalfEnergyAndQuitAsksFirst() throws Exception {
        newGame();
        settle();
        Emu.between(() -> Emu.call(GameCanvas.class, "damagePlayer", 7680));
        assertTrue(GameCanvas.energy < 22016);
        // At this energy the checkpoint saves half of the starting 44032, which is 22016; record
        // byte 5 stores it shifted right by 9, so 22016 >> 9 = 43.
        int cp = trigger(22), k = ld(cp + 11);
        flyInto(cp);
        Emu.waitFor("checkpoint save", 3000, () -> GameMenu.savedCheckpoint == k);
        assertEquals(22016 >> 9, record()[5]);
        // Game over shows texts 184 and 185 with Try Again selected. Trying again restores exactly
        // 22016 energy and puts the player on checkpoint k's tile.
        die();
        assertEquals(text(184), lines().get(0));
        assertEquals(text(185), lines().get(1));
        assertEquals(0, selected());
        press(Emu.LEFT_SOFT);
        inPlay();
        assertEquals(22016, GameCanvas.energy);
        assertEquals(k, GameCanvas.checkpoint);
        assertAt(checkpoint(0, 0, k));
        die();
        // Quit from game over asks first with No selected; No returns to popup 3, and a second
        // attempt answered Yes leaves on screen 2.
        presses(Emu.DOWN, Emu.LEFT_SOFT);
        popup(1);
        assertEquals(1, selected());
        press(Emu.LEFT_SOFT);
        popup(3);
        presses(Emu.DOWN, Emu.LEFT_SOFT);
        popup(1);
        presses(Emu.UP, Emu.LEFT_SOFT);
        Emu.onScreen(2);
    }

    @Test
    public void a5TheLevelEndLoadsTheNextWorldAndWorld1sExitsLeadThroughItsFourSubStages() throws Exception {
        newGame();
        // Row 1 of startPositions holds the start tile of each of world 1's four sub-stages.
        byte[][] start = ((byte[][][]) Emu.get(GameCanvas.class, "startPositions"))[1];
        flyInto(levelEnd());
        settle();
        // Loading a whole world can take longer than a screen change, hence the 20-second wait.
        Emu.waitFor("world 1", 20000, () -> GameCanvas.worldIndex == 1 && GameCanvas.gameMode == 3);
        inPlay();
        assertArrayEquals(new int[] {0, 0, 1}, new int[] {GameCanvas.subStage, GameCanvas.checkpoint, record()[2]});
        assertEquals(80, gc("layerStep"));
        // Each sub-stage must begin on its own start tile and raise record byte 2 to 1 + s.
        // Trigger 8 leads on to the next sub-stage; the loop stops at the fourth without flying
        // on.
        for (int s = 0; s < 4; s++) {
            assertArrayEquals("start of sub-stage " + s, new int[] {start[s][0], start[s][1]}, new int[] {tileX(), tileY()});
            assertEquals(1 + s, record()[2]);
            if (s == 3)
                break;
            flyInto(trigger(8));
            settle();
            int next = s + 1;
            Emu.waitFor("sub-stage " + next, 5000, () -> GameCanvas.subStage == next);
            frames(2);
            assertEquals(1, GameCanvas.worldIndex);
        }
        quitToMenu();
    }

    @Test
    public void a8ClearOnTheMainMenuOpensTheLevelSelectWhoseCheckpointStopsAtItsMaximumAndStartsThere() throws Exception {
        GameCanvas.bonusMode = true; // as a bonus game leaves it
        levelSelect(0);
        // The level select lists 7 entries.
        assertEquals(7, ((String[]) Emu.get(GameMenu.class, "itemsArray")).length);
        for (int e = 0; e < 7; e++) {
            if (e > 0)
                press(Emu.DOWN);
            assertEquals(e, selected());
            int max = ld(3719 + e);
            // One RIGHT more than max shows that the checkpoint stops at max, and one LEFT lowers
            // it by one, except on an entry whose max is 0.
            for (int i = 0; i <= max; i++)
                press(Emu.RIGHT);
            assertEquals("entry " + e, max, GameCanvas.checkpoint);
            if (max > 0) {
                press(Emu.LEFT);
                assertEquals(max - 1, GameCanvas.checkpoint);
            }
        }
        // From entry 6, three UPs select entry 3, which starts world 1, sub-stage 2, on its
        // highest checkpoint.
        presses(Emu.UP, Emu.UP, Emu.UP);
        int max = ld(3719 + 3);
        assertTrue("L2-3 has a checkpoint", max > 0);
        for (int i = 0; i < max; i++)
            press(Emu.RIGHT);
        assertEquals(max, GameCanvas.checkpoint);
        press(Emu.LEFT_SOFT);
        inPlay();
        assertArrayEquals(new int[] {1, 2, max}, new int[] {GameCanvas.worldIndex, GameCanvas.subStage, GameCanvas.checkpoint});
        assertAt(checkpoint(1, 2, max));
        quitToMenu();
    }
}
