/*
 * Holds a sprite sheet's tile rectangles, its frames built from positioned and flipped tiles, and
 * its animations as lists of steps, all read by load() in a fixed order. drawFrame draws each tile
 * of a frame through the static Painter set by prepare(), applying a mirror or axis-swap transform
 * to both the tile offsets and the tile orientation. With drawMode 2 it draws nothing and instead
 * grows resultBuffer by each part rectangle, which measureFrame relies on. The animation getters
 * index steps through the animationStarts offsets.
 */
package unnamed;

public final class Sprite implements Config {
   /**
    * 0 draws and 2 measures; with any other value drawFrame produces nothing.
    */
   static int drawMode;
   /**
    * measureFrame returns this shared array itself, so its contents are overwritten by the next
    * measurement.
    */
   static int[] resultBuffer = new int[4];
   private static com.ea.sdk.Painter graphics;
   /**
    * Maps the 3-bit part orientation to the transform value passed to drawRegion.
    */
   private static int[] flipTable = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
   /**
    * Bit 256 is set by load() only after every read succeeds.
    */
   int flags;
   private int tileCount;
   private short[] tileSrcX;
   private short[] tileSrcY;
   private byte[] tileWidths;
   private byte[] tileHeights;
   private int frameCount;
   /**
    * Prefix sums: frame f uses parts frameStarts[f] up to, but not including, frameStarts[f + 1].
    */
   private short[] frameStarts;
   private int spriteCount;
   private short[] spriteXs;
   private short[] spriteYs;
   private byte[] spriteTiles;
   private byte[] spriteFlips;
   private int animationCount;
   private short[] animationStarts;
   private int stepCount;
   private byte[] stepFrames;
   private byte[] subFrameDurations;
   private int imageIndex;
   com.ea.sdk.Picture[] images;

   static void prepare(com.ea.sdk.Painter target) {
      graphics = target;
   }

   static com.ea.sdk.Painter getGraphics() {
      return graphics;
   }

   Sprite(int flags) {
      this.flags = flags;
   }

   // Composes a flip code with a further transform; bit 4 means the axes are swapped
   private static int applyFlip(int flip, int transform) {
      // Examples: flip 0 with transform 3 gives 3; flip 4 with transform 1 toggles bit 2 instead
      // and gives 6.
      if((flip & 4) == 0) {
         return flip ^ transform;
      } else {
         if((transform & 1) != 0) {
            flip ^= 2;
         }

         if((transform & 2) != 0) {
            flip ^= 1;
         }

         if((transform & 4) != 0) {
            flip ^= 7;
         }

         return flip;
      }
   }

   final void drawSubFrame(int animation, int index, int x, int y, int transform) {
      int slot = this.animationStarts[animation] + index;
      // applyFlip(0, transform) equals transform, because 0 lacks bit 4.
      this.drawFrame(this.stepFrames[slot] & 255, x, y, applyFlip(0, transform));
   }

   final void drawFrame(int frame, int x, int y, int transform) {
      int count = this.frameStarts[frame + 1] - this.frameStarts[frame];

      for(int part = 0; part < count; ++part) {
         int slot = part + this.frameStarts[frame];
         int partX = this.spriteXs[slot];
         int partY = this.spriteYs[slot];
         int tile = this.spriteTiles[slot] & 255;
         int partFlip = this.spriteFlips[slot] & 255;
         int width;
         int height;
         // Width and height are swapped when the part itself has bit 4, so the mirroring uses the
         // part's on-screen size.
         if((transform & 7) != 0) {
            if((partFlip & 4) == 0) {
               width = this.tileWidths[tile] & 255;
               height = this.tileHeights[tile] & 255;
            } else {
               width = this.tileHeights[tile] & 255;
               height = this.tileWidths[tile] & 255;
            }

            if((transform & 1) != 0) {
               // Mirrors the part about the anchor, so a tile at x 2 that is 8 wide, covering
               // 2..10, moves to -10, covering -10..-2.
               partX = -partX - width;
            }

            if((transform & 2) != 0) {
               partY = -partY - height;
            }

            if((transform & 4) != 0) {
               // Bit 4 turns the offset (partX, partY) into (-partY - height, partX).
               int swap = partX;
               partX = -partY - height;
               partY = swap;
            }

            partFlip = applyFlip(partFlip, transform);
         }

         partX += x;
         partY += y;
         int orientation = partFlip & 7;
         if(drawMode == 0) {
            if(this.images != null) {
               com.ea.sdk.Picture image = this.images[this.imageIndex];
               // The source rectangle always uses the unswapped tile size; the orientation is left
               // to drawRegion's transform. Nothing is drawn until images is set.
               graphics.drawRegion(image, this.tileSrcX[tile] & 0xffff, this.tileSrcY[tile] & 0xffff, this.tileWidths[tile] & 255, this.tileHeights[tile] & 255, flipTable[orientation], partX, partY, 20);
            }
         } else if(drawMode == 2) {
            // Here the size is swapped for bit 4 so the measured box matches what drawing would
            // cover.
            width = this.tileWidths[tile] & 255;
            height = this.tileHeights[tile] & 255;
            if((orientation & 4) != 0) {
               int swap = width;
               width = height;
               height = swap;
            }

            GameEngine.unionBounds(resultBuffer, resultBuffer, GameEngine.setRect(GameEngine.regionRect, partX, partY, width, height));
         }
      }

   }

