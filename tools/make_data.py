#!/usr/bin/env python3
# Writes the game's class-path resources into src/main/resources, in the binary layouts that
# GameCanvas reads: the string table and int tables ("/24", loadStringTable, readIntTable,
# readIntMatrix), sprite sheets (initGraphics + loadSectionData), palette lists
# (loadFrameData), PNG images and MIDI sounds. The art is a blank placeholder: plain one-colour
# images of the sizes the code lays out. Run: python3 tools/make_data.py
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# --- PNG: indexed colour, the palette chunk right after IHDR (at byte 33) -----------------------

def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def palette_chunk(colours):
    return chunk(b'PLTE', b''.join(struct.pack('>I', c)[1:] for c in colours))


def png(width, height, colours):
    """A one-colour image; colours is the palette, pixel index 0 is used."""
    rows = b''.join(b'\0' + b'\0' * width for _ in range(height))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0))
            + palette_chunk(colours) + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


# --- sprite sheets ------------------------------------------------------------------------------

def sheet(images, sprites, sets):
    """images: PNG bytes; sprites: (image, y, w, h, dx, dy); sets: lists of cells, a cell being a
    list of parts (x, y, sprite)."""
    body = b''
    for image, y, w, h, dx, dy in sprites:
        body += struct.pack('>HhHhh', image, y, w << 8 | h, dx, dy)
    cells = parts = 0
    for cell_list in sets:
        body += struct.pack('>H', len(cell_list) << 8)
        for part_list in cell_list:
            body += struct.pack('>H', len(part_list) << 12)
            for x, y, sprite in part_list:
                body += struct.pack('>hhH', x, y, sprite)
            parts += len(part_list)
        cells += len(cell_list)
    head = struct.pack('>H4xHHHH6xH', 22 + len(body), len(sprites), len(sets), cells, parts, len(images))
    return head + body + b''.join(struct.pack('>H', len(i)) + i for i in images)


WHITE = 0xffffff


def font_sheet():
    # glyphs 0..94 (char - 32), the second glyph set 128 further, UI frames 240..246; each glyph
    # image is two pixels narrower and one lower than its sprite: with the menus' spacing of -1
    # that leaves one pixel between letters
    widths = {3: set('!\'.,:;il|'), 8: set('MWmw')}
    sprites = []
    for glyph_set in range(2):
        for c in range(32, 127):
            width = ([w for w in widths if chr(c) in widths[w]] + [6])[0]
            sprites.append(({3: 0, 6: 1, 8: 2}[width], 0, width, 8, 0, 0))
        sprites += [(0, 0, 1, 1, 0, 0)] * (128 - 95)
    sprites = sprites[:240]
    # 240 down arrow, 241 up arrow, 242 left arrow, 243 right arrow, 244 left soft key (back),
    # 245 unused, 246 right soft key (select)
    sprites += [(3, 0, 7, 4, 0, 0), (3, 0, 7, 4, 0, 0), (3, 0, 4, 7, 0, 0), (3, 0, 4, 7, 0, 0),
                (4, 0, 20, 10, 0, 0), (4, 0, 20, 10, 0, 0), (5, 0, 20, 10, 0, 0)]
    images = [png(1, 7, [WHITE]), png(4, 7, [WHITE]), png(6, 7, [WHITE]), png(7, 7, [0xffd040]),
              png(20, 10, [0x606060]), png(20, 10, [0x40a040])]
    return sheet(images, sprites, [])


def intro_sheet():
    # cell 0 the title, cell 1 the 32 x 32 background tile, cell 5 the key prompt
    sprites = [(0, 0, 128, 40, 0, 0), (1, 0, 32, 32, 0, 0), (2, 0, 40, 8, 0, 0)]
    images = [png(128, 40, [0xe0c020]), png(32, 32, [0x203040]), png(40, 8, [WHITE])]
    sets = [[[(0, 0, 0)]], [[(0, 0, 1)]], [[(0, 0, 2)]], [[(0, 0, 2)]], [[(0, 0, 2)]], [[(0, 0, 2)]]]
    return sheet(images, sprites, sets)


