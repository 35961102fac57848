package cn.priverex.mixed.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.priverex.mixed.sdk.integration.exceptions.BizException;

import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class UserTest {
    private final TestSupport.MemoryStorage storage = new TestSupport.MemoryStorage();
    private final MixedSdk sdk = TestSupport.sdk(storage, false);

    private String register(String name, int userType) throws Exception {
        String account = TestSupport.unique("user");
        sdk.userReg(account, account + "@example.com", "13800000000", name, userType);
        return account;
    }

    @Test
    void registeredUserComesBackWithIdNameAndType() throws Exception {
        String account = TestSupport.unique("user");
        JSONObject registered = sdk.userReg(account, "a@example.com", "13800000000", "Li Si", 2);

        JSONObject info = sdk.userBaseInfo(account);
        assertEquals(registered.getLong("userId"), info.getLong("userId"));
        assertEquals("Li Si", info.getString("name"));
        assertEquals(2, info.getIntValue("userType"));
    }

    @Test
    void credentialsThatWereSetComeBack() throws Exception {
        String person = register("Wang Wu", 1);
        sdk.userSetPersonalCredential(person, "110101199001011234", "0", "Wang Wu", "w@example.com", "13800000001",
                "Beijing", "Beijing", "Road 1");
        JSONObject personal = sdk.userGetPersonalCredential(person);
        assertEquals("110101199001011234", personal.getString("identity"));
        assertEquals("Road 1", personal.getString("address"));

        String company = register("Example Co", 2);
        sdk.userSetEnterpriseCredential(company, "reg-1", "tax-1", "org-1", "Example Co", "Zhao Liu",
                "110101199001015678", "0", "13800000002", "Qian Qi", "q@example.com", "13800000003", "Zhejiang",
                "Hangzhou", "Road 2");
        JSONObject enterprise = sdk.userGetEnterpriseCredential(company);
        assertEquals("tax-1", enterprise.getString("taxCode"));
        assertEquals("Zhao Liu", enterprise.getString("legalPerson"));
    }

    @Test
    void certificateIsIssuedAndItsNumberReturned() throws Exception {
        String account = register("Sun Ba", 1);
        String taskId = sdk.userAsyncApplyCertSubmit(account, "CFCA").getString("taskId");
        String issued = sdk.userAsyncApplyCertStatus(account, taskId).getString("cert");

        assertTrue(issued.startsWith("CFCA-"));
        assertEquals(issued, sdk.userGetCert(account, "CFCA"));
    }

    @Test
    void signatureImagesForPersonAndCompany() throws Exception {
        byte[] personPng = sdk.userSignatureImageCreate(register("Zhou Jiu", 1));
        BufferedImage person = image(personPng);
        assertEquals(0, person.getRGB(0, 0) >>> 24, "transparent background");
        boolean dark = false;
        for (int x = 0; x < person.getWidth(); x++) {
            for (int y = 0; y < person.getHeight(); y++) {
                int argb = person.getRGB(x, y);
                dark |= (argb >>> 24) == 0xff && (argb & 0xff) < 0x80;
            }
        }
        assertTrue(dark, "dark text drawn");

        BufferedImage seal = image(sdk.userSignatureImageCreate(register("Example Co", 2), "Example Seal Co"));
        assertEquals(140, seal.getWidth());
        assertEquals(140, seal.getHeight());
        assertEquals(0, seal.getRGB(70, 0) & 0xffff, "red ring at the top");
        assertTrue((seal.getRGB(70, 0) >> 16 & 0xff) > 0xc0, "red ring at the top");

        String account = register("Wu Shi", 1);
        sdk.setUserSignatureImage(account, 1, personPng);
        assertArrayEquals(personPng, storage.files.get("userSignImage-" + account + "-50"));
        assertArrayEquals(personPng, sdk.getUserSignatureImageData(account, 1));
    }

    @Test
    void refusals() throws Exception {
        BizException unknown = assertThrows(BizException.class, () -> sdk.userBaseInfo(TestSupport.unique("nobody")));
        assertTrue(unknown.getMessage().startsWith("user not found"));
        assertTrue(unknown.getCode() != 0);

        String account = register("Zheng", 1);
        assertThrows(BizException.class, () -> sdk.userReg(account, "", "", "Zheng", 1));
        assertEquals("signatureImage text empty",
                assertThrows(BizException.class, () -> sdk.userSignatureImageCreate(account, " ")).getMessage());
    }

    private static BufferedImage image(byte[] png) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(png));
    }
}
