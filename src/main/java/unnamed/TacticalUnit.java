/*
 * Drives one game unit through its whole life: it loads type and team from a resource stream,
 * takes stats from a shared table, then updates and draws itself each tick until it is removed.
 * The two fields `phase` and `mode` drive updateUnit. `phase` is the low-level activity: idle,
 * moving, aiming, dying, dead, waiting for a path, interacting or firing. `mode` is the order
 * being carried out: guard home, move, attack, interact or follow a waypoint chain. updateUnit
 * first runs the phase, then lets the mode pick the next phase through moveTo, onStateChange and
 * setMode. Path search, entity lookup, counts and tile checks are delegated to GameWorld.
 */
package unnamed;

import java.io.IOException;

public final class TacticalUnit extends Actor
{
  /**
   * Size of the path buffer in bytes; each waypoint takes two bytes, so a route holds at most 32
   * waypoints.
   */
  private static final int MAX_PATH_SEGMENTS = 64;

  // Damage scale (out of 64), indexed by attack type and target armour class.
  public static final int[][] damageScale =
    {
      {
        64,
        32,
        16,
        16
      },
      {
        32,
        64,
        32,
        64 },
      {
        16,
        64,
        32,
        16 },
      {
        64,
        64,
        64,
        64 },
      {
        64,
        0,
        0,
        0 }
    };
  /**
   * Index into the stats table and the switch selector for frames, palettes and behaviour; -1
   * until readUnitState runs.
   */
  byte unitType;
  byte team;
  /**
   * Clamped at zero by applyDamage; paint's health bar and isActive both read it.
   */
  short health;
  private short maxHealth;
  private short stepSize;
  private int scanRange;
  private int chaseRange;
  private int fireRange;
  private int reloadTime;
  private int attackDamage;
  private int armorClass;
  private int weaponType;
  byte group;
  boolean selected;
  boolean hovered;
  boolean directional;
  /**
   * Turret heading for directional units. `direction` is the body heading.
   */
  byte facing;
  /**
   * Bits 0 to 2 are passed as the draw transform, 0x20 marks the turret animation as finished, and
   * 0x800 holds the last turret frame instead of looping.
   */
  private int turretFlags;
  private int turretSpriteId;
  private int turretAnim;
  private int turretSubFrame;
  private int turretTimer;
  /**
   * Cached screen box filled by refreshBounds; paint uses it to size the selection ellipse and to
   * place the health bar.
   */
  int[] bounds;
  /**
   * Entity handle of the current target, or -1; it is resolved each tick through
   * GameWorld.findEntityByHandle, so a stale handle just yields null.
   */
  int targetId;
  private boolean canAttack;

  /**
   * Waypoints as tile coordinates in x,y byte pairs; pixel position is tile*6+3. The route is
   * consumed from the end toward index 0, so path[0..1] is the final node.
   */
  public byte[] path;

  /**
   * Handle of an outstanding path search; -1 when none is pending.
   */
  private int pathRequest;

  /**
   * Index of the x byte of the current waypoint pair; it drops by 2 per reached waypoint and goes
   * negative when the route is used up.
   */
  public int pathPos;

  /**
   * Current order: 1 guard home, 2 move, 3 attack, 4 dead, 5 interact, 6 follow waypoints; -1 only
   * briefly in enterPlay.
   */
  int mode;
  /**
   * Destination of a move order, drawn as a line while selected; -1 when unset.
   */
  private short markX;
  private short markY;
  /**
   * Set when a unit not on team 0 takes damage; it is not cleared anywhere in this class.
   */
  boolean pendingHit;
  /**
   * Countdown between target scans; setting it to 15 delays the next scan after a target is lost.
   */
  private short scanTimer;
  /**
   * Counts up each tick toward the next shot; startAction needs it above reloadTime and resets it
   * to -1.
   */
  private short reloadTimer;
  /**
   * True when the current shot was started during movement, so firing resumes moving instead of
   * aiming.
   */
  private boolean keepMoving;
  /**
   * Key of the current waypoint-chain entry in Actor.keyTable, used in mode 6.
   */
  private int waypointKey;

  /**
   * Ticks to wait at the current waypoint in mode 6 before going on to the next one.
   */
  private int cooldown;

  public TacticalUnit(int index)
  {
    super(index);
    resetState();
  }

  /**
   * Puts the slot back into an empty, unplaced state so it can be reused. The path, bounds and
   * params arrays are allocated anew on each call.
   */
  public final void resetState()
  {
    tag = 0;
    unitType = -1;
    team = 0;
    direction = 0;
    pendingHit = false;
    health = 0;
    maxHealth = 0;
    stepSize = 0;
    directional = false;
    canAttack = false;
    selected = false;
    group = 0;
    turretSpriteId = -1;
    turretAnim = -1;
    turretSubFrame = -1;
    turretTimer = -1;
    kind = 5;
    bounds = new int[4];
    params = new short[4];
    keepMoving = false;
    targetId = -1;
    mode = 0;
    path = new byte[MAX_PATH_SEGMENTS];
    pathRequest = -1;
    pathPos = -1;
    markX = -1;
    markY = -1;
    reloadTimer = 0;
    flags = 0;
    waypointKey = -1;
    cooldown = 0;
  }

  /**
   * Marks the unit as having no map position and clears the reload count.
   */
  public final void clearPosition()
  {
    posX = -1;
    posY = -1;
    reloadTimer = 0;
  }

  /**
   * Reads five bytes in fixed order: type, team, direction, group, then one byte that is ignored.
   * The caller must keep this byte layout.
   */
  public final void readUnitState(com.ea.sdk.Resource in)
    throws IOException
  {
    selected = false;
    unitType = (byte)in.read();
    team = (byte)in.read();
    direction = (byte)in.read();
    group = (byte)in.read();
    in.read();
  }

