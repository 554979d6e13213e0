/*
 * Drives the game's menus with real key codes through MicroEmulator, checking each result in
 * GameMenu's statics (private ones read by reflection) and in record 1 of the "hulksave" store.
 * The class boots once, and every test starts from the main menu with item 0 selected. Tests wait
 * on curScreen and curMode instead of fixed delays. Code that writes shared statics runs on the
 * event thread through Emu.between, so the game loop never sees a half-written state.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menu jobs, driven with keys through the running program. Names sort so that the exit test,
 * which ends the game loop, runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * No extra JAD lines, so no cheats. The first language is taken, and the English text checks
     * below rely on that.
     */
    @BeforeClass
    public static void bootInEnglish() throws Exception {
        Emu.bootToMainMenu("");
    }

    /** Every test starts on the main menu with its first item selected. */
    @Before
    public void toMainMenu() throws Exception {
        Emu.toMainMenu();
    }

    /** From the main menu, moves down to item and selects it. */
    private static void open(int item) throws Exception {
        // Item k costs k DOWN presses, each held 200 ms with a 150 ms gap, starting from item 0.
        for (int i = 0; i < item; i++)
            Emu.press(Emu.DOWN);
        Emu.press(Emu.LEFT_SOFT);
    }

    /**
     * Waits for a screen that has no items (they never finish sliding in) and lets the frame that
     * opened it finish building it.
     */
    private static void shown(int screen) throws Exception {
        Emu.waitFor("screen " + screen, 5000, () -> GameMenu.curScreen == screen);
        // The empty callable returns only after a serial call has run between frames, so the frame
        // that switched curScreen has finished.
        Emu.between(() -> null);
    }

    private static int textY() throws Exception {
        return (Integer) Emu.get(GameMenu.class, "textY");
    }

    /**
     * The store is not created here, so a store that has never been saved makes openRecordStore
     * throw. The finally closes it even if getRecord fails.
     */
    private static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("hulksave", false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test
    public void aboutShowsTheJadVersionReturnsAfter3sWhenItFitsAndScrollsAfter3sWhenLonger() throws Exception {
        open(4);
        shown(7);
        long opened = System.currentTimeMillis();
        assertEquals("VERSION 1.0.0", GameMenu.ml.elementAt(1));
        int top = textY();
        // textMinY is the lowest top the text may reach, so a top at or above it means nothing
        // needs scrolling.
        assertTrue("the English text fits", top <= (Integer) Emu.get(GameMenu.class, "textMinY"));
        Emu.waitFor("main menu", 6000, () -> GameMenu.curScreen == 2);
        // 2800 ms leaves 200 ms of slack under the 3 s return.
        assertTrue(System.currentTimeMillis() - opened > 2800);
        Emu.between(() -> null);
        assertEquals(4, Emu.get(GameMenu.class, "selectedItem"));

        String credits = LanguageStrings.localizedStrings[188];
        // Ten lines outgrow the screen. The finally restores string 188 for the tests that follow.
        LanguageStrings.localizedStrings[188] = "Credits\n1\n2\n3\n4\n5\n6\n7\n8\n9";
        try {
            Emu.onScreen(2);
            Emu.press(Emu.LEFT_SOFT);
            shown(7);
            // top was measured with the short text and is compared with the textMinY of the long
            // one.
            assertTrue("now longer than the screen", top > (Integer) Emu.get(GameMenu.class, "textMinY"));
            Thread.sleep(2000);
            assertEquals("no scrolling in the first 3 s", top, textY());
            // At about 3.8 s the long text has not returned to the menu and has started moving up.
            Thread.sleep(1800);
            assertEquals(7, GameMenu.curScreen);
            assertTrue("scrolls by itself", textY() < top);
            Emu.press(Emu.RIGHT_SOFT);
            Emu.onScreen(2);
        } finally {
            LanguageStrings.localizedStrings[188] = credits;
        }
    }

    @Test
    public void helpScrollsDownWhileDownIsHeldAndBackUpToTheTop() throws Exception {
        open(3);
        shown(6);
        Thread.sleep(300);
        int top = textY();
        Emu.hold(Emu.DOWN, 600);
        int scrolled = textY();
        assertTrue(scrolled < top);
        // A remainder check, because the number of frames in 600 ms varies.
        assertEquals("8 pixels a frame", 0, (top - scrolled) % 8);
        // Up is held longer than down was, so the text must stop at its original top.
        Emu.hold(Emu.UP, 1500);
        assertEquals("stops at the top", top, textY());
        Emu.press(Emu.RIGHT_SOFT);
        Emu.onScreen(2);
        assertEquals(3, Emu.get(GameMenu.class, "selectedItem"));
    }

    @Test
    public void highScoresCycleThroughTheFiveTablesBothWays() throws Exception {
        open(2);
        shown(4);
        assertEquals(0, GameCanvas.bonusIndex);
        // Five RIGHT presses from table 0 pass 1 to 4 and then wrap back to 0.
        int[] seen = new int[5];
        for (int i = 0; i < 5; i++) {
            Emu.press(Emu.RIGHT);
            seen[i] = GameCanvas.bonusIndex;
        }
        assertArrayEquals(new int[] {1, 2, 3, 4, 0}, seen);
        Emu.press(Emu.LEFT);
        assertEquals(4, GameCanvas.bonusIndex);
        Emu.press(Emu.LEFT);
        assertEquals(3, GameCanvas.bonusIndex);
        Emu.press(Emu.RIGHT_SOFT);
        Emu.onScreen(2);
    }

    @Test
    public void optionsTogglesSoundSavesItAndRelabels() throws Exception {
        open(1);
        Emu.onScreen(3);
        // Two rounds toggle the sound both ways, so the test ends with sound as it began and
        // checks both labels.
        for (int round = 0; round < 2; round++) {
            boolean before = GameMenu.sound;
            Emu.press(Emu.LEFT_SOFT);
            Emu.waitFor("toggle", 3000, () -> GameMenu.sound != before);
            Emu.onScreen(3);
            // Byte 1 of the record holds the sound flag as 0 or 1.
            assertEquals(GameMenu.sound ? 1 : 0, record()[1]);
            String[] items = (String[]) Emu.get(GameMenu.class, "itemsArray");
            assertEquals(LanguageStrings.localizedStrings[GameMenu.sound ? 30 : 31], items[0]);
        }
        Emu.press(Emu.RIGHT_SOFT);
        Emu.onScreen(2);
        assertEquals(1, Emu.get(GameMenu.class, "selectedItem"));
    }

    @Test
    public void saveAndLoadRoundTripEverySavedValue() throws Exception {
        char[][][] names = new char[5][5][];
        int[][] scores = new int[5][5];
        for (int t = 0; t < 5; t++)
            for (int r = 0; r < 5; r++) {
                // Every name and score differs per table and row. For example, table 1 row 2 gets
                // "B2$" and 0xABCDEF - 70000 - 600 = 11188775.
                names[t][r] = new char[] {(char) ('A' + t), (char) ('0' + r), "!$@#?".charAt(r)};
                scores[t][r] = 0xABCDEF - t * 70000 - r * 300;
            }
        // Save, reset and load happen in one event-thread call, so the loop cannot save or change
        // these values in between.
        Emu.between(() -> {
            GameMenu.sound = true;
            GameMenu.savedLevel = 3;
            GameMenu.savedCheckpoint = 2;
            GameMenu.savedEnergy = 77;
            GameMenu.unlockedArenas = 4;
            GameCanvas.savedStrongForm = true;
            Emu.set(GameMenu.class, "hiChars", names);
            Emu.set(GameMenu.class, "hiScore", scores);
            GameMenu.writeSave();

            // Every value is set to something different, so only loadSave can bring each one back.
            GameMenu.sound = false;
            GameMenu.savedLevel = GameMenu.savedCheckpoint = GameMenu.savedEnergy = GameMenu.unlockedArenas = 0;
            GameCanvas.savedStrongForm = false;
            Emu.set(GameMenu.class, "hiChars", new char[5][5][3]);
            Emu.set(GameMenu.class, "hiScore", new int[5][5]);
            // loadSave is private and is found by name through reflection.
            Emu.call(GameMenu.class, "loadSave");
            return null;
        });
        assertTrue(GameMenu.sound);
        assertEquals(3, GameMenu.savedLevel);
        assertEquals(2, GameMenu.savedCheckpoint);
        assertEquals(77, GameMenu.savedEnergy);
        assertEquals(4, GameMenu.unlockedArenas);
        assertTrue(GameCanvas.savedStrongForm);
        assertTrue(Arrays.deepEquals(names, (char[][][]) Emu.get(GameMenu.class, "hiChars")));
        assertTrue(Arrays.deepEquals(scores, (int[][]) Emu.get(GameMenu.class, "hiScore")));
    }

    /** Runs last: Yes ends the game loop. Without --quit, MicroEmulator keeps the JVM alive. */
    @Test
    public void zExitConfirmNoReturnsToTheMenuAndYesEndsTheLoopAfterTheClosingSplash() throws Exception {
        open(5);
        Emu.onScreen(8);
        Emu.press(Emu.LEFT_SOFT); // the default item is No
        Emu.onScreen(2);
        assertEquals(5, Emu.get(GameMenu.class, "selectedItem"));
        // Answering No leaves the game loop running.
        assertTrue(Hulk.running);

        Emu.press(Emu.LEFT_SOFT);
        Emu.onScreen(8);
        // UP moves the selection to Yes.
        Emu.press(Emu.UP);
        Emu.press(Emu.LEFT_SOFT);
        shown(51);
        // startingUp is false, which separates this splash from the startup one.
        assertEquals(false, Emu.get(GameMenu.class, "startingUp"));
        Emu.waitFor("end of the loop", 6000, () -> !Hulk.running);
        assertTrue((Integer) Emu.get(GameMenu.class, "splashOffset") > 240);
        // thread is a private instance field, so it is read from the MIDlet object itself.
        java.lang.reflect.Field loop = Hulk.class.getDeclaredField("thread");
        loop.setAccessible(true);
        Thread thread = (Thread) loop.get(Hulk.midlet);
        // The join waits up to 5 s, and isAlive afterwards tells whether the loop thread ended.
        thread.join(5000);
        assertFalse("the loop thread returned from notifyDestroyed", thread.isAlive());
    }
}
