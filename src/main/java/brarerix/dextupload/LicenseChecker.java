/*
 * Decides whether the upload component is licensed by reading a key=value license file, sorting it
 * into a default (trial) license or a customer license, and checking it either locally against MD5
 * letter hashes built from the date and host, or through HTTP requests to a license server. All
 * state lives in static fields, so every instance and every call share one license record, one
 * authorization result and the flags finished and fileChanged, which the shown code only ever sets
 * to true. authenticate is the entry point: it loads the file, then hands trial licenses to
 * checkLicenseFile and customer licenses to syncWithServer. Both may rewrite the file and update
 * the stored modification time that later checks compare against. run wraps authenticate for use
 * on a background thread and drops its failures.
 */
package brarerix.dextupload;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.Calendar;

final class LicenseChecker extends Thread {
    /**
     * Per-instance copies of the arguments that run passes to authenticate; the static fields
     * below hold the shared result.
     */
    String licensePath = "";
    String url = "";

    /**
     * Set once run has completed, whether authenticate succeeded or threw; any later run call then
     * returns at once.
     */
    static boolean finished = false;
    /**
     * Set when a trial file's modification time differs from the one recorded at load or save.
     * From then on authenticate skips all checks: it throws error 38 while trialMode is set, and
     * otherwise returns the last authorized value.
     */
    static boolean fileChanged = false;
    static boolean authorized = false;
    static boolean trialMode = false;
    static String licenseFile = "";
    static String pid = "";
    static String serialNumber = "";
    static String otp = "";
    static String authKey = "";
    static String siteUrl = "";
    static String version = "1.0";
    static String cpu = "32";
    static String computerName = "";
    static String ipAddress = "";
    /**
     * Modification time of the license file in milliseconds. It is taken on the first load, while
     * it is still 0, and refreshed after each save; checkLicenseFile compares it with the file's
     * current time.
     */
    static long licenseTimestamp = 0;

    public LicenseChecker(String path, String u) {
        licensePath = path;
        url = u;
    }

    @Override
    public final void run() {
        if(finished) {
            return;
        }
        try {
            // Any exception, including the license errors that authenticate throws, is dropped
            // here; callers learn the result only through the static authorized flag.
            authenticate(licensePath, url);
        } catch(Exception e) {

        } finally {
            finished = true;
        }
    }

    public static boolean isFinished() {
        return finished;
    }

    /*
     * 라이센스 정보를 체크해서 결과를 반환한다
     */
    public static boolean authenticate(String licensePath, String url) throws DEXTUploadException {
        // Empty argument list for the error codes that are raised without extra detail.
        Object[] tmp = {};
        // Once a change to a trial file has been detected, nothing is reloaded again; see the else
        // branch below.
        if(!fileChanged) {
            siteUrl = url;

            try {
                // The upper-cased host name and the address feed the hashes in initDefaults and
                // verifyChecksum and the server queries; if the local host cannot be resolved they
                // keep their previous values.
                computerName = InetAddress.getLocalHost().getHostName().toUpperCase();
                ipAddress = InetAddress.getLocalHost().getHostAddress();
            } catch(UnknownHostException e) {
            }

            // An authorized customer license is checked only once per process, while a trial
            // license is checked again on every call.
            if(!authorized || trialMode) {
                if(licensePath.length() > 0) {
                    licenseFile = licensePath;

                    loadLicenseFile();
                    // Reset before classifying, so a check that fails leaves the flag false.
                    authorized = false;
                    // PID and SN both equal to VENDOR mark a trial file, and both different mark a
                    // customer file; a file where only one of them matches is rejected with I0.
                    if(isDefaultLicense()) {
                        trialMode = true;

                        if (checkLicenseFile()) {
                            authorized = true;
                        } else {
                            // Raised both when the trial date stamp is older than the 30-day
                            // window and when the file was modified outside this class.
                            throw new DEXTUploadException(38, tmp);
                        }
                    } else if(isCustomLicense()) { // 사용자 라이센스 파일의 경우
                        trialMode = false;

                        if(syncWithServer()) {
                            authorized = true;
                        } else {
                            authorized = false;
                        }
                    } else {
                        throwError("I0");
                    }
                } else {
                    // An empty path is rejected with error 39 before any file access.
                    throw new DEXTUploadException(39, tmp);
                }
            }
        } else {
            if(trialMode) {
                throw new DEXTUploadException(38, tmp);
            }
        }

        return authorized;
    }