   public final void load(com.ea.sdk.Resource input) {
      try {
         // The leading byte is read and discarded.
         input.read();
         this.tileCount = input.readShort() & 0xffff;
         this.tileSrcX = GameEngine.readShorts(input, this.tileCount, null, 0);
         this.tileSrcY = GameEngine.readShorts(input, this.tileCount, null, 0);
         this.tileWidths = GameEngine.readBytes(input, this.tileCount, null);
         this.tileHeights = GameEngine.readBytes(input, this.tileCount, null);
         this.frameCount = input.readShort() & 0xffff;
         // The per-frame part counts are single unsigned bytes turned into prefix sums; for
         // example, counts 3 and 2 give starts 0, 3, 5.
         this.frameStarts = new short[this.frameCount + 1];
         this.frameStarts[0] = 0;
         int total = 0;

         for(int frame = 1; frame <= this.frameCount; ++frame) {
            total += input.read() & 255;
            this.frameStarts[frame] = (short)total;
         }

         this.spriteCount = input.readShort() & 0xffff;
         this.spriteXs = GameEngine.readShorts(input, this.spriteCount, null, 0);
         this.spriteYs = GameEngine.readShorts(input, this.spriteCount, null, 0);
         this.spriteTiles = GameEngine.readBytes(input, this.spriteCount, null);
         this.spriteFlips = GameEngine.readBytes(input, this.spriteCount, null);
         this.animationCount = input.readShort() & 0xffff;
         this.animationStarts = new short[this.animationCount + 1];
         this.animationStarts[0] = 0;
         total = 0;

         for(int animation = 1; animation <= this.animationCount; ++animation) {
            total += input.read() & 255;
            this.animationStarts[animation] = (short)total;
         }

         this.stepCount = input.readShort() & 0xffff;
         // Three of the five per-step byte arrays are skipped; only the frame numbers and
         // durations are kept.
         input.skip(this.stepCount);
         input.skip(this.stepCount);
         this.stepFrames = GameEngine.readBytes(input, this.stepCount, null);
         this.subFrameDurations = GameEngine.readBytes(input, this.stepCount, null);
         input.skip(this.stepCount);
         // Any exception above skips this line, leaving bit 256 clear.
         this.flags |= 256;
      } catch (Exception e) {
         // A failed read leaves the loaded flag unset
      }

   }

   // Measures the frame's bounding box instead of drawing it; the transform argument is ignored
   final int[] measureFrame(int frame, int x, int y, int transform) {
      // Seeds the buffer with a huge origin and a negative size before the part rectangles are
      // merged in.
      GameEngine.setRect(resultBuffer, 1073741824, 1073741824, -1073741824, -1073741824);
      int savedMode = drawMode;
      drawMode = 2;
      this.drawFrame(frame, x, y, 0);
      // Restores the caller's mode so later drawFrame calls draw again.
      drawMode = savedMode;
      return resultBuffer;
   }

   final int getAnimationLength(int animation) {
      // Number of steps in the animation, taken from consecutive prefix sums.
      return this.animationStarts[animation + 1] - this.animationStarts[animation];
   }

   final int getSubFrameDuration(int animation, int index) {
      return this.subFrameDurations[this.animationStarts[animation] + index] & 255;
   }

   final int getStepFrame(int animation, int index) {
      return this.stepFrames[this.animationStarts[animation] + index] & 255;
   }

   final void setImageIndex(int index) {
      this.imageIndex = index;
   }
}
