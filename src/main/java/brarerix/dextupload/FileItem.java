package brarerix.dextupload;

import java.io.File;

/**
 * multipart 요청의 한 항목 (폼 값 또는 파일)
 */
public class FileItem
{
    private String formName;        // 폼 이름
    private String value;           // 폼 값, 파일이면 파일 이름
    private String contentType;     // 파일의 Content-Type
    private File tempFile;          // 파일을 저장한 임시 파일

    FileItem(UploadRequest connection)
    {
    }

    public String getFormName()
    {
        return formName;
    }

    void setFormName(String formName)
    {
        this.formName = formName;
    }

    void setValue(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    public String getContentType()
    {
        return contentType;
    }

    /**
     * 파일을 저장한 임시 파일, 폼 값이면 null
     */
    public File getTempFile()
    {
        return tempFile;
    }

    void setTempFile(File tempFile)
    {
        this.tempFile = tempFile;
    }
}
