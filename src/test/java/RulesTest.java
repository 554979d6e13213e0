/*
 * Checks single rules of the menus and the game one by one: the save record layout and its reset,
 * high-score ranking, text wrapping and language loading, colour gradients, the sine table, key
 * bits, actor slots, explosions and map loading. Private fields are reached by reflection through
 * the gm and gc helpers. Any code that touches state shared with the game loop runs inside
 * Emu.between, which returns that code's result for asserting afterwards. Several tests change
 * statics such as bonusMode, worldIndex or the language and put back only those that later tests
 * rely on.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the menus and the game rest on. The emulator runs for fonts, images, the record store
 * and the canvas; code that shares state with the game loop runs between two frames.
 */
public class RulesTest {
    /**
     * The emulator boots to the main menu only once for the whole class.
     */
    @BeforeClass
    public static void bootInEnglish() throws Exception {
        Emu.bootToMainMenu("");
    }

    /**
     * Reads a static GameMenu field by name; the cast is unchecked, so a wrong type fails only
     * where the caller uses the value.
     */
    private static <T> T gm(String field) throws Exception {
        @SuppressWarnings("unchecked") T value = (T) Emu.get(GameMenu.class, field);
        return value;
    }

    /**
     * Does the same for a GameCanvas field.
     */
    private static <T> T gc(String field) throws Exception {
        @SuppressWarnings("unchecked") T value = (T) Emu.get(GameCanvas.class, field);
        return value;
    }

