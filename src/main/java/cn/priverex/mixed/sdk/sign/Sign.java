/*
 * Stamps a PDF held as a byte array with a seal, either as a plain image or text appearance or as
 * a certificate signature whose value comes back from a remote signing call, and can add a
 * document timestamp from a timestamp authority. Image and text signing hand straight to
 * PdfSignUtils. The certificate path gets a prepared reader, stamper, output buffer and appearance
 * from PdfSignUtils, hashes the prepared content, asks ContractSdo for the signature and writes it
 * into the Contents entry. The two cross-page methods cut one seal image into vertical strips with
 * PagingSealUtils and sign page by page, feeding each call's output PDF into the next.
 */
package cn.priverex.mixed.sdk.sign;

import cn.priverex.mixed.sdk.MixedSdk;
import cn.priverex.mixed.sdk.domain.sdo.ContractSdo;
import cn.priverex.mixed.sdk.integration.exceptions.BizException;
import cn.priverex.mixed.sdk.integration.utils.PdfSignUtils;

import com.alibaba.fastjson.JSONObject;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfDeveloperExtension;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignature;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.TSAClientBouncyCastle;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.bouncycastle.tsp.TSPException;

/**
 * All members are static and keep no state between calls; each call reads whole PDF bytes and
 * returns new bytes.
 */
public class Sign {

	/**
	 * 普通图片签名
	 * 
	 * @param pdfData             待签署PDF数据
	 * @param signatureImageData  签章图片数据
	 * @param signPageNum         签署的 PDF页码
	 * @param signX               签章左下角X坐标系点
	 * @param signY               签章左下角Y坐标系点
	 * @param signWidth           签章宽度
	 * @param signHeight          签章高度
	 * @param signDate            包含签名的日期信息
	 * @return 带有签名信息的 PDF数据
	 * @throws IOException
	 */
	public static byte[] imageSign(final byte[] pdfData, final byte[] signatureImageData, final int signPageNum, float signX,
			float signY, float signWidth, float signHeight, Date signDate) throws IOException {
		// Passes every argument unchanged to the PdfSignUtils.pdfSign overload that takes the
		// image as a byte array.
		return PdfSignUtils.pdfSign(pdfData, signatureImageData, signPageNum, signX, signY, signWidth, signHeight, signDate);
	}

	/**
	 * 普通文字签名
	 * 
	 * @param pdfData       待签署PDF数据
	 * @param text          签章文字
	 * @param signPageNum   签署的 PDF页码
	 * @param signX         签章左下角X坐标系点
	 * @param signY         签章左下角Y坐标系点
	 * @param signWidth     签章宽度
	 * @param signHeight    签章高度
	 * @param signDate      包含签名的日期信息
	 * @return 带有签名信息的 PDF数据
	 * @throws IOException
	 */
	public static byte[] textSign(final byte[] pdfData, final String text, final int signPageNum, float signX,
			float signY, float signWidth, float signHeight, Date signDate) throws IOException {
		// Same delegation as imageSign, but the String argument selects the text-appearance
		// overload of PdfSignUtils.pdfSign.
		return PdfSignUtils.pdfSign(pdfData, text, signPageNum, signX, signY, signWidth, signHeight, signDate);
	}

	/**
	 * CA证书签名
	 * 
	 * @param pdfData             待签署PDF数据
	 * @param signatureImageData  签章图片数据
	 * @param certNo              证书编号
	 * @param fieldName           签署位置的域名称
	 * @param signPageNum         签署的 PDF页码
	 * @param signX               签章左下角X坐标系点
	 * @param signY               签章左下角Y坐标系点
	 * @param signWidth           签章宽度
	 * @param signHeight          签章高度
	 * @param signDate            包含签名的日期信息
	 * @return 带有数字签名信息的 PDF数据
	 * @throws IOException
	 * @throws BizException
	 */
	public static byte[] ssqCertSign(final byte[] pdfData, final byte[] signatureImageData, final String certNo,
			final String fieldName, final int signPageNum, float signX, float signY, float signWidth, float signHeight,
			Date signDate) throws IOException, BizException {
		// The contact value is the same for every certificate; only reason and location vary with
		// the certificate number below.
		String contact = "https://sign.example"; // 联系人信息
		String reason;
		String location;
		// Numbers with this prefix take the first reason and location pair; this test runs first,
		// so a prefixed number that also contains the marker checked below still lands here.
		if (certNo.startsWith("WOSIGN-")) {
			reason = "示例系统防伪造防篡改数字校验";
			location = "示例单位";
		} else {
			// Matched as a substring anywhere in the number, not as a prefix; numbers without it
			// fall back to the same pair as the prefixed branch.
			boolean isZJCA = certNo.contains("ZJCA"); // 是否是浙江CA颁发的证书
			if (isZJCA) {
				reason = "浙江CA示例系统防伪造防篡改数字校验";
				location = "浙江省数字安全证书管理有限公司";
			} else {
				reason = "示例系统防伪造防篡改数字校验";
				location = "示例单位";
			}
		}
		// Passes fieldName through as given, including the null that pagingSealSSQCertSign
		// supplies.
		return ssqCertSign(pdfData, signatureImageData, certNo, fieldName, reason, location, contact, signPageNum, signX, signY,
				signWidth, signHeight, signDate);
	}