  /**
   * Fills stats from GameWorld.unitStats, which holds 13 shorts per unit type. Slots 0 to 8 give
   * health, step, scan, chase, fire range, reload, damage, armour and weapon. For example, type 2
   * starts at index 26. unitType must already be set by readUnitState.
   */
  public final void prepareState()
  {
    int i = unitType * 13;
    health = GameWorld.unitStats[i];
    maxHealth = health;
    stepSize = GameWorld.unitStats[i + 1];
    scanRange = GameWorld.unitStats[i + 2];
    chaseRange = GameWorld.unitStats[i + 3];
    fireRange = GameWorld.unitStats[i + 4];
    reloadTime = GameWorld.unitStats[i + 5];
    armorClass = GameWorld.unitStats[i + 7];
    weaponType = GameWorld.unitStats[i + 8];
    attackDamage = GameWorld.unitStats[i + 6];
    counter = 0;
    scanTimer = 0;
    directional = false;
    canAttack = true;
    selected = false;
    GameWorld.assignGroup(this, group);

    // Types 1 and 3 get a separate turret sprite and start with the turret aimed along the body.
    // Type 7 falls through to share animId 2 with types 0, 2 and 6, but it cannot attack.
    switch (unitType)
    {
    case 3:
    case 1:
      directional = true;
      animId = 3;
      turretSpriteId = 3;
      facing = direction;
      break;
    case 7:
      canAttack = false;
    case 0:
    case 2:
    case 6:
      animId = 2;
      break;
    case 8:
    case 9:
      canAttack = false;
      animId = 3;
      break;
    case 4:
    case 5:
      animId = 8;
      break;
    default:
      break;
    }

    hovered = false;
    pathRequest = -1;
    pathPos = -1;
    pendingHit = false;
    keepMoving = false;
    // One above reloadTime, so startAction's reloadTimer > reloadTime test passes on the very
    // first shot.
    reloadTimer = (short)(reloadTime + 1);
  }

  /**
   * Places a prepared unit into play. mode is set to -1 first, so setMode's switch on the old mode
   * neither clears a home nor returns early. The unit then ends in guard mode at its current
   * position and is counted per type and team.
   */
  public final void enterPlay()
  {
    mode = -1;
    GameWorld.incrementCount(5, unitType, team);
    if (team == 0) {
      GameWorld.playerUnits += 1;
    }
    if (team == 1) {
      GameWorld.enemyUnits += 1;
    }
    setMode(0, -1, -1, -1);
    Actor.updateCounts(this, posX, posY);
    refreshBounds();
  }

