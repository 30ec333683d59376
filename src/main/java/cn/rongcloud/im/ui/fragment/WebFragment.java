/*
 * Hosts the user's portal page inside the app and bridges it to native features. initViews builds
 * the page URL from the "loginid" preference, configures the WebView, exposes this fragment to
 * page scripts as "nativeMethod" and posts a fixed form body. When the page asks for a file, the
 * chooser callback is stored and selectImage starts a camera, gallery or video intent.
 * onActivityResult later answers that stored callback with the chosen file's URI or null, then
 * clears it. Results from the upload screen, started with request code 10, land in picUrl, where
 * the page can read them back.
 */
package cn.rongcloud.im.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.rongcloud.im.R;
import cn.rongcloud.im.server.network.async.OnDataListener;
import cn.rongcloud.im.server.network.http.HttpException;
import cn.rongcloud.im.ui.activity.JwbGaoJianActivity;
import cn.rongcloud.im.ui.activity.SealWebActivity;
import cn.rongcloud.im.utils.ImageUtil;

import java.io.File;

@SuppressLint("ValidFragment")
public class WebFragment extends Fragment implements View.OnClickListener, OnDataListener {

    /**
     * onActivityResult treats these three codes alike, so they only need to differ from each other
     * and from the upload code 10.
     */
    private static final int REQUEST_CODE_PICK_IMAGE      = 0;
    private static final int REQUEST_CODE_IMAGE_CAPTURE   = 1;
    private static final int REQUEST_CODE_VIDEO           = 2;

    private View                view;
    /**
     * The intent last launched by selectImage; it is passed to ImageUtil.retrievePath together
     * with the returned data to resolve the file path.
     */
    private Intent              mSourceIntent;
    /**
     * Pending chooser callbacks, one per WebView chooser style. Each is set to null right after it
     * receives a value, so a later result or cancel cannot answer the same request twice.
     */
    private ValueCallback<Uri>  mUploadMessage;
    private ValueCallback<Uri[]> mFilePathCallback;
    private Intent     mIntent;
    /**
     * Latest upload result for the page; null until the first result arrives, and set to "" by
     * setPicUrl.
     */
    private String picUrl;
    public WebFragment() {
    }

