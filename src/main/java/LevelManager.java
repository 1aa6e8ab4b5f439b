/*
 * Loads the data of one level in numbered steps and draws the resulting isometric world, keeping
 * all state in static fields of Camera, MainCanvas, Character and GloftLVNI. loadStaticData must
 * run first, since it fills the tile-set table, the level table, the color table and the packed
 * per-type sprite data that the steps read. runLoadingStep is then called repeatedly: each call
 * runs the step held in Camera.loadStep and advances it, building maps, item records, tile flags,
 * cell groups and tile images in an order where later steps read what earlier ones wrote. The
 * query methods (getTileAt, checkBlocking, isBlocked, the find methods) and the drawing path
 * renderWorld → drawTileLayer → drawSpritesInRect → drawBackgroundRegion read those tables
 * afterwards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Has no fields and no instance methods; every member is static and works on the shared static
 * tables of Camera, MainCanvas and Character.
 */
public final class LevelManager {

    /**
     * Reads the level-independent tables from resource "/15" in a fixed entry order: a sprite set
     * into Camera.sprites[2], entry 1 as tile sets, entry 3 as the level table, entry 4 as colors
     * and entry 5 as packed per-type sprite data. Must run before runLoadingStep, whose step 6
     * indexes Camera.levelTable and whose steps from 8 on read Camera.tileSetData and the packed
     * data.
     */
    public static void loadStaticData(boolean flag) {
        int i, k, len;

        // 53 slots: slots 0 and 1 get the tile sets in steps 13 and 15, slot 2 the set loaded
        // below, and step 9 puts item type t (0..41) at t + 3, so this file uses indices up to 44.
        Camera.sprites = new Sprite[53];
        try {
            GloftLVNI.openResource("/15");
            // Going by the calls in step 9, the first argument picks the set inside the open
            // resource and the third the destination slot; here set 0 lands in slot 2, whose
            // palettes updateRoomColors recolors and whose modules drawTileLayer paints as wall
            // decorations.
            MainCanvas.loadSpriteSet(0, Camera.sprites, 2, false, false, -1, false);
            GloftLVNI.seekEntry(1);
            // One count byte, then 90 bytes per tile set: 15 three-byte entries (frame, palette,
            // kind) for layer A at offsets 0..44 and 15 for layer B at 45..89. Step 6 sets
            // tileSetOffset = index * 90; with set 2, tile value 5 of layer A has its frame at
            // byte 192, palette at 193 and kind at 194.
            Camera.tileSetData = new byte[(k = GloftLVNI.readUnsignedByte()) * 90];
            GloftLVNI.readBytesRange(Camera.tileSetData, 0, k * 90);
            GloftLVNI.seekEntry(3);
            // Three bytes per level, read in step 6 as the map index of layer A, the map index of
            // layer B and the tile-set index; level 2 uses bytes 6, 7 and 8.
            Camera.levelTable = new byte[GloftLVNI.readUnsignedByte() * 3];
            GloftLVNI.readBytesRange(Camera.levelTable, 0, Camera.levelTable.length);
            GloftLVNI.seekEntry(4);
            Camera.colorTable = new int[18];
            // Entries 2..17 are 16 big-endian RGB triples made opaque; updateRoomColors picks
            // among them with indices from 2 to 17.
            for (i = 2; i < 18; i++) {
                Camera.colorTable[i] = GloftLVNI.readUnsignedByte() << 16 | GloftLVNI.readUnsignedByte() << 8 | GloftLVNI.readUnsignedByte();
                Camera.colorTable[i] |= 0xff000000;
            }
            // Slots 0 and 1 hold no color from the file; updateRoomColors overwrites them with the
            // shade and highlight values before it reads the table.
            Camera.colorTable[0] = 0xffffffff;
            Camera.colorTable[1] = 0xffffffff;
            Camera.packedData = GloftLVNI.readEntry(5);
            Camera.tableOffsets = new short[42];
            // Each of the 42 records is two length-prefixed blocks, and this loop records where
            // each starts by skipping both. Example: if type 0 starts with length byte 3, then
            // after three bytes a length byte 2 and two bytes, the record takes 1 + 3 + 1 + 2 = 7
            // bytes and type 1 starts at offset 7. getSpriteDataValue reads the same layout.
            for (k = i = 0; i < 42; i++) {
                Camera.tableOffsets[i] = (short) k;
                len = Camera.packedData[k++] & 0xff;
                k += len;
                len = Camera.packedData[k++] & 0xff;
                k += len;
            }
            return;

        } catch (Exception exception) {
            // Any exception, such as a missing entry, returns quietly; fields assigned before the
            // failure keep their new values and later ones keep whatever they held.
            return;
        }
    }

    /**
     * With enter true, builds MainCanvas.spriteSet and partSet from resource "/18"; with false,
     * drops them along with the characters' caches, the character sets and Camera.bgImage. The
     * leave branch reads partSet.length and spriteSet.length without a null check, so it needs a
     * prior enter. runLoadingStep pairs the two: step 2 leaves and step 19 enters again, both only
     * when gameState is not 20.
     */
    public static void enterOrLeaveScene(boolean enter) {
        int i;
        int j;
        int k;

        if (enter) {
            // enter level
            MainCanvas.spriteSet = new Sprite[10];
            MainCanvas.partSet = new AnimatedPart[28];

            GloftLVNI.openResource("/18");
            // Sets 0..4 go into the slots of the same number; slots 5..9 of the ten-slot array
            // stay null.
            for (j = 0; j <= 4; j++) {
                MainCanvas.loadSpriteSet(j, MainCanvas.spriteSet, j, true, true, 1, true);
            }
            GloftLVNI.closeResource();
            // Only the slots listed here receive parts (0-6, 8-13, 18-21, 24 and 26); slots 7,
            // 14-17, 22, 23, 25 and 27 stay null, so code reading partSet there must test for
            // null.
            MainCanvas.partSet[8] = new AnimatedPart(MainCanvas.spriteSet[4], 0, 0, null);
            MainCanvas.partSet[0] = new AnimatedPart(MainCanvas.spriteSet[0], 0, 0, null);
            MainCanvas.partSet[3] = new AnimatedPart(MainCanvas.spriteSet[0], 0, 0, null);
            MainCanvas.partSet[4] = new AnimatedPart(MainCanvas.spriteSet[0], 0, 0, null);
            MainCanvas.partSet[1] = new AnimatedPart(MainCanvas.spriteSet[0], 0, 0, null);
            MainCanvas.partSet[2] = new AnimatedPart(MainCanvas.spriteSet[0], 0, 0, null);
            MainCanvas.partSet[18] = new AnimatedPart(MainCanvas.spriteSet[1], 0, 0, null);
            // Parts 18 and 19 start with animIndex -1 instead of the value the constructor leaves.
            MainCanvas.partSet[18].animIndex = -1;
            MainCanvas.partSet[19] = new AnimatedPart(MainCanvas.spriteSet[1], 0, 0, null);
            MainCanvas.partSet[19].animIndex = -1;
            MainCanvas.partSet[20] = new AnimatedPart(MainCanvas.spriteSet[1], 0, 0, null);
            MainCanvas.partSet[21] = new AnimatedPart(MainCanvas.spriteSet[1], 0, 0, null);
            MainCanvas.partSet[24] = new AnimatedPart(MainCanvas.spriteSet[1], 0, 0, null);
            MainCanvas.partSet[26] = new AnimatedPart(MainCanvas.spriteSet[3], 0, 0, null);
            MainCanvas.partSet[10] = new AnimatedPart(MainCanvas.spriteSet[4], 0, 0, null);
            MainCanvas.partSet[11] = new AnimatedPart(MainCanvas.spriteSet[4], 0, 0, null);
            MainCanvas.partSet[5] = new AnimatedPart(MainCanvas.spriteSet[4], 0, 0, null);
            // Part 6 receives part 5 as its last constructor argument, so part 5 has to be created
            // first.
            MainCanvas.partSet[6] = new AnimatedPart(MainCanvas.spriteSet[4], 0, 0, MainCanvas.partSet[5]);
            // Part 9 is placed at (88, 110), the centre of the 176 × 220 screen that
            // runLoadingStep clears, and starts animation 8.
            MainCanvas.partSet[9] = new AnimatedPart(MainCanvas.spriteSet[4], 88, 110, null);
            MainCanvas.partSet[9].setAnimation(8, false);
            MainCanvas.partSet[12] = new AnimatedPart(MainCanvas.spriteSet[1], 0, 0, null);
            MainCanvas.partSet[13] = new AnimatedPart(MainCanvas.spriteSet[1], 0, 0, null);
        } else {
            // exit level
            for (k = 0; k < MainCanvas.partSet.length; k++) {
                MainCanvas.partSet[k] = null;
            }
            for (k = 0; k < MainCanvas.spriteSet.length; k++) {
                MainCanvas.spriteSet[k] = null;
            }
            // characters may not exist yet, and single entries may be null, so both are tested
            // before the caches are released.
            if (MainCanvas.characters != null) {
                for (i = 0; i < MainCanvas.characters.length; i++) {
                    if (MainCanvas.characters[i] != null) {
                        MainCanvas.characters[i].cacheA = null;
                        MainCanvas.characters[i].cacheB = null;
                    }
                }
            }
            Character.charSetA = null;
            Character.charSetB = null;
            Camera.bgImage = null;
            MainCanvas.spriteSet = null;
            MainCanvas.partSet = null;
        }
    }

    /**
     * Seeks entry i of the resource that is already open, reads a color count and a palette count,
     * then that many palettes of 16-bit little-endian colors converted to 4-bit-per-channel ARGB.
     * With keepPaletteCount the count from the file is ignored and the sprite's own paletteCount
     * is used, so sprite.palettes must already hold that many rows; steps 13 and 15 use this to
     * replace the palettes of a freshly loaded tile set with those of entry 1, 2 or 3.
     */
    public static void loadSpritePalettes(int i, Sprite sprite, boolean keepPaletteCount) {
        int palette;
        int paletteCount;
        int colorCount;
        byte[] data;
        short rawColor;

        try {
            GloftLVNI.seekEntry(i);
            colorCount = GloftLVNI.readUnsignedByte();
            paletteCount = GloftLVNI.readUnsignedByte();
            // Without keepPaletteCount the array is reallocated only when it is missing or too
            // short; a longer existing array keeps its extra rows untouched.
            if (keepPaletteCount) {
                paletteCount = sprite.paletteCount;
            } else {
                sprite.paletteCount = paletteCount;
                if (sprite.palettes == null || sprite.palettes.length < paletteCount) {
                    sprite.palettes = new short[paletteCount][];
                }
            }
            // One buffer of 2 × colorCount bytes is reused for every palette; i is reused as the
            // color index because the entry has already been sought.
            data = new byte[colorCount << 1];
            for (palette = 0; palette < paletteCount; palette++) {
                GloftLVNI.readBytesRange(data, 0, colorCount << 1);
                sprite.palettes[palette] = new short[colorCount];
                for (i = 0; i < colorCount; i++) {
                    // Bytes come low first, high second, giving one 16-bit color per pair.
                    rawColor = (short) ((data[i << 1] & 0xff) | ((data[(i << 1) + 1] & 0xff) << 8));
                    // Converts 1-5-5-5 to 4-4-4-4 by keeping the top four bits of each 5-bit
                    // channel. The top bit turns into alpha 0xf or 0 because rawColor is a short:
                    // when it is set the value is negative and the arithmetic shift fills bits
                    // 12..15 with ones. Example: 0x7C00 (bits 10..14 set, top bit clear) gives 0 |
                    // 0x0F00 | 0 | 0 = 0x0F00, and 0xFFFF gives 0xFFFF.
                    sprite.palettes[palette][i] = (short) (((rawColor >> 3) & 0xf000) | ((rawColor & 0x7800) >> 3) | ((rawColor & 0x3c0) >> 2) | ((rawColor & 0x1e) >> 1));
                }

            }
        } catch (Exception exception) {
        }
    }

    /**
     * Drops the per-level tables so step 4 of the next load starts empty; Camera.sprites slots
     * 0..2 are kept and only the item-type sprites from slot 3 upward are cleared.
     * Sprite.initCache is called only when the sprite array exists.
     */
    public static void releaseLevelData() {
        Camera.tileFlags = null;
        Camera.tileBits = null;
        Camera.cellItems = null;

        // The loop condition tests items for null on each pass, so a missing array is simply
        // skipped.
        for (int k = 0; Camera.items != null && k < Camera.items.length; k++) {
            Camera.items[k] = null;
        }

        Camera.items = null;

        for (int n = 3; Camera.sprites != null && n < Camera.sprites.length; n++) {
            Camera.sprites[n] = null;
        }

        if (Camera.sprites != null) {
            Sprite.initCache();
        }
        Camera.tileFramesA = null;
        Camera.tilePalettesA = null;
        Camera.tileFramesB = null;
        Camera.tilePalettesB = null;
        Camera.tileLiftB = null;
        Camera.tileKindsA = null;
        Camera.itemSpanY = null;
        Camera.itemSpanX = null;
        Camera.itemBounds = null;
        Camera.cachedImage = null;
        Camera.itemData = null;
        Camera.tileFlags = null;
        Camera.tileBits = null;
        Camera.cellItems = null;
        Camera.layerA = null;
        Camera.layerB = null;
    }

