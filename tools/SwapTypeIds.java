/*
 * Rewrites a packaged resource archive in place so that two type ids of package 0x7f trade places,
 * then brings the R.java files in line. main copies each zip entry into a temporary archive,
 * sending resources.arsc through arsc and each .xml entry through xml. Both edit the byte array in
 * place through a little-endian ByteBuffer and pass every resource id they find to sw. The pair to
 * swap lives in the static fields A and B, which main must set before any rewriting. Afterwards
 * the temporary archive replaces the input, and every 0x7f literal in each R.java under the given
 * root is remapped.
 */
import java.io.*;
import java.nio.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * aapt v1 insists that type id 0x01 is "attr" ("First type is not attr!"). This post-pass swaps two
 * type ids of package 0x7f (e.g. attr 0x01 <-> anim 0x03) everywhere they are encoded: resources.arsc
 * (type/typeSpec chunk ids, type-string order, every reference/attribute value, bag parents and keys),
 * every binary XML in the .ap_ (resource map, attribute and CDATA values) and the generated R.java files.
 * Usage: java SwapTypeIds.java <resources.ap_> <typeA hex> <typeB hex> <R.java root dir>
 */
public class SwapTypeIds {
    /**
     * The two type ids to exchange, parsed from the hex arguments; sw reads them, so they must be
     * set before arsc, xml or the R.java pass runs.
     */
    static int A, B;

    /**
     * Only ids with top byte 0x7f change, and only their type byte (bits 16-23) is replaced. With
     * A=1 and B=3, 0x7f010005 becomes 0x7f030005, while 0x7f020001 comes back unchanged.
     */
    static int sw(int id) {
        if ((id >>> 24) != 0x7f) return id;
        int t = (id >>> 16) & 0xff;
        if (t == A) return (id & 0xff00ffff) | (B << 16);
        if (t == B) return (id & 0xff00ffff) | (A << 16);
        return id;
    }

    /**
     * Only data types 0x01, 0x02, 0x07 and 0x08 get their data word remapped; any other type keeps
     * its data word.
     */
    static void value(ByteBuffer b, int off) { // Res_value: size u16, res0 u8, dataType u8, data u32
        int type = b.get(off + 3) & 0xff;
        if (type == 0x01 || type == 0x02 || type == 0x07 || type == 0x08) b.putInt(off + 4, sw(b.getInt(off + 4)));
    }

    static byte[] arsc(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int size = b.getInt(4);
        // Walks the top-level chunks from the end of the file header, stepping by each chunk's own
        // size at offset 4.
        for (int off = b.getShort(2) & 0xffff; off < size; off += b.getInt(off + 4)) {
            if ((b.getShort(off) & 0xffff) != 0x0200) continue; // package chunk
            int pkgId = b.getInt(off + 8);
            if (pkgId != 0x7f) continue;
            // Type id N names string N-1 in this pool, so exchanging the two index entries
            // exchanges the type names without moving any string data.
            int pool = off + b.getInt(off + 268); // typeStrings: swap entries A-1 and B-1
            int idx = pool + (b.getShort(pool + 2) & 0xffff);
            int oa = b.getInt(idx + 4 * (A - 1)), ob = b.getInt(idx + 4 * (B - 1));
            b.putInt(idx + 4 * (A - 1), ob);
            b.putInt(idx + 4 * (B - 1), oa);
            int end = off + b.getInt(off + 4);
            for (int p = off + (b.getShort(off + 2) & 0xffff); p < end; p += b.getInt(p + 4)) {
                int t = b.getShort(p) & 0xffff, h = b.getShort(p + 2) & 0xffff;
                // Both chunk kinds carry the type id at byte 8, but only 0x0201 chunks go on to
                // have their entries rewritten.
                if (t != 0x0201 && t != 0x0202) continue;
                int tid = b.get(p + 8) & 0xff;
                if (tid == A) b.put(p + 8, (byte) B); else if (tid == B) b.put(p + 8, (byte) A);
                if (t != 0x0201) continue;
                // The entry loop below indexes offsets densely by entry number, so a chunk flagged
                // otherwise stops the run.
                if ((b.get(p + 9) & 0x01) != 0) throw new IllegalStateException("sparse type chunk");
                int count = b.getInt(p + 12), start = b.getInt(p + 16);
                for (int e = 0; e < count; e++) {
                    int eo = b.getInt(p + h + 4 * e);
                    // An offset of -1 means the entry is absent.
                    if (eo == -1) continue;
                    int ep = p + start + eo, esize = b.getShort(ep) & 0xffff, flags = b.getShort(ep + 2) & 0xffff;
                    // Without flag 0x0001 the entry holds one value right after its header; with
                    // it, the entry is a map whose parent id is at +8 and count at +12, followed
                    // by 12-byte items of key then value.
                    if ((flags & 0x0001) == 0) { value(b, ep + esize); continue; }
                    b.putInt(ep + 8, sw(b.getInt(ep + 8))); // bag parent
                    int n = b.getInt(ep + 12);
                    for (int m = 0, mp = ep + esize; m < n; m++, mp += 12) {
                        b.putInt(mp, sw(b.getInt(mp))); // bag key (attr id)
                        value(b, mp + 4);
                    }
                }
            }
        }
        return data;
    }

