package com.soltetix.contour;

/**
 * Receives each message a MessageThread drains from its queue.
 */
public interface MessageHandler {
    void onMessage(Object message);
}
