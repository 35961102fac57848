/*
 * Stand-in for the PriveRex platform's certificate authority and time-stamp authority: a small
 * working replacement used only against stubs/java/stub/PlatformServer.java. It issues real
 * self-signed X.509 certificates with their own RSA keys (BouncyCastle), makes the detached CMS
 * signatures the SDK embeds in PDFs (iText 5's PdfPKCS7 with an external signature), and answers
 * RFC 3161 time-stamp queries. It is not the real CA.
 */
package stub;

import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

class PlatformCa {
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    final KeyPair keyPair;
    final X509Certificate certificate;

    private PlatformCa(KeyPair keyPair, X509Certificate certificate) {
        this.keyPair = keyPair;
        this.certificate = certificate;
    }

    static long nextSerial() {
        return SERIAL.incrementAndGet();
    }

    /** A new RSA key and a self-signed certificate for it, valid for a year. */
    static PlatformCa issue(String commonName, long serial, boolean timeStamping) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=" + commonName + ", O=PriveRex stand-in");
        Date from = new Date(System.currentTimeMillis() - 60000L);
        Date to = new Date(from.getTime() + 365L * 24 * 3600 * 1000);
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(serial),
                from, to, name, keyPair.getPublic());
        if (timeStamping) {
            builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        }
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        return new PlatformCa(keyPair, certificate);
    }

    /** Base64 of a detached CMS signature over the Base64 SHA-256 digest fileHash. */
    String signHash(String fileHash) throws Exception {
        byte[] hash = Base64.getDecoder().decode(fileHash);
        PdfPKCS7 pkcs7 = new PdfPKCS7(null, new Certificate[] { certificate }, "SHA-256", null,
                new BouncyCastleDigest(), false);
        byte[] attributes = pkcs7.getAuthenticatedAttributeBytes(hash, null, null, MakeSignature.CryptoStandard.CMS);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(attributes);
        pkcs7.setExternalDigest(signature.sign(), null, "RSA");
        return Base64.getEncoder().encodeToString(
                pkcs7.getEncodedPKCS7(hash, null, null, null, MakeSignature.CryptoStandard.CMS));
    }

    /** An RFC 3161 reply to the DER query, signed with this (timeStamping) certificate. */
    byte[] timeStamp(byte[] query) throws Exception {
        TimeStampRequest request = new TimeStampRequest(query);
        TimeStampTokenGenerator tokenGenerator = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", keyPair.getPrivate(), certificate),
                new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
                new ASN1ObjectIdentifier("1.2.3.4.1"));
        tokenGenerator.addCertificates(new JcaCertStore(Collections.singletonList(certificate)));
        TimeStampResponseGenerator responseGenerator = new TimeStampResponseGenerator(tokenGenerator,
                TSPAlgorithms.ALLOWED);
        return responseGenerator.generate(request, BigInteger.valueOf(nextSerial()), new Date()).getEncoded();
    }
}
