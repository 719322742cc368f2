/*
 * Quartz job that watches the receiver: when its client is missing or disconnected, the job calls
 * receive to rebuild the connection and subscription. Any exception is logged so a failed check
 * never fails the job. The logged flag shows whether a reconnect was attempted, not whether it
 * worked.
 */
package com.rentanex.eai.ext.mqttv3;

import org.apache.log4j.Logger;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class MqttReceiverCheckJob extends QuartzJobBean {

    private static Logger logger = Logger.getLogger(MqttReceiverCheckJob.class);

    private MqttMessageReceiver mqttMessageReceiver;

    public MqttMessageReceiver getMqttMessageReceiver() {
        return mqttMessageReceiver;
    }

    public void setMqttMessageReceiver(MqttMessageReceiver mqttMessageReceiver) {
        this.mqttMessageReceiver = mqttMessageReceiver;
    }

    @Override
    protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
        boolean needReconnect = false;
        try {
            if(mqttMessageReceiver !=null){
                MqttClient client =mqttMessageReceiver.getMqttClient();
                if(client ==null||!client.isConnected()){
                        needReconnect =true;
                        // receive handles its own MqttException by calling reset, so an MQTT
                        // failure here leaves the client disconnected until the next run.
                        mqttMessageReceiver.receive();

                }
            }else {
                logger.info("mqttMessageReceiver is null");
            }
        } catch (Exception e) {
            logger.error("error",e);
        }finally {
            logger.info("check over["+needReconnect+"]");
        }

    }
}
