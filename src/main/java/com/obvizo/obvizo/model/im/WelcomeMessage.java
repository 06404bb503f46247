package com.obvizo.obvizo.model.im;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

public class WelcomeMessage extends ImMessageHandle {

    public WelcomeMessage(ImMessage imMessage) {
        super(imMessage);
    }

    @Override
    public SpannableString getText() {
        // Shows the content alone, with no nickname, colored end to end; content must be non-null.
        ForegroundColorSpan spannable1 = new ForegroundColorSpan(Color.RED);

        SpannableString str = new SpannableString(this.mImMessage.content);
        str.setSpan(spannable1, 0, this.mImMessage.content.length(), 0);
        return str;
    }
}
