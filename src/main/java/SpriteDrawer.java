/*
 * Draws and measures a layered figure described by Layout's static tables. x picks a layout set
 * and y a variant; the variant's type picks an entry table that can swap elements and shift them.
 * animIndex picks an animation row, and that row's frame values feed a SegmentCursor state.
 * setLayout must come before setAnimation, which reads Layout.levelTimes[x]. paint then renders
 * the current frame inside a translation by offsetX/offsetY, and resetBounds runs the same
 * traversal to build a bounding box. While animIndex is -1 nothing is drawn, measured or advanced.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteDrawer {
   int x;
   int y;
   int transform;
   int animIndex;
   private int drawFlags;
   int offsetX;
   int offsetY;
   /**
    * Index 0 is an int header and index 1 the animation's frame values. render reads header[8] as
    * the current frame; this class never writes that slot, so it is left to SegmentCursor.
    */
   int[][] animState;
   Graphics graphics;
   /**
    * Holds min x, min y, max x, max y in this drawer's local coordinates, before the
    * offsetX/offsetY translation.
    */
   int[] bounds;
   /**
    * A single reusable record of element, dx and dy, so render allocates nothing per element.
    */
   private short[][] entryBuffer = new short[1][3];
   private short[][] spareBuffer = new short[2][3];

   public SpriteDrawer() {
      // -1 means there is no animation, so paint, resetBounds and applyState do nothing until
      // setAnimation is given a real row.
      this.animIndex = -1;
   }

   /**
    * Passing -1 only clears animIndex; the old state, transform and flags stay as they were.
    */
   public final SpriteDrawer setAnimation(int animation, int transform, boolean loop, int startFrame, int drawFlags) {
      this.animIndex = animation;
      if (animation != -1) {
         int[][] state;
         (state = new int[2][])[0] = new int[12];
         // Here x selects the layout set and animation the row within it, so setLayout must have
         // been called with a valid set first.
         int[] frames = Layout.levelTimes[this.x][this.animIndex];
         int[] header = state[0];
         state[1] = frames;
         // header[7] holds the frame count, header[11] the summed frame values
         header[7] = frames.length;
         header[11] = 0;

         // header[11] becomes the sum of all frame values; for example frames {3, 5, 2} give 10.
         for(int i = 0; i < header[7]; ++i) {
            header[11] += frames[i];
         }

         header[1] = loop ? 1 : 0;
         header[0] = 1;
         header[2] = startFrame;
         // The cursor is restarted only after the frame table and header are in place, because
         // restart reads both.
         SegmentCursor.restart(state, 1);
         this.animState = state;
         this.transform = transform;
         this.drawFlags = drawFlags;
      }

      return this;
   }

   public final void paint(Graphics graphics) {
      this.graphics = graphics;
      // Translation is undone in reverse, and graphics is cleared afterwards, so the Graphics is
      // held only during a paint.
      graphics.translate(this.offsetX, this.offsetY);
      this.render(0);
      graphics.translate(-this.offsetX, -this.offsetY);
      this.graphics = null;
   }

   public final void resetBounds() {
      if (this.bounds == null) {
         this.bounds = new int[4];
      }

      // The sentinels make the first measured element replace all four values. If nothing is
      // measured, they stay at the extremes.
      this.bounds[0] = Integer.MAX_VALUE;
      this.bounds[1] = Integer.MAX_VALUE;
      this.bounds[2] = Integer.MIN_VALUE;
      this.bounds[3] = Integer.MIN_VALUE;
      this.render(2);
   }

   public final void applyState(int delta) {
      if (this.animIndex != -1) {
         // Moves the animation on by delta through SegmentCursor; the next render then picks up
         // whatever frame header[8] now names.
         SegmentCursor.advance(this.animState, delta);
      }
   }

   public final SpriteDrawer setLayout(int x, int y) {
      this.x = x;
      this.y = y;
      return this;
   }

   // mode 0 draws the current frame, mode 2 grows the bounds
   private void render(int mode) {
      if (this.animIndex != -1) {
         short root = Layout.levelRows[this.x][this.animIndex][this.animState[0][8]];

         // This loop runs exactly once, with pass 0.
         for(int pass = 0; pass >= 0; --pass) {
            short segment = root;

            // Parts are walked from the last index down to 0, so the part at index 0 is drawn last
            // and ends up on top.
            for(int part = Layout.sheetRows[this.x][segment] - 1; part >= 0; --part) {
               short element = Layout.partElements[this.x][segment][part];
               byte slot;
               short[][] entries;
               // A type of -1 means this variant has no replacement table, so each element is
               // drawn as it is with no shift.
               if ((slot = Layout.levelTypes[this.x][this.y]) != -1) {
                  short[] keys = Layout.entryKeys[slot];
                  int high = keys.length - 1;
                  int low = 0;
                  int found;

                  // binary search for a replacement of this element in the slot's table
                  while(true) {
                     if (low > high) {
                        found = -1;
                        break;
                     }

                     int mid = low + high >> 1;
                     short key;
                     if ((key = keys[mid]) == element) {
                        found = mid;
                        break;
                     }

                     if (element < key) {
                        high = mid - 1;
                        continue;
                     }

                     if (element > key) {
                        low = mid + 1;
                     }
                  }

                  // An element missing from the table is drawn as itself with a zero shift; a
                  // found key swaps in the table's element and adds its dx and dy.
                  if (found == -1) {
                     setEntry(this.entryBuffer[0], element, (short)0, (short)0);
                     entries = this.entryBuffer;
                  } else {
                     short replacement = Layout.entryElements[slot][found];
                     short dx = Layout.entryDx[slot][found];
                     short dy = Layout.entryDy[slot][found];
                     setEntry(this.entryBuffer[0], replacement, dx, dy);
                     entries = this.entryBuffer;
                  }
               } else {
                  setEntry(this.entryBuffer[0], element, (short)0, (short)0);
                  entries = this.entryBuffer;
               }

               for(int i = 0; i < entries.length; ++i) {
                  short id = entries[i][0];
                  // The position is the part's offset within the segment plus the entry's shift;
                  // the leading 0 is the drawer's own origin.
                  int drawX = 0 + Layout.partX[this.x][segment][part] + entries[i][1];
                  int drawY = 0 + Layout.partY[this.x][segment][part] + entries[i][2];
                  short width = Layout.elementWidths[id];
                  short height = Layout.elementHeights[id];
                  if ((this.transform & 2) != 0) {
                     // Bit 2 mirrors about the vertical axis: drawX 10 with width 6 becomes -16,
                     // so the element spans -16 to -10.
                     drawX = -(drawX + width);
                  }

                  if ((this.transform & 1) != 0) {
                     drawY = -(drawY + height);
                  }

                  if ((this.transform & 4) != 0) {
                     // Bit 4 swaps the axes after any flips, and swaps width and height to match.
                     int swap = drawX;
                     drawX = drawY;
                     drawY = swap;
                     short swapSize = width;
                     width = height;
                     height = swapSize;
                  }

                  // Flag 16 turns on per-element visibility rules. A skipped element is neither
                  // drawn nor counted in the bounds.
                  if ((this.drawFlags & 16) != 0) {
                     boolean skip = false;
                     byte type = Layout.elementTypes[id];
                     if (this.x == 0) {
                        // In set 0, types -127 and -125 are number placeholders. A number sprite,
                        // indexed by the unit value minus 4, is drawn there only when the matching
                        // action is 3, and the element itself is never drawn.
                        if (type == -127) {
                           if (HelpScreen.actions[0] == 3) {
                              BattleScreen.numberSprites[HelpScreen.actionUnits[0] - 4].draw(this.graphics, drawX, drawY + 1, 3);
                           }

                           skip = true;
                        } else if (type == -125) {
                           if (HelpScreen.actions[1] == 3) {
                              BattleScreen.numberSprites[HelpScreen.actionUnits[1] - 4].draw(this.graphics, drawX, drawY + 1, 3);
                           }

                           skip = true;
                        } else if ((type & 1) != 0) {
                           // Other odd types are shown only when they equal one of HelpScreen's
                           // four slot values.
                           skip = type != HelpScreen.slotFlagsA && type != HelpScreen.slotFlagsB && type != HelpScreen.slotBitsA && type != HelpScreen.slotBitsB;
                        }
                     } else if (this.x == 1) {
                        // In set 1 the current unit decides, and paintSlot's result says whether
                        // to skip.
                        skip = BattleScreen.units[Counters.count].paintSlot(this.graphics, id, drawX, drawY, type);
                     } else if (Order.isGuestLayout(this)) {
                        // A mirrored unit hides type 1. It draws its speech animation in place of
                        // type 2 when it has a plate and is not idle, and hides type 3 unless it
                        // is eating. A unit that is not mirrored shows only type 1.
                        if (BattleScreen.units[Counters.count].mirrored) {
                           if (!(skip = type == 1) && type == 2) {
                              if (Order.hasPlate(this) && !BattleScreen.units[Counters.count].idle) {
                                 // The speech animation takes this drawer's transform, a variant
                                 // shifted by Order.offsets[8], and drawY as its vertical offset.
                                 BattleScreen.units[Counters.count].speechAnim.transform = this.transform;
                                 BattleScreen.units[Counters.count].speechAnim.y = this.y - Order.offsets[8];
                                 BattleScreen.units[Counters.count].speechAnim.offsetX = 0;
                                 BattleScreen.units[Counters.count].speechAnim.offsetY = drawY;
                                 BattleScreen.units[Counters.count].speechAnim.paint(this.graphics);
                                 skip = true;
                              }
                           } else if (!skip && type == 3 && !Order.isEating(this)) {
                              skip = true;
                           }
                        } else {
                           skip = type != 1;
                        }
                     } else if (this.x == 2) {
                        // In set 2, type 1 elements are toggled by the animation row; for example
                        // in row 3 they are hidden while iceCount is 0 or less.
                        if (type == 1) {
                           switch(this.animIndex) {
                           case 0:
                           case 1:
                              skip = !HelpScreen.rightHeld;
                              break;
                           case 3:
                              skip = BattleScreen.iceCount <= 0;
                              break;
                           case 5:
                              skip = !HelpScreen.leftHeld;
                              break;
                           case 6:
                              skip = BattleScreen.fireCount <= 0;
                              break;
                           case 7:
                              skip = BattleScreen.defeats <= 0;
                              break;
                           case 11:
                           case 12:
                           case 13:
                           case 14:
                           case 15:
                              skip = BattleScreen.shield != 0;
                              break;
                           default:
                              break;
                           }
                        } else if (type == -127) {
                           // Type -127 is swapped for the number sprite of the current slot item,
                           // indexed by item minus 4.
                           BattleScreen.numberSprites[BattleScreen.slotItems[Counters.total] - 4].draw(this.graphics, drawX, drawY + 1, 3);
                           skip = true;
                        }
                     }

                     if (skip) {
                        continue;
                     }
                  }

                  if (mode == 0) {
                     // Ids below 369 are sprite frames. Higher ids are rectangles, and a colour of
                     // -1 leaves them undrawn.
                     if (id < 369) {
                        byte flags;
                        // combine the drawer's transform with the element's own flip bits
                        int frameTransform = (flags = Layout.tileFlags[id]) ^ (this.transform & 4 | this.transform << (flags >> 2) & 2 | this.transform >> (flags >> 2) & 1);
                        Sprite sprite = Layout.sprites[id];
                        Images.drawFrame(this.graphics, sprite, drawX, drawY, frameTransform);
                     } else {
                        int color;
                        if ((color = Layout.elementColors[id]) != -1) {
                           this.graphics.setColor(color);
                           this.graphics.fillRect(drawX, drawY, width, height);
                        }
                     }
                  } else if (mode != 1) {
                     // Mode 1 neither draws nor measures; mode 2 widens the box to take in this
                     // element's rectangle.
                     this.bounds[0] = drawX < this.bounds[0] ? drawX : this.bounds[0];
                     this.bounds[2] = drawX + width < this.bounds[2] ? this.bounds[2] : drawX + width;
                     this.bounds[1] = drawY < this.bounds[1] ? drawY : this.bounds[1];
                     this.bounds[3] = drawY + height < this.bounds[3] ? this.bounds[3] : drawY + height;
                  }
               }
            }
         }
      }

   }

   /**
    * Fills the shared three-slot record in place: element, then dx, then dy.
    */
   private static void setEntry(short[] entry, short element, short dx, short dy) {
      entry[0] = element;
      entry[1] = dx;
      entry[2] = dy;
   }
}