    /*
     * 라이센스 파일의 체크섬내용을 확인하고
     * 라이센스 파일의 유효성을 검사
     */
    private static boolean checkLicenseFile() throws DEXTUploadException {
        boolean result = false;
        // A trial file with neither OTP nor AUTHKEY counts as a first run. Keys are generated from
        // this host and today's date and written back, then the server gets a type 3 notice whose
        // outcome is ignored.
        if (authKey.length() == 0 && otp.length() == 0) {
            initDefaults();
            saveLicenseFile();
            sendRequest(3);

            result = true;
        } else {
            File localFile = new File(licenseFile);

            // The file must still carry the time recorded when it was loaded or saved. Any other
            // time marks it as changed, which fails this check and, through fileChanged, every
            // later trial check.
            if(licenseTimestamp == localFile.lastModified()) {
                result = matchesRecentDay();
            } else {
                fileChanged = true;
            }
        }
        return result;
    }

    /*
     * 라이센스 정보를 초기화
     */
    private static void initDefaults() throws DEXTUploadException {
        pid = "VENDOR";
        serialNumber = "VENDOR";
        // OTP becomes the letter hash of the host name and AUTHKEY the letter hash of today's date
        // key, which matchesRecentDay then accepts for 30 days.
        otp = md5Letters(computerName);
        authKey = md5Letters(dateKey(0));
    }

    /*
     * 특정한 날짜를 반환한다
     */
    private static String dateKey(int days) {
        Calendar calendar = Calendar.getInstance();
        // Moves the calendar to the given number of days before today; Calendar normalizes a day
        // that falls below 1 into the previous month or year. The fields are joined as plain
        // decimals without padding, using Calendar's zero-based month, so month index 0 and day 5
        // add the digits 0 and 5 after the year.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE) - days);

        Integer year  = new Integer(calendar.get(Calendar.YEAR));
        Integer month = new Integer(calendar.get(Calendar.MONTH));
        Integer day   = new Integer(calendar.get(Calendar.DATE));

        calendar.set(year.intValue(), month.intValue(), day.intValue() + days);

        String key = null;
        key = year.toString() + month.toString() + day.toString();

        return key;
    }