    /**
     * Opens the save store without creating it, requires exactly one record and returns record 1;
     * the finally block closes the store even when the count assertion fails.
     */
    private static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("hulksave", false);
        try {
            assertEquals(1, rs.getNumRecords());
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    // ---- save ----

    @Test
    public void writeSaveLaysOutMarkerSettingsAndLittleEndian24BitScores() throws Exception {
        byte[] data = Emu.between(() -> {
            GameMenu.sound = true;
            GameMenu.savedLevel = 2;
            GameMenu.savedCheckpoint = 1;
            GameCanvas.savedStrongForm = true;
            GameMenu.savedEnergy = 86;
            GameMenu.unlockedArenas = 0;
            RulesTest.<char[][][]>gm("hiChars")[1][2] = "XYZ".toCharArray();
            RulesTest.<int[][]>gm("hiScore")[1][2] = 0x123456;
            RulesTest.<int[][]>gm("hiScore")[4][4] = 0xFEDCBA;
            GameMenu.writeSave();
            return record();
        });
        // The 157 bytes are 7 header bytes plus 5 tables of 5 rows of 6 bytes each (7 + 150).
        assertEquals(157, data.length);
        // Header: marker 20, sound, saved level, checkpoint, strong form, energy, and unlocked
        // arenas raised from 0 to the saved level 2.
        assertArrayEquals(new byte[] {20, 1, 2, 1, 1, 86, 2}, Arrays.copyOf(data, 7));
        assertEquals("raised to the arena's level", 2, GameMenu.unlockedArenas);
        // Entry (table t, row r) starts at 7 + (5t + r) * 6, so (1, 2) starts at 49: three name
        // chars, then the score with its low byte first, so 0x123456 is stored as 56 34 12.
        int at = 7 + (1 * 5 + 2) * 6;
        assertArrayEquals(new byte[] {'X', 'Y', 'Z', 0x56, 0x34, 0x12}, Arrays.copyOfRange(data, at, at + 6));
        // The last entry (4, 4) starts at 151, which puts its score at bytes 154 to 156.
        assertArrayEquals(new byte[] {(byte) 0xBA, (byte) 0xDC, (byte) 0xFE}, Arrays.copyOfRange(data, 154, 157));

        // Unlocked arenas only ever rise: with the level at 0, a stored 5 stays 5.
        byte[] kept = Emu.between(() -> {
            GameMenu.savedLevel = 0;
            GameMenu.unlockedArenas = 5;
            GameMenu.writeSave();
            return record();
        });
        assertEquals("never lowered", 5, kept[6]);
    }

    @Test
    public void loadSaveResetsOnABadMarkerAnEmptyStoreOrNoStore() throws Exception {
        // A record whose marker is 19 instead of 20 counts as bad.
        assertResetAfter(() -> {
            byte[] bad = record();
            bad[0] = 19;
            RecordStore rs = RecordStore.openRecordStore("hulksave", false);
            rs.setRecord(1, bad, 0, bad.length);
            rs.closeRecordStore();
            return null;
        });
        // A store with no record in it.
        assertResetAfter(() -> {
            RecordStore.deleteRecordStore("hulksave");
            RecordStore.openRecordStore("hulksave", true).closeRecordStore();
            return null;
        });
        // No store at all.
        assertResetAfter(() -> {
            RecordStore.deleteRecordStore("hulksave");
            return null;
        });
    }

    /**
     * Writes a good save, spoils it, fills every saved field with a non-default value and loads.
     * Settings are kept; progress, energy 86 and the default score tables are restored.
     */
    private static void assertResetAfter(Callable<Void> spoil) throws Exception {
        Emu.between(() -> {
            GameMenu.writeSave();
            spoil.call();
            GameMenu.sound = true;
            GameMenu.unlockedArenas = 3;
            GameMenu.savedCheckpoint = 3;
            GameMenu.savedLevel = 4;
            GameMenu.savedEnergy = 50;
            GameCanvas.savedStrongForm = true;
            GameCanvas.worldIndex = 2;
            RulesTest.<int[][]>gm("hiScore")[2][0] = 9999;
            Emu.call(GameMenu.class, "loadSave");
            return null;
        });
        assertEquals(0, GameMenu.savedCheckpoint);
        assertEquals(0, GameMenu.savedLevel);
        assertEquals(86, GameMenu.savedEnergy);
        assertFalse(GameCanvas.savedStrongForm);
        assertEquals(0, GameCanvas.worldIndex);
        assertTrue("sound is kept", GameMenu.sound);
        assertEquals("unlocked arenas are kept", 3, GameMenu.unlockedArenas);
        int[][] scores = gm("hiScore");
        char[][][] names = gm("hiChars");
        // The default tables are 3000 down to 1000 in steps of 500, named AAA to EEE by row.
        for (int t = 0; t < 5; t++) {
            assertArrayEquals(new int[] {3000, 2500, 2000, 1500, 1000}, scores[t]);
            for (int r = 0; r < 5; r++)
                assertEquals(new String(new char[] {(char) ('A' + r), (char) ('A' + r), (char) ('A' + r)}), new String(names[t][r]));
        }
        // The reset is written back, so the store again holds one record with marker 20.
        assertEquals("the reset is saved", 20, record()[0]);
    }

    // ---- high scores ----

    /**
     * Loads bonus arena table as its menu entry does, opens the results popup with this score over
     * the given table, and selects Continue.
     */
    private static void finishArena(int table, int score, int... scores) throws Exception {
        // Switches into the arena the way its menu entry does, between frames, and waits up to 20
        // s for play mode 3.
        Emu.between(() -> {
            GameCanvas.bonusMode = true;
            GameCanvas.bonusIndex = table;
            GameCanvas.worldIndex = table + 4;
            GameMenu.startLoading();
            return null;
        });
        Emu.waitFor("arena", 20000, () -> GameCanvas.gameMode == 3);
        Emu.between(() -> {
            // The names 000 to 444 mark each seeded row so the tests can follow where it moves.
            for (int r = 0; r < 5; r++) {
                RulesTest.<int[][]>gm("hiScore")[table][r] = scores[r];
                RulesTest.<char[][][]>gm("hiChars")[table][r] = ("" + r + r + r).toCharArray();
            }
            // showResults(36) runs between frames and must leave the results popup open in
            // menuContext 4.
            GameMenu.stoppedTime = 0;
            GameCanvas.score = score;
            Emu.call(GameCanvas.class, "showResults", 36);
            return null;
        });
        assertEquals(4, GameMenu.menuContext);
        Emu.press(Emu.LEFT_SOFT);
        // Selecting Continue closes the popup into mode 1; the empty between-call waits until that
        // frame has finished.
        Emu.waitFor("the popup to close", 3000, () -> GameCanvas.gameMode == 1);
        Emu.between(() -> null); // lets that frame finish
    }

    private static String[] names(int table) throws Exception {
        String[] out = new String[5];
        for (int r = 0; r < 5; r++)
            out[r] = new String(RulesTest.<char[][][]>gm("hiChars")[table][r]);
        return out;
    }

    @Test
    public void aBetterScoreTakesTheRowItBeatsShiftsTheRestDownAndDropsTheFifth() throws Exception {
        // The table is cloned before the arena, because the live array would change with it.
        int[] other = RulesTest.<int[][]>gm("hiScore")[2].clone();
        finishArena(3, 3500, 5000, 4000, 3000, 2000, 1000);
        // 3500 lies between 4000 and 3000, so it takes row 2 under the name AAA, rows 2 and 3 move
        // down to 3 and 4, and 1000 is dropped; editPos 2 marks the new row.
        assertEquals(5, GameMenu.curScreen);
        assertEquals(2, GameMenu.editPos);
        assertArrayEquals(new int[] {5000, 4000, 3500, 3000, 2000}, RulesTest.<int[][]>gm("hiScore")[3]);
        assertArrayEquals(new String[] {"000", "111", "AAA", "222", "333"}, names(3));
        assertArrayEquals("other tables stay", other, RulesTest.<int[][]>gm("hiScore")[2]);
        // Returns to the main menu so later tests start from there.
        Emu.between(() -> { GameMenu.showMainMenu(0); return null; });
    }

    @Test
    public void tiesRankBelowAndATieWithTheFifthIsNotEntered() throws Exception {
        // A 4000 that ties row 1 goes below it into row 2, and row 1 keeps its name 111.
        finishArena(1, 4000, 5000, 4000, 3000, 2000, 1000);
        assertEquals(5, GameMenu.curScreen);
        assertEquals(2, GameMenu.editPos);
        assertArrayEquals(new int[] {5000, 4000, 4000, 3000, 2000}, RulesTest.<int[][]>gm("hiScore")[1]);
        assertEquals("111", names(1)[1]);

        // 1000 only ties the fifth row, so nothing is entered: editPos is 5, past the last row,
        // and the menu comes back at once.
        finishArena(1, 1000, 5000, 4000, 3000, 2000, 1000);
        assertEquals("straight back to the main menu", 2, GameMenu.curScreen);
        assertEquals(5, GameMenu.editPos);
    }

    // ---- text ----

    @Test
    public void wrapTextBreaksAtEveryNewlineKeepsEmptyLinesAndGivesNoLineForNoText() throws Exception {
        // Three newlines give four lines, one of them empty; empty text gives no lines at all.
        Vector<?> lines = Emu.between(() -> {
            GameMenu.wrapText("ONE\n\nTWO THREE\nFOUR", 172, GameMenu.fontItem);
            return GameMenu.ml;
        });
        assertEquals(Arrays.asList("ONE", "", "TWO THREE", "FOUR"), lines);
        Emu.between(() -> { GameMenu.wrapText("", 172, GameMenu.fontItem); return null; });
        assertTrue(GameMenu.ml.isEmpty());
    }

    @Test
    public void wrapTextFillsEachLineWithWholeWordsUpToTheWidth() throws Exception {
        // Checks every line at 80 pixels: it fits the width, has no edge spaces, and could not
        // also have taken the next line's first word. Rejoining the lines with single spaces gives
        // the text back.
        String text = "HULK SMASH THE BIG GREEN TANKS AND THE ROBOTS OF THE BASE NOW";
        int width = 80;
        Vector<?> lines = Emu.between(() -> {
            GameMenu.wrapText(text, width, GameMenu.fontItem);
            return GameMenu.ml;
        });
        assertTrue(lines.size() > 2);
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.get(i);
            assertTrue(line, GameMenu.fontItem.stringWidth(line) <= width);
            assertFalse(line, line.startsWith(" ") || line.endsWith(" "));
            if (i + 1 < lines.size()) {
                String next = ((String) lines.get(i + 1)).split(" ")[0];
                assertTrue("the next word did not fit", GameMenu.fontItem.stringWidth(line + " " + next) > width);
            }
            joined.append(i == 0 ? "" : " ").append(line);
        }
        assertEquals(text, joined.toString());
    }

