/*
 * Builds one exception message from a numeric upload error code. The constructor looks up the
 * code's format string and fills its %s slots from args with String.format. Extra args are
 * ignored, but too few args for the format make the constructor throw
 * MissingFormatArgumentException.
 */
package brarerix.dextupload;

/**
 * 업로드 컴포넌트의 오류 코드와 메시지를 담는 예외
 */
public class DEXTUploadException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DEXTUploadException(int code, Object[] args)
    {
        // Every message starts with "Error <code>: ", which tests match by prefix. For example,
        // code 7 with args {1200, 1000} gives "Error 7: the request size 1200 is larger than the
        // maximum 1000".
        super("Error " + code + ": " + String.format(describe(code), args));
    }

    /**
     * 오류 코드별 메시지 형식
     */
    private static String describe(int code)
    {
        // An unknown code falls to the default, which has no %s, so any args passed with it are
        // dropped.
        switch (code) {
            case 3:  return "the temp folder %s does not exist";
            case 6:  return "the request has no body";
            case 7:  return "the request size %s is larger than the maximum %s";
            case 8:  return "the file %s is larger than the maximum %s";
            case 10: return "the request is not multipart/form-data";
            case 11: return "the Content-Type has no boundary";
            case 13: return "nothing is left to read in the request";
            case 14: return "reading the request failed or it ended early";
            case 18: return "a header line is longer than the buffer of %s bytes";
            case 19: return "malformed Content-Disposition: %s";
            case 30: return "the temp folder %s could not be created";
            case 34: return "the licence file %s was not found";
            case 35: return "I/O error: %s";
            case 37: return "licence error %s";
            case 38: return "the trial licence has expired or was changed";
            case 39: return "no licence file path is set";
            case 40: return "the licence is not valid";
            case 41: return "the licence activation was refused";
            default: return "upload error";
        }
    }
}
