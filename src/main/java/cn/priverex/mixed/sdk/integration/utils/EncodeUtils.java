/*
 * Stateless helpers for hex digests, Base64 encoding and SHA1withRSA signing over raw bytes.
 */
package cn.priverex.mixed.sdk.integration.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 编码、摘要、签名工具类
 */
public class EncodeUtils {

    /**
     * SHA-1 digest as lowercase hex, 40 characters long.
     */
    public static String sha1(byte[] data) {
        return DigestUtils.sha1Hex(data);
    }

    /**
     * MD5 digest as lowercase hex, 32 characters long.
     */
    public static String md5(byte[] data) {
        return DigestUtils.md5Hex(data);
    }

    /**
     * SHA1withRSA 签名
     *
     * @param data 待签名数据
     * @param pem  PKCS#8 私钥的 Base64，可带 -----BEGIN/END 行及换行
     * @return 签名
     */
    public static byte[] rsaSign(byte[] data, String pem) {
        // Strips PEM header and footer lines, then all whitespace, so only the Base64 body reaches
        // the decoder.
        String key = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        try {
            PrivateKey privateKey = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(privateKey);
            signature.update(data);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            // Wraps key and algorithm errors unchecked; malformed Base64 fails earlier with
            // IllegalArgumentException from the decoder.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Returns Base64 as bytes rather than a String, standard alphabet with padding.
     */
    public static byte[] base64encode(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    /**
     * 签署页面 data 参数的编码：UTF-8 字节的 Base64
     */
    public static String simpleEncode(String str) {
        return Base64.getEncoder().encodeToString(str.getBytes(StandardCharsets.UTF_8));
    }
}
