#!/usr/bin/env python3
"""Writes every /res data file of the game into src/main/resources/res/ (placeholder data).

Usage: python3 tools/gen_res.py [OUTDIR]   (stdlib only; layouts: /work/shared/notes/resources.md)
Flat-colour PNGs, one-note MIDI files, one ani/spt template aliased into every slot, placeholder
texts, and a few small scenes:
  60 (new game): player at (60,230), chest at x 25, enemy at 150, exit at the right edge to scene 5,
     NPC zone just above the start (600.s2n), the whole map a zone that arms the exit (601.s2n)
  5  (boss stage): player and 1 boss; beating it within 15 s shows the result screen, then
     walking past x 200 shows a dialog, then the world map (stages 0-2 unlocked from level 5)
  1  (world-map stage 1): the right edge runs the ending (10.s2n), which returns to the title
  every other slot: a walkable map with only the player (world-map stages 0,6,12,...)
"""
import os, struct, sys, zlib

OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(
    os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "res")

# ------------------------------------------------------------------ byte helpers
def u8(v): return struct.pack("<B", v & 0xFF)
def s8(v): return struct.pack("<b", v)
def le16(v): return struct.pack("<h", v)
def le32(v): return struct.pack("<i", v)
def be16(v): return struct.pack(">h", v)
def be32(v): return struct.pack(">i", v)
def utf(s):                                    # DataInputStream.readUTF
    b = s.encode("utf-8"); assert "/#" not in s and len(b) < 65536
    return struct.pack(">H", len(b)) + b

def container(entries, alias=None):
    """LE archive: s32 count, count x s32 offset (from end of directory), data. A sentinel slot
    (= data length) is appended so the bounded reader knows each entry's size. alias maps
    slots -> entries (only for archives read with openResource, which ignores sizes)."""
    offs, pos = [], 0
    for e in entries:
        offs.append(pos); pos += len(e)
    if alias is not None:
        offs = [offs[a] for a in alias]
    offs.append(pos)
    return le32(len(offs)) + b"".join(le32(o) for o in offs) + b"".join(entries)

def png(w, h, rgb):                            # one plain colour, 8-bit palette PNG
    def chunk(t, d): return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    raw = (b"\0" + bytes(w)) * h
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0))
            + chunk(b"PLTE", bytes(rgb)) + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))

def midi(note):                                # format-0 SMF, one note
    trk = b"\x00\x90" + bytes([note]) + b"\x40\x60\x80" + bytes([note]) + b"\x00\x00\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(trk)) + trk

files = {}

# ------------------------------------------------------------------ images and sound
GREY, DARK, WHITE = (128, 128, 128), (20, 20, 60), (230, 230, 230)
logo_sizes = {0: (120, 40), 1: (240, 24), 2: (240, 160), 13: (120, 60), 14: (240, 320)}
files["logo.bin"] = container([png(120, 60, WHITE)] * 4)
files["logoPng.bin"] = container([png(*logo_sizes.get(i, (32, 32)), GREY) for i in range(15)])
files["cg.bin"] = container([png(240, 320, DARK), png(240, 134, (90, 30, 30)), png(240, 134, (30, 90, 30))])
files["sound.bin"] = container([midi(60 + i) for i in range(11)])            # 0..10
files["tilepngf.bin"] = container([png(32, 32, (60, 110, 60))])              # tileset 0: 2x2 tiles of 16
files["tilepngb.bin"] = container([png(240, 160, (40 + 30 * i, 40, 90)) for i in range(6)])  # stageType 0..5
for n in range(8):                                                           # spt 0..79 -> sptpng0..7
    files["sptpng%d.bin" % n] = container([png(240, 300, (10, 60, 10)) if (n, i) == (2, 4)
                                           else png(16, 16, (200, 180, 60)) for i in range(10)])

# ------------------------------------------------------------------ spt.bin / ani.bin (templates)
NFRAME, NIMG = 64, 4          # 64 frames of 16x16 at (0,0); 4 images (palette variants 0..3)
spt = u8(0) + u8(0) + le16(NFRAME) + (le16(0) + le16(0) + u8(16) + u8(16)) * NFRAME + s8(NIMG) + le16(0) + le16(0)
files["spt.bin"] = container([spt], alias=[0] * 80)

def ani(attack_box=None, poses=64, frames=4):
    """spt 0, one frame with one part; every pose has `frames` frames (all frame 0), a body box
    (-8,8,-32,0) and optionally an attack box (l,r,t,b)."""
    a = u8(0) + s8(0) + le16(1) + le16(1) + le16(0) + s8(-8) + s8(-16) + le16(poses)
    ext = s8(1) + b"".join(s8(v) for v in attack_box) if attack_box else s8(0)
    a += (s8(-8) + s8(8) + s8(-32) + s8(0) + ext + le16(frames) + bytes(frames)) * poses
    return a + le16(32) + le16(-32) + le16(16) + le16(-64)                    # cull extents
