package com.mw2.recomp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Small Xbox 360 disc images (XISO, partition at 0), byte for byte the stand-in discs, so
 * game() and install() have the SHA-256 and size assets/discs.txt lists as the supported discs.
 */
final class TestDiscs {
    static final int SECTOR = 2048, TITLE_ID = 0x41560817, VERSION = 0x00020000;

    /** The supported game disc: default.xex (sector 34) and default_mp.xex (35), title id in their xex headers. */
    static byte[] game() {
        byte[] sp = xex("default"), mp = xex("default_mp");
        byte[] root = folder("default.xex", false, 34, sp.length, "default_mp.xex", false, 35, mp.length);
        return image(volume(root), root, sp, mp);
    }

    /** The supported install disc: content/0000000000000000/41560817/00000002/pack1/install.dat (one DLC pack). */
    static byte[] install() {
        byte[] data = "install data stand-in\n".repeat(64).getBytes(StandardCharsets.US_ASCII);
        byte[] d5 = folder("install.dat", false, 39, data.length);
        byte[] d4 = folder("pack1", true, 38, d5.length);
        byte[] d3 = folder("00000002", true, 37, d4.length);
        byte[] d2 = folder(String.format("%08X", TITLE_ID), true, 36, d3.length);
        byte[] d1 = folder("0000000000000000", true, 35, d2.length);
        byte[] root = folder("content", true, 34, d1.length);
        return image(volume(root), root, d1, d2, d3, d4, d5, data);
    }

    /** The game disc with one byte of default.xex's body changed: same size and layout, another hash. */
    static byte[] differing() {
        byte[] disc = game();
        disc[34 * SECTOR + 60] ^= 1;
        return disc;
    }

    /** The game disc ending before default_mp.xex's sector: it opens and names its files, copying fails. */
    static byte[] cutShort() {
        return Arrays.copyOf(game(), 35 * SECTOR);
    }

    /** Bytes that are no disc image. */
    static byte[] notImage() {
        return "not a disc image\n".repeat(100).getBytes(StandardCharsets.US_ASCII);
    }

    static File write(File dir, String name, byte[] bytes) throws IOException {
        dir.mkdirs();
        return Files.write(new File(dir, name).toPath(), bytes).toFile();
    }

    /** XEX2 header with one optional header 0x00040006 (execution info at 32, title id at 44), then a body. */
    static byte[] xex(String name) {
        ByteBuffer b = ByteBuffer.allocate(56).order(ByteOrder.BIG_ENDIAN);
        b.put("XEX2".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(0).putInt(0).putInt(0).putInt(1);
        b.putInt(0x00040006).putInt(32);
        b.putInt(0x1234ABCD).putInt(VERSION).putInt(VERSION).putInt(TITLE_ID).put(new byte[]{0, 0, 1, 1}).putInt(0);
        return concat(b.array(), (name + " stand-in executable\n").repeat(8).getBytes(StandardCharsets.US_ASCII));
    }

    /** A folder table from (name, directory, sector, size) groups; each entry's right child is the next one. */
    static byte[] folder(Object... items) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < items.length; i += 4) {
            String name = (String) items[i];
            int size = 14 + name.length(), padded = (size + 3) & ~3;
            int right = i + 4 < items.length ? (out.size() + padded) / 4 : 0;
            ByteBuffer e = ByteBuffer.allocate(padded).order(ByteOrder.LITTLE_ENDIAN);
            e.putShort((short) 0).putShort((short) right).putInt((Integer) items[i + 2]).putInt((Integer) items[i + 3]);
            e.put((byte) ((Boolean) items[i + 1] ? 0x10 : 0)).put((byte) name.length()).put(name.getBytes(StandardCharsets.US_ASCII));
            out.writeBytes(e.array());
        }
        return out.toByteArray();
    }

    /** The volume descriptor: magic, root folder at sector 33 and its size. */
    static byte[] volume(byte[] root) {
        ByteBuffer b = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN);
        return b.put("MICROSOFT*XBOX*MEDIA".getBytes(StandardCharsets.US_ASCII)).putInt(33).putInt(root.length).array();
    }

    /** Sectors from 32 on, one block each, each padded to whole sectors. */
    static byte[] image(byte[]... sectors) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[32 * SECTOR]);
        for (byte[] s : sectors) out.writeBytes(Arrays.copyOf(s, (s.length + SECTOR - 1) / SECTOR * SECTOR));
        return out.toByteArray();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
