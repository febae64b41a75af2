/*
 * A handler that sends a text, as JmsQueueMessageHandler does to a JMS queue.
 */
package com.dorralor.zjfz.messagehandler;

public interface IMessageHandler {
    void send(String text) throws Exception;
}
