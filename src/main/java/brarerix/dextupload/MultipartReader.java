/*
 * Parses a multipart/form-data request body directly from the servlet input stream into FileItem
 * objects that are added to the upload session. parse drives the whole read. initBoundary checks
 * the temp directory and content type and skips to the first boundary; then readLine reads each
 * part's header lines, readValue collects form values, and saveToTempFile streams file contents to
 * a temporary file. All of these share one 8192-byte buffer with the bufferStart and bufferEnd
 * cursors and the remainingLength count, and every refill writes from index 0, so unread bytes
 * must be copied aside before it. Progress goes to the optional monitor, and after a parse error
 * the rest of the body is drained.
 */
package brarerix.dextupload;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * multipart 요청 본문을 파싱하는 클래스
 */
final class MultipartReader extends ErrorManager
{
    UploadRequest connection;     // 업로드 요청 정보
    UploadSession session;        // 업로드 세션
    BufferedInputStream inputStream;    // 업로드 파일 스트림
    byte[] boundary;            // multipart 요청에서 구분자
    /**
     * Body bytes not yet read from the stream, starting at the request's content length; every
     * refill subtracts what it reads.
     */
    int remainingLength;        // 읽지 않은 데이터의 길이
    byte[] buffer = new byte[8192];     // 문자열을 파싱하기 위한 버퍼
    /**
     * Unread data lies in buffer from bufferStart up to, but not including, bufferEnd; both are
     * absolute indexes into buffer.
     */
    int bufferStart;            // 버퍼 읽기 시작할 위치
    int bufferEnd;              // 버퍼 끝 위치
    /**
     * Built by initBoundary and used by saveToTempFile; readValue builds an equal array of its
     * own.
     */
    byte[] delimiter;           // "\r\n--" + 구분자

    /**
     * 생성자
     */
    MultipartReader(UploadSession s, UploadRequest conn)
    {
        this.session   = s;
        this.connection    = conn;
        // The content length is -1 when unknown, and initBoundary rejects any value of 0 or less
        // with error 6.
        remainingLength = connection.request.getContentLength();
    }

    /**
     * 요청 본문을 파싱
     */
    public final void parse() throws DEXTUploadException, IOException
    {
        int oldMaxInactiveInterval = 0;

        // The session's idle timeout is saved so that the longer upload timeout set below can be
        // undone in finally, whatever the outcome.
        if (connection.httpSession != null) {
            oldMaxInactiveInterval = connection.httpSession.getMaxInactiveInterval();
        }
        try {
            // Oversized bodies are refused with error 7 before any byte is read; the catch below
            // still drains them.
            if (remainingLength > connection.maxRequestSize) {
                RaiseError(7, remainingLength, connection.maxRequestSize);
            }

            // 업로드 스트림 정보 얻기
            inputStream = new BufferedInputStream(connection.request.getInputStream());
            connection.totalSize = remainingLength;

            // 타임 아웃을 설정
            if (connection.httpSession != null) {
                connection.httpSession.setMaxInactiveInterval(connection.sessionTimeout);
            }

            // 업로드 스레드의 시작을 알림
            if (connection.monitor != null) {
                connection.monitor.TransferStart(remainingLength);
            }

            // multipart 요청의 구분자 초기화
            initBoundary();

            String readStr = "";
            FileItem item;

            // Each pass handles one part. On entry readStr is either empty, meaning the part's
            // Content-Disposition line is still unread, or it already holds that line.
            do {
                item = new FileItem(connection);

                if (readStr.compareTo("") == 0) {
                    readStr = readLine();
                }

                // A form part has one blank line before its value; a file part first has a
                // Content-Type line, then the blank line, then the content.
                if (ItemKind.FORM == parseHeaders(readStr, item)) { // 폼 타입 얻기
                    readLine();
                    readValue(item);
                } else {
                    readStr = readLine();
                    item.setContentType(extractContentType(readStr));

                    // For a file part, parseHeaders stored the filename as the item's value, and
                    // that name is passed on to the monitor.
                    String fileName = item.getValue();

                    if (connection.monitor != null) {
                        connection.monitor.FileName = fileName;
                    }

                    readLine();
                    saveToTempFile(item);
                }
                session.addItem(item);

                // 읽을 데이터가 남아 있으면 다음 줄을 읽고, 없으면 버퍼 끝이 "--"인지 확인한다
                if ((remainingLength > 0) || (bufferEnd - bufferStart > 2)) {
                    readStr = readLine();
                } else {
                    if ((buffer[bufferEnd-1] == '-') && (buffer[bufferEnd-2] == '-')) {
                        readStr = "--";
                    }
                }
            } while (-1 == indexOfIgnoreCase(readStr, "--"));

            // 업로드 처리가 완료되면 업로드 스트림을 닫는다
            inputStream.close();
            // Set only when the closing marker was reached without an error.
            connection.completed = true;
        } catch (DEXTUploadException e) {
            // On failure the recorded size is reset, and the rest of the body is read and
            // discarded before the exception propagates.
            connection.totalSize = 0;
            drain();
            throw e;
        } catch (IOException e) {
            connection.totalSize = 0;
            drain();
            throw e;
        } finally {
            // 차후 요청 처리를 위해서 타임아웃을 이전값으로 설정
            if (connection.httpSession != null) {
                connection.httpSession.setMaxInactiveInterval(oldMaxInactiveInterval);
            }

            // 업로드 완료를 알림
            if (connection.monitor != null) {
                connection.monitor.TransferEnd();
            }
        }
    }

