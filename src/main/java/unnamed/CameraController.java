/*
 * Keeps a scrolling view and a map-space cursor in shared static state, and turns cursor movement
 * and one button's press and release into hovering, selection and unit orders. update() moves the
 * view according to mode: it keeps the cursor inside a margin, glides to a point given to
 * setTarget, centres on the cursor, or follows the entity given to focusOn. While scrolling, the
 * cursor keeps its screen position. updateCursor() moves the cursor, finds the nearest hovered
 * unit or else building, detects double presses, and on release dispatches the action that
 * getCursorAction() classifies. drawCursor() uses the same classification to pick its frame, and
 * actionTimer counts updateCursor() calls, so the double-press window is measured in those calls.
 */
package unnamed;

public final class CameraController implements Config {
   /**
    * Top-left corner of the visible area in map pixels; drawCursor subtracts it from the cursor
    * position to get screen coordinates.
    */
   public static int viewX;
   public static int viewY;
   /**
    * Chooses the update() branch: setTarget sets 1, focusOn sets 3, and update() drops back to 0
    * when a scroll ends or the followed entity is gone.
    */
   private static int mode;
   private static int targetX;
   private static int targetY;
   /**
    * Grows by 5 per mode-1 update, capped at maxScrollSpeed, and is the number of pixels the view
    * moves along its longer axis in stepTowardTarget.
    */
   static int scrollSpeed = 0;
   static int maxScrollSpeed = 75;
   /**
    * Cursor position relative to the view, captured so the cursor can be moved along with the view
    * and stay at the same screen spot.
    */
   private static int offsetX;
   private static int offsetY;
   private static int focusHandle;
   /**
    * Cursor position in map pixels; moveCursor keeps it between 0 and the map size inclusive.
    */
   static int cursorX = 0;
   static int cursorY = 0;
   /**
    * Cursor speed in pixels per call, kept within -18..18 by moveCursor.
    */
   private static int velocityX = 0;
   private static int velocityY = 0;
   static boolean hasSelection = false;
   private static short actionTimer;
   /**
    * Set by a double press so the following release does nothing; cleared on that release.
    */
   static boolean doublePressed;
   /**
    * An 8x8 box centred on the cursor, tested against entity bounds when looking for what is
    * hovered.
    */
   private static int[] hitRegion = new int[4];
   /**
    * -1 when nothing is hovered; otherwise its low 16 bits are the entity slot, where 0-23 are
    * units and 24-47 are buildings.
    */
   static int hoverHandle;
   /**
    * Set when the selection contains a unit of type 4 (spy) or 5 (saboteur); getCursorAction uses
    * these flags to choose building actions.
    */
   static boolean spySelected = false;
   static boolean saboteurSelected = false;

   public static void resetScrollSpeed() {
      maxScrollSpeed = 75;
      scrollSpeed = 5;
   }

   public static void setTarget(int x, int y) {
      // Only negative coordinates are clamped here; the upper map bounds are applied in update()
      // as the view moves.
      targetX = x < 0 ? 0 : x;
      targetY = y < 0 ? 0 : y;
      offsetX = cursorX - viewX;
      offsetY = cursorY - viewY;
      // update() adds 5 before the first step, so a new scroll moves 10 pixels first, then 15, and
      // so on up to maxScrollSpeed.
      scrollSpeed = 5;
      setMode(1);
   }

   public static void focusOn(int handle) {
      focusHandle = handle;
      setMode(3);
   }

   static void setMode(int newMode) {
      if(mode != newMode) {
         mode = newMode;
      }
   }