TRACK_COLOURS = [0x40a040, 0x808080, 0xc0a060, 0x306030, 0xa0a0a0, 0xd0b070, 0x50b050, 0x909090, 0xb09050]


def menu_sheet():
    # sprites 0..2 the option icons (sound, vibration, laps), 3..11 one picture per track
    sprites = [(0, 0, 26, 26, 0, 0), (1, 0, 26, 26, 0, 0), (2, 0, 26, 26, 0, 0)]
    sprites += [(3 + t, 0, 64, 40, 0, 0) for t in range(9)]
    images = [png(26, 26, [0x3080e0]), png(26, 26, [0xe08030]), png(26, 26, [0x30e080])]
    images += [png(64, 40, [c]) for c in TRACK_COLOURS]
    return sheet(images, sprites, [])


# --- "/24": strings, then int tables from byte 3680 --------------------------------------------

TRACKS = ['Green Hills', 'Stone Quarry', 'Desert Run', 'Forest Loop', 'City Ring', 'Canyon Road',
          'Lakeside', 'Old Town', 'Sunset Coast']

STRINGS = {
    3: 'You', 4: 'Max', 5: 'Leo', 6: 'Ana', 7: 'Kai', 8: 'Ivo', 9: 'Zoe', 10: 'Rex',
    12: 'Sound', 15: 'Options', 18: 'Single race', 21: 'Championship', 24: 'Vibration',
    27: 'Help', 30: 'About', 33: 'Laps', 36: 'Reset records', 39: 'Reset all best times?',
    42: 'Yes', 45: 'No', 48: 'Qualifying lap', 51: 'Start', 54: 'You won the championship!',
    57: 'Championship over', 60: 'New championship', 63: 'Off', 66: 'On', 69: 'Press any key',
    72: 'Finish!', 75: 'Qualifying done', 78: 'Best lap', 81: 'Qualifying results',
    84: 'Race results', 87: 'Championship points', 90: 'Qualifying', 93: 'Results', 96: 'Points',
    99: 'Race against seven cars on nine tracks.\n'
        'Keys: 5 or 2 drive, 8 brakes, 4 and 6 steer; 5 selects in the menus.\n'
        'Up arrow (left soft key): back, and pause in a race.\n'
        'Right arrow (right soft key): select.\n'
        'A single race is run on the track you choose. A championship runs its tracks in turn: '
        'a qualifying lap sets your place on the grid, then the race gives points '
        '10 8 6 5 4 3 2 1.\n'
        'Options: sound, vibration, laps per race, and reset of the best times.',
    102: 'Car race for MIDP 2.0 phones.\nThe art is a blank placeholder.',
    105: 'Play with sound?', 108: 'Loading...', 120: 'New record!', 123: 'Best time',
    126: 'Lap ', 129: 'Final lap', 141: 'Qualifying', 144: 'Continue', 147: 'Quit race', 150: 'OK',
    171: 'Championship race', 174: 'Choose a track', 180: 'Best ',
}
for _t, _name in enumerate(TRACKS):
    STRINGS[183 + _t * 3] = _name


def string_table():
    count = max(STRINGS) + 1
    out = struct.pack('>H', count)
    for i in range(count):
        text = STRINGS.get(i, '').encode('latin-1')
        out += struct.pack('>H', len(text) + 1) + text + b'\0'
    assert len(out) <= 3680, len(out)
    return out + b'\0' * (3680 - len(out))


def int_table(values):
    return struct.pack('>h', len(values)) + b''.join(struct.pack('>i', v) for v in values)


def int_matrix(rows):
    return struct.pack('>h', len(rows)) + b''.join(int_table(r) for r in rows)


def tables_block(tables):
    """A directory of 16-bit offsets, each counted from its own entry, then the tables."""
    directory = b''
    body = b''
    start = 2 * len(tables)
    for i, table in enumerate(tables):
        directory += struct.pack('>H', start + len(body) - 2 * i)
        body += table
    return directory + body


# menu definitions (table 13): id | 0x80000000, definition (layout, initial selection), item words
NUMBER, ON_OFF, BY_RUN = 1, 2, 4


def item(item_id, text, field=0, fmt=0):
    return item_id | text << 12 | field << 20 | fmt << 26


