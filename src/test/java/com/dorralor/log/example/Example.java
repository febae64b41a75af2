package com.dorralor.log.example;

import com.dorralor.log.ZjLogger;

import jakarta.jms.Connection;
import jakarta.jms.MessageConsumer;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

// Logs as a user's program does: one line at each level into the appenders of
// example.properties (the console, files under target/example and the JMS queue
// "example"), then prints the texts that the queue received.
public class Example {
    public static void main(String[] args) throws Exception {
        // Loaded from the test classpath.
        PropertyConfigurator.configure(Example.class.getResource("/example.properties"));
        ZjLogger log = (ZjLogger) ZjLogger.getLogger("example");
        log.detail("a detail");
        log.debug("a debug");
        log.trace("a trace");
        log.info("an info");
        log.warn("a warning");
        log.error("an error", new IllegalStateException("the example's failure"));
        log.fatal("a fatal");
        // Closes all appenders before the queue is read.
        LogManager.shutdown();

        // Reads from the broker named by jms.url, which the appender's handler also reads.
        Connection connection = new ActiveMQConnectionFactory(System.getProperty("jms.url"))
                .createConnection();
        connection.start();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageConsumer consumer = session.createConsumer(session.createQueue("example"));
        TextMessage message;
        // Ends once no message arrives within a second.
        while ((message = (TextMessage) consumer.receive(1000)) != null) {
            System.out.print("queue example received: " + message.getText());
        }
        connection.close();
    }
}