  /**
   * Runs once per tick. The phase switch acts on the current activity, then both sprite animations
   * advance, and the mode switch may start a new phase for the next tick. Flag 0x8 freezes the
   * unit completely.
   */
  public final void updateUnit()
  {
    if ((flags & 0x8) != 0) {
      return;
    }

    // The reload count pauses while the unit is dying or dead and is capped at twice reloadTime.
    // For example, with reloadTime 10 it stops at 20.
    if ((phase != 3) && (phase != 4))
    {
      reloadTimer += 1;
      if (reloadTimer > (reloadTime << 1)) {
        reloadTimer = (short)(reloadTime << 1);
      }
    }

    switch (phase)
    {
    case 0:
      turn();
      break;
    case 1:
    {
      boolean canStep = true;
      // Directional units first rotate the body toward the waypoint and do not step until it faces
      // the waypoint. Within 2 pixels of the waypoint, no turn is made.
      if (directional)
      {
        int dx = params[0] - posX;
        int dy = params[1] - posY;
        byte dir;
        if ((Math.abs(dx) + Math.abs(dy) > 2) && ((dir = Actor.directionOf(dx, dy)) != direction))
        {
          direction = Actor.turnToward(dir, direction);
          updateAnim();
          if (dir != direction) {
            canStep = false;
          }
        }
      }
      if (canStep)
      {
        int oldX = posX;
        int oldY = posY;
        // A nonzero result means the route ended or the next spot is blocked, so the unit goes
        // idle and skips the firing check below.
        if (stepAlong(stepSize) != 0)
        {
          onStateChange(0);
          break;
        }
        updateAnim();
        Actor.updateCounts(this, oldX, oldY);
      }
      // Units may shoot while moving. When the target is in range with a clear line, a directional
      // unit turns its turret. A non-directional unit only fires if its body heading is within two
      // direction steps of the target.
      if (canAttack && targetId != -1)
      {
        Actor target;
        if ((target = GameWorld.findEntityByHandle(targetId)) != null && target.getHealth() > 0)
        {
          int dx = target.posX - posX;
          int dy = target.posY - posY;
          if (Math.abs(dx) + Math.abs(dy) <= fireRange && GameWorld.isLineClear(this, target, 10))
          {
            byte dir;
            if ((dir = Actor.directionOf(dx, dy)) != direction || (directional && dir != facing))
            {
              if (directional)
              {
                facing = Actor.turnToward(dir, facing);
                updateAnim();
              }
              else if (Math.abs(direction - dir) > 2) {
                break;
              }
            }
            if (isAnimationDone())
            {
              if (directional)
              {
                if (facing == dir) {
                  startAction(true);
                }
                break;
              }
              startAction(true);
            }
            break;
          }
          // Target out of range: the turret goes back to the body heading.
          if (canStep) {
            turn();
          }
        }
        break;
      }
      if (canStep) {
        turn();
      }
      break;
    }
    // Aiming phase: turn toward the target, then fire once facing it. If the target leaves range
    // or the line is blocked, go idle so the mode logic can move again. If the target is gone or
    // dead, drop it.
    case 2:
    {
      Actor target;
      if ((target = GameWorld.findEntityByHandle(targetId)) != null && target.getHealth() > 0)
      {
        int dx = target.posX - posX;
        int dy = target.posY - posY;
        if (Math.abs(dx) + Math.abs(dy) <= fireRange && GameWorld.isLineClear(this, target, 10))
        {
          byte dir;
          if ((dir = Actor.directionOf(dx, dy)) != direction || (directional && dir != facing))
          {
            if (directional) {
              facing = Actor.turnToward(dir, facing);
            }
            else {
              direction = Actor.turnToward(dir, direction);
            }
            setIdleFrame();
          }
          if (directional)
          {
            if (facing == dir) {
              startAction(false);
            }
            break;
          }
          if (direction == dir) {
            startAction(false);
          }
          break;
        }
        onStateChange(0);
        break;
      }
      targetId = -1;
      onStateChange(0);
      break;
    }
    // Dying lasts until both the body and, for directional units, the turret animations finish.
    case 3:
      if ((isAnimationDone()) && ((!directional) || ((directional) && (isTurretAnimDone())))) {
        onStateChange(4);
      }
      break;
    // counter was set to 2 on entering this phase, so the unit is removed no sooner than the third
    // tick after dying, and only once its animation is done.
    case 4:
      counter -= 1;
      if ((isAnimationDone()) && (counter < 0)) {
        GameWorld.removeEntity(this);
      }
      break;
    // Waits for the path search to report state 2. A negative pathPos from readPathData means no
    // route, so the unit goes idle instead of moving.
    case 5:
      if (GameWorld.pathState(pathRequest) == 2)
      {
        pathPos = GameWorld.readPathData(pathRequest, path);
        pathRequest = -1;
        if (pathPos >= 0)
        {
          setWaypoint(pathPos);
          onStateChange(1);
          break;
        }
        onStateChange(0);
      }
      break;
    // Interaction phase: once the animation finishes, the target's handleInteraction runs, and the
    // unit goes back to guard mode.
    case 6:
    {
      Actor target;
      if ((target = GameWorld.findEntityByHandle(targetId)) == null)
      {
        targetId = -1;
        if (checkRoom()) {
          setMode(0, -1, -1, -1);
        }
        return;
      }
      if (isAnimationDone())
      {
        target.handleInteraction(this);
        onStateChange(0);
        setMode(0, -1, -1, -1);
      }
      break;
    }
    // Firing phase. Type 3 fires on the ticks where reloadTimer reads 0 and 2: startAction left it
    // at -1, and each tick adds one. That gives two shots, and the phase ends after the second.
    // Other types fire on animation subframe 0 and end when the animation finishes.
    case 7:
    {
      if (keepMoving)
      {
        int oldX = posX;
        int oldY = posY;
        if (stepAlong(stepSize) != 0) {
          keepMoving = false;
        }
        Actor.updateCounts(this, oldX, oldY);
      }
      boolean finished = false;
      if (unitType == 3)
      {
        if (reloadTimer == 2 || reloadTimer == 0)
        {
          if (turretAnim != 40 + facing && (flags & 0x100) == 0) {
            setTurretAnim(40 + facing);
          }
          fireAttack(team, weaponType, attackDamage, targetId, posX, posY);
          if (reloadTimer == 2) {
            finished = true;
          }
        }
      }
      else if (unitType == 8)
      {
        if (subFrame == 0) {
          fireAttack(team, weaponType, attackDamage, targetId, posX, posY);
        }
        if (isAnimationDone()) {
          finished = true;
        }
      }
      else
      {
        if (directional)
        {
          if (turretSubFrame == 0) {
            fireAttack(team, weaponType, attackDamage, targetId, posX, posY);
          }
        }
        else if (subFrame == 0) {
          fireAttack(team, weaponType, attackDamage, targetId, posX, posY);
        }
        if ((isAnimationDone() && !directional) || (isTurretAnimDone() && directional)) {
          finished = true;
        }
      }
      if (finished)
      {
        // The reload count is saved and put back around the phase change.
        short savedTimer = reloadTimer;
        if (keepMoving) {
          onStateChange(1);
        } else {
          onStateChange(2);
        }
        reloadTimer = savedTimer;
      }
      break;
    }
    default:
      break;
    }
    if (animId >= 0) {
      advanceAnimation();
    }
    // Advance the turret animation.
    if (directional && turretSpriteId >= 0)
    {
      if ((turretTimer != 0) && ((turretFlags & 0x820) != 0x820))
      {
        turretFlags &= ~0x20;
        turretTimer -= 1;
        if (turretTimer <= 0)
        {
          Sprite sheet = GameEngine.sprites[turretSpriteId];

          turretSubFrame += 1;
          if (turretSubFrame >= sheet.getAnimationLength(turretAnim))
          {
            if ((turretFlags & 0x800) != 0) {
              turretSubFrame -= 1;
            }
            else {
              turretSubFrame = 0;
            }
            turretFlags |= 0x20;
          }
          turretTimer = sheet.getSubFrameDuration(turretAnim, turretSubFrame);
        }
      }
    }
    switch (mode)
    {
    // Guard mode. params[2..3] is home. A target is dropped if the unit is chased more than
    // chaseRange from home, or if the target dies. When idle with no target and over half the
    // chaseRange from home, the unit walks back. It rescans every 5 ticks unless flag 0x4000 is
    // set.
    case 1:
    {
      if (targetId != -1)
      {
        if ((phase == 1) && (Math.abs(params[2] - posX) + Math.abs(params[3] - posY) > chaseRange))
        {
          targetId = -1;
          scanTimer = 15;
          onStateChange(0);
          break;
        }
        Actor target;
        if (((target = GameWorld.findEntityByHandle(targetId)) == null) || (target.getHealth() <= 0))
        {
          targetId = -1;
          onStateChange(0);
          scanTimer = 15;
          break;
        }
        // When the target is in fire range but the line is blocked, a path toward it is only
        // requested if none is pending and the unit is not already moving.
        if ((phase != 2) && (phase != 7) && (Math.abs(target.posX - posX) + Math.abs(target.posY - posY) <= fireRange))
        {
          if (GameWorld.isLineClear(this, target, 10)) {
            onStateChange(2);
          } else if ((phase != 5) && (phase != 1)) {
            moveTo(target.posX, target.posY);
          }
        }
        else if (phase == 0) {
          moveTo(target.posX, target.posY);
        }
      }
      else if ((phase == 0) && (Math.abs(posX - params[2]) + Math.abs(posY - params[3]) > chaseRange >> 1)
          && (scanTimer <= 10))
      {
        moveTo(params[2], params[3]);
      }
      scanTimer -= 1;
      if (scanTimer <= 0)
      {
        scanTimer = 5;
        Actor target;
        if ((flags & 0x4000) == 0 && (target = findTarget(team, scanRange, fireRange, unitType, 10)) != null) {
          targetId = target.getHandle();
        }
      }
      return;
    }
    // Move mode. An idle unit with route left re-requests a path to the final node path[0..1].
    // When the route is used up and no idle unit stands within 16 pixels, it switches to guard at
    // its current spot. While moving, it scans within the smaller of fire and scan range.
    case 2:
    {
      if (phase != 5) {
        if (phase == 0)
        {
          if (pathPos >= 0)
          {
            moveTo(path[0] * 6 + 3, path[1] * 6 + 3);
            break;
          }
          if (checkRoom())
          {
            setMode(1, -1, -1, -1);
            break;
          }
        }
        else if (canAttack)
        {
          scanTimer -= 1;
          if (scanTimer <= 0)
          {
            scanTimer = 5;
            int range = fireRange > scanRange ? scanRange : fireRange;
            Actor target;
            if ((flags & 0x4000) == 0 && (target = findTarget(team, range, fireRange, unitType, 10)) != null
                && targetId != target.getHandle()) {
              targetId = target.getHandle();
            }
          }
        }
      }
      return;
    }
    // Attack mode. With no target, the unit falls back to guard once it has room. With a live
    // target, it aims when the target is in range with a clear line, and paths toward it
    // otherwise.
    case 3:
    {
      if (targetId == -1)
      {
        if ((phase == 0) && (checkRoom())) {
          setMode(0, -1, -1, -1);
        }
        break;
      }
      Actor target;
      if (((target = GameWorld.findEntityByHandle(targetId)) != null) && (target.getHealth() > 0))
      {
        if ((phase != 2) && (phase != 7) && (Math.abs(target.posX - posX) + Math.abs(target.posY - posY) <= fireRange))
        {
          if (GameWorld.isLineClear(this, target, 10))
          {
            onStateChange(2);
            break;
          }
          if ((phase != 5) && (phase != 1))
          {
            moveTo(target.posX, target.posY);
            break;
          }
        }
        else
        {
          if (phase == 0)
          {
            moveTo(target.posX, target.posY);
            break;
          }
          // While moving toward a target within scanRange, the route is checked against where the
          // target is now. If the route's end is off by more than 24 to 47 pixels (random), the
          // unit goes idle, and the next tick requests a fresh path.
          if (phase == 1)
          {
            int dx = posX - target.posX;
            int dy = posY - target.posY;
            if (Math.abs(dx) + Math.abs(dy) < scanRange)
            {
              // Compare the route's final node with the target's position.
              int endDx = params[0] - target.posX;
              int endDy = params[1] - target.posY;
              int index = pathPos;
              // Walks index down two at a time; the last pair read is the lowest one still at
              // index 0 or above, which is the route's end. When pathPos is already negative, the
              // current waypoint in params is kept.
              while (index >= 0)
              {
                index -= 2;
                if (index >= 0)
                {
                  endDx = path[index] * 6 + 3 - target.posX;
                  endDy = path[index + 1] * 6 + 3 - target.posY;
                }
              }
              if (Math.abs(endDx) + Math.abs(endDy) > 24 + GameEngine.randomBelow(24)) {
                onStateChange(0);
              }
              return;
            }
          }
        }
        return;
      }
      targetId = -1;
      onStateChange(0);
      break;
    }
    case 5:
    {
      Actor target;
      if ((target = GameWorld.findEntityByHandle(targetId)) == null)
      {
        targetId = -1;
        if ((phase == 0) && (checkRoom())) {
          setMode(0, -1, -1, -1);
        }
        break;
      }
      // Interaction mode. Type 4 needs both half fire range and a clear line; type 5 needs only
      // the distance. Once inside, phase 6 starts; otherwise an idle unit paths to the target.
      switch (unitType)
      {
      case 4:
        if ((Math.abs(target.posX - posX) + Math.abs(target.posY - posY) <= fireRange >> 1)
            && GameWorld.isLineClear(this, target, 10))
        {
          if (phase != 6)
          {
            onStateChange(6);
            return;
          }
          break;
        }
        if (phase == 0)
        {
          moveTo(target.posX, target.posY);
          return;
        }
        break;
      case 5:
        if (Math.abs(target.posX - posX) + Math.abs(target.posY - posY) <= fireRange >> 1)
        {
          if (phase != 6)
          {
            onStateChange(6);
            return;
          }
          break;
        }
        if (phase == 0) {
          moveTo(target.posX, target.posY);
        }
        break;
      default:
        break;
      }
      return;
    }
    // Waypoint-chain mode. keyTable entries hold x at +1, y at +2, the next key at +3 and the wait
    // ticks at +4. After arriving, the unit waits `cooldown` ticks, taking on targets in range. It
    // then moves to the next key, or becomes a guard when the next key is negative or the key is
    // missing.
    case 6:
    {
      if (phase != 5) {
        if (phase == 0)
        {
          if (pathPos < 0)
          {
            if (cooldown > 0)
            {
              cooldown -= 1;
              if (targetId != -1)
              {
                Actor target;
                if (((target = GameWorld.findEntityByHandle(targetId)) != null) && (target.getHealth() > 0))
                {
                  if ((phase != 2) && (phase != 7)
                      && (Math.abs(target.posX - posX) + Math.abs(target.posY - posY) <= fireRange))
                  {
                    if (GameWorld.isLineClear(this, target, 10))
                    {
                      onStateChange(2);
                      return;
                    }
                    targetId = -1;
                    return;
                  }
                  targetId = -1;
                  return;
                }
                targetId = -1;
                scanTimer = 15;
                return;
              }
              scanTimer -= 1;
              if (scanTimer <= 0)
              {
                scanTimer = 5;
                Actor target;
                if ((flags & 0x4000) == 0 && (target = findTarget(team, scanRange, fireRange, unitType, 10)) != null)
                {
                  targetId = target.getHandle();
                  return;
                }
              }
              break;
            }
            // Continue with the next waypoint of the chain.
            int keyIndex;
            if ((keyIndex = Actor.findKey(waypointKey)) >= 0)
            {
              short next;
              if ((next = Actor.keyTable[keyIndex + 3]) >= 0)
              {
                setMode(6, next, -1, -1);
                return;
              }
              setMode(1, -1, -1, -1);
              return;
            }
            setMode(1, -1, -1, -1);
            return;
          }
          moveTo(path[0] * 6 + 3, path[1] * 6 + 3);
          return;
        }
        if (canAttack)
        {
          scanTimer -= 1;
          if (scanTimer <= 0)
          {
            scanTimer = 5;
            int range = fireRange > scanRange ? scanRange : fireRange;
            Actor target;
            if ((flags & 0x4000) == 0 && (target = findTarget(team, range, fireRange, unitType, 10)) != null
                && targetId != target.getHandle()) {
              targetId = target.getHandle();
            }
          }
        }
      }
      break;
    }
    default:
      break;
    }
  }

