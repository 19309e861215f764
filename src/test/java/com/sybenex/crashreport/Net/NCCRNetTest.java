/*
 * Feeds bytes through the monitored socket streams, NCCROutputStream and NCCRInputStream, and
 * checks which fields of an NCCRSocketStatistics they fill from HTTP request and response heads.
 * It then checks that NCCRNetworkMonitor.SaveNetMonitorData writes the collected stats to
 * NetMonitor.netrp and removes only those. Static switches are set through reflection and restored
 * before the test ends.
 */
package com.sybenex.crashreport.Net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sybenex.crashreport.NCCrashReporter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The monitored socket streams as an HTTPS client reads and writes through them, and the monitor's save. */
@RunWith(RobolectricTestRunner.class)
public class NCCRNetTest {
    /**
     * New for each test, since JUnit builds a fresh test instance per method.
     */
    NCCRSocketStatistics stat = new NCCRSocketStatistics();

    @Test
    public void theRequestHeadComesFromTheWrittenRangeOfAReusedBuffer() throws Exception {
        stat.host = "https://game.test";
        String stale = "GET /stale HTTP/1.1\r\n\r\n", head = "POST /score HTTP/1.1\r\nContent-Length: 5\r\n\r\n";
        // Only the range from offset stale.length() is parsed, so the stale request before it is
        // ignored. The URL is host plus path, and dataOutBytes is 5 from Content-Length, not the
        // head's byte count.
        new NCCROutputStream(new ByteArrayOutputStream(), stat).write((stale + head).getBytes(), stale.length(), head.length());
        assertEquals(Arrays.asList("POST", "https://game.test/score", 5L), Arrays.asList(stat.httpMethod, stat.url, stat.dataOutBytes));
    }

    @Test
    public void aFirstWriteWithoutAPathLeavesTheUrlEmpty() throws Exception {
        // "GET" with no path gives the method but an empty URL.
        new NCCROutputStream(new ByteArrayOutputStream(), stat).write("GET".getBytes(), 0, 3);
        assertEquals(Arrays.asList("GET", ""), Arrays.asList(stat.httpMethod, stat.url));
    }

    @Test
    public void theResponseHeadComesFromTheFirstReadThatHoldsData() throws Exception {
        InputStream in = new NCCRInputStream(response("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\n\r\nhi"), stat);
        byte[] buffer = new byte[64];
        // A zero-length read records nothing, so the head is parsed from the next read.
        assertEquals(0, in.read(buffer, 0, 0));
        int read = in.read(buffer, 0, 64);
        // dataInBytes equals the byte count that read returned.
        assertEquals(Arrays.asList(200, "text/html", (long) read), Arrays.asList(stat.httpStatusCode, stat.responseContentType, stat.dataInBytes));
    }

    @Test
    public void aCutStatusLineOrAContentTypeWithoutValueIsRecordedEmpty() throws Exception {
        // A status line cut before the code leaves the status at 0.
        new NCCRInputStream(response("HTTP/1.1"), stat).read(new byte[64], 0, 64);
        assertEquals(0, stat.httpStatusCode);
        NCCRSocketStatistics other = new NCCRSocketStatistics();
        // An empty Content-Type header gives an empty string.
        new NCCRInputStream(response("HTTP/1.1 204 No Content\r\nContent-Type:\r\n\r\n"), other).read(new byte[64], 0, 64);
        assertEquals(Arrays.asList(204, ""), Arrays.asList(other.httpStatusCode, other.responseContentType));
    }

    @Test
    public void saveClearsOnlyTheRequestsItCollected() throws Exception {
        set(NCCrashReporter.class, "isEnableNetMonitor", true);
        String folder = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        set(NCCRNetworkMonitor.class, "workPath", folder);
        NCCRSocketStatistics opened = new NCCRSocketStatistics();
        // Its toString adds another entry while the save is writing, standing in for a socket
        // another thread opens during the save.
        NCCRSocketStatistics done = new NCCRSocketStatistics() {
            @Override
            public String toString() {
                NCCRNetworkMonitor.stats.add(opened); // a socket another thread opens while the save runs
                return super.toString();
            }
        };
        done.url = "https://game.test/score";
        done.httpMethod = done.requestStartTime = done.responseEndTime = done.responseContentType = "x";
        NCCRNetworkMonitor.stats.add(done);
        assertTrue(NCCRNetworkMonitor.SaveNetMonitorData());
        assertTrue(new String(Files.readAllBytes(Paths.get(folder, "NetMonitor.netrp")), StandardCharsets.UTF_8).contains("game.test"));
        // Only the entry that arrived during the save is left.
        assertEquals(Arrays.asList(opened), NCCRNetworkMonitor.stats);
        // Static state is reset so later tests start clean.
        NCCRNetworkMonitor.stats.clear();
        set(NCCrashReporter.class, "isEnableNetMonitor", false);
    }

    static InputStream response(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // Sets a static field, hence the null owner.
        field.set(null, value);
    }
}
