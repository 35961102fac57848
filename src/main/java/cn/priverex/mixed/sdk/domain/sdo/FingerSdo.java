/*
 * Asks the remote service for a data fingerprint from an MD5 and a length, sending both as strings
 * through the inherited request helper and returning the reply's data object without caching.
 */
package cn.priverex.mixed.sdk.domain.sdo;

import cn.priverex.mixed.sdk.domain.sdo.base.BaseSdo;
import cn.priverex.mixed.sdk.integration.exceptions.BizException;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

/**
 * 数据指纹相关
 *
 */
public class FingerSdo extends BaseSdo {

    /**
     * 获取数据指纹
     * @param dataMd5
     * @param dataLength
     * @return
     * @throws IOException
     * @throws BizException
     */
    public JSONObject getShdfFinger(String dataMd5, String dataLength) throws IOException, BizException {
        String methodName = "/finger/getShdfFinger/";

        JSONObject data = new JSONObject();
        data.put("dataMd5", dataMd5);
        // dataLength is a string, so the caller formats the number.
        data.put("dataLength",dataLength);

        JSONObject responseJSONObject = getPriveRexResponseJson(methodName, null, data);
        checkResponseJSONObject(responseJSONObject);
        return responseJSONObject.getJSONObject("data");
    }


}
