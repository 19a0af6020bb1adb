#!/usr/bin/env python3
"""Writes the plain page images of the sample editions: one solid colour per PNG."""
import struct, zlib

def png(path, w, h, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))

colours = {1001: (200, 16, 46), 1002: (30, 90, 160), 1003: (40, 140, 70)}
for catalog, rgb in colours.items():
    for page in range(1, 4):
        shade = tuple(min(255, c + 40 * (page - 1)) for c in rgb)
        png("demo/%d/thumb_%d.png" % (catalog, page), 96, 128, shade)
        png("demo/%d/backdrop_%d.png" % (catalog, page), 768, 1024, (250, 250, 245))
    png("demo/%d/img_%d.png" % (catalog, catalog), 320, 240, rgb)
png("cover.png", 96, 128, (120, 120, 120))
