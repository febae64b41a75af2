/*
 * Checks that ZjJmsQueueAppender, set up from properties or built in code, puts each logged
 * event's layout text on a JMS queue of an in-VM ActiveMQ broker, and that a log call still
 * returns when no broker listens. Each test sets jms.url before logging, since
 * JmsQueueMessageHandler reads that property on its first send. After logging, received drains the
 * named queue from the same broker and joins the texts.
 */
package com.dorralor.log;

import static org.junit.Assert.assertEquals;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;
import jakarta.jms.MessageConsumer;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import java.io.IOException;
import java.net.ServerSocket;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.junit.Test;

public class ZjJmsQueueAppenderTest {
    private static final String BROKER = "vm://localhost?broker.persistent=false";

    /**
     * Configuring with no lines leaves the root with no appenders, so the one added here is the
     * only one that gets the event.
     */
    private static void logToAppenderBuiltInCode(String queue) throws IOException {
        Log4jConfig.configure();
        ZjJmsQueueAppender appender = new ZjJmsQueueAppender(new PatternLayout("%p %m"));
        appender.setJmsQueue(queue);
        // Done by hand here, as PropertyConfigurator would do after it sets an appender's options.
        appender.activateOptions();
        Logger.getRootLogger().addAppender(appender);
        Logger.getLogger("zj.jms").error("to queue");
    }

    // The texts on the queue, in order, until none comes for a second.
    private static String received(String queue) throws JMSException {
        Connection connection = new ActiveMQConnectionFactory(BROKER).createConnection();
        try {
            // Without start the consumer is given no messages, every receive times out and the
            // result would be empty.
            connection.start();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer consumer = session.createConsumer(session.createQueue(queue));
            StringBuilder texts = new StringBuilder();
            TextMessage message;
            // Each receive waits up to a second, and null ends the loop, so two events come back
            // as "INFO zj.jms first|ERROR zj.jms second|".
            while ((message = (TextMessage) consumer.receive(1000)) != null) {
                texts.append(message.getText()).append('|');
            }
            return texts.toString();
        } finally {
            connection.close();
        }
    }

    @Test
    public void configuredFromPropertiesSendsEachEventToTheQueue() throws Exception {
        System.setProperty("jms.url", BROKER);
        Log4jConfig.configure(
                "log4j.rootLogger=INFO, J",
                "log4j.appender.J=com.dorralor.log.ZjJmsQueueAppender",
                "log4j.appender.J.JmsQueue=from.properties",
                "log4j.appender.J.layout=org.apache.log4j.PatternLayout",
                "log4j.appender.J.layout.ConversionPattern=%p %c %m");
        Logger log = Logger.getLogger("zj.jms");
        log.info("first");
        // DEBUG is below the root's INFO, so this event never reaches the appender and the queue
        // holds two texts.
        log.debug("below the level");
        log.error("second");
        assertEquals("INFO zj.jms first|ERROR zj.jms second|", received("from.properties"));
    }

    @Test
    public void builtInCodeWithALayoutSends() throws Exception {
        System.setProperty("jms.url", BROKER);
        logToAppenderBuiltInCode("from.code");
        assertEquals("ERROR to queue|", received("from.code"));
    }

    /**
     * The timeout fails the test if a log call blocks on the unreachable broker for more than 30
     * seconds.
     */
    @Test(timeout = 30000)
    public void withNoBrokerALogCallReturnsNormally() throws IOException {
        int port;
        // Binding port 0 and closing the socket gives a port that was free a moment ago, so
        // nothing should be listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("jms.url", "tcp://localhost:" + port);
        // The test passes if this call returns without an exception escaping, within the timeout.
        logToAppenderBuiltInCode("nowhere");
    }
}
