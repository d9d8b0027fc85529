/*
 * Checks that resources put by ResourceStore are written to its file and read back after its
 * static state is cleared, together with the built-in strings.
 */
package ru.calbeto.taxi.driver.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceStoreTest {

	/**
	 * Clears the static loaded flag and cache, so the next call has to load the store again.
	 */
	static void forget() {
		ResourceStore.loaded = false;
		ResourceStore.cache = null;
	}

	@Test
	public void resourcesFromTheServerSurviveAReload() {
		Context context = RuntimeEnvironment.getApplication();
		forget();
		// 30004 gives "Логин" on a fresh load with nothing put.
		assertEquals("Логин", ResourceStore.getString(context, (short) 30004));

		// The text holds a backslash followed by n; it reads back as a real line break.
		ResourceStore.put(context, (short) 300, "Первая\\nвторая".getBytes(StandardCharsets.UTF_8));
		ResourceStore.put(context, (short) 20007, new byte[] {5, 0, 0, 0});
		// No context is passed here; the entry waits in memory until resource 51 triggers the
		// write.
		ResourceStore.putEntry((short) 301, (byte) 3, (byte) 1, new byte[] {1, 2, 3});
		// resource 51 makes the store write its file
		ResourceStore.put(context, (short) 51, "1".getBytes(StandardCharsets.UTF_8));
		forget();

		assertEquals("Первая\nвторая", ResourceStore.getString(context, (short) 300));
		assertEquals("Логин", ResourceStore.getString(context, (short) 30004));
		assertTrue(ResourceStore.hasPendingUpdate(context));
		ResourceEntry entry = ResourceStore.getEntry(context, (short) 301);
		// The third argument of putEntry comes back as flags.
		assertEquals(1, entry.flags);
		assertArrayEquals(new byte[] {1, 2, 3}, entry.data);
	}
}