   // Mode 0 keeps the cursor in view, 1 scrolls to a point, 2 centres on the cursor, 3 follows an entity
   static void update() {
      switch(mode) {
      case 0:
         // Mode 0 pushes the view just far enough to keep a 24-pixel margin, for example cursorX
         // 100 with viewX 90 gives 90 > 76, so viewX becomes 76. The top margin is 41 pixels (17 +
         // 24).
         if(viewX > cursorX - 24) {
            viewX = cursorX - 24;
            if(viewX < 0) {
               viewX = 0;
            }
         }

         if(viewX < cursorX + 24 - Config.viewWidth) {
            viewX = cursorX + 24 - Config.viewWidth;
            if(viewX > GameWorld.mapPixelWidth - Config.viewWidth) {
               viewX = GameWorld.mapPixelWidth - Config.viewWidth;
            }
         }

         if(viewY > cursorY - 17 - 24) {
            viewY = cursorY - 17 - 24;
            if(viewY < 0) {
               viewY = 0;
            }
         }

         if(viewY < cursorY + 24 - Config.viewHeight) {
            viewY = cursorY + 24 - Config.viewHeight;
            if(viewY > GameWorld.mapPixelHeight - Config.viewHeight) {
               viewY = GameWorld.mapPixelHeight - Config.viewHeight;
            }
         }

         return;
      case 1:
         boolean finished = false;
         scrollSpeed += 5;
         if(scrollSpeed > maxScrollSpeed) {
            scrollSpeed = maxScrollSpeed;
         }

         // True means the view is still moving. Being clamped at a map edge then also ends the
         // scroll, because a target past the edge could never be reached. False means the view has
         // arrived within 4 pixels.
         if(stepTowardTarget()) {
            if(viewX < 0) {
               viewX = 0;
               finished = true;
            }

            if(viewX > GameWorld.mapPixelWidth - Config.viewWidth) {
               viewX = GameWorld.mapPixelWidth - Config.viewWidth;
               finished = true;
            }

            if(viewY < 0) {
               viewY = 0;
               finished = true;
            }

            if(viewY > GameWorld.mapPixelHeight - Config.viewHeight) {
               viewY = GameWorld.mapPixelHeight - Config.viewHeight;
               finished = true;
            }
         } else {
            if(viewX < 0) {
               viewX = 0;
            }

            if(viewX > GameWorld.mapPixelWidth - Config.viewWidth) {
               viewX = GameWorld.mapPixelWidth - Config.viewWidth;
            }

            if(viewY < 0) {
               viewY = 0;
            }

            if(viewY > GameWorld.mapPixelHeight - Config.viewHeight) {
               viewY = GameWorld.mapPixelHeight - Config.viewHeight;
            }

            finished = true;
         }

         // Re-applies the saved offset so the cursor moves with the view instead of staying on the
         // same map point.
         cursorX = viewX + offsetX;
         cursorY = viewY + offsetY;
         if(finished) {
            setMode(0);
         }

         return;
      case 2:
         viewX = cursorX - (Config.viewWidth >> 1);
         viewY = cursorY - (Config.viewHeight >> 1);
         if(viewX < 0) {
            viewX = 0;
         }

         if(viewX > GameWorld.mapPixelWidth - Config.viewWidth) {
            viewX = GameWorld.mapPixelWidth - Config.viewWidth;
         }

         if(viewY < 0) {
            viewY = 0;
         }

         if(viewY > GameWorld.mapPixelHeight - Config.viewHeight) {
            viewY = GameWorld.mapPixelHeight - Config.viewHeight;
         }

         return;
      case 3:
         Actor focus;
         // If the followed entity no longer exists, the camera falls back to keeping the cursor in
         // view.
         if((focus = GameWorld.findEntityByHandle(focusHandle)) == null) {
            setMode(0);
            return;
         } else {
            // The target, not the view, is clamped so that stepTowardTarget heads for a reachable
            // point and settles there instead of overshooting the edge.
            targetX = focus.posX - (Config.viewWidth >> 1);
            targetY = focus.posY - (Config.viewHeight >> 1);
            // Offsets are refreshed on every follow step, so the cursor keeps whatever screen
            // position it has as the entity moves.
            offsetX = cursorX - viewX;
            offsetY = cursorY - viewY;
            if(targetX < 0) {
               targetX = 0;
            }

            if(targetX > GameWorld.mapPixelWidth - Config.viewWidth) {
               targetX = GameWorld.mapPixelWidth - Config.viewWidth;
            }

            if(targetY < 0) {
               targetY = 0;
            }

            if(targetY > GameWorld.mapPixelHeight - Config.viewHeight) {
               targetY = GameWorld.mapPixelHeight - Config.viewHeight;
            }

            // The arrival result is ignored; following lasts until the entity disappears or
            // another mode is set.
            stepTowardTarget();
            cursorX = viewX + offsetX;
            cursorY = viewY + offsetY;
            return;
         }
      default:
      }
   }

