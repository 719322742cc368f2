/*
 * STAND-IN, not the real thing: the Dexpt platform's hub, the SOAP service DexptReceiveNormalWS,
 * is a server that can't be had here. This plain SOAP server (JDK only) answers dexptReceiveMsg
 * as com.rentanex.eai.wsinterface.normalWS.DexptReceiveNormalWSSoapStub speaks it, on any path.
 * For each request it prints the source app code, business code, send time and body, and answers
 * result code 0 with a message that names the business code, or -1 when the business code is empty.
 *
 * Start: java stubs/DexptReceiveNormalWSStandIn.java [port]     (port 7501 when none is given)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class DexptReceiveNormalWSStandIn {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7501;
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", DexptReceiveNormalWSStandIn::dexptReceiveMsg);
		server.start();
		System.out.println("DexptReceiveNormalWS stand-in listening on port " + port);
	}

	private static void dexptReceiveMsg(HttpExchange exchange) throws java.io.IOException {
		int status = 200;
		String body;
		try (InputStream in = exchange.getRequestBody()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document request = factory.newDocumentBuilder().parse(in);
			String businessCode = field(request, "businessCode");
			System.out.println("received sourceAppCode=" + field(request, "sourceAppCode") + " businessCode=" + businessCode
					+ " msgSendTime=" + field(request, "msgSendTime") + " messageBody=" + field(request, "messageBody"));
			boolean empty = businessCode == null || businessCode.isEmpty();
			body = "<ns1:dexptReceiveMsgResponse soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\""
					+ " xmlns:ns1=\"http://eai.rentanex.com/interface/normalWS\">"
					+ "<dexptReceiveMsgReturn xsi:type=\"ns2:ReturnMsgXml\" xmlns:ns2=\"http://eai.rentanex.com/schema/typedef\">"
					+ "<resultCode xsi:type=\"xsd:int\">" + (empty ? -1 : 0) + "</resultCode>"
					+ "<resultMsg xsi:type=\"xsd:string\">" + escape(empty ? "no business code" : "hub received " + businessCode)
					+ "</resultMsg></dexptReceiveMsgReturn></ns1:dexptReceiveMsgResponse>";
		} catch (Exception e) {
			status = 500;
			body = "<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>" + escape(String.valueOf(e))
					+ "</faultstring></soapenv:Fault>";
		}
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
				+ "<soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** the text of the first element of that local name, wherever Axis put it (multiRef or inline) */
	private static String field(Document request, String localName) {
		NodeList nodes = request.getElementsByTagNameNS("*", localName);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
