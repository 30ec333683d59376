/*
 * Builds intents that take a photo or pick an image or video, and turns what comes back into a
 * file path. The caller keeps the intent it started and passes it with the returned data to
 * retrievePath. retrievePath prefers the camera's EXTRA_OUTPUT over the returned Uri, because a
 * capture aimed at EXTRA_OUTPUT may return no data.
 */
package cn.rongcloud.im.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

public class ImageUtil {

    public static String getDirPath() {
        return Environment.getExternalStorageDirectory().getPath() + "/cn.rongcloud.im/image";
    }

    public static Intent takeBigPicture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The name is the current time in milliseconds plus ".jpg", so each capture gets its own
        // name unless two fall in the same millisecond.
        File file = new File(getDirPath(), System.currentTimeMillis() + ".jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        return intent;
    }

    public static Intent choosePicture() {
        return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    public static Intent chooseVideo() {
        return new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    public static String retrievePath(Context context, Intent sourceIntent, Intent data) {
        Uri uri = sourceIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (uri == null && data != null) {
            uri = data.getData();
        }
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        // A content Uri is resolved through its DATA column, and the result is null when the
        // provider returns no cursor or an empty one.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
