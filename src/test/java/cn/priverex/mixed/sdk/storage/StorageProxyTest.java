package cn.priverex.mixed.sdk.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.priverex.mixed.sdk.MixedSdk;
import cn.priverex.mixed.sdk.TestSupport;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class StorageProxyTest {

    @Test
    void callsReachTheDriver() throws Throwable {
        TestSupport.MemoryStorage storage = new TestSupport.MemoryStorage();
        StorageProxy proxy = new StorageProxy(storage);

        assertEquals(TestSupport.class.getName(), proxy.getDriverFullClassName());
        assertFalse(proxy.exists("key"));
        assertEquals("key", proxy.set(new byte[] { 1, 2 }, "key"));
        assertTrue(proxy.exists("key"));
        assertArrayEquals(new byte[] { 1, 2 }, proxy.get("key"));
        assertArrayEquals(new byte[] { 1, 2 }, storage.files.get("key"));

        Object driverWithPrivateMethod = new Object() {
            private boolean exists(String key) {
                return "key".equals(key);
            }
        };
        assertTrue(new StorageProxy(driverWithPrivateMethod).exists("key"));
    }

    @Test
    void driversIOExceptionReachesTheCallerAsIOException() throws Exception {
        TestSupport.MemoryStorage storage = new TestSupport.MemoryStorage();
        storage.failure = new IOException("disk full");
        assertSame(storage.failure, assertThrows(IOException.class, () -> new StorageProxy(storage).get("key")));

        MixedSdk sdk = TestSupport.sdk(storage, false);
        assertSame(storage.failure, assertThrows(IOException.class, () -> sdk.getUserSignatureImageData("a", 1)));
        assertSame(storage.failure, assertThrows(IOException.class, () -> sdk.setUserSignatureImage("a", 2, new byte[1])));
    }
}
