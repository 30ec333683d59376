/*
 * Robolectric tests that drive MainActivity and the JavaScript bridge of its web page. The start
 * method saves a login id and an upload type in the "config" preferences, builds the activity, and
 * finds the WebView; page() reaches the bridge through the "nativeMethod" interface. The tests
 * cover the portal URL posted at start, link routing, the camera, album and video chooser, opening
 * SealWebActivity, and the upload round trip through JwbGaoJianActivity, whose success case talks
 * to a local HTTP server process. PostingWebView is registered as the WebView shadow so the URL
 * given to postUrl can be checked.
 */
package cn.rongcloud.im;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.rongcloud.im.ui.activity.JwbGaoJianActivity;
import cn.rongcloud.im.ui.activity.MainActivity;
import cn.rongcloud.im.ui.activity.SealWebActivity;
import cn.rongcloud.im.ui.fragment.WebFragment;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.PostingWebView.class)
public class MainActivityTest {
    /**
     * The id query matches the "u7" loginid saved in start.
     */
    private static final String PORTAL = "http://portal-b.example:8001/app/web/jump.html?id=u7";

    /** ShadowWebView records no postUrl: this one does. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Holds the last URL given to postUrl, and stays null until the page posts one.
         */
        String postedUrl;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
        }
    }

    private MainActivity activity;
    private WebView webview;

    @Before
    public void start() {
        // The values are saved before the activity is built so the page can read them when it is
        // created, and commit writes them synchronously.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit()
                .putString("loginid", "u7").putString("uploadType", "pdf").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webview = activity.findViewById(R.id.fx_webview);
    }

    /**
     * The object registered as "nativeMethod" is the WebFragment itself, as
     * webShowsPortalAndKeepsItsLinks asserts.
     */
    private WebFragment page() {
        return (WebFragment) shadowOf(webview).getJavascriptInterface("nativeMethod");
    }

    @Test
    public void pubButtonOpensPortalInBrowser() {
        activity.findViewById(R.id.bg).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(PORTAL, intent.getDataString());
    }

    @Test
    public void webShowsPortalAndKeepsItsLinks() {
        // The portal is loaded by POST, so it shows up in postedUrl and not in the last loaded
        // URL.
        assertEquals(PORTAL, ((PostingWebView) Shadow.extract(webview)).postedUrl);
        assertTrue(webview.getSettings().getJavaScriptEnabled());
        assertSame(activity.getSupportFragmentManager().findFragmentById(R.id.web), page());
        assertEquals("pdf", page().appType(""));

        // A link to the portal's host stays in the WebView even with the host in upper case, while
        // another host or a tel: link starts an outside activity carrying that URL as its data.
        shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "http://PORTAL-B.example:8001/news.html");
        assertEquals("http://PORTAL-B.example:8001/news.html", shadowOf(webview).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
        for (String elsewhere : new String[]{"https://other.example/", "tel:123"}) {
            shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, elsewhere);
            assertEquals(elsewhere, shadowOf(activity).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void fileChooserHandsThePageTheFile() throws Exception {
        WebChromeClient chrome = shadowOf(webview).getWebChromeClient();
        final List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;

        // With null FileChooserParams the dialog offers camera, album and video, in that order.
        chrome.onShowFileChooser(webview, callback, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[]{"相机", "相册", "视频"}, shadowOf(dialog).getItems());
        // Item 1 (album) is expected to start an ACTION_PICK for a result.
        shadowOf(dialog).clickOnItem(1);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        ContentValues media = new ContentValues();
        media.put(MediaStore.MediaColumns.DISPLAY_NAME, "picked.jpg");
        // The inserted MediaStore row gets a DATA path, and the test creates that file on disk, so
        // the page is expected to receive a file Uri for that path and not the content Uri.
        Uri picked = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media);
        File file;
        try (Cursor row = activity.getContentResolver().query(picked, null, null, null, null)) {
            row.moveToFirst();
            file = new File(row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA)));
        }
        file.getParentFile().mkdirs();
        file.createNewFile();
        shadowOf(activity).receiveResult(pick, RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{Uri.fromFile(file)}, answers.get(0));

        chrome.onShowFileChooser(webview, callback, null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writing one byte to EXTRA_OUTPUT plays the taken photo; the result data is null, so the
        // Uri the page gets must come from the camera intent.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(output.getPath()).toPath(), new byte[]{1});
        shadowOf(activity).receiveResult(camera, RESULT_OK, null);
        assertArrayEquals(new Uri[]{output}, answers.get(1));

        // This time nothing is written at EXTRA_OUTPUT, and the callback is expected to receive
        // null.
        chrome.onShowFileChooser(webview, callback, null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, RESULT_OK, null);
        assertNull(answers.get(2));

        // A cancelled dialog still has to answer the callback with null; idle lets the main looper
        // run what cancel posts.
        chrome.onShowFileChooser(webview, callback, null);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(answers.get(3));
    }

    @Test
    public void jumpUrlOpensSealWebActivity() {
        page().jumpUrl("http://portal-b.example:8001/notice.html");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SealWebActivity.class.getName(), intent.getComponent().getClassName());
        SealWebActivity web = Robolectric.buildActivity(SealWebActivity.class, intent).setup().get();
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://portal-b.example:8001/notice.html", shadowOf(view).getLastLoadedUrl());
    }

    /**
     * Binding port 0 gets a free port chosen by the OS, and closing the socket leaves that port
     * free but not reserved.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The page's toActivity("uploadActivity"), the pick (null: none), and what getPicUrl then answers. */
    private String upload(int port, Intent pick) throws Exception {
        // Points JwbGaoJianActivity at the given local port, which it reads from uploadUrl when
        // the pick result arrives.
        activity.getSharedPreferences("config", 0).edit()
                .putString("uploadUrl", "http://127.0.0.1:" + port + "/app/upload").commit();
        page().toActivity("uploadActivity");
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(JwbGaoJianActivity.class.getName(), started.getComponent().getClassName());
        JwbGaoJianActivity upload = Robolectric.buildActivity(JwbGaoJianActivity.class, started).setup().get();
        Intent picker = shadowOf(upload).getNextStartedActivityForResult().intent;
        // RESULT_CANCELED with null data plays the user backing out of the picker.
        shadowOf(upload).receiveResult(picker, pick == null ? RESULT_CANCELED : RESULT_OK, pick);
        // The upload runs on a worker thread, so this polls up to 200 × 50 ms = 10 s and idles the
        // main looper so that finishWith can run and finish the activity.
        for (int i = 0; i < 200 && !upload.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Gives the upload activity's result back to MainActivity as the answer to started, after
        // which getPicUrl returns what the page received.
        shadowOf(activity).receiveResult(started, shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
        return page().getPicUrl("");
    }

    @Test
    public void uploadHandsThePageTheFilesUrl() throws Exception {
        int port = freePort();
        // Starts the upload server in a separate JVM from the running JDK, launched straight from
        // its source file.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/UploadServer.java", String.valueOf(port)).inheritIO().start();
        try {
            // Waits up to 400 × 50 ms = 20 s for the server to accept connections before
            // uploading.
            for (int i = 0; i < 400; i++) {
                try (Socket socket = new Socket("127.0.0.1", port)) {
                    break;
                } catch (Exception notYet) {
                    Thread.sleep(50);
                }
            }
            File manuscript = File.createTempFile("manuscript", ".doc");
            Files.write(manuscript.toPath(), "稿件".getBytes("UTF-8"));
            String url = upload(port, new Intent().setData(Uri.fromFile(manuscript)));
            // The URL the page received must serve back exactly the uploaded bytes.
            try (InputStream in = new URL(url).openStream()) {
                assertArrayEquals(Files.readAllBytes(manuscript.toPath()), in.readAllBytes());
            }
        } finally {
            server.destroy();
        }
    }

    @Test
    public void uploadFailureAndNoPickReachThePage() throws Exception {
        File manuscript = File.createTempFile("manuscript", ".doc");
        // Nothing listens on a freshly freed port, so the connection fails and the page gets the
        // failure text.
        assertTrue(upload(freePort(), new Intent().setData(Uri.fromFile(manuscript))).startsWith("上传失败："));
        // With no file picked, the page gets an empty string and is expected to show a toast
        // saying no upload was made.
        assertEquals("", upload(freePort(), null));
        assertEquals("您没有做上传操作！", ShadowToast.getTextOfLatestToast());
    }
}
