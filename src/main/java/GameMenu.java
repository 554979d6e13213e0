/*
 * Runs the front end of a fixed 176×208 screen. It covers the splash and intro sequences and the
 * language, main, play, options, high-score, help, about and loading screens, along with in-game
 * popups, image and sound loading, and the save record. paintMenu runs one frame of the screen in
 * curScreen. Most show methods call setScreen, which resets the slide state and clears itemsArray,
 * and then fill in selectedItem and itemsArray. drawMenuItems slides the items in, takes input,
 * slides them out and then sets curMode to 3, at which point paintMenu acts on selectedItem or
 * backSelected. openPopup and addPopupItem build popups, and paintPopup draws and handles them.
 * The shared Graphics g must be assigned before init.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameMenu {

    /**
     * Pixels the splash animation has advanced; drawSplash adds 8 each frame and ends the sequence
     * once it passes 400 at startup or 240 on exit.
     */
    static int splashOffset;
    /**
     * savedLevel also indexes arenasUnlocked in writeSave, so it has to stay within 0..7.
     */
    static byte savedLevel;
    static byte savedCheckpoint;
    static byte savedEnergy;
    /**
     * Intro shake strength: set to 24 on each hit and lowered by 3 per frame, so it lands exactly
     * on 0 and the modulo by shakeAmount>>1 never meets a zero divisor.
     */
    private static int shakeAmount;
    /**
     * frameTime of the last sound start or sound load; playSound ignores requests within 200 units
     * of it.
     */
    private static long lastSoundTime;
    /**
     * Position in NAME_CHARS of the character under the name-entry cursor.
     */
    static int charIndex;
    /**
     * Rank row being edited in the current high-score table; -1 on the browsing screen, so no row
     * is highlighted.
     */
    static int editPos;
    /**
     * When non-zero, drawHud shows this value as the elapsed seconds; zero means the clock counts
     * from resumeTime.
     */
    static long stoppedTime;
    /**
     * frameTime the level clock counts from; set when loading finishes.
     */
    static long resumeTime;
    /**
     * Maps bonusIndex 0..4 to the number of the level_N.png tileset loaded for that arena.
     */
    private static final int[] arenaTilesets = {1, 2, 2, 3, 4};
    /**
     * Maps savedLevel 0..7 to the count of bonus arenas it unlocks; writeSave keeps unlockedArenas
     * at least this value.
     */
    private static final byte[] arenasUnlocked = {0, 1, 2, 2, 3, 3, 4, 5};
    /**
     * Sound on/off, stored in byte 1 of the save record; playSound and playTheme do nothing while
     * it is false.
     */
    static boolean sound;

    /**
     * Sound resource names without the .wav extension; the position here is the index given to
     * playSound and used in sounds.
     */
    private static final String[] sndList = { "thud",
            "explosion",
            "hulk_grunt",
            "punch",
            "human_scream",
            "pickup",
            "hulk_transform",
            "take_hit",
            "electric_zap"
    };

    /**
     * One realized player per sndList entry; a slot stays null until loadSounds fills it or if
     * loading failed, and playSound skips null slots.
     */
    private static Player[] sounds = new Player[sndList.length];
    /**
     * Looping MIDI theme; stopTheme sets it to null and playTheme recreates it on demand.
     */
    private static Player themePlayer;
    /**
     * Nine title colours from makeGradient; drawTitle picks one from the slide position.
     */
    private static int[] fadeColors;
    /**
     * Menu phase driven by drawMenuItems: 1 slides items in, 0 takes input, 2 slides them out, and
     * 3 means the slide-out finished and paintMenu should act on the choice.
     */
    public static short curMode = 0;
    /**
     * Three-character names indexed by [table][rank][character]: five tables of five ranks, rank 0
     * highest.
     */
    private static char[][][] hiChars = new char[5][5][3];
    /**
     * Scores parallel to hiChars, kept in descending order per table by the insertion in
     * paintPopup.
     */
    private static int[][] hiScore = new int[5][5];
    /**
     * X of the menu items in 16.16 fixed point; setScreen starts it at 264 pixels, past the right
     * edge.
     */
    private static int slideX;
    /**
     * Slide-out step in 16.16 fixed point; setScreen sets it to 2 pixels and drawMenuItems doubles
     * it every frame.
     */
    private static int slideSpeed;
    /**
     * Frame or stage counter shared by the loading, intro and splash screens; each of them resets
     * it on entry.
     */
    private static short step;

    /**
     * Image resource names without .png; the position here is the index into imgs and the argument
     * of loadImage. Slot 6 is loaded separately from a tileset number.
     */
    private static final String[] imgList = {
        "splash", "mforma0", "mforma1", "marvelpunch",
        "banner", "menubg", "level_", "menubartop",
        "menubarbot", "rifle", "flames", "hud",
        "ingame", "hulk", "particles", "rocket_01",
        "laser_dome", "cars", "explosion", "oil_drum",
        "soundeffects", "energy", "tank", "turrets",
        "antenna", "forcefield", "helicopter_02", "bomb",
        "buster_bot"
    };

    private static final int NUM_IMAGES = imgList.length;
    /**
     * Lazily loaded images; a null slot means not loaded yet or freed.
     */
    public static Image[] imgs = new Image[NUM_IMAGES];

    // Image indices loaded in order while a stage loads; 6 is the level backdrop, 512 the level data
    private static final short[] loadingSteps = {
        4, 13, 6, 9, 10, 11, 21, 12, 14, 15, 16, 17, 18, 19, 20, 22, 23, 24, 25, 26, 27,
        28, 512
    };

    public static long totalRuntime;
    /**
     * Time the current screen or phase began; screens measure their timeouts from it.
     */
    public static long screenTime;
    public static final LanguageStrings lang = new
            LanguageStrings();

    /**
     * Code of the popup now shown; paintPopup switches on it when the confirm key is taken.
     */
    public static byte menuContext;
    private static Vector popupLines = new Vector();
    private static boolean[] popupSelectable = new boolean[16];

    /**
     * Count of selectable popup lines; selection wraps within 0..numSelectable-1.
     */
    private static int numSelectable;

    /**
     * Zero means the popup is not measured yet; paintPopup recomputes width and height while it is
     * zero.
     */
    private static int popupWidth;
    private static int popupHeight;

    /**
     * GameCanvas.gameMode to go back to when a popup closes.
     */
    public static int prevGameMode;
    /**
     * Screen code dispatched by paintMenu; on codes of 50 and above playTheme stays silent.
     */
    public static int curScreen;
    /**
     * Highlighted item. In popups it counts selectable lines only; on name entry it is the
     * character position 0..2.
     */
    private static int selectedItem;
    public static Font fontItem;
    public static Font fontTitle;
    public static Font fontText;
    public static Font fontSubItem;
    /**
     * fih is the small font height plus one and is the line pitch for all wrapped text.
     */
    public static int fih, fth, fxh, fsh;
    /**
     * Graphics used by every drawing call here; paintPopup replaces it with its own argument.
     */
    public static Graphics g;
    /**
     * Labels of the current menu; while null, drawMenuBackground draws no item list, so curMode
     * never reaches 3.
     */
    private static String[] itemsArray;

    /**
     * Lines produced by wrapText for the text screens; each text screen sets it to null when it
     * closes.
     */
    public static Vector ml;

    /**
     * Y of the first wrapped line; scrolling moves it between its start value and textMinY.
     */
    private static int textY;
    /**
     * Lowest textY, reached when the last line sits just above the bottom bar.
     */
    private static int textMinY;

    /**
     * Soft-key labels drawn bottom left and bottom right; null hides a label.
     */
    private static String lsk;
    private static String rsk;

    /**
     * Set when the back key started the slide-out, so paintMenu treats curMode 3 as going back
     * instead of choosing selectedItem.
     */
    private static boolean backSelected;

    /**
     * Number of bonus arenas offered; also decides whether the play menu shows its second entry.
     */
    public static byte unlockedArenas;
    /**
     * Whether the quit popup came from the pause popup; this decides where its second answer
     * returns.
     */
    private static boolean quitFromPause;
    /**
     * Chooses the startup logo reveal over the exit sequence in drawSplash.
     */
    private static boolean startingUp;

    /**
     * Characters the name entry cycles through, wrapping at both ends.
     */
    private static final String NAME_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 .*!$@#?~";

    /**
     * Creates the fonts and their heights, then the title gradient and image 7, the top bar whose
     * height many layouts use. It then loads the theme and the save data and starts the startup
     * splash, in that order.
     */
    public static void init() {
        totalRuntime = 0L;
        fontItem = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fih = fontItem.getHeight() + 1;
        fontTitle = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fth = fontTitle.getHeight();
        fontText = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        fxh = fontText.getHeight();
        fontSubItem = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        fsh = fontSubItem.getHeight();

        g.setFont(fontText);
        // Eight halvings give nine colours, one per title fade step.
        fadeColors = makeGradient(10523072, 6902679, 8);
        loadImage(7);
        loadTheme();
        loadSave();
        startSplash(true);
    }

    /**
     * Each menu screen draws its background and items, which also runs the slide and key handling
     * in drawMenuItems. Once curMode reaches 3 the screen acts on backSelected or selectedItem,
     * usually by calling another show method that starts a new slide-in.
     */
    public static void paintMenu() {

        GameCanvas.resetClip();

        switch(curScreen) {
            case 1:
                drawMenuBackground(LanguageStrings.localizedStrings[10]);
                if(curMode == 3)
                {
                    if(backSelected) {
                        showMainMenu(0);
                    } else {
                        // Item 0 resumes the story at savedLevel. A fresh save (level 0,
                        // checkpoint 0) goes straight to the story text; otherwise the continue
                        // prompt offers its two choices.
                        if(selectedItem == 0) {
                            setLevel(savedLevel);
                            GameCanvas.bonusMode = false;
                            if(savedLevel == 0 && savedCheckpoint == 0)
                                showStory();
                            else
                                showContinuePrompt();
                        }
                        else {
                            GameCanvas.bonusMode = true;
                            // Zero lets the bonus clock in drawHud count from resumeTime.
                            stoppedTime = 0L;
                            showBonusSelect();
                        }
                    }
                }
                break;
            case 2:
                drawMenuBackground(LanguageStrings.localizedStrings[9]);
                // The level select is reachable only with cheats enabled and the 1024 key.
                if(Hulk.cheatsEnabled && GameCanvas.consumeKey(1024))
                    showLevelSelect();

                if(curMode == 3)
                {

                    // Cases follow the item order built in showMainMenu.
                    switch(selectedItem) {
                        case 0: showPlayMenu(); break;
                        case 1: showOptions(0); break;
                        case 2: showHighScores(false); break;
                        case 3: showHelp(); break;
                        case 4: showAbout(); break;
                        case 5: showExitConfirm(); break;
                    }
                }
                break;

            case 3:
                drawMenuBackground(LanguageStrings.localizedStrings[12]);
                if(curMode == 3) {

                    if(backSelected)
                        showMainMenu(1);
                    else {

                        // The options screen has only item 0. Turning sound off stops the theme as
                        // well as the effects. The flag is saved, and showOptions rebuilds the
                        // label and slides the menu in again.
                        switch(selectedItem) {
                            case 0:
                                sound = !sound;

                                if(sound)
                                    playTheme();
                                else
                                    stopAllSounds();
                                writeSave();
                                break;
                        }
                        showOptions(selectedItem);
                    }
                }
                break;
            case 4:
            case 5:
                updateHighScores();
                break;
            case 6:
                updateHelp();
                break;
            case 7:
                updateAbout();
                break;
            case 8:
                drawMenuBackground(LanguageStrings.localizedStrings[1]);
                if(curMode == 3)
                {
                    // selectedItem starts at 1 on this screen, so only choosing item 0 runs the
                    // exit splash, which ends the program.
                    if(backSelected || selectedItem == 1)
                    {
                        showMainMenu(5);
                    }
                    else
                        startSplash(false);
                }
                break;
            case 14:
            {
                // Upper checkpoint bound for the highlighted level, read from GameCanvas.levelData
                // at offset 3719 plus the item index.
                int max = GameCanvas.levelData[3719+selectedItem];

                if(GameCanvas.consumeKey(16))
                    if(GameCanvas.checkpoint > 0)
                        GameCanvas.checkpoint--;
                if(GameCanvas.consumeKey(32))
                    if(GameCanvas.checkpoint < max)
                        GameCanvas.checkpoint++;

                drawMenuBackground("SELECT LEVEL");
                g.setFont(fontTitle);
                drawShadowString("Checkpoint:" + GameCanvas.checkpoint, 2, 28, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 8421504);
                // Clamped again after drawing because moving to another level can lower max below
                // the current checkpoint.
                if(GameCanvas.checkpoint > max)
                    GameCanvas.checkpoint = max;

                if(curMode == 3) {
                    if(backSelected)
                        showPlayMenu();
                    else {
                        // Item order matches the setLevel mapping, so item 2 becomes world 1,
                        // sub-stage 1.
                        setLevel(selectedItem);
                        GameCanvas.bonusMode = false;
                        GameCanvas.saveCheckpoint();
                        startLoading();
                    }
                }
                break;
            }
            case 15:
                drawMenuBackground(LanguageStrings.localizedStrings[7]);
                if(curMode == 3) {

                    if(backSelected)
                        showPlayMenu();
                    else {

                        // Item 0 opens screen 18, a yes/no screen with wrapped text above the
                        // choices, before anything is reset; the other item loads the game from
                        // the save.
                        if(selectedItem == 0) {
                            wrapText(LanguageStrings.localizedStrings[183], 142, fontItem);
                            textY = imgs[7].getHeight() + 4;
                            setScreen(18, 0, 19);
                            // The second choice is highlighted by default.
                            selectedItem = 1;
                            itemsArray = new String[] {
                                LanguageStrings.localizedStrings[20]
                                , LanguageStrings.localizedStrings[21]};
                        } else
                            startLoading();
                    }
                }
                break;

            case 16:
                drawMenuBackground(LanguageStrings.localizedStrings[8]);
                if(curMode == 3)
                {
                    if(backSelected)
                        showPlayMenu();
                    else {
                        GameCanvas.bonusIndex = selectedItem;
                        // A bonus arena's world index is its arena number plus 4.
                        GameCanvas.worldIndex = selectedItem+4;
                        startLoading();
                    }
                }
                break;
            case 17:
                updateStory();
                break;
            case 18:
                // Drawn without scrolling at x 104; drawMenuItems places the choices just below
                // the text for this screen.
                drawTextScreen(LanguageStrings.localizedStrings[7], false);
                drawMenuItems();
                if(curMode == 3) {
                    // Only the first choice reaches showStory, which resets the save.
                    if(backSelected || selectedItem == 1)
                        showContinuePrompt();
                    else
                        showStory();
                }
                break;
            case 25:
                drawMenuBackground("HULK");
                GameCanvas.resetClip();
                g.setFont(fontText);
                g.setColor(10523072);
                // Soft-key labels come from per-language arrays indexed by the highlighted item,
                // so they appear in the language being hovered.
                g.drawString(LanguageStrings.selectLabels[selectedItem], 1, 207, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(LanguageStrings.exitLabels[selectedItem], 175, 207, Graphics.BOTTOM | Graphics.RIGHT);
                if(curMode == 3) {
                    // Back on the language screen stops the program; the return skips the final
                    // resetClip.
                    if(backSelected) {
                        Hulk.running = false;
                        return;
                    }
                    LanguageStrings.loadLanguage(selectedItem);
                    showMainMenu(0);
                }
                break;
            case 50:
                // One entry per frame, so the progress bar redraws between loads.
                if(step < loadingSteps.length) {
                    short imgCode = loadingSteps[step];
                    boolean result;

                    // Code 512 loads level data through GameCanvas.loadLevel, code 6 the tileset
                    // backdrop, and every other code an imgList image.
                    if(imgCode == 512) {
                        result = GameCanvas.loadLevel();
                    } else if(imgCode == 6) {
                        // The old backdrop is released first so two tilesets are never held at
                        // once.
                        if(imgs[6] != null) {
                            imgs[6] = null;
                            System.gc();
                        }
                        try {
                            int tileset;
                            // Bonus arenas pick their tileset from arenaTilesets; story worlds use
                            // worldIndex+1, so world 0 loads level_1.png.
                            if(GameCanvas.bonusMode)
                                tileset = arenaTilesets[GameCanvas.bonusIndex];
                            else
                                tileset = GameCanvas.worldIndex+1;
                            imgs[6] = Image.createImage("/level_" + tileset + ".png");
                            result = true;
                        } catch(Exception exception) {
                            result = false;
                        }
                    } else {
                        result = loadImage(imgCode);
                    }
                    // A failed load leaves step unchanged, so the same entry is retried next frame
                    // and nothing is drawn this frame.
                    if(result) {
                        step++;
                        int yPos = 195;

                        // Integer division gives 160/23 = 6 pixels per step, so step 22 shows 132;
                        // the final step is forced to the full 160.
                        int pos = 160 / loadingSteps.length * step;
                        if(pos > 160 || step == loadingSteps.length)
                            pos = 160;
                        drawMenuBackground(LanguageStrings.localizedStrings[57]);
                        g.setColor(12594477);
                        g.drawRect(7, yPos+2, 161, 7);
                        g.setColor(16770075);
                        g.drawRect(7, yPos, 161, 7);
                        g.fillRect(8, yPos, pos, 7);
                    }
                } else {
                    // After the last entry the stage starts and the level clock starts from this
                    // frame.
                    GameCanvas.initStage();
                    resumeTime = GameCanvas.frameTime;
                }
                break;
            case 51:
                drawSplash();
                break;
            case 52:
            {
                int xPos = 88;
                int yPos = 92;

                // showMarvelIntro sets step to 1. The first frame advances it to 2 and loads
                // sounds 3..5, and each further 1000 units advances one stage.
                if(step < 2)
                {
                    step++;
                    if(step == 2) {
                        loadSounds(sndList, 3, 6);
                        screenTime = GameCanvas.frameTime;
                    }
                } else if(GameCanvas.frameTime - screenTime > 1000L) {
                    screenTime = GameCanvas.frameTime;
                    step++;
                    // After stage 6 the intro hands over to screen 53 with a fresh timer and step.
                    if(step >= 7) {
                        curScreen = 53;
                        screenTime = GameCanvas.frameTime;
                        step = 0;
                        break;
                    }

                    // Stages 3 to 6 each shake the sprite. Stage 6 plays sndList[1] instead of
                    // sndList[3] and loads image 0, which screen 53 shows.
                    shakeAmount = 24;
                    playSound(step == 6 ? 1 : 3);
                    if(step == 6) loadImage(0);
                }

                if(shakeAmount > 0)
                {
                    // With shakeAmount 24 each offset is a remainder modulo 12, less 6; both terms
                    // shrink as shakeAmount falls.
                    xPos += (GameCanvas.nextRandom()%(shakeAmount>>1)-(shakeAmount>>2));
                    yPos += (GameCanvas.nextRandom()%(shakeAmount>>1)-(shakeAmount>>2));
                    shakeAmount -= 3;
                }

                // Stages 2 to 6 map to sprite frames 0 to 4.
                int frame = step-2;
                if(frame < 0) frame = 0;
                else if(frame > 4) frame = 4;
                GameCanvas.resetClip();
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                GameCanvas.drawSprite(3296, xPos, yPos, frame, 3, false, -1);
                GameCanvas.resetClip();
                g.setFont(fontItem);
                g.setColor(0xFFFFFF);
                g.drawString("TM & \u00A9 2005 ACME", 88, 204, Graphics.HCENTER | Graphics.BOTTOM);
                break;
            }
            case 53:
                // Needs both 2000 units since screenTime and more than two frames, so the loads on
                // the second frame have run before the splash images are freed.
                if(GameCanvas.frameTime - screenTime > 2000L && step > 2)
                {
                    freeSplashImages();
                    showLanguageSelect();
                } else {
                    GameCanvas.resetClip();
                    g.drawImage(imgs[0], 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                    step++;
                    // The second frame loads sounds 6..8 and images 5 and 8, the menu background
                    // and bottom bar.
                    if(step == 2) {
                        loadSounds(sndList, 6, 9);
                        loadImage(5);
                        loadImage(8);
                    }
                }
                break;
            case 54:
            {
                GameCanvas.resetClip();
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                g.setFont(fontItem);
                // Centres the wrapped block vertically: for example, 4 lines at pitch 13 start at
                // (208-52)/2 = 78.
                int sH = (208-(ml.size()*fih))>>1;

                for(int i=0;i<ml.size();i++)
                {
                    drawShadowString((String)ml.elementAt(i), 88, sH, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 2105376);
                    sH += fih;
                }
                step++;
                // The first frame loads image 3 for the intro; later frames wait 4000 units before
                // starting it.
                if(step == 1) {
                    loadImage(3);
                } else {
                    if(GameCanvas.frameTime - screenTime > 4000L)
                        showMarvelIntro();
                }
                break;
            }
        }
        GameCanvas.resetClip();
    }


    /**
     * Converts a linear level index to worldIndex and subStage: 0 gives world 0, 1 to 4 give world
     * 1 sub-stages 0 to 3, 5 gives world 2 and 6 gives world 3. Any other value keeps the previous
     * worldIndex with sub-stage 0.
     */
    static void setLevel(int index) {
        GameCanvas.subStage = 0;
        switch(index) {

             case 0:
                GameCanvas.worldIndex = 0;
                break;
             case 1:
             case 2:
             case 3:
             case 4:
                GameCanvas.worldIndex = 1;
                GameCanvas.subStage = index-1;
                break;
             case 5:
                GameCanvas.worldIndex = 2;
                break;
             case 6:
                GameCanvas.worldIndex = 3;
                break;
        }
    }


    /**
     * Animates and draws itemsArray and takes input. In curMode 0, keys 128 and 64 move the
     * selection forward and back with wrap-around. Key 512 starts the slide-out as a choice. Key
     * 256 starts it as a back action, except on the main menu, screen 2, where back is ignored.
     */
    private static void drawMenuItems() {
        int numElements = itemsArray.length;
        int currentX = 104;
        int y;

        switch(curMode)
        {
             case 0:
                if(GameCanvas.consumeKey(128))
                {
                    selectedItem++;
                    if(selectedItem == numElements)
                        selectedItem = 0;
                } else if (GameCanvas.consumeKey(64))
                {
                    if(selectedItem == 0) selectedItem = numElements-1;
                    else selectedItem--;
                }
                break;
             case 1:
                // slide the items in from the right, halving the distance each frame
                slideX += ((currentX<<16) - slideX)>>1;
                currentX = slideX>>16;
                // From 264 pixels, currentX runs 184, 144, 124, 114, 109, 106, 105, so input
                // resumes on the seventh frame; halving alone would never reach exactly 104.
                if(currentX <= 105)
                    curMode = 0;
                break;

             case 2:
                // accelerate the items out to the right
                slideX += slideSpeed;
                // From about 105 pixels the steps 2, 4, 8, 16 and on give 107, 111, 119, 135, 167,
                // 231 and 359, passing 263 on the seventh frame.
                slideSpeed = slideSpeed<<1;
                currentX = slideX>>16;
                if(currentX >= 263)
                    curMode = 3;
                break;
        }

        if(curScreen == 18) {
            // On screen 18 the choices sit 8 pixels below the wrapped text; elsewhere the block is
            // centred near 107, so six items start at 107 - 42 = 65, each 18 pixels apart.
            y = textY + ml.size()*fih + 8;
        } else {
            y = 107 - ((14*itemsArray.length)>>1);
        }

        for(int i=0;i<itemsArray.length;i++)
        {
            GameCanvas.resetClip();

            if(i == selectedItem)
            {
                g.setFont(fontSubItem);
                // After a choice the chosen item stays at x 104 and blinks, drawn while bit 0x80
                // of frameTime is clear, while the others slide away. After back it slides out
                // with the rest.
                if(!backSelected && curMode == 2)
                {
                    if((GameCanvas.frameTime & 0x80L) == 0L) {
                        drawShadowString(itemsArray[i], 104, y-2, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 12594477);
                    }
                } else {
                    // Vertical bob derived from GameCanvas.sine of the low 9 bits of frameTime.
                    int tdy = GameCanvas.sine((int)(GameCanvas.frameTime & 0x1FFL)) >> 9;
                    drawShadowString(itemsArray[i], currentX, y-2+tdy, Graphics.TOP | Graphics.HCENTER, 16770075, 12594477);
                }

            }
            else {
                g.setFont(fontText);
                drawShadowString(itemsArray[i], currentX, y, Graphics.TOP | Graphics.HCENTER, 10855845, 4408131);
            }

            y += 18;
        }

        if(curMode == 0)
        {
            if(GameCanvas.consumeKey(512))
            {
                curMode = 2;
            } else if(GameCanvas.consumeKey(256) &&
                    curScreen != 2) {
                backSelected = true;
                curMode = 2;
            }
        }
    }

    /**
     * Serves both high-score screens: screen 5 edits the name in row editPos of table bonusIndex,
     * and screen 4 browses the five tables. Input is read first, then the table is drawn with the
     * edited row in a highlight colour.
     */
    private static void updateHighScores() {
        boolean nameEntry = curScreen == 5;

        boolean down = false, up = false;
        if(nameEntry)
        {
            // Moving to another character position reloads charIndex from the character stored
            // there, so cycling continues from it.
            if(GameCanvas.consumeKey(272) && selectedItem > 0)
            {
                selectedItem--;
                charIndex = NAME_CHARS.indexOf(hiChars[GameCanvas.bonusIndex][editPos][selectedItem]);
            } else if(GameCanvas.consumeKey(544)) {
                // Confirming on the third character saves every table and returns to the main
                // menu.
                if(selectedItem >= 2)
                {
                    writeSave();
                    showMainMenu(0);
                    return;
                } else {
                    selectedItem++;
                    charIndex = NAME_CHARS.indexOf(hiChars[GameCanvas.bonusIndex][editPos][selectedItem]);
                }
            } else if(GameCanvas.consumeKey(64)) {
                up = true;
                if(charIndex > 0)
                    charIndex--;
                else
                    charIndex = NAME_CHARS.length()-1;
            } else if(GameCanvas.consumeKey(128)) {

                down = true;

                if(charIndex < NAME_CHARS.length()-1)
                    charIndex++;
                else
                    charIndex = 0;
            }

            // Written every frame, even without a key, so the stored character always matches
            // charIndex.
            hiChars[GameCanvas.bonusIndex][editPos][selectedItem] = NAME_CHARS.charAt(charIndex);
        } else {
            if(GameCanvas.consumeKey(256))
            {
                showMainMenu(2);
            } else if(GameCanvas.consumeKey(16)) {
                // Keys 16 and 32 cycle through the five tables with wrap-around.
                if(GameCanvas.bonusIndex == 0)
                    GameCanvas.bonusIndex = 4;
                else
                    GameCanvas.bonusIndex--;
            } else if(GameCanvas.consumeKey(32)) {
                if(GameCanvas.bonusIndex == 4)
                    GameCanvas.bonusIndex = 0;
                else
                    GameCanvas.bonusIndex++;
            }
        }

        drawMenuBackground(LanguageStrings.localizedStrings[13]);
        int y = imgs[7].getHeight() + 2;
        g.setFont(fontSubItem);
        if(nameEntry)
        {
            // Arrow x matches the character column 103+i*11. Each arrow is four rows of width 0,
            // 2, 4 and 6, drawn white on the frame its key was taken.
            int arrowX = selectedItem*11+103;

            g.setColor(up ? 0xFFFFFF : 6902679);
            for(int i=0;i<4;i++)
                g.fillRect(arrowX-i, y+i, i<<1, 1);

            g.setColor(down ? 0xFFFFFF : 6902679);
            for(int i=0;i<4;i++)
                g.fillRect(arrowX-i, y+5+fsh+5-i, i<<1, 1);

            for(int i=0;i<3;i++)
                drawShadowString(String.valueOf(hiChars[GameCanvas.bonusIndex]
                [editPos][i]), 103+i*11, y+5, Graphics.TOP | Graphics.HCENTER, 16770075, 12594477);
        } else {
            // The angle marks blink with bit 8 of GameCanvas.animPhase.
            if((GameCanvas.animPhase & 8) != 0)
                drawShadowString("< " + LanguageStrings.localizedStrings[176+GameCanvas.bonusIndex]
                + " >", 104, y, Graphics.TOP | Graphics.HCENTER, 16770075, 12594477);
            else
                drawShadowString(LanguageStrings.localizedStrings[176+GameCanvas.bonusIndex], 104,
                        y, Graphics.TOP | Graphics.HCENTER, 16770075, 12594477);
        }

        y += 16+fsh;

        g.setFont(fontItem);

        for(int i=0;i<5;i++)
        {
            drawShadowString(String.valueOf(hiChars[GameCanvas.bonusIndex][i]), 69, y,
                    Graphics.TOP | Graphics.LEFT, i == editPos ? 16770075 : 0xFFFFFF, 4408131);
            drawShadowString(String.valueOf(hiScore[GameCanvas.bonusIndex][i]), 159, y,
                    Graphics.TOP | Graphics.RIGHT, i == editPos ? 16770075 : 0xFFFFFF, 4408131);

            y += fih+2;
        }
    }

    /**
     * The bonus entry appears only once at least one arena is unlocked; otherwise the menu has the
     * story item alone.
     */
    private static void showPlayMenu() {
        GameCanvas.gameMode = 1;
        setScreen(1, 0, 19);
        selectedItem = 0;
        if(unlockedArenas > 0)
            itemsArray = new String[] {
                LanguageStrings.localizedStrings[7],
                LanguageStrings.localizedStrings[8]};
        else
            itemsArray = new String[] {LanguageStrings.localizedStrings[7]};
    }

    /**
     * i restores the highlight after a toggle. The label is string 30 while sound is on and 31
     * while it is off.
     */
    private static void showOptions(int i) {
        setScreen(3, 0, 19);
        selectedItem = i;

        itemsArray = new String[] {LanguageStrings.localizedStrings[sound ? 30 : 31]};
    }

    /**
     * Name entry keeps editPos and bonusIndex from the insertion and starts cycling from the first
     * stored character. Browsing starts at table 0 with no highlighted row and no left soft key.
     * itemsArray stays null, so updateHighScores handles every key itself.
     */
    private static void showHighScores(boolean nameEntry) {
        int state;
        if(nameEntry) {
            state = 5;
            charIndex = NAME_CHARS.indexOf(hiChars
                    [GameCanvas.bonusIndex][editPos][0]);
        } else {
            editPos = -1;
            GameCanvas.bonusIndex = 0;
            state = 4;
        }

        setScreen(state, nameEntry ? 0 : -1, 19);
        selectedItem = 0;
        itemsArray = null;
    }

    private static void showExitConfirm() {

        setScreen(8, 0, 19);
        // The second item is highlighted by default, so an immediate confirm does not start the
        // exit.
        selectedItem = 1;
        itemsArray = new String[] {
            LanguageStrings.localizedStrings[20],
            LanguageStrings.localizedStrings[21]};
    }

    /**
     * Starts a new menu screen. It resets the slide to enter from 264 pixels at 2 pixels
     * out-speed, clears itemsArray and pending keys, sets gameMode 1 and restarts screenTime. A
     * key value of -1 hides that soft key; other values index localizedStrings. Callers set
     * itemsArray and selectedItem after this call, since it clears the former.
     */
    private static void setScreen(int screen, int leftKey, int rightKey) {
        slideSpeed = 131072;
        backSelected = false;
        itemsArray = null;
        System.gc();
        curScreen = screen;
        GameCanvas.clearKeys();
        GameCanvas.gameMode = 1;
        if(leftKey == -1)
            lsk = null;
        else
            lsk = LanguageStrings.localizedStrings[leftKey];
        if(rightKey == -1)
            rsk = null;
        else
            rsk = LanguageStrings.localizedStrings[rightKey];
        screenTime = GameCanvas.frameTime;
        slideX = 17301504;
        curMode = 1;
    }

    /**
     * Restarts GameCanvas.tickStart from the current system time and drops pending keys before the
     * game begins.
     */
    private static void prepareGame() {
        itemsArray = null;
        GameCanvas.tickStart = System.currentTimeMillis();
        GameCanvas.clearKeys();
    }

    /**
     * Draws the shadow first, 1 pixel lower for fontItem and 2 for the other fonts, then the text
     * in color on top of it.
     */
    public static void drawShadowString(String text, int x, int y, int anchor, int color, int shadowColor) {
        g.setColor(shadowColor);
        if(g.getFont() == fontItem)
            g.drawString(text, x, y+1, anchor);
        else
            g.drawString(text, x, y+2, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * The theme is stopped before switching to screen 50, where playTheme will not restart it.
     * step restarts loadingSteps from its first entry.
     */
    public static void startLoading() {

        stopTheme();
        setScreen(50, -1, -1);
        prepareGame();
        step = 0;
    }

    /**
     * Clears the lines and the measured size so paintPopup measures the new popup, switches
     * GameCanvas.gameMode to 2, and starts the selection on the first selectable line.
     */
    public static void openPopup(byte context) {
        popupLines.removeAllElements();
        // prevGameMode is remembered only when leaving non-popup mode. Popups opened from another
        // popup, such as quit confirm from pause, therefore still return to the original mode.
        if(GameCanvas.gameMode != 2)
            prevGameMode = GameCanvas.gameMode;
        GameCanvas.gameMode = 2;
        popupHeight = 0;
        popupWidth = 0;
        menuContext = context;
        selectedItem = 0;
        numSelectable = 0;
    }

    public static void addPopupItem(String item, boolean selectable) {
        popupLines.addElement(item);
        // popupSelectable holds 16 flags, so a popup takes at most 16 lines.
        popupSelectable[popupLines.size()-1] = selectable;
        // Lines show in the order added; only selectable ones are counted for selection.
        if(selectable)
            numSelectable++;
    }

    /**
     * Draws the current popup centred on the screen and handles its keys. Context 20 instead shows
     * the wrapped help text as a full text screen until the back key returns to the pause menu.
     */
    public static void paintPopup(Graphics gfx) {
        if(menuContext == 20) {
            drawTextScreen(LanguageStrings.localizedStrings[14], true);
            if(GameCanvas.consumeKey(256)) {
                GameCanvas.gameMode = 3;
                GameCanvas.showPauseMenu(false);
            }
        } else {
            g = gfx;
            g.setFont(fontSubItem);
            // selectedItem in a popup counts selectable lines only, not positions in popupLines.
            int size = popupLines.size();
            if(size > 0) {
                if(popupWidth == 0) {
                    // Measured once per popup: one fsh per line plus 22 pixels for padding and the
                    // header bar.
                    popupHeight = size*fsh + 8 + 14;
                    for(int i=0;i<size;i++) {
                        int stringWidth = fontSubItem.stringWidth((String)popupLines.elementAt(i));
                        if(stringWidth > popupWidth)
                            popupWidth = stringWidth + 10;
                    }
                }
                byte selIndex = 0;
                int x = (176-popupWidth)>>1;
                int y = (208-popupHeight)>>1;
                GameCanvas.resetClip();
                g.setColor(0);
                g.fillRect(x, y, popupWidth, popupHeight);
                g.setColor(255, 228, 27);
                g.drawRect(x-1, y-1, popupWidth+1, popupHeight+1);
                g.setClip(x, y, popupWidth, popupHeight);
                // find the first selectable line
                int first;
                for(first=0; !popupSelectable[first] && first < size; first++) {}
                // The colour bar is filled down to where image 7 is drawn, so the bar's lower edge
                // ends 14 pixels below the first selectable line's offset. The first selectable
                // line is then placed 5 pixels under it, while the lines before it start 6 pixels
                // from the top.
                int barOffset = imgs[7].getHeight() - 14;
                int firstY = first*fsh;
                int selY = y + firstY + 5 + 14;
                int barHeight = firstY - barOffset;
                g.setColor(6902679);
                g.fillRect(x, y, popupWidth, barHeight);
                g.drawImage(imgs[7], x, y+barHeight, Graphics.TOP | Graphics.LEFT);
                y += 6;
                for(int i=0;i<size;i++) {
                    if(popupSelectable[i]) {
                        // The first selectable line jumps to selY, below the header bar.
                        if(selIndex == 0)
                            y = selY;
                        if(selectedItem == selIndex) {
                            g.setFont(fontSubItem);
                            int tdy = GameCanvas.sine((int)(GameCanvas.frameTime & 0x1FFL)) >> 9;
                            drawShadowString((String)popupLines.elementAt(i), 88, y-2+tdy, Graphics.TOP | Graphics.HCENTER, 16770075, 12594477);
                        } else {
                            g.setFont(fontText);
                            drawShadowString((String)popupLines.elementAt(i), 88, y, Graphics.TOP | Graphics.HCENTER, 10855845, 4408131);
                        }
                        selIndex++;
                    } else {
                        g.setColor(10523072);
                        g.drawString((String)popupLines.elementAt(i), 88, y, Graphics.TOP | Graphics.HCENTER);
                    }
                    y += fsh;
                }
                if(GameCanvas.consumeKey(512)) {
                    switch(menuContext) {
                        // In context 0, item 0 resumes in prevGameMode. Item 1 toggles sound and
                        // rewrites the label stored at index 2 of popupLines. Item 2 shows help
                        // inside a popup. Any other item opens the quit confirmation from pause.
                        case 0:
                            if(selectedItem == 0) {
                                GameCanvas.gameMode = prevGameMode;
                                GameCanvas.resumeGame();
                                break;
                            }
                            if(selectedItem == 1) {
                                sound = !sound;
                                writeSave();
                                // Zero makes the next frame remeasure the popup for the new label.
                                popupWidth = 0;
                                if(sound) {
                                    popupLines.setElementAt(LanguageStrings.localizedStrings[30], 2);
                                    break;
                                }
                                popupLines.setElementAt(LanguageStrings.localizedStrings[31], 2);
                                break;
                            }
                            if(selectedItem == 2) {
                                showHelp();
                                openPopup((byte)20);
                                break;
                            }
                            showQuitConfirm(true);
                            break;
                        case 1:
                            // Item 0 leaves for the main menu; the other answer goes back to the
                            // pause popup or to the game-over screen, depending on quitFromPause.
                            if(selectedItem == 0) {
                                showMainMenu(0);
                                break;
                            }
                            if(quitFromPause) {
                                GameCanvas.showPauseMenu(false);
                                break;
                            }
                            GameCanvas.showGameOver();
                            break;
                        case 2:
                            GameCanvas.continueGame();
                            break;
                        case 3:
                            // Item 0 restarts the stage with energy 22016 and freshly loaded level
                            // data; the other opens a quit confirmation whose second answer
                            // returns to game over.
                            if(selectedItem == 0) {
                                GameCanvas.gameMode = prevGameMode;
                                GameCanvas.energy = 22016;
                                GameCanvas.loadLevel();
                                GameCanvas.initStage();
                                break;
                            }
                            showQuitConfirm(false);
                            break;
                        case 4:
                        {
                            // insert the score into the current table if it beats an entry
                            boolean inserted = false;
                            editPos = 0;
                            // Walks down the ranks to the first score strictly below
                            // GameCanvas.score, so ties stay above the new entry. Example: a table
                            // of 3000, 2500, 2000, 1500, 1000 and a score of 2200 give editPos 2.
                            // Ranks 2 and 3 move to 3 and 4, 1000 drops off, and AAA with 2200
                            // takes rank 2 before name entry opens.
                            while(editPos < 5) {
                                if(GameCanvas.score <= hiScore[GameCanvas.bonusIndex][editPos]) {
                                    editPos++;
                                    continue;
                                }
                                for(int i=4;i>editPos;i--) {
                                    for(int j=0;j<3;j++)
                                        hiChars[GameCanvas.bonusIndex][i][j] = hiChars[GameCanvas.bonusIndex][i-1][j];
                                    hiScore[GameCanvas.bonusIndex][i] = hiScore[GameCanvas.bonusIndex][i-1];
                                }
                                for(int j=0;j<3;j++)
                                    hiChars[GameCanvas.bonusIndex][editPos][j] = 'A';
                                hiScore[GameCanvas.bonusIndex][editPos] = GameCanvas.score;
                                inserted = true;
                                showHighScores(true);
                                break;
                            }
                            // A score that beats no entry, including one equal to the lowest, goes
                            // back to the main menu.
                            if(!inserted)
                                showMainMenu(0);
                            break;
                        }
                        case 21:
                            // Confirming the sound prompt starts the theme, which only plays if
                            // sound is on, and returns to menu mode.
                            playTheme();
                            GameCanvas.gameMode = 1;
                            break;
                    }
                }
                // Selection keys wrap within the selectable lines, and only when there are any.
                if(numSelectable > 0) {
                    if(GameCanvas.consumeKey(64)) {
                        if(selectedItem == 0)
                            selectedItem = numSelectable-1;
                        else
                            selectedItem--;
                    } else if(GameCanvas.consumeKey(128)) {
                        if(selectedItem == numSelectable-1)
                            selectedItem = 0;
                        else
                            selectedItem++;
                    }
                }
            }
        }
    }

    /**
     * Adds two header lines, the first chosen by whether prevGameMode is 1, then two selectable
     * answers, with the second highlighted by default.
     */
    private static void showQuitConfirm(boolean fromPause) {
        quitFromPause = fromPause;
        openPopup((byte)1);
        if(prevGameMode == 1)
            addPopupItem(LanguageStrings.localizedStrings[28], false);
        else
            addPopupItem(LanguageStrings.localizedStrings[27], false);
        addPopupItem(LanguageStrings.localizedStrings[29], false);
        addPopupItem(LanguageStrings.localizedStrings[20], true);
        addPopupItem(LanguageStrings.localizedStrings[21], true);
        selectedItem = 1;
    }

    /**
     * Prepares screen 6 with the help text wrapped to 172 pixels. The pause popup's help entry
     * also calls it to prepare the text.
     */
    private static void showHelp() {

        setScreen(6, -1, 19);
        wrapText(LanguageStrings.localizedStrings[59], 172, fontItem);
        textY = imgs[7].getHeight() + 2;
        // Example: 30 lines at pitch 13 with a 20-pixel bottom bar give textMinY = -390 + 186 =
        // -204.
        textMinY = -(ml.size()*fih) +
                (208-imgs[8].getHeight()-2);
    }

    /**
     * Back frees the wrapped lines and returns to the main menu with item 3 highlighted.
     */
    private static void updateHelp() {
        if(GameCanvas.consumeKey(256)) {
            ml = null;
            System.gc();
            showMainMenu(3);
        } else
            drawTextScreen(LanguageStrings.localizedStrings[14], true);
    }

    /**
     * Draws the lines of ml from textY over the background, then the top and bottom bars on top,
     * so lines scrolled under the bars are hidden. When scrollable, held keys 128 and 64 move the
     * text 8 pixels per frame within its limits, and arrows show the directions still open.
     */
    private static void drawTextScreen(String title, boolean scrollable) {
        int x;
        if(curScreen == 18)
            x = 104;
        else
            x = 88;
        int y = textY;
        GameCanvas.resetClip();
        g.setFont(fontItem);
        g.drawImage(imgs[5], 0, 0, Graphics.TOP | Graphics.LEFT);
        int line = 0;
        // Stops at the bottom edge or after the last line, and skips lines wholly above the
        // screen.
        for(; y < 208 && line < ml.size(); y += fih, line++) {
            if(y > -fih)
                drawShadowString((String)ml.elementAt(line), x, y, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 2105376);
        }
        g.drawImage(imgs[7], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(imgs[8], 0, 208, Graphics.BOTTOM | Graphics.LEFT);
        g.setFont(fontText);
        drawTitle(title);
        drawSoftKeys();
        if(scrollable) {
            // Up scrolling needs textY above its help-screen start of image 7 height plus 2; the
            // story starts 2 pixels lower, so it also opens with no up arrow.
            boolean canScrollUp = textY < imgs[7].getHeight() + 2;
            boolean canScrollDown = textY > textMinY;
            if(canScrollDown && GameCanvas.isKeyHeld(128))
                textY -= 8;
            else if(canScrollUp && GameCanvas.isKeyHeld(64))
                textY += 8;
            if(canScrollUp) {
                g.setColor(12594477);
                for(int i=4;i<6;i++)
                    g.drawLine(88-i, 192+i, 88+i, 192+i);
                if(GameCanvas.isKeyHeld(64))
                    g.setColor(0xFFFFFF);
                else
                    g.setColor(16770075);
                for(int i=0;i<6;i++)
                    g.drawLine(88-i, 190+i, 88+i, 190+i);
            }
            if(canScrollDown)
                drawDownArrow();
        }
    }

    /**
     * A six-row downward triangle over a two-row shadow in the other colour, drawn white while key
     * 128 is held.
     */
    private static void drawDownArrow() {
        g.setColor(12594477);
        for(int i=0;i<6;i++)
            g.drawLine(88-i, 205-i, 88+i, 205-i);
        if(GameCanvas.isKeyHeld(128))
            g.setColor(0xFFFFFF);
        else
            g.setColor(16770075);
        for(int i=0;i<6;i++)
            g.drawLine(88-i, 203-i, 88+i, 203-i);
    }

    /**
     * index is the item to highlight. The main menu has no right soft key and ignores back. It
     * reloads the save, which refreshes unlockedArenas and the high scores, and starts the theme.
     */
    public static void showMainMenu(int index) {
        setScreen(2, 0, -1);
        selectedItem = index;
        itemsArray = new String[] {
            LanguageStrings.localizedStrings[11],
            LanguageStrings.localizedStrings[12],
            LanguageStrings.localizedStrings[13],
            LanguageStrings.localizedStrings[14],
            LanguageStrings.localizedStrings[15],
            LanguageStrings.localizedStrings[16]};
        loadSave();
        playTheme();
    }

    /**
     * Splits text into lines no wider than width, kept in ml. start marks the current line's
     * start, and pos marks the position just after the last space that still fits. Each pass finds
     * the next space: if a newline comes first the line ends there, if the text up to the space is
     * too wide the line breaks at pos, and otherwise pos moves past the space. Example: "AB CD"
     * where only "AB" fits gives "AB" and then "CD".
     */
    public static void wrapText(String text, int width, Font font) {
        int length = text.length();
        ml = new Vector();
        int start = 0;
        int pos = 0;
        int newline = text.indexOf("\n", 0);
        while(start < length) {
            if(pos >= length) {
                ml.addElement(text.substring(start, pos));
                start = length;
                continue;
            }
            int space = text.indexOf(" ", pos);
            // Without a further space the measured text runs up to the last character, excluding
            // it.
            if(space == -1)
                space = length-1;
            // A newline before the next space ends the line there. If that line is too wide, the
            // part up to the last fitting space is emitted first.
            if(newline != -1 && space > newline) {
                if(font.stringWidth(text.substring(start, newline)) > width) {
                    ml.addElement(text.substring(start, pos-1));
                    start = pos;
                }
                ml.addElement(text.substring(start, newline));
                pos = start = newline+1;
                newline = text.indexOf("\n", start);
                continue;
            }
            if(font.stringWidth(text.substring(start, space)) > width) {
                // A single word wider than the line is kept whole by breaking at its own space.
                if(pos == start)
                    pos = space;
                ml.addElement(text.substring(start, pos-1));
                start = pos;
                continue;
            }
            pos = space+1;
        }
    }

    private static void showStory() {

        // Starting the story sets savedCheckpoint and savedLevel back to zero. It also restores the default
        // high-score tables and saves everything.
        resetSave();
        // The left key is labelled with string 22; updateStory starts loading on confirm and
        // returns to the play menu on back.
        setScreen(17, 22, 19);
        wrapText(LanguageStrings.localizedStrings[58], 174, fontItem);
        textY = imgs[7].getHeight() + 4;
        textMinY = -(ml.size()*fih) + (208-imgs[8].getHeight()-2);
    }

    /**
     * Both exits free the wrapped lines before leaving.
     */
    private static void updateStory() {
        if(GameCanvas.consumeKey(256)) {
            ml = null;
            System.gc();
            showPlayMenu();
        } else if(GameCanvas.consumeKey(512)) {
            ml = null;
            System.gc();
            startLoading();
        } else
            drawTextScreen(LanguageStrings.localizedStrings[7], true);
    }

    private static void showAbout() {

        setScreen(7, -1, 19);
        // Newlines in the built text force line breaks in wrapText, and Hulk.version follows
        // string 35 on the same line.
        wrapText(new StringBuffer().append(LanguageStrings.localizedStrings[34]).append("\n").append(LanguageStrings.localizedStrings[35]).append(" ").append(Hulk.version).append("\n\n").append(LanguageStrings.localizedStrings[188]).append("\n\n").append(LanguageStrings.localizedStrings[32]).toString(), 174, fontItem);
        textY = imgs[7].getHeight() + 8;
        textMinY = -(ml.size()*fih) + (208-imgs[8].getHeight()-2);
    }

    private static void updateAbout() {

            if(GameCanvas.consumeKey(256)) {
                ml = null;
                System.gc();
                showMainMenu(4);
            } else {
                if(textY > textMinY) {
                    // auto-scroll after a 3 second pause; holding down skips the pause and scrolls faster
                    if(GameCanvas.frameTime - screenTime > 3000L) {
                        if(GameCanvas.isKeyHeld(128))
                            textY -= 4;
                        else
                            textY--;

                        // Reaching the end restarts the timer, so the last text stays for another
                        // 3000 units before the menu returns.
                        if(textY <= textMinY)
                            screenTime = GameCanvas.frameTime;
                    } else {

                        // Holding the down key during the pause backdates screenTime so scrolling
                        // starts on the next frame.
                        if(GameCanvas.isKeyHeld(128))
                            screenTime = GameCanvas.frameTime - 3000L;
                    }

                    drawTextScreen(LanguageStrings.localizedStrings[15], false);
                    drawDownArrow();
               } else {

                    if(GameCanvas.frameTime - screenTime > 3000L) {
                        ml = null;
                        System.gc();
                        showMainMenu(4);
                    } else
                        drawTextScreen(LanguageStrings.localizedStrings[15], false);
               }
            }
    }

    /**
     * At startup the logo reveal plays and then hands over to the intro. Otherwise this is the
     * exit sequence, which stops the theme and ends the program. Both load the two logo images
     * first.
     */
    private static void startSplash(boolean startup) {
        startingUp = startup;
        curScreen = 51;
        splashOffset = 0;
        loadImage(1);
        loadImage(2);

        if(!startup) {
            stopTheme();
        }

        screenTime = System.currentTimeMillis();
    }

    /**
     * Advances 8 pixels per frame. At startup the sequence ends on the 51st frame (408 > 400). On
     * exit Hulk.running is cleared on the 31st frame (248 > 240).
     */
    private static void drawSplash() {

        splashOffset += 8;
        int x;
        if(!startingUp) {
            x = -88;
            if(splashOffset > 240)
                Hulk.running = false;
        } else {
            if(splashOffset > 400) {
                showMarvelIntro();
                return;
            }
            x = 176 - splashOffset;
        }
        int height = imgs[2].getHeight();
        int cliph = height-35;
        int y = (208-height)>>1;
        int startX = (176-imgs[2].getWidth())>>1;
        int stopX = startX+imgs[2].getWidth()-9;

        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(imgs[1], 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        if(!startingUp) {
            g.setColor(0xFFFFFF);
            g.setFont(fontItem);
            g.drawString("mobilegames.example", 88, 182, Graphics.HCENTER | Graphics.BOTTOM);
            g.drawString("\u00A92005 Sample Studio, Inc.", 88, 26, Graphics.HCENTER | Graphics.TOP);
        }

        // Once the moving piece reaches startX the top band is complete, and half grows by 8 per
        // frame. Past 98 the whole logo is drawn, and the first three sounds load once, guarded by
        // sounds[0] being null.
        if(x <= startX && startingUp)
        {
            g.setClip(0, y, 176, 35);
            g.drawImage(imgs[2], startX, y, Graphics.TOP | Graphics.LEFT);
            int half = startX - x;
            if(half > 98) {
                g.setClip(0, y+35, 176, cliph);
                g.drawImage(imgs[2], startX, y, Graphics.TOP | Graphics.LEFT);
                if(sounds[0] == null)
                    loadSounds(sndList, 0, 3);
            } else {
                // reveal the lower part of the logo from the centre outwards
                int clx = 88 - half;
                g.setClip(clx, y+35, half << 1, cliph);
                g.drawImage(imgs[2], startX, y, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xFFFFFF);
                g.fillRect(clx + (half << 1) - 1, y+35, 1, cliph);
                g.fillRect(clx, y+35, 1, cliph);
            }
        } else {
            // Before that, and on every exit frame with x fixed at -88, the top band is drawn from
            // 37 pixels right of x to 9 pixels short of the image's right edge, plus the
            // 37-pixel-wide left piece at x.
            int clx = x+37;
            g.setClip(clx, y, stopX-clx, 35);
            g.drawImage(imgs[2], startX, y, Graphics.TOP | Graphics.LEFT);
            g.setClip(x, y, 37, 35);
            g.drawImage(imgs[2], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Starts screen 52 at step 1 with image 3 loaded; paintMenu advances step from there.
     */
    private static void showMarvelIntro() {

        curScreen = 52;
        screenTime = GameCanvas.frameTime;
        loadImage(3);
        step = 1;
    }

    /**
     * Items are the language names. Both soft keys are hidden because screen 25 draws its own
     * labels.
     */
    private static void showLanguageSelect() {

        GameCanvas.gameMode = 1;
        setScreen(25, -1, -1);
        selectedItem = 0;
        itemsArray = LanguageStrings.languageNames;
    }

    /**
     * Returns true when the slot already holds an image or loading succeeds; on failure the slot
     * stays null and false is returned, which the loading screen uses to retry.
     */
    public static boolean loadImage(int idx) {
        if(imgs[idx] == null)
        {
            try {

                imgs[idx] = Image.createImage(new StringBuffer().append("/").append(imgList[idx]).append(".png").toString());
            } catch(Exception ex) {
                return false;
            }
        }
        return true;
    }

    /**
     * Releases images 0 to 3, used only by the splash and intro sequences.
     */
    public static void freeSplashImages() {
        for(int i=0;i<NUM_IMAGES;i++) {
            if(       (i == 1) || (i == 2) || (i ==  0) || (i ==  3)
                ) {
                imgs[i] = null;
            }
        }
        System.gc();
    }

    /**
     * Layers the background, the bottom bar and then the top bar, then the title, the soft keys
     * and the item list. The colour left set here is the base colour drawSoftKeys uses.
     */
    private static void drawMenuBackground(String title)
    {
        GameCanvas.resetClip();
        g.drawImage(imgs[5], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(imgs[8], 0, 208, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(imgs[7], 0, 0, Graphics.TOP | Graphics.LEFT);
        if(title != null)
            drawTitle(title);
        else
            g.setColor(10523072);
        drawSoftKeys();
        if(itemsArray != null) drawMenuItems();

    }

    private static final void drawSoftKeys()
    {
        // After drawTitle this is the current fade colour, so the soft keys fade together with the
        // title.
        int lskColor = g.getColor();
        int rskColor = lskColor;

        // highlight the soft key that was pressed while the menu slides out
        if(curMode == 2) {
            if(backSelected) rskColor = 0xFFFFFF;
            else lskColor = 0xFFFFFF;
        }

        g.setFont(fontText);
        if(lsk != null)
        {
            g.setColor(lskColor);
            g.drawString(lsk, 1, 207, Graphics.BOTTOM | Graphics.LEFT);
        }
        if(rsk != null)
        {
            g.setColor(rskColor);
            g.drawString(rsk, 175, 207, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    // Builds level+1 colours blending from startColor to endColor by repeated midpoint averaging
    private static int[] makeGradient(int startColor, int endColor, int level) {

        // Halving assumes level is a power of two, as with the call using 8: the first pass fills
        // slot 4, the next fills 2 and 6, and the last fills the odd slots.
        int[] result = new int[level+1];
        result[level] = endColor;
        result[0] = startColor;
        int j = level;
        do {
            int k = (j >>= 1);
            for(int i = k;i < level;i += k) {
                if((i % (k << 1)) != 0) {

                    int v1 = result[i - k];
                    int v2 = result[i + k];
                    // Per-channel average of packed 24-bit colours: adding 1 where the low bits
                    // differ makes each channel sum even, so the shift does not spill bits between
                    // channels and odd sums round up. Example: channels 3 and 0 give (3+0+1)>>1 =
                    // 2.
                    result[i] =  ((v1 + v2+ ((v1^v2)&0x00010101)) >>> 1);
                }
            }
        } while(j > 1);
        return result;
    }

    /**
     * Draws the title letter by letter with 5 extra pixels between letters, centred on the total
     * width. While the items slide out, the colour steps through fadeColors.
     */
    private static void drawTitle(String szText) {
        int x, y, idx = 0;
        int strlen = szText.length();
        g.setFont(fontText);
        x = (176-(fontText.stringWidth(szText) +
                (strlen-1)*5))>>1;
        GameCanvas.resetClip();

        if(curMode == 2) {
            // One fade step per 8 pixels of slide: at 104 pixels the index is 13-14, clamped to 0,
            // and from 176 pixels it is 22-14 = 8, the end colour.
            idx = (slideX-88) >> 19;
            idx = idx - 14;
            if(idx < 0) idx = 0;
            else if(idx > 8) idx = 8;
        }

        g.setColor(fadeColors[idx]);

        y = 3;
        for(int it=0;it<strlen;it++) {

            g.drawString(szText.substring(it, it+1), x, y, Graphics.TOP | Graphics.LEFT);
            x = x + 5;
            x =  x + fontText.stringWidth(szText.substring(it, it+1));
        }
    }

    /**
     * Draws the score and the elapsed time at the top right, with a sprite left of the time text.
     */
    static void drawHud(int score) {
        g.setFont(fontText);
        int seconds;
        drawShadowString(Integer.toString(score), 174, 2, Graphics.TOP | Graphics.RIGHT, 16770075, 12594477);

        // Whole seconds, from stoppedTime when set, otherwise from resumeTime.
        seconds = stoppedTime != 0L ? (int)stoppedTime : (int)((GameCanvas.frameTime - resumeTime)/1000L);

        String tsStr = new StringBuffer().append(Integer.toString(seconds/60)).append(":").toString();
        String secStr = Integer.toString(seconds%60);
        // Pads seconds to two digits: 125 seconds shows 2:05.
        if(secStr.length() == 1) tsStr = new StringBuffer().append(tsStr).append("0").toString();

        drawShadowString(new StringBuffer().append(tsStr).append(secStr).toString(), 174, 8 +
                fxh, Graphics.TOP | Graphics.RIGHT, 16770075, 12594477);
        GameCanvas.drawSprite(1056, 170 - fontText.stringWidth(new StringBuffer().append(tsStr).append(secStr).toString()),
                10 + (fxh<<1), 15, 12, false, -1);
    }

    private static void showLevelSelect() {

        // The level select starts at the first level and checkpoint 0.
        setScreen(14, 0, 19);
        selectedItem = 0;
        GameCanvas.checkpoint = 0;
        itemsArray = new String[] {"L1", "L2-1", "L2-2", "L2-3", "L2-4", "L3", "L4"};
    }

    private static void showContinuePrompt()
    {

        setScreen(15, 0, 19);
        // The second choice is highlighted by default, so an immediate confirm continues from the
        // save.
        selectedItem = 1;

        itemsArray = new String[] {
                LanguageStrings.localizedStrings[5],
                LanguageStrings.localizedStrings[6]
                };
    }

    private static void showBonusSelect()
    {

        setScreen(16, 0, 19);
        selectedItem = 0;
        GameCanvas.checkpoint = 0;
        // There is one entry per unlocked arena. Values from writeSave peak at 5, matching the
        // five bonus tables and arenaTilesets.
        itemsArray = new String[unlockedArenas];
        for(int i=0;i<unlockedArenas;i++)
            itemsArray[i] = LanguageStrings.localizedStrings[176+i];
    }

    /**
     * Creates and realizes a WAV player for each index from start up to end, not including end. A
     * failure leaves that slot null. lastSoundTime is reset, which holds off playSound for 200
     * units.
     */
    private static void loadSounds(String[] arr, int start, int end) {
        for(int it=start;it<end;it++) {
            try {
                InputStream inst = Hulk.midlet.getClass().getResourceAsStream(new StringBuffer().append("/").append(arr[it]).append(".wav").toString());
                sounds[it] = Manager.createPlayer(inst, "audio/x-wav");
                sounds[it].realize();
            } catch (Exception exception) { }
        }
        lastSoundTime = GameCanvas.frameTime;
    }

    public static void playSound(int idx)
    {
        // The 200-unit gap is shared by all sounds and restarts even when sound is off, so a
        // second request within it is dropped.
        if(GameCanvas.frameTime - lastSoundTime > 200L) {
            lastSoundTime = GameCanvas.frameTime;
            if(sound && sounds[idx] != null) {

                // A player already started is not restarted.
                if(sounds[idx].getState() != Player.STARTED) {
                    try {
                            sounds[idx].start();
                    } catch(Exception ex) { }
                }
            }
        }
    }

    private static void stopSound(int idx)
    {
        if(sounds[idx] != null) {
            try {
                 sounds[idx].stop();
            } catch (Exception exception) { }
        }
    }

    private static void stopAllSounds()
    {
        // Stopping the effects also releases the theme, which playTheme recreates.
        for(int w=0;w<sounds.length;w++) stopSound(w);
        stopTheme();
    }

    /**
     * Realizes and prefetches the theme, then waits 250 ms. Any failure leaves themePlayer as far
     * as it got.
     */
    private static void loadTheme() {
        try {

           themePlayer = Manager.createPlayer(Hulk.midlet.getClass().getResourceAsStream("/theme.mid"), "audio/midi");

           themePlayer.realize();
           themePlayer.prefetch();

           try { Thread.sleep(250L); } catch(Exception ex) { }
        } catch (Exception e) { }
    }

    /**
     * Stops, waits 500 ms, then deallocates and closes the player and sets it to null, so the next
     * playTheme reloads it.
     */
    public static void stopTheme() {
        if(themePlayer == null) return;
        try {
            themePlayer.stop();

            try { Thread.sleep(500L); } catch(Exception ex) { }
            themePlayer.deallocate();
            themePlayer.close();
            themePlayer = null;
            System.gc();
        } catch(Exception ex) { }
    }

    public static void playTheme() {
        // Plays only on menu screens, below 50, with sound on, looping without end.
        if(curScreen < 50 && sound) {
            if(themePlayer == null) {
                loadTheme();
            }
            try {
                themePlayer.setLoopCount(-1);
                themePlayer.start();
            } catch(Exception ex) {}
        }
    }

    /**
     * Reads record 1 of the store "hulksave" in the layout writeSave uses. A wrong marker byte, a
     * missing store or any exception falls back to resetSave, which also writes a fresh record.
     */
    private static void loadSave() {

        RecordStore rs = null;
        byte data[] = null;

        try
        {

            rs = RecordStore.openRecordStore("hulksave", false);
            if(rs != null) {
                if(rs.getNumRecords() > 0)
                    data = rs.getRecord(1);

                rs.closeRecordStore();

                // Byte 0 must be 20, the marker writeSave stores.
                if(data[0] != 20) {
                    resetSave();
                } else {
                    sound = data[1] == 1;
                    GameCanvas.savedStrongForm = data[4] == 1;
                    savedLevel = data[2];

                    savedEnergy = data[5];

                    savedCheckpoint = data[3];
                    unlockedArenas = data[6];

                    int idx = 7;

                    for(int i=0;i<5;i++)
                    {
                        for(int j=0;j<5;j++)
                        {
                            hiChars[i][j][0] = (char)data[idx];
                            hiChars[i][j][1] = (char)data[idx+1];
                            hiChars[i][j][2] = (char)data[idx+2];

                            // Rebuilds the 24-bit little-endian score; masking with 0xFF undoes
                            // the sign of each byte.
                            int score = (data[idx+3])&0xFF
                                | ((data[idx+4]&0xFF) << 8)
                                | ((data[idx+5]&0xFF) << 16);
                            hiScore[i][j] = score;
                            idx += 6;
                        }
                    }
                }

            } else {
                resetSave();
            }
        } catch(RecordStoreNotFoundException rx) {
                    resetSave();
        } catch(Exception ex) {
                resetSave();
        }

    }

    /**
     * Returns progress to level 0, checkpoint 0, energy 86 and normal form. All five tables are
     * refilled with AAA to EEE scoring 3000, 2500, 2000, 1500 and 1000. unlockedArenas is left as
     * is, and writeSave only raises it, so unlocked arenas remain after a restart.
     */
    private static void resetSave() {

        savedCheckpoint = 0;
        savedLevel = 0;
        savedEnergy = 86;
        setLevel(0);
        GameCanvas.savedStrongForm = false;

        for(int y=0;y<hiChars.length;y++) {
            for(int i=0;i<5;i++)
            {
                hiChars[y][i][0] = (char)(65+i);
                hiChars[y][i][1] = (char)(65+i);
                hiChars[y][i][2] = (char)(65+i);
                hiScore[y][i] = 3000-(i*500);
            }
        }
        writeSave();
    }

    public static void writeSave() {
        // Layout: byte 0 holds the marker 20, then sound, savedLevel, savedCheckpoint, savedStrongForm,
        // savedEnergy and unlockedArenas. From byte 7 come 25 entries of 6 bytes each: three name
        // bytes and a 24-bit little-endian score. 7 + 25 × 6 = 157.
        byte[] data = new byte[157];
        data[0] = 20;
        data[1] = (byte)(sound ? 1 : 0);
        data[3] = savedCheckpoint;
        data[4] = (byte)(GameCanvas.savedStrongForm ? 1 : 0);
        data[5] = savedEnergy;

        data[2] = savedLevel;
        // savedLevel must be 0 to 7. unlockedArenas only grows here and never drops below the level's
        // mapped value.
        byte unlocked = arenasUnlocked[data[2]];
        if(unlocked > unlockedArenas)
            unlockedArenas = unlocked;

        data[6] = unlockedArenas;
        int idx = 7;

        for(int i=0;i<5;i++)
        {
            for(int j=0;j<5;j++)
            {
                data[idx] = (byte)hiChars[i][j][0];
                data[idx+1] = (byte)hiChars[i][j][1];
                data[idx+2] = (byte)hiChars[i][j][2];

                // Only 24 bits are kept, so scores above 16777215 lose their high bits. Name
                // characters keep only their low byte; every character in NAME_CHARS fits.
                data[idx+3] = (byte)(hiScore[i][j] & 0xFF);
                data[idx+4] = (byte)((hiScore[i][j]>>8) & 0xFF);
                data[idx+5] = (byte)((hiScore[i][j]>>16) & 0xFF);
                idx += 6;
            }
        }

        try
        {
            // An existing store is deleted and recreated so the single record is again the first
            // one, record id 1, which loadSave reads. Failures are ignored.
            RecordStore rs = RecordStore.openRecordStore("hulksave", true);
            if(rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.closeRecordStore();
                RecordStore.deleteRecordStore("hulksave");
                rs = RecordStore.openRecordStore("hulksave", true);
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch(Exception ex) { }
    }

    /**
     * One information line and one selectable line; paintPopup handles the confirm under context
     * 21.
     */
    public static void showSoundPrompt() {

        openPopup((byte)21);
        addPopupItem(LanguageStrings.localizedStrings[24], false);
        addPopupItem(LanguageStrings.localizedStrings[25], true);
    }
}
