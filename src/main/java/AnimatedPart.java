/*
 * Positions and animates one sprite-sheet drawing in 8-bit fixed-point coordinates, relative to an
 * optional chain of parent parts. frameTick, animIndex and frameIndex together choose the drawing
 * mode: a timed sequence frame when frameTick is not negative, otherwise a whole frame by
 * animIndex, otherwise modules by frameIndex. advanceFrame steps the timed sequence once per call,
 * isAnimationDone detects its last tick, and draw and getBounds resolve the same mode against the
 * sheet.
 */
import javax.microedition.lcdui.Graphics;

final class AnimatedPart {
   int x;
   int y;
   int transform;
   Sprite sheet;
   int animIndex;
   int frameIndex;
   /**
    * Ticks spent on the current frame; a negative value switches timing off and selects one of the
    * static drawing modes.
    */
   int frameTick;
   private int[] boundsBuffer;
   AnimatedPart parent;

   AnimatedPart() {
   }

   /**
    * Takes pixel coordinates and stores them shifted left by 8, so (3, 5) becomes (768, 1280).
    */
   AnimatedPart(Sprite sheet, int x, int y, AnimatedPart parent) {
      this.x = x << 8;
      this.y = y << 8;
      this.sheet = sheet;
      this.boundsBuffer = new int[4];
      this.parent = parent;
   }

   AnimatedPart(AnimatedPart other) {
      this.x = other.x;
      this.y = other.y;
      this.transform = other.transform;
      this.sheet = other.sheet;
      this.animIndex = other.animIndex;
      this.frameIndex = other.frameIndex;
      this.frameTick = other.frameTick;
      // The bounds array is shared, not copied, so getBounds on either part overwrites the array
      // the other returned.
      this.boundsBuffer = other.boundsBuffer;
      this.parent = other.parent;
   }

   /**
    * Resets to frame 0 only when the sequence changes or restart is set, so calling it every tick
    * with the same sequence keeps its progress.
    */
   final void setAnimation(int anim, boolean restart) {
      if(anim != this.animIndex || restart) {
         this.animIndex = anim;
         this.frameIndex = 0;
         this.frameTick = 0;
      }

   }

   final boolean isAnimationDone() {
      if(this.animIndex < 0) {
         return true;
      } else if(this.frameIndex != (this.sheet.sequenceLengths[this.animIndex] & 255) - 1) {
         return false;
      } else {
         int duration;
         // A zero duration means the last frame is held; otherwise the sequence ends on its final
         // tick, e.g. a duration of 4 is done at frameTick 3.
         return (duration = this.sheet.getFrameDuration(this.animIndex, this.frameIndex)) == 0 || this.frameTick == duration - 1;
      }
   }

   final int totalDuration(int anim) {
      int total = 0;
      int frames = this.sheet.sequenceLengths[anim] & 255;

      for(int frame = 0; frame < frames; ++frame) {
         total += this.sheet.getFrameDuration(anim, frame);
      }

      return total;
   }

   final void drawAt(Graphics g, int drawX, int drawY, int anim) {
      this.setAnimation(anim, false);
      if(this.frameTick >= 0) {
         this.sheet.paintSequenceFrame(g, this.animIndex, this.frameIndex, drawX, drawY, this.transform, 0, 0);
      } else if(this.animIndex >= 0) {
         this.sheet.paintFrame(g, this.animIndex, drawX, drawY, this.transform);
      } else if(this.frameIndex >= 0) {
         this.sheet.paintModules(g, this.frameIndex, drawX, drawY, this.transform, 0, 0);
      }

   }

   final void draw(Graphics g) {
      if(this.sheet != null) {
         int drawX = this.x;
         int drawY = this.y;

         // positions are 8-bit fixed point and relative to the parent chain
         for(AnimatedPart node = this.parent; node != null; node = node.parent) {
            drawX += node.x;
            drawY += node.y;
         }

         // Shifting after summing keeps fractions: parent 0x180 plus child 0x180 gives 0x300,
         // three pixels, where shifting each first would give two.
         drawX >>= 8;
         drawY >>= 8;
         if(this.frameTick >= 0) {
            this.sheet.paintSequenceFrame(g, this.animIndex, this.frameIndex, drawX, drawY, this.transform, 0, 0);
         } else if(this.animIndex >= 0) {
            this.sheet.paintFrame(g, this.animIndex, drawX, drawY, this.transform);
         } else if(this.frameIndex >= 0) {
            this.sheet.paintModules(g, this.frameIndex, drawX, drawY, this.transform, 0, 0);
         }

      }
   }

   final int width() {
      int[] bounds = this.getBounds();
      return bounds[2] - bounds[0] >> 8;
   }

   final int[] getMarkerPosition(int marker) {
      int[] position;
      (position = new int[2])[0] = this.x >> 8;
      position[1] = this.y >> 8;
      return this.sheet.findMarker(this.animIndex, this.frameIndex, position, this.transform, marker);
   }

   final void advanceFrame() {
      if(this.sheet == null) {
         ;
      } else if(this.frameTick < 0) {
         ;
      } else {
         int duration;
         // A zero duration holds the frame; otherwise after duration calls the tick resets and the
         // frame moves on, wrapping to 0 past the last frame.
         if((duration = this.sheet.getFrameDuration(this.animIndex, this.frameIndex)) == 0) {
            ;
         } else if(++this.frameTick < duration) {
            ;
         } else {
            this.frameTick = 0;
            if(++this.frameIndex >= (this.sheet.sequenceLengths[this.animIndex] & 255)) {
               this.frameIndex = 0;
            }

         }
      }
   }

   /**
    * Fills and returns the one reused buffer with bounds for the local position only, ignoring
    * parents; with no sheet the previous contents come back.
    */
   final int[] getBounds() {
      if(this.boundsBuffer == null) {
         this.boundsBuffer = new int[4];
      }

      if(this.sheet != null) {
         if(this.frameTick >= 0) {
            this.sheet.computeSequenceFrameBounds(this.boundsBuffer, this.animIndex, this.frameIndex, this.x, this.y, this.transform, 0, 0);
         } else if(this.animIndex >= 0) {
            this.sheet.setFrameRect(this.boundsBuffer, this.animIndex, this.x, this.y);
         } else if(this.frameIndex >= 0) {
            this.sheet.setModuleRect(this.boundsBuffer, this.frameIndex, this.x, this.y, this.transform, 0, 0);
         }
      }

      return this.boundsBuffer;
   }

   final boolean isOnScreen() {
      int offsetX = 0;
      int offsetY = 0;
      AnimatedPart node = this.parent;

      while(true) {
         int[] bounds;
         if(node == null) {
            bounds = this.getBounds();
            // Bounds are read as left, top, right, bottom in fixed point and tested for overlap
            // with a rectangle starting at 0 in those same units.
            return bounds[0] + offsetX < 45056 && bounds[2] + offsetX >= 0 && bounds[1] + offsetY < 56320 && bounds[3] + offsetY >= 0;
         }

         offsetX += node.x;
         offsetY += node.y;
         node = node.parent;
      }
   }
}
