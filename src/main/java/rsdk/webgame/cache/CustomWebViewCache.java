/*
 * Serves WebView resource requests from a two-generation file cache in the app's files directory,
 * with the enable flag, lifetime and last rotation time kept in the "data" SharedPreferences.
 * initCustomWebViewCache must run first, because it stores the activity and preferences that the
 * other methods use. It creates the newCache and oldCache directories and, once the lifetime has
 * passed, clears oldCache's files and renames newCache onto it. shouldInterceptRequest then tries
 * newCache, then oldCache, then the network, all through Util, and handles only URLs that carry a
 * crc32 query parameter.
 */
package rsdk.webgame.cache;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.File;

public class CustomWebViewCache {
    //是否使用自定义缓存
    private static boolean isUseCustomCache = true;
    /**
     * Preference keys; changing one makes stored values unreadable on the next start.
     */
    private static String customCacheTag = "custom_cache_tag";
    /**
     * Null until initCustomWebViewCache runs, so openCustomCache, closeCustomCache and
     * setIsUseCustomCache need that call first.
     */
    private static SharedPreferences sharedPreferences;
    private static String lastTimeTag = "last_time";
    private static String effectiveTimeTag = "effectiveTimeTag";


    // seconds 缓存有效时间  2592000 30天
    private static long effectiveTime = 2592000;
    /**
     * Stays empty when init finds caching disabled; openCustomCache checks for that, and Util
     * compares paths against oldCache with equals.
     */
    protected static String newCache = "";
    protected static String oldCache = "";
    private static String Tag = "CustomWebViewCache";
    private static Activity mActivity;

    /**
     * 初始化自定义缓存系统
     */
    public static void initCustomWebViewCache(Activity mActivity){


        // Fails fast, since every later step needs the activity's context.
        if(mActivity == null){
            throw new RuntimeException("activity can not bee bull");
        }

        CustomWebViewCache.mActivity = mActivity;
        sharedPreferences = CustomWebViewCache.mActivity.getSharedPreferences("data", Activity.MODE_PRIVATE);
        // Returning here when disabled leaves both cache paths as empty strings.
        isUseCustomCache = sharedPreferences.getBoolean(customCacheTag,true);
        if(!isUseCustomCache ){
            return;
        }

            // Only asks for the permission; setup continues without waiting for the user's answer.
            Permissions.verifyStoragePermissions(CustomWebViewCache.mActivity);

            String basePath = CustomWebViewCache.mActivity.getApplicationContext().getFilesDir().getPath();
            String packageName = CustomWebViewCache.mActivity.getApplicationContext().getPackageName();
            // The trailing slash is needed because file names are appended directly, e.g. files
            // dir "/data/files" and package "com.example.game" give
            // "/data/files/com.example.game/oldCache/".
            oldCache = basePath + "/" + packageName + "/oldCache/";
            newCache = basePath + "/" + packageName + "/newCache/";
            Log("oldCache", oldCache);
            Log("newCache", newCache);

            File newCacheDir = new File(newCache);
            // A plain file sitting at the directory path is deleted so that mkdirs can create the
            // directory.
            if (!newCacheDir.isDirectory()) {
                newCacheDir.delete();
                newCacheDir.mkdirs();
            }
            File oldCacheDir = new File(oldCache);
            if (!oldCacheDir.isDirectory()) {
                oldCacheDir.delete();
                oldCacheDir.mkdirs();
            }


            // Defaults to 0, so the first run always rotates, because the current epoch seconds
            // exceed any stored lifetime.
            long lastTime = sharedPreferences.getLong(lastTimeTag, 0);
            effectiveTime = sharedPreferences.getLong(effectiveTimeTag,effectiveTime);
            Log("lastTime", lastTime,"lastTimedata",Util.secondToDate(lastTime,"yyyy-MM-dd hh:mm:ss"),"effectiveTime",effectiveTime);
            //缓存有效时间 精度只有秒
            long curTimeSeconds = Util.getCurTimeSeconds();
            // Strictly greater: with lastTime 1000 and effectiveTime 2592000, rotation happens
            // once the clock passes 2593000 seconds.
            if ((curTimeSeconds - lastTime) > effectiveTime) {

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putLong(lastTimeTag, curTimeSeconds);
                editor.commit();

                // Drops the previous generation and demotes the current one, so an entry stays
                // cached for up to about two periods.
                Util.deleteFile(oldCacheDir);
                newCacheDir.renameTo(oldCacheDir);
            }
    }


