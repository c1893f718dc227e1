/*
 * Wraps a numeric error code in a FirebaseException, and uses a Throwable carrying the code's
 * status message as the cause when none is given.
 */
package com.google.firebase.pnv

import com.google.firebase.FirebaseException

class FirebasePhoneNumberVerificationException(
    val errorCode: Int,
    message: String,
    cause: Throwable?
) : FirebaseException(message, cause ?: Throwable(FirebasePnvStatusCodes.getMessage(errorCode))) {
    companion object
}
