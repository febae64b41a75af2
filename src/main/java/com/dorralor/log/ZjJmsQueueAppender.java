/*
 * Sends log events to a message handler instead of a file: each event is formatted with the layout
 * and passed as text to the handler registered under the configured queue name. The file is set to
 * /dev/null so the FileAppender base has an output target, but the overridden subAppend never
 * writes to it. The handler is looked up on the first event and then reused.
 */
package com.dorralor.log;

import com.dorralor.zjfz.config.MsgHandlerFactory;
import com.dorralor.zjfz.messagehandler.IMessageHandler;

import java.io.IOException;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

public class ZjJmsQueueAppender extends FileAppender {
    private String jmsQueue;
    IMessageHandler handler = null;

    public ZjJmsQueueAppender() throws IOException {
        super();
        setFile("/dev/null");
    }

    public ZjJmsQueueAppender(Layout layout) throws IOException {
        this();
        this.layout = layout;
    }

    protected void subAppend(LoggingEvent event) {
        if (handler == null) {
            // Lazy lookup on first use, so jmsQueue must be set before the first event arrives.
            handler = MsgHandlerFactory.getHandlerByName(jmsQueue);
        }
        try {
            handler.send(this.layout.format(event));
        } catch (Exception e) {
            // Any failure from the send, including a missing handler, is printed and the event is
            // dropped.
            e.printStackTrace();
        }

    }

    public String getJmsQueue() {
        return jmsQueue;
    }

    public void setJmsQueue(String jmsQueue) {
        this.jmsQueue = jmsQueue;
    }

}
