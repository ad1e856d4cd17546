package pl.draterel.store_logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.Assert;
import org.robolectric.Shadows;

/**
 * Runs a stand-in from stubs/ (LoggerSimulator, LbxServerStub) as a separate java process inside a
 * network namespace made by stubs/netns.sh, so that it has its own address: the app binds its UDP
 * port on all addresses and answers to the peer's address at that same port number. Its output is
 * collected line by line.
 */
public class NetnsPeer {
    public final String name;
    public final String hostIp;
    public final String peerIp;
    private Process process;
    /**
     * The reader thread appends while the test thread reads, so every iteration over this list
     * must hold its lock.
     */
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());

    public NetnsPeer(String name, String hostIp, String peerIp) {
        this.name = name;
        this.hostIp = hostIp;
        this.peerIp = peerIp;
    }

    /**
     * GoogleApiAvailability (used by the service and UdpFrameServer to pick the location source)
     * throws unless the manifest carries the com.google.android.gms.version meta-data; it is put
     * into the test's package info when the manifest lacks it.
     */
    public static void playServicesMetaData(Context context) {
        PackageInfo info = Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        // Without package info there is nothing to patch, and the call leaves the context
        // untouched.
        if (info == null || info.applicationInfo == null) {
            return;
        }
        if (info.applicationInfo.metaData == null) {
            info.applicationInfo.metaData = new Bundle();
        }
        if (!info.applicationInfo.metaData.containsKey("com.google.android.gms.version")) {
            info.applicationInfo.metaData.putInt("com.google.android.gms.version", GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        }
    }

    static int sh(String... cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            // Reading all output before waitFor keeps the child from blocking on a full pipe,
            // which would leave waitFor waiting forever.
            p.getInputStream().readAllBytes();
            return p.waitFor();
        } catch (Exception e) {
            // A command that cannot even be started reads as exit status -1, so callers only need
            // to test for zero.
            return -1;
        }
    }

    static String script() {
        return new File("stubs/netns.sh").getAbsolutePath();
    }

    /** Makes the namespace (the test is skipped where namespaces cannot be made) and starts the class in it. */
    public void start(Class<?> main, String... args) throws Exception {
        // This removes a namespace left behind by an earlier run; its status is ignored because
        // usually there is none.
        sh("sh", script(), "down", name);
        Assert.assertTrue("network namespaces need root", sh("sh", script(), "up", name, hostIp, peerIp) == 0);
        List<String> cmd = new ArrayList<>();
        // The peer runs on this JVM's java binary and class path, so the stub classes compiled
        // with the tests are found.
        Collections.addAll(cmd, "ip", "netns", "exec", name,
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), main.getName());
        Collections.addAll(cmd, args);
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = r.readLine()) != null) {
                    output.add(line);
                }
            } catch (Exception ignored) {
            }
        });
        // As a daemon, a reader still blocked on the stream does not keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** The first output line containing text, or null. */
    public String line(String text) {
        // Iterating a synchronized list without its lock can throw ConcurrentModificationException
        // while the reader adds lines.
        synchronized (output) {
            for (String s : output) {
                if (s.contains(text)) {
                    return s;
                }
            }
        }
        return null;
    }

    public boolean said(String text) {
        return line(text) != null;
    }

    public String dump() {
        synchronized (output) {
            return String.join("\n", output);
        }
    }

    public void stop() {
        if (process != null) {
            process.destroy();
            try {
                // The process must be gone before the namespace is removed; an interrupt skips the
                // wait but still tears the namespace down.
                process.waitFor();
            } catch (InterruptedException ignored) {
            }
        }
        sh("sh", script(), "down", name);
    }
}