  /**
   * Draws overlays, then the body and turret sprites, then the health bar. Drawing order decides
   * what overlaps. Every overlay adds 31 to the screen y, the same offset as the sprites. Flag
   * 0x10 hides the unit.
   */
  public final void paint(com.ea.sdk.Painter graphics)
  {
    if ((flags & 0x10) != 0) {
      return;
    }
    if (selected)
    {
      // Selection ellipse under the unit.
      int fillColor = 16777215;
      int ringColor = 16777215;
      if (group == 1)
      {
        fillColor = 184645;
        ringColor = 10222532;
      }
      if (group == 2)
      {
        fillColor = 15596056;
        ringColor = 16507139;
      }
      int screenX = posX - CameraController.viewX;
      int screenY = posY - CameraController.viewY + 31;
      int height = 20;
      int width = 40;
      // Shift binds tighter than comparison, so this compares 40 with twice the bounds width. A
      // unit narrower than 20 pixels gets the 20 by 10 ellipse.
      if (40 > bounds[2] - bounds[0] << 1)
      {
        height = 10;
        width = 20;
      }
      int top = screenY - (height >> 1);
      int left = screenX - (width >> 1);
      graphics.setColor(fillColor);
      // Three nested arcs, each 2 pixels wider and taller, form a thick outline in alternating
      // colours.
      graphics.drawArc(left, top, width, height, 0, 360);
      graphics.setColor(ringColor);
      graphics.drawArc(left - 1, top - 1, width + 2, height + 2, 0, 360);
      graphics.setColor(fillColor);
      graphics.drawArc(left - 2, top - 2, width + 4, height + 4, 0, 360);
    }
    if (selected && mode == 2 && markX != -1 && markY != -1)
    {
      graphics.setColor(16777215);
      graphics.drawLine(0 + posX - CameraController.viewX, 31 + posY - CameraController.viewY, 0 + markX - CameraController.viewX,
          31 + markY - CameraController.viewY);
    }
    Actor target;
    // A line to the current target is drawn whenever the handle still resolves, selected or not;
    // its colour depends on whether the unit is on team 0.
    if ((target = GameWorld.findEntityByHandle(targetId)) != null)
    {
      if (team == 0) {
        graphics.setColor(16711680);
      } else {
        graphics.setColor(255);
      }
      graphics.drawLine(0 + posX - CameraController.viewX, 31 + posY - CameraController.viewY, 0 + target.posX - CameraController.viewX,
          31 + target.posY - CameraController.viewY);
    }
    Sprite sheet = GameEngine.sprites[animId];
    int palette = 0;
    // When both paletteIndex and playerFaction are nonzero, types 6 and 7 use palettes two lower.
    // For example, type 6 uses palette 1 instead of 3.
    int paletteShift = GameWorld.paletteIndex != 0 && GameWorld.playerFaction != 0 ? 2 : 0;
    switch (unitType)
    {
    case 2:
      palette = 1;
      break;
    case 5:
      palette = 1;
      break;
    case 6:
      palette = 3 - paletteShift;
      break;
    case 7:
      palette = 2 - paletteShift;
      break;
    case 8:
    case 9:
      palette = 1;
      break;
    default:
      break;
    }
    sheet.setImageIndex(palette);
    drawFrame();
    if (directional)
    {
      int screenX = posX - CameraController.viewX;
      int screenY = posY - CameraController.viewY;
      // Flag 0x10000 suppresses the 31-pixel vertical offset for the turret only.
      if ((flags & 0x10000) == 0) {
        screenY += 31;
      }
      GameEngine.sprites[turretSpriteId].drawSubFrame(turretAnim, turretSubFrame, screenX, screenY, turretFlags & 7);
    }
    if (selected || hovered)
    {
      // Health bar above the unit.
      int barX = posX - 7 - CameraController.viewX;
      int barY = bounds[1] - 3 - 1 - CameraController.viewY + 31;
      if (team == 0) {
        graphics.setColor(65280);
      } else if (team == 2) {
        graphics.setColor(16776960);
      } else {
        graphics.setColor(16711680);
      }
      // The bar is 15 pixels wide. For example, health 30 against maxHealth 60 fills 7 pixels. max
      // is raised to health when health exceeds maxHealth, so the fill never overruns the box. The
      // zero check prevents division by zero.
      graphics.drawRect(barX, barY, 15, 3);
      short max = maxHealth;
      if (health > max) {
        max = health;
      }
      if (max != 0) {
        graphics.fillRect(barX, barY, health * 15 / max, 3);
      }
    }
    // Hover lasts one frame; it must be set again before each paint to keep the health bar
    // showing.
    hovered = false;
  }