    /*
     * 라이센스 파일 날짜가 유효한지 검증
     */
    private static boolean matchesRecentDay() throws DEXTUploadException {
        boolean result = false;

        // Accepts the stored AUTHKEY if it equals the hash of today's key or of any of the 29 days
        // before it; with no match the result stays false.
        for (int i = 0 ; i < 30 ; i++) {
            String tempKey = dateKey(i);
            String hashed  = md5Letters(tempKey);

            if (authKey.compareTo(hashed) == 0) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Hashes the text with MD5 and maps each of the 16 digest bytes to a letter by taking its
     * unsigned value modulo 26, so the result is 16 upper-case letters. For example byte 0xFF is
     * 255, and 255 mod 26 = 21 gives the letter V.
     */
    private static String md5Letters(String text) throws DEXTUploadException {
        String result = "";
        try {
            MessageDigest hasher = MessageDigest.getInstance("MD5");
            byte[] tmpByte = text.getBytes("UNICODE");

            // The UNICODE encoding starts with a two-byte byte order mark, which is dropped before
            // hashing. When the first byte is 0xFF the rest is copied as it is; otherwise copying
            // starts one byte later and a zero is appended, which turns big-endian pairs such as
            // 00 41 for 'A' into 41 00 for characters whose high byte is zero.
            byte[] tempBytes = new byte[tmpByte.length-2];
            if (tmpByte[0] == -1) {
                System.arraycopy(tmpByte, 2, tempBytes, 0, tempBytes.length);
            } else {
                System.arraycopy(tmpByte, 3, tempBytes, 0, tempBytes.length - 1);
                tempBytes[tempBytes.length - 1] = 0;
            }

            byte[] hashed = hasher.digest(tempBytes);
            int toMod = 0;

            // 해시 바이트를 'A'~'Z' 문자로 변환
            for (int i = 0 ; i < hashed.length ; i++) {
                toMod = (int)(hashed[i]) & 0xff;
                hashed[i] = (byte)('A' + (toMod % 26));
            }

            result= new String(hashed);

        } catch(Exception e) {
            // Any failure, such as an unsupported algorithm or encoding, becomes error 37 carrying
            // the exception message.
            throwError(e.getMessage());
        }
        return result;
    }

    /**
     * Offline check, used when no server reply is accepted. OTP must equal the letter hash of PID,
     * SN and host name repeated twice, and AUTHKEY must equal the letter hash of PID, SN, host
     * name and that computed OTP.
     */
    private static boolean verifyChecksum() throws DEXTUploadException {
        boolean result = false;
        String passKey = md5Letters(pid + serialNumber + computerName + pid + serialNumber + computerName);
        String passResult = md5Letters(pid + serialNumber + computerName + passKey);

        if (passKey.compareTo(otp) == 0 && passResult.compareTo(authKey) == 0) {
            result = true;
        }

        return result;
    }

    private static boolean syncWithServer() throws DEXTUploadException {
        boolean result = false;

        // A customer file without keys is activated with a type 1 request and the keys returned by
        // the server are written to the file; if the server cannot be reached or rejects the
        // request, error 41 is raised.
        if (authKey.length() == 0 && otp.length() == 0) {
            if (sendRequest(1)) { // 활성화
                saveLicenseFile();
                result = true;
            } else {
                Object[] tmp = {};
                throw new DEXTUploadException(41, tmp);
            }
        } else {
            // The loaded keys are kept aside because a successful type 2 reply overwrites otp and
            // authKey with the server's values.
            String oldAuthKey = authKey;
            String oldOtp = otp;

            if(sendRequest(2)) { // 라이센스 검증
                // The server must return exactly the keys stored in the file; on a mismatch the
                // file's keys are restored and error CL0 is thrown.
                if(oldOtp.compareTo(otp) == 0 && oldAuthKey.compareTo(authKey) == 0) {
                    result = true;
                } else {
                    authKey = oldAuthKey;
                    otp = oldOtp;

                    throwError("CL0");
                }
            } else {
                // No reply, or a response code below 600, falls back to the offline checksum.
                if(verifyChecksum()) {
                    result = true;
                }
            }
        }

        return result;
    }

    private static boolean isDefaultLicense() {
        boolean result = false;

        if(pid.compareTo("VENDOR") == 0 && serialNumber.compareTo("VENDOR") == 0) {
            result = true;
        }

        return result;
    }

    private static boolean isCustomLicense() {
        boolean result = false;

        if(pid.compareTo("VENDOR") != 0 && serialNumber.compareTo("VENDOR") != 0) {
            result = true;
        }

        return result;
    }

    /**
     * Every failure with a text code is raised as error 37, with that text as its single argument.
     */
    private static void throwError(String text) throws DEXTUploadException {
        Object[] tmp = new Object[1];
        tmp[0] = text;

        throw new DEXTUploadException(37, tmp);
    }

    private static void saveLicenseFile() throws DEXTUploadException {
        File localFile = new File(licenseFile);

        try {
            // The old file is deleted and created again, so the four lines below replace its whole
            // content; the failures map to W0, W1 and, for I/O errors, W2.
            if(localFile.exists() && !localFile.delete()) {
                throwError("W0");
            }

            if(!localFile.createNewFile()) {
                throwError("W1");
            }

            FileWriter fileWriter = new FileWriter(localFile);
            BufferedWriter buffWriter = new BufferedWriter(fileWriter);

            // Lines end in CRLF and use the same KEY=value form that loadLicenseFile parses.
            buffWriter.write("PID=" + pid + "\r\n");  // PID
            buffWriter.write("SN=" + serialNumber + "\r\n");  // 시리얼번호(S/N)
            buffWriter.write("OTP=" + otp + "\r\n");  // One Time Password
            buffWriter.write("AUTHKEY=" + authKey + "\r\n");  // 인증키

            buffWriter.close();
            fileWriter.close();

            // Recording the new time keeps checkLicenseFile from treating this class's own write
            // as a change made outside it.
            licenseTimestamp = localFile.lastModified();
        } catch(IOException e) {
            throwError("W2");
        }
    }

    private static void loadLicenseFile() throws DEXTUploadException {
        File localFile = new File(licenseFile);

        // All four fields are cleared first, so keys missing from the file stay empty, which is
        // what the first-run branches test for.
        pid = "";
        serialNumber = "";
        authKey = "";
        otp = "";

        try {
            if (localFile.exists()) {
                FileReader fileReader = new FileReader(localFile);
                BufferedReader buffReader = new BufferedReader(fileReader);
                String keyString = null;

                while ((keyString = buffReader.readLine()) != null) {
                    // Lines are upper-cased before splitting, so keys match in any case and values
                    // are stored in upper case. A line with an empty value, or with a value
                    // containing another '=', does not split into exactly two parts and is
                    // ignored.
                    String[] keyArray = keyString.toUpperCase().split("=");

                    if(keyArray.length == 2) {
                        if(keyArray[0].trim().compareTo("PID") == 0) {
                            pid = keyArray[1].trim();
                        } else if(keyArray[0].trim().compareTo("SN") == 0) { // 시리얼번호
                            serialNumber = keyArray[1].trim();
                        } else if(keyArray[0].trim().compareTo("AUTHKEY") == 0) { // 인증키
                            authKey = keyArray[1].trim();
                        } else if(keyArray[0].trim().compareTo("OTP") == 0) { // One Time Password
                            otp = keyArray[1].trim();
                        }
                    }

                    // Only the first load records the file time; later loads keep the old one so
                    // that a change can be detected.
                    if(licenseTimestamp == 0) {
                        licenseTimestamp = localFile.lastModified();
                    }
                }
                fileReader.close();
                buffReader.close();
            } else {
                Object[] temp = new Object[1];
                temp[0] = licenseFile;

                throw new DEXTUploadException(34, temp); // 라이센스 파일 없음
            }
        } catch (DEXTUploadException e) {
            throw e;
        } catch (Exception e) {

        }
    }

    /**
     * Query for the trial first-run notice; it carries host, version and site details but no
     * license keys.
     */
    private static String buildInitQuery() {
        String requestData = "Type=3" + "&" + "CName=" + computerName + "&" + "IP=" + ipAddress
            + "&" + "VER=" + version + "&" + "CPU=" + cpu
            + "&" + "URL=" + siteUrl;

        return requestData;
    }

    private static String buildActivateQuery() {
        String requestData = "Type=1" + "&" + "PID=" + pid
            + "&" + "SN=" + serialNumber + "&" + "CName=" + computerName + "&" + "IP=" + ipAddress
            + "&" + "VER=" + version + "&" + "CPU=" + cpu
            + "&" + "URL=" + siteUrl;

        return requestData;
    }

    /**
     * The verification query also begins with Type=1; it differs from the activation query only by
     * the added OTP.
     */
    private static String buildVerifyQuery() {
        String requestData = "Type=1" + "&" + "PID=" + pid
            + "&" + "SN=" + serialNumber + "&" + "OTP=" + otp + "&" + "CName=" + computerName
            + "&" + "IP=" + ipAddress + "&" + "VER=" + version + "&" + "CPU=" + cpu
            + "&" + "URL=" + siteUrl;

        return requestData;
    }

    /**
     * Builds the URL from the fixed license address plus the query for the given type and reads
     * only the HTTP response status; any connection failure leaves the code at 0, which counts as
     * failure.
     */
    private static boolean sendRequest(int type) throws DEXTUploadException {
        boolean result = false;
        int responseCode = 0;
        String responseMessage = "";
        String urlStr = "http://license.example/auth/setup.asp?";

        switch(type) {
            case 1:
                urlStr += buildActivateQuery();
                break;
            case 2:
                urlStr += buildVerifyQuery();
                break;
            case 3:
                urlStr += buildInitQuery();
                break;
        }
        try {
            URL url = new URL(urlStr);
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();

            responseCode = urlConnection.getResponseCode();
            responseMessage = urlConnection.getResponseMessage();
        } catch (Exception e) {
        }

        // Status codes from 600 up count as a reply. For activation and verification only 600 is
        // accepted, and its upper-cased reason text must split on a comma into exactly OTP and
        // AUTHKEY, otherwise the keys stay unchanged; any other code from 600 up raises H0.
        if (responseCode >= 600) { // 성공
            result = true;

            if(type == 1 || type == 2) {
                if(responseCode == 600) {
                    String[] keyArray = responseMessage.toUpperCase().split(",");

                    if(keyArray.length == 2) {
                        otp = keyArray[0].trim();
                        authKey = keyArray[1].trim();
                    }
                } else {
                    throwError("H0");
                }
            }
        }
        return result;
    }
}
