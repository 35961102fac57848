/*
 * Wraps the contract endpoints of a remote service, one method per call, covering a contract from
 * creation through signer setup and signing or refusal to finishing. Every method takes the same
 * path: it builds a fastjson body from its arguments and sends it with the endpoint path and no
 * URL parameters through the inherited request helper. It then passes the reply to the inherited
 * check and hands back only the reply's data object. The class declares no fields, so nothing
 * carries over from one call to the next.
 */
package cn.priverex.mixed.sdk.domain.sdo;

import cn.priverex.mixed.sdk.domain.sdo.base.BaseSdo;
import cn.priverex.mixed.sdk.integration.exceptions.BizException;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

/**
 * 合同管理
 *
 */
public class ContractSdo extends BaseSdo {

    /**
     * 创建合同
     * @param account 归属账号
     * @param fid 文件id
     * @param expireTime 过期时间
     * @param title 合同标题
     * @param description 合同描述
     * @param ffinger
     * @return
     * @throws IOException
     * @throws BizException
     */
    public JSONObject create(String account, String fid, String expireTime, String title, String description, String ffinger) throws IOException, BizException {
        // The path is sent as written, trailing slash included, and each of the six arguments
        // becomes a body key of the same name; expireTime travels as a string, so the caller
        // formats it.
        String method = "/contract/create/";
        JSONObject data = new JSONObject();
        data.put("account", account);
        data.put("fid", fid);
        data.put("expireTime", expireTime);
        data.put("title", title);
        data.put("description", description);
        data.put("ffinger", ffinger);
        // The null second argument means no extra URL parameters; PageSdo is the one caller here
        // that passes a map in this position.
        JSONObject responseJson = getPriveRexResponseJson(method, null, data);
        // The check runs before the data field is read, and only that field is returned, so the
        // rest of the reply is dropped.
        checkResponseJSONObject(responseJson);

        // fastjson returns null here when the reply has no data field, so callers must be ready
        // for a null result.
        return responseJson.getJSONObject("data");
    }

    /**
     * 添加签署方
     * @param contractId
     * @param signer
     * @return
     * @throws IOException
     * @throws BizException
     */
    public JSONObject addSigner(String contractId, String signer) throws IOException, BizException {
        // Sends a single signer string under the key signer; addSigners sends a JSON array under
        // the key signers instead.
        String method = "/contract/addSigner/";
        JSONObject data = new JSONObject();
        data.put("contractId", contractId);
        data.put("signer", signer);
        JSONObject responseJson = getPriveRexResponseJson(method, null, data);
        checkResponseJSONObject(responseJson);

        return responseJson.getJSONObject("data");
    }

    /**
     * 添加签署方
     * @param contractId
     * @param signers
     * @return
     * @throws IOException
     * @throws BizException
     */
    public JSONObject addSigners(String contractId, JSONArray signers) throws IOException, BizException {
        String method = "/contract/addSigners/";
        JSONObject data = new JSONObject();
        data.put("contractId", contractId);
        // The JSONArray is nested into the body as an array, so each element goes out in whatever
        // shape the caller built it.
        data.put("signers", signers);
        JSONObject responseJson = getPriveRexResponseJson(method, null, data);

        checkResponseJSONObject(responseJson);

        return responseJson.getJSONObject("data");
    }

    /**
     * 查看合同信息
     * @param contractId
     * @return
     * @throws IOException
     * @throws BizException
     */
    public JSONObject getInfo(String contractId) throws IOException, BizException {
        // Nothing is cached here, so every call asks the service again.
        String method = "/contract/getInfo/";
        JSONObject data = new JSONObject();
        data.put("contractId", contractId);
        JSONObject responseJson = getPriveRexResponseJson(method, null, data);
        checkResponseJSONObject(responseJson);
        return responseJson.getJSONObject("data");
    }

    /**
     * 查询合同最新参与者名单及状态
     * @param contractId
     * @return
     * @throws IOException
     * @throws BizException
     */
    public JSONObject getSignerStatus(String contractId) throws IOException, BizException {
        // Like getInfo this is never cached, so two calls can report different signer states.
        String method = "/contract/getSignerStatus/";
        JSONObject data = new JSONObject();
        data.put("contractId", contractId);
        JSONObject responseJson = getPriveRexResponseJson(method, null, data);
        checkResponseJSONObject(responseJson);

        return responseJson.getJSONObject("data");
    }

    /**
     * 获取签名待签hash
     * @param cert
     * @param fileHash
     * @return
     * @throws IOException
     * @throws BizException
     */
    public JSONObject getSignHash(String cert, String fileHash) throws IOException, BizException {
        // Unlike the other contract calls this one carries no contract id; the request is keyed
        // only by the certificate and file hash the caller supplies.
        String method = "/contract/getSignHash/";
        JSONObject data = new JSONObject();
        data.put("cert", cert);
        data.put("fileHash", fileHash);
        JSONObject responseJson = getPriveRexResponseJson(method, null, data);
        checkResponseJSONObject(responseJson);

        return responseJson.getJSONObject("data");
    }

