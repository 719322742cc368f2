/*
 * Sets up the long-lived subscribing MQTT client. receive builds or reuses the client, reconnects
 * it with options from mqttClientBean, wires EAICallbackHandler to the same client and settings,
 * and subscribes to the configured topics. On an MQTT failure reset disconnects, and bringing the
 * receiver back is left to a later receive call.
 */
package com.rentanex.eai.ext.mqttv3;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.log4j.Logger;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;

public class MqttMessageReceiver {

    private static Logger logger = Logger.getLogger(MqttMessageReceiver.class);

    private MqttClientBean mqttClientBean;


    private EAICallbackHandler eaiCallbackHandler;

    private MqttClient mqttClient;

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

    public MqttClient getMqttClient() {
        return mqttClient;
    }

    public void setMqttClient(MqttClient mqttClient) {
        this.mqttClient = mqttClient;
    }

    public void receive() {
        try {
            if(mqttClient == null){
                // Created only once; the random six-letter suffix gives this process its own
                // client id, which is then kept for every later receive.
                mqttClient = new MqttClient(mqttClientBean.getTcpAddress(), "Client_"+ RandomStringUtils.randomAlphabetic(6));
            }
            // An existing session is dropped first, so the connect below always starts from the
            // freshly built options.
            if (mqttClient.isConnected()) {
                mqttClient.disconnect();
            }
            MqttConnectOptions connOptions = new MqttConnectOptions();
            connOptions.setCleanSession(mqttClientBean.isCleanSession());
            connOptions.setKeepAliveInterval(mqttClientBean.getKeepAliveInterval());
            mqttClient.connect(connOptions);

            // The handler gets the callback and the same client, options, topics and QoS before
            // the subscribe, so messages and connection losses that follow it reach a handler able
            // to resubscribe.
            mqttClient.setCallback(eaiCallbackHandler);
            eaiCallbackHandler.setClient(mqttClient);
            eaiCallbackHandler.setOptions(connOptions);
            eaiCallbackHandler.setTopic(mqttClientBean.getSubTopicString());
            eaiCallbackHandler.setQos(mqttClientBean.getQos());

            mqttClient.subscribe(mqttClientBean.getSubTopicString(), mqttClientBean.getQos());
        } catch (MqttException e) {
            logger.error("error",e);
            reset();
        }
    }

    public void reset() {
        try {
            if(mqttClient !=null){
                mqttClient.disconnect();
            }
            // receive() again is left to MqttReceiverCheckJob: calling it here recursed without end while subscribing kept failing
        } catch (MqttException e) {
            logger.error("error",e);
        }
    }
}