def menu(menu_id, layout, selection, items, field=0):
    return [menu_id | -0x80000000, layout | selection << 4 | field << 8] + items + [-1]


REMEMBERED = 15

MENUS = (
    # 0x00 main: item 1 is the single race and item 2 the championship, the same numbers as
    # their modes in saveData[78], which enterMainMenu uses to reselect them
    menu(0x00, 0, REMEMBERED, [item(1, 15), item(2, 18), item(3, 21), item(4, 27), item(5, 30)])
    # 0x01 race loading: the track name, then the last item at the bottom right
    + menu(0x01, 2, 0, [item(40, 183, 1, BY_RUN), item(41, 108)])
    # 0x02 options: three labels with their values below them, then the reset
    + menu(0x02, 6, REMEMBERED, [item(10, 12), item(11, 0, 0, ON_OFF), item(12, 24), item(13, 0, 1, ON_OFF),
                        item(14, 33), item(15, 0, 2, NUMBER), item(16, 36)])
    + menu(0x03, 1, 0, [item(42, 99)])
    + menu(0x04, 7, 0, [item(43, 102)])
    # 0x07 asked from the options (0x02): yes sets saveData[82] and goes back
    + menu(0x07, 0, 2, [item(44, 39), item(17, 42), item(18, 45)])
    + menu(0x08, 4, 0, [])
    + menu(0x09, 9, 0, [item(45, 54)])
    + menu(0x0a, 11, 0, [item(46, 57)])
    # 0x0e the qualifying lap of a championship track
    + menu(0x0e, 0, 1, [item(47, 48), item(19, 51)])
    + menu(0x11, 12, 0, [item(48, 60)])
    # 0x18 the first start's question
    + menu(0x18, 0, 1, [item(49, 105), item(20, 42), item(21, 45)])
)


def IF(field, value):
    return 0x10000000 | field << 8 | value & 255


ELSE, END, RETURN, BACK, STOP, VIBRATE = 0x20000000, 0x30000000, 0x40000000, -0x10000000, -0x30000000, -0x20000000


def SET(field, value):
    return -0x80000000 | field << 8 | value & 255


def COPY(field, source):
    return 0x50000000 | field << 8 | source


def JUMP(menu_id):
    return 0x70000000 | menu_id << 8


def SOUND(index):
    return -0x40000000 | index


def RELAYOUT(item_id, text, field, fmt):
    return -0x60000000 | item_id << 20 | fmt << 14 | field << 8 | text


def script(key, *code):
    return [key] + list(code) + [-1]


def laps_cycle():
    code = []
    for laps in range(1, 5):
        code += [IF(2, laps), SET(2, laps + 1), ELSE]
    return code + [SET(2, 1)] + [END] * 4


SCRIPTS = (
    script(1, JUMP(0x02))
    + script(2, SET(78, 1), SET(86, 0), COPY(87, 2), JUMP(0x08))
    + script(3, SET(78, 2), SET(86, 1), SET(63, 0), SET(68, 0), JUMP(0x08))
    + script(4, JUMP(0x03))
    + script(5, JUMP(0x04))
    + script(10, IF(0, 1), SET(0, 0), STOP, ELSE, SET(0, 1), SOUND(1), END, RELAYOUT(11, 0, 0, ON_OFF))
    + script(12, IF(1, 1), SET(1, 0), ELSE, SET(1, 1), VIBRATE, END, RELAYOUT(13, 0, 1, ON_OFF))
    + script(14, *(laps_cycle() + [RELAYOUT(15, 0, 2, NUMBER)]))
    + script(16, JUMP(0x07))
    + script(17, SET(82, 1), BACK)
    + script(18, BACK)
    + script(19, SET(78, 3), SET(87, 1), JUMP(0x01))
    + script(20, SET(0, 1), SET(77, 1), BACK)
    + script(21, SET(0, 0), SET(77, 1), BACK)
)


def sine():
    return [int(round(math.sin(2 * math.pi * i / 1024) * 65536)) for i in range(1024)]


