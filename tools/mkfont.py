#!/usr/bin/env python3
"""Generate src/main/resources/res/font.kdmf for BitmapFont.load("res/font").

Usage (from the repository root, or anywhere):

    python3 tools/mkfont.py [--font PATH.pcf[.gz]] [--out PATH]

Standard library only.  The glyphs come from the 12-pixel face of the
WenQuanYi Bitmap Song font shipped by Debian's package xfonts-wqy
(apt-get install xfonts-wqy), read directly from its PCF file by the small
parser below; no other tool is needed.  By default the script looks in
/usr/share/fonts/X11/misc for wenquanyi_*.pcf[.gz] and uses the face whose
PIXEL_SIZE property is 12.

Character set: every character occurring in a string or char literal of any
src/main/java/*.java file (with \\uXXXX escapes and Java escape sequences
decoded), plus printable ASCII 0x20..0x7E, sorted by UTF-16 value.  Control
characters are skipped.  Glyphs are placed by their PCF metrics with the
baseline at a fixed row (BASELINE below).  ASCII uses the face's own glyphs;
the face is proportional, so a few (A M W ...) are wider than the 6 px
advance BitmapFont gives chars < 0x7F and touch their right neighbour.  Characters the face does not have are left out (the
game then draws the fallback glyph) and are listed as a warning.  One extra
glyph, a hollow box under U+FFFD, is appended last: BitmapFont uses the last
glyph for every character missing from the table.

File layout (as BitmapFont.load reads it):
    u8  glyphRows (12)
    u8  glyphCols (2: bytes per row, i.e. 16 px wide cells)
    u16 char count, big-endian
    count x u16 big-endian UTF-16 chars
    u8  narrow width (6, chars < 0x7F)
    u8  wide width (12, chars >= 0x7F)
    u8  line spacing (12)
    count*rows*cols glyph bytes, row-major, MSB = leftmost pixel
"""

import argparse
import glob
import gzip
import os
import struct
import sys

ROWS = 12          # glyph rows (cell height)
COLS = 2           # bytes per glyph row -> 16 px wide cell
NARROW_WIDTH = 6   # advance for chars < 0x7F
WIDE_WIDTH = 12    # advance for chars >= 0x7F
LINE_SPACING = 12  # getSpacing()
PIXEL_SIZE = 12
# Rows above the baseline.  The 12 px WenQuanYi ideographs have ascent 10 and
# descent 1; ASCII descenders (g j p q y J) go 2 below the baseline, so a
# baseline under row 9 fits both into 12 rows.  (The face's overall
# FONT_ASCENT/FONT_DESCENT, 12/3, are too tall for a 12-row cell.)
BASELINE = 10
FALLBACK_CHAR = 0xFFFD
FONT_DIR = "/usr/share/fonts/X11/misc"

REPO = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC_DIR = os.path.join(REPO, "src", "main", "java")
OUT_FILE = os.path.join(REPO, "src", "main", "resources", "res", "font.kdmf")


# --------------------------------------------------------------------------
# PCF reader
# --------------------------------------------------------------------------

PCF_PROPERTIES = 1 << 0
PCF_ACCELERATORS = 1 << 1
PCF_METRICS = 1 << 2
PCF_BITMAPS = 1 << 3
PCF_BDF_ENCODINGS = 1 << 5
PCF_BDF_ACCELERATORS = 1 << 8

PCF_GLYPH_PAD_MASK = 3
PCF_BYTE_MASK = 1 << 2          # set: MSB-first byte order
PCF_BIT_MASK = 1 << 3           # set: MSB-first bit order
PCF_SCAN_UNIT_MASK = 3 << 4
PCF_COMPRESSED_METRICS = 0x100


class Glyph:
    __slots__ = ("lsb", "rsb", "width", "ascent", "descent", "rows")


