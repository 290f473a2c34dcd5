package brarerix.dextupload;

/**
 * 오류 코드로 예외를 발생시키는 기반 클래스
 */
class ErrorManager
{
    void RaiseError(int code, Object... args) throws DEXTUploadException
    {
        throw new DEXTUploadException(code, args);
    }
}
