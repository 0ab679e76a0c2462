/*
 * Static helpers shared by the module: they build file paths under the reading-pendant and
 * download directories, read and write whole files, record server time, pace clicks, and resolve
 * the host's version code to pick a PHP base URL. Most paths and the server-time store go through
 * a MainProxy that ProxyFactory creates on each call. Three static fields hold process-wide state:
 * the last click time for inQuickClick, the cached storage root, and the cached version code.
 * getVersionCode fills the version code once, and isAbove790, isVersionAbove7320000 and
 * getAppStartPhpBaseUrl reuse it.
 */
package com.torbedor.iReader.module;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;

import com.torbedor.iReader.module.proxy.MainProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Map;

public class ModuleUtils {

    /**
     * Time of the last inQuickClick call in ms, shared by every caller; it is 0 until the first
     * call.
     */
    private static long lastClickTime;
    static String storageDir;
    /**
     * Version code memoised by getVersionCode; 0 or less means it is not resolved yet, so a failed
     * lookup is tried again on the next call.
     */
    private static int cachedVersionCode;

    public static String getDataDir() {
        // Paths from the proxy are joined with no separator added. Data files go in the
        // readingPendant/ subfolder, while the showed and request-record files sit directly in the
        // proxy's directory.
        return ProxyFactory.createProxy(MainProxy.class).getReadingPendantDir() + "readingPendant/";
    }

    /**
     * Digits in the user name are shifted to letters and the book id is prefixed. For example,
     * book "12" and user "a19" give "12_aBJ".
     */
    public static String getSaveDataFileName(String bookId, String userName) {
        return bookId + "_" + shiftDigitChars(userName);
    }

    public static String getDataFilePath(String fileName) {
        return getDataDir() + fileName;
    }

    public static String getShowedDataFilePath() {
        return ProxyFactory.createProxy(MainProxy.class).getReadingPendantDir() + "readingPendantShowed";
    }

    public static String getRequestRecordFilePath() {
        return ProxyFactory.createProxy(MainProxy.class).getReadingPendantDir() + "requestRecord";
    }
/**
 * 删除某个目录下的所有文件
 */
    public static void deleteFilesInDirectory(String path) {
        // Only plain files directly in the directory are removed, and subdirectories with their
        // contents are kept. A missing or unreadable directory, where listFiles returns null, does
        // nothing, and delete results are ignored.
        File dir = new File(path);
        File[] files = dir.listFiles();
        if (files != null && files.length > 0) {
            //遍历目录下所有的文件
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * 删除文件
     */
    public static boolean delete(String file){
        if(TextUtils.isEmpty(file)){
            return false;
        }
        File f = new File(file);
        // Returns false for an empty path, a missing path or a directory; otherwise it returns the
        // result of File.delete.
        if(!f.isFile() || !f.exists()){
            return false;
        }
        return f.delete();
    }

    private static String shiftDigitChars(String raw) {
        if (raw == null) {
            return "";
        }

        // Each ASCII digit moves up 17 code points, which maps '0'..'9' onto 'A'..'J', so '7'
        // becomes 'H'. Every other char is copied unchanged, and null gives an empty string.
        char[] chars = raw.toCharArray();
        StringBuilder shiftedBuilder = new StringBuilder(chars.length);
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c >= '0' && c <= '9') {
                c += 17;
            }

            shiftedBuilder.append(c);
        }

        return shiftedBuilder.toString();
    }

    public static long getServerTimeOrPhoneTime() {
        return ProxyFactory.createProxy(MainProxy.class).getServerTimeOrPhoneTime();
    }

    public static long convertTimeStampSecToMsec(long timeStampSec) {
        // No overflow check is made; seconds above Long.MAX_VALUE / 1000 wrap around.
        return timeStampSec * 1000;
    }

