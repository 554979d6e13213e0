import static org.junit.Assert.*;

import org.junit.Test;

public class StartupTest {
    @Test
    public void startsThroughTheSplashesToTheLanguageScreenAndLoadsTheChosenLanguage() throws Exception {
        Emu.boot("sound: true\n");
        assertTrue(GameMenu.sound);
        assertNull(LanguageStrings.localizedStrings[9]);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.onScreen(2);
        assertEquals("QUITTER ?", LanguageStrings.localizedStrings[1]);
    }
}
