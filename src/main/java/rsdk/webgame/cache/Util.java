/*
 * Does the file and network work for CustomWebViewCache, reading its static cache paths and
 * logging through its Log. A URL's cache file name is the URL with every "/" and "?" removed. Its
 * expected checksum is the value of its crc32 query parameter. A cached file is served only if
 * Long.toHexString of the CRC32 of its bytes equals that value; otherwise it is deleted. Downloads
 * are written to the given directory without that check.
 */
package rsdk.webgame.cache;

import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.CRC32;

public class Util {
    private static String crc32Tag = "crc32";

    /**
     * Leaves an existing directory alone; anything else at the path is removed and the directory
     * is created with its parents.
     */
    protected static void verifyDirectory(String dirPath) {

        File file = new File(dirPath);
        if (file.exists() && file.isDirectory()) {
            CustomWebViewCache.Log("文件夹已存在", dirPath);
            return;

        } else {
            file.delete();
            file.mkdirs();
            CustomWebViewCache.Log("创建文件夹", dirPath);
        }
    }

    /**
     * Integer division truncates, so the cache timing has one-second resolution.
     */
    protected static long getCurTimeSeconds(){
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Recurses through directories and deletes only regular files, so the directory tree itself
     * remains; a path that cannot be listed returns at once.
     */
    protected static void deleteFile(File dir) {
        CustomWebViewCache.Log("deleteFile", dir.getAbsoluteFile());

        if (!dir.isFile()) {
            String[] list = dir.list();
            if(list == null)
                return;
            if (list.length == 0) {
                return;
            }
            for (String name : list) {
                deleteFile(new File(dir.getAbsoluteFile() + "/" + name));
            }
        } else {
            dir.delete();
        }
    }

    /**
     * Reads the whole file into memory before checking it, so the response is served from a byte
     * array rather than the file.
     */
    protected static WebResourceResponse loadLocalFile(String cacheDirPath , String url) throws Exception {

        String fileName = urlToFileName(url);
        String localPath =  cacheDirPath + fileName;
        File file = new File(localPath);
        if (!file.exists()) {
            throw new RuntimeException("文件不存在 " + localPath);
        }

        // A non-file entry under the cache name is deleted before failing, so the next lookup
        // starts clean.
        if (!file.isFile()) {
            file.delete();
            throw new RuntimeException("不是文件类型 " + localPath);
        }

        //加载本地文件，localPath 就是本地文件路径
        URL myURL = new URL("file://" + localPath);
        URLConnection mURLConnection = myURL.openConnection();
        InputStream myInputStream = mURLConnection.getInputStream();


        ByteArrayOutputStream myByteArrayOutputStream = new ByteArrayOutputStream();
        byte[] byteBuffer = new byte[1024*2];
        byte[] byteData = null;
        int nLength = 0;
        while ((nLength = myInputStream.read(byteBuffer, 0, byteBuffer.length)) != -1) {
            myByteArrayOutputStream.write(byteBuffer, 0, nLength);
        }
        myInputStream.close();
        byteData = myByteArrayOutputStream.toByteArray();



        //***********开始校验文件是否正确
        CRC32 crc32 = new CRC32();
        crc32.update(byteData);
        // toHexString yields lowercase without leading zeros, e.g. a CRC of 0x0a1b2c3d gives
        // "a1b2c3d", so the crc32 parameter must use that exact form.
        String fileCrc32 = Long.toHexString(crc32.getValue());
        String urlCrc32 = getUrlCrc32(url);
        if (!(fileCrc32.equals(urlCrc32))) {
            // Deleting the corrupt or outdated copy makes a later request fall through to a fresh
            // download.
            file.delete();
            throw new RuntimeException("文件校验不通过 " + localPath + " fileCrc32=" + fileCrc32 + "  urlCrc32=" + urlCrc32);
        } else {
            CustomWebViewCache.Log("文件校验通过" + localPath + " fileCrc32=" + fileCrc32 + "  urlCrc32=" + urlCrc32);
        }

        //将 oldCache 中文件转移到 newCache
        if(cacheDirPath.equals(CustomWebViewCache.oldCache)){
            String newPath = CustomWebViewCache.newCache + fileName;
            if (writeByteToFile(newPath, byteData)) {
                file.delete();
            }
        }

        // getHeaderField returns null when the header is absent, which then becomes the response
        // encoding.
        return new WebResourceResponse(mURLConnection.getContentType(), mURLConnection.getHeaderField("encoding"),
                new ByteArrayInputStream(byteData));

    }


    /**
     * Throws on any connection or read error; the caller treats that as a miss and returns null.
     */
    protected static WebResourceResponse loadNetworkFile(String cacheDirPath , String url) throws  Exception{


        String localPath = cacheDirPath + urlToFileName(url);

        URL mURL = new URL(url);
        URLConnection mURLConnection = mURL.openConnection();
        InputStream mInputStream = mURLConnection.getInputStream();

        ByteArrayOutputStream mByteArrayOutputStream = new ByteArrayOutputStream();
        byte[] byteBuffer = new byte[1024*2];
        byte[] byteData = null;
        int nLength = 0;
        try {
            while ((nLength = mInputStream.read(byteBuffer, 0, byteBuffer.length)) != -1) {
                mByteArrayOutputStream.write(byteBuffer, 0, nLength);
            }
        } finally {
            mInputStream.close();
        }
        byteData = mByteArrayOutputStream.toByteArray();

        // The result is ignored, so the response is still served if caching the bytes fails.
        writeByteToFile(localPath,byteData);

        return new WebResourceResponse(mURLConnection.getContentType(), mURLConnection.getHeaderField("encoding"),
                new ByteArrayInputStream(mByteArrayOutputStream.toByteArray()));
    }



    /**
     * Returns false if the file cannot be opened or written; an error on close is only printed and
     * does not change the result.
     */
    private static boolean writeByteToFile(String path, byte[] b) {
        File file = new File(path);
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            return false;
        }


        boolean written = true;
        try {
            stream.write(b);
        } catch (IOException e) {
            written = false;
        }


        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return written;
    }


    protected static String getUrlCrc32(String url) {
        if("".equals(url)){
            return "";
        }
        String[] parts = url.split("\\?");
        if (parts.length == 1) {
            return "";
        } else {
            String param = parts[1];
            parts = param.split("&");
            for (String parameter : parts) {
                String[] keyValue = parameter.split("=");
                if (crc32Tag.equals(keyValue[0])) {
                    return keyValue[1];
                }
            }
            return "";
        }

    }

    protected static String urlToFileName(String url) {
        if("".equals(url)){
            return "";
        }
        return url.replace("/", "").replace("?", "");
    }

    /**
     * Takes epoch seconds, so they are multiplied by 1000 to get the milliseconds that Calendar
     * expects.
     */
    protected static String secondToDate(long second, String pattern){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(second * 1000);
        Date date = cal.getTime();
        SimpleDateFormat sf = new SimpleDateFormat(pattern);
        return sf.format(date);
    }



}
