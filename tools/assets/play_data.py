#!/usr/bin/env python3
"""Placeholder data for a NEW GAME and play on the map (issue 8), written from the readers in
src/main/java/com/game/core. Imported by make_assets.py:

    import play_data
    files = play_data.play_files(af)   # relpath (under src/main/assets) -> bytes
    play_data.EXTRA_IMAGES   # [(id, name as images.dat holds it, PNG bytes)]  -> images.dat + images/<name[:-3]>fs (C4)
    play_data.EXTRA_ANIS     # [(id, anim file name, image id, anim file bytes)] -> anis.dat (+ anis/<name>, also in play_files)
    play_data.EXTRA_TEXTS    # {code: text} -> txt_point.dat

No game text or art: every text is an English placeholder saying what it is for, every picture a
solid shape. Ids already used by make_assets.py (images 18, 38, 247, 248, 274-277, 415, 900;
anims 34, 138, 139; its text codes) are not reused; check_play.py checks that.

Start script: GameScreen2.START_SCRIPT = "start" -> scripts/start.
Files the code names no file for (Game.initData must load them, see check_play.py for the readers):
  items.dat     s16 count, count x Item.read record
  monsters.dat  s16 rows, s16 stride, rows*stride x s32      -> Monster.statTable/statCount/statStride
  npcs.dat      s16 maxProgress, s16 maps, maps x (s16 mapId, s16 len, len bytes) -> Game.maxProgress,
                Game.saves.put("" + mapId, bytes)
"""
import struct
import zlib

# ------------------------------------------------------------------ ids
IMG_HERO, IMG_NPC, IMG_MONSTER, IMG_CHEST, IMG_MARK, IMG_TILES = 1101, 1102, 1103, 1104, 1105, 1110
IMG_ICONS, IMG_ICON_FRAME, IMG_STATUS = 66, 216, 99          # named by Item.read / Monster()
ANI_HERO, ANI_NPC, ANI_MONSTER, ANI_CHEST, ANI_EFFECT = 1101, 1102, 1103, 1104, 1105
ANI_EVENT, ANI_HEAL, ANI_MONSTER_FX = 36, 84, 110   # named by TileMap, Hero, Monster (34 is make_assets.py's)

ITEM_POTION, ITEM_WEAPON, ITEM_ARMOUR = 0, 200, 300
ROLE_HERO, ROLE_NPC, ROLE_MONSTER, ROLE_CHEST = 1, 2, 3, 4
EFFECT_ROLES = (74, 75, 108, 109)     # Hero.loadSkillSheets, stage 0
ROLE_SPIT = 120                       # the slime's thrown effect (SpriteDef, WorldManager.getGroupById)
SUPER_ROLES = (104, 105, 106)         # Hero.refreshSpiritSprites: the super skill's strikes (superCount 3)

MAP1, MAP2 = 1, 2
HERO = 'Hero'
NPC = 'Elder'
MONSTER = 'Slime'
CHEST = 'chest1'
START_SCRIPT = 'start'

TILE = {'grass': (0, 0), 'path': (1, 0), 'wall': (2, 0), 'exit': (3, 0)}   # cells of the 64x16 sheet

# ------------------------------------------------------------------ byte helpers (big-endian)
def u8(v): return struct.pack('>B', v & 0xFF)
def s8(v): return struct.pack('>b', v)
def s16(v): return struct.pack('>h', v)
def u16(v): return struct.pack('>H', v & 0xFFFF)
def s32(v): return struct.pack('>i', v)
def boolean(v): return b'\1' if v else b'\0'


def utf(s):
    b = s.encode('utf-8')
    return u16(len(b)) + b


