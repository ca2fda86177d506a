"""The generator's 5x7 block letters and a small canvas that draws the placeholder art with them.

make_assets.py and its data modules (play_data, extra_data, menu_data) import it: they import
one another the other way round, so the letters live here where every one of them can reach them.

    c = Canvas(w, h)                     # transparent w x h RGBA picture
    c.rect(x, y, w, h, rgb)              # filled rectangle (rgb 0xRRGGBB, or 0xRRGGBBAA with alpha=True)
    c.circle(cx, cy, r, rgb)             # filled disc
    c.triangle(points, rgb)              # filled triangle
    c.text(word, cx, cy, rgb, scale)     # word centred on (cx, cy); scale 1, 2, 3 or (sx, sy)
    c.png()                              # the PNG bytes
"""
import struct
import zlib

# 5x7 block letters: upper case, digits and the few signs the labels use
GLYPHS = {
    'A': ['.###.', '#...#', '#...#', '#####', '#...#', '#...#', '#...#'],
    'B': ['####.', '#...#', '#...#', '####.', '#...#', '#...#', '####.'],
    'C': ['.###.', '#...#', '#....', '#....', '#....', '#...#', '.###.'],
    'D': ['####.', '#...#', '#...#', '#...#', '#...#', '#...#', '####.'],
    'E': ['#####', '#....', '#....', '####.', '#....', '#....', '#####'],
    'F': ['#####', '#....', '#....', '####.', '#....', '#....', '#....'],
    'G': ['.###.', '#...#', '#....', '#.###', '#...#', '#...#', '.####'],
    'H': ['#...#', '#...#', '#...#', '#####', '#...#', '#...#', '#...#'],
    'I': ['.###.', '..#..', '..#..', '..#..', '..#..', '..#..', '.###.'],
    'J': ['..###', '...#.', '...#.', '...#.', '...#.', '#..#.', '.##..'],
    'K': ['#...#', '#..#.', '#.#..', '##...', '#.#..', '#..#.', '#...#'],
    'L': ['#....', '#....', '#....', '#....', '#....', '#....', '#####'],
    'M': ['#...#', '##.##', '#.#.#', '#.#.#', '#...#', '#...#', '#...#'],
    'N': ['#...#', '##..#', '#.#.#', '#..##', '#...#', '#...#', '#...#'],
    'O': ['.###.', '#...#', '#...#', '#...#', '#...#', '#...#', '.###.'],
    'P': ['####.', '#...#', '#...#', '####.', '#....', '#....', '#....'],
    'Q': ['.###.', '#...#', '#...#', '#...#', '#.#.#', '#..#.', '.##.#'],
    'R': ['####.', '#...#', '#...#', '####.', '#.#..', '#..#.', '#...#'],
    'S': ['.####', '#....', '#....', '.###.', '....#', '....#', '####.'],
    'T': ['#####', '..#..', '..#..', '..#..', '..#..', '..#..', '..#..'],
    'U': ['#...#', '#...#', '#...#', '#...#', '#...#', '#...#', '.###.'],
    'V': ['#...#', '#...#', '#...#', '#...#', '#...#', '.#.#.', '..#..'],
    'W': ['#...#', '#...#', '#...#', '#.#.#', '#.#.#', '##.##', '#...#'],
    'X': ['#...#', '#...#', '.#.#.', '..#..', '.#.#.', '#...#', '#...#'],
    'Y': ['#...#', '#...#', '.#.#.', '..#..', '..#..', '..#..', '..#..'],
    'Z': ['#####', '....#', '...#.', '..#..', '.#...', '#....', '#####'],
    '0': ['.###.', '#...#', '#..##', '#.#.#', '##..#', '#...#', '.###.'],
    '1': ['..#..', '.##..', '..#..', '..#..', '..#..', '..#..', '.###.'],
    '2': ['.###.', '#...#', '....#', '...#.', '..#..', '.#...', '#####'],
    '3': ['####.', '....#', '....#', '.###.', '....#', '....#', '####.'],
    '4': ['...#.', '..##.', '.#.#.', '#..#.', '#####', '...#.', '...#.'],
    '5': ['#####', '#....', '####.', '....#', '....#', '#...#', '.###.'],
    '6': ['..##.', '.#...', '#....', '####.', '#...#', '#...#', '.###.'],
    '7': ['#####', '....#', '...#.', '..#..', '.#...', '.#...', '.#...'],
    '8': ['.###.', '#...#', '#...#', '.###.', '#...#', '#...#', '.###.'],
    '9': ['.###.', '#...#', '#...#', '.####', '....#', '...#.', '.##..'],
    '+': ['.....', '..#..', '..#..', '#####', '..#..', '..#..', '.....'],
    '-': ['.....', '.....', '.....', '#####', '.....', '.....', '.....'],
    ' ': ['.....'] * 7,
}
SCALE = 2                      # each font dot is 2x2 pixels: letters 10x14, 12 px apart
ADV = 6 * SCALE