  /**
   * Only living units count. With playerOnly set, a unit counts only if it is on team 0 without
   * flag 0x400. Otherwise, flag 0x400, or team 1 with 0x8000, excludes it.
   */
  public final boolean isActive(boolean playerOnly)
  {
    if (health <= 0) {
      return false;
    }
    if (playerOnly)
    {
      if (team == 0 && (flags & 0x400) == 0) {
        return true;
      }
      return false;
    }
    if (team == 1 && (flags & 0x8000) != 0) {
      return false;
    }
    if ((flags & 0x400) != 0) {
      return false;
    }
    return true;
  }

  /**
   * Enters a new phase, choosing its frames and side effects. Re-entering the current phase does
   * nothing, so the animation is not restarted. Each branch refreshes bounds before `phase` is
   * written.
   */
  public final void onStateChange(int newPhase)
  {
    if (phase == newPhase) {
      return;
    }
    layer = 3;
    flags &= ~0x800;
    turretFlags &= ~0x800;
    switch (newPhase)
    {
    case 0:
    case 5:
      setIdleFrame();
      break;
    case 1:
      updateAnim();
      break;
    case 2:
      setIdleFrame();
      break;
    case 3:
      playDyingAnim();
      // Unit types 0, 2, 4, 5, 6 and 7 spawn no effect.
      if (!(unitType == 0 || unitType == 2 || unitType == 7 || unitType == 6 || unitType == 5 || unitType == 4)) {
        Actor effect = GameWorld.allocEntity(2);
        if (effect != null) {
          effect.setState(posX, posY, 5, 3, 512, 4);
        }
      }
      break;
    case 4:
      // Entering the dead phase updates the position counts, draws the unit on layer 1 and removes
      // it from the per-type and team totals. enterPlay added it to those totals.
      Actor.updateCounts(this, posX, posY);
      layer = 1;
      counter = 2;
      playDeathAnim();
      GameWorld.decrementCount(5, unitType, team);
      if (team == 0) {
        GameWorld.playerUnits -= 1;
      }
      if (team == 1) {
        GameWorld.enemyUnits -= 1;
      }
      break;
    case 6:
      flags |= 0x800;
      switch (unitType)
      {
      case 4:
      case 5:
        if ((flags & 0x100) == 0) {
          setFrame(0);
        }
        refreshBounds();
        phase = newPhase;
        return;
      default:
        refreshBounds();
        phase = newPhase;
        return;
      }
    default:
      break;
    }
    refreshBounds();
    phase = newPhase;
  }

