import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// One person on the iso map (player = MainCanvas.characters[0]); the statics hold the
// message queue, the saved globals and the talk state.
public final class Character {
    int id;
    int[] stats = new int[STAT_COUNT];
    byte[] props = new byte[21];
    int[] position = new int[2];
    int[] bounds = new int[4];
    Object cacheA;
    Object cacheB;
    byte slot;
    byte[] saved;
    byte[] extra = new byte[40];
    boolean dirty;
    boolean talking;
    boolean moving;
    int facing;
    int[] walkTargetPos;
    int owner;
    private int cell = -1;          // tileBits index holding this id's bit, -1 none
    private int restoreAnim = -1;   // animation read back by restoreFromSave, set once the part exists
    private long lastTick = -1L;

    // confirm box, HUD flags
    static String pendingMessage;
    static int stateFlags;
    // rooms and city map
    static long unlockedMask;
    static long activeMask;
    static byte[] levelLocations;
    static byte[] menuMap;
    static byte[] itemMap;
    static int selected = -1;
    // saved globals (offset in the save record)
    static final int STAT_COUNT = 56;
    static byte roomDaysLeft;
    static int stateB;
    static boolean hasBonus;
    static short score;
    static byte[] calledContacts = new byte[5];
    static byte[] bufT = new byte[5];
    static int[] counters = new int[56];
    static boolean[] unlocked = new boolean[9];
    static long[] ownedItems = new long[16];
    static int[] contacts = new int[25];
    static int[] tileMap = new int[168];
    static int labelBytes;
    static String textData = "";
    static byte[] nameBytes;
    // messages
    static Vector messages = new Vector();
    static Vector pendingEvents = new Vector();
    static int resumeScreen;
    static int pendingNotice = -1;
    static boolean pendingFlag;
    static int lineCount;
    // player mode and timers
    static int state;
    static int prevState;
    static int mode;
    static long idleTime;
    static int moneyRate = 64;
    static boolean needsRefresh;
    // talk
    static byte[] rowData;
    static short[] shortBuffer;
    static String text;
    static int scrollOffset;
    static Object choices;
    static boolean dialogDone;
    static boolean needsReply;
    static int selectedIndex;
    static int focusIndex;
    static int portraitCount;
    static long portraitTime;
    static long waitTime;
    static byte lastKey;
    // loading and new game
    static boolean isBusy;
    static boolean forceVisible;
    static int currentCharacter;
    static int pendingScene;
    static Object charSetA;
    static Object charSetB;
    static int spawnPoint;
    static int spawnRoom;
    static int spawnVariant;
    static int spawnTimer;
    static boolean spawnPending;
    static Object pendingAction;
    static Object activeDialog;
    static int delay;
    static int focus;
    static byte[] controls;
    static byte[] globalState = new byte[17];   // copied around the dart game; 17 bytes like nameBytes
    static int pendingOverlay;

    Character(int objectIndex, int id, int kind, boolean fromSave, boolean npc) {
        this.id = id;
        props[0] = (byte) kind;
        props[5] = (byte) id;   // part slot = own slot
        props[6] = (byte) id;
        props[7] = -1;
        props[13] = (byte) id;
        props[18] = -1;
        position[0] = -1;       // not on the map yet
        position[1] = -1;
        if (objectIndex >= 0) {
            short[] object = Camera.itemData[objectIndex];
            props[13] = (byte) object[1];   // object id the script camera follows
            Camera.projectTile(object[2], object[3], position);
        }
        if (!fromSave) {
            init(kind, id, npc);
        }
    }

    void init(int kind, int id, boolean npc) {
        this.id = id;
        props[0] = (byte) kind;
        props[2] = 0;
        props[6] = (byte) id;
        props[7] = -1;
        props[18] = -1;
        props[20] = 0;
        if (id >= 0) {
            props[15] = (byte) id;   // own palette slot of the body sprite (74 slots, 64 characters)
        }
        stats[54] = kind;
        if (npc) {
            // NPC look derived from its kind, so the same kind always looks the same
            stats[0] = kind & 1;
            // stats[1] is the name text id that getName and the talk portrait look up.
            stats[1] = 477 + (kind & 0xff);
            stats[3] = kind % 9;
            stats[4] = 0;
            stats[5] = kind % 33;
            // Each channel is 0..22 times 8, so 0..176. For example, kind 10 gives 50 % 23 = 4,
            // which is 32, and 70 % 23 = 1, which is 8.
            stats[8] = (kind * 5 % 23) << 3;
            stats[9] = (kind * 7 % 23) << 3;
            stats[55] = kind;
            stats[48] = 0;
            if (kind >= 63 && kind <= 65) {
                // dart target: walks across the lane to the dart spot farthest from it, leaves when there
                // (MainCanvas drops a target whose walk target props[18] is below 0)
                props[20] = 1;
                int far = 0;
                int[] p = new int[2];
                // This only runs when the target is already placed. It picks the type-45 object
                // with the largest Manhattan distance. When no such object is found, props[18]
                // stays -1 and props[2] stays 0, so the target does not walk.
                for (int i = Camera.spawnFirst; i <= Camera.spawnLast && position[0] >= 0; i++) {
                    Camera.projectTile(Camera.itemData[i][2], Camera.itemData[i][3], p);
                    int d = Math.abs(p[0] - position[0]) + Math.abs(p[1] - position[1]);
                    if (Camera.itemData[i][0] == 45 && d > far) {
                        far = d;
                        props[18] = (byte) i;
                        props[2] = 61;
                    }
                }
            } else if (id > 0 && id <= 25) {
                saved = new byte[10];   // at most 25 NPC records fit the save
                for (int k = 0; k < 8; k++) {
                    // Eight 0xff bytes decode in restoreFromSave to x = y = -1, which means the
                    // character is not on the map.
                    saved[k] = -1;      // position -1,-1 until flushed
                }
            }
        }
        if (MainCanvas.sprites != null && MainCanvas.parts != null && id >= 0) {
            applyOption(8 + (stats[0] << 1), props[15], true);
        }
    }

