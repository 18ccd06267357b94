package unnamed;

import java.io.IOException;

/**
 * A single world actor: a unit, a building, or a transient effect. One
 * general class with a {@code kind} tag and a per-kind working block whose
 * meaning depends on the kind, so storage is rebuilt for a new kind
 * whenever the tag changes.
 * <p>
 * The class also holds the level's trigger entries and keyed records.
 */
public class Actor implements Config {
    /** Shared allocation counter used to mint actor keys. */
    private static short sequence = 0;

    /**
     * Mints the next actor key: an incrementing 12-bit id that wraps
     * after 4095.
     */
    protected static short nextSequence() {
        // Masking keeps the key within 12 bits: 4095 is followed by 0, and the first key minted is
        // 1.
        sequence = (short) ((sequence + 1) & 0xFFF);
        return sequence;
    }

    /** Text buffer shared by actors. */
    protected static com.ea.sdk.TextBuffer textBuffer;

    /** Shared scratch buffer. */
    static short[] lineBuffer = new short[128];

    /** High half of the actor's handle. */
    short keyHigh;
    /** Low half of the actor's handle. */
    short keyLow;

    /** Actor kind tag; units are {@code 5} and buildings {@code 6}. */
    int kind;
    /** Script tag, read first from the save record. */
    int tag;
    /** Status and drawing flag word. */
    int flags;
    /** World X position. */
    int posX;
    /** World Y position. */
    int posY;
    /** Facing, 0 to 7. */
    byte direction;
    /** Draw layer, the first key of the draw order. */
    int layer;
    /** Per-kind phase index. */
    int phase;
    /** Per-kind tick counter. */
    int counter;
    /** Per-kind parameter block. */
    short[] params;
    /** Per-kind working array. */
    private int[] data;
    /** Text id of a building's name label. */
    int labelTextId;

    /** Sprite-bank id this actor renders through. */
    int animId;
    /** Current frame index within the bound sprite. */
    int frame;
    /** Current sub-frame index within the bound sprite. */
    int subFrame;
    /** Ticks left on the current sub-frame. */
    int frameTimer;

    /** Number of loaded trigger entries. */
    static int entryCount;
    /** Trigger entry rows: up to 13 entries x 18 integers each. */
    static int[] entryTable;
    /** Number of loaded keyed records. */
    private static int keyCount;
    /** Keyed record table: up to 64 entries x 5 shorts each. */
    static short[] keyTable;

    /**
     * Constructs an actor under a key with kind 0, every timer and
     * parameter slot cleared, and no animation bound.
     *
     * @param key handle of the actor to construct
     */
    public Actor(int key) {
        // Only the low 16 bits of key are kept, and keyHigh stays 0. Unlike reset, this leaves the
        // kind at 0 rather than -1.
        keyLow = (short) key;
        kind = 0;
        tag = 0;
        flags = 0;
        posX = 0;
        posY = 0;
        layer = 0;
        counter = 0;
        data = null;
        params = null;
        animId = 0;
        frame = 0;
        subFrame = 0;
        frameTimer = 0;
        direction = 0;
    }

    /**
     * Returns the actor to the idle stance used between uses: kind
     * {@code -1}, every timer and working field cleared, and no animation
     * bound. Only the identity handle is left untouched.
     */
    public final void reset() {
        kind = -1;
        tag = 0;
        flags = 0;
        posX = 0;
        posY = 0;
        layer = 0;
        counter = 0;
        data = null;
        params = null;
        animId = 0;
        frame = 0;
        subFrame = 0;
        frameTimer = 0;
        direction = 0;
    }

    /**
     * Sets this actor's kind tag. When the kind changes, the actor is reset
     * first and the working storage for the new kind is allocated.
     *
     * @param newKind kind constant of this actor
     */
    public final void setKind(int newKind) {
        // Storage is rebuilt only when the kind really changes. Setting the same kind keeps
        // params, data and position, but still clears phase, anim id and flags below. Kinds not
        // listed here end with params and data both null.
        if (this.kind != newKind) {
            reset();
            switch (newKind) {
                case 103:
                    params = new short[12];
                    break;
                case 104:
                    params = new short[2];
                    break;
                case 105:
                    params = new short[4];
                    break;
                case 106:
                    data = new int[4];
                    break;
                case 109:
                    params = new short[6];
                    break;
                case 114:
                    params = new short[3];
                    break;
                case 115:
                    params = new short[0];
                    break;
            }
        }
        // Assigned after reset, which leaves the kind at -1.
        this.kind = newKind;
        phase = -1;
        animId = -1;
        flags = 0;
    }

    /**
     * Clean-up run when the world removes the actor; does nothing for a parked actor.
     */
    public final void release() {
        // Kind -1 is the state reset leaves.
        if (kind == -1) {
            return;
        }
        tag = 0;
        switch (kind) {
            case 5:
                ((TacticalUnit) this).clearPosition();
                break;
            case 6: {
                Building b = (Building) this;
                b.revealFog(false);
                int x = b.posX;
                int y = b.posY;
                int stampIndex = b.type;
                GameWorld.clearFootprint(x, y, stampIndex, 0);
                GameWorld.refreshBuildings(0);
                GameWorld.refreshBuildings(1);
                break;
            }
        }
    }

    /**
     * Reads the per-level save record for this actor and applies it: the
     * tag, the position, and then the fields of the actor's kind.
     */
    public final void readState(com.ea.sdk.Resource input) throws IOException {
        tag = input.readShort();
        // For a unit this already updates the trigger counts, before readUnitState has read the
        // rest of its record.
        setPosition(input.readShort(), input.readShort());
        switch (kind) {
            case 0:
            case 1: {
                animId = input.read();
                frame = input.read();
                // OR keeps bits already on the flag word instead of replacing them.
                flags |= input.read();
                layer = input.read();
                if (kind == 1) {
                    subFrame = input.read();
                }
                // Both remaps must see the frame and anim id exactly as read from the record, so
                // the anim id is remapped last. Swapping the two lines would feed the remapped id
                // into remapTileFrame.
                int frameRaw = frame;
                frame = GameWorld.remapTileFrame(animId, frameRaw);
                animId = GameWorld.remapTileType(animId, frameRaw);
                break;
            }
            case 2:
                animId = input.read();
                frame = input.read();
                flags |= input.read();
                layer = input.read();
                break;
            case 5:
                ((TacticalUnit) this).readUnitState(input);
                break;
            case 6: {
                Building b = (Building) this;
                b.type = (byte) input.read();
                b.side = (byte) input.read();
                b.faction = (byte) input.read();
                break;
            }
        }
    }

