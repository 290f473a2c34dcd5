package brarerix.dextupload;

import java.util.ArrayList;
import java.util.List;

/**
 * 한 요청의 항목들을 들어온 순서대로 보관
 */
public class UploadSession
{
    private final List<FileItem> items = new ArrayList<FileItem>();

    void addItem(FileItem item)
    {
        items.add(item);
    }

    /**
     * 들어온 순서대로의 항목들
     */
    public List<FileItem> getItems()
    {
        return items;
    }

    /**
     * 폼 이름이 같은 첫 항목, 없으면 null
     */
    public FileItem getItem(String formName)
    {
        for (FileItem item : items) {
            if (formName.equals(item.getFormName())) {
                return item;
            }
        }
        return null;
    }
}