    private WebView webview;
    @SuppressLint("JavascriptInterface")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web, container, false);
        initViews(view);
        this.view = view;
        return view;
    }

    @SuppressLint("JavascriptInterface")
    private void initViews(View view) {
        // fixDirPath runs first so the image directory exists before any capture. A missing login
        // id still yields a URL, ending in "?id=".
        SharedPreferences sp = view.getContext().getSharedPreferences("config", Context.MODE_PRIVATE);
        fixDirPath();
        String uId = sp.getString("loginid", "");
        String url = "http://portal-b.example:8001/app/web/jump.html?id=" + uId;
        webview = view.findViewById(R.id.fx_webview);
        workWebView(url);
    }
    @Override
    public void onClick(View v) {

    }

    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {

        return null;
    }

    @Override
    public void onSuccess(int requestCode, Object result) {

    }

    @Override
    public void onFailure(int requestCode, int state, Object result) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed activity answers whichever callback is pending with null, checking
        // the single-URI one first; the try block absorbs any exception thrown here.
        if (resultCode != Activity.RESULT_OK){
            try {
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                    mUploadMessage = null;
                }else {
                    mFilePathCallback.onReceiveValue(null);
                    mFilePathCallback = null;
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }else{
            switch (requestCode) {
                case REQUEST_CODE_PICK_IMAGE:
                case REQUEST_CODE_IMAGE_CAPTURE:
                case REQUEST_CODE_VIDEO:
                    try {
                        // Nothing is pending, for example after the dialog cancel already
                        // answered, so the result is dropped.
                        if (mUploadMessage == null && mFilePathCallback == null) {
                            return;
                        }
                        String sourcePath = ImageUtil.retrievePath(view.getContext(), mSourceIntent, data);
                        // A file is delivered only if the resolved path is non-empty and exists on
                        // disk; otherwise the pending callback receives null.
                        if (!TextUtils.isEmpty(sourcePath) && new File(sourcePath).exists()) {
                            Uri uri = Uri.fromFile(new File(sourcePath));

                            // The older style takes one Uri, the newer one an array, so the file
                            // becomes a one-element array there.
                            if (mUploadMessage != null) {
                                mUploadMessage.onReceiveValue(uri);
                                mUploadMessage = null;
                                return;
                            }
                            mFilePathCallback.onReceiveValue(new Uri[] { uri });
                            mFilePathCallback = null;
                        } else if (mUploadMessage != null) {
                            mUploadMessage.onReceiveValue(null);
                            mUploadMessage = null;
                        } else {
                            mFilePathCallback.onReceiveValue(null);
                            mFilePathCallback = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                // The upload screen's result string selects the toast: empty means no upload was
                // made, text containing the failure marker is shown as is, and anything else is
                // wrapped as "upload complete (result)". The assignment after the toast overwrites
                // the per-branch values, so picUrl ends up holding the raw result in every branch.
                case 10://上传完毕回调
                    String strResult = data.getStringExtra("strResult");
                    String desc;
                    if("".equals(strResult)){
                        desc = "您没有做上传操作！";
                        picUrl = desc;
                    }else if(strResult.indexOf("上传失败") != -1){
                        desc = strResult;
                        picUrl = desc;
                    }else{
                        desc = "上传完成!(" + strResult + ")";
                        picUrl = strResult;
                    }
                    Toast.makeText(view.getContext(), desc, Toast.LENGTH_LONG).show();
                    picUrl = strResult;
                    break;

            }
        }




    }

    /**
     * Called by page scripts. "uploadActivity" opens JwbGaoJianActivity for a result with code 10,
     * which onActivityResult turns into picUrl; any other name opens the same screen without
     * waiting for a result.
     */
    @JavascriptInterface
    public void toActivity(String activityName){


        if(TextUtils.equals(activityName,"uploadActivity")){
            mIntent = new Intent();
            mIntent.setClass(view.getContext(),JwbGaoJianActivity.class);
            startActivityForResult(mIntent,10);
        }else{
            Intent intent = new Intent(view .getContext(),JwbGaoJianActivity.class);
            startActivity(intent);
        }



    }
    @JavascriptInterface
    public String appType(String param){
        SharedPreferences sp = view.getContext().getSharedPreferences("config", Context.MODE_PRIVATE);
        String uploadType = sp.getString("uploadType", "");
        return uploadType;
    }

    @JavascriptInterface
    public String getPicUrl(String param){

        return picUrl;
    }
    @JavascriptInterface
    public void setPicUrl(String param){

        picUrl = "";
    }

    @JavascriptInterface
    public void jumpUrl(String jxtzUrl){
        startActivity(new Intent(view.getContext(), SealWebActivity.class).putExtra("url", jxtzUrl));
    }


    private void workWebView(final String weburl) {
        // Nothing is configured or loaded for an empty URL. initWebView runs first so the
        // image-loading choice is in place before the page starts.
        if(!TextUtils.isEmpty(weburl)) {
            initWebView();
            WebSettings setting = webview.getSettings();
            setting.setDisplayZoomControls(false);
            setting.setUseWideViewPort(true);// 设置此属性，可任意比例缩放
            setting.setLoadWithOverviewMode(true);// 缩放至屏幕的大小
            setting.setSupportZoom(true);
            setting.setBuiltInZoomControls(true);// 设置出现缩放工具
            setting.setJavaScriptEnabled(true);
            // Page scripts reach this fragment's @JavascriptInterface methods as nativeMethod.
            webview.addJavascriptInterface(this, "nativeMethod");
            webview.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (isSameHost(weburl, url)) {
                        view.loadUrl(url);
                        return true;
                    }
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        view.getContext().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Below KitKat initWebView turns automatic image loading off; this turns it
                    // back on after a page finishes, and does nothing on newer versions.
                    if (!webview.getSettings().getLoadsImagesAutomatically()) {
                        webview.getSettings().setLoadsImagesAutomatically(true);
                    }
                }
            });


            webview.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {


                }

                @Override
                public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                    if (mFilePathCallback != null) {
                        mFilePathCallback.onReceiveValue(null);
                    }
                    mFilePathCallback = filePathCallback;
                    selectImage();
                    return true;
                }

                // These overloads carry no @Override; they are the single-URI chooser entry points
                // used by older WebView releases. The one- and three-argument forms both delegate
                // here, and acceptType is not used.
                public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                    if (mUploadMessage != null) {
                        mUploadMessage.onReceiveValue(null);
                    }
                    mUploadMessage = uploadMsg;
                    selectImage();
                }

                public void openFileChooser(ValueCallback<Uri> uploadMsg){
                    this.openFileChooser(uploadMsg,"");
                }
                public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                    this.openFileChooser(uploadMsg,acceptType);
                }
            });

            // Loads the page with a POST whose body is the fixed form field
            // fromapp=answerquestions; the text is plain ASCII, so the platform charset does not
            // change its bytes.
            webview.postUrl(weburl, "fromapp=answerquestions".getBytes());
        }
    }

    /**
     * Items map by index: 0 camera capture, 1 gallery pick, 2 video, each with its own request
     * code. Picking an item closes the dialog without calling onCancel, so the callback stays
     * pending until onActivityResult. Back or an outside touch cancels and answers the pending
     * callback with null, checking the array style first.
     */
    protected final void selectImage() {

        final String[] selectPicTypeStr = {"相机","相册","视频"};

        final AlertDialog alertDialog = new AlertDialog.Builder(view.getContext())
                .setItems(selectPicTypeStr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                mSourceIntent = ImageUtil.takeBigPicture();
                                startActivityForResult(mSourceIntent, REQUEST_CODE_IMAGE_CAPTURE);
                                break;
                            case 1:
                                mSourceIntent = ImageUtil.choosePicture();
                                startActivityForResult(mSourceIntent, REQUEST_CODE_PICK_IMAGE);
                                break;
                            case 2:
                                mSourceIntent = ImageUtil.chooseVideo();
                                startActivityForResult(mSourceIntent, REQUEST_CODE_VIDEO);
                                break;
                        }
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                        if(mFilePathCallback != null) {
                            mFilePathCallback.onReceiveValue(null);
                            mFilePathCallback = null;
                        }else if(mUploadMessage != null){
                            mUploadMessage.onReceiveValue(null);
                            mUploadMessage = null;
                        }
                    }
                })
                .create();

        alertDialog.show();

        // Styles the shown dialog as a full-width sheet anchored at the bottom, with zero decor
        // padding and the dialog_animation transition.
        Window window = alertDialog.getWindow();

        window.setGravity(Gravity.BOTTOM);

        window.setWindowAnimations(R.style.dialog_animation); //添加动画

        window.getDecorView().setPadding(0, 0, 0, 0);

        WindowManager.LayoutParams lp = window.getAttributes();

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;

        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        window.setAttributes(lp);

    }

    private static boolean isSameHost(String baseUrl, String url) {
        if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(url)) {
            return false;
        }
        Uri base = Uri.parse(baseUrl);
        Uri target = Uri.parse(url);
        String scheme = target.getScheme();
        if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            return false;
        }
        return base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost());
    }

    private void fixDirPath() {
        // Creates the image directory from ImageUtil.getDirPath when it is missing; the result of
        // mkdirs is not checked.
        String path = ImageUtil.getDirPath();
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
    }


    public void initWebView() {

        // On KitKat (API 19) and above images load immediately; below it they wait until
        // onPageFinished re-enables loading.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webview.getSettings().setLoadsImagesAutomatically(true);
        } else {
            webview.getSettings().setLoadsImagesAutomatically(false);

        }
    }

    @Override
    public void onPause(){

        super.onPause();

    }


        /**
         * Neither onclose nor onDestory is a framework lifecycle callback; both only call
         * Fragment.onPause, and only when some caller invokes them by name.
         */
        public void onclose(){
        super.onPause();
    }

    public void onDestory(){
        super.onPause();

    }

}
