/*
 * Holds the whole battlefield as static state and drives it. A staged loader fills the tile map, a
 * per-cell list of draw commands and the fixed entity pools from resources. update advances
 * scripts, the enemy's reactions to hits, entities, a wrap-around tile buffer and at most one
 * time-limited A* path search per frame. render composites that buffer with depth-sorted commands
 * and entities. Entities live in one 112-slot array split into units (0-23), buildings (24-47) and
 * generic actors (48-111), reached through handles that pair a slot with a sequence number;
 * createPools, loadTables and init must run before loadLevel, and loadLevel mode 0 before mode 9.
 */
package unnamed;

import com.ea.sdk.SDKCanvas;
import com.ea.sdk.Resource;
import com.ea.sdk.Picture;
import com.ea.sdk.Painter;

/** Central gameplay state, world loading, and simulation. */
public final class GameWorld
   implements Config
{
   /* Per-level resource ids: the object lists (even ids) and the tile maps (odd ids). */
   private static final short[] objectListIds =
      {0x40, 0x42, 0x44, 0x46, 0x48, 0x4A, 0x4C, 0x4E};
   /**
    * Indexed by level number: loadLevel rejects any index outside this array's length, and
    * objectListIds is read with the same index without its own check, so the two arrays must stay
    * the same length.
    */
   private static final short[] tileMapIds =
      {0x3F, 0x41, 0x43, 0x45, 0x47, 0x49, 0x4B, 0x4D};

   /**
    * Resets the dirty rectangle and the skirmish screen, stops music playback if music is enabled,
    * and allocates fresh count and cooldown tables. loadLevel clears entityCounts in place, so
    * this must have run at least once before any level is loaded.
    */
   final static void init()
   {
      GameEngine.resetBounds(dirtyRect);
      SkirmishScreen.init();
      if (GameEngine.musicEnabled)
      {
         GameEngine.soundPlayer.stop();
      }
      // 54 counts are three sides of COUNTS_PER_SIDE (18) each; within a side, unit indices use
      // the low offsets and building indices are shifted up by 10, so the blocks stay separate
      // only while unit indices stay below 10 and building indices below 8.
      entityCounts = new int[54];
      teamCooldowns = new short[3][8];
      groupSwitchEnabled = true;
   }

   /**
    * Tears down the current level: releases scripts, zeroes team cooldowns, drops both maps,
    * resets units and buildings that are in use, resets every generic actor slot, and clears the
    * actor tables and dialogs. loadLevel calls it in mode 0 before reading any new data.
    */
   final static void unload()
   {
      int i = 0;
      ScriptVM.releaseScripts();

      for (i = 0; i < 3; i++)
      {
         int j = 0;
         for (j = 0; j < 8; j++)
         {
            teamCooldowns[i][j] = 0;
         }
      }

      cooldownsActive = false;
      // Dropping the map references before System.gc lets that memory be reclaimed before
      // loadLevel allocates the next level's arrays.
      coarseMap = null;
      tileMap = null;
      System.gc();
      tileMap = null;
      System.gc();
      GameEngine.resetFade();
      SkirmishScreen.reset();

      // The casts rely on createPools having put TacticalUnit objects in slots 0-23 and Building
      // objects in 24-47; only slots marked active are reset in these two ranges.
      for (i = 0; i < 24; i++)
      {
         if (entityActive[i] == 1)
         {
            entityActive[i] = 0;
            TacticalUnit unit = (TacticalUnit)entities[i];
            unit.resetState();
         }
      }

      for (i = 24; i < 48; i++)
      {
         if (entityActive[i] == 1)
         {
            entityActive[i] = 0;
            Building building = (Building)entities[i];
            building.resetState();
         }
      }

      // Generic slots are reset whether or not they are active, so a slot left half-used by the
      // previous level also starts clean.
      for (i = 48; i < 112; i++)
      {
         entityActive[i] = 0;
         entities[i].reset();
      }

      Actor.clearEntries();
      Actor.clearKeys();
      ScriptVM.resetCounters();
      GameEngine.resetDialogs();
   }

   /**
    * Load a level in stages: mode 0 reads the tile map and the object list,
    * modes up to 8 only advance the loader, mode 9 starts the level scripts
    * and places the camera on the selected group.
    */
   final static void loadLevel(int levelIndex, int mode)
   {
      if (mode == 0)
      {
         // An out-of-range level sets currentLevel to -1 and returns before unload, so the
         // previous level's data stays in memory.
         if (levelIndex < 0 || levelIndex >= tileMapIds.length)
         {
            currentLevel = -1;
            return;
         }

         // Timing restarts here so that the first update after loading measures time from the
         // load, not from the previous level.
         lastTickTime = SDKCanvas.now();
         elapsedTime = 0;
         frameCounter = 0;
         groupSwitchEnabled = true;
         SkirmishScreen.hideLetterbox();

         // unload runs after the timers are reset but before any resource is opened, so old
         // entities and maps are gone before the new ones are built.
         unload();

         short resourceId = tileMapIds[levelIndex];
         try
         {
            Resource reader = new Resource(resourceId);
            // The tile map header has two shorts that are skipped, then width and height as one
            // unsigned byte each, which caps a map at 255 by 255 tiles.
            reader.readShort();
            reader.readShort();
            mapTilesWide = reader.read() & 0xFF;
            mapTilesHigh = reader.read() & 0xFF;
            tileMap = new byte[mapTileCount = mapTilesWide * mapTilesHigh];
            int rowOffset = 0;
            int packed = 0;

            // Two 4-bit tiles are packed into each byte, low nibble first.
            for (int row = 0; row < mapTilesHigh; row++)
            {
               // readByte restarts at true for each row, so every row begins on a fresh byte: a
               // 5-wide row reads 3 bytes and discards the high nibble of the last one.
               boolean readByte = true;

               for (int col = 0; col < mapTilesWide; col++)
               {
                  if (readByte)
                  {
                     packed = reader.read();
                  }

                  readByte = !readByte;
                  // For example, the byte 0x3A yields tile 0xA for the first column and, after the
                  // shift, tile 0x3 for the next.
                  tileMap[rowOffset + col] = (byte)(packed & 0xF);
                  packed >>= 4;
               }

               rowOffset += mapTilesWide;
            }

            reader.close();
            System.gc();
         }
         catch (Exception exception)
         {
         }

         try
         {
            // Coarse cells are 3 by 3 tiles and 18 pixels square, so a tile is 6 pixels, matching
            // the divisions by 6 used elsewhere. A 90 by 60 tile map gives 30 by 20 coarse cells
            // and a 540 by 360 pixel map; tiles beyond a multiple of 3 fall outside the pixel
            // size.
            coarseWide = mapTilesWide / 3;
            coarseHigh = mapTilesHigh / 3;
            coarseCount = coarseWide * coarseHigh;
            mapPixelWidth = coarseWide * 18;
            mapPixelHeight = coarseHigh * 18;
            // Command buckets cover 64x64 pixel cells.
            cellsWide = mapPixelWidth + 64 - 1 >> 6;
            cellsHigh = mapPixelHeight + 64 - 1 >> 6;
            coarseMap = new byte[coarseCount];
            System.gc();
         }
         catch (Exception exception)
         {
         }

         // Level table columns feed the start state: 0 faction, 1 palette, 2 and 3 starting funds,
         // 4 to 6 limits, 13 to 15 lock masks. The faction picks a row of paletteTable, which has
         // two rows, so it must be 0 or 1.
         playerFaction = levelStat(levelIndex, 0);
         paletteIndex = levelStat(levelIndex, 1);
         SkirmishScreen.colors = paletteTable[playerFaction];
         currentGroup = 0;

         for (int i = 0; i < 54; i++)
         {
            entityCounts[i] = 0;
         }

         for (int i = 0; i < 3; i++)
         {
            groupLeaders[i] = -1;
         }

         playerPowerSupply = 0;
         playerPowerDemand = 0;
         enemyPowerSupply = 0;
         enemyPowerDemand = 0;
         playerFunds = levelStat(levelIndex, 2);
         enemyFunds = levelStat(levelIndex, 3);
         playerUnits = 0;
         playerBuildings = 0;
         enemyUnits = 0;
         enemyBuildings = 0;
         playerUnitLimit = levelStat(levelIndex, 4);
         enemyUnitLimit = levelStat(levelIndex, 5);
         playerBuildingLimit = levelStat(levelIndex, 6);
         // Masking with 0xFFFF keeps each mask as an unsigned 16-bit value, so a stored -1 becomes
         // 0xFFFF rather than a sign-extended all-ones int.
         lockedBuildings = levelStat(levelIndex, 13) & 0xFFFF;
         lockedUnits = levelStat(levelIndex, 14) & 0xFFFF;
         lockedSpecials = levelStat(levelIndex, 15) & 0xFFFF;
         SkirmishScreen.reset();
         // Head equal to tail means the path request ring is empty; clearing the active flag stops
         // any search left over from the previous level.
         pathHead = 0;
         pathTail = 0;
         pathSearchActive = false;
         portalCount = 0;

         short objectResourceId = objectListIds[levelIndex];

         try
         {
            // tileCommands holds up to 2000 / 5 = 400 commands. tileCommandIndex starts with one
            // (first link, last link) pair per 64-pixel cell, followed by two-short link nodes
            // (next link, command offset) from commandHeadIndex on; filling it with -1 marks every
            // bucket empty. With 9 by 6 cells the bucket area is 108 shorts and the array holds
            // (108 + 400) * 2 = 1016.
            int cellCount = cellsWide * cellsHigh;
            tileCommands = new byte[2000];
            GameEngine.fillShorts(tileCommandIndex = new short[(cellCount << 1) + 400 << 1], (short)-1);
            commandCount = 0;
            commandHeadIndex = cellCount << 1;
            Resource reader = null;

            try
            {
               reader = new Resource(objectResourceId);

               // Records run back to back, each starting with an unsigned type byte; a read that
               // throws ends the loop through the inner catch, so reader.close below still runs.
               while (reader.available() > 0)
               {
                  int recordType = reader.read() & 0xFF;

                  if (recordType == 0)
                  {
                     int recordKind = recordType;

                     if (recordKind == 0)
                     {
                        // Static map decoration drawn from a sprite sheet.
                        reader.readShort();
                        // The first short of a decoration record is skipped; positions are world
                        // pixels.
                        short posX = reader.readShort();
                        short posY = reader.readShort();
                        int tileType = reader.read();
                        int tileVariant = reader.read();
                        int flags = reader.read() & 0xFF;
                        int layer = reader.read() & 0xFF;

                        // Layers 0 to 2 get flag 0x40, which makes collectVisible draw the command
                        // into the tile buffer during its background pass instead of sorting it
                        // with entities every frame.
                        if (layer <= 2)
                        {
                           flags |= 0x40;
                        }

                        // The remap helpers turn the stored type and variant into a sprite set and
                        // frame; for example type 18 with variant 2 draws frame 10 of sprite set
                        // 19.
                        int frame = remapTileFrame(tileType, tileVariant);
                        enqueueCommand(posX, posY, remapTileType(tileType, tileVariant), frame, flags, layer);
                     }
                     else
                     {
                        Actor decoration = allocEntity(recordKind);
                        decoration.readState(reader);
                        short slot = decoration.keyLow;
                        int slotHigh = slot >> 8 & 0xFF;
                        int slotLow = slot & 0xFF;
                        int flags = 128;
                        decoration.flags |= 0x1000;

                        if (decoration.layer <= 2 && decoration.kind == 0)
                        {
                           decoration.flags |= 0x10000;
                           flags = 192;
                        }

                        enqueueCommand(decoration.posX, decoration.posY, slotHigh, slotLow, flags, decoration.layer);
                     }

                     // The continue skips the switch below, since type 0 has been fully consumed.
                     commandBuilt++;
                     continue;
                  }

                  switch (recordType)
                  {
                  // Types 4, 12 and 108 are parsed by Actor's static readers, which must consume
                  // exactly their record's bytes for the stream to stay aligned on the next type
                  // byte.
                  case 4:
                     Actor.readKey(reader);
                     continue;
                  case 12:
                     Actor.skipRecord(reader);
                     continue;
                  case 108:
                     Actor.readEntry(reader);
                     continue;
                  case 116:
                  {
                     // Portal region: id, rectangle and region number.
                     short portalId = reader.readShort();
                     short left = reader.readShort();
                     short top = reader.readShort();
                     short width = reader.readShort();
                     short height = reader.readShort();
                     int region = reader.read() & 0xFF;
                     // Each portal takes six shorts: id, left, top, right, bottom and region, with
                     // right and bottom stored as inclusive edges. A portal at left 100 with width
                     // 50 gets right 150. portalRects holds 60 shorts, so ten portals.
                     int base = portalCount * 6;
                     portalRects[base] = portalId;
                     portalRects[base + 1] = left;
                     portalRects[base + 2] = top;
                     portalRects[base + 3] = (short)(left + width);
                     portalRects[base + 4] = (short)(top + height);
                     portalRects[base + 5] = (short)region;
                     portalCount++;
                     continue;
                  }
                  default:
                  {
                     // Any other type byte is used directly as an entity kind: 5 takes a unit
                     // slot, 6 a building slot and anything else a generic slot, and the entity
                     // then reads its own fields from the stream.
                     Actor actor = allocEntity(recordType);
                     actor.readState(reader);
                     continue;
                  }
                  }
               }
            }
            catch (Exception exception)
            {
            }

            reader.close();
            System.gc();
         }
         catch (Exception exception)
         {
         }

         // prepare runs only after the whole object list has been read and the loader's resources
         // released.
         Resource.release();
         System.gc();

         for (int i = 0; i < 112; i++)
         {
            if (entityActive[i] == 1)
            {
               entities[i].prepare();
            }
         }

         // GameEngine.stepIndex records the next loading step: mode 0 sets 1, any mode from 1 to 8
         // sets 9, and mode 9 sets 10.
         GameEngine.stepIndex = 1;
         return;
      }
      else if (mode <= 8)
      {
         GameEngine.stepIndex = 9;
         return;
      }
      else if (mode == 9)
      {
         // The faction chosen in mode 0 selects the image used by sprite set 4.
         Sprite bitmap = GameEngine.sprites[4];
         bitmap.setImageIndex(playerFaction);

         // activate is the second per-entity pass; prepare ran at the end of mode 0.
         for (int i = 0; i < 112; i++)
         {
            if (entityActive[i] == 1)
            {
               entities[i].activate();
            }
         }

         ScriptVM.defenseEnabled = true;
         ScriptVM.focusScriptEnabled = true;

         CameraController.reset();
         // Level column 8 names the start script and column 9 an optional focus script, where a
         // negative value means none. Setting the focus slot's state field to 4 matters: update
         // steps that slot only once per eight-frame cycle and only while the field is 4, whereas
         // ordinary slots run every frame while their field is 1.
         ScriptVM.startScript(levelStat(levelIndex, 8), 0, 0, 0, 0);
         int focusScript = levelStat(levelIndex, 9);
         int focusSlot;
         if (focusScript < 0)
         {
            focusSlot = -1;
         }
         else
         {
            int slot = ScriptVM.allocateSlot(focusScript, ScriptVM.findScriptIndex(focusScript), 0, 0, 0, 0);
            ScriptVM.slots[slot][2] = 4;
            focusSlot = slot;
         }

         ScriptVM.focusIndex = focusSlot;
         currentLevel = levelIndex;
         viewDirty = true;
         CameraController.resetScrollSpeed();
         CameraController.setMode(0);

         // Selection prefers group 1, then group 2; if neither has a leader the group stays 0,
         // groupLeader returns -1, findEntityByHandle returns null and the camera block below is
         // skipped.
         if (groupLeader(1) != -1)
         {
            currentGroup = 1;
         }
         else if (groupLeader(2) != -1)
         {
            currentGroup = 2;
         }

         TacticalUnit unit = (TacticalUnit)findEntityByHandle(groupLeader(currentGroup));
         if (unit != null)
         {
            // Centres the view on the leader and clamps it to the map: a leader at x 40 with a
            // view wider than 80 pixels gives a negative left edge, which is raised to 0.
            int viewLeft = unit.posX - (Config.viewWidth >> 1);
            int viewTop = unit.posY - (Config.viewHeight >> 1);
            if (viewLeft < 0)
            {
               viewLeft = 0;
            }

            if (viewLeft > mapPixelWidth - Config.viewWidth)
            {
               viewLeft = mapPixelWidth - Config.viewWidth;
            }

            if (viewTop < 0)
            {
               viewTop = 0;
            }

            if (viewTop > mapPixelHeight - Config.viewHeight)
            {
               viewTop = mapPixelHeight - Config.viewHeight;
            }

            CameraController.setTarget(viewLeft, viewTop);
            CameraController.viewX = viewLeft;
            CameraController.viewY = viewTop;
            int offsetX = CameraController.cursorX - viewLeft;
            int offsetY = CameraController.cursorY - viewTop;
            CameraController.cursorX = CameraController.viewX + offsetX;
            CameraController.cursorY = CameraController.viewY + offsetY;
            CameraController.applyGroupSelection();
            SDKCanvas.flushKeys(1);
         }

         GameEngine.stepIndex = 10;
         return;
      }
      return;
   }

   /**
    * Run one frame of gameplay logic: scripts, entities, scrolling of the
    * tile buffer and the time-limited path search.
    */
   final static void update()
   {
      long now = SDKCanvas.now();
      // elapsedTime accumulates wall time in the units of SDKCanvas.now, as an int.
      elapsedTime = (int)(elapsedTime + (now - lastTickTime));
      lastTickTime = now;

      // Any exception in the frame ends it at once and silently, so later steps of that frame are
      // skipped.
      try
      {
         SkirmishScreen.update();
         GameEngine.updateFade();
         // tickCounter makes the block below run once every eight frames, after which it is reset
         // to 0.
         ScriptVM.tickCounter++;

         // Enemy special cooldowns count down once per frame; applyCooldown sets them to 12 times
         // the special's first table value.
         for (int i = 0; i < 2; i++)
         {
            if (ScriptVM.enemyCooldowns[i] > 0)
            {
               ScriptVM.enemyCooldowns[i]--;
            }
         }

         if (ScriptVM.tickCounter >= 8)
         {
            for (int i = 0; i < 24; i++)
            {
               // Column 2 of a group counter counts idle members found during one cycle, so it is
               // cleared at the start of each cycle for groups that still have members.
               if (ScriptVM.counters[i][0] > 0 && ScriptVM.counters[i][2] > 0)
               {
                  ScriptVM.counters[i][2] = 0;
               }
            }

            // Scans for enemy units and buildings hit since the last cycle, clearing their
            // pendingHit flags; of those whose table column 10 is not -1, only the last in slot
            // order is kept as the one to defend.
            if (ScriptVM.defenseEnabled)
            {
               Actor targetActor = null;
               Actor targetUnit = null;

               for (int i = 0; i < 24; i++)
               {
                  if (entityActive[i] == 1)
                  {
                     TacticalUnit unit = (TacticalUnit)entities[i];
                     if (unit.team == 1 && unit.pendingHit)
                     {
                        int row = unit.unitType * 13;
                        if (unitStats[row + 10] > -1)
                        {
                           targetUnit = unit;
                        }

                        unit.pendingHit = false;
                     }
                  }
               }

               for (int i = 24; i < 48; i++)
               {
                  if (entityActive[i] == 1)
                  {
                     Building building = (Building)entities[i];
                     if (building.side == 1 && building.pendingHit)
                     {
                        if (buildingStat(building.faction, building.type, 10) > -1)
                        {
                           targetActor = building;
                        }

                        building.pendingHit = false;
                     }
                  }
               }

               // The rally point is halfway between the building and the first player unit
               // targeting it: an attacker at (200, 100) and a building at (300, 180) give (250,
               // 140). Zero serves as the not-found value below.
               if (targetActor != null)
               {
                  // Defenders near an attacked building rally between it and its attacker.
                  int handle = targetActor.getHandle();
                  int rallyX = 0;
                  int rallyY = 0;

                  for (int i = 0; i < 24; i++)
                  {
                     if (entityActive[i] == 1)
                     {
                        TacticalUnit attacker = (TacticalUnit)entities[i];
                        if (attacker.team == 0 && attacker.targetId == handle)
                        {
                           rallyX = attacker.posX + targetActor.posX >> 1;
                           rallyY = attacker.posY + targetActor.posY >> 1;
                           break;
                        }
                     }
                  }

                  if (rallyX != 0 && rallyY != 0)
                  {
                     for (int i = 0; i < 24; i++)
                     {
                        if (entityActive[i] == 1)
                        {
                           TacticalUnit unit = (TacticalUnit)entities[i];
                           // Idle enemy units with no target, with flag 0x4000 clear and within
                           // Manhattan distance 360 of the building are moved into group 23,
                           // keeping the member counts of both groups in step, before the whole
                           // group is sent to the rally point.
                           if (unit.team == 1 && unit.mode == 1 && unit.targetId < 0 && (unit.flags & 0x4000) == 0)
                           {
                              int dx = unit.posX - targetActor.posX;
                              int dy = unit.posY - targetActor.posY;
                              if (Math.abs(dx) + Math.abs(dy) < 360)
                              {
                                 if (unit.group > 0 && ScriptVM.counters[unit.group][0] > 0)
                                 {
                                    ScriptVM.counters[unit.group][0]--;
                                 }

                                 ScriptVM.counters[23][0]++;
                                 unit.group = 23;
                              }
                           }
                        }
                     }

                     ScriptVM.moveGroup(23, -1, rallyX, rallyY, 1);
                  }
               }

               // Picks the first idle enemy unit in slot order within Manhattan distance 180 of
               // the hit unit, not the closest one, and sets it to mode 3 against the first player
               // unit targeting that unit.
               if (targetUnit != null)
               {
                  // The nearest idle defender strikes back at the attacker.
                  int handle = targetUnit.getHandle();
                  int attackerHandle = 0;
                  int attackerX = 0;
                  int attackerY = 0;

                  for (int i = 0; i < 24; i++)
                  {
                     if (entityActive[i] == 1)
                     {
                        TacticalUnit attacker = (TacticalUnit)entities[i];
                        if (attacker.team == 0 && attacker.targetId == handle)
                        {
                           attackerHandle = attacker.getHandle();
                           attackerX = attacker.posX;
                           attackerY = attacker.posY;
                           break;
                        }
                     }
                  }

                  if (attackerX != 0 && attackerY != 0)
                  {
                     for (int i = 0; i < 24; i++)
                     {
                        if (entityActive[i] == 1)
                        {
                           TacticalUnit unit = (TacticalUnit)entities[i];
                           if (unit.team == 1 && unit.mode == 1 && unit.targetId < 0)
                           {
                              int dx = unit.posX - targetUnit.posX;
                              int dy = unit.posY - targetUnit.posY;
                              if (Math.abs(dx) + Math.abs(dy) < 180)
                              {
                                 unit.setMode(3, attackerHandle, attackerX, attackerY);
                                 break;
                              }
                           }
                        }
                     }
                  }
               }
            }

            // Advances enemy groups along their waypoint chain. Each idle member increments column
            // 2; once that reaches the member count in column 0, the group's current key in column
            // 3 is looked up in Actor.keyTable, where the entry holds x and y at offsets 1 and 2
            // and the next key at offset 3. Any broken link clears column 1, and with it the group
            // stops advancing.
            for (int i = 0; i < 24; i++)
            {
               if (entityActive[i] == 1)
               {
                  TacticalUnit unit = (TacticalUnit)entities[i];
                  if (unit.group > 0 && unit.team == 1 && ScriptVM.counters[unit.group][0] > 0
                        && ScriptVM.counters[unit.group][1] == 1 && unit.mode == 1 && unit.targetId < 0)
                  {
                     ScriptVM.counters[unit.group][2]++;
                     if (ScriptVM.counters[unit.group][2] >= ScriptVM.counters[unit.group][0])
                     {
                        if (ScriptVM.counters[unit.group][3] > 0)
                        {
                           int keyIndex = Actor.findKey(ScriptVM.counters[unit.group][3]);
                           if (keyIndex != -1)
                           {
                              short nextKey = Actor.keyTable[keyIndex + 3];
                              if (nextKey > 0)
                              {
                                 int nextIndex = Actor.findKey(nextKey);
                                 if (nextIndex != -1)
                                 {
                                    ScriptVM.moveGroup(unit.group, nextKey, Actor.keyTable[nextIndex + 1], Actor.keyTable[nextIndex + 2], -1);
                                 }
                                 else
                                 {
                                    ScriptVM.counters[unit.group][1] = 0;
                                 }
                              }
                              else
                              {
                                 ScriptVM.counters[unit.group][1] = 0;
                              }
                           }
                           else
                           {
                              ScriptVM.counters[unit.group][1] = 0;
                           }
                        }
                        else
                        {
                           ScriptVM.counters[unit.group][1] = 0;
                        }
                     }
                  }
               }
            }

            // The focus script steps once per cycle, only while enabled and while its slot state
            // is 4.
            if (ScriptVM.focusIndex >= 0 && ScriptVM.focusScriptEnabled && ScriptVM.slots[ScriptVM.focusIndex] != null && ScriptVM.slots[ScriptVM.focusIndex][2] == 4)
            {
               ScriptVM.stepScript(ScriptVM.focusIndex);
            }

            ScriptVM.tickCounter = 0;
         }

         CameraController.update();
         // While pauseCount is nonzero, entity thinking, cooldowns and frameCounter stand still,
         // but the camera, scripts, tile buffer and path search keep running.
         if (pauseCount == 0)
         {
            for (int i = 0; i < 112; i++)
            {
               if (entityActive[i] == 1)
               {
                  entities[i].think();
               }
            }

            if (cooldownsActive)
            {
               // The flag stays true only while some cooldown is still positive, so the scan stops
               // once all reach zero; code that sets a team cooldown must also set
               // cooldownsActive.
               cooldownsActive = false;

               for (int i = 0; i < 3; i++)
               {
                  for (int j = 0; j < 8; j++)
                  {
                     if (teamCooldowns[i][j] > 0)
                     {
                        teamCooldowns[i][j]--;
                        cooldownsActive = true;
                     }
                  }
               }
            }

            frameCounter++;
         }

         Actor.updateEntries();

         if (ScriptVM.slots != null)
         {
            // Ordinary script slots 0 to 19 step every frame while their state field is 1.
            for (int i = 0; i < 20; i++)
            {
               if (ScriptVM.slots[i] != null && ScriptVM.slots[i][2] == 1)
               {
                  ScriptVM.stepScript(i);
               }
            }
         }

         // Horizontal scrolling of the wrapped tile buffer.
         if (!viewDirty)
         {
            // chunkX is the world coarse column at the buffer's left edge and subX the buffer
            // column where it is stored; the buffer wraps at subX. offset is how far the view
            // starts past chunkX.
            int offset = CameraController.viewX - chunkX * 18;

            if (offset < 0)
            {
               // Rounds up the columns needed on the left: offset -5 needs (17 + 5) / 18 = 1,
               // offset -19 needs 2. A shift of a whole buffer width or more falls back to a full
               // redraw.
               int columns = (17 - offset) / 18;

               if (columns >= Config.BUFFER_COLUMNS)
               {
                  viewDirty = true;
               }
               else
               {
                  subX -= columns;
                  chunkX -= columns;

                  // When the new left edge crosses buffer column 0 the strip is split. With subX 1
                  // and three new columns, subX becomes -2; one column (wrapped = 1) is drawn at
                  // buffer column 0 for world column chunkX + 2, then subX moves to BUFFER_COLUMNS
                  // - 2 and two columns are drawn there starting at world column chunkX.
                  if (subX < 0)
                  {
                     int wrapped = columns + subX;

                     if (wrapped != 0)
                     {
                        shiftColumns(0, wrapped, chunkX - subX);
                     }

                     shiftColumns(subX += Config.BUFFER_COLUMNS, columns - wrapped, chunkX);
                  }
                  else
                  {
                     shiftColumns(subX, columns, chunkX);
                  }
               }
            }
            else if (offset > Config.BUFFER_WIDTH - Config.viewWidth)
            {
               // The right edge needs columns once the view end passes the buffer end; new world
               // columns start at chunkX + BUFFER_COLUMNS and are written over the oldest columns,
               // starting at subX.
               int columns = (offset - (Config.BUFFER_WIDTH - Config.viewWidth) + 17) / 18;

               if (columns >= Config.BUFFER_COLUMNS)
               {
                  viewDirty = true;
               }
               else
               {
                  // overflow counts how many of the new columns go past the buffer end and so wrap
                  // to column 0; the wrap point then moves to just after the last column written.
                  int overflow = subX + columns - Config.BUFFER_COLUMNS;

                  if (overflow >= 0)
                  {
                     shiftColumns(subX, Config.BUFFER_COLUMNS - subX, chunkX + Config.BUFFER_COLUMNS);

                     if (overflow != 0)
                     {
                        shiftColumns(0, overflow, chunkX + Config.BUFFER_COLUMNS + Config.BUFFER_COLUMNS - subX);
                     }

                     subX = overflow;
                  }
                  else
                  {
                     shiftColumns(subX, columns, chunkX + Config.BUFFER_COLUMNS);
                     subX += columns;
                  }

                  chunkX += columns;
               }
            }
         }

         // Vertical scrolling of the wrapped tile buffer.
         if (!viewDirty)
         {
            // Same wrap-around scheme as the columns above, using chunkY, subY and BUFFER_ROWS.
            int offset = CameraController.viewY - chunkY * 18;

            if (offset < 0)
            {
               int rows = (17 - offset) / 18;

               if (rows >= Config.BUFFER_ROWS)
               {
                  viewDirty = true;
               }
               else
               {
                  subY -= rows;
                  chunkY -= rows;

                  if (subY < 0)
                  {
                     int wrapped = rows + subY;

                     if (wrapped != 0)
                     {
                        shiftRows(0, wrapped, chunkY - subY);
                     }

                     shiftRows(subY += Config.BUFFER_ROWS, rows - wrapped, chunkY);
                  }
                  else
                  {
                     shiftRows(subY, rows, chunkY);
                  }
               }
            }
            else if (offset > Config.BUFFER_HEIGHT - Config.viewHeight)
            {
               int rows = (offset - (Config.BUFFER_HEIGHT - Config.viewHeight) + 17) / 18;

               if (rows >= Config.BUFFER_ROWS)
               {
                  viewDirty = true;
               }
               else
               {
                  int overflow = subY + rows - Config.BUFFER_ROWS;

                  if (overflow >= 0)
                  {
                     shiftRows(subY, Config.BUFFER_ROWS - subY, chunkY + Config.BUFFER_ROWS);

                     if (overflow != 0)
                     {
                        shiftRows(0, overflow, chunkY + Config.BUFFER_ROWS + Config.BUFFER_ROWS - subY);
                     }

                     subY = overflow;
                  }
                  else
                  {
                     shiftRows(subY, rows, chunkY + Config.BUFFER_ROWS);
                     subY += rows;
                  }

                  chunkY += rows;
               }
            }
         }

         if (viewDirty)
         {
            viewDirty = false;

            // A full redraw puts the view's coarse cell at the buffer's top-left, pulled back so
            // the buffer never extends past the map's right or bottom edge, and resets the wrap
            // point to 0.
            if ((chunkX = CameraController.viewX / 18) > coarseWide - Config.BUFFER_COLUMNS)
            {
               chunkX = coarseWide - Config.BUFFER_COLUMNS;
            }

            if ((chunkY = CameraController.viewY / 18) > coarseHigh - Config.BUFFER_ROWS)
            {
               chunkY = coarseHigh - Config.BUFFER_ROWS;
            }

            subX = 0;
            subY = 0;
            drawTileRegion(0, 0, Config.BUFFER_COLUMNS, Config.BUFFER_ROWS, chunkX, chunkY);
         }

         if (rectDirty)
         {
            rectDirty = false;
            // dirtyRect holds min x, min y, max x and max y in world pixels, collected by
            // markDirty; it is clipped to the world area the buffer currently holds before being
            // redrawn.
            int left = dirtyRect[0];
            int top = dirtyRect[1];
            int width = dirtyRect[2] - dirtyRect[0];
            int height = dirtyRect[3] - dirtyRect[1];
            int clipLeft = left;
            int clipTop = top;
            int right = left + width;
            int bottom = top + height;
            int bufferLeft = chunkX * 18;
            int bufferTop = chunkY * 18;
            int wrapX = subX * 18;
            int wrapY = subY * 18;
            int bufferWidth = Config.BUFFER_WIDTH;
            int bufferHeight = Config.BUFFER_HEIGHT;

            if (left < bufferLeft)
            {
               clipLeft = bufferLeft;
            }

            if (right > bufferLeft + bufferWidth)
            {
               right = bufferLeft + bufferWidth;
            }

            if (right - clipLeft > 0)
            {
               if (top < bufferTop)
               {
                  clipTop = bufferTop;
               }

               if (bottom > bufferTop + bufferHeight)
               {
                  bottom = bufferTop + bufferHeight;
               }

               if (bottom - clipTop > 0)
               {
                  // Split the rectangle where it wraps around the buffer edges.
                  int destX = clipLeft + wrapX - bufferLeft;
                  int wrappedX = destX - bufferWidth;
                  if (wrappedX < 0)
                  {
                     wrappedX = 0;
                  }

                  int spanX = right - clipLeft;
                  int firstWidth = bufferWidth - destX;
                  if (firstWidth > spanX)
                  {
                     firstWidth = spanX;
                  }

                  int secondWidth = spanX - firstWidth;
                  if (secondWidth > spanX)
                  {
                     secondWidth = spanX;
                  }

                  int secondLeft = clipLeft + spanX - secondWidth;
                  int destY = clipTop + wrapY - bufferTop;
                  int wrappedY = destY - bufferHeight;
                  if (wrappedY < 0)
                  {
                     wrappedY = 0;
                  }

                  int spanY = bottom - clipTop;
                  int firstHeight = bufferHeight - destY;
                  if (firstHeight > spanY)
                  {
                     firstHeight = spanY;
                  }

                  int secondHeight = spanY - firstHeight;
                  if (secondHeight > spanY)
                  {
                     secondHeight = spanY;
                  }

                  int secondTop = clipTop + spanY - secondHeight;

                  // Up to four pieces are drawn: unsplit, split by rows, split by columns, or
                  // split by both.
                  if (firstWidth > 0)
                  {
                     if (firstHeight > 0)
                     {
                        drawTileRect(destX, destY, firstWidth, firstHeight, clipLeft, clipTop, false);
                     }

                     if (secondHeight > 0)
                     {
                        drawTileRect(destX, wrappedY, firstWidth, secondHeight, clipLeft, secondTop, false);
                     }
                  }

                  if (secondWidth > 0)
                  {
                     if (firstHeight > 0)
                     {
                        drawTileRect(wrappedX, destY, secondWidth, firstHeight, secondLeft, clipTop, false);
                     }

                     if (secondHeight > 0)
                     {
                        drawTileRect(wrappedX, wrappedY, secondWidth, secondHeight, secondLeft, secondTop, false);
                     }
                  }
               }
            }

            // Clearing the bounds lets the next markDirty start a new union instead of growing
            // this one.
            GameEngine.resetBounds(dirtyRect);
         }

         if (pathSearchActive || searchNodeCount > 0)
         {
            // A* search over the tile map, limited to 40 ms per frame.
            long lastTime = -1L;
            // Each pass of the loop expands one node. The first pass is not timed; after that the
            // time since the previous pass is subtracted, and once the 40 ms budget is below zero
            // the search pauses and resumes next frame with the same open list.
            long budget = 40L;

            while (pathSearchActive)
            {
               long currentTimeMillis = System.currentTimeMillis();

               if (lastTime != -1L)
               {
                  budget -= currentTimeMillis - lastTime;
               }

               if (budget < 0L)
               {
                  break;
               }

               lastTime = currentTimeMillis;
               int best = -1;
               short bestCost = 0;
               short bestEstimate = 0;

               // Nodes are four shorts: tile index, f (cost plus estimate), h (estimate) and
               // parent offset, and node handles are offsets into searchNodes. The open list is
               // scanned linearly for the lowest f, with ties going to the lower h.
               for (int i = 0; i < openNodeCount; i++)
               {
                  short candidate = openNodes[i];
                  short estimate = searchNodes[candidate + 2];
                  short cost = searchNodes[candidate + 1];

                  if (best == -1 || cost < bestCost || cost == bestCost && estimate < bestEstimate)
                  {
                     bestCost = cost;
                     bestEstimate = estimate;
                     best = i;
                  }
               }

               // An empty open list means no route: the entry becomes state 2 with its length
               // still -1.
               if (best == -1)
               {
                  pathQueue[pathHead] = 2;
                  pathSearchActive = false;
                  continue;
               }

               short node = openNodes[best];
               // Removal swaps the last open entry into the chosen position, so open-list order is
               // not kept.
               if (openNodeCount > 1)
               {
                  openNodes[best] = openNodes[openNodeCount - 1];
               }

               openNodeCount--;
               // Bit 7 of a tile byte marks it closed during a search; terrain values use only the
               // low seven bits, and the marks are cleared once the search ends.
               tileMap[searchNodes[node]] |= 0x80;
               short tile = searchNodes[node];

               if (tile != pathGoalIndex)
               {
                  short estimate = searchNodes[node + 2];
                  // g is recovered as f minus h. Orthogonal steps cost 5 and diagonal steps 7, and
                  // h is 7 times the Chebyshev distance to the goal. A node with f 17 and h 7 has
                  // g 10, so a diagonal neighbour costs 17; if it lies on the goal its h is 0 and
                  // its f is 17.
                  int travelled = searchNodes[node + 1] - estimate;
                  int tileX = tile % mapTilesWide;
                  int tileY = tile / mapTilesWide;
                  // neighbour starts at the tile up and to the left and walks the 3 by 3 block row
                  // by row: on a 40-wide map, tile 85 visits 44, 45 and 46, then adds 37 to reach
                  // 84.
                  int neighbour = tile - mapTilesWide - 1;

                  for (int dy = -1; dy < 2; dy++)
                  {
                     for (int dx = -1; dx < 2; dx++, neighbour++)
                     {
                        if (dx != 0 || dy != 0)
                        {
                           int nx = tileX + dx;
                           int ny = tileY + dy;

                           // The coordinate checks come first, so a neighbour across a map edge is
                           // never indexed; only unclosed tiles with terrain up to 4 are passable.
                           if (nx >= 0 && ny >= 0 && nx < mapTilesWide && ny < mapTilesHigh && (tileMap[neighbour] & 0x80) == 0
                                 && (tileMap[neighbour] & 0x7F) <= 4)
                           {
                              int stepCost;
                              if (dx != 0 && dy != 0)
                              {
                                 stepCost = travelled + 7;
                              }
                              else
                              {
                                 stepCost = travelled + 5;
                              }

                              int heuristic = 7 * Math.max(Math.abs(nx - pathGoalX), Math.abs(ny - pathGoalY));
                              int openIndex = -1;

                              // Searches the open list from its newest entry; if the tile is
                              // already open, a cheaper route replaces its f, h and parent.
                              for (int i = openNodeCount - 1; i >= 0; i--)
                              {
                                 if (searchNodes[openNodes[i]] == neighbour)
                                 {
                                    openIndex = i;
                                    break;
                                 }
                              }

                              if (openIndex != -1)
                              {
                                 short existing = openNodes[openIndex];

                                 if (searchNodes[existing + 1] > stepCost + heuristic)
                                 {
                                    searchNodes[existing + 1] = (short)(stepCost + heuristic);
                                    searchNodes[existing + 2] = (short)heuristic;
                                    searchNodes[existing + 3] = node;
                                 }
                              }
                              else
                              {
                                 // addSearchNode fails once 1200 nodes exist, which ends the
                                 // search with state 2.
                                 int added = addSearchNode(neighbour, stepCost + heuristic, heuristic, node);

                                 if (added != -1)
                                 {
                                    queuePathNode(added);
                                 }
                              }
                           }
                        }
                     }

                     neighbour += mapTilesWide - 3;
                  }

                  continue;
               }

               // Goal reached: walk the parent links and keep only direction changes.
               pathQueue[pathHead] = 2;
               pathSearchActive = false;
               // Entry offsets are multiples of 6 below 120, so offset / 6 picks one of the 20
               // path buffers.
               byte[] dest = pathBuffers[pathHead / 6];
               int length = 0;
               int dirX = 0;
               int dirY = 0;

               // The walk runs from the goal back to the start, so the buffer holds the goal
               // first. A point continuing the previous direction overwrites the stored point
               // before it: (5,5), (6,5), (7,5), (7,6) is stored as (5,5), (7,5), (7,6).
               for (short step = node; step != -1; step = searchNodes[step + 3])
               {
                  short stepTile = searchNodes[step];
                  int stepX = stepTile % mapTilesWide;
                  int stepY = stepTile / mapTilesWide;
                  dest[length] = (byte)stepX;
                  dest[length + 1] = (byte)stepY;

                  if (length == 2)
                  {
                     dirX = stepX - dest[length - 2];
                     dirY = stepY - dest[length - 1];
                  }
                  else if (length > 2)
                  {
                     int newDirX = stepX - dest[length - 2];
                     int newDirY = stepY - dest[length - 1];

                     if (newDirX == dirX && newDirY == dirY)
                     {
                        dest[length - 2] = (byte)stepX;
                        dest[length - 1] = (byte)stepY;
                        length -= 2;
                     }
                     else
                     {
                        dest[length] = (byte)stepX;
                        dest[length + 1] = (byte)stepY;
                        dirX = newDirX;
                        dirY = newDirY;
                     }
                  }

                  length += 2;

                  // At 128 bytes, 64 points, the walk stops, so a long route keeps its goal end
                  // and loses the part nearest the start.
                  if (length >= 128)
                  {
                     break;
                  }
               }

               // The final slot of the entry holds the path length in bytes.
               pathQueue[pathHead + 5] = (short)length;
               break;
            }

            if (!pathSearchActive)
            {
               openNodeCount = 0;
               // Shifting converts the node count into a count of shorts, so the loop visits every
               // node's tile and clears its closed bit.
               searchNodeCount <<= 2;

               for (int i = 0; i < searchNodeCount; i += 4)
               {
                  tileMap[searchNodes[i]] &= 0x7F;
               }

               searchNodeCount = 0;
            }
         }
         else if (pathHead != pathTail)
         {
            // Steps the head through the ring, skipping released entries marked -1, until it
            // reaches a live entry or catches up with the tail.
            while (pathHead != pathTail)
            {
               pathHead = (pathHead + 6) % 120;

               if (pathQueue[pathHead] != -1)
               {
                  break;
               }
            }

            if (pathQueue[pathHead] != -1)
            {
               int entry = pathHead;
               // State 1 marks the entry being searched. Request coordinates are pixels and are
               // divided by 6 to get tiles.
               pathQueue[entry] = 1;
               pathStartX = pathQueue[entry + 1] / 6;
               pathStartIndex = (pathStartY = pathQueue[entry + 2] / 6) * mapTilesWide + pathStartX;
               pathGoalX = pathQueue[entry + 3] / 6;
               pathGoalY = pathQueue[entry + 4] / 6;

               // Start and goal are moved onto nearby passable tiles first; if either cannot be
               // found, no search starts and the entry is finished below with state 2.
               if (findPathTarget(pathStartX, pathStartY, 7))
               {
                  pathStartX = pathTileX;
                  pathStartIndex = (pathStartY = pathTileY) * mapTilesWide + pathStartX;

                  if (findPathTarget(pathGoalX, pathGoalY, 7))
                  {
                     pathGoalX = pathTileX;
                     pathGoalIndex = (pathGoalY = pathTileY) * mapTilesWide + pathGoalX;

                     // A start and goal on the same tile finish at once with state 2 and no stored
                     // path.
                     if (pathStartIndex == pathGoalIndex)
                     {
                        pathQueue[entry] = 2;
                     }
                     else
                     {
                        pathSearchActive = true;
                        int first = addSearchNode(pathStartIndex, 0, 0, -1);
                        queuePathNode(first);
                     }
                  }
               }

               if (pathQueue[entry] == 1 && !pathSearchActive)
               {
                  pathQueue[entry] = 2;
               }
            }
         }

         GameEngine.updateDialogs();
         return;
      }
      catch (Exception exception)
      {
         return;
      }
   }

   /**
    * Composite the wrapped tile buffer, the depth-sorted decorations and
    * entities, and the overlays onto the screen.
    */
   final static void render(Painter graphics)
   {
      // While a full redraw of the tile buffer is pending its contents are stale, so nothing is
      // drawn until update has rebuilt it.
      if (viewDirty)
      {
         return;
      }

      try
      {
         // The buffer behaves as a tile pattern repeating every BUFFER_WIDTH by BUFFER_HEIGHT
         // pixels, with storage origin at world coarse cell (chunkX - subX, chunkY - subY);
         // scrollX and scrollY are the view's position within it. The playfield begins 31 pixels
         // down the screen.
         int scrollX = CameraController.viewX - (chunkX - subX) * 18;
         int scrollY = CameraController.viewY - (chunkY - subY) * 18;
         int splitX;

         // splitX is the view width left before the buffer's right end. Below zero, the view lies
         // wholly in the repeated copy; above the view width, wholly in the first; otherwise it is
         // drawn twice with clips. Vertical splitting works the same way, so up to four blits
         // occur.
         if ((splitX = Config.BUFFER_WIDTH - scrollX) < 0)
         {
            int drawX = Config.BUFFER_WIDTH - scrollX;
            int splitY;

            if ((splitY = Config.BUFFER_HEIGHT - scrollY) < 0)
            {
               int drawY = 31 + Config.BUFFER_HEIGHT - scrollY;
               graphics.setClip(0, 31, Config.viewWidth, Config.viewHeight);
               graphics.drawImage(bufferImage, drawX, drawY, 0);
            }
            else if (splitY > Config.viewHeight)
            {
               int drawY = 31 - scrollY;
               graphics.setClip(0, 31, Config.viewWidth, Config.viewHeight);
               graphics.drawImage(bufferImage, drawX, drawY, 0);
            }
            else
            {
               int lowerHeight = Config.viewHeight - splitY;
               int upperY = 31 - scrollY;
               int lowerY = 31 + Config.BUFFER_HEIGHT - scrollY;
               graphics.setClip(0, 31, Config.viewWidth, splitY);
               graphics.drawImage(bufferImage, drawX, upperY, 0);
               graphics.setClip(0, lowerY, Config.viewWidth, lowerHeight);
               graphics.drawImage(bufferImage, drawX, lowerY, 0);
            }
         }
         else if (splitX > Config.viewWidth)
         {
            int drawX = 0 - scrollX;
            int splitY;

            if ((splitY = Config.BUFFER_HEIGHT - scrollY) < 0)
            {
               int drawY = 31 + Config.BUFFER_HEIGHT - scrollY;
               graphics.setClip(0, 31, Config.viewWidth, Config.viewHeight);
               graphics.drawImage(bufferImage, drawX, drawY, 0);
            }
            else if (splitY > Config.viewHeight)
            {
               int drawY = 31 - scrollY;
               graphics.setClip(0, 31, Config.viewWidth, Config.viewHeight);
               graphics.drawImage(bufferImage, drawX, drawY, 0);
            }
            else
            {
               int lowerHeight = Config.viewHeight - splitY;
               int upperY = 31 - scrollY;
               int lowerY = 31 + Config.BUFFER_HEIGHT - scrollY;
               graphics.setClip(0, 31, Config.viewWidth, splitY);
               graphics.drawImage(bufferImage, drawX, upperY, 0);
               graphics.setClip(0, lowerY, Config.viewWidth, lowerHeight);
               graphics.drawImage(bufferImage, drawX, lowerY, 0);
            }
         }
         else
         {
            int rightWidth = Config.viewWidth - splitX;
            int leftX = 0 - scrollX;
            int rightX = Config.BUFFER_WIDTH - scrollX;
            int splitY;

            if ((splitY = Config.BUFFER_HEIGHT - scrollY) < 0)
            {
               int drawY = 31 + Config.BUFFER_HEIGHT - scrollY;
               graphics.setClip(0, 31, splitX, Config.viewHeight);
               graphics.drawImage(bufferImage, leftX, drawY, 0);
               graphics.setClip(rightX, 31, rightWidth, Config.viewHeight);
               graphics.drawImage(bufferImage, rightX, drawY, 0);
            }
            else if (splitY > Config.viewHeight)
            {
               int drawY = 31 - scrollY;
               graphics.setClip(0, 31, splitX, Config.viewHeight);
               graphics.drawImage(bufferImage, leftX, drawY, 0);
               graphics.setClip(rightX, 31, rightWidth, Config.viewHeight);
               graphics.drawImage(bufferImage, rightX, drawY, 0);
            }
            else
            {
               int lowerHeight = Config.viewHeight - splitY;
               int upperY = 31 - scrollY;
               int lowerY = 31 + Config.BUFFER_HEIGHT - scrollY;
               graphics.setClip(0, 31, splitX, splitY);
               graphics.drawImage(bufferImage, leftX, upperY, 0);
               graphics.setClip(0, lowerY, splitX, lowerHeight);
               graphics.drawImage(bufferImage, leftX, lowerY, 0);
               graphics.setClip(rightX, 31, rightWidth, splitY);
               graphics.drawImage(bufferImage, rightX, upperY, 0);
               graphics.setClip(rightX, lowerY, rightWidth, lowerHeight);
               graphics.drawImage(bufferImage, rightX, lowerY, 0);
            }
         }

         graphics.setClip(0, 31, Config.viewWidth, Config.viewHeight);

         // The buildable-area overlay goes under all sprites and only appears in skirmish state 2,
         // sub mode 2.
         if (SkirmishScreen.curState == 2 && SkirmishScreen.subMode == 2)
         {
            SkirmishScreen.drawBuildableArea(graphics);
         }

         graphics.setClip(0, 31, Config.viewWidth, Config.viewHeight);

         Sprite.prepare(graphics);

         // Cells are gathered with margins of 29 and 26 pixels left and top and 27 and 28 right
         // and bottom, matching regionRect below, so sprites that overhang the view edge still
         // draw.
         computeCellBounds(CameraController.viewX, CameraController.viewY, Config.viewWidth, Config.viewHeight);
         visibleCount = 0;
         collectVisible(false);
         // Both lists are sorted by key so they can be merged; an empty list passes the range 0 to
         // -1.
         GameEngine.sort(visibleKeys, visibleCommands, 0, visibleCount - 1);
         drawSortCount = 0;
         GameEngine.setRect(GameEngine.regionRect, CameraController.viewX - 29, CameraController.viewY - 26, Config.viewWidth + 29 + 27, Config.viewHeight + 26 + 28);

         for (int i = 0; i < 112; i++)
         {
            if (entityActive[i] != 1)
            {
               continue;
            }

            Actor actor = entities[i];

            if ((actor.flags & 0x11000) != 0)
            {
               continue;
            }

            if (!GameEngine.containsPoint(GameEngine.regionRect, actor.posX, actor.posY))
            {
               continue;
            }

            // Sort key: layer, then y, then x.
            int key = (actor.layer & 7) << 24 | (actor.posY & 0xFFF) << 12 | actor.posX & 0xFFF;
            drawSortKeys[drawSortCount] = key;
            drawSortIndices[drawSortCount] = i;
            drawSortCount++;
         }

         GameEngine.sort(drawSortKeys, drawSortIndices, 0, drawSortCount - 1);
         int commandIndex = 0;
         int entityIndex = 0;

         // Merges the two sorted lists; on equal keys the entity is drawn first, since a command
         // goes first only when its key is strictly lower.
         while (visibleCount > 0 && drawSortCount > 0)
         {
            if (visibleKeys[commandIndex] < drawSortKeys[entityIndex])
            {
               drawCommand(graphics, visibleCommands[commandIndex], true);
               commandIndex++;
               visibleCount--;
               continue;
            }

            entities[drawSortIndices[entityIndex]].render(graphics);
            entityIndex++;
            drawSortCount--;
         }

         while (visibleCount > 0)
         {
            drawCommand(graphics, visibleCommands[commandIndex], true);
            commandIndex++;
            visibleCount--;
         }

         while (drawSortCount > 0)
         {
            entities[drawSortIndices[entityIndex]].render(graphics);
            entityIndex++;
            drawSortCount--;
         }

         // Building draw calls run after the merged pass, so their output lies over every sprite.
         Sprite.prepare(graphics);

         for (int i = 24; i < 48; i++)
         {
            if (entityActive[i] == 1)
            {
               Building building = (Building)entities[i];
               building.draw(graphics);
            }
         }

         graphics.setClip(0, 0, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);

         if (GameEngine.gameState == 5)
         {
            SkirmishScreen.paint(graphics);
         }

         GameEngine.drawDialogs(graphics);
         return;
      }
      catch (Exception exception)
      {
         return;
      }
   }

   /**
    * Only player units (team 0) are grouped. Groups -1 and 0 mean none; otherwise the first unit
    * given a leaderless group becomes its leader, and units joining the current group are
    * selected. groupLeaders has three entries, so only groups 1 and 2 are valid here.
    */
   public static void assignGroup(TacticalUnit unit, int group)
   {
      if (unit.team != 0)
      {
         return;
      }

      unit.group = (byte)group;

      if (group != -1 && group != 0)
      {
         if (groupLeaders[group] == -1)
         {
            groupLeaders[group] = unit.getHandle();
         }

         if (currentGroup == group)
         {
            unit.selected = true;
         }
      }
   }

   /**
    * If the unit led its group, the group gets a new leader through clearGroupLeader after the
    * unit has been moved to group 0, so the unit cannot elect itself.
    */
   public static void releaseGroup(TacticalUnit unit)
   {
      if (unit.team != 0)
      {
         return;
      }

      byte releasedGroup = -1;

      if (unit.group > 0 && groupLeaders[unit.group] == unit.getHandle())
      {
         releasedGroup = unit.group;
         groupLeaders[unit.group] = -1;
      }

      if (currentGroup == unit.group)
      {
         unit.selected = false;
      }

      unit.group = 0;

      if (releasedGroup == -1)
      {
         return;
      }

      clearGroupLeader(releasedGroup);
   }

   /**
    * Moves every selected unit into the group. A unit that led a different group clears that
    * group's leader, and the recorded group is re-elected afterwards so it does not stay
    * leaderless while it still has members.
    */
   public static void assignGroupToSelected(int group)
   {
      byte replacedGroup = -1;

      for (int i = 0; i < 24; i++)
      {
         if (entityActive[i] != 1)
         {
            continue;
         }

         TacticalUnit unit = (TacticalUnit)entities[i];
         if (!unit.selected)
         {
            continue;
         }

         if (group != unit.group && unit.group >= 0 && unit.getHandle() == groupLeaders[unit.group])
         {
            replacedGroup = unit.group;
            groupLeaders[unit.group] = -1;
         }

         assignGroup(unit, group);
      }

      if (replacedGroup == -1)
      {
         return;
      }

      clearGroupLeader(replacedGroup);
   }

   /**
    * Selects the player units of a group and deselects every other active unit; units with flag
    * 0x400 set are skipped. Type 4 sets CameraController.spySelected and type 5 saboteurSelected,
    * and neither flag is cleared here. Returns whether any unit was selected.
    */
   public static boolean selectGroup(int group)
   {
      // Group 0 or -1 clears the current selection.
      if (group == 0 || group == -1)
      {
         currentGroup = 0;
         return false;
      }

      boolean hasSelection = false;

      for (int i = 0; i < 24; i++)
      {
         if (entityActive[i] == 1)
         {
            TacticalUnit unit = (TacticalUnit)entities[i];

            if (unit.group == group && unit.team == 0 && (unit.flags & 0x400) == 0)
            {
               unit.selected = true;
               hasSelection = true;

               if (unit.unitType == 4)
               {
                  CameraController.spySelected = true;
               }
               else if (unit.unitType == 5)
               {
                  CameraController.saboteurSelected = true;
               }
            }
            else
            {
               unit.selected = false;
            }
         }
      }

      currentGroup = group;
      return hasSelection;
   }

   static int groupLeader(int group)
   {
      if (group == -1 || group == 0)
      {
         return -1;
      }
      else
      {
         return groupLeaders[group];
      }
   }

   /**
    * Elects the first living player unit of the group in slot order as its leader; if none is left
    * and the group was current, the selection falls back to group 0.
    */
   private static void clearGroupLeader(int group)
   {
      groupLeaders[group] = -1;

      for (int i = 0; i < 24; i++)
      {
         if (entityActive[i] != 1)
         {
            continue;
         }

         TacticalUnit unit = (TacticalUnit)entities[i];
         if (unit.group != group || unit.team != 0 || unit.health <= 0)
         {
            continue;
         }

         groupLeaders[group] = unit.getHandle();
         break;
      }

      if (groupLeaders[group] == -1 && currentGroup == group)
      {
         currentGroup = 0;
      }
   }

   /**
    * Returns null when all 24 unit slots are taken. A new player unit in group 1 or 2 becomes
    * leader if the group has none; otherwise it heads for the leader's next path point (path holds
    * tiles, hence times 6) or the leader's position.
    */
   static TacticalUnit spawnUnit(int unitType, int x, int y, int side, int direction, byte group)
   {
      TacticalUnit unit = (TacticalUnit)allocEntity(5);
      if (unit != null)
      {
         unit.unitType = (byte)unitType;
         unit.team = (byte)side;
         unit.setPosition(x, y);
         unit.direction = (byte)direction;
         unit.group = group;
         unit.prepareState();
         unit.enterPlay();
         unit.setMode(2, -1, x, y);

         // Player units of groups 1 and 2 follow their group leader.
         if ((group == 1 || group == 2) && side == 0)
         {
            TacticalUnit leader = (TacticalUnit)findEntityByHandle(groupLeader(group));
            if (leader == null)
            {
               groupLeaders[group] = unit.getHandle();
               leader = unit;
            }

            if (leader != unit)
            {
               int targetX = leader.posX;
               int targetY = leader.posY;

               if (leader.pathPos >= 0)
               {
                  targetX = leader.path[0] * 6;
                  targetY = leader.path[1] * 6;
               }

               unit.setMode(2, -1, targetX, targetY);
            }
         }
      }

      return unit;
   }

   /**
    * Returns null when all 24 building slots are taken; otherwise the building is placed and its
    * bounds are marked dirty so the tile buffer redraws that area on the next update.
    */
   static Building spawnBuilding(int type, int x, int y, int ownerTeam, int faction)
   {
      Building building = (Building)allocEntity(6);
      if (building != null)
      {
         building.type = (byte)type;
         building.setPosition(x, y);
         building.side = 0;
         building.faction = (byte)faction;
         building.refreshStats();
         building.place();
         markDirty(building.bounds);
      }

      return building;
   }

   /**
    * Returns null when all 64 generic slots are in use.
    */
   static Actor spawnFloatingText(int mode, int x, int y, int duration, int textId, int anchor)
   {
      Actor actor = allocEntity(105);
      if (actor != null)
      {
         actor.initFloatingText(0, x, y, 20, textId, 33);
      }

      return actor;
   }

   /**
    * Returns the first active building of the side whose abilities mask has the unit type's bit
    * set; unit type 3 tests bit 8.
    */
   static Building findBuilding(int unitType, int side)
   {
      for (int i = 24; i < 48; i++)
      {
         if (entityActive[i] != 1)
         {
            continue;
         }

         Building building = (Building)entities[i];

         if (building.side != side)
         {
            continue;
         }

         if ((building.abilities & 1 << unitType) == 0)
         {
            continue;
         }

         return building;
      }

      return null;
   }

   /**
    * Each slot range keeps one fixed class for the whole run; the casts in this class and
    * allocEntity's range choice both depend on it.
    */
   static void createPools()
   {
      entityActive = new byte[112];
      entities = new Actor[112];

      for (int i = 0; i < 24; i++)
      {
         entities[i] = new TacticalUnit(i);
         entityActive[i] = 0;
      }

      for (int i = 24; i < 48; i++)
      {
         entities[i] = new Building(i);
         entityActive[i] = 0;
      }

      for (int i = 48; i < 112; i++)
      {
         entities[i] = new Actor(i);
         entityActive[i] = 0;
      }
   }

   static Actor entityAt(int index)
   {
      return entities[index];
   }

   /** A handle packs the pool slot in the low 16 bits and the sequence above. */
   static Actor findEntityByHandle(int handle)
   {
      // A handle of slot 30 with sequence 7 is 7 << 16 | 30 = 458782. A slot reused since the
      // handle was taken carries a new sequence in keyHigh, so a stale handle returns null.
      if (handle < 0)
      {
         return null;
      }
      int slot = handle & 0xFFFF;

      if (entityActive[slot] == 1 && entities[slot].keyHigh == handle >> 16)
      {
         return entities[slot];
      }

      return null;
   }

   /**
    * Looks an entity up by tag: type -1 searches all ranges, 5 units and 6 buildings, and the
    * generic range is searched for any type, so a unit or building lookup with no match can still
    * return a generic actor.
    */
   static Actor findEntity(int type, int tag)
   {
      if (tag == -1)
      {
         return null;
      }

      if (type == -1 || type == 5)
      {
         for (int i = 0; i < 24; i++)
         {
            if (entityActive[i] == 1 && entities[i].tag == tag)
            {
               return entities[i];
            }
         }
      }

      if (type == -1 || type == 6)
      {
         for (int i = 24; i < 48; i++)
         {
            if (entityActive[i] == 1 && entities[i].tag == tag)
            {
               return entities[i];
            }
         }
      }

      for (int i = 48; i < 112; i++)
      {
         if (entityActive[i] == 1 && entities[i].tag == tag)
         {
            return entities[i];
         }
      }

      return null;
   }

   /**
    * Clears the camera's hover handle if it pointed here and takes an enemy unit out of its group
    * count before the slot is freed; keyLow holds the slot index.
    */
   static void removeEntity(Actor entity)
   {
      if (entity == null)
      {
         return;
      }

      int handle = entity.getHandle();
      short slot = entity.keyLow;

      if (CameraController.hoverHandle == handle)
      {
         CameraController.hoverHandle = -1;
      }

      if (entity.kind == 5)
      {
         TacticalUnit unit = (TacticalUnit)entity;
         if (unit.group > 0 && unit.team == 1)
         {
            byte group = unit.group;
            if (ScriptVM.counters[group][0] > 0)
            {
               ScriptVM.counters[group][0]--;
            }
         }
      }

      entityActive[slot] = 0;
      entity.release();
   }

   /**
    * Units and buildings take the first free slot in their own range. Any other kind prefers a
    * free generic slot that last held the same kind, falling back to the first free one. A new
    * sequence number in keyHigh makes handles to the slot's previous occupant stale; null means
    * the range is full.
    */
   static Actor allocEntity(int type)
   {
      int slot = -1;

      if (type == 5)
      {
         for (int i = 0; i < 24; i++)
         {
            if (entityActive[i] == 0)
            {
               slot = i;
               break;
            }
         }
      }
      else if (type == 6)
      {
         for (int i = 24; i < 48; i++)
         {
            if (entityActive[i] == 0)
            {
               slot = i;
               break;
            }
         }
      }
      else
      {
         // Prefer a free slot that last held the same type.
         int firstFree = -1;
         for (int i = 48; i < 112; i++)
         {
            if (entityActive[i] == 0)
            {
               if (firstFree == -1)
               {
                  firstFree = i;
               }
               if (entities[i].kind == type)
               {
                  slot = i;
                  break;
               }
            }
         }
         if (slot == -1)
         {
            slot = firstFree;
         }
      }

      if (slot < 0)
      {
         return null;
      }

      Actor entity = entities[slot];
      entity.keyHigh = Actor.nextSequence();
      entity.setKind(type);
      entityActive[slot] = 1;
      return entity;
   }

   /**
    * Buildings are counted at offset index + 10 within the side's block and units at offset index;
    * other kinds are not counted.
    */
   public static void incrementCount(int kind, int index, int side)
   {
      if (kind == 6)
      {
         entityCounts[side * COUNTS_PER_SIDE + (index + 10)]++;
      }
      else
      {
         if (kind != 5)
         {
            return;
         }

         entityCounts[side * COUNTS_PER_SIDE + index]++;
      }
   }

   public static void decrementCount(int kind, int index, int side)
   {
      if (kind == 6)
      {
         entityCounts[side * COUNTS_PER_SIDE + (index + 10)]--;
      }
      else
      {
         if (kind != 5)
         {
            return;
         }

         entityCounts[side * COUNTS_PER_SIDE + index]--;
      }
   }

   /**
    * Returns -1 for kinds other than units and buildings.
    */
   public static int countEntities(int kind, int index, int side)
   {
      if (kind == 6)
      {
         return entityCounts[side * COUNTS_PER_SIDE + (index + 10)];
      }
      else
      {
         if (kind != 5)
         {
            return -1;
         }

         return entityCounts[side * COUNTS_PER_SIDE + index];
      }
   }

   /** Append a draw command and link it into the bucket of its 64x64 cell. */
   private static int enqueueCommand(int x, int y, int spriteSet, int frame, int flags, int layer)
   {
      // Opcode bits 0 to 2 and 6 to 7 come from flags, with the layer in bits 3 to 5. Positions
      // are stored modulo 64 because the cell supplies the rest: a command at (130, 70) stores
      // offsets (2, 6) in cell (2, 1), and with 9 cells per row its bucket starts at short (1 * 9
      // + 2) * 2 = 22.
      int opcode = flags & 0xC7 | (layer & 0x7) << 3;
      int base = commandCount;
      tileCommands[base] = (byte)opcode;
      tileCommands[base + 1] = (byte)(x & 63);
      tileCommands[base + 2] = (byte)(y & 63);
      tileCommands[base + 3] = (byte)spriteSet;
      tileCommands[base + 4] = (byte)frame;
      commandCount += COMMAND_SIZE;

      int bucket = lastBucketIndex = (y >> 6) * cellsWide + (x >> 6) << 1;
      // The new link node is appended at the bucket's tail, so commands in a cell keep file order;
      // the return value is the link node's index.
      tileCommandIndex[commandHeadIndex] = -1;
      tileCommandIndex[commandHeadIndex + 1] = (short)base;
      short firstLink = tileCommandIndex[bucket];
      short lastLink = tileCommandIndex[bucket + 1];

      if (firstLink == -1)
      {
         tileCommandIndex[bucket] = (short)commandHeadIndex;
      }

      if (lastLink != -1)
      {
         tileCommandIndex[lastLink] = (short)commandHeadIndex;
      }

      tileCommandIndex[bucket + 1] = (short)commandHeadIndex;
      return (commandHeadIndex += 2) - 2;
   }

   private static void computeCellBounds(int x, int y, int width, int height)
   {
      // Converts a pixel rectangle into an inclusive range of 64-pixel cells, widened by the same
      // sprite margins used in render and clamped to the map's cells.
      cellMinX = x - 29 >> 6;
      cellMinY = y - 26 >> 6;
      cellMaxX = x + width + 27 >> 6;
      cellMaxY = y + height + 28 >> 6;

      if (cellMinX < 0)
      {
         cellMinX = 0;
      }

      if (cellMinY < 0)
      {
         cellMinY = 0;
      }

      if (cellMaxX >= cellsWide)
      {
         cellMaxX = cellsWide - 1;
      }

      if (cellMaxY >= cellsHigh)
      {
         cellMaxY = cellsHigh - 1;
      }
   }

   /**
    * The background pass takes only commands with flag 0x40, keyed by layer and then command
    * offset, so they keep file order within a layer. The foreground pass takes the others, keyed
    * like entities by layer, y and x. Each result packs cell y, cell x and command offset into
    * location; the lists hold at most 250.
    */
   private static void collectVisible(boolean background)
   {
      for (int cellY = cellMinY; cellY <= cellMaxY; cellY++)
      {
         for (int cellX = cellMinX; cellX <= cellMaxX; cellX++)
         {
            int bucket = cellY * cellsWide + cellX << 1;
            short link = tileCommandIndex[bucket];

            while (link != -1)
            {
               short command = tileCommandIndex[link + 1];
               byte flags = tileCommands[command];
               int layer = flags >> 3 & 0x7;
               int sortKey;

               if (background && (flags & 0x40) != 0)
               {
                  sortKey = (layer & 0x7) << 16 | command;
               }
               else
               {
                  if (background || (flags & 0x40) != 0)
                  {
                     link = tileCommandIndex[link];
                     continue;
                  }

                  int worldX = (cellX << 6) + tileCommands[command + 1];
                  sortKey = (layer & 0x7) << 24 | ((cellY << 6) + tileCommands[command + 2] & 0xFFF) << 12 | worldX & 0xFFF;
               }

               int location = (cellY & 255) << 24 | (cellX & 255) << 16 | command & 65535;
               visibleKeys[visibleCount] = sortKey;
               visibleCommands[visibleCount] = location;
               visibleCount++;
               link = tileCommandIndex[link];
            }
         }
      }
   }

   /**
    * Plain commands rebuild their world position from cell and offset and subtract the view;
    * onScreen adds the 31-pixel playfield offset. Commands with flag 128 instead name an entity
    * slot, high byte in the sprite set field and low byte in the frame field, and that entity
    * draws itself.
    */
   private static void drawCommand(Painter graphics, int location, boolean onScreen)
   {
      int command = location & 0xFFFF;
      byte flags = tileCommands[command];
      byte spriteSet = tileCommands[command + 3];
      byte frame = tileCommands[command + 4];

      if ((flags & 128) == 0)
      {
         int cellTop = location >>> 24 << 6;
         int screenX = (tileCommands[command + 1] & 255) + ((location >> 16 & 255) << 6) - CameraController.viewX;
         int screenY = (tileCommands[command + 2] & 255) + cellTop - CameraController.viewY;

         if (onScreen)
         {
            screenY += 31;
         }

         GameEngine.sprites[spriteSet].drawFrame(frame, screenX, screenY, flags & 0x7);
         return;
      }

      // Entity-backed commands store the pool slot in the sprite fields.
      Actor entity = entities[(spriteSet & 255) << 8 | frame & 255];
      entity.render(graphics);
   }

   /**
    * Reads resources 24 to 34 in order; an exception stops the sequence and leaves later tables as
    * they were. Sizes fix the row layouts: 160 shorts are 8 building types of 20 columns, 130 are
    * 10 unit types of 13, 110 are 10 specials of 11, and 153 are 9 levels of 17.
    */
   static void loadTables()
   {
      try
      {
         Resource stream;
         stream = new Resource(24);
         faction0BuildingStats = null;
         faction0BuildingStats = GameEngine.readShorts(stream, 160, faction0BuildingStats, 0);
         stream.close();
         stream = new Resource(25);
         faction1BuildingStats = null;
         faction1BuildingStats = GameEngine.readShorts(stream, 160, faction1BuildingStats, 0);
         stream.close();
         weaponTable = Resource.load(26);
         stream = new Resource(27);
         unitStats = null;
         unitStats = GameEngine.readShorts(stream, 130, unitStats, 0);
         stream.close();
         targetRates = Resource.load(28);
         System.gc();
         System.gc();
         stream = new Resource(29);
         specialTable = null;
         specialTable = GameEngine.readShorts(stream, 110, specialTable, 0);
         stream.close();
         stream = new Resource(30);
         levelTable = null;
         levelTable = GameEngine.readShorts(stream, 153, levelTable, 0);
         stream.close();
         stream = new Resource(31);
         paletteTable = new int[2][];
         paletteTable[0] = GameEngine.readInts(stream, 11, null);
         paletteTable[1] = GameEngine.readInts(stream, 11, null);
         stream.close();
         stream = new Resource(32);
         GameEngine.menuItems = GameEngine.readShortTable(stream, GameEngine.menuItems);
         stream.close();

         // Entries 2 and 3 of menu row 2 are exchanged after loading.
         short swap = GameEngine.menuItems[2][2];
         GameEngine.menuItems[2][2] = GameEngine.menuItems[2][3];
         GameEngine.menuItems[2][3] = swap;
         stream = new Resource(33);
         GameEngine.menuSoftKeys = GameEngine.readShorts(stream, 28, GameEngine.menuSoftKeys, 0);
         stream.close();
         stream = new Resource(34);
         GameEngine.labelIds = GameEngine.readShorts(stream, 28, GameEngine.labelIds, 0);
         stream.close();
         Resource.release();
         System.gc();
      }
      catch (Exception exception)
      {
      }
   }

   /**
    * Each weapon has 8 byte columns, read as signed values.
    */
   public static int weaponStat(int weapon, int column)
   {
      int n = (weapon << 3) + column;
      return weaponTable[n];
   }

   public static int buildingStat(int faction, int type, int column)
   {
      short[] table = (faction == 0 ? faction0BuildingStats : faction1BuildingStats);
      int n = type * 20 + column;
      return table[n];
   }

   public static int unitStat(int unitType, int column)
   {
      int n = unitType * 13 + column;
      return unitStats[n];
   }

   public static int specialStat(int row, int column)
   {
      int n = row * 11 + column;
      return specialTable[n];
   }

   public static int levelStat(int row, int column)
   {
      int n = row * 17 + column;
      return levelTable[n];
   }

   /** Load and decode the eight building footprints. */
   static void loadFootprints()
   {
      // Footprints come from resources 145 to 152 in the tile map's format: two offset shorts, a
      // byte each for width and height, then two 4-bit cells per byte with every row starting on a
      // fresh byte. The four header values go into footprintParams at index * 4.
      for (int k = 0; k < 8; k++)
      {
         try
         {
            int id = k + 145;

            Resource stream = new Resource(id);
            short offsetX = stream.readShort();
            short offsetY = stream.readShort();

            int width = stream.read() & 255;
            int height = stream.read() & 255;
            int size = width * height;
            int base = k << 2;
            footprintParams[base] = offsetX;
            footprintParams[base + 1] = offsetY;
            footprintParams[base + 2] = (short)width;
            footprintParams[base + 3] = (short)height;
            byte[] collision = footprints[k] = new byte[size];
            boolean readByte = true;
            int bits = 0;
            int offset = 0;

            for (int j = 0; j < height; j++)
            {
               readByte = true;

               for (int i = 0; i < width; i++)
               {
                  if (readByte)
                  {
                     bits = stream.read();
                  }

                  readByte = !readByte;
                  collision[offset + i] = (byte)(bits & 0xF);
                  bits >>= 4;
               }

               offset += width;
            }

            stream.close();
            System.gc();
         }
         catch (Exception exception)
         {
            StringBuffer msg = new StringBuffer("Exception on LoadBuildingCollisionMap(");
            msg.append(k).append("):");
            msg.toString();
         }
      }

      Resource.release();
      System.gc();
   }

   static int footprintParam(int index, int field)
   {
      int n = (index << 2) + field;
      return footprintParams[n];
   }

   static byte[] footprint(int index)
   {
      return footprints[index];
   }

   /**
    * Converts the pixel position plus the footprint offset to tiles and writes each nonzero
    * footprint cell into the map; setTile ignores cells outside the map.
    */
   static void stampFootprint(int x, int y, int index)
   {
      int dx = footprintParam(index, 0);
      int dy = footprintParam(index, 1);
      int width = footprintParam(index, 2);
      int height = footprintParam(index, 3);
      byte[] cells = footprints[index];
      int startX = (x + dx) / 6;
      int startY = (y + dy) / 6;
      int i = 0;

      for (int v = 0; v < height; v++)
      {
         for (int u = 0; u < width; u++)
         {
            if (cells[i] != 0)
            {
               setTile(startX + u, startY + v, cells[i]);
            }

            i++;
         }
      }
   }

   /**
    * Zeroes every map tile under a nonzero footprint cell.
    */
   static void clearFootprint(int x, int y, int index, int value)
   {
      int dx = footprintParam(index, 0);
      int dy = footprintParam(index, 1);
      int width = footprintParam(index, 2);
      int height = footprintParam(index, 3);
      byte[] cells = footprints[index];
      int startX = (x + dx) / 6;
      int startY = (y + dy) / 6;
      int i = 0;

      for (int v = 0; v < height; v++)
      {
         for (int u = 0; u < width; u++)
         {
            if (cells[i] != 0)
            {
               setTile(startX + u, startY + v, 0);
            }

            i++;
         }
      }
   }

   /** Mark the ground around every building of the given side again. */
   static void refreshBuildings(int side)
   {
      for (int i = 24; i < 48; i++)
      {
         if (entityActive[i] == 1)
         {
            Building building = (Building)entities[i];
            if (building.side == side)
            {
               building.revealFog(true);
            }
         }
      }
   }

   /**
    * Winner 0 is a player win. Wins on levels 0 to 2 raise bestLevelA to the next level and wins
    * on 4 to 6 raise bestLevelB, while a win on level 3 raises bestLevelB to at least 4; a win on
    * level 1 sets lastLevel and bestLevelA to 2. Only such wins save; level 7 or a loss only
    * changes state.
    */
   static void updateProgress(int winner)
   {
      if ((GameEngine.missionWon = winner == 0) && currentLevel < 7)
      {
         GameEngine.lastLevel = currentLevel + 1;

         if (currentLevel == 3)
         {
            if (GameEngine.bestLevelB < 4)
            {
               GameEngine.bestLevelB = 4;
            }
         }
         else if (currentLevel < 3)
         {
            if (GameEngine.bestLevelA < GameEngine.lastLevel)
            {
               GameEngine.bestLevelA = GameEngine.lastLevel;
            }
         }
         else if (currentLevel < 7 && GameEngine.bestLevelB < GameEngine.lastLevel)
         {
            GameEngine.bestLevelB = GameEngine.lastLevel;
         }

         GameEngine.saveData();
      }

      GameEngine.setState(7);
   }

   /**
    * Group -1 averages the side's selected living units, otherwise the living members of that
    * group; the integer mean truncates, and -1 means no unit matched.
    */
   static void computeUnitCentroid(int group, int side)
   {
      centroidX = -1;
      centroidY = -1;
      int unitCount = 0;
      int sumX = 0;
      int sumY = 0;
      TacticalUnit unit = null;

      for (int i = 0; i < 24; i++)
      {
         if (entityActive[i] != 1)
         {
            continue;
         }

         unit = (TacticalUnit)entities[i];

         if (unit.team != side)
         {
            continue;
         }

         if (unit.health <= 0)
         {
            continue;
         }

         if ((group != -1 || !unit.selected) && (group == -1 || unit.group != group))
         {
            continue;
         }

         unitCount++;
         sumX = sumX + unit.posX;
         sumY = sumY + unit.posY;
      }

      if (unitCount > 0)
      {
         centroidX = sumX / unitCount;
         centroidY = sumY / unitCount;
      }
   }

   /**
    * A player cooldown is restarted only while it is between 0 and 10 inclusive; an enemy cooldown
    * is always restarted. The new value is 12 times the special's first table column.
    */
   private static void applyCooldown(int side, int special)
   {
      if (side == 0)
      {
         if (SkirmishScreen.cooldowns[special] <= 10 && SkirmishScreen.cooldowns[special] >= 0)
         {
            SkirmishScreen.cooldowns[special] = 12 * specialStat(special, 0);
         }
      }
      else if (side == 1)
      {
         ScriptVM.enemyCooldowns[special] = 12 * specialStat(special, 0);
      }
   }

   /**
    * The cooldown is charged only when a generic slot was free for the strike.
    */
   static void spawnAirStrike(int side, int x, int y)
   {
      Actor actor = allocEntity(106);
      if (actor != null)
      {
         actor.initStrike(x, y);
         applyCooldown(side, 0);
      }
   }

   static void spawnStorm(int side, int x, int y)
   {
      Actor actor = allocEntity(115);
      if (actor != null)
      {
         actor.initStorm(x, y);
         applyCooldown(side, 1);
      }
   }

   /**
    * Hits every active entity within Manhattan distance below range, whatever its side.
    */
   static void applyEffectArea(int x, int y, int range, int damage, int attackType, int attacker)
   {
      for (int i = 0; i < 112; i++)
      {
         if (entityActive[i] != 1)
         {
            continue;
         }

         Actor actor = entities[i];

         int dist = Math.abs(actor.posX - x) + Math.abs(actor.posY - y);
         if (dist >= range)
         {
            continue;
         }

         actor.takeHit(damage, attackType, attacker);
      }
   }

   /**
    * A team can buy while its power demand is below supply and its team cooldown entry 1 is zero;
    * any team other than 0 or 1 gets false.
    */
   public static boolean canBuy(int teamIndex)
   {
      if (teamIndex == 0)
      {
         if (playerPowerDemand >= playerPowerSupply)
         {
            return false;
         }

         if (teamCooldowns[0][1] > 0)
         {
            return false;
         }

         return true;
      }
      else if (teamIndex == 1)
      {
         if (enemyPowerDemand >= enemyPowerSupply)
         {
            return false;
         }

         if (teamCooldowns[1][1] > 0)
         {
            return false;
         }

         return true;
      }
      else
      {
         return false;
      }
   }

   /**
    * Type 18 maps to 19, type 1 with variant 0 maps to 19, and every other pair keeps its type.
    */
   static int remapTileType(int tileType, int tileVariant)
   {
      int n = tileType;

      if (n == 18)
      {
         n = 19;
      }
      else
      {
         if (n != 1)
         {
         }
         else if (tileVariant == 0)
         {
            return 19;
         }
         else
         {
            return n;
         }
      }

      return n;
   }

   static int remapTileFrame(int tileType, int tileVariant)
   {
      if (tileType == 18)
      {
         return tileVariant + 8;
      }

      return tileVariant;
   }

   /** Terrain value of the tile under a pixel position; 15 outside the map. */
   static int tileAtPixel(int x, int y)
   {
      // Pixels become tiles by dividing by 6, and the mask drops the search's closed bit.
      if (x < 0 || y < 0 || x >= mapPixelWidth || y >= mapPixelHeight)
      {
         return 15;
      }

      int n = (y / 6 * mapTilesWide) + x / 6;

      int i = tileMap[n];
      return i & 0x7F;
   }

   static int tileAt(int x, int y)
   {
      if (x < 0 || y < 0 || x >= mapTilesWide || y >= mapTilesHigh)
      {
         return 15;
      }

      int n = y * mapTilesWide + x;

      int i = tileMap[n];
      return i & 0x7F;
   }

   /**
    * The 7-bit mask also clears any closed bit on the written tile.
    */
   static void setTile(int x, int y, int value)
   {
      if (x < 0 || y < 0 || x >= mapTilesWide || y >= mapTilesHigh)
      {
         return;
      }

      int n = y * mapTilesWide + x;
      tileMap[n] = (byte)(value & 0x7F);
   }

   /** Bresenham walk between two actors; cells inside either building's footprint are ignored. */
   static boolean isLineClear(Actor attacker, Actor victim, int maxTerrain)
   {
      // Walks tile cells from the lower end of the major axis up to, but not including, its far
      // end; a steep line swaps axes, so mapIndex then advances by a row per step and by one per
      // minor step. A cell blocks when its raw map byte exceeds maxTerrain and it lies outside
      // both footprints.
      int x1 = attacker.posX / 6;
      int y1 = attacker.posY / 6;
      int x2 = victim.posX / 6;
      int y2 = victim.posY / 6;
      boolean steep = Math.abs(y1 - y2) > Math.abs(x1 - x2);

      if (steep)
      {
         int swap = x1;
         x1 = y1;
         y1 = swap;
         swap = x2;
         x2 = y2;
         y2 = swap;
      }

      if (x1 > x2)
      {
         int swap = x1;
         x1 = x2;
         x2 = swap;
         swap = y1;
         y1 = y2;
         y2 = swap;
      }

      int dxx = x2 - x1;
      int dyy = Math.abs(y2 - y1);
      int err = dxx / 2;
      int yStep = y1 < y2 ? 1 : -1;
      int yy = y1;
      int xx = x1;
      int mapIndex;
      int step;

      if (steep)
      {
         mapIndex = xx * mapTilesWide + yy;
         step = yStep;
      }
      else
      {
         mapIndex = yy * mapTilesWide + xx;
         step = yStep * mapTilesWide;
      }

      for (int column = x1; column < x2; column++)
      {
         boolean overlaps = false;

         if (attacker.kind == 6)
         {
            Building building = (Building)attacker;
            int footprintBase = building.type << 2;
            int left = (attacker.posX + footprintParams[footprintBase]) / 6;
            int top = (attacker.posY + footprintParams[footprintBase + 1]) / 6;
            int right = left + footprintParams[footprintBase + 2];
            int bottom = top + footprintParams[footprintBase + 3];

            // With swapped axes, yy is the real x and column the real y, so they are tested
            // against the footprint's columns and rows in that order.
            if (steep)
            {
               if (yy >= left && yy <= right && column >= top && column <= bottom)
               {
                  overlaps = true;
               }
            }
            else if (column >= left && column <= right && yy >= top && yy <= bottom)
            {
               overlaps = true;
            }
         }

         if (victim.kind == 6)
         {
            Building building = (Building)victim;
            int footprintBase = building.type << 2;
            int left = (victim.posX + footprintParams[footprintBase]) / 6;
            int top = (victim.posY + footprintParams[footprintBase + 1]) / 6;
            int right = left + footprintParams[footprintBase + 2];
            int bottom = top + footprintParams[footprintBase + 3];

            if (steep)
            {
               if (yy >= left && yy <= right && column >= top && column <= bottom)
               {
                  overlaps = true;
               }
            }
            else if (column >= left && column <= right && yy >= top && yy <= bottom)
            {
               overlaps = true;
            }
         }

         if (!overlaps && tileMap[mapIndex] > maxTerrain)
         {
            return false;
         }

         err -= dyy;

         if (err < 0)
         {
            yy += yStep;
            err += dxx;
            mapIndex += step;
         }

         if (steep)
         {
            mapIndex += mapTilesWide;
         }
         else
         {
            mapIndex++;
         }
      }

      return true;
   }

   /** Find a passable tile at or near the given tile; the result goes to pathTileX/pathTileY. */
   static boolean findPathTarget(int x, int y, int maxRadius)
   {
      // Accepts the tile itself if passable, then the eight neighbours starting from a random
      // direction, then diamond rings of growing Manhattan radius up to maxRadius - 1, skipping
      // row and column 0. The tile found is left in pathTileX and pathTileY.
      if (x < 0 || y < 0 || x >= mapTilesWide || y >= mapTilesHigh)
      {
         return false;
      }

      pathTileX = x;
      pathTileY = y;

      int startMap = y * mapTilesWide + x;
      int startTile = tileMap[startMap];

      if (startTile <= 4)
      {
         return true;
      }

      int randomStart = GameEngine.nextRandom() & 7;

      for (int n = 0; n < 8; n++)
      {
         if (tileAt(x + dirDx[randomStart], y + dirDy[randomStart]) <= 4)
         {
            pathTileX = x + dirDx[randomStart];
            pathTileY = y + dirDy[randomStart];
            return true;
         }

         randomStart = randomStart + 1 & 7;
      }

      for (int radius = 2; radius < maxRadius; radius++)
      {
         for (int dx = -radius; dx <= radius; dx++)
         {
            if (x + dx < 1)
            {
               continue;
            }

            if (x + dx > mapTilesWide - 1)
            {
               continue;
            }

            for (int dy = -radius; dy <= radius; dy++)
            {
               if (y + dy < 1)
               {
                  continue;
               }

               if (y + dy > mapTilesHigh - 1)
               {
                  continue;
               }

               if (Math.abs(dx) + Math.abs(dy) != radius)
               {
                  continue;
               }

               if (tileAt(x + dx, y + dy) <= 4)
               {
                  pathTileX = x + dx;
                  pathTileY = y + dy;
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Several marks before an update merge into one bounding rectangle, which update redraws into
    * the tile buffer once.
    */
   static void markDirty(int[] bounds)
   {
      rectDirty = true;
      GameEngine.unionBounds(dirtyRect, dirtyRect, bounds);
   }

   /** Redraw whole columns of the tile buffer, split where the rows wrap. */
   private static void shiftColumns(int column, int count, int worldColumn)
   {
      // When the rows wrap at subY, buffer rows 0 to subY - 1 hold world rows from chunkY +
      // BUFFER_ROWS - subY on, so the strip is drawn in two parts.
      if (subY > 0)
      {
         drawTileRegion(column, 0, count, subY, worldColumn, chunkY + Config.BUFFER_ROWS - subY);
         drawTileRegion(column, subY, count, Config.BUFFER_ROWS - subY, worldColumn, chunkY);
         return;
      }

      drawTileRegion(column, 0, count, Config.BUFFER_ROWS, worldColumn, chunkY);
   }

   /** Redraw whole rows of the tile buffer, split where the columns wrap. */
   private static void shiftRows(int row, int count, int worldRow)
   {
      if (subX > 0)
      {
         drawTileRegion(0, row, subX, count, chunkX + Config.BUFFER_COLUMNS - subX, worldRow);
         drawTileRegion(subX, row, Config.BUFFER_COLUMNS - subX, count, chunkX, worldRow);
         return;
      }

      drawTileRegion(0, row, Config.BUFFER_COLUMNS, count, chunkX, worldRow);
   }

   /**
    * Fills the tiles of a whole-cell buffer area, then finishRegion adds the background commands
    * and buildings of the matching world area.
    */
   private static void drawTileRegion(int column, int row, int columns, int rows, int worldColumn, int worldRow)
   {
      int left = column * 18;
      int top = row * 18;
      int width = columns * 18;
      int height = rows * 18;
      int worldX = worldColumn * 18;
      int worldY = worldRow * 18;
      bufferPainter.setClip(left, top, width, height);
      Sprite.prepare(bufferPainter);

      if (columns == 1)
      {
         int end = top + height;

         for (int y = top; y < end; y += 18)
         {
            drawTileAt(left, y);
         }
      }
      else if (rows == 1)
      {
         int end = left + width;

         for (int x = left; x < end; x += 18)
         {
            drawTileAt(x, top);
         }
      }
      else
      {
         int right = left + width;
         int bottom = top + height;

         for (int y = top; y < bottom; y += 18)
         {
            for (int x = left; x < right; x += 18)
            {
               drawTileAt(x, y);
            }
         }
      }

      finishRegion(left, top, width, height, worldX, worldY);
   }

   private static void drawTileRect(int destX, int destY, int width, int height, int worldX, int worldY, boolean onScreen)
   {

      // Large areas are split in halves before drawing.
      while (width * height > 3888)
      {
         if (width > height)
         {
            drawTileRect(destX, destY, width >> 1, height, worldX, worldY, onScreen);
            drawTileRect(destX + (width >> 1), destY, width - (width >> 1), height, worldX + (width >> 1), worldY, onScreen);
            return;
         }

         drawTileRect(destX, destY, width, height >> 1, worldX, worldY, onScreen);
         destY += height >> 1;
         worldY += height >> 1;
         height -= height >> 1;
      }

      bufferPainter.setClip(destX, destY, width, height);
      Sprite.prepare(bufferPainter);
      // Tile fills start on the 18-pixel world grid: worldX 100 lies in column 5, which starts at
      // 90, so filling begins 10 pixels left of destX and the clip trims it.
      int worldColumn = worldX / 18;
      int worldRow = worldY / 18;
      int startY = worldRow * 18 - worldY + destY;
      int startX = worldColumn * 18 - worldX + destX;

      for (int y = startY; y < height + destY; y += 18)
      {
         for (int x = startX; x < width + destX; x += 18)
         {
            drawTileAt(x, y);
         }
      }

      finishRegion(destX, destY, width, height, worldX, worldY);
      Sprite.drawMode = 0;
   }

   /** Draw the background commands and buildings of a world area into the tile buffer. */
   private static void finishRegion(int left, int top, int width, int height, int worldX, int worldY)
   {
      // Moving the camera so that worldX maps to buffer x left lets drawCommand's screen
      // arithmetic produce buffer coordinates; the view is restored afterwards.
      int savedViewX = CameraController.viewX;
      int savedViewY = CameraController.viewY;
      CameraController.viewX = worldX - left;
      CameraController.viewY = worldY - top;
      computeCellBounds(worldX, worldY, width, height);
      visibleCount = 0;
      collectVisible(true);
      GameEngine.sort(visibleKeys, visibleCommands, 0, visibleCount - 1);

      for (int i = 0; i < visibleCount; i++)
      {
         drawCommand(null, visibleCommands[i], false);
      }

      for (int i = 24; i < 48; i++)
      {
         if (entityActive[i] == 1)
         {
            Building building = (Building)entities[i];
            if (building.posX >= worldX - 29 && building.posY >= worldY - 26 && building.posX <= worldX + width + 29 + 27 && building.posY <= worldY + height + 26 + 28)
            {
               building.render(null);
            }
         }
      }

      CameraController.viewX = savedViewX;
      CameraController.viewY = savedViewY;
   }

   private static void drawTileAt(int x, int y)
   {
      // Every tile is a solid 18-pixel square of one fixed colour.
      bufferPainter.setColor(34816);
      bufferPainter.fillRect(x, y, 18, 18);
   }


   public static int startPathSearch(int startX, int startY, int goalX, int goalY)
   {
      // Requests between different portal regions are refused with -1, as is a full ring; at most
      // 19 requests can be pending because the tail may not reach the head.
      int startRegion = findPortal(startX, startY);
      int goalRegion = findPortal(goalX, goalY);

      if (startRegion != -1 && goalRegion != -1 && startRegion != goalRegion)
      {
         return -1;
      }

      int entry = (pathTail + 6) % 120;

      if (entry == pathHead)
      {
         return -1;
      }

      pathTail = entry;
      // An entry is six shorts: state (0 queued, 1 searching, 2 done, -1 released), start x and y,
      // goal x and y in pixels, and the path length in bytes, -1 until a path is stored. Its
      // offset is the handle callers keep.
      pathQueue[entry] = 0;
      pathQueue[entry + 1] = (short)startX;
      pathQueue[entry + 2] = (short)startY;
      pathQueue[entry + 3] = (short)goalX;
      pathQueue[entry + 4] = (short)goalY;
      pathQueue[entry + 5] = -1;
      return entry;
   }

   /**
    * A request still queued is updated in place; otherwise it is released and replaced by a new
    * entry, so callers must keep the returned handle.
    */
   public static int queuePathRequest(int entry, int startX, int startY, int goalX, int goalY)
   {
      if (entry >= 0 && entry < 120)
      {
         if (pathQueue[entry] == 0)
         {
            pathQueue[entry + 1] = (short)startX;
            pathQueue[entry + 2] = (short)startY;
            pathQueue[entry + 3] = (short)goalX;
            pathQueue[entry + 4] = (short)goalY;
            return entry;
         }

         releasePathEntry(entry);
         return startPathSearch(startX, startY, goalX, goalY);
      }

      return -1;
   }

   /**
    * Releasing the entry being searched stops the search; the leftover nodes make the next update
    * clear their closed marks.
    */
   private static void releasePathEntry(int entry)
   {
      if (pathQueue[entry] == 1)
      {
         pathSearchActive = false;
      }

      pathQueue[entry] = -1;
   }

   public static int pathState(int entry)
   {
      return pathQueue[entry];
   }

   /** Copy the tail of a finished path into the given buffer. */
   public static int readPathData(int entry, byte[] dest)
   {
      byte[] source = pathBuffers[entry / 6];
      int capacity = dest.length;
      int from = 0;
      int count = 0;
      short stored = pathQueue[entry + 5];

      if (stored > capacity)
      {
         from = stored - capacity;
      }

      while (from < stored)
      {
         dest[count] = source[from];
         from++;
         count++;
      }

      return count - 2;
   }

   /**
    * Returns the node's short offset, which is the value stored in parent links and the open list.
    */
   private static int addSearchNode(int tile, int cost, int estimate, int parent)
   {
      if (searchNodeCount >= SEARCH_NODE_MAX)
      {
         pathQueue[pathHead] = 2;
         pathSearchActive = false;
         return -1;
      }
      int base = searchNodeCount << 2;
      searchNodes[base] = (short)tile;
      searchNodes[base + 1] = (short)cost;
      searchNodes[base + 2] = (short)estimate;
      searchNodes[base + 3] = (short)parent;
      searchNodeCount++;
      return base;
   }

   private static int queuePathNode(int node)
   {
      if (openNodeCount >= SEARCH_OPEN_MAX)
      {
         releasePathEntry(pathHead);
         pathQueue[pathHead] = 2;
         return -1;
      }
      else
      {
         openNodes[openNodeCount++] = (short)node;
         return openNodeCount - 1;
      }
   }

   /**
    * Returns the region of the first portal whose inclusive rectangle contains the pixel, or -1.
    */
   private static int findPortal(int x, int y)
   {
      short region = -1;
      int end = portalCount * 6;
      for (int base = 0; base < end; base += 6)
      {
         if (x >= portalRects[base + 1] && x <= portalRects[base + 3] && y >= portalRects[base + 2] && y <= portalRects[base + 4])
         {
            region = portalRects[base + 5];
            break;
         }
      }
      return region;
   }

   private static final int COMMAND_SIZE = 5;
   private static final int SEARCH_OPEN_MAX = 400;
   private static final int SEARCH_NODE_MAX = 1200;
   private static final int COUNTS_PER_SIDE = 18;

   public static int currentLevel = -1;
   static int playerFaction;
   static int paletteIndex;
   static int playerPowerSupply;
   static int playerPowerDemand;
   static int playerFunds;
   static int playerUnits;
   static int playerUnitLimit;
   static int playerBuildings;
   static int playerBuildingLimit;
   static int enemyPowerSupply;
   static int enemyPowerDemand;
   static int enemyFunds;
   static int enemyUnits;
   static int enemyUnitLimit;
   static int enemyBuildings;
   public static int lockedBuildings;
   public static int lockedUnits;
   public static int lockedSpecials;
   static int currentGroup;
   /**
    * Indexed by group number; -1 marks a group without a leader.
    */
   private static int[] groupLeaders = new int[3];
   static int elapsedTime;
   private static long lastTickTime;
   static int frameCounter;
   /**
    * Nonzero pauses entity thinking, team cooldowns and frameCounter in update.
    */
   static int pauseCount = 0;
   static int savedPauseCount = 0;
   static boolean groupSwitchEnabled = true;
   public static boolean cooldownsActive = false;
   static int activeTrigger = -1;

   static Actor[] entities;
   static byte[] entityActive;

   private static int[] entityCounts;
   public static short[][] teamCooldowns;
   private static byte[] tileCommands = null;
   private static short[] tileCommandIndex = null;
   private static int commandHeadIndex = 0;
   private static int commandCount = 0;
   private static int commandBuilt = 0;
   private static int lastBucketIndex = 0;
   private static int cellMinX;
   private static int cellMinY;
   private static int cellMaxX;
   private static int cellMaxY;
   private static int[] visibleKeys = new int[250];
   private static int[] visibleCommands = new int[250];
   private static int visibleCount = 0;
   private static int[] drawSortKeys = new int[100];
   private static int[] drawSortIndices = new int[100];
   private static int drawSortCount = 0;

   static short[] faction1BuildingStats;
   static short[] faction0BuildingStats;
   private static byte[] weaponTable;
   static short[] unitStats;
   static byte[] targetRates;
   private static short[] specialTable;
   private static short[] levelTable;
   static int[][] paletteTable;
   static int dirtyMinX;
   static int hitModifier;

   private static short[] footprintParams = new short[32];
   private static byte[][] footprints = new byte[8][];

   static int centroidX;
   static int centroidY;

   public static byte[] coarseMap;
   public static int coarseWide;
   private static int coarseHigh;
   private static int coarseCount;
   public static int mapPixelWidth;
   public static int mapPixelHeight;
   private static int cellsWide;
   private static int cellsHigh;
   public static byte[] tileMap;
   public static int mapTilesWide;
   public static int mapTilesHigh;
   private static int mapTileCount;
   static int pathTileX;
   static int pathTileY;

   /**
    * The eight neighbour directions, four orthogonal then four diagonal.
    */
   private static int[] dirDx = {0, -1, 0, 1, -1, -1, 1, 1};
   private static int[] dirDy = {-1, 0, 1, 0, -1, 1, 1, -1};
   private static int[] dirtyRect = new int[5];
   private static boolean rectDirty = false;

   public static Picture bufferImage;
   public static Painter bufferPainter;
   private static boolean viewDirty;
   /**
    * Buffer scroll state: world coarse cell at the buffer's top-left, and the buffer column and
    * row where that cell is stored.
    */
   private static int chunkX;
   private static int chunkY;
   private static int subX;
   private static int subY;

   /**
    * Twenty six-short entries used as a ring; pathHead is the entry being processed and pathTail
    * the last one queued.
    */
   private static short[] pathQueue = new short[120];
   private static int pathHead = 0;
   private static int pathTail = 0;
   private static byte[][] pathBuffers = new byte[20][128];
   private static boolean pathSearchActive = false;
   /**
    * 1200 nodes of four shorts each.
    */
   private static short[] searchNodes = new short[4800];
   private static int searchNodeCount = 0;
   private static short[] openNodes = new short[SEARCH_OPEN_MAX];
   private static int openNodeCount = 0;
   private static int pathStartX = 0;
   private static int pathStartY = 0;
   private static int pathStartIndex = 0;
   private static int pathGoalX = 0;
   private static int pathGoalY = 0;
   private static int pathGoalIndex = 0;
   private static short[] portalRects = new short[60];
   private static int portalCount;
}