    /** A MIDlet whose class, defined by its own loader, finds a short German text file. */
    public static class ShortTexts extends MIDlet {
        protected void startApp() {}
        protected void pauseApp() {}
        protected void destroyApp(boolean unconditional) {}
    }

    @Test
    public void aShortLanguageFileReplacesOnlyTheSlotsItHoldsAndKeepsTheCaseOf32And58And59() throws Exception {
        // Sixty strings in the writeUTF format, which is fewer than the 191 slots the game holds.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < 60; i++)
            out.writeUTF("text " + i);
        // Defines ShortTexts itself, so only that class sees this loader; all other classes come
        // from the parent, and the only resource it answers is the German file name.
        ClassLoader loader = new ClassLoader(RulesTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals(ShortTexts.class.getName()))
                    return super.loadClass(name, resolve);
                // Returns the class already defined by this loader, because defining the same name
                // twice in one loader throws a LinkageError.
                Class<?> c = findLoadedClass(name);
                if (c != null)
                    return c;
                try {
                    // Reads the compiled nested class's bytes, so this loader defines it and the
                    // parent does not.
                    byte[] code = resource("/RulesTest$ShortTexts.class");
                    return defineClass(name, code, 0, code.length);
                } catch (Exception e) {
                    throw new ClassNotFoundException(name, e);
                }
            }