    private AnimatedPart part() {
        if (MainCanvas.parts == null || props[5] < 0 || props[5] >= MainCanvas.parts.length) {
            return null;
        }
        return MainCanvas.parts[props[5]];
    }

    // true while a running script animates this part (ChoiceDialog.stepScript advances it)
    private boolean scriptDriven(AnimatedPart part) {
        if (dirty) {
            return true;
        }
        if (MainCanvas.cutscene && MainCanvas.scriptParts != null) {
            for (int k = 0; k < MainCanvas.scriptParts.length; k++) {
                if (MainCanvas.scriptParts[k] == part) {
                    return true;
                }
            }
        }
        return false;
    }

    // once per frame: walk to the target, end of a dart hit, animation
    private void tick() {
        // update() and paint() both call tick, so this frame guard keeps a character from moving
        // or animating twice.
        if (lastTick == MainCanvas.frameCount) {
            return;
        }
        lastTick = MainCanvas.frameCount;
        AnimatedPart part = part();
        if (part == null) {
            return;
        }
        // A restored animation waits until here because the part may not exist yet when
        // restoreFromSave runs.
        if (restoreAnim >= 0) {
            part.transform = facing & 1;
            part.setAnimation(restoreAnim, true);
            restoreAnim = -1;
        }
        if (props[2] == 61) {
            walkToTarget(part);
        } else if (props[20] == 1 && props[2] != 0 && part.isAnimationDone()) {
            props[20] = 0;   // hit dart target leaves the game
            moveTo(-1, -1);
        }
        if (!scriptDriven(part)) {
            part.advanceFrame();
        }
    }

    private void walkToTarget(AnimatedPart part) {
        int tx;
        int ty;
        if (props[18] == -2 && walkTargetPos != null) {
            tx = walkTargetPos[0];
            ty = walkTargetPos[1];
        } else if (props[18] >= 0 && Camera.itemData != null && Camera.itemCount > 0) {
            // props[18] from 0 up is looked up as an object id across the whole item table; -2
            // means walkTargetPos, and anything else ends the walk.
            short[] object = Camera.itemData[Camera.findItemById(props[18], 0, Camera.itemCount - 1)];
            int[] p = new int[2];
            Camera.projectTile(object[2], object[3], p);
            tx = p[0];
            ty = p[1];
        } else {
            stopWalking(part, false);
            return;
        }
        int dx = tx - position[0];
        int dy = ty - position[1];
        // Positions are 8.8 fixed point, 256 units per tile. The speed is 512 units per 1024 ms,
        // so a capped 100 ms frame moves 512 * 100 >> 10 = 50 units, about a fifth of a tile.
        int speed = 512 * frameStep() >> 10;
        // The squares are summed as long so that long walks cannot overflow int before the root is
        // taken.
        int len = GloftLVNI.integerSqrt((long) dx * dx + (long) dy * dy);
        // Heading up-left on the map (dx + dy below 0) uses the back-view animations.
        boolean back = dx + dy < 0;
        // Within one step of the goal it snaps onto the goal and stops. It stops even when the
        // goal cell is taken and the snap is skipped.
        if (len <= speed) {
            if (isFree(tx, ty)) {
                moveTo(tx, ty);
            }
            stopWalking(part, back);
            return;
        }
        // The step is scaled to the speed. For example, dx 300, dy 400, len 500 and speed 50 give
        // a step of 30, 40.
        int sx = dx * speed / len;
        int sy = dy * speed / len;
        // Only bit 0, the mirror, is replaced; the other transform bits are kept.
        part.transform = (part.transform & ~1) | (sx - sy < 0 ? 1 : 0);
        part.setAnimation(back ? 6 : 4, false);
        if (!step(sx, sy)) {
            stopWalking(part, back);   // blocked: give up, so scripts waiting on props[2] go on
        }
    }

    private void stopWalking(AnimatedPart part, boolean back) {
        if (props[20] == 1) {
            moveTo(-1, -1);   // a dart target at the end of its lane leaves the map and the game
        }
        props[18] = -1;
        props[2] = 0;
        part.setAnimation(back ? 1 : 0, false);
    }

    // ms of this frame, capped so a long pause cannot jump through walls
    private static int frameStep() {
        long dt = MainCanvas.frameDelta;
        return dt > 100L ? 100 : (dt < 0L ? 0 : (int) dt);
    }

    private boolean isFree(int x, int y) {
        if (Camera.tileFlags == null || Camera.tileBits == null) {
            return true;
        }
        if (x < 0 || y < 0 || x >= Camera.tileCols << 8 || y >= Camera.tileRows << 8) {
            return false;   // off the map (LevelManager.checkBlocking indexes the centre's cell)
        }
        long[] bits = Camera.tileBits;
        // Only ids 1..63 that hold a registered cell hide their own bit, because one long per cell
        // has 64 bits.
        boolean own = id > 0 && id < 64 && cell >= 0 && cell < bits.length;
        long keep = 0L;
        if (own) {
            // isBlocked does not skip the caller: hide our own bit while testing
            keep = bits[cell];
            bits[cell] &= ~(1L << id);
        }
        boolean blocked = LevelManager.isBlocked(x, y, id);
        if (own) {
            bits[cell] = keep;
        }
        return !blocked;
    }

    // moves by (sx, sy), sliding along one axis when the diagonal is blocked
    private boolean step(int sx, int sy) {
        int x = position[0];
        int y = position[1];
        // The diagonal is tried first, then x alone, then y alone. This lets a walker slide along
        // a wall instead of stopping.
        if (isFree(x + sx, y + sy)) {
            moveTo(x + sx, y + sy);
        } else if (sx != 0 && isFree(x + sx, y)) {
            moveTo(x + sx, y);
        } else if (sy != 0 && isFree(x, y + sy)) {
            moveTo(x, y + sy);
        } else {
            return false;
        }
        return true;
    }

    void update() {
        tick();
    }