   // Moves the view toward the target in 1/64 pixel steps; returns false once it is within 4 pixels
   private static boolean stepTowardTarget() {
      // Worked example: dx 300, dy 100, scrollSpeed 20 gives stepX = 384000/300 = 1280 (20 px) and
      // stepY = 128000/300 = 426, which moves viewY by 6 after the shift.
      int dx = targetX - viewX;
      int dy = targetY - viewY;
      int absDx = Math.abs(dx);
      int absDy = Math.abs(dy);
      int distance;
      // Distance is Manhattan (|dx| + |dy|), not Euclidean.
      if((distance = absDx + absDy) <= 4) {
         viewX = targetX;
         viewY = targetY;
         return false;
      } else if(distance <= scrollSpeed) {
         viewX = targetX;
         viewY = targetY;
         return true;
      } else {
         int longest = absDx > absDy?absDx:absDy;
         int stepX = (dx * scrollSpeed << 6) / longest;
         int stepY = (dy * scrollSpeed << 6) / longest;
         // Only whole pixels are kept between calls, so each step's fraction is dropped. The
         // arithmetic shift rounds down, so a step of -426 moves the view by -7.
         viewX = (viewX << 6) + stepX >> 6;
         viewY = (viewY << 6) + stepY >> 6;
         return true;
      }
   }

   static void reset() {
      cursorX = Config.viewWidth / 2;
      cursorY = Config.viewHeight / 2;
      velocityX = 0;
      velocityY = 0;
      hoverHandle = -1;
      // Starting at the cap of 6 means the first press after a reset can never count as a double
      // press.
      actionTimer = 6;
      doublePressed = false;
      hasSelection = false;
      hitRegion = GameEngine.setRect(hitRegion, cursorX - 4, cursorY - 4, 8, 8);
   }

