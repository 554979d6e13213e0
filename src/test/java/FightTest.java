import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The play jobs that are won by fighting in the strong form, with Play's helpers: world 3's
 * ending and a bonus arena. They take minutes, so they get a JVM of their own; the game end runs
 * first and unlocks the arenas.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest extends Play {
    static final int[] FACING_KEYS = {Emu.UP, 0, Emu.RIGHT, 0, Emu.DOWN, 0, Emu.LEFT};

    static void punch() throws Exception {
        until("standing", 5000, Play::ready);
        tap(Emu.FIRE, 1);
        frames(6);
    }

    /** Takes the strong form (fire in free flight) and stands facing up, ready to punch. */
    static void standStrongFacingUp() throws Exception {
        free(true);
        if (gc("strongForm") == 0) {
            tap(Emu.FIRE, 1);
            until("strong form", 5000, () -> gc("strongForm") == 1 && gc("playerState") == 6);
        }
        free(false);
        while (gc("playerFacing") != 0) {
            until("standing", 5000, Play::ready);
            tap(Emu.UP, 1);
            frames(1);
        }
    }

    /**
     * World 3's flying bot to meet next: one flying to its waypoint, the one that leaves us the
     * most frames under it before it shoots; -1 if none can be met in time.
     */
    static int nextRobot() throws Exception {
        return Emu.between(() -> {
            int best = -1, bestSlack = -1, px = tileX(), py = tileY();
            for (int b : actors(78)) {
                int wp = 4394 + 2 * actor("actorParam2", b), wx = ld(wp), wy = ld(wp + 1);
                int far = Math.max(Math.abs((wx << 12) - actor("posX", b)), Math.abs((wy << 12) - actor("posY", b)));
                int slack = Math.max(0, far - 6144) / 1536 + 29 - Math.abs(wx - px) - Math.abs(wy + 1 - py) - 8;
                if (actor("actorState", b) == 7 && slack > bestSlack) {
                    best = b;
                    bestSlack = slack;
                }
            }
            return best;
        });
    }

    /**
     * A step out of the way of a shot that would pass within a tile in the next 14 frames, or of
     * a bomb about to land within two tiles: the facing to walk, or -1.
     */
    static int dodge(int px, int py) throws Exception {
        for (int k : new int[] {75, 71, 77})
            for (int a : actors(k)) {
                long rx = px - actor("posX", a), ry = py - actor("posY", a);
                int side;
                boolean across;
                if (k == 77) {
                    if (actor("posZ", a) < -3584 * 8 || rx * rx + ry * ry > 8192L * 8192)
                        continue;
                    across = Math.abs(rx) < Math.abs(ry);
                    side = Long.signum(across ? ry : rx);
                } else {
                    long vx = actor("velX", a), vy = actor("velY", a), vv = vx * vx + vy * vy;
                    long t = vv == 0 ? -1 : (rx * vx + ry * vy) / vv, cx = rx - vx * t, cy = ry - vy * t;
                    if (t < 0 || t > 14 || cx * cx + cy * cy > 4096L * 4096)
                        continue;
                    across = Math.abs(vx) > Math.abs(vy); // a shot across is dodged up or down
                    side = Long.signum(across ? cy : cx);
                }
                int at = across ? py : px, lo = gc(across ? "arenaMinY" : "arenaMinX"), hi = gc(across ? "arenaMaxY" : "arenaMaxX");
                if (side == 0 || side > 0 && at + 3 * 4096 > hi || side < 0 && at - 3 * 4096 < lo)
                    side = side == 0 ? 1 : -side;
                return across ? (side > 0 ? 4 : 0) : (side > 0 ? 2 : 6);
            }
        return -1;
    }

    /** Set when a walk was blocked (a barrel in the way): the next walks take the other axis. */
    static boolean otherAxis;

    /**
     * One step of a simple fighter: dodge; else face and punch the nearest enemy in reach
     * (soldiers on their feet, tanks, swooping bots), else walk towards it. False if none is left.
     */
    static boolean fightStep() throws Exception {
        int[] plan = Emu.between(() -> {
            int px = gc("playerX"), py = gc("playerY"), dodge = dodge(px, py), best = -1;
            if (dodge >= 0)
                return new int[] {dodge, 3};
            long bestD = Long.MAX_VALUE;
            for (int kind : new int[] {72, 74, 78})
                for (int e : actors(kind)) {
                    int st = actor("actorState", e);
                    long dx = actor("posX", e) - px, dy = actor("posY", e) - py;
                    if ((kind == 72 ? st == 7 || st == 10 || st == 23 : st == 10) && (kind != 78 || actor("posZ", e) > -5120)
                            && dx * dx + dy * dy < bestD) {
                        bestD = dx * dx + dy * dy;
                        best = e;
                    }
                }
            if (best == -1)
                return null;
            int dx = actor("posX", best) - px, dy = actor("posY", best) - py;
            boolean inReach = false;
            for (int i = 0; i < gc("nearbyCount"); i++)
                inReach |= ((byte[]) Emu.get(GameCanvas.class, "nearbyActors"))[i] == best;
            if (kinds()[best] == 74 && !inReach) {
                // A tank backs off along its axis to three tiles from the player: come at it from
                // the side that pins it against the nearer edge of the arena.
                boolean vertical = actor("actorDirection", best) == 0;
                int t = actor(vertical ? "posY" : "posX", best);
                int side = t - gc(vertical ? "arenaMinY" : "arenaMinX") <= gc(vertical ? "arenaMaxY" : "arenaMaxX") - t ? 7168 : -7168;
                dx += vertical ? 0 : side;
                dy += vertical ? side : 0;
            }
            boolean across = Math.abs(dx) > Math.abs(dy) != (otherAxis && dx != 0 && dy != 0);
            return new int[] {across ? (dx > 0 ? 2 : 6) : (dy > 0 ? 4 : 0), inReach ? 0 : 2};
        });
        if (plan == null)
            return false;
        if (!ready())
            frames(1);
        else if (plan[1] > 0) {
            int x = gc("playerX"), y = gc("playerY");
            tap(FACING_KEYS[plan[0]], plan[1]);
            otherAxis = x == gc("playerX") && y == gc("playerY") && !otherAxis;
        } else {
            if (gc("playerFacing") != plan[0])
                tap(FACING_KEYS[plan[0]], 1);
            punch();
        }
        return true;
    }

    // ---- the jobs ----

    /**
     * World 3's data holds no level-end trigger: it ends by its antenna chain. Five antennas are
     * punched down in the strong form; then three flying bots come, each hit three times while it
     * swoops at its waypoint, and the last kill ends the game.
     */
    @Test
    public void a6World3sAntennasAndRobotsEndTheGameUnlockingTheFiveBonusArenasAndThePlayMenuOffersBonus() throws Exception {
        levelSelect(6);
        press(Emu.LEFT_SOFT);
        inPlay();
        assertEquals(3, GameCanvas.worldIndex);
        long end = System.currentTimeMillis() + 200000;
        for (int[] antennas; (antennas = Emu.between(() -> actors(9))).length > 0; ) {
            int a = antennas[0], kills = gc("bossKills");
            fly(actor("posX", a) >> 12, (actor("posY", a) >> 12) + 2);
            standStrongFacingUp();
            for (int n = 0; gc("bossKills") == kills; n++) {
                assertTrue("antenna " + a + " takes three punches", n < 3);
                punch();
            }
        }
        until("the robots", 15000, () -> { settle(); return Emu.between(() -> actors(78)).length == 3; });
        while (GameCanvas.gameMode == 3) {
            assertTrue("energy left", GameCanvas.energy > 0);
            assertTrue("in time", System.currentTimeMillis() < end);
            int b = nextRobot();
            if (b == -1) {
                settle();
                frames(1);
                continue;
            }
            int wp = 4394 + 2 * actor("actorParam2", b);
            fly(ld(wp), ld(wp + 1) + 1);
            standStrongFacingUp();
            until("swoop", 10000, () -> actor("actorState", b) == 10 && actor("posZ", b) > -5120 || actor("actorState", b) == 22 || kinds()[b] != 78);
            if (actor("actorState", b) == 10)
                punch();
            settle();
        }
        Emu.onScreen(2);
        assertEquals(5, GameMenu.unlockedArenas);
        assertEquals(5, record()[6]);
        playMenu();
        assertArrayEquals(new String[] {text(7), text(8)}, (String[]) Emu.get(GameMenu.class, "itemsArray"));
    }

    @Test
    public void a7ABonusArenaFoughtWaveByWaveToItsResultsEntersTheScoreWithANameTakenLetterByLetter() throws Exception {
        freshSave();
        if (GameMenu.unlockedArenas == 0) { // starting world 1 from the level select saves it, unlocking arena 1
            levelSelect(1);
            press(Emu.LEFT_SOFT);
            inPlay();
            quitToMenu();
        }
        for (int attempt = 1; ; attempt++) { // the fighter may lose; a lost arena ends with its results too
            playMenu();
            presses(Emu.DOWN, Emu.LEFT_SOFT);
            Emu.onScreen(16);
            press(Emu.LEFT_SOFT);
            inPlay();
            assertTrue(GameCanvas.bonusMode);
            assertArrayEquals(new int[] {0, 4}, new int[] {GameCanvas.bonusIndex, GameCanvas.worldIndex});
            long end = System.currentTimeMillis() + 240000;
            while (GameCanvas.gameMode == 3) {
                assertTrue("in time", System.currentTimeMillis() < end);
                if (!fightStep())
                    frames(1);
            }
            popup(4);
            if (GameCanvas.energy > 0)
                break;
            assertEquals(text(184), lines().get(0));
            assertEquals(text(17) + " " + GameCanvas.score, lines().get(1));
            assertTrue("lost " + attempt + " times", attempt < 3);
            press(Emu.LEFT_SOFT);
            until("name entry or menu", 8000, () -> GameMenu.curScreen == 5 || GameMenu.curScreen == 2 && GameMenu.curMode == 0);
            if (GameMenu.curScreen == 5) {
                presses(Emu.FIRE, Emu.FIRE, Emu.FIRE);
                Emu.onScreen(2);
            }
        }
        int score = GameCanvas.score;
        assertEquals(text(36), lines().get(0));
        assertEquals(text(187) + " " + score, lines().get(3));
        assertTrue("beats the last entry", score > 1000);
        press(Emu.LEFT_SOFT);
        shown(5);
        int row = GameMenu.editPos;
        assertEquals(score, ((int[][]) Emu.get(GameMenu.class, "hiScore"))[0][row]);
        presses(Emu.DOWN, Emu.DOWN, Emu.RIGHT, Emu.UP, Emu.FIRE, Emu.DOWN);
        assertEquals(5, GameMenu.curScreen);
        assertEquals("C~B", new String(((char[][][]) Emu.get(GameMenu.class, "hiChars"))[0][row]));
        press(Emu.FIRE);
        Emu.onScreen(2);
        byte[] saved = record();
        int at = 7 + row * 6;
        assertEquals("C~B", new String(saved, at, 3, "ISO-8859-1"));
        assertEquals(score, saved[at + 3] & 0xFF | (saved[at + 4] & 0xFF) << 8 | (saved[at + 5] & 0xFF) << 16);
    }
}