    /**
     * shouldInterceptRequest() 需要调用的函数
     * 如果不用自定义缓存系统 则不用调用
     */
    public static WebResourceResponse shouldInterceptRequest(String url){

        // Returning null lets the WebView load the resource itself.
        if(!isUseCustomCache){
            Log("缓存功能已经禁用");
            return null;
        }


        //缓存在应用私有目录，Android 13 起不再授予存储权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !Permissions.checkPermission(mActivity)) {
            Log("没有文件读写权限");
            return null;
        }

        if(mActivity == null){
            Log("activity is null");
            return null;
        }

        //判断url是否是需要本地化处理
        if("".equals(Util.getUrlCrc32(url))){
            return null;
        }

        Log("url=", url);
        // Recreates the directories in case they were removed since init, e.g. by clearDirCache.
        Util.verifyDirectory(newCache);
        Util.verifyDirectory(oldCache);



        try {
            Log("加载 newCache 文件 开始");
            // loadLocalFile throws on a missing file or a checksum mismatch, which moves on to the
            // next source.
            return Util.loadLocalFile(newCache, url);

        } catch (Exception e) {
            Log("加载 newCache 文件 失败", e.getMessage());
            e.printStackTrace();
        }

        try {
            Log("加载 oldCache 文件 开始");
            // A hit here is also copied into newCache by Util, so it survives the next rotation.
            return Util.loadLocalFile(oldCache , url);

        } catch (Exception e) {
            Log("加载 oldCache 文件 失败", e.getMessage());
            e.printStackTrace();
        }

        try {
            Log("网络下载 文件 开始");
            // Stores the download in newCache; if this also fails, null is returned below.
            return Util.loadNetworkFile(newCache , url);
        } catch (Exception e) {
            Log("网络下载 文件 失败", e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 清除全部缓存文件
     */

    public static void clearDirCache() {
        // Removes the cached files; the directories stay in place.
        Util.deleteFile(new File(newCache));
        Util.deleteFile(new File(oldCache));
    }

    /**
     * 清除单个文件缓存
     */
    public static void clearFileCache(String url){
        // Uses the same URL-to-name mapping as the loaders, so it targets the same files.
        String fileName = Util.urlToFileName(url);
        File file = new File(newCache + fileName);
        file.delete();
        file = new File(oldCache + fileName);
        file.delete();
    }

    /**
     * 开启自定义缓存系统
     * @param seconds 缓存有效时间（秒），大于 0 时生效
     */
    public static void openCustomCache(long seconds) {

        // Zero or a negative value keeps the current lifetime unchanged.
        if(seconds > 0){
            effectiveTime = seconds;
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(effectiveTimeTag, effectiveTime);
            editor.commit();
        }

        setIsUseCustomCache(true);
        //初始化时缓存已禁用，缓存目录尚未设置
        if("".equals(newCache)){
            // The flag was just saved as true, so init now creates the directories and may rotate;
            // this throws if no activity was ever set.
            initCustomWebViewCache(mActivity);
        }

    }

    /**
     * 关闭自定义缓存系统
     */
    public static void closeCustomCache(){
        setIsUseCustomCache(false);
    }

    /**
     * Keeps the in-memory flag and the stored preference in step, so the choice holds across
     * restarts.
     */
    private static void setIsUseCustomCache(boolean b){
        isUseCustomCache = b;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(customCacheTag, b);
        editor.commit();
    }

    /**
     * Joins the arguments with two leading spaces each, e.g. ("url=", "a") logs "  url=  a".
     */
    protected static void Log(Object... va) {
        String log = "";
        if(va == null || va.length == 0){
            return;
        }

        for (Object v : va){
            log += "  " + v.toString();
        }

        Log.d(Tag, log);
    }
}