   static void updateCursor() {
      moveCursor();
      hitRegion = GameEngine.setRect(hitRegion, cursorX - 4, cursorY - 4, 8, 8);
      // -1 means no candidate has been found yet; each closer match replaces the best one,
      // measured by Manhattan distance to the cursor.
      int bestDistance = -1;
      hoverHandle = -1;

      int index;
      TacticalUnit unit;
      Building building;
      int distance;
      // Slots 0-23 are cast to TacticalUnit; isActive is passed true only while nothing is
      // selected.
      for(index = 0; index < 24; ++index) {
         if(GameWorld.entityActive[index] == 1) {
            unit = (TacticalUnit)GameWorld.entities[index];
            if(unit.isActive(!hasSelection) && GameEngine.intersects(unit.bounds, hitRegion)) {
               distance = Math.abs(unit.posX - cursorX) + Math.abs(unit.posY - cursorY);
               // The comparison is strict, so on equal distance the lower slot wins.
               if(bestDistance < 0 || bestDistance > distance) {
                  bestDistance = distance;
                  hoverHandle = unit.getHandle();
               }
            }
         }
      }

      if(hoverHandle >= 0) {
         ((TacticalUnit)GameWorld.findEntityByHandle(hoverHandle)).hovered = true;
      }

      // Buildings are searched only when no unit is hovered, so units take priority where they
      // overlap.
      if(hoverHandle < 0) {
         for(index = 24; index < 48; ++index) {
            if(GameWorld.entityActive[index] == 1) {
               building = (Building)GameWorld.entities[index];
               boolean selectable;
               if(building.health <= 0) {
                  selectable = false;
               } else if(!hasSelection) {
                  if(building.side == 0) {
                     switch(building.type) {
                     case 0:
                     case 3:
                     case 4:
                        selectable = true;
                        break;
                     default:
                        selectable = false;
                     }
                  } else {
                     selectable = false;
                  }
               } else if(building.side == 1 && (building.flags & 0x8000) != 0) {
                  selectable = false;
               } else {
                  selectable = (building.flags & 0x400) == 0;
               }

               if(selectable && GameEngine.intersects(building.bounds, hitRegion)) {
                  distance = Math.abs(building.posX - cursorX) + Math.abs(building.posY - cursorY);
                  if(bestDistance < 0 || bestDistance > distance) {
                     bestDistance = distance;
                     hoverHandle = building.getHandle();
                  }
               }
            }
         }

         if(hoverHandle >= 0) {
            building = (Building)GameWorld.findEntityByHandle(hoverHandle);
            building.selected = true;
         }
      }

      if(com.ea.sdk.SDKCanvas.isPressed(4112)) {
         // A second press within six ticks selects every unit of the same type
         if(actionTimer < 6) {
            // Low 16 bits give the slot, so only unit slots (0-23) lead to select-by-type.
            index = hoverHandle & 0xFFFF;
            saboteurSelected = false;
            spySelected = false;
            if(index >= 0 && index < 24) {
               if((unit = (TacticalUnit)GameWorld.findEntityByHandle(hoverHandle)) != null && unit.team == 0) {
                  for(index = 0; index < 24; ++index) {
                     if(GameWorld.entityActive[index] == 1) {
                        TacticalUnit other;
                        // Units that fail isActive(true) are skipped and keep their selection
                        // state; units of another type are deselected.
                        if(!(other = (TacticalUnit)GameWorld.entities[index]).isActive(true)) {
                           continue;
                        }

                        if(other.unitType != unit.unitType) {
                           other.selected = false;
                           continue;
                        }

                        other.selected = true;
                        hasSelection = true;
                        GameWorld.currentGroup = 0;
                        if(other.unitType == 4) {
                           spySelected = true;
                        } else if(other.unitType == 5) {
                           saboteurSelected = true;
                        }
                     }
                  }
               }
            }

            // Set even when nothing was selected, so the release after any double press is
            // swallowed.
            doublePressed = true;
         }

         // The press zeroes the timer and the increment below raises it to 1 in the same call, so
         // a second press counts while the timer reads 1..5, that is, within 5 calls.
         actionTimer = 0;
      }

      ++actionTimer;
      if(actionTimer > 6) {
         actionTimer = 6;
      }

      if(com.ea.sdk.SDKCanvas.isReleased(4112)) {
         if(!doublePressed) {
            switch(getCursorAction()) {
            case 1:
               // With hoverHandle -1 the mask gives 65535, so neither the unit branch nor the
               // building branch runs.
               if((index = hoverHandle & 0xFFFF) < 24) {
                  saboteurSelected = false;
                  spySelected = false;
                  for(index = 0; index < 24; ++index) {
                     if(GameWorld.entityActive[index] == 1) {
                        ((TacticalUnit)GameWorld.entities[index]).selected = false;
                     }
                  }

                  if((unit = (TacticalUnit)GameWorld.findEntityByHandle(hoverHandle)) != null) {
                     unit.selected = true;
                     hasSelection = true;
                     GameWorld.currentGroup = 0;
                     if(unit.unitType == 4) {
                        spySelected = true;
                     } else if(unit.unitType == 5) {
                        saboteurSelected = true;
                     }
                  }
               } else if(index < 48 && (building = (Building)GameWorld.findEntityByHandle(hoverHandle)) != null) {
                  // Building type picks the screen tab: 0 opens tab 0, 3 and 4 open tab 1, 6 and 7
                  // open tab 2, and any other type does nothing.
                  switch(building.type) {
                  case 0:
                     SkirmishScreen.setState(2, true);
                     SkirmishScreen.currentTab = 0;
                     break;
                  case 3:
                  case 4:
                     SkirmishScreen.setState(2, true);
                     SkirmishScreen.currentTab = 1;
                     break;
                  case 6:
                  case 7:
                     SkirmishScreen.setState(2, true);
                     SkirmishScreen.currentTab = 2;
                  }
               }
               break;
            case 3:
               // The centroid of the selected units is read back from GameWorld.centroidX and
               // centroidY below.
               GameWorld.computeUnitCentroid(-1, 0);

               for(index = 0; index < 24; ++index) {
                  if(GameWorld.entityActive[index] == 1) {
                     unit = (TacticalUnit)GameWorld.entities[index];
                     if(unit.selected) {
                        int dx = unit.posX - GameWorld.centroidX;
                        int dy = unit.posY - GameWorld.centroidY;

                        // Halve the offset until it is within 50 pixels
                        while(Math.abs(dx) + Math.abs(dy) > 50) {
                           // For example, dx 120, dy -40 (sum 160) becomes 60, -20 (80) and then
                           // 30, -10 (40). This keeps each unit's formation offset while shrinking
                           // the spread.
                           dx >>= 1;
                           dy >>= 1;
                        }

                        // Each unit is sent to the cursor plus its shrunk offset, while the mark
                        // is placed at the exact cursor point.
                        unit.setMode(2, -1, dx + cursorX, dy + cursorY);
                        unit.setMark(cursorX, cursorY);
                     }
                  }
               }
               break;
            case 4:
               GameWorld.computeUnitCentroid(-1, 0);

               for(index = 0; index < 24; ++index) {
                  if(GameWorld.entityActive[index] == 1) {
                     unit = (TacticalUnit)GameWorld.entities[index];
                     if(unit.selected) {
                        int dx = unit.posX - GameWorld.centroidX;
                        int dy = unit.posY - GameWorld.centroidY;

                        // Halve the offset until it is within 50 pixels
                        while(Math.abs(dx) + Math.abs(dy) > 50) {
                           dx >>= 1;
                           dy >>= 1;
                        }

                        // Same formation spread as the move above, but the hovered entity's handle
                        // is passed along as well.
                        unit.setMode(3, hoverHandle, dx + cursorX, dy + cursorY);
                     }
                  }
               }
               break;
            case 5:
            case 6:
               Actor target;
               // Kind 6 is treated as a Building here and in getCursorAction.
               if((target = GameWorld.findEntityByHandle(hoverHandle)) != null && target.kind == 6) {
                  for(index = 0; index < 24; ++index) {
                     if(GameWorld.entityActive[index] == 1) {
                        unit = (TacticalUnit)GameWorld.entities[index];
                        if(unit.selected) {
                           if(unit.unitType == 5) {
                              // The break ends the scan, so only the first selected type-5 or
                              // type-4 unit in slot order gets this order.
                              unit.setMode(5, hoverHandle, -1, -1);
                              break;
                           }

                           if(unit.unitType == 4) {
                              unit.setMode(5, hoverHandle, -1, -1);
                              break;
                           }
                        }
                     }
                  }
               }
            }
         }

         doublePressed = false;
      }

   }

