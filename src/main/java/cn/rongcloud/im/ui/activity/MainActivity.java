/*
 * Shows the main layout and, on first creation only, adds a WebFragment to the web container and a
 * PubFragment to the pub container; after recreation the fragment manager restores both instead of
 * adding duplicates.
 */
package cn.rongcloud.im.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.rongcloud.im.R;
import cn.rongcloud.im.ui.fragment.PubFragment;
import cn.rongcloud.im.ui.fragment.WebFragment;

public class MainActivity extends FragmentActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.web, new WebFragment())
                    .add(R.id.pub, new PubFragment())
                    .commit();
        }
    }
}
