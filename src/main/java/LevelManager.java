import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelManager {

    public static void loadStaticData(boolean flag) {
        int i, k, len;
        int r, g, b;

        Camera.sprites = new Sprite[53];
        try {
            GloftLVNI.openResource("/15");
            MainCanvas.loadSpriteSet(0, Camera.sprites, 2, false, false, -1, false);
            GloftLVNI.seekEntry(1);
            Camera.objectData = new byte[(k = GloftLVNI.readUnsignedByte()) * 90];
            GloftLVNI.readBytesRange(Camera.objectData, 0, k * 90);
            GloftLVNI.seekEntry(3);
            Camera.levelTable = new byte[(k = GloftLVNI.readUnsignedByte()) * 3];
            GloftLVNI.readBytesRange(Camera.levelTable, 0, Camera.levelTable.length);
            GloftLVNI.seekEntry(4);
            Camera.colorTable = new int[18];
            for (i = 2; i < 18; i++) {
                Camera.colorTable[i] = (r = GloftLVNI.readUnsignedByte()) << 16 | (g = GloftLVNI.readUnsignedByte()) << 8 | (b = GloftLVNI.readUnsignedByte());
                Camera.colorTable[i] |= 0xff000000;
            }
            Camera.colorTable[0] = 0xffffffff;
            Camera.colorTable[1] = 0xffffffff;
            Camera.packedData = GloftLVNI.readEntry(5);
            Camera.tableOffsets = new short[42];
            for (k = i = 0; i < 42; i++) {
                Camera.tableOffsets[i] = (short) k;
                len = Camera.packedData[k++] & 0xff;
                k += len;
                len = Camera.packedData[k++] & 0xff;
                k += len;
            }
            return;

        } catch (Exception exception) {
            return;
        }
    }

    public static void enterOrLeaveScene(boolean flag) {
        int i;
        int j;
        int k;

        if (flag) {
            // enter level
            MainCanvas.spriteSet = new Sprite[10];
            MainCanvas.partSet = new AnimatedPart[28];

            GloftLVNI.openResource("/18");
            for (j = 0; j <= 4; j++) {
                MainCanvas.loadSpriteSet(j, MainCanvas.spriteSet, j, true, true, 1, true);
            }
            GloftLVNI.closeResource();
            MainCanvas.partSet[8] = new AnimatedPart(MainCanvas.spriteSet[4], 0, 0, null);
            MainCanvas.partSet[0] = new AnimatedPart(MainCanvas.spriteSet[0], 0, 0, null);
            MainCanvas.partSet[3] = new AnimatedPart(MainCanvas.spriteSet[0], 0, 0, null);
            MainCanvas.partSet[4] = new AnimatedPart(MainCanvas.spriteSet[0], 0, 0, null);
            MainCanvas.partSet[1] = new AnimatedPart(MainCanvas.spriteSet[0], 0, 0, null);
            MainCanvas.partSet[2] = new AnimatedPart(MainCanvas.spriteSet[0], 0, 0, null);
            MainCanvas.partSet[18] = new AnimatedPart(MainCanvas.spriteSet[1], 0, 0, null);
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
            MainCanvas.partSet[6] = new AnimatedPart(MainCanvas.spriteSet[4], 0, 0, MainCanvas.partSet[5]);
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

    public static void loadSpriteFrames(int i, Sprite sprite, boolean flag) {
        int idx;
        int k;
        int count;
        byte[] data;
        short entry;

        try {
            GloftLVNI.seekEntry(i);
            count = GloftLVNI.readUnsignedByte();
            k = GloftLVNI.readUnsignedByte();
            if (flag) {
                k = sprite.paletteCount;
            } else {
                sprite.paletteCount = k;
                if (sprite.palettes == null || sprite.palettes.length < k) {
                    sprite.palettes = new short[k][];
                }
            }
            data = new byte[count << 1];
            for (idx = 0; idx < k; idx++) {
                GloftLVNI.readBytesRange(data, 0, count << 1);
                sprite.palettes[idx] = new short[count];
                for (i = 0; i < count; i++) {
                    entry = (short) ((data[i << 1] & 0xff) | ((data[(i << 1) + 1] & 0xff) << 8));
                    sprite.palettes[idx][i] = (short) (((entry >> 3) & 0xf000) | ((entry & 0x7800) >> 3) | ((entry & 0x3c0) >> 2) | ((entry & 0x1e) >> 1));
                }

            }
        } catch (Exception exception) {
        }
    }

    public static void releaseAll() {
        Camera.tileFlags = null;
        Camera.tileBits = null;
        Camera.cellSprites = null;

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
        Camera.slotSprite = null;
        Camera.slotAnim = null;
        Camera.slotSpriteB = null;
        Camera.slotAnimB = null;
        Camera.slotOffsetB = null;
        Camera.slotFlag = null;
        Camera.itemKind = null;
        Camera.itemKindB = null;
        Camera.itemBounds = null;
        Camera.cachedImage = null;
        Camera.itemData = null;
        Camera.tileFlags = null;
        Camera.tileBits = null;
        Camera.cellSprites = null;
        Camera.layerA = null;
        Camera.layerB = null;
    }

    // Runs one step of level loading; returns true once loading has finished.
    public static boolean runLoadingStep(Graphics g, int i) {
        boolean flag = false;
        Character character = null;

        new StringBuffer().append("LLOAD STEP ").append(Camera.loadStep).toString();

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
        if (Camera.resetLoad) {
            Camera.loadStep = 0;
            Camera.resetLoad = false;
            MainCanvas.cachedBg = null;
        }
        character = MainCanvas.characters[0];

        switch (Camera.loadStep) {
            case 0:
                Camera.resetScene();
                GloftLVNI.resetPlayback();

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

                if (MainCanvas.reloadAll) {
                    Camera.buffer = null;
                    Camera.bufferGraphics = null;
                    System.gc();
                }
                g.setColor(0);
                g.fillRect(0, 0, 176, 220);
                MainCanvas.titleText = Character.wrapText(GloftLVNI.getString(GloftLVNI.random(852, 872)), 120);
                MainCanvas.font.drawString(g, MainCanvas.titleText, 88, 98, 3, 0);
                if (MainCanvas.loadingBar == null) {
                    MainCanvas.loadingBar = GloftLVNI.getString(706);
                }
                MainCanvas.font.drawString(g, MainCanvas.loadingBar, 88, 211, 17, 3);
                MainCanvas.cachedBg = null;
                Sprite.initCache();
                Sprite.resetPalettes();
                break;
            case 1:
                Camera.flags[7] = (byte) i;
                Camera.selectedLevel = i;
                // release text data
                if (MainCanvas.reloadAll) {
                    GloftLVNI.textBytes = null;
                    GloftLVNI.stringOffsets = null;
                }
                break;
            case 2:
                // clear stage load
                if (MainCanvas.gameState != 20) {
                    enterOrLeaveScene(false);
                }
                Camera.queuedChar = -1;
                break;
            case 3:
                Camera.reloadCamera();
                break;
            case 4:
                // clear level data
                releaseAll();
                Camera.layerA = null;
                Camera.layerB = null;
                Camera.levelMaps = null;
                break;
            case 5:
                // force gc
                for (int k = 0; k < 5; k++) {
                    System.gc();
                }
                break;
            case 6: {
                // load level maps
                Camera.timeScale = 100L;
                int level = i;
                int tableIdx = level * 3;
                Camera.mapIndexA = Camera.levelTable[tableIdx];
                Camera.mapIndexB = Camera.levelTable[tableIdx + 1];
                Camera.levelIndex = Camera.levelTable[tableIdx + 2];
                GloftLVNI.openResource("/15");
                GloftLVNI.seekEntry(2);
                int k4 = GloftLVNI.readUnsignedByte();
                Camera.levelMaps = new byte[k4][];

                for (int l4 = 0; l4 <= Camera.mapIndexB; l4++) {
                    int l3 = GloftLVNI.readUnsignedByte();
                    int k2 = GloftLVNI.readUnsignedByte();
                    int j3 = (l3 * k2) / 2;
                    if (l4 == Camera.mapIndexA || l4 == Camera.mapIndexB) {
                        int i3 = 0;
                        Camera.levelMaps[l4] = new byte[l3 * k2 + 2];
                        Camera.levelMaps[l4][i3++] = (byte) l3;
                        Camera.levelMaps[l4][i3++] = (byte) k2;
                        for (int l2 = 0; l2 < j3; l2++) {
                            int i5 = GloftLVNI.readUnsignedByte();
                            Camera.levelMaps[l4][i3++] = (byte) (i5 >> 4 & 0xf);
                            Camera.levelMaps[l4][i3++] = (byte) (i5 & 0xf);
                        }

                    } else {
                        GloftLVNI.skipBytes(j3);
                    }
                }
                GloftLVNI.closeResource();
                Camera.layerA = Camera.levelMaps[Camera.mapIndexA];
                Camera.layerB = Camera.levelMaps[Camera.mapIndexB];
                Camera.mapWidth = Camera.layerA[0];
                Camera.mapHeight = Camera.layerA[1];
                Camera.levelOffset = Camera.levelIndex * 90;
                int k5 = Camera.levelMaps[Camera.mapIndexA][0] & 0xff;
                int i6 = Camera.levelMaps[Camera.mapIndexA][1] & 0xff;
                Camera.tileCols = k5;
                Camera.tileRows = i6;
                Camera.originY = i6 * Camera.isoX[1] + k5 * Camera.isoY[1] << 4 >> 8;
                Camera.originY += 65;
                break;
            }
            case 7: {
                int l5;
                int k9_3;
                int i2;
                GloftLVNI.openResource("/21");
                l5 = GloftLVNI.seekEntry(0 + i);
                Camera.itemData = new short[225][];
                Camera.itemCount = 0;
                Camera.groupBFirst = 0;
                Camera.groupBLast = -1;
                Camera.groupAFirst = 0;
                Camera.groupALast = -1;
                Camera.groupCFirst = 0;
                Camera.groupCLast = -1;
                Camera.itemListCount = 0;
                short aword4[] = new short[4];
                for (; l5 > 0; l5 -= (k9_3 + 1) << 1) {
                    for (i2 = 0; i2 < 4; i2++) {
                        aword4[i2] = (short) GloftLVNI.readUnsignedShort();
                    }
                    k9_3 = GloftLVNI.readUnsignedShort() + 4;
                    Camera.itemData[Camera.itemCount] = new short[k9_3];
                    short tmp_item[] = Camera.itemData[Camera.itemCount];

                    for (i2 = 0; i2 < 4; i2++) {
                        tmp_item[i2] = aword4[i2];
                    }
                    for (int j6 = 4; j6 < k9_3; j6++) {
                        tmp_item[j6] = (short) GloftLVNI.readUnsignedShort();
                    }
                    short type = tmp_item[0];
                    if (Camera.isTypeA(type)) {
                        if (Camera.groupALast < 0) {
                            Camera.groupAFirst = Camera.itemCount;
                            Camera.groupALast = Camera.itemCount;
                        } else if (Camera.itemCount > Camera.groupALast) {
                            Camera.groupALast = Camera.itemCount;
                        }
                        if (type != 45) {
                            tmp_item[5] = (short) Character.adjustValue(tmp_item[5]);
                        }
                    } else if (Camera.isTypeB(type)) {
                        if (Camera.groupBLast < 0) {
                            Camera.groupBFirst = Camera.itemCount;
                            Camera.groupBLast = Camera.itemCount;
                        } else if (Camera.itemCount > Camera.groupBLast) {
                            Camera.groupBLast = Camera.itemCount;
                        }
                    } else if (Camera.isTypeC(type)) {
                        if (Camera.groupCLast < 0) {
                            Camera.groupCFirst = Camera.itemCount;
                            Camera.groupCLast = Camera.itemCount;
                        } else if (Camera.itemCount > Camera.groupCLast) {
                            Camera.groupCLast = Camera.itemCount;
                        }
                    } else if (type == 51 && (Camera.itemData[Camera.itemCount][5] == -1 || Character.checkItem(Camera.itemData[Camera.itemCount][5], null, false))) {
                        Camera.itemList[Camera.itemListCount] = (short) Camera.itemCount;
                        Camera.itemListCount++;
                    }
                    Camera.itemCount++;
                }

                GloftLVNI.closeResource();
                i2 = findObjectIndex(49, -1);
                short tmp_item_1[] = Camera.itemData[i2];
                for (int k6 = 0; k6 < 8; k6++) {
                    Camera.playerState[k6] = (byte) tmp_item_1[k6 + 5];
                }

                i2 = findObjectIndex(50, -1);
                short tmp_item_2[] = Camera.itemData[i2];
                for (int l6 = 8; l6 < 16; l6++) {
                    Camera.playerState[l6] = (byte) tmp_item_2[l6 - 8 + 4];
                }

                i2 = findObjectIndex(44, -1);
                Camera.projectTile(Camera.itemData[i2][2], Camera.itemData[i2][3], MainCanvas.characters[0].position);
                MainCanvas.characters[0].facing = Camera.itemData[i2][1];
                MainCanvas.characters[0].moving = false;
                if (Camera.lastLevel >= 0) {
                    for (int j11 = Camera.groupBLast + 1; j11 < Camera.itemCount; j11++) {
                        if (Camera.itemData[j11][0] == 48 && Camera.itemData[j11][4] != 0 && Camera.itemData[j11][5] == Camera.lastLevel) {
                            Camera.snapCameraToItem(j11, MainCanvas.characters[0].position);
                            break;
                        }
                    }

                }

                GloftLVNI.openResource("/16");
                byte encodedLevel[] = GloftLVNI.readEntry(i + 0);
                GloftLVNI.closeResource();
                MainCanvas.loadScripts(encodedLevel);
                break;
            }

            case 8: {
                if (Camera.newGame) {
                    System.arraycopy(MainCanvas.saveBuffer, 80, Camera.flags, 0, 32);
                    System.arraycopy(MainCanvas.saveBuffer, 112, Camera.playerState, 0, 16);

                    for (int stat = 0; stat < Character.STAT_COUNT; stat++) {
                        if (stat >= 4 && stat <= 11 && (stat == 5 || stat == 8 || stat == 9 || stat == 11)) {
                            character.stats[stat] = MainCanvas.saveBuffer[stat + 2] & 0xff;
                            continue;
                        }
                        character.stats[stat] = MainCanvas.saveBuffer[stat + 2];
                    }

                    Character.reloadData();
                    MainCanvas.parts[0].sheet = MainCanvas.sprites[character.stats[0]];
                    character.position[0] = MainCanvas.readInt(MainCanvas.saveBuffer, 59);
                    character.position[1] = MainCanvas.readInt(MainCanvas.saveBuffer, 63);
                    character.stats[42] = MainCanvas.readInt(MainCanvas.saveBuffer, 67);
                    Camera.elapsedTime = MainCanvas.readLong(MainCanvas.saveBuffer, 72);
                    Character.unlockedMask = MainCanvas.readLong(MainCanvas.saveBuffer, 128);
                    Character.activeMask = MainCanvas.readLong(MainCanvas.saveBuffer, 1421);

                    for (int j8 = 0; j8 < Character.unlocked.length; j8++) {
                        Character.unlocked[j8] = MainCanvas.saveBuffer[j8 + 136] == 1;
                    }

                    for (int k8 = 0; k8 < 16; k8++) {
                        Character.valueArray[k8] = MainCanvas.readLong(MainCanvas.saveBuffer, 204 + (k8 << 3));
                    }
                    Camera.setCameraState(MainCanvas.readLong(MainCanvas.saveBuffer, 167));
                    System.arraycopy(MainCanvas.saveBuffer, 444, character.extra, 0, character.extra.length);

                    for (int l8 = 0; l8 < Camera.itemIds.length; l8++) {
                        Camera.itemIds[l8] = MainCanvas.readLong(MainCanvas.saveBuffer, 484 + (l8 << 3));
                    }

                    for (int i9 = 0; i9 < 25; i9++) {
                        Character.flagBytes[i9] = MainCanvas.saveBuffer[i9 + 996] & 0xff;
                    }

                    for (int j9 = 0; j9 < 168; j9++) {
                        Character.tileMap[j9] = MainCanvas.saveBuffer[j9 + 1021] & 0xff;
                    }

                    Character.labelBytes = MainCanvas.readInt(MainCanvas.saveBuffer, 1189);
                    Character.textData = "";

                    for (int k9 = 0; k9 < 200 && MainCanvas.saveBuffer[k9 + 1193] != 0; k9++) {
                        Character.textData = new StringBuffer().append(Character.textData).append((char) (MainCanvas.saveBuffer[k9 + 1193] & 0xff)).toString();
                    }

                    Character.selected = MainCanvas.saveBuffer[1393];
                    MainCanvas.nameText = "";

                    for (int l9 = 0; l9 < 10 && MainCanvas.saveBuffer[l9 + 1411] != -127; l9++) {
                        MainCanvas.nameText = new StringBuffer().append(MainCanvas.nameText).append((char) (MainCanvas.saveBuffer[l9 + 1411] & 0xff)).toString();
                    }

                    MainCanvas.insertedText = MainCanvas.nameText;

                    for (int j12 = 1; j12 < MainCanvas.characters.length; j12++) {
                        MainCanvas.characters[j12] = null;
                    }

                    for (int j13 = 1; j13 < MainCanvas.parts.length; j13++) {
                        MainCanvas.parts[j13] = null;
                    }

                    byte slot = 0;
                    int offs = 0;
                    Character character1 = null;
                    for (int k13 = 0; k13 < 25; k13++) {
                        offs = 1429 + k13 * 89;
                        if ((slot = MainCanvas.saveBuffer[offs]) > 0) {
                            MainCanvas.characters[slot] = null;
                            System.gc();
                            MainCanvas.characters[slot] = new Character(-1, -1, -1, true, true);
                            character1 = MainCanvas.characters[slot];
                            character1.slot = MainCanvas.saveBuffer[offs + 1];

                            for (int l17 = 0; l17 < 56; l17++) {
                                character1.stats[l17] = MainCanvas.saveBuffer[offs + 2 + l17];
                            }

                            character1.stats[1] += 477;
                            System.arraycopy(MainCanvas.saveBuffer, offs + 58, character1.props, 0, 21);
                            character1.props[0x12] = -1;
                            character1.props[3] = 0;
                            character1.saved = new byte[10];

                            for (int j18 = 0; j18 < 10; j18++) {
                                character1.saved[j18] = MainCanvas.saveBuffer[offs + 79 + j18];
                            }

                            character1.recalcStats();

                            for (int k18 = 0; k18 < MainCanvas.parts.length; k18++) {
                                if (MainCanvas.parts[k18] != null) {
                                    continue;
                                }

                                int i21 = 8 + (character1.stats[0] << 1);
                                int l22 = (i21 - 8) / 2;
                                character1.props[5] = (byte) k18;
                                MainCanvas.parts[k18] = new AnimatedPart(MainCanvas.sprites[l22], 0, 0, null);
                                if (k18 == 0) {
                                    MainCanvas.extraParts[0] = new AnimatedPart(MainCanvas.sprites[l22], 0, 0, null);
                                }
                                break;
                            }

                        }
                    }

                    MainCanvas.slots[2] = 1;
                    MainCanvas.slots[3] = 0;
                }
                int l1 = (Camera.highlight = Camera.playerState[13] == 1) ? 1 : 0;
                int k1;
                if (Camera.isNightMode()) {
                    k1 = 3;
                } else if (Camera.playerState[15] == 1) {
                    k1 = 3;
                } else {
                    k1 = 1;
                }

                updateHudColors(l1, k1);
                if (isNotInList()) {
                    for (int l12 = 0; l12 < Camera.mapHeight; l12++) {
                        for (int l19 = 0; l19 < Camera.mapWidth; l19++) {
                            int i15 = l19 + 2 + l12 * Camera.mapWidth;
                            int k22 = 0;
                            int k23 = 0;
                            int l23 = 0;
                            if (l19 < Camera.mapWidth - 1) {
                                k22 = Camera.layerA[i15 + 1] & 0xf;
                            }
                            if (l19 > 0) {
                                k23 = Camera.layerA[i15 - 1] & 0xf;
                            }
                            if (l12 < Camera.mapHeight - 1) {
                                l23 = Camera.layerA[i15 + Camera.mapWidth] & 0xf;
                            }
                            int i24 = Camera.layerA[i15] & 0xf;
                            int j24 = -1;
                            if (i24 != 0) {
                                int k24 = 0;
                                if ((k24 = Camera.objectData[Camera.levelOffset + (i24 - 1) * 3 + 2] & 0xff) == 1) {
                                    if (l23 == 0) {
                                        j24 = 5;
                                    } else {
                                        j24 = 6;
                                    }
                                    if (l19 > 0) {
                                        int l24;
                                        if ((l24 = Camera.layerA[i15 - 1] & 0xf) > 0 && (k24 = Camera.objectData[Camera.levelOffset + (l24 - 1) * 3 + 2] & 0xff) == 2) {
                                            j24 = 9;
                                        }
                                    }
                                } else if (k24 == 2) {
                                    if (k22 == 0) {
                                        j24 = 7;
                                    } else {
                                        j24 = 8;
                                    }
                                } else if (i24 < 14) {
                                    int j25;
                                    if ((j25 = countNeighbors(l19, l12)) == 2) {
                                        j24 = 0;
                                    } else if (j25 == 3) {
                                        if (k22 == 0 && k23 != 0) {
                                            j24 = 2;
                                        } else {
                                            j24 = 1;
                                        }
                                    }
                                } else if (i24 == 14) {
                                    j24 = 4;
                                } else if (i24 == 15) {
                                    j24 = 3;
                                }
                            }
                            j24++;
                            Camera.layerA[i15] = (byte) (i24 | j24 << 4);
                        }

                    }
                }
                break;
            }

            case 9: {
                if (Camera.newGame) {
                    Camera.flags[2] = MainCanvas.saveBuffer[82];
                }
                Camera.items = new AnimatedPart[Camera.itemCount];
                byte abyte3[] = new byte[42];
                for (int k11 = Camera.groupBFirst; k11 <= Camera.groupBLast; k11++) {
                    short word3 = Camera.itemData[k11][0];
                    short i13;
                    if ((i13 = Camera.itemData[k11][10]) >= 0 && !Character.checkItem(i13, null, false)) {
                        Camera.itemData[k11][6] = -127;
                        continue;
                    }
                    abyte3[word3] = 1;
                }

                int k3 = -1;
                for (int k12 = 0; k12 < 4; k12++) {
                    switch (k12) {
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
                    if (k12 == 0) {
                        k3 = GloftLVNI.resEntryCount;
                    }
                    for (int k17 = 0; k17 < GloftLVNI.resEntryCount; k17++) {
                        int j18;
                        if ((j18 = k17 + k12 * k3) < 42 && abyte3[j18] == 1) {
                            MainCanvas.loadSpriteSet(k17, Camera.sprites, j18 + 3, false, false, -1, false);
                            Sprite sprite = Camera.sprites[j18 + 3];
                            for (int l17 = 0; l17 < sprite.palettes.length; l17++) {
                                if (sprite.palettes[l17] != null) {
                                    sprite.palettes[l17][0] = 0;
                                }
                            }
                        }
                    }
                    GloftLVNI.closeResource();
                }
                break;
            }

            case 10:
                for (int i12 = Camera.groupBFirst; i12 <= Camera.groupBLast; i12++) {
                    short word1 = Camera.itemData[i12][0];
                    short word5;
                    if ((word5 = Camera.itemData[i12][6]) != -127) {
                        short word9 = Camera.itemData[i12][2];
                        short word11 = Camera.itemData[i12][3];
                        Sprite sprite = Camera.sprites[word1 + 3];
                        Camera.items[i12] = new AnimatedPart(sprite, word9, word11, null);
                        AnimatedPart animatedpart = Camera.items[i12];
                        short word13_1 = Camera.itemData[i12][4];
                        short word15_1 = Camera.itemData[i12][5];
                        Camera.itemData[i12][4] = word13_1;
                        animatedpart.setAnimation(word13_1, false);
                        if (Camera.itemData[i12][9] == 1) {
                            animatedpart.transform = 1;
                        }
                        int byte0 = animatedpart.sheet.sequence[animatedpart.animIndex] & 0xff;
                        animatedpart.frameTick = 0;
                        animatedpart.frameIndex = word9 % byte0;
                        int palette = word15_1;
                        if (Camera.playerState[15] == 0 && Camera.isNightMode()) {
                            palette += sprite.paletteCount / 3;
                        } else if (Camera.playerState[15] == 0 && Camera.isDayMode()) {
                            palette += sprite.paletteCount / 3 << 1;
                        }
                        if (palette < 0) {
                            Camera.itemData[i12][5] = 0;
                            int anim = GloftLVNI.random(0, animatedpart.sheet.sequence.length);
                            Camera.itemData[i12][4] = (short) anim;
                            animatedpart.setAnimation(anim, false);
                        } else {
                            Camera.itemData[i12][5] = (short) palette;
                        }
                    }
                }

                updateItemStates();
                break;

            case 11: {
                byte abyte2[] = Camera.levelMaps[Camera.mapIndexA];
                Camera.tileFlags = new short[Camera.tileCols * Camera.tileRows];
                Camera.tileBits = new long[Camera.tileCols * Camera.tileRows];
                Camera.cellSprites = new byte[2048];
                for (int l6 = 0; l6 < Camera.tileRows; l6++) {
                    for (int l18 = 0; l18 < Camera.tileCols; l18++) {
                        int k16 = 0;
                        int j20 = abyte2[l18 + 2 + l6 * Camera.tileCols] & 0xf;
                        byte byte1 = 0;
                        int j22;
                        for (j22 = 0; j22 < MainCanvas.tileLookup.length / 3; j22++) {
                            if (MainCanvas.tileLookup[j22 * 3] == i && MainCanvas.tileLookup[j22 * 3 + 1] + 1 == j20 && ((byte1 = MainCanvas.tileLookup[j22 * 3 + 2]) == 1 || byte1 == 4)) {
                                break;
                            }
                        }

                        if (j22 != MainCanvas.tileLookup.length / 3) {
                            if (byte1 == 1) {
                                k16 = 3;
                            } else {
                                k16 = 4096;
                            }
                        } else if (j20 != 0 && (Camera.objectData[Camera.levelOffset + (j20 - 1) * 3 + 2] & 0xff) == 0) {
                            k16 = 0;
                        } else {
                            k16 = 1;
                        }
                        Camera.tileFlags[l18 + l6 * Camera.tileCols] = (short) k16;
                    }
                }

                int j16 = 0;
                for (int i19 = 0; i19 < Camera.cellSprites.length; i19++) {
                    Camera.cellSprites[i19] = -1;
                }

                for (int k20 = 0; k20 < Camera.itemCount; k20++) {
                    short word6;
                    boolean flag3;
                    if ((flag3 = (word6 = Camera.itemData[k20][0]) >= 42) || Camera.itemData[k20][6] != -127) {
                        int l20 = -1;
                        int i23 = -1;
                        if (!flag3) {
                            short word12 = Camera.itemData[k20][4];
                            l20 = getSpriteDataValue(word6, 1, word12);
                            i23 = getSpriteDataValue(word6, 2, word12);
                        }

                        if (l20 > 12 || flag3) {
                            l20 = 1;
                            i23 = 1;
                        }
                        boolean flag4 = false;
                        if (!flag3 && Camera.itemData[k20][9] == 1) {
                            flag4 = true;
                        }
                        int ai[] = {
                            0, 0
                        };
                        short word8;
                        short word10;
                        if (!flag3) {
                            word8 = Camera.itemData[k20][6];
                            word10 = Camera.itemData[k20][7];
                        } else {
                            word8 = -1;
                            word10 = -1;
                        }
                        if (flag3 || word8 == -1 || word10 == -1) {
                            if (!flag3) {
                                Camera.itemData[k20][10] = -2;
                            }
                            int k19 = Camera.itemData[k20][2];
                            int i21 = Camera.itemData[k20][3];
                            if (!flag3) {
                                if (flag4) {
                                    k19 -= 8;
                                } else {
                                    k19 += 8;
                                }
                            } else {
                                k19 += 16;
                                i21 -= 8;
                            }
                            Camera.projectTile(k19, i21, ai);
                            ai[0] = ai[0] >> 8;
                            ai[1] = ai[1] >> 8;
                        } else {
                            ai[0] = Camera.itemData[k20][6];
                            ai[1] = Camera.itemData[k20][7];
                            if (!flag3) {
                                Camera.itemData[k20][10] = -1;
                            }
                        }
                        if (!flag3) {
                            Camera.itemData[k20][6] = (short) ai[0];
                            Camera.itemData[k20][7] = (short) ai[1];
                        }
                        if (ai[0] < 0) {
                            ai[0] = 0;
                        }
                        if (ai[1] < 0) {
                            ai[1] = 0;
                        }
                        if (flag4) {
                            int j21 = l20;
                            l20 = i23;
                            i23 = j21;
                        }
                        for (int i22 = 0; i22 < i23; i22++) {
                            for (int k21 = 0; k21 < l20; k21++) {
                                int k13;
                                int l13;
                                if (flag4) {
                                    k13 = ai[0] - i22;
                                    l13 = ai[1] + k21;
                                } else {
                                    k13 = ai[0] + i22;
                                    l13 = ai[1] - k21;
                                }
                                if (k13 >= 0 && k13 < Camera.tileCols && l13 >= 0 && l13 < Camera.tileRows) {
                                    byte byte5 = 0;
                                    byte byte6 = 0;
                                    int k15;
                                    short word14;
                                    if (((word14 = Camera.tileFlags[k13 + l13 * Camera.tileCols]) & 3) == 2) {
                                        k15 = (word14 & 0x7fc) >> 2;
                                        for (int j17 = 0; j17 < 4; j17++) {
                                            ;
                                        }
                                    } else {
                                        k15 = j16++;
                                    }
                                    for (int l14 = 0; l14 < 4; l14++) {
                                        if (Camera.cellSprites[(k15 << 2) + l14] == -1) {
                                            Camera.cellSprites[(k15 << 2) + l14] = (byte) k20;
                                            break;
                                        }
                                    }
                                    if ((word14 = Camera.tileFlags[k13 + l13 * Camera.tileCols]) != 1 && word14 != 4096) {
                                        Camera.tileFlags[k13 + l13 * Camera.tileCols] = (short) (2 | k15 << 2);
                                    }
                                }
                            }
                        }
                    }
                }
                MainCanvas.characters[0].moveTo(MainCanvas.characters[0].position[0], MainCanvas.characters[0].position[1]);

                for (int k19 = 0; k19 < Camera.tileFlags.length; k19++) {
                    if (Camera.tileFlags[k19] == 3) {
                        Camera.tileFlags[k19] = 1;
                    }
                }
                break;
            }
            case 12:
                if (MainCanvas.gameState != 20) {
                    Character.currentCharacter = -1;
                    Character.setActive(false);
                    Camera.refreshCamera();
                    Character player = MainCanvas.characters[0];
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
                MainCanvas.loadSpriteSet(0, Camera.sprites, 0, false, false, 256, false);
                if (Camera.playerState[15] == 0) {
                    if (Camera.isNightMode()) {
                        loadSpriteFrames(2, Camera.sprites[0], true);
                    } else if (Camera.isDayMode()) {
                        loadSpriteFrames(3, Camera.sprites[0], true);
                    } else {
                        loadSpriteFrames(1, Camera.sprites[0], true);
                    }
                } else {
                    loadSpriteFrames(1, Camera.sprites[0], true);
                }
                GloftLVNI.closeResource();
                Camera.activeLoops = new byte[16];
                int l7 = Camera.mapWidth * Camera.mapHeight;
                for (int j14 = 0; j14 < l7; j14++) {
                    int j2;
                    if ((j2 = Camera.layerA[j14 + 2] & 0xf) > 0) {
                        j2--;
                        Camera.activeLoops[j2] = 1;
                    }
                }

                break;
            }
            case 14:
                for (int k7 = 0; k7 < 15; k7++) {
                    if (Camera.activeLoops[k7] != 0) {
                        int i10 = Camera.objectData[Camera.levelOffset + k7 * 3 + 1] & 0xff;
                        int j10 = Camera.objectData[Camera.levelOffset + k7 * 3] & 0xff;
                        if (i10 == 255) {
                            i10 = 0;
                        }
                        if (j10 != 255) {
                            Camera.sprites[0].prepareImages(i10, j10, j10, -1);
                        }
                    }
                }

                Camera.activeLoops = null;
                Camera.sprites[0].releasePixels();
                Camera.sprites[0].releasePalettes();
                break;
            case 15: {
                GloftLVNI.openResource("/20");
                MainCanvas.loadSpriteSet(0, Camera.sprites, 1, false, false, 128, false);
                if (Camera.playerState[15] == 0 || Camera.playerState[15] == 2) {
                    if (Camera.isNightMode()) {
                        loadSpriteFrames(2, Camera.sprites[1], true);
                    } else if (Camera.isDayMode()) {
                        loadSpriteFrames(3, Camera.sprites[1], true);
                    } else {
                        loadSpriteFrames(1, Camera.sprites[1], true);
                    }
                } else {
                    loadSpriteFrames(1, Camera.sprites[1], true);
                }
                GloftLVNI.closeResource();
                Camera.activeLoops = new byte[16];
                int i8 = Camera.mapWidth * Camera.mapHeight;
                for (int l14 = 0; l14 < i8; l14++) {
                    int k2;
                    if ((k2 = Camera.layerB[l14 + 2] & 0xf) > 0) {
                        k2--;
                        Camera.activeLoops[k2] = 1;
                    }
                }

                break;
            }
            case 16:
                for (int i9 = 0; i9 < 15; i9++) {
                    if (Camera.activeLoops[i9] != 0) {
                        int j11 = Camera.objectData[Camera.levelOffset + 45 + i9 * 3 + 1] & 0xff;
                        int k11 = Camera.objectData[Camera.levelOffset + 45 + i9 * 3] & 0xff;
                        if (j11 == 255) {
                            j11 = 0;
                        }
                        if (k11 != 255) {
                            Camera.sprites[1].prepareImages(j11, k11, k11, -1);
                        }
                    }
                }
                Camera.sprites[1].releasePixels();
                Camera.sprites[1].releasePalettes();
                break;
            case 17: {
                byte byte2;
                if ((byte2 = Camera.mapTypes[MainCanvas.currentRoom]) >= 0) {
                    GloftLVNI.loadSound(byte2);
                    Camera.currentMusic = byte2;
                } else {
                    Camera.currentMusic = -1;
                }
                break;
            }
            case 18:
                if (MainCanvas.scene == 23 || MainCanvas.scene == 24) {
                    MainCanvas.scene = 22;
                }
                GloftLVNI.loadStringPair(1, 4 + MainCanvas.scene);
                break;
            case 19:
                if (MainCanvas.gameState != 20) {
                    enterOrLeaveScene(true);
                }
                break;
            case 21:
                if (Camera.buffer == null) {
                    Camera.buffer = Image.createImage(Camera.bufferWidth, Camera.bufferHeight);
                    Camera.bufferGraphics = Camera.buffer.getGraphics();
                }
                break;
            case 22: {
                if (MainCanvas.characters[0].isActive() && Camera.playerState[3] != 1) {
                    Character.forceVisible = true;
                }

                if (MainCanvas.pendingTimerIndex != -1 && MainCanvas.pendingTimerIndex != MainCanvas.currentRoom && !MainCanvas.timerLoop) {
                    MainCanvas.pendingTimer = 0L;
                    MainCanvas.timerTarget = -1;
                    MainCanvas.pendingTimerIndex = -1;
                }

                Camera.slotSprite = new byte[15];
                Camera.slotAnim = new byte[15];
                Camera.slotSpriteB = new byte[15];
                Camera.slotAnimB = new byte[15];
                Camera.slotOffsetB = new byte[15];
                Camera.slotFlag = new byte[15];
                for (int j1 = 0; j1 < 15; j1++) {
                    Camera.slotSprite[j1] = (byte) Camera.objectData[Camera.levelOffset + j1 * 3];
                    Camera.slotAnim[j1] = (byte) Camera.objectData[Camera.levelOffset + j1 * 3 + 1];
                    Camera.slotSpriteB[j1] = (byte) Camera.objectData[Camera.levelOffset + 45 + j1 * 3];
                    Camera.slotAnimB[j1] = (byte) Camera.objectData[Camera.levelOffset + 45 + j1 * 3 + 1];
                    Camera.slotOffsetB[j1] = (byte) (Camera.objectData[Camera.levelOffset + 45 + j1 * 3 + 2] * 75 / 100);
                    Camera.slotFlag[j1] = (byte) Camera.objectData[Camera.levelOffset + j1 * 3 + 2];
                }

                for (int k2 = 0; k2 < 15; k2++) {
                    byte byte3;
                    if ((byte3 = Camera.slotSprite[k2]) != -1) {
                        Camera.sprites[0].markFrame(byte3);
                    }
                    if ((byte3 = Camera.slotSpriteB[k2]) != -1) {
                        Camera.sprites[1].markFrame(byte3);
                    }
                }
                Camera.sprites[0].compactPixels();
                Camera.sprites[1].compactPixels();
                Camera.itemKind = new byte[Camera.itemCount];
                Camera.itemKindB = new byte[Camera.itemCount];
                Camera.itemBounds = new int[Camera.itemCount][];
                for (int i3 = Camera.groupBFirst; i3 <= Camera.groupBLast; i3++) {
                    short word0[] = Camera.itemData[i3];
                    AnimatedPart animatedpart1 = Camera.items[i3];
                    if (word0[6] != -127) {
                        Camera.itemKind[i3] = (byte) getSpriteDataValue(word0[0], 1, word0[4]);
                        Camera.itemKindB[i3] = (byte) getSpriteDataValue(word0[0], 2, word0[4]);
                        animatedpart1.x = word0[2] << 8;
                        animatedpart1.y = word0[3] << 8;
                        int ai1[] = animatedpart1.getBounds();
                        Camera.itemBounds[i3] = new int[4];
                        Camera.itemBounds[i3][0] = ai1[0] >> 8;
                        Camera.itemBounds[i3][1] = ai1[1] >> 8;
                        Camera.itemBounds[i3][2] = ai1[2] >> 8;
                        Camera.itemBounds[i3][3] = ai1[3] >> 8;
                    }
                }

                Character.pendingScene = -1;
                Camera.focusItem = -1;
                Camera.selectedItem = -1;
                Camera.hoverItem = -1;
                Camera.dirty = true;
                MainCanvas.dirtyFlags = MainCanvas.dirtyFlags | 0x3ff;
                Camera.lastLevel = MainCanvas.currentRoom;
                Camera.viewX = -1000;
                Camera.viewY = -1000;
                GloftLVNI.closeResource();
                Camera.updateCamera();
                MainCanvas.resetLevel = false;
                if (!MainCanvas.cutscene && MainCanvas.marker[3] >= 0 && i != MainCanvas.marker[3]) {
                    int j5 = MainCanvas.resolveRoom(i, MainCanvas.marker[3]);
                    for (int j6 = Camera.groupBLast + 1; j6 < Camera.itemCount; j6++) {
                        if (Camera.itemData[j6][0] == 48 && Camera.itemData[j6][5] == j5) {
                            MainCanvas.setMarker(Camera.itemData[j6][1], 0, 0, -1);
                            break;
                        }
                    }

                }
                break;
            }

            case 23:
                if (MainCanvas.anyKeyHeld && MainCanvas.keyStates[13] == 0) {
                    if (MainCanvas.gameState != 20) {
                        MainCanvas.nextScreenId = 21;
                    }
                    MainCanvas.screenId = -1;
                    MainCanvas.pendingTarget = -1;
                    MainCanvas.cursorX = 0;
                    MainCanvas.cursorY = 0;
                    Camera.newGame = false;
                    flag = true;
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

        if (!flag && !MainCanvas.cutscene) {
            if (Camera.newGame) {
                MainCanvas.drawHud(g, Camera.loadStep + 8, 30, flag, Camera.loadStep == 23);
            } else {
                MainCanvas.drawHud(g, Camera.loadStep, 22, flag, Camera.loadStep == 23);
            }
        } else {
            g.setClip(0, 0, 176, 220);
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
            Sprite.initCache();
        }
        if (Camera.loadStep != 23) {
            Camera.loadStep++;
        }
        return flag;
    }

    public static void updateItemStates() {
        for (int k = 0; k < Camera.items.length; k++) {
            short state;
            if (Camera.items[k] != null && Camera.itemData[k][0] == 19 && ((state = Camera.itemData[k][4]) == 0 || state == 1)) {
                if (Camera.playerState[0] == 0) {
                    Camera.items[k].setAnimation(0, false);
                    Camera.hudPart = null;
                    GloftLVNI.stopPlayback();
                } else {
                    Camera.items[k].setAnimation(1, false);
                    Camera.hudPart = new AnimatedPart(MainCanvas.spriteSet[1], 0, 0, null);
                    int bounds[] = Camera.items[k].getBounds();
                    Camera.hudPart.x = bounds[0] + bounds[2] >> 1;
                    Camera.hudPart.y = bounds[1];
                    Camera.hudPart.setAnimation(78, false);
                    GloftLVNI.playSound(15);
                }
                Camera.itemData[k][4] = (short) Camera.items[k].animIndex;
            }
        }
    }

    public static int findObjectIndex(int i, int j) {
        for (int j1 = Camera.groupBLast + 1; j1 < Camera.itemCount; j1++) {
            if (Camera.itemData[j1][0] != i) {
                continue;
            }
            if (j == -1) {
                return j1;
            }
            if (Camera.itemData[j1][4] == j) {
                return j1;
            }
        }

        return -1;
    }

    public static boolean isBlocked(int xf, int yf, int self) {
        int a1 = getTileAt(xf - 63, yf - 63);
        int a2 = getTileAt(xf + 63, yf - 63);
        int a3 = getTileAt(xf + 63, yf + 63);
        int a4 = getTileAt(xf - 63, yf + 63);
        if (a1 != 1 && !checkBlocking(a1, xf, yf, 0, true) && a2 != 1 && !checkBlocking(a2, xf, yf, 0, true) && a3 != 1 && !checkBlocking(a3, xf, yf, 0, true) && a4 != 1 && !checkBlocking(a4, xf, yf, 0, true)) {
            return false;
        } else {
            return true;
        }
    }

    private static void updateHudColors(int state, int which) {
        Camera.colorTable[0] = which;
        Camera.colorTable[1] = state;

        byte mode = Camera.playerState[14];
        int idx = 0 + (state == 0 ? 10 : 2);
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
        for (int k1 = 0; k1 < Camera.sprites[2].palettes.length; k1++) {
            if (Camera.sprites[2].palettes[k1] != null) {
                int l2 = Camera.colorTable[idx];
                Camera.sprites[2].palettes[k1][1] = (short) (0xf000 | ((l2 & 0xff0000) >> 12 & 0xf00) | (l2 >> 8 & 0xff & 0xf0) | ((l2 & 0xff) >> 4 & 0xf));
            }
        }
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

    public static boolean checkBlocking(int flags, int x, int y, int self, boolean check) {
        if ((flags & 0x800) != 0) {
            if (x == -1 || y == -1) {
                return true;
            }
            long bits = Camera.tileBits[(x >> 8) + (y >> 8) * Camera.tileCols];

            for (int k = 0; k < 64; k++) {
                if ((bits & (1L << k)) != 0 && self != k) {
                    if (!check) {
                        return true;
                    }
                    Character c = MainCanvas.characters[k];

                    int dx = c.position[0] - x;
                    int dy = c.position[1] - y;
                    if ((dx * dx + dy * dy) <= 16384) {
                        return true;
                    }
                }
            }

        }

        if ((flags & 3) == 2) {
            int z = (flags & 0x7fc) >> 2;
            int spriteVal;
            byte occ;
            for (int i = 0; i < 4; i++) {
                if ((occ = Camera.cellSprites[(z << 2) + i]) != -1) {
                    int idx = occ & 0xff;
                    if (Camera.itemData[idx][0] < 42 && (spriteVal = getSpriteDataValue(Camera.itemData[idx][0], 1, Camera.itemData[idx][4])) < 13) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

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

    private static int countNeighbors(int i, int j) {
        int k = 0;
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
        for (int i1 = 0; i1 < 4; i1++) {
            int j1 = i + dirs[i1][0];
            int k1 = j + dirs[i1][1];
            if (j1 < 0 || j1 >= Camera.mapWidth || k1 < 0 || k1 >= Camera.mapHeight) continue;
            int k3 = k1;
            int l3 = j1;
            int l1 = 0;
            int i2;
            if (((i2 = Camera.layerA[l3 + 2 + k3 * Camera.mapWidth] & 0xff) & 0xf) != 0) {
                k++;
            }
        }
        return k;
    }

    public static int getTileAt(int x, int y) {
        if (x >= 0 && x < (Camera.tileCols << 8) && y >= 0 && y < (Camera.tileRows << 8)) {
            return Camera.tileFlags[(x >> 8) + (y >> 8) * Camera.tileCols];
        } else {
            return 1;
        }
    }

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
        if (ax1 >= bx2 || ax2 <= bx1 || ay1 >= by2 || ay2 <= by1) {
            return false;
        }
        return true;
    }

    private static boolean isNotInList() {
        for (int k = 0; k < Camera.unvisitedLevels.length; k++) {
            if (Camera.unvisitedLevels[k] == MainCanvas.currentRoom) {
                return false;
            }
        }

        return true;
    }

    public static void projectIsometric(int i, int j, int aai[]) {
        int half = (Camera.mapHeight << 5) / 2;
        int xa = i * Camera.isoX[0] + j * Camera.isoY[0] >> 8 << 5;
        int ya = i * Camera.isoX[1] + j * Camera.isoY[1] >> 8 << 4;
        int sx = xa >> 8;
        int sy = ya >> 8;
        int ox = sx + half;
        sy += 57;
        aai[0] = ox;
        aai[1] = sy;
    }

    public static void toScreenCoords(int x, int y, int[] a1) {
        projectIsometric(x, y, a1);
        a1[0] -= Camera.viewX;
        a1[1] -= Camera.viewY;
    }

    public static int findNearestObject(int pos[]) {
        int x = pos[0] + Camera.viewX;
        int y = pos[1] + Camera.viewY;
        short tmp_items[] = null;

        int best_index = -1;
        int best_dist = 0x989680;
        for (int k = Camera.groupCFirst; k <= Camera.groupCLast; k++) {
            if ((tmp_items = Camera.itemData[k])[0] != 46) {
                continue;
            }
            if (!Camera.pointerHit && (x < tmp_items[2] || y < tmp_items[3] || x >= tmp_items[2] + 176 || y >= tmp_items[3] + 165)) {
                continue;
            }
            int d1 = x - (tmp_items[2] + 88);
            int d2 = y - (tmp_items[3] + 82);
            int d;
            if ((d = d1 * d1 + d2 * d2) < best_dist) {
                best_dist = d;
                best_index = k;
            }
        }

        Camera.pointerHit = false;

        return best_index;
    }

    public static int findObjectByType(int type) {
        short a1[] = null;
        for (int k = Camera.groupCFirst; k <= Camera.groupCLast; k++) {
            if ((a1 = Camera.itemData[k])[0] != 46) {
                continue;
            }
            if (a1[1] == type) {
                return k;
            }
        }

        return -1;
    }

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

    public static int getSpriteDataValue(int i, int j, int k) {
        int offset = Camera.tableOffsets[i];
        int i3 = Camera.packedData[offset++] & 0xff;
        if (j == 0) {
            return i3;
        }
        if (j == 1) {
            return (Camera.packedData[offset + k] & 0xff) >> 4;
        }
        if (j == 2) {
            return Camera.packedData[offset + k] & 0xf;
        }
        offset += i3;
        if (j == 3) {
            return Camera.packedData[offset] & 0xff;
        }
        if (j == 4) {
            return Camera.packedData[offset + 1 + k] & 0xff;
        }
        return -1;
    }

    public static void renderWorld(Graphics g) {
        int tileOff[] = {
            0, 0
        };
        Camera.currentGraphics = Camera.bufferGraphics;

        int w = Camera.buffer.getWidth();
        int h = Camera.buffer.getHeight();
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

        int skip1 = 0;
        int m1 = 0;

        int dx = Camera.viewX - Camera.lastViewX;
        int dy = Camera.viewY - Camera.lastViewY;
        Camera.visibleCount = 0;
        for (int k = Camera.groupBFirst; k <= Camera.groupBLast; k++) {
            AnimatedPart a1 = Camera.items[k];
            short a2[] = null;
            if ((a2 = Camera.itemData[k])[6] == -127 || (Camera.itemKind[k] & 0xff) > 15) {
                continue;
            }
            a1.x = ((a2[2] - Camera.viewX) << 8);
            a1.y = ((a2[3] - Camera.viewY) << 8);
            int a3[];

            if (((a3 = Camera.itemBounds[k])[0] - Camera.viewX >= w || a3[1] - Camera.viewY >= h || a3[2] - Camera.viewX < 0 || a3[3] - Camera.viewY < 0)) {
                continue;
            }
            if ((a1.sheet.sequence[a1.animIndex] & 0xff) == 1) {
                Camera.visibleItems[Camera.visibleCount] = (byte) k;
                Camera.visibleCount++;
            }

            a1.sheet.setPaletteIndex(a2[5]);
        }

        if (Math.abs(dx) <= 16 && Math.abs(dy) <= 16) {
            if (dx > 0 || dx < 0) {
                int n3 = 1;
                if (dx > 0) {
                    m1 = bx - 16;
                    skip1 = (Camera.viewX + w) - 16;
                } else {
                    m1 = bx;
                    skip1 = Camera.viewX;
                }
                if (m1 < 0 || m1 + 16 >= w) {
                    n3 = 2;
                }
                for (int j3 = 0; j3 < 3; j3++) {
                    for (int l3 = 0; l3 < n3; l3++) {
                        if (l3 == 1) {
                            if (m1 < 0) {
                                m1 = w + m1;
                            } else if (m1 + 16 >= w) {
                                m1 = -(w - m1);
                            }
                        }
                        drawTileLayer(null, j3, skip1, Camera.viewY + ry, 16, by, m1, 0);
                        drawTileLayer(null, j3, skip1, Camera.viewY, 16, ry, m1, by);
                    }
                }

                Camera.lastViewX = Camera.viewX;
            }
            if (dy > 0 || dy < 0) {
                int n4 = 1;
                if (dy > 0) {
                    m1 = Camera.viewY + h - 16;
                    skip1 = by - 16;
                } else {
                    m1 = Camera.viewY;
                    skip1 = by;
                }
                if (skip1 < 0 || skip1 + 16 >= h) {
                    n4 = 2;
                }
                for (int k4 = 0; k4 < 3; k4++) {
                    for (int i5 = 0; i5 < n4; i5++) {
                        if (i5 == 1) {
                            if (skip1 < 0) {
                                skip1 = h + skip1;
                            } else if (skip1 + 16 >= h) {
                                skip1 = -(h - skip1);
                            }
                        }
                        drawTileLayer(null, k4, Camera.viewX, m1, rx, 16, bx, skip1);
                        drawTileLayer(null, k4, Camera.viewX + rx, m1, bx, 16, 0, skip1);
                    }
                }

                Camera.lastViewY = Camera.viewY;
            }
        } else {
            for (int l4 = 0; l4 < 3; l4++) {
                drawTileLayer(null, l4, Camera.viewX, Camera.viewY, rx, ry, bx, by);
                drawTileLayer(null, l4, Camera.viewX + rx, Camera.viewY + ry, bx, by, 0, 0);
                drawTileLayer(null, l4, Camera.viewX, Camera.viewY + ry, rx, by, bx, 0);
                drawTileLayer(null, l4, Camera.viewX + rx, Camera.viewY, bx, ry, 0, by);
            }

            Camera.lastViewX = Camera.viewX;
            Camera.lastViewY = Camera.viewY;
        }

        g.setClip(0, 25, 176, 165);


        drawBackgroundRegion(g, 0, 0, bx, by, rx, ry);
        drawBackgroundRegion(g, 0, by, bx, ry, rx, 0);
        drawBackgroundRegion(g, bx, 0, rx, by, 0, ry);
        drawBackgroundRegion(g, bx, by, rx, ry, 0, 0);
        MainCanvas.bufferOffsetX = bx;
        MainCanvas.bufferOffsetY = by;


        g.setClip(0, 25, 176, 165);
        drawTileLayer(g, 3, Camera.viewX, Camera.viewY, 176, 165, 0, 25);
        if (Camera.hudPart != null) {

            for (int i6 = 0; i6 < Camera.items.length; i6++) {
                if (Camera.items[i6] == null || Camera.itemData[i6][0] != 19) {
                    continue;
                }

                int ai[] = Camera.items[i6].getBounds();
                Camera.hudPart.x = ai[0] + ai[2] >> 1;
                Camera.hudPart.y = ai[1];
            }


            Camera.hudPart.advanceFrame();
            Camera.hudPart.draw(g);
        }
        Camera.drawCameraOverlay(g);
    }

    // draw character
    public static void drawCharacter(Graphics g, Character comp) {
        drawSpritesInRect(g, comp.bounds, comp.position[0] >> 8, comp.position[1] >> 8);
    }

    // draw sprites in a specific area
    private static void drawSpritesInRect(Graphics gr, int[] bounds, int tileX, int tileY) {
        Character character = null;
        int shaftx = -Camera.viewX;
        int shafty = -Camera.viewY + 25;

        for (int j = 0; j < Camera.visibleCount; j++) {
            int idx = Camera.visibleItems[j] & 0xff;
            if ((Camera.itemKind[idx] & 0xff) != 14) {
                int bb[] = Camera.itemBounds[idx];

                short iData[] = Camera.itemData[idx];
                int origin0;
                int origin1;
                int rx = iData[6] & 0xff;
                int ry = iData[7] & 0xff;
                int kind = Camera.itemKind[idx] & 0xff;
                if (iData[9] == 0) {
                    origin0 = rx;
                    origin1 = ry - (kind - 1);
                } else {
                    origin0 = rx - (kind - 1);
                    origin1 = ry;
                }
                if ((Camera.itemKind[idx] & 0xff) == 15 || (Camera.itemKind[idx] & 0xff) < 13 && (tileX < origin0 || tileY < origin1)) {
                    if (bb[0] + shaftx < bounds[2] && bb[1] + shafty < bounds[3] && bb[2] + shaftx >= bounds[0] && bb[3] + shafty >= bounds[1]) {
                        gr.setClip(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
                        gr.clipRect(0, 25, 176, 165);
                        AnimatedPart var23;
                        (var23 = Camera.items[idx]).x = shaftx + iData[2] << 8;
                        var23.y = shafty + iData[3] << 8;
                        var23.sheet.setPaletteIndex(iData[5]);
                        var23.draw(gr);
                    }
                }
            }
        }

    }

    private static void drawTileLayer(Graphics g, int layer, int a, int b, int clipW, int clipH, int clipX, int clipY) {
        int l3 = Camera.currentGraphics.getClipWidth();
        int k3 = Camera.currentGraphics.getClipHeight();
        Camera.currentGraphics.setClip(clipX, clipY, clipW, clipH);
        Camera.clipX = clipX;
        Camera.clipY = clipY;
        Camera.clipW = clipW;
        Camera.clipH = clipH;
        if (layer < 3) {
            clipH += 65;
            clipW += 32;
        }
        int cycle = clipW;
        int offp = clipH;
        if (cycle < 32) {
            cycle = 32;
        }
        if (offp < 16) {
            offp = 16;
        }
        if (layer == 0) {
            Camera.currentGraphics.setColor(Sprite.expandNibbles((short) Camera.bgColor));
            Camera.currentGraphics.fillRect(clipX, clipY, clipW, clipH);
        }
        int count = 0;

        Camera.projectTile(a, b, Camera.cornerTL);
        Camera.projectTile(a + cycle, b, Camera.cornerTR);
        Camera.projectTile(a + cycle, b + offp, Camera.cornerBR);
        Camera.projectTile(a, b + offp, Camera.cornerBL);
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
        if (layer == 2) {
            int offx = Camera.clipX - a;
            int offy = Camera.clipY - b;
            // draw objects
            for (int j = 0; j < Camera.visibleCount; j++) {
                int idx = Camera.visibleItems[j] & 0xff;
                int bb[] = Camera.itemBounds[idx];

                if (!(bb[0] + offx < Camera.clipX + Camera.clipW) || !(bb[1] + offy < Camera.clipY + Camera.clipH) || !(bb[2] + offx >= Camera.clipX) || !(bb[3] + offy >= Camera.clipY)) {
                    continue;
                }
                // draw object
                AnimatedPart i41;
                short aword0[] = Camera.itemData[idx];
                (i41 = Camera.items[idx]).x = offx + aword0[2] << 8;
                i41.y = offy + aword0[3] << 8;
                i41.sheet.setPaletteIndex(aword0[5]);
                i41.draw(Camera.currentGraphics);
            }

            return;
        }

        byte byte1[] = layer != 0 ? Camera.layerB :  Camera.layerA;
        int i2 = (Camera.mapHeight << 5) / 2;
        offp = 0;
        int ox = (i2 + (Camera.clipX - a)) - 16;
        int oy = 57 + (Camera.clipY - b + 16);
        int ipx = -1;
        int ipy = -1;
        if (layer == 3) {
            character =  null;
            if (MainCanvas.characters != null) {
                character = MainCanvas.characters[0];
                ipx = character.position[0] >> 8;
                ipy = character.position[1] >> 8;
            }
        }
        for (int j4 = 0; j4 < 2; j4++) {
            if (j4 != 0 && layer != 0) {
                continue;
            }
            for (int row = 0; row < rows; row++) {
                int py = row + Camera.cornerTR[1];
                if (py < 0 || py >= Camera.mapHeight) {
                    continue;
                }
                int edge1 = (Camera.edgeLeft[row] >> 8) - 1;
                int edge2 = (Camera.edgeRight[row] >> 8) + 1;
                int py1 = 2 + py * Camera.mapWidth;
                int py2 = py * Camera.tileCols;
                for (int px = edge1; px <= edge2; px++) {
                    if (px < 0 || px >= Camera.mapWidth) {
                        continue;
                    }
                    if (layer == 3) {
                        // draw items
                        short word3 = Camera.tileFlags[px + py2];
                        long l16 = Camera.tileBits[px + py2];
                        if ((word3 & 3) == 2) {
                            int p4 = (word3 & 0x7fc) >> 2;
                            int q = p4 << 2;
                            byte byte2;
                            for (int j5 = 0; j5 < 4 && (byte2 = Camera.cellSprites[q + j5]) != -1; j5++) {
                                int i5 = byte2 & 0xff;
                                AnimatedPart i41;
                                if (Camera.itemData[i5][0] < 42 && Camera.itemData[i5][6] == px && Camera.itemData[i5][7] == py) {
                                    if (((i41 = Camera.items[i5]).sheet.sequence[i41.animIndex] & 0xff) > 1) {
                                        g.setClip(0, 25, 176, 165);
                                        i41.x = Camera.itemData[i5][2] - Camera.viewX << 8;
                                        i41.y = Camera.itemData[i5][3] - Camera.viewY + 25 << 8;
                                        i41.sheet.setPaletteIndex(Camera.itemData[i5][5]);
                                        i41.draw(g);
                                        int bounds[] = i41.getBounds();
                                        bounds[0] = bounds[0] >> 8;
                                        bounds[1] = bounds[1] >> 8;
                                        bounds[2] = bounds[2] >> 8;
                                        bounds[3] = bounds[3] >> 8;
                                        drawSpritesInRect(g, bounds, px, py);
                                        i41.advanceFrame();
                                    }
                                    Camera.drawItemDummy(g, i5);
                                }
                            }

                        }
                        if ((word3 & 0x800) != 0) {
                            boolean flag = false;
                            if (px == ipx && py == ipy) {
                                flag = true;
                            }
                            int i7 = (character = MainCanvas.characters[0]).position[0] + character.position[1];
                            for (int j8 = 0; j8 < 64; j8++) {
                                if ((l16 & (1L << j8)) == 0) {
                                    continue;
                                }
                                // pass in which the player is drawn relative to this character
                                int intIdx = 1;
                                int j11 = 0;
                                if (j8 > 0) {
                                    j11 = (character = MainCanvas.characters[j8]).position[0] + character.position[1];
                                }
                                if (j11 > i7) {
                                    intIdx = 0;
                                }
                                g.setClip(0, 25, 176, 165);
                                for (int j10 = 0; j10 < 2; j10++) {
                                    if (j10 != intIdx && j8 > 0) {
                                        g.setClip(0, 25, 176, 165);
                                        character.paint(g, false);
                                    }
                                    if (j10 == intIdx && (l16 == 1L || j8 > 0) && flag) {
                                        g.setClip(0, 25, 176, 165);
                                        Camera.currentGraphics = g;
                                        Camera.drawItemLayer(false);
                                    }
                                }

                                if (j8 > 0) {
                                    character.paint(g, true);
                                }
                            }

                            if (flag) {
                                Camera.drawItemLayer(true);
                            }
                        }
                        continue;
                    }
                    if (layer > 2) {
                        continue;
                    }
                    // draw back or mid layers
                    int j6;
                    if ((j6 = byte1[py1 + px] & 0xf) <= 0) {
                        continue;
                    }
                    int k7 = ox + (px - py << 5 >> 1);
                    int k10 = oy + (px + py << 4 >> 1);
                    int l11;
                    if (layer == 0) {
                        l11 = j6;
                    } else {
                        l11 = Camera.layerA[py1 + px] & 0xf;
                    }
                    if (l11 > 0) {
                        if (Camera.slotFlag[l11 - 1] == 1) {
                            k7 += 16;
                        }
                    }
                    j6--;
                    if (layer == 0) {
                        int j7;
                        if (j4 > 0 && (j7 = (byte1[py1 + px] & 0xf0) >> 4) >= 1) {
                            j7--;

                            Camera.sprites[2].paintModules(Camera.currentGraphics, j7, k7, k10, 0, 0, 0);
                        }
                        int k11;
                        if ((j6 == 3 && j4 == 0 || j6 != 3 && j4 > 0) && (k11 = Camera.slotSprite[j6] & 0xff) != 255) {
                            int l17 = Camera.sprites[0].getFrameHeight(k11);
                            int j18 = Camera.sprites[0].paletteIndex;
                            Camera.sprites[0].setPaletteIndex(Camera.slotAnim[j6] & 0xff);

                            Camera.sprites[0].paintFrame(Camera.currentGraphics, k11, k7, (k10 - l17) - 0, 0);
                            if (j6 == 3 && (py < 1 || j6 + 1 != (byte1[py1 + px + 1] & 0xf) || j6 + 1 != (byte1[py1 + px - Camera.mapWidth] & 0xf))) {
                                Camera.sprites[0].paintFrame(Camera.currentGraphics, k11, k7 + 16, (k10 - l17) - 0, 0);
                            }
                            int i14;
                            int k14;
                            int j15;
                            if (j4 > 0 && (i14 = Camera.objectData[Camera.levelOffset + j6 * 3 + 2] & 0xff) == 2 && px < Camera.mapWidth - 1 && (k14 = byte1[py1 + px + 1] & 0xf) > 0 && (j15 = Camera.objectData[Camera.levelOffset + (k14 - 1) * 3 + 2] & 0xff) == 1) {
                                Camera.sprites[0].paintFrame(Camera.currentGraphics, k11, k7 + 16, (k10 - l17) + 8, 0);
                            }
                            Camera.sprites[0].paletteIndex = j18;
                        }
                    } else {
                        int k11;
                        if (layer == 1 && (k11 = Camera.slotSpriteB[j6] & 0xff) != 255) {
                            int k18 = Camera.sprites[1].getFrameHeight(k11);
                            int k15 = Camera.sprites[1].paletteIndex;
                            Camera.sprites[1].setPaletteIndex(Camera.slotAnimB[j6] & 0xff);
                            Camera.sprites[1].paintFrame(Camera.currentGraphics, k11, k7, (k10 - k18) - Camera.slotOffsetB[j6], 0);
                            Camera.sprites[1].paletteIndex = k15;
                        }
                    }
                }

            }

        }

    }

    private static void drawBackgroundRegion(Graphics g, int sx, int sy, int w, int h, int dx, int dy) {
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
