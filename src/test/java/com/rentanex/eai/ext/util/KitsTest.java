package com.rentanex.eai.ext.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KitsTest {

	@Test
	public void catStringByByteWithGBKCutsToTheByteCountAndKeepsShortStrings() throws Exception {
		// GBK: 5 one-byte characters plus two 2-byte ones is 9 bytes; the next would reach 11.
		String cut = Kits.catStringByByteWithGBK("fdjl5中文中文ldsajfldsajf", 10);
		assertTrue(cut.getBytes("GBK").length <= 10);
		// the 10th byte is the first half of a character: it is left out
		assertEquals("fdjl5中文", cut);
		assertEquals("ab中", Kits.catStringByByteWithGBK("ab中", 10));
	}
}