  private void refreshBounds()
  {
    bounds = GameEngine.copyBounds(bounds, getBounds());
  }

  /**
   * Scales the attack by damageScale, divided by 64 with the shift. For example, 40 damage at
   * scale 32 gives 1280 >> 6 = 20. Attack type 4 kills units of types 0, 2, 4, 5, 6 and 7
   * outright. A team-0 unit takes no damage while cheat 3 is active.
   */
  public final void applyDamage(int amount, int attackType, int attacker)
  {
    if (team != 0) {
      pendingHit = true;
    } else if (GameEngine.isCheatActive(3)) {
      return;
    }
    int damage = amount * damageScale[attackType][armorClass] >> 6;
    if (attackType == 4)
    {
      switch (unitType)
      {
      case 0:
      case 2:
      case 4:
      case 5:
      case 6:
      case 7:
        damage = health;
        break;
      default:
        break;
      }
    }
    // The health > 0 guard keeps an already-dead unit from running setMode(4) and releaseGroup a
    // second time.
    if (health > 0)
    {
      health -= damage;
      if (health <= 0)
      {
        health = 0;
        setMode(4, -1, -1, -1);
        GameWorld.releaseGroup(this);
      }
    }
  }

  /**
   * Restarts the turret animation at subframe 0 with that subframe's duration and clears the
   * finished bit. turretSpriteId must name a loaded sprite.
   */
  final void setTurretAnim(int anim)
  {
    turretAnim = anim;
    turretSubFrame = 0;
    turretTimer = GameEngine.sprites[turretSpriteId].getSubFrameDuration(turretAnim, turretSubFrame);
    turretFlags &= ~0x20;
  }

  /**
   * Done when the timer reads 0 or the finished bit 0x20 is set.
   */
  private boolean isTurretAnimDone()
  {
    if (turretTimer != 0 && (turretFlags & 0x20) == 0) {
      return false;
    }
    return true;
  }

  private void setWaypointAt(int x, int y)
  {
    params[0] = (short)x;
    params[1] = (short)y;
  }

  /**
   * Converts a tile pair at `index` to the pixel centre of its cell, for example tile (5, 2)
   * becomes (33, 15). index must be even and below MAX_PATH_SEGMENTS - 1.
   */
  private void setWaypoint(int index)
  {
    params[0] = (short)(path[index] * 6 + 3);
    params[1] = (short)(path[index + 1] * 6 + 3);
  }

  private void setHome(int x, int y)
  {
    params[2] = (short)x;
    params[3] = (short)y;
  }

  public final void setMark(int x, int y)
  {
    markX = (short)x;
    markY = (short)y;
  }

  /**
   * Clamps the goal inside the map and starts a path search, or re-queues the pending one. The
   * unit then waits in phase 5. If no search can be started, the unit falls back to guard mode.
   */
  private void moveTo(int targetX, int targetY)
  {
    if (targetX >= GameWorld.mapPixelWidth) {
      targetX = GameWorld.mapPixelWidth - 1;
    }
    if (targetX <= 0) {
      targetX = 1;
    }
    if (targetY >= GameWorld.mapPixelHeight) {
      targetY = GameWorld.mapPixelHeight - 1;
    }
    if (targetY <= 0) {
      targetY = 1;
    }
    if (pathRequest != -1) {
      pathRequest = GameWorld.queuePathRequest(pathRequest, posX, posY, targetX, targetY);
    } else {
      pathRequest = GameWorld.startPathSearch(posX, posY, targetX, targetY);
    }
    if (pathRequest == -1)
    {
      setMode(0, -1, -1, -1);
      return;
    }
    onStateChange(5);
  }

  /**
   * Turns the turret one step toward the body heading. turretAnim minus facing gives the animation
   * group. For example, turretAnim 35 with facing 3 gives base 32; if facing becomes 4, turretAnim
   * becomes 36.
   */
  private void turn()
  {
    if (directional && direction != facing)
    {
      int base = turretAnim - facing;
      facing = Actor.turnToward(direction, facing);
      if (turretAnim != base + facing) {
        setTurretAnim(base + facing);
      }
    }
  }

  /**
   * Starts a shot only when reloaded, that is, reloadTimer above reloadTime. It resets the timer
   * to -1, picks the attack animation base for the type and adds the heading, then enters the
   * firing phase. Directional units animate the turret, others the body. Flag 0x100 leaves frames
   * untouched.
   */
  private void startAction(boolean moving)
  {
    if (reloadTimer > reloadTime)
    {
      if (unitType == 8)
      {
        if (reloadTimer <= reloadTime) {
          return;
        }
        reloadTimer = -1;
      }
      else {
        reloadTimer = -1;
      }
      int anim = 24;
      switch (unitType)
      {
      case 0:
        anim = 56;
        break;
      case 1:
        anim = 24;
        break;
      case 2:
        anim = 48;
        break;
      case 3:
        anim = 40;
        break;
      case 4:
      case 5:
        if (moving)
        {
          anim = 16;
          break;
        }
        anim = 16;
        break;
      case 6:
        anim = 72;
        break;
      case 7:
        anim = 64;
        break;
      case 8:
        anim = 72;
        break;
      case 9:
        anim = 56;
        break;
      default:
        break;
      }
      keepMoving = moving;
      if (directional)
      {
        if ((flags & 0x100) == 0) {
          setTurretAnim(anim + facing);
        }
      }
      else if ((flags & 0x100) == 0) {
        setFrame(anim + direction);
      }
      onStateChange(7);
    }
  }