    /**
     * Work run once for units and buildings after the level is read. Other
     * kinds do nothing.
     */
    public final void prepare() {
        switch (kind) {
            case 5:
                ((TacticalUnit) this).prepareState();
                break;
            case 6:
                ((Building) this).refreshStats();
                break;
        }
    }

    /**
     * Activates the actor: kind 2 restarts its animation, units and
     * buildings register themselves in the world.
     */
    public final void activate() {
        switch (kind) {
            case 2:
                setFrame(frame);
                break;
            case 5:
                ((TacticalUnit) this).enterPlay();
                break;
            case 6:
                ((Building) this).place();
                break;
        }
    }

    /**
     * Per-frame think, dispatched by kind. An actor with bit {@code 0x8}
     * set does nothing. Units and buildings run their own logic; effects
     * move, deal their damage and remove themselves when finished.
     */
    public final void think() {
        // While bit 0x8 is set, no movement, animation, damage or removal happens here.
        if ((flags & 0x8) != 0) {
            return;
        }
        switch (kind) {
            case 2:
                advanceAnimation();
                if ((flags & 0x200) != 0 && isAnimationDone()) {
                    GameWorld.removeEntity(this);
                }
                break;
            case 5:
                ((TacticalUnit) this).updateUnit();
                break;
            case 6:
                ((Building) this).updateState();
                break;
            case 103: {
                // Projectile: flies toward params[0..1] and hits on arrival.
                short weaponType = params[2];
                // params[11] set to 1 marks the hit as delivered, so a projectile hits only once.
                // The actor is removed on the same tick it hits.
                boolean impactDone = params[11] == 1;
                switch (weaponType) {
                    case 8:
                        if (!impactDone) {
                            advanceAnimation();
                        }
                        break;
                }
                int speed = params[5];
                int tx = params[0];
                int ty = params[1];
                int dx = tx - posX;
                int dy = ty - posY;
                int dist = Math.abs(dx) + Math.abs(dy);
                boolean arrived;
                // Distances are Manhattan. Within 2 the projectile snaps onto the target and skips
                // the facing update.
                if (dist <= 2) {
                    posX = tx;
                    posY = ty;
                    arrived = true;
                } else {
                    direction = directionOf(dx, dy);
                    // A step that would reach or pass the target lands exactly on it instead.
                    if (dist <= speed) {
                        posX = tx;
                        posY = ty;
                        arrived = true;
                    } else {
                        // Steps are in 1/64 units and scaled by the longer axis, so that axis
                        // moves exactly speed per tick. Example: dx 30, dy 10 and speed 6 give sx
                        // 384 and sy 128, a move of 6 and 2. mag is never 0 here, since dist is
                        // above 2.
                        int mag = Math.abs(dx) > Math.abs(dy) ? Math.abs(dx) : Math.abs(dy);
                        int sx = (dx * speed << 6) / mag;
                        int sy = (dy * speed << 6) / mag;
                        // The fraction is dropped every tick. The arithmetic shift rounds negative
                        // steps down, so a step of -100/64 moves by -2 and one of +100/64 moves by
                        // +1.
                        int nx = ((posX << 6) + sx) >> 6;
                        int ny = ((posY << 6) + sy) >> 6;
                        posX = nx;
                        posY = ny;
                        arrived = false;
                    }
                }
                if (arrived && !impactDone) {
                    int attackType = GameWorld.weaponStat(weaponType, 1);
                    // Handles travel as two shorts. The low half is masked so its sign does not
                    // spill into the high half.
                    int attacker = (params[9] & 0xFFFF) | (params[10] << 16);
                    int targetHandle = (params[7] & 0xFFFF) | (params[8] << 16);
                    Actor target = GameWorld.findEntityByHandle(targetHandle);
                    if (target != null) {
                        int damage = params[4];
                        target.takeHit(damage, attackType, attacker);
                    }
                    if (params[6] > 0) {
                        GameWorld.applyEffectArea(posX, posY,
                                params[6],
                                params[4],
                                attackType, attacker);
                    }
                    int blastFrame = GameWorld.weaponStat(weaponType, 7);
                    if (blastFrame >= 0) {
                        // The blast gets flag 0x200, so its kind 2 think removes it once its
                        // animation ends.
                        Actor blast = GameWorld.allocEntity(2);
                        if (blast != null) {
                            blast.setState(posX, posY,
                                    GameWorld.weaponStat(weaponType, 6),
                                    blastFrame,
                                    512, 4);
                        }
                    }
                    impactDone = true;
                    params[11] = 1;
                }
                if (impactDone) {
                    GameWorld.removeEntity(this);
                }
                break;
            }
            case 104: {
                // fireAttack starts the counter at 0, so removal comes on the seventh think.
                counter++;
                if (counter > 6) {
                    GameWorld.removeEntity(this);
                }
                break;
            }
            case 105: {
                // Floating text; a budget of 32760 never runs out.
                int budget = params[1];
                // A budget of 32760 is never decremented. Any other budget counts down, and the
                // actor is removed on the tick it reaches 0. A budget of 1 is removed on the first
                // think, and one of 0 or less at once.
                int t = budget != 32760 ? budget - 1 : budget;
                if (t <= 0) {
                    GameWorld.removeEntity(this);
                } else {
                    short mode = params[0];
                    switch (mode) {
                        case 0:
                            // The counter is reset to 1 and decremented before the test, so mode 0
                            // rises one pixel every tick.
                            counter -= 1;
                            if (counter <= 0) {
                                posY -= 1;
                                counter = 1;
                            }
                            break;
                    }
                    params[1] = (short) t;
                }
                break;
            }
            case 106: {
                // Falling strike: drops to posY, then damages everything in range.
                int stage = data[0];
                switch (stage) {
                    case 0:
                        // data[2] is the falling Y and data[3] the speed, which grows by 1 per
                        // tick up to 32. Starting 400 above at speed 4 as initStrike sets it, the
                        // strike falls 4+5+...+28 = 400 and lands on the 25th tick, before the cap
                        // is reached.
                        data[2] += data[3];
                        if (data[2] >= posY) {
                            data[0] = 1;
                            data[2] = posY;
                            animId = 5;
                            setFrame(3);
                            // Bit 0x800 makes the impact animation hold its last sub-frame, so
                            // stage 1 sees it as done once and removes the actor.
                            flags |= 0x800;
                            GameEngine.vibrate(1000);
                            int zx = posX;
                            int zy = posY;
                            int radius = GameWorld.specialStat(0, 4);
                            int maxDamage = GameWorld.specialStat(0, 5);
                            int attackType = GameWorld.specialStat(0, 3);
                            // Damage falls off with Manhattan distance: maxDamage - dst for
                            // anything closer than radius. When maxDamage is below radius the
                            // outer ring gets a negative amount, which takeHit ignores. takeHit
                            // also ignores kinds other than units and buildings, this actor
                            // included.
                            for (int i = 0; i < 112; i++) {
                                if (GameWorld.entityActive[i] != 1) {
                                    continue;
                                }
                                Actor t = GameWorld.entities[i];
                                int dst = Math.abs(t.posX - zx) + Math.abs(t.posY - zy);
                                if (dst < radius) {
                                    t.takeHit(maxDamage - dst, attackType, getHandle());
                                }
                            }
                        } else {
                            data[3]++;
                            if (data[3] > 32) {
                                data[3] = 32;
                            }
                        }
                        break;
                    case 1:
                        advanceAnimation();
                        if (isAnimationDone()) {
                            GameWorld.removeEntity(this);
                        }
                        break;
                }
                break;
            }
            case 109: {
                short chainFlag = params[5];
                boolean chained = chainFlag == 1;
                if (chained && !isAnimationDone()) {
                    advanceAnimation();
                }
                int lifetime = 0;
                short arcType = params[0];
                switch (arcType) {
                    case 9:
                    case 11:
                        lifetime = 7;
                        break;
                }
                counter++;
                if (counter >= lifetime) {
                    GameWorld.removeEntity(this);
                }
                break;
            }
            case 114: {
                counter++;
                // Damage is dealt only on the first tick. The actor stays for drawing until its
                // counter passes 4.
                if (counter == 1) {
                    int zx = posX;
                    int zy = posY;
                    int radius = GameWorld.specialStat(1, 6);
                    int maxDamage = GameWorld.specialStat(1, 5);
                    int attackType = GameWorld.specialStat(1, 3);
                    for (int i = 0; i < 112; i++) {
                        if (GameWorld.entityActive[i] != 1) {
                            continue;
                        }
                        Actor t = GameWorld.entities[i];
                        int dst = Math.abs(t.posX - zx) + Math.abs(t.posY - zy);
                        if (dst < radius) {
                            t.takeHit(maxDamage - dst, attackType, getHandle());
                        }
                    }
                }
                if (counter > 4) {
                    GameWorld.removeEntity(this);
                }
                break;
            }
            case 115: {
                // Storm: waits, then spawns random bolts around posX/posY, then fades.
                switch (phase) {
                    case 0:
                        // initStorm starts the counter at 14, so the storm waits 14 ticks.
                        counter--;
                        if (counter <= 0) {
                            phase = 1;
                            counter = 0;
                        }
                        break;
                    case 1: {
                        // One bolt per tick for 19 ticks, as the counter runs from 1 to 19 before
                        // phase 2.
                        counter++;
                        int spread = GameWorld.specialStat(1, 4);
                        // Subtracting half the spread centres the offsets on posX/posY.
                        int offsetX = GameEngine.randomRange(0, spread) - (spread >> 1);
                        int offsetY = GameEngine.randomRange(0, spread) - (spread >> 1);
                        Actor bolt = GameWorld.allocEntity(114);
                        if (bolt != null) {
                            bolt.layer = 4;
                            bolt.posX = posX + offsetX;
                            bolt.posY = posY + offsetY;
                            bolt.params[0] = (short) (posX + offsetX);
                            // The bolt's start point is the camera's top edge above its landing X.
                            // The 114 render draws from params[0..1] to posX/posY.
                            bolt.params[1] = (short) CameraController.viewY;
                            bolt.counter = 0;
                        }
                        GameEngine.vibrate(18);
                        if (counter > 18) {
                            phase = 2;
                            counter = 0;
                        }
                        break;
                    }
                    case 2:
                        // The counter is 0 on entry, so the storm is removed on the first phase 2
                        // tick.
                        counter--;
                        if (counter <= 0) {
                            GameWorld.removeEntity(this);
                        }
                        break;
                }
                break;
            }
            default: {
                if ((flags & 0x80) != 0 && animId >= 0) {
                    advanceAnimation();
                }
                break;
            }
        }
    }

