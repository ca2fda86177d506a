"""Placeholder data for issue 10: the store (PurchaseScreen), the shooter (ShooterScreen), the route
minigame (RouteController), the shooter's music and two scripts that run script opcode 86.

Same hooks as play_data.py; make_assets.py merges them after play_data's:
  EXTRA_IMAGES  [(id, file name, PNG bytes)]
  EXTRA_ANIS    [(id, file name, image id, bytes)]
  EXTRA_TEXTS   {text id: text}
  play_files(af) -> {path under src/main/assets: bytes}
Every picture is one solid shape (a filled rectangle), every text English.
"""
import struct

import play_data as pd
from play_data import s8, s16, s32, u8, utf, solid, anim_file, op, script, var_eq, S

# ------------------------------------------------------------------ images
import blockfont as bf  # noqa: E402

# PurchaseScreen.drawMenu: row i of the store shows row scrollIndex + i of the item sheet 295
# (7 rows, one a menu row: what it sells, then its price, sms.fs's 1 for every item), inside the
# 280 x 60 row box 294 from 20 px right and 10 px down. 296 is the scroll track right of the rows,
# 291 the cursor that moves along it, 293 the arrow above it (drawn turned below it: the scroll
# buttons). drawBottomBar and drawTextButton draw row 0 (OK), 1 (BACK) or 5 (SEND) of the icon
# sheet 297 25 px into the button 292 and 15 px above its middle, so the button is 40 high.
STORE_ROWS = [('GOLD SHOP', 'ITEMS FOR GOLD'), ('ESSENCE X15', 'PRICE 1'), ('TRIPLE EXP', 'PRICE 1'),
              ('TRIPLE GOLD', 'PRICE 1'), ('LOCK ART', 'PRICE 1'), ('GOLD', 'PRICE 1'), ('TEA X15', 'PRICE 1')]
STORE_ROW_COLOURS = [0x8A6A10, 0x2E7D5B, 0x6A3A9A, 0x9A5A20, 0x2A5A9A, 0xA08010, 0x3A8A3A]


def store_items():
    c = bf.Canvas(240, 7 * 40)
    for r, ((name, price), rgb) in enumerate(zip(STORE_ROWS, STORE_ROW_COLOURS)):
        c.rect(0, r * 40, 240, 40, rgb)
        c.text(name, 120, r * 40 + 11, 0xFFFFFF)
        c.text(price, 120, r * 40 + 30, 0xFFE880, 1)
    return c.png()


def store_icons():
    c = bf.Canvas(50, 7 * 20)
    for r, word in ((0, 'OK'), (1, 'BACK'), (5, 'SEND')):
        c.text(word, 25, r * 20 + 10, 0xFFFFFF)
    return c.png()


def store_arrow():
    c = bf.Canvas(24, 24)
    c.triangle(((0, 22), (24, 22), (12, 2)), 0xF0C000)
    return c.png()


# PurchaseScreen.loadImages: 229 panel corner, 291 cursor, 292 button, 293 scroll arrow, 294 row
# box, 295 item sheet (7 rows), 296 scroll track, 297 icon sheet (7 rows).
STORE_IMAGES = [
    (229, 'x_store_corner.png', solid(12, 12, 0xC09030)),
    (291, 'x_store_cursor.png', solid(8, 8, 0xFFFF00)),
    (292, 'x_store_button.png', solid(80, 40, 0x2040A0)),
    (293, 'x_store_coin.png', store_arrow()),
    (294, 'x_store_rowbox.png', solid(280, 60, 0x304060)),
    (295, 'x_store_items.png', store_items()),
    (296, 'x_store_prices.png', solid(24, 120, 0x606878)),
    (297, 'x_store_icons.png', store_icons()),
]

# Ids of the images that the shooter's and the route's animations draw from.
IMG_SHOOT_PLAYER = 1001
IMG_SHOOT_ENEMY = 1002
IMG_SHOOT_FX = 1003
IMG_SHOOT_BOSS = 1004
IMG_ROUTE = 1005

