/*
 * Lets the user pick any file, POSTs its raw bytes to a configured upload URL, and finishes with
 * the server's reply as the result. onCreate opens the system content picker. onActivityResult
 * takes the chosen Uri and runs upload on a worker thread, then posts the outcome back to the UI
 * thread, where finishWith sets the result and finishes. Every path ends in finishWith with
 * RESULT_OK, so callers tell outcomes apart only by the "strResult" extra: empty when nothing was
 * picked, error text when the upload fails, and otherwise the trimmed response body.
 */
package cn.rongcloud.im.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class JwbGaoJianActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The picker opens only on first creation, because after recreation its result is still
        // delivered and a second picker would open.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            finishWith("");
            return;
        }
        final Uri file = data.getData();
        final String uploadUrl = getSharedPreferences("config", MODE_PRIVATE)
                .getString("uploadUrl", "http://portal-a.example:8001/app/upload");
        // Network I/O has to stay off the main thread, and the outcome returns through
        // runOnUiThread because finishWith works on the Activity.
        new Thread() {
            @Override
            public void run() {
                String result;
                try {
                    result = upload(file, uploadUrl);
                } catch (IOException e) {
                    result = "上传失败：" + e;
                }
                final String strResult = result;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishWith(strResult);
                    }
                });
            }
        }.start();
    }

    private String upload(Uri file, String uploadUrl) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(uploadUrl).openConnection();
        try {
            conn.setDoOutput(true);
            try (InputStream in = getContentResolver().openInputStream(file);
                 OutputStream out = conn.getOutputStream()) {
                in.transferTo(out);
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), "UTF-8").trim();
            }
        } finally {
            conn.disconnect();
        }
    }

    private void finishWith(String strResult) {
        setResult(RESULT_OK, new Intent().putExtra("strResult", strResult));
        finish();
    }
}
