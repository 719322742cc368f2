/*
 * Sends one SendMessage over MQTT by publishing its body at QoS 0, through mqttMessageSender, to
 * the topic named by its code. Success is reported as a SendResult with code 0, which SenderJob2
 * reads as complete. Any failure reaches the caller as a DexptException instead, and a null
 * message as a NullPointerException.
 */
package com.rentanex.eai.ext.mqttv3;

import com.rentanex.eai.DexptException;
import com.rentanex.eai.SendMessage;
import com.rentanex.eai.SendResult;
import com.rentanex.eai.SendSession;

import org.apache.log4j.Logger;

public class SendSessionMqttImpl implements SendSession {
    
    private static Logger logger = Logger.getLogger(SendSessionMqttImpl.class);
    
    private MqttMessageSender mqttMessageSender;
    
    
    
    public MqttMessageSender getMqttMessageSender() {
		return mqttMessageSender;
	}

	public void setMqttMessageSender(MqttMessageSender mqttMessageSender) {
		this.mqttMessageSender = mqttMessageSender;
	}

	
	@Override
    public String getAppCode() {
        return null;
    }

    @Override
    public void setAppCode(String appCode) {
    }

    @Override
    public SendResult send(SendMessage message) throws DexptException {
        
        logger.debug("to send message is : "+message);
        if(message !=null){
            try {
                // The result is built before publishing but returned only when send returns
                // normally, so callers never see a non-zero code from this class.
                SendResult result = new SendResult();
                result.setResultCode(0);
                result.setResultMessage("send message to MQTT successful!");
                logger.debug("msgBody ["+message.getBody()+"]");
                mqttMessageSender.send(message.getCode(), message.getBody());
                return result;
            }catch(Exception e){
                logger.error(e.getMessage(),e);
                throw new DexptException(e.getMessage(),e);
            }
        }else {
            throw new NullPointerException("send(message)... message is null");
        }
    }

    @Override
    public void close() {
    }

}
