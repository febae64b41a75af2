package com.dorralor.zjfz.messagehandler;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

// Sends each text as a TextMessage to one queue of the ActiveMQ broker at the
// system property jms.url; connects on the first send.
public class JmsQueueMessageHandler implements IMessageHandler {
    private String queueName;
    private Session session;
    private MessageProducer producer;

    public JmsQueueMessageHandler(String queueName) {
        this.queueName = queueName;
    }

    public void send(String text) throws JMSException {
        // producer is set only once the whole connect succeeds, so a failed connect is tried again
        // on the next send.
        if (producer == null) {
            String url = System.getProperty("jms.url", "tcp://localhost:61616");
            Connection connection = new ActiveMQConnectionFactory(url)
                    .createConnection();
            // Non-transacted, so each send goes out without a commit.
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            producer = session.createProducer(session.createQueue(queueName));
        }
        producer.send(session.createTextMessage(text));
    }
}
