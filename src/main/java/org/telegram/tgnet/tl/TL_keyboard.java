/*
 * Models a keyboard button holding its kind as an abstract type, of which two web-view kinds are
 * declared.
 */
package org.telegram.tgnet.tl;

/** Bot keyboard types: buttons and the kinds of button. */
public class TL_keyboard {

    public static class KeyboardButtonProto {
        public ButtonTypeProto type;

        public ButtonTypeProto getType() {
            // Null until type is assigned.
            return type;
        }
    }

    public static abstract class ButtonTypeProto {
    }

    public static class TL_inlineButtonTypeWebView extends ButtonTypeProto {
    }

    public static class TL_buttonTypeSimpleWebView extends ButtonTypeProto {
    }
}