    void setOutfit(int outfit) {
        stats[55] = outfit;
        applyOption(8 + (stats[0] << 1), props[15], true);
    }

    void playAction(int action) {
        playAction(action, -1, -1);
    }

    // state 61 = walk to props[18]/walkTargetPos, else state is the animation (13 sleep, 20 stand);
    // facing -1 keeps the mirror bit
    void playAction(int state, int facing, int arg) {
        // props[2] is set even when there is no part, so scripts waiting on it still see the new
        // state.
        props[2] = (byte) state;
        AnimatedPart part = part();
        if (part == null) {
            return;
        }
        if (facing >= 0) {
            part.transform = (part.transform & ~1) | (facing & 1);
        }
        if (state != 61) {
            part.setAnimation(state, false);
        }
    }

    void setAttribute(int state, int facing, int arg) {
        playAction(state, facing, arg);
    }

    void setStat(int stat, int delta) {
        stats[stat] += delta;
    }

    void moveTo(int x, int y) {
        long[] bits = Camera.tileBits;
        short[] flags = Camera.tileFlags;
        // The old cell is left first. Its 0x800 flag is cleared only when no other character bit
        // is left in it.
        if (bits != null && flags != null && cell >= 0 && cell < bits.length && id >= 0 && id < 64) {
            if ((bits[cell] &= ~(1L << id)) == 0L) {
                flags[cell] &= ~0x800;
            }
        }
        // Going to -1,-1 or off the grid leaves the character with no cell. It is then not on the
        // map for blocking or drawing.
        cell = -1;
        position[0] = x;
        position[1] = y;
        if (bits != null && flags != null && id >= 0 && id < 64 && x >= 0 && y >= 0
                && x < Camera.tileCols << 8 && y < Camera.tileRows << 8) {
            // The cell is the tile under the fixed-point position. For example, x 600 and y 300
            // with 10 columns give 2 + 1 * 10 = 12.
            cell = (x >> 8) + (y >> 8) * Camera.tileCols;
            bits[cell] |= 1L << id;
            flags[cell] |= 0x800;   // LevelManager draws and blocks characters on 0x800 tiles
        }
    }

    void walk(int dx, int dy, int animation, int transform) {
        if (id == 0) {
            // Moving the player resets idleTime.
            idleTime = 0L;
        }
        AnimatedPart part = part();
        if (part != null) {
            part.transform = transform;
            part.setAnimation(animation, false);
        }
        int dt = frameStep();
        // Speeds are in units per 1024 ms. For example, dx 512 over a 50 ms frame moves 512 * 50
        // >> 10 = 25 units.
        step(dx * dt >> 10, dy * dt >> 10);
    }

    void resetPose() {
        AnimatedPart part = part();
        if (props[7] != -1 && part != null) {
            part.setAnimation(props[7], false);
        }
        props[7] = -1;
    }

    // stats are saved as bytes: a reward needs room left (0..100 scale)
    boolean canReceive() {
        return stats[38] < 100;
    }

    boolean isActive() {
        return part() != null && position[0] >= 0 && position[1] >= 0;
    }

    boolean canSave() {
        return saved != null && part() != null;
    }

    // saved[]: x (4 bytes), y (4 bytes), mirror bit, animation
    void savePose() {
        AnimatedPart part = part();
        for (int k = 0; k < 4; k++) {
            saved[k] = (byte) (position[0] >> (24 - 8 * k));
            saved[4 + k] = (byte) (position[1] >> (24 - 8 * k));
        }
        saved[8] = (byte) (part.transform & 1);
        // The animation is stored in one byte and read back with & 0xff, so only indices 0..255
        // survive a save.
        saved[9] = (byte) part.animIndex;
    }

    void restoreFromSave() {
        id = props[6];
        int x = 0;
        int y = 0;
        for (int k = 0; k < 4; k++) {
            x = x << 8 | (saved[k] & 0xff);
            y = y << 8 | (saved[4 + k] & 0xff);
        }
        position[0] = x;
        position[1] = y;
        cell = -1;
        facing = saved[8] & 1;
        restoreAnim = saved[9] & 0xff;
        props[2] = 0;
        props[7] = -1;
        applyOption(8 + (stats[0] << 1), props[15], false);
    }

    void paint(Graphics g, boolean second) {
        AnimatedPart part = part();
        if (part == null || part.sheet == null || position[0] < 0 || position[1] < 0) {
            return;
        }
        if (second) {
            // objects standing in front are drawn again over the character
            LevelManager.drawObjectsInFront(g, this);
            return;
        }
        // While frozen, the player is drawn but neither moves nor animates.
        if (id != 0 || !MainCanvas.frozen) {
            tick();   // also on screens without update() (dart game); once per frame
        }
        int[] p = new int[2];
        LevelManager.toScreenCoords(position[0], position[1], p);
        part.x = p[0] << 8;
        // Part coordinates are 8.8 fixed point. The part is anchored 25 px below the projected
        // point.
        part.y = p[1] + 25 << 8;
        usePalette(part.sheet);
        part.draw(g);
        int[] b = part.getBounds();
        // Bounds are kept in whole pixels so that drawPrompt can place the cursor.
        bounds[0] = b[0] >> 8;
        bounds[1] = b[1] >> 8;
        bounds[2] = b[2] >> 8;
        bounds[3] = b[3] >> 8;
    }

    void setPose(int spriteSet, int palette, boolean attach, int partSlot) {
        props[5] = (byte) partSlot;
        applyOption(spriteSet, palette, attach);
        AnimatedPart part = part();
        if (part != null) {
            // facing of the start object: bit 0 mirrored, bit 1 back view
            part.transform = facing & 1;
            // Bit 1 of facing picks the back-view idle animation 1 instead of 0.
            part.setAnimation((facing & 2) != 0 ? 1 : 0, true);
        }
    }