    /**
     * 업로드 스트림 데이터를 버림
     */
    public final void drain() throws DEXTUploadException, IOException
    {
        // The stream may not be open yet when parse fails on the size check.
        if (inputStream == null) {
            inputStream = new BufferedInputStream(connection.request.getInputStream());
        }

        // Reads and discards buffer-sized chunks until the declared length is used up.
        while (remainingLength > 0) {
            fillBuffer();
        }
    }

    /**
     * 파일 업로드시 multipart 요청에서 초기 구분자를 얻는 함수
     * 파일 저장 경로를 확인하고 Http 헤더에서 구분자를 얻어 초기화 한다
     */
    private void initBoundary() throws DEXTUploadException, UnsupportedEncodingException, IOException
    {
        // The temp directory is checked first: it is created when missing and createDirs is set,
        // with error 30 if that fails; otherwise a missing directory raises error 3.
        File tempDir = new File(connection.getTempPath());
        if (!tempDir.exists()) {
            if (connection.createDirs) {
                if (!tempDir.mkdirs()) {
                    RaiseError(30, connection.getTempPath());
                }
            } else {
                RaiseError(3, connection.getTempPath());
            }
        }

        if (remainingLength <= 0) {
            RaiseError(6);
        }

        String contentType = connection.request.getContentType();

        // The content type must mention multipart/form-data and carry boundary=, otherwise error
        // 10 or 11 is raised.
        if (-1 == indexOfIgnoreCase(contentType, "multipart/form-data")) {
            RaiseError(10);
        }

        String boundaryKey = "boundary=";
        String boundaryVal = null;
        int boundaryPos = indexOfIgnoreCase(contentType, boundaryKey);

        if (-1 == boundaryPos) {
            RaiseError(11);
        }

        // 구분자는 따옴표로 싸이거나 뒤에 ";"로 다른 값이 올 수 있다
        int boundaryEnd = indexOfIgnoreCase(contentType, ";", boundaryPos);
        if (-1 == boundaryEnd) {
            boundaryEnd = contentType.length();
        }
        // For example 'multipart/form-data; boundary="abc"; x=y' yields abc: the value runs to the
        // next ';' or to the end, with quotes removed and whitespace trimmed.
        boundaryVal = contentType.substring(boundaryPos + boundaryKey.length(), boundaryEnd).replaceAll("[\"]", "").trim();
        boundary = boundaryVal.getBytes();

        // "\r\n--" - 13, 10, 45, 45
        byte[] delimiterPrefix = "\r\n--".getBytes();
        // Every delimiter after the first is preceded by CRLF, so the search pattern is CRLF, two
        // dashes and the boundary; with boundary abc it is 7 bytes.
        delimiter = new byte[delimiterPrefix.length + boundary.length];

        System.arraycopy(delimiterPrefix, 0, delimiter, 0, delimiterPrefix.length);
        System.arraycopy(boundary, 0, delimiter, delimiterPrefix.length, boundary.length);

        // 업로드 스트림으로부터 버퍼를 채운다
        fillBuffer();

        // 문서의 시작부분인 첫번째 구분자를 얻는다
        String readStr;
        // Lines before the first boundary, such as a preamble, are skipped; the loop ends after
        // the line containing the boundary, leaving the cursor on the first part's headers.
        do {
            readStr = readLine();
        } while (-1 == indexOfIgnoreCase(readStr, boundaryVal));
    }

