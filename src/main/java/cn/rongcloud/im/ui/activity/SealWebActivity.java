/*
 * Reuses the inherited web view screen as it is; onCreate only defers to the parent
 * implementation.
 */
package cn.rongcloud.im.ui.activity;

import android.os.Bundle;

import io.rong.imkit.tools.RongWebviewActivity;

public class SealWebActivity extends RongWebviewActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
