/*
 * Calls the parts under the screens directly: how NativeApi pulls an error message out of a reply,
 * its size cap when reading, which paths connect will send, and how DeviceVault seals the token
 * and signs. DeviceKeyStore.install() is called before each vault is built.
 */
package xyz.peltera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import keystore.DeviceKeyStore;

/** The rules under the jobs: the error text, the response cap, the path check, and the vault. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    @Test public void errorTextComesFromEachShapeTheServiceUses() throws Exception {
        // Error text is taken from error.message first, then from error when it is a string, then
        // from a top-level message.
        assertEquals("a", NativeApi.error(new JSONObject("{\"error\":{\"message\":\"a\"}}")));
        assertEquals("b", NativeApi.error(new JSONObject("{\"error\":\"b\",\"message\":\"c\"}")));
        assertEquals("c", NativeApi.error(new JSONObject("{\"message\":\"c\"}")));
        // With no message anywhere, the fixed fallback 请求未完成 is returned.
        assertEquals("请求未完成", NativeApi.error(new JSONObject("{\"error\":{}}")));
    }

    @Test public void readAcceptsExactlyTheCapAndRefusesOneByteMore() throws Exception {
        // A cap of 4 accepts exactly 4 bytes, and 5 bytes throws IOException.
        assertEquals("abcd", NativeApi.read(new ByteArrayInputStream("abcd".getBytes(StandardCharsets.UTF_8)), 4));
        assertThrows(IOException.class, () -> NativeApi.read(new ByteArrayInputStream("abcde".getBytes(StandardCharsets.UTF_8)), 4));
    }

    @Test public void onlyASingleSlashPathWithoutLineBreaksIsSent() throws Exception {
        DeviceKeyStore.install();
        NativeApi api = new NativeApi(new DeviceVault(RuntimeEnvironment.getApplication()));
        // All four are refused: a path with no leading slash, a leading double slash that a URL
        // parser reads as another host, a CR LF header break, and null.
        for (String path : new String[]{"forum", "//evil.example/x", "/a\r\nX-Injected: 1", null})
            assertThrows(IOException.class, () -> api.connect("GET", path, false, true));
        // A call that needs signing fails when no token is stored.
        assertThrows("a signed call needs a token", IOException.class, () -> api.connect("GET", "/profile", true, true));
    }

    @Test public void vaultSealsTheTokenSignsWithTheDeviceKeyAndDropsATamperedSeal() throws Exception {
        DeviceKeyStore.install();
        DeviceVault vault = new DeviceVault(RuntimeEnvironment.getApplication());
        vault.token("token-123");
        String sealed = RuntimeEnvironment.getApplication().getSharedPreferences("session", 0).getString("sealed", "");
        assertTrue(!sealed.contains("token-123") && sealed.length() > 0);
        // A fresh vault over the same preferences opens the seal and returns the token.
        assertEquals("token-123", new DeviceVault(RuntimeEnvironment.getApplication()).token());
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        // publicKey() is Base64 of an X.509-encoded EC key. Verifying with SHA256withECDSA proves
        // sign() uses the matching private key.
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(vault.publicKey()))));
        verifier.update("login:abc".getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.getDecoder().decode(vault.sign("login:abc"))));
        byte[] raw = Base64.getDecoder().decode(sealed);
        // Flipping one bit of the last byte spoils the seal.
        raw[raw.length - 1] ^= 1;
        RuntimeEnvironment.getApplication().getSharedPreferences("session", 0).edit().putString("sealed", Base64.getEncoder().encodeToString(raw)).commit();
        // A spoiled seal gives an empty token and clears the stored value.
        assertEquals("", vault.token());
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("session", 0).getString("sealed", ""));
    }
}
