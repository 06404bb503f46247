/*
 * Renders a notice by colouring its whole content red; the nickname and the other fields are
 * ignored.
 */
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
        ForegroundColorSpan lineSpan = new ForegroundColorSpan(Color.RED);

        SpannableString spannable = new SpannableString(this.mImMessage.content);
        // The content length sets the span end, so content must be set before rendering.
        spannable.setSpan(lineSpan, 0, this.mImMessage.content.length(), 0);
        return spannable;
    }
}
