/*
 * Tests TLKeyboardHelper. getType returns a button's type only when it is an instance of the given
 * class, and null for a null button or type. isButtonWebView accepts the simple and inline web
 * view types. isForceReply reads force_reply from the inline and keyboard markup classes, and is
 * true for the force-reply markup class.
 */
package org.telegram.messenger.utils.tlutils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_keyboard;

public class TLKeyboardHelperTest {

    /**
     * Builds a button whose type is the given one, with every other field left at its default.
     */
    private static TL_keyboard.KeyboardButtonProto button(TL_keyboard.ButtonTypeProto type) {
        TL_keyboard.KeyboardButtonProto button = new TL_keyboard.KeyboardButtonProto();
        button.type = type;
        return button;
    }

    @Test
    public void buttonTypesAreCheckedByClass() {
        TL_keyboard.TL_buttonTypeSimpleWebView simple = new TL_keyboard.TL_buttonTypeSimpleWebView();
        assertSame(simple, TLKeyboardHelper.getType(button(simple), TL_keyboard.TL_buttonTypeSimpleWebView.class));
        assertNull(TLKeyboardHelper.getType(button(simple), TL_keyboard.TL_inlineButtonTypeWebView.class));
        assertNull(TLKeyboardHelper.getType(null, TL_keyboard.TL_buttonTypeSimpleWebView.class));
        assertNull(TLKeyboardHelper.getType(button(null), TL_keyboard.TL_buttonTypeSimpleWebView.class));

        assertTrue(TLKeyboardHelper.isButtonWebView(button(simple)));
        assertTrue(TLKeyboardHelper.isButtonWebView(button(new TL_keyboard.TL_inlineButtonTypeWebView())));
        // An anonymous ButtonTypeProto subclass matches neither web view class, so it gives false.
        assertFalse(TLKeyboardHelper.isButtonWebView(button(new TL_keyboard.ButtonTypeProto() { })));
    }

    @Test
    public void forceReplyIsReadPerMarkupKind() {
        // This markup class counts as force reply without any flag being set.
        assertTrue(TLKeyboardHelper.isForceReply(new TLRPC.TL_replyKeyboardForceReply()));
        TLRPC.TL_replyInlineMarkup inline = new TLRPC.TL_replyInlineMarkup();
        assertFalse(TLKeyboardHelper.isForceReply(inline));
        inline.force_reply = true;
        assertTrue(TLKeyboardHelper.isForceReply(inline));
        TLRPC.TL_replyKeyboardMarkup keyboard = new TLRPC.TL_replyKeyboardMarkup();
        keyboard.force_reply = true;
        assertTrue(TLKeyboardHelper.isForceReply(keyboard));
        TLRPC.ReplyMarkup other = new TLRPC.ReplyMarkup() { };
        other.force_reply = true;
        // A markup of any other class gives false even with the flag set, and a null markup gives
        // false too.
        assertFalse(TLKeyboardHelper.isForceReply(other));
        assertFalse(TLKeyboardHelper.isForceReply(null));
    }
}