# ani 0 (player) gets an attack box reaching 40 px ahead; all others share the plain template
files["ani.bin"] = container([ani((0, 40, -32, 0)), ani()], alias=[0] + [1] * 79)

# ------------------------------------------------------------------ mapf.bin / scene.bin
COLS, ROWS, T = 16, 20, 16                   # 256 x 320 px (the camera hardly scrolls), 16 px tiles, no solid cells
mapf = u8(0) + s8(0) + le16(COLS) + le16(ROWS) + s8(T) + s8(T) + bytes(i % 4 for i in range(COLS * ROWS))
mapf += s8(T) + s8(T) + bytes(ROWS)          # physics cells = tiles, every row kind 0 (free)
files["mapf.bin"] = container([mapf])

def actor(typ, x, y, pose=0, group=0, b7=-1, name=0):
    """Actor record with 8 extra bytes (15 in all): [7] chest item / timed flag, [14] enemy name."""
    r = u8(typ) + le16(x) + le16(y) + u8(pose) + s8(group) + s8(b7) + bytes(6) + s8(name)
    return s8(len(r) - 7) + r

def trigger(behaviour, box, p22=0, p23=0, p24=0):
    """Trigger record: box = (left, top, right, bottom) world px; p22..p24 per behaviour."""
    l, t, r, b = box
    rec = u8(behaviour) + u8(0) + le16(l) + le16(t) + bytes(8) + b"".join(le16(v) for v in box)
    rec += s8(p22) + s8(p23) + s8(p24)
    return s8(len(rec) - 22) + rec

def scene(pools=(), triggers=(), actors=()):
    """Header (map 0), extra pools (type, count), triggers, actors (actor 0 = player)."""
    s = le16(0) + le16(0) + u8(0) + s8(0) + s8(0)
    s += u8(len(pools)) + b"".join(s8(t) + s8(0) + s8(n) for t, n in pools)
    s += s8(len(triggers)) + b"".join(triggers)
    acts = [actor(0, 60, 230)] + list(actors)
    return s + u8(len(acts)) + b"".join(acts)

CHEST_ITEM = 2                                 # RecordInfo index given by the chest
scenes = [
    scene(),                                                     # 0: player only (world-map stages etc.)
    scene(pools=[(37, 2), (16, 1)],                              # 1: scene 60, new game
          triggers=[trigger(0, (226, 150, 256, 310), p22=5),    #    exit (right edge) -> scene 5
                    trigger(5, (60, 150, 120, 170), p22=0),      #    NPC zone above the start -> 600.s2n
                    trigger(5, (0, 150, 256, 310), p22=1)],      #    whole map -> /res/601.s2n
          actors=[actor(37, 150, 230, name=0),                   #    enemy (Settings type 37)
                  actor(16, 25, 230, pose=6, b7=CHEST_ITEM)]),   #    chest (NpcActor, gives item 2)
    scene(pools=[(19, 1)], actors=[actor(19, 150, 230, name=1)],   # 2: scene 5 (boss, walker type 19)
          triggers=[trigger(5, (0, 150, 256, 310), p22=0)]),     #    whole map -> 50.s2n (timer)
    scene(triggers=[trigger(5, (226, 150, 256, 310), p22=0)]),   # 3: level 1, right edge -> 10.s2n
]
slots = [0] * 64
slots[60], slots[5], slots[1] = 1, 2, 3
files["scene.bin"] = container(scenes, alias=slots)

# ------------------------------------------------------------------ string.bin
def page(lines, per, x=10, y=40, lh=18):
    t = "\r\n".join(lines).encode("utf-16-le")
    return le16(len(lines)) + s8(per) + s8(x) + s8(y) + s8(lh) + le16(len(t)) + t

def table(rows, count_fmt=s8):
    return count_fmt(len(rows)) + b"".join(rows)

def unitdef(i):   # UnitDef.java: name, subtitle, label, type, tier, kind, range, color, icon,
                  # defense (grade), sockets, attack, cost (crit %), level, price; type 0 takes
                  # its element from the first gem, so any gem fits; 3 sockets each
    return (utf("Weapon %d" % i) + utf("Weapon %d subtitle" % i) + utf("Weapon %d label\r\nline 2" % i)
            + s8(0) + s8(i % 3) + s8(i) + s8(0) + be32(0xFFFFFF) + s8(20 + i) + s8(i % 5)
            + s8(3) + be16(10 + 5 * i) + s8(5) + s8(1) + be32(100 * (i + 1)))

def recinfo(i):   # RecordInfo.java: level(id), title, text, value, quality, category(1-based), count,
                  # stars, grade, flag, done, mode, icon(long text)
    return (s8(i) + utf("Item %d" % i) + utf("Item %d stats\r\nline 2" % i) + be16(20) + s8(0)
            + s8(1 if i < 2 else 3) + be32(50 * (i + 1)) + s8(17 + i) + s8(0) + s8(0) + s8(0) + s8(0)
            + utf("Item %d description" % i))

