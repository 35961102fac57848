package cn.priverex.mixed.sdk.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.priverex.mixed.sdk.TestSupport;
import cn.priverex.mixed.sdk.integration.exceptions.BizException;
import cn.priverex.mixed.sdk.integration.utils.PdfUtils;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.PlatformServer;

class SignTest {
    private static byte[] seal;

    @BeforeAll
    static void platform() throws Exception {
        TestSupport.sdk(new TestSupport.MemoryStorage(), false);
        seal = cn.priverex.mixed.sdk.integration.utils.SealUtils.genSealData("Example Co");
    }

    private static PdfName annotationOn(byte[] pdf, int page) throws Exception {
        PdfArray annotations = new PdfReader(pdf).getPageN(page).getAsArray(PdfName.ANNOTS);
        return annotations == null ? null : annotations.getAsDict(0).getAsName(PdfName.SUBTYPE);
    }

    @Test
    void imageAndTextStampsLandOnThePage() throws Exception {
        byte[] imageSigned = Sign.imageSign(TestSupport.pdf(2), seal, 2, 0.5f, 0.5f, 80, 80, new Date());
        assertEquals(PdfName.STAMP, annotationOn(imageSigned, 2));
        assertNull(annotationOn(imageSigned, 1));
        assertTrue(TestSupport.hasImage(imageSigned));

        byte[] textSigned = Sign.textSign(TestSupport.pdf(1), "Approved 同意", 1, 0.1f, 0.1f, 120, 20, new Date());
        assertEquals(PdfName.FREETEXT, annotationOn(textSigned, 1));
    }

    @Test
    void certificateSignaturesVerify() throws Exception {
        byte[] signed = Sign.ssqCertSign(TestSupport.pdf(1), seal, PlatformServer.PLATFORM_CERT, "first", 1, 0.1f,
                0.1f, 80, 80, new Date());
        signed = Sign.ssqCertSign(signed, seal, PlatformServer.PLATFORM_CERT, "second", "reason", "Hangzhou",
                "contact", 1, 0.5f, 0.5f, 80, 80, new Date());

        assertEquals(2, TestSupport.verifiedSignatures(signed).size());
        assertEquals("Hangzhou", new PdfReader(signed).getAcroFields().verifySignature("second").getLocation());
        byte[] withoutImage = Sign.ssqCertSign(TestSupport.pdf(1), null, PlatformServer.PLATFORM_CERT, "plain", 1, 0.1f,
                0.1f, 80, 40, new Date());
        assertEquals(1, TestSupport.verifiedSignatures(withoutImage).size());

        assertThrows(BizException.class, () -> Sign.ssqCertSign(TestSupport.pdf(1), null, "CFCA-unknown", "f", 1, 0,
                0, 0, 0, new Date()));
    }

    @Test
    void timeStampSignatureVerifies() throws Exception {
        byte[] stamped = Sign.timeStampSign(TestSupport.pdf(1), "timestamp");

        assertEquals(1, TestSupport.verifiedSignatures(stamped).size());
        assertTrue(new PdfReader(stamped).getAcroFields().verifySignature("timestamp").isTsp());
    }

    @Test
    void pagingSealIsSplitAcrossThePages() throws Exception {
        byte[] imageSealed = Sign.pagingSealImageSign(TestSupport.pdf(3), seal, 2, 3, 0.3f, 120, 120, new Date());
        assertNull(annotationOn(imageSealed, 1));
        assertEquals(PdfName.STAMP, annotationOn(imageSealed, 2));
        assertEquals(PdfName.STAMP, annotationOn(imageSealed, 3));
        ByteArrayOutputStream narrow = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB), "png", narrow);
        byte[] sixPages = Sign.pagingSealImageSign(TestSupport.pdf(6), narrow.toByteArray(), 1, 6, 0.3f, 60, 60, new Date());
        assertEquals(PdfName.STAMP, annotationOn(sixPages, 6));

        byte[] certSealed = Sign.pagingSealSSQCertSign(TestSupport.pdf(3), seal, PlatformServer.PLATFORM_CERT, 1, 3,
                0.3f, 120, 120, new Date());
        List<String> names = TestSupport.verifiedSignatures(certSealed);
        assertEquals(3, names.size());
        AcroFields fields = new PdfReader(certSealed).getAcroFields();
        for (int i = 0; i < 3; i++) {
            AcroFields.FieldPosition position = fields.getFieldPositions(names.get(i)).get(0);
            assertEquals(i + 1, position.page);
            assertEquals(40, position.position.getWidth(), 0.5f);
            assertEquals(595, position.position.getRight(), 0.5f);
        }
    }

    @Test
    void pdfUtilsCountPagesAndLock() throws Exception {
        assertEquals(3, PdfUtils.getPDFPageCount(TestSupport.pdf(3)));

        byte[] locked = PdfUtils.lockPdf(TestSupport.pdf(1), "doc-1", 1);
        PdfDictionary field = new PdfReader(locked).getAcroFields().getFieldItem("doc-1").getMerged(0);
        assertEquals(PdfName.SIG, field.getAsName(PdfName.FT));
        assertNotNull(field.getAsDict(PdfName.LOCK));

        byte[] lockedWithReader = PdfUtils.lockPdfWithReader(new PdfReader(TestSupport.pdf(1)), "doc-2", 1);
        assertNotNull(new PdfReader(lockedWithReader).getAcroFields().getFieldItem("doc-2").getMerged(0)
                .getAsDict(PdfName.LOCK));
    }
}
