package com.dorralor.zjfz.config;

import com.dorralor.zjfz.messagehandler.IMessageHandler;
import com.dorralor.zjfz.messagehandler.JmsQueueMessageHandler;

public class MsgHandlerFactory {
    // The handler for the JMS queue of that name; it connects on its first send.
    public static IMessageHandler getHandlerByName(String name) {
        // Each call returns a new handler, which opens its own connection when it first sends.
        return new JmsQueueMessageHandler(name);
    }
}
