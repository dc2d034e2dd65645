/*
 * Tests GenericCache's block sizing, least-recently-used eviction, size limit, transfer between
 * caches and expiry, all through DefaultCache.
 */
package com.quavatec.browser.cache;

import static org.junit.Assert.*;

import com.quavatec.browser.CacheData;
import com.quavatec.browser.DefaultCache;

import java.util.Stack;

import org.junit.Test;

/** The rules of GenericCache, through DefaultCache. */
public class GenericCacheTest {

	static final long NEVER = Long.MAX_VALUE;

	/**
	 * The bytes depend on the seed, which also serves as the type, so each url's data can be told
	 * apart.
	 */
	static CacheData data(int n, int seed) throws Exception {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (i * 7 + seed);
		return new CacheData(b, seed);
	}

	static void has(GenericCache c, String url, int n, int seed) throws Exception {
		CacheData d = c.get(url, true);
		assertNotNull(url, d);
		assertArrayEquals(url, data(n, seed).getData(), d.getData());
		assertEquals(seed, d.getType());
	}

	/** 16 blocks of 64 bytes, at most 256 bytes a url. */
	static GenericCache small() throws Exception {
		GenericCache c = new DefaultCache(1);
		// Four 256-byte entries, four blocks each, fill all 16 blocks.
		c.config(1024, 64, 0, 256);
		return c;
	}

	@Test
	public void sizesBlocks() throws Exception {
		GenericCache c = new DefaultCache(100000);
		// The block size 195 divides both totals: 99840 is 512 blocks and 6240 is 32 blocks.
		assertEquals("195 99840 512 6240", c.getCacheBlockSize() + " " + c.getCacheSize() + " "
				+ c.getMaxCacheEntries() + " " + c.getMaxCacheDataSize());
		c.set("a", data(500, 1), NEVER, false);
		c.set("b", data(390, 2), NEVER, false);
		has(c, "a", 500, 1);
		has(c, "b", 390, 2);
		c.config(1000, 64, 0, 100);
		// 1000 bytes hold 15 whole 64-byte blocks, 960 bytes; the limit of 100 rounds up to two
		// blocks, 128, and what was stored is dropped.
		assertEquals("960 15 128", c.getCacheSize() + " " + c.getMaxCacheEntries() + " " + c.getMaxCacheDataSize());
		assertNull(c.get("a", true));
		c.config(1000, 64, 0, 5000);
		c.set("big", data(2000, 3), NEVER, false);
		// 2000 bytes cannot fit in the 960-byte cache, so nothing is kept.
		assertNull(c.get("big", true));
		try {
			new DefaultCache(0);
			fail();
		} catch (Exception expected) {
		}
	}

	@Test
	public void evictsLeastRecentlyUsed() throws Exception {
		GenericCache c = small();
		for (int i = 0; i < 4; i++)
			c.set("u" + i, data(256, i), NEVER, false);
		c.get("u0", false);
		// Reading u0 counted as a use, so u1, now least recently used, gives way to u4.
		c.set("u4", data(200, 4), NEVER, false);
		assertNull(c.get("u1", true));
		has(c, "u0", 256, 0);
		c.set("u5", data(256, 5), NEVER, false);
		assertNull(c.get("u2", true));
		has(c, "u3", 256, 3);
		has(c, "u4", 200, 4);
		has(c, "u5", 256, 5);
		c.config(1024, 64, 2, 0);
		for (int i = 0; i < 3; i++)
			c.set("x" + i, data(10, i), NEVER, false);
		// With the third config value at 2, the third small entry pushes out the oldest, x0.
		assertNull(c.get("x0", true));
		has(c, "x2", 10, 2);
	}

	@Test
	public void refusesDataOverMaxSize() throws Exception {
		GenericCache c = small();
		c.set("a", data(256, 1), NEVER, false);
		// 257 bytes are over the 256-byte limit, so set returns the data it held and drops the
		// url.
		assertArrayEquals(data(256, 1).getData(), c.set("a", data(257, 2), NEVER, true).getData());
		assertNull(c.get("a", true));
		c.set("b", data(100, 3), NEVER, false);
		assertEquals(100, c.remove("b", true).getSize());
		assertNull(c.get("b", true));
	}

	@Test
	public void transfersAndExpires() throws Exception {
		GenericCache c = small(), other = small();
		c.set("a", data(256, 1), 12345, false);
		CacheDataTransfer t = c.getCacheDataTransfer("a");
		assertNull(c.get("a", true));
		assertNull(c.getCacheDataTransfer("a"));
		assertEquals(12345, t.getExpiration());
		other.setCacheDataTransfer(t);
		has(other, "a", 256, 1);

		c.set("old", data(64, 2), 1, false);
		c.set("live", data(256, 3), NEVER, false);
		c.set("b", data(256, 4), NEVER, false);
		// old takes 1 block, live, b and c 4 each and f 1, making 14 of 16, so no evictions yet.
		assertNull(c.setAndReturnEvictions("c", data(256, 5), NEVER));
		assertNull(c.setAndReturnEvictions("f", data(64, 8), NEVER));
		// d needs 4 blocks: expired old frees one and live four, but only live, still valid, comes
		// back as an eviction.
		Stack ev = c.setAndReturnEvictions("d", data(256, 6), NEVER);
		assertNull(c.get("old", true));
		assertNull(c.get("live", true));
		assertEquals(1, ev.size());
		CacheDataTransfer e = (CacheDataTransfer) ev.pop();
		assertEquals("live", e.getUrl());
		assertArrayEquals(data(256, 3).getData(), e.getData());

		c.set("b", data(256, 4), 1, false);
		// clear(0) drops b, whose expiry of 1 has passed, and keeps c.
		c.clear(0);
		assertNull(c.get("b", true));
		has(c, "c", 256, 5);
		// With old, live and b gone, e fits without evicting anything.
		assertNull(c.setAndReturnEvictions("e", data(256, 7), NEVER));
		has(c, "d", 256, 6);
	}
}
