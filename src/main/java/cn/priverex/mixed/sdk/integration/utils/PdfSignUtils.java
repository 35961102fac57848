/*
 * Stamps an in-memory PDF in one of two ways: a read-only image or text annotation added in a
 * single call, or a visible digital-signature field prepared for a PKCS7 signature made elsewhere.
 * Both stamping overloads read the page MediaBox and turn fractional x and y (y measured from the
 * top) into page coordinates. They then add the annotation through a PdfStamper opened in append
 * mode, close it and return the bytes. The certificate path takes two steps:
 * createParamsForCertSign leaves the reader, stamper, stream and appearance open in a map with
 * space reserved for the signature, and digest then hashes that appearance's byte range.
 * freeResource is the shared cleanup used on error and success paths.
 */
package cn.priverex.mixed.sdk.integration.utils;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfAppearance;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignature;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.DigestAlgorithms;
import com.itextpdf.text.pdf.security.ExternalDigest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 基于itext实现PDF原生签和图片签
 */
public class PdfSignUtils {

    /**
     * 功能描述：PDF图片签章 <br>
     *
     * @param srcFileStream   原pdf文件字节流
     * @param signImageStream 签名图片字节流
     * @param pageNumber      盖章页数
     * @param x               章的X坐标，占页面宽度的比例
     * @param y               章的Y坐标，从页面顶部起占页面高度的比例
     * @param width           章的宽
     * @param height          章的高
     * @param currentDate     盖章日期
     * @return 盖章后的pdf文件字节流
     */
    public static byte[] pdfSign(byte[] srcFileStream, byte[] signImageStream, int pageNumber,
                                 float x, float y, float width, float height,
                                 Date currentDate) throws IOException {

        // The reader must be closed on every failure path, which is why the image step below has
        // its own catch that closes it before rethrowing.
        PdfReader pdfReader = new PdfReader(srcFileStream);

        Image signImage;
        // Passing false resets the image to the origin, because it is drawn inside an appearance
        // whose coordinates start at 0,0; the annotation rectangle places it on the page.
        try {
            // 盖章图片
            signImage = createSignatureImage(signImageStream, pdfReader, false,
                    pageNumber, x, y, width, height);
        } catch (IOException ex) {
            // 关闭流
            pdfReader.close();
            throw ex;
        }

        // 输出文件流
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        PdfStamper pdfStamper = null;
        try {
            // The '\0' version and the true append flag keep the original bytes and write the
            // annotation as an incremental update.
            pdfStamper = new PdfStamper(pdfReader, outputStream,
                    '\0', true);
        } catch (DocumentException | IOException be) {
            // 关闭流
            freeResource(pdfReader, pdfStamper, outputStream);
            if (be instanceof IOException) {
                throw (IOException) be;
            }
            // DocumentException is wrapped unchecked because this method only declares
            // IOException.
            throw new RuntimeException(be.getMessage(), be);
        }
        PdfWriter pdfWriter = pdfStamper.getWriter();

        // 内容字节
        PdfContentByte pdfContentByte = new PdfContentByte(pdfWriter);
        // The appearance is exactly width by height, and the image scaled to the same size fills
        // it.
        PdfAppearance pdfAppearance = pdfContentByte.createAppearance(
                width, height);
        try {
            pdfAppearance.addImage(signImage);
        } catch (DocumentException e) {
            // 关闭流
            freeResource(pdfReader, pdfStamper, outputStream);
            throw new RuntimeException(e.getMessage(), e);
        }

        // 盖章位置
        PdfArray mediabox = (PdfArray) pdfReader.getPageN(pageNumber).get(PdfName.MEDIABOX);
        // The last two MediaBox entries are the upper-right corner, taken as page width and
        // height; this matches the box only when its lower-left corner is at 0,0.
        float pdfx = mediabox.getAsNumber(mediabox.size() - 2).floatValue();
        float pdfy = mediabox.getAsNumber(mediabox.size() - 1).floatValue();
        float rectX = (pdfx * x); // 边缘x坐标
        // y counts down from the top, so the height is subtracted to put the stamp's top edge at
        // that fraction: a page height of 842, y 0.1 and height 50 give 842 - 84.2 - 50 = 707.8.
        float rectY = (pdfy - (pdfy * y) - height); // 边缘y坐标
        float rectXE = (rectX + width); // 边缘x+宽度
        float rectYE = (rectY + height); // 边缘y+高度
        Rectangle rect = new Rectangle(rectX, rectY, rectXE, rectYE);
        // 是用于文档校对标识，显示作者、注解或签字标识等
        PdfAnnotation pdfAnnotation = PdfAnnotation.createStamp(pdfWriter,
                rect, null, "图片签章");
        pdfAnnotation.setAppearance(PdfName.N, pdfAppearance);

        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDate);

