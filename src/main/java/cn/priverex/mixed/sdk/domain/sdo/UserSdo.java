/*
 * Wraps the user endpoints of a remote service: registration, user and credential lookups,
 * credential submission, asynchronous certificate requests and certificate lookup. Three static
 * caches shared by all instances back the lookups: account to user id, user id to user info as
 * JSON text, and account plus cert type to certificate. baseInfo and getUser fill both the id and
 * info caches, so a later lookup by either account or id can be answered locally; getCert fills
 * the certificate cache. Each cache drops its oldest half once it reaches its cap, and the other
 * calls always go to the service.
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
 * 用户管理
 *
 */
public class UserSdo extends BaseSdo {
    /**
     * Each of the three caches has this cap and trims on its own, so an account can still map to
     * an id whose info was dropped, and the reverse.
     */
    private final static int localCacheSize = 200000;
    /**
     * LinkedHashMap keeps insertion order, so a trim removes the earliest inserted keys; the
     * synchronized wrapper guards single calls, while the push methods hold the map lock across
     * the check, trim and put.
     */
    private static Map<String, Long> accountUserIdMap = Collections.synchronizedMap(new LinkedHashMap<String, Long>(localCacheSize));
    private static Map<Long, String> userInfoMap = Collections.synchronizedMap(new LinkedHashMap<Long, String>(localCacheSize));
    /**
     * Keys join account and cert type with ::, so account u01 and type x give u01::x; a null cert
     * type becomes the text null in the key.
     */
    private static Map<String, String> userCertMap = Collections.synchronizedMap(new LinkedHashMap<String, String>(localCacheSize));

    private static Long findUserIdByAccount(String account) {
        // A miss returns null, which baseInfo takes as the cue to call the service.
        return accountUserIdMap.get(account);
    }
    private static void pushUserIdForAccount(String account, long userId) {
        synchronized (accountUserIdMap) {
            // Example: at 200000 entries the first 100000 keys in insertion order are removed,
            // leaving 100000 plus the new entry; overwriting an existing account keeps its old
            // position.
            if (accountUserIdMap.size() >= localCacheSize) {
                System.out.println("[" + System.currentTimeMillis() + "] accountUserIdMap too large, clear......");
                String[] allKeysArray = new String[accountUserIdMap.size()];
                accountUserIdMap.keySet().toArray(allKeysArray);
                for (int i = 0; i < allKeysArray.length / 2; ++i)
                    accountUserIdMap.remove(allKeysArray[i]);
                System.out.println("[" + System.currentTimeMillis() + "] clear accountUserIdMap finish.");
            }
            accountUserIdMap.put(account, userId);
        }
    }

    private static JSONObject findUserInfo(long userId) {
        String s = userInfoMap.get(userId);
        if (s == null) return null;
        try {
            return JSON.parseObject(s);
        } catch (Exception e) {
            synchronized (userInfoMap) {
                userInfoMap.remove(userId);
            }
            return null;
        }
    }

    private synchronized static void pushUserInfo(long userId, JSONObject userInfo) {
        synchronized (userInfoMap) {
            if (userInfoMap.size() >= localCacheSize) {
                System.out.println("[" + System.currentTimeMillis() + "] userInfoMap too large, clear......");
                Long[] allKeysArray = new Long[userInfoMap.size()];
                userInfoMap.keySet().toArray(allKeysArray);
                for (int i = 0; i < allKeysArray.length / 2; ++i)
                    userInfoMap.remove(allKeysArray[i]);
                System.out.println("[" + System.currentTimeMillis() + "] clear userInfoMap finish.");
            }
            // Stored as text, so each reader gets a freshly parsed copy and changes callers make
            // never reach the cache.
            userInfoMap.put(userId, userInfo.toJSONString());
        }
    }

    private static String findUserCert(String account, String certType) {
        String k = account + "::" + certType;
        return userCertMap.get(k);
    }

    private synchronized static void pushUserCert(String account, String certType, String cert) {
        synchronized (userCertMap) {
            if (userCertMap.size() >= localCacheSize) {
                System.out.println("[" + System.currentTimeMillis() + "] userCertMap too large, clear......");
                String[] allKeysArray = new String[userCertMap.size()];
                userCertMap.keySet().toArray(allKeysArray);
                for (int i = 0; i < allKeysArray.length / 2; ++i)
                    userCertMap.remove(allKeysArray[i]);
                System.out.println("[" + System.currentTimeMillis() + "] clear userCertMap finish.");
            }
            String k = account + "::" + certType;
            // A later push for the same account and type overwrites the stored certificate.
            userCertMap.put(k, cert);
        }
    }

