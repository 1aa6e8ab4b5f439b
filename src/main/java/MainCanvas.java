/*
 * Runs the game loop on a MIDP Canvas and keeps nearly all game state in static fields that the
 * other game classes read and write. run() repaints and calls serviceRepaints about every 66 ms
 * until gameState turns negative. Each paint calls ScreenRenderer.updateGame,
 * ScreenRenderer.renderScreen and GameTicker.update in that order, then updateKeys copies the key
 * events gathered by keyPressed and keyReleased into the per-frame keyStates snapshot. The drawing
 * helpers here cover screen transitions, menu overlays, a ring-buffered dialog box with paging and
 * choices, marker arrows and the top and bottom HUD bars. Scripts are parsed once by loadScripts,
 * started by beginScript and stepped each frame by runCutscene through ChoiceDialog.stepScript.
 * The same class also holds the blackjack, poker and dart-shooting minigames, byte-order and
 * run-length helpers, and a debug value editor.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static, so the single canvas and the classes it calls share one copy of the
 * state; only frameStartTime, running and lastTickTime belong to the instance that run() uses.
 */
public final class MainCanvas extends Canvas implements Runnable {
    static byte[][][] levelData;
    static byte[] resourceData;
    /**
     * Top-level mode: the constructor and restart set 3, startRoom sets 7 and quit sets -1. run()
     * keeps looping only while the value stays non-negative.
     */
    static int gameState;
    /**
     * Shared sub-step value. drawConfirmBox keeps the highlighted option in it (1 is the first
     * option, 0 the second), and setupPanel and drawPanelCursor pick animations and cursor rows
     * from it. Opening the pause screen 32 sets it to -1, or to -2 right after a resume.
     */
    static int subState;
    static boolean started = false;
    /**
     * True for the first frame painted after showNotify; paint clears it once that frame is done,
     * and handleSoftKeys reads it to choose subState -2 instead of -1.
     */
    static boolean justResumed;
    static int pendingLevel = -1;
    /**
     * Scratch slots reused by whichever screen is active. The menu slide and the fade both count
     * in [0]. The dialog box uses [0] as its centre y, [1] as the line count of the current text,
     * [3] and [4] as current and target half-height, [5] and [6] as the first and last line of the
     * page, and [7] as a frame delay before select is accepted.
     */
    static int[] uiState = new int[9];
    static AnimatedPart[] parts;
    static Sprite[] sprites;
    static Sprite[][] partSheets;
    static byte[][] tileData;
    static byte[][] mapData;
    static Character[] characters;
    static String titleText;
    static String loadingBar;
    static AnimatedPart[] extraParts;
    static Sprite[] spriteSet;
    static AnimatedPart[] partSet;
    static int loadStep;
    static int loadTotal;
    /**
     * Screen currently shown. Most code here requests a change through nextScreenId instead: 16
     * for a script, 86 for the iris, 87 for the fade, 89 for blackjack, 97 for poker and 91 for
     * shooting.
     */
    static int screenId;
    static int nextScreenId;
    /**
     * Screen to go back to after the confirm screen 26 or the pause screen 32. It is recorded when
     * either of those screens opens.
     */
    static int returnScreen = -1;
    /**
     * Screen that was active when updateCameraZone switched to the zone screen 1, or -1 for none.
     * The next pass through screen 1 returns to it, or to screen 0, and then clears it.
     */
    static int lastMenu = -1;
    static int cursorX;
    static int cursorY;
    static int cursorMode;
    static int[] stack = {-1, -1, -1};
    /**
     * Camera position of the zone the camera last snapped to, -1 for none. updateCameraZone
     * compares a zone's stored position against this pair to tell whether the zone really changed.
     */
    private static int roomCameraX = -1;
    private static int roomCameraY = -1;
    /**
     * 0 lets the player move. startShooting sets -1 for the minigame, and endScript and
     * updateShooting put it back to 0.
     */
    static int playerControl = 0;
    static boolean levelReady = false;
    static int currentRoom = 0;
    static boolean optionFlag = true;
    static int screenFrame;
    static int screenTimer;
    static Sprite font;
    static int[] slots = {-1, -1, 1, 0, 0, 0, 0};
    static boolean vibrationOn = false;
    static boolean soundOn = false;
    static boolean musicOn = false;
    static Image backdrop;
    /**
     * The three menu arrays run in parallel, one entry per row, up to 16 rows. Each row has a
     * string id (negative ids are skipped when measuring), an icon sequence or -1, and an optional
     * text suffix.
     */
    static int[] menuIds = new int[16];
    static int[] menuIcons = new int[16];
    static String[] menuSuffixes = new String[16];
    /**
     * Menu state: [0] selected row, [1] row count, [2] title string id, [3] subtitle string id,
     * and [5] the screen that confirm switches to. Confirm is allowed only while [4] is -1.
     */
    static int[] menuState = new int[6];
    static int[] statIndices = null;
    static boolean roomChanged;
    static boolean skipLoad;
    static boolean pendingSave;
    static int[] savePoint;
    static String nameText;
    static String insertedText;
    static int saveSlot;
    /**
     * Route table indexed by source room. Each row holds packed next-hop rooms, decoded by
     * resolveRoom; null turns routing off.
     */
    static short[][] roomLinks;
    static long[] timestamps;
    static short[] roomBlockingItem;
    static short[] roomBlockedTextOffset;
    static boolean saveLoaded;
    static int saveVersion;
    static boolean dataLoaded;
    static byte[] tileLookup;
    static boolean demoMode;
    static Image splashImage;
    private static int pendingMoney;
    private static int moneyStep;
    public static boolean menuOpen;
    public static AnimatedPart hintAnim;
    public static String hintText;
    public static boolean statusVisible;
    public static long statusTime;
    public static byte statusRow;
    public static byte statusCol;
    private static boolean selectFromPause;
    public static int pendingSound;
    static boolean transitionDark;
    private static int fadeColor;
    static Sprite[] loadingSprites;
    public static Sprite loadingSprite;
    private static int transitionDirection;
    private static int wavePhase;
    private static int waveAmplitude;
    private static int waveOffset;
    static int bufferOffsetX;
    static int bufferOffsetY;
    private static int irisX;
    private static int irisY;
    private static int irisStepX;
    private static int irisStepY;
    private static int irisStep;
    private static Image fadeImage;
    /**
     * Number of steps of the key sequence in updateMenu matched so far, 0 to 4.
     */
    private static int cheatProgress;
    public static boolean cheatsEnabled;
    static boolean demoLoaded;
    public static byte[] saveBuffer;
    /**
     * Scripts known from the last loadScripts call. scriptIds and scriptEntryCounts have this many
     * entries, and the entry arrays below are flattened across all scripts in the same order.
     */
    private static int scriptCount;
    private static short[] scriptIds;
    private static int activeScriptId;
    private static int scriptReturnScreen;
    private static byte[] scriptEntryCounts;
    static boolean cutscene;
    static boolean skipDialogs;
    /**
     * 0 means no wait, 1 waits for select, and 2 waits for select or any direction or diagonal key
     * slot; runCutscene clears it.
     */
    static int waitMode;
    /**
     * Frames left to wait, or -1 for none. runCutscene counts it down once per frame and the wait
     * ends on the check that reads 0.
     */
    static int waitFrames;
    /**
     * Character a script is waiting on; stepping stays paused while its props[2] is 61.
     */
    static Character waitCharacter;
    private static int totalEntries;
    /**
     * Byte offset of each entry inside scriptData, with one extra element holding the end of the
     * last entry, so entry k ends where entry k+1 begins.
     */
    private static short[] entryOffsets;
    static byte[] scriptData;
    private static boolean[] entryActive;
    static int[] entryTargets;
    static byte[] entryTypes;
    static byte[] entryFlags;
    static int[] entryTimers;
    /**
     * Current read position inside scriptData for each entry. beginScript sets it to the first
     * step after the entry header.
     */
    static int[] scriptPos;
    static int[] entryEnds;
    static int[] stepDx;
    static int[] stepDy;
    static AnimatedPart[] scriptParts;
    static AnimatedPart[] entryExtraParts;
    static Character[] scriptChars;
    private static int activeEntryCount;
    /**
     * Index of the running script's first entry in the flattened arrays; activeEntryCount entries
     * from here belong to it.
     */
    static int firstActiveEntry;
    static int scriptStepX;
    static int scriptStepY;
    static long pendingTimer;
    static int timerTarget;
    static int pendingTimerIndex;
    static boolean timerLoop;
    /**
     * Bits of the HUD that need repainting: 1 the room name, 2 the clock, 4 the money and 0x78 the
     * bottom soft-key bar. drawTopBar clears each bit after drawing its part; the initial 1023
     * marks everything dirty.
     */
    static int dirtyFlags;
    /**
     * Highlighted choice on a dialog page that contains '+' lines. It is reset to 0 for each
     * queued text.
     */
    static int choiceIndex;
    static int choiceCount;
    /**
     * Lines taken by each choice, filled by layoutText; a choice that wraps onto more lines counts
     * each extra line.
     */
    private static int[] choiceLineCounts;
    /**
     * Line index where the first choice starts, or -1 when the text has no choices.
     */
    private static int firstChoiceLine;
    static boolean dialogActive;
    /**
     * Dialog queue of 8 slots used as a ring: dialogHead is the entry on screen and dialogTail the
     * next free one. Head equal to tail means empty, and one slot always stays free, so at most 7
     * texts can wait.
     */
    private static String[] dialogTexts;
    private static Character[] dialogSpeakers;
    static int dialogHead;
    static int dialogTail;
    private static int[] dialogAnimations;
    private static boolean dialogBoxed;
    private static boolean dialogCentered;
    private static int dialogTitleId;
    /**
     * Character positions in the current text where a line or page ends (newline or ';'), with the
     * text length as the last entry; there is room for 25 entries.
     */
    private static short[] lineBreaks;
    /**
     * Tallest page, in lines, of the text last passed to layoutText.
     */
    private static int maxPageLines;
    /**
     * Frames during which marker arrows stay hidden; beginScript sets it to 5.
     */
    static int skipFrames;
    private static String rumorText;
    private static int rumorX;
    /**
     * Camera time after which the rumor ticker starts scrolling. Each set or wrap of the ticker
     * pushes it 15 seconds ahead.
     */
    private static long rumorDeadline;
    static boolean hideOffscreenMarker;
    /**
     * Objective marker: [0] object index or character id (-1 for none), [1] kind (0 character, 1
     * sprite item, 2 other item), [2] the room it belongs to, [3] the target room used by the menu
     * arrows, [4] a text id, [5] and [6] the world position, and [7] and [8] the extra offset.
     */
    static short[] marker;
    /**
     * Set once a marker arrow has been handled this frame, so drawOffscreenMarker does not add a
     * second one. paint clears it after each frame.
     */
    private static boolean markerDrawn;
    /**
     * Speaker whose part was copied into portraitPart. A new speaker makes drawDialog build a
     * fresh copy, so the portrait animates on its own.
     */
    private static Character portraitSpeaker;
    private static AnimatedPart portraitPart;
    static int scene;
    private static boolean firstFrame;
    static Graphics graphics;
    private long frameStartTime;
    /**
     * Per-frame key snapshot with 15 slots, filled by updateKeys. A positive value counts the
     * frames a key has been held, a negative value marks a release seen this frame, and 0 means
     * idle.
     */
    static byte[] keyStates;
    /**
     * Key slots written by keyPressed and keyReleased on the event thread and copied into
     * keyStates once per frame.
     */
    private static byte[] keyBuffer;
    private static boolean hidden;
    static boolean forceRedraw;
    private static long lastPaintTime;
    private boolean running = false;
    /**
     * Frames painted so far; blinking text and scrolling labels use it as their clock.
     */
    static long frameCount;
    /**
     * Milliseconds between the last two painted frames.
     */
    static long frameDelta;
    private static long lastFrameTime;
    private static long elapsedTime;
    public static Image badgeImage;
    /**
     * Vertical slide offset of the badge image, moved by badgeSpeed on each drawBadge call.
     */
    public static byte badgeOffset;
    public static byte badgeSpeed;
    public static boolean resumeMenu;
    /**
     * Wall-clock time of the last loop pass that repainted, -1 before the first. A gap above 3
     * seconds is handled as a missed suspend.
     */
    private long lastTickTime = -1L;
    /**
     * True for one frame when key slot 5 went down since the last snapshot. runCutscene also
     * forces it on when a skip is requested.
     */
    static boolean selectPressed;
    static boolean anyKeyHeld;
    /**
     * True when mapKey resolved the last key through a game action rather than a fixed key code.
     */
    static boolean navigationKey;
    static int[] inputState;
    private static int currentZone;
    /**
     * Step of the running card game; blackjack and poker each give the values their own meaning.
     */
    private static int minigameState;
    /**
     * Blackjack skill points earned this session. They are added to stat 35 when the player leaves
     * the table.
     */
    private static int skillGain;
    /**
     * Blackjack bet, taken from the action price; each round pays or takes a multiple of it.
     */
    private static int stake;
    static boolean bonusMode;
    private static boolean resetKeysOnReturn;
    /**
     * Five bytes set by setMinigameParam: [0] and [1] are the script ids started after a poker win
     * or loss, [2] the opponent id, [3] the poker mode and [4] the opponent tell. A byte of -1
     * means unset.
     */
    private static byte[] minigameParams;
    private static byte[][] decks;
    private static int[] betLevels;
    /**
     * Blackjack hands of up to five cards, with -1 marking an empty slot; cards are numbers 0 to
     * 51.
     */
    private static byte[] playerHand;
    private static byte[] dealerHand;
    private static int playerDeck;
    private static int dealerDeck;
    /**
     * Asks for the table background to be redrawn on the next blackjack frame.
     */
    private static boolean tableDirty;
    /**
     * Blackjack result step kept while the quit prompt (step 7) is up, and restored if the player
     * stays.
     */
    private static int resultState;
    private static byte[] playerCards;
    private static byte[] opponentCards;
    /**
     * Five community cards. While hideCards is set only the first three are shown face up.
     */
    private static byte[] boardCards;
    private static byte[] pokerDeck;
    /**
     * True when dealPoker gave the player the first, winning hand of a fixed deck.
     */
    private static boolean playerFavored;
    private static Character opponent;
    private static AnimatedPart opponentPart;
    private static int opponentAnimation;
    /**
     * Index into tellAnimations of the tell this opponent plays only on hands the player will win;
     * the dealer announces it before the game.
     */
    private static int opponentTell;
    private static boolean hideCards;
    private static long tellTimer;
    /**
     * Tells played in the current hand. On favoured hands the second one is forced to be the real
     * tell if it has not appeared yet.
     */
    private static byte tellCount;
    private static boolean tellShown;
    private static int playerChips;
    private static int opponentChips;
    /**
     * Chip scale for the room, looked up from Camera.roomIds; bets and thresholds are multiplied
     * by it.
     */
    private static int stakeMultiplier;
    private static int raiseAmount;
    private static int startChips;
    private static String opponentLabel;
    private static String playerLabel;
    private static Character dealer;
    /**
     * True when startPoker had to create a temporary opponent character, which the end of the game
     * removes again.
     */
    private static boolean opponentCreated;
    private static boolean canQuit;
    /**
     * Poker mode from minigame parameter 3, -1 when unset. Modes -1 and 1 announce the tell first,
     * only -1 allows quitting, and 0 runs the tutorial.
     */
    private static byte pokerMode;
    /**
     * Set when the player is left with exactly 50 chips times the multiplier; folding is not
     * offered then.
     */
    private static boolean allIn;
    /**
     * Tutorial mode only: once the player's chips drop to this amount the tutorial dialog starts.
     * -1 turns it off.
     */
    private static short tutorialThreshold;
    /**
     * Tutorial mode only: while the player holds fewer chips than this, every hand is dealt in the
     * player's favour. -1 turns it off.
     */
    private static short forceWinThreshold;
    private static byte tutorialStep;
    private static int opponentFlags;
    private static int resultTextId;
    private static int[] tellAnimations;
    /**
     * Character id of each of up to 8 live targets. 0 marks a free slot, since id 0 is the player.
     */
    private static int[] targetSlots;
    /**
     * Up to three darts in flight; dartCount tracks how many slots are in use.
     */
    private static AnimatedPart[] darts;
    private static int dartCount;
    private static int[] spawnPoints;
    private static byte[] targetHit;
    private static int targetCount;
    /**
     * Copy of Character.globalState taken when shooting starts and copied back when it ends.
     */
    private static byte[] savedGlobalState;
    private static int shotsLeft;
    private static int hits;
    /**
     * Room to start after the shooting game ends, or -1 for none.
     */
    private static int nextRoom;
    private static boolean shootingDone;
    private static int shootingScore;
    private static int savedState;
    private static int savedStat8;
    private static int savedStat13;
    /**
     * Spawns left before a kind-65 spawn point may be chosen again; it is set to 5 whenever one is
     * used.
     */
    private static int specialCooldown;
    private static long endTime;
    private static long nextSpawnFrame;
    /**
     * Movement steps left downward and upward in the shooting game. Each step one way gives one
     * back to the other, so from the start the player can move five steps either way.
     */
    private static int downSteps;
    private static int upSteps;
    /**
     * For each hidden character, four ints: its id, position x, position y and props[20].
     */
    private static int[] savedCharacterStates;
    /**
     * Six values edited on the cheat screen: room, scene, scenario status, money, hour and an
     * unlock switch.
     */
    private static int[] cheatValues;
    public static int cheatRow;
    private static long cheatLastFrame;
    static int debugValue;
    static long debugTime;
    static int debugX;
    static int debugY;
    // panels and menus (GameTicker)
    static int stackTop;
    static int cursor;
    static int menuSlot;
    static int panelOptionCount;
    static int subLevel;
    static int relationChange;
    static int welcomeNoticeState;
    static int purchaseNoticeState;
    static boolean frozen;
    static boolean quitFlag;
    static boolean redraw;
    static boolean returnFlag;
    static boolean skipFlag;
    static boolean pendingHold;
    static boolean pendingBonus;
    static boolean pendingDialog;
    static boolean timeSkipPending;
    static long lastHintTime;
    // scripts and saved values (ChoiceDialog)
    static int bonusBits;
    static int variantIndex;
    static int pendingEvent;
    static int followObjectId = -1;
    static boolean targetSet;
    static int scriptX;
    static int scriptY;
    static boolean noPrompt;
    static boolean showLabel;
    static byte musicId;
    static byte sfxId;
    // [0] = position, then the idle animations (0, 2, 3) the creation avatar cycles through
    static int[] previewAnims = {0, 0, 2, 3};
    // loading (LevelManager)
    static boolean reloadAll;
    static boolean resetLevel;
    static int pendingTarget;
    static Image cachedBg;
    // boot, main menu, character creation (ScreenRenderer)
    static long stageStart;
    static Image loadingImage;
    static byte[][][] pixelFrames;
    static boolean hasSave;
    static boolean noSave;
    static int menuIndex;
    static int startLevel;
    static int scrollY;
    static boolean introDone;
    static int bodyVariant;
    static String nameBuffer;
    static byte[][] frameSheetLinks;
    static byte[][] sheetLinkCounts;
    static int sessionCount;
    static int sessionTotal;
    static Object[] cachedParts = new Object[1];