# RouteController: a point is painted with anim 129's part (its digit) and the player presses
# that digit or taps the point's 50 x 50 box (isTouched). The sheet holds one 50 x 50 cell a digit
# in three rows: the point (green), its blink frame (blue), its hit (yellow).
ROUTE_CELL = 50
ROUTE_COLOURS = [(0x30B040, 0xFFFFFF), (0x2060D0, 0xFFFFFF), (0xF0D020, 0x202020)]


def route_sheet():
    c = bf.Canvas(10 * ROUTE_CELL, 3 * ROUTE_CELL)
    h = ROUTE_CELL // 2
    for row, (rgb, fg) in enumerate(ROUTE_COLOURS):
        for d in range(10):
            c.circle(d * ROUTE_CELL + h, row * ROUTE_CELL + h, h - 1, rgb)
            c.text(str(d), d * ROUTE_CELL + h, row * ROUTE_CELL + h, fg, 3)
    return c.png()


# ShooterScreen.loadImages / loadBossSprites: 186/187 scenery enemies, 192 bonus, 209 flame,
# 207 gauge (4 cells across), 208 gauge fill.
SHOOTER_IMAGES = [
    (186, 'x_shoot_scen_a.png', solid(16, 16, 0x405080)),
    (187, 'x_shoot_scen_b.png', solid(16, 16, 0x506040)),
    (192, 'x_shoot_bonus.png', solid(8, 8, 0xFFFFFF)),
    (207, 'x_shoot_gauge.png', solid(32, 8, 0xFF60C0)),
    (208, 'x_shoot_gaugefill.png', solid(6, 6, 0xFF4040)),
    (209, 'x_shoot_flame.png', solid(6, 6, 0xFFA000)),
    (IMG_SHOOT_PLAYER, 'x_shoot_player.png', solid(20, 20, 0x20C0FF)),
    (IMG_SHOOT_ENEMY, 'x_shoot_enemy.png', solid(16, 16, 0xFF3030)),
    (IMG_SHOOT_FX, 'x_shoot_fx.png', solid(12, 12, 0xFFFF80)),
    (IMG_SHOOT_BOSS, 'x_shoot_boss.png', solid(60, 60, 0x8030C0)),
    (IMG_ROUTE, 'x_route_mark.png', route_sheet()),
]

EXTRA_IMAGES = STORE_IMAGES + SHOOTER_IMAGES


# ------------------------------------------------------------------ animations
def square_anim(size, parts, entries, hit=None):
    """One frame (the whole size x size image) centred on the anchor; `parts` parts of `entries`
    entries each; hit (x0, y0, x1, y1) is the list's hit box (setFrameBounds reads it)."""
    h = size // 2
    box = (-h, -h, h, h)
    lst = dict(body=box, vis=box, hit=hit, pieces=[(0, 0, -h, -h)])
    return anim_file([(0, 0, size, size)], [lst], [[(1, 0)] * entries for _ in range(parts)])


def route_anim():
    """Anim 129: frame/list r*10+d is the cell of digit d in sheet row r; parts 0-9 the point of
    digit d (2 frames: it blinks), 10-19 unused, 20-29 its hit (4 frames)."""
    s, h = ROUTE_CELL, ROUTE_CELL // 2
    box = (-h, -h, h, h)
    frames = [(d * s, r * s, s, s) for r in range(3) for d in range(10)]
    lists = [dict(body=box, vis=box, pieces=[(f, 0, -h, -h)]) for f in range(30)]
    parts = ([[(1, d), (1, 10 + d)] for d in range(10)] + [[(1, 0)]] * 10
             + [[(1, 20 + d)] * 4 for d in range(10)])
    return anim_file(frames, lists, parts)