def tables():
    t = [int_table([]) for _ in range(16)]
    t[0] = int_table(sine())
    t[1] = int_table(ROW_DISTANCES)
    t[2] = int_table(CURVE_SCALE)
    t[3] = int_table(TANGENTS)
    for track in range(9):
        t[4 + track] = int_matrix(track_path(track))
    t[15] = int_matrix(PATTERNS)
    t[13] = int_table(MENUS)
    t[14] = int_table(SCRIPTS)
    return t


# --- race: HUD and roadside sheet "/8", car sheet "/3", palettes "/14" ---------------------------

ROAD_WIDTH, ROAD_ROWS = 220, 27


def road_png():
    """The road strip (sprite 146): two bands of 27 scanlines, far to near, each a road across
    grass, centred at x 110; the palette (grass, road, grass, road) is replaced per track."""
    rows = b''
    for band in range(2):
        for line in range(ROAD_ROWS):
            half = 95 * CURVE_SCALE[line] >> 8
            row = bytearray([band * 2] * ROAD_WIDTH)
            for x in range(max(0, 110 - half), min(ROAD_WIDTH, 110 + half)):
                row[x] = band * 2 + 1
            rows += b'\0' + bytes(row)
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', ROAD_WIDTH, 2 * ROAD_ROWS, 8, 3, 0, 0, 0))
            + palette_chunk(ROAD_COLOURS[0]) + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def sized(image, sizes):
    """One sprite per (width, height), all from the top-left of one image."""
    return [(image, 0, w, h, 0, 0) for w, h in sizes]


def bottom_centred(sprite, w, h):
    return [(-(w >> 1), -h, sprite)]


OBJECT_SIZES = [[(24, 40), (16, 26), (10, 16), (5, 8)],   # 1 tree
                [(20, 12), (13, 8), (8, 5), (4, 3)],      # 2 bush
                [(4, 18), (3, 12), (2, 7), (1, 4)],       # 3 post
                [(30, 20), (20, 13), (12, 8), (6, 4)]]    # 4 board
OBJECT_COLOURS = [0x206020, 0x40a040, 0xf0f0f0, 0xe0e040]


def race_sheet():
    images = [png(1, 1, [WHITE]), png(44, 6, [0x40e040]), png(6, 7, [WHITE]), png(6, 6, [0xff4040]),
              png(24, 6, [0xc0c0c0]), road_png(), png(40, 16, [0xffe020]), png(20, 20, [0xffa000])]
    images += [png(w, h, [c]) for sizes, c in zip(OBJECT_SIZES, OBJECT_COLOURS) for w, h in sizes[:1]]
    # 0..21 the speed gauge, one bar longer per frame; 35..47 digits 0..9, separator, unit, slash;
    # 49..51 the marker of the car behind, 52..56 HUD labels
    sprites = [(1, 0, 2 + 2 * k, 6, 0, 0) for k in range(22)]
    sprites += [(0, 0, 1, 1, 0, 0)] * (35 - len(sprites))
    sprites += [(2, 0, 6, 7, 0, 0)] * 13
    sprites += [(0, 0, 1, 1, 0, 0)] * (49 - len(sprites))
    sprites += [(3, 0, 6, 6, 0, 0)] * 3 + [(4, 0, 20, 6, 0, 0), (4, 0, 16, 6, 0, 0), (4, 0, 22, 6, 0, 0),
                                             (4, 0, 16, 6, 0, 0), (4, 0, 12, 6, 0, 0)]
    sprites += [(0, 0, 1, 1, 0, 0)] * (146 - len(sprites))
    sprites.append((5, 0, ROAD_WIDTH, 2 * ROAD_ROWS, 0, 0))
    countdown = len(sprites)
    sprites += [(6, 0, 12, 16, 0, 0)] * 3 + [(6, 0, 40, 16, 0, 0)]
    signs = len(sprites)
    sprites += [(7, 0, 20, 20, 0, 0)] * 6
    objects = len(sprites)
    for k, sizes in enumerate(OBJECT_SIZES):
        sprites += sized(8 + k, sizes)
    # set 0 the countdown: a blank cell, then 3, 2, 1, go, centred on the screen from x 131;
    # sets 1..4 roadside objects, four sizes each, nearest first; sets 14 and 15 the curve signs
    # on the left and the right: gentle, medium, sharp, then the same three for an S-bend
    sets = [[[]] + [[(-65 - (w >> 1), 8, countdown + k)] for k, w in enumerate([12, 12, 12, 40])]]
    for k, sizes in enumerate(OBJECT_SIZES):
        sets.append([bottom_centred(objects + 4 * k + n, w, h) for n, (w, h) in enumerate(sizes)])
    sets += [[] for _ in range(9)]
    sets += [[[(-10, 0, signs + k)] for k in range(6)]] * 2
    return sheet(images, sprites, sets)


