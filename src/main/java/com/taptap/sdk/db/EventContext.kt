package com.taptap.sdk.db

import java.util.concurrent.atomic.AtomicLong

/**
 * The session that events belong to; eventIndex counts the events of the session from 0.
 */
class EventContext(val sessionId: String) {
    val eventIndex = AtomicLong(0)
}
