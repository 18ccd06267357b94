/*
 * Runs the game's top-level loop: the SDK calls tick, paint and onKey, and gameState, which only
 * setState assigns, selects which loading step, menu, gameplay update or screen is handled.
 * Startup first runs a splash sequence (logo, sound prompt, animated intro), then staged loading
 * in states 0 and 2, then a menu stack where pushMenu and popMenu track the screen and cursor and
 * handleMenuAction turns commands into state changes. Level loads (state 8) and unloads (state 9)
 * are also spread over ticks, with stepIndex counting the steps, and progress and settings persist
 * through a small save buffer. Gameplay code also uses shared helpers kept here: bounding boxes, a
 * seeded random generator, a parallel-array sort, fade bars, lightning drawing, and four tutorial
 * dialog slots updated and drawn each frame.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;
import com.ea.sdk.Portal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * Implements the SDK's game callbacks and, through getData, serves resource bytes to the sound
 * player, which receives this object via setProvider when the sound prompt is answered.
 */
public final class GameEngine implements com.ea.sdk.Game, com.ea.sdk.DataProvider, Config {
    // Static fields
    private static String versionString;
    /**
     * Created only when the player answers the sound prompt in onKey. playMusic, vibrate and the
     * music toggle all call methods on it, so none of them may run before the prompt has been
     * answered.
     */
    protected static com.ea.sdk.Sound soundPlayer;
    static com.ea.sdk.SDKCanvas gameCanvas;
    /**
     * Two font objects: index 0 draws normal text and index 1 highlighted text, such as the menu
     * cursor row. Startup step 0 sets both to the same small plain system font, so they differ
     * only if that step is changed.
     */
    public static Object[] fonts;
    /**
     * Shared scratch buffer that Text.get fills. Most draw calls reuse it, so its contents hold
     * only until the next lookup, and drawing code must not keep a reference across calls.
     */
    public static com.ea.sdk.TextBuffer textBuffer = new com.ea.sdk.TextBuffer("");
    /**
     * Current screen state, 0 to 10. The switches in tick and paint branch on it, and only
     * setState assigns it, so entry and exit work always runs with a state change.
     */
    public static int gameState;
    /**
     * Read by setState(7) to choose between pushing the win menu 17 and the loss menu 18.
     */
    public static boolean missionWon;

    /**
     * Number of whole text lines that fit between the 30-pixel header and footer of a scrolling
     * page; setScrollText computes it.
     */
    private static short visibleLines;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Counts the steps of the current multi-tick job: startup in state 0, loading in 2, level load
     * in 8 and unload in 9. The states that use it set it to 0 before their first step.
     */
    static int stepIndex;
    /**
     * Number of steps that stepIndex is divided by to size the loading bar; state 2 finishes when
     * stepIndex reaches it.
     */
    private static int totalSteps;
    /**
     * Gameplay tick counter, incremented only while gameState is 5.
     */
    static int tickCount = 0;
    /**
     * Time that state 1 began; tick keeps the splash picture up until 3000 ms have passed since
     * this value.
     */
    private static long stateTimer;
    /**
     * Set once startup finishes. In state 3, paint draws the wrapped currentText while it is set
     * and a fixed prompt with two soft keys otherwise.
     */
    private static boolean timerRunning;
    /**
     * Highest unlocked level in the first list, levels 0 to 3. Menu 5 shows item i only while i is
     * at most this value.
     */
    static int bestLevelA = 0;
    /**
     * Highest unlocked level in the second list, levels 4 to 7, or -1 when none is unlocked. Menu
     * 6 shows item i while i is at most this value minus 4, and menu 1 hides item 170 while it is
     * below 4.
     */
    static int bestLevelB = -1;
    /**
     * Level most recently loaded, or -1 before any. The continue item 149 is hidden while it is
     * negative.
     */
    static int lastLevel = -1;
    /**
     * Music switch. It is chosen at the sound prompt and toggled by menu items 173 and 174;
     * playMusic does nothing while it is false.
     */
    static boolean musicEnabled = false;
    private static boolean vibrationOn = true;
    /**
     * Language index restored from the save, -1 until one has been chosen. Text.languageOrDefault
     * turns it into a usable index when the splash state ends.
     */
    private static int savedLanguage = -1;
    /**
     * Record slot passed to the Text save routines for both reading and writing.
     */
    private static int saveSlot = 1;
    /**
     * Save image laid out as three 4-byte ints, one vibration byte and one more int, which uses 17
     * of the 30 bytes. Loading replaces it with whatever readSave returns, so the length checks in
     * readInt use that array's length.
     */
    private static byte[] saveBuffer = new byte[30];
    /**
     * Read and write cursor into saveBuffer. saveData resets it to 0 before writing, and loading
     * reads from its current position.
     */
    private static int saveOffset = 0;
    /**
     * For each menu, the text ids of its entries. Entries equal to -1 are never drawn, and some
     * ids are hidden by context under rules repeated in updateMenu and drawMenuList.
     */
    public static short[][] menuItems = null;
    /**
     * For each menu, the text id of its title, or -1 when it has none.
     */
    public static short[] labelIds = null;
    /**
     * Two soft-key commands per menu, at index menu*2 and menu*2+1. drawMenuList draws them only
     * when positive, and updateMenu passes the pressed one to handleMenuAction.
     */
    public static short[] menuSoftKeys = null;
    /**
     * Index of the top entry of menuStack, with -1 meaning empty. Callers set it to -1 before
     * setState(4) so that the root menu 0 pushed there lands at depth 0.
     */
    private static int menuDepth;
    /**
     * Menu ids from the root to the current screen, at most 14 levels deep.
     */
    private static int[] menuStack = new int[14];
    /**
     * Cursor row for each stack level; pushMenu resets the new level's row to 0.
     */
    private static int[] menuCursor = new int[14];
    /**
     * More-games portal created in startup step 2; while its isAvailable reports true, menu item
     * 148 is hidden.
     */
    private static Portal portal;
    /**
     * Number of languages loaded in startup step 2. The language list wraps its cursor modulo this
     * value.
     */
    private static int languageCount;
    /**
     * Text of a wrapped menu title; currentLineOffsets holds the result of wrapping it.
     */
    private static com.ea.sdk.TextBuffer currentText;
    /**
     * Wrap result for currentText. Element 0 is passed to drawLines as the number of lines to
     * draw.
     */
    private static short[] currentLineOffsets;
    private static com.ea.sdk.TextBuffer menuText;
    /**
     * Wrap result for menuText. Element 0 becomes totalLines.
     */
    private static short[] lineOffsets;
    /**
     * Number of wrapped lines in the current scrolling page.
     */
    private static short totalLines;
    /**
     * Index of the first visible line of the scrolling page, kept between 0 and totalLines minus
     * visibleLines.
     */
    private static short scrollOffset = 0;
    /**
     * Highlighted row of the language list; confirming stores it as the language and saves it.
     */
    private static int languageCursor = 0;
    // initial flag bits per sprite slot
    private static short[] initialSpriteFlags = { 1024, 0, 1024, 3072, 0, 0, 0, 1024, 0, 0, 1024, 2048, 2048, 0, 0, 2048,
            2048, 2048, 0, 0, 0, 0, 0, 0 };
    // number of image files after each sprite slot's data file
    private static byte[] spriteImageCounts = { 2, 1, 4, 2, 2, 1, 1, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0 };
    private static com.ea.sdk.Picture splashImage = null;
    /**
     * One Sprite per slot; a slot stays null when its spriteImageCounts entry is 0.
     */
    static Sprite[] sprites = new Sprite[24];
    /**
     * Four tutorial dialog slots of 11 ints: [0] active flag, [1] kind, [2] dialog id, [3] and [4]
     * target position, [5] tick counter or blink phase, [6] duration, building type, unit type or
     * special id, [7] probe entity handle or starting count, [8] trigger id or extra value, [9]
     * message id, [10] linked handle or hint id. Entries [9] and [10] become -1 once their message
     * has been queued, so each message is queued once.
     */
    static int[][] dialogSlots;
    /**
     * Together with dy, unit steps for eight directions going clockwise on screen from up: index 0
     * is (0,-1), 2 is (1,0), 4 is (0,1) and 6 is (-1,0), with the diagonals between them.
     */
    public static byte[] dx = { 0, 1, 1, 1, 0, -1, -1, -1 };
    public static byte[] dy = { -1, -1, 0, 1, 1, 1, 0, -1 };
    static int[] regionRect = new int[4];
    /**
     * 48-bit state of the random generator; loading step 10 seeds it from the clock.
     */
    private static long seed = 0L;
    /**
     * Arrays being sorted, held in static fields so the recursive quickSort and swap can reach
     * them; sort must therefore not be entered again while it is running.
     */
    private static int[] sortKeys = null;
    private static int[] sortValues = null;
    /**
     * Reusable text buffer for drawNumber and drawLabeledNumber, which clear it before each use.
     */
    private static com.ea.sdk.TextBuffer numberText;
    /**
     * Current fade amount. drawFade draws nothing while it is 0 or below, and bar height grows
     * with it.
     */
    private static int fadeProgress;
    private static int fadeSteps = 20;
    /**
     * True while the fade bars grow, false while they shrink.
     */
    private static boolean fadeReverse = false;
    /**
     * Row of introFrames that paint shows during the intro animation.
     */
    private static int introFrameIndex = 0;
    private static int frameDuration = 40;
    /**
     * X positions of the three intro columns. Frame images 3 and 4 replace the column's own value
     * with the first and the last position.
     */
    private int[] columnX;
    /**
     * Vertical offsets that are added to 100 to place digit images during the intro.
     */
    private int[] yOffsets;
    /**
     * Marker values compared with a column's value when its image is 5, choosing between the card,
     * digit image 5, the arrow, or nothing.
     */
    private int[] cardValues;
    private int[][] introFrames;
    /**
     * True during the logo, prompt and intro phases; tick and paint return before their state
     * switches while it holds.
     */
    private boolean splashActive;
    /**
     * The three flags follow each other: logo, then sound prompt, then intro. Each is cleared in
     * the same step that sets the next.
     */
    private static boolean showLogo = true;
    private static boolean showPrompt = false;
    private static boolean showIntro = false;
    /**
     * Size used to centre the splash and more-games graphics.
     */
    private static int designWidth = Config.SCREEN_WIDTH;
    private static int designHeight = Config.SCREEN_HEIGHT;
    private com.ea.sdk.Picture logoImage;
    private com.ea.sdk.Picture titleImage;
    private com.ea.sdk.Picture creditsImage;
    private com.ea.sdk.Picture cardImage;
    private com.ea.sdk.Picture creditsArrow;
    private com.ea.sdk.Picture[] digitImages;
    /**
     * Time of the first logo tick, -1 until that tick has run.
     */
    private long introStartTime;
    /**
     * Alternates between 1 and 2; every second tick the intro moves on to its next frame.
     */
    private static int introTick = 1;
    /**
     * Set when quitting from the more-games screen; from then on paint returns at once.
     */
    private static boolean exiting = false;
    /**
     * False once the more-games menu has been dismissed; command 3 then clears both flags instead
     * of pushing menu 10.
     */
    private static boolean moreGamesAllowed = true;

    /**
     * Loaded the first time the more-games screen is drawn and kept for later draws.
     */
    private static com.ea.sdk.Picture moreGamesImage;
    /**
     * Digit sequences that toggle cheats, matched by index with cheatNames and with the bits of
     * cheatMask.
     */
    private static com.ea.sdk.TextBuffer[] cheatCodes;
    private static com.ea.sdk.TextBuffer[] cheatNames;
    private static boolean cheatsEnabled = false;
    /**
     * Ring buffer holding the last ten digit keys; keyBufferPos is the next position to write.
     */
    private static char[] keyBuffer = new char[10];
    private static int keyBufferPos;
    /**
     * Ticks left to show the cheat list; set to 20 whenever a code toggles a cheat.
     */
    private static int cheatFlashTimer;
    /**
     * Bit i is set while cheat i is on; entering a code again toggles its bit off.
     */
    private static int cheatMask;
    /**
     * Fourth line of the text resource; it is passed to platformRequest when a launch is
     * requested.
     */
    private static String moreGamesUrl;

    private static com.ea.sdk.TextBuffer introText;
    private static com.ea.sdk.TextBuffer moreGamesText1;
    private static com.ea.sdk.TextBuffer moreGamesText2;
    private static com.ea.sdk.TextBuffer moreGamesText3;
    private static com.ea.sdk.TextBuffer visitText;
    private static com.ea.sdk.TextBuffer backText;
    private static com.ea.sdk.TextBuffer exitText;
    /**
     * Set when menu item 148 opens the more-games menu; onKey then handles its confirm and back
     * keys.
     */
    private static boolean moreGamesMenuOpen = false;
    /**
     * Set by answering yes in menu 10; onKey then either requests the launch or quits the
     * application.
     */
    private static boolean moreGamesOpen = false;

    /**
     * Set by enableLaunch; the end of the next tick outside the splash opens moreGamesUrl and then
     * destroys the MIDlet.
     */
    private static boolean launchUrlPending = false;

    static {
        numberText = new com.ea.sdk.TextBuffer(64, 1);
        // Five codes matched against the key ring in tick; each index toggles the cheat named at
        // the same index in cheatNames.
        cheatCodes = new com.ea.sdk.TextBuffer[] { new com.ea.sdk.TextBuffer("1234"), new com.ea.sdk.TextBuffer("2345"), new com.ea.sdk.TextBuffer("3456"),
                new com.ea.sdk.TextBuffer("1337"), new com.ea.sdk.TextBuffer("4567") };
        cheatNames = new com.ea.sdk.TextBuffer[] { new com.ea.sdk.TextBuffer("UNLOCK_ALL_LEVELS"), new com.ea.sdk.TextBuffer("INSTANT_WIN"),
                new com.ea.sdk.TextBuffer("INSTANT_LOOSE"), new com.ea.sdk.TextBuffer("GOD_MODE"), new com.ea.sdk.TextBuffer("REVEAL_MAP") };
    }