    static {
        int[] textColors = {16754176, 16777215, 0, 16725317, 16741375, 37119, 61440, 16776960};
        savePoint = new int[2];
        saveSlot = 0;
        roomLinks = null;
        timestamps = null;
        roomBlockingItem = null;
        roomBlockedTextOffset = null;
        saveVersion = 0;
        dataLoaded = false;
        tileLookup = new byte[]{0, 2, 1, 0, 5, 1, 0, 7, 1, 0, 8, 1, 0, 9, 1, 0, 10, 1, 3, 0, 1, 3, 1, 1, 8, 3, 1};
        demoMode = false;
        pendingMoney = 0;
        moneyStep = 0;
        menuOpen = false;
        hintAnim = null;
        hintText = null;
        statusVisible = false;
        statusTime = 0L;
        statusRow = 0;
        statusCol = 0;
        selectFromPause = false;
        transitionDark = false;
        loadingSprites = new Sprite[]{null};
        fadeImage = null;
        demoLoaded = false;
        saveBuffer = null;
        activeScriptId = -1;
        scriptReturnScreen = 0;
        cutscene = false;
        skipDialogs = false;
        waitFrames = -1;
        waitCharacter = null;
        pendingTimerIndex = -1;
        timerLoop = false;
        // All bits are set so the first drawTopBar paints every part of the HUD.
        dirtyFlags = 1023;
        choiceIndex = 0;
        choiceCount = 0;
        choiceLineCounts = null;
        firstChoiceLine = -1;
        dialogActive = false;
        dialogTexts = new String[8];
        dialogSpeakers = new Character[8];
        dialogHead = 0;
        dialogTail = 0;
        dialogAnimations = new int[8];
        lineBreaks = new short[25];
        skipFrames = 0;
        rumorText = null;
        hideOffscreenMarker = false;
        // Same cleared state that clearMarker writes.
        marker = new short[]{-1, -1, -1, -1, -1, -1, -1, 0, 0};
        markerDrawn = false;
        portraitSpeaker = null;
        scene = -1;
        firstFrame = true;
        graphics = null;
        hidden = false;
        forceRedraw = false;
        frameCount = 0L;
        frameDelta = 0L;
        lastFrameTime = 0L;
        elapsedTime = 0L;
        badgeImage = null;
        resumeMenu = false;
        inputState = new int[21];
        currentZone = -1;
        stake = 0;
        bonusMode = false;
        resetKeysOnReturn = false;
        // Zero-filled until clearMinigameParams writes -1, so before that call an unset parameter
        // reads as 0.
        minigameParams = new byte[5];
        // entry 0 is the shuffled deck; the others are fixed card orders; the last byte of each is the deal pointer
        decks = new byte[][]{new byte[54], {49, 22, 40, 0}, {39, 11, 0}, {10, 12, 13, 27, 3, 9, 34, 0, 46, 0},
                {49, 51, 29, 18, 26, 22, 36, 15, 7, 0}, {0, 1, 2, 47, 19, 14, 33, 32, 12, 0},
                {6, 0, 48, 40, 32, 26, 9, 7, 19, 0}, {11, 25, 38, 1, 24, 51, 46, 49, 20, 0},
                {37, 26, 11, 8, 32, 5, 17, 19, 13, 0}, {46, 7, 1, 49, 27, 20, 21, 10, 33, 0},
                {13, 39, 35, 27, 29, 8, 42, 40, 5, 0}, {12, 49, 31, 41, 4, 0, 7, 5, 32, 0},
                {35, 34, 18, 29, 31, 7, 6, 16, 43, 0}, {36, 10, 23, 8, 4, 49, 29, 15, 46, 0},
                {0, 1, 35, 46, 11, 31, 6, 2, 8, 0}, {2, 29, 19, 23, 28, 42, 33, 32, 24, 0},
                {17, 43, 1, 29, 4, 18, 6, 44, 12, 0}, {13, 15, 37, 50, 14, 39, 48, 10, 6, 0},
                {31, 5, 48, 4, 9, 18, 35, 14, 44, 0}, {36, 0, 51, 10, 33, 32, 14, 49, 34, 0},
                {0, 13, 14, 25, 38, 44, 35, 12, 26, 0}, {10, 26, 21, 13, 36, 12, 8, 7, 27, 0},
                {46, 16, 47, 26, 33, 7, 20, 8, 22, 0}};
        betLevels = new int[]{0, 1000, 10000};
        int[] oddsTable = {100, 500, 860, 1000};
        int[] driftTable = {6, 2, -2, -6, -6};
        int[] rowSizes = {3, 5, 4};
        int[] payoutTable = {1, 2, 5, 3};
        playerHand = new byte[5];
        dealerHand = new byte[5];
        playerDeck = 0;
        dealerDeck = 0;
        tableDirty = false;
        resultState = 0;
        playerCards = new byte[2];
        opponentCards = new byte[2];
        boardCards = new byte[5];
        opponentAnimation = -1;
        tutorialThreshold = -1;
        forceWinThreshold = -1;
        tutorialStep = -1;
        resultTextId = 0;
        tellAnimations = new int[]{45, 61, 64, 2};
        nextRoom = -1;
        // Five steps each way from the start point of the shooting game.
        downSteps = 5;
        upSteps = 5;
        cheatRow = -1;
        cheatLastFrame = 0L;
        debugValue = -1;
        debugX = 0;
    }

    /**
     * Loads entry resourceId into target[index] as a new sprite, with the given palette and cache
     * setting; a positive palette count is also stored on the sprite. The callers here open the
     * resource before this call and close it after.
     */
    static void loadSpriteSet(int resourceId, Sprite[] target, int index, boolean flipped, boolean packed, int palette,
            boolean cache) {
        byte[] data = GloftLVNI.readEntry(resourceId);
        target[index] = new Sprite();
        target[index].load(data, 0, palette, cache);
        if (palette > 0) {
            target[index].paletteCount = palette;
        }
    }