    /**
     * Renders this actor by kind, skipping entirely when bit {@code 0x10}
     * is set on its flag word. World coordinates are turned into screen
     * coordinates with the camera origin.
     *
     * @param graphics the frame's graphics context to draw into
     */
    public final void render(com.ea.sdk.Painter graphics) {
        if ((flags & 0x10) != 0) {
            return;
        }
        switch (kind) {
            case 0:
                drawSelf();
                break;
            case 1:
                // Sprites are shared by anim id, so the image index is set only for this draw and
                // put back to 0 for other actors.
                GameEngine.sprites[animId].setImageIndex(subFrame);
                drawSelf();
                GameEngine.sprites[animId].setImageIndex(0);
                break;
            case 5:
                ((TacticalUnit) this).paint(graphics);
                break;
            case 6:
                ((Building) this).paint(graphics);
                break;
            case 103: {
                short weaponType = params[2];
                switch (weaponType) {
                    case 0:
                    case 2:
                        break;
                    case 1:
                    case 4: {
                        drawFrame();
                        break;
                    }
                    case 8: {
                        // Short line pointing along the flight direction.
                        int dx = params[0] - posX;
                        int dy = params[1] - posY;
                        byte dir = directionOf(dx, dy);
                        graphics.setColor(0);
                        int lx0 = posX - CameraController.viewX;
                        int ly0 = posY + 31 - CameraController.viewY;
                        graphics.drawLine(lx0, ly0,
                                lx0 + GameEngine.dx[dir] * 7, ly0 + GameEngine.dy[dir] * 7);
                        drawFrame();
                        break;
                    }
                }
                break;
            }
            case 104: {
                // Endpoints are passed scaled by 64, as in the 114 case.
                GameEngine.drawLightning(graphics, posX << 6, posY << 6, params[0] << 6,
                        params[1] << 6, 32, 128, true,
                        0xFFFFFF, 0x8080FF);
                break;
            }
            case 105: {
                short mode = params[0];
                switch (mode) {
                    case 0: {
                        int lineHeight = com.ea.sdk.Text.lineHeight();
                        com.ea.sdk.TextBuffer text = com.ea.sdk.Text.get(params[2], GameEngine.textBuffer);
                        int dw = com.ea.sdk.Text.width(text) + 4;
                        int dh = lineHeight + 2;
                        int bx = 0 + posX - CameraController.viewX;
                        int by = 31 + posY - CameraController.viewY;
                        int anchor = params[3];
                        // Keep the label on screen, or push it fully off when far out.
                        if ((anchor & 4) != 0) {
                            if (bx <= 0) {
                                bx = bx + (dw / 2) >= 0 ? 1 : -(dw + 4);
                            } else {
                                bx = bx + (dw + 2) >= SCREEN_WIDTH ? (bx + (dw / 2) + 2 <= SCREEN_WIDTH ? SCREEN_WIDTH - dw - 2 : SCREEN_WIDTH) : bx;
                            }
                        } else if ((anchor & 1) != 0) {
                            if (bx - (dw / 2) < 0) {
                                bx = bx >= 0 ? dw / 2 : -(dw + 4);
                            } else {
                                bx = bx + (dw / 2) > SCREEN_WIDTH ? (bx <= SCREEN_WIDTH + (dw / 2) ? SCREEN_WIDTH - dw / 2 : SCREEN_WIDTH + dw) : bx;
                            }
                        } else if ((anchor & 8) != 0) {
                            if (bx + dw < 0) {
                                bx = bx + dw + (dw / 2) > 0 ? -dw : dw * -2 - 4;
                            } else {
                                bx = bx > SCREEN_WIDTH ? (bx - (dw / 2) < SCREEN_WIDTH ? SCREEN_WIDTH : SCREEN_WIDTH + dw + 2) : bx;
                            }
                        }
                        // The backing box is centred on bx, and its last row is at by.
                        GameEngine.clearRect(graphics,
                                0xA0000000,
                                bx - (dw >> 1), by - (dh - 1), dw, dh);
                        graphics.setColor(0x00FF00);
                        com.ea.sdk.Text.draw(text, bx, by, anchor);
                        break;
                    }
                }
                break;
            }
            case 106: {
                switch (data[0]) {
                    case 0: {
                        int dropY = data[2];
                        int sx = posX + 0 - CameraController.viewX;
                        int sy = dropY + 31 - CameraController.viewY;
                        GameEngine.sprites[5].drawFrame(13, sx, sy, 0);
                        break;
                    }
                    case 1:
                        if (animId >= 0) {
                            drawFrame();
                        }
                        break;
                }
                break;
            }
            case 109: {
                int ix = params[1] - CameraController.viewX;
                int iy = params[2] + 31 - CameraController.viewY;
                int ax = params[3] - CameraController.viewX;
                int ay = params[4] + 31 - CameraController.viewY;
                boolean chained = params[5] == 1;
                if (chained && !isAnimationDone()) {
                    drawFrame();
                }
                int glowColor;
                int coreColor;
                switch (params[0]) {
                    case 9:
                        glowColor = 0x33FFFF;
                        coreColor = 0xAAFFFF;
                        break;
                    default:
                        glowColor = 0x33FFFF;
                        coreColor = 0xAAFFFF;
                        break;
                }
                // On counter 6 only a single glow line is drawn. Other values draw a core line
                // with a glow line on either side.
                if (counter == 6) {
                    graphics.setColor(glowColor);
                    graphics.drawLine(ix, iy, ax, ay);
                    break;
                }
                graphics.setColor(coreColor);
                graphics.drawLine(ix, iy, ax, ay);
                graphics.setColor(glowColor);
                graphics.drawLine(ix + 1, iy, ax + 1, ay);
                graphics.drawLine(ix - 1, iy, ax - 1, ay);
                break;
            }
            case 114: {
                GameEngine.drawLightning(graphics,
                        params[0] << 6, params[1] << 6,
                        posX << 6, posY << 6,
                        32, 256, false,
                        0xFFFFFF, 0x8080FF);
                break;
            }
            case 115:
                break;
            default: {
                drawFrame();
                break;
            }
        }
    }