            @Override
            public InputStream getResourceAsStream(String name) {
                return name.equals("GermanFull_utf.txt") ? new ByteArrayInputStream(bytes.toByteArray()) : null;
            }
        };
        Class<?> type = loader.loadClass(ShortTexts.class.getName());
        // The MIDlet constructor registers a context for the calling thread, so it gets one of its own.
        MIDlet[] made = new MIDlet[1];
        Thread maker = new Thread(() -> {
            try {
                made[0] = (MIDlet) type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
        maker.start();
        maker.join();
        // English is loaded and copied first. The MIDlet is swapped only while language 2 loads,
        // and the finally block puts the game's MIDlet back even if loading throws.
        String[] english = Emu.between(() -> {
            LanguageStrings.loadLanguage(0);
            String[] before = LanguageStrings.localizedStrings.clone();
            MIDlet game = Hulk.midlet;
            Hulk.midlet = made[0];
            try {
                LanguageStrings.loadLanguage(2);
            } finally {
                Hulk.midlet = game;
            }
            return before;
        });
        String[] now = LanguageStrings.localizedStrings.clone();
        // Puts English back for the other tests.
        Emu.between(() -> { LanguageStrings.loadLanguage(0); return null; });
        // Slots 0 to 59 take the file's text in upper case, except 32, 58 and 59, which keep their
        // case. Slots 60 to 190 keep English, and a non-null slot 190 shows that the array was not
        // cut to 60.
        for (int i = 0; i < 60; i++)
            assertEquals(i == 32 || i == 58 || i == 59 ? "text " + i : "TEXT " + i, now[i]);
        assertArrayEquals(Arrays.copyOfRange(english, 60, 191), Arrays.copyOfRange(now, 60, 191));
        assertNotNull(now[190]);
    }

    // ---- colours and trigonometry ----

    private static int[] gradient(int from, int to, int level) throws Exception {
        // Calls the private makeGradient by reflection.
        return (int[]) Emu.call(GameMenu.class, "makeGradient", from, to, level);
    }

    @Test
    public void makeGradientRunsFromStartToEndInEvenSteps() throws Exception {
        // Level 8 gives 9 colours, both ends included; step i here is i * 0x010101.
        int[] steps = gradient(0x000000, 0x080808, 8);
        assertEquals(9, steps.length);
        for (int i = 0; i <= 8; i++)
            assertEquals(i * 0x010101, steps[i]);
        int[] menu = gradient(10523072, 6902679, 8);
        assertEquals(10523072, menu[0]);
        assertEquals(6902679, menu[8]);
    }

    @Test
    public void makeGradientAveragesEachChannelOnItsOwnRoundingOddSumsUp() throws Exception {
        // Each channel is averaged on its own and half-values round up: 1 + 2 = 3 gives 2; 0xFF +
        // 0x00 gives 0x80; A0 + 69 = 265 gives 0x85, 91 + 53 = 228 gives 0x72, C0 + 97 = 343 gives
        // 0xAC.
        assertEquals(0x020202, gradient(0x010101, 0x020202, 2)[1]);
        assertEquals(0x808080, gradient(0xFF00FF, 0x00FF00, 2)[1]);
        assertEquals(0x8572AC, gradient(0xA091C0, 0x695397, 8)[4]);
    }

    private static int sine(int a) {
        return GameCanvas.sine(a);
    }

    @Test
    public void sineHasItsQuarterValuesRisesInTheFirstQuarterAndMirrors() throws Exception {
        // A full turn is 512 units and a quarter turn is 128, where the sine peaks at 1023.
        assertArrayEquals(new int[] {0, 1023, 0, -1023}, new int[] {sine(0), sine(128), sine(256), sine(384)});
        // Half a turn on negates the value. The first half mirrors about 128, and the first
        // quarter never falls.
        for (int a = 0; a < 256; a++)
            assertEquals("half turn " + a, -sine(a), sine(a + 256));
        for (int a = 0; a < 128; a++) {
            assertEquals("mirror " + a, sine(a), sine(255 - a));
            if (a < 127)
                assertTrue("rises " + a, sine(a) <= sine(a + 1));
        }
    }

    @Test
    public void cosineIsTheSineAQuarterTurnEarlierWrappingBelowZero() throws Exception {
        // cosine(a) equals sine(a + 384 mod 512), the sine 128 units earlier: cosine(0) =
        // sine(384) = -1023 and cosine(256) = sine(128) = 1023.
        for (int a = 0; a < 512; a++)
            assertEquals("angle " + a, sine((a + 384) % 512), Emu.call(GameCanvas.class, "cosine", a));
        assertEquals(-1023, Emu.call(GameCanvas.class, "cosine", 0));
        assertEquals(1023, Emu.call(GameCanvas.class, "cosine", 256));
    }

    // ---- keys ----

    private static int pressed() throws Exception {
        return (Integer) gc("keysPressed");
    }

    /** Runs key code between two frames in the given game mode, then restores the mode and clears the keys. */
    private static void withKeys(int mode, Callable<Void> code) throws Exception {
        // Sets the mode and clears the keys between frames, and in a finally block restores the
        // mode and clears again, so a failed assertion does not leave keys or a mode behind for
        // the game loop.
        Emu.between(() -> {
            int before = GameCanvas.gameMode;
            GameCanvas.gameMode = mode;
            GameCanvas.clearKeys();
            try {
                return code.call();
            } finally {
                GameCanvas.gameMode = before;
                GameCanvas.clearKeys();
            }
        });
    }

    private static void assertKeys(int held, int pressed) throws Exception {
        assertEquals("held", held, GameCanvas.keysHeld);
        assertEquals("pressed", pressed, pressed());
    }

    @Test
    public void eachKeySetsItsBitAndLeftSoftIs2048OnlyInPlay() throws Exception {
        // Each pair is a key code and its bit; pressed alone from cleared keys, a code sets that
        // bit in both held and pressed.
        int[][] keys = {{-7, 256}, {-6, 512}, {-5, 512}, {53, 512}, {-8, 1024}, {35, 4096},
            {-1, 64}, {-2, 128}, {-3, 16}, {-4, 32}};
        withKeys(1, () -> {
            for (int[] k : keys) {
                GameCanvas.clearKeys();
                Hulk.gameScreen.keyPressed(k[0]);
                assertKeys(k[1], k[1]);
            }
            // In mode 3, code -6 moves to bit 2048, while -5 keeps 512.
            GameCanvas.gameMode = 3;
            GameCanvas.clearKeys();
            Hulk.gameScreen.keyPressed(-6);
            Hulk.gameScreen.keyPressed(-5);
            assertKeys(2048 | 512, 2048 | 512);
            return null;
        });
    }

    @Test
    public void aReleaseClearsOnlyItsOwnBitFromHeldAndPressed() throws Exception {
        withKeys(1, () -> {
            int all = 64 | 128 | 16 | 32 | 256 | 512 | 1024 | 4096;
            for (int code : new int[] {-1, -2, -3, -4, -7, -5, -8, 35})
                Hulk.gameScreen.keyPressed(code);
            assertKeys(all, all);
            // Codes -2 and -5 are never released. Releasing -6 still clears bit 512, which -5 set,
            // because both share it outside play, and that leaves only 128.
            int[][] releases = {{-4, 32}, {35, 4096}, {-7, 256}, {-8, 1024}, {-1, 64}, {-6, 512}, {-3, 16}};
            for (int[] r : releases) {
                Hulk.gameScreen.keyReleased(r[0]);
                all &= ~r[1];
                assertKeys(all, all);
            }
            // In mode 3, releasing -6 clears only 2048, so 128 | 512 remain.
            GameCanvas.gameMode = 3;
            Hulk.gameScreen.keyPressed(-6);
            Hulk.gameScreen.keyPressed(-5);
            Hulk.gameScreen.keyReleased(-6);
            assertKeys(128 | 512, 128 | 512);
            return null;
        });
    }

    @Test
    public void consumeKeyReportsAPressOnceAndClearsOnlyItsBitsButMask15AlsoClearsAbove15() throws Exception {
        withKeys(1, () -> {
            Hulk.gameScreen.keyPressed(-1);
            Hulk.gameScreen.keyPressed(-7);
            // A press is reported once; held keeps bit 64, and only the pressed bit goes.
            assertTrue(GameCanvas.consumeKey(64));
            assertFalse(GameCanvas.consumeKey(64));
            assertKeys(64 | 256, 256);
            Emu.set(GameCanvas.class, "keysPressed", 16 | 256 | 32);
            // Both bits in the mask are taken and bit 32 is left.
            assertTrue(GameCanvas.consumeKey(16 | 256));
            assertEquals(32, pressed());
            Emu.set(GameCanvas.class, "keysPressed", 16 | 4096);
            // None of the low four bits is pressed, so the call returns false.
            assertFalse(GameCanvas.consumeKey(15));
            Emu.set(GameCanvas.class, "keysPressed", 1 | 4 | 16 | 4096 | 65536);
            // The low bits 1 and 4 are present, so the call returns true; bit 65536 is cleared as
            // well, while 16 and 4096 stay.
            assertTrue(GameCanvas.consumeKey(15));
            assertEquals(16 | 4096, pressed());
            return null;
        });
    }

    // ---- actor slots ----

    private static byte alloc() throws Exception {
        return (Byte) Emu.call(GameCanvas.class, "allocSlot");
    }

    private static void free(int slot) throws Exception {
        Emu.call(GameCanvas.class, "freeSlot", (byte) slot);
    }

    /**
     * Walks from actorListHead through nextLink until -1 and returns the slots in list order.
     */
    private static String list() throws Exception {
        byte[] next = gc("nextLink");
        StringBuilder s = new StringBuilder();
        for (byte i = gc("actorListHead"); i != -1; i = next[i])
            s.append(i).append(' ');
        return s.toString().trim();
    }

    @Test
    public void allocSlotHandsOutNewIdsInOrderAtTheHeadOfTheListInState6() throws Exception {
        String order = Emu.between(() -> {
            // Slot 1 is given stale state, velocity and flags, which allocation must reset to
            // state 6, 0 and 0.
            Emu.call(GameCanvas.class, "resetSlots");
            RulesTest.<byte[]>gc("actorState")[1] = 3;
            RulesTest.<short[]>gc("velX")[1] = 99;
            RulesTest.<byte[]>gc("flags")[1] = 1;
            // Ids come out in order 0, 1, 2, and each new slot goes to the head, so the list reads
            // 2 1 0.
            assertArrayEquals(new byte[] {0, 1, 2}, new byte[] {alloc(), alloc(), alloc()});
            assertEquals(6, RulesTest.<byte[]>gc("actorState")[1]);
            assertEquals(0, RulesTest.<short[]>gc("velX")[1]);
            assertEquals(0, RulesTest.<byte[]>gc("flags")[1]);
            return list();
        });
        assertEquals("2 1 0", order);
    }

    @Test
    public void freeSlotUnlinksTheSlotDropsItsEventAndIsReusedLastFreedFirst() throws Exception {
        String[] lists = Emu.between(() -> {
            Emu.call(GameCanvas.class, "resetSlots");
            for (int i = 0; i < 4; i++)
                alloc();
            Emu.set(GameCanvas.class, "nearbyCount", 3);
            System.arraycopy(new byte[] {5, 1, 3}, 0, RulesTest.<byte[]>gc("nearbyActors"), 0, 3);
            System.arraycopy(new short[] {50, 10, 30}, 0, RulesTest.<short[]>gc("nearbyRanges"), 0, 3);
            // Freeing slot 1 removes its entry from nearbyActors and its range and closes the gap,
            // so the count drops from 3 to 2.
            free(1);
            assertEquals(2, (int) (Integer) gc("nearbyCount"));
            assertArrayEquals(new byte[] {5, 3}, Arrays.copyOf(RulesTest.<byte[]>gc("nearbyActors"), 2));
            assertArrayEquals(new short[] {50, 30}, Arrays.copyOf(RulesTest.<short[]>gc("nearbyRanges"), 2));
            String middle = list();
            free(3);
            String head = list();
            // Slot 3 was freed last and comes back first, then slot 1, then the fresh id 4; each
            // goes to the head, giving 4 1 3 2 0.
            assertArrayEquals(new byte[] {3, 1, 4}, new byte[] {alloc(), alloc(), alloc()});
            return new String[] {middle, head, list()};
        });
        assertArrayEquals(new String[] {"3 2 0", "2 0", "4 1 3 2 0"}, lists);
    }

    @Test
    public void sortActorListOrdersByYWithNegativeKindsLastOneBubblePerPass() throws Exception {
        String[] lists = Emu.between(() -> {
            // Slot 3 has a negative kind, so it sorts last whatever its y; slots 1 and 4 tie at y
            // 10.
            int[] y = {50, 10, 30, -5, 10};
            byte[] kinds = {1, 2, 3, -1, 4};
            Emu.call(GameCanvas.class, "resetSlots");
            for (int i = 0; i < 5; i++) {
                alloc();
                RulesTest.<int[]>gc("posY")[i] = y[i];
                RulesTest.<byte[]>gc("kind")[i] = kinds[i];
            }
            String before = list();
            // One pass over 4 3 2 1 0 carries slot 3 step by step to the end, giving 4 2 1 0 3.
            Emu.call(GameCanvas.class, "sortActorList", 1);
            String onePass = list();
            // Enough passes to finish: 4 (y 10), 1 (y 10), 2 (y 30), 0 (y 50), then 3; the tied
            // slots 4 and 1 keep their order.
            Emu.call(GameCanvas.class, "sortActorList", 2000);
            return new String[] {before, onePass, list()};
        });
        assertArrayEquals(new String[] {"4 3 2 1 0", "4 2 1 0 3", "4 1 2 0 3"}, lists);
    }

    /**
     * A burst reaches 12 pixels past its 8 x 40 area on every side: a grenade soldier (kind 6,
     * frame 3) 64 pixels below the area's top falls only inside the widened height. A kind-72
     * actor just above the middle of the widened area is pushed away from its centre, upwards.
     */
    @Test
    public void aBurstReachesTwelvePixelsPastItsAreaAndPushesAwayFromItsCentre() throws Exception {
        Emu.between(() -> {
            Emu.call(GameCanvas.class, "resetSlots");
            // No actor is held, and both actors are placed relative to the burst's corner (x, y).
            Emu.set(GameCanvas.class, "heldActor", -1);
            int x = 0x20000, y = 0x20000, score = GameCanvas.score;
            byte soldier = alloc(), robot = alloc();
            RulesTest.<byte[]>gc("kind")[soldier] = 6;
            RulesTest.<byte[]>gc("actorFrame")[soldier] = 3;
            RulesTest.<int[]>gc("posX")[soldier] = x + 1024;
            RulesTest.<int[]>gc("posY")[soldier] = y + 16928;
            RulesTest.<byte[]>gc("kind")[robot] = 72;
            RulesTest.<int[]>gc("posX")[robot] = x + 1280;
            RulesTest.<int[]>gc("posY")[robot] = y + 3000;
            Emu.call(GameCanvas.class, "spawnExplosion", x, y, 8, 40, 1, true, false);
            // The hit soldier's actorParam becomes 4 and the score rises by 300; the robot's
            // upward push shows as a negative velY.
            assertEquals(4, RulesTest.<short[]>gc("actorParam")[soldier]);
            assertEquals(score + 300, GameCanvas.score);
            assertTrue(RulesTest.<short[]>gc("velY")[robot] < 0);
            return null;
        });
    }

    // ---- maps ----

    private static byte[] resource(String name) throws Exception {
        // Reads the whole resource one byte at a time; try-with-resources closes the stream.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = RulesTest.class.getResourceAsStream(name)) {
            for (int b; (b = in.read()) != -1; )
                out.write(b);
        }
        return out.toByteArray();
    }

    private static void assertMap(byte[] file) throws Exception {
        int w = file[0], h = file[1];
        // Layout: width and height bytes, 2h rows of w tiles, 256 flag bytes, then 2h rows of
        // mirror bits, (w + 7) / 8 bytes each. For 10 x 2 that is 2 + 40 + 256 + 8 = 306.
        assertEquals(2 + 2 * h * w + 256 + 2 * h * ((w + 7) / 8), file.length);
        short[][] map = GameCanvas.tileMap;
        for (int r = 0; r < map.length; r++)
            for (int c = 0; c < map[r].length; c++)
                assertEquals(r + "," + c, r < 2 * h && c < w ? file[2 + r * w + c] & 0xFF : 0, map[r][c]);
        assertArrayEquals(Arrays.copyOfRange(file, 2 + 2 * h * w, 2 + 2 * h * w + 256), RulesTest.<byte[]>gc("tileFlags"));
    }

    @Test
    public void loadLevelReadsTheWorldOrArenaMapUnsignedAndZeroesWhatASmallerMapLeaves() throws Exception {
        // Outside bonus mode, world 1 reads level_2.map; in bonus mode, index 2 reads sm_3.map.
        GameCanvas.bonusMode = false;
        GameCanvas.worldIndex = 1;
        assertTrue(GameCanvas.loadLevel());
        assertMap(resource("/level_2.map"));
        GameCanvas.bonusMode = true;
        GameCanvas.bonusIndex = 2;
        GameCanvas.worldIndex = 6;
        GameCanvas.loadLevel();
        assertMap(resource("/sm_3.map"));
    }

    /**
     * src/test/resources/level_9.map (world 8 outside bonus mode, which the game never asks for):
     * 10 x 2, cell (r, c) holds 120 + 16r + c, flags 255 - i, and mirror bytes 80 40 | 01 3F |
     * 00 00 | 00 80 per row: columns 0 and 9 of row 0, 7 of row 1 (the padding bits of its second
     * byte are set and must be ignored), 8 of row 3.
     */
    @Test
    public void mirrorBitsAddTheFlag0x100RowByRowMostSignificantBitFirst() throws Exception {
        GameCanvas.bonusMode = false;
        GameCanvas.worldIndex = 8;
        GameCanvas.loadLevel();
        short[][] map = GameCanvas.tileMap;
        for (int r = 0; r < 4; r++)
            for (int c = 0; c < 10; c++) {
                // Row 0's bytes 80 40 mark columns 0 and 9. Row 1's 01 marks column 7, and its 3F
                // falls on columns 10 to 15, which lie past the width. Row 3's second byte 80
                // marks column 8.
                boolean mirrored = r == 0 && (c == 0 || c == 9) || r == 1 && c == 7 || r == 3 && c == 8;
                assertEquals(r + "," + c, (120 + 16 * r + c) | (mirrored ? 0x100 : 0), map[r][c]);
            }
        // The map is only 10 wide, so columns 10 to 15 stay 0 despite the set padding bits.
        for (int c = 10; c < 16; c++)
            assertEquals(0, map[1][c]);
        assertEquals((byte) 255, RulesTest.<byte[]>gc("tileFlags")[0]);
    }
}