msgs = ["Message %d" % i for i in range(37)]
msgs[18:28] = ["Stage %d name" % i for i in range(10)]
msgs[8:9] = ["Stage 0 briefing"]
msgs[28:37] = ["Stage %d briefing" % i for i in range(1, 10)]
string = [
    page(["Help, page %d line %d" % (1 + i // 6, 1 + i % 6) for i in range(12)], 6),          # 0 help
    page(["About, line %d" % (i + 1) for i in range(4)], 6),                                 # 1 about
    table([unitdef(i) for i in range(14)]),                                                  # 2 UnitDef
    table([recinfo(i) for i in range(12)]),                                                  # 3 RecordInfo
    table([s8(l) + be32(30 * l) + be16(20 + 2 * l) + be16(l) + be16(100 + 10 * l) + be16(0)
           for l in range(1, 31)]),                                                          # 4 levels
    table([s8(0) + s8(1) + be32(30) + be32(1) + be32(20)]),       # 5 wave: path 0, score 1, exp, attack, hp
    table([s8(37) + s8(0), s8(19) + s8(0)]),                      # 6 enemy type -> path 0
    table([]),                                                    # 7 scene -> score (none: default 1)
    table([s8(0) + s8(100) + be16(3000 if n == 60 else 10) + s8(0) * 4
           for n in range(64)]),                                  # 8 drops per scene: gold only
    table([s8(0) + (s8(-1) + be16(100) + s8(-1) + s8(0)) * 3] * 9, u8),                      # 9 unit stats
    table([utf(m) for m in msgs], u8),                                                       # 10 messages
    table([utf("Label %d" % i) for i in range(94)]),                                         # 11 labels
    table([utf("Loading tip %d" % i) for i in range(3)]),                                    # 12 tips
]
files["string.bin"] = container(string)

# ------------------------------------------------------------------ scripts (/res/<10*scene+k>.s2n)
def sstr(s):                                   # script string, strFmt 0 = UTF
    return utf(s)

def header(once=0, op=6, value=0, count=0):    # strFmt 0, run-once flag, progress compare (6 = always)
    return s8(0) + u8(once) + s8(op) + be16(value) + be16(count)

def node(typ, *fields):
    """One node: type byte + payload. Fields: int -> s16, ('b', v) -> s8, str -> script string,
    bytes -> raw (e.g. child nodes of 13/15 followed by end())."""
    out = s8(typ)
    for f in fields:
        out += (sstr(f) if isinstance(f, str) else f if isinstance(f, bytes)
                else s8(f[1]) if isinstance(f, tuple) else be16(f))
    return out

def end(): return s8(14)                       # terminator of a 13/15 child list

def script(*nodes, **hdr): return header(count=len(nodes), **hdr) + b"".join(nodes)

def nested(*sections):                         # archive for type-25 nodes: BE count + BE offsets
    offs = [sum(map(len, sections[:i])) for i in range(len(sections))]
    return be32(len(sections)) + b"".join(be32(o) for o in offs) + b"".join(sections)

def scripts():
    """filename -> bytes; scene 60's triggers k run /res/60k.s2n (node types: ScriptCommand.java).
    Type-25 nodes read section n of nested(...) to the END of that file: one script per file."""
    def menu(kind, text): return node(7, 77, ("b", kind), text)   # title = label 77
    return {
        # NPC: a story dialog (key 0 closes it), then one menu after another; FIRE on the first
        # item opens its screen, RIGHT then FIRE leaves the menu.
        "600.s2n": script(node(6, 0, "Dialog title", "Story dialog text"),
                          menu(1, "Gold shop menu"), menu(7, "Socketing menu"), menu(11, "Save menu"),
                          node(9, 0, 100, 230, 0, 0), menu(9, "Return to the saved spot menu"),
                          menu(2, "World map menu")),
        "601.s2n": script(node(3, ("b", 0), 0, 0)),      # arms the exit once no enemy is left
        # Boss stage: a 15 s countdown; if it runs out with the boss alive, the player falls.
        # Once the boss is beaten and the result screen has closed, walking past x 200 shows a
        # dialog, and key 0 opens the world map. The dialog reads the keys still queued from
        # play, which the world map would otherwise take as choices.
        "50.s2n": script(node(22, ("b", 15)), node(12, 200, 0, 0, 0, 0),
                         node(6, 0, "Dialog title", "Boss beaten dialog text"), node(4)),
        "10.s2n": script(node(19)),                      # stage 1's right edge: the ending
    }

files.update(scripts())

# ------------------------------------------------------------------ write
os.makedirs(OUT, exist_ok=True)
total = 0
for name, data in sorted(files.items()):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)
    total += len(data)
print("%d files, %d bytes in %s" % (len(files), total, os.path.normpath(OUT)))
