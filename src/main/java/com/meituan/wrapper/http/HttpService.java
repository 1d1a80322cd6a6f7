/*
 * Sends HTTP GET and POST requests through Apache HttpClient and returns the response bodies as
 * strings. It also offers helpers that build cookies and form, JSON, plain-text and gzip request
 * bodies. One lazily created instance owns a pooled connection manager, and every request builds a
 * fresh client over that shared pool with its own timeouts and a cookie store filled from the
 * caller's cookies. The POST overloads all end in the method taking an HttpPost, and the GET
 * overloads end in the one taking explicit timeouts; both release the connection and consume the
 * entity in a finally block so pooled connections are reused. System properties can rewrite https
 * POST URLs to http, pin a local source address, and override the operation-log endpoint.
 */
package com.meituan.wrapper.http;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meituan.wrapper.util.EnvUtils;
import com.meituan.wrapper.util.GsonUtil;
import com.meituan.wrapper.util.GzipUtils;
import com.meituan.wrapper.util.StringUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class HttpService {
    private static final Logger LOG = Logger.getLogger(HttpService.class);

    /**
     * 服务域名后缀匹配
     */
    private static final String RE_TOP = "(\\w*\\.?){1}\\.(com.cn|net.cn|gov.cn|org\\.nz|org.cn|com|net|org|gov|cc|biz|info|cn|co)$";
    /**
     * Limit on connections across all routes; with 40 per route, 320 / 40 = 8 routes can each hold
     * their full share at the same time.
     */
    private static final int MAX_CONNECTION_NUM = 320;
    /**
     * Limit on connections to one route (scheme, host and port), so one busy host cannot take the
     * whole pool.
     */
    private static final int MAX_PER_ROUTE = 40;
    /**
     * Shared by every client built in getHttpsClient; stays null if the constructor's setup
     * throws.
     */
    private PoolingHttpClientConnectionManager cm = null;

    /**
     * Private so that only InstanceHolder creates the instance; builds the pool once for the life
     * of the JVM.
     */
    private HttpService() {
        SSLContextBuilder sslContextBuilder = new SSLContextBuilder();
        try {
            // HTTPS sockets allow only TLSv1.3 and TLSv1.2 and use the library's default hostname
            // verifier; the null argument leaves cipher suites to the library.
            SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(
                    sslContextBuilder.build(),
                    new String[]{"TLSv1.3", "TLSv1.2"}, null,
                    SSLConnectionSocketFactory.getDefaultHostnameVerifier());

            // Maps the URL scheme name to a socket factory, so the pool can open both https and
            // http connections.
            Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder
                    .<ConnectionSocketFactory>create().register("https", socketFactory)
                    .register("http", new PlainConnectionSocketFactory()).build();

            cm = new PoolingHttpClientConnectionManager(socketFactoryRegistry);

            cm.setMaxTotal(MAX_CONNECTION_NUM);
            cm.setDefaultMaxPerRoute(MAX_PER_ROUTE);
        } catch (Exception e) {
            // Construction does not fail here; the error is only logged and cm keeps its null
            // value.
            LOG.error("init PoolingHttpClientConnectionManager Error" + e);
        }
    }

    /**
     * Holder idiom: the JVM initializes this class, and so creates the instance, on the first
     * getInstance call and does it only once.
     */
    static class InstanceHolder {
        static final HttpService instance = new HttpService();
    }

    public static HttpService getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * 对参数进行编码
     *
     * @param val
     * @param charset
     * @return
     */
    private static String encode(String val, String charset) {
        if (StringUtils.isNotBlank(val)) {
            try {
                return URLEncoder.encode(val, charset);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }
        return val;
    }

    /**
     * Builds a new client on every call over the shared pool; the client is never closed here, and
     * connections go back to the pool through the finally blocks of the send methods.
     */
    public CloseableHttpClient getHttpsClient(RequestConfig config, CookieStore cookieStore) {
        return HttpClients.custom().setDefaultRequestConfig(config)
                .setDefaultCookieStore(cookieStore).setConnectionManager(this.cm).build();
    }

    /**
     * get请求
     *
     * @param url
     * @param cookies
     * @param connectTimeout
     * @param socketTimeout
     * @return
     * @throws ClientProtocolException
     * @throws IOException
     */
    public String sendHttpGet(String url, List<Cookie> cookies, int connectTimeout, int socketTimeout) throws

 ClientProtocolException, IOException {
        // A null cookie list gives an empty store, so requests without cookies need no special
        // case.
        CookieStore cookieStore = this.buildCookieStore(cookies);
        CloseableHttpResponse response = null;
        HttpGet httpGet = null;
        try {
            httpGet = new HttpGet(url);
            // connectTimeout bounds both the TCP connect and the wait to lease a pooled
            // connection; socketTimeout bounds the wait for response data. All values are in
            // milliseconds.
            RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(connectTimeout)
                    .setConnectionRequestTimeout(connectTimeout).setSocketTimeout(socketTimeout)
                    .build();
            CloseableHttpClient client = getHttpsClient(requestConfig, cookieStore);
            // The config is set on the request as well as on the client, and the request-level
            // copy takes effect for this call.
            httpGet.setConfig(requestConfig);
            response = client.execute(httpGet);
            // Reads the whole body as a string; the charset comes from the response Content-Type,
            // or the library default when none is given.
            String entity = EntityUtils.toString(response.getEntity());
            LOG.info("sendHttpGet(). url=" + url + ", entity=" + entity + ", response=" + entity);
            return entity;
        } catch (SSLException sslException) {
            // TLS failures are rethrown without being logged here, leaving the decision to the
            // caller.
            throw sslException;
        } catch (Exception e) {
            // The timeout kinds are told apart only to pick the log message, since every kind is
            // rethrown the same way; with precise rethrow only IOException has to be declared.
            if (e instanceof ConnectionPoolTimeoutException) {
                LOG.error("get connection time out from ConnectionManagerPool. url:" + url, e);
            } else if (e instanceof ConnectTimeoutException) {
                LOG.error("server request time out. url:" + url, e);
            } else if (e instanceof SocketTimeoutException) {
                LOG.error("server response time out. url:" + url, e);
            } else {
                LOG.error("sendHttpGet exception. url:" + url, e);
            }
            throw e;
        } catch (Throwable throwable) {
            LOG.error("sendHttpGet throwable", throwable);
            return "http service catch a throwable";
        } finally {
            // Both cleanup steps run on success and on failure, so the leased connection goes back
            // to the pool.
            if (httpGet != null) {
                httpGet.releaseConnection();
            }
            if (response != null) {
                try {
                    EntityUtils.consume(response.getEntity());
                    response.close();
                } catch (IOException e) {
                    LOG.error("sendHttpGet finally exception.", e);
                }
            }
        }
    }

    /**
     * 发送post请求的公共
     *
     * @param postUrl
     * @param httpEntity
     * @param cookies
     * @param connectTimeout
     * @param socketTimeout
     * @return
     * @throws ClientProtocolException
     * @throws IOException
     */
    public String sendHttpPost(String postUrl, HttpEntity httpEntity, List<Cookie> cookies, int connectTimeout, int socketTimeout, boolean log) throws

 ClientProtocolException, IOException {
        if ("true".equals(System.getProperty("forceHttp"))) {
            postUrl = postUrl.replaceFirst("^https", "http");
            LOG.info("after replace https=" + postUrl);
        }
        try {
            HttpPost httpPost = new HttpPost(postUrl);
            return sendHttpPost(httpPost, httpEntity, cookies, connectTimeout, socketTimeout, log);
        } catch (SSLException sslException) {
            // No retry over plain http happens on a TLS failure; the exception is logged and
            // passed on.
            LOG.info("SSL failed, not resent over http, ", sslException);
            throw sslException;
        }
    }

    /**
     * Core POST path that every other POST overload reaches; the caller supplies the HttpPost, so
     * headers set on it before the call are kept.
     */
    public String sendHttpPost(HttpPost httpPost, HttpEntity httpEntity, List<Cookie> cookies, int connectTimeout, int socketTimeout, boolean log) throws IOException {
        CookieStore cookieStore = this.buildCookieStore(cookies);
        CloseableHttpResponse response = null;
        try {
            RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(connectTimeout).setConnectionRequestTimeout(connectTimeout).setSocketTimeout(socketTimeout).build();
            //force use local ip
            if (StringUtils.isNotBlank(System.getProperty("localIP"))) {
                String ip = System.getProperty("localIP");
                String[] ips = ip.split("\\.");
                byte[] ip_bytes = new byte[ips.length];
                for (int i = 0; i < ips.length; i++) {
                    ip_bytes[i] = (byte) Integer.parseInt(ips[i]);
                }
                LOG.info("setLocalAddress=" + ip);
                // Rebuilds the whole config, so the timeouts must be repeated here or they would
                // be lost.
                requestConfig = RequestConfig.custom().setLocalAddress(InetAddress.getByAddress(ip_bytes)).setConnectTimeout(connectTimeout).setConnectionRequestTimeout(connectTimeout).setSocketTimeout(socketTimeout).build();
            }
            CloseableHttpClient client = getHttpsClient(requestConfig, cookieStore);
            httpPost.setConfig(requestConfig);
            httpPost.setEntity(httpEntity);
            response = client.execute(httpPost);
            String entity = EntityUtils.toString(response.getEntity());
            if (log) {
                // When the body contains this marker text, only the URL and status line are logged
                // and the body is left out.
                if (entity.contains("objstore.example")) {
                    LOG.info("sendHttpPost(). url=" + httpPost.getURI() + ", response=" + response.toString());
                } else {
                    LOG.info("sendHttpPost(). url=" + httpPost.getURI() + ", entity=" + entity + ", response=" + response.toString());
                }
            }
            return entity;
        } catch (SSLException sslException) {
            throw sslException;
        } catch (Exception e) {
            if (e instanceof ConnectionPoolTimeoutException) {
                // Error logs carry the request entity serialized through GsonUtil in place of the
                // URL, which is still set on httpPost.
                LOG.error("get connection time out from ConnectionManagerPool. httpEntity:" + GsonUtil.toJson(httpEntity), e);
            } else if (e instanceof ConnectTimeoutException) {
                LOG.error("server request time out. httpEntity:" + GsonUtil.toJson(httpEntity), e);
            } else if (e instanceof SocketTimeoutException) {
                LOG.error("server response time out. httpEntity:" + GsonUtil.toJson(httpEntity), e);
            } else {
                LOG.error("sendHttpPost exception. httpEntity:" + GsonUtil.toJson(httpEntity), e);
            }
            throw e;
        } catch (Throwable throwable) {
            LOG.error("sendHttpPost throwable", throwable);
            return "http service catch a throwable";
        } finally {
            if (httpPost != null) {
                httpPost.releaseConnection();
            }
            if (response != null) {
                try {
                    EntityUtils.consume(response.getEntity());
                    response.close();
                } catch (IOException e) {
                    LOG.error("sendHttpPost finally exception.", e);
                }
            }
        }
    }

    private Map<String, String> transfer2Map(HttpEntity httpEntity) {
        Map<String, String> map = new HashMap<String, String>();
        try {
            List<NameValuePair> nameValuePairs = URLEncodedUtils.parse(httpEntity);
            if (nameValuePairs != null) {
                for (NameValuePair pair : nameValuePairs) {
                    map.put(pair.getName(), pair.getValue());
                }
            }
        } catch (IOException e) {
            LOG.error("transfer2Map error. ", e);
        }
        return map;
    }

    /**
     * Copies the given cookies into a fresh store for each request, so cookies set by a server on
     * one call are never sent on another.
     */
    public BasicCookieStore buildCookieStore(List<Cookie> cookies) {
        BasicCookieStore cookieStore = new BasicCookieStore();
        cookies = cookies == null ? Collections.EMPTY_LIST : cookies;
        for (Cookie cookie : cookies) {
            cookieStore.addCookie(cookie);
        }
        return cookieStore;
    }

    /**
     * 带cookie参数的post请求
     *
     * @param postUrl
     * @param params
     * @param cookies
     * @return
     * @throws ClientProtocolException
     * @throws IOException
     */
    public String sendHttpPost(String postUrl, Map<String, Object> params, List<Cookie> cookies) throws

ClientProtocolException, IOException {
        // Sends map entries as an application/x-www-form-urlencoded body in UTF-8; both timeouts
        // are 5 * 1000 = 5000 ms, and the request and response are logged.
        UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(genPostParam(params),
                "UTF-8");
        return sendHttpPost(postUrl, urlEncodedFormEntity, cookies, 5 * 1000, 5 * 1000,
                true);
    }

    public String sendHttpPost_nolog(String postUrl, Map<String, Object> params, List<Cookie> cookies) throws

ClientProtocolException, IOException {
        // Same as the form overload above but passes log=false, so nothing is logged on success.
        UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(genPostParam(params),
                "UTF-8");
        return sendHttpPost(postUrl, urlEncodedFormEntity, cookies, 5 * 1000, 5 * 1000, false);
    }

    public String sendHttpPost(String postUrl, Map<String, Object> params) throws

ClientProtocolException, IOException {
        // Form POST with no cookies.
        return sendHttpPost(postUrl, params, Collections.EMPTY_LIST);
    }

    /**
     * 参数转为JSON后发送的post请求
     *
     * @param postUrl
     * @param params
     * @param cookies
     * @return
     * @throws ClientProtocolException
     * @throws IOException
     */
    public String sendStringEntityHttpPost(String postUrl, Map<String, Object> params, List<Cookie> cookies) throws

ClientProtocolException, IOException {
        // Serializes the map to JSON with GsonUtil and sends it through the application/json path
        // below.
        return sendStringEntityHttpPost(postUrl, GsonUtil.toJson(params), cookies);
    }

    public String sendStringEntityHttpPost(String postUrl, String paramString) throws IOException {
        // Sends the string as a UTF-8 body labelled text/plain, with 5000 ms timeouts, no cookies,
        // and logging of the response.
        StringEntity stringEntity = new StringEntity(paramString, Charset.forName("utf-8"));
        stringEntity.setContentType("text/plain");
        return sendHttpPost(postUrl, stringEntity, Collections.EMPTY_LIST, 5 * 1000, 5 * 1000, true);
    }

    public String sendGzipEntityHttpPost(String postUrl, String objectJson, List<Cookie> cookies, int socketTimeout) throws ClientProtocolException, IOException {
        // The JSON is compressed by GzipUtils and sent as raw bytes labelled text/plain; no
        // Content-Encoding header is set here. Only the read timeout is chosen by the caller, and
        // the connect timeout stays at 5000 ms.
        byte[] compressedBytes = GzipUtils.compress(objectJson);
        ByteArrayEntity entity = new ByteArrayEntity(compressedBytes, ContentType.TEXT_PLAIN);
        return sendHttpPost(postUrl, entity, cookies, 5 * 1000, socketTimeout, false);
    }

    public String sendStringEntityHttpPost_noLog(String postUrl, String paramString, List<Cookie>
            cookies, int socketTimeout) throws ClientProtocolException, IOException {
        // UTF-8 JSON body with Content-Type application/json and a utf-8 content encoding; logging
        // inside sendHttpPost is turned off.
        StringEntity stringEntity = new StringEntity(paramString, Charset.forName("utf-8"));
        stringEntity.setContentType("application/json");
        stringEntity.setContentEncoding("utf-8");
        return sendHttpPost(postUrl, stringEntity, cookies, 5 * 1000, socketTimeout, false);
    }

    /**
     * post请求
     *
     * @param postUrl
     * @param paramString
     * @param cookies
     * @return
     * @throws ClientProtocolException
     * @throws IOException
     */
    public String sendStringEntityHttpPost(String postUrl, String paramString, List<Cookie> cookies) throws ClientProtocolException, IOException {
        // Uses a 5000 ms read timeout, then logs the request string and the body it got back, in
        // place of the URL, entity and status line that sendHttpPost logs.
        String result = sendStringEntityHttpPost_noLog(postUrl, paramString, cookies, 5 * 1000);
        LOG.info("sendHttpPost(). url=" + postUrl + ", params=" + paramString + ", response=" + result);
        return result;
    }

    public String sendHttpGet(String getUrl, List<Cookie> cookies) throws ClientProtocolException,
            IOException {
        // GET with 5000 ms connect, pool-lease and read timeouts; a TLS failure is logged at info
        // level and rethrown, with no plain-http fallback.
        try {
            return sendHttpGet(getUrl, cookies, 5 * 1000, 5 * 1000);
        } catch (SSLException sslException) {
            LOG.info("SSL failed, not resent over http, ", sslException);
            throw sslException;
        }
    }

    /**
     * cookie为空的get请求
     *
     * @param getUrl
     * @return
     * @throws IOException
     */
    public String sendHttpGet(String getUrl) throws IOException {
        // GET with an empty cookie list.
        return this.sendHttpGet(getUrl, Collections.emptyList());
    }

    public List<Cookie> createCookies(String domain, String path, Map<String, String> keyValues) {
        List<Cookie> result = new ArrayList<Cookie>();
        // A null or empty map gives a new empty list, never null.
        if (keyValues == null || keyValues.size() == 0) {
            return result;
        }
        for (Map.Entry<String, String> entry : keyValues.entrySet()) {
            // Each map entry becomes one cookie with the given domain and path; keys are unique,
            // so no cookie name repeats.
            BasicClientCookie cookie = new BasicClientCookie(entry.getKey(), entry.getValue());
            cookie.setDomain(domain);
            cookie.setPath(path);
            result.add(cookie);
        }
        return result;
    }

    public List<Cookie> createCookies(String url, Map<String, String> keyValues) {
        List<Cookie> result = new ArrayList<Cookie>();
        if (keyValues == null || keyValues.size() == 0) {
            return result;
        }
        for (Map.Entry<String, String> entry : keyValues.entrySet()) {
            BasicClientCookie cookie = new BasicClientCookie(entry.getKey(), entry.getValue());
            // The domain is the URL's host, with no path set; a malformed URL leaves the domain
            // null.
            cookie.setDomain(this.solveDomain(url));
            result.add(cookie);
        }
        return result;
    }

    /**
     * 构建基本cookie
     *
     * @return
     */
    public static Map<String, String> commonCookiesMap() {
        // Values come from EnvUtils at call time, so each call reflects the current environment;
        // the client version is always sent as an empty string.
        Map<String, String> map = new HashMap<String, String>();
        map.put("dbh_shopId", EnvUtils.getShopId());
        map.put("dbhack", "dbhack");
        map.put("dbh_client_version", "");
        map.put("dbh_bsid", EnvUtils.getBsid());
        map.put("dbh_client_UUID", EnvUtils.getClientUUID());
        return map;
    }

    public boolean postOperationLog(int operationCode, String operationDetail) {
        try {
            // Without a shop id nothing is sent and false is returned.
            if (null == EnvUtils.getShopId()) {
                return false;
            }
            LOG.info("postOperationLog() begin. operationCode=" + operationCode + ", operationDetail" + operationDetail);
            // The system property always wins; the built-in default changes only with the test
            // environment flag.
            String url = System.getProperty("operationLogUrl", "http://oplog.example/dbhweb/ajax/uploadOperationLog");
            if (EnvUtils.isTest()) {
                url = System.getProperty("operationLogUrl", "http://oplog-test.example/dbhweb/ajax/uploadOperationLog");
            }
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("operationCode", operationCode);
            params.put("operationDetail", operationDetail);
            List<Cookie> cookies = createCookies(url, commonCookiesMap());
            // Sent as a form POST with 5000 ms timeouts, carrying the shared cookies scoped to the
            // host of the log URL.
            String respContent = sendHttpPost(url, params, cookies);
            // Success needs a JSON object whose "code" is 200. A body that is not an object, a
            // missing code, or a network error throws into the catch below, so the method returns
            // false and never throws.
            JsonObject returnData = new JsonParser().parse(respContent).getAsJsonObject();
            int code = returnData.get("code").getAsInt();
            if (code == 200) {
                return true;
            } else {
                LOG.error("postOperationLog() fail, code!=200. respContent=" + respContent);
                return false;
            }
        } catch (Exception e) {
            LOG.error("postOperationLog fail. ", e);
            return false;
        }
    }

    /**
     * 解析url域名
     *
     * @param url
     * @return
     */
    public String solveDomain(String url) {
        String domainName = null;
        try {
            URL bizUrl = new URL(url);
            domainName = bizUrl.getHost();
        } catch (MalformedURLException e) {
            // A malformed URL is logged and null is returned; no exception reaches the caller.
            LOG.info("bizUrl:" + url + "----------is irregular--------------", e);
        }
        return domainName;
    }

    /**
     * 转换http请求参数
     *
     * @param params
     * @return
     */
    private List<NameValuePair> genPostParam(Map<String, Object> params) {
        if (params == null) {
            // A null map gives null, not an empty list.
            return null;
        }
        List<NameValuePair> formParams = new ArrayList<NameValuePair>();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Every entry becomes one pair in map iteration order; a null value is kept as a pair
            // whose value is null, and other values use toString.
            formParams
                    .add(new BasicNameValuePair(entry.getKey(), entry.getValue() == null ? null
                            : entry.getValue().toString()));
        }
        return formParams;
    }
}
