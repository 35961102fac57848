package cn.priverex.mixed.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.priverex.mixed.sdk.domain.sdo.ContractSdo;
import cn.priverex.mixed.sdk.domain.sdo.FileSdo;
import cn.priverex.mixed.sdk.integration.ObjectFinder;
import cn.priverex.mixed.sdk.integration.exceptions.BizException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

import stub.PlatformServer;

class ContractTest {
    private final TestSupport.MemoryStorage storage = new TestSupport.MemoryStorage();
    private final MixedSdk sdk = TestSupport.sdk(storage, false);

    private String register(int userType) throws Exception {
        String account = TestSupport.unique("contract-user");
        sdk.userReg(account, account + "@example.com", "13800000000", "Signer", userType);
        return account;
    }

    private String certificate(String account) throws Exception {
        sdk.userAsyncApplyCertSubmit(account, "CFCA");
        return sdk.userGetCert(account, "CFCA");
    }

    private String contract(MixedSdk sdk, String owner, int pages, String... signers) throws Exception {
        String fid = sdk.contractCreateFileNode(owner, TestSupport.pdf(pages));
        String contractId = sdk.contractCreate(owner, fid, "1893456000", "Lease", "A lease").getString("contractId");
        for (String signer : signers) {
            sdk.contractAddSigner(contractId, signer);
        }
        return contractId;
    }

    private static JSONArray positions(int... pages) {
        JSONArray positions = new JSONArray();
        for (int page : pages) {
            JSONObject position = new JSONObject();
            position.put("pageNum", page);
            position.put("x", 0.1f);
            position.put("y", 0.2f);
            positions.add(position);
        }
        return positions;
    }

    @Test
    void uploadedFileIsStoredAndRegistered() throws Exception {
        byte[] pdf = TestSupport.pdf(3);
        String fid = sdk.contractCreateFileNode(register(1), pdf);

        String dhash = DigestUtils.sha1Hex(pdf);
        assertArrayEquals(pdf, storage.files.get(dhash));
        JSONObject meta = ObjectFinder.<FileSdo>find(FileSdo.class).meta(fid);
        assertEquals(dhash, meta.getString("dhash"));
        assertEquals(3, meta.getIntValue("fpages"));
        assertEquals(TestSupport.class.getName(), meta.getString("driverName"));
    }

    @Test
    void contractHoldsItsFilePagesAndSigners() throws Exception {
        String owner = register(1);
        String first = register(1);
        String second = register(1);
        String contractId = contract(sdk, owner, 2, first);
        sdk.contractAddSigners(contractId, Arrays.asList(second, owner));

        JSONObject info = sdk.contractGetInfo(contractId);
        assertEquals(2, info.getIntValue("pages"));
        assertEquals("", info.getString("ffinger"));
        JSONObject status = sdk.contractSignerStatus(contractId);
        assertEquals(3, status.size());
        assertEquals("waiting", status.getString(second));

        MixedSdk fingerSdk = TestSupport.sdk(storage, true);
        assertFalse(fingerSdk.contractGetInfo(contract(fingerSdk, owner, 1)).getString("ffinger").isEmpty());
    }

    @Test
    void signAtOnePosition() throws Exception {
        String signer = register(1);
        String contractId = contract(sdk, signer, 2, signer);
        byte[] image = sdk.userSignatureImageCreate(signer);
        sdk.contractSign(contractId, signer, image, certificate(signer), 2, 0.1f, 0.2f, 120, 50);

        byte[] signed = storage.files.get(meta(contractId).getString("dhash"));
        assertEquals(1, TestSupport.verifiedSignatures(signed).size());
        assertTrue(TestSupport.hasImage(signed));
        assertArrayEquals(image, storage.files.get("contractSignImage-" + contractId + "-" + signer));
        assertEquals("signed", sdk.contractSignerStatus(contractId).getString(signer));
    }

    @Test
    void signAtListOfPositions() throws Exception {
        String signer = register(1);
        String contractId = contract(sdk, signer, 2, signer);
        sdk.contractSign(contractId, signer, sdk.userSignatureImageCreate(signer), certificate(signer),
                positions(1, 2), 100, 40);

        byte[] signed = storage.files.get(meta(contractId).getString("dhash"));
        AcroFields fields = new PdfReader(signed).getAcroFields();
        List<String> names = TestSupport.verifiedSignatures(signed);
        assertEquals(2, names.size());
        assertEquals(2, fields.getFieldPositions(names.get(1)).get(0).page);
    }

    @Test
    void teamSignatureNamesTheListHash() throws Exception {
        String owner = register(2);
        String contractId = contract(sdk, owner, 1, owner);
        String listHash = DigestUtils.sha256Hex("list");
        sdk.teamSignContract(contractId, sdk.userSignatureImageCreate(owner), certificate(owner), "team", listHash,
                "SHA256", 1, 0.5f, 0.5f, 100, 100);

        List<String> names = TestSupport.verifiedSignatures(sdk.contractDownload(contractId));
        assertEquals(1, names.size());
        assertTrue(names.get(0).startsWith("team; ") && names.get(0).contains(listHash), names.get(0));
    }

    @Test
    void lockAddsTheContractsFieldSignedByThePlatform() throws Exception {
        String owner = register(1);
        String contractId = contract(sdk, owner, 1);
        sdk.contractLock(contractId);

        byte[] locked = sdk.contractDownload(contractId);
        assertEquals(Arrays.asList(contractId), TestSupport.verifiedSignatures(locked));
        String subject = new PdfReader(locked).getAcroFields().verifySignature(contractId).getSigningCertificate()
                .getSubjectDN().getName();
        assertTrue(subject.contains(PlatformServer.PLATFORM_CERT), subject);
    }