    /** Selects an animation and restarts it from its first sub-frame. */
    public final void setFrame(int newFrame) {
        frame = newFrame;
        subFrame = 0;
        // animId must already point at a sprite. This binds the first sub-frame's duration and
        // clears the end marker 0x20.
        frameTimer = GameEngine.sprites[animId].getSubFrameDuration(frame, subFrame);
        flags &= ~0x20;
    }

    /**
     * Advances the bound animation by one tick. At the end it loops, or
     * holds the last sub-frame when bit {@code 0x800} is set; bit
     * {@code 0x20} marks that the end was reached.
     */
    public final void advanceAnimation() {
        // When 0x800 and 0x20 are both set, a holding animation has reached its end and stays
        // frozen. A frameTimer of 0 also stops it. 0x20 is cleared on every ticking call, so on a
        // looping animation it is set only for the tick the loop wrapped.
        if (frameTimer != 0 && (flags & 0x820) != 0x820) {
            flags &= ~0x20;
            frameTimer--;
            if (frameTimer <= 0) {
                Sprite sprite = GameEngine.sprites[animId];
                subFrame++;
                if (subFrame >= sprite.getAnimationLength(frame)) {
                    if ((flags & 0x800) != 0) {
                        subFrame--;
                    } else {
                        subFrame = 0;
                    }
                    flags |= 0x20;
                }
                frameTimer = sprite.getSubFrameDuration(frame, subFrame);
            }
        }
    }

    /** Whether the bound animation has no timing or has reached its end. */
    public final boolean isAnimationDone() {
        // A frame timer of 0 counts as done, so an actor with no timed animation never waits on
        // this.
        if (frameTimer != 0 && (flags & 0x20) == 0) {
            return false;
        }
        return true;
    }

    /** Draws the current sub-frame of the bound animation at the actor's screen position. */
    public final void drawFrame() {
        int dx = posX - CameraController.viewX;
        int dy = posY - CameraController.viewY;
        if ((flags & 0x10000) == 0) {
            dy += 31;
        }
        Sprite sprite = GameEngine.sprites[animId];
        sprite.drawSubFrame(frame, subFrame, dx, dy, flags & 7);
    }

    /** Returns the bounds of the current sub-frame at the actor's position. */
    public final int[] getBounds() {
        Sprite sprite = GameEngine.sprites[animId];
        sprite.measureFrame(sprite.getStepFrame(frame, subFrame), posX, posY, 0);
        // This is the shared Sprite.resultBuffer array itself, not a copy.
        return Sprite.resultBuffer;
    }

    /** Health of a unit or building; 0 for other kinds. */
    public final int getHealth() {
        switch (kind) {
            case 5:
                return ((TacticalUnit) this).health;
            case 6:
                return ((Building) this).health;
            default:
                return 0;
        }
    }

    /** Full handle of this actor: high and low halves packed into one int. */
    public final int getHandle() {
        // Both halves are masked so the sign of keyLow cannot fill the high half. Example: keyHigh
        // 1 and keyLow -1 give 0x0001FFFF.
        return (keyHigh & 0xFFFF) << 16 | keyLow & 0xFFFF;
    }

    /**
     * Moves the actor. A unit also updates the trigger entry counts for its
     * old and new position.
     */
    public final void setPosition(int x, int y) {
        if (kind == 5) {
            int oldX = this.posX;
            int oldY = this.posY;
            this.posX = x;
            this.posY = y;
            updateCounts((TacticalUnit) this, oldX, oldY);
            return;
        }
        this.posX = x;
        this.posY = y;
    }

