package brarerix.dextupload;

/**
 * 업로드 진행 상황을 기록하는 모니터
 */
public class UploadMonitor
{
    public volatile String FileName;        // 전송 중인 파일 이름
    private volatile int totalSize;         // 전체 크기
    private volatile int remaindSize;       // 남은 크기
    private volatile boolean ended;         // 전송 종료 여부

    void TransferStart(int totalSize)
    {
        this.totalSize = totalSize;
        this.remaindSize = totalSize;
        this.ended = false;
    }

    void setRemaindSize(int remaining)
    {
        this.remaindSize = remaining;
    }

    void TransferEnd()
    {
        this.ended = true;
    }

    public int getTotalSize()
    {
        return totalSize;
    }

    public int getRemaindSize()
    {
        return remaindSize;
    }

    public boolean isTransferEnded()
    {
        return ended;
    }
}
