package com.rentanex.eai.ext.eaiimpl;

import com.rentanex.eai.ext.DefaultExtDispatcher;

/**
 * 消息的DISPATCHER,这个是用于根据不同的消息类型转发到不同的处理器<br>
 */
public class LeiMessageDispatcher extends DefaultExtDispatcher{

}
