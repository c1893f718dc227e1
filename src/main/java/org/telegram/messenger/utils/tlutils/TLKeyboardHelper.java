/*
 * Type checks on bot keyboard objects: getType narrows a button's type object to a requested
 * class, isType and isButtonWebView build yes-or-no tests on it, and isForceReply reads the
 * forced-reply flag across reply markup kinds.
 */
package org.telegram.messenger.utils.tlutils;

import androidx.annotation.Nullable;

import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_keyboard;

public class TLKeyboardHelper {
    private TLKeyboardHelper() {

    }

    /**
     * Returns null when the button or class is null, or when button.getType() is not an instance
     * of the class, which also covers a null type since isInstance(null) is false.
     */
    @Nullable
    public static <T extends TL_keyboard.ButtonTypeProto> T getType(TL_keyboard.KeyboardButtonProto button, @Nullable Class<T> type) {
        if (button != null && type != null) {
            TL_keyboard.ButtonTypeProto buttonTypeProto = button.getType();
            if (type.isInstance(buttonTypeProto)) {
                return type.cast(buttonTypeProto);
            }
        }

        return null;
    }

    public static boolean isButtonWebView(TL_keyboard.KeyboardButtonProto keyboardButton) {
        return isType(keyboardButton, TL_keyboard.TL_inlineButtonTypeWebView.class) || isType(keyboardButton, TL_keyboard.TL_buttonTypeSimpleWebView.class);
    }

    /**
     * TL_replyKeyboardForceReply always counts as forced; inline and plain keyboard markups report
     * their own force_reply field, and null or any other markup kind gives false.
     */
    public static boolean isForceReply(TLRPC.ReplyMarkup markup) {
        if (markup != null) {
            if (!(markup instanceof TLRPC.TL_replyKeyboardForceReply)) {
                if (markup instanceof TLRPC.TL_replyInlineMarkup) {
                    return markup.force_reply;
                } else if (markup instanceof TLRPC.TL_replyKeyboardMarkup) {
                    return markup.force_reply;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    public static <T extends TL_keyboard.ButtonTypeProto> boolean isType(TL_keyboard.KeyboardButtonProto button, Class<T> cls) {
        return getType(button, cls) != null;
    }
}
