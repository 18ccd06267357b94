/*
 * Interprets level scripts stored as arrays of shorts, running each one in one of twenty slot
 * records. prepareScripts reads the level's resource range and allocates the slots, the scripts
 * array and the shared variables table; loadScriptData then fills scripts, and startScript or
 * allocateSlot binds a script, found by the id in its element 0, to a free slot with four locals.
 * Each stepScript call runs one top-level instruction through executeOpcode and stores the
 * returned position as the slot's program counter, so returning pc repeats an instruction on the
 * next step and -1 ends the script. Most operands pass through readSlotVar, where 15000-15003 name
 * the slot's locals and any other value is a literal. Condition opcodes leave 1 or 0 in the slot's
 * condition register for the if and while blocks to test, and the remaining opcodes read and
 * change state in GameWorld, CameraController, SkirmishScreen, GameEngine and the counters table.
 */
package unnamed;

/**
 * Config supplies the viewWidth and viewHeight that camera opcodes 16 and 109 use. Every member is
 * static, so one set of loaded scripts, slots and variables exists at a time, and every opcode
 * reaches it without an instance.
 */
public final class ScriptVM implements Config {

    /**
     * Script bodies indexed by their position in the level's resource range, not by id. Element 0
     * of each holds the id that findScriptIndex matches, execution starts at element 1, and
     * loadScriptData appends a -1 end marker. prepareScripts allocates twenty entries.
     */
    static short[][] scripts;
    // Slot layout: 0 script id, 1 script index, 2 active, 3 program counter,
    // 4 condition register, 5-8 local variables 15000-15003.
    static short[][] slots;
    static int activeSlot;
    /**
     * Global script variables shared by all slots: 128 shorts, cleared whenever prepareScripts
     * runs for a level. Opcodes 45, 46 and 47 compare, write and read them by a resolved index, so
     * valid indices are 0 to 127.
     */
    static short[] variables;

    /**
     * First resource id of the level's scripts, from level stat 11; together with endIndex it
     * forms an inclusive range.
     */
    private static int startIndex;
    /**
     * Last resource id, from level stat 12; prepareScripts(-1) sets it to -1 so the range is
     * empty.
     */
    private static int endIndex;

    /**
     * resetCounters sets this to 0.
     */
    public static int tickCounter;
    /**
     * Group records of at least four ints, indexed by group number. Column 0 counts the enemy
     * units assigned to the group: opcodes 100 and 102 raise it, and it is lowered when units
     * leave. moveGroup sets column 1 to 1 and column 3 to the anchor id. The array is not
     * allocated in this class.
     */
    public static int[][] counters;
    /**
     * resetCounters sets this to -1.
     */
    public static int focusIndex;
    /**
     * Opcode 127 switches this on for a positive operand and off otherwise.
     */
    public static boolean defenseEnabled;
    /**
     * Opcode 128 switches this on for a positive operand and off otherwise.
     */
    public static boolean focusScriptEnabled;

    /**
     * fireEnemySpecial (opcode 136) indexes this by the special number it is given. This class
     * only reads it.
     */
    public static int[] enemyCooldowns;

    /**
     * Sets up the script state for a level. For -1 it only sets an empty resource range and keeps
     * the existing arrays. For any other id it replaces slots, scripts and variables, which drops
     * any running scripts and variable values. loadScriptData must follow to fill the scripts
     * array allocated here.
     */
    public static void prepareScripts(int id) {
        if (id == -1) {
            startIndex = 0;
            endIndex = -1;
            return;
        }

        // Level stats 11 and 12 give the first and last resource ids, and both ends are loaded.
        startIndex = GameWorld.levelStat(id, 11);
        endIndex = GameWorld.levelStat(id, 12);

        // Twenty slots limit how many scripts can run at once; allocateSlot returns -1 when all of
        // them are active.
        slots = new short[20][9];
        activeSlot = 0;
        scripts = new short[20][];

        // Each slot starts free (field 2 is 0) with id -1, so opcode 48 cannot match a free slot
        // for any non-negative script id.
        for (int i = 0; i < 20; i++) {
            short[] slot;
            (slot = slots[i])[2] = 0;
            slot[0] = -1;
        }

        // Global variables start at 0 for each level.
        variables = new short[128];
    }

    /**
     * Frees every existing slot without dropping the slot, script or variable arrays, then
     * requests garbage collection. A null slots array or a null row is skipped.
     */
    public static void releaseScripts() {
        int i;
        short[] slot;

        if (slots != null) {
            i = 0;

            while (i < 20) {
                if ((slot = slots[i]) != null) {
                    slot[2] = 0;
                    slot[0] = -1;
                }

                i++;
            }
        }

        System.gc();
    }

    /**
     * Reads every script resource in the range into scripts, with resource startIndex + i going to
     * index i. available() is taken as the byte count and halved to get the number of shorts.
     * Example: a 10-byte resource gives 5 shorts in a 6-element array whose last element is -1.
     * Returns at once for id -1.
     */
    public static void loadScriptData(final int id) {
        if (id == -1) {
            return;
        }

        // The range is inclusive: start 40 and end 42 give count 2, so three resources are read
        // into indices 0 to 2.
        int count = endIndex - startIndex;
        int resourceId = startIndex;

        for (int i = 0; i <= count; i++) {
            try {
                // Any exception inside the try skips this resource. If it happens after the array
                // is assigned, the entry keeps that array with whatever was read so far.
                com.ea.sdk.Resource stream = new com.ea.sdk.Resource(resourceId);
                int length = stream.available() >> 1;
                short[] script = scripts[i] = new short[length + 1];

                for (int k = 0; k < length; ++k) {
                    script[k] = stream.readShort();
                }

                // -1 marks the end of the script
                script[length] = -1;
                stream.close();
                System.gc();
            } catch (Exception ex) {
                // a script that cannot be read leaves its entry empty
            }
            // Incremented outside the try, so a failed resource still keeps the following resource
            // ids paired with the right indices.
            ++resourceId;
        }

        com.ea.sdk.Resource.release();
        System.gc();
    }

    /**
     * Frees one slot the same way prepareScripts does; it does nothing before slots exist.
     */
    private static void resetSlot(final int slot) {
        if (slots != null) {
            short[] record;
            (record = slots[slot])[2] = 0;
            record[0] = -1;
        }
    }

    /**
     * Returns the slot number, or -1 for a negative id or when every slot is busy. If the id
     * matches no loaded script, the free slot's number is still returned, but that slot stays free
     * and unchanged.
     */
    public static int startScript(final int scriptId, final int firstLocal, final int secondLocal, final int thirdLocal, final int fourthLocal) {
        if (scriptId < 0) {
            return -1;
        }
        return allocateSlot(scriptId, findScriptIndex(scriptId), firstLocal, secondLocal, thirdLocal, fourthLocal);
    }

    /**
     * Scans for the lowest-numbered slot whose field 2 is 0, so with slots 0 and 1 active a new
     * script takes slot 2. The four local arguments are cut to shorts when stored.
     */
    public static int allocateSlot(final int scriptId, final int scriptIndex, final int firstLocal, final int secondLocal, final int thirdLocal, final int fourthLocal) {
        int i = 0;
        int found;
        while (true) {
            if (i >= 20) {
                found = -1;
                break;
            }
            if (slots[i][2] == 0) {
                found = i;
                break;
            }
            i++;
        }
        if (found >= 0 && scriptIndex >= 0) {
            slots[found][0] = (short) scriptId;
            slots[found][1] = (short) scriptIndex;
            slots[found][2] = 1;
            // Execution starts at 1 because element 0 holds the script id.
            slots[found][3] = 1;
            // A register of 0 also lets a first wait (opcode 40) start a fresh countdown.
            slots[found][4] = 0;
            slots[found][5] = (short) firstLocal;
            slots[found][6] = (short) secondLocal;
            slots[found][7] = (short) thirdLocal;
            slots[found][8] = (short) fourthLocal;
        }
        return found;
    }