    /**
     * 업로드 스트림에서 일정 길이만큼 버퍼에 읽음
     */
    private void fillBuffer() throws DEXTUploadException
    {
        // Callers must not refill once the body is used up, because that raises error 13.
        if (remainingLength <= 0) {
            RaiseError(13);
        }

        // Reads exactly the smaller of the buffer size and the remaining length, looping over
        // short reads; with 20000 bytes left it reads 8192 and leaves 11808.
        int readUpTo = (remainingLength > buffer.length) ? buffer.length : remainingLength;
        int readNow = 0;
        int bytesRead = 0;

        try {
            do {
                readNow = inputStream.read(buffer, bytesRead, readUpTo);

                // End of stream before the declared length raises error 14, as does any I/O error;
                // a read that returns no bytes raises error 35.
                if (readNow == -1) {
                    RaiseError(14);
                }

                if (readNow == 0) {
                    RaiseError(35, "read 0 length");
                }

                bytesRead += readNow;
                readUpTo -= readNow;
            } while (readUpTo > 0);

            remainingLength -= bytesRead;
            // The buffer now holds only the new bytes, starting at index 0.
            bufferStart = 0;
            bufferEnd = bytesRead;

            if (connection.monitor != null) {
                connection.monitor.setRemaindSize(remainingLength);
            }
        } catch(IOException e) {
            RaiseError(14);
        }
    }

    /**
     * 업로드 버퍼에서 한 라인을 읽을 때 사용하는 함수
     */
    private String readLine() throws DEXTUploadException, UnsupportedEncodingException, IOException
    {
        String newLine = "\r\n";
        String lineStr = null;
        int nextLineOffset;

        // 정상적인 개행문자를 찾았을 경우
        if ((nextLineOffset = Assistbyte.indexOf(buffer, bufferStart, bufferEnd, newLine.getBytes())) != -1) {
            lineStr = connection.decode(buffer, bufferStart, nextLineOffset - bufferStart);
            bufferStart += (nextLineOffset - bufferStart) + 2;
        } else {
            // With no CRLF among the unread bytes, they are copied aside, because fillBuffer
            // overwrites the buffer, and the line is completed from the fresh data.
            byte[] tmpBuffer = new byte[buffer.length];
            int tmpEnd = bufferEnd - bufferStart;

            // buffer[bufferStart] 부터 bufferEnd 까지 데이터를 복사한다
            System.arraycopy(buffer, bufferStart, tmpBuffer, 0, tmpEnd);
            bufferStart += tmpEnd;

            fillBuffer();

            // 이전 버퍼가 '\r'로 끝나고 새 버퍼가 '\n'으로 시작하면 '\r'을 빼고 '\n'을 건너뛴다
            if ((buffer[0] == 10) && (tmpEnd > 0)) {
                if (0x0d == tmpBuffer[tmpEnd - 1]) {
                    bufferStart++;
                    tmpEnd--;
                }
            } else {
                int nextLineOffset2;

                // After the refill bufferStart is 0, so the CRLF offset is also the number of
                // bytes that complete the line.
                nextLineOffset2 = Assistbyte.indexOf(buffer, bufferStart, bufferEnd, newLine.getBytes());

                // A line longer than the buffer raises error 18 while data remains; at the end of
                // the body the whole buffer completes the line.
                if (nextLineOffset2 == -1) {
                    if (remainingLength > 0) {
                        RaiseError(18, buffer.length);
                    } else {
                        nextLineOffset2 = bufferEnd;
                    }
                }
                System.arraycopy(buffer, bufferStart, tmpBuffer, tmpEnd, nextLineOffset2);
                tmpEnd += nextLineOffset2;
                bufferStart += nextLineOffset2 + 2;
            }
            lineStr = connection.decode(tmpBuffer, 0, tmpEnd);
        }
        return lineStr;
    }

