/*
 * Tests CustomWebViewCache against a local HTTP server that counts requests per path, so each test
 * can tell a network fetch from a disk hit. Most tests first call initWithPermission, then build
 * URLs whose crc32 query parameter matches the served bytes and call shouldInterceptRequest. They
 * check the returned body, the files under the static newCache and oldCache directories, and the
 * server's request counts. The lifetime tests also write the "last_time" entry in the activity's
 * "data" preferences before calling init again.
 */
package rsdk.webgame.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class CustomWebViewCacheTest {
    /**
     * The server sends this body for every path except /game.css, so a URL's CRC must be computed
     * over the bytes its path actually returns.
     */
    private static final byte[] GAME_JS = "var game = 1;".getBytes(StandardCharsets.UTF_8);
    private static final byte[] GAME_CSS = "body { margin: 0; }".getBytes(StandardCharsets.UTF_8);

    /** 游戏文件服务器：按路径计数请求 */
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();
    private HttpServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which port() reads back for building URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.merge(path, 1, Integer::sum);
            byte[] body = path.equals("/game.css") ? GAME_CSS : GAME_JS;
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            // The exact length is declared so the client knows where the body ends.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The activity is used both to init the cache and to reach the "data" SharedPreferences.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void initRequestsStoragePermissionAndRejectsNullActivity() {
        // No permission was granted, so init records a permission request on the shadow activity.
        CustomWebViewCache.initCustomWebViewCache(activity);

        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(requested).contains(Manifest.permission.READ_EXTERNAL_STORAGE));
        assertTrue(Arrays.asList(requested).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // A null activity must fail with a RuntimeException rather than be ignored.
        assertThrows(RuntimeException.class, () -> CustomWebViewCache.initCustomWebViewCache(null));
    }

    @Test
    public void taggedUrlIsDownloadedOnceThenServedFromNewCache() throws Exception {
        initWithPermission();
        String url = url("/game.js", GAME_JS);

        // The first call downloads from the server and stores the file under newCache; the second
        // is served from disk, so the count stays at 1.
        assertArrayEquals(GAME_JS, body(CustomWebViewCache.shouldInterceptRequest(url)));
        assertTrue(cached(CustomWebViewCache.newCache, url).isFile());
        assertArrayEquals(GAME_JS, body(CustomWebViewCache.shouldInterceptRequest(url)));
        assertEquals(1, count("/game.js"));
    }

    @Test
    public void oldCacheFileIsServedAndMovedToNewCache() throws Exception {
        initWithPermission();
        String url = url("/game.js", GAME_JS);
        // A correct file planted in oldCache is served without any request and then moved into
        // newCache.
        write(cached(CustomWebViewCache.oldCache, url), GAME_JS);

        assertArrayEquals(GAME_JS, body(CustomWebViewCache.shouldInterceptRequest(url)));
        assertEquals(0, count("/game.js"));
        assertFalse(cached(CustomWebViewCache.oldCache, url).exists());
        assertTrue(cached(CustomWebViewCache.newCache, url).isFile());
    }

    @Test
    public void fileWithWrongCrc32IsDroppedAndDownloadedAgain() throws Exception {
        initWithPermission();
        String url = url("/game.js", GAME_JS);
        // Content whose CRC does not match the URL's crc32 is discarded and fetched again; the
        // repeated call then hits the rewritten file, so the count remains 1.
        write(cached(CustomWebViewCache.newCache, url), "broken".getBytes(StandardCharsets.UTF_8));

        assertArrayEquals(GAME_JS, body(CustomWebViewCache.shouldInterceptRequest(url)));
        assertEquals(1, count("/game.js"));
        assertArrayEquals(GAME_JS, body(CustomWebViewCache.shouldInterceptRequest(url)));
        assertEquals(1, count("/game.js"));
    }

    @Test
    public void untaggedUrlOrMissingPermissionBeforeAndroid13ReturnsNull() throws Exception {
        initWithPermission();
        // A URL with no crc32 parameter is not intercepted.
        assertNull(CustomWebViewCache.shouldInterceptRequest("http://127.0.0.1:" + port() + "/game.js"));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int sdk = Build.VERSION.SDK_INT;
        // Faking API 32 with the write permission denied makes the call return null; SDK_INT is a
        // static field, so it is restored in finally to keep other tests unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            assertNull(CustomWebViewCache.shouldInterceptRequest(url("/game.js", GAME_JS)));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(0, count("/game.js"));

        //Android 13 起缓存不需要存储权限
        assertArrayEquals(GAME_JS, body(CustomWebViewCache.shouldInterceptRequest(url("/game.js", GAME_JS))));
        // Back on the runner's SDK, the call downloads despite the denied permission, giving the
        // first request.
        assertEquals(1, count("/game.js"));
    }

    @Test
    public void clearDirCacheSendsNextRequestToServer() throws Exception {
        initWithPermission();
        String url = url("/game.js", GAME_JS);
        CustomWebViewCache.shouldInterceptRequest(url);

        // After clearDirCache the cached copy is gone, so the next call reaches the server and the
        // count rises to 2.
        CustomWebViewCache.clearDirCache();

        assertArrayEquals(GAME_JS, body(CustomWebViewCache.shouldInterceptRequest(url)));
        assertEquals(2, count("/game.js"));
    }

    @Test
    public void clearFileCacheDropsOnlyThatFile() throws Exception {
        initWithPermission();
        String js = url("/game.js", GAME_JS);
        String css = url("/game.css", GAME_CSS);
        CustomWebViewCache.shouldInterceptRequest(js);
        CustomWebViewCache.shouldInterceptRequest(css);

        // Only the js file is removed: js is fetched again (count 2) while css is still served
        // from disk (count 1).
        CustomWebViewCache.clearFileCache(js);

        assertArrayEquals(GAME_JS, body(CustomWebViewCache.shouldInterceptRequest(js)));
        assertArrayEquals(GAME_CSS, body(CustomWebViewCache.shouldInterceptRequest(css)));
        assertEquals(2, count("/game.js"));
        assertEquals(1, count("/game.css"));
    }

    @Test
    public void openCustomCacheLifetimeIsUsedByNextInit() {
        initWithPermission();
        // The assertions below expect the 100-second lifetime to govern the next init even after
        // openCustomCache(0).
        CustomWebViewCache.openCustomCache(100);
        CustomWebViewCache.openCustomCache(0);
        String url = url("/game.js", GAME_JS);
        CustomWebViewCache.shouldInterceptRequest(url);

        // 50 seconds ago is within the 100-second lifetime, so init leaves the file in newCache.
        setLastTime(50);
        CustomWebViewCache.initCustomWebViewCache(activity);
        assertTrue(cached(CustomWebViewCache.newCache, url).isFile());

        // 200 seconds ago exceeds 100, so init moves the file from newCache into oldCache.
        setLastTime(200);
        CustomWebViewCache.initCustomWebViewCache(activity);
        assertFalse(cached(CustomWebViewCache.newCache, url).exists());
        assertTrue(cached(CustomWebViewCache.oldCache, url).isFile());
    }

    @Test
    public void closeCustomCacheLastsUntilOpenCustomCache() throws Exception {
        initWithPermission();
        String url = url("/game.js", GAME_JS);

        // Closing makes interception return null, and a later init does not reopen it; only
        // openCustomCache does.
        CustomWebViewCache.closeCustomCache();
        assertNull(CustomWebViewCache.shouldInterceptRequest(url));
        CustomWebViewCache.initCustomWebViewCache(activity);
        assertNull(CustomWebViewCache.shouldInterceptRequest(url));
        assertEquals(0, count("/game.js"));

        CustomWebViewCache.openCustomCache(0);
        assertArrayEquals(GAME_JS, body(CustomWebViewCache.shouldInterceptRequest(url)));
    }

    private void initWithPermission() {
        // Granting the permission first lets init run without needing a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CustomWebViewCache.initCustomWebViewCache(activity);
    }

    /** last_time 设为 secondsAgo 秒之前 */
    private void setLastTime(long secondsAgo) {
        // last_time is stored in whole seconds since the epoch; commit writes synchronously so the
        // next init reads the new value.
        activity.getSharedPreferences("data", Activity.MODE_PRIVATE).edit()
                .putLong("last_time", System.currentTimeMillis() / 1000 - secondsAgo).commit();
    }

    private int port() {
        return server.getAddress().getPort();
    }

    private String url(String path, byte[] content) {
        CRC32 crc32 = new CRC32();
        crc32.update(content);
        // Long.toHexString gives lowercase hex without leading zeros, so the query value must
        // match that form to be accepted.
        return "http://127.0.0.1:" + port() + path + "?crc32=" + Long.toHexString(crc32.getValue());
    }

    private int count(String path) {
        return requests.getOrDefault(path, 0);
    }

    private static File cached(String cacheDir, String url) {
        // The file name is appended to cacheDir by plain string concatenation, exactly as the
        // directory string is stored.
        return new File(cacheDir + Util.urlToFileName(url));
    }

    private static void write(File file, byte[] content) throws Exception {
        // The cache directory may not exist yet when a test plants a file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
    }

    private static byte[] body(WebResourceResponse response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        // Reads until end of stream and closes it, collecting the whole response body.
        try (InputStream in = response.getData()) {
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }
}