    // variants of body part k (frames of the part sprite / frames it replaces)
    private static int variants(int set, int k) {
        // For example, a part sprite of 12 frames that replaces 3 body frames has 4 variants. The
        // result is never below 1, so it can be used as a modulus.
        int n = MainCanvas.partSheets[set][k].frameCount / MainCanvas.sheetLinkCounts[set][k];
        return n < 1 ? 1 : n;
    }

    // links each body frame of palette slot `palette` to the chosen part frames:
    // part 5 hair (style stats[4], colour stats[5]), 2 top and 4 bottom (outfit stats[55], colours stats[8]/[9])
    void applyOption(int spriteSet, int palette, boolean attach) {
        // Callers pass 8 + (gender << 1), so set is the gender. For example, spriteSet 10 gives
        // set 1.
        int set = (spriteSet - 8) / 2;
        props[15] = (byte) palette;
        if (MainCanvas.sprites == null || set < 0 || set >= MainCanvas.sprites.length || MainCanvas.sprites[set] == null) {
            return;
        }
        Sprite body = MainCanvas.sprites[set];
        if (attach && MainCanvas.parts != null && props[5] >= 0) {
            if (MainCanvas.parts[props[5]] == null) {
                MainCanvas.parts[props[5]] = new AnimatedPart(body, 0, 0, null);
            } else {
                MainCanvas.parts[props[5]].sheet = body;
            }
        }
        if (palette < 0 || palette >= 74 || MainCanvas.frameSheetLinks == null || MainCanvas.frameSheetLinks[set] == null
                || MainCanvas.sheetLinkCounts == null || MainCanvas.sheetLinkCounts[set] == null
                || MainCanvas.partSheets == null || MainCanvas.partSheets[set] == null) {
            return;
        }
        byte[] map = MainCanvas.frameSheetLinks[set];
        int[] seen = new int[6];
        // map[f] names the body part shown by body frame f. Values outside 0..5 are left alone.
        for (int f = 0; f < map.length && f < body.frameCount; f++) {
            int k = map[f];
            if (k < 0 || k > 5) {
                continue;
            }
            Sprite piece = MainCanvas.partSheets[set][k];
            int variant = 0;
            int colour = 0;
            if (k == 5) {
                variant = stats[4];
                colour = stats[5];
            } else if (k == 2) {
                variant = stats[55];
                colour = stats[8];
            } else if (k == 4) {
                variant = stats[55];
                colour = stats[9];
            }
            // seen[k] counts the frames of part k so far, so the n-th such frame links to variant
            // block start + n. For example, with 3 links per variant, variant 2 uses frames 6, 7
            // and 8.
            int frame = piece == null ? -1 : (variant % variants(set, k)) * MainCanvas.sheetLinkCounts[set][k] + seen[k]++;
            if (piece == null || frame < 0 || frame >= piece.frameCount) {
                // A missing piece or an out-of-range frame relinks the body frame to itself, so
                // that frame is drawn unchanged.
                body.setFrameLink(palette, f, body, f, palette);
                continue;
            }
            // An unknown colour falls back to palette 0 of the piece rather than skipping the
            // link.
            if (piece.palettes == null || colour < 0 || colour >= piece.palettes.length || piece.palettes[colour] == null) {
                colour = 0;
            }
            body.setFrameLink(palette, f, piece, frame, colour);
        }
    }

    // creation row 3: a random look (creation redraws it with applyOption)
    void applyStep(int spriteSet) {
        // Values below 8 are taken as a set index directly; higher values use the spriteSet form.
        int set = spriteSet < 8 ? spriteSet : (spriteSet - 8) / 2;
        stats[3] = GloftLVNI.random(0, 9);
        int hairStyles = variants(set, 5);
        // After 20 failed tries the last random style is kept even if it is not selectable.
        for (int tries = 0; tries < 20; tries++) {
            stats[4] = GloftLVNI.random(0, hairStyles);
            if (isSelectable(stats[4])) {
                break;
            }
        }
        int colours = MainCanvas.partSheets[set][5].paletteCount;

        stats[5] = GloftLVNI.random(0, colours < 1 ? 1 : colours);
        if (stats[5] >= 33 && stats[5] <= 36) {
            stats[5] = 32;   // palettes 33-36 are skipped in creation
        }
        stats[8] = GloftLVNI.random(0, 23) << 3;
        stats[9] = GloftLVNI.random(0, 23) << 3;
        int outfit = GloftLVNI.random(0, variants(set, 2));
        // A draw of 67 keeps the previous outfit, because 67 is the no-choice sentinel of
        // getOption.
        if (outfit != 67) {
            stats[55] = outfit;
        }
        setOutfit(stats[55]);
    }

    // outfit ids are the variants of the top part; 67 = no other choice
    int getOption(boolean next) {
        int count = variants(stats[0], 2);
        if (count <= 1) {
            return 67;
        }
        int current = stats[55] % count;
        if (current < 0) {
            current = 0;
        }
        // The options wrap around. With 5 options, next from 4 gives 0 and previous from 0 gives
        // 4.
        int option = next ? (current + 1) % count : (current + count - 1) % count;
        if (option == 67) {
            option = next ? (option + 1) % count : (option + count - 1) % count;
        }
        // Landing back on the current outfit also reports 67, so the caller sees no change.
        return option == stats[55] ? 67 : option;
    }

    // script ops that give a person an owner and take it back: nothing in the game reads the owner
    void reset() {
    }

    void setOwner(Character c) {
    }

    void approach(Character c) {
        if (walkTargetPos == null) {
            walkTargetPos = new int[2];
        }
        walkTargetPos[0] = c.position[0];
        walkTargetPos[1] = c.position[1];
        // The target is a copy of c's position at this moment, so the walk does not follow c if c
        // moves.
        props[18] = -2;
        playAction(61, -1, 0);
    }

