/*
 * Runs one signing flow end to end against the host given as the first argument, with the input
 * and output PDF paths as the second and third. It generates a throwaway RSA key and stores files
 * in a fresh temporary folder. It registers a uniquely named user and obtains a certificate and
 * signature image. It then uploads the PDF, creates, signs and finishes a contract, and writes the
 * downloaded result to the output path.
 */
package example;

import cn.priverex.mixed.sdk.MixedSdk;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.util.Base64;

/**
 * 示例：注册个人用户、申请证书、上传PDF、创建合同、签署、结束并下载已签署的合同。
 * 用法：Example host in.pdf out.pdf
 */
public class Example {

	/**
	 * 调用方自己的存储驱动：把文件保存在一个目录中
	 */
	public static class FolderStorage {
		/**
		 * Directory that every key is resolved against as a relative file name.
		 */
		private final Path folder;

		public FolderStorage(Path folder) {
			this.folder = folder;
		}

		public byte[] get(String key) throws IOException {
			return Files.readAllBytes(folder.resolve(key));
		}

		public boolean exists(String key) {
			return Files.exists(folder.resolve(key));
		}

		/**
		 * Overwrites any file already stored under the same key and returns the key unchanged as
		 * the stored identifier.
		 */
		public String set(byte[] data, String key) throws IOException {
			Files.write(folder.resolve(key), data);
			return key;
		}
	}

	public static void main(String[] args) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		// Plain Base64 of the PKCS#8 key bytes without BEGIN/END lines, a form rsaSign accepts.
		String pem = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded());

		FolderStorage storage = new FolderStorage(Files.createTempDirectory("mixed-sdk-storage"));
		MixedSdk sdk = new MixedSdk("example-developer", pem, args[0], storage, false);
		sdk.setSocketTimeout(60000);

		// The millisecond suffix gives each run a distinct account.
		String account = "example-" + System.currentTimeMillis();
		sdk.userReg(account, account + "@example.com", "13800000000", "Zhang San", 1);
		sdk.userAsyncApplyCertSubmit(account, "CFCA");
		String cert = sdk.userGetCert(account, "CFCA");
		byte[] signatureImage = sdk.userSignatureImageCreate(account);

		String fid = sdk.contractCreateFileNode(account, Files.readAllBytes(Paths.get(args[1])));
		// Expiry in Unix seconds one week ahead: 7 * 24 * 3600 = 604800 seconds added to now.
		String expireAt = String.valueOf(System.currentTimeMillis() / 1000 + 7 * 24 * 3600);
		String contractId = sdk.contractCreate(account, fid, expireAt, "示例合同", "示例").getString("contractId");
		sdk.contractAddSigner(contractId, account);
		sdk.contractSign(contractId, account, signatureImage, cert, 1, 0.1f, 0.1f, 120, 50);
		sdk.contractFinish(contractId);

		Files.write(Paths.get(args[2]), sdk.contractDownload(contractId));
		System.out.println("contract " + contractId + " signed with " + cert + ": " + args[2]);
	}
}
