import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

// Writes the game's packed data files (blank placeholder art, short plain texts, one small world)
// into src/main/resources. Run from the project root: java tools/MakeData.java
// Formats: see their readers in src/main/java: GloftLVNI, Sprite.load, LevelManager, ScreenRenderer, Camera.
public class MakeData {
    /**
     * Relative path: the tool must run from the project root or it writes elsewhere.
     */
    static final Path OUT = Paths.get("src/main/resources");

    // ---- bytes -------------------------------------------------------------------------------
    static final class B {
        /**
         * Little-endian byte writer; write keeps only the low 8 bits, so -1 becomes 0xFF and 300
         * becomes 0x2C.
         */
        final ByteArrayOutputStream o = new ByteArrayOutputStream();
        B u8(int v) { o.write(v); return this; }
        /**
         * u16(0x1234) writes 34 12; bits above 16 are dropped.
         */
        B u16(int v) { return u8(v).u8(v >> 8); }
        B i32(int v) { return u16(v).u16(v >> 16); }
        B add(byte[] b) { o.write(b, 0, b.length); return this; }
        byte[] get() { return o.toByteArray(); }
    }

    // pack entry = type byte + payload
    static byte[] e(int type, byte[] payload) { return new B().u8(type).add(payload).get(); }
    /**
     * Type 0 is the plain data entry.
     */
    static byte[] e(byte[] payload) { return e(0, payload); }

    // pack container: int32 count, int32 cumulative end per entry, then the entries (all LE)
    static void pack(String name, List<byte[]> entries) throws IOException {
        // Entries of 3 and 5 bytes give 2, 3, 8, then the 8 data bytes; the ends count from the
        // first entry, not from the file start.
        B b = new B().i32(entries.size());
        int end = 0;
        for (byte[] x : entries) b.i32(end += x.length);
        for (byte[] x : entries) b.add(x);
        Files.createDirectories(OUT);
        Files.write(OUT.resolve(name), b.get());
    }

    /**
     * A mutable copy; an empty call makes a pack holding only its count 0.
     */
    static List<byte[]> list(byte[]... x) { return new ArrayList<>(List.of(x)); }

    // ---- sprites (Sprite.load, palette mode, 8 bits per pixel) --------------------------------
    static final int MARK = -2, CALL = -1;   // zero-size marker frame, 1x1 callback frame (paintChoice)

    /**
     * Frames, modules and sequences are numbered in the order they are added, which the returned
     * indices rely on.
     */
    static final class Spr {
        final List<int[]> frames = new ArrayList<>();   // {w,h,colour} or {MARK} or {CALL}
        final List<byte[]> pixels = new ArrayList<>();
        final List<int[]> modules = new ArrayList<>();  // parts {frame,dx,dy, ...}
        final List<Integer> seqs = new ArrayList<>();   // module of each 1-aframe sequence
        int[][] pal;                                   // ARGB4444 palettes, colour 0 = transparent

        Spr(int[]... palettes) { pal = palettes; }
        /**
         * Fills every pixel with one palette index; 0 is transparent.
         */
        int frame(int w, int h, int colour) {
            byte[] p = new byte[w * h];
            java.util.Arrays.fill(p, (byte) colour);
            return frame(w, h, p);
        }
        int frame(int w, int h, byte[] p) { frames.add(new int[]{w, h}); pixels.add(p); return frames.size() - 1; }
        int special(int kind) { frames.add(new int[]{kind}); pixels.add(new byte[0]); return frames.size() - 1; }
        int module(int... parts) { modules.add(parts); return modules.size() - 1; }
        Spr seq(int module, int count) { for (int i = 0; i < count; i++) seqs.add(module); return this; }

        byte[] build() {
            B b = new B().u16(0).i32(0).u16(frames.size());
            for (int[] f : frames) {
                // Marker and callback frames are 0xFF plus six bytes; a plain frame packs w and h
                // into one u16, so each must be under 256.
                if (f[0] == MARK) b.u8(0xFF).add(new byte[6]);
                else if (f[0] == CALL) b.u8(0xFF).add(new byte[]{0, 0, 0, 0, 1, 1});
                else b.u16(f[0] | f[1] << 8);
            }
            int parts = 0;
            // Modules hold parts as triples, so the total is the sum of length / 3.
            for (int[] m : modules) parts += m.length / 3;
            b.u16(parts);
            // Each part is 4 bytes: frame low byte, dx, dy (signed bytes, -128..127), then frame
            // bits 8-9 moved to bits 6-7.
            for (int[] m : modules)
                for (int i = 0; i < m.length; i += 3) b.u8(m[i]).u8(m[i + 1]).u8(m[i + 2]).u8(m[i] >> 8 << 6);
            b.u16(modules.size());
            for (int[] m : modules) b.u8(m.length / 3);
            for (int[] m : modules) {   // rect of the visible parts
                int l = 0, t = 0, r = 0, d = 0;
                boolean any = false;
                for (int i = 0; i < m.length; i += 3) {
                    int[] f = frames.get(m[i]);
                    // Markers and callbacks have no size and stay out of the rectangle; a module
                    // without visible parts writes 0, 0, 0, 0.
                    if (f.length < 2) continue;
                    int x = m[i + 1], y = m[i + 2];
                    if (!any) { l = x; t = y; r = x + f[0]; d = y + f[1]; any = true; }
                    l = Math.min(l, x); t = Math.min(t, y); r = Math.max(r, x + f[0]); d = Math.max(d, y + f[1]);
                }
                b.u8(l).u8(t).u8(r - l).u8(d - t);
            }
            b.u16(seqs.size());
            // Each sequence has one animation frame: its module and four zero bytes.
            for (int m : seqs) b.u8(m).u8(0).u8(0).u8(0).u8(0);
            b.u16(seqs.size());
            for (int i = 0; i < seqs.size(); i++) b.u8(1);
            // Only pal[0].length is written, so every palette must have that many colours.
            b.u16(0x4444).u8(pal.length).u8(pal[0].length);
            for (int[] p : pal) for (int c : p) b.u16(c);
            b.u16(0x5602);
            // Markers and callbacks write a pixel length of 0.
            for (byte[] p : pixels) b.u16(p.length).add(p);
            return b.get();
        }
    }

