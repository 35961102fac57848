package cn.priverex.mixed.sdk.integration.utils;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfFormField;
import com.itextpdf.text.pdf.PdfIndirectObject;
import com.itextpdf.text.pdf.PdfIndirectReference;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSigLockDictionary;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * PDF文件相关工具类
 */
public class PdfUtils {

    /**
     * 获得PDF文件总页数<br>
     *
     * @param input pdf文件字节流
     * @return 总页数
     * @throws IOException 文件、网络IO异常
     */
    public static int getPDFPageCount(byte[] input) throws IOException {
        PDDocument pdDoc = PDDocument.load(input);
        int size = pdDoc.getNumberOfPages();
        pdDoc.close();
        return size;
    }

    /**
     * 对PDF文件进行锁定<br>
     *
     * @param input      原pdf文件字节流
     * @param documentId 文档ID作为锁定表单域的名字
     * @param page       锁定的页
     * @return 锁定后的文件字节流
     * @throws IOException       读写异常
     * @throws DocumentException 文档异常
     */
    public static byte[] lockPdf(byte[] input, String documentId, int page) throws IOException, DocumentException {
        PdfReader reader = new PdfReader(input);
        // PdfStamper: The application that changes a PDF document.
        // PdfWriter: Writes the elements to an OutputStream.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfStamper stamper = null;
        Exception throwEx = null;
        try {
            // Append mode keeps the original bytes as an earlier revision.
            stamper = new PdfStamper(reader, out,
                    '\0', true);
        } catch (DocumentException be) {
            throwEx = be;
        } catch (IOException ie) {
            throwEx = ie;
        }

        if (throwEx != null) {
            reader.close();
            // Closing the ByteArrayOutputStream has no effect; the reader is closed because no
            // stamper took it over.
            out.close();

            if (throwEx instanceof DocumentException) {
                throw (DocumentException) throwEx;
            }
            throw (IOException) throwEx;
        }

        // A PdfFormField is a Dictionary
        PdfFormField signature = PdfFormField.createSignature(stamper.getWriter());

        // add a lock with no permissions,
        // restricting any changes to the
        // signature fields in the form
        PdfIndirectReference ref = null;
        PdfIndirectObject lock = null;
        // The lock dictionary requests that no changes be allowed once this field is signed.
        PdfSigLockDictionary dic = new PdfSigLockDictionary(PdfSigLockDictionary.LockPermissions.NO_CHANGES_ALLOWED);
        try {
            lock = stamper.getWriter().addToBody(dic);
        } catch (IOException ie) {
            // The stamper is closed first, with its errors ignored, and then the reader.
            try {
                stamper.close();
            } catch (Exception ex) {
            }
            reader.close();
            throw ie;
        }
        ref = lock.getIndirectReference();

        // The document ID becomes the field name. A later PdfSignUtils.createParamsForCertSign
        // with this name as fieldName signs into this field instead of creating one.
        signature.setFieldName(documentId);
        signature.put(PdfName.LOCK, ref);
        signature.setFlags(PdfAnnotation.FLAGS_PRINT);
        signature.setPage(page);
        // 构造一个矩形
        Rectangle rectangle = new Rectangle(0, 0, 0, 0);
        signature.setWidget(rectangle, PdfAnnotation.HIGHLIGHT_NONE);

        stamper.addAnnotation(signature, page);

        stamper.close();

        reader.close();
        return out.toByteArray();
    }

    /**
     * 使用已有的PdfReader对PDF文件进行锁定<br>
     *
     * @param pdfReader 原pdf文件的读取器
     * @param fileName  锁定表单域的名字
     * @param page      锁定的页
     * @return 锁定后的文件字节流
     * @throws Exception 服务器内部交互失败
     */
    public static byte[] lockPdfWithReader(PdfReader pdfReader, String fileName, int page) throws Exception {

        PdfStamper stamper = null;
        ByteArrayOutputStream out = null;
        try {

            out = new ByteArrayOutputStream();
            stamper = new PdfStamper(pdfReader, out, '\0', true);
            // A PdfFormField is a Dictionary
            PdfFormField signature = PdfFormField.createSignature(stamper.getWriter());
            signature.setFieldName(fileName);

            // add a lock with no permissions, restricting any changes
            // to the signature fields in the form
            signature.put(PdfName.LOCK,
                    stamper.getWriter()
                            .addToBody(
                                    new PdfSigLockDictionary(PdfSigLockDictionary.LockPermissions.NO_CHANGES_ALLOWED))
                            .getIndirectReference());

            // flag the signature field as printable.
            signature.setFlags(PdfAnnotation.FLAGS_PRINT);

            // link the signature in the specified page.
            signature.setPage(page);

            // link the widget in the specified page.
            Rectangle rectangle = new Rectangle(0, 0, 0, 0);
            signature.setWidget(rectangle, PdfAnnotation.HIGHLIGHT_NONE);
            stamper.addAnnotation(signature, page);

            // 关闭后才会写出锁定域
            stamper.close();
            return out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            // The original exception is only printed; the thrown one carries no cause.
            throw new Exception("\u670d\u52a1\u5668\u5185\u90e8\u4ea4\u4e92\u5931\u8d25");
        } finally {
            try {
                // After a successful return the stamper was already closed; this second close
                // still runs, and its errors are only printed.
                if (stamper != null) {
                    stamper.close();
                }
            } catch (DocumentException | IOException e) {
                e.printStackTrace();
            }
            // The caller's reader is always closed, on success or failure, so it cannot be reused
            // afterwards.
            pdfReader.close();
        }
    }
}