  // Returns 0 while moving, 1 when the route is finished and 2 when the step is blocked.
  private int stepAlong(int step)
  {
    // Manhattan distance to the current waypoint decides the step. Within 2 pixels, or within one
    // step, the unit snaps onto the waypoint. Otherwise it moves step pixels along the longer
    // axis, with the other axis scaled. For example, dx 30, dy 10 and step 3 move by (3, 1).
    short destX = params[0];
    short destY = params[1];
    int dx = destX - posX;
    int dy = destY - posY;
    int absX = Math.abs(dx);
    int absY = Math.abs(dy);
    int dist = absX + absY;
    boolean onRough = false;
    // Tile codes above 4 block entry. A unit already standing on such a tile may still move onto
    // another one.
    if (GameWorld.tileAtPixel(posX, posY) > 4) {
      onRough = true;
    }
    int result;
    if (dist <= 2)
    {
      if (!onRough && GameWorld.tileAtPixel(destX, destY) > 4) {
        result = 2;
      }
      else
      {
        posX = destX;
        posY = destY;
        result = 1;
      }
    }
    else
    {
      direction = Actor.directionOf(dx, dy);
      if (dist <= step)
      {
        if (!onRough && GameWorld.tileAtPixel(destX, destY) > 4) {
          result = 2;
        }
        else
        {
          posX = destX;
          posY = destY;
          result = 1;
        }
      }
      else
      {
        int major = absX > absY ? absX : absY;
        posX += dx * step / major;
        posY += dy * step / major;
        result = 0;
      }
    }
    if (result == 2) {
      return 2;
    }
    if (result == 1)
    {
      // A reached waypoint moves to the previous pair. The route is finished only when no pair is
      // left, and params[0..1] is then set to -1.
      pathPos -= 2;
      if (pathPos >= 0)
      {
        setWaypoint(pathPos);
        return 0;
      }
      setWaypointAt(-1, -1);
      return 1;
    }
    return 0;
  }

  // Steps aside when another idle unit stands too close; returns true if none does.
  private boolean checkRoom()
  {
    // Checks the first 24 entity slots for another idle unit within 16 pixels (Manhattan). The
    // unit then tries up to 64 random headings for a spot 12 pixels away that is not on a blocking
    // tile. If every try fails, that neighbour is skipped.
    for (int slot = 0; slot < 24; slot++)
    {
      Actor other;
      if (GameWorld.entityActive[slot] == 1 && (other = GameWorld.entities[slot]) != this && other.kind == 5
          && other.phase == 0 && Math.abs(posX - other.posX) + Math.abs(posY - other.posY) < 16)
      {
        int newX;
        int newY;
        int tries = 0;
        do
        {
          int dir = GameEngine.randomBelow(64) & 7;
          newX = posX + GameEngine.dx[dir] * 12;
          newY = posY + GameEngine.dy[dir] * 12;
        } while (GameWorld.tileAtPixel(newX, newY) > 4 && ++tries < 64);
        if (tries == 64)
        {
          continue;
        }
        setWaypointAt(newX, newY);
        onStateChange(1);
        return false;
      }
    }
    return true;
  }

  /**
   * Draws the icon for a unit type at a screen position. Turret types draw animation 1 under the
   * type's own animation. Types 4 and 5 and unknown types draw nothing.
   */
  public static void drawUnitIcon(int unitType, int x, int y)
  {
    int sheetId = -1;
    int anim = 13;
    boolean withTurret = false;
    int palette = 0;
    int paletteShift = GameWorld.paletteIndex != 0 && GameWorld.playerFaction != 0 ? 2 : 0;
    int offsetY = 0;
    switch (unitType)
    {
    case 0:
      sheetId = 2;
      anim = 13;
      offsetY = 5;
      break;
    case 1:
      sheetId = 3;
      anim = 9;
      withTurret = true;
      break;
    case 2:
      sheetId = 2;
      anim = 5;
      palette = 1;
      offsetY = 5;
      break;
    case 3:
      sheetId = 3;
      anim = 41;
      withTurret = true;
      break;
    case 6:
      sheetId = 2;
      anim = 25;
      palette = 3 - paletteShift;
      offsetY = 5;
      break;
    case 7:
      sheetId = 2;
      anim = 20;
      palette = 2 - paletteShift;
      offsetY = 5;
      break;
    case 8:
      sheetId = 3;
      anim = 97;
      withTurret = true;
      palette = 1;
      break;
    case 9:
      sheetId = 3;
      anim = 73;
      withTurret = true;
      palette = 1;
      break;
    default:
      break;
    }
    if (sheetId >= 0)
    {
      Sprite sheet = GameEngine.sprites[sheetId];
      sheet.setImageIndex(palette);
      if (withTurret) {
        sheet.drawFrame(1, x, y + offsetY, 0);
      }
      sheet.drawFrame(anim, x, y + offsetY, 0);
    }
  }

