/*
 * Builds Apache HttpClient instances on a caller-supplied pooling connection manager, taking
 * timeouts from static fields of MixedSdk. The values are copied into an immutable RequestConfig
 * when a client is built, so later changes to those fields affect only clients created afterwards.
 */
package cn.priverex.mixed.sdk.integration.utils;

import cn.priverex.mixed.sdk.MixedSdk;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * HTTP 客户端工具类
 */
public class HttpClientUtils {

    /**
     * Pool with the library's default limits; nothing here sets its size.
     */
    public static PoolingHttpClientConnectionManager createHttpClientConnectionManager() {
        return new PoolingHttpClientConnectionManager();
    }

    /**
     * 创建使用 MixedSdk 超时设置的 HTTP 客户端
     */
    public static CloseableHttpClient createHttpClient(PoolingHttpClientConnectionManager connectionManager) {
        // Only the pool-lease and socket read timeouts are set; the connect timeout keeps the
        // library default.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(MixedSdk.connectionRequestTimeout)
                .setSocketTimeout(MixedSdk.socketTimeout)
                .build();
        return HttpClients.custom()
                .setConnectionManager(connectionManager)
                .setDefaultRequestConfig(requestConfig)
                .build();
    }
}