    @Test
    void refusedSignerShowsAsRefused() throws Exception {
        String signer = register(1);
        String contractId = contract(sdk, register(1), 1, signer);
        sdk.contractRefuse(contractId, signer);
        assertEquals("refused", sdk.contractSignerStatus(contractId).getString(signer));
    }

    @Test
    void finishedContractShowsAsFinished() throws Exception {
        String contractId = contract(sdk, register(1), 1);
        sdk.contractFinish(contractId);
        assertEquals("finished", sdk.contractGetInfo(contractId).getString("status"));
    }

    @Test
    void downloadReturnsTheContractsFileFromStorage() throws Exception {
        String owner = register(1);
        byte[] pdf = TestSupport.pdf(1);
        String fid = sdk.contractCreateFileNode(owner, pdf);
        String contractId = sdk.contractCreate(owner, fid, "1893456000", "Lease", "").getString("contractId");

        assertArrayEquals(pdf, sdk.contractDownload(contractId));
    }

    @Test
    void signPageLinksPositionsAndDrawnImage() throws Exception {
        String signer = register(1);
        String contractId = contract(sdk, register(1), 1, signer);
        String url = sdk.contractGetSignURL(contractId, signer, "13800000000", positions(1), "1893456000", "1", "");
        String prefix = TestSupport.HOST + "/dist_v3/index.html#/signPage?developerId=" + TestSupport.DEVELOPER_ID
                + "&data=";
        assertTrue(url.startsWith(prefix), url);
        String data = URLDecoder.decode(url.substring(prefix.length()), "UTF-8");
        JSONObject page = JSON.parseObject(new String(Base64.getDecoder().decode(data), "UTF-8"));
        assertEquals(contractId, page.getString("contractId"));
        assertEquals(signer, page.getString("signer"));
        assertEquals(positions(1).toJSONString(), sdk.getSignaturePositions(contractId, signer));
        ContractSdo contractSdo = ObjectFinder.find(ContractSdo.class);
        contractSdo.setSignerConfig(contractId, signer, positions(1), "1", "13800000000", "drawn", "1", "CFCA");
        JSONObject config = contractSdo.getSignerConfig(contractId, signer);
        assertEquals(Arrays.asList("1", "drawn", "1", "CFCA"), Arrays.asList(config.getString("isAllowChangeSignaturePosition"),
                config.getString("signatureImageName"), config.getString("certSign"), config.getString("certType")));

        String preview = sdk.contractPreviewURL(contractId, signer, "1893456000", "1");
        assertTrue(preview.contains("/dist_v3/index.html#/donePage?developerId="), preview);

        // the signer draws on the sign page, which uploads the image
        byte[] drawing = sdk.userSignatureImageCreate(signer, "Drawn");
        HttpURLConnection upload = (HttpURLConnection) new URL(TestSupport.HOST
                + "/page/signatureImage/user/upload/tmp2?data=" + URLEncoder.encode(data, "UTF-8")).openConnection();
        upload.setDoOutput(true);
        try (OutputStream out = upload.getOutputStream()) {
            out.write(drawing);
        }
        assertEquals(200, upload.getResponseCode());
        assertArrayEquals(drawing, sdk.downloadSignatureImage(data, signer, TestSupport.DEVELOPER_ID));
    }

    @Test
    void refusals() throws Exception {
        String signer = register(1);
        String contractId = contract(sdk, signer, 2, signer);
        String cert = certificate(signer);
        byte[] image = sdk.userSignatureImageCreate(signer);

        assertEquals("pageNum wrong", assertThrows(BizException.class,
                () -> sdk.contractSign(contractId, signer, image, cert, 3, 0.1f, 0.1f, 100, 40)).getMessage());
        assertEquals("signaturePositions empty", assertThrows(BizException.class,
                () -> sdk.contractSign(contractId, signer, image, cert, new JSONArray(), 100, 40)).getMessage());
        assertInstanceOf(BizException.class, assertThrows(RuntimeException.class,
                () -> sdk.contractSign(contractId, signer, image, cert, positions(1, 3), 100, 40)).getCause());

        String outsider = register(1);
        assertTrue(assertThrows(BizException.class, () -> sdk.contractRefuse(contractId, outsider)).getMessage()
                .startsWith("not a signer"));
        assertEquals("vcodeMobile必须输入手机号码", assertThrows(BizException.class,
                () -> sdk.contractGetSignURL(contractId, signer, "1380000", positions(1), "1893456000", "1", "")).getMessage());
        assertTrue(assertThrows(BizException.class,
                () -> sdk.contractGetSignURL(contractId, outsider, "13800000000", positions(1), "1893456000", "1", ""))
                .getMessage().startsWith("not a signer"));
        String data = Base64.getEncoder().encodeToString(
                ("{\"contractId\":\"" + contractId + "\",\"signer\":\"" + signer + "\"}").getBytes("UTF-8"));
        assertEquals("no signature image drawn", assertThrows(BizException.class,
                () -> sdk.downloadSignatureImage(data, signer, TestSupport.DEVELOPER_ID)).getMessage());
    }

    private JSONObject meta(String contractId) throws Exception {
        return ObjectFinder.<FileSdo>find(FileSdo.class).meta(sdk.contractGetInfo(contractId).getString("fid"));
    }
}
