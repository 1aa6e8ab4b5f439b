/**
 * Runs one frame of the game loop, and only while the global gameState is 7, working almost
 * entirely on static state held in MainCanvas, Camera, Character and LevelManager. Each call has
 * three phases. First, a switch on screenId handles input and logic. Next, the world is drawn if
 * the current screen allows it, and a second switch on screenId draws overlays and makes further
 * decisions. Last come the HUD, load and wipe handling and the commit step. Most branches ask for
 * a new screen by writing nextScreenId, which the commit at the end copies into screenId while
 * resetting screenFrame. Branches that change gameState, return early or set screenId to -1 skip
 * the later phases for that frame.
 */
public final class GameTicker {

  /**
   * Each phase reads flags left by earlier phases of the same call. Examples are nextScreenId,
   * forceRedraw and Camera.dirty. Reordering blocks changes which screen is committed and what
   * gets redrawn. A negative keyStates entry is what every key test here treats as a press.
   */
  public static void update() {
        String s;
        switch (MainCanvas.gameState) {
            case 7: {
                AnimatedPart playerPart = MainCanvas.parts[0];
                Character player = MainCanvas.characters[0];
                // Game time only advances on screens 0, 5, 16 and 104, and only when the game is
                // not frozen and slots[3] is 0. On all other screens the clock, the pending timer
                // and the player update stand still.
                if (((MainCanvas.screenId == 0) || (MainCanvas.screenId == 5) || (MainCanvas.screenId == 16) || (MainCanvas.screenId == 104)) && (!MainCanvas.frozen) && (MainCanvas.slots[3] == 0)) {
                    // timeScale is a percentage, so 100 is normal speed. For example, a frameDelta
                    // of 50 with the timeScale of 8000 set by screen 103 gives 50*8000/100 = 4000
                    // units. Multiplying before dividing keeps precision for small deltas.
                    long scaledDelta = MainCanvas.frameDelta * Camera.timeScale / 100L;
                    Camera.elapsedTime += scaledDelta;
                    // The pending timer counts down in scaled time only while an index is set. It
                    // is clamped at 0, so screen 0 can test for exactly 0 when it fires the timer.
                    if (MainCanvas.pendingTimerIndex != -1) {
                        if (MainCanvas.pendingTimer > 0L) {
                            MainCanvas.pendingTimer -= scaledDelta;
                        }
                        if (MainCanvas.pendingTimer < 0L) {
                            MainCanvas.pendingTimer = 0L;
                        }
                    }
                    // On screens 5 and 104 the clock is pinned to the deadline, so elapsedTime
                    // never runs past it. Screen 104 relies on this to end its time skip exactly
                    // at the deadline.
                    if (((MainCanvas.screenId == 5) || (MainCanvas.screenId == 104)) && (Camera.elapsedTime > Camera.deadline)) {
                        Camera.elapsedTime = Camera.deadline;
                    }
                    player.update();
                    Character.setFrozen(false);
                }
                // Runs every frame in state 7, whether or not the clock gate above passed.
                MainCanvas.updateMoney();
                switch (MainCanvas.screenId) {
                    case 0:
                        // With cheatsEnabled, key 6 leaves state 7 for state 11. The rest of
                        // screen 0's logic still runs this frame, but the gameState check after
                        // the switch then skips rendering.
                        if ((MainCanvas.keyStates[6] < 0) && (MainCanvas.cheatsEnabled)) {
                            MainCanvas.gameState = 11;
                        }
                        // The timer fires only when it has reached 0 and the player is in the room
                        // it belongs to. The index is reset to -1 before the script starts, so it
                        // fires once. A timer that hits 0 in another room waits until the player
                        // enters its room.
                        if (MainCanvas.pendingTimerIndex == MainCanvas.currentRoom && MainCanvas.pendingTimer == 0L) {
                            MainCanvas.pendingTimerIndex = -1;
                            MainCanvas.startScript(MainCanvas.timerTarget);
                        }
                        // The idle time keeps growing while screen 0 is showing. It is reset to 0
                        // by the panel screens and by the hint-closing screen 75, and the portrait
                        // logic further down tests it for non-zero.
                        Character.idleTime += MainCanvas.frameDelta;
                        if (!MainCanvas.frozen) {
                            MainCanvas.handleMovement();
                            Character.updateAll();
                            // A select press is resolved in a fixed priority: a selected character
                            // first, then a selected table, then a selected door. stackTop is
                            // zeroed first, so any panel opened from here starts with an empty
                            // navigation stack.
                            if (MainCanvas.selectPressed) {
                                MainCanvas.stackTop = 0;
                                if (Camera.selectedCharacter >= 0) {
                                    Character target = MainCanvas.characters[Camera.selectedCharacter];
                                    MainCanvas.runActionWithTarget(6, Camera.selectedCharacter, 0);
                                    // When flags[25] holds a positive id, the target's props[6]
                                    // equals it, and the current room differs from flags[24], the
                                    // character is answered with text 663. dialogDone is then set
                                    // instead of starting the talk, so no panel opens.
                                    byte flaggedId = Camera.flags[25];
                                    if ((flaggedId > 0) && (target.props[6] == flaggedId) && (Camera.flags[24] != MainCanvas.currentRoom)) {
                                        Character.showTextId(663);
                                        Character.dialogDone = true;
                                    } else if (!MainCanvas.cutscene) {
                                        // props[7] is filled only while it is -1. The first
                                        // selection stores the animation index of the part named
                                        // by props[5], and later selections keep that first value.
                                        if (target.props[7] == -1) {
                                            target.props[7] = (byte) MainCanvas.parts[target.props[5]].animIndex;
                                        }
                                        Character.talkTo(Camera.selectedCharacter);
                                        // talkTo can end the exchange itself by setting
                                        // dialogDone. The conversation panel is opened only when
                                        // it did not.
                                        if (!Character.dialogDone) {
                                            Camera.openPanel(MainCanvas.graphics, true);
                                        }
                                    }
                                } else if (Camera.selectedTable >= 0) {
                                    MainCanvas.runActionWithTarget(7, Camera.selectedTable, 0);
                                    if (!MainCanvas.cutscene) {
                                        Camera.openTable(Camera.selectedTable);
                                        // The table panel (panel 3) opens only if openTable
                                        // produced at least one action. With no actions the player
                                        // stays on screen 0.
                                        if (Camera.tableActionCount > 0) {
                                            Camera.changePanel(MainCanvas.graphics, 3);
                                        }
                                    }
                                } else if (Camera.selectedDoor >= 0) {
                                    MainCanvas.runAction(9, MainCanvas.currentRoom);
                                    // Door data field 5 chooses the outcome. Zero or more gives a
                                    // two-item menu whose first id is the destination plus 185,
                                    // which screen 23 turns back into a room by subtracting 185.
                                    // -1 gives a one-item menu with only id 475. -2 does nothing
                                    // beyond the action run above. Any other negative value
                                    // switches to gameState 15.
                                    short destination = Camera.itemData[Camera.selectedDoor][5];
                                    if (destination >= 0) {
                                        MainCanvas.setMenuItems(2, 0, true);
                                        MainCanvas.menuIds[0] = destination + 185;
                                        MainCanvas.menuIds[1] = 475;
                                    } else if (destination != -2) {
                                        if (destination != -1) {
                                            MainCanvas.subState = -1;
                                            MainCanvas.gameState = 15;
                                            // This break leaves the screen switch, skipping the
                                            // soft-key and selection logic below. The gameState
                                            // check after the switch then ends the frame, because
                                            // the state is no longer 7.
                                            break;
                                        }
                                        MainCanvas.setMenuItems(1, 0, true);
                                        MainCanvas.menuIds[0] = 475;
                                    }
                                    // Both menu cases, the destination-plus-475 menu and the
                                    // 475-only menu, share this setup and hand over to screen 24.
                                    // Destination -2 falls past it with no screen change.
                                    if (destination >= -1) {
                                        MainCanvas.subState = 0;
                                        MainCanvas.menuState[2] = 476;
                                        MainCanvas.menuState[3] = 664;
                                        MainCanvas.menuState[5] = 23;
                                        MainCanvas.nextScreenId = 24;
                                    }
                                }
                            }
                        }
                        // When handleSoftKeys returns true, the rest of screen 0's per-frame logic
                        // is skipped for this frame.
                        if (!MainCanvas.handleSoftKeys()) {
                            MainCanvas.updateIdleAnimation();
                            if (MainCanvas.nextScreenId == -1) {
                                // Selection is only refreshed when no other screen is pending. A
                                // Character.state above 6 clears the character and table
                                // selection. Otherwise, standing on an exit door runs action 1 for
                                // that door instead of picking the nearest object.
                                if (Character.state > 6) {
                                    Camera.selectedCharacter = -1;
                                    Camera.selectedTable = -1;
                                } else if (!Camera.isOnExitDoor(player.position[0], player.position[1])) {
                                    Camera.selectNear(player.position[0], player.position[1]);
                                } else {
                                    MainCanvas.runAction(1, Camera.selectedDoor);
                                }
                            }
                            // Queued messages go to screen 15 only after the first frame of screen
                            // 0 and while Camera.dirty is clear. Otherwise a pendingMessage leads
                            // to screen 33 with subState reset.
                            if ((MainCanvas.screenFrame > 0) && (!Camera.dirty) && (Character.messages.size() > 0)) {
                                MainCanvas.nextScreenId = 15;
                            } else if (Character.pendingMessage != null) {
                                MainCanvas.subState = 0;
                                MainCanvas.nextScreenId = 33;
                            }
                            // Tile flag bit 4096 forces Character.state to 85. prevState is saved
                            // only while the state is 6 or less, so standing on the tile for
                            // several frames does not overwrite the saved value with 85. Off such
                            // tiles, state is set from prevState on every screen-0 frame that has
                            // no pending screen.
                            if (MainCanvas.screenId == 0 && MainCanvas.nextScreenId == -1) {
                                int tileFlags = LevelManager.getTileAt(player.position[0], player.position[1]);
                                if ((tileFlags & 4096) != 0) {
                                    if (Character.state <= 6) {
                                        Character.prevState = Character.state;
                                    }
                                    Character.state = 85;
                                } else {
                                    Character.state = Character.prevState;
                                }
                            }
                            // A pending save is consumed here and goes to screen 98, which runs
                            // the fee check keyed by flags[27].
                            if (MainCanvas.pendingSave) {
                                MainCanvas.nextScreenId = 98;
                                MainCanvas.pendingSave = false;
                            }
                        }
                        break;
                    // This screen tries to start the action under the cursor. If the price is more
                    // than the player's stats[42], text 535 is shown and the screen returns to 0.
                    case 2:
                        if (MainCanvas.screenFrame == 0) {
                            Camera.drawFrame(MainCanvas.graphics, false, true);
                        }
                        if (Camera.isReady(false, false)) {
                            int price = Camera.getActionPrice();
                            if (price > player.stats[42]) {
                                Character.showText(GloftLVNI.getString(535));
                                MainCanvas.nextScreenId = 0;
                            } else {
                                int slot = Camera.cursorSlots[MainCanvas.cursor];
                                int group = Camera.getActionField(slot, 5);
                                int stampIndex = Camera.getTimerField(group, -1);
                                int cooldown = Camera.getTimerField(group, 4);
                                long start = Camera.timerStamps[stampIndex];
                                // The cooldown is converted with *60*1000/60, which equals
                                // cooldown*1000 in elapsed-time units. For example, a start of
                                // 200000 with a cooldown of 5 gives an end of 205000.
                                long end = start + cooldown * 60L * 1000L / 60L;
                                // The slot starts when there is no cooldown, when the timer stamp
                                // is still 0 (never started), or when the cooldown has passed.
                                // Group 1 can also start while roomState[0] is 1, with false
                                // passed as the second argument.
                                if ((cooldown == 0) || (start == 0L) || (Camera.elapsedTime >= end)) {
                                    Camera.startSlot(slot, true);
                                } else if ((group == 1) && (Camera.roomState[0] == 1)) {
                                    Camera.startSlot(slot, false);
                                } else {
                                    // The remaining time is truncated to whole thousands of units.
                                    // For example, 125500 left gives 125, then 125*60/60 = 125;
                                    // 125 % 60 = 5 is padded to "05", and 125 / 60 = 2. The
                                    // message is built as text 1114, then "2:05", then text 1115.
                                    long minutesLeft = (end - Camera.elapsedTime) / 1000L * 60L / 60L;
                                    long minutePart = minutesLeft % 60L;
                                    String zero = "";
                                    if (minutePart < 10L) {
                                        zero = "0";
                                    }
                                    s = new StringBuffer().append(zero).append(minutePart).toString();
                                    s = new StringBuffer().append(new StringBuffer().append(GloftLVNI.getString(1114)).append(minutesLeft / 60L).toString()).append(":").append(s).append(GloftLVNI.getString(1115)).toString();
                                    Character.showText(s);
                                    Character.dialogDone = true;
                                    MainCanvas.nextScreenId = 0;
                                }
                            }
                        }
                        break;
                    case 3:
                    case 4:
                    case 14:
                        // Screen 14 is a scrolling list whose contents depend on the top two stack
                        // entries. Screens 3 and 4 are fixed option panels with at most four
                        // options.
                        if (MainCanvas.screenId == 14) {
                            int n = MainCanvas.stack[(MainCanvas.stackTop - 2)];
                            int t = MainCanvas.stack[(MainCanvas.stackTop - 1)];
                            int count;
                            // The list length depends on the stack context. The pairs (0,0) and
                            // (0,1) always have 4 entries, and (1,1) uses Character.getCount().
                            // Any other pair reads byte 5 of its panelTable entry, masked with
                            // 0xFF, so it counts as 0 to 255 rather than as a signed value.
                            if ((n == 0) && ((t == 0) || (t == 1))) {
                                count = 4;
                            } else if ((n == 1) && (t == 1)) {
                                count = Character.getCount();
                            } else {
                                count = Camera.panelTable[Camera.findEntry(MainCanvas.stack[(MainCanvas.stackTop - 2)], MainCanvas.stack[(MainCanvas.stackTop - 1)]) + 5] & 0xFF;
                            }
                            // The cursor wraps at both ends. With a count of 4, pressing up at 0
                            // gives -1+4 = 3, and pressing down at 3 gives 0. With a count of 0,
                            // pressing up leaves the cursor at -1.
                            if (MainCanvas.keyStates[1] < 0) {
                                MainCanvas.cursor -= 1;
                                if (MainCanvas.cursor < 0) {
                                    MainCanvas.cursor += count;
                                }
                            } else if (MainCanvas.keyStates[2] < 0) {
                                MainCanvas.cursor += 1;
                                if (MainCanvas.cursor >= count) {
                                    MainCanvas.cursor = 0;
                                }
                            } else if ((MainCanvas.keyStates[13] < 0) || (MainCanvas.keyStates[6] < 0)) {
                                GloftLVNI.playSound(34);
                                MainCanvas.stackTop -= 1;
                                Camera.changePanel(MainCanvas.graphics, 4);
                            } else if ((MainCanvas.selectPressed) || (MainCanvas.keyStates[14] < 0)) {
                                GloftLVNI.playSound(35);
                                // In the category lists, entryIds is read as two runs of four. The
                                // value at the cursor is the category to open, and the value four
                                // slots later, minus one, becomes the new cursor.
                                if ((n == 0) && ((t == 0) || (t == 1))) {
                                    short category = Camera.entryIds[MainCanvas.cursor];
                                    MainCanvas.cursor = Camera.entryIds[(4 + MainCanvas.cursor)] - 1;
                                    Camera.openCategory(category);
                                }
                                if ((n == 1) && (t == 1)) {
                                    // From here on the cursor holds the contact slot, not the list
                                    // row. That slot is what gets stored on the stack below,
                                    // whether or not the contact is available.
                                    MainCanvas.cursor = Camera.contactSlots[MainCanvas.cursor];
                                    // An available contact gets a confirmation dialog on screen
                                    // 102. The return skips the rest of update, including the
                                    // commit, so screenId stays 14 and screen 102 takes effect at
                                    // the end of a later call.
                                    if (Character.isAvailable(MainCanvas.cursor)) {
                                        MainCanvas.stack[MainCanvas.stackTop] = MainCanvas.cursor;
                                        MainCanvas.queueDialog(new StringBuffer().append(new StringBuffer().append(GloftLVNI.getString(1108)).append(Character.getName(MainCanvas.cursor)).toString()).append(" ").append(GloftLVNI.getString(224 + Character.getKind(MainCanvas.cursor))).append(GloftLVNI.getString(1109)).toString(), 107, null, -1, false, false);
                                        MainCanvas.nextScreenId = 102;
                                        return;
                                    }
                                }
                                // The selection is written at stackTop without raising it, so the
                                // next level can read it. Screen 18 is the place that raises
                                // stackTop when it pushes the cursor.
                                MainCanvas.stack[MainCanvas.stackTop] = MainCanvas.cursor;
                                Camera.openPanel(MainCanvas.graphics, false);
                                MainCanvas.graphics.setColor(0);
                                MainCanvas.graphics.fillRect(0, 191, 176, 29);
                            }
                        } else if (MainCanvas.screenFrame >= 3) {
                            if ((MainCanvas.keyStates[3] < 0) && (MainCanvas.panelOptionCount >= 2)) {
                                if (MainCanvas.cursor != 1) {
                                    MainCanvas.redraw = true;
                                    MainCanvas.cursor = 1;
                                }
                            } else if ((MainCanvas.keyStates[4] < 0) && (MainCanvas.panelOptionCount >= 3)) {
                                if (MainCanvas.cursor != 2) {
                                    MainCanvas.cursor = 2;
                                    MainCanvas.redraw = true;
                                }
                            } else if (MainCanvas.keyStates[1] < 0) {
                                if (MainCanvas.cursor != 0) {
                                    MainCanvas.cursor = 0;
                                    MainCanvas.redraw = true;
                                }
                            } else if ((MainCanvas.keyStates[2] < 0) && (MainCanvas.panelOptionCount >= 4)) {
                                if (MainCanvas.cursor != 3) {
                                    MainCanvas.cursor = 3;
                                    MainCanvas.redraw = true;
                                }
                            } else if ((MainCanvas.selectPressed) || (MainCanvas.keyStates[14] < 0)) {
                                GloftLVNI.playSound(35);
                                // subState records which panel (3 or 4) was confirmed. Screen 18
                                // redraws that panel, and then either runs the table action or
                                // pushes the cursor.
                                MainCanvas.subState = MainCanvas.screenId;
                                MainCanvas.nextScreenId = 18;
                            } else if ((MainCanvas.keyStates[13] < 0) || (MainCanvas.keyStates[6] < 0) || (MainCanvas.cutscene)) {
                                GloftLVNI.playSound(34);
                                if (MainCanvas.screenId == 3) {
                                    MainCanvas.screenId = 0;
                                    MainCanvas.forceRedraw = true;
                                } else if (MainCanvas.stackTop <= 0) {
                                    MainCanvas.nextScreenId = 13;
                                } else {
                                    MainCanvas.stackTop -= 1;
                                    Camera.changePanel(MainCanvas.graphics, 4);
                                }
                            }
                        }
                        if (MainCanvas.screenFrame == 0) {
                            Camera.drawFrame(MainCanvas.graphics, false, true);
                        }
                        // The idle timer is held at 0 while any panel is open, so the idle
                        // portrait condition below stays false on return.
                        Character.idleTime = 0L;
                        break;
                    case 5:
                        if (MainCanvas.screenFrame == 0) {
                            Camera.drawFrame(MainCanvas.graphics, false, true);
                        }
                        // Screen 5 only spins. The clock gate at the top of the state also runs
                        // here and pins the time to the deadline.
                        Camera.updateSpin();
                        break;
                    case 8:
                        if (Camera.isReady(false, false)) {
                            Camera.changePanel(MainCanvas.graphics, 4);
                        }
                        break;
                    case 9: {
                        // Row data is read at fixed offsets from the row found for rowX and rowY.
                        // Offset 5 is the animation, 6 is an unsigned frame count, 7 is a signed
                        // wager delta, 8 is the relation change, and from 10 on come the values
                        // applied in screen 12.
                        int row = Character.findRow(Camera.rowX, Camera.rowY);
                        byte relationChange = Character.rowData[(row + 8)];
                        if ((Camera.talkAnimStarted) && (Camera.talkWaitDone)) {
                            Camera.talkFrames = (Character.rowData[(row + 6)] & 0xFF);
                            Camera.wagerDelta = Character.rowData[(row + 7)];
                            // A negative value at offset 7 is used as a delay instead of a wager.
                            // For example, -3 gives talkAnimDelay 3 and wagerDelta 0.
                            if (Camera.wagerDelta < 0) {
                                Camera.talkAnimDelay = (byte) -Camera.wagerDelta;
                                Camera.wagerDelta = 0;
                            }
                            Camera.talkAnimation = (Character.rowData[(row + 5)] & 0xFF);
                            // The talk animation is started here only when there is no delay.
                            if (Camera.talkAnimDelay == 0) {
                                playerPart.animIndex = -1;
                                playerPart.setAnimation(Camera.talkAnimation, false);
                            }
                            // Counter 13 is raised once per exchange. soundLoopActive is cleared
                            // right after, so later frames do not count it again.
                            if (Camera.soundLoopActive) {
                                Character.adjustCounter(13, 1);
                                Camera.soundLoopActive = false;
                            }
                            // Both wait flags are cleared before updateTalkWait runs, so screen 10
                            // waits for a fresh animation and wait cycle before it continues.
                            Camera.talkAnimStarted = false;
                            Camera.talkWaitDone = false;
                            Camera.updateTalkWait();
                            // A positive relation change starts effect 76. Screen 10 clears that
                            // effect when its wait ends.
                            if (relationChange > 0) {
                                Character.focusIndex = -1;
                                Character.setEffect(true, 76, false);
                            }
                            MainCanvas.nextScreenId = 10;
                        } else {
                            Camera.updateTalkWait();
                        }
                        break;
                    }
                    case 10:
                        if ((Camera.talkAnimStarted) && (Camera.talkWaitDone)) {
                            Character.clearEffect(false, 76);
                            // Action 5 runs against the selected character once the wait is over.
                            // skipFrames is set to 5 and is counted down in the HUD pass while
                            // canShowMarker is true.
                            MainCanvas.runActionWithTarget(5, Camera.selectedCharacter, 0);
                            MainCanvas.skipFrames = 5;
                            MainCanvas.nextScreenId = 12;
                        } else {
                            Camera.updateTalkWait();
                        }
                        break;
                    case 11:
                        // The first select press jumps the scroll to twice the text length and
                        // stays on screen 11. The next press, or a press with no text, clears the
                        // text and moves on to screen 12. For example, a 40-character text with
                        // scrollOffset 30 is set to 80 by the first press, and the second press
                        // finds 80 not below 80.
                        if (MainCanvas.selectPressed) {
                            MainCanvas.nextScreenId = 12;
                            if (Character.text != null) {
                                int scrollEnd = Character.text.length() << 1;
                                if (Character.scrollOffset < scrollEnd) {
                                    Character.scrollOffset = scrollEnd;
                                    MainCanvas.nextScreenId = 11;
                                }
                            }
                            if (MainCanvas.nextScreenId == 12) {
                                Character.scrollOffset = 0;
                                Character.text = null;
                            }
                        }
                        break;
                    case 12: {
                        Character.choices = null;
                        Character target = MainCanvas.characters[Camera.selectedCharacter];
                        int row = Character.findRow(Camera.rowX, Camera.rowY);
                        // The row values from offset 10 are applied to the player. The signed
                        // relation change at offset 8 is stored on the target's stat 48 and kept
                        // in MainCanvas.relationChange.
                        Camera.applyRow(player, Character.rowData, row + 10, false, false);
                        MainCanvas.relationChange = Character.rowData[(row + 8)];
                        target.setStat(48, MainCanvas.relationChange);
                        // The cursor is placed on the last panel option for the panel reopened
                        // after screen 7.
                        MainCanvas.cursor = (MainCanvas.panelOptionCount - 1);
                        Character.scrollOffset = 0;
                        // A negative relation change can award item 13 in two contexts: stack
                        // (2,2) with subLevel 2 or more, or stack (3,0). It also needs flags[31]
                        // to be 0. The chance is stats[38] minus 20, floored at 10. For example,
                        // 25 gives 10 and 50 gives 30, which is then compared with a roll from
                        // random(0, 100).
                        if ((MainCanvas.relationChange < 0) && ((((MainCanvas.stack[0] == 2) && (MainCanvas.stack[1] == 2)) && (MainCanvas.subLevel >= 2)) || (((MainCanvas.stack[0] == 3) && (MainCanvas.stack[1] == 0))))) {
                            int roll = GloftLVNI.random(0, 100);
                            int chance = MainCanvas.characters[0].stats[38] - 20;
                            if (chance < 10) {
                                chance = 10;
                            }
                            if ((Camera.flags[31] == 0) && (chance > 0) && (roll <= chance)) {
                                Character.awardItem(13, 1);
                            }
                        }
                        // In the (1,1) context, the entry held in stack[2] is marked as used.
                        if ((MainCanvas.stack[0] == 1) && (MainCanvas.stack[1] == 1)) {
                            Character.markUsed(MainCanvas.stack[2]);
                        }
                        MainCanvas.nextScreenId = 7;
                        break;
                    }
                    case 13: {
                        // Closes a conversation step and resets the view, the choices and the
                        // talking flag on the selected character.
                        Character target = MainCanvas.characters[Camera.selectedCharacter];
                        Character.selectedIndex = Camera.selectedCharacter;
                        playerPart.setAnimation(0, false);
                        Camera.resetView();
                        Character.choices = null;
                        MainCanvas.partSet[19].animIndex = -1;
                        target.talking = false;
                        // With an empty stack, skipFlag decides the outcome. If it is set, it is
                        // cleared and panel 4 reopens. If not, the player goes back to screen 0
                        // and the target's pose is reset.
                        if (MainCanvas.stackTop <= 0) {
                            if (MainCanvas.skipFlag) {
                                MainCanvas.skipFlag = false;
                                Camera.changePanel(MainCanvas.graphics, 4);
                            } else {
                                MainCanvas.stackTop = 0;
                                MainCanvas.nextScreenId = 0;
                                MainCanvas.forceRedraw = true;
                                target.resetPose();
                            }
                        } else if (Camera.redrawFlag) {
                            MainCanvas.startRoom(0);
                        } else {
                            Character.finishTalk(target);
                            MainCanvas.stackTop = 0;
                            // A pending hold switches to gameState 16 on screen 29, with
                            // returnScreen set to this screen and skipFlag set. Because stackTop
                            // is already 0, coming back to screen 13 takes the skipFlag branch
                            // above and reopens panel 4 instead of leaving.
                            if (MainCanvas.pendingHold) {
                                target.resetPose();
                                MainCanvas.returnScreen = MainCanvas.screenId;
                                MainCanvas.gameState = 16;
                                MainCanvas.screenId = 29;
                                MainCanvas.pendingHold = false;
                                MainCanvas.skipFlag = true;
                                Character.dialogDone = false;
                            } else if (Character.messages.size() > 0) {
                                MainCanvas.nextScreenId = 15;
                            } else if (Character.dialogDone) {
                                target.resetPose();
                                MainCanvas.nextScreenId = 0;
                                MainCanvas.forceRedraw = true;
                                Camera.selectedCharacter = -1;
                                Character.dialogDone = false;
                            } else {
                                Camera.changePanel(MainCanvas.graphics, 4);
                            }
                        }
                        break;
                    }
                    case 15: {
                        int messageCount = Character.messages.size();
                        // During the first four frames, a select press is only latched by setting
                        // subState to 255. The message is then dismissed on the first frame that
                        // allows it, so an early press is not lost.
                        if ((MainCanvas.screenFrame < 4) && (messageCount > 0)) {
                            if (MainCanvas.selectPressed) {
                                MainCanvas.subState = 255;
                            }
                        } else if ((messageCount <= 0) || (MainCanvas.selectPressed) || (MainCanvas.subState == 255)) {
                            MainCanvas.subState = 0;
                            Character.scrollOffset = 0;
                            Character.text = null;
                            if (messageCount > 0) {
                                Character.messages.removeElementAt(0);
                            }
                            // A pending bonus writes gameState, screenId and screenFrame directly
                            // and clears nextScreenId, so the commit does nothing. Screen 13 is
                            // set as the return screen, with skipFlag set so that it reopens panel
                            // 4.
                            if (MainCanvas.pendingBonus) {
                                MainCanvas.pendingBonus = false;
                                MainCanvas.gameState = 16;
                                MainCanvas.screenId = 29;
                                MainCanvas.returnScreen = 13;
                                Character.dialogDone = true;
                                MainCanvas.skipFlag = true;
                                MainCanvas.nextScreenId = -1;
                                MainCanvas.screenFrame = 0;
                            } else {
                                // nextScreenId is preset to 0 so that the frame is redrawn only
                                // when handleNextMessage leaves it unchanged.
                                MainCanvas.nextScreenId = 0;
                                Character.handleNextMessage(MainCanvas.graphics);
                                if (MainCanvas.nextScreenId == 0) {
                                    Camera.drawFrame(MainCanvas.graphics, false, true);
                                }
                            }
                        }
                        break;
                    }
                    case 24:
                        // The frame is redrawn only on the call where updateMenu picked a next
                        // screen.
                        MainCanvas.updateMenu(true);
                        if (MainCanvas.nextScreenId >= 0) {
                            Camera.drawFrame(MainCanvas.graphics, false, true);
                        }
                        break;
                    case 32: {
                        // A negative subState means the menu has just been entered, so the item
                        // list is built once and subState becomes 0. Four layouts exist, chosen in
                        // order: cutscene, bonusMode, cameraLocked, and normal.
                        if (MainCanvas.subState < 0) {
                            MainCanvas.forceRedraw = true;
                            if (MainCanvas.cutscene) {
                                MainCanvas.setMenuItems(0, 0, true);
                            } else if (MainCanvas.bonusMode) {
                                MainCanvas.setMenuItems(3, 3, true);
                            } else if (Camera.cameraLocked) {
                                MainCanvas.setMenuItems(5, 5, true);
                            } else {
                                MainCanvas.setMenuItems(6, 6, true);
                            }
                            // resumeMenu puts the highlight on the last item, menuState[1]-1.
                            if (MainCanvas.resumeMenu) {
                                MainCanvas.menuState[0] = (MainCanvas.menuState[1] - 1);
                                MainCanvas.resumeMenu = false;
                            }
                            MainCanvas.menuState[2] = 673;
                            MainCanvas.menuState[3] = 674;
                            MainCanvas.menuState[5] = 0;
                            // menuSlot is the index of item 785 in each layout: 0 in bonus mode, 1
                            // when the camera is locked, 2 otherwise. Its suffix shows the current
                            // sound setting as text 788 or 789.
                            if (!MainCanvas.cutscene) {
                                if (MainCanvas.bonusMode) {
                                    MainCanvas.menuSlot = 0;
                                    MainCanvas.menuIds[0] = 785;
                                    MainCanvas.menuIds[1] = 678;
                                    MainCanvas.menuIds[2] = 679;
                                } else if (Camera.cameraLocked) {
                                    MainCanvas.menuIds[0] = 675;
                                    MainCanvas.menuSlot = 1;
                                    MainCanvas.menuIds[1] = 785;
                                    MainCanvas.menuIds[2] = 677;
                                    MainCanvas.menuIds[3] = 678;
                                    MainCanvas.menuIds[4] = 679;
                                } else {
                                    MainCanvas.menuIds[0] = 475;
                                    MainCanvas.menuIds[1] = 675;
                                    MainCanvas.menuSlot = 2;
                                    MainCanvas.menuIds[2] = 785;
                                    MainCanvas.menuIds[3] = 677;
                                    MainCanvas.menuIds[4] = 678;
                                    MainCanvas.menuIds[5] = 679;
                                }
                            }
                            if ((!MainCanvas.cutscene) && (GloftLVNI.soundOn)) {
                                MainCanvas.menuSuffixes[MainCanvas.menuSlot] = new StringBuffer().append(": ").append(GloftLVNI.getString(788)).toString();
                            } else if (!MainCanvas.cutscene) {
                                MainCanvas.menuSuffixes[MainCanvas.menuSlot] = new StringBuffer().append(": ").append(GloftLVNI.getString(789)).toString();
                            }
                            MainCanvas.subState = 0;
                            Camera.drawFrame(MainCanvas.graphics, true, true);
                        }
                        MainCanvas.updateMenu(false);
                        if ((MainCanvas.selectPressed) || (MainCanvas.keyStates[14] < 0)) {
                            // The menu position is mapped to a common option code. In the normal
                            // layout positions 0 to 5 map to options 0 to 5. With the camera
                            // locked the position shifts up by 1, which drops option 0. In bonus
                            // mode position 0 maps to 2 and positions 1 and 2 map to 4 and 5. In a
                            // cutscene, 6 is added, so every selection lands in the resume branch.
                            int option = MainCanvas.menuState[0];
                            if (MainCanvas.cutscene) {
                                option += 6;
                            }
                            if (MainCanvas.bonusMode) {
                                option = option == 0 ? 2 : option + 3;
                            } else if (Camera.cameraLocked) {
                                option++;
                            }
                            // Option 2 toggles sound and refreshes the item-785 suffix. Option 1
                            // goes to save screen 35 with pendingDialog set, so that screen
                            // returns here. Option 0 leaves for gameState 15 unless flags[31]
                            // blocks it with text 797. Option 3 goes to gameState 23. Options 4
                            // and 5 go to screen 74 with quitFlag set true or false.
                            if (option == 2) {
                                GloftLVNI.soundOn = !GloftLVNI.soundOn;
                                if (GloftLVNI.soundOn) {
                                    GloftLVNI.playSound(35);
                                    MainCanvas.menuSuffixes[MainCanvas.menuSlot] = new StringBuffer().append(": ").append(GloftLVNI.getString(788)).toString();
                                } else {
                                    if (!MainCanvas.cutscene) {
                                        MainCanvas.menuSuffixes[MainCanvas.menuSlot] = new StringBuffer().append(": ").append(GloftLVNI.getString(789)).toString();
                                    }
                                }
                            } else if (option == 1) {
                                MainCanvas.nextScreenId = 35;
                                MainCanvas.pendingDialog = true;
                            } else if (option == 0) {
                                if (Camera.flags[31] == 0) {
                                    MainCanvas.subState = -1;
                                    MainCanvas.gameState = 15;
                                } else {
                                    Character.showTextId(797);
                                    MainCanvas.nextScreenId = 0;
                                }
                            } else if (option == 3) {
                                MainCanvas.gameState = 23;
                            } else if (option == 4) {
                                MainCanvas.quitFlag = true;
                                MainCanvas.nextScreenId = 74;
                            } else if (option == 5) {
                                MainCanvas.quitFlag = false;
                                MainCanvas.nextScreenId = 74;
                            } else {
                                // Resuming restores returnScreen by writing screenId directly and
                                // clears keys so the press does not carry over. It also restarts
                                // any looped sound that was held while the menu was open.
                                MainCanvas.screenFrame = 0;
                                MainCanvas.forceRedraw = true;
                                MainCanvas.screenId = MainCanvas.returnScreen;
                                MainCanvas.returnScreen = -1;
                                MainCanvas.clearKeys();
                                Camera.drawFrame(MainCanvas.graphics, true, true);
                                if (MainCanvas.pendingSound > -1) {
                                    GloftLVNI.playSoundLooped(MainCanvas.pendingSound, Camera.soundIds[MainCanvas.pendingSound]);
                                    MainCanvas.pendingSound = -1;
                                }
                            }
                        } else if (MainCanvas.keyStates[13] < 0) {
                            MainCanvas.screenFrame = 0;
                            MainCanvas.forceRedraw = true;
                            MainCanvas.screenId = MainCanvas.returnScreen;
                            MainCanvas.returnScreen = -1;
                            MainCanvas.clearKeys();
                            Camera.drawFrame(MainCanvas.graphics, true, true);
                            if (MainCanvas.pendingSound > -1) {
                                GloftLVNI.playSoundLooped(MainCanvas.pendingSound, Camera.soundIds[MainCanvas.pendingSound]);
                                MainCanvas.pendingSound = -1;
                            }
                        }
                        break;
                    }
                    case 35:
                        // The save runs over three frames. Frame 0 draws the banner with text 711,
                        // frame 1 calls saveOrLoad, and frame 2 queues text 800. Because frames
                        // are separate calls, the banner frame finishes before the save call
                        // starts.
                        if (MainCanvas.screenFrame == 0) {
                            MainCanvas.graphics.setColor(16777215);
                            MainCanvas.graphics.fillRect(0, 93, 176, 27);
                            MainCanvas.graphics.setColor(8871679);
                            MainCanvas.graphics.fillRect(0, 94, 176, 2);
                            MainCanvas.graphics.setColor(3913727);
                            MainCanvas.graphics.fillRect(0, 117, 176, 2);
                            MainCanvas.graphics.setColor(0);
                            MainCanvas.graphics.drawLine(0, 93, 176, 93);
                            MainCanvas.graphics.drawLine(0, 96, 176, 96);
                            MainCanvas.graphics.drawLine(0, 116, 176, 116);
                            MainCanvas.graphics.drawLine(0, 119, 176, 119);
                            MainCanvas.font.drawString(MainCanvas.graphics, GloftLVNI.getString(711), 88, 103, 17, 1);
                            Camera.drawFrame(MainCanvas.graphics, false, true);
                        } else if (MainCanvas.screenFrame == 1) {
                            ChoiceDialog.saveOrLoad(true, false, false);
                        } else if (MainCanvas.screenFrame == 2) {
                            MainCanvas.queueDialog(GloftLVNI.getString(800), 107, null, -1, false, true);
                        } else {
                            // When the save came from the pause menu (pendingDialog), select
                            // returns there. Otherwise it returns to screen 0.
                            if (MainCanvas.selectPressed) {
                                if (MainCanvas.pendingDialog) {
                                    MainCanvas.pendingDialog = false;
                                    MainCanvas.nextScreenId = 32;
                                } else {
                                    MainCanvas.nextScreenId = 0;
                                }
                                MainCanvas.forceRedraw = true;
                            }
                        }
                        break;
                }
                // Any branch that left state 7 ends the frame here, before any drawing.
                if (MainCanvas.gameState != 7) {
                    break;
                }
                // The camera follows the controlled character except on screens 22, 7 and 9
                // through 14, or when playerControl is negative. With returnFlag set, it recenters
                // and also picks the next screen: 16 in a cutscene unless the pause menu is
                // involved, otherwise lastMenu or 0. lastMenu is consumed when used.
                if (((MainCanvas.screenId != 22) && ((MainCanvas.screenId < 9) || (MainCanvas.screenId > 14)) && (MainCanvas.screenId != 7) && (MainCanvas.playerControl >= 0))) {
                    if (MainCanvas.returnFlag) {
                        MainCanvas.centerCamera(MainCanvas.characters[MainCanvas.playerControl]);
                        if (MainCanvas.cutscene) {
                            if ((MainCanvas.screenId != 32) && (MainCanvas.nextScreenId != 32)) {
                                MainCanvas.nextScreenId = 16;
                            }
                        } else if (MainCanvas.lastMenu == -1) {
                            MainCanvas.nextScreenId = 0;
                        } else {
                            MainCanvas.nextScreenId = MainCanvas.lastMenu;
                            MainCanvas.lastMenu = -1;
                        }
                    } else {
                        MainCanvas.updateCameraZone(MainCanvas.characters[MainCanvas.playerControl]);
                    }
                }
                boolean firstFrame = (MainCanvas.screenFrame == 0);
                boolean drawWorld = false;
                // worldHidden covers screens that never show the world: 35 without forceRedraw,
                // 22, 19 and 75. The list below it also holds screens that draw the world only on
                // their first frame, so their overlay is drawn over one copy of the scene.
                boolean worldHidden = ((((MainCanvas.screenId == 35) && (!MainCanvas.forceRedraw)) || (MainCanvas.screenId == 22) || (MainCanvas.screenId == 19) || (MainCanvas.screenId == 75)));
                if ((worldHidden) || (MainCanvas.screenId == 13) || (MainCanvas.screenId == 33) || (MainCanvas.screenId == 3) || (MainCanvas.screenId == 4) || (MainCanvas.screenId == 14) || (MainCanvas.screenId == 87) || ((MainCanvas.transitionDark) && (MainCanvas.cutscene)) || ((!firstFrame) && ((MainCanvas.screenId == 11) || (MainCanvas.screenId == 15) || (MainCanvas.screenId == 18) || (MainCanvas.screenId == 32) || (MainCanvas.screenId == 24) || (MainCanvas.screenId == 89) || (MainCanvas.screenId == 97) || (MainCanvas.screenId == 72) || (MainCanvas.screenId == 74) || (MainCanvas.screenId == 81)))) {
                } else {
                    drawWorld = true;
                }
                // Screen 15 asking for itself again, a follow-on message, draws the world so the
                // next message starts on a fresh scene.
                if ((MainCanvas.screenId == 15) && (MainCanvas.nextScreenId == 15)) {
                    drawWorld = true;
                }
                // forceRedraw also draws the world unless it is hidden, after clearing the whole
                // 176 by 220 screen to black. While transitionDark is set, only the clear happens.
                if ((drawWorld) || ((MainCanvas.forceRedraw) && (!worldHidden))) {
                    if (MainCanvas.forceRedraw) {
                        MainCanvas.graphics.setColor(0);
                        MainCanvas.graphics.fillRect(0, 0, 176, 220);
                    }
                    if (!MainCanvas.transitionDark) {
                        Camera.beginRender();
                        LevelManager.renderWorld(MainCanvas.graphics);
                        Camera.endRender();
                    }
                }
                switch (MainCanvas.screenId) {
                    case 0:
                        // The notice states go 0, then 1 (requested), then 2 (shown). Each notice
                        // opens only when no messages are queued. The checks below run in order
                        // and each overwrites nextScreenId, so if several fire in one frame the
                        // last one decides the screen.
                        if ((MainCanvas.welcomeNoticeState == 1) && (Character.messages.size() == 0)) {
                            MainCanvas.welcomeNoticeState = 2;
                            MainCanvas.openDialog(744, GloftLVNI.getString(1194), null, 0);
                            MainCanvas.nextScreenId = 106;
                        }
                        if ((MainCanvas.purchaseNoticeState == 1) && (Character.messages.size() == 0)) {
                            MainCanvas.purchaseNoticeState = 2;
                            MainCanvas.openDialog(744, GloftLVNI.getString(1195), null, 0);
                            MainCanvas.nextScreenId = 106;
                        }
                        if ((MainCanvas.timeSkipPending) && (Character.messages.size() == 0)) {
                            MainCanvas.timeSkipPending = false;
                            MainCanvas.nextScreenId = 103;
                        }
                        // Returning to screen 0 always ends bonus mode.
                        if (MainCanvas.bonusMode) {
                            MainCanvas.bonusMode = false;
                        }
                        // needsReply is consumed every time, but stat 38 gains 5 only when the
                        // player canReceive.
                        if (Character.needsReply) {
                            Character.needsReply = false;
                            if (MainCanvas.characters[0].canReceive()) {
                                Character.addStats(38, 5, -1, -1, -1, -1);
                            }
                        }
                        if (Camera.autoPlay) {
                            Camera.runAutoPlay(true);
                        }
                        // pendingMove is set by screen 21 when the arrival wipe ends. A room other
                        // than the one stored in flags[27] that has a fee entry asks to charge
                        // that fee: one dialog when stats[42] covers it and another when it does
                        // not. choiceIndex is preset to 1 and screen 105 reads the answer.
                        if ((Camera.pendingMove) && (Character.messages.size() == 0)) {
                            Camera.pendingMove = false;
                            if (MainCanvas.currentRoom != Camera.flags[27]) {
                                Camera.findFeeIndex(MainCanvas.currentRoom);
                                if ((Camera.feeIndex != -1) && (MainCanvas.currentRoom == Camera.feeRooms[Camera.feeIndex])) {
                                    if (Camera.feeCosts[Camera.feeIndex] <= MainCanvas.characters[0].stats[42]) {
                                        GloftLVNI.textValue = String.valueOf(Camera.feeCosts[Camera.feeIndex]);
                                        MainCanvas.queueDialog(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(GloftLVNI.getString(1090))).append(GloftLVNI.getString(1127)).toString()).append(GloftLVNI.getString(1091)).toString()).append("").toString(), 107, null, -1, false, true);
                                        MainCanvas.choiceIndex = 1;
                                    } else {
                                        GloftLVNI.textValue = String.valueOf(Camera.feeCosts[Camera.feeIndex]);
                                        MainCanvas.queueDialog(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(GloftLVNI.getString(1092))).append(GloftLVNI.getString(1127)).toString()).append(GloftLVNI.getString(1093)).toString()).append("").toString(), 107, null, -1, false, true);
                                        MainCanvas.choiceIndex = 1;
                                    }
                                    MainCanvas.nextScreenId = 105;
                                }
                            }
                        }
                        if (Camera.selectedDoor >= 0) {
                            Camera.drawDoorInfo(MainCanvas.graphics, null, false, true, false, null);
                        }
                        break;
                    case 3:
                    case 4:
                        if (MainCanvas.nextScreenId < 0) {
                            Camera.drawPanel(MainCanvas.graphics, MainCanvas.screenId);
                        }
                        break;
                    case 6:
                        // Screen 6 waits more than 10 frames, then moves to screen 7.
                        if (MainCanvas.screenFrame > 10) {
                            MainCanvas.nextScreenId = 7;
                        }
                        break;
                    case 7:
                        Camera.drawPayout(MainCanvas.graphics);
                        break;
                    case 14:
                        if (MainCanvas.nextScreenId < 0) {
                            Camera.drawList(MainCanvas.graphics, false);
                        }
                        break;
                    case 16:
                        MainCanvas.runCutscene();
                        break;
                    case 18:
                        MainCanvas.graphics.setClip(0, 25, 176, 165);
                        Camera.drawPanel(MainCanvas.graphics, MainCanvas.subState);
                        // The action runs only after partSet[4]'s animation has finished. Table
                        // panel 3 runs its action through isReady(true, false). Other panels push
                        // the cursor and open panel 4, but only while the stack is under 3
                        // entries. At depth 3 neither happens and the screen stays on 18.
                        if (MainCanvas.partSet[4].isAnimationDone()) {
                            if (MainCanvas.subState == 3) {
                                Camera.isReady(true, false);
                            } else if (MainCanvas.stackTop < 3) {
                                MainCanvas.stack[(MainCanvas.stackTop++)] = MainCanvas.cursor;
                                Camera.changePanel(MainCanvas.graphics, 4);
                            }
                        }
                        break;
                    case 19: {
                        MainCanvas.graphics.setClip(0, 0, 176, 220);
                        if (MainCanvas.screenFrame == 0) {
                            GloftLVNI.playSound(19);
                        }
                        // nextScreenId is cleared every frame, so the hint screen can only be left
                        // by the key check below.
                        MainCanvas.nextScreenId = -1;
                        MainCanvas.graphics.setColor(-15850905);
                        MainCanvas.graphics.fillRect(0, 0, 176, 220);
                        if (MainCanvas.hintAnim == null) {
                            MainCanvas.hintAnim = MainCanvas.parts[0];
                        }
                        // The hint text is taken once from the head message, drops its first
                        // character, and is wrapped to a width of 150. An empty message queue
                        // throws at elementAt(0), so this screen needs at least one queued
                        // message.
                        if (MainCanvas.hintText == null) {
                            MainCanvas.hintText = (MainCanvas.hintText = (String) Character.messages.elementAt(0)).substring(1, MainCanvas.hintText.length());
                            MainCanvas.hintText = Character.wrapText(MainCanvas.hintText, 150);
                        }
                        MainCanvas.graphics.setClip(0, 25, 176, 165);
                        MainCanvas.partSet[8].drawAt(MainCanvas.graphics, 88, 110, 51);
                        MainCanvas.graphics.fillRect(88 - (MainCanvas.partSet[26].width() >> 1), 198, MainCanvas.partSet[26].width(), 22);
                        MainCanvas.partSet[26].drawAt(MainCanvas.graphics, 88, 209, 0);
                        MainCanvas.partSet[26].advanceFrame();
                        MainCanvas.hintAnim.draw(MainCanvas.graphics);
                        MainCanvas.hintAnim.advanceFrame();
                        boolean keyPressed = false;
                        for (int i = 0; i < MainCanvas.keyStates.length; i++) {
                            if (MainCanvas.keyStates[i] < 0) {
                                keyPressed = true;
                                break;
                            }
                        }
                        // Any key closes the hint, but only from frame 15 on, so a key held from
                        // before cannot dismiss it at once. Screen 75 then removes the message.
                        if ((keyPressed) && (MainCanvas.screenFrame >= 15)) {
                            MainCanvas.nextScreenId = 75;
                        }
                        break;
                    }
                    case 23: {
                        int menuIndex = MainCanvas.menuState[0];
                        // Menu ids were stored as room plus 185 in screen 0, so subtracting 185
                        // gets the room back. The last position, and the one before it, both
                        // measured from menuState[1], are handled before the room is looked at.
                        int room = MainCanvas.menuIds[menuIndex] - 185;
                        if (menuIndex == MainCanvas.menuState[1] - 1) {
                            MainCanvas.nextScreenId = 0;
                        } else if (menuIndex == MainCanvas.menuState[1] - 2) {
                            MainCanvas.subState = -1;
                            MainCanvas.gameState = 15;
                        } else if ((Character.unlockedMask & 1L << room) == 0L) {
                            s = GloftLVNI.getString(room + 536);
                            if (s != null) {
                                Character.showText(s);
                            } else {
                                Character.showTextId(755);
                            }
                            MainCanvas.nextScreenId = 0;
                        } else if ((MainCanvas.roomBlockingItem[room] != -1) && (Character.checkItem(MainCanvas.roomBlockingItem[room], null, false))) {
                            Character.showTextId(756 + MainCanvas.roomBlockedTextOffset[room]);
                            MainCanvas.nextScreenId = 0;
                        } else {
                            MainCanvas.currentRoom = room;
                            MainCanvas.nextScreenId = 20;
                            MainCanvas.screenTimer = 0;
                        }
                        break;
                    }
                    case 24:
                    case 32:
                        if (MainCanvas.subState >= 0) {
                            if (MainCanvas.screenFrame == 0) {
                                Camera.drawFrame(MainCanvas.graphics, false, true);
                            }
                            // The overlay is drawn 5 pixels higher, and the translation is undone
                            // right after so later drawing is not shifted.
                            MainCanvas.graphics.translate(0, -5);
                            MainCanvas.drawOverlay(MainCanvas.graphics, false, false);
                            MainCanvas.graphics.translate(0, 5);
                        }
                        break;
                    case 25:
                        // Menu position 0 travels to the room id stored in menuIds[2]. Any other
                        // position returns to screen 0.
                        if (MainCanvas.menuState[0] == 0) {
                            MainCanvas.currentRoom = MainCanvas.menuIds[2];
                            MainCanvas.nextScreenId = 20;
                            MainCanvas.screenTimer = 0;
                        } else {
                            MainCanvas.nextScreenId = 0;
                        }
                        break;
                    case 33:
                        if (MainCanvas.screenFrame == 0) {
                            Camera.drawFrame(MainCanvas.graphics, false, true);
                        }
                        MainCanvas.drawConfirmBox(MainCanvas.graphics);
                        if (MainCanvas.selectPressed) {
                            if (Camera.selectedCharacter != -1) {
                                MainCanvas.characters[Camera.selectedCharacter].talking = false;
                            }
                            MainCanvas.nextScreenId = 0;
                            Camera.drawFrame(MainCanvas.graphics, false, true);
                        }
                        break;
                    case 72:
                        if (MainCanvas.selectPressed) {
                            GloftLVNI.soundOn = !GloftLVNI.soundOn;
                            if (GloftLVNI.soundOn) {
                                GloftLVNI.playSound(35);
                                MainCanvas.menuSuffixes[MainCanvas.menuSlot] = new StringBuffer().append(": ").append(GloftLVNI.getString(788)).toString();
                            } else {
                                GloftLVNI.stopPlayback();
                                MainCanvas.menuSuffixes[MainCanvas.menuSlot] = new StringBuffer().append(": ").append(GloftLVNI.getString(789)).toString();
                            }
                        }
                        break;
                    case 74:
                        // The confirm text is created only once per visit and is cleared on
                        // leaving, so the box keeps its text while it stays open. subState starts
                        // at 0, the option that returns to the menu.
                        if (Character.pendingMessage == null) {
                            if (MainCanvas.bonusMode) {
                                Character.showNotice(GloftLVNI.getString(754), 200);
                            } else {
                                Character.showNotice(GloftLVNI.getString(753), 200);
                            }
                            MainCanvas.subState = 0;
                        }
                        MainCanvas.drawConfirmBox(MainCanvas.graphics);
                        if ((MainCanvas.selectPressed) || (MainCanvas.keyStates[14] < 0)) {
                            Character.pendingMessage = null;
                            // Option 0 returns to the pause menu. Option 1 in bonus mode goes
                            // straight to screen 82, ending bonus mode. Otherwise it first goes to
                            // screen 83, which saves and then moves on to 82.
                            if (MainCanvas.subState == 0) {
                                MainCanvas.nextScreenId = 32;
                                MainCanvas.quitFlag = false;
                            } else if (MainCanvas.subState == 1) {
                                if (MainCanvas.bonusMode) {
                                    MainCanvas.nextScreenId = 82;
                                    MainCanvas.returnScreen = -1;
                                    MainCanvas.bonusMode = false;
                                } else {
                                    MainCanvas.nextScreenId = 83;
                                }
                            }
                        } else if (MainCanvas.keyStates[13] < 0) {
                            Character.pendingMessage = null;
                            MainCanvas.nextScreenId = 32;
                            MainCanvas.quitFlag = false;
                        }
                        break;
                    case 75:
                        MainCanvas.hintAnim = null;
                        MainCanvas.hintText = null;
                        // Closing the hint restores the player animation from props[16], removes
                        // the message the hint was showing, and resumes the screen held in
                        // Character.resumeScreen.
                        playerPart = MainCanvas.parts[0];
                        playerPart.setAnimation(player.props[16], false);
                        if (Character.messages.size() > 0) {
                            Character.messages.removeElementAt(0);
                        }
                        player.props[17] = 0;
                        MainCanvas.nextScreenId = Character.resumeScreen;
                        Character.handleNextMessage(MainCanvas.graphics);
                        // handleNextMessage may pick a screen. Screen 4 and screen 20 are kept,
                        // and 15 becomes 0. Any other choice is replaced by resumeScreen again.
                        if (MainCanvas.nextScreenId != 4) {
                            if (MainCanvas.nextScreenId == 15) {
                                MainCanvas.nextScreenId = 0;
                            } else if (MainCanvas.nextScreenId != 20) {
                                MainCanvas.nextScreenId = Character.resumeScreen;
                            }
                        }
                        // In a cutscene the script is advanced and every result except screen 7
                        // becomes screen 16.
                        if (MainCanvas.cutscene) {
                            MainCanvas.advanceCutscene();
                            if (MainCanvas.nextScreenId != 7) {
                                MainCanvas.nextScreenId = 16;
                            }
                        }
                        // A room change skips the wipe-out screen 20 and goes straight to loading
                        // screen 22 by writing screenId directly. Other results, except panel 4,
                        // set Camera.dirty so the play area is cleared below.
                        if (MainCanvas.nextScreenId == 20) {
                            MainCanvas.screenTimer = 0;
                            MainCanvas.screenId = 22;
                            MainCanvas.nextScreenId = -1;
                        } else if (MainCanvas.nextScreenId != 4) {
                            Camera.dirty = true;
                            Camera.lastViewX = -10000;
                            Camera.lastViewY = -10000;
                        }
                        Character.idleTime = 0L;
                        // The bitwise OR with 1023 sets the low ten bits of dirtyFlags and leaves
                        // higher bits as they were.
                        MainCanvas.dirtyFlags |= 1023;
                        Character.resumeScreen = 0;
                        break;
                    case 82:
                        // With quitFlag set (pause option 4), the level is unloaded and the game
                        // goes back to state 3. screenId -1 stops the rest of this frame. With
                        // quitFlag clear (option 5), the app is destroyed.
                        if (MainCanvas.quitFlag) {
                            MainCanvas.skipLoad = true;
                            MainCanvas.gameState = 3;
                            Camera.loadStep = 0;
                            LevelManager.runLoadingStep(MainCanvas.graphics, MainCanvas.currentRoom);
                            Camera.unloadLevel();
                            LevelManager.releaseLevelData();
                            MainCanvas.subState = 0;
                            MainCanvas.screenId = -1;
                        } else {
                            GloftLVNI.instance.destroyApp(true);
                        }
                        break;
                    case 83:
                        // Saves on the way out, like screen 35, but the banner is drawn on frames
                        // 0 and 1. After frame 2, select moves on to screen 82, which reads
                        // quitFlag.
                        if (MainCanvas.screenFrame < 2) {
                            MainCanvas.graphics.setColor(16777215);
                            MainCanvas.graphics.fillRect(0, 93, 176, 27);
                            MainCanvas.graphics.setColor(8871679);
                            MainCanvas.graphics.fillRect(0, 94, 176, 2);
                            MainCanvas.graphics.setColor(3913727);
                            MainCanvas.graphics.fillRect(0, 117, 176, 2);
                            MainCanvas.graphics.setColor(0);
                            MainCanvas.graphics.drawLine(0, 93, 176, 93);
                            MainCanvas.graphics.drawLine(0, 96, 176, 96);
                            MainCanvas.graphics.drawLine(0, 116, 176, 116);
                            MainCanvas.graphics.drawLine(0, 119, 176, 119);
                            MainCanvas.font.drawString(MainCanvas.graphics, GloftLVNI.getString(711), 88, 103, 17, 1);
                            Camera.drawFrame(MainCanvas.graphics, false, true);
                        }
                        if (MainCanvas.screenFrame == 1) {
                            ChoiceDialog.saveOrLoad(true, false, false);
                        }
                        if (MainCanvas.screenFrame == 2) {
                            MainCanvas.queueDialog(GloftLVNI.getString(800), 107, null, -1, false, true);
                        }
                        if ((MainCanvas.screenFrame > 2) && (MainCanvas.selectPressed)) {
                            MainCanvas.nextScreenId = 82;
                        }
                        break;
                    case 85:
                    case 86:
                    case 87: {
                        // Each transition returns from update when it finishes, so screenFrame is
                        // not raised during it and the commit never runs. When it is done,
                        // screenId is therefore written directly: 16 to keep a cutscene running,
                        // otherwise 0.
                        boolean done = false;
                        if (MainCanvas.screenId == 85) {
                            done = MainCanvas.updateWaveTransition();
                        } else if (MainCanvas.screenId == 86) {
                            done = MainCanvas.updateIrisTransition();
                        } else {
                            done = MainCanvas.updateFade();
                        }
                        if (done) {
                            MainCanvas.graphics.setClip(0, 0, 176, 220);
                            if (MainCanvas.cutscene) {
                                MainCanvas.screenId = 16;
                                MainCanvas.runCutscene();
                            } else {
                                MainCanvas.screenId = 0;
                            }
                            MainCanvas.nextScreenId = -1;
                            Camera.dirty = false;
                            MainCanvas.dirtyFlags |= 1023;
                        }
                        return;
                    }
                    case 89:
                        MainCanvas.clearHudAreas();
                        MainCanvas.updateBlackjack(MainCanvas.graphics);
                        break;
                    case 91:
                        MainCanvas.updateShooting(MainCanvas.graphics);
                        break;
                    case 96:
                        MainCanvas.abortShooting();
                        break;
                    case 97:
                        MainCanvas.clearHudAreas();
                        MainCanvas.updatePoker(MainCanvas.graphics);
                        break;
                    case 98:
                        // Uses the stored room in flags[27] to find a fee entry. With no entry the
                        // screen goes straight back to 0, and otherwise screen 99 waits for the
                        // dialog. Only the unaffordable case presets choiceIndex to 1.
                        Camera.findFeeIndex(Camera.flags[27]);
                        if (Camera.feeIndex != -1) {
                            if (Camera.feeCosts[Camera.feeIndex] <= MainCanvas.characters[0].stats[42]) {
                                GloftLVNI.textValue = String.valueOf(Camera.feeCosts[Camera.feeIndex]);
                                MainCanvas.queueDialog(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(GloftLVNI.getString(1094))).append(GloftLVNI.getString(1127)).toString()).append(GloftLVNI.getString(1095)).toString()).append("").toString(), 107, null, -1, false, true);
                            } else {
                                MainCanvas.queueDialog(GloftLVNI.getString(1096), 107, null, -1, false, false);
                                MainCanvas.choiceIndex = 1;
                            }
                            MainCanvas.nextScreenId = 99;
                        } else {
                            MainCanvas.nextScreenId = 0;
                        }
                        break;
                    case 99:
                        // Acts once the dialog queue is empty (head equals tail). Choice 1 drops
                        // the stored room, resetting flags[27] to feeRooms[0], and moves the
                        // player to the exit room when they are in it. Any other choice pays the
                        // fee and sets roomDaysLeft back to 7.
                        if (MainCanvas.dialogHead == MainCanvas.dialogTail) {
                            if (MainCanvas.choiceIndex == 1) {
                                if (MainCanvas.currentRoom == Camera.flags[27]) {
                                    MainCanvas.startRoom(Camera.feeExitRooms[Camera.feeIndex]);
                                } else {
                                    MainCanvas.nextScreenId = 0;
                                }
                                Camera.flags[27] = Camera.feeRooms[0];
                            } else {
                                MainCanvas.addMoney(-Camera.feeCosts[Camera.feeIndex], false, false);
                                Character.roomDaysLeft = 7;
                                MainCanvas.nextScreenId = 0;
                            }
                        }
                        break;
                    case 102:
                        MainCanvas.drawDialog(MainCanvas.graphics);
                        // Once the contact dialog ends, choice 0 opens the panel for the contact
                        // that screen 14 wrote on the stack. Any other choice pops the stack and
                        // reopens panel 4 with the cursor on 1. A dialog with no choices goes to
                        // panel 4.
                        if (MainCanvas.dialogHead == MainCanvas.dialogTail) {
                            if (MainCanvas.choiceCount > 0) {
                                if (MainCanvas.choiceIndex == 0) {
                                    Camera.openPanel(MainCanvas.graphics, false);
                                } else {
                                    MainCanvas.stackTop -= 1;
                                    Camera.changePanel(MainCanvas.graphics, 4);
                                    MainCanvas.cursor = 1;
                                }
                            } else {
                                MainCanvas.nextScreenId = 4;
                            }
                            MainCanvas.redraw = true;
                        }
                        break;
                    case 103:
                        player.playAction(13, -1, -1);
                        // A timeScale of 8000 runs the clock 80 times faster, so the 480000-unit
                        // deadline takes 6000 units of frameDelta. The ticking happens in the
                        // clock gate at the top, which includes screen 104.
                        Camera.timeScale = 8000L;
                        Camera.drawFrame(MainCanvas.graphics, true, false);
                        Camera.deadline = Camera.elapsedTime + 480000L;
                        MainCanvas.nextScreenId = 104;
                        break;
                    case 104:
                        Camera.drawFrame(MainCanvas.graphics, true, false);
                        // When the deadline is reached, speed returns to 100 and three stats are
                        // lowered by 70, 25 and 15. returnScreen 0 makes the commit's redirect
                        // also land on screen 0.
                        if (Camera.elapsedTime >= Camera.deadline) {
                            Camera.timeScale = 100L;
                            player.playAction(20, -1, -1);
                            Character.addStats(24, -70, 19, -25, 36, -15);
                            MainCanvas.returnScreen = 0;
                            MainCanvas.nextScreenId = 0;
                        }
                        break;
                    case 105:
                        if (MainCanvas.screenFrame == 0) {
                            player.playAction(20, -1, -1);
                            Camera.drawFrame(MainCanvas.graphics, true, true);
                        }
                        if (MainCanvas.dialogHead == MainCanvas.dialogTail) {
                            // Choice 1 declines and moves the player to the exit room. Otherwise
                            // the current room is stored in flags[27], the fee is paid, the days
                            // are reset to 7, stat 36 gets the bonus for this room, and the
                            // purchase notice is moved from 0 to 1 so screen 0 shows it later.
                            if (MainCanvas.choiceIndex == 1) {
                                MainCanvas.startRoom(Camera.feeExitRooms[Camera.feeIndex]);
                            } else {
                                Camera.flags[27] = (byte) MainCanvas.currentRoom;
                                MainCanvas.addMoney(-Camera.feeCosts[Camera.feeIndex], false, false);
                                Character.roomDaysLeft = 7;
                                Character.addStats(36, Camera.feeStatBonus[Camera.feeIndex], -1, -1, -1, -1);
                                if (MainCanvas.purchaseNoticeState == 0) {
                                    MainCanvas.purchaseNoticeState = 1;
                                }
                                MainCanvas.nextScreenId = 0;
                            }
                        }
                        break;
                    case 106:
                        if (MainCanvas.screenFrame == 0) {
                            Camera.drawFrame(MainCanvas.graphics, true, true);
                        }
                        MainCanvas.drawDialog(MainCanvas.graphics);
                        if (MainCanvas.dialogHead == MainCanvas.dialogTail) {
                            MainCanvas.nextScreenId = 0;
                        }
                        break;
                }
                // Screen 82's unload sets screenId to -1, so this frame ends with no HUD and no
                // commit.
                if (MainCanvas.screenId == -1) {
                    break;
                }
                // While Camera.dirty is set, the play area between the top and bottom bars is
                // painted black instead of drawing the HUD. The flag is cleared only on a frame
                // with no pending screen, so it stays set until the screens stop changing.
                if ((Camera.dirty) && (MainCanvas.screenId != 22)) {
                    MainCanvas.graphics.setClip(0, 25, 176, 165);
                    MainCanvas.graphics.setColor(0);
                    MainCanvas.graphics.fillRect(0, 25, 176, 165);
                    if (MainCanvas.nextScreenId == -1) {
                        Camera.dirty = false;
                    }
                } else if (MainCanvas.screenId == 20) {
                    if (MainCanvas.screenFrame == 0) {
                        MainCanvas.graphics.setClip(0, 0, 176, 220);
                        // On the first frame, partSet[5] is painted at its position divided by 256
                        // (shift by 8). The wipe then advances by frameDelta until drawWipe or
                        // forceRedraw ends it and hands over to loading screen 22.
                        MainCanvas.partSet[5].sheet.paintSequenceFrame(MainCanvas.graphics, 3, 0, MainCanvas.partSet[5].x >> 8, MainCanvas.partSet[5].y >> 8, 0, 0, 0);
                    }
                    if ((MainCanvas.drawWipe(MainCanvas.screenTimer, 0)) || (MainCanvas.forceRedraw)) {
                        MainCanvas.screenTimer = 0;
                        MainCanvas.nextScreenId = 22;
                    } else {
                        MainCanvas.screenTimer = ((int) (MainCanvas.screenTimer + MainCanvas.frameDelta));
                    }
                } else if (MainCanvas.screenId == 22) {
                    if (MainCanvas.pendingTimerIndex != -1) {
                        MainCanvas.setMarkerRoom(MainCanvas.pendingTimerIndex);
                    }
                    // Timer 0 resets the loader once. Timer 1 runs one loading step per frame for
                    // currentRoom. The loader is expected to move on to the arrival wipe itself.
                    if (MainCanvas.screenTimer == 0) {
                        Camera.loadedData = null;
                        Camera.loadStep = 0;
                        MainCanvas.screenTimer = 1;
                    } else if (MainCanvas.screenTimer == 1) {
                        LevelManager.runLoadingStep(MainCanvas.graphics, MainCanvas.currentRoom);
                    }
                } else if (MainCanvas.screenId == 21) {
                    // The arrival wipe runs only while no other screen is pending. When it ends it
                    // sets pendingMove, which screen 0 uses for the room fee check, and redraws
                    // the frame with partSet[6]'s sequence 4.
                    if (MainCanvas.nextScreenId == -1) {
                        if ((MainCanvas.drawWipe(MainCanvas.screenTimer, 1)) || (MainCanvas.forceRedraw)) {
                            Camera.pendingMove = true;
                            MainCanvas.nextScreenId = 0;
                            Camera.drawFrame(MainCanvas.graphics, true, true);
                            MainCanvas.partSet[6].sheet.paintSequenceFrame(MainCanvas.graphics, 4, 0, 160, 219, 0, 0, 0);
                        } else {
                            MainCanvas.screenTimer = ((int) (MainCanvas.screenTimer + MainCanvas.frameDelta));
                        }
                    }
                } else if (MainCanvas.screenId == 101) {
                    if ((MainCanvas.screenFrame == 0) || (MainCanvas.forceRedraw)) {
                        Camera.drawFrame(MainCanvas.graphics, true, true);
                        MainCanvas.drawTopBar(MainCanvas.graphics);
                    }
                    MainCanvas.graphics.setClip(0, 0, 176, 220);
                    MainCanvas.graphics.setColor(0);
                    MainCanvas.graphics.fillRect(0, 190, 176, 30);
                    MainCanvas.parts[0].setAnimation(0, false);
                    MainCanvas.drawDialog(MainCanvas.graphics);
                    // When a dialog ends and a notice is waiting, that notice opens as a second
                    // dialog. screenFrame is reset to 0 so the first-frame redraw above runs again
                    // for it.
                    if (MainCanvas.dialogHead == MainCanvas.dialogTail) {
                        if (Character.pendingNotice != -1) {
                            MainCanvas.openDialog(745, GloftLVNI.getString(Character.pendingNotice), null, -1);
                            Character.pendingNotice = -1;
                            MainCanvas.screenFrame = 0;
                        } else {
                            MainCanvas.nextScreenId = 0;
                            Camera.drawFrame(MainCanvas.graphics, true, true);
                        }
                    }
                } else {
                    // forceRedraw marks all ten low dirty bits so every HUD part redraws this
                    // frame.
                    if (MainCanvas.forceRedraw) {
                        MainCanvas.dirtyFlags = 1023;
                    }
                    if (MainCanvas.screenId != 19) {
                        MainCanvas.drawTopBar(MainCanvas.graphics);
                    }
                    MainCanvas.drawObjectMarker(MainCanvas.graphics);
                    MainCanvas.drawOffscreenMarker(MainCanvas.graphics);
                    MainCanvas.drawRumor(MainCanvas.graphics);
                    // skipFrames only counts down on frames where canShowMarker is true.
                    if ((MainCanvas.canShowMarker()) && (MainCanvas.skipFrames > 0)) {
                        MainCanvas.skipFrames -= 1;
                    }
                    if (MainCanvas.screenId == 15) {
                        if (MainCanvas.screenFrame == 0) {
                            Camera.drawFrame(MainCanvas.graphics, false, true);
                        }
                        Character.drawMessage(MainCanvas.graphics);
                    }
                    boolean hintScreen = MainCanvas.screenId == 19;
                    if ((!hintScreen) && (!MainCanvas.cutscene)) {
                        // framePhase cycles 0 to 9 with screenFrame. Status is redrawn on even
                        // phases, and the clock does a different update on phase 0.
                        int framePhase = MainCanvas.screenFrame % 10;
                        if (MainCanvas.forceRedraw) {
                            Camera.drawFrame(MainCanvas.graphics, true, true);
                        }
                        // Bit 0x100 of stateFlags shows the alert icon on screens 0 and 16, but
                        // not on a first frame, a forced redraw or when a screen change is
                        // pending. Its sound plays at most once every 5000 ms of wall time.
                        // lastHintTime is zeroed while no alert shows, so a new alert sounds at
                        // once.
                        boolean alertPending = (Character.stateFlags & 0x100) == 256;
                        MainCanvas.graphics.setClip(0, 0, 176, 220);
                        AnimatedPart iconPart = MainCanvas.partSet[5];
                        AnimatedPart labelPart = MainCanvas.partSet[6];
                        if ((alertPending) && ((MainCanvas.screenId == 0) || (MainCanvas.screenId == 16)) && (MainCanvas.screenFrame != 0) && (!MainCanvas.forceRedraw) && (MainCanvas.nextScreenId <= 0)) {
                            if (System.currentTimeMillis() > MainCanvas.lastHintTime + 5000L) {
                                MainCanvas.lastHintTime = System.currentTimeMillis();
                                GloftLVNI.playSound(22);
                            }
                            MainCanvas.graphics.setColor(0);
                            MainCanvas.graphics.fillRect(141, 200, 38, 20);
                            iconPart.setAnimation(1, false);
                            iconPart.sheet.paintSequenceFrame(MainCanvas.graphics, 1, iconPart.frameIndex, 160, 219, 0, 0, 0);
                            labelPart.setAnimation(5, false);
                            labelPart.sheet.paintSequenceFrame(MainCanvas.graphics, 5, iconPart.frameIndex, 160, 219, 0, 0, 0);
                            iconPart.advanceFrame();
                        } else {
                            MainCanvas.lastHintTime = 0L;
                            if ((MainCanvas.screenId == 0) || ((MainCanvas.screenId == 1) && (MainCanvas.lastMenu != 92) && (MainCanvas.lastMenu != 93) && (MainCanvas.lastMenu != 95))) {
                                // The plain icon is repainted only when the alert animation was
                                // showing or on a first frame, so it is not redrawn every frame.
                                if ((iconPart.animIndex == 1) || (MainCanvas.screenFrame == 0)) {
                                    MainCanvas.graphics.setColor(0);
                                    MainCanvas.graphics.fillRect(141, 200, 38, 20);
                                    iconPart.setAnimation(0, false);
                                    iconPart.sheet.paintSequenceFrame(MainCanvas.graphics, 0, 0, 160, 219, 0, 0, 0);
                                    labelPart.setAnimation(4, false);
                                    labelPart.sheet.paintSequenceFrame(MainCanvas.graphics, 4, 0, 160, 219, 0, 0, 0);
                                }
                            } else if ((MainCanvas.screenId != 89) && (MainCanvas.screenId != 97) && (MainCanvas.screenId != 88) && (MainCanvas.screenId != 3) && (MainCanvas.screenId != 4) && (MainCanvas.screenId != 18) && (MainCanvas.screenId != 14) && (MainCanvas.screenId != 32) && (MainCanvas.screenId != 72) && (MainCanvas.screenId != 74)) {
                                MainCanvas.graphics.setColor(0);
                                MainCanvas.graphics.fillRect(141, 200, 38, 20);
                            }
                        }
                        if (((framePhase & 0x1) == 0) || (MainCanvas.forceRedraw)) {
                            Camera.drawStatus(MainCanvas.graphics);
                        }
                        Camera.resetView();
                        // Phases 1 to 9 call updateClock(true), except on screen 5 or on a forced
                        // redraw. Phase 0 with no pending screen calls updateClock(screenFrame %
                        // 40 != 0). For example, frame 40 passes false and frame 50 passes true.
                        // Screen 5 and forced redraws pass false, and screens 88, 89 and 97 skip
                        // the call.
                        if (((MainCanvas.screenId != 1) && (MainCanvas.screenId != 89) && (MainCanvas.screenId != 97)) || (MainCanvas.slots[0] < 0)) {
                            if ((framePhase != 0) && (MainCanvas.screenId != 5) && (!MainCanvas.forceRedraw)) {
                                Camera.updateClock(true);
                            } else if (MainCanvas.nextScreenId < 0) {
                                if ((MainCanvas.screenId != 5) && (!MainCanvas.forceRedraw)) {
                                    if ((MainCanvas.screenId != 88) && (MainCanvas.screenId != 97) && (MainCanvas.screenId != 89)) {
                                        Camera.updateClock(MainCanvas.screenFrame % 40 != 0);
                                    }
                                } else {
                                    Camera.updateClock(false);
                                }
                            }
                            // The prompt is drawn on screen 0 only when no dialog is open and no
                            // messages are queued.
                            if ((MainCanvas.screenId == 0) && (MainCanvas.dialogHead == MainCanvas.dialogTail) && (Character.messages.size() == 0)) {
                                Character.drawPrompt(MainCanvas.graphics);
                            }
                        }
                        if (MainCanvas.screenId == 11) {
                            // With at least one portrait, screen 11 draws two of them with
                            // argument 3. With none, it draws one with argument 101. portraitTime
                            // is reset to 0 either way.
                            if (Character.portraitCount > 0) {
                                Character.drawPortrait(MainCanvas.graphics, false, 3, false);
                                Character.drawPortrait(MainCanvas.graphics, true, 3, false);
                            } else {
                                Character.drawPortrait(MainCanvas.graphics, false, 101, false);
                            }
                            Character.portraitTime = 0L;
                        } else if (((Camera.selectedCharacter != -1) && ((MainCanvas.screenId == 9) || (MainCanvas.screenId == 10) || (MainCanvas.screenId == 12) || (MainCanvas.screenId == 7))) || ((Character.idleTime != 0L) && (Camera.selectedCharacter != -1) && (MainCanvas.screenId != 14) && (MainCanvas.screenId != 15))) {
                            if (((MainCanvas.screenId == 0) && (MainCanvas.partSet[2].animIndex != 3)) || (MainCanvas.screenId == 85) || (MainCanvas.screenId == 86) || (MainCanvas.screenId == 88) || (MainCanvas.screenId == 89) || (MainCanvas.screenId == 97) || (MainCanvas.screenId == 94) || (MainCanvas.screenId == 100) || (MainCanvas.screenId == 4) || (MainCanvas.screenId == 7) || (MainCanvas.screenId == 32) || (MainCanvas.screenId == 72) || (MainCanvas.screenId == 74) || (MainCanvas.screenId == 35) || (MainCanvas.cutscene) || (MainCanvas.frozen)) {
                                Character.portraitTime = 0L;
                            } else {
                                Camera.drawFrame(MainCanvas.graphics, false, true);
                                Character.drawPortrait(MainCanvas.graphics, false, 101, MainCanvas.screenId == 0);
                            }
                        }
                        // On the table panel, a timer length greater than 0 is shown as
                        // minutes*60, and a price greater than 0 is shown next to it. Both are for
                        // the action under the cursor.
                        if ((Camera.selectedTable != -1) && (MainCanvas.screenId == 3)) {
                            MainCanvas.graphics.setClip(0, 25, 176, 165);
                            int minutes;
                            if ((minutes = Camera.getTimerField(Camera.getActionField(Camera.cursorSlots[MainCanvas.cursor], 5), 2)) > 0) {
                                Character.drawPanel(MainCanvas.graphics, 0, 27, 60, 16, 13092848, 16777215, 0);
                                MainCanvas.font.drawString(MainCanvas.graphics, Camera.formatTime(minutes * 60L, false), 3, 35, 6, 1);
                            }
                            int total;
                            if ((total = Camera.getActionPrice()) > 0) {
                                Character.drawPanel(MainCanvas.graphics, 60, 27, 116, 16, 16768667, 16777215, 0);
                                MainCanvas.font.drawString(MainCanvas.graphics, new StringBuffer().append(GloftLVNI.getString(734)).append(": ").append(Camera.formatMoney(total)).append(" $ ").toString(), 173, 35, 10, 1);
                            }
                        }
                    }
                }
                if (MainCanvas.gameState == 7) {
                    // screenFrame counts the frames spent on the current screen and is reset to 0
                    // below when a switch is committed. So an increment made here is lost when the
                    // screen changes.
                    MainCanvas.screenFrame++;
                    // A pending screen switch takes effect here, returning to the saved screen when one is set
                    if (MainCanvas.nextScreenId >= 0) {
                        // Only a request for screen 0 is redirected to returnScreen, which then
                        // resets to -1. A request for any other screen keeps returnScreen for a
                        // later return to 0.
                        if ((MainCanvas.returnScreen != -1) && (MainCanvas.nextScreenId == 0) && (MainCanvas.gameState == 7)) {
                            MainCanvas.screenId = MainCanvas.returnScreen;
                            MainCanvas.returnScreen = -1;
                        } else {
                            MainCanvas.screenId = MainCanvas.nextScreenId;
                        }
                        MainCanvas.nextScreenId = -1;
                        MainCanvas.screenFrame = 0;
                    }
                }
                break;
            }
            default:
                break;
        }
    }
}
