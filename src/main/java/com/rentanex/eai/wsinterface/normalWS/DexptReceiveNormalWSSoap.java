package com.rentanex.eai.wsinterface.normalWS;

import com.rentanex.eai.schema.typedef.receive.RequestMsgXml;
import com.rentanex.eai.schema.typedef.receive.ReturnMsgXml;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote receive port; transport failures surface as RemoteException.
 */
public interface DexptReceiveNormalWSSoap extends Remote {
    /**
     * sends the request message to the remote receiver.
     */
    ReturnMsgXml dexptReceiveMsg(RequestMsgXml reqMsg) throws RemoteException;
}