   static void drawCursor(com.ea.sdk.Painter graphics) {
      // Limits drawing to the view area, which starts 31 pixels down the screen, matching the y
      // offset used for the cursor below.
      graphics.setClip(0, 31, Config.viewWidth, Config.viewHeight);
      int x = 0 + (cursorX - viewX);
      int y = 31 + (cursorY - viewY);
      int state = getCursorAction();
      Sprite sprite = GameEngine.sprites[6];
      int frame = 3;
      // Actions 0 and 1 use frame 3, 2 uses 6, 3 uses 4, 4-6 use 5 and 7 uses 9.
      switch(state) {
      case 0:
         frame = 3;
         break;
      case 1:
         frame = 3;
         break;
      case 2:
         frame = 6;
         break;
      case 3:
         frame = 4;
         break;
      case 4:
         frame = 5;
         break;
      case 5:
         frame = 5;
         break;
      case 6:
         frame = 5;
         break;
      case 7:
         frame = 9;
      }

      sprite.drawFrame(frame, x, y, 0);
      // Restores the full-screen clip for whatever is drawn next.
      graphics.setClip(0, 0, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);
   }

   static void moveCursor() {
      // Left wins if both horizontal keys are held. Pressing against the current motion halves the
      // speed before accelerating, so 18 becomes 7, then 1, then -2.
      if(com.ea.sdk.SDKCanvas.isHeld(2052)) {
         if(velocityX > 0) {
            velocityX /= 2;
         }

         velocityX -= 2;
         if(velocityX < -18) {
            velocityX = -18;
         }
      } else if(com.ea.sdk.SDKCanvas.isHeld(8200)) {
         if(velocityX < 0) {
            velocityX /= 2;
         }

         velocityX += 2;
         if(velocityX > 18) {
            velocityX = 18;
         }
      } else {
         // With no key held the speed decays toward zero (18, 9, 4, 2, 1, 0), because integer
         // division truncates.
         velocityX /= 2;
      }

      if(com.ea.sdk.SDKCanvas.isHeld(513)) {
         if(velocityY > 0) {
            velocityY /= 2;
         }

         velocityY -= 2;
         if(velocityY < -18) {
            velocityY = -18;
         }
      } else if(com.ea.sdk.SDKCanvas.isHeld(32770)) {
         if(velocityY < 0) {
            velocityY /= 2;
         }

         velocityY += 2;
         if(velocityY > 18) {
            velocityY = 18;
         }
      } else {
         velocityY /= 2;
      }

      if(velocityX > 0) {
         cursorX += velocityX;
         // The clamp lets the cursor reach mapPixelWidth itself, one past the last pixel.
         if(cursorX > GameWorld.mapPixelWidth) {
            cursorX = GameWorld.mapPixelWidth;
         }
      } else if(velocityX < 0) {
         cursorX += velocityX;
         if(cursorX < 0) {
            cursorX = 0;
         }
      }

      if(velocityY > 0) {
         cursorY += velocityY;
         if(cursorY > GameWorld.mapPixelHeight) {
            cursorY = GameWorld.mapPixelHeight;
         }
      } else if(velocityY < 0) {
         cursorY += velocityY;
         if(cursorY < 0) {
            cursorY = 0;
         }
      }

   }