    /**
     * 注册用户
     * @param account
     * @param email
     * @param mobile
     * @param name
     * @param userType
     * @return
     * @throws IOException
     * @throws BizException
     */
    public JSONObject reg(String account, String email, String mobile, String name, String userType) throws IOException, BizException {
        // Registration fills no cache; the first baseInfo or getUser call for the new user does.
        String methodName = "/user/reg/";

        JSONObject data = new JSONObject();
        data.put("account", account);
        data.put("email", email);
        data.put("mobile",mobile);
        data.put("name",name);
        data.put("userType", userType);

        JSONObject responseJSONObject = getPriveRexResponseJson(methodName, null, data);
        checkResponseJSONObject(responseJSONObject);
        return responseJSONObject.getJSONObject("data");
    }

    /**
     * 获取用户信息
     * @param account
     * @return
     * @throws IOException
     * @throws BizException
     */
    public JSONObject baseInfo(String account) throws IOException, BizException {
        Long userId = findUserIdByAccount(account);
        // On a hit the cached id is handed to getUser, which may still call the service if the
        // info cache was trimmed, but through /user/getUser/ rather than /user/baseInfo/.
        if (userId != null) return getUser(Long.toString(userId));

        String methodName = "/user/baseInfo/";

        JSONObject data = new JSONObject();
        data.put("account", account);

        JSONObject responseJSONObject = getPriveRexResponseJson(methodName, null, data);
        checkResponseJSONObject(responseJSONObject);
        JSONObject userInfo = responseJSONObject.getJSONObject("data");
        // The id is read from the reply's userId field, and both caches are filled so that a later
        // getUser with this id or baseInfo with this account can be answered locally.
        userId = userInfo.getLong("userId");
        pushUserIdForAccount(account, userId);
        pushUserInfo(userId, userInfo);
        return userInfo;
    }

    /**
     * 获取用户信息
     * @param userId
     * @return
     * @throws IOException
     * @throws BizException
     */
    public JSONObject getUser(String userId) throws IOException, BizException {
        // A userId that is not a decimal long throws NumberFormatException before the cache or the
        // service is consulted.
        JSONObject userInfo = findUserInfo(Long.parseLong(userId));
        if (userInfo != null) return userInfo;

        String methodName = "/user/getUser/";

        JSONObject data = new JSONObject();
        data.put("userId", userId);

        JSONObject responseJSONObject = getPriveRexResponseJson(methodName, null, data);
        checkResponseJSONObject(responseJSONObject);
        userInfo = responseJSONObject.getJSONObject("data");
        // The reply's account is linked back to this id, so a later baseInfo for that account can
        // skip its own endpoint.
        String account = userInfo.getString("account");
        pushUserIdForAccount(account, Long.parseLong(userId));
        pushUserInfo(Long.parseLong(userId), userInfo);
        return userInfo;
    }

    /**
     * 提交个人认证信息
     * @param account
     * @param identity
     * @param identityType
     * @param name
     * @param contactMail
     * @param contactMobile
     * @param province
     * @param city
     * @param address
     * @throws IOException
     * @throws BizException
     */
    public void setPersonalCredential(String account, String identity, String identityType, String name, String contactMail, String contactMobile, String province, String city, String address) throws IOException, BizException {
        // Returns nothing, since the call succeeds only as far as the check passes, and cached
        // user info is left as it was.
        String methodName = "/user/setPersonalCredential/";

        JSONObject data = new JSONObject();

        data.put("account", account);
        data.put("identity", identity);
        data.put("identityType", identityType);
        data.put("name", name);
        data.put("contactMail", contactMail);
        data.put("contactMobile", contactMobile);
        data.put("province", province);
        data.put("city", city);
        data.put("address", address);

        JSONObject responseJSONObject = getPriveRexResponseJson(methodName, null, data);
        checkResponseJSONObject(responseJSONObject);
    }

