import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;

/**
 * What the play tests share: the MIDlet booted with the cheats, each test from the main menu;
 * reading the running game (private statics through reflection, positions from the level data:
 * trigger records by type, checkpoint records, actors by kind) and driving it with keys, where
 * the cheats' '#' free flight moves a tile a frame with no collision.
 */
public abstract class Play {
    @BeforeClass
    public static void bootWithCheats() throws Exception {
        Emu.bootToMainMenu("turnonthecheats: true\n");
    }

    @Before
    public void toMainMenu() throws Exception {
        Emu.toMainMenu();
    }

    // ---- reading the game (private statics through reflection) ----

    static int gc(String field) throws Exception {
        Object v = Emu.get(GameCanvas.class, field);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    static int actor(String field, int slot) throws Exception {
        return java.lang.reflect.Array.getInt(Emu.get(GameCanvas.class, field), slot);
    }

    static int ld(int i) { return GameCanvas.levelData[i]; }

    static int[][] table(String name) throws Exception { return (int[][]) Emu.get(GameCanvas.class, name); }

    static int tileX() throws Exception { return gc("playerX") >> 12; }

    static int tileY() throws Exception { return gc("playerY") >> 12; }

    /** The lines of the open popup. */
    static Vector<?> lines() throws Exception { return (Vector<?>) Emu.get(GameMenu.class, "popupLines"); }

    static int selected() throws Exception { return (Integer) Emu.get(GameMenu.class, "selectedItem"); }

    static String text(int id) { return LanguageStrings.localizedStrings[id]; }

    /** The first trigger record of the running stage that passes the test. */
    static int trigger(java.util.function.IntPredicate test) throws Exception {
        int w = GameCanvas.worldIndex, s = GameCanvas.subStage, base = table("triggerRowOffsets")[w][s];
        for (int i = 0; i < table("triggerCounts")[w][s]; i++)
            if (test.test(base + i * 12))
                return base + i * 12;
        throw new AssertionError("no such trigger in world " + w + " sub " + s);
    }

    static int trigger(int type) throws Exception {
        return trigger(r -> ld(r + 10) == type);
    }

    /** A script trigger (type 15, 16, 17 or 19) whose script 15 or 76 completes the level. */
    static int levelEnd() throws Exception {
        return trigger(r -> ld(r + 10) >= 15 && ld(r + 10) <= 19 && ld(r + 10) != 18 && (ld(r + 11) == 15 || ld(r + 11) == 76));
    }

    /** Checkpoint record k (1 = first) of a stage: pool skip, tile x, tile y, facing, ... */
    static int checkpoint(int world, int sub, int k) throws Exception {
        int pos = table("checkpointTableOffsets")[world][sub];
        for (int i = 1; i < k; i++)
            while (ld(pos++) != -1) {}
        return pos;
    }

    static void assertAt(int checkpoint) throws Exception {
        assertEquals("tile x", Math.abs(ld(checkpoint + 1)), tileX());
        assertEquals("tile y", ld(checkpoint + 2), tileY());
    }

    /** The live actors of a kind, in list order; read between frames. */
    static int[] actors(int kind) throws Exception {
        byte[] next = (byte[]) Emu.get(GameCanvas.class, "nextLink"), kinds = kinds();
        java.util.List<Integer> found = new java.util.ArrayList<>();
        for (byte i = (Byte) Emu.get(GameCanvas.class, "actorListHead"); i != -1; i = next[i])
            if (kinds[i] == kind)
                found.add((int) i);
        return found.stream().mapToInt(Integer::intValue).toArray();
    }

    static byte[] kinds() throws Exception { return (byte[]) Emu.get(GameCanvas.class, "kind"); }

    static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("hulksave", false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    // ---- driving it ----

    interface Check { boolean ok() throws Exception; }

    static void until(String what, long millis, Check check) throws Exception {
        Emu.waitFor(what, millis, () -> { try { return check.ok(); } catch (Exception e) { throw new IllegalStateException(e); } });
    }

    static void frames(int n) throws Exception {
        int start = GameCanvas.animPhase;
        Emu.waitFor(n + " frames", 5000 + n * 200, () -> GameCanvas.animPhase - start >= n);
    }

    /** Presses a key between two frames and releases it n frames later. */
    static void tap(int code, int n) throws Exception {
        Emu.between(() -> { Hulk.gameScreen.keyPressed(code); return null; });
        frames(n);
        Emu.between(() -> {
            Hulk.gameScreen.keyReleased(code);
            if (code == Emu.LEFT_SOFT) // pressed as 512 in a menu, it would stay held once play has begun
                Hulk.gameScreen.keyReleased(Emu.FIRE);
            return null;
        });
    }

    /** A press held over two frames, so that a slow frame cannot lose it. */
    static void press(int code) throws Exception {
        tap(code, 2);
        frames(1);
    }

    static void presses(int... codes) throws Exception {
        for (int code : codes) press(code);
    }

    /** Waits for a screen whose items never slide in (text screens, loading). */
    static void shown(int screen) throws Exception {
        Emu.waitFor("screen " + screen, 8000, () -> GameMenu.curScreen == screen);
        Emu.between(() -> null);
    }

    static void inPlay() throws Exception {
        Emu.waitFor("play", 20000, () -> GameCanvas.gameMode == 3);
        frames(2);
    }

    static void popup(int context) throws Exception {
        Emu.waitFor("popup " + context, 8000, () -> GameCanvas.gameMode == 2 && GameMenu.menuContext == context);
        frames(1);
    }

    /** Answers dialogs with fire and waits out camera moves until play takes input again. */
    static void settle() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        for (int quiet = 0; quiet < 4 && GameCanvas.gameMode == 3; ) {
            assertTrue("dialogs never end", System.currentTimeMillis() < end);
            if (gc("dialogBox") != 0) {
                tap(Emu.FIRE, 1);
                frames(2);
                quiet = 0;
            } else {
                quiet = gc("cameraStep") == 0 ? quiet + 1 : 0;
                frames(1);
            }
        }
    }

    /** Standing, with no dialog or camera move: the next key is the player's. */
    static boolean ready() throws Exception {
        return gc("playerState") == 6 && gc("dialogBox") == 0 && gc("cameraStep") == 0;
    }

    static boolean free() throws Exception {
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("freeMode");
        f.setAccessible(true);
        return f.getBoolean(Hulk.gameScreen);
    }

    /** Switches free flight on or off with '#'. */
    static void free(boolean on) throws Exception {
        if (free() == on)
            return;
        if (gc("dialogBox") != 0 || gc("cameraStep") != 0)
            settle();
        tap(Emu.POUND, 1);
        until("free flight " + on, 3000, () -> free() == on);
    }

    /** Flies to a tile with the arrows held between frames, answering dialogs on the way. */
    static void fly(int tx, int ty) throws Exception {
        free(true);
        int[] held = {0};
        long end = System.currentTimeMillis() + 60000;
        for (String state = ""; !state.equals("there"); ) {
            assertTrue("flying to " + tx + "," + ty, System.currentTimeMillis() < end);
            state = Emu.between(() -> {
                int x = tileX(), y = tileY();
                boolean dialog = gc("dialogBox") != 0 || gc("cameraStep") != 0 || GameCanvas.gameMode != 3;
                int key = dialog ? 0 : x < tx ? Emu.RIGHT : x > tx ? Emu.LEFT : y < ty ? Emu.DOWN : y > ty ? Emu.UP : 0;
                if (key != held[0]) {
                    if (held[0] != 0)
                        Hulk.gameScreen.keyReleased(held[0]);
                    if (key != 0)
                        Hulk.gameScreen.keyPressed(key);
                    held[0] = key;
                }
                return x == tx && y == ty ? "there" : gc("dialogBox") != 0 ? "dialog" : "";
            });
            if (state.equals("dialog")) {
                tap(Emu.FIRE, 1);
                frames(2);
            } else
                Thread.sleep(5);
        }
    }

    /** Flies into the area of a trigger record by the nearest row or column. */
    static void flyInto(int rec) throws Exception {
        fly(Math.max(ld(rec), Math.min(tileX(), ld(rec) + ld(rec + 2) - 1)),
                Math.max(ld(rec + 1), Math.min(tileY(), ld(rec + 1) + ld(rec + 3) - 1)));
    }

    /** Hits the player through the program's own damage path until the game-over popup opens. */
    static void die() throws Exception {
        while (GameCanvas.energy > 0) {
            Emu.between(() -> Emu.call(GameCanvas.class, "damagePlayer", 2560));
            frames(1);
        }
        popup(3);
    }

    static void freshSave() throws Exception {
        Emu.between(() -> { RecordStore.deleteRecordStore("hulksave"); GameMenu.showMainMenu(0); return null; });
        Emu.onScreen(2);
    }

    static void playMenu() throws Exception {
        press(Emu.LEFT_SOFT);
        Emu.onScreen(1);
    }

    /** Starts the story on a fresh save: play, story, continue, loading, play. */
    static void newGame() throws Exception {
        freshSave();
        playMenu();
        press(Emu.LEFT_SOFT);
        shown(17);
        press(Emu.LEFT_SOFT);
        inPlay();
    }

    static void levelSelect(int entry) throws Exception {
        press(Emu.CLEAR);
        Emu.onScreen(14);
        for (int i = 0; i < entry; i++)
            press(Emu.DOWN);
    }

    /** Pause, quit, yes: back on the main menu. */
    static void quitToMenu() throws Exception {
        settle();
        press(Emu.RIGHT_SOFT);
        quitFromPause();
    }

    /** From the pause popup: quit, yes. */
    static void quitFromPause() throws Exception {
        popup(0);
        presses(Emu.UP, Emu.LEFT_SOFT);
        popup(1);
        presses(Emu.UP, Emu.LEFT_SOFT);
        Emu.onScreen(2);
    }
}
