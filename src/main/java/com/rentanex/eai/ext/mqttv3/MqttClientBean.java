/*
 * Plain settings holder with defaults: clean session on, keep-alive 30, publish wait 5000 ms.
 * Address, client id, topics and QoS stay null until their setters run.
 */
package com.rentanex.eai.ext.mqttv3;

/**
 * MQTT客户端的配置: broker地址、客户端ID、订阅的主题及其QoS
 */
public class MqttClientBean {

    private String tcpAddress;

    private String clientId;

    private boolean cleanSession = true;

    private int keepAliveInterval = 30;

    private String[] subTopicString;

    private int[] qos;

    // 发布消息时等待完成的毫秒数
    private long sleepTimeout = 5000L;

    public String getTcpAddress() {
        return tcpAddress;
    }

    public void setTcpAddress(String tcpAddress) {
        this.tcpAddress = tcpAddress;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public boolean isCleanSession() {
        return cleanSession;
    }

    public void setCleanSession(boolean cleanSession) {
        this.cleanSession = cleanSession;
    }

    public int getKeepAliveInterval() {
        return keepAliveInterval;
    }

    public void setKeepAliveInterval(int keepAliveInterval) {
        this.keepAliveInterval = keepAliveInterval;
    }

    /**
     * Returns the very array that was set, not a copy, so a caller changing an element changes
     * this configuration too.
     */
    public String[] getSubTopicString() {
        return subTopicString;
    }

    public void setSubTopicString(String[] subTopicString) {
        this.subTopicString = subTopicString;
    }

    public int[] getQos() {
        return qos;
    }

    /**
     * Stores the caller's array as is; later edits to that array are seen through getQos.
     */
    public void setQos(int[] qos) {
        this.qos = qos;
    }

    public long getSleepTimeout() {
        return sleepTimeout;
    }

    public void setSleepTimeout(long sleepTimeout) {
        this.sleepTimeout = sleepTimeout;
    }
}
