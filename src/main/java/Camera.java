import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Camera {

    // static data (LevelManager.loadStaticData, "/15")
    static Sprite[] sprites;
    static byte[] tileSetData;
    static byte[] levelTable;
    static byte[] packedData;
    static int[] colorTable;
    static short[] tableOffsets;
    static byte[] roomMusic;
    // rooms without the automatic wall pass
    static byte[] noAutoWallRooms = {};

    // map
    static byte[][] levelMaps;
    static byte[] layerA;
    static byte[] layerB;
    static int mapIndexA;
    static int mapIndexB;
    static int tileSetIndex;
    static int tileSetOffset;
    static int mapWidth;
    static int mapHeight;
    static int tileCols;
    static int tileRows;
    static int originY;
    static int[] isoX = {128, 128};
    static int[] isoY = {-128, 128};
    static short[] tileFlags;
    static long[] tileBits;
    static byte[] cellItems;
    static byte[] usedTiles;
    static byte[] tileFramesA;
    static byte[] tilePalettesA;
    static byte[] tileFramesB;
    static byte[] tilePalettesB;
    static byte[] tileLiftB;
    static byte[] tileKindsA;

    // objects
    static short[][] itemData;
    static int itemCount;
    static int spawnFirst;
    static int spawnLast = -1;
    static int spriteFirst;
    static int spriteLast = -1;
    static int zoneFirst;
    static int zoneLast = -1;
    static short[] itemList = new short[225];
    static int itemListCount;
    static AnimatedPart[] items;
    static byte[] itemSpanY;
    static byte[] itemSpanX;
    static int[][] itemBounds;
    static byte[] visibleItems = new byte[225];
    static int visibleCount;
    static AnimatedPart itemEffect;

    // view
    static Image buffer;
    static Graphics bufferGraphics;
    static Graphics currentGraphics;
    static int bufferWidth = 192;
    static int bufferHeight = 181;
    static int viewX;
    static int viewY;
    static int lastViewX;
    static int lastViewY;
    static int clipX;
    static int clipY;
    static int clipW;
    static int clipH;
    static int bgColor;
    static int[] cornerTL = new int[2];
    static int[] cornerTR = new int[2];
    static int[] cornerBR = new int[2];
    static int[] cornerBL = new int[2];
    static int[] edgeLeft = new int[32];
    static int[] edgeRight = new int[32];
    static Image bgImage;
    static Image cachedImage;
    static Image cachedView;
    static Image loadedData;
    static Image renderTarget;
    static Image mapImage;
    static Graphics mapGraphics;
    static boolean dirty;
    static boolean highlight;
    static boolean snapToAnyZone;
    static int focusItem = -1;
    static int selectedItem = -1;
    static int hoverItem = -1;
    static int forcedZone = -1;
    static int followTarget = -1;
    static int followCount;
    static int lockedAnimation = -1;
    // poker stake multiplier per room; empty keeps the multiplier 1
    static int[] roomIds = {};
    static int[] roomMultipliers = {};
    static int cameraX;
    static int cameraY;
    // last clock minute drawn, -1 forces the next clock update
    static int lastClockMinutes = -1;
    static boolean hudVisible = true;

    // loading and game state
    static int loadStep;
    static boolean resetLoad;
    static boolean newGame;
    static boolean loadReady;
    static boolean recordLoaded;
    static boolean resetFlag;
    static boolean resetScores;
    static boolean resetOptions;
    static int currentMusic = -1;
    static int queuedChar = -1;
    static int focus = -1;
    static int selectedLevel;
    static int lastLevel = -1;
    static long timeScale = 100L;
    // game clock in ms, 1000 ms = 1 game minute
    static long elapsedTime;
    static long deadline;
    static byte[] flags = new byte[32];
    static byte[] roomState;
    static long[] timerStamps = new long[64];
    static boolean cameraLocked;
    static byte[] soundIds = new byte[40];

    // selection, panels and tables
    static int selectedCharacter = -1;
    static int selectedTable = -1;
    static int selectedDoor = -1;
    static int tableActionCount;
    static int[] cursorSlots = new int[4];
    static byte[] panelTable;
    static short[] entryIds = new short[8];
    static byte[] contactSlots;
    static int rowX;
    static int rowY;
    static boolean talkAnimStarted;
    static boolean talkWaitDone;
    static int talkFrames;
    static int wagerDelta;
    static int talkAnimDelay;
    static int talkAnimation;
    static boolean soundLoopActive;
    static boolean redrawFlag;
    static boolean autoPlay;
    static boolean pendingMove;
    // entry fees: feeRooms[i] location, feeCosts[i] fee, feeExitRooms[i] room when refused,
    // feeStatBonus[i] stat 36 bonus; entry 0 = 'none': room 0, as flags[27] of a new game.
    // The night club (4) charges 20 $ (+5 to stat 36), refused -> the lobby (1).
    static int feeIndex = -1;
    static byte[] feeRooms = {0, 4};
    static int[] feeCosts = {0, 20};
    static byte[] feeExitRooms = {0, 1};
    static byte[] feeStatBonus = {0, 5};

    // World pixel (x,y) -> tile position in 8.8; inverse of LevelManager.projectIsometric.
    static void projectTile(int x, int y, int[] out) {
        // Example: with mapHeight 10 the centre is (10 << 5) / 2 = 160. Pixel (176, 65) gives dx
        // 16 and dy 8, so out is (256, 0), which is tile (1, 0) in 8.8.
        int dx = x - (mapHeight << 5) / 2;
        int dy = y - 57;
        out[0] = (dx << 3) + (dy << 4);
        out[1] = (dy << 4) - (dx << 3);
    }

    // character spawns (42 person, 45)
    static boolean isSpawnType(int type) {
        return type == 42 || type == 45;
    }

    // sprite objects
    static boolean isSpriteType(int type) {
        return type >= 0 && type < 42;
    }

    // room objects (46 camera zones, 47)
    static boolean isZoneType(int type) {
        return type == 46 || type == 47;
    }

    private static int hour() {
        // 60000 ms is one game hour, and the day wraps every 24 of them.
        return (int) (elapsedTime / 60000L % 24L);
    }

    // Palette sets by clock hour: night 21-5, day 8-17, normal at dawn and dusk.
    static boolean isNightMode() {
        int h = hour();
        // Example: elapsedTime 1,320,000 ms is 1320 minutes, hour 22, which is night. Hours 6-7
        // and 18-20 are neither night nor day.
        return h >= 21 || h < 6;
    }

    static boolean isDayMode() {
        int h = hour();
        return h >= 8 && h < 18;
    }

    // indoor rooms (roomState[15] == 1) keep the default colours, as their tile palettes do
    static boolean isSpecialMode() {
        return roomState[15] == 1;
    }

    // load step 0: drop the selections of the room being left
    static void resetScene() {
        selectedCharacter = -1;
        selectedTable = -1;
        selectedDoor = -1;
        tableActionCount = 0;
        forcedZone = -1;
        lockedAnimation = -1;
        talkAnimStarted = false;
        talkWaitDone = false;
    }

    // load step 3: drop the per-room object state before LevelManager.releaseLevelData
    static void resetRoomItems() {
        itemCount = 0;
        itemListCount = 0;
        spawnFirst = 0;
        spawnLast = -1;
        spriteFirst = 0;
        spriteLast = -1;
        zoneFirst = 0;
        zoneLast = -1;
        visibleCount = 0;
        itemEffect = null;
    }

    // leaving the level for the main menu: also free the view buffer and the maps
    static void unloadLevel() {
        resetRoomItems();
        levelMaps = null;
        releaseViewBuffer();
    }

    // load step 12: the new map needs a full buffer redraw and nothing is followed; the room's people
    // (type 42) stand at their objects as the characters of the object's id (findCharacter finds them by it),
    // the people of other rooms (slots below 28) leave the map
    static void refreshCamera() {
        // -10000 never equals a real view position, so the next render redraws the whole buffer.
        lastViewX = -10000;
        lastViewY = -10000;
        followTarget = -1;
        followCount = 0;
        // Slot 0, the player, is never moved here. Only objects with ids 1-27 place people; other
        // ids are skipped.
        for (int k = 1; k < 28; k++) {
            if (MainCanvas.characters[k] != null) {
                MainCanvas.characters[k].moveTo(-1, -1);
            }
        }
        int[] pos = new int[2];
        for (int i = spawnFirst; i <= spawnLast; i++) {
            short[] o = itemData[i];
            if (o[0] == 42 && o[1] > 0 && o[1] < 28) {
                // An existing character keeps its state and is only moved.
                if (MainCanvas.characters[o[1]] == null) {
                    MainCanvas.parts[o[1]] = new AnimatedPart(MainCanvas.sprites[0], 0, 0, null);
                    MainCanvas.characters[o[1]] = new Character(i, o[1], o[5], false, true);
                }
                projectTile(o[2] + 16, o[3] - 8, pos);
                MainCanvas.characters[o[1]].moveTo(pos[0], pos[1]);
            }
        }
    }

    // load step 12, player posed: clock hour byte in step with the clock, no locked animation
    static void finishLoad() {
        // Storing the current hour means updateClock sees no hour change right after a load, so no
        // hour of tiredness is added.
        flags[2] = (byte) hour();
        lockedAnimation = -1;
    }

    // load end (view at -1000): show the camera zone nearest the player, else centre on him
    static void updateCamera() {
        Character player = MainCanvas.characters[0];
        int[] pos = new int[2];
        LevelManager.toScreenCoords(player.position[0], player.position[1], pos);
        // snapToAnyZone stays true after this call.
        snapToAnyZone = true;
        int zone = LevelManager.findNearestZone(pos);
        if (zone >= 0) {
            viewX = itemData[zone][2];
            viewY = itemData[zone][3];
        } else {
            MainCanvas.centerCamera(player);
        }
        lastViewX = -10000;
        lastViewY = -10000;
    }

    // save long at 167: follow state, hudVisible, autoPlay, pendingMove (getCameraState)
    static void setCameraState(long state) {
        // This must stay the exact inverse of getCameraState, since saves hold this long: bits
        // 0-15 hold target + 1, bits 16-31 the count, and bits 32-34 the three flags.
        followTarget = (int) (state & 0xffffL) - 1;
        followCount = (int) (state >> 16 & 0xffffL);
        hudVisible = (state & 1L << 32) != 0;
        autoPlay = (state & 1L << 33) != 0;
        pendingMove = (state & 1L << 34) != 0;
    }

    static long getCameraState() {
        // followTarget is stored plus one so that -1 (nothing followed) packs as 0. Only 16 bits
        // of the target and 16 bits of followCount survive. Example: target 5, count 1, HUD shown
        // gives 6 | 1 << 16 | 1 << 32.
        long state = (followTarget + 1) & 0xffffL;
        state |= (long) (followCount & 0xffff) << 16;
        if (hudVisible) {
            state |= 1L << 32;
        }
        if (autoPlay) {
            state |= 1L << 33;
        }
        if (pendingMove) {
            state |= 1L << 34;
        }
        return state;
    }

    // the player arrives at door object item
    static void placeAtItem(int item, int[] pos) {
        projectTile(itemData[item][2] + 16, itemData[item][3] - 8, pos);
    }

    // last call of renderWorld: the view stays black while dirty (fresh load)
    static void drawCameraOverlay(Graphics g) {
        if (dirty) {
            g.setColor(0);
            // This is the view area below the top bar, the same rectangle the other view clips
            // use.
            g.fillRect(0, 25, 176, 165);
        }
    }

    // animated object at its depth slot: keep its world bounds in step with its frame
    static void updateItemBounds(Graphics g, int item) {
        AnimatedPart part = items[item];
        int[] box = itemBounds[item];
        // Objects without a bounds array are left alone.
        if (box == null) {
            return;
        }
        int[] b = part.getBounds();
        // Bounds are in 8.8; shifting by 8 gives pixels, and ox/oy move them from where the part
        // is drawn to the object's world position. Example: object x 100, part at 40.0 and frame
        // left edge 38.0 give a box left of 98.
        int ox = itemData[item][2] - (part.x >> 8);
        int oy = itemData[item][3] - (part.y >> 8);
        box[0] = (b[0] >> 8) + ox;
        box[1] = (b[1] >> 8) + oy;
        box[2] = (b[2] >> 8) + ox;
        box[3] = (b[3] >> 8) + oy;
    }

    // the player at his depth, first or second pass
    static void drawPlayer(boolean second) {
        Character player = MainCanvas.characters[0];
        if (player != null) {
            player.paint(currentGraphics, second);
        }
    }

    // Play-screen redraw: world = the level view (none before the first room, as in character creation),
    // hud = top bar, soft keys and clock are redrawn by MainCanvas.drawTopBar.
    static void drawFrame(Graphics g, boolean world, boolean hud) {
        // itemBounds is null until a room is loaded, so nothing of the world is drawn before the
        // first room.
        if (world && itemBounds != null) {
            beginRender();
            LevelManager.renderWorld(g);
            endRender();
        }
        if (hud && hudVisible) {
            // This sets the ten low bits of dirtyFlags. A hidden HUD leaves them untouched.
            MainCanvas.dirtyFlags |= 0x3ff;
        }
    }

    // end of a script: the HUD hidden by script op 149 comes back
    static void flush() {
        hudVisible = true;
        MainCanvas.dirtyFlags |= 0x3ff;
    }

    // index k in lo..hi with itemData[k][1] == id, else id clamped into lo..hi
    static int findItemById(int id, int lo, int hi) {
        for (int k = lo; k <= hi; k++) {
            if (itemData[k] != null && itemData[k][1] == id) {
                return k;
            }
        }
        // A missing id falls back to the id clamped into lo..hi: with lo 3 and hi 7, id 10 gives
        // 7, id 1 gives 3, and an absent id 5 gives 5. Callers always get an index in range, never
        // a failure value.
        return id < lo ? lo : id > hi ? hi : id;
    }

    // the character with that id, null if none
    static Character findCharacter(int id) {
        for (int k = 0; k < MainCanvas.characters.length; k++) {
            Character c = MainCanvas.characters[k];
            if (c != null && c.id == id) {
                return c;
            }
        }
        return null;
    }

    // game seconds -> "h:mm" on a 24 h clock
    static String formatTime(long seconds, boolean flag) {
        // Example: 3725 s -> 62 minutes -> "1:02". Hours wrap at 24.
        long minutes = seconds / 60L;
        int m = (int) (minutes % 60L);
        return new StringBuffer().append(minutes / 60L % 24L).append(m < 10 ? ":0" : ":").append(m).toString();
    }

    // amount with ',' between thousands
    static String formatMoney(int amount) {
        // The value is widened to long before abs, so Integer.MIN_VALUE still gets a positive
        // digit string.
        String digits = String.valueOf(Math.abs((long) amount));
        StringBuffer sb = new StringBuffer();
        if (amount < 0) {
            sb.append('-');
        }
        for (int k = 0; k < digits.length(); k++) {
            // A comma goes before each digit that leaves a multiple of 3 digits to its right:
            // 1234567 -> "1,234,567", -1000 -> "-1,000".
            if (k > 0 && (digits.length() - k) % 3 == 0) {
                sb.append(',');
            }
            sb.append(digits.charAt(k));
        }
        return sb.toString();
    }

    // action 0 (room loaded): the camera stops following
    static void stopAction() {
        followTarget = -1;
        followCount = 0;
    }

    // mode 2: the camera follows character value (beginRender); other events end it unless follow
    static void startAction(int value, int mode, boolean follow) {
        if (mode == 2) {
            followTarget = value;
            followCount = 1;
        } else if (!follow) {
            followTarget = -1;
            followCount = 0;
        }
    }

    // actions 4/6: value becomes the selected table (mode 0) or character (mode 1); a person met for
    // the first time joins the known characters and plays the room script with his id, if there is one
    static void setAction(int value, int mode) {
        if (mode == 0) {
            selectedTable = value;
        } else {
            selectedCharacter = value;
            int k = 0;
            // The scan stops at the last slot, so k stays in range. A value is added only into an
            // empty (0) slot, so a known person, or a full list, starts no script.
            while (k < Character.contacts.length - 1 && Character.contacts[k] != 0 && Character.contacts[k] != value) {
                k++;
            }
            if (Character.contacts[k] == 0) {
                Character.contacts[k] = value;
                MainCanvas.startScript(value);
            }
        }
    }

    // price of the chosen table action (field 1 of its action row)
    static int getActionPrice() {
        return getActionField(cursorSlots[MainCanvas.cursor], 1);
    }

    // blackjack, after a dialog covered it: bottom bar background ...
    static void drawTableBackground() {
        Graphics g = MainCanvas.graphics;
        g.setClip(0, 0, 176, 220);
        g.setColor(0);
        g.fillRect(0, 191, 176, 29);
        g.setColor(11440380);
        g.fillRect(0, 190, 176, 1);
    }

    // ... and the soft-key icons on it
    static void drawTableFront() {
        MainCanvas.graphics.setClip(0, 0, 176, 220);
        MainCanvas.drawSoftKeys(MainCanvas.graphics);
    }

    // before a minigame sheet is loaded: free the view buffer
    static void releaseViewBuffer() {
        buffer = null;
        bufferGraphics = null;
        currentGraphics = null;
        System.gc();
    }

    // rebuild the view buffer, then a full redraw
    static void rebuildViewBuffer() {
        if (buffer == null) {
            // An existing buffer is kept, and only the full redraw is forced.
            buffer = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = buffer.getGraphics();
        }
        lastViewX = -10000;
        lastViewY = -10000;
        MainCanvas.dirtyFlags |= 0x3ff;
    }

    // new character at group-A spawn object (kind itemData[..][5]); returns its slot
    static int spawnCharacter(int objectIndex, boolean npc) {
        short[] o = itemData[objectIndex];
        int slot;
        // slots from 28 are the temporary ones (as MainCanvas.startPoker)
        for (slot = 28; slot < MainCanvas.characters.length - 1 && MainCanvas.characters[slot] != null; slot++) {
        }
        MainCanvas.parts[slot] = new AnimatedPart(MainCanvas.sprites[0], 0, 0, null);
        Character c = new Character(objectIndex, slot, o[5], false, npc);
        MainCanvas.characters[slot] = c;
        c.props[5] = (byte) slot;
        // stats[0] & 1 picks sheet 0 or 1. The part starts on sheet 0 because the stats exist only
        // after the Character is built.
        MainCanvas.parts[slot].sheet = MainCanvas.sprites[c.stats[0] & 1];
        int[] pos = new int[2];
        // This uses the same +16/-8 offset as placeAtItem and refreshCamera, so spawned, placed
        // and door positions agree.
        projectTile(o[2] + 16, o[3] - 8, pos);
        c.moveTo(pos[0], pos[1]);
        return slot;
    }

    // HUD clock: partial = only when the game minute changed; keeps the hour byte flags[2]
    static void updateClock(boolean partial) {
        int minutes = (int) (elapsedTime / 1000L);
        // An hour smaller than flags[2] means midnight was crossed, e.g. 23 -> 0. Only one
        // passHour runs per call, however many hours passed since flags[2] was set.
        if (hour() != flags[2]) {
            passHour(hour() < flags[2]);
        }
        // This is written after passHour, so the comparison above always sees the previous hour.
        flags[2] = (byte) hour();
        if (!partial || minutes != lastClockMinutes) {
            lastClockMinutes = minutes;
            MainCanvas.dirtyFlags |= 2;
        }
    }

    // A game hour passed. Awake (not on the sleep screens 103/104) tiredness, stat 24, rises 6, at 100 the
    // player sleeps. A new day counts down the days a paid room is held (roomDaysLeft = 7 on paying), then its
    // fee is asked again (screen 98).
    private static void passHour(boolean newDay) {
        Character player = MainCanvas.characters[0];
        if (MainCanvas.screenId != 103 && MainCanvas.screenId != 104) {
            // The delta is min(6, 100 - stat), so from here the stat never passes 100: at 97 it
            // rises 3, at 100 it rises 0.
            player.setStat(24, Math.min(6, 100 - player.stats[24]));
            MainCanvas.timeSkipPending = player.stats[24] >= 100;
        }
        // The day count only drops on a new day while flags[27] holds a room other than the 'none'
        // entry. Every new day with the count at or below 0 sets pendingSave again.
        if (newDay && flags[27] != feeRooms[0] && --Character.roomDaysLeft <= 0) {
            MainCanvas.pendingSave = true;
        }
    }

    // clock after travel time (full) or on the info pages (lastClockMinutes reset by the caller)
    static void refreshView(boolean full) {
        if (full) {
            lastClockMinutes = -1;
        }
        updateClock(true);
    }

    // game start step 5: view and selections
    static void resetViewAndSelection() {
        viewX = 0;
        viewY = 0;
        lastViewX = -10000;
        lastViewY = -10000;
        dirty = false;
        snapToAnyZone = false;
        forcedZone = -1;
        followTarget = -1;
        followCount = 0;
        lockedAnimation = -1;
        selectedCharacter = -1;
        selectedTable = -1;
        selectedDoor = -1;
    }

    // game start step 5: the clock starts at 0:00
    static void resetClock() {
        elapsedTime = 0L;
        timeScale = 100L;
        deadline = 0L;
        lastClockMinutes = -1;
    }

    // game start step 5: saved story state
    static void resetStoryState() {
        flags = new byte[32];
        timerStamps = new long[64];
        soundIds = new byte[40];
        cameraLocked = false;
        hudVisible = true;
    }

    // game start step 5: tables and fees; opens /15, whose entries 8-24 step 6 reads
    static void resetTableState() {
        feeIndex = -1;
        tableActionCount = 0;
        autoPlay = false;
        pendingMove = false;
        redrawFlag = false;
        soundLoopActive = false;
        queuedChar = -1;
        GloftLVNI.openResource("/15");
    }

    // game start step 8: drop the view and map images of the game played before; the first room redraws everything
    static void dropViewImages() {
        buffer = null;
        bufferGraphics = null;
        mapImage = null;
        mapGraphics = null;
        lastViewX = -10000;
        lastViewY = -10000;
        System.gc();
    }

    // before renderWorld: the view buffer must exist; a followed character keeps the view
    static void beginRender() {
        if (buffer == null) {
            rebuildViewBuffer();
        }
        // The view follows only with a positive count and an existing character in range;
        // otherwise it stays where it is.
        if (followTarget >= 0 && followCount > 0 && followTarget < MainCanvas.characters.length
                && MainCanvas.characters[followTarget] != null) {
            MainCanvas.centerCamera(MainCanvas.characters[followTarget]);
        }
    }

    // after renderWorld: back to the full-screen clip
    static void endRender() {
        MainCanvas.graphics.setClip(0, 0, 176, 220);
    }

    // after the HUD status and at the end of a talk: full clip, panel redraw request done
    static void resetView() {
        MainCanvas.graphics.setClip(0, 0, 176, 220);
        MainCanvas.redraw = false;
    }

    // panelTable (/28 entry 4): records [n, t, text base lo, text base hi, 0, count, count bytes].
    // (255,255) root talk panel, (255,n) options of talk category n, (n,t) talk lists
    // ((0,0)/(0,1): 4 categories + 4 first rows), (254,type) action ids of object type,
    // (253,0) action rows of 6 bytes [kind, price $, multiplier/amount, chance %/stat, 0, timer group],
    // (252,0) timer groups of 6 bytes [0, 0, minutes taken, 0, cooldown minutes, 0].
    // Action kinds: 0 odds game (wins price*multiplier with chance %), 1 service (pays price, stat += amount),
    // 2 blackjack, 3 room script number amount.
    static int findEntry(int n, int t) {
        // Records are walked by their own length, 6 header bytes plus the count at k + 5, so one
        // wrong count shifts every later match. The test k + 5 < length keeps the header readable.
        // Bytes compare unsigned, so n = 255 matches a stored 0xFF. Example: a record at 0 with
        // count 3 puts the next one at 9.
        for (int k = 0; k + 5 < panelTable.length; k += 6 + (panelTable[k + 5] & 0xFF)) {
            if ((panelTable[k] & 0xFF) == (n & 0xFF) && (panelTable[k + 1] & 0xFF) == (t & 0xFF)) {
                return k;
            }
        }
        return -1;
    }

    // Field of action slot (see findEntry); 0 for an unknown action.
    static int getActionField(int slot, int field) {
        int off = findEntry(253, 0);
        // Rows of 6 bytes follow the 6-byte header, and the record's count bounds them. Slot 2,
        // field 1 is off + 19 and needs a count of at least 14.
        int k = off + 6 + slot * 6 + field;
        if (off < 0 || slot < 0 || k >= off + 6 + (panelTable[off + 5] & 0xFF)) {
            return 0;
        }
        return panelTable[k] & 0xFF;
    }

    // Field of timer group: -1 = its stamp index in timerStamps, 2 = minutes taken, 4 = cooldown minutes.
    static int getTimerField(int group, int field) {
        if (field < 0) {
            // Masking with 63 keeps the stamp index inside the 64 entries of timerStamps.
            return group & 63;
        }
        int off = findEntry(252, 0);
        int k = off + 6 + group * 6 + field;
        if (off < 0 || group < 0 || k >= off + 6 + (panelTable[off + 5] & 0xFF)) {
            return 0;
        }
        return panelTable[k] & 0xFF;
    }

    // Label of option i of record off: text base + i.
    private static String label(int off, int i) {
        // The text base is a little-endian 16-bit value from bytes 2 and 3: lo 0x10 and hi 0x02
        // give string 528 + i.
        return GloftLVNI.getString((panelTable[off + 2] & 0xFF | (panelTable[off + 3] & 0xFF) << 8) + i);
    }

    // Rows of talk list (n,t), as GameTicker screen 14 counts them.
    private static int listCount(int n, int t) {
        if (n == 0 && (t == 0 || t == 1)) {
            return 4;
        }
        if (n == 1 && t == 1) {
            return Character.getCount();
        }
        int off = findEntry(n, t);
        return off < 0 ? 0 : panelTable[off + 5] & 0xFF;
    }

    // Distance check in 1/256 tile: true when (x,y) is within r of (px,py).
    private static boolean near(int x, int y, int px, int py, int r) {
        int dx = x - px;
        int dy = y - py;
        return dx * dx + dy * dy <= r * r;
    }

    // Selection in front of the player: nearest person, a table object (type with a (254,type)
    // record, not hidden) and a door (type 48) within 1.5 tiles.
    static void selectNear(int x, int y) {
        selectedCharacter = -1;
        selectedTable = -1;
        selectedDoor = -1;
        // Only people within 1.5 tiles (384 in 1/256 tile) count, and <= lets a later slot win a
        // tie. Slot 0, the player, is skipped, and negative positions are people off the map.
        int best = 384 * 384;
        for (int k = 1; k < MainCanvas.characters.length; k++) {
            Character c = MainCanvas.characters[k];
            if (c != null && c.position[0] >= 0 && c.position[1] >= 0) {
                int dx = x - c.position[0];
                int dy = y - c.position[1];
                if (dx * dx + dy * dy <= best) {
                    best = dx * dx + dy * dy;
                    selectedCharacter = k;
                }
            }
        }
        for (int i = spriteFirst; i <= spriteLast; i++) {
            short[] o = itemData[i];
            // Fields 6 and 7 are tile coordinates; adding 128 gives the tile centre. -127 in field
            // 6 marks a hidden object. The first match wins, not the nearest.
            if (o != null && o.length > 7 && o[6] != -127 && near(x, y, ((o[6] & 0xFF) << 8) + 128, ((o[7] & 0xFF) << 8) + 128, 384)
                    && findEntry(254, o[0]) >= 0) {
                selectedTable = i;
                break;
            }
        }
        int[] p = new int[2];
        // Doors are searched only after the sprite range, and the first door within reach wins.
        for (int i = spriteLast + 1; i < itemCount; i++) {
            short[] o = itemData[i];
            if (o != null && o[0] == 48 && o.length > 5) {
                projectTile(o[2] + 16, o[3] - 8, p);
                if (near(x, y, p[0], p[1], 384)) {
                    selectedDoor = i;
                    break;
                }
            }
        }
    }

    // Doors whose field 4 is 2 or more are walked through: true when the player stands on one.
    static boolean isOnExitDoor(int x, int y) {
        int[] p = new int[2];
        for (int i = spriteLast + 1; i < itemCount; i++) {
            short[] o = itemData[i];
            if (o != null && o[0] == 48 && o.length > 5 && o[4] >= 2) {
                projectTile(o[2] + 16, o[3] - 8, p);
                // Standing on a door needs 96, a quarter of the 384 reach used for selection.
                // selectedDoor is set as a side effect.
                if (near(x, y, p[0], p[1], 96)) {
                    selectedDoor = i;
                    return true;
                }
            }
        }
        return false;
    }

    // Action list of table object item (record 254,type).
    static void openTable(int item) {
        tableActionCount = 0;
        int off = findEntry(254, itemData[item][0]);
        if (off < 0) {
            return;
        }
        int n = panelTable[off + 5] & 0xFF;
        // At most 4 actions are taken, since cursorSlots has 4 entries and the panel has 4 option
        // positions.
        for (int k = 0; k < n && tableActionCount < 4; k++) {
            cursorSlots[tableActionCount++] = panelTable[off + 6 + k] & 0xFF;
        }
    }

    // Starts a talk round: screens 9, 10, 12, 7, 13.
    private static void startRound() {
        Character.text = null;
        Character.scrollOffset = 0;
        talkAnimStarted = false;
        talkWaitDone = false;
        talkAnimDelay = 0;
        MainCanvas.nextScreenId = 9;
    }

    // root: a talk starts (screen 8 waits, then the root panel); else the row in stack[stackTop] was chosen.
    static void openPanel(Graphics g, boolean root) {
        if (root) {
            MainCanvas.stackTop = 0;
            MainCanvas.cursor = 0;
            MainCanvas.nextScreenId = 8;
            return;
        }
        rowY = MainCanvas.stack[MainCanvas.stackTop];
        startRound();
    }

    // 3: panel of the table actions; 4: talk panel for stack[0..stackTop).
    static void changePanel(Graphics g, int panel) {
        MainCanvas.redraw = true;
        MainCanvas.cursor = 0;
        if (panel == 3) {
            MainCanvas.panelOptionCount = tableActionCount;
            MainCanvas.nextScreenId = 3;
            return;
        }
        int top = MainCanvas.stackTop;
        if (top >= 2) {
            int n = MainCanvas.stack[0];
            int t = MainCanvas.stack[1];
            // Talk key of the list: n = 1, t = 2 gives row 6.
            rowX = n * 4 + t;
            if (listCount(n, t) > 0) {
                if (n == 0 && t <= 1) {
                    int off = findEntry(n, t);
                    for (int i = 0; i < 8; i++) {
                        // The (0,0) and (0,1) records hold 8 bytes, 4 category ids then 4 first
                        // rows, sign-extended into entryIds.
                        entryIds[i] = panelTable[off + 6 + i];
                    }
                }
                if (n == 1 && t == 1) {
                    // contacts: slots of the known characters (Character.contacts, 0 ends)
                    contactSlots = new byte[Character.contacts.length];
                    int k = 0;
                    for (int i = 0; i < Character.contacts.length; i++) {
                        if (Character.contacts[i] != 0) {
                            contactSlots[k++] = (byte) Character.contacts[i];
                        }
                    }
                }
                MainCanvas.nextScreenId = 14;
                return;
            }
            rowY = 0;
            startRound();
            return;
        }
        int off = findEntry(255, top == 0 ? 255 : MainCanvas.stack[0]);
        int count = off < 0 ? 0 : panelTable[off + 5] & 0xFF;
        if (count == 0) {
            // With no options, the round starts on the category's first row (category * 4), or on
            // row 0 at the root.
            rowX = top == 0 ? 0 : MainCanvas.stack[0] * 4;
            rowY = 0;
            startRound();
            return;
        }
        // Only four option boxes exist (see drawOption), so longer lists are cut to 4.
        MainCanvas.panelOptionCount = count > 4 ? 4 : count;
        MainCanvas.nextScreenId = 4;
    }

    // List screen 14 picked a topic category: its rows are talk keys of that category.
    static void openCategory(int category) {
        rowX = category;
    }

    // begin: an object action was picked (screen 18) -> money/cooldown check on screen 2.
    // Else screens 2 and 8 wait 4 frames.
    static boolean isReady(boolean begin, boolean waitHero) {
        if (begin) {
            MainCanvas.nextScreenId = 2;
            return true;
        }
        return MainCanvas.screenFrame >= 4;
    }

    // Runs action slot: stamps its cooldown, sets the round's money result and the time it takes.
    static void startSlot(int slot, boolean expired) {
        int group = getActionField(slot, 5);
        if (expired) {
            // The cooldown stamp is renewed only when the caller reports the previous one expired.
            timerStamps[getTimerField(group, -1)] = elapsedTime;
        }
        int kind = getActionField(slot, 0);
        int price = getActionField(slot, 1);
        int amount = getActionField(slot, 2);
        int minutes = getTimerField(group, 2);
        deadline = elapsedTime + minutes * 1000L;
        // the round's game time passes in about 2 s
        timeScale = minutes * 50L < 100L ? 100L : minutes * 50L;
        MainCanvas.nextScreenId = 5;
        if (kind == 2) {
            // blackjack settles its own stake and then returns to screen 5
            wagerDelta = 0;
            MainCanvas.startBlackjack();
        } else if (kind == 3) {
            wagerDelta = 0;
            MainCanvas.startScript(amount);
        } else if (kind == 1) {
            wagerDelta = -price;
            Character.addStats(getActionField(slot, 3), amount, -1, -1, -1, -1);
        } else {
            // Net result of the odds game: price 10, multiplier 3 and chance 40 give +20 on a win
            // and -10 otherwise.
            wagerDelta = GloftLVNI.random(0, 100) < getActionField(slot, 3) ? price * amount - price : -price;
        }
    }

    // Screen 5: the action runs until the clock reaches deadline.
    static void updateSpin() {
        if (elapsedTime >= deadline) {
            // timeScale returns to the base 100 once the round's time has run out.
            timeScale = 100L;
            MainCanvas.nextScreenId = 6;
        } else if (selectedTable >= 0) {
            items[selectedTable].advanceFrame();
        }
    }

    // Screens 9/10 of a talk round: 9 waits 6 frames; 10 waits talkAnimDelay frames for the player's
    // animation talkAnimation, then talkFrames + wagerDelta frames (at most 60).
    static void updateTalkWait() {
        if (MainCanvas.nextScreenId == 10) {
            talkAnimStarted = false;
            talkWaitDone = false;
            return;
        }
        if (MainCanvas.screenId == 9) {
            // true on frame 6 only: screen 9 calls this again on the frame that leaves for screen 10
            talkAnimStarted = MainCanvas.screenFrame == 6;
            talkWaitDone = talkAnimStarted;
            return;
        }
        // The delay counts down once per call, and the animation is set only on the call where it
        // reaches 0.
        if (talkAnimDelay > 0 && --talkAnimDelay == 0) {
            AnimatedPart hero = MainCanvas.parts[0];
            hero.animIndex = -1;
            hero.setAnimation(talkAnimation, false);
        }
        talkAnimStarted = talkAnimDelay == 0;
        // The wait is capped at 60 frames, and a negative wagerDelta shortens it.
        talkWaitDone = MainCanvas.screenFrame >= Math.min(talkFrames + wagerDelta, 60);
    }

    // Stat changes of a talk row: up to 3 pairs [stat, signed delta], stat -1 ends; money goes
    // through MainCanvas.addMoney(delta, scaled, tiered).
    static void applyRow(Character c, byte[] data, int offset, boolean scaled, boolean tiered) {
        // offset + 1 < length makes sure both bytes of a pair exist. At most 3 pairs are read,
        // even without a -1 end.
        for (int k = 0; k < 3 && offset + 1 < data.length; k++, offset += 2) {
            int stat = data[offset];
            if (stat < 0) {
                break;
            }
            // Stat 42 means money rather than a character stat.
            if (stat == 42) {
                // The bytes are signed, so each delta is in -128..127.
                MainCanvas.addMoney(data[offset + 1], scaled, tiered);
            } else {
                c.setStat(stat, data[offset + 1]);
            }
        }
    }

    // Screen 0 after 'again' on the payout: repeat the same table action (money check on screen 2).
    static void runAutoPlay(boolean repeat) {
        // Cleared first, so one 'again' repeats at most one round.
        autoPlay = false;
        if (selectedTable >= 0 && MainCanvas.cursor < tableActionCount) {
            MainCanvas.nextScreenId = 2;
        }
    }

    // feeIndex = index of location in feeRooms (entry 0 is the 'none' value), else -1.
    static void findFeeIndex(int location) {
        feeIndex = -1;
        // The search starts at 1, so the 'none' entry 0 never matches.
        for (int i = 1; i < feeRooms.length; i++) {
            if (feeRooms[i] == location) {
                feeIndex = i;
                return;
            }
        }
    }

    // Box with the destination of the exit selectedDoor, near the top of the view.
    static void drawDoorInfo(Graphics g, Object text, boolean arrow, boolean box, boolean bottom, Object second) {
        int destination = itemData[selectedDoor][5];
        // Destinations 0 and up name strings from 185 on; -2 shows no box; any other negative
        // shows string 475.
        String s = destination >= 0 ? GloftLVNI.getString(destination + 185) : destination == -2 ? null : GloftLVNI.getString(475);
        if (s == null) {
            return;
        }
        MainCanvas.font.measure(s);
        int w = Sprite.textWidth + 12;
        g.setClip(0, 25, 176, 165);
        Character.drawPanel(g, 88 - w / 2, 45, w, 16, 13034751, 7029234, 0);
        MainCanvas.font.drawString(g, s, 88, 49, 17, 1);
    }

    // Option boxes: 0 up, 1 left, 2 right, 3 down.
    private static void drawOption(Graphics g, int i, String s, boolean on) {
        // Text is centred at x + 42, half the 84-pixel box width.
        int x = i == 1 ? 2 : i == 2 ? 90 : 46;
        int y = i == 0 ? 60 : i == 3 ? 140 : 100;
        Character.drawPanel(g, x, y, 84, 18, on ? 3913727 : 13034751, 7029234, 0);
        MainCanvas.font.drawString(g, s, x + 42, y + 5, 17, 1);
    }

    // Panel 3 (table actions, with their price) or 4 (talk options); screen 18 plays the pick.
    static void drawPanel(Graphics g, int panel) {
        boolean picked = MainCanvas.screenId == 18;
        // The panel repaints only on frame 0 or on request, while screen 18 repaints every frame
        // for the pick animation.
        if (!picked && !MainCanvas.redraw && MainCanvas.screenFrame > 0) {
            return;
        }
        if (!picked && MainCanvas.screenFrame == 0) {
            drawFrame(g, true, false);
        }
        MainCanvas.redraw = false;
        g.setClip(0, 25, 176, 165);
        int off = panel == 3 ? findEntry(254, itemData[selectedTable][0])
                : findEntry(255, MainCanvas.stackTop == 0 ? 255 : MainCanvas.stack[0]);
        for (int i = 0; i < MainCanvas.panelOptionCount; i++) {
            String s = label(off, i);
            if (panel == 3) {
                s += " " + formatMoney(getActionField(cursorSlots[i], 1)) + " $";
            }
            drawOption(g, i, s, i == MainCanvas.cursor);

        }
        if (picked) {
            AnimatedPart pick = MainCanvas.partSet[4];
            if (MainCanvas.screenFrame == 0) {
                pick.setAnimation(1, true);
            }
            int i = MainCanvas.cursor;
            // The pick marker sits 6 px right of and 9 px below the chosen option box's corner.
            pick.drawAt(g, i == 1 ? 8 : i == 2 ? 96 : 52, i == 0 ? 69 : i == 3 ? 149 : 109, 1);
            pick.advanceFrame();
        }
    }

    // Screen 7: money of a table round (paid on the first frame) or the relation change of a talk.
    static void drawPayout(Graphics g) {
        boolean talk = selectedCharacter >= 0;
        int value = talk ? MainCanvas.relationChange : wagerDelta;
        // Money is paid only on frame 0, so the payout is never applied twice.
        if (MainCanvas.screenFrame == 0 && !talk) {
            MainCanvas.addMoney(wagerDelta, false, false);
        }
        if (value != 0) {
            String s = (value > 0 ? "+" : "-") + (talk ? String.valueOf(Math.abs(value)) : formatMoney(Math.abs(value)) + " $");
            MainCanvas.font.measure(s);
            int w = Sprite.textWidth + 16;
            g.setClip(0, 25, 176, 165);
            Character.drawPanel(g, 88 - w / 2, 90, w, 20, value > 0 ? 16768667 : 13092848, 16777215, 0);
            MainCanvas.font.drawString(g, s, 88, 96, 17, 1);
        }
        if (MainCanvas.screenFrame >= (talk ? 12 : 30) || MainCanvas.selectPressed || MainCanvas.keyStates[14] < 0) {
            // Key 14 ends the payout and, for table rounds only, asks runAutoPlay to repeat.
            if (!talk && MainCanvas.keyStates[14] < 0) {
                autoPlay = true;
            }
            wagerDelta = 0;
            MainCanvas.forceRedraw = !talk;
            MainCanvas.nextScreenId = talk ? 13 : 0;
        }
    }

    // Screen 14: rows of list (stack[top-2], stack[top-1]), 9 visible around the cursor.
    static void drawList(Graphics g, boolean all) {
        int n = MainCanvas.stack[MainCanvas.stackTop - 2];
        int t = MainCanvas.stack[MainCanvas.stackTop - 1];
        int count = listCount(n, t);
        int off = findEntry(n, t);
        // Once the cursor passes 8 it stays on the last visible row: cursor 12 shows rows 4-12.
        int first = MainCanvas.cursor < 9 ? 0 : MainCanvas.cursor - 8;
        // With fewer than 9 rows left the panel shrinks to fit them.
        int rows = count - first < 9 ? count - first : 9;
        if (MainCanvas.screenFrame == 0) {
            drawFrame(g, true, false);
        }
        g.setClip(0, 25, 176, 165);
        Character.drawPanel(g, 20, 40, 136, rows * 14 + 6, 13034751, 7029234, 0);
        for (int r = 0; r < rows; r++) {
            int i = first + r;
            String s = (n == 1 && t == 1) ? Character.getName(contactSlots[i]) : label(off, i);
            if (i == MainCanvas.cursor) {
                g.setColor(3913727);
                g.fillRect(21, 43 + r * 14, 134, 14);
            }
            if (s != null) {
                MainCanvas.font.drawString(g, s, 30, 46 + r * 14, 20, 1);
            }
        }
    }

    // HUD status: time left of a timed action (screens 5 and 104), bottom left under the view.
    static void drawStatus(Graphics g) {
        int screen = MainCanvas.screenId;
        if ((screen == 5 || screen == 104) && deadline > elapsedTime) {
            g.setClip(0, 190, 176, 30);
            Character.drawPanel(g, 2, 198, 60, 16, 13092848, 16777215, 0);
            // Remaining ms / 1000 is game minutes, and times 60 gives the seconds formatTime
            // expects: 90000 ms -> 5400 -> "1:30".
            MainCanvas.font.drawString(g, formatTime((deadline - elapsedTime) / 1000L * 60L, false), 32, 202, 17, 1);
        }
    }

    // Character page 28: value shown as a small box in colour with its number.
    static void drawPaletteIcon(Graphics g, int value, int x, int y, int color) {
        g.setColor(color);
        g.fillRect(x, y, 10, 10);
        g.setColor(0);
        g.drawRect(x, y, 10, 10);
        MainCanvas.font.drawString(g, String.valueOf(value), x + 14, y + 1, 20, 1);
    }

    // Script op 129: room state byte roomState[index] = value, then a full redraw.
    static void setRoomState(int index, int value) {
        // Out-of-range indexes are ignored, with no redraw.
        if (index >= 0 && index < roomState.length) {
            roomState[index] = (byte) value;
            lastViewX = -10000;
            lastViewY = -10000;
        }
    }
}
