/*
 * Paho callback that stores each arriving MQTT message through receiveMessageDao and rebuilds the
 * subscription when the connection drops. The receiver hands in the client, options, topics and
 * QoS levels after it connects, and connect reuses exactly those to reconnect and resubscribe.
 * Delivery acknowledgements are ignored.
 */
package com.rentanex.eai.ext.mqttv3;

import com.rentanex.eai.ReceiveMessage;
import com.rentanex.eai.ext.data.ReceiveMessageDao;

import org.apache.log4j.Logger;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class EAICallbackHandler implements MqttCallback {
    private static Logger logger = Logger.getLogger(EAICallbackHandler.class.getName());
    private MqttClient client;
    private MqttConnectOptions options;
    private String[] topic;
    private int[] qos;
    /**
     * Upper bound on the retry counter used by connect(int); attempts run only while the counter,
     * incremented before the check, stays below it.
     */
    private int maxRetryTimes = 100;
    private ReceiveMessageDao receiveMessageDao;

    public EAICallbackHandler(){

    }

    public EAICallbackHandler(MqttClient client, MqttConnectOptions options, String[] topic, int[] qos) {
        this.client = client;
        this.options = options;
        this.topic = topic;
        this.qos = qos;

    }

    public ReceiveMessageDao getReceiveMessageDao() {
        return receiveMessageDao;
    }

    public void setReceiveMessageDao(ReceiveMessageDao receiveMessageDao) {
        this.receiveMessageDao = receiveMessageDao;
    }

    public MqttClient getClient() {
        return client;
    }

    public void setClient(MqttClient client) {
        this.client = client;
    }

    public MqttConnectOptions getOptions() {
        return options;
    }

    public void setOptions(MqttConnectOptions options) {
        this.options = options;
    }

    public String[] getTopic() {
        return topic;
    }

    public void setTopic(String[] topic) {
        this.topic = topic;
    }

    public int[] getQos() {
        return qos;
    }

    public void setQos(int[] qos) {
        this.qos = qos;
    }

    public int getMaxRetryTimes() {
        return maxRetryTimes;
    }

    public void setMaxRetryTimes(int maxRetryTimes) {
        this.maxRetryTimes = maxRetryTimes;
    }

    public void connectionLost(Throwable throwable) {
        logger.info("客户机和broker已经断开");
        connect();
    }

    /**
     * The payload is decoded as UTF-8 and stored with the topic as its code and an empty string as
     * the DAO's second argument; any exception from the DAO propagates back to the Paho client.
     */
    public void messageArrived(String mqttTopic, MqttMessage mqttMessage) throws Exception {
        logger.info("订阅主题: " + mqttTopic +"|"+new String(mqttMessage.getPayload(),"UTF-8"));
        ReceiveMessage message = new ReceiveMessage();
        String msgBody = new String(mqttMessage.getPayload(),"UTF-8");
        message.setBody(msgBody);
        message.setCode(mqttTopic);
        receiveMessageDao.addReceiveMessage(message,"");

    }

    public void deliveryComplete(IMqttDeliveryToken mqttDeliveryToken) {

    }



    public void connect(){
        connect(0);
    }

    // retries recursively until connected or maxRetryTimes attempts are used up
    private void connect(int retried){
        // With the default of 100, the counter reaches 1 on the first call, so at most 99
        // connection attempts are made, each preceded by a five-second sleep; an already connected
        // client returns at once without resubscribing.
        int i = retried;
        try {
            i++;
            if (!client.isConnected() && i < maxRetryTimes) {
                Thread.sleep(5 * 1000);
                client.connect(options);
                client.subscribe(topic, qos);
                logger.info("MQTT重连成功!");
            }
        } catch (Exception e) {
            logger.info("MQTT重连失败!",e);
            // Each failure recurses with the incremented counter, so the call stack deepens by one
            // frame per failed attempt until the bound stops it.
            connect(i);
        }
    }
}