   // Classifies what a click would do now; also selects the cursor frame
   static int getCursorAction() {
      // Returns 7 while SkirmishScreen is in state 2 with subMode 3, whatever is selected or
      // hovered.
      if(SkirmishScreen.curState == 2 && SkirmishScreen.subMode == 3) {
         return 7;
      } else if(!hasSelection) {
         return hoverHandle >= 0?1:0;
      } else {
         Actor target;
         if((target = GameWorld.findEntityByHandle(hoverHandle)) == null) {
            // With a selection and nothing hovered, a tile value above 4 at the cursor gives 2;
            // otherwise it gives 3, which updateCursor turns into a move order.
            return GameWorld.tileAtPixel(cursorX, cursorY) > 4?2:3;
         } else {
            switch(target.kind) {
            case 5:
               TacticalUnit unit;
               // Own units (team 0) give 1, which selects them; team 2 is treated like empty
               // ground; any other team gives 4.
               if((unit = (TacticalUnit)target).team == 0) {
                  return 1;
               } else if(unit.team == 2) {
                  return GameWorld.tileAtPixel(cursorX, cursorY) > 4?2:3;
               } else {
                  return 4;
               }
            case 6:
               Building building;
               // Side-0 buildings give 1 and side-2 buildings give 0. Other buildings give 5 or 6
               // when a saboteur or spy is selected, and 4 otherwise.
               if((building = (Building)target).side == 0) {
                  return 1;
               } else if(building.side == 2) {
                  return 0;
               } else if(building.type != 5) {
                  if(saboteurSelected) {
                     return 5;
                  } else if(spySelected) {
                     // Row 1 of teamCooldowns is indexed by building type; only a zero entry
                     // allows action 6.
                     if(GameWorld.teamCooldowns[1][building.type] == 0) {
                        return 6;
                     } else {
                        return 2;
                     }
                  } else {
                     return 4;
                  }
               } else {
                  // Type-5 buildings never give 5 or 6: a spy or saboteur selection gives 2, and
                  // otherwise the result is 4.
                  return saboteurSelected?2:(spySelected?2:4);
               }
            default:
               return GameWorld.tileAtPixel(cursorX, cursorY) > 4?2:3;
            }
         }
      }
   }

   static void applyGroupSelection() {
      spySelected = false;
      saboteurSelected = false;
      // hasSelection takes selectGroup's result, and the spy and saboteur flags stay cleared after
      // the group is chosen.
      hasSelection = GameWorld.selectGroup(GameWorld.currentGroup);
      if(GameWorld.currentGroup != 0 && GameWorld.currentGroup != -1) {
         // Shown only for groups other than 0 and -1; the value passed is 54 + group - 1, so group
         // 2 passes 55.
         GameWorld.spawnFloatingText(0, cursorX, cursorY, 20, 54 + GameWorld.currentGroup - 1, 33);
      }

   }
}
