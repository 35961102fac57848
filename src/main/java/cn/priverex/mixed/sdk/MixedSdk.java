/*
 * Gathers configuration and remote-service calls for a contract-signing SDK behind one facade. The
 * constructor writes the developer id, key, host, storage wrapper and finger flag into static
 * fields, so every instance and the static helpers share the last values written. The static
 * helpers getRequestUrl and calcRsaSign build query strings and RSA signatures from those fields.
 * Most contract methods run one chain: contract info gives a fid, file meta gives a dhash,
 * storageProxy returns the PDF bytes, Sign or PdfUtils produce new bytes, and
 * contractCreateFileNode stores and registers them before the contract service is told the new
 * fid. A constructor call must come first, since storageProxy stays null until then.
 */
package cn.priverex.mixed.sdk;

import cn.priverex.mixed.sdk.domain.sdo.ContractSdo;
import cn.priverex.mixed.sdk.domain.sdo.FileSdo;
import cn.priverex.mixed.sdk.domain.sdo.FingerSdo;
import cn.priverex.mixed.sdk.domain.sdo.PageSdo;
import cn.priverex.mixed.sdk.domain.sdo.UserSdo;
import cn.priverex.mixed.sdk.integration.ObjectFinder;
import cn.priverex.mixed.sdk.integration.exceptions.BizException;
import cn.priverex.mixed.sdk.integration.logger.Logger;
import cn.priverex.mixed.sdk.integration.utils.EncodeUtils;
import cn.priverex.mixed.sdk.integration.utils.ImageUtils;
import cn.priverex.mixed.sdk.integration.utils.PdfUtils;
import cn.priverex.mixed.sdk.integration.utils.SealUtils;
import cn.priverex.mixed.sdk.integration.utils.Utils;
import cn.priverex.mixed.sdk.sign.Sign;
import cn.priverex.mixed.sdk.storage.StorageProxy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MixedSdk {
	/**
	 * Static, so setDebug on any instance switches debugging for all of them.
	 */
	public static boolean debug = false;
	public static String developerId = "";// 开发者Id
	public static String pem = "";
	public static String host = "";
	/**
	 * Null until a constructor runs. In that case uploadFileData and downloadFileData hit a
	 * NullPointerException, which their catch blocks rethrow wrapped in a RuntimeException.
	 */
	public static StorageProxy storageProxy = null;
	/**
	 * When false, getFinger returns "" without calling the finger service, so contracts are
	 * created and finished with an empty finger.
	 */
	public static boolean isFinger = false;
	/**
	 * Default timeouts stay in force until the setters below replace them. Like the other statics,
	 * a change made through one instance holds for every instance.
	 */
	public static int connectionRequestTimeout = 800;
	public static int socketTimeout = 2000;

	/**
	 * Field initializers run before the constructor body, so each new MixedSdk looks up these five
	 * services through ObjectFinder even when the static configuration is still empty.
	 */
	private ContractSdo contractSdo = ObjectFinder.find(ContractSdo.class);
	private UserSdo userSdo = ObjectFinder.find(UserSdo.class);
	private FileSdo fileSdo = ObjectFinder.find(FileSdo.class);
	private PageSdo pageSdo = ObjectFinder.find(PageSdo.class);
	private FingerSdo fingerSdo = ObjectFinder.find(FingerSdo.class);

	/**
	 * Overwrites the shared statics, so a second instance built with other values also changes the
	 * configuration seen by the first.
	 */
	public MixedSdk(String developerId, String pem, String host, Object storage, boolean isFinger) {
		MixedSdk.developerId = developerId;
		MixedSdk.pem = pem;
		MixedSdk.host = host;
		storageProxy = new StorageProxy(storage);
		MixedSdk.isFinger = isFinger;
	}

	public void setDebug(Object debug) {
		// The argument is not read as a boolean: debugging is on whenever Utils.isEmpty reports
		// the value as non-empty.
		MixedSdk.debug = !Utils.isEmpty(debug);// 调试开关
	}

	public void setConnectionRequestTimeout(int connectionRequestTimeout) {
		MixedSdk.connectionRequestTimeout = connectionRequestTimeout;
	}

	public void setSocketTimeout(int socketTimeout) {
		MixedSdk.socketTimeout = socketTimeout;
	}

	public void setLogger(Object logger) {
		// A null logger leaves whatever logger Logger already holds.
		if (logger != null)
			Logger.setLogger(logger);
	}

	/**
	 * 计算请求URL
	 *
	 *
	 * @param methodName
	 *            例如：/team/contract/signSubmit
	 * @param rtick
	 * @param sign
	 * @param signedURLParams
	 * @return
	 */
	public static String getRequestUrl(String methodName, String rtick, String sign,
			Map<String, String> signedURLParams) {
		String baseUrl = MixedSdk.host + "/" + methodName + "/";

		URL baseUrlObject = null;
		try {
			// A malformed host surfaces as an unchecked RuntimeException, not a checked one.
			baseUrlObject = new URL(baseUrl);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}

		String protocol = baseUrlObject.getProtocol();
		String host = baseUrlObject.getHost();
		// URL.getPort returns -1 when no explicit port is given, which is why only a positive port
		// is appended below.
		int port = baseUrlObject.getPort();

		String path = baseUrlObject.getPath();

		// One replace pass turns "///" into "//", so the loop repeats until no double slash is
		// left; "//team/contract/signSubmit/" ends as "/team/contract/signSubmit/", keeping the
		// trailing slash.
		while (true) {
			int doubleSlashIndex = path.indexOf("//");
			if (doubleSlashIndex >= 0) {
				path = path.replace("//", "/");
			} else {
				break;
			}
		}

		// The URL is rebuilt from protocol, host, optional port and the cleaned path only, so any
		// query or fragment in host is dropped.
		baseUrl = protocol + "://" + host;
		if (port > 0) {
			baseUrl += ":" + port;
		}
		baseUrl += path;

		// developerId goes first and is not URL-encoded; the sorted parameters follow.
		StringBuilder urlBuilder = new StringBuilder(baseUrl + "?developerId=" + developerId);

		// The TreeMap orders keys alphabetically. Caller parameters are put after the fixed three,
		// so a caller key named rtick, signType or sign replaces the fixed value.
		Map<String, String> mySignedURLParams = new TreeMap<String, String>();
		mySignedURLParams.put("rtick", rtick);
		mySignedURLParams.put("signType", "rsa");
		mySignedURLParams.put("sign", sign);

		if (signedURLParams != null && signedURLParams.size() > 0) {
			for (String name : signedURLParams.keySet()) {
				String value = signedURLParams.get(name);
				mySignedURLParams.put(name, value);
			}
		}

		for (String name : mySignedURLParams.keySet()) {
			String value = mySignedURLParams.get(name);

			// If encoding fails, the raw value is appended unchanged.
			try {
				value = URLEncoder.encode(value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// DO NOTHING
			}

			urlBuilder.append("&");
			urlBuilder.append(name);
			urlBuilder.append("=");
			urlBuilder.append(value);
		}
		return urlBuilder.toString();
	}

	/**
	 * The string to sign is every sorted key=value pair run together with no separator, then the
	 * URL path, then the MD5 of the JSON body. For developerId D, rtick R and no extra params it
	 * starts "developerId=Drtick=RsignType=rsa/path". The result is what getRequestUrl expects as
	 * its sign argument.
	 */
	public static String calcRsaSign(String methodName, String rtick, Map<String, String> signedURLParams,
			Map<String, String> requestBody) {
		// No slash is inserted here, so methodName needs a leading "/" or it merges into the host
		// name. Unlike getRequestUrl, repeated slashes are not collapsed before the path is taken.
		String url = host + methodName;

		Map<String, String> mySignedURLParams = new TreeMap<String, String>();
		// developerId is part of the signed set even though getRequestUrl places it in the URL on
		// its own; sign is absent because it is the output.
		mySignedURLParams.put("developerId", developerId);
		mySignedURLParams.put("rtick", rtick);
		mySignedURLParams.put("signType", "rsa");

		if (signedURLParams != null && signedURLParams.size() > 0) {
			for (String name : signedURLParams.keySet()) {
				String value = signedURLParams.get(name);
				mySignedURLParams.put(name, value);
			}
		}

		String requestPath = null;
		try {
			requestPath = (new URL(url)).getPath();
		} catch (MalformedURLException e) {
			throw new RuntimeException(e.getMessage(), e);
		}

		StringBuilder signStringBuilder = new StringBuilder();
		for (String name : mySignedURLParams.keySet()) {
			String value = mySignedURLParams.get(name);

			signStringBuilder.append(name);
			signStringBuilder.append("=");
			signStringBuilder.append(value);
		}
		signStringBuilder.append(requestPath);

		// A null or empty body adds nothing, so the signature then covers only the parameters and
		// the path.
		if (requestBody != null && requestBody.size() > 0) {
			String requestMd5 = getRequestMd5(JSON.toJSONString(requestBody));
			signStringBuilder.append(requestMd5);
		}
		String signString = signStringBuilder.toString();

		// Resolves to the private single-argument overload, which does the actual RSA signing.
		return calcRsaSign(signString);
	}

	/**
	 * <b>获取用户的签名图片</b></br>
	 *
	 * @param account
	 *            唯一用户标识
	 * @param userType
	 *            用户类型: 1-个人 其它-企业用户
	 *
	 * @return 用户签名图片
	 * @throws IOException
	 * @throws BizException
	 */
	public byte[] getUserSignatureImageData(String account, int userType) throws IOException, BizException {
		// The storage key depends only on account and type; type 1 gets suffix -50 and any other
		// value -60, so account "a" with type 2 reads "userSignImage-a-60". setUserSignatureImage
		// builds the same key, so the two methods round-trip.
		String fileName = null;

		if (userType == 1) {
			fileName = "userSignImage-" + account + "-50";
		} else {
			fileName = "userSignImage-" + account + "-60";
		}
		return downloadFileData(fileName);
	}

	/**
	 * <b>设置用户签名时候使用的签名图片，个人50，企业用户60</b></br>
	 *
	 * @param account
	 *            用户账号
	 * @param userType
	 *            用户类型: 1-个人 其它-企业用户
	 * @param signatureImageData
	 *            签名图片数据
	 * @throws IOException
	 * @throws BizException
	 */
	public void setUserSignatureImage(String account, int userType, byte[] signatureImageData)
			throws IOException, BizException {
		String fileName = null;

		// The same naming rule as getUserSignatureImageData; changing one without the other breaks
		// the lookup.
		if (userType == 1) {
			fileName = "userSignImage-" + account + "-50";
		} else {
			fileName = "userSignImage-" + account + "-60";
		}

		uploadFileData(signatureImageData, fileName);
	}

	/**
	 * <b>上传合同文件并注册文件节点</b></br>
	 *
	 * @param account
	 *            用户账号
	 * @param pdfData
	 *            pdf文件内容
	 * @return 返回注册的文件id
	 * @throws IOException
	 * @throws BizException
	 */
	public String contractCreateFileNode(String account, byte[] pdfData) throws IOException, BizException {
		// The SHA-1 of the bytes serves as storage key, fhash and file name. Identical PDFs
		// therefore land on the same key, and a second upload writes the same content again.
		String dhash = EncodeUtils.sha1(pdfData);

		String fhash = dhash;
		String fname = fhash + ".pdf";
		String ftype = "pdf";
		String fsize = Integer.toString(pdfData.length);
		// The page count read from the PDF is registered as a string; other methods compare
		// signing page numbers against the contract's pages value.
		String fpages = Integer.toString(PdfUtils.getPDFPageCount(pdfData));

		// Bytes are stored before registration, so a registered fid always names data that was
		// already written.
		uploadFileData(pdfData, dhash);

		return fileRegisterSdk(account, dhash, fhash, fname, ftype, fsize, fpages);
	}

	/**
	 * <b>提交证书异步申请请求</b></br>
	 *
	 * @param account
	 *            用户的唯一标识账号
	 * @param certType
	 *            证书类型
	 * @return 申请证书的结果
	 * @throws IOException
	 * @throws BizException
	 */
	public JSONObject userAsyncApplyCertSubmit(String account, String certType) throws IOException, BizException {
		return userSdo.asyncApplyCertSubmit(account, certType);
	}

	/**
	 * <b>查询证书异步申请结果</b></br>
	 *
	 * @param account
	 *            用户的唯一标识账号
	 * @param taskId
	 *            存储的流水号
	 * @return 异步申请证书的结果
	 * @throws IOException
	 * @throws BizException
	 */
	public JSONObject userAsyncApplyCertStatus(String account, String taskId) throws IOException, BizException {
		return userSdo.asyncApplyCertStatus(account, taskId);
	}

	/**
	 * <b>获取用户证书</b></br>
	 *
	 * @param account
	 *            用户的唯一标识账号
	 * @param certType
	 *            证书类型
	 * @return 用户证书
	 * @throws IOException
	 * @throws BizException
	 */
	public String userGetCert(String account, String certType) throws IOException, BizException {
		return userSdo.getCert(account, certType);
	}

	/**
	 * <b>获取企业信息</b></br>
	 *
	 * @param account
	 *            用户的唯一标识账号
	 * @return 企业信息
	 * @throws IOException
	 * @throws BizException
	 */
	public JSONObject userGetEnterpriseCredential(String account) throws IOException, BizException {
		return userSdo.getEnterpriseCredential(account);
	}

	/**
	 * <b>获取个人信息</b></br>
	 *
	 * @param account
	 *            用户的唯一标识账号
	 * @return 个人信息
	 * @throws IOException
	 * @throws BizException
	 */
	public JSONObject userGetPersonalCredential(String account) throws IOException, BizException {
		return userSdo.getPersonalCredential(account);
	}

	/**
	 * <b>获取注册用户信息</b></br>
	 *
	 * @param account
	 *            用户的唯一标识账号
	 * @return 用户的基本注册信息
	 * @throws IOException
	 * @throws BizException
	 */
	public JSONObject userBaseInfo(String account) throws IOException, BizException {
		return userSdo.baseInfo(account);
	}

	/**
	 * <b>注册用户</b></br>
	 *
	 * @param account
	 * @param mail
	 * @param mobile
	 * @param name
	 * @param userType
	 */
	public JSONObject userReg(String account, String mail, String mobile, String name, int userType)
			throws IOException, BizException {
		return userSdo.reg(account, mail, mobile, name, String.valueOf(userType));
	}

	/**
	 * <b>生成用户的签名图片</b></br>
	 *
	 * @param account
	 *            唯一用户标识
	 *
	 * @return 用户签名图片
	 * @throws IOException
	 * @throws BizException
	 */
	public byte[] userSignatureImageCreate(String account) throws IOException, BizException {
		JSONObject user = userSdo.baseInfo(account);
		// fastjson's getIntValue yields 0 for a missing userType. generateUserSignatureImageData
		// treats every value except 2 the same way.
		int userType = user.getIntValue("userType");

		String text = user.getString("name");

		// The registered name is the image text, and a blank name is rejected with code -1.
		if (Utils.isBlank(text)) {
			throw new BizException(-1, "user name empty");
		}

		byte[] fdata = generateUserSignatureImageData(userType, text);

		return fdata;
	}

	/**
	 * <b>生成用户的签名图片</b></br>
	 *
	 * @param account
	 *            唯一用户标识
	 * @param text
	 *            生成图片的文字，签名内容
	 *
	 * @return 用户签名图片
	 * @throws IOException
	 * @throws BizException
	 */
	public byte[] userSignatureImageCreate(String account, String text) throws IOException, BizException {
		// The text is checked before userSdo is called, so blank text fails without a remote
		// request.
		if (Utils.isBlank(text)) {
			throw new BizException(-1, "signatureImage text empty");
		}

		JSONObject user = userSdo.baseInfo(account);
		int userType = user.getIntValue("userType");

		byte[] fdata = generateUserSignatureImageData(userType, text);

		return fdata;
	}

	/**
	 * <b>设置企业用户认证信息</b></br>
	 *
	 * @param account
	 *            用户的唯一标识账号
	 * @param regCode
	 *            注册号
	 * @param taxCode
	 *            税号
	 * @param orgCode
	 *            组织机构代码
	 * @param name
	 *            企业名称
	 * @param legalPerson
	 *            法人姓名
	 * @param legalPersonIdentity
	 *            法人证件号码
	 * @param legalPersonIdentityType
	 *            法人证件类型
	 * @param legalPersonMobile
	 *            法人手机号码
	 * @param contact
	 *            联系人姓名
	 * @param contactMail
	 *            企业联系人邮箱
	 * @param contactMobile
	 *            联系人手机号码
	 * @param province
	 *            省份
	 * @param city
	 *            市
	 * @param address
	 *            地址
	 * @throws IOException
	 * @throws BizException
	 */
	public void userSetEnterpriseCredential(String account, String regCode, String taxCode, String orgCode,
			String name, String legalPerson, String legalPersonIdentity, String legalPersonIdentityType,
			String legalPersonMobile, String contact, String contactMail, String contactMobile, String province,
			String city, String address) throws IOException, BizException {

		userSdo.setEnterpriseCredential(account, regCode, taxCode, orgCode, name, legalPerson, legalPersonIdentity,
				legalPersonIdentityType, legalPersonMobile, contact, contactMail, contactMobile, province, city,
				address);
	}

	/**
	 * <b>设置个人用户认证信息</b></br>
	 * 
	 * @param account
	 *            用户的唯一标识
	 * @param identity
	 *            用户的证件号码
	 * @param identityType
	 *            用户的证件类型
	 * @param name
	 *            用户的姓名
	 * @param contactMail
	 *            用户的邮箱
	 * @param contactMobile
	 *            用户的手机号码
	 * @param province
	 *            所在省份
	 * @param city
	 *            所在城市
	 * @param address
	 *            所在详细地址
	 * @throws IOException
	 * @throws BizException
	 */
	public void userSetPersonalCredential(String account, String identity, String identityType, String name,
			String contactMail, String contactMobile, String province, String city, String address)
			throws IOException, BizException {
		userSdo.setPersonalCredential(account, identity, identityType, name, contactMail, contactMobile, province, city,
				address);
	}

	/**
	 * <b>添加指定签署人</b></br>
	 *
	 * @param contractId
	 *            合同ID
	 * @param signer
	 *            签署人
	 * @throws IOException
	 * @throws BizException
	 */
	public void contractAddSigner(String contractId, String signer) throws IOException, BizException {
		contractSdo.addSigner(contractId, signer);
	}

	/**
	 * <b>添加合同签署人</b></br>
	 *
	 * @param contractId
	 *            合同ID
	 * @param signers
	 *            签署人列表
	 * @throws IOException
	 * @throws BizException
	 */
	public void contractAddSigners(String contractId, List<String> signers) throws IOException, BizException {
		// Converts the Java list to a fastjson array for the service call.
		JSONArray jsonArraySigners = (JSONArray) JSONArray.toJSON(signers);
		contractSdo.addSigners(contractId, jsonArraySigners);
	}

	/**
	 * <b>创建合同</b></br>
	 *
	 * @param senderAccount
	 *            发送人的唯一标识账号
	 * @param fid
	 *            合同文件ID
	 * @param expireAt
	 *            合同过期时间
	 * @param title
	 *            合同标题
	 * @param description
	 *            合同描述信息
	 * @return 返回创建的合同信息
	 * @throws IOException
	 * @throws BizException
	 */
	public JSONObject contractCreate(String senderAccount, String fid, String expireAt, String title,
			String description) throws IOException, BizException {

		// The PDF is downloaded only to compute its finger; with isFinger false the download still
		// happens but "" is sent.
		JSONObject fmeta = fileSdo.meta(fid);
		String dhash = fmeta.getString("dhash");

		byte[] pdfData = downloadFileData(dhash);

		String ffinger = getFinger(pdfData);

		// String.valueOf on a null String returns the text "null", which is what gets sent for a
		// missing expireAt.
		return contractSdo.create(senderAccount, fid, String.valueOf(expireAt), title, description, ffinger);
	}

	/**
	 * <b>下载合同文件</b></br>
	 *
	 * @param contractId
	 *            合同ID
	 * @return 返回合同文件内容
	 * @throws IOException
	 * @throws BizException
	 */
	public byte[] contractDownload(String contractId) throws IOException, BizException {

		// Resolves contract to fid to dhash, so it returns whichever file version the contract
		// currently points to.
		JSONObject contractInfo = contractSdo.getInfo(contractId);
		String fid = contractInfo.getString("fid");
		JSONObject meta = fileSdo.meta(fid);
		String dhash = meta.getString("dhash");

		return downloadFileData(dhash);
	}

	/**
	 * <b>结束合同</b></br>
	 *
	 * @param contractId
	 *            合同ID
	 * @throws IOException
	 * @throws BizException
	 */
	public void contractFinish(String contractId) throws IOException, BizException {
		JSONObject contractInfo = contractSdo.getInfo(contractId);
		String fid = contractInfo.getString("fid");
		JSONObject meta = fileSdo.meta(fid);
		String dhash = meta.getString("dhash");

		// The finger is computed from the file as it stands now, after any earlier signing or
		// locking.
		byte[] pdfData = downloadFileData(dhash);
		String ffinger = getFinger(pdfData);

		contractSdo.finish(contractId, fid, ffinger);
	}

	/**
	 * <b>获取合同信息</b></br>
	 *
	 * @param contractId
	 *            合同ID
	 * @return 返回合同信息
	 * @throws IOException
	 * @throws BizException
	 */
	public JSONObject contractGetInfo(String contractId) throws IOException, BizException {
		JSONObject data = contractSdo.getInfo(contractId);

		return data;
	}

	/**
	 * <b>查询签署人状态</b></br>
	 *
	 * @param contractId
	 *            合同ID
	 * @return 返回合同签署状态
	 * @throws IOException
	 * @throws BizException
	 */
	public JSONObject contractSignerStatus(String contractId) throws IOException, BizException {
		JSONObject data = contractSdo.getSignerStatus(contractId);

		return data;
	}

	/**
	 * <b>锁定合同</b></br>
	 *
	 * @param contractId
	 *            合同ID
	 * @throws IOException
	 * @throws BizException
	 */
	public void contractLock(String contractId) throws IOException, BizException {
		// Fixed certificate identifier handed to Sign as its certificate argument, with no image.
		String CERT_NO = "WOSIGN-10-2015081511111111";

		JSONObject contractInfo = contractSdo.getInfo(contractId);
		String fid = contractInfo.getString("fid");
		JSONObject fmeta = fileSdo.meta(fid);
		String dhash = fmeta.getString("dhash");
		// The file owner's account, not the caller's, is used to register the new file below.
		String ownerUserId = fmeta.getString("ownerUserId");

		JSONObject ownerUser = userSdo.getUser(ownerUserId);
		String account = ownerUser.getString("account");

		byte[] pdfData = downloadFileData(dhash);

		String fieldName = contractId;

		byte[] lockedPdfData = null;
		try {
			// Uses contractId as the field name; a DocumentException becomes a BizException with
			// code -1.
			lockedPdfData = PdfUtils.lockPdf(pdfData, fieldName, 1);
		} catch (DocumentException e) {
			throw new BizException(-1, "lock pdf wrong: " + e.getMessage(), e);
		}

		// Signs the locked bytes on page 1 with no image and zero position and size, stamped with
		// the current time.
		byte[] newPdfData = Sign.ssqCertSign(lockedPdfData, null, CERT_NO, fieldName, 1, 0, 0, 0, 0, new Date());

		// The signed bytes become a new file node, and setFid repoints the contract to it; the
		// earlier file stays in storage under its own hash.
		fid = contractCreateFileNode(account, newPdfData);
		contractSdo.setFid(contractId, fid);
	}

	/**
	 * <b>拒绝合同</b></br>
	 *
	 * @param contractId
	 *            合同ID
	 * @param signerAccount
	 *            签署人账号
	 * @throws IOException
	 * @throws BizException
	 */
	public void contractRefuse(String contractId, String signerAccount) throws IOException, BizException {
		contractSdo.refuse(contractId, signerAccount, "");
	}

	/**
	 * <b>个人同步签署合同</b></br>
	 *
	 * @param contractId
	 *            合同ID
	 * @param signerAccount
	 *            签署人用户唯一标识
	 * @param signatureImageData
	 *            手写签章图片文件数据
	 * @param signerCert
	 *            签署人用户证书
	 * @param signaturePositions
	 *            多个签署位置对象
	 * @param signWidth
	 *            签章宽度
	 * @param signHeight
	 *            签章高度
	 * @throws IOException
	 * @throws BizException
	 */
	public void contractSign(String contractId, String signerAccount, byte[] signatureImageData, String signerCert,
			JSONArray signaturePositions, float signWidth, float signHeight) throws IOException, BizException {
		int pageNum;

		// Empty or missing positions are rejected before any remote call is made.
		if (signaturePositions == null || signaturePositions.size() == 0) {
			throw new BizException(-1, "signaturePositions empty");
		}

		JSONObject contractInfo = contractSdo.getInfo(contractId);

		// Unboxing the Integer throws a NullPointerException if the contract info has no pages
		// value.
		int pages = contractInfo.getInteger("pages");
		float x, y;

		String fid = contractInfo.getString("fid");
		JSONObject fmeta = fileSdo.meta(fid);
		String dhash = fmeta.getString("dhash");
		byte[] pdfData = downloadFileData(dhash);
		// One timestamp is shared by every signature stamped in this call.
		Date signDate = new Date();
		byte[] signedPdfData = pdfData;
		for (int i = 0; i < signaturePositions.size(); i++) {
			try {
				JSONObject position = signaturePositions.getJSONObject(i);
				pageNum = position.getInteger("pageNum");

				// Page 0 and pages above the count are rejected; with 3 pages, pageNum 4 fails.
				if ((pageNum == 0) || (pageNum > pages)) {
					throw new BizException(-1, "pageNum wrong");
				}

				x = position.getFloat("x");
				y = position.getFloat("y");
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage(), e);
			}

			// Each pass signs the previous pass's output, so three positions mean three stacked
			// signatures on one PDF.
			signedPdfData = Sign.ssqCertSign(signedPdfData, signatureImageData, signerCert, null, pageNum, x, y,
					signWidth, signHeight, signDate);
		}

		// The new file is registered under the signer's account. This overload passes the new fid
		// to sign instead of calling setFid.
		fid = contractCreateFileNode(signerAccount, signedPdfData);

		// One image per contract and signer; signing again with the same signer overwrites the
		// stored image.
		String contractSignatureFileName = "contractSignImage-" + contractId + "-" + signerAccount;
		uploadFileData(signatureImageData, contractSignatureFileName);

		// The certificate type is the text before the first dash of signerCert.
		String certType = getCertType(signerCert);
		contractSdo.sign(contractId, signerAccount, fid, signaturePositions, signerCert, certType);
	}

	/**
	 * <b>个人同步签署合同</b></br>
	 *
	 * @param contractId
	 *            合同ID
	 * @param signerAccount
	 *            签署人用户唯一标识
	 * @param signatureImageData
	 *            手写签章图片文件数据
	 * @param signerCert
	 *            签署人用户证书
	 * @param signPageNum
	 *            签署页码
	 * @param signX
	 *            签章x坐标
	 * @param signY
	 *            签章y坐标
	 * @param signWidth
	 *            签章宽度
	 * @param signHeight
	 *            签章高度
	 * @throws IOException
	 * @throws BizException
	 */
	public void contractSign(String contractId, String signerAccount, byte[] signatureImageData, String signerCert,
			int signPageNum, float signX, float signY, float signWidth, float signHeight)
			throws IOException, BizException {
		JSONObject contractInfo = contractSdo.getInfo(contractId);
		String fid = contractInfo.getString("fid");

		JSONObject fmeta = fileSdo.meta(fid);
		String dhash = fmeta.getString("dhash");

		int pages = contractInfo.getInteger("pages");
		// The page is checked before the download, so a bad page number costs no storage read.
		if ((signPageNum == 0) || (signPageNum > pages)) {
			throw new BizException(-1, "pageNum wrong");
		}

		byte[] pdfData = downloadFileData(dhash);
		Date signDate = new Date();
		byte[] signedPdfData = Sign.ssqCertSign(pdfData, signatureImageData, signerCert, null, signPageNum, signX,
				signY, signWidth, signHeight, signDate);

		fid = contractCreateFileNode(signerAccount, signedPdfData);

		String contractSignatureFileName = "contractSignImage-" + contractId + "-" + signerAccount;
		uploadFileData(signatureImageData, contractSignatureFileName);

		// Values are stored as strings, while the list overload forwards the caller's positions as
		// given.
		JSONObject signaturePosition = new JSONObject();
		signaturePosition.put("pageNum", String.valueOf(signPageNum));
		signaturePosition.put("x", String.valueOf(signX));
		signaturePosition.put("y", String.valueOf(signY));

		JSONArray signaturePositions = new JSONArray();
		signaturePositions.add(signaturePosition);

		String certType = getCertType(signerCert);

		contractSdo.sign(contractId, signerAccount, fid, signaturePositions, signerCert, certType);
	}

	/**
	 * <b>签署合同</b></br>
	 *
	 * @param contractId
	 *            合同ID
	 * @param signatureImageData
	 *            手写签章图片文件数据
	 * @param cert
	 *            签署人用户证书
	 * @param fieldName
	 *            签章说明
	 * @param listHash
	 *            名单文件HASH值
	 * @param hashAlgorithm
	 *            名单文件使用算法
	 * @param signPageNum
	 *            签署页码
	 * @param signX
	 *            签章x坐标
	 * @param signY
	 *            签章y坐标
	 * @param signWidth
	 *            签章宽度
	 * @param signHeight
	 *            签章高度
	 * @throws GeneralSecurityException
	 * @throws DocumentException
	 * @throws IOException
	 * @throws BizException
	 */
	public void teamSignContract(String contractId, byte[] signatureImageData, String cert, String fieldName,
			String listHash, String hashAlgorithm, int signPageNum, float signX, float signY, float signWidth,
			float signHeight) throws GeneralSecurityException, DocumentException, IOException, BizException {

		// The list hash and algorithm are appended to the field text only when both are non-blank;
		// a single one is ignored.
		if (!Utils.isBlank(listHash) && !Utils.isBlank(hashAlgorithm)) {
			fieldName += "; 名单文件HASH值: " + listHash;
			fieldName += "; 名单文件HASH算法: " + hashAlgorithm;
		}

		JSONObject contractInfo = contractSdo.getInfo(contractId);
		String fid = contractInfo.getString("fid");
		JSONObject fmeta = fileSdo.meta(fid);
		String dhash = fmeta.getString("dhash");
		String ownerUserId = fmeta.getString("ownerUserId");

		JSONObject ownerUser = userSdo.getUser(ownerUserId);
		String account = ownerUser.getString("account");

		byte[] pdfData = downloadFileData(dhash);
		Date signDate = new Date();
		// Signs the current file once, using the fieldName built above.
		byte[] signedPdfData = Sign.ssqCertSign(pdfData, signatureImageData, cert, fieldName, signPageNum, signX, signY,
				signWidth, signHeight, signDate);

		// Registered under the file owner's account, and the contract is repointed to the new fid,
		// as in contractLock.
		fid = contractCreateFileNode(account, signedPdfData);
		contractSdo.setFid(contractId, fid);
	}

	private String fileRegisterSdk(String account, String dhash, String fhash, String fname, String ftype, String fsize,
			String fpages) throws IOException, BizException {
		// The storage driver's class name is registered with the file alongside its hashes.
		String driverName = storageProxy.getDriverFullClassName();
		JSONObject data = fileSdo.registerSdk(account, driverName, dhash, fhash, fname, ftype, fsize, fpages);
		return data.getString("fid");
	}

	private static String calcRsaSign(String signData) {
		byte[] data = null;
		try {
			data = signData.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		// The UTF-8 bytes are signed with pem and Base64-encoded; the Base64 output is ASCII, so
		// the String conversion keeps it intact.
		return new String(EncodeUtils.base64encode(EncodeUtils.rsaSign(data, pem)));
	}

	private static String getRequestMd5(String requestBody) {
		// The body goes through Utils.convertToUtf8 before hashing, so the MD5 is taken over its
		// UTF-8 bytes.
		String newRequestBody = Utils.convertToUtf8(requestBody);

		byte[] data = null;
		try {
			data = newRequestBody.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage(), e);
		}

		return EncodeUtils.md5(data);
	}

	private static String getCertType(String cert) {
		// "abc-123" gives "abc", and a string without a dash is returned whole; a null cert throws
		// a NullPointerException here.
		int dashIndex = cert.indexOf("-");

		if (dashIndex < 0) {
			return cert;
		}

		return cert.substring(0, dashIndex);
	}

	private static void uploadFileData(byte[] fdata, String dhash) throws IOException {
		try {
			storageProxy.set(fdata, dhash);
		} catch (Throwable e) {
			// An IOException passes through unchanged; any other Throwable, including an Error, is
			// wrapped in a RuntimeException with the message prefixed.
			if (e instanceof IOException)
				throw (IOException) e;

			throw new RuntimeException("storage set file data wrong: " + e.getMessage(), e);
		}
	}

	private static byte[] downloadFileData(String dhash) throws IOException {
		try {
			return storageProxy.get(dhash);
		} catch (Throwable e) {
			// The same unwrapping rule as uploadFileData, for reads.
			if (e instanceof IOException)
				throw (IOException) e;

			throw new RuntimeException("storage get file data wrong: " + e.getMessage(), e);
		}
	}

	private String getFinger(byte[] data) throws IOException, BizException {
		if (!isFinger)
			return "";

		// Only the MD5 and the byte length are sent, never the PDF itself.
		JSONObject fingerData = fingerSdo.getShdfFinger(EncodeUtils.md5(data), String.valueOf(data.length));
		String ffinger = fingerData.getString("finger");
		return ffinger;
	}

	private byte[] generateUserSignatureImageData(int userType, String text) {
		try {
			// Type 2 gets a seal image scaled to 140x140; every other type, including 0 for a
			// missing value, goes through graphicsGeneration.
			if (userType == 2) {
				/**
				 * 企业用户：印章PNG图，缩放为140x140像素
				 */
				return ImageUtils.scaleImage(SealUtils.genSealData(text), ImageUtils.IMAGE_TYPE.PNG, 140, 140, true,
						false, null);
			} else {
				return ImageUtils.graphicsGeneration(text);
			}
		} catch (Exception e) {
			// Checked failures from image generation become unchecked exceptions.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public byte[] downloadSignatureImage(String data, String account, String developerId)
			throws BizException, IOException {
		// Passes straight through to the page service.
		return pageSdo.getSignatureImage(data, account, developerId);
	}

	public String getSignaturePositions(String contractId, String account) throws BizException, IOException {
		JSONObject data = contractSdo.getSignerConfig(contractId, account);
		// Returns the positions as stored text, not as a parsed JSON array.
		return data.getString("signaturePositions");
	}

	public String contractGetSignURL(String contractId, String signerAccount, String vcodeMobile,
			JSONArray signaturePositions, String expireAt, String quality, String returnUrl) throws BizException {
		// The payload is built before the mobile check, so a bad number still fails before any
		// remote call.
		JSONObject data = new JSONObject();
		data.put("developerId", developerId);
		data.put("contractId", contractId);
		data.put("signer", signerAccount);
		data.put("expireAt", expireAt);
		data.put("quality", quality);
		data.put("returnUrl", returnUrl);

		// The mobile must be non-empty and pass Utils.isMobile, otherwise the call fails with code
		// -1.
		if (Utils.isEmpty(vcodeMobile) || !Utils.isMobile(vcodeMobile)) {
			throw new BizException(-1, "vcodeMobile必须输入手机号码");
		}

		try {
			// Building the URL has a side effect: the positions and mobile are saved remotely as
			// signer configuration first, and a failure here means no URL is returned.
			contractSdo.setSignerConfig(contractId, signerAccount, signaturePositions, "", vcodeMobile, "", "", "");

			// The JSON payload is encoded with simpleEncode and then URL-encoded, and it is placed
			// after the "#" route in the page address built from host.
			String strData = URLEncoder.encode(EncodeUtils.simpleEncode(data.toJSONString()), "UTF-8");
			String url = String.format("%s/dist_v3/index.html#/signPage?developerId=%s&data=%s", host, developerId,
					strData);
			return url;
		} catch (UnsupportedEncodingException e) {
			// Java guarantees UTF-8 support, so this branch does not run in practice; if it did,
			// it would return a message string instead of a URL.
			return "非法参数";
		} catch (IOException e) {
			// A storage or network IOException from setSignerConfig becomes a BizException with
			// code -1.
			throw new BizException(-1, "设置手机号码异常", e);
		} catch (BizException e) {
			throw e;
		}
	}

	/**
	 * Builds the same payload minus returnUrl and makes no remote call, so it has no side effects
	 * and needs no mobile number.
	 */
	public String contractPreviewURL(String contractId, String signerAccount, String expireAt, String quality)
			throws BizException {
		JSONObject data = new JSONObject();
		data.put("developerId", developerId);
		data.put("contractId", contractId);
		data.put("signer", signerAccount);
		data.put("expireAt", expireAt);
		data.put("quality", quality);

		try {
			String strData = URLEncoder.encode(EncodeUtils.simpleEncode(data.toJSONString()), "UTF-8");
			String url = String.format("%s/dist_v3/index.html#/donePage?developerId=%s&data=%s", host, developerId,
					strData);
			return url;
		} catch (UnsupportedEncodingException e) {
			return "非法参数";
		}
	}
}
