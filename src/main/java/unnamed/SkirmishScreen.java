/*
 * Runs the in-match player interface as a small state machine: update() advances it once per tick
 * and paint() draws it. curState switches between the map view, the build menu, the
 * group-assignment picker, the paged message box and a letterbox view. Inside the build menu,
 * subMode switches between browsing, choosing a group for a new unit, placing a building and
 * aiming a special. refreshItems fills the per-tab menus by filtering id lists through enabled bit
 * masks and building requirements, and selectionShift keeps the chosen slot, the scroll window and
 * the tooltip text in step. Messages queued by enqueueMessage set pauseCount and return to the
 * saved state and sub-mode once the last one is dismissed.
 */
package unnamed;

// Skirmish play screen: HUD, build menus, placement cursor and the message queue.
public final class SkirmishScreen implements Config {

    /**
     * Screen state. 0 passes to 1 on its first update, 1 is the map view, 2 the build menu, 3
     * group assignment, 4 the message box and 5 a letterbox view; change it through setState so
     * the entry work runs.
     */
    public static int curState = 0;
    /**
     * State to return to when the message queue empties; saved by enqueueMessage just before it
     * enters state 4.
     */
    private static int returnState;
    /**
     * Sub-mode of state 2: 0 browses slots, 1 picks a group for a unit, 2 places a building and 3
     * aims a special. Change it through setSubMode, which runs exit and entry work.
     */
    public static int subMode;
    private static int returnMode;
    /**
     * Open menu tab: 0 holds buildings, 1 units and 2 specials, matching the stat lookups that
     * refreshItems makes for each tab.
     */
    public static int currentTab = 1;
    /**
     * Group shown as chosen while ordering a unit in sub-mode 1; kept between 1 and 2 by the left
     * and right keys.
     */
    public static int selectedGroup = 1;
    /**
     * Ticks that key 32 has been held since its last press; past 16 it opens group assignment,
     * provided the camera has a selection.
     */
    private static short holdTicks;
    /**
     * Ticks since key 32 was last up, capped at 6; a press that comes while this is below 6 counts
     * as a double tap.
     */
    private static short tapTicks;
    /**
     * Set by a double tap so that the hold and the release that follow neither open the picker nor
     * cycle groups; cleared on release.
     */
    private static boolean cameraJumped;
    /**
     * currentGroup as it was on entering state 3; restored whether the assignment is confirmed or
     * cancelled.
     */
    private static int savedGroup;
    public static boolean softKeyHighlight;
    /**
     * When true, the group for a new unit cannot be changed and the selector draws only the chosen
     * row, without arrows.
     */
    public static boolean locked = false;
    public static int selectedBuilding;
    /**
     * Cell grid of the building being placed, gridWidth by gridHeight in row-major order. Cells
     * equal to 12 are tested by canPlaceAt, and cells above 4 are drawn in the preview.
     */
    private static byte[] footprint = null;
    /**
     * Footprint offsets in pixels. They are added to the cursor before dividing into 6-pixel tiles
     * and subtracted again to get the snapped spawn position.
     */
    private static int offsetX;
    private static int offsetY;
    private static int gridWidth;
    private static int gridHeight;
    private static int pendingIndex = -1;
    /**
     * Camera position when the menu opened. Leaving sub-mode 1 moves the camera back here after it
     * has followed a group leader.
     */
    private static int savedViewX = 0;
    private static int savedViewY = 0;
    /**
     * Ticks left before the camera centres on the chosen group's leader in sub-mode 1; every group
     * change sets it back to 14.
     */
    private static int focusDelay = 0;
    /**
     * Countdown shown in the view area while positive, drawn as clock / 12; update lowers it by
     * one each tick.
     */
    public static int clock = 0;
    /**
     * Signed count of consecutive ticks a tab key has been held in one direction; reaching 2 or -2
     * changes the tab.
     */
    private static byte tabNudge = 0;
    /**
     * The top bar is repainted only while this is set; saveSnapshot sets it and drawTopBar clears
     * it.
     */
    private static boolean hudDirty = true;
    /**
     * Palette read by the drawing code; the entries used here lie between indices 1 and 10.
     */
    public static int[] colors;
    /**
     * Figures last drawn on the top bar. Each tick update compares them with the live values and
     * calls saveSnapshot on any difference.
     */
    private static int drawnFunds = -1;
    private static int drawnPowerDemand = -1;
    private static int drawnPowerSupply = -1;
    private static int drawnUnitCount = -1;
    private static int drawnBuildingCount = -1;
    // per tab: item ids on offer; an id + 50 marks an item whose requirements are not met
    public static byte[][] itemIds = new byte[3][10];
    /**
     * Number of filled entries of itemIds per tab. The menu opens only if at least one tab has a
     * slot.
     */
    private static byte[] slotCount = new byte[3];
    /**
     * Per tab, bit n set means item id n may be offered. reset sets these from the locked masks,
     * and enableItems and disableItems change them.
     */
    private static int[] enabledMask = new int[3];
    /**
     * Per tab, the chosen index into itemIds, or -1 when nothing is chosen.
     */
    public static byte[] selectedSlot = new byte[3];
    /**
     * Per tab, the index of the first of the five visible rows; selectionShift keeps the selected
     * slot inside that window.
     */
    private static byte[] scrollOffset = new byte[3];
    // item ids per tab and faction
    private static byte[][][] itemTables;
    /**
     * Length of each itemTables list, indexed tab * 2 + faction: entries 2 and 3 belong to the
     * unit lists and entries 4 and 5 to the specials.
     */
    private static byte[] itemListSizes;
    /**
     * Per special id (0 and 1), ticks until it can be used: -1 while not armed and 0 when ready.
     * It is drawn as cooldown / 12 split by 60 around a colon.
     */
    public static int[] cooldowns;
    public static int selectedSpecial;
    /**
     * Height in pixels of the top black band. It moves by 3 per tick toward 30 while
     * letterboxShown is set and toward 0 otherwise; the bottom band is half as tall.
     */
    private static int letterboxHeight;
    private static boolean letterboxShown;
    /**
     * Line table that Text.wrap fills for a locked item's detail text; element 0 holds the line
     * count, which is copied to descLineCount.
     */
    private static short[] descLines;
    private static int descLineCount;
    /**
     * First text id of the current tab's names: 33 + faction * 8 for buildings, 23 for units and
     * 49 for specials.
     */
    private static int labelBase;
    /**
     * Horizontal scroll of an over-wide name in the tooltip; update moves it by swingDir each tick
     * in sub-mode 0 and reverses swingDir at either bound.
     */
    private static int swing;
    private static int swingDir;
    private static com.ea.sdk.TextBuffer nameLabel;
    private static com.ea.sdk.TextBuffer detailLabel;
    private static com.ea.sdk.TextBuffer cooldownLabel;
    /**
     * Text id currently loaded into nameLabel. The name and the cost text are fetched again only
     * when the selection maps to a different id; -1 forces a fetch.
     */
    private static int labelIndex;
    private static com.ea.sdk.TextBuffer messageText;
    private static com.ea.sdk.TextBuffer pageLabel;
    /**
     * Ring slot of the message on screen, or of the last one shown; -1 before any message.
     */
    private static int queueHead;
    /**
     * Next free slot of the five-slot ring. (queueTail - queueHead + 5) % 5 == 1 means no message
     * is waiting after the head.
     */
    private static int queueTail;
    /**
     * Parallel per-slot queue arrays. They hold the title text id (-1 for none), the text id,
     * flags, line limit, mode and key delay of each queued message.
     */
    private static short[] msgTitles;
    private static short[] msgTextIds;
    private static short[] msgFlags;
    private static short[] msgMaxLines;
    private static short[] msgModes;
    private static short[] msgDelays;
    /**
     * Lines shown per page of the current message: the smaller of its line count and
     * messageMaxLines - 2.
     */
    private static int linesPerPage;
    private static int currentPage;
    private static int pageCount;
    private static int messageMaxLines;
    /**
     * Mode of the shown message. Mode 1 keeps the box at full page height on a short last page;
     * with bit 4 set, pending key presses are not flushed when the message opens.
     */
    private static int messageMode;
    /**
     * Ticks the shown message ignores keys after it opens; advanceQueue loads it from the
     * message's queue slot.
     */
    private static int messageDelay;
    /**
     * Line table from Text.wrap for the shown message; element 0 holds the total line count.
     */
    private static short[] messageLines;

    static {
        // First index is the tab, second the faction. The building lists are empty because
        // refreshItems uses ids 0 to 7 directly for tab 0.
        itemTables = new byte[][][]{
            {{}, {}},
            {{0, 2, 1, 3}, {6, 7, 9, 8}},
            {{0}, {1}},
        };
        itemListSizes = new byte[]{0, 0, 4, 4, 1, 1};
        descLines = new short[128];
        labelBase = 0;
        swing = 0;
        swingDir = 0;
        nameLabel = new com.ea.sdk.TextBuffer("");
        detailLabel = new com.ea.sdk.TextBuffer("");
        cooldownLabel = new com.ea.sdk.TextBuffer("");
        labelIndex = -1;
        messageText = new com.ea.sdk.TextBuffer();
        pageLabel = new com.ea.sdk.TextBuffer();
        queueHead = -1;
        queueTail = 0;
        msgTitles = new short[5];
        msgTextIds = new short[5];
        msgFlags = new short[5];
        msgMaxLines = new short[5];
        msgModes = new short[5];
        msgDelays = new short[5];
        messageMaxLines = 0;
        messageMode = 0;
        messageDelay = 28;
        messageLines = new short[128];
    }

    // initialise this state's variables at the skirmish start
    public static void init() {
        reset();
        selectedGroup = 1;
        curState = 0;
        holdTicks = 0;
        tapTicks = 6;
        cameraJumped = false;
        softKeyHighlight = false;
        cooldowns = new int[2];
        for (int i = 0; i < 2; i++) {
            cooldowns[i] = -1;
        }
        clock = 0;
        letterboxHeight = 0;
        letterboxShown = false;
        saveSnapshot();
    }

