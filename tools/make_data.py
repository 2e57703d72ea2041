#!/usr/bin/env python3
# Writes the game's class-path resources into src/main/resources, in the binary layouts that
# GameCanvas reads: the string table and int tables ("/24", loadStringTable, readIntTable,
# readIntMatrix), sprite sheets (loadLevelHeaders + loadSectionData), palette lists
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


def one_part_sets(first, count, x=0, y=0):
    """count frame sets of one cell each, showing sprites first.. at (x, y)."""
    return [[[(x, y, first + k)]] for k in range(count)]


WHITE, BLACK = 0xffffff, 0x000000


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
        'Keys: 2 speed up, 8 brake, 4 and 6 steer, 5 select.\n'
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
    # their modes in saveData[78], which enterState uses to reselect them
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
    t = [int_table([]) for _ in range(15)]
    t[0] = int_table(sine())
    t[13] = int_table(MENUS)
    t[14] = int_table(SCRIPTS)
    return t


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


if __name__ == '__main__':
    main()
