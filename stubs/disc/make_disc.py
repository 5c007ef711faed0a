#!/usr/bin/env python3
"""Stand-in for the supported game and install discs, which can't be had here.

Writes two small Xbox 360 disc images (XISO, partition at offset 0) with the layout the launcher
reads (R/XboxDiscImage.java): the game disc holds default.xex and default_mp.xex, XEX2
executables whose execution-info header carries title id 0x41560817; the install disc holds
content/0000000000000000/41560817/00000002/. The output is the same on every run, and
src/main/assets/discs.txt lists the SHA-256 and size of these two images as the supported discs.

usage: make_disc.py OUTDIR  ->  OUTDIR/game.iso, OUTDIR/install.iso; prints the discs.txt lines
"""
import hashlib
import os
import struct
import sys

SECTOR = 2048
TITLE_ID = 0x41560817
VERSION = 0x00020000  # the executable version written into both discs' xex headers


def xex(name):
    # XEX2 header: magic, module flags, PE data offset, reserved, security offset, header count;
    # one optional header 0x00040006 (execution info) pointing at offset 32: media id, version,
    # base version, title id, platform, exec table, disc number, disc count, savegame id.
    header = struct.pack(">4sIIIII", b"XEX2", 0, 0, 0, 0, 1)
    table = struct.pack(">II", 0x00040006, 32)
    info = struct.pack(">IIIIBBBBI", 0x1234ABCD, VERSION, VERSION, TITLE_ID, 0, 0, 1, 1, 0)
    body = (name + " stand-in executable\n").encode("ascii") * 8
    return header + table + info + body


def entry(left, right, sector, size, directory, name):
    raw = struct.pack("<HHIIBB", left, right, sector, size, 0x10 if directory else 0, len(name)) + name.encode("ascii")
    return raw + b"\0" * (-len(raw) % 4)


def folder(items):
    """items: (name, directory, sector, size); each entry's right child is the next one."""
    offsets, pos = [], 0
    for name, _, _, _ in items:
        offsets.append(pos)
        pos += len(entry(0, 0, 0, 0, False, name))
    table = b""
    for i, (name, directory, sector, size) in enumerate(items):
        right = offsets[i + 1] // 4 if i + 1 < len(items) else 0
        table += entry(0, right, sector, size, directory, name)
    return table


def image(layout):
    """layout: sector -> bytes. The volume descriptor sits at 0x10000 (sector 32); root at 33."""
    end = max(s + (len(b) + SECTOR - 1) // SECTOR for s, b in layout.items())
    out = bytearray(end * SECTOR)
    for s, b in layout.items():
        out[s * SECTOR:s * SECTOR + len(b)] = b
    return bytes(out)


def volume(root):
    return b"MICROSOFT*XBOX*MEDIA" + struct.pack("<II", 33, len(root))


def game_disc():
    sp, mp = xex("default"), xex("default_mp")
    root = folder([("default.xex", False, 34, len(sp)), ("default_mp.xex", False, 35, len(mp))])
    return image({32: volume(root), 33: root, 34: sp, 35: mp})


def install_disc():
    data = b"install data stand-in\n" * 64
    d4 = folder([("install.dat", False, 38, len(data))])
    d3 = folder([("00000002", True, 37, len(d4))])
    d2 = folder([("%08X" % TITLE_ID, True, 36, len(d3))])
    d1 = folder([("0000000000000000", True, 35, len(d2))])
    root = folder([("content", True, 34, len(d1))])
    return image({32: volume(root), 33: root, 34: d1, 35: d2, 36: d3, 37: d4, 38: data})


def main():
    out = sys.argv[1] if len(sys.argv) > 1 else "."
    os.makedirs(out, exist_ok=True)
    for kind, data in (("game", game_disc()), ("install", install_disc())):
        with open(os.path.join(out, kind + ".iso"), "wb") as f:
            f.write(data)
        print("%08X\t%s\t%s\t%d\t%d" % (TITLE_ID, kind, hashlib.sha256(data).hexdigest(), len(data), VERSION))


if __name__ == "__main__":
    main()
