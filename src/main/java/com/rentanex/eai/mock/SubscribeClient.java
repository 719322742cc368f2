/*
 * Opens 1000 MQTT subscribers against a broker on the local machine. Each one connects with its
 * own client ID, subscribes at QoS 0 to a topic named after its index, and logs every message it
 * receives, decoded as GBK. A failed connect or subscribe only prints the stack trace, so the loop
 * goes on with the next index. The topic array is a shared static that each constructor overwrites
 * just before subscribing.
 */
package com.rentanex.eai.mock;

import org.apache.log4j.Logger;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class SubscribeClient {

    private static Logger logger = Logger.getLogger(SubscribeClient.class);

    private static final String CONNECTION_STRING = "tcp://127.0.0.1:1883";
    private static final boolean CLEAN_START      = true;
    private static final short   KEEP_ALIVE       = 30;
    private static final String  CLIENT_ID        = "client";
    private static String[]              TOPICS           = {"Test/TestTopics/Topic1"};
    private static final int[]           QOS_VALUES       = {0};
    private MqttClient mqttClient = null;
    
    
    public SubscribeClient(String i){
    	try {
			logger.info("---------------------"+ i);
			// The client ID carries the index so the 1000 connections differ; under MQTT, a second
			// connection with the same ID would push the first one off the broker.
			mqttClient = new MqttClient(CONNECTION_STRING,CLIENT_ID+i);
			SimpleCallbackHandler simpleCallbackHandler = new SimpleCallbackHandler();
			// The handler is set before subscribing so it is in place when the first message
			// arrives.
			mqttClient.setCallback(simpleCallbackHandler);
			mqttClient.connect();
			// Index 7, for example, subscribes to test/client7. Paho needs QOS_VALUES to have the
			// same length as this array.
			TOPICS = new String[]{"test/client"+i};
			mqttClient.subscribe(TOPICS , QOS_VALUES);

		} catch (MqttException e) {
			e.printStackTrace();
		}
    }

    class SimpleCallbackHandler implements MqttCallback {

        public void connectionLost(Throwable throwable) {
            logger.info("客户机和broker已经断开");
        }

        public void messageArrived(String mqttTopic, MqttMessage mqttMessage) throws Exception {
            // mqttClient is the enclosing object's client, which is why the handler is an inner,
            // non-static class.
            logger.info("订阅主题: " + mqttTopic + "|" + mqttClient.getClientId() + "|" + new String(mqttMessage.getPayload(),"GBK"));
        }

        public void deliveryComplete(IMqttDeliveryToken mqttDeliveryToken) {

        }
    }

    class AdvancedCallbackHandler implements MqttCallback {

        public void connectionLost(Throwable throwable) {

        }

        public void messageArrived(String mqttTopic, MqttMessage mqttMessage) throws Exception {

        }

        public void deliveryComplete(IMqttDeliveryToken mqttDeliveryToken) {

        }
    }


    public static void main(String[] args) {

    	// Each client object is dropped right after construction; received messages show up only
    	// in the log.
    	for (int i = 0; i < 1000; i++) {
    		new SubscribeClient(String.valueOf(i));
		}
    	
    }
}