    /**
     * Clears every tab's slots and selection, then enables every item id whose bit is not set in
     * the matching locked mask. Only the low 16 bits are read, so all bits above 15 end up set.
     * itemIds is not rebuilt here; refreshItems does that.
     */
    public static void reset() {
        for (int tab = 0; tab < 3; tab++) {
            enabledMask[tab] = 0;
            selectedSlot[tab] = 0;
            scrollOffset[tab] = 0;
            slotCount[tab] = 0;
        }
        tabNudge = 0;
        enabledMask[0] = ~(GameWorld.lockedBuildings & 0xffff);
        enabledMask[1] = ~(GameWorld.lockedUnits & 0xffff);
        enabledMask[2] = ~(GameWorld.lockedSpecials & 0xffff);
        letterboxHeight = 0;
        letterboxShown = false;
    }

    public static void update() {
        // Special cooldowns count down only while canBuy(0) holds; -1 (not armed) and 0 (ready)
        // are left as they are.
        for (int i = 0; i < 2; i++) {
            if (cooldowns[i] > 0 && GameWorld.canBuy(0)) {
                cooldowns[i]--;
            }
        }
        if (clock > 0) {
            clock--;
        }
        // From 0 the band reaches 30 in ten ticks. drawTopBar skips its repaint while the band has
        // height, so reaching 0 on the way down marks the bar dirty again.
        if (letterboxShown) {
            if (letterboxHeight < 30) {
                letterboxHeight += 3;
            }
            if (letterboxHeight > 30) {
                letterboxHeight = 30;
            }
        } else if (letterboxHeight > 0 && (letterboxHeight -= 3) <= 0) {
            letterboxHeight = 0;
            saveSnapshot();
        }
        // Any change in the figures on the top bar, even one made outside this class, schedules a
        // repaint on the next paint.
        if (GameWorld.playerFunds != drawnFunds || GameWorld.playerPowerDemand != drawnPowerDemand
                || GameWorld.playerPowerSupply != drawnPowerSupply || GameWorld.playerUnits != drawnUnitCount
                || GameWorld.playerBuildings != drawnBuildingCount) {
            saveSnapshot();
        }
        states: switch (curState) {
            // State 0 lasts only one tick; it exists so that setState(1) runs its entry work.
            case 0:
                setState(1, true);
                return;
            case 1:
                {
                    // This mask is the union of the three masks that setState tests to pick the
                    // opening tab (128 + 131072 + 262144).
                    int menuKeys = 393344;
                    // A press while tapTicks is still below 6 is a double tap, which centres the
                    // camera on the current group's leader.
                    if (GameWorld.groupSwitchEnabled && com.ea.sdk.SDKCanvas.isPressed(32)) {
                        holdTicks = 0;
                        // a quick second tap centres the camera on the group leader
                        if (tapTicks < 6) {
                            TacticalUnit leader;
                            if (GameWorld.groupLeader(GameWorld.currentGroup) != -1
                                    && (leader = (TacticalUnit) GameWorld.findEntityByHandle(GameWorld.groupLeader(GameWorld.currentGroup))) != null) {
                                // Centres the view on the leader, then clamps it to the map. For
                                // example, with a view 100 pixels wide, a leader at x 30 gives 30
                                // - 50 = -20, which is clamped to 0.
                                int x = leader.posX - (Config.viewWidth >> 1);
                                int y = leader.posY - (Config.viewHeight >> 1);
                                if (x < 0) {
                                    x = 0;
                                }
                                if (x > GameWorld.mapPixelWidth - Config.viewWidth) {
                                    x = GameWorld.mapPixelWidth - Config.viewWidth;
                                }
                                if (y < 0) {
                                    y = 0;
                                }
                                if (y > GameWorld.mapPixelHeight - Config.viewHeight) {
                                    y = GameWorld.mapPixelHeight - Config.viewHeight;
                                }
                                CameraController.setTarget(x, y);
                            }
                            // Set even when the group has no leader, so the release that follows
                            // this press does not also cycle groups.
                            cameraJumped = true;
                            // Filling tapTicks to 6 makes a third quick press start a new tap
                            // rather than another jump.
                            tapTicks = 6;
                        } else {
                            // First press of a possible double tap. tapTicks counts up only while
                            // the key is not held, so the 6-tick window runs from the release.
                            tapTicks = 0;
                        }
                    }
                    if (GameWorld.groupSwitchEnabled && com.ea.sdk.SDKCanvas.isHeld(32)) {
                        // Holding for more than 16 ticks opens group assignment, but only when no
                        // double tap came first and the camera has a selection.
                        if (!cameraJumped && ++holdTicks > 16 && CameraController.hasSelection) {
                            holdTicks = 0;
                            setState(3, true);
                        }
                    } else if (++tapTicks > 6) {
                        tapTicks = 6;
                    }
                    if (GameWorld.groupSwitchEnabled && com.ea.sdk.SDKCanvas.isReleased(32)) {
                        // A short press releases with holdTicks above 0 and cycles currentGroup
                        // through 1 and 2, skipping groups with no leader. Wrapping past 2 goes
                        // back to 1, so this loop never selects group 0.
                        if (!cameraJumped && holdTicks > 0 && hasOtherGroup()) {
                            do {
                                if (++GameWorld.currentGroup >= 3) {
                                    GameWorld.currentGroup = 1;
                                }
                            } while (GameWorld.groupLeader(GameWorld.currentGroup) == -1);
                            CameraController.applyGroupSelection();
                        }
                        cameraJumped = false;
                        holdTicks = 0;
                    }
                    CameraController.updateCursor();
                    // The menu opens only when some tab has at least one slot.
                    if (com.ea.sdk.SDKCanvas.isPressed(menuKeys) && (slotCount[1] > 0 || slotCount[0] > 0 || slotCount[2] > 0)) {
                        setState(2, true);
                    }
                    return;
                }
            case 2:
                {
                    int menuKeys = 393344;
                    // The same menu keys that opened the menu close it, resetting the name scroll
                    // and the camera mode.
                    if (com.ea.sdk.SDKCanvas.isPressed(menuKeys)) {
                        swing = 0;
                        CameraController.setMode(0);
                        setState(1, true);
                        break;
                    }
                    // Tab switching and the close key are ignored while placing a building or
                    // aiming a special; those sub-modes read the same close key as their own
                    // cancel.
                    if (subMode != 2 && subMode != 3) {
                        // These keys are tested with isHeld, so switchTab runs every tick; it
                        // changes the tab on every second tick. tabNudge reads 0 only right after
                        // a change, and only then is the new tab's selection refreshed.
                        if (com.ea.sdk.SDKCanvas.isHeld(2052)) {
                            switchTab(-1);
                            if (tabNudge == 0) {
                                selectionShift(currentTab, 0);
                                swing = 0;
                            }
                            setSubMode(0);
                        } else if (com.ea.sdk.SDKCanvas.isHeld(8200)) {
                            switchTab(1);
                            if (tabNudge == 0) {
                                selectionShift(currentTab, 0);
                                swing = 0;
                            }
                            setSubMode(0);
                        } else {
                            // Neither tab key is held, so the nudge count restarts and the next
                            // press needs two ticks again.
                            tabNudge = 0;
                        }
                        // Mask 524320 includes bit 32, the group key of state 1.
                        if (com.ea.sdk.SDKCanvas.isReleased(524320)) {
                            CameraController.setMode(0);
                            setState(1, true);
                            break;
                        }
                    }
                    byte[] items = itemIds[currentTab];
                    switch (subMode) {
                        case 0:
                            {
                                // Moves the selection by one slot with wrap-around; the second
                                // call with step 0 runs selectionShift again on the new slot.
                                if (com.ea.sdk.SDKCanvas.isReleased(513)) {
                                    selectionShift(currentTab, -1);
                                    selectionShift(currentTab, 0);
                                } else if (com.ea.sdk.SDKCanvas.isReleased(32770)) {
                                    selectionShift(currentTab, 1);
                                    selectionShift(currentTab, 0);
                                } else if (com.ea.sdk.SDKCanvas.isReleased(4112) && selectedSlot[currentTab] != -1) {
                                    // An id of 50 or more marks a locked item, which cannot be
                                    // chosen.
                                    if (items[selectedSlot[currentTab]] >= 50) {
                                        break;
                                    }
                                    // Building placement opens only below the building limit;
                                    // units also need the unit limit not reached and canBuy(0);
                                    // specials need a cooldown of exactly 0 and canBuy(0).
                                    if (currentTab == 0) {
                                        if (GameWorld.playerBuildings == GameWorld.playerBuildingLimit) {
                                            break;
                                        }
                                        setSubMode(2);
                                    } else if (currentTab == 1) {
                                        if (GameWorld.playerUnits == GameWorld.playerUnitLimit) {
                                            break;
                                        }
                                        if (GameWorld.canBuy(0)) {
                                            setSubMode(1);
                                        }
                                    } else if (currentTab == 2 && cooldowns[items[selectedSlot[currentTab]]] == 0
                                            && GameWorld.canBuy(0)) {
                                        setSubMode(3);
                                    }
                                }
                                // scroll a name that is wider than the label back and forth
                                int nameWidth;
                                // A name wider than labelMaxWidth - 5 bounces between two bounds.
                                // With a name 80 wide and labelMaxWidth 60, the excess is 25, so
                                // swing turns at -12 and at 20. While swingDir is 0, the name
                                // stays where it is.
                                if (nameLabel != null
                                        && (nameWidth = com.ea.sdk.Text.width(nameLabel)) > Config.labelMaxWidth - 5) {
                                    if (swing < -((nameWidth - Config.labelMaxWidth + 5) / 2)) {
                                        swingDir = -swingDir;
                                    } else if (swing > (nameWidth - Config.labelMaxWidth + 5 + 15) / 2) {
                                        swingDir = -swingDir;
                                    }
                                    swing += swingDir;
                                    break states;
                                }
                                break;
                            }
                        case 1:
                            {
                                int leaderId;
                                // Reaching 0 centres the camera on the chosen group's leader; any
                                // other value, including below 0, does nothing.
                                if (--focusDelay == 0 && (leaderId = GameWorld.groupLeader(selectedGroup)) != -1) {
                                    CameraController.focusOn(leaderId);
                                }
                                // Left and right change the chosen group within 1 and 2 and
                                // restart the 14-tick focus delay; both are ignored while locked
                                // is set.
                                if (com.ea.sdk.SDKCanvas.isReleased(513) && !locked) {
                                    if (selectedGroup > 1) {
                                        selectedGroup--;
                                    }
                                    focusDelay = 14;
                                    break states;
                                }
                                if (com.ea.sdk.SDKCanvas.isReleased(32770) && !locked) {
                                    if (selectedGroup < 2) {
                                        selectedGroup++;
                                    }
                                    focusDelay = 14;
                                    com.ea.sdk.SDKCanvas.flushKeys(0);
                                    break states;
                                }
                                // Training needs the stat-9 cost within funds and room under the
                                // unit limit. The first building that findBuilding returns for the
                                // unit trains it, but only once that building's team cooldown is 0
                                // or less.
                                if (com.ea.sdk.SDKCanvas.isReleased(4112)) {
                                    byte unitId = itemIds[currentTab][selectedSlot[currentTab]];
                                    int cost = GameWorld.unitStat(unitId, 9);
                                    if (cost <= GameWorld.playerFunds && GameWorld.playerUnits < GameWorld.playerUnitLimit) {
                                        Building producer = GameWorld.findBuilding(unitId, 0);
                                        if (producer != null
                                                && GameWorld.teamCooldowns[producer.side][producer.type] <= 0) {
                                            producer.trainUnit(unitId);
                                        }
                                    }
                                    // The sub-mode returns to 0 whether training started or not;
                                    // leaving sub-mode 1 moves the camera back to where the menu
                                    // opened.
                                    setSubMode(0);
                                    com.ea.sdk.SDKCanvas.flushKeys(0);
                                    break states;
                                }
                                break;
                            }
                        case 2:
                            if (com.ea.sdk.SDKCanvas.isReleased(524320)) {
                                setSubMode(0);
                                com.ea.sdk.SDKCanvas.flushKeys(0);
                                break states;
                            }
                            if (com.ea.sdk.SDKCanvas.isReleased(4112)) {
                                com.ea.sdk.SDKCanvas.flushKeys(0);
                                // The placement checks run in this order: cost (stat 15) against
                                // funds, the building limit, the player's team cooldown, then
                                // canPlaceAt at the cursor.
                                int cost = GameWorld.buildingStat(GameWorld.playerFaction, selectedBuilding, 15);
                                int placed;
                                if (cost > GameWorld.playerFunds) {
                                    placed = 0;
                                } else if (GameWorld.playerBuildings >= GameWorld.playerBuildingLimit) {
                                    placed = 0;
                                } else if (GameWorld.teamCooldowns[0][0] > 0) {
                                    placed = 0;
                                } else if (!canPlaceAt(CameraController.cursorX, CameraController.cursorY)) {
                                    placed = 0;
                                } else {
                                    // Snaps the cursor to the 6-pixel grid. For example, cursorX
                                    // 100 with offsetX 9 gives tile 109 / 6 = 18 and spawn x 18 *
                                    // 6 - 9 = 99.
                                    int tileX = (CameraController.cursorX + offsetX) / 6;
                                    int tileY = (CameraController.cursorY + offsetY) / 6;
                                    int x = tileX * 6 - offsetX;
                                    int y = tileY * 6 - offsetY;
                                    Building building;
                                    // The cost is taken from the funds of the side that the
                                    // spawned building reports; nothing is charged if
                                    // spawnBuilding returns null.
                                    if ((building = GameWorld.spawnBuilding(selectedBuilding, x, y, 0, GameWorld.playerFaction)) != null) {
                                        if (building.side == 0) {
                                            GameWorld.playerFunds -= GameWorld.buildingStat(building.faction, selectedBuilding, 15);
                                        } else if (building.side == 1) {
                                            GameWorld.enemyFunds -= GameWorld.buildingStat(building.faction, selectedBuilding, 15);
                                        }
                                    }
                                    placed = 1;
                                }
                                // placed stays 0 after any failed check, so the player stays in
                                // placement mode and can move the cursor and confirm again.
                                if (placed != 0) {
                                    setSubMode(0);
                                }
                            }
                            // The cursor moves every tick in placement mode, including the tick of
                            // a failed confirm.
                            CameraController.updateCursor();
                            break states;
                        case 3:
                            if (com.ea.sdk.SDKCanvas.isReleased(524320)) {
                                setSubMode(0);
                                com.ea.sdk.SDKCanvas.flushKeys(0);
                                break states;
                            }
                            if (com.ea.sdk.SDKCanvas.isReleased(4112)) {
                                com.ea.sdk.SDKCanvas.flushKeys(0);
                                // Special 0 calls an air strike and special 1 a storm, both at the
                                // cursor; any other id does nothing.
                                switch (selectedSpecial) {
                                    case 0:
                                        GameWorld.spawnAirStrike(0, CameraController.cursorX, CameraController.cursorY);
                                        break;
                                    case 1:
                                        GameWorld.spawnStorm(0, CameraController.cursorX, CameraController.cursorY);
                                        break;
                                    default:
                                        break;
                                }
                                // Firing leaves the menu for the map view rather than returning to
                                // sub-mode 0.
                                setState(1, true);
                            }
                            CameraController.updateCursor();
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 3:
                // Cancel restores the group that was current on entry, without assigning anything.
                if (com.ea.sdk.SDKCanvas.isPressed(524320)) {
                    GameWorld.currentGroup = savedGroup;
                    setState(1, true);
                    com.ea.sdk.SDKCanvas.flushKeys(1);
                    break;
                }
                // Up and down change the group within 1 and 2; at either end the press is ignored.
                if (com.ea.sdk.SDKCanvas.isPressed(513)) {
                    if (GameWorld.currentGroup > 1) {
                        GameWorld.currentGroup--;
                        break;
                    }
                } else if (com.ea.sdk.SDKCanvas.isPressed(32770)) {
                    if (GameWorld.currentGroup < 2) {
                        GameWorld.currentGroup++;
                        break;
                    }
                } else if (com.ea.sdk.SDKCanvas.isReleased(4112)) {
                    // The selected units join the chosen group, then currentGroup goes back to the
                    // saved value.
                    GameWorld.assignGroupToSelected(GameWorld.currentGroup);
                    GameWorld.currentGroup = savedGroup;
                    setState(1, true);
                    com.ea.sdk.SDKCanvas.flushKeys(1);
                }
                return;
            case 4:
                // Keys are ignored until messageDelay has counted down to 0, one tick at a time.
                if (messageDelay <= 0) {
                    // Mask 4144 turns to the next page; on the last page it calls advanceQueue,
                    // which loads the next message or returns to the saved state.
                    if (com.ea.sdk.SDKCanvas.isReleased(4144)) {
                        if (currentPage < pageCount - 1) {
                            currentPage++;
                            if (pageCount > 1) {
                                // The page label reads current over total, for example "2/3" on
                                // the second of three pages.
                                pageLabel = new com.ea.sdk.TextBuffer(new StringBuffer(String.valueOf(Integer.toString(currentPage + 1)))
                                        .append("/").append(Integer.toString(pageCount)).toString());
                                break;
                            }
                        } else if (currentPage == pageCount - 1) {
                            advanceQueue();
                        }
                        return;
                    }
                    // This key only moves forward; on the last page it does nothing, unlike the
                    // 4144 keys.
                    if (com.ea.sdk.SDKCanvas.isReleased(32770)) {
                        if (currentPage < pageCount - 1) {
                            currentPage++;
                            if (pageCount > 1) {
                                pageLabel = new com.ea.sdk.TextBuffer(new StringBuffer(String.valueOf(Integer.toString(currentPage + 1)))
                                        .append("/").append(Integer.toString(pageCount)).toString());
                            }
                        }
                        return;
                    }
                    // Moves back one page, stopping at the first; the label is rebuilt even if the
                    // page did not change.
                    if (com.ea.sdk.SDKCanvas.isReleased(513)) {
                        if (currentPage > 0) {
                            currentPage--;
                        }
                        if (pageCount > 1) {
                            pageLabel = new com.ea.sdk.TextBuffer(new StringBuffer(String.valueOf(Integer.toString(currentPage + 1))).append("/")
                                    .append(Integer.toString(pageCount)).toString());
                            return;
                        }
                    }
                    break;
                }
                messageDelay--;
                break;
            default:
                break;
        }
    }

    /**
     * Draws the current state and then, in every state, the right-hand soft key (text 7). The clip
     * goes back to the full screen after each clipped section, so later drawing is not cut off.
     */
    public static void paint(com.ea.sdk.Painter g) {
        switch (curState) {
            case 0:
                GameEngine.drawFade(g);
                break;
            case 1:
                GameEngine.drawFade(g);
                CameraController.drawCursor(g);
                drawTopBar(g);
                g.setClip(0, 0, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);
                // The left soft key (text 9) shows only when group switching is on and another
                // group has a leader.
                if (GameWorld.groupSwitchEnabled && hasOtherGroup()) {
                    drawSoftKey(g, com.ea.sdk.Text.get(9, GameEngine.textBuffer), true, true, softKeyHighlight);
                }
                drawCooldown(g);
                drawLetterbox(g);
                break;
            case 2:
                switch (subMode) {
                    case 0:
                        {
                            drawSidePanel(g);
                            int tab = currentTab;
                            byte selected = selectedSlot[tab];
                            byte top = scrollOffset[tab];
                            byte[] items = itemIds[tab];
                            if (selected != -1) {
                                int singleLine = 1;
                                // Rows are 24 pixels apart and start at y 67, counted from the
                                // first visible row; drawSidePanel uses the same layout.
                                int y = 67 + (selected - top) * 24;
                                int cost = 0;
                                // Strips the locked marker: a stored 53 is id 3.
                                int id = items[selected] < 50 ? items[selected] : items[selected] - 50;
                                g.setColor(16777215);
                                com.ea.sdk.Text.setFont(GameEngine.fonts[0]);
                                // A locked item uses the second colour and font pair and sets
                                // singleLine to 0, so its detail is drawn as the wrapped lines
                                // that selectionShift prepared.
                                if (items[selected] >= 50) {
                                    g.setColor(16711680);
                                    com.ea.sdk.Text.setFont(GameEngine.fonts[1]);
                                    singleLine = 0;
                                } else {
                                    // Specials have no cost line (cost -1). They are drawn in the
                                    // second colour and font pair while at least 12 ticks of
                                    // cooldown remain, because cooldown / 12 is then non-zero.
                                    if (tab == 2) {
                                        labelBase = 49;
                                        cost = -1;
                                        if (labelIndex != labelBase + id) {
                                            com.ea.sdk.Text.get(labelBase + id, nameLabel);
                                            labelIndex = labelBase + id;
                                        }
                                        if (cooldowns[id] / 12 != 0) {
                                            g.setColor(16711680);
                                            com.ea.sdk.Text.setFont(GameEngine.fonts[1]);
                                        } else {
                                            g.setColor(16777215);
                                            com.ea.sdk.Text.setFont(GameEngine.fonts[0]);
                                        }
                                    } else if (tab == 0) {
                                        if (GameWorld.playerBuildings == GameWorld.playerBuildingLimit) {
                                            g.setColor(16711680);
                                            com.ea.sdk.Text.setFont(GameEngine.fonts[1]);
                                        }
                                        // Each faction has a block of eight building names;
                                        // faction 1 starts at text id 41.
                                        labelBase = 33 + (GameWorld.playerFaction << 3);
                                        cost = GameWorld.buildingStat(GameWorld.playerFaction, id, 15);
                                    } else if (tab == 1) {
                                        if (GameWorld.playerUnits == GameWorld.playerUnitLimit) {
                                            g.setColor(16711680);
                                            com.ea.sdk.Text.setFont(GameEngine.fonts[1]);
                                        }
                                        labelBase = 23;
                                        cost = GameWorld.unitStat(id, 9);
                                    }
                                    // The name and the detail (text 57 followed by the cost) are
                                    // fetched only when the id differs from the cached labelIndex.
                                    if (labelIndex != labelBase + id) {
                                        com.ea.sdk.Text.get(labelBase + id, nameLabel);
                                        detailLabel = (detailLabel = com.ea.sdk.Text.get(57, detailLabel)).concat(cost);
                                        labelIndex = labelBase + id;
                                        singleLine = 1;
                                    }
                                    // A cost above the current funds shows the item in the second
                                    // colour and font pair; so does a failed canBuy(0), but only
                                    // on the unit and special tabs.
                                    if (cost > GameWorld.playerFunds || !GameWorld.canBuy(0) && tab != 0) {
                                        g.setColor(16711680);
                                        com.ea.sdk.Text.setFont(GameEngine.fonts[1]);
                                    }
                                }
                                int nameWidth = com.ea.sdk.Text.width(nameLabel);
                                int costWidth;
                                // Once a building with id 2 exists, its cost is hidden (cost -1
                                // halves the box). refreshItems marks the same id as locked in
                                // that case.
                                if (tab == 0 && id == 2 && GameWorld.countEntities(6, 2, 0) > 0) {
                                    costWidth = 0;
                                    cost = -1;
                                } else {
                                    costWidth = com.ea.sdk.Text.width(detailLabel);
                                }
                                if (nameWidth > Config.labelMaxWidth) {
                                    nameWidth = Config.labelMaxWidth;
                                }
                                if (costWidth > Config.labelMaxWidth) {
                                    costWidth = Config.labelMaxWidth;
                                }
                                int textWidth;
                                // Box width is the wider text, capped at labelMaxWidth, plus 10. A
                                // name 50 wide and a cost 40 wide give a box 60 wide whose left
                                // edge is PANEL_CENTER_X - 75.
                                int boxWidth = (textWidth = nameWidth > costWidth ? nameWidth : costWidth) + 10;
                                int boxX = Config.PANEL_CENTER_X - 15 - boxWidth;
                                int boxHeight = 30;
                                // A wrapped detail text makes the box one line taller than its
                                // line count, at 15 pixels per line.
                                if (com.ea.sdk.Text.width(detailLabel) > Config.labelMaxWidth - 5) {
                                    boxHeight = (descLineCount + 1) * 15;
                                }
                                if (cost < 0) {
                                    boxHeight >>= 1;
                                }
                                int boxY = y - (boxHeight >> 1) - 6;
                                g.setColor(colors[6]);
                                g.fillRect(boxX - 14, boxY - 2, boxWidth + 14, boxHeight + 14);
                                g.setColor(colors[1]);
                                g.drawRect(boxX - 14, boxY - 2, boxWidth + 14, boxHeight + 14);
                                // The clip keeps the name inside the label width, so a non-zero
                                // swing scrolls the name within it.
                                g.setClip(boxX + 5 - 7, boxY, Config.labelMaxWidth, 30);
                                com.ea.sdk.Text.draw(nameLabel, Config.labelMaxWidth - 5 + swing - (textWidth >> 1) - 7, boxY, 17);
                                g.setClip(0, 0, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);
                                if (cost >= 0) {
                                    if (singleLine != 0) {
                                        com.ea.sdk.Text.draw(detailLabel, Config.labelMaxWidth - 5 - (textWidth >> 1) - 7,
                                                boxY + com.ea.sdk.Text.lineHeight(), 17);
                                    } else {
                                        com.ea.sdk.Text.drawLines(detailLabel, descLines, 1, descLineCount,
                                                Config.labelMaxWidth - 5 - (textWidth >> 1) - 7, boxY + com.ea.sdk.Text.lineHeight(), 17);
                                    }
                                    g.setColor(16777215);
                                    com.ea.sdk.Text.setFont(GameEngine.fonts[0]);
                                }
                            }
                            break;
                        }
                    case 1:
                        drawSidePanel(g);
                        // The group selector is drawn beside the selected row, using the same 67 +
                        // row * 24 layout as the panel.
                        drawGroupSelector(Config.PANEL_INNER_X, 67 + (selectedSlot[currentTab] - scrollOffset[currentTab]) * 24, selectedGroup, g);
                        break;
                    case 2:
                        {
                            // Placement preview: the footprint is snapped to the same grid that
                            // update uses to spawn, and screen y is world y minus viewY plus 31,
                            // the height of the top bar.
                            g.setClip(0, 31, Config.viewWidth, Config.viewHeight);
                            int tileX = (CameraController.cursorX + offsetX) / 6;
                            int tileY = (CameraController.cursorY + offsetY) / 6;
                            int cellX = tileX * 6;
                            int cellY = tileY * 6;
                            int index = 0;
                            // The preview uses one colour when canPlaceAt passes and another when
                            // it fails, so the player sees validity before confirming.
                            int color = 65280;
                            if (!canPlaceAt(CameraController.cursorX, CameraController.cursorY)) {
                                color = 16711680;
                            }
                            g.setColor(color);
                            int r = 0;
                            while (r < gridHeight) {
                                int x = cellX;
                                int c = 0;
                                while (c < gridWidth) {
                                    // Only cells above 4 are filled; other cells leave the ground
                                    // visible.
                                    if (footprint[index] > 4) {
                                        g.fillRect(x - CameraController.viewX, cellY - CameraController.viewY + 31, 6, 6);
                                    }
                                    c++;
                                    x += 6;
                                    index++;
                                }
                                r++;
                                cellY += 6;
                            }
                            g.setClip(0, 0, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);
                            CameraController.drawCursor(g);
                            drawCooldown(g);
                            break;
                        }
                    case 3:
                        drawCooldown(g);
                        CameraController.drawCursor(g);
                        break;
                    default:
                        break;
                }
                g.setClip(0, 0, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);
                drawTopBar(g);
                drawSoftKey(g, com.ea.sdk.Text.get(4, GameEngine.textBuffer), true, true, softKeyHighlight);
                break;
            case 3:
                GameEngine.drawFade(g);
                drawGroupSelector(Config.SCREEN_WIDTH >> 1, Config.SCREEN_HEIGHT >> 1, GameWorld.currentGroup, g);
                drawSoftKey(g, com.ea.sdk.Text.get(4, GameEngine.textBuffer), true, true, false);
                break;
            case 4:
                {
                    GameEngine.drawFade(g);
                    if (!letterboxShown) {
                        drawTopBar(g);
                    }
                    drawLetterbox(g);
                    g.setColor(16777215);
                    com.ea.sdk.Text.setFont(GameEngine.fonts[0]);
                    com.ea.sdk.Text.setLineSpacing(-3);
                    int lineHeight = com.ea.sdk.Text.lineHeight();
                    // messageLines[0] is the total line count written by Text.wrap in
                    // advanceQueue.
                    short totalLines = messageLines[0];
                    int shownLines = linesPerPage;
                    // Lines on this page. With 7 lines at 4 per page, page 0 shows 4 and page 1
                    // shows 7 - 4 = 3.
                    int pageLines = Math.min(linesPerPage, totalLines - currentPage * linesPerPage);
                    short title = msgTitles[queueHead];
                    // Only mode 1 keeps the full page height; any other mode shrinks the box to
                    // the lines actually shown.
                    if (messageMode != 1) {
                        shownLines = pageLines;
                    }
                    int boxWidth = Config.SCREEN_WIDTH - 2 - 2;
                    int boxHeight = (shownLines + 1) * lineHeight;
                    if (title != -1) {
                        boxHeight += lineHeight;
                    }
                    // Shift binds looser than minus, so this is (SCREEN_HEIGHT - boxHeight) / 2,
                    // which centres the box vertically.
                    int boxY = Config.SCREEN_HEIGHT - boxHeight >> 1;
                    g.setColor(colors[9]);
                    g.fillRect(2, boxY, boxWidth, boxHeight);
                    g.setColor(colors[10]);
                    g.drawRect(2, boxY, boxWidth, boxHeight);
                    int textY = boxY + lineHeight / 2;
                    if (title != -1) {
                        g.setColor(16777215);
                        com.ea.sdk.Text.draw(com.ea.sdk.Text.get(title, GameEngine.textBuffer), 2 + (boxWidth >> 1), boxY, 17);
                        textY += lineHeight + 3;
                    }
                    int textX = 2 + boxWidth / 2;
                    int linesY = textY - 3;
                    // With more than one page, the page label is drawn at the top right; without a
                    // title, the text moves down to leave room for it.
                    if (pageCount > 1) {
                        if (title == -1) {
                            linesY = textY + 3;
                        }
                        com.ea.sdk.Text.draw(pageLabel, boxWidth + 2 - 12, boxY - 2, 17);
                    }
                    if (currentPage != 0 || currentPage < pageCount - 1) {
                        textX -= 3;
                    }
                    // Text lines start at index 1 of the line table, because element 0 holds the
                    // count.
                    com.ea.sdk.Text.drawLines(messageText, messageLines, 1 + currentPage * linesPerPage, pageLines, textX, linesY, 1);
                    Sprite arrows = GameEngine.sprites[4];
                    // The up arrow shows when an earlier page exists, the down arrow when a later
                    // page exists.
                    if (currentPage != 0) {
                        arrows.drawFrame(7, boxWidth + 2 - 4, linesY + 8, 4);
                    }
                    if (currentPage < pageCount - 1) {
                        arrows.drawFrame(8, boxWidth + 2 - 4, boxY + boxHeight - 8, 4);
                    }
                    com.ea.sdk.Text.setLineSpacing(0);
                    drawSoftKey(g, com.ea.sdk.Text.get(5, GameEngine.textBuffer), true, true, false);
                    break;
                }
            case 5:
                GameEngine.drawFade(g);
                drawLetterbox(g);
                break;
            default:
                break;
        }
        drawSoftKey(g, com.ea.sdk.Text.get(7, GameEngine.textBuffer), false, true, false);
    }

    /**
     * Does nothing when the state is unchanged, so entry work runs only on a real change. Entering
     * 1, 2 or 3 hides the letterbox, entering 5 shows it, and states 0 and 4 only set curState.
     */
    public static void setState(int state, boolean resetSlots) {
        if (curState == state) {
            return;
        }
        switch (state) {
            case 1:
                letterboxShown = false;
                saveSnapshot();
                // Returning to the map view clears pauseCount, which enqueueMessage set to 1.
                GameWorld.pauseCount = 0;
                break;
            case 2:
                swing = 0;
                CameraController.hoverHandle = -1;
                // The camera position is saved so that leaving sub-mode 1 can bring the view back
                // after following a group leader.
                savedViewX = CameraController.viewX;
                savedViewY = CameraController.viewY;
                // The tab follows whichever of the three menu keys is pressed this tick; otherwise
                // the previous tab stays.
                if (com.ea.sdk.SDKCanvas.isPressed(128)) {
                    currentTab = 0;
                } else if (com.ea.sdk.SDKCanvas.isPressed(131072)) {
                    currentTab = 1;
                } else if (com.ea.sdk.SDKCanvas.isPressed(262144)) {
                    currentTab = 2;
                }
                // The lists are rebuilt before the selections are reset, because resetSelection
                // reads slotCount and itemIds.
                refreshItems();
                for (int tab = 0; tab < 3; tab++) {
                    // resetSlots is false when advanceQueue returns here, so each tab keeps its
                    // previous selection.
                    if (resetSlots) {
                        resetSelection(tab);
                    }
                }
                subMode = 0;
                selectionShift(currentTab, 0);
                swing = 0;
                letterboxShown = false;
                saveSnapshot();
                break;
            case 3:
                letterboxShown = false;
                saveSnapshot();
                savedGroup = GameWorld.currentGroup;
                // Group 0 is not offered by the picker, so a current group of 0 is shown as 1.
                if (GameWorld.currentGroup == 0) {
                    GameWorld.currentGroup = 1;
                }
                break;
            case 5:
                letterboxShown = true;
                saveSnapshot();
                break;
            default:
                break;
        }
        curState = state;
    }

    /**
     * Sets the given id bits for the tab and rebuilds every list at once; disableItems below
     * clears them the same way.
     */
    public static void enableItems(int tab, int mask) {
        enabledMask[tab] |= mask;
        refreshItems();
    }

    public static void disableItems(int tab, int mask) {
        enabledMask[tab] &= ~mask;
        refreshItems();
    }

    // rebuilds the item lists of all tabs from the enabled masks and the built requirements
    public static void refreshItems() {
        for (int tab = 0; tab < 3; tab++) {
            byte[] items = itemIds[tab];
            int mask = enabledMask[tab];
            int count = 0;
            // Tab 0 always scans ids 0 to 7. Other tabs use the faction's table, for example tab 1
            // with faction 1 reads itemListSizes[3] = 4 ids {6, 7, 9, 8}.
            byte listSize = tab == 0 ? 8 : itemListSizes[(tab << 1) + GameWorld.playerFaction];
            for (int i = 0; i < listSize; i++) {
                int id = tab == 0 ? i : itemTables[tab][GameWorld.playerFaction][i];
                // The id's bit in the enabled mask must be set for the item to be considered at
                // all.
                if ((mask & 1 << id) != 0) {
                    int requirements = 0;
                    switch (tab) {
                        case 0:
                            requirements = GameWorld.buildingStat(GameWorld.playerFaction, id, 3);
                            break;
                        case 1:
                            requirements = GameWorld.unitStat(id, 11);
                            break;
                        case 2:
                            requirements = GameWorld.specialStat(id, 1);
                            break;
                        default:
                            break;
                    }
                    // Only an enabled id with a non-zero requirement mask gets a slot.
                    if (requirements != 0) {
                        int building = 0;
                        int available = 1;
                        // Bit b of the requirement mask needs at least one player building of type
                        // b. For example, mask 5 (binary 101) needs types 0 and 2; the loop stops
                        // at the first missing one.
                        for (; requirements != 0; requirements >>= 1) {
                            if ((requirements & 1) != 0 && GameWorld.countEntities(6, building, 0) == 0) {
                                available = 0;
                                break;
                            }
                            building++;
                        }
                        // Building id 2 becomes locked once the player has one.
                        if (tab == 0 && id == 2 && GameWorld.countEntities(6, 2, 0) > 0) {
                            available = 0;
                        }
                        if (available != 0) {
                            items[count++] = (byte) id;
                        } else {
                            // A locked item keeps its slot, stored as id + 50, so it can still be
                            // shown with its missing requirement.
                            items[count++] = (byte) (id + 50);
                        }
                    }
                }
            }
            slotCount[tab] = (byte) count;
            // Arms each listed, unlocked special at 12 * its stat 0 if it was -1, leaving a
            // running countdown alone; an unlisted or locked special goes back to -1.
            if (tab == 2) {
                for (int special = 0; special < 2; special++) {
                    int found = -1;
                    for (int i = 0; i < count; i++) {
                        // Matches the special by id, locked or not; the last match wins.
                        if (special == items[i] || special == items[i] + 50) {
                            found = i;
                        }
                    }
                    if (found != -1 && items[found] < 50) {
                        if (cooldowns[special] == -1) {
                            cooldowns[special] = 12 * GameWorld.specialStat(special, 0);
                        }
                    } else {
                        cooldowns[special] = -1;
                    }
                }
            }
        }
        selectionShift(currentTab, 0);
    }

    /**
     * Sets the slot to -1 and then steps forward by one, so the first row becomes selected and
     * scrolled into view.
     */
    private static void resetSelection(int tab) {
        selectedSlot[tab] = -1;
        scrollOffset[tab] = 0;
        selectionShift(tab, 1);
    }

    /**
     * Steps the selection with wrap-around, keeps it within the five visible rows and flushes
     * keys. For a locked item, it also builds the tooltip text naming a missing building.
     */
    private static void selectionShift(int tab, int step) {
        int slot = selectedSlot[tab] + step;
        swing = 0;
        // An empty tab returns here, leaving the selection, possibly -1, as it was.
        if (slotCount[tab] == 0) {
            return;
        }
        // Stepping below 0 wraps to the last slot and stepping past the end wraps to 0.
        if (slot < 0) {
            slot = slotCount[tab] - 1;
        } else if (slot >= slotCount[tab]) {
            slot = 0;
        }
        // Scrolls the five-row window. With 7 items and top 0, moving to slot 5 sets top to 5 - 5
        // + 1 = 1; wrapping to slot 6 sets top to 2.
        if (slot < scrollOffset[tab]) {
            scrollOffset[tab] = (byte) slot;
        } else if (slot >= scrollOffset[tab] + 5) {
            scrollOffset[tab] = (byte) (slot - 5 + 1);
        }
        selectedSlot[tab] = (byte) slot;
        com.ea.sdk.SDKCanvas.flushKeys(0);
        byte selected = selectedSlot[tab];
        byte[] items;
        int id = (items = itemIds[tab])[selected] < 50 ? items[selected] : items[selected] - 50;
        // a locked item shows which required building is still missing
        if (items[selectedSlot[tab]] >= 50) {
            detailLabel = com.ea.sdk.Text.get(56, detailLabel);
            int requirements = 0;
            int building = 0;
            switch (tab) {
                case 0:
                    labelBase = 33 + (GameWorld.playerFaction << 3);
                    requirements = GameWorld.buildingStat(GameWorld.playerFaction, id, 3);
                    break;
                case 1:
                    labelBase = 23;
                    requirements = GameWorld.unitStat(id, 11);
                    break;
                case 2:
                    labelBase = 49;
                    requirements = GameWorld.specialStat(id, 1);
                    break;
                default:
                    break;
            }
            if (labelIndex != labelBase + id) {
                com.ea.sdk.Text.get(labelBase + id, nameLabel);
                labelIndex = labelBase + id;
            }
            int nameWidth;
            if ((nameWidth = com.ea.sdk.Text.width(nameLabel)) > Config.labelMaxWidth - 5) {
                // An over-wide name starts scrolled to half its excess and moves left first.
                swing = (nameWidth - (Config.labelMaxWidth - 5)) / 2;
                swingDir = -1;
            }
            // Each missing building overwrites textBuffer, so the name appended is that of the
            // highest missing requirement bit.
            for (; requirements != 0; requirements >>= 1) {
                if ((requirements & 1) != 0 && GameWorld.countEntities(6, building, 0) == 0) {
                    GameEngine.textBuffer = com.ea.sdk.Text.get(33 + (GameWorld.playerFaction << 3) + building, GameEngine.textBuffer);
                }
                building++;
            }
            com.ea.sdk.Text.wrap(detailLabel = detailLabel.append(GameEngine.textBuffer), descLines, Config.labelMaxWidth - 5, (short) 124);
            descLineCount = descLines[0];
            return;
        }
    }

    // the tab changes only after two presses in the same direction
    private static void switchTab(int step) {
        swing = 0;
        int current = currentTab;
        // Pressing against the current nudge restarts the count in the new direction rather than
        // cancelling it.
        if (step > 0) {
            if (tabNudge < 0) {
                tabNudge = (byte) step;
                return;
            }
        } else if (tabNudge > 0) {
            tabNudge = (byte) step;
            return;
        }
        // The first tick in a direction moves tabNudge to plus or minus 1 and returns; the second
        // reaches plus or minus 2 and changes the tab.
        if (Math.abs(tabNudge += step) < 2) {
            return;
        }
        int next;
        // The tab wraps among 0, 1 and 2 in both directions.
        if ((next = current + step) < 0) {
            next = 2;
        }
        if (next >= 3) {
            next = 0;
        }
        currentTab = next;
        tabNudge = 0;
    }

    private static void drawTopBar(com.ea.sdk.Painter g) {
        Sprite hud = GameEngine.sprites[4];
        // Everything inside this block is drawn only when the HUD is dirty; otherwise only the
        // clock below is drawn.
        if (hudDirty) {
            hudDirty = false;
            g.setColor(0);
            g.fillRect(64, 15, Config.SCREEN_WIDTH - 64, 15);
            // hudDirty is already cleared when this return runs, which is why update marks the bar
            // dirty again when the letterbox closes.
            if (letterboxHeight != 0) {
                return;
            }
            g.setColor(0);
            g.fillRect(0, 0, Config.SCREEN_WIDTH, 31);
            g.setColor(colors[6]);
            g.fillRect(0, 0, Config.SCREEN_WIDTH, 15);
            g.setColor(colors[1]);
            g.drawLine(64, 0, 64, 30);
            g.drawLine(0, 30, Config.SCREEN_WIDTH, 30);
            hud.drawFrame(30, 10, 0, 0);
            g.setColor(16777215);
            com.ea.sdk.Text.setFont(GameEngine.fonts[0]);
            GameEngine.drawNumber(GameWorld.playerFunds, 15, -3, 0);
            int supply = GameWorld.playerPowerSupply;
            Sprite icons = GameEngine.sprites[4];
            // Bar counts come from approxLog lengths. supplyLength >> 6 gives the full bars, and
            // each 8 of difference from it adds or removes a bar. A team cooldown on entry [0][1]
            // sets the demand length to 0.
            int supplyLength = (int) GameEngine.approxLog(supply);
            int shownLength = (int) GameEngine.approxLog(supply);
            int demandLength = (int) GameEngine.approxLog(GameWorld.playerPowerDemand);
            if (GameWorld.teamCooldowns[0][1] > 0) {
                demandLength = 0;
            }
            int fullBars;
            // For example, a supply length of 256 gives 4 full bars; a demand length of 296 adds
            // 40 >> 3 = 5, giving 9 demand bars. All three counts are then capped at 10.
            int shownBars = (fullBars = supplyLength >> 6) + (shownLength - supplyLength >> 3);
            int demandBars = fullBars + (demandLength - supplyLength >> 3);
            if (fullBars > 10) {
                fullBars = 10;
            }
            if (shownBars > 10) {
                shownBars = 10;
            }
            if (demandBars > 10) {
                demandBars = 10;
            }
            int totalBars = demandBars;
            if (demandBars < shownBars) {
                totalBars = shownBars;
            }
            if (totalBars < fullBars) {
                totalBars = fullBars;
            }
            int x = 10;
            icons.drawFrame(31, 12, 17, 0);
            x += 5;
            int markerSet = 0;
            int markerX = 15;
            int lastFullX = 15;
            // Bars are 3 pixels apart from x 15. The first fullBars use frame 16 and the rest
            // frame 18, up to the largest of the three counts.
            for (int i = 0; i < totalBars; i++) {
                if (i < fullBars) {
                    icons.drawFrame(16, x, 21, 0);
                    if (GameWorld.playerPowerSupply >= GameWorld.playerPowerDemand) {
                        lastFullX = x;
                    }
                } else {
                    icons.drawFrame(18, x, 21, 0);
                }
                // The marker goes on the first bar at or past the demand count, or on the last bar
                // drawn if there is none.
                if (i >= demandBars && markerSet == 0) {
                    markerX = x;
                    markerSet = 1;
                }
                x += 3;
            }
            if (markerSet == 0) {
                markerX = x - 3;
            }
            // When supply covers demand, the marker moves to the last full bar drawn.
            if (GameWorld.playerPowerSupply >= GameWorld.playerPowerDemand) {
                markerX = lastFullX;
                icons.drawFrame(16, markerX, 21, 0);
            } else {
                icons.drawFrame(18, markerX, 21, 0);
            }
            icons.drawFrame(15, markerX, 21, 0);
            Sprite counters = GameEngine.sprites[4];
            g.setColor(16777215);
            com.ea.sdk.Text.setFont(GameEngine.fonts[0]);
            // The unit and building counters switch to the second colour and font pair once they
            // reach their limits.
            if (GameWorld.playerUnits >= GameWorld.playerUnitLimit) {
                g.setColor(16711680);
                com.ea.sdk.Text.setFont(GameEngine.fonts[1]);
            }
            counters.drawFrame(32, Config.SCREEN_WIDTH - 32 - 35, 0, 0);
            GameEngine.drawLabeledNumber(GameWorld.playerUnits, GameWorld.playerUnitLimit, "/", Config.SCREEN_WIDTH - 32 - 35, -2, 0);
            g.setColor(16777215);
            com.ea.sdk.Text.setFont(GameEngine.fonts[0]);
            if (GameWorld.playerBuildings >= GameWorld.playerBuildingLimit) {
                g.setColor(16711680);
                com.ea.sdk.Text.setFont(GameEngine.fonts[1]);
            }
            counters.drawFrame(33, Config.SCREEN_WIDTH - 32 - 35, 14, 0);
            GameEngine.drawLabeledNumber(GameWorld.playerBuildings, GameWorld.playerBuildingLimit, "/", Config.SCREEN_WIDTH - 32 - 35, 12, 0);
        }
        // The clock is drawn every frame, inside the view area, whether or not the bar was
        // repainted.
        if (clock > 0) {
            g.setClip(0, 31, Config.viewWidth, Config.viewHeight);
            GameEngine.drawNumber(clock / 12, Config.SCREEN_WIDTH >> 1, 35, 0);
            g.setClip(0, 0, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);
        }
    }

    /**
     * Does nothing when the sub-mode is unchanged. The exit step runs before the entry checks, so
     * a switch that aborts for lack of funds has already reset the camera, while subMode itself
     * stays as it was.
     */
    public static void setSubMode(int mode) {
        if (subMode == mode) {
            return;
        }
        // Leaving placement restores camera mode 0; leaving the group pick moves the view back to
        // where the menu opened.
        if (subMode == 2) {
            CameraController.setMode(0);
        } else if (subMode == 1) {
            CameraController.setTarget(savedViewX, savedViewY);
        }
        switch (mode) {
            case 0:
                // Returning to browsing rebuilds the lists, so a building or unit just made can
                // unlock other items.
                refreshItems();
                break;
            case 1:
                {
                    // An unaffordable unit returns without changing subMode.
                    int cost = GameWorld.unitStat(itemIds[currentTab][selectedSlot[currentTab]], 9);
                    if (cost > GameWorld.playerFunds) {
                        return;
                    }
                    focusDelay = 14;
                    break;
                }
            case 2:
                {
                    byte buildingId = itemIds[currentTab][selectedSlot[currentTab]];
                    int cost = GameWorld.buildingStat(GameWorld.playerFaction, buildingId, 15);
                    if (cost > GameWorld.playerFunds) {
                        return;
                    }
                    // The placement cursor starts at the centre of the current view.
                    CameraController.cursorX = CameraController.viewX + (Config.viewWidth >> 1);
                    CameraController.cursorY = CameraController.viewY + (Config.viewHeight >> 1);
                    CameraController.setMode(2);
                    selectedBuilding = buildingId;
                    // The footprint grid and its four parameters are loaded once here and read by
                    // canPlaceAt, the preview and the spawn snap.
                    footprint = GameWorld.footprint(selectedBuilding);
                    offsetX = GameWorld.footprintParam(selectedBuilding, 0);
                    offsetY = GameWorld.footprintParam(selectedBuilding, 1);
                    gridWidth = GameWorld.footprintParam(selectedBuilding, 2);
                    gridHeight = GameWorld.footprintParam(selectedBuilding, 3);
                    break;
                }
            case 3:
                // Stores the special's id from the selected slot; the caller has already rejected
                // locked items.
                selectedSpecial = itemIds[currentTab][selectedSlot[currentTab]];
                break;
            default:
                break;
        }
        subMode = mode;
    }

    /**
     * Draws the tab icon over frame 0, then the five visible rows from scrollOffset. Unselected
     * rows come first and the selected one is drawn last, shifted to LABEL_X.
     */
    private static void drawSidePanel(com.ea.sdk.Painter g) {
        g.setColor(colors[3]);
        g.fillRect(Config.SCREEN_WIDTH - 30, 31, 30, Config.PANEL_HEIGHT);
        g.setColor(colors[4]);
        g.drawRect(Config.SCREEN_WIDTH - 30, 31, 30, Config.PANEL_HEIGHT);
        int tab = currentTab;
        Sprite icons;
        (icons = GameEngine.sprites[4]).drawFrame(0, Config.PANEL_CENTER_X, 41, 0);
        icons.drawFrame(tab + 1, Config.PANEL_CENTER_X, 41, 0);
        byte selected = selectedSlot[tab];
        byte top = scrollOffset[tab];
        byte[] items = itemIds[tab];
        byte count = slotCount[tab];
        int y = 67;
        // Row positions advance by 24 even for empty rows, so the selected row's y matches the
        // formula used by paint.
        for (int i = top; i < top + 5; i++) {
            if (i < count && i != selected) {
                int id;
                if ((id = items[i]) >= 50) {
                    id -= 50;
                }
                if (tab == 0) {
                    drawItemIcon(g, true, y, id, false);
                } else if (tab == 1) {
                    drawItemIcon(g, false, y, id, false);
                } else if (tab == 2) {
                    GameEngine.sprites[6].drawFrame(9, Config.BUTTON_X, y, 0);
                }
            }
            y += 24;
        }
        if (selected != -1) {
            int selectedY = 67 + (selected - top) * 24;
            int id;
            if ((id = items[selected]) >= 50) {
                id -= 50;
            }
            if (tab == 0) {
                drawItemIcon(g, true, selectedY, id, true);
                return;
            }
            if (tab == 1) {
                drawItemIcon(g, false, selectedY, id, true);
                return;
            }
            if (tab == 2) {
                GameEngine.sprites[6].drawFrame(9, Config.BUTTON_X, selectedY, 0);
            }
        }
    }

    /**
     * Selected icons sit at LABEL_X and the others at BUTTON_X. The clip keeps the art inside a 19
     * by 12 box, and building art uses image index 0 for faction 0 and 1 for any other faction.
     */
    private static void drawItemIcon(com.ea.sdk.Painter g, boolean building, int y, int id, boolean selected) {
        int x = selected ? Config.LABEL_X : Config.BUTTON_X;
        GameEngine.sprites[4].drawFrame(4, x, y, 0);
        g.setClip(x + 5 - 14, y + 5 - 11, 19, 12);
        if (building) {
            int faction = GameWorld.playerFaction;
            Sprite buildings = GameEngine.sprites[0];
            buildings.setImageIndex(faction == 0 ? 0 : 1);
            buildings.drawFrame(id + 8, x, y, 0);
        } else {
            TacticalUnit.drawUnitIcon(id, x, y);
        }
        g.setClip(0, 0, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);
    }

    /**
     * Rows for groups 1 and 2 are 12 pixels apart. With y 100, the top row is at 94 and group 2's
     * row at 106; the chosen row gets a border and the next frame (9 + group * 2 + 1).
     */
    private static void drawGroupSelector(int x, int y, int group, com.ea.sdk.Painter g) {
        Sprite icons = GameEngine.sprites[4];
        int top;
        int rowY = top = y - 12 + 6;
        if (!locked) {
            int i = 1;
            while (i < 3) {
                if (i != group) {
                    g.setColor(colors[7]);
                    g.fillRect(x - 12, rowY - 6, 24, 12);
                    icons.drawFrame(9 + (i << 1), x, rowY, 0);
                }
                i++;
                rowY += 12;
            }
        }
        int selectedY = top + (group - 1) * 12;
        g.setColor(colors[7]);
        g.fillRect(x - 12, selectedY - 6, 24, 12);
        g.setColor(colors[1]);
        g.drawRect(x - 12, selectedY - 6, 24, 12);
        icons.drawFrame(9 + (group << 1) + 1, x, selectedY, 0);
        // Arrows above and below show only when the choice can change.
        if (!locked) {
            icons.drawFrame(5, x, top - 8, 0);
            icons.drawFrame(6, x, rowY - 12 + 8, 0);
        }
    }

    // outlines every buildable tile (type 1) that borders a tile of another type
    public static void drawBuildableArea(com.ea.sdk.Painter g) {
        g.setClip(0, 31, Config.viewWidth, Config.viewHeight);
        g.setColor(65280);
        // Edge rows and columns are skipped, so every neighbour index stays inside the map.
        for (int ty = 1; ty < GameWorld.mapTilesHigh - 1; ty++) {
            for (int tx = 1; tx < GameWorld.mapTilesWide - 1; tx++) {
                // Only the low 7 bits of a tile give its type; type 1 is the ground that
                // canPlaceAt requires.
                if ((GameWorld.tileMap[ty * GameWorld.mapTilesWide + tx] & 0x7f) == 1) {
                    int unfilled = 1;
                    int left;
                    // Neighbours of type 1 or 12 give no edge. Each other neighbour draws a line
                    // on the shared side, and the tile is filled once, tracked by unfilled.
                    if ((left = GameWorld.tileMap[ty * GameWorld.mapTilesWide + (tx - 1)] & 0x7f) != 1 && left != 12) {
                        int x1 = tx * 6;
                        int y1 = ty * 6;
                        int x2 = tx * 6;
                        int y2 = (ty + 1) * 6;
                        g.setColor(1711328256);
                        g.fillRect(tx * 6 - CameraController.viewX, ty * 6 - CameraController.viewY + 31, 6, 6);
                        unfilled = 0;
                        g.setColor(65280);
                        g.drawLine(x1 - CameraController.viewX, y1 - CameraController.viewY + 31, x2 - CameraController.viewX, y2 - CameraController.viewY + 31);
                    }
                    int right;
                    if ((right = GameWorld.tileMap[ty * GameWorld.mapTilesWide + (tx + 1)] & 0x7f) != 1 && right != 12) {
                        int x1 = (tx + 1) * 6;
                        int y1 = ty * 6;
                        int x2 = (tx + 1) * 6;
                        int y2 = (ty + 1) * 6;
                        if (unfilled != 0) {
                            g.setColor(1711328256);
                            g.fillRect(tx * 6 - CameraController.viewX, ty * 6 - CameraController.viewY + 31, 6, 6);
                            unfilled = 0;
                        }
                        g.setColor(65280);
                        g.drawLine(x1 - CameraController.viewX, y1 - CameraController.viewY + 31, x2 - CameraController.viewX, y2 - CameraController.viewY + 31);
                    }
                    int above;
                    if ((above = GameWorld.tileMap[(ty - 1) * GameWorld.mapTilesWide + tx] & 0x7f) != 1 && above != 12) {
                        int x1 = tx * 6;
                        int y1 = ty * 6;
                        int x2 = (tx + 1) * 6;
                        int y2 = ty * 6;
                        if (unfilled != 0) {
                            g.setColor(1711328256);
                            g.fillRect(tx * 6 - CameraController.viewX, ty * 6 - CameraController.viewY + 31, 6, 6);
                            unfilled = 0;
                        }
                        g.setColor(65280);
                        g.drawLine(x1 - CameraController.viewX, y1 - CameraController.viewY + 31, x2 - CameraController.viewX, y2 - CameraController.viewY + 31);
                    }
                    int below;
                    if ((below = GameWorld.tileMap[(ty + 1) * GameWorld.mapTilesWide + tx] & 0x7f) != 1 && below != 12) {
                        int x1 = tx * 6;
                        int y1 = (ty + 1) * 6;
                        int x2 = (tx + 1) * 6;
                        int y2 = (ty + 1) * 6;
                        if (unfilled != 0) {
                            g.setColor(1711328256);
                            g.fillRect(tx * 6 - CameraController.viewX, ty * 6 - CameraController.viewY + 31, 6, 6);
                        }
                        g.setColor(65280);
                        g.drawLine(x1 - CameraController.viewX, y1 - CameraController.viewY + 31, x2 - CameraController.viewX, y2 - CameraController.viewY + 31);
                    }
                }
            }
        }
    }

    // every foundation cell (12) of the footprint must lie on buildable ground with no foundation around it
    private static boolean canPlaceAt(int x, int y) {
        // Uses the same snapping as the spawn, so a passing test matches where the building would
        // appear.
        int tileX = (x + offsetX) / 6;
        int tileY = (y + offsetY) / 6;
        int index = 0;
        for (int r = 0; r < gridHeight; r++) {
            int c = 0;
            while (c < gridWidth) {
                if (footprint[index] == 12) {
                    if (GameWorld.tileAt(tileX + c, tileY + r) != 1) {
                        return false;
                    }
                    // The 3 by 3 scan includes the cell itself, so two foundations can never
                    // touch, not even at a corner.
                    for (int dx = -1; dx <= 1; dx++) {
                        for (int dy = -1; dy <= 1; dy++) {
                            if (GameWorld.tileAt(tileX + c + dx, tileY + r + dy) == 12) {
                                return false;
                            }
                        }
                    }
                }
                c++;
                index++;
            }
        }
        return true;
    }

    private static void drawCooldown(com.ea.sdk.Painter g) {
        System.out.println("Play_Draw_SuperWeapon_Cooldown");
        byte special;
        // Only the first special slot is shown, and only when it is unlocked and the tab has a
        // slot.
        if ((special = itemIds[2][0]) < 50 && slotCount[2] != 0) {
            if (cooldowns[special] == 0) {
                cooldowns[special] += 10;
            }
            // With 60 ticks or fewer left, the text alternates between the two colour and font
            // pairs every 5 ticks.
            if (cooldowns[special] <= 60 && cooldowns[special] % 10 < 5) {
                g.setColor(16711680);
                com.ea.sdk.Text.setFont(GameEngine.fonts[1]);
            } else {
                g.setColor(16777215);
                com.ea.sdk.Text.setFont(GameEngine.fonts[0]);
            }
            byte[] items;
            int id;
            if ((id = (items = itemIds[2])[0] < 50 ? items[0] : items[0] - 50) >= 0) {
                com.ea.sdk.Text.get(id + 49, cooldownLabel);
                com.ea.sdk.Text.draw(cooldownLabel, Config.SCREEN_WIDTH - 8, 65, 40);
                // Splits cooldown / 12 by 60: a cooldown of 1500 gives 125, drawn as 2 and 5
                // around a colon.
                GameEngine.drawLabeledNumber(cooldowns[special] / 12 / 60, cooldowns[special] / 12 % 60, ":", Config.SCREEN_WIDTH - 8, 90, 40);
                g.setColor(16777215);
                com.ea.sdk.Text.setFont(GameEngine.fonts[0]);
            }
            return;
        }
    }

    /**
     * Checks groups 0 to 2, including group 0, which the cycling in update never selects.
     */
    private static boolean hasOtherGroup() {
        for (int group = 0; group < 3; group++) {
            if (group != GameWorld.currentGroup && GameWorld.groupLeader(group) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records the figures now on the bar, so update sees no change until one of them moves.
     */
    public static void saveSnapshot() {
        hudDirty = true;
        drawnFunds = GameWorld.playerFunds;
        drawnPowerDemand = GameWorld.playerPowerDemand;
        drawnPowerSupply = GameWorld.playerPowerSupply;
        drawnUnitCount = GameWorld.playerUnits;
        drawnBuildingCount = GameWorld.playerBuildings;
    }

    /**
     * Only sets the target; update eases letterboxHeight toward it by 3 per tick.
     */
    static void showLetterbox() {
        letterboxShown = true;
        saveSnapshot();
    }

    static void hideLetterbox() {
        letterboxShown = false;
        saveSnapshot();
    }

    /**
     * The top band is letterboxHeight tall and the bottom band half of that, both as wide as the
     * view.
     */
    private static void drawLetterbox(com.ea.sdk.Painter g) {
        if (letterboxHeight > 0) {
            g.setClip(0, 0, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);
            g.setColor(0);
            g.fillRect(0, 0, Config.viewWidth, letterboxHeight);
            g.fillRect(0, Config.SCREEN_HEIGHT - letterboxHeight / 2, Config.viewWidth, letterboxHeight / 2);
        }
    }

    /**
     * Draws a label at the bottom-left or bottom-right corner. When boxed, a background box comes
     * first, with the highlight border colour when requested.
     */
    static void drawSoftKey(com.ea.sdk.Painter g, com.ea.sdk.TextBuffer text, boolean left, boolean boxed, boolean highlight) {
        g.setColor(16777215);
        com.ea.sdk.Text.setFont(GameEngine.fonts[0]);
        com.ea.sdk.Text.setLineSpacing(0);
        int lineHeight = com.ea.sdk.Text.lineHeight();
        int boxWidth = com.ea.sdk.Text.width(text) + 6;
        int border;
        if (highlight) {
            border = colors[2];
        } else {
            border = colors[1];
        }
        if (boxed) {
            g.setColor(colors[8]);
            if (left) {
                g.fillRect(0, Config.SCREEN_HEIGHT - (lineHeight + 3) - 1, boxWidth, lineHeight + 3);
                // A gameState of 4 replaces the border colour whatever the highlight flag says.
                if (GameEngine.gameState == 4) {
                    g.setColor(12255232);
                } else {
                    g.setColor(border);
                }
                g.drawRect(1, Config.SCREEN_HEIGHT - (lineHeight + 3) - 1, boxWidth, lineHeight + 3);
                com.ea.sdk.Text.draw(text, 4, Config.SCREEN_HEIGHT - 3, 36);
            } else {
                g.fillRect(Config.SCREEN_WIDTH - boxWidth - 1, Config.SCREEN_HEIGHT - (lineHeight + 3) - 1, boxWidth, lineHeight + 3);
                if (GameEngine.gameState == 4) {
                    g.setColor(12255232);
                } else {
                    g.setColor(border);
                }
                g.drawRect(Config.SCREEN_WIDTH - boxWidth - 1, Config.SCREEN_HEIGHT - (lineHeight + 3) - 1, boxWidth, lineHeight + 3);
                com.ea.sdk.Text.draw(text, Config.SCREEN_WIDTH - 4, Config.SCREEN_HEIGHT - 3, 40);
            }
        }
        // The label is drawn again after the box in every case, so an unboxed soft key is just the
        // text.
        g.setColor(16777215);
        if (left) {
            com.ea.sdk.Text.draw(text, 4, Config.SCREEN_HEIGHT - 3, 36);
            return;
        }
        com.ea.sdk.Text.draw(text, Config.SCREEN_WIDTH - 4, Config.SCREEN_HEIGHT - 3, 40);
    }

    /**
     * Loads the level's strings when it has a resource id, then drops every script slot, script
     * and variable and calls System.gc() before preparing and loading the current level's scripts,
     * so the old data can be collected before the new data loads.
     */
    static void prepareLevel() {
        int resource;
        if ((resource = GameWorld.levelStat(GameWorld.currentLevel, 16)) != -1) {
            com.ea.sdk.Text.loadStrings(resource);
        }
        ScriptVM.releaseScripts();
        ScriptVM.activeSlot = 0;
        if (ScriptVM.slots != null) {
            for (int i = 0; i < 20; i++) {
                ScriptVM.slots[i] = null;
            }
            ScriptVM.slots = null;
        }
        ScriptVM.scripts = null;
        ScriptVM.variables = null;
        System.gc();
        ScriptVM.prepareScripts(GameWorld.currentLevel);
        ScriptVM.loadScriptData(GameWorld.currentLevel);
    }

    // messages go into a ring buffer of 5 and are shown one after another in state 4
    static void enqueueMessage(int textId, int titleId, int delay, int flags, int maxLines, int mode) {
        // When the tail has wrapped round onto the message on screen, the write moves one slot
        // past it, overwriting the next waiting message rather than the shown one.
        if (queueHead == queueTail) {
            queueTail = (queueHead + 1) % 5;
        }
        msgTitles[queueTail] = (short) titleId;
        msgTextIds[queueTail] = (short) textId;
        // Flags 2, 4, 8 and 16 replace the given title with fixed text ids 19, 21, 20 and 22; any
        // other value keeps titleId.
        switch (flags) {
            case 2:
                msgTitles[queueTail] = 19;
                break;
            case 4:
                msgTitles[queueTail] = 21;
                break;
            case 8:
                msgTitles[queueTail] = 20;
                break;
            case 16:
                msgTitles[queueTail] = 22;
                break;
            default:
                break;
        }
        msgFlags[queueTail] = (short) flags;
        msgMaxLines[queueTail] = (short) maxLines;
        msgModes[queueTail] = (short) mode;
        msgDelays[queueTail] = (short) delay;
        queueTail = (queueTail + 1) % 5;
        // Outside state 4, the first message is loaded at once. advanceQueue runs before
        // returnState is saved, which works because the count just added is at least 2, so it
        // loads rather than returns.
        if (curState != 4) {
            advanceQueue();
            returnState = curState;
            returnMode = subMode;
            setState(4, true);
            GameWorld.pauseCount = 1;
        }
    }

    // shows the next queued message, or returns to the previous state when the queue is empty
    private static void advanceQueue() {
        if (pendingIndex != -1) {
            pendingIndex = -1;
        }
        // A count of 1 means only the shown message remains. The saved state and sub-mode come
        // back without resetting slots, the tab's selection restarts at its first row, and
        // pauseCount is cleared.
        if ((queueTail - queueHead + 5) % 5 == 1) {
            setState(returnState, false);
            setSubMode(returnMode);
            resetSelection(currentTab);
            GameWorld.pauseCount = 0;
            com.ea.sdk.SDKCanvas.flushKeys(1);
            return;
        }
        // Moves the head to the next slot and copies that message's mode, line limit and delay
        // into the live fields.
        queueHead = (queueHead + 1) % 5;
        messageMode = msgModes[queueHead];
        messageMaxLines = msgMaxLines[queueHead];
        messageDelay = msgDelays[queueHead];
        messageText = com.ea.sdk.Text.get(msgTextIds[queueHead], messageText);
        Sprite.getGraphics().setColor(16777215);
        com.ea.sdk.Text.setFont(GameEngine.fonts[0]);
        com.ea.sdk.Text.setLineSpacing(-3);
        int wrapWidth = Config.SCREEN_WIDTH - 2 - 2 - 7;
        com.ea.sdk.Text.wrap(messageText, messageLines, wrapWidth, (short) 124);
        short totalLines;
        // For example, 7 lines with a limit of 6 give 4 lines per page and (7 + 3) / 4 = 2 pages.
        linesPerPage = Math.min(totalLines = messageLines[0], messageMaxLines - 2);
        pageCount = (totalLines + linesPerPage - 1) / linesPerPage;
        currentPage = 0;
        if (pageCount > 1) {
            pageLabel = new com.ea.sdk.TextBuffer(new StringBuffer(String.valueOf(currentPage + 1)).append("/").append(pageCount).toString());
        }
        com.ea.sdk.Text.setLineSpacing(0);
        // Unless mode bit 4 is set, pending keys are flushed so that the press that opened or
        // advanced a message cannot also dismiss this one.
        if ((messageMode & 4) == 0) {
            com.ea.sdk.SDKCanvas.flushKeys(2);
        }
    }
}