    /**
     * rep(5, 1, 2) = {1, 2, 1, 2, 1}.
     */
    static int[] rep(int n, int... v) {   // v repeated to length n
        int[] r = new int[n];
        for (int i = 0; i < n; i++) r[i] = v[i % v.length];
        return r;
    }

    // one visible block of w x h centred on the anchor (cx,cy) plus n invisible markers
    static int[] block(int frame, int w, int h, int marker, int n) {
        // The markers keep dx = dy = 0 from the new array.
        int[] m = new int[3 + 3 * n];
        m[0] = frame; m[1] = -w / 2; m[2] = -h / 2;
        for (int i = 1; i <= n; i++) m[3 * i] = marker;
        return m;
    }

    // layout of 48 parts: part i is marker/label slot i, two columns of 24 rows around the centre
    static int[] grid(int frame) {
        int[] m = new int[48 * 3];
        // Part 0 sits at (-84, -104), part 1 at (4, -104), part 47 at (4, -104 + 23 * 9 = 103).
        for (int i = 0; i < 48; i++) { m[3 * i] = frame; m[3 * i + 1] = i % 2 == 0 ? -84 : 4; m[3 * i + 2] = -104 + i / 2 * 9; }
        return m;
    }

    // /18 interface sprites: one palette (paletteSlots 1)
    static final int[] UI_PAL = {0, 0xFCCC, 0xFFE4, 0xF48C};

    static byte[] iconSprite(int seqCount) {
        Spr s = new Spr(UI_PAL);
        // One 8x8 icon at (-4,-4) and 12 markers, all in module 0.
        int icon = s.frame(8, 8, 1), mark = s.special(MARK);
        s.module(block(icon, 8, 8, mark, 12));
        return s.seq(0, seqCount).build();
    }

    static byte[] layoutSprite() {   // /18#4: layouts 8-30, 33-46, 51 call paintChoice per part; 32 = city map
        Spr s = new Spr(UI_PAL);
        // Frame indices in order: 0 icon, 1 marker, 2 callback.
        int icon = s.frame(8, 8, 2), mark = s.special(MARK), call = s.special(CALL);
        int[] marks = grid(mark);
        int[] iconMod = new int[3 + marks.length];
        iconMod[0] = icon; iconMod[1] = -4; iconMod[2] = -4;
        System.arraycopy(marks, 0, iconMod, 3, marks.length);
        int mIcon = s.module(iconMod), mGrid = s.module(grid(call)), mMarks = s.module(marks);
        // Seven callback parts at fixed spots of the city map.
        int mMap = s.module(call, 0, 0, call, -50, -50, call, 50, -50, call, -50, 20, call, 50, 20, call, 0, 60, call, 0, 0);
        int[] avatar = grid(call);
        // avatar[3..5] is part 1; only its offset changes.
        avatar[4] = 0; avatar[5] = -10;   // creation layouts 34/41: part 1 = the avatar's feet, in the empty upper half
        int mAvatar = s.module(avatar);
        // Order matters: 32, 34/41 and 47-50 are picked before the general 8-51 range; 31 and
        // everything outside 8-51 get the icon.
        for (int q = 0; q < 64; q++) {
            int m = mIcon;
            if (q == 32) m = mMap;
            else if (q == 34 || q == 41) m = mAvatar;
            else if (q >= 47 && q <= 50) m = mMarks;
            else if (q >= 8 && q <= 51 && q != 31) m = mGrid;
            s.seq(m, 1);
        }
        return s.build();
    }

    static byte[] cardSprite() {   // /18#5: 0-51 faces, 52 back, 53 table
        Spr s = new Spr(new int[]{0, 0xFFFF, 0xFC44});
        int face = s.module(s.frame(16, 22, 1), 0, 0);
        int back = s.module(s.frame(16, 22, 2), 0, 0);
        // Sequences 0-51 show the face, 52 and 53 the back.
        return s.seq(face, 52).seq(back, 2).build();
    }

    static byte[] fontSprite() {   // /2#0: 128 glyph modules, each one 5x7 block; 5 palettes
        Spr s = new Spr(new int[]{0, 0xFFFF}, new int[]{0, 0xFFF4}, new int[]{0, 0xFAAA}, new int[]{0, 0xFFFF}, new int[]{0, 0xFF44});
        int g = s.frame(5, 7, 1);
        // Modules only, no sequences; every glyph is the same block one pixel down.
        for (int i = 0; i < 128; i++) s.module(g, 0, 1);
        return s.build();
    }

