package brarerix.dextupload;

import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * 업로드 요청 정보와 설정
 */
class UploadRequest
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
