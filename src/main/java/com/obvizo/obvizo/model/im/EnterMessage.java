/*
 * Builds the entry announcement for a user joining the live room, greyed out with the nickname
 * highlighted.
 */
package com.obvizo.obvizo.model.im;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

public class EnterMessage extends ImMessageHandle {

    public EnterMessage(ImMessage imMessage) {
        super(imMessage);
    }

    @Override
    public SpannableString getText() {
        String text = "欢迎 "+mImMessage.nickname+" 进入直播间";
        SpannableString spannable = new SpannableString(text);

        ForegroundColorSpan lineSpan = new ForegroundColorSpan(Color.parseColor("#828282"));
        spannable.setSpan(lineSpan, 0, text.length(), 0);

        ForegroundColorSpan nameSpan = new ForegroundColorSpan(Color.parseColor("#FE7B7C"));
        // The name starts at index 3 because the fixed prefix is two characters plus a space.
        // Nickname "Ann" gets 3 to 6, and this span overrides the grey span there.
        spannable.setSpan(nameSpan, 3, 3+mImMessage.nickname.length(), 0);

        return spannable;
    }
}
