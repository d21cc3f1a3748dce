/*
 * Checks that each command code maps back to its NetworkCommands value and that an unknown code
 * gives null.
 */
package com.norrizo.client.cuInterface.protocol;

import static org.junit.Assert.*;

import org.junit.Test;

public class NetworkCommandsTest {
    @Test
    public void codesMapBackToTheirCommands() {
        for (NetworkCommands c : NetworkCommands.values())
            assertSame(c, NetworkCommands.getEnumFromValue(c.value));
        // Only the leading code counts; the trailing JSON is ignored.
        assertSame(NetworkCommands.GET_ALL, NetworkCommands.getEnumFromValue("GETA{\"x\":1}"));
        assertNull(NetworkCommands.getEnumFromValue("ZZZZ"));
    }
}