    static byte[] xml(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // Anything shorter than a chunk header or not starting with chunk type 0x0003 is returned
        // untouched.
        if (data.length < 8 || b.getShort(0) != 0x0003) return data;
        int size = b.getInt(4);
        for (int off = b.getShort(2) & 0xffff; off < size; off += b.getInt(off + 4)) {
            int t = b.getShort(off) & 0xffff, h = b.getShort(off + 2) & 0xffff, end = off + b.getInt(off + 4);
            if (t == 0x0180) { // resource map
                // Each word of the resource map is an attribute id.
                for (int q = off + h; q < end; q += 4) b.putInt(q, sw(b.getInt(q)));
            } else if (t == 0x0102) { // start element
                int ext = off + h;
                int aStart = b.getShort(ext + 8) & 0xffff, aSize = b.getShort(ext + 10) & 0xffff, aCount = b.getShort(ext + 12) & 0xffff;
                // Each attribute's typed value sits 12 bytes into its record, after the namespace,
                // name and raw value words.
                for (int k = 0; k < aCount; k++) value(b, ext + aStart + k * aSize + 12);
            } else if (t == 0x0104) { // cdata
                value(b, off + h + 4);
            }
        }
        return data;
    }

    public static void main(String[] args) throws IOException {
        Path apk = Paths.get(args[0]);
        A = Integer.parseInt(args[1], 16);
        B = Integer.parseInt(args[2], 16);
        Path tmp = Paths.get(args[0] + ".tmp");
        try (ZipFile in = new ZipFile(apk.toFile()); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp))) {
            for (ZipEntry e : Collections.list(in.entries())) {
                byte[] d = in.getInputStream(e).readAllBytes();
                if (e.getName().equals("resources.arsc")) d = arsc(d);
                else if (e.getName().endsWith(".xml")) d = xml(d);
                ZipEntry n = new ZipEntry(e.getName());
                n.setMethod(e.getMethod());
                // Stored entries need size and CRC set before putNextEntry, since ZipOutputStream
                // requires them for STORED.
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(d);
                    n.setSize(d.length);
                    n.setCompressedSize(d.length);
                    n.setCrc(crc.getValue());
                }
                out.putNextEntry(n);
                out.write(d);
                out.closeEntry();
            }
        }
        Files.move(tmp, apk, StandardCopyOption.REPLACE_EXISTING);
        Pattern id = Pattern.compile("0x7f[0-9a-f]{6}");
        List<Path> rs;
        try (Stream<Path> s = Files.walk(Paths.get(args[3]))) {
            rs = s.filter(p -> p.getFileName().toString().equals("R.java")).collect(Collectors.toList());
        }
        for (Path r : rs) {
            // Each match is replaced by its swapped id as eight lowercase hex digits; the pattern
            // only matches lowercase hex.
            Matcher m = id.matcher(Files.readString(r));
            StringBuilder sb = new StringBuilder();
            while (m.find()) m.appendReplacement(sb, String.format("0x%08x", sw((int) Long.parseLong(m.group().substring(2), 16))));
            m.appendTail(sb);
            Files.writeString(r, sb.toString());
        }
    }
}
