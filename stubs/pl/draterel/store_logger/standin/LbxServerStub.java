package pl.draterel.store_logger.standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * STAND-IN for the LBX supervisor server (remote "TLB" upload server, UDP) that the app's
 * unnamed.UdpFrameServer (base unnamed.SenderBase) sends its data frames to. It is not part of the
 * app.
 *
 * It parses the app's frames ([81 07 len | TLVs ... 00 | body | checksum], byte sum 0), echoes the
 * app's tags 6 and 13, issues the commands 0x80-0x8B in turn (0x85 last: end of the exchange),
 * decodes the replies ('A' cmd len | TLVs | body: big-endian fields, cp1250 strings with a NUL,
 * times in seconds since 2015-01-01) and prints what it got.
 *
 * The app binds the LBX port number locally and sends to lbxIp:lbxPort, so the server runs in a
 * network namespace (stubs/netns.sh), e.g.
 *
 *   ip netns exec lbxsrv java -cp CLASSES pl.draterel.store_logger.standin.LbxServerStub PORT [--silent]
 *
 * With --silent it only receives and never answers (the app's timeout path).
 */
public class LbxServerStub {
    public static final int EPOCH_2015 = 1420070400;
    public static final Charset CP1250 = Charset.forName("windows-1250");

    /** Byte sum of all bytes but the last, negated. */
    public static byte checksum(byte[] f, int len) {
        byte sum = 0;
        for (int i = 0; i < len; i++) {
            sum += f[i];
        }
        return (byte) -sum;
    }

    public static boolean checksumOk(byte[] f) {
        int sum = 0;
        for (byte b : f) {
            sum += b;
        }
        return (sum & 0xFF) == 0;
    }

    /** A parsed app frame: command, header tags, body offset. */
    public static class Frame {
        public int first;
        public int command;
        public int length;
        public String type;
        public int guid;
        public byte[] tag6;
        public byte[] tag13;
        public String proxy;
        public int body;
        public byte[] bytes;

        public int u8(int off) {
            return bytes[off] & 0xFF;
        }

        public int u16be(int off) {
            return (bytes[off] & 0xFF) << 8 | bytes[off + 1] & 0xFF;
        }

        public int i32be(int off) {
            return (bytes[off] & 0xFF) << 24 | (bytes[off + 1] & 0xFF) << 16 | (bytes[off + 2] & 0xFF) << 8 | bytes[off + 3] & 0xFF;
        }

        /** Little-endian 16-bit slot n of the TLB data frame body. */
        public int slot(int n) {
            return (bytes[body + 2 * n] & 0xFF) | (bytes[body + 2 * n + 1] & 0xFF) << 8;
        }

        public int slot32(int n) {
            return slot(n) | slot(n + 1) << 16;
        }
    }

    /** Parses the header of an app frame; null when the length or the checksum is wrong. */
    public static Frame parse(byte[] data, int len) {
        if (len < 6) {
            return null;
        }
        byte[] f = Arrays.copyOf(data, len);
        Frame fr = new Frame();
        fr.bytes = f;
        fr.first = f[0] & 0xFF;
        fr.command = f[1] & 0xFF;
        fr.length = (f[2] & 0xFF) << 8 | f[3] & 0xFF;
        if (fr.length != len || !checksumOk(f)) {
            return null;
        }
        int i = 4;
        while (i < len - 1 && f[i] != 0) {
            int tag = f[i] & 0xFF;
            int l = f[i + 1] & 0xFF;
            byte[] v = Arrays.copyOfRange(f, i + 2, i + 2 + l);
            if (tag == 15 && l > 0 && v[0] == 5) {
                fr.type = new String(v, 1, l - 1, CP1250);
            } else if (tag == 15 && l == 5 && v[0] == 8) {
                fr.guid = (v[1] & 0xFF) << 24 | (v[2] & 0xFF) << 16 | (v[3] & 0xFF) << 8 | v[4] & 0xFF;
            } else if (tag == 6) {
                fr.tag6 = v;
            } else if (tag == 13) {
                fr.tag13 = v;
            } else if (tag == 10 && l > 2) {
                fr.proxy = new String(v, 2, l - 2, CP1250);
            }
            i += 2 + l;
        }
        fr.body = i + 1;
        return fr;
    }

    /** A server command: [01 cmd lenHi lenLo | 06 04 tag6 | 0D 02 tag13 | args | checksum]. */
    public static byte[] command(int cmd, byte[] tag6, byte[] tag13, byte[] args) {
        int len = 4 + 6 + 4 + args.length + 1;
        byte[] f = new byte[len];
        f[0] = 0x01;
        f[1] = (byte) cmd;
        f[2] = (byte) (len >> 8);
        f[3] = (byte) len;
        f[4] = 6;
        f[5] = 4;
        System.arraycopy(tag6 != null && tag6.length == 4 ? tag6 : new byte[]{1, 2, 3, 4}, 0, f, 6, 4);
        f[10] = 13;
        f[11] = 2;
        f[12] = tag13 != null && tag13.length == 2 ? tag13[0] : 0x22;
        f[13] = tag13 != null && tag13.length == 2 ? tag13[1] : 0x33;
        System.arraycopy(args, 0, f, 14, args.length);
        f[len - 1] = checksum(f, len - 1);
        return f;
    }

    public static byte[] ints(int... v) {
        byte[] b = new byte[v.length * 4];
        for (int i = 0; i < v.length; i++) {
            b[4 * i] = (byte) (v[i] >> 24);
            b[4 * i + 1] = (byte) (v[i] >> 16);
            b[4 * i + 2] = (byte) (v[i] >> 8);
            b[4 * i + 3] = (byte) v[i];
        }
        return b;
    }

    static String cstring(Frame f, int[] pos) {
        int start = pos[0];
        int end = start;
        while (end < f.bytes.length - 1 && f.bytes[end] != 0) end++;
        pos[0] = end + 1;
        return new String(f.bytes, start, end - start, CP1250);
    }

    /** Human-readable decoding of a data frame (first byte 0x81) or a reply ('A'). */
    public static String describe(Frame f) {
        StringBuilder sb = new StringBuilder();
        if (f.first == 0x81) {
            sb.append("DATA type=").append(f.type).append(" guid=").append(f.guid);
            sb.append(" interval=").append(f.slot(76));
            sb.append(" time=").append(f.slot32(77) + EPOCH_2015);
            sb.append(" configId=").append(f.slot(79)).append(" trackId=").append(f.slot32(80));
            sb.append(" recordId=").append(f.slot(82)).append(" reportId=").append(f.slot(83));
            sb.append(" alarms=").append(Integer.toBinaryString(f.slot(0)));
            sb.append(" nodata=").append(Integer.toBinaryString(f.slot(8)));
            sb.append(" values=");
            for (int i = 0; i < 4; i++) sb.append((short) f.slot(16 + 2 * i) / 10f).append('/').append(f.slot(17 + 2 * i)).append(' ');
            sb.append("samples=").append(f.slot(90));
            if (f.proxy != null) sb.append(" proxy=").append(f.proxy);
            return sb.toString();
        }
        int p = f.body;
        sb.append("REPLY 0x").append(Integer.toHexString(f.command)).append(' ');
        int[] pos = {p};
        switch (f.command) {
            case 0x81:
                if (f.bytes.length - 1 - p <= 1) {
                    sb.append("no more tracks");
                    break;
                }
                sb.append("track=").append(f.i32be(p));
                pos[0] = p + 4;
                sb.append(" name=").append(cstring(f, pos));
                sb.append(" car=").append(cstring(f, pos));
                sb.append(" types=").append(f.u8(pos[0])).append(',').append(f.u8(pos[0] + 1));
                pos[0] += 30;
                sb.append(" ids=").append(f.i32be(pos[0])).append(',').append(f.i32be(pos[0] + 4));
                pos[0] += 120 + 30 + 240;
                sb.append(" open=").append(f.u16be(pos[0]));
                sb.append(" start=").append(f.i32be(pos[0] + 2) + EPOCH_2015);
                break;
            case 0x82:
                sb.append("names=");
                for (int i = 0; i < 30 && pos[0] < f.bytes.length - 1 && f.bytes[pos[0]] != 0; i++) {
                    sb.append(cstring(f, pos)).append(';');
                }
                break;
            case 0x83: {
                int n = f.u8(p);
                sb.append("samples=").append(n);
                int q = p + 1;
                for (int i = 0; i < Math.min(n == 255 ? 150 : n, 3); i++, q += 6) {
                    sb.append(" [").append(f.i32be(q) + EPOCH_2015).append(' ').append((short) f.u16be(q + 4) / 10f).append(']');
                }
                break;
            }
            case 0x86:
                sb.append("types=").append(f.u8(p)).append(',').append(f.u8(p + 1));
                sb.append(" ids=").append(f.i32be(p + 30)).append(',').append(f.i32be(p + 34));
                sb.append(" limits=").append((short) f.u16be(p + 180) / 10f).append("..").append((short) f.u16be(p + 182) / 10f);
                break;
            case 0x8b: {
                int n = f.u8(p);
                sb.append("gps=").append(n);
                if (n > 0) {
                    sb.append(" [").append(f.i32be(p + 1) + EPOCH_2015).append(' ')
                            .append(Float.intBitsToFloat(f.i32be(p + 5))).append(' ')
                            .append(Float.intBitsToFloat(f.i32be(p + 9))).append(']');
                }
                break;
            }
            default:
                sb.append("text=").append(cstring(f, pos));
        }
        return sb.toString();
    }

    /** The commands issued in turn after each data frame; 0x85 ends the exchange. */
    public static List<byte[]> plan(Frame data, int trackId) {
        List<byte[]> l = new ArrayList<>();
        byte[] t6 = data.tag6;
        byte[] t13 = data.tag13;
        l.add(command(0x81, t6, t13, ints(trackId, 0, 0)));
        l.add(command(0x82, t6, t13, ints(trackId)));
        byte[] a83 = new byte[13];
        System.arraycopy(ints(trackId), 0, a83, 0, 4);
        a83[4] = 0;
        l.add(command(0x83, t6, t13, a83));
        l.add(command(0x84, t6, t13, new byte[]{0}));
        l.add(command(0x86, t6, t13, new byte[0]));
        l.add(command(0x87, t6, t13, new byte[0]));
        l.add(command(0x88, t6, t13, new byte[0]));
        l.add(command(0x89, t6, t13, new byte[0]));
        l.add(command(0x8A, t6, t13, new byte[0]));
        l.add(command(0x8B, t6, t13, ints(trackId, 0, 0)));
        l.add(command(0x80, t6, t13, new byte[0]));
        l.add(command(0x85, t6, t13, new byte[0]));
        return l;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        boolean silent = args.length > 1 && args[1].equals("--silent");
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(port));
        socket.setSoTimeout(30000);
        byte[] buf = new byte[4096];
        System.out.println("LbxServerStub up on " + port + (silent ? " (silent)" : ""));
        List<byte[]> pending = new ArrayList<>();
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (SocketTimeoutException e) {
                continue;
            }
            Frame f = parse(p.getData(), p.getLength());
            if (f == null) {
                System.out.println("BAD FRAME (length/checksum) from " + p.getAddress().getHostAddress());
                continue;
            }
            try {
                System.out.println(describe(f));
            } catch (RuntimeException e) {
                System.out.println("SHORT FRAME 0x" + Integer.toHexString(f.first) + " 0x" + Integer.toHexString(f.command) + " (" + f.length + " bytes)");
                continue;
            }
            if (silent) {
                continue;
            }
            if (f.first == 0x81 && f.command == 0x07 && pending.isEmpty()) {
                pending = plan(f, Math.max(f.slot32(80), 0));
            } else if (f.first == 0x41 && f.command == 0x81 && f.bytes.length - 1 - f.body > 1 && pending.size() > 10) {
                // the first track the app found: ask about that one
                int id = f.i32be(f.body);
                pending = plan(f, id);
                pending.remove(0);
            }
            if (!pending.isEmpty()) {
                byte[] cmd = pending.remove(0);
                socket.send(new DatagramPacket(cmd, cmd.length, p.getAddress(), port));
                System.out.println("SENT 0x" + Integer.toHexString(cmd[1] & 0xFF));
            }
        }
    }
}
