#!/usr/bin/env python3
"""Writes the front end's placeholder data files into src/main/assets (issue 7, front end part).

Re-runnable: python3 tools/assets/make_assets.py [repo]   (repo defaults to this checkout)
Every layout follows the reader in src/main/java/com/game/core (see check_assets.py).
No game text or art is used: every text is an English placeholder saying what it is for and
every image is a plain solid shape (the menu label strip, the splash and the controls of the HUD,
the menus, the store and the route carry a word drawn with the block font of blockfont.py).
"""
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)
sys.path.insert(0, os.path.join(HERE, '..', '..', '..', 'shared', 'tools'))
import assetfmt as af  # noqa: E402
import play_data  # noqa: E402
import extra_data  # noqa: E402
import menu_data  # noqa: E402

REPO = sys.argv[1] if len(sys.argv) > 1 else os.path.join(HERE, '..', '..')
OUT = os.path.join(REPO, 'src', 'main', 'assets')
written = []


def put(rel, data):
    path = os.path.join(OUT, rel)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)
    written.append((rel, len(data)))


# ------------------------------------------------------------------ PNG drawing
# the 5x7 block letters (upper case and digits) and the PNG writer live in blockfont.py, which the
# data modules imported above use too
from blockfont import SCALE, png, word_mask, word_width  # noqa: E402


def opaque(rgb):
    return (rgb << 8) | 0xFF


CLEAR = 0x00000000
WHITE = opaque(0xFFFFFF)