	/**
	 * CA证书签名
	 * 
	 * @param pdfData             待签署PDF数据
	 * @param signatureImageData  签章图片数据
	 * @param certNo              证书编号
	 * @param fieldName           签署位置的域名称
	 * @param reason              签署原因
	 * @param location            签署时的地址描述
	 * @param contact             联系方式
	 * @param signPageNum         签署的 PDF页码
	 * @param signX               签章左下角X坐标系点
	 * @param signY               签章左下角Y坐标系点
	 * @param signWidth           签章宽度
	 * @param signHeight          签章高度
	 * @param signDate            包含签名的日期信息
	 * @return 带有数字签名信息的 PDF数据
	 * @throws IOException
	 * @throws BizException
	 */
	public static byte[] ssqCertSign(final byte[] pdfData, final byte[] signatureImageData, final String certNo,
			final String fieldName, final String reason, final String location, final String contact,
			final int signPageNum, float signX, float signY, float signWidth, float signHeight, Date signDate)
			throws IOException, BizException {
		Map<String, Object> params;
		try {
			// Opens the PDF and prepares the signature appearance; the returned map carries the
			// four objects read below by string key, so those keys must match what
			// createParamsForCertSign stores.
			params = PdfSignUtils.createParamsForCertSign(pdfData, signatureImageData, fieldName, reason, location, contact,
					signPageNum, signX, signY, signWidth, signHeight, signDate);
		} catch (DocumentException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		PdfReader pdfReader = (PdfReader) params.get("pdfReader");
		PdfStamper pdfStamper = (PdfStamper) params.get("pdfStamper");
		ByteArrayOutputStream outputStream = (ByteArrayOutputStream) params.get("outputStream");
		PdfSignatureAppearance pdfSignatureAppearance = (PdfSignatureAppearance) params.get("pdfSignatureAppearance");

		String digest;
		try {
			// Computes the digest string sent to the signing service; on failure the reader,
			// stamper and buffer are released before rethrowing, because nothing else closes them.
			digest = PdfSignUtils.digest(pdfSignatureAppearance);
		} catch (GeneralSecurityException e) {
			PdfSignUtils.freeResource(pdfReader, pdfStamper, outputStream);
			throw new RuntimeException(e.getMessage(), e);
		} catch (IOException e) {
			PdfSignUtils.freeResource(pdfReader, pdfStamper, outputStream);
			throw new RuntimeException(e.getMessage(), e);
		}
		ContractSdo contractSdo = new ContractSdo();
		JSONObject content;
		try {
			// Remote step: certificate number and digest go to ContractSdo, and the returned
			// JSON's signHash field is read next as Base64.
			content = contractSdo.getSignHash(certNo, digest);
		} catch (IOException e) {
			PdfSignUtils.freeResource(pdfReader, pdfStamper, outputStream);
			throw e;
		} catch (BizException e) {
			PdfSignUtils.freeResource(pdfReader, pdfStamper, outputStream);
			throw e;
		}
		// If the response has no signHash field, getString yields null and the Base64 decode below
		// throws.
		String signHash = content.getString("signHash");

		// 设置Contents
		byte[] signHashData = Base64.getDecoder().decode(signHash);
		// Copies the decoded signature into a fixed 8192-byte zero-filled buffer, so the Contents
		// value has the same length whatever the returned signature's length; trailing zeros are
		// padding.
		byte[] buffer = new byte[8192];
		System.arraycopy(signHashData, 0, buffer, 0, signHashData.length);
		PdfString pdfString = new PdfString(buffer);
		PdfDictionary pdfDictionary = new PdfDictionary();
		// Hex writing encodes each byte as two characters, the form used for the Contents entry.
		pdfDictionary.put(PdfName.CONTENTS, pdfString.setHexWriting(true));
		try {
			// Completing the appearance writes Contents into the prepared document; the finally
			// releases resources on success and failure alike, and the buffer is read only
			// afterwards.
			pdfSignatureAppearance.close(pdfDictionary);
		} catch (DocumentException e) {
			throw new RuntimeException(e.getMessage(), e);
		} finally {
			PdfSignUtils.freeResource(pdfReader, pdfStamper, outputStream);
		}

		// The signed PDF is whatever the stamper wrote into the in-memory buffer.
		return outputStream.toByteArray();
	}

	/**
	 * 增加时间戳签名
	 * @param pdfData	待签署 PDF 数据
	 * @param fieldName	时间戳签名域名称
	 * @return 带有时间戳签名的 PDF数据
	 * @throws IOException 
	 */
    public static byte[] timeStampSign(byte[] pdfData, String fieldName) throws IOException {
    	PdfReader pdfReader = new PdfReader(pdfData);
    	
    	// Bytes reserved for the timestamp token; the token is later zero-padded to exactly this
    	// length.
    	int tokSzEstimate = 4096;
    	String digestAlgorithm = "SHA-256";
    	ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        PdfStamper pdfStamper = null;
        try {
        	// '\0' keeps the PDF version, null means no temp file so output stays in memory, and
        	// true appends an incremental update so earlier signed bytes are left untouched.
        	pdfStamper = PdfStamper.createSignature(pdfReader, outputStream, '\0', null, true);
		} catch (DocumentException e) {
			throw new RuntimeException(e.getMessage(), e);
		} catch (IOException e) {
			PdfSignUtils.freeResource(pdfReader, pdfStamper, outputStream);
			throw e;
		}

        PdfSignatureAppearance pdfSignatureAppearance = pdfStamper.getSignatureAppearance();
        pdfSignatureAppearance.addDeveloperExtension(PdfDeveloperExtension.ESIC_1_7_EXTENSIONLEVEL5);
        // A zero-sized rectangle on page 1 gives a field with no visible appearance, named by
        // fieldName.
        pdfSignatureAppearance.setVisibleSignature(new Rectangle(0,0,0,0), 1, fieldName);
        // Filter and subfilter mark this as an RFC 3161 document timestamp rather than a signer's
        // signature; the Type entry below makes it a DocTimeStamp dictionary.
        PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ETSI_RFC3161);
        dic.put(PdfName.TYPE, PdfName.DOCTIMESTAMP);
        pdfSignatureAppearance.setCryptoDictionary(dic);
        HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();
        // Reserves hex space for Contents: two characters per byte plus the two angle brackets, so
        // 4096 * 2 + 2 = 8194.
        exc.put(PdfName.CONTENTS, tokSzEstimate*2+2);
        try {
			// preClose writes the PDF with the Contents placeholder in place; it must run before
			// getRangeStream and before close, which fills the placeholder.
			pdfSignatureAppearance.preClose(exc);
		} catch (IOException e1) {
			PdfSignUtils.freeResource(pdfReader, pdfStamper, outputStream);
			throw e1;
		} catch (DocumentException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
        InputStream data;
		try {
			// The range stream yields every byte of the output except the reserved Contents value,
			// which is what the timestamp must cover.
			data = pdfSignatureAppearance.getRangeStream();
		} catch (IOException e1) {
			PdfSignUtils.freeResource(pdfReader, pdfStamper, outputStream);
			throw e1;
		}

		MessageDigest messageDigest;
		try {
			messageDigest = new BouncyCastleDigest().getMessageDigest(digestAlgorithm);
		} catch (GeneralSecurityException e1) {
			PdfSignUtils.freeResource(pdfReader, pdfStamper, outputStream);
			throw new RuntimeException(e1.getMessage(), e1);
		}
		byte buf[] = new byte[4096]; 
		int n;
		try {
			// Reads in 4096-byte chunks until read returns a non-positive count, feeding each
			// chunk into the SHA-256 digest.
			while ((n = data.read(buf)) > 0) {
		    	messageDigest.update(buf, 0, n);
		    }
		} catch (IOException e) {
			PdfSignUtils.freeResource(pdfReader, pdfStamper, outputStream);
			throw e;
		}
		byte[] digest = messageDigest.digest();
        
        byte[] token;
		try {
			// The timestamp authority is the configured MixedSdk.host plus the timestamp path,
			// read at call time.
			String tsaRequestUrl = String.format("%s/%s", MixedSdk.host, "timestamp");
			TSAClientBouncyCastle tsaClientBouncyCastle = new TSAClientBouncyCastle(tsaRequestUrl);

        	// Sends only the SHA-256 hash, not the PDF, and receives the encoded token.
        	token = tsaClientBouncyCastle.getTimeStampToken(digest);
		} catch (IOException e) {
			PdfSignUtils.freeResource(pdfReader, pdfStamper, outputStream);
			throw e;
		} catch (TSPException e) {
			PdfSignUtils.freeResource(pdfReader, pdfStamper, outputStream);
			throw new RuntimeException(e.getMessage(), e);
		}

        // Zero-pads the token to the 4096 bytes reserved above so its hex form fills the
        // 8194-character placeholder.
        byte[] paddedSig = new byte[tokSzEstimate];
        System.arraycopy(token, 0, paddedSig, 0, token.length);
        PdfDictionary pdfDictionary = new PdfDictionary();
        pdfDictionary.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));
        
