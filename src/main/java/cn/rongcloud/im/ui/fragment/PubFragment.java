/*
 * Shows one button that opens the logged-in user's portal page outside the app. onCreateView
 * inflates the layout, wires the button to onClick and keeps the root view in a field. onClick
 * later reads the "loginid" preference through that field. The OnDataListener methods have empty
 * bodies, so no background request or result is handled here.
 */
package cn.rongcloud.im.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.rongcloud.im.R;
import cn.rongcloud.im.server.network.async.OnDataListener;
import cn.rongcloud.im.server.network.http.HttpException;

@SuppressLint("ValidFragment")
public class PubFragment extends Fragment implements View.OnClickListener, OnDataListener {

    private View view;
    private Button bg;

    public PubFragment() {
    }


    @SuppressLint("JavascriptInterface")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pub, container, false);
        initViews(view);
        // The field is assigned only after initViews returns, but no click can arrive before this
        // method has returned, so onClick always finds it set.
        this.view = view;
        return view;
    }

    private void initViews(View view) {
        bg = view.findViewById(R.id.bg);
        bg.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bg:
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // The id comes from the private "config" preferences; when it is missing the query
                // simply ends in an empty id, as in "jump.html?id=". ACTION_VIEW with an http URI
                // leaves the choice of app to the system.
                SharedPreferences sp = view.getContext().getSharedPreferences("config", Context.MODE_PRIVATE);
                String uId = sp.getString("loginid", "");
                Uri contentUrl = Uri.parse("http://portal-b.example:8001/app/web/jump.html?id=" + uId);
                intent.setData(contentUrl);
                v.getContext().startActivity(intent);
                break;
            default:
                break;
        }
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

}
