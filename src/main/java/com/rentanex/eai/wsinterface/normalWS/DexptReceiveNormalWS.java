/*
 * Declares a JAX-RPC service that reports the SOAP port's address and returns the port, either at
 * that address or at one the caller gives.
 */
package com.rentanex.eai.wsinterface.normalWS;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface DexptReceiveNormalWS extends Service {
    String getDexptReceiveNormalWSSoapAddress();

    DexptReceiveNormalWSSoap getDexptReceiveNormalWSSoap() throws ServiceException;

    DexptReceiveNormalWSSoap getDexptReceiveNormalWSSoap(URL portAddress) throws ServiceException;
}
