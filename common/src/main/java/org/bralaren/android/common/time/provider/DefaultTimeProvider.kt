/*
 * Implements TimeProvider with TrueTime's clock. now logs any failure at debug level and then
 * rethrows the same Throwable, while nowOrNull swallows every Throwable without logging and
 * returns null.
 */
package org.bralaren.android.common.time.provider

import com.instacart.library.truetime.TrueTime
import java.util.Date
import timber.log.Timber

class DefaultTimeProvider : TimeProvider {

    override fun now(): Date {
        return try {
            TrueTime.now();
        } catch (ex: Throwable) {
            // log the error and rethrow
            Timber.d(ex, "Exception getting time from TrueTime");
            throw ex;
        }
    }

    override fun nowOrNull(): Date? {
        return try {
            TrueTime.now();
        } catch (ex: Throwable) {
            null;
        }
    }

}