    /**
     * 合同签署
     * @param contractId
     * @param signer
     * @param fid
     * @param signaturePositions
     * @param cert
     * @param certType
     * @return
     * @throws IOException
     * @throws BizException
     */
    public JSONObject sign(String contractId, String signer, String fid, JSONArray signaturePositions, String cert, String certType) throws IOException, BizException {
        // The file id is sent alongside the signer, the positions array and the certificate, so
        // the caller picks the file the signature applies to.
        String method = "/contract/sign/";
        JSONObject data = new JSONObject();
        data.put("contractId", contractId);
        data.put("signer", signer);
        data.put("fid", fid);
        data.put("signaturePositions", signaturePositions);
        data.put("cert", cert);
        data.put("certType", certType);
        JSONObject responseJson = getPriveRexResponseJson(method, null, data);
        checkResponseJSONObject(responseJson);

        return responseJson.getJSONObject("data");
    }

    /**
     * 合同归档
     * @param contractId
     * @param fid
     * @param ffinger
     * @return
     * @throws IOException
     * @throws BizException
     */
    public JSONObject finish(String contractId, String fid, String ffinger) throws IOException, BizException {
        // Sends a file id and an ffinger value, the same pair of body keys that create sends.
        String method = "/contract/finish/";
        JSONObject data = new JSONObject();
        data.put("contractId", contractId);
        data.put("fid", fid);
        data.put("ffinger", ffinger);
        JSONObject responseJson = getPriveRexResponseJson(method, null, data);
        checkResponseJSONObject(responseJson);

        return responseJson.getJSONObject("data");
    }

    /**
     * 拒签
     * @param contractId
     * @param signer
     * @param refuseReason
     * @return
     * @throws IOException
     * @throws BizException
     */
    public JSONObject refuse(String contractId, String signer, String refuseReason) throws IOException, BizException {
        // The refuse reason is passed through as free text, unchanged.
        String method = "/contract/refuse/";
        JSONObject data = new JSONObject();
        data.put("contractId", contractId);
        data.put("signer", signer);
        data.put("refuseReason", refuseReason);
        JSONObject responseJson = getPriveRexResponseJson(method, null, data);
        checkResponseJSONObject(responseJson);
        return responseJson.getJSONObject("data");
    }

    /**
     * 更换签署文件fid
     * @param contractId
     * @param fid
     * @return
     * @throws IOException
     * @throws BizException
     */
    public JSONObject setFid(String contractId, String fid) throws IOException, BizException {
        String method = "/contract/setFid/";
        JSONObject data = new JSONObject();
        data.put("contractId", contractId);
        data.put("fid", fid);
        JSONObject responseJson = getPriveRexResponseJson(method, null, data);
        checkResponseJSONObject(responseJson);

        return responseJson.getJSONObject("data");
    }

    /**
     * 设置签料
     * @param contractId
     * @param account
     * @param signaturePositions
     * @param vcodeMobile
     * @param certSign
     * @param certType
     * @return
     * @throws IOException
     * @throws BizException
     */
    public JSONObject setSignerConfig(String contractId, String account, JSONArray signaturePositions, String isAllowChangeSignaturePosition, String vcodeMobile, String signatureImageName, String certSign, String certType) throws IOException, BizException {
        // The parameter order differs from the body key order below, and
        // isAllowChangeSignaturePosition and signatureImageName travel as strings, so a flag value
        // must be turned into text by the caller.
        String method = "/contract/setSignerConfig/";
        JSONObject data = new JSONObject();
        data.put("contractId", contractId);
        data.put("account", account);
        data.put("vcodeMobile", vcodeMobile);
        data.put("signaturePositions",signaturePositions);
        data.put("isAllowChangeSignaturePosition", isAllowChangeSignaturePosition);
        data.put("signatureImageName", signatureImageName);
        data.put("certSign", certSign);
        data.put("certType", certType);

        JSONObject responseJson = getPriveRexResponseJson(method, null, data);
        checkResponseJSONObject(responseJson);
        return responseJson.getJSONObject("data");
    }

    /**
     * 查看签料
     * @param contractId
     * @param account
     * @return
     * @throws IOException
     * @throws BizException
     */
    public JSONObject getSignerConfig(String contractId, String account) throws IOException, BizException {
        // Looks up by the same contract id and account pair that setSignerConfig sends.
        String method = "/contract/getSignerConfig/";
        JSONObject data = new JSONObject();
        data.put("contractId", contractId);
        data.put("account", account);
        JSONObject responseJson = getPriveRexResponseJson(method, null, data);
        checkResponseJSONObject(responseJson);

        return responseJson.getJSONObject("data");
    }

}
