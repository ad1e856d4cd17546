package pl.draterel.store_logger.standin;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * STAND-IN for the LB-523 / LB-533 Wi-Fi loggers (the "lbxs" UDP protocol) that the app talks to in
 * Wi-Fi mode (module type 0) through unnamed.UdpServer. It is not part of the app.
 *
 * It builds 0x81 live frames and 0x41/0x89 archive pages exactly as model.LBData.fromBytes /
 * parseFrame / parseDataV1 / parseDataV2 / parseDataV3 read them (header TLVs, model title, device
 * id, optional name, 4-byte session tag, payload, device time in seconds since 2012-01-01, and a
 * last byte that makes the byte sum 0), and it obeys the app's answers: 0x82 time sync, 0x85
 * config / rename / Wi-Fi wake-up, 0x84 sleep and 0x89 page requests (answered with archive pages).
 *
 * The app binds its port on all addresses and answers to the sender's address at that same port
 * number, so the simulator must run on another address: start it inside a network namespace (see
 * stubs/netns.sh and the README):
 *
 *   ip netns exec lbsim java -cp CLASSES pl.draterel.store_logger.standin.LoggerSimulator \
 *       APP_IP PORT PERIOD_S id:LB-523:mode:name [id:LB-533:0:name ...] [--skew=S] [--history=MIN]
 *       [--bad-checksum=ID]
 *
 * --skew puts the device clocks S seconds off (the app answers with a time sync), --history gives
 * each device MIN minutes of stored records (the app catches up on them with page requests), and
 * --bad-checksum=ID sends device ID's frames with a wrong last byte (the app must drop them).
 */
public class LoggerSimulator {
    public static final int EPOCH_2012 = 1325376000;
    public static final Charset CP1250 = Charset.forName("windows-1250");

    /** One simulated logger. Values are in tenths like on the wire. */
    public static class Device {
        public int id;
        public String title;
        public String name = "";
        public int mode;                       // LB-523: 0 = T2, 1 = humidity, 2 = door
        public byte[] session = new byte[4];
        public int clockOffset;                // device clock = now + clockOffset (seconds)
        public int step = 1;                   // record interval, minutes
        public int samp = 1;
        public int wakeSeconds = 0;
        public int[] low = {-200, -200, -200, -200};
        public int[] high = {300, 300, 300, 300};
        public int humLow = 200, humHigh = 800;
        public int[] door = {0, 0};
        public int inputConfigs = 0xCF;        // LB-533: T1..T4 on, doors off
        public int[] temp = {215, 0, 0, 0};
        public int humidity = 455;
        public int[] counters = {0, 0};
        public int firstPage;
        /** History records: minute since 2012 and the channel values, oldest first. */
        public List<int[]> records = new ArrayList<>();
        public boolean sleeping;

        public Device(int id, String title, int mode, String name) {
            this.id = id;
            this.title = title;
            this.mode = mode;
            this.name = name;
            new Random(id).nextBytes(session);
            firstPage = is533() ? 2 : 4;
        }

        public boolean is533() {
            return title.contains("533");
        }

        public int deviceTime() {
            return (int) (System.currentTimeMillis() / 1000) + clockOffset;
        }

        /** Channels of one record: LB-523 has temperature (+ second value in mode 1/2), LB-533 the enabled inputs. */
        public int[] channels() {
            if (!is533()) {
                return mode == 0 ? new int[]{0} : new int[]{0, 4};
            }
            int n = 0;
            int[] c = new int[6];
            for (int i = 0; i < 6; i++) {
                if ((inputConfigs >> i & 1) == 1) {
                    c[n++] = i;
                }
            }
            return Arrays.copyOf(c, n);
        }

        public int valueOf(int channel) {
            if (channel < 4) {
                return temp[channel];
            }
            if (!is533()) {
                return mode == 1 ? humidity : counters[0];
            }
            return counters[channel - 4];
        }

        /** Adds one record per step minutes from minute 'from' to minute 'to' (since 2012). */
        public void fillHistory(int fromMinute, int toMinute) {
            for (int m = fromMinute; m <= toMinute; m += step) {
                int[] ch = channels();
                int[] r = new int[1 + ch.length];
                r[0] = m;
                for (int i = 0; i < ch.length; i++) {
                    r[1 + i] = valueOf(ch[i]) + (m % 7) - 3;
                }
                records.add(r);
            }
        }