class PcfFont:
    def __init__(self, path):
        with open(path, "rb") as f:
            data = f.read()
        if data[:2] == b"\x1f\x8b":
            data = gzip.decompress(data)
        if data[:4] != b"\x01fcp":
            raise ValueError("%s: not a PCF file" % path)
        self.path = path
        self.data = data
        (ntables,) = struct.unpack_from("<i", data, 4)
        self.tables = {}
        for i in range(ntables):
            ttype, fmt, size, offset = struct.unpack_from("<iiii", data, 8 + 16 * i)
            self.tables[ttype] = (fmt, size, offset)
        self.props = self._read_properties()
        self._metrics = None
        self._bitmaps = None
        self._encoding = None

    # helpers ---------------------------------------------------------------
    def _table(self, ttype):
        if ttype not in self.tables:
            raise ValueError("%s: missing PCF table %d" % (self.path, ttype))
        fmt, size, offset = self.tables[ttype]
        (fmt2,) = struct.unpack_from("<i", self.data, offset)
        bo = ">" if fmt2 & PCF_BYTE_MASK else "<"
        return fmt2, bo, offset + 4

    def _read_properties(self):
        fmt, bo, pos = self._table(PCF_PROPERTIES)
        (nprops,) = struct.unpack_from(bo + "i", self.data, pos)
        pos += 4
        raw = []
        for _ in range(nprops):
            name_off, is_str, value = struct.unpack_from(bo + "ibi", self.data, pos)
            raw.append((name_off, is_str, value))
            pos += 9
        if nprops & 3:
            pos += 4 - (nprops & 3)
        (strsize,) = struct.unpack_from(bo + "i", self.data, pos)
        pos += 4
        strings = self.data[pos:pos + strsize]

        def cstr(off):
            end = strings.index(b"\0", off)
            return strings[off:end].decode("latin-1")

        props = {}
        for name_off, is_str, value in raw:
            props[cstr(name_off)] = cstr(value) if is_str else value
        return props

    def _read_metrics(self):
        fmt, bo, pos = self._table(PCF_METRICS)
        metrics = []
        if fmt & PCF_COMPRESSED_METRICS:
            (n,) = struct.unpack_from(bo + "h", self.data, pos)
            pos += 2
            for _ in range(n):
                b = self.data[pos:pos + 5]
                pos += 5
                metrics.append(tuple(x - 0x80 for x in b))
        else:
            (n,) = struct.unpack_from(bo + "i", self.data, pos)
            pos += 4
            for _ in range(n):
                metrics.append(struct.unpack_from(bo + "hhhhh", self.data, pos))
                pos += 12
        return metrics

    def _read_bitmaps(self):
        fmt, bo, pos = self._table(PCF_BITMAPS)
        (n,) = struct.unpack_from(bo + "i", self.data, pos)
        pos += 4
        offsets = struct.unpack_from(bo + "%di" % n, self.data, pos)
        pos += 4 * n
        sizes = struct.unpack_from(bo + "4i", self.data, pos)
        pos += 16
        pad = fmt & PCF_GLYPH_PAD_MASK
        unit = 1 << ((fmt & PCF_SCAN_UNIT_MASK) >> 4)
        blob = self.data[pos:pos + sizes[pad]]
        # Normalise to MSB-first bit order and MSB-first byte order.
        if not fmt & PCF_BIT_MASK:
            blob = bytes(int("{:08b}".format(b)[::-1], 2) for b in blob)
        if bool(fmt & PCF_BYTE_MASK) != bool(fmt & PCF_BIT_MASK) and unit > 1:
            blob = b"".join(blob[i:i + unit][::-1] for i in range(0, len(blob), unit))
        return offsets, 1 << pad, blob

    def _read_encoding(self):
        fmt, bo, pos = self._table(PCF_BDF_ENCODINGS)
        min2, max2, min1, max1, default = struct.unpack_from(bo + "5h", self.data, pos)
        pos += 10
        n = (max2 - min2 + 1) * (max1 - min1 + 1)
        idx = struct.unpack_from(bo + "%dH" % n, self.data, pos)
        return min2, max2, min1, max1, idx

    # public ----------------------------------------------------------------
    def glyph_index(self, code):
        if self._encoding is None:
            self._encoding = self._read_encoding()
        min2, max2, min1, max1, idx = self._encoding
        b1, b2 = code >> 8, code & 0xFF
        if not (min1 <= b1 <= max1 and min2 <= b2 <= max2):
            return None
        i = idx[(b1 - min1) * (max2 - min2 + 1) + (b2 - min2)]
        return None if i == 0xFFFF else i

    def glyph(self, code):
        """Return a Glyph (rows = list of ints, bit (w-1-x) = pixel x) or None."""
        gi = self.glyph_index(code)
        if gi is None:
            return None
        if self._metrics is None:
            self._metrics = self._read_metrics()
            self._bitmaps = self._read_bitmaps()
        lsb, rsb, width, ascent, descent = self._metrics[gi][:5]
        offsets, pad, blob = self._bitmaps
        w = rsb - lsb
        h = ascent + descent
        stride = ((w + 7) // 8 + pad - 1) // pad * pad
        rows = []
        for y in range(h):
            start = offsets[gi] + y * stride
            v = int.from_bytes(blob[start:start + stride], "big")
            rows.append(v >> (stride * 8 - w) if w > 0 else 0)
        g = Glyph()
        g.lsb, g.rsb, g.width, g.ascent, g.descent, g.rows = lsb, rsb, width, ascent, descent, rows
        return g


def find_face(pixel_size):
    candidates = sorted(glob.glob(os.path.join(FONT_DIR, "wenquanyi_*.pcf"))
                        + glob.glob(os.path.join(FONT_DIR, "wenquanyi_*.pcf.gz")))
    if not candidates:
        sys.exit("no WenQuanYi PCF fonts in %s (apt-get install xfonts-wqy)" % FONT_DIR)
    for path in candidates:
        font = PcfFont(path)
        if font.props.get("PIXEL_SIZE") == pixel_size:
            return font
    sys.exit("no WenQuanYi face with PIXEL_SIZE %d among %s" % (pixel_size, candidates))


# --------------------------------------------------------------------------
# Java literal scanner
# --------------------------------------------------------------------------

def unicode_unescape(src):
    """Translate \\uXXXX escapes the way javac does before lexing (JLS 3.3)."""
    out = []
    i, n = 0, len(src)
    while i < n:
        c = src[i]
        if c == "\\":
            # count this backslash run; only an odd-positioned backslash can start \\u
            j = i
            while j < n and src[j] == "\\":
                j += 1
            run = j - i
            if j < n and src[j] == "u" and run % 2 == 1:
                out.append("\\" * (run - 1))
                k = j
                while k < n and src[k] == "u":
                    k += 1
                hexs = src[k:k + 4]
                try:
                    out.append(chr(int(hexs, 16)))
                    i = k + 4
                    continue
                except ValueError:
                    out.append("\\")
                    i = j
                    continue
            out.append(src[i:j])
            i = j
            continue
        out.append(c)
        i += 1
    return "".join(out)


ESCAPES = {"b": "\b", "t": "\t", "n": "\n", "f": "\f", "r": "\r", "s": " ",
           '"': '"', "'": "'", "\\": "\\"}


def decode_literal_body(body):
    out = []
    i, n = 0, len(body)
    while i < n:
        c = body[i]
        if c == "\\" and i + 1 < n:
            d = body[i + 1]
            if d in ESCAPES:
                out.append(ESCAPES[d])
                i += 2
                continue
            if d in "01234567":
                j = i + 1
                limit = 3 if d in "0123" else 2
                while j < n and j - (i + 1) < limit and body[j] in "01234567":
                    j += 1
                out.append(chr(int(body[i + 1:j], 8)))
                i = j
                continue
            if d == "\n":      # text-block line continuation
                i += 2
                continue
        out.append(c)
        i += 1
    return "".join(out)


def java_literals(src):
    """Yield the decoded contents of every string/char literal in Java source."""
    src = unicode_unescape(src)
    i, n = 0, len(src)
    while i < n:
        c = src[i]
        if src.startswith("//", i):
            j = src.find("\n", i)
            i = n if j < 0 else j
        elif src.startswith("/*", i):
            j = src.find("*/", i + 2)
            i = n if j < 0 else j + 2
        elif src.startswith('"""', i):          # text block
            j = i + 3
            while j < n and not src.startswith('"""', j):
                j += 2 if src[j] == "\\" else 1
            yield decode_literal_body(src[src.find("\n", i) + 1:j])
            i = j + 3
        elif c == '"' or c == "'":
            j = i + 1
            while j < n and src[j] != c and src[j] != "\n":
                j += 2 if src[j] == "\\" else 1
            yield decode_literal_body(src[i + 1:j])
            i = j + 1
        else:
            i += 1


def collect_chars(src_dir):
    chars = set(chr(c) for c in range(0x20, 0x7F))
    files = sorted(glob.glob(os.path.join(src_dir, "*.java")))
    for path in files:
        with open(path, encoding="utf-8") as f:
            text = f.read()
        for lit in java_literals(text):
            chars.update(lit)
    return chars, files


# --------------------------------------------------------------------------
# Rendering
# --------------------------------------------------------------------------

def render(glyph, baseline):
    """Place a glyph in a ROWS x (COLS*8) cell: its ink starts `ascent` rows
    above row `baseline` (so every baseline is the top edge of that row) and
    its left bearing pixels from the left edge.

    A glyph that would stick out of the cell is moved inside it (returns True
    as the second value); only one taller than ROWS is clipped."""
    cell_w = COLS * 8
    w = glyph.rsb - glyph.lsb
    h = len(glyph.rows)
    x0 = min(max(glyph.lsb, 0), max(cell_w - w, 0))
    y0 = baseline - glyph.ascent
    y0 = max(min(y0, ROWS - h), 0)
    moved = y0 != baseline - glyph.ascent or x0 != glyph.lsb
    cell = [0] * ROWS
    shift = cell_w - x0 - w
    for y, bits in enumerate(glyph.rows):
        row = y0 + y
        if 0 <= row < ROWS:
            v = bits << shift if shift >= 0 else bits >> -shift
            cell[row] |= v & ((1 << cell_w) - 1)
    return cell, moved


def fallback_box():
    """Hollow box, 8 px wide and 9 px tall, standing on the baseline."""
    cell_w = COLS * 8
    cell = [0] * ROWS
    left, right, top, bottom = 2, 9, 1, 9
    for y in range(top, bottom + 1):
        for x in range(left, right + 1):
            if y in (top, bottom) or x in (left, right):
                cell[y] |= 1 << (cell_w - 1 - x)
    return cell


def cell_bytes(cell):
    return b"".join(v.to_bytes(COLS, "big") for v in cell)


def main():
    ap = argparse.ArgumentParser(description=__doc__.split("\n\n")[0])
    ap.add_argument("--font", help="PCF file (default: WenQuanYi face with PIXEL_SIZE 12)")
    ap.add_argument("--src", default=SRC_DIR, help="Java source dir (default: %(default)s)")
    ap.add_argument("--out", default=OUT_FILE, help="output file (default: %(default)s)")
    args = ap.parse_args()

    font = PcfFont(args.font) if args.font else find_face(PIXEL_SIZE)
    print("font: %s (%s, PIXEL_SIZE %s)"
          % (font.path, font.props.get("FONT"), font.props.get("PIXEL_SIZE")))

    chars, files = collect_chars(args.src)
    print("scanned %d Java files in %s" % (len(files), args.src))

    table = []
    missing = []
    skipped = []
    moved = []
    for ch in sorted(chars, key=ord):
        code = ord(ch)
        if code < 0x20 or 0x7F <= code < 0xA0:
            skipped.append(ch)
            continue
        if code > 0xFFFF or 0xD800 <= code <= 0xDFFF or code == FALLBACK_CHAR:
            missing.append(ch)
            continue
        g = font.glyph(code)
        if g is None:
            missing.append(ch)
            continue
        cell, was_moved = render(g, BASELINE)
        if was_moved:
            moved.append(ch)
        table.append((code, cell))

    table.append((FALLBACK_CHAR, fallback_box()))

    if len(table) > 0xFFFF:
        sys.exit("too many characters: %d" % len(table))

    out = bytearray()
    out += bytes([ROWS, COLS])
    out += struct.pack(">H", len(table))
    for code, _ in table:
        out += struct.pack(">H", code)
    out += bytes([NARROW_WIDTH, WIDE_WIDTH, LINE_SPACING])
    for _, cell in table:
        out += cell_bytes(cell)

    os.makedirs(os.path.dirname(os.path.abspath(args.out)), exist_ok=True)
    with open(args.out, "wb") as f:
        f.write(out)

    if moved:
        print("moved inside the cell (taller/wider than it allows at the baseline): %s"
              % " ".join(moved))
    if skipped:
        print("skipped control characters: %s"
              % " ".join("U+%04X" % ord(c) for c in skipped))
    if missing:
        print("WARNING: %d characters not in the font (drawn with the fallback glyph): %s"
              % (len(missing), " ".join("%s(U+%04X)" % (c, ord(c)) for c in missing)),
              file=sys.stderr)
    print("chars: %d (including fallback U+%04X)" % (len(table), FALLBACK_CHAR))
    print("wrote %s: %d bytes" % (args.out, len(out)))


if __name__ == "__main__":
    main()
