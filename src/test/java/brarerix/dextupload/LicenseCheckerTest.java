/*
 * Tests licence checking through full uploads on a local server. Each case writes a licence file,
 * points the server at it and posts the same two-item body. It then expects either a parsed result
 * or a refusal with a given error code. Because the checker keeps static state across the JVM,
 * reset runs before and after each case and again before each refusal check.
 */
package brarerix.dextupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 업로드 시작 전의 라이센스 확인: 요청마다 업로드 컴포넌트의 시작을 거친다
 */
public class LicenseCheckerTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private UploadServer server;
    private File uploads;
    /**
     * One field and one small file, so a passing upload can be confirmed through the field value
     * alone.
     */
    private final byte[] body = new UploadServer.Body().field("a", "1").file("f", "f.txt", "text/plain", "data".getBytes()).end();

    @Before
    public void start() throws Exception
    {
        reset();
        uploads = folder.newFolder();
        server = new UploadServer();
        // Temp files go to this per-case folder, which a refused request must leave empty.
        server.settings = r -> r.setTempPath(uploads.getPath());
    }

    @After
    public void stop() throws Exception
    {
        server.stop();
        reset();
    }

    /**
     * LicenseChecker의 정적 상태는 JVM 전체에서 유지되므로 사례마다 처음 상태로 되돌린다 (키 값은 파일을 읽을 때 다시 채워진다)
     */
    private static void reset()
    {
        LicenseChecker.fileChanged = false;
        LicenseChecker.authorized = false;
        LicenseChecker.trialMode = false;
        LicenseChecker.licenseTimestamp = 0;
    }

    private File license(String text) throws Exception
    {
        File file = folder.newFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
        return file;
    }

    private void assertRefused(int code, String licensePath) throws Exception
    {
        reset();
        server.licensePath = licensePath;
        server.assertRefused(code, UploadServer.MULTIPART, body);
        // The refusal must come before any temp file is written.
        assertEquals(0, uploads.list().length);
    }

    @Test
    public void newTrialLicensePassesAndGetsItsKeys() throws Exception
    {
        File trial = license("PID=VENDOR\r\nSN=VENDOR\r\n");
        server.licensePath = trial.getPath();

        assertEquals(200, server.post(body));
        assertEquals("1", server.result.getItem("a").getValue());
        String text = new String(Files.readAllBytes(trial.toPath()), StandardCharsets.US_ASCII);
        // The first accepted upload rewrites the trial file, appending OTP and AUTHKEY lines of 16
        // uppercase letters. The second post shows that the rewritten file is accepted too.
        assertTrue(text, text.matches("(?s).*OTP=[A-Z]{16}\r\nAUTHKEY=[A-Z]{16}\r\n"));
        assertEquals(200, server.post(body));
    }

    @Test
    public void refusesMissingOrInvalidLicenses() throws Exception
    {
        assertRefused(39, "");
        assertRefused(34, new File(folder.getRoot(), "none.lic").getPath());
        // A trial file that already carries keys of another form is refused with 38, the
        // expired-or-changed code.
        assertRefused(38, license("PID=VENDOR\r\nSN=VENDOR\r\nOTP=ABCDEFGH\r\nAUTHKEY=ABCDEFGH\r\n").getPath());
        // 제품 라이센스는 라이센스 서버가 활성화하고 검증한다: 이 기계에서는 닿지 않는다
        assertRefused(41, license("PID=P100\r\nSN=S200\r\n").getPath());
        // A product licence file that already holds keys is refused as not valid.
        assertRefused(40, license("PID=P100\r\nSN=S200\r\nOTP=ABCDEFGH\r\nAUTHKEY=ABCDEFGH\r\n").getPath());
    }
}
