/*
 * Declares three reply markup kinds sharing one base, which holds the force_reply flag for all of
 * them.
 */
package org.telegram.tgnet;

/** The API's types; here, the reply markups. */
public class TLRPC {

    public static abstract class ReplyMarkup {
        public boolean force_reply;
    }

    public static class TL_replyKeyboardForceReply extends ReplyMarkup {
    }

    public static class TL_replyInlineMarkup extends ReplyMarkup {
    }

    public static class TL_replyKeyboardMarkup extends ReplyMarkup {
    }
}