    /**
     * Builds the intro animation table from the offset and marker arrays, and keeps the canvas in
     * a static field that tick reads for the screen size.
     */
    public GameEngine(com.ea.sdk.SDKCanvas canvas) {
        columnX = new int[] { 35, 88, 140 };
        yOffsets = new int[] { 16, 14, 5, 1, -3, -2, 2 };
        cardValues = new int[] { 18, 15, -2, 0 };
        // each row: three (image, offset) pairs, then the frame duration and an optional flag
        introFrames = new int[][] {
                { 2, yOffsets[6], 0, yOffsets[6], 1, yOffsets[6], 500 },
                { 2, yOffsets[2], 0, yOffsets[2], 1, yOffsets[2], frameDuration },
                { 2, yOffsets[1], 0, yOffsets[1], 1, yOffsets[1], frameDuration },
                { 2, yOffsets[0], 0, yOffsets[0], 1, yOffsets[0], frameDuration, 2 },
                { -1, cardValues[0], -1, cardValues[0], -1, cardValues[0], frameDuration },
                { -1, cardValues[0], 5, cardValues[0], -1, cardValues[0], frameDuration },
                { -1, cardValues[0], 5, cardValues[1], -1, cardValues[0], frameDuration },
                { -1, cardValues[0], 5, cardValues[2], -1, cardValues[0], frameDuration },
                { -1, cardValues[0], 5, cardValues[3], -1, cardValues[0], frameDuration },
                { -1, cardValues[0], 5, cardValues[0], -1, cardValues[0], frameDuration },
                { -1, cardValues[0], 5, cardValues[1], 5, cardValues[0], frameDuration, 1 },
                { -1, cardValues[0], 5, cardValues[2], 5, cardValues[1], frameDuration },
                { 5, cardValues[0], 5, cardValues[3], 5, cardValues[2], frameDuration },
                { 5, cardValues[1], 5, cardValues[0], 5, cardValues[3], frameDuration },
                { 5, cardValues[2], 5, cardValues[1], 5, cardValues[0], frameDuration },
                { 5, cardValues[3], 5, cardValues[2], 5, cardValues[1], frameDuration },
                { 5, cardValues[0], 5, cardValues[3], 5, cardValues[2], frameDuration },
                { 5, cardValues[1], 5, cardValues[0], 5, cardValues[3], frameDuration },
                { 5, cardValues[2], 2, yOffsets[0], 5, cardValues[0], frameDuration },
                { 5, cardValues[3], 2, yOffsets[1], 5, cardValues[1], frameDuration },
                { 5, cardValues[0], 2, yOffsets[2], 5, cardValues[2], frameDuration },
                { 5, cardValues[1], 2, yOffsets[3], 5, cardValues[3], frameDuration },
                { 5, cardValues[2], 2, yOffsets[4], 5, cardValues[0], frameDuration },
                { 5, cardValues[3], 2, yOffsets[5], 5, cardValues[1], frameDuration },
                { 3, yOffsets[0], 2, yOffsets[6], 5, cardValues[2], frameDuration },
                { 3, yOffsets[1], 2, yOffsets[6], 5, cardValues[3], frameDuration },
                { 3, yOffsets[2], 2, yOffsets[6], 5, cardValues[0], frameDuration },
                { 3, yOffsets[3], 2, yOffsets[6], 5, cardValues[1], frameDuration },
                { 3, yOffsets[4], 2, yOffsets[6], 5, cardValues[2], frameDuration },
                { 3, yOffsets[5], 2, yOffsets[6], 5, cardValues[3], frameDuration },
                { 4, yOffsets[0], 2, yOffsets[6], 3, yOffsets[6], frameDuration },
                { 4, yOffsets[1], 2, yOffsets[6], 3, yOffsets[6], frameDuration },
                { 4, yOffsets[2], 2, yOffsets[6], 3, yOffsets[6], frameDuration },
                { 4, yOffsets[6], 2, yOffsets[6], 3, yOffsets[6], 1000 }
        };
        // Makes init load the intro pictures and makes tick and paint run the splash sequence
        // first.
        splashActive = true;
        // Six images, indexed by the intro frame image values 0 to 5.
        digitImages = new com.ea.sdk.Picture[6];
        introStartTime = -1L;
        gameCanvas = canvas;
    }

    /**
     * Loads the intro pictures, reads the more-games texts from the bundled text resource, and
     * puts the state machine at startup step 0.
     */
    public final void init() {
        if (splashActive) {
            logoImage = com.ea.sdk.Resource.loadPicture(7);
            titleImage = com.ea.sdk.Resource.loadPicture(17);
            creditsImage = com.ea.sdk.Resource.loadPicture(6);
            cardImage = com.ea.sdk.Resource.loadPicture(15);
            creditsArrow = com.ea.sdk.Resource.loadPicture(16);
            // Pictures 9 to 14 become digit images 0 to 5.
            for (int i = 0; i < 6; i++) {
                digitImages[i] = com.ea.sdk.Resource.loadPicture(i + 9);
            }
        }

        try {
            // Line layout: three lines that are read and dropped, the URL, then seven display
            // texts in the order assigned below.
            InputStream is = "".getClass().getResourceAsStream("/xjoy.txt");
            readLine(is);
            readLine(is);
            readLine(is);
            moreGamesUrl = readLine(is);

            // If a line is missing, readLine returns null and toCharArray throws; the catch below
            // then leaves that text and every later one unset.
            char[] data = readLine(is).toCharArray();
            introText = new com.ea.sdk.TextBuffer(data, 0, data.length);
            data = readLine(is).toCharArray();
            moreGamesText1 = new com.ea.sdk.TextBuffer(data, 0, data.length);
            data = readLine(is).toCharArray();
            moreGamesText2 = new com.ea.sdk.TextBuffer(data, 0, data.length);
            data = readLine(is).toCharArray();
            moreGamesText3 = new com.ea.sdk.TextBuffer(data, 0, data.length);
            data = readLine(is).toCharArray();
            visitText = new com.ea.sdk.TextBuffer(data, 0, data.length);
            data = readLine(is).toCharArray();
            backText = new com.ea.sdk.TextBuffer(data, 0, data.length);
            data = readLine(is).toCharArray();
            exitText = new com.ea.sdk.TextBuffer(data, 0, data.length);
            is.close();
        } catch (Exception e) {
            System.out.println(" error: initPortalText");
        }

        // Startup steps in state 0 run only after the splash sequence ends, because tick returns
        // early while splashActive holds.
        setState(0);
        stepIndex = 0;
    }

    /**
     * Drops the intro pictures after the splash. digitImages becomes null as well, so the intro
     * cannot be drawn again afterwards.
     */
    private void releaseIntroImages() {
        logoImage = null;
        titleImage = null;
        creditsImage = null;
        cardImage = null;
        creditsArrow = null;
        for (int i = 0; i < 6; i++) {
            digitImages[i] = null;
        }
        digitImages = null;
    }

    /**
     * Serves raw resource bytes by id; the sound player calls it after setProvider(this) in onKey.
     */
    @Override
    public final byte[] getData(int id) {
        return com.ea.sdk.Resource.load(id);
    }

    /**
     * Runs one frame: cheat key input first, then the splash sequence while it is active, then the
     * handler for gameState, and finally any pending more-games launch.
     */
    @Override
    public final void tick(long now) {
        // Canvas size is read every frame; paint uses it to clear the screen outside gameplay.
        screenWidth = gameCanvas.getWidth();
        screenHeight = gameCanvas.getHeight();
        if (cheatsEnabled) {
            if (cheatFlashTimer > 0) {
                cheatFlashTimer--;
            }
            // 130944 is the union of the ten bits 128<<0 through 128<<9 tested below, so this
            // branch runs when any of those keys is pressed.
            if (com.ea.sdk.SDKCanvas.isPressed(130944)) {
                // remember the last ten digit keys pressed
                for (int i = 0; i < 10; i++) {
                    if (com.ea.sdk.SDKCanvas.isPressed(128 << i)) {
                        // Stores the key as the character '0' plus i, wrapping the write position
                        // back to 0 after 10.
                        keyBuffer[keyBufferPos++] = (char) (i + 48);
                        if (keyBufferPos >= 10) {
                            keyBufferPos = 0;
                        }
                    }
                }
                // Each code is compared backward from its last character against the most recent
                // keys. For a 4-digit code, j=3 checks keyBuffer[pos-1] and j=0 checks
                // keyBuffer[pos-4]; adding 10 before the modulo keeps the index from going
                // negative.
                for (int i = 0; i < 5; i++) {
                    com.ea.sdk.TextBuffer seq = cheatCodes[i];
                    int len = seq.length();
                    int j = len - 1;
                    while (j >= 0) {
                        char ch = seq.charAt(j);
                        if (ch != keyBuffer[(keyBufferPos - (len - j) + 10) % 10]) {
                            break;
                        }
                        j--;
                    }
                    // j reaches -1 only when every character matched, meaning the code was the
                    // last keys typed.
                    if (j == -1) {
                        cheatFlashTimer = 20;
                        cheatMask ^= (1 << i);
                        // Turning on cheat 0 raises both best levels to 3 and 7, the highest
                        // values the level lists use.
                        if (isCheatActive(0)) {
                            bestLevelA = 3;
                            bestLevelB = 7;
                        }
                        // Cheats 1 and 2 act only during gameplay, passing 0 or 1 to
                        // GameWorld.updateProgress right away after clearing buffered keys.
                        if (isCheatActive(1) && gameState == 5) {
                            com.ea.sdk.SDKCanvas.flushKeys(2);
                            GameWorld.updateProgress(0);
                        }
                        if (isCheatActive(2) && gameState == 5) {
                            com.ea.sdk.SDKCanvas.flushKeys(2);
                            GameWorld.updateProgress(1);
                        }
                    }
                }
            }
        }
        // During the splash sequence nothing below runs, including the state switch and the launch
        // check at the end.
        if (splashActive) {
            if (showLogo) {
                // The first logo tick only records the start time.
                if (this.introStartTime < 0L) {
                    this.introStartTime = now;
                    return;
                }
                // After 2 seconds the logo gives way to the sound prompt, which then waits for a
                // key in onKey.
                if (now - this.introStartTime > 2000L) {
                    showLogo = false;
                    showPrompt = true;
                }
                return;
            }
            if (showPrompt) {
                this.introStartTime = 0L;
                return;
            }
            if (showIntro) {
                // Each frame stays for two ticks. Once the last row has been reached, the splash
                // ends, state 0 is entered and the startup steps begin.
                if (introFrameIndex < introFrames.length - 1) {
                    if (++introTick == 3) {
                        introTick = 1;
                        introFrameIndex++;
                        return;
                    }
                } else {
                    splashActive = false;
                    setState(0);
                    stateTimer = -1L;
                }
                return;
            }
        }
        // Each state does a bounded amount of work per tick; the multi-step states advance
        // stepIndex so that loading is spread across frames.
        switch (gameState) {
            case 0:
                // Startup steps: 0 builds fonts and the version text, 1 only advances, 2 loads
                // languages, the portal and text buffers, 3 creates sprites and loads the splash
                // picture, and 4 reads the save and switches to the splash state.
                switch (stepIndex) {
                    case 0:
                        versionString = new StringBuffer("VERSION: ").append(SDKMIDlet.getProperty("MIDlet-Version")).toString();
                        fonts = new Object[2];
                        for (int i = 0; i < 2; i++) {
                            fonts[i] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                        }
                        System.gc();
                        // The intro pictures are dropped here since the splash sequence has ended.
                        releaseIntroImages();
                        stepIndex++;
                        break;
                    case 2:
                        menuDepth = 0;
                        // The menu stack starts with the root menu 0 at depth 0.
                        menuStack[menuDepth] = 0;
                        menuCursor[menuDepth] = 0;
                        byte[] languageData = com.ea.sdk.Resource.load(3);
                        languageCount = com.ea.sdk.Text.loadLanguages(languageData);
                        portal = new MoreGamesPortal(Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);
                        portal.load(com.ea.sdk.Resource.load(19));

                        // The portal receives five font slots, all filled with the normal font.
                        Object[] portalFonts = new Object[5];
                        portalFonts[0] = fonts[0];
                        portalFonts[2] = fonts[0];
                        portalFonts[3] = fonts[0];
                        portalFonts[4] = fonts[0];
                        portalFonts[1] = fonts[0];
                        Sprite.getGraphics().setColor(0xffffff);
                        portal.setFonts(portalFonts);
                        currentText = new com.ea.sdk.TextBuffer();
                        // Each offsets array has 128 entries; element 0 receives the wrapped line
                        // count.
                        currentLineOffsets = new short[128];
                        menuText = new com.ea.sdk.TextBuffer();
                        lineOffsets = new short[128];
                        stepIndex++;
                        break;
                    case 3:
                        createSprites();
                        // Sprites must exist before their flags are set. setSpriteFlags leaves
                        // bits 0x8f set on every sprite, and loadSprites reads those bits.
                        setSpriteFlags();
                        loadSplash();
                        stepIndex++;
                        break;
                    case 4:
                        // Moves on to the 3-second splash picture. stepIndex and totalSteps are
                        // prepared here for the 11 loading steps of state 2.
                        setState(1);
                        stepIndex = 0;
                        totalSteps = 11;
                        // Defaults for a missing save; the block below overwrites them when the
                        // slot holds data.
                        bestLevelA = 0;
                        bestLevelB = -1;
                        lastLevel = -1;
                        // Fields are read in the same order saveData writes them. readInt returns
                        // 0 when too few bytes remain.
                        if (!com.ea.sdk.Text.isSaveEmpty(saveSlot)) {
                            saveBuffer = com.ea.sdk.Text.readSave(saveSlot);
                            bestLevelA = readInt();
                            bestLevelB = readInt();
                            lastLevel = readInt();
                            // Vibration stays on only if the byte exists and equals 1.
                            vibrationOn = saveOffset < saveBuffer.length && saveBuffer[saveOffset++] == 1;
                            savedLanguage = readInt();
                        }
                        initCheats();
                        // Start time for the 3-second splash in state 1.
                        stateTimer = System.currentTimeMillis();
                        timerRunning = true;
                        break;
                    default:
                        stepIndex++;
                        break;
                }
                break;

            case 1:
                // After 3 seconds the stored or default language is applied and kept, and loading
                // begins.
                if (now - stateTimer > 3000L) {
                    int language = com.ea.sdk.Text.languageOrDefault(savedLanguage);
                    com.ea.sdk.Text.setLanguage(language);
                    savedLanguage = language;
                    setState(2);
                }
                break;
            case 2:
                // Loading ends when stepIndex equals totalSteps, 11. Both branches go to the main
                // menu, with menuDepth at -1 so that setState(4) pushes menu 0 at depth 0.
                if (stepIndex == totalSteps) {
                    if (!musicEnabled) {
                        menuDepth = -1;
                        setState(4);
                    } else if (musicEnabled) {
                        menuDepth = -1;
                        setState(4);
                    }
                    stateTimer = now;
                    break;
                }
                switch (stepIndex) {
                    case 0:
                        // Step 0 creates the off-screen buffer picture and its painter, marks that
                        // no level is loaded, and builds the GameWorld tables and pools.
                        GameWorld.bufferPainter = (GameWorld.bufferImage = com.ea.sdk.Text.createPicture(Config.BUFFER_WIDTH,
                                Config.BUFFER_HEIGHT)).getPainter();
                        GameWorld.currentLevel = -1;
                        GameWorld.loadTables();
                        GameWorld.createPools();
                        SkirmishScreen.colors = GameWorld.paletteTable[0];
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        // Steps 1 to 8 all call loadSprites, which chooses its work from
                        // stepIndex; only steps 1 to 4 do anything there.
                        loadSprites();
                        break;
                    case 9:
                        Actor.initEntries();
                        Actor.initKeys();
                        ScriptVM.prepareScripts(-1);
                        GameWorld.loadFootprints();
                        ScriptVM.loadScriptData(-1);
                        break;
                    case 10:
                        ScriptVM.counters = new int[24][4];
                        ScriptVM.enemyCooldowns = new int[2];
                        ScriptVM.resetCounters();
                        initDialogs();
                        // Mixes the clock with the generator's multiplier and keeps 48 bits, the
                        // same scrambling java.util.Random applies to a seed.
                        seed = (System.currentTimeMillis() ^ 0x5deece66dL) & 0xffffffffffffL;
                        com.ea.sdk.Text.loadStrings(2);
                        com.ea.sdk.Text.loadStrings(11);
                        break;
                    default:
                        break;
                }

                // Because the advance comes after the switch, step 10 is the last one to run
                // before stepIndex reaches 11.
                stepIndex++;
                break;

            case 4:
                updateMenu();
                break;

            case 5:
                tickCount++;
                GameWorld.update();
                break;

            case 6:
                updateMenu();
                break;

            case 7:
                updateMenu();
                break;

            case 8:
                // GameWorld.loadLevel receives the current step number. This branch leaves
                // stepIndex unchanged, and the state ends once it equals 10.
                GameWorld.loadLevel(GameWorld.currentLevel, stepIndex);
                if (stepIndex == 10) {
                    // Only levels below 7 are recorded: levels 0 to 3 raise bestLevelA and 4 to 6
                    // raise bestLevelB. For example, finishing the load of level 5 with bestLevelB
                    // at 4 sets lastLevel and bestLevelB to 5, and the record is saved before
                    // gameplay starts.
                    if (GameWorld.currentLevel < 7) {
                        lastLevel = GameWorld.currentLevel;
                        if (GameWorld.currentLevel <= 3) {
                            if (bestLevelA < lastLevel) {
                                bestLevelA = lastLevel;
                            }
                        } else if (GameWorld.currentLevel <= 7 && bestLevelB < lastLevel) {
                            bestLevelB = lastLevel;
                        }
                        saveData();
                    }
                    setState(5);
                }
                break;

            case 9:
                // Unload runs over three ticks: free the level, reload the splash picture, then
                // return to the menu with menu 0 alone on the stack.
                switch (stepIndex) {
                    case 0:
                        GameWorld.unload();
                        break;
                    case 1:
                        loadSplash();
                        break;
                    case 2:
                        // setState(4) already pushes menu 0 on top of the current stack; resetting
                        // depth to -1 and pushing again leaves menu 0 alone at depth 0.
                        setState(4);
                        menuDepth = -1;
                        pushMenu(0);
                        break;
                    default:
                        break;
                }
                stepIndex++;
                break;

            case 10:
                // Handles keys the same way as language menu 15 in updateMenu: confirm applies and
                // saves the language, and up and down wrap the cursor, so with 3 languages up from
                // 0 gives 2 and down from 2 gives 0.
                if (com.ea.sdk.SDKCanvas.isPressed(4144)) {
                    com.ea.sdk.Text.setLanguage(languageCursor);
                    savedLanguage = languageCursor;
                    saveData();
                    if (gameState == 10) {
                        setState(2);
                    } else {
                        popMenu();
                    }
                } else if (com.ea.sdk.SDKCanvas.isPressed(64)) {
                    if (gameState != 10) {
                        popMenu();
                    }
                } else if (com.ea.sdk.SDKCanvas.isPressed(513)) {
                    languageCursor -= 1;
                    if (languageCursor < 0) {
                        languageCursor = languageCount - 1;
                    }
                } else if (com.ea.sdk.SDKCanvas.isPressed(32770)) {
                    languageCursor = (languageCursor + 1) % languageCount;
                }
                break;
            default:
                break;
        }
        // A pending launch asks the platform to open the URL and then ends the application, even
        // when the request throws ConnectionNotFoundException.
        if (launchUrlPending) {
            try {
                MIDlet m = (MIDlet) com.ea.sdk.Application.getMIDlet();
                m.platformRequest(moreGamesUrl);
            } catch (ConnectionNotFoundException e) {
                e.printStackTrace();
            }
            ((MIDlet) com.ea.sdk.Application.getMIDlet()).notifyDestroyed();
        }
    }

