package R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import kotlin.Pair;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

/**
 * Reads the images of imported camo packs and writes the pack's PNGs.
 *
 * The game's own IWI textures (uncompressed, DXT1/3/5), DDS and TGA are decoded here; PNG, JPEG and
 * the other platform formats go through the platform hook the caller passes, and so does the PNG
 * encoding. Images are {@link RgbImage}s of packed ARGB.
 *
 * How an archive's images become camos ({@link #collectEntries}), by file name without extension:
 * - "_spc"/"_spec"/"_s" and "_col"/"_color"/"_colour"/"_c" are the camo's specular and colour maps,
 *   a name with "swatch" or "banner" its swatch or banner; normal maps ("_nml", "_n", "_nrm",
 *   "_normal") are not used. The camo is the name without that part, else the folder.
 * - "name_N" (or "N" in a folder) is frame N of camo "name" (or of the folder's camo).
 * - Every other image inside an .iwd is the skin of the weapon it is named after, for the camo the
 *   .iwd is named after ("tiger.iwd/images/ak47.iwi": weapon ak47 of camo tiger).
 * - Any other image is a camo of its own.
 */
public final class CamoCodec {
    private CamoCodec() {
    }

    private static final String[] IMAGE_EXTENSIONS = {".iwi", ".dds", ".tga", ".png", ".jpg", ".jpeg", ".bmp", ".webp", ".gif"};
    private static final String[] SPECULAR = {"spc", "spec", "s"};
    private static final String[] COLOUR = {"col", "color", "colour", "c"};
    private static final String[] NORMAL = {"nml", "n", "nrm", "normal"};
    /** The game's camos an imported one can replace; an id naming several gets the first listed. */
    private static final String[] GAME_CAMOS = {"red_tiger", "blue_tiger", "woodland", "digital", "desert", "arctic", "urban", "fall"};

    /** Whether a lower-case archive path names an image this codec or the platform can read. */
    public static boolean isImageFile(String path) {
        for (String ext : IMAGE_EXTENSIONS) {
            if (path.endsWith(ext)) return true;
        }
        return false;
    }

    /** Decodes one image; platform decodes what isn't IWI, DDS or TGA (null when it can't). */
    public static RgbImage decode(Function1<byte[], RgbImage> platform, PackFile f) throws DecodeException {
        byte[] b = f.bytes();
        RgbImage img;
        if (b.length >= 4 && b[0] == 'I' && b[1] == 'W' && b[2] == 'i') {
            img = decodeIwi(b);
        } else if (b.length >= 4 && b[0] == 'D' && b[1] == 'D' && b[2] == 'S' && b[3] == ' ') {
            img = decodeDds(b);
        } else if (f.path.endsWith(".tga")) {
            img = decodeTga(b);
        } else {
            img = platform.invoke(b);
        }
        if (img == null || img.width <= 0 || img.height <= 0) throw new DecodeException(f.path + " is not an image", 0);
        return img;
    }

    /**
     * A weapon skin as written for the game (at most 1024 px) and how much pattern it shows (the
     * brightness spread of its opaque pixels), so the most telling skin can stand for the camo.
     */
    public static Pair<RgbImage, Float> pickBest(RgbImage img) {
        RgbImage out = fit(img, 1024);
        double sum = 0, sumSq = 0;
        int n = 0;
        for (int p : out.pixels) {
            if ((p >>> 24) < 128) continue;
            double luma = 0.299 * ((p >> 16) & 255) + 0.587 * ((p >> 8) & 255) + 0.114 * (p & 255);
            sum += luma;
            sumSq += luma * luma;
            n++;
        }
        float score = n == 0 ? 0f : (float) Math.sqrt(Math.max(0, sumSq / n - (sum / n) * (sum / n)));
        return new Pair<>(out, score);
    }

    /** Scales down, keeping the aspect, so that neither side exceeds max; never scales up. */
    public static RgbImage fit(RgbImage img, int max) {
        int side = Math.max(img.width, img.height);
        if (side <= max) return img;
        int w = Math.max(1, (int) ((long) img.width * max / side));
        int h = Math.max(1, (int) ((long) img.height * max / side));
        return resample(img, 0, 0, img.width, img.height, w, h);
    }

