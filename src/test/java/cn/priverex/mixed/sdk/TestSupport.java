package cn.priverex.mixed.sdk;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import stub.PlatformServer;

/**
 * One platform stand-in for the whole run, the developer's key pair, and what a caller hands in.
 */
public class TestSupport {
    public static final String DEVELOPER_ID = "developer-1";
    static final KeyPair DEVELOPER_KEYS;
    static final String PEM;
    public static final String HOST;
    private static final AtomicInteger COUNTER = new AtomicInteger();

    static {
        try {
            // iText 5 reads the certificates in a signature through BouncyCastle's provider
            Security.addProvider(new BouncyCastleProvider());
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            DEVELOPER_KEYS = generator.generateKeyPair();
            PEM = Base64.getEncoder().encodeToString(DEVELOPER_KEYS.getPrivate().getEncoded());
            HOST = "http://127.0.0.1:" + PlatformServer.start(0).getAddress().getPort();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The caller's storage driver: get / exists / set, as storage/IStorage describes. */
    public static class MemoryStorage {
        public final Map<String, byte[]> files = new HashMap<String, byte[]>();
        public IOException failure;

        public byte[] get(String key) throws IOException {
            if (failure != null) {
                throw failure;
            }
            return files.get(key);
        }

        public boolean exists(String key) {
            return files.containsKey(key);
        }

        public String set(byte[] data, String key) throws IOException {
            if (failure != null) {
                throw failure;
            }
            files.put(key, data);
            return key;
        }
    }

    /** The caller's logger, of a class that is not public. */
    static class RecordingLogger {
        final List<String> lines = new ArrayList<String>();

        public void info(Object obj) {
            lines.add(String.valueOf(obj));
        }

        public void error(Object obj) {
            lines.add(String.valueOf(obj));
        }

        public void debug(Object obj) {
            lines.add(String.valueOf(obj));
        }
    }

    public static MixedSdk sdk(Object storage, boolean isFinger) {
        MixedSdk sdk = new MixedSdk(DEVELOPER_ID, PEM, HOST, storage, isFinger);
        sdk.setSocketTimeout(120000);
        sdk.setConnectionRequestTimeout(120000);
        return sdk;
    }

    public static String unique(String prefix) {
        return prefix + "-" + System.nanoTime() + "-" + COUNTER.incrementAndGet();
    }

    public static byte[] pdf(int pages) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, out);
        document.open();
        for (int i = 1; i <= pages; i++) {
            document.newPage();
            document.add(new Paragraph("Contract page " + i));
        }
        document.close();
        return out.toByteArray();
    }

    /** Whether the PDF holds an image, such as a signer's stamp. */
    public static boolean hasImage(byte[] pdf) throws IOException {
        PdfReader reader = new PdfReader(pdf);
        for (int i = 1; i < reader.getXrefSize(); i++) {
            PdfObject object = reader.getPdfObject(i);
            if (object instanceof PRStream && PdfName.IMAGE.equals(((PRStream) object).getAsName(PdfName.SUBTYPE))) {
                return true;
            }
        }
        return false;
    }

    /** The signature names of the PDF, each checked to verify. */
    public static List<String> verifiedSignatures(byte[] pdf) throws Exception {
        AcroFields fields = new PdfReader(pdf).getAcroFields();
        List<String> names = fields.getSignatureNames();
        for (String name : names) {
            assertTrue(fields.verifySignature(name).verify(), "signature " + name + " verifies");
        }
        return names;
    }
}