CAR_SIZES = [(40, 22), (28, 15), (18, 10), (10, 6)]


def car_sheet():
    # sets 0 and 1 smoke and dust puffs; 4..7 the two kinds of collision (overlay, car);
    # 8 the car in the far sizes; 9..17 the car's poses, two frames each
    images = [png(8, 6, [0xd0d0d0]), png(12, 8, [0xa08050]), png(40, 22, [0xff0000]), png(28, 15, [0xff0000]),
              png(18, 10, [0xff0000]), png(10, 6, [0xff0000]), png(40, 22, [0xffff00])]
    sprites = [(0, 0, 8, 6, 0, 0), (1, 0, 12, 8, 0, 0)]
    sprites += sized(2, CAR_SIZES[:1]) + [(3 + k, 0, w, h, 0, 0) for k, (w, h) in enumerate(CAR_SIZES[1:])]
    sprites.append((6, 0, 40, 22, 0, 0))
    smoke, dust, near, far, flash = 0, 1, 2, 3, 6
    car = bottom_centred(near, 40, 22)
    sets = [[[(-4, -6, smoke)]] * 3, [[(-6, -8, dust)]] * 3, [], []]
    sets += [[[(-20, -26, flash)]] * 4, [car] * 4, [[(-20, -26, flash)]] * 4, [car] * 4]
    sets.append([bottom_centred(far + k, w, h) for k, (w, h) in enumerate(CAR_SIZES[1:])])
    sets += [[car, car]] * 9
    return sheet(images, sprites, sets)


CAR_COLOURS = [0xff2020, 0x2060ff, 0x20c0ff]
ROAD_COLOURS = [[0x208020, 0x707070, 0x30a030, 0x808080], [0x707070, 0x505050, 0x808080, 0x606060],
                [0xc0a060, 0x806040, 0xd0b070, 0x907050]] * 3


def palettes():
    cars = struct.pack('>H', len(CAR_COLOURS))
    for c in CAR_COLOURS:
        cars += struct.pack('>H', len(palette_chunk([c]))) + palette_chunk([c])
    roads = struct.pack('>H', 18)
    for k in range(18):
        p = palette_chunk(ROAD_COLOURS[k - 9] if k >= 9 else ROAD_COLOURS[0])
        roads += struct.pack('>H', len(p)) + p
    return cars + b'\0' * (688 - len(cars)) + roads


# --- race tables in "/24" ------------------------------------------------------------------------

