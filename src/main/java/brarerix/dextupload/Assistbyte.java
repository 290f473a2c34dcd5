package brarerix.dextupload;

/**
 * 바이트 배열 검색과 복사를 돕는 클래스
 */
final class Assistbyte
{
    /**
     * src[start]부터 src[end] 전까지 안에 온전히 있는 pattern의 첫 위치, 없으면 -1
     */
    static int indexOf(byte[] src, int start, int end, byte[] pattern)
    {
        for (int i = start; i <= end - pattern.length; i++) {
            int k = 0;
            while (k < pattern.length && src[i + k] == pattern[k]) {
                k++;
            }
            if (k == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    static int indexOf(byte[] src, byte[] pattern)
    {
        return indexOf(src, 0, src.length, pattern);
    }

    static byte[] SubBytes(byte[] src, int offset, int length)
    {
        byte[] result = new byte[length];
        System.arraycopy(src, offset, result, 0, length);
        return result;
    }
}