    // Runs one step of level loading; returns true once loading has finished.
    public static boolean runLoadingStep(Graphics g, int room) {
        // finished becomes true only in step 23 after its key test passes, which is the only way
        // this method returns true.
        boolean finished = false;
        Character hero = null;

        new StringBuffer().append("LLOAD STEP ").append(Camera.loadStep).toString();

        // After a room change every call first repaints the black screen with the title text and
        // loading bar set in step 0, so the loading screen stays up between steps.
        if (MainCanvas.roomChanged) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
            if (MainCanvas.titleText != null) {
                MainCanvas.font.drawString(g, MainCanvas.titleText, 88, 98, 3, 0);
            }
            if (MainCanvas.loadingBar != null) {
                MainCanvas.font.drawString(g, MainCanvas.loadingBar, 88, 211, 17, 3);
            }
        }
        // A reset request restarts at step 0 within this same call.
        if (Camera.resetLoad) {
            Camera.loadStep = 0;
            Camera.resetLoad = false;
            MainCanvas.cachedBg = null;
        }
        // characters[0] must exist here; step 8 reads and writes its stats and position through
        // hero.
        hero = MainCanvas.characters[0];

        // Each call runs one case and advances loadStep by one at the end; step 20 has no case and
        // only advances. Step 23 does not advance, so it repeats until its key condition holds.
        switch (Camera.loadStep) {
            case 0:
                // Step 0 stops running music, loads the scene strings and scene sprites when the
                // room changed, and paints the first loading screen.
                Camera.resetScene();
                GloftLVNI.resetPlayback();

                // currentMusic is set to -1 so step 17 decides the music of the new room afresh.
                if (Camera.currentMusic >= 0) {
                    GloftLVNI.stopSound();
                    Camera.currentMusic = -1;
                }
                if (MainCanvas.roomChanged) {
                    GloftLVNI.loadStringPair(1, 4 + MainCanvas.scene);
                    System.gc();
                    enterOrLeaveScene(true);
                }
                Character.pendingEvents.removeAllElements();

                // Dropping the back buffer here makes step 21 create a new one.
                if (MainCanvas.reloadAll) {
                    Camera.buffer = null;
                    Camera.bufferGraphics = null;
                    System.gc();
                }
                g.setColor(0);
                g.fillRect(0, 0, 176, 220);
                // The title is a string chosen by GloftLVNI.random from the id range bounded by
                // 852 and 872 and wrapped by Character.wrapText with width 120; titleText keeps it
                // for the repaint at the top of later calls.
                MainCanvas.titleText = Character.wrapText(GloftLVNI.getString(GloftLVNI.random(852, 872)), 120);
                MainCanvas.font.drawString(g, MainCanvas.titleText, 88, 98, 3, 0);
                if (MainCanvas.loadingBar == null) {
                    MainCanvas.loadingBar = GloftLVNI.getString(706);
                }
                MainCanvas.font.drawString(g, MainCanvas.loadingBar, 88, 211, 17, 3);
                MainCanvas.cachedBg = null;
                Sprite.initCache();
                Sprite.resetFrameLinks();
                break;
            case 1:
                // The chosen room is stored in flags[7] as a byte and in selectedLevel.
                Camera.flags[7] = (byte) room;
                Camera.selectedLevel = room;
                // release text data
                if (MainCanvas.reloadAll) {
                    // With reloadAll the text tables are dropped here; step 18 later calls
                    // GloftLVNI.loadStringPair again.
                    GloftLVNI.textBytes = null;
                    GloftLVNI.stringOffsets = null;
                }
                break;
            case 2:
                // clear stage load
                if (MainCanvas.gameState != 20) {
                    // Leaving the scene frees spriteSet and partSet before the level data is
                    // rebuilt; step 19 re-enters under the same gameState test, so the two stay
                    // paired.
                    enterOrLeaveScene(false);
                }
                Camera.queuedChar = -1;
                break;
            case 3:
                Camera.resetRoomItems();
                break;
            case 4:
                // clear level data
                releaseLevelData();
                // Beyond releaseLevelData, the two layer maps and the map list are dropped so step
                // 6 starts from nothing.
                Camera.layerA = null;
                Camera.layerB = null;
                Camera.levelMaps = null;
                break;
            case 5:
                // force gc
                for (int k = 0; k < 5; k++) {
                    // Five collections are requested in a row, after steps 2 to 4 released the old
                    // level's arrays, to free memory before the maps are read.
                    System.gc();
                }
                break;
            case 6: {
                // load level maps
                Camera.timeScale = 100L;
                // Reads this room's three level-table bytes; room 2 uses bytes 6, 7 and 8.
                int tableIdx = room * 3;
                Camera.mapIndexA = Camera.levelTable[tableIdx];
                Camera.mapIndexB = Camera.levelTable[tableIdx + 1];
                Camera.tileSetIndex = Camera.levelTable[tableIdx + 2];
                GloftLVNI.openResource("/15");
                GloftLVNI.seekEntry(2);
                int mapCount = GloftLVNI.readUnsignedByte();
                // Entry 2 starts with the number of maps; each map follows as width, height and
                // width × height / 2 packed bytes, so maps must be walked in order to reach a
                // later one.
                Camera.levelMaps = new byte[mapCount][];

                // Only maps up to mapIndexB are walked, so mapIndexA must not be greater than
                // mapIndexB, or layerA stays null.
                for (int map = 0; map <= Camera.mapIndexB; map++) {
                    int width = GloftLVNI.readUnsignedByte();
                    int height = GloftLVNI.readUnsignedByte();
                    // Two cells per byte; for an odd width × height the division drops the last
                    // cell, which stays 0 in the array.
                    int byteCount = (width * height) / 2;
                    if (map == Camera.mapIndexA || map == Camera.mapIndexB) {
                        int pos = 0;
                        // Stored layout: byte 0 width, byte 1 height, then cell (x, y) at 2 + x +
                        // y × width, with the high nibble of each packed byte first. A 20 × 10 map
                        // reads 100 bytes into a 202-byte array.
                        Camera.levelMaps[map] = new byte[width * height + 2];
                        Camera.levelMaps[map][pos++] = (byte) width;
                        Camera.levelMaps[map][pos++] = (byte) height;
                        for (int j = 0; j < byteCount; j++) {
                            int packed = GloftLVNI.readUnsignedByte();
                            Camera.levelMaps[map][pos++] = (byte) (packed >> 4 & 0xf);
                            Camera.levelMaps[map][pos++] = (byte) (packed & 0xf);
                        }

                    } else {
                        // Maps other than A and B are skipped byte for byte to keep the read
                        // position in step.
                        GloftLVNI.skipBytes(byteCount);
                    }
                }
                GloftLVNI.closeResource();
                Camera.layerA = Camera.levelMaps[Camera.mapIndexA];
                Camera.layerB = Camera.levelMaps[Camera.mapIndexB];
                // mapWidth and mapHeight take the signed byte while tileCols and tileRows below
                // mask it with 0xff; the two pairs agree for sizes up to 127.
                Camera.mapWidth = Camera.layerA[0];
                Camera.mapHeight = Camera.layerA[1];
                // Each tile set takes 90 bytes of tileSetData, so this is where the level's set
                // begins.
                Camera.tileSetOffset = Camera.tileSetIndex * 90;
                int cols = Camera.levelMaps[Camera.mapIndexA][0] & 0xff;
                int rows = Camera.levelMaps[Camera.mapIndexA][1] & 0xff;
                Camera.tileCols = cols;
                Camera.tileRows = rows;
                // The + binds before the shifts, so the sum is shifted left by 4 and right by 8,
                // which scales it by 1/16 with the low bits dropped, before 65 is added.
                Camera.originY = rows * Camera.isoX[1] + cols * Camera.isoY[1] << 4 >> 8;
                Camera.originY += 65;
                break;
            }
            case 7: {
                int bytesLeft;
                int itemLen;
                int idx;
                GloftLVNI.openResource("/21");
                // seekEntry returns the size of the room's entry in bytes, and the loop consumes
                // it record by record.
                bytesLeft = GloftLVNI.seekEntry(0 + room);
                // Room records go into 225 slots; itemCount counts them and each first/last pair
                // below marks the index range of one class, with last -1 meaning none found.
                Camera.itemData = new short[225][];
                Camera.itemCount = 0;
                Camera.spriteFirst = 0;
                Camera.spriteLast = -1;
                Camera.spawnFirst = 0;
                Camera.spawnLast = -1;
                Camera.zoneFirst = 0;
                Camera.zoneLast = -1;
                Camera.itemListCount = 0;
                short header[] = new short[4];
                // Each record is 4 header shorts, a body length n and n body shorts, stored as one
                // array of n + 4 shorts without the length. itemLen is n + 4, so (itemLen + 1) × 2
                // bytes are consumed per record: for n = 6, itemLen is 10 and 22 bytes are used.
                for (; bytesLeft > 0; bytesLeft -= (itemLen + 1) << 1) {
                    for (idx = 0; idx < 4; idx++) {
                        header[idx] = (short) GloftLVNI.readUnsignedShort();
                    }
                    itemLen = GloftLVNI.readUnsignedShort() + 4;
                    Camera.itemData[Camera.itemCount] = new short[itemLen];
                    short item[] = Camera.itemData[Camera.itemCount];

                    for (idx = 0; idx < 4; idx++) {
                        item[idx] = header[idx];
                    }
                    for (int j = 4; j < itemLen; j++) {
                        item[j] = (short) GloftLVNI.readUnsignedShort();
                    }
                    // Field 0 is the type. Each range end moves to every later record of its
                    // class, so a range spans from its first to its last record and can enclose
                    // records of other classes; findNearestZone and findZoneById check the type
                    // again inside the zone range.
                    short type = item[0];
                    if (Camera.isSpawnType(type)) {
                        if (Camera.spawnLast < 0) {
                            Camera.spawnFirst = Camera.itemCount;
                            Camera.spawnLast = Camera.itemCount;
                        } else if (Camera.itemCount > Camera.spawnLast) {
                            Camera.spawnLast = Camera.itemCount;
                        }
                        // For spawn records other than type 45, field 5 is replaced by
                        // Character.toSignedKind of itself.
                        if (type != 45) {
                            item[5] = (short) Character.toSignedKind(item[5]);
                        }
                    } else if (Camera.isSpriteType(type)) {
                        if (Camera.spriteLast < 0) {
                            Camera.spriteFirst = Camera.itemCount;
                            Camera.spriteLast = Camera.itemCount;
                        } else if (Camera.itemCount > Camera.spriteLast) {
                            Camera.spriteLast = Camera.itemCount;
                        }
                    } else if (Camera.isZoneType(type)) {
                        if (Camera.zoneLast < 0) {
                            Camera.zoneFirst = Camera.itemCount;
                            Camera.zoneLast = Camera.itemCount;
                        } else if (Camera.itemCount > Camera.zoneLast) {
                            Camera.zoneLast = Camera.itemCount;
                        }
                    } else if (type == 51 && (Camera.itemData[Camera.itemCount][5] == -1 || Character.checkItem(Camera.itemData[Camera.itemCount][5], null, false))) {
                        Camera.itemList[Camera.itemListCount] = (short) Camera.itemCount;
                        Camera.itemListCount++;
                    }
                    Camera.itemCount++;
                }

                GloftLVNI.closeResource();
                // Records 49 and 50 carry the room state: fields 5..12 of type 49 fill
                // roomState[0..7] and fields 4..11 of type 50 fill roomState[8..15].
                // findObjectIndex scans only records after the sprite range and returns -1 when
                // none matches, so each room's data must hold a 49, a 50 and a 44 record there, or
                // the array access throws.
                idx = findObjectIndex(49, -1);
                short stateLow[] = Camera.itemData[idx];
                for (int j = 0; j < 8; j++) {
                    Camera.roomState[j] = (byte) stateLow[j + 5];
                }

                idx = findObjectIndex(50, -1);
                short stateHigh[] = Camera.itemData[idx];
                for (int j = 8; j < 16; j++) {
                    Camera.roomState[j] = (byte) stateHigh[j - 8 + 4];
                }

                // The type-44 record sets the start: fields 2 and 3 are projected into
                // characters[0].position and field 1 becomes its facing.
                idx = findObjectIndex(44, -1);
                Camera.projectTile(Camera.itemData[idx][2], Camera.itemData[idx][3], MainCanvas.characters[0].position);
                MainCanvas.characters[0].facing = Camera.itemData[idx][1];
                MainCanvas.characters[0].moving = false;
                // When step 22 recorded a previous level, the first type-48 record with nonzero
                // field 4 and field 5 equal to that level moves characters[0] there instead,
                // overriding the type-44 start.
                if (Camera.lastLevel >= 0) {
                    for (int k = Camera.spriteLast + 1; k < Camera.itemCount; k++) {
                        if (Camera.itemData[k][0] == 48 && Camera.itemData[k][4] != 0 && Camera.itemData[k][5] == Camera.lastLevel) {
                            Camera.placeAtItem(k, MainCanvas.characters[0].position);
                            break;
                        }
                    }

                }

                // The room's scripts come from entry room of "/16" and are handed to
                // MainCanvas.loadScripts.
                GloftLVNI.openResource("/16");
                byte encodedLevel[] = GloftLVNI.readEntry(room + 0);
                GloftLVNI.closeResource();
                MainCanvas.loadScripts(encodedLevel);
                break;
            }

            case 8: {
                // For a loaded game, copies the saved state out of MainCanvas.saveBuffer by fixed
                // offsets: flags at 80..111, roomState at 112..127, stats from 2, ints at 59, 63
                // and 67, longs at 72, 128, 167 and 1421, flag bytes from 136, 16 owned-item longs
                // at 204..331, timer longs from 484, 25 contacts at 996, 168 tile bytes at
                // 1021..1188, text at 1193, name at 1411 and 25 character records from 1429.
                // Changing the save layout means changing these offsets together.
                if (Camera.newGame) {
                    System.arraycopy(MainCanvas.saveBuffer, 80, Camera.flags, 0, 32);
                    System.arraycopy(MainCanvas.saveBuffer, 112, Camera.roomState, 0, 16);

                    for (int stat = 0; stat < Character.STAT_COUNT; stat++) {
                        // The range test reduces to stats 5, 8, 9 and 11, which are read as
                        // unsigned bytes (0..255); the others keep the signed value (-128..127).
                        if (stat >= 4 && stat <= 11 && (stat == 5 || stat == 8 || stat == 9 || stat == 11)) {
                            hero.stats[stat] = MainCanvas.saveBuffer[stat + 2] & 0xff;
                            continue;
                        }
                        hero.stats[stat] = MainCanvas.saveBuffer[stat + 2];
                    }

                    Character.reloadData();
                    // parts[0] must exist here; its sheet is switched to the sprite picked by the
                    // restored stats[0].
                    MainCanvas.parts[0].sheet = MainCanvas.sprites[hero.stats[0]];
                    hero.position[0] = MainCanvas.readInt(MainCanvas.saveBuffer, 59);
                    hero.position[1] = MainCanvas.readInt(MainCanvas.saveBuffer, 63);
                    hero.stats[42] = MainCanvas.readInt(MainCanvas.saveBuffer, 67);
                    Camera.elapsedTime = MainCanvas.readLong(MainCanvas.saveBuffer, 72);
                    Character.unlockedMask = MainCanvas.readLong(MainCanvas.saveBuffer, 128);
                    Character.activeMask = MainCanvas.readLong(MainCanvas.saveBuffer, 1421);

                    for (int i = 0; i < Character.unlocked.length; i++) {
                        Character.unlocked[i] = MainCanvas.saveBuffer[i + 136] == 1;
                    }

                    for (int i = 0; i < 16; i++) {
                        Character.ownedItems[i] = MainCanvas.readLong(MainCanvas.saveBuffer, 204 + (i << 3));
                    }
                    Camera.setCameraState(MainCanvas.readLong(MainCanvas.saveBuffer, 167));
                    System.arraycopy(MainCanvas.saveBuffer, 444, hero.extra, 0, hero.extra.length);

                    for (int i = 0; i < Camera.timerStamps.length; i++) {
                        Camera.timerStamps[i] = MainCanvas.readLong(MainCanvas.saveBuffer, 484 + (i << 3));
                    }

                    for (int i = 0; i < 25; i++) {
                        Character.contacts[i] = MainCanvas.saveBuffer[i + 996] & 0xff;
                    }

                    for (int i = 0; i < 168; i++) {
                        Character.tileMap[i] = MainCanvas.saveBuffer[i + 1021] & 0xff;
                    }

                    Character.labelBytes = MainCanvas.readInt(MainCanvas.saveBuffer, 1189);
                    Character.textData = "";

                    // The text stops at a zero byte or after 200 characters; each byte becomes one
                    // char through & 0xff.
                    for (int i = 0; i < 200 && MainCanvas.saveBuffer[i + 1193] != 0; i++) {
                        Character.textData = new StringBuffer().append(Character.textData).append((char) (MainCanvas.saveBuffer[i + 1193] & 0xff)).toString();
                    }

                    Character.selected = MainCanvas.saveBuffer[1393];
                    MainCanvas.nameText = "";

                    // The name ends at byte -127 and holds at most 10 characters.
                    for (int i = 0; i < 10 && MainCanvas.saveBuffer[i + 1411] != -127; i++) {
                        MainCanvas.nameText = new StringBuffer().append(MainCanvas.nameText).append((char) (MainCanvas.saveBuffer[i + 1411] & 0xff)).toString();
                    }

                    MainCanvas.insertedText = MainCanvas.nameText;

                    // Slots 1 and up of characters and parts are cleared so only the saved
                    // characters are recreated; slot 0 keeps the hero.
                    for (int i = 1; i < MainCanvas.characters.length; i++) {
                        MainCanvas.characters[i] = null;
                    }

                    for (int i = 1; i < MainCanvas.parts.length; i++) {
                        MainCanvas.parts[i] = null;
                    }

                    byte slot = 0;
                    int offs = 0;
                    Character npc = null;
                    for (int rec = 0; rec < 25; rec++) {
                        // Each of the 25 records is 89 bytes: byte 0 is the character slot (0 or
                        // less means empty), byte 1 npc.slot, stats from byte 2, 21 prop bytes
                        // from 58 and 10 saved bytes from 79. Record 3 starts at 1429 + 3 × 89 =
                        // 1696.
                        offs = 1429 + rec * 89;
                        if ((slot = MainCanvas.saveBuffer[offs]) > 0) {
                            // The old character in that slot is dropped and a collection requested
                            // before the new one is constructed.
                            MainCanvas.characters[slot] = null;
                            System.gc();
                            MainCanvas.characters[slot] = new Character(-1, -1, -1, true, true);
                            npc = MainCanvas.characters[slot];
                            npc.slot = MainCanvas.saveBuffer[offs + 1];

                            for (int stat = 0; stat < Character.STAT_COUNT; stat++) {
                                npc.stats[stat] = MainCanvas.saveBuffer[offs + 2 + stat];
                            }

                            npc.stats[1] += 477;
                            System.arraycopy(MainCanvas.saveBuffer, offs + 58, npc.props, 0, 21);
                            npc.props[0x12] = -1;
                            npc.props[3] = 0;
                            npc.saved = new byte[10];

                            for (int j = 0; j < 10; j++) {
                                npc.saved[j] = MainCanvas.saveBuffer[offs + 79 + j];
                            }

                            npc.restoreFromSave();

                            // The character takes the first free slot in parts and records its
                            // index in props[5]; if none is free it gets no part and props[5]
                            // keeps the copied value. parts[0] was given a sheet above, so the
                            // first free slot found is 1 or later.
                            for (int partIdx = 0; partIdx < MainCanvas.parts.length; partIdx++) {
                                if (MainCanvas.parts[partIdx] != null) {
                                    continue;
                                }

                                // pose and sheetIdx undo each other, so sheetIdx equals stats[0]:
                                // stats[0] = 3 gives pose 14 and sheet 3.
                                int pose = 8 + (npc.stats[0] << 1);
                                int sheetIdx = (pose - 8) / 2;
                                npc.props[5] = (byte) partIdx;
                                MainCanvas.parts[partIdx] = new AnimatedPart(MainCanvas.sprites[sheetIdx], 0, 0, null);
                                if (partIdx == 0) {
                                    MainCanvas.extraParts[0] = new AnimatedPart(MainCanvas.sprites[sheetIdx], 0, 0, null);
                                }
                                break;
                            }

                        }
                    }

                    MainCanvas.slots[2] = 1;
                    MainCanvas.slots[3] = 0;
                }
                // roomState[13] == 1 turns the highlight on; the shade is 3 when
                // Camera.isNightMode() is true or roomState[15] is 1, else 1. Both go to
                // updateRoomColors.
                int highlightOn = (Camera.highlight = Camera.roomState[13] == 1) ? 1 : 0;
                int shade;
                if (Camera.isNightMode()) {
                    shade = 3;
                } else if (Camera.roomState[15] == 1) {
                    shade = 3;
                } else {
                    shade = 1;
                }

                updateRoomColors(highlightOn, shade);
                // Adds wall decorations to layer A for rooms not listed in Camera.noAutoWallRooms,
                // storing a decoration number plus one in each cell's high nibble, where 0 means
                // none; drawTileLayer paints it from Camera.sprites[2]. Layer A is unpacked anew
                // in step 6 on every load, so the high nibbles start at 0.
                if (hasAutoWalls()) {
                    for (int y = 0; y < Camera.mapHeight; y++) {
                        for (int x = 0; x < Camera.mapWidth; x++) {
                            // The + 2 skips the width and height bytes at the front of the map.
                            int cell = x + 2 + y * Camera.mapWidth;
                            int right = 0;
                            int left = 0;
                            int below = 0;
                            if (x < Camera.mapWidth - 1) {
                                // Neighbour reads mask the low nibble because cells to the left
                                // and above were already rewritten with a decoration in the high
                                // nibble.
                                right = Camera.layerA[cell + 1] & 0xf;
                            }
                            if (x > 0) {
                                left = Camera.layerA[cell - 1] & 0xf;
                            }
                            if (y < Camera.mapHeight - 1) {
                                below = Camera.layerA[cell + Camera.mapWidth] & 0xf;
                            }
                            int tile = Camera.layerA[cell] & 0xf;
                            int deco = -1;
                            if (tile != 0) {
                                int kind = 0;
                                // The decoration follows the kind byte of the tile, the third byte
                                // of its layer-A entry. Kind 1 gives 5 with an empty cell below
                                // and 6 otherwise, changed to 9 when the left tile is of kind 2.
                                if ((kind = Camera.tileSetData[Camera.tileSetOffset + (tile - 1) * 3 + 2] & 0xff) == 1) {
                                    if (below == 0) {
                                        deco = 5;
                                    } else {
                                        deco = 6;
                                    }
                                    if (x > 0) {
                                        int leftTile;
                                        if ((leftTile = Camera.layerA[cell - 1] & 0xf) > 0 && (kind = Camera.tileSetData[Camera.tileSetOffset + (leftTile - 1) * 3 + 2] & 0xff) == 2) {
                                            deco = 9;
                                        }
                                    }
                                } else if (kind == 2) {
                                    if (right == 0) {
                                        deco = 7;
                                    } else {
                                        deco = 8;
                                    }
                                } else if (tile < 14) {
                                    int neighbors;
                                    if ((neighbors = countNeighbors(x, y)) == 2) {
                                        deco = 0;
                                    } else if (neighbors == 3) {
                                        if (right == 0 && left != 0) {
                                            deco = 2;
                                        } else {
                                            deco = 1;
                                        }
                                    }
                                } else if (tile == 14) {
                                    deco = 4;
                                } else if (tile == 15) {
                                    deco = 3;
                                }
                            }
                            // deco starts at -1, so a cell with no decoration stores 0 and
                            // decoration d stores d + 1, at most 10, which fits the nibble. Tiles
                            // 14 and 15 take decorations 4 and 3.
                            deco++;
                            Camera.layerA[cell] = (byte) (tile | deco << 4);
                        }

                    }
                }
                break;
            }

            case 9: {
                // Puts back flags[2] from buffer offset 82, the same byte step 8 copied there from
                // the flags block at 80.
                if (Camera.newGame) {
                    Camera.flags[2] = MainCanvas.saveBuffer[82];
                }
                // One part slot per record; only sprite records get a part in step 10, so the
                // others stay null.
                Camera.items = new AnimatedPart[Camera.itemCount];
                byte usedTypes[] = new byte[42];
                // A sprite record whose field 10 is a flag that Character.checkItem rejects is
                // hidden by setting field 6 to -127; steps 10, 11 and 22 and the draw code skip
                // such records. Field 10 must be read here before step 11 overwrites it.
                for (int k = Camera.spriteFirst; k <= Camera.spriteLast; k++) {
                    short type = Camera.itemData[k][0];
                    short requiredFlag;
                    if ((requiredFlag = Camera.itemData[k][10]) >= 0 && !Character.checkItem(requiredFlag, null, false)) {
                        Camera.itemData[k][6] = -127;
                        continue;
                    }
                    // Sprite types must lie in 0..41, since usedTypes has 42 entries.
                    usedTypes[type] = 1;
                }

                // The types are spread over four resources, and the type number is entry + res ×
                // perResource, where perResource is the entry count of the first resource. With 12
                // entries per resource, entry 3 of the second resource is type 15.
                int perResource = -1;
                for (int res = 0; res < 4; res++) {
                    switch (res) {
                        case 0:
                            GloftLVNI.openResource("/22");
                            break;

                        case 1:
                            GloftLVNI.openResource("/23");
                            break;

                        case 2:
                            GloftLVNI.openResource("/24");
                            break;

                        default:
                            GloftLVNI.openResource("/26");
                            break;
                    }
                    if (res == 0) {
                        perResource = GloftLVNI.resEntryCount;
                    }
                    for (int entry = 0; entry < GloftLVNI.resEntryCount; entry++) {
                        int type;
                        // Only types marked above are loaded, each into Camera.sprites[type + 3].
                        if ((type = entry + res * perResource) < 42 && usedTypes[type] == 1) {
                            MainCanvas.loadSpriteSet(entry, Camera.sprites, type + 3, false, false, -1, false);
                            Sprite sprite = Camera.sprites[type + 3];
                            // Color 0 of every palette is set to 0, which in the 4-4-4-4 format
                            // built by loadSpritePalettes has alpha 0.
                            for (int p = 0; p < sprite.palettes.length; p++) {
                                if (sprite.palettes[p] != null) {
                                    sprite.palettes[p][0] = 0;
                                }
                            }
                        }
                    }
                    GloftLVNI.closeResource();
                }
                break;
            }

            case 10:
                // Creates the part of each sprite record not hidden in step 9, at the record's
                // pixel position (fields 2 and 3) with animation field 4.
                for (int k = Camera.spriteFirst; k <= Camera.spriteLast; k++) {
                    short type = Camera.itemData[k][0];
                    short tileX;
                    if ((tileX = Camera.itemData[k][6]) != -127) {
                        short x = Camera.itemData[k][2];
                        short y = Camera.itemData[k][3];
                        Sprite sprite = Camera.sprites[type + 3];
                        Camera.items[k] = new AnimatedPart(sprite, x, y, null);
                        AnimatedPart part = Camera.items[k];
                        short startAnim = Camera.itemData[k][4];
                        short basePalette = Camera.itemData[k][5];
                        Camera.itemData[k][4] = startAnim;
                        part.setAnimation(startAnim, false);
                        // Field 9 equal to 1 sets transform 1; step 11 treats the same field as
                        // flipping the footprint.
                        if (Camera.itemData[k][9] == 1) {
                            part.transform = 1;
                        }
                        int frameCount = part.sheet.sequenceLengths[part.animIndex] & 0xff;
                        part.frameTick = 0;
                        // Starting frames are staggered by x position so neighbouring copies of
                        // one animation do not move in step: x = 37 with four frames starts on
                        // frame 1.
                        part.frameIndex = x % frameCount;
                        // When roomState[15] is 0, the palette moves into the second or third
                        // group of the sprite's palettes for night or day mode. With paletteCount
                        // 6 and base 1, night gives 3 and day gives 5, since the shift applies to
                        // paletteCount / 3.
                        int palette = basePalette;
                        if (Camera.roomState[15] == 0 && Camera.isNightMode()) {
                            palette += sprite.paletteCount / 3;
                        } else if (Camera.roomState[15] == 0 && Camera.isDayMode()) {
                            palette += sprite.paletteCount / 3 << 1;
                        }
                        // A negative result sets palette 0 and picks a random animation with
                        // GloftLVNI.random over the sprite's sequence count, storing it in field
                        // 4.
                        if (palette < 0) {
                            Camera.itemData[k][5] = 0;
                            int anim = GloftLVNI.random(0, part.sheet.sequenceLengths.length);
                            Camera.itemData[k][4] = (short) anim;
                            part.setAnimation(anim, false);
                        } else {
                            Camera.itemData[k][5] = (short) palette;
                        }
                    }
                }

                // Applies roomState[0] to the type-19 records now that their parts exist.
                updateItemStates();
                break;

            case 11: {
                byte map[] = Camera.levelMaps[Camera.mapIndexA];
                // tileFlags holds one short per cell. Low two bits: 0 free, 1 blocked, 2 covered
                // by items whose group number sits in bits 2..10 (mask 0x7fc), 3 a temporary value
                // turned into 1 at the end. Bit 0x800 marks characters recorded in tileBits, and
                // 4096 is a lookup-table marker that getTileAt returns as it is.
                Camera.tileFlags = new short[Camera.tileCols * Camera.tileRows];
                Camera.tileBits = new long[Camera.tileCols * Camera.tileRows];
                // 2048 bytes give 4 item slots for each of 512 groups, matching the 9-bit group
                // field; group 5 uses bytes 20..23.
                Camera.cellItems = new byte[2048];
                for (int y = 0; y < Camera.tileRows; y++) {
                    for (int x = 0; x < Camera.tileCols; x++) {
                        int tileFlag = 0;
                        int tile = map[x + 2 + y * Camera.tileCols] & 0xf;
                        byte lookupKind = 0;
                        int entry;
                        // tileLookup holds 3-byte entries (room, tile value minus one, kind). The
                        // search stops at the first entry for this room and tile whose kind is 1
                        // or 4; if none matches, entry ends equal to the entry count.
                        for (entry = 0; entry < MainCanvas.tileLookup.length / 3; entry++) {
                            if (MainCanvas.tileLookup[entry * 3] == room && MainCanvas.tileLookup[entry * 3 + 1] + 1 == tile && ((lookupKind = MainCanvas.tileLookup[entry * 3 + 2]) == 1 || lookupKind == 4)) {
                                break;
                            }
                        }

                        if (entry != MainCanvas.tileLookup.length / 3) {
                            // Kind 1 gives 3 so that an item footprint can still claim the cell as
                            // a group cell below; cells left unclaimed become 1 at the end.
                            if (lookupKind == 1) {
                                tileFlag = 3;
                            } else {
                                tileFlag = 4096;
                            }
                        } else if (tile != 0 && (Camera.tileSetData[Camera.tileSetOffset + (tile - 1) * 3 + 2] & 0xff) == 0) {
                            // A filled tile whose layer-A kind byte is 0 is free; empty cells
                            // (tile 0) and tiles of other kinds fall through to blocked.
                            tileFlag = 0;
                        } else {
                            tileFlag = 1;
                        }
                        Camera.tileFlags[x + y * Camera.tileCols] = (short) tileFlag;
                    }
                }

                int groupCount = 0;
                for (int i = 0; i < Camera.cellItems.length; i++) {
                    Camera.cellItems[i] = -1;
                }

                for (int k = 0; k < Camera.itemCount; k++) {
                    short type;
                    boolean notSprite;
                    // Non-sprite records (type 42 and up) are all placed; sprite records only when
                    // not hidden.
                    if ((notSprite = (type = Camera.itemData[k][0]) >= 42) || Camera.itemData[k][6] != -127) {
                        int spanY = -1;
                        int spanX = -1;
                        if (!notSprite) {
                            short anim = Camera.itemData[k][4];
                            spanY = getSpriteDataValue(type, 1, anim);
                            spanX = getSpriteDataValue(type, 2, anim);
                        }

                        // The footprint comes from the packed data of the animation, spanY from
                        // field 1 and spanX from field 2. Sprites with spanY over 12, and all
                        // non-sprites, occupy a single cell.
                        if (spanY > 12 || notSprite) {
                            spanY = 1;
                            spanX = 1;
                        }
                        boolean flipped = false;
                        if (!notSprite && Camera.itemData[k][9] == 1) {
                            flipped = true;
                        }
                        int tilePos[] = {
                            0, 0
                        };
                        short tileX;
                        short tileY;
                        if (!notSprite) {
                            tileX = Camera.itemData[k][6];
                            tileY = Camera.itemData[k][7];
                        } else {
                            tileX = -1;
                            tileY = -1;
                        }
                        // A record without a stored cell (fields 6 and 7 at -1) gets one from its
                        // pixel position. For sprites, field 10 then records the source, -2
                        // computed and -1 stored, and no longer holds the flag step 9 read.
                        if (notSprite || tileX == -1 || tileY == -1) {
                            if (!notSprite) {
                                Camera.itemData[k][10] = -2;
                            }
                            int px = Camera.itemData[k][2];
                            int py = Camera.itemData[k][3];
                            // The pixel point is shifted 8 toward the facing side for sprites, or
                            // by (+16, -8) for non-sprites, before Camera.projectTile; the >> 8
                            // turns the fixed-point result into a cell index.
                            if (!notSprite) {
                                if (flipped) {
                                    px -= 8;
                                } else {
                                    px += 8;
                                }
                            } else {
                                px += 16;
                                py -= 8;
                            }
                            Camera.projectTile(px, py, tilePos);
                            tilePos[0] = tilePos[0] >> 8;
                            tilePos[1] = tilePos[1] >> 8;
                        } else {
                            tilePos[0] = Camera.itemData[k][6];
                            tilePos[1] = Camera.itemData[k][7];
                            if (!notSprite) {
                                Camera.itemData[k][10] = -1;
                            }
                        }
                        // Sprite cells are written back before clamping, so fields 6 and 7 may
                        // hold negative values while the footprint below starts at 0;
                        // drawTileLayer matches animated items by these fields.
                        if (!notSprite) {
                            Camera.itemData[k][6] = (short) tilePos[0];
                            Camera.itemData[k][7] = (short) tilePos[1];
                        }
                        if (tilePos[0] < 0) {
                            tilePos[0] = 0;
                        }
                        if (tilePos[1] < 0) {
                            tilePos[1] = 0;
                        }
                        // The footprint grows toward +x and −y, or with the spans swapped toward
                        // −x and +y when flipped. Unflipped at (5, 7) with spanY 2 and spanX 3 it
                        // covers x 5..7 on rows 7 and 6.
                        if (flipped) {
                            int swap = spanY;
                            spanY = spanX;
                            spanX = swap;
                        }
                        for (int dx = 0; dx < spanX; dx++) {
                            for (int dy = 0; dy < spanY; dy++) {
                                int cx;
                                int cy;
                                if (flipped) {
                                    cx = tilePos[0] - dx;
                                    cy = tilePos[1] + dy;
                                } else {
                                    cx = tilePos[0] + dx;
                                    cy = tilePos[1] - dy;
                                }
                                if (cx >= 0 && cx < Camera.tileCols && cy >= 0 && cy < Camera.tileRows) {
                                    int group;
                                    short flags;
                                    // A cell already in a group adds this item to that group;
                                    // otherwise a new group number is taken. Each group keeps at
                                    // most four items and a fifth is not recorded.
                                    if (((flags = Camera.tileFlags[cx + cy * Camera.tileCols]) & 3) == 2) {
                                        group = (flags & 0x7fc) >> 2;
                                        for (int j = 0; j < 4; j++) {
                                            ;
                                        }
                                    } else {
                                        group = groupCount++;
                                    }
                                    for (int j = 0; j < 4; j++) {
                                        if (Camera.cellItems[(group << 2) + j] == -1) {
                                            Camera.cellItems[(group << 2) + j] = (byte) k;
                                            break;
                                        }
                                    }
                                    // Blocked cells (1) and 4096 cells keep their flag, although
                                    // the group slot taken for them above still records the item.
                                    if ((flags = Camera.tileFlags[cx + cy * Camera.tileCols]) != 1 && flags != 4096) {
                                        Camera.tileFlags[cx + cy * Camera.tileCols] = (short) (2 | group << 2);
                                    }
                                }
                            }
                        }
                    }
                }
                // Passes characters[0]'s own position through moveTo again now that the tile
                // tables exist.
                MainCanvas.characters[0].moveTo(MainCanvas.characters[0].position[0], MainCanvas.characters[0].position[1]);

                // Kind-1 lookup cells that no item claimed become ordinary blocked cells.
                for (int i = 0; i < Camera.tileFlags.length; i++) {
                    if (Camera.tileFlags[i] == 3) {
                        Camera.tileFlags[i] = 1;
                    }
                }
                break;
            }
            case 12:
                // Skipped when gameState is 20, as steps 2 and 19 are.
                if (MainCanvas.gameState != 20) {
                    Character.currentCharacter = -1;
                    Character.setActive(false);
                    Camera.refreshCamera();
                    Character player = MainCanvas.characters[0];
                    // The pose number 8 + 2 × stats[0] uses the same formula as the character
                    // records in step 8.
                    player.setPose(8 + (player.stats[0] << 1), player.props[6], true, player.props[6]);
                    Character.setActive(true);
                    if (Character.pendingOverlay > 6) {
                        Character.pendingOverlay = 0;
                    }
                    Camera.finishLoad();
                }
                break;
            case 13: {
                GloftLVNI.openResource("/19");
                // Loads layer A's tile set into slot 0 from "/19", then replaces its palettes:
                // entry 2 when isNightMode() is true, entry 3 for isDayMode(), and entry 1
                // otherwise or whenever roomState[15] is not 0.
                MainCanvas.loadSpriteSet(0, Camera.sprites, 0, false, false, 256, false);
                if (Camera.roomState[15] == 0) {
                    if (Camera.isNightMode()) {
                        loadSpritePalettes(2, Camera.sprites[0], true);
                    } else if (Camera.isDayMode()) {
                        loadSpritePalettes(3, Camera.sprites[0], true);
                    } else {
                        loadSpritePalettes(1, Camera.sprites[0], true);
                    }
                } else {
                    loadSpritePalettes(1, Camera.sprites[0], true);
                }
                GloftLVNI.closeResource();
                // usedTiles marks which of the 15 tile values appear in layer A, value v at index
                // v − 1, so step 14 prepares only those images.
                Camera.usedTiles = new byte[16];
                int cellCount = Camera.mapWidth * Camera.mapHeight;
                for (int i = 0; i < cellCount; i++) {
                    int tile;
                    if ((tile = Camera.layerA[i + 2] & 0xf) > 0) {
                        tile--;
                        Camera.usedTiles[tile] = 1;
                    }
                }

                break;
            }
            case 14:
                // For each used tile, frame and palette come from the layer-A half of the tile
                // set; palette 255 means 0 and frame 255 means nothing to prepare.
                for (int slot = 0; slot < 15; slot++) {
                    if (Camera.usedTiles[slot] != 0) {
                        int palette = Camera.tileSetData[Camera.tileSetOffset + slot * 3 + 1] & 0xff;
                        int frame = Camera.tileSetData[Camera.tileSetOffset + slot * 3] & 0xff;
                        if (palette == 255) {
                            palette = 0;
                        }
                        if (frame != 255) {
                            Camera.sprites[0].prepareImages(palette, frame, frame, -1);
                        }
                    }
                }

                Camera.usedTiles = null;
                // After the images are prepared the sheet's pixel and palette data are released,
                // so every tile image must be built before this point.
                Camera.sprites[0].releasePixels();
                Camera.sprites[0].releasePalettes();
                break;
            case 15: {
                GloftLVNI.openResource("/20");
                MainCanvas.loadSpriteSet(0, Camera.sprites, 1, false, false, 128, false);
                // Same as step 13 for layer B in slot 1 from "/20", except that the palette choice
                // by mode also applies when roomState[15] is 2.
                if (Camera.roomState[15] == 0 || Camera.roomState[15] == 2) {
                    if (Camera.isNightMode()) {
                        loadSpritePalettes(2, Camera.sprites[1], true);
                    } else if (Camera.isDayMode()) {
                        loadSpritePalettes(3, Camera.sprites[1], true);
                    } else {
                        loadSpritePalettes(1, Camera.sprites[1], true);
                    }
                } else {
                    loadSpritePalettes(1, Camera.sprites[1], true);
                }
                GloftLVNI.closeResource();
                Camera.usedTiles = new byte[16];
                int cellCount = Camera.mapWidth * Camera.mapHeight;
                for (int i = 0; i < cellCount; i++) {
                    int tile;
                    if ((tile = Camera.layerB[i + 2] & 0xf) > 0) {
                        tile--;
                        Camera.usedTiles[tile] = 1;
                    }
                }

                break;
            }
            case 16:
                for (int slot = 0; slot < 15; slot++) {
                    if (Camera.usedTiles[slot] != 0) {
                        // The + 45 selects the layer-B half of the tile set.
                        int palette = Camera.tileSetData[Camera.tileSetOffset + 45 + slot * 3 + 1] & 0xff;
                        int frame = Camera.tileSetData[Camera.tileSetOffset + 45 + slot * 3] & 0xff;
                        if (palette == 255) {
                            palette = 0;
                        }
                        if (frame != 255) {
                            Camera.sprites[1].prepareImages(palette, frame, frame, -1);
                        }
                    }
                }
                Camera.sprites[1].releasePixels();
                Camera.sprites[1].releasePalettes();
                break;
            case 17: {
                byte music;
                // Music follows Camera.roomMusic[currentRoom]; a negative entry means no music.
                if ((music = Camera.roomMusic[MainCanvas.currentRoom]) >= 0) {
                    GloftLVNI.loadSound(music);
                    Camera.currentMusic = music;
                } else {
                    Camera.currentMusic = -1;
                }
                break;
            }
            case 18:
                // Scenes 23 and 24 fall back to 22 before the string pair is loaded.
                if (MainCanvas.scene == 23 || MainCanvas.scene == 24) {
                    MainCanvas.scene = 22;
                }
                GloftLVNI.loadStringPair(1, 4 + MainCanvas.scene);
                break;
            case 19:
                // Re-enters the scene left in step 2.
                if (MainCanvas.gameState != 20) {
                    enterOrLeaveScene(true);
                }
                break;
            case 21:
                // The back buffer is kept across loads and created only when missing, such as
                // after step 0 dropped it for reloadAll.
                if (Camera.buffer == null) {
                    Camera.buffer = Image.createImage(Camera.bufferWidth, Camera.bufferHeight);
                    Camera.bufferGraphics = Camera.buffer.getGraphics();
                }
                break;
            case 22: {
                // Character.forceVisible is set when characters[0].isActive() and roomState[3] is
                // not 1.
                if (MainCanvas.characters[0].isActive() && Camera.roomState[3] != 1) {
                    Character.forceVisible = true;
                }

                // A pending timer belonging to another room is cancelled unless timerLoop is set.
                if (MainCanvas.pendingTimerIndex != -1 && MainCanvas.pendingTimerIndex != MainCanvas.currentRoom && !MainCanvas.timerLoop) {
                    MainCanvas.pendingTimer = 0L;
                    MainCanvas.timerTarget = -1;
                    MainCanvas.pendingTimerIndex = -1;
                }

                // Copies the level's tile-set entries into per-tile arrays indexed by tile value
                // minus one, which drawTileLayer reads on every draw.
                Camera.tileFramesA = new byte[15];
                Camera.tilePalettesA = new byte[15];
                Camera.tileFramesB = new byte[15];
                Camera.tilePalettesB = new byte[15];
                Camera.tileLiftB = new byte[15];
                Camera.tileKindsA = new byte[15];
                for (int j = 0; j < 15; j++) {
                    Camera.tileFramesA[j] = Camera.tileSetData[Camera.tileSetOffset + j * 3];
                    Camera.tilePalettesA[j] = Camera.tileSetData[Camera.tileSetOffset + j * 3 + 1];
                    Camera.tileFramesB[j] = Camera.tileSetData[Camera.tileSetOffset + 45 + j * 3];
                    Camera.tilePalettesB[j] = Camera.tileSetData[Camera.tileSetOffset + 45 + j * 3 + 1];
                    // The layer-B kind byte becomes a lift of 75 percent, by which drawTileLayer
                    // raises the tile: 40 gives 30.
                    Camera.tileLiftB[j] = (byte) (Camera.tileSetData[Camera.tileSetOffset + 45 + j * 3 + 2] * 75 / 100);
                    Camera.tileKindsA[j] = Camera.tileSetData[Camera.tileSetOffset + j * 3 + 2];
                }

                for (int j = 0; j < 15; j++) {
                    byte frame;
                    if ((frame = Camera.tileFramesA[j]) != -1) {
                        Camera.sprites[0].markFrame(frame);
                    }
                    if ((frame = Camera.tileFramesB[j]) != -1) {
                        Camera.sprites[1].markFrame(frame);
                    }
                }
                Camera.sprites[0].compactPixels();
                Camera.sprites[1].compactPixels();
                // Caches, for each visible sprite record, its spans and its world-space bounds in
                // whole pixels; renderWorld, drawSpritesInRect and layer 2 test visibility against
                // these.
                Camera.itemSpanY = new byte[Camera.itemCount];
                Camera.itemSpanX = new byte[Camera.itemCount];
                Camera.itemBounds = new int[Camera.itemCount][];
                for (int k = Camera.spriteFirst; k <= Camera.spriteLast; k++) {
                    short item[] = Camera.itemData[k];
                    AnimatedPart part = Camera.items[k];
                    if (item[6] != -127) {
                        Camera.itemSpanY[k] = (byte) getSpriteDataValue(item[0], 1, item[4]);
                        Camera.itemSpanX[k] = (byte) getSpriteDataValue(item[0], 2, item[4]);
                        // Parts use 8.8 fixed point, so positions are shifted left by 8 and the
                        // bounds shifted back right by 8.
                        part.x = item[2] << 8;
                        part.y = item[3] << 8;
                        int bounds[] = part.getBounds();
                        Camera.itemBounds[k] = new int[4];
                        Camera.itemBounds[k][0] = bounds[0] >> 8;
                        Camera.itemBounds[k][1] = bounds[1] >> 8;
                        Camera.itemBounds[k][2] = bounds[2] >> 8;
                        Camera.itemBounds[k][3] = bounds[3] >> 8;
                    }
                }

                Character.pendingScene = -1;
                Camera.focusItem = -1;
                Camera.selectedItem = -1;
                Camera.hoverItem = -1;
                Camera.dirty = true;
                MainCanvas.dirtyFlags = MainCanvas.dirtyFlags | 0x3ff;
                // Records this room so that step 7 of the next load can place characters[0] at the
                // matching type-48 record.
                Camera.lastLevel = MainCanvas.currentRoom;
                Camera.viewX = -1000;
                Camera.viewY = -1000;
                GloftLVNI.closeResource();
                Camera.updateCamera();
                MainCanvas.resetLevel = false;
                // When a marker points at another room, MainCanvas.resolveRoom gives the next
                // room, and the first type-48 record whose field 5 names it sets the marker from
                // its field 1.
                if (!MainCanvas.cutscene && MainCanvas.marker[3] >= 0 && room != MainCanvas.marker[3]) {
                    int nextRoom = MainCanvas.resolveRoom(room, MainCanvas.marker[3]);
                    for (int k = Camera.spriteLast + 1; k < Camera.itemCount; k++) {
                        if (Camera.itemData[k][0] == 48 && Camera.itemData[k][5] == nextRoom) {
                            MainCanvas.setMarker(Camera.itemData[k][1], 0, 0, -1);
                            break;
                        }
                    }

                }
                break;
            }

            case 23:
                // Step 23 waits for MainCanvas.anyKeyHeld with keyStates[13] at 0; until then it
                // runs again on each call.
                if (MainCanvas.anyKeyHeld && MainCanvas.keyStates[13] == 0) {
                    if (MainCanvas.gameState != 20) {
                        MainCanvas.nextScreenId = 21;
                    }
                    MainCanvas.screenId = -1;
                    MainCanvas.pendingTarget = -1;
                    MainCanvas.cursorX = 0;
                    MainCanvas.cursorY = 0;
                    Camera.newGame = false;
                    finished = true;
                    // Once finished, the entry action runs with lastLevel, a queued character is
                    // restored, Character.enterCharacter runs for currentRoom, and the room's
                    // music starts looping if sound is on and scene is not 0.
                    MainCanvas.runAction(0, Camera.lastLevel);
                    if (Camera.queuedChar >= 0) {
                        Character.restoreCharacter(Camera.queuedChar);
                        Camera.queuedChar = -1;
                    }
                    Character.enterCharacter(MainCanvas.currentRoom);
                    Character.isBusy = false;
                    if (Camera.currentMusic != -1 && GloftLVNI.soundOn && MainCanvas.scene != 0) {
                        GloftLVNI.playSoundLooped(Camera.currentMusic, 0);
                    }
                    Camera.loadReady = true;
                }
                break;
            default:
                break;
        }