# the track distance (rows) of each of the 36 road rows on screen, nearest first
ROW_DISTANCES = [517 // (36 - r) - 14 for r in range(36)]
# the scale of a depth index (256 at the nearest road row), also for cars behind the view
CURVE_SCALE = [256 * (d + 1) // ROAD_ROWS for d in range(64)]
# the tangent of the road's heading, indexed by the cosine (0..256)
TANGENTS = [(1 << 26) // max(i, 1) for i in range(257)]

LEFT, RIGHT, STRAIGHT, END_OF_LAP = 0, 1, 2, 3
NONE = 255


def record(direction, rows, curve=0, hill=0, left=NONE, right=NONE):
    word = (hill & 255) << 24 | direction << 20 | rows << 8 | curve
    return [word - (1 << 32) if word >> 31 else word, left, right]


# roadside patterns (table 15): records of [frame set, lateral offset, repeat count, gap in rows]
PATTERNS = [[-1, 0, 1, 50],
            [1, 520, 1, 40],
            [3, 470, 1, 24],
            [2, 490, 2, 30, 1, 560, 1, 30],
            [4, 500, 1, 90, -1, 0, 1, 150]]

# each track: the start straight, long enough to fill the road ring from the pole (892 rows) on,
# then sections of (direction, rows, curve value, hill, left pattern, right pattern)
TRACK_SECTIONS = [
    [(LEFT, 500, 82, 10, 1, 2), (STRAIGHT, 900, 0, 0, 3, 1), (RIGHT, 400, 104, -10, 2, 3),
     (STRAIGHT, 700, 0, 20, 1, 1), (LEFT, 600, 60, 0, 3, 2), (RIGHT, 500, 82, -20, 2, 4),
     (STRAIGHT, 800, 0, 0, 4, 1), (LEFT, 300, 104, 0, 2, 2), (STRAIGHT, 1000, 0, 10, 1, 3),
     (RIGHT, 600, 60, 0, 3, 1), (STRAIGHT, 500, 0, 0, 2, 2)],
    [(RIGHT, 300, 60, 0, 2, 2), (LEFT, 300, 60, 10, 3, 3), (STRAIGHT, 1200, 0, -10, 1, 4),
     (RIGHT, 700, 104, 0, 2, 1), (STRAIGHT, 600, 0, 20, 3, 3), (LEFT, 400, 82, 0, 1, 2),
     (RIGHT, 400, 82, -20, 2, 1), (STRAIGHT, 1100, 0, 0, 4, 4), (LEFT, 800, 60, 10, 3, 2)],
    [(STRAIGHT, 600, 0, 10, 1, 1), (LEFT, 400, 104, 0, 2, 3), (RIGHT, 400, 104, 0, 3, 2),
     (STRAIGHT, 900, 0, -10, 4, 1), (LEFT, 900, 82, 0, 1, 3), (STRAIGHT, 700, 0, 0, 2, 2),
     (RIGHT, 500, 60, 20, 3, 1), (LEFT, 300, 82, -20, 1, 2), (STRAIGHT, 800, 0, 0, 4, 4),
     (RIGHT, 400, 104, 0, 2, 3)],
]


def track_path(t):
    sections = TRACK_SECTIONS[t % len(TRACK_SECTIONS)]
    path = record(STRAIGHT, 1400, 0, 0, 2, 2)
    for direction, rows, curve, hill, left, right in sections[t // len(TRACK_SECTIONS):] + \
            sections[:t // len(TRACK_SECTIONS)]:
        path += record(direction, rows, curve, hill, left, right)
    return [path + record(END_OF_LAP, 0)]


# --- MIDI ---------------------------------------------------------------------------------------

def midi(notes, length=48):
    events = b'\0\xff\x51\x03\x07\xa1\x20'
    for n in notes:
        events += b'\0\x90' + bytes([n, 100]) + bytes([length]) + b'\x80' + bytes([n, 0])
    events += b'\0\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(events)) + events


def main():
    os.makedirs(OUT, exist_ok=True)
    write('24', string_table() + tables_block(tables()))
    write('4', font_sheet())
    write('10', intro_sheet())
    write('13', menu_sheet())
    write('12', png(132, 176, [0x102040]))
    write('9', png(132, 176, [0x401020]))
    write('15', png(132, 100, [0x204060]))
    write('25', midi([60, 64, 67, 72, 67, 64, 60]))
    write('11', midi([67, 65, 64, 62, 60, 62, 64, 65]))
    write('21', midi([72], 24))
    write('23', midi([84], 48))
    write('22', midi([40, 38], 12))
    write('8', race_sheet())
    write('3', car_sheet())
    write('14', palettes())
    for name, colour in [('5', 0x6080a0), ('6', 0x807060), ('7', 0xa09070)]:
        write(name, png(128, 40, [colour]))
    for name, colour in [('19', 0x305030), ('20', 0x807050)]:
        write(name, png(128, 16, [colour]))
    # race HUD: the top bar, the marker strip and the bar below it, the results background
    write('16', png(132, 28, [0x202020]))
    write('17', png(132, 8, [0x303030]))
    write('18', png(132, 10, [0x202020]))
    write('1', png(132, 176, [0x102040]))


if __name__ == '__main__':
    main()