    // ---- PNG, WAV --------------------------------------------------------------------------
    static byte[] png(int w, int h, int rgb) {
        // PNG scanlines: a filter byte 0 then RGB per pixel, so w * 3 + 1 bytes a row.
        byte[] raw = new byte[(w * 3 + 1) * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int p = y * (w * 3 + 1) + 1 + x * 3;
                raw[p] = (byte) (rgb >> 16); raw[p + 1] = (byte) (rgb >> 8); raw[p + 2] = (byte) rgb;
            }
        Deflater d = new Deflater(9);
        d.setInput(raw);
        d.finish();
        // One deflate call into a buffer of the input size plus 64.
        byte[] buf = new byte[raw.length + 64];
        int n = d.deflate(buf);
        d.end();
        B b = new B().add(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        // IHDR: width and height as big-endian 32-bit with only the low 16 bits set, depth 8,
        // colour type 2 (RGB), no interlace.
        chunk(b, "IHDR", new byte[]{0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
        chunk(b, "IDAT", java.util.Arrays.copyOf(buf, n));
        chunk(b, "IEND", new byte[0]);
        return b.get();
    }

    static void chunk(B b, String type, byte[] data) {
        byte[] t = type.getBytes();
        CRC32 c = new CRC32();
        c.update(t);
        // The CRC covers type and data but not the length, as PNG defines.
        c.update(data);
        int crc = (int) c.getValue();
        b.add(be(data.length)).add(t).add(data).add(be(crc));
    }

    static byte[] be(int v) { return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v}; }

    // 8-bit mono PCM at 8000 Hz: a tone of toneMs, then silence up to totalMs
    static byte[] wav(double hz, int toneMs, int totalMs) {
        // 8 samples per ms at 8000 Hz: wav(440, 80, 80) has 640 samples.
        int n = totalMs * 8, t = toneMs * 8;
        byte[] pcm = new byte[n];
        // Unsigned 8-bit samples centred on 128; amplitude 48 keeps them within 80..176.
        for (int i = 0; i < n; i++)
            pcm[i] = (byte) (i < t ? 128 + (int) Math.round(48 * StrictMath.sin(2 * Math.PI * hz * i / 8000)) : 128);
        // RIFF size 36 + n covers everything after its first 8 bytes; fmt: PCM, mono, 8000 Hz,
        // 8000 bytes/s, block 1, 8 bits.
        return new B().add("RIFF".getBytes()).i32(36 + n).add("WAVEfmt ".getBytes()).i32(16).u16(1).u16(1)
                .i32(8000).i32(8000).u16(1).u16(8).add("data".getBytes()).i32(n).add(pcm).get();
    }

    // ---- typed arrays of /28 (type byte, 1 ignored byte, int32 count, values) -------------------
    static byte[] shorts(int... v) {
        // With e(): type byte 0, the ignored byte 0, count, then u16 values.
        B b = new B().u8(0).i32(v.length);
        for (int x : v) b.u16(x);
        return e(b.get());
    }

    /**
     * Empty typed array: count 0.
     */
    static byte[] none() { return e(new B().u8(0).i32(0).get()); }

    // ---- strings ---------------------------------------------------------------------------
    static byte[] table(String[] s) {
        B b = new B().i32(s.length);
        int end = 0;
        byte[][] t = new byte[s.length][];
        for (int i = 0; i < s.length; i++) {
            // Uppercased and stored one byte per character as ISO-8859-1; characters outside it
            // become '?'.
            t[i] = s[i].toUpperCase(Locale.ROOT).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
            // Cumulative ends, as in pack.
            b.i32(end += t[i].length);
        }
        for (byte[] x : t) b.add(x);
        return e(b.get());
    }

    static String[] labels(String prefix, int n) {
        String[] s = new String[n];
        // Every id gets a placeholder such as "Text 5", so ids never set still read.
        for (int i = 0; i < n; i++) s[i] = prefix + i;
        return s;
    }

    /**
     * Writes s into consecutive ids from id, overwriting.
     */
    static void put(String[] t, int id, String... s) { for (int i = 0; i < s.length; i++) t[id + i] = s[i]; }

    static final String[] ROOMS = {"Hotel room", "Hotel lobby", "Casino", "Bar", "Night club", "Restaurant", "Shop", "Poker room", "Pool"};

    static String[] gameTable() {   // table 1: game texts (ids 0..1199; script keys -1..-70 = 1130..1199)
        String[] t = labels("Text ", 1200);
        put(t, 0, "Back");
        // Ids 185-193 name the rooms, 536-544 say each is closed.
        for (int r = 0; r < 9; r++) { t[185 + r] = ROOMS[r]; t[536 + r] = "The " + ROOMS[r] + " is closed now."; }
        put(t, 224, "Gender", "Name", "Style", "Skin", "Hair");
        t[279] = "Outfit"; t[280] = "Item"; t[330] = "No"; t[331] = "Yes";
        put(t, 475, "City map", "Go to", "Jack");
        // 478-534 default to guest names; 478, 479 and 504 are overwritten next.
        for (int i = 478; i < 535; i++) t[i] = "Guest " + (i - 477);
        t[478] = "Dealer"; t[479] = "Poker player"; t[504] = "Kate";
        t[535] = "Not enough money!";
        t[646] = "Hint";
        put(t, 652, "Welcome to Las Vegas!", "Walk with the arrows. Press 5 near people, tables and doors.",
                "Left soft key: menu. Right soft key: your status.");
        put(t, 663, "Not now, see me later.", "Where to?");
        put(t, 666, "Hotel", "Casino", "Downtown", "The Strip", "Desert");
        put(t, 673, "Pause", "Choose", "Save", "Options", "Help", "Main menu", "Exit game", "Menu", "Back");
        put(t, 686, "Contacts", "Call");
        t[698] = "Create your character";
        t[706] = "Loading...";
        put(t, 711, "Saving...", "Are you sure?");
        put(t, 730, "Next", "Edit", "OK", "Money", "Total");
        put(t, 743, "Talk", "Message", "Notice", "Notes");
        put(t, 753, "Please confirm your choice.", "Quit the game?", "You cannot go there now.");
        for (int i = 756; i <= 760; i++) t[i] = "You need item " + (i - 756) + " to go there.";
        t[768] = "Info"; t[778] = "Random"; t[780] = "Money"; t[785] = "Sound";
        put(t, 788, "On", "Off");
        put(t, 794, "Next", "Select");
        t[797] = "You cannot travel now."; t[800] = "Game saved."; t[802] = "Delete";
        for (int i = 852; i <= 872; i++) t[i] = "Hint " + (i - 851) + ": talk to people to make friends.";
        String[] pairs = {"he", "she", "him", "her", "his", "her", "man", "woman", "sir", "miss", "guy", "girl"};
        // Ids 873-884 hold the twelve pairs, the rest fillers: i = 12 gives "male 6".
        for (int i = 0; i < 52; i++) t[873 + i] = i < pairs.length ? pairs[i] : (i % 2 == 0 ? "male " : "female ") + (i / 2);
        // 930-962: panel options (PANELS)
        put(t, 930, "Chat", "Contacts", "Charm", "Ask", "Topics", "More topics", "Swap numbers", "Call",
                "Gift", "Compliment", "Flirt", "A tip", "Goodbye", "Weather", "Cards", "Music", "Food",
                "Sports", "Movies", "Travel", "Work", "Bet", "Bet", "Bet", "Poker", "Red", "Number", "Red",
                "Stake", "Stake", "Darts", "Drink", "Snack");
        put(t, 1070, "Hit", "Stand", "You win!", "You lose.", "Draw.", "Blackjack!", "Bust!", "You: ", "Player: ",
                "Score: ", "Dealer: ", "Call", "Fold", "Deal", "Quit",
                "Poker. Watch your opponent. ", "Bluffers blink.", "Bluffers smile.", "Bluffers look away.",
                "Bluffers scratch.",
                "Entry fee ", ". Pay?|+Yes|+No", "Entry fee ", ". You cannot pay it.", "The trip costs ",
                ". Pay?|+Yes|+No", "You cannot pay the trip.");
        put(t, 1108, "Call ", "Calling...");
        put(t, 1114, "Come back in ", " min.", "Leave the table?|+Yes|+No");   // 1116: choice 0 ends blackjack/poker
        put(t, 1119, "Darts over! Score: ", " points.", "Darts", "Hits", "Score", " pts");
        put(t, 1126, "Press any key", "$>", "The saved game will be lost.");
        put(t, 1130, "Welcome to the casino. Talk to the dealer to play.", "Throw darts with 5.", "Do you like the casino?|+Yes|+No",
                "Pick an action at a table, it costs what it shows.");
        put(t, 1171, "How do I play?", "Two cards each, five on the table.", "And then?",
                "Best hand of five wins.", "Your turn.", "Let's play.");
        put(t, 1194, "Welcome! Your notes are in the status pages.", "Thank you for your purchase.");
        return t;
    }

    static String[] titleTable() {   // table 2: boot, title and main menu
        String[] t = labels("Title ", 31);
        put(t, 0, "Enable sound?");
        t[2] = "Press 5"; t[4] = "Las Vegas Nights";
        put(t, 5, "New game", "Continue");
        put(t, 10, "Help", "About", "Exit", "Main menu", "Select", "No", "Yes");
        t[19] = "Sound";
        put(t, 22, "On", "Off");
        put(t, 28, "Press 5", "Exit the game?", "Las Vegas Nights");   // 30 = title of the sound and exit questions
        return t;
    }

    static String[] creditsTable() {   // table 27: pages 0-20, 22 = back label; '%' = version
        String[] t = labels("Credits page ", 23);
        t[0] = "Las Vegas Nights|Version %";
        t[1] = "Placeholder data|made by tools/MakeData";
        t[21] = "The end";
        t[22] = "Back";
        return t;
    }

    static void strings() throws IOException {
        List<byte[]> e = new ArrayList<>();
        List<String[]> tables = new ArrayList<>();
        tables.add(gameTable());
        tables.add(titleTable());
        // 24 dialog tables, numbers 3-26.
        for (int t = 3; t <= 26; t++) {   // 3 = new-game table and dialog of scene -1; 4+scene = dialog
            String[] d = labels("Scene " + (t - 4) + " line ", 8);
            d[0] = "Hello, {E! Want to try your luck?";   // {E: sir or miss, by the player's gender
            d[1] = "Good luck at the tables.";
            tables.add(d);
        }
        tables.add(creditsTable());
        B counts = new B();
        // Entry 0 lists every table's size, so table n lands at pack entry n: 1 game, 2 title,
        // 3-26 scenes, 27 credits.
        for (String[] s : tables) counts.i32(s.length);
        e.add(e(counts.get()));
        for (String[] s : tables) e.add(table(s));
        pack("10", e);
    }

    // ---- world -----------------------------------------------------------------------------
    static final int W = 8, H = 6;   // every room: 8x6 cells, back walls on row 0 and column 0

    /**
     * wx(4,5) = (4 - 5) * 16 + 96 = 80.
     */
    static int wx(int a, int b) { return (a - b) * 16 + H * 16; }   // world px of tile centre (a,b)
    /**
     * wy(4,5) = (4 + 5 + 1) * 8 + 57 = 137.
     */
    static int wy(int a, int b) { return (a + b + 1) * 8 + 57; }

    static final class Objs {
        /**
         * Groups are written b, a, c, o in that order.
         */
        final List<int[]> b = new ArrayList<>(), a = new ArrayList<>(), c = new ArrayList<>(), o = new ArrayList<>();
        // record: type, id, x, y, extra fields
        static int[] r(int type, int id, int x, int y, int... extra) {
            int[] v = new int[4 + extra.length];
            v[0] = type; v[1] = id; v[2] = x; v[3] = y;
            System.arraycopy(extra, 0, v, 4, extra.length);
            return v;
        }
        // sprite object (type < 42): [4] anim, [5] palette, [6],[7] tile, [8], [9] flip, [10] required item
        void thing(int type, int id, int a, int bb) { b.add(r(type, id, wx(a, bb), wy(a, bb), 0, 0, a, bb, 0, 0, -1)); }
        // objects >= 42 keep (x+16, y-8) on the tile centre
        void person(int id, int a, int bb, int role) { this.a.add(r(42, id, wx(a, bb) - 16, wy(a, bb) + 8, 0, role)); }
        void dartSpot(int id, int a, int bb, int kind) { this.a.add(r(45, id, wx(a, bb) - 16, wy(a, bb) + 8, 0, kind)); }
        void door(int id, int a, int bb, int room) { o.add(r(48, id, wx(a, bb) - 16, wy(a, bb) + 8, 1, room)); }
        byte[] build(int spawnA, int spawnB) {
            c.add(r(46, 1, (W + H) * 8 - 88, 20, 0, 0));                       // the one camera zone: whole room
            o.add(0, r(44, 0, wx(spawnA, spawnB), wy(spawnA, spawnB), 0, 0));   // player spawn, facing 0
            o.add(r(49, 2, wx(0, 0) - 16, wy(0, 0) + 8, rep(9, 0)));         // roomState[0..7] = fields 5..12
            o.add(r(50, 3, wx(0, 0) - 16, wy(0, 0) + 8, rep(8, 0)));         // roomState[8..15] = fields 4..11
            B out = new B();
            for (List<int[]> g : List.of(b, a, c, o))
                for (int[] v : g) {
                    // Every record: type, id, x, y, count of extras, extras; all u16.
                    out.u16(v[0]).u16(v[1]).u16(v[2]).u16(v[3]).u16(v.length - 4);
                    for (int i = 4; i < v.length; i++) out.u16(v[i]);
                }
            return e(out.get());
        }
    }

    /**
     * Row r lists the rooms the doors of room r lead to.
     */
    static final int[][] LINKS = {{1}, {0, 2, 3, 4, 5, 6, 8}, {1, 7}, {1}, {1}, {1}, {1}, {2}, {1}};

    static byte[] roomObjects(int room) {
        Objs o = new Objs();
        if (room == 2) {   // the casino: every activity
            o.thing(0, 50, 2, 2);          // blackjack table
            o.thing(1, 51, 5, 2);          // poker table
            o.thing(2, 52, 1, 3);          // slot machines
            o.thing(2, 53, 1, 4);
            o.thing(3, 54, 7, 1);          // dart board
            o.person(10, 2, 1, 4);         // dealer
            o.person(11, 5, 1, 74);        // poker opponent
            o.person(12, 4, 4, 10);        // a guest to talk to
            o.dartSpot(30, 6, 2, 63);      // dart target spawn points
            o.dartSpot(31, 7, 3, 64);
            o.dartSpot(32, 6, 4, 65);
            o.door(20, 7, 5, 1);
            o.door(21, 2, 5, 7);           // not next to the slot machines: a table near the player is chosen first
            o.o.add(Objs.r(51, 40, wx(3, 3) - 16, wy(3, 3) + 8, 0, -1));   // item 0, always there
            return o.build(4, 5);
        }
        o.person(12, 3, 2, 10);
        // 0x71 is column 7, row 1.
        int[] doors = {0x71, 0x72, 0x73, 0x74, 0x75, 0x15, 0x35};   // door cells (hex: column, row)
        // Door ids start at 20; the lobby's 7 links use all 7 cells.
        for (int i = 0; i < LINKS[room].length; i++) o.door(20 + i, doors[i] >> 4, doors[i] & 15, LINKS[room][i]);
        return o.build(4, 3);
    }

    static int hop(int from, int to) {   // next room on the way (31 = direct)
        // Direct neighbours and the room itself give 31, which fits the 5 bits of each packed hop.
        for (int r : LINKS[from]) if (r == to) return 31;
        if (from == to) return 31;
        if (from == 1) return 2;          // only room 7 is not next to the lobby
        // hop(2,5): 5 is not next to 2, so the first door, room 1.
        return LINKS[from][0];            // the others go through their first door (lobby / casino)
    }

    static byte[] scripts() {
        // room 2 (MainCanvas.loadScripts): 1 = start poker (op 130: 1), 2 = start darts, back to room 2
        // (op 130: 0, 2), 3 = hint text 1130 (op 109, no marker), 4 = guest 12 says dialog line 0 (op 104).
        // Each: one entry of type 0, flags 0, one step at tick 0 with one command.
        // 12 and 10 = the scenes of guest 12 and dealer 10, played when the player first talks to them
        // (Camera.setAction). 12: one entry of type 2 (the guest, flag 1 = moves between steps). Tick 0: camera
        // centred on the guest (op 12), guest says line 0 (op 104); 1: a yes/no question (op 102, text 1132);
        // 2: walk animation; 20: guest arrives at tile (5,4) (op 21), stands; 21: timed wait of 15 frames
        // (op 100); 22: hint 1130 (op 109), all rooms unlocked. 10: camera on the dealer, he says line 1, wait 10 frames, hint 1133.
        int[][] cmds = {{130, 1, 0}, {130, 0, 2}, {109, 0xFF, 0xFF, 255, 255}, {104, 0, 0, 12}};
        // Index: 6 scripts, each a u16 id and u8 1; ids 1-4, then the scenes 12 and 10.
        B b = new B().u8(cmds.length + 2);
        for (int i = 0; i < cmds.length; i++) b.u16(i + 1).u8(1);
        b.u16(12).u8(1).u16(10).u8(1);
        for (int[] c : cmds) {
            // Compared by reference: only the darts command takes this branch.
            if (c == cmds[1]) {
                // darts: an entry of type 2 on the player (object 0); op 21 first puts him on the throw line at
                // tile (3,4), so his darts fly (along tile x) across the lane of the targets (6-7, 2-4)
                b.u8(2).u8(0).u16(0).u16(1).u16(0).u8(2).u8(21).u16(wx(3, 4)).u16(wy(3, 4));
            } else {
                b.u8(0).u8(0).u16(1).u16(0).u8(1);
            }
            for (int x : c) b.u8(x);
        }
        b.u8(2).u8(1).u16(12).u16(6);
        // (96,129) = wx(4,4), wy(4,4), the guest's tile.
        b.u16(0).u8(2).u8(12).u16(96).u16(129).u8(104).u16(0).u8(12);
        // u16(-3) writes 0xFFFD; script key -3 is text 1132.
        b.u16(1).u8(1).u8(102).u16(-3).u8(1);
        b.u16(2).u8(1).u8(22).u8(4);
        // (112,137) = wx(5,4), wy(5,4).
        b.u16(20).u8(2).u8(21).u16(112).u16(137).u8(22).u8(0);
        b.u16(21).u8(1).u8(100).u8(0).u16(15);
        // 11 commands: 109, 145 and nine 154.
        b.u16(22).u8(11).u8(109).u16(-1).u8(255).u8(255).u8(145);   // then the city opens: op 145 unlocks every
        for (int r = 0; r < 9; r++) b.u8(154).u8(r).u8(1);             // room, op 154 makes each one active
        b.u8(0).u8(0).u16(3);
        // (112,89) = wx(2,1), wy(2,1), the dealer's tile.
        b.u16(0).u8(2).u8(12).u16(112).u16(89).u8(104).u16(1).u8(10);
        b.u16(1).u8(1).u8(100).u8(0).u16(10);
        // Key -4 is text 1133.
        b.u16(2).u8(1).u8(109).u16(-4).u8(255).u8(255);
        return e(b.get());
    }

    // /28 #1 talk rows (Character.findRow): [rowX, rowY, 0, 0, 0, hero anim, frames, extra frames (<0: delay
    // before the anim), relation change, 0, up to 3 (stat, delta) pairs, stat -1 ends; 42 = money in $].
    // rowX = topic key of the panels (Camera.changePanel): 0-7 small talk lists, 4 (1,0), 5 calls,
    // 8-10 (2,0..2) gift / compliment / flirt, 12-13 (3,0..1) ask for a tip / goodbye; a missing key uses row 0.
    static final int[][] TALK = {
        {0, 0, 0, 10, 0, 2, -1}, {1, 0, 0, 10, 0, 1, -1}, {2, 0, 0, 10, 0, -1, -1}, {3, 0, 0, 10, 0, 3, -1},
        {4, 0, 0, 10, 0, 1, -1}, {5, 0, 0, 10, 0, 2, -1}, {6, 0, 0, 10, 0, -2, -1}, {7, 0, 0, 10, 0, 2, -1},
        {8, 0, 0, 10, 0, 5, 42, -5, -1}, {9, 0, 0, 10, 0, 2, 38, 2, -1}, {10, 0, 0, 10, 0, -1, -1},
        {12, 0, 0, 10, 0, -2, 42, 10, -1}, {13, 0, 0, 10, 0, 0, -1}};

    // /28 #4 panels and table actions (Camera.tileTable): records [n, t, text base (u16), 0, count, count bytes].
    // (255,255) talk categories, (255,n) options of category n, (0,0)/(0,1) topic lists (4 categories + the
    // first row of each), (254,type) action ids of an object type, (253,0) action rows of 6 bytes, (252,0) timer
    // groups of 6 bytes [0, 0, minutes taken, 0, cooldown minutes, 0].
    static final int[][] PANELS = {
        {255, 255, 930, 0, 1, 2, 3}, {255, 0, 934, 0, 1}, {255, 1, 936, 0, 1}, {255, 2, 938, 0, 1, 2}, {255, 3, 941, 0, 1},
        {0, 0, 943, 0, 1, 2, 3, 1, 1, 1, 1}, {0, 1, 947, 4, 5, 6, 7, 1, 1, 1, 1},
        // object types as in the room data: 2 slot machine (rows 0-2), 0 blackjack table (rows 6, 7);
        // 1 poker table and 3 dart board keep the roulette rows 3-5 and the bar rows 8, 9
        // after their game (row 10 poker, row 11 darts)
        {254, 2, 951, 0, 1, 2}, {254, 1, 954, 10, 3, 4, 5}, {254, 0, 958, 6, 7}, {254, 3, 960, 11, 8, 9},
        // [kind, price $, multiplier/amount, chance %/stat, 0, timer group]: kind 0 odds game (wins
        // price*multiplier with chance %, house edge about 10 %), 1 service (pays price, stat += amount),
        // 2 blackjack, 3 room script number amount (room 2: 1 poker, 2 darts, by script op 130)
        {253, 0, 0, 0, 5, 3, 30, 0, 0, 0, 10, 3, 30, 0, 0, 0, 25, 3, 30, 0, 0,
            0, 10, 2, 45, 0, 1, 0, 10, 30, 3, 0, 1, 0, 50, 2, 45, 0, 1,
            2, 10, 0, 0, 0, 2, 2, 50, 0, 0, 0, 2,
            1, 5, 10, 36, 0, 3, 1, 20, 10, 19, 0, 4,
            3, 0, 1, 0, 0, 0, 3, 0, 2, 0, 0, 0},
        {252, 0, 0, 0, 0, 10, 0, 0, 0, 0, 0, 15, 0, 0, 0, 0, 0, 30, 0, 0, 0,
            0, 0, 20, 0, 60, 0, 0, 0, 90, 0, 240, 0}};

    /**
     * Action row 0 = {0, 5, 3, 30, 0, 0}: 5 $ paying 3 times at 30 %, timer group 0 taking 10
     * minutes; rows 6/7 are blackjack at 10 and 50 $ with group 2, 30 minutes.
     */
    static byte[] panels() {
        B b = new B();
        for (int[] r : PANELS) {
            // Count r.length - 3 covers r[3..]; r[2] goes out as u16: {255, 0, 934, 0, 1} writes
            // 255, 0, 934, 0, 2, 0, 1.
            b.u8(r[0]).u8(r[1]).u16(r[2]).u8(0).u8(r.length - 3);
            for (int i = 3; i < r.length; i++) b.u8(r[i]);
        }
        byte[] p = b.get();
        // Wrapped as a typed array: ignored byte, byte length, bytes.
        return e(new B().u8(0).i32(p.length).add(p).get());
    }

    static byte[] talkRows() {
        // Count in bytes: 16 per row.
        B b = new B().u8(0).i32(TALK.length * 16);
        for (int[] r : TALK) {
            b.u8(r[0]).u8(r[1]).u8(0).u8(0).u8(0).u8(r[2]).u8(r[3]).u8(r[4]).u8(r[5]).u8(0);
            // Pairs padded with -1 (0xFF) to 6 bytes: row 8 ends 42, -5 and four 0xFF.
            for (int i = 0; i < 6; i++) b.u8(6 + i < r.length ? r[6 + i] : -1);
        }
        return e(b.get());
    }

    // ---- main ------------------------------------------------------------------------------
    public static void main(String[] args) throws IOException {
        // /0 boot: splash, title backdrop, sine table
        B sine = new B();
        // 256 steps per turn scaled by 256: i = 64 gives 256, i = 192 gives -256.
        for (int i = 0; i < 256; i++) sine.i32((int) Math.round(256 * StrictMath.sin(2 * Math.PI * i / 256)));
        pack("0", list(e(png(176, 220, 0x202060)), e(png(176, 220, 0x104020)), e(sine.get())));

        // /1 city map: map sprite (6x4 tiles of 20x20), then levelFlags[9], menuMap[20], itemMap[10]
        Spr map = new Spr(new int[]{0, 0xF363});
        int tile = map.frame(20, 20, 1);
        int[] tiles = new int[24 * 3];
        // Tile i at column i % 6, row i / 6; offsets -60..40 and -40..20 centre the 120x80 map.
        for (int i = 0; i < 24; i++) { tiles[3 * i] = tile; tiles[3 * i + 1] = -60 + i % 6 * 20; tiles[3 * i + 2] = -40 + i / 6 * 20; }
        map.seq(map.module(tiles), 1);
        pack("1", list(e(map.build()), e(new B().add(new byte[]{0, 0, 1, 2, 2, 3, 3, 1, 4})
                .add(new byte[]{0, 1, 0, 2, 0, 1, 1, 3, 2, 3, 0, 4, 2, 3, 1, 4, 2, 3, 2, 4}).add(new byte[10]).get())));

        pack("2", list(e(fontSprite())));
        strings();

        // /15 world data
        List<byte[]> w = new ArrayList<>();
        Spr floor = new Spr(new int[]{0, 0xF864});   // colour 1 is rewritten per time of day
        floor.frame(1, 1, 0);
        for (int i = 0; i < 10; i++) floor.module();
        w.add(e(floor.build()));
        byte[] set = new byte[90];                    // object set 0: 15 layer-A slots, 15 layer-B slots
        // Every slot starts as (255, 0, 0); only A slots 4 and 11 get a frame.
        for (int i = 0; i < 30; i++) { set[3 * i] = (byte) 255; set[3 * i + 1] = 0; set[3 * i + 2] = 0; }
        set[3 * 4] = 0;                                // A slot 4 (cell 5): floor frame 0, walkable
        set[3 * 11] = 1; set[3 * 11 + 2] = 1;          // A slot 11 (cell 12): wall frame 1, wall
        w.add(e(new B().u8(1).add(set).get()));
        B maps = new B().u8(2).u8(W).u8(H);            // map 0 = layer A, map 1 = empty layer B
        // Two 4-bit cells per byte, the even one in the high nibble; W * H = 48 is even.
        for (int i = 0; i < W * H; i += 2) maps.u8(cell(i) << 4 | cell(i + 1));
        // Layer B: the same size header and 24 zero bytes.
        maps.u8(W).u8(H).add(new byte[W * H / 2]);
        w.add(e(maps.get()));
        B lt = new B().u8(9);
        for (int r = 0; r < 9; r++) lt.u8(0).u8(1).u8(0);
        w.add(e(lt.get()));
        B col = new B();
        for (int i = 0; i < 16; i++) {                 // even: floor colour, odd: background (black)
            // i = 0 gives (160, 120, 80), i = 2 gives (148, 111, 74).
            int k = i % 2 == 0 ? 160 - i * 6 : 0;
            col.u8(k).u8(i % 2 == 0 ? k * 3 / 4 : 0).u8(i % 2 == 0 ? k / 2 : 0);
        }
        w.add(e(col.get()));
        B packed = new B();                            // 42 object types: footprint 1x1; actions: type 0-3
        for (int t = 0; t < 42; t++) {
            packed.u8(1).u8(0x11);
            if (t < 4) packed.u8(2).u8(1).u8(t); else packed.u8(1).u8(0);
        }
        w.add(e(packed.get()));
        w.add(e(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9}));   // #6 music of each room
        w.add(e(new byte[0]));                              // #7 not read
        for (int g = 0; g < 2; g++) {                       // #8-11 bodies and part maps, #12 palettes
            // The body sprite carries 10 palettes; #12 holds 74.
            Spr body = new Spr(bodyPalettes(10));   // 10 palettes: #12 then gives 74
            int[] sizes = {8, 8, 12, 16, 3, 14, 3, 14, 10, 18, 12, 3};
            int[] at = {-4, -46, -6, -38, -9, -37, 6, -37, -5, -22, -6, -4};
            int[] colour = {1, 5, 1, 1, 6, 7};
            int[] parts = new int[18];
            for (int p = 0; p < 6; p++) {
                // Body g = 1 is one pixel shorter in every part.
                parts[3 * p] = body.frame(sizes[2 * p], sizes[2 * p + 1] - g, colour[p]);
                parts[3 * p + 1] = at[2 * p]; parts[3 * p + 2] = at[2 * p + 1];
            }
            body.seq(body.module(parts), 128);
            w.add(e(body.build()));
            w.add(e(new byte[]{0, 1, 2, 3, 4, 5}));
        }
        B pal = new B().u8(8).u8(74);
        // Written as ARGB1555; to1555 shows the conversion.
        for (int p = 0; p < 74; p++) for (int c : bodyColours(p)) pal.u16(to1555(c));
        w.add(e(pal.get()));
        int[] variants = {1, 1, 3, 1, 3, 4}, palettes = {1, 1, 184, 1, 184, 40};   // parts 2 top, 4 bottom, 5 hair
        for (int g = 0; g < 2; g++)                         // #13-24 part sheets: 6 per body
            for (int p = 0; p < 6; p++) {
                int[][] pp = new int[palettes[p]][];
                // Colour 0 stays transparent; the others vary by palette index, with alpha 0xF.
                for (int i = 0; i < pp.length; i++) pp[i] = new int[]{0, 0xF000 | (i * 0x0135 & 0xFFF), 0xF000 | (i * 0x0531 & 0xFFF), 0, 0, 0xF000 | (i * 0x0153 & 0xFFF)};
                Spr part = new Spr(pp);
                int[] sizes = {8, 8, 12, 16, 3, 14, 3, 14, 10, 18, 12, 3};
                // Hair (p = 5) uses colour 2, the rest colour 1.
                for (int v = 0; v < variants[p]; v++) part.frame(sizes[2 * p], sizes[2 * p + 1] - g, p == 5 ? 2 : 1);
                part.seq(part.module(0, 0, 0), 1);
                w.add(e(part.build()));
            }
        pack("15", w);

        // /16 scripts per room, /21 objects per room
        List<byte[]> sc = new ArrayList<>(), ob = new ArrayList<>();
        for (int r = 0; r < 9; r++) {
            // Only room 2 has scripts; the others get a single 0 byte.
            sc.add(r == 2 ? scripts() : e(new byte[]{0}));
            ob.add(roomObjects(r));
        }
        pack("16", sc);
        pack("21", ob);

        // /18 interface: 0-3 icons, 4 layouts, 5 cards
        pack("18", list(e(iconSprite(128)), e(iconSprite(128)), e(iconSprite(128)), e(iconSprite(128)),
                e(layoutSprite()), e(cardSprite())));

        // /19 layer A tiles: frame 0 floor diamond, frame 1 wall; /20 layer B: one unused frame
        Spr a = new Spr(new int[]{0, 0xF864, 0xF642});
        byte[] diamond = new byte[32 * 16];
        // Pixels inside |x - 15.5| / 16 + |y - 7.5| / 8 <= 1 form the floor diamond.
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 32; x++)
                if (Math.abs(x - 15.5) / 16 + Math.abs(y - 7.5) / 8 <= 1) diamond[y * 32 + x] = 1;
        a.frame(32, 16, diamond);
        a.frame(16, 32, 2);
        // Three colour sets, each channel moved by shift * 8: 0, -64, +48.
        pack("19", list(e(a.build()), tileColours(256, 3, 0), tileColours(256, 3, -8), tileColours(256, 3, 6)));
        Spr bl = new Spr(new int[]{0, 0xF888});
        bl.frame(8, 8, 1);
        pack("20", list(e(bl.build()), tileColours(128, 2, 0), tileColours(128, 2, -8), tileColours(128, 2, 6)));

        // /22 object sheets of types 0-41 (0/1 tables, 2 slot machine, 3 dart board); 23, 24, 26 empty
        List<byte[]> os = new ArrayList<>();
        // {width, height, colour} per type 0-3; the anchor is the bottom centre (-w/2, -h).
        int[][] shape = {{24, 12, 1}, {24, 12, 1}, {12, 24, 2}, {12, 12, 3}};
        for (int t = 0; t < 42; t++) {
            int[] sh = t < 4 ? shape[t] : new int[]{8, 8, 1};
            Spr s = new Spr(new int[]{0, 0xF3A3, 0xFEC2, 0xFD33});
            s.seq(s.module(s.frame(sh[0], sh[1], sh[2]), -sh[0] / 2, -sh[1]), 1);
            os.add(e(s.build()));
        }
        pack("22", os);
        // Empty packs: count 0 only.
        for (String n : new String[]{"23", "24", "26"}) pack(n, list());

        // /27 sounds: type 1 = audio/x-wav; 0-21 music (blip then rest), 22-39 effects
        List<byte[]> snd = new ArrayList<>();
        for (int i = 0; i < 40; i++)
            snd.add(e(1, i < 22 ? wav(262 * Math.pow(2, i / 12.0), 120, 400) : wav(440 * Math.pow(2, (i - 22) / 12.0), 80, 80)));
        pack("27", snd);

        // /28 boot tables: #6 room links, #8 item that bars each room (-1 none), #9 its refusal text offset
        B links = new B().u8(0).i32(9);
        for (int f = 0; f < 9; f++) {
            links.i32(3);
            // Three 5-bit hops per u16: from room 0 the first row is 31 | 31 << 5 | 1 << 10.
            for (int row = 0; row < 3; row++) links.u16(hop(f, 3 * row) | hop(f, 3 * row + 1) << 5 | hop(f, 3 * row + 2) << 10);
        }
        int[] rowAt = new int[TALK.length];   // #10: offset of each talk row
        for (int i = 0; i < rowAt.length; i++) rowAt[i] = i * 16;
        // Entry position is the table number #0-#10, so the order is fixed.
        pack("28", list(none(), talkRows(), none(), none(), panels(), none(), e(links.get()),

                e(new B().u8(0).i32(0).get()), shorts(rep(9, -1)), shorts(rep(9, 0)), shorts(rowAt)));
    }

