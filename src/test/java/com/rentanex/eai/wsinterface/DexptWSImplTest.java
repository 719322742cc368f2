/*
 * Sends through DexptWSImpl to the HubStandIn process and checks both the returned result and the
 * line the hub printed. It covers an app code taken from the configuration or from the message
 * code, a URL where nothing listens, and DefaultDexpt loading an implementation by class name.
 */
package com.rentanex.eai.wsinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rentanex.eai.DbTestSupport;
import com.rentanex.eai.DefaultDexpt;
import com.rentanex.eai.DexptException;
import com.rentanex.eai.HubStandIn;
import com.rentanex.eai.SendResult;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * DexptWSImpl -> SendSessionWSImpl -> DexptReceiveNormalWSSoapStub -> the hub stand-in.
 */
public class DexptWSImplTest extends DbTestSupport {
	@Autowired
	private DexptWSImpl dexptWS;

	@Before
	public void startHub() throws Exception {
		HubStandIn.start();
		HubStandIn.forgetLines();
	}

	@Test
	public void sendsTheMessageToTheHubAndHandsBackItsAnswer() throws Exception {
		SendResult result = dexptWS.openSession().send(message("SD0001", "body 1"));
		assertEquals(0, result.getResultCode());
		assertEquals("hub received SD0001", result.getResultMessage());
		String line = HubStandIn.nextLine();
		// The hub's line must carry the shared bean's app code appCode1, the code, a 14-digit send
		// time and the body.
		assertTrue(line, line.matches("received sourceAppCode=appCode1 businessCode=SD0001 msgSendTime=\\d{14} messageBody=body 1"));

		DexptWSImpl byMessage = new DexptWSImpl();
		byMessage.setUrl(dexptWS.getUrl());
		// With appCodeByMsg set, the source app code comes from the message code's first two
		// characters, so XY0002 gives XY.
		byMessage.setAppCodeByMsg(true);
		byMessage.openSession().send(message("XY0002", "body 2"));
		assertTrue(HubStandIn.nextLine().startsWith("received sourceAppCode=XY businessCode=XY0002"));
	}

	@Test(expected = DexptException.class)
	public void anEndpointWhereNothingListensIsADexptException() throws Exception {
		DexptWSImpl down = new DexptWSImpl();
		down.setUrl("http://localhost:1/DexptReceiveNormalWS.jws");
		down.openSession().send(message("SD0001", "body"));
	}

	@Test
	public void defaultDexptDelegatesToTheDexptOfItsClassName() throws Exception {
		// DefaultDexpt creates the named class and passes its url and app code on to it. A class
		// name that does not exist makes the constructor throw a RuntimeException.
		DefaultDexpt dexpt = new DefaultDexpt(DexptWSImpl.class.getName());
		dexpt.setUrl(dexptWS.getUrl());
		dexpt.setAppCode("app2");
		assertEquals(0, dexpt.openSession().send(message("SD0003", "proxied")).getResultCode());
		assertTrue(HubStandIn.nextLine().startsWith("received sourceAppCode=app2 businessCode=SD0003"));
		assertSame(DexptWSImpl.class, dexpt.getInternalDexpt().getClass());

		try {
			new DefaultDexpt("com.rentanex.eai.NoSuchDexpt");
			fail();
		} catch (RuntimeException expected) {
		}
	}
}
