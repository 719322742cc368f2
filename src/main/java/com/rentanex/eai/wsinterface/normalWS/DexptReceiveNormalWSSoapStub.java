/*
 * Client-side SOAP proxy that sends a RequestMsgXml to the endpoint's dexptReceiveMsg operation
 * through Apache Axis and returns the decoded ReturnMsgXml. The constructor fixes the endpoint and
 * service once. Each invocation then builds a fresh Call, copies the endpoint and any timeout into
 * it, registers the bean mappings, declares the parameter and return type, and invokes.
 */
package com.rentanex.eai.wsinterface.normalWS;

import com.rentanex.eai.schema.typedef.receive.RequestMsgXml;
import com.rentanex.eai.schema.typedef.receive.ReturnMsgXml;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;

/**
 * Axis client of the hub's DexptReceiveNormalWS: calls dexptReceiveMsg on the endpoint.
 */
public class DexptReceiveNormalWSSoapStub extends org.apache.axis.client.Stub implements DexptReceiveNormalWSSoap {
	/**
	 * Both bean type names live in this namespace, while the operation name uses its own.
	 */
	private static final String TYPE_NS = "http://eai.rentanex.com/schema/typedef";
	private static final QName REQUEST_QN = new QName(TYPE_NS, "RequestMsgXml");
	private static final QName RETURN_QN = new QName(TYPE_NS, "ReturnMsgXml");
	private static final QName OPERATION_QN = new QName("http://eai.rentanex.com/interface/normalWS", "dexptReceiveMsg");

	public DexptReceiveNormalWSSoapStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
		// A null service falls back to a new Axis Service, so callers may pass null.
		super.service = (service != null) ? service : new org.apache.axis.client.Service();
		super.cachedEndpoint = endpointURL;
	}

	public ReturnMsgXml dexptReceiveMsg(RequestMsgXml reqMsg) throws RemoteException {
		Call call = null;
		try {
			call = _createCall();
		} catch (ServiceException e) {
			// Wraps the failure in AxisFault, a RemoteException, so callers handle one exception
			// type.
			throw new AxisFault("failed to create the call", e);
		}
		call.setTargetEndpointAddress(super.cachedEndpoint);
		// Applied only when a timeout was set on the stub; otherwise the Call keeps its own
		// default.
		if (super.cachedTimeout != null) {
			call.setTimeout(super.cachedTimeout);
		}
		// Registered on every invocation because each Call is new; Axis needs these to turn the
		// beans into XML and back.
		call.registerTypeMapping(RequestMsgXml.class, REQUEST_QN,
				new BeanSerializerFactory(RequestMsgXml.class, REQUEST_QN),
				new BeanDeserializerFactory(RequestMsgXml.class, REQUEST_QN));
		call.registerTypeMapping(ReturnMsgXml.class, RETURN_QN,
				new BeanSerializerFactory(ReturnMsgXml.class, RETURN_QN),
				new BeanDeserializerFactory(ReturnMsgXml.class, RETURN_QN));
		call.setOperationName(OPERATION_QN);
		call.addParameter("reqMsg", REQUEST_QN, ParameterMode.IN);
		call.setReturnType(RETURN_QN);
		// The cast assumes the response was decoded into a ReturnMsgXml by the mapping above.
		return (ReturnMsgXml) call.invoke(new Object[] { reqMsg });
	}
}