    // breaks text with '\n' so every line fits width px in MainCanvas.font; keeps '\n', ';', '+'
    static String wrapText(String s, int width) {
        if (s == null) {
            return null;
        }
        Sprite font = MainCanvas.font;
        StringBuffer out = new StringBuffer();
        StringBuffer line = new StringBuffer();
        int lines = 1;
        int len = s.length();
        int i = 0;
        while (i < len) {
            char c = s.charAt(i);
            if (c == '\n' || c == ';') {
                // Both '\n' and ';' end the line and are kept in the output, and each one counts
                // as a line in lineCount.
                out.append(line).append(c);
                line.setLength(0);
                lines++;
                i++;
                continue;
            }
            // next word with its leading spaces
            int j = i;
            while (j < len && s.charAt(j) == ' ') {
                j++;
            }
            while (j < len && s.charAt(j) != ' ' && s.charAt(j) != '\n' && s.charAt(j) != ';') {
                j++;
            }
            String word = s.substring(i, j);
            if (line.length() > 0) {
                // measure stores its result in the static Sprite.textWidth, which is read on the
                // next line.
                font.measure(line.toString() + word);
                if (Sprite.textWidth > width) {
                    out.append(line).append('\n');
                    line.setLength(0);
                    lines++;
                    // A word moved to a new line loses its leading spaces. A single word wider
                    // than width is still placed whole on an empty line.
                    word = word.trim();
                }
            }
            line.append(word);
            i = j;
        }
        out.append(line);
        lineCount = lines;
        return out.toString();
    }

