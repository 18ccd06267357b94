#!/usr/bin/env python3
"""Writes the game's binary resources into src/main/resources/r/<id> (no extension).

Run from anywhere: python3 src/main/mkres.py
Each format is the one its loader reads: the tables 24..34 GameWorld.loadTables, the level maps and object
lists GameWorld.loadLevel, the scripts ScriptVM.loadScriptData, the sprite banks Sprite.load and their images
GameEngine.loadSprites, the building footprints GameWorld.loadFootprints. Shorts and ints are little-endian.
The text resources (r/3, r/20, r/21, xjoy.txt) are written by hand, not by this script.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'resources', 'r')


def put(rid, data):
    with open(os.path.join(OUT, str(rid)), 'wb') as f:
        f.write(bytes(data))


def s16(*v):
    return b''.join(struct.pack('<h', x) for x in v)


def u16(*v):
    return b''.join(struct.pack('<H', x) for x in v)


def u8(*v):
    return bytes(x & 255 for x in v)


def png(w, h, rgb, rects=()):
    """A plain filled rectangle, with any rectangles (x, y, w, h, rgb) filled over it: 8-bit RGB PNG."""
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    rows = [[rgb] * w for _ in range(h)]
    for x, y, rw, rh, c in rects:
        for row in rows[y:y + rh]:
            row[x:x + rw] = [c] * rw
    raw = b''.join(b'\0' + b''.join(bytes([c >> 16 & 255, c >> 8 & 255, c & 255]) for c in row) for row in rows)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def wav(samples=800):
    """0.1 s of silence, 8 kHz 8-bit mono PCM."""
    data = b'\x80' * samples
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVEfmt '
            + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) + b'data' + struct.pack('<I', len(data)) + data)


# ---------------------------------------------------------------- sounds and splash images
for rid in (4, 5, 18):
    put(rid, wav())
for rid, w, h, c in [(6, 200, 240, 0x202840), (7, 180, 90, 0xC02020), (8, 200, 200, 0x203050),
                     (15, 40, 56, 0xE0E0E0), (16, 16, 16, 0xFFD040), (17, 200, 40, 0x606060),
                     (62, 240, 320, 0x101820)] + [(9 + i, 24, 32, 0x40A0E0 + 0x100000 * i) for i in range(6)]:
    put(rid, png(w, h, c))

# ---------------------------------------------------------------- tables 24..34
# Building types: 0 yard, 1 power plant, 2 refinery, 3 barracks, 4 factory, 5 tower, 6 silo, 7 storm tower.
# Columns: 0,1 unit exit offset, 2 exit facing, 3 requirement mask (0 = never listed), 4,5 -, 6 production mask,
# 7 -, 8 reveal radius (cells), 9 HP, 10 range (>=0: AI defends it), 11 charge ticks, 12 damage, 13 armour,
# 14 weapon, 15 price, 16 power (plant: negative = supply, others: demand), 17,18 -, 19 disabled ticks (spy).
FOOT = [(6, 5), (4, 4), (5, 4), (4, 4), (6, 5), (3, 3), (4, 4), (4, 4)]   # footprint cells, w x h
BUILD0 = [
    [0, 21, 4, 1, 0, 0, 0, 0, 10, 800, 0, 0, 0, 1, 5, 1500, 10, 0, 0, 240],
    [0, 18, 4, 1, 0, 0, 0, 0, 7, 400, 0, 0, 0, 1, 5, 300, -100, 0, 0, 240],
    [0, 18, 4, 3, 0, 0, 0, 0, 8, 600, 0, 0, 0, 1, 5, 600, 30, 0, 0, 240],
    [0, 18, 4, 3, 0, 0, 5, 0, 7, 500, 0, 0, 0, 1, 5, 400, 20, 0, 0, 240],
    [0, 21, 4, 11, 0, 0, 10, 0, 9, 700, 0, 0, 0, 1, 5, 900, 30, 0, 0, 240],
    [0, 15, 4, 9, 0, 0, 0, 0, 6, 450, 90, 14, 30, 1, 6, 500, 20, 0, 0, 240],
    [0, 18, 4, 17, 0, 0, 0, 0, 7, 600, 0, 0, 0, 1, 5, 1500, 40, 0, 0, 240],
    [0, 18, 4, 0, 0, 0, 0, 0, 7, 600, 0, 0, 0, 1, 5, 1500, 40, 0, 0, 240],
]
BUILD1 = [r[:] for r in BUILD0]
BUILD1[3][6] = 1 << 6 | 1 << 7      # training camp: conscript, flak gunner
BUILD1[4][6] = 1 << 8 | 1 << 9      # tank factory: battle tank, rocket truck
BUILD1[6][3], BUILD1[7][3] = 0, 17  # faction 1 fires its special from the Tesla Spire
put(24, s16(*sum(BUILD0, [])))
put(25, s16(*sum(BUILD1, [])))

# Weapons: 0 default damage, 1 damage type, 2 projectile speed, 3 splash, 4,5 projectile slot/anim,
# 6,7 impact effect slot/anim (-1 = none). Behaviour by row is fixed in Actor.fireAttack.
WEAPONS = [
    [10, 0, 8, 0, 5, 1, 5, 1],    # 0 instant + spark
    [24, 1, 6, 0, 5, 2, 5, 3],    # 1 shell (projectile)
    [30, 3, 8, 0, 5, 1, 5, 1],    # 2 lightning
    [30, 3, 8, 0, 5, 1, 5, 1],    # 3 lightning
    [30, 2, 5, 10, 5, 2, 5, 3],   # 4 rocket (projectile, small splash)
    [10, 0, 8, 0, 5, 1, 5, -1],   # 5 rifle (instant, no effect)
    [30, 3, 8, 0, 5, 1, 5, 1],    # 6 tower gun (instant + spark)
    [15, 1, 8, 0, 5, 1, 5, -1],   # 7 instant
    [24, 1, 6, 0, 5, 2, 5, 3],    # 8 shell
    [30, 3, 8, 40, 5, 1, 5, 1],   # 9 chain lightning (col 3 = chain radius)
    [10, 0, 8, 0, 5, 1, 5, 1],    # 10 instant + spark
    [30, 3, 8, 0, 5, 1, 5, 1],    # 11 arc
]
put(26, u8(*sum(WEAPONS, [])))

# Units: 0 HP, 1 speed, 2 target range, 3 chase leash, 4 firing range, 5 reload, 6 damage, 7 armour, 8 weapon,
# 9 price, 10 calls for help (>-1), 11 requirement mask (0 = not in the build panel), 12 -.
UNITS = [
    [80, 1, 80, 120, 50, 10, 10, 0, 5, 100, 0, 8, 0],      # 0 rifleman
    [200, 2, 90, 140, 60, 16, 24, 1, 1, 450, 0, 16, 0],    # 1 light tank
    [70, 1, 90, 120, 70, 20, 30, 0, 4, 250, 0, 12, 0],     # 2 rocket soldier (barracks + refinery)
    [380, 1, 90, 140, 70, 24, 40, 2, 1, 800, 0, 20, 0],    # 3 heavy tank (factory + refinery)
    [60, 2, 0, 100, 80, 12, 0, 0, 5, 500, 0, 0, 0],        # 4 spy (script only)
    [60, 2, 0, 100, 80, 12, 0, 0, 5, 500, 0, 0, 0],        # 5 saboteur (script only)
    [70, 1, 80, 120, 50, 10, 9, 0, 5, 80, 0, 8, 0],        # 6 conscript
    [90, 1, 90, 120, 60, 8, 8, 0, 0, 200, 0, 12, 0],       # 7 flak gunner (barracks + refinery)
    [350, 1, 90, 140, 70, 20, 38, 2, 1, 800, 0, 20, 0],    # 8 battle tank (factory + refinery)
    [160, 2, 100, 150, 100, 30, 45, 1, 4, 600, 0, 16, 0],  # 9 rocket truck (outranges towers)
]
put(27, s16(*sum(UNITS, [])))

# Target rates: row = attacker (unit type, 10 = tower), column = target; higher = preferred. Never 0.
INFANTRY, ARMOUR = (0, 2, 4, 5, 6, 7), (1, 3, 8, 9)
RATES = [[4 if (a in (0, 6, 7, 10) and t in INFANTRY) or (a in (1, 2, 3, 8, 9) and t in ARMOUR) else 2
          for t in range(10)] + [3 if a in (1, 2, 3, 8, 9) else 1] for a in range(11)]
put(28, u8(*sum(RATES, [])))

# Superweapons: 0 cooldown s, 1 requirement mask, 2 -, 3 damage type, 4 radius/spread, 5 max damage, 6 bolt radius.
SPECIALS = [[90, 1 << 6, 0, 3, 60, 250, 0, 0, 0, 0, 0],   # 0 air strike (Missile Silo)
            [120, 1 << 7, 0, 3, 90, 80, 30, 0, 0, 0, 0]]  # 1 lightning storm (Tesla Spire)
put(29, s16(*sum(SPECIALS + [[0] * 11] * 8, [])))

# ---------------------------------------------------------------- levels
# Level table row: 0 player faction, 1 other faction, 2 funds, 3 enemy funds, 4 unit cap, 5 enemy unit cap,
# 6 building cap, 7 -, 8 main script, 9 focus script, 10 -, 11/12 script resources, 13-15 locked masks, 16 -1.
# Maps: tiles of 6 px; 1 = player ground, 2 = enemy ground, 6 = water, 14 = rock. Rectangles in tiles, x0 y0 x1 y1.
# Entities in px: buildings (type, x, y), units (type, x, y, group). Player at the bottom, enemy at the top.
A, B, C = (60, 90), (66, 99), (72, 108)


def pbase(cx, cy, types):
    """Player base layout around the construction yard at (cx, cy)."""
    spot = {0: (0, 0), 1: (-60, 6), 3: (60, 6), 2: (-60, -48), 4: (66, -48), 6: (0, -54), 7: (0, -54),
            'p2': (-120, 6)}
    return [(t if t != 'p2' else 1, cx + spot[t][0], cy + spot[t][1]) for t in types]


def ebase(cx, types):
    """Enemy base layout around the yard at (cx, 60); towers guard the front."""
    spot = {0: (0, 0), 1: (-60, 0), 3: (60, 0), 2: (-60, 54), 4: (66, 54), 6: (0, 54), 7: (0, 54),
            'p2': (-120, 0), 't1': (-36, 108), 't2': (36, 108)}
    return [({'p2': 1, 't1': 5, 't2': 5}.get(t, t), cx + spot[t][0], 60 + spot[t][1]) for t in types]


def squad(x, y, types, group):
    return [(t, x + 18 * i, y, group) for i, t in enumerate(types)]


LEVELS = [
    # 0 First Contact: tutorial; rocks; enemy Power Plant (tag 50, the tutorial's attack target) and Training Camp
    dict(size=A, funds=(2500, 500), locks=(224, 8, 3),
         rects=[(9, 45, 15, 48, 14), (45, 39, 51, 45, 14), (27, 60, 30, 63, 14)],
         player=pbase(180, 480, [0, 1, 3]), enemy=[(1, 120, 60, 50), (3, 240, 60)],
         punits=squad(140, 400, [0, 0, 0], 1) + squad(210, 400, [1, 1], 2),
         eunits=squad(150, 190, [6, 6, 6, 6], 1), train=[(6, 40, 30)], wave=(120, 100)),
    # 1 Outpost: a wall in the middle; enemy outpost with refinery and two bunkers
    dict(size=A, funds=(3000, 800), locks=(192, 0, 3),
         rects=[(18, 45, 42, 48, 14), (3, 30, 9, 33, 14), (51, 57, 57, 60, 14)],
         player=pbase(180, 480, [0, 1, 3]), enemy=ebase(180, [0, 1, 'p2', 3, 2, 't1', 't2']),
         punits=squad(130, 400, [0, 0, 0, 0], 1) + squad(220, 400, [2, 1], 2),
         eunits=squad(140, 200, [6, 6, 6, 7, 7], 1), train=[(6, 30, 25), (7, 60, 40)], wave=(100, 90)),
    # 2 Crossing: a river with two fords; a Spy and a Saboteur join the player
    dict(size=B, funds=(3000, 1500), locks=(192, 0, 3),
         rects=[(0, 48, 12, 51, 6), (21, 48, 45, 51, 6), (54, 48, 66, 51, 6)],
         player=pbase(198, 534, [0, 1, 3, 2]), enemy=ebase(198, [0, 1, 'p2', 3, 4, 2, 't1', 't2']),
         punits=squad(150, 450, [0, 0, 0, 2], 1) + squad(240, 450, [1, 1], 2),
         eunits=squad(150, 210, [6, 6, 6, 7], 1) + squad(240, 210, [8, 8], 1),
         train=[(6, 30, 25), (8, 60, 50)], wave=(110, 90), specials=True),
    # 3 Stronghold: a wall with gaps before the enemy base; the player's silo gives Air Strikes (hint when charged)
    dict(size=B, funds=(4000, 2500), locks=(0, 0, 0),
         rects=[(6, 39, 18, 42, 14), (27, 39, 39, 42, 14), (48, 39, 60, 42, 14)],
         player=pbase(198, 534, [0, 1, 'p2', 3, 4, 6]), enemy=ebase(198, [0, 1, 'p2', 3, 4, 2, 't1', 't2', 7]),
         punits=squad(140, 440, [0, 0, 0, 0], 1) + squad(240, 440, [3, 3], 2),
         eunits=squad(130, 200, [6, 6, 6, 7, 7], 1) + squad(230, 200, [8, 8, 9], 1),
         train=[(6, 25, 20), (8, 45, 40)], wave=(90, 80), hint_special=True),
    # 4 Counterattack (campaign B, player faction 1): rocks; battle tanks locked
    dict(size=B, funds=(3000, 800), locks=(192, 256, 3),
         rects=[(9, 54, 15, 57, 14), (48, 42, 54, 48, 14), (9, 36, 15, 39, 14), (30, 66, 36, 69, 14)],
         player=pbase(198, 534, [0, 1, 3]), enemy=ebase(198, [0, 1, 3, 2, 't1']),
         punits=squad(140, 440, [6, 6, 6, 6], 1) + squad(240, 440, [8, 8], 2),
         eunits=squad(150, 200, [0, 0, 0, 2, 2], 1), train=[(0, 30, 25), (2, 60, 40)], wave=(100, 90)),
    # 5 Iron Line: a line of walls with gaps
    dict(size=B, funds=(3500, 1500), locks=(192, 0, 3),
         rects=[(3, 45, 15, 48, 14), (24, 45, 42, 48, 14), (51, 45, 63, 48, 14)],
         player=pbase(198, 534, [0, 1, 3, 4]), enemy=ebase(198, [0, 1, 'p2', 3, 4, 2, 't1', 't2']),
         punits=squad(130, 440, [6, 6, 6, 7, 7], 1) + squad(240, 440, [9, 9], 2),
         eunits=squad(150, 200, [0, 0, 0, 2], 1) + squad(240, 200, [1, 1], 1),
         train=[(0, 30, 25), (1, 50, 45)], wave=(100, 85)),
    # 6 Storm Front: a river with three fords; a Spy and a Saboteur join the player
    dict(size=C, funds=(4000, 2000), locks=(0, 0, 0),
         rects=[(0, 51, 12, 54, 6), (21, 51, 33, 54, 6), (42, 51, 54, 54, 6), (63, 51, 72, 54, 6)],
         player=pbase(216, 588, [0, 1, 'p2', 3, 2]), enemy=ebase(216, [0, 1, 'p2', 3, 4, 2, 't1', 't2']),
         punits=squad(160, 500, [6, 6, 6, 6], 1) + squad(260, 500, [8, 8], 2),
         eunits=squad(160, 200, [0, 0, 0, 2, 2], 1) + squad(260, 200, [3, 3], 1),
         train=[(0, 25, 20), (3, 50, 45)], wave=(90, 80), specials=True),
    # 7 Last Stand: river and walls; the enemy silo strikes the player's yard
    dict(size=C, funds=(5000, 3000), locks=(0, 0, 0),
         rects=[(0, 54, 15, 57, 6), (24, 54, 33, 57, 6), (42, 54, 51, 57, 6), (60, 54, 72, 57, 6), (15, 30, 24, 33, 14),
                (48, 30, 57, 33, 14)],
         player=pbase(216, 588, [0, 1, 'p2', 3, 4, 7]), enemy=ebase(216, [0, 1, 'p2', 3, 4, 2, 't1', 't2', 6]),
         punits=squad(150, 490, [6, 6, 6, 6, 7], 1) + squad(270, 490, [8, 8], 2),
         eunits=squad(140, 220, [0, 0, 0, 2, 2], 1) + squad(250, 220, [1, 1, 3], 1),
         train=[(0, 25, 20), (1, 40, 35)], wave=(75, 70), strike=True),
]
BRIEF = [184, 192, 193, 195, 198, 199, 200, 201]


def snap(t, x, y):
    """Building position as Building.refreshStats snaps it (footprint origin on the 6 px grid)."""
    ox, oy = FOOT[t][0] * 3, FOOT[t][1] * 3
    return (x - ox) // 6 * 6 + ox, (y - oy) // 6 * 6 + oy


def tile_map(lv):
    w, h = lv['size']
    g = [[0] * w for _ in range(h)]
    for x0, y0, x1, y1, v in [(3, h - 33, w - 3, h, 1), (3, 0, w - 3, 33, 2)] + lv['rects']:
        for y in range(y0, y1):
            g[y][x0:x1] = [v] * (x1 - x0)
    return g


def pack_map(g):
    out = s16(0, 0) + u8(len(g[0]), len(g))
    for row in g:
        row = row + [0] * (len(row) & 1)
        out += bytes(row[i] | row[i + 1] << 4 for i in range(0, len(row), 2))
    return out


def objects(lv, g):
    out = b''
    for by in range(0, len(g), 3):                  # one 18x18 rock/water decoration per blocked 3x3 cell
        for bx in range(0, len(g[0]), 3):
            if g[by][bx] >= 5:
                out += u8(0) + s16(0, bx * 6 + 9, by * 6 + 9) + u8(18, 0, 0, 0)
    for side, faction, blist in ((0, lv['f'], lv['player']), (1, 1 - lv['f'], lv['enemy'])):
        for b in blist:
            x, y = snap(*b[:3])
            out += u8(6) + s16(b[3] if len(b) > 3 else 0, x, y) + u8(b[0], side, faction)
    for side, ulist in ((0, lv['punits']), (1, lv['eunits'])):
        for t, x, y, grp in ulist:
            out += u8(5) + s16(0, x, y) + u8(t, side, 4 if side else 0, grp, 0)
    return out


# ---------------------------------------------------------------- scripts
# Each script: its id, then instructions. Locals 15000..15003 (slot fields 5..8). One top-level instruction a tick.
def IF(conds, body):
    code = sum(conds, []) + sum(body, [])
    return [1, len(code) + 4, len(conds), len(body)] + code


def WHILE(conds, body):
    code = sum(conds, []) + sum(body, [])
    return [2, len(code) + 4, len(conds), len(body)] + code


def seconds_at_least(local):    # game seconds (frameCounter / 12) >= local
    return [31, 0, 111, local, 5]


def scripts_for(i, lv):
    w, h = lv['size']
    px, py = snap(0, *lv['player'][0][1:3])        # the player's yard: target of the attack waves
    main = [1, 111, BRIEF[i], -1, 2, 8, 12]
    if lv.get('specials'):                         # a spy and a saboteur join the player
        main += [100, 0, 4, px - 60, py - 70, 0, 0, 0, 100, 0, 5, px - 40, py - 70, 0, 0, 0, 111, 194, -1, 4, 8, 12]
    main += [41, 2, 0, 0, 0, 0]
    extra = None
    if i == 0:      # tutorial, after the briefing: D-pad hint, go-here marker, train, build, attack marker
        extra = [3, WHILE([[31, 0, 107, 4, 0]], []), 112, 10, 72, 40, 48, 113, 11, 90, 300, 185, WHILE([[120, 11]], []),
                 117, 12, 0, 0, 186, 187, WHILE([[120, 12]], []), 115, 13, 2, 188, 189, WHILE([[120, 13]], []),
                 153, 14, 50, 190, WHILE([[120, 14]], []), 111, 191, -1, 8, 6, 12]
    elif lv.get('hint_special'):    # when the air strike is charged and the silo stands, show how to fire it
        extra = [3, WHILE([[31, 0, 110, 10, 3]], []), IF([[104, 6, 0, 0, 3]], [[137, 20, 0, 196, 197, 0]])]
    elif lv.get('strike'):          # the enemy silo strikes the player's yard while it stands and has power
        extra = [3, 34, 15000, 90, WHILE([], [IF([seconds_at_least(15000), [104, 6, 1, 0, 3], [31, 0, 105, 0, 3]],
                                                 [[136, 0, px, py], [37, 15000, 100]])])]
    if extra:
        main += [41, 3, 0, 0, 0, 0]
    main += WHILE([], [IF([[103, -1, 1, 0, 0], [104, -1, 1, 0, 0]], [[107, 0], [52]]),
                       IF([[103, -1, 0, 0, 0], [104, -1, 0, 0, 0]], [[107, 1], [52]])])
    # AI: train units on timers, then send everything near the producers at the player's base when the mission
    # clock (property 112, shown in the HUD) runs out; it then counts down to the next wave.
    ai, body = [2], []
    for k, (unit, start, period) in enumerate(lv['train']):
        ai += [34, 15000 + k, start]
        body.append(IF([seconds_at_least(15000 + k)], [[105, unit, 0], [37, 15000 + k, period]]))
    ai += [32, 0, 112, lv['wave'][0]]
    body.append(IF([[31, 0, 112, 0, 0]], [[102, -1, w * 3 - 20, 66, w * 3 + 110, 160, 1, 5, -1],  # near the exits
                                          [106, 5, 0, px, py - 40, -1], [32, 0, 112, lv['wave'][1]]]))
    ai += WHILE([], body)
    return [main, ai] + ([extra] if extra else [])


def flat(code):
    return [x for part in code for x in (part if isinstance(part, list) else [part])]


levels, rid = [], 79
for i, lv in enumerate(LEVELS):
    lv['f'] = 0 if i < 4 else 1
    g = tile_map(lv)
    put(63 + 2 * i, pack_map(g))
    put(64 + 2 * i, objects(lv, g))
    scr = scripts_for(i, lv)
    for k, code in enumerate(scr):
        put(rid + k, s16(*flat(code)))
    levels.append([lv['f'], 1 - lv['f'], lv['funds'][0], lv['funds'][1], 12, 10, 12, 0, 1, -1, 0,
                   rid, rid + len(scr) - 1] + list(lv['locks']) + [-1])
    rid += len(scr)
put(30, s16(*sum(levels + [levels[7]], [])))

# Colour schemes (0xRRGGBB, 11 a faction): 1 border, 2 highlight, 3 panel, 4 panel border, 6 top bar,
# 7 group selector, 8 soft keys, 9 dialog, 10 dialog border.
put(31, b''.join(struct.pack('<i', c) for c in
                 [0, 0x6080C0, 0xFFFF00, 0x102040, 0x6080C0, 0, 0x203060, 0x304880, 0x203060, 0x182848, 0x6080C0,
                  0, 0xC06060, 0xFFFF00, 0x401010, 0xC06060, 0, 0x602020, 0x803030, 0x602020, 0x481818, 0xC06060]))

MENUS = [[146, 149, 150, 147, 151, 152, 148], [169, 170], [171, 173, -1, 154], [161], [162],
         [175, 176, 177, 178], [179, 180, 181, 182], [156, 157, 150, 151, 158], [11, 12], [11, 12], [11, 12],
         [11, 12], [167], [168]]
put(32, s16(len(MENUS), *sum([[len(m)] + m for m in MENUS], [])))
put(33, s16(6, 3, 6, 4, 6, 4, -1, 4, -1, 4, 6, 4, 6, 4, 6, 4, 6, 4, 6, 4, 6, 4, 6, 4, 149, 4, -1, 4))
put(34, s16(-1, 146, 150, 151, 152, 169, 170, 183, 163, 164, 165, 166, 169, 170, *[-1] * 14))

# ---------------------------------------------------------------- sprite banks 35..59
# A bank: modules (x, y, w, h in the image), frames (parts: x, y, module, flip), anims (steps: frame, ticks).
# Every module sits at the image's top-left corner, so it lies inside each variant image.


def bank(rid, modules, frames, anims, colours, rects=()):
    d = u8(0) + u16(len(modules)) + s16(*[m[0] for m in modules]) + s16(*[m[1] for m in modules])
    d += u8(*[m[2] for m in modules]) + u8(*[m[3] for m in modules])
    d += u16(len(frames)) + u8(*[len(f) for f in frames])
    parts = sum(frames, [])
    d += u16(len(parts)) + s16(*[p[0] for p in parts]) + s16(*[p[1] for p in parts])
    d += u8(*[p[2] for p in parts]) + u8(*[p[3] for p in parts])
    steps = sum(anims, [])
    d += u16(len(anims)) + u8(*[len(a) for a in anims]) + u16(len(steps))
    d += bytes(len(steps)) * 2 + u8(*[s[0] for s in steps]) + u8(*[s[1] for s in steps]) + bytes(len(steps))
    put(rid, d)
    w, h = max(m[0] + m[2] for m in modules), max(m[1] + m[3] for m in modules)
    for k, c in enumerate(colours):
        put(rid + 1 + k, png(w, h, c, rects))


def centred(m, w, h, dy=None):
    return [(-(w // 2), -(h // 2) if dy is None else dy, m, 0)]


# slot 0: buildings. Anim t = building type t (frame t, the footprint); frames 8..15 = build-panel icons.
bmods = [(0, 0, w * 6, h * 6) for w, h in FOOT] + [(0, 0, 16, 10)]
bframes = [centred(t, FOOT[t][0] * 6, FOOT[t][1] * 6) for t in range(8)] + [centred(8, 16, 10)] * 8
bank(35, bmods, bframes, [[(f, 0)] for f in range(16)], [0x4060B0, 0xB04040])
# slot 1: dialog marker (anim 2) and spare effects
bank(38, [(0, 0, 8, 8), (0, 0, 4, 4)], [centred(1, 4, 4), centred(0, 8, 8), [(-4, -8, 0, 0)], [(-2, -6, 1, 0)]],
     [[(0, 3)], [(1, 3)], [(2, 4), (3, 4)], [(3, 3)]], [0xFFE040])
# slot 2: infantry (types 0, 2, 6, 7). Frames 0..79 standing, 80..87 lying. Anims: 0..15 idle, 16..47 walk,
# 48..79 attack (one step of one tick: one shot a cycle), 80..83 dying, 84..87 dead.
body, corpse = [(-4, -12, 0, 0)], [(-6, -5, 1, 0)]


def unit_anims(n, walk, attack, dying, dead):
    a = []
    for i in range(n):
        if i in walk:
            a.append([(i, 3), (i, 3)])
        elif i in attack:
            a.append([(i, 1)])
        elif i in dying:
            a.append([(i, 4)])
        elif i in dead:
            a.append([(i, 24)])
        else:
            a.append([(i, 6)])
    return a


bank(40, [(0, 0, 8, 12), (0, 0, 12, 6)], [body] * 80 + [corpse] * 8,
     unit_anims(88, range(16, 48), range(48, 80), range(80, 84), range(84, 88)),
     [0x50B050, 0x3070D0, 0xD0A040, 0xC04040])
# slot 3: vehicles (types 1, 3, 8, 9). Frames 16..47 turrets, the others hulls. Anims: 0..7 hull, 16..23 and
# 32..39 turret idle, 24..31 and 40..47 turret attack, 48..63 rocket truck, 64..79 battle tank (attack 56.., 72..).
hull, turret = [(-7, -8, 0, 0)], [(-4, -10, 1, 0)]
bank(45, [(0, 0, 14, 10), (0, 0, 8, 6)], [turret if 16 <= f < 48 else hull for f in range(98)],
     unit_anims(98, (), list(range(24, 32)) + list(range(40, 48)) + list(range(56, 64)) + list(range(72, 80)),
                (), ()), [0x708090, 0xA06040])
# slot 4: HUD. Frames 0 tab box, 1..3 tab icons, 4 item box, 5..8 arrows, 9..14 group icons, 15..18 power bar
# (15 the demand marker, above the bar; 16 and 17 a bar that supply covers, 18 a bar beyond it: each its own colour),
# 19..33 counters (30 money, 31 power, 32 units, 33 buildings), drawn left of their number.
hud = ([centred(0, 24, 20)] + [centred(1, 12, 12)] * 3 + [centred(3, 22, 20)] + [centred(2, 6, 4)] * 4
       + [centred(4, 10, 8)] * 6 + [[(0, -3, 8, 0)]] + [[(0, 0, 5, 0)]] * 2 + [[(0, 0, 7, 0)]]
       + [[(-11, 2, 6, 0)]] * 15)
bar = [(24, 0, 2, 6, 0x305080), (26, 0, 2, 6, 0x803030), (28, 0, 2, 2, 0xFFE040)]  # covered, beyond, marker
bank(48, [(0, 0, 24, 20), (0, 0, 12, 12), (0, 0, 6, 4), (0, 0, 22, 20), (0, 0, 10, 8), bar[0][:4],
          (0, 0, 10, 10), bar[1][:4], bar[2][:4]], hud, [[(f, 0)] for f in range(34)], [0x305080, 0x803030], bar)
# slot 5: effects. Anim 1 spark, 2 shell, 3 explosion; frame 13 falling bomb.
fx = [centred(0, 4, 4), centred(0, 4, 4), centred(1, 4, 4), centred(2, 16, 16), centred(3, 10, 10)] + \
     [centred(0, 4, 4)] * 8 + [[(-3, -10, 4, 0)]]
bank(51, [(0, 0, 4, 4), (0, 0, 4, 4), (0, 0, 16, 16), (0, 0, 10, 10), (0, 0, 6, 10)], fx,
     [[(0, 2)], [(1, 2), (0, 2)], [(2, 2)], [(3, 3), (4, 3), (3, 3)]] + [[(f, 2)] for f in range(4, 14)],
     [0xFF8020])
# slot 6: cursor frames 3..6, 9 (also the special icon); frame 11 = go-here marker.
bank(53, [(0, 0, 8, 8), (0, 0, 16, 16)], [centred(0, 8, 8)] * 9 + [centred(1, 16, 16), centred(0, 8, 8),
                                                                  [(-4, -8, 0, 0)]],
     [[(f, 4)] for f in range(12)], [0xFFFFFF])
# slot 8: spy / saboteur (types 4, 5). Anims 0..3 idle, 8..15 walk, 16..23 act, 24 dying, 25 dead.
bank(55, [(0, 0, 8, 12), (0, 0, 12, 6)], [body] * 24 + [corpse] * 2,
     unit_anims(26, range(8, 16), range(16, 24), (24,), (25,)), [0xE0E0E0, 0x303030])
# slot 19: map decorations; frame 8 = an 18x18 block of rock or water.
bank(58, [(0, 0, 18, 18)], [centred(0, 18, 18)] * 16, [[(f, 0)] for f in range(16)], [0x506878])

# ---------------------------------------------------------------- building footprints 145..152
for t, (w, h) in enumerate(FOOT):
    row = [12] * w + [0] * (w & 1)                 # 12 = foundation, two cells a byte, low nibble first
    put(145 + t, s16(-w * 3, -h * 3) + u8(w, h) + bytes(row[i] | row[i + 1] << 4 for i in range(0, w, 2)) * h)