    /** Stage change hook; does nothing here. */
    void setStage(int to) {
    }

    /** One facing step from {@code current} toward {@code goal}, wrapping over 0-7. */
    public static byte turnToward(byte goal, byte current) {
        if (current == goal) {
            return current;
        }
        byte next;
        // Steps the shorter way round, wrapping 8 to 0 and -1 to 7. Example: current 6 and goal 1
        // compare 5 back against 2 forward, so it steps to 7.
        if (current > goal) {
            next = (current - goal) >= (7 - current + goal) ? (byte) (current + 1) : (byte) (current - 1);
        } else {
            next = (goal - current) < (7 - goal + current) ? (byte) (current + 1) : (byte) (current - 1);
        }
        if (next > 7) {
            next = 0;
        }
        if (next < 0) {
            next = 7;
        }
        return next;
    }

    /** Eight-way facing of a vector, 0 pointing up and counting clockwise. */
    public static byte directionOf(int x, int y) {
        // A 2:1 ratio splits cardinal from diagonal: (10, 3) gives 2 and (10, 6) gives 3. Negative
        // y gives 0. The zero vector gives 2.
        if (Math.abs(x) >= Math.abs(y)) {
            if (x >= 0) {
                if (Math.abs(x) >= Math.abs(y << 1)) {
                    return 2;
                }
                return y < 0 ? (byte) 1 : (byte) 3;
            } else {
                if (Math.abs(x) >= Math.abs(y << 1)) {
                    return 6;
                }
                return y < 0 ? (byte) 7 : (byte) 5;
            }
        } else {
            if (y >= 0) {
                if (Math.abs(y) >= Math.abs(x << 1)) {
                    return 4;
                }
                return x < 0 ? (byte) 5 : (byte) 3;
            } else {
                if (Math.abs(y) >= Math.abs(x << 1)) {
                    return 0;
                }
                return x < 0 ? (byte) 7 : (byte) 1;
            }
        }
    }

    /**
     * Applies damage to this actor. Negative amounts and actors with bit
     * {@code 0x2000} set take nothing. A unit handles the hit itself; a
     * building scales it by the damage-scale table, flags an attack for a non-zero
     * team, and moves to stage 2 when its health runs out.
     *
     * @param hits     base hit points
     * @param attackType    kind of hit (weapon class)
     * @param attacker handle of the attacker
     */
    public final void takeHit(int hits, int attackType, int attacker) {
        if (hits < 0 || (flags & 0x2000) != 0) {
            return;
        }
        switch (kind) {
            case 5:
                ((TacticalUnit) this).applyDamage(hits, attackType, attacker);
                break;
            case 6: {
                Building b = (Building) this;
                // A building on a non-zero side is always damaged and marked as hit. Side 0 takes
                // nothing while cheat 3 is active.
                if (b.side != 0) {
                    b.pendingHit = true;
                } else if (GameEngine.isCheatActive(3)) {
                    break;
                }
                // The scale is in 1/64 units: hits 20 with a scale of 96 deal 30. Health that is
                // already 0 is not lowered again, so onStateChange(2) runs only on the hit that
                // empties it.
                int dmg = (hits * TacticalUnit.damageScale[attackType][b.armorClass]) >> 6;
                if (b.health > 0) {
                    b.health -= dmg;
                    b.lastHitTime = com.ea.sdk.SDKCanvas.now();
                    b.lastHealTime = com.ea.sdk.SDKCanvas.now();
                    if (b.health <= 0) {
                        b.health = 0;
                        b.onStateChange(2);
                    }
                }
                break;
            }
        }
    }

    /**
     * Picks the cheapest living enemy unit or building within range that is
     * not of the given team; returns {@code null} when none qualifies.
     */
    final Actor findTarget(int ownSide, int range, int minDist, int unitType, int limit) {
        int best = -1;
        int pick = -1;
        boolean scanBuildings = true;
        // Side 2 never targets, and actors on side 2 are never picked.
        if (ownSide == 2) {
            return null;
        }
        // Slots 0-23 hold units and 24-47 hold buildings; the casts rely on that layout.
        for (int ui = 0; ui < 24; ui++) {
            if (GameWorld.entityActive[ui] != 1) {
                continue;
            }
            TacticalUnit u = (TacticalUnit) GameWorld.entities[ui];
            if (u.team == ownSide || u.team == 2 || u.health <= 0 || (u.flags & 0x8000) != 0) {
                continue;
            }
            int dist = Math.abs(u.posX - posX) + Math.abs(u.posY - posY);
            if (dist >= range) {
                continue;
            }
            if (canTarget(u, this) && GameWorld.isLineClear(this, u, 10)) {
                // With unitType 4, only units whose own target is a unit of type 4 qualify.
                // unitType 4 or 5 also skips the building scan.
                if (unitType == 4) {
                    Actor tgt = GameWorld.findEntityByHandle(u.targetId);
                    if (tgt == null || tgt.kind != 5
                            || ((TacticalUnit) tgt).unitType != 4) {
                        continue;
                    }
                }
                int score = computeCost(u, minDist, dist);
                // Strict < keeps the earlier slot on equal cost, so a building wins only when
                // strictly cheaper than the best unit.
                if (best < 0 || score < best) {
                    best = score;
                    pick = ui;
                }
            }
        }
        if (unitType >= 0) {
            switch (unitType) {
                case 4:
                case 5:
                    scanBuildings = false;
                    break;
            }
        }
        if (scanBuildings) {
            for (int bi = 24; bi < 48; bi++) {
                if (GameWorld.entityActive[bi] != 1) {
                    continue;
                }
                Building bld = (Building) GameWorld.entities[bi];
                if (bld.side == ownSide || bld.side == 2 || bld.health <= 0 || (bld.flags & 0x8000) != 0) {
                    continue;
                }
                int dist = Math.abs(bld.posX - posX) + Math.abs(bld.posY - posY);
                if (dist >= range) {
                    continue;
                }
                // Buildings skip canTarget and pass a different argument to isLineClear than units
                // do.
                if (!GameWorld.isLineClear(this, bld, 4)) {
                    continue;
                }
                int score = computeCost(bld, minDist, dist);
                if (best < 0 || score < best) {
                    best = score;
                    pick = bi;
                }
            }
        }
        if (pick != -1) {
            return GameWorld.entities[pick];
        }
        return null;
    }

    /**
     * Whether the attacker may target the target: a building attacker takes
     * units and buildings, any other attacker must be a unit.
     */
    public static boolean canTarget(Actor target, Actor attacker) {
        if (target == null || attacker == null) {
            return false;
        }
        if (attacker.kind == 6) {
            return target.kind == 5 || target.kind == 6;
        }
        // Any unit attacker passes, whatever the target's kind.
        return attacker.kind == 5;
    }