# ------------------------------------------------------------------ PNG
def png(w, h, pixel):
    """RGBA PNG; pixel(x, y) -> 0xRRGGBBAA."""
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
    raw = b''.join(b'\0' + b''.join(struct.pack('>I', pixel(x, y)) for x in range(w)) for y in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def opaque(rgb):
    return (rgb << 8) | 0xFF


def solid(w, h, rgb):
    return png(w, h, lambda x, y: opaque(rgb))


def cells(w, h, boxes):
    """Transparent w x h sheet with solid boxes [(x, y, bw, bh, rgb)]."""
    def px(x, y):
        for bx, by, bw, bh, rgb in boxes:
            if bx <= x < bx + bw and by <= y < by + bh:
                return opaque(rgb)
        return 0
    return png(w, h, px)


# ------------------------------------------------------------------ images
PLAY_IMAGES = [
    (IMG_HERO, 'p_hero.png', solid(16, 24, 0x2050E0), 'hero: blue 16x24'),
    (IMG_NPC, 'p_npc.png', solid(16, 24, 0x20B040), 'NPC: green 16x24'),
    (IMG_MONSTER, 'p_monster.png', solid(16, 16, 0xD02020), 'monster: red 16x16'),
    (IMG_CHEST, 'p_chest.png', cells(32, 16, [(0, 0, 16, 16, 0x8B5A2B), (16, 0, 16, 16, 0xF0C020)]),
     'chest: brown closed cell, gold open cell'),
    (IMG_MARK, 'p_mark.png', solid(8, 8, 0xFFFF40), 'cursor / effect marker: yellow 8x8'),
    (IMG_TILES, 'p_tiles.png', cells(64, 16, [(0, 0, 16, 16, 0x3A7A3A), (16, 0, 16, 16, 0xC8B070),
                                              (32, 0, 16, 16, 0x707070), (48, 0, 16, 16, 0x9030C0)]),
     'tile sheet: grass, path, wall, exit'),
    (IMG_ICONS, 'p_icons.png', cells(96, 176, [(0, 0, 16, 16, 0xE03030), (16, 0, 16, 16, 0xC0C0D0),
                                               (32, 0, 16, 16, 0x906030), (80, 160, 16, 16, 0xF0D000)]),
     'item icon sheet (Item.iconImage): potion red, sword silver, armour brown; coin gold at 80,160'),
    (IMG_ICON_FRAME, 'p_iconframe.png', solid(16, 4, 0x404040), 'item drop shadow (Item.frameImage)'),
    (IMG_STATUS, 'p_status.png', cells(40, 8, [(i * 8, 0, 8, 8, c) for i, c in
                                               enumerate([0xFF0000, 0x0000FF, 0x00FFFF, 0xFF00FF, 0xFFFF00])]),
     'monster status icons, 5 cells (Monster.statusImage)'),
]

# SkillScreen.loadImages (HUD, menus) ids, minus 18 and 38 that make_assets.py already has.
# Nothing calls loadImages yet (see the report); these are there so the HUD can be drawn once it is.
HUD_IDS = [16, 17, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 37, 39, 40, 45, 47,
           49, 50, 51, 52, 58, 59, 60, 61, 62, 63, 64, 65, 67, 68, 69, 72, 73, 214, 230, 266, 278, 279,
           280, 281, 282, 53, 54, 55, 56,                       # 53-56: SkillScreen.levelBars
           268, 269, 270, 271]                                  # SkillScreen.loadPadImages
HUD_SIZES = {30: (88, 6), 61: (257, 6), 31: (240, 40), 60: (60, 8),   # bars 88 wide, digits strip /10
             269: (140, 140), 270: (30, 30), 271: (70, 70), 268: (70, 70),   # the pad (drawPad)
             279: (58, 25), 280: (58, 25), 281: (42, 7 * 16), 62: (42, 7 * 16),   # the tab strip (paintTabs)
             20: (30, 41), 21: (30, 41), 22: (30, 41), 28: (22, 90),   # the skill page's set tabs
             37: (32, 3), 29: (8, 8), 49: (10, 12), 73: (8, 8)}   # marks (see HUD_ART)

import blockfont as bf  # noqa: E402


def _hud_box():
    """31 (drawHeader's backdrop at 0,0): dark box, black troughs under the HP bar (y 17) and the
    MP bar (y 29), both 88 wide from x 50, each named on its left."""
    c = bf.Canvas(240, 40, 0x1A2030)
    for y, word, rgb in ((17, 'HP', 0x40E050), (29, 'MP', 0x50A0FF)):
        c.rect(49, y - 1, 90, 8, 0x000000)
        c.text(word, 36, y + 3, rgb, 1)
    return c.png()


def _hud_bars():
    """61 (drawHeader): the bar colours side by side at the source x drawHeader clips from: HP
    high 0-88 green, middle 88-142 yellow, low 142-169 red, MP 169-257 blue."""
    c = bf.Canvas(257, 6)
    for x0, x1, rgb in ((0, 88, 0x30D040), (88, 142, 0xF0C020), (142, 169, 0xF03030), (169, 257, 0x4090FF)):
        c.rect(x0, 0, x1 - x0, 6, rgb)
    return c.png()


def _pad():
    """269 (padImage): the 140 x 140 pad square handlePadTouch splits along its diagonals, a
    translucent disc with the four directions marked where drawPad puts the pressed arrow
    (padArrow, 34 to 64 px from the centre)."""
    c = bf.Canvas(140, 140)
    c.circle(70, 70, 70, 0x30486090, alpha=True)
    for pts in (((55, 36), (85, 36), (70, 6)), ((55, 104), (85, 104), (70, 134)),
                ((36, 55), (36, 85), (6, 70)), ((104, 55), (104, 85), (134, 70))):
        c.triangle(pts, 0x90A8C8)
    return c.png()


def _pad_arrow():
    """270 (padArrow): the pressed direction, an arrow pointing up (drawPad turns it)."""
    c = bf.Canvas(30, 30)
    c.triangle(((0, 30), (30, 30), (15, 0)), 0xFFD040)
    return c.png()


def _set_tab(rgb, n):
    c = bf.Canvas(30, 41, rgb)
    c.text('SET', 15, 12, 0xFFFFFF, 1)
    c.text(n, 15, 28, 0xFFFFFF)
    return c.png()


def _cursor():
    c = bf.Canvas(10, 12)
    c.triangle(((0, 0), (0, 12), (10, 6)), 0xFFD040)
    return c.png()


def _focus_mark():
    c = bf.Canvas(8, 8)
    c.triangle(((0, 0), (8, 0), (4, 8)), 0xFFD040)
    return c.png()


def _tab_words(fg):
    """281 / 62 (paintTabs): seven 42 x 16 slices, one a tab, the page's name on each."""
    c = bf.Canvas(42, 7 * 16)
    for t, word in enumerate(['STATUS', 'BAG', 'SKILLS', 'CRAFT', 'QUESTS', 'MAP', 'SYSTEM']):
        c.text(word, 21, t * 16 + 8, fg, (1, 2))
    return c.png()


# Drawn pictures (the rest are solid boxes): the HUD, the pad (the round button 271, the same
# button pressed 268: handlePadTouch's box is its width + 10) and the menu's tab strip (tab
# backgrounds 279 idle / 280 selected: paintTabs' tabs are 60 apart, handleTabClick's height;
# the names 281 idle / 62 selected are drawn 16 px into the tab, 6 px down).
HUD_ART = {
    31: _hud_box(), 61: _hud_bars(), 60: bf.digit_strip(0xFFFFFF),   # 60: countImage / digitsImage
    269: _pad(), 270: _pad_arrow(),
    271: bf.button(70, 70, 0xC03030, 'ACT', round_=True),
    268: bf.button(70, 70, 0xFFD040, 'ACT', fg=0x202020, round_=True),
    279: solid(58, 25, 0x2E4A6E), 280: solid(58, 25, 0xE8B040),   # 2 px of paintTabs' fill between tabs
    281: _tab_words(0xFFFFFF), 62: _tab_words(0x202020),
    # drawSkillsPage's three skill-set tabs (handleCategoryTouch: 30 x 41, 65 apart), the colours of
    # drawOrb's skill icons of each set; 28, the labels drawn 8 px into them, is left clear
    20: _set_tab(0x2E8B57, '1'), 21: _set_tab(0x3070C0, '2'), 22: _set_tab(0xB06020, '3'),
    28: bf.Canvas(22, 90).png(),
    # small marks that leave the text and the tabs they sit by readable: drawTitleBar's top mark,
    # drawQuestPage' focus mark, the skill page's set cursor (49, drawn mirrored on the right)
    # and its active set / a bag cell's equipped mark (73)
    37: solid(32, 3, 0xE0B040), 29: _focus_mark(), 49: _cursor(), 73: solid(8, 8, 0xF0D040),
}
HUD_IMAGES = [(i, 'p_hud%d.png' % i,
               HUD_ART.get(i) or solid(*HUD_SIZES.get(i, (32, 16)), 0x203040 + (i * 0x0B0503 & 0x3F3F3F)),
               'HUD/menu image %d (SkillScreen.loadImages)' % i) for i in HUD_IDS]

EXTRA_IMAGES = [(i, name, data) for i, name, data, _ in PLAY_IMAGES + HUD_IMAGES]


# ------------------------------------------------------------------ animations (AnimData)
def anim_file(frames, lists, parts):
    """frames [(x,y,w,h)] in the image; lists [dict(body=(4), vis=(4)|None, hit=(4)|None,
    pieces=[(frame, transform, dx, dy)])]; parts [[(ticks, listIndex)]].
    body -> frameRects (always; bytes), vis -> altRects (maskA; drawing cull + hit bounds),
    hit -> byteRects (maskB; attack box). Rects are corners x0,y0,x1,y1 relative to the feet."""
    out = s16(len(frames))
    for x, y, w, h in frames:
        out += s16(x) + s16(y) + s16(w) + s16(h)
    out += s16(len(lists))
    for l in lists:
        out += b''.join(s16(v) for v in l['body'])
        out += boolean(l.get('vis') is not None) + b''.join(s16(v) for v in (l.get('vis') or ()))
        out += boolean(l.get('hit') is not None) + b''.join(s16(v) for v in (l.get('hit') or ()))
        out += s16(len(l['pieces']))
        for f, t, dx, dy in l['pieces']:
            out += s16(f) + s8(t) + s16(dx) + s16(dy)
    out += s16(len(parts))
    for entries in parts:
        out += utf('') + s16(len(entries))
        for ticks, li in entries:
            out += u8(ticks) + s16(li)
    return out


def actor_anim(w, h, reach):
    """One-frame actor w x h drawn above its feet. Lists: 0 plain, 1-4 attack box up/down/left/right.
    Parts: 0-3 stand (dir 0 up,1 down,2 left,3 right), 4-7 walk, 8-11 attack, 12-15 hurt, 16 death."""
    hw = w // 2
    body = (-hw + 1, -h + 2, hw - 1, 0)
    vis = (-hw, -h, hw, 0)
    piece = [(0, 0, -hw, -h)]
    boxes = [(-hw, -h - reach, hw, -h + 4), (-hw, -4, hw, reach), (-hw - reach, -h, -hw + 4, 0),
             (hw - 4, -h, hw + reach, 0)]
    lists = [dict(body=body, vis=vis, pieces=piece)] + [dict(body=body, vis=vis, hit=b, pieces=piece) for b in boxes]
    parts = [[(4, 0)] for _ in range(4)]                                   # stand
    parts += [[(3, 0), (3, 0)] for _ in range(4)]                          # walk
    parts += [[(2, 0), (3, 1 + d), (2, 0)] for d in range(4)]              # attack
    parts += [[(3, 0), (3, 0)] for _ in range(4)]                          # hurt
    parts += [[(4, 0)] * 4]                                                # death
    return anim_file([(0, 0, w, h)], lists, parts)


def small_anim(size=8):
    """Marker: one part, one piece centred above the anchor."""
    return anim_file([(0, 0, size, size)],
                     [dict(body=(-4, -8, 4, 0), vis=(-4, -8, 4, 0), pieces=[(0, 0, -4, -8)])],
                     [[(4, 0), (4, 0)]])


def hud_anim(parts=4):
    """HUD marker: parts 0..parts-1 (SkillScreen picks parts 0-2 of anim 13), one piece each."""
    return anim_file([(0, 0, 8, 8)],
                     [dict(body=(-4, -8, 4, 0), vis=(-4, -8, 4, 0), pieces=[(0, 0, -4, -8)])],
                     [[(4, 0)] for _ in range(parts)])


CHEST_ANIM = anim_file([(0, 0, 16, 16), (16, 0, 16, 16)],
                       [dict(body=(-8, -14, 8, 0), vis=(-8, -16, 8, 0), pieces=[(0, 0, -8, -16)]),
                        dict(body=(-8, -14, 8, 0), vis=(-8, -16, 8, 0), pieces=[(1, 0, -8, -16)])],
                       [[(4, 0)]] * 4 + [[(4, 1)]])            # parts 0-3 closed, 4 open

# (id, file, image id, bytes)
EXTRA_ANIS = [
    (ANI_HERO, 'p_hero.ani', IMG_HERO, actor_anim(16, 24, 14)),
    (ANI_NPC, 'p_npc.ani', IMG_NPC, actor_anim(16, 24, 8)),
    (ANI_MONSTER, 'p_monster.ani', IMG_MONSTER, actor_anim(16, 16, 10)),
    (ANI_CHEST, 'p_chest.ani', IMG_CHEST, CHEST_ANIM),
    (ANI_EFFECT, 'p_effect.ani', IMG_MARK, small_anim()),
    (ANI_EVENT, 'p_event.ani', IMG_MARK, small_anim()),      # TileMap.addEventRecord (opcode 76)
    (ANI_HEAL, 'p_heal.ani', IMG_MARK, small_anim()),        # Hero.createAura
    (ANI_MONSTER_FX, 'p_mfx.ani', IMG_MARK, small_anim()),   # Monster(): entry effect sprite
    # SkillScreen.loadImages binds these HUD sprites (bgLayerA/B/C, itemRefineAnim, listWidget)
    (12, 'p_hud12.ani', IMG_MARK, hud_anim()),
    (13, 'p_hud13.ani', IMG_MARK, hud_anim()),
    (128, 'p_hud128.ani', IMG_MARK, hud_anim()),
    (146, 'p_hud146.ani', IMG_MARK, hud_anim()),
]

# ------------------------------------------------------------------ motion patterns
def pb(anim, parts, step=0):
    """PositionBonus: kind 0, u8 mode 0, offsets (step px per tick on both axes when step != 0),
    4 direction blocks of (animId, part) lists of equal length."""
    out = s8(0) + u8(0) + boolean(step != 0) + (s8(step) + s8(step) if step else b'')
    for d in range(4):
        entries = parts[d] if isinstance(parts[d], (list, tuple)) else [parts[d]]
        out += u8(len(entries)) + b''.join(s16(anim) + s16(p) for p in entries)
    return out


NULL = s8(-1)


def dirs(base):
    return [base + d for d in range(4)]


# ------------------------------------------------------------------ texts
EXTRA_TEXTS = {
    23: 'Quest started',
    24: 'Got: ',
    34: 'Level too low to equip',
    113: 'story_unlocked',          # a variable name (askConfirm)
    118: 'skill_hint_shown',        # a variable name (onSkillGained)
    132: 'You fell. Try again?',
    # SkillScreen.loadTexts labels not in make_assets.py. The status page (drawRolePage) gives
    # each label 32 px before its value (62-65, 106 the max MP, make_assets' 66 the dodge), the
    # quest detail (paintQuestDetail) 40 px before the title (157 done, 96 not done), 142 captions
    # the description, 57 the rewards (52 gold, 106 the second kind); the quest rows
    # (drawQuestPage) end in 138 done, 135 taken, 140 not taken or 133 locked, and 134 stands for
    # a quest not yet known (also drawBuyPanel's empty list).
    21: 'Confirm', 22: 'Cancel', 50: 'Label 50', 52: 'Gold', 56: 'Name', 57: 'Reward', 61: 'HP',
    62: 'ATK', 63: 'DEF', 64: 'SPD', 65: 'CRI', 68: 'Title', 83: 'EXP/price ',
    96: 'Now', 97: 'Equip', 98: 'Use', 106: 'MP', 133: 'Locked', 134: 'None yet',
    135: 'Taken', 136: 'Upgrade', 137: 'Learn', 138: 'Done', 139: 'Label 139', 142: 'Details',
    146: 'Footer', 157: 'OK', 192: 'Unequip', 195: 'Page', 223: 'Sell', 224: 'Buy',
    225: 'School', 226: 'Technique', 231: 'Label 231', 232: 'Notice',
}

# ------------------------------------------------------------------ items (Item.read)
def effect(kind, value):
    return s16(6) + s16(kind) + s32(value)          # size counts type + args


def item(iid, name, desc, category, value, quality, effects, icon):
    payload = s16(len(effects)) + b''.join(effects)
    return (s16(iid) + utf(name) + utf(desc) + u8(category) + u16(value) + u8(quality)
            + s16(len(payload)) + payload + boolean(True) + s16(0)
            + s16(icon[0]) + s16(icon[1]) + s16(16) + s16(16))


ITEMS = [
    item(ITEM_POTION, 'Potion', 'Placeholder potion: restores 50 HP', 0, 20, 0, [effect(0, 50)], (0, 0)),
    item(ITEM_WEAPON, 'Wooden sword', 'Placeholder weapon: attack +5', 1, 100, 0, [effect(6, 5)], (16, 0)),
    item(ITEM_ARMOUR, 'Cloth armour', 'Placeholder armour: defence +3', 2, 80, 0, [effect(7, 3)], (32, 0)),
]

# ------------------------------------------------------------------ monster stat table
# row: hp, hp/level, attack, attack/level, defence, defence/level, exp, exp/level, extra-HP level, extra HP/level
STAT_ROWS = [
    [30, 10, 8, 2, 2, 1, 20, 5, 99, 0],     # row 0: monster (role3 offsetX 0)
    [100, 0, 0, 0, 50, 0, 0, 0, 99, 0],     # row 1: NPC / fallback (last row)
]

# ------------------------------------------------------------------ per-map NPC tables
def npc_block(level, named):
    body = s16(level) + s16(len(named)) + b''.join(utf(n) + s16(l) for n, l in named)
    return s16(len(body)) + body


NPC_TABLES = {MAP1: [npc_block(1, [(NPC, 1)])], MAP2: [npc_block(1, [(MONSTER, 1)])]}
MAX_PROGRESS = 1


# ------------------------------------------------------------------ roles
def hero_role():
    stats = [(0, 100), (1, 5), (2, 12), (3, 50), (5, 5), (6, 90), (7, 5)]
    out = s16(0) + s16(len(stats)) + b''.join(s16(i) + s16(v) for i, v in stats)
    attack = pb(ANI_HERO, dirs(8))
    move = pb(ANI_HERO, dirs(4), step=3)
    idle = pb(ANI_HERO, dirs(0))
    phases = [attack, move, idle] + [idle] * 7          # phases 0..9
    out += u8(1) + u8(len(phases)) + b''.join(phases)
    out += boolean(False)
    # skills A: the stage-0 cast, the stage-2 and stage-1 key-1 casts (castSkill), the super's cast
    # (castSuper: skillsA[3]); separator, no skills B
    out += u8(4) + hero_skill() * 4 + s8(0) + u8(0)
    out += u8(0)                                        # no strings
    return out


def hero_skill():
    """SkillAction.readFull: skipped byte, read() (name, description, count, kind, effect type 0,
    no script ops, start x/y), icon (the hero's attack look), no alt icon, repeatable, hidden,
    stage, status (none), parameter, no extra index. castSkill plays skillsA[0] on key 1."""
    out = u8(0) + utf('Skill placeholder') + utf('Placeholder spirit skill: key 1') + u8(1) + s8(0)
    out += u8(0) + s8(0) + s16(0) + s16(0)
    out += pb(ANI_HERO, dirs(8)) + boolean(False) + boolean(False) + boolean(False) + s8(0)
    out += status_none() + u8(0) + u8(0)
    return out


def status_none():
    return s8(0)


def cond(op, *args):
    return u8(op) + b''.join(args)


def trigger(conds, actions):
    return u8(len(conds)) + b''.join(conds) + u8(len(actions)) + b''.join(actions)


def role_def(name, walk, stand, hurt, knock, death, *, row=0, visible=True, enemy=False, player=False,
             drops=(), triggers=(), stats=()):
    out = s16(0) + utf(name)
    out += b''.join(p if p is not None else NULL for p in (walk, stand, hurt, knock, death))
    out += s16(0) * 4                                   # bounds: unlimited
    out += s16(1) + u8(1) + s16(0) + u8(0) + s16(0) + s8(row) + s8(0)
    out += boolean(False) + boolean(False) + boolean(False) + boolean(visible) + boolean(player) + boolean(enemy)
    out += NULL                                         # skill pattern
    out += s16(len(drops)) + b''.join(s16(i) + s16(0) + s16(c) + s8(lo) + s8(hi) for i, c, lo, hi in drops)
    out += s16(len(triggers)) + b''.join(triggers)
    out += s16(len(stats)) + b''.join(s16(k) + s16(v) for k, v in stats)
    return out


def npc_role():
    return role_def('NPC template (Elder)', pb(ANI_NPC, dirs(4), step=1), pb(ANI_NPC, dirs(0)), None, None,
                    None, row=1, visible=False)   # visible: the enemy flag (Monster.ally = hostile)


def monster_role():
    attack_cfg = (u8(6) + pb(ANI_MONSTER, dirs(8)) + status_none() + boolean(True) + s16(0) + u8(0))
    wait = lambda ms: u8(8) + s32(ms)
    spit = u8(11) + s8(1) + s16(ROLE_SPIT - 1) + s16(0) + s16(0)     # SpawnSet: one effect (stored id - 1)
    trig = [
        trigger([cond(0, s16(0), s16(18))], [attack_cfg, spit, wait(600)]),  # next to the hero: attack and spit
        trigger([cond(0, s16(0), s16(96))], [u8(0)]),                     # in sight: walk to the hero
        trigger([cond(7, s16(30))], [u8(19), wait(800)]),                 # otherwise: wander now and then
    ]
    return role_def('Monster template (Slime)', pb(ANI_MONSTER, dirs(4), step=1), pb(ANI_MONSTER, dirs(0)),
                    pb(ANI_MONSTER, dirs(12)), None, pb(ANI_MONSTER, [16] * 4),
                    row=0, visible=True, enemy=True, drops=[(ITEM_POTION, 100, 0, 0)], triggers=trig,
                    stats=[(1, 30), (2, 8), (3, 2)])


def chest_look():
    """AnimationSet.load: s16, UTF, PositionBonus (block 0: closed parts for dirs 0-3), PositionBonus (open)."""
    closed = s8(0) + u8(0) + boolean(False) + (u8(4) + b''.join(s16(ANI_CHEST) + s16(p) for p in range(4))) * 4
    opened = pb(ANI_CHEST, [4] * 4)
    return s16(0) + utf('Chest look') + closed + opened


def spit_role():
    """SpriteDef.load: looping (it hits the hero), homing (reverse), damage 100% of the thrower's
    attack (speed), 3 s, no flags, no status; starts from the thrower at 3 px a tick, no next path."""
    out = s16(0) + utf('Slime spit placeholder') + boolean(True) + boolean(True) + boolean(False) * 3
    out += s16(100) + s16(3000) + s16(0) + status_none()
    return out + pb(ANI_EFFECT, [0] * 4, step=3) + NULL


def effect_role(n):
    e = pb(ANI_EFFECT, [0] * 4)
    return role_def('Hero effect %d placeholder' % n, e, e, None, None, e, row=1, visible=False, player=True)


# ------------------------------------------------------------------ maps (TileMap.loadMap)
def tile_map(w, h, cell_of, walk_codes, loot=1):
    """cell_of(x, y) -> tile name; walk_codes {(x, y): code}. Column-major cells."""
    empty = b'\xff\xff\x00'
    ground = b''.join(bytes([*TILE[cell_of(x, y)], 0]) for x in range(w) for y in range(h))
    out = utf('placeholder map') + u8(0) + u8(w) + u8(h) + s16(IMG_TILES) + ground
    out += s16(IMG_TILES) + empty * (w * h)
    out += s16(0)                                            # no decoration sprites
    out += s16(len(walk_codes)) + b''.join(u8(x) + u8(y) + u8(c) for (x, y), c in sorted(walk_codes.items()))
    out += u8(loot) + boolean(False)
    return out


MAP1_W, MAP1_H, MAP1_EXIT = 20, 15, (19, 7)
MAP2_W, MAP2_H, MAP2_EXIT = 16, 12, (0, 6)
MAP1_BLOCKS = {(6, 3), (6, 4), (13, 10), (14, 10)}
MAP2_BLOCKS = {(8, 3), (8, 8)}


def bordered(w, h, exit_cell, blocks, path_row, marks=()):
    """marks: cells drawn with the exit's tile (map pages)."""
    walls = {}
    for x in range(w):
        for y in range(h):
            if (x in (0, w - 1) or y in (0, h - 1) or (x, y) in blocks) and (x, y) != exit_cell:
                walls[(x, y)] = 3

    def cell_of(x, y):
        if (x, y) == exit_cell or (x, y) in marks:
            return 'exit'
        if (x, y) in walls:
            return 'wall'
        return 'path' if y == path_row else 'grass'
    return cell_of, walls


def map_files():
    c1, w1 = bordered(MAP1_W, MAP1_H, MAP1_EXIT, MAP1_BLOCKS, 7, PAGES.values())
    c2, w2 = bordered(MAP2_W, MAP2_H, MAP2_EXIT, MAP2_BLOCKS, 6)
    return {'map/%d' % MAP1: tile_map(MAP1_W, MAP1_H, c1, w1), 'map/%d' % MAP2: tile_map(MAP2_W, MAP2_H, c2, w2)}


# ------------------------------------------------------------------ scripts (ScriptRunner)
def op(code, *args):
    return (code, b''.join(args))


def S(s): return utf(s)


def var_eq(name, value):
    """Condition: operand (s16 1, UTF var) , s16 op 0 (==), operand (s16 0, s32 value)."""
    return s16(1) + utf(name) + s16(0) + s16(0) + s32(value)


def script(instrs, labels=()):
    out = s16(len(labels)) + b''.join(utf(n) + s16(i) for n, i in labels)
    out += s16(len(instrs))
    for code, args in instrs:
        out += s16(1 + len(args)) + u8(code) + args
    return out


def px(cell, dy=8):
    return cell[0] * 16 + 8, cell[1] * 16 + dy


CHEST_POS = px((12, 10), 14)
SIGN_CELL = (10, 7)
HERO_START = px((5, 7))
HERO_BACK = px((17, 7))
HERO_MAP2 = px((2, 6))
MONSTER_POS = px((10, 6))
# Who else stands on map 1 (name, cell, talk script): the merchant north of the hero's start, the
# hunter west of it, the smith (his gifts: refine and temper materials) east of the Elder.
MAP1_NPCS = [('Merchant', (5, 5), 'shop'), ('Hunter', (3, 7), 'quest')]
SMITH = ('Smith', (14, 4), 'refine_gift')
# Map pages (opcode 21) below the path, each a cell apart from the next; each script first steps
# the hero back to the cell above, so that it runs again only when he walks onto it again.
PAGES = {'x_route': (3, 12), 'x_shooter': (6, 12), 'x_boss': (9, 12), 'x_gate': (15, 12), 'scene_save': (17, 12)}


def place_npc(name, cell, talk):
    return [op(3, S('role%d.dat' % ROLE_NPC), S(name), s8(1)),
            op(5, S(name), *[s16(v) for v in px(cell)], boolean(False)),
            op(22, S(name), s8(0), S(talk))]


def step_off(page):
    x, y = px((PAGES[page][0], PAGES[page][1] - 1))
    return op(5, S(HERO), s16(x), s16(y), boolean(False))


def map1_setup(first, base):
    """Instructions that fill map 1 after opcode 11 loaded it at index base of its script (NPCs,
    chest, pages)."""
    n = place_npc(NPC, (8, 4), 'npc_elder')
    n.append(op(32, S('role%d.dat' % ROLE_CHEST), S(str(CHEST_POS[0])), S(str(CHEST_POS[1])),
                S('chest_open'), S(''), S(CHEST)))
    # chest already opened: IF chest_opened == 1 (else skip the pose)
    n.append(op(12, var_eq('chest_opened', 1), s16(base + len(n) + 2)))   # false -> skip op 4
    n.append(op(4, S(CHEST), u8(1)))
    n.append(op(21, S('to_map2'), s8(1), s16(MAP1_EXIT[0] * 16), s16(MAP1_EXIT[1] * 16)))
    for name, cell, talk in MAP1_NPCS:
        n += place_npc(name, cell, talk)
    smith = place_npc(*SMITH)                                     # until his second gift
    n.append(op(12, var_eq('smith_done', 0), s16(base + len(n) + 1 + len(smith))))
    n += smith
    for page, cell in PAGES.items():
        n.append(op(21, S(page), s8(1), s16(cell[0] * 16), s16(cell[1] * 16)))
    if first:
        n.append(op(21, S('sign'), s8(1), s16(SIGN_CELL[0] * 16), s16(SIGN_CELL[1] * 16)))
    return n


def patch_if(instrs, base, at, target):
    code, args = instrs[base + at]
    instrs[base + at] = (code, args[:-2] + s16(target))


def start_script():
    s = [op(11, S(str(MAP1))),
         op(2, S(HERO)),
         op(5, S(HERO), s16(HERO_START[0]), s16(HERO_START[1]), boolean(False)),
         op(105, s16(0), s16(0), S(''))]                          # mode 0: Hero.onStartGame learns skill 0
    s += map1_setup(True, len(s))
    s.append(op(8, S('Narrator'), S('Start script placeholder: walk with the arrows,&talk and open with fire.'),
                s16(0), s8(0), boolean(True)))
    s.append(op(29))
    return script(s)


def to_map2_script():
    s = [op(80, S(NPC)),
         op(80, S(CHEST)),
         *[op(80, S(name)) for name, _, _ in MAP1_NPCS + [SMITH]],
         op(11, S(str(MAP2))),
         op(5, S(HERO), s16(HERO_MAP2[0]), s16(HERO_MAP2[1]), boolean(False)),
         op(57, boolean(True))]                                   # revive the monster parked by to_map1
    at = len(s)
    s.append(op(12, var_eq('map2_visited', 0), s16(-1)))
    s.append(op(3, S('role%d.dat' % ROLE_MONSTER), S(MONSTER), s8(1)))
    s.append(op(5, S(MONSTER), s16(MONSTER_POS[0]), s16(MONSTER_POS[1]), boolean(False)))
    s.append(op(16, S('map2_visited'), s32(1)))
    patch_if(s, 0, at, len(s))
    s.append(op(21, S('to_map1'), s8(1), s16(MAP2_EXIT[0] * 16), s16(MAP2_EXIT[1] * 16)))
    s.append(op(29))
    return script(s)


def to_map1_script():
    s = [op(57, boolean(False)),                                   # park hostile monsters, stop respawns
         op(11, S(str(MAP1))),
         op(5, S(HERO), s16(HERO_BACK[0]), s16(HERO_BACK[1]), boolean(False))]
    s += map1_setup(False, len(s))
    s.append(op(29))
    return script(s)


def npc_script():
    s = [op(8, S(NPC), S('NPC dialogue placeholder:&hello, traveller.'), s16(0), s8(0), boolean(True)),
         op(28, S('NPC choice placeholder: take a potion?'), S('elder_choice'), s8(2), S('Yes'), S('No')),
         op(12, var_eq('elder_choice', 0), s16(5)),
         op(30, boolean(True), s16(ITEM_POTION), s8(1), s8(0)),
         op(75, s16(6)),
         op(8, S(NPC), S('Answer "No" placeholder: maybe later.'), s16(0), s8(0), boolean(True)),
         op(29)]
    return script(s)


def chest_script():
    s = [op(30, boolean(True), s16(ITEM_WEAPON), s8(1), s8(0)),
         op(82, S('curbox'), s8(4)),                              # the chest the hero opened: its open part
         op(16, S('chest_opened'), s32(1)),
         op(4, S(CHEST), u8(1)),                                  # phase 1: open look, no longer usable
         op(29)]
    return script(s)


def sign_script():
    s = [op(8, S('Sign'), S('Map page placeholder: this page runs once.'), s16(0), s8(0), boolean(True)),
         op(106, S('sign')),
         op(105, s16(4), s16(0), S('')),                          # mode 4 step 0: the spirit gauge on, full
         op(99, s8(0)),                                           # the guide (t1_point), once
         op(29)]
    return script(s)


SCRIPTS = {
    START_SCRIPT: start_script, 'to_map2': to_map2_script, 'to_map1': to_map1_script,
    'npc_elder': npc_script, 'chest_open': chest_script, 'sign': sign_script,
}


# ------------------------------------------------------------------ tables Game.initData reads
def items_dat():
    return s16(len(ITEMS)) + b''.join(ITEMS)


def monsters_dat():
    stride = len(STAT_ROWS[0])
    return s16(len(STAT_ROWS)) + s16(stride) + b''.join(s32(v) for row in STAT_ROWS for v in row)


def npcs_dat():
    out = s16(MAX_PROGRESS) + s16(len(NPC_TABLES))
    for map_id in sorted(NPC_TABLES):
        blob = b''.join(NPC_TABLES[map_id])
        out += s16(map_id) + s16(len(blob)) + blob
    return out


# ------------------------------------------------------------------ entry point
def play_files(af=None):
    """relpath under src/main/assets -> bytes. af (assetfmt) is accepted for the caller's symmetry;
    the layouts here carry records assetfmt's one-size writers do not (rects, offsets, triggers)."""
    files = {}
    files.update(map_files())
    files['role/role%d.dat' % ROLE_HERO] = hero_role()
    files['role/role%d.dat' % ROLE_NPC] = npc_role()
    files['role/role%d.dat' % ROLE_MONSTER] = monster_role()
    files['role/role%d.dat' % ROLE_CHEST] = chest_look()
    files['role/role%d.dat' % ROLE_SPIT] = spit_role()
    for n in EFFECT_ROLES + SUPER_ROLES:
        files['role/role%d.dat' % n] = effect_role(n)
    for name, fn in SCRIPTS.items():
        files['scripts/' + name] = fn()
    files['items.dat'] = items_dat()
    files['monsters.dat'] = monsters_dat()
    files['npcs.dat'] = npcs_dat()
    for _, fname, _, data in EXTRA_ANIS:
        files['anis/' + fname] = data
    return files


if __name__ == '__main__':
    for rel, data in sorted(play_files().items()):
        print('%-24s %6d bytes' % (rel, len(data)))
