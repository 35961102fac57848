package cn.priverex.mixed.sdk;

import static cn.priverex.mixed.sdk.TestSupport.DEVELOPER_ID;
import static cn.priverex.mixed.sdk.TestSupport.DEVELOPER_KEYS;
import static cn.priverex.mixed.sdk.TestSupport.PEM;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

class MixedSdkRequestTest {

    @Test
    void debugLinesReachTheCallersLoggerOnlyWhileDebugIsOn() throws Exception {
        MixedSdk sdk = TestSupport.sdk(new TestSupport.MemoryStorage(), false);
        TestSupport.RecordingLogger logger = new TestSupport.RecordingLogger();
        sdk.setLogger(logger);
        String account = TestSupport.unique("debug");
        try {
            sdk.setDebug(true);
            sdk.userReg(account, "debug@example.com", "13800000000", "Debug", 1);
            assertTrue(logger.lines.stream().anyMatch(line -> line.contains("POST " + TestSupport.HOST + "/user/reg/")));
            assertTrue(logger.lines.stream().anyMatch(line -> line.startsWith("responseBody: ") && line.contains(account)));

            logger.lines.clear();
            sdk.setDebug(false);
            sdk.userBaseInfo(account);
            assertTrue(logger.lines.isEmpty());
        } finally {
            sdk.setDebug(false);
        }
    }

    @Test
    void requestSignVerifiesWithTheDevelopersPublicKey() throws Exception {
        TestSupport.sdk(new TestSupport.MemoryStorage(), false);
        Map<String, String> params = new HashMap<String, String>();
        params.put("data", "x y&z");
        Map<String, String> body = new HashMap<String, String>();
        body.put("account", "张三");
        String sign = MixedSdk.calcRsaSign("/user/reg/", "1234", params, body);

        String signed = "data=x y&zdeveloperId=" + DEVELOPER_ID + "rtick=1234signType=rsa/user/reg/"
                + DigestUtils.md5Hex(JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(DEVELOPER_KEYS.getPublic());
        verifier.update(signed.getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.getDecoder().decode(sign)));

        // the key's BEGIN/END lines and line breaks are skipped
        String wrapped = "-----BEGIN PRIVATE KEY-----\n" + PEM.replaceAll("(.{64})", "$1\n") + "\n-----END PRIVATE KEY-----\n";
        new MixedSdk(DEVELOPER_ID, wrapped, TestSupport.HOST, new TestSupport.MemoryStorage(), false);
        assertEquals(sign, MixedSdk.calcRsaSign("/user/reg/", "1234", params, body));
    }

    @Test
    void requestUrlCarriesTheSortedEncodedParams() {
        new MixedSdk(DEVELOPER_ID, PEM, "http://127.0.0.1:8090/", new TestSupport.MemoryStorage(), false);
        Map<String, String> params = new HashMap<String, String>();
        params.put("data", "x y&z");

        assertEquals("http://127.0.0.1:8090/user/reg/?developerId=" + DEVELOPER_ID
                + "&data=x+y%26z&rtick=1234&sign=a%2Bb%2Fc%3D&signType=rsa",
                MixedSdk.getRequestUrl("/user/reg/", "1234", "a+b/c=", params));
    }
}