        /** Page that holds record index i (20 records per page). */
        public int pageOf(int recordIndex) {
            return firstPage + recordIndex / 20;
        }

        public int currentPage() {
            return records.isEmpty() ? firstPage : pageOf(records.size() - 1);
        }
    }

    // ---------------------------------------------------------------- frame building

    /** Writes the header the app's parser expects and returns the offset where the payload starts. */
    static int writeHeader(ByteArrayOutputStream out, Device d, boolean withName, int pageNumber) {
        byte[] title = d.title.getBytes(CP1250);
        out.write(0);                       // command, set by the caller
        out.write(0x07);
        out.write(0);                       // length, set at the end
        out.write(0);
        out.write(0x0F);                    // model title
        out.write(title.length + 1);
        out.write(0x05);
        out.write(title, 0, title.length);
        out.write(new byte[]{0x0F, 0x03, 0x14, 0x00, 0x01}, 0, 5);
        out.write(0x0F);                    // device id TLV, id big-endian
        out.write(0x08);
        out.write(0x08);
        out.write(d.id >> 8 & 0xFF);
        out.write(d.id & 0xFF);
        out.write(new byte[5], 0, 5);
        if (withName && d.name != null && d.name.length() > 0) {
            byte[] name = d.name.getBytes(CP1250);
            out.write(0x0F);
            out.write(name.length + 1);
            out.write(0x06);
            out.write(name, 0, name.length);
        }
        out.write(0x06);                    // session tag, echoed back by the app
        out.write(0x04);
        out.write(d.session, 0, 4);
        out.write(new byte[]{0x0D, 0x02, 0x0E, 0x29}, 0, 4);
        out.write(new byte[]{0x0C, 0x02, 0x00, 0x01}, 0, 4);
        out.write(0x00);                    // end of tags
        out.write(pageNumber & 0xFF);       // read by parseDataV2 as the page number
        out.write(pageNumber >> 8 & 0xFF);
        return out.size();
    }

