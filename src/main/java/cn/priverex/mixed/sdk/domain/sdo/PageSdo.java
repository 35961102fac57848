/*
 * Fetches a signature image from the remote service and returns it as raw bytes, decoding the
 * Base64 text found in the reply's data object.
 */
package cn.priverex.mixed.sdk.domain.sdo;

import cn.priverex.mixed.sdk.domain.sdo.base.BaseSdo;
import cn.priverex.mixed.sdk.integration.exceptions.BizException;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * 页面
 *
 */
public class PageSdo extends BaseSdo {

    /**
     * 获取笔迹图片
     */
    public byte[] getSignatureImage(String data, String account, String developerId) throws BizException, IOException {
        String method = "/page/signatureImage/user/download/tmp2";
        JSONObject requestBody = new JSONObject();
        requestBody.put("account",account);
        requestBody.put("developerId",developerId);
        // Unlike the other calls in these classes, data goes in the URL parameter map rather than
        // the body, while account and developerId go in the body.
        Map<String, String> signedURLParams = new HashMap<String, String>();
        signedURLParams.put("data", data);
        JSONObject responseJson = getPriveRexResponseJson(method, signedURLParams, requestBody);
        checkResponseJSONObject(responseJson);
        JSONObject obj = responseJson.getJSONObject("data");
        // The image arrives as Base64 text under signatureImage, and commons-codec turns it into
        // bytes.
        String imageBase64 = obj.getString("signatureImage");
        return Base64.decodeBase64(imageBase64);
    }
}
