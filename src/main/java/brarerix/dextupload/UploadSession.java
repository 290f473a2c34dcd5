package brarerix.dextupload;

import java.util.ArrayList;
import java.util.List;

/**
 * 한 요청의 항목들을 들어온 순서대로 보관
 */
class UploadSession
{
    private final List<FileItem> items = new ArrayList<FileItem>();

    void addItem(FileItem item)
    {
        items.add(item);
    }
}
