/*
 * Base for SDK service objects that send signed JSON POST requests and check the replies.
 * getPriveRexResponseJson turns a request JSONObject into a map, passes it to
 * getPriveRexResponseBody, then checks the HTTP status and that the body parses to JSON carrying
 * an errno field. checkResponseJSONObject can afterwards turn a nonzero errno into a BizException.
 * getPriveRexResponseBody builds an rtick, gets a signature and URL from MixedSdk, and posts
 * through an HTTP client that getHttpClient caches per URL path. All clients of one instance share
 * one pooled connection manager created on first use.
 */
package cn.priverex.mixed.sdk.domain.sdo.base;

import cn.priverex.mixed.sdk.MixedSdk;
import cn.priverex.mixed.sdk.integration.exceptions.BizException;
import cn.priverex.mixed.sdk.integration.logger.Logger;
import cn.priverex.mixed.sdk.integration.utils.HttpClientUtils;
import cn.priverex.mixed.sdk.integration.utils.Utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

public abstract class BaseSdo {

    /**
     * Any errno other than 0 becomes a BizException carrying that code and the errmsg text.
     */
    public void checkResponseJSONObject(JSONObject responseJSONObject) throws BizException {
        if (responseJSONObject.getIntValue("errno") != 0){
            throw new BizException(responseJSONObject.getIntValue("errno"), responseJSONObject.getString("errmsg"));
        }
    }

    protected JSONObject getPriveRexResponseJson(String methodName, Map<String, String> signedURLParams, JSONObject requestBody) throws BizException, IOException {
        // The body is converted to a map so that the signing step and the posted JSON work from
        // the same entries.
        Map<String, String> map = JSONObject.toJavaObject(requestBody, Map.class);

        Map<String, Object> response = this.getPriveRexResponseBody(methodName, signedURLParams, map);

        // Each failure below becomes a BizException with code -1 and its own message, so callers
        // can tell transport, status and format problems apart from a server-side errno.
        if (!response.containsKey("responseCode")){
            throw new BizException(-1, "no responseCode");
        }
        // Only HTTP 200 is accepted, and other statuses are rejected before the body is read.
        if ((Integer)response.get("responseCode") != HttpStatus.SC_OK){
            throw new BizException(-1, "responseCode not HTTP 200");
        }

        String responseBody = (String) response.get("responseBody");
        if (responseBody == null){
            throw new BizException(-1, "responseBody is null");
        }

        JSONObject responseJson;
        try{
            responseJson = JSON.parseObject(responseBody);
        }
        catch(Exception e){
            throw new BizException(-1, "responseBody not a json");
        }
        if (responseJson == null){
            throw new BizException(-1, "responseJson is null");
        }
        // errno is required because checkResponseJSONObject reads it; errmsg is set to an empty
        // string when absent, so callers reading it get "" rather than null.
        if (!responseJson.containsKey("errno")){
            throw new BizException(-1, "bad responseJson");
        }

        if (!responseJson.containsKey("errmsg")){
            responseJson.put("errmsg", "");
        }

        return responseJson;
    }