    static void le16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write(v >> 8 & 0xFF);
    }

    static byte[] finish(ByteArrayOutputStream out, int command, int sub) {
        out.write(0);                       // checksum place
        byte[] f = out.toByteArray();
        f[0] = (byte) command;
        f[1] = (byte) sub;
        f[2] = (byte) (f.length >> 8);
        f[3] = (byte) f.length;
        f[f.length - 1] = checksum(f);
        return f;
    }

    /** Last byte of a frame: minus the sum of all others, so that the byte sum is 0. */
    public static byte checksum(byte[] frame) {
        byte sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i];
        }
        return (byte) -sum;
    }

    /** A 0x81 live frame: parseDataV1 layout (LB-523) or parseDataV3 layout (LB-533). */
    public static byte[] buildLiveFrame(Device d) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeHeader(out, d, true, 0);
        int time = d.deviceTime() - EPOCH_2012;
        int embedded = Math.min(d.is533() ? 4 : 20, d.records.size());
        int newestMinute = embedded == 0 ? 0 : d.records.get(d.records.size() - 1)[0];
        if (!d.is533()) {
            int status = d.mode == 1 ? 1 : d.mode == 2 ? 0x8000 : 0;
            int alarms = 0;
            if (d.temp[0] < d.low[0]) alarms |= 1 << 5;
            if (d.temp[0] > d.high[0]) alarms |= 1 << 6;
            if (d.mode == 1 && d.humidity < d.humLow) alarms |= 1 << 7;
            if (d.mode == 1 && d.humidity > d.humHigh) alarms |= 1 << 8;
            le16(out, status);                                  // +0
            le16(out, alarms);                                  // +2
            le16(out, 0);                                       // +4
            le16(out, d.temp[0]);                               // +6
            le16(out, d.mode == 1 ? d.humidity : d.counters[0]); // +8
            le16(out, 0);                                       // +10
            le16(out, d.wakeSeconds);                           // +12
            le16(out, 0);                                       // +14
            le16(out, 0);                                       // +16
            le16(out, d.step | d.samp << 8);                    // +18
            le16(out, d.low[0]);                                // +20
            le16(out, d.high[0]);                               // +22
            le16(out, d.mode == 1 ? d.humLow : 0);              // +24
            le16(out, d.mode == 1 ? d.humHigh : d.door[0]);     // +26
            le16(out, 0);                                       // +28
            le16(out, 0);                                       // +30
            le16(out, time & 0xFFFF);                           // +32 device time
            le16(out, time >>> 16);                             // +34
            le16(out, d.currentPage());                         // +36 current page
            le16(out, 0);                                       // +38
            for (int i = 0; i < 4; i++) le16(out, 0);           // +40..+47
            le16(out, newestMinute & 0xFFFF);                   // +48 newest record minute
            le16(out, (newestMinute >>> 16 & 0xFF) | embedded << 8); // +50
            for (int r = 0; r < embedded; r++) {                // +52 newest first
                int[] rec = d.records.get(d.records.size() - 1 - r);
                for (int c = 1; c < rec.length; c++) le16(out, rec[c]);
            }
        } else {
            int alarmStatus = 0;
            for (int i = 0; i < 4; i++) {
                if (d.temp[i] < d.low[i]) alarmStatus |= 1 << (2 * i);
                if (d.temp[i] > d.high[i]) alarmStatus |= 1 << (2 * i + 1);
            }
            le16(out, 0);                                       // +0 status
            le16(out, 0);                                       // +2 error flags
            le16(out, 0);                                       // +4
            le16(out, 0x1111);                                  // +6 marker
            le16(out, 0x00CC);                                  // +8 marker
            le16(out, alarmStatus);                             // +10
            le16(out, 0);                                       // +12
            for (int i = 0; i < 4; i++) le16(out, d.temp[i]);   // +14..+21
            le16(out, d.counters[0]);                           // +22
            le16(out, d.counters[1]);                           // +24
            le16(out, 0);                                       // +26
            le16(out, 0);                                       // +28
            le16(out, 100);                                     // +30 ratio
            le16(out, d.wakeSeconds);                           // +32
            le16(out, 0);                                       // +34
            le16(out, 0);                                       // +36
            le16(out, d.step | d.samp << 8);                    // +38
            for (int i = 0; i < 4; i++) {                       // +40..+55
                le16(out, d.low[i]);
                le16(out, d.high[i]);
            }
            le16(out, 0);                                       // +56
            le16(out, d.door[0]);                               // +58
            le16(out, 0);                                       // +60
            le16(out, d.door[1]);                               // +62
            for (int i = 0; i < 6; i++) le16(out, 0);           // +64..+75
            out.write(0);                                       // +76
            out.write(d.inputConfigs & 0x3F);                   // +77 enabled inputs
            le16(out, time & 0xFFFF);                           // +78 device time
            le16(out, time >>> 16);                             // +80
            le16(out, d.currentPage());                         // +82
            le16(out, 0);                                       // +84
            for (int i = 0; i < 3; i++) le16(out, 0);           // +86..+91
            le16(out, 0);                                       // +92
            le16(out, newestMinute & 0xFFFF);                   // +94
            le16(out, (newestMinute >>> 16 & 0xFF) | embedded << 8); // +96
            for (int r = 0; r < embedded; r++) {                // +98 newest first
                int[] rec = d.records.get(d.records.size() - 1 - r);
                for (int c = 1; c < rec.length; c++) le16(out, rec[c]);
            }
        }
        return finish(out, 0x81, 0x07);
    }

    /**
     * A 0x41/0x89 archive page in the parseDataV2 layout: page number, "last page" flag, sensor
     * mask, interval, start minute (24 bit), record count, 16-bit sum of the page bytes, values.
     * A page without records has a mask that parseDataV2 reads as "no data".
     */
    public static byte[] buildArchivePage(Device d, int page, boolean last) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeHeader(out, d, false, page);
        le16(out, last ? 1 : 0);
        int from = (page - d.firstPage) * 20;
        int count = Math.max(0, Math.min(20, d.records.size() - from));
        int[] ch = d.channels();
        int mask;
        if (d.is533()) {
            mask = count == 0 ? 0 : d.inputConfigs & 0x3F;
        } else {
            mask = count == 0 ? 0 : 0x80 | (d.mode == 0 ? 0 : 1);
        }
        int startMinute = count == 0 ? 0 : d.records.get(from)[0];
        ByteArrayOutputStream page8 = new ByteArrayOutputStream();
        page8.write(mask);
        page8.write(d.step);
        page8.write(startMinute & 0xFF);
        page8.write(startMinute >> 8 & 0xFF);
        page8.write(startMinute >> 16 & 0xFF);
        page8.write(count);
        page8.write(0);
        page8.write(0);
        for (int r = 0; r < count; r++) {
            int[] rec = d.records.get(from + r);
            for (int c = 1; c <= ch.length; c++) le16(page8, rec[c]);
        }
        byte[] p = page8.toByteArray();
        int sum = 0;
        for (int i = 0; i < p.length; i++) {
            if (i != 6 && i != 7) sum += p[i] & 0xFF;
        }
        p[6] = (byte) sum;
        p[7] = (byte) (sum >> 8);
        out.write(p, 0, p.length);
        return finish(out, 0x41, 0x89);
    }

    // ---------------------------------------------------------------- the app's answers

    /** What the simulator did with one command from the app. */
    public static final int NONE = 0, RESEND = 1, SLEEP = 2, PAGES = 3;

    /** Start page and count of the last 0x89 request. */
    public int[] lastPageRequest;
    public final List<String> journal = new ArrayList<>();

    /**
     * Applies one app frame [01 cmd 00 len | 06 04 session | 0D 02 0E 29 | 0C 02 00 01 |
     * 0F 05 05 "lbxs" | 00 | payload@26 | checksum] to the device and returns what to do next.
     */
    public int apply(Device d, byte[] f) {
        if (f.length < 27 || checksum(f) != f[f.length - 1]) {
            journal.add("bad frame");
            return NONE;
        }
        if (f[6] != d.session[0] || f[7] != d.session[1] || f[8] != d.session[2] || f[9] != d.session[3]) {
            journal.add("foreign session");
            return NONE;
        }
        int cmd = f[1] & 0xFF;
        int p = 26;
        switch (cmd) {
            case 0x82: {
                int t = (f[p] & 0xFF) | (f[p + 1] & 0xFF) << 8 | (f[p + 2] & 0xFF) << 16 | (f[p + 3] & 0xFF) << 24;
                d.clockOffset = t + EPOCH_2012 - (int) (System.currentTimeMillis() / 1000);
                journal.add("time " + t);
                return RESEND;
            }
            case 0x84:
                d.sleeping = true;
                journal.add("sleep");
                return SLEEP;
            case 0x89: {
                int start = (f[p] & 0xFF) | (f[p + 1] & 0xFF) << 8;
                int count = (f[p + 2] & 0xFF) | (f[p + 3] & 0xFF) << 8;
                lastPageRequest = new int[]{start, count};
                journal.add("pages " + start + " " + count);
                return PAGES;
            }
            case 0x85: {
                int kind = f[p] & 0xFF;
                if (kind == 0x80) {
                    int n = 0;
                    while (n < 32 && p + 2 + n < f.length - 1 && f[p + 2 + n] != 0) n++;
                    d.name = new String(f, p + 2, n, CP1250);
                    journal.add("name " + d.name);
                } else if (kind == 0x00) {
                    d.wakeSeconds = (f[p + 2] & 0xFF) | (f[p + 3] & 0xFF) << 8;
                    journal.add("wakeup " + d.wakeSeconds);
                } else if (kind == 0x05) {
                    d.step = f[p + 3] & 0xFF;
                    d.samp = f[p + 4] & 0xFF;
                    d.low[0] = (short) ((f[p + 5] & 0xFF) | f[p + 6] << 8);
                    d.high[0] = (short) ((f[p + 7] & 0xFF) | f[p + 8] << 8);
                    if (d.mode == 1) {
                        d.humLow = (short) ((f[p + 9] & 0xFF) | f[p + 10] << 8);
                        d.humHigh = (short) ((f[p + 11] & 0xFF) | f[p + 12] << 8);
                    } else if (d.mode == 2) {
                        d.door[0] = (short) ((f[p + 11] & 0xFF) | f[p + 12] << 8);
                    }
                    journal.add("config " + d.step + " " + d.samp + " " + d.low[0] + " " + d.high[0]);
                } else if (kind == 0x06) {
                    d.step = f[p + 2] & 0xFF;
                    d.samp = f[p + 3] & 0xFF;
                    for (int i = 0; i < 4; i++) {
                        d.low[i] = (short) ((f[p + 4 + 4 * i] & 0xFF) | f[p + 5 + 4 * i] << 8);
                        d.high[i] = (short) ((f[p + 6 + 4 * i] & 0xFF) | f[p + 7 + 4 * i] << 8);
                    }
                    for (int i = 0; i < 2; i++) {
                        d.door[i] = (short) ((f[p + 22 + 4 * i] & 0xFF) | f[p + 23 + 4 * i] << 8);
                    }
                    d.inputConfigs = f[p + 41] & 0xFF;
                    journal.add("config533 " + d.step + " " + d.samp + " " + d.low[0] + " " + d.high[0]);
                }
                return RESEND;
            }
            default:
                journal.add("unknown " + cmd);
                return NONE;
        }
    }

    // ---------------------------------------------------------------- UDP loop

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: LoggerSimulator APP_IP PORT PERIOD_S id:LB-523|LB-533:mode:name ... [--skew=S] [--history=MIN] [--bad-checksum=ID]");
            System.exit(2);
        }
        InetAddress app = InetAddress.getByName(args[0]);
        int port = Integer.parseInt(args[1]);
        int period = Integer.parseInt(args[2]);
        int skew = 0;
        int history = 0;
        int badChecksum = -1;
        List<Device> devices = new ArrayList<>();
        for (int i = 3; i < args.length; i++) {
            if (args[i].startsWith("--skew=")) {
                skew = Integer.parseInt(args[i].substring(7));
            } else if (args[i].startsWith("--history=")) {
                history = Integer.parseInt(args[i].substring(10));
            } else if (args[i].startsWith("--bad-checksum=")) {
                badChecksum = Integer.parseInt(args[i].substring(15));
            } else {
                String[] s = args[i].split(":", 4);
                devices.add(new Device(Integer.parseInt(s[0]), s[1], Integer.parseInt(s[2]), s.length > 3 ? s[3] : ""));
            }
        }
        int nowMinute = ((int) (System.currentTimeMillis() / 1000) - EPOCH_2012) / 60;
        for (Device d : devices) {
            d.clockOffset = skew;
            if (history > 0) {
                d.fillHistory(nowMinute - history, nowMinute);
            }
        }
        LoggerSimulator sim = new LoggerSimulator();
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(port));
        socket.setSoTimeout(200);
        long[] next = new long[devices.size()];
        int lastMinute = nowMinute;
        byte[] buf = new byte[512];
        System.out.println("LoggerSimulator up: " + devices.size() + " device(s) -> " + app.getHostAddress() + ":" + port);
        while (true) {
            long now = System.currentTimeMillis();
            int minute = ((int) (now / 1000) - EPOCH_2012) / 60;
            for (int i = 0; i < devices.size(); i++) {
                Device d = devices.get(i);
                if (minute != lastMinute && minute % d.step == 0) {
                    d.fillHistory(minute, minute);
                }
                if (now >= next[i]) {
                    byte[] frame = buildLiveFrame(d);
                    if (d.id == badChecksum) {
                        frame[frame.length - 1]++;
                    }
                    socket.send(new DatagramPacket(frame, frame.length, app, port));
                    System.out.println("sent live " + d.id + " " + d.title + " t=" + d.temp[0] + " name=" + d.name);
                    next[i] = now + period * 1000L;
                    d.temp[0] += (i % 2 == 0 ? 1 : -1);
                }
            }
            lastMinute = minute;
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                continue;
            }
            byte[] f = Arrays.copyOf(packet.getData(), packet.getLength());
            for (int i = 0; i < devices.size(); i++) {
                Device d = devices.get(i);
                if (f.length > 9 && f[6] == d.session[0] && f[7] == d.session[1] && f[8] == d.session[2] && f[9] == d.session[3]) {
                    int what = sim.apply(d, f);
                    System.out.println("got 0x" + Integer.toHexString(f[1] & 0xFF) + " for " + d.id + ": " + sim.journal.get(sim.journal.size() - 1));
                    if (what == RESEND) {
                        next[i] = System.currentTimeMillis() + 300;
                    } else if (what == PAGES) {
                        // a logger reads the pages from its memory before it answers: the app's
                        // main thread takes the frame that asked for them first
                        Thread.sleep(20);
                        int start = sim.lastPageRequest[0];
                        int count = sim.lastPageRequest[1];
                        for (int k = 0; k < count; k++) {
                            byte[] page = buildArchivePage(d, start + k, k == count - 1);
                            socket.send(new DatagramPacket(page, page.length, app, port));
                            if (k % 8 == 7) {
                                Thread.sleep(5);
                            }
                        }
                        System.out.println("sent pages " + start + ".." + (start + count - 1) + " for " + d.id);
                    }
                }
            }
        }
    }
}
