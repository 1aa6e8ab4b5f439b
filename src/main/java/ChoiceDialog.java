/*
 * Paints one slot of a screen layout, runs one tick of a cutscene script entry, and writes or
 * reads the save record, all through static state in MainCanvas, Character and Camera. The painter
 * sets a string id, a literal string or a sprite frame from the layout animation, game state and
 * screen id, then draws them at the end; some branches draw directly instead. The script stepper
 * runs every command of a keyframe once its timer reaches the keyframe tick. Between keyframes it
 * moves the camera or a part by per-tick steps taken from the next keyframe. The save routine lays
 * game state into a fixed 3654-byte buffer, run-length encodes it into one record and reverses
 * this on load.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Has only static methods, so callers never create it; all state it uses lives in the other
 * classes' static fields.
 */
public final class ChoiceDialog {

/**
 * Nothing is returned; the result is what reaches g. Most branches pick one of textId, s or frame
 * and leave the drawing to the shared tail, which draws text before the frame. Other branches draw
 * swatches, parts or icons themselves and leave all three unset. Two cursor branches return early.
 * Clip is reset to the full 176x220 screen both on entry and after text, so clips set by one slot
 * never reach the next.
 */
public static void paintLayoutSlot(Graphics g, int slot, int red, int blue, int x, int y) {

        // A value of -1 here, -1 in textId or null in s means that output is skipped at the end.
        int frame = -1;
        int textId = -1;
        String s = null;
        // The active layout is identified by the animation index of part 8, not by a screen id;
        // most top-level branches test this value.
        int layoutAnim = MainCanvas.partSet[8].animIndex;
        // Chooses the font style passed to drawString: 1 when true, 0 otherwise.
        boolean highlight = false;
        // red and blue of the marker frame's 1x1 fill colour: 255 picks the text anchor
        int anchor;
        // The values equal the Graphics anchors TOP|HCENTER (17), TOP|RIGHT (24) and TOP|LEFT
        // (20); red takes priority over blue when both are 255.
        if (red == 255) {
            anchor = 17;
        } else if (blue == 255) {
            anchor = 24;
        } else {
            anchor = 20;
        }
        // Full-screen clip so a narrower clip left by an earlier slot cannot cut this one.
        g.setClip(0, 0, 176, 220);
        // In this layout the right and left anchors are swapped compared with the default above
        // (blue now gives 20, the default gives 24), to match the mirrored x.
        if (layoutAnim == 25) {
            final AnimatedPart iconPart = MainCanvas.partSet[5];
            if (red == 255) {
                anchor = 17;
            } else if (blue == 255) {
                anchor = 20;
            } else {
                anchor = 24;
            }
            // this layout is drawn mirrored horizontally
            x = 176 - x;
            // Holds 1 when nextScreenId is 0 or 23, or screenId is 0 or any of 90 to 95; otherwise
            // 0. The slot 3 and slot 4 cases test it.
            int onGameScreen;
            // The test is written as the negated form: all nine conditions must hold for the
            // result 0.
            if (MainCanvas.nextScreenId != 0 && MainCanvas.screenId != 0 && MainCanvas.nextScreenId != 23 && MainCanvas.screenId != 94 && MainCanvas.screenId != 95 && MainCanvas.screenId != 92 && MainCanvas.screenId != 93 && MainCanvas.screenId != 91 && MainCanvas.screenId != 90) {
                onGameScreen = 0;
            } else {
                onGameScreen = 1;
            }
            // On screen 27 none of the slots below draws anything, and all outputs stay at -1 or
            // null.
            if (MainCanvas.screenId != 27) {
                switch (slot) {
                    // Right-anchored label. State 18 shows string 802 in sub-state 63 and string 0
                    // only while no message is pending. States 15 and 16 show 0 except on screen
                    // 77. Otherwise it shows 0 in state 20 or on screens 3, 4, 14, 18, 32, 72 or
                    // 74. Any other case leaves the slot empty.
                    case 1: {
                        anchor = 24;
                        if (MainCanvas.gameState == 18) {
                            if (MainCanvas.subState == 63) {
                                textId = 802;
                            } else if (Character.pendingMessage == null) {
                                textId = 0;
                            }
                        } else if ((MainCanvas.gameState == 16 || MainCanvas.gameState == 15) && MainCanvas.screenId != 77) {
                            textId = 0;
                        } else if ((MainCanvas.gameState == 20 || MainCanvas.screenId == 3 || MainCanvas.screenId == 4 || MainCanvas.screenId == 18 || MainCanvas.screenId == 14 || MainCanvas.screenId == 32 || MainCanvas.screenId == 72 || MainCanvas.screenId == 74) && MainCanvas.gameState != 18) {
                            textId = 0;
                        }
                        break;
                    }
                    // Draws frame 31 of the icon part's sheet straight to g under the same
                    // conditions under which slot 1 shows its label; nothing is routed through
                    // frame.
                    case 2: {
                        anchor = 24;
                        if (MainCanvas.gameState == 16 || MainCanvas.gameState == 15) {
                            if (MainCanvas.screenId != 77) {
                                iconPart.sheet.paintSequenceFrame(g, 31, 0, x, y, 0, 0, 0);
                            }
                        } else if (MainCanvas.gameState == 18 && (MainCanvas.subState == 63 || Character.pendingMessage == null)) {
                            iconPart.sheet.paintSequenceFrame(g, 31, 0, x, y, 0, 0, 0);
                        } else if (MainCanvas.gameState != 18) {
                            if (MainCanvas.gameState == 20 || MainCanvas.screenId == 3 || MainCanvas.screenId == 4 || MainCanvas.screenId == 18 || MainCanvas.screenId == 14 || MainCanvas.screenId == 32 || MainCanvas.screenId == 72 || MainCanvas.screenId == 74) {
                                iconPart.sheet.paintSequenceFrame(g, 31, 0, x, y, 0, 0, 0);
                            } else if (!MainCanvas.noPrompt && MainCanvas.screenId == 0) {
                                iconPart.setAnimation(0, false);
                                iconPart.animIndex = -1;
                                iconPart.sheet.paintSequenceFrame(g, 0, 0, 160, 219, 0, 0, 0);
                                iconPart.setAnimation(4, false);
                                iconPart.animIndex = -1;
                                iconPart.sheet.paintSequenceFrame(g, 4, 0, 160, 219, 0, 0, 0);
                            }
                        }
                        break;
                    }
                    // Left-anchored label whose string id depends on state. State 15 gives 476.
                    // State 18 gives 732, 731, 795 or 730 by sub-state and pending message.
                    // Screens 3, 4, 14 and 18 give 795. String 680 is the fallback.
                    case 4: {
                        anchor = 20;
                        if (MainCanvas.gameState == 15) {
                            textId = 476;
                        } else if (MainCanvas.gameState == 18) {
                            if (MainCanvas.subState == 63 || Character.pendingMessage != null) {
                                textId = 732;
                            } else if (MainCanvas.subState == 1) {
                                textId = 731;
                            } else if (MainCanvas.subState == 3) {
                                textId = 795;
                            } else {
                                textId = 730;
                            }
                        } else if (MainCanvas.screenId == 3 || MainCanvas.screenId == 4 || MainCanvas.screenId == 18 || MainCanvas.screenId == 14) {
                            textId = 795;
                        } else if (MainCanvas.gameState == 16 || onGameScreen == 0) {
                            if (MainCanvas.screenId == 32 || MainCanvas.screenId == 72 || MainCanvas.screenId == 74) {
                                textId = 732;
                            }
                        } else {
                            textId = 680;
                        }
                        break;
                    }
                    // Paints frame 31 unless state is 16 when onGameScreen is 1 or the state is
                    // not 7. In state 7 off the game screen it paints only on screens 3, 4, 14,
                    // 18, 32, 72 and 74.
                    case 3: {
                        anchor = 20;
                        if (onGameScreen == 1 || MainCanvas.gameState != 7) {
                            if (MainCanvas.gameState != 16) {
                                iconPart.sheet.paintSequenceFrame(g, 31, 0, x, y, 0, 0, 0);
                            }
                        } else if (MainCanvas.screenId == 3 || MainCanvas.screenId == 4 || MainCanvas.screenId == 18 || MainCanvas.screenId == 14 || MainCanvas.screenId == 32 || MainCanvas.screenId == 72 || MainCanvas.screenId == 74) {
                            iconPart.sheet.paintSequenceFrame(g, 31, 0, x, y, 0, 0, 0);
                        }
                        break;
                    }
                }
            }
        } else if (layoutAnim == 27 && slot == 2) {
            // Layouts 27 and 29 use fixed sprite frames 39 and 40 of spriteSet[1] in slot 2; their
            // other slots draw nothing.
            frame = 39;
        } else if (layoutAnim == 29 && slot == 2) {
            frame = 40;
        } else if (layoutAnim == 26 && slot == 2) {
            // Only the low byte of lastKey picks the frame, e.g. lastKey 0x1234 gives frame 0x34
            // (52).
            frame = (Character.lastKey & 0xFF);
        } else if (layoutAnim == 51) {
            // Layout 51 handles slots 14, 15 and 12; other slots draw nothing. Slot 15 ORs bit 2
            // into the default anchor, so with no red or blue it becomes 22. Slot 12 draws nothing
            // and only moves the hint animation to the slot in 8.8 fixed point, e.g. x = 40
            // becomes 10240.
            switch (slot) {
                case 14: {
                    textId = 646;
                    break;
                }
                case 15: {
                    s = MainCanvas.hintText;
                    anchor |= 0x2;
                    break;
                }
                case 12: {
                    MainCanvas.hintAnim.x = x << 8;
                    MainCanvas.hintAnim.y = y << 8;
                    break;
                }
            }
        } else {
            // Any other layout is dispatched on the game state; states other than 15, 16 and 18
            // leave the slot empty.
            switch (MainCanvas.gameState) {
                case 15: {
                    switch (slot) {
                        case 0: {
                            // Slot 0 paints the loading sprite onto MainCanvas.graphics rather
                            // than onto the g passed in.
                            MainCanvas.loadingSprite.paintSequenceFrame(MainCanvas.graphics, 0, 0, x, y, 0, 0, 0);
                            break;
                        }
                        case 6: {
                            break;
                        }
                        // Every slot apart from 0 and 6 is a map location whose index is slot - 1.
                        // activeCount counts the first nine levels placed there whose bits are set
                        // in both unlockedMask and activeMask.
                        default: {
                            int icon = 22;
                            int activeCount = 0;
                            for (int i = 0; i < 9; ++i) {
                                if (Character.levelLocations[i] == slot - 1 && (Character.unlockedMask & 1L << i) != 0x0L && (Character.activeMask & 1L << i) != 0x0L) {
                                    ++activeCount;
                                }
                            }
                            // Icon 23 marks the location the sub-state has selected and takes
                            // priority. Icon 98 marks one with no active level, and 22 is the
                            // plain case. Icon 98 comes from spriteSet[1], the other two from
                            // spriteSet[0].
                            if (MainCanvas.subState == slot - 1) {
                                icon = 23;
                            } else if (activeCount == 0) {
                                icon = 98;
                            }
                            if (icon == 98) {
                                MainCanvas.spriteSet[1].paintSequenceFrame(g, 98, 0, x, y, 0, 0, 0);
                            } else {
                                MainCanvas.spriteSet[0].paintSequenceFrame(g, icon, 0, x, y, 0, 0, 0);
                            }
                            // Bounds are computed with x and y shifted left by 8, so they come
                            // back in 8.8 fixed point, matching the part coordinates they are
                            // copied into.
                            final int[] bounds = {0, 0, 0, 0};
                            if (icon == 23) {
                                MainCanvas.spriteSet[0].computeSequenceFrameBounds(bounds, icon, 0, x << 8, y << 8, 0, 0, 0);
                                // The selection part is placed at the mean of bounds[0] and
                                // bounds[2] horizontally and at bounds[1] vertically. It is drawn
                                // and advanced one frame on every repaint of the selected
                                // location.
                                final AnimatedPart selectionPart = MainCanvas.partSet[2];
                                selectionPart.x = (bounds[0] + bounds[2]) / 2;
                                selectionPart.y = bounds[1];
                                selectionPart.draw(g);
                                selectionPart.advanceFrame();
                                // When animation 2 has finished, the part is switched to animation
                                // 3; any other animation keeps running.
                                if (selectionPart.animIndex == 2 && selectionPart.isAnimationDone()) {
                                    selectionPart.setAnimation(3, false);
                                }
                            }
                            // The arrow is drawn 6 pixels above the slot only for the chosen
                            // location and only with icon 22 or 23, never over a 98 icon.
                            if (Character.selected == slot - 1 && (icon == 22 || icon == 23)) {
                                MainCanvas.drawMarkerArrow(g, x, y - 6, icon == 23, 105);
                            }
                            // The current room's location icon blinks: frame 26 is painted when
                            // frameCount % 12 is 0 to 7 and skipped for 8 to 11, so it is visible
                            // 8 frames out of every 12.
                            if (slot - 1 == Character.levelLocations[MainCanvas.currentRoom]) {
                                if (MainCanvas.frameCount % 12L < 8L) {
                                    MainCanvas.spriteSet[0].paintSequenceFrame(g, 26, 0, x, y, 0, 0, 0);
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
                case 18: {
                    // All branches of this state read the player, who is always characters[0].
                    final Character player = MainCanvas.characters[0];
                    // paletteRow always equals stats[0]: with stats[0] = 1, paletteSize is 10 and
                    // paletteRow is (10 - 8) / 2 = 1.
                    int paletteSize = 8 + (player.stats[0] << 1);
                    int paletteRow = (paletteSize - 8) / 2;
                    // Layout 33 shows one row per slot: string ids, literal strings, the name
                    // text, a frame at 86 + stats[0] and four 17x9 colour swatches. Each swatch
                    // colour is taken from a part sheet by a stat value.
                    if (layoutAnim == 33) {
                        switch (slot) {
                            case 27: {
                                textId = 224;
                                break;
                            }
                            case 29: {
                                textId = 225;
                                break;
                            }
                            case 35: {
                                s = GloftLVNI.getString(228);
                                break;
                            }
                            case 36: {
                                s = GloftLVNI.getString(279);
                                break;
                            }
                            case 42: {
                                textId = 227;
                                break;
                            }
                            case 31: {
                                s = MainCanvas.nameText;
                                break;
                            }
                            case 30: {
                                frame = 86 + player.stats[0];
                                break;
                            }
                            case 38: {
                                // Swatches fill a 17x9 rectangle whose top-left corner is the slot
                                // position, so the anchor is not used for them.
                                g.setColor(MainCanvas.partSheets[paletteRow][5].getColor(player.stats[5], 2));
                                g.fillRect(x, y, 17, 9);
                                break;
                            }
                            case 39: {
                                g.setColor(MainCanvas.partSheets[paletteRow][2].getColor(player.stats[8], 5));
                                g.fillRect(x, y, 17, 9);
                                break;
                            }
                            case 40: {
                                g.setColor(MainCanvas.partSheets[paletteRow][4].getColor(player.stats[9], 5));
                                g.fillRect(x, y, 17, 9);
                                break;
                            }
                            case 43: {
                                g.setColor(MainCanvas.parts[0].sheet.getColor(player.stats[3], 4));
                                g.fillRect(x, y, 17, 9);
                                break;
                            }
                            case 25: {
                                anchor = 17;
                                textId = 698;
                                break;
                            }
                            case 33: {
                                textId = 778;
                                break;
                            }
                        }
                    } else if (slot == 1 && (layoutAnim == 34 || layoutAnim == 41)) {
                        // Slot 1 on layouts 34 and 41 shows the animated player preview. Layout 41
                        // first draws the panel cursor clipped to a 50x120 box centred
                        // horizontally on the slot and reaching 100 pixels above it. It then
                        // restores the full clip before the preview is drawn.
                        if (layoutAnim == 41) {
                            g.setClip(x - 25, y - 100, 50, 120);
                            MainCanvas.drawPanelCursor(g);
                            g.setClip(0, 0, 176, 220);
                        }
                        // The shared player part is repositioned to the slot in 8.8 fixed point
                        // each time, so the preview moves with the layout.
                        final AnimatedPart playerPart = MainCanvas.parts[0];
                        playerPart.x = x << 8;
                        playerPart.y = y << 8;
                        // Palette and recolour are set just before draw, because the part sheet
                        // and the recolour palette are shared and other code may have changed
                        // them.
                        playerPart.sheet.setPaletteIndex(player.props[15]);
                        Sprite.setRecolorPalette(player.stats[3]);
                        playerPart.draw(g);
                        playerPart.advanceFrame();
                        if (playerPart.isAnimationDone()) {
                            // previewAnims[0] is the cursor into the animation list that follows it
                            MainCanvas.previewAnims[0]++;
                            MainCanvas.previewAnims[0] %= MainCanvas.previewAnims.length - 1;
                            playerPart.setAnimation(MainCanvas.previewAnims[MainCanvas.previewAnims[0] + 1], false);
                        }
                    } else if (MainCanvas.subState == 0) {
                        // In sub-state 0 every slot is highlighted. Slot 0 draws the cursor and
                        // returns at once, before the tail, which has nothing set for it.
                        highlight = true;
                        if (slot == 0) {
                            MainCanvas.drawCursorAt(g, x, y);
                            return;
                        }
                        if (slot == 1) {
                            textId = 224;
                        } else if (slot == 2) {
                            frame = 86 + player.stats[0];
                        }
                    } else if (MainCanvas.subState == 1 || MainCanvas.subState == 63) {
                        // Unlike sub-states 0 and 3, slot 0 here draws the cursor and still runs
                        // the shared tail, where nothing is set.
                        highlight = true;
                        if (slot == 0) {
                            MainCanvas.drawCursorAt(g, x, y);
                        } else if (slot == 1) {
                            textId = 225;
                        } else if (slot == 2) {
                            s = MainCanvas.nameText;
                        }
                    } else if (MainCanvas.subState == 3) {
                        // Sub-state 3 draws the cursor for slot 0 and returns. All other slots
                        // show highlighted string 778, whatever their number.
                        if (slot == 0) {
                            MainCanvas.drawCursorAt(g, x, y);
                            return;
                        }
                        highlight = true;
                        textId = 778;
                    } else if (layoutAnim == 44) {
                        // Layout 44 draws the panel cursor clipped to a 60x30 box starting 20
                        // pixels left of and 5 above the slot. It then restores the full clip and
                        // fills the swatch, so the swatch is never cut by the cursor clip.
                        if (slot == 4) {
                            g.setClip(x - 20, y - 5, 60, 30);
                            MainCanvas.drawPanelCursor(g);
                            g.setClip(0, 0, 176, 220);
                            g.setColor(MainCanvas.partSheets[paletteRow][5].getColor(player.stats[5], 2));
                            g.fillRect(x, y, 17, 9);
                        } else if (slot == 5) {
                            g.setClip(x - 20, y - 5, 60, 30);
                            MainCanvas.drawPanelCursor(g);
                            g.setClip(0, 0, 176, 220);
                            g.setColor(MainCanvas.partSheets[paletteRow][2].getColor(player.stats[8], 5));
                            g.fillRect(x, y, 17, 9);
                        } else if (slot == 6) {
                            g.setClip(x - 20, y - 5, 60, 30);
                            MainCanvas.drawPanelCursor(g);
                            g.setClip(0, 0, 176, 220);
                            g.setColor(MainCanvas.partSheets[paletteRow][4].getColor(player.stats[9], 5));
                            g.fillRect(x, y, 17, 9);
                        }
                    } else if (layoutAnim == 45) {
                        // Layout 45 shows the part-0 colour swatch in slot 2 and highlighted
                        // string 227 in slot 3.
                        if (slot == 2) {
                            g.setColor(MainCanvas.parts[0].sheet.getColor(player.stats[3], 4));
                            g.fillRect(x, y, 17, 9);
                        } else if (slot == 3) {
                            highlight = true;
                            textId = 227;
                        }
                    }
                    break;
                }
                case 16: {
                    final Character player = MainCanvas.characters[0];
                    final int screenId = MainCanvas.screenId;
                    // In state 16, screens 26, 28 and 29 are handled; other screen ids draw
                    // nothing.
                    if (screenId == 26) {
                        if (layoutAnim == 13) {
                            switch (slot) {
                                case 5: {
                                    textId = 746;
                                    break;
                                }
                                case 7: {
                                    highlight = true;
                                    break;
                                }
                            }
                        }
                    } else if (screenId == 28) {
                        // inputState[0] acts as a scroll offset into statIndices. Rows 20 to 22
                        // show names, 24 to 26 icons and 33 to 35 values. With offset 2, slot 21
                        // gives tableIndex 23 and reads statIndices[3].
                        final int tableIndex = slot + MainCanvas.inputState[0];
                        if (slot >= 20 && slot <= 22) {
                            textId = 224 + MainCanvas.statIndices[tableIndex - 20];
                        } else if (slot >= 24 && slot <= 26) {
                            // The palette icon uses the fixed colour value 64695.
                            Camera.drawPaletteIcon(g, MainCanvas.statIndices[tableIndex - 24], x, y, 64695);
                        } else if (slot >= 33 && slot <= 35) {
                            highlight = true;
                            s = Integer.toString(player.stats[MainCanvas.statIndices[tableIndex - 33]]);
                        } else {
                            switch (slot) {
                                case 19: {
                                    s = MainCanvas.nameText;
                                    break;
                                }
                                case 28: {
                                    frame = 86 + player.stats[0];
                                    break;
                                }
                                case 39: {
                                    s = Integer.toString(player.stats[43]);
                                    break;
                                }
                                case 40: {
                                    s = Integer.toString(player.stats[44]);
                                    break;
                                }
                                case 41: {
                                    s = Integer.toString(player.stats[45]);
                                    break;
                                }
                                case 42: {
                                    MainCanvas.parts[0].sheet.setPaletteIndex(player.props[15]);
                                    MainCanvas.parts[0].sheet.paintSequenceFrame(g, 0, 0, x, y, 0, 0, 0);
                                    break;
                                }
                                case 37: {
                                    highlight = true;
                                    // The money stat is placed in textValue before string 1127 is
                                    // fetched for this slot.
                                    GloftLVNI.textValue = String.valueOf(player.stats[42]);
                                    s = GloftLVNI.getString(1127);
                                    break;
                                }
                                case 38: {
                                    textId = 780;
                                    break;
                                }
                                case 29: {
                                    frame = 81;
                                    break;
                                }
                                case 32: {
                                    frame = 97;
                                    break;
                                }
                                case 31: {
                                    frame = 62;
                                    break;
                                }
                                case 30: {
                                    frame = 94;
                                    break;
                                }
                            }
                        }
                    } else if (screenId == 29) {
                        // Layout 20 highlights every slot by default; slot 8 clears it again, so
                        // its string 686 is drawn plain.
                        if (layoutAnim == 20) {
                            highlight = true;
                            switch (slot) {
                                case 9: {
                                    textId = 768;
                                    break;
                                }
                                case 10: {
                                    textId = 687;
                                    break;
                                }
                                case 8: {
                                    highlight = false;
                                    textId = 686;
                                    break;
                                }
                            }
                        } else {
                            // The member shown is the one whose character index is stored at the
                            // contacts position held in inputState[0].
                            final Character member = MainCanvas.characters[Character.contacts[MainCanvas.inputState[0]]];
                            switch (slot) {
                                case 3: {
                                    frame = 86 + member.stats[0];
                                    break;
                                }
                                case 4: {
                                    if (layoutAnim == 21) {
                                        highlight = true;
                                    }
                                    // The member's stats[1] is used directly as a string id for
                                    // its name slot.
                                    textId = member.stats[1];
                                    break;
                                }
                                case 5: {
                                    Character.drawPortrait(g, member, x, y);
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }
        // When both are set, a string id wins over a literal string, because s is overwritten
        // here.
        if (textId >= 0) {
            s = GloftLVNI.getString(textId);
        }
        if (s != null) {
            MainCanvas.font.drawString(g, s, x, y, anchor, highlight ? 1 : 0);
            // The full clip is restored after text, so a clip left by the font drawing cannot cut
            // the frame drawn next or later slots.
            g.setClip(0, 0, 176, 220);
        }
        // Frames are drawn after the text, so a frame sharing a slot with text would appear on top
        // of it.
        if (frame >= 0) {
            MainCanvas.spriteSet[1].paintSequenceFrame(g, frame, 0, x, y, 0, 0, 0);
        }
    }

    
/**
 * Runs one tick of script entry n. It returns true only when the entry had already finished before
 * this call; on the tick that reaches the end it still returns false and marks the entry finished.
 * Commands can start scripts, open dialogs, move characters and write flags and masks in the
 * global state, so calls need the script tables for n to be loaded first.
 */
public static boolean stepScript(int n) {
        // -1 in scriptPos marks a finished entry; nothing is advanced for it.
        if (MainCanvas.scriptPos[n] == -1) {
            return true;
        }
        // Attached parts animate every tick, whether or not a keyframe fires.
        if (MainCanvas.scriptParts[n] != null) {
            MainCanvas.scriptParts[n].advanceFrame();
        }
        if (MainCanvas.entryExtraParts[n] != null) {
            MainCanvas.entryExtraParts[n].advanceFrame();
        }
        // The timer is incremented before the comparison, so a keyframe with tick t fires on the
        // call that brings the timer to exactly t. A keyframe whose tick the timer has already
        // passed never fires.
        ++MainCanvas.entryTimers[n];
        final short keyTick = MainCanvas.readShortLE(MainCanvas.scriptData, MainCanvas.scriptPos[n]);
        if (MainCanvas.entryTimers[n] == keyTick) {
            // keyframe: tick (2 bytes), command count (1 byte), then the commands
            int i = MainCanvas.scriptPos[n] + 2;
            final int commandCount = (MainCanvas.scriptData[i++] & 0xFF);
            // Scratch buffer for tile projection, shared by opcode 21 and the look-ahead after the
            // loop.
            final int[] tilePos = new int[2];
            // Each command is a one-byte opcode followed by its operands. Every case must advance
            // i by exactly its operand length, or all later commands of this keyframe and the next
            // keyframe header are misread.
            for (int j = 0; j < commandCount; ++j) {
                final int op = MainCanvas.scriptData[i++] & 0xFF;
                switch (op) {
                    // Sets the camera directly. A negative x names a zone, and the view takes that
                    // object's stored position. Opcode 12 with explicit coordinates subtracts 88
                    // and 82, so a target of 300,200 becomes view 212,118; 88 is half the
                    // 176-pixel screen width.
                    case 11:
                    case 12: {
                        MainCanvas.targetSet = false;
                        int camX = MainCanvas.readShortLE(MainCanvas.scriptData, i);
                        i += 2;
                        int camY = MainCanvas.readShortLE(MainCanvas.scriptData, i);
                        i += 2;
                        if (camX < 0) {
                            final int objectIndex = LevelManager.findZoneById(-camX);
                            final short[] object = Camera.itemData[objectIndex];
                            camX = object[2];
                            camY = object[3];
                        } else if (op == 12) {
                            camX -= 88;
                            camY -= 82;
                        }
                        // The last-view fields are set to -10000 together with every direct camera
                        // change here and in the camera interpolation below.
                        Camera.lastViewX = -10000;
                        Camera.lastViewY = -10000;
                        Camera.viewX = camX;
                        Camera.viewY = camY;
                        MainCanvas.scriptX = camX;
                        MainCanvas.scriptY = camY;
                        // A direct camera set stops any object following started by opcode 13.
                        MainCanvas.followObjectId = -1;
                        // A pending next screen id of 1 is cleared to -1 when the camera is set by
                        // script.
                        if (MainCanvas.nextScreenId == 1) {
                            MainCanvas.nextScreenId = -1;
                        }
                        break;
                    }
                    // Follow takes three operand bytes, but only the first, a character index
                    // relative to firstActiveEntry, is used. The i += 2 skips the other two.
                    case 13: {
                        final byte charIndex = MainCanvas.readByte(MainCanvas.scriptData, i++);
                        MainCanvas.followObjectId = MainCanvas.scriptChars[MainCanvas.firstActiveEntry + charIndex].props[13];
                        MainCanvas.targetSet = true;
                        i += 2;
                        break;
                    }
                    // Places the entry's part at a map position in 8.8 fixed point. When the entry
                    // has a character, it is also moved to the projected tile position.
                    case 21: {
                        final short posX = MainCanvas.readShortLE(MainCanvas.scriptData, i);
                        i += 2;
                        final short posY = MainCanvas.readShortLE(MainCanvas.scriptData, i);
                        i += 2;
                        MainCanvas.scriptParts[n].x = posX << 8;
                        MainCanvas.scriptParts[n].y = posY << 8;
                        // The character check matters because entries may have a part without a
                        // character.
                        if (MainCanvas.scriptChars[n] != null) {
                            Camera.projectTile(posX, posY, tilePos);
                            MainCanvas.scriptChars[n].moveTo(tilePos[0], tilePos[1]);
                        }
                        break;
                    }
                    case 22: {
                        final int anim = MainCanvas.scriptData[i++] & 0xFF;
                        MainCanvas.scriptParts[n].setAnimation(anim, false);
                        if (MainCanvas.scriptChars[n] != null) {
                            MainCanvas.scriptChars[n].dirty = true;
                        }
                        break;
                    }
                    // Opcodes 23 and 24 OR and clear transform bits on the part using a four-byte
                    // little-endian mask, e.g. 23 with mask 1 followed by 24 with mask 1 leaves
                    // bit 0 clear.
                    case 23: {
                        MainCanvas.scriptParts[n].transform |= MainCanvas.readIntLE(MainCanvas.scriptData, i);
                        i += 4;
                        break;
                    }
                    case 24: {
                        MainCanvas.scriptParts[n].transform &= ~MainCanvas.readIntLE(MainCanvas.scriptData, i);
                        i += 4;
                        break;
                    }
                    // Opcodes 31, 32 and 155 do nothing but skip their 4, 2 and 2 operand bytes.
                    case 31: {
                        i += 4;
                        break;
                    }
                    case 32: {
                        i += 2;
                        break;
                    }
                    // Operands: wait-mode byte, then a 16-bit duration. A duration of zero or less
                    // is stored as -1 in waitFrames.
                    case 100: {
                        MainCanvas.waitMode = MainCanvas.readByte(MainCanvas.scriptData, i++);
                        final short duration = MainCanvas.readShortLE(MainCanvas.scriptData, i);
                        i += 2;
                        MainCanvas.waitFrames = ((duration > 0) ? duration : -1);
                        break;
                    }
                    case 101: {
                        MainCanvas.waitCharacter = MainCanvas.scriptChars[MainCanvas.firstActiveEntry + MainCanvas.readByte(MainCanvas.scriptData, i++)];
                        break;
                    }
                    // All operands are read before the skipDialogs test, so skipping a dialog
                    // still keeps the command stream aligned; the same holds for the other dialog
                    // opcodes.
                    case 102: {
                        final short textKey = MainCanvas.readShortLE(MainCanvas.scriptData, i);
                        i += 2;
                        final byte keepLabel = MainCanvas.readByte(MainCanvas.scriptData, i++);
                        if (!MainCanvas.skipDialogs) {
                            MainCanvas.openDialog(744, MainCanvas.getText(textKey), null, 0);
                            if (keepLabel == 0) {
                                MainCanvas.showLabel = false;
                            }
                        }
                        break;
                    }
                    // Style byte 0 maps to 112, 2 to 67 and anything else to 110. Opcode 125 has
                    // one extra operand byte, and opcode 103 passes -1 in its place.
                    case 103:
                    case 125: {
                        final short textKey = MainCanvas.readShortLE(MainCanvas.scriptData, i);
                        i += 2;
                        final byte style = MainCanvas.readByte(MainCanvas.scriptData, i++);
                        final int entryId = MainCanvas.readByte(MainCanvas.scriptData, i++) & 0xFF;
                        byte extra = -1;
                        if (op == 125) {
                            extra = MainCanvas.readByte(MainCanvas.scriptData, i++);
                        }
                        if (!MainCanvas.skipDialogs) {
                            MainCanvas.queueDialog(MainCanvas.getText(textKey), (style == 0) ? 112 : ((style == 2) ? 67 : 110), Camera.findCharacter(entryId), extra, false, false);
                        }
                        break;
                    }
                    case 104: {
                        final short textKey = MainCanvas.readShortLE(MainCanvas.scriptData, i);
                        i += 2;
                        final byte entryId = MainCanvas.readByte(MainCanvas.scriptData, i++);
                        if (!MainCanvas.skipDialogs) {
                            MainCanvas.openDialog(743, MainCanvas.getText(textKey), Camera.findCharacter(entryId), -1);
                        }
                        break;
                    }
                    // Operands: text key, second text key, then two single bytes. A negative
                    // second key means no second paragraph. Java evaluates arguments left to
                    // right, so the first of the two bytes is the second argument and the last
                    // byte, tested for > 0, is the third.
                    case 105: {
                        final short textKey = MainCanvas.readShortLE(MainCanvas.scriptData, i);
                        i += 2;
                        String text = MainCanvas.getText(textKey);
                        final short secondKey = MainCanvas.readShortLE(MainCanvas.scriptData, i);
                        i += 2;
                        if (secondKey >= 0) {
                            text = text + "\n\n" + MainCanvas.getText(secondKey);
                        }
                        Character.addMessage(text, MainCanvas.readByte(MainCanvas.scriptData, i++), MainCanvas.readByte(MainCanvas.scriptData, i++) > 0);
                        break;
                    }
                    // Always consumes 15 operand bytes, three five-byte slots, even when some
                    // slots are unused. Opcode 146 sets absolute values on the player, with stat
                    // 42 in the first slot going through addMoney. Opcode 107 passes all three
                    // pairs to addStats. Stat 42 in the second or third slot goes to setStat like
                    // any other.
                    case 107:
                    case 146: {
                        // up to three (stat, value) pairs, 5 bytes each; a negative stat means unused
                        final int[] pairs = {-1, -1, -1, -1, -1, -1};
                        for (int k = 0; k < 3; ++k) {
                            final byte stat = MainCanvas.readByte(MainCanvas.scriptData, i);
                            if (stat >= 0) {
                                final int amount = MainCanvas.readIntLE(MainCanvas.scriptData, i + 1);
                                pairs[k << 1] = stat;
                                pairs[(k << 1) + 1] = amount;
                            }
                            i += 5;
                        }
                        if (op == 146) {
                            final Character player = MainCanvas.characters[0];
                            if (pairs[0] != -1) {
                                if (pairs[0] == 42) {
                                    MainCanvas.addMoney(pairs[1], true, false);
                                } else {
                                    player.setStat(pairs[0], pairs[1]);
                                }
                            }
                            if (pairs[2] != -1) {
                                player.setStat(pairs[2], pairs[3]);
                            }
                            if (pairs[4] != -1) {
                                player.setStat(pairs[4], pairs[5]);
                            }
                        } else {
                            Character.addStats(pairs[0], pairs[1], pairs[2], pairs[3], pairs[4], pairs[5]);
                        }
                        // Both opcodes clear pendingEvent to -1 after applying the stats.
                        MainCanvas.pendingEvent = -1;
                        break;
                    }
                    // Operands: text key, target-object byte, target-room byte. A byte of 255 in
                    // either target is passed as -1. With skipDialogs set, no notice, marker or
                    // pending flag is produced.
                    case 109: {
                        final short textKey = MainCanvas.readShortLE(MainCanvas.scriptData, i);
                        i += 2;
                        final int targetObject = MainCanvas.readByte(MainCanvas.scriptData, i++);
                        final int targetRoom = MainCanvas.readByte(MainCanvas.scriptData, i++);
                        if (!MainCanvas.skipDialogs) {
                            Character.pushNotice("!" + MainCanvas.getText(textKey));
                            Character.setMarker((targetObject == 255) ? -1 : targetObject, (targetRoom == 255) ? -1 : targetRoom);
                            Character.pendingFlag = true;
                        }
                        break;
                    }
                    // Sends a character toward another target. props[18] holds the target byte,
                    // action 61 is played and the entry's interpolation steps are zeroed so the
                    // script does not move it at the same time.
                    case 110: {
                        final int charIndex = MainCanvas.readByte(MainCanvas.scriptData, i++);
                        final int walkTarget = MainCanvas.readByte(MainCanvas.scriptData, i++);
                        final Character actor = MainCanvas.scriptChars[MainCanvas.firstActiveEntry + charIndex];
                        actor.props[18] = (byte) walkTarget;
                        actor.playAction(61, 0, 0);
                        actor.dirty = false;
                        MainCanvas.stepDx[MainCanvas.firstActiveEntry + charIndex] = 0;
                        MainCanvas.stepDy[MainCanvas.firstActiveEntry + charIndex] = 0;
                        break;
                    }
                    case 111: {
                        final byte charIndex = MainCanvas.readByte(MainCanvas.scriptData, i++);
                        MainCanvas.scriptChars[MainCanvas.firstActiveEntry + charIndex].approach(Camera.findCharacter(0xFF & MainCanvas.readByte(MainCanvas.scriptData, i++)));
                        MainCanvas.stepDx[MainCanvas.firstActiveEntry + charIndex] = 0;
                        MainCanvas.stepDy[MainCanvas.firstActiveEntry + charIndex] = 0;
                        break;
                    }
                    // Like opcode 110, but the target is a map point projected to tile coordinates
                    // into a walkTargetPos array, created once per character. props[18] is set to
                    // -2 instead of a target index.
                    case 112: {
                        final int charIndex = MainCanvas.readByte(MainCanvas.scriptData, i++);
                        final Character actor = MainCanvas.scriptChars[MainCanvas.firstActiveEntry + charIndex];
                        final int destX = MainCanvas.readShortLE(MainCanvas.scriptData, i);
                        i += 2;
                        final int destY = MainCanvas.readShortLE(MainCanvas.scriptData, i);
                        i += 2;
                        if (actor.walkTargetPos == null) {
                            actor.walkTargetPos = new int[2];
                        }
                        Camera.projectTile(destX, destY, actor.walkTargetPos);
                        actor.props[18] = -2;
                        actor.playAction(61, 0, 0);
                        actor.dirty = false;
                        MainCanvas.stepDx[MainCanvas.firstActiveEntry + charIndex] = 0;
                        MainCanvas.stepDy[MainCanvas.firstActiveEntry + charIndex] = 0;
                        break;
                    }
                    // Plays an action byte, passing bit 0 of the transform of the character's own
                    // part so the current facing bit is kept.
                    case 113: {
                        final Character actor = Camera.findCharacter(MainCanvas.readByte(MainCanvas.scriptData, i++) & 0xFF);
                        actor.playAction(MainCanvas.readByte(MainCanvas.scriptData, i++), MainCanvas.parts[actor.props[5]].transform & 1, 0);
                        actor.dirty = false;
                        break;
                    }
                    // Always reads four 16-bit operands, whose meaning depends on the effect.
                    // Effect 5 packs their low bytes into an RGB colour: 255, 128, 0 gives
                    // 0xFF8000, faded over the fourth value. Effects 3 and 4 start an iris
                    // transition, adding 25 to both y values and using direction -1 for 3 and 1
                    // for 4.
                    case 114: {
                        final byte effect = MainCanvas.readByte(MainCanvas.scriptData, i++);
                        final short redOrStartX = MainCanvas.readShortLE(MainCanvas.scriptData, i);
                        i += 2;
                        final short greenOrStartY = MainCanvas.readShortLE(MainCanvas.scriptData, i);
                        i += 2;
                        final short blueOrEndX = MainCanvas.readShortLE(MainCanvas.scriptData, i);
                        i += 2;
                        final short durationOrEndY = MainCanvas.readShortLE(MainCanvas.scriptData, i);
                        i += 2;
                        switch (effect) {
                            case 5: {
                                MainCanvas.startFade((redOrStartX & 0xFF) << 16 | (greenOrStartY & 0xFF) << 8 | blueOrEndX & 0xFF, durationOrEndY);
                                break;
                            }
                            case 6: {
                                MainCanvas.transitionDark = false;
                                break;
                            }
                            case 3:
                            case 4: {
                                MainCanvas.startIrisTransition(redOrStartX + 0, greenOrStartY + 25, blueOrEndX + 0, durationOrEndY + 25, (effect == 3) ? -1 : 1);
                                break;
                            }
                        }
                        break;
                    }
                    // An object byte of -1 stays -1; any other is taken unsigned. Only ids above 0
                    // set an object marker, else -1 is passed. The marker text id is passed minus
                    // one, so 0 becomes -1. Operand order: object, offset x, offset y, text,
                    // rumour key (16-bit), room.
                    case 115: {
                        int objectId = MainCanvas.readByte(MainCanvas.scriptData, i++);
                        if (objectId != -1) {
                            objectId &= 0xFF;
                        }
                        final byte offsetX = MainCanvas.readByte(MainCanvas.scriptData, i++);
                        final byte offsetY = MainCanvas.readByte(MainCanvas.scriptData, i++);
                        final byte markerTextId = MainCanvas.readByte(MainCanvas.scriptData, i++);
                        final short rumorTextId = MainCanvas.readShortLE(MainCanvas.scriptData, i);
                        i += 2;
                        MainCanvas.setRumor(rumorTextId);
                        MainCanvas.setMarkerRoom(MainCanvas.readByte(MainCanvas.scriptData, i++));
                        MainCanvas.setMarker((objectId > 0) ? objectId : -1, offsetX, offsetY, markerTextId - 1);
                        break;
                    }
                    case 116: {
                        MainCanvas.setMarkerRoom(MainCanvas.readByte(MainCanvas.scriptData, i++));
                        break;
                    }
                    case 117: {
                        GloftLVNI.playSoundLooped(MainCanvas.readByte(MainCanvas.scriptData, i++), MainCanvas.readByte(MainCanvas.scriptData, i++));
                        break;
                    }
                    // Writing flag 27 also resets roomDaysLeft to 7 before the flag is stored.
                    case 119: {
                        final byte flagIndex = MainCanvas.readByte(MainCanvas.scriptData, i++);
                        final byte flagValue = MainCanvas.readByte(MainCanvas.scriptData, i++);
                        if (flagIndex == 27) {
                            Character.roomDaysLeft = 7;
                        }
                        Camera.flags[flagIndex] = flagValue;
                        break;
                    }
                    // Starts another script by id while this entry keeps running.
                    case 120: {
                        final short scriptId = MainCanvas.readShortLE(MainCanvas.scriptData, i);
                        i += 2;
                        MainCanvas.startScript(scriptId);
                        break;
                    }
                    // Clears bit 0 of field 7 of the item found by id within indices 0 to
                    // itemCount - 1; opcode 136 sets the same bit.
                    case 121: {
                        final short objectId = MainCanvas.readShortLE(MainCanvas.scriptData, i);
                        i += 2;
                        final int objectIndex = Camera.findItemById(objectId, 0, Camera.itemCount - 1);
                        Camera.itemData[objectIndex][7] &= ~1;
                        break;
                    }
                    case 122: {
                        MainCanvas.setScene(MainCanvas.readByte(MainCanvas.scriptData, i++));
                        break;
                    }
                    case 123: {
                        MainCanvas.startRoom(MainCanvas.readByte(MainCanvas.scriptData, i++));
                        break;
                    }
                    // Sets or clears one bit of the 64-bit unlocked mask; the 1L keeps the shift
                    // 64-bit, so bits above 31 work. Opcode 154 does the same for activeMask.
                    case 124: {
                        final byte bit = MainCanvas.readByte(MainCanvas.scriptData, i++);
                        if (MainCanvas.readByte(MainCanvas.scriptData, i++) == 0) {
                            Character.unlockedMask &= ~(1L << bit);
                            break;
                        }
                        Character.unlockedMask |= 1L << bit;
                        break;
                    }
                    case 126: {
                        MainCanvas.setDecks(MainCanvas.readByte(MainCanvas.scriptData, i++), MainCanvas.readByte(MainCanvas.scriptData, i++));
                        break;
                    }
                    case 129: {
                        Camera.setRoomState(MainCanvas.readByte(MainCanvas.scriptData, i++), MainCanvas.readByte(MainCanvas.scriptData, i++));
                        break;
                    }
                    // The script is ended before the minigame starts. Minigame 0 is shooting,
                    // which receives the return-room byte; 1 is poker. Other values only end the
                    // script.
                    case 130: {
                        final byte minigame = MainCanvas.readByte(MainCanvas.scriptData, i++);
                        final byte returnRoom = MainCanvas.readByte(MainCanvas.scriptData, i++);
                        MainCanvas.endScript();
                        switch (minigame) {
                            case 0: {
                                MainCanvas.startShooting(returnRoom);
                                break;
                            }
                            case 1: {
                                MainCanvas.startPoker();
                                break;
                            }
                        }
                        break;
                    }
                    // Opcodes 131 and 132 set and clear bit 0 of the transform on the part the
                    // character's props[5] points to.
                    case 131: {
                        final Character actor = Camera.findCharacter(MainCanvas.scriptData[i++] & 0xFF);
                        MainCanvas.parts[actor.props[5] & 0xFF].transform |= 1;
                        break;
                    }
                    case 132: {
                        final Character actor = Camera.findCharacter(MainCanvas.scriptData[i++] & 0xFF);
                        MainCanvas.parts[actor.props[5] & 0xFF].transform &= ~1;
                        break;
                    }
                    // Owner byte 0 resets the character; any other value looks up an owner
                    // character and assigns it.
                    case 133: {
                        final byte charIndex = MainCanvas.readByte(MainCanvas.scriptData, i++);
                        final Character actor = MainCanvas.scriptChars[MainCanvas.firstActiveEntry + charIndex];
                        final byte ownerId = MainCanvas.readByte(MainCanvas.scriptData, i++);
                        if (ownerId == 0) {
                            actor.reset();
                            break;
                        }
                        actor.setOwner(Camera.findCharacter(ownerId));
                        break;
                    }
                    case 134: {
                        // three alternative scripts, picked by the current variant
                        final short firstScript = MainCanvas.readShortLE(MainCanvas.scriptData, i);
                        i += 2;
                        final short secondScript = MainCanvas.readShortLE(MainCanvas.scriptData, i);
                        i += 2;
                        final short thirdScript = MainCanvas.readShortLE(MainCanvas.scriptData, i);
                        i += 2;
                        short scriptId;
                        switch (MainCanvas.variantIndex) {
                            case 0:
                                scriptId = firstScript;
                                break;
                            case 1:
                                scriptId = secondScript;
                                break;
                            default:
                                scriptId = thirdScript;
                                break;
                        }
                        if (scriptId != -1) {
                            MainCanvas.startScript(scriptId);
                        }
                        break;
                    }
                    case 135: {
                        Character.mode = (MainCanvas.scriptData[i++] & 0xFF);
                        break;
                    }
                    case 136: {
                        final short objectId = MainCanvas.readShortLE(MainCanvas.scriptData, i);
                        i += 2;
                        final int objectIndex = Camera.findItemById(objectId, 0, Camera.itemCount - 1);
                        Camera.itemData[objectIndex][7] |= 1;
                        break;
                    }
                    case 137: {
                        // Both operands are read unsigned; Java evaluates them left to right, so
                        // the first byte is the first argument.
                        MainCanvas.setMinigameParam(MainCanvas.scriptData[i++] & 0xFF, MainCanvas.scriptData[i++] & 0xFF);
                        break;
                    }
                    // Operand length is variable, so the position after the update comes from
                    // applyCharacterUpdate.
                    case 138: {
                        i = MainCanvas.applyCharacterUpdate(i);
                        break;
                    }
                    // Operands: target (16-bit), a time value (16-bit), loop byte. A new timer is
                    // started only when none is pending. The room index stored marks which room it
                    // belongs to.
                    case 139: {
                        final short target = MainCanvas.readShortLE(MainCanvas.scriptData, i);
                        i += 2;
                        final short seconds = MainCanvas.readShortLE(MainCanvas.scriptData, i);
                        i += 2;
                        final int loop = MainCanvas.scriptData[i++] & 0xFF;
                        if (MainCanvas.pendingTimerIndex == -1) {
                            MainCanvas.pendingTimerIndex = MainCanvas.currentRoom;
                            MainCanvas.timerTarget = target;
                            // The arithmetic reduces to value × 1000, e.g. 90 becomes 90000. The
                            // 60L makes it 64-bit, so it cannot overflow.
                            MainCanvas.pendingTimer = seconds * 60L * 1000L / 60L;
                            MainCanvas.timerLoop = (loop != 0);
                        }
                        break;
                    }
                    case 140: {
                        Camera.cameraLocked = true;
                        break;
                    }
                    case 141: {
                        Camera.cameraLocked = false;
                        break;
                    }
                    case 142: {
                        MainCanvas.hideOffscreenMarker = MainCanvas.readByte(MainCanvas.scriptData, i++) == 1;
                        break;
                    }
                    // Opcodes 143 and 144 apply the update only when the character's stats[0] is 0
                    // or 1 respectively. The character byte is read without advancing i, so
                    // applyCharacterUpdate starts at that byte, and the skip of 6 covers it along
                    // with the rest of the operands.
                    case 143: {
                        final Character actor = Camera.findCharacter(MainCanvas.scriptData[i] & 0xFF);
                        if (actor.stats[0] == 0) {
                            i = MainCanvas.applyCharacterUpdate(i);
                            break;
                        }
                        i += 6;
                        break;
                    }
                    case 144: {
                        final Character actor = Camera.findCharacter(MainCanvas.scriptData[i] & 0xFF);
                        if (actor.stats[0] == 1) {
                            i = MainCanvas.applyCharacterUpdate(i);
                            break;
                        }
                        i += 6;
                        break;
                    }
                    // Unlocks the first nine level bits at once, the same nine the map screen
                    // counts.
                    case 145: {
                        for (int bit = 0; bit < 9; ++bit) {
                            Character.unlockedMask |= 1L << bit;
                        }
                        break;
                    }
                    case 147: {
                        final short textKey = MainCanvas.readShortLE(MainCanvas.scriptData, i);
                        i += 2;
                        if (!MainCanvas.skipDialogs) {
                            MainCanvas.openDialog(745, MainCanvas.getText(textKey), null, -1);
                        }
                        break;
                    }
                    case 149: {
                        // Takes no operands; it only clears hudVisible.
                        Camera.hudVisible = false;
                        break;
                    }
                    // Adds the value × 1000 to elapsed time in 64-bit arithmetic, e.g. 5 adds
                    // 5000.
                    case 150: {
                        final short seconds = MainCanvas.readShortLE(MainCanvas.scriptData, i);
                        i += 2;
                        Camera.elapsedTime += seconds * 60L * 1000L / 60L;
                        break;
                    }
                    // Sets the owner field to a raw id byte rather than looking up a character as
                    // opcode 133 does.
                    case 151: {
                        final int entryId = MainCanvas.readByte(MainCanvas.scriptData, i++) & 0xFF;
                        final int ownerId = MainCanvas.readByte(MainCanvas.scriptData, i++) & 0xFF;
                        Camera.findCharacter(entryId).owner = ownerId;
                        break;
                    }
                    // A zero byte blanks the whole 176x220 screen to black immediately through
                    // MainCanvas.graphics.
                    case 153: {
                        if (MainCanvas.readByte(MainCanvas.scriptData, i++) == 0) {
                            MainCanvas.graphics.setColor(0);
                            MainCanvas.graphics.setClip(0, 0, 176, 220);
                            MainCanvas.graphics.fillRect(0, 0, 176, 220);
                        }
                        break;
                    }
                    case 154: {
                        final byte bit = MainCanvas.readByte(MainCanvas.scriptData, i++);
                        if (MainCanvas.readByte(MainCanvas.scriptData, i++) == 0) {
                            Character.activeMask &= ~(1L << bit);
                            break;
                        }
                        Character.activeMask |= 1L << bit;
                        break;
                    }
                    case 155: {
                        i += 2;
                        break;
                    }
                    // Unknown opcodes consume no operand bytes, so whatever follows is read as the
                    // next opcode.
                    default: {
                        break;
                    }
                }
            }
            // Steps are cleared after every keyframe and recomputed below only for the next
            // keyframe's motion, so an entry with no following move stays still.
            MainCanvas.stepDx[n] = 0;
            MainCanvas.stepDy[n] = 0;
            // Records the start of the keyframe just executed before scriptPos moves on.
            MainCanvas.entryTargets[n] = MainCanvas.scriptPos[n];
            // entryEnds marks where this entry's data stops. Reaching it finishes the entry, and
            // its character stops being marked dirty.
            if (i >= MainCanvas.entryEnds[n]) {
                MainCanvas.scriptPos[n] = -1;
                if (MainCanvas.scriptChars[n] != null) {
                    MainCanvas.scriptChars[n].dirty = false;
                }
            }
            else {
                // look ahead at the next keyframe to compute the per-tick movement
                MainCanvas.scriptPos[n] = i;
                // The tick of the next keyframe is read so movement can be spread over the ticks
                // until it fires.
                final int tick = MainCanvas.entryTimers[n];
                final short nextTick = MainCanvas.readShortLE(MainCanvas.scriptData, i);
                // Entry type 1 drives the camera, type 2 a part or character; other types never
                // interpolate.
                switch (MainCanvas.entryTypes[n]) {
                    case 1: {
                        // While an object is followed, interpolation is skipped, except for an
                        // empty keyframe at tick 0.
                        if (MainCanvas.followObjectId >= 0 && (tick != 0 || commandCount != 0)) {
                            break;
                        }
                        // Offset 3 is the next keyframe's first opcode: 2 tick bytes plus 1 count
                        // byte come first. Only a camera set (11 or 12) as the first command is
                        // interpolated, and a negative y operand at offset 6 cancels the motion.
                        if ((MainCanvas.scriptData[i + 3] != 11 && MainCanvas.scriptData[i + 3] != 12) || MainCanvas.readShortLE(MainCanvas.scriptData, i + 6) < 0) {
                            MainCanvas.stepDx[n] = 0;
                            MainCanvas.stepDy[n] = 0;
                            break;
                        }
                        // The x operand of the next camera command; a negative value names a zone,
                        // as in the immediate handling of opcodes 11 and 12.
                        final short destKey = MainCanvas.readShortLE(MainCanvas.scriptData, i + 4);
                        int destX;
                        int destY;
                        if (destKey < 0) {
                            final int objectIndex = LevelManager.findZoneById(-destKey);
                            final short[] object = Camera.itemData[objectIndex];
                            destX = object[2] << 8;
                            destY = object[3] << 8;
                        }
                        else {
                            destX = destKey << 8;
                            destY = MainCanvas.readShortLE(MainCanvas.scriptData, i + 6) << 8;
                        }
                        // Distances are in 8.8 fixed point and divided evenly. From view x 100 to
                        // target 148 over 12 ticks, (148 - 100) × 256 / 12 = 1024 per tick, i.e. 4
                        // pixels. Integer division drops any remainder, and the keyframe then sets
                        // the exact position.
                        final int ticks = nextTick - tick;
                        MainCanvas.scriptX = Camera.viewX << 8;
                        MainCanvas.scriptY = Camera.viewY << 8;
                        // Opcode 11 and zone targets are used as they are. Opcode 12 with
                        // coordinates subtracts the same 88 and 82 that the immediate command
                        // does, so the camera arrives where the keyframe will set it.
                        if (MainCanvas.scriptData[i + 3] == 11 || destKey < 0) {
                            MainCanvas.stepDx[n] = (destX - MainCanvas.scriptX) / ticks;
                            MainCanvas.stepDy[n] = (destY - MainCanvas.scriptY) / ticks;
                            break;
                        }
                        destX -= 88 << 8;
                        destY -= 82 << 8;
                        MainCanvas.stepDx[n] = (destX - MainCanvas.scriptX) / ticks;
                        MainCanvas.stepDy[n] = (destY - MainCanvas.scriptY) / ticks;
                        break;
                    }
                    case 2: {
                        // Only a position command (opcode 21) as the next keyframe's first command
                        // produces movement for type 2.
                        if (MainCanvas.scriptData[i + 3] == 21) {
                            final short destX = MainCanvas.readShortLE(MainCanvas.scriptData, i + 4);
                            final short destY = MainCanvas.readShortLE(MainCanvas.scriptData, i + 6);
                            // Without a character, the part moves in 8.8 map coordinates. With
                            // one, the character moves in projected tile coordinates and is marked
                            // dirty only when some step is non-zero.
                            if (MainCanvas.scriptChars[n] == null) {
                                MainCanvas.stepDx[n] = ((destX << 8) - MainCanvas.scriptParts[n].x) / (nextTick - tick);
                                MainCanvas.stepDy[n] = ((destY << 8) - MainCanvas.scriptParts[n].y) / (nextTick - tick);
                                break;
                            }
                            Camera.projectTile(destX, destY, tilePos);
                            MainCanvas.stepDx[n] = (tilePos[0] - MainCanvas.scriptChars[n].position[0]) / (nextTick - tick);
                            MainCanvas.stepDy[n] = (tilePos[1] - MainCanvas.scriptChars[n].position[1]) / (nextTick - tick);
                            if (MainCanvas.stepDx[n] == 0 && MainCanvas.stepDy[n] == 0) {
                                break;
                            }
                            MainCanvas.scriptChars[n].dirty = true;
                        }
                        break;
                    }
                }
            }
        }
        else if ((MainCanvas.entryFlags[n] & 0x1) != 0x0) {
            // Steps are applied only to entries with bit 0 of entryFlags set; for the others,
            // motion happens only at keyframes.
            switch (MainCanvas.entryTypes[n]) {
                case 1: {
                    // With no motion, the camera fields are left untouched.
                    if (MainCanvas.stepDx[n] == 0 && MainCanvas.stepDy[n] == 0) {
                        break;
                    }
                    Camera.lastViewX = -10000;
                    Camera.lastViewY = -10000;
                    // The 8.8 camera position accumulates fractions across ticks; the view gets
                    // the integer part, e.g. scriptX 25600 plus 1024 gives 26624, so viewX becomes
                    // 104.
                    MainCanvas.scriptX += MainCanvas.stepDx[n];
                    MainCanvas.scriptY += MainCanvas.stepDy[n];
                    Camera.viewX = MainCanvas.scriptX >> 8;
                    Camera.viewY = MainCanvas.scriptY >> 8;
                    break;
                }
                case 2: {
                    // The part and the character each receive the same step, in their own
                    // coordinate systems.
                    MainCanvas.scriptParts[n].x += MainCanvas.stepDx[n];
                    MainCanvas.scriptParts[n].y += MainCanvas.stepDy[n];
                    if (MainCanvas.scriptChars[n] != null) {
                        final int newX = MainCanvas.scriptChars[n].position[0] + MainCanvas.stepDx[n];
                        final int newY = MainCanvas.scriptChars[n].position[1] + MainCanvas.stepDy[n];
                        MainCanvas.scriptChars[n].moveTo(newX, newY);
                    }
                    break;
                }
            }
        }
        // Reached on every tick the entry is still running, including the tick that ends it.
        return false;
    }

    
/**
 * Writes the game state only when write is true and skipApply is false. Every other combination
 * reads the first record into saveBuffer. rawOnly stops after the bytes are copied; otherwise,
 * unless skipApply is set, part of the buffer is applied back to global state. Returns false when
 * no record exists, on any exception, and when more than 25 extra characters would need saving.
 * The enumeration and store are closed in every case.
 */
public static boolean saveOrLoad(final boolean write, final boolean skipApply, final boolean rawOnly) {
        RecordStore store = null;
        RecordEnumeration records = null;
        try {
            // The 3654-byte image is created once and reused for every save and load.
            if (MainCanvas.saveBuffer == null) {
                MainCanvas.saveBuffer = new byte[3654];
            }
            // The true argument creates the record store if it does not exist yet.
            store = RecordStore.openRecordStore("LasVegasNights" + 0, true);
            // No filter or comparator, and the enumeration is not kept updated, so it reflects the
            // records present when opened.
            records = store.enumerateRecords(null, null, false);
            // skipApply forces a read even when write is true.
            if (skipApply || !write) {
                byte[] data;
                try {
                    // Only the first record returned is used. With no records, nextRecordId throws
                    // InvalidRecordIDException and the method reports failure.
                    data = store.getRecord(records.nextRecordId());
                }
                catch (InvalidRecordIDException ex) {
                    records.reset();
                    return false;
                }
                // The record holds run-length encoded data; it is expanded into a full-size image
                // before anything is read.
                final byte[] decoded = new byte[3654];
                MainCanvas.rleDecode(data, decoded);
                if (decoded.length < 3654) {
                    return false;
                }
                // The whole decoded image replaces saveBuffer, so a following save starts from the
                // loaded bytes.
                System.arraycopy(decoded, 0, MainCanvas.saveBuffer, 0, decoded.length);
                if (rawOnly) {
                    return true;
                }
                // Only room, bonus bits, markers, timer, camera lock, day counter, two flags,
                // score, music, sound, contact buffers and name bytes are applied here. Stats,
                // positions, flags and the character records stay in saveBuffer.
                if (!skipApply) {
                    MainCanvas.currentRoom = MainCanvas.saveBuffer[71];
                    MainCanvas.bonusBits = MainCanvas.readInt(MainCanvas.saveBuffer, 145);
                    for (int i = 0; i < 9; ++i) {
                        // Markers are nine big-endian shorts at 149 to 166, the same places the
                        // write branch uses.
                        MainCanvas.marker[i] = (short)MainCanvas.readUShortBE(MainCanvas.saveBuffer, 149 + (i << 1));
                    }
                    MainCanvas.pendingTimerIndex = MainCanvas.saveBuffer[175];
                    MainCanvas.timerTarget = MainCanvas.readUShortBE(MainCanvas.saveBuffer, 176);
                    MainCanvas.pendingTimer = MainCanvas.readLong(MainCanvas.saveBuffer, 178);
                    MainCanvas.timerLoop = (MainCanvas.saveBuffer[186] == 1);
                    Camera.cameraLocked = (MainCanvas.saveBuffer[187] == 1);
                    Character.roomDaysLeft = MainCanvas.saveBuffer[188];
                    Character.stateB = MainCanvas.saveBuffer[189];
                    Character.hasBonus = (MainCanvas.saveBuffer[190] == 1);
                    // The score sits in the first two bytes, ahead of the stat block that starts
                    // at offset 2.
                    Character.score = (short)MainCanvas.readUShortBE(MainCanvas.saveBuffer, 0);
                    MainCanvas.musicId = MainCanvas.saveBuffer[192];
                    MainCanvas.sfxId = MainCanvas.saveBuffer[193];
                    System.arraycopy(MainCanvas.saveBuffer, 194, Character.calledContacts, 0, 5);
                    System.arraycopy(MainCanvas.saveBuffer, 199, Character.bufT, 0, 5);
                    System.arraycopy(MainCanvas.saveBuffer, 1394, Character.nameBytes, 0, 17);
                    Camera.recordLoaded = true;
                }
            }
            else {
                // Every region of the image is rewritten from live state, so the layout here must
                // match the offsets the load branch reads.
                final Character player = MainCanvas.characters[0];
                // Player stats are stored one byte each from offset 2, truncated to their low 8
                // bits.
                for (int i = 0; i < Character.STAT_COUNT; ++i) {
                    MainCanvas.saveBuffer[i + 2] = (byte)player.stats[i];
                }
                // Position x and y and the money stat are 32-bit big-endian at 59, 63 and 67; the
                // current room is one byte at 71.
                MainCanvas.writeIntBE(player.position[0], MainCanvas.saveBuffer, 59);
                MainCanvas.writeIntBE(player.position[1], MainCanvas.saveBuffer, 63);
                MainCanvas.writeIntBE(player.stats[42], MainCanvas.saveBuffer, 67);
                MainCanvas.saveBuffer[71] = (byte)MainCanvas.currentRoom;
                // Elapsed time takes 8 bytes at 72, followed by 32 flag bytes at 80 and 16
                // room-state bytes at 112.
                MainCanvas.writeLongBE(Camera.elapsedTime, MainCanvas.saveBuffer, 72);
                System.arraycopy(Camera.flags, 0, MainCanvas.saveBuffer, 80, 32);
                System.arraycopy(Camera.roomState, 0, MainCanvas.saveBuffer, 112, 16);
                MainCanvas.writeIntBE(MainCanvas.bonusBits, MainCanvas.saveBuffer, 145);
                for (int i = 0; i < 9; ++i) {
                    MainCanvas.writeShortBE(MainCanvas.marker[i], MainCanvas.saveBuffer, 149 + (i << 1));
                }
                // The 64-bit camera state fills 167 to 174, just ahead of the timer fields at 175
                // to 186.
                MainCanvas.writeLongBE(Camera.getCameraState(), MainCanvas.saveBuffer, 167);
                MainCanvas.saveBuffer[175] = (byte)MainCanvas.pendingTimerIndex;
                MainCanvas.writeShortBE((short)MainCanvas.timerTarget, MainCanvas.saveBuffer, 176);
                MainCanvas.writeLongBE(MainCanvas.pendingTimer, MainCanvas.saveBuffer, 178);
                MainCanvas.saveBuffer[186] = (byte)(MainCanvas.timerLoop ? 1 : 0);
                MainCanvas.saveBuffer[187] = (byte)(Camera.cameraLocked ? 1 : 0);
                MainCanvas.saveBuffer[188] = Character.roomDaysLeft;
                MainCanvas.saveBuffer[189] = (byte)Character.stateB;
                MainCanvas.saveBuffer[190] = (byte)(Character.hasBonus ? 1 : 0);
                MainCanvas.writeShortBE(Character.score, MainCanvas.saveBuffer, 0);
                MainCanvas.saveBuffer[192] = MainCanvas.musicId;
                MainCanvas.saveBuffer[193] = MainCanvas.sfxId;
                System.arraycopy(Character.calledContacts, 0, MainCanvas.saveBuffer, 194, 5);
                System.arraycopy(Character.bufT, 0, MainCanvas.saveBuffer, 199, 5);
                // The unlocked mask fills 128 to 135, followed by nine one-byte unlocked flags at
                // 136 to 144. The active mask sits far away at 1421 to 1428.
                MainCanvas.writeLongBE(Character.unlockedMask, MainCanvas.saveBuffer, 128);
                MainCanvas.writeLongBE(Character.activeMask, MainCanvas.saveBuffer, 1421);
                for (int i = 0; i < 9; ++i) {
                    MainCanvas.saveBuffer[i + 136] = (byte)(Character.unlocked[i] ? 1 : 0);
                }
                // Sixteen 64-bit owned-item words fill 204 to 331; 56 counters follow as 16-bit
                // values at 332 to 443.
                for (int i = 0; i < 16; ++i) {
                    MainCanvas.writeLongBE(Character.ownedItems[i], MainCanvas.saveBuffer, 204 + (i << 3));
                }
                for (int i = 0; i < 56; ++i) {
                    MainCanvas.writeShortBE((short)Character.counters[i], MainCanvas.saveBuffer, 332 + (i << 1));
                }
                // player.extra is copied in full from 444. The timer stamps begin at 484, so it
                // must be at most 40 bytes long.
                System.arraycopy(player.extra, 0, MainCanvas.saveBuffer, 444, player.extra.length);
                // Up to 64 stamps of 8 bytes at 484 to 995. Slots at or beyond timerStamps.length
                // are not written and keep what saveBuffer held before.
                for (int i = 0; i < 64; ++i) {
                    if (i < Camera.timerStamps.length) {
                        MainCanvas.writeLongBE(Camera.timerStamps[i], MainCanvas.saveBuffer, 484 + (i << 3));
                    }
                }
                // Twenty-five contact bytes at 996, then 168 tile bytes at 1021 to 1188.
                for (int i = 0; i < 25; ++i) {
                    MainCanvas.saveBuffer[i + 996] = (byte)Character.contacts[i];
                }
                for (int i = 0; i < 168; ++i) {
                    MainCanvas.saveBuffer[i + 1021] = (byte)Character.tileMap[i];
                }
                MainCanvas.writeIntBE(Character.labelBytes, MainCanvas.saveBuffer, 1189);
                // Up to 200 characters, each cut to its low 8 bits, at 1193 to 1392, padded with
                // zeros. Longer text is truncated.
                for (int i = 0; i < 200; ++i) {
                    if (i < Character.textData.length()) {
                        MainCanvas.saveBuffer[i + 1193] = (byte)Character.textData.charAt(i);
                    }
                    else {
                        MainCanvas.saveBuffer[i + 1193] = 0;
                    }
                }
                // The selected location takes one byte at 1393, and the 17 name bytes follow at
                // 1394 to 1410.
                MainCanvas.saveBuffer[1393] = (byte)Character.selected;
                System.arraycopy(Character.nameBytes, 0, MainCanvas.saveBuffer, 1394, 17);
                // The first 10 characters of the name text, each cut to 8 bits, at 1411 to 1420.
                // Shorter names are padded with -127 rather than zero.
                for (int i = 0; i < 10; ++i) {
                    if (i < MainCanvas.nameText.length()) {
                        MainCanvas.saveBuffer[i + 1411] = (byte)MainCanvas.nameText.charAt(i);
                    }
                    else {
                        MainCanvas.saveBuffer[i + 1411] = -127;
                    }
                }
                // up to 25 further characters, 89 bytes each
                int savedCount = 0;
                // Each saved character is one 89-byte record from 1429: index, slot, stats from
                // +2, 21 property bytes at +58 and 10 saved bytes at +79. The third record
                // (savedCount 2) starts at 1429 + 178 = 1607. The last of the 25 records ends at
                // 3653, the end of the image.
                for (int charIndex = 1; charIndex < MainCanvas.characters.length; ++charIndex) {
                    final Character npc = MainCanvas.characters[charIndex];
                    final int offset = 1429 + savedCount * 89;
                    // Only characters with a saved array are stored; records are packed in order
                    // with no gaps.
                    if (npc != null && npc.saved != null) {
                        // A 26th character makes the whole save fail before anything is written to
                        // the store.
                        if (savedCount >= 25) {
                            return false;
                        }
                        MainCanvas.saveBuffer[offset] = (byte)charIndex;
                        MainCanvas.saveBuffer[offset + 1] = npc.slot;
                        for (int i = 0; i < Character.STAT_COUNT; ++i) {
                            // Stat 1 is stored minus 477 so it fits a byte, e.g. 500 becomes 23;
                            // other stats are stored as their low 8 bits.
                            if (i == 1) {
                                MainCanvas.saveBuffer[offset + 2 + i] = (byte)(npc.stats[i] - 477);
                            }
                            else {
                                MainCanvas.saveBuffer[offset + 2 + i] = (byte)npc.stats[i];
                            }
                        }
                        System.arraycopy(npc.props, 0, MainCanvas.saveBuffer, offset + 58, 21);
                        // savePose runs before the saved bytes are copied, so characters below
                        // index 28 that can save contribute their current pose.
                        if (charIndex < 28 && npc.canSave()) {
                            npc.savePose();
                        }
                        for (int i = 0; i < 10; ++i) {
                            MainCanvas.saveBuffer[offset + 79 + i] = npc.saved[i];
                        }
                        ++savedCount;
                    }
                }
                // Unused records get index 0. Stored indices start at 1 because the player is
                // characters[0], so 0 marks an empty record.
                while (savedCount < 25) {
                    MainCanvas.saveBuffer[1429 + savedCount * 89] = 0;
                    ++savedCount;
                }
                // The encoded buffer is a fixed 2048 bytes, and all of it is written whatever
                // length the encoding took.
                final byte[] encoded = new byte[2048];
                MainCanvas.rleEncode(MainCanvas.saveBuffer, encoded);
                // The first existing record is overwritten, so the store keeps a single save; a
                // new record is added only into an empty store.
                if (records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), encoded, 0, encoded.length);
                }
                else {
                    store.addRecord(encoded, 0, encoded.length);
                }
            }
            return true;
        }
        catch (Exception ex) {
            // Any failure, including record store errors and array index errors, is reported only
            // as false.
            return false;
        }
        finally {
            // Runs on every return, including the early ones, so the enumeration and store never
            // stay open. A failure to close is ignored.
            if (records != null) {
                records.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (RecordStoreException ex) {}
            }
            // A garbage collection is requested after each save or load.
            System.gc();
        }
    }
}