    /**
     * Blacks out part of the screen for a 500 ms wipe and returns true once time reaches 500.
     * Progress is 8-bit fixed point: at time 250 it is 128, so direction 0 covers the left 88
     * pixels and direction 1 leaves a black band of 88 pixels on the right. Other directions draw
     * nothing.
     */
    static boolean drawWipe(int time, int direction) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        if (time > 500) {
            time = 500;
        }
        int progress = (time << 8) / 500;
        if (direction == 0) {
            graphics.fillRect(0, 0, progress * 176 >> 8, 220);
        } else if (direction == 1) {
            int width = 176 - (progress * 176 >> 8);
            graphics.fillRect(176 - width, 0, width, 220);
        }
        if (time >= 500) {
            return true;
        }
        return false;
    }

    /**
     * Fills a rectangle with one-pixel strips, columns when horizontal and rows otherwise,
     * stepping each color channel linearly from fromColor to toColor. Equal colors are drawn with
     * a single fillRect.
     */
    private static void fillGradient(Graphics graphics, int x, int y, int width, int height, int fromColor,
            int toColor, boolean mirrored, boolean horizontal) {
        if (fromColor == toColor) {
            graphics.setColor(fromColor);
            graphics.fillRect(x, y, width, height);
            return;
        }
        int start;
        int end;
        int turn;
        int length;
        if (horizontal) {
            start = x;
            turn = end = x + width;
            length = width;
        } else {
            start = y;
            turn = end = y + height;
            length = height;
        }
        int red = fromColor >> 16 & 0xff;
        int green = fromColor >> 8 & 0xff;
        int blue = fromColor & 0xff;
        // Per-strip channel step in 7-bit fixed point. Red going from 0 to 255 over 6 rows gives a
        // step of (255 << 7) / 6 = 5440, so the rows get 0, 42, 85, 127, 170 and 212.
        int stepRed = ((toColor >> 16 & 0xff) - red << 7) / length;
        int stepGreen = ((toColor >> 8 & 0xff) - green << 7) / length;
        int stepBlue = ((toColor & 0xff) - blue << 7) / length;
        // color channels are kept in 7-bit fixed point
        int currentRed = red << 7;
        int currentGreen = green << 7;
        int currentBlue = blue << 7;
        for (int pos = start; pos < end; pos++) {
            if (pos > turn) {
                turn = end;
                stepRed = -stepRed;
                stepGreen = -stepGreen;
                stepBlue = -stepBlue;
            }
            graphics.setColor(0xff000000 | currentRed >> 7 << 16 | currentGreen >> 7 << 8 | currentBlue >> 7);
            if (horizontal) {
                graphics.fillRect(pos, y, 1, height);
            } else {
                graphics.fillRect(x, pos, width, 1);
            }
            currentRed += stepRed;
            currentGreen += stepGreen;
            currentBlue += stepBlue;
        }
    }

    /**
     * Paints the loading band between y 152 and 197: a dark base, symmetric one-pixel lines above
     * and below it, and two 6-pixel gradient fades, then the yellow progress fill over the base.
     */
    public static void drawLoadingBar(Graphics graphics, int progress, int total, boolean releaseLoading,
            boolean showPrompt) {
        graphics.setColor(-16777091);
        graphics.fillRect(0, 164, 176, 21);
        graphics.setColor(-14794566);
        graphics.drawLine(0, 163, 176, 163);
        graphics.drawLine(0, 185, 176, 185);
        graphics.setColor(-14125579);
        graphics.drawLine(0, 162, 176, 162);
        graphics.drawLine(0, 186, 176, 186);
        graphics.setColor(-6172417);
        graphics.drawLine(0, 161, 176, 161);
        graphics.drawLine(0, 187, 176, 187);
        graphics.setColor(-3342);
        graphics.drawLine(0, 160, 176, 160);
        graphics.drawLine(0, 188, 176, 188);
        graphics.setColor(-6172417);
        graphics.drawLine(0, 159, 176, 159);
        graphics.drawLine(0, 189, 176, 189);
        graphics.setColor(-8176385);
        graphics.drawLine(0, 158, 176, 158);
        graphics.drawLine(0, 190, 176, 190);
        fillGradient(graphics, 0, 152, 176, 6, -15791582, -10928948, false, false);
        fillGradient(graphics, 0, 191, 176, 6, -10928948, -15791582, false, false);
        if (showPrompt) {
            graphics.setColor(0);
            graphics.fillRect(0, 208, 176, 13);
            // Blinks the prompt: it shows for 4 frames out of every 8.
            if (frameCount % 8L < 4L) {
                font.drawString(graphics, GloftLVNI.getString(1126), 88, 211, 17, 3);
            }
            // Bar width is progress scaled to 176 pixels: 3 of 4 gives 132.
            int barWidth = progress * 176 / total;
            graphics.setColor(-256);
            graphics.fillRect(0, 164, barWidth, 21);
        } else {
            int barWidth = progress * 176 / total;
            graphics.setColor(-256);
            graphics.fillRect(0, 164, barWidth, 21);
        }
        // Once select is pressed, the loading sprite slot is released if the caller asked for
        // that.
        if (releaseLoading && selectPressed) {
            loadingSprites[0] = null;
        }
    }

    /**
     * Slides alternating 21-pixel bands in from both sides, 32 pixels per step of uiState[0]: left
     * bands end at step*32 and right bands start at 176 - step*32. From step 14 on nothing is
     * drawn, and the title rides on the left bands until step 7.
     */
    public static void drawMenuBackground(Graphics graphics) {
        if (uiState[0] >= 14) {
            return;
        }
        int rowY = 0;
        int leftEdge = uiState[0] << 5;
        int rightEdge = 176 - leftEdge;
        int fromLeft = 1;
        graphics.setClip(0, 0, 176, 220);
        for (; rowY < 220; rowY += 21) {
            int edge = fromLeft != 0 ? leftEdge : rightEdge;
            if (fromLeft != 0) {
                graphics.setColor(13631743);
                graphics.fillRect(edge - 196, rowY + 12, 196, 9);
                graphics.setColor(7274711);
                graphics.fillRect(edge - 196, rowY, 196, 12);
                graphics.fillRect(edge - 196, rowY + 12 + 9, 196, 0);
            } else {
                graphics.setColor(3577855);
                graphics.fillRect(edge, rowY + 12, 196, 9);
                graphics.setColor(7941372);
                graphics.fillRect(edge, rowY, 196, 12);
                graphics.fillRect(edge, rowY + 12 + 9, 196, 0);
            }
            fromLeft = fromLeft == 0 ? 1 : 0;
        }
        if (uiState[0] < 7) {
            font.drawString(graphics, GloftLVNI.getString(706), leftEdge - 98, 90, 17, 0);
        }
    }

    /**
     * Redraws the camera buffer as 2-pixel strips, each shifted sideways by a sine offset, and
     * ramps the wave amplitude over 1500 ms of elapsedTime. Returns true once the amplitude leaves
     * the range 0 to 56, setting transitionDark when the direction is 1.
     */
    static boolean updateWaveTransition() {
        // elapsedTime restarts with the screen, so the ramp is measured from the screen's first
        // frame.
        if (screenFrame == 0) {
            elapsedTime = 0L;
        }
        int phase = wavePhase;
        try {
            // The buffer works as an image 192 pixels wide that wraps and is scrolled by
            // bufferOffsetX. In each strip the first draw shows the part left of the seam and the
            // second draw repeats the buffer to its right.
            for (int lineY = 25; lineY <= 195; lineY += 2) {
                int offset = waveOffset;
                graphics.setClip(0, 25, 176, 165);
                if (lineY - 25 < 181 - bufferOffsetY) {
                    graphics.clipRect(0, lineY, 192 - bufferOffsetX + offset, 2);
                    graphics.drawImage(Camera.buffer, -bufferOffsetX + offset, 25 - bufferOffsetY, 20);
                    graphics.setClip(0, 25, 176, 165);
                    graphics.clipRect(offset + 192 - bufferOffsetX, lineY, bufferOffsetX + (offset << 1), 2);
                    graphics.drawImage(Camera.buffer, 192 - bufferOffsetX + offset, 25 - bufferOffsetY, 20);
                } else {
                    // Below the vertical seam at 181 - bufferOffsetY the buffer wraps too, so it
                    // is placed 181 pixels lower and the strip starts one row higher.
                    graphics.clipRect(0, lineY - 1, 192 - bufferOffsetX + offset, 2);
                    graphics.drawImage(Camera.buffer, -bufferOffsetX + offset, 25 + (165 - bufferOffsetY) + 16,
                            20);
                    graphics.setClip(0, 25, 176, 165);
                    graphics.clipRect(offset + 192 - bufferOffsetX, lineY - 1, bufferOffsetX + (offset << 1), 2);
                    graphics.drawImage(Camera.buffer, 192 - bufferOffsetX + offset,
                            25 + (165 - bufferOffsetY) + 16, 20);
                }
                // The offset for the next strip is computed after drawing, so each strip uses the
                // phase of the one above it. The phase advances 18 per strip and 30 per frame,
                // both modulo 256.
                waveOffset = GloftLVNI.sin(phase) * waveAmplitude >> 8;
                phase = phase + 18 & 0xff;
            }
        } catch (Exception ignored) {}
        wavePhase = wavePhase + 30 & 0xff;
        if (transitionDirection == -1) {
            // Direction -1 shrinks the amplitude from 56 to 0 and any other direction grows it; at
            // 750 ms it is 28 either way. Past 1500 ms the value leaves the range and the
            // transition ends.
            waveAmplitude = 56 - 56 * (int) elapsedTime / 1500;
        } else {
            waveAmplitude = 56 * (int) elapsedTime / 1500;
        }
        if (waveAmplitude <= 56 && waveAmplitude >= 0) {
            return false;
        }
        transitionDark = transitionDirection == 1;
        return true;
    }

    /**
     * Sets up a star-shaped iris whose centre travels from the start point to the end point in 19
     * equal steps, then requests screen 86. Integer division drops the remainder: a 100-pixel path
     * moves 5 pixels per step.
     */
    static void startIrisTransition(int startX, int startY, int endX, int endY, int direction) {
        irisX = startX;
        irisY = startY;
        irisStepX = (endX - startX) / 19;
        irisStepY = (endY - startY) / 19;
        irisStep = 0;
        transitionDirection = direction;
        transitionDark = false;
        nextScreenId = 86;
    }

    /**
     * Blackens everything outside a rotating star each frame and returns true after step 20.
     * Direction -1 grows the star from nothing, opening the view, and any other direction shrinks
     * it to nothing; a size of 0 or less fills the whole play area.
     */
    static boolean updateIrisTransition() {
        int size = transitionDirection == -1 ? irisStep : 20 - irisStep;
        if (size <= 0) {
            MainCanvas.graphics.setColor(0);
            MainCanvas.graphics.fillRect(0, 25, 176, 165);
        } else {
            Graphics graphics = MainCanvas.graphics;
            int centerX = irisX;
            int centerY = irisY;
            // Rotation is 8 units per size step on a 256-step circle, and scale doubles the size
            // and applies in 8.8 fixed point: at size 10 the tip (2304, -256) becomes (180, -20).
            // sin and cos are then used as 8-bit fixed point, hence the >> 8 after rotating.
            int angle = size << 3 & 0xff;
            int scale = size << 1;
            // star outline, x coordinates in the first row and y coordinates in the second
            int[][] shape = {{0, 768, 2304, 1024, 1280, 0, -1280, -1024, -2304, -768},
                    {-2048, -512, -256, 768, 2048, 1024, 2048, 768, -256, -512}};
            int[] pointsX = new int[11];
            int[] pointsY = new int[11];
            int cos = 0;
            int sin = 0;
            try {
                cos = GloftLVNI.cos(angle);
                sin = GloftLVNI.sin(angle);
            } catch (Exception ignored) {}
            // Even indices are the five outer tips and odd indices are the inner corners between
            // them; index 10 repeats index 0 to close the outline.
            for (int point = 0; point < 10; point++) {
                int px = shape[0][point] * scale >> 8;
                int py = shape[1][point] * scale >> 8;
                pointsX[point] = (px * cos - py * sin >> 8) + centerX;
                pointsY[point] = (px * sin + py * cos >> 8) + centerY;
            }
            pointsX[10] = pointsX[0];
            pointsY[10] = pointsY[0];
            int[] extremes = {0, 0, 0, 0, 0};
            // Finds the leftmost, topmost, rightmost and bottommost outer tips, with index 0 as
            // the starting candidate for each.
            for (int point = 2; point < 10; point += 2) {
                if (pointsX[point] < pointsX[extremes[0]]) {
                    extremes[0] = point;
                }
                if (pointsY[point] < pointsY[extremes[1]]) {
                    extremes[1] = point;
                }
                if (pointsX[point] > pointsX[extremes[2]]) {
                    extremes[2] = point;
                }
                if (pointsY[point] > pointsY[extremes[3]]) {
                    extremes[3] = point;
                }
            }
            graphics.setClip(0, 25, 176, 165);
            graphics.setColor(0);
            int[][] corners = {{extremes[0], extremes[1]}, {extremes[2], extremes[1]}, {extremes[2], extremes[3]},
                    {extremes[0], extremes[3]}};
            extremes[4] = extremes[0];
            // For each side of the bounding box, fills the gap between the box corner and the
            // outline that runs from one extreme tip to the next. When the two tips are
            // neighbours, two triangles through the inner corner between them cover it; when one
            // tip lies between them, four triangles cover both notches.
            for (int side = 0; side < 4; side++) {
                int next;
                if ((next = (extremes[side] + 2) % 10) == extremes[side + 1]) {
                    graphics.fillTriangle(pointsX[corners[side][0]], pointsY[corners[side][1]], pointsX[extremes[side]],
                            pointsY[extremes[side]], pointsX[extremes[side + 1]], pointsY[extremes[side + 1]]);
                    graphics.fillTriangle(pointsX[extremes[side] + 1], pointsY[extremes[side] + 1],
                            pointsX[extremes[side]], pointsY[extremes[side]], pointsX[extremes[side + 1]],
                            pointsY[extremes[side + 1]]);
                } else {
                    graphics.fillTriangle(pointsX[corners[side][0]], pointsY[corners[side][1]], pointsX[extremes[side]],
                            pointsY[extremes[side]], pointsX[next], pointsY[next]);
                    graphics.fillTriangle(pointsX[extremes[side] + 1], pointsY[extremes[side] + 1],
                            pointsX[extremes[side]], pointsY[extremes[side]], pointsX[next], pointsY[next]);
                    graphics.fillTriangle(pointsX[corners[side][0]], pointsY[corners[side][1]],
                            pointsX[extremes[side + 1]], pointsY[extremes[side + 1]], pointsX[next], pointsY[next]);
                    graphics.fillTriangle(pointsX[next + 1], pointsY[next + 1], pointsX[extremes[side + 1]],
                            pointsY[extremes[side + 1]], pointsX[next], pointsY[next]);
                }
            }
            // Fills the four rectangles of the play area outside the star's bounding box: left,
            // top, right and bottom.
            graphics.fillRect(0, 25, pointsX[extremes[0]], 165);
            graphics.fillRect(pointsX[extremes[0]], 25, pointsX[extremes[2]] - pointsX[extremes[0]],
                    pointsY[extremes[1]] - 25);
            graphics.fillRect(pointsX[extremes[2]], 25, 176 - pointsX[extremes[2]], 165);
            graphics.fillRect(pointsX[extremes[0]], pointsY[extremes[3]], pointsX[extremes[2]] - pointsX[extremes[0]],
                    190 - pointsY[extremes[3]]);
        }
        // At step 20 fadeColor is reset to black, and transitionDark records whether the screen
        // ended closed.
        if (irisStep >= 20) {
            transitionDark = transitionDirection == 1;
            fadeColor = 0;
            return true;
        }
        irisStep++;
        irisX += irisStepX;
        irisY += irisStepY;
        return false;
    }

    /**
     * Starts a fade to a color. uiState[0] gets duration - 5, clamped to 2 through 255 frames, and
     * a full-screen 176 by 220 image of the color gets alpha 255 / (frames / 2): a duration of 25
     * gives 20 frames at alpha 25, so repeated draws build the color up. Requests screen 87.
     */
    static void startFade(int color, int duration) {
        uiState[0] = Math.max(Math.min(duration - 5, 255), 2);
        int[] pixels = new int[38720];
        int argb = color | 255 / (uiState[0] >> 1) << 24;
        for (int pixel = 0; pixel < 38720; pixel++) {
            pixels[pixel] = argb;
        }
        fadeImage = Image.createRGBImage(pixels, 176, 220, true);
        transitionDark = false;
        fadeColor = color;
        nextScreenId = 87;
    }

    /**
     * Draws the translucent layer once per frame, and twice when fewer than 15 frames remain, so
     * the color builds up faster at the end. At zero the image is dropped and transitionDark is
     * set.
     */
    static boolean updateFade() {
        if (fadeImage != null) {
            graphics.drawImage(fadeImage, 0, 0, 20);
        }
        if (uiState[0] < 15 && fadeImage != null) {
            graphics.drawImage(fadeImage, 0, 0, 20);
        }
        uiState[0]--;
        if (uiState[0] <= 0) {
            fadeImage = null;
            transitionDark = true;
            return true;
        }
        return false;
    }

    /**
     * Resets the menu to count rows with row selected highlighted. withBack adds one more, last
     * row with string id 0 and icon 21, so 3 rows plus back give rows 0 to 3 with back at row 3.
     * Other rows default to string 280 with no icon or suffix until the caller fills them, and the
     * total must not exceed 16.
     */
    static void setMenuItems(int count, int selected, boolean withBack) {
        if (withBack) {
            count++;
        }
        menuState[1] = count;
        menuState[0] = selected;
        for (int item = 0; item < count; item++) {
            menuIds[item] = 280;
            menuIcons[item] = -1;
            menuSuffixes[item] = null;
        }
        if (withBack) {
            menuIds[count - 1] = 0;
            menuIcons[count - 1] = 21;
        }
        // -1 in [5] means confirm leads nowhere until a caller sets a screen.
        menuState[4] = -1;
        menuState[5] = -1;
    }

    /**
     * Draws the menu box sized to its widest text, with the title and subtitle bars and the
     * highlighted row. titleOnly draws just the title bar; anchored pins the box's right edge to
     * marker 6 of layout part 8 instead of centring it.
     */
    static void drawOverlay(Graphics graphics, boolean titleOnly, boolean anchored) {
        graphics.setClip(0, 0, 176, 220);
        int width = 0;
        for (int item = 0; item < menuState[1]; item++) {
            if (menuIds[item] >= 0) {
                String label = GloftLVNI.getString(menuIds[item]);
                if (menuSuffixes[item] != null) {
                    label = new StringBuffer().append(label).append(menuSuffixes[item]).toString();
                }
                font.measure(label);
                if (Sprite.textWidth > width) {
                    width = Sprite.textWidth;
                }
            }
        }
        if (!titleOnly) {
            font.measure(GloftLVNI.getString(menuState[3]));
            if (Sprite.textWidth > width) {
                width = Sprite.textWidth;
            }
        }
        font.measure(GloftLVNI.getString(menuState[2]));
        if (Sprite.textWidth > width) {
            width = Sprite.textWidth;
        }
        // Row height is 7/4 of the font line. A 12-pixel line gives 21-pixel rows, so four rows
        // make 84 and the box 84 + 13 + 13 + 1 = 111 pixels high, placed at (220 - 111) / 2 - 3 =
        // 51, or only a third of the way down during a cutscene.
        int rowHeight = Sprite.lineHeight * 7 / 4;
        int listHeight = menuState[1] * rowHeight;
        int boxHeight = listHeight + 13 + 13 + 1;
        width += 40;
        int left = (176 - width) / 2;
        int top = (220 - boxHeight) / (cutscene ? 3 : 2) - 3;
        if (anchored) {
            int[] anchor = partSet[8].getMarkerPosition(6);
            top = anchor[1];
            left = anchor[0] - width + 2;
        }
        if (!titleOnly) {
            Character.drawPanel(graphics, left, top, width, boxHeight, 13034751, 7029234, 0);
        }
        width -= 2;
        graphics.setColor(7029234);
        if (titleOnly) {
            Character.drawPanel(graphics, left, top, width + 1, 13, 16777215, 16777215, 0);
        } else {
            graphics.fillRect(left + 1, top + 1, width, 13);
        }
        font.drawString(graphics, GloftLVNI.getString(menuState[2]), left + width / 2, top + 1 + 4, 17, 1);
        if (titleOnly) {
            return;
        }
        graphics.setColor(3567602);
        graphics.fillRect(left + 1, top + 13, width, 13);
        font.drawString(graphics, GloftLVNI.getString(menuState[3]), left + 1 + 19, top + 13 + 4, 20, 0);
        graphics.setColor(3913727);
        graphics.fillRect(left + 1, top + 13 + 13 + menuState[0] * rowHeight, width, rowHeight);
        int arrowShown = 0;
        for (int item = 0; item < menuState[1]; item++) {
            int rowY = top + 13 + 13 + item * rowHeight;
            String label = GloftLVNI.getString(menuIds[item]);
            if (menuSuffixes[item] != null) {
                label = new StringBuffer().append(label).append(menuSuffixes[item]).toString();
            }
            font.measure(label);
            // Labels wider than 155 pixels scroll inside a 155-pixel window, timed by frameCount.
            if (Sprite.textWidth > 155) {
                font.drawScrolling(graphics, label, left + 1 + 19, rowY + 1 + 3, 20, 1, 155, left + 1 + 19,
                        rowY + 1 + 3, 155, 10, frameCount * 10L);
            } else {
                font.drawString(graphics, label, left + 1 + 19, rowY + 1 + 3, 20, 1);
            }
            if (menuIcons[item] != -1) {
                spriteSet[1].paintSequenceFrame(graphics, menuIcons[item], 0, left - 1, rowY - 3, 0, 0, 0);
            }
            // On screens 31 and 24, when a target room is set, an arrow marks the row that leads
            // there. That is the row whose string is the room name of the next hop (room names
            // start at string 185, as drawTopBar uses), or row string 475 when the next hop is not
            // the current room and no arrow was drawn yet. The marked row loses its icon.
            if ((screenId == 31 || screenId == 24) && marker[3] >= 0) {
                int target = resolveRoom(currentRoom, marker[3]);
                if (menuIds[item] == target + 185 || menuIds[item] == 475 && target != currentRoom && arrowShown == 0) {
                    arrowShown = 1;
                    partSet[1].drawAt(graphics, left + 7, rowY + 16, 1);
                    partSet[1].advanceFrame();
                    if (menuIcons[item] != -1) {
                        menuIcons[item] = -1;
                    }
                }
            }
        }
    }

    // Each short of the link table packs three 5-bit room numbers; 31 means a direct link.
    static final int resolveRoom(int from, int to) {
        // Row to/3 holds the entry and (to % 3) * 5 selects its bits: for to 7 it reads bits 5 to
        // 9 of row 2. Returns to itself when there is no table or from equals to.
        if (roomLinks != null && from != to) {
            int row = to / 3;
            int shift = to % 3;
            int link = roomLinks[from][row] >> shift * 5 & 0x1f;
            if (link == 31) {
                return to;
            }
            return link;
        }
        return to;
    }

    /**
     * Handles the menu keys, the confirm and the hidden key sequence; the caller draws the menu.
     */
    static void updateMenu(boolean confirm) {
        // Outside cheat mode, each frame on which the expected slot of the sequence 1, 6, 6, 2 is
        // held advances one step. A frame with another key held restarts the count, frames with
        // nothing held keep it, and the fourth step switches cheats on.
        if (!cheatsEnabled) {
            if (cheatProgress == 0 && keyStates[1] > 0 || cheatProgress == 1 && keyStates[6] > 0
                    || cheatProgress == 2 && keyStates[6] > 0 || cheatProgress == 3 && keyStates[2] > 0) {
                cheatProgress++;
            } else if (anyKeyHeld) {
                cheatProgress = 0;
            }
            if (cheatProgress == 4) {
                cheatsEnabled = true;
                cheatProgress = 0;
            }
        }
        if (cheatsEnabled) {
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(65280);
            graphics.drawString("Cheat mode enabled", 0, 0, 0);
        }
        // Confirm moves to the screen in menuState[5] only while menuState[4] is -1.
        if (confirm && selectPressed && menuState[4] == -1) {
            nextScreenId = menuState[5];
        }
        // Negative key values are releases, so the highlight moves when a direction key is let go,
        // wrapping at both ends.
        if (keyStates[1] < 0) {
            if (menuState[0] > 0) {
                menuState[0]--;
            } else {
                menuState[0] = menuState[1] - 1;
            }
        }
        if (keyStates[2] < 0) {
            if (menuState[0] < menuState[1] - 1) {
                menuState[0]++;
                return;
            }
            menuState[0] = 0;
        }
    }

    /**
     * Big-endian writer, high byte first, matching readUShortBE.
     */
    static void writeShortBE(short value, byte[] data, int offset) {
        data[offset] = (byte) (value >>> 8);
        data[offset + 1] = (byte) value;
    }

    /**
     * Each byte is masked before shifting so sign extension cannot leak in: 0xFF 0xFE reads as
     * 65534.
     */
    static int readUShortBE(byte[] data, int offset) {
        return (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
    }

    static void writeIntBE(int value, byte[] data, int offset) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >>> 16);
        data[offset + 2] = (byte) (value >>> 8);
        data[offset + 3] = (byte) value;
    }

    /**
     * Same byte order as writeIntBE. The result is signed, so 0x80 0 0 0 gives Integer.MIN_VALUE.
     */
    static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
                | data[offset + 3] & 0xff;
    }

    /**
     * Eight bytes, most significant first, matching readLong.
     */
    static void writeLongBE(long value, byte[] data, int offset) {
        data[offset] = (byte) (value >>> 56);
        data[offset + 1] = (byte) (value >>> 48);
        data[offset + 2] = (byte) (value >>> 40);
        data[offset + 3] = (byte) (value >>> 32);
        data[offset + 4] = (byte) (value >>> 24);
        data[offset + 5] = (byte) (value >>> 16);
        data[offset + 6] = (byte) (value >>> 8);
        data[offset + 7] = (byte) (value & 0xffL);
    }

    static long readLong(byte[] data, int offset) {
        return (long) (data[offset] & 0xff) << 56 | (long) (data[offset + 1] & 0xff) << 48
                | (long) (data[offset + 2] & 0xff) << 40 | (long) (data[offset + 3] & 0xff) << 32
                | (long) (data[offset + 4] & 0xff) << 24 | (long) (data[offset + 5] & 0xff) << 16
                | (long) (data[offset + 6] & 0xff) << 8 | data[offset + 7] & 0xff;
    }

    /**
     * Deletes the record store of save slot 0; any failure, such as the store not existing, is
     * ignored.
     */
    public static void deleteSave() {
        try {
            RecordStore.deleteRecordStore(new StringBuffer().append("LasVegasNights").append(0).toString());
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    // Run-length encoding: a positive count is followed by one repeated byte, a negative count by that many literal bytes; 0 ends the data.
    public static void rleEncode(byte[] source, byte[] target) {
        // {5, 5, 5, 1, 2} encodes to 3, 5, -2, 1, 2, 0 and {1, 2, 2} to -1, 1, 2, 2, 0. Runs and
        // literal stretches are cut at 127 bytes so the count fits in a signed byte, and target
        // must have room for the output plus the final 0.
        int runLength = 0;
        byte runValue = 0;
        int literalStart = 0;
        int literalLength = 0;
        int out = 0;
        for (int pos = 0; pos < source.length; pos++) {
            if (runLength == 0) {
                runValue = source[pos];
                runLength++;
                literalLength = 1;
                literalStart = pos;
            } else {
                if (runValue == source[pos]) {
                    // A repeat after a literal stretch ends the stretch one byte early, because
                    // the last literal byte becomes the first byte of the new run.
                    if (literalLength > 1) {
                        target[out++] = (byte) -(literalLength - 1);
                        for (int k = 0; k < literalLength - 1; k++) {
                            target[out++] = source[literalStart++];
                        }
                        literalLength = 0;
                    }
                    if (++runLength < 127) {
                        continue;
                    }
                    target[out++] = (byte) runLength;
                    target[out++] = runValue;
                } else {
                    // A differing byte ends a run of two or more and starts a new literal stretch
                    // at the current position. While inside a literal stretch, runLength stays 1.
                    if (runLength > 1) {
                        target[out++] = (byte) runLength;
                        target[out++] = runValue;
                        literalLength = 0;
                        literalStart = pos;
                        runLength = 1;
                    }
                    runValue = source[pos];
                    if (++literalLength < 127) {
                        continue;
                    }
                    target[out++] = (byte) -literalLength;
                    for (int k = 0; k < literalLength; k++) {
                        target[out++] = source[literalStart++];
                    }
                }
                // After a full 127-byte block has been emitted, the next byte starts fresh.
                runLength = 0;
            }
        }
        // Flushes whatever is pending: a run of two or more, or a literal stretch.
        if (runLength > 1) {
            target[out++] = (byte) runLength;
            target[out++] = runValue;
        } else if (runLength == 1) {
            target[out++] = (byte) -literalLength;
            for (int k = 0; k < literalLength; k++) {
                target[out++] = source[literalStart++];
            }
        }
        target[out] = 0;
    }

    /**
     * Expands the format written by rleEncode until a 0 count or the end of source: 3, 5, -2, 1,
     * 2, 0 gives 5, 5, 5, 1, 2. target must be large enough for the expanded data.
     */
    public static void rleDecode(byte[] source, byte[] target) {
        int out = 0;
        int pos = 0;
        while (pos < source.length && source[pos] != 0) {
            if (source[pos] > 0) {
                for (int k = 0; k < source[pos]; k++) {
                    target[out++] = source[pos + 1];
                }
                pos += 2;
                continue;
            }
            int literalLength = -source[pos];
            pos++;
            for (int k = 0; k < literalLength; k++) {
                target[out++] = source[pos++];
            }
        }
    }

    /**
     * Draws a two-option box centred in the play area around Character.pendingMessage. Returns
     * true when the choice is confirmed, after clearing the message, and the caller reads
     * subState, where 1 is the first option. In gameState 5 select never ends it, while gameState
     * 2 also accepts key slot 14.
     */
    static boolean drawConfirmBox(Graphics graphics) {
        if (gameState == 16) {
            graphics.setColor(0);
            graphics.fillRect(0, 193, 176, 16);
        }
        Character.pendingMessage = Character.wrapText(Character.pendingMessage, 169);
        // Each wrapped line takes 10 pixels and one spare line is added; the box adds 56 pixels
        // for the title bar, spacing and two option rows. Two lines make a 30 + 56 = 86 pixel box
        // starting at 25 + 39 = 64.
        int messageHeight = (1 + layoutText(Character.pendingMessage)) * 10;
        int boxHeight = messageHeight + 30 + 26;
        int top = 25 + (165 - boxHeight >> 1);
        int lineY = top + 13 + messageHeight - 1;
        Character.drawPanel(graphics, 3, top, 169, boxHeight, 13034751, 0, 0);
        graphics.setColor(7029234);
        graphics.fillRect(4, top + 1, 167, 13);
        graphics.drawLine(15, lineY, 160, lineY);
        // A forced redraw, such as after a resume, resets the highlight to the second option.
        if (forceRedraw) {
            subState = 0;
        }
        graphics.setColor(0);
        graphics.fillRect(3, top + 1 + 13, 169, 1);
        int titleId = 712;
        int yesId = 331;
        int noId = 330;
        // Game states 5 and 2 use a different title and different option texts.
        if (5 == gameState || gameState == 2) {
            titleId = 30;
            yesId = 16;
            noId = 15;
        }
        font.drawString(graphics, GloftLVNI.getString(titleId), 87, top + 2 + 6 - 4, 17, 0);
        top += 20;
        if (Character.pendingMessage != null) {
            font.drawString(graphics, Character.pendingMessage, 87, top, 17, 1);
        }
        int optionY = top + messageHeight;
        graphics.setColor(3913727);
        // subState 1 highlights the first option row and 0 the second; each option is drawn in the
        // palette that marks it as selected.
        graphics.fillRect(4, optionY + (1 - subState) * 13, 167, 13);
        optionY += 4;
        font.drawString(graphics, GloftLVNI.getString(yesId), 87, optionY, 17, 1 - subState);
        optionY += 13;
        font.drawString(graphics, GloftLVNI.getString(noId), 87, optionY, 17, subState);
        // Up and down releases both toggle between the two options.
        if (keyStates[1] < 0) {
            subState = (subState + 1) % 2;
        }
        if (keyStates[2] < 0 && --subState < 0) {
            subState = 1;
        }
        if (gameState == 2 && (selectPressed || keyStates[14] < 0)) {
            Character.pendingMessage = null;
            return true;
        }
        if (selectPressed && 5 != gameState) {
            Character.pendingMessage = null;
            return true;
        }
        return false;
    }

    /**
     * Parses the script table and allocates the per-entry runtime arrays. The layout is a count
     * byte, then per script a little-endian id and an entry-count byte. Each entry then has a
     * type, flags, a 2-byte object id for types 2 and 3, a little-endian step count, and per step
     * 2 bytes, a command-count byte and the commands. Only offsets are recorded here; command
     * operands are skipped by their fixed sizes.
     */
    static void loadScripts(byte[] data) {
        totalEntries = 0;
        // Offsets are shorts, so the data must stay under 32768 bytes.
        short offset = 1;
        scriptIds = new short[scriptCount = data[0]];
        scriptEntryCounts = new byte[scriptCount];
        for (int script = 0; script < scriptCount; script++) {
            scriptIds[script] = readShortLE(data, offset);
            short countOffset = (short) (offset + 2);
            offset = (short) (countOffset + 1);
            scriptEntryCounts[script] = data[countOffset];
            // Entries of all scripts are numbered consecutively: scripts with 2 and 3 entries give
            // entries 0 to 1 and 2 to 4.
            totalEntries += scriptEntryCounts[script];
        }
        entryOffsets = new short[totalEntries + 1];
        entryActive = new boolean[totalEntries];
        entryTargets = new int[totalEntries];
        entryTypes = new byte[totalEntries];
        entryFlags = new byte[totalEntries];
        entryTimers = new int[totalEntries];
        scriptPos = new int[totalEntries];
        entryEnds = new int[totalEntries];
        stepDx = new int[totalEntries];
        stepDy = new int[totalEntries];
        scriptParts = new AnimatedPart[totalEntries];
        entryExtraParts = new AnimatedPart[totalEntries];
        scriptChars = new Character[totalEntries];
        scriptData = data;
        int entry = 0;
        for (int script = 0; script < scriptCount; script++) {
            for (int k = 0; k < scriptEntryCounts[script]; k++) {
                entryOffsets[entry] = offset;
                byte type = data[offset];
                entryTypes[entry] = type;
                entryFlags[entry] = data[offset + 1];
                short headerEnd = (short) (offset + 2);
                if (type == 2 || type == 3) {
                    headerEnd += 2;
                }
                short stepCount = readShortLE(data, headerEnd);
                offset = (short) (headerEnd + 2);
                for (int step = 0; step < stepCount; step++) {
                    short countPos = (short) (offset + 2);
                    offset = (short) (countPos + 1);
                    byte commandCount = data[countPos];
                    for (int command = 0; command < commandCount; command++) {
                        short opcodePos = offset;
                        offset++;
                        // skip the operands of each opcode
                        switch (data[opcodePos] & 0xff) {
                            case 11:
                            case 12:
                            case 21:
                            case 23:
                            case 24:
                            case 31:
                            case 103:
                            case 109:
                                offset += 4;
                                break;
                            case 13:
                            case 100:
                            case 102:
                            case 104:
                                offset += 3;
                                break;
                            case 22:
                            case 101:
                            case 116:
                            case 122:
                            case 123:
                            case 131:
                            case 132:
                            case 135:
                            case 142:
                            case 148:
                            case 153:
                                offset++;
                                break;
                            case 32:
                            case 110:
                            case 111:
                            case 113:
                            case 117:
                            case 118:
                            case 119:
                            case 120:
                            case 121:
                            case 124:
                            case 126:
                            case 129:
                            case 130:
                            case 133:
                            case 136:
                            case 137:
                            case 147:
                            case 150:
                            case 151:
                            case 154:
                            case 155:
                                offset += 2;
                                break;
                            case 105:
                            case 134:
                            case 138:
                            case 143:
                            case 144:
                                offset += 6;
                                break;
                            case 107:
                            case 146:
                                offset += 15;
                                break;
                            case 112:
                            case 125:
                            case 127:
                            case 139:
                                offset += 5;
                                break;
                            case 114:
                                offset += 9;
                                break;
                            case 115:
                                offset += 7;
                                break;
                            // An opcode not listed has no operand bytes.
                            default:
                                break;
                        }
                    }
                }
                entry++;
            }
        }
        // The end offset closes the last entry, so entryOffsets[k + 1] is the end of every entry
        // k.
        entryOffsets[totalEntries] = offset;
    }

    private static void clearEntry(int entry) {
        entryActive[entry] = false;
        scriptParts[entry] = null;
        entryExtraParts[entry] = null;
        scriptChars[entry] = null;
    }

    /**
     * Starts a script that returns to screen 0 when it ends.
     */
    static boolean startScript(int scriptId) {
        return beginScript(scriptId, 0);
    }

    /**
     * Looks scriptId up linearly. On a match it activates all of the script's entries, switches to
     * script screen 16 and returns true. The player animation reset, the end of talking and the
     * HUD clearing happen before the search, even when no script matches and false is returned.
     */
    private static boolean beginScript(int scriptId, int returnTo) {
        if (screenId == 95) {
            Character.stopEffect(false, 109);
        }
        parts[0].setAnimation(0, false);
        if (Camera.selectedCharacter != -1) {
            characters[Camera.selectedCharacter].talking = false;
        }
        clearHudAreas();
        for (int script = 0; script < scriptCount; script++) {
            if (scriptIds[script] == scriptId) {
                nextScreenId = 16;
                skipFrames = 5;
                skipDialogs = false;
                int first = 0;
                // The script's first entry index is the sum of the entry counts of the scripts
                // listed before it.
                for (int k = 0; k < script; k++) {
                    first += scriptEntryCounts[k];
                }
                firstActiveEntry = first;
                activeEntryCount = scriptEntryCounts[script];
                waitMode = 0;
                waitFrames = -1;
                waitCharacter = null;
                cutscene = true;
                for (int k = 0; k < activeEntryCount; k++) {
                    int entry = firstActiveEntry + k;
                    clearEntry(entry);
                    entryActive[entry] = true;
                    entryTargets[entry] = -1;
                    entryTimers[entry] = -1;
                    entryEnds[entry] = entryOffsets[entry + 1];
                    stepDx[entry] = 0;
                    stepDy[entry] = 0;
                    int pos = entryOffsets[entry] + 2;
                    // Type 2 binds the entry to an object id: a sprite item drives that item's
                    // animated part, and any other object is looked up as a character whose part
                    // it drives. Type 3 has an id that is skipped here.
                    switch (entryTypes[entry]) {
                        case 2:
                            {
                                short objectId = readShortLE(scriptData, pos);
                                pos += 2;
                                int index = Camera.findItemById(objectId, 0, Camera.itemCount - 1);
                                if (Camera.isSpriteType(Camera.itemData[index][0])) {
                                    scriptChars[entry] = null;
                                    scriptParts[entry] = Camera.items[index];
                                    break;
                                }
                                Character character = Camera.findCharacter(objectId);
                                scriptParts[entry] = parts[character.props[5]];
                                scriptChars[entry] = character;
                                break;
                            }
                        case 3:
                            pos += 2;
                            break;
                        default:
                            break;
                    }
                    // Skips the step count so scriptPos starts at the first step.
                    pos += 2;
                    scriptPos[entry] = pos;
                    // Every start clears flag bit 2.
                    entryFlags[entry] &= ~2;
                }
                activeScriptId = scriptId;
                scriptReturnScreen = returnTo;
                return true;
            }
        }
        return false;
    }

    /**
     * Releases the running script's entries, returns to the screen that beginScript recorded and
     * gives control back to the player. If the player stands outside every screen region, the
     * camera snaps to the zone nearest the screen point (88, 82).
     */
    static void endScript() {
        for (int k = 0; k < activeEntryCount; k++) {
            clearEntry(firstActiveEntry + k);
        }
        cutscene = false;
        screenId = scriptReturnScreen;
        nextScreenId = scriptReturnScreen;
        Character.needsRefresh = true;
        playerControl = 0;
        Character player = characters[0];
        int[] screenPos = new int[2];
        LevelManager.toScreenCoords(player.position[0], player.position[1], screenPos);
        if (LevelManager.getScreenRegion(screenPos) == -1) {
            screenPos[0] = 88;
            screenPos[1] = 82;
            Camera.forcedZone = LevelManager.findNearestZone(screenPos);
            updateCameraZone(player);
            Camera.forcedZone = -1;
        }
        // A pending rumor waits another 15 seconds after a cutscene.
        if (rumorText != null) {
            rumorDeadline = Camera.elapsedTime + 15000L;
        }
        transitionDark = false;
        runActionWithTarget(11, activeScriptId, -1);
        activeScriptId = -1;
        if (Camera.dirty) {
            Camera.dirty = false;
        }
        Camera.drawFrame(graphics, true, true);
        Camera.flush();
    }

    /**
     * Steps every entry of the active script once per frame unless a wait is in progress, and ends
     * the script once all entries report done. A release of key slot 11 sets skipDialogs and also
     * acts as select.
     */
    static void runCutscene() {
        if (keyStates[11] < 0) {
            skipDialogs = true;
            selectPressed = true;
        }
        // With no wait pending, stepping still pauses while a dialog is shown or while the
        // waited-on character has props[2] 61.
        if (waitMode <= 0 && waitFrames < 0) {
            if (dialogActive) {
                return;
            }
            if (waitCharacter != null) {
                if (waitCharacter.props[2] == 61) {
                    return;
                }
                waitCharacter = null;
            }
            // While the screen is dark after a transition, the play area is refilled with
            // fadeColor each frame before the steps draw over it.
            if (transitionDark) {
                graphics.setColor(fadeColor);
                graphics.fillRect(0, 25, 176, 165);
            }
            // finished stays true only if every entry's stepScript call returns true.
            boolean finished = true;
            if (firstFrame) {
                for (int k = 0; k < activeEntryCount; k++) {
                    finished &= ChoiceDialog.stepScript(firstActiveEntry + k);
                }
                firstFrame = false;
            } else {
                for (int k = 0; k < activeEntryCount; k++) {
                    finished &= ChoiceDialog.stepScript(firstActiveEntry + k);
                }
            }
            if (finished) {
                endScript();
            }
            return;
        }
        // Wait mode 1 ends on select; mode 2 also ends on any held direction or diagonal key slot.
        if (waitMode == 1 && selectPressed || waitMode == 2 && (selectPressed || keyStates[3] > 0 || keyStates[4] > 0
                || keyStates[1] > 0 || keyStates[2] > 0 || keyStates[7] > 0 || keyStates[8] > 0 || keyStates[9] > 0 || keyStates[10] > 0)) {
            waitMode = 0;
            waitFrames = -1;
        }
        // Post-decrement: a wait of 3 ends on the fourth check, when the value read is 0, and
        // waitFrames is -1 afterwards.
        if (waitFrames >= 0 && waitFrames-- == 0) {
            waitMode = 0;
        }
    }

    // the hint screen 75 took the key the script waited for: end the wait so runCutscene steps on
    static void advanceCutscene() {
        waitMode = 0;
        waitFrames = -1;
    }

    /**
     * Reads a 6-byte record at pos: character id, outfit state, then new values for stats 8, 9, 4
     * and 5. State 254 despawns the character instead of changing its outfit. Returns pos moved
     * past the record.
     */
    public static int applyCharacterUpdate(int pos) {
        int characterId = scriptData[pos++] & 0xff;
        int state = scriptData[pos++] & 0xff;
        int stat8 = scriptData[pos++] & 0xff;
        int stat9 = scriptData[pos++] & 0xff;
        int stat4 = scriptData[pos++] & 0xff;
        int stat5 = scriptData[pos++] & 0xff;
        Character character = Camera.findCharacter(characterId);
        // 255 leaves a value unchanged
        if (stat8 != 255) {
            character.stats[8] = stat8;
        }
        if (stat9 != 255) {
            character.stats[9] = stat9;
        }
        if (stat4 != 255) {
            character.stats[4] = stat4;
        }
        if (stat5 != 255) {
            character.stats[5] = stat5;
        }
        if (state == 254) {
            Character.despawn(character);
        } else {
            character.setOutfit(state);
        }
        return pos;
    }

    static byte readByte(byte[] data, int offset) {
        return data[offset];
    }

    /**
     * Little-endian signed short: bytes 0x34 0x12 give 0x1234, and a high byte of 0xFF gives a
     * negative value.
     */
    static short readShortLE(byte[] data, int offset) {
        return (short) (data[offset++] & 0xff | (data[offset] & 0xff) << 8);
    }

    /**
     * Little-endian int, lowest byte first.
     */
    static int readIntLE(byte[] data, int offset) {
        return data[offset++] & 0xff | (data[offset++] & 0xff) << 8 | (data[offset++] & 0xff) << 16
                | (data[offset] & 0xff) << 24;
    }

    /**
     * Negative ids index the fixed strings counted back from 1129, so -1 gives 1130 and -5 gives
     * 1134. Zero and positive ids come from the dialog strings.
     */
    static String getText(int id) {
        if (id < 0) {
            return GloftLVNI.getString(1129 - id);
        }
        return GloftLVNI.getDialogString(id);
    }

    /**
     * Repaints only the dirty parts of the top and bottom HUD outside cutscenes, then draws the
     * dialog box on most screens. Screen 19 draws nothing, and when no bit is set nothing at all
     * is drawn, not even the dialog.
     */
    static void drawTopBar(Graphics graphics) {
        if (screenId == 19) {
            return;
        }
        if (dirtyFlags == 0) {
            return;
        }
        graphics.setClip(0, 0, 176, 220);
        if (!cutscene) {
            if (dirtyFlags == 0) {
                return;
            }
            if ((dirtyFlags & 1) != 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 25);
                String roomName = GloftLVNI.getString(185 + currentRoom);
                font.measure(roomName);
                // A room name wider than 128 pixels scrolls, so its bit stays set and it is
                // repainted every frame; a short name is drawn once.
                if (Sprite.textWidth > 128) {
                    font.drawScrolling(graphics, roomName, 0, 0, 20, -1, 128, 0, 0, 128, 10, frameCount * 10L);
                } else {
                    font.drawString(graphics, GloftLVNI.getString(185 + currentRoom), 3, 3, 20, 0);
                    dirtyFlags &= ~1;
                }
            }
            if ((dirtyFlags & 4) != 0) {
                graphics.setColor(0);
                graphics.fillRect(128, 0, 48, 25);
                // The money value goes through textValue just before string 1127 is fetched; the
                // poker chip counts use the same pair.
                GloftLVNI.textValue = String.valueOf(characters[0].stats[42]);
                String money = GloftLVNI.getString(1127);
                font.drawString(graphics, money, 173, 3, 24, 0);
                dirtyFlags &= ~4;
            }
            if ((dirtyFlags & 0x78) != 0) {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0);
                graphics.fillRect(0, 191, 176, 29);
                graphics.setColor(11440380);
                graphics.fillRect(0, 190, 176, 1);
                drawSoftKeys(graphics);
                dirtyFlags &= ~0x78;
            }
            // Screens 88, 89 and 97 never show the clock.
            if (screenId == 88 || screenId == 89 || screenId == 97) {
                dirtyFlags &= ~2;
            }
            if ((dirtyFlags & 2) != 0) {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0);
                graphics.fillRect(62, 212, 52, 9);
                // Camera elapsed milliseconds become whole seconds times 60 before formatting.
                String time = Camera.formatTime(Camera.elapsedTime / 1000L * 60L, false);
                font.drawString(graphics, time, 88, 212, 17, 0);
                dirtyFlags &= ~2;
            }
        }
        // Screens 32, 72 and 74 do not get the dialog box from here.
        if (screenId != 32 && screenId != 72 && screenId != 74) {
            drawDialog(graphics);
            return;
        }
    }

    /**
     * Blacks out the top 25 and bottom 30 pixel strips that the HUD draws into.
     */
    public static void clearHudAreas() {
        graphics.setColor(0);
        graphics.setClip(0, 0, 176, 220);
        graphics.fillRect(0, 0, 176, 25);
        graphics.fillRect(0, 190, 176, 30);
    }

    /**
     * Borrows layout part 8, switching it to animation 25 to paint the four soft-key slots, then
     * writes its previous animation index straight back.
     */
    public static void drawSoftKeys(Graphics graphics) {
        AnimatedPart keysPart = partSet[8];
        int savedAnimation = keysPart.animIndex;
        keysPart.setAnimation(25, false);
        ChoiceDialog.paintLayoutSlot(graphics, 4, 0, 0, 175, 206);
        ChoiceDialog.paintLayoutSlot(graphics, 3, 255, 255, 163, 218);
        ChoiceDialog.paintLayoutSlot(graphics, 1, 0, 255, 1, 206);
        ChoiceDialog.paintLayoutSlot(graphics, 2, 255, 255, 13, 218);
        keysPart.animIndex = savedAnimation;
    }

    /**
     * Draws the right label right-aligned at x 175 and the left one at x 1, each with its key
     * icon; a negative id leaves that side empty.
     */
    static void drawSoftKeyLabels(int rightId, int leftId) {
        if (rightId >= 0) {
            font.drawString(graphics, GloftLVNI.getString(rightId), 175, 206, 24, 0);
            spriteSet[4].paintSequenceFrame(graphics, 31, 0, 163, 218, 0, 0, 0);
        }
        if (leftId >= 0) {
            font.drawString(graphics, GloftLVNI.getString(leftId), 1, 206, 20, 0);
            spriteSet[4].paintSequenceFrame(graphics, 31, 0, 13, 218, 0, 0, 0);
        }
    }

    /**
     * Adds a text to the dialog ring; when the ring is full the text is dropped. Texts with '+'
     * choice lines wrap at 134 pixels in the unboxed style; all others wrap at 144.
     */
    public static void queueDialog(String text, int y, Character speaker, int animation, boolean boxed,
            boolean centered) {
        // Ring arithmetic over 8 slots: with head 2 and tail 1 the next tail would be 2, equal to
        // head, so the queue counts as full.
        int nextTail = dialogTail == 7 ? 0 : dialogTail + 1;
        if (dialogHead == nextTail) {
            return;
        }
        choiceIndex = 0;
        dialogActive = true;
        if (text.indexOf(43) != -1) {
            dialogTexts[dialogTail] = Character.wrapText(text, boxed ? 144 : 134);
        } else {
            dialogTexts[dialogTail] = Character.wrapText(text, 144);
        }
        dialogSpeakers[dialogTail] = speaker;
        dialogAnimations[dialogTail] = animation;
        // Position and style come only from the text that starts an empty queue. uiState[3] = -1
        // makes drawDialog lay out the page on its next call, and uiState[7] starts the 30-frame
        // delay.
        if (dialogTail == dialogHead) {
            uiState[0] = y;
            uiState[3] = -1;
            uiState[7] = 30;
            dialogBoxed = boxed;
            dialogCentered = centered;
        }
        dialogTail = nextTail;
    }

    /**
     * Empties the queue by setting head and tail to 0, and forgets the portrait speaker.
     */
    static void clearDialogs() {
        dialogActive = false;
        dialogTail = 0;
        dialogHead = 0;
        choiceIndex = 0;
        portraitSpeaker = null;
    }

    /**
     * Queues a boxed dialog at y 107 with a title bar that shows string titleId.
     */
    public static void openDialog(int titleId, String text, Character speaker, int animation) {
        dialogTitleId = titleId;
        queueDialog(text, 107, speaker, animation, true, false);
    }

    /**
     * Draws the front text of the dialog queue one page at a time and handles paging and choices.
     * Returns true when the queue is empty or select has just emptied it.
     */
    public static boolean drawDialog(Graphics graphics) {
        if (dialogTail == dialogHead) {
            return true;
        }
        int textX;
        int textTop;
        if (!dialogBoxed) {
            textX = 28;
            textTop = 6;
        } else {
            textX = 16;
            textTop = 9;
        }
        // On the first frame of a queue the height comes from the tallest page of all queued
        // texts, so the box does not resize between them. The head text is laid out last because
        // lineBreaks and the choice data must belong to it.
        if (uiState[3] < 0) {
            int maxLines = 0;
            for (int k = dialogHead == 7 ? 0 : dialogHead + 1; k != dialogTail; k = k == 7 ? 0 : k + 1) {
                layoutText(dialogTexts[k]);
                if (maxPageLines > maxLines) {
                    maxLines = maxPageLines;
                }
            }
            uiState[1] = layoutText(dialogTexts[dialogHead]);
            if (maxPageLines > maxLines) {
                maxLines = maxPageLines;
            }
            // Half-height is half of 10 pixels per line plus the top margin: 3 lines in a boxed
            // dialog give (29 >> 1) + 9 = 23.
            uiState[4] = (maxLines * 10 - 1 >> 1) + textTop;
            uiState[5] = 0;
            uiState[6] = findPageEnd(dialogTexts[dialogHead], uiState[5], Math.min(uiState[1], maxLines));
            uiState[3] = uiState[4];
            String page = dialogTexts[dialogHead].substring(uiState[5] > 0 ? lineBreaks[uiState[5] - 1] + 1 : 0,
                    lineBreaks[uiState[6]]);
            if (page.indexOf(43) != -1) {
                // A page with choices gets 2 extra pixels of half-height per choice.
                uiState[3] += choiceCount << 1;
            }
            if (dialogBoxed) {
                Character.stateFlags &= ~0x100;
            }
        }
        graphics.setClip(0, 0, 176, 220);
        if (!dialogBoxed) {
            graphics.setColor(16777215);
            // In the unboxed style the box is a full-width white band centred on uiState[0], 2 *
            // uiState[3] + 7 pixels high, with black rules and a colored underline.
            graphics.fillRect(0, uiState[0] - 4 - uiState[3], 176, 8 + (uiState[3] << 1) - 1);
            graphics.setColor(3913727);
            graphics.fillRect(0, uiState[0] + uiState[3], 176, 2);
            graphics.setColor(0);
            graphics.drawLine(0, uiState[0] - 4 - uiState[3], 176, uiState[0] - 4 - uiState[3]);
            graphics.drawLine(0, uiState[0] - 1 - uiState[3], 176, uiState[0] - 1 - uiState[3]);
            graphics.drawLine(0, uiState[0] + uiState[3] - 1, 176, uiState[0] + uiState[3] - 1);
            graphics.drawLine(0, uiState[0] + 4 - 2 + uiState[3], 176, uiState[0] + 4 - 2 + uiState[3]);
        } else {
            int titleHeight = Math.max(5, 12);
            int boxTop = uiState[0] - uiState[3] - titleHeight;
            Character.drawPanel(graphics, 7, boxTop, 162, (uiState[3] << 1) + titleHeight, 13034751, 0, 0);
            graphics.setColor(7029234);
            graphics.fillRect(8, boxTop + 1, 160, 13);
            graphics.setColor(0);
            graphics.drawLine(7, boxTop + 15 - 1, 169, boxTop + 15 - 1);
            font.drawString(graphics, GloftLVNI.getString(dialogTitleId), 88, boxTop + 1 + 7 - 4, 17, 0);
        }
        // A portrait shows the speaker's part at the left of the box, with the speaker's palette
        // and recolor applied. Animation -1 keeps the speaker's own current animation, and the
        // clip is 30 pixels wide.
        if (dialogSpeakers[dialogHead] != null) {
            int portraitX;
            int portraitY;
            if (!dialogBoxed) {
                portraitX = 13;
                portraitY = uiState[0] - 4 - uiState[3] + (8 + (uiState[3] << 1) - 1);
                graphics.setColor(8871679);
                graphics.fillRect(0, uiState[0] - 4 + 1 - uiState[3], 176, 2);
                graphics.fillRect(14, portraitY, 0, 0);
            } else {
                portraitX = 36;
                portraitY = uiState[0] - uiState[3] + 1 - 9 + 6;
            }
            Character speaker = dialogSpeakers[dialogHead];
            int animation = dialogAnimations[dialogHead];
            int drawY = portraitY + 12;
            int drawX = portraitX - 3;
            if (speaker != null) {
                AnimatedPart speakerPart = parts[speaker.props[5]];
                if (portraitSpeaker != speaker) {
                    portraitSpeaker = speaker;
                    portraitPart = new AnimatedPart(speakerPart);
                }
                portraitPart.sheet.setPaletteIndex(speaker.props[15]);
                Sprite.setRecolorPalette(speaker.stats[3]);
                portraitPart.transform = 0;
                if (animation == -1) {
                    portraitPart.animIndex = speakerPart.animIndex;
                } else {
                    portraitPart.animIndex = animation;
                }
                portraitPart.x = drawX;
                portraitPart.y = drawY;
                int[] bounds = portraitPart.getBounds();
                int clipTop = drawY + (bounds[1] >> 8) + 30;
                int clipBottom = drawY - 45 + 30;
                graphics.setClip(drawX + (bounds[0] >> 8), drawY + (bounds[1] >> 8), 30, clipBottom - clipTop + 30);
                portraitPart.drawAt(graphics, drawX, drawY, portraitPart.animIndex);
                portraitPart.advanceFrame();
            }
            graphics.setClip(0, 0, 176, 220);
        } else if (!dialogBoxed) {
            graphics.setColor(8871679);
            graphics.fillRect(0, uiState[0] - 4 + 1 - uiState[3], 176, 2);
        }
        // The box grows 6 pixels per frame until it reaches its target; the text appears only
        // after that.
        if (uiState[3] < uiState[4]) {
            uiState[3] = Math.min(uiState[3] + 6, uiState[4]);
        } else {
            // After the 30-frame delay an arrow shows that select continues.
            if (uiState[7] <= 0) {
                int arrowX;
                int arrowOffset;
                if (!dialogBoxed) {
                    arrowX = 168;
                    arrowOffset = -1;
                } else {
                    arrowX = 161;
                    arrowOffset = 3;
                }
                partSet[26].drawAt(graphics, arrowX, uiState[0] + uiState[3] - arrowOffset, 0);
                partSet[26].advanceFrame();
            } else {
                uiState[7]--;
            }
            int hasChoices = 0;
            int savedSpacing = 0;
            String page = dialogTexts[dialogHead].substring(uiState[5] > 0 ? lineBreaks[uiState[5] - 1] + 1 : 0,
                    lineBreaks[uiState[6]]);
            if (page.indexOf(43) != -1) {
                hasChoices = 1;
            }
            // Pages with choices get 2 more pixels of line spacing, and the old spacing is
            // restored right after drawing.
            if (hasChoices != 0) {
                savedSpacing = font.getLineSpacing();
                font.setLineSpacing(savedSpacing + 2);
            }
            if (dialogCentered) {
                font.drawString(graphics, dialogTexts[dialogHead].substring(
                        uiState[5] > 0 ? lineBreaks[uiState[5] - 1] + 1 : 0, lineBreaks[uiState[6]]), 88,
                        uiState[0] - uiState[3] + textTop, 17, 1);
            } else {
                font.drawString(graphics, dialogTexts[dialogHead].substring(
                        uiState[5] > 0 ? lineBreaks[uiState[5] - 1] + 1 : 0, lineBreaks[uiState[6]]), textX,
                        uiState[0] - uiState[3] + textTop, 20, 1);
            }
            if (hasChoices != 0) {
                font.setLineSpacing(savedSpacing);
            }
            // When the choices lie on the shown page, the chosen one is drawn again over a
            // highlight. Choices before it that wrap push it down by their extra lines.
            if (choiceCount > 0 && firstChoiceLine >= uiState[5] && firstChoiceLine < uiState[6]) {
                int line = firstChoiceLine + choiceIndex;
                int lineHeight = 9 + font.getLineSpacing();
                for (int k = 0; k < choiceIndex; k++) {
                    line += choiceLineCounts[k] - 1;
                }
                int choiceY = uiState[0] - uiState[3] + textTop + line * (lineHeight + 2);
                graphics.setColor(3913727);
                graphics.fillRect(textX - 5, choiceY - 1 - 2, 176 - (textX << 1) + 10,
                        choiceLineCounts[choiceIndex] * lineHeight + 2 + (choiceLineCounts[choiceIndex] - 1 << 1));
                for (int k = 0; k < choiceLineCounts[choiceIndex]; k++) {
                    String choiceLine = dialogTexts[dialogHead].substring(
                            line + k > 0 ? lineBreaks[line + k - 1] + 1 : 0, lineBreaks[line + k]);
                    font.drawString(graphics, choiceLine, 88, choiceY + k * (lineHeight + 2), 17, 0);
                }
                // Up and down releases cycle the choice and are consumed by zeroing the key slot,
                // so later handlers in the same frame do not see them.
                if (keyStates[1] < 0) {
                    keyStates[1] = 0;
                    if (--choiceIndex < 0) {
                        choiceIndex = choiceCount - 1;
                    }
                }
                if (keyStates[2] < 0) {
                    keyStates[2] = 0;
                    if (++choiceIndex >= choiceCount) {
                        choiceIndex = 0;
                    }
                }
            }
        }
        // Select is accepted once uiState[7] has counted 3 frames down from 30. On the last page
        // the text leaves the queue and the next one, if any, is laid out; on any other page the
        // next page begins after the current one.
        if (uiState[7] <= 27 && selectPressed) {
            uiState[7] = 30;
            if (selectPressed && uiState[6] == uiState[1] - 1) {
                if (screenId != 97 && screenId != 101) {
                    // The camera frame is redrawn under the closing text except on screens 97 and
                    // 101.
                    Camera.drawFrame(graphics, false, true);
                }
                dialogTexts[dialogHead] = null;
                dialogHead = dialogHead == 7 ? 0 : dialogHead + 1;
                selectPressed = false;
                if (dialogHead == dialogTail) {
                    dialogActive = false;
                    markerDrawn = true;
                    return true;
                }
                uiState[1] = layoutText(dialogTexts[dialogHead]);
                uiState[5] = 0;
                uiState[6] = findPageEnd(dialogTexts[dialogHead], uiState[5], Math.min(uiState[1], maxPageLines));
            } else if (uiState[6] < uiState[1] - 1) {
                // The next page holds at most maxPageLines of the lines that are left.
                int remaining = Math.min(uiState[1] - 1 - uiState[6], maxPageLines);
                uiState[5] = uiState[6] + 1;
                uiState[6] = findPageEnd(dialogTexts[dialogHead], uiState[5], remaining);
            }
        }
        return false;
    }

    // A ';' in the text ends a page.
    private static int findPageEnd(String text, int firstLine, int maxLines) {
        int line = firstLine;
        int lastLine = firstLine + maxLines - 1;
        for (; line < lastLine && text.charAt(lineBreaks[line]) != ';'; line++) {}
        return line;
    }

    // Records line breaks, page size and '+' choice lines; returns the number of lines.
    private static int layoutText(String text) {
        maxPageLines = 0;
        choiceCount = 0;
        firstChoiceLine = -1;
        int pageLines = 0;
        int breakCount = 0;
        int length = text.length();
        int found = -1;
        do {
            if ((found = text.indexOf("+", found + 1)) != -1) {
                choiceCount++;
            }
        } while (found != -1);
        if (choiceCount > 0) {
            choiceLineCounts = new int[choiceCount];
        }
        int choice = -1;
        for (int k = 0; k < length; k++) {
            if (text.charAt(k) == '\n') {
                lineBreaks[breakCount++] = (short) k;
                pageLines++;
                // A newline inside a choice that is not followed by '+' continues the same choice
                // on another line.
                if (choice > -1 && text.charAt(k + 1) != '+') {
                    choiceLineCounts[choice]++;
                }
            } else if (text.charAt(k) == ';') {
                lineBreaks[breakCount++] = (short) k;
                if (pageLines >= maxPageLines) {
                    maxPageLines = pageLines + 1;
                }
                pageLines = 0;
            }
            // A '+' at the very start of the text, or right after any character, opens a new
            // choice. firstChoiceLine takes the number of breaks seen so far, which is that
            // choice's line index.
            if (k == 0 && text.charAt(k) == '+' || k < length - 1 && text.charAt(k + 1) == '+') {
                if (firstChoiceLine == -1) {
                    firstChoiceLine = breakCount;
                }
                choice++;
                choiceLineCounts[choice] = 1;
            }
        }
        lineBreaks[breakCount++] = (short) length;
        if (pageLines >= maxPageLines) {
            maxPageLines = pageLines + 1;
        }
        return breakCount;
    }

    /**
     * Draws marker animation 105 to 108 at x, y when markers may show and no script has just
     * started. Animation 105 is never placed above y 52, and 107 moves 18 pixels right.
     * markerDrawn is set even when nothing was drawn.
     */
    public static void drawMarkerArrow(Graphics graphics, int x, int y, boolean skipDraw, int animation) {
        if (skipFrames == 0 && canShowMarker()) {
            if (animation == 105 && y < 52) {
                y = 52;
            }
            graphics.setClip(0, 25, 176, 164);
            if (!skipDraw) {
                if (animation == 107) {
                    partSet[21].drawAt(graphics, x + 18, y, animation);
                } else {
                    partSet[21].drawAt(graphics, x, y, animation);
                }
                partSet[21].advanceFrame();
            }
            if (animation == 105) {
                graphics.clipRect(x - 13, y - 37, 27, 45);
            }
            graphics.setClip(0, 0, 176, 220);
        }
        markerDrawn = true;
    }

    /**
     * Draws and advances cursor part 23, clipped to the play area.
     */
    public static void drawCursor(Graphics graphics, int x, int y) {
        graphics.setClip(0, 25, 176, 165);
        partSet[23].drawAt(graphics, x, y, 0);
        partSet[23].advanceFrame();
    }

    /**
     * Draws only markers of kind 2 in the current room, and only while their screen position lies
     * within x 1 to 175 and y 53 to 189. The arrow is hidden, but still counts as handled, when
     * the marked object is the selected door.
     */
    static void drawObjectMarker(Graphics graphics) {
        if (marker[1] == 2 && marker[2] == currentRoom && marker[0] >= 0) {
            int[] screenPos = LevelManager.getSpriteScreenPos(marker[0]);
            if (screenPos != null && screenPos[0] > 0 && screenPos[0] < 176 && screenPos[1] > 52
                    && screenPos[1] < 190) {
                drawMarkerArrow(graphics, screenPos[0] + marker[7], screenPos[1] - 12 + marker[8],
                        marker[0] == Camera.selectedDoor, 105);
            }
            return;
        }
    }

    /**
     * Draws the marker at the screen edge when its world point lies outside the 176 by 165 view.
     * With view (0, 100) and world point (300, 50) it first goes to the top (y 26, animation 106);
     * then the right edge overrides it to x 126 with animation 108, and y is clamped to 41.
     * hideOffscreenMarker suppresses every edge case.
     */
    static void drawOffscreenMarker(Graphics graphics) {
        if (!markerDrawn && marker[0] >= 0 && marker[2] == currentRoom && canShowMarker()) {
            short worldX = marker[5];
            short worldY = marker[6];
            int animation = 105;
            int y;
            if (worldY < Camera.viewY) {
                if (hideOffscreenMarker) {
                    return;
                }
                y = 26;
                animation = 106;
            } else if (worldY > Camera.viewY + 165) {
                if (hideOffscreenMarker) {
                    return;
                }
                y = 188;
            } else {
                y = worldY - Camera.viewY + 25;
            }
            int x;
            if (worldX < Camera.viewX) {
                if (hideOffscreenMarker) {
                    return;
                }
                x = 1;
                animation = 107;
            } else if (worldX > Camera.viewX + 176) {
                if (hideOffscreenMarker) {
                    return;
                }
                x = 126;
                animation = 108;
            } else {
                x = worldX - Camera.viewX;
            }
            // Up and down arrows keep x within 11 to 165; side arrows move a y below 37 to 41 and
            // a y above 178 to 178.
            if (animation != 107 && animation != 108) {
                if (x < 11) {
                    x = 11;
                } else if (x > 165) {
                    x = 165;
                }
            } else if (y < 37) {
                y = 41;
            } else if (y > 178) {
                y = 178;
            }
            drawMarkerArrow(graphics, x, y, false, animation);
            return;
        }
    }

    /**
     * Markers show only on screens 0 and 92 or in gameState 15, and never during a dialog or while
     * a script screen is requested.
     */
    static boolean canShowMarker() {
        if (screenId != 0 && screenId != 92 && gameState != 15 || dialogActive || nextScreenId == 16) {
            return false;
        }
        return true;
    }

    /**
     * Scrolls the rumor 3 pixels per frame across the top bar on screen 0 once its deadline
     * passes. When the text has fully left the screen, or when another screen or a dialog is
     * active, the ticker restarts from the right edge 15 seconds later. The room-name and money
     * bits are then set so drawTopBar repaints what it covered.
     */
    static void drawRumor(Graphics graphics) {
        if (rumorText == null) {
            return;
        }
        if (screenId == 0 && !dialogActive) {
            if (Camera.elapsedTime < rumorDeadline) {
                return;
            }
            if ((rumorX -= 3) < 176) {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(13034751);
                graphics.fillRect(0, 13, 176, 12);
                font.drawString(graphics, rumorText, rumorX, 16, 20, 1);
            }
            font.measure(rumorText);
            if (rumorX + Sprite.textWidth < 0) {
                rumorDeadline = Camera.elapsedTime + 15000L;
                rumorX = 176;
                dirtyFlags |= 5;
            }
            return;
        }
        dirtyFlags |= 5;
        rumorDeadline = Camera.elapsedTime + 15000L;
        rumorX = 176;
    }

    // The rumor is the part of the text between the first and the last '_'.
    static void setRumor(int textId) {
        // An id of 0 or below clears the rumor. A text with fewer than two '_' gives no rumor;
        // otherwise a_b c_d becomes ...b c..., with newlines turned into spaces.
        if (textId <= 0) {
            rumorText = null;
        } else {
            String text = GloftLVNI.getDialogString(textId);
            int first = text.indexOf(95);
            int last = text.lastIndexOf(95);
            rumorText = first >= 0 && last >= 0 && last > first
                    ? new StringBuffer().append("...").append(text.substring(first + 1, last).replace('\n', ' '))
                    .append("...").toString() : null;
            rumorDeadline = Camera.elapsedTime + 15000L;
        }
        rumorX = 176;
    }

    static void clearMarker() {
        marker[0] = -1;
        marker[1] = -1;
        marker[2] = -1;
        marker[3] = -1;
        marker[4] = -1;
        marker[5] = -1;
        marker[6] = -1;
        marker[7] = 0;
        marker[8] = 0;
    }

    /**
     * Points the marker at an object by id, choosing the kind from the item type; -1 sets no
     * object but still stores textId. Sprite items are aimed at the horizontal centre of their
     * bounds, characters at 49 pixels above their projected feet, and other items at their stored
     * position plus (16, -20).
     */
    static void setMarker(int objectId, int offsetX, int offsetY, int textId) {
        marker[0] = -1;
        marker[1] = -1;
        if (objectId >= 0) {
            int index = Camera.findItemById(objectId, 0, Camera.itemCount - 1);
            short[] object = Camera.itemData[index];
            if (Camera.isSpriteType(object[0])) {
                marker[0] = (short) index;
                marker[1] = 1;
                int[] bounds = Camera.items[index].getBounds();
                // Bounds are 8.8 fixed point, so adding left and right and shifting by 9 averages
                // them: 0x1000 and 0x3000 give 32.
                marker[5] = (short) (Camera.viewX + (bounds[2] + bounds[0] >> 9) + offsetX);
                marker[6] = (short) (Camera.viewY + (bounds[1] >> 8) + offsetY);
            } else if (Camera.isSpawnType(object[0])) {
                Character character = Camera.findCharacter(objectId);
                marker[0] = (short) character.id;
                marker[1] = 0;
                int[] worldPos = {0, 0};
                LevelManager.projectIsometric(character.position[0], character.position[1], worldPos);
                marker[5] = (short) (worldPos[0] + offsetX);
                marker[6] = (short) (worldPos[1] - 49 + offsetY);
            } else {
                marker[0] = (short) index;
                marker[1] = 2;
                marker[5] = (short) (object[2] + 16 + offsetX);
                marker[6] = (short) (object[3] - 8 - 12 + offsetY);
            }
            marker[7] = (short) offsetX;
            marker[8] = (short) offsetY;
            marker[2] = (short) currentRoom;
            markerDrawn = true;
        }
        marker[4] = (short) textId;
    }

    static void setMarkerRoom(int room) {
        marker[3] = (short) room;
    }

    /**
     * Moves one step of the pending amount into the money stat on each call and marks the money
     * display dirty. The last step is clamped, so 100 with a step of 14 goes 14 seven times and
     * then 2.
     */
    public static void updateMoney() {
        Character player = characters[0];
        if (pendingMoney != 0) {
            int step;
            if (pendingMoney > 0) {
                step = Math.min(moneyStep, pendingMoney);
            } else {
                step = Math.max(moneyStep, pendingMoney);
            }
            player.setStat(42, step);
            pendingMoney -= step;
            dirtyFlags |= 4;
        }
    }

    /**
     * Sets a new pending amount that updateMoney pays out in about seven steps; any amount still
     * pending is replaced. scaled multiplies by 5, or with tiered by 10 for amounts of 50 or more.
     * The result is then scaled by Character.moneyRate over 64, and the rate goes back to 64.
     */
    public static void addMoney(int amount, boolean scaled, boolean tiered) {
        if (scaled) {
            if (tiered) {
                if (Math.abs(amount) <= 49) {
                    amount *= 5;
                } else {
                    amount *= 10;
                }
            } else {
                amount *= 5;
            }
        }
        int total = amount * Character.moneyRate / 64;
        Character.moneyRate = 64;
        pendingMoney = total;
        // Amounts smaller than 7 would get a step of 0, so they are paid in one step instead: 5
        // goes at once, while 70 goes in steps of 10.
        if ((moneyStep = total / 7) == 0) {
            moneyStep = pendingMoney;
        }
    }

    /**
     * Restores the backdrop behind the prompt strip and blinks the prompt, 6 frames on and 6 off,
     * with a 1-pixel shadow.
     */
    public static void refreshMenu() {
        graphics.setClip(0, 185, 176, 23);
        graphics.drawImage(backdrop, 0, 0, 20);
        if (frameCount % 12L < 6L) {
            font.drawString(graphics, GloftLVNI.getString(28), 89, 193, 17, 1);
            font.drawString(graphics, GloftLVNI.getString(28), 88, 192, 17, 0);
        }
    }

    static void setScene(int newScene) {
        scene = newScene;
    }

    /**
     * Back to scene 1 with scenario status 0 and no money.
     */
    static void resetScene() {
        scene = 1;
        Character.setScenarioStatus(0, 0);
        characters[0].stats[42] = 0;
    }

    public static void runAction(int action, int value) {
        runActionWithTarget(action, value, -1);
    }

    /**
     * Maps action codes to Camera action calls; codes 5 and 10, and any code not listed, do
     * nothing. Code 2 passes target instead of value.
     */
    public static void runActionWithTarget(int action, int value, int target) {
        switch (action) {
            case 0:
                Camera.stopAction();
                return;
            case 1:
                Camera.startAction(value, 0, false);
                return;
            case 2:
                Camera.startAction(target, 2, false);
                return;
            case 4:
                Camera.setAction(value, 0);
                return;
            case 5:
                return;
            case 6:
                Camera.setAction(value, 1);
                return;
            case 7:
                Camera.startAction(value, 1, Camera.followTarget != -1 && Camera.followCount > 0);
                return;
            case 8:
                Camera.startAction(value, 1, false);
                break;
            case 10:
                return;
            default:
                break;
        }
    }

    /**
     * Turns the held direction keys into an isometric walk, checking combinations first. Up with
     * right, or diagonal slot 8, walks (0, -721); a single right walks (512, -512); plain up or
     * down keeps the current flip of the player part. Only the first matching case applies each
     * frame.
     */
    public static void handleMovement() {
        AnimatedPart playerPart = parts[0];
        Character player = characters[0];
        int left = keyStates[3] > 0 ? 1 : 0;
        int right = keyStates[4] > 0 ? 1 : 0;
        int up = keyStates[1] > 0 ? 1 : 0;
        int down = keyStates[2] > 0 ? 1 : 0;
        if (up != 0 && right != 0 || keyStates[8] > 0) {
            player.walk(0, -721, 6, 0);
            return;
        }
        if (up != 0 && left != 0 || keyStates[7] > 0) {
            player.walk(-721, 0, 6, 1);
            return;
        }
        if (down != 0 && right != 0 || keyStates[10] > 0) {
            player.walk(721, 0, 4, 0);
            return;
        }
        if (down != 0 && left != 0 || keyStates[9] > 0) {
            player.walk(0, 721, 4, 1);
            return;
        }
        if (right != 0) {
            player.walk(512, -512, 4, 0);
            return;
        }
        if (left != 0) {
            player.walk(-512, 512, 4, 1);
            return;
        }
        if (up != 0) {
            player.walk(-768, -768, 7, playerPart.transform);
            return;
        }
        if (down != 0) {
            player.walk(768, 768, 5, playerPart.transform);
        }
    }

    /**
     * A release of key slot 13 without select opens the confirm screen 26 in gameState 16 and
     * returns true. A release of slot 14 opens the pause screen 32 and returns false. Both
     * remember the index of the sound that was playing and stop the sound.
     */
    public static boolean handleSoftKeys() {
        if (keyStates[13] < 0 && !selectPressed) {
            gameState = 16;
            returnScreen = screenId;
            screenId = 26;
            pendingSound = GloftLVNI.currentSoundIndex();
            GloftLVNI.stopSound();
            Character.stateFlags &= ~0x100;
            screenFrame = 0;
            return true;
        }
        if (keyStates[14] < 0) {
            returnScreen = screenId;
            screenId = 32;
            pendingSound = GloftLVNI.currentSoundIndex();
            GloftLVNI.stopSound();
            if (justResumed) {
                subState = -2;
            } else {
                subState = -1;
            }
        }
        return false;
    }

    /**
     * Chooses the player's next idle animation once the current one has finished. A locked
     * animation keeps playing until something else replaces it.
     */
    public static void updateIdleAnimation() {
        AnimatedPart playerPart = parts[0];
        if (Camera.lockedAnimation != -1) {
            if (playerPart.animIndex == Camera.lockedAnimation) {
                return;
            }
            Camera.lockedAnimation = -1;
        }
        if (Character.idleTime > 0L && playerPart.isAnimationDone()) {
            boolean alternate = Character.isAltAnimation(playerPart.animIndex);
            if (Character.state == 85) {
                playerPart.setAnimation(alternate ? 88 : 87, false);
                return;
            }
            if (Character.state == 91) {
                playerPart.setAnimation(alternate ? 94 : 93, false);
                return;
            }
            int special = Character.state != 0 ? 1 : 0;
            // During a special state, or for the first 6 seconds of idling, the standing pose is
            // kept, in its alternate variant when the current animation is one. From 6 to 7
            // seconds animation 3 plays.
            if (special != 0 || Character.idleTime < 6000L) {
                if (Character.isAltAnimation(playerPart.animIndex)) {
                    playerPart.setAnimation(special != 0 ? 9 : 1, false);
                    return;
                }
                playerPart.setAnimation(special != 0 ? 8 : 0, false);
                return;
            }
            if (Character.idleTime < 7000L && playerPart.isAnimationDone()) {
                playerPart.setAnimation(3, false);
                return;
            }
            if (Character.idleTime >= 7000L && playerPart.isAnimationDone()) {
                // After 7 seconds a roll below 10 plays animation 3, a roll below 50 plays
                // animation 2, and any other roll plays 0.
                int roll = GloftLVNI.random(0, 100);
                if (roll < 10) {
                    playerPart.setAnimation(3, false);
                    return;
                }
                if (roll < 50) {
                    playerPart.setAnimation(2, false);
                    return;
                }
                playerPart.setAnimation(0, false);
            }
        }
    }

    /**
     * Creates the 15 key slots and starts in gameState 3.
     */
    MainCanvas() {
        keyStates = new byte[15];
        keyBuffer = new byte[15];
        gameState = 3;
    }

    /**
     * Marks the canvas hidden so run stops repainting, drops all key state so no key stays held,
     * and calls savePlayback.
     */
    private static void onHide() {
        hidden = true;
        clearKeys();
        GloftLVNI.savePlayback();
    }

    /**
     * Forces a full redraw and resets the frame clock so the hidden time is not counted as one
     * frame. In gameState 7 outside cutscenes on the listed play screens, the pause screen 32
     * opens with the stored sound carried over and resumePlayback is not called; in all other
     * cases playback resumes.
     */
    private static void onShow() {
        forceRedraw = true;
        justResumed = true;
        hidden = false;
        lastFrameTime = System.currentTimeMillis();
        if (gameState == 7 && !cutscene && (screenId == 0 || screenId == 1 || screenId == 90 || screenId == 91
                || screenId == 92 || screenId == 93 || screenId == 94 || screenId == 95 || screenId == 96)) {
            returnScreen = screenId;
            subState = -1;
            menuState[0] = 0;
            resumeMenu = true;
            nextScreenId = 32;
            pendingSound = GloftLVNI.pendingSound;
            GloftLVNI.pendingSound = -1;
            return;
        }
        GloftLVNI.resumePlayback();
    }

    public final void hideNotify() {
        onHide();
    }

    public final void showNotify() {
        onShow();
    }

    static void quit() {
        gameState = -1;
    }

    /**
     * Game thread: repaints while visible and waits so each pass takes at least 66 ms. If the time
     * spent is negative or one second or more, the wait is skipped. destroyApp runs once gameState
     * goes negative.
     */
    public final void run() {
        setFullScreenMode(true);
        running = true;
        while (gameState >= 0) {
            frameStartTime = System.currentTimeMillis();
            if (!hidden) {
                long now = System.currentTimeMillis();
                // a long gap between frames means the application was suspended without a hide notification
                if (lastTickTime > 0L && now - lastTickTime > 3000L
                        && (gameState == 7 || gameState == 5 || gameState == 4 || Character.pendingMessage != null
                        || gameState == 18) && screenId != 22) {
                    // Hiding and showing again clears the keys and, on play screens, opens the
                    // pause menu just as a real suspend would.
                    onHide();
                    onShow();
                    now = System.currentTimeMillis();
                }
                lastTickTime = now;
                repaint();
                serviceRepaints();
            }
            long spent = System.currentTimeMillis() - frameStartTime;
            if (spent < 1000L && spent >= 0L) {
                while (System.currentTimeMillis() - frameStartTime < 66L) {
                    Thread.yield();
                }
            }
        }
        GloftLVNI.instance.destroyApp(true);
    }

    /**
     * Advances the frame clocks and runs update, render and tick, then takes the key snapshot for
     * the next frame and clears the one-frame flags. Exceptions are printed and swallowed, so one
     * bad frame does not stop the game.
     */
    public final void paint(Graphics graphics) {
        if (running && !hidden) {
            frameDelta = (lastPaintTime = System.currentTimeMillis()) - lastFrameTime;
            lastFrameTime = lastPaintTime;
            elapsedTime += frameDelta;
            frameCount += 1L;
            try {
                MainCanvas.graphics = graphics;
                graphics.translate(0, 0);
                if (firstFrame) {
                    ScreenRenderer.updateGame();
                    ScreenRenderer.renderScreen();
                    GameTicker.update();
                    firstFrame = false;
                } else {
                    ScreenRenderer.updateGame();
                    ScreenRenderer.renderScreen();
                    GameTicker.update();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The key snapshot comes after the update, so a press is seen by every handler of the
            // next frame at once.
            updateKeys();
            justResumed = false;
            forceRedraw = false;
            markerDrawn = false;
        }
        forceRedraw = false;
    }

    /**
     * Starts a hold count of 1 in the key's slot. A slot that is already counting is left alone,
     * so auto-repeat does not restart it; a released slot not yet consumed restarts from 0.
     */
    protected final void keyPressed(int keyCode) {
        int key = mapKey(keyCode);
        if (keyBuffer[key] > 0) {
            return;
        }
        if (keyBuffer[key] < 0) {
            keyBuffer[key] = 0;
        }
        if (keyBuffer[key] < 126) {
            keyBuffer[key]++;
        }
    }

    protected final void keyReleased(int keyCode) {
        // Negating keeps the hold length: a key held for 4 frames becomes -4.
        int key = mapKey(keyCode);
        // a negative count marks a key that was released
        if (keyBuffer[key] > 0) {
            keyBuffer[key] = (byte) -keyBuffer[key];
        }
    }

    /**
     * Maps a key code to one of 15 slots. The code for key 5 goes to slot 5, the other digit codes
     * and the '*' and '#' codes go to fixed slots, and codes 6 and 7 of either sign go to 14 and
     * 13. The MIDP game actions UP, LEFT, RIGHT, DOWN and FIRE go to 1, 3, 4, 2 and 5. Anything
     * else, or a failing getGameAction, goes to slot 0.
     */
    private int mapKey(int keyCode) {
        navigationKey = false;
        if (keyCode != -6 && keyCode != 6) {
            if (keyCode != -7 && keyCode != 7) {
                if (keyCode == 53) {
                    return 5;
                }
                int code = Math.abs(keyCode);
                if (code == 35) {
                    return 12;
                }
                if (code == 42) {
                    return 11;
                }
                if (code == 48) {
                    return 6;
                }
                if (code == 49) {
                    return 7;
                }
                if (code == 50) {
                    return 1;
                }
                if (code == 51) {
                    return 8;
                }
                if (code == 52) {
                    return 3;
                }
                if (code == 54) {
                    return 4;
                }
                if (code == 55) {
                    return 9;
                }
                if (code == 56) {
                    return 2;
                }
                if (code == 57) {
                    return 10;
                }
                try {
                    int gameAction = getGameAction(keyCode);
                    if (gameAction == 1) {
                        navigationKey = true;
                        return 1;
                    }
                    if (gameAction == 2) {
                        navigationKey = true;
                        return 3;
                    }
                    if (gameAction == 5) {
                        navigationKey = true;
                        return 4;
                    }
                    if (gameAction == 6) {
                        navigationKey = true;
                        return 2;
                    }
                    if (gameAction != 8) {
                        return 0;
                    }
                    navigationKey = true;
                    return 5;
                } catch (Exception ignored) {
                    return 0;
                }
            }
            return 13;
        }
        return 14;
    }

    /**
     * Copies keyBuffer into keyStates for this frame and ages the buffer: releases are seen for
     * one frame and then cleared, and hold counts grow up to 126. Slots 13 and 14 are negated
     * after their first frame, so a held soft key reads 1, then -2, then 0, like one press
     * followed by a release.
     */
    static void updateKeys() {
        selectPressed = false;
        anyKeyHeld = false;
        // Select counts when slot 5 was just pressed (1) or pressed and released within one frame
        // (-1). selectFromPause records whether that happened on the pause screen.
        if (keyBuffer[5] == 1 || keyBuffer[5] == -1) {
            if (screenId == 32) {
                selectFromPause = true;
            } else {
                selectFromPause = false;
            }
            selectPressed = true;
        }
        for (int key = 0; key < 15; key++) {
            keyStates[key] = keyBuffer[key];
            if (keyBuffer[key] != 0) {
                if (keyBuffer[key] < 0) {
                    keyBuffer[key] = 0;
                } else if (keyBuffer[key] < 126) {
                    anyKeyHeld = true;
                    keyBuffer[key]++;
                    if (key >= 13) {
                        keyBuffer[key] = (byte) -keyBuffer[key];
                    }
                }
            }
        }
    }

    /**
     * Drops the select flag and every key slot in both the snapshot and the buffer.
     */
    static void clearKeys() {
        selectPressed = false;
        for (int key = 0; key < 15; key++) {
            keyStates[key] = 0;
            keyBuffer[key] = 0;
        }
    }

    /**
     * Builds the badge image once: the label width plus 16 by the line height plus 16, filled with
     * seven nested rectangles, each one pixel smaller on every side, and the label centred on top.
     */
    static void ensureLogoLoaded() {
        if (badgeImage == null) {
            String label = GloftLVNI.getString(4);
            font.measure(label);
            int width = Sprite.textWidth + 16;
            int height = Sprite.lineHeight + 16;
            badgeImage = Image.createImage(width, height);
            Graphics graphics = badgeImage.getGraphics();
            graphics.setColor(3678400);
            graphics.fillRect(0, 0, width, height);
            graphics.setColor(35064);
            graphics.fillRect(1, 1, width - 2, height - 2);
            graphics.setColor(1632504);
            graphics.fillRect(2, 2, width - 4, height - 4);
            graphics.setColor(16316664);
            graphics.fillRect(3, 3, width - 6, height - 6);
            graphics.setColor(1632504);
            graphics.fillRect(4, 4, width - 8, height - 8);
            graphics.setColor(524296);
            graphics.fillRect(5, 5, width - 10, height - 10);
            graphics.setColor(8404931);
            graphics.fillRect(6, 6, width - 12, height - 12);
            font.drawString(graphics, label, width >> 1, 8 + (height - 12 - Sprite.lineHeight >> 1), 17, 0);
        }
    }

    /**
     * Slides the badge in the top-right corner, redrawing the backdrop under it first. The offset
     * grows by badgeSpeed until it reaches the image height, then resets to 0 with the speed
     * reversed, so the badge next slides upward out of view and stops once the offset falls below
     * minus the height. A positive offset still draws the badge at y 0.
     */
    static void drawBadge(Graphics graphics) {
        if (badgeImage != null && badgeOffset >= (byte) -badgeImage.getHeight()) {
            if ((badgeOffset += badgeSpeed) >= badgeImage.getHeight()) {
                badgeOffset = 0;
                badgeSpeed = (byte) -badgeSpeed;
            }
            graphics.setClip(176 - badgeImage.getWidth(), 0, badgeImage.getWidth(), badgeImage.getHeight());
            graphics.drawImage(backdrop, 0, 0, 20);
            if (badgeOffset >= 0) {
                graphics.drawImage(badgeImage, 176 - badgeImage.getWidth(), 0, 0);
            } else {
                graphics.drawImage(badgeImage, 176 - badgeImage.getWidth(), badgeOffset, 0);
            }
            graphics.setClip(0, 0, 176, 220);
            return;
        }
    }

    /**
     * Sends the game back to gameState 3 with skipLoad set.
     */
    public static void restart() {
        subState = 0;
        skipLoad = true;
        gameState = 3;
    }

    /**
     * Draws the panel part twice, first as the frame (animation 48 for subStates 0, 1, 2 and 63,
     * otherwise 47) and then as the highlight (50 for subStates 4 to 9, otherwise 49). For
     * subStates 4 to 9 it adds the cursor bar.
     */
    public static void setupPanel(AnimatedPart part) {
        int frameAnimation = 47;
        int highlightAnimation = 49;
        if (subState == 0 || subState == 1 || subState == 63 || subState == 2) {
            frameAnimation = 48;
        }
        if (subState >= 4 && subState <= 9) {
            highlightAnimation = 50;
        }
        part.setAnimation(frameAnimation, false);
        part.draw(graphics);
        part.setAnimation(highlightAnimation, false);
        part.draw(graphics);
        if (subState >= 4 && subState <= 9) {
            drawPanelCursor(graphics);
        }
    }

    public static void drawCursorAt(Graphics graphics, int x, int y) {
        fillGradient(graphics, x, y, 165, 15, -16764942, -7710721, false, true);
    }

    /**
     * Uses a copy of layout part 8 to read marker 34 without changing the shared part. subStates 5
     * and 8 move the bar down 16 pixels and subState 9 down 32.
     */
    public static void drawPanelCursor(Graphics graphics) {
        if (subState > 9) {
            return;
        }
        AnimatedPart layout = new AnimatedPart(partSet[8]);
        layout.setAnimation(33, false);
        int[] point = layout.getMarkerPosition(34);
        if (point != null) {
            if (subState == 5 || subState == 8) {
                point[1] += 16;
            }
            if (subState == 9) {
                point[1] += 32;
            }
            drawCursorAt(graphics, point[0], point[1]);
        }
    }

    /**
     * On the zone screen 1 this restores the saved zone camera and leaves, to script screen 16 in
     * a cutscene or otherwise to the remembered screen or screen 0. On other screens, except
     * screen 22, it finds the zone under the character. When that zone's camera position differs
     * from the saved one, it saves it and switches to screen 1 unless gameState is 20.
     */
    static void updateCameraZone(Character character) {
        int[] screenPos = new int[2];
        LevelManager.toScreenCoords(character.position[0], character.position[1], screenPos);
        short[] object = null;
        if (screenId == 1) {
            Camera.viewX = roomCameraX;
            Camera.viewY = roomCameraY;
            if (cutscene) {
                nextScreenId = 16;
            } else {
                if (lastMenu == -1) {
                    nextScreenId = 0;
                } else {
                    nextScreenId = lastMenu;
                }
                runActionWithTarget(8, currentZone, -1);
            }
            lastMenu = -1;
            return;
        }
        if (screenId != 22) {
            int zoneId = LevelManager.getScreenRegion(screenPos);
            currentZone = -1;
            // A forced zone wins over the nearest one. Without a region hit, snapToAnyZone or a
            // forced zone, currentZone stays -1.
            if (Camera.snapToAnyZone || Camera.forcedZone >= 0 || zoneId != -1) {
                if ((currentZone = Camera.forcedZone >= 0 ? Camera.forcedZone : LevelManager.findNearestZone(screenPos)) != -1
                        && ((object = Camera.itemData[currentZone])[2] != roomCameraX || object[3] != roomCameraY)) {
                    roomCameraX = object[2];
                    roomCameraY = object[3];
                    if (gameState != 20) {
                        lastMenu = screenId;
                        nextScreenId = 1;
                        Camera.cachedView = null;
                        // Marks one soft-key bar bit and the clock dirty for the new view.
                        dirtyFlags = (dirtyFlags |= 0x10) | 2;
                    }
                }
                if (Camera.snapToAnyZone) {
                    // lastView is set to -10000 so it cannot match the new view.
                    Camera.lastViewX = -10000;
                    Camera.lastViewY = -10000;
                    if (object != null) {
                        roomCameraX = object[2];
                        roomCameraY = object[3];
                        Camera.viewX = roomCameraX;
                        Camera.viewY = roomCameraY;
                    } else {
                        roomCameraX = -1;
                        roomCameraY = -1;
                    }
                    if (screenId == 0) {
                        Camera.drawFrame(graphics, true, true);
                    }
                }
            }
        }
    }

    /**
     * Places the character's projected point at the screen centre (88, 110).
     */
    public static void centerCamera(Character character) {
        int[] worldPos = new int[2];
        LevelManager.projectIsometric(character.position[0], character.position[1], worldPos);
        Camera.viewX = worldPos[0] - 88;
        Camera.viewY = worldPos[1] - 110;
    }

    // Puts the next card of the deck into the first free slot; the deck's last byte is its deal pointer.
    private static boolean dealCard(byte[] hand, byte[] deck) {
        // Returns true while the hand still has free slots after this card, and false once it is
        // full or was already full. The deck's pointer byte advances with every card dealt.
        for (int slot = 0; slot < hand.length; slot++) {
            if (hand[slot] == -1) {
                hand[slot] = deck[deck[deck.length - 1]++];
                if (slot + 1 < hand.length) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Counts cards up to the first empty slot.
     */
    private static int countCards(byte[] hand) {
        int count = 0;
        for (int slot = 0; slot < hand.length && hand[slot] != -1; slot++) {
            count++;
        }
        return count;
    }

    /**
     * Mode 0 falls through and sets both decks; mode 1 sets only the player's deck and mode 2 only
     * the dealer's.
     */
    public static void setDecks(int deck, int mode) {
        switch (mode) {
            case 0:
                playerDeck = deck;
            case 2:
                dealerDeck = deck;
                break;
            case 1:
                playerDeck = deck;
                return;
            default:
                break;
        }
    }

    /**
     * Cards are sequence frames 0 to 51 of sprite set 5; frame 52 is the card back and 53 the
     * table.
     */
    private static void drawCard(int card, int x, int y) {
        spriteSet[5].paintSequenceFrame(graphics, card, 0, x, y, 0, 0, 0);
    }

    private static void drawCardBack(int x, int y) {
        spriteSet[5].paintSequenceFrame(graphics, 52, 0, x, y, 0, 0, 0);
    }

    private static void drawTable(int x, int y) {
        spriteSet[5].paintSequenceFrame(graphics, 53, 0, 88, y, 0, 0, 0);
    }

    public static void setMinigameParam(int index, int value) {
        minigameParams[index] = (byte) value;
    }

    /**
     * Returns -1 for the unset byte and the unsigned value otherwise, so 200, stored as a negative
     * byte, reads back as 200; 255 cannot be told apart from unset.
     */
    private static int getMinigameParam(int index) {
        if (minigameParams[index] == -1) {
            return -1;
        }
        return minigameParams[index] & 0xff;
    }

    public static void clearMinigameParams() {
        for (int index = 0; index < 5; index++) {
            minigameParams[index] = -1;
        }
    }

    private static void startMinigameScript(int index) {
        int scriptId = getMinigameParam(index);
        if (scriptId != -1) {
            beginScript(scriptId, 0);
        }
    }

    /**
     * Loads the card sprites, takes the stake from the action price and refills deck 0 in order
     * before the first shuffle.
     */
    public static void startBlackjack() {
        Sprite.initCache();
        GloftLVNI.openResource("/18");
        loadSpriteSet(5, spriteSet, 5, true, true, 1, true);
        GloftLVNI.closeResource();
        stake = Camera.getActionPrice();
        skillGain = 0;
        byte[] deck = decks[0];
        for (int card = 0; card < 52; card++) {
            deck[card] = (byte) card;
        }
        minigameState = 0;
        nextScreenId = 89;
    }

    /**
     * Runs one frame of blackjack. Step 0 shuffles and deals, 1 is the player's turn, 2 the
     * dealer's, 3 to 6 show the result (win, loss, natural, push) and 7 asks whether to leave. The
     * table and hands are redrawn every frame after the step.
     */
    public static void updateBlackjack(Graphics graphics) {
        switch (minigameState) {
            case 0:
                {
                    byte[] deck = decks[0];
                    // Resets deck 0's pointer and swaps 50 random pairs, then deals two cards to
                    // each side from the decks chosen by setDecks.
                    deck[deck.length - 1] = 0;
                    for (int swap = 0; swap < 50; swap++) {
                        byte first = (byte) GloftLVNI.random(0, 52);
                        byte second = (byte) GloftLVNI.random(0, 52);
                        byte card = deck[first];
                        deck[first] = deck[second];
                        deck[second] = card;
                    }
                    for (int slot = 0; slot < playerHand.length; slot++) {
                        playerHand[slot] = -1;
                        dealerHand[slot] = -1;
                    }
                    dealCard(playerHand, decks[playerDeck]);
                    dealCard(playerHand, decks[playerDeck]);
                    dealCard(dealerHand, decks[dealerDeck]);
                    dealCard(dealerHand, decks[dealerDeck]);
                    minigameState = 1;
                    clearKeys();
                    break;
                }
            case 1:
                if (!selectPressed && keyStates[5] >= 0 && keyStates[14] == 0 && keyStates[13] == 0) {
                    break;   // no key yet: clearKeys below would drop a press made before the next frame
                }
                // Select, a slot-5 release or any slot-14 event draws a card; a slot-13 event
                // stands.
                if (!selectPressed && keyStates[5] >= 0 && keyStates[14] == 0) {
                    if (keyStates[13] != 0) {
                        minigameState = 2;
                    }
                } else {
                    GloftLVNI.playSound(24);
                    if (!dealCard(playerHand, decks[playerDeck])) {
                        minigameState = 2;
                    }
                    // On a bust, a roll of at most stats[35] takes back the last card and deals
                    // another; only a second bust ends the turn.
                    if (handValue(playerHand) > 21) {
                        int luck = characters[0].stats[35];
                        int roll = GloftLVNI.random(0, 100);
                        if (roll <= luck) {
                            // a lucky player gets the busting card replaced
                            for (int slot = 0; slot < playerHand.length; slot++) {
                                if (playerHand[slot] == -1) {
                                    playerHand[slot - 1] = -1;
                                } else if (slot == playerHand.length - 1) {
                                    playerHand[slot] = -1;
                                }
                            }
                            if (!dealCard(playerHand, decks[playerDeck])) {
                                minigameState = 2;
                            }
                        }
                        if (handValue(playerHand) > 21) {
                            minigameState = 2;
                        }
                    }
                }
                clearKeys();
                break;
            case 2:
                {
                    int dealerTotal = handValue(dealerHand);
                    int playerTotal = handValue(playerHand);
                    // The dealer takes one card per frame while the player has not bust and the
                    // dealer is under 17 or not ahead; a full hand stops the dealer.
                    if (playerTotal <= 21 && (dealerTotal < 17 || dealerTotal <= playerTotal)) {
                        GloftLVNI.playSound(24);
                        if (dealCard(dealerHand, decks[dealerDeck])) {
                            break;
                        }
                    }
                    settleBlackjack();
                    break;
                }
            case 3:
            case 4:
            case 5:
            case 6:
                // When the player can no longer cover the stake, the game ends as soon as the
                // money counter has finished.
                if (characters[0].stats[42] < stake) {
                    if (pendingMoney == 0) {
                        endBlackjack();
                    }
                    return;
                }
                if (!selectPressed && keyStates[5] >= 0 && keyStates[14] == 0 && keyStates[13] == 0) {
                    break;   // no key yet: clearKeys below would drop a press made before the next frame
                }
                // Slot 13 asks whether to leave, with the second choice highlighted; any confirm
                // deals a new round.
                if (!selectPressed && keyStates[5] >= 0 && keyStates[14] == 0) {
                    if (keyStates[13] != 0) {
                        queueDialog(GloftLVNI.getString(1116), 107, null, -1, false, false);
                        choiceIndex = 1;
                        resultState = minigameState;
                        minigameState = 7;
                        tableDirty = true;
                    }
                } else {
                    minigameState = 0;
                }
                clearKeys();
                break;
            case 7:
                {
                    // Choice 0 leaves the table; any other choice brings back the saved result
                    // step.
                    drawDialog(graphics);
                    if (dialogTail == dialogHead) {
                        if (choiceIndex == 0) {
                            endBlackjack();
                            return;
                        }
                        minigameState = resultState;
                        tableDirty = true;
                    }
                    break;
                }
            default:
                break;
        }
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.fillRect(0, 25, 176, 195);
        if (tableDirty) {
            Camera.drawTableBackground();
            Camera.drawTableFront();
            tableDirty = false;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 25, 176, 165);
        drawTable(88, 120);
        // The new-round and leave labels show only while money plus the amount still being paid
        // out covers the stake.
        if ((minigameState == 3 || minigameState == 4 || minigameState == 5 || minigameState == 6)
                && characters[0].stats[42] + pendingMoney >= stake) {
            font.drawString(graphics, GloftLVNI.getString(1083), 1, 206, 20, 0);
            spriteSet[4].paintSequenceFrame(graphics, 31, 0, 13, 218, 0, 0, 0);
            font.drawString(graphics, GloftLVNI.getString(1084), 175, 206, 24, 0);
            spriteSet[4].paintSequenceFrame(graphics, 31, 0, 163, 218, 0, 0, 0);
        }
        if (minigameState == 1) {
            font.drawString(graphics, GloftLVNI.getString(1070), 1, 206, 20, 0);
            spriteSet[4].paintSequenceFrame(graphics, 31, 0, 13, 218, 0, 0, 0);
            font.drawString(graphics, GloftLVNI.getString(1071), 175, 206, 24, 0);
            spriteSet[4].paintSequenceFrame(graphics, 31, 0, 163, 218, 0, 0, 0);
        }
        drawHand(playerHand, 88, 127, 0);
        // The dealer's first card stays face down until the dealer's turn.
        drawHand(dealerHand, 88, 60, minigameState < 2 ? 1 : 0);
        switch (minigameState) {
            case 3:
                font.drawString(graphics, GloftLVNI.getString(1072), 88, 110, 3, 0);
                break;
            case 4:
                font.drawString(graphics, GloftLVNI.getString(1073), 88, 110, 3, 0);
                break;
            case 5:
                font.drawString(graphics, GloftLVNI.getString(1076), 88, 110, 3, 0);
                break;
            case 6:
                font.drawString(graphics, GloftLVNI.getString(1075), 88, 110, 3, 0);
                break;
            default:
                break;
        }
        int playerTotal = handValue(playerHand);
        font.drawString(graphics,
                new StringBuffer().append(GloftLVNI.getString(1077)).append(String.valueOf(playerTotal)).toString(), 88,
                120, 3, 0);
        if (minigameState >= 2) {
            int dealerTotal = handValue(dealerHand);
            font.drawString(graphics,
                    new StringBuffer().append(GloftLVNI.getString(1080)).append(String.valueOf(dealerTotal)).toString(),
                    88, 100, 3, 0);
        }
    }

    /**
     * Centres the cards on x 88 at 30-pixel spacing, counting each card as 20 wide: 3 cards start
     * at 88 - 40 = 48. The first hiddenCount cards are drawn as backs.
     */
    private static void drawHand(byte[] hand, int x, int y, int hiddenCount) {
        int drawn = 0;
        int count;
        for (count = 0; count < hand.length && hand[count] != -1; count++) {}
        int cardX = 88 - (count * 20 + (count - 1) * 10) / 2;
        for (; drawn < hiddenCount; drawn++) {
            drawCardBack(cardX, y);
            cardX += 30;
        }
        for (; drawn < count; drawn++) {
            drawCard(hand[drawn], cardX, y);
            cardX += 30;
        }
    }

    /**
     * Sets the money rate to 0, resets both decks' pointers, frees the card sprites, returns to
     * screen 5 and adds any positive skill gain to stat 35.
     */
    private static void endBlackjack() {
        Character.moneyRate = 0;
        byte[] deck = decks[playerDeck];
        deck[deck.length - 1] = 0;
        byte[] otherDeck = decks[dealerDeck];
        otherDeck[otherDeck.length - 1] = 0;
        spriteSet[5] = null;
        nextScreenId = 5;
        if (skillGain > 0) {
            Character.addStats(35, skillGain, -1, -1, -1, -1);
        }
    }

    /**
     * Decides the result step and pays stake times a multiplier through addMoney. A win (3) pays 1
     * and gains 2 skill, a loss (4) takes 1 and costs 1, a two-card 21 (5) pays 2 and gains 3, and
     * a push (6) pays nothing. Both sides busting counts as a push, and equal totals lose only
     * when the dealer has a two-card 21.
     */
    private static void settleBlackjack() {
        int playerTotal = handValue(playerHand);
        int dealerTotal = handValue(dealerHand);
        if (playerTotal > 21) {
            if (dealerTotal > 21) {
                minigameState = 6;
            } else {
                minigameState = 4;
            }
        } else if (playerTotal == 21 && countCards(playerHand) == 2) {
            if (dealerTotal == 21 && countCards(dealerHand) == 2) {
                minigameState = 6;
            } else {
                minigameState = 5;
            }
        } else if (dealerTotal > 21) {
            minigameState = 3;
        } else if (playerTotal > dealerTotal) {
            minigameState = 3;
        } else if (playerTotal == dealerTotal && (dealerTotal != 21 || countCards(dealerHand) != 2)) {
            minigameState = 6;
        } else {
            minigameState = 4;
        }
        int payout = 0;
        switch (minigameState) {
            case 3:
                skillGain += 2;
                payout = 1;
                break;
            case 4:
                skillGain--;
                payout = -1;
                break;
            case 5:
                skillGain += 3;
                payout = 2;
                break;
            case 6:
                payout = 0;
                break;
            default:
                break;
        }
        addMoney(stake * payout, false, false);
    }

    /**
     * Rank is the card modulo 13, with 0 as the ace. Face cards count 10 and aces 11, then each
     * ace drops to 1 while the total is over 21: ace, king and 5 give 26, reduced to 16.
     */
    private static int handValue(byte[] hand) {
        int total = 0;
        int aces = 0;
        for (int slot = 0; slot < hand.length && hand[slot] != -1; slot++) {
            byte card = hand[slot];
            int rank = card % 13;
            if (rank >= 10 && rank <= 12) {
                rank = 9;
            }
            int value = rank + 1;
            if (value == 1) {
                aces++;
                value = 11;
            }
            total += value;
        }
        for (; aces > 0; aces--) {
            if (total > 21) {
                total -= 10;
            }
        }
        return total;
    }

    /**
     * Loads the cards and picks the opponent: parameter 2, else the first kind-74 spawn in the
     * room, else a temporary character in the first free slot from 28. Reads the mode and tell
     * parameters; mode 0 turns on the tutorial thresholds 600 and 300. Then requests screen 97.
     */
    public static void startPoker() {
        Sprite.initCache();
        Camera.releaseViewBuffer();
        GloftLVNI.openResource("/18");
        loadSpriteSet(5, spriteSet, 5, true, true, 1, true);
        GloftLVNI.closeResource();
        Camera.rebuildViewBuffer();
        int opponentId = getMinigameParam(2);
        pokerMode = (byte) getMinigameParam(3);
        opponentAnimation = -1;
        opponentCreated = false;
        if (opponentId == -1) {
            opponent = null;
            opponentPart = null;
            for (int index = Camera.spawnFirst; index <= Camera.spawnLast; index++) {
                if (Camera.itemData[index][0] == 42 && Camera.itemData[index][5] == 74) {
                    opponent = Camera.findCharacter(Camera.itemData[index][1]);
                    opponentAnimation = (opponentPart = parts[opponent.props[5] & 0xff]).animIndex;
                    break;
                }
            }
            if (opponent == null) {
                opponentCreated = true;
                int slot;
                for (slot = 28; slot < characters.length && characters[slot] != null; slot++) {}
                parts[slot] = new AnimatedPart(sprites[0], 0, 0, null);
                opponent = new Character(-1, slot, 74, false, true);
                characters[slot] = opponent;
                opponentPart = parts[opponent.props[6]];
            }
        } else {
            opponent = Camera.findCharacter(opponentId);
            opponentAnimation = (opponentPart = parts[opponent.props[5] & 0xff]).animIndex;
        }
        // The opponent's flip flags and animation are saved so the end of the game can restore
        // them.
        opponentFlags = opponentPart.transform;
        canQuit = pokerMode == -1;
        if (pokerMode == 0) {
            tutorialThreshold = 600;
            forceWinThreshold = 300;
        }
        if ((opponentTell = getMinigameParam(4)) == -1) {
            opponentTell = GloftLVNI.random(0, tellAnimations.length);
        }
        opponentPart.setAnimation(0, false);
        hideCards = true;
        minigameState = 0;
        nextScreenId = 97;
    }

    /**
     * One frame of poker. Step 0 sets up chips, 1 runs a dialog, 2 deals, 3 waits for call or
     * fold, 5 to 7 settle a win, loss or fold, 8 offers the next hand, 9 asks to quit, 10 ends the
     * game and 11 plays the tutorial. The table, cards and chip counts are drawn after every step.
     */
    public static void updatePoker(Graphics graphics) {
        switch (minigameState) {
            case 0:
                opponentLabel = new StringBuffer().append(GloftLVNI.getString(opponent.stats[1])).append(": ")
                        .toString();
                playerLabel = new StringBuffer().append(nameText).append(": ").toString();
                stakeMultiplier = 1;
                for (int index = 0; index < Camera.roomIds.length; index++) {
                    if (Camera.roomIds[index] == currentRoom) {
                        stakeMultiplier = Camera.roomMultipliers[index];
                    }
                }
                // Room 7 plays with 1000 chips and raises of 200 whatever the multiplier; other
                // rooms start at 1500 times the multiplier with raises of 300.
                if (currentRoom == 7) {
                    startChips = 1000;
                    playerChips = 1000;
                    opponentChips = 1000;
                    raiseAmount = 200;
                } else {
                    startChips = 1500 * stakeMultiplier;
                    playerChips = 1500 * stakeMultiplier;
                    opponentChips = 1500 * stakeMultiplier;
                    raiseAmount = 300;
                }
                dealer = null;
                for (int index = Camera.spawnFirst; index <= Camera.spawnLast; index++) {
                    if (Camera.itemData[index][0] == 42 && Camera.itemData[index][5] == 4) {
                        dealer = Camera.findCharacter(Camera.itemData[index][1]);
                        break;
                    }
                }
                // Only modes -1 and 1 have the dealer announce the tell first.
                if (pokerMode != -1 && pokerMode != 1) {
                    minigameState = 2;
                    break;
                }
                queueDialog(new StringBuffer().append(GloftLVNI.getString(1085))
                        .append(GloftLVNI.getString(1086 + opponentTell)).toString(), 107, dealer, 30, false, false);
                minigameState = 1;
                break;
            case 1:
                {
                    drawDialog(graphics);
                    if (dialogTail == dialogHead) {
                        // After a dialog with choices, the first choice ends the game and any
                        // other goes on to the next-hand step; without choices the first hand is
                        // dealt.
                        if (choiceCount > 0) {
                            if (choiceIndex == 0) {
                                minigameState = 10;
                                break;
                            }
                            minigameState = 8;
                            break;
                        }
                        minigameState = 2;
                    }
                    break;
                }
            case 2:
                dealPoker();
                minigameState = 3;
                break;
            case 3:
                if (!selectPressed && keyStates[5] >= 0 && keyStates[14] == 0 && keyStates[13] == 0) {
                    break;   // no key yet: clearKeys below would drop a press made before the next frame
                }
                // A call reveals the cards and wins exactly when the hand was dealt in the
                // player's favour; folding is refused while all-in.
                if (!selectPressed && keyStates[5] >= 0 && keyStates[14] == 0) {
                    if (!allIn && keyStates[13] != 0) {
                        minigameState = 7;
                    }
                } else {
                    GloftLVNI.playSound(24);
                    hideCards = false;
                    if (playerFavored) {
                        minigameState = 5;
                    } else {
                        minigameState = 6;
                    }
                }
                clearKeys();
                break;
            case 5:
            case 6:
            case 7:
                {
                    // A win or loss moves raiseAmount, or less if either side cannot cover it,
                    // counted in units of the multiplier; a fold costs 50 units. With multiplier
                    // 2, raise 300 and the opponent holding 400, the player wins 200 units, which
                    // is 400 chips.
                    int won = 0;
                    switch (minigameState) {
                        case 5:
                            resultTextId = 1072;
                            if (opponentChips < raiseAmount * stakeMultiplier) {
                                won = opponentChips / stakeMultiplier;
                                break;
                            }
                            if (playerChips < raiseAmount * stakeMultiplier) {
                                won = playerChips / stakeMultiplier;
                                break;
                            }
                            won = raiseAmount;
                            break;
                        case 6:
                            resultTextId = 1073;
                            if (playerChips < raiseAmount * stakeMultiplier) {
                                won = -playerChips / stakeMultiplier;
                                break;
                            }
                            if (opponentChips < raiseAmount * stakeMultiplier) {
                                won = -opponentChips / stakeMultiplier;
                                break;
                            }
                            won = -raiseAmount;
                            break;
                        case 7:
                            resultTextId = 1074;
                            won = -50;
                            break;
                        default:
                            break;
                    }
                    int change = won * stakeMultiplier;
                    playerChips += change;
                    opponentChips -= change;
                    if (playerChips == 50 * stakeMultiplier) {
                        allIn = true;
                    } else {
                        allIn = false;
                    }
                    // In tutorial mode, dropping to the threshold switches to the scripted
                    // tutorial; it runs only once because tutorial step 0 sets the threshold to
                    // -1.
                    if (pokerMode == 0 && playerChips <= tutorialThreshold) {
                        tutorialStep = 0;
                        minigameState = 11;
                        return;
                    }
                    // The game goes on while both sides still hold at least 50 units.
                    if (playerChips >= 50 * stakeMultiplier && opponentChips >= 50 * stakeMultiplier) {
                        minigameState = 8;
                        return;
                    }
                    minigameState = 10;
                    return;
                }
            case 8:
                if (!selectPressed && keyStates[5] >= 0 && keyStates[14] == 0 && keyStates[13] == 0) {
                    break;   // no key yet: clearKeys below would drop a press made before the next frame
                }
                if (!selectPressed && keyStates[5] >= 0 && keyStates[14] == 0) {
                    if (keyStates[13] != 0 && canQuit) {
                        minigameState = 9;
                    }
                } else {
                    minigameState = 2;
                }
                clearKeys();
                break;
            case 9:
                // The quit question defaults to its second choice and is answered through step 1.
                queueDialog(GloftLVNI.getString(1116), 107, null, -1, false, false);
                choiceIndex = 1;
                minigameState = 1;
                break;
            case 10:
                {
                    spriteSet[5] = null;
                    // A net chip gain counts as a win. Room 7 pays the difference as money; other
                    // rooms change stat 42 by a fifth of it, also passing stat 35 with 10 when the
                    // opponent was cleaned out.
                    boolean won = playerChips > startChips;
                    Character.setOutcome(won ? 42 : 74);
                    nextScreenId = 5;
                    if (currentRoom == 7) {
                        addMoney(playerChips - startChips, false, false);
                    } else if (opponentChips < 50 * stakeMultiplier) {
                        Character.addStats(42, (playerChips - startChips) / 5, 35, 10, -1, -1);
                    } else {
                        Character.addStats(42, (playerChips - startChips) / 5, -1, -1, -1, -1);
                    }
                    opponentLabel = null;
                    playerLabel = null;
                    opponentPart.transform = opponentFlags;
                    // A temporary opponent is removed from its slot, while a room character gets
                    // its animation back.
                    if (opponentCreated) {
                        parts[opponent.props[6]] = null;
                        characters[opponent.props[6]] = null;
                    } else {
                        opponentPart.setAnimation(opponentAnimation, false);
                    }
                    // Starts the win or loss script from parameter 0 or 1, then clears all
                    // parameters.
                    if (won) {
                        startMinigameScript(0);
                        clearMinigameParams();
                        return;
                    }
                    startMinigameScript(1);
                    clearMinigameParams();
                    return;
                }
            case 11:
                {
                    // Each time the queue is empty the next tutorial line is queued; step 6
                    // repeats the tell announcement and hands over to step 1.
                    if (pokerMode == 0 && dialogTail == dialogHead) {
                        switch (tutorialStep) {
                            case 0:
                                tutorialThreshold = -1;
                                queueDialog(GloftLVNI.getString(1171), 107, characters[0], 30, false, false);
                                break;
                            case 1:
                                queueDialog(GloftLVNI.getString(1172), 107, dealer, 30, false, false);
                                break;
                            case 2:
                                queueDialog(GloftLVNI.getString(1173), 107, characters[0], 30, false, false);
                                break;
                            case 3:
                                queueDialog(GloftLVNI.getString(1174), 107, dealer, 30, false, false);
                                break;
                            case 4:
                                queueDialog(GloftLVNI.getString(1175), 107, opponent, 30, false, false);
                                break;
                            case 5:
                                queueDialog(GloftLVNI.getString(1176), 107, characters[0], 30, false, false);
                                break;
                            case 6:
                                queueDialog(new StringBuffer().append(GloftLVNI.getString(1085))
                                        .append(GloftLVNI.getString(1086 + opponentTell)).toString(), 107, dealer, 30,
                                        false, false);
                                minigameState = 1;
                                break;
                            default:
                                break;
                        }
                        tutorialStep++;
                    }
                    drawDialog(graphics);
                    break;
                }
            default:
                break;
        }
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.fillRect(0, 25, 176, 195);
        // A finished opponent animation, such as a tell, falls back to animation 0.
        if (opponentPart.isAnimationDone()) {
            opponentPart.setAnimation(0, false);
        }
        opponentPart.transform &= ~1;
        opponentPart.sheet.setPaletteIndex(opponent.props[15]);
        opponentPart.drawAt(graphics, 88, 80, opponentPart.animIndex);
        opponentPart.advanceFrame();
        drawTable(88, 135);
        if (minigameState != 0 && minigameState != 1) {
            drawHandHidden(playerCards, 88, 149, 0);
            // While hideCards is set, both opponent cards and the last two board cards are face
            // down.
            drawHandHidden(opponentCards, 88, 70, hideCards ? 2 : 0);
            drawHandHidden(boardCards, 88, 116, hideCards ? 2 : 0);
        }
        font.drawString(graphics, opponentLabel, 5, 14, 20, 0);
        GloftLVNI.textValue = String.valueOf(opponentChips);
        font.drawString(graphics, GloftLVNI.getString(1127), 5, 26, 20, 0);
        font.drawString(graphics, playerLabel, 5, 41, 20, 0);
        GloftLVNI.textValue = String.valueOf(playerChips);
        font.drawString(graphics, GloftLVNI.getString(1127), 5, 51, 20, 0);
        switch (minigameState) {
            case 3:
                font.drawString(graphics, GloftLVNI.getString(1081), 1, 206, 20, 0);
                spriteSet[4].paintSequenceFrame(graphics, 31, 0, 13, 218, 0, 0, 0);
                if (!allIn) {
                    font.drawString(graphics, GloftLVNI.getString(1082), 175, 206, 24, 0);
                    spriteSet[4].paintSequenceFrame(graphics, 31, 0, 163, 218, 0, 0, 0);
                }
                // During a decision the opponent plays a tell animation every 2 to 4 seconds. On
                // favoured hands the tell is random, but the real one is forced on the second tell
                // if it has not been seen yet; on other hands the real tell is never chosen.
                if ((tellTimer -= frameDelta) < 0L) {
                    tellTimer = GloftLVNI.random(2000, 4000);
                    // the opponent's tell shows when the player is going to win
                    int tell;
                    if (playerFavored) {
                        if (tellCount == 1 && !tellShown) {
                            tell = opponentTell;
                        } else {
                            tell = GloftLVNI.random(0, tellAnimations.length);
                        }
                        if (tell == opponentTell) {
                            tellShown = true;
                        }
                    } else {
                        tell = GloftLVNI.randomExcluding(0, tellAnimations.length, opponentTell);
                    }
                    opponentPart.setAnimation(tellAnimations[tell], false);
                    tellCount++;
                    return;
                }
                break;
            case 8:
                graphics.setColor(0);
                graphics.fillRect(0, 100, 176, 18);
                font.drawString(graphics, GloftLVNI.getString(resultTextId), 88, 110, 3, 0);
                font.drawString(graphics, GloftLVNI.getString(1083), 1, 206, 20, 0);
                spriteSet[4].paintSequenceFrame(graphics, 31, 0, 13, 218, 0, 0, 0);
                if (canQuit) {
                    font.drawString(graphics, GloftLVNI.getString(1084), 175, 206, 24, 0);
                    spriteSet[4].paintSequenceFrame(graphics, 31, 0, 163, 218, 0, 0, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears all hands, picks one fixed deck from index 3 upward, resets its pointer, then deals
     * two cards to each side and five to the board. The side dealt first gets the deck's winning
     * hand.
     */
    private static void dealPoker() {
        hideCards = true;
        for (int slot = 0; slot < playerCards.length; slot++) {
            playerCards[slot] = -1;
            opponentCards[slot] = -1;
        }
        for (int slot = 0; slot < boardCards.length; slot++) {
            boardCards[slot] = -1;
        }
        int deckIndex = GloftLVNI.random(3, decks.length);
        byte[] deck = decks[deckIndex];
        pokerDeck = deck;
        deck[deck.length - 1] = 0;
        int favorChance = -1;
        // Favour chance: 100 below the force-win threshold. Otherwise, outside the tutorial, it is
        // 45 plus a third of stats[35], so 30 gives 55; during the tutorial it is -1, which no
        // roll from 0 up can meet.
        if (playerChips < forceWinThreshold) {
            favorChance = 100;
        } else if (tutorialThreshold == -1) {
            favorChance = 45 + characters[0].stats[35] / 3;
        }
        // the fixed deck orders make the hand dealt first the winning one
        int roll = GloftLVNI.random(0, 100);
        if (roll <= favorChance) {
            dealCard(playerCards, pokerDeck);
            dealCard(playerCards, pokerDeck);
            dealCard(opponentCards, pokerDeck);
            dealCard(opponentCards, pokerDeck);
            playerFavored = true;
        } else {
            dealCard(opponentCards, pokerDeck);
            dealCard(opponentCards, pokerDeck);
            dealCard(playerCards, pokerDeck);
            dealCard(playerCards, pokerDeck);
            playerFavored = false;
        }
        dealCard(boardCards, pokerDeck);
        dealCard(boardCards, pokerDeck);
        dealCard(boardCards, pokerDeck);
        dealCard(boardCards, pokerDeck);
        dealCard(boardCards, pokerDeck);
        tellTimer = GloftLVNI.random(2000, 4000);
        tellShown = false;
        tellCount = 0;
        clearKeys();
    }

    /**
     * Same centring as drawHand, but the last hiddenCount cards are backs: with 5 board cards and
     * 2 hidden, the cards at 18, 48 and 78 show and those at 108 and 138 are backs.
     */
    private static void drawHandHidden(byte[] hand, int x, int y, int hiddenCount) {
        int count;
        for (count = 0; count < hand.length && hand[count] != -1; count++) {}
        int cardX = 88 - (count * 20 + (count - 1) * 10) / 2;
        int firstHidden = count - hiddenCount;
        for (int slot = 0; slot < count; slot++) {
            if (slot >= firstHidden) {
                drawCardBack(cardX, y);
            } else {
                drawCard(hand[slot], cardX, y);
            }
            cardX += 30;
        }
    }

    /**
     * Sets up the dart game. It saves every other placed character, then moves it to (0, 0) out of
     * play, snapshots global state and collects spawn points of kinds 63, 64 and 65. It overrides
     * player stats 8 and 13, switches the outfit by stats[0], spawns the first target and requests
     * screen 91 with 15 shots.
     */
    static void startShooting(int returnRoom) {
        nextRoom = returnRoom;
        // the first pass counts, the second pass stores
        for (int pass = 0; pass < 2; pass++) {
            int count = 0;
            int offset = 0;
            for (int id = 1; id < characters.length; id++) {
                Character character = characters[id];
                if (character != null && character.position[0] >= 0 && character.position[1] >= 0) {
                    if (savedCharacterStates != null) {
                        savedCharacterStates[offset] = id;
                        savedCharacterStates[offset + 1] = character.position[0];
                        savedCharacterStates[offset + 2] = character.position[1];
                        savedCharacterStates[offset + 3] = character.props[20];
                        character.moveTo(0, 0);
                        character.props[20] = 0;
                    }
                    count++;
                    offset += 4;
                }
            }
            if (savedCharacterStates == null) {
                savedCharacterStates = new int[count * 4];
            }
        }
        // Global state is copied rather than shared, so endShootingState can put back the values
        // from before the game.
        savedGlobalState = new byte[Character.globalState.length];
        System.arraycopy(Character.globalState, 0, savedGlobalState, 0, Character.globalState.length);
        darts = new AnimatedPart[3];
        dartCount = 0;
        targetSlots = new int[8];
        targetCount = 0;
        int[] points = null;
        for (int pass = 0; pass < 2; pass++) {
            int count = 0;
            for (int index = Camera.spawnFirst; index <= Camera.spawnLast; index++) {
                short kind = Camera.itemData[index][5];
                if (kind == 64 || kind == 63 || kind == 65) {
                    if (points != null) {
                        points[count] = index;
                    }
                    count++;
                }
            }
            if (points == null) {
                points = new int[count];
            }
        }
        spawnPoints = points;
        Character player = characters[0];
        savedState = player.stats[55];
        savedStat8 = player.stats[8];
        savedStat13 = player.stats[13];
        player.stats[8] = 184;
        player.stats[13] = 1;
        Sprite.initCache();
        Sprite.scratchPixels = null;
        Camera.releaseViewBuffer();
        Character.setActive(false);
        Camera.rebuildViewBuffer();
        if (player.stats[0] == 0) {
            player.setOutfit(33);
        } else {
            player.setOutfit(34);
        }
        spawnTarget();
        targetHit = new byte[8];
        parts[0].setAnimation(0, false);
        nextScreenId = 91;
        shotsLeft = 15;
        hits = 0;
        shootingScore = 0;
        specialCooldown = 0;
        shootingDone = false;
        bonusMode = true;
        endTime = 0L;
        playerControl = -1;
    }

    /**
     * One frame of the dart game: the HUD, target upkeep with a spawn every 60 frames, player
     * movement or a throw, dart flight and hits, then the end check. When the game is done it
     * restores everything, adds the score through setStat on stat 42 and starts the pending room.
     */
    static void updateShooting(Graphics graphics) {
        if (shootingDone) {
            playerControl = 0;
            endShootingState();
            restoreCharacters();
            nextScreenId = 0;
            characters[0].setStat(42, shootingScore);
            if (nextRoom != -1) {
                startRoom(nextRoom);
                nextRoom = -1;
            }
            return;
        }
        AnimatedPart playerPart = parts[0];
        Character player = characters[0];
        if (resetKeysOnReturn) {
            resetKeysOnReturn = false;
            clearKeys();
        }
        graphics.setClip(0, 0, 176, 190);
        graphics.setColor(0);
        graphics.fillRect(0, -3, 176, 28);
        String scoreText = new StringBuffer().append(GloftLVNI.getString(1123)).append(" ").append(shootingScore)
                .toString();
        String suffix = GloftLVNI.getString(1124);
        if (suffix != null) {
            scoreText = new StringBuffer().append(scoreText).append(suffix).toString();
        }
        font.drawString(graphics,
                new StringBuffer().append(GloftLVNI.getString(1121)).append(" ").append(shotsLeft).toString(), 3, 3, 20,
                0);
        font.drawString(graphics, new StringBuffer().append(GloftLVNI.getString(1122)).append("  ").append(hits)
                .append("/").append(15).toString(), 173, 3, 24, 0);
        font.drawString(graphics, scoreText, 88, 12, 17, 0);
        for (int slot = 0; slot < targetSlots.length; slot++) {
            int id = targetSlots[slot];
            Character target;
            // Targets whose props[20] became 0 or whose props[18] went negative are removed.
            if (id != 0 && ((target = characters[id]).props[20] == 0 || target.props[18] < 0)) {
                removeTarget(slot);
            }
        }
        if (shotsLeft > 0 && frameCount >= nextSpawnFrame && targetCount < 8) {
            spawnTarget();
        }
        // A throw is animation 25; the dart is released when that animation finishes.
        if (playerPart.animIndex == 25) {
            if (playerPart.isAnimationDone()) {
                throwDart();
                playerPart.setAnimation(0, false);
            }
        } else if (keyStates[1] <= 0 && keyStates[8] <= 0 && keyStates[4] <= 0 || upSteps <= 0) {
            if (keyStates[3] <= 0 && keyStates[9] <= 0 && keyStates[2] <= 0 || downSteps <= 0) {
                if (!selectFromPause && selectPressed && dartCount < 3 && shotsLeft > 0) {
                    playerPart.transform &= ~1;
                    playerPart.setAnimation(25, false);
                    if (--shotsLeft == 0) {
                        // After the last shot the game waits at most 4 seconds for the targets to
                        // clear.
                        endTime = System.currentTimeMillis() + 4000L;
                    }
                    GloftLVNI.playSound(27);
                } else {
                    playerPart.transform &= ~1;
                    playerPart.setAnimation(0, false);
                }
            } else {
                player.walk(0, 721, 110, 1);
                downSteps--;
                upSteps++;
            }
        } else {
            player.walk(0, -721, 6, 0);
            upSteps--;
            downSteps++;
        }
        int[] screenPos = new int[2];
        for (int index = 0; index < darts.length; index++) {
            int hit = 0;
            AnimatedPart dart = darts[index];
            if (dart != null) {
                // Darts fly along the camera's isometric x axis, with the vertical part moving at
                // half the horizontal rate.
                dart.x += Camera.isoX[0] * 85 << 5 >> 8;
                dart.y += Camera.isoX[1] * 85 << 4 >> 8;
                if (dart.isOnScreen()) {
                    for (int slot = 0; slot < targetSlots.length; slot++) {
                        if (targetHit[slot] != 1) {
                            int id = targetSlots[slot];
                            Character target = characters[id];
                            if (id != 0 && target.props[20] == 1) {
                                LevelManager.toScreenCoords(target.position[0], target.position[1], screenPos);
                                // Hit test: the dart tip against a 28 by 28 box centred on the
                                // target's x, whose top lies 29 pixels above the target's screen
                                // point.
                                int tipX = (dart.x >> 8) - dart.width() / 2;
                                int dartTop = dart.y >> 8;
                                int[] bounds = dart.getBounds();
                                int tipY = dartTop + (bounds[3] - bounds[1] >> 8) / 2;
                                int left = screenPos[0] - 14;
                                int right = left + 28;
                                int top = screenPos[1] + 25 - 54;
                                int bottom = top + 28;
                                if (tipX >= left && tipX <= right && tipY >= top && tipY <= bottom) {
                                    hit = 1;
                                    // A target whose stats[54] is 65 ends the game at once with a
                                    // score of 0 and starts script 151, returning to screen 96.
                                    // Other targets score 8 or 5 depending on stats[0] and play a
                                    // hit action.
                                    if (target.stats[54] == 65) {
                                        shootingScore = 0;
                                        target.setAttribute(20, 1, 0);
                                        target.playAction(41);
                                        beginScript(151, 96);
                                        shootingDone = true;
                                    } else {
                                        if (target.stats[0] == 0) {
                                            shootingScore += 8;
                                            hits++;
                                        } else if (target.stats[0] == 1) {
                                            shootingScore += 5;
                                            hits++;
                                        }
                                        if (parts[target.props[5]].animIndex == 4) {
                                            target.playAction(101);
                                        } else {
                                            target.playAction(102);
                                        }
                                    }
                                    GloftLVNI.playSound(26);
                                    targetHit[slot] = 1;
                                }
                            }
                        }
                    }
                    if (hit == 0) {
                        dart.advanceFrame();
                        dart.draw(graphics);
                    } else {
                        darts[index] = null;
                        dartCount--;
                    }
                } else {
                    darts[index] = null;
                    dartCount--;
                }
            }
        }
        graphics.setClip(0, 0, 176, 220);
        // The game is finished when no shots remain and either no target is left or the 4-second
        // limit has passed; a positive score posts a notice.
        if (shotsLeft == 0 && (targetCount == 0 || System.currentTimeMillis() > endTime)) {
            if (shootingScore > 0) {
                Character.pushNotice(new StringBuffer().append("!").append(GloftLVNI.getString(1119))
                        .append(shootingScore).append(GloftLVNI.getString(1120)).toString());
                Character.queueEvent(-1, -1, 91);
            }
            shootingDone = true;
        }
        // The pause screen clears the keys on return so a held key does not throw a dart.
        if (keyStates[14] < 0) {
            returnScreen = screenId;
            screenId = 32;
            menuState[0] = 0;
            resetKeysOnReturn = true;
            pendingSound = GloftLVNI.currentSoundIndex();
            GloftLVNI.stopSound();
            justResumed = true;
            subState = -1;
        }
    }

    /**
     * Frees at most one dead slot, picks a random spawn point, spawns a target into the first free
     * slot and schedules the next spawn 60 frames later. Expects fewer than 8 live targets.
     */
    private static void spawnTarget() {
        if (shotsLeft == 0) {
            return;
        }
        for (int slot = 0; slot < targetSlots.length; slot++) {
            int id = targetSlots[slot];
            Character target;
            if (id != 0 && ((target = characters[id]).props[20] == 0 || target.props[18] < 0)) {
                removeTarget(slot);
                break;
            }
        }
        int point = GloftLVNI.random(0, spawnPoints.length);
        // For 5 spawns after a kind-65 point, kind-65 points are redrawn until another kind comes
        // up.
        if (specialCooldown > 0) {
            for (; Camera.itemData[spawnPoints[point]][5] == 65; point = GloftLVNI.random(0, spawnPoints.length)) {}
            specialCooldown--;
        }
        if (Camera.itemData[spawnPoints[point]][5] == 65) {
            specialCooldown = 5;
        }
        int slot;
        for (slot = 0; targetSlots[slot] != 0; slot++) {}
        int id = Camera.spawnCharacter(spawnPoints[point], false);
        Character target = characters[id];
        target.init(target.props[0], id, true);
        targetSlots[slot] = id;
        targetCount++;
        nextSpawnFrame = frameCount + 60L;
    }

    /**
     * Creates the dart in the first free slot, 41 pixels right of and 30 pixels above the player
     * part. Expects fewer than three darts in flight.
     */
    private static void throwDart() {
        AnimatedPart playerPart = parts[0];
        int slot;
        for (slot = 0; darts[slot] != null; slot++) {}
        darts[slot] = new AnimatedPart(spriteSet[1], (playerPart.x >> 8) + 41, (playerPart.y >> 8) - 30, null);
        darts[slot].setAnimation(83, false);
        dartCount++;
    }

    /**
     * Clears every target, drops the shooting arrays and puts back the player's outfit, stats 8
     * and 13, active state and the saved global state.
     */
    private static void endShootingState() {
        bonusMode = false;
        for (int slot = 0; slot < targetSlots.length; slot++) {
            removeTarget(slot);
        }
        spawnPoints = null;
        targetSlots = null;
        targetHit = null;
        characters[0].setOutfit(savedState);
        characters[0].stats[8] = savedStat8;
        characters[0].stats[13] = savedStat13;
        Character.setActive(true);
        System.arraycopy(savedGlobalState, 0, Character.globalState, 0, Character.globalState.length);
        savedGlobalState = null;
    }

    /**
     * Frees the target's part, its character and the slot. Empty slots are skipped, so calling it
     * on every slot is allowed.
     */
    private static void removeTarget(int slot) {
        if (targetSlots[slot] != 0) {
            parts[characters[targetSlots[slot]].props[5]] = null;
            characters[targetSlots[slot]] = null;
            targetSlots[slot] = 0;
            targetHit[slot] = 0;
            targetCount--;
        }
    }

    /**
     * Moves each saved character back to its position and props[20], then drops the saved list.
     */
    private static void restoreCharacters() {
        for (int offset = 0; offset < savedCharacterStates.length; offset += 4) {
            Character character = characters[savedCharacterStates[offset]];
            character.moveTo(savedCharacterStates[offset + 1], savedCharacterStates[offset + 2]);
            character.props[20] = (byte) savedCharacterStates[offset + 3];
        }
        savedCharacterStates = null;
    }

    /**
     * Same restore as a finished game, but without paying out the score.
     */
    static void abortShooting() {
        endShootingState();
        restoreCharacters();
        nextScreenId = 0;
        if (nextRoom != -1) {
            startRoom(nextRoom);
            nextRoom = -1;
        }
    }

    /**
     * Ends a running script, then switches to screen 22 in gameState 7 for the given room, with
     * levelReady false and roomChanged set.
     */
    public static void startRoom(int room) {
        if (cutscene) {
            endScript();
        }
        currentRoom = room;
        screenTimer = 0;
        screenId = 22;
        roomChanged = true;
        nextScreenId = -1;
        gameState = 7;
        levelReady = false;
    }

    /**
     * Loads the editor rows from the current room, the scene, camera flags 0 and 2, and the
     * player's money if a player exists.
     */
    public static void openCheats() {
        cheatValues = new int[6];
        cheatRow = 0;
        cheatValues[0] = currentRoom;
        cheatValues[1] = scene;
        cheatValues[2] = Camera.flags[0];
        cheatValues[5] = 0;
        if (characters != null && characters[0] != null) {
            cheatValues[3] = characters[0].stats[42];
        }
        cheatValues[4] = Camera.flags[2];
        cheatLastFrame = frameCount;
    }

    /**
     * Moves between rows or changes the value of the current row, at most one change every 5
     * frames. On the money row the diagonal slots add or subtract 100 or 1000.
     */
    public static void updateCheats() {
        int left = keyStates[3] > 0 ? 1 : 0;
        int right = keyStates[4] > 0 ? 1 : 0;
        int up = keyStates[1] > 0 ? 1 : 0;
        int down = keyStates[2] > 0 ? 1 : 0;
        if (frameCount - cheatLastFrame > 5L) {
            if (down != 0) {
                if (++cheatRow >= 6) {
                    cheatRow = 0;
                }
                cheatLastFrame = frameCount;
            } else if (up != 0) {
                if (--cheatRow < 0) {
                    cheatRow = 5;
                }
                cheatLastFrame = frameCount;
            } else if (left != 0) {
                cheatValues[cheatRow]--;
                cheatLastFrame = frameCount;
            } else if (right != 0) {
                cheatValues[cheatRow]++;
                cheatLastFrame = frameCount;
            } else if (cheatRow == 3) {
                if (keyStates[7] > 0) {
                    cheatValues[cheatRow] -= 100;
                } else if (keyStates[8] > 0) {
                    cheatValues[cheatRow] += 100;
                } else if (keyStates[9] > 0) {
                    cheatValues[cheatRow] -= 1000;
                } else if (keyStates[10] > 0) {
                    cheatValues[cheatRow] += 1000;
                }
            }
        }
        // A release of slot 14 applies all values, sets camera time to 60000 ms per hour value
        // modulo 24, and starts the chosen room.
        if (keyStates[14] < 0) {
            scene = cheatValues[1];
            Character.setScenarioStatus(0, cheatValues[2]);
            Camera.elapsedTime = 60000L * (cheatValues[4] % 24L);
            if (characters != null && characters[0] != null) {
                characters[0].stats[42] = cheatValues[3];
            }
            if (cheatValues[5] != 0) {
                // A non-zero unlock value sets the low 9 bits of Character.unlockedMask.
                for (int bit = 0; bit < 9; bit++) {
                    Character.unlockedMask |= 1L << bit;
                }
            }
            startRoom(cheatValues[0]);
            cheatRow = -1;
            return;
        }
        // A release of slot 13 applies only money and unlock and returns to play in gameState 7
        // with the camera snapped to any zone.
        if (keyStates[13] < 0) {
            if (characters != null && characters[0] != null) {
                characters[0].stats[42] = cheatValues[3];
            }
            if (cheatValues[5] != 0) {
                for (int bit = 0; bit < 9; bit++) {
                    Character.unlockedMask |= 1L << bit;
                }
            }
            gameState = 7;
            Camera.snapToAnyZone = true;
            Camera.drawFrame(graphics, true, true);
            cheatRow = -1;
        }
    }

    /**
     * Draws the six rows 20 pixels apart with a grey band behind the selected row.
     */
    public static void drawCheats(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        graphics.setColor(127, 127, 127);
        graphics.fillRect(0, (cheatRow + 1) * 20 - 2, 176, 20);
        graphics.setColor(-1);
        graphics.drawString("CHEATS", 0, 0, 20);
        graphics.drawString(new StringBuffer().append("ROOM: ").append(cheatValues[0]).toString(), 10, 20, 20);
        graphics.drawString(new StringBuffer().append("SCENE: ").append(cheatValues[1]).toString(), 10, 40, 20);
        graphics.drawString(new StringBuffer().append("SCENARIO_STATUS: ").append(cheatValues[2]).toString(), 10, 60,
                20);
        graphics.drawString(new StringBuffer().append("MONEY: ").append(cheatValues[3]).toString(), 10, 80, 20);
        graphics.drawString(new StringBuffer().append("HOUR: ").append(cheatValues[4]).toString(), 10, 100, 20);
        graphics.drawString(new StringBuffer().append("UNLOCK: ").append(cheatValues[5]).toString(), 10, 120, 20);
        graphics.drawString("++++", 200, (cheatRow + 1) * 20, 20);
        graphics.drawString("BACK", 176, 220, 40);
        graphics.drawString("RELOAD", 0, 220, 36);
    }
}
