#!/usr/bin/env python3
"""Writes the placeholder resources into src/main/resources: the packs "/l" and "/spr", the
title "/ti__en", the stage backgrounds "/bgc0" and "/bgc3" and the English text tables "/t__en".
The art is missing, so every image is a flat rectangle with a border, of the size its code draws.
Run it from the project root after changing a format or a value here."""
import math
import struct

OUT = "src/main/resources/"


def image(w, h, fill, border=0xFF000000, flag=0):
    return struct.pack(">bhhII", flag, w, h, 0xFF000000 | fill, border)


def strings(items):
    data = struct.pack(">h", len(items))
    for s in items:
        raw = s.encode("utf-8")
        data += struct.pack(">H", len(raw)) + raw
    return data


def wav(notes, rate=8000):
    samples = bytearray()
    for freq in notes:
        for i in range(rate // 8):
            samples.append(128 + int(60 * math.sin(2 * math.pi * freq * i / rate)))
    return (b"RIFF" + struct.pack("<I", 36 + len(samples)) + b"WAVEfmt "
            + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate, 1, 8)
            + b"data" + struct.pack("<I", len(samples)) + bytes(samples))


# "/l": the images, the sounds, the levels
images = [
    image(176, 48, 0xE05080),   # 0 title while loading
    image(120, 100, 0xF0B040),  # 1 loading art
    image(8, 8, 0x808080),      # 2 spare
    image(16, 8, 0x40C040),     # 3 bar
    image(16, 8, 0x204020),     # 4 bar background
    image(36, 220, 0x735A26),   # 5 board background, left of the board
    image(140, 40, 0x4A3A18),   # 6 hud, below the board
    image(10, 10, 0xFF4040),    # 7 menu pointer
    image(120, 90, 0x9090E0),   # 8 stage background slot
] + [image(8, 8, 0x808080)] * 6 + [  # 9-14 spare
    image(176, 30, 0xF0E0A0),   # 15 hint picture
    image(176, 30, 0xA0E0F0),   # 16 hint picture
    image(16, 16, 0x302838),    # 17 overlay tile
]
levels = struct.pack(">bb", 20, 14)
spots = [(2, 3), (4, 5), (1, 6), (5, 2), (3, 1)]
for level in range(14):
    types = 5 if level < 4 else 6 if level < 9 else 7 if level < 12 else 8
    levels += struct.pack(">bbhbbbbhh", types, 3, 6000 - level * 200, -(1 + level // 5),
                          -(1 + level // 7), 3, 2, 70, 20)
    cells = [y * 8 + x for x, y in spots[:level // 3]]
    if level >= 6:
        cells.append(7)  # a slot off the board: no obstacle
    levels += struct.pack(">b", len(cells)) + bytes(cells)
    levels += struct.pack(">bhhh", 3, 0, 300 + 30 * level, 600 + 30 * level)
sound = wav([523, 659, 784, 1047])
with open(OUT + "l", "wb") as f:
    f.write(struct.pack(">bb", len(images), 0) + b"".join(images) + b"\0")
    f.write(struct.pack(">bI", 1, len(sound)) + sound + levels)

for name, w, h, fill in [("ti__en", 176, 48, 0xD04070), ("bgc0", 120, 90, 0xF0D060),
                         ("bgc3", 120, 90, 0x70B0F0)]:
    with open(OUT + name, "wb") as f:
        f.write(image(w, h, fill))


# "/spr": the textures in four tints, then the sprite templates
def lighter(c):
    return sum(((c >> s & 255) + 255) // 2 << s for s in (0, 8, 16))


def texture(w, h, plain, second=None):
    second = plain if second is None else second
    return struct.pack(">hhIIII", w, h, *[0xFF000000 | c for c in
                                          (plain, lighter(plain), second, lighter(second))])


blocks = [(0xD02020, 0x802020), (0x20A020, 0x206020), (0x2040D0, 0x202080),
          (0xE0D020, 0xF08000), (0xA030C0, 0x602070), (0x20C0C0, 0xE0E0E0)]
textures = [texture(150, 18, 0xFFF0A0), texture(8, 8, 0xFFFFFF), texture(8, 8, 0x8C6A4C),
            texture(10, 5, 0xFFE040), texture(6, 8, 0xFFFFFF)]
textures += [texture(20, 20, plain, second) for plain, second in blocks]        # 5-10
textures += [texture(8, 20, 0xFFFFFF), texture(8, 20, 0x9C8A60), texture(12, 12, 0xFFFFFF),
             texture(12, 12, 0x9C8A60), texture(147, 11, 0x302010), texture(20, 20, 0x606060),
             texture(8, 8, 0xE0E0E0), texture(16, 16, 0xE07030), texture(20, 4, 0xFF2020),
             texture(12, 16, 0x3050A0)]                                          # 11-20


def sprite(*animations, ends=()):
    """ends: the animations that end after their last frame; the others loop."""
    data = struct.pack(">b", len(animations))
    for a, frames in enumerate(animations):
        data += struct.pack(">B", len(frames) + (0 if a in ends else 128))
        for tex, dx, dy in frames:
            data += struct.pack(">bbb", tex, dx, dy)
    return data


def steps(tex, dx, dys):
    return [(tex, dx, dy) for dy in dys]


sprites = [
    sprite([(1, 0, 0)], [(0, -75, -19)] * 4, [(1, -40 + 20 * k, 50) for k in range(4)]),  # menu
    sprite([(2, 0, 0), (2, 0, -8)]),                                            # frame
    sprite([(3, -5, -5)]),                                                      # pointer
    sprite(*[[(4, 8 * k - 4 * n, -4) for k in range(max(n, 1))] for n in range(15)]),  # level
    sprite(*[[(5 + a // 3, 0, 0)] * 4 for a in range(18)]),                     # block sheet
    sprite([(11, 0, 0)] * 2, [(11, 0, 0)] * 4, [(11, 0, 0)] * 4, [(12, 0, 0)] * 2,  # cursor
           steps(11, 0, [15, 10, 5, 0]), steps(11, 0, [-15, -10, -5, 0]), ends=(1, 2, 4, 5)),
    sprite([(13, -6, -12)] * 2, steps(13, -6, [-14, -16, -14, -12]),
           steps(13, -6, [-10, -8, -10, -12]), [(14, -6, -12)] * 2,
           [(13, -6 - k, -12) for k in range(4)], ends=(1, 2, 4)),              # status
    sprite([(15, -73, 0)]),                                                     # bar
    sprite([(16, 0, 0)] * 2, steps(16, 0, [-3, -5, -3, 0]), ends=(1,)),         # obstacle
    sprite([(17, 0, 0)]),                                                       # timer
    sprite(steps(18, -8, [-16, -17])),                                          # actor
    sprite(steps(19, -10, [2, 4])),                                             # picker
    sprite(steps(20, -6, [-16, -17])),                                          # climber
]
with open(OUT + "spr", "wb") as f:
    f.write(struct.pack(">B", len(textures)) + b"".join(textures))
    f.write(struct.pack(">h", len(sprites)) + b"".join(sprites))

# "/t__en": texts, then menuLabels, labelsPrimary and labelsSecondary
texts = [""] * 51
for i, s in {0: "Play", 1: "Scores", 2: "Options", 3: "Exit", 4: "Volume", 6: "Continue",
             7: "Restart", 9: "The trial is over. The full game has all 14 towns.", 14: "Back",
             15: "Select", 22: "Off", 23: "Yes", 24: "No", 31: "Please wait", 41: "Level",
             44: "New game", 45: "Total score", 46: "A saved game exists. Start a new one over it?",
             47: "Play with sound?", 50: "Quit the game?"}.items():
    texts[i] = s
hints = [
    "The lights of the valley have gone out, one by one.",
    "Fourteen towns wait in the dark.",
    "In each town, first find the keeper of the lamp.",
    "Then sort the coloured blocks of the power board.",
    "Slide a row or a column: three alike in a line burn away.",
    "Each burn fills the energy bar. When it is full, the town shines again.",
    "Last, climb the tower and light the beacon.",
    "Left and right choose a keeper, select asks for help.",
    "Arrows move the cursor, select turns it; slide the line with the other arrows.",
    "The board is powered. Now climb to the beacon.",
    "Hold up to climb.",
    "The town is bright again.",
    "On to the next town.",
    "The last beacon burns.",
    "The valley is full of light.",
    "The keepers thank you.",
    "The end. Thank you for playing!",
]
with open(OUT + "t__en", "wb") as f:
    f.write(strings(texts))
    f.write(strings(["Level select", "Stage 3: the tower", "Stage 1: the keepers",
                     "Stage 2: the board"]))
    f.write(strings(hints))
    f.write(strings(["Keepers", "Board", "Tower"]))