    public static void setServerTimeFromHeader(Object headers) {
        // Accepts any Object so raw response headers can be passed in. Only a non-empty Map whose
        // lowercase "date" entry is non-empty updates the server time. The value goes through the
        // deprecated Date(String) parser, and a parse failure is printed and ignored, leaving the
        // stored time as it was.
        if (headers != null && headers instanceof Map) {
            Map<String, String> map = (Map<String, String>) headers;
            if (!map.isEmpty()) {
                String date = map.get("date");
                if (!TextUtils.isEmpty(date)) {
                    try {
                        Date parse = new Date(date);
                        setServerTime(parse.getTime());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static void setServerTime(long serverTime) {
        MainProxy proxy = ProxyFactory.createProxy(MainProxy.class);
        // The server time and the device's elapsedRealtime are written as a pair in the same
        // preferences file, tying the stored server time to the monotonic clock reading taken when
        // it was set.
        proxy.setSpLong("com.torbedor.iReader.SharedPreferences.temp",
                "server_time", serverTime);
        proxy.setSpLong("com.torbedor.iReader.SharedPreferences.temp",
                "server_time_elapsed", SystemClock.elapsedRealtime());
    }

    public static File createDirWithFile(String path) {
        File file = new File(path);
        // A path without a trailing slash is treated as a file path, and only its parent
        // directories are created: "/x/y/z.txt" creates /x/y, while "/x/y/" creates /x/y itself.
        // The returned File is the directory, not the file.
        if (!path.endsWith("/")) {
            file = file.getParentFile();
        }
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public static boolean writeFile(byte[] bytes, String filePath) {
        OutputStream outputStream = null;
        boolean r = false;
        try {
            File file = new File(filePath);
            // An existing file is deleted first and FileOutputStream then recreates it, so the new
            // bytes fully replace the old content. The parent directory must already exist, for
            // example via createDirWithFile; otherwise opening the stream throws and false is
            // returned.
            if (file.exists()) {
                file.delete();
            } else {
                file.createNewFile();
            }
            outputStream = new BufferedOutputStream(new FileOutputStream(filePath));
            outputStream.write(bytes);
            outputStream.flush();
            r = true;
        } catch (Exception e) {
            r = false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return r;
    }

    /**
     * 读取文件
     */
    public static final String read(String pFilePath) {
        // Returns "" when the file is missing, when it is empty and when any read fails, so
        // callers see these three cases the same way.
        String r = "";
        BufferedInputStream in = null;
        ByteArrayOutputStream fio = null;
        try {
            File file = new File(pFilePath);
            if (!file.exists()) {
                return r;
            }
            fio = new ByteArrayOutputStream();
            in = new BufferedInputStream(new FileInputStream(file));
            byte[] buf = new byte[Util.BYTE_IN_SIZE];
            int size = 0;
            // Reads chunks of Util.BYTE_IN_SIZE until read returns no more bytes, then decodes the
            // whole buffer as UTF-8 in one pass. Multi-byte characters split across chunks
            // therefore decode correctly.
            while ((size = in.read(buf, 0, Util.BYTE_IN_SIZE)) > 0) {
                fio.write(buf, 0, size);
            }
            if (fio.size() > 0) {
                r = new String(fio.toByteArray(), "UTF-8");
            }
        } catch (Exception e) {
        } finally {
            close(in);
            close(fio);
        }
        return r;
    }

    /**
     * Null is ignored, and any Throwable from close is logged rather than thrown, so this can be
     * called from finally blocks.
     */
    public static final void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    public static long currentTimeSecond() {
        // Whole seconds since the epoch, with the fraction truncated.
        return System.currentTimeMillis() / 1000;
    }

    public static final boolean isRecycle(Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled();
    }

    /**
     * Scales red, green and blue by 1 - Util.NIGHT_PERCENT_DIM and leaves alpha and the offsets as
     * they are; with a dim of 0.3, a channel value of 200 becomes 140.
     */
    public static ColorMatrixColorFilter getNightModeColorFilter() {
        ColorMatrix colorMatrix = new ColorMatrix();
        float brightness = 1 - Util.NIGHT_PERCENT_DIM;
        colorMatrix.set(new float[]{
                brightness, 0, 0, 0, 0,
                0, brightness, 0, 0, 0,
                0, 0, brightness, 0, 0,
                0, 0, 0, 1, 0
        });
        return new ColorMatrixColorFilter(colorMatrix);
    }

    public static boolean inQuickClick() {
        return inQuickClick(500);
    }
    /**
     * True when this call comes more than 0 and less than millisecond ms after the previous one.
     * Every call stores the current time whether it is accepted or not, so rapid taps keep
     * extending the blocked window. With 500 ms, calls at t, t+300 and t+900 return false, true
     * and false. The very first call compares against 0 and returns false.
     */
    public static boolean inQuickClick(long millisecond) {
        boolean in = (System.currentTimeMillis() - lastClickTime) > 0
                && (System.currentTimeMillis() - lastClickTime) < millisecond;
        lastClickTime = System.currentTimeMillis();
        return in;
    }

    public static boolean isAbove790() {
        return getVersionCode() >= Util.VERSION_790;
    }

    public static int getVersionCode() {
        // Lookup order is PluginRely.getAPIVersion through reflection, invoked as a static method,
        // then the host package's versionCode from PackageManager. Only a positive result stays
        // cached.
        if (cachedVersionCode <= 0) {
            final Method method = getMethod(PluginRely.class, "getAPIVersion");
            if (method != null) {
                try {
                    // A successful reflective call returns at once, so its value skips the >1000
                    // adjustment below. A null or non-Integer result throws, is swallowed, and the
                    // lookup falls through to PackageManager.
                    cachedVersionCode = (Integer) method.invoke(null);
                    return cachedVersionCode;
                } catch (Throwable e) {
                }
            }

            if (cachedVersionCode <= 0) {
                Context context = PluginRely.getAppContext();
                try {
                    cachedVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                } catch (Exception e) {
                }
            }

            // A versionCode above 1000 from either lookup is replaced by Util.VERSION_730 before
            // it is cached.
            if (cachedVersionCode > 1000) {
                cachedVersionCode = Util.VERSION_730;
            }
        }

        return cachedVersionCode;
    }

    public static Method getMethod(Class clazz, String methodName) {
        Method method = null;

        // Walks up the superclass chain until some class declares a no-argument method with that
        // name. Because getDeclaredMethod also sees private members, the method is made
        // accessible. Returns null once the chain runs past Object without a match.
        while (method == null && clazz != null) {
            try {
                method = clazz.getDeclaredMethod(methodName);
                if (method != null) {
                    method.setAccessible(true);
                }
            } catch (Exception e) {

            }
            if (method == null) {
                clazz = clazz.getSuperclass();
            }
        }

        return method;
    }

    public static String getDownloadDir() {
        // Resolves to the external storage root followed by iReader/iDown/.
        return getStorageRootDir() + "iReader/iDown/";
    }

    public static boolean hasDownloadTmp(String fileName) {
        if (fileName == null) {
            return false;
        }
        // A pending download is detected when fileName plus the ".apki.tmp" suffix exists in the
        // download directory; a null name gives false.
        File file = new File(getDownloadDir(), fileName + ".apki.tmp");
        return file.exists();
    }

    private static String getStorageRootDir() {
        // The root is looked up once and cached in storageDir, and if Environment throws,
        // "/sdcard" is cached instead. A value already placed in storageDir by code in this
        // package is used as it is.
        try {
            if (storageDir == null)
                storageDir = Environment.getExternalStorageDirectory().toString();

        } catch (Throwable e) {
            e.printStackTrace();
            storageDir = "/sdcard";
        }

        return storageDir + "/";
    }

    public static boolean isVersionAbove7320000() {
        return getVersionCode() >= 7320000;
    }

    public static boolean isVIVO() {
        boolean isVivo = false;
        try {
            // Compares the running app's package name with a fixed value; any exception, such as a
            // missing app context, leads to false.
            String packageName = PluginRely.getAppContext().getPackageName();//com.vellelor.iReader
            if ("com.vellelor.iReader".equals(packageName)) {
                isVivo = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isVivo;
    }

    public static String getAppStartPhpBaseUrl() {
        String appStartPhpBaseUrl;
        // The web-root base is chosen for version codes of at least 7320000, or above 7210400 when
        // isVIVO holds, and all others use URL_BASE_PHP. If reading URL_BASE_PHP_WEB_ROOT throws,
        // the plain base is used instead.
        if (isVersionAbove7320000() || (isVIVO() && getVersionCode() > 7210400)) {
            try {
                appStartPhpBaseUrl = PluginRely.URL_BASE_PHP_WEB_ROOT;
            } catch (Throwable e) {
                appStartPhpBaseUrl = PluginRely.URL_BASE_PHP;
            }
        } else {
            appStartPhpBaseUrl = PluginRely.URL_BASE_PHP;
        }
        return appStartPhpBaseUrl;
    }
}