def _scales(scale):
    return scale if isinstance(scale, tuple) else (scale, scale)


def word_mask(word, left, top, scale=SCALE):
    """Set of (x, y) pixels covered by word drawn with its top-left corner at (left, top)."""
    sx, sy = _scales(scale)
    dots = set()
    for i, ch in enumerate(word):
        for gy, row in enumerate(GLYPHS[ch]):
            for gx, c in enumerate(row):
                if c == '#':
                    for dy in range(sy):
                        for dx in range(sx):
                            dots.add((left + i * 6 * sx + gx * sx + dx, top + gy * sy + dy))
    return dots


def word_width(word, scale=SCALE):
    sx = _scales(scale)[0]
    return len(word) * 6 * sx - sx


def png(w, h, pixel):
    """RGBA PNG; pixel(x, y) -> 0xRRGGBBAA."""
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
    raw = b''.join(b'\0' + b''.join(struct.pack('>I', pixel(x, y)) for x in range(w))
                   for y in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


class Canvas:
    """A w x h RGBA picture, transparent until drawn on; later shapes cover earlier ones."""

    def __init__(self, w, h, rgb=None):
        self.w, self.h = w, h
        self.px = [0] * (w * h)
        if rgb is not None:
            self.rect(0, 0, w, h, rgb)

    @staticmethod
    def _rgba(rgb, alpha):
        return rgb if alpha else (rgb << 8) | 0xFF

    def put(self, x, y, rgba):
        if 0 <= x < self.w and 0 <= y < self.h:
            self.px[y * self.w + x] = rgba

    def rect(self, x, y, w, h, rgb, alpha=False):
        for yy in range(y, y + h):
            for xx in range(x, x + w):
                self.put(xx, yy, self._rgba(rgb, alpha))

    def circle(self, cx, cy, r, rgb, alpha=False):
        """Disc of radius r around the pixel corner (cx, cy): a 2r x 2r box is covered."""
        for yy in range(int(cy - r), int(cy + r) + 1):
            for xx in range(int(cx - r), int(cx + r) + 1):
                if (xx + 0.5 - cx) ** 2 + (yy + 0.5 - cy) ** 2 <= r * r:
                    self.put(xx, yy, self._rgba(rgb, alpha))

    def triangle(self, pts, rgb, alpha=False):
        (ax, ay), (bx, by), (cx, cy) = pts

        def side(px, py, x0, y0, x1, y1):
            return (x1 - x0) * (py - y0) - (y1 - y0) * (px - x0)
        for yy in range(int(min(ay, by, cy)), int(max(ay, by, cy)) + 1):
            for xx in range(int(min(ax, bx, cx)), int(max(ax, bx, cx)) + 1):
                px, py = xx + 0.5, yy + 0.5
                d = [side(px, py, ax, ay, bx, by), side(px, py, bx, by, cx, cy), side(px, py, cx, cy, ax, ay)]
                if all(v >= 0 for v in d) or all(v <= 0 for v in d):
                    self.put(xx, yy, self._rgba(rgb, alpha))

    def text(self, word, cx, cy, rgb, scale=SCALE):
        """word centred on (cx, cy)."""
        sy = _scales(scale)[1]
        for x, y in word_mask(word, cx - word_width(word, scale) // 2, cy - 7 * sy // 2, scale):
            self.put(x, y, self._rgba(rgb, False))

    def png(self):
        return png(self.w, self.h, lambda x, y: self.px[y * self.w + x])


def digit_strip(rgb, shadow=0x000000):
    """The digits 0-9 in 6 x 8 cells (a 60 x 8 strip, GfxUtil.drawNumber's width / 10), in rgb
    with a shadow so they read on any ground."""
    c = Canvas(60, 8)
    for d in range(10):
        for dx, colour in ((1, shadow), (0, rgb)):
            for x, y in word_mask(str(d), d * 6 + dx, dx, 1):
                c.put(x, y, (colour << 8) | 0xFF)
    return c.png()


def button(w, h, rgb, word, fg=0xFFFFFF, scale=SCALE, round_=False):
    """A w x h box (or the disc inside it) of colour rgb with word centred on it in fg."""
    c = Canvas(w, h)
    if round_:
        c.circle(w / 2, h / 2, min(w, h) / 2, rgb)
    else:
        c.rect(0, 0, w, h, rgb)
    c.text(word, w // 2, h // 2, fg, scale)
    return c.png()
