/*
 * Registers files with the remote service and reads file metadata through a process-wide cache
 * keyed by numeric file id. meta checks the cache first and calls the service only on a miss, then
 * stores the reply; registerSdk always calls the service and never touches the cache. Entries are
 * kept as JSON text and parsed on each hit, so a caller can change the object it gets back without
 * altering the cache.
 */
package cn.priverex.mixed.sdk.domain.sdo;

import cn.priverex.mixed.sdk.domain.sdo.base.BaseSdo;
import cn.priverex.mixed.sdk.integration.exceptions.BizException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 文件管理
 *
 */
public class FileSdo extends BaseSdo {
    private final static int localCacheSize = 100000;
    /**
     * Static, so every FileSdo instance shares one cache; LinkedHashMap keeps insertion order,
     * which the trim in pushMeta uses to find the oldest entries.
     */
    private static Map<Long, String> metaMap = Collections.synchronizedMap(new LinkedHashMap<Long, String>(localCacheSize));

    private static JSONObject findMeta(long fid) {
        String s = metaMap.get(fid);
        if (s == null) return null;
        try {
            return JSON.parseObject(s);
        } catch (Exception e) {
            synchronized (metaMap) {
                metaMap.remove(fid);
            }
            return null;
        }
    }

    private synchronized static void pushMeta(long fid, JSONObject meta) {
        synchronized (metaMap) {
            // Example: at 100000 entries the keys are copied out in insertion order and the first
            // 50000 are removed, leaving 50000 before the new one goes in; re-putting an existing
            // fid keeps its old position.
            if (metaMap.size() >= localCacheSize) {
                System.out.println("[" + System.currentTimeMillis() + "] metaMap too large, clear......");
                Long[] allKeysArray = new Long[metaMap.size()];
                metaMap.keySet().toArray(allKeysArray);
                for (int i = 0; i < allKeysArray.length / 2; ++i)
                    metaMap.remove(allKeysArray[i]);
                System.out.println("[" + System.currentTimeMillis() + "] clear metaMap finish.");
            }
            metaMap.put(fid, meta.toJSONString());
        }
    }

    /**
     * 注册文件
     * @param account
     * @param driverName
     * @param dhash
     * @param fhash
     * @param fname
     * @param ftype
     * @param fsize
     * @param fpages
     * @return
     * @throws IOException
     * @throws BizException
     */
    public JSONObject registerSdk(String account, String driverName, String dhash, String fhash, String fname, String ftype, String fsize, String fpages)
            throws IOException, BizException {
        String method = "/file/register/sdk/";
        JSONObject data = new JSONObject();
        data.put("account", account);
        data.put("driverName", driverName);
        data.put("dhash", dhash);
        data.put("fhash", fhash);
        data.put("fname", fname);
        data.put("ftype", ftype);
        data.put("fsize", fsize);
        data.put("fpages", fpages);

        JSONObject responseJSONObject = getPriveRexResponseJson(method, null, data);
        checkResponseJSONObject(responseJSONObject);
        return responseJSONObject.getJSONObject("data");
    }

    /**
     * 获取文件信息
     * @param fid
     * @return
     * @throws IOException
     * @throws BizException
     */
    public JSONObject meta(String fid) throws IOException, BizException {
        // A fid that is not a decimal long throws NumberFormatException here, before any request
        // is sent.
        JSONObject meta = findMeta(Long.parseLong(fid));
        if (meta != null) return meta;

        String method = "/file/meta/sdk/";
        JSONObject data = new JSONObject();
        data.put("fid", fid);

        JSONObject responseJSONObject = getPriveRexResponseJson(method, null, data);
        checkResponseJSONObject(responseJSONObject);
        meta = responseJSONObject.getJSONObject("data");
        // Reached only after the check, so the cache is filled from checked replies.
        pushMeta(Long.parseLong(fid), meta);
        return meta;
    }
}