    /** Exactly w×h: the largest centred part of the image with that aspect, scaled. */
    public static RgbImage cover(RgbImage img, int w, int h) {
        int cw = img.width;
        int ch = (int) Math.max(1, Math.round((double) cw * h / w));
        if (ch > img.height) {
            ch = img.height;
            cw = (int) Math.max(1, Math.min(img.width, Math.round((double) ch * w / h)));
        }
        return resample(img, (img.width - cw) / 2, (img.height - ch) / 2, cw, ch, w, h);
    }

    /** Writes the image as PNG (encoded by encode) to relPath under dir, making its folders. */
    public static void writeImage(File dir, Function1<RgbImage, byte[]> encode, RgbImage img, String relPath) {
        File out = new File(dir, relPath);
        out.getParentFile().mkdirs();
        FilesKt.writeBytes(out, encode.invoke(img));
    }

    /** Groups an archive's images into camos (see the class comment); names maps camo ids to display names. */
    public static List<CamoEntry> collectEntries(List<PackFile> files, String packName, Map names) {
        String packKey = folderFor(packName);
        if (packKey.isEmpty()) packKey = "camo";
        Map<String, Map<String, PackFile>> roles = new LinkedHashMap<>();
        Map<String, Map<String, PackFile>> skins = new LinkedHashMap<>();
        Map<String, TreeMap<Integer, PackFile>> frames = new LinkedHashMap<>();
        for (PackFile f : files) {
            String[] parts = f.path.split("/");
            String stem = StringsKt.substringBeforeLast(parts[parts.length - 1], '.', parts[parts.length - 1]);
            // The .iwd the image is in, else its folder ("images" is the folder of an .iwd's textures).
            String iwd = "";
            String folder = "";
            for (int i = parts.length - 2; i >= 0; i--) {
                if (parts[i].endsWith(".iwd") && iwd.isEmpty()) iwd = folderFor(parts[i].substring(0, parts[i].length() - 4));
                if (folder.isEmpty() && !parts[i].equals("images")) folder = folderFor(StringsKt.substringBeforeLast(parts[i], '.', parts[i]));
            }
            if (!iwd.isEmpty()) folder = iwd;
            if (folder.isEmpty()) folder = packKey;

            String role = null;
            String base = stem;
            if (stem.contains("swatch")) {
                role = "swatch";
                base = stem.replace("swatch", "");
            } else if (stem.contains("banner")) {
                role = "banner";
                base = stem.replace("banner", "");
            } else if (suffixed(stem, NORMAL) != null) {
                continue;
            } else if (suffixed(stem, SPECULAR) != null) {
                role = "specular";
                base = suffixed(stem, SPECULAR);
            } else if (suffixed(stem, COLOUR) != null) {
                role = "colour";
                base = suffixed(stem, COLOUR);
            }
            if (role != null) {
                String key = folderFor(base);
                if (key.isEmpty()) key = folder;
                roles.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(role, f);
                continue;
            }

            int us = stem.lastIndexOf('_');
            if (stem.matches("[0-9]+")) {
                frames.computeIfAbsent(folder, k -> new TreeMap<>()).put(Integer.parseInt(stem), f);
            } else if (us > 0 && stem.substring(us + 1).matches("[0-9]{1,6}") && !folderFor(stem.substring(0, us)).isEmpty()) {
                frames.computeIfAbsent(folderFor(stem.substring(0, us)), k -> new TreeMap<>()).put(Integer.parseInt(stem.substring(us + 1)), f);
            } else if (!iwd.isEmpty() && !folderFor(stem).isEmpty()) {
                skins.computeIfAbsent(iwd, k -> new TreeMap<>()).put(folderFor(stem), f);
            } else if (!folderFor(stem).isEmpty()) {
                frames.computeIfAbsent(folderFor(stem), k -> new TreeMap<>()).put(0, f);
            }
        }

        // One entry per camo, in the order the archive first names them.
        List<String> keys = new ArrayList<>(skins.keySet());
        for (String k : frames.keySet()) if (!keys.contains(k)) keys.add(k);
        for (String k : roles.keySet()) if (!keys.contains(k)) keys.add(k);
        List<CamoEntry> out = new ArrayList<>();
        for (String id : keys) {
            Object given = names.get(id);
            String name = given != null && !given.toString().isEmpty() ? given.toString() : nameFromFile(id);
            TreeMap<Integer, PackFile> f = frames.get(id);
            out.add(new CamoEntry(id, name,
                roles.getOrDefault(id, new LinkedHashMap<>()),
                skins.getOrDefault(id, new TreeMap<>()),
                f == null ? new ArrayList<>() : new ArrayList<>(f.values()),
                gameCamo(id)));
        }
        return out;
    }

