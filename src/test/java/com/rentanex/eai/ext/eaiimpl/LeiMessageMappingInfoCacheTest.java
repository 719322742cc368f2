/*
 * Checks how the mapping cache turns a stored group name into a group, and how a failed reload
 * behaves. The first test reads the shared beans after map(). The second builds its own cache, so
 * pointing it at an unreachable database leaves the shared beans alone.
 */
package com.rentanex.eai.ext.eaiimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rentanex.eai.DbTestSupport;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class LeiMessageMappingInfoCacheTest extends DbTestSupport {
	@Autowired
	private LeiMessageMappingInfoCache mappingInfoCache;
	@Autowired
	private LeiMessageGroupCache groupCache;

	@Test
	public void defaultGroupIsTheCodesFirstTwoCharactersAndABlankGroupIsNone() {
		// "__default__" becomes the code's first two characters (XY0001 gives XY). A blank group
		// becomes null and creates no group.
		map("XY0001", null, "__default__");
		map("AB0002", null, "  ");
		map("CD0003", null, "G1");

		assertEquals("XY", mappingInfoCache.getMessageMappingInfo("XY0001").getGroupName());
		assertNull(mappingInfoCache.getMessageMappingInfo("AB0002").getGroupName());
		assertEquals("G1", mappingInfoCache.getMessageMappingInfo("CD0003").getGroupName());

		// Only non-null groups become keys, so AB0002 adds none.
		assertEquals(new HashSet(Arrays.asList("XY", "G1")), groupCache.keySet());
		assertTrue(groupCache.get("XY").isBlocked());
		assertTrue(groupCache.get("G1").isBlocked());
	}

	@Test
	public void aRefreshThatCannotReadTheDatabaseKeepsTheMappingsItHad() {
		map("XY0001", null, "__default__");
		LeiMessageMappingInfoCache cache = new LeiMessageMappingInfoCache();
		cache.setDataSource(jdbc.getDataSource());
		cache.init();
		// Nothing listens on port 1, so the refresh cannot connect. The test expects an
		// IllegalStateException, and the mapping read by init is still served afterwards.
		cache.setDataSource(new DriverManagerDataSource("jdbc:mariadb://127.0.0.1:1/dexpt_test"));
		try {
			cache.refresh();
			fail("the failed load was not reported");
		} catch (IllegalStateException expected) {
		}
		assertEquals("XY", cache.getMessageMappingInfo("XY0001").getGroupName());
	}
}