EXTRA_ANIS = [
    # ShooterScreen: 42 player (part 0), 92 wheel (part 1; its hit box is the player's, drawn 75
    # px above the wheel's anchor), 101 shadow, 56 enemy (parts 3-5), 135 hit flash, 122 destroy,
    # 77 boss (part 7), 107 boss hit.
    (42, 'x_shoot_player.ani', IMG_SHOOT_PLAYER, square_anim(20, 1, 4)),
    (92, 'x_shoot_wheel.ani', IMG_SHOOT_PLAYER, square_anim(20, 2, 4, hit=(-10, -85, 10, -65))),
    (101, 'x_shoot_shadow.ani', IMG_SHOOT_FX, square_anim(12, 1, 4)),
    (56, 'x_shoot_enemy.ani', IMG_SHOOT_ENEMY, square_anim(16, 6, 16)),
    (135, 'x_shoot_flash.ani', IMG_SHOOT_FX, square_anim(12, 1, 4)),
    (122, 'x_shoot_destroy.ani', IMG_SHOOT_FX, square_anim(12, 1, 6)),
    (77, 'x_shoot_boss.ani', IMG_SHOOT_BOSS, square_anim(60, 8, 4, hit=(-30, -30, 30, 30))),
    (107, 'x_shoot_bosshit.ani', IMG_SHOOT_FX, square_anim(12, 1, 4)),
    # RouteController: anim 129, parts 0-9 (a point's digit, 2 blinking frames) and 20-29 (its
    # hit, 4 frames).
    (129, 'x_route.ani', IMG_ROUTE, route_anim()),
]

# ------------------------------------------------------------------ texts
EXTRA_TEXTS = {
    101: 'Purchase complete.',
    102: 'Purchase not completed.',
    103: 'Store',
}

# ------------------------------------------------------------------ scripts running opcode 86
RESULT_VAR = '\u6e38\u620f\u7ed3\u675f'      # the name runMinigame clears and the minigames count


def shooter_script():
    """Opcode 86 mode 1 step 6 starts the shooter and waits for its end; the result counter is
    copied to shooter_won before step 5 (teardown) clears it."""
    s = [pd.step_off('x_shooter'),
         op(86, s8(1), s8(6)),
         op(12, var_eq(RESULT_VAR, 1), s16(4)),
         op(16, S('shooter_won'), s32(1)),
         op(86, s8(1), s8(5)),
         op(29)]
    return script(s)


def route_script():
    """Opcode 86 mode 0: step 0 builds the short route, step 1 starts its clock and waits."""
    s = [pd.step_off('x_route'),
         op(86, s8(0), s8(0)),
         op(86, s8(0), s8(1)),
         op(29)]
    return script(s)


def boss_script():
    """Opcode 86 mode 1: step 0 builds the shooter, step 2 is its boss stage (boss.mid)."""
    return script([pd.step_off('x_boss'), op(86, s8(1), s8(0)), op(86, s8(1), s8(2)), op(29)])


def gate_script():
    """Opcode 61 kind 0: the story gate asks to buy the rest of the story (prompt keyCode 20);
    the script goes on once the purchase (or the refusal) answers."""
    return script([pd.step_off('x_gate'), op(61, s8(0)), op(16, S('gate_passed'), s32(1)), op(29)])


SCRIPTS = {'x_shooter': shooter_script, 'x_route': route_script, 'x_boss': boss_script, 'x_gate': gate_script}


# ------------------------------------------------------------------ music
def midi(notes, program):
    """Format 0, one track, 96 ticks per quarter, one note per quarter."""
    ev = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x00\xc0' + bytes([program])
    for note in notes:
        ev += b'\x00\x90' + bytes([note, 80]) + b'\x60\x80' + bytes([note, 0])
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


def play_files(af=None):
    files = {'outside.mid': midi((62, 65, 69, 74), 48), 'boss.mid': midi((40, 43, 46, 40), 30)}
    for _, fname, _, data in EXTRA_ANIS:
        files['anis/' + fname] = data
    for name, fn in SCRIPTS.items():
        files['scripts/' + name] = fn()
    return files