    /**
     * 提交企业认证信息
     * @param account
     * @param regCode
     * @param taxCode
     * @param orgCode
     * @param name
     * @param legalPerson
     * @param legalPersonIdentity
     * @param legalPersonIdentityType
     * @param legalPersonMobile
     * @param contact
     * @param contactMail
     * @param contactMobile
     * @param province
     * @param city
     * @param address
     * @throws IOException
     * @throws BizException
     */
    public void setEnterpriseCredential(String account, String regCode, String taxCode, String orgCode, String name, String legalPerson, String legalPersonIdentity, String legalPersonIdentityType, String legalPersonMobile, String contact, String contactMail, String contactMobile, String province, String city, String address) throws IOException, BizException {
        // The fifteen arguments map one to one onto body keys of the same names; as with the
        // personal call, the reply's data is not returned.
        String method = "/user/setEnterpriseCredential/";
        JSONObject data = new JSONObject();
        data.put("account", account);
        data.put("regCode", regCode);
        data.put("taxCode", taxCode);
        data.put("orgCode", orgCode);
        data.put("name", name);
        data.put("legalPerson", legalPerson);
        data.put("legalPersonIdentity", legalPersonIdentity);
        data.put("legalPersonIdentityType", legalPersonIdentityType);
        data.put("legalPersonMobile", legalPersonMobile);
        data.put("contact", contact);
        data.put("contactMail", contactMail);
        data.put("contactMobile", contactMobile);
        data.put("province", province);
        data.put("city", city);
        data.put("address", address);

        JSONObject responseJSONObject = getPriveRexResponseJson(method, null, data);
        checkResponseJSONObject(responseJSONObject);
    }

    /**
     * 获取用户个人认证信息
     * @param account
     * @return
     * @throws IOException
     * @throws BizException
     */
    public JSONObject getPersonalCredential(String account) throws IOException, BizException {
        // Credentials are read from the service each time, never from the caches above.
        String method = "/user/getPersonalCredential/";
        JSONObject data = new JSONObject();
        data.put("account", account);

        JSONObject responseJSONObject = getPriveRexResponseJson(method, null, data);
        checkResponseJSONObject(responseJSONObject);
        return responseJSONObject.getJSONObject("data");
    }

    /**
     * 获取用户企业认证信息
     * @param account
     * @return
     * @throws IOException
     * @throws BizException
     */
    public JSONObject getEnterpriseCredential(String account) throws IOException, BizException {
        String method = "/user/getEnterpriseCredential/";
        JSONObject data = new JSONObject();
        data.put("account", account);

        JSONObject responseJSONObject = getPriveRexResponseJson(method, null, data);
        checkResponseJSONObject(responseJSONObject);
        return responseJSONObject.getJSONObject("data");
    }

    /**
     * 异步申请证书
     * @param account
     * @param certType
     * @return
     * @throws IOException
     * @throws BizException
     */
    public JSONObject asyncApplyCertSubmit(String account, String certType) throws IOException, BizException {
        // Neither this call nor the status call touches userCertMap, so a certificate issued later
        // is not seen by getCert while an older one for the same key stays cached.
        String method = "/user/async/applyCert/submit/";
        JSONObject data = new JSONObject();
        data.put("account", account);
        data.put("certType", certType);

        JSONObject responseJSONObject = getPriveRexResponseJson(method, null, data);
        checkResponseJSONObject(responseJSONObject);
        return responseJSONObject.getJSONObject("data");
    }

    /**
     * 查询异步申请证书状态
     * @param account
     * @param taskId
     * @return
     * @throws IOException
     * @throws BizException
     */
    public JSONObject asyncApplyCertStatus(String account, String taskId) throws IOException, BizException {
        // The account is sent together with the task id, and the status returned in the data
        // object is not cached.
        String method = "/user/async/applyCert/status/";
        JSONObject data = new JSONObject();
        data.put("account", account);
        data.put("taskId", taskId);

        JSONObject responseJSONObject = getPriveRexResponseJson(method, null, data);
        checkResponseJSONObject(responseJSONObject);
        return responseJSONObject.getJSONObject("data");
    }

    /**
     * 获取用户最新证书
     * @param account
     * @param certType
     * @return
     * @throws IOException
     * @throws BizException
     */
    public String getCert(String account, String certType) throws IOException, BizException {
        // Once a certificate for this account and type is cached, it is returned without asking
        // the service until a trim removes it.
        String cert = findUserCert(account, certType);
        if (cert != null) return cert;

        String method = "/user/getCert/";
        JSONObject data = new JSONObject();
        data.put("account", account);
        data.put("certType", certType);

        JSONObject responseJSONObject = getPriveRexResponseJson(method, null, data);
        checkResponseJSONObject(responseJSONObject);

        data = responseJSONObject.getJSONObject("data");
        // Only the cert string is kept and cached; any other fields in the reply's data are
        // dropped.
        cert = data.getString("cert");
        pushUserCert(account, certType, cert);
        return cert;
    }
}