        // During loading the bar shows step + 8 of 30 for a loaded game and step of 22 otherwise;
        // once finished, or in a cutscene, the screen is cleared instead and the sprite cache
        // reset.
        if (!finished && !MainCanvas.cutscene) {
            if (Camera.newGame) {
                MainCanvas.drawLoadingBar(g, Camera.loadStep + 8, 30, finished, Camera.loadStep == 23);
            } else {
                MainCanvas.drawLoadingBar(g, Camera.loadStep, 22, finished, Camera.loadStep == 23);
            }
        } else {
            g.setClip(0, 0, 176, 220);
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
            Sprite.initCache();
        }
        // loadStep stops at 23 so the wait step repeats.
        if (Camera.loadStep != 23) {
            Camera.loadStep++;
        }
        return finished;
    }

    /**
     * Sets the animation of each type-19 part whose state (field 4) is 0 or 1 from roomState[0]: 0
     * selects animation 0, clears Camera.itemEffect and stops playback; any other value selects
     * animation 1, creates the effect from MainCanvas.spriteSet[1] with animation 78 and plays
     * sound 15. The animation is stored back in field 4. Camera.itemEffect is a single field, so
     * with several such parts the last one wins.
     */
    public static void updateItemStates() {
        for (int k = 0; k < Camera.items.length; k++) {
            short state;
            if (Camera.items[k] != null && Camera.itemData[k][0] == 19 && ((state = Camera.itemData[k][4]) == 0 || state == 1)) {
                if (Camera.roomState[0] == 0) {
                    Camera.items[k].setAnimation(0, false);
                    Camera.itemEffect = null;
                    GloftLVNI.stopPlayback();
                } else {
                    Camera.items[k].setAnimation(1, false);
                    Camera.itemEffect = new AnimatedPart(MainCanvas.spriteSet[1], 0, 0, null);
                    int bounds[] = Camera.items[k].getBounds();
                    // The effect sits at the horizontal centre of the part's bounds, on its top
                    // edge; bounds are left, top, right, bottom in 8.8 fixed point.
                    Camera.itemEffect.x = bounds[0] + bounds[2] >> 1;
                    Camera.itemEffect.y = bounds[1];
                    Camera.itemEffect.setAnimation(78, false);
                    GloftLVNI.playSound(15);
                }
                Camera.itemData[k][4] = (short) Camera.items[k].animIndex;
            }
        }
    }

    /**
     * Returns the first record of the given type after the sprite range, also matching field 4 to
     * variant unless variant is -1, or -1 when none matches. Records at or before spriteLast are
     * not searched.
     */
    public static int findObjectIndex(int type, int variant) {
        for (int k = Camera.spriteLast + 1; k < Camera.itemCount; k++) {
            if (Camera.itemData[k][0] != type) {
                continue;
            }
            if (variant == -1) {
                return k;
            }
            if (Camera.itemData[k][4] == variant) {
                return k;
            }
        }

        return -1;
    }

    /**
     * xf and yf are 8.8 fixed point, 256 per cell. The corners of a box ±63 around the point are
     * tested; any corner outside the map or on a blocked cell, or one that checkBlocking rejects,
     * blocks. At xf 0x0580 the corners span 0x0541..0x05BF, all in column 5, while at 0x0530 the
     * left corners fall in column 4. checkBlocking gets self 0, so character 0's bit is ignored
     * whatever self is.
     */
    public static boolean isBlocked(int xf, int yf, int self) {
        int topLeft = getTileAt(xf - 63, yf - 63);
        int topRight = getTileAt(xf + 63, yf - 63);
        int bottomRight = getTileAt(xf + 63, yf + 63);
        int bottomLeft = getTileAt(xf - 63, yf + 63);
        if (topLeft != 1 && !checkBlocking(topLeft, xf, yf, 0, true) && topRight != 1 && !checkBlocking(topRight, xf, yf, 0, true) && bottomRight != 1 && !checkBlocking(bottomRight, xf, yf, 0, true) && bottomLeft != 1 && !checkBlocking(bottomLeft, xf, yf, 0, true)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Writes the shade and highlight into colorTable[0] and [1], then picks two table colors: one
     * for color 1 of every palette of Camera.sprites[2] and one for Camera.bgColor.
     */
    private static void updateRoomColors(int highlightOn, int shade) {
        Camera.colorTable[0] = shade;
        Camera.colorTable[1] = highlightOn;

        byte mode = Camera.roomState[14];
        // The index starts at 10 with highlight off or 2 with it on, then adds by roomState[14]: 1
        // adds 0, 2 adds 2, 3 adds 4, 4 adds 6; other modes add 6 for isNightMode(), 4 for
        // isDayMode() and 2 otherwise, or 0 when isSpecialMode() holds. This yields even entries
        // 2..16: highlight off with mode 3 gives 14.
        int idx = 0 + (highlightOn == 0 ? 10 : 2);
        if (mode != 1) {
            if (mode != 2) {
                if (mode == 3) {
                    idx += 4;
                } else if (mode == 4) {
                    idx += 6;
                } else if (!Camera.isSpecialMode()) {
                    if (Camera.isNightMode()) {
                        idx += 6;
                    } else if (Camera.isDayMode()) {
                        idx += 4;
                    } else {
                        idx += 2;
                    }
                }
            } else {
                idx += 2;
            }
        }
        for (int p = 0; p < Camera.sprites[2].palettes.length; p++) {
            if (Camera.sprites[2].palettes[p] != null) {
                int color = Camera.colorTable[idx];
                // Turns 8-8-8 RGB into opaque 4-4-4-4 by keeping the top nibble of each channel:
                // 0xff3366cc gives 0xf36c.
                Camera.sprites[2].palettes[p][1] = (short) (0xf000 | ((color & 0xff0000) >> 12 & 0xf00) | (color >> 8 & 0xff & 0xf0) | ((color & 0xff) >> 4 & 0xf));
            }
        }
        // The second index follows the same rules one entry higher, giving odd entries 3..17, and
        // reads colorTable[1], which now holds highlightOn.
        idx = 1 + (Camera.colorTable[1] == 0 ? 10 : 2);
        if (mode != 1) {
            if (mode != 2) {
                if (mode == 3) {
                    idx += 4;
                } else if (mode == 4) {
                    idx += 6;
                } else if (!Camera.isSpecialMode()) {
                    if (Camera.isNightMode()) {
                        idx += 6;
                    } else if (Camera.isDayMode()) {
                        idx += 4;
                    } else {
                        idx += 2;
                    }
                }
            } else {
                idx += 2;
            }
        }
        Camera.bgColor = Camera.colorTable[idx];
    }

    /**
     * A cell blocks when it holds characters (bit 0x800) other than self, or belongs to an item
     * group containing a sprite whose spanY is below 13. x and y are 8.8 fixed point; with
     * checkDistance a character counts only within 128 units, half a cell, of the point.
     */
    public static boolean checkBlocking(int flags, int x, int y, int self, boolean checkDistance) {
        if ((flags & 0x800) != 0) {
            // A position of -1 on a character-occupied cell counts as blocked without looking
            // further.
            if (x == -1 || y == -1) {
                return true;
            }
            long bits = Camera.tileBits[(x >> 8) + (y >> 8) * Camera.tileCols];

            for (int k = 0; k < 64; k++) {
                if ((bits & (1L << k)) != 0 && self != k) {
                    if (!checkDistance) {
                        return true;
                    }
                    Character c = MainCanvas.characters[k];

                    int dx = c.position[0] - x;
                    int dy = c.position[1] - y;
                    // 16384 is 128 squared: dx 100 and dy 80 give 16400, just outside.
                    if ((dx * dx + dy * dy) <= 16384) {
                        return true;
                    }
                }
            }

        }

        if ((flags & 3) == 2) {
            int group = (flags & 0x7fc) >> 2;
            byte occ;
            for (int i = 0; i < 4; i++) {
                if ((occ = Camera.cellItems[(group << 2) + i]) != -1) {
                    int idx = occ & 0xff;
                    // Large items (spanY 13 and up) do not block, in line with step 11, which
                    // gives sprites with spanY over 12 a single cell.
                    if (Camera.itemData[idx][0] < 42 && getSpriteDataValue(Camera.itemData[idx][0], 1, Camera.itemData[idx][4]) < 13) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns the screen point of a record: its pixel position shifted by (+16, -8) like the
     * non-sprite anchor in step 11, minus the view, plus 25 for the top of the play area. A bad
     * index yields null through the catch.
     */
    public static int[] getSpriteScreenPos(int index) {
        try {
            int[] pos = new int[2];
            pos[0] = (Camera.itemData[index][2] + 16) - Camera.viewX;
            pos[1] = (Camera.itemData[index][3] - 8 - Camera.viewY) + 25;
            return pos;

        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Counts the four edge neighbours inside the map whose layer-A tile is non-empty; the
     * low-nibble mask ignores decorations stored in the high nibble.
     */
    private static int countNeighbors(int x, int y) {
        int count = 0;
        int dirs[][] = {
            {
                -1, 0
            }, {
                1, 0
            }, {
                0, -1
            }, {
                0, 1
            }
        };
        for (int d = 0; d < 4; d++) {
            int nx = x + dirs[d][0];
            int ny = y + dirs[d][1];
            if (nx < 0 || nx >= Camera.mapWidth || ny < 0 || ny >= Camera.mapHeight) continue;
            if (((Camera.layerA[nx + 2 + ny * Camera.mapWidth] & 0xff) & 0xf) != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Coordinates are 8.8 fixed point; x 0x0A40 is column 10. Any point outside the map returns 1,
     * which isBlocked treats as blocked.
     */
    public static int getTileAt(int x, int y) {
        if (x >= 0 && x < (Camera.tileCols << 8) && y >= 0 && y < (Camera.tileRows << 8)) {
            return Camera.tileFlags[(x >> 8) + (y >> 8) * Camera.tileCols];
        } else {
            return 1;
        }
    }

    /**
     * Returns the lowest set bit of the cell's tileBits when bit 0x800 is set, else -1;
     * checkBlocking uses these bits as MainCanvas.characters indexes.
     */
    public static int getTileItem(int x, int y) {
        if (x >= 0 && x < (Camera.tileCols << 8) && y >= 0 && y < (Camera.tileRows << 8)) {
            int cx = x >> 8;
            int cy = y >> 8;
            if ((Camera.tileFlags[cx + cy * Camera.tileCols] & 0x800) == 0) {
                return -1;
            }
            long bits = Camera.tileBits[cx + cy * Camera.tileCols];
            for (int k = 0; k < 64; k++) {
                if ((bits & (1L << k)) != 0) {
                    return k;
                }
            }

            return -1;
        } else {
            return -1;
        }
    }

    // Rectangles are given as left, top, right, bottom.
    public static boolean rectsOverlap(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
        // Edges that only touch do not overlap: (0, 0, 10, 10) and (10, 0, 20, 10) give false.
        if (ax1 >= bx2 || ax2 <= bx1 || ay1 >= by2 || ay2 <= by1) {
            return false;
        }
        return true;
    }

    /**
     * Tested against MainCanvas.currentRoom, not the room passed to runLoadingStep, so currentRoom
     * must already name the room being loaded.
     */
    private static boolean hasAutoWalls() {
        for (int k = 0; k < Camera.noAutoWallRooms.length; k++) {
            if (Camera.noAutoWallRooms[k] == MainCanvas.currentRoom) {
                return false;
            }
        }

        return true;
    }

    /**
     * Turns map coordinates into world pixels: each sum with the iso factors is scaled down by
     * 256, up by 32 or 16, and down by 256 again, losing the bits each shift drops. The x result
     * moves right by half the map's pixel height (mapHeight × 16) and the y result down by 57, the
     * same offsets drawTileLayer uses for tiles.
     */
    public static void projectIsometric(int x, int y, int out[]) {
        int half = (Camera.mapHeight << 5) / 2;
        int xa = x * Camera.isoX[0] + y * Camera.isoY[0] >> 8 << 5;
        int ya = x * Camera.isoX[1] + y * Camera.isoY[1] >> 8 << 4;
        int sx = xa >> 8;
        int sy = ya >> 8;
        int ox = sx + half;
        sy += 57;
        out[0] = ox;
        out[1] = sy;
    }

    /**
     * Same as projectIsometric, minus the view origin.
     */
    public static void toScreenCoords(int x, int y, int[] out) {
        projectIsometric(x, y, out);
        out[0] -= Camera.viewX;
        out[1] -= Camera.viewY;
    }

    /**
     * pos is a screen point; adding the view gives world pixels. Zone records (type 46) cover a
     * 176 × 165 rectangle from (field 2, field 3), the size of the play area, and the one whose
     * centre (+88, +82) is nearest wins. Unless Camera.snapToAnyZone is set, zones not containing
     * the point are skipped.
     */
    public static int findNearestZone(int pos[]) {
        int x = pos[0] + Camera.viewX;
        int y = pos[1] + Camera.viewY;
        short zone[] = null;

        int bestIndex = -1;
        // 0x989680 is 10,000,000, so a zone centre farther than about 3,162 pixels is never
        // chosen.
        int bestDist = 0x989680;
        for (int k = Camera.zoneFirst; k <= Camera.zoneLast; k++) {
            if ((zone = Camera.itemData[k])[0] != 46) {
                continue;
            }
            if (!Camera.snapToAnyZone && (x < zone[2] || y < zone[3] || x >= zone[2] + 176 || y >= zone[3] + 165)) {
                continue;
            }
            int dx = x - (zone[2] + 88);
            int dy = y - (zone[3] + 82);
            int d;
            if ((d = dx * dx + dy * dy) < bestDist) {
                bestDist = d;
                bestIndex = k;
            }
        }

        // snapToAnyZone lasts for one call only.
        Camera.snapToAnyZone = false;

        return bestIndex;
    }

    /**
     * Returns the first type-46 record in the zone range whose field 1 equals id, or -1.
     */
    public static int findZoneById(int id) {
        short zone[] = null;
        for (int k = Camera.zoneFirst; k <= Camera.zoneLast; k++) {
            if ((zone = Camera.itemData[k])[0] != 46) {
                continue;
            }
            if (zone[1] == id) {
                return k;
            }
        }

        return -1;
    }

    /**
     * Tests the screen point in order left (x below 11), right (x above 165), top (y below 59) and
     * bottom (y above 155), so a corner point reports left or right; -1 means none.
     */
    public static int getScreenRegion(int pos[]) {
        if (pos[0] < 11) {
            return 0;
        }
        if (pos[0] > 165) {
            return 1;
        }
        if (pos[1] - 49 < 10) {
            return 2;
        }
        if (pos[1] > 155) {
            return 3;
        } else {
            return -1;
        }
    }

    /**
     * A type's record starts with its animation count, then one byte per animation whose high
     * nibble is field 1 (spanY) and low nibble field 2 (spanX), then a byte returned as field 3
     * and bytes returned per animation as field 4. Field 0 returns the count and any other field
     * -1; anim is not checked against the count. A byte 0x23 gives spanY 2 and spanX 3.
     */
    public static int getSpriteDataValue(int type, int field, int anim) {
        int offset = Camera.tableOffsets[type];
        int count = Camera.packedData[offset++] & 0xff;
        if (field == 0) {
            return count;
        }
        if (field == 1) {
            return (Camera.packedData[offset + anim] & 0xff) >> 4;
        }
        if (field == 2) {
            return Camera.packedData[offset + anim] & 0xf;
        }
        offset += count;
        if (field == 3) {
            return Camera.packedData[offset] & 0xff;
        }
        if (field == 4) {
            return Camera.packedData[offset + 1 + anim] & 0xff;
        }
        return -1;
    }

    /**
     * Keeps the world cached in Camera.buffer as a wrapping image: world point (viewX, viewY) sits
     * at buffer point (bx, by), and the buffer is cut there into four pieces copied to the screen.
     * Small scrolls redraw only the 16-pixel strip coming into view; larger ones redraw the whole
     * buffer. Layers 0 to 2 go into the buffer, and layer 3 (animated items and characters)
     * straight onto g on every call.
     */
    public static void renderWorld(Graphics g) {
        int tileOff[] = {
            0, 0
        };
        // drawTileLayer draws through Camera.currentGraphics, and layer 3 of the previous call may
        // have left it pointing at the screen, so it is reset to the buffer first.
        Camera.currentGraphics = Camera.bufferGraphics;

        int w = Camera.buffer.getWidth();
        int h = Camera.buffer.getHeight();
        // Java's % keeps the dividend's sign, so negative views are wrapped: with a 208-wide
        // buffer, viewX 500 gives bx 84 and rx 124, and viewX -20 gives bx 188.
        int bx = Camera.viewX % w;
        if (bx < 0) {
            bx += w;
        }
        int by = Camera.viewY % h;
        if (by < 0) {
            by += h;
        }
        int rx = w - bx;
        int ry = h - by;

        // new strip after a scroll: along x stripA is the buffer column and stripB the world column,
        // along y stripA is the world row and stripB the buffer row
        int stripB = 0;
        int stripA = 0;

        // dx and dy are measured from the last view the buffer was drawn for.
        int dx = Camera.viewX - Camera.lastViewX;
        int dy = Camera.viewY - Camera.lastViewY;
        Camera.visibleCount = 0;
        // Positions each sprite part relative to the view and sets its palette; parts with
        // one-frame sequences are collected into visibleItems, which layer 2 draws into the buffer
        // and drawSpritesInRect redraws over characters.
        for (int k = Camera.spriteFirst; k <= Camera.spriteLast; k++) {
            AnimatedPart part = Camera.items[k];
            short item[] = null;
            // Hidden records (field 6 = -127) are skipped.
            if ((item = Camera.itemData[k])[6] == -127 || (Camera.itemSpanY[k] & 0xff) > 15) {
                continue;
            }
            part.x = ((item[2] - Camera.viewX) << 8);
            part.y = ((item[3] - Camera.viewY) << 8);
            int bounds[];

            // Parts whose cached world bounds lie wholly outside the buffer-sized window at the
            // view are skipped.
            if (((bounds = Camera.itemBounds[k])[0] - Camera.viewX >= w || bounds[1] - Camera.viewY >= h || bounds[2] - Camera.viewX < 0 || bounds[3] - Camera.viewY < 0)) {
                continue;
            }
            if ((part.sheet.sequenceLengths[part.animIndex] & 0xff) == 1) {
                Camera.visibleItems[Camera.visibleCount] = (byte) k;
                Camera.visibleCount++;
            }

            part.sheet.setPaletteIndex(item[5]);
        }

        // Scrolls of up to 16 pixels on both axes redraw strips; anything larger takes the full
        // redraw below.
        if (Math.abs(dx) <= 16 && Math.abs(dy) <= 16) {
            if (dx > 0 || dx < 0) {
                int passes = 1;
                // Scrolling right brings in world column viewX + w − 16, which lands in buffer
                // column bx − 16; scrolling left brings in viewX at bx.
                if (dx > 0) {
                    stripA = bx - 16;
                    stripB = (Camera.viewX + w) - 16;
                } else {
                    stripA = bx;
                    stripB = Camera.viewX;
                }
                // A strip crossing a buffer edge needs a second pass with its buffer column
                // wrapped by w, so the part hanging outside the buffer is drawn at the opposite
                // edge.
                if (stripA < 0 || stripA + 16 >= w) {
                    passes = 2;
                }
                for (int layer = 0; layer < 3; layer++) {
                    for (int pass = 0; pass < passes; pass++) {
                        if (pass == 1) {
                            if (stripA < 0) {
                                stripA = w + stripA;
                            } else if (stripA + 16 >= w) {
                                stripA = -(w - stripA);
                            }
                        }
                        // Each strip is drawn in two calls because the buffer also wraps
                        // vertically at by: world rows from viewY + ry go to buffer rows from 0,
                        // and rows from viewY to buffer row by.
                        drawTileLayer(null, layer, stripB, Camera.viewY + ry, 16, by, stripA, 0);
                        drawTileLayer(null, layer, stripB, Camera.viewY, 16, ry, stripA, by);
                    }
                }

                // lastViewX moves only after a strip was drawn, so an axis that did not scroll
                // keeps its reference.
                Camera.lastViewX = Camera.viewX;
            }
            // The vertical case mirrors the horizontal one; its two calls split the strip at the
            // horizontal wrap point rx.
            if (dy > 0 || dy < 0) {
                int passes = 1;
                if (dy > 0) {
                    stripA = Camera.viewY + h - 16;
                    stripB = by - 16;
                } else {
                    stripA = Camera.viewY;
                    stripB = by;
                }
                if (stripB < 0 || stripB + 16 >= h) {
                    passes = 2;
                }
                for (int layer = 0; layer < 3; layer++) {
                    for (int pass = 0; pass < passes; pass++) {
                        if (pass == 1) {
                            if (stripB < 0) {
                                stripB = h + stripB;
                            } else if (stripB + 16 >= h) {
                                stripB = -(h - stripB);
                            }
                        }
                        drawTileLayer(null, layer, Camera.viewX, stripA, rx, 16, bx, stripB);
                        drawTileLayer(null, layer, Camera.viewX + rx, stripA, bx, 16, 0, stripB);
                    }
                }

                Camera.lastViewY = Camera.viewY;
            }
        } else {
            // A full redraw fills the four buffer quadrants: the world at the view goes to (bx,
            // by), and the parts beyond rx or ry wrap to the left or top edge of the buffer.
            for (int layer = 0; layer < 3; layer++) {
                drawTileLayer(null, layer, Camera.viewX, Camera.viewY, rx, ry, bx, by);
                drawTileLayer(null, layer, Camera.viewX + rx, Camera.viewY + ry, bx, by, 0, 0);
                drawTileLayer(null, layer, Camera.viewX, Camera.viewY + ry, rx, by, bx, 0);
                drawTileLayer(null, layer, Camera.viewX + rx, Camera.viewY, bx, ry, 0, by);
            }

            Camera.lastViewX = Camera.viewX;
            Camera.lastViewY = Camera.viewY;
        }

        // The play area is 176 × 165 starting at screen row 25.
        g.setClip(0, 25, 176, 165);


        // Each buffer piece goes to the screen spot that undoes the wrap: buffer (0, 0) to (bx,
        // by) holds the world right of and below the wrap point, so it is shown at (rx, ry).
        drawBackgroundRegion(g, 0, 0, bx, by, rx, ry);
        drawBackgroundRegion(g, 0, by, bx, ry, rx, 0);
        drawBackgroundRegion(g, bx, 0, rx, by, 0, ry);
        drawBackgroundRegion(g, bx, by, rx, ry, 0, 0);
        // The wrap offsets are published in MainCanvas.bufferOffsetX and bufferOffsetY.
        MainCanvas.bufferOffsetX = bx;
        MainCanvas.bufferOffsetY = by;


        g.setClip(0, 25, 176, 165);
        // Layer 3 draws straight onto the screen over the copied buffer.
        drawTileLayer(g, 3, Camera.viewX, Camera.viewY, 176, 165, 0, 25);
        // The effect is moved onto the last type-19 part on each call before being advanced and
        // drawn.
        if (Camera.itemEffect != null) {

            for (int k = 0; k < Camera.items.length; k++) {
                if (Camera.items[k] == null || Camera.itemData[k][0] != 19) {
                    continue;
                }

                int bounds[] = Camera.items[k].getBounds();
                Camera.itemEffect.x = bounds[0] + bounds[2] >> 1;
                Camera.itemEffect.y = bounds[1];
            }


            Camera.itemEffect.advanceFrame();
            Camera.itemEffect.draw(g);
        }
        Camera.drawCameraOverlay(g);
    }

    // draw character
    public static void drawObjectsInFront(Graphics g, Character character) {
        // Redraws static items that should cover the character, using its bounds as the clip and
        // its cell (8.8 position >> 8) for the depth test.
        drawSpritesInRect(g, character.bounds, character.position[0] >> 8, character.position[1] >> 8);
    }

    // draw sprites in a specific area
    private static void drawSpritesInRect(Graphics gr, int[] bounds, int tileX, int tileY) {
        // Works in screen coordinates: world pixels minus the view, plus 25 for the play area's
        // top.
        int offX = -Camera.viewX;
        int offY = -Camera.viewY + 25;

        for (int j = 0; j < Camera.visibleCount; j++) {
            int idx = Camera.visibleItems[j] & 0xff;
            // Items with spanY 14 are not redrawn here.
            if ((Camera.itemSpanY[idx] & 0xff) != 14) {
                int bb[] = Camera.itemBounds[idx];

                short item[] = Camera.itemData[idx];
                int originX;
                int originY;
                int itemX = item[6] & 0xff;
                int itemY = item[7] & 0xff;
                int kind = Camera.itemSpanY[idx] & 0xff;
                // The origin is the footprint corner farthest from the anchor cell: unflipped
                // (field 9 = 0) it is spanY − 1 rows up, flipped spanY − 1 columns left. An
                // unflipped item anchored at (6, 9) with span 3 has origin (6, 7).
                if (item[9] == 0) {
                    originX = itemX;
                    originY = itemY - (kind - 1);
                } else {
                    originX = itemX - (kind - 1);
                    originY = itemY;
                }
                // An item is redrawn when its spanY is 15, or when it is below 13 and the given
                // cell is left of or above its origin; a character at cell (5, 8) is covered by
                // the item with origin (6, 7).
                if ((Camera.itemSpanY[idx] & 0xff) == 15 || (Camera.itemSpanY[idx] & 0xff) < 13 && (tileX < originX || tileY < originY)) {
                    // Only items whose bounds cross the given rectangle are drawn, clipped to that
                    // rectangle inside the play area.
                    if (bb[0] + offX < bounds[2] && bb[1] + offY < bounds[3] && bb[2] + offX >= bounds[0] && bb[3] + offY >= bounds[1]) {
                        gr.setClip(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
                        gr.clipRect(0, 25, 176, 165);
                        AnimatedPart part;
                        (part = Camera.items[idx]).x = offX + item[2] << 8;
                        part.y = offY + item[3] << 8;
                        part.sheet.setPaletteIndex(item[5]);
                        part.draw(gr);
                    }
                }
            }
        }

    }

    /**
     * Draws one layer of the world rectangle starting at (worldX, worldY) of size clipW × clipH
     * onto Camera.currentGraphics at (clipX, clipY). It projects the rectangle's corners into map
     * cells and walks the resulting quadrilateral row by row. Layers 0 and 1 paint tiles of layer
     * A and B, layer 2 the static items in visibleItems, and layer 3 animated items and
     * characters; only layer 3 draws on g.
     */
    private static void drawTileLayer(Graphics g, int layer, int worldX, int worldY, int clipW, int clipH, int clipX, int clipY) {
        int oldClipW = Camera.currentGraphics.getClipWidth();
        int oldClipH = Camera.currentGraphics.getClipHeight();
        // The clip is stored in Camera.clipX..clipH for layer 2's bounds test and item offsets.
        Camera.currentGraphics.setClip(clipX, clipY, clipW, clipH);
        Camera.clipX = clipX;
        Camera.clipY = clipY;
        Camera.clipW = clipW;
        Camera.clipH = clipH;
        // For buffer layers the cells visited extend 32 pixels wider and 65 lower than the clip;
        // tiles are painted upward from their base (sy minus frame height), so cells below the
        // clip can reach into it.
        if (layer < 3) {
            clipH += 65;
            clipW += 32;
        }
        int spanW = clipW;
        int spanH = clipH;
        if (spanW < 32) {
            spanW = 32;
        }
        if (spanH < 16) {
            spanH = 16;
        }
        // Layer 0 first fills the area with Camera.bgColor passed through Sprite.expandNibbles.
        if (layer == 0) {
            Camera.currentGraphics.setColor(Sprite.expandNibbles((short) Camera.bgColor));
            Camera.currentGraphics.fillRect(clipX, clipY, clipW, clipH);
        }

        // Corners become map cells after >> 8. Rows run from the top-right corner's row to the
        // bottom-left's, and edgeLeft and edgeRight hold per row the left and right cell columns
        // in 8.8 fixed point, switching slope at the rows of the top-left and bottom-right
        // corners.
        Camera.projectTile(worldX, worldY, Camera.cornerTL);
        Camera.projectTile(worldX + spanW, worldY, Camera.cornerTR);
        Camera.projectTile(worldX + spanW, worldY + spanH, Camera.cornerBR);
        Camera.projectTile(worldX, worldY + spanH, Camera.cornerBL);
        Camera.cornerTL[0] = Camera.cornerTL[0] >> 8;
        Camera.cornerTL[1] = Camera.cornerTL[1] >> 8;
        Camera.cornerTR[0] = Camera.cornerTR[0] >> 8;
        Camera.cornerTR[1] = Camera.cornerTR[1] >> 8;
        Camera.cornerBR[0] = Camera.cornerBR[0] >> 8;
        Camera.cornerBR[1] = Camera.cornerBR[1] >> 8;
        Camera.cornerBL[0] = Camera.cornerBL[0] >> 8;
        Camera.cornerBL[1] = Camera.cornerBL[1] >> 8;
        int rows = Camera.cornerBL[1] - Camera.cornerTR[1] + 1;
        int slope1 = ((Camera.cornerTL[0] - Camera.cornerTR[0]) << 8) / (Camera.cornerTL[1] - Camera.cornerTR[1]);
        int slope2 = ((Camera.cornerBR[0] - Camera.cornerTR[0]) << 8) / (Camera.cornerBR[1] - Camera.cornerTR[1]);
        int slope3 = ((Camera.cornerBL[0] - Camera.cornerTL[0]) << 8) / (Camera.cornerBL[1] - Camera.cornerTL[1]);
        int slope4 = ((Camera.cornerBL[0] - Camera.cornerBR[0]) << 8) / (Camera.cornerBL[1] - Camera.cornerBR[1]);
        for (int row = 0; row < rows; row++) {
            int py = row + Camera.cornerTR[1];
            if (py < Camera.cornerBR[1]) {
                Camera.edgeRight[row] = (Camera.cornerTR[0] << 8) + (py - Camera.cornerTR[1]) * slope2;
            } else {
                Camera.edgeRight[row] = (Camera.cornerBR[0] << 8) + (py - Camera.cornerBR[1]) * slope4;
            }
            if (py < Camera.cornerTL[1]) {
                Camera.edgeLeft[row] = (Camera.cornerTR[0] << 8) + (py - Camera.cornerTR[1]) * slope1;
            } else {
                Camera.edgeLeft[row] = (Camera.cornerTL[0] << 8) + (py - Camera.cornerTL[1]) * slope3;
            }
        }
        Character character = null;
        // Layer 2 draws static items whose world bounds meet the clip, shifted by (clip − world)
        // into buffer coordinates, and returns without visiting cells.
        if (layer == 2) {
            int offx = Camera.clipX - worldX;
            int offy = Camera.clipY - worldY;
            // draw objects
            for (int j = 0; j < Camera.visibleCount; j++) {
                int idx = Camera.visibleItems[j] & 0xff;
                int bb[] = Camera.itemBounds[idx];

                if (!(bb[0] + offx < Camera.clipX + Camera.clipW) || !(bb[1] + offy < Camera.clipY + Camera.clipH) || !(bb[2] + offx >= Camera.clipX) || !(bb[3] + offy >= Camera.clipY)) {
                    continue;
                }
                // draw object
                AnimatedPart part;
                short item[] = Camera.itemData[idx];
                (part = Camera.items[idx]).x = offx + item[2] << 8;
                part.y = offy + item[3] << 8;
                part.sheet.setPaletteIndex(item[5]);
                part.draw(Camera.currentGraphics);
            }

            return;
        }

        // Layer 0 reads layer A and layers 1 and 3 read layer B, though layer 3 draws from the
        // tile flags.
        byte map[] = layer != 0 ? Camera.layerB :  Camera.layerA;
        int half = (Camera.mapHeight << 5) / 2;
        spanH = 0;
        // Cell (px, py) is drawn at ox + (px − py) × 16, oy + (px + py) × 8, with the same
        // half-height and 57 offsets as projectIsometric; px 3, py 1 gives (ox + 32, oy + 32).
        int ox = (half + (Camera.clipX - worldX)) - 16;
        int oy = 57 + (Camera.clipY - worldY + 16);
        int playerX = -1;
        int playerY = -1;
        if (layer == 3) {
            character =  null;
            if (MainCanvas.characters != null) {
                character = MainCanvas.characters[0];
                playerX = character.position[0] >> 8;
                playerY = character.position[1] >> 8;
            }
        }
        // Layer 0 makes two passes so tile value 4 (index 3) is painted in pass 0 beneath
        // everything else, with decorations and all other tiles in pass 1.
        for (int pass = 0; pass < 2; pass++) {
            if (pass != 0 && layer != 0) {
                continue;
            }
            for (int row = 0; row < rows; row++) {
                int py = row + Camera.cornerTR[1];
                if (py < 0 || py >= Camera.mapHeight) {
                    continue;
                }
                // One cell of margin on each side catches cells lost when the edges are rounded
                // down.
                int edge1 = (Camera.edgeLeft[row] >> 8) - 1;
                int edge2 = (Camera.edgeRight[row] >> 8) + 1;
                int mapRow = 2 + py * Camera.mapWidth;
                int flagRow = py * Camera.tileCols;
                for (int px = edge1; px <= edge2; px++) {
                    if (px < 0 || px >= Camera.mapWidth) {
                        continue;
                    }
                    if (layer == 3) {
                        // draw items
                        short tileFlag = Camera.tileFlags[px + flagRow];
                        long occupants = Camera.tileBits[px + flagRow];
                        // For a group cell, each item of the group anchored at this cell (fields 6
                        // and 7) is handled; the loop stops at the first empty slot.
                        if ((tileFlag & 3) == 2) {
                            int group = (tileFlag & 0x7fc) >> 2;
                            int first = group << 2;
                            byte entry;
                            for (int j = 0; j < 4 && (entry = Camera.cellItems[first + j]) != -1; j++) {
                                int itemIdx = entry & 0xff;
                                AnimatedPart part;
                                if (Camera.itemData[itemIdx][0] < 42 && Camera.itemData[itemIdx][6] == px && Camera.itemData[itemIdx][7] == py) {
                                    // Animated items (more than one frame) are drawn straight to
                                    // the screen, static items that should cover them are redrawn
                                    // over their bounds, and the animation is advanced;
                                    // Camera.updateItemBounds runs for every sprite anchored here.
                                    if (((part = Camera.items[itemIdx]).sheet.sequenceLengths[part.animIndex] & 0xff) > 1) {
                                        g.setClip(0, 25, 176, 165);
                                        part.x = Camera.itemData[itemIdx][2] - Camera.viewX << 8;
                                        part.y = Camera.itemData[itemIdx][3] - Camera.viewY + 25 << 8;
                                        part.sheet.setPaletteIndex(Camera.itemData[itemIdx][5]);
                                        part.draw(g);
                                        int bounds[] = part.getBounds();
                                        bounds[0] = bounds[0] >> 8;
                                        bounds[1] = bounds[1] >> 8;
                                        bounds[2] = bounds[2] >> 8;
                                        bounds[3] = bounds[3] >> 8;
                                        drawSpritesInRect(g, bounds, px, py);
                                        part.advanceFrame();
                                    }
                                    Camera.updateItemBounds(g, itemIdx);
                                }
                            }

                        }
                        // Characters in this cell (bits of tileBits) are ordered by depth, the sum
                        // of their x and y positions: one deeper than characters[0] is painted
                        // after it. In this layer characters[0] is drawn only in its own cell, in
                        // the id-0 pass when it is alone there, otherwise alongside each other
                        // character.
                        if ((tileFlag & 0x800) != 0) {
                            boolean playerHere = false;
                            if (px == playerX && py == playerY) {
                                playerHere = true;
                            }
                            int playerDepth = (character = MainCanvas.characters[0]).position[0] + character.position[1];
                            for (int id = 0; id < 64; id++) {
                                if ((occupants & (1L << id)) == 0) {
                                    continue;
                                }
                                // pass in which the player is drawn relative to this character
                                int playerPass = 1;
                                int depth = 0;
                                if (id > 0) {
                                    depth = (character = MainCanvas.characters[id]).position[0] + character.position[1];
                                }
                                if (depth > playerDepth) {
                                    playerPass = 0;
                                }
                                g.setClip(0, 25, 176, 165);
                                for (int turn = 0; turn < 2; turn++) {
                                    if (turn != playerPass && id > 0) {
                                        g.setClip(0, 25, 176, 165);
                                        character.paint(g, false);
                                    }
                                    if (turn == playerPass && (occupants == 1L || id > 0) && playerHere) {
                                        g.setClip(0, 25, 176, 165);
                                        // drawPlayer draws through Camera.currentGraphics, so it
                                        // is pointed at the screen here; renderWorld resets it on
                                        // its next call.
                                        Camera.currentGraphics = g;
                                        Camera.drawPlayer(false);
                                    }
                                }

                                if (id > 0) {
                                    character.paint(g, true);
                                }
                            }

                            // drawPlayer(true) follows once all occupants of the player's cell are
                            // done.
                            if (playerHere) {
                                Camera.drawPlayer(true);
                            }
                        }
                        continue;
                    }
                    if (layer > 2) {
                        continue;
                    }
                    // draw back or mid layers
                    int tile;
                    // Empty cells (value 0) draw nothing.
                    if ((tile = map[mapRow + px] & 0xf) <= 0) {
                        continue;
                    }
                    int sx = ox + (px - py << 5 >> 1);
                    int sy = oy + (px + py << 4 >> 1);
                    int baseTile;
                    if (layer == 0) {
                        baseTile = tile;
                    } else {
                        baseTile = Camera.layerA[mapRow + px] & 0xf;
                    }
                    // A cell whose layer-A tile is of kind 1 is drawn 16 pixels to the right, in
                    // both tile layers.
                    if (baseTile > 0) {
                        if (Camera.tileKindsA[baseTile - 1] == 1) {
                            sx += 16;
                        }
                    }
                    tile--;
                    if (layer == 0) {
                        int deco;
                        // In pass 1 a stored decoration d + 1 is painted as module d of
                        // Camera.sprites[2] before the tile itself.
                        if (pass > 0 && (deco = (map[mapRow + px] & 0xf0) >> 4) >= 1) {
                            deco--;

                            Camera.sprites[2].paintModules(Camera.currentGraphics, deco, sx, sy, 0, 0, 0);
                        }
                        int frame;
                        // paletteIndex is saved and restored around the painting, so this call
                        // leaves the sheet's palette selection unchanged.
                        if ((tile == 3 && pass == 0 || tile != 3 && pass > 0) && (frame = Camera.tileFramesA[tile] & 0xff) != 255) {
                            int frameH = Camera.sprites[0].getFrameHeight(frame);
                            int oldPalette = Camera.sprites[0].paletteIndex;
                            Camera.sprites[0].setPaletteIndex(Camera.tilePalettesA[tile] & 0xff);

                            Camera.sprites[0].paintFrame(Camera.currentGraphics, frame, sx, (sy - frameH) - 0, 0);
                            // Tile index 3 gets a second copy 16 pixels right when it lies on row
                            // 0 or when the cell to the right or above holds a different tile
                            // value; py < 1 is tested first so the row above is read only when it
                            // exists.
                            if (tile == 3 && (py < 1 || tile + 1 != (map[mapRow + px + 1] & 0xf) || tile + 1 != (map[mapRow + px - Camera.mapWidth] & 0xf))) {
                                Camera.sprites[0].paintFrame(Camera.currentGraphics, frame, sx + 16, (sy - frameH) - 0, 0);
                            }
                            int kind;
                            int rightTile;
                            int rightKind;
                            // A kind-2 tile followed on the right by a kind-1 tile gets another
                            // copy at (+16, +8).
                            if (pass > 0 && (kind = Camera.tileSetData[Camera.tileSetOffset + tile * 3 + 2] & 0xff) == 2 && px < Camera.mapWidth - 1 && (rightTile = map[mapRow + px + 1] & 0xf) > 0 && (rightKind = Camera.tileSetData[Camera.tileSetOffset + (rightTile - 1) * 3 + 2] & 0xff) == 1) {
                                Camera.sprites[0].paintFrame(Camera.currentGraphics, frame, sx + 16, (sy - frameH) + 8, 0);
                            }
                            Camera.sprites[0].paletteIndex = oldPalette;
                        }
                    } else {
                        int frame;
                        // Layer 1 tiles are raised by their lift from step 22.
                        if (layer == 1 && (frame = Camera.tileFramesB[tile] & 0xff) != 255) {
                            int frameH = Camera.sprites[1].getFrameHeight(frame);
                            int oldPalette = Camera.sprites[1].paletteIndex;
                            Camera.sprites[1].setPaletteIndex(Camera.tilePalettesB[tile] & 0xff);
                            Camera.sprites[1].paintFrame(Camera.currentGraphics, frame, sx, (sy - frameH) - Camera.tileLiftB[tile], 0);
                            Camera.sprites[1].paletteIndex = oldPalette;
                        }
                    }
                }

            }

        }

    }

    /**
     * Copies a piece of the back buffer at (sx, sy) to the play area at (dx, dy + 25), cutting
     * width and height so it ends at the 176 × 165 edge; anchor 20 is Graphics.TOP |
     * Graphics.LEFT. Empty pieces and negative sources are skipped.
     */
    private static void drawBackgroundRegion(Graphics g, int sx, int sy, int w, int h, int dx, int dy) {
        // dx 150 with w 40 is cut to w 26.
        if (dx + w >= 176) {
            w -= dx + w - 176;
        }
        if (dy + h >= 165) {
            h -= dy + h - 165;
        }
        if (w <= 0 || h <= 0 || sx < 0 || sy < 0) {
            return;
        }
        g.drawRegion(Camera.buffer, sx, sy, w, h, 0, dx, dy + 25, 20);
    }

}
