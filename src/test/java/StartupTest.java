/*
 * One JUnit test boots the game with sound enabled, presses down then fire, and expects screen 2
 * with French strings loaded; it then pauses and resumes the MIDlet and checks that the same game
 * canvas remains.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class StartupTest {
    @Test
    public void startsThroughTheSplashesToTheLanguageScreenAndLoadsTheChosenLanguageAndAResumeKeepsTheGame() throws Exception {
        Emu.boot("sound: true\n");
        assertTrue(GameMenu.sound);
        // No strings are loaded before a language is chosen.
        assertNull(LanguageStrings.localizedStrings[9]);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.onScreen(2);
        assertEquals("QUITTER ?", LanguageStrings.localizedStrings[1]);
        // The phone pauses and resumes the MIDlet, as on a call: the same canvas goes on.
        GameCanvas screen = Hulk.gameScreen;
        MIDletAccess access = MIDletBridge.getMIDletAccess(Hulk.midlet);
        access.pauseApp();
        access.startApp();
        // assertSame checks that it is the same object, not just an equal one.
        assertSame(screen, Hulk.gameScreen);
    }
}