    /**
     * Column 0 or row 0 is wall cell 12, the rest floor cell 5: cell(8) = 12, cell(9) = 5.
     */
    static int cell(int i) { return i % W == 0 || i / W == 0 ? 12 : 5; }

    static int[][] bodyPalettes(int n) {
        int[][] p = new int[n][];
        for (int i = 0; i < n; i++) p[i] = bodyColours(i);
        return p;
    }

    static int[] bodyColours(int p) {   // 8 colours: 1-3 skin, 4 skin swatch, 5 shirt, 6 trousers, 7 shoes
        // Skin darkens by 0x0111 per step and repeats every 9 palettes.
        int skin = 0xFEB9 - (p % 9) * 0x0111;
        return new int[]{0, skin, skin, skin, skin, 0xF36C - (p % 5) * 0x0002, 0xF335, 0xF222};
    }

    // palette set of /19, /20: u8 colours, u8 (ignored), palettes x colours x ARGB1555
    static byte[] tileColours(int palettes, int colours, int shift) {
        // c = 1 with shift 0: 150 >> 3 = 18, 110 >> 3 = 13, 70 >> 3 = 8 under the set bit 0x8000.
        B b = new B().u8(colours).u8(palettes);
        int[][] rgb = {{0, 0, 0}, {150, 110, 70}, {110, 70, 40}};
        for (int p = 0; p < palettes; p++)
            for (int c = 0; c < colours; c++) {
                if (c == 0) { b.u16(0); continue; }
                int r = clamp(rgb[c][0] + shift * 8), g = clamp(rgb[c][1] + shift * 8), bl = clamp(rgb[c][2] + shift * 8);
                b.u16(0x8000 | r >> 3 << 10 | g >> 3 << 5 | bl >> 3);
            }
        return e(b.get());
    }

    static int to1555(int c) {   // ARGB4444 -> ARGB1555 (loadSpriteFrames converts back)
        // Alpha 0 gives 0; otherwise each 4-bit channel fills the top of 5 bits: 0xF36C becomes
        // 0x9998.
        return (c & 0xF000) != 0 ? 0x8000 | (c >> 8 & 15) << 11 | (c >> 4 & 15) << 6 | (c & 15) << 1 : 0;
    }

    static int clamp(int v) { return Math.max(0, Math.min(255, v)); }
}
