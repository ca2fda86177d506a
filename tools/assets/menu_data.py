#!/usr/bin/env python3
"""Placeholder data for the in-game menus (issue 9: SkillScreen, the controller of GameScreen2).
Imported by make_assets.py the way play_data.py is:

    import menu_data
    files = menu_data.menu_files(af)   # relpath (under src/main/assets) -> bytes
    menu_data.EXTRA_IMAGES   # [(id, name as images.dat holds it, PNG bytes)]
    menu_data.EXTRA_ANIS     # [(id, anim file name, image id, anim file bytes)]
    menu_data.EXTRA_TEXTS    # {code: text}

Images 1200-1226 are SkillScreen's menu art that loadImages never loaded (SkillScreen.loadMenuArt);
every one a solid shape. Texts are English placeholders saying what they are for.
"""
import struct
import zlib


def _png(w, h, rgba):
    raw = b''.join(b'\0' + bytes(rgba) * w for _ in range(h))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def solid(w, h, rgb):
    return _png(w, h, ((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, 255))


# id: (w, h, colour, field of SkillScreen)
MENU_ART = {
    1200: (200, 40, 0x28344A, 'titleImage (drawFrame: backdrop plate, mirrored)'),
    1201: (140, 32, 0x3A2A1A, 'topBarImage (drawFrame: top bar, two mirrored halves)'),
    1202: (80, 160, 0xD0B060, 'titleTextImage (drawFrame: 10 stacked title frames of 16 px)'),
    1203: (285, 8, 0x6A4A2A, 'stripImage (drawFrame: panel strip, twice across the bottom; half the width: offsetX centres the pages)'),
    1204: (18, 18, 0x404858, 'slotImage (shop cell)'),
    1205: (48, 16, 0x506070, 'tabImageIdle (shop tab)'),
    1206: (48, 16, 0xC0A040, 'tabImageActive (shop tab, selected)'),
    1207: (170, 40, 0x304050, 'rowImage (achievement row, 2 frames of 20 px)'),
    1208: (16, 16, 0xF0D040, 'cursorImage'),
    1209: (8, 8, 0xE0E0E0, 'dialogPlate (scroll arrows)'),
    1210: (30, 15, 0xC0A040, 'selectedTabImage (achievement tab)'),
    1211: (52, 24, 0xA03030, 'headerImage (drawHeader: the back button, at y twice its height)'),
    1212: (52, 20, 0xA03030, 'backButtonImage (handleBackTouch: its width, its height + 4)'),
    1213: (40, 20, 0x206080, 'bottomButton'),
    1214: (12, 12, 0x60C060, 'iconNote'),
    1215: (8, 8, 0xFF4040, 'targetMarkerImage (world map: target)'),
    1216: (8, 8, 0x40FF40, 'currentMarkerImage (world map: here)'),
    1217: (60, 8, 0xF0F0A0, 'claimedDigitsImage (10 digits)'),
    1218: (60, 8, 0x808080, 'lockedDigitsImage (10 digits)'),
    1219: (16, 16, 0x202830, 'backgroundTile'),
    1220: (16, 16, 0x8080A0, 'dialogFrame'),
    1221: (8, 8, 0xE0E0E0, 'dialogArrow'),
    # handleButtonTouch's hit boxes are these four images' sizes: the super button (its gauge),
    # the menu button, the skill buttons (leftButton: the ring's size, rightButton: the icon's)
    1222: (38, 38, 0x9040D0, 'topButton (handleButtonTouch: super button = gaugeFrame)'),
    1223: (44, 44, 0x2080C0, 'cornerButton (handleButtonTouch: menu button = menuButton)'),
    1224: (52, 52, 0xB8C0D0, 'leftButton (handleButtonTouch: skill button spacing = buttonIcon)'),
    1225: (38, 38, 0xB8C0D0, 'rightButton (handleButtonTouch: skill button = one skillIcons icon)'),
    1226: (20, 16, 0xE0B020, 'goldMark (drawBar: the gold mark left of the amount)'),
    # loaded by SkillScreen's own loaders that nothing called (loadMinimap, loadOrbImages)
    43: (8, 8, 0xE0E0E0, 'arrowIcon (loadMinimap)'),
    44: (20, 20, 0x384858, 'bagCellImage: bag cell (loadMinimap)'),
    285: (34, 34, 0x2080C0, 'centerRingAlt (drawOrb: the menu button, 5 px inside its hit box)'),
    286: (44, 44, 0x40A0E0, 'menuButton (drawOrb: the menu button while lastSelectedIndex is 0)'),
    287: (52, 52, 0xB8C0D0, 'buttonIcon (drawOrb: the ring under the super gauge and both skill icons)'),
    288: (6 * 38, 38, 0x60A060, 'skillIcons (drawOrb: 6 skill icons, 2 a stage: key 1, key 7)'),
    289: (2 * 38, 38, 0x000000, 'fillImage (drawOrb: translucent shade: gauge fill, skill locked / cooling)'),
    290: (38, 38, 0x9040D0, 'gaugeFrame (drawOrb: the super gauge, 7 px inside the ring)'),
}

import blockfont as bf  # noqa: E402

# The stage titles of drawFrame's title frames (titleIndex = activePage: the seven tabs, then the
# achievements, the refine page and the shop).
TITLES = ['STATUS', 'BAG', 'SKILLS', 'CRAFT', 'QUESTS', 'MAP', 'SYSTEM', 'AWARDS', 'REFINE', 'SHOP']


def _titles():
    c = bf.Canvas(80, 160, 0xD0B060)
    for i, word in enumerate(TITLES):
        c.text(word, 40, i * 16 + 8, 0x302010)
    return c.png()


def _skill_icons():
    """288: per stage s, column 2s for the key-1 button (drawOrb's right one) and 2s+1 for key 7."""
    c = bf.Canvas(6 * 38, 38)
    for col in range(6):
        c.rect(col * 38, 0, 38, 38, [0x2E8B57, 0x3070C0, 0xB06020][col // 2])
        c.text('SKILL', col * 38 + 19, 10, 0xFFFFFF, 1)
        c.text('17'[col & 1], col * 38 + 19, 26, 0xFFFFFF)
    return c.png()


def _shade():
    """289: black at 60 %: over the gauge it marks the charged part, over a skill icon a locked
    skill (the whole icon) or its cooldown (from the bottom), and leaves the icon's word readable."""
    c = bf.Canvas(2 * 38, 38)
    c.rect(0, 0, 2 * 38, 38, 0x00000099, alpha=True)
    return c.png()


# Drawn pictures; the rest of MENU_ART are solid boxes.
MENU_DRAWN = {
    1202: _titles(),
    1217: bf.digit_strip(0xF0F0A0), 1218: bf.digit_strip(0xA0A0A0),   # drawAchievements' costs
    1211: bf.button(52, 24, 0xA03030, 'BACK'),
    1226: bf.button(20, 16, 0xE0B020, 'G', fg=0x302010, scale=1, round_=True),
    285: bf.button(34, 34, 0x2080C0, 'MENU', scale=1),
    286: bf.button(44, 44, 0x40A0E0, 'MENU', fg=0x102030, scale=1),
    287: bf.button(52, 52, 0xB8C0D0, 'SUPER', fg=0x707888, scale=1, round_=True),   # the word shows where no gauge covers it
    288: _skill_icons(),
    289: _shade(),
    290: bf.button(38, 38, 0x9040D0, 'SUPER', scale=1),
}

EXTRA_IMAGES = [(i, 'm_art%d.png' % i, MENU_DRAWN.get(i) or solid(w, h, c)) for i, (w, h, c, _) in sorted(MENU_ART.items())]
EXTRA_ANIS = []

EXTRA_TEXTS = {
    # The system page (SkillScreen.drawChoiceList): row labels by action code (CHOICE_TEXTS, the
    # last one never drawn), the save message (SAVED_TEXT) and the prompts of activateChoice.
    1300: 'Save',
    1301: 'Load',
    1302: 'Achievements',
    1303: 'Sound',
    1304: 'Help',
    1305: 'Main menu',
    1306: 'Exit',
    1307: 'Game saved.',
    182: 'Save the game?&It replaces the saved one.',
    185: 'You cannot save now.',
    104: 'Load the saved game?&This game is lost.',
    70: 'Back to the main menu?',
    # the quest page (SkillScreen.drawQuestPage): a quest not yet taken
    140: 'New',
    141: 'Main quests',
    144: 'Side quests',
    # the skills page (SkillScreen.handleSkillsKey, onDialogConfirm case 9, loadSkillInfo)
    190: 'Not enough essence to learn this.',
    228: 'Already learned.',
    229: 'Learned',
    # the shop (SkillScreen.openShop, drawShop)
    32: 'G',                  # drawShop: before the price, which ends 48 px after it (3 digits)
    77: 'How many?',          # the count entry (drawCountSelector): title, then the label before "< n >"
    78: 'Count',
    79: 'Sell how many?',
    80: 'Count',
    53: 'Close',
    54: 'Use',
    74: 'Here',
    158: 'Goal',
}
# SkillScreen.loadSkillTexts: 27 skill lines, texts 196..222
EXTRA_TEXTS.update({196 + n: 'Skill %d|What skill %d does' % (n, n) for n in range(27)})
EXTRA_TEXTS[230] = 'Pay'   # right-aligned after the skill's name on one 147 px line (drawSkillsPage)

# /minimap (SkillScreen.loadMinimap): byte node width, byte node height, s16 nodes, nodes x (s16 map id, s16 x, s16 y,
# UTF name), s16 edges, edges x (s16 from, s16 to, byte style 0 straight, 1/2 elbow)
# a third node past the right edge of the screen makes the map wider than it: the page pans
MINIMAP_NODES = [(1, 60, 60, 'Village'), (2, 200, 60, 'Field'), (3, 700, 160, 'Peak')]
MINIMAP_EDGES = [(0, 1, 0), (1, 2, 1)]
MINIMAP_NODE_SIZE = (60, 32)   # the two bytes: drawMap's nodeWidth, nodeHeight


def _utf(t):
    b = t.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def minimap():
    out = struct.pack('>bbh', MINIMAP_NODE_SIZE[0], MINIMAP_NODE_SIZE[1], len(MINIMAP_NODES))
    for mid, x, y, name in MINIMAP_NODES:
        out += struct.pack('>hhh', mid, x, y) + _utf(name)
    out += struct.pack('>h', len(MINIMAP_EDGES))
    for a, b, style in MINIMAP_EDGES:
        out += struct.pack('>hhb', a, b, style)
    return out


# Items the menus name (Item.read records, built with play_data.item): the skills page draws
# the school emblems SkillScreen.itemIdsShort {502, 505, 506} (the last skill of a school gives
# its emblem); a second weapon shows that equipping replaces (unequips) the worn one; the shop's
# life tonic (4) is one of the items bought and used at once (SkillScreen.isConsumable).
def menu_items():
    import play_data
    e = play_data.effect
    return [
        play_data.item(4, 'Life tonic', 'Placeholder tonic: max HP +20, used when bought', 0, 500, 0, [e(4, 20)], (0, 0)),
        play_data.item(201, 'Iron sword', 'Placeholder weapon: attack +9', 1, 200, 0, [e(6, 9)], (16, 0)),
        play_data.item(502, 'School 0 emblem', 'Placeholder emblem of skill school 0', 30, 0, 0, [], (0, 0)),
        play_data.item(505, 'School 1 emblem', 'Placeholder emblem of skill school 1', 30, 0, 0, [], (16, 0)),
        play_data.item(127, 'School 2 manual', 'Placeholder manual of skill school 2', 30, 0, 0, [], (32, 0)),
        play_data.item(506, 'School 2 emblem', 'Placeholder emblem of skill school 2', 30, 0, 0, [], (32, 0)),
    ]


# The shop (script opcode 50, ScriptRunner.showSaler -> SkillScreen.openShop): the merchant, who
# stands north of the hero's start on map 1 (play_data.MAP1_NPCS), talks the script 'shop', which
# opens the shop selling the potion, the iron sword and the life tonic (bought and used at once).
MERCHANT = 'Merchant'
SHOP_ITEMS = [0, 201, 4]


def shop_script():
    import play_data as p
    return p.script([p.op(50, p.s16(len(SHOP_ITEMS)), *[p.s16(i) for i in SHOP_ITEMS]),
                     p.op(8, p.S(MERCHANT), p.S('Shop placeholder: come again.'), p.s16(0), p.s8(0), p.boolean(True)),
                     p.op(29)])


def menu_files(af=None):
    """relpath under src/main/assets -> bytes. items.dat is play_data's table with menu_items()
    and refine_data's items appended (written after play_data's, so it replaces it); refine_data's
    scripts come with it."""
    import play_data
    import refine_data
    items = play_data.ITEMS + menu_items() + refine_data.refine_items()
    return {**refine_data.refine_files(), 'minimap': minimap(), 'items.dat': play_data.s16(len(items)) + b''.join(items),
            'scripts/shop': shop_script(),
            'scripts/scene_save': scene_save_script(), 'scripts/scene_pan': scene_pan_script(),
            # anim 128 (SkillScreen.bgLayerB): the refine page shows part 10 - item level (levels
            # 0..9, parts 1..10), so it has 11 parts; replaces play_data's 4-part file
            'anis/p_hud128.ani': play_data.hud_anim(11),
            'm.mission': missions(), 'scripts/quest': quest_script(),
            'scripts/t1_point': t1_point_script(), 'scripts/t3_point': t3_point_script()}


# One quest (m.mission, data.md 4.8; replaces make_assets' empty file): a TaskList, main quest
# key 1, "talk to the hunter twice" kept in the variable QUEST_VAR, rewards 50 gold,
# 150 experience (level 2), and for the hunter's quest 12 essence and school 2's manual (127),
# what the skills page's school 2 asks, and the iron sword; the world map marks map 2 while it
# runs. The hunter stands west of the hero's start on map 1 (play_data.MAP1_NPCS); his talk
# script 'quest' accepts the quest (opcode 25) on the first talk, counts a talk (opcode 17) and
# re-checks the quests (opcode 23).
QUEST_KEY = 1
QUEST_VAR = 'Hunter'
QUEST_GOLD = 50
QUEST_EXP = 150   # level 1 to 2 (Hero.expNeeded): achievement 0


def missions():
    import play_data as p

    def task_list(key, title, desc, var, target, gold, extra=(), scene=0):
        # scene: the map the world map page marks while the quest runs (Quest.count)
        return (p.s16(1) + p.s16(-1) + p.s16(scene) + p.s16(0) + p.s16(0) + p.s16(key) + p.boolean(True)
                + p.utf(title) + p.utf(desc) + p.utf('') + p.s32(0)
                + p.s16(2 + len(extra)) + p.s16(0) + p.s32(gold) + p.s16(1) + p.s32(QUEST_EXP) + b''.join(extra)
                + p.s16(1) + p.utf(var) + p.s16(target))
    # The quest page's top list shows four main quests at a time (SkillScreen.loadLists keeps its
    # window on four rows), so the file holds four: the hunter's and three later placeholders.
    # titles short: the quest page draws the quest's state beside them
    quests = [task_list(QUEST_KEY, 'Hunt', 'Placeholder quest: talk to the hunter twice.',
                        QUEST_VAR, 2, QUEST_GOLD, [p.s16(3) + p.s32(12), p.s16(2) + p.s32(127) + p.s32(1), p.s16(2) + p.s32(201) + p.s32(1)], 2)]
    quests += [task_list(k, 'Quest %d' % k, 'Placeholder main quest %d.' % k, 'quest%d' % k, 1, 10)
               for k in (2, 3, 4)]
    return p.s16(len(quests)) + b''.join(quests)


def quest_script():
    import play_data as p
    # opcode 25 shows its message (and waits for it) for a quest not yet taken: the first talk only
    return p.script([p.op(25, p.s16(QUEST_KEY)),
                     p.op(17, p.S(QUEST_VAR), p.s32(1)),
                     p.op(23),
                     p.op(29)])


if __name__ == '__main__':
    for i, name, data in EXTRA_IMAGES:
        print(i, name, len(data))


# A scene (opcode 27, ScriptRunner.startScene): autosave is on until its sub-script ends; the
# sub-script 'scene_pan' pans the camera slowly (opcode 18, speed 1), which leaves the menu usable.
def scene_save_script():
    import play_data as p
    return p.script([p.step_off('scene_save'), p.op(27, p.S('scene_pan'), p.S('Scene placeholder')), p.op(29)])


def scene_pan_script():
    import play_data as p
    return p.script([p.op(18, p.s16(600), p.s16(600), p.s8(1), p.boolean(False)), p.op(29)])


# The guide (story opcode 99 type 0 -> SkillScreen.startGuide("t1_point"), data.md 4.7's guide
# format): the sign's page on map 1 (play_data.sign_script) runs it once; t1_point boxes the
# HUD's menu button
# (SkillScreen.handleButtonTouch: screen width - 140, height - 140 on the 569 x 320 screen,
# image 1223's size), waits for the menu key (opcode 204 kind 11: fire or the left soft key) or
# a tap on the box, opens the world map page (opcode 200 id 3), explains it and shows an info page.
MENU_BUTTON_BOX = (429, 180) + MENU_ART[1223][:2]


def t1_point_script():
    import play_data as p
    return p.script([p.op(201, *[p.s16(v) for v in MENU_BUTTON_BOX]),
                     p.op(203, p.S('Guide placeholder: this button opens the menu.'), p.s16(0)),
                     p.op(204, p.s16(11), *[p.s16(v) for v in MENU_BUTTON_BOX]),
                     p.op(202),
                     p.op(200, p.s16(3)),
                     p.op(203, p.S('Guide placeholder: the world map shows where you are.'), p.s16(0)),
                     # an info page (SkillScreen.readInfoPage: title, text, picture, type, flag), closed by fire
                     p.op(8, p.S('Guide placeholder'), p.S('Info page placeholder: the menu button opens the menu.'),
                          p.s16(1223), p.s8(0), p.boolean(True))])


# Story opcode 99 type 2's guide (SkillScreen.startGuide("t3_point")): a line, then it waits for the
# right soft key (opcode 204 kind 12) and ends.
def t3_point_script():
    import play_data as p
    return p.script([p.op(203, p.S('Guide placeholder: the right soft key goes back.'), p.s16(0)),
                     p.op(204, p.s16(12), *[p.s16(v) for v in MENU_BUTTON_BOX]),
                     p.op(202)])