  /**
   * Switches orders. Leaving guard mode clears home, and a dead unit (mode 4) ignores all further
   * orders. Modes 2, 3, 5 and 6 start their first movement or phase here. Any other value, 0
   * included, becomes guard mode at the current position.
   */
  public final void setMode(int newMode, int targetHandle, int destX, int destY)
  {
    switch (mode)
    {
    case 1:
      setHome(-1, -1);
      break;
    case 4:
      return;
    default:
      break;
    }
    markX = -1;
    markY = -1;
    mode = newMode;
    switch (newMode)
    {
    case 2:
      if (health <= 0) {
        return;
      }
      targetId = -1;
      scanTimer = 0;
      moveTo(destX, destY);
      return;
    case 3:
    {
      if (unitType == 4) {
        CameraController.spySelected = true;
      } else if (unitType == 5) {
        CameraController.saboteurSelected = true;
      }
      int toX = destX;
      int toY = destY;
      if (health > 0)
      {
        Actor target;
        if ((target = GameWorld.findEntityByHandle(targetHandle)) == null)
        {
          setMode(0, -1, -1, -1);
          break;
        }
        if (!Actor.canTarget(target, this))
        {
          setMode(2, -1, toX, toY);
          break;
        }
        targetId = targetHandle;
        if (Math.abs(target.posX - posX) + Math.abs(target.posY - posY) <= fireRange
            && GameWorld.isLineClear(this, target, 10))
        {
          onStateChange(2);
          break;
        }
        if (toX == -1 && toY == -1)
        {
          toX = target.posX;
          toY = target.posY;
        }
        moveTo(toX, toY);
      }
      return;
    }
    case 4:
      targetId = -1;
      onStateChange(3);
      return;
    case 5:
    {
      if (health > 0)
      {
        Actor target;
        if ((target = GameWorld.findEntityByHandle(targetHandle)) == null)
        {
          setMode(0, -1, -1, -1);
          break;
        }
        targetId = targetHandle;
        switch (unitType)
        {
        case 4:
          if (Math.abs(target.posX - posX) + Math.abs(target.posY - posY) <= fireRange >> 1)
          {
            if (phase != 6)
            {
              onStateChange(6);
              return;
            }
            break;
          }
          moveTo(target.posX, target.posY);
          return;
        case 5:
          // The starting distance check here uses a quarter of fire range, while the per-tick
          // check in updateUnit uses half.
          if (Math.abs(target.posX - posX) + Math.abs(target.posY - posY) <= fireRange >> 2)
          {
            if (phase != 6)
            {
              onStateChange(6);
              return;
            }
            break;
          }
          moveTo(target.posX, target.posY);
          break;
        default:
          break;
        }
      }
      return;
    }
    case 6:
    {
      if (health > 0)
      {
        targetId = -1;
        scanTimer = 0;
        // waypointKey is stored even when the key is not found, and mode 6 reads it later to find
        // the next entry.
        int keyIndex = Actor.findKey(targetHandle);
        waypointKey = targetHandle;
        if (keyIndex < 0)
        {
          setMode(0, -1, -1, -1);
          break;
        }
        cooldown = Actor.keyTable[keyIndex + 4];
        moveTo(Actor.keyTable[keyIndex + 1], Actor.keyTable[keyIndex + 2]);
      }
      return;
    }
    default:
    {
      mode = 1;
      if (health > 0)
      {
        targetId = -1;
        scanTimer = 0;
        pathPos = -1;
        onStateChange(0);
        setHome(posX, posY);
      }
      break;
    }
    }
  }

  /**
   * Shows the standing frame for the current heading. Most foot types use half the direction
   * value, while types 1, 3, 8 and 9 use the full value, and types 1 and 3 also reset the turret.
   * Clearing 0x800 lets the animations loop again.
   */
  public final void setIdleFrame()
  {
    if ((flags & 0x100) != 0) {
      return;
    }
    flags &= ~0x800;
    turretFlags &= ~0x800;
    int halfDir = direction >> 1;
    switch (unitType)
    {
    case 0:
      setFrame(halfDir + 4);
      return;
    case 1:
      setFrame(direction);
      setTurretAnim(16 + facing);
      return;
    case 2:
      setFrame(halfDir);
      return;
    case 3:
      setFrame(direction);
      setTurretAnim(32 + facing);
      return;
    case 4:
    case 5:
      setFrame(halfDir);
      return;
    case 6:
      setFrame(halfDir + 12);
      return;
    case 7:
      setFrame(halfDir + 8);
      return;
    case 8:
      setFrame(64 + direction);
      return;
    case 9:
      setFrame(48 + direction);
      break;
    default:
      break;
    }
  }

  /**
   * Shows the movement frames: bodyBase plus direction for the body, and turretBase plus facing
   * for the turret. Each is set only when it differs, so an animation already running is not
   * restarted.
   */
  private void updateAnim()
  {
    if ((flags & 0x100) != 0) {
      return;
    }
    flags &= ~0x800;
    turretFlags &= ~0x800;
    int turretBase = 0;
    int bodyBase;
    switch (unitType)
    {
    case 0:
      bodyBase = 24;
      break;
    case 1:
      bodyBase = 0;
      turretBase = 16;
      break;
    case 2:
      bodyBase = 16;
      break;
    case 3:
      bodyBase = 0;
      turretBase = 32;
      break;
    case 4:
    case 5:
      bodyBase = 8;
      break;
    case 6:
      bodyBase = 40;
      break;
    case 7:
      bodyBase = 32;
      break;
    case 8:
      bodyBase = 64;
      break;
    case 9:
      bodyBase = 48;
      break;
    default:
      bodyBase = 0;
      turretBase = 16;
      break;
    }
    if (frame != bodyBase + direction) {
      setFrame(bodyBase + direction);
    }
    if (directional && turretAnim != turretBase + facing) {
      setTurretAnim(turretBase + facing);
    }
    refreshBounds();
  }

  /**
   * Sets the hold bits so the dying frames stop on their last subframe. Turret types 1, 3, 8 and 9
   * keep their idle frame.
   */
  public final void playDyingAnim()
  {
    if ((flags & 0x100) != 0) {
      return;
    }
    flags |= 0x800;
    turretFlags |= 0x800;
    switch (unitType)
    {
    case 0:
      setFrame(81);
      return;
    case 1:
    case 3:
    case 8:
    case 9:
      setIdleFrame();
      break;
    case 2:
      setFrame(80);
      return;
    case 4:
    case 5:
      setFrame(24);
      return;
    case 6:
      setFrame(83);
      return;
    case 7:
      setFrame(82);
      return;
    default:
      break;
    }
  }

  /**
   * Same frame choice as playDyingAnim, with the final death frames; these also hold on their last
   * subframe.
   */
  public final void playDeathAnim()
  {
    if ((flags & 0x100) != 0) {
      return;
    }
    flags |= 0x800;
    turretFlags |= 0x800;
    switch (unitType)
    {
    case 0:
      setFrame(85);
      return;
    case 1:
    case 3:
    case 8:
    case 9:
      setIdleFrame();
      break;
    case 2:
      setFrame(84);
      return;
    case 4:
    case 5:
      setFrame(25);
      return;
    case 6:
      setFrame(87);
      return;
    case 7:
      setFrame(86);
      return;
    default:
      break;
    }
  }
}