        PdfDate date = new PdfDate(cal);
        pdfAnnotation.put(PdfName.CREATIONDATE, date);
        pdfAnnotation.put(PdfName.M, date);
        // NM is set to the current time in milliseconds, so two stamps made in the same
        // millisecond get the same name.
        pdfAnnotation.remove(PdfName.CONTENTS);
        pdfAnnotation.put(PdfName.NM, new PdfString(String
                .valueOf(System.currentTimeMillis())));
        // The read-only flag stops viewers from letting users move or edit the stamp.
        pdfAnnotation.setFlags(PdfAnnotation.FLAGS_READONLY);
        pdfStamper.addAnnotation(pdfAnnotation, pageNumber);
        // 关闭流
        try {
            // The incremental update is only written to outputStream when the stamper closes, so
            // the bytes returned below are complete only after this.
            pdfStamper.close();
        } catch (DocumentException e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            // The second stamper close inside freeResource is swallowed; closing a
            // ByteArrayOutputStream has no effect, so toByteArray still works afterwards.
            freeResource(pdfReader, pdfStamper, outputStream);
        }
        return outputStream.toByteArray();
    }

    /**
     * 功能描述：PDF文字签章 <br>
     *
     * @param srcFileStream 原pdf文件字节流
     * @param contents      文字内容
     * @param pageNumber    盖章页数
     * @param x             章的X坐标，占页面宽度的比例
     * @param y             章的Y坐标，从页面顶部起占页面高度的比例
     * @param width         章的宽
     * @param height        章的高
     * @param currentDate   盖章日期
     * @return 盖章后的pdf文件字节流
     */
    public static byte[] pdfSign(byte[] srcFileStream, String contents, int pageNumber,
                                 float x, float y, float width, float height,
                                 Date currentDate) throws IOException {
        // 签章文字样式
        BaseFont baseFont = createBaseFont();

        // The font is built before the reader opens, so a font failure leaves nothing to close.
        PdfReader pdfReader = new PdfReader(srcFileStream);

        // 输出文件流
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        PdfStamper pdfStamper = null;
        try {
            pdfStamper = new PdfStamper(pdfReader, outputStream,
                    '\0', true);
        } catch (DocumentException | IOException be) {
            // 关闭流
            freeResource(pdfReader, pdfStamper, outputStream);

            if (be instanceof IOException) {
                throw (IOException) be;
            }
            throw new RuntimeException(be.getMessage(), be);
        }
        PdfWriter pdfWriter = pdfStamper.getWriter();

        // 内容字节
        PdfContentByte pdfContentByte = new PdfContentByte(pdfWriter);
        // 盖章位置
        Rectangle rect = createRectangle(pdfReader, pageNumber, x, y, width, height);

        // 是用于文档校对标识，显示作者、注解或签字标识等
        PdfAnnotation pdfAnnotation = PdfAnnotation.createFreeText(pdfWriter, rect, null,
                pdfContentByte);

        // 签章文字
        PdfAppearance pdfAppearance = pdfContentByte.createAppearance(rect.getWidth(),
                rect.getHeight());
        // The text is drawn as one line at 12 pt in black, with its baseline 2 units above the
        // bottom-left of the appearance; showText does no wrapping.
        pdfAppearance.beginText();
        // The CJK font from createBaseFont is not embedded, so the viewer has to supply it.
        pdfAppearance.setFontAndSize(baseFont, 12);
        pdfAppearance.setColorFill(BaseColor.BLACK);
        pdfAppearance.setTextMatrix(0, 2);
        pdfAppearance.showText(contents);
        pdfAppearance.endText();
        pdfAnnotation.setAppearance(PdfName.N, pdfAppearance);

        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDate);
        PdfDate date = new PdfDate(cal);
        pdfAnnotation.put(PdfName.CREATIONDATE, date);
        pdfAnnotation.put(PdfName.M, date);
        pdfAnnotation.remove(PdfName.CONTENTS);
        // Same naming and read-only rules as the image stamp, with the same same-millisecond
        // duplicate case.
        pdfAnnotation.put(PdfName.NM, new PdfString(String.valueOf(System.currentTimeMillis())));
        pdfAnnotation.setFlags(PdfAnnotation.FLAGS_READONLY);
        pdfStamper.addAnnotation(pdfAnnotation, pageNumber);
        // 关闭流
        try {
            pdfStamper.close();
        } catch (DocumentException e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            freeResource(pdfReader, pdfStamper, outputStream);
        }
        return outputStream.toByteArray();
    }

    /**
     * 功能描述：用于数字证书签名使用 <br>
     *
     * @param srcFileStream   原pdf文件字节流
     * @param signImageStream 签名图片字节流
     * @param fieldName       签名域名称，已有的签名域名称：name
     * @param reason          签名理由
     * @param location        签名位置信息
     * @param contact         签名联系方式
     * @param pageNumber      盖章页数
     * @param x               章的X坐标，占页面宽度的比例
     * @param y               章的Y坐标，从页面顶部起占页面高度的比例
     * @param width           章的宽
     * @param height          章的高
     * @param currentDate     盖章日期
     * @return 签名所需的参数
     */
    public static Map<String, Object> createParamsForCertSign(byte[] srcFileStream, byte[] signImageStream,
                                                              String fieldName, String reason,
                                                              String location, String contact,
                                                              int pageNumber, float x, float y, float width, float height,
                                                              Date currentDate)
            throws DocumentException, IOException {
        PdfReader pdfReader = new PdfReader(srcFileStream);

        // 盖章图片
        Image signImage = null;
        // The image is optional; null or empty bytes leave it null, which switches the appearance
        // to the text description mode.
        if (signImageStream != null && signImageStream.length > 0) {
            // Passing true keeps the image's page position instead of resetting it to the origin.
            signImage = createSignatureImage(signImageStream, pdfReader, true,
                    pageNumber, x, y, width, height);
        }

        // 输出文件流
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        PdfStamper pdfStamper = null;
        try {
            // A null temp file keeps the whole signed copy in memory, and append mode preserves
            // existing signatures' byte ranges.
            pdfStamper = PdfStamper.createSignature(pdfReader, outputStream,
                    '\0', null, true);
        } catch (DocumentException | IOException be) {
            // 关闭流
            freeResource(pdfReader, pdfStamper, outputStream);

            if (be instanceof IOException) {
                throw (IOException) be;
            }
            throw new RuntimeException(be.getMessage(), be);
        }

        // 签名外观
        PdfSignatureAppearance pdfSignatureAppearance = null;
        try {
            // fieldName 签章域名称
            pdfSignatureAppearance = createPdfSignatureAppearance(
                    pdfReader, pdfStamper, signImage, pageNumber, x, y, width, height,
                    fieldName, reason, location, contact, currentDate);
        } catch (DocumentException be) {
            // 关闭流
            freeResource(pdfReader, pdfStamper, outputStream);
            // Both exception types are declared by this method, so they are rethrown unwrapped
            // once resources are freed.
            throw be;
        } catch (IOException be) {
            // 关闭流
            freeResource(pdfReader, pdfStamper, outputStream);
            throw be;
        }

        // None of these objects is closed here; the caller finishes signing with them and must
        // release them, for example through freeResource.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("pdfReader", pdfReader);
        params.put("pdfStamper", pdfStamper);
        params.put("signatureImage", signImage);
        params.put("outputStream", outputStream);
        params.put("pdfSignatureAppearance", pdfSignatureAppearance);
        return params;
    }

    /**
     * 数字摘要，用于生成PKCS7签名使用
     *
     * @param pdfSignatureAppearance 签名外观
     * @return Base64编码的摘要
     * @throws GeneralSecurityException
     * @throws IOException
     */
    public static String digest(PdfSignatureAppearance pdfSignatureAppearance)
            throws GeneralSecurityException, IOException {
        // 获取数字摘要
        MessageDigest messageDigest = createMessageDigest();
        // The range stream is every byte except the reserved Contents hole, and it exists only
        // after preClose has run in createParamsForCertSign. The 32-byte SHA-256 result encodes to
        // 44 Base64 characters.
        byte data[] = DigestAlgorithms.digest(pdfSignatureAppearance.getRangeStream(), messageDigest);
        String digest = Base64.getEncoder().encodeToString(data);
        return digest;
    }

    /**
     * 功能描述：签章文字样式
     *
     * @return 签章文字字体
     */
    private static BaseFont createBaseFont() {
        BaseFont baseFont = null;
        try {
            // STSong-Light with the UniGB-UCS2-H encoding is a CJK font, and false means it is not
            // embedded.
            baseFont = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
        } catch (DocumentException | IOException be) {
            throw new RuntimeException(be.getMessage(), be);
        }
        return baseFont;
    }

    /**
     * 功能描述：创建数字摘要
     *
     * @return SHA-256摘要
     */
    private static MessageDigest createMessageDigest() {
        // SHA-256 is fixed, so the PKCS7 signature built from digest's output must declare the
        // same algorithm.
        String digestAlgorithm = DigestAlgorithms.SHA256;

        // 获取数字摘要
        ExternalDigest externalDigest = new ExternalDigest() {
            @Override
            public MessageDigest getMessageDigest(String hashAlgorithm) {
                MessageDigest md = null;
                try {
                    // No provider name is given, so the digest is looked up without naming a
                    // provider; lookup failures become unchecked exceptions.
                    md = DigestAlgorithms.getMessageDigest(hashAlgorithm, null);
                } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                    throw new RuntimeException(e.getMessage(), e);
                }
                return md;
            }
        };
        MessageDigest messageDigest = null;
        try {
            // getMessageDigest declares GeneralSecurityException, so that exception is wrapped as
            // well.
            messageDigest = externalDigest.getMessageDigest(digestAlgorithm);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        return messageDigest;
    }

    /**
     * 功能描述：创建图片签章 <br>
     *
     * @param signImageStream 签名图片字节流
     * @param pdfReader       读取pdf原始文件流
     * @param isAbsolutePosition 是否按页面位置放置图片，否则放在原点
     * @param pageNumber      盖章页数
     * @param x               章的X坐标，占页面宽度的比例
     * @param y               章的Y坐标，从页面顶部起占页面高度的比例
     * @param width           章的宽
     * @param height          章的高
     * @return Image (class com.itextpdf.text.pdf.PdfImage)
     */
    private static Image createSignatureImage(byte[] signImageStream, PdfReader pdfReader, boolean isAbsolutePosition,
                                             int pageNumber, float x, float y, float width, float height)
            throws IOException {
        Image signImage;
        try {
            // The image format is detected from the bytes; decode errors are wrapped unchecked,
            // while IOException propagates to the caller.
            signImage = Image.getInstance(signImageStream);
        } catch (BadElementException be) {
            throw new RuntimeException(be.getMessage(), be);
        } catch (MalformedURLException me) {
            throw new RuntimeException(me.getMessage(), me);
        }

        // 盖章位置
        PdfArray mediabox = (PdfArray) pdfReader.getPageN(pageNumber).get(PdfName.MEDIABOX);
        float pdfx = mediabox.getAsNumber(mediabox.size() - 2).floatValue();
        float pdfy = mediabox.getAsNumber(mediabox.size() - 1).floatValue();
        float imageX = pdfx * x;
        // Same top-down conversion as createRectangle, so the image and the signature rectangle
        // line up.
        float imageY = pdfy - (pdfy * y) - height;
        signImage.setAbsolutePosition(imageX, imageY);
        if (!isAbsolutePosition) {
            // The origin is used when the image is drawn inside an appearance rather than on the
            // page.
            signImage.setAbsolutePosition(0, 0);// 纯粹签名使用
        }
        // The image is stretched to exactly width by height, ignoring its aspect ratio.
        signImage.scaleAbsolute(width, height);
        return signImage;
    }

    /**
     * Builds the stamp rectangle from lower-left to upper-right in page units; pageNumber is
     * 1-based, as getPageN expects.
     */
    private static Rectangle createRectangle(PdfReader pdfReader, int pageNumber, float x, float y,
                                             float width, float height) {
        // 盖章位置
        PdfArray mediabox = (PdfArray) pdfReader.getPageN(pageNumber).get(PdfName.MEDIABOX);
        float pdfx = mediabox.getAsNumber(mediabox.size() - 2).floatValue();
        float pdfy = mediabox.getAsNumber(mediabox.size() - 1).floatValue();
        float rectX = (pdfx * x); // 边缘x坐标
        float rectY = (pdfy - (pdfy * y) - height); // 边缘y坐标
        float rectXE = (rectX + width); // 边缘x+宽度
        float rectYE = (rectY + height); // 边缘y+高度
        Rectangle rect = new Rectangle(rectX, rectY, rectXE, rectYE);
        return rect;
    }

    private static PdfSignatureAppearance createPdfSignatureAppearance(PdfReader pdfReader, PdfStamper pdfStamper,
                                                                       Image signatureImage,
                                                                       int pageNumber, float x, float y, float width, float height,
                                                                       String fieldName, String reason, String location, String contact,
                                                                       Date currentDate)
            throws IOException, DocumentException {
        // 签名外观
        PdfSignatureAppearance pdfSignatureAppearance = pdfStamper.getSignatureAppearance();
        pdfSignatureAppearance.setReason(reason);
        pdfSignatureAppearance.setLocation(location);
        pdfSignatureAppearance.setContact(contact);

        // 签名时间
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDate);
        pdfSignatureAppearance.setSignDate(cal);

        // 签名外观模式, 有签名图片时只显示签名图片, 否则显示签名描述
        pdfSignatureAppearance.setRenderingMode(signatureImage != null
                ? PdfSignatureAppearance.RenderingMode.GRAPHIC : PdfSignatureAppearance.RenderingMode.DESCRIPTION);
        // NOT_CERTIFIED makes this an approval signature, so it does not certify the document or
        // restrict later changes.
        pdfSignatureAppearance.setCertificationLevel(
                PdfSignatureAppearance.NOT_CERTIFIED);

        if (signatureImage != null) {
            pdfSignatureAppearance.setSignatureGraphic(signatureImage);
        }

        // 设置签字域名称，外观，页数，References
        AcroFields acroFields = pdfSignatureAppearance.getStamper().getAcroFields();
        // If a field with this name already exists, its own rectangle and page are used, and
        // pageNumber, x, y, width and height are ignored.
        AcroFields.Item signatureField = acroFields.getFieldItem(fieldName);
        if (signatureField == null) {
            Rectangle rect = createRectangle(pdfReader, pageNumber, x, y, width, height);
            pdfSignatureAppearance.setVisibleSignature(rect, pageNumber, fieldName);
        } else {
            pdfSignatureAppearance.setVisibleSignature(fieldName); // 只能是表单域，否则会绊面操作失败；后台预留一个域，给用户盖章使用；
        }

        // 设置签名域
        PdfSignature pdfSignature = createPdfSignature(pdfSignatureAppearance);
        // The crypto dictionary copies reason, location, contact and date from the appearance, so
        // those setters must run first.
        pdfSignatureAppearance.setCryptoDictionary(pdfSignature);

        // 为签名内容预留空间
        HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();
        // 65536 / 4 + 2 = 16386 characters of hex string including its brackets, which holds a
        // signature of at most 8192 bytes.
        exc.put(PdfName.CONTENTS, 65536 / 4 + 2);
        // 必须先调用前面的方法，再调用这个方法，不然校验签章会失败
        pdfSignatureAppearance.preClose(exc);
        return pdfSignatureAppearance;
    }

    private static PdfSignature createPdfSignature(PdfSignatureAppearance pdfSignatureAppearance) {
        // The Adobe.PPKLite filter with adbe.pkcs7.detached means the blob later placed in
        // Contents must be a detached PKCS7 over the byte range.
        PdfSignature pdfSignature = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
        pdfSignature.setReason(pdfSignatureAppearance.getReason());
        pdfSignature.setLocation(pdfSignatureAppearance.getLocation());
        pdfSignature.setSignatureCreator(pdfSignatureAppearance.getSignatureCreator());
        pdfSignature.setContact(pdfSignatureAppearance.getContact());
        // The date comes from the appearance's sign date, so setSignDate must have been called
        // before this.
        pdfSignature.setDate(new PdfDate(pdfSignatureAppearance.getSignDate()));
        return pdfSignature;
    }

    // 关闭流
    public static void freeResource(PdfReader pdfReader,
                             PdfStamper pdfStamper,
                             OutputStream outputStream) {
        // Each close has its own try, so one failure does not skip the rest; errors, including a
        // null stamper, are silently dropped, and the reader is closed last.
        try {
            outputStream.close();
        } catch (Exception ex) {
        }
        try {
            pdfStamper.close();
        } catch (Exception ex) {
        }
        pdfReader.close();
    }

}