    /**
     * Draws the frame for the current state. The splash phases use the same flags as tick, and the
     * cheat list is drawn over everything while its timer runs.
     */
    public final void paint(com.ea.sdk.Painter g) {
        if (exiting) {
            return;
        }
        // Gameplay skips this clear; drawBackdrop renders the world in its place.
        if (gameState != 5) {
            g.setColor(0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        com.ea.sdk.Text.setPainter(g);
        Sprite.prepare(g);
        if (splashActive) {
            if (showLogo) {
                g.setColor(0);
                g.fillRect(0, 0, designWidth, designHeight);
                g.drawImage(logoImage, designWidth >> 1, designHeight >> 1, 3);
                return;
            }
            if (showPrompt) {
                g.setColor(0);
                g.fillRect(0, 0, designWidth, designHeight);
                g.drawImage(logoImage, designWidth >> 1, designHeight >> 1, 3);
                g.drawImage(titleImage, designWidth >> 1, designHeight, 33);
                return;
            }
            if (showIntro) {
                g.setColor(0);
                g.fillRect(0, 0, designWidth, designHeight);
                g.drawImage(creditsImage, designWidth >> 1, designHeight >> 1, 3);

                // The intro is drawn in a shifted space: for column i, row[2i] selects the image
                // and row[2i+1] gives a value, and an image of -1 leaves the column empty.
                g.translate(32, 50);
                for (int i = 0; i < 3; i++) {
                    if (introFrames[introFrameIndex][i << 1] != -1) {
                        int drawX = columnX[i];
                        // Images 3 and 4 are drawn at the first and the last column instead of
                        // their own.
                        if (introFrames[introFrameIndex][i << 1] == 3) {
                            drawX = columnX[0];
                        } else if (introFrames[introFrameIndex][i << 1] == 4) {
                            drawX = columnX[2];
                        }
                        // For image 5 the value selects what appears: cardValues[0] draws the
                        // card, [1] digit image 5, [2] the arrow, and [3] nothing.
                        if (introFrames[introFrameIndex][i << 1] == 5) {
                            int[] offsets = { 0, -1, -1 };
                            if (introFrames[introFrameIndex][(i << 1) + 1] == cardValues[0]) {
                                g.drawImage(cardImage, drawX + offsets[i], 73, 17);
                            } else if (introFrames[introFrameIndex][(i << 1) + 1] == cardValues[1]) {
                                g.drawImage(digitImages[introFrames[introFrameIndex][i << 1]], drawX, 100, 3);
                            } else if (introFrames[introFrameIndex][(i << 1) + 1] == cardValues[2]) {
                                g.drawImage(creditsArrow, drawX + offsets[i], 72, 17);
                            }
                        } else {
                            // Other images sit at 100 plus the row value; frame 0 uses
                            // yOffsets[6], which is 2, so its digits are drawn at y 102 in the
                            // shifted space.
                            int yPos = introFrames[introFrameIndex][(i << 1) + 1] + 100;
                            g.drawImage(digitImages[introFrames[introFrameIndex][i << 1]], drawX, yPos, 3);
                        }
                    }
                }
                // Undoes the translation so later drawing is not offset.
                g.translate(-32, -50);
                return;
            }
            return;
        }
        switch (gameState) {
            case 1:
                g.drawImage(splashImage, Config.SCREEN_WIDTH >> 1, Config.SCREEN_HEIGHT >> 1, 3);
                break;
            case 2:
                drawLoadingBar(g);
                break;
            case 3:
                // While timerRunning is set, the wrapped currentText is shown in the highlight
                // colour; otherwise a fixed text with two soft keys is shown.
                if (timerRunning) {
                    g.setColor(0xff0000);
                    com.ea.sdk.Text.setFont(fonts[1]);
                    com.ea.sdk.Text.drawLines(currentText, currentLineOffsets, 1, currentLineOffsets[0], Config.SCREEN_WIDTH >> 1,
                            Config.SCREEN_HEIGHT >> 1, 3);
                    break;
                }
                g.setColor(0xffffff);
                com.ea.sdk.Text.setFont(fonts[0]);
                com.ea.sdk.Text.get(15, textBuffer);
                com.ea.sdk.Text.draw(textBuffer, Config.SCREEN_WIDTH >> 1, Config.SCREEN_HEIGHT >> 1, 17);
                SkirmishScreen.drawSoftKey(g, com.ea.sdk.Text.get(12, textBuffer), false, true, false);
                SkirmishScreen.drawSoftKey(g, com.ea.sdk.Text.get(11, textBuffer), true, true, false);
                break;
            case 4:
                drawMenuList(g);
                break;
            case 5:
                drawBackdrop(g);
                break;
            case 6:
                drawBackdrop(g);
                drawMenuList(g);
                break;
            case 7:
                drawMenuList(g);
                break;
            case 8:
                drawLoadingBar(g);
                break;
            case 9:
                drawLoadingBar(g);
                break;
            case 10:
                g.setColor(0);
                g.fillRect(0, 0, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);
                g.setColor(0xffffff);
                com.ea.sdk.Text.setFont(fonts[0]);
                int lineHeight = com.ea.sdk.Text.lineHeight();
                // Centres the list vertically: with, say, 3 languages, 20-pixel lines and a
                // 320-pixel screen, the first row sits at 160 - 30 = 130.
                int lineY = (Config.SCREEN_HEIGHT >> 1) - (lineHeight * languageCount >> 1);
                for (int i = 0; i < languageCount; i++) {
                    com.ea.sdk.Text.languageField(i, 0, textBuffer);
                    if (i == languageCursor) {
                        g.setColor(0xff0000);
                        com.ea.sdk.Text.setFont(fonts[1]);
                        com.ea.sdk.Text.draw(textBuffer, Config.SCREEN_WIDTH >> 1, lineY, 17);
                        g.setColor(0xffffff);
                        com.ea.sdk.Text.setFont(fonts[0]);
                    } else {
                        com.ea.sdk.Text.draw(textBuffer, Config.SCREEN_WIDTH >> 1, lineY, 17);
                    }
                    lineY += lineHeight;
                }
                // In state 10 only one soft key is drawn, labelled with field 1 of the highlighted
                // language.
                boolean showBack = gameState != 10;
                if (gameState != 10) {
                    SkirmishScreen.drawSoftKey(g, com.ea.sdk.Text.get(6, textBuffer), true, showBack, false);
                    SkirmishScreen.drawSoftKey(g, com.ea.sdk.Text.get(4, textBuffer), false, showBack, false);
                } else {
                    SkirmishScreen.drawSoftKey(g, com.ea.sdk.Text.languageField(languageCursor, 1, textBuffer), true, showBack, false);
                }
                break;
            default:
                break;
        }
        // For 20 ticks after a code toggles, all five cheat names are listed 20 pixels apart from
        // y 5: active ones in white with the normal font, inactive ones in red with the highlight
        // font.
        if (cheatsEnabled && cheatFlashTimer > 0) {
            int row = 5;
            for (int i = 0; i < 5; i++) {
                if (isCheatActive(i)) {
                    g.setColor(0xffffff);
                    com.ea.sdk.Text.setFont(fonts[0]);
                    com.ea.sdk.Text.draw(cheatNames[i], 3, row, 0);
                } else {
                    g.setColor(0xff0000);
                    com.ea.sdk.Text.setFont(fonts[1]);
                    com.ea.sdk.Text.draw(cheatNames[i], 3, row, 0);
                }
                row += 20;
            }
        }
    }

    /**
     * Stops any sound and forces GameWorld.pauseCount to 1, keeping the old value so resume can
     * restore it.
     */
    @Override
    public final void pause() {
        if (soundPlayer != null) {
            soundPlayer.stop();
        }
        GameWorld.savedPauseCount = GameWorld.pauseCount;
        GameWorld.pauseCount = 1;
    }

    /**
     * Restores pauseCount, restarts the menu music in state 4, and opens the pause menu when
     * gameplay was interrupted.
     */
    @Override
    public final void resume() {
        GameWorld.pauseCount = GameWorld.savedPauseCount;
        if (gameState == 4) {
            playMusic(4, -1);
        }
        if (gameState == 5) {
            setState(6);
        }
        SkirmishScreen.saveSnapshot();
    }

    /**
     * Receives single key codes: the sound choice at the prompt, keys on the two more-games
     * screens, and the pause key during gameplay. Other input is polled in tick through SDKCanvas.
     */
    @Override
    public final void onKey(int key) {
        if (splashActive) {
            if (showPrompt) {
                // Key 32 turns music on and plays track 18 once; key 64 leaves music off. Either
                // key creates the sound player here and starts the intro.
                if (key == 32) {
                    showPrompt = false;
                    showIntro = true;
                    soundPlayer = com.ea.sdk.Sound.getInstance();
                    soundPlayer.setProvider(this);
                    musicEnabled = true;
                    soundPlayer.setLoopCount(1);
                    soundPlayer.play(18);
                    return;
                }
                if (key == 64) {
                    showPrompt = false;
                    showIntro = true;
                    soundPlayer = com.ea.sdk.Sound.getInstance();
                    soundPlayer.setProvider(this);
                    musicEnabled = false;
                }
            }
            return;
        }
        // On the more-games menu, 32 requests the URL launch, and 64 marks the menu as dismissed
        // and returns to the main menu with a fresh stack.
        if (moreGamesMenuOpen) {
            if (key == 32) {
                enableLaunch();
            } else if (key == 64) {
                moreGamesAllowed = false;
                menuDepth = -1;
                setState(4);
            }
        }
        // After answering yes to more games, 32 requests the launch and 64 quits the application.
        if (moreGamesOpen) {
            if (key == 32) {
                enableLaunch();
            } else if (key == 64) {
                exiting = true;
                SDKMIDlet.quit();
            }
        }
        switch (gameState) {
            case 5:
                // During gameplay, key 64 opens the pause menu.
                if (key == 64) {
                    setState(6);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Renders the world and leaves white and the normal font set for any text drawn afterwards.
     */
    private static void drawBackdrop(com.ea.sdk.Painter g) {
        GameWorld.render(g);
        g.setColor(0xffffff);
        com.ea.sdk.Text.setFont(fonts[0]);
    }

    // loading progress bar
    private static void drawLoadingBar(com.ea.sdk.Painter g) {
        // The bar width is stepIndex/totalSteps of RIGHT_X, so at step 11 of 11 it spans all of
        // RIGHT_X; the caption disappears on that final step.
        int loading;
        if (gameState == 2 || gameState == 8 || gameState == 9) {
            loading = (stepIndex * Config.RIGHT_X) / totalSteps;
            g.setColor(0xff0000);
            g.fillRect(0, Config.HUD_Y, loading, 3);
            if (stepIndex != totalSteps) {
                g.setColor(0xffffff);
                com.ea.sdk.Text.setFont(fonts[0]);
                com.ea.sdk.Text.get(14, textBuffer);
                com.ea.sdk.Text.draw(textBuffer, Config.CENTER_X, Config.STATUS_Y - 10, 17);
            }
        }
    }

    /**
     * Runs exit work for the old state, then entry work for the new one, and only then stores the
     * new state, so entry work still sees the old gameState.
     */
    static void setState(int newState) {
        switch (gameState) {
            // Leaving the main menu restores the first palette, and leaving the pause menu clears
            // buffered keys.
            case 4:
                SkirmishScreen.colors = GameWorld.paletteTable[0];
                break;
            case 6:
                com.ea.sdk.SDKCanvas.flushKeys(2);
                break;
            default:
                break;
        }
        switch (newState) {
            case 2:
                com.ea.sdk.Text.loadStrings(1);
                break;
            case 4:
                playMusic(4, -1);
                // pushMenu adds to the existing stack; callers reset menuDepth to -1 first when
                // the root menu should be alone.
                pushMenu(0);
                break;
            case 5:
                SkirmishScreen.saveSnapshot();
                break;
            case 6:
                com.ea.sdk.SDKCanvas.flushKeys(2);
                menuDepth = -1;
                pushMenu(7);
                break;
            case 7:
                if (missionWon) {
                    pushMenu(17);
                } else {
                    pushMenu(18);
                }
                break;
            case 8:
                // Entering level load resets the camera and the world, starts at step 0, clears
                // the pause count and drops buffered keys.
                CameraController.viewX = 0;
                CameraController.viewY = 0;
                GameWorld.init();
                stepIndex = 0;
                GameWorld.unload();
                GameWorld.pauseCount = 0;
                com.ea.sdk.SDKCanvas.flushKeys(2);
                break;
            // Unload uses two steps for sizing the loading bar.
            case 9:
                stepIndex = 0;
                totalSteps = 2;
                break;
            default:
                break;
        }
        gameState = newState;
    }

    /**
     * Fills the given rectangle with black.
     */
    static void clearRect(com.ea.sdk.Painter g, int style, int x, int y, int w, int h) {
        g.setColor(0);
        g.fillRect(x, y, w, h);
    }

    /**
     * Sets left and top to 1024 and right and bottom to -1024, a box that holds no point in that
     * range. A union with it yields the other box: unioning with [10,20,15,25] gives
     * [10,20,15,25].
     */
    public static void resetBounds(int[] bbox) {
        bbox[0] = 1024;
        bbox[1] = 1024;
        bbox[2] = -1024;
        bbox[3] = -1024;
    }

    /**
     * Stores x, y, x+w and y+h; for (10, 20, 5, 5) the box becomes [10,20,15,25]. The same array
     * is returned so calls can be chained.
     */
    public static int[] setRect(int[] bbox, int x, int y, int w, int h) {
        bbox[0] = x;
        bbox[1] = y;
        bbox[2] = x + w;
        bbox[3] = y + h;
        return bbox;
    }

    /**
     * Copies the four edges into dst and returns dst.
     */
    public static int[] copyBounds(int[] dst, int[] src) {
        dst[0] = src[0];
        dst[1] = src[1];
        dst[2] = src[2];
        dst[3] = src[3];
        return dst;
    }

    /**
     * dst may be the same array as a or b, since each element is read before that element is
     * written.
     */
    public static void unionBounds(int[] dst, int[] a, int[] b) {
        dst[0] = Math.min(a[0], b[0]);
        dst[1] = Math.min(a[1], b[1]);
        dst[2] = Math.max(a[2], b[2]);
        dst[3] = Math.max(a[3], b[3]);
    }

    /**
     * Edges are inclusive, so a point lying on the right or bottom edge counts as inside.
     */
    public static boolean containsPoint(int[] bbox, int px, int py) {
        if (px < bbox[0] || py < bbox[1] || px > bbox[2] || py > bbox[3]) {
            return false;
        }
        return true;
    }

    /**
     * Overlap test on inclusive edges: boxes that only share an edge, such as [0,0,5,5] and
     * [5,0,9,5], count as intersecting.
     */
    public static boolean intersects(int[] a, int[] b) {
        int left = Math.max(a[0], b[0]);
        int top = Math.max(a[1], b[1]);
        int right = Math.min(a[2], b[2]);
        int bottom = Math.min(a[3], b[3]);
        if (left > right) {
            return false;
        }
        if (top > bottom) {
            return false;
        }
        return true;
    }

    // 48-bit linear congruential generator
    public static final int nextRandom() {
        // Uses the same multiplier, increment and 48-bit mask as java.util.Random; the result is
        // the top 32 bits of the new state.
        seed = (seed * 0x5deece66dL + 11L) & 0xffffffffffffL;
        return (int) (seed >>> 16);
    }

    /**
     * For a positive maxValue the result lies from 0 to maxValue-1; a maxValue of 0 makes the
     * remainder throw ArithmeticException.
     */
    public static final int randomBelow(int maxValue) {
        int r = nextRandom();
        return Math.abs(r) % maxValue;
    }

    /**
     * The result runs from min to max-1, and max must exceed min because a zero range makes the
     * remainder throw. randomRange(0,12)-6, as drawLightning uses, spans -6 to 5.
     */
    public static int randomRange(int min, int max) {
        int r = nextRandom();
        return min + (Math.abs(r) % (max - min));
    }

    /**
     * Fills by doubling: after element 0 is set, each copy duplicates the filled prefix. For
     * length 5, copies of 1, 2 and then 1 element fill index 1, indices 2 and 3, and index 4. An
     * empty array is left alone.
     */
    public static void fillShorts(short[] buffer, short value) {
        int len = buffer.length;
        if (len > 0) {
            buffer[0] = value;
        }
        for (int i = 1; i < len; i += i) {
            int chunk = len - i < i ? len - i : i;
            System.arraycopy(buffer, 0, buffer, i, chunk);
        }
    }

    /**
     * Reads count bytes one at a time into a new array; for a count of 0 or less it reads nothing
     * and returns existing unchanged.
     */
    public static byte[] readBytes(com.ea.sdk.Resource in, int count, byte[] existing) throws IOException {
        if (count > 0) {
            byte[] buf = new byte[count];

            for (int i = 0; i < count; i++) {
                buf[i] = (byte) in.read();
            }

            return buf;
        } else {
            return existing;
        }
    }

    /**
     * Reads count shorts into existing when it is given, so it must hold at least count entries,
     * or into a new array when it is null. A count of 0 or less reads nothing and returns
     * existing.
     */
    public static short[] readShorts(com.ea.sdk.Resource in, int count, short[] existing, int reserved) throws IOException {
        if (count > 0) {
            if (existing == null) {
                existing = new short[count];
            }

            for (int i = 0; i < count; i++) {
                existing[i] = in.readShort();
            }

            return existing;
        }
        return existing;
    }

    /**
     * Reads count little-endian ints, four bytes each with the lowest first, into a new array;
     * bytes 1,0,0,0 give 1 and 0,1,0,0 give 256.
     */
    public static int[] readInts(com.ea.sdk.Resource in, int count, int[] existing) throws IOException {
        int[] buf = new int[count];
        for (int i = 0; i < count; i++) {
            buf[i] = ((in.read() & 0xff)) | ((in.read() & 0xff) << 8) | ((in.read() & 0xff) << 16) | ((in.read() & 0xff) << 24);
        }
        return buf;
    }

    /**
     * Sorts keys ascending over indices 0 to last, moving values in step whenever values is not
     * null.
     */
    public static void sort(int[] keys, int[] values, int first, int last) {
        sortKeys = keys;
        sortValues = values;
        quickSort(0, last);
    }

    /**
     * Lomuto partition using the first key as pivot, parked at hi during the scan; recursion
     * handles the left part and the loop continues on the right. Tracing keys [3,1,2] over 0..2:
     * pivot 3 ends at index 2, then the left pass turns [2,1] into [1,2], giving [1,2,3].
     */
    private static void quickSort(int lo, int hi) {
        int p;
        int i;
        while (hi > lo) {
            p = sortKeys[lo];
            swap(lo, hi);
            i = lo;
            for (int j = lo; j < hi; j++) {
                // Keys equal to the pivot go to its left, so duplicates end up before it.
                if (sortKeys[j] <= p) {
                    swap(i, j);
                    i++;
                }
            }
            swap(i, hi);
            quickSort(lo, i - 1);
            lo = i + 1;
        }
    }

    /**
     * Swaps two keys and, when values are present, the matching values, so each pair stays
     * together.
     */
    private static void swap(int a, int b) {
        int tmp = sortKeys[a];
        sortKeys[a] = sortKeys[b];
        sortKeys[b] = tmp;
        if (sortValues != null) {
            tmp = sortValues[a];
            sortValues[a] = sortValues[b];
            sortValues[b] = tmp;
        }
    }

    // natural logarithm in 1/64 units, approximated as 6(v-1)/(v+1+4*sqrt(v)) with an integer square root by Newton's method
    public static long approxLog(long v) {
        // Input 0 returns 0 at once; otherwise the first guess would be 0 and v/guess would divide
        // by zero.
        if (v == 0L) {
            return 0L;
        }
        long root;
        if (v != 0L) {
            // Newton's method starting at (v+1)/2 stops as soon as a step no longer shrinks; for
            // v=4 the guess stays at 2 and the loop ends with root 2.
            long guess = (v + 1L) >> 1;
            long lastDelta = guess;
            while (true) {
                long next = (guess + v / guess) >> 1;
                long delta = Math.abs(next - guess);
                if (delta >= lastDelta) {
                    root = guess;
                    break;
                }
                lastDelta = delta;
                guess = next;
            }
        } else {
            root = 0L;
        }
        // The division is scaled by 2^16 and the shift by 10 leaves 1/64 units: v=4 gives
        // (18<<16)/13 = 90742, and 90742>>10 = 88, close to 64 times ln 4, about 88.7. v=1 gives
        // 0.
        long res = ((6L * (v - 1L)) << 16) / (v + 1L + 4L * root);
        return res >> 10;
    }

    /**
     * Draws a jagged bolt between two points given in 1/64-pixel world units by midpoint
     * displacement: each level moves the midpoint by a random multiple of spread, recurses on both
     * halves with spread halved, and sometimes adds forks. minSpread must be positive, because
     * halving ends at 0 and 0 is never below 0.
     */
    public static void drawLightning(com.ea.sdk.Painter g, int x1, int y1, int x2, int y2, int minSpread, int spread, boolean flip, int outColor, int inColor) {
        while (true) {
            // Base case: draws the segment in outColor plus two inColor copies offset one pixel
            // diagonally to either side, mapping world to screen by shifting right 6, subtracting
            // the view and adding 31 to y.
            if (spread < minSpread) {
                g.setColor(outColor);
                g.drawLine((x1 >> 6) - CameraController.viewX, 31 + (y1 >> 6) - CameraController.viewY,
                        (x2 >> 6) - CameraController.viewX, 31 + (y2 >> 6) - CameraController.viewY);
                g.setColor(inColor);
                // The offset copies follow the segment's direction: (+1,-1) and (-1,+1) when it
                // runs rightward or straight, (+1,+1) and (-1,-1) when it runs leftward.
                if (x2 >= x1) {
                    g.drawLine((x1 >> 6) - CameraController.viewX + 1, 31 + (y1 >> 6) - CameraController.viewY - 1,
                            (x2 >> 6) - CameraController.viewX + 1, 31 + (y2 >> 6) - CameraController.viewY - 1);
                    g.drawLine((x1 >> 6) - CameraController.viewX - 1, 31 + (y1 >> 6) - CameraController.viewY + 1,
                            (x2 >> 6) - CameraController.viewX - 1, 31 + (y2 >> 6) - CameraController.viewY + 1);
                } else {
                    g.drawLine((x1 >> 6) - CameraController.viewX + 1, 31 + (y1 >> 6) - CameraController.viewY + 1,
                            (x2 >> 6) - CameraController.viewX + 1, 31 + (y2 >> 6) - CameraController.viewY + 1);
                    g.drawLine((x1 >> 6) - CameraController.viewX - 1, 31 + (y1 >> 6) - CameraController.viewY - 1,
                            (x2 >> 6) - CameraController.viewX - 1, 31 + (y2 >> 6) - CameraController.viewY - 1);
                }
                return;
            }
            int mx = (x1 + x2) >> 1;
            int my = (y1 + y2) >> 1;
            // Horizontal offsets range from -6 to 5 times spread; with flip set, the vertical
            // offset is 0 to 6 times spread and only upward.
            int midX = mx + (randomRange(0, 12) - 6) * spread;
            int midY = randomRange(0, 12);
            if (flip) {
                midY = my - (Math.abs(midY - 6) * spread);
            } else {
                midY = my + ((midY - 6) * spread);
            }
            // The second half is drawn from the far endpoint toward the midpoint.
            drawLightning(g, x1, y1, midX, midY, minSpread, spread >> 1, flip, outColor, inColor);
            drawLightning(g, x2, y2, midX, midY, minSpread, spread >> 1, flip, outColor, inColor);
            // Values 4 to 11, 8 chances in 12, add a second branch from the far endpoint with
            // fresh random midpoints. Values 10 and 11, 2 in 12, add one more by looping with
            // spread halved instead of recursing.
            int forkChance = randomRange(0, 12);
            if (forkChance > 3) {
                drawLightning(g, x2, y2, midX, midY, minSpread, spread >> 1, flip, outColor, inColor);
            }
            if (forkChance > 9) {
                int tx = x2;
                int ty = y2;
                spread >>= 1;
                y2 = midY;
                x2 = midX;
                x1 = tx;
                y1 = ty;
            } else {
                return;
            }
        }
    }

    /**
     * Draws an int in white at the given anchor, using the shared numberText buffer.
     */
    public static void drawNumber(int value, int x, int y, int anchor) {
        Sprite.getGraphics().setColor(0xffffff);
        numberText.setLength(0);
        numberText.append(value);
        com.ea.sdk.Text.draw(numberText, x, y, anchor);
    }

    /**
     * Draws first, separator and second as one string; 3, "/" and 5 become 3/5.
     */
    public static void drawLabeledNumber(int first, int second, String separator, int x, int y, int anchor) {
        Sprite.getGraphics().setColor(0xffffff);
        numberText.setLength(0);
        numberText.append(first);
        numberText.append(separator);
        numberText.append(second);
        com.ea.sdk.Text.draw(numberText, x, y, anchor);
    }

    /**
     * Clears the bars and restores the default of 20 steps.
     */
    public static void resetFade() {
        fadeProgress = 0;
        fadeSteps = 20;
        fadeReverse = false;
    }

    /**
     * A reverse fade starts from 0 and grows; any other fade starts at steps and shrinks toward 0.
     */
    public static void startFade(boolean reverse, int steps) {
        fadeReverse = reverse;
        fadeSteps = steps;
        if (reverse) {
            fadeProgress = 0;
        } else {
            fadeProgress = fadeSteps;
        }
    }

    /**
     * Each call moves by one, plus one more while still in range. Growing from 0 with 20 steps
     * gives 2, 4, ..., 20, then 21, 22 and onward by one per call; shrinking from 20 gives 18,
     * ..., 2, 0, then -1, -2 and onward, which drawFade ignores.
     */
    public static void updateFade() {
        if (fadeReverse) {
            fadeProgress += 1;
            if (fadeProgress <= fadeSteps) {
                fadeProgress += 1;
                return;
            }
        } else {
            fadeProgress -= 1;
            if (fadeProgress > 0) {
                fadeProgress -= 1;
                return;
            }
        }
    }

    /**
     * Draws black bars from the top and bottom. With, say, a 320-pixel screen and 20 steps, each
     * step adds 8 pixels and progress 10 gives 80-pixel bars. The division happens first, so at
     * full progress the bars can stop a few pixels short of meeting, and fadeSteps must not be 0.
     */
    public static void drawFade(com.ea.sdk.Painter g) {
        if (fadeProgress <= 0) {
            return;
        }

        int inset = ((Config.SCREEN_HEIGHT / 2) / fadeSteps) * fadeProgress;

        // draw top bar
        g.setColor(0);
        g.fillRect(0, 0, Config.SCREEN_WIDTH, inset);

        // draw bottom bar
        g.fillRect(0, Config.SCREEN_HEIGHT - inset, Config.SCREEN_WIDTH, inset);
    }

    /**
     * Reads a row count, then each row as a length followed by that many shorts through
     * readShorts. A row with length 0 or less keeps its existing entry, which is null in a new
     * table, and a count of 0 or less returns existing untouched.
     */
    public static short[][] readShortTable(com.ea.sdk.Resource in, short[][] existing) throws IOException {
        short count = 0;

        if ((count = in.readShort()) > 0) {
            if (existing == null) {
                existing = new short[count][];
            }

            for (int i = 0; i < count; i++) {
                short rowLength = 0;

                if ((rowLength = in.readShort()) > 0) {
                    existing[i] = readShorts(in, rowLength, existing[i], 0);
                }
            }

            return existing;
        }
        return existing;
    }

    /**
     * Allocates the four slots of 11 ints and marks each free with dialog id 0.
     */
    private static void initDialogs() {
        dialogSlots = new int[4][];

        for (int i = 0; i < 4; i++) {
            dialogSlots[i] = new int[11];
            dialogSlots[i][0] = 0;
            dialogSlots[i][2] = 0;
        }
    }

    /**
     * Frees every slot without removing any probe entities.
     */
    static void resetDialogs() {
        for (int i = 0; i < 4; i++) {
            dialogSlots[i][0] = 0;
            dialogSlots[i][2] = 0;
        }
    }

    /**
     * Advances each active slot according to its kind once per call and frees it when its
     * condition is met. SkirmishScreen.locked is cleared first, so it stays set only while a kind
     * 5 slot is active.
     */
    static void updateDialogs() {
        SkirmishScreen.locked = false;

        for (int i = 0; i < 4; i++) {
            if (dialogSlots[i][0] == 1) {
                switch (dialogSlots[i][1]) {
                    // Kind 0 is timed: with a duration of 3 the counter goes 1, 2, 3, and the slot
                    // frees on the fourth update when the counter reaches 4.
                    case 0: {
                        dialogSlots[i][5] += 1;

                        if (dialogSlots[i][5] > dialogSlots[i][6]) {
                            dialogSlots[i][0] = 0;
                            dialogSlots[i][2] = 0;
                        }
                        break;
                    }

                    // Kind 1 waits for a player unit: the counter cycles 0 to 3 for blinking, the
                    // message is queued once, and any active team 0 unit in entity slots 0 to 23
                    // within Manhattan distance 32 frees the slot and removes its probe.
                    case 1: {
                        dialogSlots[i][5] += 1;
                        if (dialogSlots[i][5] >= 4) {
                            dialogSlots[i][5] = 0;
                        }
                        if (dialogSlots[i][9] >= 0) {
                            SkirmishScreen.enqueueMessage(dialogSlots[i][9], -1, 6, 32, 8, 0);
                            dialogSlots[i][9] = -1;
                        }

                        for (int o = 0; o < 24; o++) {
                            if (GameWorld.entityActive[o] == 1) {
                                TacticalUnit tu = (TacticalUnit) GameWorld.entities[o];
                                if (tu.team == 0) {
                                    int distX = dialogSlots[i][3] - tu.posX;
                                    int distY = dialogSlots[i][4] - tu.posY;
                                    if (Math.abs(distX) + Math.abs(distY) < 32) {
                                        dialogSlots[i][0] = 0;
                                        dialogSlots[i][2] = 0;
                                        if (dialogSlots[i][7] != -1) {
                                            GameWorld.removeEntity(GameWorld.findEntityByHandle(dialogSlots[i][7]));
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    }

                    // Kind 2 follows a linked actor. It closes on a cursor confirm (action 4 with
                    // key release and no double press), when the linked actor is gone, or when a
                    // linked unit's health is 0 or less or a linked building's is below 0. The
                    // probe is kept 20 pixels above the actor.
                    case 2: {
                        if (dialogSlots[i][9] >= 0) {
                            SkirmishScreen.enqueueMessage(dialogSlots[i][9], -1, 6, 32, 8, 0);
                            dialogSlots[i][9] = -1;
                        }

                        dialogSlots[i][5] += 1;
                        if (dialogSlots[i][5] >= 4) {
                            dialogSlots[i][5] = 0;
                        }

                        int close = 0;
                        if (CameraController.getCursorAction() == 4 && com.ea.sdk.SDKCanvas.isReleased(4112) && !CameraController.doublePressed) {
                            close = 1;
                        }

                        // With a linked handle of 0 or less these checks are skipped, leaving only
                        // the cursor confirm to close the slot.
                        if (dialogSlots[i][10] > 0) {
                            Actor linkedActor = GameWorld.findEntityByHandle(dialogSlots[i][10]);
                            if (linkedActor == null) {
                                close = 1;
                            } else {
                                Actor dialogActor = GameWorld.findEntityByHandle(dialogSlots[i][7]);
                                if (dialogActor != null) {
                                    dialogActor.posX = linkedActor.posX;
                                    dialogActor.posY = linkedActor.posY - 20;
                                }

                                switch (linkedActor.kind) {
                                    case 5: {
                                        TacticalUnit unit = (TacticalUnit) linkedActor;
                                        if (unit.health <= 0) {
                                            close = 1;
                                        }
                                        break;
                                    }
                                    case 6: {
                                        Building building = (Building) linkedActor;
                                        if (building.health < 0) {
                                            close = 1;
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }

                        if (close != 0) {
                            dialogSlots[i][0] = 0;
                            dialogSlots[i][2] = 0;
                            if (dialogSlots[i][7] != -1) {
                                GameWorld.removeEntity(GameWorld.findEntityByHandle(dialogSlots[i][7]));
                            }
                        }
                        break;
                    }

                    // Kind 3 waits for a new building. It shows the hint when the build list has
                    // this type selected, and frees once the player's count of that type exceeds
                    // the count taken at opening; a starting count of 2 frees at 3.
                    case 3: {
                        dialogSlots[i][5] += 1;
                        if (dialogSlots[i][5] >= 4) {
                            dialogSlots[i][5] = 0;
                        }

                        if (dialogSlots[i][9] >= 0) {
                            SkirmishScreen.enqueueMessage(dialogSlots[i][9], -1, 6, 32, 8, 0);
                            dialogSlots[i][9] = -1;
                        }

                        if ((dialogSlots[i][10] >= 0) && SkirmishScreen.curState == 2
                                && SkirmishScreen.subMode == 2 && SkirmishScreen.selectedBuilding == dialogSlots[i][6]) {
                            SkirmishScreen.enqueueMessage(dialogSlots[i][10], -1, 6, 32, 8, 0);
                            dialogSlots[i][10] = -1;
                        }

                        int count = 0;
                        // Entity slots 24 to 47 hold buildings.
                        for (int o = 24; o < 48; o++) {
                            if (GameWorld.entityActive[o] == 1) {
                                Building building = (Building) GameWorld.entities[o];
                                if (building.type == dialogSlots[i][6] && building.side == 0) {
                                    count++;
                                }
                            }
                        }

                        if (count > dialogSlots[i][7]) {
                            dialogSlots[i][0] = 0;
                            dialogSlots[i][2] = 0;
                        }
                        break;
                    }

                    // Kind 4 blinks the soft key, toggling SkirmishScreen.softKeyHighlight every
                    // second update, until GameWorld.activeTrigger equals the stored trigger; the
                    // slot then frees and leaves the highlight on.
                    case 4: {
                        dialogSlots[i][5] += 1;
                        if (dialogSlots[i][5] >= 2) {
                            dialogSlots[i][5] = 0;
                            SkirmishScreen.softKeyHighlight = !SkirmishScreen.softKeyHighlight;
                        }

                        if (dialogSlots[i][9] >= 0) {
                            SkirmishScreen.enqueueMessage(dialogSlots[i][9], -1, 6, 32, 8, 0);
                            dialogSlots[i][9] = -1;
                        }

                        if (GameWorld.activeTrigger == dialogSlots[i][8]) {
                            dialogSlots[i][0] = 0;
                            dialogSlots[i][2] = 0;
                            SkirmishScreen.softKeyHighlight = true;
                        }
                        break;
                    }

                    // Kind 5 locks SkirmishScreen while it waits for the player's count of a unit
                    // type to exceed its starting count; the hint appears when that unit is
                    // selected in sub-mode 1.
                    case 5: {
                        SkirmishScreen.locked = true;
                        dialogSlots[i][5] += 1;
                        if (dialogSlots[i][5] >= 4) {
                            dialogSlots[i][5] = 0;
                        }

                        if (dialogSlots[i][9] >= 0) {
                            SkirmishScreen.enqueueMessage(dialogSlots[i][9], -1, 6, 32, 8, 0);
                            dialogSlots[i][9] = -1;
                        }

                        if (dialogSlots[i][10] >= 0 && SkirmishScreen.curState == 2 && SkirmishScreen.subMode == 1
                                && SkirmishScreen.itemIds[1][SkirmishScreen.selectedSlot[1]] == dialogSlots[i][6]) {
                            SkirmishScreen.enqueueMessage(dialogSlots[i][10], -1, 6, 32, 8, 0);
                            dialogSlots[i][10] = -1;
                        }

                        int count = 0;
                        for (int o = 0; o < 24; o++) {
                            if (GameWorld.entityActive[o] == 1) {
                                TacticalUnit tu = (TacticalUnit) GameWorld.entities[o];
                                if (tu.unitType == dialogSlots[i][6] && tu.team == 0) {
                                    count++;
                                }
                            }
                        }

                        if (count > dialogSlots[i][7]) {
                            dialogSlots[i][0] = 0;
                            dialogSlots[i][2] = 0;
                            SkirmishScreen.locked = false;
                        }
                        break;
                    }

                    // Kind 7 frees as soon as the stored special is selected in sub-mode 3,
                    // queuing its hint at that moment.
                    case 7: {
                        dialogSlots[i][5] += 1;
                        if (dialogSlots[i][5] >= 4) {
                            dialogSlots[i][5] = 0;
                        }

                        if (dialogSlots[i][9] >= 0) {
                            SkirmishScreen.enqueueMessage(dialogSlots[i][9], -1, 6, 32, 8, 0);
                            dialogSlots[i][9] = -1;
                        }

                        if ((dialogSlots[i][10] >= 0) && (SkirmishScreen.curState == 2) && (SkirmishScreen.subMode == 3)
                                && SkirmishScreen.selectedSpecial == dialogSlots[i][6]) {
                            SkirmishScreen.enqueueMessage(dialogSlots[i][10], -1, 6, 32, 8, 0);
                            dialogSlots[i][10] = -1;
                            dialogSlots[i][0] = 0;
                            dialogSlots[i][2] = 0;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Draws the on-screen buttons of active kind 0, 1 and 2 slots, clipped to the play area that
     * starts at y 31, converting cursor world positions to screen positions by subtracting the
     * view.
     */
    static void drawDialogs(com.ea.sdk.Painter g) {
        int dx;
        int dy;
        g.setClip(0, 31, Config.viewWidth, Config.viewHeight);
        for (int i = 0; i < 4; i++) {
            if (dialogSlots[i][0] == 1) {
                switch (dialogSlots[i][1]) {
                    case 0: {
                        int px = 0 + CameraController.cursorX - CameraController.viewX;
                        int py = 31 + CameraController.cursorY - CameraController.viewY;
                        // drawDialogButton takes the vertical offset before the horizontal one, so
                        // these four calls place buttons 24 pixels above, below, left and right of
                        // the cursor.
                        drawDialogButton(g, px, py, -24, 0, 2, 513, -1);
                        drawDialogButton(g, px, py, 24, 0, 8, 32770, -1);
                        drawDialogButton(g, px, py, 0, -24, 4, 2052, -1);
                        drawDialogButton(g, px, py, 0, 24, 6, 8200, -1);
                        break;
                    }
                    case 1: {
                        dx = dialogSlots[i][3] - CameraController.cursorX;
                        dy = dialogSlots[i][4] - CameraController.cursorY;
                        // Kinds 1 and 2 show a button beside the cursor only when it is within
                        // Manhattan distance 16 of the target, and kind 2 also needs cursor action
                        // 4. Passing the slot index makes the button blink with the slot's
                        // counter.
                        if (Math.abs(dx) + Math.abs(dy) < 16) {
                            int px = 0 + CameraController.cursorX - CameraController.viewX;
                            int py = 31 + CameraController.cursorY - CameraController.viewY;
                            drawDialogButton(g, px, py, 24, 0, 5, 4112, i);
                        }
                        break;
                    }
                    case 2: {
                        dx = dialogSlots[i][3] - CameraController.cursorX;
                        dy = dialogSlots[i][4] - CameraController.cursorY;
                        if (CameraController.getCursorAction() == 4 && Math.abs(dx) + Math.abs(dy) < 16) {
                            int px = 0 + CameraController.cursorX - CameraController.viewX;
                            int py = 31 + CameraController.cursorY - CameraController.viewY;
                            drawDialogButton(g, px, py, 24, 0, 5, 4112, i);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Frees every slot whose id matches, and for kinds 1 and 2 also removes the probe entity
     * unless its handle is -1.
     */
    static void closeDialog(int dialogId) {
        for (int i = 0; i < 4; i++) {
            if (dialogSlots[i][2] == dialogId) {
                dialogSlots[i][0] = 0;
                dialogSlots[i][2] = 0;
                switch (dialogSlots[i][1]) {
                    case 1:
                    case 2:
                        if (dialogSlots[i][7] != -1) {
                            GameWorld.removeEntity(GameWorld.findEntityByHandle(dialogSlots[i][7]));
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns the first slot whose flag is 0, or -1 when all four are busy; the open methods then
     * do nothing.
     */
    private static int findFreeDialog() {
        for (int i = 0; i < 4; i++) {
            if (dialogSlots[i][0] == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Opens a timed kind 0 dialog that frees after duration+1 updates.
     */
    static void openDialog(int dialogId, int duration) {
        int slot = findFreeDialog();
        if (slot >= 0) {
            dialogSlots[slot][0] = 1;
            dialogSlots[slot][2] = dialogId;
            dialogSlots[slot][1] = 0;
            dialogSlots[slot][5] = 0;
            dialogSlots[slot][6] = duration;
        }
    }

    /**
     * Opens kind 1 at a world position and spawns a probe entity there. The stored handle is -1
     * when no entity could be allocated, and later removal skips -1.
     */
    static void openDialogAt(int dialogId, int x, int y, int messageId) {
        int slot = findFreeDialog();
        if (slot >= 0) {
            dialogSlots[slot][0] = 1;
            dialogSlots[slot][2] = dialogId;
            dialogSlots[slot][1] = 1;
            dialogSlots[slot][5] = 0;
            dialogSlots[slot][3] = x;
            dialogSlots[slot][4] = y;
            dialogSlots[slot][9] = messageId;
            Actor probe = GameWorld.allocEntity(0);
            if (probe != null) {
                probe.setState(x, y, 6, 11, 0, 2);
                dialogSlots[slot][7] = probe.getHandle();
            } else {
                dialogSlots[slot][7] = -1;
            }
        }
    }

    /**
     * Opens kind 2. With a positive instance id, the target's position and handle replace the
     * given ones, and a missing target frees the slot at once. The probe starts 20 pixels above
     * the given point, not the target's.
     */
    static void openDialogLinked(int dialogId, int x, int y, int messageId, int targetInstanceId) {
        int slot = findFreeDialog();
        if (slot >= 0) {
            dialogSlots[slot][0] = 1;
            dialogSlots[slot][2] = dialogId;
            dialogSlots[slot][1] = 2;
            dialogSlots[slot][10] = targetInstanceId;
            dialogSlots[slot][3] = x;
            dialogSlots[slot][4] = y;
            if (targetInstanceId > 0) {
                Actor target = GameWorld.findEntity(-1, targetInstanceId);
                if (target == null) {
                    dialogSlots[slot][0] = 0;
                    dialogSlots[slot][2] = 0;
                    return;
                }
                dialogSlots[slot][3] = target.posX;
                dialogSlots[slot][4] = target.posY;
                dialogSlots[slot][10] = target.getHandle();
            }
            dialogSlots[slot][9] = messageId;
            dialogSlots[slot][5] = 0;
            Actor probe = GameWorld.allocEntity(2);
            if (probe != null) {
                probe.setState(x, y - 20, 1, 2, 0, 4);
                dialogSlots[slot][7] = probe.getHandle();
            } else {
                dialogSlots[slot][7] = -1;
            }
        }
    }

    /**
     * Opens kind 4, which waits for the given trigger id.
     */
    static void openDialogTrigger(int dialogId, int triggerId, int messageId) {
        int slot = findFreeDialog();
        if (slot >= 0) {
            dialogSlots[slot][0] = 1;
            dialogSlots[slot][2] = dialogId;
            dialogSlots[slot][1] = 4;
            dialogSlots[slot][8] = triggerId;
            dialogSlots[slot][9] = messageId;
        }
    }

    /**
     * Opens kind 3 and records how many buildings of the type the player already has, so only a
     * new one frees it. It also switches the screen to tab 0 and leaves sub-mode 2 if that is
     * open.
     */
    static void openDialogBuilding(int dialogId, int buildingType, int messageId, int hintId) {
        int i;
        int slot = findFreeDialog();
        if (slot >= 0) {
            dialogSlots[slot][0] = 1;
            dialogSlots[slot][2] = dialogId;
            dialogSlots[slot][1] = 3;
            dialogSlots[slot][5] = 0;
            dialogSlots[slot][6] = buildingType;
            dialogSlots[slot][9] = messageId;
            dialogSlots[slot][10] = hintId;
            int count = 0;
            for (i = 24; i < 48; i++) {
                if (GameWorld.entityActive[i] == 1) {
                    Building b = (Building) GameWorld.entities[i];
                    if (b.type == buildingType && b.side == 0) {
                        count++;
                    }
                }
            }
            dialogSlots[slot][7] = count;
            SkirmishScreen.currentTab = 0;
            if (SkirmishScreen.curState == 2 && SkirmishScreen.subMode == 2) {
                SkirmishScreen.setSubMode(0);
            }
        }
    }

    /**
     * Opens kind 5 and records the player's current count of the unit type, so only a new unit
     * frees it. It switches the screen to tab 1, leaves sub-mode 1 if open, and keeps rmax in
     * entry 8.
     */
    static void openDialogUnit(int dialogId, int unitType, int rmax, int messageId, int hintId) {
        int i;
        int slot = findFreeDialog();
        if (slot >= 0) {
            dialogSlots[slot][0] = 1;
            dialogSlots[slot][2] = dialogId;
            dialogSlots[slot][1] = 5;
            dialogSlots[slot][5] = 0;
            dialogSlots[slot][6] = unitType;
            dialogSlots[slot][8] = rmax;
            dialogSlots[slot][9] = messageId;
            dialogSlots[slot][10] = hintId;
            int count = 0;
            for (i = 0; i < 24; i++) {
                if (GameWorld.entityActive[i] == 1) {
                    TacticalUnit u = (TacticalUnit) GameWorld.entities[i];
                    if (u.unitType == unitType && u.team == 0) {
                        count++;
                    }
                }
            }
            dialogSlots[slot][7] = count;
            SkirmishScreen.currentTab = 1;
            if (SkirmishScreen.curState == 2 && SkirmishScreen.subMode == 1) {
                SkirmishScreen.setSubMode(0);
            }
        }
    }

    /**
     * Opens kind 7 for a special on tab 2, leaving sub-mode 3 if it is open; probeKindId is kept
     * in entry 8.
     */
    static void openDialogSpecial(int dialogId, int specialId, int messageId, int hintId, int probeKindId) {
        int slot = findFreeDialog();
        if (slot < 0) {
            return;
        }
        dialogSlots[slot][0] = 1;
        dialogSlots[slot][2] = dialogId;
        dialogSlots[slot][1] = 7;
        dialogSlots[slot][5] = 0;
        dialogSlots[slot][6] = specialId;
        dialogSlots[slot][9] = messageId;
        dialogSlots[slot][10] = hintId;
        dialogSlots[slot][8] = probeKindId;
        SkirmishScreen.currentTab = 2;
        if (SkirmishScreen.curState == 2 && SkirmishScreen.subMode == 3) {
            SkirmishScreen.setSubMode(0);
        }
    }

    /**
     * Draws a 15-pixel square button centred on the reference point plus offsets, with its number
     * above the centre. The fill colour shows whether the key is held or, for a dialog's button,
     * its blink phase, which counts when the counter is above 2.
     */
    private static void drawDialogButton(com.ea.sdk.Painter g, int refX, int refY, int offY, int offX, int btnId, int keyCode, int dialogSlot) {
        int bx;
        int by;
        if (com.ea.sdk.SDKCanvas.isHeld(keyCode)) {
            g.setColor(-3997696);
        } else {
            g.setColor(-533725184);
        }
        if (dialogSlot != -1) {
            if (dialogSlots[dialogSlot][5] > 2) {
                g.setColor(-3997696);
            } else {
                g.setColor(-533725184);
            }
        }
        bx = refX + offX;
        by = refY + offY;
        g.fillRect(bx - 7, by - 7, 15, 15);
        g.setColor(-3997696);
        g.drawRect(bx - 7, by - 7, 15, 15);
        drawNumber(btnId, bx + 1, (by - 6) - 3, 17);
    }

    /**
     * Creates a Sprite, seeded with initialSpriteFlags, for each slot that has images.
     */
    private static void createSprites() {
        for (int i = 0; i < 24; i++) {
            if (spriteImageCounts[i] != 0) {
                sprites[i] = new Sprite(initialSpriteFlags[i]);
            }
        }
    }

    /**
     * Leaves bits 0x8f set on every existing sprite, so loadSprites treats each as needed and
     * requests each of its first four image files.
     */
    private static void setSpriteFlags() {
        for (int i = 0; i < 24; i++) {
            Sprite sprite = sprites[i];
            if (sprite != null) {
                sprite.flags &= ~0x8f;
            }
        }
        for (int i = 0; i < 24; i++) {
            Sprite sprite = sprites[i];
            if (sprite != null) {
                sprite.flags |= 0x8f;
            }
        }
    }

    // loads one batch of sprite slots per loading step
    private static void loadSprites() {
        int first;
        int fileId;
        int last;
        // Each step names a first slot, its first file id and a last slot. Files are laid out per
        // slot as one data file followed by its images, so batches line up: slots 0 to 3 (2, 1, 4,
        // 2 images) use files 35 to 47 and step 2 starts at 48; slots 4 to 8 end at 57 and step 3
        // starts at 58.
        switch (stepIndex) {
            case 1:
                first = 0;
                fileId = 35;
                last = 3;
                break;
            case 2:
                first = 4;
                fileId = 48;
                last = 8;
                break;
            case 3:
                first = 19;
                fileId = 58;
                last = 20;
                break;
            case 4:
                // Step 4 releases cached resource data and collects garbage after the sprite
                // loads.
                com.ea.sdk.Resource.release();
                System.gc();
                return;
            default:
                return;
        }
        try {
            while (first <= last) {
                Sprite sprite = sprites[first];
                if (sprite == null) {
                    first++;
                    continue;
                }
                // A sprite loads only if flag 0x80 is set and flag 0x100 is clear.
                boolean needed = (sprite.flags & 0x80) != 0 && (sprite.flags & 0x100) == 0;
                byte imageCount = spriteImageCounts[first];
                if (imageCount == 0) {
                    first++;
                    continue;
                }
                // Skipped sprites still advance fileId past their data and image files to keep
                // later ids aligned.
                if (!needed) {
                    fileId++;
                    fileId += imageCount;
                    first++;
                    continue;
                }
                com.ea.sdk.Resource in = new com.ea.sdk.Resource(fileId++);
                sprite.load(in);
                in.close();
                System.gc();
                int paletteCount = 0;
                // Counts which of the first four image files the flags select, capped at the
                // number of images the slot has.
                for (int p = 0; p < 4 && p < imageCount; p++) {
                    if ((sprite.flags & 1 << p) != 0) {
                        paletteCount++;
                    }
                }
                int[] ids = new int[paletteCount];
                int n = 0;
                // Bit 0 puts -1 in the first entry; bits 1 to 3 add fileId + p, where fileId now
                // points just past the data file. For slot 2 with all four bits set, the ids are
                // -1, base+1, base+2 and base+3.
                if ((sprite.flags & 1) != 0) {
                    n++;
                    ids[0] = -1;
                }
                for (int p = 1; p < 4 && p < imageCount; p++) {
                    if ((sprite.flags & 1 << p) != 0) {
                        ids[n++] = fileId + p;
                    }
                }
                // fileId then skips this slot's images so the next slot reads its own data file.
                sprite.images = com.ea.sdk.Resource.loadPictures(fileId, ids);
                fileId += imageCount;
                first++;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Loads picture 62 for state 1 and for the level unload; an exception leaves splashImage as it
     * was.
     */
    private static void loadSplash() {
        try {
            splashImage = com.ea.sdk.Resource.loadPicture(62);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Handles polled keys for the top menu: text pages 3, 4, 12 and 13 scroll, menus 15 to 18 have
     * their own key rules, and other menus move the cursor over visible items and run commands.
     */
    private static void updateMenu() {
        boolean paused = gameState == 6;
        int menu = menuStack[menuDepth];
        if (menu != 4 && menu != 3 && menu != 12 && menu != 13) {
            if (menu == 16) {
                return;
            }
            // On the loss screen, key set 524352 unloads to the menu and key set 4144 reloads the
            // same level.
            if (menu == 18) {
                if (com.ea.sdk.SDKCanvas.isPressed(524352)) {
                    setState(9);
                    return;
                }
                if (com.ea.sdk.SDKCanvas.isPressed(4144)) {
                    setState(8);
                }
                return;
            }
            // The language menu uses the same key handling as state 10 in tick.
            if (menu == 15) {
                if (com.ea.sdk.SDKCanvas.isPressed(4144)) {
                    com.ea.sdk.Text.setLanguage(languageCursor);
                    savedLanguage = languageCursor;
                    saveData();
                    if (gameState == 10) {
                        setState(2);
                        return;
                    }
                    popMenu();
                    return;
                }
                if (com.ea.sdk.SDKCanvas.isPressed(64)) {
                    if (gameState != 10) {
                        popMenu();
                        return;
                    }
                } else if (com.ea.sdk.SDKCanvas.isPressed(513)) {
                    if (--languageCursor < 0) {
                        languageCursor = languageCount - 1;
                        return;
                    }
                } else if (com.ea.sdk.SDKCanvas.isPressed(32770)) {
                    languageCursor = (languageCursor + 1) % languageCount;
                }
                return;
            }
            // On the win screen, confirming rebuilds the stack with menu 0, adds text page 12
            // after level 3 or page 13 after level 7, loads lastLevel when it differs from the
            // current level, and otherwise unloads to the menu.
            if (menu == 17) {
                if (com.ea.sdk.SDKCanvas.isPressed(524352)) {
                    setState(9);
                    return;
                }
                if (com.ea.sdk.SDKCanvas.isPressed(4144)) {
                    SkirmishScreen.colors = GameWorld.paletteTable[0];
                    menuDepth = -1;
                    pushMenu(0);
                    if (GameWorld.currentLevel == 3) {
                        com.ea.sdk.SDKCanvas.flushKeys(3);
                        pushMenu(12);
                        return;
                    }
                    if (GameWorld.currentLevel == 7) {
                        com.ea.sdk.SDKCanvas.flushKeys(3);
                        pushMenu(13);
                        return;
                    }
                    if (lastLevel >= 0 && lastLevel != GameWorld.currentLevel) {
                        GameWorld.currentLevel = lastLevel;
                        saveData();
                        SkirmishScreen.prepareLevel();
                        setState(8);
                        return;
                    }
                    setState(9);
                    menuDepth = -1;
                    pushMenu(0);
                }
                return;
            }
            short[] items = menuItems[menu];
            if (items != null) {
                // A release of 4112 runs the item under the cursor; otherwise an up or down press
                // moves it, since 33283 combines 513 and 32770.
                if (!com.ea.sdk.SDKCanvas.isReleased(4112)) {
                    if (com.ea.sdk.SDKCanvas.isPressed(33283)) {
                        int count = items.length;
                        // In menu 2 the last item cannot be reached by moving the cursor.
                        if (menu == 2) {
                            count--;
                        }
                        int step = com.ea.sdk.SDKCanvas.isPressed(513) ? -1 : 1;
                        int start = menuCursor[menuDepth];
                        short item;
                        // skip entries that are hidden in the current context
                        do {
                            menuCursor[menuDepth] = (step + menuCursor[menuDepth] + count) % count;
                        } while ((item = items[menuCursor[menuDepth]]) != -1 && menuCursor[menuDepth] != start
                                && (item == 148 && portal.isAvailable() || item == 147 && paused || item == 154 && paused
                                        || item == 173 && paused || item == 174 && paused || item == 149 && lastLevel < 0
                                        || menu == 1 && item == 170 && bestLevelB < 4
                                        || menu == 5 && menuCursor[menuDepth] > bestLevelA
                                        || menu == 6 && menuCursor[menuDepth] > bestLevelB - 4));
                        com.ea.sdk.SDKCanvas.flushKeys(0);
                    }
                } else {
                    handleMenuAction(items[menuCursor[menuDepth]]);
                    com.ea.sdk.SDKCanvas.flushKeys(0);
                }
            }
            // Soft keys: 96 combines bits 64 and 32. With 64 pressed the menu's second soft-key
            // command is used, otherwise the first, and command 6 means run the item under the
            // cursor.
            if (com.ea.sdk.SDKCanvas.isPressed(96)) {
                short softKey = menuSoftKeys[(menuStack[menuDepth] << 1) + (com.ea.sdk.SDKCanvas.isPressed(64) ? 1 : 0)];
                com.ea.sdk.SDKCanvas.flushKeys(0);
                if (softKey == 6) {
                    if (menuCursor[menuDepth] < items.length) {
                        handleMenuAction(items[menuCursor[menuDepth]]);
                    }
                } else {
                    handleMenuAction(softKey);
                }
            }
            com.ea.sdk.SDKCanvas.flushKeys(0);
            return;
        }
        // Text pages scroll one line per tick while a key is held, staying between 0 and
        // totalLines - visibleLines; 20 lines with 13 visible allow offsets 0 to 7.
        int screen = menuStack[menuDepth];
        Sprite.getGraphics().setColor(0xffffff);
        com.ea.sdk.Text.setFont(fonts[0]);
        if (com.ea.sdk.SDKCanvas.isHeld(513)) {
            if (--scrollOffset < 0) {
                scrollOffset = 0;
                return;
            }
        } else if (com.ea.sdk.SDKCanvas.isHeld(32770)) {
            if (++scrollOffset + visibleLines > totalLines) {
                scrollOffset--;
                return;
            }
        } else if (com.ea.sdk.SDKCanvas.isHeld(64)) {
            // Back pops the page; leaving page 13 also returns to the main menu state.
            popMenu();
            if (screen == 13) {
                setState(4);
                return;
            }
        } else if (com.ea.sdk.SDKCanvas.isHeld(32)) {
            com.ea.sdk.SDKCanvas.flushKeys(0);
            // On page 12, the confirm key loads lastLevel when it differs from the level just
            // played.
            if (screen == 12 && lastLevel >= 0 && lastLevel != GameWorld.currentLevel) {
                GameWorld.currentLevel = lastLevel;
                saveData();
                SkirmishScreen.prepareLevel();
                setState(8);
            }
        }
    }

    /**
     * Clears the screen and draws the fixed title; only in the pause state does it render the
     * world behind a panel sized to the menu.
     */
    private static void drawMenuBackground(com.ea.sdk.Painter g, int menu) {
        g.setClip(0, 0, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);
        g.setColor(0);
        g.fillRect(0, 0, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);
        char[] title = "Acme\u7ecf\u5178-\u6b63\u7248\u7ea2\u8b66".toCharArray();
        com.ea.sdk.TextBuffer titleText = new com.ea.sdk.TextBuffer(title, 0, title.length);
        g.setColor(65280);
        com.ea.sdk.Text.draw(titleText, Config.SCREEN_WIDTH >> 1, 30, 17);
        if (gameState != 4 && gameState == 6) {
            GameWorld.render(g);
            // The panel gets two rows for a title and one per item, each lineHeight + 4 high, plus
            // one line when the title is wider than the screen; a title and 3 items with 16-pixel
            // lines give 5 * 20 = 100.
            int rows = 0;
            if (labelIds[menu] != -1) {
                rows += 2;
            }
            if (menuItems[menu] != null) {
                rows += menuItems[menu].length;
            }
            int height = rows * (com.ea.sdk.Text.lineHeight() + 4);
            short label = labelIds[menu];
            if (label != -1 && com.ea.sdk.Text.width(com.ea.sdk.Text.get(label, textBuffer)) > Config.SCREEN_WIDTH) {
                height += com.ea.sdk.Text.lineHeight();
            }
            g.setColor(SkirmishScreen.colors[9]);
            g.fillRect(-1, Config.CENTER_Y - 4, Config.SCREEN_WIDTH + 1, height);
            g.setColor(SkirmishScreen.colors[10]);
            g.drawRect(-1, Config.CENTER_Y - 4, Config.SCREEN_WIDTH + 1, height);
        }
    }

    /**
     * Draws the top menu: special screens first, then the title and visible items for list menus,
     * then the soft keys; text pages fall through to the scrolling view at the end.
     */
    private static void drawMenuList(com.ea.sdk.Painter g) {
        boolean paused = gameState == 6;
        int menu = menuStack[menuDepth];
        if (menu != 4 && menu != 3 && menu != 12 && menu != 13) {
            if (menu == 16) {
                drawMoreGames(g);
                return;
            }
            if (menu == 15) {
                drawMenuBackground(g, menu);
                g.setColor(0xffffff);
                com.ea.sdk.Text.setFont(fonts[0]);
                int lineHeight = com.ea.sdk.Text.lineHeight();
                int lineY = (Config.SCREEN_HEIGHT >> 1) - (lineHeight * languageCount >> 1);
                for (int i = 0; i < languageCount; i++) {
                    com.ea.sdk.Text.languageField(i, 0, textBuffer);
                    if (i == languageCursor) {
                        g.setColor(0xff0000);
                        com.ea.sdk.Text.setFont(fonts[1]);
                        com.ea.sdk.Text.draw(textBuffer, Config.SCREEN_WIDTH >> 1, lineY, 17);
                        g.setColor(0xffffff);
                        com.ea.sdk.Text.setFont(fonts[0]);
                    } else {
                        com.ea.sdk.Text.draw(textBuffer, Config.SCREEN_WIDTH >> 1, lineY, 17);
                    }
                    lineY += lineHeight;
                }
                boolean showBack = gameState != 10;
                if (gameState != 10) {
                    SkirmishScreen.drawSoftKey(g, com.ea.sdk.Text.get(6, textBuffer), true, showBack, false);
                    SkirmishScreen.drawSoftKey(g, com.ea.sdk.Text.get(4, textBuffer), false, showBack, false);
                    return;
                }
                SkirmishScreen.drawSoftKey(g, com.ea.sdk.Text.languageField(languageCursor, 1, textBuffer), true, showBack, false);
                return;
            }
            if (menu == 17) {
                drawConfirm(g, 159, 149);
                return;
            }
            if (menu == 18) {
                drawConfirm(g, 160, 153);
                return;
            }
            if (menu == 10 && moreGamesOpen) {
                drawMoreGames(g);
                return;
            }
            drawMenuBackground(g, menu);
            int centerX = Config.SCREEN_WIDTH >> 1;
            int y = Config.CENTER_Y;
            short title = labelIds[menu];
            if (title != -1) {
                g.setColor(0xffffff);
                com.ea.sdk.Text.setFont(fonts[0]);
                // A title wider than the screen is wrapped to SCREEN_WIDTH - 10 and its lines
                // drawn from the same y; a one-line title moves the item list down by 20.
                if (com.ea.sdk.Text.width(currentText = com.ea.sdk.Text.get(title, textBuffer)) > Config.SCREEN_WIDTH) {
                    com.ea.sdk.Text.wrap(currentText, currentLineOffsets, Config.SCREEN_WIDTH - 10, (short) 124);
                    com.ea.sdk.Text.drawLines(currentText, currentLineOffsets, 1, currentLineOffsets[0], centerX, y, 17);
                } else {
                    com.ea.sdk.Text.draw(com.ea.sdk.Text.get(title, textBuffer), centerX, y, 17);
                    y += 20;
                }
            }
            short[] items = menuItems[menu];
            if (items != null) {
                int cursor = menuCursor[menuDepth];
                for (int i = 0; i < items.length; i++) {
                    short item = items[i];
                    // Same visibility rules as the cursor loop in updateMenu; the two lists of
                    // conditions must be changed together.
                    if (item != -1 && (item != 148 || !portal.isAvailable()) && (!paused || item != 147 && item != 154)
                            && (!paused || item != 173) && (!paused || item != 174) && (item != 149 || lastLevel >= 0)
                            && (menu != 1 || item != 170 || bestLevelB >= 4) && (menu != 5 || i <= bestLevelA)
                            && (menu != 6 || i <= bestLevelB - 4) && (!paused || item != 154)) {
                        textBuffer = com.ea.sdk.Text.get(item, textBuffer);
                        if (i != cursor) {
                            // The cursor item is drawn in red with the highlight font; one item
                            // whose text equals a fixed string gets its own colour instead of
                            // white.
                            if (textBuffer.toString().equals("\u66f4\u591a\u6e38\u620f")) {
                                g.setColor(11667468);
                            } else {
                                g.setColor(0xffffff);
                            }
                        } else {
                            g.setColor(0xff0000);
                        }
                        com.ea.sdk.Text.setFont(fonts[i == cursor ? 1 : 0]);
                        com.ea.sdk.Text.draw(textBuffer, centerX, y, 17);
                        // Items are 24 pixels apart, and hidden items leave no gap.
                        y += 24;
                    }
                }
            }
            short leftKey = menuSoftKeys[menu << 1];
            if (leftKey > 0) {
                SkirmishScreen.drawSoftKey(g, com.ea.sdk.Text.get(leftKey, textBuffer), true, true, false);
            }
            short rightKey = menuSoftKeys[(menu << 1) + 1];
            if (rightKey > 0) {
                SkirmishScreen.drawSoftKey(g, com.ea.sdk.Text.get(rightKey, textBuffer), false, true, false);
            }
            return;
        }
        // scrolling text page
        g.setColor(0);
        g.fillRect(0, 0, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);
        int screen = menuStack[menuDepth];
        g.setColor(0xffffff);
        com.ea.sdk.Text.setFont(fonts[0]);
        int lineHeight = com.ea.sdk.Text.lineHeight();
        // Draws up to visibleLines lines starting after scrollOffset, then paints 30-pixel bars
        // over the top and bottom so overflow is hidden under the title and soft keys.
        int shown = Math.min(visibleLines, totalLines - scrollOffset);
        com.ea.sdk.Text.drawLines(menuText, lineOffsets, 1 + scrollOffset, shown, 3, 30, 20);
        g.setColor(0);
        g.fillRect(0, 0, Config.SCREEN_WIDTH, 30);
        short title = labelIds[screen];
        if (title != -1) {
            g.setColor(0xff0000);
            com.ea.sdk.Text.setFont(fonts[1]);
            com.ea.sdk.Text.draw(com.ea.sdk.Text.get(title, textBuffer), Config.SCREEN_WIDTH >> 1, 2, 17);
        }
        g.setColor(0);
        g.fillRect(0, Config.SCREEN_HEIGHT - 30, Config.SCREEN_WIDTH, 30);
        short leftKey = menuSoftKeys[screen << 1];
        if (leftKey > 0 && screen != 13) {
            SkirmishScreen.drawSoftKey(g, com.ea.sdk.Text.get(leftKey, textBuffer), true, true, false);
        }
        short rightKey = menuSoftKeys[(screen << 1) + 1];
        if (rightKey > 0) {
            SkirmishScreen.drawSoftKey(g, com.ea.sdk.Text.get(rightKey, textBuffer), false, true, false);
        }
        g.drawLine(0, Config.SCREEN_HEIGHT - 30, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT - 30);
        g.drawLine(0, 30, Config.SCREEN_WIDTH, 30);
        // Scroll arrows come from sprite 4: frames 5 and 6 when its flag 0x100 is set, frames 7
        // and 8 otherwise.
        Sprite arrows = sprites[4];
        if (gameState == 4 || menuStack[menuDepth] == 13) {
            arrows.setImageIndex(0);
        }
        if ((arrows.flags & 0x100) != 0) {
            if (scrollOffset > 0) {
                arrows.drawFrame(5, Config.SCREEN_WIDTH - 10, 35, 0);
            }
            if (scrollOffset + visibleLines < totalLines) {
                arrows.drawFrame(6, Config.SCREEN_WIDTH - 10, Config.SCREEN_HEIGHT - 30 - 5, 0);
                return;
            }
        } else {
            if (scrollOffset > 0) {
                arrows.drawFrame(7, Config.SCREEN_WIDTH - 7, 44, 4);
            }
            if (scrollOffset + totalLines * lineHeight > Config.SCREEN_HEIGHT - 30 - 15) {
                arrows.drawFrame(8, Config.SCREEN_WIDTH - 7, Config.SCREEN_HEIGHT - 30 - 13, 4);
            }
        }
    }

    /**
     * Draws the more-games picture with either the three confirmation lines or the intro text
     * split at character 10 over two rows, plus labels in the bottom corners; the right one reads
     * exit after confirming and back before.
     */
    private static void drawMoreGames(com.ea.sdk.Painter g) {
        g.setColor(0xff0000);
        if (moreGamesImage == null) {
            moreGamesImage = com.ea.sdk.Resource.loadPicture(8);
        }
        g.drawImage(moreGamesImage, designWidth >> 1, designHeight >> 1, 3);
        if (moreGamesOpen) {
            com.ea.sdk.Text.draw(moreGamesText1, designWidth >> 1, (designHeight >> 1) - 20, 17);
            com.ea.sdk.Text.draw(moreGamesText2, designWidth >> 1, designHeight >> 1, 17);
            com.ea.sdk.Text.draw(moreGamesText3, designWidth >> 1, (designHeight >> 1) + 20, 17);
        } else {
            com.ea.sdk.Text.draw(introText, 0, 10, designWidth >> 1, 40, 17);
            com.ea.sdk.Text.draw(introText, 10, introText.length() - 10, designWidth >> 1, 60, 17);
        }
        com.ea.sdk.Text.draw(visitText, 2, designHeight - 2, 36);
        com.ea.sdk.TextBuffer rightLabel;
        if (moreGamesOpen) {
            rightLabel = exitText;
        } else {
            rightLabel = backText;
        }
        com.ea.sdk.Text.draw(rightLabel, designWidth - 2, designHeight - 2, 40);
        System.out.println("MOREGAMES_MENU<<<");
    }

    /**
     * Full-screen message with text 3 on one soft key and the given text on the other.
     */
    private static void drawConfirm(com.ea.sdk.Painter g, int messageId, int leftKeyId) {
        g.setColor(0);
        g.fillRect(0, 0, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);
        g.setColor(0xffffff);
        com.ea.sdk.Text.setFont(fonts[0]);
        com.ea.sdk.Text.draw(textBuffer = com.ea.sdk.Text.get(messageId, textBuffer), Config.SCREEN_WIDTH >> 1,
                Config.SCREEN_HEIGHT >> 1, 17);
        SkirmishScreen.drawSoftKey(g, com.ea.sdk.Text.get(3, textBuffer), false, true, false);
        SkirmishScreen.drawSoftKey(g, com.ea.sdk.Text.get(leftKeyId, textBuffer), true, true, false);
    }

    /**
     * Runs a menu or soft-key command, ignoring negative ones. The menu and cursor are read before
     * the command runs, because pushMenu and setState can change the stack.
     */
    private static void handleMenuAction(int command) {
        if (command < 0) {
            return;
        }
        int menu = menuStack[menuDepth];
        int cursor = menuCursor[menuDepth];
        switch (command) {
            // Command 3 opens menu 10 unless the more-games menu was dismissed; in that case it
            // only resets the two flags.
            case 3:
                if (!moreGamesAllowed) {
                    moreGamesMenuOpen = false;
                    moreGamesAllowed = true;
                    break;
                }
                pushMenu(10);
                break;
            case 4:
                System.out.println("A_back");
                if (menu == 7) {
                    setState(5);
                    break;
                }
                popMenu();
                break;
            // Command 11 is a yes answer whose effect depends on the asking menu: 8 clears
            // progress, 10 saves and opens the more-games screen, 9 unloads to the menu, and 11
            // reloads the level.
            case 11:
                System.out.println("A_yes");
                if (menu == 8) {
                    bestLevelA = 0;
                    bestLevelB = -1;
                    lastLevel = -1;
                    saveData();
                    popMenu();
                    break;
                }
                if (menu == 10) {
                    saveData();
                    moreGamesOpen = true;
                    break;
                }
                if (menu == 9) {
                    setState(9);
                    break;
                }
                if (menu == 11) {
                    setState(8);
                }
                break;
            case 12:
                System.out.println("A_no");
                popMenu();
                break;
            case 146:
                pushMenu(1);
                break;
            case 147:
                pushMenu(15);
                break;
            case 148:
                moreGamesMenuOpen = true;
                moreGamesAllowed = false;
                pushMenu(16);
                break;
            case 149:
                // Continue only acts on a recorded level from 0 to 7.
                if (lastLevel >= 0 && lastLevel < 8) {
                    GameWorld.currentLevel = lastLevel;
                    SkirmishScreen.prepareLevel();
                    setState(8);
                    saveData();
                }
                break;
            case 150:
                pushMenu(2);
                // Shows the current settings by swapping each option's text id: slot 0 holds 171
                // or 172 for vibration, slot 1 holds 173 or 174 for music.
                menuItems[2][1] = (short) (musicEnabled ? 173 : 174);
                menuItems[2][0] = (short) (vibrationOn ? 171 : 172);
                break;
            case 151:
                pushMenu(3);
                setScrollText(menuText = com.ea.sdk.Text.get(menuItems[3][0], menuText));
                break;
            case 152: {
                pushMenu(4);
                String version;
                try {
                    version = SDKMIDlet.getProperty("MIDlet-Version").trim();
                } catch (Exception e) {
                    version = "";
                }
                // The about page is the stored text followed by the MIDlet version, or by nothing
                // when reading the property throws.
                setScrollText(menuText = (menuText = com.ea.sdk.Text.get(menuItems[4][0], menuText)).concat(version));
                break;
            }
            case 154:
                pushMenu(8);
                break;
            case 156:
                setState(5);
                break;
            case 157:
                pushMenu(11);
                break;
            case 158:
                pushMenu(9);
                break;
            case 169:
                if (menu == 1) {
                    pushMenu(5);
                }
                break;
            case 170:
                if (menu == 1) {
                    pushMenu(6);
                }
                break;
            // Both ids of a pair toggle the same setting; the new id relabels the item, and the
            // change is saved at once.
            case 171:
            case 172:
                vibrationOn = !vibrationOn;
                menuItems[2][0] = (short) (vibrationOn ? 171 : 172);
                vibrate(500);
                saveData();
                break;
            case 173:
            case 174:
                musicEnabled = !musicEnabled;
                menuItems[2][1] = (short) (musicEnabled ? 173 : 174);
                // Turning music on restarts it: track 4 looping in the main menu, track 5 once
                // anywhere else.
                if (musicEnabled) {
                    soundPlayer.setEnabled(musicEnabled);
                    if (gameState == 4) {
                        playMusic(4, -1);
                    } else {
                        playMusic(5, 1);
                    }
                } else {
                    soundPlayer.stop();
                }
                saveData();
                break;
            default:
                break;
        }
        // level selection lists start a level directly
        if ((menu == 5 || menu == 6) && command != 4) {
            GameWorld.currentLevel = (menu == 5 ? 0 : 4) + cursor;
            saveData();
            SkirmishScreen.prepareLevel();
            setState(8);
        }
    }

    /**
     * Pushes a menu with its cursor at 0. Text pages 3, 12 and 13 wrap their first item's text,
     * and page 4 wraps its text plus the version. The stack holds 14 entries.
     */
    private static void pushMenu(int menu) {
        menuStack[++menuDepth] = menu;
        menuCursor[menuDepth] = 0;
        if (menu != 3 && menu != 12 && menu != 13) {
            if (menu == 4) {
                String version;
                try {
                    version = SDKMIDlet.getProperty("MIDlet-Version").trim();
                } catch (Exception e) {
                    version = "";
                }
                setScrollText(menuText = (menuText = com.ea.sdk.Text.get(menuItems[4][0], menuText)).concat(version));
            }
            return;
        }
        setScrollText(menuText = com.ea.sdk.Text.get(menuItems[menu][0], menuText));
    }

    /**
     * Never pops the root menu at depth 0.
     */
    private static void popMenu() {
        if (menuDepth > 0) {
            menuDepth--;
        }
    }

    /**
     * Wraps text to MENU_TEXT_WIDTH with the normal font and resets scrolling. Visible lines are
     * the height between the two 30-pixel bars divided by the line height, for example (320 - 60)
     * / 20 = 13 on a 320-pixel screen.
     */
    private static void setScrollText(com.ea.sdk.TextBuffer text) {
        menuText = text;
        Sprite.getGraphics().setColor(0xffffff);
        com.ea.sdk.Text.setFont(fonts[0]);
        com.ea.sdk.Text.wrap(menuText, lineOffsets, Config.MENU_TEXT_WIDTH, (short) 124);
        totalLines = lineOffsets[0];
        visibleLines = (short) ((Config.SCREEN_HEIGHT - 30 - 30) / com.ea.sdk.Text.lineHeight());
        scrollOffset = 0;
    }

    /**
     * Writes four bytes with the lowest first, and refuses when fewer than five bytes remain,
     * matching the check in readInt; -1 is written as four bytes of 255.
     */
    private static void writeInt(int value) {
        if (saveOffset + 4 >= saveBuffer.length) {
            System.out.println(new StringBuffer("int BUFFER_SIZE too small!").append(saveOffset).toString());
            return;
        }
        for (int i = 0; i < 4; i++) {
            saveBuffer[saveOffset++] = (byte) value;
            value >>= 8;
        }
    }

    /**
     * Rebuilds the int from four bytes, lowest first; the top byte shifted by 24 restores the
     * sign, so 255, 255, 255, 255 gives 255 + 65280 + 16711680 - 16777216 = -1. Returns 0 without
     * reading when fewer than five bytes remain.
     */
    private static int readInt() {
        if (saveOffset + 4 >= saveBuffer.length) {
            return 0;
        }
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value += (saveBuffer[saveOffset++] & 0xff) << (i << 3);
        }
        return value;
    }

    /**
     * Rewrites the whole record from offset 0 in the order loading reads it, stores it in the save
     * slot, and prints the bytes to the console.
     */
    public static void saveData() {
        saveOffset = 0;
        writeInt(bestLevelA);
        writeInt(bestLevelB);
        writeInt(lastLevel);
        if (saveOffset >= saveBuffer.length) {
            System.out.println("bool BUFFER_SIZE too small!");
        } else {
            saveBuffer[saveOffset++] = (byte) (vibrationOn ? 1 : 0);
        }
        writeInt(savedLanguage);
        com.ea.sdk.Text.writeSave(saveSlot, saveBuffer);
        System.out.println("DATA-->");
        for (int i = 0; i < saveBuffer.length; i++) {
            System.out.print(new StringBuffer(" ").append(saveBuffer[i]).toString());
        }
        System.out.println("");
        System.out.println("<--DATA");
    }

    /**
     * Vibrates only while vibration is on; the sound player must exist by then.
     */
    public static void vibrate(int millis) {
        if (vibrationOn) {
            soundPlayer.vibrate(millis);
        }
    }

    /**
     * Plays a track only while music is enabled, setting the loop count first; -1 is passed for
     * looping menu music.
     */
    private static void playMusic(int track, int loop) {
        if (musicEnabled) {
            soundPlayer.setLoopCount(loop);
            soundPlayer.play(track);
        }
    }

    /**
     * Cheats are on only when the Enable-Cheats property, trimmed, equals ON in any letter case.
     * The mask and key ring are cleared either way.
     */
    private static void initCheats() {
        try {
            String value = SDKMIDlet.getProperty("Enable-Cheats");
            if (value != null) {
                cheatsEnabled = value.trim().toUpperCase().equals("ON");
            } else {
                cheatsEnabled = false;
            }
        } catch (Exception e) {
            cheatsEnabled = false;
        }
        cheatMask = 0;
        for (int i = 0; i < 10; i++) {
            keyBuffer[i] = '\0';
        }
        keyBufferPos = 0;
    }

    /**
     * Reports the cheat's bit in cheatMask, and always false while cheats are disabled.
     */
    public static boolean isCheatActive(int cheat) {
        if (!cheatsEnabled) {
            return false;
        }
        if ((cheatMask & 1 << cheat) != 0) {
            return true;
        }
        return false;
    }

    // reads one line; null at end of stream, "x" on error
    private static String readLine(InputStream stream) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int read;
            // Stops at a line feed or at the end of the stream and drops every carriage return, so
            // CRLF lines come out the same as LF lines.
            while ((read = stream.read()) != -1 && read != 10) {
                if (read != 13) {
                    out.write(read);
                }
            }
            out.close();
            byte[] bytes = out.toByteArray();
            // An empty line returns "" unless the stream has ended, which returns null.
            if (bytes.length > 0) {
                return decodeUtf(bytes);
            }
            if (read != -1) {
                return "";
            }
            return null;
        } catch (Exception e) {
            return "x";
        }
    }

    // decodes modified UTF-8 by prefixing the length expected by readUTF
    private static String decodeUtf(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try {
            int length = bytes.length;
            // The prefix is the big-endian length that readUTF expects, so 5 bytes become 0, 5
            // followed by the data; malformed input returns null.
            byte[] data = new byte[length + 2];
            data[0] = (byte) (length >>> 8);
            data[1] = (byte) length;
            System.arraycopy(bytes, 0, data, 2, length);
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            DataInputStream dataIn = new DataInputStream(in);
            return dataIn.readUTF();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only sets the flag; the launch itself happens at the end of the next tick outside the
     * splash.
     */
    private static void enableLaunch() {
        try {
            launchUrlPending = true;
            return;
        } catch (Exception e) {
            return;
        }
    }
}