    /** Targeting cost: the distance (at least the given minimum) over the target rate. */
    private int computeCost(Actor target, int minDist, int dist) {
        byte rate = 1;
        int typeOff = 0;
        if (kind == 5) {
            // targetRates rows are 11 wide. Column 10 is used for a building of type 5 as target,
            // and row 10 (offset 110) for a building of type 5 as attacker. Every other building
            // uses row 0.
            typeOff = ((TacticalUnit) this).unitType * 11;
        } else if (kind == 6) {
            switch (((Building) this).type) {
                case 5:
                    typeOff = 110;
                    break;
            }
        }
        switch (target.kind) {
            case 5:
                TacticalUnit tu = (TacticalUnit) target;
                rate = GameWorld.targetRates[typeOff + tu.unitType];
                break;
            case 6:
                Building tb = (Building) target;
                switch (tb.type) {
                    case 5:
                        rate = GameWorld.targetRates[typeOff + 10];
                        break;
                }
                break;
        }
        // Cost is the distance in 1/64 units divided by the rate, with the distance raised to at
        // least minDist. Example: dist 50 at rate 8 costs 400. Every rate reached here must be
        // non-zero; targets matching no row keep rate 1.
        if (dist < minDist) {
            return (minDist << 6) / rate;
        }
        return (dist << 6) / rate;
    }

    /** Applies a unit of type 4 or 5 to this building; returns whether it acted. */
    public final boolean handleInteraction(TacticalUnit unit) {
        // Only valid on a Building; the cast throws otherwise.
        Building b = (Building) this;
        switch (unit.unitType) {
            case 4: {
                GameWorld.teamCooldowns[b.side][b.type] = (short)
                        GameWorld.buildingStat(b.faction, b.type, 0x13);
                GameWorld.cooldownsActive = true;
                return true;
            }
            case 5: {
                b.health = 0;
                b.onStateChange(3);
                return true;
            }
        }
        return false;
    }

    /**
     * Places this actor at a world position with a given animation, frame,
     * flags and draw layer, then activates it.
     */
    public final void setState(int newX, int newY, int newAnim, int newFrame, int newFlags, int newLayer) {
        this.posX = newX;
        this.posY = newY;
        this.animId = newAnim;
        this.frame = newFrame;
        this.flags = newFlags;
        layer = newLayer;
        activate();
    }

    /**
     * Draws the current frame of the bound sprite at the actor's screen
     * position, shifted down by 31 unless bit {@code 0x10000} is set.
     */
    private void drawSelf() {
        int dx = posX - CameraController.viewX;
        int dy = posY - CameraController.viewY;
        if ((flags & 0x10000) == 0) {
            dy += 31;
        }
        GameEngine.sprites[animId].drawFrame(frame, dx, dy, flags & 7);
    }

    /**
     * Resolves a weapon effect against its target and spawns follow-on
     * effects. Sets {@code GameWorld.hitModifier} by the attacker's kind
     * (-5 for units, -15 for buildings, 0 otherwise) and applies it to the
     * effect's start Y. A negative amount defaults to
     * {@link GameWorld#weaponStat(int, int)} at slot 0.
     *
     * @param attackerSide team of the attacker
     * @param weaponType weapon/effect kind selector
     * @param dmg        base hit amount (defaulted when negative)
     * @param targetKey  handle of the target
     * @param originX    X where the effect starts
     * @param originY    Y where the effect starts
     */
    final void fireAttack(int attackerSide, int weaponType, int dmg, int targetKey,
                                  int originX, int originY) {
        Actor target = GameWorld.findEntityByHandle(targetKey);
        if (target == null) {
            return;
        }
        GameWorld.dirtyMinX = 0;
        if (kind == 5) {
            GameWorld.hitModifier = -5;
        } else if (kind == 6) {
            GameWorld.hitModifier = -0xF;
        } else {
            GameWorld.hitModifier = 0;
        }
        // The modifier is added to originY before any effect uses it, and it stays in
        // GameWorld.hitModifier after return.
        originY += GameWorld.hitModifier;
        if (dmg < 0) {
            dmg = GameWorld.weaponStat(weaponType, 0);
        }
        Actor m;
        switch (weaponType) {
            case 0:
            case 6:
            case 0xA: {
                target.takeHit(dmg, GameWorld.weaponStat(weaponType, 1), getHandle());
                if ((m = GameWorld.allocEntity(2)) != null) {
                    m.setState(target.posX, target.posY - 5, 5, 1, 512, 4);
                }
                break;
            }
            case 2:
            case 3: {
                target.takeHit(dmg, GameWorld.weaponStat(weaponType, 1), getHandle());
                if ((m = GameWorld.allocEntity(104)) != null) {
                    int tx = target.posX;
                    int ty = target.posY;
                    m.layer = 4;
                    m.posX = originX;
                    m.posY = originY;
                    m.params[0] = (short) tx;
                    m.params[1] = (short) ty;
                    m.counter = 0;
                }
                break;
            }
            case 5:
            case 7:
                target.takeHit(dmg, GameWorld.weaponStat(weaponType, 1), getHandle());
                break;
            case 9: {
                // Chain arc: jumps from the target to up to four others nearby.
                if ((m = GameWorld.allocEntity(109)) != null) {
                    m.initArc(9, originX, originY, targetKey, false, 0, 0);
                }
                // The primary target takes the full hit with attack type 0. The hops always draw
                // arcs, but deal 30% of dmg only when the attacker is a unit of type 8 (dmg 50
                // gives 15).
                target.takeHit(dmg, 0, getHandle());
                int hops = 4;
                // At most four arcs are made, taken in slot order across slots 0-47. Actors of
                // other kinds count as candidates, and the target itself is skipped by handle.
                for (int mi = 0; mi < 48; mi++) {
                    if (GameWorld.entityActive[mi] != 1) {
                        continue;
                    }
                    if (hops <= 0) {
                        break;
                    }
                    Actor other = GameWorld.entityAt(mi);
                    boolean alive;
                    if (other.kind == 5) {
                        TacticalUnit unit = (TacticalUnit) other;
                        alive = unit.health > 0 && unit.team != attackerSide
                                && unit.team != 2;
                    } else if (other.kind == 6) {
                        Building building = (Building) other;
                        alive = building.health > 0 && building.side != attackerSide
                                && building.side != 2;
                    } else {
                        alive = true;
                    }
                    if (!alive) {
                        continue;
                    }
                    int spread = Math.abs(target.posX - other.posX)
                            + Math.abs(target.posY - other.posY);
                    if (spread <= GameWorld.weaponStat(9, 3)
                            && target.getHandle() != other.getHandle()) {
                        Actor arc = GameWorld.allocEntity(109);
                        if (arc != null) {
                            arc.initArc(9, target.posX, target.posY,
                                    other.getHandle(), true, 0, 0);
                        }
                        if (kind == 5 && ((TacticalUnit) this).unitType == 8) {
                            other.takeHit((dmg * 30) / 100, 0, getHandle());
                        }
                        hops--;
                    }
                }
                break;
            }
            case 0xB: {
                m = GameWorld.allocEntity(109);
                if (m != null) {
                    m.initArc(11, originX, originY, targetKey, false, 0, 0);
                }
                target.takeHit(dmg, 0, getHandle());
                break;
            }
            default: {
                // Projectile that deals the hit when it arrives.
                m = GameWorld.allocEntity(103);
                if (m != null) {
                    int tx = target.posX;
                    int ty = target.posY;
                    int attacker = getHandle();
                    m.layer = 3;
                    m.posX = originX;
                    m.posY = originY;
                    // This layout is read by the 103 think and render: 0-1 target point, 2 weapon,
                    // 3 side, 4 damage, 5 speed, 6 splash radius, 7-8 target handle, 9-10 attacker
                    // handle, 11 hit-delivered marker.
                    m.params[0] = (short) tx;
                    m.params[1] = (short) ty;
                    m.params[2] = (short) weaponType;
                    m.params[3] = (short) attackerSide;
                    m.params[4] = (short) dmg;
                    m.params[5] = (short) GameWorld.weaponStat(weaponType, 2);
                    m.params[6] = (short) GameWorld.weaponStat(weaponType, 3);
                    m.params[7] = (short) targetKey;
                    // Handles are stored low half first, then high half, matching how think
                    // rebuilds them.
                    m.params[8] = (short) (targetKey >> 16);
                    m.params[9] = (short) attacker;
                    m.params[10] = (short) (attacker >> 16);
                    m.params[11] = 0;
                    if (weaponType == 8) {
                        m.animId = 5;
                        m.setFrame(2);
                        // Clears the hold bit so this projectile's animation loops instead of
                        // stopping on its last sub-frame.
                        m.flags &= ~0x800;
                    } else {
                        m.animId = GameWorld.weaponStat(weaponType, 4);
                        m.setFrame(GameWorld.weaponStat(weaponType, 5));
                    }
                }
                break;
            }
        }
    }

