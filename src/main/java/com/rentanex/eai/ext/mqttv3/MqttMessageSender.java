/*
 * Publishes string messages over a separate MQTT client. The client is created and connected on
 * first use and reconnected on later sends if it has dropped. Each send encodes the text as UTF-8,
 * publishes it unretained at the given QoS, and blocks until delivery completes or the bean's
 * sleep timeout passes.
 */
package com.rentanex.eai.ext.mqttv3;

import org.apache.log4j.Logger;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;

import java.nio.charset.StandardCharsets;

public class MqttMessageSender {

    private static Logger logger = Logger.getLogger(MqttMessageSender.class);

    private MqttClientBean mqttClientBean;

    private EAICallbackHandler eaiCallbackHandler;

    private MqttClient mqttClient;

    /**
     * Built once along with the client and reused by init for every reconnect, so later changes to
     * mqttClientBean's session settings are not picked up.
     */
    private MqttConnectOptions connOptions;

    public MqttClientBean getMqttClientBean() {
        return mqttClientBean;
    }

    public void setMqttClientBean(MqttClientBean mqttClientBean) {
        this.mqttClientBean = mqttClientBean;
    }

    public EAICallbackHandler getEaiCallbackHandler() {
        return eaiCallbackHandler;
    }

    public void setEaiCallbackHandler(EAICallbackHandler eaiCallbackHandler) {
        this.eaiCallbackHandler = eaiCallbackHandler;
    }

    public void init() throws MqttException {
        // Errors are logged and rethrown unchanged, so send never publishes on a client that
        // failed to connect.
        try {
            if(mqttClient ==null){
                mqttClient = new MqttClient(mqttClientBean.getTcpAddress(), mqttClientBean.getClientId());
                mqttClient.setCallback(eaiCallbackHandler);
                connOptions = new MqttConnectOptions();
                connOptions.setCleanSession(mqttClientBean.isCleanSession());
                connOptions.setKeepAliveInterval(mqttClientBean.getKeepAliveInterval());
                mqttClient.connect(connOptions);
            }else if(!mqttClient.isConnected()){
                mqttClient.connect(connOptions);
            }

        } catch (Exception e) {
            logger.error("error",e);
            throw e;
        }
    }

    public void send(String topicName, String message, int qos) throws MqttException {
        init();
        try {
            MqttTopic topic = mqttClient.getTopic(topicName);
            System.out.println("message.getBytes() ["+message.getBytes(StandardCharsets.UTF_8).length+"]");
            MqttMessage mqttMessage = new MqttMessage(message.getBytes(StandardCharsets.UTF_8));
            mqttMessage.setQos(qos);
            mqttMessage.setRetained(false);
            MqttDeliveryToken token = topic.publish(mqttMessage);
            // The timeout comes from getSleepTimeout and Paho reads it in milliseconds; any
            // MqttException is logged and rethrown to the caller.
            token.waitForCompletion(mqttClientBean.getSleepTimeout());
        } catch (MqttException e) {
            logger.error("error",e);
            throw e;
        }
    }

    public void send(String topicName, String message) throws MqttException {
        // QoS 0 is the level SendSessionMqttImpl uses through this overload.
        send(topicName,message,0);
    }
}
