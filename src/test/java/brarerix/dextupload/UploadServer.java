/*
 * Hosts the upload component for tests on an embedded Jetty with session support, using a free
 * loopback port and one servlet at /upload. GET creates a session with an 1800-second timeout.
 * POST builds an UploadRequest from licensePath, a new monitor and the settings consumer, and runs
 * it. It stores the session, the error and the timeouts seen during and after reading in volatile
 * fields, which the test thread reads once post returns. Body assembles the multipart bytes that
 * post sends.
 */
package brarerix.dextupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Consumer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * 테스트용 서블릿 호스트: 루프백의 빈 포트에서 임베디드 Jetty로 업로드 컴포넌트를 실행하고 결과를 기록한다
 */
class UploadServer
{
    /**
     * Every Body uses this boundary, so a Content-Type sent with it must name the same value.
     */
    static final String BOUNDARY = "----TestBoundary7MA4YWxkTrZu0gW";
    static final String MULTIPART = "multipart/form-data; boundary=" + BOUNDARY;
    /**
     * Created once per JVM, written as a trial licence and deleted at exit. The checker may
     * rewrite it on first use.
     */
    static final File TRIAL_LICENSE = trialLicense();      // JVM 전체에서 하나인 체험판 라이센스 파일

    /**
     * Port 0 lets the system pick a free port; open reads it back through getURI.
     */
    final Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    /**
     * Applied to each UploadRequest after the licence path and monitor are set, so it can override
     * them. It must be assigned before any POST arrives.
     */
    volatile Consumer<UploadRequest> settings;
    volatile String licensePath = TRIAL_LICENSE.getPath();
    volatile UploadMonitor monitor;
    volatile UploadSession result;
    volatile DEXTUploadException error;
    /**
     * Holds 0 when the request has no session.
     */
    volatile int timeoutDuringRead;
    volatile int timeoutAfterRead;

    UploadServer() throws Exception
    {
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response)
            {
                // getSession(true) is what makes the Set-Cookie header that openSession reads.
                request.getSession(true).setMaxInactiveInterval(1800);
            }

            @Override
            protected void doPost(final HttpServletRequest request, HttpServletResponse response) throws IOException
            {
                // Each POST gets a fresh monitor. The override records the session timeout in
                // effect when the transfer starts.
                monitor = new UploadMonitor() {
                    @Override
                    void TransferStart(int totalSize)
                    {
                        super.TransferStart(totalSize);
                        HttpSession s = request.getSession(false);
                        timeoutDuringRead = (s != null) ? s.getMaxInactiveInterval() : 0;
                    }
                };
                UploadRequest upload = new UploadRequest(request);
                upload.setLicensePath(licensePath);
                upload.setMonitor(monitor);
                settings.accept(upload);
                try {
                    result = upload.upload();
                } catch (DEXTUploadException e) {
                    error = e;
                    // A refusal maps to 400, so assertRefused can check the status and the stored
                    // error together. An IOException instead propagates to Jetty.
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                }
                HttpSession s = request.getSession(false);
                // Read after upload returns, to see whether the session timeout was restored.
                timeoutAfterRead = (s != null) ? s.getMaxInactiveInterval() : 0;
            }
        }), "/upload");
        server.setHandler(context);
        server.start();
    }

    private static File trialLicense()
    {
        try {
            File file = File.createTempFile("trial", ".lic");
            file.deleteOnExit();
            Files.write(file.toPath(), "PID=VENDOR\r\nSN=VENDOR\r\n".getBytes(StandardCharsets.US_ASCII));
            return file;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private HttpURLConnection open() throws IOException
    {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + server.getURI().getPort() + "/upload").openConnection();
    }

    /**
     * 세션을 만들고 그 쿠키를 돌려준다
     */
    String openSession() throws IOException
    {
        HttpURLConnection conn = open();
        // getResponseCode forces the GET to be sent. The cookie is the name=value pair before the
        // first ';'.
        conn.getResponseCode();
        return conn.getHeaderField("Set-Cookie").split(";")[0];
    }

    /**
     * 본문을 POST 하고 상태 코드를 돌려준다
     */
    int post(String contentType, byte[] body, String cookie) throws IOException
    {
        // Cleared first so that a result or error left from an earlier post cannot satisfy the
        // next check.
        result = null;
        error = null;
        HttpURLConnection conn = open();
        conn.setDoOutput(true);
        // Sends a Content-Length equal to the body, which the test expects as the monitor's total
        // size.
        conn.setFixedLengthStreamingMode(body.length);
        conn.setRequestProperty("Content-Type", contentType);
        if (cookie != null) {
            conn.setRequestProperty("Cookie", cookie);
        }
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body);
        }
        return conn.getResponseCode();
    }

    int post(byte[] body) throws IOException
    {
        return post(MULTIPART, body, null);
    }

    /**
     * 요청이 code 오류로 거절되는지 확인한다
     */
    void assertRefused(int code, String contentType, byte[] body) throws IOException
    {
        assertEquals(400, post(contentType, body, null));
        // The failure message shows the actual error text if the code prefix differs.
        assertTrue(error.getMessage(), error.getMessage().startsWith("Error " + code + ":"));
        assertNull(result);
    }

    void stop() throws Exception
    {
        server.stop();
    }

    /**
     * 테스트가 만드는 multipart 본문
     */
    static class Body
    {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Body field(String name, String value)
        {
            return part("name=\"" + name + "\"\r\n", value.getBytes(StandardCharsets.UTF_8));
        }

        Body file(String name, String fileName, String contentType, byte[] data)
        {
            return part("name=\"" + name + "\"; filename=\"" + fileName + "\"\r\nContent-Type: " + contentType + "\r\n", data);
        }

        private Body part(String headers, byte[] data)
        {
            // Each part is a delimiter line, then Content-Disposition with the given headers, a
            // blank line, the raw data and a CRLF.
            write("--" + BOUNDARY + "\r\nContent-Disposition: form-data; " + headers + "\r\n");
            out.write(data, 0, data.length);
            write("\r\n");
            return this;
        }

        private void write(String text)
        {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            out.write(bytes, 0, bytes.length);
        }

        byte[] end()
        {
            // The closing delimiter ends with "--". Calling end again would append a second one.
            write("--" + BOUNDARY + "--\r\n");
            return out.toByteArray();
        }
    }
}
