/*
 * Runs one frame of the game's front end and menu screens per call. Both methods dispatch on
 * MainCanvas.gameState and use MainCanvas.subState as a step counter, cursor or scroll offset.
 * renderScreen covers the boot loader, the sound prompt, the title, the main menu, the staged game
 * loader and two text screens. updateGame covers the cheat screen, the travel map, the information
 * pages and character creation. Nothing is kept in locals between calls: the state carried from
 * frame to frame lives in static fields of MainCanvas, Character, Camera and GloftLVNI. A state
 * hands over by writing gameState and resetting subState, often to -1, which the next state treats
 * as its set-up step.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Has no fields of its own; everything the two methods read or change between frames is static
 * state of other classes.
 */
public final class ScreenRenderer {

  /**
   * Does one frame of work for the current gameState. Most cases paint the whole 176 by 220 screen
   * through MainCanvas.graphics before deciding on a state change. States it does not list fall to
   * the default and draw nothing here.
   */
  public static void renderScreen() {
    switch (MainCanvas.gameState) {
      // Sound prompt: a black screen with a confirmation box. When drawConfirmBox returns true,
      // the subState value at that moment sets the sound flag (1 turns sound on, any other value
      // turns it off). The cursor is then reset to 0 for the title state 4.
      case 2: {
        MainCanvas.graphics.setClip(0, 0, 176, 220);
        MainCanvas.graphics.setColor(0);
        MainCanvas.graphics.fillRect(0, 0, 176, 220);

        MainCanvas.drawSoftKeyLabels(-1, 14);
        if (MainCanvas.drawConfirmBox(MainCanvas.graphics)) {
          GloftLVNI.soundOn = MainCanvas.subState == 1;
          MainCanvas.subState = 0;
          MainCanvas.gameState = 4;
          return;
        }
        break;
      }
      // Boot loader: steps 0 to 5 run one per frame through subState, so the work is spread across
      // frames. The splash image is repainted after each step.
      case 3: {
        // Restarting stageStart after a resume or a forced redraw makes the three second minimum
        // in step 5 count again from now.
        if (MainCanvas.justResumed || MainCanvas.forceRedraw) {
          MainCanvas.stageStart = System.currentTimeMillis();
        }

        switch (MainCanvas.subState) {
          // Step 0 drops the references to earlier screens and level data so they can be
          // collected, then shows the splash image from entry 0 of resource "/0".
          case 0: {
            MainCanvas.stageStart = System.currentTimeMillis();
            if (!GloftLVNI.initialized) {
              GloftLVNI.loadResidentSounds();
              GloftLVNI.initialized = true;
            }

            MainCanvas.characters = null;
            MainCanvas.sprites = null;
            MainCanvas.parts = null;
            MainCanvas.partSheets = null;
            MainCanvas.spriteSet = null;
            MainCanvas.font = null;
            MainCanvas.extraParts = null;
            Character.pendingAction = null;
            Character.activeDialog = null;
            Character.delay = 10;
            Camera.focus = -1;
            // Two slots, filled later by the game loader with sprite sets 0 and 1.
            MainCanvas.sprites = new Sprite[2];
            MainCanvas.parts = new AnimatedPart[2];

            MainCanvas.parts = null;
            MainCanvas.graphics.setColor(0);
            MainCanvas.graphics.fillRect(0, 0, 176, 220);

            // Resource "/0" is read again in step 2 (entries 1 and 2) without reopening, so
            // nothing in between may switch the open resource.
            GloftLVNI.openResource("/0");
            // With skipLoad set, no splash image is created, nothing is repainted at the end of
            // each frame, and step 5 does not wait.
            if (!MainCanvas.skipLoad) {
              MainCanvas.loadingImage = Image.createImage(GloftLVNI.readEntry(0), 0, GloftLVNI.resSizes[0]);
              MainCanvas.graphics.drawImage(MainCanvas.loadingImage, 88, 110, 3);
            }

            MainCanvas.subState++;
          }
          break;
          case 1: {
            Camera.focus = -1;
            MainCanvas.screenFrame = 0;
            // Every entry of slots is set back to 0 before the scene is entered in step 3.
            for (int i = 0; i < MainCanvas.slots.length; i++) {
              MainCanvas.slots[i] = 0;
            }
            MainCanvas.subState++;
          }
          break;
          case 2: {
            // The backdrop image from entry 1 is kept for the title and the menu. The game loader
            // frees it, and the menu reloads it from "/0" when it finds it null.
            MainCanvas.backdrop = Image.createImage(GloftLVNI.readEntry(1), 0, GloftLVNI.resSizes[1]);

            // Entry 2 holds 256 ints that are read one after another with readInt, so the seek
            // must come right before the loop.
            GloftLVNI.seekEntry(2);
            GloftLVNI.sineTable = new int[256];
            for (int i = 0; i < 256; i++) {
              GloftLVNI.sineTable[i] = GloftLVNI.readInt();
            }
            MainCanvas.subState++;
          }
          break;
          case 3: {
            LevelManager.enterOrLeaveScene(true);
            MainCanvas.subState++;
          }
          break;
          // Step 4 loads the font from "/2", builds its character map and string table, then reads
          // the shared tables from "/28".
          case 4: {
            GloftLVNI.openResource("/2");
            MainCanvas.font = new Sprite();
            MainCanvas.font.load(GloftLVNI.readEntry(0), 0, 5, false);
            GloftLVNI.closeResource();
            int i = 0;

            // maps character codes to glyph indices of the font
            MainCanvas.font.charMap = new byte[256];
            // Codes 48 to 57 get glyphs 0 to 9. Every code not set anywhere in this step stays 0
            // (the default of a new byte array), so it shows the same glyph as code 48.
            for (i = 48; i <= 57; i++) {
              MainCanvas.font.charMap[i] = (byte)(i - 48);
            }
            // Entry i of this list gets glyph i + 10, so the 26 entries cover glyphs 10 to 35. A
            // code listed twice keeps its later glyph, and assignments further down can overwrite
            // some of these.
            byte[] charCodes = {((byte)45), ((byte)58), ((byte)36), ((byte)37), ((byte)43), ((byte)61), ((byte)47), ((byte)95), ((byte)46), ((byte)44), ((byte)59), ((byte)63), -112, ((byte)33), -112, ((byte)34), ((byte)39), ((byte)60), ((byte)62), ((byte)64), -65, -85, -69, ((byte)35), ((byte)42), -100};
            for (i = 0; i < charCodes.length; i++) {
              // The & 0xFF turns a negative byte into an index from 128 to 255. For example, -112
              // becomes 144.
              MainCanvas.font.charMap[charCodes[i] & 0xFF] = (byte)(i + 10);
            }
            // Code 128 shares glyph 10 with the first entry of the list above.
            MainCanvas.font.charMap[128] = (byte)10;
            // Codes 65 to 90 map to glyphs 36 to 61. For example, 65 gives 36 and 90 gives 61.
            for (i = 65; i <= 90; i++) {
              MainCanvas.font.charMap[i] = (byte)(i - 65 + 36);
            }
            // Set after the first list, so code 34 ends up on glyph 87 rather than the glyph the
            // list gave it.
            MainCanvas.font.charMap[34] = (byte)87;
            MainCanvas.font.charMap[40] = (byte)88;
            MainCanvas.font.charMap[41] = (byte)89;
            // The second list fills glyphs 90 to 122, one per entry (33 entries); the last glyph,
            // 123, is set just after for code 38.
            charCodes = new byte[]{-8, -31, -30, -9, -25, -28, -27, -77, -10, -6, -23, -22, -21, -20, -19, -18, -17, -16, -14, -13, -12, -11, -26, -24, -29, -2, -5, -3, -1, -32, -15, -7, -4};
            for (i = 0; i < charCodes.length; i++) {
              MainCanvas.font.charMap[charCodes[i] & 0xFF] = (byte)(i + 90);
            }
            MainCanvas.font.charMap[38] = (byte)123;
            MainCanvas.font.setLineSpacing(1);
            // String table 2 supplies the prompt, menu and dialog texts. The text screens reload
            // this same table when they return to the menu.
            GloftLVNI.loadStringTable(2);
            GloftLVNI.closeResource();
            {
              GloftLVNI.openResource("/28");
              // Reads entries 1 to 10 of "/28" into the fields used by the characters, camera and
              // map. The resource is closed at the end of this block.
              Character.rowData = GloftLVNI.readByteArray(1);

              Character.shortBuffer = GloftLVNI.readShortArray(10);
              Character.nameBytes = new byte[17];
              MainCanvas.pixelFrames = new byte[2][][];

              MainCanvas.pixelFrames[0] = GloftLVNI.readByteTable(2);
              MainCanvas.pixelFrames[1] = GloftLVNI.readByteTable(3);
              Camera.panelTable = GloftLVNI.readByteArray(4);

              // These four tables are read only when still null, so any values they already hold
              // are kept rather than replaced from the resource.
              if (MainCanvas.roomLinks == null) {
                MainCanvas.roomLinks = GloftLVNI.readShortTable(6);
              }
              if (MainCanvas.timestamps == null) {
                MainCanvas.timestamps = GloftLVNI.readLongArray(7);
              }
              if (MainCanvas.roomBlockingItem == null) {
                MainCanvas.roomBlockingItem = GloftLVNI.readShortArray(8);
              }
              if (MainCanvas.roomBlockedTextOffset == null) {
                MainCanvas.roomBlockedTextOffset = GloftLVNI.readShortArray(9);
              }
              GloftLVNI.closeResource();
              Character.controls = new byte[2];
            }
            MainCanvas.subState++;
          }
          break;
          // Step 5 waits until three seconds have passed since stageStart, unless skipLoad is set.
          // For example, if steps 0 to 4 take 800 ms, this step breaks for about 2200 ms more,
          // repainting the splash each frame. It then goes either straight to the menu with sound
          // 0 looping, or to the sound prompt.
          case 5: {
            if (!MainCanvas.skipLoad && (System.currentTimeMillis() - MainCanvas.stageStart < 3000L)) {
              break;
            }

            // Clearing the splash image here stops the repaint below. subState -1 tells the menu
            // to rebuild itself.
            MainCanvas.subState = -1;
            MainCanvas.loadingImage = null;

            if (MainCanvas.skipLoad) {
              GloftLVNI.loadSound(0);
              GloftLVNI.playSoundLooped(0, -1);
              MainCanvas.subState = -1;
              MainCanvas.gameState = 5;
              MainCanvas.skipLoad = false;
              return;
            }

            // The sound prompt shows string 0 of the table loaded in step 4, and its cursor starts
            // at 0.
            MainCanvas.gameState = 2;
            Character.pendingMessage = GloftLVNI.getString(0);
            MainCanvas.subState = 0;
            return;
          }
          default:
            break;
        }

        // Repainting the splash after every step keeps it on screen however much each step draws
        // or clears.
        if (!MainCanvas.skipLoad && MainCanvas.loadingImage != null) {
          MainCanvas.graphics.setColor(0);
          MainCanvas.graphics.fillRect(0, 0, 176, 220);
          MainCanvas.graphics.drawImage(MainCanvas.loadingImage, 88, 110, 3);
        }
        return;
      }
      // Title screen. The first frame (subState 0) starts sound 0, loads the logo and places the
      // badge a full image height off its resting offset, moving at speed 2. Later frames redraw
      // the backdrop, the badge when sound is on, and the blinking prompt.
      case 4: {
        MainCanvas.graphics.setClip(0, 0, 176, 220);
        if (MainCanvas.subState == 0) {
          GloftLVNI.loadSound(0);
          GloftLVNI.playSound(0);
          MainCanvas.ensureLogoLoaded();
          MainCanvas.badgeOffset = (byte) -MainCanvas.badgeImage.getHeight();
          MainCanvas.badgeSpeed = 2;
          MainCanvas.subState = 1;
        }

        GloftLVNI.getString(2);

        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the backdrop fills the screen from its
        // top-left corner.
        MainCanvas.graphics.drawImage(MainCanvas.backdrop, 0, 0, 20);

        if (GloftLVNI.soundOn) {
          MainCanvas.drawBadge(MainCanvas.graphics);
        }

        // blinking prompt with a one pixel shadow
        if (MainCanvas.frameCount % 12L < 6L) {
          MainCanvas.font.drawString(MainCanvas.graphics, GloftLVNI.getString(2), 82, 193, 17, 1);
          MainCanvas.font.drawString(MainCanvas.graphics, GloftLVNI.getString(2), 81, 192, 17, 0);
        }
        if (MainCanvas.selectPressed) {
          // subState -1 makes the menu state run its build step on its first frame.
          MainCanvas.subState = -1;
          MainCanvas.gameState = 5;
          return;
        }
        break;
      }
      // Main menu. After the common setup, the pendingMessage branch handles the exit dialog, the
      // subState -1 branch builds the entry list, and the rest of the frame handles selection and
      // a key sequence.
      case 5: {
        MainCanvas.ensureLogoLoaded();
        // The game loader frees the backdrop, so it is reloaded from entry 1 of "/0" when the menu
        // comes back.
        if (MainCanvas.backdrop == null) {
          GloftLVNI.openResource("/0");
          MainCanvas.backdrop = Image.createImage(GloftLVNI.readEntry(1), 0, GloftLVNI.resSizes[1]);
          GloftLVNI.closeResource();
        }
        if (MainCanvas.forceRedraw || MainCanvas.subState == -1) {
          MainCanvas.graphics.drawImage(MainCanvas.backdrop, 0, 0, 20);
          // On a fresh entry the cursor defaults to entry 1 when a save exists and to entry 0
          // otherwise. After a resume the cursor is left where it was.
          if (!MainCanvas.justResumed) {
            if (MainCanvas.hasSave) {
              MainCanvas.menuState[0] = 1;
            } else {
              MainCanvas.menuState[0] = 0;
            }
          }
        }

        // While pendingMessage is set, the frame shows only the confirmation box. With subState 0,
        // select closes it and triggers a rebuild. With subState 1, select calls destroyApp(true)
        // on the MIDlet instance.
        if (Character.pendingMessage != null) {
          if (MainCanvas.forceRedraw) {
            MainCanvas.drawOverlay(MainCanvas.graphics, false, false);
            MainCanvas.refreshMenu();
          }
          MainCanvas.drawConfirmBox(MainCanvas.graphics);
          if (MainCanvas.selectPressed) {
            if (MainCanvas.subState == 0) {
              Character.pendingMessage = null;
              MainCanvas.subState = -1;
            } else if (MainCanvas.subState == 1) {
              GloftLVNI.instance.destroyApp(true);
            }
            if (GloftLVNI.soundOn) {
              MainCanvas.drawBadge(MainCanvas.graphics);
            }
          }
          return;
        }
        if (MainCanvas.subState == -1) {
          // saveOrLoad is called with true as its third argument only when no save buffer is held
          // yet. Its result decides whether the entry with id 6 is offered.
          if (MainCanvas.saveBuffer == null) {
            MainCanvas.hasSave = ChoiceDialog.saveOrLoad(false, true, true);
          } else {
            MainCanvas.hasSave = ChoiceDialog.saveOrLoad(false, true, false);
          }
          MainCanvas.noSave = !MainCanvas.hasSave;
          // The item count is 6 with a save and 5 without. It matches the entries the loop below
          // fills.
          MainCanvas.subState = 6;
          if (!MainCanvas.hasSave) {
            MainCanvas.subState--;
          }

          if (MainCanvas.hasSave) {
            MainCanvas.setMenuItems(MainCanvas.subState, 1,
                                    false);
          } else {
            MainCanvas.setMenuItems(MainCanvas.subState, 0,
                                    false);
          }
          int i = 0;
          // Ids 5 to 12 are walked, skipping 7 and 8, and skipping 6 when there is no save. Id 9
          // is stored as 19 and its position is kept in menuIndex. With a save this gives 5, 6,
          // 19, 10, 11, 12 and menuIndex 2. Without one it gives 5, 19, 10, 11, 12 and menuIndex
          // 1.
          for (int item = 5; item <= 12; item++) {
            if ((item == 7) || (item == 8)) {
              continue;
            }
            if ((item == 6) && !MainCanvas.hasSave) {
              continue;
            }
            MainCanvas.menuIds[i] = item;
            if (item == 9) {
              MainCanvas.menuIndex = i;
              MainCanvas.menuIds[i] = 19;
            }
            i++;
          }

          // The entry at menuIndex carries ": " plus string 22 when sound is on, or string 23 when
          // it is off. The sound toggle below rewrites the same suffix.
          if (GloftLVNI.soundOn) {
            MainCanvas.menuSuffixes[MainCanvas.menuIndex] = new StringBuffer().append(
                ": ").append(GloftLVNI.getString(22)).toString();
          } else {
            MainCanvas.menuSuffixes[MainCanvas.menuIndex] = new StringBuffer().append(
                ": ").append(GloftLVNI.getString(23)).toString();
          }
          MainCanvas.menuState[2] = 13;
          MainCanvas.menuState[3] = 14;
          MainCanvas.menuState[5] = -1;
          MainCanvas.subState = 0;
        }
        MainCanvas.updateMenu(false);
        MainCanvas.drawOverlay(MainCanvas.graphics, false, false);

        if (GloftLVNI.soundOn) {
          MainCanvas.drawBadge(MainCanvas.graphics);
        }

        if (MainCanvas.selectPressed) {
          // The cursor is mapped onto the case numbers of the switch below.
          int choice = MainCanvas.menuState[0];

          // without a save the "continue" entry is missing
          if ((choice >= 1) && (!MainCanvas.hasSave)) {
            // For example, without a save cursor 1 (the sound entry) becomes choice 2. The case
            // numbers therefore always follow the full six-entry list.
            choice++;
          }
          switch (choice) {
            // Enters the game loader without changing the newGame or reset flags. Playback, sound
            // and the badge image are stopped or released first.
            case 0: {
              GloftLVNI.resetPlayback();
              Camera.resetFlag = false;
              Camera.lastLevel = -1;
              Character.focus = -1;

              GloftLVNI.stopPlayback();
              MainCanvas.gameState = 6;
              GloftLVNI.stopSound();
              MainCanvas.badgeImage = null;
            }
            break;
            case 1: {
              // Enters the game loader as a new game: startLevel 0 and every Camera reset flag are
              // set, so the loader runs its longer new-game path.
              GloftLVNI.stopPlayback();
              MainCanvas.startLevel = 0;
              Camera.resetScores = true;
              Camera.newGame = true;
              Camera.resetOptions = true;
              Camera.resetFlag = true;
              GloftLVNI.resetPlayback();
              MainCanvas.gameState = 6;
              GloftLVNI.stopSound();
              MainCanvas.badgeImage = null;
            }
            break;
            case 2: {
              // The assignment flips soundOn, and the branch then follows the new value. Turning
              // sound on plays sound 0 and restarts the badge from off screen at speed 2. Turning
              // it off stops playback and sends the badge back with a negative speed.
              if (GloftLVNI.soundOn = !GloftLVNI.soundOn) {
                GloftLVNI.playSound(0);
                MainCanvas.menuSuffixes[MainCanvas.menuIndex] = new StringBuffer().append(
                    ": ").append(GloftLVNI.getString(22)).toString();
                MainCanvas.badgeSpeed = 2;
                MainCanvas.badgeOffset = (byte) -MainCanvas.badgeImage.getHeight();
              } else {
                GloftLVNI.stopPlayback();
                MainCanvas.menuSuffixes[MainCanvas.menuIndex] = new StringBuffer().append(
                    ": ").append(GloftLVNI.getString(23)).toString();
                MainCanvas.badgeOffset = (byte) -MainCanvas.badgeImage.getHeight();
                // Forces a negative speed without changing its magnitude. For example, 2 becomes
                // -2, and -2 stays -2.
                MainCanvas.badgeSpeed = (byte)(MainCanvas.badgeSpeed > 0 ? -MainCanvas.badgeSpeed : MainCanvas.badgeSpeed);
              }
              // Key states are cleared so the same press is not read again on the next frame.
              MainCanvas.clearKeys();
            }
            break;
            case 3: {
              // Both text screens start with subState -1 and run their own set-up on the first
              // frame.
              MainCanvas.gameState = 23;
              MainCanvas.subState = -1;
            }
            break;
            case 4: {
              MainCanvas.gameState = 22;
              MainCanvas.subState = -1;
            }
            break;
            case 5: {
              Character.showNotice(
                  GloftLVNI.getString(29), 40);
            }
            break;
            default:
              break;
          }
        }
        MainCanvas.refreshMenu();
        // follows a key sequence on the main menu
        if (!MainCanvas.cheatsEnabled) {
          if (MainCanvas.keyStates[MainCanvas.cursor] < 0) {
            switch (MainCanvas.cursor) {
              case 7:
                MainCanvas.cursor = 10;
                return;
              case 8:
                MainCanvas.cursor = 7;
                MainCanvas.cheatsEnabled = true;
                break;
              case 9:
                MainCanvas.cursor = 8;
                return;
              case 10:
                MainCanvas.cursor = 9;
                return;
              default:
                break;
            }
            return;
          }
          for (int j = 0; j < MainCanvas.keyStates.length; j++) {
            if (MainCanvas.keyStates[j] < 0) {
              MainCanvas.cursor = 7;
              break;
            }
          }
        }
        break;
      }
      // Game loader. Each frame runs the step numbered by subState and then advances it, up to 24
      // for a new game or 9 otherwise. An exception thrown by any step is discarded, and the
      // counter still advances past that step.
      case 6: {
        try {
          MainCanvas.graphics.setClip(0, 0, 176, 220);
          if (MainCanvas.subState == 0) {
            MainCanvas.backdrop = null;
            // Step 0 frees the backdrop and loads a pair of string tables. The second argument
            // depends on whether this is a new game.
            GloftLVNI.loadStringPair(1, Camera.newGame ? -1 : 3);
            GloftLVNI.closeResource();
          }
          if (MainCanvas.forceRedraw || (MainCanvas.subState == 0)) {
            MainCanvas.graphics.setClip(0, 0, 176, 220);
            MainCanvas.graphics.setColor(0);
            MainCanvas.graphics.fillRect(0, 0, 176, 220);

            if (MainCanvas.subState == 0) {
              // The hint text is a random string from 852 upwards, wrapped to 174 pixels. A blank
              // pick falls back to string 852 wrapped to 172. loadingBar is fetched only once and
              // kept.
              MainCanvas.titleText = Character.wrapText(
                  GloftLVNI.getString(GloftLVNI.random(852, 872)), 174);
              if (MainCanvas.titleText.trim().length() == 0) {
                MainCanvas.titleText = Character.wrapText(
                    GloftLVNI.getString(852), 172);
              }
              if (MainCanvas.loadingBar == null) {
                MainCanvas.loadingBar = GloftLVNI.getString(706);
              }
            }
            MainCanvas.font.drawString(MainCanvas.graphics, MainCanvas.titleText, 88, 98, 3, 0);
            MainCanvas.font.drawString(MainCanvas.graphics, MainCanvas.loadingBar, 88, 211, 17, 3);
          }

          switch (MainCanvas.subState) {
            // Step 2 allocates 64 part slots, one extra part slot and 64 character slots. Later
            // steps fill them, and step 6 puts the player in slot 0.
            case 2: {
              Camera.cameraX = 0;
              MainCanvas.parts = new AnimatedPart[64];
              MainCanvas.extraParts = new AnimatedPart[1];
              MainCanvas.characters = new Character[64];
            }
            break;
            case 4: {
              Camera.cameraX = 192;
              Camera.cameraY = 192;
            }
            break;
            case 5: {
              // Step 5 returns rooms, clock, story, inventory, counters, dialogs and every
              // contacts entry to their starting values before any level data is read.
              MainCanvas.pendingLevel = -1;
              MainCanvas.currentRoom = -1;
              MainCanvas.clearMarker();
              Character.resetSlots();
              Camera.resetViewAndSelection();
              Camera.resetClock();
              Camera.resetStoryState();
              Camera.resetTableState();
              Character.resetInventory();
              Character.resetProgress();
              MainCanvas.clearMinigameParams();
              MainCanvas.clearDialogs();
              Character.resetCounters();
              for (int i = 0; i < Character.contacts.length; i++) {
                Character.contacts[i] = 0;
              }
            }
            break;
            case 6: {
              // Step 6 loads sprite entries 8 and 10 as sets 0 and 1. Entries 9 and 11 link each
              // body frame to a part sheet. The six part sheets come from entries 13 to 18 for set
              // 0 and 19 to 24 for set 1.
              MainCanvas.frameSheetLinks = new byte[2][];
              MainCanvas.sheetLinkCounts = new byte[2][];
              MainCanvas.partSheets = new Sprite[2][];

              for (int i = 8; i <= 10; i += 2) {
                int set = (i - 8) / 2;
                MainCanvas.loadSpriteSet(i, MainCanvas.sprites, set, false, false,
                                         -1, false);
                MainCanvas.frameSheetLinks[set] = GloftLVNI.readEntry(i + 1);
                MainCanvas.sheetLinkCounts[set] = new byte[6];
                for (int j = 0; j < MainCanvas.frameSheetLinks[set].length; j++) {
                  byte sheet;

                  // A negative link means the frame uses no part sheet, so it is not counted. The
                  // counts are later used to divide a sheet's frames into styles during character
                  // creation.
                  if ((sheet = MainCanvas.frameSheetLinks[set][j]) >= 0) {
                    MainCanvas.sheetLinkCounts[set][sheet]++;
                  }
                }
                // the part sheets (2 top, 4 bottom, 5 hair) that the body frames link to
                MainCanvas.partSheets[set] = new Sprite[6];
                for (int k = 0; k < 6; k++) {
                  MainCanvas.loadSpriteSet(13 + set * 6 + k, MainCanvas.partSheets[set], k, false, false, -1, false);
                }
              }
              Sprite first;

              // The 10-palette form is widened once to 74 palettes loaded from entry 12. Both sets
              // then share the same array. After this the count is 74, so a later pass skips the
              // widening.
              if ((first = MainCanvas.sprites[0]).paletteCount == 10) {
                first.palettes = new short[74][];
                LevelManager.loadSpritePalettes(12, first, false);
                first.paletteCount = 74;
                MainCanvas.sprites[1].palettes = MainCanvas.sprites[0].palettes;
                MainCanvas.sprites[1].paletteCount = 74;
              }

              GloftLVNI.closeResource();
              if (Camera.newGame) {
                Character.resetCharacters(false);
              }
              // Slot 0 always holds the player. Character creation and the map read it from there.
              MainCanvas.characters[0] = new Character(-1, 0, 0, false, false);

              GloftLVNI.closeResource();
            }
            break;
            case 7: {
              // Step 7 loads the static level data. roomMusic gets its own array of the same
              // length as entry 6, with the entry's bytes copied in.
              LevelManager.loadStaticData(false);
              Camera.roomState = new byte[16];

              byte[] mapTypeData = GloftLVNI.readEntry(6);
              Camera.roomMusic = new byte[mapTypeData.length];
              System.arraycopy(mapTypeData, 0, Camera.roomMusic, 0, Camera.roomMusic.length);

              MainCanvas.resetScene();
              GloftLVNI.closeResource();
            }
            break;
            case 8: {
              Camera.dropViewImages();
              LevelManager.enterOrLeaveScene(true);
            }
            break;
            case 9: {
              // A new game goes straight to state 7 on screen 22 after saveOrLoad runs. Otherwise
              // subState stays at 9, since maxSub is 9, and this step repeats each frame. It moves
              // to character creation once anyKeyHeld is set while key 13's state is 0.
              if (Camera.newGame) {
                MainCanvas.gameState = 7;
                ChoiceDialog.saveOrLoad(false, false, false);
                MainCanvas.screenId = 22;
                MainCanvas.screenTimer = 0;
                MainCanvas.nextScreenId = -1;
              } else if (MainCanvas.anyKeyHeld && (MainCanvas.keyStates[13] == 0)) {
                MainCanvas.introDone = false;
                MainCanvas.gameState = 18;
              }
            }
            break;
            default:
              break;
          }
        } catch (Exception e) {}
        int maxSub;
        if (Camera.newGame) {
          // The bar is scaled to 24 steps for a new game and 9 otherwise. The fourth argument
          // becomes true once step 9 has moved gameState away from 6.
          MainCanvas.drawLoadingBar(MainCanvas.graphics, MainCanvas.subState, 24,
                             (MainCanvas.gameState != 6), (MainCanvas.subState == 24));
          maxSub = 24;
        } else {
          MainCanvas.drawLoadingBar(MainCanvas.graphics, MainCanvas.subState, 9,
                             (MainCanvas.subState == 9),
                             (MainCanvas.subState == 9));
          maxSub = 9;
        }

        // The counter stops at maxSub, so the last step keeps running every frame until it changes
        // state.
        if (MainCanvas.subState < maxSub) {
          MainCanvas.subState++;
        }
        break;
      }
      // Scrolling text pages. Each page is rendered once into the off-screen mapImage and drawn at
      // y = 220 - subState, so subState is how far the page has risen from the bottom of the
      // screen.
      case 22: {
        if (MainCanvas.subState == -1) {
          // A start value of 440 is at least 220 + screenFrame (0), so the first frame renders a
          // new page. screenId moves from -1 to page 0.
          MainCanvas.subState = 440;
          MainCanvas.screenId = -1;
          MainCanvas.screenTimer = 0;
          MainCanvas.screenFrame = 0;
          GloftLVNI.loadStringTable(27);
          GloftLVNI.closeResource();
          Camera.mapImage = Image.createImage(176, 220);
          Camera.mapGraphics = Camera.mapImage.getGraphics();
        }
        MainCanvas.graphics.setClip(0, 0, 176, 220);
        MainCanvas.graphics.setColor(0);
        MainCanvas.graphics.fillRect(0, 0, 176, 220);

        // the current page has scrolled out, render the next one
        if (MainCanvas.subState >= 220 + MainCanvas.screenFrame) {
          MainCanvas.screenTimer = 0;
          MainCanvas.subState = 0;
          MainCanvas.screenId++;
          // Pages 0 to 20 are shown in turn, and the count wraps back to 0 after page 20.
          if ((0 + MainCanvas.screenId) == 21) {
            MainCanvas.screenId = 0;
          }

          Graphics textGraphics = Camera.mapGraphics;

          textGraphics.setColor(0);
          textGraphics.fillRect(0, 0, 176, 220);
          String text = GloftLVNI.getString(0 + MainCanvas.screenId);
          MainCanvas.font.measure(text);
          // screenFrame holds the text height measured for this page. It sets both the hold point
          // and the point where the page has fully left the screen.
          MainCanvas.screenFrame = Sprite.lineHeight;
          if (MainCanvas.screenId == 0) {
            // Page 0's placeholder character, code 37, is replaced by the literal string given
            // here.
            int placeholder = text.indexOf(37);
            text = new StringBuffer().append(text.substring(0, placeholder)).append(
                "1.2.8").append(text.substring(placeholder + 1, text.length())).toString();
          }
          MainCanvas.font.drawString(textGraphics, Character.wrapText(text, 166), 88, 5, 17, 0);
        }

        boolean paused = false;

        // hold the page in the middle of the screen for a while
        if (MainCanvas.screenTimer < 1500 && 220 - MainCanvas.subState + MainCanvas.screenFrame / 2 <= 110) {
          MainCanvas.screenTimer += 83;
          MainCanvas.subState = 220 + (MainCanvas.screenFrame >> 1) - 110;
          paused = true;
        }

        MainCanvas.drawSoftKeyLabels(22, -1);
        // Clipping to 203 rows leaves the bottom 17 rows, where the soft-key labels were just
        // drawn, uncovered by the page.
        MainCanvas.graphics.setClip(0, 0, 176, 203);
        MainCanvas.graphics.drawImage(Camera.mapImage, 0, 220 - MainCanvas.subState, 20);

        if (!paused) {
          MainCanvas.subState += 5;
        }

        // Key 13 returns to the main menu, restoring string table 2 and freeing the off-screen
        // image and its graphics.
        if (MainCanvas.keyStates[13] < 0) {
          MainCanvas.subState = -1;
          MainCanvas.screenId = -1;
          MainCanvas.screenTimer = -1;
          MainCanvas.gameState = 5;
          GloftLVNI.loadStringTable(2);
          GloftLVNI.closeResource();
          Camera.mapImage = null;
          Camera.mapGraphics = null;
          return;
        }
        break;
      }
      // Two-page text screen. Key 14 flips between strings 653 and 654, and key 13 leaves.
      // screenId 32 means the screen was opened from in-game and goes back to state 7; otherwise
      // it goes back to the main menu.
      case 23: {
        short[] pageTextIds = {653, 654};

        MainCanvas.graphics.setColor(0);
        MainCanvas.graphics.fillRect(0, 0, 176, 220);
        if (MainCanvas.subState == -1) {
          MainCanvas.subState = 0;
          // String table 1 is loaded on entry except when screenId is 32.
          if (MainCanvas.screenId != 32) {
            GloftLVNI.loadStringTable(1);
            GloftLVNI.closeResource();
          }
        }
        MainCanvas.font.drawString(MainCanvas.graphics, Character.wrapText(GloftLVNI.getString(pageTextIds[MainCanvas.subState]), 140), 88, 110, 3, 0);

        MainCanvas.drawSoftKeyLabels(681, 794);

        if (MainCanvas.keyStates[14] < 0) {
          // The pre-increment and modulo cycle the page as 0, 1, 0.
          MainCanvas.subState = ++MainCanvas.subState % pageTextIds.length;
        }
        if (MainCanvas.keyStates[13] < 0) {
          if (MainCanvas.screenId == 32) {
            MainCanvas.subState = -1;
            MainCanvas.forceRedraw = true;
            MainCanvas.gameState = 7;
            // nextScreenId 32 together with forceRedraw makes state 7 pick up and redraw that
            // screen. Clearing key 13 stops the same press from acting there.
            MainCanvas.nextScreenId = 32;
            MainCanvas.screenId = 0;
            MainCanvas.keyStates[13] = 0;
            return;
          }
          MainCanvas.subState = -1;
          MainCanvas.gameState = 5;
          GloftLVNI.loadStringTable(2);
          GloftLVNI.closeResource();
          return;
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   * Does one frame for the cheat screen, the travel map, the information pages and character
   * creation. Each case returns or breaks without changing other states.
   */
  public static void updateGame() {
    switch (MainCanvas.gameState) {
      case 11: {
        // On the first frame (cheatRow -1) the screen is only opened; updating and drawing start
        // on the next call.
        if (MainCanvas.cheatRow == -1) {
          MainCanvas.openCheats();
          return;
        }
        MainCanvas.updateCheats();
        MainCanvas.drawCheats(MainCanvas.graphics);
        break;
      }
      // Travel map. subState -1 is set-up, -2 loads the map data behind a transition, values of -3
      // and below show a message, and 0 and above are the current map location. screenId 30
      // browses locations, and 31 lists the levels at one location.
      case 15: {
        AnimatedPart layout = MainCanvas.partSet[8];
        AnimatedPart selectionPart = MainCanvas.partSet[2];

        if (MainCanvas.forceRedraw) {
          MainCanvas.dirtyFlags |= 0x3ff;
          MainCanvas.drawTopBar(MainCanvas.graphics);
          layout.setAnimation(layout.animIndex, false);
          layout.draw(MainCanvas.graphics);
        }

        if (MainCanvas.subState == -1) {
          MainCanvas.uiState[0] = 0;
          MainCanvas.uiState[1] = 0;
          MainCanvas.subState = -2;
          if (MainCanvas.marker[1] == 2) {
            MainCanvas.marker[0] = -1;
          }
        }

        // The background is drawn over 7 frames (uiState[0] counts 0 to 6) before any loading
        // starts.
        if (MainCanvas.subState == -2) {
          if (MainCanvas.uiState[0] < 7) {
            MainCanvas.drawMenuBackground(MainCanvas.graphics);
            MainCanvas.uiState[0]++;
            return;
          }

          LevelManager.releaseLevelData();
          Camera.mapImage = null;
          Camera.mapGraphics = null;
          // Entry 0 of "/1" goes into spriteSet slot 9 and is moved to loadingSprite. Entry 1 then
          // yields 9 level-to-location bytes, 20 neighbour bytes (four per location) and 10 item
          // bytes, read in that order.
          GloftLVNI.openResource("/1");

          MainCanvas.loadSpriteSet(0, MainCanvas.spriteSet, 9, false,
                                   true, -1, false);
          MainCanvas.loadingSprite = MainCanvas.spriteSet[9];
          MainCanvas.spriteSet[9] = null;
          GloftLVNI.seekEntry(1);
          GloftLVNI.readBytes(Character.levelLocations = new byte[9]);
          GloftLVNI.readBytes(Character.menuMap = new byte[20]);
          GloftLVNI.readBytes(Character.itemMap = new byte[10]);
          GloftLVNI.closeResource();

          Character.selected = (MainCanvas.marker[3] < 0 ? -1 : (int) Character.levelLocations[MainCanvas.marker[3]]);
          // The cursor starts on the location of the current room. Character.selected is -1 when
          // marker[3] is negative; otherwise it is the location of that level.
          MainCanvas.subState = Character.levelLocations[MainCanvas.currentRoom];
          MainCanvas.screenId = 30;

          layout.setAnimation(32, false);
          layout.x = 22528;
          layout.y = 28160;
          selectionPart.animIndex = -1;
        } else if (MainCanvas.subState <= -3) {
          Character.drawMessage(MainCanvas.graphics);
          if (MainCanvas.selectPressed) {
            MainCanvas.screenId = 30;
            MainCanvas.subState = -MainCanvas.subState - 3;
          }
        } else {
          MainCanvas.menuState[2] = 666 + MainCanvas.subState;
          if (MainCanvas.keyStates[13] < 0) {
            // Key 13 in the level list goes back to browsing. While browsing, it leaves the map
            // for state 7, screen 22, with roomChanged set.
            if (MainCanvas.screenId == 31) {
              MainCanvas.screenId = 30;
            } else {
              MainCanvas.gameState = 7;
              MainCanvas.screenId = 22;
              MainCanvas.roomChanged = true;
              MainCanvas.screenTimer = 0;
            }
          }

          if (MainCanvas.screenId == 31) {
            MainCanvas.updateMenu(false);
            // The overlay is drawn 20 pixels lower, and the translation is undone at once so later
            // drawing keeps its own coordinates.
            MainCanvas.graphics.translate(0, 20);
            MainCanvas.drawOverlay(MainCanvas.graphics, false, true);
            MainCanvas.graphics.translate(0, -20);
            int travelMinutes;

            // A travel time above zero is shown in a panel. formatTime receives minutes times 60,
            // so 15 minutes passes 900.
            if ((travelMinutes = Character.getTravelMinutes(MainCanvas.currentRoom,
                                                   MainCanvas.subState)) > 0) {
              Character.drawPanel(MainCanvas.graphics, 60, 170, 60, 16, 13092848,
                                  16777215, 0);
              MainCanvas.font.drawString(
                  MainCanvas.graphics,
                  Camera.formatTime(travelMinutes * 60L, false),
                  63, 178, 6, 1);
            }
            if (MainCanvas.selectPressed || (MainCanvas.keyStates[14] < 0)) {
              // The last entry of the list goes back to browsing; every other entry is a level id
              // offset by 185.
              if (MainCanvas.menuState[0] == MainCanvas.menuState[1] - 1) {
                MainCanvas.screenId = 30;
              } else {
                int level = MainCanvas.menuIds[MainCanvas.menuState[0]] - 185;

                // A level whose bit is clear in unlockedMask shows text 755 and puts the location
                // into message mode.
                if ((Character.unlockedMask & 1L << level) == 0L) {
                  Character.showTextId(755);
                  MainCanvas.subState = (MainCanvas.subState =
                                         -MainCanvas.subState) - 3;
                } else {
                  short item;

                  // The blocking-item text is 756 plus the level's offset, with anything above 760
                  // falling back to 755. For example, offset 2 gives 758, and offset 5 gives 761,
                  // which becomes 755.
                  if (((item = MainCanvas.roomBlockingItem[level]) != -1) && (Character.
                      checkItem(item, null, false))) {
                    Character.messages.removeAllElements();
                    int textId;
                    if ((textId = 756 + MainCanvas.roomBlockedTextOffset[level]) > 760) {
                      textId = 755;
                    }
                    Character.showTextId(textId);
                    MainCanvas.subState = (MainCanvas.subState =
                                           -MainCanvas.subState) - 3;
                  } else {
                    int cost = Character.getTravelMinutes(MainCanvas.currentRoom,
                                                        MainCanvas.subState);
                    // Adds cost times 1000 to elapsedTime, so 15 minutes adds 15000. The view is
                    // refreshed before startRoom moves to the level.
                    Camera.elapsedTime += cost * 60L * 1000L /
                        60L;

                    Camera.refreshView(true);

                    MainCanvas.startRoom(level);
                  }
                }
              }
            }
          } else if (MainCanvas.screenId == 30) {
            layout.draw(MainCanvas.graphics);

            // On entering browse mode the background is drawn for 7 more frames, while uiState[0]
            // runs on from 7 to 14. cachedParts[0] is then cleared and uiState[1] marks this stage
            // as done.
            if (MainCanvas.uiState[1] == 0) {
              MainCanvas.dirtyFlags |= 0x3ff;
              MainCanvas.drawTopBar(MainCanvas.graphics);
              if (MainCanvas.uiState[0] < 14) {
                MainCanvas.drawMenuBackground(MainCanvas.graphics);
                MainCanvas.uiState[0]++;
                return;
              }
              MainCanvas.cachedParts[0] = null;
              MainCanvas.uiState[1] = 1;
            }

            boolean isLeft = MainCanvas.keyStates[3] < 0;
            boolean isRight = MainCanvas.keyStates[4] < 0;
            boolean isUp = MainCanvas.keyStates[1] < 0;
            boolean isDown = MainCanvas.keyStates[2] < 0;
            int current;
            int next;

            // each map location has four neighbours in the menu map
            next = current = MainCanvas.subState;
            if (isLeft) {
              next = Character.menuMap[MainCanvas.subState << 2];
            } else if (isRight) {
              next = Character.menuMap[(MainCanvas.subState << 2) + 1];
            } else if (isUp) {
              next = Character.menuMap[(MainCanvas.subState << 2) + 2];
            } else if (isDown) {
              next = Character.menuMap[(MainCanvas.subState << 2) + 3];
            }

            // A move resets the selection animation, and the end of the frame restarts it as
            // animation 2.
            if (next != current) {
              selectionPart.animIndex = -1;
              MainCanvas.subState = next;
            }

            // first pass counts the entries, second pass fills them
            int count = 0;
            // Pass 0 counts the active levels at this location and sizes the menu. It also appends
            // id 475 after them. Pass 1 writes the ids, marking levels that are not unlocked with
            // icon 25.
            for (int pass = 0; pass < 2; pass++) {
              for (int level = 0; level < Character.levelLocations.length; level++) {
                if (Character.levelLocations[level] == MainCanvas.subState &&
                    (Character.activeMask & 1L << level) != 0L) {
                  if (pass == 1) {
                    MainCanvas.menuIds[count] = level + 185;
                    if ((Character.unlockedMask & 1L << level) == 0L ||
                        (Character.activeMask & 1L << level) == 0L) {
                      MainCanvas.menuIcons[count] = 25;
                    }
                  }
                  count++;
                }
              }
              if (pass == 0) {
                MainCanvas.setMenuItems(count, 0, true);
                MainCanvas.menuIds[count] = 475;
                count = 0;
              }
            }
            MainCanvas.menuState[3] = 476;
            MainCanvas.menuState[5] = -1;
            // A direction key pressed in the same frame as select keeps the list from opening, so
            // a move is never taken as a choice.
            if ((MainCanvas.selectPressed || MainCanvas.keyStates[14] < 0)
                && !isLeft && !isUp && !isRight && !isDown) {
              MainCanvas.screenId = 31;
            }

            MainCanvas.graphics.translate(0, 20);
            MainCanvas.drawOverlay(MainCanvas.graphics, true, true);
            MainCanvas.graphics.translate(0, -20);
            int travelMinutes;

            if ((travelMinutes = Character.getTravelMinutes(MainCanvas.currentRoom,
                                                   MainCanvas.subState)) > 0) {
              Character.drawPanel(MainCanvas.graphics, 60, 170, 60, 16, 13092848,
                                  16777215, 0);
              MainCanvas.font.drawString(
                  MainCanvas.graphics,
                  Camera.formatTime(travelMinutes * 60L, false),
                  63, 178, 6, 1);
            }
          }
        }

        MainCanvas.graphics.setClip(0, 0, 176, 220);
        if (selectionPart.animIndex == -1) {
          selectionPart.setAnimation(2, false);
        }
        // Once the map has been left, the data loaded for it is released and a collection is
        // requested.
        if (MainCanvas.gameState != 15) {
          MainCanvas.loadingSprite = null;
          MainCanvas.backdrop = null;
          Character.levelLocations = null;
          Character.menuMap = null;
          Character.itemMap = null;
          System.gc();
        }

        MainCanvas.screenFrame++;
        return;
      }
      // Information pages 26, 28 and 29, with 27 skipped. screenId -1 closes the pages and returns
      // to state 7 on returnScreen, or on screen 0 if none is set.
      case 16: {
        AnimatedPart layout = MainCanvas.partSet[8];

        switch (MainCanvas.screenId) {
          case -1: {
            MainCanvas.gameState = 7;

            MainCanvas.screenId = MainCanvas.returnScreen;
            if (MainCanvas.screenId == -1) {
              MainCanvas.screenId = 0;
            }

            Camera.drawFrame(MainCanvas.graphics, true, true);
            Character.waitTime = 1000L;
            Camera.renderTarget = null;
            MainCanvas.screenFrame = 0;
          }
          break;
          case 26: {
            // The frame and layout are painted only on a page's first frame or on a forced redraw.
            // Other frames repaint just the scrolling text box.
            if ((MainCanvas.screenFrame == 0) || MainCanvas.forceRedraw) {
              MainCanvas.graphics.setColor(0);
              MainCanvas.graphics.fillRect(0, 0, 176, 25);
              MainCanvas.dirtyFlags |= 5;
              MainCanvas.drawTopBar(MainCanvas.graphics);
              layout.x = 22528;
              layout.y = 28160;
              layout.setAnimation(13, false);
              layout.draw(MainCanvas.graphics);
            }
            if (MainCanvas.keyStates[13] < 0) {
              MainCanvas.screenId = -1;
              MainCanvas.returnScreen = -1;
              MainCanvas.scrollY = 0;
            }
            // Sprite.lineHeight and Sprite.textWidth are read right after measure(text), so they
            // describe this text.
            String text = Character.wrapText(Character.textData, 146);
            MainCanvas.font.measure(text);
            int textHeight = Sprite.lineHeight;

            MainCanvas.graphics.setClip(10, 83, Sprite.textWidth, 81);
            MainCanvas.graphics.setColor(16772481);
            MainCanvas.graphics.fillRect(10, 83, Sprite.textWidth, 81);
            if (text != null) {
              MainCanvas.font.drawString(MainCanvas.graphics, text, 10,
                                       MainCanvas.scrollY, 20, 1);
              // The text moves up one pixel per frame inside the 81-pixel box starting at y 83.
              // Once its bottom has passed the box top, it restarts at 164, the box bottom. For
              // example, 120 pixels of text wrap when scrollY drops below -37.
              if (--MainCanvas.scrollY < 83 - textHeight) {
                MainCanvas.scrollY = 164;
              }
            }
          }
          break;
          case 28: {
            MainCanvas.graphics.setClip(0, 0, 176, 220);
            boolean redraw = MainCanvas.forceRedraw;

            if (MainCanvas.screenFrame == 0) {
              redraw = true;
              MainCanvas.inputState[0] = 0;
            }
            // statIndices is built once and kept while it is non-null. It lists the stats whose
            // attribute 1 has bit 0 clear, counted first and then filled.
            if (MainCanvas.statIndices == null) {
              // first pass counts the entries, second pass fills them
              int count = 0;
              for (int pass = 0; pass < 2; pass++) {
                for (int stat = 0; stat < MainCanvas.characters[0].stats.length;
                     stat++) {
                  if ((Character.getAttribute(stat, 1) & 1) != 1) {
                    if (pass == 1) {
                      MainCanvas.statIndices[count] = stat;
                    }
                    count++;
                  }
                }
                if (pass == 0) {
                  MainCanvas.statIndices = new int[count];
                  count = 0;
                }
              }
            }
            if (MainCanvas.keyStates[1] < 0) {
              redraw = true;
              // The scroll position moves in steps of two. It is clamped from 0 up to the list
              // length minus 4; for a list of 10 the highest value is 6.
              MainCanvas.inputState[0] -= 2;
              if (MainCanvas.inputState[0] < 0) {
                MainCanvas.inputState[0] = 0;
              }
              MainCanvas.forceRedraw = true;
            }
            if (MainCanvas.keyStates[2] < 0) {
              redraw = true;
              MainCanvas.inputState[0] += 2;
              if (MainCanvas.inputState[0] >= MainCanvas.statIndices.length -
                  1 - 3) {
                MainCanvas.inputState[0] = MainCanvas.statIndices.length - 1 -
                    3;
              }
              MainCanvas.forceRedraw = true;
            }
            if (redraw) {
              MainCanvas.graphics.setColor(0);
              MainCanvas.graphics.fillRect(0, 0, 176, 25);
              MainCanvas.dirtyFlags |= 5;
              MainCanvas.drawTopBar(MainCanvas.graphics);
              layout.x = 22528;
              layout.y = 28160;
              layout.setAnimation(18, false);
              layout.draw(MainCanvas.graphics);
            }
            AnimatedPart overlay = MainCanvas.partSet[10];
            overlay.setAnimation(19, false);
            overlay.x = 22528;
            overlay.y = 28160;
            overlay.draw(MainCanvas.graphics);
            overlay.advanceFrame();
            // A negative state on either key 13 or key 6 closes the pages.
            if ((MainCanvas.keyStates[13] >= 0) && (MainCanvas.keyStates[6] >= 0)) {
              break;
            }
            MainCanvas.screenId = -1;
          }
          break;
          case 29: {
            // Frames after the first draw the contact rows. The first frame, or a forced redraw,
            // paints the page and sets inputState[4] to -1 instead.
            if ((MainCanvas.screenFrame != 0) && !MainCanvas.forceRedraw) {
              layout.x = 22528;
              layout.y = 28160;
              layout.setAnimation(20, false);
              int[] listBox = layout.getMarkerPosition(11);

              layout.x = listBox[0] << 8;
              int shown = 0;
              // The walk stops at the first contacts entry below 1. Only contacts whose props[13]
              // is at least 28 get a row. Rows alternate animations 22 and 23 and are spaced by
              // the row's bound height.
              for (int i = 0; i < Character.contacts.length && Character.contacts[i] >= 1; i++) {
                MainCanvas.graphics.setClip(0, 0, 176, 220);
                Character member = MainCanvas.characters[Character.contacts[i]];
                if (member.props[13] >= 28) {
                  layout.setAnimation(22 + shown % 2, false);
                  int[] rowBounds = layout.getBounds();
                  GloftLVNI.getString(member.stats[1]);
                  MainCanvas.inputState[0] = i;
                  layout.y = (listBox[1] << 8) + shown * (rowBounds[3] - rowBounds[1]);
                  // A row is repainted when its index matches inputState[1] or inputState[4],
                  // while screenFrame is at most 3, or on the pass where inputState[4] is still
                  // -1. That value is set to 0 right after the loop.
                  if (MainCanvas.inputState[0] == MainCanvas.inputState[1] || MainCanvas.inputState[0] == MainCanvas.inputState[4] || MainCanvas.screenFrame <= 3 || MainCanvas.inputState[4] == -1) {
                    layout.draw(MainCanvas.graphics);
                  }
                  shown++;
                }
              }
              if (MainCanvas.inputState[4] == -1) {
                MainCanvas.inputState[4] = 0;
              }
              if ((MainCanvas.keyStates[13] >= 0) && (MainCanvas.keyStates[6] >= 0)) {
                break;
              }
              MainCanvas.screenId = -1;
              break;
            }

            MainCanvas.graphics.setColor(0);
            MainCanvas.graphics.fillRect(0, 0, 176, 25);
            MainCanvas.dirtyFlags |= 5;
            MainCanvas.drawTopBar(MainCanvas.graphics);
            layout.x = 22528;
            layout.y = 28160;
            layout.setAnimation(20, false);
            layout.draw(MainCanvas.graphics);
            if (!MainCanvas.forceRedraw) {
              MainCanvas.menuState[1] = 0;
            }
            MainCanvas.inputState[4] = -1;
          }
          break;
          default:
            break;
        }

        MainCanvas.graphics.setClip(0, 0, 176, 220);
        if (MainCanvas.gameState != 7 && (MainCanvas.screenFrame == 0 || MainCanvas.forceRedraw)) {
          Camera.drawFrame(MainCanvas.graphics, true, true);
          AnimatedPart part;
          int x;
          int y;
          int anim;

          // The layout part's position and animation are saved before refreshView and restored
          // after, so the page keeps the values set above.
          x = (part = MainCanvas.partSet[8]).x;
          y = part.y;
          anim = part.animIndex;

          part.x = 22528;
          part.y = 28160;
          Camera.lastClockMinutes = -1;
          Camera.refreshView(false);
          part.x = x;
          part.y = y;
          part.animIndex = anim;
        }
        if (MainCanvas.gameState != 7 && MainCanvas.screenId >= 0 &&
            MainCanvas.screenId != 77 && MainCanvas.screenId != 78 &&
            MainCanvas.screenId != 79) {
          if (MainCanvas.screenId != 27 && MainCanvas.screenId > 0) {
            int page;
            // Page numbers above 27 drop by one to skip 27. The tab animation is 8 + 2 × (page -
            // 26): page 26 gives 8, page 28 gives 10 and page 29 gives 12.
            if ((page = MainCanvas.screenId) > 27) {
              page--;
            }
            MainCanvas.partSet[9].setAnimation(8 + (page - 26 << 1), false);
            MainCanvas.partSet[9].x = 22528;
            MainCanvas.partSet[9].y = 28160;
            MainCanvas.partSet[9].sheet.paintSequenceFrame(
                MainCanvas.graphics,
                MainCanvas.partSet[9].animIndex - 1, 0, 88,
                110, 0, 0, 0);
            MainCanvas.partSet[9].draw(MainCanvas.graphics);
            MainCanvas.partSet[9].advanceFrame();
          }

          // left and right cycle through pages 26, 28 and 29
          if (((Character.stateFlags & 0x200) == 0) && MainCanvas.screenId != 27 && Character.pendingMessage == null) {
            if (MainCanvas.keyStates[3] == 1) {
              MainCanvas.nextScreenId = MainCanvas.screenId - 1;
              if (MainCanvas.nextScreenId == 27) {
                MainCanvas.nextScreenId--;
              }
              if (MainCanvas.nextScreenId < 26) {
                MainCanvas.nextScreenId = 29;
              }
            }

            if (MainCanvas.keyStates[4] == 1) {
              MainCanvas.nextScreenId = MainCanvas.screenId + 1;
              if (MainCanvas.nextScreenId == 27) {
                MainCanvas.nextScreenId++;
              }
              if (MainCanvas.nextScreenId > 29) {
                MainCanvas.nextScreenId = 26;
              }
            }
          }

          // A page switch resets screenFrame, so the new page paints its frame and layout on the
          // next call.
          if (MainCanvas.nextScreenId >= 0) {
            MainCanvas.screenId = MainCanvas.nextScreenId;
            MainCanvas.nextScreenId = -1;
            MainCanvas.screenFrame = 0;
            return;
          }
          MainCanvas.screenFrame++;
          return;
        }
        break;
      }
      // Character creation. subState is the selected row: 0 to 9, or 63 while the name is typed.
      // Each row edits one of the player's stats with left and right.
      case 18: {
        Character player = MainCanvas.characters[0];

        AnimatedPart imgAvatar = MainCanvas.parts[0];
        AnimatedPart imgDialogBox = MainCanvas.partSet[8];
        AnimatedPart imgMenuChar = MainCanvas.partSet[9];

        MainCanvas.graphics.setClip(0, 0, 176, 220);

        // Runs once per entry into this state. It resets the characters, sets the default stats
        // and name for the current body variant, and starts sound 21 looping.
        if (!MainCanvas.introDone) {
          MainCanvas.backdrop = null;
          Character.resetCharacters(false);

          player.stats[14] = 1;
          if (player.stats[0] == 0) {
            MainCanvas.nameText = GloftLVNI.getString(477);
          } else {
            MainCanvas.nameText = GloftLVNI.getString(504);
          }
          player.stats[3] = 1;
          player.stats[8] = 26;
          player.stats[9] = 26;
          player.stats[4] = 0;
          player.stats[5] = 12;
          player.stats[55] = 83;
          player.setOutfit(player.stats[55]);
          player.applyOption(8 + (player.stats[0] << 1), 0, false);
          MainCanvas.subState = 0;
          MainCanvas.forceRedraw = true;
          GloftLVNI.loadSound(21);
          GloftLVNI.playSoundLooped(21, -1);
          MainCanvas.introDone = true;
        }
        // A full repaint of background, panel and soft keys happens on set-up, a forced redraw or
        // a resume.
        if ((MainCanvas.subState == -1) || MainCanvas.forceRedraw || MainCanvas.justResumed) {
          MainCanvas.graphics.setColor(-15268308);
          MainCanvas.graphics.fillRect(0, 0, 176, 220);

          if (MainCanvas.subState == -1) {
            MainCanvas.subState = 0;
          }
          imgDialogBox.x = 22528;
          imgDialogBox.y = 28160;
          MainCanvas.setupPanel(imgDialogBox);
          imgDialogBox.setAnimation(33, false);
          imgDialogBox.draw(MainCanvas.graphics);
          MainCanvas.graphics.setColor(-15268308);
          MainCanvas.graphics.fillRect(0, 202, 176, 18);
          MainCanvas.drawSoftKeys(MainCanvas.graphics);
        }
        // Both control bytes are cleared every frame, so no player input carries over from the
        // previous frame.
        Character.controls[0] = 0;

        Character.controls[1] = 0;

        boolean nameEntered = false;

        // While the confirmation box is up, only select or key 14 acts on it. With subState 0 it
        // closes the box and triggers a repaint. Any other value starts the game.
        if (Character.pendingMessage != null) {
          MainCanvas.drawConfirmBox(MainCanvas.graphics);

          MainCanvas.graphics.setColor(-15268308);
          MainCanvas.graphics.fillRect(0, 202, 176, 18);
          MainCanvas.drawSoftKeyLabels(-1, 732);
          if (!MainCanvas.selectPressed && (MainCanvas.keyStates[14] >= 0)) {
            break;
          }
          if (MainCanvas.subState == 0) {
            Character.pendingMessage = null;
            MainCanvas.subState = -1;
            return;
          }

          // start a new game with the created character
          Character.pendingMessage = null;
          MainCanvas.deleteSave();
          GloftLVNI.stopPlayback();
          GloftLVNI.stopSound();

          // 4L is 1 << 2, so only level 2 is unlocked and active. That matches startRoom(2) below.
          Character.unlockedMask = 4L;
          Character.activeMask = 4L;
          Character.resetCharacters(true);
          MainCanvas.gameState = 7;
          MainCanvas.pendingTimer = 0L;
          MainCanvas.timerTarget = -1;
          MainCanvas.pendingTimerIndex = -1;
          MainCanvas.timerLoop = false;
          Character.attachCharacter(player);
          Character.assignSpawn(player, Character.spawnPoint);
          Character.spawnRoom = 7;
          Character.spawnVariant = player.stats[4];
          Character.spawnPending = true;

          Character.spawnTimer = 0;
          MainCanvas.sessionCount = 0;
          MainCanvas.sessionTotal = 0;
          // Only slot 0, the player, survives. Every other character slot is emptied before the
          // first room starts.
          for (int i = 1; i < MainCanvas.characters.length; i++) {
            MainCanvas.characters[i] = null;
          }
          Character.showNotice(
              GloftLVNI.getString(652), 2);

          Character.stateFlags &= ~0x100;

          MainCanvas.startRoom(2);
          MainCanvas.slots[2] = 1;

          MainCanvas.slots[3] = 0;
          return;
        }

        int spriteId;
        // spriteId is 8 or 10 and set is 0 or 1, matching the two sprite sets the loader built
        // from entries 8 and 10.
        int set = ((spriteId = 8 + (player.stats[0] << 1)) - 8) / 2;
        boolean left = MainCanvas.keyStates[3] == 1;
        boolean right = MainCanvas.keyStates[4] == 1;
        boolean up = MainCanvas.keyStates[1] == 1;
        boolean down = MainCanvas.keyStates[2] == 1;
        // Opens name entry. The name is padded with dashes to 10 characters, and a default name is
        // replaced by dashes entirely. For example, "Ann" becomes "Ann-------". The cursor,
        // inputState[2], starts on the first dash, or on the last position when there is no dash.
        if ((MainCanvas.subState == 1) && ((MainCanvas.keyStates[5] < 0) || (MainCanvas.keyStates[14] < 0))) {
          // switch to name entry, padding the name with dashes
          MainCanvas.subState = 63;
          String dashes = "----------";

          if ((player.stats[0] == 1)
              && (MainCanvas.nameText.compareTo(
                  GloftLVNI.getString(504)) == 0)) {

            MainCanvas.nameText = dashes;
          } else if ((player.stats[0] == 0)
                     && (MainCanvas.nameText.compareTo(
                         GloftLVNI.getString(477)) ==
                         0)) {

            MainCanvas.nameText = dashes;
          } else {
            MainCanvas.nameText = new StringBuffer().append(
                MainCanvas.nameText).append(dashes.substring(0,
                dashes.length() - MainCanvas.nameText.length())).toString();
          }
          if ((MainCanvas.inputState[2] = MainCanvas.nameText.indexOf(45)) ==
              -1) {
            MainCanvas.inputState[2] = MainCanvas.nameText.length() - 1;
          }
          // inputState[3] is the character within the current key group, inputState[4] the idle
          // time and inputState[5] the active group; -1 means none. nameBuffer is rebuilt on the
          // first entry frame.
          MainCanvas.inputState[3] = -1;
          MainCanvas.inputState[4] = -1;
          MainCanvas.inputState[5] = -1;
          MainCanvas.nameBuffer = null;
          MainCanvas.clearKeys();
        } else if (MainCanvas.subState != 63) {
          // Up and down step past row 6 and wrap between 0 and 9.
          if (up) {
            if (--MainCanvas.subState == 6) {
              MainCanvas.subState = 5;
            }

            Camera.drawFrame(MainCanvas.graphics, false, true);
          }

          if (down) {
            if (++MainCanvas.subState == 6) {
              MainCanvas.subState = 7;
            }

            Camera.drawFrame(MainCanvas.graphics, false, true);
          }

          if (MainCanvas.subState < 0) {
            MainCanvas.subState = 9;
          }

          if (MainCanvas.subState > 9) {
            MainCanvas.subState = 0;
          }
        }
        boolean dirty = false;
        int highlightAnim = 0;
        int[] selectedBounds = null;
        imgDialogBox.x = 22528;
        imgDialogBox.y = 28160;
        imgDialogBox.animIndex = -1;
        imgDialogBox.setAnimation(33, false);
        int partSheet = -1;
        int styleLimit = -1;
        if ((MainCanvas.subState == 4) || (MainCanvas.subState == 7)) {
          partSheet = 5;
        }
        if ((MainCanvas.subState == 5) || (MainCanvas.subState == 8)) {
          partSheet = 2;
        }
        if ((MainCanvas.subState == 6) || (MainCanvas.subState == 9)) {
          partSheet = 4;
        }
        // The number of styles is 1 + the sheet's frames divided by the body frames linked to it.
        // For example, 40 frames linked by 4 give 11, so the style stat ranges over 0 to 9.
        if (partSheet != -1) {
          styleLimit = 1 + MainCanvas.partSheets[set][partSheet].frameCount /
              MainCanvas.sheetLinkCounts[set][partSheet];
          MainCanvas.inputState[0] = styleLimit;
          MainCanvas.inputState[1] = partSheet;
        }
        if (MainCanvas.subState == 0) {
          highlightAnim = 35;
          selectedBounds = imgDialogBox.getMarkerPosition(26);
          MainCanvas.drawCursorAt(MainCanvas.graphics, selectedBounds[0],
                                  selectedBounds[1]);
          // Left or right toggles the body variant. The default name follows it, while a custom
          // name is kept. The variant's default colours, style and outfit are applied, and the
          // avatar switches to the matching sprite set.
          if (left || right) {
            if ((player.stats[0] == 1)
                && (MainCanvas.nameText.compareTo(
                    GloftLVNI.getString(504)) == 0)) {

              MainCanvas.nameText = GloftLVNI.getString(477);
            } else if ((player.stats[0] == 0)
                       && (MainCanvas.nameText.compareTo(
                           GloftLVNI.getString(477)) ==
                           0)) {

              MainCanvas.nameText = GloftLVNI.getString(504);
            }
            player.stats[0] = player.stats[0] + 1 & 1;
            if ((MainCanvas.bodyVariant = player.stats[0]) == 0) {
              player.stats[8] = 26;
              player.stats[9] = 26;
              player.stats[4] = 0;
              player.stats[5] = 12;
              player.stats[55] = 83;
            } else {
              player.stats[8] = 5;
              player.stats[9] = 105;
              player.stats[4] = 0;
              player.stats[5] = 4;
              player.stats[55] = 19;
            }
            player.stats[3] = 1;
            player.setOutfit(player.stats[55]);
            int newSet = ((spriteId = 8 + (player.stats[0] << 1)) - 8) / 2;
            imgAvatar.sheet = MainCanvas.sprites[newSet];
            dirty = true;
          }
        } else if (MainCanvas.subState == 1) {
          highlightAnim = 37;
          selectedBounds = imgDialogBox.getMarkerPosition(28);
          MainCanvas.drawCursorAt(MainCanvas.graphics, selectedBounds[0],
                                  selectedBounds[1]);
        } else if (MainCanvas.subState == 63) {
          // The name is restored from nameBuffer each frame, so the blinking '?' drawn on an
          // earlier frame never stays in it.
          if (MainCanvas.nameBuffer == null) {
            MainCanvas.nameBuffer = MainCanvas.nameText;
          } else {
            MainCanvas.nameText = MainCanvas.nameBuffer;
          }
          // characters reachable from each key, cycled by repeated presses
          char[][] keyChars = {
              {'\u00e1', '\u00e2', '\u00f7', '\u00e7'},
              {'\u00e4', '\u00e5', '\u00f6', '\u00fa'},
              {'\u00e9', '\u00ea', '\u00eb', '\u00ec'},
              {'\u00ed', '\u00ee', '\u00ef'},
              {'\u00f0', '\u00f2', '\u00f3'},
              {'\u00f4', '\u00f5', '\u00e6', '\u00e8'},
              {'\u00e3', '\u00fe', '\u00fb', '\u00fd', '\u00ff'},
              {'\u00f9', '\u00f8', '\u00fc', '\u00e0', '\u00f1'},
              {' '}
          };

          highlightAnim = 37;
          selectedBounds = imgDialogBox.getMarkerPosition(28);
          MainCanvas.drawCursorAt(MainCanvas.graphics, selectedBounds[0],
                                  selectedBounds[1]);
          int keyGroup;

          Camera.drawFrame(MainCanvas.graphics, false, true);

          keyGroup = -1;
          // Positions 0 to 9 accept input; the cursor at 10 means the name is full. Within one
          // frame a later key check overrides an earlier one. The space group is offered only
          // while the trimmed name has no space yet.
          if (MainCanvas.inputState[2] <= 9) {

            if (!MainCanvas.navigationKey) {
              if (MainCanvas.keyStates[1] < 0) {
                keyGroup = 0;
              }
              if (MainCanvas.keyStates[8] < 0) {
                keyGroup = 1;
              }
              if (MainCanvas.keyStates[3] < 0) {
                keyGroup = 2;
              }
              if (MainCanvas.selectPressed) {
                keyGroup = 3;
              }
              if (MainCanvas.keyStates[4] < 0) {
                keyGroup = 4;
              }
              if (MainCanvas.keyStates[9] < 0) {
                keyGroup = 5;
              }
              if (MainCanvas.keyStates[2] < 0) {
                keyGroup = 6;
              }
              if (MainCanvas.keyStates[10] < 0) {
                keyGroup = 7;
              }
              if ((MainCanvas.keyStates[6] < 0) &&
                  (MainCanvas.nameText.trim().indexOf(keyChars[8][0]) == -1)) {
                keyGroup = 8;
              }
            }
            if (keyGroup == -1) {
              MainCanvas.inputState[4] = (int) (MainCanvas.inputState[4] + MainCanvas.frameDelta);
            } else {
              // The same group again cycles its characters. For example, two quick presses of
              // group 2 leave the second character of that group. A different group first moves
              // the cursor on if a group was active.
              if (MainCanvas.inputState[5] == keyGroup) {
                MainCanvas.inputState[3]++;
                MainCanvas.inputState[3] %= keyChars[keyGroup].length;
              } else {
                if (MainCanvas.inputState[5] >= 0) {
                  MainCanvas.inputState[2]++;
                }
                MainCanvas.inputState[3] = 0;
              }
              MainCanvas.inputState[5] = keyGroup;
              MainCanvas.inputState[4] = 0;
            }
          }

          if ((MainCanvas.inputState[2] <= 9) &&
              (MainCanvas.inputState[5] >= 0)) {
            MainCanvas.nameText = new StringBuffer().append(MainCanvas.nameText.
                substring(0, MainCanvas.inputState[2])).append(keyChars[
                MainCanvas.inputState[5]][MainCanvas.inputState[3]]).append(MainCanvas.
                nameText.substring(MainCanvas.inputState[2] + 1,
                                   MainCanvas.nameText.length())).toString();
            // after a pause the cursor moves on to the next position
            if (MainCanvas.inputState[4] > 1000) {
              MainCanvas.inputState[2]++;
              MainCanvas.inputState[4] = 0;
              MainCanvas.inputState[5] = -1;
            }
          }

          // blinking cursor
          if ((MainCanvas.frameCount % 4L < 2L) &&
              (MainCanvas.inputState[5] < 0) &&
              (MainCanvas.inputState[2] <= 9)) {
            MainCanvas.nameText = new StringBuffer().append(MainCanvas.nameText.
                substring(0, MainCanvas.inputState[2])).append("?").append(
                MainCanvas.nameText.substring(MainCanvas.inputState[2] + 1,
                                              MainCanvas.nameText.length())).
                toString();
          } else {
            MainCanvas.nameBuffer = MainCanvas.nameText;
          }
          // Key 13 deletes. A pending character is replaced by a dash. At position 10 the cursor
          // steps back and the last character becomes a dash. Otherwise the cursor steps back and
          // two positions become dashes: "Ann-------" with the cursor at 3 becomes "An--------"
          // with the cursor at 2.
          if ((MainCanvas.keyStates[13] < 0)) {
            if ((MainCanvas.inputState[5] != -1) && (MainCanvas.inputState[2] != 10)) {
              MainCanvas.nameText = new StringBuffer().append(MainCanvas.nameText.
                  substring(0, MainCanvas.inputState[2])).append("-").append(
                  MainCanvas.nameText.substring(MainCanvas.inputState[2] + 1,
                  MainCanvas.nameText.length())).toString();
            } else if (MainCanvas.inputState[2] == 10) {
              MainCanvas.inputState[2]--;
              MainCanvas.nameText = new StringBuffer().append(MainCanvas.nameText.
                  substring(0, MainCanvas.nameText.length() - 1)).append("-").
                  toString();
            } else if (MainCanvas.inputState[2] > 0) {
              MainCanvas.inputState[2]--;
              MainCanvas.nameText = new StringBuffer().append(MainCanvas.nameText.
                  substring(0, MainCanvas.inputState[2])).append("--").append(
                  MainCanvas.nameText.substring(MainCanvas.inputState[2] + 2,
                  MainCanvas.nameText.length())).toString();
            }
            MainCanvas.inputState[4] = 0;
            MainCanvas.inputState[5] = -1;
            MainCanvas.nameBuffer = MainCanvas.nameText;
          } else if ((MainCanvas.keyStates[14] < 0) ||
                     (MainCanvas.selectPressed && MainCanvas.navigationKey)) {
            // The name is cut at the blink marker if one is showing, else at the first dash, and
            // then trimmed. For example, "Ann-------" becomes "Ann", which moves on to row 2. A
            // result of 2 characters or fewer restores the default name and returns to row 1.
            int c = 45;

            if (MainCanvas.nameText.indexOf(63) >= 0) {
              c = 63;
            }
            int end;

            if ((end = MainCanvas.nameText.indexOf(c)) >= 0) {
              MainCanvas.nameText = MainCanvas.nameText.substring(0, end);
            }
            MainCanvas.nameText = MainCanvas.nameText.trim();
            if (MainCanvas.nameText.length() <= 2) {
              if (player.stats[0] == 1) {
                MainCanvas.nameText = GloftLVNI.getString(504);
              } else {
                MainCanvas.nameText = GloftLVNI.getString(477);
              }
              MainCanvas.subState = 1;
            } else {
              MainCanvas.subState = 2;
            }
            Camera.drawFrame(MainCanvas.graphics, true, true);
            MainCanvas.clearKeys();
            nameEntered = true;
          }
        } else if (MainCanvas.subState == 3) {
          highlightAnim = 38;
          selectedBounds = imgDialogBox.getMarkerPosition(32);
          MainCanvas.drawCursorAt(MainCanvas.graphics, selectedBounds[0],
                                  selectedBounds[1]);
          if (MainCanvas.selectPressed || (MainCanvas.keyStates[14] < 0)) {
            player.applyStep(set);
            dirty = true;
          }
        } else if (MainCanvas.subState == 4) {
          highlightAnim = 39;
          selectedBounds = imgDialogBox.getMarkerPosition(34);
          // The style value wraps between 0 and styleLimit - 2, and the loop keeps stepping until
          // Character.isSelectable accepts it.
          do {
            if (left) {
              player.stats[4]--;
            }
            if (right) {
              player.stats[4]++;
            }
            if (player.stats[4] < 0) {
              player.stats[4] = styleLimit - 2;
            }
            if (player.stats[4] > styleLimit - 2) {
              player.stats[4] = 0;
            }
            if (left || right) {
              dirty = true;
            }
          } while (!Character.isSelectable(player.stats[4]));
        } else if (MainCanvas.subState == 5) {
          highlightAnim = 39;
          selectedBounds = imgDialogBox.getMarkerPosition(34);
          selectedBounds[1] += 16;
          int previous;
          // A neighbouring outfit equal to 67 leaves stats[55] unchanged. The outfit is applied
          // again every frame on this row.
          if (left && (previous = player.getOption(false)) != 67) {
            player.stats[55] = previous;
          }
          int following;
          if (right && (following = player.getOption(true)) != 67) {
            player.stats[55] = following;
          }
          player.setOutfit(player.stats[55]);
          if (left || right) {
            dirty = true;
          }
        } else if (MainCanvas.subState == 7) {
          highlightAnim = 42;
          selectedBounds = imgDialogBox.getMarkerPosition(34);
          int count = MainCanvas.partSheets[set][5].paletteCount;
          // palettes 33 to 36 are skipped
          if (left) {
            player.stats[5]--;
            if ((player.stats[5] >= 33) && (player.stats[5] <= 36)) {
              player.stats[5] = 32;
            }
          }
          if (right) {
            player.stats[5]++;
            if ((player.stats[5] >= 33) && (player.stats[5] <= 36)) {
              player.stats[5] = 37;
            }
          }
          if (player.stats[5] < 0) {
            player.stats[5] = count - 1;
          }
          if (player.stats[5] > count - 1) {
            player.stats[5] = 0;
          }
          if (left || right) {
            dirty = true;
          }
        } else if (MainCanvas.subState == 8) {
          highlightAnim = 42;
          selectedBounds = imgDialogBox.getMarkerPosition(34);
          selectedBounds[1] += 16;
          // The value moves in steps of 8 and wraps within 0 to 183. For example, 0 moves left to
          // 176, and 180 moves right to 4.
          if (left) {
            player.stats[8] -= 8;
          }
          if (right) {
            player.stats[8] += 8;
          }
          if (player.stats[8] < 0) {
            player.stats[8] = 184 + player.stats[8];
          }
          if (player.stats[8] > 183) {
            player.stats[8] = player.stats[8] - 183 - 1;
          }
          if (left || right) {
            dirty = true;
          }
        } else if (MainCanvas.subState == 9) {
          highlightAnim = 42;
          selectedBounds = imgDialogBox.getMarkerPosition(34);
          selectedBounds[1] += 32;
          if (left) {
            player.stats[9] -= 8;
          }
          if (right) {
            player.stats[9] += 8;
          }
          if (player.stats[9] < 0) {
            player.stats[9] = 184 + player.stats[9];
          }
          if (player.stats[9] > 183) {
            player.stats[9] = player.stats[9] - 183 - 1;
          }
          if (left || right) {
            dirty = true;
          }
        } else if (MainCanvas.subState == 2) {
          highlightAnim = 45;
          selectedBounds = imgDialogBox.getMarkerPosition(41);
          MainCanvas.drawCursorAt(MainCanvas.graphics, selectedBounds[0],
                                  selectedBounds[1]);
          if (left) {
            player.stats[3]--;
          }
          if (right) {
            player.stats[3]++;
          }
          // Wraps within 0 to 8.
          if (player.stats[3] < 0) {
            player.stats[3] = 8;
          }
          if (player.stats[3] >= 9) {
            player.stats[3] = 0;
          }
          if (left || right) {
            dirty = true;
          }
        }
        // The panel is repainted only when the row or a value changed, or a name was just
        // confirmed, which keeps the other frames cheap.
        if ((MainCanvas.subState != 63) &&
            (up || down || dirty || nameEntered)) {
          imgDialogBox.x = 22528;
          imgDialogBox.y = 28160;
          MainCanvas.setupPanel(imgDialogBox);
          imgDialogBox.setAnimation(33, false);
          imgDialogBox.draw(MainCanvas.graphics);
        }
        if (!nameEntered) {
          // Highlights 39 and 42 are drawn after the panel so they sit on top of it. The other
          // highlights are drawn before it. Rows 0 and 2 get an extra animated marker.
          if ((selectedBounds != null) && (highlightAnim != 39) && (highlightAnim != 42)) {

            MainCanvas.graphics.setClip(0, 0, 176, 220);
            imgDialogBox.x = selectedBounds[0] << 8;
            imgDialogBox.y = selectedBounds[1] << 8;
            imgDialogBox.animIndex = -1;
            imgDialogBox.setAnimation(highlightAnim, false);
            imgDialogBox.draw(MainCanvas.graphics);
            if ((MainCanvas.subState == 0) || (MainCanvas.subState == 2)) {
              if (MainCanvas.subState == 0) {
                imgMenuChar.setAnimation(36, false);
              } else {
                imgMenuChar.setAnimation(46, false);
              }
              imgMenuChar.x = imgDialogBox.x;
              imgMenuChar.y = imgDialogBox.y;
              imgMenuChar.draw(MainCanvas.graphics);
              imgMenuChar.advanceFrame();
            }
          }
          MainCanvas.graphics.setClip(0, 0, 176, 220);
          // After any change the sprite cache is reset and the player's sprite is rebuilt.
          // spriteId already reflects a body switch made this frame.
          if (dirty) {
            Sprite.initCache();
            player.applyOption(spriteId, 0, false);
          }
          imgDialogBox.x = 22528;
          imgDialogBox.y = 28160;

          if ((MainCanvas.subState >= 4) && (MainCanvas.subState <= 9)) {
            imgDialogBox.setAnimation(41, false);
          } else {
            imgDialogBox.setAnimation(34, false);
          }

          imgDialogBox.draw(MainCanvas.graphics);
          if (((highlightAnim == 39) || (highlightAnim == 42)) && (selectedBounds != null)) {
            MainCanvas.graphics.setClip(0, 0, 176, 220);

            if (highlightAnim == 42) {
              imgDialogBox.setAnimation(44, false);
              imgDialogBox.draw(MainCanvas.graphics);
            }
            imgDialogBox.x = selectedBounds[0] << 8;
            imgDialogBox.y = selectedBounds[1] << 8;
            imgDialogBox.animIndex = -1;
            imgDialogBox.setAnimation(highlightAnim, false);
            imgDialogBox.draw(MainCanvas.graphics);
            imgMenuChar.x = imgDialogBox.x;
            imgMenuChar.y = imgDialogBox.y;
            if (highlightAnim == 39) {
              imgMenuChar.setAnimation(40, false);
            } else {
              imgMenuChar.setAnimation(43, false);
            }
            imgMenuChar.draw(MainCanvas.graphics);
            imgMenuChar.advanceFrame();
          }
        }
        // Key 14 on a row other than 63, 1 or 3 shows notice 1128 when noSave is false and 753
        // otherwise, then returns the cursor to row 0.
        if ((MainCanvas.subState != 63) && (MainCanvas.subState != 1) && (MainCanvas.subState != 3) && (MainCanvas.keyStates[14] < 0)) {
          if (!MainCanvas.noSave) {
            Character.showNotice(
                GloftLVNI.getString(1128), 200);
          } else {

            Character.showNotice(
                GloftLVNI.getString(753), 200);
          }
          MainCanvas.subState = 0;
          break;
        }
        // Key 13 outside name entry calls MainCanvas.restart.
        if ((MainCanvas.subState != 63) && (MainCanvas.keyStates[13] < 0)) {
          MainCanvas.restart();
        }
        return;
      }
      default:
        break;
    }
  }
}
