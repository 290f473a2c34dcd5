/*
 * Drives UploadRequest end to end through UploadServer. Each case builds a multipart body, posts
 * it to a fresh local Jetty instance, then inspects either the recorded UploadSession, monitor and
 * session timeouts, or the error code of a refusal. Cases cover mixed fields and files, non-ASCII
 * names, a CRLF split across the read buffer, a quoted boundary, size limits, a wrong content type
 * and a missing temp folder.
 */
package brarerix.dextupload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UploadRequestTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private UploadServer server;

    @Before
    public void start() throws Exception
    {
        server = new UploadServer();
        // These are the default settings; a case may replace the consumer before it posts.
        server.settings = r -> r.setTempPath(folder.getRoot().getPath());
    }

    @After
    public void stop() throws Exception
    {
        server.stop();
    }

    private static char[] repeat(int length)
    {
        // Fills a predictable cycle of a to z, so for example length 28 gives "abc…zab"; long
        // values are then easy to rebuild and compare.
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) ('a' + i % 26);
        }
        return chars;
    }

    @Test
    public void uploadsFieldsAndFiles() throws Exception
    {
        // 9000 characters exceed one 8192-byte read buffer, so the parser must join the field
        // value across reads.
        String longText = new String(repeat(9000));
        byte[] data = new byte[20000];
        // The fixed seed makes the 20000 bytes the same on every run, and they span several
        // buffers.
        new Random(7).nextBytes(data);
        byte[] body = new UploadServer.Body()
                .field("title", "안녕하세요 업로드")
                .field("long", longText)
                .file("bin", "data.bin", "application/octet-stream", data)
                .file("empty", "빈 파일.txt", "text/plain", new byte[0])
                .end();
        // Opens a session first, so the upload request finds an existing session whose timeout it
        // can change.
        String cookie = server.openSession();
        server.settings = r -> {
            r.setTempPath(folder.getRoot().getPath());
            r.setSessionTimeout(7200);
        };

        assertEquals(200, server.post(UploadServer.MULTIPART, body, cookie));
        List<FileItem> items = server.result.getItems();
        assertEquals(4, items.size());
        assertEquals("안녕하세요 업로드", server.result.getItem("title").getValue());
        // Form values get no temp file.
        assertNull(items.get(0).getTempFile());
        assertEquals("long", items.get(1).getFormName());
        assertEquals(longText, items.get(1).getValue());
        FileItem bin = server.result.getItem("bin");
        assertEquals("data.bin", bin.getValue());
        assertEquals("application/octet-stream", bin.getContentType());
        assertArrayEquals(data, Files.readAllBytes(bin.getTempFile().toPath()));
        FileItem empty = items.get(3);
        assertEquals("empty", empty.getFormName());
        assertEquals("빈 파일.txt", empty.getValue());
        assertEquals("text/plain", empty.getContentType());
        // An empty file part still gets a temp file, of length 0.
        assertEquals(0, empty.getTempFile().length());

        // The monitor must report the whole body as read, the last file name seen and the end
        // flag.
        assertEquals(body.length, server.monitor.getTotalSize());
        assertEquals(0, server.monitor.getRemaindSize());
        assertEquals("빈 파일.txt", server.monitor.FileName);
        assertTrue(server.monitor.isTransferEnded());
        // The session timeout is 7200 while the body is read and returns to 1800, the value doGet
        // set, afterwards.
        assertEquals(7200, server.timeoutDuringRead);
        assertEquals(1800, server.timeoutAfterRead);
    }

    @Test
    public void readsLineWhoseCrLfCrossesTheBufferEdge() throws Exception
    {
        // 첫 항목 뒤 구분자 줄의 "\r"이 8192 바이트 버퍼의 마지막 바이트에 오도록 한다
        String head = "--" + UploadServer.BOUNDARY + "\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n";
        // The header is 79 bytes and the CRLF plus delimiter is 35, so the value is 8191 - 79 - 35
        // = 8077 characters. The delimiter then fills bytes 8158 to 8190, which puts its "\r" at
        // index 8191.
        String value = new String(repeat(8191 - head.length() - ("\r\n--" + UploadServer.BOUNDARY).length()));
        byte[] body = new UploadServer.Body().field("a", value).field("b", "next").end();
        // Checks the layout before posting, so the case fails here instead of testing nothing if
        // the body format changes.
        assertEquals('\r', body[8191]);

        assertEquals(200, server.post(body));
        assertEquals(value, server.result.getItem("a").getValue());
        assertEquals("next", server.result.getItem("b").getValue());
    }

    @Test
    public void takesQuotedBoundaryWithFurtherParameters() throws Exception
    {
        byte[] body = new UploadServer.Body().field("a", "hello").end();

        // Here the boundary is in quotes and followed by another parameter, so the parser must
        // strip the quotes and stop at ';'.
        assertEquals(200, server.post("multipart/form-data; boundary=\"" + UploadServer.BOUNDARY + "\"; charset=UTF-8", body, null));
        assertEquals("hello", server.result.getItem("a").getValue());
    }

    @Test
    public void refusesBadRequests() throws Exception
    {
        byte[] small = new UploadServer.Body().file("f", "small.txt", "text/plain", "hello world".getBytes()).end();
        byte[] large = new UploadServer.Body().file("f", "large.bin", "application/octet-stream", new byte[30000]).end();
        String tempPath = folder.getRoot().getPath();

        server.settings = r -> {
            r.setTempPath(tempPath);
            // One byte under the body size must trigger code 7.
            r.setMaxRequestSize(small.length - 1);
        };
        server.assertRefused(7, UploadServer.MULTIPART, small);

        // 한 버퍼에 드는 작은 파일과, 여러 버퍼에 걸친 큰 파일 (남은 본문을 버리는 중 오류 14가 나지 않아야 한다)
        server.settings = r -> {
            r.setTempPath(tempPath);
            // 5 is under the 11 bytes of "hello world".
            r.setMaxFileSize(5);
        };
        server.assertRefused(8, UploadServer.MULTIPART, small);
        server.settings = r -> {
            r.setTempPath(tempPath);
            r.setMaxFileSize(10000);
        };
        // The 30000-byte file crosses 10000 partway through a multi-buffer read.
        server.assertRefused(8, UploadServer.MULTIPART, large);
        // No temp file may remain after either file-size refusal.
        assertEquals(0, folder.getRoot().list().length);

        // A non-multipart Content-Type must be refused with 10.
        server.assertRefused(10, "text/plain", small);

        // The nested path a/b does not exist, so it is refused with 3 unless createDirs is set,
        // which then creates both levels.
        File missing = new File(folder.getRoot(), "a/b");
        server.settings = r -> r.setTempPath(missing.getPath());
        server.assertRefused(3, UploadServer.MULTIPART, small);
        server.settings = r -> {
            r.setTempPath(missing.getPath());
            r.setCreateDirs(true);
        };
        assertEquals(200, server.post(small));
        assertTrue(missing.isDirectory());
        assertEquals("small.txt", server.result.getItem("f").getValue());
    }
}
