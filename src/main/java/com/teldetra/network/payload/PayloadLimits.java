/*
 * Shared string caps for the codecs: 64 * 1024 * 1024 = 67,108,864 characters.
 */
package com.teldetra.network.payload;

final class PayloadLimits {
    static final int LARGE_JSON = 64 * 1024 * 1024;
    static final int ACTION_JSON = LARGE_JSON;

    private PayloadLimits() {
    }
}
