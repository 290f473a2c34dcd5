package brarerix.dextupload;

/**
 * multipart 항목의 종류
 */
final class ItemKind
{
    static final int FORM = 0;      // 일반 폼 값
    static final int FILE = 1;      // 파일
}