    /**
     * Runs the instruction at pc and returns where the script continues. That is usually the
     * position just past the instruction's operands, pc itself to repeat the same instruction on
     * the next step, or -1 to stop. The opcode decides how many operand shorts follow, so each
     * case must advance exactly past its own operands or the following instruction is misread.
     * Blocks 0, 1 and 2 call this method again for their nested instructions within a single step.
     */
    private static int executeOpcode(int slot, int script, int pc) {
        switch (scripts[script][pc]) {
            case 0: {
                // block: runs its instructions, then skips to its end
                short[] code = scripts[script];
                int cursor = pc + 1;
                short length = code[cursor++];
                short count = code[cursor++];
                // Each nested instruction starts where the previous one returned. A nested
                // instruction that returns its own pc is run again in the next iteration, and each
                // such run uses up one of count.
                for (int i = 0; i < count && (cursor = executeOpcode(slot, script, cursor)) >= 0; i++) {
                }
                // Even after a nested -1, the block resumes at pc + length, so opcode 52 inside a
                // block ends only the block. Example: a block at pc 10 with length 9 continues at
                // 19.
                return pc + length;
            }
            // Layout: opcode, length, condition count, body count, then the conditions and the
            // body, with length counted from the opcode. Conditions run in order and the register
            // is checked after each one, so the later conditions are skipped once one fails. A
            // condition's return value is used only as the position of the next one.
            case 1: {
                // if: runs the body once when all conditions hold
                short[] code = scripts[script];
                int cursor = pc + 1;
                short length = code[cursor++];
                short conditionCount = code[cursor++];
                short bodyCount = code[cursor++];
                boolean passed = true;
                for (int i = 0; i < conditionCount; i++) {
                    int next = executeOpcode(slot, script, cursor);
                    // Any register value of 0 or less fails, so a negative countdown left by
                    // opcode 40 also reads as false.
                    if (slots[slot][4] <= 0) {
                        passed = false;
                        break;
                    }
                    cursor = next;
                }
                if (passed) {
                    for (int i = 0; i < bodyCount; i++) {
                        // Unlike block 0, a -1 from the body is passed on to the caller, so opcode
                        // 52 inside a top-level if ends the whole script.
                        if ((cursor = executeOpcode(slot, script, cursor)) < 0) {
                            return -1;
                        }
                    }
                }
                // Whether or not the body ran, execution continues at pc + length.
                return pc + length;
            }
            // Same layout as the if. At most one pass runs per step: a passing round returns pc,
            // so the conditions are tested again on the next stepScript call. It leaves to pc +
            // length when a condition fails or a body instruction returns -1. That -1 is not
            // passed on, so it ends the loop rather than the script.
            case 2: {
                // while: repeats this instruction as long as all conditions hold
                short[] code = scripts[script];
                int cursor = pc + 1;
                short length = code[cursor++];
                short conditionCount = code[cursor++];
                short bodyCount = code[cursor++];
                boolean done = false;
                for (int i = 0; i < conditionCount; i++) {
                    int next = executeOpcode(slot, script, cursor);
                    if (slots[slot][4] <= 0) {
                        done = true;
                        break;
                    }
                    cursor = next;
                }
                if (done) {
                    return pc + length;
                }
                for (int i = 0; i < bodyCount; i++) {
                    if ((cursor = executeOpcode(slot, script, cursor)) < 0) {
                        done = true;
                        break;
                    }
                }
                if (done) {
                    return pc + length;
                }
                // Returning pc keeps the slot on this while until a condition fails.
                return pc;
            }
            // The entity id is used as a literal and does not pass through readSlotVar, so a local
            // cannot name it here; the frame operand may be a local. Opcodes 11 and 17 read their
            // id the same way.
            case 10: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                short entityId = code[cursor++];
                int frame = readSlotVar(slot, code[cursor++]);
                GameWorld.findEntity(-1, entityId).setFrame(frame);
                return cursor;
            }
            // Same operand handling as opcode 10, with a literal entity id and a sub-frame that
            // may be a local.
            case 11: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                short entityId = code[cursor++];
                int subFrame = readSlotVar(slot, code[cursor++]);
                Actor actor = GameWorld.findEntity(-1, entityId);
                actor.subFrame = subFrame;
                actor.frameTimer = 0;
                return cursor;
            }
            // All three operands may be locals, unlike opcodes 10 and 11.
            case 12: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                int entityId = readSlotVar(slot, code[cursor++]);
                int x = readSlotVar(slot, code[cursor++]);
                int y = readSlotVar(slot, code[cursor++]);
                GameWorld.findEntity(-1, entityId).setPosition(x, y);
                return cursor;
            }
            // Creates an entity of a given kind. The instruction is three shorts plus an optional
            // anim operand, which is present only when the raw kind operand is negative. The check
            // uses the raw short before readSlotVar. Example: a kind operand of 15000 reads no
            // anim operand, so anim stays -1 even when local 15000 holds a negative kind.
            case 13: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                short tagArg = code[cursor++];
                short kindArg = code[cursor++];
                short animArg = -1;
                if (kindArg < 0) {
                    animArg = code[cursor++];
                }
                int tag = readSlotVar(slot, tagArg);
                int kind = readSlotVar(slot, kindArg);
                int anim = readSlotVar(slot, animArg);
                Actor actor;
                // A negative resolved kind falls back to kind 2, and below it gets layer 4 with
                // flags 0x200 and 0x800 cleared.
                if (kind >= 0) {
                    actor = GameWorld.allocEntity(kind);
                } else {
                    actor = GameWorld.allocEntity(2);
                }
                if (actor != null) {
                    // A negative anim or tag leaves the value that allocEntity gave.
                    if (anim >= 0) {
                        actor.animId = anim;
                    }
                    if (tag >= 0) {
                        actor.tag = tag;
                    }
                    if (kind < 0) {
                        actor.layer = 4;
                        actor.flags &= ~0x200;
                        actor.flags &= ~0x800;
                    }
                }
                return cursor;
            }
            // Removes the entity with the resolved id, doing nothing if it is not found. Units
            // (kind 5) and buildings (kind 6) first lower their per-type count and get health 0;
            // for teams 0 and 1 only, the side's total is lowered too. Entities of other kinds are
            // removed directly.
            case 14: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                Actor actor;
                if ((actor = GameWorld.findEntity(-1, readSlotVar(slot, code[cursor++]))) != null) {
                    switch (actor.kind) {
                        case 5: {
                            TacticalUnit tacticalUnit = (TacticalUnit) actor;
                            GameWorld.decrementCount(5, tacticalUnit.unitType, tacticalUnit.team);
                            if (tacticalUnit.team == 0) {
                                --GameWorld.playerUnits;
                            }
                            if (tacticalUnit.team == 1) {
                                --GameWorld.enemyUnits;
                            }
                            // Health reaches 0 before updateCounts is called, the same order that
                            // property 7 of writeProperty uses before it moves a unit to another
                            // team.
                            tacticalUnit.health = 0;
                            Actor.updateCounts(tacticalUnit, tacticalUnit.posX, tacticalUnit.posY);
                            break;
                        }
                        case 6: {
                            Building building = (Building) actor;
                            GameWorld.decrementCount(6, building.type, building.side);
                            if (building.side == 0) {
                                --GameWorld.playerBuildings;
                            }
                            if (building.side == 1) {
                                --GameWorld.enemyBuildings;
                            }
                            building.health = 0;
                            break;
                        }
                        default:
                            break;
                    }
                    GameWorld.removeEntity(actor);
                }
                return cursor;
            }
            // Five shorts long: the entity operand plus three operand shorts that are skipped
            // unread. Focuses the camera on the entity's handle, or sets camera mode 0 when the
            // entity is not found.
            case 15: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                int entityId = readSlotVar(slot, code[cursor++]);
                cursor += 3;
                Actor actor;
                if ((actor = GameWorld.findEntity(-1, entityId)) != null) {
                    CameraController.focusOn(actor.getHandle());
                } else {
                    CameraController.setMode(0);
                }
                return cursor;
            }
            // Centers the view on a point. Half the view size is subtracted to get the top-left
            // corner, which is clamped first to 0 and then to the map size minus the view size.
            // When the map is smaller than the view, the second clamp wins and the corner goes
            // negative. Example: for a view 200 wide on a map 600 wide, center 50 gives -50,
            // clamped to 0, and center 580 gives 480, clamped to 400.
            case 16: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                int centerX = readSlotVar(slot, code[cursor++]);
                int centerY = readSlotVar(slot, code[cursor++]);
                int immediate = readSlotVar(slot, code[cursor++]);
                int left = centerX - (viewWidth >> 1);
                int top = centerY - (viewHeight >> 1);
                if (left < 0) {
                    left = 0;
                }
                if (left > GameWorld.mapPixelWidth - viewWidth) {
                    left = GameWorld.mapPixelWidth - viewWidth;
                }
                if (top < 0) {
                    top = 0;
                }
                if (top > GameWorld.mapPixelHeight - viewHeight) {
                    top = GameWorld.mapPixelHeight - viewHeight;
                }
                // 0 pans through setTarget; any other value jumps the view and leaves the cursor
                // where it is, unlike opcode 109.
                if (immediate == 0) {
                    CameraController.setTarget(left, top);
                } else {
                    CameraController.viewX = left;
                    CameraController.viewY = top;
                }
                return cursor;
            }
            // Condition on a literal entity id: the register is 1 when its animation is done, else
            // 0.
            case 17: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                if (GameWorld.findEntity(-1, code[cursor++]).isAnimationDone()) {
                    slots[slot][4] = 1;
                } else {
                    slots[slot][4] = 0;
                }
                return cursor;
            }
            // ORs flags into an entity. For units, bit 0x400 also deselects the unit and bit
            // 0x4000 clears targetId.
            case 19: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                short entityArg = code[cursor++];
                // Masking to 16 bits lets flags of 0x8000 and up be written as shorts: raw -32768
                // becomes 32768 before resolution, while 15000-15003 still name locals.
                int flagArg = code[cursor++] & 0xFFFF;
                int entityId = readSlotVar(slot, entityArg);
                int bits = readSlotVar(slot, flagArg);
                Actor actor;
                if ((actor = GameWorld.findEntity(-1, entityId)) != null) {
                    actor.flags |= bits;
                    if (actor.kind == 5) {
                        TacticalUnit tacticalUnit = (TacticalUnit) actor;
                        if ((bits & 0x400) != 0) {
                            tacticalUnit.selected = false;
                        }
                        if ((bits & 0x4000) != 0) {
                            tacticalUnit.targetId = -1;
                        }
                    }
                }
                return cursor;
            }
            // Clears flags on an entity of any kind. Unlike opcode 19 it has no unit-specific side
            // effects.
            case 20: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                short entityArg = code[cursor++];
                int flagArg = code[cursor++] & 0xFFFF;
                int entityId = readSlotVar(slot, entityArg);
                int bits = readSlotVar(slot, flagArg);
                Actor actor;
                if ((actor = GameWorld.findEntity(-1, entityId)) != null) {
                    actor.flags &= ~bits;
                }
                return cursor;
            }
            // Skips the opcode and three operand shorts with no effect.
            case 21:
                return pc + 4;
            // Condition comparing a property with a value. Operator 0 is equal, 1 not equal, 2
            // less, 3 greater, 4 at most and 5 at least; any other operator gives 0. The property
            // number and the operator are literals, and the entity is resolved inside
            // readProperty. Example: operator 2 with property 100 at 300 and a value of 500 sets
            // the register to 1.
            case 31: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                short entityArg = code[cursor++];
                short property = code[cursor++];
                short valueArg = code[cursor++];
                short compareOp = code[cursor++];
                int expected = readSlotVar(slot, valueArg);
                int actual = readProperty(slot, entityArg, property);
                if (compareOp == 0 && actual == expected || compareOp == 1 && actual != expected || compareOp == 2 && actual < expected
                        || compareOp == 3 && actual > expected || compareOp == 4 && actual <= expected || compareOp == 5 && actual >= expected) {
                    slots[slot][4] = 1;
                } else {
                    slots[slot][4] = 0;
                }
                return cursor;
            }
            // Writes an entity or game property; see writeProperty for the property numbers.
            case 32: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                short entityArg = code[cursor++];
                short propertyArg = code[cursor++];
                short valueArg = code[cursor++];
                writeProperty(slot, readSlotVar(slot, entityArg), readSlotVar(slot, propertyArg), readSlotVar(slot, valueArg));
                return cursor;
            }
            // Condition: the register is 1 when both resolved operands are equal.
            case 33: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                short leftArg = code[cursor++];
                int right = readSlotVar(slot, code[cursor++]);
                if (readSlotVar(slot, leftArg) == right) {
                    slots[slot][4] = 1;
                } else {
                    slots[slot][4] = 0;
                }
                return cursor;
            }
            case 34: {
                // local variables 15000-15003 live in slot fields 5-8
                short[] code = scripts[script];
                int cursor = pc + 1;
                short target = code[cursor++];
                int value = readSlotVar(slot, code[cursor++]);
                // The target must be a raw 15000-15003. Subtracting 14995 maps 15000 to field 5
                // and 15003 to field 8. The value is cut to 16 bits.
                slots[slot][target - 14995] = (short) value;
                return cursor;
            }
            // Condition: the register is 1 when the value equals property 1 of the entity as
            // readProperty returns it.
            case 35: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                short entityArg = code[cursor++];
                if (readSlotVar(slot, code[cursor++]) == readProperty(slot, entityArg, 1)) {
                    slots[slot][4] = 1;
                } else {
                    slots[slot][4] = 0;
                }
                return cursor;
            }
            // Writes property 1 of the entity. Java evaluates the arguments left to right, so the
            // entity operand is read before the value, and both go through readSlotVar inside
            // writeProperty.
            case 36: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                writeProperty(slot, code[cursor++], 1, code[cursor++]);
                return cursor;
            }
            case 37: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                short target = code[cursor++];
                int value = readSlotVar(slot, code[cursor++]);
                // Adds to a local. The compound assignment narrows to short, so 32767 plus 1 wraps
                // to -32768.
                slots[slot][target - 14995] += value;
                return cursor;
            }
            // Copies an entity property into a local. The property number is a literal, and the
            // target maps to fields 5-8 as in opcode 34.
            case 38: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                int entityId = readSlotVar(slot, code[cursor++]);
                short property = code[cursor++];
                short target = code[cursor++];
                int value = readProperty(slot, entityId, property);
                slots[slot][target - 14995] = (short) value;
                return cursor;
            }
            // Copies property 1 of an entity into a local, the read counterpart of opcode 36.
            case 39: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                short entityArg = code[cursor++];
                short target = code[cursor++];
                int value = readProperty(slot, entityArg, 1);
                slots[slot][target - 14995] = (short) value;
                return cursor;
            }
            case 40: {
                // waits the given number of steps, counting down in the condition register
                short[] code = scripts[script];
                int cursor = pc + 1;
                int steps = readSlotVar(slot, code[cursor++]);
                int remaining;
                // A register of 0 or more means no countdown is running, so a fresh one starts at
                // -steps. Each execution adds 1 and returns pc while the result is still negative.
                // Example with 3 steps: -3 becomes -2, then -1, then 0, so the instruction runs
                // three times and the third run continues. A step count of 0 or 1 continues at
                // once.
                if ((remaining = slots[slot][4]) >= 0) {
                    remaining = -steps;
                }
                // For a step count of 1 or more the register ends at 0, so a later wait starts
                // fresh; with 0 steps it ends at 1.
                if (++remaining >= 0) {
                    slots[slot][4] = (short) remaining;
                    return cursor;
                }
                slots[slot][4] = (short) remaining;
                return pc;
            }
            // Starts another script with four resolved values as its locals; the script id is a
            // literal.
            case 41: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                short scriptId = code[cursor++];
                short firstArg = code[cursor++];
                short secondArg = code[cursor++];
                short thirdArg = code[cursor++];
                short fourthArg = code[cursor++];
                // The returned slot number is dropped, so a full slot table or an unknown id
                // simply starts nothing.
                startScript(scriptId, readSlotVar(slot, firstArg), readSlotVar(slot, secondArg), readSlotVar(slot, thirdArg), readSlotVar(slot, fourthArg));
                return cursor;
            }
            // Skips the opcode and two operand shorts with no effect.
            case 42:
                return pc + 3;
            // Shows the letterbox for a positive literal operand and hides it otherwise.
            case 44: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                if (code[cursor++] > 0) {
                    SkirmishScreen.showLetterbox();
                } else {
                    SkirmishScreen.hideLetterbox();
                }
                return cursor;
            }
            // Condition: the register is 1 when the global variable at the resolved index equals
            // the value.
            case 45: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                short indexArg = code[cursor++];
                short valueArg = code[cursor++];
                int index = readSlotVar(slot, indexArg);
                if (readSlotVar(slot, valueArg) == variables[index]) {
                    slots[slot][4] = 1;
                } else {
                    slots[slot][4] = 0;
                }
                return cursor;
            }
            // Stores a value, cut to 16 bits, into a global variable.
            case 46: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                short indexArg = code[cursor++];
                short valueArg = code[cursor++];
                int index = readSlotVar(slot, indexArg);
                int value = readSlotVar(slot, valueArg);
                variables[index] = (short) value;
                return cursor;
            }
            // Copies a global variable into a local; the target maps to fields 5-8 as in opcode
            // 34.
            case 47: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                short indexArg = code[cursor++];
                short target = code[cursor++];
                int index = readSlotVar(slot, indexArg);
                slots[slot][target - 14995] = variables[index];
                return cursor;
            }
            // Stops every slot whose script id matches, including the calling slot. stepScript
            // then writes the returned cursor into that freed slot, and allocateSlot overwrites it
            // when the slot is reused.
            case 48: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                int scriptId = readSlotVar(slot, code[cursor++]);
                if (slots != null) {
                    for (int i = 0; i < 20; i++) {
                        if (slots[i][0] == scriptId) {
                            resetSlot(i);
                        }
                    }
                }
                return cursor;
            }
            // A no-op one short long.
            case 50:
                return pc + 1;
            // Ends the script: stepScript stores -1 as the slot's pc and frees the slot on the
            // next step. Inside a block it ends only that block; inside an if it is passed on.
            case 52:
                return -1;
            // Spawns a unit at a point with a direction, side and group; all seven operands may be
            // locals. The tag is applied only when it is positive.
            case 100: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                short tagArg = code[cursor++];
                short kindArg = code[cursor++];
                short xArg = code[cursor++];
                short yArg = code[cursor++];
                short directionArg = code[cursor++];
                short sideArg = code[cursor++];
                short groupArg = code[cursor++];
                int tag = readSlotVar(slot, tagArg);
                int kind = readSlotVar(slot, kindArg);
                int x = readSlotVar(slot, xArg);
                int y = readSlotVar(slot, yArg);
                int direction = readSlotVar(slot, directionArg);
                int side = readSlotVar(slot, sideArg);
                int group = readSlotVar(slot, groupArg);
                TacticalUnit tacticalUnit;
                if ((tacticalUnit = GameWorld.spawnUnit(kind, x, y, side, direction, (byte) group)) != null && tag > 0) {
                    tacticalUnit.tag = tag;
                }
                // Only enemy units whose group is positive are counted, in counters at the
                // resolved group index. spawnUnit receives the group cut to a byte, while counters
                // uses the full value.
                if (tacticalUnit != null && tacticalUnit.team == 1 && tacticalUnit.group > 0) {
                    counters[group][0]++;
                }
                return cursor;
            }
            // Selects or deselects the units of a team and type; a negative team or kind matches
            // all. This class treats entity slots 0-23 as units throughout.
            case 101: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                short kindArg = code[cursor++];
                short teamArg = code[cursor++];
                short selectArg = code[cursor++];
                int kind = readSlotVar(slot, kindArg);
                int team = readSlotVar(slot, teamArg);
                int select = readSlotVar(slot, selectArg);
                for (int i = 0; i < 24; i++) {
                    if (GameWorld.entityActive[i] == 1) {
                        TacticalUnit tacticalUnit = (TacticalUnit) GameWorld.entities[i];
                        // Every match resets currentGroup to 0, whether it selects or deselects.
                        if ((team < 0 || team == tacticalUnit.team) && (kind < 0 || kind == tacticalUnit.unitType)) {
                            if (select > 0) {
                                tacticalUnit.selected = true;
                                CameraController.hasSelection = true;
                            } else {
                                tacticalUnit.selected = false;
                            }
                            GameWorld.currentGroup = 0;
                        }
                    }
                }
                // Deselecting recomputes hasSelection from whether any team 0 unit is still
                // selected. Selecting only ever sets it to true, and only when something matched.
                if (select <= 0) {
                    int selectedCount = 0;
                    for (int i = 0; i < 24; i++) {
                        TacticalUnit tacticalUnit;
                        if (GameWorld.entityActive[i] == 1 && (tacticalUnit = (TacticalUnit) GameWorld.entities[i]).team == 0 && tacticalUnit.selected) {
                            selectedCount++;
                        }
                    }
                    if (selectedCount > 0) {
                        CameraController.hasSelection = true;
                    } else {
                        CameraController.hasSelection = false;
                    }
                }
                return cursor;
            }
            case 102: {
                // assigns the units inside a rectangle to a group
                short[] code = scripts[script];
                int cursor = pc + 1;
                short kindArg = code[cursor++];
                short leftArg = code[cursor++];
                short topArg = code[cursor++];
                short rightArg = code[cursor++];
                short bottomArg = code[cursor++];
                short teamArg = code[cursor++];
                short groupArg = code[cursor++];
                short limitArg = code[cursor++];
                int kind = readSlotVar(slot, kindArg);
                int left = readSlotVar(slot, leftArg);
                int top = readSlotVar(slot, topArg);
                int right = readSlotVar(slot, rightArg);
                int bottom = readSlotVar(slot, bottomArg);
                int team = readSlotVar(slot, teamArg);
                int group = readSlotVar(slot, groupArg);
                int limit;
                // A negative limit means 24, every unit slot. The first pass fills the group from
                // unassigned enemy units and from any player units in the rectangle, limited to
                // the given type when kind is 0 or more.
                if ((limit = readSlotVar(slot, limitArg)) < 0) {
                    limit = 24;
                }
                int assigned = 0;
                // The rectangle is written into the shared GameEngine.regionRect array, which
                // keeps these values after the opcode ends.
                GameEngine.regionRect[0] = left;
                GameEngine.regionRect[1] = top;
                GameEngine.regionRect[2] = right;
                GameEngine.regionRect[3] = bottom;
                for (int i = 0; i < 24; i++) {
                    if (GameWorld.entityActive[i] == 1) {
                        TacticalUnit tacticalUnit = (TacticalUnit) GameWorld.entities[i];
                        // When a kind is given, units carrying flag 0x400 are skipped; the kind <
                        // 0 branch does not check that flag.
                        if (kind >= 0) {
                            if (tacticalUnit.unitType == kind && tacticalUnit.team == team
                                    && GameEngine.containsPoint(GameEngine.regionRect, tacticalUnit.posX, tacticalUnit.posY)
                                    && (tacticalUnit.flags & 0x400) == 0 && assigned < limit) {
                                // Enemy units join only from group 0 or below, and each one adds
                                // one to counters[group][0]. Player units join whatever their
                                // current group is and change no counter.
                                if (tacticalUnit.team == 1 && tacticalUnit.group <= 0) {
                                    counters[group][0]++;
                                    tacticalUnit.group = (byte) group;
                                    assigned++;
                                } else if (tacticalUnit.team == 0) {
                                    tacticalUnit.group = (byte) group;
                                    assigned++;
                                }
                            }
                        } else if (tacticalUnit.team == team
                                && GameEngine.containsPoint(GameEngine.regionRect, tacticalUnit.posX, tacticalUnit.posY)
                                && assigned < limit) {
                            if (tacticalUnit.team == 1 && tacticalUnit.group <= 0) {
                                counters[group][0]++;
                                tacticalUnit.group = (byte) group;
                                assigned++;
                            } else if (tacticalUnit.team == 0) {
                                tacticalUnit.group = (byte) group;
                                assigned++;
                            }
                        }
                    }
                }
                // The second pass runs only when the first fell short of the limit. It moves enemy
                // units that are already in another group, lowering the old group's counter when
                // it is above 0 before raising the new one.
                if (assigned < limit) {
                    // takes units over from other groups until the limit is reached
                    for (int i = 0; i < 24; i++) {
                        if (GameWorld.entityActive[i] == 1) {
                            TacticalUnit tacticalUnit = (TacticalUnit) GameWorld.entities[i];
                            if (kind >= 0) {
                                if (tacticalUnit.unitType == kind && tacticalUnit.team == team
                                        && GameEngine.containsPoint(GameEngine.regionRect, tacticalUnit.posX, tacticalUnit.posY)
                                        && (tacticalUnit.flags & 0x400) == 0 && assigned < limit && tacticalUnit.team == 1
                                        && tacticalUnit.group != group) {
                                    // When a kind is given, the old counter is lowered for group 0
                                    // as well; the kind < 0 branch does so only for groups above
                                    // 0.
                                    if (tacticalUnit.group >= 0 && counters[tacticalUnit.group][0] > 0) {
                                        counters[tacticalUnit.group][0]--;
                                    }
                                    counters[group][0]++;
                                    tacticalUnit.group = (byte) group;
                                    assigned++;
                                }
                            } else if (tacticalUnit.team == team
                                    && GameEngine.containsPoint(GameEngine.regionRect, tacticalUnit.posX, tacticalUnit.posY)
                                    && assigned < limit && tacticalUnit.team == 1 && tacticalUnit.group != group) {
                                if (tacticalUnit.group > 0 && counters[tacticalUnit.group][0] > 0) {
                                    counters[tacticalUnit.group][0]--;
                                }
                                counters[group][0]++;
                                tacticalUnit.group = (byte) group;
                                assigned++;
                            }
                        }
                    }
                }
                return cursor;
            }
            // Condition on how many units a team has. The value operand is resolved twice, first
            // into valueRef and then again, so a literal passes through unchanged while a local
            // may hold the number of another local. With a kind below 0, the counts of unit types
            // 0-9 are summed. Example: operator 5 with team 1 and value 3 sets the register to 1
            // when that team has at least 3 units.
            case 103: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                short kindArg = code[cursor++];
                short teamArg = code[cursor++];
                short valueArg = code[cursor++];
                short compareOp = code[cursor++];
                int valueRef = readSlotVar(slot, valueArg);
                int kind = readSlotVar(slot, kindArg);
                int team = readSlotVar(slot, teamArg);
                int expected = readSlotVar(slot, valueRef);
                int count = 0;
                if (kind < 0) {
                    for (int i = 0; i < 10; i++) {
                        count += GameWorld.countEntities(5, i, team);
                    }
                } else {
                    count = GameWorld.countEntities(5, kind, team);
                }
                if (compareOp == 0 && count == expected || compareOp == 1 && count != expected || compareOp == 2 && count < expected
                        || compareOp == 3 && count > expected || compareOp == 4 && count <= expected || compareOp == 5 && count >= expected) {
                    slots[slot][4] = 1;
                } else {
                    slots[slot][4] = 0;
                }
                return cursor;
            }
            // Same as opcode 103 for buildings: it counts entity kind 6 and sums building types
            // 0-7 when kind is below 0.
            case 104: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                short kindArg = code[cursor++];
                short teamArg = code[cursor++];
                short valueArg = code[cursor++];
                short compareOp = code[cursor++];
                int valueRef = readSlotVar(slot, valueArg);
                int kind = readSlotVar(slot, kindArg);
                int team = readSlotVar(slot, teamArg);
                int expected = readSlotVar(slot, valueRef);
                int count = 0;
                if (kind < 0) {
                    for (int i = 0; i < 8; i++) {
                        count += GameWorld.countEntities(6, i, team);
                    }
                } else {
                    count = GameWorld.countEntities(6, kind, team);
                }
                if (compareOp == 0 && count == expected || compareOp == 1 && count != expected || compareOp == 2 && count < expected
                        || compareOp == 3 && count > expected || compareOp == 4 && count <= expected || compareOp == 5 && count >= expected) {
                    slots[slot][4] = 1;
                } else {
                    slots[slot][4] = 0;
                }
                return cursor;
            }
            // Orders enemy production of a unit type. It requires the cost, entry 9 of the type's
            // 13-value row in unitStats, to be no more than enemyFunds, enemyUnits to be under the
            // limit, and canBuy(1) to hold. Example: type 3 reads unitStats[48]. Nothing here
            // changes funds or counts.
            case 105: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                short typeArg = code[cursor++];
                short buildingArg = code[cursor++];
                int type = readSlotVar(slot, typeArg);
                int buildingId = readSlotVar(slot, buildingArg);
                if (GameWorld.unitStats[type * 13 + 9] <= GameWorld.enemyFunds && GameWorld.enemyUnits < GameWorld.enemyUnitLimit
                        && GameWorld.canBuy(1)) {
                    Building building = null;
                    // A positive building id that is found is used; otherwise findBuilding(type,
                    // 1) chooses the building. Nothing is trained when neither gives a building.
                    if (buildingId > 0) {
                        building = (Building) GameWorld.findEntity(6, buildingId);
                    }
                    if (building == null) {
                        building = GameWorld.findBuilding(type, 1);
                    }
                    if (building != null) {
                        building.trainUnit(type);
                    }
                }
                return cursor;
            }
            // Sends enemy units of a group toward a point or an anchor; see moveGroup.
            case 106: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                short groupArg = code[cursor++];
                short anchorArg = code[cursor++];
                short xArg = code[cursor++];
                short yArg = code[cursor++];
                short modeArg = code[cursor++];
                moveGroup(readSlotVar(slot, groupArg), readSlotVar(slot, anchorArg), readSlotVar(slot, xArg), readSlotVar(slot, yArg), readSlotVar(slot, modeArg));
                return cursor;
            }
            // Passes one resolved value to GameWorld.updateProgress.
            case 107: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                GameWorld.updateProgress(readSlotVar(slot, code[cursor++]));
                return cursor;
            }
            // Condition on the tile at a pixel position, using the same six operators as opcode
            // 31.
            case 108: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                short xArg = code[cursor++];
                short yArg = code[cursor++];
                short valueArg = code[cursor++];
                short compareOp = code[cursor++];
                int x = readSlotVar(slot, xArg);
                int y = readSlotVar(slot, yArg);
                int expected = readSlotVar(slot, valueArg);
                int actual = GameWorld.tileAtPixel(x, y);
                if (compareOp == 0 && actual == expected || compareOp == 1 && actual != expected || compareOp == 2 && actual < expected
                        || compareOp == 3 && actual > expected || compareOp == 4 && actual <= expected || compareOp == 5 && actual >= expected) {
                    slots[slot][4] = 1;
                } else {
                    slots[slot][4] = 0;
                }
                return cursor;
            }
            // Uses the same view centering and clamping as opcode 16. The immediate form also
            // keeps the cursor at the same offset from the view's corner and passes the new corner
            // to setTarget.
            case 109: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                int centerX = readSlotVar(slot, code[cursor++]);
                int centerY = readSlotVar(slot, code[cursor++]);
                int immediate = readSlotVar(slot, code[cursor++]);
                int left = centerX - (viewWidth >> 1);
                int top = centerY - (viewHeight >> 1);
                if (left < 0) {
                    left = 0;
                }
                if (left > GameWorld.mapPixelWidth - viewWidth) {
                    left = GameWorld.mapPixelWidth - viewWidth;
                }
                if (top < 0) {
                    top = 0;
                }
                if (top > GameWorld.mapPixelHeight - viewHeight) {
                    top = GameWorld.mapPixelHeight - viewHeight;
                }
                if (immediate == 0) {
                    CameraController.setTarget(left, top);
                } else {
                    // The offsets are taken before viewX and viewY change. Example: a cursor at
                    // 150 with the view at 100 gives an offset of 50, so after a jump to 300 the
                    // cursor sits at 350.
                    int offsetX = CameraController.cursorX - CameraController.viewX;
                    int offsetY = CameraController.cursorY - CameraController.viewY;
                    CameraController.viewX = left;
                    CameraController.viewY = top;
                    CameraController.cursorX = left + offsetX;
                    CameraController.cursorY = top + offsetY;
                    CameraController.setTarget(left, top);
                }
                return cursor;
            }
            // Sends the unit, looked up as kind 5, to a point in mode 2 with no target, the same
            // call moveGroup makes.
            case 110: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                short unitArg = code[cursor++];
                short xArg = code[cursor++];
                short yArg = code[cursor++];
                int unitId = readSlotVar(slot, unitArg);
                int x = readSlotVar(slot, xArg);
                int y = readSlotVar(slot, yArg);
                TacticalUnit tacticalUnit;
                if ((tacticalUnit = (TacticalUnit) GameWorld.findEntity(5, unitId)) != null) {
                    tacticalUnit.setMode(2, -1, x, y);
                }
                return cursor;
            }
            // Queues a message. The fifth resolved operand is passed third, the third and fourth
            // move to fourth and fifth place, and the final argument is 1.
            case 111: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                short firstArg = code[cursor++];
                short secondArg = code[cursor++];
                short thirdArg = code[cursor++];
                short fourthArg = code[cursor++];
                short fifthArg = code[cursor++];
                int first = readSlotVar(slot, firstArg);
                int second = readSlotVar(slot, secondArg);
                int third = readSlotVar(slot, thirdArg);
                int fourth = readSlotVar(slot, fourthArg);
                SkirmishScreen.enqueueMessage(first, second, readSlotVar(slot, fifthArg), third, fourth, 1);
                return cursor;
            }
            // Opens a dialog with two resolved operands.
            case 112: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                short firstArg = code[cursor++];
                short secondArg = code[cursor++];
                GameEngine.openDialog(readSlotVar(slot, firstArg), readSlotVar(slot, secondArg));
                return cursor;
            }
            // Passes four resolved operands to openDialogAt in order.
            case 113: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                short firstArg = code[cursor++];
                short secondArg = code[cursor++];
                short thirdArg = code[cursor++];
                short fourthArg = code[cursor++];
                GameEngine.openDialogAt(readSlotVar(slot, firstArg), readSlotVar(slot, secondArg), readSlotVar(slot, thirdArg), readSlotVar(slot, fourthArg));
                return cursor;
            }
            // Passes four resolved operands to openDialogLinked with -1 last; opcode 153 calls the
            // same method with other fixed arguments.
            case 114: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                short firstArg = code[cursor++];
                short secondArg = code[cursor++];
                short thirdArg = code[cursor++];
                short fourthArg = code[cursor++];
                GameEngine.openDialogLinked(readSlotVar(slot, firstArg), readSlotVar(slot, secondArg), readSlotVar(slot, thirdArg), readSlotVar(slot, fourthArg), -1);
                return cursor;
            }
            // Passes four resolved operands to openDialogBuilding in order.
            case 115: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                short firstArg = code[cursor++];
                short secondArg = code[cursor++];
                short thirdArg = code[cursor++];
                short fourthArg = code[cursor++];
                GameEngine.openDialogBuilding(readSlotVar(slot, firstArg), readSlotVar(slot, secondArg), readSlotVar(slot, thirdArg), readSlotVar(slot, fourthArg));
                return cursor;
            }
            // Passes three resolved operands to openDialogTrigger in order.
            case 116: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                short firstArg = code[cursor++];
                short secondArg = code[cursor++];
                short thirdArg = code[cursor++];
                GameEngine.openDialogTrigger(readSlotVar(slot, firstArg), readSlotVar(slot, secondArg), readSlotVar(slot, thirdArg));
                return cursor;
            }
            // Passes five resolved operands to openDialogUnit in order.
            case 117: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                short firstArg = code[cursor++];
                short secondArg = code[cursor++];
                short thirdArg = code[cursor++];
                short fourthArg = code[cursor++];
                short fifthArg = code[cursor++];
                GameEngine.openDialogUnit(readSlotVar(slot, firstArg), readSlotVar(slot, secondArg), readSlotVar(slot, thirdArg), readSlotVar(slot, fourthArg), readSlotVar(slot, fifthArg));
                return cursor;
            }
            // A no-op one short long, like opcode 50.
            case 118:
                return pc + 1;
            // Condition: the register is 1 when one of the four dialog slots has field 0 equal to
            // 1 and field 2 equal to the id. Opcode 130 is its negation.
            case 120: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                int dialogId = readSlotVar(slot, code[cursor++]);
                boolean open = false;
                for (int i = 0; i < 4; i++) {
                    if (GameEngine.dialogSlots[i][0] == 1 && GameEngine.dialogSlots[i][2] == dialogId) {
                        open = true;
                        break;
                    }
                }
                if (open) {
                    slots[slot][4] = 1;
                } else {
                    slots[slot][4] = 0;
                }
                return cursor;
            }
            // Turns one item bit on or off. The bit operand is an index, so bit 3 becomes mask 8.
            // A positive enable operand enables the bit, anything else disables it.
            case 121: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                short itemArg = code[cursor++];
                short bitArg = code[cursor++];
                short enableArg = code[cursor++];
                int item = readSlotVar(slot, itemArg);
                int bit = readSlotVar(slot, bitArg);
                if (readSlotVar(slot, enableArg) > 0) {
                    SkirmishScreen.enableItems(item, 1 << bit);
                } else {
                    SkirmishScreen.disableItems(item, 1 << bit);
                }
                return cursor;
            }
            // Closes the dialog named by one resolved operand.
            case 122: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                GameEngine.closeDialog(readSlotVar(slot, code[cursor++]));
                return cursor;
            }
            // Condition: the register is 1 when the cooldown is above 0. The operands come as
            // column then row, while the table is indexed row first.
            case 123: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                short columnArg = code[cursor++];
                short rowArg = code[cursor++];
                int column = readSlotVar(slot, columnArg);
                int row = readSlotVar(slot, rowArg);
                if (GameWorld.teamCooldowns[row][column] > 0) {
                    slots[slot][4] = 1;
                } else {
                    slots[slot][4] = 0;
                }
                return cursor;
            }
            // Raises a type count. For buildings (type 6) of kind 1 it also lowers the team's
            // power supply by building stat 16; that stat is read for playerFaction whichever team
            // is named. Opcode 125 does the reverse.
            case 124: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                short typeArg = code[cursor++];
                short kindArg = code[cursor++];
                short teamArg = code[cursor++];
                int type = readSlotVar(slot, typeArg);
                int kind = readSlotVar(slot, kindArg);
                int team = readSlotVar(slot, teamArg);
                GameWorld.incrementCount(type, kind, team);
                if (type == 6 && kind == 1) {
                    if (team == 0) {
                        GameWorld.playerPowerSupply -= GameWorld.buildingStat(GameWorld.playerFaction, kind, 16);
                    }
                    if (team == 1) {
                        GameWorld.enemyPowerSupply -= GameWorld.buildingStat(GameWorld.playerFaction, kind, 16);
                    }
                }
                return cursor;
            }
            // Reverse of opcode 124: lowers the count and, for type 6 kind 1, adds stat 16 back to
            // the team's supply.
            case 125: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                short typeArg = code[cursor++];
                short kindArg = code[cursor++];
                short teamArg = code[cursor++];
                int type = readSlotVar(slot, typeArg);
                int kind = readSlotVar(slot, kindArg);
                int team = readSlotVar(slot, teamArg);
                GameWorld.decrementCount(type, kind, team);
                if (type == 6 && kind == 1) {
                    if (team == 0) {
                        GameWorld.playerPowerSupply += GameWorld.buildingStat(GameWorld.playerFaction, kind, 16);
                    }
                    if (team == 1) {
                        GameWorld.enemyPowerSupply += GameWorld.buildingStat(GameWorld.playerFaction, kind, 16);
                    }
                }
                return cursor;
            }
            case 126: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                short keyArg = code[cursor++];
                short valueArg = code[cursor++];
                int key = readSlotVar(slot, keyArg);
                int value = readSlotVar(slot, valueArg);
                int offset = 0;
                // The register starts at 0, so a missing key reads as false.
                slots[slot][4] = 0;
                // entries are 18 ints wide; the first one with the key decides
                for (int i = 0; i < Actor.entryCount; i++) {
                    if (Actor.entryTable[offset + 4] == key) {
                        // Only the first entry whose key at offset 4 matches is compared, and its
                        // value sits at offset 5. Example: the third entry has its key at 40 and
                        // its value at 41.
                        if (value == Actor.entryTable[offset + 5]) {
                            slots[slot][4] = 1;
                        }
                        break;
                    }
                    offset += 18;
                }
                return cursor;
            }
            // Sets defenseEnabled for a positive value and clears it otherwise.
            case 127: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                if (readSlotVar(slot, code[cursor++]) > 0) {
                    defenseEnabled = true;
                } else {
                    defenseEnabled = false;
                }
                return cursor;
            }
            // Sets focusScriptEnabled for a positive value and clears it otherwise.
            case 128: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                if (readSlotVar(slot, code[cursor++]) > 0) {
                    focusScriptEnabled = true;
                } else {
                    focusScriptEnabled = false;
                }
                return cursor;
            }
            // Launches a special for the given team at a point: 0 is an air strike, 1 a storm, and
            // other values do nothing. Unlike opcode 136 it checks no cooldown and does not call
            // canBuy.
            case 129: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                short specialArg = code[cursor++];
                short xArg = code[cursor++];
                short yArg = code[cursor++];
                short teamArg = code[cursor++];
                int special = readSlotVar(slot, specialArg);
                int x = readSlotVar(slot, xArg);
                int y = readSlotVar(slot, yArg);
                int team = readSlotVar(slot, teamArg);
                switch (special) {
                    case 0:
                        GameWorld.spawnAirStrike(team, x, y);
                        break;
                    case 1:
                        GameWorld.spawnStorm(team, x, y);
                        break;
                    default:
                        break;
                }
                return cursor;
            }
            // Condition: the register is 1 when no open dialog slot holds the id, the opposite of
            // opcode 120.
            case 130: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                int dialogId = readSlotVar(slot, code[cursor++]);
                boolean open = false;
                for (int i = 0; i < 4; i++) {
                    if (GameEngine.dialogSlots[i][0] == 1 && GameEngine.dialogSlots[i][2] == dialogId) {
                        open = true;
                        break;
                    }
                }
                if (!open) {
                    slots[slot][4] = 1;
                } else {
                    slots[slot][4] = 0;
                }
                return cursor;
            }
            // Orders one unit into a mode; non-units are ignored. For any mode but 6, the target
            // operand becomes the target entity's handle, and a non-positive x or y is taken from
            // the target's position. If the target is missing, the target becomes -1 and x and y
            // stay as given. Mode 6 passes the target operand through unchanged.
            case 131: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                short unitArg = code[cursor++];
                short modeArg = code[cursor++];
                short targetArg = code[cursor++];
                short xArg = code[cursor++];
                short yArg = code[cursor++];
                int unitId = readSlotVar(slot, unitArg);
                int mode = readSlotVar(slot, modeArg);
                int target = readSlotVar(slot, targetArg);
                int x = readSlotVar(slot, xArg);
                int y = readSlotVar(slot, yArg);
                Actor actor;
                if ((actor = GameWorld.findEntity(-1, unitId)) != null && actor.kind == 5) {
                    TacticalUnit tacticalUnit = (TacticalUnit) actor;
                    if (mode != 6) {
                        Actor targetActor;
                        if ((targetActor = GameWorld.findEntity(-1, target)) != null) {
                            target = targetActor.getHandle();
                            if (x <= 0) {
                                x = targetActor.posX;
                            }
                            if (y <= 0) {
                                y = targetActor.posY;
                            }
                        } else {
                            target = -1;
                        }
                    }
                    tacticalUnit.setMode(mode, target, x, y);
                }
                return cursor;
            }
            // Plays an animation on a unit. 0 and 20 set the idle frame, and 24 and 25 call
            // playDyingAnim and playDeathAnim. Any other value is offset by the unit's direction,
            // and directional units also get a turret animation of value + 16 + facing. Example: 8
            // on a unit with direction 3 sets frame 11.
            case 132: {
                short[] code = scripts[script];
                int cursor = pc + 1;
                short unitArg = code[cursor++];
                short animArg = code[cursor++];
                int unitId = readSlotVar(slot, unitArg);
                int anim = readSlotVar(slot, animArg);
                Actor actor;
                if ((actor = GameWorld.findEntity(-1, unitId)) != null && actor.kind == 5) {
                    TacticalUnit tacticalUnit = (TacticalUnit) actor;
                    switch (anim) {
                        case 20:
                        case 0:
                            tacticalUnit.setIdleFrame();
                            break;
                        case 24:
                            tacticalUnit.playDyingAnim();
                            break;
                        case 25:
                            tacticalUnit.playDeathAnim();
                            break;
                        default:
                            tacticalUnit.setFrame(anim + tacticalUnit.direction);
                            if (tacticalUnit.directional) {
                                tacticalUnit.setTurretAnim(anim + 16 + tacticalUnit.facing);
                            }
                            break;
                    }
                }
                return cursor;
            }
            // Opcodes from 133 up are handled by helper methods that take the same arguments and
            // return the next pc in the same way.
            case 133:
                return setAnimFrame(slot, script, pc);
            case 134:
                return startAnim(slot, script, pc);
            case 136:
                return fireEnemySpecial(slot, script, pc);
            case 137:
                return openModeDialog(slot, script, pc);
            // Skips the opcode and three operand shorts, like opcode 21.
            case 139:
                return pc + 4;
            case 141:
                return setCameraMode(slot, script, pc);
            case 142:
                return setTableValue(slot, script, pc);
            case 143:
                return orderUnits(slot, script, pc);
            case 144:
                return countUnitsInRect(slot, script, pc);
            case 145:
                return countBuildingsInRect(slot, script, pc);
            // Returns pc, so the script stays on this instruction on every later step until
            // something stops it, such as opcode 48 run from another script.
            case 146:
                return pc;
            case 149:
                return setScrollSpeed(slot, script, pc);
            case 153:
                return openLinkedDialog(slot, script, pc);
            case 154:
                return createObject(slot, script, pc);
            case 155:
                return startFadeOut(slot, script, pc);
            case 156:
                return startFadeIn(slot, script, pc);
            case 157:
                return setUnitFlags(slot, script, pc);
            case 158:
                return clearUnitFlags(slot, script, pc);
            // Unknown opcodes also return pc, so they hold the script in place rather than being
            // skipped.
            default:
                return pc;
        }
    }

    /**
     * Runs one instruction of a slot and returns 1. It instead frees the slot and returns 0 when
     * the slot's pc is -1 or points at the -1 end marker. The active flag is not read here, so
     * only active slots should be passed. One call advances one top-level instruction; a block, if
     * or while runs its nested instructions within that call.
     */
    public static int stepScript(final int slot) {
        final short pc;

        // A pc of -1 comes from opcode 52 or from an if passing on -1, so the slot is freed one
        // step after the instruction that returned it.
        if ((pc = slots[slot][3]) == -1) {
            resetSlot(slot);
            return 0;
        }

        final short script = slots[slot][1];

        // The end marker is checked only where an instruction starts, so operands equal to -1 do
        // not end the script.
        if (scripts[script][pc] == -1) {
            resetSlot(slot);
            return 0;
        }

        // The next pc is cut to short when stored.
        slots[slot][3] = (short) executeOpcode(slot, script, pc);
        return 1;
    }

    /**
     * Returns the array index of the first loaded script whose element 0 equals the id, skipping
     * entries that failed to load. Returns -1 when none matches or nothing is loaded.
     */
    public static int findScriptIndex(final int scriptId) {
        if (scripts != null) {
            for (int length = scripts.length, i = 0; i < length; ++i) {
                if (scripts[i] != null && scripts[i][0] == scriptId) {
                    return i;
                }
            }

            return -1;
        }

        return -1;
    }

    /**
     * Returns an entity or game value for a property number. Properties 1-8 and 114 read the
     * entity named by the resolved id, 100-116 read game-wide values, and 9 is always 0. When a
     * property has no case or its entity is missing, the property number itself goes through
     * readSlotVar. A literal comes back unchanged and yields 0, so only 15000-15003 return a
     * local. Example: property 2 for a missing entity gives 0, and property 15001 gives slot field
     * 6.
     */
    private static int readProperty(int slot, int entityArg, int property) {
        int entityId = readSlotVar(slot, entityArg);
        switch (property) {
            case 1: {
                Actor actor;
                if ((actor = GameWorld.findEntity(-1, entityId)) != null) {
                    return actor.phase;
                }
                break;
            }
            case 2: {
                Actor actor;
                if ((actor = GameWorld.findEntity(-1, entityId)) != null) {
                    return actor.posX;
                }
                break;
            }
            case 3: {
                Actor actor;
                if ((actor = GameWorld.findEntity(-1, entityId)) != null) {
                    return actor.posY;
                }
                break;
            }
            case 4: {
                Actor actor;
                if ((actor = GameWorld.findEntity(-1, entityId)) != null) {
                    return actor.direction;
                }
                break;
            }
            case 5: {
                Actor actor;
                if ((actor = GameWorld.findEntity(-1, entityId)) != null) {
                    return actor.frame;
                }
                break;
            }
            case 6: {
                Actor actor;
                if ((actor = GameWorld.findEntity(-1, entityId)) != null) {
                    return actor.subFrame;
                }
                break;
            }
            // Team: a building's side, a unit's team, and 2 for any other entity.
            case 7: {
                Actor actor;
                if ((actor = GameWorld.findEntity(-1, entityId)) != null) {
                    if (actor.kind == 6) {
                        return ((Building) actor).side;
                    }
                    if (actor.kind == 5) {
                        return ((TacticalUnit) actor).team;
                    }
                    return 2;
                }
                break;
            }
            // Health of a building or unit; other entities read as 0.
            case 8: {
                Actor actor;
                if ((actor = GameWorld.findEntity(-1, entityId)) != null) {
                    if (actor.kind == 6) {
                        return ((Building) actor).health;
                    }
                    if (actor.kind == 5) {
                        return ((TacticalUnit) actor).health;
                    }
                    return 0;
                }
                break;
            }
            case 9:
                return 0;
            case 100:
                return GameWorld.playerFunds;
            case 101:
                return GameWorld.playerPowerSupply;
            case 102:
                // 102 and 105 give power supply minus demand, the surplus. writeProperty sets
                // supply so that this surplus equals the written value.
                return GameWorld.playerPowerSupply - GameWorld.playerPowerDemand;
            case 103:
                return GameWorld.enemyFunds;
            case 104:
                return GameWorld.enemyPowerSupply;
            case 105:
                return GameWorld.enemyPowerSupply - GameWorld.enemyPowerDemand;
            case 106:
                // 106 divides elapsedTime by 1000, and 111 and 112 divide their counters by 12.
                // writeProperty multiplies back, so writing 5 to 106 stores 5000.
                return GameWorld.elapsedTime / 1000;
            case 107:
                return SkirmishScreen.curState;
            case 108:
                return GameWorld.playerUnitLimit;
            case 109:
                return GameWorld.enemyUnitLimit;
            case 110:
                return SkirmishScreen.cooldowns[0];
            case 111:
                return GameWorld.frameCounter / 12;
            case 112:
                return SkirmishScreen.clock / 12;
            case 113:
                return SkirmishScreen.cooldowns[1];
            case 114: {
                Actor actor;
                if ((actor = GameWorld.findEntity(-1, entityId)) != null) {
                    return actor.layer;
                }
                break;
            }
            case 115:
                return GameWorld.enemyUnits;
            case 116:
                // 116 is 1 when groupSwitchEnabled is set and 0 otherwise.
                if (GameWorld.groupSwitchEnabled) {
                    return 1;
                }
                return 0;
            default:
                break;
        }
        int value;
        // Fallback for missing entities and unknown properties.
        if ((value = readSlotVar(slot, property)) == property) {
            return 0;
        }
        return value;
    }

    /**
     * Sets an entity or game value. The entity, property and value are all resolved here, so the
     * property number may come from a local. Missing entities and unknown properties change
     * nothing. The property numbers match readProperty, and 15000-15003 write the slot's locals.
     */
    private static void writeProperty(int slot, int entityArg, int propertyArg, int valueArg) {
        int entityId = readSlotVar(slot, entityArg);
        int property = readSlotVar(slot, propertyArg);
        int value = readSlotVar(slot, valueArg);
        switch (property) {
            // For units and buildings, property 1 goes through onStateChange instead of setting
            // phase directly; other entities just store phase.
            case 1: {
                Actor actor;
                if ((actor = GameWorld.findEntity(-1, entityId)) != null) {
                    if (actor.kind == 5) {
                        ((TacticalUnit) actor).onStateChange(value);
                        return;
                    }
                    if (actor.kind == 6) {
                        ((Building) actor).onStateChange(value);
                        return;
                    }
                    actor.phase = value;
                    return;
                }
                break;
            }
            // Properties 2 and 3 move along one axis through setPosition and keep the other
            // coordinate.
            case 2: {
                Actor actor;
                if ((actor = GameWorld.findEntity(-1, entityId)) != null) {
                    actor.setPosition(value, actor.posY);
                    return;
                }
                break;
            }
            case 3: {
                Actor actor;
                if ((actor = GameWorld.findEntity(-1, entityId)) != null) {
                    actor.setPosition(actor.posX, value);
                    return;
                }
                break;
            }
            // The direction is cut to a byte.
            case 4: {
                Actor actor;
                if ((actor = GameWorld.findEntity(-1, entityId)) != null) {
                    actor.direction = (byte) value;
                    return;
                }
                break;
            }
            case 5: {
                Actor actor;
                if ((actor = GameWorld.findEntity(-1, entityId)) != null) {
                    actor.setFrame(value);
                    return;
                }
                break;
            }
            case 6: {
                Actor actor;
                if ((actor = GameWorld.findEntity(-1, entityId)) != null) {
                    actor.subFrame = value;
                    return;
                }
                break;
            }
            case 7: {
                // moves the entity to another team and updates the team totals
                Actor actor;
                if ((actor = GameWorld.findEntity(-1, entityId)) != null) {
                    if (actor.kind == 6) {
                        Building building = (Building) actor;
                        int newTeam = value;
                        // Only a real side change does anything for a building. The old side loses
                        // its building count and, for type 1, gets stat 16 back in supply; a
                        // positive stat is also removed from that side's demand. Fog is hidden,
                        // the side changes, and the same amounts are applied to the new side, with
                        // fog revealed only when the new side is 0.
                        if (building.side != newTeam) {
                            GameWorld.decrementCount(6, building.type, building.side);
                            GameWorld.incrementCount(6, building.type, newTeam);
                            SkirmishScreen.refreshItems();
                            if (building.side == 0) {
                                --GameWorld.playerBuildings;
                            }
                            if (building.side == 1) {
                                --GameWorld.enemyBuildings;
                            }
                            // Stat 16 is read for the building's own faction here, unlike opcodes
                            // 124 and 125. Example: a stat of 5 on a type 2 building moving from
                            // side 1 to 0 lowers enemyPowerDemand by 5 and raises
                            // playerPowerDemand by 5.
                            int power = GameWorld.buildingStat(building.faction, building.type, 16);
                            if (building.type == 1) {
                                if (building.side == 0) {
                                    GameWorld.playerPowerSupply += power;
                                } else if (building.side == 1) {
                                    GameWorld.enemyPowerSupply += power;
                                }
                            }
                            if (building.side == 0) {
                                if (power > 0) {
                                    GameWorld.playerPowerDemand -= power;
                                }
                            } else if (building.side == 1 && power > 0) {
                                GameWorld.enemyPowerDemand -= power;
                            }
                            building.revealFog(false);
                            building.side = (byte) newTeam;
                            if (building.type == 1) {
                                if (building.side == 0) {
                                    GameWorld.playerPowerSupply -= power;
                                } else if (building.side == 1) {
                                    GameWorld.enemyPowerSupply -= power;
                                }
                            }
                            if (building.side == 0) {
                                if (power > 0) {
                                    GameWorld.playerPowerDemand += power;
                                }
                                building.revealFog(true);
                            } else if (building.side == 1 && power > 0) {
                                GameWorld.enemyPowerDemand += power;
                            }
                            if (building.side == 0) {
                                ++GameWorld.playerBuildings;
                            }
                            if (building.side == 1) {
                                ++GameWorld.enemyBuildings;
                            }
                        }
                    }
                    // A unit always goes through the change, even to the same team, and its type
                    // count moves from the old team to the new one.
                    if (actor.kind == 5) {
                        TacticalUnit tacticalUnit = (TacticalUnit) actor;
                        GameWorld.decrementCount(5, tacticalUnit.unitType, tacticalUnit.team);
                        GameWorld.incrementCount(5, tacticalUnit.unitType, value);
                        // The group is saved before releaseGroup so that a unit joining team 0 can
                        // be given it back through assignGroup.
                        byte group = tacticalUnit.group;
                        if (tacticalUnit.team == 0) {
                            --GameWorld.playerUnits;
                            GameWorld.releaseGroup(tacticalUnit);
                        }
                        if (tacticalUnit.team == 1) {
                            --GameWorld.enemyUnits;
                        }
                        // A unit leaving team 1 from a positive group lowers that group's counter
                        // if it is above 0; joining team 1 adds to no counter.
                        if (tacticalUnit.group > 0 && tacticalUnit.team == 1) {
                            byte oldGroup = tacticalUnit.group;
                            if (counters[oldGroup][0] > 0) {
                                counters[oldGroup][0]--;
                            }
                        }
                        // Health is saved and set to 0 for the first updateCounts, made under the
                        // old team, then restored for the second, made under the new team.
                        short health = tacticalUnit.health;
                        tacticalUnit.health = 0;
                        Actor.updateCounts(tacticalUnit, tacticalUnit.posX, tacticalUnit.posY);
                        tacticalUnit.team = (byte) value;
                        if (tacticalUnit.team == 0) {
                            ++GameWorld.playerUnits;
                            GameWorld.assignGroup(tacticalUnit, group);
                        }
                        if (tacticalUnit.team == 1) {
                            ++GameWorld.enemyUnits;
                        }
                        tacticalUnit.health = health;
                        Actor.updateCounts(tacticalUnit, tacticalUnit.posX, tacticalUnit.posY);
                        return;
                    }
                }
                break;
            }
            // Health is cut to short. A building falls through to the break without returning,
            // which has the same effect as returning.
            case 8: {
                Actor actor;
                if ((actor = GameWorld.findEntity(-1, entityId)) != null) {
                    if (actor.kind == 6) {
                        ((Building) actor).health = (short) value;
                    }
                    if (actor.kind == 5) {
                        ((TacticalUnit) actor).health = (short) value;
                        return;
                    }
                }
                break;
            }
            // Property 9 can be read, as 0, but not written.
            case 9:
                return;
            case 100:
                GameWorld.playerFunds = value;
                return;
            case 101:
                GameWorld.playerPowerSupply = value;
                return;
            // Sets supply to demand plus the value, so reading 102 afterwards returns the value.
            // Example: a demand of 30 and a value of 10 give a supply of 40.
            case 102:
                GameWorld.playerPowerSupply = GameWorld.playerPowerDemand + value;
                return;
            case 103:
                GameWorld.enemyFunds = value;
                return;
            case 104:
                GameWorld.enemyPowerSupply = value;
                return;
            case 105:
                GameWorld.enemyPowerSupply = GameWorld.enemyPowerDemand + value;
                return;
            case 106:
                GameWorld.elapsedTime = value * 1000;
                return;
            case 107:
                SkirmishScreen.setState(value, true);
                return;
            case 108:
                GameWorld.playerUnitLimit = value;
                return;
            case 109:
                GameWorld.enemyUnitLimit = value;
                return;
            case 110:
                SkirmishScreen.cooldowns[0] = value;
                return;
            case 113:
                SkirmishScreen.cooldowns[1] = value;
                return;
            case 111:
                GameWorld.frameCounter = value * 12;
                return;
            case 112:
                SkirmishScreen.clock = value * 12;
                return;
            case 114: {
                Actor actor;
                if ((actor = GameWorld.findEntity(-1, entityId)) != null) {
                    actor.layer = value;
                    return;
                }
                break;
            }
            case 115:
                GameWorld.enemyUnits = value;
                return;
            case 116:
                GameWorld.groupSwitchEnabled = value != 0;
                return;
            // 15000-15003 write the slot's four locals directly, fields 5 to 8.
            case 15000:
                slots[slot][5] = (short) value;
                return;
            case 15001:
                slots[slot][6] = (short) value;
                return;
            case 15002:
                slots[slot][7] = (short) value;
                return;
            case 15003:
                slots[slot][8] = (short) value;
                break;
            default:
                break;
        }
    }

    // Resolves local variables 15000-15003; any other value is a literal.
    private static int readSlotVar(final int slot, final int value) {
        switch (value) {
            case 15000:
                return slots[slot][5];
            case 15001:
                return slots[slot][6];
            case 15002:
                return slots[slot][7];
            case 15003:
                return slots[slot][8];
            default:
                return value;
        }
    }

    /**
     * Resets the first four columns of each of the 24 group records: the counter and columns 1 and
     * 2 become 0, and column 3, where moveGroup stores the anchor id, becomes -1. counters must
     * already hold 24 rows of at least 4 ints.
     */
    static void resetCounters() {
        for (int i = 0; i < 24; ++i) {
            counters[i][0] = 0;
            counters[i][1] = 0;
            counters[i][2] = 0;
            counters[i][3] = -1;
        }
        tickCounter = 0;
        focusIndex = -1;
    }

    /**
     * Sends the enemy units of a positive group toward a point while keeping their layout. A
     * positive anchor id found with Actor.findKey replaces the point with the two keyTable entries
     * after the key's index. computeUnitCentroid must run first because the loop reads the
     * centroidX and centroidY it leaves. Units with flag 0x400 are left alone, and when mode is 0
     * or more so are units in any other mode.
     */
    static void moveGroup(final int group, final int anchorId, int targetX, int targetY, final int mode) {
        if (group > 0) {
            int keyIndex;
            if (anchorId > 0 && (keyIndex = Actor.findKey(anchorId)) != -1) {
                targetX = Actor.keyTable[keyIndex + 1];
                targetY = Actor.keyTable[keyIndex + 2];
            }
            GameWorld.computeUnitCentroid(group, 1);
            for (int i = 0; i < 24; ++i) {
                TacticalUnit tacticalUnit;
                if (GameWorld.entityActive[i] == 1 && (tacticalUnit = (TacticalUnit) GameWorld.entities[i]).group == group
                        && tacticalUnit.team == 1 && (tacticalUnit.flags & 0x400) == 0
                        && (mode < 0 || tacticalUnit.mode == mode)) {
                    int dx = tacticalUnit.posX - GameWorld.centroidX;
                    int dy = tacticalUnit.posY - GameWorld.centroidY;
                    // halves the offset until it is within 50 pixels
                    for (; Math.abs(dx) + Math.abs(dy) > 50; dx >>= 1, dy >>= 1) {
                    }
                    // Each unit goes in mode 2 to the point plus its reduced offset. Example: an
                    // offset of 120, -40 sums to 160, halves to 60, -20 and then to 30, -10, a sum
                    // of 40, so the unit heads for the point plus 30, -10.
                    tacticalUnit.setMode(2, -1, dx + targetX, dy + targetY);
                    // Updates the group's record for each unit sent: column 1 becomes 1 and column
                    // 3 the anchor id, which may be 0 or negative when no anchor was given.
                    counters[tacticalUnit.group][1] = 1;
                    counters[tacticalUnit.group][3] = anchorId;
                }
            }
        }
    }

    /**
     * Helpers read their operands from pc + 1 and return the position after the last one. This one
     * sets a unit's frame to the value plus its direction, as the default case of opcode 132 does,
     * but without the turret.
     */
    private static int setAnimFrame(final int slot, final int script, int pc) {
        short[] code = scripts[script];
        pc++;
        short entityArg = code[pc++];
        short frameArg = code[pc++];
        int entityId = readSlotVar(slot, entityArg);
        int frame = readSlotVar(slot, frameArg);
        Actor actor;
        if ((actor = GameWorld.findEntity(-1, entityId)) != null && actor.kind == 5) {
            TacticalUnit tacticalUnit = (TacticalUnit) actor;
            tacticalUnit.setFrame(frame + tacticalUnit.direction);
        }
        return pc;
    }

    /**
     * Sets a directional unit's turret animation to the value plus its facing; other entities are
     * ignored.
     */
    private static int startAnim(final int slot, final int script, int pc) {
        short[] code = scripts[script];
        pc++;
        short entityArg = code[pc++];
        short animArg = code[pc++];
        int entityId = readSlotVar(slot, entityArg);
        int anim = readSlotVar(slot, animArg);
        Actor actor;
        TacticalUnit tacticalUnit;
        if ((actor = GameWorld.findEntity(-1, entityId)) != null && actor.kind == 5 && (tacticalUnit = (TacticalUnit) actor).directional) {
            tacticalUnit.setTurretAnim(anim + tacticalUnit.facing);
        }
        return pc;
    }

    /**
     * Launches special 0 (air strike) or 1 (storm) for team 1 at a point, depending on the
     * enemyCooldowns entry for the special and on canBuy(1); other numbers do nothing. The special
     * number indexes enemyCooldowns before the switch, so it must be a valid index into that
     * array.
     */
    private static int fireEnemySpecial(final int slot, final int script, int pc) {
        short[] code = scripts[script];
        pc++;
        short specialArg = code[pc++];
        short xArg = code[pc++];
        short yArg = code[pc++];
        int special = readSlotVar(slot, specialArg);
        int x = readSlotVar(slot, xArg);
        int y = readSlotVar(slot, yArg);
        if (enemyCooldowns[special] <= 0 || !GameWorld.canBuy(1)) {
            switch (special) {
                case 0:
                    GameWorld.spawnAirStrike(1, x, y);
                    break;
                case 1:
                    GameWorld.spawnStorm(1, x, y);
                    break;
                default:
                    break;
            }
        }
        return pc;
    }

    /**
     * Passes five resolved operands to openDialogSpecial in order.
     */
    private static int openModeDialog(final int slot, final int script, int pc) {
        short[] code = scripts[script];
        pc++;
        short firstArg = code[pc++];
        short secondArg = code[pc++];
        short thirdArg = code[pc++];
        short fourthArg = code[pc++];
        short fifthArg = code[pc++];
        GameEngine.openDialogSpecial(readSlotVar(slot, firstArg), readSlotVar(slot, secondArg), readSlotVar(slot, thirdArg), readSlotVar(slot, fourthArg), readSlotVar(slot, fifthArg));
        return pc;
    }

    /**
     * Sets the camera mode; opcode 15 sets mode 0 when its entity is missing.
     */
    private static int setCameraMode(final int slot, final int script, int pc) {
        short[] code = scripts[script];
        pc++;
        CameraController.setMode(readSlotVar(slot, code[pc++]));
        return pc;
    }

    /**
     * Write counterpart of opcode 126: the first 18-int entry whose key at offset 4 matches gets
     * the value at offset 5. No entry is added when none matches.
     */
    private static int setTableValue(final int slot, final int script, int pc) {
        short[] code = scripts[script];
        pc++;
        short keyArg = code[pc++];
        short valueArg = code[pc++];
        int key = readSlotVar(slot, keyArg);
        int value = readSlotVar(slot, valueArg);
        int offset = 0;
        for (int i = 0; i < Actor.entryCount; i++) {
            if (Actor.entryTable[offset + 4] == key) {
                Actor.entryTable[offset + 5] = value;
                break;
            }
            offset += 18;
        }
        return pc;
    }

    /**
     * Orders every matching unit into one mode. A group of 0 or less, a negative team and a
     * negative kind each match all, so with every filter off it orders every unit.
     */
    private static int orderUnits(final int slot, final int script, int pc) {
        short[] code = scripts[script];
        pc++;
        short groupArg = code[pc++];
        short teamArg = code[pc++];
        short kindArg = code[pc++];
        short modeArg = code[pc++];
        short targetArg = code[pc++];
        short xArg = code[pc++];
        short yArg = code[pc++];
        int group = readSlotVar(slot, groupArg);
        int team = readSlotVar(slot, teamArg);
        int kind = readSlotVar(slot, kindArg);
        int mode = readSlotVar(slot, modeArg);
        int target = readSlotVar(slot, targetArg);
        int x = readSlotVar(slot, xArg);
        int y = readSlotVar(slot, yArg);
        // The target is resolved once, as in opcode 131, so every unit gets the same handle and
        // point.
        if (mode != 6) {
            Actor actor;
            if ((actor = GameWorld.findEntity(-1, target)) != null) {
                target = actor.getHandle();
                if (x <= 0) {
                    x = actor.posX;
                }
                if (y <= 0) {
                    y = actor.posY;
                }
            } else {
                target = -1;
            }
        }
        for (int i = 0; i < 24; i++) {
            if (GameWorld.entityActive[i] == 1) {
                TacticalUnit tacticalUnit = (TacticalUnit) GameWorld.entities[i];
                if ((group <= 0 || tacticalUnit.group == group) && (team < 0 || tacticalUnit.team == team)
                        && (kind < 0 || tacticalUnit.unitType == kind)) {
                    tacticalUnit.setMode(mode, target, x, y);
                }
            }
        }
        return pc;
    }

    /**
     * Condition counting units inside a rectangle, edges included, with the same operators as
     * opcode 31; a negative kind or team matches all. The value operand is resolved twice, as in
     * opcode 103. Example: bounds 0, 0, 100, 100 count a unit at 100, 50 but not one at 101, 50.
     */
    private static int countUnitsInRect(final int slot, final int script, int pc) {
        short[] code = scripts[script];
        pc++;
        short kindArg = code[pc++];
        short teamArg = code[pc++];
        short leftArg = code[pc++];
        short topArg = code[pc++];
        short rightArg = code[pc++];
        short bottomArg = code[pc++];
        short valueArg = code[pc++];
        short compareOp = code[pc++];
        int valueRef = readSlotVar(slot, valueArg);
        int kind = readSlotVar(slot, kindArg);
        int team = readSlotVar(slot, teamArg);
        int left = readSlotVar(slot, leftArg);
        int top = readSlotVar(slot, topArg);
        int right = readSlotVar(slot, rightArg);
        int bottom = readSlotVar(slot, bottomArg);
        int expected = readSlotVar(slot, valueRef);
        int count = 0;
        for (int i = 0; i < 24; i++) {
            TacticalUnit tacticalUnit;
            if (GameWorld.entityActive[i] == 1 && ((tacticalUnit = (TacticalUnit) GameWorld.entities[i]).unitType == kind || kind < 0)
                    && (tacticalUnit.team == team || team < 0) && tacticalUnit.posX >= left && tacticalUnit.posX <= right
                    && tacticalUnit.posY >= top && tacticalUnit.posY <= bottom) {
                count++;
            }
        }
        if (compareOp == 0 && count == expected || compareOp == 1 && count != expected || compareOp == 2 && count < expected
                || compareOp == 3 && count > expected || compareOp == 4 && count <= expected || compareOp == 5 && count >= expected) {
            slots[slot][4] = 1;
        } else {
            slots[slot][4] = 0;
        }
        return pc;
    }

    /**
     * Same as countUnitsInRect for buildings, which sit in entity slots 24 to 47 and are matched
     * by type and side.
     */
    private static int countBuildingsInRect(final int slot, final int script, int pc) {
        short[] code = scripts[script];
        pc++;
        short kindArg = code[pc++];
        short teamArg = code[pc++];
        short leftArg = code[pc++];
        short topArg = code[pc++];
        short rightArg = code[pc++];
        short bottomArg = code[pc++];
        short valueArg = code[pc++];
        short compareOp = code[pc++];
        int valueRef = readSlotVar(slot, valueArg);
        int kind = readSlotVar(slot, kindArg);
        int team = readSlotVar(slot, teamArg);
        int left = readSlotVar(slot, leftArg);
        int top = readSlotVar(slot, topArg);
        int right = readSlotVar(slot, rightArg);
        int bottom = readSlotVar(slot, bottomArg);
        int expected = readSlotVar(slot, valueRef);
        int count = 0;
        for (int i = 24; i < 48; i++) {
            Building building;
            if (GameWorld.entityActive[i] == 1 && ((building = (Building) GameWorld.entities[i]).type == kind || kind < 0)
                    && (building.side == team || team < 0) && building.posX >= left && building.posX <= right
                    && building.posY >= top && building.posY <= bottom) {
                count++;
            }
        }
        if (compareOp == 0 && count == expected || compareOp == 1 && count != expected || compareOp == 2 && count < expected
                || compareOp == 3 && count > expected || compareOp == 4 && count <= expected || compareOp == 5 && count >= expected) {
            slots[slot][4] = 1;
        } else {
            slots[slot][4] = 0;
        }
        return pc;
    }

    /**
     * Sets both the maximum and the current scroll speed to the same value.
     */
    private static int setScrollSpeed(final int slot, final int script, int pc) {
        short[] code = scripts[script];
        pc++;
        int speed;
        CameraController.maxScrollSpeed = speed = readSlotVar(slot, code[pc++]);
        CameraController.scrollSpeed = speed;
        return pc;
    }

    /**
     * Calls openDialogLinked with its second and third arguments fixed at 0 and the second operand
     * passed last, where opcode 114 passes -1.
     */
    private static int openLinkedDialog(final int slot, final int script, int pc) {
        short[] code = scripts[script];
        pc++;
        short firstArg = code[pc++];
        short secondArg = code[pc++];
        short thirdArg = code[pc++];
        int first = readSlotVar(slot, firstArg);
        int second = readSlotVar(slot, secondArg);
        GameEngine.openDialogLinked(first, 0, 0, readSlotVar(slot, thirdArg), second);
        return pc;
    }

    /**
     * Creates a kind 2 entity with a tag and six resolved values for setState; nothing happens if
     * allocEntity returns null. The tag is set whatever its sign, unlike opcode 13.
     */
    private static int createObject(final int slot, final int script, int pc) {
        short[] code = scripts[script];
        pc++;
        short tagArg = code[pc++];
        short firstArg = code[pc++];
        short secondArg = code[pc++];
        short thirdArg = code[pc++];
        short fourthArg = code[pc++];
        short fifthArg = code[pc++];
        short sixthArg = code[pc++];
        int tag = readSlotVar(slot, tagArg);
        int first = readSlotVar(slot, firstArg);
        int second = readSlotVar(slot, secondArg);
        int third = readSlotVar(slot, thirdArg);
        int fourth = readSlotVar(slot, fourthArg);
        int fifth = readSlotVar(slot, fifthArg);
        int sixth = readSlotVar(slot, sixthArg);
        Actor obj;
        if ((obj = GameWorld.allocEntity(2)) != null) {
            obj.tag = tag;
            obj.setState(first, second, third, fourth, fifth, sixth);
        }
        return pc;
    }

    /**
     * Starts a fade with true and a resolved value; opcode 156 passes false instead.
     */
    private static int startFadeOut(final int slot, final int script, int pc) {
        short[] code = scripts[script];
        pc++;
        GameEngine.startFade(true, readSlotVar(slot, code[pc++]));
        return pc;
    }

    private static int startFadeIn(final int slot, final int script, int pc) {
        short[] code = scripts[script];
        pc++;
        GameEngine.startFade(false, readSlotVar(slot, code[pc++]));
        return pc;
    }

    /**
     * Applies opcode 19 to every unit of a team, or to all units for a negative team, with the
     * same unsigned flag read and the same deselect and target-clearing bits.
     */
    private static int setUnitFlags(final int slot, final int script, int pc) {
        short[] code = scripts[script];
        pc++;
        short teamArg = code[pc++];
        // Read as unsigned 16 bits, as in opcode 19, so high flag bits survive.
        int flagArg = code[pc++] & 0xFFFF;
        int teamFilter = readSlotVar(slot, teamArg);
        int appliedFlags = readSlotVar(slot, flagArg);
        for (int i = 0; i < 24; i++) {
            TacticalUnit tacticalUnit;
            if (GameWorld.entityActive[i] == 1 && ((tacticalUnit = (TacticalUnit) GameWorld.entities[i]).team == teamFilter || teamFilter < 0)) {
                tacticalUnit.flags |= appliedFlags;
                if ((appliedFlags & 0x400) != 0) {
                    tacticalUnit.selected = false;
                }
                if ((appliedFlags & 0x4000) != 0) {
                    tacticalUnit.targetId = -1;
                }
            }
        }
        return pc;
    }

    /**
     * Clears flags on every unit of a team, or on all units for a negative team, with no other
     * side effects.
     */
    private static int clearUnitFlags(final int slot, final int script, int pc) {
        short[] code = scripts[script];
        pc++;
        short teamArg = code[pc++];
        int flagArg = code[pc++] & 0xFFFF;
        int teamFilter = readSlotVar(slot, teamArg);
        int clearedFlags = readSlotVar(slot, flagArg);
        for (int i = 0; i < 24; i++) {
            if (GameWorld.entityActive[i] == 1) {
                TacticalUnit tacticalUnit = (TacticalUnit) GameWorld.entities[i];
                if (tacticalUnit.team == teamFilter || teamFilter < 0) {
                    tacticalUnit.flags &= ~clearedFlags;
                }
            }
        }
        return pc;
    }
}
