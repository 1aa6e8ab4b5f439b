import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {
   private int flags;
   int frameCount;
   private byte[] frameOffsetX;
   private byte[] frameOffsetY;
   private short[] frameSize;
   short[] moduleStart;
   byte[] moduleRects;
   byte[] moduleInfo;
   byte[] sequenceLengths;
   short[] sequenceStart;
   byte[] frameEntries;
   short[][] palettes;
   int paletteCount;
   public int paletteIndex;
   private short pixelFormat;
   byte[] pixelBytes;
   private short[] pixelOffsets;
   static int[] scratchPixels;
   Image[][] images;
   byte[] colorData;
   private int currentPart;
   static boolean wideLetterSpacing = false;
   int[][] frameLinks;
   int mode = -1;
   private static boolean cacheReady = false;
   private static Sprite[] cacheSprite;
   private static short[] cacheFrame;
   private static short[] cachePalette;
   private static short[] cacheRecolor;
   private static Image[] cacheImage;
   private static int cacheNext;
   private boolean imagesCached = false;
   private static int recolorPalette;
   private static int[] regionSize = new int[2];
   private byte[] visited;
   static int textWidth;
   static int lineHeight;
   byte[] charMap;
   private int lineSpacing = 0;
   private static int textStart = -1;
   private static int textEnd = -1;

   final void load(byte[] data, int index, int paletteSlots, boolean keepColorData) {
      int pos = 0;

      try {
         if(!cacheReady) {
            initCache();
            cacheReady = true;
         }

         // two leading header bytes are skipped
         pos++;
         pos++;
         int header = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
         this.flags = header;
         this.frameCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
         if(this.frameCount > 0) {
            if((this.flags & 2) != 0) {
               this.frameOffsetX = new byte[this.frameCount];
               this.frameOffsetY = new byte[this.frameCount];
            }

            this.frameSize = new short[this.frameCount];
            if(keepColorData) {
               this.colorData = new byte[this.frameCount * 6];
            }

            for(int frame = 0; frame < this.frameCount; ++frame) {
               byte value = data[pos++];
               if((header & 2) != 0) {
                  if(value < 0) {
                     // a negative marker is followed by six bytes of solid colour data
                     if(keepColorData) {
                        System.arraycopy(data, pos, this.colorData, frame * 6, 6);
                     }

                     pos += 6;
                     this.frameSize[frame] = 0;
                     this.frameOffsetY[frame] = 0;
                     this.frameOffsetX[frame] = 0;
                     continue;
                  }

                  this.frameOffsetX[frame] = value;
                  this.frameOffsetY[frame] = data[pos++];
                  value = data[pos++];
               } else if(value < 0) {
                  if(keepColorData) {
                     System.arraycopy(data, pos, this.colorData, frame * 6, 6);
                  }

                  pos += 6;
                  this.frameSize[frame] = 0;
                  continue;
               }

               this.frameSize[frame] = (short)((value & 255) + ((data[pos++] & 255) << 8));
            }
         }

         int moduleInfoCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
         if(moduleInfoCount > 0) {
            this.moduleInfo = new byte[moduleInfoCount << 2];
            System.arraycopy(data, pos, this.moduleInfo, 0, this.moduleInfo.length);
            pos += this.moduleInfo.length;
         }

         int moduleCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
         if(moduleCount > 0) {
            this.moduleStart = new short[moduleCount + 1];
            this.moduleStart[0] = 0;

            for(int module = 1; module <= moduleCount; ++module) {
               this.moduleStart[module] = (short)(this.moduleStart[module - 1] + (data[pos++] & 255));
            }

            int refLength = moduleCount << 2;
            this.moduleRects = new byte[refLength];

            for(int ref = 0; ref < refLength; ++ref) {
               this.moduleRects[ref] = data[pos++];
            }
         }

         int entryCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
         if(entryCount > 0) {
            this.frameEntries = new byte[entryCount * 5];
            System.arraycopy(data, pos, this.frameEntries, 0, this.frameEntries.length);
            pos += this.frameEntries.length;
         }

         int sequenceCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
         if(sequenceCount > 0) {
            this.sequenceLengths = new byte[sequenceCount];
            this.sequenceStart = new short[sequenceCount];
            short start = 0;

            for(int seq = 0; seq < sequenceCount; ++seq) {
               this.sequenceLengths[seq] = data[pos++];
               this.sequenceStart[seq] = start;
               start += this.sequenceLengths[seq] & 255;
            }
         }

         if(this.frameCount <= 0) {
            return;
         }

         if((header & 536870912) != 0) {
            // frames come as a PNG template whose palette chunks are patched per palette
            if(this.images == null) {
               this.images = new Image[1][];
            }

            int templateLength = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
            byte[] template = new byte[templateLength];
            System.arraycopy(data, pos, template, 0, templateLength);
            pos += templateLength;
            int imageCount = data[pos++] & 255;
            if(imageCount > this.paletteCount) {
               this.paletteCount = imageCount;
            }

            if(this.images[0] == null) {
               this.images[0] = new Image[imageCount];
            }

            int colorCount = data[pos++] & 255;
            if(colorCount == 0) {
               colorCount = 256;
            }

            for(int palette = 0; palette < imageCount; ++palette) {
               System.gc();
               int paletteLength = colorCount * 3 + 4;
               byte[] paletteChunk = new byte[paletteLength];
               System.arraycopy(data, pos, paletteChunk, 0, paletteLength);
               pos += paletteLength;
               System.arraycopy(paletteChunk, 0, template, 41, paletteLength);
               byte[] alphaChunk = new byte[colorCount + 4];
               System.arraycopy(data, pos, alphaChunk, 0, alphaChunk.length);
               pos += alphaChunk.length;
               System.arraycopy(alphaChunk, 0, template, paletteLength + 49, alphaChunk.length);
               this.images[0][palette] = Image.createImage(template, 0, template.length);
            }

            return;
         }

         short paletteFormat = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
         this.paletteCount = data[pos++] & 255;
         int colorCount = data[pos++] & 255;
         if(colorCount == 0) {
            colorCount = 256;
         }

         if(paletteSlots == -1) {
            this.palettes = new short[this.paletteCount][];
         } else {
            this.palettes = new short[paletteSlots][];
         }

         for(int palette = 0; palette < this.paletteCount; ++palette) {
            this.palettes[palette] = new short[colorCount];
            if(paletteFormat == 17476) {
               this.palettes[palette][0] = 0;
               pos += 2;

               for(int color = 1; color < colorCount; ++color) {
                  this.palettes[palette][color] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
               }
            } else if(paletteFormat == 21781) {
               this.palettes[palette][0] = 0;
               pos += 2;

               for(int color = 1; color < colorCount; ++color) {
                  short raw = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                  // repack the stored colour into four 4-bit channels
                  this.palettes[palette][color] = (short)(raw >> 3 & '\uf000' | (raw & 30720) >> 3 | (raw & 960) >> 2 | (raw & 30) >> 1);
               }
            }
         }

         this.pixelFormat = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
         if(this.frameCount > 0) {
            this.pixelOffsets = new short[this.frameCount + 1];
            int total = 0;
            int scan = pos;

            for(int frame = 0; frame < this.frameCount; ++frame) {
               int length = (data[scan++] & 255) + ((data[scan++] & 255) << 8);
               this.pixelOffsets[frame] = (short)total;
               scan += length;
               total += length;
            }

            this.pixelOffsets[this.frameCount] = (short)total;
            short[] offsets = new short[this.frameCount];
            short offset = 0;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            this.pixelBytes = new byte[total];

            for(int frame = 0; frame < this.frameCount; ++frame) {
               int length = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
               byte[] packed = compressRle(data, pos, length);
               stream.write(packed, 0, packed.length);
               offsets[frame] = offset;
               offset += packed.length;
               pos += length;
            }

            this.pixelOffsets = offsets;
            this.pixelBytes = stream.toByteArray();
         }
      } catch (Exception e) {
         ;
      }
   }

   final void setPaletteIndex(int index) {
      this.paletteIndex = index;
   }

   final int getColor(int palette, int color) {
      return expandNibbles(this.palettes[palette][color]);
   }

   // expands a 4-4-4-4 colour to 8-8-8-8 by duplicating each nibble
   static int expandNibbles(short value) {
      int low = value & 15;
      int second = value & 240;
      int third = value & 3840;
      int high = value & '\uf000';
      return low | low << 4 | second << 4 | second << 8 | third << 8 | third << 12 | high << 12 | high << 16;
   }

   private Image createFrameImage(int frame) {
      int[] pixels = this.decodeFrame(frame);
      Image image = null;
      if(pixels != null) {
         image = Image.createRGBImage(pixels, this.frameSize[frame] & 255, this.frameSize[frame] >> 8 & 255, true);
      }

      return image;
   }

   final void prepareImages(int palette, int first, int last, int spare) {
      if(this.frameCount == 0) {
         return;
      } else {
         if(last == -1) {
            last = this.frameCount - 1;
         }

         if(this.images == null) {
            this.images = new Image[this.paletteCount][];
         }

         if(this.images[palette] == null) {
            this.images[palette] = new Image[this.frameCount];
         }

         int savedPalette = this.paletteIndex;
         this.paletteIndex = palette;
         System.gc();

         for(int frame = first; frame <= last; ++frame) {
            int width = this.getFrameWidth(frame);
            int height = this.getFrameHeight(frame);
            int[] pixels;
            if(width > 0 && height > 0 && (pixels = this.decodeFrame(frame)) != null) {
               boolean hasAlpha = false;
               int count = width * height;

               for(int pixel = 0; pixel < count; ++pixel) {
                  if((pixels[pixel] & -16777216) != -16777216) {
                     hasAlpha = true;
                     break;
                  }
               }

               this.images[palette][frame] = Image.createRGBImage(pixels, width, height, hasAlpha);
            }
         }

         System.gc();
         this.paletteIndex = savedPalette;
         System.gc();
         this.imagesCached = true;
      }
   }

   public static void resetFrameLinks() {
      MainCanvas.sprites[0].frameLinks = null;
      MainCanvas.sprites[1].frameLinks = null;
   }

   public final void setFrameLink(int palette, int frame, Sprite target, int targetFrame, int targetPalette) {
      if(this.frameLinks == null) {
         this.frameLinks = new int[74][];
      }

      int[] links;
      if((links = this.frameLinks[palette]) == null) {
         links = this.frameLinks[palette] = new int[this.frameCount];

         for(int i = 0; i < links.length; ++i) {
            links[i] = -1;
         }
      }

      if(this == target && frame == targetFrame && palette == targetPalette) {
         links[frame] = -1;
         return;
      }

      // the low byte encodes the target sprite: -16/-15 for the main sprites, else bank and slot
      byte link;
      if(target == MainCanvas.sprites[0]) {
         link = -16;
      } else if(target == MainCanvas.sprites[1]) {
         link = -15;
      } else {
         link = -1;
         int bank = 0;
         if(this == MainCanvas.sprites[1]) {
            bank = 1;
         }

         for(int slot = 0; slot < MainCanvas.partSheets[bank].length; ++slot) {
            if(target == MainCanvas.partSheets[bank][slot]) {
               link = (byte)(((bank & 15) << 4) + (slot & 15));
               break;
            }
         }

         if(link == -1) {
            int otherBank = bank == 0?1:0;

            for(int slot = 0; slot < MainCanvas.partSheets[otherBank].length; ++slot) {
               if(target == MainCanvas.partSheets[otherBank][slot]) {
                  link = (byte)(((otherBank & 15) << 4) + (slot & 15));
                  break;
               }
            }
         }
      }

      links[frame] = (targetFrame & '\uffff') << 16 | (targetPalette & 255) << 8 | link & 255;
   }

   final void paintFrame(Graphics graphics, int frame, int x, int y, int flipFlags) {
      int requested = frame;
      if(frame >= this.frameCount) {
         if(this.mode < 0 || this.mode != 5) {
            frame = requested % this.frameCount;
         } else if(this.frameCount == 12 && this.getFrameWidth(0) == 26 && this.getFrameHeight(0) == 31) {
            if(requested / 3 > 3) {
               frame = requested % 9;
            }
         } else {
            frame %= this.frameCount;
         }
      }

      int savedPalette = this.paletteIndex;
      int[] links;
      int link;
      if(this.frameLinks != null && (links = this.frameLinks[this.paletteIndex]) != null && (link = links[frame]) != -1) {
         byte owner;
         Sprite linked;
         if((owner = (byte)link) == -16) {
            linked = MainCanvas.sprites[0];
         } else if(owner == -15) {
            linked = MainCanvas.sprites[1];
         } else {
            linked = MainCanvas.partSheets[(owner & 240) >> 4][owner & 15];
         }

         int linkedFrame = link >> 16;
         int linkedPalette = link >> 8 & 255;
         if(linked != this) {
            int previous = linked.paletteIndex;
            linked.paletteIndex = linkedPalette;
            linked.paintFrame(graphics, linkedFrame, x, y, flipFlags);
            linked.paletteIndex = previous;
            return;
         }

         frame = linkedFrame;
         this.paletteIndex = linkedPalette;
      }

      int width = this.frameSize[frame] & 255;
      int height = this.frameSize[frame] >> 8 & 255;
      if(width <= 0) {
         if(this.colorData != null) {
            int base = frame * 6;
            int fillWidth = this.colorData[base + 4] & 255;
            int fillHeight = this.colorData[base + 5] & 255;
            if(fillWidth == 1 && fillHeight == 1) {
               ChoiceDialog.paintLayoutSlot(graphics, this.currentPart, this.colorData[base + 2] & 255, this.colorData[base] & 255, x, y);
               this.paletteIndex = savedPalette;
               return;
            }

            graphics.setColor(this.colorData[base + 2] & 255, this.colorData[base + 1] & 255, this.colorData[base] & 255);
            if(this.colorData[base + 3] != 0) {
               graphics.fillRect(x, y, fillWidth, fillHeight);
            }
         }

         this.paletteIndex = savedPalette;
      } else {
         Image image = null;
         int clipX = graphics.getClipX();
         int clipY = graphics.getClipY();
         int clipWidth = graphics.getClipWidth();
         int clipHeight = graphics.getClipHeight();
         if(x + width < clipX || y + height < clipY || x > clipX + clipWidth || y > clipY + clipHeight) {
            this.paletteIndex = savedPalette;
            return;
         }

         if(this.mode >= 0 && this.mode != 5) {
            // recolour entries 1..3 from the shared palette selected by recolorPalette
            for(int color = 3; color > 0; --color) {
               this.palettes[this.paletteIndex][color] = MainCanvas.sprites[0].palettes[recolorPalette][color + 3];
            }

            Image recolored;
            if((recolored = getCache(this, frame, this.paletteIndex, recolorPalette)) == null) {
               recolored = this.createFrameImage(frame);
               putCache(this, frame, this.paletteIndex, recolored, recolorPalette);
            }

            int drawTransform = flagsToTransform(flipFlags);
            regionSize[0] = recolored.getWidth();
            regionSize[1] = recolored.getHeight();
            graphics.drawRegion(recolored, 0, 0, regionSize[0], regionSize[1], drawTransform, x, y, 0);
            this.paletteIndex = savedPalette;
            return;
         }

         if((this.flags & 536870912) != 0) {
            if(this.paletteIndex >= this.images[0].length) {
               this.paletteIndex = 0;
            }

            image = this.images[0][this.paletteIndex];
         } else {
            if(this.imagesCached) {
               if(this.images != null && this.images[this.paletteIndex] != null) {
                  image = this.images[this.paletteIndex][frame];
               }
            } else {
               image = getCache(this, frame, this.paletteIndex, 0);
            }

            if(image == null) {
               image = this.createFrameImage(frame);
               putCache(this, frame, this.paletteIndex, image, 0);
            }
         }

         int srcX = 0;
         int srcY = 0;
         if((this.flags & 536870912) != 0) {
            srcX = this.frameOffsetX[frame] & 255;
            srcY = this.frameOffsetY[frame] & 255;
         }

         graphics.drawRegion(image, srcX, srcY, width, height, flagsToTransform(flipFlags), x, y, 0);
         this.paletteIndex = savedPalette;
      }
   }

   private int[] decodeFrame(int frame) {
      int width = this.frameSize[frame] & 255;
      int height = this.frameSize[frame] >> 8 & 255;
      if(width > 0 && height > 0) {
         if(Sprite.scratchPixels == null || width * height > Sprite.scratchPixels.length) {
            Sprite.scratchPixels = null;
            Sprite.scratchPixels = new int[width * height];
         }

         int[] pixels = Sprite.scratchPixels;
         short[] palette;
         if((palette = this.palettes[this.paletteIndex]) == null) {
            return null;
         } else {
            int start = this.pixelOffsets[frame] & '\uffff';
            int end;
            if(frame == this.frameCount - 1) {
               end = this.pixelBytes.length;
            } else {
               end = this.pixelOffsets[frame + 1] & '\uffff';
            }

            if(end == start) {
               return null;
            } else {
               byte[] packed = this.pixelBytes;
               int length = end - start;
               byte[] indices;
               if(length > 0 && packed[start] == -1) {
                  // a leading -1 marks data stored uncompressed
                  indices = new byte[length - 1];
                  System.arraycopy(packed, start + 1, indices, 0, indices.length);
               } else {
                  ByteArrayOutputStream stream = new ByteArrayOutputStream();

                  for(int pos = start; pos < end; ++pos) {
                     byte count = packed[pos];
                     if(count == 0) {
                        ++pos;
                        byte literal = packed[pos];
                        stream.write(packed, pos + 1, literal);
                        pos += literal;
                     } else {
                        ++pos;

                        for(int n = 0; n < count; ++n) {
                           stream.write(packed[pos]);
                        }
                     }
                  }

                  indices = stream.toByteArray();
               }

               int src = 0;
               int dst = 0;
               int total = width * height;
               if(this.pixelFormat == 5632) {
                  // two 4-bit indices per byte
                  while(dst < total) {
                     pixels[dst++] = expandNibbles(palette[indices[src] >> 4 & 15]);
                     if(dst < total) {
                        pixels[dst++] = expandNibbles(palette[indices[src] & 15]);
                     }

                     ++src;
                  }
               } else if(this.pixelFormat == 22018) {
                  while(dst < total) {
                     pixels[dst++] = expandNibbles(palette[indices[src++] & 255]);
                  }
               }

               return pixels;
            }
         }
      } else {
         return null;
      }
   }

   private static void putCache(Sprite sprite, int frame, int palette, Image image, int recolorPalette) {
      cacheSprite[cacheNext] = sprite;
      cachePalette[cacheNext] = (short)palette;
      cacheFrame[cacheNext] = (short)frame;
      cacheRecolor[cacheNext] = (short)recolorPalette;
      cacheImage[cacheNext] = image;
      ++cacheNext;
      if(cacheNext >= 200) {
         cacheNext = 0;
      }

   }

   private static Image getCache(Sprite sprite, int frame, int palette, int recolorPalette) {
      for(int i = 0; i < 200; ++i) {
         if(cacheSprite[i] == sprite && cacheRecolor[i] == recolorPalette && cachePalette[i] == palette && cacheFrame[i] == frame) {
            return cacheImage[i];
         }
      }

      return null;
   }

   public static void initCache() {
      cacheSprite = new Sprite[200];
      cachePalette = new short[200];
      cacheFrame = new short[200];
      cacheRecolor = new short[200];
      cacheImage = new Image[200];
      cacheNext = 0;
   }

   public static void setRecolorPalette(int value) {
      recolorPalette = value;
   }

   private static int flagsToTransform(int flipFlags) {
      int result = 0;
      if((flipFlags & 1) != 0 && (flipFlags & 2) != 0 && (flipFlags & 4) != 0) {
         result = 6;
      } else if((flipFlags & 2) != 0 && (flipFlags & 4) != 0) {
         result = 4;
      } else if((flipFlags & 1) != 0 && (flipFlags & 4) != 0) {
         result = 7;
      } else if((flipFlags & 1) != 0 && (flipFlags & 2) != 0) {
         result = 3;
      } else if((flipFlags & 1) != 0) {
         result = 2;
      } else if((flipFlags & 2) != 0) {
         result = 1;
      } else if((flipFlags & 4) != 0) {
         result = 5;
      }

      return result;
   }

   final int getFrameDuration(int seq, int index) {
      int entry = (this.sequenceStart[seq] + index) * 5;
      return this.frameEntries[entry + 1] & 255;
   }

   private int moduleCount(int module) {
      return (this.moduleStart[module + 1] & '\uffff') - (this.moduleStart[module] & '\uffff');
   }

   final int getFrameWidth(int frame) {
      return this.frameSize[frame] & 255;
   }

   final int getFrameHeight(int frame) {
      return this.frameSize[frame] >> 8 & 255;
   }

   final int getModuleOffsetX(int module, int index) {
      int entry = this.moduleStart[module] + index << 2;
      return this.moduleInfo[entry + 1];
   }

   final int getModuleOffsetY(int module, int index) {
      int entry = this.moduleStart[module] + index << 2;
      return this.moduleInfo[entry + 2];
   }

   final void computeSequenceFrameBounds(int[] bounds, int seq, int index, int x, int y, int flipFlags, int extraX, int extraY) {
      int entry = (this.sequenceStart[seq] + index) * 5;
      int module = this.frameEntries[entry] & 255;
      int offsetX;
      if((flipFlags & 1) != 0) {
         offsetX = 0 + this.frameEntries[entry + 2];
      } else {
         offsetX = 0 - this.frameEntries[entry + 2];
      }

      int offsetY;
      if((flipFlags & 2) != 0) {
         offsetY = 0 + this.frameEntries[entry + 3];
      } else {
         offsetY = 0 - this.frameEntries[entry + 3];
      }

      this.setModuleRect(bounds, module, x, y, flipFlags ^ this.frameEntries[entry + 4] & 15, offsetX, offsetY);
   }

   final void setModuleRect(int[] bounds, int module, int x, int y, int flipFlags, int offsetX, int offsetY) {
      int pos = module << 2;
      byte left = this.moduleRects[pos++];
      byte top = this.moduleRects[pos++];
      int width = this.moduleRects[pos++] & 255;
      int height = this.moduleRects[pos] & 255;
      int shiftX;
      if((flipFlags & 1) != 0) {
         shiftX = offsetX + (left + width);
      } else {
         shiftX = offsetX - left;
      }

      int shiftY;
      if((flipFlags & 2) != 0) {
         shiftY = offsetY + (top + height);
      } else {
         shiftY = offsetY - top;
      }

      bounds[0] = x - (shiftX << 8);
      bounds[1] = y - (shiftY << 8);
      bounds[2] = bounds[0] + (width << 8);
      bounds[3] = bounds[1] + (height << 8);
   }

   final void setFrameRect(int[] bounds, int frame, int x, int y) {
      bounds[0] = x;
      bounds[1] = y;
      bounds[2] = x + ((this.frameSize[frame] & 255) << 8);
      bounds[3] = y + ((this.frameSize[frame] >> 8 & 255) << 8);
   }

   // returns the offset of the n-th empty (marker) frame in the module, or null
   final int[] findMarker(int seq, int index, int[] point, int flipFlags, int skip) {
      int entry = (this.sequenceStart[seq] + index) * 5;
      int module = this.frameEntries[entry] & 255;
      if((flipFlags & 1) != 0) {
         point[0] -= this.frameEntries[entry + 2];
      } else {
         point[0] -= -this.frameEntries[entry + 2];
      }

      if((flipFlags & 2) != 0) {
         point[1] -= this.frameEntries[entry + 3];
      } else {
         point[1] -= -this.frameEntries[entry + 3];
      }

      int count = this.moduleCount(module);

      for(int part = 0; part < count; ++part) {
         int pos = this.moduleStart[module] + part << 2;
         int partFlags = this.moduleInfo[pos + 3] & 255;
         int frame = this.moduleInfo[pos] & 255 | (partFlags & 192) << 2;
         int width = this.frameSize[frame] & 255;
         int height = this.frameSize[frame] >> 8 & 255;
         if(width <= 0 || height <= 0) {
            if(skip == 0) {
               byte dx = this.moduleInfo[pos + 1];
               byte dy = this.moduleInfo[pos + 2];
               if((flipFlags & 1) != 0) {
                  point[0] -= dx;
               } else {
                  point[0] += dx;
               }

               if((flipFlags & 2) != 0) {
                  point[1] -= dy;
               } else {
                  point[1] += dy;
               }

               return point;
            }

            --skip;
         }
      }

      return null;
   }

   final void paintSequenceFrame(Graphics graphics, int seq, int index, int x, int y, int flipFlags, int extraX, int extraY) {
      int entry = (this.sequenceStart[seq] + index) * 5;
      int module = this.frameEntries[entry] & 255;
      int offsetX;
      if((flipFlags & 1) != 0) {
         offsetX = 0 + this.frameEntries[entry + 2];
      } else {
         offsetX = 0 - this.frameEntries[entry + 2];
      }

      int offsetY;
      if((flipFlags & 2) != 0) {
         offsetY = 0 + this.frameEntries[entry + 3];
      } else {
         offsetY = 0 - this.frameEntries[entry + 3];
      }

      this.paintModules(graphics, module, x - offsetX, y - offsetY, flipFlags ^ this.frameEntries[entry + 4] & 15, offsetX, offsetY);
   }

   final void paintModules(Graphics graphics, int module, int x, int y, int flipFlags, int offsetX, int offsetY) {
      int count = this.moduleCount(module);

      for(int part = 0; part < count; ++part) {
         this.currentPart = part;
         int pos = this.moduleStart[module] + part << 2;
         int partFlags = this.moduleInfo[pos + 3] & 255;
         int frame = this.moduleInfo[pos] & 255 | (partFlags & 192) << 2;
         byte dx = this.moduleInfo[pos + 1];
         byte dy = this.moduleInfo[pos + 2];
         int partX;
         if((flipFlags & 1) != 0) {
            partX = x - dx;
         } else {
            partX = x + dx;
         }

         int partY;
         if((flipFlags & 2) != 0) {
            partY = y - dy;
         } else {
            partY = y + dy;
         }

         // flag 16 marks a nested module instead of a frame
         if((partFlags & 16) != 0) {
            this.paintModules(graphics, frame, partX, partY, flipFlags ^ partFlags & 15, offsetX, offsetY);
         } else {
            if((flipFlags & 1) != 0) {
               partX -= this.frameSize[frame] & 255;
            }

            if((flipFlags & 2) != 0) {
               partY -= this.frameSize[frame] >> 8 & 255;
            }

            this.paintFrame(graphics, frame, partX, partY, flipFlags ^ partFlags & 15);
         }
      }

   }

   final void markFrame(int frame) {
      if(this.visited == null) {
         this.visited = new byte[this.frameCount];

         for(int i = 0; i < this.visited.length; ++i) {
            this.visited[i] = 0;
         }
      }

      this.visited[frame] = 1;
   }

   // keeps only the pixel data of frames marked with markFrame
   final void compactPixels() {
      if(this.visited != null && this.pixelBytes != null) {
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         short[] offsets = new short[this.frameCount];
         short offset = 0;

         for(int frame = 0; frame < this.visited.length; ++frame) {
            if(this.visited[frame] == 1) {
               int start = this.pixelOffsets[frame] & '\uffff';
               int end;
               if(frame == this.frameCount - 1) {
                  end = this.pixelBytes.length;
               } else {
                  end = this.pixelOffsets[frame + 1] & '\uffff';
               }

               stream.write(this.pixelBytes, start, end - start);
               offsets[frame] = offset;
               offset += end - start;
            } else {
               offsets[frame] = offset;
            }
         }

         this.pixelBytes = stream.toByteArray();
         this.pixelOffsets = offsets;
         this.visited = null;
      }
   }

   final void releasePixels() {
      this.pixelBytes = null;
      this.pixelOffsets = null;
   }

   final void releasePalettes() {
      if(this.palettes != null) {
         for(int i = 0; i < this.palettes.length; ++i) {
            this.palettes[i] = null;
         }

         this.palettes = null;
      }

   }

   final int getLineSpacing() {
      return this.lineSpacing;
   }

   final void setLineSpacing(int spacing) {
      this.lineSpacing = spacing;
   }

   final void measure(String text) {
      if(text != null) {
         textWidth = 0;
         lineHeight = 9;
         int width = 0;
         int start = textStart >= 0?textStart:0;
         int end = textEnd >= 0?textEnd:text.length();
         boolean wideSpacing = wideLetterSpacing;

         for(int i = start; i < end; ++i) {
            char c;
            if((c = text.charAt(i)) == '^') {
               wideSpacing = false;
            } else if(c == '<') {
               ++i;
            } else if(c != '=' && c != '_' && c != '+') {
               if(c != '\n' && c != ';') {
                  int glyph;
                  if(c > ' ') {
                     if(c > '\u00ff') {
                        c = '\0';
                     }

                     glyph = this.charMap[c] & 255;
                  } else {
                     if(c == ' ') {
                        width += (this.frameSize[0] & 255) + (wideSpacing?2:1);
                        continue;
                     }

                     if(c == '\t') {
                        width += ((this.frameSize[0] & 255) + (wideSpacing?2:1)) << 3;
                        continue;
                     }

                     if(c == '\u0001' || c != '\u0002') {
                        continue;
                     }

                     // \u0002 is followed by a raw glyph index
                     ++i;
                     glyph = text.charAt(i);
                  }

                  int entry = this.moduleStart[glyph] << 2;
                  int frame = this.moduleInfo[entry] & 255;
                  byte offset = this.moduleInfo[entry + 1];
                  width += (this.frameSize[frame] & 255) + offset + (wideSpacing?2:1);
               } else {
                  if(width > textWidth) {
                     textWidth = width;
                  }

                  width = 0;
                  lineHeight += this.lineSpacing + 9;
                  if(c == ';') {
                     lineHeight += 9;
                  }
               }
            }
         }

         if(width > textWidth) {
            textWidth = width;
         }

         if(textWidth > 0) {
            --textWidth;
         }
      }
   }

   final void drawScrolling(Graphics graphics, String text, int x, int y, int anchor, int palette, int textLength, int areaX, int areaY, int areaWidth, int spare, long time) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      graphics.setClip(areaX, areaY, areaWidth, 10);
      if(palette == -1) {
         palette = this.paletteIndex;
      }

      this.drawString(graphics, text, x - (int)(time / 10L % (long)(textLength + areaWidth)) + areaWidth, y, 20, palette);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   final void drawString(Graphics graphics, String text, int x, int y, int anchor, int palette) {
      if(text != null) {
         this.paletteIndex = palette;
         int top = y - this.moduleInfo[2];
         boolean lineMeasured = false;
         boolean shaking = false;
         if((anchor & 42) != 0) {
            this.measure(text);
            if((anchor & 8) != 0) {
               x -= textWidth;
            }

            if((anchor & 32) != 0) {
               top -= lineHeight;
            } else if((anchor & 2) != 0) {
               top -= lineHeight >> 1;
            }
         }

         int penX = x;
         int penY = top;
         int savedPalette = this.paletteIndex;
         int start = textStart >= 0?textStart:0;
         int end = textEnd >= 0?textEnd:text.length();
         int centerLines = 0;

         for(int i = start; i < end; ++i) {
            if(!lineMeasured && (anchor & 1) != 0) {
               // centre each line on the pen position
               lineMeasured = true;
               int lineEnd = text.indexOf(10, i);
               int semicolon;
               if((semicolon = text.indexOf(59, i)) != -1 && (lineEnd == -1 || semicolon < lineEnd)) {
                  lineEnd = semicolon;
               }

               if(lineEnd != -1) {
                  this.measure(text.substring(i, lineEnd));
               } else {
                  this.measure(text.substring(i, text.length()));
               }

               penX -= textWidth >> 1;
            }

            char c;
            if((c = text.charAt(i)) != '^') {
               if(c == '=') {
                  shaking = !shaking;
               } else if(c != '_') {
                  if(c != '\n' && c != ';') {
                     if(c == '+') {
                        lineMeasured = false;
                        centerLines = 1;
                        penX = 88;
                        anchor |= 1;
                     } else if(c == '<') {
                        // '<' followed by a digit selects the palette
                        ++i;
                        this.paletteIndex = text.charAt(i) - 48;
                     } else {
                        int glyph;
                        if(c > ' ') {
                           if(c > '\u00ff') {
                              c = '\0';
                           }

                           glyph = this.charMap[c] & 255;
                        } else {
                           if(c == ' ') {
                              penX += (this.frameSize[0] & 255) + 1;
                              continue;
                           }

                           if(c == '\t') {
                              penX += ((this.frameSize[0] & 255) + 1) << 3;
                              continue;
                           }

                           if(c == '\0') {
                              this.paletteIndex = 1;
                              continue;
                           }

                           if(c == '\u0001') {
                              this.paletteIndex = 3;
                              continue;
                           }

                           if(c != '\u0002') {
                              continue;
                           }

                           ++i;
                           glyph = text.charAt(i);
                        }

                        int entry = this.moduleStart[glyph] << 2;
                        int frame = this.moduleInfo[entry] & 255;
                        int jitterX;
                        int jitterY;
                        if(shaking) {
                           jitterX = GloftLVNI.random(-1, 1);
                           jitterY = GloftLVNI.random(-1, 1);
                        } else {
                           jitterX = 0;
                           jitterY = 0;
                        }

                        this.paintModules(graphics, glyph, penX + jitterX, penY + jitterY, 0, 0, 0);
                        penX += (this.frameSize[frame] & 255) + this.moduleInfo[entry + 1] + 1;
                     }
                  } else {
                     lineMeasured = false;
                     if(centerLines != 0) {
                        penX = 88;
                        anchor |= 1;
                     } else {
                        penX = x;
                     }

                     penY += this.lineSpacing + 9;
                     if(c == ';') {
                        penY += 9;
                     }
                  }
               }
            }
         }

         this.paletteIndex = savedPalette;
      }
   }

   static boolean isRegionVisible(Graphics graphics, int x, int y, int width, int height, int spare, int scroll) {
      graphics.setClip(x, y, width, height);
      int hiddenLines = Character.lineCount - height / (MainCanvas.font.lineSpacing + lineHeight);
      int limit = 1;
      if(hiddenLines > 0) {
         limit = hiddenLines * 20;
      }

      return scroll <= limit && scroll >= 0;
   }

   // run-length encodes a block; falls back to a -1 marker plus raw bytes when that is shorter
   private static byte[] compressRle(byte[] data, int offset, int length) {
      int end = offset + length;
      ByteArrayOutputStream stream = new ByteArrayOutputStream();

      for(int pos = offset; pos < end; ++pos) {
         byte value = data[pos];
         byte count = 0;
         if(pos < end - 1 && value == data[pos + 1]) {
            count = 1;

            for(int next = pos + 1; next < end && data[next] == value && ++count != 127; ++next) {
               ;
            }
         }

         if(count == 0) {
            for(int next = pos + 1; next < end && data[next] != data[next - 1] && ++count != 127; ++next) {
               ;
            }

            stream.write(0);
            if(count == 0) {
               count = 1;
            }

            stream.write(count);
            stream.write(data, pos, count);
            pos += count - 1;
         } else {
            stream.write(count);
            stream.write(value);
            pos += count - 1;
         }
      }

      byte[] packed = stream.toByteArray();
      if(packed.length - length > 1 && packed.length != 0) {
         packed = new byte[length + 1];
         packed[0] = -1;
         System.arraycopy(data, offset, packed, 1, length);
      }

      return packed;
   }
}
