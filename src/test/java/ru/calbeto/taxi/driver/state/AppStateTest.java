/*
 * Checks that a disconnected state accepts a list of allowed types only when its own type, 1, is
 * in that list.
 */
package ru.calbeto.taxi.driver.state;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class AppStateTest {

	@Test
	public void aStateIsAllowedByItsOwnType() {
		// The disconnected state is type 1.
		AppState state = new DisconnectState(null, null, null);
		assertTrue(state.isAllowed(new Vector<Byte>(Arrays.asList((byte) 1))));
		// A list holding only type 0 is refused.
		assertFalse(state.isAllowed(new Vector<Byte>(Arrays.asList((byte) 0))));
	}
}
