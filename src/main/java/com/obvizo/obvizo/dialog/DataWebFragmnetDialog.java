/*
 * Shows a web view that loads the URL passed to showDialog with JavaScript enabled. The close icon
 * and the background both dismiss it.
 */
package com.obvizo.obvizo.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obvizo.obvizo.R;

/**
 * The match's data page in a web view over the room.
 */
public class DataWebFragmnetDialog extends BaseDialogFragment {
    /**
     * Set by showDialog before show(); onCreateView reads it, so it must be in place before the
     * view is built.
     */
    String url;

    public static void showDialog(FragmentActivity activity, String url) {
        DataWebFragmnetDialog dialog = new DataWebFragmnetDialog();
        dialog.url = url;
        dialog.show(activity.getSupportFragmentManager(), "DataWebFragmnetDialog");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_data_web, container, false);
        WebView webView = view.findViewById(R.id.webData);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes link navigation load inside this view rather than being
        // handed to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        // One listener serves both the close icon and the background.
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        };
        view.findViewById(R.id.ivClose).setOnClickListener(close);
        view.findViewById(R.id.viewBg).setOnClickListener(close);
        return view;
    }
}