    // filled box with a 1-px outline
    static void drawPanel(Graphics g, int x, int y, int w, int h, int fill, int border, int style) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(border);
        g.drawRect(x, y, w - 1, h - 1);
    }

    // yes/no box text (MainCanvas.drawConfirmBox); n (2/40/200) is not read by the box
    static void showNotice(String s, int n) {
        pendingMessage = s;
    }

    // message queue: plain text on screen 15, '!' text = full-screen hint on screen 19
    static void pushNotice(String s) {
        messages.addElement(s);
    }

    static void showText(String s) {
        if (s != null) {
            messages.addElement(s);
        }
    }

    static void showTextId(int textId) {
        showText(GloftLVNI.getString(textId));
    }

    // script op 105: hint = full-screen hint with the hero playing anim, else a plain message
    static void addMessage(String s, int anim, boolean hint) {
        if (!hint) {
            showText(s);
            return;
        }
        pushNotice("!" + s);
        queueEvent(-1, -1, MainCanvas.cutscene ? 16 : 0);
        // The animation is played only if the hint screen was really chosen, meaning this hint was
        // first in the queue.
        if (MainCanvas.nextScreenId == 19 && anim >= 0 && MainCanvas.parts[0] != null) {
            MainCanvas.parts[0].setAnimation(anim, true);
        }
    }

    // screen 15 (and the city map): messages[0] in a box at the bottom of the view
    static void drawMessage(Graphics g) {
        if (messages.size() == 0) {
            return;
        }
        String message = (String) messages.elementAt(0);
        if (message.length() > 0 && message.charAt(0) == '!') {
            if (MainCanvas.gameState == 7) {
                startHint(0);
            }
            return;
        }
        Sprite font = MainCanvas.font;
        if (text == null) {
            // The wrapped text is cached in text until the message is dropped, which resets text
            // to null.
            text = wrapText(message, 160);
        }
        font.measure(text);
        int h = Sprite.lineHeight + 12;
        // The box sits above y 188 but never starts higher than 27.
        int top = 188 - h;
        if (top < 27) {
            top = 27;
        }
        g.setClip(0, 0, 176, 220);
        drawPanel(g, 3, top, 170, h, 13034751, 0, 0);
        font.drawString(g, text, 88, top + 6, 17, 1);
        if (MainCanvas.gameState != 7 && MainCanvas.selectPressed) {
            // the city map only closes the box: drop the message here
            messages.removeElementAt(0);
            text = null;
        }
    }

    // after messages[0] was dropped: next text -> 15, next hint -> 19 (caller's screen kept to resume)
    static void handleNextMessage(Graphics g) {
        if (messages.size() == 0) {
            return;
        }
        String message = (String) messages.elementAt(0);
        if (message.length() > 0 && message.charAt(0) == '!') {
            startHint(MainCanvas.nextScreenId);
        } else {
            MainCanvas.nextScreenId = 15;
        }
    }

    // op 109: object to point at and target room of the hint just queued (-1 none)
    static void setMarker(int target, int room) {
        queueEvent(target, room, MainCanvas.cutscene ? 16 : 0);
    }

    // marker of the hint just queued, then show it at once if it is first, back to resume after
    static void queueEvent(int target, int room, int resume) {
        if (target >= 0 && Camera.itemCount > 0) {
            MainCanvas.setMarker(target, 0, 0, MainCanvas.marker[4]);
        }
        if (room >= 0) {
            MainCanvas.setMarkerRoom(room);
        }
        // The hint is shown at once only when the message just pushed is the only one queued;
        // later ones wait for handleNextMessage.
        if (messages.size() == 1 && MainCanvas.gameState == 7) {
            String message = (String) messages.elementAt(0);
            if (message.length() > 0 && message.charAt(0) == '!') {
                startHint(resume);
            }
        }
    }

    // switch to hint screen 19; screen 75 restores the hero animation from props[16]
    private static void startHint(int resume) {
        Character player = MainCanvas.characters[0];
        // props[17] keeps the hero animation from being saved twice, so a second hint cannot
        // overwrite the animation to restore.
        if (player != null && MainCanvas.parts[0] != null && player.props[17] == 0) {
            player.props[16] = (byte) MainCanvas.parts[0].animIndex;
            player.props[17] = 1;
        }
        resumeScreen = resume < 0 ? 0 : resume;
        MainCanvas.hintText = null;
        MainCanvas.hintAnim = null;
        MainCanvas.nextScreenId = 19;
        idleTime = 0L;
    }

    // screen 0: cursor over what select would act on (the world is redrawn every frame)
    static void drawPrompt(Graphics g) {
        int sel = Camera.selectedCharacter;
        if (MainCanvas.partSet == null || MainCanvas.partSet[23] == null) {
            return;
        }
        if (sel >= 0 && MainCanvas.characters[sel] != null) {
            int[] b = MainCanvas.characters[sel].bounds;
            MainCanvas.drawCursor(g, (b[0] + b[2]) >> 1, b[1] - 4);
        } else if (Camera.selectedTable >= 0) {
            int[] p = LevelManager.getSpriteScreenPos(Camera.selectedTable);
            if (p != null) {
                MainCanvas.drawCursor(g, p[0], p[1] - 12);
            }
        }
        g.setClip(0, 0, 176, 220);
    }

    // up to three (stat, value) pairs (stat < 0 = unused) for the player, shown as one message;
    // 42 = money through MainCanvas.addMoney (value in units of 5 $, like script op 146)
    static void addStats(int stat1, int value1, int stat2, int value2, int stat3, int value3) {
        StringBuffer msg = new StringBuffer();
        applyStat(stat1, value1, msg);
        applyStat(stat2, value2, msg);
        applyStat(stat3, value3, msg);
        if (msg.length() > 0) {
            showText(msg.toString());
        }
    }

    private static void applyStat(int stat, int value, StringBuffer msg) {
        if (stat < 0 || stat >= STAT_COUNT || value == 0) {
            return;
        }
        Character player = MainCanvas.characters[0];
        int shown = value;
        if (stat == 42) {
            // moneyRate 64 means a factor of 1. For example, a value of 3 shows 3 * 5 * 64 / 64 =
            // 15, and at rate 96 it shows 1440 / 64 = 22.
            shown = value * 5 * moneyRate / 64;
            MainCanvas.addMoney(value, true, false);
        } else {
            // stats are saved as bytes: keep them on the 0..100 scale
            int sum = player.stats[stat] + value;
            // The value is clamped to 0..100 so that it fits the byte the stat is saved in.
            player.stats[stat] = sum < 0 ? 0 : (sum > 100 ? 100 : sum);
        }
        String name = GloftLVNI.getString(getAttribute(stat, 0));
        // The stat is changed even when it has no name text; it is only left out of the message.
        if (name == null) {
            return;
        }
        if (msg.length() > 0) {
            msg.append('\n');
        }
        // Only positive values get a '+'. Negative values print their own '-'.
        msg.append(name).append(' ').append(shown > 0 ? "+" : "").append(shown);
    }

    static void adjustCounter(int index, int delta) {
        counters[index] += delta;
    }

    // items the player owns: one bit each in ownedItems (1024 ids); count <= 0 takes it away
    static void awardItem(int item, int count) {
        if (item < 0 || item >= ownedItems.length << 6) {
            return;
        }
        if (count > 0) {
            // Item 70 is word 70 >> 6 = 1, bit 70 & 63 = 6. Any positive count sets the bit once,
            // so counts do not add up.
            ownedItems[item >> 6] |= 1L << (item & 63);
        } else {
            ownedItems[item >> 6] &= ~(1L << (item & 63));
        }
    }

    // does the player own item (or condition) id
    static boolean checkItem(int id, Character who, boolean consume) {
        if (id < 0 || id >= ownedItems.length << 6) {
            return false;
        }
        return (ownedItems[id >> 6] & 1L << (id & 63)) != 0L;
    }

    // conversation and contacts (contacts: slots of known characters, 0 ends;
    // calledContacts: bit per contact already called)
    static void talkTo(int slot) {
        Character c = MainCanvas.characters[slot];
        dialogDone = false;
        text = null;
        scrollOffset = 0;
        portraitCount = 0;
        portraitTime = 0L;
        idleTime = 0L;
        if (c == null || c.dirty || c.props[2] == 61) {
            dialogDone = true;   // driven by a script or walking away: no talk
            return;
        }
        // The slot is added at the first free entry unless it is already listed. A full list of 25
        // adds nothing.
        for (int i = 0; i < contacts.length; i++) {
            if (contacts[i] == slot) {
                break;
            }
            // Entry 0 ends the list, so slot 0, the player, is never kept as a contact.
            if (contacts[i] == 0) {
                contacts[i] = slot;
                break;
            }
        }
    }

    static void finishTalk(Character c) {
        // a liked last answer earns the player stat 38 back on screen 0
        needsReply = MainCanvas.relationChange > 0;
        text = null;
        scrollOffset = 0;
        portraitCount = 0;
    }

    // rowData rows start with their two keys; shortBuffer holds the offset of each row
    static int findRow(int firstKey, int secondKey) {
        if (rowData == null || shortBuffer == null) {
            return 0;
        }
        for (int k = 0; k < shortBuffer.length; k++) {
            // Offsets are read unsigned, so rows up to 65535 bytes in are reachable. The keys are
            // compared as signed bytes.
            int off = shortBuffer[k] & 0xffff;
            if (off + 1 < rowData.length && rowData[off] == firstKey && rowData[off + 1] == secondKey) {
                return off;
            }
        }
        return 0;
    }

    private static int contactIndex(int slot) {
        for (int i = 0; i < contacts.length && contacts[i] >= 1; i++) {
            if (contacts[i] == slot) {
                return i;
            }
        }
        return -1;
    }

    static void markUsed(int slot) {
        int i = contactIndex(slot);
        if (i >= 0) {
            // The 5 bytes give 40 bits, enough for 25 contacts. For example, contact 10 is byte 1,
            // bit 2.
            calledContacts[i >> 3] |= (byte) (1 << (i & 7));
        }
    }

    static int getCount() {
        int n = 0;
        while (n < contacts.length && contacts[n] >= 1) {
            n++;
        }
        return n;
    }

    static boolean isAvailable(int slot) {
        int i = contactIndex(slot);
        return i >= 0 && MainCanvas.characters[slot] != null && (calledContacts[i >> 3] & 1 << (i & 7)) == 0;
    }

    static String getName(int slot) {
        return GloftLVNI.getString(MainCanvas.characters[slot].stats[1]);
    }

    static int getKind(int slot) {
        return MainCanvas.characters[slot].stats[0];
    }

    // talk portraits: left = partner, right = player; hover slides in from the side; effect partSet[19]
    // over the partner; hover adds the partner's name
    static void drawPortrait(Graphics g, boolean right, int anim, boolean hover) {
        int sel = Camera.selectedCharacter;
        Character c = right ? MainCanvas.characters[0] : (sel >= 0 ? MainCanvas.characters[sel] : null);
        if (c == null || MainCanvas.sprites == null) {
            return;
        }
        portraitTime += MainCanvas.frameDelta;
        // screen 11 zeroes portraitTime every frame, so only the hover portrait slides
        int slide = !hover || portraitTime >= 300L ? 0 : (int) (48L - portraitTime * 48L / 300L);
        int x = right ? 128 + slide : 2 - slide;
        int top = 140;
        g.setClip(0, 25, 176, 165);
        drawPanel(g, x, top, 46, 48, 13034751, 0, 0);
        g.clipRect(x + 1, top + 1, 44, 46);
        Sprite body = MainCanvas.sprites[c.stats[0] & 1];
        if (body != null) {
            if (anim < 0 || anim >= body.sequenceLengths.length) {
                anim = 0;
            }
            int frames = body.sequenceLengths[anim] & 0xff;
            // The animation advances at half the frame rate and loops over the length of its
            // sequence.
            int frame = frames > 0 ? (int) ((MainCanvas.frameCount >> 1) % frames) : 0;
            c.usePalette(body);
            body.paintSequenceFrame(g, anim, frame, x + 23, top + 70, right ? 1 : 0, 0, 0);
        }
        AnimatedPart fx = MainCanvas.partSet != null ? MainCanvas.partSet[19] : null;
        if (fx != null && fx.animIndex >= 0 && !right) {
            fx.drawAt(g, x + 23, top + 12, fx.animIndex);
            fx.advanceFrame();
        }
        g.setClip(0, 0, 176, 220);
        if (hover && !right) {
            MainCanvas.font.drawString(g, GloftLVNI.getString(c.stats[1]), x + 50, top + 38, 20, 1);
        }
    }

    // small standing picture of c (page 29 contact list)
    static void drawPortrait(Graphics g, Character c, int x, int y) {
        if (c == null || MainCanvas.sprites == null || MainCanvas.sprites[c.stats[0] & 1] == null) {
            return;
        }
        Sprite body = MainCanvas.sprites[c.stats[0] & 1];
        c.usePalette(body);
        body.paintSequenceFrame(g, 0, 0, x, y, 0, 0, 0);
    }

    // selects this look on body; the frame links are dropped at each room load: relink then
    private void usePalette(Sprite body) {
        int palette = props[15];
        // The relink runs only when this palette slot has no links on body; otherwise the existing
        // links are reused.
        if (palette >= 0 && palette < 74 && (body.frameLinks == null || body.frameLinks[palette] == null)) {
            applyOption(8 + (stats[0] << 1), palette, false);
        }
        body.setPaletteIndex(palette);
        Sprite.setRecolorPalette(stats[3]);
    }

    // overlay effect partSet[19] (76 = liked answer)
    static void setEffect(boolean restart, int effect, boolean onPlayer) {
        if (MainCanvas.partSet != null && MainCanvas.partSet[19] != null) {
            MainCanvas.partSet[19].setAnimation(effect, restart);
        }
    }

    // stops effect
    static void clearEffect(boolean all, int effect) {
        AnimatedPart fx = MainCanvas.partSet != null ? MainCanvas.partSet[19] : null;
        // The effect is only stopped when it is the one running, so a newer effect is not cut off.
        if (fx != null && fx.animIndex == effect) {
            fx.animIndex = -1;
        }
    }

    static void stopEffect(boolean all, int effect) {
        clearEffect(all, effect);
    }

    // NPCs in the room
    static void updateAll() {
        if (isBusy || MainCanvas.characters == null) {
            return;
        }
        // The loop starts at 1 because the player in slot 0 is not updated here.
        for (int i = 1; i < MainCanvas.characters.length; i++) {
            Character c = MainCanvas.characters[i];
            if (c != null && c.isActive()) {
                c.update();
            }
        }
    }

    // off while a room or the dart game is (re)built; on re-links the NPC parts to the body sheets
    static void setActive(boolean active) {
        isBusy = !active;
        if (!active || MainCanvas.characters == null || MainCanvas.parts == null) {
            return;
        }
        for (int i = 1; i < MainCanvas.characters.length; i++) {
            Character c = MainCanvas.characters[i];
            if (c != null && c.part() != null) {
                c.applyOption(8 + (c.stats[0] << 1), c.props[15], true);
            }
        }
    }

    // true stops the clock and the player; a freeze also ends the player's walk
    static void setFrozen(boolean frozen) {
        MainCanvas.frozen = frozen;
        Character player = MainCanvas.characters[0];
        // The walk state is cleared, but the walking animation is left as it is.
        if (frozen && player != null && player.props[2] == 61) {
            player.props[18] = -1;
            player.props[2] = 0;
        }
    }

    // off the map: no tile bit, not painted or updated (isActive), saved as gone
    static void despawn(Character c) {
        // Slot 0 and negative ids are never despawned.
        if (c == null || c.id <= 0) {
            return;
        }
        c.moveTo(-1, -1);
        c.props[18] = -1;
        c.props[2] = 0;
        if (Camera.selectedCharacter == c.id) {
            Camera.selectedCharacter = -1;
        }
    }

    static void setScenarioStatus(int index, int value) {
        Camera.flags[index] = (byte) value;
    }

    // back-facing animations (idle 1/9/88/94, walk 6/7)
    static boolean isAltAnimation(int animation) {
        switch (animation) {
            case 1:
            case 6:
            case 7:
            case 9:
            case 88:
            case 94:
                return true;
            default:
                return false;
        }
    }

    // poker result: the hero plays 42 (won) or 74 (lost)
    static void setOutcome(int outcome) {
        if (MainCanvas.characters[0] != null) {
            MainCanvas.characters[0].playAction(outcome);
        }
    }

    // /21 stores field 5 as u16: back to the signed byte kind a Character keeps in props[0]
    static int toSignedKind(int value) {
        // The cast keeps the low byte. For example, 0xFFFE gives -2 and 200 gives -56.
        return (byte) value;
    }

    // room just loaded: player back to pose mode 0
    static void enterCharacter(int room) {
        portraitTime = 0L;
        idleTime = 0L;
        state = 0;
        prevState = 0;
    }

    // character that came along: next to the player in the new room
    static void restoreCharacter(int slot) {
        Character c = MainCanvas.characters[slot];
        Character player = MainCanvas.characters[0];
        if (c == null || player == null) {
            return;
        }
        c.props[18] = -1;
        c.props[2] = 0;
        c.applyOption(8 + (c.stats[0] << 1), c.props[15], true);
        // The character is placed one tile (256 units) to the right of the player. moveTo does not
        // test whether that cell is blocked.
        c.moveTo(player.position[0] + 256, player.position[1]);
    }

    // save block not read by LevelManager: counters (shorts at 332)
    static void reloadData() {
        for (int i = 0; i < counters.length; i++) {
            // There are 56 counters at 2 bytes each, covering bytes 332..443. The cast
            // sign-extends, so 0xFFFF reads back as -1.
            counters[i] = (short) MainCanvas.readUShortBE(MainCanvas.saveBuffer, 332 + (i << 1));
        }
    }

    // new game: c becomes the player (slot 0, part 0)
    static void attachCharacter(Character c) {
        MainCanvas.characters[0] = c;
        c.id = 0;
        c.props[5] = 0;
        c.props[6] = 0;
        c.props[7] = -1;
        c.dirty = false;
        MainCanvas.playerControl = 0;
        c.applyOption(8 + (c.stats[0] << 1), c.props[15], true);
    }

    // new game: c starts standing, placed at the start object when the room loads
    static void assignSpawn(Character c, int spawn) {
        spawnPoint = spawn;
        c.props[18] = -1;
        c.props[2] = 0;
        c.facing = 0;
    }

    // true = confirmed new game: also the saved globals (room masks are set by the caller)
    static void resetCharacters(boolean full) {
        messages.removeAllElements();
        pendingEvents.removeAllElements();
        pendingMessage = null;
        resumeScreen = 0;
        pendingNotice = -1;
        state = 0;
        prevState = 0;
        mode = 0;
        idleTime = 0L;
        moneyRate = 64;
        text = null;
        scrollOffset = 0;
        dialogDone = false;
        needsReply = false;
        portraitCount = 0;
        portraitTime = 0L;
        if (full) {
            resetInventory();
            resetProgress();
            resetCounters();
            for (int i = 0; i < contacts.length; i++) {
                contacts[i] = 0;
            }
            spawnPoint = 0;
        }
    }

    // game start step 5; step 6 reads the body and part sprites /15#8-24 from the open pack
    static void resetSlots() {
        GloftLVNI.openResource("/15");
        for (int i = 0; i < calledContacts.length; i++) {
            calledContacts[i] = 0;
        }
    }

    static void resetInventory() {
        for (int i = 0; i < ownedItems.length; i++) {
            ownedItems[i] = 0L;
        }
        for (int i = 0; i < unlocked.length; i++) {
            unlocked[i] = false;
        }
    }

    static void resetProgress() {
        roomDaysLeft = 0;
        stateB = 0;
        hasBonus = false;
        score = 0;
        for (int i = 0; i < bufT.length; i++) {
            bufT[i] = 0;
        }
        for (int i = 0; i < tileMap.length; i++) {
            tileMap[i] = 0;
        }
        labelBytes = 0;
        textData = "";
        selected = -1;
        stateFlags = 0;
    }

    static void resetCounters() {
        for (int i = 0; i < counters.length; i++) {
            counters[i] = 0;
        }
    }

    // field 0: name text id; field 1: bit 0 = hidden on the stats page (look, money, relation, tags)
    static int getAttribute(int stat, int field) {
        if (field == 0) {
            return 224 + stat;
        }
        // Stats 0..11, 42, 48 and 54 and up are hidden.
        return stat <= 11 || stat == 42 || stat == 48 || stat >= 54 ? 1 : 0;
    }

    // travel minutes from room to map area: 15 per step through the menuMap neighbours, 0 = here
    static int getTravelMinutes(int room, int area) {
        if (levelLocations == null || menuMap == null || room < 0 || room >= levelLocations.length) {
            return 0;
        }
        // menuMap holds 4 neighbour areas per area, and a negative entry means no neighbour.
        int n = menuMap.length >> 2;
        int from = levelLocations[room];
        if (from == area || from < 0 || from >= n || area < 0 || area >= n) {
            return 0;
        }
        int[] dist = new int[n];
        // Each area enters the queue at most once, so n entries are always enough.
        int[] queue = new int[n];
        for (int i = 0; i < n; i++) {
            dist[i] = -1;
        }
        dist[from] = 0;
        queue[0] = from;
        int head = 0;
        int tail = 1;
        while (head < tail) {
            int current = queue[head++];
            for (int k = 0; k < 4; k++) {
                int neighbour = menuMap[(current << 2) + k];
                if (neighbour >= 0 && neighbour < n && dist[neighbour] < 0) {
                    dist[neighbour] = dist[current] + 1;
                    queue[tail++] = neighbour;
                }
            }
        }
        // Three steps give 45 minutes. An unreachable area keeps dist -1 and also returns 0.
        return dist[area] > 0 ? dist[area] * 15 : 0;
    }

    // hair styles that exist in the hair part sprite of the player's gender
    static boolean isSelectable(int style) {
        Character player = MainCanvas.characters[0];
        // With no player yet, the style is checked against gender 0.
        return style >= 0 && style < variants(player != null ? player.stats[0] & 1 : 0, 5);
    }
}