    /**
     * 폼 타입으로 사용자가 입력한 폼값을 읽을때 사용하는 함수이다
     */
    private void readValue(FileItem item) throws DEXTUploadException, UnsupportedEncodingException, IOException
    {
        // Collects the value in pieces because it may span several refills.
        Vector<byte[]> pieces = new Vector<byte[]>();
        byte[] s = "\r\n--".getBytes();
        byte[] byteBound = new byte[s.length + boundary.length];

        System.arraycopy(s, 0, byteBound, 0, s.length);
        System.arraycopy(boundary, 0, byteBound, s.length, boundary.length);

        int delimPos = -1;         // 다음 구분자 위치

        while (true) {
            // 다음 구분자 위치 찾기
            if ((delimPos = Assistbyte.indexOf(buffer, bufferStart, bufferEnd, byteBound)) != -1) {
                pieces.add(Assistbyte.SubBytes(buffer, bufferStart, delimPos - bufferStart));
                bufferStart = delimPos + byteBound.length;
                break;
            }

            int validLength;

            // Without a delimiter, the last delimiter-length bytes are held back, or all of them
            // if fewer remain, because a delimiter may start among them and end in the next
            // buffer.
            if (bufferStart >= bufferEnd - byteBound.length) {
                validLength = bufferEnd - bufferStart;
            } else {
                validLength = byteBound.length;
                pieces.add(Assistbyte.SubBytes(buffer, bufferStart, bufferEnd - bufferStart - validLength));
                bufferStart = bufferEnd - validLength;
            }

            // 버퍼 경계에 걸친 구분자를 찾기 위해 남은 데이터와 새 데이터를 이어 붙인다
            s = new byte[validLength + byteBound.length];
            System.arraycopy(buffer, bufferStart, s, 0, validLength);

            fillBuffer();

            // The held-back tail joined to the first delimiter-length bytes of the new buffer
            // covers any delimiter that straddles the refill.
            System.arraycopy(buffer, bufferStart, s, validLength, byteBound.length);

            if ((delimPos = Assistbyte.indexOf(s, byteBound)) != -1) {
                pieces.add(Assistbyte.SubBytes(s, 0, delimPos));
                // Moves the cursor past the part of the delimiter that lies in the new buffer.
                // With a 10-byte delimiter, a 10-byte tail and a match at 4, six delimiter bytes
                // were in the tail, so bufferStart becomes 0 + 10 - 6 = 4.
                bufferStart += byteBound.length - (validLength - delimPos);
                break;
            }

            // No straddling delimiter was found, so the tail belongs to the value and the next
            // pass searches the whole new buffer.
            pieces.add(Assistbyte.SubBytes(s, 0, validLength));
        }

        int totalLength = 0;
        for (int i = 0; i < pieces.size(); i++) {
            totalLength += pieces.get(i).length;
        }
        byte[] resultBytes = new byte[totalLength];

        int accumulator = 0;

        for (int i = 0; i < pieces.size(); i++) {
            byte[] piece = pieces.get(i);
            System.arraycopy(piece, 0, resultBytes, accumulator, piece.length);
            accumulator += piece.length;
        }
        // The joined bytes are decoded once, so a multi-byte character split across pieces is
        // decoded whole.
        item.setValue(connection.decode(resultBytes, 0, resultBytes.length));
    }