def labelled(w, h, bg, word, fg=WHITE):
    """A solid w x h box of colour bg with word centred on it in fg."""
    dots = word_mask(word, (w - word_width(word)) // 2, (h - 7 * SCALE) // 2)
    return png(w, h, lambda x, y: fg if (x, y) in dots else bg)


def solid(w, h, rgb):
    return af.png_solid(w, h, opaque(rgb))


# ------------------------------------------------------------------ images (ImageBank, mode 1)
MENU_ROWS = ['NEW GAME', 'CONTINUE', 'SOUND', 'HELP', 'INFO', 'EXIT']   # menuState 0..5
ROW_COLOURS = [0x1E6B2E, 0x1E4B8B, 0x5B2E8B, 0x1E6B6B, 0x7B4B1E, 0x8B1E1E]
ROW_H, STRIP_W = 20, 100


def menu_strip():
    dots = {}
    for r, word in enumerate(MENU_ROWS):
        for d in word_mask(word, (STRIP_W - word_width(word)) // 2, r * ROW_H + 3):
            dots[d] = True
    return png(STRIP_W, ROW_H * len(MENU_ROWS),
               lambda x, y: WHITE if (x, y) in dots else opaque(ROW_COLOURS[y // ROW_H]))


ARROW_W, ARROW_H = 8, 12
ARROW_COLOURS = [0xF0D040, 0xFF6020]           # idle, moving


def arrow_sheet():
    """4 cells of 8x12: left idle, left moving, right idle, right moving (solid triangles)."""
    def px(x, y):
        cell, cx = divmod(x, ARROW_W)
        colour = opaque(ARROW_COLOURS[cell & 1])
        half = ARROW_H // 2
        reach = (half - abs(y - half + 0.5) + 0.5) * ARROW_W / half   # triangle width at row y
        if cell < 2:                           # points left: tip at x=0
            return colour if cx >= ARROW_W - reach else CLEAR
        return colour if cx < reach else CLEAR  # points right: tip at x=7
    return png(ARROW_W * 4, ARROW_H, px)


IMG_ARROWS = 900        # image id for the menu arrow anim (not one the code names)
IMG_ICON = 901          # image id for anim 34 (GameScreen2's icon sprites; not one the code names)

# id: (file name in images.dat, PNG bytes, what it is)
IMAGES = {
    18: ('btn.png', solid(60, 22, 0x1C3C8C), 'soft-key button under the labels 27/28/194'),
    38: ('corner.png', solid(16, 8, 0xE0B040), 'dialog frame corner, two 8x8 cells side by side'),
    247: ('menurows.png', menu_strip(), 'main menu label strip, 6 rows of 20 px, one per menuState'),
    248: ('tile.png', solid(32, 32, 0x2A3A4A), 'menu tile strip (height sizes the back buffer)'),
    274: ('decor_r.png', solid(40, 40, 0xC8A030), 'menu decoration (right)'),
    275: ('decor_c.png', solid(200, 60, 0x6A2A8A), 'menu decoration (centre/title plate)'),
    276: ('decor_l.png', solid(960, 262, 0x1A3A4A), 'menu decoration (left), used as backdrop'),
    277: ('banner.png', solid(960, 80, 0x3A5A3A), 'menu bottom banner'),
    415: ('second.png', solid(16, 16, 0xC040C0), 'GameScreen2.imgSecond, loaded by the menu; use unknown'),
    IMG_ARROWS: ('arrows.png', arrow_sheet(), 'menu box arrows: left/right x idle/moving'),
    IMG_ICON: ('icon34.png', solid(12, 12, 0x40E0E0), 'anim 34: GameScreen2 icon sprites, one cyan square'),
}


FRONT_IMAGES = set(IMAGES)          # front-end ids before the play data is merged (check_play.py)
for _i, _name, _data in play_data.EXTRA_IMAGES:
    IMAGES[_i] = (_name, _data, 'play data (play_data.py)')
for _i, _name, _data in extra_data.EXTRA_IMAGES:
    IMAGES[_i] = (_name, _data, 'issue 10 data (extra_data.py)')
for _i, _name, _data in menu_data.EXTRA_IMAGES:
    IMAGES[_i] = (_name, _data, 'menu data (menu_data.py)')


def images_dat():
    out = af.s16(len(IMAGES))
    for i in sorted(IMAGES):
        out += af.s16(i) + af.utf(IMAGES[i][0]) + af.utf('')
    return out


def image_asset(name):
    """ImageBank.toFsPath: 'images/' + name minus its last 3 chars + 'fs'."""
    return 'images/' + name[:-3] + 'fs'


# ------------------------------------------------------------------ animations
def anim_file(frames, lists, parts):
    """AnimData: frames [(x,y,w,h)], lists [[(frame, transform, dx, dy)]], parts [[(ticks, list)]]."""
    out = af.s16(len(frames))
    for x, y, w, h in frames:
        out += af.s16(x) + af.s16(y) + af.s16(w) + af.s16(h)
    out += af.s16(len(lists))
    for pieces in lists:
        out += af.s16(0) * 4 + af.boolean(False) + af.boolean(False) + af.s16(len(pieces))
        for f, t, dx, dy in pieces:
            out += af.s16(f) + af.u8(t) + af.s16(dx) + af.s16(dy)
    out += af.s16(len(parts))
    for entries in parts:
        out += af.utf('') + af.s16(len(entries))
        for ticks, li in entries:
            out += af.u8(ticks) + af.s16(li)
    return out


# Anim 139 (MainMenuScreen.rightPanel): part 0 left arrow idle, part 1 left arrow moving
# (9 frames), part 2 right arrow idle, part 3 right arrow moving (9 frames). It is painted at
# (boxX+10, boxY+11) and (boxX+boxWidth-14, boxY+11); the pieces sit beside the label strip.
MENU_ARROWS = anim_file(
    frames=[(i * ARROW_W, 0, ARROW_W, ARROW_H) for i in range(4)],
    lists=[[(0, 0, -9, -7)], [(1, 0, -9, -7)], [(2, 0, 3, -7)], [(3, 0, 3, -7)]],
    parts=[[(1, 0)], [(1, 1)] * 9, [(1, 2)], [(1, 3)] * 9])
# Anim 138 (MainMenuScreen.leftPanel): bound and reset only, never painted: one empty part.
MENU_LEFT = anim_file(frames=[], lists=[[]], parts=[[(1, 0)]])

# Anim 34 (GameScreen2.iconSprite and sprites[], bound by its constructor): one part showing
# the whole 12x12 square centred on the sprite.
ICON34 = anim_file(frames=[(0, 0, 12, 12)], lists=[[(0, 0, -6, -6)]], parts=[[(1, 0)]])

ANIMS = {34: ('icon34.ani', IMG_ICON), 138: ('menuleft.ani', IMG_ARROWS),
         139: ('menuarrows.ani', IMG_ARROWS)}
FRONT_ANIS = set(ANIMS)
for _i, _fname, _img, _data in play_data.EXTRA_ANIS:
    ANIMS[_i] = (_fname, _img)
for _i, _fname, _img, _data in extra_data.EXTRA_ANIS:
    ANIMS[_i] = (_fname, _img)
for _i, _fname, _img, _data in menu_data.EXTRA_ANIS:
    ANIMS[_i] = (_fname, _img)


# ------------------------------------------------------------------ texts (PointTextLookup)
TEXTS = {
    0: 'Sound prompt:&play with music?',
    1: 'Yes',
    2: 'No',
    4: 'Loading...',
    6: 'Tip 1 (text 6):&placeholder tip',
    8: 'Tip 2 (text 8):&placeholder tip',
    9: 'Tip 3 (text 9):&placeholder tip',
    10: 'Tip 4 (text 10):&placeholder tip',
    11: 'Tip 5 (text 11):&placeholder tip',
    13: 'Tip 6 (text 13):&placeholder tip',
    16: 'Tip 7 (text 16):&placeholder tip',
    17: 'Tip 8 (text 17):&placeholder tip',
    18: 'Tip 9 (text 18):&placeholder tip',
    19: 'Tip 10 (text 19):&placeholder tip',
    20: 'Tip 11 (text 20):&placeholder tip',
    # OK and Back: the menus draw them as text, the store's buttons pick their word (OK, BACK) by
    # the first character (PurchaseScreen.drawTextButton), which the code gives in Chinese
    27: '\u786e\u5b9a',   # OK
    28: '\u8fd4\u56de',   # back
    66: 'EVA',        # the status page's dodge label (SkillScreen.applyTexts); DialogView never draws it
    71: 'Volume',
    85: 'Store row 1: essence x15',
    86: 'Store row 2: triple EXP',
    87: 'Store row 3: triple money',
    88: 'Store row 4: unlock lock art',
    89: 'Store row 5: gold',
    90: 'Store row 6: tea x15',
    94: 'Store row 0: gold shop',
    100: 'Store',
    107: 'Please wait...',
    # the SMS question's two buttons, the same way (SEND, BACK)
    108: '\u53d1\u9001',   # send
    109: '\u8fd4\u56de',   # back
    110: 'Paused: tap to resume',
    143: 'Cancel',
    194: 'Vol +',
    900: 'Help page (Game.helpText):&placeholder help text.&Arrows move through the menu,&fire chooses a row.',
    901: 'Info page (Game.settingsText):&placeholder about text.',
}

FRONT_TEXTS = set(TEXTS)
TEXTS.update(play_data.EXTRA_TEXTS)
TEXTS.update(extra_data.EXTRA_TEXTS)
TEXTS.update(menu_data.EXTRA_TEXTS)

# ------------------------------------------------------------------ store table (sms.fs)
STORE_ITEMS = ['Story unlock', 'Gold', 'Revive', 'Essence x15', 'Tea x15', 'Lock art unlock',
               'Triple EXP', 'Triple money']          # purchase action 0..7


def sms_table():
    out = af.s16(len(STORE_ITEMS)) + af.s16(len(STORE_ITEMS))
    for i, name in enumerate(STORE_ITEMS):
        out += (af.utf('Item %d: %s' % (i, name)) + af.utf('Order: %s' % name)
                + af.utf('Placeholder description of item %d' % i)
                + af.s16(1) + af.s16(1) + af.boolean(False))
    return out


# ------------------------------------------------------------------ more-games links (1.link)
LINKS = [('More games: placeholder link 1', 'https://example.com/1', 0x2E8B57),
         ('More games: placeholder link 2', 'https://example.com/2', 0x3060C0)]


def link_table():
    out = af.u8(len(LINKS))
    for name, url, rgb in LINKS:
        img = solid(96, 64, rgb)
        out += af.u16(len(img)) + img + af.utf(name) + af.utf(url)
    controls = [
        ('0.png', labelled(24, 24, opaque(0xC02020), 'X')),          # close button
        ('1.png', png(12, 16, lambda x, y: opaque(0xE0E0E0)
                      if x >= 12 - (8 - abs(y - 7.5) + 0.5) * 12 / 8 else CLEAR)),  # left arrow
        ('2.png', png(10, 20, lambda x, y: opaque(0xFFD000 if y < 10 else 0x606060))),  # cursor
        ('3.png', png(20 * len(LINKS), 6, lambda x, y: opaque([0x40A040, 0x4060C0][x // 20]))),
    ]
    out += af.s16(0) + af.u8(len(controls))
    for name, img in controls:
        out += af.utf(name) + af.s16(len(img)) + img
    return out


# ------------------------------------------------------------------ font.dat (TextRenderer)
def font_dat():
    """No glyphs (every char is drawn with the system font); the cell sizes set the advances:
    chars above 0x7F 16+2 px, others 9+2 px."""
    wide_w, wide_h, narrow_w, narrow_h = 16, 16, 9, 16
    return (af.s16(0) + af.u8(wide_w) + af.u8(wide_h) + af.s16(wide_w * wide_h // 8)
            + af.u8(narrow_w) + af.u8(narrow_h) + af.s16(narrow_w * narrow_h // 8) + af.s32(0))


# ------------------------------------------------------------------ main.mid
def midi():
    """Format 0, one track: a four-note phrase on piano, 96 ticks per quarter."""
    ev = b'\x00\xff\x51\x03\x07\xa1\x20'          # tempo 500000 us per quarter (120 bpm)
    ev += b'\x00\xc0\x00'                          # program 0 (piano) on channel 0
    for note in (60, 64, 67, 72):
        ev += b'\x00\x90' + bytes([note, 80]) + b'\x60\x80' + bytes([note, 0])
    ev += b'\x00\xff\x2f\x00'                      # end of track
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(ev)) + ev)


SPLASH = 'splash0.fs'


def main():
    put('logo.fs', af.text_file(SPLASH))
    put(SPLASH, af.container4(labelled(160, 80, opaque(0x203060), 'LOGO')))
    put('txt_point.dat', af.txt_point(TEXTS))
    put('font.dat', font_dat())
    put('images/images.dat', images_dat())
    for i in sorted(IMAGES):
        name, data, _ = IMAGES[i]
        put(image_asset(name), af.container4(data))
    anis = af.s16(len(ANIMS))
    for i in sorted(ANIMS):
        fname, img = ANIMS[i]
        anis += af.s16(i) + af.utf(fname) + af.u8(1) + af.s16(img) + af.boolean(False)
    put('anis/anis.dat', anis)
    put('anis/menuleft.ani', MENU_LEFT)
    put('anis/menuarrows.ani', MENU_ARROWS)
    put('anis/icon34.ani', ICON34)
    put('m.mission', af.s16(0))   # MissionManager: no quests (s16 count 0)
    put('sms.fs', af.packed_file(sms_table()))
    put('1.link', af.packed_file(link_table()))
    put('main.mid', midi())
    for rel, data in sorted(play_data.play_files(af).items()):
        put(rel, data)
    for rel, data in sorted(extra_data.play_files(af).items()):
        put(rel, data)
    for rel, data in sorted(menu_data.menu_files(af).items()):
        put(rel, data)
    for rel, n in written:
        print('%-26s %7d bytes' % (rel, n))
    print('total %d bytes in %d files' % (sum(n for _, n in written), len(written)))


if __name__ == '__main__':
    main()
