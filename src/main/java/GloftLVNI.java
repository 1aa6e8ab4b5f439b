/*
 * Runs the MIDlet and holds static helpers for the rest of the program: sound playback, reading of
 * packed resource files, random numbers, sine lookup, integer square root and text. Resource
 * reading keeps one open stream and a byte position; openResource reads its entry table, seekEntry
 * moves forward or reopens, and the typed readers decode little-endian values from there. Sounds
 * are read into byte arrays, some kept resident and others loaded one at a time, and played
 * through one shared Player. Text tables are stored in a one-row image, and each string is
 * unpacked and expanded for markup on request through a small cache.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GloftLVNI extends MIDlet {
   static GloftLVNI instance;

   private static MainCanvas canvas = null;
   private static Display display = null;

   static String textValue = null;

   static boolean initialized = false;

   private static Player player;
   /**
    * Slots 13, 17, 19, 20 and all from 22 up stay loaded through loadResidentSounds, the rest are
    * loaded one at a time by loadSound; soundTypes holds each slot's index into mimeTypes.
    */
   private static byte[][] soundData = new byte[40][];
   private static int[] soundTypes = new int[40];
   private static int currentSound = -1;
   private static int currentLoops = 1;
   /**
    * Sound and loop count saved by savePlayback for resumePlayback; -1 means nothing to resume.
    */
   static int pendingSound = -1;
   private static int pendingLoops = 1;
   static boolean soundOn = false;

   private static byte[] readBuffer;
   private static InputStream resStream;
   private static String resName;
   static int resEntryCount;
   /**
    * resOffsets[n] is where entry n starts after the header and resSizes[n] its data size without
    * the leading type byte; resPos counts bytes read from the open stream and is -1 once closed.
    */
   private static int[] resOffsets;
   private static int resHeaderSize;
   static int[] resSizes;
   private static int resPos;
   /**
    * Type byte read by seekEntry at the start of the last entry sought.
    */
   private static int lastValue;

   private static String[] mimeTypes = new String[] {"?", "audio/x-wav", "audio/midi", "audio/mpeg", "ott", "audio/amr"};

   private static Random random = new Random(System.currentTimeMillis());
   static int[] sineTable = null;

   private static int totalLength;
   private static int stringCount;
   static byte[] textBytes;
   static short[] stringOffsets;
   private static int reserved = 0;
   private static String[] resPaths = new String[] {"/10"};
   private static Image textImage = null;
   /**
    * Ten-slot ring of unpacked strings; stringCacheKeys holds each slot's string index, -1 when
    * empty.
    */
   private static byte[][] stringCache = null;
   private static int[] stringCacheKeys = null;
   private static int cacheIndex = 0;
   
   public GloftLVNI() {
      instance = this;
   }

   public final void startApp() {
      if(display == null) {
         display = Display.getDisplay(this);
      }

      // The canvas and its thread are created only once; a resumed MIDlet just shows the same
      // canvas again.
      if(canvas == null) {
         canvas = new MainCanvas();
         display.setCurrent(canvas);
         (new Thread(canvas)).start();
      } else {
         display.setCurrent(canvas);
      }
   }

   public final void pauseApp() {
   }

   /**
    * Stops the canvas through MainCanvas.quit before telling the platform the MIDlet has finished.
    */
   public final void destroyApp(boolean unconditional) {
      if(canvas != null) {
         MainCanvas.quit();
      }

      this.notifyDestroyed();
   }

   /**
    * Frees every non-resident slot before loading, so at most one on-demand sound is held at a
    * time while resident slots keep their data.
    */
   static void loadSound(int index) {
      for(int slot = 0; slot < 40; ++slot) {
         if(slot < 22 && slot != 13 && slot != 19 && slot != 20 && slot != 17) {
            soundData[slot] = null;
         }
      }

      openResource("/27");
      soundData[index] = readEntry(index);
      soundTypes[index] = lastValue;
      closeResource();
   }

   static void stopSound() {
      // Unlike stopPlayback, this also clears Camera.currentMusic.
      resetPlayback();
      Camera.currentMusic = -1;
   }

   static void stopPlayback() {
      resetPlayback();
   }

   static void playSound(int index) {
      playSoundLooped(index, 1);
   }

   static void playSoundLooped(int index, int loops) {
      if(soundOn && index >= 0 && index < 40) {
         // a playing music track is not interrupted by a sound effect
         if(currentSound >= 22 || !isPlaying() || index < 22) {
            stopPlayer();
            int entry = index;

            try {
               // A slot without loaded data creates no player, and since stopPlayer has already
               // cleared it, nothing starts.
               if(soundData[entry] != null) {
                  InputStream stream = new ByteArrayInputStream(soundData[entry]);
                  String mimeType = mimeTypes[soundTypes[entry]];

                  try {
                     player = Manager.createPlayer(stream, mimeType);
                     player.realize();
                     player.prefetch();
                  } catch (Exception e) {
                     ;
                  }

                  stream.close();
                  System.gc();
               }
            } catch (Exception e) {
               ;
            }

            if(player != null) {
               // Player.setLoopCount rejects zero, so it is raised to 1; -1 loops without end.
               if(loops == 0) {
                  loops = 1;
               }

               try {
                  player.setLoopCount(loops);
                  player.start();
                  currentSound = index;
                  currentLoops = loops;
                  System.currentTimeMillis();
               } catch (Exception e) {
                  // If starting fails, the state reports that nothing is playing.
                  currentSound = -1;
                  currentLoops = 1;
               }

            }
         }
      }
   }

   static void resetPlayback() {
      stopPlayer();
      pendingSound = -1;
      pendingLoops = 1;
   }

   /**
    * Stops and releases the shared player and marks nothing as playing, leaving any saved pending
    * sound untouched.
    */
   private static void stopPlayer() {
      try {
         if(player != null) {
            player.stop();
            player.close();
            player = null;
         }

         currentSound = -1;
         currentLoops = 1;
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Reads the resident slots in increasing order, so each seekEntry moves forward without
    * reopening the stream, then clears all playback and pending state.
    */
   static void loadResidentSounds() {
      try {
         openResource("/27");

         for(int slot = 0; slot < 40; ++slot) {
            if(slot >= 22 || slot == 13 || slot == 19 || slot == 20 || slot == 17) {
               soundData[slot] = readEntry(slot);
               soundTypes[slot] = lastValue;
            }
         }

         closeResource();
         System.gc();
      } catch (Exception e) {
         ;
      }

      player = null;
      currentSound = -1;
      currentLoops = 1;
      pendingSound = -1;
      pendingLoops = 1;
   }

   private static boolean isPlaying() {
      return player != null && player.getState() == Player.STARTED;
   }

   /**
    * Pairs with resumePlayback: records what is playing, if anything, then stops it;
    * resumePlayback replays it once and clears the record.
    */
   static void savePlayback() {
      if(isPlaying()) {
         pendingSound = currentSound;
         pendingLoops = currentLoops;
      } else {
         pendingSound = -1;
         pendingLoops = 1;
      }

      stopPlayer();
   }

   static void resumePlayback() {
      if(pendingSound > -1) {
         playSoundLooped(pendingSound, pendingLoops);
         pendingSound = -1;
         pendingLoops = 1;
      }

   }

   /**
    * Reports only slots below 22 that are actually playing, -1 otherwise.
    */
   static int currentSoundIndex() {
      return currentSound < 22 && currentSound > -1 && isPlaying()?currentSound:-1;
   }

   /**
    * Layout shared by the table and array readers: after the type byte one more byte is skipped,
    * then comes a little-endian int count and count values; tables give each row its own int
    * length, and a zero length leaves that row null.
    */
   static final short[][] readShortTable(int entry) {
      seekEntry(6);
      readUnsignedByte();
      int count = readInt();
      short[][] table = new short[count][];

      for(int row = 0; row < count; ++row) {
         int rowLength;
         if((rowLength = readInt()) != 0) {
            table[row] = new short[rowLength];

            for(int col = 0; col < rowLength; ++col) {
               table[row][col] = (short)readUnsignedShort();
            }
         }
      }

      return table;
   }

   static final short[] readShortArray(int entry) {
      seekEntry(entry);
      readUnsignedByte();
      int count = readInt();
      short[] values = new short[count];

      for(int n = 0; n < count; ++n) {
         values[n] = (short)readUnsignedShort();
      }

      return values;
   }

   static final byte[] readByteArray(int entry) {
      seekEntry(entry);
      readUnsignedByte();
      int count = readInt();
      byte[] values = new byte[count];

      for(int n = 0; n < count; ++n) {
         values[n] = (byte)readUnsignedByte();
      }

      return values;
   }

   static final byte[][] readByteTable(int entry) {
      seekEntry(entry);
      readUnsignedByte();
      int count = readInt();
      byte[][] table = new byte[count][];

      for(int row = 0; row < count; ++row) {
         int rowLength;
         if((rowLength = readInt()) != 0) {
            table[row] = new byte[rowLength];

            for(int col = 0; col < rowLength; ++col) {
               table[row][col] = (byte)readUnsignedByte();
            }
         }
      }

      return table;
   }

   static final long[] readLongArray(int entry) {
      seekEntry(7);
      readUnsignedByte();
      int count = readInt();
      long[] values = new long[count];

      for(int n = 0; n < count; ++n) {
         // little-endian: low word first, then high word
         values[n] = (long)(readUnsignedByte() | readUnsignedByte() << 8 | readUnsignedByte() << 16 | readUnsignedByte() << 24) & 0xFFFFFFFFL | (long)(readUnsignedByte() | readUnsignedByte() << 8 | readUnsignedByte() << 16 | readUnsignedByte() << 24) << 32;
      }

      return values;
   }

   /**
    * The name is compared by reference, so passing the same string object reuses the open stream
    * and its position; any other name closes it and reads a header of entry end offsets.
    */
   static boolean openResource(String name) {
      if(name == resName) {
         return true;
      } else {
         if(resStream != null) {
            closeResource();
         }

         resName = name;

         try {
            resStream = resName.getClass().getResourceAsStream(name);
         } catch (Exception e) {
            ;
         }

         resPos = 0;
         resEntryCount = readInt();
         resHeaderSize = 4;
         resOffsets = new int[resEntryCount + 1];
         resSizes = new int[resEntryCount];
         resOffsets[0] = 0;

         for(int n = 0; n < resEntryCount; ++n) {
            resOffsets[n + 1] = readInt();
            resHeaderSize += 4;
            // Sizes subtract 1 for each entry's type byte: offsets 10 then 25 give sizes 9 and 14,
            // and with two entries the header is 12 bytes.
            resSizes[n] = resOffsets[n + 1] - resOffsets[n] - 1;
         }

         return true;
      }
   }

   /**
    * Returns the entry's data size with the stream placed just after its type byte, which goes to
    * lastValue.
    */
   static int seekEntry(int entry) {
      // Offsets are absolute from the stream start: with a 12-byte header, entry 1 at offset 10
      // begins at byte 22.
      int target = resOffsets[entry] + resHeaderSize;
      if(resPos == target) {
         lastValue = readUnsignedByte();
         return resSizes[entry];
      } else {
         // the stream cannot go back, so it is reopened
         if(resPos > target) {
            if(resStream != null) {
               try {
                  resStream.close();
               } catch (Exception e) {
                  ;
               }
            }

            resStream = resName.getClass().getResourceAsStream(resName);
            resPos = 0;
         } else {
            target -= resPos;
         }

         // After a reopen the target is skipped in full from byte 0; otherwise only the gap from
         // resPos remains.
         skipBytes(target);
         lastValue = readUnsignedByte();
         return resSizes[entry];
      }
   }

   static void skipBytes(int count) {
      try {
         if(readBuffer == null) {
            readBuffer = new byte[256];
         }

         int n;
         // A read may return fewer bytes than asked, so the loop goes on until count is used up or
         // the stream stops returning data.
         while(count > 0 && (n = resStream.read(readBuffer, 0, count > 256?256:count)) > 0) {
            resPos += n;
            count -= n;
         }
      } catch (Exception e) {
         ;
      }

   }

   static void closeResource() {
      try {
         if(resName != null) {
            resName = null;
         }

         if(resStream != null) {
            resStream.close();
            resStream = null;
         }

         resPos = -1;
         System.gc();
      } catch (Exception e) {
         ;
      }

   }

   static int readUnsignedByte() {
      int value = 0;

      try {
         value = resStream.read();
         ++resPos;
      } catch (Exception e) {
         ;
      }

      // The mask keeps the value between 0 and 255; a read that throws leaves 0 and does not
      // advance resPos.
      return value & 255;
   }

   static int readBytes(byte[] buffer) {
      int count;
      count = 0;

      try {
         count = resStream.read(buffer);
         resPos += count;
      } catch (Exception e) {
         ;
      }

      return count;
   }

   static int readBytesRange(byte[] buffer, int offset, int length) {
      int count = 0;

      try {
         count = resStream.read(buffer, offset, length);
         resPos += count;
      } catch (Exception e) {
         ;
      }

      return count;
   }

   static byte[] readEntry(int entry) {
      byte[] data = null;

      try {
         int count = 0;
         // Out-of-range entries give null; a read failure returns the array with whatever was
         // filled so far.
         if(entry < 0 || entry >= resEntryCount) {
            return null;
         }

         seekEntry(entry);
         data = new byte[resSizes[entry]];
         int n;
         // Loops because one read may deliver only part of the entry.
         while(count < data.length && (n = resStream.read(data, count, data.length - count)) > 0) {
            count += n;
         }
         resPos += count;
      } catch (Exception e) {
         ;
      }

      return data;
   }

   static int readUnsignedShort() {
      // Little-endian: bytes 0x01 then 0x02 give 0x0201, which is 513.
      return readUnsignedByte() | readUnsignedByte() << 8;
   }

   static int readInt() {
      return readUnsignedByte() | readUnsignedByte() << 8 | readUnsignedByte() << 16 | readUnsignedByte() << 24;
   }

   static int random(int min, int max) {
      // Returns a value from min up to max - 1: random(3, 7) adds the magnitude of nextInt mod 4
      // to 3; max equal to min divides by zero.
      return min + Math.abs(random.nextInt()) % (max - min);
   }

   static int randomExcluding(int min, int max, int excluded) {
      int value;
      // Draws from 0 up to max - 1 until the value differs from excluded.
      while((value = random(0, max)) == excluded) {
         ;
      }

      return value;
   }

   static int cos(int angle) {
      // The mask in sin makes the table repeat every 256 steps, so 64 is a quarter period and
      // sin(64 - a) gives the cosine.
      return sin(64 - angle);
   }

   static int sin(int angle) {
      return sineTable[angle & 255];
   }

   /**
    * Builds the root bit by bit from 32768 down; each trial (2 * root + bit) * bit is how much the
    * square grows if bit is added. For 10, bit 2 fits (10 - 4 = 6) and bit 1 fits (6 - 5 = 1),
    * giving 3; results never exceed 16 bits.
    */
   static int integerSqrt(long value) {
      long root = 0L;
      long bit = 32768L;
      long shift = 15L;

      do {
         long trial;
         if(value >= (trial = (root << 1) + bit << (int)shift--)) {
            root += bit;
            value -= trial;
         }
      } while((bit >>= 1) > 0L);

      return (int)root;
   }

   static void loadStringTable(int table) {
      loadStringPair(table, -1);
   }

   /**
    * Loads one table's strings, optionally with a second table appended after it; entry 0 of the
    * text resource holds each table's string count, and each table entry starts with its count and
    * end offsets, then its text bytes.
    */
   static void loadStringPair(int table, int extraTable) {
      totalLength = 0;
      stringOffsets = null;
      textBytes = null;
      openResource(resPaths[0]);
      seekEntry(0);
      int last = extraTable < 0?table:Math.max(table, extraTable);

      int n;
      // Counts are read for tables 1 through last, and only the two requested ones are added.
      for(n = 1; n <= last; ++n) {
         int count = readInt();
         if(n == table || n == extraTable) {
            totalLength += count;
         }
      }

      seekEntry(table);
      stringCount = readInt();
      // Slot 0 stays 0, so string i spans stringOffsets[i] to stringOffsets[i + 1]; values are
      // stored as shorts and read back masked, allowing up to 65535 bytes.
      stringOffsets = new short[totalLength + 1];

      for(n = 1; n < stringCount + 1; ++n) {
         stringOffsets[n] = (short)readInt();
      }

      n = stringOffsets[stringCount] & '\uffff';
      if(extraTable >= 0) {
         // The second table's text size is its entry size minus its count int and offset ints, 4
         // bytes each.
         n += resSizes[extraTable] - (totalLength - stringCount + 1 << 2);
      }

      textBytes = new byte[n];
      readBytesRange(textBytes, 0, stringOffsets[stringCount] & '\uffff');
      int k;
      if(extraTable >= 0) {
         seekEntry(extraTable);
         readInt();

         for(k = stringCount + 1; k < totalLength + 1; ++k) {
            // Offsets of the second table are moved past the first table's text, so its strings
            // follow as indices from stringCount on, which getDialogString uses.
            stringOffsets[k] = (short)((stringOffsets[stringCount] & '\uffff') + readInt());
         }

         readBytesRange(textBytes, stringOffsets[stringCount] & '\uffff', (stringOffsets[totalLength] & '\uffff') - (stringOffsets[stringCount] & '\uffff'));
      }

      closeResource();
      // the text is kept packed in the pixels of a one-row image
      textImage = packBytesToImage(textBytes);
      textBytes = null;
      stringCache = new byte[10][];
      stringCacheKeys = new int[10];
      cacheIndex = 0;

      // Keys of -1 mark empty cache slots, since string indices are not negative.
      for(k = 0; k < 10; ++k) {
         stringCacheKeys[k] = -1;
      }

   }

   static String getDialogString(int index) {
      return getString(stringCount + index);
   }

   static String getString(int index) {
      try {
         int entry = index;
         int key = index;
         byte[] cached = null;

         int slot;
         byte[] packed;
         for(slot = 0; slot < 10; ++slot) {
            if(stringCacheKeys[slot] == key) {
               cached = stringCache[slot];
               break;
            }
         }

         if(cached != null) {
            packed = cached;
         } else {
            int size = (stringOffsets[entry + 1] & '\uffff') - (stringOffsets[entry] & '\uffff');
            int offset = stringOffsets[entry] & '\uffff';
            byte[] extracted = unpackImageBytes(textImage, offset, size);
            cached = extracted;
            int cachedKey = entry;
            // On a miss the slot after the last written one is replaced in turn, so the first fill
            // goes to slot 1 and the oldest of ten entries is dropped.
            cacheIndex = ++cacheIndex % 10;
            stringCache[cacheIndex] = cached;
            stringCacheKeys[cacheIndex] = cachedKey;
            packed = extracted;
         }

         byte[] text = packed;
         int length;
         if((length = packed.length) == 0) {
            return null;
         } else {
            textBytes = text;
            // Leaves 256 chars of room for inserted text; going beyond it throws, and the catch
            // returns null.
            char[] chars = new char[length + 256];
            int count = 0;
            byte[] insert = null;

            // markup: '|' newline, '`' tab, '}' inserted text, '~' nothing,
            // '>' textValue, '{X' another string, '[a|b]' variant chosen by the player's stats[0]
            for(int pos = 0; pos < length; ++pos) {
               insert = null;
               int at = pos + 0;
               if(textBytes[at] == 124) {
                  chars[count++] = '\n';
               } else if(textBytes[at] == 96) {
                  chars[count++] = '\t';
               } else if(textBytes[at] == 125) {
                  if(MainCanvas.insertedText == null) {
                     continue;
                  }

                  insert = MainCanvas.insertedText.getBytes("ISO-8859-1");
               } else if(textBytes[at] == 126) {
                  insert = "".getBytes();
               } else if(textBytes[at] == 62) {
                  if(textValue == null) {
                     insert = "".getBytes();
                  } else {
                     insert = textValue.getBytes();
                  }
               } else if(textBytes[at] == 123) {
                  ++pos;
                  // The letter after '{' picks a pair of strings: '{C' gives (67 - 65) * 2 = 4, so
                  // string 877, or 878 when stats[0] is 1.
                  int pair = textBytes[at + 1] - 65 << 1;
                  int variant = 0;
                  if(MainCanvas.characters != null && MainCanvas.characters[0] != null) {
                     variant = MainCanvas.characters[0].stats[0];
                  }

                  insert = getString(pair + 873 + variant).getBytes();
                  // The nested getString set the shared textBytes to its own text, so it is
                  // restored before scanning continues.
                  textBytes = text;
               } else if(textBytes[at] == 91) {
                  int variant = 0;
                  if(MainCanvas.characters != null && MainCanvas.characters[0] != null) {
                     variant = MainCanvas.characters[0].stats[0];
                  }

                  // A stats[0] of 0 takes the text between '[' and '|', any other value the text
                  // between '|' and ']': '[he|she]' gives 'she' for 1.
                  int open = variant == 0?91:124;
                  int close = variant == 0?124:93;

                  while(textBytes[pos + 0] != (byte)open) {
                     ++pos;
                  }

                  int start = pos + 0 + 1;

                  while(textBytes[pos + 0] != (byte)close) {
                     ++pos;
                  }

                  int end;
                  insert = new byte[(end = pos + 0) - start];
                  System.arraycopy(textBytes, start, insert, 0, end - start);

                  // pos is left on ']' so the loop step moves past the whole variant group.
                  while(textBytes[pos + 0] != 93) {
                     ++pos;
                  }
               } else {
                  chars[count++] = (char)(textBytes[at] & 255);
               }

               if(insert != null) {
                  for(int n = 0; n < insert.length; ++n) {
                     chars[count++] = (char)(insert[n] & 255);
                  }
               }
            }

            return new String(chars, 0, count);
         }
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Each pixel holds two bytes, high byte first, so an odd offset reads one extra pixel and drops
    * its first byte: offset 5 with length 3 reads pixels 2 and 3, bytes 4 to 7, and returns bytes
    * 5 to 7. A length of -1 takes the whole row.
    */
   public static byte[] unpackImageBytes(Image image, int offset, int length) {
      if(image == null) {
         return null;
      } else {
         if(length == -1) {
            length = image.getWidth() << 1;
         }

         byte[] result = new byte[length];
         int aligned = offset % 2 == 0?1:0;
         offset /= 2;
         int pixelCount;
         if(aligned == 0) {
            pixelCount = length / 2 + 1;
         } else {
            pixelCount = (length + 2 - 1) / 2;
         }

         int[] pixels = new int[pixelCount];
         image.getRGB(pixels, 0, image.getWidth(), offset, 0, pixelCount, 1);
         byte[] bytes = new byte[pixelCount << 1];

         // each RGB565 pixel holds two bytes
         for(int n = 0; n < pixelCount; ++n) {
            int argb = pixels[n];
            // Rebuilds the 16-bit value from the top bits of each channel, undoing
            // packBytesToImage; alpha bits land above bit 15 and the byte casts drop them.
            int rgb565 = argb >> 16 >> 3 << 11 | (argb >> 8 & 255) >> 2 << 5 | (argb & 255) >> 3;
            bytes[n * 2] = (byte)(rgb565 >> 8);
            bytes[n * 2 + 1] = (byte)rgb565;
         }

         if(aligned != 0) {
            System.arraycopy(bytes, 0, result, 0, length);
         } else {
            System.arraycopy(bytes, 1, result, 0, length);
         }

         return result;
      }
   }

   /**
    * Pairs bytes into 16-bit values split 5-6-5 across red, green and blue with the low channel
    * bits zero, so unpackImageBytes can shift them back; an odd length pads a zero low byte. A
    * failed image creation is printed and gives null.
    */
   public static Image packBytesToImage(byte[] data) {
      if(data == null) {
         return null;
      } else {
         Image image = null;
         int length;
         int pixelCount;
         int[] pixels = new int[pixelCount = ((length = data.length) + 2 - 1) / 2];

         for(int n = 0; n < pixelCount; ++n) {
            int rgb565 = (data[n * 2] & 255) << 8;
            if(n * 2 + 1 < length) {
               rgb565 |= data[n * 2 + 1] & 255;
            }

            pixels[n] = rgb565 >> 11 << 3 << 16 | (rgb565 & 2016) >> 5 << 2 << 8 | (rgb565 & 31) << 3;
         }

         try {
            image = Image.createRGBImage(pixels, pixelCount, 1, false);
         } catch (Exception e) {
            e.printStackTrace();
         }

         return image;
      }
   }

}
