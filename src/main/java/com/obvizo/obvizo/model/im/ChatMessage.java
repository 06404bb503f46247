/*
 * Renders a chat line as a styled string: the sender's nickname plus a full-width colon in one
 * colour, and the message content in another.
 */
package com.obvizo.obvizo.model.im;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.obvizo.obvizo.util.UserManager.UserSession;

public class ChatMessage extends ImMessageHandle{

    public ChatMessage(ImMessage imMessage) {
        super(imMessage);
    }

    @Override
    public SpannableString getText() {
        String text = mImMessage.nickname+"："+this.mImMessage.content;
        ForegroundColorSpan nameSpan = new ForegroundColorSpan(Color.parseColor("#007AFF"));
        ForegroundColorSpan contentSpan = new ForegroundColorSpan(Color.parseColor("#FF0D0C00"));
        // the current user's own nickname is shown in red
        if (UserSession.getUser()!=null
                &&UserSession.getUser().uuid!=null
                &&UserSession.getUser().uuid.equals(mImMessage.uuid)) {
            nameSpan = new ForegroundColorSpan(Color.parseColor("#F8453C"));
        }
        SpannableString spannable = new SpannableString(text);
        // The name span ends one past the nickname so that it includes the colon. For nickname
        // "Bo" and content "hi", the text is "Bo：hi", the name span covers 0 to 3, and the content
        // span covers 3 to 5.
        spannable.setSpan(nameSpan, 0, mImMessage.nickname.length()+1, 0);
        spannable.setSpan(contentSpan, mImMessage.nickname.length()+1, text.length(), 0);
        return spannable;
    }
}