        try {
			// Same completion and release order as in ssqCertSign.
			pdfSignatureAppearance.close(pdfDictionary);
		} catch (DocumentException e) {
			throw new RuntimeException(e.getMessage(), e);
		} finally {
			PdfSignUtils.freeResource(pdfReader, pdfStamper, outputStream);
		}
        return outputStream.toByteArray();
    }
    
    /**
     * 普通章跨页签名
     * @param pdfData	待签署 PDF 数据
     * @param signatureImageData		原始骑缝章图片数据
     * @param startSignPageNum	PDF签署起始页码数，从 1 开始计数
     * @param endSignPageNum		PDF 签署的结束页码数
     * @param signY			签署的Y坐标系点
     * @param signWidth			签章总宽度
     * @param signHeight		签章高度
     * @param signDate	包含签名的日期信息
     * @return	带有签名信息的 PDF数据
     * @throws IOException
     */
    public static byte[] pagingSealImageSign(final byte[] pdfData, final byte[] signatureImageData, final int startSignPageNum, final int endSignPageNum, float signY,
			float signWidth, float signHeight, Date signDate) throws IOException {
    	// Counts the inclusive page range, e.g. pages 3 to 5 give 3.
    	int pagingSealCount = endSignPageNum - startSignPageNum + 1; // 跨页盖章的总页面数量
        // Each page gets an equal share of the total width rounded up: 100 over 3 pages gives
        // ceil(33.33) = 34.
        float pagingSealSignWidth = (float) Math.ceil(signWidth / pagingSealCount); // 转换成每个页面的签章宽度

        PdfReader pdfReader = new PdfReader(pdfData);  // 读取 PDF 文件数据
        PagingSealUtils pagingSealUtils;
        // Each iteration signs the previous iteration's output, so the marks accumulate in one
        // PDF.
        byte[] newPdfData = pdfData; // 每次循环时使用新的 PDF 数据
        int sealImagePageNum = 1; // 骑缝章图片的页码数 1...N
        try {
			// Cuts the seal image into pagingSealCount vertical strips, one per page; the reader
			// is closed if the image cannot be read.
			pagingSealUtils = new PagingSealUtils(signatureImageData, pagingSealCount);
		} catch (IOException e) {
			pdfReader.close();
			throw e;
		}
        for (int signPageNum = startSignPageNum; signPageNum<=endSignPageNum;) {
        	// Page sizes come from a reader over the original input, not from newPdfData.
        	Rectangle pdfSizeInfo = pdfReader.getPageSize(signPageNum);
        	float pdfWidth = pdfSizeInfo.getWidth(); // 页面的宽度
        	// Equals 1 minus strip width over page width, so the strip ends at the page's right
        	// edge: a 34-wide strip on a 595-wide page gives 561/595 ≈ 0.943.
        	float signX = (pdfWidth-pagingSealSignWidth)/pdfWidth; // 骑缝 签章左下角的X坐标 注意是百分比的小数表示 (0.0 <= signX <= 1.0)
            byte[] pagingSealImageData = pagingSealUtils.getPagingSealImageData(sealImagePageNum);  // 分页章图片数据
            // A null strip ends the loop early and leaves later pages of the range unsigned; this
            // happens when the image has fewer pixel columns than pages.
            if (pagingSealImageData == null)
            	break;
    		try {
    			newPdfData = imageSign(newPdfData, pagingSealImageData, signPageNum, signX, signY, pagingSealSignWidth, signHeight, signDate);
    		} catch (IOException e) {
    			pdfReader.close();
    			throw e;
    		}

            // Page number and strip number advance together, so strip k lands on page
            // startSignPageNum + k - 1.
            signPageNum++;
            sealImagePageNum++;
        }
        pdfReader.close();
        return newPdfData;
	}

    /**
     * CA证书跨页签名
     * @param pdfData	待签署 PDF 数据
     * @param signatureImageData		原始骑缝章图片数据
     * @param certNo		证书编号
     * @param startSignPageNum	PDF签署起始页码数，从 1 开始计数
     * @param endSignPageNum		PDF 签署的结束页码数
     * @param signY			签署的Y坐标系点
     * @param signWidth			签章总宽度
     * @param signHeight		签章高度
     * @param signDate	包含签名的日期信息
     * @return	带有数字签名信息的 PDF数据
     * @throws IOException
     * @throws BizException 
     */
    public static byte[] pagingSealSSQCertSign(final byte[] pdfData, final byte[] signatureImageData, final String certNo, final int startSignPageNum, final int endSignPageNum, float signY,
			float signWidth, float signHeight, Date signDate) throws IOException, BizException {
    	// Same strip count, width and position logic as pagingSealImageSign, but each page
    	// receives a full certificate signature, so N pages yield N signatures.
    	int pagingSealCount = endSignPageNum - startSignPageNum + 1; // 跨页盖章的总页面数量
        float pagingSealSignWidth = (float) Math.ceil(signWidth / pagingSealCount); // 转换成每个页面的签章宽度

        PdfReader pdfReader = new PdfReader(pdfData);  // 读取 PDF 文件数据
        PagingSealUtils pagingSealUtils;
        byte[] newPdfData = pdfData; // 每次循环时使用新的 PDF 数据
        int sealImagePageNum = 1; // 骑缝章图片的页码数 1...N
        try {
			pagingSealUtils = new PagingSealUtils(signatureImageData, pagingSealCount);
		} catch (IOException e) {
			pdfReader.close();
			throw e;
		}
        for (int signPageNum = startSignPageNum; signPageNum<=endSignPageNum;) {
        	Rectangle pdfSizeInfo = pdfReader.getPageSize(signPageNum);
        	float pdfWidth = pdfSizeInfo.getWidth(); // 页面的宽度
        	float signX = (pdfWidth-pagingSealSignWidth)/pdfWidth; // 骑缝 签章左下角的X坐标 注意是百分比的小数表示 (0.0 <= signX <= 1.0)
            byte[] pagingSealImageData = pagingSealUtils.getPagingSealImageData(sealImagePageNum);  // 分页章图片数据
            if (pagingSealImageData == null)
            	break;
    		try {
    			// Uses the shorter overload, so reason and location are chosen from certNo, and
    			// passes null as the field name.
    			newPdfData = ssqCertSign(newPdfData, pagingSealImageData, certNo, null, signPageNum, signX, signY, pagingSealSignWidth, signHeight, signDate);
    		} catch (IOException e) {
    			pdfReader.close();
    			throw e;
    		} catch (BizException e) {
    			pdfReader.close();
    			throw e;
    		}

            signPageNum++;
            sealImagePageNum++;
        }
        pdfReader.close();
        return newPdfData;
    }

	/**
	 * Decodes the seal image once, keeps its pixels, and cuts equal-width vertical PNG strips from
	 * them on request.
	 */
	private static class PagingSealUtils {
		private int[][] signatureImageRGBData = null; // 签章图片像素的颜色数据
		private int signatureImageWidth = 0; // 签章图片宽度
		private int signatureImageHeight = 0; // 签章图片高度
		/**
		 * Fractional strip width in pixels, kept as double so rounding happens at each strip
		 * boundary instead of accumulating.
		 */
		private double pagingSealImageWidth = 0; // 分页章数据图片的宽度
		
		public PagingSealUtils(byte[] signatureImageData, int pageCount) throws IOException {
			init(signatureImageData, pageCount);
		}
		
		/**
		 * 初始化分页章参数
		 * @param signatureImageData 原始签章图片数据
		 * @param pageCount 分页数量
		 * @throws IOException
		 */
		private void init(byte[] signatureImageData, double pageCount) throws IOException {
			// 生成初始化时使用的变量
			BufferedImage bufferedImage = imageData2BufferedImage(signatureImageData);
			// Pixels are copied into an array once, so every later strip reads from it without
			// decoding the image again.
			signatureImageRGBData = getImageRGBData(bufferedImage);
			signatureImageWidth = bufferedImage.getWidth();
			signatureImageHeight = bufferedImage.getHeight();
			
			// 计算分页章图片的宽度
			if (pageCount > signatureImageWidth)
				pageCount = signatureImageWidth;
			// pageCount is capped at the image width first, so each strip is at least one pixel
			// wide; 3 pages of a 2-pixel image use width 2/2 = 1, and strip 3 then comes back
			// null.
			pagingSealImageWidth = signatureImageWidth/pageCount;
		}
		
		/**
		 * 获得分页章数据
		 * @param pageNum 分页章图片的页码数，从 1 开始
		 * @return PNG格式的分页章图片数据，超出范围时返回 null
		 * @throws IOException
		 */
		public byte[] getPagingSealImageData(int pageNum) throws IOException {
			// Boundaries come from rounding multiples of the strip width, so consecutive strips
			// meet without gap or overlap: width 100 over 3 pages gives columns 0–32, 33–66 and
			// 67–99.
			int startX = (int) Math.round((pageNum-1)*pagingSealImageWidth);
			int endX = (int) Math.round(pageNum*pagingSealImageWidth) - 1;
			// Clamps the last strip to the image's final column.
			if (endX > signatureImageWidth - 1) {
				endX = signatureImageWidth - 1;
			}
			// Past the last strip startX exceeds endX, and null tells the caller to stop.
			if (startX > endX )
				return null;
			int imageWidth = endX - startX + 1;
			int imageHeight = signatureImageHeight;
			// ABGR keeps the alpha channel, so transparent parts of the seal stay transparent in
			// the strip.
			BufferedImage bufferedImage  = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_4BYTE_ABGR);
			
			
			int y;
			int dstX;
			for (y=0; y<imageHeight; y++) {
				dstX = 0;
				for (int srcX = startX; srcX <= endX; srcX++) {
					int rgb;
					try {
						rgb = signatureImageRGBData[y][srcX];
					} catch (ArrayIndexOutOfBoundsException e) {
						rgb = signatureImageRGBData[y][srcX-1];
					}
					bufferedImage.setRGB(dstX++, y, rgb);
				}
			}
			// Strips are always encoded as PNG, whatever format the input image had.
			return bufferedImage2ImageData(bufferedImage);
		}
		
		/**
		 * 图片的数据（byte[] 类型）变量转换成 BufferedImage 变量
		 * @param imageData 图片数据
		 * @return BufferedImage 变量
		 * @throws IOException
		 */
		private static BufferedImage imageData2BufferedImage(byte[] imageData) throws IOException {
			 ByteArrayInputStream inputStream = new ByteArrayInputStream(imageData);
			 try {
				  // ImageIO.read returns null when no registered reader recognises the bytes; init
				  // would then throw NullPointerException on first use of the image.
				  return ImageIO.read(inputStream);
			} finally {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
		
		/**
		 * java.awt.BufferedImage 变量转换成 PNG格式的数据变量
		 * @param bufferedImage 图片
		 * @return PNG格式的图片数据
		 * @throws IOException
		 */
		private static byte[] bufferedImage2ImageData(BufferedImage bufferedImage) throws IOException {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			byte[] data;
			try {
				ImageIO.write(bufferedImage, "png", outputStream);
				outputStream.flush();
				data = outputStream.toByteArray();
			} finally {
				try {
					outputStream.close();
				} catch (IOException e) {
				}
			}
			return data;
		}
		
		/**
		 * 获取图像的颜色数据信息
		 * int[][] result[height][width]
		 * @return 图像各像素的颜色数据
		 */
		private static int[][] getImageRGBData(BufferedImage image) {// 获取图像的颜色数据信息
			int width = image.getWidth();
			int height = image.getHeight();
		    // Indexed row first, [y][x], matching the lookups in getPagingSealImageData.
		    int[][] result = new int[height][width];
		    int x,y,rgb;
		    for(y=0;y<height;y++){
		        for(x=0;x<width;x++){
		            // getRGB returns packed ARGB in the default sRGB model, alpha included.
		            rgb = image.getRGB(x, y);
		            result[y][x] = rgb;
		        }
		    }
		    return result;
		}
	}

}