    /**
     * Sets up floating text at a position.
     *
     * @param mode     display mode; mode 0 also restarts the counter
     * @param x        world X
     * @param y        world Y
     * @param duration ticks to show, 32760 for no limit
     * @param textId   id of the text to show
     * @param anchor   anchor flags for drawing
     */
    public final void initFloatingText(int mode, int x, int y, int duration, int textId, int anchor) {
        this.posX = x;
        this.posY = y;
        layer = 5;
        // Requires the four-slot params block of kind 105.
        params[0] = (short) mode;
        params[1] = (short) duration;
        params[2] = (short) textId;
        params[3] = (short) anchor;
        if (mode == 0) {
            counter = 0;
        }
    }

    /**
     * Sets up an arc from a start point to the target's position. A chained
     * arc of type 9 also binds its animation. Removes itself when the
     * target handle is unknown.
     */
    private void initArc(int type, int fromX, int fromY, int targetHandle, boolean chained,
                           int spareA, int spareB) {
        this.layer = 5;
        counter = 0;
        flags = 0;
        params[0] = (short) type;
        params[1] = (short) fromX;
        params[2] = (short) fromY;
        Actor target = GameWorld.findEntityByHandle(targetHandle);
        // An unknown target removes the arc at once, but the caller's later code still runs.
        if (target == null) {
            GameWorld.removeEntity(this);
            return;
        }
        // The position and params[3..4] hold the same short-truncated target point. Render draws
        // from params[1..2] to params[3..4].
        posX = params[3] = (short) target.posX;
        posY = params[4] = (short) target.posY;
        params[5] = (short) (chained && type == 9 ? 1 : 0);
        if (chained && type == 9) {
            animId = GameWorld.weaponStat(9, 6);
            setFrame(GameWorld.weaponStat(9, 7));
        }
    }

    /**
     * Sets up a falling strike landing at the given position; it starts
     * 400 above and falls with increasing speed.
     *
     * @param x landing world X
     * @param y landing world Y
     */
    public final void initStrike(int x, int y) {
        layer = 5;
        this.posX = x;
        this.posY = y;
        // Requires the data block of kind 106. data[1] is not read by think or render.
        data[0] = 0;
        data[1] = 0;
        data[2] = this.posY - 400;
        data[3] = 4;
    }

    /**
     * Sets up a storm at the given position that starts after a short
     * wait.
     *
     * @param x world X
     * @param y world Y
     */
    public final void initStorm(int x, int y) {
        layer = 5;
        this.posX = x;
        this.posY = y;
        counter = 14;
        phase = 0;
        animId = 1;
    }

    /** Allocates an empty trigger entry table. */
    static void initEntries() {
        entryCount = 0;
        // 13 entries x 18 ints.
        entryTable = new int[234];
    }

    /** Resets all loaded trigger entries to their defaults and empties the table. */
    static void clearEntries() {
        int i = 0;
        for (int n = 0; n < entryCount; n++) {
            entryTable[i] = 0;
            entryTable[i + 1] = 0;
            entryTable[i + 2] = 0;
            entryTable[i + 3] = 0;
            entryTable[i + 4] = 0;
            entryTable[i + 5] = 1;
            entryTable[i + 6] = 0;
            entryTable[i + 7] = 0;
            entryTable[i + 8] = -1;
            entryTable[i + 9] = -1;
            entryTable[i + 10] = -1;
            entryTable[i + 11] = 1;
            entryTable[i + 12] = -1;
            entryTable[i + 13] = -1;
            entryTable[i + 14] = -1;
            entryTable[i + 15] = -1;
            entryTable[i + 16] = -1;
            entryTable[i + 17] = -1;
            i += 18;
        }
        entryCount = 0;
    }