    /**
     * 업로드 스트림으로부터 버퍼에 데이터를 읽어 들일 임시 파일을 생성한다
     */
    private void saveToTempFile(FileItem item) throws DEXTUploadException, FileNotFoundException, IOException
    {
        int writtenSize = 0;
        boolean deleteTmpFile = true;
        // The temp file is created with prefix DEXT and suffix .DX# in the configured temp
        // directory; finally deletes it unless the closing delimiter is reached.
        File tempFile = File.createTempFile("DEXT", ".DX#", new File(connection.getTempPath()));
        BufferedOutputStream outTmp = new BufferedOutputStream(new FileOutputStream(tempFile));
        int cBoundaryStart;
        int cBoundaryEnd;
        int j = 0;

        try {
            /*
             *  bufferStart: 데이터 시작 위치
             *  bufferEnd  : 데이터 끝 위치
             *  cBoundary  : 다음 구분자 위치
             */
            boolean findBoundary;

            while (true) {
                findBoundary = false;
                cBoundaryStart = -1;
                cBoundaryEnd   = -1;
                // Only positions where a whole delimiter still fits before bufferEnd are matched;
                // a delimiter that starts later is found after the refill, once the held-back tail
                // has moved to the front.
                for (j = bufferStart; j < bufferEnd; j++) {
                    // 구분자를 찾았을 경우
                    if ((delimiter[0] == buffer[j]) &&
                            (bufferEnd-delimiter.length >= j)) {
                        int k;
                        boolean found = true;

                        // 구분자를 찾았을 경우 for문으로 정확한 구분자를 검증한다
                        for (k = 0; k < delimiter.length; k++) {
                            if (delimiter[k] != buffer[k + j]) {
                                found = false;
                                break;
                            }
                        }
                        if (k == delimiter.length && found) {
                            findBoundary = true; // true : 다음 구분자를 찾았음
                            cBoundaryStart = j;
                            cBoundaryEnd = j + delimiter.length;
                            break;
                        }
                    }
                }
                if (findBoundary) {
                    // 구분자 앞까지의 데이터를 기록하고 구분자 다음으로 이동한다
                    outTmp.write(buffer, bufferStart, cBoundaryStart - bufferStart);
                    writtenSize += (cBoundaryStart - bufferStart);

                    // The limit is checked after writing, so error 8, naming the uploaded file,
                    // fires once more than maxFileSize bytes have gone to the temp file.
                    if (writtenSize > connection.maxFileSize) {
                        RaiseError(8, item.getValue(), connection.maxFileSize);
                    }
                    bufferStart = cBoundaryEnd;
                    break;
                }

                int keepLength;

                // When fewer bytes than a delimiter's length are left, all of them are kept and
                // nothing is written this round.
                if (bufferStart >= bufferEnd - delimiter.length) {
                    keepLength = bufferEnd - bufferStart;
                } else {
                    // 구분자가 버퍼 경계에 걸칠 수 있으므로 구분자 길이만큼은 남기고 파일에 기록한다
                    keepLength = delimiter.length;
                    outTmp.write(buffer, bufferStart, (bufferEnd - bufferStart - keepLength));
                    writtenSize += (bufferEnd - bufferStart - keepLength);

                    if (writtenSize > connection.maxFileSize) {
                        RaiseError(8, item.getValue(), connection.maxFileSize);
                    }
                    bufferStart = bufferEnd - keepLength;
                }

                // 남은 데이터를 버퍼의 앞으로 옮긴다
                System.arraycopy(buffer, bufferStart, buffer, 0, keepLength);

                /*
                 *  버퍼의 나머지를 업로드 스트림에서 채운다
                 */
                int readed = 0;
                // The refill is done here rather than through fillBuffer, which would overwrite
                // the held-back bytes at the front; new data is read after them. With 40 bytes
                // kept and plenty remaining, up to 8152 bytes are read, filling the buffer to
                // 8192.
                int bytesRead = keepLength;
                int readUpTo = 0;

                if (remainingLength <= 0) {
                    RaiseError(13);
                }

                readUpTo = buffer.length - keepLength;
                readUpTo = (remainingLength > readUpTo) ? readUpTo : remainingLength;

                do {
                    readed = inputStream.read(buffer, bytesRead, readUpTo);
                    if (readed == -1) {
                        RaiseError(14);
                    }
                    bytesRead += readed;
                } while ((readUpTo -= readed) > 0);

                bufferEnd = bytesRead;

                // Only the newly read bytes count against the remaining length, not the held-back
                // ones.
                remainingLength -= (bufferEnd - keepLength);
                bufferStart = 0;

                if (connection.monitor != null) {
                    connection.monitor.setRemaindSize(remainingLength);
                }
            }
            // Reached only through the break after a delimiter is found; any exception leaves the
            // flag set, so the partial file is removed.
            deleteTmpFile = false;
        } finally {
            outTmp.close();

            if (deleteTmpFile) {
                tempFile.delete();
            }
        }
        // The item receives the file only when the content was read through to its delimiter.
        item.setTempFile(tempFile);
    }

