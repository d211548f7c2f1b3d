/*
 * Checks UberSdk's static settings. After initialize with a client id, the region is WORLD, the
 * redirect URI and server token are null, and sandbox mode is off. Each setter's value is then
 * read back. After clearPrefs, both a getter and a setter throw IllegalStateException.
 */
package com.uber.sdk.android.rides;

import br.org.fenmetor.oabconvenio.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

public class UberSdkTest extends AppTestCase {

    @Test
    public void gettersReturnWhatSettersStored() {
        UberSdk.initialize(RuntimeEnvironment.getApplication(), "client-1");
        assertEquals("client-1", UberSdk.getClientId());
        assertEquals(UberSdk.Region.WORLD, UberSdk.getRegion());
        assertNull(UberSdk.getRedirectUri());
        assertNull(UberSdk.getServerToken());
        assertFalse(UberSdk.isSandboxMode());

        UberSdk.setRegion(UberSdk.Region.CHINA);
        UberSdk.setRedirectUri("oab://uber");
        UberSdk.setServerToken("server-token");
        UberSdk.setSandboxMode(true);
        assertEquals(UberSdk.Region.CHINA, UberSdk.getRegion());
        // Switching the region also switches the domain read from it; CHINA carries uber.com.cn.
        assertEquals("uber.com.cn", UberSdk.getRegion().domain);
        assertEquals("oab://uber", UberSdk.getRedirectUri());
        assertEquals("server-token", UberSdk.getServerToken());
        assertTrue(UberSdk.isSandboxMode());
        // Setting the other values leaves the client id given to initialize in place.
        assertEquals("client-1", UberSdk.getClientId());
    }

    @Test
    public void callsBeforeInitializeThrow() {
        UberSdk.initialize(RuntimeEnvironment.getApplication(), "client-1");
        // Dropping the stored settings puts the SDK back in its uninitialized state, which the
        // calls below must reject.
        UberSdk.clearPrefs();
        try {
            UberSdk.getClientId();
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            UberSdk.setSandboxMode(true);
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
