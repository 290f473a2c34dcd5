package brarerix.dextupload;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * 업로드 요청 정보와 설정
 */
public class UploadRequest
{
    HttpServletRequest request;                 // 업로드 요청
    HttpSession httpSession;                    // 요청의 기존 세션 (getSession(false)), 없으면 null
    long maxRequestSize = Long.MAX_VALUE;       // 요청 최대 크기 (기본: 제한 없음)
    long maxFileSize = Long.MAX_VALUE;          // 파일 최대 크기 (기본: 제한 없음)
    int totalSize;                              // 요청 본문 크기
    int sessionTimeout = 3600;                  // 업로드 중 세션 타임아웃 (초)
    boolean createDirs = false;                 // 임시 폴더가 없으면 만들지 여부
    boolean completed = false;                  // 업로드 완료 여부
    UploadMonitor monitor;                      // 진행 상황 모니터
    private String tempPath = System.getProperty("java.io.tmpdir");    // 임시 폴더
    private String licensePath = "";                                   // 라이센스 파일 경로

    public UploadRequest(HttpServletRequest request)
    {
        this.request = request;
        this.httpSession = request.getSession(false);
    }

    /**
     * 라이센스를 확인한 뒤 요청 본문을 읽어 항목들을 돌려준다
     */
    public UploadSession upload() throws DEXTUploadException, IOException
    {
        if (!LicenseChecker.authenticate(licensePath, request.getRequestURL().toString())) {
            throw new DEXTUploadException(40, new Object[0]);
        }
        UploadSession session = new UploadSession();
        new MultipartReader(session, this).parse();
        return session;
    }

    public void setTempPath(String tempPath)
    {
        this.tempPath = tempPath;
    }

    public void setMaxRequestSize(long maxRequestSize)
    {
        this.maxRequestSize = maxRequestSize;
    }

    public void setMaxFileSize(long maxFileSize)
    {
        this.maxFileSize = maxFileSize;
    }

    public void setCreateDirs(boolean createDirs)
    {
        this.createDirs = createDirs;
    }

    public void setSessionTimeout(int seconds)
    {
        this.sessionTimeout = seconds;
    }

    public void setMonitor(UploadMonitor monitor)
    {
        this.monitor = monitor;
    }

    public void setLicensePath(String licensePath)
    {
        this.licensePath = licensePath;
    }

    String getTempPath()
    {
        return tempPath;
    }

    /**
     * 요청의 문자 인코딩(없으면 UTF-8)으로 바이트를 문자열로 바꾼다
     */
    String decode(byte[] bytes, int offset, int length) throws UnsupportedEncodingException
    {
        String encoding = request.getCharacterEncoding();
        return new String(bytes, offset, length, (encoding != null) ? encoding : "UTF-8");
    }
}
