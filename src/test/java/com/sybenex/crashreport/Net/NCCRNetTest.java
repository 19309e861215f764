package com.sybenex.crashreport.Net;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The monitored socket streams as an HTTPS client reads and writes through them. */
@RunWith(RobolectricTestRunner.class)
public class NCCRNetTest {
    NCCRSocketStatistics stat = new NCCRSocketStatistics();

    @Test
    public void theRequestHeadComesFromTheWrittenRangeOfAReusedBuffer() throws Exception {
        stat.host = "https://game.test";
        String stale = "GET /stale HTTP/1.1\r\n\r\n", head = "POST /score HTTP/1.1\r\nContent-Length: 5\r\n\r\n";
        new NCCROutputStream(new ByteArrayOutputStream(), stat).write((stale + head).getBytes(), stale.length(), head.length());
        assertEquals(Arrays.asList("POST", "https://game.test/score", 5L), Arrays.asList(stat.httpMethod, stat.url, stat.dataOutBytes));
    }

    @Test
    public void aFirstWriteWithoutAPathLeavesTheUrlEmpty() throws Exception {
        new NCCROutputStream(new ByteArrayOutputStream(), stat).write("GET".getBytes(), 0, 3);
        assertEquals(Arrays.asList("GET", ""), Arrays.asList(stat.httpMethod, stat.url));
    }

    @Test
    public void theResponseHeadComesFromTheFirstReadThatHoldsData() throws Exception {
        InputStream in = new NCCRInputStream(response("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\n\r\nhi"), stat);
        byte[] buffer = new byte[64];
        assertEquals(0, in.read(buffer, 0, 0));
        int read = in.read(buffer, 0, 64);
        assertEquals(Arrays.asList(200, "text/html", (long) read), Arrays.asList(stat.httpStatusCode, stat.responseContentType, stat.dataInBytes));
    }

    @Test
    public void aCutStatusLineOrAContentTypeWithoutValueIsRecordedEmpty() throws Exception {
        new NCCRInputStream(response("HTTP/1.1"), stat).read(new byte[64], 0, 64);
        assertEquals(0, stat.httpStatusCode);
        NCCRSocketStatistics other = new NCCRSocketStatistics();
        new NCCRInputStream(response("HTTP/1.1 204 No Content\r\nContent-Type:\r\n\r\n"), other).read(new byte[64], 0, 64);
        assertEquals(Arrays.asList(204, ""), Arrays.asList(other.httpStatusCode, other.responseContentType));
    }

    static InputStream response(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
