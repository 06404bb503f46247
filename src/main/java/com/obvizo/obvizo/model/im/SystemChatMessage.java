/*
 * Renders a system line as grey text, prefixed with the nickname and a colon only when a nickname
 * is present.
 */
package com.obvizo.obvizo.model.im;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

public class SystemChatMessage extends ImMessageHandle {
    public SystemChatMessage(ImMessage imMessage) {
        super(imMessage);
    }

    @Override
    public SpannableString getText() {
        String text ="";
        if(mImMessage.nickname!=null){
            text = mImMessage.nickname+"：";
        }
        // Content is always appended. With no nickname and content "Done", the text is just
        // "Done", and the grey span covers all of it.
        text+= mImMessage.content;
        ForegroundColorSpan lineSpan = new ForegroundColorSpan(Color.parseColor("#828282"));
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(lineSpan, 0, text.length(), 0);
        return spannable;
    }
}