    /**
     * 폼 값 테그를 파싱한다.
     */
    private int parseHeaders(String contentDisposition, FileItem item) throws DEXTUploadException
    {
        int formDataPos = 0;
        int valuePos = 0;
        int namePos;
        int end;

        // The header line must contain Content-Disposition followed later by form-data; otherwise
        // error 19 names the line.
        if (-1 != (formDataPos = indexOfIgnoreCase(contentDisposition, "Content-Disposition"))) {
            // "form-data"를 찾는다
            formDataPos = indexOfIgnoreCase(contentDisposition, "Form-data", formDataPos);
        }

        if (-1 == formDataPos) {
            RaiseError(19, contentDisposition);
        }

        ////////////////////////////////////////////////////////////////
        // form-data 를 찾음.
        // name
        // filename
        ////////////////////////////////////////////////////////////////
        int kind;
        String indexStr = "name=";
        // The name runs from name= to the next ';' or to the end of the line, with quotes removed;
        // a missing name also raises error 19.
        namePos = indexOfIgnoreCase(contentDisposition, indexStr);
        if (-1 != namePos) {
            namePos += indexStr.length();

            if (-1 == (end = indexOfIgnoreCase(contentDisposition, ";", namePos))) {
                end = contentDisposition.length();
            }
            item.setFormName(contentDisposition.substring(namePos, end).replaceAll("[\"]", "").trim());
        } else {
            RaiseError(19, contentDisposition);
        }

        indexStr = "filename=";
        // filename= is searched from the name onward, and everything after it, without quotes,
        // becomes the item's value. Its presence alone makes the part a file part, even when the
        // filename is empty.
        if (-1 != (valuePos = indexOfIgnoreCase(contentDisposition, indexStr, namePos))) {
            item.setValue(contentDisposition.substring(valuePos + indexStr.length()).replaceAll("[\"]", "").trim());
            kind = ItemKind.FILE;
        } else {
            kind = ItemKind.FORM;
        }
        return kind;
    }

    /**
     * Returns the trimmed text after Content-Type:, which is matched regardless of case.
     */
    private String extractContentType(String headerLine)
    {
        String typeKey = "Content-Type:";
        int typeKeyOffset = indexOfIgnoreCase(headerLine, typeKey);
        int typeValueOffset = typeKeyOffset + typeKey.length();
        return headerLine.substring(typeValueOffset).trim();
    }

    /**
     * Both strings are upper-cased before searching, so the index refers to the upper-cased copy.
     */
    private static int indexOfIgnoreCase(String original, String searchFor)
    {
        return original.toUpperCase().indexOf(searchFor.toUpperCase());
    }

    private static int indexOfIgnoreCase(String original, String searchFor, int startingAt)
    {
        return original.toUpperCase().indexOf(searchFor.toUpperCase(), startingAt);
    }
}