    /** A readable name from a file name: last path part, separators as spaces, words capitalised. */
    public static String nameFromFile(String name) {
        String last = name.substring(name.lastIndexOf('/') + 1);
        StringBuilder out = new StringBuilder();
        for (String word : last.replace('_', ' ').replace('-', ' ').replace('.', ' ').trim().split(" +")) {
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /** A folder name for a pack or camo name: lower-case letters and digits, other runs as '_'; "" if none. */
    public static String folderFor(String name) {
        String slug = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_");
        return StringsKt.trim(slug, '_');
    }

    /** The stem without one of the suffixes ("_spc", or the suffix alone); null when it has none. */
    private static String suffixed(String stem, String[] suffixes) {
        for (String s : suffixes) {
            if (stem.equals(s)) return "";
            if (stem.endsWith("_" + s)) return stem.substring(0, stem.length() - s.length() - 1);
        }
        return null;
    }

    private static String gameCamo(String id) {
        for (String camo : GAME_CAMOS) {
            if (("_" + id + "_").contains("_" + camo + "_")) return camo;
        }
        return "";
    }

    /** Box-filters the w×h area at (x0, y0) of img into an nw×nh image. */
    private static RgbImage resample(RgbImage img, int x0, int y0, int w, int h, int nw, int nh) {
        int[] out = new int[nw * nh];
        for (int y = 0; y < nh; y++) {
            int sy0 = y0 + (int) ((long) y * h / nh);
            int sy1 = Math.max(sy0 + 1, y0 + (int) ((long) (y + 1) * h / nh));
            for (int x = 0; x < nw; x++) {
                int sx0 = x0 + (int) ((long) x * w / nw);
                int sx1 = Math.max(sx0 + 1, x0 + (int) ((long) (x + 1) * w / nw));
                long a = 0, r = 0, g = 0, b = 0;
                for (int sy = sy0; sy < sy1; sy++) {
                    for (int sx = sx0; sx < sx1; sx++) {
                        int p = img.pixels[sy * img.width + sx];
                        a += p >>> 24;
                        r += (p >> 16) & 255;
                        g += (p >> 8) & 255;
                        b += p & 255;
                    }
                }
                int n = (sy1 - sy0) * (sx1 - sx0);
                out[y * nw + x] = (int) (a / n) << 24 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
            }
        }
        return new RgbImage(nw, nh, out);
    }

    // ---- IWI: "IWi", version, header, then the mip levels smallest first (the full size is last) ----

    private static RgbImage decodeIwi(byte[] b) throws DecodeException {
        int version = b[3] & 255;
        int format, flags, w, h, header;
        if (version == 8) {
            if (b.length < 32) throw new DecodeException("short IWI header", 0);
            flags = le32(b, 4);
            format = b[8] & 255;
            w = le16(b, 10);
            h = le16(b, 12);
            header = 32;
        } else if (version == 5 || version == 6) {
            if (b.length < 28) throw new DecodeException("short IWI header", 0);
            format = b[4] & 255;
            flags = b[5] & 255;
            w = le16(b, 6);
            h = le16(b, 8);
            header = 28;
        } else {
            throw new DecodeException("IWI version " + version, 0);
        }
        if ((flags & 0xC) != 0) throw new DecodeException("cube or volume IWI", 0);  // 4 cubemap, 8 volume
        int size;
        switch (format) {
            case 1: size = w * h * 4; break;                                     // BGRA
            case 2: size = w * h * 3; break;                                     // BGR
            case 3: size = w * h * 2; break;                                     // luminance, alpha
            case 4: case 5: size = w * h; break;                                 // luminance / alpha
            case 0xB: size = ((w + 3) / 4) * ((h + 3) / 4) * 8; break;           // DXT1
            case 0xC: case 0xD: size = ((w + 3) / 4) * ((h + 3) / 4) * 16; break; // DXT3, DXT5
            default: throw new DecodeException("IWI format " + format, 0);
        }
        if (w <= 0 || h <= 0 || b.length - header < size) throw new DecodeException("truncated IWI", 0);
        int off = b.length - size;
        int[] px = new int[w * h];
        switch (format) {
            case 1:
                for (int i = 0; i < w * h; i++, off += 4) px[i] = argb(b[off + 3], b[off + 2], b[off + 1], b[off]);
                break;
            case 2:
                for (int i = 0; i < w * h; i++, off += 3) px[i] = argb((byte) 255, b[off + 2], b[off + 1], b[off]);
                break;
            case 3:
                for (int i = 0; i < w * h; i++, off += 2) px[i] = argb(b[off + 1], b[off], b[off], b[off]);
                break;
            case 4:
                for (int i = 0; i < w * h; i++, off++) px[i] = argb((byte) 255, b[off], b[off], b[off]);
                break;
            case 5:
                for (int i = 0; i < w * h; i++, off++) px[i] = argb(b[off], (byte) 255, (byte) 255, (byte) 255);
                break;
            default:
                decodeBlocks(b, off, w, h, format - 0xB + 1, px);
        }
        return new RgbImage(w, h, px);
    }

    // ---- DDS: "DDS ", a 124-byte header, then the full-size level first ----

    private static RgbImage decodeDds(byte[] b) throws DecodeException {
        if (b.length < 128) throw new DecodeException("short DDS header", 0);
        int h = le32(b, 12);
        int w = le32(b, 16);
        int pfFlags = le32(b, 80);
        int fourCC = le32(b, 84);
        if (w <= 0 || h <= 0 || w > 16384 || h > 16384) throw new DecodeException("DDS size", 0);
        int[] px = new int[w * h];
        if ((pfFlags & 0x4) != 0) {  // DDPF_FOURCC
            int dxt;
            if (fourCC == 0x31545844) dxt = 1;        // "DXT1"
            else if (fourCC == 0x33545844) dxt = 2;   // "DXT3"
            else if (fourCC == 0x35545844) dxt = 3;   // "DXT5"
            else throw new DecodeException("DDS compression " + Integer.toHexString(fourCC), 0);
            if (b.length - 128 < ((w + 3) / 4) * ((h + 3) / 4) * (dxt == 1 ? 8 : 16)) throw new DecodeException("truncated DDS", 0);
            decodeBlocks(b, 128, w, h, dxt, px);
            return new RgbImage(w, h, px);
        }
        int bits = le32(b, 88);
        if ((pfFlags & 0x40) == 0 || (bits != 32 && bits != 24)) throw new DecodeException("DDS pixel format", 0);  // DDPF_RGB
        int bytes = bits / 8;
        int[] masks = {le32(b, 92), le32(b, 96), le32(b, 100), (pfFlags & 0x1) != 0 ? le32(b, 104) : 0};
        if (b.length - 128 < w * h * bytes) throw new DecodeException("truncated DDS", 0);
        for (int i = 0, off = 128; i < w * h; i++, off += bytes) {
            int v = bytes == 4 ? le32(b, off) : (b[off] & 255) | (b[off + 1] & 255) << 8 | (b[off + 2] & 255) << 16;
            px[i] = (masks[3] == 0 ? 255 : channel(v, masks[3])) << 24
                | channel(v, masks[0]) << 16 | channel(v, masks[1]) << 8 | channel(v, masks[2]);
        }
        return new RgbImage(w, h, px);
    }

    /** The 8-bit value of the bits of v under mask. */
    private static int channel(int v, int mask) {
        if (mask == 0) return 0;
        int shift = Integer.numberOfTrailingZeros(mask);
        long max = (mask & 0xFFFFFFFFL) >>> shift;
        return (int) ((((v & mask) & 0xFFFFFFFFL) >>> shift) * 255 / max);
    }

    // ---- TGA: 18-byte header; true-colour or grey, plain or run-length ----

    private static RgbImage decodeTga(byte[] b) throws DecodeException {
        if (b.length < 18) throw new DecodeException("short TGA header", 0);
        int idLength = b[0] & 255;
        int type = b[2] & 255;
        int w = le16(b, 12);
        int h = le16(b, 14);
        int depth = b[16] & 255;
        boolean topDown = (b[17] & 0x20) != 0;
        boolean grey = type == 3 || type == 11;
        if (b[1] != 0 || (type != 2 && type != 3 && type != 10 && type != 11)) throw new DecodeException("TGA type " + type, 0);
        if (grey ? depth != 8 : depth != 24 && depth != 32) throw new DecodeException("TGA depth " + depth, 0);
        int bytes = depth / 8;
        int[] px = new int[w * h];
        int off = 18 + idLength;
        int i = 0;
        try {
            while (i < w * h) {
                int count = 1;
                boolean run = false;
                if (type >= 10) {
                    int head = b[off++] & 255;
                    count = (head & 127) + 1;
                    run = (head & 128) != 0;
                }
                for (int k = 0; k < count && i < w * h; k++, i++) {
                    int p = grey ? argb((byte) 255, b[off], b[off], b[off])
                        : argb(bytes == 4 ? b[off + 3] : (byte) 255, b[off + 2], b[off + 1], b[off]);
                    if (!run || k == count - 1) off += bytes;
                    int row = i / w;
                    px[(topDown ? row : h - 1 - row) * w + i % w] = p;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new DecodeException("truncated TGA", 0);
        }
        return new RgbImage(w, h, px);
    }

    // ---- DXT (BC1/2/3) blocks of 4×4 pixels; dxt 1, 2 (DXT3) or 3 (DXT5) ----

    private static void decodeBlocks(byte[] b, int off, int w, int h, int dxt, int[] px) {
        int[] alpha = new int[16];
        int[] colours = new int[4];
        for (int by = 0; by < (h + 3) / 4; by++) {
            for (int bx = 0; bx < (w + 3) / 4; bx++) {
                if (dxt == 2) {
                    for (int i = 0; i < 16; i++) alpha[i] = ((b[off + i / 2] >> (i % 2 * 4)) & 15) * 17;
                    off += 8;
                } else if (dxt == 3) {
                    int a0 = b[off] & 255, a1 = b[off + 1] & 255;
                    long bits = 0;
                    for (int i = 0; i < 6; i++) bits |= (long) (b[off + 2 + i] & 255) << (8 * i);
                    for (int i = 0; i < 16; i++) {
                        int code = (int) (bits >> (3 * i)) & 7;
                        if (code == 0) alpha[i] = a0;
                        else if (code == 1) alpha[i] = a1;
                        else if (a0 > a1) alpha[i] = ((8 - code) * a0 + (code - 1) * a1) / 7;
                        else if (code < 6) alpha[i] = ((6 - code) * a0 + (code - 1) * a1) / 5;
                        else alpha[i] = code == 6 ? 0 : 255;
                    }
                    off += 8;
                }
                int c0 = le16(b, off), c1 = le16(b, off + 2);
                colours[0] = rgb565(c0);
                colours[1] = rgb565(c1);
                if (c0 > c1 || dxt != 1) {
                    colours[2] = mix(colours[0], colours[1], 2, 1, 3) | 0xFF000000;
                    colours[3] = mix(colours[0], colours[1], 1, 2, 3) | 0xFF000000;
                } else {
                    colours[2] = mix(colours[0], colours[1], 1, 1, 2) | 0xFF000000;
                    colours[3] = 0;  // transparent
                }
                int indices = le32(b, off + 4);
                off += 8;
                for (int i = 0; i < 16; i++) {
                    int x = bx * 4 + i % 4, y = by * 4 + i / 4;
                    if (x >= w || y >= h) continue;
                    int c = colours[(indices >>> (2 * i)) & 3];
                    px[y * w + x] = dxt == 1 ? c : (c & 0xFFFFFF) | alpha[i] << 24;
                }
            }
        }
    }

    private static int rgb565(int c) {
        int r = (c >> 11) & 31, g = (c >> 5) & 63, b = c & 31;
        return 0xFF000000 | (r << 3 | r >> 2) << 16 | (g << 2 | g >> 4) << 8 | (b << 3 | b >> 2);
    }

    /** (wa·a + wb·b) / d per colour channel; alpha 0. */
    private static int mix(int a, int b, int wa, int wb, int d) {
        int out = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            out |= ((((a >> shift) & 255) * wa + ((b >> shift) & 255) * wb) / d) << shift;
        }
        return out;
    }

    private static int argb(byte a, byte r, byte g, byte b) {
        return (a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | (b & 255);
    }

    private static int le16(byte[] b, int off) {
        return (b[off] & 255) | (b[off + 1] & 255) << 8;
    }

    private static int le32(byte[] b, int off) {
        return (b[off] & 255) | (b[off + 1] & 255) << 8 | (b[off + 2] & 255) << 16 | (b[off + 3] & 255) << 24;
    }
}