    /**
     * Reads one trigger entry. The record is always consumed; it is stored
     * only while fewer than 13 entries are loaded.
     */
    static void readEntry(com.ea.sdk.Resource input) throws IOException {
        // Every field is read before the capacity check, so the stream stays aligned even for
        // entries past 13.
        short id = input.readShort();
        short left = input.readShort();
        short top = input.readShort();
        short width = input.readShort();
        short height = input.readShort();
        int initialState = input.read();
        int repeat = input.read();
        byte typeFilter = (byte) input.read();
        byte teamFilter = (byte) input.read();
        short tagFilter = input.readShort();
        int threshold = input.read();
        short scriptId = input.readShort();
        short assignTag = input.readShort();
        short arg1 = input.readShort();
        short arg2 = input.readShort();
        short arg3 = input.readShort();
        short arg4 = input.readShort();
        if (entryCount >= 13) {
            return;
        }
        // Row layout: 0-3 inclusive rectangle, 4 id, 5 state, 6 units inside, 7 repeat, 8-10 type,
        // team and tag filters (-1 matches any), 11 threshold, 12 script (negative for none),
        // 13-16 arguments, 17 tag to assign. assignTag is read before the arguments but stored
        // last.
        int off = entryCount * 18;
        entryTable[off] = left;
        entryTable[off + 1] = top;
        entryTable[off + 2] = left + width;
        entryTable[off + 3] = top + height;
        entryTable[off + 4] = id;
        entryTable[off + 5] = initialState;
        entryTable[off + 6] = 0;
        entryTable[off + 7] = repeat;
        entryTable[off + 8] = typeFilter;
        entryTable[off + 9] = teamFilter;
        entryTable[off + 10] = tagFilter;
        entryTable[off + 11] = threshold;
        entryTable[off + 12] = scriptId;
        entryTable[off + 13] = arg1;
        entryTable[off + 14] = arg2;
        entryTable[off + 15] = arg3;
        entryTable[off + 16] = arg4;
        entryTable[off + 17] = assignTag;
        entryCount++;
    }

    /** Does this entry's filter match the given unit. */
    private static boolean matchesFilter(int off, TacticalUnit u) {
        if (entryTable[off + 10] != -1 && u.tag != entryTable[off + 10]) {
            return false;
        }
        if (entryTable[off + 8] != -1 && u.unitType != entryTable[off + 8]) {
            return false;
        }
        if (entryTable[off + 9] != -1 && u.team != entryTable[off + 9]) {
            return false;
        }
        return true;
    }

    /** Is a point inside this entry's rectangle. */
    private static boolean inBounds(int off, int x, int y) {
        return x >= entryTable[off] && y >= entryTable[off + 1]
                && x <= entryTable[off + 2] && y <= entryTable[off + 3];
    }

    /**
     * Updates the unit counts of the matching entries after a unit moved
     * from ({@code ox}, {@code oy}) to its current position.
     */
    static void updateCounts(TacticalUnit u, int ox, int oy) {
        int off = 0;
        for (int i = 0; i < entryCount; i++) {
            if (matchesFilter(off, u)) {
                boolean alive = u.health > 0;
                // A unit counts only while it is alive and inside. The count rises when the unit
                // enters from outside and falls when it leaves, or dies, with its old position
                // inside. For a living unit, a call with an unchanged position changes nothing.
                if (!(inBounds(off, u.posX, u.posY) && alive)) {
                    // Not counted here any more: drop the old-position contribution.
                    if (inBounds(off, ox, oy)) {
                        entryTable[off + 6]--;
                    }
                } else {
                    // Now inside: count it if it was outside before.
                    if (!inBounds(off, ox, oy)) {
                        entryTable[off + 6]++;
                    }
                }
            }
            off += 18;
        }
    }

    /**
     * Checks the trigger entries each tick: an armed entry whose unit count
     * reaches its threshold tags a matching unit, starts its script, and
     * is then either rearmed or finished.
     */
    static void updateEntries() {
        int off = 0;
        for (int i = 0; i < entryCount; i++) {
            // States: 0 waits for the count to fall below the threshold and then rearms, 1 is
            // armed, and 2 is finished and never changes here.
            switch(entryTable[off + 5]) {
                case 0:
                    if (entryTable[off + 6] < entryTable[off + 11]) {
                        entryTable[off + 5] = 1;
                    }
                    break;
                case 1:
                    if (entryTable[off + 6] >= entryTable[off + 11]) {
                        // Only the first matching unit inside without a positive tag is tagged,
                        // and only when the assign tag is positive.
                        if (entryTable[off + 17] > 0) {
                            for (int slot = 0; slot < 24; slot++) {
                                if (GameWorld.entityActive[slot] != 1) {
                                    continue;
                                }
                                TacticalUnit unit = (TacticalUnit) GameWorld.entities[slot];
                                if (matchesFilter(off, unit) && inBounds(off, unit.posX, unit.posY)
                                        && unit.tag <= 0) {
                                    unit.tag = entryTable[off + 17];
                                    break;
                                }
                            }
                        }
                        if (entryTable[off + 12] >= 0) {
                            ScriptVM.startScript(entryTable[off + 12], entryTable[off + 13],
                                    entryTable[off + 14], entryTable[off + 15],
                                    entryTable[off + 16]);
                        }
                        // A positive repeat value finishes the entry. Otherwise it rearms only
                        // after the count drops below the threshold again, so units staying inside
                        // fire it once.
                        if (entryTable[off + 7] > 0) {
                            entryTable[off + 5] = 2;
                        } else {
                            entryTable[off + 5] = 0;
                        }
                    }
                    break;
            }
            off += 18;
        }
    }

    /** Allocates an empty key table. */
    static void initKeys() {
        keyCount = 0;
        // 64 records x 5 shorts.
        keyTable = new short[320];
    }

    /** Resets all loaded keyed records and empties the key table. */
    static void clearKeys() {
        int i = 0;
        for (int n = 0; n < keyCount; n++) {
            keyTable[i] = -1;
            keyTable[i + 1] = -1;
            keyTable[i + 2] = -1;
            keyTable[i + 3] = -1;
            keyTable[i + 4] = 0;
            i += 5;
        }
        keyCount = 0;
    }

    /**
     * Reads one keyed record of five shorts. It is always consumed and
     * stored only while fewer than 64 records are loaded.
     */
    static void readKey(com.ea.sdk.Resource input) throws IOException {
        // Read before the capacity check, so the stream stays aligned past 64 records.
        short b0 = input.readShort();
        short b1 = input.readShort();
        short b2 = input.readShort();
        short b3 = input.readShort();
        short b4 = input.readShort();
        if (keyCount >= 64) {
            return;
        }
        int off = keyCount * 5;
        keyTable[off] = b0;
        keyTable[off + 1] = b1;
        keyTable[off + 2] = b2;
        keyTable[off + 3] = b3;
        keyTable[off + 4] = b4;
        keyCount++;
    }

    /** Looks a key up in the key table, returning its record offset or {@code -1}. */
    static int findKey(int key) {
        int off = 0;
        for (int i = 0; i < keyCount; i++) {
            // Matches on the first short and returns the offset, not the index: the third record
            // is at 10.
            if (keyTable[off] == key) {
                return off;
            }
            off += 5;
        }
        return -1;
    }

    /** Reads and discards one record of three shorts and a byte. */
    static void skipRecord(com.ea.sdk.Resource input) throws IOException {
        input.readShort();
        input.readShort();
        input.readShort();
        input.read();
    }

}
