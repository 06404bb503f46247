/*
 * Shows a card built from the four strings given by setData: a logo image, a name, a WeChat id
 * with a fixed prefix, and a description. The copy button puts the id on the clipboard, shows a
 * toast and closes the card. The close icon and the background only close it.
 */
package com.obvizo.obvizo.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obvizo.obvizo.R;

/**
 * The anchor's WeChat card pushed to the room: logo, name, WeChat id (copied on tap) and a line.
 */
public class WXCodeDialog extends BaseDialogFragment {
    /**
     * All four are read only in onCreateView, so setData must run before the dialog is shown; null
     * text fields show as empty.
     */
    String logo;
    String nickName;
    String wechat;
    String des;

    public void setData(String logo, String nickName, String wechat, String des) {
        this.logo = logo;
        this.nickName = nickName;
        this.wechat = wechat;
        this.des = des;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_wx_code, container, false);
        ((SimpleDraweeView) view.findViewById(R.id.ivLogo)).setImageURI(logo);
        ((TextView) view.findViewById(R.id.tvNickname)).setText(nickName == null ? "" : nickName);
        ((TextView) view.findViewById(R.id.tvWechat)).setText("微信号：" + (wechat == null ? "" : wechat));
        ((TextView) view.findViewById(R.id.tvDes)).setText(des == null ? "" : des);
        view.findViewById(R.id.tvCopy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager) v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies wechat as stored, without the prefix shown in tvWechat; the clip label is
                // "wechat".
                cm.setPrimaryClip(ClipData.newPlainText("wechat", wechat));
                Toast.makeText(v.getContext(), "微信号已复制", Toast.LENGTH_SHORT).show();
                // Closes right after copying; the toast stays on screen after the dialog is gone.
                dismissAllowingStateLoss();
            }
        });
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
