/*
 * Base for message renderers: each subclass wraps one ImMessage and builds its styled text, and
 * the static factory chooses the subclass.
 */
package com.obvizo.obvizo.model.im;

import android.text.SpannableString;

import java.io.Serializable;

public abstract class ImMessageHandle implements Serializable {

    public ImMessage mImMessage;

    public ImMessageHandle(ImMessage imMessage) {
        mImMessage = imMessage;
    }

    public abstract SpannableString getText();

    /**
     * Calling equals on the literal means a null type falls through every branch and returns null
     * rather than throwing. Any other unrecognised type also yields null.
     */
    public static ImMessageHandle createMessageHandle(ImMessage imMessage) {
        if ("2".equals(imMessage.type)) {            // chat text
            return new ChatMessage(imMessage);

        } else if ("1".equals(imMessage.type)) {     // user entered
            return new EnterMessage(imMessage);

        } else if ("-1".equals(imMessage.type)) {    // notice
            return new WelcomeMessage(imMessage);

        }else if("-2".equals(imMessage.type)){       // system
            return new SystemChatMessage(imMessage);
        }

        return  null;
    }
}