    protected Map<String, Object> getPriveRexResponseBody(String methodName, Map<String, String> signedURLParams, Map<String, String> requestBody) throws IOException {
        // rtick is the current milliseconds followed by the digits from Utils.rand(1000, 9999):
        // for example, 1700000000000 and 4821 give "17000000000004821". The same rtick feeds both
        // the signature and the URL.
        String rtick = System.currentTimeMillis() + "" + Utils.rand(1000, 9999);

        // Signing must come first because the signature is one of the inputs to the request URL.
        final String sign = MixedSdk.calcRsaSign(methodName, rtick, signedURLParams, requestBody);

        final String requestUrl = MixedSdk.getRequestUrl(methodName, rtick, sign, signedURLParams);

        String requestPath;
        try {
            // The client cache is keyed by URL path only, so requests that differ only in their
            // query string share one client.
            requestPath = new URL(requestUrl).getPath();
        } catch (MalformedURLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        CloseableHttpClient httpClient = getHttpClient(requestPath);

        HttpPost request = new HttpPost(requestUrl);
        Logger.debug("");
        Logger.debug("******************************************************************************");
        Logger.debug(request.toString());
        Logger.debug("******************************************************************************");

        StringEntity stringEntity = new StringEntity(JSON.toJSONString(requestBody), "UTF-8");
        stringEntity.setContentType("application/json");
        request.setEntity(stringEntity);

        request.setHeader("mid", "mid");

        Logger.debug(stringEntity.toString());

        String requestBodyLog = JSON.toJSONString(requestBody);
        // Logged bodies are cut to 1024 characters with "..." appended, so large payloads don't
        // flood debug output; the entity actually posted is not cut.
        if (requestBodyLog.length() > 1024) {
            requestBodyLog = requestBodyLog.substring(0, 1024);
            Logger.debug(requestBodyLog + "...");
        } else {
            Logger.debug(requestBodyLog);
        }

        int responseCode = -1;
        String responseBody = null;

        HttpEntity httpEntity = null;
        IOException ie = null;
        // Up to three attempts are made. An IOException is recorded and retried after a 5 ms
        // pause, while the first attempt that gets a response ends the loop whatever its status
        // code. ie stays set only if all three attempts failed, and then the last failure is
        // rethrown.
        for (int tryTimes = 0; tryTimes < 3; ++tryTimes) {
            try {
                CloseableHttpResponse response = httpClient.execute(request);

                responseCode = response.getStatusLine().getStatusCode();

                httpEntity = response.getEntity();
                responseBody = EntityUtils.toString(httpEntity, "UTF-8");
                ie = null;
                break;
            } catch (UnsupportedOperationException e) {
                try {
                    EntityUtils.consume(httpEntity);
                } catch (IOException ioException) {
                }
                throw new RuntimeException(e.getMessage(), e);
            } catch (IOException e) {
                e.printStackTrace();
                ie = e;
                try {
                    // If the failure happened while reading the body, consuming the entity
                    // releases it; errors from that release are ignored so the original exception
                    // is the one kept.
                    EntityUtils.consume(httpEntity);
                } catch (IOException ioException) {
                }
                // There is no pause after the third failure because no attempt follows.
                if (tryTimes < 2) {
                    // try again
                    try {
                        Thread.sleep(5L);
                    } catch (InterruptedException e1) {
                    }
                }
            }
        }
        if (ie != null) {
            throw ie;
        }

        Logger.debug("RESPONSE:");
        Logger.debug("responseCode: " + responseCode);
        String responseBodyLog = responseBody;
        if (responseBodyLog.length() > 1024) {
            responseBodyLog = responseBodyLog.substring(0, 1024);
            Logger.debug("responseBody: " + responseBodyLog + "...");
        } else {
            Logger.debug("responseBody: " + responseBodyLog);
        }

        // Status and body are returned separately so getPriveRexResponseJson can check the status
        // before parsing.
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("responseCode", responseCode);
        result.put("responseBody", responseBody);
        return result;
    }

    /**
     * Created lazily by getHttpClient and shared by every client this instance creates; volatile
     * so the unlocked null check sees a fully published manager.
     */
    private volatile PoolingHttpClientConnectionManager poolingHttpClientConnectionManager = null;
    private static Object lock = new Object();
    /**
     * Holds one client per request path for the life of this instance.
     */
    private Map<String, CloseableHttpClient> httpClients = Collections.synchronizedMap(new HashMap<String, CloseableHttpClient>());

    /**
     * The fast path returns a cached client without locking. The second containsKey inside the
     * synchronized block stops two threads that both missed from creating two clients for the same
     * path.
     */
    private CloseableHttpClient getHttpClient(String requestPath) {
        if (httpClients.containsKey(requestPath)) {
            return httpClients.get(requestPath);
        }
        if (poolingHttpClientConnectionManager == null) {
            synchronized (lock) {
                if (poolingHttpClientConnectionManager == null) {
                    poolingHttpClientConnectionManager = HttpClientUtils.createHttpClientConnectionManager();
                }
            }
        }
        synchronized (httpClients) {
            if (httpClients.containsKey(requestPath)) {
                return httpClients.get(requestPath);
            }
            CloseableHttpClient httpClient = HttpClientUtils.createHttpClient(poolingHttpClientConnectionManager);
            httpClients.put(requestPath, httpClient);
            return httpClient;
        }
    }
}
